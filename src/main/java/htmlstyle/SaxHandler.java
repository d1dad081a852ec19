/*
 * SAX callbacks that build one StyleTextBuilder and a Block tree over it. Each startElement pushes
 * a Frame and a TagElement onto parallel stacks, resolves CSS for the element path plus its inline
 * style, then hides the subtree, marks a float, opens a child block with box styles, or cuts the
 * current run for inline content. Character data is collapsed and kept only after body starts.
 * endElement pops both stacks, spans the text added since the frame opened and closes or cuts.
 * finish closes what is still open and returns the root.
 */
package htmlstyle;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.quavivex.lereader.core.text.Block;
import com.quavivex.lereader.core.text.html.css.CssAttribute;
import com.quavivex.lereader.core.text.html.css.CssParser;
import com.quavivex.lereader.core.text.layout.MediaSize;
import com.quavivex.lereader.core.text.style.AsyncDrawableSpan;
import com.quavivex.lereader.core.text.style.BorderStyle;
import com.quavivex.lereader.core.text.style.RelativeSizeSpan;
import com.quavivex.lereader.core.text.style.StyleTag;
import com.quavivex.lereader.core.text.style.StyleTextBuilder;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * 把SAX事件变成Block树：块级元素各开一个Block（边距、内边距、缩进、对齐、背景、边框），
 * 文字样式作为span加在文本上；浮动元素整体是一段带StyleTag的文字。
 * head里的样式表链接在body开始时交给StyleResolver加载。
 */
public abstract class SaxHandler extends DefaultHandler {
    /**
     * Tags treated as block-level unless a display value says otherwise.
     */
    private static final HashSet<String> BLOCK_TAGS = new HashSet<String>(Arrays.asList("body", "div", "p", "h1",
            "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "blockquote", "section", "article", "header",
            "footer", "aside", "nav", "pre", "table", "tr", "dl", "dt", "dd", "figure", "figcaption", "center",
            "hr", "address"));
    /**
     * Text under these tags is never appended, and elements inside them are pushed only as hidden
     * frames.
     */
    private static final HashSet<String> SKIP_TAGS = new HashSet<String>(Arrays.asList("head", "title", "style",
            "script"));
    /**
     * Relative sizes for h1 to h6, indexed by the digit minus one: h1 is 2x, h3 is 1.17x.
     */
    private static final float[] HEADING_SIZES = {2f, 1.5f, 1.17f, 1f, 0.83f, 0.67f};

    private final StyleResolver styleResolver;
    private final StyleResourceProvider resourceProvider;
    private final MediaSize mediaSize;
    private final TextLoader textLoader;
    private final BodyClickListener bodyClickListener;
    private final float density;
    /**
     * Default font size in pixels, 16 dp, so 48 at density 3; em lengths and line-height are
     * measured against it.
     */
    private final float em;

    private final StyleTextBuilder text = new StyleTextBuilder();
    private final Block root = new Block(text);
    /**
     * Moves in step with frames: each start pushes one entry and each end pops one, hidden
     * elements included.
     */
    private final ArrayList<HtmlParser.TagElement> path = new ArrayList<HtmlParser.TagElement>();
    private final ArrayList<Frame> frames = new ArrayList<Frame>();
    private final ArrayList<String> styleSheets = new ArrayList<String>();
    /**
     * Depth of hidden elements; while above zero, characters are dropped and every new element is
     * hidden.
     */
    private int skipDepth;
    /**
     * Floats are only started at depth 0, so this goes from 0 to 1 and back, and a float inside a
     * float is treated as inline.
     */
    private int floatDepth;
    /**
     * Set by the first body start; character data before it is dropped.
     */
    private boolean bodyStarted;

    /** 一个打开的元素 */
    private static class Frame {
        String tag;
        Block block;
        /**
         * Text length when the element opened; its spans cover from here to the length at its end.
         */
        int start;
        boolean floating;
        boolean hidden;
        /**
         * Count of li children seen so far, passed to listMarker for the next item.
         */
        int itemCount;
        ArrayList<Object> spans = new ArrayList<Object>();
    }

    protected SaxHandler(StyleResolver styleResolver, StyleResourceProvider resourceProvider, XMLReader xmlReader,
            MediaSize mediaSize, TextLoader textLoader, BodyClickListener bodyClickListener) {
        this.styleResolver = styleResolver;
        this.resourceProvider = resourceProvider;
        this.mediaSize = mediaSize;
        this.textLoader = textLoader;
        this.bodyClickListener = bodyClickListener;
        this.density = Resources.getSystem().getDisplayMetrics().density;
        this.em = 16 * density;
    }

    /**
     * 列表项前的标记；null表示不加。
     */
    protected String listMarker(String listTag, int number) {
        // The base handler adds no marker; ListContentHandler overrides this.
        return null;
    }

    /**
     * 结束解析（含未闭合的元素），返回文本树。
     */
    Block finish() {
        // Ends each open frame innermost first, so a cut-off document still gets its spans set and
        // blocks closed.
        while (!frames.isEmpty()) {
            // endElement ignores the names and always pops the top frame, so nulls are enough
            // here.
            endElement(null, null, frames.get(frames.size() - 1).tag);
        }
        // The root is closed last, after all its children.
        root.closeBlock(root);
        if (textLoader != null) {
            textLoader.onTextEnd(root);
        }
        return root;
    }

    private Block currentBlock() {
        // Nearest open frame that opened a block; inline and hidden frames have none, so text
        // falls back to an outer block or the root.
        for (int i = frames.size() - 1; i >= 0; i--) {
            if (frames.get(i).block != null) {
                return frames.get(i).block;
            }
        }
        return root;
    }

    private void cut() {
        // No cut happens inside a float, so the float's text stays one run.
        if (floatDepth == 0) {
            root.cutRun(currentBlock());
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        // Prefers localName, lowercases it and drops any namespace prefix, so 'svg:image' becomes
        // 'image'.
        String tag = (TextUtils.isEmpty(localName) ? qName : localName).toLowerCase(Locale.US);
        int colon = tag.indexOf(':');
        if (colon >= 0) {
            tag = tag.substring(colon + 1);
        }
        // Stylesheet links are collected before the skip check, so those inside head, which is
        // otherwise hidden, still count.
        if ("link".equals(tag) && "stylesheet".equalsIgnoreCase(attrs.getValue("rel"))
                && attrs.getValue("href") != null) {
            styleSheets.add(attrs.getValue("href"));
        }
        // Only the first body start loads the collected sheets and calls onTextStart; links after
        // that are collected but never loaded.
        if ("body".equals(tag) && !bodyStarted) {
            bodyStarted = true;
            if (styleResolver != null && !styleSheets.isEmpty()) {
                styleResolver.loadStyleSheets(styleSheets);
            }
            if (textLoader != null) {
                textLoader.onTextStart(root);
            }
        }
        Frame frame = new Frame();
        frame.tag = tag;
        // Hidden subtree: counted and pushed with a bare TagElement, without spans or blocks.
        if (skipDepth > 0 || SKIP_TAGS.contains(tag)) {
            skipDepth++;
            frame.hidden = true;
            frames.add(frame);
            path.add(new HtmlParser.TagElement(tag, null, null));
            return;
        }
        path.add(new HtmlParser.TagElement(tag, attrs.getValue("id"), attrs.getValue("class")));
        List<CssAttribute> css = new ArrayList<CssAttribute>();
        if (styleResolver != null) {
            // Resolved declarations go first and inline style after; value keeps the last match,
            // so inline style wins.
            css.addAll(styleResolver.resolve(path));
        }
        if (attrs.getValue("style") != null) {
            css.addAll(CssParser.parseDeclarations(attrs.getValue("style")));
        }
        boolean block = BLOCK_TAGS.contains(tag);
        String display = value(css, "display");
        // display:none hides like a skipped tag; the path entry pushed above stays so endElement's
        // pops stay balanced.
        if ("none".equals(display)) {
            skipDepth++;
            frame.hidden = true;
            frames.add(frame);
            return;
        }
        if (display != null) {
            // Any display not starting with 'inline' counts as block: 'inline-block' is inline,
            // 'flex' is block.
            block = !display.startsWith("inline");
        }
        String floatValue = value(css, "float");
        // Only left or right start a float, and only when not already inside one.
        frame.floating = ("left".equals(floatValue) || "right".equals(floatValue)) && floatDepth == 0;

        if (frame.floating) {
            cut();
            floatDepth++;
            // Left floats are tagged TYPE_FIRST and right floats TYPE_SECOND.
            frame.spans.add(new StyleTag("left".equals(floatValue) ? StyleTag.TYPE_FIRST : StyleTag.TYPE_SECOND));
        } else if (block) {
            // Child of the innermost open block; box styles go on it at once.
            frame.block = root.openBlock(currentBlock());
            applyBox(frame.block, css);
        } else {
            cut();
        }
        // Taken after any cut or open, so the spans start at the element's first character.
        frame.start = text.length();
        addDefaultSpans(tag, attrs, frame);
        // On block elements the background goes to the block in applyBox, not to a span.
        addSpans(css, frame, block && !frame.floating);
        frames.add(frame);

        if ("li".equals(tag)) {
            // The counter sits on the enclosing frame, whatever its tag; an li with no enclosing
            // frame gets no marker.
            Frame list = frames.size() > 1 ? frames.get(frames.size() - 2) : null;
            if (list != null) {
                list.itemCount++;
                String marker = listMarker(list.tag, list.itemCount);
                if (marker != null) {
                    text.append(marker);
                }
            }
        } else if ("br".equals(tag)) {
            text.append('\n');
        } else if ("img".equals(tag) || "image".equals(tag)) {
            appendImage(attrs, css, block);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // An end with nothing open is ignored.
        if (frames.isEmpty()) {
            return;
        }
        Frame frame = frames.remove(frames.size() - 1);
        path.remove(path.size() - 1);
        // Hidden frames only unwind the skip depth: no spans and no cut.
        if (frame.hidden) {
            skipDepth--;
            return;
        }
        int end = text.length();
        // Spans are set only when the element added text.
        if (end > frame.start) {
            for (Object span : frame.spans) {
                // Exclusive at both ends, so text appended after the element does not take its
                // style.
                text.setSpan(span, frame.start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (frame.floating) {
            floatDepth--;
            cut();
        } else if (frame.block != null) {
            root.closeBlock(frame.block);
        } else {
            cut();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text inside hidden elements or before body is dropped.
        if (skipDepth > 0 || !bodyStarted) {
            return;
        }
        StringBuilder sb = new StringBuilder(length);
        // Whitespace runs collapse to one space, and leading whitespace at a line or block start
        // is dropped: '  a \n b' after a newline becomes 'a b'.
        boolean space = atLineStart();
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                if (!space) {
                    sb.append(' ');
                    space = true;
                }
            } else {
                sb.append(c);
                space = false;
            }
        }
        text.append(sb);
    }

    /** 块的开头或换行之后：空白不显示 */
    private boolean atLineStart() {
        int length = text.length();
        if (length == 0) {
            return true;
        }
        char last = text.charAt(length - 1);
        // Also true when the current block starts at the current length, so a new block does not
        // begin with a space.
        return last == '\n' || last == ' ' || currentBlock().getStart() == length;
    }

    private void appendImage(Attributes attrs, List<CssAttribute> css, boolean block) {
        // Falls back to xlink:href, as SVG image elements use.
        String src = attrs.getValue("src");
        if (src == null) {
            src = attrs.getValue("xlink:href");
        }
        if (src == null || resourceProvider == null) {
            return;
        }
        // The CSS size wins over the attribute; percentages use the display size, or 0 with no
        // MediaSize, and a missing size gives 0.
        float width = length(value(css, "width"), attrs.getValue("width"), mediaSize == null ? 0 : mediaSize.getWidth());
        float height = length(value(css, "height"), attrs.getValue("height"), mediaSize == null ? 0 : mediaSize.getHeight());
        int start = text.length();
        // One object-replacement character carries the image span.
        text.append('\uFFFC');
        text.setSpan(new AsyncDrawableSpan(src, attrs.getValue("alt"), block, width, height, resourceProvider), start,
                start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void addDefaultSpans(String tag, Attributes attrs, Frame frame) {
        // h1 to h6: bold plus a size from HEADING_SIZES, so h2 gets 1.5.
        if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            frame.spans.add(new StyleSpan(Typeface.BOLD));
            frame.spans.add(new RelativeSizeSpan(HEADING_SIZES[tag.charAt(1) - '1']));
        } else if ("b".equals(tag) || "strong".equals(tag)) {
            frame.spans.add(new StyleSpan(Typeface.BOLD));
        } else if ("i".equals(tag) || "em".equals(tag) || "cite".equals(tag)) {
            frame.spans.add(new StyleSpan(Typeface.ITALIC));
        } else if ("u".equals(tag)) {
            frame.spans.add(new UnderlineSpan());
        } else if ("a".equals(tag) && attrs.getValue("href") != null && bodyClickListener != null) {
            final String href = attrs.getValue("href");
            frame.spans.add(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    bodyClickListener.onLinkClicked(href);
                }
            });
        }
        // center is in BLOCK_TAGS, so its block exists here unless display or a float made it
        // inline.
        if ("center".equals(tag) && frame.block != null) {
            frame.block.setLastLineAlign(Block.ALIGN_CENTER);
        }
    }

    private void addSpans(List<CssAttribute> css, Frame frame, boolean block) {
        for (CssAttribute attribute : css) {
            String name = attribute.getName();
            String value = attribute.getValue().trim().toLowerCase(Locale.US);
            if ("font-size".equals(name)) {
                if (value.endsWith("em") || value.endsWith("%")) {
                    // em and % sizes become multipliers: '150%' gives 150 / 100 = 1.5, and '2em'
                    // gives 2 em in pixels over em, which is 2.
                    frame.spans.add(new RelativeSizeSpan(length(value, null, 100) / (value.endsWith("%") ? 100 : em)));
                } else if (keywordSize(value) > 0) {
                    frame.spans.add(new RelativeSizeSpan(keywordSize(value)));
                } else if (length(value, null, 0) > 0) {
                    // Plain sizes such as '12px' become 12 times density pixels.
                    frame.spans.add(new AbsoluteSizeSpan((int) length(value, null, 0)));
                }
            } else if ("font-weight".equals(name)) {
                // Numeric weights compare as strings, so '700' counts as bold and '400' does not.
                if (value.equals("bold") || value.equals("bolder") || value.compareTo("600") >= 0 && Character.isDigit(value.charAt(0))) {
                    frame.spans.add(new StyleSpan(Typeface.BOLD));
                }
            } else if ("font-style".equals(name)) {
                if (value.equals("italic") || value.equals("oblique")) {
                    frame.spans.add(new StyleSpan(Typeface.ITALIC));
                }
            } else if ("color".equals(name)) {
                Integer color = color(value);
                if (color != null) {
                    frame.spans.add(new ForegroundColorSpan(color));
                }
            } else if ("background-color".equals(name) && !block) {
                Integer color = color(value);
                if (color != null) {
                    frame.spans.add(new BackgroundColorSpan(color));
                }
            } else if ("text-decoration".equals(name)) {
                // One value such as 'underline line-through' can add both decorations.
                if (value.contains("underline")) {
                    frame.spans.add(new UnderlineSpan());
                }
                if (value.contains("line-through")) {
                    frame.spans.add(new StrikethroughSpan());
                }
            }
        }
    }

    private void applyBox(Block block, List<CssAttribute> css) {
        int[] margin = new int[4];
        int[] padding = new int[4];
        int base = mediaSize == null ? 0 : mediaSize.getWidth();
        for (CssAttribute attribute : css) {
            String name = attribute.getName();
            String value = attribute.getValue().trim().toLowerCase(Locale.US);
            if ("margin".equals(name) || "padding".equals(name)) {
                // 上右下左，按CSS简写展开
                String[] parts = value.split("\\s+");
                int[] target = "margin".equals(name) ? margin : padding;
                for (int side = 0; side < 4; side++) {
                    int index = parts.length == 1 ? 0 : parts.length == 2 ? side % 2
                            : parts.length == 3 ? (side == 3 ? 1 : side) : side;
                    target[side] = (int) length(parts[Math.min(index, parts.length - 1)], null, base);
                }
            } else if (name.startsWith("margin-") || name.startsWith("padding-")) {
                int[] target = name.startsWith("margin-") ? margin : padding;
                // The part after the first dash picks the side; unknown sides are ignored.
                int side = Arrays.asList("top", "right", "bottom", "left").indexOf(name.substring(name.indexOf('-') + 1));
                if (side >= 0) {
                    target[side] = (int) length(value, null, base);
                }
            } else if ("text-indent".equals(name)) {
                block.setTextIndent((int) length(value, null, base));
            } else if ("text-align".equals(name)) {
                block.setLastLineAlign("center".equals(value) ? Block.ALIGN_CENTER
                        : "right".equals(value) ? Block.ALIGN_RIGHT : Block.ALIGN_LEFT);
            } else if ("line-height".equals(name)) {
                // Unitless line-height multiplies em; spacing is the excess over em and never
                // negative, so 1.5 at em 48 gives 72 - 48 = 24.
                float lineHeight = value.matches("[0-9.]+") ? Float.parseFloat(value) * em : length(value, null, em);
                block.setLineSpacing((int) Math.max(0, lineHeight - em));
            } else if ("background-color".equals(name)) {
                Integer color = color(value);
                if (color != null) {
                    block.setBackgroundColorSpan(new BackgroundColorSpan(color));
                }
            } else if ("border".equals(name)) {
                BorderStyle border = null;
                // First pass: the last recognized border style in the value wins; with none, no
                // border is set.
                for (String part : value.split("\\s+")) {
                    int style = BorderStyle.parseStyle(part);
                    if (style != BorderStyle.STYLE_NONE) {
                        border = new BorderStyle(style);
                    }
                }
                if (border != null) {
                    for (String part : value.split("\\s+")) {
                        Integer color = color(part);
                        // Second pass: colours that are not style words set the colours, positive
                        // lengths set the widths, as in '1px solid #ccc'.
                        if (color != null && BorderStyle.parseStyle(part) == BorderStyle.STYLE_NONE) {
                            border.setColors(color);
                        } else if (length(part, null, 0) > 0) {
                            border.setWidths((int) length(part, null, 0));
                        }
                    }
                    block.setBorderStyle(border);
                }
            }
        }
        // The arrays are top, right, bottom, left; Block takes left, top, right, bottom.
        block.setMargins(margin[3], margin[0], margin[1], margin[2]);
        block.setPaddings(padding[3], padding[0], padding[1], padding[2]);
    }

    private static String value(List<CssAttribute> css, String name) {
        // The last declaration with this name wins.
        String result = null;
        for (CssAttribute attribute : css) {
            if (name.equals(attribute.getName())) {
                result = attribute.getValue().trim().toLowerCase(Locale.US);
            }
        }
        return result;
    }

    private static float keywordSize(String value) {
        switch (value) {
            case "xx-small": return 0.6f;
            case "x-small": return 0.75f;
            case "small": case "smaller": return 0.89f;
            case "medium": return 1f;
            case "large": case "larger": return 1.2f;
            case "x-large": return 1.5f;
            case "xx-large": return 2f;
            // 0 for any other value, which addSpans reads as not a keyword.
            default: return 0;
        }
    }

    /**
     * CSS长度换算成像素：px按密度、em按默认字号、%按base；取不到时用fallback（HTML属性里的像素数）。
     */
    private float length(String value, String fallback, float base) {
        // The CSS value wins over fallback, which is an HTML attribute.
        String v = value != null ? value : fallback;
        if (v == null) {
            return 0;
        }
        v = v.trim().toLowerCase(Locale.US);
        try {
            // Order matters: 'rem' is checked before 'em' because it also ends in 'em'.
            if (v.endsWith("%")) {
                return Float.parseFloat(v.substring(0, v.length() - 1)) * base / 100;
            } else if (v.endsWith("rem")) {
                return Float.parseFloat(v.substring(0, v.length() - 3)) * em;
            } else if (v.endsWith("em")) {
                return Float.parseFloat(v.substring(0, v.length() - 2)) * em;
            } else if (v.endsWith("pt")) {
                // 1pt is 4/3 of a pixel scaled by density, so 12pt at density 2 gives 32.
                return Float.parseFloat(v.substring(0, v.length() - 2)) * density * 4 / 3;
            } else if (v.endsWith("px")) {
                return Float.parseFloat(v.substring(0, v.length() - 2)) * density;
            }
            // Unitless numbers count as px, so width='200' at density 2 gives 400.
            return Float.parseFloat(v) * density;
        } catch (NumberFormatException e) {
            // Lengths that do not parse, such as 'auto', give 0.
            return 0;
        }
    }

    private static Integer color(String value) {
        try {
            // Three-digit hex is doubled, '#abc' to '#aabbcc', since parseColor takes six or eight
            // digits.
            if (value.startsWith("#") && value.length() == 4) {
                char r = value.charAt(1), g = value.charAt(2), b = value.charAt(3);
                return Color.parseColor("#" + r + r + g + g + b + b);
            }
            if (value.startsWith("rgb(")) {
                // rgb(r, g, b) with integer parts; any parse failure, including names parseColor
                // does not know, gives null.
                String[] parts = value.substring(4, value.indexOf(')')).split(",");
                return Color.rgb(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()));
            }
            return Color.parseColor(value);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
