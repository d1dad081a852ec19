/*
 * Drag-to-reorder callback for ItemTouchHelper. It forwards drag start, each move and drag end to
 * a BaseBookAdapter, whose isItemView decides which holders take part. Long-press dragging is
 * disabled here, so a drag has to be started elsewhere. No swipe direction is ever enabled.
 */
package touch;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;

import adapter.BaseBookAdapter;

/**
 * 列表项拖拽排序; 拖拽由adapter在长按时开始, 头部/底部不可拖
 */
public class ItemDragCallback extends ItemTouchHelper.Callback {

    private final BaseBookAdapter adapter;

    public ItemDragCallback(BaseBookAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Holders that are not item views get no movement flags and cannot be picked up.
        if (!adapter.isItemView(viewHolder)) {
            return 0;
        }
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // A plain list allows only up and down moves; grid layouts add left and right.
        if (manager instanceof GridLayoutManager || manager instanceof StaggeredGridLayoutManager) {
            dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning false leaves the dragged item in place while it hovers over a target that is
        // not an item view.
        if (!adapter.isItemView(target)) {
            return false;
        }
        adapter.onItemDragMoving(source, target);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Only entering the drag state notifies the adapter; idle and swipe states are ignored
        // here.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            adapter.onItemDragStart(viewHolder);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs when the interaction with the holder ends, whether it was dropped or cancelled, so
        // the adapter always sees the end of a drag.
        adapter.onItemDragEnd(viewHolder);
    }
}
