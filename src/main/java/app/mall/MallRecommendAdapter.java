/*
 * Drives the mall recommend page, where each MainRecommendInfo row is bound according to its item
 * type. Types ONE, TWO and Three fill a GridView through bindBookGrid with a BookGridAdapter sized
 * per type, and wire a more button to the book list screen. Types FOUR, FIVE and SIX host a
 * FragmentFrameLayout pager whose adapter is rebuilt on each bind, restore its page, and attach
 * tab listeners through setupTabs, which keep the pager page, the indicator views and the tab
 * label colors in step. Book clicks open EbookInfoActivity with the clicked book's id.
 */
package app.mall;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.BookListActivity;
import com.quavivex.android.ILYReader.activity.EbookInfoActivity;
import com.quavivex.android.ILYReader.base.FragmentFrameLayout;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.MainRecommendInfo;

import app.util.Logger;
import adapter.BaseViewHolder;
import adapter.MultiItemQuickAdapter;

import java.util.List;

public class MallRecommendAdapter extends MultiItemQuickAdapter<MainRecommendInfo> {

	public MallRecommendAdapter() {
		// Starts with no data; each addItemType call maps a view type to its layout, and the three
		// grid types share one layout because bindBookGrid varies the columns and style instead.
		super(null);
		addItemType(MainRecommendInfo.TYPE_ONE, R.layout.itemlayout_mall_recommend_first);
		addItemType(MainRecommendInfo.TYPE_TWO, R.layout.itemlayout_mall_recommend_first);
		addItemType(MainRecommendInfo.TYPE_Three, R.layout.itemlayout_mall_recommend_first);
		addItemType(MainRecommendInfo.TYPE_FOUR, R.layout.itemlayout_mall_fragment);
		addItemType(MainRecommendInfo.TYPE_FIVE, R.layout.itemlayout_dianjibang);
		addItemType(MainRecommendInfo.TYPE_SIX, R.layout.itemlayout_zuijinbang);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		// Both detach overrides call through to the base class first and only add debug logging.
		super.onDetachedFromRecyclerView(recyclerView);
		Logger.d("xzy", "onDetachedFromRecyclerView :");
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		Logger.d("xzy", "onViewDetachedFromWindow :" + holder.getAdapterPosition());
	}

	@Override
	protected void convert(BaseViewHolder helper, final MainRecommendInfo item) {
		// The title is set for every type here, before the switch; the later setText calls in the
		// pager cases set the same text again.
		helper.setText(R.id.tv_recommend_title, item.name);
		switch (helper.getItemViewType()) {
		case MainRecommendInfo.TYPE_ONE:
		case MainRecommendInfo.TYPE_TWO:
		case MainRecommendInfo.TYPE_Three:
			// With a null or empty book list the grid and the more button are cleared, so nothing
			// from a previous item stays bound to this row.
			if (item.bookList != null && item.bookList.size() > 0) {
				bindBookGrid(helper, item.bookList, helper.getItemViewType());
				// item is captured per bind, so a recycled row's listener is replaced and opens
				// the list for the row's current item, passing 1, its id and its name.
				helper.setOnClickListener(R.id.tv_recommend_more, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BookListActivity.start(context, 1, item.id, item.name);
					}
				});
			} else {
				((GridView) helper.getView(R.id.wcgv)).setAdapter(null);
				helper.getView(R.id.tv_recommend_more).setOnClickListener(null);
			}
			break;
		case MainRecommendInfo.TYPE_FOUR:
			helper.setText(R.id.tv_recommend_title, item.name);
			final FragmentFrameLayout layout = helper.getView(R.id.ffl_main);
			// The context is cast to AppCompatActivity to reach its fragment manager, so binding
			// under any other context throws ClassCastException; a new RewardPagerAdapter with "0"
			// is set on every bind.
			layout.setFrameAdapter(new RewardPagerAdapter(((AppCompatActivity) context).getSupportFragmentManager(), "0"));
			// A position of -1 is treated as a pager that has not shown a page yet: it opens page
			// 0 and resets the indicators and label colors to the first tab, matching what a click
			// on fl_dashang does.
			if (layout.getCurrentPosition() == -1) {
				layout.setCurrentItem(0);
				helper.setVisible(R.id.view_dashang, true);
				helper.setVisible(R.id.view_yuepiao, false);
				helper.setVisible(R.id.view_xianhua, false);
				helper.setTextColor(R.id.tv_dashang, context.getResources().getColor(R.color.color_162636));
				helper.setTextColor(R.id.tv_yuepiao, context.getResources().getColor(R.color.color_989a9c));
				helper.setTextColor(R.id.tv_xianhua, context.getResources().getColor(R.color.color_989a9c));
			} else {
				// Otherwise the stored position is selected again on the freshly set adapter,
				// leaving the indicator views as they were.
				layout.setCurrentItem(layout.getCurrentPosition());
			}
			// All three tabs get the same listener shape from setupTabs, which tells them apart by
			// view id.
			setupTabs(helper, R.id.fl_dashang, layout);
			setupTabs(helper, R.id.fl_yuepiao, layout);
			setupTabs(helper, R.id.fl_xianhua, layout);
			break;
		case MainRecommendInfo.TYPE_FIVE:
			helper.setText(R.id.tv_recommend_title, item.name);
			 final FragmentFrameLayout rank1 = helper.getView(R.id.ffl_dianji);
			 // Types FIVE and SIX differ only in layout and the argument passed to
			 // RankPagerAdapter, 1 here and 2 below; both use the same two tab ids, which resolve
			 // inside each row's own layout.
			 rank1.setFrameAdapter(new RankPagerAdapter(((AppCompatActivity) context).getSupportFragmentManager(), 1));
			if (rank1.getCurrentPosition() == -1) {
				rank1.setCurrentItem(0);
				helper.setVisible(R.id.view_nanping, true);
				helper.setVisible(R.id.view_nvping, false);
				helper.setTextColor(R.id.tv_nanping, context.getResources().getColor(R.color.color_162636));
				helper.setTextColor(R.id.tv_nvping, context.getResources().getColor(R.color.color_989a9c));
			} else {
				rank1.setCurrentItem(rank1.getCurrentPosition());
			}
			setupTabs(helper, R.id.fl_boy, rank1);
			setupTabs(helper, R.id.fl_girl, rank1);
			break;
		case MainRecommendInfo.TYPE_SIX:
			helper.setText(R.id.tv_recommend_title, item.name);
			final FragmentFrameLayout rank2 = helper.getView(R.id.ffl_zuijin);
			rank2.setFrameAdapter(new RankPagerAdapter(((AppCompatActivity) context).getSupportFragmentManager(), 2));
			if (rank2.getCurrentPosition() == -1) {
				rank2.setCurrentItem(0);
				helper.setVisible(R.id.view_nanping, true);
				helper.setVisible(R.id.view_nvping, false);
				helper.setTextColor(R.id.tv_nanping, context.getResources().getColor(R.color.color_162636));
				helper.setTextColor(R.id.tv_nvping, context.getResources().getColor(R.color.color_989a9c));
			} else {
				rank2.setCurrentItem(rank2.getCurrentPosition());
			}
			setupTabs(helper, R.id.fl_boy, rank2);
			setupTabs(helper, R.id.fl_girl, rank2);
			break;
		}
	}

	/**
	 * Installs a listener that switches on the clicked view's id: each case selects a pager page,
	 * makes only the matching indicator view visible, and colors the chosen label color_162636 and
	 * the rest color_989a9c. For example, a click on fl_yuepiao selects page 1 and shows
	 * view_yuepiao. helper and pager are captured, so the tabs of each row drive only that row's
	 * pager.
	 */
	private void setupTabs(final BaseViewHolder helper, int tabId, final FragmentFrameLayout pager) {
		helper.setOnClickListener(tabId, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.fl_dashang:
					pager.setCurrentItem(0);
					helper.setVisible(R.id.view_dashang, true);
					helper.setVisible(R.id.view_yuepiao, false);
					helper.setVisible(R.id.view_xianhua, false);
					helper.setTextColor(R.id.tv_dashang, context.getResources().getColor(R.color.color_162636));
					helper.setTextColor(R.id.tv_yuepiao, context.getResources().getColor(R.color.color_989a9c));
					helper.setTextColor(R.id.tv_xianhua, context.getResources().getColor(R.color.color_989a9c));
					break;
				case R.id.fl_yuepiao:
					pager.setCurrentItem(1);
					helper.setVisible(R.id.view_dashang, false);
					helper.setVisible(R.id.view_yuepiao, true);
					helper.setVisible(R.id.view_xianhua, false);
					helper.setTextColor(R.id.tv_dashang, context.getResources().getColor(R.color.color_989a9c));
					helper.setTextColor(R.id.tv_yuepiao, context.getResources().getColor(R.color.color_162636));
					helper.setTextColor(R.id.tv_xianhua, context.getResources().getColor(R.color.color_989a9c));
					break;
				case R.id.fl_xianhua:
					pager.setCurrentItem(2);
					helper.setVisible(R.id.view_dashang, false);
					helper.setVisible(R.id.view_yuepiao, false);
					helper.setVisible(R.id.view_xianhua, true);
					helper.setTextColor(R.id.tv_dashang, context.getResources().getColor(R.color.color_989a9c));
					helper.setTextColor(R.id.tv_yuepiao, context.getResources().getColor(R.color.color_989a9c));
					helper.setTextColor(R.id.tv_xianhua, context.getResources().getColor(R.color.color_162636));
					break;
				// The two-tab cases map fl_boy to page 0 and fl_girl to page 1, as used by the
				// FIVE and SIX rows.
				case R.id.fl_boy:
					pager.setCurrentItem(0);
					helper.setVisible(R.id.view_nanping, true);
					helper.setVisible(R.id.view_nvping, false);
					helper.setTextColor(R.id.tv_nanping, context.getResources().getColor(R.color.color_162636));
					helper.setTextColor(R.id.tv_nvping, context.getResources().getColor(R.color.color_989a9c));
					break;
				case R.id.fl_girl:
					pager.setCurrentItem(1);
					helper.setVisible(R.id.view_nanping, false);
					helper.setVisible(R.id.view_nvping, true);
					helper.setTextColor(R.id.tv_nanping, context.getResources().getColor(R.color.color_989a9c));
					helper.setTextColor(R.id.tv_nvping, context.getResources().getColor(R.color.color_162636));
					break;

				// Any id not listed leaves the pager and views unchanged.
				default:
					break;
				}
			}
		});
	}

	/**
	 * 绑定书籍列表
	 * 
	 * @param books
	 *            当前推荐列表
	 */
	private void bindBookGrid(BaseViewHolder helper, List<BookInfo> books, int viewtype) {
		GridView wcgv = helper.getView(R.id.wcgv);

		// The defaults serve TYPE_TWO: default style, 8 cells, 4 columns, so a list of 10 books
		// shows 8 as two rows. TYPE_ONE keeps 8 cells in 2 columns with the second style, and
		// TYPE_Three shows at most 5 in a single column with the third style.
		int style = BookGridAdapter.STYLE_DEFAULT;
		int maxCount = 8;
		if (viewtype == MainRecommendInfo.TYPE_ONE) {
			wcgv.setNumColumns(2);
			style = BookGridAdapter.STYLE_SECOND;
		} else if (viewtype == MainRecommendInfo.TYPE_Three) {
			wcgv.setNumColumns(1);
			maxCount = 5;
			style = BookGridAdapter.STYLE_THIRD;
		} else if (viewtype == MainRecommendInfo.TYPE_TWO) {
			wcgv.setNumColumns(4);
		}
		// A new BookGridAdapter is built on each bind, with style and cap chained in before it
		// reaches the grid.
		wcgv.setAdapter(new BookGridAdapter(context, books).setStyle(style).setMaxCount(maxCount));
		wcgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The book is read back through the grid's own adapter, so position indexes the
				// same list the cells were built from.
				BookInfo item = (BookInfo) adapter.getAdapter().getItem(position);
				EbookInfoActivity.start(context, item.bookId);
			}
		});
	}

	private void bindBookList(BaseViewHolder helper, List<BookInfo> books) {
		for (int i = 0; i < books.size(); i++) {
			if (i == 0) {
				bindBookItem(helper, R.id.tv_book1, books.get(i));
			} else if (i == 1) {
				bindBookItem(helper, R.id.tv_book2, books.get(i));
			} else if (i == 2) {
				bindBookItem(helper, R.id.tv_book3, books.get(i));
			} else if (i == 3) {
				bindBookItem(helper, R.id.tv_book4, books.get(i));
			} else if (i == 4) {

				helper.getView(R.id.ll_book5).setVisibility(View.VISIBLE);
				helper.getView(R.id.line_book5).setVisibility(View.VISIBLE);
				helper.setText(R.id.tv_book5_name, books.get(i).bookName);
				helper.setText(R.id.tv_book5_des, books.get(i).introduce);
				ImageLoader.getInstance().displayImage(context, books.get(i).coverPath, (ImageView) helper.getView(R.id.iv_book5));
				helper.setRating(R.id.book5_rating, (float) (books.get(i).starLevel / 2.0));
				helper.setText(R.id.book5_read_num, String.valueOf(books.get(i).readerCount) + "人阅读");
				bindBookClick(helper, R.id.ll_book5, books.get(i).bookId);
			} else if (i == 5) {
				helper.getView(R.id.ll_book6).setVisibility(View.VISIBLE);
				helper.getView(R.id.line_book6).setVisibility(View.VISIBLE);
				helper.setText(R.id.tv_book6_type, books.get(i).bookType);
				helper.setText(R.id.tv_book6_name, books.get(i).bookName);
				bindBookClick(helper, R.id.ll_book6, books.get(i).bookId);
			} else if (i == 6) {
				helper.getView(R.id.ll_book7).setVisibility(View.VISIBLE);
				helper.getView(R.id.line_book7).setVisibility(View.VISIBLE);
				helper.setText(R.id.tv_book7_type, books.get(i).bookType);
				helper.setText(R.id.tv_book7_name, books.get(i).bookName);
				bindBookClick(helper, R.id.ll_book7, books.get(i).bookId);
			} else if (i == 7) {
				helper.getView(R.id.ll_book8).setVisibility(View.VISIBLE);
				helper.getView(R.id.line_book8).setVisibility(View.VISIBLE);
				helper.setText(R.id.tv_book8_type, books.get(i).bookType);
				helper.setText(R.id.tv_book8_name, books.get(i).bookName);
				bindBookClick(helper, R.id.ll_book8, books.get(i).bookId);
			} else if (i == 8) {
				helper.getView(R.id.ll_book9).setVisibility(View.VISIBLE);
				helper.getView(R.id.line_book9).setVisibility(View.VISIBLE);
				helper.setText(R.id.tv_book9_type, books.get(i).bookType);
				helper.setText(R.id.tv_book9_name, books.get(i).bookName);
				bindBookClick(helper, R.id.ll_book9, books.get(i).bookId);
			}
		}
	}

	private void bindBookClick(BaseViewHolder helper, int viewId, final int bookId) {
		helper.setOnClickListener(viewId, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EbookInfoActivity.start(context, bookId);
			}
		});
	}

	private void bindBookItem(BaseViewHolder helper, int view, final BookInfo book) {
		if (book.keyword != null) {
			helper.setText(view, book.keyword);
		} else {
			helper.setText(view, book.bookName);
		}
		helper.setOnClickListener(view, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EbookInfoActivity.start(context, book.bookId);
			}
		});
	}
}
