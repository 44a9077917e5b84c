// Stand-in for the umeng social share SDK: the content of a share by QQ.
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
