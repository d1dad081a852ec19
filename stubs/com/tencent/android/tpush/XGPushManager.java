// Stand-in for the Tencent XG push SDK: no push service here, it only logs the (un)registration; a test or a run
// hands a text message to the app with pushTextMessage, as the push service would.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class XGPushManager {

    private static final String TAG = "XGPushManager";
    static final String EXTRA_CONTENT = "content";

    public static void registerPush(Context context) {
        Log.i(TAG, "registerPush " + context.getPackageName());
    }

    public static void unregisterPush(Context context) {
        Log.i(TAG, "unregisterPush " + context.getPackageName());
    }

    /** What the push service does with a text message for this app: broadcasts it to the app's registered receiver. */
    public static void pushTextMessage(Context context, String content) {
        context.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(context.getPackageName()).putExtra(EXTRA_CONTENT, content));
    }
}
