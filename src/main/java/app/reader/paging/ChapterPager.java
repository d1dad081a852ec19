/*
 * Lays out chapter text from a ChapterDataSource into pages of wrapped lines on a thread pool,
 * draws a page onto an Android Canvas character by character with justification and span
 * highlights, and maps between pages and text offsets. setup must run first; until then most
 * queries return -1 or null. A started ChapterTask fetches and encodes its text, and layout stores
 * one page per layoutLines call under a key of chapter and offset ranges that the range and search
 * methods parse back. currentTask marks the loading chapter; onTaskFinish, or draw when no task is
 * loading, starts the next chapter from priorityQueue, which requestChapter reorders.
 */
package app.reader.paging;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.util.SparseArray;

import com.quavivex.lereader.core.text.TaskQueue;
import app.util.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import threadpool.DefaultThreadPool;

/**
 * 章节管理器
 */
@SuppressWarnings("rawtypes")
public class ChapterPager {

    /**
     * 章节管理Adapter
     */
    public static interface ChapterDataSource {
        /**
         * Called on a pool thread by ChapterTask.start; an empty or null result makes the chapter
         * count as laid out with no pages.
         */
        String getChapterContent(int chapterIndex);

        /**
         * Read once per page by layoutLines as the number of lines a page may hold.
         */
        int getLinesPerPage();

        /**
         * Must return how many leading characters of the given paragraph fit on one line, and at
         * least one for non-empty text, since layoutLines keeps cutting the paragraph at this
         * length until it is used up.
         */
        int getFittingLength(String line);

        /**
         * 通知数据源有数据更新
         */
        void onDataChanged(String message);
    }

    /**
     * One task per chapter; setup and addChapters keep task i at position i, so
     * chapters.get(index) finds a chapter by its number.
     */
    private ArrayList<ChapterTask> chapters;
    /**
     * Chapter numbers waiting to be loaded; draw and onTaskFinish take the first one, and
     * raisePriority moves a chapter to the front.
     */
    private TaskQueue<Integer> priorityQueue; // 任务优先队列
    /**
     * Filled with every chapter number by setup and addChapters; onTaskFinish removes a chapter
     * once its layout finishes.
     */
    private TaskQueue<Integer> pendingChapters; // 待下载列表
    /**
     * Chapters whose task has been started and not yet reset; cancelFarTasks trims it to the
     * requested chapter and its two neighbours, and invalidateTasks marks each listed chapter for
     * relayout.
     */
    private TaskQueue<Integer> activeChapters; // 已下载列表
    private ChapterDataSource dataSource;
    /**
     * Set by ChapterTask.start and cleared when a load finishes or is skipped; while it is
     * non-null, draw does not start another queued chapter.
     */
    private ChapterTask currentTask; // 当前执行下载和排版任务
    private DefaultThreadPool executor;

    /**
     * Becomes true only after setup succeeds; addSpan, removeSpan and the offset queries return
     * early while it is false.
     */
    private boolean ready = false;

    // 当前渲染到Span集合中那个位子的Index
    private int activeSpanIndex = -1;
    // 当前渲染的Style
    private CharacterStyle activeStyle = null;
    // 编码类型
    protected String charset = "UTF-8";

    // 页面字符坐标缓存
    private HashMap<Integer, RectF> charBounds = new HashMap<Integer, RectF>();

    /**
     * Creates empty collections only; no chapter exists until setup is called.
     */
    public ChapterPager(ChapterDataSource adapter) {
        dataSource = adapter;
        executor = new DefaultThreadPool();
        chapters = new ArrayList<ChapterTask>();
        priorityQueue = new TaskQueue<Integer>();
        pendingChapters = new TaskQueue<Integer>();
        activeChapters = new TaskQueue<Integer>();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Discards all earlier tasks and queues, creates one task per chapter, queues up to two
     * neighbours of currentChapter and starts loading currentChapter. A non-positive count returns
     * at once and leaves earlier state untouched; currentChapter must lie in 0..chapterCount-1 or
     * chapters.get throws.
     */
    public void setup(int chapterCount, int currentChapter) {
        if (chapterCount <= 0) {
            return;
        }
        chapters.clear();
        priorityQueue.clear();
        pendingChapters.clear();
        activeChapters.clear();
        for (int i = 0; i < chapterCount; i++) {
            chapters.add(new ChapterTask(i));
            pendingChapters.add(i);
        }
        // Neighbours are queued before the current chapter starts, so the current chapter's
        // onTaskFinish can pick the first of them.
        preloadNeighbors(currentChapter);
        chapters.get(currentChapter).start();
        ready = true;
    }

    /**
     * 追加章节
     */
    public void addChapters(int chapterCount) {
        if (chapterCount <= 0) {
            return;
        }
        // New tasks continue the numbering: with 10 chapters and chapterCount 3, tasks 10, 11 and
        // 12 are added. They go only to pendingChapters, so nothing loads them until they are
        // requested or raised.
        int curPos = chapters.size();
        int end = chapters.size() + chapterCount;
        for (int i = curPos; i < end; i++) {
            chapters.add(new ChapterTask(i));
            pendingChapters.add(i);
        }
    }

    /**
     * 预加载周围的章节
     *
     * @param currentChapter 当前显示的的章节
     */
    private void preloadNeighbors(int currentChapter) {
        // Queues at most two chapters, alternating after and before currentChapter and skipping
        // numbers outside the book. For chapter 5 of 10 it adds 6, then 10-6=4. For chapter 0 it
        // adds 1, reaches -1, which is skipped, then 0+1+1=2, so 1 and 2 are queued.
        int currentInner = 0;
        int nextChapter = currentChapter + 1;
        int chapterCount = chapters.size();
        // With a single chapter, size is 1 and the loop queues nothing.
        int size = Math.min(3, chapterCount);
        while (currentInner < size - 1) { // 当前页码进入预加载
            if (nextChapter >= 0 && nextChapter < chapterCount) {
                priorityQueue.add(nextChapter);
                currentInner++;
            }
            // Mirrors nextChapter around currentChapter: an index after it maps to the same
            // distance before it, and an index before it maps to one step further after it.
            if (nextChapter < currentChapter) {
                nextChapter = currentChapter * 2 - nextChapter + 1;
            } else {
                nextChapter = currentChapter * 2 - nextChapter;
            }
        }
    }

    /**
     * 取消当前章节及相邻章节以外的任务
     *
     * @param chapterIndex 当前页码
     */
    private void cancelFarTasks(int chapterIndex) {
        // The requested chapter is recorded first so that it is kept in activeChapters below.
        if (!activeChapters.contains(chapterIndex)) {
            activeChapters.add(chapterIndex);
        }
        try {
            // Iterates over a clone because entries are removed from activeChapters inside the
            // loop. Example: active chapters 3, 4, 5 and 9 with chapterIndex 4 keep 3, 4 and 5 and
            // reset 9.
            TaskQueue<Integer> temp = (TaskQueue<Integer>) activeChapters.clone();
            for (int i = 0; i < temp.size(); i++) {
                if (temp.get(i) == null) {
                    continue;
                }
                // The Integer is unboxed for these comparisons, so chapter numbers are compared by
                // value.
                if (temp.get(i) == chapterIndex) {
                    continue; // current chapter
                }
                if (temp.get(i) == chapterIndex - 1) {
                    continue; // prev chapter
                }
                if (temp.get(i) == chapterIndex + 1) {
                    continue; // next chapter
                }
                ChapterTask task = chapters.get(temp.get(i)); // not current,
                // or neighbor
                task.setStarted(false);
                // reset drops the bytes and pages and clears started, so a Runnable already queued
                // by start sees started false and skips the fetch, and the chapter is fetched
                // again the next time it is started.
                task.reset();
                activeChapters.remove(temp.get(i));
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * 调整加载优先级
     *
     * @param chapterIndex 章节index
     */
    private void raisePriority(int chapterIndex) {
        // Out-of-range neighbours, such as chapter -1 or the one after the last, are ignored.
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return;
        }
        ChapterTask task = chapters.get(chapterIndex);
        Integer first = priorityQueue.peekFirst();
        first = first == null ? -1 : first;
        // Only a chapter that has no bytes, is not currentTask and is not already first is moved;
        // any earlier entry for it is removed before it is added at the front.
        if (task.isEmpty() && !task.equals(currentTask) && first != chapterIndex) {
            Logger.log("--->", "reprioritizeChapterTasks chapterIndex = " + chapterIndex);
            priorityQueue.remove(Integer.valueOf(chapterIndex));
            priorityQueue.addFirst(chapterIndex);
        }
    }

    /**
     * 绘制章节到视图
     *
     * @param canvas     Canvas
     * @param chapter    章节index
     * @param pageIndex  页码
     * @param x          canvas横坐标
     * @param y          canvas纵坐标
     * @param textHeight 字号
     * @param margin     行距
     * @param lineHeight 行宽
     * @return
     */
    public boolean draw(Canvas canvas, int chapter, int pageIndex, float x, float y, Paint textPaint, float textHeight, float margin, float lineHeight) {
        // chapter must be a valid index, since it is passed to chapters.get without a range check.
        ChapterTask task = chapters.get(chapter);
        Vector<String> lines = task.getPageLines(pageIndex);
        // A page that has not been laid out yet draws nothing and returns false.
        if (lines == null || lines.size() == 0) {
            return false;
        }
        // Span state and hit rectangles are rebuilt on each draw, so charBounds, findCharAt and
        // getCharRect describe the last page that draw actually drew.
        activeSpanIndex = -1;
        charBounds.clear();
        // charPos starts at key field 1, which savePage fills with the page's first byte offset,
        // and bytePos at key field 3, the index of the page's first character in the line text;
        // drawSegment advances charPos by encoded bytes and bytePos by one per character.
        int charPos = getPageCharStart(chapter, pageIndex); // 字符位置
        int bytePos = getPageByteStart(chapter, pageIndex); // byte位置
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            charPos = drawSegment(canvas, task, x, y, (TextPaint) textPaint, line, lineHeight, textHeight, margin, charPos, bytePos);
            // drawSegment advances only its own copy of bytePos, so the caller adds the line
            // length to keep the next line's offsets in step.
            bytePos += line.length();
            // Each line is placed textHeight + margin below the previous baseline.
            y += textHeight + margin;
        }
        // Drawing also drives loading: if no task is running, the first queued chapter is started.
        if (currentTask == null) {
            Integer target = priorityQueue.pollFirst();
            if (target != null) {
                ChapterTask pendingTask = chapters.get(target);
                pendingTask.start();
            }
        }
        return true;
    }

    /**
     * 渲染一行的文字
     *
     * @param canvas
     * @param task
     * @param innerX
     * @param innerY
     * @param textPaint
     * @param line
     * @param lineHeight
     * @param textHeight
     * @param margin
     * @param charPos
     * @param bytePos
     * @return
     */
    private int drawSegment(Canvas canvas, ChapterTask task, float innerX, float innerY, TextPaint textPaint, String line, float lineHeight, float textHeight, float margin, int charPos, int bytePos) {
        // lineHeight is used as the available line width here. The leftover width is spread over
        // the characters to justify the line, unless it exceeds the width of "WW", as on a
        // paragraph's short last line, which is left ragged. Example: width 300, text 290, "WW" 30
        // and ten characters give 1 pixel after each.
        float wordSpace = lineHeight - textPaint.measureText(line);
        if (wordSpace > textPaint.measureText("WW")) {
            wordSpace = 0;
        } else {
            wordSpace = wordSpace / line.length();
        }
        int charLengthOfSegment = line.length();

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // fontHeight positions the hit rectangle: its top lies two thirds of fontHeight above the
        // baseline.
        float fontHeight = fontMetrics.descent - fontMetrics.top;

        for (int i = 0; i < charLengthOfSegment; ++i) {
            int curWordCount = i + 1;
            String curBitmap = line.substring(i, curWordCount); // 当前处理的字符串
            int charByteCount;
            try {
                // charByteCount is the size of this character in charset and is added to charPos;
                // an unsupported charset counts each character as one byte.
                charByteCount = curBitmap.getBytes(charset).length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                charByteCount = 1;
            }

            // 设置新的点击RectF
            RectF bound = new RectF(innerX, innerY - fontHeight * 2 / 3, innerX + textPaint.measureText(curBitmap) + wordSpace, innerY - fontHeight * 1 / 2 - margin + textHeight);
            // Keyed by bytePos, the character index in the line text, which is also the key space
            // of spans and of getCharRect.
            charBounds.put(bytePos, bound);

            // 渲染Span
            if (task.getSpans().containsKey(bytePos)) {
                // 遇到新的样式
                activeSpanIndex = task.getSpanPositions().get(bytePos);
                // A span starting here replaces any active one; activeSpanIndex holds its end
                // offset from spanPositions, and styling stops once bytePos reaches that end, so a
                // span from 10 to 15 styles characters 10 to 14.
                activeStyle = task.getSpans().get(bytePos);
            } else if (bytePos >= activeSpanIndex) {
                // Reached when no span starts here and the active span has ended or none was
                // active.
                activeSpanIndex = -1;
            }
            TextPaint drawPaint = textPaint;
            if (activeSpanIndex >= 0) {
                // updateDrawState changes a copy of textPaint, so drawHighlight then reads the
                // background colour the style set.
                drawPaint = new TextPaint(textPaint);
                activeStyle.updateDrawState(drawPaint);
                // The highlight is drawn before the glyph, so the text appears on top of the
                // background.
                drawHighlight(canvas, bound, drawPaint, textHeight + margin);
            }
            canvas.drawText(curBitmap, innerX, innerY, drawPaint);
            // 调整下一字符的the offset
            innerX += textPaint.measureText(curBitmap) + wordSpace;
            charPos += charByteCount;
            bytePos++;
        }
        // Returns the advanced byte offset so that draw continues from it on the next line.
        return charPos;
    }

    private void drawHighlight(Canvas canvas, RectF corners, TextPaint textPaint, float fullLineHeight) {
        // Fills the character rectangle with the style's bgColor using the style's paint, then
        // restores the paint's colour so the glyph drawn next uses it.
        int savedColor = textPaint.getColor();
        textPaint.setColor(textPaint.bgColor);
        corners.height();
        RectF rect = new RectF();
        rect.set(corners.left, corners.top, corners.right, corners.bottom);
        canvas.drawRect(rect, textPaint);
        textPaint.setColor(savedColor);
    }

    /**
     * 添加样式到章节
     *
     * @param chapterIndex 章节index
     * @param span         span样式
     * @param start        开始字符位置
     * @param end          结束字符位置
     * @param flags        flag
     */
    public void addSpan(int chapterIndex, Object span, int start, int end, int flags) {
        if (!isReady()) {
            return;
        }
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return;
        }
        // Spans are stored per chapter even if its text has not been loaded; notifyListener then
        // reports the change through onDataChanged.
        chapters.get(chapterIndex).addSpan(span, start, end, flags);
        notifyListener();
    }

    /**
     * 移除章节样式
     *
     * @param chapterIndex 章节位置
     * @param span         span样式
     */
    public void removeSpan(int chapterIndex, Object span) {
        if (!isReady()) {
            return;
        }
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return;
        }
        // The span is matched by object identity in ChapterTask.removeSpan.
        chapters.get(chapterIndex).removeSpan(span);
        notifyListener();
    }

    /**
     * 获取章节页面的字符位置
     *
     * @param chapterIndex 章节位置
     * @param pageIndex    章节页面页码
     * @return 返回start与end， null则表示失败
     */
    public int[] getPageCharRange(int chapterIndex, int pageIndex) {
        // chapterIndex is not range-checked here, so it must be within 0..getChapterCount()-1.
        // Returns key fields 1 and 2, which savePage fills with the page's first and last byte
        // offsets; for a page saved as 2_0_299_0_99 this gives {0, 299}.
        String key = chapters.get(chapterIndex).getPageKey(pageIndex);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String[] strKeys = key.split("_");
        if (strKeys == null || strKeys.length != 5) {
            return null;
        }
        try {
            int start = Integer.valueOf(strKeys[1]);
            int end = Integer.valueOf(strKeys[2]);
            int targetIndex = Integer.valueOf(strKeys[0]);
            // A key that belongs to another chapter gives null.
            if (targetIndex == chapterIndex) {
                return new int[] { start, end };
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /**
     * 获取章节页面Byte的位置
     *
     * @param chapterIndex 章节位置
     * @param pageIndex    章节页面页码
     * @return 返回start与end， null则表示失败
     */
    public int[] getPageByteRange(int chapterIndex, int pageIndex) {
        // Returns key fields 3 and 4, the first and last character index of the page counted over
        // line text with line breaks removed; key 2_0_299_0_99 gives {0, 99}.
        String key = chapters.get(chapterIndex).getPageKey(pageIndex);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String[] strKeys = key.split("_");
        if (strKeys == null || strKeys.length != 5) {
            return null;
        }
        try {
            int start = Integer.valueOf(strKeys[3]);
            int end = Integer.valueOf(strKeys[4]);
            int targetIndex = Integer.valueOf(strKeys[0]);
            if (targetIndex == chapterIndex) {
                return new int[] { start, end };
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /**
     * 获取页面开始字符在整个章节的位置
     *
     * @param chapterIndex 章节位置
     * @param pageIndex    章节页面页码
     * @return 在整个章节的位置
     */
    public int getPageCharStart(int chapterIndex, int pageIndex) {
        // Returns -1 before setup, for a bad chapter or page, or for a malformed key; otherwise
        // key field 1, the page's first byte offset. pageKey writes only numbers, so parseInt
        // succeeds on keys it built.
        if (!isReady()) {
            return -1;
        }
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return -1;
        }
        ChapterTask task = chapters.get(chapterIndex);
        if (task.isPageOutOfRange(pageIndex)) {
            return -1;
        }
        String key = task.getPageKey(pageIndex);
        if (TextUtils.isEmpty(key)) {
            return -1;
        }
        String[] strKeys = key.split("_");
        if (strKeys == null || strKeys.length != 5) {
            return -1;
        }
        return Integer.parseInt(strKeys[1]);
    }

    /**
     * 获取页面开始Byte在整个章节的位置
     *
     * @param chapterIndex 章节位置
     * @param pageIndex    章节页面页码
     * @return 在整个章节的位置
     */
    public int getPageByteStart(int chapterIndex, int pageIndex) {
        // Same checks as getPageCharStart, but returns key field 3, the index of the page's first
        // character in the line text.
        if (!isReady()) {
            return -1;
        }
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return -1;
        }
        ChapterTask task = chapters.get(chapterIndex);
        if (task.isPageOutOfRange(pageIndex)) {
            return -1;
        }
        String key = task.getPageKey(pageIndex);
        if (TextUtils.isEmpty(key)) {
            return -1;
        }
        String[] strKeys = key.split("_");
        if (strKeys == null || strKeys.length != 5) {
            return -1;
        }
        return Integer.parseInt(strKeys[3]);
    }

    /**
     * 判断坐标点在整个页面的字符位置
     *
     * @param chapterIndex 章节位置
     * @param pageIndex    点击的页面
     * @param clickX       点击的x坐标
     * @param clickY       点击的y坐标
     * @param top          未使用
     * @return
     */
    public int findCharAt(int chapterIndex, int pageIndex, int clickX, int clickY, boolean top) {
        if (!isReady()) {
            return -1;
        }
        // Scans the rectangles of the last drawn page; chapterIndex and pageIndex select nothing.
        // If rectangles overlap, the key returned depends on HashMap iteration order.
        for (Map.Entry<Integer, RectF> entry : charBounds.entrySet()) {
            RectF rectf = entry.getValue();
            if ((rectf.left <= clickX && rectf.right >= clickX) && (rectf.top <= clickY && rectf.bottom >= clickY)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * 取得某个字在页面的中的位置
     *
     * @param chapterIndex 章节位置
     * @param pageIndex    页面index
     * @param five         字符位置
     * @return 字符所在区域
     */
    public RectF getCharRect(int chapterIndex, int pageIndex, int five) {
        if (!isReady()) {
            return null;
        }
        // five is the offset key written by drawSegment; the result is null when that character
        // was not on the last drawn page.
        return charBounds.get(five);
    }

    /**
     * 查找目标字符串在页面
     * @param chapterIndex 章节index
     * @param charPosition 查找字符位置
     * @return 字体对于章节页面在页码
     */
    public int findPageForChar(int chapterIndex, int charPosition) {
        if (!isReady()) {
            return -1;
        }
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return -1;
        }
        ChapterTask task = chapters.get(chapterIndex);
        // Delegates to the task, which searches key fields 1 and 2.
        return task.findPageForChar(charPosition);
    }

    /**
     * 查找目标字符串在页面
     * @param chapterIndex 章节index
     * @param bytePosition 查找字符位置
     * @return 所在页码
     */
    public int findPageForByte(int chapterIndex, int bytePosition) {
        if (!isReady()) {
            return -1;
        }
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return -1;
        }
        ChapterTask task = chapters.get(chapterIndex);
        // Delegates to the task, which searches key fields 3 and 4.
        return task.findPageForByte(bytePosition);
    }

    /**
     * 通知数据更新
     */
    public void notifyListener() {
        // Passes no message; the data source only learns that something changed.
        dataSource.onDataChanged(null);
    }

    /**
     * 使所有章节页面无效
     */
    public void refreshAll() {
        // Invalidates before notifying, so a later requestChapter sees the chapters as invalid and
        // lays them out again.
        invalidateTasks();
        dataSource.onDataChanged(null);
    }

    /**
     * 使已下载章节无效化
     */
    public void invalidateTasks() {
        if (!isReady()) {
            return;
        }
        // Only chapters in activeChapters are marked. Setting invalid also ends a layout loop
        // already running for that chapter, and layout clears the old pages when it next runs.
        for (int i = 0; i < activeChapters.size(); i++) {
            Integer currentChapter = activeChapters.get(i);
            if (currentChapter == null) {
                continue;
            }
            ChapterTask chapter = chapters.get(currentChapter);
            chapter.setInvalid(true);
            chapter.setLaidOut(false);
        }
    }

    /**
     * 获取总共章节数
     */
    public int getChapterCount() {
        return chapters.size();
    }

    /**
     * 获取指定章节的页面数量
     *
     * @param chapterIndex 章节index
     * @return 返回页面数据量， -1 表示失败
     */
    public int getPageCount(int chapterIndex) {
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return -1;
        }
        ChapterTask chapter = chapters.get(chapterIndex);
        // Returns -1 while layout is still running, even if some pages have already been saved.
        if (!chapter.isLaidOut()) {
            return -1;
        }
        return chapter.getPageCount();
    }

    /**
     * 获取指定页面后一页的页码位置
     *
     * @param chapterIndex 章节index
     * @param pageIndex    页面index
     * @return
     */
    public int[] getNextPosition(int chapterIndex, int pageIndex) {
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return null;
        }
        ChapterTask origin = chapters.get(chapterIndex);
        return findNextPosition(origin, pageIndex);
    }

    /**
     * Returns {chapter, page} for the page after pageIndex, {-1, -1} while a needed chapter is not
     * laid out yet, or null at the end of the book. Laid-out empty chapters are skipped
     * recursively. Example: if chapter 3 has 10 pages, page 9 leads to {4, 0} when chapter 4 has
     * pages.
     */
    private int[] findNextPosition(ChapterTask chapter, int pageIndex) {
        int nextPosition = pageIndex + 1;
        int chapterIndex = chapter.getIndex();
        if (!chapter.isPageOutOfRange(nextPosition)) {
            // 下一页依然在章节中
            return new int[] { chapterIndex, nextPosition };
        }
        // Pages are saved while layout runs, so stepping past the last saved page of an unfinished
        // chapter gives {-1, -1} because more pages may still appear.
        if (!chapter.isLaidOut()) {
            return new int[] { -1, -1 };
        }

        int nextChapterIndex = chapterIndex + 1;
        if (nextChapterIndex < 0 || nextChapterIndex >= chapters.size()) {
            return null;
        }
        ChapterTask nextChapter = chapters.get(nextChapterIndex);

        if (!nextChapter.isPageOutOfRange(0)) {
            return new int[] { nextChapterIndex, 0 };
        }

        // 下一章不具备页面，查询是否是空章节
        if (!nextChapter.isLaidOut()) {
            return new int[] { -1, -1 };
        }

        // A laid-out chapter with no bytes and no pages is passed over by asking for the page
        // after its page 0.
        if (nextChapter.isEmpty()) {
            return findNextPosition(nextChapter, 0);
        }

        // Null also when the next chapter is laid out and has bytes but no pages.
        return null;
    }

    /**
     * 获取指定页面前一页的页码位置
     *
     * @param chapterIndex 章节index
     * @param pageIndex    页面index
     * @return
     */
    public int[] getPrevPosition(int chapterIndex, int pageIndex) {
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return null;
        }
        ChapterTask origin = chapters.get(chapterIndex);
        return findPrevPosition(origin, pageIndex);
    }

    /**
     * Works backwards like findNextPosition: page 0 leads to the last page of the previous
     * chapter, skipping empty ones, with {-1, -1} while that chapter is not laid out and null
     * before chapter 0. Any other out-of-range pageIndex, such as one past the end, returns null.
     */
    private int[] findPrevPosition(ChapterTask origin, int pageIndex) {
        int prevPosition = pageIndex - 1;
        int chapterIndex = origin.getIndex();
        if (!origin.isPageOutOfRange(prevPosition)) {
            // 上一页依然在章节中
            return new int[] { chapterIndex, prevPosition };
        } else { // is first page of chapter
            if (prevPosition == -1) {
                int prevChapterIndex = chapterIndex - 1;
                if (prevChapterIndex < 0 || prevChapterIndex >= chapters.size()) {
                    return null;
                }
                ChapterTask prevChapter = chapters.get(prevChapterIndex);
                if (!prevChapter.isLaidOut()) { // not ready yet
                    return new int[] { -1, -1 };
                }
                if (prevChapter.isEmpty()) { // prev chapter is empty
                    return findPrevPosition(prevChapter, 0);
                }
                // 正向查询上一页
                return new int[] { prevChapterIndex, prevChapter.getPageCount() - 1 };
            }
            return null;
        }
    }

    /**
     * start and end index the text rebuilt from the page lines, where line breaks are removed; end
     * is clamped to the text length, and start must fall inside it.
     */
    public String getCharText(int chapterIndex, int start, int end) {
        if (!isReady()) {
            return null;
        }
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return null;
        }

        ChapterTask task = chapters.get(chapterIndex);
        if (start >= end || task.isCharRangeInvalid(start, start + 1)) {
            return null;
        }
        end = (task.getTextLength() < end) ? task.getTextLength() : end;
        return task.getText(start, end).toString();
    }

    /**
     * end is clamped to byteCount, and getBytesText then reads from start through end inclusive.
     */
    public String getByteText(int chapterIndex, int start, int end) {
        if (!isReady()) {
            return null;
        }
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return null;
        }

        ChapterTask task = chapters.get(chapterIndex);
        if (start >= end || task.isByteRangeInvalid(start, start + 1)) {
            return null;
        }
        end = (task.getByteLength() < end) ? task.getByteLength() : end;
        return task.getBytesText(start, end).toString();
    }

    /**
     * 获取章节某页的页面内容
     *
     * @param chapterIndex 章节index
     * @param pageIndex    页面index
     * @return
     */
    public String getPageText(int chapterIndex, int pageIndex) {
        if (!isReady()) {
            return null;
        }
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return null;
        }

        ChapterTask task = chapters.get(chapterIndex);
        if (task.isPageOutOfRange(pageIndex)) {
            return null;
        }
        // Returns only the first line of the page, not the whole page.
        return task.getFirstLine(pageIndex);
    }

    /**
     * 判读该章是否可排版
     *
     * @param chapterIndex 需要排版的章节
     * @return 成功则返回true
     */
    public boolean canPrefetch(int chapterIndex) {
        ChapterTask task = chapters.get(chapterIndex);
        // True only when the chapter has bytes, its layout has finished, it is not loading and it
        // has not been invalidated.
        return !task.hasNoBytes() && task.isLaidOut() && !task.isLoading() && !task.isInvalid();
    }

    public boolean isChapterEmpty(int chapterIndex) {
        return chapters.get(chapterIndex).hasNoBytes();
    }

    /**
     * Synchronized on the pager so concurrent requests do not interleave their queue updates.
     * Returns false only when the chapter is ready and fully laid out; in that case, and when the
     * chapter has no bytes or is still loading or laying out, its neighbours move to the front of
     * priorityQueue and farther chapters are reset. An invalid chapter is laid out again and the
     * queues are left alone.
     */
    public synchronized boolean requestChapter(int chapterIndex) {
        boolean isExists = true;
        boolean shouldFetch = false;
        if (isReady() && canPrefetch(chapterIndex)) {
            isExists = false;
            shouldFetch = true;
        } else {
            ChapterTask origin = chapters.get(chapterIndex);
            if (origin.isEmpty()) {
                // With no task running the chapter starts at once; otherwise it starts unless it
                // is the running task or already loading, and start makes it the new currentTask.
                if (currentTask == null) {
                    origin.start();
                } else {
                    if (!currentTask.equals(origin)) {
                        if (!origin.isLoading()) {
                            origin.start();
                        }
                    }
                }
                shouldFetch = true;
            } else if (origin.isInvalid()) {
                origin.refreshLayout();
            } else {
                shouldFetch = true;
            }
        }
        if (shouldFetch) {
            raisePriority(chapterIndex - 1);
            raisePriority(chapterIndex + 1);
            cancelFarTasks(chapterIndex);
        }
        return isExists;
    }

    public void release() {
    }

    /**
     * 章节具体实现
     */
    private class ChapterTask {

        // 当前章节Index
        private int index;
        /**
         * volatile so the layout loop on a pool thread sees invalid when invalidateTasks sets it
         * from another thread, and stops early.
         */
        private volatile boolean invalid; // 页面刷新标示
        /**
         * laidOut means a layout pass completed or the content was empty; started gates the fetch
         * in the Runnable queued by start; loading lasts from start until the fetch finishes or is
         * skipped.
         */
        private boolean laidOut, started, loading; // 加载与页面创建标示
        /**
         * Page number to page key, numbered 0, 1, 2 in layout order by savePage.
         */
        private SparseArray<String> pageKeys; // 内容所在页与Key值
        private HashMap<String, Vector<String>> pageLines; // 每一页的数据集合
        private final Object pageLock = new Object(); // guards pageKeys and pageLines
        /**
         * Span styles keyed by start offset; a second span with the same start replaces the first.
         */
        private HashMap<Integer, CharacterStyle> spans; // 样式
        /**
         * Maps each span's start offset to its end offset, which drawSegment treats as exclusive.
         */
        private HashMap<Integer, Integer> spanPositions; // 每个样式所在的位置信息
        /**
         * charCount is the fetched content's length in chars, byteCount the length of bytes.
         */
        private int charCount, byteCount; // 字符数与byte数
        /**
         * Bounds of the last paragraph scanned by readBytes, so reading the rest of a partly used
         * paragraph needs no new scan.
         */
        private int byteCursor = -1, cursorStart = -1; // Byte初始化
        private byte[] bytes; // 章节Byte数据
        /**
         * Chapter text rebuilt from the page lines, held softly so the garbage collector may
         * reclaim it; getText and isCharRangeInvalid rebuild it when it is gone.
         */
        private SoftReference<String> textCache; // 缓存与回收机制

        /**
         * Starts with no bytes and no pages; content is fetched only by start.
         */
        private ChapterTask(int index) {
            this.index = index;
            textCache = new SoftReference<String>(null);
            pageKeys = new SparseArray<String>();
            pageLines = new HashMap<String, Vector<String>>();
            spans = new HashMap<Integer, CharacterStyle>();
            spanPositions = new HashMap<Integer, Integer>();
        }

        /**
         * 开始线程对章节源数据进行排版
         */
        private void start() {
            Logger.log("--->", "ChapterTask startTask Index = " + getIndex());
            started = true;
            loading = true;
            // Becomes the running task, replacing whatever currentTask held.
            currentTask = this;
            // Pages are cleared only when there is no content yet, so a restarted chapter that
            // still has bytes keeps its pages.
            if (bytes == null) {
                clearPages();
            }
            if (!activeChapters.contains(getIndex())) {
                activeChapters.add(getIndex());
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.log("--->", "ChapterTask startTask Runnable Index = " + getIndex());
                    // started is checked on the pool thread because cancelFarTasks may reset the
                    // task after it was queued; then the fetch is skipped and currentTask is
                    // released if it still points here.
                    if (started && bytes == null) {
                        String content = dataSource.getChapterContent(index);
                        if (!TextUtils.isEmpty(content)) {
                            charCount = content.length();
                            // String.getBytes() with no argument encodes in the platform default
                            // charset; layoutLines and getBytesText decode with charset.
                            bytes = content.getBytes();
                            byteCount = bytes.length;
                            // layout(false) runs on this pool thread and fills the pages before
                            // onTaskFinish starts the next queued chapter.
                            layout(false);
                            onTaskFinish();
                        } else {
                            // Empty content is marked laid out with no pages, so navigation skips
                            // the chapter. onTaskFinish is not called here; the next queued
                            // chapter is started by draw, which sees currentTask null.
                            loading = false;
                            laidOut = true;
                            currentTask = null;
                        }
                    } else {
                        loading = false;
                        if (currentTask == ChapterTask.this) {
                            currentTask = null;
                        }
                    }
                }
            });
        }

        /**
         * Synchronized on the task so that two passes cannot run at once. laidOutAll forces a
         * fresh pass over an already laid-out chapter. Each layoutLines call makes one page and
         * returns the next byte offset and character count; the loop ends when all bytes are used
         * or invalid is set again.
         */
        private synchronized void layout(boolean laidOutAll) {
            Logger.log("--->", "ChapterTask layout Index = " + getIndex());
            if (laidOut && !laidOutAll) {
                return;
            }
            laidOut = false;
            if (invalid) {
                clearPages();
            }
            invalid = false;
            byteCursor = -1;
            cursorStart = -1;
            int position = 0;
            int startPostion = position;
            while (position < byteCount && !invalid) {
                Logger.log("--->", "ChapterTask layout Index = " + getIndex() + " startPosition = " + startPostion);
                int[] layoutArr = layoutLines(getIndex(), position, startPostion);
                position = layoutArr[0];
                startPostion = layoutArr[1];
            }
            laidOut = true;
        }

        private void refreshLayout() {
            Logger.log("--->", "ChapterTask refreshLayout Index = " + getIndex());
            // Pages are cleared on the caller's thread, so until the pool runs layout(true) the
            // chapter has no pages and draw returns false.
            clearPages();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.log("--->", "ChapterTask refreshLayout Runnable Index = " + getIndex());
                    layout(true);
                }
            });
        }

        private void clearPages() {
            synchronized (pageLock) {
                pageKeys.clear();
                pageLines.clear();
            }
        }

        /**
         * 对文字进行排版
         *
         * @param chapterIndex 章节index
         * @param position     页面开始位置
         * @param startPostion 其实字符位置
         * @return
         */
        private int[] layoutLines(int chapterIndex, int position, int startPostion) {
            // Builds one page: reads paragraphs, splits them into lines with getFittingLength and,
            // when the page fills mid-paragraph, moves position back to the first unused byte.
            // Example with linesPerPage 2, a fit of 2 and text "abcdef\n": "ab" and "cd" are
            // taken, "ef" remains, position goes from 7 back to 7-(2+1)=4, and the page is saved
            // as bytes 0..3 and characters 0..3.
            Vector<String> lines = new Vector<String>();
            int firstPosition = position;
            int firstStartPostion = startPostion;
            // 每页的最大行数
            int linesPerPage = dataSource.getLinesPerPage();
            while (lines.size() < linesPerPage && position < byteCount) {
                byte[] paraBuf = readBytes(position);
                position += paraBuf.length;
                String strParagraph = null;
                int byteCountOfReturnMark = 0;
                try {
                    strParagraph = new String(paraBuf, charset);
                    // Only one kind of line break is stripped per paragraph, the first found of
                    // CRLF, LF and CR, and its byte length is kept for the backing-up step below.
                    if (strParagraph.indexOf("\r\n") != -1){
                        byteCountOfReturnMark = "\r\n".getBytes(charset).length;//回车符在UTF-8下字节长度为1!?
                        strParagraph = strParagraph.replaceAll("\r\n", "");
                    }
                    else if (strParagraph.indexOf("\n") != -1) {
                        byteCountOfReturnMark = "\n".getBytes(charset).length;
                        strParagraph = strParagraph.replaceAll("\n", "");
                    }
                    else if(strParagraph.indexOf("\r") != -1)
                    {
                        byteCountOfReturnMark = "\r".getBytes(charset).length;
                        strParagraph = strParagraph.replaceAll("\r", "");
                    }

                } catch (UnsupportedEncodingException e) {
                    break;
                }
                Log.i("Log", "strParagraph:" + strParagraph);
                while (strParagraph.length() > 0) {
                    // A result of zero here would leave strParagraph unchanged and this loop would
                    // not end.
                    int nSize = dataSource.getFittingLength(strParagraph);
                    // startPostion counts only characters of line text, so removed line breaks do
                    // not advance it.
                    startPostion += nSize;
                    lines.add(strParagraph.substring(0, nSize));
                    strParagraph = strParagraph.substring(nSize);
                    if (lines.size() >= linesPerPage) {
                        break;
                    }
                }
                if (strParagraph.length() != 0) {
                    try {
                        // readBytes returned the paragraph including its break, so subtracting the
                        // unused text plus the removed break leaves position on the first unused
                        // byte.
                        position -= strParagraph.getBytes(charset).length + byteCountOfReturnMark;
                    } catch (UnsupportedEncodingException e) {
                        break;
                    }
                }
            }
            // End offsets are stored inclusive, hence the minus one.
            savePage(lines, chapterIndex, firstPosition, position - 1, firstStartPostion, startPostion - 1);
            return new int[] { position, startPostion };
        }

        private void savePage(Vector<String> lines, int chapterIndex, int fstart, int fend, int sstart, int send) {
            // A page with no lines is not saved, so page numbers stay contiguous.
            if (lines.size() > 0 && pageLines != null) {
                synchronized (pageLock) {
                    // The new page number is the count of pages already saved, which numbers pages
                    // in layout order.
                    int pageCount = pageLines.size();
                    String key = pageKey(chapterIndex, fstart, fend, sstart, send);
                    pageKeys.put(pageCount, key);
                    pageLines.put(key, lines);
                }
            }
        }

        /**
         * Returns the bytes from start up to and including the next newline byte (10), or to the
         * end. If start lies strictly inside the last scanned paragraph, the scan is reused: after
         * scanning 0..7, a call with start 4 returns bytes 4..6 without searching again.
         */
        protected byte[] readBytes(int start) {
            int position = byteCursor;
            if ((start <= cursorStart) || (start >= byteCursor)) {
                position = start;
                while (position < byteCount) {
                    if (byteAt(position++) == 10)
                        break;
                }
                cursorStart = start;
            }
            byteCursor = position;
            byte[] buffer = new byte[position - start];
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = byteAt(i + start);
            }
            return buffer;
        }

        public byte byteAt(int position) {
            // Past the end it returns a newline, which stops readBytes's scan and pads
            // getBytesText.
            if (bytes == null || bytes.length <= 0 || position >= byteCount)
                return '\n';
            return bytes[position];
        }

        private String pageKey(int chapterIndex, int fstart, int fend, int sstart, int send) {
            // Produces chapter_byteStart_byteEnd_charStart_charEnd, e.g. 2_0_299_0_99; the range
            // and search methods split it on underscores and expect exactly five fields.
            return new StringBuilder().append(chapterIndex).append("_").append(fstart).append("_").append(fend).append("_").append(sstart).append("_").append(send).toString();
        }

        private void onTaskFinish() {
            Logger.log("--->", "onTaskFinish index = " + index);
            // Runs on the pool thread right after layout.
            if (pendingChapters.contains(index)) {
                pendingChapters.remove(Integer.valueOf(index));
            }
            currentTask = null;
            // Starts the next queued chapter from here unless it is this chapter; loading is
            // cleared last.
            Integer nextTarget = priorityQueue.pollFirst();
            if (nextTarget != null) {
                ChapterTask task = chapters.get(nextTarget);
                if (task != null && nextTarget != this.getIndex()) {
                    task.start();
                }
            }
            loading = false;
        }

        private HashMap<Integer, CharacterStyle> getSpans() {
            return spans;
        }

        private HashMap<Integer, Integer> getSpanPositions() {
            return spanPositions;
        }

        /**
         * A span object already present, compared by identity, is first removed from its old
         * start, so adding a span from 10..20 again at 30..40 moves it. The span must be a
         * CharacterStyle or the cast below throws.
         */
        public void addSpan(Object span, int start, int end, int flags) {
            if (spans.containsValue(span)) {
                // Breaking right after the removal stops iterating the key set that was just
                // changed.
                for (int key : spans.keySet()) {
                    if (spans.get(key) == span) {
                        spans.remove(key);
                        spanPositions.remove(key);
                        break;
                    }
                }
            }
            spans.put(start, (CharacterStyle) span);
            spanPositions.put(start, end);
        }

        /**
         * Removes the first entry holding this exact object, together with its end offset.
         */
        public void removeSpan(Object span) {
            if (spans.containsValue(span)) {
                for (int key : spans.keySet()) {
                    if (spans.get(key) == span) {
                        spans.remove(key);
                        spanPositions.remove(key);
                        break;
                    }
                }
            }
        }

        private int getPageCount() {
            synchronized (pageLock) {
                return pageLines != null ? pageLines.size() : 0;
            }
        }

        private HashMap<String, Vector<String>> getPageMap() {
            return pageLines != null ? pageLines : null;
        }

        /**
         * A page number with no key gives a null key, and the lookup then returns null.
         */
        private Vector<String> getPageLines(int pageIndex) {
            synchronized (pageLock) {
                if (pageLines != null && pageLines.size() > 0) {
                    String key = pageKeys.get(pageIndex);
                    return pageLines.get(key);
                }
            }
            return null;
        }

        private String getPageKey(int pageIndex) {
            synchronized (pageLock) {
                if (pageIndex < pageKeys.size()) {
                    return pageKeys.get(pageIndex);
                }
            }
            return null;
        }

        /**
         * Uses the cached text, rebuilding it from the page lines when the soft reference was
         * cleared. When end reaches the text length, everything from start to the end of the text
         * is returned.
         */
        public String getText(int start, int end) {
            if (bytes == null || bytes.length <= 0) {
                return "";
            }

            String text = null;
            if (!TextUtils.isEmpty(textCache.get())) {
                text = textCache.get();
            } else {
                text = buildText();
                textCache = new SoftReference<String>(text);
            }
            int length = text.length();
            if (length <= 0 || end >= length) {
                return text.substring(start).toString();
            }
            return text.subSequence(start, end).toString();

        }

        /**
         * Concatenates every page's lines, which hold no line breaks. getPageLines takes pageLock
         * again on the same thread, which Java monitors allow.
         */
        private String buildText() {
            StringBuffer builder = new StringBuffer();
            synchronized (pageLock) {
                for (int i = 0; i < pageKeys.size(); i++) {
                    for (String line : getPageLines(i)) {
                        builder.append(line);
                    }
                }
            }
            return builder.toString();
        }

        /**
         * 获取bytes中某段字符
         *
         * @param start 生成start到end的字符串
         * @param end   end result
         * @return
         */
        public String getBytesText(int start, int end) {
            // end is inclusive: start 0 and end 3 decode four bytes, and positions at or past
            // byteCount read as newlines.
            if (bytes != null && bytes.length > 0) {
                try {
                    byte[] buffer = new byte[end - start + 1];
                    for (int i = 0; i < buffer.length; i++) {
                        buffer[i] = byteAt(i + start);
                    }
                    return new String(buffer, charset);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        private String getFirstLine(int pageIndex) {
            Vector<String> firstPageLines = getPageLines(pageIndex);
            if (firstPageLines != null && firstPageLines.size() > 0) {
                return firstPageLines.get(0);
            }
            return "";
        }

        /**
         * Returns the page whose key fields 1 and 2 enclose charPosition. A negative position
         * gives page 0, and a position beyond all pages gives the last page once layout has
         * finished, else -1. Example: pages spanning 0..299 and 300..599 put 350 on page 1.
         */
        private int findPageForChar(int charPosition) {
            if (charPosition < 0) {
                return getPageCount() > 0 ? 0 : -1;
            }
            for (int i = 0; i < getPageCount(); i++) {
                String key = getPageKey(i);
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                String[] strKeys = key.split("_");
                if (Integer.parseInt(strKeys[1]) <= charPosition && Integer.parseInt(strKeys[2]) >= charPosition) {
                    return i;
                }
            }
            return laidOut ? getPageCount() - 1 : -1;
        }

        /**
         * Same search as findPageForChar but over key fields 3 and 4.
         */
        private int findPageForByte(int bytePosition) {
            if (bytePosition < 0) {
                return getPageCount() > 0 ? 0 : -1;
            }
            for (int i = 0; i < getPageCount(); i++) {
                String key = getPageKey(i);
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                String[] strKeys = key.split("_");
                if (Integer.parseInt(strKeys[3]) <= bytePosition && Integer.parseInt(strKeys[4]) >= bytePosition) {
                    return i;
                }
            }
            return laidOut ? getPageCount() - 1 : -1;
        }

        /**
         * Prefers the cached text's length; charCount, the raw content length including line
         * breaks, is used only when no text is cached.
         */
        private int getTextLength() {
            int textLength = 0;
            if (!TextUtils.isEmpty(textCache.get())) {
                textLength = textCache.get().length();
            } else {
                textLength = charCount;
            }
            return textLength;
        }

        private int getByteLength() {
            return byteCount;
        }

        /**
         * Builds and caches the text as a side effect when bytes exist, so the length checked is
         * that of the rebuilt text.
         */
        private boolean isCharRangeInvalid(int start, int end) {
            int textLength = charCount;
            String text = textCache.get();
            if (TextUtils.isEmpty(text) && bytes != null) {
                text = buildText();
                textCache = new SoftReference<String>(text);
            }
            if (text != null) {
                textLength = text.length();
            }
            return (bytes == null || start >= end || start < 0 || end <= 0 || textLength < end);
        }

        private boolean isByteRangeInvalid(int start, int end) {
            return (bytes == null || start >= end || start < 0 || end <= 0 || byteCount < end);
        }

        private boolean isPageOutOfRange(int pageIndex) {
            return pageIndex < 0 || pageIndex >= getPageCount();
        }

        private boolean isEmpty() {
            return bytes == null || bytes.length == 0;
        }

        /**
         * Same test as isEmpty.
         */
        private boolean hasNoBytes() {
            return (bytes == null) || (bytes.length == 0);
        }

        private void setLaidOut(boolean status) {
            laidOut = status;
        }

        private boolean isLoading() {
            return loading;
        }

        private boolean isLaidOut() {
            return laidOut;
        }

        private void setStarted(boolean status) {
            started = status;
        }

        private boolean isInvalid() {
            return invalid;
        }

        private void setInvalid(boolean invalid) {
            this.invalid = invalid;
        }

        private int getIndex() {
            return index;
        }

        /**
         * Returns the task to its unloaded state, so the next start fetches the content again;
         * spans are kept.
         */
        private void reset() {
            byteCursor = -1;
            cursorStart = -1;
            started = false;
            invalid = true;
            laidOut = false;
            loading = false;
            bytes = null;
            clearPages();
            textCache = new SoftReference<String>(null);
        }
    }
}
