/*
 * Holds the current book's bookmarks in memory and mirrors each add and remove into the bookmark
 * database. loadBookMarks fills the list for one user and content ID. hasBookMark answers whether
 * any mark lies in a chapter's position range and memoizes the answer in a string-keyed cache.
 * Every add or remove clears that cache, because a cached answer may no longer hold once the list
 * changes.
 */
package bookmark.reader;

import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.BookMark;

import bookmark.BookMarkDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookMarkManager {

    private BookMarkDB dbHelper;
    private List<BookMark> bookMarks;
    private static BookMarkManager instance;

	public static BookMarkManager getInstance() {
		if (instance == null) {
			instance = new BookMarkManager();
		}
		return instance;
	}

    private BookMarkManager() {
    	dbHelper = BookMarkDB.getInstance(App.getInstance());
    }
    
    /**
     * Keys have the form "chapter-start-end", e.g. "3-100-250", and each maps to whether a mark
     * was found in that range.
     */
    private HashMap<String, Boolean> existenceCache;
    {
    	existenceCache = new HashMap<>();
    }
    
    /**
     * Drops the singleton, so the next getInstance builds a fresh manager with a new database
     * helper and a new cache.
     */
    public void release() {
    	dbHelper = null;
    	existenceCache.clear();
    	existenceCache = null;
    	instance = null;
    }
    
    public List<BookMark> getBookMarks() {
        return bookMarks;
    }
    
    public void loadBookMarks(String userName,String contentID) {
    	// A null content ID leaves the current list untouched.
    	if(contentID==null){
    		return;
    	}
        bookMarks = dbHelper.getBookmarksForContent(userName,contentID);
    }

    public BookMark getBookMark(int position) {
        if (bookMarks != null && position >= 0 && bookMarks.size() > position) {
            return bookMarks.get(position);
        }
        return null;
    }

    private String makeCacheKey(int chapterID, int startPosition, int endPosition) {
    	return chapterID + "-" + startPosition + "-" + endPosition;
    }

    // 从缓存键中取出该章节和起始位置对应的结束位置，找不到时返回起始位置
    private int lookupKeyPosition(int chapterID, int startPosition) {
        // If several keys share this prefix, the value comes from whichever one the HashMap
        // iterates first.
        String prefix = chapterID + "-" + startPosition + "-";
        for (Map.Entry<String, Boolean> entry : existenceCache.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(prefix)) {
                try {
                    return Integer.parseInt(key.substring(prefix.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return startPosition;
    }

    public boolean hasBookMark(int chapterID, int startPosition, int endPosition) {

        String key = makeCacheKey(chapterID, startPosition, endPosition);
        if (existenceCache.containsKey(key)) {
            return existenceCache.get(key);
        } 
        
        int index = indexOfBookMark(chapterID, startPosition, endPosition);
        boolean value = index != -1;
        // Misses are cached as false, so a later call with the same range skips the list scan.
        existenceCache.put(key, value);

        return value;
    }

    private int indexOfBookMark(int chapterID, int startPosition, int endPosition) {
        if (bookMarks == null || bookMarks.size() <= 0) {
            return -1;
        }

        for (int i = 0; i < bookMarks.size(); i++) {
        	BookMark mark = bookMarks.get(i);
            // Returns the first mark in list order whose chapter matches and whose position lies
            // in the half-open range [start, end).
            if (mark.getChapterID() == chapterID) {
                int pos = mark.getPosition();
                if (pos >= startPosition && pos < endPosition) {
                    return i;
                }
            }
        }

        return -1;
    }
   
    public boolean addBookMark(BookMark bookMark) {
        if (bookMark == null) {
            return false;
        }
       
        if(bookMarks == null) {
        	bookMarks = new ArrayList<BookMark>();
        }
        // The cache is cleared before adding, since a range cached as false may now contain this
        // mark.
        existenceCache.clear();
        bookMarks.add(bookMark);
        // Status -1 is set before the upsert, so the stored row carries it.
        bookMark.setStatus(-1);
        dbHelper.upsert(bookMark);
        return true;
    }
    
    /**
     * 删除的bookmark根据@chapterID和@position作为判断依据。
     */
    public boolean removeBookMark(BookMark bookMark) {
    	if (bookMarks == null || bookMark == null) {
    		return false;
    	}
    	
    	return removeBookMarkAt(indexOfBookMark(bookMark));
    }

    public boolean removeBookMarkAt(int index) {
    	// The cache is cleared even when nothing is removed.
    	existenceCache.clear();
        if (index != -1) {
        	BookMark bm = bookMarks.remove(index);
        	// Soft-deleted rather than removed from the database.
        	dbHelper.softDelete(bm);
            return true;
        }
        
        return false;
    }
    
    public int indexOfBookMark(BookMark bookMark) {
    	if (bookMark == null || bookMarks == null || bookMarks.size() == 0) {
            return -1;
        }
    	// The end position is taken from a cached key with the same chapter and start. With no
    	// such key, the range covers only the mark's own position.
    	int startPosition = lookupKeyPosition(bookMark.getChapterID(), bookMark.getPosition());
        // E.g. with cached key "3-100-250", a mark in chapter 3 at 100 searches [100, 250). With
        // no such key the end is max(100, 101) = 101, so only position 100 matches.
        return indexOfBookMark(bookMark.getChapterID(), bookMark.getPosition(),
                Math.max(startPosition, bookMark.getPosition() + 1));
    }
}
