/*
 * Screen for giving flowers to a book, paid for with the account's coin balance at 20 coins per
 * flower. It is started for a result with a BookInfo extra; the count field, plus and minus
 * buttons and a watcher keep the count and total cost in step. Confirming checks the balance and
 * then posts a signed reward request. On success the balance is updated, a "yuebi_changed"
 * broadcast is sent, and the number of flowers goes back to the caller as "addCount".
 */
package com.quavivex.android.ILYReader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.base.FieldOption;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.RewardResultBean;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import dialog.RewardDialog;

import app.util.AppConfig;
import app.util.SignUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class FlowerActivity extends BaseRefreshActivity {

    /**
     * The caller receives RESULT_OK with "addCount" in onActivityResult only when the reward
     * succeeds; otherwise the screen stays open or is closed without that result.
     */
    public static void start(Activity activity, BookInfo bookInfo, int requestCode) {
        Intent intent = new Intent(activity, FlowerActivity.class);
        intent.putExtra("BookInfo", bookInfo);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fields marked with FieldOption are used only from injectViews onward, after the base class
     * has run its own injectViews.
     */
    @FieldOption(clickable = true)
    private ImageView iv_sub;
    @FieldOption(clickable = true)
    private ImageView iv_add;
    @FieldOption
    private EditText et_count;
    @FieldOption(clickable = true)
    private TextView tv_confirm;
    @FieldOption
    private TextView tv_total;
    @FieldOption
    private TextView tv_yuebi;
    @FieldOption
    private TextView tv_balance;

    private BookInfo bookInfo;
    /**
     * Coins charged per flower; for example, 3 flowers cost 60.
     */
    private static final int FLOWER_COUNT = 20;

    @Override
    protected void prepareBundle(Bundle bundle) {
        super.prepareBundle(bundle);
        // The BookInfo from start() supplies the book id, cpid and name for the reward request;
        // sendFlowers expects it to be present.
        this.bookInfo = (BookInfo) this.getIntent().getSerializableExtra("BookInfo");
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View view = mInflater.inflate(R.layout.base_actionbar_all, null);
        view.findViewById(R.id.iv_return).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tv_title)).setText("送鲜花");
        return view;
    }

    @Override
    protected void injectViews(View contentView) {
        super.injectViews(contentView);
        // The watcher is attached after super.injectViews because it uses et_count, tv_confirm and
        // tv_total.
        et_count.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit recomputes the total: "4" enables confirm and shows 80 coins, while
                // empty or invalid text gives 0, which disables confirm.
                int count = parseIntOrZero(editable.toString());
                tv_confirm.setEnabled(count > 0);
                tv_total.setText(getString(R.string.yuebiCount, count * FLOWER_COUNT));
            }
        });
    }

    @Override
    protected void onViewInflated(View contentView, Bundle savedInstanceState) {
        // Puts the cursor after any prefilled count and fills in the balance and the per-flower
        // price; the total itself changes only when the count is edited.
        et_count.setSelection(et_count.getText().length());
        tv_balance.setText(formatBalance(getAccount().getBalance()));
        tv_yuebi.setText(buildFlowerPriceText());
    }

    /**
     * Empty text, non-digits such as "abc", and numbers too large for an int all give 0, which
     * callers treat as no flowers.
     */
    private int parseIntOrZero(String text) {
        if (!TextUtils.isEmpty(text)) {
            try {
                return Integer.parseInt(text);
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Colors the first balance.length() characters of the formatted string; for balance "150" that
     * is offsets 0 to 3.
     */
    private SpannableStringBuilder formatBalance(String balance) {
        SpannableStringBuilder style = new SpannableStringBuilder(getString(R.string.yuebiCount, balance));
        int index = 0;
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_ff3b6f)), index, index + (balance).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }

    /**
     * Formats the price string with FLOWER_COUNT and colors a run starting at offset 2 that is as
     * long as the printed number; for 20 that is offsets 2 to 4.
     */
    private SpannableStringBuilder buildFlowerPriceText() {
        SpannableStringBuilder style = new SpannableStringBuilder(getString(R.string.yuebiFlower, FLOWER_COUNT));
        int index = 2;
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_ff3b6f)), index, index + (String.valueOf(FLOWER_COUNT)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }

    @Override
    protected String[] getReceiverActions() {
        return new String[]{"update_info"};
    }

    /**
     * An account update refreshes the displayed balance, so a recharge made from RewardDialog
     * shows up without reopening the screen.
     */
    @Override
    protected void onBroadcastReceived(String action, Intent data) {
        if ("update_info".equals(action)) {
            tv_balance.setText(formatBalance(getAccount().getBalance()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                this.finish();
                break;
            case R.id.iv_add:
                // Adding stops at 99: from 99 the button does nothing, and from an empty field it
                // sets 1. Setting the text also fires the watcher, which updates the total.
                int add = parseIntOrZero(et_count.getText().toString()) + 1;
                if (add > 99) {
                    return;
                }
                et_count.setText(String.valueOf(add));
                et_count.setSelection(et_count.getText().length());
                break;
            case R.id.iv_sub:
                // Subtracting never goes below 1: from 1 the computed 0 is rejected and the field
                // keeps its value.
                int sub = parseIntOrZero(et_count.getText().toString()) - 1;
                if (sub <= 0) {
                    return;
                }
                et_count.setText(String.valueOf(sub));
                et_count.setSelection(et_count.getText().length());
                break;
            case R.id.tv_confirm:
                // The cost is checked against the integer balance; if it is too high, a recharge
                // dialog opens and no request is sent.
                int count = parseIntOrZero(et_count.getText().toString());
                int flowerCount = count * FLOWER_COUNT;
                if (flowerCount > getAccount().getIntBalance()) {
                    new RewardDialog(mContext, RewardDialog.RewardType.RECHARGE_FLOWER).show();
                    return;
                }
                this.sendFlowers(count, flowerCount);
                break;
        }
    }

    /**
     * count is the number of flowers and coin is the matching cost (count times FLOWER_COUNT);
     * both are sent, as quantity and lecoins.
     */
    private void sendFlowers(final int count, int coin) {
        String coins = String.valueOf(coin);
        int bookInfoId = bookInfo.bookId;
        // The signature concatenates the user id, the book id, "1", the book id again, the coins,
        // "30", the app version, the saved user id, cpid and sales channel. "1" equals calType,
        // and "30" is purchaseType "3" followed by sourceType "0", so changing those parameters
        // means changing the signed string to match.
        OkHttpUtils.post("https://api.reader.example/app/pay/leCoin/reward")
                .headers("authorization", "default")
                .params("userId", getSavedUserId())
                .params("account", getSavedUserId())
                .params("bookId", String.valueOf(bookInfoId))
                .params("calType", "1")
                .params("calObj", String.valueOf(bookInfoId))
                .params("lecoins", String.valueOf(coins))
                .params("purchaseType", "3")
                .params("sourceType", "0")
                .params("version", AppConfig.appVersion)
                .params("authorcator", SignUtils.sign(
                        getAccount().getUserId() + bookInfoId + "1" +
                                bookInfoId + coins + "30" +
                                AppConfig.appVersion + getSavedUserId() +
                                bookInfo.cpid +
                                AppConfig.salesChannel +
                                "YOUR_SECRET_KEY", "YOUR_SECRET_KEY"))
                .params("cpid", String.valueOf(bookInfo.cpid))
                .params("calObjName", bookInfo.bookName)
                .params("releaseChannel", AppConfig.releaseChannel)
                .params("salesChannel", AppConfig.salesChannel)
                .params("quantity", String.valueOf(count))
                .execute(new JsonCallback<RewardResultBean>(RewardResultBean.class) {
                    @Override
                    public void onResponse(boolean b, RewardResultBean rewardResultBean, Request request, @Nullable Response response) {
                        handleRewardResponse(b, rewardResultBean, request, response);
                    }

                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        showLoadingDialog();
                    }

                    private void handleRewardResponse(boolean b, RewardResultBean rewardResultBean, Request request, @Nullable Response response) {
                        // The dialog from onBefore is dismissed first, so a null result leaves no
                        // spinner and no message.
                        dismissProgressDialogs();
                        if (rewardResultBean != null) {
                            switch (rewardResultBean.code) {
                                case 0:
                                    // Code 0: the balance becomes deductionCoins, other screens
                                    // are told through "yuebi_changed", and the count goes back to
                                    // the caller before the screen closes.
                                    getAccount().setBalance(rewardResultBean.deductionCoins);
                                    sendBroadcast(new Intent("yuebi_changed"));
                                    showToast("赠送成功");
                                    Intent intent = new Intent();
                                    intent.putExtra("addCount", count);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    break;
                                // Code 1 also updates the balance and sends the broadcast, but
                                // shows the server message and keeps the screen open.
                                case 1:
                                    getAccount().setBalance(rewardResultBean.deductionCoins);
                                    sendBroadcast(new Intent("yuebi_changed"));
                                    showToast(rewardResultBean.msg);
                                    break;
                                // Any other code shows a failure toast and changes nothing
                                // locally.
                                default:
                                    showToast("投票失败");
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onError(boolean b, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(b, call, response, e);
                        dismissProgressDialogs();
                        showToast("打赏失败");
                    }
                });


    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_flower;
    }

}
