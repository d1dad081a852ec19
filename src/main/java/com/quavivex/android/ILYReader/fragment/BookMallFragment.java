/*
 * Builds the book mall screen as a tab strip over a ViewPager with six child-fragment pages,
 * created each time the view is created. The titles array and the fragment list are paired by
 * index inside TabPagerAdapter, so their order and length must stay aligned.
 */
package com.quavivex.android.ILYReader.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivex.android.ILYReader.R;

import app.mall.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class BookMallFragment extends Fragment {

    /**
     * The inflated root is kept and returned again on later onCreateView calls instead of being
     * inflated a second time.
     */
    private View mView;

    /**
     * Tab labels in page order, where titles[i] labels fragments.get(i); a new page needs a title
     * at the same index.
     */
    private String[] titles = {"精选", "男生", "女生", "排行", "分类", "更多"};
    private List<Fragment> fragments;
    private ViewPager bookmall_pager;
    private TabLayout bookmall_tabs;
    private TabPagerAdapter mallPagerAdapter;

    public static BookMallFragment newInstance() {
        return new BookMallFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 复用已创建的视图
        if (mView == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            mView = inflater.inflate(R.layout.fragment_bookmall, container, false);
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be looked up first, because initPager dereferences both fields.
        initViews();
        initPager();
    }


    private void initViews() {
        bookmall_pager = mView.findViewById(R.id.bookmall_pager);
        bookmall_tabs = mView.findViewById(R.id.bookmall_tabs);
    }

    private void initPager() {
        fragments = new ArrayList<>();
        MallMainFragment mainFragment = new MallMainFragment();
        fragments.add(mainFragment);

        // Adds two channel pages built with the arguments 2 and 3, which fill tab positions 1 and
        // 2.
        for (int i = 2; i < 4; i++) {
            MallChannelFragment channel = new MallChannelFragment(i);
            fragments.add(channel);
        }

        MallRankFragment rankFragment = new MallRankFragment();
        fragments.add(rankFragment);

        MallSortFragment sortFragment = new MallSortFragment();
        fragments.add(sortFragment);

        MenuItem menuItem = new MenuItem();
        fragments.add(menuItem);
        // The child fragment manager makes these pages children of this fragment rather than of
        // the activity.
        mallPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        mallPagerAdapter.setTitles(titles);
        mallPagerAdapter.setFragments(fragments);
        bookmall_pager.setAdapter(mallPagerAdapter);
        // With six pages, a limit of 6 keeps every other page alive, so switching tabs does not
        // rebuild them.
        bookmall_pager.setOffscreenPageLimit(6);
        // Builds the tabs from the adapter's page titles, so it must come after setAdapter.
        bookmall_tabs.setupWithViewPager(bookmall_pager);
    }
}
