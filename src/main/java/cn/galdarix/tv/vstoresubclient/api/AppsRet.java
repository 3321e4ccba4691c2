/*
 * Parses an app list reply: the constructor passes the "apps" array to App.parseApps, which builds
 * one App for each element that is a JSON object, reading every key with opt getters.
 */
package cn.galdarix.tv.vstoresubclient.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用列表返回（推荐、专题、搜索）
 *
 */
public class AppsRet extends BaseRet {

	private ArrayList<App> apps;

	public AppsRet(JSONObject json) {
		super(json);
		apps = App.parseApps(json.optJSONArray("apps"));
	}

	public ArrayList<App> getApps() {
		return apps;
	}

	/**
	 * 列表中的应用
	 *
	 */
	public static final class App {
		private String pkg;
		private String title;
		private String icon;
		private String price;
		private int supportCount;

		/**
		 * Returns null, not an empty list, when the array is missing or empty, so getApps can
		 * return null. Elements that are not objects are skipped, so the list can be shorter than
		 * the array.
		 */
		static final ArrayList<App> parseApps(JSONArray appsData) {
			if (appsData == null || appsData.length() == 0)
				return null;
			final int count = appsData.length();
			ArrayList<App> appsList = new ArrayList<App>(count);
			for (int i = 0; i < count; i++) {
				JSONObject appData = appsData.optJSONObject(i);
				if (appData != null) {
					App app = new App();
					app.pkg = appData.optString("pkg");
					app.title = appData.optString("title");
					app.icon = appData.optString("icon");
					// The price stays a raw string here, unlike the float price in ApplicationRet.
					app.price = appData.optString("price");
					app.supportCount = appData.optInt("supportCount");
					appsList.add(app);
				}
			}
			return appsList;
		}

		/**
		 * A private constructor, so only parseApps creates App instances.
		 */
		private App() {
		}

		public String getPkg() {
			return pkg;
		}

		public String getTitle() {
			return title;
		}

		public String getIcon() {
			return icon;
		}

		public String getPrice() {
			return price;
		}

		public int getSupportCount() {
			return supportCount;
		}

		public void setSupportCount(int supportCount) {
			this.supportCount = supportCount;
		}
	}
}
