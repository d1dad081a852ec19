/*
 * Callbacks for VIP launch, forwarding action clicks, and ad click or close.
 */
package com.quavivex.android.ILYReader.widget;

public interface ReaderAdViewListener {

    void openVip();

    void performCreativeClick();

    void onAdClicked();

    void onAdClosed();
}
