/*
 * Shows a list of JSON records, fetched from the server by URL or from the local database, and
 * draws each row from the configured child views. show starts a background query, creates the
 * adapter and styles the divider. The query thread fills mDataList while synchronized on it and
 * posts REFRESH_LIST_DATA, and the handler then gives the adapter a copy of the list. The selected
 * row index is kept as text in operaValue; clicks, touches, setCurrentItem and row drawing set it,
 * and getData and removeData read it. Each drawn row also runs the logic condition.
 */
package com.garrevan.lib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.garrevan.lib.R;
import com.garrevan.lib.action.Condition;
import com.garrevan.lib.action.Listener;
import com.garrevan.lib.core.BaseHandler;
import com.garrevan.lib.core.DataSource;
import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.ID;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置文件对应类
 * 
 */
public class ListView extends BaseView implements DataSource {
	
	private static final String TAG = ListView.class.getSimpleName();

	private LayoutInflater inflater;
    /**
     * Shared by the query thread and the handler; every access locks on the list itself.
     */
    private ArrayList<JSONObject> mDataList;
    private MyListAdapter adapter;
	/**
	 * A "#" color, the text "null" for no divider, or an image name loaded from the device cache.
	 */
	private String divider;

	private JSONObject data;
    /**
     * When set, data comes from the server; otherwise type, sortColumn and sortType select the
     * data through DBUtil.queryCommonData.
     */
    private String url = null;
    private String type = null;
    private String sortColumn = null;
    private String sortType = null;
    /**
     * Names a container value for the row height; the first drawn row sets it to "100" if it is
     * still null.
     */
    private String itemHeight = null;
    /**
     * Run through ActionUtil each time a row is drawn.
     */
    private Condition logic = new Condition();

	/**
	 * 基本构造函数
	 * @param context
	 */
	public ListView(Context context) {
		super(context);
		view = new android.widget.ListView(context);
		view.setId(id_2);
		mDataList = new ArrayList<JSONObject>();
		// The handler field already exists here, because field initializers run right after
		// super() and before this body.
		handler.addSelf(handler);
	}

	/**
	 * 界面显示
	 */
	public void show() {
		android.widget.ListView listView = (android.widget.ListView) view;
		super.show();
		// A transparent cache color hint keeps rows from showing a solid color while scrolling.
		listView.setCacheColorHint(0);
        // The query starts before the adapter exists. If it finishes first, the handler skips the
        // update because adapter is null, and the setDataList call below copies whatever data is
        // already there.
        queryDataSource();
		inflater = LayoutInflater.from(context);
		adapter = new MyListAdapter();
        synchronized (mDataList) {
            adapter.setDataList(mDataList);
        }
        listView.setAdapter(adapter);
		if (divider != null) {
			if (divider.startsWith("#")) {
				listView.setDivider(new ColorDrawable(Color.parseColor(divider)));
			} else if ("null".equals(divider)) {
				listView.setDivider(null);
			} else {
				Drawable d = com.garrevan.lib.util.FileUtil.loadImgFromCache(
						xmlContainer.getDeviceId(), divider);
				listView.setDivider(d);
			}
		}
		// When both row images are set, the rows draw them in getView, so the list's own
		// background is cleared.
		if (upImg != null && downImg != null) {
			com.garrevan.lib.util.Util.setBackgroundCompatible(listView, null);
		}
	}

	public void setEventListener() {
		if (listeners != null) {
			for (final Listener listener : listeners) {
				if ("itemLongClick".equals(listener.getType())) {
					((android.widget.ListView) view).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Stores the clicked row before the action runs, so the action can
							// read that row through getData.
							operaValue = String.valueOf(position);
							ActionUtil.performAction(xmlContainer, listener.getCondition(), name);
							// Returning false leaves the long click unconsumed.
							return false;
						}
					});
				}
				if ("itemClick".equals(listener.getType())) {
					((android.widget.ListView) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							operaValue = String.valueOf(position);
							ActionUtil.performAction(xmlContainer, listener.getCondition(), name);
						}
					});
				}
			}
		}
	}

	/**
	 * 设置当前位置
	 * @param index 设置的当前序号
	 */
	public void setCurrentItem(int index) {
		this.operaValue = String.valueOf(index);
	}

	public JSONObject getData() {
        JSONObject result = null;
        if (operaValue != null && mDataList != null) {
            synchronized (mDataList) {
                // operaValue must be a valid index into mDataList, or get throws.
                result = mDataList.get(Integer.parseInt(operaValue));
            }
        }
		return result;
	}

	public void removeData() {
        if (mDataList != null && adapter != null) {
            synchronized (mDataList) {
                // Removes by index, because the argument is an int.
                mDataList.remove(Integer.parseInt(operaValue));
                adapter.setDataList(mDataList);
            }
            // The adapter is redrawn outside the lock.
            adapter.refresh();
        }
	}

	/**
	 * 重新查询数据
	 */
    public void refresh() {
        queryDataSource();
    }

    public void refreshShow() {
        if (adapter != null) {
            adapter.refresh(); 
        }
    }

    /**
     * 取得实时数据信息
     */
    private void queryDataSource() { 
        new Thread(){
            public void run() {
                // At most three requests are made; see the retry below.
                request(1);
            }

            private void request(int tryTimes) {
                String result = null;
                if (url != null) {
                    // Requests Constant.HTTP_SERVER followed by url with its variables expanded by
                    // ParserUtil.
                    result = com.garrevan.lib.util.HttpUtil.get(Constant.HTTP_SERVER + com.garrevan.lib.util.ParserUtil.explainVariable(xmlContainer, url));
                } else {
                	Log.i(TAG, "数据种类：type=" + type);
                    result = DBUtil.getInstance().queryCommonData(com.garrevan.lib.util.ParserUtil.explainVariable(
                            xmlContainer, type), sortColumn, sortType);
                } 

                if (result != null) {
                    try {
                        data = new JSONObject(result);
                        // Only success equal to 1 replaces the list; any other value logs "msg" if
                        // the response has one and keeps the old rows.
                        if (data.getInt("success") == 1) {
                            synchronized (mDataList) {
                                // Clearing and filling happen in one locked block, so a reader
                                // never sees a half-filled list.
                                mDataList.clear();
                                JSONArray dataArray =  data.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject jsonObj = dataArray.getJSONObject(i);
                                    mDataList.add(jsonObj);
                                }
                            }
                            // The adapter is updated on the handler, because this code runs on a
                            // background thread.
                            handler.sendEmptyMessage(ID.REFRESH_LIST_DATA);
                            Log.i(TAG, "get timer task list ok");
                        } else if (data.has("msg")) {
                            Log.e(TAG, data.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "get timer task list error, try again:" + tryTimes);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Tries go 1, 2, 3, then 4 stops the retries, so there are three requests with
                    // a one-second sleep after each failure. A JSON parse error is not retried.
                    tryTimes++;
                    if (tryTimes <= 3) {
                        request(tryTimes);
                    }
                }
            }
        }.start();
    }

	protected BaseHandler handler = new BaseHandler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
               	case ID.REFRESH_LIST_DATA:
               		if (adapter != null) {
               		    synchronized (mDataList) {
               		        // The copy is taken under the lock so that it cannot overlap a refill.
               		        adapter.setDataList(mDataList);
               		    }
               		}
			break;
			}
		}
	};

	/** 逻辑条件 */
    public void setLogic(Condition logic) {
    	this.logic = logic;
	}

    /**
     * 适配器
     */
    private class MyListAdapter extends BaseAdapter {
        private List<JSONObject> dataList;

        /**
         * 更新表项 
         * @param list 新的表项
         */
        public void setDataList(ArrayList<JSONObject> list) {
            if (list != null) {
                // Takes a shallow copy, so later changes to mDataList do not reach the rows until
                // the next setDataList; the JSON objects themselves are shared.
                this.dataList = (ArrayList<JSONObject>) list.clone();
                notifyDataSetChanged();
            }
        }

        public void refresh() {
            this.notifyDataSetChanged();
        }

        public void clearDataList() {
            if (dataList != null) {
                dataList.clear();
            }
            this.notifyDataSetChanged();
        }

        public int getCount() {
            // dataList is null until setDataList runs; show sets it before it calls setAdapter.
            return this.dataList.size();
        }

        public Object getItem(int position) {
            return dataList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each drawn position is written to operaValue, so the logic condition run below sees
            // the row being drawn.
            operaValue = String.valueOf(position);
            ViewHolder holder;
            if (convertView == null) {
                // The root of list_item is cast to RelativeLayout just below.
                convertView = inflater.inflate(R.layout.list_item, null);
                if (upImg != null && downImg != null) {
                    StateListDrawable d = new StateListDrawable();
                    Drawable normalDrawable;
                    // 颜色块的情况
                    if (upImg.startsWith("#")) {
                        normalDrawable = new ColorDrawable(Color.parseColor(upImg));
                    } else {
                        normalDrawable = loadImg(upImg);
                    }
                    Drawable focusDrawable;
                    if (downImg.startsWith("#")) {
                        focusDrawable = new ColorDrawable(Color.parseColor(downImg));
                    } else {
                        focusDrawable = loadImg(downImg);
                    }
                    d.addState(new int[] { android.R.attr.state_pressed }, focusDrawable);
                    d.addState(new int[] {}, normalDrawable);
                    com.garrevan.lib.util.Util.setBackgroundCompatible(convertView, d);
                }
                RelativeLayout relative = new RelativeLayout(context);
                ((RelativeLayout) convertView).addView(relative);
                if (itemHeight == null) {
                    // Stores the default back into the field, so every later row uses "100" as
                    // well.
                    itemHeight = "100";
                }
                ViewGroup.LayoutParams params = relative.getLayoutParams();
                if (params != null) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // Row height is the container value named by itemHeight, rounded to whole
                    // pixels.
                    params.height = com.garrevan.lib.util.Util.getRound(xmlContainer.getValue(itemHeight));
                    relative.setLayoutParams(params);
                }
                holder = new ViewHolder();
                // 为了节约性能，View保存起来
                for (int i = 0; i < children.size(); i++) {
                    // Passing null makes each child produce a view; holder.views keeps them at the
                    // same indices as children.
                    View itemView = children.get(i).updateView(null);
                    relative.addView(itemView);
                    holder.views[i] = children.get(i).getView();
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every row, new or recycled, binds each child to its stored view for this position.
            for (int i = 0; i < children.size(); i++) {
                // Child views must not take focus, or the ListView would not receive item clicks.
                holder.views[i].setFocusable(false);
                holder.views[i].setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					public boolean onTouch(View v, MotionEvent event) {
						// Records the touched row before any click action runs; returning false
						// lets the touch continue normally.
						operaValue = String.valueOf(position);
						return false;
					}
                });
                children.get(i).updateView(holder.views[i]);
            }
            ActionUtil.performAction(xmlContainer, logic, getName());
            return convertView;
        }

        private class ViewHolder {
            public View[] views = null;

            public ViewHolder() {
                // Falls back to 5 slots when there are no children.
                int size = 5;
                if (children != null) {
                    size = children.size();
                }
                views = new View[size];
            }
        }
    }
}
