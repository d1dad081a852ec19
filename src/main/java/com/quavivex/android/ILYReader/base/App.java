/*
 * Keeps static references to the application and to a main-thread Handler, both set in onCreate
 * and null before it. It also offers a static bookmark upload for the saved user.
 */
package com.quavivex.android.ILYReader.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import app.bookmark.SystemBookMarkSync;
import user.AccountManager;

/**
 * 应用入口
 */
public class App extends Application {

    private static App instance;
    private static Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Bound to the main looper, so work posted from any thread runs on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static App getInstance() {
        return instance;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * 把书架上本地改动的书籍上传到服务器（主界面退出时）
     */
    public static void uploadBookmarks() {
        // Passes the saved user id unchanged, which is null when nobody is logged in.
        SystemBookMarkSync.getInstance().pushToServer(AccountManager.getInstance().getSavedUserId());
    }
}
