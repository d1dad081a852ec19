/*
 * Shows one book comment with its paged replies, and lets the user reply, either to the comment
 * itself or to one of its replies, and support the comment. The comment arrives as a serializable
 * intent extra and is kept in `comment`. The list header, the paging callbacks, reply submission
 * and support toggling all read and update that same object. `parentReply` holds the reply
 * currently being answered, and null means the reply goes to the top-level comment. After a
 * successful reply or support change, the updated comment is broadcast so other screens can
 * refresh their copy.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import adapter.BaseBookAdapter;
import adapter.BaseViewHolder;

import app.util.DialogUtils;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.android.http.okhttp.okhttputils.request.PostRequest;
import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;
import com.quavivex.android.ILYReader.base.FieldOption;
import com.quavivex.android.ILYReader.bean.CommentDetail;
import com.quavivex.android.ILYReader.bean.CommentResult;
import com.quavivex.android.ILYReader.bean.EbookCommentBaen;
import com.quavivex.android.ILYReader.bean.ScoreResult;
import com.quavivex.android.ILYReader.bean.SupportResult;
import com.quavivex.android.ILYReader.bean.UserSimpleVo;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import user.AccountManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class CommentDetailActivity extends BaseRecycleViewActivity implements BaseBookAdapter.OnItemClickListener, BaseBookAdapter.OnLoadMoreListener{
    private EbookCommentBaen comment;
    private TextView tv_msg;
    private TextView tv_praise;
    @FieldOption(clickable = true)
    private ImageView iv_praise;
    @FieldOption
    private EditText et_input;
    @FieldOption
    private View rl_root;

    private CommentDetail.CommentReply parentReply;
    /**
     * Last seen bottom edge of the window's visible frame. It starts at 0, so the first global
     * layout always resizes `rl_root`.
     */
    private int mLastHeight;//可见区域底部
    /**
     * Does nothing for a null comment, because every later step dereferences `comment` without
     * checking it.
     */
    public static void launch(Context context, EbookCommentBaen comment){
        if (comment == null)
            return;
        Intent intent = new Intent(context, CommentDetailActivity.class);
        intent.putExtra("EbookCommentBaen", comment);
        context.startActivity(intent);
    }

    @Override
    protected void prepareBundle(Bundle bundle) {
        super.prepareBundle(bundle);
        // Reads the extra under the same key that `launch` writes. `PAGE_SIZE` is then set to 20,
        // which `loadReplies` sends as `count` and also uses to advance `startCount`.
        comment = (EbookCommentBaen) getIntent().getSerializableExtra("EbookCommentBaen");
        PAGE_SIZE = 20;
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View view = mInflater.inflate(R.layout.base_actionbar_all, null);
        view.findViewById(R.id.iv_return).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.tv_title)).setText("评论详情");
        return view;
    }

    @Override
    protected String[] getReceiverActions() {
        // Subscribes only to the score-upload result, which `onBroadcastReceived` turns into a
        // centred toast.
        return new String[]{"UPLOAD_SCORE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("UPLOAD_SCORE".equals(action)){
            ScoreResult result = (ScoreResult)intent.getSerializableExtra("ScoreResult");
            showScoreToast(result);
        }
    }

    private void showScoreToast(ScoreResult result) {
        // A toast appears only when a result exists and its `recordStatus` is 0. Any other status
        // passes silently.
        if (result != null && result.recordStatus == 0) {
            String message = getString(R.string.addScoreCount, String.valueOf(result.thisscore));
            Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    protected void injectViews(View contentView) {
        super.injectViews(contentView);
        // The header depends on `tv_msg`, `tv_praise` and `iv_praise`, so this call must come
        // after `super.injectViews` has bound those fields.
        mAdapter.addHeaderView(createHeaderView());
        final View decorView = getWindow().getDecorView();
        et_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sends the reply either on the keyboard's send action or on a hardware Enter
                // key-down. Returning true consumes the event, so Enter does not insert a newline.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event
                        .getAction() == KeyEvent.ACTION_DOWN)) {
                    submitReply();
                    return true;
                }
                return false;
            }
        });
        // Runs on every layout pass, but acts only when the visible bottom changes, for example
        // when the soft keyboard opens or closes.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect localRect = new Rect();
                decorView.getWindowVisibleDisplayFrame(localRect);
                if (mLastHeight != localRect.bottom) {
                    mLastHeight = localRect.bottom;
                    ViewGroup.LayoutParams localLayoutParams = rl_root.getLayoutParams();
                    // Makes `rl_root` fill from its top down to the visible bottom, which keeps
                    // the input above the keyboard. Example: the bottom drops from 1920 to 1100
                    // and `rl_root` top is 200, so the height becomes 900.
                    localLayoutParams.height = localRect.bottom - rl_root.getTop();
                    rl_root.setLayoutParams(localLayoutParams);
                }
            }
        });
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        // Paging is set up with the same `PAGE_SIZE` that `loadReplies` requests. When more is
        // needed, the adapter calls `onLoadMore`.
        mAdapter = new CommentReplyAdapter();
        mAdapter.setOnLoadMoreListener((BaseBookAdapter.OnLoadMoreListener) this);
        mAdapter.openLoadMore(PAGE_SIZE, true);
        mAdapter.setOnItemClickListener((BaseBookAdapter.OnItemClickListener) this);
        return mAdapter;
    }

    private View createHeaderView() {
        View view = mInflater.inflate(R.layout.activity_bookinfo_comments, null);
        ImageView iv_userHead = view.findViewById(R.id.iv_userHead);
        TextView tv_userName = view.findViewById(R.id.tv_userName);
        RatingBar rb_book = view.findViewById(R.id.rb_book);
        TextView tv_content = view.findViewById(R.id.tv_content);
        TextView tv_time = view.findViewById(R.id.tv_time);
        tv_praise = view.findViewById(R.id.tv_praise);
        tv_msg = view.findViewById(R.id.tv_msg);

        ImageLoader.getInstance().displayImage(mContext, comment.userIcon, iv_userHead);
        tv_userName.setText(comment.username);
        // `starsNum` is halved for the bar, so 7 gives 3.5 stars.
        rb_book.setRating(comment.starsNum / 2.0f);
        tv_content.setText(comment.content);
        tv_time.setText(comment.createTime);
        tv_msg.setText(String.valueOf(comment.commentReplyNum));
        tv_praise.setText(String.valueOf(comment.supportNum));
        // Both the praise text and the icon are selected only when `isSupport` is exactly 1, and
        // `togglePraise` keeps them in step.
        tv_praise.setSelected(comment.isSupport == 1);
        iv_praise.setSelected(comment.isSupport == 1);

        tv_praise.setOnClickListener(this);
        // Tapping the header resets the input to a plain reply on the comment by clearing
        // `parentReply`.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_input.setText("");
                et_input.setHint(getString(R.string.commentReplyDef));
                parentReply = null;
            }
        });
        return view;
    }

    @Override
    protected void onViewInflated(View contentView, Bundle savedInstanceState) {
        // The first page is fetched once the layout exists. Later pages come through `onLoadMore`.
        loadReplies();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Position is passed straight to `getItem`, so the adapter is expected to map positions
        // past the header itself.
        CommentDetail.CommentReply reply = (CommentDetail.CommentReply) mAdapter.getItem(position);
        // The user id is compared as text with the saved id. Tapping your own reply leaves the
        // input and `parentReply` unchanged, so any earlier target stays in effect.
        if (!(reply.replyUserId + "").equals(getSavedUserId())) {
            parentReply = reply;
            et_input.setText("");
            et_input.setHint(getString(R.string.commentReplyUser, parentReply.account));
        }
    }

    @Override
    public void onLoadMore() {
        loadReplies();
    }

    /**
     * 加载回复
     */
    private void loadReplies() {
        // The comment id is appended to the path, while paging and the user id go as query
        // parameters.
        String url = "http://api.books.example/app/book/comment/detail/" + comment.id;
        JsonCallback<CommentDetail> callback = new JsonCallback<CommentDetail>(CommentDetail.class) {
            @Override
            public void onAfter(boolean isFromCache, @Nullable CommentDetail response, Call call, @Nullable Response rawResponse, @Nullable Exception e) {
                super.onAfter(isFromCache, response, call, rawResponse, e);
                // The loading dialog opened in `onBefore` is closed here, whether the request
                // succeeded or failed.
                dismissProgressDialogs();
            }

            @Override
            public void onResponse(boolean isFromCache, CommentDetail commentDetail, Request request, @Nullable Response response) {
                // A page with replies is appended and advances `startCount` by `PAGE_SIZE`, not by
                // the number received, so 0 becomes 20 and then 40. A null, reply-less or empty
                // page switches load-more off for good.
                if (commentDetail != null && commentDetail.commentReplys != null && !commentDetail.commentReplys.isEmpty()){
                    mAdapter.addData(commentDetail.commentReplys, true);
                    startCount += PAGE_SIZE;
                } else {
                    mAdapter.setLoadMoreEnabled(false);
                }
            }

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoadingDialog();
            }
        };
        OkHttpUtils.get(url).params("userId", getSavedUserId())
                .params("start", String.valueOf(startCount))
                .params("count", String.valueOf(PAGE_SIZE))
                .execute(callback);
    }

    /**
     * 提交回复
     */
    private void submitReply(){
        // Only trimmed text is sent, so input made only of spaces makes no request.
        final String content = et_input.getText().toString().trim();
        if (TextUtils.isEmpty(content)){
            return;
        }
        JsonCallback<CommentResult> callback = new JsonCallback<CommentResult>(CommentResult.class) {
            @Override
            public void onResponse(boolean isFromCache, CommentResult commentResult, Request request, @Nullable Response response) {
                // This callback dismisses the dialog itself on a response and again in `onError`,
                // because it has no `onAfter` override.
                dismissProgressDialogs();

                // On success, the reply is built locally from the input and account instead of
                // being reloaded, and it is shown first in the list.
                if (commentResult != null && commentResult.result){
                    CommentDetail.CommentReply reply = new CommentDetail.CommentReply();
                    reply.replyId = commentResult.replyId;
                    reply.commentId = comment.id;
                    // Assumes the saved user id is a decimal integer. Any other value makes
                    // `parseInt` throw here.
                    reply.replyUserId = Integer.parseInt(getSavedUserId());
                    reply.account = getAccount().getNickname();
                    reply.replyContent = content;
                    // Uses the device's local clock and default timezone, in the same text form as
                    // the server times shown in the list.
                    reply.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    reply.userIcon = getAccount().getPhotoUrl();
                    // `parentReply` is read when the response arrives, so the displayed target is
                    // whatever reply is selected at that moment.
                    if (parentReply != null){
                        reply.parentReplyId = parentReply.replyId;
                        reply.parentUser = new UserSimpleVo();
                        reply.parentUser.userName = parentReply.account;
                    }
                    mAdapter.addItem(0, reply);
                    // The count is increased locally and broadcast under the same action as
                    // support changes, so listeners get the full updated comment.
                    comment.commentReplyNum++;
                    Intent intent = new Intent("ebookInfo_praise");
                    intent.putExtra("EbookCommentBaen", comment);
                    sendBroadcast(intent);
                    tv_msg.setText(String.valueOf(comment.commentReplyNum));
                    // Clears the reply target and the input so the next reply goes to the comment,
                    // matching a header tap.
                    parentReply = null;
                    DialogUtils.show(mContext);
                    et_input.setText("");
                    et_input.setHint(getString(R.string.commentReplyDef));
                    //上传积分
                    AccountManager.getInstance().postScore(getSavedUserId(), 9, "BOOK_COMMENT", String.valueOf(comment.bookId));
                } else {
                    // Shown both when the body is missing and when `result` is false.
                    showToast("评论失败");
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                dismissProgressDialogs();
            }

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoadingDialog();
            }
        };

        PostRequest request = OkHttpUtils.post("http://api.books.example/app/book/comment/reply").headers("authorization", "default")
                .params("commentId", String.valueOf(comment.id))
                .params("replyUserId", getSavedUserId())
                .params("account", getAccount().getNickname())
                .params("replySource", "0");
        request.params("replyContent", content);
        // `parentReplyId` is sent only when answering a reply. Without it, the reply targets the
        // comment.
        if (parentReply != null){
            request.params("parentReplyId", String.valueOf(parentReply.replyId));
        }
        request.execute(callback);

    }

    /**
     * 赞
     */
    private void togglePraise() {
        // Returns at once when the comment is already supported or a support request is still in
        // flight, so a second tap cannot send a duplicate.
        if (comment.isSupport == 1 || isPraising){
            return;
        }
        // The placeholders in the path are replaced with the comment id and the user id.
        String url = "http://api.books.example/app/book/comment/[commentId]/user/[userId]/support".replace("[commentId]",
                String.valueOf(comment.id)).replace("[userId]", getSavedUserId());
        int support = comment.isSupport == 1 ? -1 : 1;
        JsonCallback<SupportResult> callback = new JsonCallback<SupportResult>(SupportResult.class) {
            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                isPraising = false;
            }

            @Override
            public void onResponse(boolean isFromCache, SupportResult supportResult, Request request, @Nullable Response response) {
                // The in-flight flag is cleared before the `isFinishing` check, so it is reset
                // even when the screen is closing and the UI is left alone.
                isPraising = false;
                if (isFinishing())return;
                if (supportResult != null){
                    // The server's count is trusted, while `isSupport` is flipped locally between
                    // 0 and 1.
                    comment.supportNum = supportResult.supportNum;
                    comment.isSupport = comment.isSupport == 1 ? 0 : 1;
                    tv_praise.setText(String.valueOf(supportResult.supportNum));
                    tv_praise.setSelected(comment.isSupport == 1);
                    iv_praise.setSelected(comment.isSupport == 1);
                    // Broadcasts the updated comment under the same action as a new reply, so list
                    // screens can sync both counts.
                    Intent intent = new Intent("ebookInfo_praise");
                    intent.putExtra("EbookCommentBaen", comment);
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // Set before the request goes out. `onResponse` or `onError` clears it.
                isPraising = true;
            }
        };
        OkHttpUtils.post(url)
                .params("commentId", String.valueOf(comment.id))
                .params("support", String.valueOf(support))
                .params("userId", getSavedUserId())
                .params("bookId", String.valueOf(comment.bookId))
                .params("commentSource", "0")
                .execute(callback);
    }

    /**
     * Guards `togglePraise` against overlapping requests.
     */
    private boolean isPraising;


    @Override
    public void onClick(View v) {
        // The icon and the count text both trigger the same support action, and the back arrow in
        // the action bar closes the screen.
        switch (v.getId()) {
            case R.id.iv_praise:
            case R.id.tv_praise:
                togglePraise();
                break;
            case R.id.iv_return:
                finish();
                break;
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_comment_detail;
    }

    /**
     * Binds each reply row and takes its data from `addData` and `addItem` in the activity.
     */
    private class CommentReplyAdapter extends BaseBookAdapter<CommentDetail.CommentReply>{
        public CommentReplyAdapter(){
            super(R.layout.itemlayout_comment_detail, null);
        }

        @Override
        protected void convert(BaseViewHolder holder, CommentDetail.CommentReply item) {
            ImageView iv_userHead = holder.getView(R.id.iv_userHead);
            ImageLoader.getInstance().displayImage(context, item.userIcon, iv_userHead);
            holder.setText(R.id.tv_userName, item.account);
            holder.setText(R.id.tv_time, item.createTime);
            // A reply to another reply gets the formatted target prefix only when `parentReplyId`
            // is positive and `parentUser` is set. Otherwise the row shows just the reply text.
            holder.setText(R.id.tv_comment, item.parentReplyId > 0 && item.parentUser != null ?
                    getString(R.string.commentReplyUser, item.parentUser.userName) + item.replyContent : item.replyContent);

        }
    }
}
