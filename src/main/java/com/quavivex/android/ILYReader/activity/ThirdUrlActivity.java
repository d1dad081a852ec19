/*
 * Shows a web page in a WebView. The address and the action bar title come from the URL and TITLE
 * extras that start puts into the intent. The address passes through AppConfig.serverUrl before it
 * is loaded.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseActivity;

import app.util.AppConfig;

/**
 * 外链网页：标题栏显示标题，页面内打开链接
 */
public class ThirdUrlActivity extends BaseActivity {

    /**
     * Intent extra keys: start writes them, and createActionBarView and createContentView read
     * them back.
     */
    public static final String URL = "URL";
    public static final String TITLE = "TITLE";

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, ThirdUrlActivity.class);
        intent.putExtra(URL, url);
        intent.putExtra(TITLE, title);
        context.startActivity(intent);
    }

    /**
     * 充值页调用的形式；两个整数参数不影响页面
     */
    public static void start(Context context, String url, String title, int requestCode, int type) {
        // requestCode and type are dropped, and the page opens with startActivity, so no result
        // comes back to the caller.
        start(context, url, title);
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View actionBarView = mInflater.inflate(R.layout.base_actionbar_return, null);
        ((TextView) actionBarView.findViewById(R.id.tv_title)).setText(getIntent().getStringExtra(TITLE));
        actionBarView.findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return actionBarView;
    }

    @Override
    protected View createContentView(ViewGroup parent, Bundle savedInstanceState) {
        // The layout's root must be a WebView or this cast fails; attachToRoot false leaves adding
        // the view to BaseActivity.
        WebView webView = (WebView) mInflater.inflate(R.layout.activity_third_url, parent, false);
        // Setting any WebViewClient makes the WebView load clicked links itself instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AppConfig.serverUrl(getIntent().getStringExtra(URL)));
        return webView;
    }
}
