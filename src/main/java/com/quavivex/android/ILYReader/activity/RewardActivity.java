/*
 * Lets a reader tip the current book with in-app coins, choosing either one of six preset amounts
 * or a typed amount, each of which clears the other. submitReward settles the amount, compares it
 * with the account's integer balance and shows either a confirmation dialog or a recharge dialog.
 * The dialog's click runs doReward, which posts the signed request. On full success the new
 * balance is stored, a yuebi_changed broadcast goes out and the screen finishes with RESULT_OK and
 * the tipped amount. The balance line is drawn when the view is inflated and redrawn on each
 * update_info broadcast.
 */
package com.quavivex.android.ILYReader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.base.FieldOption;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.RewardResultBean;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.widget.RadioGroup;

import dialog.RewardDialog;

import app.util.AppConfig;
import app.util.SignUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RewardActivity extends BaseRefreshActivity {

    /**
     * The annotated view fields are filled by the base class's view injection. tv_reward is marked
     * clickable and is handled in onClick.
     */
    @FieldOption
    private RadioGroup rg_yuebi;
    @FieldOption
    private EditText et_yuebi;
    @FieldOption(clickable = true)
    private TextView tv_reward;
    @FieldOption
    private TextView tv_balance;
    /**
     * The book being tipped, read from the launch intent. Its id, name and cpid feed both the
     * request and the dialog.
     */
    private BookInfo bookInfo;

    /**
     * Started for a result: on success the caller gets RESULT_OK with the tipped amount under
     * addCount.
     */
    public static void launch(Activity context, BookInfo bookInfo, int requestCode) {
        Intent intent = new Intent(context, RewardActivity.class);
        intent.putExtra("BookInfo", bookInfo);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void prepareBundle(Bundle savedInstanceState) {
        super.prepareBundle(savedInstanceState);
        bookInfo = (BookInfo) getIntent().getSerializableExtra("BookInfo");
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View headView = mInflater.inflate(R.layout.base_actionbar_all, null);
        headView.findViewById(R.id.iv_return).setOnClickListener(this);
        TextView tv_title = headView.findViewById(R.id.tv_title);
        tv_title.setText("打赏");
        return headView;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_reward;
    }

    @Override
    protected void injectViews(View view) {
        // Called first because the listeners below use the annotated fields it fills.
        super.injectViews(view);
        rg_yuebi.setOnCheckedChangeListener(new RadioGroup.OnCheckedListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View view1 = group.findViewById(checkedId);
                if (view1 instanceof RadioButton) {
                    if (((RadioButton) view1).isChecked()) {
                        // Picking a preset wipes the typed amount. The wipe runs the text watcher,
                        // which disables the button, so enabling has to come after it.
                        et_yuebi.setText("");
                        tv_reward.setEnabled(true);
                    }
                }
            }
        });
        et_yuebi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A positive typed amount unchecks any preset, so only one source is active at a
                // time. Zero, empty or non-numeric text leaves the button disabled.
                if (getInputAmount() > 0) {
                    rg_yuebi.clearChecked();
                    tv_reward.setEnabled(true);
                } else {
                    tv_reward.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        tv_balance.setText(buildBalanceText(getAccount().getBalance()));
    }

    private SpannableStringBuilder buildBalanceText(String balance) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.yuebiCount, balance));
        // Colours the first balance.length() characters, which is the balance only while the
        // format string starts with it. For example, a balance of 120 colours three characters.
        stringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_ff3b6f)), 0, balance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return stringBuilder;
    }

    @Override
    protected String[] getReceiverActions() {
        // Only update_info is listed, and onBroadcastReceived redraws the balance text for it.
        return new String[]{"update_info"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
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
            case R.id.tv_reward:
                submitReward();
                break;
        }
    }

    // Amount typed by the user, or 0 when empty or not a number
    private int getInputAmount() {
        try {
            // Examples: '250' gives 250, and '-5' gives -5, which the later > 0 checks reject.
            // '99999999999' overflows int, throws, and gives 0.
            return Integer.parseInt(et_yuebi.getText().toString());
        } catch (Exception e) {
        }
        return 0;
    }

    private void submitReward() {
        // A typed amount takes priority; the checked preset is used only when the typed amount is
        // not positive.
        int rewardCount = getInputAmount();
        if (rewardCount <= 0) {
            switch (rg_yuebi.getCheckedRadioButtonId()) {
                case R.id.rb_yuebi50:
                    rewardCount = 50;
                    break;
                case R.id.rb_yuebi100:
                    rewardCount = 100;
                    break;
                case R.id.rb_yuebi500:
                    rewardCount = 500;
                    break;
                case R.id.rb_yuebi1000:
                    rewardCount = 1000;
                    break;
                case R.id.rb_yuebi3000:
                    rewardCount = 3000;
                    break;
                case R.id.rb_yuebi5000:
                    rewardCount = 5000;
                    break;
            }
        }
        // Neither source gave an amount (for example, nothing checked and empty text), so nothing
        // happens.
        if (rewardCount <= 0) {
            return;
        }
        RewardDialog dialog;
        // Example: with a balance of 120, choosing 500 shows the recharge dialog, while choosing
        // 100 shows a confirmation naming the book and the amount.
        if (rewardCount > getAccount().getIntBalance()) {
            dialog = new RewardDialog(mContext, RewardDialog.RewardType.RECHARGE_REWARD);
        } else {
            dialog = new RewardDialog(mContext, bookInfo.bookName, rewardCount);
        }
        // Final copies let the anonymous listener capture them. doReward receives the dialog so it
        // can close it on success.
        final int finalRewardCount = rewardCount;
        final RewardDialog finalDialog = dialog;
        dialog.setOnRewardClickListener(new RewardDialog.RewardListener() {
            @Override
            public void onRewardClick() {
                doReward(finalRewardCount, finalDialog);
            }
        });
        dialog.show();
    }

    private void doReward(final int rewardCount, final Dialog dialog) {
        final String bookId = String.valueOf(bookInfo.bookId);
        final String url = "https://api.example/reader/pay/leCoin/reward";
        final String userId = getSavedUserId();
        final String account = getSavedUserId();
        final String key = "YOUR_SIGN_KEY";
        // cid goes into the signature only and is not sent as a parameter.
        final String cid = "1";
        final String calType = "1";
        final String salesChannel = AppConfig.SALES_CHANNEL;
        final String releaseChannel = AppConfig.RELEASE_CHANNEL;
        final String purchaseType = "1";
        final String leCoins = String.valueOf(rewardCount);
        final String calObjId = String.valueOf(bookInfo.bookId);
        final String cpid = String.valueOf(bookInfo.cpid);
        final String sourceType = "0";
        JsonCallback<RewardResultBean> callback = new JsonCallback<RewardResultBean>(RewardResultBean.class) {

            @Override
            public void onResponse(boolean isFromCache, RewardResultBean rewardResultBean, Request request, @Nullable Response response) {
                handleReward(isFromCache, rewardResultBean, request, response);
            }

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoadingDialog();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                dismissProgressDialogs();
                showToast("打赏失败");
            }

            public void handleReward(boolean isFromCache, RewardResultBean data, Request request, @Nullable Response response) {
                // The loading dialog closes first, whatever the outcome.
                dismissProgressDialogs();
                if (data != null) {
                    switch (data.code) {
                        // Code 0 is full success: close the confirm dialog, store deductionCoins
                        // as the new balance, announce it and return the amount to the caller.
                        case 0:
                            dialog.dismiss();
                            getAccount().setBalance(data.deductionCoins);
                            sendBroadcast(new Intent("yuebi_changed"));
                            showToast("打赏成功");
                            Intent i = new Intent();
                            i.putExtra("addCount", rewardCount);
                            setResult(Activity.RESULT_OK, i);
                            finish();
                            break;
                        // Code 1 also closes the dialog and updates the balance, but it keeps the
                        // screen open and shows no message.
                        case 1:
                            dialog.dismiss();
                            getAccount().setBalance(data.deductionCoins);
                            sendBroadcast(new Intent("yuebi_changed"));
                            break;
                        default:
                            showToast("打赏失败");
                            break;
                    }
                }
            }
        };
        // The signature joins, in this order: user id, book id, cid, book id again, amount,
        // calType, sourceType, version, saved user id, cpid, sales channel and key. Reordering or
        // changing any part changes the signature. quantity repeats the coin amount.
        OkHttpUtils.post(url)
                .headers("authorization", "default")
                .params("userId", userId)
                .params("account", account)
                .params("bookId", bookId)
                .params("calType", calType)
                .params("calObj", calObjId)
                .params("lecoins", leCoins)
                .params("purchaseType", purchaseType)
                .params("sourceType", sourceType)
                .params("version", AppConfig.VERSION)
                .params("authorcator", SignUtils.sign(getAccount().getUserId() + bookInfo.bookId + cid + bookInfo.bookId + rewardCount + calType + sourceType + AppConfig.VERSION + getSavedUserId() + bookInfo.cpid + salesChannel + key, key))
                .params("cpid", cpid)
                .params("calObjName", bookInfo.bookName)
                .params("releaseChannel",releaseChannel)
                .params("salesChannel",salesChannel)
                .params("quantity", String.valueOf(leCoins))
                .execute(callback);
    }
}
