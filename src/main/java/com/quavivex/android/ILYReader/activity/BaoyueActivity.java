/*
 * Lists monthly-subscription book lists in a paged list. The first page loads in onViewInflated
 * and after a retry, and later pages load when the adapter asks for more. startCount counts the
 * items received so far and is sent as the next start offset, with each page asking for PAGE_SIZE
 * items. The callback shows a loading dialog for the first page only. It shows the empty state for
 * an empty first page and the timeout state for a first-page network error, and it stops paging
 * once a page comes back empty.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.google.gson.reflect.TypeToken;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;
import com.quavivex.android.ILYReader.bean.BookSubjectMonth;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import adapter.BaseBookAdapter;
import app.mall.SubscribeMonthAdapter;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 包月专区：包月书单列表，点击进入书单详情
 */
public class BaoyueActivity extends BaseRecycleViewActivity implements BaseBookAdapter.OnItemClickListener, BaseBookAdapter.OnLoadMoreListener {

    public static void start(Context context) {
        context.startActivity(new Intent(context, BaoyueActivity.class));
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View actionBarView = mInflater.inflate(R.layout.base_actionbar_return, null);
        ((TextView) actionBarView.findViewById(R.id.tv_title)).setText(R.string.mall_baoyue);
        actionBarView.findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return actionBarView;
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        // Listeners and paging are set up before returning, so the base class gets an adapter that
        // already requests more pages of PAGE_SIZE.
        mAdapter = new SubscribeMonthAdapter();
        mAdapter.setOnLoadMoreListener(this);
        mAdapter.openLoadMore(PAGE_SIZE, true);
        mAdapter.setOnItemClickListener(this);
        return mAdapter;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        // Without a network, checkNetwork shows the no-network page, which can be clicked and then
        // leads to onRetry.
        if (checkNetwork()) {
            loadSubjects();
        }
    }

    @Override
    protected void onRetry() {
        if (checkNetwork()) {
            // State 0 hides the error page before reloading, so the list shows again.
            setLoadState(0);
            loadSubjects();
        }
    }

    @Override
    public void onLoadMore() {
        loadSubjects();
    }

    private void loadSubjects() {
        // When no user is logged in, userId is sent as an empty string; start is 0 for the first
        // page and then the number of items received so far.
        OkHttpUtils.get("http://i.reader.example/app/bookSubject/monthlyList")
                .params("userId", getSavedUserId() == null ? "" : getSavedUserId())
                .params("start", startCount + "")
                .params("count", PAGE_SIZE + "")
                .execute(new JsonCallback<List<BookSubjectMonth>>(new TypeToken<List<BookSubjectMonth>>() {
                }.getType()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // Only the first page shows the blocking dialog.
                        if (startCount == 0) {
                            showLoadingDialog();
                        }
                    }

                    @Override
                    public void onResponse(boolean isFromCache, List<BookSubjectMonth> subjects, Request request, @Nullable Response response) {
                        if (subjects != null && subjects.size() > 0) {
                            mAdapter.addData(subjects, true);
                            // Advancing by the size actually received keeps offsets exact for a
                            // short page: 10 items and then 7 make the next start 17.
                            startCount += subjects.size();
                        } else {
                            // An empty first page shows the empty state; an empty later page just
                            // ends the list.
                            if (startCount == 0) {
                                setLoadState(3);
                            }
                            // Paging stops as soon as any page comes back empty or null.
                            mAdapter.setLoadMoreEnabled(false);
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // Failures on later pages leave the list as it is; only a first-page
                        // network failure shows state 2, the timeout page that can be clicked to
                        // retry.
                        if (startCount == 0 && isNetworkException(e)) {
                            setLoadState(2);
                        }
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable List<BookSubjectMonth> subjects, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, subjects, call, response, e);
                        // Closes the dialog opened in onBefore; dismissProgressDialogs does
                        // nothing when no dialog is showing.
                        dismissProgressDialogs();
                    }
                });
    }

    @Override
    public void onItemClick(View view, int position) {
        // Every item is a BookSubjectMonth because only such lists are added; its name and id go
        // to BaoyueDetailActivity as the subjectName and subjectId extras.
        BookSubjectMonth subject = (BookSubjectMonth) mAdapter.getItem(position);
        Intent intent = new Intent(mContext, BaoyueDetailActivity.class);
        intent.putExtra("subjectName", subject.subjectName);
        intent.putExtra("subjectId", subject.subjectId);
        startActivity(intent);
    }
}
