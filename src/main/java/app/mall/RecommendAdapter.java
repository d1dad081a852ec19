/*
 * Binds the sections of one book-mall channel into a multi-type list. Each section type gets its
 * own layout, and each section's books are written into a fixed set of view slots. The constructor
 * maps eight view-type keys to layouts, and the seventh layout is picked by channel. convert
 * switches on the holder's view type and hands off to a binder helper. The ranking, reader-list
 * and recent-update sections fetch their books over HTTP on first bind and keep them in fields, so
 * later rebinds skip the request. Click listeners open a book's detail, a book list or the reader,
 * and a three-tab fragment pager is kept in step with its tab strip by bindTabSwitch.
 */
package app.mall;

import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.BookListActivity;
import com.quavivex.android.ILYReader.activity.EbookInfoActivity;
import com.quavivex.android.ILYReader.base.FragmentFrameLayout;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.MainRecommendInfo;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.reader.ReaderActivity;
import com.quavivex.android.ILYReader.reader.ReaderBook;
import com.quavivex.android.ILYReader.widget.gridviewpager.GridPagerItemAdapter;
import com.quavivex.android.ILYReader.widget.gridviewpager.MyGridViewPager;

import app.util.DateUtil;
import adapter.BaseViewHolder;
import adapter.MultiItemQuickAdapter;

import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class RecommendAdapter extends MultiItemQuickAdapter<MainRecommendInfo> {
    /**
     * View-type keys passed to addItemType and matched against helper.getItemViewType() in
     * convert; a value outside 11 to 18 falls to the default branch and binds nothing.
     */
    public static final int ITEM_ONE = 11;
    public static final int ITEM_TWO = 12;
    public static final int ITEM_THREE = 13;
    public static final int ITEM_FOUR = 14;
    public static final int ITEM_FIVE = 15;
    public static final int ITEM_SIX = 16;
    public static final int ITEM_SEVEN = 17;
    public static final int ITEM_EIGHT = 18;
    /**
     * Cache for the ranking section. It is null until the first non-empty response arrives, and
     * while it is null every bind of ITEM_FIVE sends a request. It is assigned only in the
     * loadRankBooks callback, so once set it is reused for every later bind.
     */
    private List<BookInfo> rankBooks;
    /**
     * Cache for the ITEM_SIX section, filled only by loadReaderListBooks on a non-empty response
     * and otherwise null.
     */
    private List<BookInfo> readerListBooks;
    /**
     * Cache for the ITEM_EIGHT section, filled only by loadUpdateBooks on a non-empty response.
     */
    private List<BookInfo> updateBooks;
    /**
     * Chooses the ITEM_SEVEN layout and container, and the ids built into every request URL. Only
     * the values 2, 3 and 4 have branches.
     */
    int channel;

    public RecommendAdapter(int channel) {
        // No initial list is passed, so rows come from data set on the adapter later.
        super(null);
        addItemType(ITEM_ONE, R.layout.itemlayout_mallchannel_one);
        addItemType(ITEM_TWO, R.layout.itemlayout_mallchannel_two);
        addItemType(ITEM_THREE, R.layout.itemlayout_mallchannel_three);
        addItemType(ITEM_FOUR, R.layout.itemlayout_mall_recommend);
        // ITEM_FIVE and ITEM_SIX share one layout because both are filled by bindRankBooks, which
        // writes the same view ids.
        addItemType(ITEM_FIVE, R.layout.itemlayout_rank_detail);
        addItemType(ITEM_SIX, R.layout.itemlayout_rank_detail);
        // ITEM_SEVEN gets a layout only for channels 2, 3 and 4, and convert looks up a matching
        // container id for each of them: ffl_boy, ffl_girl or ffl_publish.
        if (channel == 2) {
            addItemType(ITEM_SEVEN, R.layout.itemlayout_boy_fragment);
        } else if (channel == 3) {
            addItemType(ITEM_SEVEN, R.layout.itemlayout_girl_fragment);
        } else if (channel == 4) {
            addItemType(ITEM_SEVEN, R.layout.itemlayout_publish_fragment);
        }
        addItemType(ITEM_EIGHT, R.layout.itemlayout_zuijin_fragment);
        this.channel = channel;
    }


    @Override
    protected void convert(BaseViewHolder helper, final MainRecommendInfo item) {
        // Each case sets the section title from item.name first, then fills the body either from
        // the item's own bookList or, for ITEM_FIVE, ITEM_SIX and ITEM_EIGHT, from a cached or
        // freshly fetched list.
        switch (helper.getItemViewType()) {
            case ITEM_ONE:
                helper.setText(R.id.tv_recommend_title, item.name);
                // A null or empty bookList leaves the body slots as the layout defines them; only
                // the title is written.
                if (item.bookList != null && item.bookList.size() > 0) {
                    bindOneColumnBooks(helper, item.bookList);
                }
                break;
            case ITEM_TWO:
                helper.setText(R.id.tv_two_recommend_title, item.name);
                if (item.bookList != null && item.bookList.size() > 0) {
                    bindTwoColumnBooks(helper, item.bookList);
                    if ("".equals(item.name) || "".equals(item.name)) {
                        helper.setVisible(R.id.tv_two_recommend_more, true);
                    }
                    // The listener is attached on each bind with a non-empty list. It opens the
                    // book list for this section with the fixed mode 1 plus the section's id and
                    // name.
                    helper.setOnClickListener(R.id.tv_two_recommend_more, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BookListActivity.start(context, 1, item.id, item.name);
                        }
                    });
                }
                break;
            case ITEM_THREE:
                helper.setText(R.id.tv_recommend_title, item.name);
                if (item.bookList != null && item.bookList.size() > 0) {
                    bindCompactBooks(helper, item.bookList);
                }
                break;
            case ITEM_FOUR:
                helper.setText(R.id.tv_recommend_title, item.name);
                // The more link is hidden for this type; the listener attached below is bound
                // anyway.
                helper.setVisible(R.id.tv_recommend_more, false);
                if (item.bookList != null && item.bookList.size() > 0) {
                    bindBookPager(helper, item.bookList);
                    helper.setOnClickListener(R.id.tv_recommend_more, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BookListActivity.start(context, 1, item.id, item.name);
                        }
                    });
                }
                break;
            case ITEM_FIVE:
                helper.setText(R.id.tv_rank_name, item.name);
                // On the first bind the cache is null, so loadRankBooks fires. Its callback fills
                // the cache and binds into the holder captured when the request started. Later
                // binds take the cached branch without any request.
                if (rankBooks != null) {
                    bindRankBooks(helper, rankBooks);
                } else {
                    loadRankBooks(helper);
                }

                break;
            case ITEM_SIX:
                helper.setText(R.id.tv_rank_name, item.name);
                // Same cache-or-load pattern as ITEM_FIVE, using the reader-list cache and
                // request.
                if (readerListBooks != null) {
                    bindRankBooks(helper, readerListBooks);
                } else {
                    loadReaderListBooks(helper);
                }

                break;
            case ITEM_SEVEN:
                // The id chosen here for each channel is the same id that loadReaderListBooks and
                // loadUpdateBooks put into their URLs for that channel.
                String channelId = "";
                FragmentFrameLayout fragmentFrameLayout = null;
                if (channel == 2) {
                    channelId = "120000";
                    fragmentFrameLayout = helper.getView(R.id.ffl_boy);
                } else if (channel == 3) {
                    channelId = "130000";
                    fragmentFrameLayout = helper.getView(R.id.ffl_girl);
                } else if (channel == 4) {
                    channelId = "110000";
                    fragmentFrameLayout = helper.getView(R.id.ffl_publish);
                }
                helper.setText(R.id.tv_recommend_title, item.name);
                // The chosen container is aliased here and passed to bindTabSwitch for each of the
                // three tabs.
                final FragmentFrameLayout layout = fragmentFrameLayout;
                // A new RewardPagerAdapter is set on every bind, using the hosting activity's
                // support FragmentManager. The adapter's context must be an AppCompatActivity, or
                // this cast throws ClassCastException.
                fragmentFrameLayout.setFrameAdapter(new RewardPagerAdapter(((AppCompatActivity) context).getSupportFragmentManager(), channelId));
                // A position of -1 is handled as "nothing selected yet". The first bind selects
                // page 0 and resets the strip so the first tab is highlighted. A rebind reselects
                // the page already showing, so the user's tab choice is kept.
                if (fragmentFrameLayout.getCurrentPosition() == -1) {
                    fragmentFrameLayout.setCurrentItem(0);
                    helper.setVisible(R.id.view_dashang, true);
                    helper.setVisible(R.id.view_yuepiao, false);
                    helper.setVisible(R.id.view_xianhua, false);
                    helper.setTextColor(R.id.tv_dashang, context.getResources().getColor(R.color.color_60a9e7));
                    helper.setTextColor(R.id.tv_yuepiao, context.getResources().getColor(R.color.color_57606a));
                    helper.setTextColor(R.id.tv_xianhua, context.getResources().getColor(R.color.color_57606a));

                } else {
                    fragmentFrameLayout.setCurrentItem(fragmentFrameLayout.getCurrentPosition());
                }

                // The three tabs map to pages 0, 1 and 2 inside bindTabSwitch, which also
                // recolours the strip to match.
                bindTabSwitch(helper, R.id.fl_dashang, layout);
                bindTabSwitch(helper, R.id.fl_yuepiao, layout);
                bindTabSwitch(helper, R.id.fl_xianhua, layout);
                break;
            case ITEM_EIGHT:
                helper.setVisible(R.id.tv_rank_name, true);
                helper.setText(R.id.tv_rank_name, item.name);
                if (updateBooks != null) {
                    bindUpdateBooks(helper, updateBooks);
                } else {
                    loadUpdateBooks(helper);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The first book fills the large card: name, introduction, read count, cover, rating and read
     * button. Books two to five only fill title slots tv_one_book2 to tv_one_book5, and anything
     * past the fifth is ignored. The rating is starLevel halved, so a starLevel of 7 shows as 3.5.
     */
    private void bindOneColumnBooks(BaseViewHolder helper, List<BookInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            final BookInfo info = list.get(i);
            if (i == 0) {
                helper.setText(R.id.tv_one_book1_name, info.bookName);
                helper.setText(R.id.tv_one_book1_des, info.introduce);
                helper.setText(R.id.tv_one_book1_read_num, info.readerCount + "");
                ImageLoader.getInstance().loadImage(context, info.coverPath, helper.getView(R.id.iv_one_book1));
                helper.setRating(R.id.one_book1_rating, (float) (info.starLevel / 2.0));
                bindBookClick(helper, R.id.ll_one_book1, info.bookId);
                bindReadButton(helper, R.id.btn_readBook, info);
            } else if (i == 1) {
                bindBookTitle(helper, R.id.tv_one_book2, info);
                bindBookClick(helper, R.id.tv_one_book2, info.bookId);
            } else if (i == 2) {
                bindBookTitle(helper, R.id.tv_one_book3, info);
                bindBookClick(helper, R.id.tv_one_book3, info.bookId);
            } else if (i == 3) {
                bindBookTitle(helper, R.id.tv_one_book4, info);
                bindBookClick(helper, R.id.tv_one_book4, info.bookId);
            } else if (i == 4) {
                bindBookTitle(helper, R.id.tv_one_book5, info);
                bindBookClick(helper, R.id.tv_one_book5, info.bookId);
            }

        }
    }

    /**
     * The keyword is shown in place of the book name whenever it is non-null. Because only null is
     * tested, an empty keyword still replaces the name.
     */
    private void bindBookTitle(BaseViewHolder helper, int viewId, BookInfo info) {
        if (info.keyword != null) {
            helper.setText(viewId, info.keyword);
        } else {
            helper.setText(viewId, info.bookName);
        }
    }

    /**
     * Up to five books fill rows ll_two_book6 to ll_two_book10, and each filled row and its
     * divider are made visible. The fifth row has no divider to show. Only existing rows are made
     * visible, so a shorter list leaves the remaining rows in their layout state. The type label
     * is rewritten on the BookInfo itself before display.
     */
    private void bindTwoColumnBooks(BaseViewHolder helper, List<BookInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            BookInfo info = list.get(i);
            // 类型名最多保留两个字
            info.bookType = info.bookType.length() > 2 ? info.bookType.substring(0, 2) : info.bookType;
            // The type label is wrapped in brackets, so a truncated type "AB" shows as "[AB]".
            if (i == 0) {
                helper.getView(R.id.ll_two_book6).setVisibility(View.VISIBLE);
                helper.getView(R.id.line_two_book6).setVisibility(View.VISIBLE);
                helper.setText(R.id.tv_two_book6_type, "[" + info.bookType + "]");
                helper.setText(R.id.tv_two_book6_name, info.bookName);
                bindBookClick(helper, R.id.ll_two_book6, info.bookId);
            } else if (i == 1) {
                helper.getView(R.id.ll_two_book7).setVisibility(View.VISIBLE);
                helper.getView(R.id.line_two_book7).setVisibility(View.VISIBLE);
                helper.setText(R.id.tv_two_book7_type, "[" + info.bookType + "]");
                helper.setText(R.id.tv_two_book7_name, info.bookName);
                bindBookClick(helper, R.id.ll_two_book7, info.bookId);
            } else if (i == 2) {
                helper.getView(R.id.ll_two_book8).setVisibility(View.VISIBLE);
                helper.getView(R.id.line_two_book8).setVisibility(View.VISIBLE);
                helper.setText(R.id.tv_two_book8_type, "[" + info.bookType + "]");
                helper.setText(R.id.tv_two_book8_name, info.bookName);
                bindBookClick(helper, R.id.ll_two_book8, info.bookId);
            } else if (i == 3) {
                helper.getView(R.id.ll_two_book9).setVisibility(View.VISIBLE);
                helper.getView(R.id.line_two_book9).setVisibility(View.VISIBLE);
                helper.setText(R.id.tv_two_book9_type, "[" + info.bookType + "]");
                helper.setText(R.id.tv_two_book9_name, info.bookName);
                bindBookClick(helper, R.id.ll_two_book9, info.bookId);
            } else if (i == 4) {
                helper.getView(R.id.ll_two_book10).setVisibility(View.VISIBLE);
                helper.setText(R.id.tv_two_book10_type, "[" + info.bookType + "]");
                helper.setText(R.id.tv_two_book10_name, info.bookName);
                bindBookClick(helper, R.id.ll_two_book10, info.bookId);
            }
        }

    }

    /**
     * Reuses the one-column card for the first book and the two-column rows 6 to 9 for books two
     * to five, after hiding the two-column title bar and the one-column bottom title list. Entries
     * past the fifth are ignored.
     */
    private void bindCompactBooks(BaseViewHolder helper, List<BookInfo> list) {
        helper.setVisible(R.id.rl_two_title, false);
        helper.setVisible(R.id.ll_one_bottom_books, false);
        for (int i = 0; i < list.size(); i++) {
            final BookInfo info = list.get(i);
            // The type name is cut to its first two characters, as in bindTwoColumnBooks, and
            // stored back into the BookInfo. A four-character type becomes two characters, and
            // rebinding the same object leaves it unchanged.
            info.bookType = info.bookType.length() > 2 ? info.bookType.substring(0, 2) : info.bookType;
            if (i == 0) {
                helper.setText(R.id.tv_one_book1_name, info.bookName);
                helper.setText(R.id.tv_one_book1_des, info.introduce);
                helper.setText(R.id.tv_one_book1_read_num, info.readerCount + "");
                ImageLoader.getInstance().loadImage(context, info.coverPath, helper.getView(R.id.iv_one_book1));
                helper.setRating(R.id.one_book1_rating, (float) (info.starLevel / 2.0));
                bindBookClick(helper, R.id.ll_one_book1, info.bookId);
                bindReadButton(helper, R.id.btn_readBook, info);
            } else if (i == 1) {
                helper.getView(R.id.ll_two_book6).setVisibility(View.VISIBLE);
                helper.getView(R.id.line_two_book6).setVisibility(View.VISIBLE);
                helper.setText(R.id.tv_two_book6_type, "[" + info.bookType + "]");
                helper.setText(R.id.tv_two_book6_name, info.bookName);
                bindBookClick(helper, R.id.ll_two_book6, info.bookId);
            } else if (i == 2) {
                helper.getView(R.id.ll_two_book7).setVisibility(View.VISIBLE);
                helper.getView(R.id.line_two_book7).setVisibility(View.VISIBLE);
                helper.setText(R.id.tv_two_book7_type, "[" + info.bookType + "]");
                helper.setText(R.id.tv_two_book7_name, info.bookName);
                bindBookClick(helper, R.id.ll_two_book7, info.bookId);
            } else if (i == 3) {
                helper.getView(R.id.ll_two_book8).setVisibility(View.VISIBLE);
                helper.getView(R.id.line_two_book8).setVisibility(View.VISIBLE);
                helper.setText(R.id.tv_two_book8_type, "[" + info.bookType + "]");
                helper.setText(R.id.tv_two_book8_name, info.bookName);
                bindBookClick(helper, R.id.ll_two_book8, info.bookId);
            } else if (i == 4) {
                helper.getView(R.id.ll_two_book9).setVisibility(View.VISIBLE);
                helper.getView(R.id.line_two_book9).setVisibility(View.VISIBLE);
                helper.setText(R.id.tv_two_book9_type, "[" + info.bookType + "]");
                helper.setText(R.id.tv_two_book9_name, info.bookName);
                // 最后一本不显示分割线
                helper.setVisible(R.id.line_two_book9, false);
                bindBookClick(helper, R.id.ll_two_book9, info.bookId);

            }
        }
    }

    private void bindBookPager(BaseViewHolder helper, final List<BookInfo> books) {
        // The pager pages through the whole list and builds one BookGridAdapter per page.
        MyGridViewPager myGridViewPager = helper.getView(R.id.gvvp);
        // 每页显示4本书
        myGridViewPager.setDataAdapter(new GridPagerItemAdapter<BookInfo>(books, 1, 4) {
            @Override
            public BaseAdapter createPageAdapter(List<BookInfo> pagerItemList, int pageIndex) {
                // Each page adapter gets the application context rather than the activity, while
                // click handling below still starts activities from the adapter's own context.
                return new BookGridAdapter(RecommendAdapter.this.context.getApplicationContext(), pagerItemList);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, int pageIndex) {
                // Page index and in-page position are turned back into a list index using the page
                // size of four. For example, pageIndex 1 and position 2 give books.get(6). This 4
                // must match the page size passed to GridPagerItemAdapter above.
                BookInfo bookInfo = books.get(pageIndex * 4 + position);
                EbookInfoActivity.start(RecommendAdapter.this.context, bookInfo.bookId);
            }
        }).setIndicatorDrawables(new int[]{
                R.drawable.icon_indicator, R.drawable.icon_indicator_focused
        });
    }

    /**
     * Replaces any listener already on the view, so a recycled holder opens the book from its
     * latest bind, not a stale one.
     */
    private void bindBookClick(BaseViewHolder helper, int id, final int bookId) {
        helper.setOnClickListener(id, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EbookInfoActivity.start(context, bookId);
            }
        });
    }

    /**
     * Launches the reader in one of four ways, all built from ReaderBook.fromBookInfo with an
     * empty second argument and a third argument of true. A book with a non-empty outBookId passes
     * a last argument of 0 when sourceType is "6" and 1 otherwise, with the fourth argument false.
     * A book without outBookId passes a last argument of 0, with the fourth argument false when
     * isOrder is set and true when it is not.
     */
    private void bindReadButton(BaseViewHolder helper, int id, final BookInfo book) {
        helper.setOnClickListener(id, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(book.outBookId)) {
                    if ("6".equals(book.sourceType)) {
                        ReaderActivity.launch(context, ReaderBook.fromBookInfo(book, "", true, false, 0), false);
                    } else {
                        ReaderActivity.launch(context, ReaderBook.fromBookInfo(book, "", true, false, 1), false);
                    }
                } else {
                    if (book.isOrder) {
                        ReaderActivity.launch(context, ReaderBook.fromBookInfo(book, "", true, false, 0), false);

                    } else {
                        ReaderActivity.launch(context, ReaderBook.fromBookInfo(book, "", true, true, 0), false);
                    }
                }
            }
        });
    }

    /**
     * The ranking id in the URL depends on channel: 100001, 100003 or 100005 for channels 2, 3 and
     * 4. Any other channel leaves the URL empty.
     */
    private void loadRankBooks(final BaseViewHolder helper) {
        String uri = "";

        if (channel == 2) {
            uri = "http://api.books.example/app/bookRank/" + 100001 + "/books";
        } else if (channel == 3) {
            uri = "http://api.books.example/app/bookRank/" + 100003 + "/books";
        } else if (channel == 4) {
            uri = "http://api.books.example/app/bookRank/" + 100005 + "/books";
        }

        OkHttpUtils.get(uri)
                .params("start", "0")
                .params("count", "5")
                .execute(new JsonCallback<List<BookInfo>>(new com.google.gson.reflect.TypeToken<List<BookInfo>>() {
                }.getType()) {
                    @Override
                    public void onResponse(boolean isFromCache, List<BookInfo> bookInfoList, Request request, @Nullable Response response) {
                        // Only a non-empty result is cached and bound. A null or empty reply
                        // leaves rankBooks null, so the next bind of this section sends the
                        // request again.
                        if (bookInfoList != null && bookInfoList.size() > 0) {
                            rankBooks = bookInfoList;
                            bindRankBooks(helper, bookInfoList);
                        }

                    }
                });
    }

    /**
     * Same request shape as loadRankBooks, but the URL holds the channel's id, so channels 2, 3
     * and 4 map to 120000, 130000 and 110000.
     */
    private void loadReaderListBooks(final BaseViewHolder helper) {
        String uri = "";
        if (channel == 2) {
            uri = "http://api.books.example/app/book/type/readerList/1/120000";
        } else if (channel == 3) {
            uri = "http://api.books.example/app/book/type/readerList/1/130000";
        } else if (channel == 4) {
            uri = "http://api.books.example/app/book/type/readerList/1/110000";
        }
        OkHttpUtils.get(uri)
                .params("start", "0")
                .params("count", "5")
                .execute(new JsonCallback<List<BookInfo>>(new com.google.gson.reflect.TypeToken<List<BookInfo>>() {
                }.getType()) {
                    @Override
                    public void onResponse(boolean isFromCache, List<BookInfo> bookInfoList, Request request, @Nullable Response response) {
                       // Delegates to handleResult, which applies the same non-empty check as the
                       // other loaders before caching and binding.
                       handleResult(isFromCache, bookInfoList, request, response);
                    }

                    // A plain method of this anonymous callback, reached only through onResponse
                    // above.
                    public void handleResult(boolean isFromCache, List<BookInfo> bookInfoList, Request request, @Nullable Response response) {
                        if (bookInfoList != null && bookInfoList.size() > 0) {
                            readerListBooks = bookInfoList;
                            bindRankBooks(helper, bookInfoList);
                        }
                    }
                });
    }

    /**
     * Fetches the first five recently updated books for the channel, using the same channel-to-id
     * mapping as loadReaderListBooks, and binds them with bindUpdateBooks.
     */
    private void loadUpdateBooks(final BaseViewHolder helper) {
        String uri = "";
        if (channel == 2) {
            uri = "http://api.books.example/app/book/type/updateList/1/120000";
        } else if (channel == 3) {
            uri = "http://api.books.example/app/book/type/updateList/1/130000";
        } else if (channel == 4) {
            uri = "http://api.books.example/app/book/type/updateList/1/110000";
        }
        OkHttpUtils.get(uri)
                .params("start", "0")
                .params("count", "5")
                .execute(new JsonCallback<List<BookInfo>>(new com.google.gson.reflect.TypeToken<List<BookInfo>>() {
                }.getType()) {
                    @Override
                    public void onResponse(boolean isFromCache, List<BookInfo> bookInfoList, Request request, @Nullable Response response) {
                        // An empty or null reply leaves updateBooks null, so ITEM_EIGHT requests
                        // again on its next bind.
                        if (bookInfoList != null && bookInfoList.size() > 0) {
                            updateBooks = bookInfoList;
                            bindUpdateBooks(helper, bookInfoList);
                        }
                    }
                });
    }


    /**
     * Fills the five ranking slots in order. Each slot is made visible only when a book exists for
     * it, so a three-book list leaves slots four and five in their layout state. Only the first
     * book gets a cover, rating, read count and read button; the others show name and
     * introduction.
     */
    private void bindRankBooks(BaseViewHolder helper, List<BookInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            BookInfo bookInfo = list.get(i);
            if (i == 0) {
                helper.setVisible(R.id.ll_rank_book1, true);
                helper.setText(R.id.tv_rank_book1_name, bookInfo.bookName);
                helper.setText(R.id.tv_rank_book1_des, bookInfo.introduce);
                ImageLoader.getInstance().loadImage(context, bookInfo.coverPath, helper.getView(R.id.iv_rank_book1));
                // The cast applies before the division, so starLevel 7 becomes 7.0f / 2 = 3.5, the
                // same value the other binders get from dividing by 2.0.
                helper.setRating(R.id.rank_book1_rating, (float) bookInfo.starLevel / 2);
                bindBookClick(helper, R.id.ll_rank_book1, bookInfo.bookId);
                helper.setText(R.id.tv_rank_book1_read_num, bookInfo.readerCount + "");
                bindReadButton(helper, R.id.btn_readBook, bookInfo);
            } else if (i == 1) {
                helper.setVisible(R.id.rl_rank_book2, true);
                helper.setText(R.id.tv_rank_book2, bookInfo.bookName);
                helper.setText(R.id.tv_des_book2, bookInfo.introduce);
                bindBookClick(helper, R.id.rl_rank_book2, bookInfo.bookId);
            } else if (i == 2) {
                helper.setVisible(R.id.rl_rank_book3, true);
                helper.setText(R.id.tv_rank_book3, bookInfo.bookName);
                helper.setText(R.id.tv_des_book3, bookInfo.introduce);
                bindBookClick(helper, R.id.rl_rank_book3, bookInfo.bookId);
            } else if (i == 3) {
                helper.setVisible(R.id.rl_rank_book4, true);
                helper.setText(R.id.tv_rank_book4, bookInfo.bookName);
                helper.setText(R.id.tv_des_book4, bookInfo.introduce);
                bindBookClick(helper, R.id.rl_rank_book4, bookInfo.bookId);
            } else if (i == 4) {
                helper.setVisible(R.id.rl_rank_book5, true);
                helper.setText(R.id.tv_rank_book5, bookInfo.bookName);
                helper.setText(R.id.tv_des_book5, bookInfo.introduce);
                bindBookClick(helper, R.id.rl_rank_book5, bookInfo.bookId);
            }
        }
    }

    /**
     * The first book gets the large card with cover, rating, read count and update time. Books two
     * to five get name, type and update time rows, and entries past the fifth are ignored. The
     * type is shown as received here, with no brackets and no two-character cut.
     */
    private void bindUpdateBooks(BaseViewHolder helper, List<BookInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            final BookInfo info = list.get(i);
            if (i == 0) {
                helper.setVisible(R.id.ll_book5, true);
                helper.setVisible(R.id.line_book5, true);
                helper.setText(R.id.tv_book5_name, info.bookName);
                helper.setText(R.id.tv_book5_des, info.introduce);
                ImageLoader.getInstance().loadImage(context, info.coverPath, helper.getView(R.id.iv_book5));
                helper.setRating(R.id.book5_rating, (float) (info.starLevel / 2.0));
                helper.setText(R.id.book5_read_num, info.readerCount + "");
                // updateTime is formatted as year-month-day hours:minutes, for example "2019-03-05
                // 14:07".
                helper.setText(R.id.book5_updatetime, DateUtil.formatObject(info.updateTime, "yyyy-MM-dd HH:mm"));
                bindBookClick(helper, R.id.ll_book5, info.bookId);
            } else if (i == 1) {
                helper.setVisible(R.id.ll_book6, true);
                helper.setVisible(R.id.line_book6, true);
                helper.setText(R.id.tv_book6_name, info.bookName);
                helper.setText(R.id.tv_book6_type, info.bookType);
                helper.setText(R.id.book6_updatetime, DateUtil.formatObject(info.updateTime, "yyyy-MM-dd HH:mm"));
                bindBookClick(helper, R.id.ll_book6, info.bookId);
            } else if (i == 2) {
                helper.setVisible(R.id.ll_book7, true);
                helper.setVisible(R.id.line_book7, true);
                helper.setText(R.id.tv_book7_name, info.bookName);
                helper.setText(R.id.tv_book7_type, info.bookType);
                helper.setText(R.id.book7_updatetime, DateUtil.formatObject(info.updateTime, "yyyy-MM-dd HH:mm"));
                bindBookClick(helper, R.id.ll_book7, info.bookId);
            } else if (i == 3) {
                helper.setVisible(R.id.ll_book8, true);
                helper.setVisible(R.id.line_book8, true);
                helper.setText(R.id.tv_book8_name, info.bookName);
                helper.setText(R.id.tv_book8_type, info.bookType);
                helper.setText(R.id.book8_updatetime, DateUtil.formatObject(info.updateTime, "yyyy-MM-dd HH:mm"));
                bindBookClick(helper, R.id.ll_book8, info.bookId);
            } else if (i == 4) {
                helper.setVisible(R.id.ll_book9, true);
                helper.setVisible(R.id.line_book9, true);
                helper.setText(R.id.tv_book9_name, info.bookName);
                helper.setText(R.id.tv_book9_type, info.bookType);
                helper.setText(R.id.book9_updatetime, DateUtil.formatObject(info.updateTime, "yyyy-MM-dd HH:mm"));
                bindBookClick(helper, R.id.ll_book9, info.bookId);
            }
        }
    }

    /**
     * One listener body serves every tab and branches on the clicked view's id. Each tab branch
     * selects its page, shows only its own indicator view, and colours its label color_60a9e7
     * while the other labels get color_57606a.
     */
    private void bindTabSwitch(final BaseViewHolder helper, int id, final FragmentFrameLayout layout) {
        helper.setOnClickListener(id, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.fl_boy:
                        layout.setCurrentItem(0);
                        helper.setVisible(R.id.view_nanping, true);
                        helper.setVisible(R.id.view_nvping, false);
                        helper.setTextColor(R.id.tv_nanping, context.getResources().getColor(R.color.color_60a9e7));
                        helper.setTextColor(R.id.tv_nvping, context.getResources().getColor(R.color.color_57606a));
                        break;
                    case R.id.fl_girl:
                        layout.setCurrentItem(1);
                        helper.setVisible(R.id.view_nanping, false);
                        helper.setVisible(R.id.view_nvping, true);
                        helper.setTextColor(R.id.tv_nanping, context.getResources().getColor(R.color.color_57606a));
                        helper.setTextColor(R.id.tv_nvping, context.getResources().getColor(R.color.color_60a9e7));
                        break;

                    // This branch sets the same state that convert applies on the first bind,
                    // where a position of -1 selects page 0.
                    case R.id.fl_dashang:

                        layout.setCurrentItem(0);
                        helper.setVisible(R.id.view_dashang, true);
                        helper.setVisible(R.id.view_yuepiao, false);
                        helper.setVisible(R.id.view_xianhua, false);
                        helper.setTextColor(R.id.tv_dashang, context.getResources().getColor(R.color.color_60a9e7));
                        helper.setTextColor(R.id.tv_yuepiao, context.getResources().getColor(R.color.color_57606a));
                        helper.setTextColor(R.id.tv_xianhua, context.getResources().getColor(R.color.color_57606a));

                        break;

                    case R.id.fl_yuepiao:

                        // The yuepiao tab selects the second page, index 1, and moves the
                        // highlight to its label and indicator.
                        layout.setCurrentItem(1);
                        helper.setVisible(R.id.view_dashang, false);
                        helper.setVisible(R.id.view_yuepiao, true);
                        helper.setVisible(R.id.view_xianhua, false);
                        helper.setTextColor(R.id.tv_dashang, context.getResources().getColor(R.color.color_57606a));
                        helper.setTextColor(R.id.tv_yuepiao, context.getResources().getColor(R.color.color_60a9e7));
                        helper.setTextColor(R.id.tv_xianhua, context.getResources().getColor(R.color.color_57606a));

                        break;

                    case R.id.fl_xianhua:

                        // The xianhua tab selects the third page, index 2. Keep these indices in
                        // step with the page order RewardPagerAdapter provides.
                        layout.setCurrentItem(2);
                        helper.setVisible(R.id.view_dashang, false);
                        helper.setVisible(R.id.view_yuepiao, false);
                        helper.setVisible(R.id.view_xianhua, true);
                        helper.setTextColor(R.id.tv_dashang, context.getResources().getColor(R.color.color_57606a));
                        helper.setTextColor(R.id.tv_yuepiao, context.getResources().getColor(R.color.color_57606a));
                        helper.setTextColor(R.id.tv_xianhua, context.getResources().getColor(R.color.color_60a9e7));

                        break;
                    default:
                        break;
                }
            }
        });
    }

}
