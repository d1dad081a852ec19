/*
 * Receives a result string from JavaScript through JsResultSink, keeps it, and tells a
 * ResultListener it is ready. Callers then read it through getResult. logStatus only writes the
 * status and content to the log.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;

import com.quavivex.lereader.core.util.JsResultSink;

import app.util.Logger;

public class LoadResultFromJs implements JsResultSink{
	private static final String TAG = "LoadResultFromJs";
	private Context context;
	private ResultListener listener;
	private String result;

	/**
	 * Being private, it leaves the two-argument constructor as the only way for outside code to
	 * build an instance.
	 */
	private LoadResultFromJs() {
		
	}

	public LoadResultFromJs(Context context, ResultListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void onJsResult(String isSuccess) {
		Logger.log(TAG, "--isSuccess--" + isSuccess);
		result = isSuccess;
		listener.onResultReady();
	}

	@Override
	public void logStatus(String status, String content) {
		Logger.log(TAG, "【Status" + status + "】：url = " + content);
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public interface ResultListener{
		void onResultReady();
	}
}
