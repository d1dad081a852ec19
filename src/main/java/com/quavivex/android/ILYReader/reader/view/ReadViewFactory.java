/*
 * Chooses which ReadView implementation to build from a book's format type, passing the context,
 * book and callback through unchanged.
 */
package com.quavivex.android.ILYReader.reader.view;

import android.content.Context;
import android.text.TextUtils;

import com.quavivex.android.ILYReader.reader.ReaderBook;

public class ReadViewFactory {

	public static ReadView createReadView(Context context,ReaderBook book,ReadView.ReadViewCallback callback){
		if("1".equals(book.getBookFormatType())){
			return new EpubReadView(context,book,callback);
		}else if("2".equals(book.getBookFormatType())){
			if(!TextUtils.isEmpty(book.getOutBookId())){
				return new NetReadTxtView(context, book, callback);
			}
		}
		
		// Reached for any other format type, including null, and for type "2" with a null or empty
		// out-book id.
		return new EpubReadView(context,book,callback);	
	}
	
}
