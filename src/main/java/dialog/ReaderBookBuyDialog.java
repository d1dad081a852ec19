/*
 * Presents a bottom purchase sheet inside the reader for a given sale price, original price,
 * balance and score, without a book title. onCreate formats the prices, sums balance and score,
 * and records in canBuy whether the sum reaches the price. onClick then either hands the price to
 * the BuyListener or opens RechargeActivity and cancels. Close and recharge always cancel the
 * dialog.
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
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.RechargeActivity;

/**
 * 描述:阅读器底部付款弹框
 */
public class ReaderBookBuyDialog extends Dialog implements View.OnClickListener {

    private int balance;
    private int price;
    private int originalPrice;
    private int score;

    private BuyListener listener;
    /**
     * Set false in onCreate on a shortfall; decides what the confirm button does.
     */
    private boolean canBuy = true;

    public ReaderBookBuyDialog(Context context, int originalPrice, int price, int balance, int score) {
        super(context, R.style.bottomDialogStyle);
        this.price = price;
        this.originalPrice = originalPrice;
        // A non-positive balance or score is ignored and left at 0.
        if (balance > 0) {
            this.balance = balance;
        }
        if (score > 0) {
            this.score = score;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_readerbook_buy);

        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.tv_recharge).setOnClickListener(this);

        TextView confirmView = findViewById(R.id.tv_confirm);
        confirmView.setOnClickListener(this);

        TextView tv_bookPrice = findViewById(R.id.tv_bookPrice);
        TextView tv_balance = findViewById(R.id.tv_balance);

        // Prices are passed as strings here, so the yuebiCount format receives text rather than an
        // int.
        String ysStr = getFormattedString(R.string.yuebiCount, String.valueOf(price));
        // A discount renders as the struck-through original price, a space, and the sale price in
        // color. For example, 100 and 80 show 100 struck through, then 80.
        if (originalPrice != price) {
            String ysOriginStr = getFormattedString(R.string.yuebiCount, String.valueOf(originalPrice));

            SpannableStringBuilder priceBuilder = new SpannableStringBuilder(ysOriginStr);
            StrikethroughSpan span = new StrikethroughSpan();
            priceBuilder.setSpan(span, 0, ysOriginStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            priceBuilder.append(" ");
            // The offset is taken after the space, so the color span starts at the sale price.
            int start = priceBuilder.length();
            priceBuilder.append(ysStr);
            priceBuilder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.color_ff3b6f)), start, start + ysStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv_bookPrice.setText(priceBuilder);
        } else {
            tv_bookPrice.setText(ysStr);
        }

        // Balance and score are pooled: balance 0 and score 40 give 40, shown with the score-only
        // format. When both are nonzero, the combined format is used.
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

        // Only the sale price is compared, so a discount can make an otherwise short total
        // sufficient.
        if (total < price) {
            confirmView.setText("余额不足,充值并购买");
            canBuy = false;
        }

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
                cancel();
                break;
            case R.id.tv_confirm:
                // On a shortfall the listener is never called.
                if (!canBuy) {
                    RechargeActivity.start(getContext());
                    cancel();
                    return;
                }

                // The dialog stays open after onBuy; the listener gets the dialog so it can
                // dismiss it.
                if (listener != null) {
                    listener.onBuy(this, price);
                }
                break;
            case R.id.tv_recharge:
                RechargeActivity.start(getContext());
                cancel();
                break;
        }
    }

    public void setListener(BuyListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the e-book variant, the callback is typed to this dialog class.
     */
    public interface BuyListener {
        void onBuy(ReaderBookBuyDialog dialog, int price);
    }
}
