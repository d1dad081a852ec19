/*
 * Records which book and user pairs have automatic purchase turned on, in a SQLite table of a
 * local database. A lazily created singleton owns the SQLiteOpenHelper, which creates the table on
 * first open. Each lookup or insert opens the database and closes it in finally. Blank ids return
 * early from both methods, and database exceptions are printed rather than thrown, so a failed
 * lookup reads as false.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * 自动购买的书籍
 * 
 */
public class AutoBuyDao {

	private AutoBuyDbHelper dbHelper;
	private static final String AUTO_BUY_TABLE = "user_auto_buy";
	private static AutoBuyDao instance;
	
	private AutoBuyDao(Context context) {
		dbHelper = new AutoBuyDbHelper(context);
	}
	
	/**
	 * The first caller's context is kept for the helper, and later contexts are ignored.
	 */
	public synchronized static AutoBuyDao getInstance(Context context) {
		if (instance == null) {
			instance = new AutoBuyDao(context);
		}
		return instance;
	}
	
	/** 是否【自动购买】 **/
	public boolean isAutoBuy(String bookId, String userId){
		if(TextUtils.isEmpty(bookId) || TextUtils.isEmpty(userId)){
			return false;
		}
		boolean result = false;
		SQLiteDatabase db = null;
		Cursor c = null;
		try{
			db = dbHelper.getReadableDatabase();
			c = db.query(AUTO_BUY_TABLE, null, "bookId=? and userId=?", new String[]{bookId,userId}, null, null, null);
			// Any matching row counts, so duplicates left by repeated saves do not change the
			// answer.
			if(c != null && c.getCount()>0){
				result = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(c != null){
				c.close();
			}
			if(db != null){
				db.close();
			}
		}
		return result;
	}
	
	/** 保存【自动购买】 **/
	public void saveAutoBuy(String bookId, String userId){
		if(TextUtils.isEmpty(bookId) || TextUtils.isEmpty(userId)){
			return;
		}
		SQLiteDatabase db = null;
		try{
			db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("bookId", bookId);
			values.put("userId", userId);
			// There is no uniqueness check, so saving the same pair twice inserts a second row.
			db.insert(AUTO_BUY_TABLE, null, values);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}
	}

	private class AutoBuyDbHelper extends SQLiteOpenHelper{

		public AutoBuyDbHelper(Context context) {
			super(context, "changdu.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS user_auto_buy(id INTEGER PRIMARY KEY AUTOINCREMENT, bookId TEXT, userId TEXT)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}
	
}
