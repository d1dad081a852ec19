// Stand-in for the okhttpserver download listener; its methods run on the main thread.
package com.android.http.okhttp.okhttpserver.listener;

import com.android.http.okhttp.okhttpserver.download.DownloadInfo;

public abstract class DownloadListener {
    public abstract void onProgress(DownloadInfo downloadInfo);

    public abstract void onFinish(DownloadInfo downloadInfo);

    public abstract void onError(DownloadInfo downloadInfo, String errorMsg, Exception e);
}
