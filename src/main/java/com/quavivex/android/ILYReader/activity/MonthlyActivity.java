/*
 * Lets the user cast monthly votes for one book, paying MONTH_COUNT coins per vote from the
 * account balance. The vote count in et_count changes through the minus and plus buttons or by
 * typing, and a text watcher keeps the confirm button and the total cost in step with it. Confirm
 * compares the cost with the whole-coin balance and either opens a recharge dialog or posts the
 * reward request. On success the new balance is stored, a "yuebi_changed" broadcast is sent, and
 * the vote count goes back to the caller as "addCount". An "update_info" broadcast refreshes the
 * shown balance while the screen is open.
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

/**
 * 功能：投月票界面
 */

public class MonthlyActivity extends BaseRefreshActivity {

    /**
     * Coin cost of one vote. The total shown and charged is count times this value, so 3 votes
     * cost 3 * 888 = 2664.
     */
    private static final int MONTH_COUNT = 888;
    @FieldOption
    private TextView tv_balance;
    @FieldOption
    private TextView tv_yuebi;

    /**
     * The views marked clickable are exactly the ones that onClick dispatches by id, along with
     * the return arrow wired in createActionBarView.
     */
    @FieldOption(clickable = true)
    private ImageView iv_sub;
    @FieldOption
    private EditText et_count;
    @FieldOption(clickable = true)
    private ImageView iv_add;
    @FieldOption
    private TextView tv_total;

    @FieldOption(clickable = true)
    private TextView tv_confirm;

    /**
     * Read from the launching Intent in prepareBundle. submitReward dereferences it for the book
     * id, cpid and name, so the screen should be opened through start.
     */
    private BookInfo bookInfo;

    /**
     * Opens the screen for a result under the given request code. The caller gets RESULT_OK with
     * an "addCount" extra only when the vote succeeds with code 0.
     */
    public static void start(Activity activity, BookInfo bookInfo, int code) {
        Intent intent = new Intent(activity, MonthlyActivity.class);
        intent.putExtra("BookInfo", bookInfo);
        activity.startActivityForResult(intent, code);
    }

    @Override
    protected void prepareBundle(Bundle bundle) {
        super.prepareBundle(bundle);
        bookInfo = (BookInfo) getIntent().getSerializableExtra("BookInfo");
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View rootView = mInflater.inflate(R.layout.base_actionbar_all, null);
        rootView.findViewById(R.id.iv_return).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.tv_title)).setText("投月票");
        return rootView;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_monthly;
    }

    @Override
    protected void injectViews(View rootView) {
        super.injectViews(rootView);
        et_count.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs on every edit, whether typed or set by the buttons. An empty or unparsable
            // count gives 0, which disables confirm and shows a total of 0. Typing 5 shows 5 * 888
            // = 4440.
            @Override
            public void afterTextChanged(Editable s) {
                int count = parseIntOrZero(s.toString());
                tv_confirm.setEnabled(count > 0);
                tv_total.setText(getString(R.string.yuebiCount, count * MONTH_COUNT));
            }
        });
    }

    @Override
    protected void onViewInflated(View rootView, Bundle savedInstanceState) {
        // Places the cursor after any preset text so further typing appends to it.
        et_count.setSelection(et_count.getText().length());
        tv_balance.setText(buildBalanceText(getAccount().getBalance()));
        tv_yuebi.setText(buildMonthlyPriceText());
    }

    /**
     * Empty or null text, and anything Integer.parseInt rejects, such as letters or a value beyond
     * int range, gives 0, so callers never see an exception.
     */
    private int parseIntOrZero(String text) {
        try {
            return TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private SpannableStringBuilder buildBalanceText(String balance) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.yuebiCount, balance));
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_ff3b6f));
        // Colours only the first balance.length() characters, so the highlight covers the number
        // only if the yuebiCount format puts the balance at its very start.
        stringBuilder.setSpan(foregroundColorSpan, 0, balance.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return stringBuilder;
    }

    private SpannableStringBuilder buildMonthlyPriceText() {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.yuebiMonthly, MONTH_COUNT));
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_ff3b6f));
        // Highlights from index 2 to 2 plus the digit count of MONTH_COUNT, here 2 to 5. This
        // matches the price only when the yuebiMonthly format has exactly two characters before
        // it.
        stringBuilder.setSpan(foregroundColorSpan, 2, String.valueOf(MONTH_COUNT).length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return stringBuilder;
    }

    @Override
    protected String[] getReceiverActions() {
        return new String[]{"update_info"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // Rebuilds the text from the account so the shown balance follows changes announced by
        // this broadcast.
        if ("update_info".equals(action)) {
            tv_balance.setText(buildBalanceText(getAccount().getBalance()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_sub:
                // Empty text counts as 0, so minus on 0 or 1 gives 0 or -1 and returns early. The
                // count is never lowered below 1 by this button.
                int newCount = parseIntOrZero(et_count.getText().toString()) - 1;
                if (newCount <= 0) {
                    return;
                }
                et_count.setText(String.valueOf(newCount));
                et_count.setSelection(et_count.getText().length());
                break;
            case R.id.iv_add:
                newCount = parseIntOrZero(et_count.getText().toString()) + 1;
                // Plus is capped at 99, and from empty text it yields 1.
                if (newCount > 99) {
                    return;
                }
                et_count.setText(String.valueOf(newCount));
                et_count.setSelection(et_count.getText().length());
                break;
            case R.id.tv_confirm:
                final int count = parseIntOrZero(et_count.getText().toString());
                int amount = count * MONTH_COUNT;
                // A count of 0 disables confirm, so this normally runs with a positive amount. If
                // the amount exceeds the whole-coin balance, a recharge dialog opens instead of
                // sending a request.
                if (amount > getAccount().getIntBalance()) {
                    new RewardDialog(mContext, RewardDialog.RewardType.RECHARGE_MONTHLY).show();
                } else {
                    submitReward(count, amount);
                }
                break;
        }
    }

    /**
     * Posts the vote as a coin reward, with count sent as quantity and lecoins as the total cost.
     * The callback shows a loading dialog before the call and dismisses it on response or error.
     */
    private void submitReward(final int count, int lecoins) {
        JsonCallback<RewardResultBean> callback = new JsonCallback<RewardResultBean>(RewardResultBean.class) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoadingDialog();
            }

            @Override
            public void onResponse(boolean isFromCache, RewardResultBean resultBean, Request request, @Nullable Response response) {
                dismissProgressDialogs();
                // A null result only dismisses the dialog: no toast is shown and the screen stays
                // open.
                if (resultBean != null) {
                    // Codes 0 and 1 both store the returned deductionCoins as the balance and
                    // broadcast "yuebi_changed". Only 0 returns the count and closes the screen; 1
                    // shows the server's message and stays, and any other code shows a failure
                    // toast.
                    switch (resultBean.code) {
                        case 0:
                            getAccount().setBalance(resultBean.deductionCoins);
                            sendBroadcast(new Intent("yuebi_changed"));
                            showToast("投票成功");
                            Intent intent = new Intent();
                            intent.putExtra("addCount", count);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                            break;
                        case 1:
                            getAccount().setBalance(resultBean.deductionCoins);
                            sendBroadcast(new Intent("yuebi_changed"));
                            showToast(resultBean.msg);
                            break;
                        default:
                            showToast("投票失败");
                            break;
                    }
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                dismissProgressDialogs();
                showToast("打赏失败");
            }
        };
        // The authorcator signature concatenates the values of several posted parameters in a
        // fixed order, and its literal "20" lines up with purchaseType "2" followed by sourceType
        // "0". Changing any of those parameters without changing this concatenation leaves the
        // signature covering values other than those sent.
        OkHttpUtils.post("https://api.reader.example/reader/pay/leCoin/reward")
                .headers("authorization", "default")
                .params("userId", getSavedUserId())
                .params("account", getSavedUserId())
                .params("bookId", String.valueOf(bookInfo.bookId))
                .params("calType", "1")
                .params("calObj", String.valueOf(bookInfo.bookId))
                .params("lecoins", String.valueOf(lecoins))
                .params("purchaseType", "2")
                .params("sourceType", "0")
                .params("version", AppConfig.version)
                .params("authorcator", SignUtils.sign(getAccount().getUserId() + bookInfo.bookId + "1" + bookInfo.bookId + lecoins + "20" + AppConfig.version + getSavedUserId() + bookInfo.cpid + AppConfig.salesChannel + "YOUR_SIGN_KEY", "YOUR_SIGN_KEY"))
                .params("cpid", String.valueOf(bookInfo.cpid))
                .params("calObjName", bookInfo.bookName)
                .params("releaseChannel", AppConfig.releaseChannel)
                .params("salesChannel", AppConfig.salesChannel)
                .params("quantity", String.valueOf(count))
                .execute(callback);
    }
}
