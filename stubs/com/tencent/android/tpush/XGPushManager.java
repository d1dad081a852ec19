// Stand-in for the Tencent XG push SDK: no push service here, it only logs the (un)registration.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushManager {

    private static final String TAG = "XGPushManager";

    public static void registerPush(Context context) {
        Log.i(TAG, "registerPush " + context.getPackageName());
    }

    public static void unregisterPush(Context context) {
        Log.i(TAG, "unregisterPush " + context.getPackageName());
    }
}
