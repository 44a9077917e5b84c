/*
 * Adds nothing to WXCallbackActivity, so all callback handling comes from that library class.
 */
package com.ixtero.view.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
