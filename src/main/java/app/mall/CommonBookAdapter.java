/*
 * Binds each BookInfo row to itemlayout_common_bookinfo, filling name, author and intro text and
 * loading the cover into iv_book_name through the shared ImageLoader.
 */
package app.mall;

import android.widget.ImageView;

import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.BookInfo;

import adapter.BaseBookAdapter;
import adapter.BaseViewHolder;

public class CommonBookAdapter extends BaseBookAdapter<BookInfo> {

	public CommonBookAdapter() {
		// Starts with null data, so items reach the base adapter later.
		super(R.layout.itemlayout_common_bookinfo, null);
	}

	@Override
	protected void convert(BaseViewHolder helper, BookInfo item) {
		helper.setText(R.id.tv_bookname, item.bookName);
		helper.setText(R.id.tv_author, item.author);
		helper.setText(R.id.tv_bookdes, item.introduce);
		ImageView view = helper.getView(R.id.iv_book_name);
		ImageLoader.getInstance().displayImage(context, item.coverPath, view);
	}

}
