// Stand-in for the Tencent XG push SDK's text (pass-through) message, as handed to XGPushBaseReceiver.
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private final String content;

    XGPushTextMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
