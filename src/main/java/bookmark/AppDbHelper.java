/*
 * Defines the local SQLite schema. When the database file is first created, it makes four tables:
 * shelf books and in-book bookmarks, text digests, user messages and shelf groups. The name and
 * version come from DatabaseConfig. The group table name comes from GroupDatabase.TABLE, so both
 * classes use the same table.
 */
package bookmark;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建书架/书签、摘要、消息、分组表
 */
public class AppDbHelper extends SQLiteOpenHelper {

	public AppDbHelper(DatabaseConfig config) {
		// The null cursor factory selects SQLite's default cursors.
		super(config.getContext(), config.getName(), null, config.getVersion());
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not exist yet; IF NOT EXISTS
	 * keeps each statement harmless if its table is already there.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// bookmarkType 0：书架上的一本书（阅读记录）；1：书内书签
		db.execSQL("CREATE TABLE IF NOT EXISTS bookmark ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, contentID TEXT, chapterID INTEGER, position INTEGER,"
				+ " bookmarkType INTEGER, userID TEXT, softDelete INTEGER DEFAULT 0, status INTEGER DEFAULT 0,"
				+ " decodeKey TEXT, isOrder INTEGER DEFAULT 0, groupId INTEGER DEFAULT 0, shelfPosition REAL DEFAULT 0,"
				+ " is_recent_read INTEGER DEFAULT 0, recentReadTime TEXT, createTime TEXT, bookmarkID TEXT,"
				+ " builder TEXT, bookType TEXT, max INTEGER, contentName TEXT, author TEXT, bookmarkName TEXT,"
				+ " chapterName TEXT, logoUrl TEXT, feeType TEXT, isFee INTEGER DEFAULT 0, feeStart TEXT,"
				+ " filePath TEXT, outBookId TEXT, sourceType INTEGER DEFAULT 0, limitType INTEGER DEFAULT 0,"
				+ " cpid INTEGER DEFAULT 0, contentFormatType TEXT, priceLeDou TEXT, promotionPriceLeDou TEXT,"
				+ " limitPriceLeDou TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS book_digests ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, content_id TEXT, chapters_id INTEGER, position INTEGER,"
				+ " userid TEXT, status INTEGER DEFAULT 0, action INTEGER DEFAULT 0, server_id TEXT,"
				+ " count INTEGER DEFAULT 0, content TEXT, msg TEXT, date INTEGER DEFAULT 0, bg_color INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS user_msg ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, msgHeadIcon TEXT, msgTitle TEXT,"
				+ " msgContent TEXT, msgType INTEGER, bookID TEXT, subjectID TEXT, url TEXT, state INTEGER DEFAULT 0,"
				+ " createTime TEXT)");
		// GroupDatabase.getGroups sorts these rows by the shelfPosition column declared here.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + GroupDatabase.TABLE + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER, groupName TEXT, number INTEGER DEFAULT 0,"
				+ " isDefault INTEGER DEFAULT 0, createTime TEXT, shelfPosition REAL DEFAULT 0, userid TEXT)");
	}

	/**
	 * Runs when DatabaseConfig's version rises above the stored one; because it does nothing,
	 * existing databases keep the columns made by onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 只有第一版，无需升级
	}
}
