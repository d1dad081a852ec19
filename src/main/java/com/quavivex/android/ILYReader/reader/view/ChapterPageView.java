/*
 * Pages chapter text, draws each page on a Canvas one character at a time, and keeps per-character
 * rectangles for hit testing plus character styles for highlighting. The outer class owns one
 * ChapterTask per chapter, kept in order. initChapters builds the tasks, queues neighbouring
 * chapters and starts loading the first one. Each ChapterTask loads its text through the host on a
 * thread pool, splits it into pages, and then starts the next queued chapter. Pages are identified
 * by keys of the form chapter_byteStart_byteEnd_charStart_charEnd, which the range, lookup and
 * navigation methods parse. initChapters must run before the gated queries return anything but -1
 * or null.
 */
package com.quavivex.android.ILYReader.reader.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.SparseArray;

import com.quavivex.android.ILYReader.base.App;
import com.quavivex.lereader.core.text.TaskQueue;
import app.util.DensityUtils;
import app.util.Logger;
import converter.TextConverter;
import threadpool.DefaultThreadPool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 自定义章节页视图：负责文本排版、绘制、命中测试与样式管理。
 */
public class ChapterPageView {
    /**
     * Callbacks through which the view gets text, page metrics and page kinds. Layout calls
     * getCharsForLine with the current page number and uses the result as that page's line count.
     * getBreakIndex returns how many characters of a string fit on one display line.
     */
    public interface LayoutHost {
        boolean isSimplified();
        boolean isAdPage(int chapterIndex, int pageIndex);
        boolean isRewardPage(int pageIndex);
        boolean isEndOfBook();
        int getLinesPerPage();
        int getAdTopLines();
        int getAdHeight();
        float getLineHeight();
        int getLineSpaceSize();
        int getCharsForLine(int lineIndex);
        String getRewardRuleStr();
        String loadChapterText(int chapterIndex);
        void requestRepaint(String text);
        int getBreakIndex(String text);
    }

    private final static boolean ENABLED = true;
    /**
     * One task per chapter, where list position equals chapter index; every lookup does
     * tasks.get(chapterIndex).
     */
    private List<ChapterTask> tasks;
    /**
     * Set only by initChapters with a positive count; most public queries return -1 or null until
     * then.
     */
    private boolean layoutReady = false;
    /**
     * Maps a character offset within the chapter to its rectangle on screen. It is cleared and
     * refilled on every drawPage, so it only describes the page drawn last.
     */
    private Map<Integer, RectF> charRects;
    /**
     * End offset (exclusive) of the span being drawn, or -1 when no span is active; drawLine
     * resets it once the drawing offset reaches it.
     */
    private int styleIndex = -1;
    /**
     * Style applied to characters while styleIndex is non-negative.
     */
    private CharacterStyle currentStyle = null;

    /**
     * Charset used to decode the chapter bytes during layout and in getRawText, and to count bytes
     * per character in drawLine.
     */
    protected String charset = "UTF-8";

    /**
     * Chapters whose text has not finished loading; filled by initChapters and appendChapters,
     * drained by onTaskFinish.
     */
    private List<Integer> pendingIndexes;
    /**
     * Chapters that have been scheduled and may hold bytes. releaseDistantChapters trims this
     * list, and cancelLoading marks every entry for relayout.
     */
    private List<Integer> activeIndexes;
    /**
     * Load order of chapters waiting to be fetched; the head is taken by onTaskFinish, or by
     * drawPage when nothing is loading.
     */
    private List<Integer> queuedIndexes;

    /**
     * Task whose load is running on the executor, or null when idle; set by scheduleLoad and
     * cleared when a load finishes or returns no text.
     */
    private ChapterTask currentTask;

    private DefaultThreadPool executor;
    private LayoutHost host;
    private TextPaint textPaint;

    // 打赏按钮视图
    private Rect rewardHeaderRect;
    /**
     * The heights of these rectangles are fixed in the constructor, and drawRewardButton only
     * moves them while keeping height(). Callers read them after a draw to test taps on the button
     * and the rule text.
     */
    private Rect rewardButtonRect;
    private Rect ruleRect;

    /**
     * 构建章节页视图
     * @param host LayoutHost
     */
    public ChapterPageView(LayoutHost host) {
        // The reward rectangles start with zero width and only a height (85, 35 and 20 dp);
        // layoutPages reads the header height before anything is drawn.
        super();
        this.host = host;
        this.executor = new DefaultThreadPool();
        this.tasks = Collections.synchronizedList(new ArrayList<ChapterTask>());
        this.charRects = Collections.synchronizedMap(new HashMap<Integer, RectF>());

        this.pendingIndexes = Collections.synchronizedList(new TaskQueue<Integer>());
        this.activeIndexes = Collections.synchronizedList(new TaskQueue<Integer>());
        this.queuedIndexes = Collections.synchronizedList(new TaskQueue<Integer>());

        this.rewardHeaderRect = new Rect(0, 0, 0, DensityUtils.dp2px(App.getInstance(), 85));
        this.rewardButtonRect = new Rect(0, 0, 0, DensityUtils.dp2px(App.getInstance(), 35));
        this.ruleRect = new Rect(0, 0, 0, DensityUtils.dp2px(App.getInstance(), 20));
        this.textPaint = new TextPaint();
    }

    /**
     * 当前是否已初始化布局状态
     * @return 是否已经就绪
     */
    public boolean isLayoutReady() {
        // True only after initChapters has run with a positive count.
        return layoutReady;
    }

    /**
     * 初始化章节任务队列
     * @param chapterCount 章节数量
     * @param initialPosition 初始位置（章节索引）
     */
    public void initChapters(int chapterCount, int initialPosition) {
        // A count of zero or less leaves the existing tasks and the ready flag unchanged.
        if (chapterCount > 0) {
            this.tasks.clear();
            this.queuedIndexes.clear();
            this.pendingIndexes.clear();
            this.activeIndexes.clear();
            // Every chapter starts as pending; task j gets chapter index j.
            for (int j = 0; j < chapterCount; j++) {
                this.tasks.add(new ChapterTask(j));
                this.pendingIndexes.add(j);
            }
            // Neighbours are queued before the first load starts, so when that load finishes,
            // onTaskFinish picks them up one after another.
            this.queueNearbyChapters(initialPosition);
            // initialPosition must lie in [0, chapterCount), otherwise tasks.get throws.
            tasks.get(initialPosition).scheduleLoad();
            layoutReady = true;
        }
    }

    /**
     * 追加章节任务
     * @param originTextRefresh 新增章节数量
     */
    public void appendChapters(int originTextRefresh) {
        // New tasks continue the numbering. With 10 tasks, appending 3 creates indices 10, 11 and
        // 12. They are only marked pending; nothing is queued or loaded.
        if (originTextRefresh > 0) {
            for (int i = tasks.size(), count = tasks.size() + originTextRefresh; i < count; i++) {
                this.tasks.add(new ChapterTask(i));
                this.pendingIndexes.add(i);
            }
        }
    }

    /**
     * 根据当前索引挑选邻近章节加入待加载队列
     * @param centerIndex 中心章节索引
     */
    private void queueNearbyChapters(int centerIndex) {
        // Walks outward from the centre, alternating after and before: c+1, c-1, c+2, c-2 and so
        // on. Out-of-range indices are skipped but still consumed. It adds min(3, total) - 1
        // entries. With centre 0 and 5 chapters the walk is 1 (added), -1 (skipped), 2 (added),
        // giving queue [1, 2]. With a single chapter it adds nothing.
        int total = tasks.size();
        int requestCount = Math.min(3, total);
        int current = centerIndex + 1;
        int added = 0;
        while (added < requestCount - 1) {
            if (current >= 0 && current < total) {
                queuedIndexes.add(current);
                added++;
            }

            if (current < centerIndex)
                current = centerIndex * 2 - current + 1;
            else
                current = centerIndex * 2 - current;
        }
    }

    /**
     * 释放远离当前章节的数据，避免占用过多内存
     */
    private void releaseDistantChapters(int chapterIndex) {
        // Marks the chapter as active, then frees every other active chapter except its immediate
        // neighbours. With active [2, 4, 5, 6, 9] and chapter 5, chapters 2 and 9 are reset and
        // removed, and 4, 5 and 6 stay. The loop walks a copy so that removing from the live list
        // does not disturb the iteration.
        if (!this.activeIndexes.contains(chapterIndex)) {
            this.activeIndexes.add(chapterIndex);
        }
        try {
            TaskQueue<Integer> indexes = this.copyIndexList(activeIndexes);
            for (int i = 0; i < indexes.size(); i++) {
                Integer chapter = indexes.get(i);
                if (chapter == null || chapter == chapterIndex || chapter == chapterIndex - 1 || chapter == chapterIndex + 1) {
                    continue;
                }
                ChapterTask task = tasks.get(indexes.get(i));
                // Clearing the scheduled flag first makes a load already queued on the executor
                // skip fetching text for this chapter.
                task.setScheduled(false);
                task.reset();
                // Passing the Integer object removes by value, not by position.
                this.activeIndexes.remove(chapter);
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    public Rect getRewardButtonRect() {
        return rewardButtonRect;
    }

    public Rect getRuleRect() {
        return ruleRect;
    }

    /**
     * 复制索引列表，避免并发问题
     * @param originList 原列表
     * @return 拷贝后的列表
     */
    private TaskQueue<Integer> copyIndexList(List<Integer> originList) {
        // Iterates the source list element by element into a fresh queue, so the caller works on a
        // snapshot.
        TaskQueue<Integer> copyList = new TaskQueue<Integer>();
        for (Integer i : originList) {
            copyList.add(i);
        }
        return copyList;
    }

    /**
     * 调整某个章节在排队列表中的优先级
     * @param chapterIndex 章节索引
     */
    private void prioritizeChapter(int chapterIndex) {
        // Moves a chapter to the head of the load queue if it has no bytes, is not the chapter
        // loading now, and is not already first. Indices outside the task list are ignored, which
        // lets callers pass chapterIndex ± 1 at the ends of the book.
        if (chapterIndex >= 0 && chapterIndex < tasks.size()) {
            ChapterTask task = tasks.get(chapterIndex);
            Integer first = null;
            if (!queuedIndexes.isEmpty()) {
                first = queuedIndexes.get(0);
            }
            if (first == null) {
                // -1 stands in for an empty queue, and it never equals a valid chapter index.
                first = -1;
            }
            if (task.hasNoContent() && !task.equals(currentTask) && first != chapterIndex) {
                Logger.debug("--->", "reprioritizeChapterTasks chapterIndex = " + chapterIndex);
                // The cast makes remove drop the value instead of the element at that position, so
                // the chapter is not listed twice.
                queuedIndexes.remove((Integer) chapterIndex);
                queuedIndexes.add(0, chapterIndex);
            }
        }
    }

    /**
     * 绘制指定章节的页面内容
     * @param canvas 画布
     * @param chapterIndex 章节索引
     * @param pageIndex 页码
     * @param startX 起始 X
     * @param startY 起始 Y
     * @param textPaint 文本画笔
     * @param lineHeight 行高（不含行距）
     * @param lineSpacing 行距
     * @param pageWidth 页宽
     * @return 是否成功绘制
     */
    public boolean drawPage(Canvas canvas, int chapterIndex, int pageIndex, float startX, float startY, Paint textPaint, float lineHeight, float lineSpacing, float pageWidth) {
        // chapterIndex must be valid, because tasks.get throws otherwise.
        ChapterTask task = tasks.get(chapterIndex);
        Vector<String> lines = task.getPageLines(pageIndex);
        // A null result means the page does not exist yet. An empty, non-null list is the blank
        // end page added by layoutPages. That page shows only the reward button, and only when it
        // is the chapter's last page.
        if (lines == null || lines.size() == 0) {
            if (host.isRewardPage(pageIndex) && lines != null && pageIndex + 1 == getPageCount(chapterIndex)) {
                drawRewardButton(canvas, startX, startY, lineHeight, lineSpacing, pageWidth);
                return true;
            }
            return false;
        }
        // Resets the style state and the rectangles so that nothing from the previously drawn page
        // carries over. A span that starts on an earlier page is therefore not picked up here.
        this.styleIndex = -1;
        charRects.clear();
        // The byte start and character start of the page, both parsed from its key; each is -1
        // when the key is missing.
        int firstRangeStart = getFirstRangeStart(chapterIndex, pageIndex);
        int secondRangeStart = getSecondRangeStart(chapterIndex, pageIndex);
        boolean isAdPage = host.isAdPage(chapterIndex, pageIndex);
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            String line = lines.get(lineIndex);
            // drawLine returns the byte offset after the line. The character offset is advanced
            // here by the line length, which matches the one-per-character count inside drawLine.
            firstRangeStart = drawLine(canvas, task, startX, startY, (TextPaint) textPaint, line, pageWidth, lineHeight, lineSpacing, firstRangeStart, secondRangeStart);
            secondRangeStart += line.length();
            startY += lineHeight + lineSpacing;
            // On ad pages, a gap of the ad height plus one line spacing follows line number
            // getAdTopLines(). With 3 top lines, the gap comes after lineIndex 2.
            if (isAdPage && lineIndex + 1 == host.getAdTopLines()) {
                startY += host.getAdHeight() + lineSpacing;
            }
        }
        // The button is drawn below the last text line, and only on the chapter's last page.
        // getPageCount returns -1 while layout is unfinished, so no button appears during layout.
        if (host.isRewardPage(pageIndex)) {
            if (pageIndex + 1 == getPageCount(chapterIndex)) {
                drawRewardButton(canvas, startX, startY, lineHeight, lineSpacing, pageWidth);
            }
        }
        // Drawing also drives loading: when no task is running, the next queued chapter starts. If
        // that chapter already has bytes, scheduleLoad only lays it out again.
        if (currentTask == null && !queuedIndexes.isEmpty()) {
            Integer toLoad = queuedIndexes.remove(0);
            if (toLoad != null) {
                tasks.get(toLoad).scheduleLoad();
            }
        }
        return true;
    }

    /**
     * 绘制打赏按钮及规则文本
     * @param canvas 画布
     * @param startX 起始 X
     * @param startY 起始 Y
     * @param lineHeight 行高
     * @param lineSpacing 行距
     * @param pageWidth 页宽
     */
    private void drawRewardButton(Canvas canvas, float startX, float startY, float lineHeight, float lineSpacing, float pageWidth) {
        // The header spans the full page width from the current baseline and keeps its fixed
        // height.
        rewardHeaderRect.set((int) startX, (int) startY, (int) (startX + pageWidth), (int) (startY + rewardHeaderRect.height()));

        // The button is horizontally centred at half the page width. With startX 40 and pageWidth
        // 800 it runs from 240 to 640. Its top sits 20 dp below the header top, and its height
        // stays 35 dp.
        int buttonLeft = (int) (startX + pageWidth / 4.0f);
        int buttonTop = rewardHeaderRect.top + DensityUtils.dp2px(App.getInstance(), 20);
        int buttonRight = (int) (buttonLeft + pageWidth / 2.0f);
        int buttonBottom = rewardButtonRect.height() + buttonTop;

        textPaint.setColor(Color.parseColor("#248CEB"));
        rewardButtonRect.set(buttonLeft, buttonTop, buttonRight, buttonBottom);
        // Reuses the view's own paint, not the caller's. Colour, size and alignment set here
        // persist between calls, so each draw sets them again before use.
        canvas.drawRect(rewardButtonRect, textPaint);
        int textStartLine = rewardButtonRect.height() / 2;

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(DensityUtils.dp2px(App.getInstance(), 16));
        textPaint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float top = fontMetrics.top;
        float bottom = fontMetrics.bottom;
        // Baseline = centreY - (top + bottom) / 2, which centres the font box vertically. For top
        // -20 and bottom 5, the baseline is centreY + 7.5.
        float rewardTextHeight = rewardButtonRect.centerY() - top / 2 - bottom / 2;
        canvas.drawText(host.getRewardRuleStr(), rewardButtonRect.centerX(), rewardTextHeight, textPaint);

        // The rule text area sits 10 dp under the button, with the same left and right edges and
        // its fixed 20 dp height.
        int ruleRectTop = rewardButtonRect.bottom + DensityUtils.dp2px(App.getInstance(), 10);
        int ruleRectBottom = ruleRect.height() + ruleRectTop;
        ruleRect.set(buttonLeft, ruleRectTop, buttonRight, ruleRectBottom);
        // The baseline is the rule area's top plus half the button height (integer division).
        // Centred alignment still holds from the label above.
        float ruleTextHeight = ruleRectTop + rewardButtonRect.height() / 2;
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(DensityUtils.dp2px(App.getInstance(), 14));
        canvas.drawText("规则说明？", ruleRect.centerX(), ruleTextHeight, textPaint);
    }

    /**
     * 绘制一行文本并记录整段内每个字符的矩形范围
     * @param canvas 画布
     * @param task 章节任务
     * @param startX 起始 X
     * @param startY 起始 Y
     * @param textPaint 画笔
     * @param line 行内容
     * @param pageWidth 页宽
     * @param lineHeight 行高
     * @param lineSpacing 行距
     * @param firstRangeStart 首范围起始
     * @param secondRangeStart 次范围起始
     * @return 绘制后的 firstRangeStart
     */
    private int drawLine(Canvas canvas, ChapterTask task, float startX, float startY, TextPaint textPaint, String line, float pageWidth, float lineHeight, float lineSpacing, int firstRangeStart, int secondRangeStart) {
        // Leftover width on the line. If it is wider than "WW", the line is treated as short (for
        // example a paragraph end) and drawn without stretching. Otherwise the leftover is shared
        // equally: pageWidth 600, text width 588 and 12 characters give 1 px extra per character.
        float lineBlank = pageWidth - textPaint.measureText(line);
        boolean shouldPad = lineBlank > textPaint.measureText("WW");
        float textWidth = shouldPad ? 0 : lineBlank / line.length();
        float currentX = startX;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // top is negative, so descent - top is the full height of the glyph box.
        float lineTextHeight = metrics.descent - metrics.top;
        int consumedBytes;
        String nextChar;
        // Steps one UTF-16 code unit at a time, because substring(start, start + 1) always has
        // length 1.
        for (int i = 0; i < line.length(); i += nextChar.length()) {
            int start = i;
            nextChar = line.substring(start, start + 1);
            try {
                // Counts the character's encoded size so that firstRangeStart follows the byte
                // offsets stored in page keys. In UTF-8 that is 1 for ASCII and 3 for most CJK
                // characters.
                consumedBytes = nextChar.getBytes(charset).length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                consumedBytes = 1;
            }
            // The box runs from two thirds of the text height above the baseline down to baseline
            // - textHeight/2 - spacing + lineHeight. Its width is the glyph advance plus the
            // justification share. For baseline 100, text height 30, line height 40 and spacing
            // 10, that gives top 80 and bottom 115.
            RectF rectF = new RectF(currentX, startY - lineTextHeight * 2.0f / 3.0f, currentX + textPaint.measureText(nextChar) + textWidth, startY - 1.0f * lineTextHeight / 2.0f - lineSpacing + lineHeight);
            // Keyed by character offset, so hitTest returns that offset and getRectAt finds the
            // box again.
            charRects.put(secondRangeStart, rectF);
            // A span starting here activates: spanFlags holds its end offset. With start 10 and
            // end 13, characters 10, 11 and 12 are styled, and at 13 the else branch clears it.
            if (task.getSpanStyles().containsKey(secondRangeStart)) {
                styleIndex = task.getSpanFlags().get(secondRangeStart);
                currentStyle = task.getSpanStyles().get(secondRangeStart);
            } else {
                if (secondRangeStart >= styleIndex) {
                    styleIndex = -1;
                }
            }
            TextPaint drawPaint = textPaint;
            if (styleIndex >= 0) {
                // Styles are applied to a copy so the caller's paint keeps its colour and size for
                // the next characters.
                drawPaint = new TextPaint(textPaint);
                currentStyle.updateDrawState(drawPaint);
                // The background goes down before the glyph so the text stays on top.
                drawHighlight(canvas, rectF, drawPaint, lineHeight + lineSpacing);
            }
            canvas.drawText(nextChar, currentX, startY, drawPaint);
            // Advances with the unstyled paint, matching the rectangle width, so styled characters
            // do not shift the rest of the line.
            currentX += textPaint.measureText(nextChar) + textWidth;
            firstRangeStart += consumedBytes;
            secondRangeStart = secondRangeStart + 1;
        }
        return firstRangeStart;
    }

    /**
     * 绘制高亮背景矩形
     * @param canvas 画布
     * @param rect 高亮区域
     * @param paint 画笔
     * @param lineTop 行高与行距之和（未使用）
     */
    private void drawHighlight(Canvas canvas, RectF rect, TextPaint paint, float lineTop) {
        // Swaps in the paint's background colour (set by the style's updateDrawState), fills the
        // box, then restores the text colour for the glyph drawn afterwards.
        int originColor = paint.getColor();
        paint.setColor(paint.bgColor);
        RectF rectF = new RectF();
        rectF.set(rect.left, rect.top, rect.right, rect.bottom);
        canvas.drawRect(rectF, paint);
        paint.setColor(originColor);
    }

    /**
     * 给指定页添加一个字符样式
     * @param chapterIndex 章节索引
     * @param style 样式对象
     * @param start 开始偏移
     * @param end 结束偏移
     * @param flags Spanned 标志
     */
    public void addStyle(int chapterIndex, Object style, int start, int end, int flags) {
        // Ignored before initialisation or for an unknown chapter. Adding a style object that is
        // already present moves it to the new range, and a repaint is requested.
        if (!isLayoutReady()) return;
        if (chapterIndex < 0 || chapterIndex >= tasks.size()) {
            return;
        }
        tasks.get(chapterIndex).addSpan(style, start, end, flags);
        invalidate();
    }

    /**
     * 去除指定字符样式
     * @param chapterIndex 章节索引
     * @param style 样式实例
     */
    public void removeStyle(int chapterIndex, Object style) {
        // The same style object is matched by identity and dropped from the chapter, then a
        // repaint is requested.
        if (!isLayoutReady()) return;
        if (chapterIndex < 0 || chapterIndex >= tasks.size()) {
            return;
        }
        tasks.get(chapterIndex).removeSpan(style);
        invalidate();
    }

    /**
     * 获取页首映射 key 的首范围
     * @param chapterIndex 章节索引
     * @param pageIndex 页码
     * @return [start, end] 或 null
     */
    public int[] getFirstRange(int chapterIndex, int pageIndex) {
        // Parses the page key and returns its byte range, both ends inclusive, only when the key
        // names this chapter. Key "4_0_2999_0_1021" gives [0, 2999]. The end-page key has no
        // separators and yields null. There is no ready check here, so an invalid chapter throws
        // in tasks.get.
        String pageKey = tasks.get(chapterIndex).getPageKey(pageIndex);
        if (!TextUtils.isEmpty(pageKey)) {
            String[] split = pageKey.split("_");
            if (split != null && split.length == 5) {
                try {
                    Integer start = Integer.valueOf(split[1]);
                    Integer end = Integer.valueOf(split[2]);
                    Integer chapterStart = Integer.valueOf(split[0]);
                    if (chapterStart == chapterIndex) {
                        return new int[]{start, end};
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 获取页首映射 key 的次范围
     * @param chapterIndex 章节索引
     * @param pageIndex 页码
     * @return [start, end] 或 null
     */
    public int[] getSecondRange(int chapterIndex, int pageIndex) {
        // Same key parsing as getFirstRange, but returns the inclusive character range;
        // "4_0_2999_0_1021" gives [0, 1021].
        String pageKey = tasks.get(chapterIndex).getPageKey(pageIndex);
        if (!TextUtils.isEmpty(pageKey)) {
            String[] split = pageKey.split("_");
            if (split != null && split.length == 5) {
                try {
                    Integer start = Integer.valueOf(split[3]);
                    Integer end = Integer.valueOf(split[4]);
                    Integer chapterStart = Integer.valueOf(split[0]);
                    if (chapterStart == chapterIndex) {
                        return new int[]{start, end};
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 获取给定章节指定页的第一范围起始
     * @param chapterIndex 章节索引
     * @param pageIndex 页码
     * @return 范围起始
     */
    public int getFirstRangeStart(int chapterIndex, int pageIndex) {
        // Returns the page's byte start (second key field), or -1 when the chapter, page or key is
        // unusable. Unlike getFirstRange, the chapter field is not compared and parse errors are
        // not caught.
        if (!isLayoutReady()) return -1;
        if (chapterIndex < 0 || chapterIndex >= tasks.size()) {
            return -1;
        }
        ChapterTask task = tasks.get(chapterIndex);
        if (task.isPageOutOfRange(pageIndex)) {
            return -1;
        }
        String pageKey = task.getPageKey(pageIndex);
        if (!TextUtils.isEmpty(pageKey)) {
            String[] rangleStr = pageKey.split("_");
            if (rangleStr != null && rangleStr.length == 5) {
                return Integer.parseInt(rangleStr[1]);
            }
        }
        return -1;
    }

    /**
     * 获取给定章节指定页的第二范围起始
     * @param chapterIndex 章节索引
     * @param pageIndex 页码
     * @return 范围起始
     */
    public int getSecondRangeStart(int chapterIndex, int pageIndex) {
        // Returns the page's character start (fourth key field), with the same -1 cases as
        // getFirstRangeStart.
        if (!isLayoutReady()) return -1;
        if (chapterIndex < 0 || chapterIndex >= tasks.size()) {
            return -1;
        }
        ChapterTask task = tasks.get(chapterIndex);
        if (task.isPageOutOfRange(pageIndex)) {
            return -1;
        }
        String pageKey = task.getPageKey(pageIndex);
        if (!TextUtils.isEmpty(pageKey)) {
            String[] rangleStr = pageKey.split("_");
            if (rangleStr != null && rangleStr.length == 5) {
                return Integer.parseInt(rangleStr[3]);
            }
        }
        return -1;
    }

    /**
     * 根据屏幕坐标命中测试得到文本偏移
     * @param chapterIndex 章节索引
     * @param pageIndex 页码
     * @param x 屏幕 X
     * @param y 屏幕 Y
     * @param clear 未使用
     * @return 命中的字符偏移或 -1
     */
    public int hitTest(int chapterIndex, int pageIndex, int x, int y, boolean clear) {
        // Searches only the rectangles of the page drawn last; the chapter and page arguments are
        // not consulted. Edges count as hits, so a point on the border between two characters may
        // return either one, depending on map iteration order.
        if (!isLayoutReady()) return -1;
        for (Map.Entry<Integer, RectF> next : charRects.entrySet()) {
            RectF value = next.getValue();
            if (value.left > x || value.right < x) {
                continue;
            }
            if (value.top > y || value.bottom < y) {
                continue;
            }
            return next.getKey();
        }
        return -1;
    }

    /**
     * 获取指定偏移的字符矩形
     * @param chapterIndex 章节索引
     * @param pageIndex 页码
     * @param secondRangeStart 次范围偏移
     * @return 字符矩形
     */
    public RectF getRectAt(int chapterIndex, int pageIndex, int secondRangeStart) {
        if (!isLayoutReady()) return null;
        // Null unless that character was on the page drawn last.
        return charRects.get(secondRangeStart);
    }

    /**
     * 以首范围偏移查找所属页码
     * @param chapterIndex 章节索引
     * @param firstRangeStart 首范围起始
     * @return 页码或 -1
     */
    public int getPageIndexForFirstRange(int chapterIndex, int firstRangeStart) {
        // Returns the page whose byte range contains the offset; the rules live in
        // ChapterTask.findPageForFirstRange.
        if (!isLayoutReady()) return -1;
        if (chapterIndex < 0 || chapterIndex >= tasks.size()) {
            return -1;
        }
        return tasks.get(chapterIndex).findPageForFirstRange(firstRangeStart);
    }

    /**
     * 以次范围偏移查找所属页码
     * @param chapterIndex 章节索引
     * @param secondRangeStart 次范围起始
     * @return 页码或 -1
     */
    public int getPageIndexForSecondRange(int chapterIndex, int secondRangeStart) {
        if (!isLayoutReady()) return -1;
        if (chapterIndex < 0 || chapterIndex >= tasks.size()) {
            return -1;
        }
        return tasks.get(chapterIndex).findPageForSecondRange(secondRangeStart);
    }

    /**
     * 刷新整个视图
     */
    public void invalidate() {
        // Passes null text, so the host repaints without new content.
        host.requestRepaint(null);
    }

    /**
     * 刷新当前视图，会停止加载
     */
    public void refresh() {
        // Interrupts layouts first, so the repaint sees the affected chapters as not laid out.
        this.cancelLoading();
        host.requestRepaint(null);
    }

    /**
     * 停止正在加载的章节任务
     */
    public void cancelLoading() {
        // Each active chapter gets a relayout request and loses its complete flag. A running
        // layoutPages checks the volatile flag before each page and stops early. onPageSelected
        // later sees the request and calls refreshLayout.
        if (!isLayoutReady()) return;
        for (int i = 0; i < activeIndexes.size(); i++) {
            Integer chapterIndex = activeIndexes.get(i);
            if (chapterIndex == null) {
                continue;
            }
            ChapterTask task = tasks.get(chapterIndex);
            task.setRelayoutRequested(true);
            task.setLayoutComplete(false);
        }
    }

    public int getChapterCount() {
        return tasks.size();
    }

    /**
     * 获取这一章的总页数
     * @param chapterIndex 章节索引
     * @return 页数，未排好版则返回 -1
     */
    public int getPageCount(int chapterIndex) {
        // -1 for an unknown chapter or while layout is unfinished. The count includes the blank
        // end page when one was added.
        if (chapterIndex >= 0 && chapterIndex < tasks.size()) {
            ChapterTask task = tasks.get(chapterIndex);
            if (task.isLayoutComplete()) {
                return task.getPageCountOfChapter();
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public void clearCache() {

    }

    /**
     * 获取指定页的下一页位置
     * @param chapterIndex 章节索引
     * @param pageIndex 页号
     * @return int[] 包含章节索引和页号
     */
    public int[] getNextPage(int chapterIndex, int pageIndex) {
        // Null for an unknown chapter; otherwise see findNextPage.
        if (chapterIndex >= 0 && chapterIndex < tasks.size()) {
            return findNextPage(tasks.get(chapterIndex), pageIndex);
        } else {
            return null;
        }
    }

    /**
     * 寻找下一页，忽略空章节
     * @param task 章节任务
     * @param pageIndex 当前页码
     * @return int[] 包含章节索引和页号
     */
    private int[] findNextPage(ChapterTask task, int pageIndex) {
        // Returns {chapter, page} of the following page. Returns {-1, -1} when this or the next
        // chapter is not laid out yet, so more pages may still appear. Returns null past the last
        // chapter, or when the next chapter is laid out but has no pages while still holding
        // bytes. Example: chapter 2 has 10 pages and we are on page 9. If chapter 3 is laid out
        // the result is {3, 0}; if it is still loading, {-1, -1}.
        int nextPageIndex = pageIndex + 1;
        int chapterIndex = task.getChapterIndex();
        if (task.isPageOutOfRange(nextPageIndex)) {
            if (task.isLayoutComplete()) {
                chapterIndex += 1;
                if (chapterIndex >= 0 && chapterIndex < tasks.size()) {
                    ChapterTask chapterTask = tasks.get(chapterIndex);
                    if (!chapterTask.isPageOutOfRange(0)) {
                        return new int[]{chapterIndex, 0};
                    } else if (chapterTask.isLayoutComplete()) {
                        if (chapterTask.isEmpty()) {
                            // A laid-out chapter without bytes is skipped by recursing from its
                            // page 0, which moves on to the chapter after it.
                            return findNextPage(chapterTask, 0);
                        }
                        return null;
                    } else {
                        return new int[]{-1, -1};
                    }
                }
                return null;
            } else {
                return new int[]{-1, -1};
            }
        } else {
            return new int[]{chapterIndex, nextPageIndex};
        }
    }

    /**
     * 获取指定页的上一页位置
     * @param chapterIndex 章节索引
     * @param pageIndex 页号
     * @return int[] 包含章节索引和页号
     */
    public int[] getPreviousPage(int chapterIndex, int pageIndex) {
        if (chapterIndex >= 0 && chapterIndex < tasks.size()) {
            return findPreviousPage(tasks.get(chapterIndex), pageIndex);
        } else {
            return null;
        }
    }

    /**
     * 获取这一章最后一页的页码
     * @param chapterIndex 章节索引
     * @return 最后一页页码，未排好版则返回 -1
     */
    public int getLastPageIndex(int chapterIndex) {
        // Page count minus one, including any blank end page; -1 until layout is complete.
        if (chapterIndex >= 0 && chapterIndex < tasks.size()) {
            ChapterTask task = tasks.get(chapterIndex);
            if (task.isLayoutComplete()) {
                return task.getPageCountOfChapter() - 1;
            }
        }
        return -1;
    }

    /**
     * 寻找上一页，忽略空章节
     * @param task 起始章节对象
     * @param pageIndex 当前页号
     * @return int[] {chapterIndex, pageIndex}
     */
    private int[] findPreviousPage(ChapterTask task, int pageIndex) {
        // Returns the page before pageIndex within the chapter. At page 0 it returns the previous
        // chapter's last page if that chapter is laid out, or {-1, -1} if not, and null at the
        // first chapter. Any other out-of-range page gives null: asking for the page before 5 when
        // only 3 pages exist returns null.
        int previousPageIndex = pageIndex - 1;
        int chapterIndex = task.getChapterIndex();
        if (!task.isPageOutOfRange(previousPageIndex)) {
            return new int[]{chapterIndex, previousPageIndex};
        } else {
            if (previousPageIndex == -1) {
                chapterIndex -= 1;
                if (chapterIndex >= 0 && chapterIndex < tasks.size()) {
                    ChapterTask chapterTask = tasks.get(chapterIndex);
                    if (chapterTask.isLayoutComplete()) {
                        if (chapterTask.isEmpty()) {
                            // A laid-out chapter without bytes is skipped: page 0 makes the
                            // recursive call step back one more chapter.
                            return this.findPreviousPage(chapterTask, 0);
                        }
                        return new int[]{chapterIndex, chapterTask.getPageCountOfChapter() - 1};
                    } else {
                        return new int[]{-1, -1};
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * 获取排版后文本中指定范围的文字
     * @param chapterIndex 章节索引
     * @param firstRangeStart 字符范围起始
     * @param endIndex 字符范围结束
     * @return 文本字符串
     */
    public String getPageText(int chapterIndex, int firstRangeStart, int endIndex) {
        // Offsets count characters of the laid-out text: page lines joined, with line breaks
        // removed and the optional conversion applied. The start must fall inside that text, and
        // the end is clamped. With a length of 500, (490, 600) returns characters 490 to 499.
        if (!isLayoutReady()) return null;
        if (chapterIndex < 0 || chapterIndex >= tasks.size()) {
            return null;
        }
        ChapterTask task = tasks.get(chapterIndex);
        if (firstRangeStart < endIndex && !task.isTextRangeInvalid(firstRangeStart, firstRangeStart + 1)) {
            return task.getText(firstRangeStart, task.getTextLength() < endIndex ? task.getTextLength() : endIndex).toString();
        } else {
            return null;
        }
    }

    /**
     * 获取原始字节中指定范围的文本
     * @param chapterIndex 章节索引
     * @param firstRangeStart 字节范围起始
     * @param endIndex 字节范围结束
     * @return 文本字符串
     */
    public String getPageTextFromBytes(int chapterIndex, int firstRangeStart, int endIndex) {
        // Offsets count bytes of the raw chapter text, and getRawText includes the end byte. The
        // end is clamped to the byte length. In that case the extra byte read past the end is
        // supplied by byteAt as 0x0A.
        if (!isLayoutReady()) return null;
        if (chapterIndex < 0 || chapterIndex >= tasks.size()) {
            return null;
        }
        ChapterTask task = tasks.get(chapterIndex);
        if (firstRangeStart < endIndex && !task.isByteRangeInvalid(firstRangeStart, firstRangeStart + 1)) {
            return task.getRawText(firstRangeStart, task.getByteLength() < endIndex ? task.getByteLength() : endIndex).toString();
        } else {
            return null;
        }
    }

    /**
     * 获取指定页第一行的内容
     * @param chapterIndex 章节号
     * @param pageIndex 页码
     * @return 第一行内容，若无则为 null
     */
    public String getPageLine(int chapterIndex, int pageIndex) {
        // Null for an unknown chapter or page; an empty string for a page with no lines, such as
        // the blank end page.
        if (!isLayoutReady()) return null;
        if (chapterIndex < 0 || chapterIndex >= tasks.size()) {
            return null;
        }
        ChapterTask task = tasks.get(chapterIndex);
        if (task.isPageOutOfRange(pageIndex)) {
            return null;
        } else {
            return task.getFirstLine(pageIndex);
        }
    }

    /**
     * 该章节是否已有内容且排版完成、可以显示
     *
     * @param chapterIndex 章节索引
     * @return 是否已完成排版
     */
    public boolean isReadyToDisplay(int chapterIndex) {
        // Displayable only when bytes are present, layout finished, no load is running and no
        // relayout is pending. No bounds or ready check here.
        ChapterTask task = tasks.get(chapterIndex);
        if (task.isEmpty() || !task.isLayoutComplete() || task.isLoading() || task.isRelayoutRequested()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isChapterEmpty(int chapterIndex) {
        return tasks.get(chapterIndex).isEmpty();
    }

    /**
     * 页面被滑到对应章节后，如果发现还没有内容就令其排版
     *
     * @param chapterIndex 章节索引
     * @return 是否需要进行排版
     */
    public synchronized boolean onPageSelected(int chapterIndex) {
        // Returns true when the chapter cannot be shown yet. Without bytes, a load starts unless
        // this chapter is the one currently loading. If another chapter is loading, this load
        // still starts and takes over currentTask. A chapter with bytes and a pending relayout is
        // laid out again in the background.
        boolean isScroll = false;
        final boolean needToLayout;
        if (isLayoutReady() && isReadyToDisplay(chapterIndex)) {
            needToLayout = false;
        } else {
            needToLayout = true;
            ChapterTask task = tasks.get(chapterIndex);
            if (task.hasNoContent()) {
                isScroll = true;
                if (currentTask == null) {
                    task.scheduleLoad();
                } else if (!currentTask.equals(task) && !task.isLoading()) {
                    task.scheduleLoad();
                }
            } else if (task.isRelayoutRequested()) {
                task.refreshLayout();
            }
        }
        if (isScroll) {
            // 当前需要排版的章节需要调节一下优先级
            prioritizeChapter(chapterIndex - 1);
            prioritizeChapter(chapterIndex + 1);
            releaseDistantChapters(chapterIndex);
        }
        return needToLayout;
    }

    /**
     * 章节排版任务，负责懒加载文本、分页排版以及缓存页面数据。
     */
    private class ChapterTask {
        /**
         * Chapter index this task belongs to; fixed at construction and equal to its position in
         * tasks.
         */
        private int chapterIndex;
        /**
         * Byte range of the last line scanned by readLineBytes, end exclusive; -1 means nothing
         * cached.
         */
        private int cachedEndOffset = -1;
        private int cachedStartOffset = -1;
        /**
         * Cleared by releaseDistantChapters and reset; the load runnable checks it before fetching
         * text.
         */
        private boolean isScheduled;
        /**
         * Volatile because cancelLoading sets it on one thread while layoutPages reads it on the
         * executor thread.
         */
        private volatile boolean relayoutRequested;
        private boolean layoutComplete;
        private boolean loading;

        /**
         * Page key to display lines, paired with pageKeys (page index to key). Both are changed
         * only under pageLock.
         */
        private HashMap<String, Vector<String>> pageLines;
        private SparseArray<String> pageKeys;
        private final Object pageLock = new Object(); // guards pageKeys and pageLines
        /**
         * Span start offset to style. spanFlags uses the same keys to hold each span's end offset,
         * so only one span can start at a given offset.
         */
        private HashMap<Integer, CharacterStyle> spanStyles;
        private HashMap<Integer, Integer> spanFlags;
        /**
         * Pages produced so far in the current layout; it is also the page number passed to
         * host.getCharsForLine.
         */
        private int pageCounter;
        /**
         * Character count of the loaded text before separators are stripped and conversion is
         * applied.
         */
        private int textLength;
        private int byteLength;
        /**
         * Chapter text encoded with the platform default charset, which is UTF-8 on Android and
         * matches charset's default.
         */
        private byte[] bytes;
        /**
         * Soft reference to the joined laid-out text, rebuilt whenever it is cleared or empty.
         */
        private SoftReference<String> textCache;

        /**
         * Starts with no bytes, no pages and no spans; loading begins only through scheduleLoad.
         */
        private ChapterTask(int chapterIndex) {
            this.chapterIndex = chapterIndex;
            this.textCache = new SoftReference<String>(null);
            this.pageKeys = new SparseArray<String>();
            this.pageLines = new HashMap<String, Vector<String>>();
            this.spanStyles = new HashMap<Integer, CharacterStyle>();
            this.spanFlags = new HashMap<Integer, Integer>();
        }

        /**
         * On the calling thread, marks the task loading, claims currentTask and clears its pages,
         * so the chapter shows no pages until layout refills them. On the executor, a chapter
         * without bytes fetches its text, lays it out and hands off to onTaskFinish. Empty text
         * just ends the load without advancing the queue. A chapter that already has bytes is only
         * laid out again.
         */
        private void scheduleLoad() {
            isScheduled = true;
            loading = true;
            currentTask = this;
            clearPages();
            // 记录该章节为正在加载的章节
            if (!activeIndexes.contains(getChapterIndex())) {
                activeIndexes.add(getChapterIndex());
            }
            executor.execute(new Runnable() {
                public void run() {
                    // isScheduled may have been cleared by releaseDistantChapters between queuing
                    // and running, in which case no text is fetched.
                    if (isScheduled && bytes == null) {
                        String text = host.loadChapterText(chapterIndex);
                        if (!TextUtils.isEmpty(text)) {
                            textLength = text.length();
                            bytes = text.getBytes();
                            byteLength = bytes.length;
                            layoutPages(false);
                            onTaskFinish();
                        } else {
                            loading = false;
                            currentTask = null;
                        }
                    } else {
                        if (bytes != null) {
                            layoutPages(true);
                        }
                        loading = false;
                        // Another chapter may have taken currentTask in the meantime; only this
                        // task's own claim is released.
                        if (currentTask == ChapterTask.this) {
                            currentTask = null;
                        }
                    }
                }
            });
        }

        /**
         * Synchronized on the task, so a refreshLayout run and a load run for the same chapter
         * take turns. A finished layout is skipped unless isOnlyLayout forces it. Pages are
         * produced one by one until all bytes are used or a relayout request arrives.
         */
        private synchronized void layoutPages(final boolean isOnlyLayout) {
            Logger.debug("--->", "ChapterTask layout Index = " + getChapterIndex());
            if (layoutComplete && !isOnlyLayout) {
                return;
            }
            layoutComplete = false;
            if (relayoutRequested) {
                // Pages must restart from index 0, because putPage uses the map size as the next
                // page index.
                this.clearPages();
            }
            relayoutRequested = false;
            cachedEndOffset = -1;
            cachedStartOffset = -1;
            // 页码
            pageCounter = 0;
            int byteOffset = 0;
            LayoutResult result = null;
            int byteLimit = byteLength;
            int charOffset = 0;
            while (byteOffset < byteLimit && !relayoutRequested) {
                Logger.debug("--->", "ChapterTask layout Index = " + getChapterIndex() + " startPosition = " + charOffset);
                result = layoutPage(getChapterIndex(), byteOffset, charOffset);
                // 排完这一个页面后的开始偏置
                byteOffset = result.nextByteOffset;
                // 新页加一
                pageCounter++;
                charOffset = result.nextCharOffset;
            }
            // When the reward area does not fit under the last page, a blank end page is added.
            // Example: 20 lines per page, 18 used, line height 50, spacing 20 gives 2×50 + 1×20 =
            // 120 px. A header of 85 dp at density 3 is 255 px, so an extra page is added.
            if (!host.isEndOfBook()) {
                if (result != null) {
                    int diffLines = host.getLinesPerPage() - result.lineCount;
                    if ((int) (diffLines * host.getLineHeight() + (diffLines - 1) * host.getLineSpaceSize()) < rewardHeaderRect.height()) {
                        pageCounter++;
                        putPage(new Vector<String>(), "endPage");
                    }
                }
            }
            // Stays false when the loop was cut short by a relayout request.
            layoutComplete = !relayoutRequested;
        }

        /**
         * Clears the pages at once, then lays out again on the executor from the bytes already
         * held; loading and currentTask are left untouched.
         */
        private void refreshLayout() {
            Logger.debug("--->", "ChapterTask refreshLayout Index = " + getChapterIndex());
            this.clearPages();
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    Logger.debug("--->", "ChapterTask refreshLayout Runnable Index = " + getChapterIndex());
                    layoutPages(true);
                }
            });
        }

        /**
         * Both maps are cleared together under pageLock so index and key lookups never disagree.
         */
        private void clearPages() {
            synchronized (pageLock) {
                pageKeys.clear();
                pageLines.clear();
            }
        }

        /**
         * 对单页文本进行排版，按行拆分并生成 key
         * @param chapterIndex 章节索引
         * @param byteOffset 字节偏移
         * @param charOffset 字符偏移
         * @return LayoutResult 排版结果，附带下一页起点
         */
        private LayoutResult layoutPage(int chapterIndex, int byteOffset, int charOffset) {
            // Fills one page with lines. Raw lines are read up to each 0x0A, decoded, stripped of
            // separators and optionally converted. Each line is then split into display lines of
            // host.getBreakIndex characters. If the page fills in the middle of a paragraph, the
            // byte offset is moved back over the unused text so the next page starts there.
            Vector<String> pageLines = new Vector<String>();
            // 一页的行数
            int linesPerPage = host.getCharsForLine(pageCounter);
            int originByteOffset = byteOffset;
            int originCharOffset = charOffset;
            while (pageLines.size() < linesPerPage && originByteOffset < this.byteLength) {
                byte[] lineBytes = readLineBytes(originByteOffset);
                originByteOffset += lineBytes.length;
                String line;
                int lineSeparatorBytes = 0;
                try {
                    line = new String(lineBytes, charset);
                    // CRLF is tested first; testing "\n" alone would leave a stray "\r" at the end
                    // of the line.
                    if (line.indexOf("\r\n") != -1) {
                        lineSeparatorBytes = "\r\n".getBytes(charset).length;
                        line = line.replaceAll("\r\n", "");
                    } else if (line.indexOf("\n") != -1) {
                        lineSeparatorBytes = "\n".getBytes(charset).length;
                        line = line.replaceAll("\n", "");
                    } else if (line.indexOf("\r") != -1) {
                        lineSeparatorBytes = "\r".getBytes(charset).length;
                        line = line.replaceAll("\r", "");
                    }
                } catch (UnsupportedEncodingException e) {
                    break;
                }
                // Conversion runs when the host does not report simplified mode. If the converter
                // fails, the line stays as decoded.
                if (!host.isSimplified()) {
                    try {
                        line = TextConverter.getInstance().convert(line);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                while (line.length() > 0) {
                    int charsInASingleLine = host.getBreakIndex(line);
                    int len = charsInASingleLine;
                    // charOffset counts display characters, after stripping and conversion.
                    // Character ranges in keys therefore index the joined laid-out text, not the
                    // original string.
                    charOffset += len;
                    pageLines.add(line.substring(0, len));
                    line = line.substring(charsInASingleLine);
                    if (pageLines.size() >= linesPerPage) {
                        break;
                    }
                }
                if (line.length() != 0) {
                    try {
                        // Steps back over the leftover text plus its separator. For example, 30
                        // leftover CJK characters and "\n" in UTF-8 move back 91 bytes, and the
                        // next page's readLineBytes call starts there.
                        originByteOffset = originByteOffset - (line.getBytes(charset).length + lineSeparatorBytes);
                    } catch (UnsupportedEncodingException e) {
                        break;
                    }
                }
            }
            // Ends are stored inclusive (next offset minus one). A page covering bytes 0 to 2999
            // has byte range "0_2999".
            storePage(pageLines, chapterIndex, byteOffset, originByteOffset - 1, originCharOffset, charOffset - 1);
            LayoutResult result = new LayoutResult();
            result.nextByteOffset = originByteOffset;
            result.nextCharOffset = charOffset;
            result.lineCount = pageLines.size();
            return result;
        }

        /**
         * Pages with no lines are not stored.
         */
        private void storePage(Vector<String> pageLines, int chapterIndex, int firstRangeStart, int firstRangeEnd, int secondRangeStart, int secondRangeEnd) {
            if (pageLines.size() > 0 && this.pageLines != null) {
                putPage(pageLines, buildPageKey(chapterIndex, firstRangeStart, firstRangeEnd, secondRangeStart, secondRangeEnd));
            }
        }

        /**
         * The page index is the current map size, so pages must arrive in reading order with
         * distinct keys. A repeated key would replace a page without adding an index.
         */
        private void putPage(Vector<String> pageLines, String key) {
            if (this.pageLines != null) {
                synchronized (pageLock) {
                    int pageIndex = this.pageLines.size();
                    pageKeys.put(pageIndex, key);
                    this.pageLines.put(key, pageLines);
                }
            }
        }

        /**
         * Returns the bytes from start up to and including the next 0x0A, or up to the end of the
         * text. If start lies strictly inside the last scanned range, which happens after the
         * layout step-back, the cached end is reused without scanning. Example: after scanning
         * 1000 to 1299, a start of 1210 returns 90 bytes.
         */
        protected byte[] readLineBytes(int start) {
            int end;
            if (start > cachedStartOffset && start < this.cachedEndOffset) {
                end = this.cachedEndOffset;
            } else {
                end = start;
                while (end < this.byteLength) {
                    boolean isCharacterEOL = this.byteAt(end++) == 0x0A;
                    if (isCharacterEOL) {
                        break;
                    }
                }
                this.cachedStartOffset = start;
            }
            this.cachedEndOffset = end;
            int lineLength = end - start;
            byte[] lineBytes = new byte[lineLength];
            for (int i = 0; i < lineLength; i++) {
                lineBytes[i] = this.byteAt(start + i);
            }
            return lineBytes;
        }

        /**
         * Past the end, or when there are no bytes, reports 0x0A so line scans stop there.
         */
        public byte byteAt(int offset) {
            if (this.bytes == null || this.bytes.length <= 0 || offset >= byteLength) {
                return 0x0A;
            }
            return this.bytes[offset];
        }

        /**
         * The key's five fields are parsed back by the range and page-lookup methods.
         */
        private String buildPageKey(int chapterIndex, int firstRangeStart, int firstRangeEnd, int secondRangeStart, int secondRangeEnd) {
            return chapterIndex + "_" + firstRangeStart + "_" + firstRangeEnd + "_" + secondRangeStart + "_" + secondRangeEnd;
        }

        /**
         * Runs on the executor after a successful load and layout. It clears pending status, frees
         * currentTask and starts the next queued chapter unless that chapter is this one. loading
         * is cleared only after the next load has been started.
         */
        private void onTaskFinish() {
            Logger.debug("--->", "onTaskFinish index = " + chapterIndex);
            if (pendingIndexes.contains(chapterIndex)) {
                // Cast to Integer so removal is by value, not by position.
                pendingIndexes.remove((Integer) chapterIndex);
            }
            currentTask = null;
            // 当前任务结束，接着加载下一个；只进行队列中的加载
            if (!queuedIndexes.isEmpty()) {
                Integer toLoad = queuedIndexes.remove(0);
                if (toLoad != null) {
                    ChapterTask readLoadChapterTask = tasks.get(toLoad);
                    if (readLoadChapterTask != null && toLoad != this.getChapterIndex()) {
                        readLoadChapterTask.scheduleLoad();
                    }
                }
            }
            loading = false;
        }

        private HashMap<Integer, CharacterStyle> getSpanStyles() {
            return spanStyles;
        }

        private HashMap<Integer, Integer> getSpanFlags() {
            return spanFlags;
        }


        /**
         * Any existing entry for the same style object, compared by identity, is removed first, so
         * one object marks at most one range. The loop breaks right after removing, before the
         * key-set iterator advances over the changed map. A span already starting at start is
         * replaced.
         */
        public void addSpan(Object what, int start, int end, int flags) {
            if (spanStyles.containsValue(what)) {
                for (int i : spanStyles.keySet()) {
                    if (spanStyles.get(i) == what) {
                        int spanPageIndex = i;
                        spanStyles.remove(spanPageIndex);
                        spanFlags.remove(spanPageIndex);
                        break;
                    }
                }
            }
            spanStyles.put(start, (CharacterStyle) what);
            spanFlags.put(start, end);
        }

        /**
         * Drops the entry for this style object, compared by identity; stopping right after
         * removal keeps the iterator off the changed map.
         */
        public void removeSpan(Object what) {
            if (spanStyles.containsValue(what)) {
                for (int i : spanStyles.keySet()) {
                    if (spanStyles.get(i) == what) {
                        int spanPageIndex = i;
                        spanStyles.remove(spanPageIndex);
                        spanFlags.remove(spanPageIndex);
                        break;
                    }
                }
            }
        }

        /**
         * Counts the pages stored so far, including a blank end page.
         */
        private int getPageCountOfChapter() {
            synchronized (pageLock) {
                return pageLines != null ? pageLines.size() : 0;
            }
        }

        private HashMap<String, Vector<String>> getPageMap() {
            return (pageLines != null ? pageLines : null);
        }

        /**
         * Finds the key by index, then the lines by key; an unknown index yields a null key and
         * therefore null.
         */
        private Vector<String> getPageLines(int pageIndex) {
            synchronized (pageLock) {
                if (pageLines != null && pageLines.size() > 0) {
                    String pageKey = pageKeys.get(pageIndex);
                    return pageLines.get(pageKey);
                } else {
                    return null;
                }
            }
        }

        /**
         * Keys are stored under indices 0 to n-1, so any index outside that range returns null.
         */
        private String getPageKey(int pageIndex) {
            synchronized (pageLock) {
                return pageIndex < pageKeys.size() ? pageKeys.get(pageIndex) : null;
            }
        }

        /**
         * 获取排版后文本中指定范围的文字
         */
        public String getText(int textStart, int textEnd) {
            // The joined text is built on first use and whenever the soft reference has been
            // cleared. If textEnd is past the end, the whole tail from textStart is returned. With
            // a length of 500, (490, 600) returns substring(490).
            if (bytes != null && bytes.length > 0) {
                String text = null;
                if (TextUtils.isEmpty(textCache.get())) {
                    text = buildText();
                    textCache = new SoftReference<String>(text);
                } else {
                    text = textCache.get();
                }
                int length = text.length();
                return length > 0 && textEnd < length ? text.subSequence(textStart, textEnd).toString() : text.substring(textStart).toString();
            } else {
                return "";
            }
        }

        /**
         * Joins all page lines in page order while holding pageLock; getPageLines takes the same
         * lock again, which is allowed because the lock is re-entrant. During an unfinished layout
         * the result covers only the pages made so far.
         */
        private String buildText() {
            StringBuffer textSb = new StringBuffer();
            synchronized (pageLock) {
                for (int pageIndex = 0; pageIndex < pageKeys.size(); pageIndex++) {
                    Vector<String> lineList = getPageLines(pageIndex);
                    for (String line : lineList) {
                        textSb.append(line);
                    }
                }
            }
            return textSb.toString();
        }

        /**
         * 按原始字节范围解码出文字（含结束位置）
         *
         * @param rangeStart 字节范围起始
         */
        public String getRawText(int rangeStart, int rangeEnd) {
            // Both ends are inclusive: (10, 20) copies 11 bytes before decoding with charset.
            // Bytes past the end read as 0x0A.
            if (bytes != null && bytes.length > 0) {
                int length = rangeEnd - rangeStart + 1;
                byte[] subBuffer;
                try {
                    subBuffer = new byte[length];
                    for (int i = 0; i < length; i++) {
                        subBuffer[i] = this.byteAt(rangeStart + i);
                    }
                    return new String(subBuffer, charset);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        /**
         * Returns the page's first display line, or an empty string when the page has no lines.
         */
        private String getFirstLine(int pageIndex) {
            Vector<String> lines = getPageLines(pageIndex);
            return (lines != null && lines.size() > 0) ? lines.get(0) : "";
        }

        /**
         * A negative offset maps to page 0 when pages exist. Otherwise pages are scanned for an
         * inclusive byte range containing the offset. With pages 0 to 2999 and 3000 to 5999,
         * offset 3200 gives page 1. If no page matches, the result is the last page once layout is
         * complete, and -1 before that.
         */
        private int findPageForFirstRange(int targetOffset) {
            if (targetOffset < 0) {
                return getPageCountOfChapter() > 0 ? 0 : -1;
            }
            int pageIndex = 0;
            for (; pageIndex < getPageCountOfChapter(); pageIndex++) {
                String pageKeys = getPageKey(pageIndex);
                if (!TextUtils.isEmpty(pageKeys)) {
                    String[] arr = pageKeys.split("_");
                    if (arr.length == 5 && Integer.parseInt(arr[1]) <= targetOffset && Integer.parseInt(arr[2]) >= targetOffset) {
                        return pageIndex;
                    }
                }
            }
            // 如果找到最后都没有，那判断一下是否已经排版完成了
            if (layoutComplete) {
                return getPageCountOfChapter() - 1;
            } else {
                return -1;
            }
        }

        /**
         * Same search as findPageForFirstRange, but over the character ranges in the key's fourth
         * and fifth fields.
         */
        private int findPageForSecondRange(int targetOffset) {
            if (targetOffset < 0) {
                return getPageCountOfChapter() > 0 ? 0 : -1;
            }
            int pageIndex = 0;
            for (; pageIndex < getPageCountOfChapter(); pageIndex++) {
                String pageKeys = getPageKey(pageIndex);
                if (!TextUtils.isEmpty(pageKeys)) {
                    String[] arr = pageKeys.split("_");
                    if (arr.length == 5 && Integer.parseInt(arr[3]) <= targetOffset && Integer.parseInt(arr[4]) >= targetOffset) {
                        return pageIndex;
                    }
                }
            }
            // 如果找到最后都没有，那判断一下是否已经排版完成了
            if (layoutComplete) {
                return getPageCountOfChapter() - 1;
            } else {
                return -1;
            }
        }

        /**
         * 该章节文本的字符长度，优先取排版后缓存的文本
         *
         * @return 该章节文本的字符长度
         */
        private int getTextLength() {
            // The cached laid-out length can differ from textLength because separators are
            // stripped and text may be converted.
            return !TextUtils.isEmpty(textCache.get()) ? textCache.get().length() : textLength;
        }

        /**
         * 该章节原始文本的字节长度
         *
         * @return 该章节原始文本的字节长度
         */
        private int getByteLength() {
            // Length of the encoded chapter text; it is not cleared by reset.
            return byteLength;
        }

        /**
         * Builds and caches the joined text as a side effect. Valid means bytes exist, 0 <= start
         * < end, and end is no larger than the text length.
         */
        private boolean isTextRangeInvalid(int rangeStart, int rangeEnd) {
            String text = textCache.get();
            if (TextUtils.isEmpty(text) && bytes != null) {
                text = buildText();
                textCache = new SoftReference<String>(text);
            }
            int length = !TextUtils.isEmpty(text) ? text.length() : textLength;
            return bytes == null || rangeStart >= rangeEnd || rangeStart < 0 || rangeEnd <= 0 || length < rangeEnd;
        }

        /**
         * Valid means bytes exist, 0 <= start < end, and end is no larger than byteLength.
         */
        private boolean isByteRangeInvalid(int rangeStart, int rangeEnd) {
            return bytes == null || rangeStart >= rangeEnd || rangeStart < 0 || rangeEnd <= 0 || byteLength < rangeEnd;
        }

        /**
         * 是否页码超出该章节范围
         *
         * @param pageIndex 页码
         * @return 是否页码超出该章节范围
         */
        private boolean isPageOutOfRange(int pageIndex) {
            // Any page index is out of range while the chapter has no pages, for example right
            // after clearPages.
            return pageIndex < 0 || pageIndex >= getPageCountOfChapter();
        }

        /**
         * 是否没有内容
         *
         * @return 是否没有内容
         */
        private boolean hasNoContent() {
            // Same check as isEmpty: true when no text bytes are held.
            return bytes == null || bytes.length == 0;
        }

        private boolean isEmpty() {
            return bytes == null || bytes.length == 0;
        }

        private void setLayoutComplete(boolean layoutComplete) {
            this.layoutComplete = layoutComplete;
        }

        private boolean isLoading() {
            return this.loading;
        }

        private boolean isLayoutComplete() {
            return layoutComplete;
        }

        private void setScheduled(boolean scheduledTask) {
            this.isScheduled = scheduledTask;
        }

        private boolean isRelayoutRequested() {
            return relayoutRequested;
        }

        private void setRelayoutRequested(boolean relayoutRequested) {
            this.relayoutRequested = relayoutRequested;
        }

        private int getChapterIndex() {
            return chapterIndex;
        }

        /**
         * Drops bytes, pages and the cached text, so the next scheduleLoad fetches the text again.
         * Span maps and the recorded lengths are kept.
         */
        private void reset() {
            cachedEndOffset = -1;
            cachedStartOffset = -1;
            isScheduled = false;
            relayoutRequested = true;
            layoutComplete = false;
            loading = false;
            bytes = null;
            clearPages();
            textCache = new SoftReference<String>(null);
        }

        /**
         * Result of one layoutPage call. nextByteOffset is where the next page starts in the byte
         * array.
         */
        public class LayoutResult {
            public int nextByteOffset;
            // 下一页开始时第一个字符的位置
            public int nextCharOffset;
            // 本页的行数
            public int lineCount;
        }
    }
}
