/*
 * Answers search-suggestion queries by calling the store's app search API and returning the
 * matching apps as a MatrixCursor. The search term is taken from the query URI, and each app
 * becomes one row with suggestion-text and intent-data columns. The insert, update, delete and
 * type methods are inert stubs.
 */
package cn.galdarix.tv.vstoresubclient.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.ApiInvoker;
import cn.galdarix.tv.vstoresubclient.api.AppsRet;
import cn.galdarix.tv.vstoresubclient.api.AppsRet.App;

import java.util.ArrayList;

public class CloudSearchContentProvider extends ContentProvider {

	static final String AUTHORITY = "cn.galdarix.haier.tva918.vstoresubclient.search.intentnet.CloudSearchContentProvider";

	/**
	 * Column order must match columnValuesOfWord: id, title, a fixed second text line, the app
	 * package as intent data, then this provider's own package.
	 */
	public static final String[] COLUMNS = {
	/* 0 */"_id", /* 1 */
			SearchManager.SUGGEST_COLUMN_TEXT_1, /* 2 */
			SearchManager.SUGGEST_COLUMN_TEXT_2, /* 3 */
			SearchManager.SUGGEST_COLUMN_INTENT_DATA, "packName" };

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String query = null;
		// With no path segments the query stays null and is passed on as is; otherwise the last
		// segment, lowercased, is the search term.
		if (uri.getPathSegments().size() >= 1) {
			query = uri.getLastPathSegment().toLowerCase();
		}
		return getSuggestions(query);
	}

	private Cursor getSuggestions(String query) {
		AndroidApiService apiService = AndroidApiService.getInstance(getContext());
		ApiInvoker<AppsRet> appsRetInvoker = apiService.searchApps(getContext(), query);
		// The search is performed here on the calling thread before the result is read.
		appsRetInvoker.invoke();
		AppsRet ret = appsRetInvoker.getRet();
		if (ret == null) {
			return null;
		}
		ArrayList<App> appsList = ret.getApps();
		// Recommendation results, a missing list and an empty list all yield a null cursor rather
		// than an empty one.
		if(ret.isRecommend() || appsList == null || appsList.size() == 0){
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		// Row ids start at 0 and increase by one per app, so three apps get ids 0, 1 and 2.
		long id = 0;
		for(App bean: appsList){
			cursor.addRow(columnValuesOfWord(id++, bean));
		}
		return cursor;
	}

	private Object[] columnValuesOfWord(long id, App bean) {
		return new Object[] { id, bean.getTitle(), "示例应用商店",
				 bean.getPkg(),getContext().getPackageName()};
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
