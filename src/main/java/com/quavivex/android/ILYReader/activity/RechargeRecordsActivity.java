/*
 * Lists the user's recharge records page by page, grouped under month headers, above a header view
 * that shows the nickname, the balance and a button that opens RechargeActivity. Each loadRecords
 * call asks for PAGE_SIZE records starting at startCount for the saved user id. A non-empty page
 * is turned into sections and appended, and startCount advances; an empty page turns load-more
 * off. toSections continues from the month of the last item already in the adapter, so a month
 * that spans two pages keeps a single header. An update_info broadcast redraws the balance, clears
 * the list and reloads from the start.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import adapter.BaseViewHolder;
import adapter.BaseBookAdapter;
import adapter.BaseSectionAdapter;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;
import com.quavivex.android.ILYReader.bean.RechargeBean;
import com.quavivex.android.ILYReader.bean.RechargeSection;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import com.google.gson.reflect.TypeToken;

import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 充值记录界面
 */
public class RechargeRecordsActivity extends BaseRecycleViewActivity implements BaseBookAdapter.OnLoadMoreListener {
    public static void start(Context context) {
        context.startActivity(new Intent(context, RechargeRecordsActivity.class));
    }

    private View headView;
    private TextView tv_balance;

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View actionBarView = mInflater.inflate(R.layout.base_actionbar_all, null);
        actionBarView.findViewById(R.id.iv_return).setOnClickListener(this);
        TextView title = actionBarView.findViewById(R.id.tv_title);
        title.setText("充值记录");
        return actionBarView;
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        // Load-more is opened with PAGE_SIZE, and onLoadMore just fetches the next page.
        mAdapter = new RechargeRecordAdapter();
        mAdapter.setOnLoadMoreListener(this);
        mAdapter.openLoadMore(PAGE_SIZE, true);

        // Inflated here but attached only when the first non-empty page arrives in onResponse.
        headView = mInflater.inflate(R.layout.itemlayout_recharge_head, null);
        headView.findViewById(R.id.tv_recharge).setOnClickListener(this);
        TextView tvUserName = headView.findViewById(R.id.tv_userName);
        tv_balance = headView.findViewById(R.id.tv_balance);
        // Shows only the nickname, with no fallback to the user id.
        tvUserName.setText(getAccount().getNickname());
        tv_balance.setText(getString(R.string.yuebiBalance, getAccount().getBalance()));
        return mAdapter;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        if (checkNetwork()) {
            loadRecords();
        }
    }

    @Override
    protected void onRetry() {
        if (checkNetwork()) {
            setLoadState(0);
            loadRecords();
        }
    }

    @Override
    public void onLoadMore() {
        loadRecords();
    }

    @Override
    protected String[] getReceiverActions() {
        return new String[] { "update_info" };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("update_info".equals(action)) {
            tv_balance.setText(getString(R.string.yuebiBalance, getAccount().getBalance()));
            // Clears the list and resets startCount to 0 so the next request is treated as a first
            // page again.
            mAdapter.clearData();
            mAdapter.notifyDataSetChanged();
            startCount = 0;
            loadRecords();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_return:
            finish();
            break;
        case R.id.tv_recharge:
            RechargeActivity.start(mContext);
            break;
        }
    }

    private class RechargeRecordAdapter extends BaseSectionAdapter<RechargeSection> {

        public RechargeRecordAdapter() {
            // Takes the record layout and the section header layout, and starts with no data.
            super(R.layout.itemlayout_recharge_record, R.layout.itemlayout_recharge_section, null);
        }

        @Override
        protected void convertHeader(BaseViewHolder helper, RechargeSection item) {
            helper.setText(R.id.tv_section, item.header);
        }

        @Override
        protected void convert(BaseViewHolder helper, RechargeSection item) {
            // item.t is the record for a non-header section: its pay type, creation time and
            // amount.
            helper.setText(R.id.tv_payWay, item.t.type);
            helper.setText(R.id.tv_time, item.t.createTime);
            helper.setText(R.id.tv_count, String.valueOf(item.t.money));
        }
    }

    /**
     * 分页加载充值记录
     */
    private void loadRecords() {
        JsonCallback<List<RechargeBean>> callback = new JsonCallback<List<RechargeBean>>(new TypeToken<List<RechargeBean>>() {
        }.getType()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // Only the first page shows the blocking loading dialog; onAfter dismisses it
                // whatever the outcome.
                if (startCount == 0) {
                    showLoadingDialog();
                }
            }

            @Override
            public void onError(boolean b, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(b, call, response, e);
                // A network error changes the screen state only for the first page; failures on
                // later pages leave the list as it is.
                if (startCount == 0 && isNetworkException(e)) {
                    setLoadState(2);
                }
            }

            @Override
            public void onAfter(boolean b, @Nullable List<RechargeBean> list, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(b, list, call, response, e);
                dismissProgressDialogs();
            }

            @Override
            public void onResponse(boolean b, List<RechargeBean> data, Request request, @Nullable Response response) {
                if (data != null && data.size() > 0) {
                    if (startCount == 0) {
                        // Attaches the head view on the first page only, and only when that page
                        // has records, so an empty history shows state 3 with no header.
                        mAdapter.addHeaderView(headView);
                    }
                    mAdapter.addData(toSections(data), true);
                    // Advances by PAGE_SIZE, not by the number of records received; with PAGE_SIZE
                    // 20 the next request sends start=20.
                    startCount += PAGE_SIZE;
                } else {
                    if (startCount == 0) {
                        // 无数据
                        setLoadState(3);
                    }
                    // Only an empty page ends load-more, so a short last page still triggers one
                    // more request, which returns nothing.
                    mAdapter.setLoadMoreEnabled(false);
                }
            }
        };
        // The user id is part of the path; paging goes in the start and count query parameters.
        String url = "https://api.bookstore.example/app/pay/recharge/query/" + getSavedUserId();
        OkHttpUtils.get(url)
                .params("start", String.valueOf(startCount))
                .params("count", String.valueOf(PAGE_SIZE))
                .execute(callback);
    }

    private List<RechargeSection> toSections(List<RechargeBean> data) {
        List<RechargeSection> sections = new ArrayList<>();
        // Seeds the month from the adapter's last item so that headers continue across pages.
        String lastMonth = lastSectionTitle();

        for (RechargeBean rechargeBean : data) {
            String month = monthLabel(rechargeBean);
            // For example, if the list ends in a March record and the new page holds March then
            // April records, only an April header is added.
            if (!month.equals(lastMonth)) {
                // Insert new header if different month
                sections.add(new RechargeSection(true, month));
                lastMonth = month;
            }
            sections.add(new RechargeSection(rechargeBean));
        }

        return sections;
    }

    @Nullable
    private String lastSectionTitle() {
        // Returns null for an empty list; month.equals(null) is false, so the first record always
        // gets a header.
        if (mAdapter.getData() == null || mAdapter.getData().isEmpty())
            return null;
        RechargeSection lastSection = (RechargeSection) mAdapter.getItem(mAdapter.getData().size() - 1);
        // A trailing header gives its own title, and a trailing record gives its month label.
        if (lastSection.isHeader)
            return lastSection.header;
        return monthLabel(lastSection.t);
    }

    private String monthLabel(RechargeBean bean) {
        // Month grouping depends entirely on the label DateUtil.monthLabel gives for createTime;
        // records with equal labels share a header.
        return DateUtil.monthLabel(bean.createTime);
    }
}
