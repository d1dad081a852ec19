/*
 * Turns the response body into a T, either as the raw string or through Gson, after the request
 * signing it inherits. One constructor takes a Class and the other a Type for generic targets, and
 * each sets only one of the two fields.
 */
package com.quavivex.android.ILYReader.callback;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import okhttp3.Response;

public abstract class JsonCallback<T> extends SignedCallback<T> {
    private Class<T> rawClass;
    private Type rawType;

    public JsonCallback(Class<T> rawClass) {
        this.rawClass = rawClass;
    }

    public JsonCallback(Type type) {
        rawType = type;
    }

    @Override
    public T parseNetworkResponse(Response response) throws Exception {
        String resultStr = response.body().string();
        System.out.println("onResponse: " + resultStr);
        // An empty body yields null and Gson is not called.
        if (TextUtils.isEmpty(resultStr)) {
            return null;
        }
        // A String target skips Gson and returns the text unchanged.
        if (rawClass == String.class) {
            return (T) resultStr;
        } else if (rawClass != null) {
            return new Gson().fromJson(resultStr, rawClass);
        } else if (rawType != null) {
            return new Gson().fromJson(resultStr, rawType);
        } else {
            return null;
        }
    }

}
