/*
 * Shows a confirmation dialog for a native ad from the ad SDK. The prompt text depends on the ad's
 * interaction type. Cancel only closes the dialog. The confirm button is handed to the SDK as both
 * a click view and a creative view, so the SDK carries out the ad's action when it is tapped. A
 * creative click reports the click through AdManager when an ad bean and source are available,
 * then closes the dialog.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.Ad;
import app.ads.AdManager;

import java.util.ArrayList;
import java.util.List;

public class AdActionDialog extends Dialog {

    private Activity activity;
    private Ad ad;
    private TTNativeAd nativeAd;
    private String source;
    private TextView sureView;

    /**
     * nativeAd must be non-null because onCreate dereferences it right away. ad and source are
     * used only for the click report, and activity only for the download case.
     */
    public AdActionDialog(@NonNull Activity activity, Ad ad, TTNativeAd nativeAd, String source) {
        super(activity, R.style.rechargeDialogStyle);
        this.activity = activity;
        this.ad = ad;
        this.nativeAd = nativeAd;
        this.source = source;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ad_action);
        ViewGroup clickView = findViewById(R.id.content_lay);
        TextView contentView = findViewById(R.id.content_tv);
        // Only interaction types 2 to 5 set text. Any other value leaves content_tv with whatever
        // text the layout defines.
        switch (nativeAd.getInteractionType()) {
            case 2:
            case 3:
                contentView.setText("查看" + nativeAd.getTitle() + "详情");
                break;
            case 4:
                // The SDK gets the host activity before registration, because this is the case
                // where the dialog announces an app download.
                nativeAd.setActivityForDownloadApp(activity);
                contentView.setText("准备下载" + nativeAd.getTitle() + "应用");
                break;
            case 5:
                contentView.setText("立即拨打" + nativeAd.getTitle());
                break;
        }


        sureView = findViewById(R.id.sure_ok);
        //取消
        findViewById(R.id.cancel_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        // sureView goes in both lists, so one tap on it can arrive as a creative click. clickView
        // is the surrounding container registered with the SDK.
        List<View> clickViewList = new ArrayList<>();
        clickViewList.add(sureView);
        List<View> creative = new ArrayList<>();
        creative.add(sureView);
        nativeAd.registerViewForInteraction(clickView, clickViewList, creative, null, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ttNativeAd) {
                System.out.println("ReaderAdView onAdClicked");
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
                System.out.println("ReaderAdView onAdCreativeClick");
                // The report is skipped when the bean is null or the source is empty, but the
                // dialog is dismissed in either case.
                if (ad != null && !TextUtils.isEmpty(source)) {
                    AdManager.reportAdClick(ad.getId(), source, ad.getType());
                }
                dismiss();
            }

            @Override
            public void onAdShow(TTNativeAd ttNativeAd) {
                System.out.println("ReaderAdView onAdShow");
            }
        });
    }
}
