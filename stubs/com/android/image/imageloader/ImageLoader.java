// Stand-in for the app's image loader: fetches a picture through the HTTP wrapper, decodes it and sets it on the view.
package com.android.image.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.image.imageloader.target.ImageTarget;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache = new LruCache<>(40);

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public static ImageLoader getInstances() {
        return INSTANCE;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public void displayImage(Context context, String url, ImageView imageView) {
        show(url, imageView, new ColorDrawable(Color.LTGRAY));
    }

    public void displayImage(Context context, String url, ImageView imageView, int placeholderRes) {
        show(url, imageView, context.getResources().getDrawable(placeholderRes));
    }

    public void displayImage(Context context, int resId, ImageView imageView) {
        imageView.setTag(null);
        imageView.setImageResource(resId);
    }

    public void loadImage(Context context, String url, ImageView imageView) {
        displayImage(context, url, imageView);
    }

    public void display(Context context, String url, ImageView imageView) {
        displayImage(context, url, imageView);
    }

    public void asyncGetBitmap(Context context, String url, ImageView imageView) {
        displayImage(context, url, imageView);
    }

    /** Keeps the view's own picture (the layout's default head) until the photo arrives, and on failure. */
    public void displayHeadImage(Context context, String url, ImageView imageView) {
        show(url, imageView, imageView.getDrawable());
    }

    /** Hands the bitmap to the target; nothing is called on failure. */
    public void loadBitmap(Context context, final String url, final ImageTarget<Bitmap> target) {
        fetch(url, new Received() {
            public void on(Bitmap bitmap) {
                if (bitmap != null) {
                    target.onResourceReady(bitmap, null);
                }
            }
        });
    }

    private void show(final String url, final ImageView imageView, Drawable placeholder) {
        // A recycled view shows only the picture it asked for last.
        imageView.setTag(url);
        imageView.setImageDrawable(placeholder);
        if (url == null || url.isEmpty()) {
            return;
        }
        fetch(url, new Received() {
            public void on(Bitmap bitmap) {
                if (bitmap != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    private interface Received {
        void on(Bitmap bitmap);
    }

    /** Fetches and decodes on a worker thread; the result (null on failure) arrives on the main thread. */
    private void fetch(final String url, final Received received) {
        Bitmap cached = url == null ? null : cache.get(url);
        if (cached != null) {
            received.on(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (Response response = OkHttpUtils.get(url).execute()) {
                    if (response.isSuccessful()) {
                        bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    }
                } catch (Exception e) {
                    // failure: the placeholder stays
                }
                if (bitmap != null) {
                    cache.put(url, bitmap);
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        received.on(result);
                    }
                });
            }
        });
    }

    /** with(context).load(url).asBitmap().placeholder(res).into(view) */
    public static class Builder {
        private final Context context;
        private String url;
        private int placeholderRes;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(String url) {
            this.url = url;
            return this;
        }

        public Builder asBitmap() {
            return this;
        }

        public Builder placeholder(int placeholderRes) {
            this.placeholderRes = placeholderRes;
            return this;
        }

        public void into(ImageView imageView) {
            INSTANCE.displayImage(context, url, imageView, placeholderRes);
        }
    }
}
