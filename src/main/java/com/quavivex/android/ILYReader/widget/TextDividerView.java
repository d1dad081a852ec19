/*
 * Draws a horizontal line across the view with a centered text label over it, and the label's
 * background color masks the line behind the text. The label is a TextView with no parent: it is
 * measured once, laid out at the origin by hand and drawn onto the canvas in onDraw. The view's
 * height is the label's measured height.
 */
package com.quavivex.android.ILYReader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

public class TextDividerView extends View {
    Paint linePaint;
    TextView label;

    boolean measured;

    public TextDividerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public TextDividerView(Context context) {
        super(context);
        initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // Default label, used when there is no attribute or it is empty.
        String text = "分割线";
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextDividerView);
            // Index 0 is the first attribute in the TextDividerView styleable.
            String t = ta.getString(0);
            if (!TextUtils.isEmpty(t)) text = t;
            ta.recycle();
        }
        label = new TextView(context);
        label.setText(text);
        label.setTextColor(getResources().getColor(R.color.color_c1cdd6));
        label.setBackgroundColor(getResources().getColor(R.color.bg_background));
        label.setPadding(10, 0, 10, 0);

        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.color_c1cdd6));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(getResources().getDimensionPixelOffset(R.dimen.size_01dp));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The label is measured only once, so later text changes would not resize it; UNSPECIFIED
        // lets it take its natural size.
        if (!measured) {
            int wrapSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            label.measure(wrapSpec, wrapSpec);
            measured = true;
        }
        // Width is the parent spec's size whatever its mode; height comes from the label alone.
        setMeasuredDimension(widthSize, label.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The label has no parent, so it has to be laid out by hand before draw can use its width.
        label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        // The division is done in integers before the result becomes a float.
        float y = (getHeight() - top - bottom) / 2;
        canvas.drawLine(left, y, getWidth() - right, y, linePaint);

        // Centers the label between the paddings: a width of 400, no padding and an 80 px label
        // give 160.
        int labelLeft = (getWidth() + left - right - label.getWidth()) / 2;
        canvas.save();
        canvas.translate(labelLeft, 0);
        label.draw(canvas);
        canvas.restore();
    }
}
