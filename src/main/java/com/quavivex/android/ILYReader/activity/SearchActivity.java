/*
 * Runs a paged book search and shows hot search words before the first search. On creation,
 * loadHotWords fills a flow layout with tappable words, and the results list stays hidden.
 * Pressing the keyboard's search action or tapping a hot word sets keyword, resets startCount to 0
 * and calls loadSearchResults. The adapter's load-more callback calls the same method for later
 * pages. keyword and startCount are shared by every request and response: each response advances
 * startCount by the number of items it brings, and the count header, the end footer or the empty
 * view is chosen from those values.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import adapter.BaseBookAdapter;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;
import com.quavivex.android.ILYReader.base.FieldOption;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.SearchBean;
import com.quavivex.android.ILYReader.bean.SearchResultBean;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.widget.FlowLayout;

import app.mall.CommonBookAdapter;

import app.util.DensityUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

/**
 * The adapter reports list taps and load-more requests back to this activity through the two
 * listener interfaces it implements.
 */
public class SearchActivity extends BaseRecycleViewActivity implements BaseBookAdapter.OnItemClickListener, BaseBookAdapter.OnLoadMoreListener {

    @FieldOption
    private FlowLayout fl_hot_search;
    @FieldOption
    private TextView tv_search_hot;
    @FieldOption
    private RecyclerView rv_base;

    /**
     * The current search term. It is written by the search action or a hot-word tap and read both
     * when a request is built and when its response is checked.
     */
    private String keyword;
    /**
     * The header showing the total hit count. It is inflated on first use and then reused for each
     * new search.
     */
    private View totalView;
    /**
     * Assigned in createActionBarView. Hot-word taps use it to put the chosen word into the search
     * box.
     */
    private EditText et_search_word;

    public static void start(Context context) {
        Intent starter = new Intent(context, SearchActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View actionBarView = mInflater.inflate(R.layout.actionbar_search, null);
        et_search_word = actionBarView.findViewById(R.id.et_search_word);
        TextView tv_cancel = actionBarView.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        EditText et_search_word = actionBarView.findViewById(R.id.et_search_word);
        et_search_word.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled. A blank or whitespace-only entry shows a
                // toast and sends no request.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = et_search_word.getText().toString().trim();
                    if (StringUtils.isBlank(keyword)) {
                        showToast("请输入搜索关键字");
                        return false;
                    }
                    // Clears the previous search's header, footer and rows before the first page
                    // of the new search. Setting startCount to 0 makes the request start at offset
                    // 0 and makes onBefore show the loading dialog.
                    mAdapter.removeAllHeaderViews();
                    mAdapter.removeAllFooterViews();
                    mAdapter.clearData();
                    startCount = 0;
                    loadSearchResults();
                    // The keyboard is hidden after the request is sent, so the results are not
                    // covered.
                    DialogUtils.hideSoftInput(mContext);
                }
                return false;
            }
        });
        return actionBarView;
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        // Load-more is opened with the page size, and the adapter later calls onLoadMore, which
        // asks for the next page at the current startCount.
        mAdapter = new CommonBookAdapter();
        mAdapter.setOnLoadMoreListener(this);
        mAdapter.openLoadMore(PAGE_SIZE, true);
        mAdapter.setOnItemClickListener(this);
        return mAdapter;
    }

    /**
     * Hides the hot-word views, shows the list and requests one page for keyword, starting at
     * offset startCount.
     */
    private void loadSearchResults() {
        fl_hot_search.setVisibility(View.GONE);
        tv_search_hot.setVisibility(View.GONE);
        rv_base.setVisibility(View.VISIBLE);
        // These copies are taken when the request is made, so onResponse can tell whether keyword
        // or startCount has changed since.
        final String word = keyword;
        final int start = startCount;
        // The page window is start=startCount and count=PAGE_SIZE. userId is sent as an empty
        // string when no user id is saved.
        OkHttpUtils.get("https://api.reader.example/reader/search/bookstotal")
                .params("field", "all")
                .params("word", keyword)
                .params("start", "" + startCount)
                .params("count", "" + PAGE_SIZE)
                .params("userId", getSavedUserId() == null ? "" : getSavedUserId())
                .params("platformId", "1")
                .execute(new JsonCallback<SearchResultBean>(SearchResultBean.class) {

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable SearchResultBean searchResultBean, Call call, @Nullable okhttp3.Response response, @Nullable Exception exception) {
                        super.onAfter(isFromCache, searchResultBean, call, response, exception);
                        // Runs whether the request succeeded or failed, so the dialog shown for a
                        // first page is always dismissed.
                        dismissProgressDialogs();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, SearchResultBean searchResultBean, Request request, @Nullable okhttp3.Response response) {
                        // A page of an earlier search that arrives after a new search started is dropped.
                        if (!word.equals(keyword) || start != startCount) {
                            return;
                        }
                        // A non-empty page is appended. An empty or null result means either
                        // paging has reached the end or the search found nothing.
                        if (searchResultBean != null && searchResultBean.data.size() > 0) {
                            mAdapter.addData(searchResultBean.data, true);
                            // startCount becomes the offset of the next page, so onLoadMore
                            // continues from here.
                            startCount += searchResultBean.data.size();
                            // This is true only for the first page. With a page size of 20, a
                            // first page of 12 gives startCount 12, so the header and the end
                            // footer are both added. A full first page gives 20, so only the
                            // header is added. A second full page gives 40, so nothing is added.
                            if (startCount <= PAGE_SIZE) {
                                if (totalView == null) {
                                    totalView = getLayoutInflater().inflate(R.layout.itemlayout_search_count, (ViewGroup) mRecycleView.getParent(), false);
                                }
                                // A new search removed the headers, so the count header is added again.
                                mAdapter.addHeaderView(totalView);
                                TextView tv_search_count = totalView.findViewById(R.id.tv_search_count);
                                tv_search_count.setText(searchResultBean.total + "");
                                // A first page shorter than PAGE_SIZE means no further pages
                                // exist, so the end marker is shown at once.
                                if (startCount < PAGE_SIZE) {
                                    View View = getLayoutInflater().inflate(R.layout.layoutitem_data_end, (ViewGroup) mRecycleView.getParent(), false);
                                    mAdapter.addFooterView(View);
                                }
                            }

                        } else if (mAdapter.getData() != null && mAdapter.getData().size() > 0) {
                            // Earlier pages exist but this one is empty, so load-more is switched
                            // off and the end marker is appended.
                            mAdapter.setLoadMoreEnabled(false);
                            View View = getLayoutInflater().inflate(R.layout.layoutitem_data_end, (ViewGroup) mRecycleView.getParent(), false);
                            mAdapter.addFooterView(View);
                        } else {
                            // Nothing was found for this keyword, so the adapter shows the
                            // empty-search layout in place of rows.
                            View nullView = mInflater.inflate(R.layout.itemlayout_null_search, (ViewGroup) rv_base.getParent(), false);
                            mAdapter.setEmptyView(nullView);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // The blocking dialog is shown only for a first page. Later pages load
                        // behind the adapter's load-more row.
                        if (startCount == 0) {
                            showLoadingDialog();
                        }
                    }

                });
    }

    /**
     * Shows the hot-word area, hides the results list and fetches the hot-word list once, when the
     * view is inflated.
     */
    private void loadHotWords() {
        rv_base.setVisibility(View.GONE);
        tv_search_hot.setVisibility(View.VISIBLE);
        fl_hot_search.setVisibility(View.VISIBLE);
        OkHttpUtils.get("http://api.reader.example/reader/search/hotwords?sourceType=0&searchType=0&start=0&count=10")
                .execute(new JsonCallback<List<SearchBean>>(new TypeToken<List<SearchBean>>() {
                }.getType()) {
                    @Override
                    public void onAfter(boolean isFromCache, @Nullable List<SearchBean> searchBeen, Call call, @Nullable okhttp3.Response response, @Nullable Exception exception) {
                        super.onAfter(isFromCache, searchBeen, call, response, exception);
                        dismissProgressDialogs();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, List<SearchBean> searchBeen, Request request, @Nullable okhttp3.Response response) {
                        // Each word becomes one pill-shaped TextView, 30dp tall, with a 10dp right
                        // margin and 15dp side padding, added to the flow layout. A null or empty
                        // list leaves the area blank.
                        if (searchBeen != null && searchBeen.size() > 0) {
                            for (int i = 0; i < searchBeen.size(); i++) {
                                final SearchBean searchBean = searchBeen.get(i);
                                int heigth = DensityUtils.dp2px(mContext, 30);
                                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, heigth);
                                lp.setMargins(0, 0, DensityUtils.dp2px(mContext, 10), 0);
                                TextView textView = new TextView(mContext);
                                textView.setPadding(DensityUtils.dp2px(mContext, 15), 0, DensityUtils.dp2px(mContext, 15), 0);
                                textView.setTextColor(Color.parseColor("#57606a"));
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                textView.setText(searchBean.searchContent);
                                textView.setGravity(Gravity.CENTER_VERTICAL);
                                textView.setLines(1);
                                textView.setBackgroundResource(R.drawable.search_hot_bg);
                                textView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // A tap runs a fresh search for that word: it fills the
                                        // search box, resets the offset to 0 and clears the
                                        // current rows.
                                        et_search_word.setText(searchBean.searchContent);
                                        keyword = searchBean.searchContent;
                                        startCount = 0;
                                        mAdapter.clearData();
                                        loadSearchResults();
                                    }
                                });
                                fl_hot_search.addView(textView, lp);
                            }
                            // Called once after all the words are added, so the flow layout
                            // arranges them in a single pass.
                            fl_hot_search.refreshLayout();
                        }

                    }

                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        if (startCount == 0) {
                            showLoadingDialog();
                        }
                    }

                });
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        // Hot words load as soon as the content view exists, so the screen opens in hot-word mode.
        loadHotWords();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    public void onClick(View view) {
        showToast("suos");
    }

    @Override
    public void onLoadMore() {
        // Uses the current keyword and startCount, so each call fetches the page after the rows
        // already shown.
        loadSearchResults();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The rows come from search results, which are BookInfo objects. Their bookId opens the
        // book's detail screen.
        BookInfo book = (BookInfo) mAdapter.getItem(position);
        EbookInfoActivity.start(mContext, book.bookId);
    }
}
