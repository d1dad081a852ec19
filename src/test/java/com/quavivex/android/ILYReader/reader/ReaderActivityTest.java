package com.quavivex.android.ILYReader.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.reader.view.ReadView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.util.PreferenceUtils;
import bookmark.BookMarkDao;
import bookmark.Singletons;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {
    private StubServer server;
    private ActivityController<ReaderActivity> controller;
    private ReaderActivity activity;
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() {
        Singletons.reset();
        server = StubServer.start();
        // 已看过操作说明
        PreferenceUtils.putPreference(App.getInstance(), "READER_SPLASH", true);
    }

    @After
    public void tearDown() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** 书籍详情所给的书：书城的书按 bookId，外部书城的书带 outBookId */
    static BookInfo info(int bookId, String outBookId) {
        BookInfo info = new BookInfo();
        info.bookId = bookId;
        info.bookName = "书" + bookId;
        info.outBookId = outBookId;
        info.sourceType = "0";
        info.isOrder = true;
        return info;
    }

    /** 像调用者那样启动阅读页，等到第一页画出 */
    ReadView open(ReaderBook book) throws InterruptedException {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ReaderActivity.launch(caller, book);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        activity = controller.get();
        drawUntil(() -> readView() != null && readView().getMaxReadProgress() > 0);
        return readView();
    }

    ReadView readView() {
        ViewGroup lay = activity.findViewById(R.id.read_view);
        return lay.getChildCount() == 0 ? null : (ReadView) lay.getChildAt(0);
    }

    /** 画帧、跑主线程，直到条件成立（有上限） */
    void drawUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (readView() != null) {
                View v = readView().getContentView();
                if (v.getWidth() == 0) {
                    v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                    v.layout(0, 0, 480, 800);
                }
                v.draw(canvas);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    @Test
    public void bookOpensAtItsSavedPosition() throws Exception {
        // 线上文本书（外部书城）与 epub 书，各自存着读到第二章
        for (ReaderBook book : new ReaderBook[]{
                ReaderBook.fromBookInfo(info(1001, "out1001"), "", true, false, 1),
                ReaderBook.fromBookInfo(info(1004, null), "", true, true, 0)}) {
            BookMarkDao.getInstance(App.getInstance()).insert(BookMark.getStruct("000000", book, 1, 0, "quavivex"));
            ReadView view = open(book);
            drawUntil(() -> view.getCurChapterIndex() == 1 && view.getCurPageContent().length() > 0);
            assertTrue(view.getCurPageContent(), view.getCurPageContent().contains(book.getBookId().equals("1001") ? "渡口" : "邮局的钟"));
            assertEquals(book.getBookId().equals("1001") ? "NetReadTxtView" : "EpubReadView", view.getClass().getSimpleName());
            controller.pause().stop().destroy();
        }
    }
}
