package com.quavivex.android.ILYReader.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.EbookInfoActivity;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.BookDigests;
import com.quavivex.android.ILYReader.reader.view.AbsReadView;
import com.quavivex.android.ILYReader.reader.view.ReadView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.bookmark.DigestManager;
import app.util.PreferenceUtils;
import bookmark.Singletons;
import bookmark.Wait;
import server.StubServer;
import user.AccountManager;

/** The outside-store book (Unicom API), opened from its detail screen as the mall leads to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutsideStoreBookTest {
    private StubServer server;
    private ReaderActivity activity;
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() {
        Singletons.reset();
        server = StubServer.start();
        PreferenceUtils.putPreference(App.getInstance(), "READER_SPLASH", true);
        Account account = new Account();
        account.setUserId("10001");
        AccountManager.getInstance().saveAccount(account);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** 书籍详情里点“阅读”，进入阅读页并等到第一章画出 */
    private ReadView open() throws InterruptedException {
        EbookInfoActivity detail = Robolectric.buildActivity(EbookInfoActivity.class,
                new Intent(App.getInstance(), EbookInfoActivity.class).putExtra("bookId", 1006)).setup().get();
        Wait.until(() -> "青石巷".equals(((TextView) detail.findViewById(R.id.tv_bookName)).getText().toString()));
        detail.findViewById(R.id.pb_load).performClick();
        Intent[] read = new Intent[1];
        Wait.until(() -> (read[0] = shadowOf(detail).getNextStartedActivity()) != null);
        activity = Robolectric.buildActivity(ReaderActivity.class, read[0]).setup().get();
        drawUntil(() -> readView() != null && readView().getMaxReadProgress() > 0 && readView().getCurPageContent().contains("青石巷口"));
        return readView();
    }

    private ReadView readView() {
        ViewGroup lay = activity.findViewById(R.id.read_view);
        return lay.getChildCount() == 0 ? null : (ReadView) lay.getChildAt(0);
    }

    /** 画帧、跑主线程，直到条件成立（有上限） */
    private void drawUntil(BooleanSupplier condition) throws InterruptedException {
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

    private void touch(int action, long down, float x, float y) {
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void aSelectionBecomesANote() throws Exception {
        ReadView view = open();
        Rect r = ((AbsReadView) view).getContentRect();
        long[] t = new long[1];
        // 页面就绪（选字已绑定本章）前的长按不起作用，就再按
        drawUntil(() -> {
            t[0] = SystemClock.uptimeMillis();
            touch(MotionEvent.ACTION_DOWN, t[0], r.left + 2, r.top + 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            if (!view.getTextSelectHandler().isSelecting()) {
                touch(MotionEvent.ACTION_UP, t[0], r.left + 2, r.top + 10);
            }
            return view.getTextSelectHandler().isSelecting();
        });
        touch(MotionEvent.ACTION_MOVE, t[0], r.left + 40, r.top + 10);
        touch(MotionEvent.ACTION_UP, t[0], r.left + 40, r.top + 10);
        String selected = view.getTextSelectHandler().getSelectedText();
        // 选区菜单的“笔记”，写下批注后确定
        ((ViewGroup) shadowOf(App.getInstance()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("好句");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DigestManager digests = DigestManager.getInstance(App.getInstance());
        Wait.until(() -> digests.getDigestsByContent("10001", "1006").size() == 1
                && digests.getDigestsByContent("10001", "1006").get(0).getServerId() != null);
        BookDigests note = digests.getDigestsByContent("10001", "1006").get(0);
        assertEquals(selected, note.getContent());
        assertEquals("好句", note.getMsg());
    }

    @Test
    public void aChargeableChapterIsRefusedUnpaidAndOpensOnceOrdered() throws Exception {
        ReadView view = open();
        // 音量键翻到第二章（收费章）：联通答需订购，阅读页转到订购页
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Intent[] pay = new Intent[1];
        drawUntil(() -> (pay[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(UnicomPayActivity.class.getName(), pay[0].getComponent().getClassName());
        assertFalse(view.getCurPageContent(), view.getCurPageContent().contains("蓝布衫"));
        UnicomPayActivity payScreen = Robolectric.buildActivity(UnicomPayActivity.class, pay[0]).setup().get();
        payScreen.findViewById(R.id.tv_unicom_pay).performClick();
        Wait.until(() -> "订购失败".equals(ShadowToast.getTextOfLatestToast()));
        server.setPaid(true);
        payScreen.findViewById(R.id.tv_unicom_pay).performClick();
        Wait.until(payScreen::isFinishing);
        drawUntil(() -> view.getCurChapterIndex() == 1 && view.getCurPageContent().contains("蓝布衫"));
    }
}
