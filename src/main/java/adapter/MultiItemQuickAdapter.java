/*
 * Chooses each row's layout from the type its entity reports, using the layout ids registered
 * through addItemType.
 */
package adapter;

import android.util.SparseIntArray;
import android.view.ViewGroup;

import java.util.List;

import entity.BaseEntity;

/**
 * 多布局列表: 每项的getItemType()对应addItemType登记的布局
 */
public abstract class MultiItemQuickAdapter<T extends BaseEntity> extends BaseBookAdapter<T> {

    private final SparseIntArray layouts = new SparseIntArray();

    public MultiItemQuickAdapter(List<T> data) {
        // A layout id of 0 is passed because layouts come from the type map rather than a single
        // id.
        super(0, data);
    }

    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    protected int getDefItemViewType(int position) {
        return getItem(position).getItemType();
    }

    @Override
    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        // A type that was never registered yields 0, SparseIntArray's default.
        return createBaseViewHolder(parent, layouts.get(viewType));
    }
}
