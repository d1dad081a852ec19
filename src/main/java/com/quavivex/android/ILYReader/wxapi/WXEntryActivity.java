/*
 * Takes all its WeChat callback handling from the Umeng social SDK activity and adds nothing of
 * its own.
 */
package com.quavivex.android.ILYReader.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
