/*
 * SaxHandler variant that prefixes list items: an item under ol gets its 1-based number and a dot,
 * such as '3. ', and an item under any other parent gets a bullet and a space.
 */
package htmlstyle;

import org.xml.sax.XMLReader;

/**
 * 列表项前加上项目符号（ul）或序号（ol）的SAX处理。
 */
class ListContentHandler extends SaxHandler {

    ListContentHandler(StyleResolver styleResolver, StyleResourceProvider resourceProvider, XMLReader xmlReader,
            com.quavivex.lereader.core.text.layout.MediaSize mediaSize, TextLoader textLoader,
            BodyClickListener bodyClickListener) {
        super(styleResolver, resourceProvider, xmlReader, mediaSize, textLoader, bodyClickListener);
    }

    @Override
    protected String listMarker(String listTag, int number) {
        return "ol".equals(listTag) ? number + ". " : "\u2022 ";
    }
}
