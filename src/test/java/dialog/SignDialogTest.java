/*
 * Drives SignDialog against StubServer. With a saved account, the dialog is shown and the test
 * waits for the streak text and day score labels that the server answers with. After the front
 * side is checked, clicking sign-in must show the score got, and the stored account is then
 * refreshed. Singletons are reset and a server started before each test, and the server is stopped
 * after it.
 */
package dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.Account;

import bookmark.Singletons;
import bookmark.Wait;
import server.StubServer;
import user.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignDialogTest {
    private StubServer server;

    @Before
    public void setUp() {
        Singletons.reset();
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheStreakAndSigningInTurnsToTheScoreGot() {
        Account account = new Account();
        account.setUserId("10001");
        AccountManager.getInstance().saveAccount(account);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SignDialog dialog = new SignDialog(activity);
        dialog.show();

        // 服务器：已连续签到 2 天，首日 5 书券，每天多 5，上限 50
        TextView desc = dialog.findViewById(R.id.tv_sing_des);
        // The text is filled in only after the server answers, so the test waits until it is
        // non-empty.
        Wait.until(() -> desc.getText().length() > 0);
        // 15 is the third consecutive day: 5 on the first day plus 5 for each of the two days
        // after it.
        assertEquals("已经连续签到 2 天，今日送您 15 书券", desc.getText().toString());
        assertEquals("10", ((TextView) dialog.findViewById(R.id.tv_score_day1)).getText().toString());
        assertEquals("30", ((TextView) dialog.findViewById(R.id.tv_score_day5)).getText().toString());
        // The front side of the dialog stays visible until the user signs in.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_sign_front).getVisibility());

        dialog.findViewById(R.id.btn_sign_now).performClick();
        TextView score = dialog.findViewById(R.id.tv_score);
        // The score appears only after the sign-in request returns.
        Wait.until(() -> "15".equals(score.getText().toString()));
        // the account is fetched again after the score is shown
        Wait.until(() -> AccountManager.getInstance().getAccount().getSigninNum() == 3);
    }
}
