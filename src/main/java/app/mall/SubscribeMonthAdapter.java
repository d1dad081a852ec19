/*
 * Binds each BookSubjectMonth in the monthly subscription list to one layout, showing name, book
 * count, memo, end date and a picture loaded through ImageLoader.
 */
package app.mall;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.BookSubjectMonth;

import adapter.BaseBookAdapter;
import adapter.BaseViewHolder;

/*
 * 包月专区书单 Adapter
 */
public class SubscribeMonthAdapter extends BaseBookAdapter<BookSubjectMonth> {

	/**
	 * Every view type is routed to onCreateDefViewHolder, which here only delegates to the base
	 * implementation, so holder creation rests entirely on that base method.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return onCreateDefViewHolder(parent, viewType);
	}

	public SubscribeMonthAdapter() {
		super(R.layout.itemlayout_chaozhi_baoyue_subscribe, null);
	}

	@Override
	public BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
		return super.onCreateDefViewHolder(parent, viewType);
	}

	@Override
	protected void convert(BaseViewHolder helper, BookSubjectMonth item) {
		// 书单名
		helper.setText(R.id.tv_name, item.subjectName);
		// 书籍数量
		helper.setText(R.id.tv_nums, item.bookNum + "本");
		// 备注
		helper.setText(R.id.tv_remark, item.memo);
		// 终止日期
		helper.setText(R.id.tv_data, item.endDate + "到期");
		// The picture comes from subjectPic and goes into iv_pic.
		ImageView nwiv = helper.getView(R.id.iv_pic);
		ImageLoader.getInstance().displayImage(context, item.subjectPic, nwiv);
	}

}
