package app.mall;

import android.widget.TextView;

import as.b_2;
import as.d_2;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.BookCatalog;
import com.quavivex.android.ILYReader.bean.BookInfo;

public class BookCatalogAdapter extends b_2<BookCatalog> {

    private BookInfo bookInfo;
    public BookCatalogAdapter(BookInfo bookInfo) {
        super(R.layout.itemlayout_bookcatalog, null);
        this.bookInfo = bookInfo;
    }

    @Override
    protected void a(d_2 helper, BookCatalog item) {
        boolean isFree = false;


        // An ordered book unlocks every chapter. Otherwise calpoint decides, and it must not be
        // null then.
        if(bookInfo.isOrder){
            isFree = true;//已经订购
        }else {
            //校验免费试读
            if(item.calpoint.equals("0")){
                isFree = true;
            }
        }

        // The lock icon and the selected title both use the inverse of isFree.
        helper.a(R.id.iv_lock, !isFree);

        TextView title = helper.b(R.id.tv_chapter);
        title.setText(item.getName());
        title.setSelected(!isFree);
    }
}
