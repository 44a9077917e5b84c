/*
 * Collects a contact and a feedback text, checks them, and submits them in the background either
 * as app feedback or as feedback about a chosen device model. After login, the model choices come
 * from a cached products file or, if that file is absent, from an HTTP request whose result
 * arrives in handleMsg; getModel keeps only models that DeviceManager reports and fills modelList
 * and nameList in step. The picker dialog offers "APP" followed by those names and sets
 * isAppOpinion and deviceModel, which FeedBackTask reads on its worker thread. The task's result
 * comes back to handleMsg as FEEDBACK_SUCCESS or FEEDBACK_FAIL.
 */
package com.ixtero.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.domain.MTalkResult;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.UserUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feedback extends BaseActivity implements View.OnClickListener,TextWatcher {
	
	private View backImg;
	private View finishBtn;
	private EditText contactEdit;
	private EditText feedbackEdit;
	private EditText modelEdit;
	private View arrowImg;
	/**
	 * Holds the "children" array of the first element of the server's "data" array; it becomes an
	 * empty array when parsing fails, so getModel then builds empty lists.
	 */
	private JSONArray dataArray;
	private CloudDialog listDialog;
	/**
	 * modelList and nameList are parallel, so index i of one matches index i of the other; both
	 * stay null until getModel runs, and showDialog will not open while they are null or empty.
	 */
	private List<String> modelList;
	private List<String> nameList;
	/**
	 * Starts true, so submitting without picking anything sends app feedback; false makes
	 * FeedBackTask call moduleFeedback with deviceModel.
	 */
	private boolean isAppOpinion=true;//是否是APP反馈
	private String deviceModel;//当前选择的设备类型
	
	@Override
	protected void handleMsg(Message msg) {
		switch(msg.what){
		case ID.FEEDBACK_SUCCESS:
			Log.i(TAG, "Feedback send success!");
			closeDialog();
			Util.showToast(R.string.toast_feedback_sended);
			finish();
			break;
		case ID.FEEDBACK_FAIL:
			Log.i(TAG, "Feedback send fail!");
			closeDialog();
			showErrorMsg(msg.obj);
			break;
		case ID.DEVICE_TYPES_SUCCESS:
			JSONObject tempObj= (JSONObject)msg.obj;
			try{
				// Expects data[0].children; a missing key or an empty "data" array throws
				// JSONException, handled below.
				dataArray=tempObj.getJSONArray("data").getJSONObject(0).getJSONArray("children");
			}catch (JSONException e) {
				Log.e(TAG,"服务器返回信息格式不正确，解析设备类型列表失败");
				dataArray=new JSONArray();
				e.printStackTrace();
			}
			getModel(dataArray);
			break;
		case ID.DEVICE_TYPES_FAIL:
			String errorMsg=(String)msg.obj;
			// A null or empty error text shows no toast.
			if(!TextUtils.isEmpty(errorMsg))Util.showToast(errorMsg);
			break;
		}
	}
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.feedback);
		
	}

	@Override
	protected void findViewById() {
		backImg = this.findViewById(R.id.back_img);
		finishBtn = this.findViewById(R.id.feedback_finish_btn);
		contactEdit = (EditText)this.findViewById(R.id.contact_edit);
		feedbackEdit=(EditText)this.findViewById(R.id.feedback_edit);
		modelEdit=(EditText)this.findViewById(R.id.model_edit);
		arrowImg = (ImageView)this.findViewById(R.id.arrow_img);
	}

	@Override
	protected void setListener() {
		backImg.setOnClickListener(this);
		finishBtn.setOnClickListener(this);
		modelEdit.setOnClickListener(this);
		arrowImg.setOnClickListener(this);
		contactEdit.addTextChangedListener(this);
		feedbackEdit.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_img:
			finish();
			break;
		case R.id.model_edit:
		case R.id.arrow_img:
			showDialog();
			break;
		case R.id.feedback_finish_btn:
			checkFeedBack();
			break;
		}
	}

	@Override
	protected void processLogic() throws Exception {
		initData();
	}

	/**
	 * 发送反馈信息
	 */
	private void checkFeedBack(){
		// Network is checked first, so no validation toast appears while offline.
		if(!NetworkUtil.isNetworkAvailable(this))
		{
			Util.showToast(R.string.tip_network_unavailable);
			return;
		}
		String contact = contactEdit.getText().toString();
		String feedback = feedbackEdit.getText().toString();
		
		// Checks run in order and stop at the first failure, so only one toast shows: contact
		// non-empty, then an email or QQ number as Util judges it, then non-empty feedback text.
		boolean cancel = false;
		if (TextUtils.isEmpty(contact)) {
			Util.showToast(R.string.toast_contact_null);
			cancel = true;
		} else if (!Util.isEmail(contact)&&!Util.isQQ(contact)) {
			Util.showToast(R.string.toast_contact_illegal);
			cancel = true;
		} else if (TextUtils.isEmpty(feedback)) {
			Util.showToast(R.string.toast_feedback_null);
			cancel = true;
		}

		if (!cancel) {
			// The wait dialog stays up until handleMsg closes it on success or failure.
			showDialog(getString(R.string.tip_dialog_save),50,false);
			new FeedBackTask().execute(contact,feedback);
		}
	}
	
	//初始化数据,如果已经登录，初始化产品
	private void initData() {
		// Without a saved login no model list is built, modelList stays null, the picker never
		// opens and feedback is always app feedback.
		if(!Global.instance().isSaveLogin())return;
		String url = Constant.BASE_DEVICE_TYPES_URL+"/"+"1";
		String path="1.json";
		// When "products/1.json" exists the list is built at once; otherwise it is fetched and
		// built later in handleMsg.
		if(!FileUtil.sdcardFileExist("products", path)){
			//加载指定类型数据
			this.sendHttp(new HttpParam(url, 0, this),ID.DEVICE_TYPES_SUCCESS, ID.DEVICE_TYPES_FAIL);
		
		}else{
			JSONArray typesInfo= FileUtil.loadDeviceTypes(path);
			getModel(typesInfo);
		}
		
		// Preselection only works when modelList already exists, which is the cached-file path; on
		// the HTTP path modelList is still null here and the extra is ignored. Example: extra "X"
		// with modelList ["A","X"] gives index 1, so modelEdit shows nameList[1].
		String str = getIntent().getStringExtra("deviceModel");
		if(!TextUtils.isEmpty(str)&&modelList!=null){
			int index = modelList.indexOf(str);
			if(index>=0){
				isAppOpinion = false;
				deviceModel = str;
				modelEdit.setText(nameList.get(index));
			}
		}

	}
	/**
	 * 加载设备
	 */
	private void getModel(JSONArray dataArray) {
		if (dataArray != null) {
			try {
				// Both lists are recreated on each call, so a later server response replaces
				// cached entries instead of appending; if a JSONException hits mid-loop, the
				// entries added before it remain.
				modelList=new ArrayList<String>();
				nameList=new ArrayList<String>();
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject obj = (JSONObject) dataArray.get(i);
					String model=obj.get("model").toString();
					// Only models DeviceManager reports are offered, and entries with an empty
					// model or name are dropped together so both lists stay aligned.
					if(DeviceManager.instance().queryDeviceByType(model)){
						String name = obj.get("name").toString();
						if (!TextUtils.isEmpty(model)&&!TextUtils.isEmpty(name)) {
							modelList.add(model);
							nameList.add(name);
						}
					}
				}
			} catch (JSONException e) {
				Log.e(TAG,"服务器返回信息格式不正确，解析设备类型列表失败");
				e.printStackTrace();
				}
			
		}
	}
	
	//listview选择
	private void showDialog(){
		if(modelList==null||nameList==null||modelList.size()!=nameList.size()||modelList.size()==0){
			return;
		}
		// Slot 0 is "APP" and slot i+1 is nameList[i]. Example: names ["Cam","Plug"] give
		// ["APP","Cam","Plug"]; picking position 2 sets deviceModel to modelList.get(1).
		String[] array = new String[nameList.size()+1];
		for(int i=0; i<nameList.size(); i++){
			array[i+1] = nameList.get(i); 
		}
		array[0]= "APP";
		listDialog = new FeedbackDialog(this);
		listDialog.setTitle(getResources().getString(R.string.dialog_feedback_title));
		listDialog.show();
		listDialog.setListviewAdapter(array);
		listDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				modelEdit.setText(array[position]);
				if(position==0){ 
					isAppOpinion = true;
				}else{
					isAppOpinion = false;
					String model = modelList.get(position-1);
					deviceModel = model;
				}
				listDialog.dismiss();
			}
		});
	}
	
	class FeedbackDialog extends CloudDialog{
		public FeedbackDialog(Context context) {
			super(context);
			isTimer=false;
			dialog.setContentView(R.layout.feedback_dialog);
			title=(TextView) dialog.findViewById(R.id.title);
			listview= (ListView) dialog.findViewById(R.id.dialog_listview);  
			dialog.setCanceledOnTouchOutside(true);
		}

		@Override
		public void setListviewAdapter(String[] array) {

			List<Map<String,String>> listItems = new ArrayList<Map<String,String>>();
			for(String str : array){
				Map<String,String> map=new HashMap<String, String>();
				// getModel already drops empty names and slot 0 is "APP", so no entry is skipped
				// here and list positions match the array indexes the click listener uses.
				if(!TextUtils.isEmpty(str)){
					map.put("listview_item_name", str);
					listItems.add(map);
				}
			}

			SimpleAdapter simpleAdapter = new SimpleAdapter(Feedback.this.context, listItems, R.layout.feedback_item,
			                new String[] {"listview_item_name"}, new int[] {R.id.listview_item_name});    
			listview.setAdapter(simpleAdapter); 
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// This listener is attached to both fields, so editing either one re-checks both before
		// enabling submit.
		if(!TextUtils.isEmpty(contactEdit.getText())&&!TextUtils.isEmpty(feedbackEdit.getText())){
			finishBtn.setEnabled(true);
		}else{
			finishBtn.setEnabled(false);
		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * 提交反馈信息
	 * 
	 */
	class FeedBackTask extends AsyncTask<String, Void, MTalkResult> {
		@Override
		protected MTalkResult doInBackground(String... args) {
			MTalkResult response  = null;
			try {
				// isAppOpinion and deviceModel are read when the task runs, so they reflect the
				// picker state at that moment.
				if(isAppOpinion){
					response = UserUtil.appFeedback("6",args[0], args[1]);
				}else{
					response = UserUtil.moduleFeedback("6",deviceModel, args[0], args[1]);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(final MTalkResult response) {
			Util.dealMtalkResult(response, ID.FEEDBACK_SUCCESS, ID.FEEDBACK_FAIL);
		}
	}
}
