// Stand-in for the umeng social share SDK: the handler of sharing by 邮件.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class EmailHandler extends UMSsoHandler {
	public EmailHandler() {
		super(SHARE_MEDIA.EMAIL);
	}
}
