/*
 * Runs each login path against a StubServer, starting every test logged out on FastLoginActivity.
 * loggedIn() counts a login only when the saved user id is 10001, the account the server returns
 * for 13800000001. Screens helpers type into fields, tap views, follow started screens and wait
 * for toasts. Later steps rely on server state built earlier in the same test, such as the
 * password reset made before the later password logins.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.activity.Screens.follow;
import static com.quavivex.android.ILYReader.activity.Screens.passwordLogin;
import static com.quavivex.android.ILYReader.activity.Screens.tap;
import static com.quavivex.android.ILYReader.activity.Screens.type;
import static com.quavivex.android.ILYReader.activity.Screens.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.AppConfig;
import bookmark.Wait;
import server.StubServer;
import user.AccountManager;

/** SMS, password, third-party and visitor login, register and reset password, from the SMS login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;
    private FastLoginActivity fast;

    @Before
    public void open() {
        server = StubServer.start();
        Screens.login(false);
        fast = Robolectric.buildActivity(FastLoginActivity.class).setup().get();
    }

    @After
    public void close() {
        server.stop();
    }

    private static boolean loggedIn() {
        return "10001".equals(AccountManager.getInstance().getSavedUserId());
    }

    @Test
    public void smsCodeThenLogin() {
        // The login button is not clickable until a phone number and a code are typed. A ten-digit
        // number is rejected on get-code with a toast.
        assertFalse(fast.findViewById(R.id.login_btn).isClickable());
        type(fast, R.id.login_phone_et, "1380000000");
        tap(fast, R.id.get_code_tv);
        waitToast("手机号码输入有误，请重新输入");

        type(fast, R.id.login_phone_et, "13800000001");
        tap(fast, R.id.get_code_tv);
        waitToast("验证码已发送，请注意查收!");
        // Advancing the looper clock by one second lets the countdown start and show its label.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, fast.findViewById(R.id.time_code_tv).getVisibility());

        // A four-digit code already makes the button clickable; it is the server that refuses 1234
        // and accepts 123456.
        type(fast, R.id.register_code_et, "1234");
        assertTrue(fast.findViewById(R.id.login_btn).isClickable());
        tap(fast, R.id.login_btn);
        waitToast("验证码错误");
        assertFalse(loggedIn());
        type(fast, R.id.register_code_et, "123456");
        tap(fast, R.id.login_btn);
        Wait.until(() -> fast.isFinishing());
        assertTrue(loggedIn());
        assertEquals("读书人", AccountManager.getInstance().getAccount().getNickname());
    }

    @Test
    public void aDoubleTapOnGetCodeCountsDownOnce() {
        type(fast, R.id.login_phone_et, "13800000001");
        tap(fast, R.id.get_code_tv);
        // The second tap comes right after the first. Two toasts appear, but one second later the
        // label reads 59, as a single countdown from 60 would show.
        tap(fast, R.id.get_code_tv);
        Wait.until(() -> ShadowToast.shownToastCount() == 2);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("59秒后重新发送", ((TextView) fast.findViewById(R.id.time_code_tv)).getText().toString());
    }

    @Test
    public void passwordLoginRegisterAndReset() {
        tap(fast, R.id.tv_password_login);
        LoginActivity login = follow(fast, LoginActivity.class);

        tap(login, R.id.forget_psw_tv);
        ForgetPasswordActivity forget = follow(login, ForgetPasswordActivity.class);
        type(forget, R.id.register_phone_et, "13800000001");
        tap(forget, R.id.get_code_tv);
        waitToast("验证码已发送，请注意查收!");
        type(forget, R.id.register_code_et, "123456");
        // The new password must be 6 to 32 digits or letters, so abc is refused and abc12345
        // becomes the password for 13800000001.
        type(forget, R.id.register_psw_et, "abc");
        tap(forget, R.id.register_btn);
        waitToast("密码必须是6-32位数字或字母");
        type(forget, R.id.register_psw_et, "abc12345");
        tap(forget, R.id.register_btn);
        Wait.until(() -> forget.isFinishing());
        waitToast("修改成功");

        tap(login, R.id.register_now_tv);
        RegisterActivity register = follow(login, RegisterActivity.class);
        type(register, R.id.register_phone_et, "17712345098");
        type(register, R.id.register_code_et, "123456");
        type(register, R.id.register_psw_et, "Reg2024ok");
        // The terms checkbox is toggled off and back on; while it is off, register_btn is not
        // clickable.
        tap(register, R.id.btn_read_rule);
        assertFalse("terms must be accepted", register.findViewById(R.id.register_btn).isClickable());
        tap(register, R.id.btn_read_rule);
        tap(register, R.id.register_btn);
        // A successful registration finishes both the register screen and the password-login
        // screen, and saves a new user id other than 10001.
        Wait.until(() -> register.isFinishing() && login.isFinishing());
        waitToast("注册成功");
        String registered = AccountManager.getInstance().getSavedUserId();
        assertNotEquals("10001", registered);

        // The new account logs in with its password. The old 123456 for 13800000001 is refused
        // because the reset above changed it to abc12345.
        Wait.until(passwordLogin("17712345098", "Reg2024ok")::isFinishing);
        assertEquals(registered, AccountManager.getInstance().getSavedUserId());
        passwordLogin("13800000001", "123456");
        waitToast("账号或密码错误");
        assertFalse(loggedIn());
        Wait.until(passwordLogin("13800000001", "abc12345")::isFinishing);
        assertTrue(loggedIn());
    }

    @Test
    public void qqLoginAndCancelledWeixinLogin() {
        // With no platform info set for Weixin, the third-party screen finishes at once without a
        // login.
        tap(fast, R.id.iv_weixin);
        LoginByThirdActivity weixin = follow(fast, LoginByThirdActivity.class);
        assertTrue("a cancelled sign-in closes", weixin.isFinishing());
        assertFalse(loggedIn());

        Map<String, String> qq = new HashMap<>();
        qq.put("openid", "QQ10001");
        qq.put("accessToken", "token");
        qq.put("name", "企鹅");
        qq.put("gender", "女");
        // The QQ platform info set on UMShareAPI feeds the login. The gender 女 is expected to
        // become sex 2, and the nickname arrives later, hence the wait.
        UMShareAPI.setPlatformInfo(SHARE_MEDIA.QQ, qq);
        tap(fast, R.id.iv_tengxun);
        LoginByThirdActivity third = follow(fast, LoginByThirdActivity.class);
        Wait.until(() -> third.isFinishing() && fast.isFinishing());
        assertTrue(loggedIn());
        assertEquals(2, AccountManager.getInstance().getAccount().getSex());
        Wait.until(() -> "企鹅".equals(AccountManager.getInstance().getAccount().getNickname()));
    }

    @Test
    public void visitorLoginAndTheReportOfAFailedOne() {
        tap(fast, R.id.tv_visitor_login);
        LoginByThirdActivity visitor = follow(fast, LoginByThirdActivity.class);
        Wait.until(() -> visitor.isFinishing() && fast.isFinishing());
        assertTrue(loggedIn());

        Screens.login(false);
        // A server started and then stopped leaves a URL with nothing listening. Pointing
        // AppConfig.SERVER_PROPERTY at it makes the visitor login fail with a toast and no saved
        // account.
        StubServer gone = StubServer.start();
        gone.stop();
        System.setProperty(AppConfig.SERVER_PROPERTY, gone.url());
        FastLoginActivity login = Robolectric.buildActivity(FastLoginActivity.class).setup().get();
        tap(login, R.id.tv_visitor_login);
        follow(login, LoginByThirdActivity.class);
        waitToast("登录失败");
        assertFalse(loggedIn());
    }
}
