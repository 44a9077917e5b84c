/*
 * Adapts a list of Group objects for a ListView with an extra leading "all devices" row, so row
 * positions are one ahead of list indexes. The row whose group id equals curGroupId is drawn in
 * the selected color, and a curGroupId of 0 selects the leading row. Callers set the selection
 * with setCurGroupId and replace the data with setDataList, which copies the list and refreshes.
 */
package com.ixtero.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrevan.lib.domain.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备分组列表适配器
 * 
 */
public class GroupListAdapter extends BaseAdapter{
		private Activity mActivity;
		private List<Group> dataList;
		/**
		 * Defaults to 0, which highlights the leading row; setCurGroupId does not refresh the view
		 * by itself.
		 */
		private int curGroupId;

		public GroupListAdapter(Activity a, List<Group> list) {
			mActivity = a;
			// Copied, so later changes to the caller's list show only after setDataList.
			dataList = new ArrayList<Group>(list);
		}
		
		//设置当前选中的设备分组id
		public  void  setCurGroupId(int id){
			curGroupId=id;
		}
		
		//获取当前分组id
		public  int getCurGroupId(){
			return  curGroupId;
		}

		public int getCount() {
			// One more than the data size; an empty list still yields the single leading row.
			return dataList.size()+1;
		}

		public Group getItem(int position) {
			// Position 0 has no group; position n maps to dataList[n-1]. Example: three groups
			// give a count of 4 and position 3 returns the third group.
			if(position==0){
				return null;
			}else{
				return dataList.get(position-1);
			}
			
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses recycled rows through the ViewHolder tag and inflates only when none is
			// given.
			if (convertView == null) {
				convertView = View.inflate(mActivity, R.layout.group_list_item, null);
				holder = new ViewHolder();
				holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Group group=getItem(position);

			//所有分组
			if(position==0){
				holder.groupName.setText(mActivity.getString(R.string.all_devices));
				if(curGroupId==0){
					holder.groupName.setTextColor(mActivity.getResources().getColor(R.color.text_selected));
				}else{
					holder.groupName.setTextColor(mActivity.getResources().getColor(R.color.text_color));
				}
				
			}else{
				holder.groupName.setText(getItem(position).getName());
				//加载初始分组
				if (group.getGroupId() == curGroupId)
				{
					holder.groupName.setTextColor(mActivity.getResources().getColor(R.color.text_selected));
				} else
				{
					holder.groupName.setTextColor(mActivity.getResources().getColor(R.color.text_color));
				}
			}
			return convertView;
		}

		class ViewHolder {
			public TextView groupName;
		}
		
		public void setDataList(List<Group> dataList) {
			this.dataList = new ArrayList<Group>(dataList);
			notifyDataSetChanged();
		}
		
}
