/*
 * Shows the saved user's book comments as a paged list fetched from the server. loadComments asks
 * for PAGE_SIZE items starting at startCount; each non-empty page is appended and moves startCount
 * on, and the first empty page turns load-more off. The initial load, retry and load-more all go
 * through loadComments. startCount == 0 marks the first page, and only that page shows the loading
 * dialog and sets the empty and network-error states. An "ebookInfo_praise" broadcast patches the
 * matching comment's counts in place, so the list reflects changes sent with it.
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
import adapter.BaseViewHolder;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;
import com.quavivex.android.ILYReader.bean.EbookCommentBaen;
import com.quavivex.android.ILYReader.bean.UserComments;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 功能：我的评论
 */

public class MyCommentsActivity extends BaseRecycleViewActivity implements BaseBookAdapter.OnItemClickListener, BaseBookAdapter.OnLoadMoreListener {
    public static void start(Context context) {
        context.startActivity(new Intent(context, MyCommentsActivity.class));
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View rootView = mInflater.inflate(R.layout.base_actionbar_all, null);
        rootView.findViewById(R.id.iv_return).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.tv_title)).setText("我的评论");
        return rootView;
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        mAdapter = new BaseBookAdapter<UserComments>(R.layout.itemlayout_mycomments, null) {
            @Override
            protected void convert(BaseViewHolder helper, UserComments item) {
                ImageView iv_bookCover = helper.getView(R.id.iv_bookCover);
                ImageLoader.getInstance().displayImage(context, item.bookInfoVo.coverPath, iv_bookCover);
                helper.setText(R.id.tv_bookName, item.bookInfoVo.bookName);
                // starsNum is halved for the rating bar, so 7 shows as 3.5 stars.
                helper.setRating(R.id.rb_book, item.bookComment.starsNum / 2.0f);
                helper.setText(R.id.tv_content, item.bookComment.content);
                helper.setText(R.id.tv_time, item.bookComment.createTime);
                TextView tv_praise = helper.getView(R.id.tv_praise);
                tv_praise.setText(String.valueOf(item.bookComment.supportNum));
                // The praise count appears selected only when isSupport is exactly 1.
                tv_praise.setSelected(item.bookComment.isSupport == 1);
                helper.setText(R.id.tv_msg, String.valueOf(item.bookComment.commentReplyNum));
            }
        };
        mAdapter.setOnLoadMoreListener((BaseBookAdapter.OnLoadMoreListener) this);
        // Load-more uses the same PAGE_SIZE that each request asks for.
        mAdapter.openLoadMore(PAGE_SIZE, true);
        mAdapter.setOnItemClickListener((BaseBookAdapter.OnItemClickListener) this);
        return mAdapter;
    }

    @Override
    protected void onViewInflated(View rootView, Bundle savedInstanceState) {
        // When checkNetwork fails nothing loads here; onRetry repeats the check and loads.
        if (checkNetwork()) {
            loadComments();
        }
    }

    @Override
    protected void onRetry() {
        if (checkNetwork()) {
            // Resets the load state before refetching. startCount is not reset, so a retry
            // continues from the current offset.
            setLoadState(0);
            loadComments();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        UserComments comments = (UserComments) mAdapter.getItem(position);
        CommentDetailActivity.launch(mContext, comments.bookComment);
    }

    @Override
    public void onLoadMore() {
        loadComments();
    }

    @Override
    protected String[] getReceiverActions() {
        return new String[]{"ebookInfo_praise"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("ebookInfo_praise".equals(action)) {
            EbookCommentBaen commentBaen = (EbookCommentBaen) intent.getSerializableExtra("EbookCommentBaen");
            if (commentBaen == null) {
                return;
            }
            // Finds the first comment with the same id, copies its reply count, support flag and
            // support count, refreshes only that row and stops. If no row matches, nothing
            // changes.
            for (int i = 0; i < mAdapter.getData().size(); i++) {
                EbookCommentBaen bookComment = ((UserComments) mAdapter.getItem(i)).bookComment;
                if (bookComment.id == commentBaen.id) {
                    //更新数据
                    bookComment.commentReplyNum = commentBaen.commentReplyNum;
                    bookComment.isSupport = commentBaen.isSupport;
                    bookComment.supportNum = commentBaen.supportNum;
                    //更新界面
                    mAdapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }
    }

    private void loadComments() {
        JsonCallback<List<UserComments>> callback = new JsonCallback<List<UserComments>>(new TypeToken<List<UserComments>>() {
        }.getType()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // Only the first page shows the blocking loading dialog; later pages load without
                // it.
                if (startCount == 0) {
                    showLoadingDialog();
                }
            }

            @Override
            public void onResponse(boolean isFromCache, List<UserComments> comments, Request request, @Nullable Response response) {
                if (comments != null && comments.size() > 0) {
                    mAdapter.addData(comments, true);
                    // The offset grows by PAGE_SIZE, not by the number returned, so a short last
                    // page is followed by one more request that comes back empty and ends paging.
                    startCount += PAGE_SIZE;
                } else {
                    //加载完毕
                    if (startCount == 0) {
                        //没有评论
                        setLoadState(3);
                    }
                    // A null or empty page ends paging. On the first page it also switches to the
                    // empty state 3.
                    mAdapter.setLoadMoreEnabled(false);
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // Only a network failure on the first page switches to error state 2; errors on
                // later pages leave the list as it is.
                if (startCount == 0 && isNetworkException(e)) {
                    setLoadState(2);
                }
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable List<UserComments> commentsList, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, commentsList, call, response, e);
                // Dismisses the loading dialog once the call completes.
                dismissProgressDialogs();
            }
        };
        // The user id is part of the path, while start and count carry the paging window.
        OkHttpUtils.get("https://api.reader.example/reader/book/comment/mycomments/" + getSavedUserId())
                .params("start", String.valueOf(startCount))
                .params("count", String.valueOf(PAGE_SIZE))
                .execute(callback);
    }
}
