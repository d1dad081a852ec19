/*
 * Supplies the Context, the fixed database file name and the schema version that AppDbHelper
 * passes to SQLiteOpenHelper.
 */
package bookmark;

import android.content.Context;

/**
 * 本地数据库配置：库名与版本
 */
public class DatabaseConfig {
	private static final String DB_NAME = "ilyreader.db";
	/**
	 * Raising this makes SQLiteOpenHelper call AppDbHelper.onUpgrade on existing databases.
	 */
	private static final int DB_VERSION = 1;

	private Context context;

	public DatabaseConfig(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public String getName() {
		return DB_NAME;
	}

	public int getVersion() {
		return DB_VERSION;
	}
}
