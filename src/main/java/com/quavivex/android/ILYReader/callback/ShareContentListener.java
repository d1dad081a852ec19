/*
 * Parcelable share listener. On each share it posts a score for the saved user with the fixed
 * values 9 and "BOOK_COMMENT" plus the share channel. It holds no state, so writeToParcel writes
 * nothing, the Parcel constructor reads nothing and CREATOR builds an empty instance.
 */
package com.quavivex.android.ILYReader.callback;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavivex.android.thirdparty.ShareContentBean;
import com.umeng.socialize.bean.SHARE_MEDIA;

import user.AccountManager;

/**
 * 分享内容监听，获取回调后请求一下积分接口
 */
public class ShareContentListener implements ShareContentBean.ShareListener {
    @Override
    public void onShare(Context context, String shareChannel, SHARE_MEDIA share_media) {
        // The context and share media arguments are ignored; only the channel is passed on.
        AccountManager.getInstance().postScore(AccountManager.getInstance().getSavedUserId(),
                9, "BOOK_COMMENT", shareChannel);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public ShareContentListener() {
    }

    public ShareContentListener(Parcel in) {
    }

    public static Parcelable.Creator<ShareContentListener> CREATOR = new Parcelable.Creator<ShareContentListener>() {
        @Override
        public ShareContentListener createFromParcel(Parcel source) {
            return new ShareContentListener(source);
        }

        @Override
        public ShareContentListener[] newArray(int size) {
            return new ShareContentListener[size];
        }
    };
}
