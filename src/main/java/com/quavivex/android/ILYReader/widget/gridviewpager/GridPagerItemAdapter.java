/*
 * Holds the full item list and the page shape. The pager asks it for the page count and for each
 * page's slice of items, passes the slice to the subclass's createPageAdapter, and forwards item
 * clicks together with the page index.
 */
package com.quavivex.android.ILYReader.widget.gridviewpager;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 把数据按 rows x columns 一页分页, 每页一个GridView
 */
public abstract class GridPagerItemAdapter<T> {

    private final List<T> data;
    final int rows;
    final int columns;

    public GridPagerItemAdapter(List<T> data, int rows, int columns) {
        this.data = data;
        this.rows = rows;
        this.columns = columns;
    }

    int getPageCount() {
        int pageSize = rows * columns;
        // Ceiling division: 10 items at 2x4 per page gives (10 + 7) / 8 = 2 pages, and an empty
        // list gives 0. rows * columns must be positive.
        return (data.size() + pageSize - 1) / pageSize;
    }

    List<T> getPageItems(int pageIndex) {
        int pageSize = rows * columns;
        // subList returns a view of data, not a copy. In the example above, page 1 holds items 8
        // and 9.
        return data.subList(pageIndex * pageSize, Math.min(data.size(), (pageIndex + 1) * pageSize));
    }

    public abstract BaseAdapter createPageAdapter(List<T> pagerItemList, int pageIndex);

    /**
     * position为页内下标
     */
    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id, int pageIndex);
}
