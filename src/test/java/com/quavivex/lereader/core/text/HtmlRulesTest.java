/*
 * Checks CssStyleResolver selector matching and parser edge cases. The cases are specificity,
 * child combinators, comments, @media and @charset, rem font sizes, loose HTML with a bare & and
 * <br>, and link clicks reported through Page.onClick. Layouts are made with
 * LayoutRulesTest.layout.
 */
package com.quavivex.lereader.core.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavivex.lereader.core.text.html.css.CssAttribute;
import com.quavivex.lereader.core.text.layout.MediaSize;
import com.quavivex.lereader.core.text.layout.Page;

import htmlstyle.CssStyleResolver;
import htmlstyle.HtmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlRulesTest {

    /**
     * Passes the element path, ancestors first and the target element last, and keeps the last
     * color value in the returned list. The assertions therefore expect the winning declaration to
     * come last. Returns null when no rule sets a colour.
     */
    private static String colorOf(CssStyleResolver resolver, HtmlParser.TagElement... path) {
        String color = null;
        for (CssAttribute attribute : resolver.resolve(Arrays.asList(path))) {
            if (attribute.getName().equals("color")) {
                color = attribute.getValue();
            }
        }
        return color;
    }

    @Test
    public void moreSpecificRulesWinAndComplexSelectorsMatchThePath() {
        // The comment and the @media print block must not affect the result: a plain p still
        // resolves to green, not black.
        CssStyleResolver resolver = new CssStyleResolver(href -> "#x { color: red } .a { color: blue } p { color: green }"
                + " div.note > p { color: gray } /* 注释 */ @media print { p { color: black } }");
        resolver.loadStyleSheets(new ArrayList<String>(Arrays.asList("s.css")));
        // The constructor arguments are tag name, id and class, as the matches below show: ("p",
        // "x", "a") picks up both #x and .a.
        HtmlParser.TagElement div = new HtmlParser.TagElement("div", null, "note");
        HtmlParser.TagElement body = new HtmlParser.TagElement("body", null, null);

        assertEquals("green", colorOf(resolver, new HtmlParser.TagElement("p", null, null)));
        // The id rule beats the class and type rules.
        assertEquals("red", colorOf(resolver, new HtmlParser.TagElement("p", "x", "a")));
        // div.note > p, with one class and two type selectors, beats .a.
        assertEquals("gray", colorOf(resolver, div, new HtmlParser.TagElement("p", null, "a")));
        // With body between div and p, the child combinator no longer matches, so .a wins.
        assertEquals("blue", colorOf(resolver, div, body, new HtmlParser.TagElement("p", null, "a")));
    }

    @Test
    public void charsetLineDoesNotSwallowTheRuleAfterIt() {
        // The @charset statement ends with ';' on the same line as the text before the rule; the p
        // rule after it must still be parsed.
        CssStyleResolver resolver = new CssStyleResolver(href -> "@charset \"utf-8\";\np { color: green }");
        resolver.loadStyleSheets(new ArrayList<String>(Arrays.asList("s.css")));
        assertEquals("green", colorOf(resolver, new HtmlParser.TagElement("p", null, null)));
    }

    @Test
    public void textSizedInRemStaysVisible() {
        Block root = new HtmlParser(null, null, new MediaSize(480, 800), null, null)
                .parse("<html><body><p>正<span style=\"font-size: 1rem\">文</span></p></body></html>");
        Page page = LayoutRulesTest.layout(root).get(0);
        // A 1rem glyph must be as wide as the surrounding text; a collapsed size would give it a
        // smaller width.
        assertEquals(page.getRectAt(0).width(), page.getRectAt(1).width());
    }

    @Test
    public void looseHtmlKeepsAllItsText() {
        Block root = new HtmlParser(null, null, new MediaSize(480, 800), null, null)
                .parse("<html><body>甲 & 乙<br>丙&nbsp;丁<br>戊</body></html>");
        assertEquals("甲 & 乙\n丙\u00a0丁\n戊", root.getText().toString());
    }

    @Test
    public void clickOnLinkTextReachesTheListener() {
        List<String> clicked = new ArrayList<String>();
        // The last constructor argument receives the href of a clicked link.
        Block root = new HtmlParser(null, null, new MediaSize(480, 800), null, clicked::add)
                .parse("<html><body><p>见<a href=\"note.html#1\">注释一</a>。</p></body></html>");
        Page page = LayoutRulesTest.layout(root).get(0);

        android.graphics.Rect plain = page.getRectAt(0);
        // A click on plain text returns false; the null first argument is accepted here.
        assertTrue(!page.onClick(null, plain.centerX(), plain.centerY()));
        android.graphics.Rect link = page.getRectAt(root.getText().toString().indexOf("注释"));
        assertTrue(page.onClick(null, link.centerX(), link.centerY()));
        // Exactly one click was reported, with the href exactly as written in the attribute.
        assertEquals(Arrays.asList("note.html#1"), clicked);
    }
}
