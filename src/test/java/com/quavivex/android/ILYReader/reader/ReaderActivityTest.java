/*
 * Runs ReaderActivity end to end in Robolectric, with native graphics, against a per-test
 * StubServer. Tests open books the way callers do and drive the page by taps, keys, menu clicks
 * and dialogs. setUp resets shared singletons and marks the reading guide as seen; tearDown
 * destroys any activity still alive. drawUntil is the common wait: it idles the main looper, lays
 * out and draws the page onto an offscreen canvas, and checks a condition, failing after 15 s. The
 * tests cover saved positions, line layout, menu settings, bookmarks and notes synced with the
 * server, reading aloud, paid chapters, reward ads and a book opened from its detail screen.
 */
package com.quavivex.android.ILYReader.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import org.robolectric.shadows.ShadowAlertDialog;
import com.quavivex.android.ILYReader.activity.EbookInfoActivity;
import android.widget.EditText;
import android.view.ViewConfiguration;
import android.view.KeyEvent;
import android.os.SystemClock;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.reader.view.AbsReadView;
import com.quavivex.android.ILYReader.reader.view.ReadView;
import com.quavivex.android.ILYReader.widget.ReaderAdView;
import com.android.http.okhttp.okhttputils.OkHttpUtils;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import app.speech.SpeechPlayer;
import app.bookmark.DigestManager;
import bookmark.Wait;
import com.google.gson.Gson;
import com.quavivex.android.ILYReader.bean.BookDigests;
import bookmark.reader.BookMarkManager;
import dialog.ReaderBookBuyDialog;
import dialog.ReaderBuyDialog;
import user.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.util.AppConfig;
import app.util.PreferenceUtils;
import bookmark.BookMarkDao;
import bookmark.Singletons;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {
    private StubServer server;
    /**
     * Set by open, or by a test that builds the activity itself; tearDown destroys it unless the
     * test already has.
     */
    private ActivityController<ReaderActivity> controller;
    private ReaderActivity activity;
    /**
     * An offscreen 480x800 target that drawUntil draws each frame onto, the same size it measures
     * the page to.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() {
        // Reset first, since these tests save accounts, bookmarks and notes through getInstance()
        // managers.
        Singletons.reset();
        server = StubServer.start();
        // 已看过操作说明
        PreferenceUtils.putPreference(App.getInstance(), "READER_SPLASH", true);
    }

    @After
    public void tearDown() {
        // activity is assigned right after controller in every path, and isDestroyed skips tests
        // that already destroyed the activity themselves.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** 书籍详情所给的书：书城的书按 bookId，外部书城的书带 outBookId */
    static BookInfo info(int bookId, String outBookId) {
        BookInfo info = new BookInfo();
        info.bookId = bookId;
        // The name is the id prefixed with 书; 1001 gives 书1001.
        info.bookName = "书" + bookId;
        info.outBookId = outBookId;
        info.sourceType = "0";
        // isOrder starts true; the paid-chapter tests set it to false to reach their buy dialogs.
        info.isOrder = true;
        return info;
    }

    /** 像调用者那样启动阅读页，等到第一页画出 */
    ReadView open(ReaderBook book) throws InterruptedException {
        // A plain activity acts as the caller, so the Intent that launch starts can be captured
        // instead of run.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ReaderActivity.launch(caller, book);
        // launch only starts the activity, so the Intent is taken from the caller's shadow and the
        // reader is built from it by hand.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        activity = controller.get();
        drawUntil(() -> readView() != null && readView().getMaxReadProgress() > 0);
        return readView();
    }

    ReadView readView() {
        ViewGroup lay = activity.findViewById(R.id.read_view);
        // The reader page is the first child of read_view; until it is added, null lets callers
        // keep polling.
        return lay.getChildCount() == 0 ? null : (ReadView) lay.getChildAt(0);
    }

    /** 画帧、跑主线程，直到条件成立（有上限） */
    void drawUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Advances 20 ms of main-looper time, so posted work and timed callbacks move forward
            // each round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (readView() != null) {
                View v = readView().getContentView();
                // Robolectric gives the content view no size, so while its width is still 0 it is
                // measured and laid out at 480x800 once.
                if (v.getWidth() == 0) {
                    v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                    v.layout(0, 0, 480, 800);
                }
                // Draws every round, so any work done while drawing runs during the wait.
                v.draw(canvas);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            // A real sleep lets work off the main thread answer; the loop ends by the clock, not
            // by a count of rounds.
            Thread.sleep(20);
        }
        fail("timed out");
    }

    @Test
    public void bookOpensAtItsSavedPosition() throws Exception {
        // 线上文本书（外部书城）与 epub 书，各自存着读到第二章
        for (ReaderBook book : new ReaderBook[]{
                ReaderBook.fromBookInfo(info(1001, "out1001"), "", true, false, 1),
                ReaderBook.fromBookInfo(info(1004, null), "", true, true, 0)}) {
            // A bookmark for chapter index 1 is saved before opening; the reader must reopen
            // there.
            BookMarkDao.getInstance(App.getInstance()).insert(BookMark.getStruct("000000", book, 1, 0, "quavivex"));
            ReadView view = open(book);
            drawUntil(() -> view.getCurChapterIndex() == 1 && view.getCurPageContent().length() > 0);
            // 1001 is the online text book and 1004 the epub, each with its own phrase in chapter
            // index 1; the page text doubles as the failure message.
            assertTrue(view.getCurPageContent(), view.getCurPageContent().contains(book.getBookId().equals("1001") ? "渡口" : "邮局的钟"));
            // The kind of book picks the ReadView subclass, which is checked by simple name.
            assertEquals(book.getBookId().equals("1001") ? "NetReadTxtView" : "EpubReadView", view.getClass().getSimpleName());
            // Each book gets its own activity, so the previous one is destroyed before the next
            // open replaces controller.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void epubShowsItsFirstChapterDownloadedAndOnline() throws Exception {
        // Wi-Fi 下载到本地的书（书架按书的文件地址下载），与移动网络下在线读的同一本书
        File file = new File(AppConfig.BOOK_DIR + "1005.epub");
        file.getParentFile().mkdirs();
        // Writes the book file under BOOK_DIR before opening, so the offline pass reads it from
        // disk.
        Files.write(file.toPath(), OkHttpUtils.get("http://files.bookstore.example/book/1005.epub").execute().body().bytes());
        // With false the downloaded file is read; with true both online flags are set and the book
        // is read over the network.
        for (boolean online : new boolean[]{false, true}) {
            ReadView view = open(ReaderBook.fromBookInfo(info(1005, null), "", online, online, 0));
            drawUntil(() -> view.getCurPageContent().length() > 0);
            assertTrue(view.getCurPageContent(), view.getCurPageContent().contains("橘猫"));
            controller.pause().stop().destroy();
            // Deleting the file after the first pass means the online pass cannot fall back to a
            // local copy.
            file.delete();
        }
    }

    @Test
    public void onlineChapterKeepsItsParagraphsApart() throws Exception {
        // 在线读星海信使的第二章：章名与短短的第一段各占一行，下一段另起一行
        ReaderBook book = ReaderBook.fromBookInfo(info(1002, null), "", true, true, 0);
        BookMarkDao.getInstance(App.getInstance()).insert(BookMark.getStruct("000000", book, 1, 0, "quavivex"));
        ReadView view = open(book);
        drawUntil(() -> view.getCurChapterIndex() == 1 && !view.isPageEmpty());
        Rect content = ((AbsReadView) view).getContentRect();
        // The right end of each text line on the page, found from its pixels.
        List<Integer> ends = lineEnds(view, content);
        // A line counts as short if it ends left of three quarters of the width: with left 40 and
        // right 440 the width is 400, so the limit is 440 - 100 = 340.
        int right = content.right - content.width() / 4;
        // If the first paragraph ran into the next, the second line would reach near the right
        // edge and fail.
        assertTrue(ends.toString(), ends.get(0) < right && ends.get(1) < right);
    }

    /** 页面正文区里各行文字的右端 */
    static List<Integer> lineEnds(ReadView view, Rect content) {
        // Draws into a fresh bitmap rather than reading the shared canvas.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.getContentView().draw(new Canvas(bitmap));
        List<Integer> ends = new ArrayList<>();
        int end = -1;
        for (int y = content.top; y < content.bottom; y++) {
            int row = -1;
            for (int x = content.left; x < content.right; x++) {
                // Any pixel that differs from the background at (2,2) is ink; row keeps the
                // rightmost ink x on this scan line, or -1 if there is none.
                row = bitmap.getPixel(x, y) != bitmap.getPixel(2, 2) ? x : row;
            }
            // A blank scan line right after inked ones closes a text line, and that line's end is
            // recorded; a line touching content.bottom is never recorded.
            if (row < 0 && end >= 0) {
                ends.add(end);
            }
            // end keeps the widest scan line of the current text line; for example ink up to 120,
            // 131 and 128 and then a blank scan line records 131. A blank scan line resets end to
            // -1.
            end = row < 0 ? -1 : Math.max(end, row);
        }
        return ends;
    }

    /** 点屏幕中间打开菜单，返回菜单的内容 */
    View openMenu() throws InterruptedException {
        // Waits for any menu still shown to close, so the tap below opens the menu and does not
        // close it.
        drawUntil(() -> menu() == null || !menu().isShowing());
        int x = activity.getResources().getDisplayMetrics().widthPixels / 2;
        int y = activity.getResources().getDisplayMetrics().heightPixels / 2;
        // 阅读页就绪（菜单已建好）前的点按不起作用，就再点
        drawUntil(() -> {
            long t = android.os.SystemClock.uptimeMillis();
            // A down and an up 50 ms later at the same point make a plain tap, well under the
            // long-press timeout.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            // showMenu posts the menu up to 1 s later: let it show before tapping again, so no show stays pending
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
            return menu() != null && menu().isShowing();
        });
        // The popup's content view, where the menu buttons are found by id.
        return menu().getContentView();
    }

    PopupWindow menu() {
        // The latest popup the app showed; it is the menu only while no other popup has opened
        // after it.
        return shadowOf(App.getInstance()).getLatestPopupWindow();
    }

    void login() {
        Account account = new Account();
        account.setUserId("10001");
        // The balance is 120 here; the whole-book test raises it to 500.
        account.setBalance(120);
        AccountManager.getInstance().saveAccount(account);
    }

    @Test
    public void menuSettingsAreHandedToThePageAndItsEntriesOpenTheirScreens() throws Exception {
        ReadView view = open(ReaderBook.fromBookInfo(info(1001, "out1001"), "", true, false, 1));
        // The size before any change, read from the page's paint.
        float size = textSize(view);
        View menu = openMenu();
        menu.findViewById(R.id.tv_menu_select).performClick();
        // One step up in font size, checked only after the menu closes and the page redraws.
        menu.findViewById(R.id.menu_settings_font_size_add_but).performClick();
        menu.findViewById(R.id.btn_page_slide).performClick();
        ((SeekBar) menu.findViewById(R.id.brightness_seek)).setProgress(51);
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        menu.findViewById(R.id.tv_menu_model).performClick();
        assertEquals(1, ReaderConfig.getInstance(activity).getThemeMode());
        // Tapping the transparent area closes the menu; the page is checked only after that.
        menu.findViewById(R.id.transparent_view).performClick();
        drawUntil(() -> !menu().isShowing());
        assertTrue(textSize(view) > size);
        // Page mode 1 follows the slide button clicked above.
        assertEquals(1, ReaderConfig.getInstance(activity).getPageMode());
        // 跳转：下一章
        menu = openMenu();
        menu.findViewById(R.id.tv_menu_more).performClick();
        menu.findViewById(R.id.tv_next_chapter).performClick();
        // Waits until the page reports chapter index 1.
        drawUntil(() -> view.getCurChapterIndex() == 1);
        // 分享、评论、书籍详情
        menu.findViewById(R.id.menu_share_btn).performClick();
        menu.findViewById(R.id.tv_sharebook).performClick();
        // Only the simple class name is compared; the regex strips everything up to the last dot.
        assertEquals("ThirdShareActivity", next().getComponent().getShortClassName().replaceAll(".*\\.", ""));
        menu = openMenu();
        menu.findViewById(R.id.tv_menu_comment).performClick();
        // The comment screen starts later, so poll with peek, which leaves the Intent queued for
        // next() to take.
        drawUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(next().getComponent().getClassName().endsWith("CommentListActivity"));
        menu = openMenu();
        menu.findViewById(R.id.menu_share_btn).performClick();
        menu.findViewById(R.id.tv_TobookInfo).performClick();
        // Opening the book details also finishes the reader, so wait for isFinishing before
        // reading the Intent.
        drawUntil(() -> activity.isFinishing());
        assertTrue(next().getComponent().getClassName().endsWith("EbookInfoActivity"));
    }

    @Test
    public void chosenBackgroundAndNightThemeRedrawThePage() throws Exception {
        ReadView view = open(ReaderBook.fromBookInfo(info(1001, "out1001"), "", true, false, 1));
        View menu = openMenu();
        menu.findViewById(R.id.tv_menu_select).performClick();
        // 第三个色块（主题 3，btn_color3_selector 的 #d9e6f2）
        android.widget.GridView colors = menu.findViewById(R.id.reader_background);
        // Position 2 is the third swatch; performItemClick with a null view still reaches the item
        // listener.
        colors.performItemClick(null, 2, 2);
        menu.findViewById(R.id.transparent_view).performClick();
        // Waits until the top-left pixel shows the swatch color at full alpha.
        drawUntil(() -> corner(view) == 0xffd9e6f2);
        menu = openMenu();
        menu.findViewById(R.id.tv_menu_model).performClick();
        menu.findViewById(R.id.transparent_view).performClick();
        // The night theme replaces the chosen background, so the corner color changes again.
        drawUntil(() -> corner(view) == 0xff1e1e1e);
    }

    /** 把阅读页画进位图，取左上角的颜色 */
    static int corner(ReadView view) {
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.getContentView().draw(new Canvas(bitmap));
        // (2,2) lies in the page margin, and lineEnds also takes it as the background.
        return bitmap.getPixel(2, 2);
    }

    static float textSize(ReadView view) throws ReflectiveOperationException {
        // textPaint is private in AbsReadView, so it is read by reflection; renaming the field
        // breaks this test.
        java.lang.reflect.Field f = AbsReadView.class.getDeclaredField("textPaint");
        f.setAccessible(true);
        return ((android.graphics.Paint) f.get(view)).getTextSize();
    }

    Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aLongHoldInTheMiddleOpensNoMenu() throws Exception {
        open(ReaderBook.fromBookInfo(info(1001, null), "", true, false, 0));
        // Opening and closing the menu once first shows the page is ready before the hold.
        openMenu().findViewById(R.id.transparent_view).performClick();
        drawUntil(() -> !menu().isShowing());
        int x = activity.getResources().getDisplayMetrics().widthPixels / 2;
        int y = activity.getResources().getDisplayMetrics().heightPixels / 2;
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, x, y);
        // Holding for the long-press timeout plus 100 ms before lifting makes the gesture a long
        // press, not a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(MotionEvent.ACTION_UP, t, x, y);
        // Gives a delayed menu up to a second to appear before checking that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(menu().isShowing());
    }

    @Test
    public void catalogueJumpsToTheChosenChapter() throws Exception {
        ReadView view = open(ReaderBook.fromBookInfo(info(1001, "out1001"), "", true, false, 1));
        openMenu().findViewById(R.id.tv_menu_catalog).performClick();
        drawUntil(() -> activity.findViewById(R.id.content_lay).getVisibility() == View.VISIBLE);
        ListView list = activity.findViewById(R.id.catalog_list);
        // The list has no size in the test, so it is measured and laid out by hand before an item
        // is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Three entries, so position 2 is the last chapter.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        drawUntil(() -> view.getCurChapterIndex() == 2 && view.getCurPageContent().length() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.content_lay).getVisibility());
    }

    @Test
    public void bookmarkAddedAndRemovedAndThePositionSyncedOnExit() throws Exception {
        login();
        ReaderBook book = ReaderBook.fromBookInfo(info(1001, "out1001"), "", true, false, 1);
        ReadView view = open(book);
        View menu = openMenu();
        menu.findViewById(R.id.menu_mark_btn).performClick();
        // The first click adds a bookmark, and the button shows as selected on the next open.
        assertEquals(1, BookMarkManager.getInstance().getBookMarks().size());
        menu = openMenu();
        assertTrue(menu.findViewById(R.id.menu_mark_btn).isSelected());
        menu.findViewById(R.id.menu_mark_btn).performClick();
        assertEquals(0, BookMarkManager.getInstance().getBookMarks().size());
        // Added again, so a bookmark exists when the reader exits.
        openMenu().findViewById(R.id.menu_mark_btn).performClick();
        view.prepareLayout();
        drawUntil(() -> view.getCurChapterIndex() == 1);
        // Destroying the activity is the exit that saves the reading position and sends the
        // bookmark.
        controller.pause().stop().destroy();
        // The saved position for book 1001 and user 10001 must be chapter 1.
        assertEquals(1, BookMarkDao.getInstance(App.getInstance()).findByContentAndUser("1001", "10001").getChapterID());
        // Polls the server's own bookmark endpoint until it lists the book.
        Wait.until(() -> get("/reader/userBookTag/bookTags?userId=10001&bookId=1001").contains("1001"));
    }

    @Test
    public void notesAreSyncedOnExitAndFetchedOnOpen() throws Exception {
        login();
        DigestManager digests = DigestManager.getInstance(App.getInstance());
        // Built from JSON with no server id, so it starts as a local-only note for book 1001 and
        // user 10001.
        digests.insertDigest(new Gson().fromJson("{\"contentId\":\"1001\",\"chaptersId\":1,\"position\":5,\"count\":8,"
                + "\"userID\":\"10001\",\"content\":\"渡口的老船夫说\",\"msg\":\"好句\",\"action\":-1,\"status\":-1}",
                BookDigests.class), false);
        ReaderBook book = ReaderBook.fromBookInfo(info(1001, "out1001"), "", true, false, 1);
        open(book);
        controller.pause().stop().destroy();
        // Exiting the reader must upload the note: the pending list for this user and book becomes
        // empty.
        Wait.until(() -> digests.getPendingDigests("10001", "1001").isEmpty());
        // 换一台设备：本地没有笔记，打开时从服务器取回
        digests.clearDigests();
        open(book);
        // Opening the book alone must fetch the note back from the server, with its message
        // intact.
        Wait.until(() -> digests.getDigestsByContent("10001", "1001").size() == 1);
        assertEquals("好句", digests.getDigestsByContent("10001", "1001").get(0).getMsg());
    }

    String get(String path) {
        // Any failure returns an empty string, which the polling caller treats as not ready
        // because it lacks the book id.
        try {
            return OkHttpUtils.get(server.url() + path).execute().body().string();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void readAloudSpeaksThePageAndStopsWhenTheTimerEnds() throws Exception {
        ReadView view = open(ReaderBook.fromBookInfo(info(1001, null), "", true, false, 0));
        openMenu().findViewById(R.id.menu_bandu_btn).performClick();
        SpeechPlayer player = SpeechPlayer.getInstance();
        assertTrue(player.isActive());
        // 每句读完接着读下一句，本页读完翻页
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // 翻入下一章后接着读新的一页
        drawUntil(() -> view.getCurChapterIndex() == 1 && player.isSpeaking());
        View menu = openMenu();
        ((RadioButton) menu.findViewById(R.id.rb_chinese_boy)).performClick();
        assertEquals("xiaoyu", activity.getSharedPreferences("read_setting_prefs", 0).getString("SETTING_TYPE_VOICE_READER", ""));
        ((RadioButton) menu.findViewById(R.id.rb_time_15)).performClick();
        // 定时到点
        player.stopTimer();
        // stopTimer ends the timer at once, and afterwards the player must be inactive.
        assertTrue(!player.isActive());
    }

    @Test
    public void lockedChapterIsRefusedUnpaidAndOpensOncePaid() throws Exception {
        login();
        BookInfo info = info(1002, "out1002");
        info.isOrder = false;
        info.feeType = 1;
        ReaderBook book = ReaderBook.fromBookInfo(info, "", true, false, 1);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The extra argument 2 is the chapter index the reader opens at, as the check further down
        // expects.
        ReaderActivity.launch(caller, book, 2);
        controller = Robolectric.buildActivity(ReaderActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        activity = controller.get();
        drawUntil(() -> ShadowDialog.getLatestDialog() instanceof ReaderBuyDialog);
        ReaderBuyDialog dialog = (ReaderBuyDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_confirm).performClick();
        // While the server is not yet paid, confirming ends in this balance toast.
        Wait.until(() -> "乐豆不足,请充值".equals(ShadowToast.getTextOfLatestToast()));
        // After setPaid the same dialog is confirmed again.
        server.setPaid(true);
        dialog.findViewById(R.id.tv_confirm).performClick();
        drawUntil(() -> readView().getCurChapterIndex() == 2 && readView().getCurPageContent().length() > 0);
        assertTrue(readView().getCurPageContent(), readView().getCurPageContent().contains("磁暴"));
    }

    @Test
    public void wholeBookBoughtOpensTheLockedChapter() throws Exception {
        login();
        // A balance of 500 covers both the 150 promotion price and the 200 full price.
        AccountManager.getInstance().getAccount().setBalance(500);
        BookInfo info = info(1003, "out1003");
        info.isOrder = false;
        // isFee 1 with feeStart 2 is what brings up the whole-book dialog when chapter 1 is
        // opened.
        info.isFee = 1;
        info.feeStart = "2";
        info.priceCoin = 200;
        info.promotionPriceCoin = 150;
        ReaderBook book = ReaderBook.fromBookInfo(info, "", true, false, 1);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ReaderActivity.launch(caller, book, 1);
        controller = Robolectric.buildActivity(ReaderActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        activity = controller.get();
        drawUntil(() -> ShadowDialog.getLatestDialog() instanceof ReaderBookBuyDialog);
        server.setPaid(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // book.isOrder turning true shows the purchase was recorded on the book object itself.
        drawUntil(() -> book.isOrder() && readView().getCurChapterIndex() == 1 && readView().getCurPageContent().length() > 0);
        assertTrue(readView().getCurPageContent(), readView().getCurPageContent().contains("白发老人"));
    }

    @Test
    public void rewardVideoRemovesAdsForTheRuleMinutes() throws Exception {
        login();
        open(ReaderBook.fromBookInfo(info(1001, "out1001"), "", true, false, 1));
        // the book's rule ads and the video's ad slot come by answers of their own
        java.lang.reflect.Field rewardAd = ReaderActivity.class.getDeclaredField("mRewardAd");
        java.lang.reflect.Field codeId = app.ads.AdManager.class.getDeclaredField("rewardCodeId");
        rewardAd.setAccessible(true);
        codeId.setAccessible(true);
        drawUntil(() -> {
            try {
                return rewardAd.get(activity) != null && codeId.get(null) != null;
            } catch (IllegalAccessException e) {
                // An access error becomes a test failure rather than a false result.
                throw new AssertionError(e);
            }
        });
        ReaderAdView adView = activity.findViewById(R.id.reader_ad);
        // Calling the ad view's callbacks directly acts out closing the ad and then clicking it.
        adView.onAdClosed();
        drawUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("完成观看视频，可免广告30分钟", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_tv)).getText().toString());
        // Dismissing this dialog makes the next wait pass only once a new dialog shows.
        ShadowDialog.getLatestDialog().dismiss();
        adView.onAdClicked();
        drawUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("已成功去除30分钟广告啦~", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_tv)).getText().toString());
    }

    /** 外部书城的书（联通接口）如书城那样从书籍详情进入：点“阅读”，等到第一章画出 */
    private ReadView openFromDetail() throws InterruptedException {
        EbookInfoActivity detail = Robolectric.buildActivity(EbookInfoActivity.class,
                new Intent(App.getInstance(), EbookInfoActivity.class).putExtra("bookId", 1006)).setup().get();
        // The name must come from the server before "read" is clicked.
        Wait.until(() -> "青石巷".equals(((TextView) detail.findViewById(R.id.tv_bookName)).getText().toString()));
        detail.findViewById(R.id.pb_load).performClick();
        // A one-element array lets the lambda keep the Intent it found.
        Intent[] read = new Intent[1];
        Wait.until(() -> (read[0] = shadowOf(detail).getNextStartedActivity()) != null);
        controller = Robolectric.buildActivity(ReaderActivity.class, read[0]).setup();
        activity = controller.get();
        drawUntil(() -> readView() != null && readView().getMaxReadProgress() > 0 && readView().getCurPageContent().contains("青石巷口"));
        return readView();
    }

    private void touch(int action, long down, float x, float y) {
        // down is the gesture's start time and each event is stamped now, so a later MOVE or UP is
        // timed after its DOWN.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void aSelectionBecomesANote() throws Exception {
        login();
        ReadView view = openFromDetail();
        Rect r = ((AbsReadView) view).getContentRect();
        // Keeps the down time across lambda calls, so the later MOVE and UP belong to the same
        // gesture.
        long[] t = new long[1];
        // 页面就绪（选字已绑定本章）前的长按不起作用，就再按
        drawUntil(() -> {
            t[0] = SystemClock.uptimeMillis();
            // Pressed just inside the top-left of the content area.
            touch(MotionEvent.ACTION_DOWN, t[0], r.left + 2, r.top + 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            // If no selection started, lift the finger so the next try begins a fresh gesture.
            if (!view.getTextSelectHandler().isSelecting()) {
                touch(MotionEvent.ACTION_UP, t[0], r.left + 2, r.top + 10);
            }
            return view.getTextSelectHandler().isSelecting();
        });
        // Dragging to left + 40 extends the selection 38 px to the right of the press.
        touch(MotionEvent.ACTION_MOVE, t[0], r.left + 40, r.top + 10);
        touch(MotionEvent.ACTION_UP, t[0], r.left + 40, r.top + 10);
        // Kept to compare with the saved note's content.
        String selected = view.getTextSelectHandler().getSelectedText();
        // 选区菜单的“笔记”，写下批注后确定
        ((ViewGroup) shadowOf(App.getInstance()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("好句");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DigestManager digests = DigestManager.getInstance(App.getInstance());
        // A server id shows the note was uploaded, not only stored locally.
        Wait.until(() -> digests.getDigestsByContent("10001", "1006").size() == 1
                && digests.getDigestsByContent("10001", "1006").get(0).getServerId() != null);
        BookDigests note = digests.getDigestsByContent("10001", "1006").get(0);
        assertEquals(selected, note.getContent());
        assertEquals("好句", note.getMsg());
    }

    @Test
    public void aChargeableChapterIsRefusedUnpaidAndOpensOnceOrdered() throws Exception {
        login();
        ReadView view = openFromDetail();
        // 音量键翻到第二章（收费章）：联通答需订购，阅读页转到订购页
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Intent[] pay = new Intent[1];
        drawUntil(() -> (pay[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(UnicomPayActivity.class.getName(), pay[0].getComponent().getClassName());
        // The chargeable chapter's text must not show before it is ordered.
        assertFalse(view.getCurPageContent(), view.getCurPageContent().contains("蓝布衫"));
        UnicomPayActivity payScreen = Robolectric.buildActivity(UnicomPayActivity.class, pay[0]).setup().get();
        payScreen.findViewById(R.id.tv_unicom_pay).performClick();
        // While unpaid, the order fails with this toast.
        Wait.until(() -> "订购失败".equals(ShadowToast.getTextOfLatestToast()));
        server.setPaid(true);
        payScreen.findViewById(R.id.tv_unicom_pay).performClick();
        // A successful order closes the pay screen.
        Wait.until(payScreen::isFinishing);
        // The reader then shows chapter index 1 with its text.
        drawUntil(() -> view.getCurChapterIndex() == 1 && view.getCurPageContent().contains("蓝布衫"));
    }
}
