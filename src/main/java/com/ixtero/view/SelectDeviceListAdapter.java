/*
 * Lists the devices held by DeviceManager, each with a checkbox, and keeps the checked state in a
 * static SparseBooleanArray keyed by list position. The constructor rebuilds that map and checks
 * the devices already in the given group. SelectDeviceActivity reads the map directly to collect
 * the selection.
 */
package com.ixtero.view;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.Group;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.GroupManager;

import java.util.HashSet;

public class SelectDeviceListAdapter extends BaseAdapter {
	
	private static final String TAG = SelectDeviceListAdapter.class.getSimpleName();
	private Activity mActivity;
	/**
	 * Static, so each new adapter replaces the map the activity reads; a position that was never
	 * stored reads as false.
	 */
	public static SparseBooleanArray isSelected;

	public SelectDeviceListAdapter(Activity activity, int groupId) {
		this.mActivity = activity;

		isSelected = new SparseBooleanArray();
		isSelected.clear();

		Group curGroup = GroupManager.instance().getGroupById(groupId);
		HashSet<String> dids = null;
		if (curGroup != null) {
			dids = curGroup.getDids();
		}
		// Every position starts unchecked and becomes checked only when the group exists and its
		// dids contain the device id; if no group is found, every box stays unchecked.
		for (int i = 0; i < DeviceManager.instance().getDeviceList().size(); i++) {
			isSelected.put(i, false);
			if (dids!=null&&dids.contains(DeviceManager.instance().getDeviceList().get(i).getId())) {
				isSelected.put(i, true);
			}
		}
	}
	
	public void put(int position, boolean isChecked){
		if (isSelected.get(position) != isChecked) {
			isSelected.put(position, isChecked);
		}
	}
	
	@Override
	public int getCount() {
		return DeviceManager.instance().getDeviceList().size();
	}

	@Override
	public Device getItem(int position) {
		return DeviceManager.instance().getDeviceList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.select_devices_item, null);
			holder = new ViewHolder();
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
			holder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Device device = getItem(position);
		holder.deviceName.setText(device.getName());
		holder.deviceIcon.setImageDrawable(device.getModelIcon());
		// The check state comes from the map, not from the view, because a recycled row would
		// otherwise show another device's check.
		holder.checkbox.setChecked(isSelected.get(position));
		return convertView;
	}

	public class ViewHolder {
		public CheckBox checkbox;
		public TextView deviceName;
		public ImageView deviceIcon;
	}
	

}
