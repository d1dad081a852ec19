/*
 * Tracks a text selection over a page through a touch state machine. A delayed runnable on the
 * main looper turns a still press into a selection anchored at the character under the finger.
 * Moves then extend the end index, and lifting the finger ends the drag and shows the
 * SelectionHelper menu. All text lookup, hit-testing, rectangles and repaint requests go through
 * the SelectCallback, so nothing happens until setSelectCallback is called. prepareDraw must run
 * before draw to fill the rectangle list, and addNote reads the book fields set by bindBook.
 */
package textselect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.quavivex.android.ILYReader.bean.BookDigests;
import com.quavivex.android.ILYReader.bean.BookDigestsSpan;

import java.util.ArrayList;

import app.bookmark.DigestManager;
import selection.TextStyle;
import user.AccountManager;

/**
 * 长按选字：长按命中一个字开始选区，拖动改变选区终点，抬起后弹出操作菜单（复制、笔记）；
 * 选区显示时点到别处即取消，并把这次触摸交还宿主。
 */
public class TextSelectHandler {
    /**
     * Fixed at construction; isSizeChanged is the only method that reads them.
     */
    private final int width;
    private final int height;
    /**
     * Added to the event coordinates before they are passed to hitTest and to the popup position.
     */
    private int offsetX;
    private int offsetY;

    private TextSelectListener.SelectCallback callback;
    private SelectionHelper selectionHelper;

    /**
     * selecting stays true from a successful long press until setSelecting(false) or reset.
     * dragging is true only from that long press until the following up or cancel.
     */
    private boolean selecting;
    private boolean dragging;
    /**
     * Character offsets of the anchor and of the moving end, with -1 meaning no selection. The end
     * may come before the start, so every reader takes the min and max.
     */
    private int selectStart = -1;
    private int selectEnd = -1;
    /**
     * Per-character rectangles filled by prepareDraw and read by draw.
     */
    private final ArrayList<Rect> rects = new ArrayList<Rect>();
    private final Paint paint = new Paint();

    /**
     * Runs the long-press timer on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Down position in raw view coordinates, used for the 20-pixel slop check that cancels a
     * pending long press.
     */
    private float downX;
    private float downY;
    /**
     * Pending long-press runnable, or null when none is scheduled.
     */
    private Runnable longPress;

    private String bookId;
    private int chapter;
    private String bookName;
    private String chapterTitle;
    private String author;

    public TextSelectHandler(int width, int height) {
        this.width = width;
        this.height = height;
        // Selection fill, a translucent green with alpha 0x55.
        paint.setColor(0x5540AC7A);
    }

    public void setSelectCallback(TextSelectListener.SelectCallback callback) {
        this.callback = callback;
    }

    public void setSelectionHelper(SelectionHelper selectionHelper) {
        this.selectionHelper = selectionHelper;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public boolean isEnabled() {
        return callback != null;
    }

    public boolean isSizeChanged(int w, int h) {
        return w != width || h != height;
    }

    /** 记录选区所在的书与章节 */
    public void bindBook(String bookId, int chapter, String bookName, String chapterTitle, int position, String author) {
        this.bookId = bookId;
        this.chapter = chapter;
        this.bookName = bookName;
        this.chapterTitle = chapterTitle;
        this.author = author;
    }

    public boolean isSelecting() {
        return selecting;
    }

    public void setSelecting(boolean selecting) {
        // Turning an active selection off clears the indexes, the rectangles, any pending long
        // press and the popup, then asks for a repaint. Turning it on only sets the flag.
        if (!selecting && this.selecting) {
            clear();
            if (callback != null) {
                callback.onRefresh();
            }
        }
        this.selecting = selecting;
    }

    /** 选中的文字 */
    public String getSelectedText() {
        if (callback == null || selectStart < 0) {
            return null;
        }
        // The indexes are inclusive but getText takes a half-open range, hence the +1. For
        // example, start 12 and end 9 request getText(9, 13), which is four characters.
        return callback.getText(Math.min(selectStart, selectEnd), Math.max(selectStart, selectEnd) + 1);
    }

    /**
     * Returns true when selection handling consumed the event; false leaves the event to the host.
     */
    public boolean onTouchEvent(MotionEvent event, TextSelector.TextSelectListener listener) {
        if (callback == null) {
            return false;
        }
        // Offset-adjusted and final, so the long-press runnable hit-tests the position recorded at
        // the down event.
        final int x = (int) event.getX() + offsetX;
        final int y = (int) event.getY() + offsetY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch while a selection exists only cancels the selection. The same event goes
                // to the listener so the host can dispatch it again, and it is reported as
                // consumed.
                if (selecting) {
                    setSelecting(false);
                    if (listener != null) {
                        listener.onTextSelectTouch(event);
                    }
                    return true;
                }
                downX = event.getX();
                downY = event.getY();
                // Replaces any earlier pending long press, so only one timer is ever scheduled.
                cancelLongPress();
                longPress = new Runnable() {
                    @Override
                    public void run() {
                        // Marks that no long press is pending any more, so later cancels skip
                        // removal.
                        longPress = null;
                        int index = callback.hitTest(x, y, callback.getCurrentProgress());
                        // A miss (-1) starts nothing, and the press stays an ordinary touch.
                        if (index >= 0) {
                            selectStart = index;
                            selectEnd = index;
                            selecting = true;
                            dragging = true;
                            callback.onRefresh();
                        }
                    }
                };
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                // Returning false leaves the down event to the host while the timer waits.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Each move hit-tests against the current page. A miss or an unchanged index
                    // skips the repaint.
                    int index = callback.hitTest(x, y, callback.getCurrentProgress());
                    if (index >= 0 && index != selectEnd) {
                        selectEnd = index;
                        callback.onRefresh();
                    }
                    return true;
                }
                // Moving more than 20 pixels on either axis before the timeout cancels the long
                // press; for example, a 25-pixel horizontal drift does.
                if (Math.abs(event.getX() - downX) > 20 || Math.abs(event.getY() - downY) > 20) {
                    cancelLongPress();
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel before the timeout stops the pending long press from firing.
                cancelLongPress();
                if (dragging) {
                    dragging = false;
                    callback.onSelectEnd();
                    if (selectionHelper != null) {
                        // The menu is placed at the last touch position, in offset-adjusted
                        // coordinates.
                        selectionHelper.show(this, x, y);
                    }
                    return true;
                }
                return false;
            default:
                // Other actions, such as extra pointers, are consumed only while dragging.
                return dragging;
        }
    }

    /** 把选区写成笔记：存为书摘（登录时同步到服务器），并在页上标出底色 */
    public void addNote(Context context, String msg) {
        // Expects an active selection. The indexes and the text are read here, before
        // setSelecting(false) at the end resets them to -1. The digest stores the lower index, the
        // user id, the selected text and the note. The highlight span covers [min, max + 1).
        int start = Math.min(selectStart, selectEnd);
        BookDigests digest = BookDigests.newDigest(bookId, chapter, start, AccountManager.getInstance().getSavedUserId(), getSelectedText(), msg);
        DigestManager.getInstance(context).addDigest(callback.fillDigest(digest));
        callback.setDigestSpan(new BookDigestsSpan(TextStyle.HIGHLIGHT), start, Math.max(selectStart, selectEnd) + 1);
        setSelecting(false);
    }

    private void cancelLongPress() {
        if (longPress != null) {
            handler.removeCallbacks(longPress);
            longPress = null;
        }
    }

    /** 取得选区各字的矩形 */
    public void prepareDraw() {
        // Cleared first, so an empty or absent selection draws nothing.
        rects.clear();
        if (callback == null || selectStart < 0) {
            return;
        }
        for (int i = Math.min(selectStart, selectEnd), end = Math.max(selectStart, selectEnd); i <= end; i++) {
            // Asked one character at a time, with start and end both i. Characters whose rect is
            // null are skipped and get no fill.
            Rect rect = callback.getRect(i, i);
            if (rect != null) {
                rects.add(rect);
            }
        }
    }

    /** 画选区底色，handle 图画在选区首尾 */
    public void draw(Canvas canvas, Bitmap handle) {
        for (Rect rect : rects) {
            canvas.drawRect(rect, paint);
        }
        // Handles are drawn only when the bitmap is present, not recycled, and at least one rect
        // exists.
        if (handle != null && !handle.isRecycled() && !rects.isEmpty()) {
            Rect first = rects.get(0);
            Rect last = rects.get(rects.size() - 1);
            // The first handle is centered on the first rect's left edge and sits above it. The
            // second is centered on the last rect's right edge and hangs below it.
            canvas.drawBitmap(handle, first.left - handle.getWidth() / 2f, first.top - handle.getHeight(), null);
            canvas.drawBitmap(handle, last.right - handle.getWidth() / 2f, last.bottom, null);
        }
    }

    /**
     * Shared reset of touch and selection state. It leaves the selecting flag unchanged, so each
     * caller decides that flag.
     */
    private void clear() {
        cancelLongPress();
        dragging = false;
        selectStart = -1;
        selectEnd = -1;
        rects.clear();
        if (selectionHelper != null) {
            selectionHelper.dismiss();
        }
    }

    /**
     * Unlike setSelecting(false), it neither checks the previous state nor asks for a repaint.
     */
    public void reset() {
        clear();
        selecting = false;
    }

    /**
     * Leaves the selecting flag as it is.
     */
    public void release() {
        clear();
    }

    /**
     * Afterwards isEnabled returns false and onTouchEvent ignores events until a new callback is
     * set.
     */
    public void destroy() {
        release();
        callback = null;
        selectionHelper = null;
    }
}
