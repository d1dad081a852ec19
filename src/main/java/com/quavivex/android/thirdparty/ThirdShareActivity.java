/*
 * Shows a share sheet and sends a ShareContentBean to QQ, Sina Weibo or WeChat through the Umeng
 * share SDK. onCreate sets the platform keys and share objects, then wires one button per platform
 * to shareTo. shareTo either shares text, title, link and image directly or, for share type 1,
 * downloads the image in a background task and composes a card bitmap from a layout before
 * sharing. Every success, error or cancel callback shows a toast and closes the activity; a
 * success also calls the bean's listener.
 */
package com.quavivex.android.thirdparty;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivex.android.ILYReader.R;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import app.util.AppConfig;

public class ThirdShareActivity extends AppCompatActivity {

  public static final String EXTRA_SHARE_CONTENT = "EXTRA_SHARE_CONTENT";

  private ShareAction mShareAction;
  private UMShareAPI mShareAPI;

  /**
   * Set only when a platform button is tapped; the share callbacks and the image task read it
   * afterwards.
   */
  private ShareContentBean mShareContent;

  public static void start(Context context,ShareContentBean shareContentBean) {
    Intent intent = new Intent(context,ThirdShareActivity.class);
    intent.putExtra(EXTRA_SHARE_CONTENT,shareContentBean);
    context.startActivity(intent);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_third_share);
    // The SDK objects must exist before the views are wired, because the click handlers call
    // mShareAPI and mShareAction.
    initSdk();
    initViews();
  }


  private void initSdk() {

    // Runtime permissions exist only from API 23 on; earlier versions grant them at install time.
    if (Build.VERSION.SDK_INT >= 23) {
      String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission
          .ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
          Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE, Manifest.permission
          .WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_DEBUG_APP, Manifest.permission
          .SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS, Manifest.permission
          .WRITE_APN_SETTINGS};
      ActivityCompat.requestPermissions(this, mPermissionList, 0x97);
    }

    // Platform keys are set before the ShareAction and UMShareAPI are created in the lines below.
    PlatformConfig.setWeixin(ShareAppKeys.WX_APP_ID, ShareAppKeys.WX_APP_SECRET);
    PlatformConfig.setSinaWeibo(ShareAppKeys.SINA_APP_ID, ShareAppKeys.SINA_APP_SECRET);
    PlatformConfig.setQQZone(ShareAppKeys.QQ_APP_ID, ShareAppKeys.QQ_APP_KEY);
    mShareAction = new ShareAction(this);
    mShareAPI = UMShareAPI.get(this);

    // Turns off the SDK's own toasts and logging; this activity shows its own toasts instead.
    Config.IsToastTip = false;
    Log.LOG = false;
  }

  private void initViews() {
    // Stretches the window to fill the screen whatever size the layout or theme would give it.
    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams
        .MATCH_PARENT);
    findViewById(R.id.tv_shareQQ).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        shareTo(SHARE_MEDIA.QQ);
      }
    });
    findViewById(R.id.tv_shareSina).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        shareTo(SHARE_MEDIA.SINA);
      }
    });
    findViewById(R.id.tv_shareWXCircle).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
      }
    });
    findViewById(R.id.tv_shareWXFriend).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        shareTo(SHARE_MEDIA.WEIXIN);
      }
    });
    findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }

  /**
   * Convenience factory so callers can start building content from this class.
   */
  public static ShareContentBean newShareContent(){
    return new ShareContentBean();
  }

  /**
   * Every outcome closes the activity, so one share attempt ends the sheet; only a success also
   * notifies the bean's listener.
   */
  private UMShareListener umShareListener = new UMShareListener() {
    @Override
    public void onResult(SHARE_MEDIA platform) {
      Toast.makeText(ThirdShareActivity.this, " 分享成功", Toast.LENGTH_SHORT).show();
      if(mShareContent != null && mShareContent.getShareListener() != null) {
        mShareContent.getShareListener().onShare(ThirdShareActivity.this, mShareContent.getShareId(), platform);
      }
      finish();
    }

    @Override
    public void onError(SHARE_MEDIA platform, Throwable t) {
      Toast.makeText(ThirdShareActivity.this, " 分享失败", Toast.LENGTH_SHORT).show();
      finish();
    }

    @Override
    public void onCancel(SHARE_MEDIA platform) {
      Toast.makeText(ThirdShareActivity.this, " 分享取消", Toast.LENGTH_SHORT).show();
      finish();
    }
  };


  private void shareTo(final SHARE_MEDIA platform){
    // Sina is let through even when its app is not installed; QQ and WeChat must be installed.
    if (mShareAPI.isInstall(ThirdShareActivity.this, platform) || platform == SHARE_MEDIA.SINA) {
      // The content is read from the launch Intent at tap time, not in onCreate.
      mShareContent = (ShareContentBean) getIntent().getParcelableExtra(EXTRA_SHARE_CONTENT);

      UMImage image = null;
      // A path beginning with the file separator, such as "/sdcard/c.jpg", is treated as a local
      // file; anything else, including null or empty, is handed to UMImage as a URL string.
      if(!TextUtils.isEmpty(mShareContent.getShareImageUrl()) && mShareContent.getShareImageUrl()
          .startsWith(File.separator)) {
        image =  new UMImage(ThirdShareActivity.this, new File(mShareContent.getShareImageUrl()));
      } else {
        image =  new UMImage(ThirdShareActivity.this, mShareContent.getShareImageUrl());
      }
      // For Sina the link is appended straight onto the text with no space: content "A" and target
      // "B" become "AB".
      if (SHARE_MEDIA.SINA == platform) {
        mShareContent.setShareContent(String.format("%s%s", mShareContent.getShareContent(), mShareContent.getShareTargetUrl()));
      }


      // 1: 生成图片后分享
      if(mShareContent.getShareType() == 1) {
        shareWithImageUrl(mShareContent.getShareImageUrl(),platform);
      } else {
        mShareAction
            .setPlatform(platform)
            .setCallback(umShareListener)
            .withText(mShareContent.getShareContent())
            .withTitle(mShareContent.getShareTitle())
            .withTargetUrl(mShareContent.getShareTargetUrl())
            .withMedia(image)
            .share();
      }
      } else {
        // No message is shown for Sina, which never reaches this branch.
        if(platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
          Toast.makeText(ThirdShareActivity.this, "请安装微信", Toast.LENGTH_SHORT).show();
        } else if(platform == SHARE_MEDIA.QQ) {
          Toast.makeText(ThirdShareActivity.this, "请安装QQ", Toast.LENGTH_SHORT).show();
        }

      }
  }

  /**
   * Downloads the image off the main thread, then composes and shares it in onPostExecute, which
   * runs on the main thread where views may be inflated.
   */
  private void shareWithImageUrl(String imageUrl, final SHARE_MEDIA platform) {
    AsyncTask<String,Void,Bitmap> task = new AsyncTask<String, Void, Bitmap>(){
        @Override
        protected Bitmap doInBackground(String... params) {
          return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
          shareLoadedImage(result);
        }

        protected Bitmap loadBitmap(String... params) {
          return downloadBitmap(params[0]);
        }

        protected void shareLoadedImage(Bitmap imageBitmap) {
          // On a failed download or decode, the share falls back to the direct path's fields with
          // the raw image path.
          if(imageBitmap != null) {
            Bitmap bmp = composeShareImage(mShareContent,imageBitmap);
            UMImage image = new UMImage(ThirdShareActivity.this, bmp);
            mShareAction
                .setPlatform(platform)
                .setCallback(umShareListener)
                .withTargetUrl(mShareContent.getShareTargetUrl())
                .withMedia(image)
                .share();

          } else {
            // The download failed, so this shares the same way as the direct path.
            String imagePath = mShareContent.getShareImageUrl();
            UMImage image = !TextUtils.isEmpty(imagePath) && imagePath.startsWith(File.separator)
                ? new UMImage(ThirdShareActivity.this, new File(imagePath))
                : new UMImage(ThirdShareActivity.this, imagePath);
            mShareAction
                .setPlatform(platform)
                .setCallback(umShareListener)
                .withText(mShareContent.getShareContent())
                .withTitle(mShareContent.getShareTitle())
                .withTargetUrl(mShareContent.getShareTargetUrl())
                .withMedia(image)
                .share();
          }
        }
      };
    task.execute(imageUrl);
  }


  /**
   * Inflates the card layout, fills in the cover, title, author and text, measures it at its
   * natural size, lays it out and returns the view's drawing cache as the bitmap.
   */
  private Bitmap composeShareImage(ShareContentBean shareBean,Bitmap imageBitmap){
    // 将布局文件加载为view
    View layoutShare = this.getLayoutInflater().inflate(R.layout.test_layout, null);

    TextView tvBookName = layoutShare.findViewById(R.id.tv_bookname);
    TextView tvAuthor = layoutShare.findViewById(R.id.tv_author);
    TextView tvShareContent = layoutShare.findViewById(R.id.tv_shareContent);
    ImageView ivBookCover = layoutShare.findViewById(R.id.iv_bookcover);

    // 给各项设定内容
    ivBookCover.setImageBitmap(imageBitmap);
    tvBookName.setText(shareBean.getShareTitle());

    tvAuthor.setText("作者：" +shareBean.getShareAuthor());
    tvShareContent.setText(shareBean.getShareContent());

    // 启用该视图的绘制缓存
    layoutShare.setDrawingCacheEnabled(true);
    // 设定要生成的图片的位置和大小
    int width = 0;
    int height = 0;
    // UNSPECIFIED lets the view choose its own size, so the 0 here puts no limit on it.
    layoutShare.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED), View
        .MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
    // Layout must come after measure so the drawing cache has a non-zero size to render.
    layoutShare.layout(0, 0, layoutShare.getMeasuredWidth(), layoutShare.getMeasuredHeight());
    // 得到这个视图的绘制缓存
    return layoutShare.getDrawingCache();
  }

  /**
   * Runs on the AsyncTask's background thread; the URL first passes through AppConfig.serverUrl.
   * It returns null when the URL is malformed, the connection fails or the stream cannot be
   * decoded.
   */
  public Bitmap downloadBitmap(String url) {
    Bitmap bitmap = null;
    try {
      URL aURL = new URL(AppConfig.serverUrl(url));
      HttpURLConnection conn;
      conn = (HttpURLConnection) aURL.openConnection();
      conn.setDoInput(true);
      conn.connect();
      InputStream is = conn.getInputStream();
      bitmap = BitmapFactory.decodeStream(is);
      is.close();
    } catch (MalformedURLException e) {
      System.out.println("[getNetWorkBitmap->]"+"MalformedURLException");
      e.printStackTrace();
    } catch (IOException e) {
      System.out.println("[getNetWorkBitmap->]"+"IOException");
      e.printStackTrace();
    }
    return bitmap;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Passing results to the Umeng SDK lets it finish a share that went through another app and
    // fire umShareListener.
    UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
  }


}
