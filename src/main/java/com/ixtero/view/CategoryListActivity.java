/*
 * Lists device categories as a tree, showing one level per screen. The root level comes from a
 * stored "products/1.json" or, when that file is absent, from a request whose result lands in
 * handleMsg. Deeper levels receive their "children" array as a JSON string extra and make no
 * request. Tapping an entry with "children" opens another instance of this activity for that
 * subtree, and a leaf opens AddGuideActivity with its model and name. operType from the intent is
 * passed on to each next screen and to the scan screen.
 */
package com.ixtero.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = CategoryListActivity.class.getSimpleName();
	private ListView listView;
	public static final String EXTRA_KEY_DATA_JSON = "data_json";
	public static final String EXTRA_KEY_MODEL = "device_model";
	public static final String EXTRA_KEY_MODEL_NAME = "device_model_name";
	/**
	 * Operation modes, passed between screens as the "oper_type" extra.
	 */
	public static final int DEVICE_ADD_SMART = 1;
	public static final int DEVICE_ADD_HAND = 2;
	public static final int DEVICE_WIFI_UPDATE = 3;
	private View back, scanLayout, searchBtn;
	private BaseAdapter adapter;
	private TextView titleView;
	private JSONArray dataArray;
	private int operType; //1:智能添加设备 2:手动添加设备 3:无线更新

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case ID.DEVICE_TYPES_SUCCESS: // 获取设备类型列表成功
			JSONObject obj = (JSONObject) msg.obj;
			try {
				// The root list is the "children" of the first element of "data"; a bad shape
				// yields an empty array, so the list shows no rows.
				dataArray = obj.getJSONArray("data").getJSONObject(0).getJSONArray("children");
			} catch (JSONException e) {
				Log.e(TAG, "服务器返回信息格式不正确，解析设备类型列表失败");
				dataArray = new JSONArray();
				e.printStackTrace();
			}
			if (dataArray != null) {
				adapter = new MyAdapter();
				listView.setAdapter(adapter);
			}
			break;
		case ID.DEVICE_TYPES_FAIL: // 获取设备类型列表失败
			String errorMsg = (String) msg.obj;
			// The toast is shown only for a non-empty error message.
			if (!TextUtils.isEmpty(errorMsg))
				Util.showToast(errorMsg);
			break;
		case ID.MSG_DEVICE_BIND_SUCCESS:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_category_list);

	}

	@Override
	protected void findViewById() {
		listView = (ListView) findViewById(R.id.category_list);
		back = findViewById(R.id.back_img);
		scanLayout = findViewById(R.id.layout_scan_code);
		searchBtn = findViewById(R.id.btn_search);
		titleView = (TextView) findViewById(R.id.title);
	}

	@Override
	protected void setListener() {
		listView.setOnItemClickListener(this);
		back.setOnClickListener(this);
		scanLayout.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		operType = getIntent().getIntExtra("oper_type", DEVICE_ADD_SMART);
		if (operType == DEVICE_ADD_HAND)
		{
			titleView.setText(R.string.me_hand_add);
		}
		String jsonStr = getIntent().getStringExtra(EXTRA_KEY_DATA_JSON);
		// A subtree passed in by a parent screen; malformed JSON throws out of processLogic.
		if (jsonStr != null) {
			Log.i(TAG, jsonStr);
			dataArray = new JSONArray(jsonStr);
			adapter = new MyAdapter();
			listView.setAdapter(adapter);
		} else {
			initData();
		}
	}

	private void initData() {
		String url = Constant.BASE_DEVICE_TYPES_URL + "/" + "1";
		String fileName = "1.json";
		// Requests the list only when no cached file exists; position 0 goes with the success and
		// failure message ids.
		if (!FileUtil.sdcardFileExist("products", fileName)) {
			sendHttp(new HttpParam(url, 0, this), ID.DEVICE_TYPES_SUCCESS, ID.DEVICE_TYPES_FAIL);
		} else {
			dataArray = FileUtil.loadDeviceTypes(fileName);
			// If the stored file fails to load, no adapter is set and the list stays empty.
			if (dataArray != null) {
				adapter = new MyAdapter();
				listView.setAdapter(adapter);
			}
				
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.layout_scan_code:
			Intent scIntent = new Intent(this, ScanCodeActivity.class);
			scIntent.putExtra("oper_type", operType); 
			
			startActivity(scIntent);
			break;
		case R.id.btn_search:
			Util.showToast(R.string.no_develop);
			break;
		default:
			break;
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			// Reads dataArray directly; the adapter is only set after dataArray is non-null.
			return dataArray.length();
		}

		@Override
		public Object getItem(int position) {
			Object o = null;
			try {
				o = dataArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Reuses the holder stored in a recycled row to avoid repeated view lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.category_list_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.category_name);
				holder.icon = (ImageView) convertView.findViewById(R.id.catalog_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject data = dataArray.getJSONObject(position);
				holder.name.setText(data.getString("name"));
				Drawable iconImg = FileUtil.loadProductDrawable(data.getString("icon"));
				// The icon is set only when its drawable loads. On failure the row gets
				// back the layout's grey placeholder.
				if (iconImg != null)
				{
					Util.setBackgroundCompatible(holder.icon, iconImg);
				} else {
					holder.icon.setBackgroundColor(0xFFE0E0E0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			public TextView name;
			public ImageView icon;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The position indexes dataArray directly. A leaf must have "model" and "name";
			// otherwise the exception is logged and nothing opens.
			JSONObject data = dataArray.getJSONObject(position);
			if (data.has("children")) {
				Intent i = new Intent(this, CategoryListActivity.class);
				i.putExtra(EXTRA_KEY_DATA_JSON, data.getJSONArray("children").toString());
				i.putExtra("oper_type", operType);
				startActivity(i);
			} else {
				Intent i = new Intent(this, AddGuideActivity.class);
				i.putExtra(EXTRA_KEY_MODEL, data.getString("model"));
				i.putExtra(EXTRA_KEY_MODEL_NAME, data.getString("name"));
				i.putExtra("oper_type", operType);
				startActivity(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
