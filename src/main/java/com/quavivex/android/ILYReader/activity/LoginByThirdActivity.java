/*
 * Runs a third-party or visitor login for the platform named in the "paltform" extra and reports
 * the result only through broadcasts. For QQ, Sina and WeChat, initShare starts an inherited login
 * method, and the auth data that arrives in onLoginDataReady is then posted. For visitor, it
 * builds a PlatformData from the device id and posts it at once. QQ data first goes to
 * fetchQqUnionid, which stores qqUnionid and then posts. postThirdPartyLogin builds the headers,
 * params and a local Account from the data type, and on a returned userId saves the account,
 * broadcasts "register" and "logined" with success 1, and finishes. Each failure path in
 * postThirdPartyLogin and fetchQqUnionid broadcasts "logined" with success 0.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.callback.StringCallback;
import com.android.http.okhttp.okhttputils.model.HttpHeaders;
import com.android.http.okhttp.okhttputils.model.HttpParams;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.QQUnionidInfo;
import com.quavivex.android.ILYReader.bean.RegisterInfo;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.thirdparty.login.ThirdLoginActivity;
import com.quavivex.android.thirdparty.login.QqAuthData;
import com.quavivex.android.thirdparty.login.SinaAuthData;
import com.quavivex.android.thirdparty.login.PlatformData;
import com.quavivex.android.thirdparty.login.WeixinData;

import user.AccountManager;

import app.util.AppConfig;
import app.util.DeviceUtils;
import app.util.JsonBean;
import app.util.PreferenceUtils;
import app.util.SignUtils;
import app.util.StringUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class LoginByThirdActivity extends ThirdLoginActivity {

	/**
	 * Keys passed in the "paltform" extra, which initShare compares against.
	 */
	public static final String PALTFORM_QQ = "qq";
	public static final String PALTFORM_WEIXIN = "weixin";
	public static final String PALTFORM_SINA = "sina";
	public static final String PALTFORM_VISITOR = "visitor";
	
	/**
	 * Filled by fetchQqUnionid before postThirdPartyLogin runs for QQ, and sent there as the
	 * refreshToken param.
	 */
	private String qqUnionid;

	public static void launch(Context context, String paltform) {
		Intent intent = new Intent(context, LoginByThirdActivity.class);
		intent.putExtra("paltform", paltform);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Login starts from onCreate, so every creation of this activity starts a login attempt.
		initShare();
	}

	/**
	 * 按平台发起第三方登录
	 */
	public void initShare() {
		// A value that matches none of the four keys starts no login.
		if (getIntent().getStringExtra("paltform").equals(PALTFORM_QQ)) {
			loginQQ();
		} else if (getIntent().getStringExtra("paltform").equals(PALTFORM_SINA)) {
			loginSina();
		} else if (getIntent().getStringExtra("paltform").equals(PALTFORM_WEIXIN)) {
			loginWeixin();
		} else if (getIntent().getStringExtra("paltform").equals(PALTFORM_VISITOR)) {
			PlatformData data = new PlatformData();
			// The visitor identity is the device id, used as userName and thirdId and, encrypted,
			// as the password.
			data.value = DeviceUtils.getDeviceId(this);
			postThirdPartyLogin(data);
		}
	}

	/**
	 * 获取到用户三方登录信息
	 * 
	 * @param data
	 */
	@Override
	public void onLoginDataReady(Object data) {
		if (data instanceof QqAuthData) {
			/**
			 * 拉取qq unionid
			 */
			QqAuthData dataQq = (QqAuthData) data;
			// For QQ, posting is deferred until the unionid request succeeds inside
			// fetchQqUnionid's callback.
			fetchQqUnionid(dataQq.getAccessToken(), dataQq);
		} else {
			postThirdPartyLogin(data);
		}
	}

	private void postThirdPartyLogin(Object data) {
		final HttpHeaders headers = new HttpHeaders();
		HttpParams params = new HttpParams();
		// The Account is filled here, captured by the callback, and saved only after the server
		// returns a userId for it.
		final Account account = new Account();
		if (data instanceof QqAuthData) {
			QqAuthData dataQq = (QqAuthData) data;
			// header
			headers.put("userName", dataQq.getOpenId());
			// The password header is the encrypted platform id, not a secret chosen by the user.
			headers.put("password", SignUtils.encrypt(dataQq.getOpenId())); // 密码
			headers.put("source", "21");
			// params
			params.put("thirdId", dataQq.getOpenId());
			params.put("source", "21");
			params.put("accessToken", dataQq.getAccessToken());
			// refreshToken holds different values per platform: the fetched unionid for QQ, the
			// unionId for WeChat, and the real refresh token for Sina.
			params.put("refreshToken", qqUnionid);

			// Sex mapping: QQ gives 1 for "男", WeChat for "1" and Sina for "m"; anything else
			// gives 2, and a visitor gets 0.
			account.setSex(dataQq.getSex().equals("男") ? 1 : 2);
			account.setPhotoUrl(dataQq.getHeadImageUrl());
			account.setNickname(dataQq.getNickname());
		} else if (data instanceof WeixinData) {
			WeixinData dataWx = (WeixinData) data;
			// header
			headers.put("userName", dataWx.getOpenId());
			headers.put("password", SignUtils.encrypt(dataWx.getOpenId())); // 密码
			headers.put("source", "26");
			// params
			params.put("thirdId", dataWx.getOpenId());
			params.put("source", "26");
			params.put("accessToken", dataWx.getAccessToken());
			params.put("refreshToken", dataWx.getUnionId());

			account.setSex(dataWx.getSex().equals("1") ? 1 : 2);
			account.setPhotoUrl(dataWx.getHeadImageUrl());
			account.setNickname(dataWx.getNickname());
		} else if (data instanceof SinaAuthData) {

			SinaAuthData dataSina = (SinaAuthData) data;
			// header
			headers.put("userName", dataSina.getUid());
			headers.put("password", SignUtils.encrypt(dataSina.getUid())); // 密码
			headers.put("source", "22");
			// params
			params.put("thirdId", dataSina.getUid());
			params.put("source", "22");
			params.put("accessToken", dataSina.getAccessToken());
			params.put("refreshToken", dataSina.getRefreshToken());

			account.setSex(dataSina.getSex().equals("m") ? 1 : 2);
			account.setPhotoUrl(dataSina.getHeadImageUrl());
			account.setNickname(dataSina.getNickname());
		} else if (data instanceof PlatformData) {
			PlatformData dataVisitor = (PlatformData) data;
			headers.put("userName", dataVisitor.value);
			headers.put("password", SignUtils.encrypt(dataVisitor.value)); // 密码
			headers.put("source", "24");
			// params
			params.put("thirdId", dataVisitor.value);
			params.put("source", "24");
			// A visitor sends no tokens and no profile name or photo.
			account.setSex(0);
		}
		// 公共的header
		headers.put("releaseChannel", AppConfig.releaseChannel);
		headers.put("salesChannel", AppConfig.salesChannel);
		headers.put("terminalType", DeviceUtils.getTerminalType());
		headers.put("terminalBrand", DeviceUtils.getTerminalBrand());
		headers.put("netWork", DeviceUtils.getNetworkType(getApplication()));
		headers.put("mobileOperator", DeviceUtils.getMobileOperator(getApplication()));
		headers.put("version", AppConfig.versionName); // versionName
		headers.put("deviceId", DeviceUtils.getDeviceId(getApplication()));
		headers.put("sourceType", "0");
		headers.put("clientName", "ILYReader");
		headers.put("cvId", "1");

		// 公共的params
		params.put("releaseChannel", AppConfig.releaseChannel);
		params.put("salesChannel", AppConfig.salesChannel);
		params.put("version", AppConfig.versionName);
		params.put("sourceType", "0");

		OkHttpUtils.post("https://api.books.example/reader/user/third")
				.headers(headers)
				.params(params)
				.execute(new JsonCallback<RegisterInfo>(RegisterInfo.class) {

					@Override
					public void onResponse(boolean isFromCache, RegisterInfo info, Request request, @Nullable Response response) {
						handleRegisterResult(isFromCache, info, request, response);
					}

					public void handleRegisterResult(boolean isFromCache, RegisterInfo info, Request request,
							@Nullable Response response) {

						// Any non-null userId counts as success.
						if (info != null && info.userId != null) {
							// 登录成功
							account.setUserId(info.userId);
							AccountManager.getInstance().saveAccount(account);
							/**
							 * 表示已经更新 isUpdated为true
							 */
							if (info.isUpdated) {
								AccountManager.getInstance().refreshAccount(info.userId);
							} else {
								// 保存到本地 并上传Userinfo
								AccountManager.getInstance().saveAccount(account);
								AccountManager.getInstance().uploadAccountInfo(account, null);
							}
							Intent intent = new Intent();
							// LoginActivity finishes itself when it receives "register".
							intent.setAction("register");
							sendBroadcast(intent);

							Intent intent1 = new Intent();
							intent1.setAction("logined");
							intent1.putExtra("success", 1);
							sendBroadcast(intent1);

							// Clears HAS_DEFAULT_BOOK after a successful login.
							PreferenceUtils.removePreference(LoginByThirdActivity.this, "HAS_DEFAULT_BOOK");
							LoginByThirdActivity.this.finish();
						} else {
							Intent intent = new Intent();
							intent.setAction("logined");
							intent.putExtra("success", 0);
							sendBroadcast(intent);
						}
					}

					@Override
					public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
						// Network or parse errors also end in a failure broadcast, so listeners
						// always hear back after the request.
						super.onError(isFromCache, call, response, e);
						Intent intent = new Intent();
						intent.setAction("logined");
						intent.putExtra("success", 0);
						sendBroadcast(intent);
					}
				});
	}

	/**
	 * 拉取 qq unionid
	 */
	private void fetchQqUnionid(String accesstoken, final QqAuthData qqAuth) {
		StringCallback callback = new StringCallback() {
			@Override
			public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
				handleQqResponse(isFromCache, s, request, response);
			}

			public void handleQqResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
				if (s != null) {
					String data = s.trim();
					// The response is expected as callback( {...} );. The JSON is the text after
					// the first "(" with the final ");" cut off, then trimmed. A body in any other
					// form is ignored and nothing is broadcast.
					if (data.startsWith("callback(") && data.endsWith(");")) {
						try {
							String json = data.substring(data.indexOf("(") + 1, data.length() - 2).trim();
							QQUnionidInfo info = JsonBean.parseObject(json, QQUnionidInfo.class);
							// A blank unionid or any parse exception is reported as a failed
							// login.
							if (!StringUtils.isBlank(info.unionid)) {
								qqUnionid = info.unionid;
								postThirdPartyLogin(qqAuth);
							} else {
								Intent intent = new Intent();
								intent.setAction("logined");
								intent.putExtra("success", 0);
								sendBroadcast(intent);
							}
						} catch (Exception e) {
							Intent intent = new Intent();
							intent.setAction("logined");
							intent.putExtra("success", 0);
							sendBroadcast(intent);
						}
					}
				}
			}

			@Override
			public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
				Intent intent = new Intent();
				intent.setAction("logined");
				intent.putExtra("success", 0);
				sendBroadcast(intent);
			}
		};
		// Asks QQ's oauth2.0/me endpoint, with unionid=1, to return the unionid along with the
		// open id.
		OkHttpUtils.get("https://graph.qq.com/oauth2.0/me")
				.params("access_token", accesstoken)
				.params("unionid", "1")
				.execute(callback);
	}

}
