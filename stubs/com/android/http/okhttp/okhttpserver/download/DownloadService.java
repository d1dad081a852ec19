// Stand-in for the okhttpserver download service: hands out the one download manager.
package com.android.http.okhttp.okhttpserver.download;

import android.content.Context;

public class DownloadService {
    public static DownloadManager getDownloadManager(Context context) {
        return DownloadManager.getInstance(context);
    }
}
