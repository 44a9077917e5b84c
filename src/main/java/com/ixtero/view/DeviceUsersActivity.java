/*
 * Shows the users bound to one device, with the host (isHost == 1) pulled out into a header
 * showing name and avatar, and every other user listed through the inner adapter. processLogic
 * builds the list once from the "users" intent extra. After that, the list changes only in
 * handleMsg, which handles reloads, unbinds, host transfers, avatar downloads and notifications.
 * Tapping a row's operation button stores that row in operIndex and opens a popup offering unbind
 * or host transfer. A confirmed choice sends a message, and the matching success case in handleMsg
 * reads operIndex to edit that row, so operIndex must still name the same row when the reply
 * arrives.
 */
package com.ixtero.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.core.ICallback;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.message.GetDeviceUsersMessage;
import com.garrevan.lib.message.ResponseMessage;
import com.garrevan.lib.message.TransferHostMessage;
import com.garrevan.lib.message.UnbindMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.HttpManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.widget.BaseContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUsersActivity extends BaseContainer implements View.OnClickListener{
	
	private static final String TAG = DeviceUsersActivity.class.getSimpleName();
	private View back;
	private ListView userListView;
	private TextView hostName;
	private View hostImg;
	private String did;
	private UserListAdapter adapter;
	/**
	 * Non-host users only; the adapter is handed this same array and is refreshed whenever it is
	 * replaced.
	 */
	private JSONArray userArray;
	private View hostFlag;
	/**
	 * Position in userArray of the row whose operation button was last tapped; set in the row
	 * click listener and read by the unbind and transfer success cases.
	 */
	private int operIndex;
	/**
	 * Host user object removed from the list by processLogic; the transfer success case writes it
	 * back into the list in the new host's slot.
	 */
	private JSONObject hostJson;
	
	@Override
	protected void handleMsg(Message msg) {
		// Runs closeDialog before any case, including the notification case that returns early, so
		// a progress dialog opened by transferHost is closed by whatever reply comes next.
		closeDialog();
		switch(msg.what){
			case ID.GET_DEVICE_USERS_SUCCESS:
				if(msg.obj != null){
					// Rebuilds the list from scratch: the host goes to the header through setHost,
					// every other user goes into the new array, and a row that fails to parse is
					// skipped.
					userArray = new JSONArray();
					JSONArray tempArray = (JSONArray)msg.obj;
					for(int i=0; i<tempArray.length(); i++){
						try {
							JSONObject user = tempArray.getJSONObject(i);
							if(user.optInt("isHost") == 1){//将主容器移出list
								setHost(user);
							}else{
								userArray.put(user);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Operation buttons keep their current visibility after a reload.
					adapter.refresh(userArray, adapter.showOperFlag);
				}
				break;
			case ID.MSG_DEVICE_UNBIND_SUCCESS:
				if(userArray != null){
					try {
						// Drops the selected row, e.g. rows [A, B, C] with operIndex 1 become [A,
						// C], then shows the operation buttons again.
						userArray = Util.removeJsonArrayItem(userArray, operIndex);
						adapter.refresh(userArray, true);
					} catch (JSONException e) {
						Log.e(TAG, "删除用户后，更新用户列表出错");
						e.printStackTrace();
					}
				}
				break;
			case ID.TRANSFER_HOST_FAIL:
			case ID.MSG_DEVICE_UNBIND_FAILED:
				showErrorMsg(msg.obj);
				break;
			case ID.TRANSFER_HOST_SUCCESS:
				Util.showToast(R.string.tip_transfer_success);
				// Updates the screen only when the device is known to DeviceManager; the local
				// device is marked as no longer hosted by this account.
				Device d = DeviceManager.instance().getDevice(did);
				if(d != null){
					d.setHost(false);
					try {
						// The chosen user moves to the header and the old host takes their row,
						// e.g. [A, B] with old host H and operIndex 1 becomes [A, H]; buttons are
						// hidden because this account is no longer host.
						JSONObject user = userArray.getJSONObject(operIndex);
						if(user != null){
							setHost(user);
							userArray.put(operIndex, hostJson);
							adapter.refresh(userArray, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case ID.GET_USER_AVTAR_OK:
				// msg.obj is the file name posted by the avatar download started in processLogic.
				Util.setBackgroundCompatible(hostImg, FileUtil.loadImg(null, (String)msg.obj));
				break;
			case ID.MSG_NOTIFY:
				JSONObject notify = (JSONObject)msg.obj;
				// Only "bind" and "transfer" notifications cause the user list to be requested
				// again; any other type returns without further work.
				if(!"bind".equals(notify.optString("type"))
						&& !"transfer".equals(notify.optString("type"))){
					return;
				}
				if(device != null){
					GetDeviceUsersMessage gmsg=new GetDeviceUsersMessage(device.getId());
					MessageManager.instance().sendMsg(gmsg);
				}
				break;
			default:break;
		}
	}
	
	/**
	 * Fills the header from a user object; the avatar is looked up by the last path segment of
	 * avatarUrl, e.g. "x/img/a.png" gives "a.png", and unlike processLogic no download is started
	 * when the file is absent.
	 */
	private void setHost(JSONObject user){
		hostName.setText(user.optString("nickName"));
		//加载头像
		String avatarPath = user.optString("avatarUrl");
		if(!TextUtils.isEmpty(avatarPath)){
			String imgName = avatarPath.substring(avatarPath.lastIndexOf("/") + 1);
			Util.setBackgroundCompatible(hostImg, FileUtil.loadImg(null, imgName));
		}else{
			Util.setBackgroundCompatible(hostImg, getResources().getDrawable(R.drawable.me_ic_login));
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_device_users);
	}


	@Override
	protected void processLogic() throws Exception {
		// Both extras come from the caller: "did" selects the device, and "users" is a JSON array
		// string; without "users" no adapter is created.
		did = getIntent().getStringExtra("did");
		device = DeviceManager.instance().getDevice(did);
		String userStr = getIntent().getStringExtra("users");
		if(userStr != null){
			userArray = new JSONArray(userStr);
			for(int i=0; i<userArray.length(); i++){
				JSONObject user = userArray.getJSONObject(i);
				// getInt throws when isHost is missing, which ends processLogic with a
				// JSONException, unlike the optInt used in handleMsg.
				if(user.getInt("isHost") == 1){//将主容器移出list
					hostJson = user;
					//加载主容器头像
					String avatarPath = user.optString("avatarUrl");
					if(!TextUtils.isEmpty(avatarPath)){
						String imgName = avatarPath.substring(avatarPath.lastIndexOf("/") + 1);
						// A missing avatar is downloaded and its file name is posted as
						// GET_USER_AVTAR_OK through Global, so the header is set in handleMsg
						// rather than inside the callback.
						if(!FileUtil.sdcardFileExist(imgName)){
							HttpManager.load(new HttpParam(avatarPath, 0, new ICallback<String>(){

								@Override
								public void onSuccess(String result, int callCode) {
									ResponseMessage response = new Gson().fromJson(result, ResponseMessage.class);
									if(response.getSuccess() == 1){
										Global.instance().sendMsg(ID.GET_USER_AVTAR_OK, response.getFileName());
									}
								}

								@Override
								public void onProgress(String result, int callCode) {
									
								}

								@Override
								public void onFailure(String result, int callCode) {
									
								}}));
						}else{
							Util.setBackgroundCompatible(hostImg, FileUtil.loadImg(null, imgName));
						}
					}
					hostName.setText(user.optString("nickName"));
					// Removes the host from the list and stops, so only the first host found is
					// taken out.
					userArray = Util.removeJsonArrayItem(userArray, i);
					break;
				}
			}
			adapter=new UserListAdapter(userArray);
			userListView.setAdapter(adapter);
		}
		back.setOnClickListener(this);
		hostFlag.setOnClickListener(this);
	}

	@Override
	protected void findViewById() {
		back = findViewById(R.id.back_img);
		hostFlag = findViewById(R.id.host_flag);
		hostImg = findViewById(R.id.head_photo);
		hostName = (TextView)findViewById(R.id.host_name);
		userListView = (ListView)findViewById(R.id.user_list);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Global.instance().setCurrentPage(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back_img:
				finish();
				break;
			case R.id.host_flag:
				startActivity(new Intent(this, HostHelpActivity.class));
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.e(TAG, "主容器正常销毁");
		// Closes Global's dialogs and clears its variables before the base class teardown.
		Global.instance().closeDialog();
		Global.instance().closeAppDialog();
		Global.instance().clearVars();
		super.onDestroy();
	}
	
	/**
	 * Keeps its own reference to the user array, which refresh swaps; the Handler is bound to the
	 * thread that builds the adapter, and updatePhoto uses it to apply download results.
	 */
	private class UserListAdapter extends BaseAdapter{
		
		private JSONArray userArray;
		private boolean showOperFlag = true;
		private Handler handler = new Handler();
		
		public UserListAdapter(JSONArray userArray){
			this.userArray = userArray;
		}

		@Override
		public int getCount() {
			return userArray.length();
		}
		


		@Override
		public Object getItem(int position) {
			try {
				return userArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row's ViewHolder from its tag and creates one only for a newly
			// inflated row.
			ViewHolder holder = null;
			if (convertView == null){
				convertView = View.inflate(context, R.layout.user_list_item, null);
				holder = new ViewHolder();
				holder.userName = (TextView)convertView.findViewById(R.id.user_name);
				holder.operFlag = (ImageView)convertView.findViewById(R.id.oper_flag);
				holder.photo = convertView.findViewById(R.id.head_photo);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			try {
				final JSONObject user = userArray.getJSONObject(position);
				final String userName = user.getString("username");
				final String nickName = user.optString("nickName");
				holder.userName.setText(nickName);
				final ViewHolder holderRef = holder;
				holder.operFlag.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// The listener captures this row's position, so operIndex is the adapter
						// position at the moment of the tap.
						operIndex = position;
						showOperDialog(userName, nickName, holderRef.operFlag);
					}
					
				});
				
				if(showOperFlag){
					holder.operFlag.setVisibility(View.VISIBLE);
				}else{
					holder.operFlag.setVisibility(View.INVISIBLE);
				}
				
				//加载头像
				final String avatarPath = user.optString("avatarUrl");
				// Tagging the photo view with its avatar path lets a late download for a recycled
				// row detect that the view now shows another user.
				holder.photo.setTag(avatarPath);
				if(!TextUtils.isEmpty(avatarPath)){
					String imgName = avatarPath.substring(avatarPath.lastIndexOf("/") + 1);
					if(!FileUtil.sdcardFileExist(imgName)){
						HttpManager.load(new HttpParam(avatarPath, 0, new ICallback<String>(){

							@Override
							public void onSuccess(String result, int callCode) {
								ResponseMessage response = new Gson().fromJson(result, ResponseMessage.class);
								// If the row was reused for a user with a different path, the tag
								// no longer matches and the result is dropped.
								if(!avatarPath.equals(holderRef.photo.getTag())){
									return;
								}
								if(response.getSuccess() == 1){
									String fileName = response.getFileName();
									// Goes through updatePhoto so the background is set on the
									// handler's thread rather than the callback's.
									updatePhoto(holderRef.photo, FileUtil.loadImg(null, fileName));
								}else{
									updatePhoto(holderRef.photo, getResources().getDrawable(R.drawable.me_ic_login));
								}
							}

							@Override
							public void onProgress(String result, int callCode) {
								
							}

							@Override
							public void onFailure(String result, int callCode) {
								updatePhoto(holderRef.photo, getResources().getDrawable(R.drawable.me_ic_login));
							}}));
					}else{
						Util.setBackgroundCompatible(holder.photo, FileUtil.loadImg(null, imgName));
					}
				}else{
					Util.setBackgroundCompatible(holder.photo, getResources().getDrawable(R.drawable.me_ic_login));
				}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
	          return convertView;
		}
		
		class ViewHolder {
		    public TextView userName;
		    public View photo;
		    public ImageView operFlag;
		 }
		
		/**
		 * Replaces the data and the button visibility together, then redraws every visible row.
		 */
		public void refresh(JSONArray userArray, boolean showOperFlag){
			this.userArray = userArray;
			this.showOperFlag = showOperFlag;
			notifyDataSetChanged();
		}
		
		private void updatePhoto(final View view, final Drawable d){
			handler.post(new Runnable(){

				@Override
				public void run() {
					Util.setBackgroundCompatible(view, d);	
				}});
		}
	}
	
	@SuppressLint("NewApi")
	private void showOperDialog(final String userName, final String nickName, View anchor) {
		if(!NetworkUtil.isNetworkAvailable(context)){
			Util.showToast(R.string.tip_network_unavailable);
			return;
		}
		if(!MessageManager.instance().isConnected()){
			Util.showToast(R.string.tip_server_unconnect);
			return;
		}
        PopupMenu menu;
        if (Build.VERSION.SDK_INT < 19) {
           menu = new PopupMenu(this, anchor);
        } else {
           menu = new PopupMenu(this, anchor, Gravity.BOTTOM);
        }
        menu.inflate(R.menu.host_oper_menu);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()){
                	case R.id.cmd_unbind_user:
                		deleteClient(userName, nickName);
                		break;
                	case R.id.cmd_transfer_host:
                		transferHost(userName, nickName);
                		break;
                }
                return true;
            }
        });

        menu.show();
    }
	
	/**
	 * Asks for confirmation and, on the positive button, sends a host-unbinds-client message; the
	 * row is removed only when the unbind success case reaches handleMsg.
	 */
	private void deleteClient(final String userName, final String nickName){
		dialog = DialogUtil.createDialog(this, DialogUtil.TYPE_NORMAL);
		dialog.setTitle(R.string.cmd_unbind_user);
		dialog.setContent(getString(R.string.tip_delete_client, nickName));
		dialog.setPositiveButton(null, new CloudDialog.DialogCallback(){

			@Override
			public void perform() {
				UnbindMessage unbindMsg = new UnbindMessage(did, UnbindMessage.UnbindType.HOST_UNBIND_CLIENT, userName);
				MessageManager.instance().sendMsg(unbindMsg);
			}
			
		});
		dialog.show();
	}
	
	/**
	 * On confirmation, sends the transfer message and replaces the dialog with a progress dialog,
	 * which the closeDialog call at the top of handleMsg closes when a reply arrives.
	 */
	private void transferHost(final String userName, final String nickName){
		dialog = DialogUtil.createDialog(this, DialogUtil.TYPE_NORMAL);
		dialog.setTitle(R.string.cmd_transfer_host);
		dialog.setContent(getString(R.string.tip_transfer_host, nickName));
		dialog.setPositiveButton(null, new CloudDialog.DialogCallback(){

			@Override
			public void perform() {
				TransferHostMessage transMsg = new TransferHostMessage(did, userName);
				MessageManager.instance().sendMsg(transMsg);
				dialog = DialogUtil.getpProcessDialog(DeviceUsersActivity.this);
				dialog.setContent(getString(R.string.transfering));
				dialog.show();
			}
			
		});
		dialog.show();
	}
}
