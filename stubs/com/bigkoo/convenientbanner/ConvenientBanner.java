// Stand-in for the ConvenientBanner library: a paged banner with dot indicators, tap callback and timed auto-paging.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import holder.BannerHolder;
import holder.BannerHolderCreator;
import listener.OnBannerClickListener;

public class ConvenientBanner<T> extends FrameLayout {

    private final ViewPager viewPager;
    private final LinearLayout indicatorLayout;
    private List<T> data;
    private int[] indicatorDrawables;
    private OnBannerClickListener clickListener;
    private long turningTime;
    private boolean turning;

    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            if (turning && data != null && data.size() > 1) {
                // At the last page this wraps back to item 0 with a plain setCurrentItem, so the
                // pager scrolls back across every page, unlike the real banner, which keeps paging
                // forward in an endless loop.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % data.size());
                postDelayed(this, turningTime);
            }
        }
    };

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorLayout = new LinearLayout(context);
        addView(indicatorLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicators();
            }
        });
    }

    public ConvenientBanner setPages(final BannerHolderCreator creator, final List<T> data) {
        this.data = data;
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            @SuppressWarnings("unchecked")
            public Object instantiateItem(ViewGroup container, final int position) {
                BannerHolder<T> holder = (BannerHolder<T>) creator.createHolder();
                View view = holder.createView(container.getContext());
                holder.bindData(container.getContext(), position, data.get(position));
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onBannerClick(position);
                        }
                    }
                });
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        updateIndicators();
        return this;
    }

    /**
     * [0]普通圆点, [1]当前页圆点
     */
    public ConvenientBanner setPageIndicator(int[] drawables) {
        indicatorDrawables = drawables;
        updateIndicators();
        return this;
    }

    public ConvenientBanner setOnItemClickListener(OnBannerClickListener listener) {
        clickListener = listener;
        return this;
    }

    /**
     * A touch does not pause turning here, whereas the real banner stops turning while a finger is
     * down and starts again on release.
     */
    public ConvenientBanner startTurning(long time) {
        stopTurning();
        turningTime = time;
        turning = true;
        postDelayed(turnTask, time);
        return this;
    }

    public void stopTurning() {
        turning = false;
        removeCallbacks(turnTask);
    }

    private void updateIndicators() {
        indicatorLayout.removeAllViews();
        if (indicatorDrawables == null || data == null) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(indicatorDrawables[i == viewPager.getCurrentItem() ? 1 : 0]);
            dot.setPadding(6, 6, 6, 6);
            indicatorLayout.addView(dot);
        }
    }
}
