/*
 * Supplies text-only menu rows from a list of MenuItem objects. Each row is inflated once and
 * reused through a holder kept in the view's tag. getView also sets each row's view id to its
 * position, the same scheme CheckableMenuAdapter uses to map a container child back to its item.
 */
package com.quavivex.android.ILYReader.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

import java.util.ArrayList;

/**
 * 只有MoreMenuHolder,无选择状态
 * 
 */
public class MoreMenuAdapter extends BaseAdapter {
    private ArrayList<MenuItem> items;
    private LayoutInflater inflater;
    private Context context;

    /**
     * 构造函数.
     *
     * @param context 上下文
     * @param items menu数据列表
     */
    public MoreMenuAdapter(Context context, ArrayList<MenuItem> items)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items != null ? items.size() : 0;
    }

    /**
     * 获取menu item数据.
     * @param position
     * @return MenuItem
     */
    public MenuItem getItemAt(int position)
    {
        // Returns null for any non-negative position at or past the end, including every position
        // when the list is null.
        return position < getCount() ? items.get(position) : null;
    }

    @Override
    public Object getItem(int position)
    {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MoreMenuHolder holder;
        if (convertView == null)
        {
            convertView = inflateItemView();
            holder = new MoreMenuHolder();
            holder.nameView = convertView.findViewById(R.id.menu_name);
            convertView.setTag(holder);
        }
        else
        {
            holder = (MoreMenuHolder) convertView.getTag();
        }

        MenuItem item = getItemAt(position);
        // The item at this position is used without a null check; unlike the checkable adapter,
        // the label is never hidden.
        holder.nameView.setText(item.name);
        // Setting the row id to its position lets code holding only the child view recover the
        // item index.
        convertView.setId(position);
        return convertView;
    }

    private View inflateItemView()
    {
        return inflater.inflate(R.layout.menu_item_more, null);
    }

    private class MoreMenuHolder
    {
        public TextView nameView;
    }
}
