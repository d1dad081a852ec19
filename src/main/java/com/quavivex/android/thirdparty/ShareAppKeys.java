/*
 * Holds the app IDs, keys and secrets for QQ, WeChat and Sina Weibo, which the share screen and
 * the WeChat API read when they set up.
 */
package com.quavivex.android.thirdparty;

public class ShareAppKeys {

  public static final String QQ_APP_ID      =  "YOUR_QQ_APP_ID";
  public static final String QQ_APP_KEY      =  "YOUR_QQ_APP_KEY";

  public static final String WX_APP_ID        = "YOUR_WX_APP_ID";
  public static final String WX_APP_SECRET  = "YOUR_WX_APP_SECRET";

  public static final String SINA_APP_ID        = "YOUR_SINA_APP_ID";
  public static final String SINA_APP_SECRET  = "YOUR_SINA_APP_SECRET";

}
