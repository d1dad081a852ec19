/*
 * One class plays three roles, told apart by its fields. The root (root == this) owns the shared
 * text builder, every block in opening order and every run in text order. Block nodes carry the
 * layout properties, and runs reach their block through parent, with most style getters forwarded
 * to it through owner(). Building goes openBlock, append to the root's builder, cutRun at each
 * style change, then closeBlock. Runs are recorded only by cutRun, so text appended without a
 * later cut belongs to no run yet.
 */
package com.quavivex.lereader.core.text;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;

import com.quavivex.lereader.core.text.style.BorderStyle;
import com.quavivex.lereader.core.text.style.DrawablePlacement;
import com.quavivex.lereader.core.text.style.StyleTag;
import com.quavivex.lereader.core.text.style.StyleTextBuilder;

import java.util.ArrayList;

/**
 * 带样式的文本树。根节点持有全部文字；块节点（段落、div等）带边距、背景、边框和段落样式；
 * 文字段（run）是块内样式一致的一段文字，findBlock按位置返回它。所有偏移都是闭区间。
 * 文本可以在排版时继续追加，访问文字的方法都在根节点上同步。
 */
public class Block {
    public static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2;

    /**
     * Every node, runs included, points to the same root, which is also the lock for the text and
     * all the shared lists.
     */
    private final Block root;
    private final Block parent;
    private final boolean run;
    /**
     * Position in root.blocks. It stays -1 on runs, whose getIndex reports their block's index
     * instead.
     */
    private int index = -1;
    private int start;
    /**
     * The end is inclusive and stays -1 until the block is closed, so an open block has end <
     * start.
     */
    private int end = -1;

    // 只在根节点上使用
    private StyleTextBuilder text;
    private ArrayList<Block> blocks;
    private ArrayList<Block> runs;
    /**
     * Offset where the next run will start; text from here up to the current length has no run
     * yet.
     */
    private int runStart;

    /**
     * Cached result of getSpans, filled on the first call.
     */
    private CharacterStyle[] spans;

    /**
     * append copies the receiver's textIndent and lineSpacing into each paragraph it creates.
     */
    private int textIndent, lineSpacing, lastLineAlign;
    private int marginTop, marginLeft, marginRight, marginBottom;
    private int paddingTop, paddingLeft, paddingRight, paddingBottom;
    private boolean fullWidth;
    private BackgroundColorSpan backgroundColorSpan;
    private DrawablePlacement drawablePlacement;
    private BorderStyle borderStyle;

    /**
     * 根节点，text是全部文字（之后追加的文字也写进它）。
     */
    public Block(StyleTextBuilder text) {
        this.root = this;
        this.parent = null;
        this.run = false;
        this.text = text;
        this.blocks = new ArrayList<Block>();
        this.runs = new ArrayList<Block>();
        this.index = 0;
        this.blocks.add(this);
        // Text already in the builder when the root is made is never given a run: the first cut
        // starts from here.
        this.runStart = text.length();
    }

    /**
     * Used for blocks and runs. index stays -1 until openBlock assigns it.
     */
    private Block(Block root, Block parent, boolean run, int start) {
        this.root = root;
        this.parent = parent;
        this.run = run;
        this.start = start;
    }

    // ------------------------------------------------------------ 构建

    /**
     * 在parent里从当前文本末尾开一个新块。
     */
    public Block openBlock(Block parent) {
        synchronized (root) {
            // Cutting first ends the pending text as a run of the parent, so no run reaches across
            // the new block's start.
            cutRun(parent);
            // Start is the current length, the offset of the next character appended.
            Block block = new Block(root, parent, false, root.text.length());
            block.index = root.blocks.size();
            root.blocks.add(block);
            return block;
        }
    }

    /**
     * 块到当前文本末尾为止。
     */
    public void closeBlock(Block block) {
        synchronized (root) {
            cutRun(block);
            // Example: a block opened at length 10 and closed at length 15 covers 10..14. If no
            // text was added it gets end 9, start - 1, and is empty.
            block.end = root.text.length() - 1;
        }
    }

    /**
     * 把上次切分以来追加的文字记为block里的一段；样式变化处都要切分。
     */
    public void cutRun(Block block) {
        synchronized (root) {
            int length = root.text.length();
            // Nothing is recorded when no text was appended, so repeated cuts never make empty
            // runs.
            if (length > root.runStart) {
                // findBlock's binary search depends on runs being added in increasing start order,
                // which holds while text is only appended.
                Block r = new Block(root, block, true, root.runStart);
                r.end = length - 1;
                root.runs.add(r);
            }
            root.runStart = length;
        }
    }

    /**
     * 追加纯文本：每个换行结束一段，每段是根节点下的一个块。
     */
    public void append(CharSequence plain) {
        synchronized (root) {
            int from = 0;
            while (from < plain.length()) {
                int nl = indexOf(plain, '\n', from);
                // Example: "ab\ncd" gives paragraphs "ab\n" and "cd". The newline stays with its
                // paragraph, and trailing text without one still forms a paragraph.
                int to = nl < 0 ? plain.length() : nl + 1;
                // openBlock and closeBlock each cut, so every paragraph gets exactly one run of
                // its own. Taking the root lock again inside them works because Java monitors are
                // reentrant.
                Block paragraph = openBlock(root);
                paragraph.textIndent = textIndent;
                paragraph.lineSpacing = lineSpacing;
                root.text.append(plain, from, to);
                closeBlock(paragraph);
                from = to;
            }
        }
    }

    /**
     * CharSequence has no indexOf, so this scans linearly and returns -1 when c is absent.
     */
    private static int indexOf(CharSequence s, char c, int from) {
        for (int i = from; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    public void setTextIndent(int textIndent) {
        this.textIndent = textIndent;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setLastLineAlign(int lastLineAlign) {
        this.lastLineAlign = lastLineAlign;
    }

    public void setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    public void setPaddings(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    public void setBackgroundColorSpan(BackgroundColorSpan span) {
        this.backgroundColorSpan = span;
    }

    public void setDrawablePlacement(DrawablePlacement placement) {
        this.drawablePlacement = placement;
    }

    public void setBorderStyle(BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    // ------------------------------------------------------------ 文字

    public char charAt(int pos) {
        synchronized (root) {
            return root.text.charAt(pos);
        }
    }

    public int length() {
        synchronized (root) {
            return root.text.length();
        }
    }

    public CharSequence getText() {
        // Returns the builder itself, outside the lock, so a reader on another thread may see it
        // grow while using it.
        return root.text;
    }

    public CharSequence getContent() {
        return root.text;
    }

    /**
     * 含pos的文字段；pos在最后一段之后时返回最后一段。
     */
    public Block findBlock(int pos) {
        synchronized (root) {
            ArrayList<Block> list = root.runs;
            // Finds the last run whose start <= pos. Example: with runs starting at 0, 5 and 12,
            // pos 7 gives the run at 5 and pos 100 gives the run at 12. A pos below the first
            // start, or an empty list, gives null.
            int lo = 0, hi = list.size() - 1, found = -1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                if (list.get(mid).start <= pos) {
                    found = mid;
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
            return found < 0 ? null : list.get(found);
        }
    }

    public Block getBlockByIndex(int index) {
        synchronized (root) {
            // Indexes follow the order in which blocks were opened, with the root at 0; out of
            // range gives null.
            return index >= 0 && index < root.blocks.size() ? root.blocks.get(index) : null;
        }
    }

    public Block getPageStyle() {
        return root;
    }

    /**
     * 文字段上的样式，取一次后缓存。
     */
    public CharacterStyle[] getSpans() {
        if (spans == null) {
            synchronized (root) {
                CharSequence t = root.text;
                // The end bound is end + 1 because end is inclusive and getSpans takes an
                // exclusive end. An open node (end < start) or a non-Spanned text caches an empty
                // array, so spans added later are not picked up.
                spans = t instanceof Spanned && end >= start
                        ? ((Spanned) t).getSpans(start, end + 1, CharacterStyle.class)
                        : new CharacterStyle[0];
            }
        }
        return spans;
    }

    public StyleTag getFloatStyle() {
        // Only runs have a float style; blocks and the root return null.
        return run ? TextUtil.getSpan(getSpans(), StyleTag.class) : null;
    }

    // ------------------------------------------------------------ 结构

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getStartIndex() {
        return start;
    }

    public int getEndIndex() {
        return end;
    }

    private Block owner() {
        // A run defers to its block, so these getters answer for the whole block. The root and
        // block nodes answer for themselves.
        return run ? parent : this;
    }

    public boolean isBlockStart(int pos) {
        // On a run this tests the block's start, so a run in the middle of a block reports false
        // at its own start.
        return owner().start == pos;
    }

    public boolean isBlockEnd(int pos) {
        return owner().end == pos;
    }

    public boolean isBreakAt(int pos) {
        return owner().end == pos;
    }

    /**
     * 文字段所在的块；块节点的外层块。
     */
    public Block getParent() {
        return parent;
    }

    public Block getParentBlock() {
        return parent;
    }

    public Block getNext() {
        return parent;
    }

    public int getIndex() {
        return owner().index;
    }

    public boolean isFullWidth() {
        return owner().fullWidth;
    }

    /**
     * 块结束处额外留出的高度（下内边距）。
     */
    public int getExtraOffset() {
        return owner().paddingBottom;
    }

    public int getTextIndent() {
        return owner().textIndent;
    }

    public int getLineSpacing() {
        return owner().lineSpacing;
    }

    public int getLastLineAlign() {
        return owner().lastLineAlign;
    }

    public int getMarginTop() {
        // Margins and paddings are read from this node directly, not through owner(), so on a run
        // they stay 0 unless set on the run itself.
        return marginTop;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public Block getMarginBox() {
        return this;
    }

    public BackgroundColorSpan getBackgroundColorSpan() {
        return backgroundColorSpan;
    }

    public DrawablePlacement getDrawablePlacement() {
        return drawablePlacement;
    }

    public DrawablePlacement getBackgroundDrawable() {
        return drawablePlacement;
    }

    public BorderStyle getBorderStyle() {
        return borderStyle;
    }
}
