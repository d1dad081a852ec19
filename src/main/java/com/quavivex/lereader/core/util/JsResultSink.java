/*
 * Callbacks that receive script results and status messages with content.
 */
package com.quavivex.lereader.core.util;

/**
 * 接收网页脚本回传的结果和状态。
 */
public interface JsResultSink {
    void onJsResult(String result);

    void logStatus(String status, String content);
}
