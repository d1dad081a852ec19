package com.quavivex.android.ILYReader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quavivex.android.ILYReader.base.MainActivity;

/**
 * 欢迎页：SplashActivity 之后打开主界面
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
