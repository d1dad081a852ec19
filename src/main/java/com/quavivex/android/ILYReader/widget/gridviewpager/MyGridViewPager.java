/*
 * Stacks a height-wrapping ViewPager above a row of dot indicators. setDataAdapter wraps a
 * GridPagerItemAdapter in a PagerAdapter that builds one GridView per page on demand. The dots are
 * rebuilt by both setters and by every page change. Dots appear only once the drawables and the
 * adapter are both set and there are at least two pages, so the setters can be called in either
 * order. Each setter returns this for chaining.
 */
package com.quavivex.android.ILYReader.widget.gridviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 分页的宫格: 每页一个GridView, 下方圆点指示当前页
 */
public class MyGridViewPager extends LinearLayout {

    private final ViewPager viewPager;
    private final LinearLayout indicatorLayout;
    /**
     * Null until setIndicatorDrawables is called, and while it is null no dots are shown.
     */
    private int[] indicatorDrawables;

    public MyGridViewPager(Context context) {
        this(context, null);
    }

    public MyGridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        viewPager = new WrapHeightViewPager(context);
        // View-state saving skips views without an id, so the pager gets a generated one.
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        indicatorLayout = new LinearLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        addView(indicatorLayout, lp);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicators(position);
            }
        });
    }

    public <T> MyGridViewPager setDataAdapter(final GridPagerItemAdapter<T> adapter) {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The count is read from the adapter on every call, so it follows the adapter's
                // list size.
                return adapter.getPageCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the GridView itself as the page key, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int pageIndex) {
                // A new GridView and page adapter are built each time a page is instantiated.
                // Pages that destroyItem removes lose their views and are rebuilt when shown
                // again.
                GridView gridView = new GridView(container.getContext());
                gridView.setNumColumns(adapter.columns);
                gridView.setAdapter(adapter.createPageAdapter(adapter.getPageItems(pageIndex), pageIndex));
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The GridView reports a position within its page. The pageIndex captured
                        // here lets the handler compute the overall index as pageIndex * rows *
                        // columns + position.
                        adapter.onItemClick(parent, view, position, id, pageIndex);
                    }
                });
                container.addView(gridView);
                return gridView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Rebuilds the dots for the new page count, highlighting the pager's current item.
        updateIndicators(viewPager.getCurrentItem());
        return this;
    }

    /**
     * [0]普通圆点, [1]当前页圆点
     */
    public MyGridViewPager setIndicatorDrawables(int[] drawables) {
        indicatorDrawables = drawables;
        updateIndicators(viewPager.getCurrentItem());
        return this;
    }

    private void updateIndicators(int current) {
        // All dots are removed first, so even when the checks below return early, no stale dots
        // remain.
        indicatorLayout.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // A single page, or no pages at all, shows no dots.
        if (indicatorDrawables == null || adapter == null || adapter.getCount() < 2) {
            return;
        }
        // 3 dp of margin on every side, for example 9 px at density 3, leaves 6 dp between
        // neighbouring dots.
        int margin = (int) (3 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView dot = new ImageView(getContext());
            // Example: with three pages and current item 1, the dots use drawables [0], [1], [0].
            dot.setImageResource(indicatorDrawables[i == current ? 1 : 0]);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, margin, margin, margin);
            indicatorLayout.addView(dot, lp);
        }
    }

    /** 高度取最高的一页 */
    private static class WrapHeightViewPager extends ViewPager {
        WrapHeightViewPager(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The first pass lets ViewPager size itself and populate its pages, so the page
            // children exist to be measured.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int height = 0;
            // This AT_MOST spec is far larger than any real height, so each page reports its
            // natural height.
            int childHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Only pages currently held as children are measured, so the height follows the
                // tallest loaded page, not every page in the adapter.
                child.measure(widthMeasureSpec, childHeightSpec);
                height = Math.max(height, child.getMeasuredHeight());
            }
            // Measuring again with an EXACTLY spec fixes the pager at that height. With no
            // children the height becomes 0.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
