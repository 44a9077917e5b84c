/*
 * Builds four demo devices in memory and lists them, each with a type code, an id starting with
 * "_virtual_", a localized name, a logo and a fixed status. Every device passes through
 * showVirtualDevice. That method inflates a list row, fills its preview from the XML definition
 * for the device id, registers the device with DeviceManager and applies its status. Tapping a
 * row's preview opens DeviceActivity with that device's id. onDestroy clears the virtual devices
 * from DeviceManager again.
 */
package com.ixtero.view;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.message.QueryDeviceMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.util.XmlParserUtil;
import com.garrevan.lib.view.BaseActivity;

import org.json.JSONObject;

public class VirtualActivity extends BaseActivity implements View.OnClickListener {
	private View back;
	private LinearLayout virtualLayout;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.virtual_device_list);
	}

	@Override
	protected void findViewById() {
		back = findViewById(R.id.back_img);
		virtualLayout = (LinearLayout) findViewById(R.id.visual_layout);
	}

	@Override
	protected void setListener() {
		back.setOnClickListener(this);
	}
	
	/**
	 * Expects a fully filled device. The pin field carries a drawable resource id as a decimal
	 * string, set that way in processLogic, and is parsed back to an int for the row icon; a
	 * non-numeric pin would throw NumberFormatException here.
	 */
	private void showVirtualDevice(final Device device) {
		FrameLayout layout = (FrameLayout) View.inflate(this, R.layout.device_list_item, null);
		final RelativeLayout previewLayout = (RelativeLayout) layout.findViewById(R.id.preview_layout);
		TextView titleTxt = (TextView) layout.findViewById(R.id.title_txt);
		ImageView image = (ImageView) layout.findViewById(R.id.title_img);
		image.setImageResource(Integer.parseInt(device.getPin()));
		titleTxt.setText(device.getName());
		previewLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the device id goes into the intent, not the device object.
				Intent intent = new Intent(VirtualActivity.this, DeviceActivity.class);
				intent.putExtra("deviceId", device.getId());
				startActivity(intent);
			}
		});
		virtualLayout.addView(layout);
		// The row was inflated with no parent, so its layout params exist only after addView. They
		// are LinearLayout params because virtualLayout is a LinearLayout, and the 5 dp top margin
		// spaces the rows apart.
		ViewGroup.MarginLayoutParams mParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
		mParams.topMargin = Util.dp2px(this, 5);
		// The container is attached to the device, and the device is marked online and registered,
		// before its stored status is applied below.
		XmlContainer previewContainer = XmlParserUtil.loadVirtualPreview(device.getId());
		previewLayout.addView(previewContainer.getRootView().getView());
		previewContainer.getRootView().show();
		device.setPreviewContainer(previewContainer);
		device.setOnline(true);
        DeviceManager.instance().addVirtualDevice(device);
        //用设备的状态值刷新控件
        new QueryDeviceMessage(device.getId()).handle(device.getStatus());
	}

	@Override
	protected void processLogic() throws Exception {
		super.processLogic();
		new Device();
		//虚拟设备一:WBL_GLZ_024_M01
		Device device1 = new Device();
		// Every virtual device follows the same recipe: a type code, an id with the "_virtual_"
		// prefix, a name from string resources, and the logo's resource id kept as a string in
		// pin.
		device1.setType("300GLZ024M01");
		device1.setId("_virtual_GLZ_024_M01");
		device1.setName(Util.getString(R.string.virtual_name_wbl));
		device1.setPin(String.valueOf(R.drawable.wbl_logo));
		// The status is a JSON object whose "values" array pairs each dvid with a string value.
		// showVirtualDevice feeds it through a query message, so the preview starts in this state.
		String status = "{\"values\":[{\"dvid\":1,\"value\":\"1\"},{\"dvid\":2,\"value\":\"0\"},{\"dvid\":3,\"value\":\"1\"},{\"dvid\":4,\"value\":\"0\"},{\"dvid\":5,\"value\":\"0\"},{\"dvid\":6,\"value\":\"59\"},{\"dvid\":7,\"value\":\"0\"},{\"dvid\":8,\"value\":\"0\"},{\"dvid\":9,\"value\":\"0\"},{\"dvid\":10,\"value\":\"0\"},{\"dvid\":11,\"value\":\"0\"},{\"dvid\":12,\"value\":\"4\"},{\"dvid\":13,\"value\":\"0\"},{\"dvid\":14,\"value\":\"0\"},{\"dvid\":15,\"value\":\"0\"},{\"dvid\":16,\"value\":\"0\"},{\"dvid\":17,\"value\":\"0\"},{\"dvid\":18,\"value\":\"0\"},{\"dvid\":19,\"value\":\"4\"},{\"dvid\":20,\"value\":\"0\"},{\"dvid\":21,\"value\":\"1\"},{\"dvid\":22,\"value\":\"59\"},{\"dvid\":0,\"value\":\"3\"}]}";
		JSONObject json = new JSONObject(status);
		device1.setStatus(json);
		// Rows appear in the order the devices are shown, so this device is the top row.
		showVirtualDevice(device1);
		
		//虚拟设备二:KT_GLZ_026_A01
		Device device2 = new Device();
		device2.setType("300GLZ026A01");
		device2.setId("_virtual_GLZ_026_A01");
		device2.setName(Util.getString(R.string.virtual_name_kt));
		device2.setPin(String.valueOf(R.drawable.kt_logo));
		status = "{\"values\":[{\"dvid\":1,\"value\":\"1\"},{\"dvid\":2,\"value\":\"28\"},{\"dvid\":3,\"value\":\"31\"},{\"dvid\":4,\"value\":\"4\"},{\"dvid\":5,\"value\":\"2\"},{\"dvid\":6,\"value\":\"4\"},{\"dvid\":7,\"value\":\"7\"},{\"dvid\":8,\"value\":\"0\"},{\"dvid\":9,\"value\":\"0\"},{\"dvid\":10,\"value\":\"0\"},{\"dvid\":11,\"value\":\"0\"},{\"dvid\":12,\"value\":\"64\"},{\"dvid\":13,\"value\":\"0\"},{\"dvid\":14,\"value\":\"0\"},{\"dvid\":0,\"value\":\"3\"}]}";
		JSONObject json2 = new JSONObject(status);
		device2.setStatus(json2);
		showVirtualDevice(device2);
		
		//虚拟设备三:BX_GLZ_025_F01
		Device device3 = new Device();
		device3.setType("300GLZ025F01");
		device3.setId("_virtual_GLZ_025_F01");
		device3.setName(Util.getString(R.string.virtual_name_bx));
		device3.setPin(String.valueOf(R.drawable.bx_logo));
		// The values here include empty strings and space-separated numbers; they are stored as
		// given, like every other value.
		status = "{\"values\":[{\"dvid\":0,\"value\":\"1\"},{\"dvid\":1,\"value\":\"1\"},{\"dvid\":2,\"value\":\"2\"},{\"dvid\":3,\"value\":\"3\"},{\"dvid\":4,\"value\":\"3\"},{\"dvid\":5,\"value\":\"0\"},{\"dvid\":6,\"value\":\"6\"},{\"dvid\":7,\"value\":\"0\"},{\"dvid\":8,\"value\":\"0\"},{\"dvid\":9,\"value\":\"0\"},{\"dvid\":10,\"value\":\"0\"},{\"dvid\":11,\"value\":\"11 11 11\"},{\"dvid\":12,\"value\":\"12 12 12\"},{\"dvid\":13,\"value\":\"\"},{\"dvid\":14,\"value\":\"\"},{\"dvid\":15,\"value\":\"\"},{\"dvid\":16,\"value\":\"\"},{\"dvid\":17,\"value\":\"\"},{\"dvid\":18,\"value\":\"\"},{\"dvid\":19,\"value\":\"\"},{\"dvid\":20,\"value\":\"0\"}]}";
		JSONObject json3 = new JSONObject(status);
		device3.setStatus(json3);
		showVirtualDevice(device3);
		
		//虚拟设备四:DKX_GLZ_029_E01
		Device device4 = new Device();
		device4.setType("300GLZ029E01");
		device4.setId("_virtual_GLZ_029_E01");
		device4.setName(Util.getString(R.string.virtual_name_dkx));
		device4.setPin(String.valueOf(R.drawable.kx_logo));
		status = "{\"values\":[{\"dvid\":1,\"value\":\"0\"},{\"dvid\":2,\"value\":\"10\"},{\"dvid\":3,\"value\":\"0\"},{\"dvid\":4,\"value\":\"150\"},{\"dvid\":5,\"value\":\"150\"},{\"dvid\":6,\"value\":\"13\"},{\"dvid\":7,\"value\":\"31\"},{\"dvid\":8,\"value\":\"50\"},{\"dvid\":9,\"value\":\"0\"},{\"dvid\":10,\"value\":\"0\"},{\"dvid\":11,\"value\":\"50\"},{\"dvid\":0,\"value\":\"3\"}]}";
		JSONObject json4 = new JSONObject(status);
		device4.setStatus(json4);
		showVirtualDevice(device4);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the virtual devices that showVirtualDevice registered, so they do not stay in
		// DeviceManager after this screen is gone.
		DeviceManager.instance().clearVirtual();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		}
	}

}
