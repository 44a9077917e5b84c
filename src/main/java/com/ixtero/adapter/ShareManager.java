/*
 * Drives social sharing through the Umeng service. configPlatforms registers the share platforms
 * and their login handlers on one shared controller, the setters store the text, title, link and
 * image to share, and createShareDialog shows a grid of six platforms. Tapping a cell builds
 * content for that platform from the stored fields, posts it and closes the dialog. setSsoHandler
 * forwards activity results so platform logins can finish. Content is read at tap time, so
 * configPlatforms and the setters should run before the user picks a platform.
 */
package com.ixtero.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtero.view.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.MailShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.EmailHandler;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.util.DialogUtil;

/**
 * 分享工具类
 */
public class ShareManager {
	private static final String TAG = "ShareManager";

	private Activity mActivity = null;
	
	/**
	 * All configuration, images, content and posts in this class go through this one controller.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	private String shareContent;

	private UMImage shareImage;
	
	private String shareTitle;

	/**
	 * Defaults to the app download page; only the SINA, QZONE, QQ, WEIXIN and WEIXIN_CIRCLE
	 * contents carry this link.
	 */
	private String targetUrl = App.APP_DOWNLOAD_URL;
	/**
	 * 初始化常用参数
	 * @param activity
	 */
	public ShareManager(Activity activity) {
		mActivity = activity;
		// The title defaults to the app name until setShareTitle replaces it.
		shareTitle = activity.getString(R.string.app_name);
	}

	/**
	 * Meant to be called from the activity's result callback, so the handler registered for that
	 * request code can finish authorization; with no matching handler the result is ignored.
	 */
	public void setSsoHandler(int requestCode, int resultCode, Intent data) {
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			Log.i(TAG, "#### ssoHandler.authorizeCallBack");
		}
	}
	
    public void configPlatforms(){
		com.umeng.socialize.utils.Log.LOG = false;//是否开启调试
		
		// This list includes SINA, while the share dialog offers SMS and EMAIL instead of SINA.
		mController.getConfig().setPlatforms(
				SHARE_MEDIA.WEIXIN, 
				SHARE_MEDIA.WEIXIN_CIRCLE,  
				SHARE_MEDIA.QQ,
				SHARE_MEDIA.QZONE,
				SHARE_MEDIA.SINA);
				
		// Sina gets only an SSO handler here; the other platforms are registered by the helper
		// methods below.
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		
		addQQQZonePlatform();
		addWXPlatform();
		addSMS();
		addEmail();
	}
	
	public UMSocialService getConstroller(){
		return mController;
	}
	
	public void setShareString(String content){
		shareContent = content;
	}
	
	public void setShareTitle(String title){
		this.shareTitle = title;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	/**
	 * The image is kept for the per-platform content objects and also set on the controller
	 * directly.
	 */
	public void setShareImg(Bitmap bitmap){
		shareImage = new UMImage(mActivity, bitmap);
		mController.setShareImage(shareImage);
	}
	
	public void setShareImg(int resid){
		shareImage = new UMImage(mActivity, resid);
		
		mController.setShareImage(shareImage);
	}
	
	/**
	 * 添加微信平台分享
	 */
	private void addWXPlatform(){
		// 注意：在微信授权的时候，必须传递appSecret
		String appId = App.WX_APP_ID;
		String appSecret = App.WX_APP_KEY;
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(mActivity, appId, appSecret);
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(mActivity, appId,appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
	
	/**
	 * 添加QQ和QQ空间平台支持
	 */
	private void addQQQZonePlatform() {
		String appId = App.QQ_APP_ID;
		String appkey = App.QQ_APP_KEY;
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mActivity, appId,appkey);
		qqSsoHandler.addToSocialSDK();

		// QZone reuses the QQ app ID and key.
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(mActivity,appId, appkey);
		qZoneSsoHandler.addToSocialSDK();
	}
	
	public void createShareDialog(){
		final CloudDialog shareDialog = DialogUtil.createDialog(mActivity, DialogUtil.TYPE_GRID);

		String[] data = mActivity.getResources().getStringArray(R.array.share_media_name);
		// This order must match the share_media_name array and the icons array, because one grid
		// position indexes all three: tapping position 2 shows data[2] with ic_qq and shares to
		// QQ.
		final SHARE_MEDIA[] platforms = new SHARE_MEDIA[]{
				SHARE_MEDIA.WEIXIN,
				SHARE_MEDIA.WEIXIN_CIRCLE,
				SHARE_MEDIA.QQ,
				SHARE_MEDIA.QZONE,
				SHARE_MEDIA.SMS,
				SHARE_MEDIA.EMAIL};

		int[] icons = new int[]{R.drawable.ic_wx,R.drawable.ic_wx_circle,R.drawable.ic_qq,
				R.drawable.ic_qzone,R.drawable.ic_sms, R.drawable.ic_email};
		ShareDialogAdapter adapter = new ShareDialogAdapter(data, icons);
		shareDialog.getGridView().setAdapter(adapter);

		shareDialog.getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SHARE_MEDIA platform = platforms[position];
				// Content has to be set on the controller before postShare, which posts whatever
				// media the controller holds.
				generateShareMedia(platform);
				mController.postShare(mActivity, platform, mShareListener);
				shareDialog.dismiss();
			}
		});

		shareDialog.show();
	}

	/**
	 * Builds the content object for one platform from the fields as they are at tap time. SMS
	 * takes only the text; email adds image and title but no link; the other platforms add title,
	 * image and target URL. Other platforms leave the controller's previous media in place.
	 */
	private void  generateShareMedia(SHARE_MEDIA platform) {
		switch (platform) {
			case SMS:
				SmsShareContent smsShareContent = new SmsShareContent();
				smsShareContent.setShareContent(shareContent);
				mController.setShareMedia(smsShareContent);
				break;
			case EMAIL:
				MailShareContent mail = new MailShareContent();
				mail.setShareContent(shareContent);
				mail.setShareImage(shareImage);
				mail.setTitle(shareTitle);
				mController.setShareMedia(mail);
				break;
			case SINA:
				SinaShareContent sinaContent = new SinaShareContent();
				sinaContent.setShareContent(shareContent);

				sinaContent.setTargetUrl(targetUrl);
				sinaContent.setShareImage(shareImage);
				sinaContent.setTitle(shareTitle);
				mController.setShareMedia(sinaContent);
				break;
			case QZONE:
				// 设置QQ空间分享内容
				QZoneShareContent qzoneShareContent = new QZoneShareContent();
				qzoneShareContent.setShareContent(shareContent);
				qzoneShareContent.setTargetUrl(targetUrl);
				qzoneShareContent.setTitle(shareTitle);
				qzoneShareContent.setShareImage(shareImage);
				mController.setShareMedia(qzoneShareContent);
				break;
			case QQ:
				QQShareContent qqShareContent = new QQShareContent();
				qqShareContent.setShareContent(shareContent);
				qqShareContent.setTitle(shareTitle);
				qqShareContent.setShareImage(shareImage);
				qqShareContent.setTargetUrl(targetUrl);
				mController.setShareMedia(qqShareContent);
				break;
			case WEIXIN:
				WeiXinShareContent weixinContent = new WeiXinShareContent();
				weixinContent.setShareContent(shareContent);
				weixinContent.setTitle(shareTitle);
				weixinContent.setTargetUrl(targetUrl);
				weixinContent.setShareImage(shareImage);
				mController.setShareMedia(weixinContent);
				break;
			case WEIXIN_CIRCLE:
				CircleShareContent circleMedia = new CircleShareContent();
				circleMedia.setShareContent(shareContent);
				// 设置朋友圈title
				circleMedia.setTitle(shareTitle);
				circleMedia.setShareImage(shareImage);
				circleMedia.setTargetUrl(targetUrl);
				mController.setShareMedia(circleMedia);
				break;
			default:
				break;
		}
	}
	/**
	 * SMS and email handlers need no app credentials, unlike the QQ and WeChat ones.
	 */
	private void addSMS() {
		SmsHandler handler = new SmsHandler();
		handler.addToSocialSDK();
	}

	private void addEmail() {
		EmailHandler handler = new EmailHandler();
		handler.addToSocialSDK();
	}
	
	/**
	 * Feeds the share grid; the cell count comes from the label array, and icons is read at the
	 * same positions, so it needs at least as many entries.
	 */
	public class ShareDialogAdapter extends BaseAdapter{
		private String[] data;
		private int[] icons;
		
		public ShareDialogAdapter(String[] data, int[] icons){
			this.data = data;
			this.icons = icons;
		}
		
		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int postion) {
			return data[postion];
		}

		@Override
		public long getItemId(int postion) {
			return postion;
		}

		@Override
		public View getView(int postion, View convertView, ViewGroup parent) {
			// The inflated layout's root is itself the TextView, so it is cast directly; the
			// holder is cached in the view tag so recycled cells skip the cast.
			DialogHolder holder = null;
			if(convertView == null){
				convertView = View.inflate(mActivity, R.layout.grid_view_item, null);
				holder = new DialogHolder();
				holder.name = (TextView) convertView;
				
				convertView.setTag(holder);
			}else{
				holder = (DialogHolder) convertView.getTag();
			}
			holder.name.setText(data[postion]);
			Drawable icDrawable = mActivity.getResources().getDrawable(icons[postion]);
			// The icon is drawn above the label at its intrinsic size.
			holder.name.setCompoundDrawablesWithIntrinsicBounds(null, icDrawable, null, null);
			return convertView;
		}

		public class DialogHolder{
			public TextView name;
		}
	}
	
	/**
	 * Passed to every postShare call; both callbacks have empty bodies, so a share's start or
	 * result produces no response here.
	 */
	SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {
	
		@Override
		public void onStart() {
		}
	
		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,
				SocializeEntity entity) {
		}
		
	};
	
}
