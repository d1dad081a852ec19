/*
 * Shows the signed-in user's VIP membership screen: the avatar and nickname from the saved
 * account, a member or non-member badge with an expiry or promotional line, and a list of packages
 * to buy. createContentView binds the views to fields and then calls loadVipState, whose response
 * sets the shared isVip flag, fetches the expiry date for members, and always goes on to load the
 * packages. showVipPackages and its click handler read isVip to label each button and to choose
 * the order subject passed to PayActivity. A pay_complete broadcast with result 1 reruns the whole
 * chain, so the badge, expiry and labels refresh after a payment.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.image.imageloader.ImageLoader;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseActivity;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.UserVipInfo;
import com.quavivex.android.ILYReader.bean.VipStatuteList;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.widget.RoundImageView;

import dialog.LoadingDialog;

import com.google.gson.reflect.TypeToken;

import app.util.DateUtil;
import app.util.Logger;
import app.util.StringUtils;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class OpenVipActivity extends BaseActivity{

	
	
	
	/**
	 * The requests of this screen share this one dialog instead of each having its own.
	 */
	protected LoadingDialog mProgressDialog;
	/**
	 * Takes no extras, because the screen's data comes from the saved account and from server
	 * requests keyed by the saved user id.
	 */
	public static void launch(Context context){
		Intent intent = new Intent(context, OpenVipActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected View createActionBarView(Bundle savedInstanceState) {
		View view = mInflater.inflate(R.layout.base_actionbar_return, null);
		((TextView)view.findViewById(R.id.tv_title)).setText("我的VIP会员");
		view.findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return view;
	}
	
	@Override
	protected void showLoadingDialog(){
		// Created on first use. The isShowing check keeps the chained requests from showing it a
		// second time.
		if(mProgressDialog == null){
			mProgressDialog = new LoadingDialog(mContext);
		}
		if(!mProgressDialog.isShowing()){
			mProgressDialog.show();
			
		}
	}
	@Override
	protected void dismissProgressDialogs(){		
		// The null check covers a dismiss that comes before any request has created the dialog.
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}
	
	@Override
	protected View createContentView(ViewGroup parentView,
			Bundle savedInstanceState) {
		View view = mInflater.inflate(R.layout.activity_open_vip, null);
		RoundImageView ivTitleUrl = view.findViewById(R.id.iv_pic);
		TextView tvNickName=  view.findViewById(R.id.tv_name);
		Account account = getAccount();
		// With no saved account the header keeps the layout's defaults. With an account but a
		// blank photo URL, only the nickname is set.
		if(account != null){
			if(!StringUtils.isBlank(account.getPhotoUrl())){
				ImageLoader.with(this).load(account.getPhotoUrl()).asBitmap().placeholder(R.drawable.icon_user_default_head).into(ivTitleUrl);
			}
			tvNickName.setText(account.getNickname());
		}
		// These fields must be bound before loadVipState runs, because its callbacks write to
		// them.
		iv_tag = view.findViewById(R.id.iv_tag);
		lyContent = view.findViewById(R.id.ly_content);
		tv_end_date = view.findViewById(R.id.tv_end_date);
		tv_tishi = view.findViewById(R.id.tv_tishi);
		loadVipState();
		return view;
	}
	ImageView iv_tag;
	LinearLayout lyContent;
	TextView tv_end_date;
	TextView tv_tishi;
	/**
	 * Only the membership check response writes this, and it is false until then. It is read when
	 * package rows are built and again when a package is tapped.
	 */
	boolean isVip;
	/**
	 * 查询用户是否为VIP并刷新界面
	 */
	private void loadVipState() {
		// A missing saved id becomes "0", which is appended straight to the URL, so the request is
		// still sent.
		String userId = getSavedUserId() == null ? "0" : getSavedUserId();
		OkHttpUtils.get(UserVipInfo.selectUserIsVipUrl + userId) //
				.execute(new JsonCallback<Boolean>(Boolean.class){

					@Override
					public void onBefore(BaseRequest request) {
						super.onBefore(request);
						showLoadingDialog();
					}

					@Override
					public void onResponse(boolean isFromCache, Boolean data, Request request, @Nullable Response response) {
						// Boolean.TRUE.equals treats a null body as not a member instead of
						// failing on unboxing.
						isVip = Boolean.TRUE.equals(data);
						if(isVip){
							iv_tag.setImageResource(R.drawable.icon_already_vip);
							// Members get their expiry date from a separate request. Until it
							// answers, the expiry line keeps its current text.
							loadVipInfo();
							tv_tishi.setVisibility(View.GONE);
						}else{
							tv_tishi.setVisibility(View.VISIBLE);
							iv_tag.setImageResource(R.drawable.icon_no_vip);
							tv_end_date.setText("开通VIP会员，全站海量书籍在线免费读");
							tv_end_date.setTextColor(getResources().getColor(R.color.color_60a9e7));
						}
						// Packages load for both outcomes, because their button labels depend on
						// the isVip value set just above.
						loadVipPackages();
					}
					
					@Override
					public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
						super.onError(isFromCache, call, response, e);
					}
					
					@Override
					public void onAfter(boolean isFromCache, @Nullable Boolean data, Call call, @Nullable Response response, @Nullable Exception e) {
						super.onAfter(isFromCache, data, call, response, e);
						dismissProgressDialogs();
					}
					
				});
	}
	
	/**
	 * The user id goes both into the path and into a userId parameter, next to a fixed vipTypeId
	 * of 1.
	 */
	private void loadVipPackages(){
		String userId = getSavedUserId() == null ? "0" : getSavedUserId();
		OkHttpUtils.get(VipStatuteList.vipStatuteListURL + userId) //
				.params("userId",userId)
				.params("vipTypeId","1") //
				.execute(new JsonCallback<List<VipStatuteList>>(new TypeToken<List<VipStatuteList>>(){}.getType()){

					@Override
					public void onBefore(BaseRequest request) {
						super.onBefore(request);
						showLoadingDialog();
					}

					@Override
					public void onResponse(boolean isFromCache, List<VipStatuteList> data, Request request, @Nullable Response response) {
						// A null or empty list leaves the existing package rows in place. Only a
						// non-empty list replaces them.
						if(data != null){
							if(data!= null && data.size()>0){
								showVipPackages(data);
							}
						}
					}
					
					@Override
					public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
						super.onError(isFromCache, call, response, e);
						
					}
					
					@Override
					public void onAfter(boolean isFromCache, @Nullable List<VipStatuteList> data, Call call, @Nullable Response response, @Nullable Exception e) {
						super.onAfter(isFromCache, data, call, response, e);
						dismissProgressDialogs();
					}
					
				});
	}

	private void showVipPackages(List<VipStatuteList> data) {
		// Clearing first stops a reload after payment from adding a second copy of every package.
		lyContent.removeAllViews();
		for(VipStatuteList item : data){
			View view = mInflater.inflate(R.layout.view_vip_tao_item, null);
			TextView tv_name = view.findViewById(R.id.tv_names);
			tv_name.setText(item.statuteName);
			TextView tv_price = view.findViewById(R.id.tv_prices);
			tv_price.setText(item.price);
			TextView tv_open_xufei  =  view.findViewById(R.id.tv_open_xufei);
			if(isVip){
				tv_open_xufei.setText("续费");
			}else{
				tv_open_xufei.setText("开通");
			}
			// The listener reads the tapped package back from the tag.
			tv_open_xufei.setTag(item);
			tv_open_xufei.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					VipStatuteList data = (VipStatuteList) v.getTag();
					Intent intent = new Intent(OpenVipActivity.this,PayActivity.class);
					if(isVip){
						intent.putExtra("subjectName","VIP续费");
					}else{
						intent.putExtra("subjectName","VIP订购");
					}
					// type 1 sends PayActivity into its membership branch. statuteId is passed as
					// a string subject id, and price as the raw string.
					intent.putExtra("subjectId",String.valueOf(data.statuteId));
					intent.putExtra("price",data.price);
					intent.putExtra("type",1);
					startActivity(intent);
				}
			});
			lyContent.addView(view);
		}
	}

	private void loadVipInfo() {
		String userId = getSavedUserId() == null ? "0" : getSavedUserId();
		OkHttpUtils.get(UserVipInfo.selectUserVipInfoUrl + userId) //
				.execute(new JsonCallback<UserVipInfo>(UserVipInfo.class) {

					@Override
					public void onResponse(boolean isFromCache, UserVipInfo data, Request request, @Nullable Response response) {
						if (data != null) {
							tv_end_date.setTextColor(getResources().getColor(R.color.color_989a9c));
							// The parsed end date is formatted twice, once inside the sentence and
							// once as the pattern that highlightRegex colors. The date therefore
							// shows in the accent color while the rest stays grey. A null body
							// leaves the line unchanged.
							String desc="您的会员于"+DateUtil.formatDate("yyyy年MM月dd日", DateUtil.parseDate(data.endDate))+"到期";
							tv_end_date.setText(StringUtils.highlightRegex(getResources().getColor(R.color.color_60a9e7),desc, DateUtil.formatDate("yyyy年MM月dd日", DateUtil.parseDate(data.endDate))));
						}
					}

					@Override
					public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
						super.onError(isFromCache, call, response, e);
					}
				});
	}

	 /**
	  * 监听支付完成广播
	  */
	@Override
	protected String[] getReceiverActions() {
		// Subscribes to the same pay_complete action that PayActivity broadcasts after a
		// successful order query.
		return new String[] {
				"pay_complete"
		};
	}

	@Override
	protected void onBroadcastReceived(String action, Intent intent) {
		if("pay_complete".equals(action)){
			// Only result 1 counts as success. A missing extra defaults to 0 and is ignored, like
			// any other value.
			if (intent.getIntExtra("result", 0) == 1){
				Logger.d("xzy", "payComplete");
				//请求信息
			    loadVipState();
			}
		}
	}
}
