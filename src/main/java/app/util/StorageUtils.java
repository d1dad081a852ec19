package app.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class StorageUtils {

    private StorageUtils() {}

    public static final String imageDirName = "img";

    public static final String appDirName = "appdata";

    public static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The path always ends with a separator, so callers can append a name directly. The result of
     * mkdirs is not checked.
     */
    public static String getAppDir() {
        final String rootPath = Environment.getExternalStorageDirectory()
                + File.separator + appDirName + File.separator;

        File file = new File(rootPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        return rootPath;
    }

    @SuppressLint("NewApi")
    public static long getAvailableSpace() {
        long size = 0;
        if (isSdCardMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            // On the other path, the int block values are held in longs before multiplying, so
            // large volumes do not overflow.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                size = stat.getAvailableBytes();
            } else {
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                size = availableBlocks * blockSize;
            }
        }
        return size;
    }

    // Require at least 1M
    public static long minFreeSpace = 1 * 1024 * 1024;

    public static boolean hasEnoughSpace() {
        // The check is strictly greater than 1,048,576 bytes. It is false when no card is mounted,
        // because the free space is then 0.
        return getAvailableSpace() > minFreeSpace;
    }

    /**
     * Get timestamp as part of a file name.
     */
    public static String getTimestampName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    /**
     * Picks length characters from a 36-symbol alphabet and does not check for collisions. A
     * length of 0 returns the app dir itself.
     */
    public static String randomFilePath(int length) {
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sBuf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            sBuf.append(base.charAt(random.nextInt(base.length())));
        }

        return getAppDir() + sBuf.toString();
    }


    /**
     * A null argument is ignored. An IOException is printed and not rethrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get size of a file or a dir.
     */
    public static long getFileSize(File path) {
        // The result is the sum of file lengths. Directory entries add nothing of their own.
        if (!path.exists()) {
            return 0;
        }
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files == null) return 0;
            long total = 0;
            for (File child : files) {
                total += getFileSize(child);
            }
            return total;
        } else {
            return path.length();
        }
    }

    /**
     * Delete a file, or the files inside a directory.
     */
    public static void deleteFile(String filePath) {
        // Directories, nested ones included, are emptied but not removed. Delete failures are
        // ignored.
        File file = new File(filePath);
        if (file.exists()) {
            if (file.isDirectory()) { // Dir.
                File[] files = file.listFiles();
                if (files == null) return;
                // Delete child files.
                for (File child : files) {
                    if (!child.isDirectory()) // Embedded file.
                        child.delete();
                    else
                        deleteFile(child.getPath());
                }
            } else { // File.
                file.delete();
            }
        }
    }

    /**
     * Get external/public dir.
     */
    public static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Get the system root dir.
     */
    public static File getRootDir() {
        return Environment.getRootDirectory();
    }

    /**
     * Get path of external/public dir or the system root dir
     * according to if sdcard is mounted.
     */
    public static String getStoragePath() {
        // Falls back to the system root when no card is mounted or the external path is empty.
        // Returns "" only if both are unavailable.
        String dirPath = "";
        if (isSdCardMounted()) {
            File dir = getExternalStorageDir();
            if (dir != null) {
                dirPath = dir.getPath();
            }
        }
        if (TextUtils.isEmpty(dirPath)) {
            File dir = getRootDir();
            if (dir != null) {
                dirPath = dir.getPath();
            }
        }

        return dirPath;
    }

    /**
     * Prefers the app-specific external dir for type and falls back to internal files. The result
     * can be "" if neither exists.
     */
    public static String getFilesDirPath(Context context, String type) {
        String dir = "";
        if (isSdCardMounted()) { // Get external private dir.
            File d = context.getExternalFilesDir(type);
            if (d != null)
                dir = d.getPath();
        }
        if (TextUtils.isEmpty(dir)) { // Get private dir instead.
            File d = context.getFilesDir();
            if (d != null)
                dir = d.getPath();
        }

        return dir;
    }

    /**
     * Same fallback order as getFilesDirPath: external cache first, then internal cache.
     */
    public static String getCacheDirPath(Context context) {
        String dir = "";
        if (isSdCardMounted()) {
            File d = context.getExternalCacheDir();
            if (d != null)
                dir = d.getPath();
        }
        if (TextUtils.isEmpty(dir)) {
            File d = context.getCacheDir();
            if (d != null)
                dir = d.getPath();
        }

        return dir;
    }

    /**
     * Write content to path under limit of a specified size.
     * If <filePath> exists and exceeds the max size, delete it first.
     * @param allowedMaxSize max file size, in bytes
     */
    public static boolean writeFileIfUnderLimit(String content, String filePath,
                                                boolean isAppend, int allowedMaxSize) {
        // Invalid params.
        if (StringUtils.isBlank(content) || StringUtils.isBlank(filePath))
            return false;

        File file = new File(filePath);
        if (file.exists()) {
            // Reach the limit, delete it.
            if (getAllocatedSize(filePath) > allowedMaxSize) {
                file.delete();
            }
        }

        // After a deletion, append mode simply creates a new file.
        return StorageUtils.writeFile(content, filePath, isAppend);
    }

    /**
     * Allocated size of <path>. The size may be greater than its actual size.
     */
    public static long getAllocatedSize(String path) {
        // A missing or empty path reports 0.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                StatFs s = new StatFs(file.getAbsolutePath());
                long blockSize = getBlockSizeCompat(s);
                return getBlockedSize(file, blockSize);
            }
        }

        return 0;
    }

    public static long getBlockedSize(File f, long blockSize) {
        long size = 0;
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                // A directory counts its own entry length plus its children. An unreadable
                // directory (listFiles null) counts 0.
                size = f.length();
                for (File file : files) {
                    size += getBlockedSize(file, blockSize);
                }
            }
        } else if (f.isFile()) {
            long fileSize = f.length();
            // Always adds one block. With 4096-byte blocks, 5000 bytes gives (1+1)*4096 = 8192,
            // exactly 4096 bytes also gives 8192, and an empty file gives 4096.
            size += ((fileSize / blockSize) + 1) * blockSize;
        }

        return size;
    }

    private static long getBlockSizeCompat(final StatFs stat) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                stat.getBlockSizeLong() : stat.getBlockSize();
    }

    /**
     * Write content to path.
     * @param isAppend Whether at the end of file.
     */
    public static boolean writeFile(String content, String filePath,
                                    boolean isAppend) {
        if (TextUtils.isEmpty(content) || StringUtils.isBlank(filePath)) {
            return false;
        }

        try {
            // Parent dirs must exist before FileWriter can open the path. Any exception returns
            // false.
            ensureFileExists(filePath, true);
            FileWriter fileWriter = new FileWriter(filePath, isAppend);
            try {
                fileWriter.write(content);
                fileWriter.flush();
            } finally {
                fileWriter.close();
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns whether <filePath> exists.
     * If not and <isCreate> is true, create its parent dirs and the file,
     * or the dir itself if the path ends with a separator.
     * @param filePath The file path to check. May end with "/".
     * @param isCreate Whether create the file if not existed.
     */

    public static boolean ensureFileExists(String filePath, boolean isCreate) {
        if (StringUtils.isBlank(filePath)) {
            return false;
        }

        File file = new File(filePath);
        boolean result = file.exists();
        if (!result && isCreate) {
            String parent = null, filePathToCompare = null;
            // A path that ends in a separator is made as a directory. So is one whose only
            // separator is at index 0: for "/name", index 0 is not > 0, so the whole path becomes
            // a directory.
            int lastIndexOfSlash = filePath.lastIndexOf(File.separatorChar);
            boolean filePathEndSlash = (lastIndexOfSlash == filePath.length() - 1);
            // File <filePath> is not a dir, so create its parent dir first.
            if (!filePathEndSlash && lastIndexOfSlash > 0) {
                parent = filePath.substring(0, lastIndexOfSlash);
                filePathToCompare = filePath;
            } else { // Has been a dir.
                parent = filePath;
                filePathToCompare = null;
            }
            // mkdirs returns false when the parent already exists. For a file, createNewFile
            // overwrites this result.
            result = new File(parent).mkdirs();

            if (filePathToCompare != null) {
                // Create the file on the basis of its parent dir has been created.
                file = new File(filePathToCompare);
                try {
                    // If createNewFile throws, result keeps the value from mkdirs.
                    result = file.createNewFile();
                } catch (IOException e) {
                    // Create file failed.
                }
            }
        }

        return result;
    }

    /**
     * Returns true if <path> exists.
     */
    public static boolean fileExists(String path) {
        boolean exist = false;
        try {
            // A null path throws here and reports false.
            exist = new File(path).exists();
        } catch (Exception e) {
            return false;
        }

        if (!exist) {
            return false;
        }

        return true;
    }

    public static boolean tryDelete(String path) {
        // A blank path counts as deleted. Otherwise this is false for a missing file or a
        // non-empty directory.
        return StringUtils.isBlank(path) || new File(path).delete();
    }

    public static File createImageFile(Context context) {
        File dir = new File(context.getCacheDir(), "img");
        if (!dir.exists()) dir.mkdir();

        // The name has one-second resolution, so two calls within the same second return the same
        // path.
        return new File(dir, getTimestampName() + ".jpg");
    }

    /**
     * Deletes only direct children of img. Subdirectories that still hold files stay.
     */
    public static void clearImageCache(Context context) {
        File dir = new File(context.getCacheDir(), "img");
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f != null) f.delete();
                }
            }
        }
    }
}
