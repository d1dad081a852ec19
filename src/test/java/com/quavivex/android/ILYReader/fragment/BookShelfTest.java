/*
 * Drives the bookshelf page of MainActivity against a StubServer and the local bookmark store.
 * Each test resets singletons and clears three classes' static instance fields, seeds books
 * through BookMarkDao, starts MainActivity and switches to the shelf tab. It then reads the
 * shelf's RecyclerView and adapter data. The tests cover the signed-out shelf, what login does to
 * guest books and default books, opening a book online or after a download, deleting books in edit
 * mode, and the sign-in icon.
 */
package com.quavivex.android.ILYReader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.http.okhttp.okhttpserver.download.DownloadManager;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.base.MainActivity;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.reader.ReaderActivity;
import com.quavivex.android.ILYReader.reader.ReaderBook;

import app.bookmark.SystemBookMarkSync;
import app.jallavo.PageFlipAnimator;
import app.util.PreferenceUtils;
import bookmark.BookMarkDB;
import bookmark.BookMarkDao;
import bookmark.Singletons;
import bookmark.Wait;
import dialog.SignDialog;
import server.StubServer;
import user.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {
    private static final String UID = "10001";
    private StubServer server;
    private BookMarkDao dao;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // Clears each listed class's static instance field by reflection, so an instance left by
        // an earlier test does not carry its state into this one.
        for (Class<?> c : new Class<?>[]{DownloadManager.class, SystemBookMarkSync.class, PageFlipAnimator.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        server = StubServer.start();
        dao = BookMarkDao.getInstance(App.getInstance());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a bookmark for the given user through BookMark.getStruct. With an empty filePath, the
     * open test expects the shelf to open the book online; the same test passes an epub URL for
     * the book it downloads.
     */
    private static BookMark book(int id, String name, String filePath, String userId) {
        BookInfo info = new BookInfo();
        info.bookId = id;
        info.bookName = name;
        info.filePath = filePath;
        info.sourceType = "0";
        return BookMark.getStruct(info, "1", userId);
    }

    private static void login() {
        Account account = new Account();
        account.setUserId(UID);
        AccountManager.getInstance().saveAccount(account);
    }

    /**
     * Kept so the open test can pause and resume this same activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper();
        // The shelf tab is chosen after start because the activity moves to the mall page on
        // launch.
        main.findViewById(R.id.rb_bookShelf).performClick();
        return main;
    }

    /**
     * Finds the shelf among the activity's fragments, and fails the test if there is none.
     */
    private static View shelf(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookShelfFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no shelf");
    }

    private static RecyclerView list(MainActivity main) {
        return shelf(main).findViewById(R.id.rv_base);
    }

    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (Object o : ((adapter.BaseBookAdapter<?>) list(main).getAdapter()).getData()) {
            names.add(((BookMark) o).getContentName());
        }
        return names;
    }

    /** 第 i 本书的条目（先完成布局） */
    private static View item(MainActivity main, int i) {
        RecyclerView rv = list(main);
        // Forces a measure and layout pass at 1080 by 1920, so the row at position i has a bound
        // view holder before it is looked up.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static ReaderBook opened(MainActivity main) {
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] started = new Intent[1];
        // 翻书动画结束后才打开阅读页
        Wait.until(() -> {
            // Each poll advances the looper 100 ms so the flip animation can finish. Intents
            // without a component are passed over.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return (started[0] = shadowOf(main).getNextStartedActivity()) != null && started[0].getComponent() != null;
        });
        assertEquals(ReaderActivity.class.getName(), started[0].getComponent().getClassName());
        // The opened book comes through the serializable "extra_book" extra. Its isOnline tells
        // online reading apart from reading a local file.
        return (ReaderBook) started[0].getSerializableExtra("extra_book");
    }

    @Test
    public void guestShelfListsGuestBooksAndItsFooterOpensTheMall() {
        // The book stored under "000000" is expected on the signed-out shelf, and the UID book is
        // not. The sign icon is hidden as well.
        dao.insert(book(1003, "长安茶事", "", "000000"));
        dao.insert(book(1001, "山河远行", "", UID));
        MainActivity main = start();
        assertEquals(List.of("长安茶事"), names(main));
        assertEquals(View.GONE, shelf(main).findViewById(R.id.iv_user_sign).getVisibility());

        ((View) list(main).findViewById(R.id.iv_goto_bookcity).getParent()).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.main_vp)).getCurrentItem());
    }

    @Test
    public void loginPullsTheShelfTakesOverGuestBooksAndAddsTheDefaultBooks() {
        dao.insert(book(1003, "长安茶事", "", "000000"));
        MainActivity main = start();
        // Login happens after start, and the "logined" broadcast is what makes the shelf pull from
        // the server.
        login();
        main.sendBroadcast(new Intent("logined"));
        Wait.until(() -> names(main).size() == 3);
        // Compared as a set, so row order is not part of the check. Afterwards no "000000" rows
        // are left, all three belong to UID, and the default-book flag is set.
        assertEquals(java.util.Set.of("山河远行", "雪国来信", "长安茶事"), new java.util.HashSet<>(names(main)));
        assertTrue(dao.queryByUser("000000").isEmpty());
        assertEquals(3, dao.queryByUser(UID).size());
        assertEquals(true, PreferenceUtils.getPreference(main, "HAS_DEFAULT_BOOK", false));
    }

    @Test
    public void openingABookReadsOnlineOrDownloadsItAndThenReadsTheFile() {
        login();
        // With HAS_DEFAULT_BOOK already set, only seeded books appear, so the shelf shows exactly
        // one. ONLY_WIFI_PATH is turned off before the download below.
        PreferenceUtils.putPreference(App.getInstance(), "HAS_DEFAULT_BOOK", true);
        PreferenceUtils.putPreference(App.getInstance(), "ONLY_WIFI_PATH", false);
        dao.insert(book(1001, "山河远行", "", UID));
        MainActivity main = start();
        Wait.until(() -> names(main).size() == 1);
        item(main, 0).performClick();
        assertTrue(opened(main).isOnline());
        // 从阅读页回到书架：书合上
        controller.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(PageFlipAnimator.getInstance().isStarted());

        String epub = "http://files.bookstore.example/book/1004.epub";
        dao.insert(book(1004, "雪国来信", epub, UID));
        // The "update_bookshelf" broadcast makes the shelf reload from the store. The new book's
        // index is then found by name, since its position is not fixed.
        main.sendBroadcast(new Intent("update_bookshelf"));
        ShadowLooper.idleMainLooper();
        int at = names(main).indexOf("雪国来信");
        item(main, at).performClick();
        DownloadManager downloads = DownloadManager.getInstance(main);
        // The first tap on a book with a URL starts a download rather than opening the book. Once
        // that task reaches state 4, the second tap opens the local file, so isOnline is false.
        Wait.until(() -> downloads.getTaskByUrl(epub) != null && downloads.getTaskByUrl(epub).getState() == 4);
        item(main, at).performClick();
        assertFalse(opened(main).isOnline());
    }

    @Test
    public void longPressEntersEditModeAndDeleteRemovesLocalAndServerBooks() {
        login();
        PreferenceUtils.putPreference(App.getInstance(), "HAS_DEFAULT_BOOK", true);
        dao.insert(book(1001, "山河远行", "", UID));
        // The first book is pushed to the server and waited on until its record reaches status 1,
        // so its deletion also involves the server copy. The second book is only stored locally.
        SystemBookMarkSync.getInstance().pushToServer(UID);
        BookMarkDB db = BookMarkDB.getInstance(App.getInstance());
        Wait.until(() -> db.findRecord("1001", UID).getStatus() == 1);
        dao.insert(book(1003, "长安茶事", "", UID));
        MainActivity main = start();
        Wait.until(() -> names(main).size() == 2);

        // A long press enters edit mode: the delete button shows and the title changes. The taps
        // that follow select both rows.
        item(main, 0).performLongClick();
        Button delete = shelf(main).findViewById(R.id.delete_btn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals("书架整理", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        item(main, 0).performClick();
        item(main, 1).performClick();
        delete.performClick();
        // The confirm dialog's positive button must read "删除". After confirming, both the shelf
        // and the store for UID end up empty.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("删除", confirm.getText().toString());
        confirm.performClick();
        Wait.until(() -> names(main).isEmpty());
        assertTrue(dao.queryByUser(UID).isEmpty());
    }

    @Test
    public void signIconOpensSignInWhenNotSignedToday() {
        login();
        PreferenceUtils.putPreference(App.getInstance(), "HAS_DEFAULT_BOOK", true);
        // With an account saved and default books already marked, the shelf shows the sign icon,
        // and a tap on it opens SignDialog.
        MainActivity main = start();
        View sign = shelf(main).findViewById(R.id.iv_user_sign);
        assertEquals(View.VISIBLE, sign.getVisibility());
        sign.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SignDialog);
    }
}
