/*
 * Shows a free-books list: a header with two limited-free book pagers and one subject banner,
 * above a paged list of recommended books. onViewInflated builds the header and, when the network
 * check passes, calls loadTopBanners and loadRecommendBooks; onRetry resets the load state and
 * repeats both. loadTopBanners sends three independent requests, each filling one header section
 * or hiding it and its title when nothing comes back. loadRecommendBooks pages through the list
 * using the inherited startCount and PAGE_SIZE, and the adapter's load-more callback requests the
 * next page. Tapping a list item opens that book's detail screen.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.BaseBookAdapter;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.BookSubjectInfo;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.widget.GVViewPager;

import com.google.gson.reflect.TypeToken;

import app.mall.CommonBookAdapter;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 功能描述：免费
 */

public class FreeSubjectActivity extends BaseRecycleViewActivity implements BaseBookAdapter.OnItemClickListener, BaseBookAdapter.OnLoadMoreListener {

    /**
     * Header pagers filled by the module=2 and module=4 limited-free requests respectively.
     */
    private GVViewPager gvPager_Boy, gvPager_Gril;
    private ImageView iv_classic_public;
    /**
     * Header view inflated once in initHeadView; its title views are hidden when a section gets no
     * data.
     */
    private View headView;
    public static void start(Context context){
        Intent intent = new Intent(context, FreeSubjectActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View base_action_bar_view = mInflater.inflate(
                R.layout.base_actionbar_return, null);
        TextView tv_title = base_action_bar_view
                .findViewById(R.id.tv_title);
        tv_title.setText("免费");
        ImageView iv_return = base_action_bar_view
                .findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return base_action_bar_view;
    }

    /**
     * Adds the header through mAdapter, so createAdapter must already have set mAdapter before
     * this runs.
     */
    private void initHeadView(){
        headView = mInflater.inflate(R.layout.itemlayout_limit_free,null);
        mAdapter.addHeaderView(headView);
        gvPager_Boy = headView.findViewById(R.id.gvvp_boy);
        gvPager_Gril = headView.findViewById(R.id.gvvp_girl);
        iv_classic_public = headView.findViewById(R.id.iv_classic_public);
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        // The header is built before any request, since the header callbacks write into its pagers
        // and image.
        initHeadView();
        if (checkNetwork()) {
            loadTopBanners();
            loadRecommendBooks();
        }
    }

    @Override
    protected void onRetry() {
        if (checkNetwork()) {
            // Resets the load state before reloading both the header and the list.
            setLoadState(0);
            loadTopBanners();
            loadRecommendBooks();
        }
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        mAdapter = new CommonBookAdapter() ;
        mAdapter.setOnLoadMoreListener(this);
        mAdapter.openLoadMore(PAGE_SIZE, true);
        mAdapter.setOnItemClickListener(this);
        return mAdapter;
    }

    @Override
    public void onLoadMore() {
        loadRecommendBooks();
    }
    /**
     * 加载头部的限免图书和专题
     */
    private void loadTopBanners() {
        // Header section one: fills the module=2 pager or hides it and its title when the list is
        // null or empty.
        OkHttpUtils.get("http://api.reader.example/app/limit/limitPrice/today/5?platformId=1&module=2&start=0&count=20")
                .execute(new JsonCallback<List<BookInfo>>(new TypeToken<List<BookInfo>>(){}.getType()) {
                    @Override
                    public void onResponse(boolean isFromCache, List<BookInfo> books, Request request, @Nullable Response response) {
                        handleResult(isFromCache,books,request,response);
                    }
                    public void handleResult(boolean isFromCache, List<BookInfo> books, Request request, @Nullable Response response) {
                        if (null != books&&books.size()>0) {
                            gvPager_Boy.setBooks((ArrayList<BookInfo>) books, true);
                        }else {
                            headView.findViewById(R.id.tv_limit_free_boy).setVisibility(View.GONE);
                            gvPager_Boy.setVisibility(View.GONE);
                        }
                    }
                });
        // Header section two: the same handling for the module=4 pager and its title.
        OkHttpUtils.get("http://api.reader.example/app/limit/limitPrice/today/5?platformId=1&module=4&start=0&count=20")
                .execute(new JsonCallback<List<BookInfo>>(new TypeToken<List<BookInfo>>(){}.getType()) {
                    @Override
                    public void onResponse(boolean isFromCache, List<BookInfo> books, Request request, @Nullable Response response) {
                        handleResult(isFromCache,books,request,response);
                    }
                    public void handleResult(boolean isFromCache, List<BookInfo> books, Request request, @Nullable Response response) {
                        if (null != books&&books.size()>0) {
                            gvPager_Gril.setBooks((ArrayList<BookInfo>) books, true);
                        }else {
                            headView.findViewById(R.id.tv_limit_free_girl).setVisibility(View.GONE);
                            gvPager_Gril.setVisibility(View.GONE);
                        }
                    }
                });
        // Header section three: only the first subject is used; its picture goes into the banner,
        // and a tap opens that subject's detail list.
        OkHttpUtils.get("http://api.reader.example/app/bookSubject/list/platform/1/module/5?start=0&count=5")
                .execute(new JsonCallback<List<BookSubjectInfo>>(new TypeToken<List<BookSubjectInfo>>(){}.getType()) {
                    @Override
                    public void onResponse(boolean isFromCache, List<BookSubjectInfo> subjectInfos, Request request, @Nullable Response response) {
                        handleResult(isFromCache,subjectInfos,request,response);
                    }

                    public void handleResult(boolean isFromCache, List<BookSubjectInfo> subjectInfos, Request request, @Nullable Response response) {
                        if (null != subjectInfos&&subjectInfos.size()>0) {
                            final BookSubjectInfo subjectInfo = subjectInfos.get(0);
                            ImageLoader.getInstance().display(mContext, subjectInfo.subjectPic,
                                    iv_classic_public);
                            iv_classic_public.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SubjectDetailListActivity.start(mContext, subjectInfo.subjectId);
                                }
                            });
                        }else {
                            headView.findViewById(R.id.tv_classic_public).setVisibility(View.GONE);
                            iv_classic_public.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * 加载推荐的图书
     */
    private void loadRecommendBooks() {
        // start and count come from the running startCount and PAGE_SIZE, so each call asks for
        // the page after the items already shown.
        OkHttpUtils.get("http://api.reader.example/app/bookRecommend/100002")
                .params("start",startCount+"")
                .params("count",PAGE_SIZE+"")
                .execute(new JsonCallback<List<BookInfo>>(new TypeToken<List<BookInfo>>(){}.getType()) {
            @Override
            public void onResponse(boolean isFromCache, List<BookInfo> books, Request request, @Nullable Response response) {
                handleResult(isFromCache,books,request,response);
            }

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // Only the first page shows the blocking loading dialog; later pages rely on the
                // adapter's load-more.
                if (startCount == 0) {
                    showLoadingDialog();
                }
            }

            public void handleResult(boolean isFromCache, List<BookInfo> books, Request request, @Nullable Response response) {
                if (null != books && books.size() > 0) {
                    mAdapter.addData(books, true);
                    // startCount grows by what actually arrived, so the next request starts just
                    // after the last item shown.
                    startCount = startCount + books.size();
                    // True only when the total loaded so far is under one page, i.e. a short first
                    // page: e.g. 7 items with a page size of 10 gives startCount 7, so the
                    // end-of-data footer is added at once.
                    if (startCount < PAGE_SIZE) {
                        View lastLine = getLayoutInflater().inflate(
                                R.layout.layoutitem_data_end,
                                (ViewGroup) mRecycleView.getParent(), false);
                        mAdapter.addFooterView(lastLine);
                    }
                } else {
                    // 首页无数据
                    if (startCount == 0) setLoadState(3);
                    // An empty reply ends paging: load-more is turned off and the end-of-data
                    // footer is appended.
                    mAdapter.setLoadMoreEnabled(false);
                    View lastLine = getLayoutInflater().inflate(
                            R.layout.layoutitem_data_end,
                            (ViewGroup) mRecycleView.getParent(), false);
                    mAdapter.addFooterView(lastLine);
                }
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable List<BookInfo> books, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, books, call, response, e);
                handleAfter(isFromCache,books,call,response,e);
            }

            public void handleAfter(boolean isFromCache, @Nullable List<BookInfo> books, Call call, @Nullable Response response, @Nullable Exception e) {
                // Dismisses the progress dialogs after every page request, whatever the result.
                dismissProgressDialogs();
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        BookInfo bookInfo = (BookInfo) mAdapter.getItem(position);
        EbookInfoActivity.start(mContext,bookInfo.bookId);
    }

}
