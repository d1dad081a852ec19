/*
 * Exercises EbookInfoActivity against a StubServer. detail() opens a book by id and waits until
 * its tag row is filled, which marks the book info as loaded; started() waits for the next
 * launched screen and checks it. The account starts with a balance of 120, and the server refuses
 * payment until setPaid(true). Books 1001, 1005, 1003 and 1002 serve as a book to browse, a free
 * book to download, a whole-book purchase and a chapter purchase.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.activity.Screens.follow;
import static com.quavivex.android.ILYReader.activity.Screens.tap;
import static com.quavivex.android.ILYReader.activity.Screens.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.http.okhttp.okhttpserver.download.DownloadInfo;
import com.android.http.okhttp.okhttpserver.download.DownloadService;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.thirdparty.ThirdShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.PreferenceUtils;
import bookmark.BookMarkDao;
import bookmark.Wait;
import server.StubServer;
import user.AccountManager;

/** Book detail: info, tags, comments, related books and the ways out; reading, downloading to the shelf; buying. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {
    /**
     * The reader is named by a class-name string and compared with the started intent's component.
     */
    private static final String READER = "com.quavivex.android.ILYReader.reader.ReaderActivity";
    private StubServer server;

    @Before
    public void open() {
        server = StubServer.start();
        Screens.login(true);
        AccountManager.getInstance().getAccount().setBalance(120);
    }

    @After
    public void close() {
        server.stop();
    }

    private static EbookInfoActivity detail(int bookId) {
        EbookInfoActivity screen = Robolectric.buildActivity(EbookInfoActivity.class,
                new Intent(App.getInstance(), EbookInfoActivity.class).putExtra("bookId", bookId)).setup().get();
        Wait.until(() -> ((ViewGroup) screen.findViewById(R.id.ll_bookLabel)).getChildCount() > 0);
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the screen to start the one named by class name. */
    private static Intent started(Activity from, String className) {
        // A one-element array lets the lambda keep the intent it polled, since a captured local
        // must be effectively final. Each poll takes an intent from the shadow.
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(className, next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void showsTheBookAndLeadsOn() {
        EbookInfoActivity screen = detail(1001);
        // Comments load separately from the book info, so they need their own wait.
        Wait.until(() -> ((ViewGroup) screen.findViewById(R.id.ll_comments)).getChildCount() > 0);
        assertEquals("山河远行", text(screen, R.id.tv_bookName));
        assertEquals("作者：林远", text(screen, R.id.tv_author));
        assertEquals(4f, ((RatingBar) screen.findViewById(R.id.rb_book)).getRating(), 0f);
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.ll_bookLabel)).getChildCount());
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.ll_comments)).getChildCount());
        Wait.until(() -> screen.findViewById(R.id.ll_recomms).getVisibility() == View.VISIBLE);

        // A five-star comment posted from the dialog is added to the two already shown, and the
        // more-comments link then appears.
        tap(screen, R.id.tv_comment);
        Dialog comment = ShadowDialog.getLatestDialog();
        ((RatingBar) comment.findViewById(R.id.rb_score)).setRating(5f);
        ((TextView) comment.findViewById(R.id.et_comment)).setText("好书");
        comment.findViewById(R.id.tv_comment).performClick();
        Wait.until(() -> ((ViewGroup) screen.findViewById(R.id.ll_comments)).getChildCount() == 3);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_commentMore).getVisibility());

        // Each exit is followed in turn. The catalogue is checked through the BookInfo extra it
        // receives, and the share screen opens from the menu icon rather than through tap().
        tap(screen, R.id.ll_reward);
        follow(screen, RewardActivity.class);
        tap(screen, R.id.tv_catalog);
        assertEquals("山河远行", ((com.quavivex.android.ILYReader.bean.BookInfo) started(screen, "com.quavivex.android.ILYReader.activity.BookCatalogActivity")
                .getSerializableExtra("BookInfo")).bookName);
        tap(screen, R.id.tv_commentMore);
        follow(screen, CommentListActivity.class);
        screen.findViewById(R.id.iv_menu).performClick();
        follow(screen, ThirdShareActivity.class);

        // On book 1001, pb_load leads to the reader.
        tap(screen, R.id.pb_load);
        started(screen, READER);
    }

    @Test
    public void aFreeBookIsDownloadedToTheShelfAndOpened() {
        PreferenceUtils.putPreference(App.getInstance(), "ONLY_WIFI_PATH", false);
        EbookInfoActivity screen = detail(1005);
        tap(screen, R.id.pb_load);
        Intent read = started(screen, READER);
        assertNotNull(read.getSerializableExtra("extra_book"));
        // The downloaded book is recorded in the bookmark table for book 1005 and user 10001, and
        // finishing the screen broadcasts update_bookshelf.
        assertNotNull(BookMarkDao.getInstance(App.getInstance()).findByContentAndUser("1005", "10001"));
        screen.finish();
        assertTrue(shadowOf(App.getInstance()).getBroadcastIntents().stream().anyMatch(i -> "update_bookshelf".equals(i.getAction())));
    }

    @Test
    public void aDownloadFinishingAfterTheScreenIsClosedOpensNoReader() throws InterruptedException {
        PreferenceUtils.putPreference(App.getInstance(), "ONLY_WIFI_PATH", false);
        String epub = "http://files.bookstore.example/book/1005.epub";
        DownloadService.getDownloadManager(App.getInstance()).removeTask(epub); // an earlier test's finished download would open at once
        ActivityController<EbookInfoActivity> controller = Robolectric.buildActivity(EbookInfoActivity.class,
                new Intent(App.getInstance(), EbookInfoActivity.class).putExtra("bookId", 1005)).setup();
        EbookInfoActivity screen = controller.get();
        Wait.until(() -> ((ViewGroup) screen.findViewById(R.id.ll_bookLabel)).getChildCount() > 0);
        tap(screen, R.id.pb_load);
        // The screen is destroyed right after the download starts, so the finish callback arrives
        // with no live screen.
        controller.pause().stop().destroy();
        DownloadInfo task = DownloadService.getDownloadManager(screen).getTaskByUrl(epub);
        // The task is looked up by its URL and polled until FINISH. The short sleep and a final
        // idle let any callback posted after the finish run before the check that no reader was
        // started.
        Wait.until(() -> task.getState() == DownloadInfo.FINISH);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void buyingTheBookIsRefusedUnpaidAndPassesPaid() {
        EbookInfoActivity screen = detail(1003);
        // Book 1003 shows the buy-or-read bar. The first attempt is refused while the server is
        // unpaid, and the bought badge iv_buyState stays hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_buyOrRead).getVisibility());
        tap(screen, R.id.tv_buy);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitToast("乐豆不足,请充值");
        assertEquals(View.GONE, screen.findViewById(R.id.iv_buyState).getVisibility());

        // After a paid purchase the badge shows, the bar hides, and the yuebi_changed broadcast
        // has been sent.
        server.setPaid(true);
        AccountManager.getInstance().getAccount().setBalance(5000);
        tap(screen, R.id.tv_buy);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitToast("购买成功");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_buyState).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_buyOrRead).getVisibility());
        assertTrue(shadowOf(App.getInstance()).getBroadcastIntents().stream().anyMatch(i -> "yuebi_changed".equals(i.getAction())));
    }

    @Test
    public void chaptersBoughtFromTheDetailUnlock() {
        EbookInfoActivity screen = detail(1002);
        tap(screen, R.id.tv_buy);
        // For a chapter book the buy button opens a PopupWindow, read through the application's
        // shadow, whose label starts from the first unbought chapter, here 3.
        Wait.until(() -> shadowOf(App.getInstance()).getLatestPopupWindow() != null);
        View popup = shadowOf(App.getInstance()).getLatestPopupWindow().getContentView();
        assertEquals("购买从第3章起", ((TextView) popup.findViewById(R.id.tv_catalog)).getText().toString());
        popup.findViewById(R.id.tv_confirm).performClick();
        waitToast("乐豆不足,请充值");

        server.setPaid(true);
        tap(screen, R.id.tv_buy);
        // The earlier popup is still the latest one, so waiting for non-null would pass at once;
        // waiting for isShowing waits for the popup from this tap.
        Wait.until(() -> shadowOf(App.getInstance()).getLatestPopupWindow().isShowing());
        shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_confirm).performClick();
        waitToast("购买成功");
        // Once the chapters are bought, a third tap finds none left to buy and shows that toast
        // instead.
        tap(screen, R.id.tv_buy);
        waitToast("暂无需要购买的章节");
    }
}
