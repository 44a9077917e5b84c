// Stand-in for the umeng social share SDK: the content of a share by 新浪微博.
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
