package htmlstyle;

import org.xml.sax.XMLReader;

/**
 * Differs from HtmlParser only in the SAX handler it creates.
 */
public final class BodyTagHandler extends HtmlParser {

	BodyTagHandler(StyleResolver pStyleResolver, StyleResourceProvider pResourcePorvider, com.quavivex.lereader.core.text.layout.MediaSize pMediaSize,
			TextLoader pTextLoader, BodyClickListener p4BodyClickListener) {
		
		super(pStyleResolver, pResourcePorvider, pMediaSize, pTextLoader, p4BodyClickListener);
	}
	
	/**
	 * Supplies a BodyContentHandler for parsing, passing every argument through unchanged.
	 */
	@Override
	protected SaxHandler createHandler( StyleResolver pStyleResolver, StyleResourceProvider pResourcePorvider , XMLReader xmlReader,
	        com.quavivex.lereader.core.text.layout.MediaSize mediaSize, TextLoader pTextLoader,BodyClickListener p4BodyClickListener) {
        return new BodyContentHandler(pStyleResolver, pResourcePorvider,
                xmlReader, mediaSize, pTextLoader,p4BodyClickListener);
    }
}
