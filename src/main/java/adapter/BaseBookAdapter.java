/*
 * Wraps a data list for a RecyclerView as three bands of rows: header views first, then data rows,
 * then footer views. When the list is empty and an empty view is set, the data band is one
 * empty-view row. Header, footer and empty rows get view types built from large base constants
 * plus an index, so onCreateViewHolder can look the fixed view back up. Data rows take
 * getDefItemViewType, which subclasses override. Click, long-click and child-click callbacks turn
 * adapter positions into data positions by subtracting the header count. Binding the last data row
 * can post a load-more request, and drag callbacks swap data entries as rows move.
 */
package adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import drag.DragListener;

/**
 * 列表adapter: 头部/底部/空页面, 分页加载更多, 点击/长按/子View点击, 拖拽排序.
 * 点击回调里的position是数据下标, 不含头部.
 */
public abstract class BaseBookAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These bases sit far above ordinary view types, and isFullSpanType treats anything at or
     * above TYPE_HEADER as a fixed row. A header at index 2 gets 0x10000002, and
     * onCreateViewHolder subtracts the base to find the view. Types returned by getDefItemViewType
     * must stay below TYPE_HEADER, or onBindViewHolder skips binding them.
     */
    private static final int TYPE_HEADER = 0x10000000;
    private static final int TYPE_FOOTER = 0x20000000;
    private static final int TYPE_EMPTY = 0x30000000;

    /** 所在的Activity */
    protected Context context;

    protected int layoutResId;

    /**
     * Never null: the constructor and setNewData replace null with an empty list. A non-null list
     * passed in is kept as the same object, so the adapter's edits change the caller's list.
     */
    protected List<T> data;

    private final List<View> headerViews = new ArrayList<View>();
    private final List<View> footerViews = new ArrayList<View>();
    private View emptyView;

    /**
     * Stays -1 until openLoadMore is called. With -1, the size checks in addData and
     * loadMoreIfNeeded always pass, so only the flags and listener gate loading.
     */
    private int pageSize = -1;
    private boolean loadMoreEnabled;
    /**
     * Set when a request is posted. Cleared by setNewData, addData (and so setData) and
     * setLoadMoreEnabled, which keeps one page request outstanding at a time.
     */
    private boolean loadingMore;

    /**
     * Set in onAttachedToRecyclerView. Child clicks and load-more posting need it.
     */
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;
    private DragListener dragListener;

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnItemChildClickListener onItemChildClickListener;
    private OnLoadMoreListener onLoadMoreListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseBookAdapter adapter, View view, int position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * 设给项内子View, 点击时回调OnItemChildClickListener
     */
    public class ChildClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Does nothing until a listener is set and the adapter is attached.
            if (onItemChildClickListener == null || recyclerView == null) {
                return;
            }
            // Resolves the row from any descendant view, so a click on a nested child still
            // reports its row's data position.
            RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(v);
            if (holder != null) {
                onItemChildClickListener.onItemChildClick(BaseBookAdapter.this, v, dataPosition(holder));
            }
        }
    }

    public BaseBookAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    /**
     * Binds one ordinary data item. It is reached through dispatchConvert from onBindViewHolder.
     */
    protected abstract void convert(BaseViewHolder helper, T item);

    // ---------------- 数据 ----------------

    public List<T> getData() {
        return data;
    }

    public T getItem(int position) {
        return data.get(position);
    }

    /**
     * Clears loadingMore but leaves loadMoreEnabled unchanged, unlike addData.
     */
    public void setNewData(List<T> newData) {
        data = newData == null ? new ArrayList<T>() : newData;
        loadingMore = false;
        notifyDataSetChanged();
    }

    /**
     * 替换数据, isNextLoad同addData
     */
    public void setData(List<T> newData, boolean isNextLoad) {
        // A fresh list means addData's addAll does not append to the list that was set before.
        data = new ArrayList<T>();
        addData(newData, isNextLoad);
    }

    /**
     * 追加一页; 不足pageSize条或isNextLoad为false时不再加载更多
     */
    public void addData(List<T> newData, boolean isNextLoad) {
        data.addAll(newData);
        loadingMore = false;
        // For example, with pageSize 20, a page of 12 items disables further loading, while a full
        // page of 20 with isNextLoad true keeps it on.
        loadMoreEnabled = isNextLoad && newData.size() >= pageSize;
        notifyDataSetChanged();
    }

    /**
     * Unlike addData, this leaves the load-more flags alone.
     */
    public void addAll(List<T> newData) {
        data.addAll(newData);
        notifyDataSetChanged();
    }

    public void addItem(int position, T item) {
        data.add(position, item);
        // When the list was empty and showed the empty row, the row count stays the same, so the
        // row at the header offset changes instead of a row being inserted. For example, with 2
        // headers that is position 2.
        if (data.size() == 1 && emptyView != null) {
            // 空页面那一行变成数据行
            notifyItemChanged(headerViews.size());
        } else {
            notifyItemInserted(position + headerViews.size());
        }
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    // ---------------- 加载更多 ----------------

    public void openLoadMore(int pageSize, boolean enable) {
        this.pageSize = pageSize;
        loadMoreEnabled = enable;
    }

    public void setLoadMoreEnabled(boolean enable) {
        loadMoreEnabled = enable;
        loadingMore = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    // ---------------- 头部/底部/空页面 ----------------

    public void addHeaderView(View view) {
        // The same view added twice is ignored.
        if (!headerViews.contains(view)) {
            headerViews.add(view);
            notifyDataSetChanged();
        }
    }

    public void addFooterView(View view) {
        if (!footerViews.contains(view)) {
            footerViews.add(view);
            notifyDataSetChanged();
        }
    }

    public void removeAllHeaderViews() {
        headerViews.clear();
        notifyDataSetChanged();
    }

    public void removeAllFooterViews() {
        footerViews.clear();
        notifyDataSetChanged();
    }

    public int getFooterViewCount() {
        return footerViews.size();
    }

    public void setEmptyView(View view) {
        emptyView = view;
        notifyDataSetChanged();
    }

    // ---------------- 监听 ----------------

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        onItemChildClickListener = listener;
    }

    /**
     * 设置后长按项开始拖拽
     */
    public void setItemTouchHelper(ItemTouchHelper helper) {
        itemTouchHelper = helper;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    // ---------------- 拖拽(touch.ItemDragCallback调用) ----------------

    public boolean isItemView(RecyclerView.ViewHolder holder) {
        // Headers, footers, the empty row and section rows cannot be dragged.
        return !isFullSpanType(holder.getItemViewType());
    }

    public void onItemDragStart(RecyclerView.ViewHolder holder) {
        if (dragListener != null) {
            dragListener.onDragStart(holder);
        }
    }

    public void onItemDragMoving(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The data is swapped by data index, but RecyclerView is told about the move in adapter
        // positions, which include headers.
        int from = dataPosition(source);
        int to = dataPosition(target);
        Collections.swap(data, from, to);
        notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        if (dragListener != null) {
            dragListener.onItemMoved(source, target);
        }
    }

    public void onItemDragEnd(RecyclerView.ViewHolder holder) {
        if (dragListener != null) {
            dragListener.onDragEnd(holder);
        }
    }

    // ---------------- RecyclerView.Adapter ----------------

    private int dataCount() {
        // An empty list with an empty view still counts as one row, so getItemCount reserves a
        // slot for the empty view.
        return data.isEmpty() && emptyView != null ? 1 : data.size();
    }

    private int dataPosition(RecyclerView.ViewHolder holder) {
        return holder.getAdapterPosition() - headerViews.size();
    }

    @Override
    public int getItemCount() {
        // For example, 2 headers, 5 items and 1 footer give 8 rows. An empty list with an empty
        // view gives 2 + 1 + 1 = 4.
        return headerViews.size() + dataCount() + footerViews.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Tracing 2 headers, 5 items and 1 footer: position 1 gives TYPE_HEADER + 1, position 4
        // gives getDefItemViewType(2), and position 7 gives 7 - 2 - 5, so TYPE_FOOTER + 0.
        if (position < headerViews.size()) {
            return TYPE_HEADER + position;
        }
        position -= headerViews.size();
        if (position < dataCount()) {
            return data.isEmpty() ? TYPE_EMPTY : getDefItemViewType(position);
        }
        return TYPE_FOOTER + position - dataCount();
    }

    /**
     * The default returns 0, one ordinary layout. Subclasses return per-item types below
     * TYPE_HEADER.
     */
    protected int getDefItemViewType(int position) {
        return 0;
    }

    /** 分组头等非普通项, 由子类决定 */
    protected boolean isSectionType(int viewType) {
        // Types reported here are laid out full-span and are not draggable.
        return false;
    }

    private boolean isFullSpanType(int viewType) {
        return viewType >= TYPE_HEADER || isSectionType(viewType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Refreshed from the parent so inflation uses the list's own context.
        context = parent.getContext();
        View fixed = null;
        // The checks run from the highest base down, because TYPE_EMPTY is also >= TYPE_FOOTER and
        // footers are >= TYPE_HEADER. Checking in another order would misread the empty row as a
        // footer.
        if (viewType == TYPE_EMPTY) {
            fixed = emptyView;
        } else if (viewType >= TYPE_FOOTER) {
            fixed = footerViews.get(viewType - TYPE_FOOTER);
        } else if (viewType >= TYPE_HEADER) {
            fixed = headerViews.get(viewType - TYPE_HEADER);
        }
        if (fixed != null) {
            // A view can have only one parent. A fixed view still attached elsewhere, such as to
            // an earlier holder, is detached so it can be wrapped again.
            if (fixed.getParent() != null) {
                ((ViewGroup) fixed.getParent()).removeView(fixed);
            }
            if (fixed.getLayoutParams() == null) {
                // 无父布局inflate的头部/底部铺满列表宽度
                fixed.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return new BaseViewHolder(fixed);
        }
        // Ordinary and subclass-defined rows are inflated by onCreateDefViewHolder.
        return onCreateDefViewHolder(parent, viewType);
    }

    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return createBaseViewHolder(parent, layoutResId);
    }

    protected BaseViewHolder createBaseViewHolder(ViewGroup parent, int layoutResId) {
        // Inflating against the parent gives RecyclerView layout params, and RecyclerView itself
        // adds the view, so it is not attached here.
        View view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        final BaseViewHolder holder = new BaseViewHolder(view);
        // The listeners are set once per holder and read the position at click time, so they stay
        // correct after moves and inserts.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, dataPosition(holder));
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press starts a drag when a helper is set. The press counts as consumed if
                // the listener returns true or a drag helper exists.
                if (itemTouchHelper != null) {
                    itemTouchHelper.startDrag(holder);
                }
                if (onItemLongClickListener != null) {
                    return onItemLongClickListener.onItemLongClick(v, dataPosition(holder)) || itemTouchHelper != null;
                }
                return itemTouchHelper != null;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Fixed rows are complete when created, so they have nothing to bind.
        if (holder.getItemViewType() >= TYPE_HEADER) {
            return;
        }
        int dataPosition = position - headerViews.size();
        dispatchConvert((BaseViewHolder) holder, data.get(dataPosition));
        // Only binding the last data item can trigger loading the next page.
        if (dataPosition == data.size() - 1) {
            loadMoreIfNeeded();
        }
    }

    /** 分组adapter在此区分分组头和普通项 */
    protected void dispatchConvert(BaseViewHolder holder, T item) {
        convert(holder, item);
    }

    /**
     * 显示到最后一项时请求下一页, 一次只请求一页
     */
    private void loadMoreIfNeeded() {
        // A data list shorter than pageSize means the last page was not full, so there is nothing
        // more to load.
        if (!loadMoreEnabled || loadingMore || onLoadMoreListener == null || data.size() < pageSize) {
            return;
        }
        // The flag is set before posting, so binding the last row again before the callback runs
        // does not queue a second request.
        loadingMore = true;
        // 绑定过程中不能改数据, 推迟到布局完成后
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                onLoadMoreListener.onLoadMore();
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        context = recyclerView.getContext();
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // In a grid, fixed and section rows take the whole row while ordinary rows take one span.
        // For example, with spanCount 3 a header spans 3.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isFullSpanType(getItemViewType(position)) ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // A staggered grid has no span lookup, so full-span is set on each fixed or section row's
        // layout params when the row attaches.
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams && isFullSpanType(holder.getItemViewType())) {
            ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
        }
    }
}
