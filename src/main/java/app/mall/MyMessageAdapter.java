/*
 * Binds each MyMessageBean to itemlayout_my_message as title, content and creation time text,
 * starting from null data supplied later.
 */
package app.mall;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.MyMessageBean;

import adapter.BaseBookAdapter;
import adapter.BaseViewHolder;

public class MyMessageAdapter extends BaseBookAdapter<MyMessageBean> {

	public MyMessageAdapter() {
		super(R.layout.itemlayout_my_message, null);
	}

	@Override
	protected void convert(BaseViewHolder helper, MyMessageBean item) {
			helper.setText(R.id.tv_msg_title, item.msgTitle);
			helper.setText(R.id.tv_msg_content, item.msgContent);
			helper.setText(R.id.tv_msg_time, item.createTime);
	}

}
