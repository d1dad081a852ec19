// Stand-in for the okhttputils GET request: params go in the query.
package com.android.http.okhttp.okhttputils.request;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public class GetRequest extends BaseRequest<GetRequest> {
    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected String method() {
        return "GET";
    }

    @Override
    protected HttpUrl requestUrl() {
        return queryUrl().build();
    }

    @Override
    protected RequestBody generateRequestBody() {
        return null;
    }
}
