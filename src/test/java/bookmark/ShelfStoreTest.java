/*
 * Robolectric tests of the shelf store BookMarkDao. Records are kept per user id, with "000000"
 * acting as the guest, listed with the most recently read first, deleted per user, and a book
 * stored twice for one user is listed once. book builds the BookInfo fixture that CloudSyncTest
 * also uses.
 */
package bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.BookMark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShelfStoreTest {
    private BookMarkDao dao;

    @Before
    public void setUp() {
        Singletons.reset();
        dao = BookMarkDao.getInstance(App.getInstance());
    }

    /**
     * Fixed author, order flag, limit type 1 and source type "6" let the tests check that each
     * field survives a store round trip; the string "6" reads back as the number 6.
     */
    public static BookInfo book(int id, String name) {
        BookInfo info = new BookInfo();
        info.bookId = id;
        info.bookName = name;
        info.author = "林远";
        info.coverPath = "http://img.bookstore.example/cover/" + id + ".png";
        info.filePath = "http://files.bookstore.example/" + id + ".epub";
        info.isOrder = true;
        info.limitType = 1;
        info.sourceType = "6";
        return info;
    }

    private static List<String> ids(List<BookMark> marks) {
        List<String> ids = new ArrayList<>();
        for (BookMark m : marks) {
            ids.add(m.getContentID());
        }
        return ids;
    }

    @Test
    public void shelfBooksAreListedPerUserAndForTheGuest() {
        dao.insert(BookMark.getStruct(book(1001, "山河远行"), "1", "u1"));
        dao.insert(BookMark.getStruct(book(1002, "星海信使"), "1", "000000"));
        dao.insert(BookMark.getStruct(book(1003, "夜航"), "1", "u2"));

        // Each user sees only their own book, and the guest id behaves like any other user id in
        // queries.
        assertEquals(List.of("1001"), ids(dao.queryByUser("u1")));
        assertEquals(List.of("1002"), ids(dao.queryByUser("000000")));

        // 书架打开书籍所需的字段都能读回
        BookMark read = dao.findByContentAndUser("1001", "u1");
        assertEquals("山河远行", read.getContentName());
        assertEquals("http://img.bookstore.example/cover/1001.png", read.getLogoUrl());
        assertEquals("http://files.bookstore.example/1001.epub", read.getFilePath());
        assertTrue(read.getIsOrder());
        assertEquals(1, (int) read.limitType);
        assertEquals(6, read.getSourceType());
        // A freshly built record reads back with status -1, meaning not yet synced.
        assertEquals(-1, read.getStatus());
    }

    @Test
    public void recentlyReadBookComesFirstAndDeletionKeepsOtherUsersBooks() {
        BookMark older = BookMark.getStruct(book(1001, "山河远行"), "1", "u1");
        older.setRecentReadTime("2026-12-01 08:00:00");
        dao.insert(older);
        BookMark newer = BookMark.getStruct(book(1002, "星海信使"), "1", "u1");
        newer.setRecentReadTime("2026-12-02 08:00:00");
        dao.insert(newer);
        dao.insert(BookMark.getStruct(book(1001, "山河远行"), "1", "000000"));
        // Later read time comes first: newer was read a day after older, so it is listed first.
        assertEquals(List.of("1002", "1001"), ids(dao.queryByUser("u1")));

        BookMark reopened = dao.findByContentAndUser("1001", "u1");
        reopened.setRecentReadTime("2026-12-03 08:00:00");
        // Updating the read time on reopening moves the book to the front.
        dao.update(reopened);
        assertEquals(List.of("1001", "1002"), ids(dao.queryByUser("u1")));

        // The guest's copy of the same book survives, because deletion matches the user as well as
        // the content.
        dao.deleteByContent(reopened);
        assertNull(dao.findByContentAndUser("1001", "u1"));
        assertEquals(List.of("1001"), ids(dao.queryByUser("000000")));
    }

    @Test
    public void duplicateRecordsOfOneBookShrinkToOne() {
        dao.insert(BookMark.getStruct(book(1001, "山河远行"), "1", "u1"));
        dao.insert(BookMark.getStruct(book(1001, "山河远行"), "1", "u1"));
        // Both inserts are accepted. The lookup runs before the count, which then shows a single
        // record for the book and user.
        dao.findByContentAndUser("1001", "u1");
        assertEquals(1, dao.queryByUser("u1").size());
    }
}
