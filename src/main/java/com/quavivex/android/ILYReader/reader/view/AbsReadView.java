/*
 * Base view for paged reading. The position is a (chapter, page) pair that subclasses lay out and
 * draw through abstract hooks. A tap or drag asks findTarget for the neighbouring page and checks
 * that its chapter may be entered. The move is then either committed at once or run through a
 * ScrollPageAnimation, which draws pages via pageProvider and commits in onPageTurned. Until the
 * current page can be drawn, the view shows a loading tip. Progress changes are reported through
 * updateLineCount only when the numbers actually change.
 */
package com.quavivex.android.ILYReader.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.jallavo.PageProvider;
import app.jallavo.ScrollPageAnimation;

/**
 * 分页阅读视图：当前位置为（章节，页码），点按左右三分之一或拖动翻页（带翻页动画），
 * 页面内容由子类在 drawPageContent 中绘制，未就绪时显示加载提示。
 */
public abstract class AbsReadView extends View {
    /** 各主题（ReaderConfig.getThemeMode()）的背景色：1 为夜间，其余与菜单色块 btn_color1..5_selector 相同 */
    private static final int[] THEME_COLORS = {0xfff5f0e6, 0xff1e1e1e, 0xffdcebd9, 0xffd9e6f2, 0xfff2dde3, 0xffd9c9a8};
    /**
     * Starts at theme 0 until setThemeMode is called.
     */
    private int backgroundColor = THEME_COLORS[0];

    /** 要进入的章节未付费 */
    protected boolean locked;
    /**
     * Static, so it is shared by every instance; each constructor sets it again from the display
     * density.
     */
    protected static int marginLeft;
    protected int marginRight;
    protected int footerMarginRight;
    /** 页头文字顶端 */
    protected int textBaseline;
    protected int paddingLeft;
    protected int paddingRight;
    protected int paddingTop;
    protected int paddingBottom;
    protected TextPaint textPaint;
    protected StyleConfig styleConfig;
    protected TextConfig textConfig;
    /** 当前章节；Integer.MAX_VALUE 表示尚未定位 */
    protected int curChapterIndex = Integer.MAX_VALUE;
    /** 当前章节中的页码；Integer.MAX_VALUE 表示尚未定位 */
    protected int curCharOffset = Integer.MAX_VALUE;
    /** -(页码 + 1)；Integer.MIN_VALUE 表示尚未定位 */
    protected int pageEndMarker = Integer.MIN_VALUE;
    /**
     * Updated together with curChapterIndex in moveTo.
     */
    protected int targetChapter = Integer.MAX_VALUE;
    /** 向前翻入尚未排版的章节时为 true：排好后跳到其最后一页 */
    protected boolean pendingChapterJump;

    /**
     * Bound to the main looper, so runOnMainThread works from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Upper bound on finger movement for a touch to still count as a tap in handleTouch.
     */
    private final int touchSlop;
    private float downX;
    /**
     * Replaced whenever setPageMode is called; the constructor sets it first, so it is never null
     * in onDraw or handleTouch.
     */
    private ScrollPageAnimation pageAnimation;
    /** 翻页动画的目标页 */
    private int[] turnTarget;
    /**
     * Remembers whether the last frame showed content, so onDrawStateChanged fires only when that
     * changes.
     */
    private boolean contentDrawn;
    /**
     * Last values passed to updateLineCount. All start at -1 so the first drawn page is always
     * reported.
     */
    private int reportedChapter = -1;
    private int reportedPage = -1;
    private int reportedPageCount = -1;

    public AbsReadView(Context context) {
        super(context);
        // Sizes are given in dp and converted with the display density. At density 2, for example,
        // margins are 32 px, paddingTop 80 px and paddingBottom 48 px.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        marginLeft = (int) (16 * dm.density);
        marginRight = marginLeft;
        footerMarginRight = marginLeft;
        textBaseline = (int) (10 * dm.density);
        paddingLeft = marginLeft;
        paddingRight = marginLeft;
        paddingTop = (int) (40 * dm.density);
        paddingBottom = (int) (24 * dm.density);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // The body text uses scaledDensity, so it follows the user's system font scale.
        textPaint.setTextSize(18 * dm.scaledDensity);
        styleConfig = new StyleConfig(dm);
        textConfig = new TextConfig((int) (8 * dm.density));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Has to run in the constructor because onDraw and handleTouch use pageAnimation without a
        // null check.
        setPageMode(ScrollPageAnimation.TYPE_CURL);
    }

    /** 页头、页尾与加载提示的字号与颜色 */
    public static class StyleConfig {
        private final float tipTextSize;
        private final float footerTextSize;

        StyleConfig(DisplayMetrics dm) {
            tipTextSize = 18 * dm.scaledDensity;
            footerTextSize = 12 * dm.scaledDensity;
        }

        public float getTipTextSize() {
            return tipTextSize;
        }

        public int getTipTextColor() {
            return 0xff666666;
        }

        public float getFooterTextSize() {
            return footerTextSize;
        }

        public int getFooterTextColor() {
            return 0xff888888;
        }
    }

    /** 正文设置：行距与简繁（简体时不转换） */
    public static class TextConfig {
        private int lineSpace;
        private boolean simplified = true;

        TextConfig(int lineSpace) {
            this.lineSpace = lineSpace;
        }

        public int getLineSpace() {
            return lineSpace;
        }

        /** true：按原文（简体）显示；false：转为繁体 */
        public boolean isSimplified() {
            return simplified;
        }
    }

    /**
     * 阅读设置改变后调用：字号（px）、行距（px）、是否简体；重新排版并重绘
     */
    public void applyTextConfig(float textSize, int lineSpace, boolean simplified) {
        // The new values are written before refreshLayout(true) so the subclass lays out again
        // with them.
        textPaint.setTextSize(textSize);
        textConfig.lineSpace = lineSpace;
        textConfig.simplified = simplified;
        refreshLayout(true);
        invalidate();
    }

    /** 阅读主题改变后调用：背景色与正文颜色（夜间为浅色字）；重画页面 */
    public void setThemeMode(int themeMode) {
        // themeMode indexes THEME_COLORS directly; values outside 0..5 throw
        // ArrayIndexOutOfBoundsException.
        backgroundColor = THEME_COLORS[themeMode];
        textPaint.setColor(themeMode == 1 ? 0xffaaaaaa : 0xff000000);
        refreshLayout(false);
        invalidate();
    }

    public Rect getContentRect() {
        // The view rectangle minus the padding. With width 1080 and density 2 it spans x = 32 to
        // 1048.
        return new Rect(paddingLeft, paddingTop, getWidth() - paddingRight, getHeight() - paddingBottom);
    }

    /** 整页位图的宽 */
    public int getContentWidth() {
        return getWidth();
    }

    /** 整页位图的高 */
    public int getContentHeight() {
        return getHeight();
    }

    protected void drawBackground(Canvas canvas) {
        canvas.drawColor(backgroundColor);
    }

    protected void runOnMainThread(Runnable r) {
        mainHandler.post(r);
    }

    /** 选区改变后重绘 */
    protected void refreshSelection() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While an animation frame is drawn, invalidate schedules the next frame. When the
        // animation is idle or draw returns false, the static page below is drawn.
        if (pageAnimation.isTurning() && pageAnimation.draw(canvas, pageProvider)) {
            invalidate();
            return;
        }
        drawBackground(canvas);
        drawWithSelection(canvas, curChapterIndex);
    }

    /** 画当前页；未就绪时画加载提示 */
    public void drawWithSelection(Canvas canvas, int pos) {
        // Content counts as drawn only when both the chapter and the page are positioned and the
        // subclass could draw the page.
        boolean drawn = pos != Integer.MAX_VALUE && curCharOffset != Integer.MAX_VALUE
                && drawPageContent(canvas, true, pos, curCharOffset);
        if (drawn) {
            drawBookmark(canvas, curChapterIndex, curCharOffset);
            drawContent(canvas);
            // Reported only when the chapter's page count is known (above 0) and the chapter, page
            // or count changed, so redraws of the same page do not call updateLineCount again.
            int pageCount = getMaxReadProgress();
            if (pageCount > 0 && (reportedChapter != curChapterIndex || reportedPage != curCharOffset
                    || reportedPageCount != pageCount)) {
                reportedChapter = curChapterIndex;
                reportedPage = curCharOffset;
                reportedPageCount = pageCount;
                updateLineCount(curChapterIndex, curCharOffset);
            }
        } else {
            drawTransitionTip(canvas, true);
        }
        // The transition flips contentDrawn; onDrawStateChanged receives true when the loading tip
        // replaced content.
        if (drawn != contentDrawn) {
            contentDrawn = drawn;
            onDrawStateChanged(!drawn);
        }
    }

    /**
     * 跳到指定章节的指定页（不带动画）；进入未付费章节时不跳转，locked 为 true
     */
    protected void gotoPage(int chapter, int page, boolean smooth) {
        // When canEnter refuses, the position is left unchanged.
        if (canEnter(chapter, page)) {
            moveTo(chapter, page);
        }
    }

    private boolean canEnter(int chapter, int page) {
        // A negative chapter is always refused. The upper bound applies only when the subclass
        // already knows the chapter count; while that is null, any non-negative chapter passes.
        Integer size = getChapterSize();
        if (chapter < 0 || (size != null && chapter >= size)) {
            return false;
        }
        // The payment check runs only when switching chapters, and locked is updated only then;
        // page moves inside a chapter leave it as it was.
        if (chapter != curChapterIndex) {
            locked = prepareChapter(chapter, page);
            return !locked;
        }
        return true;
    }

    private void moveTo(int chapter, int page) {
        curChapterIndex = chapter;
        targetChapter = chapter;
        curCharOffset = page;
        // Keeps pageEndMarker at -(page + 1): page 2 gives -3, and an unresolved page (MAX_VALUE)
        // keeps MIN_VALUE.
        pageEndMarker = page == Integer.MAX_VALUE ? Integer.MIN_VALUE : -(page + 1);
        // The hooks run before invalidate, so subclasses see the new position before the next
        // frame is drawn.
        onPageScrolled(chapter, 0, false);
        setPageVisible(false);
        onPageLayoutChanged();
        invalidate();
    }

    private boolean isPositioned() {
        return curChapterIndex != Integer.MAX_VALUE && curCharOffset != Integer.MAX_VALUE;
    }

    /**
     * 下一页或上一页的 {章节, 页码}；第三项表示上一章尚未排版、排好后跳到其最后一页。
     * 没有时返回 null，到书首、书尾时通知宿主。
     */
    private int[] findTarget(boolean next) {
        // Nothing can be turned while the chapter or page is still unresolved.
        if (!isPositioned()) {
            return null;
        }
        if (next) {
            int[] target = getPageLines(curChapterIndex, curCharOffset);
            // Null means the end of the book; resumeLoading passes this to the host.
            if (target == null) {
                resumeLoading();
                return null;
            }
            // Reached when the current chapter is not laid out yet.
            if (target[0] < 0) {
                // 下一章尚未排版：本章已在最后一页时进入下一章
                int pageCount = getMaxReadProgress();
                // Moves on only if the page count is known and this is its last page. With 5
                // pages, page 4 gives 4 + 1 < 5 false, so the next chapter is entered; page 3
                // returns null.
                if (pageCount <= 0 || curCharOffset + 1 < pageCount) {
                    return null;
                }
                target = new int[]{curChapterIndex + 1, 0};
            }
            return target;
        }
        // Null means the start of the book and is reported through pauseLoading.
        int[] target = getPageBreaks(curChapterIndex, curCharOffset);
        if (target == null) {
            pauseLoading();
            return null;
        }
        // A previous chapter that is not laid out yet is entered at page 0. The extra third
        // element makes commit set pendingChapterJump, so the subclass moves to that chapter's
        // last page once it is ready.
        return target[0] < 0 ? new int[]{curChapterIndex - 1, 0, 1} : target;
    }

    private void commit(int[] target) {
        // Only targets built for an unlaid previous chapter have a third element.
        if (target.length > 2) {
            pendingChapterJump = true;
        }
        moveTo(target[0], target[1]);
    }

    private boolean turn(boolean next, boolean smooth) {
        // Only one turn can run at a time; taps during an animation are dropped.
        if (pageAnimation.isTurning()) {
            return false;
        }
        int[] target = findTarget(next);
        // Both a missing neighbour and an unpaid chapter stop the turn; canEnter may already have
        // handed the chapter to the host for payment.
        if (target == null || !canEnter(target[0], target[1])) {
            return false;
        }
        // The animation needs a measured view. The target is stored so the animation draws the
        // same page that onPageTurned later commits.
        if (smooth && getWidth() > 0) {
            turnTarget = target;
            pageAnimation.turnPage(next, pageProvider);
            invalidate();
        } else {
            // Without animation the position moves immediately.
            commit(target);
        }
        return true;
    }

    /** 翻到下一页；已是最后一页时通知宿主 */
    protected boolean nextPage(boolean smooth) {
        return turn(true, smooth);
    }

    /** 翻到上一页；已是第一页时通知宿主 */
    protected boolean prevPage(boolean smooth) {
        return turn(false, smooth);
    }

    /** 翻页方式：0 仿真翻页，1 平移 */
    public void setPageMode(int mode) {
        pageAnimation = ScrollPageAnimation.create(getContext(), mode);
    }

    /** 翻页动画所画的页：0 当前页，1 下一页，-1 上一页 */
    private final PageProvider pageProvider = new PageProvider() {
        @Override
        public void drawPage(Canvas canvas, int index) {
            drawBackground(canvas);
            // Page 0 is always the current position.
            if (index == 0) {
                drawPageContent(canvas, true, curChapterIndex, curCharOffset);
                return;
            }
            // A drag started by the animation itself has no stored target, so it is computed on
            // the first frame. findTarget may notify the host when the start or end of the book is
            // reached.
            if (turnTarget == null) {
                turnTarget = findTarget(index > 0);
            }
            if (turnTarget != null) {
                drawPageContent(canvas, false, turnTarget[0], turnTarget[1]);
            }
        }

        @Override
        public int getPageBackgroundColor() {
            return backgroundColor;
        }

        @Override
        public void recycle() {
        }

        @Override
        public int getWidth() {
            return AbsReadView.this.getWidth();
        }

        @Override
        public int getHeight() {
            return AbsReadView.this.getHeight();
        }

        @Override
        public void onPageTurned(boolean nextPage) {
            // The target is cleared before committing so the next turn computes a fresh one.
            // canEnter is checked again because the chapter state may have changed during the
            // animation.
            int[] target = turnTarget != null ? turnTarget : findTarget(nextPage);
            turnTarget = null;
            if (target != null && canEnter(target[0], target[1])) {
                commit(target);
            }
        }
    };

    /** 翻页手势：拖动由翻页动画处理，点按左/右三分之一翻页 */
    public boolean handleTouch(MotionEvent event) {
        // A new touch clears a stale target, but only while no animation is running; clearing it
        // mid-turn would lose the page being drawn.
        if (!pageAnimation.isTurning() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            turnTarget = null;
        }
        // The animation sees every event first, so drags turn pages through it.
        pageAnimation.dispatchTouchEvent(event, pageProvider);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // A tap is a press and release no more than touchSlop apart. With width 1080, x >
                // 720 turns forward and x < 360 turns back; the middle third does nothing.
                if (Math.abs(event.getX() - downX) <= touchSlop) {
                    if (event.getX() > getWidth() * 2 / 3f) {
                        nextPage(true);
                    } else if (event.getX() < getWidth() / 3f) {
                        prevPage(true);
                    }
                }
                break;
            default:
                break;
        }
        // Every event is consumed and triggers a redraw.
        invalidate();
        return true;
    }

    // ReaderActivity 以下列名称翻页：refresh 上一页，setNightMode 下一页（参数为是否动画），
    // recycle 上一章，prepareLayout 下一章。

    public void refresh() {
        prevPage(true);
    }

    public void setNightMode(boolean smooth) {
        nextPage(smooth);
    }

    public void recycle() {
        // From the first chapter this asks for chapter -1, which canEnter refuses.
        gotoPage(curChapterIndex - 1, 0, true);
    }

    public void prepareLayout() {
        gotoPage(curChapterIndex + 1, 0, true);
    }

    public boolean hasPrevPage() {
        // Any non-null result counts, including the {-1, -1} "not laid out" answer, so this is
        // true until the real start of the book.
        return isPositioned() && getPageBreaks(curChapterIndex, curCharOffset) != null;
    }

    public boolean hasNextPage() {
        // Same as hasPrevPage: a not-yet-laid-out answer counts as having a next page.
        return isPositioned() && getPageLines(curChapterIndex, curCharOffset) != null;
    }

    /** 跳到本章第 progress 页 */
    public void setProgress(int progress, boolean useHtmlIndex) {
        // progress is a 0-based page index in the current chapter; the move goes through gotoPage,
        // so it is ignored when canEnter refuses.
        gotoPage(curChapterIndex, progress, true);
    }

    /**
     * Page count of the current chapter; 0 or less means it is not known yet, which stops progress
     * reports and moves to the next chapter.
     */
    public abstract int getMaxReadProgress();

    protected abstract Integer getChapterSize();

    /** 进入章节前调用；返回 true 表示该章未付费，已交给宿主处理 */
    protected abstract boolean prepareChapter(int chapter, int page);

    /** 画一页，未就绪返回 false */
    protected abstract boolean drawPageContent(Canvas canvas, boolean isCurrentPage, int chapter, int page);

    /** 下一页的 {章节, 页码}；null 表示没有，{-1, -1} 表示尚未排版 */
    protected abstract int[] getPageLines(int chapter, int page);

    /** 上一页的 {章节, 页码}；null 表示没有，{-1, -1} 表示尚未排版 */
    protected abstract int[] getPageBreaks(int chapter, int page);

    /**
     * true when the text settings changed, false for a colour-only theme change.
     */
    protected abstract void refreshLayout(boolean fontSizeChanged);

    /** 已在第一页 */
    protected abstract void pauseLoading();

    /** 已在最后一页 */
    protected abstract void resumeLoading();

    protected void onPageScrolled(int chapter, int offsetPixels, boolean userScrolled) {
    }

    /** 翻页结束（visible 为 false）时调用 */
    protected void setPageVisible(boolean visible) {
    }

    protected void onPageLayoutChanged() {
    }

    /** 页码或本章页数改变（本章已排好）时调用 */
    protected void updateLineCount(int chapter, int page) {
    }

    protected void drawBookmark(Canvas canvas, int chapter, int page) {
    }

    protected void drawTransitionTip(Canvas canvas, boolean draw) {
    }

    protected void drawContent(Canvas canvas) {
    }

    protected void onDrawStateChanged(boolean loading) {
    }
}
