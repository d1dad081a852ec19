/*
 * Loads a book's ad rules from the server and keeps one normal ad and one reward ad, plays reward
 * videos through the ad SDK, and posts ad clicks. fetchAdReward fills a static code id shared by
 * every instance. fetchRuleAds stores the reward listener and reward ad that showRewardVideo later
 * reports with. If there is no code id or the video fails to load, the listener hears rewarded
 * false at once.
 */
package app.ads;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quavivex.android.ILYReader.bean.Ad;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;
import user.AccountManager;

/**
 * 广告：本书的广告位规则（普通广告与激励视频），激励视频的播放与点击上报
 */
public class AdManager {

    /** 普通广告位 */
    private static final int TYPE_NORMAL = 1;
    /** 激励视频广告位 */
    private static final int TYPE_REWARD = 2;

    private static final String AD_URL = "http://api.bookstore.example/reader/ad/";

    /** 激励视频的广告位id，由fetchAdReward取得；为空时不加载视频 */
    private static String rewardCodeId;

    /**
     * Replaced on each rules response and null until the first one arrives.
     */
    private Ad rewardAd;
    private RewardListener rewardListener;

    public interface RuleAdListener {
        void onAdsLoaded(Ad globalAd, Ad bookAd);
    }

    public interface RewardListener {
        void onRewardResult(Ad ad, boolean rewarded);
    }

    public AdManager(Activity activity) {
    }

    /** 取本书的广告位规则 */
    public void fetchRuleAds(Activity activity, String bookId, final RuleAdListener ruleAdListener, RewardListener rewardListener) {
        // The listener is stored before the request returns, so showRewardVideo can report with a
        // null or earlier rewardAd.
        this.rewardListener = rewardListener;
        OkHttpUtils.get(AD_URL + "rules")
                .params("bookId", bookId)
                .params("userId", AccountManager.getInstance().getSavedUserId())
                .execute(new JsonCallback<ArrayList<Ad>>(new TypeToken<ArrayList<Ad>>() {
                }.getType()) {
                    @Override
                    public void onResponse(boolean isFromCache, ArrayList<Ad> ads, Request request, @Nullable Response response) {
                        // When several ads share a type, the last one in the list wins, and other
                        // types are ignored. For example, types [1, 2, 1] keep the third ad as the
                        // normal ad.
                        Ad normalAd = null;
                        rewardAd = null;
                        if (ads != null) {
                            for (Ad ad : ads) {
                                if (ad.getType() == TYPE_NORMAL) {
                                    normalAd = ad;
                                } else if (ad.getType() == TYPE_REWARD) {
                                    rewardAd = ad;
                                }
                            }
                        }
                        // This is called even when the response has no list, with both ads null.
                        ruleAdListener.onAdsLoaded(normalAd, rewardAd);
                    }
                });
    }

    /** 播放激励视频，关闭时把是否得到奖励交给RewardListener */
    public void showRewardVideo(final Activity activity) {
        // Covers both a null code id, before fetchAdReward has answered, and an empty one.
        if (TextUtils.isEmpty(rewardCodeId)) {
            if (rewardListener != null) {
                rewardListener.onRewardResult(rewardAd, false);
            }
            return;
        }
        TTAdSdk.createAdNative(activity).loadRewardVideoAd(rewardCodeId, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                if (rewardListener != null) {
                    rewardListener.onRewardResult(rewardAd, false);
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    // This flag is per video and stays false until the verify callback, so closing
                    // before verification reports no reward.
                    private boolean rewarded;

                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        rewarded = rewardVerify;
                    }

                    @Override
                    public void onAdClose() {
                        if (rewardListener != null) {
                            rewardListener.onRewardResult(rewardAd, rewarded);
                        }
                    }
                });
                // The video is shown as soon as it loads, in the activity passed to
                // showRewardVideo.
                ad.showRewardVideoAd(activity);
            }
        });
    }

    /** 取激励视频的广告位 */
    public static void fetchAdReward() {
        OkHttpUtils.get(AD_URL + "rewardConfig").execute(new JsonCallback<JsonObject>(JsonObject.class) {
            @Override
            public void onResponse(boolean isFromCache, JsonObject config, Request request, @Nullable Response response) {
                // A response without codeId keeps the earlier value.
                if (config != null && config.has("codeId")) {
                    rewardCodeId = config.get("codeId").getAsString();
                }
            }
        });
    }

    /** 上报广告点击 */
    public static void reportAdClick(int adId, String source, int type) {
        // All parameters are sent as strings. The response body is ignored.
        OkHttpUtils.post(AD_URL + "click")
                .params("adId", String.valueOf(adId))
                .params("source", source)
                .params("type", String.valueOf(type))
                .params("userId", AccountManager.getInstance().getSavedUserId())
                .execute(new JsonCallback<String>(String.class) {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                    }
                });
    }
}
