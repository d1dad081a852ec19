/*
 * Shows one book's comments as a paged list, lets the user like a comment, and lets a logged-in
 * user post a new one. loadComments fetches pages and pushes them into CommentAdapter, advancing
 * the shared startCount offset, which submitComment also bumps when it inserts a local comment at
 * the head. praise and the ebookInfo_praise broadcast keep like counts and reply counts in step
 * with other screens. The isPraising flag blocks a second like request while one is in flight. The
 * comment button in the action bar stays hidden until the first page response arrives.
 */
package com.quavivex.android.ILYReader.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import adapter.BaseBookAdapter;
import adapter.BaseViewHolder;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.android.http.okhttp.okhttputils.request.GetRequest;
import com.android.http.okhttp.okhttputils.request.PostRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;
import com.quavivex.android.ILYReader.bean.CommentResult;
import com.quavivex.android.ILYReader.bean.EbookCommentBaen;
import com.quavivex.android.ILYReader.bean.ScoreResult;
import com.quavivex.android.ILYReader.bean.SupportResult;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import dialog.CommentDialog;
import user.AccountManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as its own item and load-more listener; praise taps arrive separately through the child
 * click listener set in createAdapter.
 */
public class CommentListActivity extends BaseRecycleViewActivity implements BaseBookAdapter.OnItemClickListener, BaseBookAdapter.OnLoadMoreListener {

	/**
	 * Book whose comments are listed; it goes into every request URL or parameter and into locally
	 * built comments.
	 */
	private int bookId;
	private TextView tv_right;
	/**
	 * True from a like request's onBefore until its result or error, so repeated taps on the like
	 * button send one request at a time.
	 */
	private boolean isPraising;

	/**
	 * A non-positive id launches nothing, so the activity is never opened without a usable book.
	 */
	public static void start(Context context, int bookId) {
		if (bookId <= 0) {
			return;
		}
		Intent intent = new Intent(context, CommentListActivity.class);
		intent.putExtra("bookId", bookId);
		context.startActivity(intent);
	}

	@Override
	protected void prepareBundle(Bundle savedInstanceState) {
		super.prepareBundle(savedInstanceState);
		// The fallback is the field's current value, which is 0 on a fresh instance when the extra
		// is missing.
		bookId = getIntent().getIntExtra("bookId", bookId);
	}

	@Override
	protected View createActionBarView(Bundle savedInstanceState) {
		View actionbarView = mInflater.inflate(R.layout.base_actionbar_all, null);
		actionbarView.findViewById(R.id.iv_return).setOnClickListener(this);
		((TextView) actionbarView.findViewById(R.id.tv_title)).setText("全部评论");

		tv_right = actionbarView.findViewById(R.id.tv_right);
		tv_right.setText("评论");
		// Kept hidden until handleComments runs, so posting is offered only after the list has
		// answered once.
		tv_right.setVisibility(View.GONE);
		tv_right.setOnClickListener(this);
		return actionbarView;
	}

	@Override
	protected void onViewInflated(View rootView, Bundle savedInstanceState) {
		// Without a network the first load is skipped entirely, and onRetry is the path that
		// starts it later.
		if (checkNetwork()) {
			loadComments();
		}
	}

	@Override
	protected void onRetry() {
		if (checkNetwork()) {
			// Resets the load state to 0 before reloading from the current startCount.
			setLoadState(0);
			loadComments();
		}
	}

	@Override
	protected BaseBookAdapter createAdapter() {
		mAdapter = new CommentAdapter();
		mAdapter.setOnLoadMoreListener((BaseBookAdapter.OnLoadMoreListener) this);
		// Load more fires onLoadMore, which requests the next page from startCount.
		mAdapter.openLoadMore(PAGE_SIZE, true);
		mAdapter.setOnItemClickListener((BaseBookAdapter.OnItemClickListener) this);
		mAdapter.setOnItemChildClickListener(new BaseBookAdapter.OnItemChildClickListener() {
			@Override
			public void onItemChildClick(BaseBookAdapter adapter, View view, int position) {
				// Only taps on the like view count, and they are dropped while a like request is
				// still running.
				if (view.getId() == R.id.tv_praise && !isPraising) {
					praise(position);
				}
			}
		});
		return mAdapter;
	}

	@Override
	public void onItemClick(View view, int position) {
		EbookCommentBaen comment = (EbookCommentBaen) mAdapter.getItem(position);
		CommentDetailActivity.launch(mContext, comment);
	}

	@Override
	public void onLoadMore() {
		loadComments();
	}

	@Override
	protected String[] getReceiverActions() {
		return new String[] { "ebookInfo_praise", "UPLOAD_SCORE" };
	}

	@Override
	protected void onBroadcastReceived(String action, Intent intent) {
		// Copies reply count, like state and like count from a comment edited on another screen
		// onto the matching row, matched by id.
		if ("ebookInfo_praise".equals(action)) {
			EbookCommentBaen comment = (EbookCommentBaen) intent.getSerializableExtra("EbookCommentBaen");
			if (comment == null) {
				return;
			}
			// Stops at the first row with the same id and redraws just that row; an unmatched id
			// changes nothing.
			for (int i = 0; i < mAdapter.getData().size(); i++) {
				EbookCommentBaen c = (EbookCommentBaen) mAdapter.getItem(i);
				if (c.id == comment.id) {
					c.commentReplyNum = comment.commentReplyNum;
					c.isSupport = comment.isSupport;
					c.supportNum = comment.supportNum;
					mAdapter.notifyItemChanged(i);
					break;
				}
			}
		} else if ("UPLOAD_SCORE".equals(action)) {
			ScoreResult scoreResult = (ScoreResult) intent.getSerializableExtra("ScoreResult");
			showScoreToast(scoreResult);
		}
	}

	/**
	 * 显示加积分的toast提示
	 */
	private void showScoreToast(ScoreResult scoreResult) {
		// The toast appears only for a non-null result whose recordStatus is 0, and it shows
		// thisscore through the addScoreCount string.
		if (scoreResult == null || scoreResult.recordStatus != 0) {
			return;
		}
		String content = getString(R.string.addScoreCount, String.valueOf(scoreResult.thisscore));
		Toast toast = Toast.makeText(mContext, content, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_return:
			finish();
			break;
		case R.id.tv_right:
			// The dialog opens only after checkLogin passes. It is handed to submitComment so it
			// can be closed on success and stay open for another try on failure.
			if (checkLogin()) {
				final CommentDialog dialog = new CommentDialog(mContext);
				dialog.setOnCommentSubmitListener(new CommentDialog.OnCommentSubmitListener() {
					@Override
					public void onSubmit(String content, int stars) {
						submitComment(content, stars, dialog);
					}
				});
				dialog.show();
			}
			break;
		}

	}

	private void praise(final int position) {
		final EbookCommentBaen comment = (EbookCommentBaen) mAdapter.getItem(position);
		// An already-liked comment is left alone, so a like is never withdrawn from this list.
		if (comment.isSupport == 1) {
			return;
		}
		String url = "http://api.books.example/reader/book/comment/[commentId]/user/[userId]/support"
				.replace("[commentId]", String.valueOf(comment.id)).replace("[userId]", getSavedUserId());
		int support = comment.isSupport == 1 ? -1 : 1;

		// Sends the comment id, user id and book id both in the URL path and as form parameters.
		PostRequest postRequest = OkHttpUtils.post(url)//
				.params("commentId", String.valueOf(comment.id))//
				.params("support", String.valueOf(support))//
				.params("userId", getSavedUserId())//
				.params("bookId", String.valueOf(bookId))//
				.params("commentSource", "0");//

		JsonCallback httpCallBack = new JsonCallback(SupportResult.class) {
			@Override
			public void onResponse(boolean isFromCache, Object result, Request request, @Nullable Response response) {
				handlePraiseResult(isFromCache, (SupportResult) result, request, response);
			}

			@Override
			public void onBefore(BaseRequest request) {
				super.onBefore(request);
				// Set here rather than before execute, so the flag is raised when the request
				// actually starts.
				isPraising = true;
			}

			public void handlePraiseResult(boolean isFromCache, SupportResult result, Request request, @Nullable Response response) {
				isPraising = false;
				// The flag is cleared first so it is not left set after the screen finishes, then
				// no views are touched.
				if (isFinishing()) {
					return;
				}

				if (result != null) {
					comment.supportNum = result.supportNum;
					// Flips the local like state and takes the like count from the server, e.g.
					// isSupport 0 with a returned supportNum of 5 becomes isSupport 1 showing 5.
					comment.isSupport = comment.isSupport == 1 ? 0 : 1;

					// When the row is on screen, only the count text and its selected state are
					// updated. Otherwise the adapter rebinds the row through notifyItemChanged.
					RecyclerView.ViewHolder holder = mRecycleView.findViewHolderForAdapterPosition(position);
					if (holder instanceof BaseViewHolder) {
						BaseViewHolder viewHolder = (BaseViewHolder) holder;
						viewHolder.setText(R.id.tv_praise, String.valueOf(comment.supportNum));
						viewHolder.getView(R.id.tv_praise).setSelected(comment.isSupport == 1);

					} else {
						mAdapter.notifyItemChanged(position);
					}

					// Passes the updated comment to other screens so their copies of it match.
					Intent intent = new Intent("ebookInfo_praise");
					intent.putExtra("EbookCommentBaen", comment);
					sendBroadcast(intent);
				}
			}

			@Override
			public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
				super.onError(isFromCache, call, response, e);
				// Clearing the flag on failure lets the user tap like again.
				isPraising = false;
			}
		};
		postRequest.execute(httpCallBack);
	}

	private void submitComment(final String content, final int stars, final Dialog dialog) {
		// Empty text sends nothing and leaves the dialog open.
		if (TextUtils.isEmpty(content)) {
			return;
		}
		PostRequest postRequest = OkHttpUtils.post("http://api.books.example/reader/book/comment/add")//
				.headers("authorization", "default")//
				.params("bookId", String.valueOf(bookId))//
				.params("content", content)//
				.params("userId", getSavedUserId())//
				.params("username", getAccount().getNickname())//
				.params("starsNum", String.valueOf(stars))//
				.params("commentSource", "0");

		JsonCallback httpCallBack = new JsonCallback(CommentResult.class) {
			@Override
			public void onResponse(boolean isFromCache, Object result, Request request, @Nullable Response response) {
				handleSubmitResult(isFromCache, (CommentResult) result, request, response);
			}

			@Override
			public void onBefore(BaseRequest request) {
				super.onBefore(request);
				showLoadingDialog();
			}

			public void handleSubmitResult(boolean isFromCache, CommentResult result, Request request, @Nullable Response response) {
				dismissProgressDialogs();

				// Success requires both a parsed result and result.result true; otherwise the user
				// sees the failure toast and the dialog stays.
				if (result != null && result.result) {
					dialog.cancel();
					EbookCommentBaen commentBaen = new EbookCommentBaen();
					commentBaen.id = result.id;
					commentBaen.bookId = bookId;
					commentBaen.content = content;
					// Requires the saved user id to be numeric text, since parseInt throws on
					// anything else.
					commentBaen.userId = Integer.parseInt(getSavedUserId());
					commentBaen.username = getAccount().getNickname();
					commentBaen.commentSource = 0;
					commentBaen.starsNum = stars;
					commentBaen.userIcon = getAccount().getPhotoUrl();

					// The time comes from the device clock in the same text form the list shows,
					// because the server's own time is not returned.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					commentBaen.createTime = sdf.format(new Date());
					// If the list was empty, the load state goes back to 0 before the first item
					// is inserted.
					if (mAdapter.getData() == null || mAdapter.getData().isEmpty()) {
						setLoadState(0);
					}
					mAdapter.addItem(0, commentBaen);
					// Bumping the offset by one keeps the next page request in step with the extra
					// item now at the head of the list.
					startCount++;

					// Reports the comment to AccountManager.postScore with the book id, then tells
					// other screens a comment was added.
					AccountManager.getInstance().postScore(getSavedUserId(), (9), "BOOK_COMMENT", String.valueOf(bookId));
					sendBroadcast(new Intent("ebookInfo_Comment"));
				} else {
					showToast("评论失败");
				}
			}

			@Override
			public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
				super.onError(isFromCache, call, response, e);
				dismissProgressDialogs();
			}
		};
		postRequest.execute(httpCallBack);
	}

	private void loadComments() {
		// Requests PAGE_SIZE comments starting at startCount; for example, with a page size of 10
		// the second page is asked for with start=10.
		GetRequest getRequest = OkHttpUtils.get("http://api.books.example/reader/book/comment/newList/" + bookId)//
				.params("start", String.valueOf(startCount))//
				.params("count", String.valueOf(PAGE_SIZE))//
				.params("userId", getSavedUserId());

		JsonCallback httpCallback = new JsonCallback(new com.google.gson.reflect.TypeToken<List<EbookCommentBaen>>() {
		}.getType()) {
			@Override
			public void onAfter(boolean isFromCache, @Nullable Object result, Call call, @Nullable Response response, @Nullable Exception e) {
				// onAfter runs whether the request succeeded or failed, so the loading dialog is
				// always dismissed here.
				finishLoad(isFromCache, (List<EbookCommentBaen>) result, call, response, e);
			}

			@Override
			public void onResponse(boolean isFromCache, Object result, Request request, @Nullable Response response) {
				handleComments(isFromCache, (List<EbookCommentBaen>) result, request, response);
			}

			@Override
			public void onBefore(BaseRequest request) {
				super.onBefore(request);
				// The blocking loading dialog is shown only for the first page; later pages rely
				// on the adapter's load-more footer.
				if (startCount == 0) {
					showLoadingDialog();
				}
			}

			public void handleComments(boolean isFromCache, List<EbookCommentBaen> comments, Request request, @Nullable Response response) {
				// Any response, even an empty one, reveals the comment button.
				tv_right.setVisibility(View.VISIBLE);
				if (comments != null && comments.size() > 0) {
					mAdapter.addData(comments, true);
					// The offset grows by a full PAGE_SIZE even when the page returned fewer
					// items.
					startCount += PAGE_SIZE;
				} else {
					// An empty first page sets load state 3. Any empty page turns load more off
					// for the rest of the screen's life.
					if (startCount == 0) {
						setLoadState(3);
					}
					mAdapter.setLoadMoreEnabled(false);
				}
			}

			@Override
			public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
				super.onError(isFromCache, call, response, e);
				// Only a network failure on the first page changes the load state (to 2); failures
				// on later pages leave the list as it is.
				if (startCount == 0 && isNetworkException(e)) {
					setLoadState(2);
				}
			}

			public void finishLoad(boolean isFromCache, @Nullable List<EbookCommentBaen> result, Call call, @Nullable Response response, @Nullable Exception e) {
				super.onAfter(isFromCache, result, call, response, e);
				dismissProgressDialogs();
			}
		};
		getRequest.execute(httpCallback);
	}

	private class CommentAdapter extends BaseBookAdapter<EbookCommentBaen> {

		public CommentAdapter() {
			// Starts with no data; rows arrive through addData and addItem.
			super(R.layout.activity_bookinfo_comments, null);
		}

		@Override
		protected void convert(BaseViewHolder viewHolder, EbookCommentBaen item) {
			ImageView imageView = viewHolder.getView(R.id.iv_userHead);
			com.android.image.imageloader.ImageLoader.getInstance().displayImage(context, item.userIcon, imageView);
			viewHolder.setText(R.id.tv_userName, item.username);
			viewHolder.setText(R.id.tv_content, item.content);
			// Stars are halved for the rating bar, e.g. starsNum 7 shows as 3.5.
			viewHolder.setRating(R.id.rb_book, item.starsNum / 2.0f);
			viewHolder.setText(R.id.tv_time, item.createTime);
			viewHolder.setText(R.id.tv_msg, String.valueOf(item.commentReplyNum));
			viewHolder.setText(R.id.tv_praise, String.valueOf(item.supportNum));
			viewHolder.setOnClickListener(R.id.tv_praise, new ChildClickListener());
			// The selected state marks comments the user has already liked, matching isSupport ==
			// 1.
			viewHolder.getView(R.id.tv_praise).setSelected(item.isSupport == 1);

			viewHolder.setItem(item);
		}

	}
}
