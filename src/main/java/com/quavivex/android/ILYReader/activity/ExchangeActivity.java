/*
 * Redeems a card code for the account's score balance. On open it shows the user's nickname, or
 * the user id when the nickname is blank, plus the balance with the number highlighted. The
 * confirm button is enabled only while the input is non-empty. Confirming sends the trimmed code
 * to the recharge endpoint. A successful reply clears the input, stores the new score on the
 * account, redraws the balance and broadcasts yuebi_changed.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.android.http.okhttp.okhttputils.request.PostRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.base.FieldOption;
import com.quavivex.android.ILYReader.bean.ScoreExchangeBean;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import app.util.DialogUtils;
import app.util.StringUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 书币- 卡密兑换
 * 
 */
public class ExchangeActivity extends BaseRefreshActivity {

	@FieldOption
	private TextView tv_userName;
	@FieldOption
	private TextView tv_balance;
	@FieldOption(clickable = true)
	private TextView tv_confirm;
	@FieldOption
	private EditText et_input;

	public static void start(Context context) {
		context.startActivity(new Intent(context, ExchangeActivity.class));
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_exchange;
	}

	@Override
	protected View createActionBarView(Bundle savedInstanceState) {
		View actionbarView = mInflater.inflate(R.layout.base_actionbar_all, null);
		actionbarView.findViewById(R.id.iv_return).setOnClickListener(this);
		((TextView) actionbarView.findViewById(R.id.tv_title)).setText("书券兑换");
		return actionbarView;
	}

	@Override
	protected void onViewInflated(View rootView, Bundle savedInstanceState) {
		// isBlank decides whether the nickname is usable; blank names fall back to the user id.
		if (!StringUtils.isBlank(getAccount().getNickname())) {
			tv_userName.setText(getAccount().getNickname());
		}else {
			tv_userName.setText(getAccount().getUserId());
		}
		showBalance();
		et_input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Tracks every edit so confirm is clickable only while there is text; for example,
				// clearing the field disables it again.
				tv_confirm.setEnabled(!TextUtils.isEmpty(s));
			}
		});
	}

	private void showBalance() {
		String count = String.valueOf(getAccount().getScore());
		String format = getString(R.string.userExchange, count);
		SpannableStringBuilder builder = new SpannableStringBuilder(format);
		ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.color_ff3b6f));
		// Colours the number on the assumption that it starts at character 5 of the formatted
		// string. A balance of 120 colours characters 5 to 8.
		builder.setSpan(span, 5, 5 + count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_balance.setText(builder);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_confirm:
			DialogUtils.hideSoftInput(mContext);
			// The code is trimmed before sending; the input is not checked further on the device.
			String cardId = et_input.getText().toString().trim();
			exchangeCard(cardId);
			break;
		case R.id.iv_return:
			finish();
			break;
		default:
			break;
		}
	}

	private void exchangeCard(String cardId) {
		PostRequest postRequest = OkHttpUtils.post("https://api.books.example/reader/score/rechargecard")//
				.params("userId", getSavedUserId())//
				.params("cardId", cardId);

		JsonCallback httpCallBack = new JsonCallback(ScoreExchangeBean.class) {
			@Override
			public void onResponse(boolean isFromCache, Object result, Request request, @Nullable Response response) {
				handleExchangeResult(isFromCache, (ScoreExchangeBean) result, request, response);
			}

			@Override
			public void onBefore(BaseRequest request) {
				super.onBefore(request);
				showLoadingDialog();
			}

			public void handleExchangeResult(boolean isFromCache, ScoreExchangeBean bean, Request request, @Nullable Response response) {
				dismissProgressDialogs();

				// A null bean and a network error both end in the generic failure toast. A parsed
				// bean with result false shows the server's msg instead.
				if (bean != null) {
					if (bean.result) {
						showToast("兑换成功");
						et_input.setText("");
						// The new score from the reply replaces the account's value, and
						// showBalance then reads it back.
						getAccount().setScore(bean.score);// 更新个人账户金币数
						showBalance();
						sendBroadcast(new Intent("yuebi_changed"));// 书币数发生变化
					} else {
						// The concatenation turns msg into text before it is shown.
						showToast("" + bean.msg);
					}
				} else {
					showToast("兑换失败");
				}
			}

			@Override
			public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
				super.onError(isFromCache, call, response, e);
				dismissProgressDialogs();
				// The loading dialog is dismissed before the toast, so the screen is never left
				// blocked after a failure.
				showToast("兑换失败");
			}
		};
		postRequest.execute(httpCallBack);
	}
}
