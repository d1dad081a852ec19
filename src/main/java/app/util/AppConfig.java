package app.util;

import java.io.File;

/**
 * 应用的版本、渠道与目录配置
 */
public final class AppConfig {

    private AppConfig() {}

    public static final int versionCode = 1;
    public static final String versionName = "1.0";
    public static final String version = versionName;
    public static final String VERSION = versionName;
    public static final String appVersion = versionName;
    public static final String clientVersion = versionName;
    public static final String salesChannel = "0";
    public static final String SALES_CHANNEL = salesChannel;
    public static final String releaseChannel = "0";
    public static final String RELEASE_CHANNEL = releaseChannel;
    /** 向服务器取书籍密钥时的客户端标识 */
    public static final String APP_ID = "YOUR_APP_ID";

    public static final String BOOK_DIR = StorageUtils.getAppDir() + "book" + File.separator;
    public static final String IMAGE_DIR = StorageUtils.getAppDir() + StorageUtils.imageDirName + File.separator;
    public static final String CACHE_DIR = StorageUtils.getAppDir() + "cache" + File.separator;
    public static final String downloadDir = StorageUtils.getAppDir() + "download" + File.separator;

    /** 服务器地址，如 http://127.0.0.1:8080；设置后所有请求发往该服务器，保留路径与参数 */
    public static final String SERVER_PROPERTY = "ilyreader.server";

    /** 按服务器设置改写请求地址；未设置时原样返回 */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        int path = url.indexOf('/', start + 3);
        return server + (path < 0 ? "/" : url.substring(path));
    }

    public static class ApiUrls {
        public static final String UPDATE_URL = "http://api.bookstore.example/reader/app/version/update";
    }
}
