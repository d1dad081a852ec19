/*
 * Builds the store's main page: a header with a banner carousel and five shortcut buttons,
 * followed by a recommended-book list. On first load, retry and refresh, two requests run side by
 * side. loadHeadBanner fills the banner and loadBodyBooks fills bodyList; each sets its loaded
 * flag and calls refreshIfLoaded, which hands bodyList to the adapter only once both flags are
 * true. The callbacks and onResume rely on onViewReady having run, because it creates bodyList,
 * the header view and the banner. The banner turns by itself only between onResume and onPause.
 */
package com.quavivex.android.ILYReader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.android.image.imageloader.ImageLoader;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.BaoyueActivity;
import com.quavivex.android.ILYReader.activity.BookListActivity;
import com.quavivex.android.ILYReader.activity.FreeSubjectActivity;
import com.quavivex.android.ILYReader.activity.OpenVipActivity;
import com.quavivex.android.ILYReader.activity.SubjectDetailListActivity;
import com.quavivex.android.ILYReader.activity.ThirdUrlActivity;
import com.quavivex.android.ILYReader.base.BaseRecycleViewFragment;
import com.quavivex.android.ILYReader.bean.BookSubjectInfo;
import com.quavivex.android.ILYReader.bean.MainRecommendInfo;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import adapter.BaseBookAdapter;

import holder.BannerHolder;
import holder.BannerHolderCreator;

import com.google.gson.reflect.TypeToken;

import listener.OnBannerClickListener;

import app.mall.MallRecommendAdapter;

import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class MallMainFragment extends BaseRecycleViewFragment {

    private ConvenientBanner convenientBanner;
    private View headView;
    /**
     * Rows handed to the adapter: the fetched books, whose item types are set in place, followed
     * by three fixed entries. It is cleared and refilled on each non-empty book response.
     */
    private List<MainRecommendInfo> bodyList;
    private LinearLayout ll_wanben;
    private LinearLayout ll_shuangwen;
    private LinearLayout ll_mianfei;
    private LinearLayout ll_chongzhi;
    /**
     * Set on the first response, or a failed banner request, and never reset. On a later refresh,
     * whichever response arrives first repopulates the adapter. If the book request fails on first
     * load, the adapter stays empty.
     */
    private boolean isHeadLoaded = false;
    /**
     * Set only in the book request's onResponse, whether the list is empty or not, and never
     * reset. A failed book request leaves it false.
     */
    private boolean isBodyLoaded = false;


    @Override
    protected BaseBookAdapter createAdapter() {
        mAdapter = new MallRecommendAdapter();
        return mAdapter;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRefreshEnabled(true);
        if (checkNetworkAvailable()) {
            loadHeadBanner();
            loadBodyBooks();
        }
    }

    @Override
    protected void onRetry() {
        super.onRetry();
        if (checkNetworkAvailable()) {
            setLoadState(STATE_INIT);
            loadHeadBanner();
            loadBodyBooks();
        }
    }

    @Override
    public void onRefresh() {
        if (checkNetworkAvailable()) {
            isRefresh = true;
            // Keeps the existing contents while both requests run. isRefresh and the spinner are
            // cleared in refreshIfLoaded or on a book error.
            setLoadState(STATE_COTENTS);
            loadHeadBanner();
            loadBodyBooks();
        }
    }

    private void initHeadView() {
        // Inflated without a parent, then installed as the adapter's header above every row.
        headView = mInflater.inflate(R.layout.itemlayout_mall_head, null);
        headView.findViewById(R.id.ll_mianfei).setOnClickListener(clickListener);
        headView.findViewById(R.id.ll_shuangwen).setOnClickListener(clickListener);
        headView.findViewById(R.id.ll_wanben).setOnClickListener(clickListener);
        headView.findViewById(R.id.ll_baoyue).setOnClickListener(clickListener);
        headView.findViewById(R.id.ll_vip).setOnClickListener(clickListener);
        convenientBanner = headView.findViewById(R.id.cb_mall);
        mAdapter.addHeaderView(headView);
    }

    /**
     * Shared by the five header buttons and dispatched by view id. The two book-list shortcuts
     * pass mode 1 with a fixed category code. The ll_vip and ll_baoyue buttons open their screens
     * only after checkLogin returns true.
     */
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.ll_wanben:
                    BookListActivity.start(mContext, 1, "100003");
                    break;
                case R.id.ll_shuangwen:
                    BookListActivity.start(mContext, 1, "100001");
                    break;
                case R.id.ll_mianfei:
                    FreeSubjectActivity.start(mContext);
                    break;
                case R.id.ll_vip:
                    if (checkLogin()) {
                        OpenVipActivity.launch(mContext);
                    }
                    break;
                case R.id.ll_baoyue:
                    if (checkLogin()) {
                        BaoyueActivity.start(mContext);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onViewReady(View view) {
        // Created here, before any request, so both callbacks work on the same list even if the
        // banner answers first.
        bodyList = new ArrayList<>();
        initHeadView();
    }

    private void refreshIfLoaded() {
        if (isBodyLoaded && isHeadLoaded) {
            // Passes the bodyList object itself, so the adapter holds the same list that the next
            // book response clears and refills.
            mAdapter.setNewData(bodyList);
            mSwipeLayout.setRefreshing(false);
            isRefresh = false;
        }
    }

    private void loadHeadBanner() {
        JsonCallback<List<BookSubjectInfo>> o = new JsonCallback<List<BookSubjectInfo>>(new TypeToken<List<BookSubjectInfo>>() {
        }.getType()) {
            @Override
            public void onResponse(boolean isFromCache, final List<BookSubjectInfo> subjects,
                                   Request request, @Nullable Response response) {
                // Set before the emptiness check, so an empty or null banner list still counts as
                // loaded and lets the book list show.
                isHeadLoaded = true;
                if (subjects != null && subjects.size() > 0) {
                    convenientBanner.setPages(new BannerHolderCreator<BannerImageHolder>() {
                        @Override
                        public BannerImageHolder createHolder() {
                            return new BannerImageHolder();
                        }
                    }, subjects).setPageIndicator(new int[]{R.drawable.icon_indicator, R.drawable.icon_indicator_focused})
                            .setOnItemClickListener(new OnBannerClickListener() {
                                @Override
                                public void onBannerClick(int position) {
                                    // position indexes the same subjects list the pages were built
                                    // from.
                                    BookSubjectInfo bookSubjectInfo= subjects.get(position);
                                    //3 外链
                                    if ("3".equals(bookSubjectInfo.type)) {
                                        // Passes memo and subjectName on to ThirdUrlActivity;
                                        // every other type opens SubjectDetailListActivity by
                                        // subjectId.
                                        ThirdUrlActivity.start(mContext, bookSubjectInfo.memo, bookSubjectInfo.subjectName);
                                    } else {
                                        SubjectDetailListActivity.start(mContext, bookSubjectInfo.subjectId);
                                    }
                                }
                            });
                }
                refreshIfLoaded();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // A failed banner request counts as loaded, so the book list still appears, just
                // without banner pages.
                isHeadLoaded = true;
                refreshIfLoaded();
            }
        };
        OkHttpUtils.get("http://api.bookstore.example/reader/bookSubject/list/platform/1/module/1?start=0&count=5").execute(o);
    }

    private void loadBodyBooks() {
        JsonCallback<List<MainRecommendInfo>> o = new JsonCallback<List<MainRecommendInfo>>(new TypeToken<List<MainRecommendInfo>>() {
        }.getType()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
            }

            @Override
            public void onResponse(boolean isFromCache, List<MainRecommendInfo> t,
                                   Request request, @Nullable Response response) {
                // Set before the emptiness check, so an empty response also releases
                // refreshIfLoaded; the adapter then gets whatever bodyList already held.
                isBodyLoaded = true;
                lv_base.setVisibility(View.GONE);
                if (t != null && t.size() > 0) {
                    // bodyList receives the same objects as t, so the item types set on t in the
                    // loop below also show in bodyList.
                    bodyList.clear();
                    bodyList.addAll(t);
                    //处理下数据 根据position
                    for (int i = 0; i < t.size(); i++) {
                        // Index 0 gets TYPE_ONE, index 1 gets TYPE_TWO and the rest get
                        // TYPE_Three. For example, 12 books give one row each of the first two
                        // types and ten of the third.
                        if (i == 0) {
                            t.get(i).setItemType(MainRecommendInfo.TYPE_ONE);
                        } else if (i == 1) {
                            t.get(i).setItemType(MainRecommendInfo.TYPE_TWO);
                        } else {
                            t.get(i).setItemType(MainRecommendInfo.TYPE_Three);
                        }
                    }
                    // 固定的贡献榜、点击榜、最近更新栏目
                    MainRecommendInfo rewardRank = new MainRecommendInfo();
                    rewardRank.name = "贡献榜";
                    rewardRank.setItemType(MainRecommendInfo.TYPE_FOUR);
                    // The fixed entries go into bodyList only, after the books, so 12 fetched
                    // books become 15 rows.
                    bodyList.add(rewardRank);
                    MainRecommendInfo clickRank = new MainRecommendInfo();
                    clickRank.name = "点击榜";
                    clickRank.setItemType(MainRecommendInfo.TYPE_FIVE);
                    bodyList.add(clickRank);
                    MainRecommendInfo recentUpdates = new MainRecommendInfo();
                    recentUpdates.name = "最近更新";
                    recentUpdates.setItemType(MainRecommendInfo.TYPE_SIX);
                    bodyList.add(recentUpdates);
                    // If the banner has not answered yet, the adapter data does not change here;
                    // the footer below is attached either way.
                    refreshIfLoaded();
                    View view = mInflater.inflate(R.layout.itemlayout_main_footer, null);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                    view.setLayoutParams(lp);
                    // Stops a second footer from being added when retry or refresh reloads the
                    // list.
                    if (mAdapter.getFooterViewCount() == 0) {
                        mAdapter.addFooterView(view);
                    }
                } else {
                    refreshIfLoaded();
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // Only network exceptions switch to the error state. Other failures leave the load
                // state as it is. The spinner is stopped in every case.
                if (isNetworkException(e)) {
                    setLoadState(STATE_TIMEOUT);
                }
                mSwipeLayout.setRefreshing(false);
                isRefresh = false;
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable List<MainRecommendInfo> s, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, s, call, response, e);
            }
        };
        OkHttpUtils.get("http://api.bookstore.example/reader/bookRecommend/listBooks/platform/1/module/1?start=0&count=12").execute(o);
    }

    public class BannerImageHolder implements BannerHolder<BookSubjectInfo> {
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            // Created once per holder and reused on every bind, so each holder owns a single image
            // view that bindData reloads.
            if (imageView == null) {
                imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            return imageView;
        }

        @Override
        public void bindData(Context context, int position, BookSubjectInfo data) {
            // Loads subjectPic into the holder's single view, so createView must have run first or
            // imageView is still null.
            ImageLoader.getInstance().loadImage(context, data.subjectPic, imageView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("dev", "MallMain_OnResume");
        // Auto-turns the banner every 3000 ms while the page is visible; convenientBanner must
        // already have been set by onViewReady.
        convenientBanner.startTurning(3000L);
    }

    // 停止广告条的自动翻页
    @Override
    public void onPause() {
        super.onPause();
        Logger.d("dev", "MallMain_onPause");
        convenientBanner.stopTurning();
    }

    @Override
    public void onDetach() {
        Logger.d("dev", "MallMain_onDetach");
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.d("dev", "MallMain_onAttach");
    }

    @Override
    public void onDestroyView() {
        Logger.d("dev", "MallMain_onDestroyView");
        super.onDestroyView();
    }
}
