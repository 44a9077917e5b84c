/*
 * Binds a JSONArray of smart scenes to list rows and lets each row's switch turn its scene on or
 * off through an HTTP POST. getView fills a row from the scene's name, its enable flag, its
 * fromData (conditions) and its toData (actions), and names the device of the first entry in each
 * list. A tap on the switch stores the row position and the request body in fields, and sendHttp
 * stores the success and failure message ids. The ICallback methods read that shared state to
 * report the outcome through Global messages, so the report reflects whichever tap was most
 * recent.
 */
package com.ixtero.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.lib.core.ICallback;
import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.HttpManager;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneListAdapter extends BaseAdapter implements ICallback<String> {

	private static final String TAG = SceneListAdapter.class.getSimpleName();

	private Activity mActivity;
	private JSONArray data;
	/**
	 * Set by sendHttp and read by onSuccess and onFailure; they hold whatever the last request
	 * set.
	 */
	private int succMsgId;
	private int failMsgId;

	public SceneListAdapter(Activity activity, JSONArray data) {
		mActivity = activity;
		this.data = data;
	}

	/**
	 * Replaces the whole backing array and asks the list to redraw; getCount reads this array
	 * directly, so it must not be null.
	 */
	public void setData(JSONArray data) {
		this.data = data;
		notifyDataSetChanged();
	}

	public JSONArray getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		// Stays null when the position is outside the array, because the JSONException is caught
		// and only printed.
		Object o = null;
		try {
			o = data.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row, not the scene, when setData
		// changes the order.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row keeps its ViewHolder and its old texts, so the bindings below must also
		// cover the empty case.
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.smart_scene_list_item, null);
			holder = new ViewHolder();
			holder.condition = (TextView) convertView.findViewById(R.id.txt_condition);
			holder.action = (TextView) convertView.findViewById(R.id.txt_action);
			holder.sceneName = (TextView) convertView.findViewById(R.id.scene_name);
			holder.conDevName = (TextView) convertView.findViewById(R.id.txt_condition_dev);
			holder.actionDevName = (TextView) convertView.findViewById(R.id.txt_action_dev);
			holder.conditionLabel = (TextView) convertView.findViewById(R.id.label_condition);
			holder.actionLabel = (TextView) convertView.findViewById(R.id.label_action);
			holder.sceneSwitch = (ImageView) convertView.findViewById(R.id.scene_switch);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			JSONObject dataItem = data.getJSONObject(position);
			holder.sceneName.setText(dataItem.getString("name"));
			// optInt gives 0 when enable is missing, which counts as off; a missing name, id,
			// fromData or toData throws, and the outer catch skips the rest of the binding.
			final int switchVal = dataItem.optInt("enable");
			final String rid = dataItem.getString("id");

			JSONArray fromData = dataItem.getJSONArray("fromData");
			JSONArray toData = dataItem.getJSONArray("toData");

			StringBuffer from = new StringBuffer();
			StringBuffer to = new StringBuffer();
			Device actionDevice = null;
			Device conDevice = null;
			User user = Global.instance().getUser();
			String did;
			// Cleared first because a recycled row would otherwise keep the previous scene's
			// device name when fromData is empty.
			holder.conDevName.setText("");
			for (int i = 0; i < fromData.length(); i++) {
				JSONObject fromItem = fromData.getJSONObject(i);
				// Only the first condition sets conDevice and the shown device name; later entries
				// only add their info text.
				if (i == 0) {
					did = fromItem.getString("did");
					// The name falls back in three steps: the live DeviceManager device, then the
					// stored database record shown with the deleted-device label, then the
					// unknown-device label. Only a live device leaves conDevice set, and the
					// switch needs it.
					conDevice = DeviceManager.instance().getDevice(did);
					if (conDevice != null) {
						holder.conDevName.setText(conDevice.getName());
					} else {
						Device d = DBUtil.getInstance().getDeviceByDid(did, user.getUsername());
						if (d == null) {
							holder.conDevName.setText(mActivity.getResources()
									.getString(R.string.label_unknown_device));
						} else {
							holder.conDevName.setText(mActivity.getResources()
									.getString(R.string.label_del_device, d.getName()));
						}
						Log.e(TAG, "该设备不存在，id:" + did+ "  智能场景列表条件将使用默认图标");
					}
				}
				from.append(fromItem.optString("info")).append("\n");
			}
			// Drops the last newline, so "a\nb\n" becomes "a\nb". With no conditions the text view
			// is cleared.
			if (from.length() > 0) {
				from.delete(from.length() - 1, from.length());
			}
			holder.condition.setText(from.toString());

			holder.actionDevName.setText("");
			for (int i = 0; i < toData.length(); i++) {
				JSONObject toItem = toData.getJSONObject(i);
				if (i == 0) {
					did = toItem.getString("did");
					// Same three-step fallback as for the condition device; actionDevice stays
					// null unless the device is live in DeviceManager.
					actionDevice = DeviceManager.instance().getDevice(did);
					if (actionDevice != null) {
						holder.actionDevName.setText(actionDevice.getName());
					} else {
						Device d = DBUtil.getInstance().getDeviceByDid(did, user.getUsername());
						if (d == null) {
							holder.actionDevName.setText(mActivity.getResources()
									.getString(R.string.label_unknown_device));
						} else {
							holder.actionDevName.setText(mActivity.getResources()
									.getString(R.string.label_del_device, d.getName()));
						}
					}
				}
				to.append(toItem.optString("info")).append("\n");
			}

			if (to.length() > 0) {
				to.delete(to.length() - 1, to.length());
			}
			holder.action.setText(to.toString());

			// Both first devices must be live. With an empty fromData or toData the matching
			// device stays null, so the switch shows off and cannot be toggled. Example: enable 1
			// with a deleted action device still shows switch_off.
			final boolean canSwitch = (conDevice != null && actionDevice != null) ? true : false;
			if (switchVal == 1 && canSwitch) {
				holder.sceneSwitch.setImageResource(R.drawable.switch_on);
			} else {
				holder.sceneSwitch.setImageResource(R.drawable.switch_off);
			}

			holder.sceneSwitch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Recorded so onSuccess can report which row changed; a second tap before the
					// reply overwrites it.
					curPos = position;
					String url = new StringBuilder(String.valueOf(Constant.HTTP_SERVER)).append("/v1.0/rules/")
							.append(rid).toString();
					HttpParam param = new HttpParam(url, 0, SceneListAdapter.this);
					param.setNeedApikey(true);
					param.setShowNetworkError(true);
					param.setMethod("post");
					// Kept in a field because onSuccess attaches it to the success message as
					// "param".
					jsonParams = new JSONObject();
					try {
						if (canSwitch) {
							// Flips the stored flag: 1 sends enable 0, and any other value,
							// including a missing flag read as 0, sends enable 1.
							if (switchVal == 1) {
								jsonParams.put("enable", 0);
							} else {
								jsonParams.put("enable", 1);
							}
						} else {
							// No request is made when either device is missing; the user only gets
							// a toast.
							Util.showToast(R.string.tip_smart_scene_cannot_open);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					param.setJsonParams(jsonParams.toString());
					sendHttp(param, ID.EDIT_SMART_SCENE_SUCCESS, ID.EDIT_SMART_SCENE_FAIL);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;

	}

	class ViewHolder {
		public TextView sceneName;
		public TextView condition;
		public TextView action;
		public TextView conDevName;
		public TextView actionDevName;
		public TextView conditionLabel;
		public TextView actionLabel;
		public ImageView sceneSwitch;
	}

	private int curPos;
	private JSONObject jsonParams;

	/**
	 * Stores the message ids for the callbacks, then either reports failure at once when there is
	 * no network or hands the request to HttpManager, which was given this adapter as its
	 * callback.
	 */
	private void sendHttp(HttpParam param, int succMsgId, int failMsgId) {
		this.succMsgId = succMsgId;
		this.failMsgId = failMsgId;
		if (!NetworkUtil.isNetworkAvailable(mActivity)) {
			Global.instance().sendMsg(failMsgId);
			if (param.isShowNetworkError()) {
				Util.showToast(R.string.tip_network_unavailable);
			}
		} else {
			HttpManager.load(param);
		}
	}

	@Override
	public void onSuccess(String result, int callCode) {
		try {
			JSONObject json = new JSONObject(result);
			// Only success 1 is reported as success, with the sent params and the row position
			// added. Any other value sends the error looked up from errorcode. A body that does
			// not parse or lacks "success" falls through to a plain failure message.
			if (json != null && json.has("success")) {
				if (json.getInt("success") == 1) {
					json.put("param", jsonParams);
					json.put("pos", curPos);
					Global.instance().sendMsg(succMsgId, json);
					return;
				} else {
					Global.instance().sendMsg(failMsgId,
							Errors.instance().getError(json.getString("errorcode")));
					return;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		Global.instance().sendMsg(failMsgId);
	}

	@Override
	public void onFailure(String result, int callCode) {
		Global.instance().sendMsg(failMsgId);
		// The toast goes through runOnUiThread so that it is shown from the activity's UI thread,
		// whatever thread delivers the callback.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Util.showToast(R.string.tip_server_unconnect);
			}
		});
	}

	@Override
	public void onProgress(String result, int callCode) {
	}

}
