/*
 * Checks postScore when no account is held in memory. The score must still be sent for the given
 * user id, and that user's account must be fetched from StubServer. An UPLOAD_SCORE broadcast
 * carrying a ScoreResult must also go out. After each test the account is cleared and the server
 * stopped.
 */
package user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.ScoreResult;

import bookmark.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    private StubServer server;

    @Before
    public void startServer() {
        // no account an earlier test class left
        Singletons.reset();
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        AccountManager.getInstance().clearAccount();
        server.stop();
    }

    @Test
    public void postScoreWithNoAccountLoadedRefreshesTheGivenUser() throws Exception {
        // Makes sure the call below starts with no account in memory.
        AccountManager.getInstance().clearAccount();
        AccountManager.getInstance().postScore("10001", 7, "SIGN_IN", "0");

        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s. Each round runs the tasks queued on Robolectric's main looper, so
        // results posted to the main thread get to run.
        while (AccountManager.getInstance().getAccount() == null) {
            if (System.currentTimeMillis() > end) {
                fail("account not refreshed");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Account account = AccountManager.getInstance().getAccount();
        assertEquals("10001", account.getUserId());
        // The refreshed account must show today's sign-in.
        assertEquals(1, account.getIsSigninToday());
        boolean scoreSent = false;
        // Scans every broadcast Robolectric recorded; the last UPLOAD_SCORE intent decides the
        // result.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("UPLOAD_SCORE".equals(intent.getAction())) {
                scoreSent = intent.getSerializableExtra("ScoreResult") instanceof ScoreResult;
            }
        }
        assertTrue(scoreSent);
    }
}
