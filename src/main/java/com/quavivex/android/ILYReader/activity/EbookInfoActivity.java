/*
 * Shows the detail screen for one book. It fetches the book record by id, fills the header, price
 * and buy/read controls, then fires three independent requests for tags, the first page of
 * comments and related books. The loaded BookInfo in bookInfo is the state shared by nearly every
 * later handler, which reads and mutates it, so most actions only make sense after the first load
 * succeeds. Reading goes through startReading, which either opens the reader directly or queues a
 * download whose ProgressDownloadListener drives the progress bar and calls startReading again
 * when it finishes. Buying goes through buyBook, which leads to either a whole-book coin purchase
 * or a chapter picker. Broadcasts and results from the reward, monthly and flower screens patch
 * counters and rows in place instead of reloading.
 */
package com.quavivex.android.ILYReader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.okhttp.okhttpserver.download.DownloadInfo;
import com.android.http.okhttp.okhttpserver.download.DownloadManager;
import com.android.http.okhttp.okhttpserver.download.DownloadService;
import com.android.http.okhttp.okhttpserver.listener.DownloadListener;
import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.base.FieldOption;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.bean.BookTag;
import com.quavivex.android.ILYReader.bean.CatalogUnBuyBean;
import com.quavivex.android.ILYReader.bean.CommentResult;
import com.quavivex.android.ILYReader.bean.EbookCommentBaen;
import com.quavivex.android.ILYReader.bean.ScoreResult;
import com.quavivex.android.ILYReader.bean.SupportResult;
import com.quavivex.android.ILYReader.bean.YuebiBuyResult;
import com.quavivex.android.ILYReader.callback.ShareContentListener;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.reader.ReaderActivity;
import com.quavivex.android.ILYReader.reader.ReaderBook;
import com.quavivex.android.ILYReader.reader.ReaderUtils;
import com.quavivex.android.ILYReader.widget.ExpandableTextView;
import com.quavivex.android.ILYReader.widget.GVViewPager;
import com.quavivex.android.ILYReader.widget.LabelLayout;
import com.quavivex.android.ILYReader.widget.ProgressBar;
import com.quavivex.android.thirdparty.ThirdShareActivity;

import bookmark.BookMarkDao;

import dialog.CatalogBuyPopup;
import dialog.CommentDialog;
import dialog.EbookBuyDialog;
import dialog.RewardDialog;

import app.jallavo.PageFlipAnimator;

import app.util.AppConfig;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.PreferenceUtils;
import app.util.SignUtils;
import app.util.StringUtils;

import com.google.gson.reflect.TypeToken;

import user.AccountManager;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fields carrying FieldOption are never assigned in this class, so they must be filled in before
 * onViewInflated by the base class. Those marked clickable = true are the ones whose ids appear in
 * onClick.
 */
public class EbookInfoActivity extends BaseRefreshActivity {

    /**
     * Request codes passed to the reward, monthly and flower screens. onActivityResult uses them
     * to choose which local counter to raise by the returned addCount.
     */
    private static final int REQUEST_REWARD = 1;
    private static final int REQUEST_MONTH = 2;
    private static final int REQUEST_FLOWER = 3;

    /**
     * Ids of zero or below open nothing, so a missing or unparsed id never shows an empty screen.
     * The id travels as the "bookId" int extra, which prepareBundle reads back.
     */
    public static void start(Context context, int bookId) {
        if (bookId <= 0) {
            return;
        }
        Intent intent = new Intent(context, EbookInfoActivity.class);
        intent.putExtra("bookId", bookId);
        context.startActivity(intent);
    }

    @FieldOption(clickable = true)
    private ImageView iv_bookCover;
    @FieldOption
    private TextView tv_bookName;
    @FieldOption
    private ImageView iv_bookState;
    @FieldOption
    private RatingBar rb_book;
    @FieldOption
    private TextView tv_author;
    @FieldOption
    private TextView tv_bookType;
    @FieldOption(clickable = true)
    private LinearLayout ll_reward;
    @FieldOption
    private TextView tv_rewardCount;
    @FieldOption(clickable = true)
    private LinearLayout ll_month;
    @FieldOption
    private TextView tv_monthCount;
    @FieldOption(clickable = true)
    private LinearLayout ll_flower;
    @FieldOption
    private TextView tv_flowerCount;
    @FieldOption
    private ExpandableTextView tv_book_descript;
    @FieldOption
    private TextView tv_bookSource;
    @FieldOption
    private TextView tv_provide;
    @FieldOption
    private TextView tv_bookPrice;
    @FieldOption(clickable = true)
    private TextView tv_readTry;
    @FieldOption(clickable = true)
    private TextView tv_buy;
    @FieldOption(clickable = true)
    private TextView tv_catalog;
    @FieldOption(clickable = true)
    private TextView tv_comment;
    @FieldOption(clickable = true)
    private TextView tv_commentMore;
    @FieldOption(clickable = true)
    private TextView tv_feedback;
    @FieldOption
    private LinearLayout ll_buyOrRead;
    @FieldOption(clickable = true)
    private ProgressBar pb_load;
    @FieldOption
    private LinearLayout ll_label;
    @FieldOption
    private LabelLayout ll_bookLabel;
    @FieldOption
    private LinearLayout ll_comments;
    @FieldOption
    private LinearLayout ll_commentDatas;
    @FieldOption
    private LinearLayout ll_commentEmpty;
    @FieldOption
    private LinearLayout ll_recomms;
    @FieldOption
    private GVViewPager gvp_recomm;
    @FieldOption
    private LinearLayout ll_root;
    @FieldOption
    private ImageView iv_buyState;

    /**
     * Share button in the action bar. loadBookInfo hides it when a request starts and only
     * bindBookInfo shows it again, so shareBook cannot run while a load is pending or after a load
     * fails.
     */
    private ImageView iv_menu;

    /**
     * Last book record received from the server. It is null until the first successful load and is
     * replaced on every reload, for example after login. Purchases, counter results and broadcasts
     * write into it directly.
     */
    private BookInfo bookInfo;
    /**
     * Id from the launching intent. Only the detail request and the comment score post use it;
     * every other request uses bookInfo.bookId.
     */
    private int bookId;
    /**
     * True while a support request is in flight. Taps on any comment's support button are ignored
     * until the response or error handler clears it.
     */
    private boolean isPraising;
    /**
     * Set by startReading once it reaches the download path without returning early. finish checks
     * it to decide whether to broadcast update_bookshelf.
     */
    private boolean isHaveLoaded;

    /**
     * True once a bookmark exists for this book or the reader has been opened from here.
     * continueReading checks it so the label switches only once. refreshContinueState and
     * updateLoadState recompute it from the bookmark store.
     */
    private boolean isContinued;

    /**
     * Download task for bookInfo.filePath as last looked up. onFinish resets it to null, so the
     * next startReading looks it up again.
     */
    private DownloadInfo downloadInfo;
    /**
     * One listener per screen instance. It is attached to tasks found running in
     * checkDownloadState and to tasks queued in startReading. onDestroy detaches it only if the
     * task still holds this same instance.
     */
    private ProgressDownloadListener downloadListener;
    private DownloadManager downloadManager;

    @Override
    protected View createActionBarView(Bundle bundle) {
        View view = mInflater.inflate(R.layout.base_actionbar_all, null);
        // The back arrow and the share icon both route to this activity's onClick, which handles
        // the iv_return and iv_menu ids.
        view.findViewById(R.id.iv_return).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tv_title)).setText("书籍详情");
        iv_menu = view.findViewById(R.id.iv_menu);
        iv_menu.setImageResource(R.drawable.icon_share);
        iv_menu.setOnClickListener(this);
        return view;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_ebookinfo;
    }

    @Override
    protected void prepareBundle(Bundle bundle) {
        super.prepareBundle(bundle);
        // When the extra is missing, this falls back to the field's current value, which is 0 on a
        // fresh instance. start() never sends ids below 1.
        bookId = getIntent().getIntExtra("bookId", bookId);
        // The manager is fetched once here and reused for every task lookup and addTask call in
        // this screen.
        downloadManager = DownloadService.getDownloadManager(this);
        downloadListener = new ProgressDownloadListener();
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        // The first detail request fires only when checkNetwork passes. Otherwise the screen waits
        // for onRetry, which repeats the same check.
        if (checkNetwork()) {
            loadBookInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the flip animator is still marked as started, it is run back onto the cover view, the
        // same view handed to ReaderActivity.launchWithView when the reader opened.
        if (PageFlipAnimator.getInstance().isStarted()) {
            PageFlipAnimator.getInstance().flipBack(iv_bookCover);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A download still running keeps its task; the screen stops listening, and a new detail screen listens again.
        DownloadInfo task = bookInfo == null ? null : downloadManager.getTaskByUrl(bookInfo.filePath);
        if (task != null && task.getListener() == downloadListener) {
            task.setListener(null);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The bookshelf is told to refresh only when startReading set isHaveLoaded, so just
        // browsing the details sends no broadcast.
        if (isHaveLoaded) {
            Logger.d("", "bookinfo_updatebookshelf");
            Intent intent = new Intent();    //Itent就是我们要发送的内容
            intent.setAction("update_bookshelf");   //设置你这个广播的action，只有和这个action一样的接受者才能接受者才能接收广播
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onRetry() {
        if (checkNetwork()) {
            // Resets the base load state to 0 before reloading. The error path in loadBookInfo is
            // what sets it to 2.
            setLoadState(0);
            loadBookInfo();
        }
    }

    private void loadBookInfo() {
        // Hidden here and shown again only in bindBookInfo, so a failed load leaves sharing
        // unavailable.
        iv_menu.setVisibility(View.GONE);
        JsonCallback bookInfoCallback = new JsonCallback(BookInfo.class) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // Content stays hidden under a loading dialog until handleBook receives a non-null
                // book. A null model leaves ll_root hidden.
                ll_root.setVisibility(View.GONE);
                showLoadingDialog();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // Marks the screen with load state 2 and leaves ll_root hidden. The base class can
                // then offer onRetry.
                setLoadState(2);
            }

            // Runs for every parsed response. Only a non-null book replaces bookInfo and triggers
            // the whole binding chain.
            public void handleBook(boolean isFromCache, BookInfo book, Request request, Response response) {
                // Responses that arrive after the user has left are dropped, so views of a
                // finishing activity are not touched.
                if (isFinishing()) {
                    return;
                }
                if (book != null) {
                    ll_root.setVisibility(View.VISIBLE);
                    bookInfo = book;
                    bindBookInfo();
                }
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable Object model, Call call, @Nullable Response response, @Nullable Exception e) {
                // onAfter takes both a model and an exception, so it is where the dialog opened in
                // onBefore is closed, whichever way the request ended.
                handleAfter(isFromCache, (BookInfo) model, call, response, e);
            }

            public void handleAfter(boolean isFromCache, @Nullable BookInfo book, Call call, @Nullable Response response, @Nullable Exception e) {
                dismissProgressDialogs();
            }

            @Override
            public void onResponse(boolean isFromCache, Object model, Request request, Response response) {
                handleBook(isFromCache, (BookInfo) model, request, response);
            }
        };
        // The id comes from the intent rather than bookInfo, so the reload after a login broadcast
        // fetches the same book again, now with the saved user id attached.
        String loadDetailurl = "http://api.bookstore.example/reader/book/" + bookId;
        OkHttpUtils.get(loadDetailurl)
                .params("userId", getSavedUserId())
                .execute(bookInfoCallback);
    }

    /**
     * Fills every header view from bookInfo and then starts the dependent work: first the buy/read
     * state, then the tag, comment and recommendation requests. It runs on each successful load,
     * so every step must tolerate repetition; loadTags clears old labels and showComments removes
     * old rows for that reason.
     */
    private void bindBookInfo() {
        iv_menu.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(mContext, bookInfo.coverPath, iv_bookCover);
        tv_bookName.setText(bookInfo.bookName);
        // The bar shows half of starLevel. For example, starLevel 7 becomes 3.5 stars.
        rb_book.setRating((float) (bookInfo.starLevel / 2d));
        tv_author.setText(getString(R.string.ebookBookAuthor, bookInfo.author));
        tv_bookType.setText(getString(R.string.ebookBookType, bookInfo.bookType));
        tv_monthCount.setText(getString(R.string.monthlyCount, String.valueOf(bookInfo.monthTotal)));
        tv_flowerCount.setText(getString(R.string.flowerCount, String.valueOf(bookInfo.flowerTotal)));
        tv_rewardCount.setText(getString(R.string.yuebiCount, String.valueOf(bookInfo.rewardValue)));
        tv_book_descript.setText(bookInfo.introduce);
        tv_bookSource.setText(getString(R.string.ebookSourceType, bookInfo.sourceTypeStr));
        // The publisher line appears only when a value is present. Otherwise it is hidden, so text
        // from an earlier load does not linger.
        if (!TextUtils.isEmpty(bookInfo.publisher)) {
            tv_provide.setVisibility(View.VISIBLE);
            tv_provide.setText(getString(R.string.ebookProvider, bookInfo.publisher));
        } else {
            tv_provide.setVisibility(View.GONE);
        }
        updateBuyState();
        loadTags();
        loadComments();
        loadRecommends();
    }

    /**
     * Switches the read control to its continue form the first time the reader is opened from this
     * screen. isContinued makes repeat calls, including the reader_continue broadcast, do nothing.
     * Third-party, free, bought and limitType 1 books use pb_load's continue label; paid unbought
     * books change tv_readTry's text. This mirrors the split in updateBuyState, so the change
     * lands on whichever control is visible.
     */
    private void continueReading() {
        if (isContinued || bookInfo == null) {
            return;
        }
        isContinued = true;
        if (isThirdPartyBook()) {
            pb_load.showContinueLabel();
        } else {
            if (bookInfo.isFee == 0 || bookInfo.isOrder || bookInfo.limitType == 1) {
                pb_load.showContinueLabel();
            } else {
                tv_readTry.setText("继续试读");
            }
        }
    }

    /**
     * Chooses which bottom controls are shown and sets the badges. Third-party books get only the
     * progress button. Other books get the serial badge and the subject/bought badge, then one of
     * two modes. Free, bought or limitType 1 books use pb_load, and checkDownloadState picks its
     * label. All other books show try-read and buy with the price. This runs on every load and
     * again after each purchase that sets isOrder.
     */
    private void updateBuyState() {
        if (isThirdPartyBook()) {
            tv_bookPrice.setVisibility(View.GONE);
            iv_buyState.setVisibility(View.GONE);
            ll_buyOrRead.setVisibility(View.GONE);
            pb_load.setVisibility(View.VISIBLE);
            tv_bookPrice.setVisibility(View.GONE);
            iv_bookState.setVisibility(View.GONE);
            updateLoadState();
            return;
        }
        // The state badge appears only for books with isPublish 0 and serialProp "1". Its selected
        // state follows isComplete being "0", so the badge drawable's selected look must match
        // that case.
        if(bookInfo.isPublish==0){
            if ("1".equals(bookInfo.serialProp)) {
                iv_bookState.setVisibility(View.VISIBLE);
                iv_bookState.setSelected("0".equals(bookInfo.isComplete));

            } else {
                iv_bookState.setVisibility(View.GONE);
            }
        }else{
            iv_bookState.setVisibility(View.GONE);
        }

        tv_bookPrice.setVisibility(View.VISIBLE);
        // A positive subjectId takes priority for the badge, so a book covered by subjectId shows
        // that icon even when isOrder is also true. A non-blank subjectId must be numeric, because
        // parseInt is applied to it.
        if(!StringUtils.isBlank(bookInfo.subjectId) && Integer.parseInt(bookInfo.subjectId) > 0){
            iv_buyState.setVisibility(View.VISIBLE);
            iv_buyState.setImageResource(R.drawable.icon_already_baoyue);
        }else{
            if(bookInfo.isOrder){
                iv_buyState.setVisibility(View.VISIBLE);
                iv_buyState.setImageResource(R.drawable.icon_buystate);
            }else{
                iv_buyState.setVisibility(View.GONE);
            }
        }
        // The same three conditions as in continueReading select progress-button mode. Only the
        // two free cases write a price text here.
        if (bookInfo.isFee == 0 || bookInfo.isOrder || bookInfo.limitType == 1) {
            ll_buyOrRead.setVisibility(View.GONE);
            pb_load.setVisibility(View.VISIBLE);
            if (bookInfo.isFee == 0) {
                tv_bookPrice.setText("价格：免费");
            } else if (bookInfo.limitType == 1) {
                tv_bookPrice.setText("价格：限时免费");
            }
            checkDownloadState();
        } else {
            // In try-read/buy mode the try-read label is first rebuilt from the bookmark store, so
            // the continue text appears if the book was read before.
            refreshContinueState();
            ll_buyOrRead.setVisibility(View.VISIBLE);
            pb_load.setVisibility(View.GONE);
            showPrice();
        }
    }

    /**
     * Builds the price line: a label, an optional struck-through list price, then the effective
     * price in red. The effective price is the first positive value among limitPriceCoin,
     * promotionPriceCoin and priceCoin, the same order buyBook uses. For example, priceCoin 100,
     * promotionPriceCoin 60 and isFee 2 give the label, a struck "100", a space and a red "60",
     * each amount formatted through yuebiCount.
     */
    private void showPrice() {
        final int price;
        if (bookInfo.limitPriceCoin > 0) {
            price = bookInfo.limitPriceCoin;
        } else if (bookInfo.promotionPriceCoin > 0) {
            price = bookInfo.promotionPriceCoin;
        } else {
            price = bookInfo.priceCoin;
        }
        String str = getString(R.string.ebookBookPrice2);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(str);
        // The list price is struck through only for isFee 2, and only when it is really higher
        // than the effective price. Without a discount, just one amount appears.
        if (bookInfo.isFee == 2 && bookInfo.priceCoin > price) {
            String original = getString(R.string.yuebiCount, String.valueOf(bookInfo.priceCoin));
            spannableString.append(original);
            StrikethroughSpan span = new StrikethroughSpan();
            // The original amount is appended right after the label, so the span runs from the
            // label's length over exactly the appended text.
            int start = str.length();
            spannableString.setSpan(span, start, start + original.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.append(" ");
        }
        // Measured after the optional strikethrough and space, so the red span starts at the
        // effective price wherever it ends up.
        int start = spannableString.length();
        String pice = getString(R.string.yuebiCount, String.valueOf(price));
        spannableString.append(pice);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_ff3b6f)), start, start + pice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only feeType 2 can add visible text here: the formatted word count, when wordNum is
        // non-zero.
        if (bookInfo.feeType == 1) {
            spannableString.append("");
        } else if (bookInfo.feeType == 2) {
            spannableString.append("");
            if (bookInfo.wordNum != 0) {
                spannableString.append(formatWordNum((float) bookInfo.wordNum));
            }
        }
        tv_bookPrice.setText(spannableString);
    }

    /**
     * A book counts as third-party only when it has an outBookId and sourceType "6". A null
     * bookInfo yields false, so calls made before the first load take the normal path.
     */
    private boolean isThirdPartyBook() {
        if (bookInfo != null && !TextUtils.isEmpty(bookInfo.outBookId)) {
            return "6".equals(bookInfo.sourceType);
        }
        return false;
    }

    /**
     * Counts below 10000 keep the float's default text, so 8500 shows as "8500.0". From 10000 up,
     * the count is divided by 10000 and shown with two decimals, so 123456 becomes "12.35". The
     * surrounding words come from ebookWordNum.
     */
    private String formatWordNum(float wordNum) {
        String format = String.valueOf(wordNum);
        if (wordNum >= 10000) {
            format = new DecimalFormat(".00").format(wordNum / 10000) + "";
        }
        return getString(R.string.ebookWordNum, format);
    }

    private void loadTags() {
        // Old labels are removed first, so a reload after login does not stack tags from the
        // previous response.
        ll_bookLabel.clearLabels();
        if (bookInfo == null) {
            return;
        }
        Type type = new TypeToken<List<BookTag>>() {
        }.getType();
        JsonCallback callback = new JsonCallback(type) {
            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                ll_label.setVisibility(View.GONE);
            }

            public void handleTags(boolean isFromCache, List<BookTag> bookTags, Request request, @Nullable Response response) {
                if (isFinishing()) {
                    return;
                }
                // Both an empty list and a null list hide the whole tag row instead of showing an
                // empty frame.
                if (bookTags == null || bookTags.isEmpty()) {
                    ll_label.setVisibility(View.GONE);
                } else {
                    ll_label.setVisibility(View.VISIBLE);
                    for (BookTag tag : bookTags) {
                        // Each tag gets its own inflated view. attachToRoot is false so that
                        // addView places it inside LabelLayout only after its text is set.
                        TextView tv = (TextView) mInflater.inflate(R.layout.itemlayout_bookinfo_label, ll_bookLabel, false);
                        tv.setText(tag.tagName);
                        ll_bookLabel.addView(tv);
                    }
                }
            }

            @Override
            public void onResponse(boolean isFromCache, Object model, Request request, @Nullable Response response) {
                handleTags(isFromCache, (List<BookTag>) model, request, response);
            }
        };
        // The %s format turns bookInfo.bookId into its string form whatever its numeric type.
        String loadTagUrl = String.format("http://api.bookstore.example/reader/bookTag/%s/tags", bookInfo.bookId);
        OkHttpUtils.get(loadTagUrl).execute(callback);
    }

    /**
     * Fetches only the first three comments. It runs on every load, after a successful
     * postComment, and on the ebookInfo_Comment broadcast.
     */
    private void loadComments() {
        if (bookInfo == null) {
            return;
        }
        String loadCommentUrl = "http://api.bookstore.example/reader/book/comment/newList/" + bookInfo.bookId;
        Type type = new TypeToken<List<EbookCommentBaen>>() {
        }.getType();
        JsonCallback callback = new JsonCallback(type) {
            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // A failed request falls back to the empty state rather than an error view, hiding
                // the more link and the list.
                ll_commentEmpty.setVisibility(View.VISIBLE);
                tv_commentMore.setVisibility(View.GONE);
                ll_commentDatas.setVisibility(View.GONE);
            }


            @Override
            public void onResponse(boolean isFromCache, Object model, Request request, Response response) {
                handleComments(isFromCache, (List<EbookCommentBaen>) model, request, response);
            }

            public void handleComments(boolean isFromCache, List<EbookCommentBaen> contentAllComment, Request request, Response response) {
                // Results for a closing screen are dropped before any view is touched.
                if (isFinishing()) {
                    return;
                }
                if (contentAllComment == null || contentAllComment.isEmpty()) {
                    ll_commentEmpty.setVisibility(View.VISIBLE);
                    tv_commentMore.setVisibility(View.GONE);
                    ll_commentDatas.setVisibility(View.GONE);
                } else {
                    ll_commentEmpty.setVisibility(View.GONE);
                    // Three is the page size asked for below, so fewer than three results means
                    // the list is complete and the more link stays hidden.
                    tv_commentMore.setVisibility(contentAllComment.size() >= 3 ? View.VISIBLE : View.GONE);
                    ll_commentDatas.setVisibility(View.VISIBLE);
                    showComments(contentAllComment);
                }
            }
        };
        OkHttpUtils.get(loadCommentUrl)
                .params("start", "0")
                .params("count", "3")
                .params("userId", getSavedUserId())
                .execute(callback);
    }

    /**
     * Rebuilds the comment rows from scratch. Each row keeps its EbookCommentBaen as the view tag,
     * and onBroadcastReceived uses that tag to find and patch a row by comment id. One listener
     * per row serves both the row and its support button by checking the clicked view id.
     */
    private void showComments(List<EbookCommentBaen> contentAllComment) {
        ll_comments.removeAllViews();
        for (int i = 0; i < contentAllComment.size(); i++) {
            final EbookCommentBaen comment = contentAllComment.get(i);
            View parent = mInflater.inflate(R.layout.activity_bookinfo_comments, ll_comments, false);
            ImageView iv_userHead = parent.findViewById(R.id.iv_userHead);
            TextView tv_userName = parent.findViewById(R.id.tv_userName);
            RatingBar rb_book = parent.findViewById(R.id.rb_book);
            TextView tv_content = parent.findViewById(R.id.tv_content);
            TextView tv_time = parent.findViewById(R.id.tv_time);
            final TextView tv_praise = parent.findViewById(R.id.tv_praise);
            TextView tv_msg = parent.findViewById(R.id.tv_msg);
            // The last row drops its divider, so the list ends without a trailing line.
            if(i==contentAllComment.size()-1){
                parent.findViewById(R.id.view_divider).setVisibility(View.GONE);
            }

            ImageLoader.getInstance().displayImage(mContext, comment.userIcon, iv_userHead, R.drawable.icon_user_default_head);
            tv_userName.setText(comment.username);
            // Comment stars are halved the same way as the book rating; starsNum 9 shows 4.5
            // stars.
            rb_book.setRating(comment.starsNum / 2f);
            tv_content.setText(comment.content);
            tv_time.setText(comment.createTime);
            tv_msg.setText(String.valueOf(comment.commentReplyNum));
            tv_praise.setText(String.valueOf(comment.supportNum));
            tv_praise.setSelected(comment.isSupport == 1);

            parent.setTag(comment);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any click other than the support button opens the comment detail, after a
                    // login check.
                    if (v.getId() != R.id.tv_praise) {
                        if (checkLogin()) {
                            CommentDetailActivity.launch(mContext, comment);
                        }
                    } else {
                        // Support only goes one way from this screen: an already supported comment
                        // is ignored, and isPraising blocks taps while any support request is
                        // pending.
                        if (!isPraising && checkLogin()) {
                            if (comment.isSupport != 1) {
                                praiseComment(comment, tv_praise);
                            }
                        }
                    }
                }
            };
            tv_praise.setOnClickListener(listener);
            parent.setOnClickListener(listener);
            ll_comments.addView(parent);
        }
    }

    /**
     * Posts a support change for one comment and updates that row in place. The sign comes from
     * the current isSupport (1 gives -1, anything else gives 1), although showComments only calls
     * this for unsupported comments. On a non-null result the count is taken from the server, and
     * the selected state and isSupport flip together, so the next tap sees the new state.
     */
    private void praiseComment(final EbookCommentBaen comment, final TextView tv_praise) {
        String url = "http://api.bookstore.example/reader/book/comment/[commentId]/user/[userId]/support"
                .replace("[commentId]", String.valueOf(comment.id)).replace("[userId]", getSavedUserId());
        final int praise = comment.isSupport == 1 ? -1 : 1;
        JsonCallback callback = new JsonCallback(SupportResult.class) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // The flag is set here and cleared in both handleSupport and onError.
                isPraising = true;
            }

            @Override
            public void onResponse(boolean isFromCache, Object model, Request request, @Nullable Response response) {
                handleSupport(isFromCache, (SupportResult) model, request, response);
            }

            public void handleSupport(boolean isFromCache, SupportResult support, Request request, @Nullable Response response) {
                // Cleared before the isFinishing check, so the flag is reset even when the screen
                // is closing.
                isPraising = false;
                if (isFinishing()) {
                    return;
                }
                if (support != null) {
                    comment.supportNum = support.supportNum;
                    tv_praise.setText(String.valueOf(support.supportNum));
                    // The selected state is set from the old isSupport before isSupport itself is
                    // flipped. Swapping these two lines would leave the button showing the old
                    // state.
                    tv_praise.setSelected(!(comment.isSupport == 1));
                    comment.isSupport = (comment.isSupport == 1) ? 0 : 1;
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                isPraising = false;
            }
        };
        OkHttpUtils.post(url)
                .params("commentId", String.valueOf(comment.id))
                .params("support", String.valueOf(praise))
                .params("userId", getSavedUserId())
                .params("bookId", String.valueOf(bookInfo.bookId))
                .params("commentSource","0")
                .execute(callback);
    }

    /**
     * Requests up to 12 related books for bookInfo.bookId and passes them to the pager. The
     * section is hidden on error or when the list is empty.
     */
    private void loadRecommends() {
        if (bookInfo == null) {
            return;
        }
        Type type = new TypeToken<List<BookInfo>>() {
        }.getType();
        JsonCallback callback = new JsonCallback(type) {
            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                ll_recomms.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(boolean isFromCache, Object model, Request request, @Nullable Response response) {
                handleRecomms(isFromCache, (List<BookInfo>) model, request, response);
            }

            public void handleRecomms(boolean isFromCache, List<BookInfo> allBooks, Request request, @Nullable Response response) {
                if (allBooks == null || allBooks.isEmpty()) {
                    ll_recomms.setVisibility(View.GONE);
                } else {
                    ll_recomms.setVisibility(View.VISIBLE);
                    // Gson builds List results as ArrayList, and this cast relies on that.
                    gvp_recomm.setBooks((ArrayList<BookInfo>) allBooks, true);
                }
            }
        };
        String loadcommendUrl = "http://api.bookstore.example/reader/bookTag/relactionBooks";
        OkHttpUtils.get(loadcommendUrl)
                .params("bookId", String.valueOf(bookInfo.bookId))
                .params("start", "0")
                .params("count", "12")
                .execute(callback);
    }

    @Override
    protected String[] getReceiverActions() {
        return new String[]{
                "logined", "ebookInfo_Comment",
                "ebookInfo_praise", "buy_book", "reader_continue", "UPLOAD_SCORE"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("logined".equals(action)) {
            // After login the whole book is reloaded with the saved user id. bindBookInfo then
            // redoes tags, comments and recommendations as well.
            loadBookInfo();
        } else if ("ebookInfo_Comment".equals(action)) {
            loadComments();
        } else if ("reader_continue".equals(action)) {
            continueReading();
        } else if ("ebookInfo_praise".equals(action)) {
            // Patches a single row in place. The comment is matched by id against the tags set in
            // showComments. The reply count, support count and support flag are copied onto the
            // tagged object, so later clicks see them, and then onto the row's views. The loop
            // stops at the first match, and no row changes if none matches.
            EbookCommentBaen comment = (EbookCommentBaen) intent.getSerializableExtra("EbookCommentBaen");
            if (comment == null) {
                return;
            }
            for (int i = 0; i < ll_comments.getChildCount(); i++) {
                View child = ll_comments.getChildAt(i);
                if (child.getTag() instanceof EbookCommentBaen) {
                    EbookCommentBaen dest = (EbookCommentBaen) child.getTag();
                    if (dest.id == comment.id) {
                        dest.commentReplyNum = comment.commentReplyNum;
                        dest.isSupport = comment.isSupport;
                        dest.supportNum = comment.supportNum;

                        TextView tv_praise = child.findViewById(R.id.tv_praise);
                        TextView tv_msg = child.findViewById(R.id.tv_msg);
                        tv_msg.setText(String.valueOf(comment.commentReplyNum));
                        tv_praise.setText(String.valueOf(comment.supportNum));
                        tv_praise.setSelected(comment.isSupport == 1);
                        return;
                    }
                }
            }
        } else if ("buy_book".equals(action)) {
            // The bought id arrives as a String extra and is compared with bookInfo.bookId's
            // string form. A match marks the book as bought and redraws the buy area.
            String buyBookId = intent.getStringExtra("bookId");
            if (String.valueOf(bookInfo.bookId).equals(buyBookId)) {
                bookInfo.isOrder = true;
                updateBuyState();
            }
        } else if ("UPLOAD_SCORE".equals(action)) {
            ScoreResult result = (ScoreResult) intent.getSerializableExtra("ScoreResult");
            showScoreToast(result);
        }
    }

    private void showScoreToast(ScoreResult result) {
        // A toast appears only when a result is present and its recordStatus is 0. It shows
        // thisscore, centred on screen.
        if (result != null && result.recordStatus == 0) {
            String toastStr = getString(R.string.addScoreCount, String.valueOf(result.thisscore));

            Toast toast = Toast.makeText(mContext, toastStr, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Single click handler for the action bar buttons and every clickable bound view. Reward,
     * monthly, flower, buy, comment and more-comments require checkLogin; catalog, feedback,
     * reading and share do not.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_bookCover:
                // A cover tap acts like the visible bottom control. In try-read mode it opens the
                // reader like tv_readTry. In progress mode it acts like pb_load. While a download
                // percentage is showing, it does nothing.
                if (tv_readTry.getVisibility() == View.VISIBLE) {
                    continueReading();
                    // The outBookId test selects the last fromBookInfo argument. continueReading
                    // runs first, so the label has already changed when the user returns.
                    if (!TextUtils.isEmpty(bookInfo.outBookId)) {
                        ReaderActivity.launchWithView(EbookInfoActivity.this, ReaderBook.fromBookInfo(bookInfo, "", true, true, 1), true, iv_bookCover);
                    } else {
                        ReaderActivity.launchWithView(EbookInfoActivity.this, ReaderBook.fromBookInfo(bookInfo, "", true, true, 0), true, iv_bookCover);
                    }
                } else {
                    if (pb_load.getVisibility() == View.VISIBLE && !pb_load.isShowingPercent()) {
                        startReading();
                    }
                }
                break;
            case R.id.pb_load:
                // Ignored while the bar shows download progress, so a running download is not
                // started a second time.
                if (!pb_load.isShowingPercent()) {
                    startReading();
                }
                break;
            case R.id.tv_readTry:
                continueReading();
                if (!TextUtils.isEmpty(bookInfo.outBookId)) {
                    ReaderActivity.launchWithView(EbookInfoActivity.this, ReaderBook.fromBookInfo(bookInfo, "", true, true, 1), true, iv_bookCover);
                } else {
                    ReaderActivity.launchWithView(EbookInfoActivity.this, ReaderBook.fromBookInfo(bookInfo, "", true, true, 0), true, iv_bookCover);
                }
                break;
            case R.id.ll_reward:
                if (checkLogin()) {
                    RewardActivity.launch(mContext, bookInfo, REQUEST_REWARD);
                }
                break;
            case R.id.ll_month:
                if (checkLogin()) {
                    MonthlyActivity.start(mContext, bookInfo, REQUEST_MONTH);
                }
                break;
            case R.id.ll_flower:
                if (checkLogin()) {
                    FlowerActivity.start(mContext, bookInfo, REQUEST_FLOWER);
                }
                break;
            case R.id.tv_buy:
                if (checkLogin()) {
                    buyBook();
                }
                break;
            case R.id.tv_catalog:
                BookCatalogActivity.start(mContext, bookInfo);
                break;
            case R.id.tv_comment:
                if (checkLogin()) {
                    // The dialog instance is captured so postComment can cancel it, which happens
                    // only after the server accepts the comment.
                    final CommentDialog dialog = new CommentDialog(mContext);
                    dialog.setOnCommentSubmitListener(new CommentDialog.OnCommentSubmitListener() {
                        @Override
                        public void onSubmit(String content, int starsNum) {
                            postComment(content, starsNum, dialog);
                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.tv_commentMore:
                if (checkLogin()) {
                    CommentListActivity.start(mContext, bookInfo.bookId);
                }
                break;
            case R.id.tv_feedback:
                FeedbackActivity.start(mContext);
                break;
            case R.id.iv_menu:
                shareBook();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            // All three screens report their amount in the same addCount extra, defaulting to 0.
            // It is added to the local total, so the counter updates without a reload; monthTotal
            // 10 with addCount 2 shows 12.
            int rewardCount = data.getIntExtra("addCount", 0);
            switch (requestCode) {
                case REQUEST_REWARD:
                    bookInfo.rewardValue += rewardCount;
                    tv_rewardCount.setText(getString(R.string.yuebiCount, String.valueOf(bookInfo.rewardValue)));
                    break;
                case REQUEST_MONTH:
                    bookInfo.monthTotal += rewardCount;
                    tv_monthCount.setText(getString(R.string.monthlyCount, String.valueOf(bookInfo.monthTotal)));
                    break;
                case REQUEST_FLOWER:
                    bookInfo.flowerTotal += rewardCount;
                    tv_flowerCount.setText(getString(R.string.flowerCount, String.valueOf(bookInfo.flowerTotal)));
                    break;
            }
        }
    }


    /**
     * Decides how to open the book. Books with an outBookId open after a network check, with last
     * argument 0 for sourceType "6" and 1 otherwise. limitType 1 opens at once. Otherwise, a task
     * in state 4 whose file exists opens the local copy. Anything else needs a network and then
     * resumes the existing task, queues a new download, or opens with the network-book arguments
     * (wifi-only without wifi, or no path). ProgressDownloadListener.onFinish calls back into this
     * method after a download.
     */
    private void startReading() {
        if (!TextUtils.isEmpty(bookInfo.outBookId)) {
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                showToast("网络不可用");
                return;
            }
            if ("6".equals(bookInfo.sourceType)) {
                continueReading();
                ReaderActivity.launchWithView(EbookInfoActivity.this, ReaderBook.fromBookInfo(bookInfo, "", true, false, 0), true, iv_bookCover);
            } else {
                continueReading();
                ReaderActivity.launchWithView(EbookInfoActivity.this, ReaderBook.fromBookInfo(bookInfo, "", true, false, 1), true, iv_bookCover);
            }
        } else {
            if (bookInfo.limitType == 1) {
                continueReading();
                ReaderActivity.launchWithView(EbookInfoActivity.this, ReaderBook.fromBookInfo(bookInfo, "", true, true, 0), true, iv_bookCover);
                return;
            }
            // Looks the task up again on every call instead of trusting the cached field, because
            // downloads can change state between taps.
            downloadInfo = downloadManager.getTaskByUrl(bookInfo.filePath);
            // Only this combination opens with both flags false. A state 4 task whose file is gone
            // moves on to the branch below, which calls addTask for it again.
            if (downloadInfo != null && downloadInfo.getState() == 4
                    && ReaderUtils.bookFileExists(String.valueOf(bookInfo.bookId))) {
                continueReading();
                ReaderActivity.launchWithView(EbookInfoActivity.this, ReaderBook.fromBookInfo(bookInfo, "", false, false, 0), true, iv_bookCover);
            } else {
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    showToast("网络不可用");
                    return;
                }
                if (downloadInfo != null) {//任务存在
                    pb_load.showPercent();
                    // Tasks in state 5 or 3 are removed before being added again, the same two
                    // states checkDownloadState removes when the screen opens.
                    if (downloadInfo.getState() == 5
                            || downloadInfo.getState() == 3) {
                        DownloadManager.getInstance(mContext).removeTask(downloadInfo.getUrl());
                    }
                    // A task with a blank url cannot be queued again, so the reader opens with the
                    // network-book arguments. The method returns before isHaveLoaded or the
                    // bookmark is touched.
                    if (StringUtils.isBlank(downloadInfo.getUrl())) {
                        //网络书籍
                        ReaderActivity.launchWithView(EbookInfoActivity.this, ReaderBook.fromBookInfo(bookInfo, "", true, true, 0), true, iv_bookCover);
                        return;
                    }
                    // Queues the task again under its old url and content id with this screen's
                    // listener, so progress appears on pb_load. The file name is derived from the
                    // book id, as in the new-task branch.
                    downloadManager.addTask(downloadInfo.getUrl(),
                            downloadInfo.getContentId(), downloadListener, ReaderUtils.getBookFileName(bookInfo.bookId));
                } else {
                    // The wifi-only preference defaults to true. Without a saved setting, a
                    // download starts only on wifi; on other networks the book opens with the
                    // network-book arguments instead.
                    boolean onlyWifi = (boolean) PreferenceUtils.getPreference(mContext, "ONLY_WIFI_PATH", true);
                    if (onlyWifi && !NetworkUtils.isWifiConnected(mContext)) {
                        continueReading();
                        ReaderActivity.launchWithView(EbookInfoActivity.this, ReaderBook.fromBookInfo(bookInfo, "", true, true, 0), true, iv_bookCover);
                    } else {
                        pb_load.showPercent();
                        // A leftover file for this id is removed before a new task is queued under
                        // the same file name.
                        if (ReaderUtils.bookFileExists(String.valueOf(bookInfo.bookId))) {
                            ReaderUtils.deleteBookFile(String.valueOf(bookInfo.bookId));
                        }
                        if (StringUtils.isBlank(bookInfo.filePath)) {
                            ReaderActivity.launchWithView(EbookInfoActivity.this, ReaderBook.fromBookInfo(bookInfo, "", true, true, 0), true, iv_bookCover);
                            return;
                        }
                        // New tasks use bookInfo.filePath as the url and the book id as the
                        // content id. That url must match what getTaskByUrl(bookInfo.filePath)
                        // looks up in checkDownloadState and onDestroy.
                        downloadManager.addTask(bookInfo.filePath, "" + bookInfo.bookId, downloadListener, ReaderUtils.getBookFileName(bookInfo.bookId));
                    }
                }
                // Reached after a task was queued or after the wifi-only fallback opened the
                // reader. Both cases mark the shelf for refresh on finish and record a bookmark.
                isHaveLoaded = true;
                saveReadMark();
            }
        }
    }

    /**
     * Creates or refreshes this book's bookmark for the current user. hasBookMarkForContent in
     * refreshContinueState and updateLoadState then finds it, which is what turns the labels into
     * continue. Without a saved user id the fixed id "000000" is used. An existing mark gets
     * status -1 and has its create and recent-read times set to now; a missing one is built from
     * bookInfo with "1".
     */
    private void saveReadMark() {
        String userId = "000000";
        if (getSavedUserId() != null) {
            userId = getSavedUserId();
        }
        BookMark bookMark = BookMarkDao
                .getInstance(App.getInstance())
                .findByContentAndUser("" + bookInfo.bookId, userId);
        if (bookMark == null) {
            BookMark mark = BookMark.getStruct(bookInfo, "1", userId);
            BookMarkDao.getInstance(App.getInstance()).insert(mark);
        } else {
            bookMark.setStatus(-1);
            // Both timestamps use the same yyyy-MM-dd HH:mm:ss pattern and the current clock, so
            // for a refreshed mark they are equal.
            bookMark.setCreateTime(ReaderUtils.formatDate(
                    System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            bookMark.setRecentReadTime(ReaderUtils.formatDate(
                    System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            BookMarkDao.getInstance(App.getInstance())
                    .update(bookMark);
        }
    }

    /**
     * Ignores empty text and calls made before the book has loaded. When the comment is accepted,
     * the dialog closes, the first page of comments reloads so the new one can appear, and a
     * BOOK_COMMENT score request is sent with the intent's bookId. A failed or unparsed result
     * only shows a toast and leaves the dialog open.
     */
    private void postComment(String content, int starsNum, final Dialog dialog) {
        if (TextUtils.isEmpty(content) || bookInfo == null) {
            return;
        }

        JsonCallback callbac = new JsonCallback(CommentResult.class) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoadingDialog();
            }

            public void handleComment(boolean isFromCache, CommentResult comment, Request request, @Nullable Response response) {
                dismissProgressDialogs();
                if (comment == null || !comment.result) {
                    showToast("评论失败");
                } else {
                    dialog.cancel();
                    loadComments();
                    AccountManager.getInstance().postScore(getSavedUserId(), 9, "BOOK_COMMENT", String.valueOf(bookId));
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // On a network error only the loading dialog closes; the comment dialog stays up.
                dismissProgressDialogs();
            }

            @Override
            public void onResponse(boolean isFromCache, Object model, Request request, @Nullable Response response) {
                handleComment(isFromCache, (CommentResult) model, request, response);
            }
        };
        // Posted with a fixed authorization header. starsNum is whatever the dialog reported, and
        // commentSource "0" matches the value praiseComment sends.
        OkHttpUtils.post("http://api.bookstore.example/reader/book/comment/add").headers("authorization", "default")
                .params("bookId", String.valueOf(bookInfo.bookId))
                .params("content", content)
                .params("userId", getSavedUserId())
                .params("username", getAccount().getNickname())
                .params("starsNum", String.valueOf(starsNum))
                .params("commentSource","0")
                .execute(callbac);
    }

    /**
     * Connects download callbacks to the progress button. An error shows a toast and restores the
     * start or continue label. A finish restores the label, forgets the cached task and calls
     * startReading, which looks the task and file up again to open the reader.
     */
    private class ProgressDownloadListener extends DownloadListener {
        @Override
        public void onProgress(DownloadInfo downloadInfo) {
            Logger.d("", "ebookInfo_refresh");
            updateProgress(downloadInfo);
        }

        @Override
        public void onError(DownloadInfo downloadInfo, String errorMsg, Exception e) {
            showToast("下载失败,请重新下载");
            updateLoadState();
        }

        @Override
        public void onFinish(DownloadInfo downloadInfo) {
            updateLoadState();
            // Cleared before startReading runs, so that call relies on its own fresh lookup rather
            // than the task object from this callback.
            EbookInfoActivity.this.downloadInfo = null;
            startReading();
        }
    }

    /**
     * Multiplies by 100 before dividing, so integer division still yields a percent: 3000 of 12000
     * bytes gives 300000 / 12000 = 25. A zero or unknown total shows 0 instead of dividing by
     * zero.
     */
    private void updateProgress(DownloadInfo downloadInfo) {
        long downloadLength = downloadInfo.getDownloadLength() * 100;
        long totalLength = downloadInfo.getTotalLength();
        int percent = totalLength > 0 ? (int) (downloadLength / totalLength) : 0;
        pb_load.setProgress(percent);
    }

    /**
     * Sets isContinued from whether any bookmark exists for this book and shows the matching
     * try-read label. saveReadMark is what creates that bookmark.
     */
    private void refreshContinueState() {
        isContinued = BookMarkDao.getInstance(mContext).hasBookMarkForContent(String.valueOf(bookInfo.bookId));
        if (isContinued)
            tv_readTry.setText("继续阅读");
        else
            tv_readTry.setText("免费试读");
    }

    /**
     * Restores the progress button for a task already registered for bookInfo.filePath. States 1
     * and 2 show the percentage and reattach this screen's listener, so a download started on an
     * earlier visit keeps updating the bar. States 3 and 5 reset the label and drop the task.
     * State 0, state 4 and no task at all just reset the label. Any other state leaves the button
     * as it was.
     */
    private void checkDownloadState() {
        downloadInfo = downloadManager.getTaskByUrl(bookInfo.filePath);
        if (downloadInfo != null) {
            int state = downloadInfo.getState();
            switch (state) {
                case 0:
                    updateLoadState();
                    break;
                case 1:
                    pb_load.showPercent();
                    downloadInfo.setListener(downloadListener);
                    break;
                case 2:
                    pb_load.showPercent();
                    downloadInfo.setListener(downloadListener);
                    break;
                case 3:
                    updateLoadState();
                    DownloadManager.getInstance(mContext).removeTask(downloadInfo.getUrl());
                    break;
                case 4:
                    updateLoadState();
                    break;
                case 5:
                    updateLoadState();
                    DownloadManager.getInstance(mContext).removeTask(downloadInfo.getUrl());
                    break;
            }
        } else {
            updateLoadState();
        }
    }

    /**
     * Picks the progress button's text from the bookmark store and sets isContinued to match, so
     * continueReading later does nothing if the label already reads continue.
     */
    private void updateLoadState() {
        isContinued = BookMarkDao.getInstance(mContext).hasBookMarkForContent(String.valueOf(bookInfo.bookId));
        if (isContinued) {
            pb_load.showContinueLabel();
        } else {
            pb_load.showStartLabel();
        }
    }

    /**
     * Reachable only after bindBookInfo shows the menu icon. The share text is built from
     * share_content_ebook and the book name, and the book id serves as both the link suffix and
     * the share id.
     */
    private void shareBook() {
        ThirdShareActivity.newShareContent()
                .setShareContent(String.format(getString(R.string.share_content_ebook), bookInfo.bookName))
                .setShareImageUrl(bookInfo.coverPath)
                .setShareTitle(bookInfo.bookName)
                .setShareTargetUrl("http://api.bookstore.example/share/" + String.valueOf(bookInfo.bookId))
                .setShareId(String.valueOf(bookInfo.bookId))
                .setShareListener(new ShareContentListener())
                .share(mContext);
    }


    /**
     * Whole-book purchase happens only for feeType values other than 1 and 2; those two load the
     * unbought chapter list instead. For whole books, the dialog gets the list price, effective
     * price, balance and score, and buyByCoin charges the effective price computed here whatever
     * payType is chosen.
     */
    private void buyBook() {
        final int price;
        if (bookInfo.limitPriceCoin > 0) {
            price = bookInfo.limitPriceCoin;
        } else if (bookInfo.promotionPriceCoin > 0) {
            price = bookInfo.promotionPriceCoin;
        } else {
            price = bookInfo.priceCoin;
        }
        if (bookInfo.feeType == 1) {
            loadCatalogForBuy();
        } else if (bookInfo.feeType == 2) {
            loadCatalogForBuy();
        } else {
            EbookBuyDialog buyDialog = new EbookBuyDialog(mContext,
                    bookInfo.priceCoin,
                    price,
                    getAccount().getIntBalance(),
                    getAccount().getScore(),
                    bookInfo.bookName);
            buyDialog.setListener(new EbookBuyDialog.BuyListener() {
                @Override
                public void onBuy(Dialog dialog, int payType) {
                    buyByCoin(dialog, price);
                }
            });
            buyDialog.show();
        }
    }

    /**
     * Fetches up to 10000 unbought chapters in one page and opens the chapter picker, passing
     * isFee 2 as a flag to it. The picker reports the chosen sequences and their total price,
     * which go to buyChapters.
     */
    private void loadCatalogForBuy() {
        Type type = new TypeToken<List<CatalogUnBuyBean>>() {
        }.getType();
        JsonCallback callback = new JsonCallback(type) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoadingDialog();
            }

            public void handleCatalog(boolean isFromCache, List<CatalogUnBuyBean> catalogUnBuyBeen, Request request, @Nullable Response response) {
                dismissProgressDialogs();
                // A null or empty list means nothing is left to buy, so a toast appears instead of
                // the picker.
                if (catalogUnBuyBeen == null || catalogUnBuyBeen.isEmpty()) {
                    showToast("暂无需要购买的章节");
                } else {
                    CatalogBuyPopup popup;
                    popup = new CatalogBuyPopup(mContext, catalogUnBuyBeen, getAccount().getIntBalance(), getAccount().getScore(), bookInfo.isFee == 2);
                    popup.setOnSelectedListener(new CatalogBuyPopup.OnCatalogSelectedListener() {
                        @Override
                        public void onSelected(String sequences, int price) {
                            buyChapters(sequences, price);
                        }
                    });
                    popup.show();
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                dismissProgressDialogs();
                showToast("网络异常");
            }

            @Override
            public void onResponse(boolean isFromCache, Object model, Request request, @Nullable Response response) {
                handleCatalog(isFromCache, (List<CatalogUnBuyBean>) model, request, response);
            }
        };
        OkHttpUtils.get(String.format("http://api.bookstore.example/reader/book/%s/catalogueListBuy", bookInfo.bookId))
                .params("userId", getSavedUserId())
                .params("start", "0")
                .params("count", "10000")
                .execute(callback);
    }

    private void buyChapters(String sequences, final int price) {
        // Balance plus score must cover the price before any request is sent; otherwise the
        // recharge dialog opens and nothing is posted. For example, balance 30 and score 15 cover
        // a price of 45 but not 46.
        if (getAccount().getIntBalance() + getAccount().getScore() < price) {
            RewardDialog rewardDialog = new RewardDialog(mContext, RewardDialog.RewardType.RECHARGE_BUY);
            rewardDialog.show();
            return;
        }
        JsonCallback callback = new JsonCallback(YuebiBuyResult.class) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoadingDialog();
            }

            public void handleBuy(boolean isFromCache, YuebiBuyResult buyResult, Request request, @Nullable Response response) {
                dismissProgressDialogs();
                if (buyResult != null) {
                    // Codes 0 and 1 both adopt the server's deductionCoins and score and broadcast
                    // yuebi_changed so other screens refresh the balance. Codes 2 and 3 only show
                    // a toast. A chapter purchase leaves bookInfo.isOrder and the buy area
                    // unchanged, and a null result does nothing.
                    switch (buyResult.code) {
                        case 0:
                            getAccount().setBalance(buyResult.deductionCoins);
                            getAccount().updateScore(buyResult.score);
                            sendBroadcast(new Intent("yuebi_changed"));
                            showToast("购买成功");
                            break;
                        case 1:
                            getAccount().setBalance(buyResult.deductionCoins);
                            getAccount().updateScore(buyResult.score);
                            sendBroadcast(new Intent("yuebi_changed"));
                            showToast("乐豆不足,请充值");
                            break;
                        case 2:
                            showToast("所选章节都已购买过");
                            break;
                        case 3:
                            showToast("购买失败");
                            break;
                    }
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                dismissProgressDialogs();
                showToast("网络异常");
            }

            @Override
            public void onResponse(boolean isFromCache, Object model, Request request, @Nullable Response response) {
                handleBuy(isFromCache, (YuebiBuyResult) model, request, response);
            }
        };
        // The authorcator value signs a concatenation of: account user id, book id, "3", book id,
        // saved user id, price, "10", app version, saved user id, "1", cpid and sales channel.
        // buyByCoin builds the same string with "1" in place of "3", so any change to these sent
        // values must be made in the signed string as well.
        OkHttpUtils.post("http://api.bookstore.example/reader/pay/leCoin/buyChapters").headers("authorization", "default")
                .params("userId", getSavedUserId())
                .params("bookId", String.valueOf(bookInfo.bookId))
                .params("volumnId", "1")
                .params("sequences", sequences)
                .params("", "3")
                .params("", String.valueOf(bookInfo.bookId))
                .params("lecoins", String.valueOf(price))
                .params("purchaser", getSavedUserId())
                .params("purchaseType", "1")
                .params("sourceType", "0")
                .params("orderType", "1")
                .params("version", AppConfig.version)
                .params("authorcator", SignUtils.sign(
                        getAccount().getUserId() + bookInfo.bookId + "3"
                                + bookInfo.bookId + getSavedUserId() + price + "10"
                                + AppConfig.version
                                + getSavedUserId() + "1"
                                + bookInfo.cpid
                                + AppConfig.salesChannel + "", ""))
                .params("account", getSavedUserId())
                .params("cpid", String.valueOf(bookInfo.cpid))
                .params("calObjName", bookInfo.bookName)
                .params("releaseChannel", AppConfig.releaseChannel)
                .params("salesChannel", AppConfig.salesChannel)
                .execute(callback);
    }

    /**
     * Buys the whole book at the price chosen in buyBook. Code 0 updates balance and score, marks
     * the book as bought and redraws the buy area. Code 1 updates the account and shows a top-up
     * toast. Code 2 also marks the book as bought. Code 3 keeps the purchase dialog open with a
     * failure toast. Codes 0 to 2 close the dialog.
     */
    private void buyByCoin(final Dialog dialog, final int price) {
        final JsonCallback callback = new JsonCallback(YuebiBuyResult.class) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoadingDialog();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                dismissProgressDialogs();
                showToast("网络异常");
            }

            @Override
            public void onResponse(boolean isFromCache, Object model, Request request, @Nullable Response response) {
                handleBuy(isFromCache, (YuebiBuyResult) model, request, response);
            }

            public void handleBuy(boolean isFromCache, YuebiBuyResult buyResult, Request request, @Nullable Response response) {
                dismissProgressDialogs();
                if (buyResult != null) {
                    switch (buyResult.code) {
                        case 0:
                            dialog.dismiss();
                            getAccount().setBalance(buyResult.deductionCoins);
                            getAccount().updateScore(buyResult.score);
                            sendBroadcast(new Intent("yuebi_changed"));
                            // isOrder is set before updateBuyState, so the redraw switches to
                            // progress-button mode and runs checkDownloadState.
                            bookInfo.isOrder = true;
                            showToast("购买成功");
                            updateBuyState();
                            break;
                        case 1:
                            dialog.dismiss();
                            getAccount().setBalance(buyResult.deductionCoins);
                            getAccount().updateScore(buyResult.score);
                            sendBroadcast(new Intent("yuebi_changed"));
                            showToast("乐豆不足,请充值");
                            break;
                        case 2:
                            dialog.dismiss();
                            // A code 2 reply is treated as proof of ownership, so the screen
                            // switches to reading mode without a reload.
                            bookInfo.isOrder = true;
                            updateBuyState();
                            showToast("已购买过");
                            break;
                        case 3:
                            showToast("购买失败");
                            break;
                    }
                }
            }
        };
        // Posted with the same fixed authorization header as comments. The signature is built like
        // the one in buyChapters, except for the "1" after the book id.
        OkHttpUtils.post("http://api.bookstore.example/reader/pay/leCoin/buy").headers("authorization", "default")
                .params("userId", getSavedUserId())
                .params("bookId", String.valueOf(bookInfo.bookId))
                .params("volumnId", "1")
                .params("", "1")
                .params("", String.valueOf(bookInfo.bookId))
                .params("lecoins", String.valueOf(price))
                .params("purchaser", getSavedUserId())
                .params("purchaseType", "1")
                .params("sourceType", "0")
                .params("orderType", "1")
                .params("version", AppConfig.version)
                .params("authorcator", SignUtils.sign(
                        getAccount().getUserId() + bookInfo.bookId + "1"
                                + bookInfo.bookId + getSavedUserId() + price + "10"
                                + AppConfig.version
                                + getSavedUserId() + "1"
                                + bookInfo.cpid
                                + AppConfig.salesChannel + "", ""))
                .params("account", getSavedUserId())
                .params("cpid", String.valueOf(bookInfo.cpid))
                .params("calObjName", bookInfo.bookName)
                .params("releaseChannel", AppConfig.releaseChannel)
                .params("salesChannel", AppConfig.salesChannel)
                .execute(callback);
    }
}
