/*
 * Turns a reply's "upAppInfo" JSON array into UpdateApps records (package, version code and name,
 * title, icon URL, size in bytes); BaseRet handles the shared fields. A missing, non-array or
 * empty value yields an empty array, never null.
 */
package cn.galdarix.tv.vstoresubclient.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateAppsRet extends BaseRet{
	private UpdateApps[] updateApps;
	
	public UpdateAppsRet(JSONObject json){
		super(json);
		
		JSONArray updateData = json.optJSONArray("upAppInfo");
		updateApps = UpdateApps.parseUpdateApps(updateData);
	}

	public UpdateApps[] getUpdateApps() {
		return updateApps;
	}
	
	public static final class UpdateApps{
		private String pkg;
		/**
		 * 最新版本的vcode
		 */
		private int versionCode;
		/**
		 * 最新版本的vname
		 */
		private String versionName;
		/**
		 * 应用名
		 */
		private String title;
		/**
		 * 应用图标
		 */
		private String iconUrl;
		
		/**
		 * apk大小，字节数 单位：B
		 */
		private long apkByte;

		static final UpdateApps[] parseUpdateApps(JSONArray updateData) {
			if (updateData == null || updateData.length() == 0) {
				return new UpdateApps[0];
			}
			int count = updateData.length();
		 	ArrayList<UpdateApps> updateAppsList = new ArrayList<UpdateApps>(count);
			for (int i = 0; i < count; i++) {
				// Non-object entries give null and are dropped, so the result can be shorter than
				// the JSON array.
				JSONObject appData = updateData.optJSONObject(i);
				UpdateApps updateApp = parseUpdateApp(appData);
				if (updateApp != null) {
					updateAppsList.add(updateApp);
				}
			}
			return updateAppsList.toArray(new UpdateApps[updateAppsList.size()]);
		}
		static final UpdateApps parseUpdateApp(JSONObject updateData) {
			if (updateData == null) {
				return null;
			}
			UpdateApps ret = new UpdateApps();
			// A missing or unconvertible field stops parsing; for example, an entry with "pkg" but
			// no "versionCode" keeps pkg, leaves versionCode at 0, apkByte at 0 and the string
			// fields null, and is still returned.
			try {
				ret.pkg = updateData.getString("pkg");
				ret.versionCode = updateData.getInt("versionCode");
				ret.versionName = updateData.getString("versionName");
				// The JSON key "iconPath" fills the iconUrl field.
				ret.iconUrl = updateData.getString("iconPath");
				ret.title = updateData.getString("title");
				// optLong never throws and gives 0 when "file_size" is absent, but it is reached
				// only if all five earlier reads succeed.
				ret.apkByte=updateData.optLong("file_size");
			} catch (JSONException e) {
				// keep the fields parsed so far
			}
			return ret;
		}

		private UpdateApps(){}


		public String getPkg() {
			return pkg;
		}

		public void setPkg(String pkg) {
			this.pkg = pkg;
		}

		public int getVersionCode() {
			return versionCode;
		}

		public void setVersionCode(int versionCode) {
			this.versionCode = versionCode;
		}

		public String getVersionName() {
			return versionName;
		}

		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public void setIconUrl(String iconUrl) {
			this.iconUrl = iconUrl;
		}

		public long getApkByte() {
			return apkByte;
		}

		public void setApkByte(long apkByte) {
			this.apkByte = apkByte;
		}
		

	}
}
