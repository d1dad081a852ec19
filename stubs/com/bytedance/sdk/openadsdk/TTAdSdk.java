// Stand-in for the ByteDance ad SDK: loads no ad (no code id) or one plain reward video that plays nothing and grants its reward when shown.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {
    private TTAdSdk() {
    }

    public static TTAdNative createAdNative(Context context) {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new TTAdNative() {
            @Override
            public void loadRewardVideoAd(String codeId, final RewardVideoAdListener listener) {
                // Any non-empty code id gives an ad here, while the real SDK asks its servers and
                // can fail for other reasons, such as having no ad to fill.
                if (codeId == null || codeId.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(20001, "no ad");
                        }
                    });
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRewardVideoAdLoad(new TTRewardVideoAd() {
                            private RewardAdInteractionListener l;

                            @Override
                            public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
                                l = listener;
                            }

                            @Override
                            public void showRewardVideoAd(Activity activity) {
                                // No video plays here: onAdShow, onRewardVerify with one "reward"
                                // and onAdClose all run in a single main-thread post, while the
                                // real SDK plays a full-screen video and reports the reward and
                                // close only as the user watches and dismisses it.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (l != null) {
                                            l.onAdShow();
                                            l.onRewardVerify(true, 1, "reward");
                                            l.onAdClose();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        };
    }
}
