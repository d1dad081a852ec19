// Stand-in for the okhttpserver download task: url, target file, state and progress.
package com.android.http.okhttp.okhttpserver.download;

import com.android.http.okhttp.okhttpserver.listener.DownloadListener;

public class DownloadInfo {
    public static final int NONE = 0;
    public static final int WAITING = 1;
    public static final int DOWNLOADING = 2;
    public static final int FINISH = 4;
    public static final int ERROR = 5;

    private final String url;
    private final String contentId;
    final String targetPath;
    volatile int state = NONE;
    volatile long downloadLength;
    volatile long totalLength;
    volatile boolean removed;
    private volatile DownloadListener listener;

    DownloadInfo(String url, String contentId, String targetPath) {
        this.url = url;
        this.contentId = contentId;
        this.targetPath = targetPath;
    }

    public String getUrl() {
        return url;
    }

    public String getContentId() {
        return contentId;
    }

    public int getState() {
        return state;
    }

    /** Share of the file received, 0 to 1. */
    public float getProgress() {
        return totalLength > 0 ? (float) downloadLength / totalLength : 0;
    }

    public long getDownloadLength() {
        return downloadLength;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }
}
