/*
 * Scales the text size by a fixed proportion in both measuring and drawing, so layout and
 * rendering agree. It writes itself to a Parcel, and reads itself back, as a single float.
 */
package com.quavivex.lereader.core.text.style;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class RelativeSizeSpan extends MetricAffectingSpan implements ParcelableSpan {

    private static final String TAG = "RELATIVE_SIZE_SPAN";
    private final float mProportion;

    public RelativeSizeSpan(float proportion) {
        mProportion = proportion;
    }

    public RelativeSizeSpan(Parcel src) {
        // Reads the one float writeToParcel writes, so both must stay in the same order.
        mProportion = src.readFloat();
    }

    public int getSpanTypeId() {
        // Derived from the tag string's hash, so every instance shares the same id.
        return TAG.hashCode();
    }

    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mProportion);
    }

    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }

    public float getProportion() {
        return mProportion;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Example: a 20 px size with proportion 1.5 becomes 30 px.
        ds.setTextSize(ds.getTextSize() * mProportion);
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
        ds.setTextSize(ds.getTextSize() * mProportion);
    }
}
