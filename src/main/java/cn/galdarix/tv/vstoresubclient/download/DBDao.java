/*
 * Stores download progress for packages in a SQLite table whose names come from DBUtil, with each
 * row keyed by package name plus save location. Every method gets a database from dbHelper, runs
 * one statement and closes it before returning. Writers insert a row, update its downloaded byte
 * count, or delete it. Readers rebuild AppBean objects and mark them finished with a paused
 * result, so restored downloads show as paused rather than running.
 */
package cn.galdarix.tv.vstoresubclient.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.util.ArrayList;
import java.util.List;

/** 下载记录；各方法用完即关闭数据库，故同步执行，以免一个线程关闭另一个线程正在用的连接 */
public class DBDao {
	/**
	 * Source of the database for every call; closeDB closes the helper itself, not just one
	 * connection.
	 */
	private DBHelper dbHelper;
	/**
	 * Supplies the localized pause label that readers put into each rebuilt AppBean.
	 */
	private Context mContext;

	public DBDao(Context context) {
		dbHelper = new DBHelper(context);
		this.mContext = context;
	};

	public synchronized void closeDB() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * Inserts without checking for an existing row with the same package and location; isHasDatas
	 * answers that question.
	 */
	public synchronized void addRecord(String pkgName, String pkgTitle, String iconUrl,
			long curSize, long totalSize, int loadLocation) {
		MLog.d("向数据库中添加记录 pkgName=" + pkgName + " ,pkgIconUrl:" + iconUrl
				+ " ,curSize=" + curSize + " ,totalSize=" + totalSize
				+ " ,saveLocation=" + loadLocation);
		SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
		String insertSql = "insert into " + DBUtil.TABLE_NAME + " ( "
				+ DBUtil.PKG_NAME + " ," + DBUtil.PKG_TITLE + " ,"
				+ DBUtil.PKG_ICON + " ," + DBUtil.CUR_SIZE + " ,"
				+ DBUtil.TOTAL_SIZE + " ," + DBUtil.SAVE_LOCATION
				+ " ) values (?,?,?,?,?,?)";
		// Bind values must stay in the same order as the column list above: name, title, icon,
		// current size, total size, location.
		Object[] bindArgs = { pkgName, pkgTitle, iconUrl, curSize, totalSize,
				loadLocation };
		sqldb.execSQL(insertSql, bindArgs);
		if (sqldb.isOpen())
			sqldb.close();

	}

	/**
	 * Changes only cur_size, matching on both package name and location. If no row matches, the
	 * UPDATE touches zero rows and nothing is stored.
	 */
	public synchronized void updateDownloadProgress(String pkgName, long curSize,
			int saveLocation) {
		SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
		String updateSql = "update " + DBUtil.TABLE_NAME + " set "
				+ DBUtil.CUR_SIZE + " =?" + " where " + DBUtil.PKG_NAME
				+ " =? and " + DBUtil.SAVE_LOCATION + "=?";
		Object[] bindArgs = { curSize, pkgName, saveLocation };
		sqldb.execSQL(updateSql, bindArgs);
		if (sqldb.isOpen())
			sqldb.close();
		MLog.d("保存应用[" + pkgName + "]当前下载进度:" + curSize);
	}

	/**
	 * Returns true when at least one row exists for this package at this location. Only pkg_id is
	 * selected because the caller needs existence, not values.
	 */
	public synchronized boolean isHasDatas(String pkgName, int saveLocation) {
		SQLiteDatabase sqldb = dbHelper.getReadableDatabase();
		String selectSql = "select " + DBUtil.PKG_ID + " from "
				+ DBUtil.TABLE_NAME + " where " + DBUtil.PKG_NAME + "=? and "
				+ DBUtil.SAVE_LOCATION + "=?";
		// rawQuery binds strings only, so the location number is passed as text, for example 1
		// becomes "1".
		Cursor cursor = sqldb.rawQuery(selectSql, new String[] { pkgName,
				Integer.toString(saveLocation) });
		boolean flag = false;
		if (cursor.moveToNext()) {
			flag = true;
		}
		cursor.close();
		if (sqldb.isOpen()) {
			sqldb.close();
		}
		return flag;
	}

	/**
	 * Returns every row in the table, for all packages and both locations.
	 */
	public synchronized ArrayList<AppBean> getDownloadRecord(Context context) {
		ArrayList<AppBean> arrs = new ArrayList<AppBean>();
		SQLiteDatabase sqldb = dbHelper.getReadableDatabase();
		String selectSql = "select " + DBUtil.PKG_NAME + " ," + DBUtil.PKG_TITLE
				+ " ," + DBUtil.PKG_ICON + " ," + DBUtil.CUR_SIZE + " ,"
				+ DBUtil.TOTAL_SIZE + " ," + DBUtil.SAVE_LOCATION + " from "
				+ DBUtil.TABLE_NAME;
		Cursor cursor = sqldb.rawQuery(selectSql, null);
		// The cursor is closed only inside this branch; the database is closed afterwards either
		// way.
		if (cursor != null && cursor.getColumnCount() > 0) {
			while (cursor.moveToNext()) {
				// Column indexes follow the select list: 0 name, 1 title, 2 icon URL, 3 current
				// bytes, 4 total bytes, 5 location.
				String pkgName = cursor.getString(0);
				AppBean app = new AppBean();
				app.setPkgName(pkgName);
				app.setApkTitle(cursor.getString(1));
				app.setApkIconUrl(cursor.getString(2));
				app.setDownloadedBytes(cursor.getLong(3));
				app.setApkBytes(cursor.getLong(4));
				app.setSaveLocation(cursor.getInt(5));
				arrs.add(app);
				// FINISHED with a PAUSE result is how a stored but incomplete download is
				// presented to the rest of the code.
				app.setStatus(AppBean.Status.FINISHED);
				app.setResult(AppBean.Result.PAUSE);
				app.setStrStatus(mContext.getString(R.string.yet_pause_str));
				MLog.d("在库中读取到得记录信息 pkgName=" + pkgName + " ,curSize="
						+ app.getDownloadedBytes() + " ,totalSize="
						+ app.getApkBytes() + " ,saveLocation="
						+ app.getSaveLocation());
			}
			cursor.close();
		}
		if (sqldb.isOpen()) {
			sqldb.close();
		}
		MLog.d("数据库中的数量:" + arrs.size());
		return arrs;
	}

	/**
	 * Rows for the same package at the other location are left untouched.
	 */
	public synchronized void deleteRecord(String pkgName, int saveLocation) {
		MLog.d("删除库中的记录 pkgName=" + pkgName);
		SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
		sqldb.delete(DBUtil.TABLE_NAME, DBUtil.PKG_NAME + "=? and "
				+ DBUtil.SAVE_LOCATION + "=?",
				new String[] { pkgName, Integer.toString(saveLocation) });
		if (sqldb.isOpen()) {
			sqldb.close();
		}
	}

	/**
	 * Returns every row for the package, one per location; a package stored both externally and
	 * internally yields two beans.
	 */
	public synchronized List<AppBean> getRecordByPkgName(String pkgName) {
		List<AppBean> arrs = new ArrayList<AppBean>();
		SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
		// pkg_name is not selected, so each index is one lower than in getDownloadRecord, and the
		// name comes from the argument.
		String selectSql = "select " + DBUtil.PKG_TITLE + " ," + DBUtil.PKG_ICON
				+ " ," + DBUtil.CUR_SIZE + " ," + DBUtil.TOTAL_SIZE + " ,"
				+ DBUtil.SAVE_LOCATION + " from " + DBUtil.TABLE_NAME + " where "
				+ DBUtil.PKG_NAME + " =?";
		Cursor cursor = sqldb.rawQuery(selectSql, new String[] { pkgName });
		if (cursor != null && cursor.getColumnCount() > 0) {
			while (cursor.moveToNext()) {
				AppBean app = new AppBean();
				app.setPkgName(pkgName);
				app.setApkTitle(cursor.getString(0));
				app.setApkIconUrl(cursor.getString(1));
				app.setDownloadedBytes(cursor.getLong(2));
				app.setApkBytes(cursor.getLong(3));
				app.setSaveLocation(cursor.getInt(4));
				app.setStatus(AppBean.Status.FINISHED);
				app.setResult(AppBean.Result.PAUSE);
				app.setStrStatus(mContext.getString(R.string.yet_pause_str));
				arrs.add(app);
				MLog.d("在库中读取到得记录信息 pkgName=" + pkgName + " ,curSize="
						+ app.getDownloadedBytes() + " ,totalSize="
						+ app.getApkBytes() + " ,saveLocation="
						+ app.getSaveLocation());
			}
			cursor.close();
		}
		if (sqldb.isOpen()) {
			sqldb.close();
		}
		MLog.d("数据库中的数量:" + arrs.size());
		return arrs;
	}

}
