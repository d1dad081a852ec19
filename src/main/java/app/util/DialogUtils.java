package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 发起请求前的界面准备：收起软键盘。加载框由各界面在请求回调里显示和关闭，这里不另开对话框
 */
public final class DialogUtils {

    private DialogUtils() {}

    public static void show(Context context) {
        hideSoftInput(context);
    }

    public static void prepare(Context context) {
        hideSoftInput(context);
    }

    public static void showLoading(Context context) {
        hideSoftInput(context);
    }

    public static void showProgress(Context context) {
        hideSoftInput(context);
    }

    public static void hideSoftInput(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        View focus = ((Activity) context).getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
