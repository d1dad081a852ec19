/*
 * Abstract base over AbsCallback; its onBefore only calls the parent, giving subclasses such as
 * SignedCallback a shared hook.
 */
package com.quavivex.android.ILYReader.callback;

import com.android.http.okhttp.okhttputils.callback.AbsCallback;
import com.android.http.okhttp.okhttputils.request.BaseRequest;

public abstract class ObjectCallback<T> extends AbsCallback<T> {
    @Override
    public void onBefore(BaseRequest request) {
        super.onBefore(request);
    }
}
