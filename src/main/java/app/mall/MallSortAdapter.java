/*
 * Renders a sectioned list of MallSortSection items: header rows show the section header text, and
 * ordinary rows show the wrapped SortBean name.
 */
package app.mall;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.MallSortSection;
import com.quavivex.android.ILYReader.bean.SortBean;

import adapter.BaseSectionAdapter;
import adapter.BaseViewHolder;

public class MallSortAdapter extends BaseSectionAdapter<MallSortSection> {

	public MallSortAdapter(int layoutResId, int sectionHeadResId) {
		super(layoutResId, sectionHeadResId, null);
	}

	@Override
	protected void convertHeader(BaseViewHolder helper, MallSortSection item) {
		helper.setText(R.id.tv_sort_head, item.header);
	}

	@Override
	protected void convert(BaseViewHolder helper, MallSortSection item) {
		SortBean bean = item.t;
		// Visibility is set in both branches so a reused row never keeps the state of a previous
		// bean; an empty placeholder bean hides the name but still receives its text.
		if (bean.isempty) {
			helper.setVisible(R.id.tv_sort_name, false);
		} else {
			helper.setVisible(R.id.tv_sort_name, true);
		}
		helper.setText(R.id.tv_sort_name, bean.name);
	}

}
