/*
 * HtmlParser variant whose handler factory yields a ListContentHandler; the constructor passes
 * every collaborator straight to the superclass.
 */
package htmlstyle;

import org.xml.sax.XMLReader;

public final class ListTagHandler extends HtmlParser {

	ListTagHandler(StyleResolver pStyleResolver, StyleResourceProvider pResourcePorvider, com.quavivex.lereader.core.text.layout.MediaSize pMediaSize,
			TextLoader pTextLoader, BodyClickListener pBodyClickListener) {
		
		super(pStyleResolver, pResourcePorvider, pMediaSize, pTextLoader, pBodyClickListener);
	}
	
	/**
	 * Hands the style resolver, resource provider, XML reader, media size, text loader and click
	 * listener unchanged to a new ListContentHandler.
	 */
	@Override
	protected SaxHandler createHandler(StyleResolver pStyleResolver, StyleResourceProvider pResourcePorvider,
            XMLReader xmlReader, com.quavivex.lereader.core.text.layout.MediaSize bounds,TextLoader pTextLoader,BodyClickListener pBodyClickListener) {
        return new ListContentHandler(pStyleResolver, pResourcePorvider,
                xmlReader, bounds,pTextLoader,pBodyClickListener);
    }
}
