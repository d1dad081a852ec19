/*
 * Shows one of two book lists for a channel, chosen by the int type passed to newInstance.
 * onCreate reads channelId and type from the arguments, and both getLayoutResId and onViewCreated
 * branch on mType, so that read must happen before either runs. Type 1 uses the ranking layout and
 * hides its title, first row and read button; registerReceivers then fetches the reader list into
 * mDianJiBookList. Any other type calls loadUpdateList, which fetches the update list into
 * mZuiJinBookList. onClick maps each row id to an index in the list behind it and opens
 * EbookInfoActivity with that bookId.
 */
package com.quavivex.android.ILYReader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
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

import app.util.DateUtil;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class DianjiBangFragment extends BaseFragment {

    /**
     * Read from the arguments set by newInstance, so every instance keeps its own channel.
     */
    private String mChannelId;

    /**
     * A value of 1 selects the reader ranking and any other value loads the update list, but
     * getLayoutResId returns a layout only for 1 and 2.
     */
    private int mType;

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

    @FieldOption(clickable = true)
    private RelativeLayout rl_rank_book2;
    @FieldOption
    private TextView tv_rank_book2;
    @FieldOption
    private TextView tv_des_book2;

    @FieldOption(clickable = true)
    private RelativeLayout rl_rank_book3;
    @FieldOption
    private TextView tv_rank_book3;
    @FieldOption
    private TextView tv_des_book3;

    @FieldOption(clickable = true)
    private RelativeLayout rl_rank_book4;
    @FieldOption
    private TextView tv_rank_book4;
    @FieldOption
    private TextView tv_des_book4;

    @FieldOption(clickable = true)
    private RelativeLayout rl_rank_book5;
    @FieldOption
    private TextView tv_rank_book5;
    @FieldOption
    private TextView tv_des_book5;

    /**
     * Hidden for type 1 in onViewCreated and not touched anywhere else here.
     */
    @FieldOption
    private Button btn_readBook;

    /**
     * Filled only by registerReceivers, so it stays null for any type other than 1. onClick reads
     * indices 0 to 4 of it for the ll_rank and rl_rank ids.
     */
    private List<BookInfo> mDianJiBookList;
    /**
     * Filled only by loadUpdateList, so it stays null when mType is 1. onClick reads indices 0 to
     * 4 of it for the ll_book5 to ll_book9 ids.
     */
    private List<BookInfo> mZuiJinBookList;

    //最近更新列表
    @FieldOption(clickable = true)
    private LinearLayout ll_book5;
    @FieldOption(clickable = true)
    private RelativeLayout ll_book6;
    @FieldOption(clickable = true)
    private RelativeLayout ll_book7;
    @FieldOption(clickable = true)
    private RelativeLayout ll_book8;
    @FieldOption(clickable = true)
    private RelativeLayout ll_book9;

    /**
     * Dividers that loadUpdateList makes visible together with the row of the same number.
     */
    @FieldOption
    private View line_book5;
    @FieldOption
    private View line_book6;
    @FieldOption
    private View line_book7;
    @FieldOption
    private View line_book8;
    @FieldOption
    private View line_book9;


    @FieldOption
    private ImageView iv_book5;
    @FieldOption
    private TextView tv_book5_name;
    @FieldOption
    private TextView tv_book5_des;
    @FieldOption
    private TextView book5_updatetime;
    @FieldOption
    private RatingBar book5_rating;
    @FieldOption
    private TextView book5_read_num;

    @FieldOption
    private TextView tv_book6_type;
    @FieldOption
    private TextView tv_book6_name;
    @FieldOption
    private TextView book6_updatetime;

    @FieldOption
    private TextView tv_book7_type;
    @FieldOption
    private TextView tv_book7_name;
    @FieldOption
    private TextView book7_updatetime;

    @FieldOption
    private TextView tv_book8_type;
    @FieldOption
    private TextView tv_book8_name;
    @FieldOption
    private TextView book8_updatetime;

    @FieldOption
    private TextView tv_book9_type;
    @FieldOption
    private TextView tv_book9_name;
    @FieldOption
    private TextView book9_updatetime;

    @FieldOption
    private TextView tv_rank_name;

    /**
     * Packs the channel id and type into the arguments Bundle for onCreate to read back.
     */
    public static DianjiBangFragment newInstance(String channelId, int type) {
        DianjiBangFragment fragment = new DianjiBangFragment();
        Bundle args = new Bundle();
        args.putString("channelId", channelId);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mChannelId stays null and mType stays 0. getLayoutResId then returns
        // 0, and onViewCreated sends that case to loadUpdateList.
        if (getArguments() != null) {
            mChannelId = getArguments().getString("channelId");
            mType = getArguments().getInt("type");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // For the ranking, the title, first row and read button start hidden. The callback later
        // reveals the first row once books arrive, while the title and button stay hidden.
        if (mType == 1) {
            tv_rank_name.setVisibility(View.GONE);
            ll_rank_book1.setVisibility(View.GONE);
            btn_readBook.setVisibility(View.GONE);
            registerReceivers();
        } else {
            // Reached for every type other than 1, not only for 2.
            loadUpdateList();
        }

    }

    @Override
    protected int getLayoutResId() {
        // Depends on mType, so the arguments must already be read when this is called. Values
        // other than 1 or 2 return 0 rather than a layout id.
        if (mType == 1) {
            return R.layout.itemlayout_rank_detail;
        } else if (mType == 2) {
            return R.layout.itemlayout_zuijin_fragment;
        }

        return 0;
    }

    @Override
    public void onClick(View v) {
        // Two separate groups of ids: the rank ids index mDianJiBookList and the ll_book ids index
        // mZuiJinBookList. Each group maps its five rows, in order, to indices 0 through 4.
        switch (v.getId()) {
            case R.id.ll_rank_book1:
                EbookInfoActivity.start(mContext, mDianJiBookList.get(0).bookId);
                break;
            case R.id.rl_rank_book2:
                EbookInfoActivity.start(mContext, mDianJiBookList.get(1).bookId);
                break;
            case R.id.rl_rank_book3:
                EbookInfoActivity.start(mContext, mDianJiBookList.get(2).bookId);
                break;
            case R.id.rl_rank_book4:
                EbookInfoActivity.start(mContext, mDianJiBookList.get(3).bookId);
                break;
            case R.id.rl_rank_book5:
                EbookInfoActivity.start(mContext, mDianJiBookList.get(4).bookId);
                break;
            case R.id.ll_book5:
                EbookInfoActivity.start(mContext, mZuiJinBookList.get(0).bookId);
                break;
            case R.id.ll_book6:
                EbookInfoActivity.start(mContext, mZuiJinBookList.get(1).bookId);
                break;
            case R.id.ll_book7:
                EbookInfoActivity.start(mContext, mZuiJinBookList.get(2).bookId);
                break;
            case R.id.ll_book8:
                EbookInfoActivity.start(mContext, mZuiJinBookList.get(3).bookId);
                break;
            case R.id.ll_book9:
                EbookInfoActivity.start(mContext, mZuiJinBookList.get(4).bookId);
                break;
            default:
                break;
        }
    }

    private void registerReceivers() {

        // The URL carries only the channel id, and start 0 with count 5 matches the five rows the
        // callback fills.
        OkHttpUtils.get("http://api.example/reader/book/type/readerList/1/" + mChannelId)
                .params("start", "0")
                .params("count", "5")
                .execute(new JsonCallback<List<BookInfo>>(new TypeToken<List<BookInfo>>() {
                }.getType()) {
                    @Override
                    public void onResponse(boolean isFromCache, List<BookInfo> bookInfos, Request request, @Nullable Response response) {
                        // A null or empty list hides the first row again and keeps any earlier
                        // mDianJiBookList.
                        if (bookInfos != null && bookInfos.size() > 0) {
                            mDianJiBookList = bookInfos;
                            // Books past index 4 match no branch and are ignored. Only the first
                            // row gets the cover, read count and rating; the others get just the
                            // name and introduction.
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
                                    // Dividing after the float cast keeps halves, so a starLevel
                                    // of 7 gives 3.5.
                                    rank_book1_rating.setRating((float) info.starLevel / 2);
                                } else if (i == 1) {
                                    rl_rank_book2.setVisibility(View.VISIBLE);
                                    tv_rank_book2.setText(info.bookName);
                                    tv_des_book2.setText(info.introduce);
                                } else if (i == 2) {
                                    rl_rank_book3.setVisibility(View.VISIBLE);
                                    tv_rank_book3.setText(info.bookName);
                                    tv_des_book3.setText(info.introduce);
                                } else if (i == 3) {
                                    rl_rank_book4.setVisibility(View.VISIBLE);
                                    tv_rank_book4.setText(info.bookName);
                                    tv_des_book4.setText(info.introduce);
                                } else if (i == 4) {
                                    rl_rank_book5.setVisibility(View.VISIBLE);
                                    tv_rank_book5.setText(info.bookName);
                                    tv_des_book5.setText(info.introduce);
                                }
                            }
                        } else {
                            ll_rank_book1.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Fills the five update rows from the same start-0, count-5 query on the updateList path.
     * Unlike registerReceivers it has no else branch, so a null or empty response changes no view
     * and keeps any earlier mZuiJinBookList.
     */
    private void loadUpdateList() {
        OkHttpUtils.get("http://api.example/reader/book/type/updateList/1/" + mChannelId)
                .params("start", "0")
                .params("count", "5")
                .execute(new JsonCallback<List<BookInfo>>(new TypeToken<List<BookInfo>>() {
                }.getType()) {
                    @Override
                    public void onResponse(boolean isFromCache, List<BookInfo> bookInfos, Request request, @Nullable Response response) {
                        if (bookInfos != null && bookInfos.size() > 0) {
                            mZuiJinBookList = bookInfos;
                            for (int i = 0; i < bookInfos.size(); i++) {
                                BookInfo info = bookInfos.get(i);
                                // The first update row is the detailed one, with cover, rating,
                                // read count and update time. Later rows show only book type, name
                                // and update time.
                                if (i == 0) {
                                    ll_book5.setVisibility(View.VISIBLE);
                                    line_book5.setVisibility(View.VISIBLE);
                                    tv_book5_name.setText(info.bookName);
                                    tv_book5_des.setText(info.introduce);
                                    ImageLoader.getInstance().displayImage(mContext, info.coverPath, iv_book5);
                                    // Divides by 2.0 before the cast and gives the same result as
                                    // the ranking rows, so a starLevel of 7 gives 3.5.
                                    book5_rating.setRating((float) (info.starLevel / 2.0));
                                    book5_read_num.setText(String.valueOf(info.readerCount) + "人阅读");
                                    book5_updatetime.setText(DateUtil.formatObject(info.updateTime, "yyyy-MM-dd HH:mm"));
                                } else if (i == 1) {
                                    ll_book6.setVisibility(View.VISIBLE);
                                    line_book6.setVisibility(View.VISIBLE);
                                    tv_book6_type.setText(info.bookType);
                                    tv_book6_name.setText(info.bookName);
                                    book6_updatetime.setText(DateUtil.formatObject(info.updateTime, "yyyy-MM-dd HH:mm"));
                                } else if (i == 2) {
                                    ll_book7.setVisibility(View.VISIBLE);
                                    line_book7.setVisibility(View.VISIBLE);
                                    tv_book7_type.setText(info.bookType);
                                    tv_book7_name.setText(info.bookName);
                                    book7_updatetime.setText(DateUtil.formatObject(info.updateTime, "yyyy-MM-dd HH:mm"));
                                } else if (i == 3) {
                                    ll_book8.setVisibility(View.VISIBLE);
                                    line_book8.setVisibility(View.VISIBLE);
                                    tv_book8_type.setText(info.bookType);
                                    tv_book8_name.setText(info.bookName);
                                    book8_updatetime.setText(DateUtil.formatObject(info.updateTime, "yyyy-MM-dd HH:mm"));
                                } else if (i == 4) {
                                    ll_book9.setVisibility(View.VISIBLE);
                                    line_book9.setVisibility(View.VISIBLE);
                                    tv_book9_type.setText(info.bookType);
                                    tv_book9_name.setText(info.bookName);
                                    book9_updatetime.setText(DateUtil.formatObject(info.updateTime, "yyyy-MM-dd HH:mm"));
                                }
                            }
                        }
                    }
                });

    }

    /**
     * Looks the view up on mContext and returns early when no view has that id. Otherwise it
     * attaches a listener that opens EbookInfoActivity for the given bookId directly, bypassing
     * the index lookup in onClick.
     */
    private void bindBookClick(int viewId, final int bookId) {

        if (mContext.findViewById(viewId) == null) {
            return;
        }

        mContext.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EbookInfoActivity.start(mContext, bookId);
            }
        });
    }
}
