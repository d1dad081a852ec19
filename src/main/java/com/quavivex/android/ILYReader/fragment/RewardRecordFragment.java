/*
 * Pages through the user's reward records of one purchase type and shows them under month headers.
 * newInstance puts the type in the arguments, and createAdapter reads it and builds a section
 * adapter. Each load requests PAGE_SIZE records from offset startCount. onResponse appends them
 * through toSections, which inserts a header whenever the month changes, even across pages. Only
 * the first page changes the load-state view.
 */
package com.quavivex.android.ILYReader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import adapter.BaseBookAdapter;
import adapter.BaseSectionAdapter;
import adapter.BaseViewHolder;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.google.gson.reflect.TypeToken;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewFragment;
import com.quavivex.android.ILYReader.bean.RewardBean;
import com.quavivex.android.ILYReader.bean.RewardSection;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 打赏记录：type 1 打赏、2 月票、3 鲜花（与打赏接口的 purchaseType 相同），按月分组
 */
public class RewardRecordFragment extends BaseRecycleViewFragment implements BaseBookAdapter.OnLoadMoreListener {
    /**
     * Read from the arguments in createAdapter, defaulting to 1; it chooses the request's
     * purchaseType, the count label and the field shown.
     */
    private int type;

    public static RewardRecordFragment newInstance(int type) {
        RewardRecordFragment fragment = new RewardRecordFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        type = getArguments().getInt("type", 1);
        mAdapter = new BaseSectionAdapter<RewardSection>(R.layout.itemlayout_reward_record, R.layout.itemlayout_reward_section, null) {
            @Override
            protected void convertHeader(BaseViewHolder helper, RewardSection item) {
                helper.setText(R.id.tv_section, item.header);
            }

            @Override
            protected void convert(BaseViewHolder helper, RewardSection item) {
                helper.setText(R.id.tv_name, item.t.calObjName);
                helper.setText(R.id.tv_time, item.t.createTime);
                // Type 1 shows charge with the yuebi label; type 2 and any other value show
                // quantity, with the monthly or the flower label.
                helper.setText(R.id.tv_count, getString(type == 1 ? R.string.yuebiCount : type == 2 ? R.string.monthlyCount : R.string.flowerCount,
                        String.valueOf(type == 1 ? item.t.charge : item.t.quantity)));
            }
        };
        mAdapter.setOnLoadMoreListener(this);
        // Load-more is opened here, and this fragment turns it off only when a page comes back
        // empty or null.
        mAdapter.openLoadMore(PAGE_SIZE, true);
        return mAdapter;
    }

    @Override
    protected void onViewReady(View view) {
        if (checkNetworkAvailable()) {
            loadRecords();
        }
    }

    @Override
    protected void onRetry() {
        if (checkNetworkAvailable()) {
            // startCount is unchanged, so the page that failed is requested again.
            setLoadState(STATE_COTENTS);
            loadRecords();
        }
    }

    @Override
    public void onLoadMore() {
        loadRecords();
    }

    private void loadRecords() {
        JsonCallback<List<RewardBean>> callback = new JsonCallback<List<RewardBean>>(new TypeToken<List<RewardBean>>() {
        }.getType()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // Only the first page, at offset 0, shows the initial loading state.
                if (startCount == 0) {
                    setLoadState(STATE_INIT);
                }
            }

            @Override
            public void onError(boolean b, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(b, call, response, e);
                // Only a network exception on the first page shows the timeout view; a failure on
                // a later page leaves the list as it is.
                if (startCount == 0 && isNetworkException(e)) {
                    setLoadState(STATE_TIMEOUT);
                }
            }

            @Override
            public void onResponse(boolean b, List<RewardBean> data, Request request, @Nullable Response response) {
                if (data != null && data.size() > 0) {
                    setLoadState(STATE_COTENTS);
                    mAdapter.addData(toSections(data), true);
                    // The offset grows by a full PAGE_SIZE even for a short page, so pages start
                    // at 0, PAGE_SIZE, 2×PAGE_SIZE and so on.
                    startCount += PAGE_SIZE;
                } else {
                    if (startCount == 0) {
                        setLoadState(STATE_EMPTY);
                    }
                    mAdapter.setLoadMoreEnabled(false);
                }
            }
        };
        OkHttpUtils.get("http://api.bookstore.example/app/pay/leCoin/reward/query/" + getSavedUserId())
                .params("purchaseType", String.valueOf(type))
                .params("start", String.valueOf(startCount))
                .params("count", String.valueOf(PAGE_SIZE))
                .execute(callback);
    }

    /**
     * Builds one page's rows with a header before each change of month label; labels M1, M1, M2
     * give header M1, record, record, header M2, record.
     */
    private List<RewardSection> toSections(List<RewardBean> data) {
        List<RewardSection> sections = new ArrayList<>();
        String lastMonth = null;
        // Starting from the month of the last shown row avoids a repeated header when a page
        // continues that month. That last row always holds a record, because each header is added
        // directly before one. On an empty list lastMonth stays null, so the first record gets a
        // header.
        if (!mAdapter.getData().isEmpty()) {
            RewardSection last = (RewardSection) mAdapter.getItem(mAdapter.getData().size() - 1);
            lastMonth = monthLabel(last.t);
        }
        for (RewardBean bean : data) {
            String month = monthLabel(bean);
            if (!month.equals(lastMonth)) {
                sections.add(new RewardSection(true, month));
                lastMonth = month;
            }
            sections.add(new RewardSection(bean));
        }
        return sections;
    }

    private String monthLabel(RewardBean bean) {
        return DateUtil.monthLabel(bean.createTime);
    }
}
