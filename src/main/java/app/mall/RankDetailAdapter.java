/*
 * Binds one ranking per row: the rank name, then up to five books from its bookList laid into
 * fixed slots. Slot one shows cover, intro, star rating and reader count, while slots two to five
 * show name and intro. Each filled slot opens the book detail screen through bindBookClick.
 */
package app.mall;

import android.view.View;
import android.widget.ImageView;

import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.EbookInfoActivity;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.RankInfoBean;

import adapter.BaseBookAdapter;
import adapter.BaseViewHolder;

public class RankDetailAdapter extends BaseBookAdapter<RankInfoBean> {

	public RankDetailAdapter() {
		super(R.layout.itemlayout_rank_detail, null);
	}

	@Override
	protected void convert(BaseViewHolder helper, RankInfoBean item) {
		helper.setText(R.id.tv_rank_name, item.rankName);
		// All five slots are hidden first so a recycled row coming from a longer ranking shows no
		// stale books; only slots that receive a book are made visible again.
		helper.setVisible(R.id.ll_rank_book1, false);
		helper.setVisible(R.id.rl_rank_book2, false);
		helper.setVisible(R.id.rl_rank_book3, false);
		helper.setVisible(R.id.rl_rank_book4, false);
		helper.setVisible(R.id.rl_rank_book5, false);
		{
			if (item.bookList != null && item.bookList.size() > 0) {
				BookInfo bookInfo = null;
				// Books after index 4 match no branch and are skipped, so a list of 7 fills the
				// five slots and drops the last two; a null or empty list leaves only the rank
				// name.
				for (int i = 0; i < item.bookList.size(); i++) {
					bookInfo = item.bookList.get(i);
					if (i == 0) {
						helper.setVisible(R.id.ll_rank_book1, true);
						helper.setText(R.id.tv_rank_book1_name, bookInfo.bookName);
						helper.setText(R.id.tv_rank_book1_des, bookInfo.introduce);
						ImageLoader.getInstance().displayImage(context,
								bookInfo.coverPath, (ImageView) helper.getView(R.id.iv_rank_book1));
						// starLevel is halved for the rating bar, e.g. 7 gives 3.5.
						helper.setRating(R.id.rank_book1_rating, ((float) bookInfo.starLevel / 2.0f));
						bindBookClick(helper, R.id.ll_rank_book1, bookInfo.bookId);
						// The reader count is shown as plain digits with no suffix.
						helper.setText(R.id.tv_rank_book1_read_num, bookInfo.readerCount + "");
					} else if (i == 1) {
						helper.setVisible(R.id.rl_rank_book2, true);
						helper.setText(R.id.tv_rank_book2, bookInfo.bookName);
						helper.setText(R.id.tv_des_book2, bookInfo.introduce);
						bindBookClick(helper, R.id.rl_rank_book2, bookInfo.bookId);
					} else if (i == 2) {
						helper.setVisible(R.id.rl_rank_book3, true);
						helper.setText(R.id.tv_rank_book3, bookInfo.bookName);
						helper.setText(R.id.tv_des_book3, bookInfo.introduce);
						bindBookClick(helper, R.id.rl_rank_book3, bookInfo.bookId);
					} else if (i == 3) {
						helper.setVisible(R.id.rl_rank_book4, true);
						helper.setText(R.id.tv_rank_book4, bookInfo.bookName);
						helper.setText(R.id.tv_des_book4, bookInfo.introduce);
						bindBookClick(helper, R.id.rl_rank_book4, bookInfo.bookId);
					} else if (i == 4) {
						helper.setVisible(R.id.rl_rank_book5, true);
						helper.setText(R.id.tv_rank_book5, bookInfo.bookName);
						helper.setText(R.id.tv_des_book5, bookInfo.introduce);
						bindBookClick(helper, R.id.rl_rank_book5, bookInfo.bookId);
					}

				}
			}

		}
	}
	
	/**
	 * The book id is captured as a final value, so each slot's listener opens the book bound to it
	 * at that moment.
	 */
	private void bindBookClick(BaseViewHolder helper, int view, final int bookId){
		helper.setOnClickListener(view, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EbookInfoActivity.start(context, bookId);
			}
		});
	}
}
