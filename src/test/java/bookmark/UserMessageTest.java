package bookmark;

import static org.junit.Assert.assertEquals;

import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.MyMessageBean;

import user.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserMessageTest {

    @Before
    public void setUp() {
        Singletons.reset();
    }

    private static MyMessageBean message(String user, String title) {
        MyMessageBean m = new MyMessageBean();
        m.userId = user;
        m.msgTitle = title;
        m.msgContent = title + "的内容";
        m.createTime = "2026-12-16 10:00:00";
        return m;
    }

    @Test
    public void messagesAreListedNewestFirstAndOneIsMarkedRead() {
        Account account = new Account();
        account.setUserId("u1");
        AccountManager.getInstance().saveAccount(account);
        UserMessageDao dao = UserMessageDao.getInstance(App.getInstance());
        dao.insert(message("u1", "更新提醒"));
        dao.insert(message("u1", "活动通知"));
        dao.insert(message("u2", "别人的消息"));

        List<MyMessageBean> list = dao.queryAll();
        assertEquals(2, list.size());
        assertEquals("活动通知", list.get(0).msgTitle);
        assertEquals(2, dao.countUnread());

        MyMessageBean tapped = list.get(0);
        tapped.state = 1;
        dao.update(tapped);
        list = dao.queryAll();
        assertEquals(1, dao.countUnread());
        assertEquals(1, list.get(0).state);
        assertEquals("更新提醒", list.get(1).msgTitle);
        assertEquals(0, list.get(1).state);
    }
}
