/*
 * Shows a centred card that either asks the user to tip a book a given amount or tells them their
 * balance is too low and offers a top-up. The RewardType picked by the constructor decides what
 * refreshContent writes into the shared views and what the action button does. For REWARD the
 * button only calls the registered RewardListener and leaves the dialog open; for every recharge
 * type it opens RechargeActivity and cancels the dialog.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.RechargeActivity;

public class RewardDialog extends Dialog implements View.OnClickListener {

    private ImageView balanceIcon;
    private TextView titleText;
    private TextView yuebiText;
    private TextView rewardButton;

    private String bookName;
    private int amount;

    private RewardType type;

    /**
     * REWARD is the tipping prompt; each RECHARGE_ value only changes the message shown before the
     * user is sent to recharge.
     */
    public enum RewardType {
        REWARD, RECHARGE_REWARD, RECHARGE_BUY, RECHARGE_MONTHLY, RECHARGE_FLOWER;
    }


    /**
     * Tipping constructor: bookName and amount are used only by the REWARD branch of
     * refreshContent.
     */
    public RewardDialog(Context context, String bookName, int amount) {
        super(context, R.style.publicDialogStyle);
        this.bookName = bookName;
        this.amount = amount;
        type = RewardType.REWARD;
    }

    /**
     * Recharge constructor: bookName and amount stay unset because no recharge branch reads them.
     */
    public RewardDialog(Context context, RewardType type) {
        super(context, R.style.publicDialogStyle);
        if (type == RewardType.REWARD) {
            return;
        }
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward);
        findViewById(R.id.iv_close).setOnClickListener(this);
        balanceIcon = findViewById(R.id.iv_balance);
        titleText = findViewById(R.id.tv_title);
        yuebiText = findViewById(R.id.tv_yuebi);
        rewardButton = findViewById(R.id.tv_reward);
        rewardButton.setOnClickListener(this);
        refreshContent();
        // The card is four fifths of the display width, e.g. 1080 px wide gives lp.width = 864;
        // integer arithmetic drops any fraction.
        int width = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = width * 4 / 5;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.verticalMargin = 0.0f;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_white);
    }

    /**
     * Runs once from onCreate after the views are found. Only REWARD selects the balance icon and
     * relabels the button; the recharge types keep the layout's defaults and replace just the
     * message line.
     */
    private void refreshContent() {
        switch (type) {
            case REWARD:
                balanceIcon.setSelected(true);
                titleText.setText(getContext().getString(R.string.bookReward, bookName));
                SpannableStringBuilder builder = new SpannableStringBuilder(getContext().getString(R.string.yuebiReward, amount));
                // The colour span runs from index 2 to length minus 2, so the first two and last
                // two characters of the formatted text stay uncoloured; for a 10-character text,
                // characters 2 to 7 are coloured.
                builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.color_ff3b6f)), 2, builder.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                yuebiText.setText(builder);
                rewardButton.setText("打赏");
                break;
            case RECHARGE_REWARD:
                yuebiText.setText(getContext().getString(R.string.rewardRecharge));
                break;
            case RECHARGE_BUY:
                yuebiText.setText(getContext().getString(R.string.buyRecharge));
                break;
            case RECHARGE_MONTHLY:
                yuebiText.setText(getContext().getString(R.string.monthlyRecharge));
                break;
            case RECHARGE_FLOWER:
                yuebiText.setText(getContext().getString(R.string.flowerRecharge));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                cancel();
                break;
            case R.id.tv_reward:
                // In REWARD mode the dialog stays open, so the listener decides when to close it.
                if (RewardType.REWARD == type) {
                    if (listener != null) {
                        listener.onRewardClick();
                    }
                } else {
                    RechargeActivity.start(getContext());
                    cancel();
                }
                break;
        }
    }

    public void setOnRewardClickListener(RewardListener listener) {
        this.listener = listener;
    }

    private RewardListener listener;

    public interface RewardListener {
        void onRewardClick();
    }
}
