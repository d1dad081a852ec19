/*
 * Shows the fixed sign-in success layout in the shared public dialog style; it holds no state and
 * attaches no listeners.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.quavivex.android.ILYReader.R;

/**
 * 签到页面
 */
public class SignSuccessDialog extends Dialog {

    public SignSuccessDialog(Context context) {
        super(context, R.style.publicDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_sign_success);
    }

}
