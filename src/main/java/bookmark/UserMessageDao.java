/*
 * Stores per-user messages in the SQLite table "user_msg" through one shared instance built on the
 * application context. insert and update copy the same ten MyMessageBean fields into
 * ContentValues, and queryAll maps rows back into beans field by field. update picks the row by
 * the bean's id. queryAll and countUnread filter by the user ID of the current account from
 * AccountManager, and countUnread counts state "0" as unread. Each method opens a writable
 * database, closes it in finally, and on error prints the trace and returns 0 or the list built so
 * far.
 */
package bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavivex.android.ILYReader.bean.MyMessageBean;

import user.AccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息数据库访问控制
 */
public class UserMessageDao {
	/**
	 * Shared by every call; each method opens and closes its own database from it.
	 */
	private AppDbHelper dbHelper;
	private static UserMessageDao instance;

	private UserMessageDao(Context c) {
		DatabaseConfig config = new DatabaseConfig(c);
		this.dbHelper = new AppDbHelper(config);
	}

	/**
	 * 获取UserMessageDao实例
	 */
	public static synchronized UserMessageDao getInstance(Context c) {
		// Only the first caller's context is used; later calls get the same instance.
		if (instance == null) {
			instance = new UserMessageDao(c.getApplicationContext());
		}
		return instance;
	}

	private void closeResources(SQLiteDatabase db, Cursor c) {
		if (db != null) {
			db.close();
		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * 插入消息
	 * @param e 消息bean
	 * @return id
	 */
	public long insert(MyMessageBean e) {
		// Stays 0 on an exception; otherwise the new row ID, or -1 when the insert fails. The
		// bean's id is not put, so it is not written here.
		long r = 0;
		SQLiteDatabase db = null;
		try {
			db = this.dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("userId", e.userId);
			values.put("msgHeadIcon", e.msgHeadIcon);
			values.put("msgTitle", e.msgTitle);
			values.put("msgContent", e.msgContent);
			values.put("msgType", e.msgType);
			values.put("bookID", e.bookID);
			values.put("subjectID", e.subjectID);
			values.put("url", e.url);
			values.put("state", e.state);
			values.put("createTime", e.createTime);
			r = db.insert("user_msg", null, values);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeResources(db, null);
		}
		return r;
	}

	/**
	 * 更新消息
	 * @param e 消息bean
	 */
	public int update(MyMessageBean e) {
		SQLiteDatabase db = null;
		int r = 0;
		try {
			db = this.dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("userId", e.userId);
			values.put("msgHeadIcon", e.msgHeadIcon);
			values.put("msgTitle", e.msgTitle);
			values.put("msgContent", e.msgContent);
			values.put("msgType", e.msgType);
			values.put("bookID", e.bookID);
			values.put("subjectID", e.subjectID);
			values.put("url", e.url);
			values.put("state", e.state);
			values.put("createTime", e.createTime);
			// Row chosen by the bean's id as a string; the result is rows changed, 0 when no row
			// has that id. id is not in values, so it stays as it is.
			r = db.update("user_msg", values, "id=?", new String[] { "" + e.id });
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeResources(db, null);
		}
		return r;
	}

	/**
	 * 查询消息
	 */
	public List<MyMessageBean> queryAll() {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<MyMessageBean> l = null;
		try {
			l = new ArrayList<MyMessageBean>();
			db = this.dbHelper.getWritableDatabase();
			// Only the logged-in account's messages, highest id first.
			c = db.rawQuery("select * from user_msg where userId=? order by id desc", new String[] { AccountManager.getInstance().getAccount().getUserId() });
			while (c.moveToNext()) {
				MyMessageBean e = new MyMessageBean();
				// Columns are looked up by name, so column order in the table does not matter.
				e.id = c.getInt(c.getColumnIndex("id"));
				e.userId = c.getString(c.getColumnIndex("userId"));
				e.msgHeadIcon = c.getString(c.getColumnIndex("msgHeadIcon"));
				e.msgTitle = c.getString(c.getColumnIndex("msgTitle"));
				e.msgContent = c.getString(c.getColumnIndex("msgContent"));
				e.msgType = c.getInt(c.getColumnIndex("msgType"));
				e.bookID = c.getString(c.getColumnIndex("bookID"));
				e.subjectID = c.getString(c.getColumnIndex("subjectID"));
				e.url = c.getString(c.getColumnIndex("url"));
				e.state = c.getInt(c.getColumnIndex("state"));
				e.createTime = c.getString(c.getColumnIndex("createTime"));
				l.add(e);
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
	 * 统计未读消息
	 * @return 未读消息数
	 */
	public int countUnread() {
		SQLiteDatabase db = null;
		int r = 0;
		try {
			db = this.dbHelper.getWritableDatabase();
			// count(*) yields one row; r keeps 0 if the query throws.
			Cursor c = db.rawQuery("select count(*) from user_msg where userId=? and state=?", new String[] {
					AccountManager.getInstance().getAccount().getUserId(), "0" });
			if (c.moveToNext()) {
				r = c.getInt(0);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResources(db, null);
		}
		return r;
	}
}
