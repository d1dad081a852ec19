/*
 * Asks the user to accept the user agreement and privacy policy before continuing. The dialog
 * cannot be cancelled, the two policy titles in its text are links that open ProtocolActivity, and
 * only the two buttons close it. Declining dismisses it and finishes the host activity. Accepting
 * stores false under the APP_PRIVACY preference, dismisses, then runs the optional sureAction.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.ProtocolActivity;
import com.quavivex.lereader.core.text.style.StyleTextBuilder;

import app.util.PreferenceUtils;

public class PrivacyDialog extends Dialog {

    private Activity activity;
    /**
     * Optional; run after acceptance, once the dialog is dismissed.
     */
    private Runnable sureAction;

    public PrivacyDialog(@NonNull Activity activity, Runnable sureAction) {
        super(activity, R.style.rechargeDialogStyle);
        this.activity = activity;
        this.sureAction = sureAction;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        // Disables back-key and outside-touch cancellation, so a choice must be made with a
        // button.
        setCancelable(false);
        TextView contentTv = findViewById(R.id.content_tv);
        StyleTextBuilder builder = new StyleTextBuilder();
        builder.append("没画好的骄傲和打底裤");
        SpannableString spannableString = new SpannableString("《用户协议》");
        // Each link span covers the whole bracketed title. ProtocolActivity receives 0 for this
        // one and 1 for the privacy policy.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                ProtocolActivity.launch(activity, 0);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        }, 0, "《用户协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(spannableString);
        builder.append("和");
        spannableString = new SpannableString("《隐私政策》");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                ProtocolActivity.launch(activity, 1);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        }, 0, "《隐私政策》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(spannableString);
        contentTv.setText(builder);
        // Without LinkMovementMethod the ClickableSpans would render but not receive taps.
        contentTv.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Declining closes the host activity as well as the dialog.
                activity.finish();
            }
        });
        findViewById(R.id.sure_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before sureAction runs, so that action sees the updated
                // preference.
                PreferenceUtils.putPreference(activity, "APP_PRIVACY", false);
                dismiss();
                if (sureAction != null) {
                    sureAction.run();
                }
            }
        });
    }
}
