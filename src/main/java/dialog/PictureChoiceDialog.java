/*
 * Shows a full-width sheet pinned to the bottom of the screen with two choices and a cancel entry,
 * and reports which choice was tapped to an optional PictureChoiceListener. Tapping any of the
 * three entries closes the sheet, so a caller sets the listener before the user can tap.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

/**
 * 选择拍照的dialog
 */
public class PictureChoiceDialog extends Dialog implements View.OnClickListener {

    /**
     * Both option views are kept as fields so their text can be changed after onCreate has
     * inflated the layout.
     */
    TextView firstView;
    TextView secondView;

    private PictureChoiceListener listener;

    public PictureChoiceDialog(Context context) {
        super(context, R.style.bottomDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_take_picture);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        firstView = findViewById(R.id.tv_first);
        secondView = findViewById(R.id.tv_second);
        firstView.setOnClickListener(this);
        secondView.setOnClickListener(this);
        // Widening the window to MATCH_PARENT and using BOTTOM gravity turns the styled dialog
        // into an edge-to-edge bottom sheet; WRAP_CONTENT lets its height follow the three rows.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        // The cancel view has no case here, so it only reaches the dismiss below. The listener is
        // called before dismiss, so it runs while the dialog is still showing.
        switch (v.getId()) {
            case R.id.tv_first:
                if (listener != null) {
                    listener.onFirstClick(v);
                }
                break;
            case R.id.tv_second:
                if (listener != null) {
                    listener.onSecondClick(v);
                }
                break;
        }
        dismiss();
    }

    public void setListener(PictureChoiceListener listener) {
        this.listener = listener;
    }

    public interface PictureChoiceListener {
        void onFirstClick(View view);

        void onSecondClick(View view);
    }
}
