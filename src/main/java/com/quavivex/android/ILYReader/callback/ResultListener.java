/*
 * Listener that receives a score value and, in a separate call, whether the request succeeded.
 */
package com.quavivex.android.ILYReader.callback;

public interface ResultListener {
    void onCode(int score);

    /**
     * 返回是否请求成功
     */
    void onSuccess(boolean isSuccess);
}
