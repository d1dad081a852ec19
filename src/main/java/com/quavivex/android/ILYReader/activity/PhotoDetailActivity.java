/*
 * Shows the current account's avatar full-screen and lets the user replace it. The action-bar
 * button opens a picture-choice dialog. Its first option asks for camera permission and captures
 * into a new timestamped file; its second asks for storage permissions and opens the gallery
 * picker. Either result goes to PhotoCutActivity for clipping, and the clipped file that comes
 * back is decoded, shown in place and uploaded through AccountManager. The three request codes
 * chain these steps inside onActivityResult, and the capture path is handed from launch to result
 * through a preference.
 */
package com.quavivex.android.ILYReader.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseActivity;
import com.quavivex.android.ILYReader.base.FieldOption;
import com.quavivex.android.ILYReader.widget.photoview.PhotoView;

import user.AccountManager;

import dialog.PictureChoiceDialog;

import app.util.AppConfig;
import util.BitmapUtils;
import app.util.Logger;
import app.util.PermissionHelper;
import app.util.PreferenceUtils;
import app.util.StatusBarUtils;
import app.util.StorageUtils;
import app.util.StringUtils;

import java.io.File;

public class PhotoDetailActivity extends BaseActivity {

    /**
     * Activity request codes, distinct from the 1001 and 1002 permission request codes used with
     * requestAppPermissions.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PHOTO = 2;
    private static final int REQUEST_CUT = 3;

    @FieldOption
    private PhotoView iv_photo;

    private PictureChoiceDialog dialog;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, PhotoDetailActivity.class));
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View v = mInflater.inflate(R.layout.base_actionbar_all, null);

        TextView tv_title = v.findViewById(R.id.tv_title);
        tv_title.setText("个人头像");
        tv_title.setTextColor(Color.WHITE);

        TextView tv_more = v.findViewById(R.id.tv_right);
        tv_more.setText("更改");
        tv_more.setTextColor(Color.WHITE);
        tv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog field is only assigned in onViewInflated, so this handler relies on
                // that having run; the isShowing check keeps a second tap from showing it again.
                if(!dialog.isShowing()){
                    dialog.show();
                }
            }
        });

        ImageView back = v.findViewById(R.id.iv_return);
        back.setImageResource(R.drawable.icon_fanhui);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return v;
    }

    @Override
    protected View createContentView(ViewGroup parent, Bundle savedInstanceState) {
        return mInflater.inflate(R.layout.activity_photo_detail, parent, false);
    }

    @Override
    protected void onViewInflated(View contentView, Bundle savedInstanceState) {
        super.onViewInflated(contentView, savedInstanceState);


        //设置状态栏样式
        StatusBarUtils.setStatusBarColorWithAlpha(this, Color.parseColor("#000000"), 0);
        // Together with the status bar call above, this paints the bar area black around the
        // photo.
        mToolbar.setBackgroundResource(R.color.color_black);

        dialog = new PictureChoiceDialog(mContext);
        dialog.setListener(new PictureChoiceDialog.PictureChoiceListener() {
            @Override
            public void onFirstClick(View view) {
                //打开相机
                requestAppPermissions(Manifest.permission.CAMERA, 1001,
                        new PermissionHelper.PermissionCallback() {

                            @Override
                            public boolean shouldShowTipDialog() {
                                return true;
                            }

                            @Override
                            public void onPermissionGranted(int requestCode) {

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The target file is named before the camera starts and its
                                // absolute path is saved under the "camera" preference, because
                                // onActivityResult reads the path back from there rather than from
                                // the returned intent.
                                File file = newCaptureFile();
                                Logger.d("xzy", file.getAbsolutePath());
                                PreferenceUtils.putPreference(mContext, "camera", file.getAbsolutePath());
                                //存放位置
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                                startActivityForResult(intent, REQUEST_CAMERA);
                            }

                            // Denial and cancellation are ignored, so no capture starts and this
                            // code shows no message.
                            @Override
                            public void onPermissionDenied(int requestCode) {

                            }

                            @Override
                            public void onDialogCancel() {

                            }

                            @Override
                            public String getTipMessage() {
                                return null;
                            }
                        });

            }

            @Override
            public void onSecondClick(View view) {
                //打开相册
                requestAppPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1002,
                        new PermissionHelper.PermissionCallback() {

                            @Override
                            public boolean shouldShowTipDialog() {
                                return true;
                            }

                            @Override
                            public void onPermissionGranted(int requestCode) {

                                // Picks one item from the external images collection; the result
                                // arrives as a content Uri in the returned intent's data.
                                Intent intent = new Intent(Intent.ACTION_PICK, null);
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(intent, REQUEST_PHOTO);
                            }

                            @Override
                            public void onPermissionDenied(int requestCode) {

                            }

                            @Override
                            public void onDialogCancel() {

                            }

                            @Override
                            public String getTipMessage() {
                                return null;
                            }
                        });
            }
        });

        // A blank photo URL falls back to the bundled default head drawable.
        if (!StringUtils.isBlank(getAccount().getPhotoUrl())) {
            ImageLoader.getInstance().displayImage(mContext, getAccount().getPhotoUrl(), iv_photo);
        } else {
            ImageLoader.getInstance().displayImage(mContext, R.drawable.icon_default_head_big, iv_photo);
        }
    }

    /**
     * Builds a path under AppConfig.IMAGE_DIR named by StorageUtils' timestamp plus ".jpg". Only a
     * File object is made here, and nothing is written to it by this method.
     */
    private File newCaptureFile() {
        return new File(AppConfig.IMAGE_DIR, StorageUtils.getTimestampName() + ".jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any non-OK result, such as backing out of the camera, gallery or cutter, is ignored and
        // the shown photo stays unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                //相机
                case REQUEST_CAMERA:

                    // Reads the path saved just before launching the camera; a blank value skips
                    // the cut step.
                    String path = (String) PreferenceUtils.getPreference(mContext, "camera", "");
                    if(!StringUtils.isBlank(path)){
                        PhotoCutActivity.launchForResult(mContext, path, REQUEST_CUT);
                    }
                    break;
                //图库
                case REQUEST_PHOTO:

                    // A gallery result without an intent returns early; otherwise its Uri is
                    // turned into a file path for the cutter.
                    if(intent == null){
                        return;
                    }
                    String bitmapPath = BitmapUtils.getPathFromUri(mContext, intent.getData());
                    PhotoCutActivity.launchForResult(mContext, bitmapPath, REQUEST_CUT);
                    break;
                case REQUEST_CUT:

                    if(intent == null){
                        return;
                    }
                    // Reads the extra set by PhotoCutActivity on confirm; a missing extra ends
                    // handling.
                    String bitmapCutPath = intent.getStringExtra("bitmapCutPath");
                    if(bitmapCutPath == null){
                        return;
                    }
                    Bitmap bitmap = BitmapFactory.decodeFile(bitmapCutPath);
                    // Only a file that decodes to a bitmap is shown and uploaded, so an unreadable
                    // file is neither displayed nor sent; the upload is started with a null third
                    // argument.
                    if(bitmap != null){
                        iv_photo.setImageBitmap(bitmap);
                        AccountManager.getInstance().uploadIcon(getAccount().getUserId(), bitmapCutPath, null);
                    }
                    break;
            }
        }
    }
}
