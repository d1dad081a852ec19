/*
 * Lays out the characters of a Block tree into Pages made of Lines, character by character.
 * layoutChar measures each character and grows the current line until the free rectangle the page
 * offers gets too narrow or too short, then commits the line or starts the next page and rewinds
 * to the line's start. Floating blocks become single lines; if one does not fit beside the current
 * line it is queued and placed on the next flush, possibly on a page created ahead, which
 * obtainPage later reuses. finishPage reports each non-trivial page to the PageListener. A running
 * flag lets only one layout pass start at a time.
 */
package com.quavivex.lereader.core.text.layout;

import android.graphics.Rect;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import com.quavivex.lereader.core.text.Block;
import com.quavivex.lereader.core.text.LayoutController;
import com.quavivex.lereader.core.text.SettingParam;
import com.quavivex.lereader.core.text.TaskQueue;
import com.quavivex.lereader.core.text.TextUtil;
import com.quavivex.lereader.core.text.style.ShrinkSkewSpan;
import com.quavivex.lereader.core.text.style.StyleTag;
import com.quavivex.lereader.core.util.IntKeyMap;

import java.util.List;

public class TextLayouter {
    private static final String TAG = "a";

    /**
     * Called from finishPage with the cancel checker, the finished page and the text length at
     * that moment.
     */
    public interface PageListener {
        void onPageLaidOut(LayoutController.Task cancelChecker, Page page, int totalLength);
    }

    private Block text;
    private SettingParam setting;
    private Rect pageBounds;
    private PageListener listener;
    private TextPaint paint;
    private LayoutController.Task cancelChecker;

    /**
     * Index handed to the next page created; reset to 0 by reset.
     */
    private int pageIndex;
    /**
     * Pages created ahead by placeLine for queued float lines; obtainPage takes them first, and
     * layoutLoop reports any left at the end.
     */
    private TaskQueue<Page> pages;
    /**
     * Float lines waiting for the current text line to be committed.
     */
    private TaskQueue<Line> pendingLines;
    private Page currentPage;
    private Line currentLine;
    /**
     * Set when a line was committed because the next character overflowed its width; enables the
     * line-start pullback in layoutChar.
     */
    private boolean wrapPending;
    private Line lastLine;

    /**
     * Passed as the keep-out rectangle to every findFreeRect call.
     */
    private Rect tempRect;
    /**
     * Shared result of measureChar; each call overwrites it, so callers read its values before
     * measuring again.
     */
    private Rect charRect;
    /**
     * Holds at most 10 Rects for Page to borrow and return through obtainRect and recycleRect.
     */
    private Rect[] rectPool;
    private int rectPoolSize;
    /**
     * Keyed by a parent block's hashCode; stores the ordering key of the line that last received
     * that block's top margin and padding.
     */
    private IntKeyMap<Long> heightCache;

    private volatile boolean running;
    private final Object runLock = new Object();
    private volatile boolean background;
    private int laidOutPages;

    /**
     * The page bounds are read from the settings once, here.
     */
    public TextLayouter(Block root, SettingParam setting, PageListener listener, LayoutController.Task cancelChecker) {
        this.setting = setting;
        this.pageBounds = this.setting.getPageRect();
        this.listener = listener;
        this.cancelChecker = cancelChecker;
        this.paint = new TextPaint();
        this.tempRect = new Rect();
        this.charRect = new Rect();
        this.rectPool = new Rect[10];
        this.rectPoolSize = 0;
        this.heightCache = new IntKeyMap<Long>();
        this.pageIndex = 0;
        reset(root);
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the page and pending queues and the height cache and restarts page numbering;
     * currentPage and currentLine are left as they are.
     */
    private void reset(Block root) {
        this.text = root;
        this.pageIndex = 0;

        if (this.pages == null) {
            this.pages = new TaskQueue<Page>();
        } else {
            this.pages.clear();
        }
        if (this.pendingLines == null) {
            this.pendingLines = new TaskQueue<Line>();
        } else {
            this.pendingLines.clear();
        }
        if (this.heightCache == null) {
            this.heightCache = new IntKeyMap<Long>();
        } else {
            this.heightCache.clear();
        }
        if (this.charRect == null) {
            this.charRect = new Rect();
        }
        if (this.tempRect == null) {
            this.tempRect = new Rect();
        }
        if (this.rectPool == null) {
            this.rectPool = new Rect[10];
            this.rectPoolSize = 0;
        }
    }

    /**
     * Lays out from startPos through endPos inclusive, stopping earlier at the text's end; does
     * nothing if another pass is running.
     */
    public void layoutRange(int startPos, int endPos) {
        if (tryStartRunning()) {
            this.background = false;
            layoutLoop(startPos, endPos);
        }
    }

    /**
     * Lays out with no upper bound; an endPos of -1 means unbounded. After stopBackground the loop
     * switches to the foreground branch and ends at the current text end.
     */
    public void layoutBackground() {
        if (tryStartRunning()) {
            this.background = true;
            layoutLoop(0, -1);
        }
    }

    public void stopBackground() {
        this.background = false;
    }

    /**
     * Checks and sets the flag under runLock, so two callers cannot both start a pass.
     */
    private boolean tryStartRunning() {
        synchronized (this.runLock) {
            if (this.running) {
                return false;
            }
            this.running = true;
            return true;
        }
    }

    private synchronized void layoutLoop(int startPos, int endPos) {
        if (this.text == null) {
            this.running = false;
            return;
        }
        this.laidOutPages = 0;
        this.running = true;

        int pos = startPos;

        if (this.currentPage == null) {
            this.currentPage = obtainPage();
        }

        while (endPos == -1 || pos <= endPos) {
            if (this.cancelChecker.isCanceled()) {
                return;
            }

            if (this.background) {
                // stay 500 characters behind the currently known text length and wait for more
                if (pos < this.text.length() - 500) {
                    pos = layoutChar(pos);
                } else {
                    sleepBriefly();
                }
            } else {
                if (pos >= this.text.length()) {
                    break;
                }
                pos = layoutChar(pos);
            }
        }

        // Commits the unfinished last line, then places queued floats before the current and
        // created-ahead pages are reported.
        if (this.currentLine != null && this.currentPage != null) {
            Block lineStyle = this.text.findBlock(this.currentLine.getEnd());
            Rect finalRect = fitLine(this.currentLine.getWidth(), this.currentLine.getHeight(), this.tempRect, this.currentLine, lineStyle);
            commitLine(this.currentLine, finalRect, lineStyle);
            this.currentLine = null;
        }

        flushPendingLines();
        finishPage(this.currentPage);

        for (Page page : this.pages) {
            finishPage(page);
        }
        this.pages.clear();
        this.currentPage = null;

        this.running = false;
    }

    /**
     * Returns the next position to lay out. This can go back to a line's start after a page break
     * or to a pullback point, or jump past a whole floating block.
     */
    private final int layoutChar(int pos) {
        char ch = this.text.charAt(pos);
        if (ch == 0) {
            return pos + 1;
        }

        Block currentBlock = this.text.findBlock(pos);
        // Holds this.charRect, so its right and bottom are read before any further measureChar
        // call.
        Rect currentCharRect = measureChar(pos, currentBlock);
        StyleTag tag = currentBlock.getFloatStyle();
        boolean isStart = currentBlock.isBlockStart(pos);
        boolean isEnd = currentBlock.isBlockEnd(pos);
        boolean isEndOfBlock = ch == '\n' || ch == '\u2029';

        Rect lineBorderRect = null;

        if (tag != null) {
            // floating block: laid out as one line covering the whole block
            Line specialLine = newLine();
            // Type 1 is placed at the left of its free rectangle and type 2 at the right, in
            // commitLineToPage.
            specialLine.setFloatType(tag.getIndex() == 0 ? 1 : 2);
            specialLine.setRange(currentBlock.getStart(), currentBlock.getEnd());
            if (currentBlock.isBlockStart(pos)) {
                specialLine.setIndentAndSpacing(currentBlock.getTextIndent(), currentBlock.getLineSpacing());
            }

            int lineWidth = currentCharRect.right;
            int lineHeight = currentCharRect.bottom;
            // The float's width is the sum of every character width through the block end; its
            // height is the tallest character.
            for (int i = pos + 1; i <= specialLine.getEnd(); i++) {
                Block charBlock = this.text.findBlock(i);
                Rect nextCharRect = measureChar(i, charBlock);
                lineWidth += nextCharRect.right;
                lineHeight = Math.max(lineHeight, nextCharRect.bottom);
            }

            specialLine.setContentSize(lineWidth, lineHeight);

            Rect specialLineRect = fitLine(specialLine.getWidth(), specialLine.getHeight(), this.tempRect, specialLine, currentBlock);
            if (specialLineRect != null) {
                // Queued when floats are already waiting or the free width left beside the current
                // line is too small. For example, a free width of 600, a current line of 450 and a
                // float of 200 give 150 < 200, so it waits.
                if (this.pendingLines.size() > 0 || (this.currentLine != null && specialLineRect.width() - this.currentLine.getWidth() < specialLine.getWidth())) {
                    this.pendingLines.add(specialLine);
                } else {
                    commitLine(specialLine, specialLineRect, currentBlock);
                }
                return specialLine.getEnd() + 1;
            } else {
                // No room on this page: the next page starts, and the current line, or else the
                // float, is laid out again from its start.
                finishPage(this.currentPage);
                this.currentPage = obtainPage();
                if (this.currentLine != null) {
                    pos = this.currentLine.getStart();
                    this.currentLine = null;
                } else {
                    pos = specialLine.getStart();
                }
                return pos;
            }
        }

        if (this.currentLine != null) {
            int currentWidth = this.currentLine.getWidth();
            // Asks again for the line's rectangle because committed floats may have narrowed the
            // free space.
            lineBorderRect = fitLine(currentWidth, this.currentLine.getHeight(), this.tempRect, this.currentLine, currentBlock);

            // A newline or the start of another block closes the current line; this character then
            // starts a fresh line below.
            if (isEndOfBlock || isStart) {
                commitLine(this.currentLine, lineBorderRect, currentBlock);
                this.lastLine = this.currentLine;
                this.wrapPending = false;
                this.currentLine = null;
                flushPendingLines();
            } else {
                int newContentWidth = this.currentLine.getContentWidth() + currentCharRect.right;
                int newWidth = currentWidth + currentCharRect.right;
                int newHeight = Math.max(this.currentLine.getContentHeight(), currentCharRect.bottom);
                int newExpectedHeight = this.currentLine.getMarginTop() + newHeight + this.currentLine.getMarginBottom();

                // The taller line no longer fits vertically, so the page is finished and the whole
                // line is measured again on the next page.
                if (lineBorderRect == null || lineBorderRect.height() < newExpectedHeight) {
                    finishPage(this.currentPage);
                    this.currentPage = obtainPage();
                    int lineStart = this.currentLine.getStart();
                    this.currentLine = null;
                    return lineStart;
                }

                // Too wide: the line is committed without this character, which then starts the
                // next line.
                if (lineBorderRect.width() < newWidth) {
                    commitLine(this.currentLine, lineBorderRect, currentBlock);
                    this.lastLine = this.currentLine;
                    this.currentLine = null;
                    this.wrapPending = true;
                    flushPendingLines();
                } else {
                    this.currentLine.setRange(this.currentLine.getStart(), pos);
                    this.currentLine.setContentSize(newContentWidth, newHeight);
                }
            }
        }

        if (this.currentLine == null) {
            // a character that may not start a line moves the tail of the previous line down with it
            if (this.wrapPending && TextUtil.isLineStartForbidden(ch) && this.lastLine != null) {
                // Past position 10 the flag is cleared, so the same wrap cannot trigger a second
                // pullback.
                if (pos > 10) {
                    this.wrapPending = false;
                }
                // The loop stops before the line's first character; if every other character is
                // forbidden, nothing moves and a new line starts normally.
                for (int i = this.lastLine.end; i > this.lastLine.start; i--) {
                    if (!TextUtil.isLineStartForbidden(this.text.charAt(i))) {
                        int lastMeasuredWidth = measureLine(this.lastLine, i);
                        // The page that holds the line must give up the moved tail too.
                        if (this.currentPage.getEndIndex() == this.lastLine.end) {
                            this.currentPage.setRange(this.currentPage.getStartIndex(), i - 1);
                        }
                        this.lastLine.trimEnd(i - 1, (float) lastMeasuredWidth);
                        return i;
                    }
                }
            }

            this.currentLine = newLine();
            this.currentLine.setRange(pos, pos);
            // Only a block's first line gets the text indent.
            this.currentLine.setIndentAndSpacing(isStart ? currentBlock.getTextIndent() : 0, currentBlock.getLineSpacing());
            this.currentLine.setContentSize(currentCharRect.right, currentCharRect.bottom);

            if (isStart) {
                ShrinkSkewSpan shrinkSkewSpan = TextUtil.getSpan(currentBlock.getSpans(), ShrinkSkewSpan.class);
                // A leading space or a ShrinkSkewSpan on the block removes the indent.
                if (" ".indexOf(ch) != -1 || shrinkSkewSpan != null) {
                    this.currentLine.setIndent(0);
                }
            }

            int lineWidth = this.currentLine.getWidth();
            int lineHeight = this.currentLine.getHeight();
            lineBorderRect = fitLine(lineWidth, lineHeight, this.tempRect, this.currentLine, currentBlock);
            if (lineBorderRect == null) {
                // Finishes pages until a fresh page offers room for the one-character line.
                do {
                    finishPage(this.currentPage);
                    this.currentPage = obtainPage();
                    lineBorderRect = fitLine(lineWidth, lineHeight, this.tempRect, this.currentLine, currentBlock);
                    if (lineBorderRect != null) {
                        this.currentLine.setPosition(lineBorderRect.left, lineBorderRect.top);
                    }
                } while (lineBorderRect == null);
            }

            // A newline is committed as its own line at once.
            if (isEndOfBlock) {
                commitLine(this.currentLine, lineBorderRect, currentBlock);
                flushPendingLines();
                this.lastLine = null;
                this.wrapPending = false;
                this.currentLine = null;
            }
        }

        // The block's last character closes the line so the next block starts on a new one.
        if (isEnd && this.currentLine != null) {
            commitLine(this.currentLine, lineBorderRect, currentBlock);
            flushPendingLines();
            this.lastLine = null;
            this.wrapPending = false;
            this.currentLine = null;
        }

        return pos + 1;
    }

    /**
     * Sums the widths of the characters from startPos through the line end. Characters whose block
     * carries a StyleTag span are skipped unless the line itself is a float. On an exception the
     * width summed so far is returned.
     */
    private int measureLine(Line line, int startPos) {
        int width = 0;
        try {
            for (int i = startPos; i <= line.getEnd(); i++) {
                Block charBlock = this.text.findBlock(i);
                CharacterStyle[] styles = charBlock.getSpans();
                if (line.getFloatType() != 0 || TextUtil.findSpan(styles, StyleTag.class) == null) {
                    width += measureChar(i, charBlock).width();
                }
            }
            return width;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return width;
    }

    private Rect fitLine(int width, int height, Rect keepoutRect, Line line, Block textStyle) {
        return fitLineOnPage(this.currentPage, width, height, keepoutRect, line, textStyle);
    }

    /**
     * Asks the page for a free rectangle, then applies the parent block's box. The top margin and
     * padding go only to the line that starts the block or is at or before the recorded position.
     * Left and right margins and padding go only where the rectangle touches the page edge.
     */
    private Rect fitLineOnPage(Page page, int width, int height, Rect keepoutRect, Line line, Block textStyle) {
        Rect lineBounds = page.findFreeRect(width, height, keepoutRect, line);
        Block patch = textStyle.getParentBlock();
        if (patch != null && lineBounds != null) {
            Long lastLayoutTop = this.heightCache.get(patch.hashCode());
            // Combines page index and top into one ordering key; the page index is scaled past any
            // top on a page.
            long currentLayoutTop = lineBounds.top + (long) page.getIndex() * (this.pageBounds.bottom + 1);
            int topOffset = 0;
            int topOverride = 0;
            // top margin and padding of the parent block only apply where the block starts
            if (patch.getStart() == line.getStart() || lastLayoutTop == null || lastLayoutTop - currentLayoutTop > -1L) {
                this.heightCache.put(patch.hashCode(), Long.valueOf(currentLayoutTop));
                topOffset = patch.getPaddingTop();
                topOverride = patch.getMarginTop();
            }
            int leftOverride = 0;
            int rightOverride = 0;
            int leftOffset = 0;
            int rightOffset = 0;
            if (lineBounds.left == this.pageBounds.left) {
                leftOverride = patch.getMarginLeft();
                leftOffset = patch.getPaddingLeft();
            }
            if (lineBounds.right == this.pageBounds.right) {
                rightOverride = patch.getMarginRight();
                rightOffset = patch.getPaddingRight();
            }
            line.setMargins(leftOverride, topOverride, rightOverride, line.getMarginBottom());
            if (topOffset != 0 || leftOffset != 0 || rightOffset != 0) {
                // Asks again for room that includes the padding, then shrinks the result to the
                // content area inside it.
                lineBounds = page.findFreeRect(width + (leftOffset + rightOffset), height + topOffset, keepoutRect, line);
                if (lineBounds != null) {
                    lineBounds.left += leftOffset;
                    lineBounds.right -= rightOffset;
                    lineBounds.top += topOffset;
                }
            }
        }
        return lineBounds;
    }

    /**
     * Each queued line goes onto the current page if it fits, or otherwise onto a page created
     * ahead.
     */
    private final void flushPendingLines() {
        for (Line line : this.pendingLines) {
            Block lineStyle = this.text.findBlock(line.getEnd());
            Rect finalRect = fitLine(line.getWidth(), line.getHeight(), this.tempRect, line, lineStyle);
            if (finalRect != null) {
                commitLine(line, finalRect, lineStyle);
            } else {
                placeLine(line, lineStyle);
            }
        }
        this.pendingLines.clear();
    }

    /**
     * Uses the first created-ahead page with room. If none has room, it creates the next numbered
     * page and keeps it for obtainPage.
     */
    private final void placeLine(Line line, Block lineStyle) {
        boolean wasCommitted = false;
        for (Page page : this.pages) {
            Rect pageRect = fitLineOnPage(page, line.getWidth(), line.getHeight(), this.tempRect, line, lineStyle);
            if (pageRect != null) {
                commitLineToPage(page, line, pageRect, lineStyle);
                wasCommitted = true;
                break;
            }
        }
        if (!wasCommitted) {
            Page page = new Page(this.setting, this.pageIndex++);
            Rect pageRect = fitLineOnPage(page, line.getWidth(), line.getHeight(), this.tempRect, line, lineStyle);
            commitLineToPage(page, line, pageRect, lineStyle);
            this.pages.add(page);
        }
    }

    private final void commitLine(Line line, Rect finalRect, Block lineStyle) {
        commitLineToPage(this.currentPage, line, finalRect, lineStyle);
    }

    /**
     * The last line of a block takes the block's last-line alignment and the parent's bottom
     * margin. Floats keep their own size, while text lines take the full free rectangle.
     */
    private final void commitLineToPage(Page page, Line line, Rect finalRect, Block lineStyle) {
        if (lineStyle.isBlockEnd(line.getEnd())) {
            line.setLastLineAlign(lineStyle.getLastLineAlign());
            Block patch = lineStyle.getParentBlock();
            line.setMargins(line.getMarginLeft(), line.getMarginTop(), line.getMarginRight(), patch != null ? patch.getMarginBottom() : line.getMarginBottom());
        }
        if (line.getFloatType() == 2) {
            line.setPosition(finalRect.right - line.getWidth(), finalRect.top);
            line.setLayoutSize(line.getWidth(), line.getHeight());
        } else if (line.getFloatType() == 1) {
            line.setPosition(finalRect.left, finalRect.top);
            line.setLayoutSize(line.getWidth(), line.getHeight());
        } else {
            line.setPosition(finalRect.left, finalRect.top);
            line.setLayoutSize(finalRect.width(), finalRect.height());
        }
        page.addPatch(line, this, lineStyle);
    }

    /**
     * Nothing is reported after cancellation or for a page with a negative start or end. Pages
     * holding only one or two characters that are all spaces, newlines or tabs are skipped too.
     * laidOutPages counts the reported pages.
     */
    private void finishPage(Page page) {
        if (this.cancelChecker.isCanceled()) {
            return;
        }
        page.release(this);
        if (page.getStart() < 0 || page.getEnd() < 0) {
            return;
        }

        // pages holding only one or two whitespace characters are not reported
        if (page.getEnd() == page.getStart()) {
            char ch = this.text.charAt(page.getStart());
            if (ch == ' ' || ch == '\n' || ch == '\t') {
                return;
            }
        } else if (page.getEnd() - page.getStart() == 1) {
            char ch0 = this.text.charAt(page.getStart());
            char ch1 = this.text.charAt(page.getEnd());
            if ((ch0 == ' ' || ch0 == '\n' || ch0 == '\t') && (ch1 == ' ' || ch1 == '\n' || ch1 == '\t')) {
                return;
            }
        }

        page.shiftPatches(this.text);
        this.laidOutPages++;
        if (this.listener != null) {
            this.listener.onPageLaidOut(this.cancelChecker, page, this.text.length());
        }
    }

    /**
     * Created-ahead pages come first, in order, so floats already placed on them stay where they
     * are.
     */
    private final Page obtainPage() {
        if (this.pages.size() > 0) {
            return this.pages.pollFirst();
        }
        return new Page(this.setting, this.pageIndex++);
    }

    private final Rect measureChar(int pos, Block charStyle) {
        // Resets the paint from the settings so styling from the previous character does not carry
        // over.
        this.paint.set(this.setting.getTextPaint());
        TextUtil.measureChar(charStyle, this.paint, pos, this.pageBounds.width(), this.pageBounds.height(), this.charRect);
        return this.charRect;
    }

    final void recycleRects(List<Rect> rectList) {
        for (Rect rect : rectList) {
            recycleRect(rect);
        }
        rectList.clear();
    }

    /**
     * Once the pool holds 10 Rects, further ones are dropped.
     */
    final void recycleRect(Rect rect) {
        if (this.rectPoolSize < this.rectPool.length) {
            this.rectPool[this.rectPoolSize] = rect;
            this.rectPoolSize++;
        }
    }

    /**
     * Last-in, first-out; a reused Rect still holds its previous coordinates.
     */
    final Rect obtainRect() {
        if (this.rectPoolSize > 0) {
            this.rectPoolSize--;
            return this.rectPool[this.rectPoolSize];
        }
        return new Rect();
    }

    private Line newLine() {
        return new Line(this.setting);
    }

    /**
     * Sleeps 50 ms between background checks; an interrupt is ignored and the loop goes on.
     */
    private final void sleepBriefly() {
        try {
            Thread.sleep(50L);
        } catch (InterruptedException e) {
        }
    }
}
