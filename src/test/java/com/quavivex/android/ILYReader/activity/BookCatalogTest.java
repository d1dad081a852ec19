/*
 * Drives BookCatalogActivity against a StubServer that refuses payment until setPaid(true), for a
 * logged-in account with a balance of 5000. A refusal therefore comes from the server's answer
 * rather than from the local balance. catalogue() opens a fresh screen for a book and waits until
 * the adapter holds the expected rows; locked() reads a row's lock icon, and opensReader() checks
 * the next started screen. Each test reopens the catalogue at the end to see which locks remain.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.activity.CommentsTest.adapter;
import static com.quavivex.android.ILYReader.activity.CommentsTest.row;
import static com.quavivex.android.ILYReader.activity.Screens.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.reader.ReaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.util.AutoBuyDao;
import bookmark.Wait;
import server.StubServer;
import user.AccountManager;

/** The catalogue: chapters with their locks, a free chapter opened, locked ones bought by chapter (then automatically) or with the book. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class BookCatalogTest {
    private StubServer server;

    @Before
    public void open() {
        server = StubServer.start();
        Screens.login(true);
        AccountManager.getInstance().getAccount().setBalance(5000);
    }

    @After
    public void close() {
        server.stop();
    }

    /**
     * The BookInfo extra marks the book as paid-for with the given feeType; in these tests feeType
     * 1 leads to buying per chapter and 0 to buying the whole book.
     */
    private static BookCatalogActivity catalogue(int bookId, int feeType, int chapters) {
        BookInfo book = new BookInfo();
        book.bookId = bookId;
        book.bookName = "书" + bookId;
        book.isFee = 1;
        book.feeType = feeType;
        book.priceCoin = 200;
        BookCatalogActivity screen = Robolectric.buildActivity(BookCatalogActivity.class,
                new Intent(App.getInstance(), BookCatalogActivity.class).putExtra("BookInfo", book)).setup().get();
        // The chapter list loads asynchronously, so rows are read only once the adapter holds
        // exactly the expected count.
        Wait.until(() -> adapter(screen).getData().size() == chapters);
        return screen;
    }

    private static boolean locked(Activity a, int position) {
        return row(a, position).findViewById(R.id.iv_lock).getVisibility() == View.VISIBLE;
    }

    private static void opensReader(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void chaptersAreBoughtOneByOneThenAutomatically() {
        BookCatalogActivity screen = catalogue(1002, 1, 4);
        assertTrue(!locked(screen, 1) && locked(screen, 2) && locked(screen, 3));
        row(screen, 0).performClick();
        opensReader(screen);

        // Buying row 2 while unpaid is refused, yet the auto-buy choice for book 1002 and user
        // 10001 is stored anyway.
        row(screen, 2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitToast("乐豆不足,请充值");
        assertTrue(AutoBuyDao.getInstance(screen).isAutoBuy("1002", "10001"));

        server.setPaid(true);
        // With auto-buy stored, row 3 is bought with no confirm dialog. The reopened list shows
        // row 3 unlocked while row 2 stays locked.
        row(screen, 3).performClick();
        waitToast("购买成功");
        opensReader(screen);
        BookCatalogActivity again = catalogue(1002, 1, 4);
        assertTrue(locked(again, 2) && !locked(again, 3));
    }

    @Test
    public void aWholeBookIsBoughtFromALockedChapter() {
        BookCatalogActivity screen = catalogue(1003, 0, 3);
        assertTrue(!locked(screen, 0) && locked(screen, 1));
        row(screen, 1).performClick();
        // For a feeType 0 book, confirming on a locked chapter buys the whole book, which is why
        // rows 1 and 2 are both unlocked afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitToast("乐豆不足,请充值");

        server.setPaid(true);
        AccountManager.getInstance().getAccount().setBalance(5000);
        row(screen, 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitToast("购买成功");
        opensReader(screen);
        BookCatalogActivity again = catalogue(1003, 0, 3);
        assertTrue(!locked(again, 1) && !locked(again, 2));
    }
}
