/*
 * Keeps bookmark rows and per-book reading-record rows in one SQLite table named "bookmark",
 * telling them apart by the bookmarkType column (1 for bookmarks, 0 for records). Every read goes
 * through queryBookmarks and every write through insertRow, updateRows or deleteRows, all sharing
 * one helper-owned database. WHERE clauses are built as text: buildSelection joins key/value
 * pairs, buildKeyCondition matches the four-column bookmark key, and each value is escaped by
 * quote. Higher methods look up the current row first, then keep the first match, delete any
 * duplicates, and update or insert. Soft deletion sets softDelete to 1, usually with status -1, so
 * listing methods filter on those columns.
 */
package bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.reader.ReaderUtils;
import app.util.Logger;

import app.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Callers get the single instance through getInstance; the constructor is private.
 */
public class BookMarkDB {
    private static BookMarkDB instance;
    private AppDbHelper dbHelper;

    private BookMarkDB(Context context) {
        dbHelper = new AppDbHelper(new DatabaseConfig(context));
    }

    /**
     * Creates the instance lazily on first call and returns that same object afterwards. It wraps
     * the application context rather than the caller's, so the long-lived instance does not keep a
     * shorter-lived context such as an activity alive.
     */
    public static BookMarkDB getInstance(Context context) {
        if (instance == null) {
            instance = new BookMarkDB(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Held only in memory: setProgress and getProgress read and write it, and no database method
     * uses it.
     */
    private double progress = 0;

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * 生成唯一性查询where条件
     *
     * @param bookMark
     * @return
     */
    private String buildKeyCondition(BookMark bookMark) {
        // Matches the four-column bookmark key. Every value, numbers included, goes through quote
        // and is compared as quoted text. For example, contentID b1, position 12, chapterID c3 and
        // type 1 give contentID = 'b1' AND position = '12' AND chapterID = 'c3' AND bookmarkType =
        // '1'. Callers add the userID condition themselves.
        return String.format(" contentID = %1$s AND position = %2$s AND chapterID = %3$s AND bookmarkType = %4$s ",
                quote(bookMark.getContentID()),
                quote(bookMark.getPosition()),
                quote(bookMark.getChapterID()),
                quote(bookMark.getBookmarkType())
        );
    }

    private static String quote(Object value) {
        // String.valueOf turns null into the text null, so a null value becomes the quoted literal
        // 'null' and matches only rows holding that text, not SQL NULL rows. Embedded single
        // quotes are doubled by sqlEscapeString.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * 构建key-value 值对 where 条件
     *
     * @param params key-value 键值对 如：new Object[]{"a","b","c","d"} 表示 a='b' and c='d'
     * @return
     */
    public static String buildSelection(Object... params) {
        // A null array or an odd number of arguments yields null, which the query, update and
        // delete helpers pass on as no WHERE clause, so it matches every row. Keys are inserted
        // raw and values are quoted. For example, ("a", "b", "c", 2) becomes a = 'b' AND c = '2'.
        String selection = null;
        if (params != null && params.length % 2 == 0) {
            selection = "";
            for (int i = 0; i < params.length / 2; i++) {
                if (i == 0) {
                    selection += params[i * 2] + " = " + quote(params[i * 2 + 1]);
                } else {
                    selection += " AND " + params[i * 2] + " = " + quote(params[i * 2 + 1]);
                }
            }
        }
        return selection;
    }

    private Cursor queryBookmarks(String whereClause, String orderBy) {
        // Opens the writable database even for reads. Returns null when the database is missing or
        // closed, so every caller checks the cursor for null before use and must close it.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        if (db != null && db.isOpen()) {
            cursor = db.query("bookmark", null, whereClause, null,
                    null, null, orderBy);
        }
        return cursor;
    }

    /**
     * 插入一条数据
     *
     * @param values 插入值
     * @return 插入一条的rowId
     */
    private final long insertRow(ContentValues values) {
        // Returns -1 for null values, for a missing or closed database, or when the insert fails
        // or throws. The exception is printed, not rethrown, so callers continue as if the insert
        // had been attempted.
        if (values != null) {
            long rowId = -1;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
                try {
                    rowId = db.insert("bookmark", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return rowId;
        }
        return -1;
    }

    /**
     * 删除数据
     *
     * @param where 删除where子句
     * @return 删除的行数
     */
    private final int deleteRows(String where) {
        // A null where deletes every row, as deleteAll relies on. The result is -1 only when the
        // database is unavailable; otherwise it is the deleted-row count.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = -1;
        if (db != null && db.isOpen()) {
            count = db.delete("bookmark", where, null);
        }
        return count;
    }

    /**
     * 更新数据
     *
     * @param values 更新值
     * @param where  更新where子句
     * @return 更新影响的行数
     */
    private final int updateRows(ContentValues values, String where) {
        // Writes the given columns on every row matching where, or on all rows if where is null.
        // It returns -1 when the database is unavailable, otherwise the number of rows changed.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = -1;
        if (db != null && db.isOpen()) {
            count = db.update("bookmark", values, where, null);
        }
        return count;
    }

    /**
     * A null bookmark counts as absent. Otherwise the lookup matches type 1 rows with the same
     * content, chapter, position and user, and it does not look at softDelete, so a soft-deleted
     * bookmark still counts as existing.
     */
    public boolean exists(BookMark bookMark) {
        if (bookMark == null) {
            return false;
        }
        List<BookMark> bookMarks = queryList(null, new Object[]{"contentID", bookMark.contentID,
                "chapterID", bookMark.chapterID, "position", bookMark.position,
                "bookmarkType", 1, "userID", bookMark.getUserID() + ""});
        if (bookMarks != null && bookMarks.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the WHERE clause from the shape of params. A single BookMark gives its key condition
     * plus userID. Any other single value is used as raw SQL text. Two or more values are read as
     * key/value pairs by buildSelection. It always returns a list, empty when nothing matches or
     * the database is unavailable.
     */
    private List<BookMark> queryList(String orderBy, Object... params) {
        int length = 0;
        if (params != null) {
            length = params.length;
        }
        String selection = null;
        if (length > 0) {
            if (length == 1) {
                Object param = params[0];
                if (param instanceof BookMark) {
                    BookMark bookmark = ((BookMark) param);
                    selection = buildKeyCondition(bookmark)
                            + " AND userID=" + quote(bookmark.getUserID());
                } else {
                    selection = param.toString();
                }
            } else {
                selection = buildSelection(params);
            }
        }
        Cursor cursor = queryBookmarks(selection, orderBy);
        List<BookMark> bookMarks = new ArrayList<BookMark>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    BookMark bookMark = new BookMark();
                    bookMark.fromCursor(cursor);
                    bookMarks.add(bookMark);
                } while (cursor.moveToNext());
            }
            // Closed after copying every row into a BookMark, so the returned objects do not
            // depend on the cursor.
            cursor.close();
        }
        return bookMarks;
    }

    /**
     * 判断用户是否有书签数据
     *
     * @param userId
     * @return
     */
    public boolean hasBookmarksForUser(String userId) {
        // Counts rows of either type and any softDelete state; moveToFirst returns true as soon as
        // one row exists.
        boolean hasBookmark = false;
        String selection = buildSelection("userID", userId + "");
        Cursor cursor = queryBookmarks(selection, null);
        if (cursor != null) {
            hasBookmark = cursor.moveToFirst();
            cursor.close();
        }
        return hasBookmark;
    }

    /**
     * Returns 1 once an insert has been issued for a bookmark that exists did not find, and -1
     * when it was already there. The rowId from insertRow is not checked.
     */
    public long insertIfAbsent(BookMark bookMark) {
        if (!exists(bookMark)) {
            // 添加创建日期
            if (TextUtils.isEmpty(bookMark.getCreateTime())) {
                bookMark.setCreateTime(ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            }
            insertRow(bookMark.toContentValues());
            return 1;
        }
        return -1L;
    }

    /**
     * 更新或插入数据库
     */
    public long upsert(BookMark bookMark) {
        // Looks up the row by key and user. If found, it overwrites that row while keeping the
        // stored createTime, and uses the current time only when the stored one is empty. If not
        // found, it inserts a new row. Both paths return 1.
        boolean existsInDb = false;
        // 判断bookmark是否存在
        String where = buildKeyCondition(bookMark)
                + " AND userID=" + quote(bookMark.getUserID());
        Cursor cursor = queryBookmarks(where, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                existsInDb = true;
                BookMark orinigalBookmark = new BookMark();
                orinigalBookmark.fromCursor(cursor);
                // 保留原创建日期
                bookMark.setCreateTime(orinigalBookmark.getCreateTime());
                // 添加创建日期
                if (TextUtils.isEmpty(bookMark.getCreateTime())) {
                    bookMark.setCreateTime(ReaderUtils.formatDate(
                            System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                }
                // Reuses the same key and user condition, so if duplicates share that key, all of
                // them receive these values.
                updateRows(bookMark.toContentValues(), where);
            }
            cursor.close();
        }
        if (!existsInDb) {
            // 添加创建日期
            if (TextUtils.isEmpty(bookMark.getCreateTime())) {
                bookMark.setCreateTime(ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            }
            insertRow(bookMark.toContentValues());
        }
        return 1;
    }

    /**
     * 当且仅当有的情况下
     *
     * @param bookMark
     */
    public void restore(BookMark bookMark) {
        // Writes the whole bookmark over the matching row with softDelete reset to 0; if no row
        // matches, nothing is inserted.
        bookMark.setSoftDelete(0);
        updateRows(bookMark.toContentValues(), buildKeyCondition(bookMark)
                + " AND userID=" + quote(bookMark.getUserID()));
    }

    public BookMark find(BookMark bookMark) {
        String where = buildKeyCondition(bookMark)
                + " AND userID=" + quote(bookMark.getUserID());
        // Returns a fresh BookMark read from the first matching row, or null when there is none or
        // the database is unavailable.
        Cursor cursor = queryBookmarks(where, null);
        BookMark orinigalBookmark = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                orinigalBookmark = new BookMark();
                orinigalBookmark.fromCursor(cursor);
            }
            cursor.close();
        }
        return orinigalBookmark;
    }

    /**
     * 获取指定书籍的书签列表
     *
     * @param userId
     * @param contentid
     * @return
     */
    public List<BookMark> getBookmarksForContent(String userId, String contentid) {
        // Lists type 1 rows for one content and user that are not soft-deleted. The four pairs are
        // quoted by buildSelection, so the integers compare as text, for example softDelete = '0'.
        String key1 = "contentID";
        String value1 = contentid;

        String key2 = "bookmarkType";
        int value2 = 1;

        String key3 = "softDelete";
        int value3 = 0;

        String key4 = "userID";
        String value4 = userId + "";
        return queryList(null, key1, value1, key2, value2, key3, value3, key4, value4);
    }

    public int deleteAll() {
        // Passes a null where, so every row of both types and all users is removed, and the
        // removed count is returned.
        return deleteRows(null);
    }

    /**
     * 删除书签
     *
     * @param bookMark
     */
    public void deleteBookmark(BookMark bookMark) {
        // A hard delete; compare softDelete below, which keeps the row and only flags it.
        deleteRows(buildKeyCondition(bookMark)
                + " AND userID=" + quote(bookMark.getUserID()));
    }

    /**
     * 软删除书签（标记为已删除）
     *
     * @param bookMark
     */
    public void softDelete(BookMark bookMark) {
        // Overwrites the row from the bookmark's own fields, so any other changes held in the
        // object are saved along with the two flags.
        bookMark.setStatus(-1);
        bookMark.setSoftDelete(1);
        updateRows(bookMark.toContentValues(),
                buildKeyCondition(bookMark) + " AND userID=" + quote(bookMark.getUserID()));
    }

    /**
     * 获取制定内容的删除书签列表
     *
     * @param userId
     * @param contentid
     * @return
     */
    public List<BookMark> getDeletedBookmarksForContent(String userId, String contentid) {
        // Filters on status -1 rather than softDelete, so it finds rows flagged by softDelete and
        // markRecordDeleted, both of which set status to -1.
        String key1 = "bookmarkType";
        int value1 = 1;

        String key2 = "status";
        int value2 = -1;

        String key3 = "contentID";
        String value3 = contentid;

        String key4 = "userID";
        String value4 = userId + "";

        return queryList(null, key1, value1, key2, value2, key3, value3, key4, value4);
    }

    /**
     * 获取所有已删除的书签列表
     *
     * @param userId
     * @return
     */
    public List<BookMark> getDeletedBookmarksForUser(String userId) {
        // Same filter as the per-content version but across all of one user's contents.
        String key1 = "bookmarkType";
        int value1 = 1;

        String key2 = "status";
        int value2 = -1;

        String key3 = "userID";
        String value3 = userId + "";
        return queryList(null, key1, value1, key2, value2, key3, value3);
    }

    /**
     * 获取用户bookmark列表
     *
     * @param userId
     * @param orderBy 排序字段
     * @return
     */
    public List<BookMark> getUserBookmarks(String userId, String orderBy) {
        // Returns both row types in every softDelete state for the user; orderBy is passed
        // straight into the SQL ORDER BY clause.
        return queryList(orderBy, "userID", userId + "");
    }

    private String buildRecordWhere(BookMark bookMark) {
        // Selects a user's type 0 rows for one content. Every update through this clause reaches
        // all duplicates of that record, not only one row id.
        String key1 = "contentID";
        String value1 = bookMark.getContentID();

        String key2 = "bookmarkType";
        int value2 = 0;

        String key3 = "userID";
        String value3 = bookMark.getUserID() + "";
        return buildSelection(key1, value1, key2, value2, key3, value3);
    }

    public void replaceUserId(String originalUserId, String newUserId) {
        // Moves only type 0 rows from one user to another; type 1 bookmark rows keep the original
        // userID.
        if (TextUtils.isEmpty(newUserId) || TextUtils.isEmpty(originalUserId)) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("userID", newUserId);
        updateRows(cv, buildSelection(new Object[]{"bookmarkType", 0, "userID", originalUserId}));
    }

    /**
     * 设置解密key
     */
    public void setDecodeKey(String userId, String contentID, String decodeKey) {
        // Empty arguments end the call early, so an empty key is never written.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(contentID) || TextUtils.isEmpty(decodeKey)) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("decodeKey", decodeKey);
        updateBookmark(userId, contentID, cv);
    }

    /**
     * 更新书籍状态
     */
    public void updateStatus(String userId, List<String> contentIds, int status) {
        // A null or empty id list returns before any SQL is built, which the comma trimming below
        // depends on.
        if (TextUtils.isEmpty(userId) || contentIds == null || contentIds.size() <= 0) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        StringBuffer sqlIn = new StringBuffer();
        for (String contendId : contentIds) {
            sqlIn.append(quote(contendId));
            sqlIn.append(",");
        }
        // Drops the trailing comma, so ids a and b give 'a','b'. With at least one id there is
        // always a comma to find.
        sqlIn.delete(sqlIn.lastIndexOf(","), sqlIn.length());
        // The IN list is made of ids that were each passed through quote, and the userID is quoted
        // the same way; bookmarkType is compared as the text '0'.
        String where = String.format("bookmarkType='%d' AND userID=%s AND contentID IN(%s)",
                0,
                quote(userId + ""),
                sqlIn.toString());
        updateRows(cv, where);
    }

    /**
     * 设置书籍是否按顺序阅读
     */
    public void setOrder(String userId, String contentID, boolean isOrder) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(contentID)) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("isOrder", isOrder ? 1 : 0);
        updateBookmark(userId, contentID, cv);
    }

    public void updateBookmark(String userId, String contentID, ContentValues cv) {
        // Returns early for null or empty values because SQLiteDatabase.update cannot build an
        // UPDATE with no columns to set.
        if (cv == null || cv.size() <= 0) {
            return;
        }
        String key1 = "bookmarkType";
        int value1 = 0;

        String key2 = "userID";
        String value2 = userId;

        String key3 = "contentID";
        String value3 = contentID;
        updateRows(cv, buildSelection(new Object[]{key1, value1, key2, value2, key3, value3}));
    }

    /**
     * 保存书签
     */
    public void saveBookmark(BookMark bookMark) {
        // The lookup does not filter by user, so the first row kept here and the extra rows
        // deleted can belong to any userID that holds this content at type 0.
        List<BookMark> bookMarks = queryList(null,
                "bookmarkType", 0,
                "contentID", bookMark.contentID);
        // Keeps the first row returned and deletes the others by id, so later updates by content
        // and user meet a single row.
        if (bookMarks.size() > 1) {
            for (int i = 1; i < bookMarks.size(); i++) {
                deleteRows("id=" + bookMarks.get(i).id);
            }
        }
        if (bookMarks != null && bookMarks.size() > 0) {
            BookMark source = bookMarks.get(0);
            // Merges only when the owners agree: either side has no user, or both users are equal.
            // Otherwise the stored row belongs to another user and the incoming record is inserted
            // as a new row.
            if (TextUtils.isEmpty(source.getUserID())
                    || TextUtils.isEmpty(bookMark.getUserID())
                    || source.getUserID().equals(bookMark.getUserID())) {
                // bookmarkId不需要覆盖 createTime不进行覆盖 decodeKey
                ContentValues values = source.toContentValues();
                // The stored row's values are the base, so only an empty createTime, bookmarkID or
                // decodeKey is filled from the incoming record; the stored position and other
                // fields are kept.
                values.put("softDelete", 0);
                if (TextUtils.isEmpty(source.getCreateTime())) {
                    values.put("createTime",
                            ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                }
                if (TextUtils.isEmpty(source.getBookmarkID())) {
                    values.put("bookmarkID", bookMark.getBookmarkID());
                }
                if (TextUtils.isEmpty(source.getDecodeKey())) {
                    values.put("decodeKey", bookMark.getDecodeKey());
                }
                // A stored row with no owner is claimed: the incoming userID is written, and the
                // update is aimed at ownerless rows, because matching on the new userID would find
                // nothing yet.
                if (TextUtils.isEmpty(source.getUserID())) {
                    values.put("userID", bookMark.getUserID());
                    updateUnownedBookmarks(values);
                } else {
                    String where = buildSelection(
                            new Object[]{"contentID", source.contentID,
                                    "bookmarkType", 0,
                                    "userID", source.getUserID() + ""});
                    updateRows(values, where);
                }
            } else {
                if (TextUtils.isEmpty(bookMark.getCreateTime())) {
                    bookMark.setCreateTime(ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                }
                insertRow(bookMark.toContentValues());
                Logger.log("BookMarkDB", String.format("insert bookMark id:%s name:%s", bookMark.contentID, bookMark.contentName));
            }
        } else {
            if (TextUtils.isEmpty(bookMark.getCreateTime())) {
                bookMark.setCreateTime(ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            }
            insertRow(bookMark.toContentValues());
            Logger.log("BookMarkDB", String.format("insert bookMark id:%s name:%s", bookMark.contentID, bookMark.contentName));
        }
    }

    /**
     * 合并书签
     *
     * @param bookMark
     */
    public void mergeBookmark(BookMark bookMark) {
        // Unlike saveBookmark, the lookup is limited to the incoming user's rows, and the same
        // first-row-wins dedupe follows.
        List<BookMark> bookMarks = queryList(null, "bookmarkType", 0,
                "contentID", bookMark.contentID, "userID", bookMark.getUserID());
        if (bookMarks.size() > 1) {
            for (int i = 1; i < bookMarks.size(); i++) {
                deleteRows("id=" + bookMarks.get(i).id);
            }
        }
        if (bookMarks != null && bookMarks.size() > 0) {
            BookMark source = bookMarks.get(0);
            // Returns before any update or the log line, so a soft-deleted record is neither
            // revived nor overwritten by a merge.
            if (source.getSoftDelete() == 1) {//已软删除则不覆盖
                return;
            }
            ContentValues values = source.toContentValues();
            values.put("softDelete", 0);
            if (TextUtils.isEmpty(source.getCreateTime())) {
                values.put("createTime",
                        ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            }
            if (TextUtils.isEmpty(source.getBookmarkID())) {
                values.put("bookmarkID", bookMark.getBookmarkID());
            }
            if (TextUtils.isEmpty(source.getDecodeKey())) {
                values.put("decodeKey", bookMark.getDecodeKey());
            }
            if (TextUtils.isEmpty(source.getUserID())) {
                values.put("userID", bookMark.getUserID());
                updateUnownedBookmarks(values);
            } else {
                String where = buildSelection(
                        new Object[]{"contentID", source.contentID,
                                "bookmarkType", 0,
                                "userID", source.getUserID() + ""});
                updateRows(values, where);
            }
        } else {
            if (TextUtils.isEmpty(bookMark.getCreateTime())) {
                bookMark.setCreateTime(ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            }
            insertRow(bookMark.toContentValues());
        }
        // Logged both after updating an existing row and after inserting a new one, so the message
        // does not mean a new row was added.
        Logger.log("BookMarkDB", String.format("insert bookMark id:%s name:%s", bookMark.contentID, bookMark.contentName));
    }

    /**
     * 修改未登录书籍
     *
     * @param values
     */
    private void updateUnownedBookmarks(ContentValues values) {
        // Needs contentID inside values, which the callers get from toContentValues. Only type 0
        // rows whose userID is the empty string or NULL are changed, so rows owned by any user
        // stay untouched.
        updateRows(values,
                String.format("bookmarkType='%s' AND contentID=%s AND (userID='' OR userID is null)",
                        0, quote(values.getAsString("contentID"))
                )
        );
    }

    public int setShelfPosition(String userId, String contentId, double position) {
        // Returns the updateRows count, 0 when the user has no type 0 row for this content and -1
        // when the database is unavailable.
        ContentValues values = new ContentValues();
        values.put("shelfPosition", position);
        return updateRows(values,
                buildSelection("contentID", contentId, "bookmarkType", 0,
                        "userID", userId + ""));
    }

    /**
     * 设置 最近阅读
     *
     * @param userId
     * @param contendId
     * @param recentRead 是否是最近阅读
     */
    public int setRecentRead(String userId, String contendId, int recentRead) {
        // Setting 1 also stamps recentReadTime with the current epoch milliseconds as text, which
        // getRecentReadBookmarks orders by. Setting 0 leaves the old time in place.
        ContentValues values = new ContentValues();
        values.put("is_recent_read", recentRead);
        if (recentRead == 1) {
            values.put("recentReadTime", String.valueOf(System.currentTimeMillis()));
        }
        return updateRows(values,
                buildSelection("contentID", contendId, "bookmarkType", 0,
                        "userID", userId + ""));
    }


    /**
     * 更新recentReadTime，不改变isRecentRead的值
     */
    public int updateRecentReadTime(String userId, String contendId, long time) {
        // Stamps the current system time as text and leaves is_recent_read unchanged.
        ContentValues values = new ContentValues();
        values.put("recentReadTime", String.valueOf(System.currentTimeMillis()));//记录时间
        return updateRows(values,
                buildSelection("contentID", contendId, "bookmarkType", 0,
                        "userID", userId + ""));
    }

    /**
     * 将一个分组中的书籍移到另一个分组
     */
    public void setGroup(String userId, int groupId, int recentReadGroup) {
        // Moves every type 0 row of the user from groupId into recentReadGroup and sets status -1
        // on each of them.
        ContentValues values = new ContentValues();
        values.put("groupId", recentReadGroup);
        values.put("status", -1);
        updateRows(values,
                buildSelection("groupId", groupId, "bookmarkType", 0,
                        "userID", userId + ""));
    }

    public void setGroupId(String userId, String contentId, int groupId, int recentReadGroup) {
        // Writes groupId and status -1 on the user's type 0 rows for one content.
        ContentValues values = new ContentValues();
        values.put("groupId", groupId);
        values.put("status", -1);
        updateRows(values,
                buildSelection("contentID", contentId, "bookmarkType", 0,
                        "userID", userId + ""));
    }

    /**
     * 移动分组
     */
    public void updateGroupId(String userId, String contentId, int groupId) {
        // Changes groupId only; status is left as it is, unlike setGroup and setGroupId.
        ContentValues values = new ContentValues();
        values.put("groupId", groupId);
        updateRows(values,
                buildSelection("contentID", contentId, "bookmarkType", 0,
                        "userID", userId + ""));
    }


    /**
     * 同步书架书籍
     */
    public void syncBookmark(BookMark bookMark) {
        // Same per-user lookup and dedupe as mergeBookmark, but here the incoming record wins.
        List<BookMark> bookMarks = queryList(null, "bookmarkType", 0,
                "contentID", bookMark.contentID, "userID", bookMark.getUserID());
        if (bookMarks.size() > 1) {
            for (int i = 1; i < bookMarks.size(); i++) {
                deleteRows("id=" + bookMarks.get(i).id);
            }
        }
        if (bookMarks != null && bookMarks.size() > 0) {
            BookMark source = bookMarks.get(0);
            // 以新数据为准，空字段取原记录的值
            ContentValues values = bookMark.toContentValues();
            if (TextUtils.isEmpty(bookMark.getBookType())) {
                values.put("bookType", source.getBookType());
            }
            if (TextUtils.isEmpty(bookMark.getDecodeKey())) {
                values.put("decodeKey", source.getDecodeKey());
            }
            if (TextUtils.isEmpty(bookMark.getBuilder())) {
                values.put("builder", source.getBuilder());
            }
            if (TextUtils.isEmpty(bookMark.getCreateTime())) {
                if (TextUtils.isEmpty(source.getCreateTime())) {
                    values.put("createTime", ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                } else {
                    values.put("createTime", source.getCreateTime());
                }
            }
            values.put("softDelete", 0);
            if (TextUtils.isEmpty(source.getUserID())) {
                values.put("userID", bookMark.getUserID());
                updateUnownedBookmarks(values);
            } else {
                // 制定更新条件 只更新自己账号下的书籍
                updateRows(values,
                        String.format("userID=%s AND contentID=%s AND bookmarkType='%s'",
                                quote(bookMark.getUserID()),
                                quote(bookMark.getContentID()),
                                0)
                );
            }
        } else {
            // A new row gets defaults for builder, bookType "0" and the current time as createTime
            // when the incoming record leaves them empty.
            ContentValues values = bookMark.toContentValues();
            if (TextUtils.isEmpty(bookMark.getBuilder())) {
                values.put("builder", "quavivex");
            }
            if (TextUtils.isEmpty(bookMark.getCreateTime())) {
                values.put("createTime",
                        ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            }
            if (TextUtils.isEmpty(bookMark.getBookType())) {
                values.put("bookType", "0");
            }
            insertRow(values);
        }
    }

    /**
     * 更新阅读位置
     */
    public void updateReadPosition(BookMark bookMark) {
        // Does nothing when the user has no type 0 record for this content; only an existing
        // record gets its position and recent-read state changed.
        List<BookMark> bookMarks = queryList(null, "contentID", bookMark.getContentID(),
                "bookmarkType", 0,
                "userID", bookMark.getUserID() + "");
        if (bookMarks != null && bookMarks.size() > 0) {
            BookMark source = bookMarks.get(0);
            // Copies the stored row and overwrites only max, chapterID, position and softDelete,
            // so other stored fields survive the update.
            ContentValues cv = source.toContentValues();
            cv.put("max", bookMark.getChapterSize());
            cv.put("chapterID", bookMark.getChapterID());
            cv.put("position", bookMark.getPosition());
            cv.put("softDelete", 0);
            source.setSoftDelete(0);
            updateRows(cv, buildRecordWhere(source));
            // 更新最近阅读时间
            List<BookMark> list = getRecentReadBookmarks(bookMark.getUserID());
            int len = 0;
            boolean isExistsOfReader = false;
            if (list != null && (len = list.size()) > 0) {
                //判断是否存在
                Iterator<BookMark> journalIterator = list.iterator();
                while (journalIterator.hasNext()) {
                    BookMark mark = journalIterator.next();
                    if (mark.getContentID().equals(bookMark.getContentID())) {
                        isExistsOfReader = true;
                        break;
                    }
                }
            }
            // Only a count of exactly four triggers eviction. For example, four entries without
            // this content clear is_recent_read on list item 3 and then mark this content, leaving
            // four entries. Any other count just marks this content.
            if (len == 4) {//最近阅读已经满4条了
                if (isExistsOfReader) {//已经存在于最近阅读里面
                    updateRecentReadTime(bookMark.getUserID(), bookMark.getContentID(), System.currentTimeMillis());//更新已经存在的
                } else {//不存在 则先取消掉最久远的最近阅读，  在设置为最近阅读
                    BookMark mark = list.get(3);
                    setRecentRead(mark.getUserID(), mark.getContentID(), 0);
                    setRecentRead(bookMark.getUserID(), bookMark.getContentID(), 1);
                }
            } else {//小于4  直接设置为最近阅读即可
                setRecentRead(bookMark.getUserID(), bookMark.getContentID(), 1);
            }
        }
    }

    /**
     * 移除阅读记录
     *
     * @param bookMark
     */
    public void removeRecord(BookMark bookMark) {
        // A hard delete of every type 0 row for this content and user, duplicates included.
        deleteRows(buildRecordWhere(bookMark));
    }

    /**
     * 获取所有删除的记录
     *
     * @param userId
     * @return
     */
    public List<BookMark> getDeletedRecords(String userId) {
        // Uses the same status -1 filter as the deleted-bookmark queries, but for type 0 rows.
        return queryList(null, "status", -1,
                "bookmarkType", 0,
                "userID", userId + "");
    }

    public BookMark findRecord(String contentID, String userId) {
        // Only rows not soft-deleted are considered; duplicates beyond the first are deleted, so
        // this lookup can also write to the table.
        List<BookMark> bookMarks = queryList(null, "contentID", contentID,
                "bookmarkType", 0,
                "userID", userId + "",
                "softDelete", 0);
        if (bookMarks != null && bookMarks.size() > 0) {
            if (bookMarks.size() > 1) {
                for (int i = 1; i < bookMarks.size(); i++) {
                    deleteRows("id=" + bookMarks.get(i).id);
                }
            }
            return bookMarks.get(0);
        }
        return null;
    }

    /**
     * 获取用户书签
     */
    public List<BookMark> getBookmarksForUsers(String userId, String orderBy, String otherUserId) {
        // When otherUserId is empty or equals userId, only that user's live type 0 rows are
        // returned. Otherwise the rows of both users and ownerless rows come back in one query.
        List<BookMark> bookmarks = new ArrayList<BookMark>();
        if (TextUtils.isEmpty(otherUserId) || otherUserId.equals(userId)) {
            String key1 = "bookmarkType";
            int value1 = 0;

            String key2 = "softDelete";
            int value2 = 0;

            String key3 = "userID";
            String value3 = userId + "";

            bookmarks = queryList(orderBy, key1, value1, key2, value2, key3, value3);
            // 查询当前用户数据 否则查询传递过来的userId和当前用户的书架数据
        } else {
            // Both ids are escaped by quote before being placed in the IN list; ownerless rows are
            // matched by the empty string or NULL.
            String where = String.format("bookmarkType='%s' AND softDelete='%s' AND (userID in(%s,%s) OR userID='' OR userID is null)",
                    0,
                    0,
                    quote(userId), quote(otherUserId));
            Cursor cursor = queryBookmarks(where, orderBy);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        BookMark bookMark = new BookMark();
                        bookMark.fromCursor(cursor);
                        bookmarks.add(bookMark);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return bookmarks;
    }

    /**
     * 判断是否存在指定的书签
     *
     * @return
     */
    public boolean hasBookmarkForContent(String contentId) {
        // Checks for a live type 0 row of this content under any user, including ownerless rows.
        List<BookMark> bookmarks = queryList(null, "bookmarkType", 0,
                "contentID", contentId, "softDelete", 0);
        if (bookmarks != null && bookmarks.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取所有阅读记录
     *
     * @param userId
     * @param orderBy
     * @return
     */
    public List<BookMark> getRecordsForUser(String userId, String orderBy) {
        // Includes soft-deleted and status -1 records; callers wanting only live ones must filter.
        return queryList(orderBy, "bookmarkType", 0, "userID", userId + "");
    }

    /**
     * 获取builder不为other的阅读记录
     */
    public List<BookMark> getNonOtherRecords(String userId, String orderBy) {
        // Rows whose builder is NULL are also left out, since NULL NOT IN (...) is not true in
        // SQL.
        List<BookMark> bookmarks = new ArrayList<BookMark>();
        String where = String.format("bookmarkType='%s' AND userID=%s AND builder NOT IN('%s')",
                0,
                quote(userId + ""),
                "other");
        Cursor cursor = queryBookmarks(where, orderBy);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    BookMark bookMark = new BookMark();
                    bookMark.fromCursor(cursor);
                    bookmarks.add(bookMark);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return bookmarks;
    }

    public void markRecordDeleted(String userId, String contentId) {
        // Uses the first matching record, but the update goes through buildRecordWhere, so every
        // duplicate is flagged too.
        List<BookMark> records = queryList(null, "contentID", contentId,
                "bookmarkType", 0,
                "userID", userId + "");
        if (records != null && records.size() > 0) {
            BookMark record = records.get(0);
            record.setStatus(-1);
            record.setSoftDelete(1);
            // Clearing is_recent_read also drops the record from getRecentReadBookmarks.
            record.setIsRecentRead(0);
            updateRows(record.toContentValues(), buildRecordWhere(record));
        }
    }

    public List<BookMark> getRecentReadBookmarks(String userId) {
        // Loads live type 0 rows marked recent for the user, then orders them in memory because
        // recentReadTime is stored as text.
        List<BookMark> all = queryList(null, "is_recent_read", 1,
                "bookmarkType", 0,
                "softDelete", 0,
                "userID", userId + "");
        try {
            Collections.sort(all, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    BookMark a = (BookMark) lhs;
                    BookMark b = (BookMark) rhs;
                    return compareBookmarks(a, b);
                }

                public int compareBookmarks(BookMark a, BookMark b) {
                    long aTime = -1;
                    long bTime = -1;
                    // A missing or non-numeric time leaves the value at -1, so such rows fall back
                    // to createTime or sort behind rows with a time.
                    try {
                        aTime = Long.valueOf(a.getRecentReadTime());
                    } catch (Exception e) {
                    }
                    try {
                        bTime = Long.valueOf(b.getRecentReadTime());
                    } catch (Exception e) {
                    }
                    // When either side has a positive time, the newer one comes first. For
                    // example, a=2000 and b=1000 give result -1000, so -1 puts a first; a=-1 and
                    // b=500 give 501, so 1 puts b first.
                    if (aTime > 0 || bTime > 0) {
                        if (aTime == bTime) {
                            return 0;
                        }
                        long result = bTime - aTime;
                        if (result <= 0) {
                            return -1;
                        }
                        return 1;
                    } else {
                        // With no usable times on either side, rows are ordered by createTime
                        // newest first. An empty createTime on a sorts a first, and a parse
                        // failure also returns -1.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            if (TextUtils.isEmpty(a.getCreateTime())) {
                                return -1;
                            }
                            if (TextUtils.isEmpty(b.getCreateTime())) {
                                return 1;
                            }
                            Date aDate = format.parse(a.getCreateTime());
                            Date bDate = format.parse(b.getCreateTime());
                            return bDate.compareTo(aDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            return -1;
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return all;
    }

    public void clearRecentRead(String userId, String contentId) {
        // A blank content id returns without touching the database.
        if (StringUtils.isBlank(contentId)) {
            return;
        }
        List<BookMark> db = queryList(null, "contentID", contentId,
                "bookmarkType", 0,
                "userID", userId + "");
        if (db != null && db.size() > 0) {
            BookMark bookMark = db.get(0);
            bookMark.setIsRecentRead(0);
            ContentValues cv = bookMark.toContentValues();
            // Writes the whole stored row back with is_recent_read 0, hitting every duplicate of
            // that record; recentReadTime keeps its old value.
            updateRows(cv, buildRecordWhere(bookMark));
        }
    }

    /**
     * 搜索书籍
     *
     * @param keyword
     * @return
     */
    public List<BookMark> searchBookmarks(String keyword) {
        // Returns null for an empty keyword but an empty list when nothing matches, so callers
        // must handle both.
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }
        List<BookMark> bookmarks = new ArrayList<BookMark>();
        // 转义单引号，避免关键字破坏SQL语句
        String escaped = keyword.replace("'", "''");
        // Matches either column across all users and both row types, and SQLite's LIKE ignores
        // ASCII case by default.
        String where = String.format(
                "contentName like '%s' OR author like '%s'",
                "%" + escaped + "%",
                "%" + escaped + "%"
        );
        Cursor cursor = queryBookmarks(where, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    BookMark item = new BookMark();
                    item.fromCursor(cursor);
                    // Soft-deleted rows are dropped here in Java rather than in the WHERE clause.
                    if (1 != item.getSoftDelete()) {
                        bookmarks.add(item);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return bookmarks;
    }
}
