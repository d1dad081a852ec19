/*
 * Edits either the nickname or the sex of the logged-in account, chosen by the EDIT_TYPE extra.
 * createActionBarView and bindAccount both read type, so the extra must be present; a null type
 * makes equals throw. Nickname mode saves through a Save button. Sex mode changes mAccount on each
 * tap and uploads it when the back arrow is pressed. Both modes send the account through
 * AccountManager.uploadAccountInfo.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.base.FieldOption;
import com.quavivex.android.ILYReader.bean.Account;

import user.AccountManager;

import app.util.StringUtils;

/**
 * 编辑姓名和性别页面
 * 
 */
public class EditUserInfoActivity extends BaseRefreshActivity {

	public static final String EDIT_TYPE = "EDIT_TYPE";
	public static final String EDIT_NICK = "EDIT_NICK";
	public static final String EDIT_SEX = "EDIT_SEX";
	/**
	 * Either EDIT_NICK or EDIT_SEX; any other value builds a bare action bar with no save path.
	 */
	private String type;
	@FieldOption
	private EditText et_user_nick;
	@FieldOption
	private ImageView iv_secret;
	@FieldOption(clickable = true)
	private RelativeLayout rl_secret;
	@FieldOption
	private ImageView iv_boy;
	@FieldOption(clickable = true)
	private RelativeLayout rl_boy;
	@FieldOption
	private ImageView iv_girl;
	@FieldOption(clickable = true)
	private RelativeLayout rl_girl;
	@FieldOption
	private LinearLayout ll_sex;
	/**
	 * Account returned by getAccount(); edits made here are what gets uploaded.
	 */
	private Account mAccount;
	private TextView tv_right;

	public static void start(Context context, String type) {
		Intent intent = new Intent(context, EditUserInfoActivity.class);
		intent.putExtra(EDIT_TYPE, type);
		context.startActivity(intent);
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_edit_user_info;
	}

	@Override
	protected View createActionBarView(Bundle savedInstanceState) {
		View actionbarView = mInflater.inflate(R.layout.base_actionbar_all, null);
		((TextView) actionbarView.findViewById(R.id.tv_title)).setText("个人资料");
		// Nickname mode swaps the back arrow for Cancel and Save, and Save starts disabled.
		if (type.equals(EDIT_NICK)) {
			// 隐藏左边的返回键，显示“取消”
			TextView tv_left = actionbarView.findViewById(R.id.tv_left);
			tv_left.setText("取消");
			// 显示“保存”
			tv_right = actionbarView.findViewById(R.id.tv_right);
			tv_right.setText("保存");
			actionbarView.findViewById(R.id.iv_return).setVisibility(View.GONE);
			tv_left.setVisibility(View.VISIBLE);

			tv_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			tv_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text is trimmed before checking, so a name of only spaces is rejected
					// with a toast and the screen stays open.
					if (StringUtils.isBlank(et_user_nick.getText().toString().trim())) {
						showToast("昵称不能为空");
					} else if (!et_user_nick.getText().toString().trim().equals(getAccount().getNickname())) {// 昵称有改动时才上传保存
						mAccount.setNickname(et_user_nick.getText().toString().trim());
						AccountManager.getInstance().uploadAccountInfo(mAccount, null);
						finish();
					} else {
						finish();
					}
				}
			});
			// Save stays disabled until the field first gains focus; see bindAccount.
			tv_right.setEnabled(false);
		} else if (type.equals(EDIT_SEX)) {
			actionbarView.findViewById(R.id.tv_left).setVisibility(View.GONE);
			actionbarView.findViewById(R.id.tv_right).setVisibility(View.GONE);
			ImageView iv_return = actionbarView.findViewById(R.id.iv_return);
			iv_return.setVisibility(View.VISIBLE);
			iv_return.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The back arrow always uploads the account, whether or not the sex was
					// changed.
					AccountManager.getInstance().uploadAccountInfo(mAccount, null);
					finish();
				}
			});
		}
		return actionbarView;
	}

	@Override
	protected void prepareBundle(Bundle savedInstanceState) {
		super.prepareBundle(savedInstanceState);
		type = getIntent().getStringExtra(EDIT_TYPE);
	}

	@Override
	protected void onViewInflated(View rootView, Bundle savedInstanceState) {
		super.onViewInflated(rootView, savedInstanceState);
		bindAccount();
	}

	private void bindAccount() {
		mAccount = getAccount();
		// Nickname mode hides the sex rows and prefills the field; otherwise the sex rows show,
		// with the stored value pre-selected.
		if (type.equals(EDIT_NICK)) {
			ll_sex.setVisibility(View.GONE);
			et_user_nick.setVisibility(View.VISIBLE);
			et_user_nick.setText(getAccount().getNickname());
			// Only gaining focus enables Save. Losing focus never disables it again.
			et_user_nick.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {// 获取焦点时，“保存”按钮为可点状态
					if (hasFocus) {
						tv_right.setEnabled(true);
					}
				}
			});
		} else {
			ll_sex.setVisibility(View.VISIBLE);
			et_user_nick.setVisibility(View.GONE);
			// Sex is stored as 0, 1 or 2, and the matching row's image is selected.
			switch (getAccount().getSex()) {
			case 0: // 密
				iv_secret.setSelected(true);
				iv_boy.setSelected(false);
				iv_girl.setSelected(false);
				break;
			case 1: // 男
				iv_secret.setSelected(false);
				iv_boy.setSelected(true);
				iv_girl.setSelected(false);
				break;
			case 2: // 女
				iv_secret.setSelected(false);
				iv_boy.setSelected(false);
				iv_girl.setSelected(true);
				break;
			// Any other stored value leaves all three images unselected until the user picks one.
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_secret:
			iv_secret.setSelected(true);
			iv_boy.setSelected(false);
			iv_girl.setSelected(false);
			// Each tap updates the images and mAccount at once; the upload waits for the back
			// arrow.
			mAccount.setSex(0);
			break;
		case R.id.rl_boy:
			iv_secret.setSelected(false);
			iv_boy.setSelected(true);
			iv_girl.setSelected(false);
			mAccount.setSex(1);
			break;
		case R.id.rl_girl:
			iv_secret.setSelected(false);
			iv_boy.setSelected(false);
			iv_girl.setSelected(true);
			mAccount.setSex(2);
			break;
		default:
			break;
		}
	}
}
