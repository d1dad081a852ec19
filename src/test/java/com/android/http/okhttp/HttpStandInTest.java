package com.android.http.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.android.http.okhttp.okhttpserver.download.DownloadInfo;
import com.android.http.okhttp.okhttpserver.download.DownloadManager;
import com.android.http.okhttp.okhttpserver.download.DownloadService;
import com.android.http.okhttp.okhttpserver.listener.DownloadListener;
import com.android.image.imageloader.ImageLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
