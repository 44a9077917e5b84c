/*
 * Shows the signed-in user's nickname, gender, phone and avatar from the Global user and lets the
 * user change them. Each row click checks the network, then either opens another screen or a
 * dialog. Gender and avatar edits are sent at once through updateUser as an EditUserInfoTask. The
 * results come back as messages to handleMsg. The flags hasModSex, hasModHeadPic and changePhone
 * record which edit is pending: a saved gender is copied into Global, while an avatar or phone
 * change triggers a GetUserInfoTask refetch whose success message redraws the screen through
 * updateView. The dialog field is shared by every dialog opened here.
 */
package com.ixtero.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.domain.UserExtension;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.task.EditUserInfoTask;
import com.garrevan.lib.task.GetUserInfoTask;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * the account activity
 */
public class MyAccountActivity extends BaseActivity implements android.view.View.OnClickListener {

    private View backImg;
    
    /**
     * Holds the dialog opened last (gender, logout or photo source); each opener replaces it, and
     * onDestroy dismisses whatever it holds.
     */
    private CloudDialog dialog;

    //头像
    private ImageView headPhoto;
    private RelativeLayout iconLayout;
    private RelativeLayout nickLayout;
    private RelativeLayout genderLayout;
    private RelativeLayout phoneLayout;
    private RelativeLayout pwdLayout;
    
	private TextView nickTxt;    
    private TextView genderTxt;    
    private TextView phoneTxt; 
    
    private Button logoutBtn;
    private Resources res;
    
    /**
     * Working copy of the user's extension, cloned from Global in updateView so the gender dialog
     * can edit it without touching Global until the server confirms; it is kept from an earlier
     * call when the user has no extension.
     */
    private UserExtension extendInfo;
    /**
     * Base64 text of the last cropped avatar that passed the size check.
     */
    private String imgStr;
    
    //是否修改了性别
    private boolean hasModSex = false; 
    
    //是否修改了头像
    private boolean hasModHeadPic = false; 
    
    //是否修改了绑定手机
    private boolean changePhone = false;
    
    /**
     * The branches of UPDATE_USER_INFO_OK are tested in order, so if hasModSex and changePhone are
     * both set, only the gender is stored and changePhone stays set for the next success.
     */
    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
        // Logout and kick-out both change the Global user, so the screen is redrawn from it.
        case ID.USER_LOGOUT:
        case ID.USER_KICK_OUT:
            updateView();
            break;
        case ID.GET_USER_INFO_OK:
        	updateView();
            break;
        case ID.GET_USER_INFO_FAIL:
        	showErrorMsg(msg.obj);
        	break;
        case ID.UPDATE_USER_INFO_OK:
        	closeDialog();
        	if (hasModSex && extendInfo != null) {
        		hasModSex = false;
        		Global.instance().updateExtProp(extendInfo);
        	} 
        	// 修改手机号或头像成功后刷新界面
        	else if (hasModHeadPic) {
        		hasModHeadPic = false;
        		// Refetches the user so Global picks up the server's avatar path; the resulting
        		// GET_USER_INFO_OK then redraws through updateView.
        		getUserData();
        	} else if (changePhone) {
        		changePhone = false;
        		getUserData();
        	}
        	break;
        case ID.UPDATE_USER_INFO_FAIL:
        	closeDialog();
        	// The sex change was not saved, so a later 1005 must not push it to Global.
        	hasModSex = false;
        	if (null != msg.obj) {
        	    showErrorMsg(msg.obj);
			} else {
				Util.showToast(R.string.tip_server_unconnect);
			}
        	break;
        case ID.GET_USER_AVTAR_OK:
        	// msg.obj is a file name, loaded the same way updateView loads a cached avatar.
        	String png = (String) msg.obj;	
    		headPhoto.setImageDrawable(FileUtil.loadImg(null,png));
        	break;
        }
        
    }
    
    
    /**
     * Redraws on every return, so changes made in NickActivity, RegisterActivity or
     * ModifyPwdActivity to the Global user show here.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	updateView();
    }

    protected void loadViewLayout(){
        setContentView(R.layout.activity_my_account);
    }

    protected void findViewById() {
        backImg = this.findViewById(R.id.back_img);
        iconLayout = (RelativeLayout) this.findViewById(R.id.account_icon_layout);
        nickLayout = (RelativeLayout) this.findViewById(R.id.account_nick_layout);
        genderLayout = (RelativeLayout) this.findViewById(R.id.account_gender_layout);
        phoneLayout = (RelativeLayout) this.findViewById(R.id.account_phone_layout);
        pwdLayout = (RelativeLayout) this.findViewById(R.id.account_pwd_layout);
        
        nickTxt = (TextView) this.findViewById(R.id.account_nick_txt);
        genderTxt = (TextView) this.findViewById(R.id.account_gender_txt);
        phoneTxt = (TextView) this.findViewById(R.id.account_phone_txt);
        logoutBtn = (Button) this.findViewById(R.id.logout_btn);
        headPhoto = (ImageView) findViewById(R.id.head_photo);
    }

    protected void setListener() {
        backImg.setOnClickListener(this);
        iconLayout.setOnClickListener(this);
        nickLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        pwdLayout.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
    }

    /**
     * res is cached here because the gender listener reads labels from it, so this must run before
     * any gender choice is made.
     */
    protected void processLogic() throws Exception {
        res = this.getResources();
        updateView();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Dismisses the last dialog so it does not outlive the activity's window.
    	if (dialog != null) dialog.dismiss();
    }
    
    /**
     * Every row except back and logout needs the network; offline clicks only show a toast.
     */
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.back_img:
            this.finish();
            break;
            
        case R.id.account_nick_layout:
        	if(NetworkUtil.isNetworkAvailable(this)){
        		startActivity(new Intent(this, NickActivity.class));	
        	}else{
        		Util.showToast(this, R.string.tip_network_unavailable);
        	}

            break;
            
        case R.id.account_icon_layout:
           if(NetworkUtil.isNetworkAvailable(this)){
               showPicDialog();
        	}else{
        		Util.showToast(this, R.string.tip_network_unavailable);
        	}
            break;
        case R.id.account_gender_layout:
        	if(NetworkUtil.isNetworkAvailable(this)){
        		selectSex();
        	}else{
        		Util.showToast(this, R.string.tip_network_unavailable);
        	}
            break;
        case R.id.account_phone_layout:
        	if(NetworkUtil.isNetworkAvailable(this)){
        		Intent regIntent = new Intent(this, RegisterActivity.class);
            	regIntent.putExtra("oper_type", RegisterActivity.CHANGE_PHONE);
                startActivity(regIntent);
                // The flag is set as soon as the phone screen is started, not when a change
                // succeeds.
                changePhone = true;
        	}else{
        		Util.showToast(this, R.string.tip_network_unavailable);
        	}
            break;
        case R.id.account_pwd_layout:
        	if(NetworkUtil.isNetworkAvailable(this)){
        		startActivity(new Intent(this, ModifyPwdActivity.class));
        	}else{
        		Util.showToast(this, R.string.tip_network_unavailable);
        	}

            break;
        case R.id.logout_btn:

            // logoutDialog only shows the confirmation, so updateView runs before the user
            // answers; the redraw after a confirmed logout comes from the USER_LOGOUT case.
            logoutDialog();
            updateView();
            break;
        }
    }

    /**
     * request user info from server
     */
    public void getUserData() {
    	
    	// Returns silently when offline or when MessageManager is not connected, so no redraw
    	// follows in that case.
    	if (!NetworkUtil.isNetworkAvailable(this)
				|| !MessageManager.instance().isConnected())
			return;
    	new GetUserInfoTask().execute();
    }
    
    /**
     * Fills every row from the Global user, and refreshes extendInfo by cloning so that later
     * dialog edits stay local.
     */
    private void updateView() {
        User user = Global.instance().getUser();
        if (user.getUserExtent() != null){
        	try {
				extendInfo = user.getUserExtent().clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
        }
        
        if (!TextUtils.isEmpty(user.getNickname())){
            nickTxt.setText(user.getNickname());
        }else{
            nickTxt.setText("");
        }
        
        if (extendInfo != null){
        	// The sex string is parsed as an integer: "0" shows male, "1" female, "2" secret; any
        	// other number leaves the label unchanged, and an empty value or missing extension
        	// shows secret.
        	if(!TextUtils.isEmpty(extendInfo.getSex())) {
	        	int val = Integer.parseInt(extendInfo.getSex());
	        	if (val == 0){
	        	    genderTxt.setText(getResources().getString(R.string.my_male));
	        	}else if (FEMALE == val){
	        	    genderTxt.setText(getResources().getString(R.string.my_female));
	        	}else if (SECRET == val) {
	        		genderTxt.setText(getResources().getString(R.string.my_secret));
				}
        	} else {
        		genderTxt.setText(getResources().getString(R.string.my_secret));
        	}
        }else{
        	genderTxt.setText(getResources().getString(R.string.my_secret));
        }
        
        if (user.getTelephone() != null){
        	phoneTxt.setText(user.getTelephone());
        }else{
        	phoneTxt.setText("");
        }
        
        Log.i("ccj", "user.getAvatar():"+user.getAvatar());
       if(user.getAvatar()!=null)
        {
        	// Keeps the part after the last slash, e.g. "a/b/c.png" gives "c.png", and loads it
        	// only if that file is on the sdcard; otherwise the current image stays.
        	String imgName = user.getAvatar().substring(user.getAvatar().lastIndexOf("/")+1);
        	Log.i("ccj", "imgName:"+imgName);
        	Log.i("ccj", "FileUtil.sdcardFileExist(imgName):"+FileUtil.sdcardFileExist(imgName));
			if (FileUtil.sdcardFileExist(imgName)) {
				Log.i("ccj", "aaaaaaa:"+imgName);
				
				headPhoto.setImageDrawable(FileUtil.loadImg(null,imgName));
			}
        }else{
        	// A null avatar shows the default login icon.
        	headPhoto.setImageResource(R.drawable.me_ic_login);
        }
    }
    
    /**
     * Gender codes, stored in the extension as decimal strings, e.g. FEMALE as "1".
     */
    public static final int MALE = 0;
    public static final int FEMALE = 1;
    public static final int SECRET = 2;
    /**
     * A three-row gender picker: clicking a row records the code and notifies the listener, but
     * the dialog does not dismiss itself.
     */
    public static class SexDialog extends CloudDialog implements android.view.View.OnClickListener {
    	
    	
    	public RelativeLayout getMaleLayout() {
			return maleLayout;
		}

		public RelativeLayout getFemaleLayout() {
			return femaleLayout;
		}

		public RelativeLayout getSecretLayout() {
			return secretLayout;
		}

		public ImageView getMaleImg() {
			return maleImg;
		}

		public ImageView getFemaleImg() {
			return femaleImg;
		}

		public ImageView getSecretImg() {
			return secretImg;
		}

		private ImageView maleImg;
    	private ImageView femaleImg;
    	private ImageView secretImg;

    	private RelativeLayout maleLayout;
    	private RelativeLayout femaleLayout;
    	private RelativeLayout secretLayout;
    	
    	/**
    	 * Starts at 0, which is MALE, until a row is clicked.
    	 */
    	private int sex;
    	
    	private OnSexChangeListener sexChangeListener;
    	
    	public interface OnSexChangeListener {
    		public void onSexChange();
    	}
    	
    	public void setOnSexChangeListener(OnSexChangeListener sexChangeListener) {
			this.sexChangeListener = sexChangeListener;
		}

        public SexDialog(Context context) {
        	
        	super(context);
            isTimer = false;
            dialog.setContentView(R.layout.sex_dialog);
            dialog.setCanceledOnTouchOutside(true);
            title = (TextView) dialog.findViewById(R.id.title);
            content = (TextView) dialog.findViewById(R.id.content);
            maleImg = (ImageView) dialog.findViewById(R.id.sex_male_img);
            femaleImg = (ImageView) dialog.findViewById(R.id.sex_female_img);
            secretImg = (ImageView) dialog.findViewById(R.id.sex_secret_img);
            
            maleLayout = (RelativeLayout) dialog.findViewById(R.id.sex_male_layout);
            femaleLayout = (RelativeLayout) dialog.findViewById(R.id.sex_female_layout);
            secretLayout = (RelativeLayout) dialog.findViewById(R.id.sex_secret_layout);

            maleLayout.setOnClickListener(this);
            femaleLayout.setOnClickListener(this);
            secretLayout.setOnClickListener(this);
        }

		public int getSex() {
			
			return sex;
		}

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.sex_male_layout) {
				sex = MALE;
			} else if (v.getId() == R.id.sex_female_layout) {
				sex = FEMALE;
			} else if(v.getId() == R.id.sex_secret_layout) {
				sex = SECRET;
			}
			
			if (sexChangeListener != null) {
				sexChangeListener.onSexChange();
			}
		}
    }
    
    /**
     * Opens the picker with the current gender ticked, defaulting to SECRET when no sex is stored,
     * and saves the new choice as soon as a row is clicked.
     */
    private void selectSex(){
    	dialog = new SexDialog(this);
        dialog.setTitle(getResources().getString(R.string.my_gender));
        
        final SexDialog tmpDialog = (SexDialog) dialog;
        
        int sex = SECRET; // default secret
        if (extendInfo != null) {
        	String strSex = extendInfo.getSex();
        	if(!TextUtils.isEmpty(strSex)) {
        		sex = Integer.parseInt(strSex);
        	} 
        }
        changeSex(tmpDialog, sex);
        
        tmpDialog.setOnSexChangeListener(new SexDialog.OnSexChangeListener() {
			
			@Override
			public void onSexChange() {
				int num = tmpDialog.getSex();
				changeSex(tmpDialog, num);
				
				if (extendInfo != null){
					extendInfo.setSex("" + num);
				}

				// Any code other than MALE or FEMALE shows the secret label.
				String sexStr = null;
				if(num == MALE) {
					sexStr = res.getString(R.string.my_male);
				} else if (num == FEMALE) {
					sexStr = res.getString(R.string.my_female);
				} else {
					sexStr = res.getString(R.string.secret);
				}
				genderTxt.setText(sexStr);
		        
		        // When the user had no extension, a new one is made holding only the chosen sex.
		        if (extendInfo == null){
		        	extendInfo = new UserExtension();
		        	extendInfo.setSex("" + num);
		        }else{
		        	extendInfo.setSex("" + num);
		        }
		        
		        // The request carries only the user type and the extension.
		        User user = new User();
		    	user.setUserType(Global.instance().getUser().getUserType());
		    	user.setUserExtent(extendInfo);
		        // Set only when the network is available, because updateUser() runs the task
		        // only then.
		        hasModSex = NetworkUtil.isNetworkAvailable(MyAccountActivity.this);
		        updateUser(user);
		        
		        // The dialog closes before the server answers; the outcome arrives later in
		        // handleMsg.
		        tmpDialog.dismiss();
			}
		});
        
        dialog.show();
    }


	/**
	 * Shows only the tick for the selected code; a value outside 0 to 2 leaves all three ticks as
	 * they were.
	 */
	private void changeSex(SexDialog dialog, int selected) {
		
		switch (selected) {
		case 0:
			dialog.getMaleImg().setVisibility(View.VISIBLE);
			dialog.getFemaleImg().setVisibility(View.GONE);
			dialog.getSecretImg().setVisibility(View.GONE);
			break;
		case 1:
			dialog.getMaleImg().setVisibility(View.GONE);
			dialog.getFemaleImg().setVisibility(View.VISIBLE);
			dialog.getSecretImg().setVisibility(View.GONE);
			break;
		case 2:
			dialog.getMaleImg().setVisibility(View.GONE);
			dialog.getFemaleImg().setVisibility(View.GONE);
			dialog.getSecretImg().setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
		
	}
    
    /**
     * The positive button calls ActionUtil.logout; the dialog shows no cancel handler of its own
     * here.
     */
    private void logoutDialog() {

    	dialog = DialogUtil.createDialog(this, DialogUtil.TYPE_NORMAL);
        dialog.setTitle(getResources().getString(R.string.me_logout));
        dialog.setContent(getResources().getString(R.string.me_logout_content));
        dialog.setPositiveButton(null, new CloudDialog.DialogCallback(){
			public void perform() {
				ActionUtil.logout(null);
			}
        });
        
        dialog.show();
    }
    
    /**
     * 修改头像
     */
	private void showPicDialog(){
		// List dialog built from the photo_from array: position 0 takes a photo with the camera,
		// position 1 picks one from the gallery.
		dialog = DialogUtil.createDialog(this, DialogUtil.TYPE_LIST);
		dialog.setListviewAdapter(getResources().getStringArray(R.array.photo_from));
		dialog.setTitle(R.string.head_photo);
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				switch (position) {
				case 0:
					Intent intentFromCapture = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image to faceImage.png on external storage, so
					// onActivityResult reads that file instead of the result intent.
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Environment
									.getExternalStorageDirectory(),
									MyAccountActivity.IMAGE_FILE_NAME)));
					startActivityForResult(intentFromCapture,
							MyAccountActivity.CAMERA_REQUEST_CODE);
					break;
				case 1:
					Intent intentFromGallery = new Intent();
					intentFromGallery.setType("image/*"); // 设置文件类型
					intentFromGallery
							.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentFromGallery,
							MyAccountActivity.IMAGE_REQUEST_CODE);
					break;
				}
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}
	
    /**
     * Request codes that tell onActivityResult which step a result belongs to.
     */
    private static final int CAMERA_REQUEST_CODE = 0;
    private static final int IMAGE_REQUEST_CODE = 1;
    private static final int RESULT_REQUEST_CODE = 2;
    private static final String IMAGE_FILE_NAME = "faceImage.png";
    
    /**
     * Cancelled results are ignored at every step, so backing out of the camera, gallery or crop
     * sends nothing.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 结果码不等于取消时候
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				// The gallery returns the picked image's uri in the intent, which is passed on to
				// Util.startPhotoZoom.
				Util.startPhotoZoom(this, data.getData(), 2, false);
				break;
			case CAMERA_REQUEST_CODE:
				File tempFile = new File(Environment
						.getExternalStorageDirectory(), IMAGE_FILE_NAME);
				Util.startPhotoZoom(this, Uri.fromFile(tempFile), 2, true);
				break;
			case RESULT_REQUEST_CODE:
				// A result with this code goes to processCropImg only when it carries an intent.
				if (data != null) {
					processCropImg(data);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reads the bitmap from the "data" extra and compresses it as JPEG at quality 60. A result
	 * over 102400 bytes (100 KiB), e.g. 120000 bytes, only shows a toast, leaving the preview and
	 * server unchanged. Otherwise the preview is shown before the server confirms, and the Base64
	 * text is uploaded under IMAGE_FILE_NAME.
	 */
	private void processCropImg(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			BitmapDrawable drawable = new BitmapDrawable(getResources(),
					photo);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 60, stream);
			byte[] byteServer = stream.toByteArray();
			if (byteServer.length > 102400) {
				Util.showToast(R.string.avatar_max_size);
			} else {
				imgStr = Base64.encodeToString(byteServer, Base64.DEFAULT);
				headPhoto.setImageDrawable(drawable);
				User user = new User();
				user.setHeadPhoto(imgStr);
				user.setPhotoName(IMAGE_FILE_NAME);
				hasModHeadPic = true;
				updateUser(user);
			}
		}
	}
	
	/**
	 * Shows a progress dialog only for avatar uploads, which is closed by closeDialog in either
	 * result case; when offline it shows a toast and starts no task.
	 */
	private void updateUser(User user) {
		if (NetworkUtil.isNetworkAvailable(this)) {
			if (user.getHeadPhoto()!=null) {
				showDialog(getString(R.string.avatar_uploading));
			}
			new EditUserInfoTask().execute(user);
		}else {
			Util.showToast(R.string.tip_network_unavailable);
		}
	}
    
}
