/*
 * Checks TextLayouter line and page rules. Covered are forbidden line-start punctuation, indenting
 * only the first line of each paragraph, a right float mixing narrow and wide glyphs, and a line
 * made taller by a 2em glyph. layout() is shared with HtmlRulesTest.
 */
package com.quavivex.lereader.core.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.quavivex.lereader.core.text.layout.MediaSize;
import com.quavivex.lereader.core.text.layout.Page;
import com.quavivex.lereader.core.text.layout.TextLayouter;
import com.quavivex.lereader.core.text.style.StyleTextBuilder;

import htmlstyle.HtmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutRulesTest {

    /**
     * Lays out the whole Block with the shared 480x800 setting, then binds every page with a no-op
     * listener and a null decorator before returning the list.
     */
    static List<Page> layout(Block root) {
        List<Page> pages = new ArrayList<Page>();
        new TextLayouter(root, HtmlChapterLayoutTest.setting(), (task, page, total) -> pages.add(page),
                new LayoutController.Task()).layoutRange(0, root.length());
        for (Page page : pages) {
            page.bind(patch -> { }, root, null);
        }
        return pages;
    }

    /**
     * Looks up the page whose inclusive range holds the offset; returns null if no page does.
     */
    private static Rect rect(List<Page> pages, int offset) {
        for (Page page : pages) {
            if (page.getStartIndex() <= offset && offset <= page.getEndIndex()) {
                return page.getRectAt(offset);
            }
        }
        return null;
    }

    @Test
    public void punctuationNeverStartsALineAndOnlyFirstLinesAreIndented() {
        Block root = new Block(new StyleTextBuilder());
        // 60 px is two glyphs at the 30 px text size.
        root.setTextIndent(60);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            text.append("天色渐晚，远处传来钟声。他沿着河边走着，想着明天的事情，一直走到了桥头。\n");
        }
        root.append(text);
        List<Page> pages = layout(root);

        int lineStarts = 0;
        int lastTop = -1;
        for (int i = 0; i < root.length(); i++) {
            Rect r = rect(pages, i);
            // Newlines are skipped. A glyph whose top equals the last seen top is on the same
            // line, so each new top marks one line start.
            if (root.charAt(i) == '\n' || r.top == lastTop) {
                continue;
            }
            lastTop = r.top;
            lineStarts++;
            assertTrue("line starts with " + root.charAt(i), !TextUtil.isLineStartForbidden(root.charAt(i)));
            boolean paragraphStart = i == 0 || root.charAt(i - 1) == '\n';
            // CONTENT starts at x 0, so only a paragraph's first line begins at 60; wrapped lines
            // begin at 0.
            assertEquals("offset " + i, paragraphStart ? 60 : 0, r.left);
        }
        // More than twelve line starts means an average of over two lines per paragraph, so
        // wrapping was really exercised.
        assertTrue(lineStarts > 12);
    }

    @Test
    public void rightFloatOfMixedWidthsStaysInsideTheContent() {
        Block root = new HtmlParser(null, null, new MediaSize(480, 800), null, null)
                .parse("<html><body><p>正文开始<span style=\"float: right\">iiiiWWWW</span>正文继续</p></body></html>");
        List<Page> pages = layout(root);
        int start = root.getText().toString().indexOf("iiii");
        for (int i = start; i < start + 8; i++) {
            Rect r = rect(pages, i);
            assertTrue(i + " " + r, HtmlChapterLayoutTest.CONTENT.contains(r));
        }
        // The last float glyph must end flush with CONTENT.right, 480.
        assertEquals(HtmlChapterLayoutTest.CONTENT.right, rect(pages, start + 7).right);
    }

    @Test
    public void lineThatGrowsTooTallAtThePageEndMovesWholeToTheNextPage() {
        StringBuilder html = new StringBuilder("<html><body>");
        for (int i = 0; i < 12; i++) {
            // Each round adds a plain paragraph and a paragraph whose 2em glyph makes its line
            // taller than the others.
            html.append("<p>天色渐晚。</p><p>远<span style=\"font-size: 2em\">处</span>钟声。</p>");
        }
        Block root = new HtmlParser(null, null, new MediaSize(480, 800), null, null).parse(html.append("</body></html>").toString());
        List<Page> pages = layout(root);
        String text = root.getText().toString();
        for (int i = text.indexOf('远'); i >= 0; i = text.indexOf('远', i + 1)) {
            // A shared bottom edge means both glyphs sit on one line; a line split across pages
            // would fail here.
            assertEquals("offset " + i, rect(pages, i).bottom, rect(pages, i + 1).bottom);
        }
    }
}
