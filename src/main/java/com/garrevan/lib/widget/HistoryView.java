/*
 * Lists the stored messages of one device, read in a single call from DBUtil.getAllMsg for the
 * intent's "deviceId". An ArrayAdapter over that list fills each history_item row with the message
 * text and its receive time. The back button only calls exit().
 */
package com.garrevan.lib.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garrevan.lib.R;
import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Msg;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

import java.util.List;

/**
 * History page of a device page menu (history_page layout): the kept messages (alarms, notices,
 * faults) of the device "deviceId", newest first.
 */
public class HistoryView extends BaseActivity {
	private android.widget.ListView content;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.history_page);
	}

	@Override
	protected void findViewById() {
		content = (android.widget.ListView) findViewById(R.id.history_content);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.btn_history_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
	}

	@Override
	protected void processLogic() throws Exception {
		List<Msg> msgs = DBUtil.getInstance().getAllMsg(getIntent().getStringExtra("deviceId"));
		content.setAdapter(new ArrayAdapter<Msg>(this, R.layout.history_item, msgs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one, and inflates history_item only
				// for new rows.
				View row = convertView != null ? convertView : inflater.inflate(R.layout.history_item, parent, false);
				Msg msg = getItem(position);
				// A message with no content falls back to its description, so the row title is
				// filled whenever either field is set.
				String text = msg.getContent() != null ? msg.getContent() : msg.getDescription();
				((android.widget.TextView) row.findViewById(R.id.hostory_item_title)).setText(text);
				String time = msg.getRecvTime();
				// Only an all-digit string is parsed to a long and formatted, so Long.parseLong
				// never sees letters. An empty, null or already formatted time is shown unchanged.
				if (time != null && time.matches("\\d+")) {
					time = Util.formatTime(Long.parseLong(time), "yyyy-MM-dd HH:mm");
				}
				((android.widget.TextView) row.findViewById(R.id.hostory_item_time)).setText(time);
				return row;
			}
		});
	}
}
