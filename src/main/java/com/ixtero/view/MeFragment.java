/*
 * Shows the account and settings page: the login avatar and name, entries that open other screens,
 * and the current version with a new-version badge. Taps in onClick either open activities or
 * start a version check. Results come back as messages through mHandler into handleMsg, which
 * redraws the header or reports the check. refreshView fills the header from Global's user. When
 * the avatar file is not on the sdcard, refreshView downloads it with this fragment as callback,
 * and onSuccess then broadcasts GET_USER_AVTAR_OK, which handleMsg turns into the shown image. The
 * handler is registered in onCreate and removed in onDestroy.
 */
package com.ixtero.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtero.adapter.App;
import com.google.gson.Gson;
import com.garrevan.lib.core.BaseHandler;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.core.ICallback;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.domain.MTalkResultVersion;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.message.ResponseMessage;
import com.garrevan.lib.service.HttpManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.service.UpdateVersionService;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;

public class MeFragment extends Fragment implements View.OnClickListener,
		ICallback<String>{
	private static final String TAG = MeFragment.class.getSimpleName();
	private View view;

	private ImageView loginImg, versionImg;
	private TextView loginTxt, versionTxt;
	private View virtualLayout, messageSetLayout, aboutLayout, handAddLayout,
			versionLayout, voiceLayout;
	private Activity mActivity;
	private CloudDialog dialog;

	private UpdateVersionService updateVersion;

	/**
	 * Set only by a version check the user starts; it decides whether a missing reply or an
	 * up-to-date result is shown as a toast, and it is cleared once reported.
	 */
	private boolean clickVersion = false;

	/**
	 * Forwards every message it receives to handleMsg, so all outside state changes reach this
	 * fragment on that one path.
	 */
	private BaseHandler mHandler = new BaseHandler(mActivity) {

		@Override
		public void dispatchMessage(Message msg) {
			MeFragment.this.handleMsg(msg);
		}
	};

	private void handleMsg(Message msg) {
		switch (msg.what) {
		// 登录状态改变
		case ID.USER_LOGOUT:
		case ID.USER_KICK_OUT:
			refreshView();
			break;
		case ID.GET_USER_INFO_OK:
			User userInfo = (User) msg.obj;
			if (userInfo != null) {
				refreshView();
			}
			break;
		case ID.LOGIN_SUCCESS:
			refreshView();
			break;
		// The progress dialog opened in onClick is closed first, whatever the outcome. A null
		// reply after a tap shows a timeout, while a null reply without a tap falls to the last
		// else and shows get_version_failed. Example: server code 12 against local 11 opens the
		// update dialog; 11 against 11 after a tap shows the no-new-version toast.
		case ID.CHECK_VERSION:
			if (dialog != null) {
				dialog.dismiss();
			}
			if (updateVersion != null) {
				MTalkResultVersion mResultVersion = (MTalkResultVersion) msg.obj;
				if (mResultVersion == null && clickVersion) {
					clickVersion = false;
					Util.showToast(R.string.net_timeout);
					break;
				}

				final int versionCode = updateVersion
						.getVersionCode(mActivity);
				if (mResultVersion != null
						&& mResultVersion.getSuccess() != 0) {
					int serverVersionCode = mResultVersion.getCode();
					Log.i(TAG, "serverVersionCode" + serverVersionCode
							+ " versionCode" + versionCode);
					if (serverVersionCode > versionCode) {
						updateVersion.showUpdateVersionDialog();
					} else if (clickVersion) {
						clickVersion = false;
						Util.showToast(mActivity.getString(
										R.string.no_new_version,
										Util.getVersion(mActivity)));
					}
					// Redraws the version text and badge after each successful reply, so the badge
					// follows HomeFragment.newVersionFlag.
					setUpdateFlag();

				} else if (mResultVersion != null
						&& mResultVersion.getErrorcode() != null) {
					String error = Errors.instance().getError(
							mResultVersion.getErrorcode());
					if (!TextUtils.isEmpty(error)) {
						Util.showToast(error);
					} else {
						Util.showToast(R.string.get_version_failed);
					}
				} else {
					Util.showToast(R.string.get_version_failed);
				}
			}
			break;
		case ID.PERSON_NICK_CHANGE:
			User user = Global.instance().getUser();
			if (user != null) {
				loginTxt.setText(user.getNickname());
			}
			break;
		// 设置头像
		case ID.GET_USER_AVTAR_OK:
			// The message carries the file name that onSuccess sent, so the image is loaded by
			// name through FileUtil rather than fetched again.
			loginImg.setImageDrawable(FileUtil.loadImg(null,
					(String) msg.obj));
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Messages can start arriving once the handler is registered below, before onCreateView
		// has built the views, which is why refreshView checks loginTxt for null.
		mActivity = getActivity();
		// 添加到Global消息分发列表
		mHandler.addSelf(mHandler);
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		// The inflated view is kept across calls, and on reuse it is detached from its old parent
		// because Android will not add a view that already has one. Lookups, listeners and
		// processLogic run only on the first inflation, so updateVersion is created once.
		if (null != view) {
			parent = (ViewGroup) view.getParent();
			if (null != parent) {
				parent.removeView(view);
			}
		} else {
			view = inflater.inflate(R.layout.fragment_me, null);
			findViewById(view);
			setListener();
			processLogic();
		}
		// Runs on every call, so the version text and badge are current each time the page is
		// shown.
		setUpdateFlag();
		return view;
	}

	private void findViewById(View view) {
		loginImg = (ImageView) view.findViewById(R.id.me_login_img);
		loginTxt = (TextView) view.findViewById(R.id.me_login_txt);
		messageSetLayout = view.findViewById(R.id.me_message_set_layout);
		handAddLayout = view.findViewById(R.id.me_hand_add_layout);

		virtualLayout = view.findViewById(R.id.me_virtual_layout);
		aboutLayout = view.findViewById(R.id.me_about_layout);
		versionLayout = view.findViewById(R.id.me_version_layout);
		versionTxt = (TextView) view.findViewById(R.id.me_version_txt);
		versionImg = (ImageView) view.findViewById(R.id.me_version_img);
		
		voiceLayout = view.findViewById(R.id.me_voice_help_layout);
	}

	private void setListener() {
		loginImg.setOnClickListener(this);
		loginTxt.setOnClickListener(this);
		messageSetLayout.setOnClickListener(this);
		handAddLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		versionLayout.setOnClickListener(this);
		versionTxt.setOnClickListener(this);
		virtualLayout.setOnClickListener(this);
		voiceLayout.setOnClickListener(this);
	}

	private void processLogic() {
		if (Global.instance().isSaveLogin()) {
			refreshView();
		}

		// Created once here; handleMsg skips the version reply while this is still null.
		updateVersion = new UpdateVersionService(mActivity, App.UPDATE_VERSION);
	}

	@Override
	public void onClick(View v) {
		// Login, voice help and message settings open their screen only for a saved login and send
		// the user to LoginActivity otherwise; manual add also needs MessageManager to be
		// connected.
		switch (v.getId()) {
		case R.id.me_login_img:
		case R.id.me_login_txt:
			if (Global.instance().isSaveLogin()) {
				startActivity(new Intent(mActivity, MyAccountActivity.class));
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.me_voice_help_layout:
			if (Global.instance().isSaveLogin()) {
				startActivity(new Intent(mActivity, VoiceHelpActivity.class));
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.me_message_set_layout:// 消息设置与提醒
			if (Global.instance().isSaveLogin()) {
				startActivity(new Intent(mActivity, MessageSettingActivity.class));
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		// 手动添加
		case R.id.me_hand_add_layout:
			if (Global.instance().isSaveLogin()) {
				if (MessageManager.instance().isConnected()) {
					Intent it = new Intent(getActivity(),
							CategoryListActivity.class);
					it.putExtra("oper_type", CategoryListActivity.DEVICE_ADD_HAND);
					startActivity(it);
				} else {
					Util.showToast(R.string.tip_net_bad_retry);
				}
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.me_virtual_layout:// 虚拟智家
			startActivity(new Intent(mActivity, VirtualActivity.class));
			break;
		// 关于
		case R.id.me_about_layout:
			startActivity(new Intent(mActivity, AboutActivity.class));
			break;
		// 检查版本
		case R.id.me_version_layout:
			if (NetworkUtil.isNetworkAvailable(mActivity)) {
				dialog = DialogUtil.getpProcessDialog(mActivity);
				dialog.setContent(getString(R.string.checking_version));
				dialog.show();
				// Set before checkUpdate, so that handleMsg treats the reply as user-started and
				// closes this dialog.
				clickVersion = true;
				updateVersion.checkUpdate();
			} else {
				Util.showToast(mActivity, R.string.tip_network_unavailable);
			}
			break;
		case R.id.me_version_txt:
			ActionUtil.changeEnv(mActivity);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 分发列表删除
		mHandler.removeSelf(mHandler);
	}

	/**
	 * Does nothing until the views exist. With a saved login the nickname is shown, or the
	 * username when the nickname is empty, and a null avatar path falls back to the default icon.
	 */
	private void refreshView() {
		if (loginTxt != null) {
			User user = Global.instance().getUser();
			if (Global.instance().isSaveLogin()) {
				if (!TextUtils.isEmpty(user.getNickname())) {
					loginTxt.setText(user.getNickname());
				} else {
					loginTxt.setText(user.getUsername());
				}
				if (user.getAvatar() != null) {
					// The file name is the text after the last slash, e.g. "x/y/pic.png" gives
					// "pic.png"; with no slash, lastIndexOf gives -1 and the whole path is used.
					String imgName = user.getAvatar().substring(
							user.getAvatar().lastIndexOf("/") + 1);
					if (!FileUtil.sdcardFileExist(imgName)) {
						// Downloads the avatar with this fragment as the callback; onSuccess then
						// sends the file name back and handleMsg shows it.
						HttpManager.load(new HttpParam(user.getAvatar(), 0,
								this));
					} else {
						loginImg.setImageDrawable(FileUtil.loadImg(
								null, imgName));
					}
				} else {
					loginImg.setImageResource(R.drawable.me_ic_login);
				}
			} else {
				loginImg.setImageResource(R.drawable.me_ic_login);
				loginTxt.setText(getResources()
						.getString(R.string.me_login));
			}
		}
	}

	private void setUpdateFlag() {
		versionTxt.setText(getString(R.string.me_current_version,
				Util.getVersion(mActivity)));

		// The badge follows a static flag held by HomeFragment, so this page shows whatever that
		// fragment last set.
		if (HomeFragment.newVersionFlag) {
			versionImg.setVisibility(View.VISIBLE);
		} else {
			versionImg.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProgress(String result, int callCode) {
	}

	@Override
	public void onSuccess(String result, int callCode) {
		// The reply is parsed as a ResponseMessage, and only success equal to 1 counts; its file
		// name is then sent through Global as GET_USER_AVTAR_OK.
		Gson gson = new Gson();
		ResponseMessage response = gson.fromJson(result, ResponseMessage.class);
		if (response.getSuccess() == 1) {
			Log.i(TAG, "头像读取成功！");
			Global.instance().sendMsg(ID.GET_USER_AVTAR_OK,
					response.getFileName());
		} else {
			Log.e(TAG, "头像读取失败！");
		}

	}

	@Override
	public void onFailure(String result, int callCode) {
		Log.e(TAG, "请求头像失败！");
	}

}
