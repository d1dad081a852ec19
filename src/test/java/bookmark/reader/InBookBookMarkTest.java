package bookmark.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.BookMark;

import bookmark.BookMarkDB;
import bookmark.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InBookBookMarkTest {

    @Before
    public void setUp() {
        Singletons.reset();
    }

    /** 阅读页上的书签：章节2，页首字符100 */
    private static BookMark pageMark() {
        BookMark mark = new BookMark();
        mark.setUserID("u1");
        mark.setContentID("1001");
        mark.setBookmarkType(1);
        mark.setChapterID(2);
        mark.setPosition(100);
        mark.setBookmarkName("渡口的老船夫说");
        return mark;
    }

    @Test
    public void bookmarkIsAddedFoundAndRemoved() {
        BookMarkManager manager = BookMarkManager.getInstance();
        manager.loadBookMarks("u1", "1001");
        assertFalse(manager.hasBookMark(2, 100, 200));

        assertTrue(manager.addBookMark(pageMark()));
        assertTrue(manager.hasBookMark(2, 100, 200));
        assertFalse(manager.hasBookMark(3, 100, 200));

        // 重新打开书：书签从数据库读回
        manager.release();
        manager = BookMarkManager.getInstance();
        manager.loadBookMarks("u1", "1001");
        assertEquals(1, manager.getBookMarks().size());
        assertEquals("渡口的老船夫说", manager.getBookMarks().get(0).getBookmarkName());
        assertTrue(manager.hasBookMark(2, 100, 200));

        assertTrue(manager.removeBookMark(pageMark()));
        assertFalse(manager.hasBookMark(2, 100, 200));
        manager.release();
        manager = BookMarkManager.getInstance();
        manager.loadBookMarks("u1", "1001");
        assertEquals(0, manager.getBookMarks().size());
        // 删除只是软删除，等待同步到云端
        assertEquals(1, BookMarkDB.getInstance(App.getInstance()).getDeletedBookmarksForContent("u1", "1001").size());
    }
}
