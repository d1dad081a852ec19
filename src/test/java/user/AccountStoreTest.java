/*
 * Checks that a saved account is written to persistent storage: it is still found once the
 * singletons are reset, and clearAccount removes both the saved user id and the account held in
 * memory.
 */
package user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavivex.android.ILYReader.bean.Account;

import bookmark.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    @Before
    public void setUp() {
        Singletons.reset();
    }

    @Test
    public void savedAccountIsReadBackAfterRestartAndCleared() {
        Account account = new Account();
        account.setUserId("10001");
        account.setNickname("读书人");
        AccountManager.getInstance().saveAccount(account);

        // 进程重启：单例与内存中的帐户都清空，从偏好设置读回
        Singletons.reset();
        AccountManager manager = AccountManager.getInstance();
        assertTrue(manager.isLoggedIn());
        assertEquals("10001", manager.getSavedUserId());
        assertEquals("读书人", manager.getAccount().getNickname());

        // Clearing must also drop the stored copy, so getSavedUserId goes back to null along with
        // getAccount.
        manager.clearAccount();
        assertNull(manager.getSavedUserId());
        assertNull(manager.getAccount());
    }
}
