/*
 * Shows a paged list of stored messages of one kind, official ("1") or device ("2", also filtered
 * by device id), and lets the user select and delete several at once. processLogic reads the kind
 * and device id from the intent, builds the adapter and has it load the first page; onScrollNext
 * then appends up to PAGE_SIZE rows to the shared dataList each time the list is scrolled to the
 * bottom. A long press enters multi-choice mode, where selectid collects the ids of picked
 * messages and paging stops; the delete button removes them from the database and from dataList.
 * handleMsg and onNewIntent empty dataList and reload from the start.
 */
package com.ixtero.view;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Msg;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;
import com.garrevan.lib.widget.page.InfiniteScrollListAdapter;
import com.garrevan.lib.widget.page.InfiniteScrollListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MsgListActivity extends BaseActivity {
	private static final String TAG = MsgListActivity.class.getSimpleName();
	/**
	 * Rows fetched per query; a shorter result ends paging.
	 */
	private static final int PAGE_SIZE = 20;

	private InfiniteScrollListView listView;
	private MsgListAdapter adapter;
	/**
	 * Counts full pages loaded; onScrollNext only checks whether it is zero, because the query
	 * offset comes from dataList.size().
	 */
	private int curPage = 0;
	/**
	 * Shared by the activity and the adapter: getCount, row binding, selection and the next
	 * query's offset all read this list.
	 */
	private List<Msg> dataList = new ArrayList<Msg>();

	private InfiniteScrollListView.LoadingMode loadingMode = InfiniteScrollListView.LoadingMode.SCROLL_TO_BOTTOM;
	private InfiniteScrollListView.StopPosition stopPosition = InfiniteScrollListView.StopPosition.REMAIN_UNCHANGED;
	/**
	 * Ids of the messages picked in multi-choice mode; row binding and the select-all label both
	 * read it.
	 */
	private List<String> selectid = new ArrayList<String>();
	/**
	 * True from a long press until quitDelete; it shows the row checkboxes and makes a click
	 * toggle selection instead of opening the detail screen.
	 */
	private boolean isMulChoice = false;
	private String type = null;

	private TextView selectOrDeBtn;
	private TextView titleTxt;
	private TextView countTxt;
	private TextView noMsgTxt;

	private View topMenuContainer;
	private View bottomMenuContainer;
	private View titleContainer;

	private String deviceId;
	private boolean firstShow = true;

	@Override
	protected void handleMsg(Message msg) {
		// Both new-message kinds trigger a full reload from offset 0, whatever type this screen
		// shows.
		switch (msg.what) {
		case ID.MSG_NEW_OFFICIAL:
		case ID.MSG_NEW_DEVICE:
			curPage = 0;
			dataList.clear();
			adapter.onScrollNext();
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_msg_list);
	}

	@Override
	protected void findViewById() {
		selectOrDeBtn = (TextView) findViewById(R.id.btn_select_deselect);
		titleTxt = (TextView) findViewById(R.id.title_txt);
		countTxt = (TextView) findViewById(R.id.btn_msg_delete);
		noMsgTxt = (TextView) findViewById(R.id.no_msg_txt);

		topMenuContainer = findViewById(R.id.top_menu_container);
		bottomMenuContainer = findViewById(R.id.bottom_menu_container);
		titleContainer = findViewById(R.id.title_container);

		listView = (InfiniteScrollListView) findViewById(R.id.msg_list);
		listView.setStopPosition(stopPosition);
		listView.setLoadingMode(loadingMode);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View loadingView = inflater.inflate(R.layout.loading_data_progress, null);
		listView.setLoadingView(loadingView);
	}

	@Override
	protected void setListener() {
	}

	@Override
	protected void processLogic() throws Exception {
		Intent it = getIntent();
		type = it.getStringExtra("msgType");
		deviceId = it.getStringExtra("deviceId");
		// Without a type no adapter is created, so the list stays empty.
		if (type == null) {
			Log.i(TAG, "传输类型为空！");
			return;
		}

		if ("1".equals(type)) {
			titleTxt.setText(getResources().getString(R.string.title_official_msg));
		} else if ("2".equals(type)) {
			titleTxt.setText(getResources().getString(R.string.title_device_msg));
		}

		NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears every notification this app has posted once the list opens.
		notificationMgr.cancelAll();

		adapter = new MsgListAdapter();
		// The first page is loaded before the adapter is attached, so the list starts with data.
		adapter.onScrollNext();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new MsgItemClickListener());
		listView.setOnItemLongClickListener(new MsgItemLongClickListener());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "OnNewIntent");
		// Reloads from page 0 with the type and deviceId of the new intent.
		setIntent(intent);
		type = intent.getStringExtra("msgType");
		deviceId = intent.getStringExtra("deviceId");
		// Any type other than "1" gets the device title here, whereas processLogic sets no title
		// for other types.
		titleTxt.setText("1".equals(type) ? R.string.title_official_msg : R.string.title_device_msg);
		curPage = 0;
		dataList.clear();
		adapter.onScrollNext();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The clicked Msg was marked read in memory before the detail screen opened, so this
		// redraw switches its icon to the read variant.
		adapter.notifyDataSetChanged();
	}

	public void processClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.btn_quit:
			quitDelete();
			break;
		case R.id.btn_select_deselect:
			// The button label picks the action: "select all" adds the id of every loaded message,
			// skipping ids already present; otherwise the selection is cleared. updateSelectCount
			// then flips the label.
			if (selectOrDeBtn.getText().equals(getString(R.string.txt_select_all))) {
				for (Msg msg : dataList) {
					if (!selectid.contains(msg.getId())) {
						selectid.add(msg.getId());
					}
				}
			} else {
				selectid.clear();
			}
			updateSelectCount();
			adapter.notifyDataSetChanged();
			break;

		case R.id.btn_msg_delete:
			if (selectid.isEmpty()) {
				Util.showToast(getString(R.string.tip_select));
				return;
			}

			// Empty ids skip the database delete but are still matched against dataList below.
			for (String id : selectid) {
				if (!TextUtils.isEmpty(id)) {
					DBUtil.getInstance().deleteMsg(id);
				}
			}
			removeDelMsgFromList(dataList, selectid);
			selectid.clear();
			adapter.notifyDataSetChanged();
			updateSelectCount();
			// Runs after clearing the selection; if the delete emptied dataList, quitDelete
			// reloads from offset 0.
			quitDelete();
			
			if ("2".equals(type)) {
				// Device messages report the change for this screen's device id.
				ActionUtil.deviceMsgChange(deviceId);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Matches are gathered first and removed in one removeAll, so dataList is not changed while it
	 * is being iterated; for each id only the first message with that id is collected.
	 */
	private void removeDelMsgFromList(List<Msg> dataList, List<String> selected) {
		List<Msg> temp = new ArrayList<Msg>();
		for (String id : selected) {
			for (Msg msg : dataList) {
				if (id.equals(msg.getId())) {
					temp.add(msg);
					break;
				}
			}
		}
		dataList.removeAll(temp);
	}

	private void updateSelectCount() {
		// The label changes to deselect only when every loaded row is selected and there is at
		// least one: 3 of 3 gives "deselect all", while 0 of 0 or 2 of 3 give "select all".
		String countStr = getString(R.string.txt_btn_delete, selectid.size());
		countTxt.setText(countStr);
		if (selectid.size() == dataList.size() && selectid.size() > 0) {

			selectOrDeBtn.setText(getString(R.string.txt_deselect_all));
		} else {
			selectOrDeBtn.setText(getString(R.string.txt_select_all));
		}
	}

	/**
	 * Leaves multi-choice mode and restores scroll loading. selectid is not cleared here; a long
	 * press clears it when the mode is entered again.
	 */
	private void quitDelete() {
		isMulChoice = false;
		topMenuContainer.setVisibility(View.GONE);
		bottomMenuContainer.setVisibility(View.GONE);
		titleContainer.setVisibility(View.VISIBLE);
		if (dataList.size() > 0) {
			adapter.notifyDataSetChanged();
		} else {
			curPage = 0;
			adapter.onScrollNext();
		}
		adapter.setLoadingMode(InfiniteScrollListView.LoadingMode.SCROLL_TO_BOTTOM);
	}

	// Formats a receive time relative to now; Sunday is treated as the last day of the week
	private String calTime(Long time) {
		Calendar msgCal = Calendar.getInstance();
		msgCal.setTimeInMillis(time);
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTime(new Date());

		String recvTime = "";
		int msgYear = msgCal.get(Calendar.YEAR);
		int nowYear = nowCal.get(Calendar.YEAR);
		// Week numbers and day numbers come from Calendar with the default locale, so which days
		// share a week depends on that locale's first day.
		if (msgYear == nowYear) {
			int msgWeekOfYear = msgCal.get(Calendar.WEEK_OF_YEAR);
			int nowWeekOfYear = nowCal.get(Calendar.WEEK_OF_YEAR);
			int msgDay = msgCal.get(Calendar.DAY_OF_WEEK);
			int nowDay = nowCal.get(Calendar.DAY_OF_WEEK);
			// Where weeks start on Sunday, a Sunday shares its week number with the following
			// days; excluding it here means, for example, a Sunday message viewed on Monday falls
			// to the "MM-dd HH:mm" branch, not "yesterday".
			if (msgWeekOfYear == nowWeekOfYear && msgDay != Calendar.SUNDAY) {
				if (msgDay == nowDay) {
					recvTime = Util.formatTime(time, "HH:mm");
				} else if (msgDay == nowDay - 1) {
					recvTime = Util.getString(R.string.yesterday) + Util.formatTime(time, "HH:mm");
				} else {
					recvTime = Util.formatTime(time, "EEEE HH:mm");
				}
			} else if (msgWeekOfYear == nowWeekOfYear && msgDay == Calendar.SUNDAY && nowDay == Calendar.SUNDAY) {
				recvTime = Util.formatTime(time, "HH:mm");
			} else if (msgWeekOfYear == nowWeekOfYear - 1 && nowDay == Calendar.SUNDAY && msgDay != Calendar.SUNDAY) {
				if (msgDay == Calendar.SATURDAY) {
					recvTime = Util.getString(R.string.yesterday) + Util.formatTime(time, "HH:mm");
				} else {
					recvTime = Util.formatTime(time, "EEEE HH:mm");
				}
			} else {
				recvTime = Util.formatTime(time, "MM-dd HH:mm");
			}
		} else {
			// Messages from another year show the full date.
			recvTime = Util.formatTime(time, "yyyy-MM-dd HH:mm");
		}

		return recvTime;
	}

	public class MsgListAdapter extends InfiniteScrollListAdapter {
		@SuppressLint("UseSparseArrays")
		public HashMap<Integer, Boolean> ischeck = new HashMap<Integer, Boolean>();

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id.
			return position;
		}

		@Override
		protected void onScrollNext() {
			Log.i(TAG, "curPage = " + curPage);
			List<Msg> list = null;
			lock();

			if ("2".equals(type)) {
				// The offset is the number of rows already loaded. Any type other than "1" or "2"
				// leaves list null, which shows the empty hint on the first page.
				list = DBUtil.getInstance().getMsgWithPage(dataList.size(), PAGE_SIZE, " and TYPE = ? and DEVICE = ?",
								new String[] { "2", deviceId });
			} else if ("1".equals(type)) {
				list = DBUtil.getInstance().getMsgWithPage(dataList.size(), PAGE_SIZE, " and TYPE = ?", new String[] { "1" });
			}
			
			if (firstShow) {
				firstShow = false;
				if (list == null || list.isEmpty()) {
					noMsgTxt.setVisibility(View.VISIBLE);
				} else {
					noMsgTxt.setVisibility(View.GONE);
				}
			
			}

			// An empty first page shows the no-message hint and stops paging.
			if (curPage == 0 && (list == null || list.isEmpty())) {
				noMsgTxt.setVisibility(View.VISIBLE);
				notifyEndOfList();

			} else {
				noMsgTxt.setVisibility(View.GONE);
				// Only a full page of PAGE_SIZE rows advances curPage and keeps loading on. A
				// shorter page ends the list. The next page starts after the rows loaded so far,
				// so deleted rows skip none.
				if (list.size() < PAGE_SIZE) {
					notifyEndOfList();
				} else {
					notifyHasMore();
					curPage++;
				}

				dataList.addAll(list);
				// With 40 rows loaded this scrolls to position 21, the second row of the page just
				// appended.
				listView.smoothScrollToPosition(getCount() - PAGE_SIZE + 1);

			}
			notifyDataSetChanged();
		}

		@Override
		public View getInfiniteScrollListView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(MsgListActivity.this.context, R.layout.msg_list_item, null);
				holder = new ViewHolder();
				holder.msgIcon = (ImageView) convertView.findViewById(R.id.img_msg_icon);
				holder.title = (TextView) convertView.findViewById(R.id.txt_title);
				holder.content = (TextView) convertView.findViewById(R.id.txt_content);
				holder.time = (TextView) convertView.findViewById(R.id.txt_msg_recv_time);
				holder.selectFlag = (CheckBox) convertView.findViewById(R.id.select_flag);
				holder.selectFlagContainer = convertView.findViewById(R.id.select_flag_container);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows are recycled, so the checkbox state is set again from selectid on every bind.
			if (isMulChoice) {
				holder.selectFlagContainer.setVisibility(View.VISIBLE);
				if (selectid.contains(dataList.get(position).getId())) {
					holder.selectFlag.setChecked(true);
				} else {
					holder.selectFlag.setChecked(false);
				}
			} else {
				holder.selectFlagContainer.setVisibility(View.GONE);
			}
			
			Msg msg = dataList.get(position);
			
			// Level "100" messages show their description as the title.
			if ("100".equals(msg.getLevel())) {
				holder.title.setText(msg.getDescription());
			} else {
				holder.title.setText(msg.getTitle());
			}
			holder.content.setText(msg.getContent());
			
			String recvTime = "";
			if (msg.getRecvTime() != null) {
				// A value containing "T" is shown as text with that letter replaced by a space;
				// any other value is parsed as epoch milliseconds, and a non-numeric value makes
				// parseLong throw.
				if (msg.getRecvTime().contains("T")) {
					recvTime = msg.getRecvTime().replace("T", " ");
				} else {
					recvTime = calTime(Long.parseLong(msg.getRecvTime()));
				}
			}
			holder.time.setText(recvTime);

			// isRead "0" means unread and picks the "on" icon. For device messages, levels 4 and 5
			// use the notify icon, 3 and 6 the alarm icon, and 7 and 100 the fault icon; any other
			// level leaves whatever icon the recycled view had.
			boolean unRead = "0".equals(msg.getIsRead());
			if ("2".equals(msg.getType()) && msg.getLevel() != null) {
				String level = msg.getLevel();
				if ("4".equals(level) || "5".equals(level)) {
					if (unRead) {
						holder.msgIcon.setImageResource(R.drawable.msg_notify_on);
					} else {
						holder.msgIcon.setImageResource(R.drawable.msg_notify_off);
					}
				} else if ("6".equals(level) || "3".equals(level)) {
					if (unRead) {
						holder.msgIcon.setImageResource(R.drawable.msg_alarm_on);
					} else {
						holder.msgIcon.setImageResource(R.drawable.msg_alarm_off);
					}
				} else if ("7".equals(level) || "100".equals(level)) {
					if (unRead) {
						holder.msgIcon.setImageResource(R.drawable.msg_fault_on);
					} else {
						holder.msgIcon.setImageResource(R.drawable.msg_fault_off);
					}
				}
			} else if ("1".equals(msg.getType()) && msg.getLevel() != null) {
				if (unRead) {
					holder.msgIcon.setImageResource(R.drawable.msg_official_on);
				} else {
					holder.msgIcon.setImageResource(R.drawable.msg_official_off);
				}
			}

			return convertView;
		}

		class ViewHolder {
			public ImageView msgIcon;
			public TextView title;
			public TextView content;
			public TextView time;
			public CheckBox selectFlag;
			public View selectFlagContainer;
		}
	}

	class MsgItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// In multi-choice mode a click only toggles the checkbox and the id, then returns
			// before the detail screen can open.
			if (isMulChoice == true) {
				MsgListAdapter.ViewHolder holder = (MsgListAdapter.ViewHolder) view.getTag();
				if (holder.selectFlag.isChecked()) {
					holder.selectFlag.setChecked(false);
					selectid.remove(dataList.get(position).getId());
				} else {
					holder.selectFlag.setChecked(true);
					selectid.add(dataList.get(position).getId());
				}
				updateSelectCount();
				return;
			}
			// A position equal to getCount is past the last message and is ignored.
			if (position == adapter.getCount()) {
                return;
            }
			
			// Official messages need a network connection to open; device messages open without
			// one.
			if ("1".equals(type) && !NetworkUtil.isNetworkAvailable(MsgListActivity.this)) {
				Util.showToast(MsgListActivity.this, R.string.tip_network_unavailable);
				return;
			}
			Msg msg = dataList.get(position);
			// Marks the message read in memory and attaches this screen's device id before sending
			// it to the detail screen.
			msg.setIsRead("1");
			msg.setDeviceId(deviceId);
			Intent intent = new Intent(MsgListActivity.this, MsgDetailActivity.class);
			intent.putExtra("msgInfo", msg);
			MsgListActivity.this.startActivityForResult(intent, 0);
		}
	}

	class MsgItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// A long press while already in multi-choice mode changes nothing. Entering the mode
			// clears the old selection, swaps in the menus, stops paging, redraws to show
			// checkboxes, then selects the pressed row. Returning true keeps a click from also
			// firing.
			if (isMulChoice == false) {
				isMulChoice = true;

				selectid.clear();

				topMenuContainer.setVisibility(View.VISIBLE);
				bottomMenuContainer.setVisibility(View.VISIBLE);
				titleContainer.setVisibility(View.GONE);

				updateSelectCount();
				adapter.setLoadingMode(InfiniteScrollListView.LoadingMode.SCROLL_NONE);
				listView.endOfList();
				adapter.notifyDataSetChanged();

				MsgListAdapter.ViewHolder holder = (MsgListAdapter.ViewHolder) view.getTag();
				holder.selectFlag.setChecked(true);
				selectid.add(dataList.get(position).getId());
				updateSelectCount();
			}
			return true;
		}
	}
}
