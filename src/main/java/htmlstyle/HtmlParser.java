/*
 * Parses chapter markup into a Block tree. parse rewrites the string into well-formed XML, runs a
 * JDK SAX parser with a handler from createHandler and returns what that handler built. TagElement
 * is the record of tag, id and class that the handler keeps along the element path for style
 * matching. Subclasses can override createHandler to change how elements become text.
 */
package htmlstyle;

import com.quavivex.lereader.core.text.Block;
import com.quavivex.lereader.core.text.layout.MediaSize;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * 把章节的(X)HTML解析成带样式的文本树（Block），样式来自StyleResolver，图片等资源来自StyleResourceProvider。
 */
public class HtmlParser {

    /**
     * 元素路径上的一个元素，供样式匹配。
     */
    public static class TagElement {
        private final String tagName;
        private final String id;
        private final String className;

        public TagElement(String tagName, String id, String className) {
            this.tagName = tagName;
            this.id = id;
            this.className = className;
        }

        public String getTagName() {
            return tagName;
        }

        public String getId() {
            return id;
        }

        public String getClassName() {
            return className;
        }
    }

    private final StyleResolver styleResolver;
    private final StyleResourceProvider resourceProvider;
    private final MediaSize mediaSize;
    private final TextLoader textLoader;
    private final BodyClickListener bodyClickListener;

    public HtmlParser(StyleResolver styleResolver, StyleResourceProvider resourceProvider, MediaSize mediaSize,
            TextLoader textLoader, BodyClickListener bodyClickListener) {
        this.styleResolver = styleResolver;
        this.resourceProvider = resourceProvider;
        this.mediaSize = mediaSize;
        this.textLoader = textLoader;
        this.bodyClickListener = bodyClickListener;
    }

    /**
     * Called once per parse with the constructor's collaborators and the new reader.
     */
    protected SaxHandler createHandler(StyleResolver styleResolver, StyleResourceProvider resourceProvider,
            XMLReader xmlReader, MediaSize mediaSize, TextLoader textLoader, BodyClickListener bodyClickListener) {
        return new BodyContentHandler(styleResolver, resourceProvider, xmlReader, mediaSize, textLoader,
                bodyClickListener);
    }

    /**
     * 解析出错时保留出错前已解析的内容。
     */
    public Block parse(String html) {
        // Declared outside the try so finish still runs on the partial tree after a parse error;
        // it stays null only when the failure came before the handler existed.
        SaxHandler handler = null;
        try {
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            handler = createHandler(styleResolver, resourceProvider, reader, mediaSize, textLoader, bodyClickListener);
            reader.setContentHandler(handler);
            // 不去网络上取DTD
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            reader.parse(new InputSource(new StringReader(replaceEntities(html))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handler == null ? null : handler.finish();
    }

    /** XML没有的HTML实体换成字符引用，单独的&转义，未闭合的空元素补上闭合 */
    private static String replaceEntities(String html) {
        // Bare ampersands are escaped and entities outside the list below stay as written, then
        // void tags such as <br> or <img src=x> become self-closed; 'a & b&nbsp;' becomes 'a &amp;
        // b&#160;'.
        return html.replaceAll("&(?![a-zA-Z]+;|#[0-9]+;|#x[0-9a-fA-F]+;)", "&amp;")
                .replaceAll("(?i)<(br|hr|img|meta|link|input)\\b([^>]*?)/?>", "<$1$2/>")
                .replace("&nbsp;", "&#160;").replace("&ldquo;", "&#8220;").replace("&rdquo;", "&#8221;")
                .replace("&lsquo;", "&#8216;").replace("&rsquo;", "&#8217;").replace("&hellip;", "&#8230;")
                .replace("&mdash;", "&#8212;").replace("&middot;", "&#183;").replace("&copy;", "&#169;");
    }
}
