/*
 * Keeps account name and password pairs in the login_history table, each with the time of its
 * latest login. recordHistory picks update or insert by reading the whole table through
 * listHistory. listHistory returns rows newest first, which getNearestLoginHistory depends on.
 * Each method that touches the database opens it through MySqliteOpenHelper and closes it before
 * returning.
 */
package cn.galdarix.haier.tva800.vstoresubclient.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户登录历史记录帮助类
 */
public class LoginHistorySqliteHelper {

	private MySqliteOpenHelper mSqliteOpenHelper;


	/**
	 * Shared by all instances; the fixed-width yyyy-MM-dd HH:mm:ss text sorts in the same order as
	 * time, which the descending last_login_time query relies on.
	 */
	private static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	public LoginHistorySqliteHelper(Context context){
		mSqliteOpenHelper = new MySqliteOpenHelper(context,1);


	}


	/**
	 * 判断名字是否存在，如果存在则更新，如果不存在，则插入
	 */
	public void recordHistory(String name,String pwd){
		// contains reads every row, so each recorded login costs a full table read before the
		// single write.
		if(contains(name)){
			updateHistory(name,pwd);
		}else{
			insertHistory(name, pwd);
		}
	}


	public void insertHistory(String name,String pwd){
		SQLiteDatabase database = mSqliteOpenHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", name);
		contentValues.put("password", pwd);
		contentValues.put("last_login_time", mDateFormat.format(new Date()));
		// The empty nullColumnHack matters only for empty ContentValues, and here three columns
		// are always set.
		database.insert("login_history", "", contentValues);
		database.close();
	}



	public List<Map<String,String>> listHistory(){
		List<Map<String, String>> historys = new ArrayList<Map<String,String>>();
		SQLiteDatabase database =  mSqliteOpenHelper.getReadableDatabase();
		Cursor cursor = database.query("login_history", new String[]{"name","password"}, null, null, null, null, "last_login_time desc");
		while(cursor.moveToNext()){
			Map<String, String> map = new HashMap<String,String>();
			map.put("name", cursor.getString(0));
			map.put("password", cursor.getString(1));
			historys.add(map);

		}
		database.close();
		cursor.close();
		return historys;
	}



	public boolean contains(String name){
		// A null name counts as absent, so recordHistory inserts a new row for it.
		if(name == null){
			return false;
		}
		List<Map<String, String>> data = this.listHistory();
		String tempName;
		for(Map<String, String> temp: data){
			tempName = temp.get("name");
			if(name.equals(tempName) ){
				return true;
			}
		}
		return false;
	}



	public void updateHistory(String name,String pwd){
		SQLiteDatabase database = mSqliteOpenHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("password", pwd);
		contentValues.put("last_login_time", mDateFormat.format(new Date()));
		// Changes every row with this name; recordHistory calls it only after contains has found
		// one.
		database.update("login_history", contentValues, "name=?", new String[]{name});
		database.close();
	}


	public String[] getNearestLoginHistory(){

		// Stays null when the table is empty or the newest row has a null name or password.
		String[] nearestLoginArrs = null;


		List<Map<String, String>> arrs = this.listHistory();
		if(arrs != null && arrs.size() > 0){
			// Index 0 is the most recent login because listHistory sorts by last_login_time
			// descending.
			Map<String, String> history = arrs.get(0);
			if(history != null){
				String account = history.get("name");
				String password = history.get("password");
				if(account != null && password != null){
					nearestLoginArrs = new String[]{account,password};
				}
			}
		}


		return nearestLoginArrs;
	}



	public int deleteHistory(String name){
		SQLiteDatabase database = mSqliteOpenHelper.getWritableDatabase();
		// Returns the number of rows removed, which is 0 when no row has that name.
		int i = database.delete("login_history", "name=?", new String[]{name});
		database.close();
		return i;
	}



	public int deleteAllHistory(){
		SQLiteDatabase database = mSqliteOpenHelper.getWritableDatabase();
		// A null where clause matches every row, so this clears the table and returns how many
		// rows it removed.
		int i = database.delete("login_history", null, null);
		database.close();
		return i;
	}

}
