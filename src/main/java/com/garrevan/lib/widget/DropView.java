/*
 * Shows a configured menu as a popup list that drops down under another view in a container. The
 * first showDrop call builds the popup through initDrop. Later calls only refresh the adapter with
 * a newly filtered item list, and every call then anchors the popup at the offsets offX and offY.
 * filterMenuItem leaves out "deviceUsers" items when the current device is known and is not the
 * host. onItemClick turns the tapped item's type into an action: it runs the item's own listener
 * conditions, opens the help or history screen, or sends a global message. On a virtual device,
 * every type except "define" only shows a toast.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garrevan.lib.R;
import com.garrevan.lib.action.Listener;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.ConfigManager;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.DropListAdapter;

import java.util.ArrayList;

/**
 * 配置文件对应类
 */

public class DropView extends BaseView implements AdapterView.OnItemClickListener {

    /** 画图分隔线 */
    private String dividerColor = null;
    /**
     * Created once in initDrop; later showDrop calls reuse it and only pass it new data through
     * setData.
     */
    private DropListAdapter dropAdapter;
    /**
     * Stays null until the first showDrop, and showDrop uses that null to decide whether initDrop
     * must run.
     */
    private PopupWindow popupWindow = null;
    /**
     * offX and offY are parsed with Integer.parseInt on every showDrop, so they must hold integer
     * text such as "-10".
     */
    private String offX = "0";
    private String offY = "0";

    /** 列表布局 */
    private LinearLayout layout = null;
    /**
     * Holds either one value or two comma-separated values "normal,pressed"; each value is a "#"
     * color or an image name passed to loadImg.
     */
    private String itemBkImg = null;
    /**
     * Filtered copy of children whose indices match the list rows; onItemClick looks up the tapped
     * item by row position in this list.
     */
    private ArrayList<BaseView> menuList;

	/**
	 * 基本构造函数
	 * @param context
	 */
    public DropView(Context context) {
		super(context);
		// The ListView sits inside a LinearLayout so that it gets margin-capable layout params,
		// which initDrop casts to MarginLayoutParams; the popup shows this outer layout.
		layout = new LinearLayout(context);
		view = new android.widget.ListView(context);
		layout.addView(view);
		view.setId(id_2);
	}

    /**
     * 生成对应列表视图
     */
    private void initDrop() {
		android.widget.ListView listView = (android.widget.ListView) view;
		listView.setOnItemClickListener(this);
		if (dividerColor != null) {
			//分割线
			listView.setDivider(new ColorDrawable(Color.parseColor(dividerColor)));
			// Draws the colored divider one pixel high.
			listView.setDividerHeight(1);
		} else {
			listView.setDivider(null);
		}
		// The list is filtered before the adapter is created, so adapter rows and menuList share
		// the same indices.
		menuList = filterMenuItem(xmlContainer.getDeviceId());
		dropAdapter = new DropListAdapter(context, menuList, xmlContainer);
		listView.setAdapter(dropAdapter);

		if (itemBkImg != null) {
			// indexOf greater than 0 means a comma after the first character: "#ffffff,#cccccc"
			// gives up "#ffffff" and down "#cccccc". A value that starts with a comma goes to the
			// single-value branch.
			if (itemBkImg.indexOf(",") > 0) {
				String[] imgs = itemBkImg.split(",");
				String up = imgs[0];
				String down = imgs[1];
				StateListDrawable d = new StateListDrawable(); 
				Drawable normalDrawable;
				if (up.startsWith("#")) {
					normalDrawable = new ColorDrawable(Color.parseColor(up));
				} else {
					normalDrawable = loadImg(up);
				}
				Drawable focusDrawable;
				if (down.startsWith("#")) {
					focusDrawable = new ColorDrawable(Color.parseColor(down));
				} else {
					focusDrawable = loadImg(down);
				}
				// The pressed state is added before the empty state because StateListDrawable uses
				// the first state that matches, and an empty state set matches everything.
				d.addState(new int[] {android.R.attr.state_pressed}, focusDrawable);
				d.addState(new int[] {}, normalDrawable);
				listView.setSelector(d);
			} else {
				Drawable back;
				if (itemBkImg.startsWith("#")) {
					back = new ColorDrawable(Color.parseColor(itemBkImg));
				} else {
					back = loadImg(itemBkImg);
				}
				listView.setSelector(back);
			}
		}
		// Non-null because the constructor added the list to the LinearLayout, which gives it
		// LinearLayout params that support margins.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) params;
		// Top and left margins share one container value and the bottom margin uses another;
		// Util.getRound rounds both to whole pixels.
		int margin = com.garrevan.lib.util.Util.getRound(xmlContainer.getValue("7"));
		mParams.topMargin = margin;
		mParams.leftMargin = margin;
		margin = com.garrevan.lib.util.Util.getRound(xmlContainer.getValue("13"));
		mParams.bottomMargin = margin;

		// Width comes from the view's rounded w; height wraps the list content.
		popupWindow = new PopupWindow(layout, com.garrevan.lib.util.Util.getRound(w), ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable, together with the background set below, let the popup
		// take input and close when the user touches outside it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		if (bkImg != null) {
			popupWindow.setBackgroundDrawable(loadImg(bkImg));
		} else {
			popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_drawable));
		}
	}

	/**
	 * 弹出层框
	 * @param xmlContainer
	 * @param target
	 */
	public void showDrop(XmlContainer xmlContainer, String target) {
		// Runs the base layout before the popup is built or shown.
		layout();
		if (popupWindow == null) {
			initDrop();
		} else {
			if (dropAdapter != null) {
				// Reads the device again on every show, so a change in host status changes the
				// menu without rebuilding the popup.
				menuList = filterMenuItem(this.xmlContainer.getDeviceId());
				dropAdapter.setData(menuList);
			}
		}
		int px = Integer.parseInt(offX);
		int py = Integer.parseInt(offY);
		// The anchor is looked up in the container passed in, while the menu data comes from
		// this.xmlContainer; the parameter hides the field.
		popupWindow.showAsDropDown(xmlContainer.getView(target).getView(), px, py);
	}

	/**
	 * 关闭
	 */
	public void close() {
		// Children close before the base close runs.
		for (BaseView child : children) {
			child.close();
		}
		super.close();
	}

	/**
	 * 表项点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes menuList, not children; the cast expects every menu child to be an
		// ItemView.
		ItemView simpleView = (ItemView) menuList.get(position);
		if (simpleView != null) {
			String type = simpleView.getType();
			// "define" items are handled before the virtual-device check, so they also work on
			// virtual devices.
			if (type.equals("define")) {
				popupWindow.dismiss();
				for (Listener listener : simpleView.listeners) {
					ActionUtil.performAction(xmlContainer, listener.getCondition());
				}
				return;
			}
			// A device id starting with "_virtual_" stops every remaining item type with a toast.
			if (xmlContainer.getDeviceId().startsWith("_virtual_")) {
				Util.showToast(R.string.virtual_device_no_opera);
				return;
			}
			if (type.equals("help")) {
				// Help opens only when a config exists for this device id; otherwise the popup
				// stays open.
				if (ConfigManager.getConfigById(xmlContainer.getDeviceId()) != null) {
					popupWindow.dismiss();
					Intent intent = new Intent(context, HelpView.class);
					intent.putExtra("deviceId", xmlContainer.getDeviceId());
					context.startActivity(intent);
				}
			} else if (type.equals("history")) {
				popupWindow.dismiss();
				// History and the message-based actions pass getRealDeviceId, while help passes
				// getDeviceId.
				context.startActivity(new Intent(context, HistoryView.class).putExtra("deviceId", xmlContainer.getRealDeviceId()));
			} else if (type.equals("feedback")) {
			} else if (type.equals("shareFriend")) {
				popupWindow.dismiss();
				com.garrevan.lib.util.Global.instance().sendMsg(ID.SOCIAL_TO_SHARE, xmlContainer.getRealDeviceId());
			} else if (type.equals("messages")) {
				popupWindow.dismiss();
				com.garrevan.lib.util.Global.instance().sendMsg(ID.DEVICE_TO_MESSAGE, xmlContainer.getRealDeviceId());
			}
			// Starts a second, separate if chain; type strings are distinct, so a type handled
			// above matches nothing here.
			if (type.equals("shareDevice")) {
				popupWindow.dismiss();
				com.garrevan.lib.util.Global.instance().sendMsg(ID.DEVICE_TO_SHARE, xmlContainer.getRealDeviceId());
			} else if (type.equals("updateName")) {
				popupWindow.dismiss();
				com.garrevan.lib.util.Global.instance().sendMsg(ID.DEVICE_EDIT_NAME);
			} else if (type.equals("deleteDevice")) {
				popupWindow.dismiss();
				com.garrevan.lib.util.Global.instance().sendMsg(ID.DEVICE_DELETE);
			} else if (type.equals("updateWifi")) {
				popupWindow.dismiss();
				com.garrevan.lib.util.Global.instance().sendMsg(ID.DEVICE_CHANGE_WIFI);
			} else if (type.equals("deviceUsers")) {
				popupWindow.dismiss();
				com.garrevan.lib.util.Global.instance().sendMsg(ID.DEVICE_USERS);
			} else if (type.equals("upgrade")) {
				popupWindow.dismiss();
				com.garrevan.lib.util.Global.instance().sendMsg(ID.DEVICE_UPGRADE);
			} else if (type.equals("about")) {
				popupWindow.dismiss();
				com.garrevan.lib.util.Global.instance().sendMsg(ID.DEVICE_TO_ABOUT);
			}
		}
	}

	/**
	 * 过滤项目
	 * @param did
	 * @return
	 */
	private ArrayList<BaseView> filterMenuItem(String did) {
		// A new list is built on every call, so the adapter never shares the children list itself.
		ArrayList<BaseView> tempList = new ArrayList<BaseView>();
		Device d = DeviceManager.instance().getDevice(did);
		if (d != null) {
			// Only a known non-host device loses its "deviceUsers" entries; an unknown device
			// (null) and a host keep every child.
			if (!d.isHost()) {
				for (BaseView v : children) {
					String type = ((ItemView)v).getType();
					if ("deviceUsers".equals(type)) {
						continue;
					}
					tempList.add(v);
				}
			} else {
				tempList.addAll(children);
			}
		} else {
			tempList.addAll(children);
		}
		return tempList;
	}

}
