/*
 * Stores reading bookmarks in the SQLite table "bookmark" through one shared instance built on the
 * application context. Each data method gets a writable database from the helper, runs one insert,
 * update, delete or query, and closes the database in finally. Failures are printed and turned
 * into 0, an empty list, false or null. Lookups, update and most deletes match bookmarkType "0"
 * plus a user ID, often with a content ID. Status "1" marks completed rows and "-1" deleted ones.
 * findByContentAndUser and hasBookMarkForContent also prune duplicate rows for a content, keeping
 * the first row returned.
 */
package bookmark;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavivex.android.ILYReader.bean.BookMark;

import app.util.Logger;
import app.util.StringUtils;
import user.AccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 书签数据库访问控制
 */
public class BookMarkDao {
	/**
	 * Shared by every call; each method opens its own database from this helper and closes it
	 * before returning.
	 */
	private AppDbHelper dbHelper;
	private static BookMarkDao instance;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private BookMarkDao(Context c) {
		DatabaseConfig config = new DatabaseConfig(c);
		this.dbHelper = new AppDbHelper(config);
	}

	/**
	 * 获取BookMarkDao实例
	 */
	public static synchronized BookMarkDao getInstance(Context c) {
		// Only the first caller's context is used; later calls return the same instance whatever
		// context they pass, and the class lock keeps concurrent first calls from building two.
		if (instance == null) {
			instance = new BookMarkDao(c.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Either argument may be null; the write methods pass null for the cursor.
	 */
	private void closeResources(SQLiteDatabase db, Cursor c) {
		if (db != null) {
			db.close();
		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * 插入书签
	 * @param bookMark 书签
	 * @return id
	 */
	public long insert(BookMark bookMark) {
		// Stays 0 if opening the database or the insert throws; otherwise SQLiteDatabase.insert
		// gives the new row ID, or -1 when the insert fails.
		long r = 0;
		SQLiteDatabase db = null;
		try {
			db = this.dbHelper.getWritableDatabase();
			r = db.insert("bookmark", null, bookMark.toContentValues());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResources(db, null);
		}
		return r;
	}

	/**
	 * 更新书签
	 * @param bookMark 书签
	 * @return 更新的行数
	 */
	public int update(BookMark bookMark) {
		SQLiteDatabase db = null;
		int r = 0;
		try {
			db = this.dbHelper.getWritableDatabase();
			// Order must match the placeholders (contentID, bookmarkType, userID), so every type
			// "0" row for this content and user is overwritten, duplicates included.
			String[] whereArgs = { bookMark.getContentID(), "0", bookMark.getUserID() };
			r = db.update("bookmark", bookMark.toContentValues(), "contentID=? and bookmarkType=? and userID=? ",
					whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResources(db, null);
		}
		return r;
	}

	/**
	 * 删除 status 为 1 的书签
	 * @return 删除的行数
	 */
	public int deleteCompleted(BookMark bookMark) {
		SQLiteDatabase db = null;
		int r = 0;
		try {
			db = this.dbHelper.getWritableDatabase();
			Logger.d("xzy", "contentID=" + bookMark.getContentID() + " userId=" + bookMark.getUserID());
			// Only rows marked completed (status "1") go; a bookmark for the same content with
			// another status is kept.
			r = db.delete("bookmark", "contentID=? and bookmarkType=? and userID=? and status=? ", new String[] {
					bookMark.getContentID(), "0", bookMark.getUserID(), "1" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResources(db, null);
		}
		return r;
	}

	/**
	 * 通过id删除
	 * @param id 书签id
	 * @return 删除的行数
	 */
	public int deleteById(String id) {
		SQLiteDatabase db = null;
		int r = 0;
		try {
			db = this.dbHelper.getWritableDatabase();
			// Matches on id alone, with no user or type filter.
			r = db.delete("bookmark", "id=?", new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResources(db, null);
		}
		return r;
	}

	/**
	 * 删除
	 */
	public int deleteByContent(BookMark bookMark) {
		SQLiteDatabase db = null;
		int r = 0;
		try {
			db = this.dbHelper.getWritableDatabase();
			// Removes every type "0" row for this content and user, whatever its status.
			r = db.delete("bookmark", "contentID=? and bookmarkType=? and userID=?",
					new String[] { bookMark.getContentID(), "0", bookMark.getUserID() });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResources(db, null);
		}
		return r;
	}

	/**
	 * 查找用户书签
	 * @param userID 用户id
	 * @return 书签List
	 */
	public List<BookMark> queryByUser(String userID) {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<BookMark> l = null;
		try {
			l = new ArrayList<BookMark>();
			db = this.dbHelper.getWritableDatabase();
			// Newest read first; rows of every status are included.
			c = db.rawQuery("select * from bookmark where userID=? and bookmarkType=? order by recentReadTime desc", new String[] { userID, "0" });
			while (c.moveToNext()) {
				BookMark bookMark = new BookMark();
				bookMark.fromCursor(c);
				l.add(bookMark);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResources(db, c);
		}
		return l;
	}

	/**
	 * 查询已经完成阅读的书籍
	 */
	public List<BookMark> queryCompletedByUser(String userID) {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<BookMark> l = null;
		try {
			l = new ArrayList<BookMark>();
			db = this.dbHelper.getWritableDatabase();
			// No ORDER BY, so the list follows SQLite's row order.
			c = db.rawQuery("select * from bookmark where userID=? and bookmarkType=? and status=? ", new String[] {
					userID, "0", "1" });
			while (c.moveToNext()) {
				BookMark bookMark = new BookMark();
				bookMark.fromCursor(c);
				l.add(bookMark);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResources(db, c);
		}
		return l;
	}

	/**
	 * 查询用户删除的书籍
	 */
	public List<BookMark> queryDeletedByUser(String userID) {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<BookMark> l = null;
		try {
			l = new ArrayList<BookMark>();
			db = this.dbHelper.getWritableDatabase();
			// Same shape as queryCompletedByUser but selects status "-1".
			c = db.rawQuery("select * from bookmark where userID=? and bookmarkType=? and status=? ", new String[] {
					userID, "0", "-1" });
			while (c.moveToNext()) {
				BookMark bookMark = new BookMark();
				bookMark.fromCursor(c);
				l.add(bookMark);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResources(db, c);
		}
		return l;
	}

	/**
	 * 书签是否存在
	 * @return true存在 false不存在
	 */
	public boolean exists(BookMark bookMark) {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<BookMark> l = null;
		try {
			l = new ArrayList<BookMark>();
			db = this.dbHelper.getWritableDatabase();
			c = db.rawQuery("select * from bookmark where userID=? and bookmarkType=? and contentID=?",
					new String[] { bookMark.getUserID(), "0", bookMark.getContentID() });
			while (c.moveToNext()) {
				BookMark b = new BookMark();
				b.fromCursor(c);
				l.add(b);
			}
			c.close();
		} catch (Exception e) {
			// An error discards any partial read so the method answers false.
			l = null;
			e.printStackTrace();
		} finally {
			closeResources(db, c);
		}
		return (l != null && l.size() > 0) ? true : false;
	}

	/**
	 * 查询书签
	 * @param contentID 内容id
	 * @param userID 用户id
	 * @return 第一条书签，没有时返回null
	 */
	public BookMark findByContentAndUser(String contentID, String userID) {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<BookMark> l = null;
		try {
			l = new ArrayList<BookMark>();
			db = this.dbHelper.getWritableDatabase();
			c = db.rawQuery("select * from bookmark where userID=? and bookmarkType=? and contentID=?",
					new String[] { userID, "0", contentID });
			while (c.moveToNext()) {
				BookMark bookMark = new BookMark();
				bookMark.fromCursor(c);
				l.add(bookMark);
			}
			c.close();
			// If several rows match, each after the first is deleted by id; e.g. matches with ids
			// 7, 9, 12 in cursor order delete 9 and 12 and return the row with id 7, so later
			// calls see a single bookmark.
			if (l != null && l.size() > 0) {
				// 删除重复的书签，只保留第一条
				if (l.size() > 1) {
					for (int i = 1; i < l.size(); i++) {
						// Concatenation turns the numeric id into the string deleteById binds.
						deleteById("" + l.get(i).id);
					}
				}
				return l.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResources(db, c);
		}
		// Reached when nothing matches or an exception was caught.
		return null;
	}

	/**
	 * 判断是否有书签
	 * @param contentID 内容id
	 */
	public boolean hasBookMarkForContent(String contentID) {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<BookMark> l = null;
		// Without a saved user ID the lookup uses the user ID "000000".
		String userID = StringUtils.isBlank(AccountManager.getInstance().getSavedUserId()) ? "000000" : AccountManager.getInstance().getSavedUserId();
		try {
			l = new ArrayList<BookMark>();
			db = this.dbHelper.getWritableDatabase();
			c = db.rawQuery("select * from bookmark where userID=? and bookmarkType=? and contentID=?",
					new String[] { userID, "0", contentID });
			while (c.moveToNext()) {
				BookMark bookMark = new BookMark();
				bookMark.fromCursor(c);
				l.add(bookMark);
			}
			c.close();
			if (l != null && l.size() > 0) {
				// 删除重复的书签，只保留第一条
				if (l.size() > 1) {
					for (int i = 1; i < l.size(); i++) {
						deleteById("" + l.get(i).id);
					}
				}
				// Duplicates were already pruned as in findByContentAndUser before this answer.
				return l.get(0) != null ? true : false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResources(db, c);
		}
		return false;
	}
}
