/*
 * Shows one recommendation channel, chosen by moduleId, as a refreshable list. loadChannelList
 * fetches the channel's entries from the URL that MainRecommendInfo.getUrl builds for moduleId. It
 * gives each entry a layout type by its position, appends four fixed entries and replaces the
 * adapter's data. First load, retry and pull-to-refresh all call loadChannelList once the network
 * check passes, and differ only in the load state they set first. The callbacks share isRefresh
 * and the swipe spinner with the base fragment.
 */
package com.quavivex.android.ILYReader.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.base.BaseRecycleViewFragment;
import com.quavivex.android.ILYReader.bean.MainRecommendInfo;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import adapter.BaseBookAdapter;

import com.google.gson.reflect.TypeToken;

import app.mall.RecommendAdapter;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The framework recreates fragments through the no-argument constructor; moduleId comes back from
 * the arguments.
 */
@SuppressLint("ValidFragment")
public class MallChannelFragment extends BaseRecycleViewFragment {

    /**
     * Picks the channel. The one-argument constructor sets it and onCreate restores it from the
     * arguments, so the value survives recreation through the no-argument constructor.
     */
    private int moduleId;

    public MallChannelFragment(int moduleId) {
        super();
        this.moduleId = moduleId;
        // Also kept in the arguments because the framework keeps the Bundle across recreation but
        // not the field.
        Bundle args = new Bundle();
        args.putInt("moduleId", moduleId);
        setArguments(args);
    }

    public MallChannelFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, as when the no-argument constructor is used and nothing is set,
        // moduleId stays 0.
        if (getArguments() != null) {
            moduleId = getArguments().getInt("moduleId");
        }
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        // Reads moduleId at call time, so the adapter gets whatever the constructor or onCreate
        // last set.
        mAdapter = new RecommendAdapter(moduleId);
        return mAdapter;
    }

    @Override
    protected void onViewReady(View view) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRefreshEnabled(true);
        if (checkNetworkAvailable()) {
            loadChannelList();
        }
    }

    @Override
    protected void onRetry() {
        if (checkNetworkAvailable()) {
            // Moves out of the timeout state back to STATE_INIT before reloading.
            setLoadState(STATE_INIT);
            loadChannelList();
        }
    }

    @Override
    public void onRefresh() {
        if (checkNetworkAvailable()) {
            // Keeps the current contents on screen while the spinner runs and the request is in
            // flight.
            isRefresh = true;
            setLoadState(STATE_COTENTS);
            loadChannelList();
        }
    }

    private void loadChannelList() {
        JsonCallback<List<MainRecommendInfo>> o = new JsonCallback<List<MainRecommendInfo>>(new TypeToken<List<MainRecommendInfo>>() {
        }.getType()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
            }

            @Override
            public void onResponse(boolean isFromCache, List<MainRecommendInfo> t,
                                   Request request, @Nullable Response response) {
                // Hides the base list view on any successful response, even an empty one; in that
                // case the adapter keeps its old data.
                lv_base.setVisibility(View.GONE);
                if (t != null && t.size() > 0) {
                    //处理下数据 根据position
                    for (int i = 0; i < t.size(); i++) {
                        if (i == 0) {
                            t.get(i).setItemType(RecommendAdapter.ITEM_ONE);
                        }
                        else if (i == 1 || i == 3) {
                            t.get(i).setItemType(RecommendAdapter.ITEM_TWO);
                        }
                        else if (i == 2) {
                            t.get(i).setItemType(RecommendAdapter.ITEM_FOUR);
                        }
                        else if (i == 4 || i == 5) {
                            t.get(i).setItemType(RecommendAdapter.ITEM_THREE);
                        }
                        else {
                            t.get(i).setItemType(RecommendAdapter.ITEM_THREE);
                        }
                    }
                    // Appends four fixed entries, each carrying only a name and an item type, to
                    // the server list itself, so 6 fetched entries become 10 rows.
                    MainRecommendInfo salesRank=new MainRecommendInfo();
                    salesRank.name="畅销榜";
                    salesRank.setItemType(RecommendAdapter.ITEM_FIVE);
                    t.add(salesRank);
                    MainRecommendInfo clickRank=new MainRecommendInfo();
                    clickRank.name="点击榜";
                    clickRank.setItemType(RecommendAdapter.ITEM_SIX);
                    t.add(clickRank);
                    MainRecommendInfo rewardRank=new MainRecommendInfo();
                    rewardRank.name="贡献榜";
                    rewardRank.setItemType(RecommendAdapter.ITEM_SEVEN);
                    t.add(rewardRank);
                    MainRecommendInfo recentUpdates=new MainRecommendInfo();
                    recentUpdates.name="最近更新";
                    recentUpdates.setItemType(RecommendAdapter.ITEM_EIGHT);
                    t.add(recentUpdates);
                    mAdapter.setNewData(t);
                    mSwipeLayout.setRefreshing(false);
                    isRefresh = false;
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // Any failure here, whether from the network or not, switches to the timeout
                // state.
                setLoadState(STATE_TIMEOUT);
                mSwipeLayout.setRefreshing(false);
                isRefresh = false;
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable List<MainRecommendInfo> s, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, s, call, response, e);
                // An empty response leaves the spinner and isRefresh to this callback, because
                // onResponse clears them only for a non-empty list.
                mSwipeLayout.setRefreshing(false);
                isRefresh = false;
            }
        };
        OkHttpUtils.get(MainRecommendInfo.getUrl(moduleId)).execute(o);
    }
}
