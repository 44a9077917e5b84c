/*
 * Lets the user pick a voice accent from the voice_accent string array and stores the choice in
 * the cache under "voice_accent". The adapter marks the row whose text equals the cached value. A
 * tap writes the new accent and closes the screen, and VoiceHelpActivity's onResume then reads the
 * value back.
 */
package com.ixtero.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.lib.service.CacheManager;
import com.garrevan.lib.view.BaseActivity;

/**
 * 语音口音界面
 * 
 */
public class VoiceAccentActivity extends BaseActivity{

	private ListView deviceList;

	private String[] mAccentArray;
	private VoiceAccentListAdapter adapter;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_voice_accent_layout);
	}

	@Override
	protected void findViewById() {
		deviceList = (ListView) findViewById(R.id.device_list);
	}

	@Override
	protected void setListener() {
		// The array is loaded here rather than in processLogic, which builds the adapter from it,
		// so setListener must run before processLogic.
		mAccentArray = getResources().getStringArray(R.array.voice_accent);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps at positions beyond the array do nothing.
				if(position < mAccentArray.length){ // 有效口音
					CacheManager.addCache(new String[]{"voice_accent"}, new String[]{mAccentArray[position]});
					// The list redraws its check mark before the screen closes.
					adapter.notifyDataSetChanged();
					finish();//选中口音后关闭界面
				}
			}
		});
	}

	@Override
	protected void processLogic() throws Exception {
		adapter = new VoiceAccentListAdapter(this, mAccentArray);
		deviceList.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 返回按钮点击事件
	 * 
	 * @param v
	 */
	public void back(View v) {
		onBackPressed();
	}

	public class VoiceAccentListAdapter extends BaseAdapter {

		private Activity mActivity;
		private String[] mDataArray;

		public VoiceAccentListAdapter(Activity activity, String[] dataArray) {
			mActivity = activity;
			mDataArray = dataArray;
		}

		public void put(int position) {

		}

		@Override
		public int getCount() {
			return mDataArray.length;
		}

		@Override
		public String getItem(int position) {
			return mDataArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled, and the holder kept in the view tag saves repeated findViewById
			// calls.
			if (convertView == null) {
				convertView = View.inflate(mActivity, R.layout.voice_accent_select_item, null);
				holder = new ViewHolder();
				holder.mAccentName = (TextView) convertView.findViewById(R.id.tv_accent_name);
				holder.mAccentSelectImg = (ImageView) convertView.findViewById(R.id.img_select_accent);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The cached accent is read for every row, so the mark follows the latest stored
			// value; INVISIBLE rather than GONE keeps the image's space in unmarked rows.
			String voiceAccents = CacheManager.getString("voice_accent", "");
			holder.mAccentName.setText(getItem(position));
			if(voiceAccents.equals(getItem(position))){
				holder.mAccentSelectImg.setVisibility(View.VISIBLE);
			}else{
				holder.mAccentSelectImg.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		public class ViewHolder {
			public TextView mAccentName;
			public ImageView mAccentSelectImg;
		}
	}

}
