/*
 * Holds one list row and caches its child views by id, so rebinding a recycled row skips repeated
 * findViewById searches. Setters cast the cached view to the widget they need and return the
 * holder, so calls can be chained.
 */
package adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * 列表项ViewHolder: 按id缓存子View, 并可附带本项的数据对象
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * If an id is not found, null is stored. A later lookup treats null as not cached and searches
     * again.
     */
    private final SparseArray<View> views = new SparseArray<View>();

    private Object item;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public BaseViewHolder setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    public BaseViewHolder setTextColor(int viewId, int color) {
        ((TextView) getView(viewId)).setTextColor(color);
        return this;
    }

    /**
     * Hidden views use GONE, so they also give up their layout space.
     */
    public BaseViewHolder setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public BaseViewHolder setRating(int viewId, float rating) {
        ((RatingBar) getView(viewId)).setRating(rating);
        return this;
    }

    public BaseViewHolder setProgress(int viewId, int progress) {
        ((ProgressBar) getView(viewId)).setProgress(progress);
        return this;
    }

    public BaseViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
        return this;
    }

    public void setItem(Object item) {
        this.item = item;
    }

    /**
     * Returns whatever setItem last stored, or null if nothing was stored.
     */
    public Object getItem() {
        return item;
    }
}
