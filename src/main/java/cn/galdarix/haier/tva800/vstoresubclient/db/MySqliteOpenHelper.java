/*
 * Opens vstoresubclient.db and creates its login_history table the first time the database is
 * created; the constructor ignores its version argument and always passes curVersion to
 * SQLiteOpenHelper.
 */
package cn.galdarix.haier.tva800.vstoresubclient.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySqliteOpenHelper extends SQLiteOpenHelper {

	private final static String dbName = "vstoresubclient.db";
	private final static int curVersion = 1;
	
	
	public MySqliteOpenHelper(Context context,int version) {
		super(context, dbName, null, curVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// An integer primary key _id becomes SQLite's rowid, so inserts that leave it out get one
		// assigned.
		String loginHistorySql = "create table if not exists login_history(_id integer primary key ,name varchar,password varchar,last_login_time timestamp)";
		db.execSQL(loginHistorySql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
