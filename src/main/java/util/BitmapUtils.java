/*
 * Loads photo files into bitmaps that are scaled down by a power-of-two sample factor, turns them
 * upright from their EXIF orientation tag, resolves a picked image Uri to a file path, and writes
 * bitmaps out as JPEG. decodeBitmap reads only the bounds first, decodes at the chosen sample,
 * then hands the result to rotateBitmap with the angle from exifDegrees. rotateBitmap and
 * saveBitmap can recycle the bitmap passed in, so a caller must not touch it afterwards when
 * recycle is true.
 */
package util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像裁剪用的图片读取、旋转与保存
 */
public final class BitmapUtils {

    private BitmapUtils() {}

    /**
     * 按目标宽高取样读取图片；upright 为 true 时按照片的 EXIF 方向转正
     */
    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight, boolean upright) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without allocating pixels, so the
        // sample can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while halving once more still leaves either side at or above the
        // request. Example: a 4000x3000 photo asked for 1000x1000 passes at 4000/2 and 4000/4,
        // then fails at 500 and 375, so sample is 4 and the result is about 1000x750. A zero or
        // negative request keeps sample 1.
        while (reqWidth > 0 && reqHeight > 0
                && (options.outWidth / (sample * 2) >= reqWidth || options.outHeight / (sample * 2) >= reqHeight)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // With upright set, the unrotated bitmap is recycled whenever rotation makes a new one. A
        // failed decode stays null through rotateBitmap.
        return upright ? rotateBitmap(bitmap, exifDegrees(path), true) : bitmap;
    }

    /**
     * Maps the orientation tag to a clockwise angle. Mirrored orientations, a missing tag and an
     * unreadable file all give 0, which leaves the image as decoded.
     */
    private static int exifDegrees(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * 顺时针旋转 degrees 度；recycle 为 true 时回收原图
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, boolean recycle) {
        // Any multiple of 360, including 0, returns the same object and does not recycle it.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the source itself. Recycling it then would destroy the
        // returned bitmap, which is why the identity check is needed.
        if (recycle && rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * 图库返回的 Uri 转成文件路径
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A Uri with the file scheme already carries the path. Any other scheme is asked for the
        // media DATA column, which gives null when the query fails or returns no row.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // The cursor is closed even when moveToFirst or getString throws.
            cursor.close();
        }
    }

    /**
     * 以 JPEG 写入文件；recycle 为 true 时写完回收图片
     */
    public static boolean saveBitmap(Bitmap bitmap, File file, boolean recycle) {
        if (bitmap == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality is 90 on the 0 to 100 scale. Returning the compress result means false also
            // covers an encoder failure, not only a failed file open.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            // This runs on success and failure alike: the stream is closed quietly and, with
            // recycle set, the bitmap is freed even when nothing was written.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (recycle) {
                bitmap.recycle();
            }
        }
    }
}
