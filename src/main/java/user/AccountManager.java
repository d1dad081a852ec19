/*
 * Holds the active user's Account in a static field and in preferences, restoring it from the
 * saved user id when the single instance is built. Account data is fetched, uploaded and scored
 * over HTTP, and the callbacks save any returned account and report the outcome as broadcast
 * intents. All methods share the static account and appContext fields. appContext is set only in
 * the constructor, so getInstance must run before the static broadcastAccountUpdate or any
 * preference call.
 */
package user;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.ResultBean;
import com.quavivex.android.ILYReader.bean.ScoreResult;
import com.quavivex.android.ILYReader.bean.UserPhotoBean;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import app.util.DateUtil;
import app.util.JsonBean;
import app.util.PreferenceUtils;
import app.util.SignUtils;

import java.io.File;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 帐户管理器
 */
public class AccountManager {

    /**
     * sp中存放的activeUserId保存的key
     */
    public static String userIdKey = "active_user_id";
    /**
     * sp中存放的Account保存的key
     */
    public static String accountKey = "active_account";

    /**
     * Preference key under which saveAdSplashId stores the splash ad id.
     */
    public static String adSplashIdKey = "ad_splash_id";
    /**
     * Static, yet assigned through the constructor; it stays null until getInstance has built the
     * instance.
     */
    private static Context appContext;
    /**
     * Shared in-memory account, read first by getSavedUserId and loadAccount before they fall back
     * to preferences.
     */
    private static Account account;

    private static AccountManager instance;

    private AccountManager() {
    }

    /**
     * Checks for null twice, the second time under the class lock, so concurrent first callers
     * create only one instance, built from the App context.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager(App.getInstance());
                }
            }
        }
        return instance;
    }

    private AccountManager(Context appContext) {
        // Keeps the application context, not the caller's, because it is stored statically and
        // used for preferences and broadcasts.
        this.appContext = appContext.getApplicationContext();
        // At first construction account is normally null, so this reads the id from preferences,
        // and the account JSON is then parsed.
        String savedUserId = getSavedUserId();
        if (!TextUtils.isEmpty(savedUserId)) {
            account = loadAccount(savedUserId);
        }
    }

    /**
     * 保存帐户内容
     *
     * @param account
     */
    public void saveAccount(Account account) {
        // Memory is updated before preferences, so getSavedUserId sees the new id at once; account
        // must be non-null, since its user id is read.
        this.account = account;
        PreferenceUtils.putPreference(appContext, accountKey, JsonBean.toJson(account));
        PreferenceUtils.putPreference(appContext, userIdKey, account.getUserId());
    }

    /**
     * 完全清除帐号缓存和内存数据
     */
    public void clearAccount() {
        // Both keys and memory are cleared, so afterwards isLoggedIn is false and getSavedUserId
        // returns null.
        PreferenceUtils.removePreference(appContext, userIdKey);
        PreferenceUtils.removePreference(appContext, accountKey);
        account = null;
    }

    public boolean isLoggedIn() {
        // Login state depends only on a non-empty user id, from memory or preferences, not on the
        // stored account JSON.
        return !TextUtils.isEmpty(getSavedUserId());
    }

    public Account getAccount() {
        return account;
    }

    /**
     * 优先从static变量中取,否则从缓存中取
     * 若缓存中也没有,则返回null
     *
     * @return
     */
    public String getSavedUserId() {
        // Memory wins; a null or empty id there falls through to preferences, and an empty stored
        // id becomes null.
        String userId = account != null ? account.getUserId() : null;
        if (TextUtils.isEmpty(userId)) {
            userId = (String) PreferenceUtils.getPreference(
                    appContext, userIdKey, "");
            if (TextUtils.isEmpty(userId)) {
                return null;
            }
        }
        return userId;
    }

    /**
     * 优先从static变量取,否则从缓存取
     * 若没有缓存,则返回null
     *
     * @return
     */
    public Account loadAccount(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        // The memory account is returned only when its id matches.
        if (account != null && account.getUserId().equals(userId)) {
            return account;
        }
        // Preferences hold one account under accountKey, so the parsed JSON is returned without
        // comparing its id to userId.
        String json = (String) PreferenceUtils.getPreference(appContext, accountKey, "");
        if (!TextUtils.isEmpty(json)) {
            return JsonBean.parseObject(json, Account.class);
        }
        return null;
    }

    /**
     * 刷新帐户
     */
    public void refreshAccount(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // GET with the default authorization header; a non-null account is saved and broadcast
        // with result 1, and a null one produces no broadcast.
        OkHttpUtils.get("http://i.reader.example/app/user/" + userId)
                .headers("authorization", "default")
                .execute(new JsonCallback<Account>(Account.class) {

                    @Override
                    public void onResponse(boolean isFromCache, Account account, Request request,
                                           @Nullable Response response) {
                        handleResponse(isFromCache, account, request, response);
                    }

                    public void handleResponse(boolean isFromCache, Account account, Request request,
                                               @Nullable Response response) {
                        if (account != null) {
                            saveAccount(account);
                            broadcastAccountUpdate(account, 1);
                        }
                    }
                });
    }

    /**
     * 一段时间后,检查账户信息
     * 刷新多次,直到信息变化
     *
     * @param userId
     * @param time   刷新前的余额,余额变化后停止刷新
     */
    public void refreshUserDelayed(final String userId, final int time) {

        // Waits 2000 ms on the main handler before polling, with time passed on as the balance to
        // compare.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                fetchAccountWithRetry("http://i.reader.example/app/user/" + userId, time, 0);
            }
        };
        App.getMainHandler().postDelayed(runnable, 2000L);
    }

    private void fetchAccountWithRetry(final String url, final int balance, final int tryCount) {
        // Allows the calls with tryCount 0 and 1 only, so at most two requests are made; e.g.
        // balance 100 answered with 100 twice stops silently.
        if (tryCount >= 2) {
            return;
        }
        JsonCallback<Account> callback = new JsonCallback<Account>(Account.class) {
            @Override
            public void onResponse(boolean isFromCache, Account account, Request request, Response response) {
                handleResponse(isFromCache, account, request, response);
            }

            public void handleResponse(boolean isFromCache, Account account, Request request, Response response) {
                // A null account or an unchanged balance retries at once, with no delay; only a
                // changed balance saves and broadcasts result 1.
                if (account != null && account.getIntBalance() != balance) {
                    saveAccount(account);
                    broadcastAccountUpdate(account, 1);
                } else {
                    fetchAccountWithRetry(url, balance, tryCount + 1);
                }
            }
        };
        // Only onResponse is overridden here, so retries follow responses, not failures handled by
        // onError.
        OkHttpUtils.get(url)
                .headers("authorization", "default")
                .execute(callback);
    }

    public void uploadIcon(String userId, String filePath, JsonCallback<UserPhotoBean> callback) {
        // A caller-supplied callback replaces this one, and then the account is neither updated
        // nor broadcast here.
        if (callback == null) {
            callback = new JsonCallback<UserPhotoBean>(UserPhotoBean.class) {

                @Override
                public void onResponse(boolean isFromCache, UserPhotoBean userPhotoBean, Request request,
                                       @Nullable Response response) {
                    handleResponse(isFromCache, userPhotoBean, request, response);
                }

                public void handleResponse(boolean isFromCache, UserPhotoBean userPhotoBean, Request request,
                                           @Nullable Response response) {
                    if (userPhotoBean != null) {
                        // A returned photo URL is written into the shared account, which must be
                        // non-null, then saved; a null URL broadcasts 0, and a null bean
                        // broadcasts nothing.
                        if (userPhotoBean.photoUrl != null) {
                            account.setPhotoUrl(userPhotoBean.photoUrl);
                            saveAccount(account);
                            broadcastAccountUpdate(account, 1);
                        } else {
                            broadcastAccountUpdate(account, 0);
                        }
                    }
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response,
                                    @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    // A request error is reported as result 0.
                    broadcastAccountUpdate(account, 0);
                }
            };
        }
        // Multipart POST carrying the user id and the file at filePath.
        OkHttpUtils.post("http://i.reader.example/app/user/icon")
                .params("userId", userId)
                .params("file", new File(filePath))
                .execute(callback);
    }


    public void uploadAccountInfo(Account account, JsonCallback<ResultBean> callback) {
        // Copies only the reference, not the Account, so the anonymous callback can use it as a
        // final variable.
        final Account copy = account;
        if (callback == null) {
            callback = new JsonCallback<ResultBean>(ResultBean.class) {

                @Override
                public void onResponse(boolean isFromCache, ResultBean resultBean, Request request,
                                       @Nullable Response response) {
                    handleResponse(isFromCache, resultBean, request, response);
                }

                public void handleResponse(boolean isFromCache, ResultBean resultBean, Request request,
                                           @Nullable Response response) {
                    // A null result Boolean counts as failure; success broadcasts nothing here,
                    // and the later refreshAccount broadcasts 1 once the account comes back.
                    if (resultBean != null && resultBean.result != null && resultBean.result) {
                        refreshAccount(copy.getUserId());
                    } else {
                        broadcastAccountUpdate(copy, 0);
                    }
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response,
                                    @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    broadcastAccountUpdate(copy, 0);
                }
            };
        }
        // Fields are sent with a "map:" prefix; sex is appended to "" to turn the number into a
        // string.
        OkHttpUtils.post("http://i.reader.example/app/user/" + account.getUserId())
                .params("map:nickname", account.getNickname())
                .params("map:sex", account.getSex() + "")
                .params("map:photoUrl", account.getPhotoUrl())
                .params("map:location", account.getLocation())
                .headers("authorization", "default")
                .execute(callback);
    }


    /**
     * 上传积分
     */
    public void postScore(String userId, int ruleId, String scoreWay, String objectId) {
        // Builds a one-element JSON array by concatenation; userId and objectId go in unquoted,
        // while scoreWay and the current time are quoted.
        String scoreRecord = "[{\"userId\":" + userId + ",\"ruleId\":" + ruleId + ",\"scoreWay\":\"" + scoreWay
                + "\",\"objectId\":" + objectId + ",\"recordTime\":\""
                + DateUtil.formatNow("yyyy-MM-dd HH:mm:ss")
                + "\",\"recordStatus\":1}]";
        OkHttpUtils.post("http://i.reader.example/app/score/postscore")
                .params("userId", userId)
                .params("scorelist", scoreRecord)
                .params("authorcator", SignUtils.sign(userId + "YOUR_SCORE_SECRET_KEY", "YOUR_SCORE_SECRET_KEY"))
                .headers("authorization", "default")
                .execute(new JsonCallback<ScoreResult>(ScoreResult.class) {

                    @Override
                    public void onResponse(boolean isFromCache, ScoreResult scoreResult, Request request,
                                           @Nullable Response response) {
                        handleResponse(isFromCache, scoreResult, request, response);
                    }

                    public void handleResponse(boolean isFromCache, ScoreResult scoreResult, Request request,
                                               @Nullable Response response) {
                        // A non-null result refreshes the account, since the balance may have
                        // changed, and broadcasts 1 with the result; a null result does nothing.
                        if (scoreResult != null) {
                            refreshAccount(userId);
                            broadcastScoreResult(1, scoreResult);
                        }
                    }
                });
    }


    /**
     * Sends the UPLOAD_SCORE action with the success code and the ScoreResult as extras.
     */
    public void broadcastScoreResult(int result, ScoreResult scoreResult) {
        Intent intent = new Intent();
        intent.setAction("UPLOAD_SCORE");
        intent.putExtra("success", result);
        intent.putExtra("ScoreResult", scoreResult);
        appContext.sendBroadcast(intent);
    }


    /**
     * Static so callbacks can call it; receivers of update_info get only the success code (1 or 0
     * here), because account is not put in the intent.
     */
    public static void broadcastAccountUpdate(Account account, int result) {
        Intent intent = new Intent();
        intent.setAction("update_info");
        intent.putExtra("success", result);
        appContext.sendBroadcast(intent);
    }

    /**
     * Kept in memory only, so the value is lost with the process.
     */
    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Starts at 0, so isNotExpired is false until a future time is set.
     */
    private long expireTime;

    public boolean isNotExpired() {
        // E.g. setExpireTime(now + 60000) makes this true for about one minute.
        return expireTime > System.currentTimeMillis();
    }

    public void saveAdSplashId(String adSplashId) {
        // Null and empty ids are both saved as "", matching the default getAdSplashId returns when
        // nothing was saved.
        adSplashId = TextUtils.isEmpty(adSplashId) ? "" : adSplashId;
        PreferenceUtils.putPreference(appContext, adSplashIdKey, adSplashId);
    }

    public String getAdSplashId() {
        return (String) PreferenceUtils.getPreference(appContext, adSplashIdKey, "");
    }

}
