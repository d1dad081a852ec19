/*
 * A RelativeLayout that keeps a checked flag and pushes each change down to every direct child
 * that is Checkable. While checked it merges state_checked into its drawable state and copies the
 * flag into accessibility events.
 */
package com.quavivex.android.ILYReader.reader.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckedRelativeLayout extends RelativeLayout implements Checkable {

	/**
	 * This array is merged into the drawable state whenever checked is true.
	 */
	private static final int[] CHECKED_STATE_SET = {
	    android.R.attr.state_checked
	};

	private boolean checked;

	public CheckedRelativeLayout(Context context) {
		super(context);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Repeating the current value is a no-op, and grandchildren are not visited.
		if(this.checked != checked){
			this.checked = checked;
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				if(child instanceof Checkable){
					((Checkable) child).setChecked(this.checked);
				}
			}
			// Rebuilds the drawable state so that selectors react to the change.
			refreshDrawableState();
		}
	}
	
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Add the checked state
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // The state_checked entry fits into the one extra slot requested from the superclass.
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
    
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // The checked flag is added only when the superclass left the event unconsumed, and the
        // superclass result is passed through unchanged.
        if (!super.dispatchPopulateAccessibilityEvent(event)) {
            event.setChecked(checked);
            return false;
        } else {
            return true;
        }
    }

}
