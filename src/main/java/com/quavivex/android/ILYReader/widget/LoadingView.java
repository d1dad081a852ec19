/*
 * Shows either a loading panel or a state panel with an icon, a title and an optional description,
 * all inflated from one layout into this view. Each show method hides one panel and shows the
 * other, and the state methods also set the icon and text.
 */
package com.quavivex.android.ILYReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

/**
 * 加载界面
 */
public class LoadingView extends RelativeLayout {

	private View loadStateView;
	private View loadingView;
	private ImageView stateIcon;
	private TextView stateText;
	private TextView descriptText;
	
	public LoadingView(Context context) {
		super(context);
		initViews(context);
	}
	
	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context) {
		// Every constructor runs this, so the panel and text references are ready before any show
		// method is called.
		View view = inflate(context, R.layout.base_loading, this);
		loadStateView = view.findViewById(R.id.ll_loadState);
		loadingView =  view.findViewById(R.id.ll_loading);
		stateIcon = view.findViewById(R.id.iv_state);
		stateText = view.findViewById(R.id.tv_state);
		descriptText = view.findViewById(R.id.tv_descript);
	}
	
	public void showLoading() {
		loadStateView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
	}
	
	public void showNoNetwork() {
		loadingView.setVisibility(View.GONE);
		loadStateView.setVisibility(View.VISIBLE);
		stateIcon.setImageResource(R.drawable.icon_loading_wifi);
		stateText.setText(R.string.baseNoNetwork);
		// Only this state shows the description; the others set it INVISIBLE, which hides the text
		// but keeps its space in the layout.
		descriptText.setVisibility(View.VISIBLE);
		descriptText.setText(R.string.baseCheckNetwork);
	}
	
	public void showTimeout() {
		loadingView.setVisibility(View.GONE);
		loadStateView.setVisibility(View.VISIBLE);
		stateIcon.setImageResource(R.drawable.icon_loading_wifi);
		stateText.setText(R.string.baseTimeout);
		descriptText.setVisibility(View.INVISIBLE);
	}
	
	public void showEmpty() {
		loadingView.setVisibility(View.GONE);
		loadStateView.setVisibility(View.VISIBLE);
		stateIcon.setImageResource(R.drawable.icon_loading_empty);
		stateText.setText(R.string.baseNoDatas);
		descriptText.setVisibility(View.INVISIBLE);
	}
	
	public void showNoMessages() {
		loadingView.setVisibility(View.GONE);
		loadStateView.setVisibility(View.VISIBLE);
		stateIcon.setImageResource(R.drawable.icon_loading_nomsg);
		stateText.setText(R.string.baseNoMsgs);
		descriptText.setVisibility(View.INVISIBLE);
	}
}
