/*
 * Catalog panel for the reader page, with two tabs over one ListView. The catalog tab lists the
 * chapters copied from the ReadView and highlights the current one. The bookmark tab reloads
 * bookmarks from BookMarkManager on each tap. A tap on an entry loads the matching chapter into
 * the ReadView and then calls the dismiss listener. showIn must attach the panel to a container
 * before isShown can report true.
 */
package com.quavivex.android.ILYReader.reader.catalog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.reader.view.ReadView;

import java.util.ArrayList;

import bookmark.reader.BookMarkAdapter;
import bookmark.reader.BookMarkManager;
import reader.catalog.ChapterItem;

/**
 * 阅读页的目录面板：目录与书签两页，点一项跳到该章并关闭面板
 */
public class CatalogView {

    private final ReadView readView;
    private final View contentView;
    private final ListView listView;
    private final TextView catalogTab;
    private final TextView bookmarkTab;
    /**
     * The same list is handed to catalogAdapter, so clearing and refilling it changes what the
     * adapter shows.
     */
    private final ArrayList<ChapterItem> chapters = new ArrayList<>();
    /**
     * Refilled from BookMarkManager each time the bookmark tab is tapped.
     */
    private final ArrayList<BookMark> bookMarks = new ArrayList<>();
    private final ArrayAdapter<ChapterItem> catalogAdapter;
    private final BookMarkAdapter bookMarkAdapter;
    /**
     * Set by showIn; isShown reads its visibility.
     */
    private ViewGroup container;
    private PopupWindow.OnDismissListener dismissListener;

    public CatalogView(Activity activity, ReadView readView, String bookName) {
        this.readView = readView;
        contentView = activity.getLayoutInflater().inflate(R.layout.reader_catalog, null);
        ((TextView) contentView.findViewById(R.id.catalog_book_name)).setText(bookName);
        listView = contentView.findViewById(R.id.catalog_list);
        catalogTab = contentView.findViewById(R.id.tv_tab_catalog);
        bookmarkTab = contentView.findViewById(R.id.tv_tab_bookmark);
        catalogAdapter = new ArrayAdapter<ChapterItem>(activity, R.layout.reader_catalog_item, chapters) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass call reuses or inflates the row; the text is then replaced with
                // the chapter title instead of ChapterItem.toString().
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setText(chapters.get(position).getTitle());
                // 当前章节高亮
                v.setSelected(position == CatalogView.this.readView.getCurChapterIndex());
                return v;
            }
        };
        bookMarkAdapter = new BookMarkAdapter(activity, bookMarks);
        catalogTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCatalog();
            }
        });
        bookmarkTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data is reloaded on every tap. setAdapter rebinds the list, so no notify
                // call is needed.
                bookMarks.clear();
                bookMarks.addAll(BookMarkManager.getInstance().getBookMarks());
                catalogTab.setSelected(false);
                bookmarkTab.setSelected(true);
                listView.setAdapter(bookMarkAdapter);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The active tab is detected by comparing adapters. A catalog row's position is
                // its chapter index; a bookmark row uses its stored chapter id as an index into
                // chapters.
                int chapter = parent.getAdapter() == catalogAdapter ? position : bookMarks.get(position).getChapterID();
                // Out-of-range indices, such as a bookmark from a longer chapter list, load
                // nothing, but the panel is still dismissed.
                if (chapter >= 0 && chapter < chapters.size()) {
                    CatalogView.this.readView.loadChapter(chapters.get(chapter), true);
                }
                // hide only calls the listener; it does not change any view visibility itself.
                hide();
            }
        });
        showCatalog();
    }

    private void showCatalog() {
        catalogTab.setSelected(true);
        bookmarkTab.setSelected(false);
        listView.setAdapter(catalogAdapter);
        // A negative chapter index is clamped to the first row.
        listView.setSelection(Math.max(0, readView.getCurChapterIndex()));
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Null clears the list. The adapter is not notified here; showCatalog's setAdapter or show()
     * refreshes the rows.
     */
    public void setCatalogData(ArrayList<ChapterItem> data) {
        chapters.clear();
        if (data != null) {
            chapters.addAll(data);
        }
    }

    /** 目录数据变了：刷新列表 */
    public void show() {
        // Only refreshes the catalog rows; it does not make the panel visible.
        catalogAdapter.notifyDataSetChanged();
    }

    public void showIn(RelativeLayout layout) {
        container = layout;
        // A view can have only one parent, so the panel is taken out of any earlier container
        // before it is added to this one.
        if (contentView.getParent() != layout) {
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            layout.addView(contentView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // 阅读页已载入的目录
        setCatalogData(readView.getChapterList());
        showCatalog();
        layout.setVisibility(View.VISIBLE);
    }

    public boolean isShown() {
        // False until showIn has run; afterwards it follows the container's visibility.
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    public void hide() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }
}
