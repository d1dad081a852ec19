/*
 * Shows one book subject: its name, picture and intro in a header above a paged list of its books
 * fetched over HTTP. The subject id arrives as an intent extra set by start(), and onViewInflated
 * triggers the first load. Each successful page advances the shared startCount offset, which also
 * marks the first page for the header, the loading dialog and the empty and error pages. The
 * adapter's load-more callback and the retry hook both re-enter loadBooks with the current offset.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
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

import app.mall.CommonBookAdapter;

import app.util.StringUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 专题详情页面
 */
public class SubjectDetailListActivity extends BaseRecycleViewActivity implements BaseBookAdapter.OnItemClickListener, BaseBookAdapter.OnLoadMoreListener {
    /**
     * Intent extra key under which start() stores the subject id and onViewInflated reads it back.
     */
    public static String SUBJECT_ID = "SUBJECT_ID";
    private View headView;
    ImageView iv_subject;
    TextView title;
    TextView tv_suject_des;
    private String subject_id;

    public static void start(Context context, String subject_id) {
        Intent intent = new Intent(context, SubjectDetailListActivity.class);
        intent.putExtra(SUBJECT_ID, subject_id);
        context.startActivity(intent);
    }

    /**
     * Wires this activity as both the load-more and item-click listener, and enables paging in
     * steps of PAGE_SIZE.
     */
    @Override
    protected BaseBookAdapter createAdapter() {
        mAdapter = new CommonBookAdapter();
        mAdapter.setOnLoadMoreListener((BaseBookAdapter.OnLoadMoreListener) this);
        mAdapter.openLoadMore(PAGE_SIZE, true);
        mAdapter.setOnItemClickListener((BaseBookAdapter.OnItemClickListener) this);
        return mAdapter;
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View actionbarView = mInflater.inflate(R.layout.base_actionbar_return, null);
        title = actionbarView.findViewById(R.id.tv_title);
        ImageView iv_return = actionbarView.findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return actionbarView;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        // The header view must exist before any response arrives, because the first successful
        // page attaches it to the adapter.
        initHeadView();
        subject_id = getIntent().getStringExtra(SUBJECT_ID);
        // With a blank id or no network nothing is requested here; onRetry is the later path to a
        // first load.
        if(!StringUtils.isBlank(subject_id)&&checkNetwork()){
            loadBooks();
        }
    }

    @Override
    protected void onRetry() {
        if(checkNetwork()) {
            // startCount is left as it was, so a retry after a failed first page asks again for
            // offset 0.
            setLoadState(0);//显示加载中页面
            loadBooks();
        }
    }

    private void initHeadView() {
        headView = mInflater.inflate(R.layout.itemlayout_subject_detail, null);
        iv_subject = headView.findViewById(R.id.iv_subject);
        tv_suject_des = headView.findViewById(R.id.tv_suject_des);
    }

    private void loadBooks(){
       // Paging uses an offset and a page size: with a page size of 10, successive requests send
       // start=0, 10, 20, and startCount only moves after a non-empty page.
       OkHttpUtils.get("http://i.books.example/app/bookSubject/"+subject_id+"/books")
                .params("start", startCount + "")
                .params("count", PAGE_SIZE + "")
                .execute(new JsonCallback<BookSubjectInfo>(BookSubjectInfo.class) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        // The blocking dialog is shown only for the first page; later pages load
                        // without it.
                        if (startCount == 0) showLoadingDialog();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, BookSubjectInfo bookSubjectInfo, Request request, @Nullable Response response) {
                        if(bookSubjectInfo != null){
                            // Title, picture, intro and header are set only on the first page and
                            // only when the subject name is non-blank, so a blank name leaves the
                            // list without a header.
                            if(startCount == 0 && !StringUtils.isBlank(bookSubjectInfo.subjectName)){
                                title.setText(bookSubjectInfo.subjectName);
                                ImageLoader.getInstance().displayImage(mContext,bookSubjectInfo.subjectPic,iv_subject);
                                tv_suject_des.setText(bookSubjectInfo.subjectIntro);
                                mAdapter.addHeaderView(headView);
                            }
                            if (bookSubjectInfo.bookList != null && bookSubjectInfo.bookList.size() > 0) {
                                mAdapter.addData(bookSubjectInfo.bookList,true);
                                // The offset grows by the requested size, not by the number of
                                // books returned, so a short page still moves it a full PAGE_SIZE.
                                startCount += PAGE_SIZE;
                            } else {
                                // An empty first page switches to the empty page; any empty page
                                // stops further load-more calls. A null body changes nothing.
                                if (startCount == 0) setLoadState(3);//显示空页面
                                mAdapter.setLoadMoreEnabled(false);
                            }
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Only a network failure on the first page shows the error page; other
                        // failures and failures on later pages leave the screen as it is.
                        if (startCount == 0 && isNetworkException(e)) setLoadState(2);//显示网络错误页面
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable BookSubjectInfo bookSubjectInfo, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, bookSubjectInfo, call, response, e);
                        // Runs after either success or failure, so the dialog opened in onBefore
                        // is always closed.
                        dismissProgressDialogs();
                    }
                });
    }

    @Override
    public void onItemClick(View v, int position) {
        // The position is passed straight to getItem and the item is cast to BookInfo to open that
        // book's detail screen.
        BookInfo bookInfo = (BookInfo) mAdapter.getItem(position);
        EbookInfoActivity.start(mContext, bookInfo.bookId);
    }

    @Override
    public void onLoadMore() {
        // Reuses the same request; the offset advanced by the last successful page selects the
        // next one.
        loadBooks();
    }
}
