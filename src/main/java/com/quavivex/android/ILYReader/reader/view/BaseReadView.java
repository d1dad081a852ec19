/*
 * Draws the reader chrome shared by read views: the animated transition tip, a bottom progress
 * bar, header, title and footer text, and a bookmark icon loaded on first use. Subclasses decide
 * when the bookmark appears by overriding canDrawBookmark. They report catalog loading through
 * notifyContentStart and notifyContentChanged, which fan out to the registered ContentListeners.
 * Ad data and the ad click listener are only stored here for subclasses, and page layout changes
 * are forwarded to the ReadViewCallback.
 */
package com.quavivex.android.ILYReader.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.Ad;
import com.quavivex.android.ILYReader.reader.ReaderBook;
import com.quavivex.android.ILYReader.widget.ReaderAdViewListener;

import reader.catalog.ChapterItem;

import java.util.ArrayList;

/**
 * 基础阅读界面，实现与业务无关的绘制功能，可作为阅读界面基类 1、绘制阅读器通用部分，如 滚动提示，收藏图标，页头页尾文字等
 * 2、内容加载通知
 */
public abstract class BaseReadView extends AbsReadView implements ReadView {

	/**
	 * Book settings given at construction; EpubReadView replaces this reference when an updated
	 * config for the same book arrives.
	 */
	protected ReaderBook readerConfig;
	/**
	 * May be null, so every use in these views is guarded before calling it.
	 */
	protected ReadView.ReadViewCallback readerCallback;
	/** 收藏图标 */
	private Drawable bookmarkIcon;
	/** 是否强制绘制 */
	protected boolean forceDraw = false;

	/** 内容加载监听 */
	private ArrayList<ContentListener> contentListeners;
	/** 滚动提示的点数 */
	private int transitionStep;
	/**
	 * Wall-clock time of the last dot step; it starts at zero, so the first drawTransitionTip call
	 * always advances the step.
	 */
	private long lastTransitionTime;

	protected ReaderAdViewListener adClickListener;
	protected Ad adPrimary;
	protected Ad adSecondary;
	protected Bitmap adBitmap;

	public BaseReadView(Context context, ReaderBook config, ReadView.ReadViewCallback callback) {
		super(context);
		this.readerConfig = config;
		this.readerCallback = callback;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void release() {
		// Clearing the callback detaches the drawable from this view; nulling it makes the next
		// draw reload the icon and recompute its bounds.
		if (bookmarkIcon != null) {
			bookmarkIcon.setCallback(null);
			bookmarkIcon = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		super.invalidateDrawable(who);
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	protected void onPageLayoutChanged() {
		super.onPageLayoutChanged();
		if (readerCallback != null) {
			// Passes the inherited chapter index and character offset, so the host learns the
			// position after pages are laid out again.
			readerCallback.onPageChanged(curChapterIndex, curCharOffset);
		}
	}

	public void setForceDraw(boolean force) {
		forceDraw = force;
	}

	@Override
	protected void drawBookmark(Canvas canvas, int chapterIndex, int chapterOffset) {
		if (canDrawBookmark(chapterIndex, chapterOffset)) {
			// 绘制收藏图标
			if (bookmarkIcon == null) {
				// Bounds are set only when the icon is first created, here or in drawFooterText,
				// whichever runs first, and they stay fixed until release. Example: width 1080,
				// marginRight 40, marginLeft 40 and icon width 60 give a rect from 940 to 1040 at
				// the top edge.
				bookmarkIcon = getResources().getDrawable(R.drawable.icon_shuqian_chang);
				int iconWidth = bookmarkIcon.getIntrinsicWidth();
				int iconHeight = bookmarkIcon.getIntrinsicHeight();
				Rect rect = new Rect(getWidth() - marginRight - marginLeft - iconWidth, 0, getWidth() - marginRight, iconHeight);
				bookmarkIcon.setBounds(rect);
			}
			// 绘制收藏图标
			bookmarkIcon.draw(canvas);
		}
	}

	protected boolean canDrawBookmark(int chapterIndex, int chapterOffset) {
		// The default keeps the icon hidden; subclasses override this to decide per chapter and
		// offset.
		return false;
	}

	/**
	 * 绘制滚动提示
	 * 
	 * @see com.quavivex.android.ILYReader.reader.view.AbsReadView#drawTransitionTip(android.graphics.Canvas,
	 *      boolean)
	 */
	@Override
	protected void drawTransitionTip(Canvas canvas, boolean draw) {
		// 页头页尾等用正文画笔的副本绘制，正文画笔（排版也在用）保持不变
		TextPaint textPaint = new TextPaint(this.textPaint);
		// When draw is true the style's tip colour is used; otherwise opaque black is used at the
		// same text size.
		if (draw) {
			textPaint.setTextSize(styleConfig.getTipTextSize());
			textPaint.setColor(styleConfig.getTipTextColor());
		} else {
			textPaint.setTextSize(styleConfig.getTipTextSize());
			textPaint.setColor(0xff000000);
		}
		long lastTime = System.currentTimeMillis() - lastTransitionTime;
		// The step advances at most once per 200 ms. A negative difference means the clock moved
		// back, which also resets the timer. The step cycles 1, 2, 3, 1.
		if (lastTime > 200 || lastTime < 0) {
			lastTransitionTime = System.currentTimeMillis();
			transitionStep = transitionStep + 1;
			if (transitionStep > 3) {
				transitionStep = 1;
			}
		}
		textPaint.setTextAlign(Paint.Align.CENTER);
		String tip = getResources().getString(R.string.reader_transition_tip);
		// Each step adds a leading space and a trailing dot, so the centred text stays balanced;
		// step 3 turns "tip" into "   tip...".
		for (int i = 0; i < transitionStep; i++) {
			tip = " " + tip + ".";
		}
		canvas.drawText(tip, getWidth() / 2, getHeight() / 2, textPaint);
		// Schedules another frame so the dots keep moving; because the 500 ms delay exceeds 200
		// ms, each redraw normally advances one step.
		postInvalidateDelayed(500);
	}

	/**
	 * 绘制进度条
	 */
	protected void drawProgressBar(Canvas canvas, float currentCount, float totleCount) {
		TextPaint textPaint = new TextPaint(this.textPaint);
		// The bar fills the bottom 8 pixels: a grey track across the full width, then a green fill
		// over it.
		int top = getHeight() - 8;
		textPaint.setColor(0xffA5A5A5);
		canvas.drawRect(0f, top, getWidth(), getHeight(), textPaint);
		textPaint.setColor(0xff40AC7A);
		// The fill is proportional: 3 of 10 on a 1080-pixel view gives 324. A zero total does not
		// throw, because float division yields Infinity or NaN.
		float newWidth = (currentCount * getWidth()) / totleCount;
		canvas.drawRect(0f, top, newWidth, getHeight(), textPaint);
	}

	/**
	 * 绘制页尾文字
	 */
	protected void drawFooterText(Canvas canvas, String pageInfo) {
		TextPaint textPaint = new TextPaint(this.textPaint);
		textPaint.setTextSize(styleConfig.getFooterTextSize());
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(styleConfig.getFooterTextColor());
		// 底部右边本地文字
		if (bookmarkIcon == null) {
			bookmarkIcon = getResources().getDrawable(R.drawable.icon_shuqian_chang);
			int iconWidth = bookmarkIcon.getIntrinsicWidth();
			int iconHeight = bookmarkIcon.getIntrinsicHeight();
			Rect rect = new Rect(getWidth() - footerMarginRight - iconWidth, 0, getWidth() - footerMarginRight, iconHeight);
			bookmarkIcon.setBounds(rect);
		}
		int iconWidth = bookmarkIcon.getIntrinsicWidth();
		Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
		// Right-aligned text ends marginLeft plus the icon width from the right edge. Subtracting
		// fontMetrics.top, which is negative, moves the baseline down so the top of the glyphs
		// sits at textBaseline.
		canvas.drawText(pageInfo, getWidth() - marginLeft - iconWidth, textBaseline - fontMetricsInt.top, textPaint);
	}

	/**
	 * 绘制章节名字
	 */
	protected void drawHeaderText(Canvas canvas, String pageInfo) {
		TextPaint textPaint = new TextPaint(this.textPaint);
		if (pageInfo == null) pageInfo = "";
		textPaint.setTextSize(styleConfig.getFooterTextSize());
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(styleConfig.getFooterTextColor());
		Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
		int txtLeft = BaseReadView.marginLeft;
		int txtTop = textBaseline - fontMetricsInt.top;
		int width = (int) textPaint.measureText(pageInfo);
		// Text may use 80% of the space between the margins: width 1080 with 40-pixel margins
		// gives 1000 * 8 / 10 = 800.
		int charWidth = (this.getWidth() - (BaseReadView.marginLeft + marginRight)) * 8 / 10;
		if (width > charWidth) {
			pageInfo = ellipsize(textPaint, pageInfo, charWidth) + " ";
			textPaint.measureText(pageInfo);
		}
		canvas.drawText(pageInfo, txtLeft, txtTop, textPaint);
	}

	/**
	 * 绘制页头文字，如电子书章节等
	 */
	protected void drawTitleText(Canvas canvas, String bookName){
		TextPaint textPaint = new TextPaint(this.textPaint);
		if (bookName == null) bookName = "";
		textPaint.setTextSize(styleConfig.getFooterTextSize());
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(styleConfig.getFooterTextColor());
		Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
		int txtLeft = BaseReadView.marginLeft;
		int txtTop = textBaseline - fontMetricsInt.top;
		int width = (int) textPaint.measureText(bookName);
		// Uses the same 80% limit as drawHeaderText; longer names are shortened with an ellipsis
		// and a trailing space.
		int charWidth = (this.getWidth() - (BaseReadView.marginLeft + marginRight)) * 8 / 10;

		if (width > charWidth) {
			bookName = ellipsize(textPaint, bookName, charWidth) + " ";
			textPaint.measureText(bookName);
		}
		canvas.drawText(bookName, txtLeft, txtTop, textPaint);
	}
	/**
	 * Each recursive call drops two trailing characters until the rest fits w, then appends "...".
	 * The dots are not measured, so the result can be slightly wider than w. The string must have
	 * at least two characters at every step, or substring throws.
	 */
	private String ellipsize(TextPaint paint, String txt, int w) {
		String result = txt.substring(0, txt.length() - 2);
		if ((int) paint.measureText(result) > w) {
			return ellipsize(paint, result, w);
		}
		return result + "...";
	}

	/**
	 * 子业务类支持绘制其他信息
	 */
	@Override
	protected void drawContent(Canvas canvas) {
		super.drawContent(canvas);
	}

	protected void notifyContentStart() {
		// Listeners are called in registration order on the calling thread.
		if (contentListeners != null && contentListeners.size() > 0) {
			for (ContentListener listener : contentListeners) {
				listener.onContentStart();
			}
		}
	}

	protected void notifyContentChanged(ArrayList<ChapterItem> chapterDatas) {
		if (contentListeners != null && contentListeners.size() > 0) {
			for (ContentListener listener : contentListeners) {
				listener.onContentChanged(chapterDatas);
			}
		}
	}

	@Override
	protected void onDrawStateChanged(boolean loading) {
	}

	/**
	 * 滑动时的的事件处理
	 */
	@Override
	public boolean onScroll(MotionEvent ev) {
		return false;
	}

	public void addContentListener(ContentListener listener) {
		// The list is created on first registration; contains compares with equals, so an equal
		// listener is only held once.
		if (contentListeners == null) {
			contentListeners = new ArrayList<BaseReadView.ContentListener>();
		}
		if (!contentListeners.contains(listener)) {
			contentListeners.add(listener);
		}
	}

	public void removeContentListener(ContentListener listener) {
		if (contentListeners != null) {
			// Removing a listener that was never added, or removing before any were added, does
			// nothing.
			contentListeners.remove(listener);
		}
	}

	@Override
	public void updateAd(Ad adPrimary, Ad adSecondary) {
		// Stored as given, including nulls, for subclasses to draw.
		this.adPrimary = adPrimary;
		this.adSecondary = adSecondary;
	}

	@Override
	public void setAdBitmap(Bitmap bitmap) {
		System.out.println("BaseReadView setAdBitmap");
		this.adBitmap = bitmap;
	}	

	@Override
	public void setOnReaderAdViewClickListener(ReaderAdViewListener readerAdViewListener) {
		this.adClickListener = readerAdViewListener;
	}

	/**
	 * 刷新内容
	 */
	public abstract void refreshContent();

	/**
	 * Told when a catalog load begins and when new chapters arrive; EpubReadView passes only the
	 * newly loaded batch, not the whole list.
	 */
	public static interface ContentListener {
		void onContentStart();

		void onContentChanged(ArrayList<ChapterItem> chapterDatas);
	}

}
