/*
 * Shows the last step of phone sign-up, where the user sets a nickname, a password and an optional
 * avatar, then registers. The phone number arrives in the "mobilePhone" intent extra. Tapping the
 * avatar leads to camera or gallery, then a crop step, and the cropped image is kept as a Base64
 * string in imgStr. The finish button builds a User, shows a waiting dialog and starts
 * RegisterTask. handleMsg then receives the result: a failure shows a toast, and a success stores
 * the credentials on the global user, logs in and closes the screen.
 */
package com.ixtero.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixtero.adapter.Adapter;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.task.RegisterTask;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.TYPE;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;
import com.garrevan.lib.widget.custom.LinearLayoutView;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 注册完成页面
 *
 */
public class RegFinishActivity extends BaseActivity implements View.OnClickListener, TextWatcher,
		LinearLayoutView.KeyBordStateListener {

	/* 用来标识请求照相功能的activity */
	private static final int CAMERA_REQUEST_CODE = 0;

	/* 用来标识请求gallery的activity */
	private static final int IMAGE_REQUEST_CODE = 1;

	/* 用来标识请求裁剪图片后的activity */
	private static final int RESULT_REQUEST_CODE = 2;

	/**
	 * 上传头像名称
	 */
	private static final String IMAGE_FILE_NAME = "faceImage.png";

	/** 导航栏--返回按钮图标 **/
	private View back;
	/** 设置用户名编辑框 **/
	private EditText setNameEdit;
	/** 设置密码编辑框 **/
	private EditText setPwdEdit;
	/** 明文/密文显示切换图标 **/
	private ImageView hideShowImg;
	/** 手机号密码 **/
	private String password;
	/** 手机号 **/
	private String phoneStr;
	/** 完成注册按钮 **/
	private Button regFinishBtn;
	/** 键盘状态监听布局 **/
	private LinearLayoutView resizeLayout; 
	/** 裁剪后头像的Base64格式编码  **/
	private String imgStr;
	/**
	 * Tapping this view toggles password masking; the current mode is kept as a "0"/"1" tag on
	 * setPwdEdit, not in a field.
	 */
	private View pwdSwitch;
	/**
	 * Opens the photo source picker when tapped, shows the accepted cropped avatar as its
	 * background, and is hidden while stateChange reports state 1.
	 */
	private View headPhoto;

	@Override
	protected void handleMsg(Message msg) {
		switch(msg.what) {
		// A failure message may carry a null obj, in which case the dialog just closes without a
		// toast.
		case ID.USER_REG_FAIL:
			closeDialog();
			String errorInfo = (String) msg.obj;
			if (errorInfo != null) {
				Util.showToast(errorInfo);
			}
			break;
			
		case ID.USER_REG_SUCCESS:
			closeDialog();
			// The global user gets the raw phone number as username, not the name built by
			// Util.createUserNameByPhone, and a hashed form of the password field saved in
			// onClick.
			Global.instance().getUser().setUsername(phoneStr);
			Global.instance().getUser().setPassword(Util.md5(password, 32));
			Adapter.login(this, TYPE.LOGIN_FROM_LOGIN, Global.instance().getUser());
			finish();
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_reg_finish);
	}

	@Override
	protected void findViewById() {
		back = findViewById(R.id.back_img);
		setNameEdit = (EditText) findViewById(R.id.set_name_edit);
		setPwdEdit = (EditText) findViewById(R.id.set_pwd_edit);
		hideShowImg = (ImageView) findViewById(R.id.hide_show_img);
		regFinishBtn = (Button) findViewById(R.id.reg_finish_btn);
		resizeLayout = (LinearLayoutView) findViewById(R.id.main_layout);
		pwdSwitch = findViewById(R.id.pwd_switch);
		headPhoto = findViewById(R.id.head_photo);
	}

	@Override
	protected void setListener() {
		back.setOnClickListener(this);
		hideShowImg.setOnClickListener(this);
		regFinishBtn.setOnClickListener(this);
		pwdSwitch.setOnClickListener(this);
		setPwdEdit.addTextChangedListener(this);
		setNameEdit.addTextChangedListener(this);
		headPhoto.setOnClickListener(this);
		resizeLayout.setKeyBordStateListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		Intent intent = getIntent();
		// phoneStr feeds both the generated username and the telephone field of the User sent for
		// registration, and the username set after success.
		phoneStr = intent.getStringExtra("mobilePhone"); 
		// Seeds the toggle state so the first tap on pwdSwitch takes the "0" branch and masks the
		// password.
		setPwdEdit.setTag("0");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.head_photo:
			showPicDialog();	
			break;
			case R.id.pwd_switch: 
				String flag = (String) setPwdEdit.getTag();
				// "0" switches to masked input and stores "1"; "1" switches to plain input and
				// stores "0"; a tag of any other value makes the tap do nothing. The cursor is
				// reset after each switch.
				if (!TextUtils.isEmpty(flag) && "0".equals(flag)){
					setPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					setPwdEdit.setTag("1");
					Util.setCursorPosition(setPwdEdit);
					hideShowImg.setImageResource(R.drawable.pwd_off); 
				} else if (!TextUtils.isEmpty(flag) && "1".equals(flag)){
					setPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					setPwdEdit.setTag("0");
					Util.setCursorPosition(setPwdEdit);
					hideShowImg.setImageResource(R.drawable.pwd_on);  
				}
				break;
			case R.id.reg_finish_btn: 
				// Network is checked before any field is read, so an offline tap leaves password
				// unchanged.
				if (!NetworkUtil.isNetworkAvailable(this)) {
					Util.showToast(R.string.tip_network_unavailable);
					return;
				}
				password = setPwdEdit.getText().toString();
				// Only a password accepted by Util.checkPassWord leads to a request; otherwise a
				// rule toast is shown and no dialog opens.
				if (Util.checkPassWord(password)) {
					String userName = Util.createUserNameByPhone(phoneStr);
					String nickName = setNameEdit.getText().toString();
					User user = new User();
					user.setUsername(userName);
					user.setNickname(nickName);
					user.setTelephone(phoneStr);
					user.setPassword(password); 
					// imgStr stays null unless an avatar was cropped and passed the size limit in
					// setPicToView.
					user.setHeadPhoto(imgStr);
					user.setPhotoName(IMAGE_FILE_NAME);
					user.setUserType(Integer.valueOf("6")); 
					showDialog(getResources().getString(R.string.tip_register_waiting));
					new RegisterTask().execute(user);  	
				} else {
					Util.showToast(R.string.app_password_rule);
				}
				// Runs after both branches, so the eye icon is hidden whenever the password field
				// carries an error, whether or not a request was sent.
				if (setPwdEdit.getError()!= null) {
					hideShowImg.setVisibility(View.GONE);
				} else {
					hideShowImg.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
		}
	}
	
	private void showPicDialog() {
		// List positions map to sources by index: 0 takes a photo with the camera, 1 picks an
		// image from the gallery.
		dialog = DialogUtil.createDialog(this, DialogUtil.TYPE_LIST);
		dialog.setListviewAdapter(getResources().getStringArray(R.array.photo_from));
		dialog.setTitle(R.string.head_photo);
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				switch (position) {
				case 0: 
					//用于保存调用相机拍照后所生成的文件
					Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image to IMAGE_FILE_NAME on external storage;
					// onActivityResult rebuilds the same path to find it, so both places must keep
					// the same name.
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
					startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
					break;
				case 1:  
					Intent intentFromGallery = new Intent();
					intentFromGallery.setType("image/*"); 
					intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
					break;
				}  
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results skip all handling; super is still called for every result.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case CAMERA_REQUEST_CODE:	
				File temp = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
				// Camera results are read from the file written at capture time, while gallery
				// results use the content URI in data. Both go to the same crop request code.
				Util.startPhotoZoom(this, Uri.fromFile(temp), RESULT_REQUEST_CODE, true);
				break; 
			case IMAGE_REQUEST_CODE: 
				Util.startPhotoZoom(this, data.getData(), RESULT_REQUEST_CODE, false);
				break;
			case RESULT_REQUEST_CODE:
				// A crop result without an intent is ignored and leaves any earlier avatar in
				// place.
				if (data != null) {
					setPicToView(data); 
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			//取得裁剪后的图片做显示
			Bitmap photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(getResources(), photo);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The bitmap is compressed to JPEG at quality 60 and the byte count is checked against
			// 100 * 1024 = 102400. For example, 120000 bytes gives a toast and keeps the previous
			// imgStr and background, while 80000 bytes is encoded and displayed.
			photo.compress(Bitmap.CompressFormat.JPEG, 60, stream);
			byte[] byteServer= stream.toByteArray();
			if (byteServer.length > 100 * 1024) {
				Util.showToast(R.string.avatar_max_size);
			} else {
				imgStr = Base64.encodeToString(byteServer, Base64.DEFAULT);
				Util.setBackgroundCompatible(headPhoto, drawable);
			}
		}
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Keeps the finish button enabled only while both the password and nickname fields are
		// non-empty. Since both fields share this listener, typing in either one re-checks both.
		if (!TextUtils.isEmpty(Util.getText(setPwdEdit)) && !TextUtils.isEmpty(Util.getText(setNameEdit))) {
			regFinishBtn.setEnabled(true);
		} else {
			regFinishBtn.setEnabled(false);
		}
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void afterTextChanged(Editable s) {}
	
	@Override
	public void stateChange(int state) {
		// State 1 hides the avatar and state 0 shows it again; any other value leaves its
		// visibility unchanged.
		switch(state) {
		case 0:
			headPhoto.setVisibility(View.VISIBLE);
			break;
		case 1:
			headPhoto.setVisibility(View.GONE);
			break;
			default:
				break;
		}
	} 
}
