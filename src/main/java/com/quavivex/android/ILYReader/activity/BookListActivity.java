/*
 * Shows a paged list of books whose source endpoint is chosen by a request type and id passed in
 * the launching Intent. The start methods pack the type, the id and an optional name into extras,
 * and prepareBundle reads them into fields. Those fields drive the title, the first load, retries
 * and load-more paging. loadBooks pages through the list using the inherited startCount as offset
 * and PAGE_SIZE as count, appending results to a CommonBookAdapter. For type 1 with id 100001,
 * loadRecommend also fills a pager header above the list, and tapping a row opens
 * EbookInfoActivity for that book.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adapter.BaseBookAdapter;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.widget.GVViewPager;

import app.mall.CommonBookAdapter;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class BookListActivity extends BaseRecycleViewActivity implements BaseBookAdapter.OnItemClickListener, BaseBookAdapter.OnLoadMoreListener {

    /**
     * Read from the Intent in prepareBundle; used both to build the request path and to pick the
     * title.
     */
    private String mRequestId;
    /**
     * 0 when the launching Intent carried no type, which matches none of the branches in
     * loadBooks.
     */
    private int mType;
    /**
     * Only the four-argument start sets this extra; with the three-argument form it stays null.
     */
    private String mSortName;

    /**
     * Extra keys shared by both start overloads and prepareBundle; the code that writes an extra
     * and the code that reads it must use the same constant.
     */
    public static String REQUEST_TYPE = "REQUEST_TYPE";
    public static String REQUEST_ID = "REQUEST_ID";
    public static String SORT_NAME = "SORT_NAME";
    /**
     * Created in initHeadView and then filled or hidden by loadRecommend; headView is attached to
     * the adapter only when the recommendation list is non-empty.
     */
    private GVViewPager gvPager;
    private View headView;

    /**
     * type 决定请求的接口
     * 1  推荐位图书
     * 2  分类图书
     * 3  标签图书
     */
    public static void start(Context context, int type, String requestId) {

        Intent intent = new Intent(context, BookListActivity.class);
        intent.putExtra(REQUEST_TYPE, type);
        intent.putExtra(REQUEST_ID, requestId);
        context.startActivity(intent);
    }

    public static void start(Context context, int type, String requestId, String name) {

        Intent intent = new Intent(context, BookListActivity.class);
        intent.putExtra(REQUEST_TYPE, type);
        intent.putExtra(REQUEST_ID, requestId);
        intent.putExtra(SORT_NAME, name);
        context.startActivity(intent);
    }

    @Override
    protected void prepareBundle(Bundle savedInstanceState) {
        super.prepareBundle(savedInstanceState);

        mType = getIntent().getIntExtra(REQUEST_TYPE, 0);
        mRequestId = getIntent().getStringExtra(REQUEST_ID);
        mSortName = getIntent().getStringExtra(SORT_NAME);
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {

        View actionView = mInflater.inflate(R.layout.base_actionbar_return, null);

        TextView tvTitle = actionView.findViewById(R.id.tv_title);

//        规则：1）如果是推荐位100001，标题为”爽文“。
//        2）如果是推荐位100003，标题为”完本“。
//        3）其他，为分类名
        if (mType == 1 && mRequestId.equals("100001")) {
            tvTitle.setText("爽文");
        } else if (mType == 1 && mRequestId.equals("100003")) {
            tvTitle.setText("完本");
        } else {
            // mSortName is null here when the activity was launched through the three-argument
            // start.
            tvTitle.setText(mSortName);
        }

        actionView.findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return actionView;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {

        // loadRecommend fills this header, so it is inflated first, even when no network is
        // available.
        initHeadView();

        // Nothing is requested when checkNetwork fails; onRetry later repeats the same pair of
        // loads.
        if (checkNetwork()) {
            loadBooks(mType, mRequestId);
            if (mType == 1 && mRequestId.equals("100001")) {
                loadRecommend();
            }
        }
    }

    @Override
    protected void onRetry() {
        if (checkNetwork()) {
            // Returns to load state 0 before repeating the same requests that onViewInflated
            // makes.
            setLoadState(0);
            loadBooks(mType, mRequestId);
            if (mType == 1 && mRequestId.equals("100001")) {
                loadRecommend();
            }
        }
    }

    private void initHeadView() {

        headView = mInflater.inflate(R.layout.itemlayout_shuangwen_recommend, null);
        gvPager = headView.findViewById(R.id.gvvp_everyone_look);

    }

    @Override
    public void onItemClick(View itemView, int position) {
        // The adapter holds the BookInfo items added by loadBooks; the cast assumes the tapped
        // position holds such an item.
        BookInfo book = (BookInfo) mAdapter.getItem(position);
        EbookInfoActivity.start(mContext, book.bookId);
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        // Load-more is opened with PAGE_SIZE so the adapter calls onLoadMore for further pages;
        // this activity receives both that callback and item clicks.
        mAdapter = new CommonBookAdapter();
        mAdapter.setOnLoadMoreListener(this);
        mAdapter.openLoadMore(PAGE_SIZE, true);
        mAdapter.setOnItemClickListener(this);

        return mAdapter;
    }

    @Override
    public void onLoadMore() {
        // Paging reuses the same request; the offset comes from startCount, which each non-empty
        // response advances.
        loadBooks(mType, mRequestId);
    }


    private void loadRecommend() {

        // A fixed recommendation list: the first 20 items are always requested, independent of
        // startCount.
        final String url = "http://api.reader.example/app/bookRecommend/100079";

        OkHttpUtils.get(url)
                .params("start", "0")
                .params("count", "20")
                .execute(new JsonCallback<List<BookInfo>>(new TypeToken<List<BookInfo>>() {
                }.getType()) {
                    @Override
                    public void onResponse(boolean isFromCache, List<BookInfo> bookList, Request request, @Nullable Response response) {

                        // A non-empty list fills the pager and only then attaches headView above
                        // the books; an empty or null list hides the header's title and pager and
                        // leaves the header unattached.
                        if (bookList != null && bookList.size() > 0) {
                            gvPager.setBooks((ArrayList<BookInfo>) bookList, true);
                            mAdapter.addHeaderView(headView);
                        } else {
                            headView.findViewById(R.id.tv_everyone_look).setVisibility(View.GONE);
                            gvPager.setVisibility(View.GONE);
                        }
                    }
                });

    }

    private void loadBooks(int dataType, String requestId) {

        String url = "";
        // Types 1, 2 and 3 select the recommendation, category and tag endpoints, each with
        // requestId placed in the path.
        if (dataType == 1) {
            url = "http://api.reader.example/app/bookRecommend/" + requestId;
        } else if (dataType == 2) {
            url = "http://api.reader.example/app/book/type/booklist/" + requestId;
        } else if (dataType == 3) {
            url = "http://api.reader.example/app/bookTag/tagId/" + requestId + "/bookList";
        }

        // start is the number of books already loaded, so each call fetches the next PAGE_SIZE
        // books after them.
        OkHttpUtils.get(url)
                .params("start", "" + startCount)
                .params("count", "" + PAGE_SIZE)
                .execute(new JsonCallback<List<BookInfo>>(new TypeToken<List<BookInfo>>() {
                }.getType()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // The dialog is shown only for the first page; later pages load without
                        // it.
                        if (startCount == 0) {
                            showLoadingDialog();
                        }
                    }

                    @Override
                    public void onResponse(boolean isFromCache, List<BookInfo> bookList, Request request, @Nullable Response response) {

                        if (bookList != null && bookList.size() > 0) {
                            mAdapter.addData(bookList, true);
                            // startCount grows by the number of books actually returned, e.g. from
                            // 0 to 20 after a full first page of 20.
                            startCount += bookList.size();

                            // Only a short first page can stay below PAGE_SIZE: with a page size
                            // of 20 and 7 books returned, startCount becomes 7 and the end footer
                            // is shown at once.
                            if (startCount < PAGE_SIZE) {
                                // The RecyclerView's parent is passed for layout parameters, and
                                // false leaves attaching the view to the adapter.
                                View layoutView = getLayoutInflater().inflate(R.layout.layoutitem_data_end, (ViewGroup) mRecycleView.getParent(), false);
                                mAdapter.addFooterView(layoutView);
                            }
                        } else {
                            //如果第一页数据就为空，就直接点缺省页
                            if (startCount == 0) {
                                setLoadState(3);
                            }
                            // An empty or null result ends paging on any page, and the end footer
                            // is added after load-more is disabled.
                            mAdapter.setLoadMoreEnabled(false);
                            //用adapter的Footer展示没有更多数据的提示条
                            View layoutView = getLayoutInflater().inflate(R.layout.layoutitem_data_end, (ViewGroup) mRecycleView.getParent(), false);
                            mAdapter.addFooterView(layoutView);
                        }
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable List<BookInfo> bookList, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, bookList, call, response, e);
                        // Closes the loading dialog opened in onBefore once the request finishes.
                        dismissProgressDialogs();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // Errors on later pages leave the shown list unchanged; only a network
                        // failure on the first page switches to load state 2.
                        if (startCount == 0) {
                            if (isNetworkException(e)) {
                                setLoadState(2);
                            }
                        }
                    }
                });
    }
}
