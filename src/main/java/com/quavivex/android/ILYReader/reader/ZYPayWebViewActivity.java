/*
 * Shows a payment web page in a WebView that is built in code, and is started for a result with
 * REQUEST_CODE_PAY. onCreate loads the URL given in the launch extra through AppConfig.serverUrl,
 * so mWebView must already exist from initWebView via createContentView. The page can end the
 * screen in three ways: loading a URL containing both "showSuccPage" and "orderId=" sets RESULT_OK
 * and finishes; a "navigateBack" message over the woBrowser bridge finishes with no result set;
 * sms: links are handed to the messaging app instead. The loading indicator is shown on each page
 * start and hidden on finish unless that load reported an error.
 */
package com.quavivex.android.ILYReader.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseActivity;
import app.util.AppConfig;
import app.util.Logger;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ZYPayWebViewActivity extends BaseActivity{

	private static final String EXTRA_NAME_WEB_URL = "EXTRA_NAME_WEB_URL";
	/**
	 * Callers match this code in onActivityResult; RESULT_OK means the success page was reached.
	 */
	public static final int REQUEST_CODE_PAY = 2001;
	private WebView mWebView;
	protected FrameLayout contentFrameLayout;
	protected ProgressBar mBgLoadingView;
	private String mWebUrl;
	private boolean isInit = false;
	private boolean isReceivedError = false;

	/**
	 * Needs an Activity because the result is delivered through startActivityForResult.
	 */
	public static void launch(Activity ctx, String webUrl){
		Intent intent = new Intent(ctx, ZYPayWebViewActivity.class);
		intent.putExtra(EXTRA_NAME_WEB_URL, webUrl);
		ctx.startActivityForResult(intent, REQUEST_CODE_PAY);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mWebUrl = getIntent().getStringExtra(EXTRA_NAME_WEB_URL);
		// mWebView is only created in initWebView, so this relies on createContentView having run
		// during super.onCreate.
		mWebView.loadUrl(AppConfig.serverUrl(mWebUrl));
	}
	
	@Override
	protected View createContentView(ViewGroup root, Bundle savedInstanceState) {
		View contentView = View.inflate(this, R.layout.scoredetailwebview, null);
		contentFrameLayout = contentView.findViewById(R.id.activity_content_lay2);
		mBgLoadingView = contentView.findViewById(R.id.bg_loading);		
		initWebView();
		contentFrameLayout.addView(mWebView);
		return contentView;
	}
	 
	@Override
	protected View createActionBarView(Bundle savedInstanceState) {
		return null;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(){
		mWebView = new WebView(this);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		WebSettings setting = mWebView.getSettings();
		mWebView.setWebViewClient(new PayWebViewClient());
		// Cache and history are cleared, and LOAD_NO_CACHE is set below, so every launch fetches
		// the payment page afresh.
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onReceivedTitle(WebView view, String title) {
				TextUtils.isEmpty(title);
				super.onReceivedTitle(view, title);
			}
			
			
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(params);
		mWebView.setHapticFeedbackEnabled(false);
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		setting.setSavePassword(false);
		setting.setJavaScriptEnabled(true);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		// Pages call window.woBrowser.postMessage with a JSON string; a message that is empty, not
		// JSON, or of any other type does nothing.
		mWebView.addJavascriptInterface(new Object(){

			@JavascriptInterface
			public void postMessage(String message){
				System.out.println("postMessage: " + message);
				if(!TextUtils.isEmpty(message)){
					try {
						JSONObject obj = new JSONObject(message);
						String command = obj.optString("type");
						if ("navigateBack".equals(command)) {
							finish();
						}
					} catch (Exception e) {
					}
				}
			}
			
		}, "woBrowser");
	}
	
	
	private class PayWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.log("ZYPayWebViewActivity shouldOverrideUrlLoading url: "+url);
			// SMS links are checked first and return true so the WebView does not try to load
			// them.
			if(handleSmsLink(url)){
				return true;
			}
			// After finishing with RESULT_OK the call still falls through to super, so the success
			// URL itself is not intercepted.
			if(url.indexOf("showSuccPage") > -1 && url.indexOf("orderId=") > -1){
				setResult(Activity.RESULT_OK);
				finish();
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		private boolean handleSmsLink(String url){
			if(!TextUtils.isEmpty(url)){
				if(url.startsWith("sms:")){
					// Example: "sms:12345?body=hi" splits into "" and "12345?body=hi", then into
					// "12345" and "hi"; a link with no body text returns false and loads normally.
					String[] arr = url.split("sms:");
					if(arr == null || arr.length != 2){
						return false;
					}
					String value = arr[arr.length - 1];
					
					arr =  value.split("\\?body=");
					if(arr == null || arr.length != 2){
						return false;
					}
					
					Uri uri = Uri.parse("sms:" + arr[0]);
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.putExtra("sms_body", arr[1]);
					startActivity(it);
					return true;
				}
			}
			return false;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			Logger.log("--->", "ZYPayWebViewActivity onPageStarted url: "+url);
			// The error flag is reset for each page so an earlier failure does not block showing a
			// later page.
			isReceivedError = false;

			showLoading();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Logger.log("--->", "ZYPayWebViewActivity onPageFinished url: " + url);

			// After an error the WebView stays hidden and the loading indicator stays visible.
			if (!isReceivedError) {
				if (mWebView != null) {
					mWebView.setVisibility(View.VISIBLE);
					mWebView.requestFocus();
				}
				hideLoading();

				if (!isInit) {
					isInit = true;
				}
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			Logger.log("--->", "ZYPayWebViewActivity onReceivedError: " + failingUrl);

			super.onReceivedError(view, errorCode, description, failingUrl);
			// Hides the failed page so the WebView's own error content is not shown.
			view.setVisibility(View.GONE);
			isReceivedError = true;
		}
		
		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			// On API level 7 and below the form is resubmitted right away.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
				resend.sendToTarget();
			}
			super.onFormResubmission(view, dontResend, resend);
		}
		
	
	}
	
	public void showLoading(){
		mBgLoadingView.setVisibility(View.VISIBLE);
	}
	
	public void hideLoading(){
		mBgLoadingView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		// Teardown blanks the page, stops loading and clears state before destroy; any exception
		// is ignored, and the null field keeps late callbacks from touching the destroyed view.
		if(mWebView != null){
			try {
				mWebView.setVisibility(View.GONE);
				mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
				mWebView.stopLoading();
				mWebView.clearCache(true);
				mWebView.clearView();
				mWebView.clearHistory();
				mWebView.freeMemory();
				mWebView.destroy();
				mWebView = null;
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}
	

}
