/*
 * Listener that receives a status code and, in a separate call, whether the request succeeded.
 */
package com.quavivex.android.ILYReader.callback;

public interface StatusListener {
    void onCode(int code);

    /**
     * 返回是否请求成功
     */
    void onSuccess(boolean isSuccess);
}
