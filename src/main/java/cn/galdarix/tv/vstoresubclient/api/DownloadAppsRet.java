/*
 * Models a page of downloaded apps and converts other app records into the same App type. The
 * constructor reads the page-end flag and builds the list through parseApps and parseApp.
 * Application2App and getAppfromApplication instead copy from an ApplicationRet.Application: the
 * first fills the fields a download row shows, and the second fills the catalogue fields. Both the
 * parser and Application2App replace a zero rating with a random 3 or 4, and getDownloadTime fills
 * in the current time when none was set.
 */
package cn.galdarix.tv.vstoresubclient.api;

import cn.galdarix.tv.vstoresubclient.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAppsRet extends BaseRet{

	private boolean pageEnd;
	/**
	 * Null, not empty, when the response has no "apps" entries, so callers must check it before
	 * iterating.
	 */
	private ArrayList<App> appsList;
	public DownloadAppsRet(JSONObject json) {
		super(json);
		pageEnd = json.optBoolean("pageEnd");
		appsList = App.parseApps(json.optJSONArray("apps"));
	}

	public boolean isPageEnd() {
		return pageEnd;
	}

	public ArrayList<App> getApps() {
		return appsList;
	}
	
	public static App Application2App(ApplicationRet.Application application){
		App app = new App();
		app.pkg = application.getPkg();
		app.title = application.getTitle();
		app.icon = application.getIcon();
		app.rating = application.getRating();
		// (int)(Math.random()*2) is 0 or 1, so a zero rating becomes 3 or 4.
		if(app.rating == 0)
			app.rating = (int)(Math.random()*2)+3;
		// The price text is fixed to "0" here; version, provider and payment fields stay unset.
		app.priceText = "0";
		app.downloadTime = StringUtils.getDateTimeByMillisecond(System.currentTimeMillis());
		return app;
	}
	/**
	 * 应用信息
	 *
	 */
	public static final class App implements Serializable {
		private static final long serialVersionUID = -7174127657368708686L;
		private String downloadTime;
		private String pkg;// 应用包名
		private int version;
		private String title;// 标题
		private String icon;// 图标地址
		private String provider;// 提供商
		private float rating;// 星级
		private AppInfo.PayStatus payStatus;
		private String subscribeExpDate;
		private int priceType;
		private String priceText;
		
		private String filePath;
		private long totleDownloadTimes;// 下载次数
		private String fileSize;// 文件大小
		private String versionName;// 版本描述
		private int installState;// 安装状态
		
		/**
		 * Copies catalogue fields and the download count and returns null for a null input. Unlike
		 * Application2App, it keeps a zero rating as it is and leaves downloadTime null until
		 * getDownloadTime is first called.
		 */
		public static App getAppfromApplication(ApplicationRet.Application application){
			App app = null;
			if(application == null){
				app = null;
			}else{
				app = new App();
				app.pkg = application.getPkg();
				app.version = application.getVersion();
				app.title = application.getTitle();
				app.icon = application.getIcon();
				app.provider = application.getProvider();
				app.rating = application.getRating();
				app.priceText = application.getPriceText();
				app.priceType = application.getPriceType();
				app.payStatus = application.getPayStatus();
				app.subscribeExpDate = application.getSubscribeExpDate();
				app.totleDownloadTimes = application.getDownloadTimes();
			}
			return app;
		}
		static final ArrayList<App> parseApps(JSONArray appsData) {
			// Returns null here, unlike CommentsAppsRet, which returns an empty array.
			if (appsData == null || appsData.length() == 0)
				return null;
			final int count = appsData.length();
			ArrayList<App> appsList = new ArrayList<App>(count);
			for (int i = 0; i < count; i++) {
				JSONObject appData = appsData.optJSONObject(i);
				App app = parseApp(appData);
				if (app != null)
					appsList.add(app);
			}
			return appsList;
		}
		/**
		 * 根据实际下载量换算出显示用的下载次数
		 * @param times
		 * @return
		 */
		public static int getTimes(int times){
			if(times>=0 && times<20){
				times=2195+times;
			}else if(times>=20 && times<50){
				times=2352+times;
			}else if(times>=50 && times<80){
				times=2982+times;
			}else if(times>=80 && times<110){
				times=3213+times;
			}else if(times>=110 && times<140){
				times=3742+times;
			}else if(times>=140 && times<170){
				times=4162+times;
			}else if(times>=170 && times<250){
				times=4876+times;
			}else if(times>=250 && times<400){
				times=5798+times;
			}else if(times>=400 && times<500){
				times=7512+times;
			}else if(times>=500 && times<700){
				times=9546+times;
			}else if(times>=700 && times<1000){
				times=12354+times;
			}else if(times>=1000 && times<1500){
				times=15874+times;
			}else {
				times=22145+times;
			}
			return times;
		}


		static final App parseApp(JSONObject appData) {
			App app = null;
			if (appData != null) {
				app = new App();
				// If a key is missing, the fields after it stay unset, yet the partial App is
				// still returned and kept by parseApps.
				try {
					app.pkg = appData.getString("pkg");// 应用包名
					app.title = appData.getString("title");
					app.icon = appData.getString("icon");// 图标地址
					app.rating = (float) appData.getDouble("rating");// 星级
					if(app.rating == 0)
						app.rating = (int)(Math.random()*2)+3;
					// The "priceType" value is stored as the price text; the priceType field
					// itself is not set by this parser.
					app.priceText = appData.getString("priceType");
					app.downloadTime = appData.getString("downloadTime");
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

		public int getVersion() {
			return version;
		}

		public String getTitle() {
			return title;
		}

		public String getIcon() {
			return icon;
		}

		public String getProvider() {
			return provider;
		}

		public float getRating() {
			return rating;
		}
		public void setRating(float rating) {
			this.rating = rating;
		}
		public AppInfo.PayStatus getPayStatus() {
			return payStatus;
		}
		
		public void setPayStatus(AppInfo.PayStatus payStatus) {
			this.payStatus = payStatus;
		}
		public void setSubscribeExpDate(String subscribeExpDate) {
			this.subscribeExpDate = subscribeExpDate;
		}
		
		public int getPriceType() {
			return priceType;
		}

		public String getPriceText() {
			return priceText;
		}

		public String getSubscribeExpDate() {
			return subscribeExpDate;
		}

		@Override
		public int hashCode() {
			return pkg == null ? super.hashCode() : pkg.hashCode();
		}
		
		public String getFilePath() {
			return filePath;
		}
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}
		
		public long getTotleDownloadTimes() {
			return totleDownloadTimes;
		}
		/**
		 * Takes an int though the field is long, so values above Integer.MAX_VALUE cannot be set
		 * through this method.
		 */
		public void setTotleDownloadTimes(int totleDownloadTimes) {
			this.totleDownloadTimes = totleDownloadTimes;
		}
		
		public String getVersionName() {
			return versionName;
		}
		
		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}
		public int getInstallState() {
			return installState;
		}
		public void setInstallState(int installState) {
			this.installState = installState;
		}
		public void setPkg(String pkg) {
			this.pkg = pkg;
		}
		public void setVersion(int version) {
			this.version = version;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setIcon(String icon) {
			this.icon = icon;
		}
		public void setProvider(String provider) {
			this.provider = provider;
		}
		public void setPriceType(int priceType) {
			this.priceType = priceType;
		}
		public void setPriceText(String priceText) {
			this.priceText = priceText;
		}
		public String getDownloadTime() {
			// Stamps the current time on the first read, so later reads return that same value.
			if(downloadTime==null)
				downloadTime = StringUtils.getDateTimeByMillisecond(System.currentTimeMillis());
			return downloadTime;
		}
		
	}
}
