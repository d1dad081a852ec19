/*
 * SaxHandler with no overrides: it keeps the base behaviour, including no list markers, and
 * HtmlParser.createHandler returns it by default.
 */
package htmlstyle;

import org.xml.sax.XMLReader;

/**
 * 正文的SAX处理：按SaxHandler的规则生成带样式的文本。
 */
class BodyContentHandler extends SaxHandler {

    BodyContentHandler(StyleResolver styleResolver, StyleResourceProvider resourceProvider, XMLReader xmlReader,
            com.quavivex.lereader.core.text.layout.MediaSize mediaSize, TextLoader textLoader,
            BodyClickListener bodyClickListener) {
        super(styleResolver, resourceProvider, xmlReader, mediaSize, textLoader, bodyClickListener);
    }
}
