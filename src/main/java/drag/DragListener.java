/*
 * Callbacks for dragging a RecyclerView item: start, each move from source to target holder, and
 * end.
 */
package drag;

import android.support.v7.widget.RecyclerView;

/**
 * 列表项拖拽过程的回调
 */
public interface DragListener {

    void onDragStart(RecyclerView.ViewHolder viewHolder);

    void onItemMoved(RecyclerView.ViewHolder sViewHolder, RecyclerView.ViewHolder tViewHolder);

    void onDragEnd(RecyclerView.ViewHolder sViewHolder);
}
