/*
 * Lets the user pick devices for a new or an existing device group and sends the choice to the
 * server. processLogic reads the intent to choose between adding and editing, then builds
 * SelectDeviceListAdapter, whose static isSelected map holds one flag per device-list position.
 * Row taps toggle those flags. finish(View) turns the checked positions into device ids and calls
 * MessageManager. handleMsg then closes the progress dialog and reports the result.
 */
package com.ixtero.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.message.AddGroupMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

import org.json.JSONArray;

public class SelectDeviceActivity extends BaseActivity {

	private TextView title;
	private ListView deviceList;
	private SelectDeviceListAdapter adapter;
	private boolean isAdd;
	private int groupId;
	private String groupName;

	@Override
	public void handleMsg(Message msg) {
		switch (msg.what) {
		// A successful add returns RESULT_OK to the caller before going back; a successful save
		// goes back without setting a result.
		case ID.ADD_DEVICE_GROUP_SUCCESS:
			closeDialog();
			Toast.makeText(context, context.getString(R.string.add_group_success), Toast.LENGTH_LONG)
					.show();
			setResult(RESULT_OK);
			onBackPressed();
			break;
		case ID.ADD_DEVICE_GROUP_FAIL:
			closeDialog();
			// The failure message carries an AddGroupMessage, and its name fills in the toast
			// text.
			Toast.makeText(context, getString(R.string.add_group_fail, ((AddGroupMessage) msg.obj).getName()),
					Toast.LENGTH_LONG).show();
			break;
		case ID.SAVE_DEVICE_GROUP_SUCCESS:
			closeDialog();
			Toast.makeText(context, context.getString(R.string.save_group_success), Toast.LENGTH_LONG)
					.show();
			onBackPressed();
			break;
		case ID.SAVE_DEVICE_GROUP_FAIL:
			closeDialog();
			Toast.makeText(context, context.getString(R.string.save_group_fail), Toast.LENGTH_LONG)
					.show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.select_devices_layout);
	}

	@Override
	protected void findViewById() {
		title = (TextView) findViewById(R.id.title_txt);
		deviceList = (ListView) findViewById(R.id.device_list);
	}

	@Override
	protected void setListener() {
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SelectDeviceListAdapter.ViewHolder vHollder = (SelectDeviceListAdapter.ViewHolder) view
						.getTag();
				// Toggles the checkbox in the tapped row's view and copies the new state into the
				// adapter, so the flag survives when the row is redrawn or recycled.
				vHollder.checkbox.toggle();
				adapter.put(position, vHollder.checkbox.isChecked());
			}
		});
	}

	@Override
	protected void processLogic() throws Exception {
		Intent intent = getIntent();
		if (intent != null) {
			isAdd = intent.getBooleanExtra("isAddGroup", false);
			if (isAdd) {
				title.setText(getString(R.string.select_devices));
			} else {
				title.setText(getString(R.string.edit_group));
			}
			// groupId stays 0 when the extra or the whole intent is absent, and it still goes to
			// the adapter, which preselects that group's devices.
			groupId = intent.getIntExtra("groupId", 0);
			groupName = intent.getStringExtra("groupName");
		}
		adapter = new SelectDeviceListAdapter(this, groupId);
		deviceList.setAdapter(adapter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void back(View view) {
		onBackPressed();
	}

	public void finish(View view) {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			Util.showToast(R.string.tip_network_unavailable);
		} else {
				if (MessageManager.instance().isConnected()) {
					JSONArray jsonArray = new JSONArray();
					// isSelected keys are device-list positions, so each checked position is
					// mapped back to the device at that index; the device list must keep the order
					// it had when the adapter was built. Example: flags {0:true, 1:false, 2:true}
					// send the ids of devices 0 and 2.
					for (int i = 0; i < SelectDeviceListAdapter.isSelected.size(); i++) {
						if (SelectDeviceListAdapter.isSelected.get(i)) {
							jsonArray
									.put(DeviceManager.instance().getDeviceList().get(i).getId());
						}
					}
					if (isAdd) {
						showDialog(getString(R.string.add_group_dialog), 30, false);
						MessageManager.instance().addGroup(groupName, jsonArray);
					} else {
						showDialog(getString(R.string.save_group_dialog), 30, false);
						MessageManager.instance().saveGroup(groupId, jsonArray);
	
					}
					// The dialog shown above gets a timeout callback that tells the user the
					// operation timed out.
					CloudDialog dialog = getDialog();
					dialog.setTimeoutCallback(15, new CloudDialog.DialogCallback() {
						@Override
						public void perform() {
							Util.showToast(SelectDeviceActivity.this, getString(R.string.opera_timeout));
						}
					});
				} else {
					Util.showToast(R.string.tip_server_unconnect);
				}
			}
	}
}
