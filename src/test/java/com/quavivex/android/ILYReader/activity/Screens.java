package com.quavivex.android.ILYReader.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.Account;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import bookmark.Singletons;
import bookmark.Wait;
import user.AccountManager;

/** Small steps the account screen tests share: type, tap, follow the started screen, wait for a toast. */
final class Screens {
    private Screens() {
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Builds the screen that {@code from} started last, checking its class. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void waitToast(String text) {
        Wait.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A fresh account manager on this test's application, logged in as the data's account (or no one). */
    static void login(boolean loggedIn) {
        Singletons.reset();
        if (loggedIn) {
            Account account = new Account();
            account.setUserId("10001");
            account.setNickname("读书人");
            account.setSex(1);
            account.setScore(30);
            AccountManager.getInstance().saveAccount(account);
        } else {
            AccountManager.getInstance().clearAccount();
        }
    }

    /** Signs out, then signs in on the password screen with this phone and password; returns that screen. */
    static LoginActivity passwordLogin(String phone, String password) {
        login(false);
        ShadowToast.reset();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(screen, R.id.login_phone_et, phone);
        type(screen, R.id.login_psw_et, password);
        tap(screen, R.id.login_btn);
        return screen;
    }
}
