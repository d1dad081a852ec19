/*
 * Shows a book's chapter list one page at a time and decides, on each tap, whether to open the
 * reader directly, charge for a chapter, or sell the whole book first. Catalogue pages come from
 * the book service over OkHttp or, for books with an external id and source type "6", from the
 * Unicom API on an AsyncTask. Both loaders append to the shared adapter and advance the inherited
 * startCount by PAGE_SIZE. Purchases post a signed request, copy the returned balance and score
 * into the account, broadcast the change, then launch ReaderActivity and finish. A "logined"
 * broadcast clears the list, resets startCount and reloads it.
 */
package com.quavivex.android.ILYReader.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import adapter.BaseBookAdapter;

import com.android.http.okhttp.okhttpserver.download.DownloadInfo;
import com.android.http.okhttp.okhttpserver.download.DownloadManager;
import com.android.http.okhttp.okhttpserver.download.DownloadService;
import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;
import com.quavivex.android.ILYReader.bean.Ad;
import com.quavivex.android.ILYReader.bean.BookCatalog;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.YuebiBuyResult;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.reader.ReaderActivity;
import com.quavivex.android.ILYReader.reader.ReaderBook;
import com.quavivex.android.ILYReader.reader.ReaderUtils;
import com.quavivex.android.ILYReader.reader.unicom.AccessTokenUnicom;
import com.quavivex.android.ILYReader.reader.unicom.BookCatalogUnicom;
import com.quavivex.android.ILYReader.reader.unicom.UnicomApiUtil;

import app.ads.AdManager;
import app.mall.BookCatalogAdapter;
import app.util.AppConfig;
import app.util.AutoBuyDao;
import app.util.PreferenceUtils;
import app.util.SignUtils;

import dialog.EbookBuyDialog;
import dialog.ReaderBuyDialog;
import dialog.RewardAdRuleDialog;
import dialog.RewardDialog;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The catalogue screen uses the base class's list, paging, load states and dialogs, and acts as
 * the adapter's click and load-more listener.
 */
public class BookCatalogActivity extends BaseRecycleViewActivity implements BaseBookAdapter.OnItemClickListener,
        BaseBookAdapter.OnLoadMoreListener {

    /**
     * Book passed in through the "BookInfo" extra; buyBook sets its isOrder flag, so later taps in
     * this activity take the free-or-ordered branch.
     */
    private BookInfo bookInfo;
    /**
     * Used only to check whether the book file's download task has reached state 4.
     */
    private DownloadManager downloadManager;
    /**
     * Loads the rule ads in prepareBundle and plays the reward video when a buy dialog's ad option
     * is chosen.
     */
    private AdManager mTTAdHelper;
    /**
     * Book-level ad from the rule-ad callback; stays null until the ads load, and is handed to
     * each ReaderBuyDialog and to the reward rule dialog.
     */
    private Ad mRewardAd;

    /**
     * Entry point that passes the book as a Serializable extra; a null book starts nothing,
     * because prepareBundle reads bookId straight away.
     */
    public static void start(Context context, BookInfo bookInfo) {
        if (bookInfo == null) {
            return;
        }
        Intent intent = new Intent(context, BookCatalogActivity.class);
        intent.putExtra("BookInfo", bookInfo);
        context.startActivity(intent);
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View actionBar = mInflater.inflate(R.layout.base_actionbar_all, null);
        actionBar.findViewById(R.id.iv_return).setOnClickListener(this);
        ((TextView) actionBar.findViewById(R.id.tv_title)).setText("目录");
        return actionBar;
    }

    @Override
    protected void prepareBundle(Bundle bundle) {
        super.prepareBundle(bundle);
        // Twenty chapters per page, used as the request count, the adapter's load-more threshold
        // and the startCount step.
        PAGE_SIZE = 20;
        bookInfo = (BookInfo) getIntent().getSerializableExtra("BookInfo");
        downloadManager = DownloadService.getDownloadManager(this);
        mTTAdHelper = new AdManager(this);
        // The book id is sent as a string; mRewardAd is filled asynchronously, so dialogs opened
        // before this callback get a null ad.
        mTTAdHelper.fetchRuleAds(this, String.valueOf(bookInfo.bookId), new AdManager.RuleAdListener() {
            @Override
            public void onAdsLoaded(Ad globalAd, Ad bookAd) {
                mRewardAd = bookAd;
            }
        }, new AdManager.RewardListener() {
            @Override
            public void onRewardResult(Ad ad, boolean show) {
                // Only a positive result with a live list view schedules the rule dialog.
                if (show && mRecycleView != null) {
                    // The 500 ms post lets the reward flow finish before the rule dialog with
                    // mRewardAd appears.
                    mRecycleView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (show) {
                                new RewardAdRuleDialog(BookCatalogActivity.this, mRewardAd, true).show();
                            }
                        }
                    }, 500);
                }
            }
        });
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        // The adapter gets the book as well as its chapters, and load more fires after each page
        // of PAGE_SIZE items.
        mAdapter = new BookCatalogAdapter(bookInfo);
        mAdapter.setOnLoadMoreListener(this);
        mAdapter.openLoadMore(PAGE_SIZE, true);
        mAdapter.setOnItemClickListener(this);
        return mAdapter;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        // The first page loads only when checkNetwork passes; nothing is requested otherwise.
        if (checkNetwork()) {
            loadCatalog();
        }
    }

    @Override
    protected void onRetry() {
        if (checkNetwork()) {
            // loading state
            setLoadState(0);
            loadCatalog();
        }
    }

    @Override
    public void onItemClick(View view, final int position) {
        // The tapped row's position is also passed to ReaderActivity as the chapter to open.
        final BookCatalog catalog = (BookCatalog) mAdapter.getItem(position);
        // Stays true in every branch except streaming an unfinished download, so "reader_continue"
        // is sent even when only a buy dialog or nothing (login refused) follows.
        boolean isBroadcast = true;
        // Source-type "6" books with an external id bypass all fee checks here and open at once
        // with the same flags that openChapter and openAfterPurchase use for them.
        if(!TextUtils.isEmpty(bookInfo.outBookId)&&"6".equals(bookInfo.sourceType)){
            ReaderActivity.launch(this, ReaderBook.fromBookInfo(bookInfo ,"",true, false, 0), position);
            finish();
        }else {
            // A free book (isFee 0) or an ordered one opens every chapter; otherwise the chapter's
            // calpoint of "1" decides whether it must be paid for.
            if (bookInfo.isFee == 0 || bookInfo.isOrder) {
                // 免费或者已经订购的书籍
                if (!TextUtils.isEmpty(bookInfo.outBookId)) {
                    ReaderActivity.launch(this, ReaderBook.fromBookInfo(bookInfo ,"",true, false, 1), position);
                    finish();
                } else {
                    // A local file counts only if its download task exists, is in state 4 and the
                    // file is still on disk; a deleted file with a finished task falls through to
                    // the other launch.
                    DownloadInfo item = downloadManager.getTaskByUrl(bookInfo.filePath);
                    // state 4: download finished
                    if (item != null && item.getState() == 4 && ReaderUtils.bookFileExists(String.valueOf(bookInfo.bookId))) {
                        ReaderActivity.launch(this, ReaderBook.fromBookInfo(bookInfo ,"",false, false, 0), position);
                        finish();
                    } else {
                        // In this launch the catalogue is not finished and no "reader_continue"
                        // broadcast is sent.
                        ReaderActivity.launch(this, ReaderBook.fromBookInfo(bookInfo ,"",true, true, 0), position);
                        isBroadcast = false;
                    }
                }
            } else if (catalog.calpoint.equals("1")) {
                // 收费书籍
                if (checkLogin()) {
                    // feeType 1 or 2 charges per chapter; any other value sells the whole book
                    // through EbookBuyDialog.
                    if (bookInfo.feeType == 1 || bookInfo.feeType == 2) {
                        // Auto-buy is consulted only when this preference is on; it defaults to
                        // true when never saved.
                        boolean isAutoNext = (boolean) PreferenceUtils.getPreference(mContext, "AUTO_NEXT_CHAPTER_PATH", true);
                        if (isAutoNext) {
                            // Auto-buy is stored per book and user id, and is recorded by the
                            // dialog's onBuy in the branch below.
                            boolean isAutoBuy = AutoBuyDao.getInstance(mContext).isAutoBuy(String.valueOf(bookInfo.bookId), getSavedUserId());
                            if (isAutoBuy) {
                                // The promotion coin price wins when above zero, e.g. priceLeDou
                                // "30" and promotionPriceCoin "20" charge 20; unparsable values
                                // count as 0.
                                int price = parseIntOrZero(catalog.getPriceLeDou());
                                int ladouIdFinal = price;
                                int promotionPriceCoin = parseIntOrZero(catalog.promotionPriceCoin);
                                if (promotionPriceCoin > 0) {
                                    ladouIdFinal = promotionPriceCoin;
                                }
                                purchaseChapter(String.valueOf(catalog.getSequence()), ladouIdFinal, catalog, position);
                            } else {
                                // The dialog gets the current coin balance and score so it can
                                // show what the user can afford.
                                ReaderBuyDialog d = new ReaderBuyDialog(mContext, catalog, getAccount().getIntBalance(), getAccount().getScore());
                                d.setAd(mRewardAd);
                                d.setListener(new ReaderBuyDialog.ReaderBuyListener() {
                                    @Override
                                    public void onBuy(ReaderBuyDialog dialog, String priceTypeId, int priceLeDou) {
                                        dialog.dismiss();
                                        // Choosing to buy here also turns on auto-buy for this
                                        // book, so later taps skip the dialog.
                                        AutoBuyDao.getInstance(mContext).saveAutoBuy(String.valueOf(bookInfo.bookId), getSavedUserId());
                                        purchaseChapter(priceTypeId, priceLeDou, catalog, position);
                                    }

                                    @Override
                                    public void onClose() {
                                    }

                                    @Override
                                    public void onVisitAd() {
                                        // Plays the reward video; the reward result is handled by
                                        // the listener registered in prepareBundle.
                                        if (mTTAdHelper != null) {
                                            mTTAdHelper.showRewardVideo(BookCatalogActivity.this);
                                        }
                                    }
                                });
                                d.show();
                            }
                        } else {
                            // Same dialog as above but, with auto-next off, buying does not record
                            // auto-buy.
                            ReaderBuyDialog d = new ReaderBuyDialog(mContext, catalog, getAccount().getIntBalance(), getAccount().getScore());
                            d.setAd(mRewardAd);
                            d.setListener(new ReaderBuyDialog.ReaderBuyListener() {
                                @Override
                                public void onBuy(ReaderBuyDialog dialog, String priceTypeId, int priceLeDou) {
                                    dialog.dismiss();
                                    purchaseChapter(priceTypeId, priceLeDou, catalog, position);
                                }

                                @Override
                                public void onClose() {
                                }

                                @Override
                                public void onVisitAd() {
                                    if (mTTAdHelper != null) {
                                        mTTAdHelper.showRewardVideo(BookCatalogActivity.this);
                                    }
                                }
                            });
                            d.show();

                        }
                    } else {
                        // Price falls through limit, promotion, then list price, taking the first
                        // above zero, e.g. 0, 50, 80 gives 50; the dialog also receives the list
                        // price.
                        int cost = bookInfo.limitPriceCoin > 0 ? bookInfo.limitPriceCoin : bookInfo.promotionPriceCoin > 0 ? bookInfo.promotionPriceCoin : bookInfo.priceCoin;
                        EbookBuyDialog d = new EbookBuyDialog(mContext, bookInfo.priceCoin, cost , getAccount().getIntBalance(), getAccount().getScore(), bookInfo.bookName);
                        d.setListener(new EbookBuyDialog.BuyListener() {

                            @Override
                            public void onBuy(Dialog dialog, int money) {
                                // buyBook owns the dialog from here and dismisses it on every
                                // handled result except 3.
                                buyBook(dialog, money, position);
                            }
                        });
                        d.show();
                    }
                }
            } else {
                // 收费书籍中的免费章节
                if (!TextUtils.isEmpty(bookInfo.outBookId)) {
                    ReaderActivity.launch(this, ReaderBook.fromBookInfo(bookInfo ,"",true, true, 1), position);
                    finish();
                } else {
                    ReaderActivity.launch(this, ReaderBook.fromBookInfo(bookInfo ,"",true, true, 0), position);
                    finish();
                }
            }
        }
        // Lets other screens know the reader is being continued from this catalogue.
        if (isBroadcast) {
            sendBroadcast(new Intent("reader_continue"));
        }
    }

    /**
     * Returns the trimmed string as an int, or 0 for null, blank or non-numeric text, since any
     * exception is swallowed: " 12 " gives 12, "abc" gives 0.
     */
    private int parseIntOrZero(String text) {
        int value = 0;
        try {
            value = Integer.parseInt(text.trim());
        } catch (Exception e) {
        }
        return value;
    }

    @Override
    public void onLoadMore() {
        // Each load-more request continues from the current startCount.
        loadCatalog();
    }

    /**
     * Fetches one page of chapters from the Unicom API off the main thread; start is a 1-based
     * page number, not an offset.
     */
    private void loadUnicomCatalog(int start, int count) {
        final int pageIndex = start;
        final int pageSize = count;
        // With no saved user id, a fixed literal is used for the user id, password and account
        // alike.
        String accoutToke = TextUtils.isEmpty(getSavedUserId()) ? "000000" : getSavedUserId();
        final String userId = accoutToke;
        final String password = accoutToke;
        final String account = accoutToke;

        new AsyncTask<Void, Void, List<BookCatalog>>() {

            @Override
            protected void onPreExecute() {
                // The loading dialog appears only for the first page; later pages rely on the
                // adapter's load-more footer.
                if(pageIndex==1){
                    showLoadingDialog();
                }
            }

            @Override
            protected List<BookCatalog> doInBackground(Void... voids) {
                List<BookCatalog> catalogs = new ArrayList();
                // A token whose code is not "0000", like a null one, skips the catalogue call and
                // yields an empty list.
                AccessTokenUnicom accessToken = UnicomApiUtil.getUnicomAccessToken(userId, password, account);
                if (accessToken != null && "0000".equals(accessToken.getCode())) {
                    BookCatalogUnicom bookCatalog = UnicomApiUtil.getUnicomBookCatalog(bookInfo.outBookId, accessToken.getAccess_token(), String.valueOf(pageIndex), String.valueOf(pageSize), "0");
                    // Only a catalogue with code "0000" and a non-empty message list contributes
                    // chapters.
                    if (bookCatalog != null && "0000".equals(bookCatalog.getCode())) {
                        if(bookCatalog.getMessage() != null && bookCatalog.getMessage().size()>0){
                            // Flattens each message's chapter-info list in order into one list of
                            // BookCatalog entries.
                            for (int i=0;i<bookCatalog.getMessage().size();i++){
                                for (int k=0;k<bookCatalog.getMessage().get(i).getCharpterinfo().size();k++) {
                                    catalogs.add(bookCatalog.getMessage().get(i).getCharpterinfo().get(k).toBookCatalog());
                                }
                            }
                        }
                    }
                }
                return catalogs;
            }

            @Override
            protected void onPostExecute(List<BookCatalog> bookCatalogList) {
                dismissProgressDialogs();
                // An empty list, whether from no more chapters or a failed token or catalogue
                // call, is handled as the end of the data.
                if (bookCatalogList != null && bookCatalogList.size() > 0) {
                    mAdapter.addData(bookCatalogList, true);
                    // startCount grows by a full PAGE_SIZE even when fewer chapters arrive, which
                    // loadCatalog uses to pick the next page.
                    startCount += PAGE_SIZE;
                } else {
                    // The no-data view is shown only when nothing has loaded yet; earlier pages
                    // stay visible otherwise.
                    if (startCount == 0) {
                        // no data state
                        setLoadState(3);
                    }
                    mAdapter.setLoadMoreEnabled(false);
                }
            }
        }.execute();
    }

    private void loadCatalog() {
        if(!TextUtils.isEmpty(bookInfo.outBookId)&&"6".equals(bookInfo.sourceType)){
            // Turns the item offset into a 1-based page: startCount 0 gives page 1, 40 gives
            // 40/20+1 = 3, and 30 (not a multiple) gives 30/20+2 = 3.
            int currentPage = ((startCount % PAGE_SIZE) == 0) ? (startCount / PAGE_SIZE + 1) : (startCount / PAGE_SIZE + 2);
            loadUnicomCatalog(currentPage, PAGE_SIZE);
        }else {
            // Gson needs the full generic list type to parse the response array into BookCatalog
            // objects.
            Type type = new TypeToken<List<BookCatalog>>() {
            }.getType();
            JsonCallback<List<BookCatalog>> callback = new JsonCallback<List<BookCatalog>>(type) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    // The blocking loading dialog appears only for the first page.
                    if (startCount == 0) {
                        showLoadingDialog();
                    }
                }

                @Override
                public void onAfter(boolean isFromCache, @Nullable List<BookCatalog> o, Call call, @Nullable Response response, @Nullable Exception e) {
                    // onAfter dismisses the progress dialog after success and failure alike.
                    super.onAfter(isFromCache, o, call, response, e);
                    dismissProgressDialogs();
                }

                @Override
                public void onResponse(boolean isFromCache, List<BookCatalog> bookCatalogList, Request request, @Nullable Response response) {
                    // A null or empty page ends paging; the same bookkeeping as the Unicom loader
                    // keeps both sources consistent.
                    if (bookCatalogList != null && bookCatalogList.size() > 0) {
                        mAdapter.addData(bookCatalogList, true);
                        startCount += PAGE_SIZE;
                    } else {
                        if (startCount == 0) {
                            // no data state
                            setLoadState(3);
                        }
                        mAdapter.setLoadMoreEnabled(false);
                    }
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    // The retry view appears only when the first page fails with a network
                    // exception; later failures leave the loaded chapters as they are.
                    if (startCount == 0 && isNetworkException(e)) {
                        // retry state
                        setLoadState(2);
                    }
                }
            };

            // Pages by offset: start is startCount and count is PAGE_SIZE, and userId is sent with
            // the request.
            OkHttpUtils.get(String.format("https://reader-api.example/api/book/%s/cataloguesCharged", bookInfo.bookId))
                    .params("start", String.valueOf(startCount))
                    .params("count", String.valueOf(PAGE_SIZE))
                    .params("userId", getSavedUserId())
                    .execute(callback);

        }
    }

    @Override
    protected String[] getReceiverActions() {
        return new String[]{"logined"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // After login the user id sent with every catalogue request changes, so the list is
        // rebuilt from offset 0.
        if ("logined".equals(action)) {
            mAdapter.clearData();
            mAdapter.notifyDataSetChanged();
            // Must be reset before loadCatalog, or paging would resume past the cleared rows.
            startCount = 0;
            if (checkNetwork()) {
                loadCatalog();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the action bar's return icon is handled; it closes the catalogue.
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Buys chapters by sequence for priceLeDou coins; priceTypeId is sent as the sequences
     * parameter.
     */
    private void purchaseChapter(String priceTypeId, int priceLeDou, final BookCatalog catalog, final int position) {
        // Balance and score are pooled: 30 coins plus 20 points cannot cover 60, so the recharge
        // dialog opens and no request is sent.
        if (getAccount().getIntBalance() + getAccount().getScore() < priceLeDou) {
            new RewardDialog(mContext, RewardDialog.RewardType.RECHARGE_BUY).show();
            return;
        }
        JsonCallback<YuebiBuyResult> jsonCallback = new JsonCallback<YuebiBuyResult>(YuebiBuyResult.class) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoadingDialog();
            }

            @Override
            public void onResponse(boolean isFromCache, YuebiBuyResult yuebiBuyResult, Request request, @Nullable Response response) {
                dismissProgressDialogs();
                // A null result or a code outside 0 to 3 only hides the progress dialog.
                if (yuebiBuyResult != null) {
                    // Codes 0 and 1 copy the returned deductionCoins and score into the account
                    // and broadcast "yuebi_changed"; only 0 and 2 open the chapter.
                    switch (yuebiBuyResult.code) {
                        case 0:
                            // 购买成功
                            getAccount().setBalance(yuebiBuyResult.deductionCoins);
                            getAccount().updateScore(yuebiBuyResult.score);
                            sendBroadcast(new Intent("yuebi_changed"));
                            showToast("购买成功");
                            openChapter(catalog, position);
                            break;
                        case 1:
                            // 余额不足
                            getAccount().setBalance(yuebiBuyResult.deductionCoins);
                            getAccount().updateScore(yuebiBuyResult.score);
                            sendBroadcast(new Intent("yuebi_changed"));
                            showToast("乐豆不足,请充值");
                            break;
                        case 2:
                            // 全部已购买
                            showToast("所选章节都已购买过");
                            openChapter(catalog, position);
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
        };

        // The authorcator signature concatenates the user id, book id, "3", book id, saved user
        // id, price, "10", version, saved user id, "1", cpid and sales channel in that order, so a
        // change to any of these values must be made in both places.
        OkHttpUtils.post("https://reader-api.example/api/pay/leCoin/buyChapters")
                .headers("authorization", "default")
                .params("userId", getSavedUserId())
                .params("bookId", String.valueOf(bookInfo.bookId))
                .params("volumnId", "1")
                .params("sequences", priceTypeId)
                .params("", "3")
                .params("", String.valueOf(bookInfo.bookId))
                .params("lecoins", String.valueOf(priceLeDou))
                .params("purchaser", getSavedUserId())
                .params("purchaseType", "1")
                .params("sourceType", "0")
                .params("orderType", "1")
                .params("version", AppConfig.version)
                .params("authorcator", SignUtils.sign(getAccount().getUserId() + bookInfo.bookId + "3" + bookInfo.bookId + getSavedUserId()
                        + priceLeDou + "10" + AppConfig.version + getSavedUserId() + "1" + bookInfo.cpid + AppConfig.salesChannel + "", ""))
                .params("account", getSavedUserId())
                .params("cpid", String.valueOf(bookInfo.cpid))
                .params("calObjName", bookInfo.bookName)
                .params("releaseChannel", AppConfig.releaseChannel)
                .params("salesChannel", AppConfig.salesChannel)
                .execute(jsonCallback);
    }

    /**
     * Opens the reader after a chapter purchase with the same flag choices onItemClick uses for
     * each source, then finishes the catalogue.
     */
    private void openChapter(BookCatalog catalog, int position) {
        if (!TextUtils.isEmpty(bookInfo.outBookId)&&"6".equals(bookInfo.sourceType)) {
            ReaderActivity.launch(this, ReaderBook.fromBookInfo(bookInfo ,"",true, false, 0), position);
            finish();
        }else if (!TextUtils.isEmpty(bookInfo.outBookId)) {
            ReaderActivity.launch(this, ReaderBook.fromBookInfo(bookInfo ,"",true, true, 1), position);
            finish();
        } else {
            ReaderActivity.launch(this, ReaderBook.fromBookInfo(bookInfo ,"",true, true, 0), position);
            finish();
        }
    }

    /**
     * Buys the whole book for priceLeDou coins; the dialog is passed in so this method can dismiss
     * it once a result arrives.
     */
    private void buyBook(final Dialog dialog, int priceLeDou, final int position) {
        JsonCallback<YuebiBuyResult> jsonCallback = new JsonCallback<YuebiBuyResult>(YuebiBuyResult.class) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoadingDialog();
            }

            @Override
            public void onResponse(boolean isFromCache, YuebiBuyResult yuebiBuyResult, Request request, @Nullable Response response) {
                dismissProgressDialogs();
                if (yuebiBuyResult != null) {
                    // Code 3 keeps the dialog open; 0 and 1 update balance and score from the
                    // response, and 0 and 2 mark the book ordered and open it.
                    switch (yuebiBuyResult.code) {
                        case 0:
                            // 购买成功
                            dialog.dismiss();
                            getAccount().setBalance(yuebiBuyResult.deductionCoins);
                            getAccount().updateScore(yuebiBuyResult.score);
                            sendBroadcast(new Intent("yuebi_changed"));
                            // Marking the book ordered makes later taps here skip the purchase
                            // flow.
                            bookInfo.isOrder = true;
                            showToast("购买成功");
                            openAfterPurchase(position);
                            break;
                        case 1:
                            // 余额不足
                            dialog.dismiss();
                            getAccount().setBalance(yuebiBuyResult.deductionCoins);
                            getAccount().updateScore(yuebiBuyResult.score);
                            sendBroadcast(new Intent("yuebi_changed"));
                            showToast("乐豆不足,请充值");
                            break;
                        case 2:
                            // 全部已购买
                            dialog.dismiss();
                            bookInfo.isOrder = true;
                            openAfterPurchase(position);
                            showToast("已购买过");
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
        };

        // Whole-book purchase differs from buyChapters by having no sequences parameter and by the
        // "1" in both the request and the signature string.
        OkHttpUtils.post("https://reader-api.example/api/pay/leCoin/buy")
                .headers("authorization", "default")
                .params("userId", getSavedUserId())
                .params("bookId", String.valueOf(bookInfo.bookId))
                .params("volumnId", "1")
                .params("", "1")
                .params("", String.valueOf(bookInfo.bookId))
                .params("lecoins", String.valueOf(priceLeDou))
                .params("purchaser", getSavedUserId())
                .params("purchaseType", "1")
                .params("sourceType", "0")
                .params("orderType", "1")
                .params("version", AppConfig.version)
                .params("authorcator", SignUtils.sign(getAccount().getUserId() + bookInfo.bookId + "1" + bookInfo.bookId + getSavedUserId()
                        + priceLeDou + "10" + AppConfig.version + getSavedUserId() + "1" + bookInfo.cpid + AppConfig.salesChannel + "", ""))
                .params("account", getSavedUserId())
                .params("cpid", String.valueOf(bookInfo.cpid))
                .params("calObjName", bookInfo.bookName)
                .params("releaseChannel", AppConfig.releaseChannel)
                .params("salesChannel", AppConfig.salesChannel)
                .execute(jsonCallback);
    }

    /**
     * Broadcasts "buy_book" with the book id as a string before launching the reader, so listeners
     * hear of the purchase even though this activity finishes.
     */
    private void openAfterPurchase(int position) {
        Intent intent = new Intent("buy_book");
        intent.putExtra("bookId", String.valueOf(bookInfo.bookId));
        sendBroadcast(intent);
        // Flag choices match openChapter for each of the three kinds of book.
        if (!TextUtils.isEmpty(bookInfo.outBookId)&&"6".equals(bookInfo.sourceType)) {
            ReaderActivity.launch(this, ReaderBook.fromBookInfo(bookInfo ,"",true, false, 0), position);
            finish();
        }else if (!TextUtils.isEmpty(bookInfo.outBookId)) {
            ReaderActivity.launch(this, ReaderBook.fromBookInfo(bookInfo ,"",true, true, 1), position);
            finish();
        } else {
            ReaderActivity.launch(this, ReaderBook.fromBookInfo(bookInfo ,"",true, true, 0), position);
            finish();
        }
    }
}
