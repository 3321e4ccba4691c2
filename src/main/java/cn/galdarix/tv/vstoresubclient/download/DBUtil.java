/*
 * Gives the database file, table and column names used by DBDao's SQL, so every statement spells
 * them the same way.
 */
package cn.galdarix.tv.vstoresubclient.download;

public class DBUtil {
	public static final String DB_NAME = "haiertva800_download.db";
	public static final String TABLE_NAME = "download_info";
	/**
	 * DBDao.isHasDatas selects this column only to test whether a row exists.
	 */
	public static final String PKG_ID = "pkg_id";
	public static final String PKG_NAME = "pkg_name";
	public static final String PKG_TITLE = "pkg_title";
	public static final String PKG_ICON = "pkg_icon";
	public static final String CUR_SIZE = "cur_size";
	public static final String TOTAL_SIZE = "total_size";
	public static final String SAVE_LOCATION = "save_location";

}
