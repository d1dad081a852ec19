/*
 * Adapter of reader background color swatches drawn as square ImageViews, where each ColorItem's
 * selected flag drives its view's selected state.
 */
package com.quavivex.android.ILYReader.reader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import reader.catalog.ColorItem;

/**
 * 阅读背景色块，选中的一块处于选中状态
 */
public class ReaderStyleAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ColorItem> items;

    public ReaderStyleAdapter(Context context, ArrayList<ColorItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Marks only the item at position as selected and clears the rest; a position outside the list
     * clears them all.
     */
    public void selectPosition(int position) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = i == position;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ColorItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused, so the image and the selected state are set on every call.
        ImageView view = convertView == null ? new ImageView(context) : (ImageView) convertView;
        // Each swatch is 36 dp square, so at density 2 it is 72 pixels.
        int size = (int) (36 * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        view.setImageResource(getItem(position).drawable);
        view.setSelected(getItem(position).selected);
        return view;
    }
}
