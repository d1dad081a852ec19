/*
 * Lists the books of one ranking module in a recycler view. launch passes a module id and a
 * display name, and prepareBundle reads both. The name becomes the action-bar title, and the id is
 * sent as a query parameter when onViewInflated or onRetry load the list after a network check.
 * The response is parsed into RankInfoBean objects and handed to the RankDetailAdapter made in
 * createAdapter, while a loading dialog is shown for the duration of the request.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import adapter.BaseBookAdapter;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;
import com.quavivex.android.ILYReader.bean.RankInfoBean;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import com.google.gson.reflect.TypeToken;

import app.mall.RankDetailAdapter;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RankDetialActivity extends BaseRecycleViewActivity {

    public static String MODULEID = "MODULEID";
    public static String RANKNAME = "RANKNAME";
    private String moduleId;
    private String mRankName;

    public static void launch(Context context, String moduleId, String rankName) {
        Intent intent = new Intent(context, RankDetialActivity.class);
        intent.putExtra(MODULEID, moduleId);
        intent.putExtra(RANKNAME, rankName);
        context.startActivity(intent);
    }

    @Override
    protected void prepareBundle(Bundle savedInstanceState) {
        super.prepareBundle(savedInstanceState);
        moduleId = getIntent().getStringExtra(MODULEID);
        mRankName = getIntent().getStringExtra(RANKNAME);
    }


    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View v = mInflater.inflate(R.layout.base_actionbar_return, null);
        ((TextView) v.findViewById(R.id.tv_title)).setText(mRankName);
        v.findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return v;
    }

    @Override
    protected void onViewInflated(View contentView, Bundle savedInstanceState) {
        // Without network nothing is requested here, and loading is left to onRetry.
        if (checkNetwork()) {
            loadRankList();
        }
    }

    @Override
    protected void onRetry() {
        if (checkNetwork()) {
            // The load state is reset before reloading, replacing the state that onError set on a
            // failed attempt.
            setLoadState(0);
            loadRankList();
        }
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        // The adapter is also stored in mAdapter because the response callback fills it through
        // that field.
        mAdapter = new RankDetailAdapter();
        return mAdapter;
    }

    private void loadRankList() {

        // start 0 and count 5 ask for the first five entries only; no later page is requested in
        // this class. The TypeToken carries the generic List<RankInfoBean> type so JsonCallback
        // can parse the JSON array into that list.
        OkHttpUtils.get("http://api.books.example/app/bookRank/listBooks/platform/1/")
                .params("moduleId", moduleId)
                .params("start", "0")
                .params("count", "5")
                .execute(new JsonCallback<List<RankInfoBean>>(new TypeToken<List<RankInfoBean>>() {
                }.getType()) {

                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        RankDetialActivity.this.showLoadingDialog();

                    }

                    @Override
                    public void onResponse(boolean cache, List<RankInfoBean> bookSet, Request request, @Nullable Response response) {
                        // A null or empty list leaves the adapter's current data untouched;
                        // whether the result came from cache is not checked.
                        if (bookSet != null && bookSet.size() > 0) {
                            mAdapter.setData(bookSet, false);
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // After the base class handles the error, the load state is set to 2,
                        // which onRetry later replaces with 0.
                        setLoadState(2);
                    }

                    @Override
                    public void onAfter(boolean cache, @Nullable List<RankInfoBean> bookSet, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(cache, bookSet, call, response, e);
                        // Given both the list and the exception, this hook closes the dialog
                        // opened in onBefore.
                        RankDetialActivity.this.dismissProgressDialogs();
                    }
                });
    }
}
