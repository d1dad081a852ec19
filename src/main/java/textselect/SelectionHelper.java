/*
 * Builds a popup bar of two text entries at a given point. One entry copies the
 * TextSelectHandler's selected text to the clipboard and ends the selection. The other opens a
 * dialog whose input is passed to handler.addNote. Each show call first dismisses any earlier
 * popup, so at most one bar is held. dismiss clears the reference, so calling it again does
 * nothing.
 */
package textselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivex.android.ILYReader.R;

/**
 * 选区上方的操作菜单：复制选中的文字，或写成笔记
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
        // Dismissing first keeps the previous PopupWindow from staying on screen after this field
        // is overwritten.
        dismiss();
        LinearLayout bar = new LinearLayout(activity);
        bar.addView(item(R.string.reader_select_copy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(null, handler.getSelectedText()));
                Toast.makeText(activity, R.string.reader_select_copied, Toast.LENGTH_SHORT).show();
                // Ending the selection clears the handler's state, and the handler's clear also
                // dismisses this popup.
                handler.setSelecting(false);
            }
        }));
        // 笔记：写下批注，选区存为书摘
        bar.addView(item(R.string.reader_select_note, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText input = new EditText(activity);
                new AlertDialog.Builder(activity).setTitle(R.string.reader_select_note).setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the OK button passes the typed note on. Closing the dialog
                                // any other way leaves the selection as it is.
                                handler.addNote(activity, input.getText().toString());
                            }
                        }).show();
            }
        }));
        popup = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is only shown while the anchor has a window token, that is, while it is
        // attached. Either way the PopupWindow is kept, so a later dismiss still finds it.
        if (anchor.getWindowToken() != null) {
            // The bar is raised 120 pixels above the touch point and clamped at the top edge. For
            // example, y = 500 places it at 380, and y = 80 places it at 0.
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, Math.max(0, y - 120));
        }
    }

    /**
     * Creates one white-on-dark-gray entry; the padding values are raw pixels.
     */
    private TextView item(int text, View.OnClickListener listener) {
        TextView item = new TextView(activity);
        item.setText(text);
        item.setTextColor(Color.WHITE);
        item.setBackgroundColor(0xcc333333);
        item.setPadding(24, 12, 24, 12);
        item.setOnClickListener(listener);
        return item;
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
