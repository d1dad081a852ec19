/*
 * Frame layout that shows one fragment at a time and leaves the fragment transaction to a
 * FragmentAdapter subclass through showPage. setCurrentItem records the position, then shows the
 * page at once if the view is attached or posts the call until it is. Saved state is a Bundle
 * holding the superclass state and the adapter's own Parcelable. On restore, the adapter's
 * currentPosition is copied back into the layout. The adapter must be set before restore for its
 * state to be applied.
 */
package com.quavivex.android.ILYReader.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 同时只显示一个Fragment的容器, 由FragmentAdapter决定显示哪个
 */
public class FragmentFrameLayout extends FrameLayout {

    /**
     * May be null; every use checks it first.
     */
    private FragmentAdapter mAdapter;

    /** 更换adapter时保留 */
    private int currentPosition = -1;

    public FragmentFrameLayout(Context context) {
        super(context);
    }

    public FragmentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFrameAdapter(FragmentAdapter adapter) {
        mAdapter = adapter;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentItem(final int position) {
        currentPosition = position;
        // Without an adapter only the position is recorded, and nothing is shown or posted.
        if (mAdapter != null && ViewCompat.isAttachedToWindow(this)) {
            mAdapter.showPage(this, position);
        } else if (mAdapter != null) {
            // 列表绑定时这一行还没附上窗口, FragmentManager找不到容器; 附上后再显示
            post(new Runnable() {
                @Override
                public void run() {
                    // Each call made before attachment posts its own runnable with its own
                    // position, so the pages are shown in call order.
                    mAdapter.showPage(FragmentFrameLayout.this, position);
                }
            });
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The keys "super" and "adapter" must match the ones read in onRestoreInstanceState.
        bundle.putParcelable("super", super.onSaveInstanceState());
        if (mAdapter != null) {
            bundle.putParcelable("adapter", mAdapter.saveState());
        }
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast relies on the state having come from onSaveInstanceState above.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        if (mAdapter != null) {
            // If no adapter state was saved, getParcelable returns null and that null is what
            // restoreState receives.
            mAdapter.restoreState(bundle.getParcelable("adapter"), getContext().getClassLoader());
            // Keeps the layout's position in step with the position the adapter restored.
            currentPosition = mAdapter.currentPosition;
        }
    }

    /**
     * Subclasses decide how showPage adds, attaches or replaces fragments. They keep
     * currentFragment and currentPosition current, because the layout reads currentPosition after
     * a restore.
     */
    public static abstract class FragmentAdapter {

        protected FragmentManager fragmentManager;

        protected Fragment currentFragment;

        protected int currentPosition = -1;

        public FragmentAdapter(FragmentManager fm) {
            fragmentManager = fm;
        }

        /**
         * The default id is the position itself, and it pairs with makeFragmentTag to name
         * fragments.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * For example, viewId 42 and id 3 give "android:switcher:42:3". This is the same tag
         * format that FragmentPagerAdapter uses.
         */
        protected String makeFragmentTag(int viewId, long id) {
            return "android:switcher:" + viewId + ":" + id;
        }

        /**
         * Hook for creating a fragment, which defaults to getFragment for the same position.
         */
        protected Fragment createFragment(int position) {
            return getFragment(position);
        }

        public abstract Fragment getFragment(int position);

        public abstract int getFragmentCount();

        public abstract void showPage(FrameLayout container, int position);

        public abstract Parcelable saveState();

        public abstract void restoreState(Parcelable state, ClassLoader loader);
    }
}
