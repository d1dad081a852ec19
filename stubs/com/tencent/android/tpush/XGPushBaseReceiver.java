// Stand-in for the Tencent XG push SDK's receiver base: the app registers a subclass in its manifest, and a
// message that the push service broadcasts to the app reaches it as onTextMessage.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(XGPushManager.EXTRA_CONTENT)));
    }

    public abstract void onTextMessage(Context context, XGPushTextMessage message);
}
