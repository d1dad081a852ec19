/*
 * Shows the recharge screen: the user's name and balance, a two-column grid of combos fetched from
 * the server, and a bottom popup for buying the chosen combo. loadCombos parses the JSON reply
 * into the shared combos list, which both the grid adapter and the popup's change dialog read.
 * Tapping a grid cell calls back onItemClick, which builds a RechargePopup for that combo. The
 * popup dims the activity window while shown and restores it on dismiss, and its confirm button
 * passes the saved user id and the combo price to the payment manager that matches the checked
 * radio button. A pay_complete broadcast asks AccountManager for a delayed user refresh, and
 * update_info redraws the name and balance.
 */
package com.quavivex.android.ILYReader.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.base.FieldOption;
import com.quavivex.android.ILYReader.bean.LedouCombo;
import com.quavivex.android.ILYReader.pay.AlipayRechargeManager;
import com.quavivex.android.ILYReader.pay.UnionThirdPay;
import com.quavivex.android.ILYReader.pay.WechatRechargeManager;
import com.newbie.common.basic.OnItemClickListener;

import user.AccountManager;

import dialog.RechargeSelectDialog;

import http.HttpCallback;
import http.HttpUtil;

import app.util.Logger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值界面
 */
public class RechargeActivity extends BaseRefreshActivity implements OnItemClickListener {
    public static void start(Context context) {
        context.startActivity(new Intent(context, RechargeActivity.class));
    }

    @FieldOption
    private TextView tv_userName;
    /**
     * tv_yuebi is the only field marked clickable, and onClick has a case for its id that opens
     * YuebiDialog.
     */
    @FieldOption(clickable = true)
    private TextView tv_yuebi;
    @FieldOption
    private TextView tv_balance;
    private RecyclerView recyclerView;
    /**
     * Null until the first successful load, and replaced by a new list on each success; the grid
     * adapter, onItemClick and the change dialog all read this same list.
     */
    private ArrayList<LedouCombo> combos;// 乐豆套餐价格
    /**
     * Set in onViewInflated to three quarters of the display height, for example 1920 px gives
     * 1440 px.
     */
    private int popupHeight;// 购买乐豆弹出框的高度
    /**
     * Set in onViewInflated to nine tenths of the display width, for example 1080 px gives 972 px;
     * YuebiDialog reads it in its onCreate.
     */
    private int dialogWidth;// 阅币说明对话框的宽度
    private RechargePopup rechargePopupWindow;

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View actionBarView = mInflater.inflate(R.layout.base_actionbar_all, null);
        actionBarView.findViewById(R.id.iv_return).setOnClickListener(this);
        TextView title = actionBarView.findViewById(R.id.tv_title);
        title.setText("充值中心");
        // The right-hand text opens the phone-bill payment page; onClick handles it under the
        // tv_right case.
        actionBarView.findViewById(R.id.tv_right).setOnClickListener(this);
        ((TextView) actionBarView.findViewById(R.id.tv_right)).setText("话费支付");
        return actionBarView;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_recharge;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recycler_view);
        // Two columns, so the combos appear two to a row in list order.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Integer arithmetic multiplies before dividing, so the value is truncated only once.
        popupHeight = wm.getDefaultDisplay().getHeight() * 3 / 4;
        dialogWidth = wm.getDefaultDisplay().getWidth() * 9 / 10;

        // Falls back to the user id when the nickname is blank; onBroadcastReceived repeats this
        // rule for update_info.
        String userName = getAccount().getNickname();
        if (StringUtils.isBlank(userName)) {
            userName = getAccount().getUserId();
        }
        tv_userName.setText(userName);
        tv_balance.setText(getString(R.string.yuebiBalance, getAccount().getBalance()));
        // With no network nothing is requested here, so the grid stays empty.
        if (checkNetwork()) {
            loadCombos();
        }
    }

    private void loadCombos() {
        // Both callbacks dismiss this dialog before doing anything else, so it closes whether the
        // request succeeds or fails.
        showLoadingDialog();
        String subUrl = "http://api.bookstore.example/app/pay/recharge/code/23";
        HttpUtil.request(subUrl, null, new HttpCallback() {
            @Override
            public void onFailure(Request request, Exception e) {
                dismissProgressDialogs();
                setLoadState(2);
            }

            @Override
            public void onSuccess(String response) {
                dismissProgressDialogs();
                try {
                    // Expects a JSON array of objects, each with name, productId and price; a
                    // missing key throws and drops the whole reply.
                    JSONArray jsonArray = new JSONArray(response);
                    combos = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        LedouCombo ledouCombo = new LedouCombo();
                        String string = jsonObject.getString("name");
                        // A name with a plus sign is split into base and gift amounts, for example
                        // "100+20" gives ledou "100" and giftLedou "+20"; a name without one gets
                        // an empty gift text.
                        if (string.contains("+")) {
                            String[] split = string.split("\\+");
                            ledouCombo.ledou = split[0];
                            ledouCombo.giftLedou = "+" + split[1];
                        } else {
                            ledouCombo.ledou = string;
                            ledouCombo.giftLedou = "";
                        }
                        ledouCombo.id = jsonObject.getString("productId");
                        ledouCombo.price = jsonObject.getDouble("price");
                        combos.add(ledouCombo);
                    }
                    // A new adapter is built on each success, and the activity is its click
                    // listener so that taps reach onItemClick.
                    RechargeComboAdapter adapter = new RechargeComboAdapter(RechargeActivity.this,
                            combos);
                    adapter.clickListener = RechargeActivity.this;
                    recyclerView.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected String[] getReceiverActions() {
        return new String[] { "pay_complete", "update_info" };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("pay_complete".equals(action)) {
            Logger.d("recharge", "payComplete");
            // Passes the saved user id and the current integer balance to AccountManager, which
            // schedules a delayed refresh of the user.
            AccountManager.getInstance().refreshUserDelayed(getSavedUserId(), getAccount().getIntBalance());
        } else if ("update_info".equals(action)) {
            // Uses the same nickname-or-user-id rule as onViewInflated, then redraws the balance
            // from the account.
            if (!StringUtils.isBlank(getAccount().getNickname())) {
                tv_userName.setText(getAccount().getNickname());
            } else {
                tv_userName.setText(getAccount().getUserId());
            }
            tv_balance.setText(getString(R.string.yuebiBalance, getAccount().getBalance()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_return:
            finish();
            break;
        case R.id.tv_right:// 话费支付
            ThirdUrlActivity.start(mContext, "http://pay.bookstore.example:8082/rate/index.html", "话费支付充值", -1,
                    1);
            break;
        case R.id.tv_yuebi:// 阅币的说明
            new YuebiDialog(mContext).show();
            break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {// 选择一种套餐价格
        // position is the holder's layout position, which indexes into combos; each tap builds a
        // new popup and replaces the field, which the change dialog's dismiss check reads.
        rechargePopupWindow = new RechargePopup(combos.get(position));
        rechargePopupWindow.show();
    }

    /**
     * Explains yuebi; the window is dialogWidth wide, as tall as its content, and closed by
     * tv_close.
     */
    private class YuebiDialog extends Dialog {
        public YuebiDialog(Context context) {
            super(context, R.style.publicDialogStyle);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_recharge_yuebi);
            findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
            // Window attributes are set after setContentView so the size applies to the inflated
            // layout.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = dialogWidth;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.verticalMargin = 0;
            getWindow().setAttributes(params);
            getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_white);
        }
    }

    /**
     * Holds the combo now shown, which bindCombo can swap when the user picks another combo from
     * the change dialog.
     */
    private class RechargePopup implements PopupWindow.OnDismissListener, View.OnClickListener {
        private PopupWindow popupWindow;
        private TextView tvYuebi;
        private TextView tvYuebiGift;
        private TextView tvTotal;
        private RadioGroup rgPayway;
        private TextView tvConfirm;
        private LedouCombo combo;

        public RechargePopup(LedouCombo combo) {
            View popupView = mInflater.inflate(R.layout.dialog_activity_recharge, null);
            popupWindow = new PopupWindow(mContext);
            popupWindow.setContentView(popupView);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(true);
            popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(popupHeight);
            popupWindow.setAnimationStyle(R.style.install_dialog_anim);
            popupWindow.setOnDismissListener(this);
            popupView.findViewById(R.id.iv_close).setOnClickListener(this);
            popupView.findViewById(R.id.rl_change).setOnClickListener(this);
            tvYuebi = popupView.findViewById(R.id.tv_yuebi);
            tvYuebiGift = popupView.findViewById(R.id.tv_yuebi_gift);
            tvConfirm = popupView.findViewById(R.id.tv_confirm);
            tvTotal = popupView.findViewById(R.id.tv_total);
            tvConfirm.setOnClickListener(this);
            rgPayway = popupView.findViewById(R.id.rg_payway);
            // Enables confirm as soon as any payment option is checked; nothing here disables it
            // again.
            rgPayway.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    tvConfirm.setEnabled(true);
                }
            });
            bindCombo(combo);
        }

        private void bindCombo(LedouCombo combo) {
            this.combo = combo;
            tvYuebi.setText(combo.ledou);
            tvYuebiGift.setText(combo.giftLedou);
            // Shows the price with two decimals, for example 6.0 gives "6.00元".
            tvTotal.setText(String.format(Locale.getDefault(), "%.2f元", combo.price));
        }

        public void show() {
            // The guard stops a second show; the activity window is dimmed to half alpha until
            // onDismiss restores it.
            if (popupWindow != null && !popupWindow.isShowing()) {
                WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
                lp.alpha = 0.5f;
                mContext.getWindow().setAttributes(lp);
                popupWindow.showAtLocation(mContext.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            }
        }

        public void dismiss() {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }

        public boolean isShowing() {
            if (popupWindow != null) {
                return popupWindow.isShowing();
            }
            return false;
        }

        @Override
        public void onDismiss() {
            WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
            lp.alpha = 1f;
            mContext.getWindow().setAttributes(lp);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.rl_change:// 其他套餐
                // Opens the dialog listing the other combos; when it closes, the picked combo is
                // bound only if the current popup is still showing.
                final RechargeSelectDialog dialog = new RechargeSelectDialog(mContext);
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (rechargePopupWindow != null && rechargePopupWindow.isShowing()) {
                            LedouCombo ledouCombo = dialog.getSelectedCombo();
                            bindCombo(ledouCombo);
                        }
                    }
                });
                // Hands the dialog the full list and the combo now shown.
                dialog.setCombos(combos, combo);
                break;
            case R.id.tv_confirm:// 确定购买
                // The price goes to the payment call as String.valueOf, so 6.0 becomes "6.0"; if
                // no option is checked, no case matches and no payment starts.
                int checkedRadioButtonId = rgPayway.getCheckedRadioButtonId();
                switch (checkedRadioButtonId) {
                case R.id.rb_aliPay:// 支付宝
                    AlipayRechargeManager.getInstance(mContext).rechargeByAlipay(getSavedUserId(), String.valueOf(combo.price));
                    break;
                case R.id.rb_unionPay:// 银联
                    UnionThirdPay.pay(mContext, getSavedUserId(), String.valueOf(combo.price));
                    break;
                case R.id.rb_wechatPay:// 微信支付
                    WechatRechargeManager.getInstance(mContext).rechargeByWechat(getSavedUserId(), String.valueOf(combo.price));
                    break;

                }
                // The popup closes after any confirm, whether or not a payment was started.
                dismiss();
                break;

            }
        }
    }

    /**
     * Static, so it keeps no reference to the activity beyond the given context; clickListener is
     * public and is set after construction.
     */
    private static final class RechargeComboAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private Context context;
        private ArrayList<LedouCombo> combos;
        public OnItemClickListener clickListener;

        private RechargeComboAdapter(Context context, ArrayList<LedouCombo> combos) {
            this.context = context;
            this.combos = combos;
        }

        @Override
        public void onClick(View v) {
            // The holder was stored as the view's tag in createHolder, so one listener serves
            // every cell.
            RechargeItemHolder holder = (RechargeItemHolder) v.getTag();
            if (clickListener != null) {
                clickListener.onItemClick(v, holder.getLayoutPosition());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((RechargeItemHolder) holder, position);
        }

        public RechargeItemHolder createHolder(final ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(context).inflate(R.layout.item_recharge, parent, false);
            RechargeItemHolder holder = new RechargeItemHolder(inflate);
            holder.itemView.setOnClickListener(this);
            holder.itemView.setTag(holder);
            return holder;
        }

        public void bindHolder(RechargeItemHolder holder, int position) {
            LedouCombo ledouCombo = combos.get(position);
            holder.tvLedou.setText(ledouCombo.ledou);
            holder.tvLedouGift.setText(ledouCombo.giftLedou);
            // The grid rounds the price to whole units, for example 6.0 gives "售价：6元", while the
            // popup shows two decimals.
            holder.tvPrice.setText(String.format(Locale.getDefault(), "售价：%.0f元", ledouCombo.price));
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list, so an empty adapter shows nothing.
            return combos != null ? combos.size() : 0;
        }
    }

    /**
     * Caches the three text views of one grid cell so binding does not look them up again.
     */
    private static final class RechargeItemHolder extends RecyclerView.ViewHolder {
        TextView tvLedou;
        TextView tvLedouGift;
        TextView tvPrice;

        private RechargeItemHolder(View itemView) {
            super(itemView);
            tvLedou = itemView.findViewById(R.id.tv_ledou);
            tvLedouGift = itemView.findViewById(R.id.tv_ledou_gift);
            tvPrice = itemView.findViewById(R.id.tv_price);
        }
    }
}
