// Stand-in for the okhttputils DELETE request: params go in the query, content() is the body.
package com.android.http.okhttp.okhttputils.request;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class DeleteRequest extends BaseRequest<DeleteRequest> {
    private String content;

    public DeleteRequest(String url) {
        super(url);
    }

    public DeleteRequest content(String content) {
        this.content = content;
        return this;
    }

    @Override
    protected String method() {
        return "DELETE";
    }

    @Override
    protected HttpUrl requestUrl() {
        return queryUrl().build();
    }

    @Override
    protected RequestBody generateRequestBody() {
        return content == null ? null : RequestBody.create(MediaType.parse("text/plain;charset=utf-8"), content);
    }
}
