/*
 * Supplies grid cells for a list of BookInfo, each cell inflated from one of three recommend
 * layouts chosen by the style field. The owner builds it with a context and list, then chains
 * setStyle and setMaxCount before handing it to a GridView. getCount caps how many cells the grid
 * asks for, and getView binds the name, the optional type and intro text, and the cover image for
 * each position.
 */
package app.mall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.BookInfo;

import java.util.List;

/**
 * 书籍宫格适配，推荐
 * 
 */
public class BookGridAdapter extends BaseAdapter {
	public static final int STYLE_DEFAULT = 1;
	public static final int STYLE_SECOND = 2;
	public static final int STYLE_THIRD = 3;

	/**
	 * Zero or a negative value means no cap; a positive value limits the cell count without
	 * trimming the list.
	 */
	private int maxCount;// 最大数据不填就是原始数据
	private int style = STYLE_DEFAULT;// 默认第一个

	private Context context;
	private List<BookInfo> books;

	public BookGridAdapter(Context context, List<BookInfo> books) {
		this.context = context;
		this.books = books;
	}

	/**
	 * 使用推荐的方式
	 * 
	 * @param style
	 *            1、2 或 3
	 */
	public BookGridAdapter setStyle(int style) {
		this.style = style;
		return this;
	}

	/**
	 * 控制显示数量
	 */
	public BookGridAdapter setMaxCount(int count) {
		maxCount = count;
		return this;
	}

	@Override
	public int getCount() {
		// Takes the smaller of cap and list size, e.g. cap 5 with 3 books gives 3, and cap 5 with
		// 12 books gives 5.
		if (maxCount > 0) {
			return Math.min(maxCount, books.size());
		} else {
			return books.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookInfo rInfo = books.get(position);

		ViewHolder holder = new ViewHolder();
		View view = null;
		LayoutInflater inflater = LayoutInflater.from(context);
		// Styles 2 and 3 have their own layouts; 1 or any other value falls back to
		// recommend_book_view.
		if (style == BookGridAdapter.STYLE_SECOND) {
			view = inflater.inflate(R.layout.recommend_book_view2, null);
		} else if (style == BookGridAdapter.STYLE_THIRD) {
			view = inflater.inflate(R.layout.recommend_book_view3, null);
		} else {
			view = inflater.inflate(R.layout.recommend_book_view, null);
		}

		// Only the type and desc views are null-checked below, so every layout must contain
		// tv_banner_book while the other two text views may be absent.
		holder.coverView = view.findViewById(R.id.iv_banner_book);
		holder.nameView = view.findViewById(R.id.tv_banner_book);
		holder.typeView = view.findViewById(R.id.tv_banner_type);
		holder.descView = view.findViewById(R.id.tv_banner_desc);
		view.setTag(holder);

		holder.nameView.setText(rInfo.bookName);
		if (holder.typeView != null) {
			holder.typeView.setText(rInfo.bookType);
		}
		if (holder.descView != null) {
			holder.descView.setText(rInfo.introduce);
		}
		ImageLoader.getInstance().displayImage(context, rInfo.coverPath, holder.coverView);
		return view;
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions themselves.
		return position;
	}

	private static class ViewHolder {
		TextView nameView;
		TextView typeView;
		TextView descView;
		ImageView coverView;
	}
}
