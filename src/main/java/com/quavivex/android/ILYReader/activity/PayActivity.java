/*
 * Lets the user pay for a subject by Alipay, WeChat or a phone-number payment, using the subject
 * id, name, price string and type from the launching Intent. prepareBundle must run before
 * createContentView, which shows price and subjectName and switches to phone-only when subjectId
 * is "100100". Type 0 submits a new order through the order managers, and type 1 uses the
 * membership pay managers. The phone route chains a signed unified order, a web order and a
 * confirmation page. A RESULT_OK for request 2001 starts timer polling through the main-thread
 * handler, and a successful poll broadcasts pay_complete and closes the screen.
 */
package com.quavivex.android.ILYReader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseActivity;
import com.quavivex.android.ILYReader.bean.UnifiedOrder;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.pay.AliPayOrderManager;
import com.quavivex.android.ILYReader.pay.WeChatPayOrderManager;
import com.quavivex.android.ILYReader.pay.AlipayPayManager;
import com.quavivex.android.ILYReader.pay.WechatPayManager;
import com.quavivex.android.ILYReader.reader.ZYPayWebViewActivity;

import app.util.AppConfig;
import app.util.PhoneUtils;
import app.util.SignUtils;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity {

	
	/**
	 * Kept as the decimal string from the Intent. Each request turns it into whole cents with
	 * (int)(Double.valueOf(price)*100), so "12.50" gives 1250. A null or non-numeric value throws
	 * at that conversion.
	 */
	String price;
	String subjectId;
	String subjectName;
	
	@Override
	protected void prepareBundle(Bundle savedInstanceState) {
		super.prepareBundle(savedInstanceState);
		Intent intent = getIntent();
		subjectId = intent.getStringExtra("subjectId");
		subjectName = intent.getStringExtra("subjectName");
		price = intent.getStringExtra("price");
		// Defaults to 0 when absent, which picks the new-order branch. OpenVipActivity sends 1.
		type = intent.getIntExtra("type", 0);
		isWoMusice = "100100".equals(subjectId);
	}

	RadioGroup rg_payway;
	int type;
	@Override
	protected View createActionBarView(Bundle savedInstanceState) {
		View view = mInflater.inflate(R.layout.base_actionbar_return, null);
		((TextView)view.findViewById(R.id.tv_title)).setText("支付");
		view.findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return view;
	}
	
	@Override
	protected View createContentView(ViewGroup parentView,
			Bundle savedInstanceState) {
		View view = mInflater.inflate(R.layout.activity_dingyue_pay, null);
		((TextView)view.findViewById(R.id.tv_money)).setText(price);
		((TextView)view.findViewById(R.id.tv_desc)).setText(subjectName);
		rg_payway = view.findViewById(R.id.rg_payway);
		view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				payBySelectedWay();
			}
		});
		
		RadioButton rb_china_mobile = view.findViewById(R.id.rb_china_mobile);
		View view_chinal_mobile = view.findViewById(R.id.view_chinal_mobile);
		mZYET = view.findViewById(R.id.et_unionPay);
		// For that subject the phone option is shown and preselected and the other two are hidden,
		// so a tap on OK can only reach submitMobilePayment.
		if(isWoMusice){	
			rb_china_mobile.setVisibility(View.VISIBLE);
			view_chinal_mobile.setVisibility(View.VISIBLE);
			mZYET.setVisibility(View.VISIBLE);
			rb_china_mobile.setChecked(true);
			view.findViewById(R.id.rb_wechatPay).setVisibility(View.GONE);
			view.findViewById(R.id.rb_aliPay).setVisibility(View.GONE);
		}
		
		return view;
	}
	private EditText mZYET;
	String webOrderId;
	private boolean isWoMusice;
	/**
	 * 按选中的支付方式发起支付
	 */
	private void payBySelectedWay() {
		// If no button is checked this is -1, which matches no case, so the tap does nothing.
		int checkId = rg_payway.getCheckedRadioButtonId();
		switch (checkId) {
		
		case R.id.rb_aliPay:
			// A type other than 0 or 1 does nothing in either wallet branch.
			if(type == 0){
				AliPayOrderManager.getInstance(mContext).submitOrder(getSavedUserId(), //
						subjectId, subjectId,
						getAccount().getAccount(), "0", //
						subjectName, //
						String.valueOf((int)(Double.valueOf(price)*100)));//新增订单获取
			}else if(type == 1){
				AlipayPayManager.getInstance(mContext).payByAlipay(getSavedUserId(), //
						subjectId,
						getAccount().getAccount()
						);//会员支付宝支付
			}
			break;
		case R.id.rb_wechatPay:
			if(type == 0){
				WeChatPayOrderManager.getInstance(mContext).submitOrder(getSavedUserId(), //
						subjectId,  subjectId,
						getAccount().getAccount(), "0", //
						subjectName, //
						String.valueOf((int)(Double.valueOf(price)*100)));//新增订单获取
			}else if(type == 1){
				WechatPayManager.getInstance(mContext).payByWechat(getSavedUserId(), //
						subjectId,
						getAccount().getAccount()
						);//会员微信支付
			}
			break;
		case R.id.rb_china_mobile:
			//联合支付
			submitMobilePayment();
			break;
		}
		
	}
	
	 /**
	  * 监听支付完成广播
	  */
	@Override
	protected String[] getReceiverActions() {
		return new String[] {
				"pay_complete"
		};
	}

	@Override
	protected void onBroadcastReceived(String action, Intent intent) {
		
		if ("pay_complete".equals(action)) {
			// Any pay_complete with result 1 closes this screen, including the one
			// queryOrderStatus sends from here.
			if (intent.getIntExtra("result", 0) == 1){
				finish();
			}
		}
		
	}
	
	private void submitMobilePayment(){
		String mobileNumber = mZYET.getText().toString().trim();
		// Requires exactly 11 characters that PhoneUtils accepts as a mobile number before any
		// request is sent.
		if (TextUtils.isEmpty(mobileNumber) || mobileNumber.length() != 11
						|| (!PhoneUtils.isMobileNumber(mobileNumber))) {
			showToast("手机号码输入有误，请重新输入");
			return;
		}

		//签名串：下单参数依次拼接，末尾加密钥
		String strSign = getSavedUserId() + subjectId + 4 + subjectId + getSavedUserId() + //
				String.valueOf((int)(Double.valueOf(price)*100)) + 50 + AppConfig.appVersion+
				getAccount().getAccount() + 10+ AppConfig.salesChannel + "YOUR_SIGN_SECRET_KEY";
				
		OkHttpUtils.post("http://i.reader.example/ireader/pay/leCoin/sdkUnifiedOrder") //
				.params("userId",getSavedUserId())
				.params("bookId",subjectId)
				.params("volumnId","")
				.params("chapterId","")
				.params("channelId","") //
				.params("calType","4")
				.params("calObj",subjectId)
				.params("purchaser",getSavedUserId())
				.params("payMoney",String.valueOf((int)(Double.valueOf(price)*100))) //
				.params("purchaseType","5")
				.params("sourceType","0")
				.params("version",AppConfig.appVersion)
				.params("account",getAccount().getAccount())
				.params("orderType","1")
				.params("cpid","0")
				.params("calObjName",subjectName)
				.params("releaseChannel",AppConfig.releaseChannel)
				.params("sequences","")
				.params("salesChannel",AppConfig.salesChannel)
				.params("authorcator",SignUtils.sign(strSign,"YOUR_SIGN_SECRET_KEY"))
				.execute(new JsonCallback<UnifiedOrder>(UnifiedOrder.class) {

					@Override
					public void onResponse(boolean isFromCache, UnifiedOrder data, Request request, @Nullable Response response) {
						// returnCode 0 means the order was created, and its orderId becomes the
						// custom field of the web order. The dialog is left up here because the
						// next request shows it again.
						if (data != null && data.returnCode == 0) {
							
							//联合支付成功
							requestWebOrder(data.orderId,true,true);
							
						} else {
							dismissProgressDialogs();
							if (data != null) {
								showToast(data.returnMsg);
							}
						}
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
					}
				});
	}
	
	
	/**
	 * isWoMusiceMember selects path 66 and the longer channel id, otherwise path 65 and the
	 * shorter one. isWoMusiceMemberSubmit allows one retry: a failed first attempt calls again
	 * with the same order and the flag false, so a second failure shows the server's message
	 * instead of repeating.
	 */
	private void requestWebOrder(String orderId,boolean isWoMusiceMember,boolean isWoMusiceMemberSubmit) {
		// The phone field is read and checked again, since this method takes the number afresh and
		// does not receive it from its caller.
		String mobileNumber = mZYET.getText().toString().trim();
		if (TextUtils.isEmpty(mobileNumber) || mobileNumber.length() != 11
						|| (!PhoneUtils.isMobileNumber(mobileNumber))) {
			showToast("手机号码输入有误，请重新输入");
			return;
		}
		final boolean isMember = isWoMusiceMember;
		final boolean isMemberSubmit = isWoMusiceMemberSubmit;
		String url ="http://pay.reader.example:8082/reader/pay/unifiedOrder/"+(isMember?"66":"65");
		JsonCallback<UnifiedOrder> callBack = new JsonCallback<UnifiedOrder>(UnifiedOrder.class) {

					@Override
					public void onBefore(BaseRequest request) {
						super.onBefore(request);
						showLoadingDialog();
					}
					
					@Override
					public void onResponse(boolean isFromCache, UnifiedOrder data, Request request, @Nullable Response response) {
						dismissProgressDialogs();
						if (data != null && data.returnCode == 0) {
							dismissProgressDialogs();
							// Stored for queryOrderStatus, which polls this id once the
							// confirmation page returns.
							webOrderId = data.orderId;
							ZYPayWebViewActivity.launch(PayActivity.this, data.confirmUrl);
						} else {
							if(isMemberSubmit){
								requestWebOrder(orderId,isMember,false);
							}else if (data != null) {
								showToast(data.returnMsg);
							}
						}
					}
					
					@Override
					public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
						super.onError(isFromCache, call, response, e);
						dismissProgressDialogs();
					}
				};
		OkHttpUtils.post(url)//
				.headers("Accept-Encoding", "gzip, deflate")
				.params("channelId", isMember ? "lxwyyzybycs2"
						: "lxwyyzybycs")//
				.params("phoneNo", mobileNumber)//
				.params("price", String.valueOf((int)(Double.valueOf(price)*100))) //
				.params("chargeType","2")
				.params("custom",orderId) //
				.execute(callBack);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK for request 2001 starts polling. Any other result leaves the order
		// unchecked.
		if(requestCode ==2001 && resultCode == RESULT_OK){
			startOrderPolling();
		}
	}
	
	/**
	 * The Handler is built on the thread that creates the activity, so ticks from the Timer thread
	 * are handled on that thread. Each tick increments requestCount: counts 1 to 9 query the
	 * order, and the tenth tick dismisses the dialog and cancels the timer. With the 1 s delay and
	 * 5 s period, that tenth tick comes about 46 s after polling starts.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				requestCount++;
				if(requestCount < 10){
					queryOrderStatus();
				}else{
					dismissProgressDialogs();
					mTimer.cancel();
				}
				break;
			}
		};
	};
	
	Timer mTimer;
	TimerTask mTimerTask;
	int requestCount;
	private void startOrderPolling() {

		// Reset at the start of each round so the query limit counts from zero.
		requestCount = 0;
		showProgressDialog("查询订单状态");
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		// First tick after 1 s, then every 5 s. The TimerTask only posts a message, because run()
		// executes on the Timer thread.
		mTimer.scheduleAtFixedRate(mTimerTask,1000,5000);
	}
	
	//查询订单状态，GET请求
	private void queryOrderStatus() {
		// webOrderId is sent both in the path and as the orderId parameter.
		final String url = "http://pay.reader.example:8082/reader/pay/orderDetail/" + webOrderId;
		JsonCallback<String> callBack = new JsonCallback<String>(String.class) {

			@Override
			public void onResponse(boolean isFromCache, String data, Request request, @Nullable Response response) {
				 try {
					 // Code 1 is success, 4 means the order is missing, and 2 or -1 mean failure.
					 // Each of these dismisses the dialog, shows a toast and cancels the timer.
					 // Code 0 or any other code leaves the timer running for the next tick. A body
					 // that is not JSON or lacks code is only logged.
					 JSONObject result = new JSONObject(data);
						if(result.getInt("code")==1){
							//交易成功
							dismissProgressDialogs();
							showToast("交易成功");
							if(mTimer != null){
								mTimer.cancel();
							}
							// This is the broadcast that OpenVipActivity and this screen's own
							// receiver listen for. result 1 makes the former reload its membership
							// state.
							Intent intent = new Intent("pay_complete");
							intent.putExtra("result", 1);
							intent.putExtra("msg","支付成功");
							sendBroadcast(intent);
							finish();
						}else if(result.getInt("code")==4){
							//订单不存在
							dismissProgressDialogs();
							showToast("订单不存在");
							if(mTimer != null){
								mTimer.cancel();
							}
						}else if(result.getInt("code")==0){
							//交易未完成
							return;
						}else if(result.getInt("code")==2 || result.getInt("code")==-1){
							//交易失败
							dismissProgressDialogs();
							showToast("交易失败");
							if(mTimer != null){
								mTimer.cancel();
							}
							return;
						}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 
			}
			
			@Override
			public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
				// A failed query dismisses the dialog but leaves the timer running, so later ticks
				// still query until the count limit.
				super.onError(isFromCache, call, response, e);
				dismissProgressDialogs();
			}
		};
		OkHttpUtils.get(url)//
				.params("orderId", webOrderId)//
				.execute(callBack);
	}
	

}
