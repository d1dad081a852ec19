/*
 * Renders an online TXT book as paged text: openBook fetches the chapter catalog, initView clamps
 * the start position and sizes the content area, and ChapterPageView lays out and draws chapters
 * while calling back into this view for line metrics, page breaks and chapter text.
 * loadChapterText serves a chapter from the cache directory, or fetches it through UnicomApiUtil
 * when outBookType is 0 and over HTTP otherwise, and reports locked chapters through the reader
 * callback. Drawing keeps two rendered pages, currentPage and requestPage, which are reused until
 * a position, font or styling change sets them to null. curCharOffset holds the current page index
 * and, with pageEndMarker and pendingOffset, starts from sentinel values so a requested character
 * position becomes a page only once layout can resolve it. Selection, digests and bookmarks go
 * through a TextSelectHandler bound to the current chapter, and taps on ad and reward areas go to
 * the ad click listener.
 */
package com.quavivex.android.ILYReader.reader.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.android.ILYReader.bean.BookCatalog;
import com.quavivex.android.ILYReader.bean.BookDigests;
import com.quavivex.android.ILYReader.bean.BookDigestsSpan;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.bean.OnlineReadContentInfo;
import com.quavivex.android.ILYReader.reader.ReaderBook;
import com.quavivex.android.ILYReader.reader.unicom.AccessTokenUnicom;
import com.quavivex.android.ILYReader.reader.unicom.ContentTextInfoUnicom;
import com.quavivex.android.ILYReader.reader.unicom.UnicomApiUtil;
import com.quavivex.lereader.core.text.ReadPage;
import com.quavivex.lereader.core.text.TextReadPage;
import app.util.DensityUtils;
import app.util.Logger;

import user.AccountManager;

import bookmark.reader.BookMarkManager;

import reader.catalog.CatalogItem;
import reader.catalog.CatalogLoader;
import reader.catalog.ChapterItem;

import app.util.JsonBean;

import textselect.SelectionHelper;
import textselect.TextSelectHandler;
import textselect.TextSelectListener;
import textselect.TextSelector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 在线 TXT 阅读：通过自绘 {@link ChapterPageView} 渲染章节分页文字；
 * 缺少章节文本时会从阅读服务获取原始内容；支持书签、选区、翻页与进度反馈。
 */
public class NetReadTxtView extends BaseReadView implements ChapterPageView.LayoutHost, CatalogLoader.CatalogLoadListener {
    /**
     * 章节列表
     */
    private ArrayList<ChapterItem> chapterList;
    /** 拉取章节列表。 */
    private CatalogLoader chapterManager;
    /**
     * 分页文字布局与绘制
     */
    private ChapterPageView textLayout;
    /** 书签锚点待生效的字符偏移（-1 表示无）。 */
    private int pendingOffset;

    /** 页面宽度（不含横向内边距）。 */
    private int contentWidth;
    /** 广告图绘制高度。 */
    private int adHeight;
    /** 广告上方占用的行数。 */
    private int adTopLines;

    /** 广告绘制源矩形（位图原始尺寸）。 */
    private Rect adSrcRect;
    /** 广告绘制目标矩形（页面写入位置）。 */
    private Rect adDstRect;

    /** 广告顶部五分之一的点击区域。 */
    private Rect adTopRect;

    /** 内容宽度、高 50dp 的区域。 */
    private Rect bannerRect;

    /** 选区 Handle；叠加 SelectionHelper 后可用。 */
    private TextSelectHandler textSelectHandler = new TextSelectHandler(0, 0);
    /**
     * 是否离开选中状态
     */
    private boolean selectingText;
    /**
     * Rendered page kept for the page drawn while not current (the neighbour shown during a page
     * turn); setPageVisible(false) promotes it to currentPage, and refreshLayout sets it to null
     * so it is drawn again.
     */
    protected ReadPage requestPage;
    /**
     * Rendered page kept for the visible page; drawPage reuses it while isSamePage matches, and
     * digest or style changes set it to null so the next draw re-renders the text with the new
     * spans.
     */
    protected ReadPage currentPage;
    /**
     * Number of chapters known to this view; null until initView or appendChapters sets it, and
     * addBookMark copies it into a bookmark only once it is set.
     */
    protected Integer chapterSize;
    private Paint bitmapPaint;
    /**
     * Transparent bitmap decoded for each selection draw and handed to TextSelectHandler.draw; it
     * is recycled when selection ends, when it is replaced and on release.
     */
    private Bitmap selectBitmap;
    /** 记录选区绑定章节，避免重复 init。 */
    private Integer lastDrawnChapter;

    private final String TAG = NetReadTxtView.class.getSimpleName();

    /**
     * Registers this view as the catalog listener, so chapter pages loaded asynchronously by
     * loadChargedAsync arrive in onCatalogsLoaded.
     */
    public NetReadTxtView(Context context, ReaderBook readerConfig, ReadView
            .ReadViewCallback callback) {
        super(context, readerConfig, callback);
        chapterManager = new CatalogLoader(readerConfig);
        chapterManager.setListener(this);
    }

    /**
     * Creates the page layout and resets position state to sentinels: curCharOffset MAX_VALUE and
     * pageEndMarker MIN_VALUE mean no page is chosen yet, and pendingOffset -1 means no character
     * position is waiting. openBook returns -1 while textLayout is still null, so this has to run
     * before a book is opened.
     */
    @Override
    public void restoreState(Bundle inState) {
        textLayout = new ChapterPageView(this);
        setDrawingCacheEnabled(false);
        curCharOffset = Integer.MAX_VALUE;
        pageEndMarker = Integer.MIN_VALUE;
        this.curChapterIndex = Integer.MAX_VALUE;
        targetChapter = Integer.MAX_VALUE;
        pendingOffset = -1;
        bitmapPaint = new Paint();
    }

    /**
     * 初始化ReadTextView,必须
     *
     * @param posChapter     章节总数
     * @param offsetChapter  从哪一章开始阅读
     * @param offsetProgress 该章中第offsetProgress个字符
     */
    protected void initView(int posChapter, int offsetChapter, int
            offsetProgress) {
        Logger.i(TAG, "initView");
        this.chapterSize = posChapter;
        int position = offsetProgress;
        int page = offsetChapter;
        // Clamps the start position: a negative character offset or chapter becomes 0 and a
        // chapter past the end becomes the last one, so with 10 chapters a requested chapter 12
        // opens chapter 9.
        if(position <0)position = 0;
        if (page < 0) page = 0;
        if(page >= posChapter) page = posChapter-1;
        curChapterIndex = page;
        targetChapter = curChapterIndex;
        // The start is kept as a character offset in pendingOffset rather than a page, because the
        // page holding that character is known only after layout; applyPendingPosition converts it
        // on the next draw.
        pendingOffset = position;
        curCharOffset = Integer.MAX_VALUE;
        pageEndMarker = Integer.MIN_VALUE;
        // Horizontal inset is the view's left edge plus left padding, taken from both sides: width
        // 1080, left 0 and padding 48 leave a content width of 984.
        int paddingH = getLeft()+paddingLeft;
        contentWidth=getWidth()-paddingH*2;
        // Ad height keeps a fixed ratio to the content width; a width of 812 gives 812 * 393 / 406
        // = 786 pixels.
        adHeight = contentWidth * 393/406;
        bannerRect = new Rect(0, 0, contentWidth, DensityUtils.dp2px(getContext(), 50.0F));

        setupSelectHandler();
        requestLayout();
    }

    /**
     * Rebinds the selection handler only for scrolls not made by the user, so a programmatic page
     * move keeps the handler on the right chapter while a swipe in progress leaves it alone.
     */
    @Override
    protected void onPageScrolled(int position, int positionOffsetPixels, boolean mUserScrolledPage) {
        if (textLayout != null && !mUserScrolledPage) {
            updateSelectHandler(position);
        }
    }

    /**
     * Drops the layout cache and the layout itself, releases the selection handler and recycles
     * any leftover selection bitmap; textLayout is null afterwards, so methods that guard on it do
     * nothing.
     */
    @Override
    public void release() {
        super.release();
        if (textLayout != null) {
            textLayout.clearCache();
            textLayout = null;
        }
        if (textSelectHandler != null) {
            textSelectHandler.release();
        }
        if (selectBitmap != null && !selectBitmap.isRecycled()) {
            selectBitmap.recycle();
        }
    }

    private String getUserID() {
        String userId = AccountManager.getInstance().getSavedUserId();
        // A placeholder id is used only when no user is saved, an outer book id exists and
        // outBookType is 0.
        if(TextUtils.isEmpty(userId)&&!TextUtils.isEmpty(readerConfig.getOutBookId())&& readerConfig.outBookType == 0)
        {
            userId = "000000";
        }
        return userId;
    }

    /**
     * Clears the payment flag only when the user is subscribed and the catalog is loaded: fee type
     * "0" unlocks every chapter, any other fee type unlocks only chapters whose sequence is in
     * chapterId, and a non-subscribed call changes nothing.
     */
    @Override
    public void setSelectedPages(List<Integer> chapterId, boolean isSubscribed) {
        if(isSubscribed&& chapterList !=null){
            if("0".equals(readerConfig.getFeeType())){
                for (ChapterItem item : chapterList) {
                    item.setPayRequired(!isSubscribed);
                }
            }else{
                if(chapterId!=null){
                    for (ChapterItem item :  chapterList) {
                        if (chapterId.contains(item.getSequence()))
                            item.setPayRequired(!isSubscribed);
                    }
                }
            }
        }
    }

    @Override
    public ArrayList<ChapterItem> getChapterList() {
        return chapterList;
    }

    /**
     * Appends a catalog page to the chapter list and grows chapterSize by its length (3 new
     * chapters on top of 20 make 23); an empty or null list is ignored. chapterList must already
     * exist, and the layout is told only once it is ready, because before that initChapters sizes
     * it from the whole list.
     */
    private void appendChapters(ArrayList<ChapterItem> list) {
        if(list==null||list.size()<=0){
            return;
        }
        if(chapterSize !=null){
            chapterSize = chapterSize + list.size();
        }else {
            chapterSize = list.size();
        }

        chapterList.addAll(list);
        if(textLayout.isLayoutReady()){
            textLayout.appendChapters(list.size());
        }
    }

    /**
     * Builds the footer label from its two arguments; drawPageText passes the page index and page
     * count, so page index 2 of 10 shows "3/10", and a count of 0 shows "-/-".
     */
    @Override
    public String getTextRange(int chapter, int offset) {
        String text = "-/-";
        if (offset > 0) {
            text = (chapter+1)+"/" + offset ;
        }
        return text;
    }

    @Override
    public void showChapter(int offset, boolean
            smooth) {
        gotoPage(curChapterIndex, offset, smooth);
    }

    /**
     * Jumps straight to the page holding the character offset when the layout already knows it;
     * otherwise the offset is stored in pendingOffset and the jump targets page MAX_VALUE, and
     * applyPendingPosition replaces that with the real page once the chapter is laid out.
     */
    @Override
    public void selectRange(int offsetChapter, int offsetProgress, boolean smooth) {
        //根据字符位置查找页码索引
        int index = textLayout.getPageIndexForSecondRange(offsetChapter, offsetProgress);
        if(index >= 0){
            gotoPage(offsetChapter, index, smooth);
        } else {
            pendingOffset = offsetProgress;
            gotoPage(offsetChapter, Integer.MAX_VALUE, smooth);
        }
    }

    /**
     * Uses the item's index in chapterList as the chapter, so an item not in the list gives -1.
     */
    @Override
    public void loadChapter(ChapterItem chapterItem, boolean smooth) {
        gotoPage(chapterList.indexOf(chapterItem), 0, smooth);
    }

    @Override
    public void setAnnotation(int chapter, String stmt) {
    }

    /**
     * Fills the bookmark with the chapter count, the current chapter and the character offset
     * where the current page starts; when chapterSize is still null the bookmark is returned
     * unchanged.
     */
    @Override
    public BookMark addBookMark(BookMark bookMark) {
        if(bookMark != null && chapterSize !=null){
            bookMark.setChapterSize(chapterSize);
            bookMark.setChapterID(curChapterIndex);
            bookMark.setPosition(getCharOffset(curChapterIndex, curCharOffset));
        }
        return bookMark;
    }

    /**
     * Combines chapter and in-chapter progress into one percentage: with chapter 3 of 20, page
     * index 4 of 10, the page part is (5/10)/20 = 0.025, plus 3/20 gives 0.175, shown as "17.5".
     * Values reaching 1 are shown as a whole "100".
     */
    protected  String getReadProgerssPercent() {
        DecimalFormat decimalFormat=new DecimalFormat("0");
        DecimalFormat twoDecimalFormat=new DecimalFormat("0.0");
        String percent ;
        int chapterID=getCurChapterIndex();
        float  childCharLenProfress = ((getCurReadProgress()+1)*1.0f/(this.getMaxReadProgress()*1.0f))/(getLayoutChapterMax()*1.0f);
        float  charLenProfress =(chapterID*1.0f/(getLayoutChapterMax()*1.0f))+childCharLenProfress;
        if (charLenProfress>=1){
            percent= decimalFormat.format(100f);
        } else {
            percent= twoDecimalFormat.format(charLenProfress*100f);
        }
        return percent;
    }

    /**
     * offsetProgress holds the chapter index and offsetChapter the character offset where the
     * current page starts; the bookmark stores that offset as its position and takes the 30
     * characters after it as its name.
     */
    @Override
    public BookMark findBookMark(String chapterTitle) {
        int offsetProgress=curChapterIndex;
        int offsetChapter=getCurPageStartIndex();
        BookMark bookmark=BookMark.getStruct(chapterTitle,
                readerConfig,
                curChapterIndex,
                "other");

        bookmark.setBookmarkType(1);
        bookmark.setChapterID(getCurChapterIndex());
        bookmark.setChapterName(getChapterTitle(getCurChapterIndex()));
        bookmark.setPosition(offsetChapter);
        bookmark.setContentID(readerConfig.getBookId());
        bookmark.setBookmarkName(textLayout.getPageText(offsetProgress,offsetChapter,offsetChapter+30));
        return bookmark;
    }

    /**
     * Page count of the current chapter, used as the in-chapter maximum by the progress percentage
     * and reward-page check; 0 while there is no layout.
     */
    @Override
    public int getMaxReadProgress() {
        if (textLayout != null) {
            return textLayout.getPageCount(curChapterIndex);
        } else {
            return 0;
        }
    }

    @Override
    public int getCurReadProgress() {
        return curCharOffset;
    }

    @Override
    public int getCurChapterIndex() {
        return curChapterIndex;
    }

    /**
     * Starts a catalog preload when the loader asks for it, then lets the reader callback claim
     * the chapter: when onBookMarkToggle returns true for the chapter and its payment flag, the
     * pending jump is cancelled and true tells the caller the chapter was taken over. An index
     * past the loaded list skips the callback.
     */
    @Override
    protected boolean prepareChapter(int chapter, int offset) {
        if (chapterManager.shouldPreload(chapter)) {
            refreshContent();
        }
        if (readerCallback != null && chapter < chapterList.size()) {
            ChapterItem item = chapterList.get(chapter);
            if (readerCallback.onBookMarkToggle(chapter, item.isPayRequired())) {
                pendingChapterJump = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps a chapter and page index in a page object that owns its own canvas; drawPage and
     * drawPageContent compare it by these two values to decide whether to render again.
     */
    private ReadPage createPage(int position, int pageIndex) {
        return new TextReadPage(position, pageIndex,null);
    }

    /**
     * When the page is hidden, the page drawn off-screen becomes the current one so its rendering
     * is reused, and the selection handler is rebound for the current chapter; requestPage is
     * cleared in both cases.
     */
    @Override
    public void setPageVisible(boolean visibility) {
        super.setPageVisible(visibility);
        if (!visibility) {
            currentPage = requestPage;
            updateSelectHandler(curChapterIndex);
        }
        requestPage = null;
    }

    /**
     * Places the ad halfway down the lines left after reserving the ad height: if 6 lines fit
     * around the ad, adTopLines is 3, and with padding 40, font spacing 21 and line space 8 the ad
     * starts at 40 + 29 * 3 = 127. adTopRect covers the top fifth of the ad and handleTouch treats
     * it separately.
     */
    @Override
    public void setAdBitmap(Bitmap bitmap) {
        super.setAdBitmap(bitmap);

        adSrcRect = new Rect(0, 0, adBitmap.getWidth(), adBitmap.getHeight());
        int left = getLeft() + paddingLeft;
        adTopLines = getLinesPerPage(adHeight) / 2;
        int top = (int) (paddingTop + (textPaint.getFontSpacing() + textConfig.getLineSpace()) * adTopLines);
        adDstRect = new Rect(left, top, left + contentWidth, top + adHeight);
        adTopRect = new Rect(left, top, left  + contentWidth, top+ adHeight/5);
    }

    public Rect getAdDstRect() {
        return adDstRect;
    }

    /**
     * Each layout pass re-lays out without a font change, which only invalidates the text layout
     * and drops both cached pages.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        refreshLayout(false);
    }

    /**
     * Renders the page into currentPage only when the cached one is missing, for another position,
     * or forceDraw was set, then copies it onto the target canvas; the forceDraw flag is consumed
     * on first use.
     */
    @SuppressLint("WrongCall")
    private void drawPage(Canvas canvas, boolean current, int pos, int offset) {
        //是否强制刷新
        if (forceDraw) {
            forceDraw = false;
            currentPage = null;
        }
        //没有最新内容则重新绘制
        if (currentPage == null || !currentPage.isSamePage(pos, offset)) {
            currentPage = createPage(pos, offset);
            Canvas c = currentPage.createCanvas(getContentWidth(), getContentHeight());
            drawPageText(c, pos, offset);
        }
        if (currentPage != null) {
            currentPage.draw(canvas);
        }
    }

    /**
     * Returns true when the book is ordered or the account has not expired; shouldShowAd is its
     * negation, so ad and reward pages appear only when neither holds.
     */
    @Override
    public boolean isEndOfBook() {
        return readerConfig.isOrder()||
                AccountManager.getInstance().isNotExpired();
    }

    private boolean shouldShowAd(){
        return !isEndOfBook();
    }

    /**
     * The argument is a page index: with ads shown and a secondary ad set, the last page of the
     * current chapter is the reward page, so a chapter of 12 pages has it at index 11.
     */
    @Override
    public boolean isRewardPage(int chapter) {
        return shouldShowAd() && chapter + 1 == getMaxReadProgress() && adSecondary != null;
    }

    @Override
    public int getAdTopLines(){
        return adTopLines;
    }

    @Override
    public int getAdHeight(){
        return adHeight;
    }

    @Override
    public int getLineSpaceSize() {
        if (textConfig != null) {
            return textConfig.getLineSpace();
        }
        return 0;
    }

    @Override
    public float getLineHeight() {
        if (textPaint != null) {
            return textPaint.getFontSpacing();
        }
        return 0;
    }

    /**
     * Resolves any pending character position into a page before the base class draws, so the
     * first draw after opening or a font change lands on the requested text.
     */
    @Override
    public void drawWithSelection(final Canvas canvas, final int pos) {
        applyPendingPosition();
        super.drawWithSelection(canvas, pos);
    }
    /**
     * Returns false without drawing when there is no layout or onPageSelected reports true for the
     * chapter. A pending chapter jump moves to the chapter's last page index when it is positive
     * and skips this draw. The current page draws either normally or, while selecting, with the
     * cache dropped and the selection overlay drawn on top; other pages render into requestPage.
     */
    @SuppressLint("WrongCall")
    @Override
    protected boolean drawPageContent(Canvas canvas, boolean isCurrentPage, int pos, int pageOffset) {
        if (textLayout == null || textLayout.onPageSelected(pos)) {
            return false;
        }
        //待加载章节执行跳转
        if (pendingChapterJump) {
            pendingChapterJump = false;
            int page = textLayout.getLastPageIndex(pos);
            if (page > 0){
                gotoPage(pos, page, false);
                return false;
            }
        }
        //执行绘制操作
        if (isCurrentPage) {
            // Leaving selection: if a selection bitmap is still around, the cached page is dropped
            // and the handler reset so no highlight stays on the next draw, and the bitmap is
            // recycled.
            if (textSelectHandler == null || !textSelectHandler.isSelecting()) {
                Logger.d(TAG, "isCurrentPage" + isCurrentPage + "isSelect false");
                drawPage(canvas, isCurrentPage, pos, pageOffset);
                if (selectBitmap != null && textSelectHandler != null) {
                    currentPage = null;
                    textSelectHandler.reset();
                    if (!selectBitmap.isRecycled()) {
                        selectBitmap.recycle();
                    }
                }
                selectingText = true;
                selectBitmap = null;
            } else {
                Logger.d(TAG, "isCurrentPage" + isCurrentPage + "isSelect true");
                // While selecting, the cached page is cleared every time so highlight spans added
                // during the drag show up, and a fresh transparent bitmap is decoded for the
                // handler to draw on.
                textSelectHandler.prepareDraw();
                if (selectBitmap != null && !selectBitmap.isRecycled()) {
                    selectBitmap.recycle();
                }
                selectBitmap = BitmapFactory.decodeResource(getResources(),
                        com.quavivex.android.ILYReader.R.drawable.transparent);
                currentPage = null;
                drawPage(canvas, isCurrentPage, pos, pageOffset);
                textSelectHandler.draw(canvas, selectBitmap);
            }

        } else {
            Logger.v(TAG, "onDrawPage mRequestPage");
            //没有最新内容则重新绘制
            if (requestPage == null || !requestPage.isSamePage(pos, pageOffset)) {
                requestPage = createPage(pos, pageOffset);
                Canvas c = requestPage.createCanvas(getContentWidth(), getContentHeight());
                drawPageText(c, pos, pageOffset);
            }
            if (requestPage != null) {
                requestPage.draw(canvas);
            }
        }
        return true;
    }

    /**
     * Draws one page in order: background (skipped for the MAX_VALUE placeholder position),
     * chapter title header, page footer, progress bar, then the text starting half a font height
     * (bottom minus top) below the content top, and finally the ad bitmap on ad pages when it is
     * loaded and the ad rectangles exist. save and restore keep these draws from changing the
     * canvas state for later draws.
     */
    @SuppressLint("WrongCall")
    private void drawPageText(Canvas canvas, int pos, int pageOffset)  {
        canvas.save();
        if (pos != Integer.MAX_VALUE) {
            drawBackground(canvas);
        }

        int pageCount = textLayout.getPageCount(pos);
        drawHeaderText(canvas, getChapterTitle(pos));
        drawFooterText(canvas, getTextRange(pageOffset, pageCount));
        drawProgressBar(canvas, (float) (pageOffset + 1), (float) pageCount);
        Rect r = getContentRect();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float fontHeight =  fm.bottom-fm.top;
        textLayout.drawPage(canvas, pos, pageOffset, r.left,  r.top+fontHeight/2, textPaint, textPaint.getFontSpacing(),  textConfig.getLineSpace(),r.width());
        if(isAdPage(pos, pageOffset) && adBitmap != null && !adBitmap.isRecycled() && adSrcRect != null && adDstRect != null){
            canvas.drawBitmap(adBitmap, adSrcRect, adDstRect, bitmapPaint);
        }

        canvas.restore();
    }

    /**
     * Checks for a bookmark in the page's character range as reported by the layout; without a
     * usable range, or when the end falls before the start, it uses 20 characters from the page
     * start, so a page starting at 400 checks 400 to 420.
     */
    @Override
    protected boolean canDrawBookmark(int pos, int pageOffset) {
        int startOffset = getCharOffset(pos, pageOffset);
        int endOffset = startOffset + 20;

        if (textLayout != null) {
            int[] r =  textLayout.getSecondRange(pos, pageOffset);
            if (r != null && r.length == 2) {
                startOffset = r[0];
                endOffset = r[1];
            }
        }

        if (endOffset < startOffset) {
            endOffset = startOffset + 20;
        }

        return BookMarkManager.getInstance().hasBookMark(pos, startOffset, endOffset);
    }

    /**
     * Does nothing until the layout is ready. On a font change the start offset of the current
     * page is saved in pendingOffset so the new pagination can find the same text; if the layout
     * cannot give one, an unset pendingOffset becomes 0. Both cached pages are dropped either way.
     */
    @Override
    protected void refreshLayout(boolean fontSizeChanged) {
        if (textLayout == null||!textLayout.isLayoutReady())
            return;

        if (fontSizeChanged) {
            //记录第二布局位置，以便后续定位
            int newPageOffset = textLayout.getSecondRangeStart(curChapterIndex, curCharOffset);
            if (newPageOffset < 0) {
                if (pendingOffset == -1) {
                    pendingOffset = 0;
                }
            } else {
                pendingOffset = newPageOffset;
            }
            //复位
            curCharOffset = Integer.MAX_VALUE;
            pageEndMarker = Integer.MIN_VALUE;
            textLayout.refresh();
        } else {
            textLayout.invalidate();
        }

        currentPage = null;
        requestPage = null;
    }

    /**
     * Converts pendingOffset into a page once the layout can place it; a negative page keeps the
     * offset for a later draw. Offset 0 always maps to page 0. The sentinels are replaced only if
     * still unset, so page 3 gives curCharOffset 3 and pageEndMarker -4, and the offset is cleared
     * so this runs once per request.
     */
    private void applyPendingPosition() {
        if (pendingOffset != -1) {
            int page = textLayout.getPageIndexForSecondRange(curChapterIndex, pendingOffset);
            if(page >= 0) {
                if(pendingOffset == 0) {
                    page = 0;
                }

                prepareChapter(curChapterIndex, page);
                if (curCharOffset == Integer.MAX_VALUE) {
                    curCharOffset = page;
                }
                if (pageEndMarker == Integer.MIN_VALUE) {
                    pageEndMarker = -(page + 1);
                }

                pendingOffset = -1;
                textLayout.invalidate();
            }
        }
    }

    /**
     * Reports the new line count with the chapter's page count only when the chapter has been
     * paginated, so unparsed chapters send no update.
     */
    @Override
    protected void updateLineCount(int pos, int lineCount) {
        if (textLayout != null) {
            int maxPageCount = textLayout.getPageCount(pos);
            if (maxPageCount > 0) { //章节解析状态改变
                readerCallback.onPageSizeChanged(lineCount, maxPageCount);
            }
        }
    }

    @Override
    protected int[] getPageLines(int pos, int offset) {
        return textLayout.getNextPage(pos, offset);
    }

    @Override
    protected int[] getPageBreaks(int pos, int offset) {
        return textLayout.getPreviousPage(pos, offset);
    }

    /**
     * Maps loading pause and resume to the reader callback's load start and finish events.
     */
    @Override
    protected void pauseLoading() {
        readerCallback.onLoadStart();
    }

    @Override
    protected void resumeLoading() {
        readerCallback.onLoadFinish();
    }

    @Override
    public void requestRepaint(String reason) {
        invalidate();
    }

    /**
     * Returns how many characters of the text fit in one line measured forward; before the content
     * rect has a width, the screen width minus horizontal padding is used instead.
     */
    @Override
    public int getBreakIndex(String text) {
        int width = getContentRect().width();
        int pageWidth = width <= 0
                ? this.getResources().getDisplayMetrics().widthPixels - this.paddingLeft - this.paddingRight
                : width;
        return textPaint.breakText(text, true, pageWidth, null);
    }

    /**
     * Lines that fit on a page after reserving a given height; before layout the screen height
     * minus vertical padding stands in for the content height.
     */
    private int getLinesPerPage(int reserve) {
        int height = getContentRect().height();
        if (height <= 0) {
            height = getResources().getDisplayMetrics().heightPixels - paddingBottom - paddingTop;
        }

        int contentHeight =  height - reserve;
        float oneLineHeight = textPaint.getFontSpacing() + textConfig.getLineSpace();
        // drawPageText puts the first baseline half a font height (bottom minus top) below the
        // content top and each next one a line lower, so a line fits while its bottom stays inside:
        // height 406, font spacing 21, line space 8, top -19 and bottom 5 give 389/29 = 13.4, so 14.
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return (int) ((contentHeight - (fm.bottom - fm.top) / 2 - fm.bottom) / oneLineHeight) + 1;
    }

    /**
     * Despite its name this returns a line count: an ad page of the current chapter reserves
     * adHeight, any other page gets the full line count.
     */
    @Override
    public int getCharsForLine(int page) {
        if(isAdPage(curChapterIndex,page)) {
            return getLinesPerPage(adHeight);
        }
        return getLinesPerPage();
    }

    @Override
    public int getLinesPerPage() {
        return this.getLinesPerPage(0);
    }

    /**
     * Formats the secondary ad's reward into the prompt text; without a secondary ad the result is
     * an empty string.
     */
    @Override
    public String getRewardRuleStr() {
        if(adSecondary!=null){
            return String.format("看视频免%s分钟广告",adSecondary.getReward());
        }
        return "";
    }

    /**
     * Stores the target chapter and page, then for online books loads the catalog: outBookType 0
     * requests at least 20000 entries or enough to reach the chapter (chapter 25000 asks for
     * 25001), other types ask for the charged catalog up to the chapter. It returns -2 when no
     * chapters are available, -1 without a layout and 1 otherwise, while initView runs later on
     * the main thread.
     */
    @Override
    public int openBook(final int chapter, final int page, final String text) {
        this.targetChapter = chapter;
        this.curCharOffset = page;
        String userid = getUserID();
        if (readerConfig.isOnline()) {
            ArrayList<BookCatalog> catalogs = null;
            if (readerConfig.outBookType == 0) {
                catalogs = chapterManager.fetchUnicomPage(userid, readerConfig.getFeeStart(),
                        1, Math.max(20000, chapter + 1));
            } else {
                catalogs = chapterManager.fetchChargedCatalogs(userid, chapter + 1);
            }
            if (catalogs != null && catalogs.size() > 0) {
                this.chapterList = CatalogItem.wrapBookCatalogs(catalogs, readerConfig);
            } else {
                return -2;
            }
        }

        if (chapterList == null || chapterList.size() == 0) {
            return -2;
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (textLayout != null) {
                        // The current chapter is set before its load starts: the load reports a lock only for it.
                        initView(chapterList.size(), chapter, page);
                        if(readerConfig.isOnline()){
                            textLayout.initChapters(chapterList.size(), targetChapter);
                        }
                    }
                }
            });
        }
        return textLayout == null ? -1 : 1;
    }


    /**
     * Returns true, which ends the long press, when selectingText is false, and false otherwise.
     */
    @Override
    public boolean onLongPress(MotionEvent e) {
        if(!selectingText) {
            return true;
        }
        return false;
    }

    /**
     * While selection is active, a key event ends it and is consumed; otherwise the event is left
     * for other handlers.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (!selectingText)
            return false;
        if (textSelectHandler != null && textSelectHandler.isSelecting()) {
            textSelectHandler.setSelecting(false);
            return true;
        }
        return false;
    }

    /**
     * Creates a new selection handler when none exists or the measured size changed; clearing
     * lastDrawnChapter forces the rebind below. The callback bridges selection to the layout for
     * the current chapter: text lookup, hit testing, rectangles and digest spans. getContext must
     * be an Activity for the SelectionHelper cast to succeed.
     */
    private void setupSelectHandler() {

        if (textSelectHandler == null
                || textSelectHandler.isSizeChanged(this.getMeasuredWidth(), this.getMeasuredHeight())) {
            if (textSelectHandler != null) {
                textSelectHandler.destroy();
            }
            lastDrawnChapter = null;
            textSelectHandler = new TextSelectHandler(
                    this.getMeasuredWidth(), this.getMeasuredHeight());
            textSelectHandler.setSelectionHelper(new SelectionHelper(this, (Activity) getContext()));
            textSelectHandler.setSelectCallback(new TextSelectListener.SelectCallback() {
                @Override
                public int getCurrentProgress() {
                    return curCharOffset;
                }

                @Override
                public void onSelectEnd() {
                    refreshSelection();
                }

                @Override
                public String getText(int start, int end) {
                    return textLayout.getPageText(curChapterIndex, start, end);
                }

                @Override
                public BookDigests fillDigest(BookDigests bookDigest) {
                    bookDigest.setPosition4Txt(-1);
                    return bookDigest;
                }

                @Override
                public void onRefresh() {
                    textLayout.invalidate();
                }

                @Override
                public int hitTest(int x, int y, int s) {
                    if (textLayout == null || !textLayout.isLayoutReady()) {
                        return -1;
                    }
                    return textLayout.hitTest(curChapterIndex, s, x, y, false);
                }

                @Override
                public Rect getRect(int startIndex, int endIndex) {
                    if (textLayout != null && textLayout.isLayoutReady()) {
                        RectF bound = textLayout.getRectAt(curChapterIndex, startIndex, endIndex);
                        if (bound != null) {
                            return new Rect((int) bound.left, (int) bound.top, (int) bound.right, (int) bound.bottom);
                        }
                    }
                    return null;
                }

                @Override
                public void setDigestSpan(BookDigestsSpan span, int start, int end) {
                    Logger.v("setBookDigestsSpan >> " + start + ", " + end);
                    currentPage = null;
                    textLayout.addStyle(curChapterIndex, span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                @Override
                public void deleteDigestSpan(BookDigestsSpan span) {
                    Logger.v("deleteBookDigestsSpan >> " + span);
                    currentPage = null;
                    textLayout.removeStyle(curChapterIndex, span);
                }
            });
        }

        // The handler is shifted up by the top of the window's visible display frame so its
        // drawing matches view coordinates.
        updateSelectHandler(curChapterIndex);
        Rect offsetForVerticalRect = new Rect();
        this.getWindowVisibleDisplayFrame(offsetForVerticalRect);
        textSelectHandler.setOffset(0, -offsetForVerticalRect.top);
    }

    /**
     * Rebinds the handler to the book only when the chapter differs from the last bound one, and
     * only when the handler is enabled; the binding uses targetChapter and its title, and reset
     * clears the previous selection.
     */
    private void updateSelectHandler(int chapter) {
        if (textSelectHandler != null && textSelectHandler.isEnabled()) {
            if (lastDrawnChapter == null || lastDrawnChapter != chapter) {
                textSelectHandler.bindBook(readerConfig.getBookId(),
                        targetChapter,
                        readerConfig.getBookName(),
                        this.getChapterTitle(targetChapter),
                        0,
                        readerConfig.getAuthor());
                textSelectHandler.reset();
                lastDrawnChapter = chapter;
            }

        }
    }

    /**
     * Title of the chapter at the index, or an empty string when the index is out of range or the
     * title is empty.
     */
    protected String getChapterTitle(int index) {
        String title = "";
        ChapterItem temp = getCatalog(index);
        if(temp == null || TextUtils.isEmpty(temp.getTitle())) {
            return title;
        } else {
            return temp.getTitle();
        }
    }
    @Override
    public void gotoChapter(final int index) {

    }

    /**
     * Jumps to the bookmark's chapter and character position, passing the flag as the smooth
     * setting; an exception from the jump is logged rather than thrown.
     */
    @Override
    public void setBookMarked(BookMark mark, boolean value) {
        if (mark != null) {
            int chapterID = mark.getChapterID();
            int position = mark.getPosition();
            try {
                selectRange(chapterID,position,value);
            }catch (Exception e){
                Logger.e(TAG,e);
            }
        }
    }

    @Override
    public int getLayoutChapterMax() {
        return textLayout.getChapterCount();
    }

    @Override
    public int getLayoutChapterProgress() {
        return 0;
    }

    @Override
    public ChapterItem getCurrentCatalog() {
        ChapterItem temp = getCatalog(curChapterIndex);
        if (temp != null) {
            return temp;
        } else {
            return null;
        }
    }
    /**
     * Bounds-checked lookup that returns null for indexes outside the list; chapterList must
     * already be set.
     */
    protected ChapterItem getCatalog(int index) {
        ChapterItem temp = null;
        if (index >= 0 && index < chapterList.size()) {
            temp = chapterList.get(index);
        }
        return temp;
    }

    /**
     * Gives the touch to the selection handler; false when there is none or it does not consume
     * the event.
     */
    @Override
    public boolean handleTouchSelection(MotionEvent event, TextSelector.TextSelectListener selectListener) {
        return textSelectHandler != null && textSelectHandler.onTouchEvent(event, selectListener);
    }

    /**
     * Touches that onScroll claims are consumed here. On release, taps in the ad's top fifth open
     * the VIP flow, elsewhere on the ad trigger the creative click, and on the reward page the
     * button and rule areas signal ad click and close; zone taps are consumed even without a
     * listener. Other touches go to the base class.
     */
    @Override
    public boolean handleTouch(MotionEvent event) {
        if (onScroll(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isAdPage(curChapterIndex, curCharOffset)) {
                    if (isInside(event, adTopRect)) {
                        if (adClickListener != null) {
                            adClickListener.openVip();
                        }
                        return true;
                    }
                    if (isInside(event, adDstRect)) {
                        if (adClickListener != null) {
                            adClickListener.performCreativeClick();
                        }
                        return true;
                    }
                }

                if(isRewardPage(curCharOffset)){
                    if (isInside(event, textLayout.getRewardButtonRect())) {
                        if (adClickListener != null) {
                            adClickListener.onAdClicked();
                        }
                        return true;
                    }
                    if (isInside(event, textLayout.getRuleRect())) {
                        if (adClickListener != null) {
                            adClickListener.onAdClosed();
                        }
                        return true;
                    }
                }
            }

            return true;
        }
        return super.handleTouch(event);
    }

    private boolean isInside(MotionEvent event, Rect ad) {
        return ad != null && ad.contains((int) event.getX(), (int) event.getY());
    }


    /**
     * Claims touches inside the ad image on an ad page or inside the reward button or rule area on
     * the reward page, so handleTouch handles them instead of page turning.
     */
    @Override
    public boolean onScroll(MotionEvent e) {
        //点击广告区域
        if (isAdPage(curChapterIndex, curCharOffset) && isInside(e, adDstRect)) {
            return true;
        }
        //激励页按钮区域
        if(isRewardPage(curCharOffset)){
            if (isInside(e, textLayout.getRewardButtonRect())) {
                return true;
            }
            if (isInside(e, textLayout.getRuleRect())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Integer getChapterSize() {
        return chapterSize;
    }

    @Override
    public TextSelectHandler getTextSelectHandler() {
        return textSelectHandler;
    }

    /**
     * Text of the current page, from the character range the layout reports; an empty string when
     * there is no layout or no valid range.
     */
    @Override
    public String getCurPageContent() {
        String str = "";
        if (textLayout != null) {
            int[] r =  textLayout.getSecondRange(curChapterIndex, curCharOffset);
            if (r != null && r.length == 2) {
                int startIndex = r[0];
                int endIndex = r[1];
                str =  textLayout.getPageText(curChapterIndex, startIndex, endIndex);
            }
        }
        return str;
    }

    /**
     * These range lookups read the start and end of the layout's character range for a page and
     * fall back to 0 when no two-element range is returned; getPageIndexAt returns the range end.
     */
    @Override
    public int getCurPageStartIndex() {
        int startIndex = 0;
        int[] r =  textLayout.getSecondRange(curChapterIndex, curCharOffset);
        if (r != null && r.length == 2) {
            startIndex = r[0];
        }
        return startIndex;
    }

    @Override
    public int getCurPageLastIndex() {
        int lastIndex = 0;
        int[] r =  textLayout.getSecondRange(curChapterIndex, curCharOffset);
        if (r != null && r.length == 2) {
            lastIndex = r[1];
        }
        return lastIndex;
    }

    @Override
    public int getPageIndexAt(int chapterIdx, int offset) {

        int pageindex = 0;
        int[] r = textLayout.getSecondRange(chapterIdx, offset);
        if (r != null && r.length == 2) {
            pageindex = r[1];
        }
        return pageindex;
    }
    @Override
    public void stopAnimation() {

    }

    @Override
    public void invalidateView() {

    }

    /**
     * Character offset where the page starts, or 0 when the layout returns a negative value.
     */
    @Override
    public int getCharOffset(int chapterIndex ,int pageIndex) {
        int charOffset = 0;
        int i =  textLayout.getSecondRangeStart(chapterIndex ,pageIndex);
        if (i >= 0) {
            return i;
        }
        return charOffset;
    }

    @Override
    public void pageUp() {

    }

    @Override
    public void pageDown() {

    }

    @Override
    public Object getRawData() {
        return null;
    }

    @Override
    public View getContentView() {
        return this;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public void clearCache() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void saveSettings(Bundle outState) {

    }

    @Override
    public void saveState(Bundle outState) {

    }

    /**
     * Both digest methods drop the cached page first so the next draw re-renders with the changed
     * span; addDigest removes the span's styling and highlightDigest adds it over the given range.
     */
    @Override
    public void addDigest(BookDigestsSpan span) {
        currentPage = null;
        textLayout.removeStyle(curChapterIndex, span);
    }

    @Override
    public void highlightDigest(BookDigestsSpan span, int start, int end) {
        currentPage = null;
        textLayout.addStyle(curChapterIndex, span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public boolean isBookmarkAtCurPage() {
        return false;
    }

    @Override
    public boolean isPageEmpty() {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        return false;
    }

    @Override
    public boolean isAdPage(int chapter, int page) {
        return false;
    }

    @Override
    public void refreshContent() {
        // Loads more only for online books with outBookType other than 0 and more catalog pages
        // left; results arrive through onCatalogsLoaded.
        if(readerConfig.isOnline()
                && readerConfig.outBookType != 0
                && chapterManager.canLoadMore()) {
            notifyContentStart();
            chapterManager.loadChargedAsync(getUserID());
        }
    }

    /**
     * New catalog pages are appended before listeners are told, so any chapter count they read
     * already includes the new entries.
     */
    @Override
    public void onCatalogsLoaded(ArrayList<ChapterItem> chapters) {
        appendChapters(chapters);
        notifyContentChanged(chapters);
    }

    /**
     * Reads the whole file in one call into a buffer sized by available() and decodes it with the
     * default charset; a missing file, a null path or any exception returns null.
     */
    private String readFile(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    int length = in.available();
                    byte[] buffer = new byte[length];
                    in.read(buffer);
                    return new String(buffer);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {}
                    }
                }
            }
        }
        return null;
    }


    /**
     * Serves a chapter's text. A chapter needing payment on an unordered book returns null and
     * reports the lock only for the current chapter. Otherwise the cache file under the book's
     * folder is tried first, then the outBookType 0 path or the HTTP request; results from HTTP
     * are cached only when non-empty and marked read.
     */
    @Override
    public String loadChapterText(int chapter) {
        ChapterItem chapterItem = chapterList.get(chapter);
        String result = null;
        //路径
        String filename = getContext().getCacheDir() + "/" +readerConfig.getBookId() + "/" + chapter;
        if (chapterItem.isPayRequired() && !readerConfig.isOrder()) {
            if (chapter == getCurChapterIndex()) {
                notifyChapterLock(chapter, chapterItem.isPayRequired());
            }
        } else {
            result = readFile(filename);
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
            result = null;
            if(readerConfig.outBookType==0) {
                String userid = getUserID();
                AccessTokenUnicom at = UnicomApiUtil.getUnicomAccessToken(userid, userid,userid);
                // Code "0000" means success: the message is the chapter text, with br tags turned
                // into line breaks. "9999" with inner code "1008" marks the chapter as needing
                // payment, "1004" reports a lock without changing the flag, and any other code
                // returns the message itself as text.
                if (at != null && "0000".equals(at.getCode())) {
                    String outBookID = readerConfig.getOutBookId();
                    ContentTextInfoUnicom content = UnicomApiUtil.getUnicomContentTextInfo(outBookID, at.getAccess_token(), chapterItem.getId(),
                            chapterItem.getPid(), String.valueOf(chapterItem.getSequence()));
                    if (content != null) {
                        if ("0000".equals(content.getCode())) {
                            result = content.getMessage().replaceAll("<br[^>]*>", "\n");
                        } else if ("9999".equals(content.getCode())
                                && "1008".equals(content.getInnercode())) {
                            chapterItem.setPayRequired(true);
                            if (chapter == getCurChapterIndex()) {
                                notifyChapterLock(chapter, chapterItem.isPayRequired());
                            }
                        } else if ("9999".equals(content.getCode())
                                && "1004".equals(content.getInnercode())) {
                            if (chapter == getCurChapterIndex()) {
                                notifyChapterLock(chapter, true);
                            }
                        } else {
                            result = content.getMessage();
                        }
                    }
                }
            } else {
                boolean isRead = false;
                try {
                    //网络请求
                    String response = OkHttpUtils.get("https://books.example/reader/book/" + readerConfig.getBookId() + "/"
                            + chapterItem.getSequence() + "/bookContents?width=" + getWidth() + "&height=" + getHeight())
                            .params("userId", getUserID())
                            .execute().body().string();
                    if (!TextUtils.isEmpty(response)) {
                        OnlineReadContentInfo info = JsonBean.parseObject(response, OnlineReadContentInfo.class);
                        result = info.getBookContents();
                        isRead = info.readFlg;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, e);
                }
                if(!TextUtils.isEmpty(result)
                        && isRead) {
                    byte[] bytes = result.getBytes();
                    if (bytes != null && bytes.length > 0) {
                        // Cached text goes to cacheDir/bookId/chapter, the same path the cache
                        // read above uses, so the next load of this chapter skips the network.
                        File path = getContext().getCacheDir();
                        File file = new File(path, readerConfig.getBookId());
                        if (!file.exists()) {
                            file.mkdir();
                        }

                        File cacheFile = new File(file, chapter + "");
                        FileOutputStream fos = null;
                        try {
                            cacheFile.createNewFile();
                            fos = new FileOutputStream(cacheFile);
                            fos.write(bytes);
                            fos.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if(fos != null) {
                                try {
                                    fos.close();
                                } catch (Exception e) {
                                }
                            }
                        }

                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean isSimplified() {
        return textConfig.isSimplified();
    }

    /**
     * Posts the lock state to the reader callback through runOnMainThread, so it arrives on the
     * main thread whatever thread loadChapterText runs on; nothing is sent when there is no
     * callback.
     */
    private void notifyChapterLock(final int chapter, final boolean isLock) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (readerCallback != null)
                {
                    readerCallback.onBookMarkToggle(chapter, isLock);
                }
            }
        });
    }
}
