/*
 * Offers an app update described by an AppUpdateBean. Pressing update launches the package
 * installer if the versioned APK already exists in the download directory. Otherwise it downloads
 * the APK on an AsyncTask into a temp file, renames it, and posts MSG_INSTALL. The handler then
 * restores the buttons and runs installOrDownload again, which now finds the file and installs it.
 * A failed download posts MSG_DOWNLOAD_FAILED, which only restores the buttons. For a forced
 * update the cancel button reads as an exit and kills the process.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.AppUpdateBean;
import app.util.AppConfig;
import app.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdateDialog extends Dialog implements View.OnClickListener{

	/**
	 * Message codes sent from the download thread to the handler.
	 */
	private static final int MSG_INSTALL = 1;
	private static final int MSG_DOWNLOAD_FAILED = 2;
	
	private AppUpdateBean updateBean;
	private String tempFileName;
	private String apkFileName;
	
	private LinearLayout bottomLayout;
	private ProgressBar progressBar;
	
	/**
	 * Time of the last progress update, used to throttle updates to at most one every 300 ms.
	 */
	long lastUpdateTime;
	
	public AppUpdateDialog(Context context, AppUpdateBean updateBean) {
		super(context, R.style.publicDialogStyle);
		this.updateBean = updateBean;
		// The temp file and the APK share the version number but differ in extension, so an
		// unfinished download never carries the name that installOrDownload checks for.
		this.tempFileName = "leyue" + updateBean.versionNum + ".temp";
		this.apkFileName = "leyue" + updateBean.versionNum + ".apk";
	} 

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_app_update);
		bottomLayout = findViewById(R.id.ll_bottom);
		progressBar = findViewById(R.id.pb_download);
		TextView cancel = findViewById(R.id.tv_cancel);
		cancel.setOnClickListener(this);
		findViewById(R.id.tv_update).setOnClickListener(this);
		TextView appName = findViewById(R.id.tv_appName);
		TextView addNew = findViewById(R.id.tv_addNew);
		appName.setText(getContext().getString(R.string.appVersionCode, updateBean.versionCode));
		addNew.setText(updateBean.versionMemo);
		// The back key and outside taps are disabled, so only the two buttons can close the
		// dialog.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		cancel.setText(updateBean.isForce ? "退出" : "取消");
		if(updateBean.isForce){
			// Any non-null tag marks a forced update; onClick checks only for its presence.
			cancel.setTag(new Object());
		}
		int screenWidth = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The dialog takes 80% of the screen width, so a 1080-pixel screen gives 864.
		lp.width = screenWidth * 4 / 5;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.verticalMargin = 0;

		getWindow().setAttributes(lp);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_white);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:{
			this.dismiss();
			// After dismissing, a forced update ends the whole app process instead of returning to
			// it.
			if(v.getTag() != null){
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}break;
		case R.id.tv_update:{
			installOrDownload();
		}break;
		}
	}
	
	private void installOrDownload(){
		File file = new File(AppConfig.downloadDir, apkFileName);
		if(file.exists()){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + file.getPath()),
					"application/vnd.android.package-archive");
			getContext().startActivity(intent);
		}else{
			startDownload();
		}
	}
	
	
	private void startDownload(){
		// The buttons are hidden while the progress bar is shown, so update cannot be pressed
		// again during the download.
		bottomLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, Void>(){
			
			@Override
			protected Void doInBackground(Void... params) {
				downloadApk();
				return null;
			}
			
		}.execute();
	}

	/**
	 * Runs on the AsyncTask's background thread and reports its outcome only through handler
	 * messages.
	 */
	private boolean downloadApk() {
		InputStream is = null;
		FileOutputStream fos = null;
		String downloadPath = AppConfig.downloadDir;
		boolean downLoadSuccess = false;
		boolean apkDownLoadSuccess = false;
		File apkFile = new File(AppConfig.downloadDir, apkFileName);
		File dir = new File(AppConfig.downloadDir);
		if(!dir.exists()){
			dir.mkdirs();
		}
		// An APK already on disk skips the network and goes straight to the install message.
		if(!apkFile.exists()){
			File tempFile = new File(downloadPath, tempFileName);
			HttpURLConnection conn = null;
			try {
				URL url = new URL(AppConfig.serverUrl(updateBean.versionUrl));
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// The reported content length is the denominator of the percentage below.
				int bookSize = conn.getContentLength();

				is = conn.getInputStream();
				fos = new FileOutputStream(tempFile);
				byte[] buffer = new byte[1024];
				int len = 0;
				long downloadSize = 0;
				while((len = is.read(buffer)) > 0){
					fos.write(buffer, 0, len);
					downloadSize += len;
					long currentTime = System.currentTimeMillis();
					// For example, 512000 of 1024000 bytes gives a progress of 50, set at most
					// once per 300 ms.
					if(currentTime - lastUpdateTime >= 300){
						lastUpdateTime = currentTime;
						progressBar.setProgress((int) (downloadSize * 100 / bookSize));
					}
				}
				downLoadSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
				downLoadSuccess = false;
				handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_FAILED));
			} finally {
				StorageUtils.closeQuietly(fos);
				StorageUtils.closeQuietly(is);
				if (conn != null) {
					conn.disconnect();
				}
			}
			if(downLoadSuccess){
				// The rename happens only after the read loop ends, so the .apk name appears only
				// for fully read downloads.
				tempFile.renameTo(apkFile);
				apkDownLoadSuccess = true;
			}
		}else{
			apkDownLoadSuccess = true;
		}
		if(apkDownLoadSuccess){
			handler.sendMessage(handler.obtainMessage(MSG_INSTALL));
		}
		return downLoadSuccess;
	}
	
	/**
	 * The handler is bound to the looper of the thread that constructs the dialog, so messages
	 * from the download thread are handled there, where the views are changed.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_INSTALL:{
				bottomLayout.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);
				// On this second pass the renamed file exists, so the installer is launched.
				installOrDownload();
			}break;
			case MSG_DOWNLOAD_FAILED: {
				bottomLayout.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);
			} break;
			}
		};
	};
}
