// Stand-in for the umeng social share SDK: the content of a share by 微信朋友圈.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
