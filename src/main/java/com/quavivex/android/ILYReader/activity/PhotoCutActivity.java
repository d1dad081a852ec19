/*
 * Shows the image at a caller-given file path in a clip view where the user can rotate it. On
 * confirm it writes the clipped bitmap to a new image file and returns that file's absolute path
 * as the "bitmapCutPath" extra with RESULT_OK. Callers start it through launchForResult, which
 * supplies the required path.
 */
package com.quavivex.android.ILYReader.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.widget.clipview.ClipView;

import util.BitmapUtils;
import app.util.StorageUtils;

import java.io.File;

public class PhotoCutActivity extends Activity implements View.OnClickListener {

    /**
     * Key read in onCreate; launchForResult writes the same literal, so the two must stay equal.
     */
    public static final String BITMAP_PATH = "bitmapPath";
    public static final int ARTICLE_CUT = 0x01;

    String bitmapPath;
    Bitmap bitmap;
    ClipView mClipView;

    public static void launchForResult(Activity activity, String bitmapPath, int code) {
        Intent intent = new Intent(activity, PhotoCutActivity.class);
        intent.putExtra("bitmapPath", bitmapPath);
        activity.startActivityForResult(intent, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_cut);

        bitmapPath = getIntent().getStringExtra(BITMAP_PATH);
        // A missing path ends startup with an exception, so the activity must be started with this
        // extra, as launchForResult does.
        if(bitmapPath == null){
            throw new IllegalArgumentException("bitmapPath is null");
        }
        initViews();
    }

    private void initViews() {
        mClipView = findViewById(R.id.clipView);
        findViewById(R.id.iv_rotate).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        mClipView.setBitmapPath(bitmapPath);
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.iv_rotate:
                mClipView.rotate();
                break;
            // Finishing without setResult gives the caller RESULT_CANCELED.
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_confirm:

                // The incoming intent is reused as the result, so the caller gets back the
                // original bitmapPath alongside the new path.
                Intent intent = getIntent();
                File file = StorageUtils.createImageFile(this);
                BitmapUtils.saveBitmap(mClipView.getClippedBitmap(), file, true);
                intent.putExtra("bitmapCutPath", file.getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
