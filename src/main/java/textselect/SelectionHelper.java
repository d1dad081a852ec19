package textselect;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivex.android.ILYReader.R;

/**
 * 选区上方的操作菜单：复制选中的文字
 */
public class SelectionHelper {
    private final View anchor;
    private final Activity activity;
    private PopupWindow popup;

    public SelectionHelper(View anchor, Activity activity) {
        this.anchor = anchor;
        this.activity = activity;
    }

    public void show(final TextSelectHandler handler, int x, int y) {
        dismiss();
        TextView copy = new TextView(activity);
        copy.setText(R.string.reader_select_copy);
        copy.setTextColor(Color.WHITE);
        copy.setBackgroundColor(0xcc333333);
        copy.setPadding(24, 12, 24, 12);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(null, handler.getSelectedText()));
                Toast.makeText(activity, R.string.reader_select_copied, Toast.LENGTH_SHORT).show();
                handler.setSelecting(false);
            }
        });
        popup = new PopupWindow(copy, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (anchor.getWindowToken() != null) {
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, Math.max(0, y - 120));
        }
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
