/*
 * Adapts a list of BookMark objects into rows of a ListView-style widget, each showing the
 * bookmark's name, its creation time and a chapter title. getView reuses recycled rows through a
 * ViewHolder kept in the row's tag, then refills the three text views for the current position.
 * The list is held by reference, so changes the caller makes to it show up on the next layout
 * pass.
 */
package bookmark.reader;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.reader.ReaderConfig;
import com.quavivex.android.ILYReader.reader.ReaderUtils;

import java.util.ArrayList;

public class BookMarkAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
        /**
         * Held by reference and may be null, in which case the adapter reports zero rows.
         */
        private ArrayList<BookMark> bookMarks;
        
        
        @Override
		public Object getItem(int position) {
			return getBookMark(position);
		}


        public BookMarkAdapter(Context context, ArrayList<BookMark> bookMarks) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.bookMarks = bookMarks;
        }

        @Override
        public int getCount() {
        	if(bookMarks != null) {
        		return bookMarks.size();
        	}
        	return 0;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0, so callers cannot tell rows apart by item ID.
            return 0;
        }

        public BookMark getBookMark(int position) {
            // Positions at or past the end yield null instead of an exception.
            if (position < getCount() ) {
                return bookMarks.get(position);
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated only when there is no recycled view; its three text views
            // are looked up once and stored in the tag.
            if (convertView == null) {
                convertView = inflateItemView();
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.bookmark_name_tv);
                holder.timeView = convertView.findViewById(R.id.bookmark_time_tv);
                holder.titleView=convertView.findViewById(R.id.bookmark_title_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BookMark bookMark = getBookMark(position);
   
            // Theme mode 1 uses the lighter gray for the chapter title, and every other mode uses
            // the darker gray.
            if(ReaderConfig.getInstance(context).getThemeMode() == 1) {
            	holder.titleView.setTextColor(Color.parseColor("#7d7d7d"));              
            } else {
            	holder.titleView.setTextColor(Color.parseColor("#414141"));
            }
            
        	// All whitespace is stripped from the displayed name, so "My  Book" shows as "MyBook".
        	holder.nameView.setText(bookMark.getBookmarkName().replaceAll("\\s",""));
        	holder.titleView.setLines(1);
            holder.timeView.setText(ReaderUtils.formatDisplayTime(bookMark.getCreateTime()));
            String chapterTitle=bookMark.getChapterName();
            // With no stored chapter name the title falls back to the chapter number, e.g. chapter
            // ID 12 shows "第12章".
            if(TextUtils.isEmpty(chapterTitle)){
            	chapterTitle="第"+bookMark.getChapterID()+"章";
            }
            holder.titleView.setText(chapterTitle);
            return convertView;
        }

        private View inflateItemView() {
            // Inflated without a parent view.
            return inflater.inflate(R.layout.reader_bookmark_item, null);
        }
        
        private class ViewHolder {
            public TextView nameView;
            public TextView timeView;
            public TextView titleView;
        }
	}
