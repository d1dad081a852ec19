package com.quavivex.android.ILYReader.bean;

/**
 * 通用结果：code 为 "0" 表示成功，desc 为说明
 */
public class CommonResultInfo extends Response {
}
