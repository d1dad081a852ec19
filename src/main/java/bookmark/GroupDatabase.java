/*
 * A lazily created singleton that reads and writes shelf group rows through AppDbHelper. Rows
 * become GroupMessage objects through fromCursor, and go back through toContentValues. Most calls
 * filter by the user id column, but removeGroup, clearGroups and getDefaultGroupId act on every
 * user's rows.
 */
package bookmark;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.GroupMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架分组表，行与GroupMessage对应
 */
public class GroupDatabase {
	static final String TABLE = "book_group";

	private static GroupDatabase instance;
	private AppDbHelper dbHelper;

	private GroupDatabase() {
		// App.getInstance() is only set in Application.onCreate, so the first getInstance call
		// must come after that.
		dbHelper = new AppDbHelper(new DatabaseConfig(App.getInstance().getApplicationContext()));
	}

	/**
	 * synchronized so two threads calling at once cannot create two instances and two helpers.
	 */
	public static synchronized GroupDatabase getInstance() {
		if (instance == null) {
			instance = new GroupDatabase();
		}
		return instance;
	}

	/**
	 * 获取用户的全部分组
	 */
	public List<GroupMessage> getGroups(String userId) {
		List<GroupMessage> groups = new ArrayList<GroupMessage>();
		// Rows come back in ascending shelfPosition order; "" + userId turns a null id into the
		// text "null".
		Cursor c = dbHelper.getWritableDatabase().query(TABLE, null, GroupMessage.FIELD_USER_ID + "=?",
				new String[] { "" + userId }, null, null, "shelfPosition");
		while (c.moveToNext()) {
			GroupMessage group = new GroupMessage();
			group.fromCursor(c);
			groups.add(group);
		}
		c.close();
		return groups;
	}

	/**
	 * 本地新建的分组同步到服务端后，换成服务端的分组id
	 */
	public void replaceGroupId(String userId, int newGroupId, int oldGroupId) {
		ContentValues values = new ContentValues();
		values.put("groupId", newGroupId);
		// Only this user's rows with the old id change; for example, oldGroupId 5 and newGroupId
		// 120 rewrite each matching row of that user to 120.
		dbHelper.getWritableDatabase().update(TABLE, values, GroupMessage.FIELD_USER_ID + "=? AND groupId=?",
				new String[] { "" + userId, "" + oldGroupId });
	}

	public void clearGroups() {
		dbHelper.getWritableDatabase().delete(TABLE, null, null);
	}

	public void removeGroup(int groupId) {
		// Not filtered by user, so rows with this id are removed for every account.
		dbHelper.getWritableDatabase().delete(TABLE, "groupId=?", new String[] { "" + groupId });
	}

	/**
	 * 同一用户同一groupId的分组已存在则更新，否则插入
	 */
	public void saveGroup(GroupMessage group) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] args = { "" + group.getUserID(), "" + group.groupId };
		// update returns the number of rows changed; zero means no row exists for this user and
		// id, so an insert follows.
		int rows = db.update(TABLE, group.toContentValues(), GroupMessage.FIELD_USER_ID + "=? AND groupId=?", args);
		if (rows <= 0) {
			db.insert(TABLE, null, group.toContentValues());
		}
	}

	/**
	 * 默认分组的id，没有时为0
	 */
	public int getDefaultGroupId() {
		int groupId = 0;
		// Not filtered by user; with several default rows, the id returned is whichever row SQLite
		// yields first.
		Cursor c = dbHelper.getWritableDatabase().rawQuery("SELECT groupId FROM " + TABLE + " WHERE isDefault=1 LIMIT 1", null);
		if (c.moveToFirst()) {
			groupId = c.getInt(0);
		}
		c.close();
		return groupId;
	}
}
