/*
 * Shows a five-entry ranking for one channel and purchase type, fetched over HTTP. newInstance
 * packs both values into the arguments, onCreate copies them into fields, and onViewCreated hides
 * the first row and then calls registerReceivers. The request URL ends with those two values, so
 * onCreate must have run first. The response callback fills up to five rows and keeps the list in
 * mBookList, which onClick indexes by row to open EbookInfoActivity for the matching bookId.
 * setIconByPurchaseType picks one reward icon from mPurchaseType, and every filled row gets that
 * same icon.
 */
package com.quavivex.android.ILYReader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.EbookInfoActivity;
import com.quavivex.android.ILYReader.base.BaseFragment;
import com.quavivex.android.ILYReader.base.FieldOption;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class DaShangBangFragment extends BaseFragment {

    /**
     * Read from the arguments set by newInstance, so every instance keeps its own channel.
     */
    private String mChannelId;

    /**
     * Appended as the last path segment of the request URL, and compared against "1", "2" and "3"
     * in setIconByPurchaseType to choose the row icon.
     */
    private String mPurchaseType;

    /**
     * None of the view fields below is assigned in this class, yet onViewCreated and the response
     * callback use them directly, so they must be populated by the time onViewCreated runs.
     */
    @FieldOption(clickable = true)
    private LinearLayout ll_rank_book1;
    @FieldOption
    private ImageView iv_rank_book1;
    @FieldOption
    private TextView tv_rank_book1_name;
    @FieldOption
    private TextView tv_rank_book1_des;
    @FieldOption
    private TextView tv_rank_book1_read_num;
    @FieldOption
    private RatingBar rank_book1_rating;
    @FieldOption
    private ImageView iv_bangdan_book1;
    @FieldOption
    private TextView tv_bangdan_book1;

    @FieldOption(clickable = true)
    private RelativeLayout rl_rank_book2;
    @FieldOption
    private TextView tv_rank_book2;
    @FieldOption
    private TextView tv_des_book2;
    @FieldOption
    private ImageView iv_bangdan_book2;
    @FieldOption
    private TextView tv_bangdan_book2;

    @FieldOption(clickable = true)
    private RelativeLayout rl_rank_book3;
    @FieldOption
    private TextView tv_rank_book3;
    @FieldOption
    private TextView tv_des_book3;
    @FieldOption
    private ImageView iv_bangdan_book3;
    @FieldOption
    private TextView tv_bangdan_book3;

    @FieldOption(clickable = true)
    private RelativeLayout rl_rank_book4;
    @FieldOption
    private TextView tv_rank_book4;
    @FieldOption
    private TextView tv_des_book4;
    @FieldOption
    private ImageView iv_bangdan_book4;
    @FieldOption
    private TextView tv_bangdan_book4;

    @FieldOption(clickable = true)
    private RelativeLayout rl_rank_book5;
    @FieldOption
    private TextView tv_rank_book5;
    @FieldOption
    private TextView tv_des_book5;
    @FieldOption
    private ImageView iv_bangdan_book5;
    @FieldOption
    private TextView tv_bangdan_book5;

    /**
     * Holds the last non-empty response, and onClick reads indices 0 to 4 of it. It stays null
     * until a response with at least one book arrives.
     */
    private List<BookInfo> mBookList;

    /**
     * Stores both values in the argument Bundle, which onCreate reads back into mChannelId and
     * mPurchaseType.
     */
    public static DaShangBangFragment newInstance(String channelId,
                                                  String purchaseType) {
        DaShangBangFragment fragment = new DaShangBangFragment();
        Bundle args = new Bundle();
        args.putString("channelId", channelId);
        args.putString("purchaseType", purchaseType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments both fields stay null, and string concatenation then puts the text
        // "null" into each of the two URL segments.
        if (getArguments() != null) {
            mChannelId = getArguments().getString("channelId");
            mPurchaseType = getArguments().getString("purchaseType");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first row starts hidden, and only a response carrying at least one book makes it
        // visible again.
        ll_rank_book1.setVisibility(View.GONE);

        registerReceivers();

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.itemlayout_dashang_fragment;
    }

    @Override
    public void onClick(View v) {
        // Each clickable row maps to the same position in mBookList, from row 1 at index 0 through
        // row 5 at index 4.
        switch (v.getId()) {
            case R.id.ll_rank_book1:
                EbookInfoActivity.start(mContext, mBookList.get(0).bookId);
                break;
            case R.id.rl_rank_book2:
                EbookInfoActivity.start(mContext, mBookList.get(1).bookId);
                break;
            case R.id.rl_rank_book3:
                EbookInfoActivity.start(mContext, mBookList.get(2).bookId);
                break;
            case R.id.rl_rank_book4:
                EbookInfoActivity.start(mContext, mBookList.get(3).bookId);
                break;
            case R.id.rl_rank_book5:
                EbookInfoActivity.start(mContext, mBookList.get(4).bookId);
                break;
            default:
                break;
        }
    }

    private void registerReceivers() {

        // Requests start 0 and count 5, which matches the five rows the callback can fill.
        OkHttpUtils.get("http://api.example/reader/book/type/rewardList/1/" + mChannelId + "/" + mPurchaseType)
                .params("start", "0")
                .params("count", "5")
                .execute(new JsonCallback<List<BookInfo>>(new TypeToken<List<BookInfo>>() {
                }.getType()) {
                    @Override
                    public void onResponse(boolean isFromCache, List<BookInfo> bookInfos, Request request, @Nullable Response response) {
                        // A null or empty list skips the loop and leaves mBookList as it was.
                        if (bookInfos != null && bookInfos.size() > 0) {
                            mBookList = bookInfos;
                            // Indices past 4 match no branch and are ignored. With fewer than five
                            // books, the later rows are not touched by this loop.
                            for (int i = 0; i < bookInfos.size(); i++) {
                                BookInfo info = bookInfos.get(i);
                                if (i == 0) {
                                    ll_rank_book1.setVisibility(View.VISIBLE);
                                    tv_rank_book1_name.setText(info.bookName);
                                    tv_rank_book1_des.setText(info.introduce);
                                    // Appends the 人阅读 suffix directly to the reader count, with no
                                    // separator.
                                    tv_rank_book1_read_num.setText(String.valueOf(info.readerCount) + "人阅读");
                                    ImageLoader.getInstance().displayImage(mContext, info.coverPath, iv_rank_book1);
                                    // Casting before dividing keeps the half, so a starLevel of 7
                                    // gives a rating of 3.5.
                                    rank_book1_rating.setRating((float) info.starLevel / 2);
                                    tv_bangdan_book1.setText(String.valueOf(info.rewardValue));
                                    setIconByPurchaseType(iv_bangdan_book1);
                                } else if (i == 1) {
                                    rl_rank_book2.setVisibility(View.VISIBLE);
                                    tv_rank_book2.setText(info.bookName);
                                    tv_des_book2.setText(info.introduce);
                                    tv_bangdan_book2.setText(String.valueOf(info.rewardValue));
                                    setIconByPurchaseType(iv_bangdan_book2);
                                } else if (i == 2) {
                                    rl_rank_book3.setVisibility(View.VISIBLE);
                                    tv_rank_book3.setText(info.bookName);
                                    tv_des_book3.setText(info.introduce);
                                    tv_bangdan_book3.setText(String.valueOf(info.rewardValue));
                                    setIconByPurchaseType(iv_bangdan_book3);
                                } else if (i == 3) {
                                    rl_rank_book4.setVisibility(View.VISIBLE);
                                    tv_rank_book4.setText(info.bookName);
                                    tv_des_book4.setText(info.introduce);
                                    tv_bangdan_book4.setText(String.valueOf(info.rewardValue));
                                    setIconByPurchaseType(iv_bangdan_book4);
                                } else if (i == 4) {
                                    rl_rank_book5.setVisibility(View.VISIBLE);
                                    tv_rank_book5.setText(info.bookName);
                                    tv_des_book5.setText(info.introduce);
                                    tv_bangdan_book5.setText(String.valueOf(info.rewardValue));
                                    setIconByPurchaseType(iv_bangdan_book5);
                                }
                            }
                        } else {
                            // Hides the first row again, which undoes a row shown by an earlier
                            // response.
                            ll_rank_book1.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Any mPurchaseType other than "1", "2" or "3", including null, matches no branch and leaves
     * the view's current image in place.
     */
    private void setIconByPurchaseType(ImageView view) {
        if ("1".equals(mPurchaseType)) {
            view.setImageResource(R.drawable.icon_dashang);
        } else if ("2".equals(mPurchaseType)) {
            view.setImageResource(R.drawable.icon_yuepiao);
        } else if ("3".equals(mPurchaseType)) {
            view.setImageResource(R.drawable.icon_xianhua);
        }
    }
}
