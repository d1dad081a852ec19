/*
 * Declares what a reading view must offer: loading books and chapters, paging and progress,
 * bookmarks, digests, text selection, touch and key input, saving state, night mode and ads.
 * ReadViewFactory returns an implementation chosen per book. The nested ReadViewCallback is how
 * the host hears back from the view.
 */
package com.quavivex.android.ILYReader.reader.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.quavivex.android.ILYReader.bean.Ad;
import com.quavivex.android.ILYReader.bean.BookDigestsSpan;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.widget.ReaderAdViewListener;

import reader.catalog.ChapterItem;

import textselect.TextSelectHandler;
import textselect.TextSelector;

import java.util.ArrayList;
import java.util.List;

public interface ReadView {

	/**
	 * STATE_READY is the only positive code, and every other state constant is a distinct negative
	 * number, so no two values collide.
	 */
	public static final int STATE_LOADING = -2;
	public static final int STATE_READY = 1;
	public static final int STATE_UNSET = -1;
	public static final int STATE_ERROR = -3;
	public static final int STATE_EMPTY = -4;

	/**
	 * This second group continues the negative run from -5 to -7, after STATE_EMPTY at -4.
	 */
	public static final int STATE_BUSY = -5;
	public static final int STATE_CANCELLED = -6;
	public static final int STATE_DONE = -7;

	/**
	 * The factory passes the caller's instance straight into each view it builds, so these methods
	 * run on whatever object the host supplied.
	 */
	public interface ReadViewCallback {
		
		public void onPageSizeChanged(int w, int h);

		public void onLoadFinish();

		public boolean onDigestAction(int actionType, int begin, int end);
		
		public void onProgressChanged(int progress, int maxProgress);
		
		public boolean onBookMarkToggle(int pageIndex, boolean add);
		
		public void onPageChanged(int pageIndex,int maxPageCount);
		
		public void onChapterChanged(int curPageChapterIndex);
		
		public void onChapterListLoaded(ArrayList<ChapterItem> chapterList);
		
		public void onLoadStart();
		
		public void onLinkClicked(String link);
		
		public void onReaderReset();
	}

	public int getCurReadProgress();

	public int getMaxReadProgress();

	public int openBook(int chapterIndex, int chapterOffset, String key);
	
	public void loadChapter(ChapterItem item, boolean synchron);
	
	/**
	 * restoreState reads from a Bundle, while saveState and saveSettings write into one, which
	 * fits Android's saved-state mechanism.
	 */
	public void restoreState(Bundle read);
	
	public void saveState(Bundle write);

	public void saveSettings(Bundle write);
	
	public void updateAd(Ad oldAd, Ad newAd);
	
	public void recycle();

	public View getContentView();

	/**
	 * setProgress and showChapter each take an int position plus a useHtmlIndex flag, so a caller
	 * should pass the flag that matches how that position was obtained.
	 */
	public void setProgress(int progress, boolean useHtmlIndex);
	
	public void prepareLayout();
	
	public boolean isLocked();
	
	public void showChapter(int charOffset, boolean useHtmlIndex);
	
	public boolean hasPrevPage();
	
	public boolean hasNextPage();
	
	public void pageUp();
	
	public void pageDown();
	
	public void release();
	
	public boolean onKeyEvent(KeyEvent e);
	
	public String getCurPageContent();
	
	public boolean onDoubleTap(MotionEvent e);
	
	public boolean handleTouch(MotionEvent e);
	
	public boolean onScroll(MotionEvent e);
	/**
	 * 选中指定标题（在当前页的范围内）
	 * @param beginIndex ，相对当前页的偏移
	 * @param endIndex ，相对当前页的偏移
	 */
	public void selectRange(int beginIndex,int endIndex,boolean notify);
	
	public void highlightDigest(BookDigestsSpan digestSpan,int beginIndex,int endIndex);
	
	public void addDigest(BookDigestsSpan digestSpan);
	
	public void setAnnotation(int text,String annotation);
	
	/**
	 * The caller supplies the TextSelector.TextSelectListener that drives touch selection, while
	 * getTextSelectHandler exposes the view's own TextSelectHandler.
	 */
	public boolean handleTouchSelection(MotionEvent e, TextSelector.TextSelectListener handler);
	
	public Object getRawData();
	
	public TextSelectHandler getTextSelectHandler();
	
	public boolean onLongPress(MotionEvent e);

	public ArrayList<ChapterItem> getChapterList();

	public void setNightMode(boolean isNightMode);

	public BookMark  addBookMark(BookMark bookMark);
	
	/**
	 * Bookmarks are looked up by an html path string, and addBookMark returns a BookMark rather
	 * than void.
	 */
	public BookMark  findBookMark(String htmlPath);
	
	public void setBookMarked(BookMark bookMark,boolean add);
	
	public int getPageIndexAt(int x,int y);
	
	public String getTextRange(int begin,int end);
	
	public void gotoChapter(int chapterIndex);
	
	public int getLayoutChapterProgress();
	
	public int getLayoutChapterMax();
	
	public boolean isFinished();
	
	public boolean isLoading();
	
	public void clearCache();
	
	public void stopAnimation();
	
	public void invalidateView();

	public void reset();
	
	public void refresh();
	
	public void setSelectedPages(List<Integer> pages,boolean refresh);
	
	public int getCurChapterIndex();
	
	public int getCurPageStartIndex();
	
	public int getCurPageLastIndex();
	
	/**
	 * getCharOffset maps a pair of chapter index and page index to a single int offset.
	 */
	public int getCharOffset(int chapterIndex, int pageIndex);

	public ChapterItem getCurrentCatalog();
	
	public boolean isBookmarkAtCurPage();
	
	public boolean isPageEmpty();
	
	/**
	 * Ad support spans updateAd, which takes both the old and the new Ad, along with setAdBitmap
	 * and a click-listener setter.
	 */
	public void setAdBitmap(Bitmap bitmap);
	
	public void setOnReaderAdViewClickListener(ReaderAdViewListener l);
	
}
