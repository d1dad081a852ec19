/*
 * Shows a bottom-anchored purchase sheet for a book. The constructor stores the price, original
 * price, balance and score, and onCreate renders them. onCreate also decides once whether the
 * balance covers the price and keeps the answer in canBuy. That flag sends the confirm tap either
 * to the registered BuyListener with the price, or to RechargeActivity before the sheet is
 * cancelled. The close and recharge buttons always cancel; the recharge button opens
 * RechargeActivity first.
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
 * 描述:底部付款弹框
 */
public class EbookBuyDialog extends Dialog implements View.OnClickListener {

    private int balance;
    private int price;
    private int originalPrice;
    private int score;
    private String bookName;

    private BuyListener listener;
    private TextView confirmView;
    /**
     * Cleared in onCreate when balance plus score is below price. onClick reads it to choose
     * between buying and recharging.
     */
    private boolean canBuy = true;

    public EbookBuyDialog(Context context, int originalPrice, int price, int balance, int score, String bookName) {
        super(context, R.style.bottomDialogStyle);

        this.originalPrice = originalPrice;
        this.price = price;
        // Only positive balances and scores are stored; otherwise the fields keep their default 0,
        // which the score branch in onCreate treats as absent.
        if (balance > 0) {
            this.balance = balance;
        }
        if (score > 0) {
            this.score = score;
        }
        this.bookName = bookName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ebook_buy);

        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.tv_recharge).setOnClickListener(this);

        confirmView = findViewById(R.id.tv_confirm);
        confirmView.setEnabled(true);
        confirmView.setOnClickListener(this);

        TextView tv_bookName = findViewById(R.id.tv_bookName);
        TextView tv_bookPrice = findViewById(R.id.tv_bookPrice);
        TextView tv_balance = findViewById(R.id.tv_balance);

        tv_bookName.setText(bookName);
        String ysStr = getFormattedString(R.string.yuebiCount, price);
        // When the prices differ, the old price is struck through and followed by a space and the
        // current price in color. For example, 50 and 30 give a struck-through 50 then a colored
        // 30. Equal prices show only the current one.
        if (originalPrice != price) {
            String ysOriginStr = getFormattedString(R.string.yuebiCount, originalPrice);

            SpannableStringBuilder priceBuilder = new SpannableStringBuilder(ysOriginStr);
            StrikethroughSpan span = new StrikethroughSpan();
            priceBuilder.setSpan(span, 0, ysOriginStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            priceBuilder.append(" ");
            // start is taken after the space, so the color span covers exactly the appended
            // current price.
            int start = priceBuilder.length();
            priceBuilder.append(ysStr);
            priceBuilder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.color_e88c15)), start, start + ysStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv_bookPrice.setText(priceBuilder);
        } else {
            tv_bookPrice.setText(ysStr);
        }

        // Score counts toward spending power: balance 20 and score 15 give a total of 35. The
        // label format depends on which of the two is nonzero.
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

        // Compared with the sale price, not originalPrice. A shortfall relabels the confirm button
        // and clears canBuy, so the tap goes to recharge instead.
        if (total < price) {
            confirmView.setText("余额不足,充值并购买");
            canBuy = false;
        }

        // Stretches the dialog to full screen width at content height and pins it to the bottom
        // edge.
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
                // The shortfall path opens recharge and cancels instead of notifying the listener,
                // so onBuy is reached only when the total covered the price.
                if (!canBuy) {
                    RechargeActivity.start(getContext());
                    cancel();
                    return;
                }
                // With no listener set, the confirm tap does nothing and the dialog stays open.
                // Dismissing after a purchase is left to the listener, which receives this dialog.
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
     * Callback for a confirmed purchase. It receives the dialog, so the caller can dismiss it, and
     * the sale price.
     */
    public interface BuyListener {
        void onBuy(Dialog dialog, int price);
    }
}
