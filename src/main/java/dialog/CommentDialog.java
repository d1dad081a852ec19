/*
 * Collects a star rating and a text comment. Submit is enabled only when the rating is at least 1
 * and the trimmed text is non-empty, and both the rating and text listeners recheck this. On
 * submit, the listener receives the trimmed text and the rating doubled as an integer. The dialog
 * does not close itself after submitting.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

public class CommentDialog extends Dialog implements View.OnClickListener{

	RatingBar ratingBar;
	EditText commentInput;
	TextView submitButton;
	private OnCommentSubmitListener listener;
	
	public CommentDialog(Context context) {
		super(context, R.style.publicDialogStyle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_bookinfo_comment);
		findViewById(R.id.iv_close).setOnClickListener(this);
		ratingBar = findViewById(R.id.rb_score);
		commentInput = findViewById(R.id.et_comment);
		submitButton = findViewById(R.id.tv_comment);
		submitButton.setOnClickListener(this);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				String content = commentInput.getText().toString().trim();
				// Both conditions are rechecked on every change because either control may be
				// changed last.
				submitButton.setEnabled(rating >= 1 && !TextUtils.isEmpty(content));
			}
		});
		commentInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				submitButton.setEnabled(ratingBar.getRating() >= 1 && !TextUtils.isEmpty(s.toString().trim()));
			}
		});
		int screenWidth = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The dialog takes 90% of the screen width, so a 1080-pixel screen gives 972.
		lp.width = screenWidth * 9 / 10;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.verticalMargin = 0;
		
		getWindow().setAttributes(lp);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_white);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close:
			// cancel() rather than dismiss(), so any OnCancelListener set on the dialog also runs.
			cancel();
			break;
		case R.id.tv_comment:
			if (listener != null) {
				// The rating is doubled and truncated, so 3.5 stars give 7 and 4 stars give 8.
				int score = (int) (ratingBar.getRating() * 2);
				listener.onSubmit(commentInput.getText().toString().trim(), score);
			}
			// The dialog stays open after submitting; closing it is left to the caller.
			break;
		}
	}

	public void setOnCommentSubmitListener(OnCommentSubmitListener listener) {
		this.listener = listener;
	}
	
	public interface OnCommentSubmitListener {
		void onSubmit(String comment, int score);
	}
}
