package com.quavivex.android.ILYReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.google.gson.reflect.TypeToken;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.MainRecommendInfo;
import com.quavivex.android.ILYReader.bean.YuebiBuyResult;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okhttp3.Response;

import bookmark.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.util.SignUtils;
import server.StubServer;
import user.AccountManager;

/** The app's requests reach the server stand-in through the one setting and parse into its beans. */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {
    private StubServer server;

    @Before
    public void startServer() {
        // no account an earlier test class left
        Singletons.reset();
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        AccountManager.getInstance().clearAccount();
        server.stop();
    }

    /** Runs the request with the app's JsonCallback and waits (bounded) for the parsed answer. */
    private static <T> T answer(BaseRequest<?> request, Type type) throws InterruptedException {
        AtomicReference<T> result = new AtomicReference<>();
        request.execute(new JsonCallback<T>(type) {
            @Override
            public void onResponse(boolean isFromCache, T t, Request req, Response response) {
                result.set(t);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null) {
            if (System.currentTimeMillis() > end) {
                fail("no answer");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return result.get();
    }

    @Test
    public void mallListAndBookDetailParseIntoTheBeans() throws Exception {
        List<MainRecommendInfo> modules = answer(OkHttpUtils.get(
                "http://api.bookstore.example/reader/bookRecommend/listBooks/platform/1/module/1?start=0&count=12"),
                new TypeToken<List<MainRecommendInfo>>() {}.getType());
        assertEquals("主编力荐", modules.get(0).name);
        assertEquals("星海信使", modules.get(0).bookList.get(0).bookName);

        BookInfo book = answer(OkHttpUtils.get("http://api.bookstore.example/reader/book/1002").params("userId", "10001"), BookInfo.class);
        assertEquals(1, book.feeType);
        assertEquals(10, book.priceCoin);
        assertFalse(book.isOrder);
    }

    @Test
    public void loginAnswersWithTheDataAccount() throws Exception {
        Account account = answer(OkHttpUtils.post("https://api.books.example/reader/login")
                        .params("account", "13800000001").params("password", SignUtils.encrypt("123456")), Account.class);
        AccountManager.getInstance().saveAccount(account);

        assertEquals("10001", AccountManager.getInstance().getSavedUserId());
        assertEquals(120, AccountManager.getInstance().getAccount().getIntBalance());
    }

    @Test
    public void buyIsRefusedUnlessTheTestPays() throws Exception {
        YuebiBuyResult refused = answer(OkHttpUtils.post("http://api.bookstore.example/reader/pay/leCoin/buy")
                        .params("userId", "10001").params("bookId", "1003").params("lecoins", "150"), YuebiBuyResult.class);
        assertEquals(1, refused.code);
        assertFalse(refused.isPayed);
        assertEquals(120, refused.deductionCoins);

        server.setPaid(true);
        YuebiBuyResult paid = answer(OkHttpUtils.post("http://api.bookstore.example/reader/pay/leCoin/buy")
                        .params("userId", "10001").params("bookId", "1003").params("lecoins", "100"), YuebiBuyResult.class);
        assertEquals(0, paid.code);
        assertEquals(20, paid.deductionCoins);
        BookInfo book = answer(OkHttpUtils.get("http://api.bookstore.example/reader/book/1003").params("userId", "10001"), BookInfo.class);
        assertTrue(book.isOrder);
        assertNotNull(book.coverPath);
    }
}
