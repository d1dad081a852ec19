/*
 * Holds the page geometry and text paint shared by the layout tests in this package, plus a check
 * of page ordering that BackgroundLayoutTest also uses. The chapter test parses XHTML with a
 * linked style sheet into a Block and checks the plain text and the colour and indent spans. It
 * then lays the whole text out through TextLayouter.layoutRange and checks the page-ordering
 * invariant. Finally it draws the first page onto a bitmap.
 */
package com.quavivex.lereader.core.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import com.quavivex.lereader.core.text.layout.MediaSize;
import com.quavivex.lereader.core.text.layout.Page;
import com.quavivex.lereader.core.text.layout.TextLayouter;

import htmlstyle.CssStyleResolver;
import htmlstyle.HtmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlChapterLayoutTest {
    static final Rect PAGE = new Rect(0, 0, 480, 800);
    /**
     * Text area inside the 480x800 page, with 40 px kept free at the top and bottom, so glyphs
     * must lie within y 40 to 760.
     */
    static final Rect CONTENT = new Rect(0, 40, 480, 760);

    /**
     * Creates a new TextPaint with text size 30 on each call, so tests never share one paint
     * object.
     */
    static SettingParam setting() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(30);
        return new SettingParam(PAGE, CONTENT, paint);
    }

    /** 每页的每个字符都在正文区内，页与页、行与行、字与字按阅读顺序排列 */
    static void assertPagesHoldTextInOrder(Block root, List<Page> pages) {
        // Requires more than one page, so any text passed in must be long enough to break across
        // pages.
        assertTrue("pages: " + pages.size(), pages.size() > 1);
        int expected = 0;
        for (Page page : pages) {
            // Binds each page with a listener that ignores patches and a decorator that draws
            // nothing, before its rects are read.
            page.bind(patch -> { }, root, new PageDecorator() {
                public void drawBackground(Canvas canvas, boolean selected) { }
                public void drawForeground(Canvas canvas, boolean selected) { }
            });
            // 页间只可能跳过空白
            for (; expected < page.getStartIndex(); expected++) {
                assertTrue(Character.isWhitespace(root.charAt(expected)));
            }
            Rect previous = null;
            // getEndIndex is inclusive. Each offset must have a rect, but newlines are left out of
            // the position and order checks.
            for (int i = page.getStartIndex(); i <= page.getEndIndex(); i++) {
                Rect r = page.getRectAt(i);
                assertNotNull("offset " + i, r);
                if (root.charAt(i) == '\n') {
                    continue;
                }
                assertTrue(i + " " + r, CONTENT.contains(r));
                if (previous != null) {
                    // Reading order: the next glyph either starts at or below the previous glyph's
                    // bottom, or shares its top and starts at or right of its right edge. For
                    // example, (0,40,30,70) followed by (30,40,60,70) passes on the same line, and
                    // (0,70,30,100) passes as the next line.
                    assertTrue(i + " " + r + " after " + previous, r.top >= previous.bottom
                            || r.top == previous.top && r.left >= previous.right);
                }
                previous = r;
            }
            expected = page.getEndIndex() + 1;
        }
        // After the last page, expected must equal the text length, so the pages cover the text
        // through its final character.
        assertEquals(root.length(), expected);
    }

    @Test
    public void chapterWithStyleSheetIsLaidOutIntoPages() {
        // Only "s.css" yields a style sheet; any other href gets null.
        CssStyleResolver resolver = new CssStyleResolver(href -> "s.css".equals(href)
                ? "p { text-indent: 2em; margin: 0 0 8px 0 } .title { text-align: center } #n { color: #ff0000 }" : null);
        StringBuilder html = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"s.css\"/></head><body>"
                + "<h1 class=\"title\">第一章&nbsp;开始</h1>");
        for (int i = 0; i < 30; i++) {
            html.append("<p>第").append(i).append("段，天色渐晚，<span id=\"n\">远处</span>传来钟声。"
                    + "He walked along the river, thinking about tomorrow.</p>\n");
        }
        html.append("</body></html>");

        Block root = new HtmlParser(resolver, null, new MediaSize(480, 800), null, null).parse(html.toString());
        String text = root.getText().toString();
        assertTrue(text, text.startsWith("第一章\u00a0开始第0段"));
        int red = text.indexOf("远处");
        ForegroundColorSpan[] colors = ((Spanned) root.getText()).getSpans(red, red + 1, ForegroundColorSpan.class);
        // The #n rule turns the span into a red ForegroundColorSpan.
        assertEquals(Color.RED, colors[0].getForegroundColor());
        // The paragraph's text-indent of 2em must come out as a positive indent on its block.
        assertTrue(root.findBlock(text.indexOf("第0段")).getTextIndent() > 0);

        List<Page> pages = new ArrayList<Page>();
        // Uses a new, never-canceled Task. The pages are read straight after the call, so this
        // relies on layoutRange delivering them before it returns.
        new TextLayouter(root, setting(), (task, page, total) -> pages.add(page), new LayoutController.Task())
                .layoutRange(0, root.length());
        assertPagesHoldTextInOrder(root, pages);

        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Drawing onto a real ARGB bitmap only has to complete without throwing.
        pages.get(0).draw(canvas);
    }
}
