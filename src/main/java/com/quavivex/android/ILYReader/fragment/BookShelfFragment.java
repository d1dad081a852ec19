/*
 * Shows the user's bookshelf as a three-column grid of BookMark records read through BookMarkDao,
 * with drag handling, an edit mode for multi-select deletion, and tap logic that reads a book
 * online, opens a downloaded file or starts a download. When the view is created it registers a
 * ResultListener with MainActivity so the activity's top bar can switch edit mode and select all,
 * then wires the sign-in and delete buttons and loads the shelf. For a logged-in user, loading
 * pulls bookmarks from the server, moves books stored under "000000" to that user, and adds
 * default books once. Broadcasts named in getReceiverActions reload the shelf, refresh it from the
 * database, or update the sign-in icon. Download progress reaches the grid through
 * DownloadProgressListener, which repaints the matching visible cells.
 */
package com.quavivex.android.ILYReader.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import adapter.BaseBookAdapter;
import adapter.BaseViewHolder;

import touch.ItemDragCallback;

import drag.DragListener;

import app.mall.BookShelfAdapter;
import app.jallavo.PageFlipAnimator;
import app.bookmark.SystemBookMarkSync;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.PreferenceUtils;
import app.util.StringUtils;

import bookmark.BookMarkDao;

import dialog.SignDialog;

import com.android.http.okhttp.okhttpserver.download.DownloadInfo;
import com.android.http.okhttp.okhttpserver.download.DownloadManager;
import com.android.http.okhttp.okhttpserver.download.DownloadService;
import com.android.http.okhttp.okhttpserver.listener.DownloadListener;
import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.callback.StringCallback;
import com.android.http.okhttp.okhttputils.request.GetRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.base.BaseRecycleViewFragment;
import com.quavivex.android.ILYReader.base.MainActivity;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.bean.BookSubjectInfo;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.callback.ResultListener;
import com.quavivex.android.ILYReader.callback.TaskListener;
import com.quavivex.android.ILYReader.reader.ReaderActivity;
import com.quavivex.android.ILYReader.reader.ReaderBook;
import com.quavivex.android.ILYReader.reader.ReaderUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class BookShelfFragment extends BaseRecycleViewFragment implements BaseBookAdapter.OnItemClickListener, BaseBookAdapter.OnItemLongClickListener {

    /**
     * editStatus holds one of these: in NORMAL_STATUS a tap opens the book, in EDIT_STATUS a tap
     * toggles its selection.
     */
    public static final int NORMAL_STATUS = 0;
    public static final int EDIT_STATUS = 1;

    private View anchor_v;
    /**
     * Changed both by onDragStart and by the code MainActivity passes to the ResultListener.
     */
    private int editStatus;
    /**
     * Reported to MainActivity through updateSelectAll after every selection change.
     */
    private boolean isAllSelected = false;
    private ItemDragCallback mItemDraggableCallback;
    private ItemTouchHelper mItemTouchHelper;
    private ImageView iv_user_sign;
    private View footView;
    private Button delete_btn;
    /**
     * Kept so refreshItem can ask for the first and last visible positions.
     */
    private GridLayoutManager mLinerLayout;
    private DownloadManager downloadManager;

    public static BookShelfFragment newInstance() {
        return new BookShelfFragment();
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_bookshelf;
    }

    @Override
    protected String[] getReceiverActions() {
        // Action names that onBroadcastReceived matches on.
        return new String[]{
                "logined",
                "update_bookshelf",
                "update_info"
        };
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        mLinerLayout = new GridLayoutManager(mContext, 3);
        return mLinerLayout;
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        mAdapter = new BookShelfAdapter();
        // mRecycleView must already be assigned when createAdapter runs, because the touch helper
        // is attached to it here.
        mItemDraggableCallback = new ItemDragCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(mItemDraggableCallback);
        mAdapter.setItemTouchHelper(mItemTouchHelper);
        mAdapter.setDragListener(dragListener);
        mItemTouchHelper.attachToRecyclerView(mRecycleView);
        mAdapter.setOnItemClickListener((BaseBookAdapter.OnItemClickListener) this);
        mAdapter.setOnItemLongClickListener((BaseBookAdapter.OnItemLongClickListener) this);
        return mAdapter;
    }

    /**
     * Starting a drag switches the shelf into edit mode; ending a drag stamps the dragged book
     * with the current time as its recent-read time.
     */
    DragListener dragListener = new DragListener() {
        @Override
        public void onDragStart(RecyclerView.ViewHolder viewHolder) {
            if (editStatus == NORMAL_STATUS) {
                // Only the change from normal to edit tells MainActivity; a drag that starts while
                // already in edit mode changes nothing.
                editStatus = EDIT_STATUS;
                ((MainActivity) getActivity()).setEditMode(true);
            }
        }

        @Override
        public void onItemMoved(RecyclerView.ViewHolder sViewHolder, RecyclerView.ViewHolder tViewHolder) {
        }

        @Override
        public void onDragEnd(RecyclerView.ViewHolder sViewHolder) {
            //更新最近阅读时间
            if (sViewHolder != null) {
                BookMark book = (BookMark) ((BaseViewHolder) sViewHolder).getItem();
                book.setRecentReadTime(ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                // The new time is written through the DAO at once, not only to the in-memory item.
                BookMarkDao.getInstance(App.getInstance()).update(book);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // If the page-flip animator has started, the flip back onto anchor_v is posted 100 ms
        // after resume through a Handler.
        if (PageFlipAnimator.getInstance().isStarted()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PageFlipAnimator.getInstance().flipBack(anchor_v);
                }
            }, 100);
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // Result depends on the mode and on the book: edit mode toggles selection; otherwise
        // online books open at once, free books open from a finished download or start one, and
        // all others open in the reader with online flags.
        final BookMark book = (BookMark) mAdapter.getItem(position);
        final ImageView coverView = v.findViewById(R.id.iv_bookcover);
        if (editStatus == NORMAL_STATUS) {
            // A book with an out-book id is read online and needs the network; sourceType 6 passes
            // 0 as the last argument, and every other type passes 1.
            if (!StringUtils.isBlank(book.getOutBookId())) {
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    showToast("");
                    return;
                }
                if (6 == book.getSourceType()) {
                    ReaderActivity.launchWithView(getContext(), ReaderBook.fromBookMarkDetailed(book, "", true, false, 0), false, coverView);
                } else {
                    //外部线上阅读
                    ReaderActivity.launchWithView(getContext(), ReaderBook.fromBookMarkDetailed(book, "", true, false, 1), false, coverView);
                }
            } else {
                // Counts as free when getIsFee() reads as "0", or when the book is ordered and
                // feeType is "0"; concatenating with "" lets the comparison work whatever type
                // getIsFee returns.
                if ("0".equals(book.getIsFee() + "") || (book.getIsOrder() && "0".equals(book.feeType))) {
                    //0代表  免费  可能存在VIP免费用户  要校验权限
                    if (book.limitType == 1) {//这个字段判断用户阅读权限  0 可阅读  1 阅读受限   vip用户能够线上预览
                        ReaderActivity.launchWithView(getContext(), ReaderBook.fromBookMarkDetailed(book, "", true, true, 0), true, coverView);
                        return;
                    }
                    // The task is looked up by the book's file path; the local copy is opened only
                    // when a task exists, the file for the content id exists, and the task state
                    // is 4.
                    DownloadInfo downloadInfo = DownloadManager.getInstance(mContext).getTaskByUrl(book.getFilePath());
                    if (downloadInfo != null && ReaderUtils.bookFileExists(String.valueOf(book.getContentID())) && downloadInfo.getState() == 4) {
                        ReaderActivity.launchWithView(getContext(), ReaderBook.fromBookMarkDetailed(book, "", false, false, 0), false, coverView);
                    } else {
                        if (!NetworkUtils.isNetworkAvailable(mContext)) {
                            showToast("");
                            return;
                        }
                        DownloadProgressListener progressListener = new DownloadProgressListener();
                        if (downloadInfo == null) {
                            // ONLY_WIFI_PATH defaults to true; when it is set and Wi-Fi is off, no
                            // download starts and the book opens for online reading instead.
                            boolean onlyWIFIPath = (boolean) PreferenceUtils.getPreference(mContext, "ONLY_WIFI_PATH", true);
                            if (onlyWIFIPath && !NetworkUtils.isWifiConnected(mContext)) {
                                ReaderActivity.launchWithView(getContext(), ReaderBook.fromBookMarkDetailed(book, "", true, true, 0), false, coverView);
                            } else {
                                // Any existing file for this content id is deleted before a new
                                // download task is added.
                                if (ReaderUtils.bookFileExists(String.valueOf(book.getContentID()))) {
                                    ReaderUtils.deleteBookFile(String.valueOf(book.getContentID()));
                                }
                                // A blank file path gives nothing to download, so the book falls
                                // back to online reading.
                                if (StringUtils.isBlank(book.getFilePath())) {
                                    ReaderActivity.launchWithView(getContext(), ReaderBook.fromBookMarkDetailed(book, "", true, true, 0), false, coverView);
                                    return;
                                }
                                // Integer.parseInt throws NumberFormatException if the content id
                                // is not numeric.
                                downloadManager.addTask(book.getFilePath(), book.getContentID(), progressListener, ReaderUtils.getBookFileName(Integer.parseInt(book.getContentID())));
                            }
                        } else {
                            // A task in state 0, 5 or 3 is removed before the task is added again;
                            // a task in any other state is added without removal.
                            if (downloadInfo.getState() == 0
                                    || downloadInfo.getState() == 5
                                    || downloadInfo.getState() == 3)
                                DownloadManager.getInstance(mContext).removeTask(downloadInfo.getUrl());//删除之前的任务重新下载
                            if (StringUtils.isBlank(book.getFilePath())) {
                                ReaderActivity.launchWithView(getContext(), ReaderBook.fromBookMarkDetailed(book, "", true, true, 0), false, coverView);
                                return;
                            }
                            downloadManager.addTask(book.getFilePath(), book.getContentID(), progressListener, ReaderUtils.getBookFileName(Integer.parseInt(book.getContentID())));
                        }
                    }
                } else {
                    ReaderActivity.launchWithView(getContext(), ReaderBook.fromBookMarkDetailed(book, "", true, true, 0), false, coverView);
                }

            }
        } else {
            // In edit mode the delete button's selected state means that nothing is selected,
            // which is why it is set to the negation of hasSelection.
            book.isSelected = !book.isSelected;
            mAdapter.notifyItemChanged(position);
            delete_btn.setSelected(!hasSelection());
            isAllSelected = checkAllSelected();
            ((MainActivity) getActivity()).updateSelectAll(isAllSelected);
        }
    }

    @Override
    protected void onViewReady(View v) {
        // anchor_v is the view that onResume flips back onto.
        anchor_v = v.findViewById(R.id.v_anchor);
    }

    @Override
    protected void onRetry() {
        // Reloads only when the network is available, setting STATE_INIT first.
        if (checkNetworkAvailable()) {
            setLoadState(STATE_INIT);
            loadBookMarks();
        }
    }

    /**
     * Filled by loadBookMarks and extended in place by the default-book callback, which runs later
     * on the same list.
     */
    List<BookMark> bookMarkList;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onItemClick adds download tasks through this manager.
        downloadManager = DownloadService.getDownloadManager(getContext());
        ((MainActivity) getActivity()).setBookshelfCallback(new ResultListener() {
            @Override
            public void onCode(int code) {
                //顶部按钮变化
                editStatus = code;
                // NORMAL_STATUS hides the delete button, shows the footer and clears every
                // selection; any other code shows the delete button and hides the footer image.
                if (editStatus == NORMAL_STATUS) {
                    delete_btn.setVisibility(View.GONE);
                    showGotoBookCity();
                    selectAll(false);
                } else {
                    delete_btn.setVisibility(View.VISIBLE);
                    delete_btn.setSelected(!hasSelection());
                    hideGotoBookCity();
                }
            }

            @Override
            public void onSuccess(boolean selected) {
                selectAll(selected);//选中/不选中所有条目
            }
        });
        // Inflated without a parent; showGotoBookCity adds it as the adapter footer and returns
        // early while it is still null.
        footView = mInflater.inflate(R.layout.itemlayout_goto_bookcity, null);

        iv_user_sign = view.findViewById(R.id.iv_user_sign);
        // The sign-in icon is shown only for a logged-in account whose getIsSigninToday is not 1.
        if (getAccount() != null) {
            if (1 == getAccount().getIsSigninToday()) {
                iv_user_sign.setVisibility(View.GONE);
            } else {
                iv_user_sign.setVisibility(View.VISIBLE);
            }
        } else {
            iv_user_sign.setVisibility(View.GONE);
        }
        iv_user_sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //签到
                new SignDialog(mContext).show();
            }
        });
        delete_btn = view.findViewById(R.id.delete_btn);
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected button means no book is selected, so the tap is ignored.
                if (delete_btn.isSelected()) return;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
                dialogBuilder.setMessage("确认删除所选作品?");
                dialogBuilder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Books are deleted only after the user confirms.
                        deleteSelectedBooks();
                        dialogBuilder.create().dismiss();
                    }
                });
                dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Logger.d("", "");
                        dialogBuilder.create().dismiss();
                    }
                });
                dialogBuilder.create().show();
            }
        });
        // Without network nothing is loaded here, not even books stored under "000000"; onRetry
        // loads them later.
        if (checkNetworkAvailable()) {//如果网络可用
            loadBookMarks();
        }
    }


    /**
     * Returns true for an empty shelf as well, since no item fails the check.
     */
    private boolean checkAllSelected() {
        for (BookMark book : (List<BookMark>) mAdapter.getData()) {
            if (!book.isSelected) {
                return false;
            }
        }
        return true;
    }

    private boolean hasSelection() {
        for (BookMark book : (List<BookMark>) mAdapter.getData()) {
            if (book.isSelected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the selection: books with a blank bookmark id are removed from the DAO and the list
     * at once, while the rest are sent to the server as a comma-joined id string, so ids "12" and
     * "34" give "12,34,".
     */
    private void deleteSelectedBooks() {
        final List<BookMark> selectedMarks = new ArrayList<>();
        for (BookMark book : (List<BookMark>) mAdapter.getData()) {
            if (book.isSelected) {
                selectedMarks.add(book);
            }
        }
        // Returns when nothing is selected.
        if (selectedMarks.size() <= 0) return;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selectedMarks.size(); i++) {
            if (!StringUtils.isBlank(selectedMarks.get(i).getBookmarkID())) {
                builder.append(selectedMarks.get(i).getBookmarkID() + ",");
            } else {
                //是本地书籍  删除整个书籍的时候  删除书籍的阅读记录
                BookMarkDao.getInstance(App.getInstance()).deleteByContent(selectedMarks.get(i));
                mAdapter.getData().remove(selectedMarks.get(i));
            }
        }
        // When only books without a bookmark id were selected, the list is redrawn here and no
        // server call is made.
        if (StringUtils.isBlank(builder.toString())) {
            showToast("");
            delete_btn.setSelected(!hasSelection());
            mAdapter.notifyDataSetChanged();
            return;
        }
        //删除书架的网络书籍
        StringCallback stringCallback = new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String result, Request request, @Nullable Response response) {
                handleResponse(isFromCache, result, request, response);
            }

            public void handleResponse(boolean isFromCache, String result, Request request, @Nullable Response response) {
                // Only the exact body "true" counts as success; any other body shows a toast and
                // leaves the books on the shelf.
                if ("true".equals(result)) {
                    //删除成功之后
                    showToast("");
                    // On success, every selected mark is deleted from the DAO and the adapter
                    // data, including those already removed before the request.
                    for (BookMark book : selectedMarks) {
                        BookMarkDao.getInstance(App.getInstance()).deleteByContent(book);
                        mAdapter.getData().remove(book);
                    }
                    delete_btn.setSelected(!hasSelection());
                    mAdapter.notifyDataSetChanged();
                } else {
                    showToast("");
                }
            }
        };
        SystemBookMarkSync.getInstance().deleteFromServer(builder.toString(), getSavedUserId(), stringCallback);//从服务器删除

    }

    /**
     * Sets the flag on every item, then syncs the delete button and MainActivity and redraws the
     * whole grid.
     */
    private void selectAll(boolean selected) {
        for (BookMark book : (List<BookMark>) mAdapter.getData()) {
            book.isSelected = selected;
        }
        isAllSelected = selected;
        delete_btn.setSelected(!hasSelection());
        ((MainActivity) getActivity()).updateSelectAll(isAllSelected);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A logged-in user gets a server pull before the DAO is read; with no account, the records
     * stored under "000000" are read directly.
     */
    private void loadBookMarks() {
        if (getAccount() != null) {
            SystemBookMarkSync.getInstance().pullFromServer(getSavedUserId(), new TaskListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    // Posted to the UI thread because the work below changes views and adapter
                    // data.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lv_base.setVisibility(View.GONE);
                            // The sync runs before the query so that moved books appear in the
                            // user's list.
                            syncLocalBooksToUser();
                            bookMarkList = BookMarkDao.getInstance(mContext).queryByUser(getSavedUserId());
                            //插入默认书籍
                            boolean hasDefaultBook = (boolean) PreferenceUtils.getPreference(mContext, "HAS_DEFAULT_BOOK", false);
                            // On the first load the default-book request fills the adapter from
                            // its callback, so this branch does not fill it.
                            if (!hasDefaultBook) {
                                loadDefaultBooks();
                            } else {
                                if (bookMarkList != null && bookMarkList.size() >= 0) {
                                    setDownloadListeners();
                                    mAdapter.clearData();
                                    mAdapter.addAll(bookMarkList);
                                }
                                showGotoBookCity();
                            }
                        }
                    });
                }

                @Override
                public void onError(final Exception e) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only network exceptions change the state, to STATE_TIMEOUT; other
                            // errors leave the screen unchanged.
                            if (isNetworkException(e)) {
                                setLoadState(STATE_TIMEOUT);
                            }
                        }
                    });
                }
            });

        } else {
            bookMarkList = BookMarkDao.getInstance(mContext).queryByUser("000000");
            // An empty guest list leaves the adapter unchanged; the footer is still shown.
            if (bookMarkList != null && bookMarkList.size() > 0) {
                mAdapter.clearData();
                mAdapter.addAll(bookMarkList);
            }
            showGotoBookCity();
        }
    }

    /**
     * Requests two books (start 0, count 2) and adds each one whose bookId is not already the
     * content id of a bookmark. HAS_DEFAULT_BOOK is set only after a non-empty response, so an
     * empty or failed response leads to another try on the next load.
     */
    private void loadDefaultBooks() {
        JsonCallback bookStrCallback = new JsonCallback(BookSubjectInfo.class) {
            @Override
            public void onResponse(boolean isFromCache, Object result, Request request, @Nullable Response response) {
                handleResponse(isFromCache, (BookSubjectInfo) result, request, response);
            }

            public void handleResponse(boolean isFromCache, BookSubjectInfo info, Request request, @Nullable Response response) {
                //添加默认的书籍到用户书架上
                if (bookMarkList == null || info == null || info.bookList == null || info.bookList.size() <= 0) {
                    return;
                }
                for (int i = 0; i < info.bookList.size(); i++) {
                    BookInfo item = info.bookList.get(i);
                    boolean addBook = true;
                    for (int j = 0; j < bookMarkList.size(); j++) {
                        // Compared as strings, with the numeric bookId turned into text by
                        // concatenation.
                        if (("" + item.bookId).equals(bookMarkList.get(j).getContentID())) {
                            addBook = false;
                            break;
                        }
                    }
                    if (addBook) {
                        BookMark newBook = BookMark.getStruct(item, "1", getSavedUserId());
                        // Each new book is put at index 0, so new books A then B end up ordered B,
                        // A, followed by the existing books.
                        bookMarkList.add(0, newBook);
                        BookMarkDao.getInstance(App.getInstance()).insert(newBook);
                    }
                }
                PreferenceUtils.putPreference(getContext(), "HAS_DEFAULT_BOOK", true);
                setDownloadListeners();
                mAdapter.clearData();
                mAdapter.addAll(bookMarkList);
                showGotoBookCity();
            }
        };
        GetRequest getRequest = OkHttpUtils.get("http://api.example/ireader/bookSubject/100027/books").params("start", "0").params("count", "2");
        getRequest.execute(bookStrCallback);
    }

    /**
     * Makes the footer image visible and points its click at the mall tab; the footer is added
     * only when the adapter has no footer yet.
     */
    private void showGotoBookCity() {
        if (footView == null) {
            return;
        }
        footView.findViewById(R.id.iv_goto_bookcity).setVisibility(View.VISIBLE);
        footView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到书城中心
                ((MainActivity) getActivity()).selectTab(R.id.rb_bookMall);
            }
        });
        if (mAdapter.getFooterViewCount() <= 0) {
            mAdapter.addFooterView(footView);
        }
    }

    private void hideGotoBookCity() {
        if (footView != null) {
            footView.findViewById(R.id.iv_goto_bookcity).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the grid from the DAO without a server call; a blank user id reads "000000", and an
     * empty result clears the grid.
     */
    private void refreshShelf() {
        String userId = getSavedUserId();
        String accountId = StringUtils.isBlank(userId) ? "000000" : userId;
        List<BookMark> bookMarks = BookMarkDao.getInstance(mContext).queryByUser(accountId);
        if (bookMarks != null && bookMarks.size() > 0) {
            setDownloadListeners();
            mAdapter.clearData();
            mAdapter.addAll(bookMarks);
        } else {
            mAdapter.clearData();
            mAdapter.notifyDataSetChanged();
        }
        showGotoBookCity();
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("logined".equals(action)) {
            //重新拉取书架数据
            Logger.d("", "bookshel_login");
            // A login reloads from the server so the new user's shelf replaces the guest shelf.
            loadBookMarks();
        } else if ("update_bookshelf".equals(action)) {
            Logger.d("", "bookshel_UPDATE_BOOKSHELF");
            refreshShelf();
        } else if ("update_info".equals(action)) {
            Logger.d("", "bookshelf_up");
            if (getAccount() != null) {
                if (1 == getAccount().getIsSigninToday()) {
                    iv_user_sign.setVisibility(View.GONE);
                } else {
                    iv_user_sign.setVisibility(View.VISIBLE);
                }
            } else {
                iv_user_sign.setVisibility(View.GONE);
            }

        }
    }

    private void syncLocalBooksToUser() {//同步本地书籍到用户的时候，先查询有没有重复的，重复的就不移过去了
        // Each guest record is deleted; one that containsBookMark does not find among the user's
        // books is inserted again with the user's id, so no records remain under "000000"
        // afterwards.
        List<BookMark> localBooks = BookMarkDao.getInstance(App.getInstance()).queryByUser("000000");
        List<BookMark> userBooks = BookMarkDao.getInstance(mContext).queryByUser(getSavedUserId());
        if (localBooks != null && localBooks.size() > 0) {
            for (BookMark book : localBooks) {
                if (SystemBookMarkSync.getInstance().containsBookMark(userBooks, book)) {
                    BookMarkDao.getInstance(App.getInstance()).deleteById(book.getId() + "");
                } else {
                    BookMarkDao.getInstance(App.getInstance()).deleteById(book.getId() + "");
                    book.setUserID(getSavedUserId());
                    BookMarkDao.getInstance(App.getInstance()).insert(book);
                }
            }
        }
    }

    /**
     * Gives every known download task a new progress listener, so tasks started earlier report to
     * this fragment; callers run it before refilling the adapter.
     */
    private void setDownloadListeners() {
        List<DownloadInfo> downloadInfoList = DownloadManager.getInstance(getContext()).getAllTask();
        if (downloadInfoList == null || downloadInfoList.size() <= 0) {
            return;
        }
        for (DownloadInfo info : downloadInfoList) {
            info.setListener(new DownloadProgressListener());
        }
    }

    /**
     * Checks the visible positions and updates only the cells whose content id matches the task; a
     * position without a bound view holder is skipped.
     */
    private void refreshItem(DownloadInfo downloadInfo) {
        Logger.d("", "refush");
        int firstVisible = mLinerLayout.findFirstVisibleItemPosition();
        int lastVisible = mLinerLayout.findLastVisibleItemPosition();
        for (int i = firstVisible; i < lastVisible; i++) {
            BookMark book = (BookMark) mAdapter.getItem(i);
            if (book.getContentID().equals(downloadInfo.getContentId())) {
                BaseViewHolder holder = (BaseViewHolder) mRecycleView.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    ((BookShelfAdapter) mAdapter).updateDownloadState(holder, downloadInfo);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Progress, finish and error all repaint the matching cell in the same way; as an inner class
     * it holds a reference to this fragment.
     */
    public class DownloadProgressListener extends DownloadListener {

        @Override
        public void onProgress(DownloadInfo downloadInfo) {
            refreshItem(downloadInfo);
        }

        @Override
        public void onFinish(DownloadInfo downloadInfo) {
            refreshItem(downloadInfo);
        }

        @Override
        public void onError(DownloadInfo downloadInfo, String errorMsg, Exception e) {
            refreshItem(downloadInfo);
        }
    }

    /**
     * Returns false, so the long press is not consumed here; edit mode is entered through the drag
     * listener instead.
     */
    @Override
    public boolean onItemLongClick(View v, int position) {
        return false;
    }
}
