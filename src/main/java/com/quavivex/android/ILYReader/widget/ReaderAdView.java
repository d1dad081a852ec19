/*
 * Fills an inflated ad card from a native ad. onFinishInflate finds the title, image, description
 * and action button, and wires the VIP and close buttons. bindAd then copies the ad text, loads
 * the first image and sets up the action button by interaction type. For download ads, the shared
 * downloadListener rewrites the button label as the download progresses, and the button opens an
 * AdActionDialog built from the values given to setAd and setBookId. onMeasure keeps a 406:393
 * width-to-height ratio, and close and click events are forwarded to an optional
 * ReaderAdViewListener.
 */
package com.quavivex.android.ILYReader.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.image.imageloader.transition.Transition;

import com.android.image.imageloader.target.ImageTarget;

import com.android.image.imageloader.ImageLoader;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.OpenVipActivity;
import com.quavivex.android.ILYReader.bean.Ad;

import dialog.AdActionDialog;

/**
 * Implements ReaderAdViewListener itself, so callers can drive the card through the same interface
 * whose click and close events it forwards.
 */
public class ReaderAdView extends LinearLayout implements ReaderAdViewListener {

    private TextView titleView, descView;
    private ImageView imageView;
    private Button creativeButton;

    private Ad ad;
    private String bookId;
    /**
     * Runs only after the ad image bitmap arrives, so it never fires when the ad has no valid
     * first image.
     */
    private Runnable loadAdDoneRunnable;
    /**
     * Optional; onAdClicked and onAdClosed are silently dropped while this is null.
     */
    private ReaderAdViewListener clickListener;

    public ReaderAdView(Context context) {
        super(context);
    }

    public ReaderAdView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The download dialog reads this field when the action button is tapped, so it must be set
     * before then.
     */
    public void setAd(Ad ad) {
        this.ad = ad;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setLoadAdDoneRunnable(Runnable loadAdDoneRunnable) {
        this.loadAdDoneRunnable = loadAdDoneRunnable;
    }

    public void setOnReaderAdViewClickListener(ReaderAdViewListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void openVip() {
        OpenVipActivity.launch(getContext());
    }

    @Override
    public void performCreativeClick() {
        // Relies on onFinishInflate having run; before that creativeButton is null.
        creativeButton.performClick();
    }

    @Override
    public void onAdClicked() {
        if (clickListener != null) clickListener.onAdClicked();
    }

    @Override
    public void onAdClosed() {
        if (clickListener != null) clickListener.onAdClosed();
    }

    @Override
    protected void onFinishInflate() {
        // Child lookups happen here, after inflation, because bindAd and the download listener use
        // these fields; the inflated layout must contain all of these ids.
        super.onFinishInflate();
        titleView = findViewById(R.id.tv_native_ad_title);
        imageView = findViewById(R.id.iv_native_image);
        descView = findViewById(R.id.tv_native_ad_desc);
        creativeButton = findViewById(R.id.btn_native_creative);
        findViewById(R.id.btn_open_vip).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenVipActivity.launch(getContext());
            }
        });
        findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the card first, then notifies the listener through onAdClosed.
                setVisibility(GONE);
                onAdClosed();
            }
        });
    }

    /**
     * Call after inflation; the activity is handed to the SDK for download ads and to the dialog.
     */
    public void bindAd(final Activity activity, final TTNativeAd nativeAd) {

        titleView.setText(nativeAd.getTitle());
        descView.setText(nativeAd.getDescription());

        // Only the first image is shown; a null or empty list, or an invalid first image, leaves
        // the image view unchanged.
        if (nativeAd.getImageList() != null && !nativeAd.getImageList().isEmpty()) {
            TTImage image = nativeAd.getImageList().get(0);
            if (image != null && image.isValid()) {
                ImageLoader.getInstance().loadBitmap(getContext(), image.getImageUrl(), new ImageTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        imageView.setImageBitmap(resource);
                        if (loadAdDoneRunnable != null) loadAdDoneRunnable.run();
                    }
                });
            }
        }

        // Types 5, 2 and 3 get a fixed label; type 4 leaves the label to downloadListener; any
        // other type hides the button.
        switch (nativeAd.getInteractionType()) {
            // phone call
            case 5:
                creativeButton.setVisibility(VISIBLE);
                creativeButton.setText("立即拨打");
                break;
            // app download
            case 4:
                nativeAd.setActivityForDownloadApp(activity);
                creativeButton.setVisibility(VISIBLE);
                nativeAd.setDownloadListener(downloadListener); // 注册下载监听器
                break;
            // detail pages
            case 2:
            case 3:
                creativeButton.setVisibility(VISIBLE);
                creativeButton.setText("查看详情");
                break;
            default:
                creativeButton.setVisibility(GONE);
        }

        // Only download ads get a click handler here; for other types the button keeps whatever
        // listener it already has.
        if (nativeAd.getInteractionType() == 4) {
            creativeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AdActionDialog(activity, ad, nativeAd, bookId).show();
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // w=406
        // h=393
        if (widthMode == MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize * 393 / 406, MeasureSpec.EXACTLY);
        } else if (heightMode == MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize * 406 / 393, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * One listener instance serves every bindAd call; each callback does nothing while the button
     * has not been found.
     */
    private final TTAppDownloadListener downloadListener = new TTAppDownloadListener() {
        @Override
        public void onIdle() {
            if (creativeButton != null) creativeButton.setText("开始下载");
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (creativeButton != null) {
                // A non-positive total shows 0 instead of dividing by zero; otherwise 500 of 2000
                // bytes shows 25, truncated by long division.
                if (totalBytes <= 0L) {
                    creativeButton.setText("下载中 percent: " + 0);
                } else {
                    creativeButton.setText("下载中 percent: " + (currBytes * 100 / totalBytes));
                }
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            if (creativeButton != null) {
                // Same zero guard and truncating percentage as the active-download label.
                if (totalBytes <= 0L) {
                    creativeButton.setText("下载暂停 percent: " + 0);
                } else {
                    creativeButton.setText("下载暂停 percent: " + (currBytes * 100 / totalBytes));
                }
            }
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            if (creativeButton != null) creativeButton.setText("重新下载");
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            if (creativeButton != null) creativeButton.setText("点击打开");
        }

        @Override
        public void onDownloadFinished(long fileSize, String fileName, String appName) {
            if (creativeButton != null) creativeButton.setText("点击安装");
        }
    };
}
