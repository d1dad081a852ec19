/*
 * Shows a short toast with the message, skipping null or empty text.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {

	public static void showToast(Context context, String msg){
		if(TextUtils.isEmpty(msg)){
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
