/*
 * Offers the ways past a paid chapter in the reader: buying it with balance plus score,
 * recharging, opening VIP, or watching a reward video for ad-free minutes. During onCreate the
 * price is read from the BookCatalog, preferring the promotion price and falling back to the list
 * price. canBuy records whether the pooled funds reach that price. onClick routes each button to
 * RechargeActivity, OpenVipActivity or the ReaderBuyListener. An optional checkbox mirrors and
 * updates the AUTO_NEXT_CHAPTER_PATH preference, and setAd has to come before the dialog is first
 * created for its reward to appear.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.OpenVipActivity;
import com.quavivex.android.ILYReader.activity.RechargeActivity;
import com.quavivex.android.ILYReader.bean.Ad;
import com.quavivex.android.ILYReader.bean.BookCatalog;

import app.util.PreferenceUtils;

public class ReaderBuyDialog extends Dialog implements View.OnClickListener {

    private BookCatalog catalog;
    /**
     * Filled in onCreate rather than in the constructor, so it is 0 until the dialog has been
     * created.
     */
    private int price;
    private int balance;
    private int score;
    /**
     * Controls whether the auto-buy checkbox is shown; the four-argument constructor passes true.
     */
    private boolean showAutoBuy;

    private ReaderBuyListener listener;
    private boolean canBuy = true;
    /**
     * Optional; when null, the ad button shows 30 minutes.
     */
    private Ad ad;

    public ReaderBuyDialog(Context context, BookCatalog catalog, int balance, int score) {
        this(context, catalog, balance, score, true);
    }

    public ReaderBuyDialog(Context context, BookCatalog catalog, int balance, int score, boolean showAutoBuy) {
        super(context, R.style.bottomDialogStyle);

        this.catalog = catalog;
        this.showAutoBuy = showAutoBuy;

        if (balance > 0) {
            this.balance = balance;
        }
        if (score > 0) {
            this.score = score;
        }
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reader_buy);

        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.tv_recharge).setOnClickListener(this);

        TextView confirmView = findViewById(R.id.tv_confirm);
        confirmView.setOnClickListener(this);
        findViewById(R.id.tv_open_vip).setOnClickListener(this);
        findViewById(R.id.tv_visit_ad).setOnClickListener(this);

        TextView tv_bookPrice = findViewById(R.id.tv_bookPrice);
        TextView tv_balance = findViewById(R.id.tv_balance);
        TextView tv_visit_ad = findViewById(R.id.tv_visit_ad);

        tv_visit_ad.setText(String.format("看视频免%d分钟广告", ad != null ? ad.getReward() : 30));

        // Unparseable, null or blank price strings count as 0 through parseIntOrZero.
        int originalPrice = parseIntOrZero(catalog.getPriceLeDou());
        price = parseIntOrZero(catalog.promotionPriceCoin);
        // A promotion price of 0 or less means no promotion. List 50 with promotion 0 gives price
        // 50 and no strikethrough. List 50 with promotion 35 shows 50 struck through, then 35.
        if (price <= 0) {//无促销价时用原价
            price = originalPrice;
        }

        String priceText = getFormattedString(R.string.yuebiCount, price);
        if (originalPrice != price) {
            String originalText = getFormattedString(R.string.yuebiCount, originalPrice);

            SpannableStringBuilder priceBuilder = new SpannableStringBuilder(originalText);
            StrikethroughSpan span = new StrikethroughSpan();
            priceBuilder.setSpan(span, 0, originalText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            priceBuilder.append(" ");
            // Taken after the space, so only the promotion price is colored.
            int start = priceBuilder.length();
            priceBuilder.append(priceText);
            priceBuilder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.color_ff3b6f)), start, start + priceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv_bookPrice.setText(priceBuilder);
        } else {
            tv_bookPrice.setText(priceText);
        }

        // Balance and score are added. With both nonzero the combined format shows the sum; with
        // only a score, the score format does.
        int total = balance;
        if (score != 0) {
            total += score;

            if (balance != 0) {
                tv_balance.setText(getFormattedString(R.string.yuebiScoreCount, total));
            } else {
                tv_balance.setText(getFormattedString(R.string.scoreCount, total));
            }
        } else {
            tv_balance.setText(getFormattedString(R.string.yuebiCount, balance));
        }

        // A shortfall against the effective price turns the confirm button into a recharge action.
        if (total < price) {
            confirmView.setText("余额不足,充值并购买");
            canBuy = false;
        }

        CheckBox cbAuto = findViewById(R.id.cb_buyAuto);
        cbAuto.setVisibility(showAutoBuy ? View.VISIBLE : View.GONE);
        // When shown, the box starts from the stored preference, which defaults to true if it was
        // never saved.
        if (showAutoBuy) {
            boolean checked = (Boolean) PreferenceUtils.getPreference(getContext(), "AUTO_NEXT_CHAPTER_PATH", true);
            cbAuto.setChecked(checked);
        }
        // The listener is attached after the initial setChecked, so restoring the saved state does
        // not write it back. Every later toggle is persisted immediately.
        cbAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putPreference(getContext(), "AUTO_NEXT_CHAPTER_PATH", isChecked);
            }
        });

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
    }

    private String getFormattedString(int resId, Object formatArg) {
        return getContext().getString(resId, formatArg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // Unlike the other buy dialogs, closing also notifies the listener, after cancel.
                cancel();
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.tv_confirm:
                if (!canBuy) {
                    RechargeActivity.start(getContext());
                    cancel();
                    return;
                }

                if (listener != null) {
                    // The chapter is identified by its sequence converted to a string. The dialog
                    // stays open after onBuy.
                    listener.onBuy(this, catalog.getSequence() + "", price);
                }
                break;
            case R.id.tv_open_vip:
                // Opening VIP leaves this dialog showing.
                OpenVipActivity.launch(getContext());
                break;
            case R.id.tv_recharge:
                RechargeActivity.start(getContext());
                cancel();
                break;
            case R.id.tv_visit_ad:
                // The dialog is cancelled even when no listener is set.
                if (listener != null) {
                    listener.onVisitAd();
                }
                cancel();
                break;
        }
    }

    public void setListener(ReaderBuyListener listener) {
        this.listener = listener;
    }

    /**
     * Trims before parsing and maps any exception to 0, including the one a null input raises at
     * trim.
     */
    private int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public interface ReaderBuyListener {
        void onClose();

        void onBuy(ReaderBuyDialog dialog, String sequence, int price);

        void onVisitAd();
    }
}
