// Stand-in for the umeng social share SDK: the content of a share by 邮件.
package com.umeng.socialize.media;

public class MailShareContent extends BaseShareContent {
}
