// Stand-in for the okhttputils request parameters: text values and file parts by key.
package com.android.http.okhttp.okhttputils.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpParams {
    public ConcurrentHashMap<String, List<String>> urlParamsMap = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, File> fileParamsMap = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        List<String> values = urlParamsMap.get(key);
        if (values == null) {
            values = new ArrayList<>();
            urlParamsMap.put(key, values);
        }
        values.add(value);
    }

    public void put(String key, File file) {
        if (key != null && file != null) {
            // Only one file is kept per key, so a later file replaces an earlier one, while the
            // real class keeps a list of files for each key.
            fileParamsMap.put(key, file);
        }
    }

    public void put(HttpParams params) {
        for (Map.Entry<String, List<String>> entry : params.urlParamsMap.entrySet()) {
            for (String value : entry.getValue()) {
                put(entry.getKey(), value);
            }
        }
        fileParamsMap.putAll(params.fileParamsMap);
    }
}
