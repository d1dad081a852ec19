/*
 * Bottom popup for buying unbought chapters. It shows the first chapter's sequence number, the
 * combined balance, and the price of a preset batch. Presets of 10, 50 and 100 chapters are priced
 * by computePrice and cached. The fourth option closes the popup and opens CatalogEditDialog,
 * which debounces a typed count by 500 ms and prices it on an AsyncTask. Both confirm paths pass
 * the comma-joined sequence numbers and the total to OnCatalogSelectedListener. show dims the
 * activity window to alpha 0.5, and the dismiss listener restores it.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.CatalogUnBuyBean;
import com.quavivex.android.ILYReader.widget.RadioGroup;

import java.util.List;

/**
 * @title 选择购买章节
 */
public class CatalogBuyPopup implements View.OnClickListener {
	private Activity activity;
	private OnCatalogSelectedListener listener;
	private PopupWindow popupWindow;
	private List<CatalogUnBuyBean> catalogs;
	/**
	 * Both balances stay 0 when a non-positive value is passed to the constructor.
	 */
	private int yuebiBalance;
	private int scoreBalance;
	private boolean showDiscount;
	private CatalogPrice selectedPrice;
	private CatalogPrice cachedPrice10;
	private CatalogPrice cachedPrice50;
	private CatalogPrice cachedPrice100;
	/**
	 * Three quarters of the screen height, shared by the popup and the edit dialog; for example,
	 * 1920 gives 1440.
	 */
	private int popupHeight;

	public CatalogBuyPopup(Activity activity, List<CatalogUnBuyBean> catalogs, int yuebi, int score, boolean showDiscount) {
		this.activity = activity;
		this.catalogs = catalogs;
		if (yuebi > 0) {
			this.yuebiBalance = yuebi;
		}
		if (score > 0) {
			this.scoreBalance = score;
		}
		this.showDiscount = showDiscount;
		popupHeight = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() * 3 / 4;
		buildPopup();
	}

	private void buildPopup() {
		popupWindow = new PopupWindow(activity);
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_ebook_buy_catalog, null);
		view.findViewById(R.id.iv_close).setOnClickListener(this);
		view.findViewById(R.id.tv_confirm).setOnClickListener(this);
		TextView catalog = view.findViewById(R.id.tv_catalog);
		TextView balance = view.findViewById(R.id.tv_balance);
		final TextView yuebiPay = view.findViewById(R.id.tv_yuebiPay);
		// catalogs must hold at least one entry here, or get(0) throws.
		String start = String.valueOf(catalogs.get(0).sequence);
		SpannableStringBuilder builder = new SpannableStringBuilder(activity.getString(R.string.catalogUnBuyStart, start));
		// The colour span starts at offset 4 and covers the number's length, so the string
		// resource must place the number at that offset.
		builder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.color_ff3b6f)), 4, 4 + start.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		catalog.setText(builder);
		// A nonzero score is added to the yuebi balance, and the label depends on whether yuebi is
		// also nonzero. For example, yuebi 30 and score 20 show 50 with yuebiScoreCount, while
		// yuebi 0 and score 20 show 20 with scoreCount.
		int total = yuebiBalance;
		if (scoreBalance != 0) {
			total += scoreBalance;
			if (yuebiBalance != 0) {
				balance.setText(formatString(R.string.yuebiScoreCount, total));
			} else {
				balance.setText(formatString(R.string.scoreCount, total));
			}
		} else {
			balance.setText(formatString(R.string.yuebiCount, yuebiBalance));
		}
		// The first option is selected by default, so a price exists before any radio change.
		selectedPrice = priceForCount(10);
		showPrice(yuebiPay, selectedPrice);
		RadioGroup radio = view.findViewById(R.id.rg_catalog);
		radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_catalog1:
					selectedPrice = priceForCount(10);
					showPrice(yuebiPay, selectedPrice);
					break;
				case R.id.rb_catalog2:
					// The second option prices 50 chapters, or 10 when the list has 10 or fewer,
					// matching the first option.
					int count = catalogs.size() <= 10 ? 10 : 50;
					selectedPrice = priceForCount(count);
					showPrice(yuebiPay, selectedPrice);
					break;
				case R.id.rb_catalog3:
					// The third option is 100 above 50 chapters, 10 at 10 or fewer, and otherwise
					// 50. For example, 30 chapters give 50, and computePrice stops after the 30th.
					count = 50;
					if (catalogs.size() > 50) {
						count = 100;
					} else if (catalogs.size() <= 10) {
						count = 10;
					}
					selectedPrice = priceForCount(count);
					showPrice(yuebiPay, selectedPrice);
					break;
				case R.id.rb_catalog4:
					// The edit dialog is an inner class, so it reads this popup's catalogs,
					// balances, listener and popupHeight.
					dismiss();
					CatalogEditDialog dialog = new CatalogEditDialog(activity);
					dialog.show();
					break;
				}
			}
		});
		popupWindow.setContentView(view);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(popupHeight);
		popupWindow.setAnimationStyle(R.style.install_dialog_anim);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Undoes the dimming applied in show, whichever path dismissed the popup.
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				lp.alpha = 1;
				activity.getWindow().setAttributes(lp);
			}
		});
	}

	private void showPrice(TextView view, CatalogPrice price) {
		String pay = formatString(R.string.yuebiCount, price.totalPrice);
		// The struck-through original total is shown only when discounts are on and the total is
		// positive. For example, an original 100 and a total 80 show a grey struck "100" followed
		// by " 80", each formatted through yuebiCount.
		if(showDiscount && price.totalPrice > 0){
			String deletePay = formatString(R.string.yuebiCount, price.originalTotal);
			SpannableStringBuilder builder = new SpannableStringBuilder(deletePay);
			builder.setSpan(new StrikethroughSpan(), 0, deletePay.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.color_57606a)), 0, deletePay.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(" ").append(pay);
			view.setText(builder);
		}else{
			view.setText(pay);
		}
	}

	private String formatString(int stringResId, Object arg) {
		return activity.getString(stringResId, arg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close:
			dismiss();
			break;
		case R.id.tv_confirm:
			// Without a listener the choice is dropped, but the popup still closes.
			if (listener != null && selectedPrice != null) {
				listener.onSelected(selectedPrice.sequenceList, selectedPrice.totalPrice);
			}
			dismiss();
			break;
		}
	}

	public void show() {
		if (popupWindow != null && !popupWindow.isShowing()) {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.alpha = 0.5f;
			activity.getWindow().setAttributes(lp);
			popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		}
	}

	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public boolean isShowing() {
		if (popupWindow != null && popupWindow.isShowing()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Counts map to buckets: up to 10 becomes 10, 11 to 50 becomes 50, and anything larger becomes
	 * 100. Each bucket is computed once and reused; the edit dialog calls computePrice directly,
	 * bypassing this cache.
	 */
	private CatalogPrice priceForCount(int count) {
		if (count <= 10) {
			if (cachedPrice10 == null) {
				cachedPrice10 = computePrice(10);
			}
			return cachedPrice10;
		} else if (count <= 50) {
			if (cachedPrice50 == null) {
				cachedPrice50 = computePrice(50);
			}
			return cachedPrice50;
		} else {
			if (cachedPrice100 == null) {
				cachedPrice100 = computePrice(100);
			}
			return cachedPrice100;
		}
	}

	/**
	 * 计算章节购买价格
	 * @param end 终点
	 */
	private CatalogPrice computePrice(int end) {
		CatalogPrice price = new CatalogPrice();
		int priceCoin = 0;
		int promotionPriceCoin = 0;
		StringBuilder builder = new StringBuilder();
		// Walks the first end entries and stops early when the list is shorter. An empty list
		// yields totals of 0 and an empty sequence string.
		for (int i = 0; i < end; i++) {
			if (i >= catalogs.size()) {
				break;
			}
			CatalogUnBuyBean bean = catalogs.get(i);
			priceCoin = bean.priceCoin;
			// A positive promotion price replaces the regular one in totalPrice, while
			// originalTotal always adds the regular price. For example, price 10 with promo 8 adds
			// 8 and 10; promo 0 adds 10 to both.
			promotionPriceCoin = bean.promotionPriceCoin > 0 ? bean.promotionPriceCoin : bean.priceCoin;
			price.totalPrice += promotionPriceCoin;
			price.originalTotal += priceCoin;
			builder.append(bean.sequence).append(",");
		}
		String seq = builder.toString();
		// Drops the trailing comma, so sequences 5, 6 and 7 become "5,6,7".
		if (seq.endsWith(",")) {
			seq = seq.substring(0, seq.length() - 1);
		}
		price.sequenceList = seq;
		return price;
	}

	public void setOnSelectedListener(OnCatalogSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Sums for one batch, plus the comma-joined sequence numbers; sequenceList starts empty so it
	 * is never null.
	 */
	private class CatalogPrice {
		int totalPrice;
		int originalTotal;
		String sequenceList = "";
	}

	public interface OnCatalogSelectedListener {
		void onSelected(String sequence, int price);
	}

	/**
	 * Lets the user type an exact chapter count and prices it asynchronously, with a 500 ms
	 * debounce between keystrokes and queries.
	 */
	private class CatalogEditDialog extends Dialog implements View.OnClickListener {
		private static final int MSG_QUERY = 1;
		private static final long DELAY_MS = 500L;
		private EditText countEdit;
		private TextView yuebiPay;
		/**
		 * The most recently requested count. AsyncTask results for any other count are treated as
		 * stale and ignored.
		 */
		private int pendingCount;
		private CatalogPrice currentPrice;
		private TextView confirmBtn;

		private Handler queryHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// obj carries the boxed count put there by scheduleQuery.
				final int count = (Integer) msg.obj;
				new AsyncTask<Void, Void, CatalogPrice>() {

					@Override
					protected void onPreExecute() {
						// Confirm is disabled while a price is computed, but only if this is still
						// the latest request and the dialog is showing.
						if (pendingCount == count) {
							if (isShowing()) {
								confirmBtn.setEnabled(false);
							}
						}
					}

					@Override
					protected CatalogPrice doInBackground(Void... params) {
						return computePrice(count);
					}

					@Override
					protected void onPostExecute(CatalogPrice price) {
						// Stale or late results are dropped, so an older count cannot overwrite
						// the price of a newer one.
						if (pendingCount == count) {
							if (isShowing()) {
								currentPrice = price;
								// A zero total keeps confirm disabled, so a count of 0 cannot be
								// confirmed.
								confirmBtn.setEnabled(currentPrice.totalPrice > 0);
								showPrice(yuebiPay, price);
							}
						}
					}
				}.execute();
			}
		};

		public CatalogEditDialog(Context context) {
			super(context, R.style.rechargeDialogStyle);
		}

		private void scheduleQuery(int count) {
			// Repeating the current count schedules nothing. Because pendingCount starts at 0, an
			// initial count of 0 triggers no query.
			if (pendingCount == count) {
				return;
			}
			pendingCount = count;
			// Removing the queued message is the debounce: of several edits within 500 ms, only
			// the last count is priced.
			queryHandler.removeMessages(MSG_QUERY);
			queryHandler.sendMessageDelayed(queryHandler.obtainMessage(MSG_QUERY, pendingCount), DELAY_MS);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_ebook_buy_edit);
			findViewById(R.id.iv_close).setOnClickListener(this);
			confirmBtn = findViewById(R.id.tv_confirm);
			confirmBtn.setOnClickListener(this);
			countEdit = findViewById(R.id.et_catalog);
			TextView balance = findViewById(R.id.tv_balance);
			yuebiPay = findViewById(R.id.tv_yuebiPay);
			final TextView catalogLeft = findViewById(R.id.tv_catalogLeft);
			int total = yuebiBalance;
			if (scoreBalance != 0) {
				total += scoreBalance;
				if (yuebiBalance != 0) {
					balance.setText(formatString(R.string.yuebiScoreCount, total));
				} else {
					balance.setText(formatString(R.string.scoreCount, total));
				}
			} else {
				balance.setText(formatString(R.string.yuebiCount, yuebiBalance));
			}
			catalogLeft.setText(formatString(R.string.catalogLeft, catalogs.size()));
			countEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					int count = readCount();
					// A count above the list size is replaced by the maximum. setText fires
					// afterTextChanged again with the capped value, which then schedules. For
					// example, typing 150 with 120 chapters becomes "120", then a query for 120.
					if (count > catalogs.size()) {
						String value = String.valueOf(catalogs.size());
						countEdit.setText(value);
						countEdit.setSelection(value.length());
					} else {
						scheduleQuery(count);
						// Shows how many chapters remain beyond the typed count.
						catalogLeft.setText(formatString(R.string.catalogLeft, catalogs.size() - count));
					}
				}
			});
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
			// Same height as the popup, anchored to the bottom at full width.
			lp.height = popupHeight;
			lp.gravity = Gravity.BOTTOM;

			getWindow().setAttributes(lp);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_close:
				dismiss();
				break;
			case R.id.tv_confirm:
				// currentPrice is null until the first query completes; confirming before then
				// only closes the dialog.
				if (listener != null && currentPrice != null) {
					listener.onSelected(currentPrice.sequenceList, currentPrice.totalPrice);
				}
				dismiss();
				break;
			}
		}

		/**
		 * Empty or non-numeric text parses to 0 instead of throwing.
		 */
		private int readCount() {
			int count = 0;
			try {
				count = Integer.parseInt(countEdit.getText().toString().trim());
			} catch (Exception e) {
			}
			return count;
		}
	}
}
