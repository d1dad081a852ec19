/*
 * Binds each chapter row of a book's catalog, showing a lock icon and a selected title for
 * chapters that are not free.
 */
package app.mall;

import android.widget.TextView;

import adapter.BaseBookAdapter;
import adapter.BaseViewHolder;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.BookCatalog;
import com.quavivex.android.ILYReader.bean.BookInfo;

public class BookCatalogAdapter extends BaseBookAdapter<BookCatalog> {

    private BookInfo bookInfo;
    public BookCatalogAdapter(BookInfo bookInfo) {
        super(R.layout.itemlayout_bookcatalog, null);
        this.bookInfo = bookInfo;
    }

    @Override
    protected void convert(BaseViewHolder helper, BookCatalog item) {
        boolean isFree = false;


        // Once the book is ordered every chapter is free; otherwise only chapters whose calpoint
        // is "0" are.
        if(bookInfo.isOrder){
            isFree = true;//已经订购
        }else {
            //校验免费试读
            if(item.calpoint.equals("0")){
                isFree = true;
            }
        }

        helper.setVisible(R.id.iv_lock, !isFree);

        TextView title = helper.getView(R.id.tv_chapter);
        title.setText(item.getName());
        // The selected state follows the lock, so both flip together.
        title.setSelected(!isFree);
    }
}
