/*
 * HTML chapter reader on top of the paged base view. requestChapter asks the subclass for a
 * chapter's HTML and optionally converts it to traditional characters. It then parses the HTML and
 * lays it out into pages on one background thread, keeping at most the current chapter and its two
 * neighbours. The main thread uses a ChapterLayout only after its complete flag is set. Drawing
 * resolves pending positions, such as a character offset or the last page of a previous chapter,
 * into page indices. Bookmarks, text ranges and highlights all use character offsets into the
 * laid-out chapter text.
 */
package com.quavivex.android.ILYReader.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.quavivex.android.ILYReader.bean.BookDigestsSpan;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.reader.ReaderBook;
import com.quavivex.lereader.core.text.Block;
import com.quavivex.lereader.core.text.LayoutController;
import com.quavivex.lereader.core.text.LayoutHost;
import com.quavivex.lereader.core.text.PageDecorator;
import com.quavivex.lereader.core.text.SettingParam;
import com.quavivex.lereader.core.text.layout.AbsPatch;
import com.quavivex.lereader.core.text.layout.MediaSize;
import com.quavivex.lereader.core.text.layout.Page;
import com.quavivex.lereader.core.text.layout.TextLayouter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.Logger;
import bookmark.reader.BookMarkManager;
import converter.TextConverter;
import htmlstyle.HtmlParser;
import htmlstyle.StyleResolver;
import htmlstyle.StyleResourceProvider;
import reader.catalog.ChapterItem;
import textselect.TextSelectHandler;
import textselect.TextSelector;

/**
 * HTML 章节阅读：章节 HTML 经 HtmlParser（样式、图片由子类提供）解析为文本树，
 * 在后台线程排成页面，按（章节，页码）绘制与翻页。只保留当前章及前后各一章的排版结果。
 */
public abstract class BaseHtmlReadView extends BaseReadView {
    /**
     * Log tag derived from the runtime subclass name.
     */
    protected String logTag = getClass().getSimpleName();
    /**
     * Null until initChapters; while null, canEnter does not check the upper bound and
     * getPageLines never moves on to another chapter.
     */
    protected Integer chapterSize;
    /** 目录进度：目录追加章节时增加总数 */
    protected final ProgressTracker progressTracker = new ProgressTracker();

    /**
     * Single thread, so chapters are parsed and laid out one at a time in request order. release
     * replaces it so the view can load again.
     */
    private ExecutorService loader = Executors.newSingleThreadExecutor();
    /** 只在主线程访问 */
    private final SparseArray<ChapterLayout> chapters = new SparseArray<ChapterLayout>();
    /** 尚未排好版时要定位到的字符偏移 */
    private int pendingOffset;
    /**
     * Starts at -1 so the first positioned chapter always triggers onChapterPositionChanged.
     */
    private int lastChapter = -1;

    /**
     * postInvalidate is used because patches may arrive off the main thread.
     */
    private final LayoutHost layoutHost = new LayoutHost() {
        @Override
        public void onChanged(AbsPatch patch) {
            postInvalidate();
        }
    };

    /**
     * Pages are bound with this decorator, which draws nothing extra behind or in front of the
     * text.
     */
    private final PageDecorator decorator = new PageDecorator() {
        @Override
        public void drawBackground(Canvas canvas, boolean selected) {
        }

        @Override
        public void drawForeground(Canvas canvas, boolean selected) {
        }
    };

    /**
     * complete is volatile because the loader thread sets it last and the main thread reads it.
     * Under the Java memory model, root and pages written before it are therefore visible once
     * complete reads true.
     */
    private static class ChapterLayout {
        Block root;
        final List<Page> pages = new ArrayList<Page>();
        volatile boolean complete;
    }

    /**
     * Catalog size tracker; max starts at the chapter count from initChapters and grows by
     * addProgress.
     */
    public static class ProgressTracker {
        private boolean enabled;
        private int max;

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Adds newly appended catalog chapters to the total that getLayoutChapterMax returns.
         */
        public void addProgress(int count) {
            max += count;
        }
    }

    public BaseHtmlReadView(Context context, ReaderBook config, ReadView.ReadViewCallback callback) {
        super(context, config, callback);
    }

    /** 第 chapterIndex 章的 HTML */
    public abstract String getChapterHtml(int chapterIndex);

    /** 进入章节前的付费检查：返回 true 表示未付费，已交给宿主 */
    protected abstract boolean isBookmarkAvailable(int chapterIndex, int chapterOffset);

    public abstract StyleResolver getCssProvider();

    public abstract StyleResourceProvider getDataProvider();

    protected abstract int indexOfChapter(ChapterItem chapter);

    protected abstract ChapterItem getChapterItem(int index);

    protected abstract String getChapterTitle(int index);

    /** 是否在当前章排好后预先排下一章 */
    protected abstract boolean isPreloadEnabled();

    /** 当前章节改变 */
    public void onChapterPositionChanged(int position, int all, int charOffset) {
        if (readerCallback != null) {
            readerCallback.onChapterChanged(position);
        }
    }

    protected void runOnUiThread(Runnable r) {
        runOnMainThread(r);
    }

    /**
     * 目录就绪后调用：共 count 章，打开第 chapter 章，定位到其中第 offset 个字符所在的页
     */
    protected void initChapters(int count, int chapter, int offset) {
        // The chapter is clamped to the catalog: with count 10, chapter 15 opens 9 and -3 opens 0.
        // With count 0 the result is still 0.
        chapterSize = count;
        progressTracker.enabled = true;
        progressTracker.max = count;
        pendingOffset = Math.max(0, offset);
        // Page MAX_VALUE leaves the page unresolved. drawWithSelection turns pendingOffset into a
        // page once the chapter is laid out. Because curChapterIndex starts at MAX_VALUE, this
        // always runs the payment check.
        gotoPage(Math.max(0, Math.min(chapter, count - 1)), Integer.MAX_VALUE, false);
    }

    /** 取得章节排版结果，尚未加载时在后台加载并排版 */
    private ChapterLayout requestChapter(final int chapter) {
        ChapterLayout layout = chapters.get(chapter);
        // An existing entry is returned even while still loading, so a chapter is never queued
        // twice. An unmeasured view (width 0) starts nothing because the page size is unknown.
        if (layout != null || getWidth() <= 0) {
            return layout;
        }
        // Keeps only chapters within one of the requested one. Requesting 5 keeps 4, 5 and 6 and
        // drops 3 and 7. The loop runs backwards because removeAt shifts later indices.
        for (int i = chapters.size() - 1; i >= 0; i--) {
            if (Math.abs(chapters.keyAt(i) - chapter) > 1) {
                chapters.removeAt(i);
            }
        }
        final ChapterLayout result = new ChapterLayout();
        chapters.put(chapter, result);
        // Page size, content rectangle and a copy of the paint are taken on the main thread, so
        // later setting changes do not affect a layout already queued.
        final SettingParam setting = new SettingParam(new Rect(0, 0, getWidth(), getHeight()), getContentRect(), new TextPaint(textPaint));
        final MediaSize mediaSize = new MediaSize(getContentRect().width(), getContentRect().height());
        // Read now, on the main thread, so the background task does not read textConfig.
        final boolean convert = !textConfig.isSimplified();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the loader thread, so subclasses must be able to supply HTML off the
                    // main thread.
                    String html = getChapterHtml(chapter);
                    if (convert) {
                        html = TextConverter.getInstance().convert(html);
                    }
                    result.root = new HtmlParser(getCssProvider(), getDataProvider(), mediaSize, null, null).parse(html);
                    if (result.root != null) {
                        // Pages are appended in reading order as the layouter produces them.
                        new TextLayouter(result.root, setting, new TextLayouter.PageListener() {
                            @Override
                            public void onPageLaidOut(LayoutController.Task task, Page page, int totalLength) {
                                result.pages.add(page);
                            }
                        }, new LayoutController.Task()).layoutRange(0, result.root.length());
                    }
                } catch (Exception e) {
                    Logger.e(logTag, e);
                }
                // complete must be set after the pages are filled, because getLayout treats it as
                // the point where the layout is ready to read.
                result.complete = true;
                postInvalidate();
            }
        });
        // This is the entry found before the load, so it is null whenever a new load was just
        // queued; callers read results through getLayout.
        return layout;
    }

    private ChapterLayout getLayout(int chapter) {
        ChapterLayout layout = chapters.get(chapter);
        // Layouts still being built are hidden until complete is true.
        return layout != null && layout.complete ? layout : null;
    }

    private Page getPage(int chapter, int page) {
        ChapterLayout layout = getLayout(chapter);
        // An out-of-range page gives null, like an unloaded chapter.
        return layout != null && page >= 0 && page < layout.pages.size() ? layout.pages.get(page) : null;
    }

    /** 含第 offset 个字符的页 */
    private int findPage(ChapterLayout layout, int offset) {
        // Finds the first page whose end index reaches the offset. With pages ending at 499, 999
        // and 1400, offset 1000 gives page 2. Any offset past the end gives the last page, and a
        // chapter with no pages gives 0.
        for (int i = 0; i < layout.pages.size(); i++) {
            if (offset <= layout.pages.get(i).getEndIndex()) {
                return i;
            }
        }
        return Math.max(0, layout.pages.size() - 1);
    }

    @Override
    public void drawWithSelection(Canvas canvas, int pos) {
        // Positions are resolved here, before the base class draws, so the base class sees a real
        // page index.
        if (pos != Integer.MAX_VALUE) {
            requestChapter(pos);
            ChapterLayout layout = getLayout(pos);
            if (layout != null) {
                // Set by a backward turn into a chapter that was not laid out; it resolves to that
                // chapter's last page.
                if (pendingChapterJump) {
                    pendingChapterJump = false;
                    curCharOffset = Math.max(0, layout.pages.size() - 1);
                } else if (curCharOffset == Integer.MAX_VALUE) {
                    // Resolves a page left at MAX_VALUE by initChapters, selectRange or
                    // refreshLayout from the stored character offset.
                    curCharOffset = findPage(layout, pendingOffset);
                }
                pageEndMarker = -(curCharOffset + 1);
                // Preloading asks for the next chapter only when it exists; requestChapter skips
                // chapters already present.
                if (isPreloadEnabled() && chapterSize != null && pos + 1 < chapterSize) {
                    requestChapter(pos + 1);
                }
            }
        }
        super.drawWithSelection(canvas, pos);
    }

    @Override
    protected boolean drawPageContent(Canvas canvas, boolean isCurrentPage, int chapter, int page) {
        Page p = getPage(chapter, page);
        if (p == null) {
            return false;
        }
        // Safe here because getPage returned a page, which means the layout is complete. Page 2 of
        // 12 shows "3/12" in the footer.
        int pageCount = getLayout(chapter).pages.size();
        drawBackground(canvas);
        drawHeaderText(canvas, getChapterTitle(chapter));
        drawFooterText(canvas, (page + 1) + "/" + pageCount);
        drawProgressBar(canvas, page + 1, pageCount);
        // A page is bound to the chapter's text tree the first time it is drawn.
        if (!p.isBound()) {
            p.bind(layoutHost, getLayout(chapter).root, decorator);
        }
        p.draw(canvas);
        return true;
    }

    @Override
    protected int[] getPageLines(int chapter, int page) {
        // {-1, -1} tells findTarget that the current chapter is still loading.
        ChapterLayout layout = getLayout(chapter);
        if (layout == null) {
            return new int[]{-1, -1};
        }
        if (page + 1 < layout.pages.size()) {
            return new int[]{chapter, page + 1};
        }
        // After the last page the next move is to page 0 of the following chapter. At the last
        // chapter, or while the chapter count is unknown, null means the end of the book.
        return chapterSize != null && chapter + 1 < chapterSize ? new int[]{chapter + 1, 0} : null;
    }

    @Override
    protected int[] getPageBreaks(int chapter, int page) {
        // Moving back inside a chapter needs no layout because the page index simply decreases.
        if (page > 0) {
            return new int[]{chapter, page - 1};
        }
        if (chapter <= 0) {
            return null;
        }
        ChapterLayout layout = getLayout(chapter - 1);
        // The previous chapter's last page is known only after it is laid out; otherwise {-1, -1}
        // lets findTarget defer the jump to it.
        return layout == null ? new int[]{-1, -1} : new int[]{chapter - 1, Math.max(0, layout.pages.size() - 1)};
    }

    @Override
    protected boolean prepareChapter(int chapter, int page) {
        // The subclass's payment check decides whether the chapter may be entered.
        return isBookmarkAvailable(chapter, page);
    }

    @Override
    protected void onPageLayoutChanged() {
        super.onPageLayoutChanged();
        // Only chapter changes are reported. The offset is 0 when the new chapter is not laid out
        // yet, because getCurPageStartIndex then has no page.
        if (curChapterIndex != lastChapter) {
            lastChapter = curChapterIndex;
            onChapterPositionChanged(curChapterIndex, chapterSize == null ? 0 : chapterSize, getCurPageStartIndex());
        }
    }

    @Override
    protected void refreshLayout(boolean fontSizeChanged) {
        // Saves the character offset at the start of the current page, so after re-layout (for
        // example a new font size) the reader returns to the page containing that character. When
        // no page is resolved yet, the earlier pendingOffset is kept.
        if (curCharOffset != Integer.MAX_VALUE) {
            pendingOffset = getCurPageStartIndex();
            curCharOffset = Integer.MAX_VALUE;
        }
        // All layouts are dropped, so the next draw requests them again with the current settings.
        chapters.clear();
        invalidate();
    }

    @Override
    protected void pauseLoading() {
        // Called when there is no previous page. readerCallback must be set.
        readerCallback.onLoadStart();
    }

    @Override
    protected void resumeLoading() {
        // Called when there is no next page.
        readerCallback.onLoadFinish();
    }

    @Override
    protected Integer getChapterSize() {
        return chapterSize;
    }

    @Override
    public void release() {
        super.release();
        // shutdownNow interrupts a running layout. A new executor is created so later requests
        // still run.
        loader.shutdownNow();
        loader = Executors.newSingleThreadExecutor();
        chapters.clear();
    }

    @Override
    public int getMaxReadProgress() {
        ChapterLayout layout = getLayout(curChapterIndex);
        // -1 while not laid out; the base view then skips progress reports and will not move on to
        // the next chapter.
        return layout == null ? -1 : layout.pages.size();
    }

    @Override
    public int getCurReadProgress() {
        // Returns the page index within the chapter, not a character offset.
        return curCharOffset;
    }

    @Override
    public int getCurChapterIndex() {
        return curChapterIndex;
    }

    @Override
    public int getCurPageStartIndex() {
        Page p = getPage(curChapterIndex, curCharOffset);
        // 0 while the page is unavailable; bookmarks and saved offsets then point to the chapter
        // start.
        return p == null ? 0 : p.getStartIndex();
    }

    @Override
    public int getCurPageLastIndex() {
        Page p = getPage(curChapterIndex, curCharOffset);
        return p == null ? 0 : p.getEndIndex();
    }

    @Override
    public int getCharOffset(int chapter, int page) {
        Page p = getPage(chapter, page);
        return p == null ? 0 : p.getStartIndex();
    }

    @Override
    public int getPageIndexAt(int chapter, int offset) {
        ChapterLayout layout = getLayout(chapter);
        return layout == null ? 0 : findPage(layout, offset);
    }

    @Override
    public String getCurPageContent() {
        Page p = getPage(curChapterIndex, curCharOffset);
        // The page end index is inclusive, so 1 is added for the exclusive end of getTextRange.
        return p == null ? "" : getTextRange(p.getStartIndex(), p.getEndIndex() + 1);
    }

    /** 当前章 [begin, end) 的文字 */
    @Override
    public String getTextRange(int begin, int end) {
        ChapterLayout layout = getLayout(curChapterIndex);
        if (layout == null || layout.root == null) {
            return "";
        }
        CharSequence text = layout.root.getText();
        // The end is clamped to the text length and the start to 0, so getTextRange(-5, 99999)
        // returns the whole chapter.
        return text.subSequence(Math.max(0, begin), Math.min(end, text.length())).toString();
    }

    @Override
    public void selectRange(int chapter, int offset, boolean smooth) {
        ChapterLayout layout = getLayout(chapter);
        if (layout != null) {
            // A laid-out chapter is jumped to at the page containing the offset right away.
            gotoPage(chapter, findPage(layout, offset), smooth);
        } else {
            // Otherwise the offset is kept and the page left unresolved until drawWithSelection
            // finds it.
            pendingOffset = offset;
            gotoPage(chapter, Integer.MAX_VALUE, smooth);
        }
    }

    @Override
    public void showChapter(int page, boolean smooth) {
        gotoPage(curChapterIndex, page, smooth);
    }

    @Override
    public void loadChapter(ChapterItem item, boolean synchron) {
        // A negative index from indexOfChapter is refused by canEnter.
        gotoPage(indexOfChapter(item), 0, true);
    }

    @Override
    public void gotoChapter(int chapterIndex) {
        gotoPage(chapterIndex, 0, true);
    }

    @Override
    public void pageUp() {
        prevPage(true);
    }

    @Override
    public void pageDown() {
        nextPage(true);
    }

    @Override
    public ChapterItem getCurrentCatalog() {
        return getChapterItem(curChapterIndex);
    }

    @Override
    public BookMark addBookMark(BookMark bookMark) {
        // Filled only once the chapter count is known; otherwise the bookmark is returned
        // untouched.
        if (bookMark != null && chapterSize != null) {
            bookMark.setChapterSize(chapterSize);
            bookMark.setChapterID(curChapterIndex);
            bookMark.setPosition(getCurPageStartIndex());
        }
        return bookMark;
    }

    @Override
    public BookMark findBookMark(String chapterTitle) {
        BookMark bookmark = BookMark.getStruct(chapterTitle, readerConfig, curChapterIndex, "other");
        bookmark.setBookmarkType(1);
        bookmark.setChapterID(curChapterIndex);
        bookmark.setChapterName(getChapterTitle(curChapterIndex));
        bookmark.setPosition(getCurPageStartIndex());
        bookmark.setContentID(readerConfig.getBookId());
        // The name is up to the first 30 characters of the current page, cut shorter at the end of
        // the chapter.
        bookmark.setBookmarkName(getTextRange(getCurPageStartIndex(), getCurPageStartIndex() + 30));
        return bookmark;
    }

    @Override
    public void setBookMarked(BookMark mark, boolean value) {
        if (mark != null) {
            // value is used as the smooth flag of the jump.
            selectRange(mark.getChapterID(), mark.getPosition(), value);
        }
    }

    @Override
    public boolean isBookmarkAtCurPage() {
        return BookMarkManager.getInstance().hasBookMark(curChapterIndex, getCurPageStartIndex(), getCurPageLastIndex());
    }

    @Override
    protected boolean canDrawBookmark(int chapter, int page) {
        // Checks for a bookmark between the page's first and last character offsets.
        return getPage(chapter, page) != null
                && BookMarkManager.getInstance().hasBookMark(chapter, getCharOffset(chapter, page), getPage(chapter, page).getEndIndex());
    }

    /** 朗读高亮 */
    @Override
    public void highlightDigest(BookDigestsSpan span, int begin, int end) {
        ChapterLayout layout = getLayout(curChapterIndex);
        // Spans can be set only when the chapter text is Spannable; offsets are into the current
        // chapter's text.
        if (layout != null && layout.root != null && layout.root.getText() instanceof Spannable) {
            ((Spannable) layout.root.getText()).setSpan(span, begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            invalidate();
        }
    }

    /** 去掉朗读高亮 */
    @Override
    public void addDigest(BookDigestsSpan span) {
        ChapterLayout layout = getLayout(curChapterIndex);
        // Same condition as highlightDigest; the span object must be the one that was set.
        if (layout != null && layout.root != null && layout.root.getText() instanceof Spannable) {
            ((Spannable) layout.root.getText()).removeSpan(span);
            invalidate();
        }
    }

    @Override
    public boolean isPageEmpty() {
        // Also true while the chapter is still loading.
        return getPage(curChapterIndex, curCharOffset) == null;
    }

    @Override
    public boolean isFinished() {
        // Finished means the current chapter's layout is complete, not the whole book.
        return getLayout(curChapterIndex) != null;
    }

    @Override
    public boolean isLoading() {
        return !isFinished();
    }

    @Override
    public int getLayoutChapterProgress() {
        // Reports the current chapter index as layout progress.
        return curChapterIndex;
    }

    @Override
    public int getLayoutChapterMax() {
        // Chapter count from initChapters plus any addProgress calls.
        return progressTracker.max;
    }

    @Override
    public void clearCache() {
        // Unlike refreshLayout, the page index is kept, so the same page is shown again once the
        // chapter is laid out again.
        chapters.clear();
    }

    @Override
    public void reset() {
        // Keeps the reading position as a character offset and lays out again.
        refreshLayout(false);
    }

    @Override
    public void stopAnimation() {
    }

    @Override
    public void invalidateView() {
        invalidate();
    }

    @Override
    public View getContentView() {
        return this;
    }

    @Override
    public void restoreState(Bundle read) {
    }

    @Override
    public void saveState(Bundle write) {
    }

    @Override
    public void saveSettings(Bundle write) {
    }

    @Override
    public boolean onKeyEvent(KeyEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        return false;
    }

    @Override
    public boolean handleTouchSelection(MotionEvent e, TextSelector.TextSelectListener handler) {
        return false;
    }

    @Override
    public TextSelectHandler getTextSelectHandler() {
        return null;
    }

    @Override
    public void setAnnotation(int text, String annotation) {
    }

    @Override
    public Object getRawData() {
        return null;
    }
}
