/*
 * Helpers for the reader screen: building local book file paths and checking or deleting them,
 * fetching text or a byte stream over HTTP on the calling thread, building the signed query string
 * sent to the server, and formatting time strings. Every method is static and keeps no state
 * between calls.
 */
package com.quavivex.android.ILYReader.reader;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.http.okhttp.okhttputils.OkHttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.AppConfig;
import app.util.Md5Util;

/**
 * 阅读相关的工具：本地书籍文件、文本下载、签名参数与时间格式
 */
public class ReaderUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** 下载到本地的书籍文件名 */
    public static String getBookFileName(int bookId) {
        // Returns only the file name; getBookFile builds the full path from the same id plus
        // ".epub".
        return bookId + ".epub";
    }

    private static File getBookFile(String bookId) {
        // The path is plain string concatenation, so no separator is inserted between
        // AppConfig.BOOK_DIR and the id.
        return new File(AppConfig.BOOK_DIR + bookId + ".epub");
    }

    public static boolean bookFileExists(String bookId) {
        // A null or empty id returns false without touching the file system.
        return !TextUtils.isEmpty(bookId) && getBookFile(bookId).exists();
    }

    /**
     * 试读书籍（free 为 true）与完整书籍下载到同一个文件
     */
    public static boolean bookFileExistsFree(String bookId, boolean free) {
        // The free flag is ignored, so trial and full copies are checked at the same path.
        return bookFileExists(bookId);
    }

    public static boolean deleteBookFile(String bookId) {
        return getBookFile(bookId).delete();
    }

    public static String decodeBytes(byte[] bytes, String charset) throws UnsupportedEncodingException {
        // A null array gives null; an unknown charset name throws UnsupportedEncodingException.
        return bytes == null ? null : new String(bytes, charset);
    }

    /** 同步下载文本，失败返回 null */
    public static String downloadText(String url) {
        try {
            // Blocks the calling thread. Any exception while sending the request or reading the
            // body is swallowed and turned into null.
            return OkHttpUtils.get(url).execute().body().string();
        } catch (Exception e) {
            return null;
        }
    }

    public static InputStream openUrlStream(String url) throws IOException {
        // The caller owns the returned stream and has to close it; network errors are thrown as
        // IOException.
        return OkHttpUtils.get(url).execute().body().byteStream();
    }

    /** 服务器验证用的签名参数串 */
    public static String buildSignedParams(String appId, String userId, String bookId) {
        // The timestamp is computed once, so the value in the query and the value hashed into
        // authorcator are the same.
        String timestamp = currentTimeStamp();
        return "appId=" + appId + "&userId=" + userId + "&bookId=" + bookId + "&timestamp=" + timestamp
                + "&authorcator=" + Md5Util.md5(appId + userId + bookId + timestamp);
    }

    public static String currentTimeStamp() {
        // Gives 14 digits, year down to seconds, in the device's default time zone.
        return formatDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
    }

    public static String formatDate(long time, String pattern) {
        // A new formatter is built on each call because SimpleDateFormat cannot be shared between
        // threads.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /** 把保存的时间（yyyy-MM-dd HH:mm:ss）显示为 yyyy-MM-dd HH:mm */
    public static String formatDisplayTime(String time) {
        // Null or empty input gives an empty string rather than an error.
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(DATE_PATTERN, Locale.CHINA).parse(time);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
        } catch (ParseException e) {
            // Text that does not match DATE_PATTERN is returned unchanged.
            return time;
        }
    }

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
