/*
 * Opens the main screen at once when the stored APP_PRIVACY flag is false. While the flag is true
 * or was never written, it shows PrivacyDialog and opens the main screen only when the dialog runs
 * its Runnable.
 */
package com.quavivex.android.ILYReader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quavivex.android.ILYReader.base.MainActivity;

import app.util.PreferenceUtils;
import dialog.PrivacyDialog;

/**
 * 欢迎页：SplashActivity 之后打开主界面；未同意隐私协议时先弹出协议框
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((boolean) PreferenceUtils.getPreference(this, "APP_PRIVACY", true)) {
            new PrivacyDialog(this, new Runnable() {
                @Override
                public void run() {
                    openMain();
                }
            }).show();
            // Returning here keeps this activity alive behind the dialog until openMain runs.
            return;
        }
        openMain();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the welcome screen, so Back from the main screen does not return to it.
        finish();
    }
}
