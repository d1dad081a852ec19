/*
 * Runs the app's entry screen and a three-page guide. In guide mode it builds a ViewPager in code,
 * and SplashPagerAdapter fills each page from three parallel arrays indexed by page position. The
 * page count comes from splashRes, so splashRes2 and descripts need at least as many entries. Each
 * page's continue button moves to the next page, and on the last page it leaves the guide, as the
 * skip button does on every page.
 */
package com.quavivex.android.ILYReader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.widget.BannerIndicator;

/**
 * Started by the launcher, onCreate forwards to WelcomeActivity and finishes. Started with launch
 * false (the settings' guide), it shows the guide pages instead.
 */
public class SplashActivity extends Activity {

    private Context context;
    private boolean launch;

    private BannerIndicator tip_banner;
    private ViewPager vp_splash;
    private LayoutInflater inflater;
    private int[] splashRes = {R.drawable.splash1, R.drawable.splash2, R.drawable.splash3};
    private int[] splashRes2 = {R.drawable.splash_sign, R.drawable.splash_gift, R.drawable.splash_recomm};
    /**
     * Each entry holds a title and a two-line description for the page with the same index.
     */
    private String[][] descripts = {{"每日签到  书券任领", "每天签到即可累计签到天数\n连续签到奖励书券更加丰富"}, {"优秀作者  由你打赏", "乐豆/鲜花/月票分毫皆是爱\n喜爱书籍优秀作者想挺就挺"}, {"海量书籍  精准推荐", "排行/热销/推荐   精准阅读\n精心推荐合乎你口味的好书"}};

    public static void start(Context from, boolean launch) {
        Intent starter = new Intent(from, SplashActivity.class);
        starter.putExtra("launch", launch);
        from.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The default is true, so any start without the extra is treated as a launch and skips the
        // guide.
        launch = getIntent().getBooleanExtra("launch", true);
        if (launch) {
            openWelcome();
            return;
        }
        // The inflater is needed only by the pager adapter, so it is created only in guide mode.
        inflater = LayoutInflater.from(this);
        vp_splash = new ViewPager(this);
        vp_splash.setAdapter(new SplashPagerAdapter());
        setContentView(vp_splash);
    }

    /**
     * finish removes this screen, so going back from the welcome screen does not return here.
     */
    private void openWelcome() {
        Intent intent = new Intent(context, WelcomeActivity.class);
        startActivity(intent);
        finish();
    }

    private class SplashPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Three pages, one per splashRes entry.
            return splashRes.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = inflater.inflate(R.layout.activity_splash_item2, container, false);
            ImageView iv_splash = view.findViewById(R.id.iv_splash);
            iv_splash.setImageResource(splashRes[position]);
            ImageView iv_splash2 = view.findViewById(R.id.iv_splash2);
            iv_splash2.setImageResource(splashRes2[position]);
            TextView tv_title = view.findViewById(R.id.tv_title);
            tv_title.setText(descripts[position][0]);
            TextView tv_descript = view.findViewById(R.id.tv_descript);
            tv_descript.setText(descripts[position][1]);
            TextView tv_continue = view.findViewById(R.id.tv_continue);
            // With three pages, only position 2 is the last page and gets the enter label. Other
            // pages get the continue label.
            if (position >= splashRes.length-1) {
                tv_continue.setText("进入");
            } else {
                tv_continue.setText("继续");
            }
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i = view.getId();
                    if (i == R.id.tv_continue) {
                        // On the last page, continue leaves the guide. Elsewhere it moves to the
                        // next page.
                        if (position >= splashRes.length-1) {
                            enterMain();
                        }else{
                            vp_splash.setCurrentItem(position+1);
                        }
                    } else if (i == R.id.tv_jump) {
                        enterMain();
                    }
                }

                private void enterMain() {
                    // Opened as a guide, this returns to the screen that started it. Otherwise it
                    // goes on to the welcome screen, as the launch path does.
                    if (!launch) {
                        finish();
                    } else {
                        openWelcome();

                    }
                }
            };
            view.findViewById(R.id.tv_jump).setOnClickListener(listener);
            tv_continue.setOnClickListener(listener);
            // The page view itself is the key object, which is why isViewFromObject compares by
            // identity and destroyItem removes it as a View.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(android.view.View view, Object object) {
            return view == object;
        }
    }

}
