// Stand-in for the okhttputils callback that hands on the body as a String.
package com.android.http.okhttp.okhttputils.callback;

import okhttp3.Response;

public abstract class StringCallback extends AbsCallback<String> {
    @Override
    public String parseNetworkResponse(Response response) throws Exception {
        return response.body().string();
    }
}
