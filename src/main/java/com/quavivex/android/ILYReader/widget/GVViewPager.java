/*
 * Shows books as swipeable pages of up to four covers, with one indicator dot per page. setBooks
 * stores the list, derives pageCount, rebuilds the dots and then creates a BookPagerAdapter, whose
 * constructor reads pageCount, so the count must be set first. Each page is a GridView backed by a
 * BookAdapter, and tapping a cover opens that book's detail screen by bookId. A page-change
 * listener keeps the focused dot on the current page.
 */
package com.quavivex.android.ILYReader.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.EbookInfoActivity;
import com.quavivex.android.ILYReader.bean.BookInfo;

import java.util.ArrayList;
import java.util.List;

public class GVViewPager extends RelativeLayout {

	GridView gridView;
	ArrayList<BookInfo> books = new ArrayList<BookInfo>();
	int pageCount = 0;
	private Context context;
	private BookPagerAdapter pagerAdapter;
	private int currentPage;
	ViewPager viewPager;
	LinearLayout indicatorLayout;
	private boolean embedToBookCity = false;

	public GVViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = View.inflate(context, R.layout.gvvp_layout, this);
		viewPager = view.findViewById(R.id.vp_container);
		indicatorLayout = view.findViewById(R.id.ll_points);
		this.context = context;
	}

	public void setIsEmbedToBookCity(boolean isEmbed) {
		embedToBookCity = isEmbed;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch entering this layout first moves focus to the pager, then is dispatched
		// normally.
		if (viewPager != null) {
			if (!viewPager.isFocused()) {
				viewPager.requestFocus();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public boolean getIsEmbedToBookCity() {
		return embedToBookCity;
	}

	/**
	 * 设置滚动标签的样式
	 */
	private void updateIndicators() {
		// Old dots are removed so a repeated setBooks call replaces them rather than appending;
		// the first new dot starts focused to match page 0.
		if (indicatorLayout.getChildCount() != 0) {
			indicatorLayout.removeAllViews();
		}
		for (int i = 0; i < pageCount; i++) {
			ImageView pointImg = new ImageView(context);
			pointImg.setPadding(6, 0, 6, 0);
			if (i == 0)
				pointImg.setImageResource(R.drawable.icon_indicator_focused);
			else
				pointImg.setImageResource(R.drawable.icon_indicator);
			indicatorLayout.addView(pointImg);
		}
	}

	private void initPager() {
		viewPager.setAdapter(new BookPagerAdapter(books));
	}

	public void setBooks(ArrayList<BookInfo> books, Boolean recommendsVisibility) {
		if (books != null && books.size() > 0) {
			this.books = books;
			// Rounds up so a partial last page still gets a page: 10 books give 10 / 4 + 1 = 3
			// pages, 8 books give exactly 2.
			if (books.size() % BookPagerAdapter.PER_PAGE == 0) {
				pageCount = books.size() / BookPagerAdapter.PER_PAGE;
			} else {
				pageCount = books.size() / BookPagerAdapter.PER_PAGE + 1;
			}
			updateIndicators();
			initPager();
			ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					// The dot whose index equals the selected position gets the focused icon, and
					// every other dot gets the plain one.
					for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
						currentPage = position;
						ImageView imageView = (ImageView)indicatorLayout.getChildAt(i);
						if (i == position)
							imageView.setImageResource(R.drawable.icon_indicator_focused);
						else
							imageView.setImageResource(R.drawable.icon_indicator);
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					// Asks the pager's parents not to intercept touches while a page scrolls, so
					// an enclosing scrollable view does not take over the swipe.
					viewPager.requestDisallowInterceptTouchEvent(true);
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			};
			viewPager.setOnPageChangeListener(listener);
		} else {
			// A null or empty list hides the widget regardless of the caller's flag and leaves any
			// earlier pages and dots unchanged.
			recommendsVisibility = false;
		}

		if (recommendsVisibility) {
			this.setVisibility(View.VISIBLE);
		} else {
			this.setVisibility(View.GONE);
		}
	}

	class BookPagerAdapter extends PagerAdapter {

		/**
		 * Matches the grid's four columns, so each page is one row.
		 */
		public static final int PER_PAGE = 4;
		List<View> pages = new ArrayList<View>();
		/**
		 * 1-based page number advanced once per page in fillPages: page p takes books (p - 1) * 4
		 * to (p - 1) * 4 + 3, so page 3 of 10 books takes indices 8 and 9 and then stops at the
		 * list end.
		 */
		int pageIndex = 1;

		public BookPagerAdapter(ArrayList<BookInfo> books) {
			fillPages(books);
		}

		/**
		 * All pages are built once, in the constructor; the pager afterwards only attaches and
		 * detaches these same views.
		 */
		private void fillPages(ArrayList<BookInfo> books) {
			for (int i = 0; i < pageCount; i++) {
				GridView sigleGridView = new GridView(getContext());
				sigleGridView.setNumColumns(4);
				final ArrayList<BookInfo> pageBooks = new ArrayList<BookInfo>();
				for (int j = 0; j < PER_PAGE; j++) {
					int currentPos = (pageIndex - 1) * PER_PAGE + j;
					if (currentPos >= 0 && currentPos < books.size()) {
						pageBooks.add(books.get(currentPos));
					} else {
						break;
					}
				}
				pageIndex++;
				sigleGridView.setAdapter(new BookAdapter(pageBooks));
				pages.add(sigleGridView);
				sigleGridView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// position indexes this page's own list, not the full book list.
								BookInfo bookInfo = pageBooks.get(position);
								EbookInfoActivity.start(context,
										bookInfo.bookId);
							}
						});
			}
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view stays in pages so instantiateItem can re-add it later.
			container.removeView(pages.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page view itself is the key object, which is why isViewFromObject compares by
			// identity.
			container.addView(pages.get(position), 0);
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	class BookAdapter extends BaseAdapter {

		ArrayList<BookInfo> books = new ArrayList<BookInfo>();

		public BookAdapter(ArrayList<BookInfo> arrayList) {
			books = arrayList;
		}

		@Override
		public int getCount() {
			return books.size();
		}

		@Override
		public Object getItem(int position) {
			return books.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled cell is given; reused cells get their cover and name
			// overwritten below.
			if (convertView == null) {
				convertView = View.inflate(getContext(),
						R.layout.recommend_book_view, null);
			}
			ImageView coverView = convertView
					.findViewById(R.id.iv_banner_book);
			TextView nameView = convertView
					.findViewById(R.id.tv_banner_book);
			// 加载封面图片
			ImageLoader.getInstances().asyncGetBitmap(getContext(),
					books.get(position).coverPath, coverView);
			nameView.setText(books.get(position).bookName);
			return convertView;
		}
	}
}
