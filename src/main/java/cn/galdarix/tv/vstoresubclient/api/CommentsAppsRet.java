/*
 * Wraps a comments-list response. After BaseRet reads the common fields, the constructor reads the
 * page-end flag and turns the "apps" array into App objects. parseApps walks the array and passes
 * each element to parseApp, skipping null results, so the array holds only entries that were JSON
 * objects.
 */
package cn.galdarix.tv.vstoresubclient.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsAppsRet  extends BaseRet{

	private boolean pageEnd;
	/**
	 * Never null: an absent or empty "apps" array yields a zero-length array.
	 */
	private App[] apps;
	public CommentsAppsRet(JSONObject json) {
		super(json);
		pageEnd = json.optBoolean("pageEnd");
		apps = App.parseApps(json.optJSONArray("apps"));
	}

	public boolean isPageEnd() {
		return pageEnd;
	}

	public App[] getApps() {
		return apps;
	}

	/**
	 * 应用信息
	 *
	 */
	public static final class App implements Serializable {
		private static final long serialVersionUID = -7174127657368708686L;
		private String pkg;// 应用包名
		private String title;
		private String icon;// 图标地址
		/**
		 * Both are read from JSON as doubles and narrowed to float.
		 */
		private float rating, userrank;// 星级 ,评论人的级别
		private String comments;
		/**
		 * Not read from JSON; it stays 0 until setInstallState is called.
		 */
		private int installState;

		static final App[] parseApps(JSONArray appsData) {
			if (appsData == null || appsData.length() == 0)
				return new App[0];
			final int count = appsData.length();
			ArrayList<App> appsList = new ArrayList<App>(count);
			for (int i = 0; i < count; i++) {
				JSONObject appData = appsData.optJSONObject(i);
				App app = parseApp(appData);
				if (app != null)
					appsList.add(app);
			}
			// Sized by the kept entries, so non-object elements leave no gaps in the result.
			return appsList.toArray(new App[appsList.size()]);
		}

		static final App parseApp(JSONObject appData) {
			App app = null;
			if (appData != null) {
				app = new App();
				// Keys are read in order; if one is missing, the later fields keep their defaults,
				// but the partly filled App is still returned and kept.
				try {
					app.comments = appData.getString("comments");
					app.pkg = appData.getString("pkg");// 应用包名
					app.title = appData.getString("title");
					app.icon = appData.getString("icon");// 图标地址
					app.rating = (float) appData.getDouble("rating");// 星级
					app.userrank =  (float)appData.getDouble("userrank");// 评论人的级别
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return app;
		}

		private App() {}

		public String getPkg() {
			return pkg;
		}

		public String getTitle() {
			return title;
		}

		public String getIcon() {
			return icon;
		}

		public float getRating() {
			return rating;
		}

		public void setRating(float rating) {
			this.rating = rating;
		}

		public float getUserrank() {
			return userrank;
		}

		public void setUserrank(float userrank) {
			this.userrank = userrank;
		}


		@Override
		public int hashCode() {
			// Apps with the same package name hash alike; an App without a package uses the
			// identity hash.
			return pkg == null ? super.hashCode() : pkg.hashCode();
		}

		public String getComments() {
			return comments;
		}

		public int getInstallState() {
			return installState;
		}

		public void setInstallState(int installState) {
			this.installState = installState;
		}
	}
}
