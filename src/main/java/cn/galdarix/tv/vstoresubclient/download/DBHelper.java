/*
 * Creates the download-record SQLite database at version 1 with a single table whose column names
 * come from DBUtil; onCreate runs only when the database file does not yet exist.
 */
package cn.galdarix.tv.vstoresubclient.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载记录数据库
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DBUtil.DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// PKG_ID is an autoincrement primary key; the two sizes and the save location are stored
		// as integers, and name, title and icon as text.
		db.execSQL("create table " + DBUtil.TABLE_NAME + " ("
				+ DBUtil.PKG_ID + " integer primary key autoincrement, "
				+ DBUtil.PKG_NAME + " text, "
				+ DBUtil.PKG_TITLE + " text, "
				+ DBUtil.PKG_ICON + " text, "
				+ DBUtil.CUR_SIZE + " integer, "
				+ DBUtil.TOTAL_SIZE + " integer, "
				+ DBUtil.SAVE_LOCATION + " integer)");
	}

	/**
	 * Left empty while DB_VERSION is 1; if the version is raised without upgrade steps here, an
	 * existing table keeps its old columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 目前只有第一版数据库
	}
}
