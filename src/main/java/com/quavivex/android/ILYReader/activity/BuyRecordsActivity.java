/*
 * Lists the user's purchase records page by page, grouped under month headers in a sectioned
 * adapter. loadRecords requests the next page of ordered books for the saved user id. onResponse
 * passes each page through groupByMonth before appending it. groupByMonth continues from the last
 * month already shown, which lastSectionHeader finds, so a month that spans two pages gets only
 * one header. Opening the screen, retrying and loading more all call loadRecords, which reads the
 * shared startCount offset.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import adapter.BaseBookAdapter;
import adapter.BaseSectionAdapter;
import adapter.BaseViewHolder;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;
import com.quavivex.android.ILYReader.bean.OrderedBookBean;
import com.quavivex.android.ILYReader.bean.OrderedBookSection;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import com.google.gson.reflect.TypeToken;

import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class BuyRecordsActivity extends BaseRecycleViewActivity implements BaseBookAdapter.OnLoadMoreListener {

    public static void start(Context context) {

        Intent recordsIntent = new Intent(context, BuyRecordsActivity.class);
        context.startActivity(recordsIntent);
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {

        View actionView = mInflater.inflate(R.layout.base_actionbar_all, null);
        // The activity itself is the click listener; onClick finishes the screen when iv_return is
        // tapped.
        actionView.findViewById(R.id.iv_return).setOnClickListener(this);
        TextView tvTitle = actionView.findViewById(R.id.tv_title);
        tvTitle.setText("消费记录");

        return actionView;
    }

    @Override
    protected BaseBookAdapter createAdapter() {

        // The adapter is an inner class of the activity, so it can read the activity's resources
        // for its highlight color; load-more calls back into onLoadMore.
        mAdapter = new RechargeRecordAdapter();
        mAdapter.setOnLoadMoreListener(this);
        mAdapter.openLoadMore(PAGE_SIZE, true);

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
            // Returns to load state 0, then repeats the initial request.
            setLoadState(0);
            loadRecords();
        }
    }

    @Override
    public void onLoadMore() {
        loadRecords();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_return) {
            finish();
        }
    }

    private void loadRecords() {
        // A new callback is built on each call, but it shares startCount and mAdapter with the
        // activity.
        JsonCallback callback = new JsonCallback<List<OrderedBookBean>>(new TypeToken<List<OrderedBookBean>>() {
        }.getType()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                if (startCount == 0) {
                    showLoadingDialog();
                }
            }

            @Override
            public void onResponse(boolean isFromCache, List<OrderedBookBean> recordBeens, Request request, @Nullable Response response) {
                if (recordBeens != null && recordBeens.size() > 0) {
                    // Grouping runs before addData because lastSectionHeader reads the adapter's
                    // data as it stood before this page.
                    mAdapter.addData(groupByMonth(recordBeens), true);
                    // The offset advances by a full PAGE_SIZE, not by the number of records
                    // returned, e.g. from 0 to PAGE_SIZE even if only 3 records arrived.
                    startCount += PAGE_SIZE;
                } else {
                    // Only an empty first page shows load state 3; an empty later page just ends
                    // paging.
                    if (startCount == 0) {
                        setLoadState(3);
                    }
                    mAdapter.setLoadMoreEnabled(false);
                }
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable List<OrderedBookBean> rechargeRecordBeens, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, rechargeRecordBeens, call, response, e);
                dismissProgressDialogs();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                if (startCount == 0) {
                    if (isNetworkException(e)) {
                        setLoadState(2);
                    }
                }
            }

        };

        // The saved user id fills the path; start and count carry the current offset and the page
        // size.
        OkHttpUtils.get(String.format("https://api.reader.example/app/order/user/%s/newOrderedBooks", getSavedUserId()))
                .headers("authorization", "default")
                .params("start", String.valueOf(startCount))
                .params("count", String.valueOf(PAGE_SIZE))
                .execute(callback);
    }

    //按月份分组
    private List<OrderedBookSection> groupByMonth(List<OrderedBookBean> recordBeanList) {

        List<OrderedBookSection> records = new ArrayList<>();

        // Seeding with the previous header keeps a month that continues from the last page under
        // its existing header.
        String lastSectionHeader = lastSectionHeader();

        for (OrderedBookBean record : recordBeanList) {

            String header = monthLabel(record);
            // Example: if the shown list ends in month A and the new page holds records A, A, B,
            // only a header for B is added, giving A-record, A-record, B-header, B-record.
            if (!header.equals(lastSectionHeader)) {
                lastSectionHeader = header;
                records.add(new OrderedBookSection(true, header));
            }
            records.add(new OrderedBookSection(record));
        }
        return records;
    }

    private String monthLabel(OrderedBookBean record) {
        return DateUtil.monthLabel(record.orderTime);
    }

    private String lastSectionHeader() {

        // Returns null on the first page, so the first record's label does not equal it and opens
        // a new section.
        if (mAdapter.getData() == null || mAdapter.getData().isEmpty()) { //第一页数据
            return null;
        } else {
            // The last item may be a header or a record; for a record, the month is recomputed
            // from its orderTime.
            OrderedBookSection lastSection = (OrderedBookSection) mAdapter.getItem(mAdapter.getData().size() - 1);
            if (lastSection.isHeader) {
                return lastSection.header;
            } else {
                return monthLabel(lastSection.t);
            }
        }

    }

    private class RechargeRecordAdapter extends BaseSectionAdapter<OrderedBookSection> {

        /**
         * Read once when the adapter is constructed, which needs the activity's resources.
         */
        private int highlightColor = getResources().getColor(R.color.color_ff3b6f);

        public RechargeRecordAdapter() {
            // Passes the record row and section header layouts; the initial data is null and items
            // arrive through addData.
            super(R.layout.itemlayout_recharge_record, R.layout.itemlayout_recharge_section, null);
        }

        @Override
        protected void convertHeader(BaseViewHolder holder, OrderedBookSection section) {
            holder.setText(R.id.tv_section, section.header);
        }

        @Override
        protected void convert(BaseViewHolder holder, OrderedBookSection section) {

            holder.setTextColor(R.id.tv_count, highlightColor);
            holder.setTextColor(R.id.tv_tag, highlightColor);
            holder.setText(R.id.tv_tag, "乐豆");

            holder.setText(R.id.tv_payWay, section.t.bookName);
            holder.setText(R.id.tv_time, section.t.orderTime);
            // The cast to int drops any fraction, so a charge of 12.8 is shown as 12.
            holder.setText(R.id.tv_count, String.valueOf((int) section.t.charge));
        }
    }

}
