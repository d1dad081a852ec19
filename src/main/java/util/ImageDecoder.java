/*
 * Reads a whole image stream into memory, then decodes it at the largest power-of-two sample that
 * keeps a side at or above its limit. The limits come from maxSize when it holds at least two
 * values, otherwise from the screen size in pixels. The stream is closed in a finally block, and
 * read errors surface as IOException.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 解码图片流，按给定的最大宽高（未给出时按屏幕大小）缩小采样
 */
public class ImageDecoder {

    public static Bitmap decode(Context context, InputStream in, int[] maxSize) throws IOException {
        if (in == null) {
            return null;
        }
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reading stops at the first read that returns 0 or less, not only at -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } finally {
            in.close();
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int maxWidth = maxSize != null && maxSize.length >= 2 ? maxSize[0] : dm.widthPixels;
        int maxHeight = maxSize != null && maxSize.length >= 2 ? maxSize[1] : dm.heightPixels;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        // Example: a 2160x3840 image on a 1080x1920 screen passes at sample 1 (2160/2 = 1080),
        // then fails at 2 (540 and 960), so it decodes at sample 2 as 1080x1920.
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                || options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
