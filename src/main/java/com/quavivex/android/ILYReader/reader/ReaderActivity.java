/*
 * Hosts the book reading screen and drives it across threads. The launch helpers pack the book,
 * chapter and page into an Intent, and onCreate reads them back, starts fetching ads and digests,
 * and calls loadBookAsync. loadBookAsync builds the read view on a worker thread, resolves a
 * decode key when one is needed, attaches the view on the UI thread and then opens the book on a
 * second worker. handleLoadResult either reports the error and finishes, or sets isInit and sets
 * up the menu, touch zones and click detector; touch and key handling is inert until isInit is
 * true. Purchases go through dialogs and signed POST requests whose callbacks unlock chapters in
 * the read view, and text-to-speech reads the current page while a highlight span tracks the
 * sentence being spoken.
 */
package com.quavivex.android.ILYReader.reader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.iflytek.cloud.SpeechError;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.CommentListActivity;
import com.quavivex.android.ILYReader.activity.EbookInfoActivity;
import com.quavivex.android.ILYReader.activity.FastLoginActivity;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.Ad;
import com.quavivex.android.ILYReader.bean.BookCatalog;
import com.quavivex.android.ILYReader.bean.BookDecodeInfo;
import com.quavivex.android.ILYReader.bean.BookDigests;
import com.quavivex.android.ILYReader.bean.BookDigestsSpan;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.bean.ScoreResult;
import com.quavivex.android.ILYReader.bean.YuebiBuyResult;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.callback.ShareContentListener;
import com.quavivex.android.ILYReader.reader.catalog.CatalogView;
import com.quavivex.android.ILYReader.reader.view.AbsReadView;
import com.quavivex.android.ILYReader.reader.view.BaseReadView;
import com.quavivex.android.ILYReader.reader.view.ReadView;
import com.quavivex.android.ILYReader.reader.view.ReadViewFactory;
import com.quavivex.android.ILYReader.reader.widgets.ClickDetector;
import com.quavivex.android.ILYReader.reader.widgets.VoicePlayer;
import com.quavivex.android.ILYReader.widget.ReaderAdView;
import com.quavivex.android.ILYReader.widget.ReaderAdViewListener;
import com.quavivex.android.thirdparty.ThirdShareActivity;

import app.ads.AdManager;
import app.jallavo.PageFlipAnimator;
import bookmark.reader.BookMarkManager;
import reader.catalog.CatalogItem;
import reader.catalog.ChapterItem;
import bookmark.BookMarkDao;
import dialog.LoadingDialog;
import dialog.ReaderBookBuyDialog;
import dialog.ReaderBuyDialog;
import dialog.RewardAdRuleDialog;
import dialog.RewardDialog;
import textselect.TextSelector;
import selection.TextStyle;
import app.speech.SpeechCallback;
import app.speech.SpeechPlayer;
import app.bookmark.DigestManager;
import user.AccountManager;
import app.util.AppConfig;
import app.util.JsonBean;
import app.util.Logger;
import app.util.PreferenceUtils;
import app.util.SignUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Serves as the callback target for the read view (page, chapter, progress, purchase and loading
 * events) and as the text selection listener. One instance owns the read view, the speech player
 * and the purchase broadcast receiver from onCreate until onDestroy.
 */
public class ReaderActivity extends Activity implements ReadView.ReadViewCallback, TextSelector.TextSelectListener {

    /**
     * Keys for the Intent extras that launch writes and onCreate reads back; an index extra that
     * is missing reads back as -1, which means no explicit request.
     */
    private static final String EXTRA_BOOK = "extra_book";
    private static final String EXTRA_REQUEST_POSITION = "extra_chapter_position";
    private static final String EXTRA_REQUEST_CHAPTERID = "extra_chapter_id";
    /**
     * Public keys read from the purchase-success broadcast: the purchased chapter sequences, plus
     * the book id and user id, which must match this reader before the purchase is applied.
     */
    public static final String EXTRA_PURCHASE_CHAPTERS = "EXTRA_PURCHASE_CHAPTERS";
    public static final String EXTRA_BOOK_ID = "EXTRA_BOOK_ID";
    public static final String EXTRA_BOOK_TYPE = "EXTRA_BOOK_TYPE";
    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    /**
     * Opens at the saved position. Passing -1 for both chapter and page lets loadBookAsync fall
     * back to the stored bookmark, or to chapter 0, page 0 when there is no bookmark.
     */
    public static void launch(Context context, ReaderBook book) {
        launch(context, book, -1, -1);
    }

    public static void launch(Context context, ReaderBook book, boolean isFromBookDetail) {
        launch(context, book, -1, -1, isFromBookDetail);
    }

    /**
     * Same as launch, but plays the cover flip animation first when a cover view is supplied.
     */
    public static void launchWithView(final Context context, final ReaderBook book, final boolean isFromBookDetail, ImageView coverView) {
        launchWithView(context, book, -1, -1, isFromBookDetail, coverView);
    }

    public static void launch(Context context, ReaderBook book, int chapter) {
        launch(context, book, chapter, -1);
    }

    public static void launch(Context context, ReaderBook book, int chapter, int position) {
        launch(context, book, chapter, position, false);
    }

    /**
     * Every launch overload ends here. The book travels as a Serializable extra that onCreate
     * casts back, so ReaderBook has to stay serializable. The "isFromBookDetail" key is a literal
     * that onCreate repeats.
     */
    public static void launch(final Context context, final ReaderBook book, final int chapter, final int position, boolean isFromBookDetail) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(EXTRA_BOOK, book);
        intent.putExtra(EXTRA_REQUEST_CHAPTERID, chapter);
        intent.putExtra(EXTRA_REQUEST_POSITION, position);
        intent.putExtra("isFromBookDetail", isFromBookDetail);
        context.startActivity(intent);
    }

    /**
     * With a cover view, the activity starts only when the flip animation reports that it has
     * ended, so the animation plays on the calling screen first; without a cover view it starts at
     * once.
     */
    public static void launchWithView(final Context context, final ReaderBook book, final int chapter, final int position, final boolean isFromBookDetail, ImageView coverView) {
        if (coverView != null) {
            PageFlipAnimator.getInstance().flip(coverView, new PageFlipAnimator.FlipEndListener() {
                @Override
                public void onFlipEnd() {
                    launch(context, book, chapter, position, isFromBookDetail);
                }
            });
        } else {
            launch(context, book, chapter, position, isFromBookDetail);
        }
    }

    /**
     * Requested chapter and page indexes, where -1 means none. Before openBook runs, loadBookAsync
     * replaces them with the bookmark's values or clamps them to 0.
     */
    private int mRequestChapterIndex = -1;
    private int mRequestPageIndex = -1;

    /**
     * Created on a worker thread in loadBookAsync and set to null in onDestroy. UI callbacks that
     * can run outside that window therefore check it for null first.
     */
    private ReadView mReadView;
    private ReaderBook mBook;
    private ViewGroup mReadViewLay;
    private CatalogView mCatalogView;
    private ReaderAdView mReaderAdView;
    /**
     * Ads delivered by initAds. They can arrive before or after the read view exists, so both
     * initAds and loadBookAsync forward them to the read view.
     */
    private Ad mNormalAd;
    private Ad mRewardAd;
    private ReaderMenu mReaderMenuPopWin;
    private RelativeLayout mCatalogLay;
    protected LoadingDialog mProgressDialog;
    private ClickDetector mClickDetector;
    /**
     * True only from a successful openBook result until onDestroy. Key handling, touch handling
     * and the server sync in saveReadProgress all depend on it.
     */
    private boolean isInit = false;
    /**
     * Touch geometry filled in by computeTouchAreas. The tool area is half the screen in each
     * direction, and the four toolbar bounds mark out the central box where a tap opens the menu.
     */
    private int toolTouchAreaW;
    private int toolTouchAreaH;
    private int screenWidth;
    private int screenHeight;
    private int toolbarLP;
    private int toolbarRP;
    private int toolbarTP;
    private int toolbarBP;
    /**
     * Decode key for encrypted books. It is taken from the bookmark or fetched from the server in
     * loadBookAsync, then passed to openBook.
     */
    private String mSecretKey;

    // 语音播放的句子，用标记表示，用于高亮显示
    private BookDigestsSpan speakSpan;
    private SpeechPlayer mSpeechManage;
    /**
     * Set in onPause and cleared in onResume. The speech completion callback reads it to choose
     * the night mode value it applies.
     */
    private boolean isOnPause;
    private AdManager mTTAdHelper;

    /**
     * Reference to this activity for use inside anonymous classes, where this would refer to the
     * inner object instead.
     */
    private ReaderActivity activity = this;

    /**
     * A missing intent or book finishes the activity before mSpeechManage is created, and
     * onDestroy checks that field to skip teardown. The ad view and its listeners have to be set
     * up before initAds and loadBookAsync run, because both hand ads or the ad view to the read
     * view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        mBook = (ReaderBook) intent.getSerializableExtra(EXTRA_BOOK);
        mRequestChapterIndex = intent.getIntExtra(EXTRA_REQUEST_CHAPTERID, -1);
        mRequestPageIndex = intent.getIntExtra(EXTRA_REQUEST_POSITION, -1);
        // The default passed here is the field's current value, which is still false at this
        // point.
        isFromBookDetail = intent.getBooleanExtra("isFromBookDetail", isFromBookDetail);
        if (mBook == null) {
            finish();
            return;
        }

        mTTAdHelper = new AdManager(this);
        setContentView(R.layout.activity_reader_lay);
        // Lets the layout extend under the status bar.
        findViewById(R.id.rl_root).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mReadViewLay = findViewById(R.id.read_view);
        mCatalogLay = findViewById(R.id.content_lay);
        mReaderAdView = findViewById(R.id.reader_ad);
        // Stays invisible. The read view receives a bitmap snapshot of this view through the
        // load-done runnable below, rather than the view itself.
        mReaderAdView.setVisibility(View.INVISIBLE);
        mReaderAdView.setOnReaderAdViewClickListener(new ReaderAdViewListener() {

            @Override
            public void performCreativeClick() {
            }

            @Override
            public void onAdClosed() {
                // Closing the ad opens the reward rule dialog with a false flag, but only when a
                // reward ad was delivered. The reward listener in initAds passes true after a
                // granted reward instead.
                if (mRewardAd != null) {
                    RewardAdRuleDialog dialog = new RewardAdRuleDialog(ReaderActivity.this, mRewardAd, false);
                    dialog.show();
                }
            }

            @Override
            public void openVip() {
            }

            @Override
            public void onAdClicked() {
                // Only logged-in users can start the reward video; otherwise checkLogin opens the
                // login screen and nothing plays.
                if (checkLogin()) {
                    mTTAdHelper.showRewardVideo(ReaderActivity.this);
                }
            }
        });
        // Once the ad has loaded, captureView renders it into a bitmap and the bitmap goes to the
        // read view through setAdBitmap.
        mReaderAdView.setLoadAdDoneRunnable(new Runnable() {
            @Override
            public void run() {
                mReadView.setAdBitmap(captureView(mReaderAdView));
            }
        });
        initAds();
        initBookRecord();
        loadBookAsync();
        setupStatusBar();

        initSpeech();
        registerBuyReceiver();
    }

    /**
     * Requests the rule ads for this book. The ads listener stores both ads and forwards them if
     * the read view already exists; if it does not, loadBookAsync forwards them when it creates
     * the view. The reward listener clears isBuyDialogAdRewardShowing so buyChapter can open
     * dialogs again, forces a redraw, and shows the rule dialog only when the reward was granted.
     */
    private void initAds() {
        mTTAdHelper.fetchRuleAds(this, mBook.getBookId(), new AdManager.RuleAdListener() {
            @Override
            public void onAdsLoaded(Ad normalAd, Ad rewardAd) {
                mNormalAd = normalAd;
                mRewardAd = rewardAd;
                if (mReadView != null) {
                    mReadView.updateAd(mNormalAd, mRewardAd);
                }
            }
        }, new AdManager.RewardListener() {
            @Override
            public void onRewardResult(Ad currentAd, boolean rewarded) {
                isBuyDialogAdRewardShowing = false;
                if (mReadView instanceof BaseReadView) {
                    BaseReadView readView = (BaseReadView) mReadView;
                    // setForceDraw and postInvalidate make the page redraw after the reward video
                    // closes. The rule dialog is then scheduled 500 ms after that redraw is
                    // posted.
                    readView.setForceDraw(true);
                    readView.postInvalidate();
                    readView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (rewarded) {
                                RewardAdRuleDialog dialog = new RewardAdRuleDialog(ReaderActivity.this, mRewardAd, true);
                                dialog.show();
                            }
                        }
                    }, 500);
                }
            }
        });
        AdManager.fetchAdReward();
    }

    /**
     * Guests, identified by the "000000" id from getAccountId, are skipped. For a user, digests
     * for the book are downloaded only when none are stored locally, so a non-empty local list is
     * not refreshed here.
     */
    private void initBookRecord() {
        if ("000000".equals(getAccountId())) {
            return;
        }
        List<BookDigests> digestsList = DigestManager.getInstance(App.getInstance()).getDigestsByContent(getAccountId(), mBook.getBookId());
        if (digestsList == null || digestsList.size() == 0) {
            DigestManager.getInstance(App.getInstance()).fetchDigests(getAccountId(), mBook.getBookId());
        }
    }

    /**
     * Checks the bookmarks that the reader-side BookMarkManager has already loaded. If there are
     * none, the app-level manager of the same name downloads them. It must run after
     * loadBookMarks, which is the order loadBookAsync uses; guests are skipped.
     */
    private void initChapterCache() {
        if ("000000".equals(getAccountId())) {
            return;
        }
        List<BookMark> bookMarks = BookMarkManager.getInstance().getBookMarks();
        if (bookMarks == null || bookMarks.size() == 0) {
            app.bookmark.BookMarkManager.getInstance().downloadBookMarks(getAccountId(), mBook.getBookId());
        }
    }

    /**
     * Connects speech events to the page. The start of each sentence moves the highlight,
     * completion continues with the next sentence, stopping resets brightness and clears the
     * highlight, and errors are shown as toasts.
     */
    private void initSpeech() {
        mSpeechManage = new SpeechPlayer(activity);
        mSpeechManage.setCallback(new SpeechCallback() {
            @Override
            public void onSpeakBegin(int start, int length) {
                // The previous sentence's span goes back to the read view before a new one is
                // created, so at most one speech highlight exists at a time.
                clearSpeakSpan();

                // Locks on the SpeechPlayer class, the same monitor clearSpeakSpan uses, because
                // both speech callbacks and UI code replace speakSpan.
                synchronized (SpeechPlayer.class) {
                    speakSpan = new BookDigestsSpan(TextStyle.HIGHLIGHT);
                    if (mReadView != null) {
                        // Speech offsets are relative to the page text, so adding the page's start
                        // index turns them into chapter offsets. For example, a page starting at
                        // 1200 with a start of 15 and a length of 30 highlights 1215 to 1245.
                        int pageStart = mReadView.getCurPageStartIndex();
                        start += pageStart;
                        mReadView.highlightDigest(speakSpan, start, start + length);
                    }
                }
            }

            @Override
            public void onSpeakPaused() {

            }

            @Override
            public void onSpeakResumed() {

            }

            @Override
            public void onSpeakProgress(int percent, int i1, int i2) {

            }

            @Override
            public void onBufferProgress(int percent, int start, int length, String info) {

            }

            @Override
            public void onCompleted(SpeechError error) {
                if (error != null) {
                    ReaderUtils.showShortToast(activity, error.getPlainDescription(true));
                }
                // 当前页读完且没有后续内容时翻到下一页
                else if (mSpeechManage.isActive()) {
                    // When speakNext reports that nothing more was spoken, the read view's night
                    // mode is set to false if the activity is paused and to true otherwise; the ad
                    // view is hidden in both cases.
                    if (!mSpeechManage.speakNext()) {
                        if (isOnPause) {
                            mReadView.setNightMode(false);
                            mReaderAdView.setVisibility(View.INVISIBLE);
                        } else {
                            mReadView.setNightMode(true);
                            mReaderAdView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onStopped() {
                // Stopping sets the reader brightness setting to 0, then stops the player and
                // hands the highlight back.
                ReaderConfig.getInstance(activity).setBrightness(0);
                mSpeechManage.stop();
                clearSpeakSpan();
            }

            @Override
            public void onSegmentChanged(int errorCode) {
                // This callback carries an error code, which the user sees as an initialisation
                // failure toast.
                ReaderUtils.showShortToast(activity, "初始化失败,错误码：" + errorCode);
            }
        });
    }

    /**
     * Hands the current speech span back to the read view through addDigest and drops the
     * reference. Further calls do nothing until a new span exists, and nothing happens while the
     * read view is null.
     */
    private void clearSpeakSpan() {
        synchronized (SpeechPlayer.class) {
            if (mReadView != null && speakSpan != null) {
                mReadView.addDigest(speakSpan);
                speakSpan = null;
            }
        }
    }

    public void setupStatusBar() {
        ReaderConfig.getInstance(activity).applyStatusBar(getWindow());
    }

    /** 已交给阅读页的设置 */
    private String appliedSettings;

    /** 把阅读设置交给阅读页：字号、行距、简繁、翻页方式与主题；没有改变时不重新排版 */
    private void applySettings() {
        // Builds a key from the five settings, for example "1/3/2/true/0". If the key equals the
        // last applied one, nothing has changed and the costly relayout is skipped.
        // appliedSettings starts as null, so the first call always applies.
        ReaderConfig config = ReaderConfig.getInstance(activity);
        String settings = config.getPageMode() + "/" + config.getFontSize() + "/" + config.getLineSpacing() + "/" + config.isSimplified() + "/" + config.getThemeMode();
        // A read view that is not an AbsReadView ignores settings. appliedSettings is only updated
        // inside this check, so such a view is re-tested on every call.
        if (mReadView instanceof AbsReadView && !settings.equals(appliedSettings)) {
            appliedSettings = settings;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            AbsReadView readView = (AbsReadView) mReadView;
            readView.setPageMode(config.getPageMode());
            // Font size n becomes (10 + 2n) times scaledDensity and line spacing n becomes (4 +
            // 2n) times density. For example, font level 3 at scaledDensity 3.0 gives 48 px, and
            // spacing level 2 at density 3.0 gives 24 px.
            readView.applyTextConfig((10 + 2 * config.getFontSize()) * dm.scaledDensity,
                    (int) ((4 + 2 * config.getLineSpacing()) * dm.density), config.isSimplified());
            readView.setThemeMode(config.getThemeMode());
        }
    }

    /**
     * Runs on the UI thread after a successful load. The touch areas and click detector set up
     * here are used by dispatchTouchEvent once isInit is true.
     */
    private void setupReader() {
        computeTouchAreas();
        closeCatalogIfShown();
        initMenu();
        showHelpOverlay();
        initClickDetector();
    }

    private void showHelpOverlay() {
        // The help overlay stays up until the user taps it, which stores the READER_SPLASH flag.
        // While that flag is unset, dispatchTouchEvent passes touches to normal dispatch so the
        // overlay can receive the tap.
        boolean isSplashReaded = (boolean) PreferenceUtils.getPreference(activity,
                "READER_SPLASH", false);

        if (!isSplashReaded) {
            final View v = findViewById(R.id.help_lay);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreferenceUtils
                            .putPreference(activity, "READER_SPLASH", true);
                    v.setVisibility(View.GONE);
                }
            });
        }
    }

    private void computeTouchAreas() {
        // Defines the central box where a tap opens the menu. On a 1080x1920 screen the half sizes
        // are 540 and 960, which gives left 270, right 810, top 480 and bottom 1440.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        toolTouchAreaW = screenWidth >> 1;
        toolTouchAreaH = screenHeight >> 1;

        toolbarLP = toolTouchAreaW >> 1;
        toolbarRP = screenWidth - toolbarLP;
        toolbarTP = toolTouchAreaH >> 1;
        toolbarBP = screenHeight - toolbarTP;
    }

    private void initCatalogView() {
        // When the catalog popup is dismissed, the read view layer becomes visible again and the
        // catalog container is hidden.
        mCatalogView = new CatalogView(activity, mReadView, mBook.getBookName());
        mCatalogView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mReadViewLay.setVisibility(View.VISIBLE);
                mCatalogLay.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onResume() {
        // isOnPause is cleared first so speech completion callbacks see the resumed state.
        // Playback continues with speakNext only if the player is still active.
        super.onResume();
        // 界面可见或者再次进入该界面时，如果之前未播放完毕，则继续播放
        isOnPause = false;
        if (mSpeechManage.isActive()) {
            mSpeechManage.speakNext();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnPause = true;
    }

    @Override
    protected void onDestroy() {
        // Teardown order matters. The receiver is unregistered, then progress is synced while
        // isInit is still true. Clearing isInit makes late key and touch events do nothing. Then
        // any queued speakWhenLaidOut retry is cancelled, the read view saves its position and is
        // released, and finally bookmarks and the speech player are released.
        if (mSpeechManage == null) {
            // 启动参数缺失时未完成初始化，没有需要释放的内容
            super.onDestroy();
            return;
        }
        unregisterBuyReceiver();
        saveReadProgress();
        isInit = false;
        mReadViewLay.removeCallbacks(speakWhenLaidOut);
        if (mReadView != null) {
            // mReadView is set to null before the bookmark is saved and the view released, so
            // callbacks that check for null stop using it.
            ReadView mTempReadView = mReadView;
            mReadView = null;
            saveBookmark(mTempReadView);
            mTempReadView.release();
        }
        BookMarkManager.getInstance().release();
        // 阅读界面退出时，释放资源
        mSpeechManage.destroy();
        super.onDestroy();
    }

    /**
     * Stores the reading position in the bookmark table for this book and user. A new row is built
     * from the requested chapter index and the display-name literal. An existing row gets status
     * -1 and the current time as both create and recent-read time. In both cases the row passes
     * through the read view's addBookMark before being written, and update_bookshelf is broadcast
     * afterwards.
     */
    private void saveBookmark(ReadView readView) {
        BookMark bookmark = BookMarkDao.getInstance(App.getInstance()).findByContentAndUser(mBook.getBookId(), getAccountId());
        if (bookmark == null) {
            bookmark = BookMark.getStruct(getAccountId(), mBook, mRequestChapterIndex, -1, "quavivex");
            readView.addBookMark(bookmark);
            BookMarkDao.getInstance(App.getInstance()).insert(bookmark);
        } else {
            readView.addBookMark(bookmark);
            bookmark.setStatus(-1);
            bookmark.setCreateTime(ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            bookmark.setRecentReadTime(ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            BookMarkDao.getInstance(App.getInstance()).update(bookmark);
            Logger.d("bookmark", "updateBookmark");
        }
        Intent intent = new Intent();
        intent.setAction("update_bookshelf");
        activity.sendBroadcast(intent);
    }

    /**
     * Guests never sync. For a user, bookmarks and digests are pushed to the server only if the
     * book opened successfully.
     */
    private void saveReadProgress() {
        if ("000000".equals(getAccountId())) {
            return;
        }
        if (isInit) {
            app.bookmark.BookMarkManager.getInstance().syncBookMarks(getAccountId(), mBook.getBookId(), null);
            DigestManager.getInstance(App.getInstance()).syncDigests(getAccountId(), mBook.getBookId());
        }
    }

    /**
     * Loading runs in three stages. First, this worker builds the read view and resolves the
     * decode key and start position. Next, the UI thread attaches the view and applies settings.
     * Finally, a second worker calls openBook, and its result code goes to handleLoadResult.
     */
    private void loadBookAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mReadView = ReadViewFactory.createReadView(activity, mBook, activity);
                // initAds may already have delivered the ads before the view existed; if so, they
                // are forwarded here.
                if (mNormalAd != null) {
                    mReadView.updateAd(mNormalAd, mRewardAd);
                }

                mReadView.setOnReaderAdViewClickListener(mReaderAdView);
                BookMark bookmark = BookMarkDao.getInstance(App.getInstance()).findByContentAndUser(mBook.getBookId(), getAccountId());
                // Only books whose display name matches this literal and that have no outside book
                // id need a decode key. The key cached in the bookmark is tried before the
                // network.
                if ("quavivex".equals(mBook.getDisplayName()) && TextUtils.isEmpty(mBook.getOutBookId())) {
                    if (bookmark != null) {
                        mSecretKey = bookmark.getDecodeKey();
                    }
                    if (TextUtils.isEmpty(mSecretKey)) {
                        //获取密钥
                        String userId = getAccountId();
                        // The key request carries signed query parameters built from the app id,
                        // the user id and the book id.
                        String secretKey = "http://api.bookstore.example/reader/encrypt/book/" + mBook.getBookId() + "/SecretKey?" + ReaderUtils.buildSignedParams(AppConfig.APP_ID, userId, mBook.getBookId());
                        try {
                            // This is a blocking call, acceptable because it runs on the worker
                            // thread. Network or parse failures are printed and leave mSecretKey
                            // empty.
                            String json = OkHttpUtils.get(secretKey).execute().body().string();
                            if (!TextUtils.isEmpty(json)) {
                                BookDecodeInfo decodeInfo = JsonBean.parseObject(json, BookDecodeInfo.class);
                                if (decodeInfo != null) {
                                    decodeInfo.setBookId(mBook.getBookId());
                                    decodeInfo.setUserID(userId);
                                    mSecretKey = decodeInfo.getEncodeSecretKey();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Without a key, the load fails with -1 only when no local book file
                        // exists; an existing local file is still opened with an empty key.
                        if (TextUtils.isEmpty(mSecretKey) && !ReaderUtils.bookFileExists(mBook.getBookId())) {
                            handleLoadResult(-1);
                            return;
                        }
                        // A fetched key is cached in the existing bookmark so later opens skip the
                        // request. Without a bookmark, the key lasts only for this session.
                        if (bookmark != null && !TextUtils.isEmpty(mSecretKey)) {
                            bookmark.setDecodeKey(mSecretKey);
                            BookMarkDao.getInstance(App.getInstance()).update(bookmark);
                        }
                    }
                }

                String userId = getAccountId();
                BookMarkManager.getInstance().loadBookMarks(userId, mBook.getBookId());
                initChapterCache();
                // An explicit chapter request wins; otherwise the bookmark's chapter and position
                // are used. Negative values are then clamped to 0, so a request of -1 with no
                // bookmark opens chapter 0, page 0.
                if (mRequestChapterIndex < 0 && bookmark != null) {
                    mRequestChapterIndex = bookmark.getChapterID();
                    mRequestPageIndex = bookmark.getPosition();
                }

                mRequestChapterIndex = mRequestChapterIndex < 0 ? 0 : mRequestChapterIndex;
                mRequestPageIndex = mRequestPageIndex >= 0 ? mRequestPageIndex : 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success, the catalog view is built around the read view, and
                        // restoreState and applySettings run before the view is added. openBook
                        // then runs on a new thread so it does not block the UI.
                        if (mReadView == null) {
                            handleLoadResult(-1);
                        } else {
                            initCatalogView();
                            mReadView.restoreState(null);
                            applySettings();
                            mReadViewLay.addView(mReadView.getContentView(),
                                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT));
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int loadResult = mReadView.openBook(mRequestChapterIndex, mRequestPageIndex, mSecretKey);
                                    handleLoadResult(loadResult);
                                }
                            }).start();

                        }
                    }
                });

            }
        }).start();
    }

    /**
     * A result of 1 means success: it sets isInit and calls setupReader. Any other code shows a
     * toast and finishes the activity. Codes -7, -5, -4, -2 and -1 each have their own message,
     * and every other code falls back to the generic loading-failure text. The work is posted to
     * the UI thread, so either worker can call this.
     */
    private void handleLoadResult(final int loadResult) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadResult != 1) {
                    int msgId = R.string.loading_data_failed_tip;
                    switch (loadResult) {
                        case -7:
                            msgId = R.string.error_load_plugin;
                            break;
                        case -5:
                            msgId = R.string.book_decode_localbook;
                            break;
                        case -4:
                            msgId = R.string.result_find_book_offline;
                            break;
                        case -2:
                            msgId = R.string.book_get_book_catalog_fault;
                            break;
                        case -1:
                            msgId = R.string.error_get_content_info;
                            break;
                        default:
                            break;
                    }
                    Toast.makeText(ReaderActivity.this, msgId, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    isInit = true;
                    setupReader();
                }
            }
        });
    }


    /**
     * 获取userId
     */
    private String getAccountId() {
        // Returns "000000" when no user id is saved. Several methods compare against that value to
        // skip server work for guests.
        String userId = AccountManager.getInstance().getSavedUserId();
        return TextUtils.isEmpty(userId) ? "000000" : userId;
    }

    /**
     * 获取account对象
     */
    private Account getAccount() {
        return AccountManager.getInstance().getAccount();
    }

    protected final boolean checkLogin() {
        // When the user is not logged in, this opens the fast login screen and returns false, so
        // callers just skip their action.
        boolean isLogin = AccountManager.getInstance().isLoggedIn();
        if (!isLogin) {
            FastLoginActivity.start(activity);
        }
        return isLogin;
    }

    private void registerBuyReceiver() {
        // Listens for purchase success, purchase failure, login and score-upload broadcasts.
        // Registered in onCreate and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quavivex.android.action.BUY_SUCCEED");
        intentFilter.addAction("com.quavivex.android.action.BUY_FAIL");
        intentFilter.addAction("logined");
        intentFilter.addAction("UPLOAD_SCORE");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.quavivex.android.action.BUY_SUCCEED".equals(intent.getAction())) {
                String bookId = intent.getStringExtra(EXTRA_BOOK_ID);
                String userId = intent.getStringExtra(EXTRA_USER_ID);
                // A purchase applies only if the broadcast's book id and user id match this
                // reader. Book type "0" marks the whole book as ordered and unlocks every page;
                // type "1" unlocks only the listed chapters. The chapter whose sequence equals the
                // first listed sequence is then reloaded, if it is found.
                if (mBook.getBookId().equals(bookId) && getAccountId().equals(userId)) {
                    List<Integer> list = intent.getIntegerArrayListExtra(EXTRA_PURCHASE_CHAPTERS);
                    if ("0".equals(mBook.getBookType())) {
                        mBook.setOrder(true);
                        mReadView.setSelectedPages(null, true);
                    } else if ("1".equals(mBook.getBookType())) {
                        mReadView.setSelectedPages(list, true);
                    }

                    if (list != null && list.size() > 0) {
                        ArrayList<ChapterItem> chapterList = mReadView.getChapterList();
                        if (chapterList != null) {
                            for (ChapterItem chapterItem : chapterList) {
                                if (chapterItem.getSequence() == list.get(0)) {
                                    mReadView.loadChapter(chapterItem, true);
                                    break;
                                }
                            }
                        }
                    }
                }
                // The loading dialog is dismissed for every success broadcast, whether or not it
                // matched this book.
                onReaderReset();
            } else if ("com.quavivex.android.action.BUY_FAIL".equals(intent.getAction())) {
                onReaderReset();
            } else if ("logined".equals(intent.getAction())) {
                // A login broadcast closes the reader, unless it is already finishing.
                if (!isFinishing()) {
                    finish();
                }
            } else if ("UPLOAD_SCORE".equals(intent.getAction())) {
                ScoreResult scoreResult = (ScoreResult) intent.getSerializableExtra("ScoreResult");
                showScoreToast(scoreResult);
            }
        }
    };

    private void unregisterBuyReceiver() {
        unregisterReceiver(mBroadcastReceiver);
    }

    private void showScoreToast(ScoreResult result) {
        // The points toast appears, centred, only when the record status is 0.
        if (result != null && result.recordStatus == 0) {
            Toast toast = Toast.makeText(this, getString(R.string.addScoreCount, String.valueOf(result.thisscore)), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void initClickDetector() {
        // A central tap goes first to the read view's double-tap handling; otherwise, a tap inside
        // the central box from computeTouchAreas opens the menu. Touches the detector does not
        // consume are forwarded to onTouchEvent, which hands them to the read view.
        mClickDetector = new ClickDetector(new ClickDetector.ClickListener() {
            @Override
            public boolean onCenterTap(MotionEvent event) {
                if (isFinishing()) {
                    return false;
                }

                final float x = event.getX();
                final float y = event.getY();

                if (mReadView.onDoubleTap(event)) {
                    return true;
                }
                // 点击屏幕中间区域时显示菜单
                if (x > toolbarLP && x < toolbarRP && y > toolbarTP
                        && y < toolbarBP) {
                    showMenu();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTap(MotionEvent event) {
                return false;
            }

            @Override
            public void forwardTouch(MotionEvent event) {
                onTouchEvent(event);
            }

        }, false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Before initialisation, every key skips the read view; after it, the read view gets the
        // first chance to consume the key.
        if (isInit && mReadView.onKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Checks each touch in order. Nothing is handled before the book opens. Normal dispatch
        // handles touches while the help overlay or the catalog is showing. Otherwise the read
        // view gets long press and text selection, then the click detector gets the touch unless
        // the read view scrolled. When the read view or detector consumed the event, returning
        // false keeps it away from child views.
        if (mReadView == null || !isInit) return false;
        boolean isSplashReaded = (boolean) PreferenceUtils.getPreference(activity, "READER_SPLASH", false);
        if (!isSplashReaded) {
            return super.dispatchTouchEvent(event);
        }
        if (mReadView.onLongPress(event)) {
            return false;
        }
        if (mCatalogLay.isShown()) {
            return super.dispatchTouchEvent(event);
        }
        if (mReadView.handleTouchSelection(event, this)) {
            return false;
        }
        boolean scrolled = mReadView.onScroll(event);
        if (!scrolled && mClickDetector.handleEvent(event, false)) {
            return false; // click consumed
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mReadView == null || !isInit) return false;
        // Any touch that reaches the read view hides the ad view.
        mReaderAdView.setVisibility(View.INVISIBLE);
        return mReadView.handleTouch(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Until initialisation, only Back gets through. Back closes the menu first, then the
        // catalog. When no speech is active, both volume keys are consumed so the system volume
        // stays unchanged.
        if (!isInit && keyCode != KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mReaderMenuPopWin != null && mReaderMenuPopWin.isShowing()) {
                hideMenu();
                return true;
            } else if (mCatalogLay != null && mCatalogLay.isShown()) {
                closeCatalogIfShown();
                return true;
            }
        }
        VoicePlayer voicePlayer = VoicePlayer.getInstance();
        boolean speaking = voicePlayer != null && voicePlayer.isVoiceEnabled();
        speaking = speaking || (mSpeechManage != null && mSpeechManage.isActive());

        if (!speaking) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mReadView != null) {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While nothing is speaking, volume up refreshes the read view and volume down sets its
        // night mode; both hide the ad view, and during speech the volume keys fall through. Menu
        // toggles the reader menu. For any other key, closeCatalogIfShown returns true when no
        // catalog was open, which passes the key to default handling; if a catalog was just
        // closed, the key is consumed.
        if (!isInit && keyCode != KeyEvent.KEYCODE_BACK) {
            return true;
        }
        VoicePlayer voicePlayer = VoicePlayer.getInstance();
        boolean speaking = voicePlayer != null && voicePlayer.isVoiceEnabled();
        speaking = speaking || (mSpeechManage != null && mSpeechManage.isActive());
        if (!speaking) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mReadView.refresh();
                mReaderAdView.setVisibility(View.INVISIBLE);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mReadView.setNightMode(true);
                mReaderAdView.setVisibility(View.INVISIBLE);
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && isInit) {
            if (!mReaderMenuPopWin.isShowing()) {
                showMenu();
            } else {
                hideMenu();
            }
            return true;
        } else if (closeCatalogIfShown()) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    @Override
    public void onTextSelectTouch(MotionEvent event) {
        // Touches from the text selector are fed back through dispatchTouchEvent so they follow
        // the same order of checks.
        dispatchTouchEvent(event);
    }


    @Override
    public void onChapterListLoaded(ArrayList<ChapterItem> retArray) {
        // Fills and shows the catalog. A list that arrives before initCatalogView has run is
        // dropped.
        if (null != mCatalogView) {
            mCatalogView.setCatalogData(retArray);
            mCatalogView.show();
        }
    }

    @Override
    public void onPageChanged(int chapterIndex, int index) {
        Logger.d("--->", "onPageChange chapterIndex = " + chapterIndex+ " pageIndex = "+ index);
        // Hides the ad view on the last readable page when the book is not ordered, the account
        // check returns false and a reward ad exists. For example, with a maximum read progress of
        // 5, page index 4 triggers it.
        if (!mBook.isOrder() && !AccountManager.getInstance().isNotExpired() && (index + 1) == mReadView.getMaxReadProgress() && mRewardAd != null) {
            mReaderAdView.setVisibility(View.GONE);
        }
        // A page turn drops the speech highlight. If speech was active, it stops and restarts on
        // the new page through speakWhenLaidOut.
        clearSpeakSpan();
        // 翻页后停止当前朗读并从新的一页重新开始
        if (mSpeechManage.isActive()) {
            mSpeechManage.stop();
            if (mReadView != null) {
                speakWhenLaidOut.run();
            }
        }
    }

    /** 新的一页有了文字才朗读：翻入新章时先报页，章节随后才排好 */
    private final Runnable speakWhenLaidOut = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms until the current page has text, reposting itself on the layout's
            // queue. This is why onDestroy and onCloseVoice remove it explicitly.
            if (TextUtils.isEmpty(mReadView.getCurPageContent())) {
                mReadViewLay.postDelayed(this, 100);
            } else {
                speakCurrentPage();
            }
        }
    };

    private Bitmap captureView(View view) {
        // Draws the view at its measured size into an RGB_565 bitmap, which has no alpha channel.
        // The view must already have been measured, or the sizes are zero.
        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.RGB_565);
        view.draw(new Canvas(b));
        return b;
    }

    @Override
    public void onProgressChanged(int curProgress, int max) {
        // Progress is forwarded only once initMenu has created the menu.
        if (mReaderMenuPopWin != null) {
            mReaderMenuPopWin.updateReadProgress(curProgress, max);
        }
    }

    @Override
    public void onLoadStart() {
        Toast.makeText(activity, R.string.is_the_first_page_tip, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onBookMarkToggle(int chapterIndex, boolean isDownMark) {
        // When isDownMark is true and the index falls within the chapter list, the purchase flow
        // for that chapter starts. The flag is returned unchanged in every case.
        if (isDownMark && mReadView != null) {
            ArrayList<ChapterItem> chapterItems = mReadView.getChapterList();
            if (chapterItems != null && chapterItems.size() > 0 && chapterIndex < chapterItems.size()) {
                if (isDownMark) {
                    buyChapter(chapterItems.get(chapterIndex), chapterIndex);
                }
            }
            return isDownMark;
        }
        return isDownMark;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result from the pay screen started with REQUEST_UNICOM finishes the reader.
        if (requestCode == REQUEST_UNICOM && resultCode == RESULT_OK) {
            finish();
        }
    }

    private static final int REQUEST_UNICOM = 10;

    /**
     * Guards for buyChapter. A visible buy dialog, a reward video started from the buy dialog, or
     * a purchase request in flight each stop another dialog from opening.
     */
    private boolean isBuyDialogShowing = false;
    private boolean isBuyDialogAdRewardShowing = false;
    private boolean isBuying = false;

    public void buyChapter(final ChapterItem chapter, final int chapterIndex) {
        Log.v("Reader", "buyBook 1");
        // Books with an outside id and outside type 0 go to the external pay screen, which gets 2
        // if the chapter requires payment and 1 otherwise. Other books need a login. Fee type "0"
        // sells the whole book through ReaderBookBuyDialog. Any other fee type sells chapters
        // through ReaderBuyDialog, which requires a CatalogItem that has a BookCatalog.
        if (isFinishing() || isBuying || isBuyDialogShowing || isBuyDialogAdRewardShowing) return;

        Log.v("Reader", "buyBook 2");
        if (!TextUtils.isEmpty(mBook.getOutBookId()) && mBook.outBookType == 0) {
            Log.v("Reader", "buyBook 3");
            if (!isFinishing()) {
                UnicomPayActivity.startUnicomPayForResult(this, mBook, chapter.getTitle(), String.valueOf(chapter.getSequence()), chapter.getId(), chapter.getPid(), chapter.isPayRequired() ? 2 : 1, REQUEST_UNICOM);
            }
        } else {
            Log.v("Reader", "buyBook 4");
            if (checkLogin()) {
                Log.v("Reader", "buyBook 5");
                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isBuyDialogShowing = false;
                    }
                };
                if ("0".equals(mBook.getFeeType())) {
                    Log.v("Reader", "buyBook 6");
                    final int priceLimitLeDou = parseIntSafe(mBook.getPriceLimitLeDou());
                    final int priceLeDou = parseIntSafe(mBook.getPriceLeDou());
                    final int pricePromotionLeDou = parseIntSafe(mBook.getPricePromotionLeDou());
                    // The limit price wins if it is positive, then a positive promotion price,
                    // otherwise the regular price. For example, limit 0, promotion 80 and regular
                    // 100 charges 80.
                    int realPrice = priceLimitLeDou > 0 ? priceLimitLeDou : (pricePromotionLeDou > 0 ? pricePromotionLeDou : priceLeDou);
                    ReaderBookBuyDialog dialog = new ReaderBookBuyDialog(activity, priceLeDou, realPrice, getAccount().getIntBalance(), getAccount().getScore());
                    dialog.setListener(new ReaderBookBuyDialog.BuyListener() {
                        @Override
                        public void onBuy(ReaderBookBuyDialog dialog, int leDou) {
                            dialog.cancel();
                            payWithYuebi(leDou, chapterIndex);
                        }
                    });
                    dialog.setOnDismissListener(dismissListener);
                    dialog.show();
                    isBuyDialogShowing = true;
                } else {
                    Log.v("Reader", "buyBook 7");
                    if (chapter instanceof CatalogItem) {
                        Log.v("Reader", "buyBook 8");
                        BookCatalog bookCatalog = ((CatalogItem) chapter).getBookCatalog();
                        if (bookCatalog == null) return;
                        Log.v("Reader", "buyBook 9");
                        ReaderBuyDialog dialog = new ReaderBuyDialog(activity, bookCatalog, getAccount().getIntBalance(), getAccount().getScore());
                        dialog.setAd(mRewardAd);
                        dialog.setListener(new ReaderBuyDialog.ReaderBuyListener() {
                            @Override
                            public void onClose() {
                                // Closing the dialog while the read view is still locked leaves
                                // the reader.
                                if (mReadView.isLocked()) {
                                    finish();
                                }
                            }

                            @Override
                            public void onBuy(ReaderBuyDialog dialog, String sequences, int leDou) {
                                dialog.dismiss();
                                payChapters(sequences, leDou, chapter.getSequence(), true);
                            }

                            @Override
                            public void onVisitAd() {
                                if (mTTAdHelper != null) {
                                    // Set before the video starts; the reward listener in initAds
                                    // clears it when the result arrives.
                                    isBuyDialogAdRewardShowing = true;
                                    mTTAdHelper.showRewardVideo(ReaderActivity.this);
                                }
                            }
                        });
                        dialog.setOnDismissListener(dismissListener);
                        dialog.show();
                        isBuyDialogShowing = true;
                    }
                }
            }
        }
    }

    private int parseIntSafe(String value) {
        // Any failure, including null or non-numeric text, yields 0, which the price choice treats
        // as no price.
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {

        }
        return 0;
    }

    private void payWithYuebi(int totalPrice, final int chapterIndex) {
        // Balance plus score must cover the price; otherwise the recharge dialog opens and no
        // request is sent. For example, a balance of 50 and a score of 30 cover a price of 80 but
        // not 81. The loading dialog shows while the request is in flight, and every response or
        // error dismisses it and clears isBuying.
        if (getAccount().getIntBalance() + getAccount().getScore() < totalPrice) {
            RewardDialog dialog = new RewardDialog(activity, RewardDialog.RewardType.RECHARGE_BUY);
            dialog.show();
        } else {
            String url = "http://api.bookstore.example/reader/pay/leCoin/buy";
            JsonCallback<YuebiBuyResult> callback = new JsonCallback<YuebiBuyResult>(YuebiBuyResult.class) {

                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    isBuying = true;
                    onChapterChanged(0);
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    isBuying = false;
                    onReaderReset();
                    Toast.makeText(ReaderActivity.this, "购买失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(boolean isFromCache, YuebiBuyResult result, Request request, @Nullable Response response) {
                    onReaderReset();
                    isBuying = false;
                    if (result != null) {
                        // Result codes: 0 bought, updating balance and score and unlocking the
                        // book; 1 insufficient funds, updating balance and score only; 2 already
                        // owned, unlocking with no charge; 3 failed. Any other code only clears
                        // the loading state.
                        switch (result.code) {
                            case 0:
                                getAccount().setBalance(result.deductionCoins);
                                getAccount().updateScore(result.score);
                                sendBroadcast(new Intent("yuebi_changed"));
                                onBookPurchased(chapterIndex);
                                Toast.makeText(ReaderActivity.this, "购买成功", Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                getAccount().setBalance(result.deductionCoins);
                                getAccount().updateScore(result.score);
                                sendBroadcast(new Intent("yuebi_changed"));
                                Toast.makeText(ReaderActivity.this, "乐豆不足,请充值", Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                onBookPurchased(chapterIndex);
                                Toast.makeText(ReaderActivity.this, "已购买过", Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                Toast.makeText(ReaderActivity.this, "购买失败", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
            };
            // A whole-book purchase sends calType "1". The authorcator value signs a fixed
            // concatenation of the user id, book id, calType, price, version, cpid and sales
            // channel, so changing any of those parameters also requires changing the signed
            // string.
            OkHttpUtils.post(url)
                .headers("authorization", "default")
                .params("userId", getAccountId())
                .params("bookId", mBook.getBookId())
                .params("volumnId", "1")
                .params("calType", "1")
                .params("calObj", mBook.getBookId())
                .params("lecoins", String.valueOf(totalPrice))
                .params("purchaser", getAccountId())
                .params("purchaseType", "1")
                .params("sourceType", "0")
                .params("orderType", "1")
                .params("version", AppConfig.VERSION)
                .params("authorcator", SignUtils.sign(getAccount().getUserId() + mBook.getBookId() + "1" + mBook.getBookId() + getAccountId() + totalPrice + "10" + AppConfig.VERSION + getAccountId() + "1" + mBook.getCpid() + AppConfig.SALES_CHANNEL + "YOUR_SIGN_SECRET", "YOUR_SIGN_SECRET"))
                .params("account", getAccountId())
                .params("cpid", String.valueOf(mBook.getCpid()))
                .params("calObjName", mBook.getBookName())
                .params("releaseChannel", AppConfig.RELEASE_CHANNEL)
                .params("salesChannel", AppConfig.SALES_CHANNEL)
                .execute(callback);
        }
    }

    private void onBookPurchased(int chapterIndex) {
        // Broadcasts buy_book with the book id and marks the book as ordered. For fee type "0",
        // every page is unlocked and the chapter at chapterIndex is reloaded when the index is in
        // range.
        Intent intent = new Intent("buy_book");
        intent.putExtra("bookId", mBook.getBookId());
        sendBroadcast(intent);

        mBook.setOrder(true);
        ArrayList<ChapterItem> chapterList = mReadView.getChapterList();
        if ("0".equals(mBook.getFeeType())) {
            mReadView.setSelectedPages(null, true);

            if (chapterList != null && chapterList.size() > 0 && chapterIndex < chapterList.size()) {
                ChapterItem chapterItem = chapterList.get(chapterIndex);
                mReadView.loadChapter(chapterItem, false);
            }
        }
    }

    private void payChapters(final String sequence, int totalPrice, final int chapterId, final boolean forStoreBook) {
        // Works like payWithYuebi but for chapters, with calType "3" and the selected sequences.
        // forStoreBook decides whether the loading dialog opens and whether toasts appear. Both
        // success and already-owned unlock chapterId, which buyChapter fills with a chapter
        // sequence rather than a list index.
        if (getAccount().getIntBalance() + getAccount().getScore() < totalPrice) {
            RewardDialog dialog = new RewardDialog(activity, RewardDialog.RewardType.RECHARGE_BUY);
            dialog.show();
        } else {
            String url = "http://api.bookstore.example/reader/pay/leCoin/buyChapters";
            JsonCallback<YuebiBuyResult> callback = new JsonCallback<YuebiBuyResult>(YuebiBuyResult.class) {

                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    isBuying = true;
                    if (forStoreBook) {
                        onChapterChanged(0);
                    }
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    isBuying = false;
                    onReaderReset();
                    if (forStoreBook) {
                        Toast.makeText(ReaderActivity.this, "购买失败", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onResponse(boolean isFromCache, YuebiBuyResult result, Request request, @Nullable Response response) {
                    onReaderReset();
                    isBuying = false;
                    if (result != null) {
                        switch (result.code) {
                            case 0:
                                getAccount().setBalance(result.deductionCoins);
                                getAccount().updateScore(result.score);
                                sendBroadcast(new Intent("yuebi_changed"));
                                unlockChapter(chapterId);
                                if (forStoreBook) {
                                    Toast.makeText(ReaderActivity.this, "购买成功", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 1:
                                getAccount().setBalance(result.deductionCoins);
                                getAccount().updateScore(result.score);
                                sendBroadcast(new Intent("yuebi_changed"));
                                if (forStoreBook) {
                                    Toast.makeText(ReaderActivity.this, "乐豆不足,请充值", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 2:
                                unlockChapter(chapterId);
                                if (forStoreBook) {
                                    Toast.makeText(ReaderActivity.this, "所选章节都已购买过", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 3:
                                if (forStoreBook) {
                                    Toast.makeText(ReaderActivity.this, "购买失败", Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                }
            };
            OkHttpUtils.post(url)
                    .headers("authorization", "default")
                    .params("userId", getAccountId())
                    .params("bookId", mBook.getBookId())
                    .params("volumnId", "1")
                    .params("sequences", sequence)
                    .params("calType", "3")
                    .params("calObj", mBook.getBookId())
                    .params("lecoins", String.valueOf(totalPrice))
                    .params("purchaser", getAccountId())
                    .params("purchaseType", "1")
                    .params("sourceType", "0")
                    .params("orderType", "1")
                    .params("version", AppConfig.VERSION)
                    .params("authorcator", SignUtils.sign(getAccount().getUserId() + mBook.getBookId() + "3" + mBook.getBookId() + getAccountId() + totalPrice + "10" + AppConfig.VERSION + getAccountId() + "1" + mBook.getCpid() + AppConfig.SALES_CHANNEL + "YOUR_SIGN_SECRET", "YOUR_SIGN_SECRET"))
                    .params("account", getAccountId())
                    .params("cpid", String.valueOf(mBook.getCpid()))
                    .params("calObjName", mBook.getBookName())
                    .params("releaseChannel", AppConfig.RELEASE_CHANNEL)
                    .params("salesChannel", AppConfig.SALES_CHANNEL)
                    .execute(callback);
        }
    }

    private void unlockChapter(int chapterId) {
        // Unlocks that single sequence in the read view and reloads the chapter with the matching
        // sequence. Nothing is reloaded when no item in the list matches.
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(chapterId);
        this.mReadView.setSelectedPages(list, true);

        if (list != null && list.size() > 0) {
            ArrayList<ChapterItem> chapterList = mReadView.getChapterList();
            if (chapterList != null) {
                for (ChapterItem item : chapterList) {
                    if (item.getSequence() == list.get(0)) {
                        mReadView.loadChapter(item, true);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onChapterChanged(int index) {
        // Creates the loading dialog on first use and shows it. Purchase callbacks reuse this
        // method and pass 0 as the index.
        if (mProgressDialog == null) {
            mProgressDialog = new LoadingDialog(activity);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    @Override
    public void onReaderReset() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Time of the last page-size change. showMenu uses it to delay the menu for format type "2"
     * books.
     */
    private long pageChangeTime;

    @Override
    public void onPageSizeChanged(int size, int pos) {
        pageChangeTime = System.currentTimeMillis();
        if (null != mReaderMenuPopWin) {
            mReaderMenuPopWin.updateJumpPage(size, pos);
        }
    }

    /**
     * Read from the launch Intent. It decides whether finishToBookDetail opens the book detail
     * screen.
     */
    private boolean isFromBookDetail = false;

    private void initMenu() {
        // Builds the reader menu popup and binds its callbacks to the read view and the speech
        // player. Each value a getter callback returns comes straight from the read view call
        // named in its body.
        mReaderMenuPopWin = new ReaderMenu(mReadViewLay, this, mBook,
                new ReaderMenu.ReaderMenuListener() {
                    @Override
                    public void onShareClick(View v) {
                        hideMenu();
                        shareContent(null);
                    }

                    @Override
                    public void onCatalogClick() {
                        if (mCatalogView != null) {
                            mCatalogView.showIn(mCatalogLay);
                        }
                    }

                    @Override
                    public void onPreChapter() {
                        mReadView.refresh();
                        mReaderAdView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onPageJump(int page) {
                        mReadView.showChapter(page, true);
                    }

                    @Override
                    public void onBookInfoClick() {
                        String bookId = mBook.getBookId();
                        finishToBookDetail(bookId);
                    }

                    @Override
                    public void onCommentClick() {
                        hideMenu();
                        // Opens comments 30 ms after the menu is hidden. A non-numeric book id
                        // opens them with id 0.
                        mReadViewLay.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int bookId = 0;
                                try {
                                    bookId = Integer.parseInt(mBook.getBookId());
                                } catch (Exception e) {
                                }
                                CommentListActivity.start(activity, bookId);
                            }
                        }, 30);
                    }

                    @Override
                    public boolean onAddMark() {
                        hideMenu();
                        // The read view builds a bookmark for the current position. A toast
                        // appears only when the manager reports that the add or removal took
                        // effect.
                        BookMark bookMark = mReadView.findBookMark(getAccountId());
                        if (BookMarkManager.getInstance().addBookMark(bookMark)) {
                            Toast.makeText(activity, R.string.book_label_add_success,
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                    @Override
                    public boolean onRemoveMark() {
                        hideMenu();
                        BookMark bookMark = mReadView.findBookMark(getAccountId());
                        if (BookMarkManager.getInstance().removeBookMark(bookMark)) {
                            Toast.makeText(activity, R.string.book_label_del_success,
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                    @Override
                    public boolean isMarked() {
                        int chapterIndex = mReadView.getCurChapterIndex();
                        int start = mReadView.getCurPageStartIndex();
                        int end = mReadView.getCurPageLastIndex();
                        // A bookmark counts if it falls in the current page's range. end is raised
                        // to start when the last index is below it, so the range passed is never
                        // inverted.
                        end = end < start ? start : end;
                        return BookMarkManager.getInstance().hasBookMark(chapterIndex, start, end);
                    }

                    @Override
                    public boolean isNightMode() {
                        return mReadView.hasNextPage();
                    }

                    @Override
                    public boolean isLandscape() {
                        return mReadView.hasPrevPage();
                    }

                    @Override
                    public void onPrevChapter() {
                        mReadView.recycle();
                    }

                    @Override
                    public void onNextChapter() {
                        mReadView.prepareLayout();
                    }

                    @Override
                    public int getPageCount() {
                        return mReadView.getMaxReadProgress();
                    }

                    @Override
                    public int getPageMode() {
                        return mReadView.getLayoutChapterProgress();
                    }

                    @Override
                    public int getFontMode() {
                        return mReadView.getLayoutChapterMax();
                    }

                    @Override
                    public int getCurrentPage() {
                        return mReadView.getCurReadProgress();
                    }

                    @Override
                    public boolean isVoiceActive() {
                        return false;
                    }

                    @Override
                    public boolean isVoiceEnabled() {
                        return mSpeechManage.isActive();
                    }

                    @Override
                    public void onReadAloud() {
                        hideMenu();
                        speakCurrentPage();
                    }

                    @Override
                    public void onCloseVoice() {
                        // Closing voice cancels the queued speakWhenLaidOut retry and the sleep
                        // timer, so nothing restarts speech afterwards.
                        mReadViewLay.removeCallbacks(speakWhenLaidOut);
                        mSpeechManage.stopTimer();
                        mSpeechManage.stop();
                        clearSpeakSpan();
                        hideMenu();
                    }

                    @Override
                    public void onVoiceChanged(String voiceName) {
                        // Voice and speed changes stop the player, apply the new setting and
                        // continue with speakNext.
                        mSpeechManage.stop();
                        mSpeechManage.setVoiceName(voiceName);
                        mSpeechManage.speakNext();
                    }

                    @Override
                    public void onVoiceSpeedChanged(int speed) {
                        mSpeechManage.stop();
                        mSpeechManage.setSpeed(speed);
                        mSpeechManage.speakNext();
                    }

                    @Override
                    public void onTimerChanged(int minutesInFuture) {
                        mSpeechManage.startTimer(minutesInFuture);
                    }

                    @Override
                    public void onSettingsChanged() {
                        applySettings();
                    }
                });
        // Dismissing the menu restores full screen unless setDismissMenu(false) has been called.
        mReaderMenuPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if (isDismissMenu) {
                    setFullScreen(true);
                }
            }
        });
    }

    public void setDismissMenu(boolean isDismissMenu) {
        this.isDismissMenu = isDismissMenu;
    }

    private boolean isDismissMenu = true;

    private void speakCurrentPage() {
        // Splits the current page text into the player's queue. On success, the playing state is
        // set before speakNext starts the first sentence; on failure, a toast shows and any
        // highlight is cleared.
        if (mSpeechManage.splitAndLoad(mReadView.getCurPageContent(), null)) {
            mSpeechManage.setPlayingState();
            mSpeechManage.speakNext();
        } else {
            ReaderUtils.showShortToast(activity, "播放失败，请重新播放");
            clearSpeakSpan();
        }
    }

    private void setFullScreen(boolean full) {
        // Adds or clears only FLAG_FULLSCREEN on the window attributes; all other flags are kept.
        if (full) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    private void showMenu() {
        // Leaves full screen, then shows the menu only if neither the menu nor the catalog is up.
        // For format type "2" books, the menu waits until one second after the last page-size
        // change: 300 ms after the change it waits 700 ms, and after more than a second it shows
        // at once. The vertical offset is the top of the visible frame.
        setFullScreen(false);
        if(!mReaderMenuPopWin.isShowing() && !mCatalogLay.isShown()) {
            long delayedTime = 0;
            if("2".equals(mBook.getBookFormatType())){
                delayedTime = 1000 - (System.currentTimeMillis() - pageChangeTime);
                delayedTime = delayedTime < 0 ? 0 : delayedTime;
                Logger.d("--->", "delayedTime = "+ delayedTime);
            }
            mReadViewLay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                    mReaderMenuPopWin.showWithGravityAndOffset(268435456, 0, rect.top);
                }
            }, delayedTime);
        }
    }

    //将弹窗隐藏
    private void hideMenu() {
        // Dismisses the menu only when it is showing.
        if (mReaderMenuPopWin.isShowing()) {
            mReaderMenuPopWin.dismiss();
        }
    }

    // 关闭目录界面
    protected boolean closeCatalogIfShown() {
        // Returns false when it actually closed an open catalog and true when nothing was open.
        // Callers treat true as meaning the key or action is still theirs to handle.
        if (mCatalogView != null && mCatalogView.isShown()) {
            mCatalogView.hide();
            return false;
        }
        return true;
    }

    // 关闭阅读界面，不是从书籍详情进入时打开书籍详情
    private void finishToBookDetail(String bookId) {
        // A non-numeric id becomes 0 for the detail screen. super.finish is called directly, and
        // the detail screen opens only when the reader was not launched from it.
        int id = 0;
        try {
            id = Integer.parseInt(bookId);
        } catch (Exception e) {

        }
        if (!isFromBookDetail) {
            EbookInfoActivity.start(activity, id);
        }
        super.finish();
    }

    public static final String SHARE_TAG = "书籍选中分享";

    public void shareContent(BookDigests digests) {
        // With a digest, shares the digest text along with the author and type 1. Without one,
        // shares a formatted line naming the book. Both point at the book's share page by id.
        if (digests != null) {
            ThirdShareActivity.newShareContent()
                    .setShareContent(digests.getContent())
                    .setShareImageUrl(mBook.getCoverPath())
                    .setShareTitle(mBook.getBookName())
                    .setShareAuthor(mBook.getAuthor())
                    .setShareTargetUrl("http://api.bookstore.example/share/" + mBook.getBookId())
                    .setShareId(String.valueOf(mBook.getBookId()))
                    .setShareType(1)
                    .setShareListener(new ShareContentListener())
                    .share(activity);
        } else {
            ThirdShareActivity.newShareContent()
                    .setShareContent(String.format(getString(R.string.share_content_ebook),
                            mBook.getBookName()))
                    .setShareImageUrl(mBook.getCoverPath())
                    .setShareTitle(mBook.getBookName())
                    .setShareTargetUrl("http://api.bookstore.example/share/" + mBook.getBookId())
                    .setShareId(String.valueOf(mBook.getBookId()))
                    .setShareListener(new ShareContentListener())
                    .share(activity);
        }
    }

    @Override
    public void onLinkClicked(String linkID) {

    }

    @Override
    public boolean onDigestAction(int action, int rawStart, int rawEnd) {
        return false;
    }

    @Override
    public void onLoadFinish() {

    }
}
