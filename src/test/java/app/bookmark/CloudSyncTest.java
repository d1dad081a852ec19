/*
 * Robolectric tests that drive shelf, in-book bookmark and reading-note synchronisation against a
 * StubServer started before each test and stopped after it. Each test writes local records, starts
 * an asynchronous push, pull, download or fetch, then polls with Wait.until for the resulting
 * state before asserting. The assertions treat status -1 as not yet synced and 1 as held by the
 * server. Pointing AppConfig.SERVER_PROPERTY at a port with no listener simulates being offline,
 * and the two offline note tests point it back at server.url() before syncing again.
 */
package app.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.google.gson.Gson;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.BookDigests;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.callback.TaskListener;

import app.util.AppConfig;
import bookmark.BookMarkDB;
import bookmark.BookMarkDao;
import bookmark.ShelfStoreTest;
import bookmark.Singletons;
import bookmark.Wait;
import server.StubServer;
import user.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private static final String UID = "10001";
    private StubServer server;

    @Before
    public void setUp() {
        // Clearing cached singletons first stops getInstance from returning a store bound to an
        // earlier test's application and database.
        Singletons.reset();
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** 拉取书架，等到完成 */
    private static void pullShelf() {
        // The asynchronous pull becomes a sequential step: the wait ends only when onFinish sets
        // the flag.
        final AtomicBoolean done = new AtomicBoolean();
        SystemBookMarkSync.getInstance().pullFromServer(UID, new TaskListener() {
            public void onStart() {
            }

            public void onError(Exception ex) {
                throw new AssertionError(ex);
            }

            public void onFinish() {
                done.set(true);
            }
        });
        Wait.until(done::get);
    }

    @Test
    public void shelfBooksArePushedAndPulledBackOnAnotherDevice() {
        Account account = new Account();
        account.setUserId(UID);
        // Saves an account for the same user the shelf record belongs to.
        AccountManager.getInstance().saveAccount(account);
        final BookMarkDao dao = BookMarkDao.getInstance(App.getInstance());
        dao.insert(BookMark.getStruct(ShelfStoreTest.book(1001, "山河远行"), "1", UID));

        App.uploadBookmarks();
        // 上传在后台线程中进行；用另一个连接读取，不与它共用会被关闭的数据库
        final BookMarkDB db = BookMarkDB.getInstance(App.getInstance());
        // The upload is done once the row's status turns 1. The server-assigned bookmark id is
        // then kept to compare with the pulled copy.
        Wait.until(() -> db.findRecord("1001", UID).getStatus() == 1);
        String serverId = db.findRecord("1001", UID).getBookmarkID();
        assertFalse(serverId == null || serverId.isEmpty());

        // Deleting the record locally mimics a second device without the book, so only the pull
        // can bring it back.
        dao.deleteByContent(dao.findByContentAndUser("1001", UID));
        pullShelf();
        List<BookMark> shelf = dao.queryByUser(UID);
        assertEquals(1, shelf.size());
        assertEquals("1001", shelf.get(0).getContentID());
        assertEquals("山河远行", shelf.get(0).getContentName());
        // The pulled record keeps the server's id and the synced status rather than getting fresh
        // local values.
        assertEquals(serverId, shelf.get(0).getBookmarkID());
        assertEquals(1, shelf.get(0).getStatus());
    }

    @Test
    public void pullDropsSyncedBooksGoneFromServerButKeepsUnsyncedOnes() {
        BookMarkDao dao = BookMarkDao.getInstance(App.getInstance());
        // Status 1 with a bookmark id marks a record the server once held. This server has none,
        // so the pull removes it.
        BookMark removedElsewhere = BookMark.getStruct(ShelfStoreTest.book(1001, "山河远行"), "1", UID);
        removedElsewhere.setStatus(1);
        removedElsewhere.setBookmarkID("777");
        dao.insert(removedElsewhere);
        // Left at the default status -1 and never uploaded, so the pull must keep it.
        dao.insert(BookMark.getStruct(ShelfStoreTest.book(1002, "星海信使"), "1", UID));

        pullShelf();
        assertNull(dao.findByContentAndUser("1001", UID));
        assertEquals(-1, dao.findByContentAndUser("1002", UID).getStatus());
    }

    @Test
    public void pullWithoutServerReportsErrorAndKeepsShelf() {
        BookMarkDao dao = BookMarkDao.getInstance(App.getInstance());
        BookMark synced = BookMark.getStruct(ShelfStoreTest.book(1001, "山河远行"), "1", UID);
        synced.setStatus(1);
        dao.insert(synced);
        // 服务器不可达（端口1无人监听）
        System.setProperty(AppConfig.SERVER_PROPERTY, "http://127.0.0.1:1");

        final AtomicBoolean failed = new AtomicBoolean();
        // Only onError is recorded here. The test waits for it, then checks that the failed pull
        // did not clear the local shelf.
        SystemBookMarkSync.getInstance().pullFromServer(UID, new TaskListener() {
            public void onStart() {
            }

            public void onError(Exception ex) {
                failed.set(true);
            }

            public void onFinish() {
            }
        });
        Wait.until(failed::get);
        assertEquals(1, dao.queryByUser(UID).size());
    }

    @Test
    public void inBookBookmarksArePushedAndDownloadedAgain() {
        // Fully qualified because the BookMarkManager of this package is used below for syncing.
        // This reader manager loads the user's marks for the book before one is added.
        bookmark.reader.BookMarkManager reader = bookmark.reader.BookMarkManager.getInstance();
        reader.loadBookMarks(UID, "1001");
        BookMark mark = new BookMark();
        mark.setUserID(UID);
        mark.setContentID("1001");
        mark.setBookmarkType(1);
        mark.setChapterID(1);
        mark.setPosition(40);
        mark.setBookmarkName("渡口的老船夫说");
        reader.addBookMark(mark);

        final AtomicBoolean synced = new AtomicBoolean();
        // The same-package manager pushes the reader's mark, and its callback flags completion.
        BookMarkManager.getInstance().syncBookMarks(UID, "1001", () -> synced.set(true));
        Wait.until(synced::get);

        final BookMarkDB db = BookMarkDB.getInstance(App.getInstance());
        assertEquals(1, db.getBookmarksForContent(UID, "1001").get(0).getStatus());
        // Wiping the local table leaves the download as the only source, so the asserted name,
        // chapter and position prove a round trip through the server.
        db.deleteAll();
        BookMarkManager.getInstance().downloadBookMarks(UID, "1001");
        Wait.until(() -> db.getBookmarksForContent(UID, "1001").size() == 1);
        BookMark back = db.getBookmarksForContent(UID, "1001").get(0);
        assertEquals("渡口的老船夫说", back.getBookmarkName());
        assertEquals(1, back.getChapterID());
        assertEquals(40, back.getPosition());
        assertEquals(1, back.getStatus());
    }

    @Test
    public void readingNotesAreSyncedAndFetchedBack() {
        final DigestManager digests = DigestManager.getInstance(App.getInstance());
        // Built from JSON so the note carries status -1 and action -1, like a note never sent,
        // before insertDigest stores it locally.
        BookDigests note = new Gson().fromJson("{\"contentId\":\"1001\",\"chaptersId\":1,\"position\":5,\"count\":8,"
                + "\"userID\":\"" + UID + "\",\"content\":\"渡口的老船夫说\",\"msg\":\"好句\",\"action\":-1,\"status\":-1}",
                BookDigests.class);
        digests.insertDigest(note, false);

        digests.syncDigests(UID, "1001");
        // Sync has finished when no note for this user and book is pending. A server id made only
        // of digits shows that the server assigned one.
        Wait.until(() -> digests.getPendingDigests(UID, "1001").isEmpty());
        assertTrue(digests.getDigestsByContent(UID, "1001").get(0).getServerId().matches("\\d+"));

        // Emptying the local notes means fetchDigests must bring this note back from the server.
        digests.clearDigests();
        digests.fetchDigests(UID, "1001");
        Wait.until(() -> digests.getDigestsByContent(UID, "1001").size() == 1);
        BookDigests back = digests.getDigestsByContent(UID, "1001").get(0);
        assertEquals("好句", back.getMsg());
        assertEquals("渡口的老船夫说", back.getContent());
        assertEquals(5, back.getPosition());
        assertEquals(8, back.getCount());
        assertTrue(back.getServerId() != null);
    }

    @Test
    public void aNoteWrittenOfflineIsShownAndAddedAtTheNextSync() {
        final DigestManager digests = DigestManager.getInstance(App.getInstance());
        // Even with the server unreachable, addDigest still lists the note locally.
        System.setProperty(AppConfig.SERVER_PROPERTY, "http://127.0.0.1:1");
        digests.addDigest(BookDigests.newDigest("1001", 1, 5, UID, "渡口的老船夫说", "好句"));
        Wait.until(() -> digests.getDigestsByContent(UID, "1001").size() == 1);

        // Pointing back at the stub server lets the pending note be added at the next sync.
        System.setProperty(AppConfig.SERVER_PROPERTY, server.url());
        digests.syncDigests(UID, "1001");
        Wait.until(() -> digests.getPendingDigests(UID, "1001").isEmpty());
        assertTrue(digests.getDigestsByContent(UID, "1001").get(0).getServerId().matches("\\d+"));
    }

    @Test
    public void aNoteDeletedOfflineIsDeletedOnTheServerAtTheNextSync() throws Exception {
        final DigestManager digests = DigestManager.getInstance(App.getInstance());
        digests.insertDigest(new Gson().fromJson("{\"contentId\":\"1001\",\"chaptersId\":1,\"position\":5,\"count\":8,"
                + "\"userID\":\"" + UID + "\",\"content\":\"渡口的老船夫说\",\"msg\":\"好句\",\"action\":-1,\"status\":-1}",
                BookDigests.class), false);
        digests.syncDigests(UID, "1001");
        Wait.until(() -> digests.getPendingDigests(UID, "1001").isEmpty());
        assertTrue(notesOnServer().contains("好句"));

        System.setProperty(AppConfig.SERVER_PROPERTY, "http://127.0.0.1:1");
        // Removing the note while offline leaves exactly one pending entry: the removal still to
        // be sent.
        digests.removeDigest(digests.getDigestsByContent(UID, "1001").get(0));
        Wait.until(() -> digests.getPendingDigests(UID, "1001").size() == 1);

        System.setProperty(AppConfig.SERVER_PROPERTY, server.url());
        digests.syncDigests(UID, "1001");
        Wait.until(() -> digests.getPendingDigests(UID, "1001").isEmpty());
        // notesOnServer queries the server directly, so the text being absent proves the delete
        // reached it and not only the local store.
        assertFalse(notesOnServer().contains("好句"));
    }

    /** 服务器上此用户此书的笔记 */
    private String notesOnServer() throws Exception {
        // A synchronous OkHttp call to the stub's note search endpoint. The raw body is returned
        // as a string for a contains check.
        return OkHttpUtils.post(server.url() + "/app/note/search").params("userId", UID).params("bookId", "1001")
                .execute().body().string();
    }
}
