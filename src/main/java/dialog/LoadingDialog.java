/*
 * Shows a modal loading indicator with an optional message. The user cannot dismiss it by touching
 * outside or pressing back, so the code that showed it has to dismiss it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

import app.util.StringUtils;

public class LoadingDialog extends Dialog {
    String message;

    public LoadingDialog(Context context) {
        super(context, R.style.publicDialogStyle);
    }

    public LoadingDialog(Context context, String message) {
        super(context, R.style.publicDialogStyle);

        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);

        TextView tv_message = findViewById(R.id.tv_message);
        // A null or blank message leaves the layout's own text in place.
        if (!StringUtils.isBlank(message)) {
            tv_message.setText(message);
        }
        getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_white);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the dialog open until it is dismissed in code.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
