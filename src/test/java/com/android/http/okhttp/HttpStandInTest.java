package com.android.http.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.android.http.okhttp.okhttpserver.download.DownloadInfo;
import com.android.http.okhttp.okhttpserver.download.DownloadManager;
import com.android.http.okhttp.okhttpserver.download.DownloadService;
import com.android.http.okhttp.okhttpserver.listener.DownloadListener;
import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.bean.SearchResultBean;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppConfig;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpStandInTest {
    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until done, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Records each callback, and whether it ran on the main thread. */
    static class Recorder<T> extends JsonCallback<T> {
        final List<String> calls = new ArrayList<>();
        T result;
        Response errorResponse;

        Recorder(Class<T> clazz) {
            super(clazz);
        }

        void add(String call) {
            calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
        }

        @Override
        public void onBefore(BaseRequest request) {
            super.onBefore(request);
            add("before");
        }

        @Override
        public void onResponse(boolean isFromCache, T t, Request request, Response response) {
            result = t;
            add("response");
        }

        @Override
        public void onError(boolean isFromCache, Call call, Response response, Exception e) {
            errorResponse = response;
            add("error");
        }

        @Override
        public void onAfter(boolean isFromCache, T t, Call call, Response response, Exception e) {
            add(t == null ? "after null" : "after");
        }
    }

    @Test
    public void searchParamsGoInTheQueryAndTheBeanArrivesOnTheMainThread() throws Exception {
        Recorder<SearchResultBean> callback = new Recorder<>(SearchResultBean.class);
        OkHttpUtils.get("https://api.reader.example/reader/search/bookstotal")
                .params("field", "all").params("word", "星海").params("start", "0").params("count", "10")
                .execute(callback);
        await(() -> callback.calls.size() == 3);

        assertEquals(Arrays.asList("before", "response", "after"), callback.calls);
        assertEquals(1, callback.result.total);
        assertEquals("星海信使", callback.result.data.get(0).bookName);
    }

    @Test
    public void unknownAddressEndsInOnErrorThenOnAfter() throws Exception {
        Recorder<SearchResultBean> callback = new Recorder<>(SearchResultBean.class);
        OkHttpUtils.post("https://api.reader.example/reader/no/such/endpoint").params("userId", "10001").execute(callback);
        await(() -> callback.calls.size() == 3);

        assertEquals(Arrays.asList("before", "error", "after null"), callback.calls);
        assertEquals(404, callback.errorResponse.code());
    }

    @Test
    public void bookDownloadsToItsFileAndIsFoundByUrl() throws Exception {
        String url = "http://files.bookstore.example/book/1001.epub";
        DownloadManager manager = DownloadService.getDownloadManager(RuntimeEnvironment.getApplication());
        final List<String> calls = new ArrayList<>();
        manager.addTask(url, "1001", new DownloadListener() {
            public void onProgress(DownloadInfo info) {
                calls.add("progress");
            }

            public void onFinish(DownloadInfo info) {
                calls.add("finish");
            }

            public void onError(DownloadInfo info, String errorMsg, Exception e) {
                calls.add("error " + errorMsg);
            }
        }, "1001.epub");
        await(() -> calls.contains("finish") || !calls.isEmpty() && calls.get(calls.size() - 1).startsWith("error"));

        DownloadInfo info = DownloadManager.getInstance(RuntimeEnvironment.getApplication()).getTaskByUrl(url);
        assertEquals("finish", calls.get(calls.size() - 1));
        assertEquals(4, info.getState());
        assertEquals("1001", info.getContentId());
        File file = new File(AppConfig.BOOK_DIR, "1001.epub");
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("PK", new String(bytes, 0, 2, "ISO-8859-1"));
        assertEquals(bytes.length, info.getDownloadLength());
        assertEquals(bytes.length, info.getTotalLength());
        assertEquals(1f, info.getProgress(), 0f);
        assertTrue(manager.getAllTask().contains(info));

        manager.removeTask(url);
        assertNull(manager.getTaskByUrl(url));
    }

    @Test
    public void coverShowsPlaceholderUntilThePictureArrives() throws Exception {
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.getInstance().displayImage(RuntimeEnvironment.getApplication(),
                "http://files.bookstore.example/cover/1001.png", view);
        assertSame(ColorDrawable.class, view.getDrawable().getClass());
        await(() -> view.getDrawable() instanceof BitmapDrawable);
    }
}
