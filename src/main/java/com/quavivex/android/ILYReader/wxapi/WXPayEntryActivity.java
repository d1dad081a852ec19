/*
 * Receives WeChat payment results and rebroadcasts them inside the app. onCreate builds the WeChat
 * API object, and both the launching intent and any later intent are handed to it, which calls
 * back onResp. For payment responses it sends a "pay_complete" broadcast with an int result (1 for
 * success, 0 otherwise) and a message, then closes.
 */
package com.quavivex.android.ILYReader.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quavivex.android.thirdparty.ShareAppKeys;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import app.util.Logger;

/**
 * 微信支付 帮助类
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

  private IWXAPI api;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The API must exist before onNewIntent can use it; onCreate always runs first for this
    // instance.
    api = WXAPIFactory.createWXAPI(this, ShareAppKeys.WX_APP_ID);
    api.handleIntent(getIntent(), this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent means any later getIntent call sees this newer result rather
    // than the one that launched the activity.
    setIntent(intent);
    api.handleIntent(intent, this);
  }

  /**
   * Requests coming from WeChat are ignored; only responses matter here.
   */
  @Override
  public void onReq(BaseReq req) {
  }

  @Override
  public void onResp(BaseResp resp) {
    Logger.d("xzy", "errCode =" + resp.errCode);
    // 5: 支付回调
    if (resp.getType() == 5) {
      if (resp.errCode == 0) {//支付成功
        Intent intent = new Intent("pay_complete");
        intent.putExtra("result", 1);
        intent.putExtra("msg", "支付成功");
        // Limiting the broadcast to this package means only receivers inside this app get the
        // payment outcome.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
      } else if (resp.errCode == -1) {//支付失败
        Intent intent = new Intent("pay_complete");
        intent.putExtra("result", 0);
        intent.putExtra("msg", "支付失败");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
      } else if (resp.errCode == -2) {//取消支付
        Intent intent = new Intent("pay_complete");
        intent.putExtra("result", 0);
        intent.putExtra("msg", "取消支付");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
      }
      // Finish runs for every payment response, including error codes other than 0, -1 and -2,
      // which send no broadcast at all.
      finish();
    }
  }
}
