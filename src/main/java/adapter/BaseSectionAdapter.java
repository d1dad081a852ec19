/*
 * Shows a list of MenuItem entries in which items with isHeader set get their own view type,
 * layout and bind method, while the other items use the ordinary layout and convert. Because
 * isSectionType reports the header type, section rows are also laid out full-span and cannot be
 * dragged.
 */
package adapter;

import android.view.ViewGroup;

import java.util.List;

import entity.MenuItem;

/**
 * 分组列表: isHeader的项用分组头布局, 由convertHeader绑定; 其余项用convert
 */
public abstract class BaseSectionAdapter<T extends MenuItem> extends BaseBookAdapter<T> {

    /**
     * Must differ from the ordinary type 0 and stay below the base adapter's fixed-row types.
     */
    private static final int SECTION_HEADER_VIEW = 0x00000444;

    private int sectionHeadResId;

    public BaseSectionAdapter(int layoutResId, int sectionHeadResId, List<T> data) {
        super(layoutResId, data);
        this.sectionHeadResId = sectionHeadResId;
    }

    protected abstract void convertHeader(BaseViewHolder helper, T item);

    @Override
    protected int getDefItemViewType(int position) {
        return getItem(position).isHeader ? SECTION_HEADER_VIEW : 0;
    }

    @Override
    protected boolean isSectionType(int viewType) {
        return viewType == SECTION_HEADER_VIEW;
    }

    @Override
    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_HEADER_VIEW) {
            return createBaseViewHolder(parent, sectionHeadResId);
        }
        return super.onCreateDefViewHolder(parent, viewType);
    }

    @Override
    protected void dispatchConvert(BaseViewHolder holder, T item) {
        if (item.isHeader) {
            convertHeader(holder, item);
        } else {
            convert(holder, item);
        }
    }
}
