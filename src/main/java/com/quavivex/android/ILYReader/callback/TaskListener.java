/*
 * Lifecycle callbacks for a task: start, failure with its exception, and finish.
 */
package com.quavivex.android.ILYReader.callback;

public interface TaskListener {

    void onStart();

    void onError(Exception ex);

    void onFinish();
}
