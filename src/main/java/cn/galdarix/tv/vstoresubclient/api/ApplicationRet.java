/*
 * Parses the app detail reply: the constructor hands the "application" object to parseApplication,
 * which copies its keys using JSON opt getters, so absent keys become empty strings, 0 or false
 * instead of errors. The nested Application is Serializable so it can travel between screens. It
 * also carries local state (action, save location, download percent, order id) that parsing never
 * fills and callers set through setters. lastupdate and lowVersionName are not parsed either and
 * stay null unless set.
 */
package cn.galdarix.tv.vstoresubclient.api;

import android.content.Context;

import cn.galdarix.haier.tva800.vstoresubclient.R;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 应用详情返回
 *
 */
public class ApplicationRet extends BaseRet {

	private Application application;

	public ApplicationRet(JSONObject json) {
		super(json);
		// Null when the reply has no "application" object.
		application = Application.parseApplication(json.optJSONObject("application"));
	}

	public Application getApplication() {
		return application;
	}

	/**
	 * 应用详情，在页面之间传递
	 *
	 */
	public static final class Application implements Serializable {
		/**
		 * A fixed serialVersionUID lets serialized instances read back after compatible field
		 * changes.
		 */
		private static final long serialVersionUID = 3551723853214286937L;

		/**
		 * 应用在本机的状态（详情页下载按钮的状态）
		 */
		public enum Action {
			/**
			 * State of the app on this device, used for the detail page's download button.
			 */
			DOWNLOAD, DOWNLOADING, WAITING, PAUSE, INSTALL, SILENCEINSTALL, OPEN, UPDATE
		}

		private String pkg;
		private String title;
		private String icon;
		private int version;
		private String versionName;
		private String lastupdate;
		private String lowVersionName;
		private long apkBytes;
		private String catName;
		/**
		 * Index into the lang_arrs array; see getLanguage.
		 */
		private int language;
		private long downloadTimes;
		private String introduction;
		private String[] screenShots;
		private float price;
		private String priceUnit;
		private int priceType;
		private String priceText;
		private AppInfo.PayStatus payStatus;
		private String subscribeExpDate;
		private float rating;
		private String provider;
		private boolean topPasso;
		private long falseTop;
		private long falsePasso;

		/**
		 * Local state, never read from JSON, so it starts as null, 0 or false after parsing.
		 */
		private Action action;
		private int saveLocation;
		private int downloadPercent;
		private boolean bought;
		private String orderID;

		/**
		 * Returns null for null input, so a missing object yields a null application rather than
		 * an empty one.
		 */
		static final Application parseApplication(JSONObject appData) {
			if (appData == null) {
				return null;
			}
			Application app = new Application();
			app.pkg = appData.optString("pkg");
			app.title = appData.optString("title");
			app.icon = appData.optString("icon");
			app.version = appData.optInt("version");
			app.versionName = appData.optString("versionName");
			app.apkBytes = appData.optLong("apkBytes");
			app.catName = appData.optString("catName");
			app.language = appData.optInt("language");
			app.downloadTimes = appData.optLong("downloadTimes");
			app.introduction = appData.optString("introduction");
			// The JSON key is "screenshots" in lower case, unlike the field name.
			app.screenShots = JSONUtils.parseStringArrayNoBlank(appData.optJSONArray("screenshots"));
			// A missing or non-numeric price gives 0; the double is narrowed to float.
			app.price = (float) appData.optDouble("price", 0);
			app.priceUnit = appData.optString("priceUnit");
			app.priceType = appData.optInt("priceType");
			app.priceText = appData.optString("priceText");
			// Only payStatus 1 counts as PAID; 0, a missing key or any other value gives UNPAID.
			app.payStatus = appData.optInt("payStatus") == 1 ? AppInfo.PayStatus.PAID : AppInfo.PayStatus.UNPAID;
			// Starts equal to the parsed paid status, but setBought can later change it without
			// touching payStatus.
			app.bought = app.payStatus == AppInfo.PayStatus.PAID;
			app.subscribeExpDate = appData.optString("subscribeExpDate");
			app.rating = (float) appData.optDouble("rating", 0);
			app.provider = appData.optString("provider");
			app.topPasso = appData.optBoolean("topPasso");
			app.falseTop = appData.optLong("falseTop");
			app.falsePasso = appData.optLong("falsePasso");
			return app;
		}

		public String getPkg() {
			return pkg;
		}

		public void setPkg(String pkg) {
			this.pkg = pkg;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public int getVersion() {
			return version;
		}

		public void setVersion(int version) {
			this.version = version;
		}

		public String getVersionName() {
			return versionName;
		}

		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}

		public String getLastupdate() {
			return lastupdate;
		}

		public void setLastupdate(String lastupdate) {
			this.lastupdate = lastupdate;
		}

		public String getLowVersionName() {
			return lowVersionName;
		}

		public void setLowVersionName(String lowVersionName) {
			this.lowVersionName = lowVersionName;
		}

		public long getApkBytes() {
			return apkBytes;
		}

		public void setApkBytes(long apkBytes) {
			this.apkBytes = apkBytes;
		}

		public String getCatName() {
			return catName;
		}

		/**
		 * 语言：language 是 lang_arrs 中的序号
		 */
		public String getLanguage(Context context) {
			// language must be a valid index into lang_arrs; when the key was missing the default
			// 0 picks the first entry.
			String[] languages = context.getResources().getStringArray(R.array.lang_arrs);
			return context.getString(R.string.language_str, languages[language]);
		}

		public long getDownloadTimes() {
			return downloadTimes;
		}

		public String getIntroduction() {
			return introduction;
		}

		public String[] getScreenShots() {
			return screenShots;
		}

		public float getPrice() {
			return price;
		}

		public String getPriceUnit() {
			return priceUnit;
		}

		public int getPriceType() {
			return priceType;
		}

		public String getPriceText() {
			return priceText;
		}

		public AppInfo.PayStatus getPayStatus() {
			return payStatus;
		}

		public String getSubscribeExpDate() {
			return subscribeExpDate;
		}

		public float getRating() {
			return rating;
		}

		public String getProvider() {
			return provider;
		}

		public boolean isTopPasso() {
			return topPasso;
		}

		public void setTopPasso(boolean topPasso) {
			this.topPasso = topPasso;
		}

		public long getFalseTop() {
			return falseTop;
		}

		public void setFalseTop(long falseTop) {
			this.falseTop = falseTop;
		}

		public long getFalsePasso() {
			return falsePasso;
		}

		public void setFalsePasso(long falsePasso) {
			this.falsePasso = falsePasso;
		}

		public Action getAction() {
			return action;
		}

		public void setAction(Action action) {
			this.action = action;
		}

		public int getSaveLocation() {
			return saveLocation;
		}

		public void setSaveLocation(int saveLocation) {
			this.saveLocation = saveLocation;
		}

		public int getDownloadPercent() {
			return downloadPercent;
		}

		public void setDownloadPercent(int downloadPercent) {
			this.downloadPercent = downloadPercent;
		}

		/**
		 * 已下载的字节数，由文件大小和下载进度得出
		 */
		public long getDownloadBytes() {
			// Multiplies before dividing in long arithmetic, so the result does not collapse to 0.
			// For example, 2500000 bytes at 40 percent gives 100000000 / 100 = 1000000; odd
			// results truncate, so 333 bytes at 50 percent gives 166.
			return apkBytes * downloadPercent / 100;
		}

		public boolean isBought() {
			return bought;
		}

		public void setBought(boolean bought) {
			this.bought = bought;
		}

		public String getOrderID() {
			return orderID;
		}

		public void setOrderID(String orderID) {
			this.orderID = orderID;
		}
	}
}
