/*
 * Shows three record lists (tips, monthly tickets and flowers) as tabs over a ViewPager, with each
 * page a RewardRecordFragment created with type 1, 2 or 3. A custom action bar carries a back icon
 * and a title that follows the selected page.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.fragment.RewardRecordFragment;

import app.util.StatusBarUtils;

public class RewardRecordsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Kept as a field so the page listener can change it.
     */
    private TextView tv_title;
    public static void launch(Context context) {
        Intent intent = new Intent(context, RewardRecordsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_record);
        StatusBarUtils.setStatusBarColorWithAlpha(this, 0xffffffff,100);
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Shows only the custom view, so the inflated layout replaces the default title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View actionbarView = View.inflate(this, R.layout.base_actionbar_all, null);
        actionbarView.findViewById(R.id.iv_return).setOnClickListener(this);
        tv_title = actionbarView.findViewById(R.id.tv_title);
        tv_title.setText("打赏记录");
        actionBar.setCustomView(actionbarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        ViewPager viewPager = findViewById(R.id.vp_reward);
        // With only three pages, a limit of 3 keeps every page's fragment alive while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new RewardPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = findViewById(R.id.pager_tabs);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                // Position 0 falls into default. The title set above already matches page 0,
                // because no selection event fires for the first page.
                switch (position){
                    case 1:
                        tv_title.setText("月票记录");
                        break;
                    case 2:
                        tv_title.setText("鲜花记录");
                        break;
                    default:
                        tv_title.setText("打赏记录");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    private class RewardPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The order sets page positions: 0 tips, 1 monthly tickets, 2 flowers.
         */
        private String[] titles = new String[]{"打赏", "月票", "鲜花"};

        public RewardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Each position maps to a record type one higher: position 0 gives type 1, 1 gives 2,
            // and 2 gives 3.
            Fragment fragment = null;
            switch (position){
                case 1:
                    fragment = RewardRecordFragment.newInstance(2);
                    break;
                case 2:
                    fragment = RewardRecordFragment.newInstance(3);
                    break;
                default:
                    fragment = RewardRecordFragment.newInstance(1);
                    break;
            }
            return fragment;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is wired to this listener.
        if(v.getId() == R.id.iv_return){
            finish();
        }
    }
}
