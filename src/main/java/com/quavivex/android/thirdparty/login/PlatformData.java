/*
 * A single public mutable field that callers set and read directly.
 */
package com.quavivex.android.thirdparty.login;

/**
 * 无第三方平台的登录数据（游客：设备号）
 */
public class PlatformData {

    public String value;
}
