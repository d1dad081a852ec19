/*
 * Callback that reports whether an action succeeded, together with a URL string.
 */
package com.quavivex.android.ILYReader.callback;

/**
 * 返回结果
 *
 */
public interface ResultCallback {
    void onResult(boolean isSuccess,String url);
}
