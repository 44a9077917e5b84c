// Stand-in for the umeng social share SDK: the content of a share by QQ空间.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
