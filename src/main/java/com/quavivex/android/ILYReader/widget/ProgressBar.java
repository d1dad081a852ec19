/*
 * Extends the platform progress bar to draw centered text over the bar: either the progress as a
 * percentage or a start or continue reading label. The show methods pick the mode and label,
 * toggle the selected state and request a redraw. onLayout computes the text baseline, and onDraw
 * paints the chosen text.
 */
package com.quavivex.android.ILYReader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.quavivex.android.ILYReader.R;

/**
 * 进度条<br>
 * - 正常显示 <br>
 * - 第一次进入电子书时显示 <br>
 */
public class ProgressBar extends android.widget.ProgressBar {

	/**
	 * 显示文本
	 */
	private String label = "开始阅读";
	/**
	 * 第一次进入电子书时的文本
	 */
	private static final String TEXT_START = "开始阅读";
	/**
	 * 非第一次进入电子书时的文本
	 */
	private static final String TEXT_CONTINUE = "继续阅读";
	/**
	 * 文本颜色
	 */
	private static final int TEXT_COLOR = Color.parseColor("#57606a");
	/**
	 * 百分比文本的画笔
	 */
	private Paint textPaint;
	/**
	 * 阅读标签文本的画笔
	 */
	private Paint percentPaint;
	/**
	 * 文本绘制的Y坐标
	 */
	private float textY;
	/**
	 * 是否显示百分比
	 */
	private boolean showingPercent;
	
	/**
	 * 构造
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}
	
	/**
	 * 构造
	 * @param context
	 * @param attrs
	 */
	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}
	
	/**
	 * 构造
	 * @param context
	 */
	public ProgressBar(Context context) {
		super(context);
		initPaints(context);
	}
	
	/**
	 * 初始化画笔
	 * @param context
	 */
	private void initPaints(Context context) {
		textPaint = new Paint();
		textPaint.setColor(TEXT_COLOR);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.size_12sp));
		textPaint.setAntiAlias(true);
		
		percentPaint = new Paint();
		percentPaint.setColor(Color.WHITE);
		percentPaint.setTextAlign(Paint.Align.CENTER);
		percentPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.size_15sp));
		percentPaint.setAntiAlias(true);
		
		// A maximum of 100 lets getProgress be shown directly as a percentage, e.g. progress 37
		// draws "37%".
		setMax(100);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Centers textPaint's font box vertically: with a 40 px tall view, top -13 and bottom 3,
		// fontHeight is 16, margin 12 and the baseline 40 - 12 - 3 = 25. The label paint uses this
		// same baseline.
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float fontHeight = fm.bottom - fm.top;
		float viewHeight = bottom - top;
		float margin = (viewHeight - fontHeight) / 2;
		textY = viewHeight - margin - fm.bottom;
	}

	/* (non-Javadoc)
	 * @see android.widget.ProgressBar#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showingPercent) {
			// The percentage uses textPaint (grey, 12sp) and the label uses percentPaint (white,
			// 15sp), both centered on the view's horizontal middle.
			canvas.drawText(percentText(), getWidth() / 2, textY, textPaint);
		} else {
			canvas.drawText(label, getWidth() / 2, textY, percentPaint);
		}
	}
	
	/**
	 * 显示百分比
	 */
	public void showPercent() {
		showingPercent = true;
		// The selected state is set only in percent mode and cleared for the labels, so
		// state-dependent drawables can differ between the modes.
		setSelected(true);
		invalidate();
	}
	
	/**
	 * 显示开始阅读标签
	 */
	public void showStartLabel() {
		showingPercent = false;
		label = TEXT_START;
		setSelected(false);
		invalidate();
	}
	
	/**
	 * 显示继续阅读标签
	 */
	public void showContinueLabel() {
		showingPercent = false;
		label = TEXT_CONTINUE;
		setSelected(false);
		invalidate();
	}
	
	/**
	 * 是否显示百分比
	 * @return 是否显示百分比
	 */
	public boolean isShowingPercent() {
		return showingPercent;
	}
	
	/**
	 * 获取百分比文本
	 * @return 百分比文本
	 */
	private String percentText() {
		return (getProgress() + "%");
	}
}
