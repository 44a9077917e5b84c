// Stand-in for the umeng social share SDK: the content of a share by 短信.
package com.umeng.socialize.media;

public class SmsShareContent extends BaseShareContent {
}
