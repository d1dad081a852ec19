/*
 * Shows book categories as a three-column grid with a tag footer. loadSortTypes turns each
 * category into a header cell followed by its sub-type cells, pads them to a multiple of three and
 * replaces the adapter data. loadTagLabels fills the footer's LabelLayout with one clickable label
 * per tag and then attaches the footer. Both requests run on first load, retry and refresh,
 * independently of each other. Clicking a sub-type or a label opens BookListActivity, with mode 2
 * for sub-types and mode 3 for tags.
 */
package com.quavivex.android.ILYReader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.BookListActivity;
import com.quavivex.android.ILYReader.base.BaseRecycleViewFragment;
import com.quavivex.android.ILYReader.bean.BookTag;
import com.quavivex.android.ILYReader.bean.MallSortInfo;
import com.quavivex.android.ILYReader.bean.MallSortSection;
import com.quavivex.android.ILYReader.bean.SortBean;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.widget.LabelLayout;

import adapter.BaseBookAdapter;

import com.google.gson.reflect.TypeToken;

import app.mall.MallSortAdapter;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class MallSortFragment extends BaseRecycleViewFragment implements BaseBookAdapter.OnItemClickListener {

    /**
     * Inflated once in onViewReady and reused; it holds the tag labels and becomes the adapter
     * footer once tags arrive.
     */
    private View footer;
    private LabelLayout ll_bookLabel;

    @Override
    protected BaseBookAdapter createAdapter() {
        mAdapter = new MallSortAdapter(R.layout.itemlayout_sort_body, R.layout.itemlayout_sort_head);
        // Item clicks come back to this fragment and are handled in onItemClick.
        mAdapter.setOnItemClickListener(this);
        return mAdapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Three columns, matching the padding that loadSortTypes adds per category.
        return new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected void onViewReady(View view) {
        // The parent supplies layout params only; attachToRoot false keeps the footer detached
        // until it is added to the adapter.
        footer = mInflater.inflate(R.layout.fragment_mallsort_footer, (ViewGroup) view, false);
        ll_bookLabel = footer.findViewById(R.id.ll_bookLabel);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRefreshEnabled(true);
        if (checkNetworkAvailable()) {
            loadSortTypes();
            loadTagLabels();
        }
    }

    @Override
    protected void onRetry() {
        if (checkNetworkAvailable()) {
            setLoadState(STATE_INIT);
            loadSortTypes();
            loadTagLabels();
        }
    }

    @Override
    public void onRefresh() {
        if (checkNetworkAvailable()) {
            isRefresh = true;
            setLoadState(STATE_COTENTS);
            loadSortTypes();
            loadTagLabels();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (view.getId() == R.id.rl_item_root) {
            // Every row loadSortTypes hands to the adapter is a MallSortSection, so the cast holds
            // for those rows.
            MallSortSection sortTypeInfo = (MallSortSection) mAdapter.getItem(position);
            // Padding cells carry an empty SortBean and must not open a list.
            if (sortTypeInfo.t.isempty) {
                return;
            }
            BookListActivity.start(mContext, 2, sortTypeInfo.t.id, sortTypeInfo.t.name);
        }
    }

    private void loadSortTypes() {
        JsonCallback<List<MallSortInfo>> o = new JsonCallback<List<MallSortInfo>>(new TypeToken<List<MallSortInfo>>() {
        }.getType()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
            }

            @Override
            public void onResponse(boolean isFromCache, List<MallSortInfo> t,
                                   Request request, @Nullable Response response) {
                lv_base.setVisibility(View.GONE);
                if (t != null && t.size() > 0) {

                    List<MallSortSection> list = new ArrayList<>();
                    for (int i = 0; i < t.size(); i++) {
                        // The true flag marks a header row that carries the category name.
                        list.add(new MallSortSection(true, t.get(i).name));
                        // A category with no sub-types gets only its header and no padding.
                        if (t.get(i).bookTypeConfigs != null && t.get(i).bookTypeConfigs.size() > 0) {
                            for (int j = 0; j < t.get(i).bookTypeConfigs.size(); j++) {
                                list.add(new MallSortSection(t.get(i).bookTypeConfigs.get(j)));
                            }
                            // pad the last row of the 3-column grid with empty cells
                            int num = 3 - t.get(i).bookTypeConfigs.size() % 3;
                            // For example, 7 sub-types give 7 % 3 = 1, so num = 2 and 9 cells in
                            // all; 6 sub-types give num = 3, which this resets to 0 so no blank
                            // row is added.
                            if (num == 3) {
                                num = 0;
                            }
                            for (int k = 0; k < num; k++) {
                                SortBean sortTypeInfo = new SortBean();
                                sortTypeInfo.isempty = true;
                                list.add(new MallSortSection(sortTypeInfo));
                            }
                        }
                    }
                    // Replaces every row; an empty or null response leaves the old grid in place.
                    mAdapter.setNewData(list);
                    mSwipeLayout.setRefreshing(false);
                    isRefresh = false;
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                if (isNetworkException(e)) {
                    setLoadState(STATE_TIMEOUT);
                }
                mSwipeLayout.setRefreshing(false);
                isRefresh = false;
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable List<MallSortInfo> s, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, s, call, response, e);
                // Clears the spinner and isRefresh again, which covers an empty response that
                // onResponse skips.
                mSwipeLayout.setRefreshing(false);
                isRefresh = false;
            }
        };
        OkHttpUtils.get("http://api.bookstore.example/reader/book/type/list/1").execute(o);
    }

    private void loadTagLabels() {
        JsonCallback o = new JsonCallback<List<BookTag>>(new TypeToken<List<BookTag>>() {
        }.getType()) {

            @Override
            public void onResponse(boolean isFromCache, final List<BookTag> t, Request request, @Nullable Response response) {
                // The response can arrive after the fragment is no longer added, when getResources
                // below would throw.
                if (!MallSortFragment.this.isAdded()) {
                    return;
                }
                if (t == null || t.isEmpty()) {
                    return;
                }
                // Cleared first, so a refresh replaces the labels rather than adding to them.
                ll_bookLabel.clearLabels();
                for (final BookTag tag : t) {
                    // Inflated against ll_bookLabel for its layout params but not attached;
                    // addView below attaches it.
                    TextView textView = (TextView) mInflater.inflate(R.layout.itemlayout_bookinfo_label, ll_bookLabel, false);
                    textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_bookinfo_label2));
                    textView.setText(tag.tagName);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens mode 3 with the tag id turned into text and the tag name as
                            // title.
                            BookListActivity.start(mContext, 3, tag.tagId + "", tag.tagName);
                        }
                    });
                    ll_bookLabel.addView(textView);
                }
                // Attaches the shared footer once the labels are in it.
                mAdapter.addFooterView(footer);
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
            }
        };
        OkHttpUtils.get("http://api.bookstore.example/reader/bookTag/queryList?start=0&count=8").execute(o);
    }
}
