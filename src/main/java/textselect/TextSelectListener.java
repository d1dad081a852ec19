/*
 * Declares the page operations that selection needs: character hit-testing, text and rectangle
 * lookup, repaint requests and digest spans.
 */
package textselect;

import android.graphics.Rect;

import com.quavivex.android.ILYReader.bean.BookDigests;
import com.quavivex.android.ILYReader.bean.BookDigestsSpan;

/**
 * 选字所需的页面能力。偏移均为章节内的字符偏移。
 */
public interface TextSelectListener {

    interface SelectCallback {
        /** 当前页码 */
        int getCurrentProgress();

        void onSelectEnd();

        /** [start, end) 的文字 */
        String getText(int start, int end);

        /**
         * Receives the new digest before DigestManager stores it; the returned object is the one
         * that gets stored.
         */
        BookDigests fillDigest(BookDigests bookDigest);

        void onRefresh();

        /** 坐标处字符的偏移，s 为页码；未命中返回 -1 */
        int hitTest(int x, int y, int s);

        /** end 处字符的矩形 */
        Rect getRect(int start, int end);

        /**
         * TextSelectHandler passes [min, max + 1) with a HIGHLIGHT span.
         */
        void setDigestSpan(BookDigestsSpan span, int start, int end);

        void deleteDigestSpan(BookDigestsSpan span);
    }
}
