// Stand-in for the okhttpserver download manager: downloads files over the HTTP wrapper into the book folder.
package com.android.http.okhttp.okhttpserver.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttpserver.listener.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.AppConfig;
import okhttp3.Response;

public class DownloadManager {
    private static DownloadManager instance;

    private final Map<String, DownloadInfo> tasks = new LinkedHashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Finished downloads by url: "contentId\npath", so that they are still found after a restart. */
    private final SharedPreferences finished;

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    private DownloadManager(Context context) {
        finished = context.getSharedPreferences("okhttpserver_downloads", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : finished.getAll().entrySet()) {
            String[] parts = String.valueOf(entry.getValue()).split("\n", 2);
            DownloadInfo info = new DownloadInfo(entry.getKey(), parts[0], parts[1]);
            info.state = DownloadInfo.FINISH;
            info.totalLength = info.downloadLength = new File(parts[1]).length();
            tasks.put(entry.getKey(), info);
        }
    }

    public DownloadInfo getTaskByUrl(String url) {
        synchronized (tasks) {
            return tasks.get(url);
        }
    }

    public List<DownloadInfo> getAllTask() {
        synchronized (tasks) {
            return new ArrayList<>(tasks.values());
        }
    }

    public void removeTask(String url) {
        synchronized (tasks) {
            DownloadInfo info = tasks.remove(url);
            if (info != null) {
                info.removed = true;
            }
        }
        finished.edit().remove(url).apply();
    }

    /** Downloads url to the book folder as fileName; a task already waiting or running only gets the listener. */
    public void addTask(String url, String contentId, DownloadListener listener, String fileName) {
        final DownloadInfo info;
        synchronized (tasks) {
            DownloadInfo running = tasks.get(url);
            if (running != null && (running.state == DownloadInfo.WAITING || running.state == DownloadInfo.DOWNLOADING)) {
                running.setListener(listener);
                return;
            }
            info = new DownloadInfo(url, contentId, new File(AppConfig.BOOK_DIR, fileName).getPath());
            info.state = DownloadInfo.WAITING;
            info.setListener(listener);
            tasks.put(url, info);
        }
        finished.edit().remove(url).apply();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(info);
            }
        });
    }

    private void download(final DownloadInfo info) {
        if (info.removed) {
            return;
        }
        info.state = DownloadInfo.DOWNLOADING;
        File file = new File(info.targetPath);
        try (Response response = OkHttpUtils.get(info.getUrl()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            info.totalLength = response.body().contentLength();
            file.getParentFile().mkdirs();
            long lastPost = 0;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (info.removed) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    info.downloadLength += n;
                    long now = System.currentTimeMillis();
                    if (now - lastPost >= 200) {
                        lastPost = now;
                        post(info, new Notice() {
                            public void to(DownloadListener listener) {
                                listener.onProgress(info);
                            }
                        });
                    }
                }
            }
            if (info.totalLength <= 0) {
                info.totalLength = info.downloadLength;
            }
            info.state = DownloadInfo.FINISH;
            finished.edit().putString(info.getUrl(), info.getContentId() + "\n" + info.targetPath).apply();
            post(info, new Notice() {
                public void to(DownloadListener listener) {
                    listener.onFinish(info);
                }
            });
        } catch (final Exception e) {
            info.state = DownloadInfo.ERROR;
            post(info, new Notice() {
                public void to(DownloadListener listener) {
                    listener.onError(info, e.getMessage(), e);
                }
            });
        }
    }

    private interface Notice {
        void to(DownloadListener listener);
    }

    /** Tells the task's listener of the time of delivery, on the main thread. */
    private void post(final DownloadInfo info, final Notice notice) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener = info.getListener();
                if (listener != null && !info.removed) {
                    notice.to(listener);
                }
            }
        });
    }
}
