package com.quavivex.android.ILYReader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Extends LinearLayout with specific functionality
 * 
 */
public class RadioGroup extends LinearLayout { 

    /**
     * RadioGroup layout paramLayoutParams
     * 
     */
    public static class RadioGroupLayoutParams extends LinearLayout.LayoutParams {

        /**
         * Constructor
         * 
         * @param context
         *            must not be null
         * @param attrs
         */
        public RadioGroupLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Constructor
         * 
         * @param width
         * @param height
         */
        public RadioGroupLayoutParams(int width, int height) {
            super(width, height);
        }

        public RadioGroupLayoutParams(int width, int height, float weight) {
            super(width, height, weight);
        }       

        public RadioGroupLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public RadioGroupLayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
        
        
        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr,
            int heightAttr) {
            // A missing layout_width or layout_height falls back to WRAP_CONTENT instead of
            // failing.
            if (a.hasValue(widthAttr)) {
                this.width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                this.width = WRAP_CONTENT;
            }

            if (a.hasValue(heightAttr)) {
                this.height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                this.height = WRAP_CONTENT;
            }
        }
    }
    
	/** {@inheritDoc} */
    @Override
	public RadioGroupLayoutParams generateLayoutParams(AttributeSet attrs) {
		return new RadioGroupLayoutParams(getContext(), attrs);
	}
    
	/**
	 * The listener interface for receiving onCheckedChange events. The class
	 * that is interested in processing a onCheckedChange event implements this
	 * interface, and the object created with that class is registered with a
	 * component using the component's
	 * {@link RadioGroup#setOnCheckedChangeListener(OnCheckedListener)}.
	 * When the onCheckedChange event occurs, that object's appropriate method
	 * is invoked.
	 */
	public interface OnCheckedListener {

		/**
		 * Called when the checked radio button has changed.
		 * 
		 * @param group
		 *            the group in which the checked radio button has changed
		 * @param checkedId
		 *            the unique identifier of the newly checked radio button
		 */
		void onCheckedChanged(RadioGroup group, int checkedId);
	}
	
	// holds the checked id; default is none
	private int checkedId = -1;
	// tracks children radio buttons checked state
	private CompoundButton.OnCheckedChangeListener checkedChangeListener;
	// when true, checkedChangeListener discards events
	private boolean ignoreChecked = false;

	/**
	 * Notified from setCheckedId on every change, including -1 when the selection is cleared.
	 */
	private OnCheckedListener checkedListener;
	private HierarchyListener hierarchyListener;
	
	/**
	 * Instantiates a new radio group.
	 * 
	 * @param context
	 *            the context
	 */
	public RadioGroup(Context context) {
		super(context);
		// Only this constructor forces vertical orientation; the XML constructor keeps what the
		// attributes give.
		setOrientation(LinearLayout.VERTICAL);
		initListeners();
	}
	/**
	 * Instantiates a new radio group.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public RadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners();
	}

	private void initListeners() {
		checkedChangeListener = new CheckedChangeListener();
		hierarchyListener = new HierarchyListener();
        // super is called here because the override below redirects caller listeners into the
        // delegate instead of replacing this one.
        super.setOnHierarchyChangeListener(hierarchyListener);		
	}
	
    /** {@inheritDoc} */
    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        // the user listener is delegated to our pass-through listener
        hierarchyListener.delegate = listener;
    }    
    
    /** {@inheritDoc} */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // checks the appropriate radio button as requested in the XML file
        if (checkedId != -1) {
            // The flag stops the button's own check callback from re-entering while the group sets
            // it.
            ignoreChecked = true;
            setButtonChecked(checkedId, true);
            ignoreChecked = false;
            setCheckedId(checkedId);
        }
    }
    
    /** {@inheritDoc} */
    @Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// This runs before super.addView, so the button's listener is not attached yet. A
		// pre-checked button unchecks the previous one and becomes the selection. Only one level
		// of nested RadioButtons is scanned.
		if (child instanceof RadioButton) {
			RadioButton button = (RadioButton) child;
			if (button.getId() == View.NO_ID) {
				button.setId(button.hashCode());
			}
			if (button.isChecked()) {
				ignoreChecked = true;
				if (checkedId != -1) {
					// setButtonChecked finds the previous button by id, so it must still be in
					// this view's subtree.
					setButtonChecked(checkedId, false);
				}
				ignoreChecked = false;
				setCheckedId(button.getId());
			}
		} else if (child instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) child;
			for (int i = 0; i < group.getChildCount(); i++) {
				View v = group.getChildAt(i);
				if (v instanceof RadioButton) {
					setRadioButton((RadioButton) v);
				}
			}
		}
		super.addView(child, index, params);
	}
    
	private void setRadioButton(RadioButton button) {
		if (button.getId() == View.NO_ID) {
			button.setId(button.hashCode());
		}
		if (button.isChecked()) {
			ignoreChecked = true;
			if (checkedId != -1) {
				setButtonChecked(checkedId, false);
			}
			ignoreChecked = false;
			setCheckedId(button.getId());
		}
	}
    
    /**
     * <p>
     * Sets the selection to the radio button whose identifier is passed in
     * parameter. Using -1 as the selection identifier clears the selection;
     * such an operation is equivalent to invoking {@link #clearChecked()}.
     * </p>
     * 
     * @param id
     *            the unique id of the radio button to select in this group
     * 
     * @see #getCheckedRadioButtonId()
     * @see #clearChecked()
     */
    public void check(int id) {
        // don't even bother
        if (id != -1 && (id == checkedId)) {
            return;
        }

        ignoreChecked = true;
        if (checkedId != -1) {
            setButtonChecked(checkedId, false);
        }

        if (id != -1) {
            // The flag keeps CheckedChangeListener from recording and notifying; setCheckedId
            // below records and notifies once.
            setButtonChecked(id, true);
        }
        ignoreChecked = false;

        setCheckedId(id);
    }  

    private void setCheckedId(int id) {
        checkedId = id;
        if (checkedListener != null) {
        	checkedListener.onCheckedChanged(this, checkedId);
        }
    }

    private void setButtonChecked(int id, boolean checked) {
        // findViewById searches the whole subtree, which covers nested buttons. An id that is not
        // found is ignored.
        View button = findViewById(id);
        if (button != null && (button instanceof RadioButton)) {
            ((RadioButton) button).setChecked(checked);
        }
    }    
    
    /**
     * <p>
     * Returns the identifier of the selected radio button in this group. Upon
     * empty selection, the returned value is -1.
     * </p>
     * 
     * @return the unique id of the selected radio button in this group
     * 
     * @see #check(int)
     * @see #clearChecked()
     */
    public int getCheckedRadioButtonId() {
        return checkedId;
    }    

    /**
     * <p>
     * Clears the selection. When the selection is cleared, no radio button in
     * this group is selected and {@link #getCheckedRadioButtonId()} returns
     * -1.
     * </p>
     * 
     * @see #check(int)
     * @see #getCheckedRadioButtonId()
     */
    public void clearChecked() {
        check(-1);
    }

	/**
	 * Register a callback to be invoked when the checked radio button changes
	 * in this group.
	 * 
	 * @param listener
	 *            the callback to call on checked state change
	 */
	public void setOnCheckedChangeListener(OnCheckedListener listener) {
		checkedListener = listener;
	}	
	
    /** {@inheritDoc} */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof RadioGroupLayoutParams;
    }
    
    /** {@inheritDoc} */
    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new RadioGroupLayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }    
    
	private class CheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (ignoreChecked) {
				return;
			}

			// Unchecking the previous button fires this listener again; the flag makes that call
			// return early instead of recording the old id.
			ignoreChecked = true;
			if (checkedId != -1) {
				setButtonChecked(checkedId, false);
			}
			ignoreChecked = false;
			// The id is recorded without checking isChecked.
			int id = buttonView.getId();
			setCheckedId(id);
		}
	}
    
	private class HierarchyListener implements OnHierarchyChangeListener {

		private OnHierarchyChangeListener delegate;

		public void onChildViewAdded(View parent, View child) {
			// Only direct RadioButton children, or buttons one level inside a direct ViewGroup
			// child, get the group's listener.
			if (parent == RadioGroup.this && child instanceof RadioButton) {
				RadioButton button = (RadioButton) child;
				int id = button.getId();
				// generates an id if it's missing
				if (id == View.NO_ID) {
					// A button with no id gets its hashCode as one so findViewById can locate it;
					// such ids are not guaranteed unique.
					id = button.hashCode();
					button.setId(id);
				}
				button.setOnCheckedChangeListener(checkedChangeListener);
			} else if (parent == RadioGroup.this && child instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) child;
				for (int i = 0; i < group.getChildCount(); i++) {
					View v = group.getChildAt(i);
					if (v instanceof RadioButton) {
						setupButton((RadioButton) v);
					}
				}
			}

			// The caller's delegate runs after the group's own wiring.
			if (delegate != null) {
				delegate.onChildViewAdded(parent, child);
			}
		}

		private void setupButton(RadioButton button) {
			int id = button.getId();
			// generates an id if it's missing
			if (id == View.NO_ID) {
				id = button.hashCode();
				button.setId(id);
			}
			button.setOnCheckedChangeListener(checkedChangeListener);
		}

		public void onChildViewRemoved(View parent, View child) {
			// Removed buttons lose the listener and can no longer change the selection. checkedId
			// is left as it is.
			if (parent == RadioGroup.this && child instanceof RadioButton) {
				((RadioButton) child).setOnCheckedChangeListener(null);
			} else if (parent == RadioGroup.this && child instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) child;
				for (int i = 0; i < group.getChildCount(); i++) {
					View v = group.getChildAt(i);
					if (v instanceof RadioButton) {
						((RadioButton) v).setOnCheckedChangeListener(null);
					}
				}
			}

			if (delegate != null) {
				delegate.onChildViewRemoved(parent, child);
			}
		}
	}	

}
