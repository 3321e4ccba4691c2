/*
 * Lists the apps a user installed on the device, leaving out system packages and this client
 * itself, as AppBean entries for the UI. loadInBackground runs getLocalApps and caches the result
 * in arrs. A cached list stops onStartLoading from starting a new scan. Apps that AppUpdateMgr
 * reports as updatable come first, with a status and result taken from their update record's
 * action. The other apps get the OPEN result, are sorted through StorageUtil.sorList and appended
 * after them. getCurApp builds a single entry for one package, outside the loader cycle.
 */
package cn.galdarix.tv.vstoresubclient.download;

import android.annotation.SuppressLint;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.api.ApplicationRet;
import cn.galdarix.tv.vstoresubclient.api.ApplicationRet.Application.Action;
import cn.galdarix.tv.vstoresubclient.download.AppBean.Result;
import cn.galdarix.tv.vstoresubclient.download.AppBean.Status;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class InstalledAppsLoader extends AsyncTaskLoader<List<AppBean>>{
	/**
	 * Last list built by loadInBackground; while it is null, onStartLoading forces a fresh scan.
	 */
	ArrayList<AppBean> arrs;  
	
	final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
	public InstalledAppsLoader(Context context) {
        super(context);
    }
	

	@Override
	public List<AppBean> loadInBackground() {
		MLog.d("已安装加载类==========loadInBackground,初始化");
		arrs = getLocalApps();
		return arrs;
	}
	
	@Override  
    public void deliverResult(List<AppBean> apps) {  
        // A result that arrives after the loader stopped is not handed to the base class, so no
        // listener receives it.
        if (isStarted()) { 
            super.deliverResult(apps);
            MLog.d("已安装加载类=====deliverResult===isStarted()");
        }
        MLog.d("已安装加载类====deliverResult");
    }  

	@Override  
    protected void onStartLoading() {  
        super.onStartLoading();
        MLog.d("已安装加载类==========onStartLoading");
        // Once a list is cached, starting again does not rescan PackageManager.
        if(this.arrs==null){
        	forceLoad();
        }
       
    }  
  
    @Override  
    protected void onStopLoading() {
        super.onStopLoading();  
        // Stopping abandons a scan still in progress, so its result reaches onCanceled rather than
        // deliverResult.
        cancelLoad();
        MLog.d("已安装加载类=====onStopLoading");
    }  
  
    @Override  
    public void onCanceled(List<AppBean> apps) {
        super.onCanceled(apps);
        MLog.d("已安装加载类===============onCanceled");
    }  
  
    @Override  
    protected void onReset() {
        super.onReset();
        MLog.d("已安装加载类===========onReset");
    }  
	

	
	
	private ArrayList<AppBean> getLocalApps(){
		ArrayList<AppBean> resultList = new ArrayList<AppBean>();
		ArrayList<AppBean> arrayList = new ArrayList<AppBean>();
		final PackageManager pm = getContext().getPackageManager();
		List<PackageInfo> apkslist=pm.getInstalledPackages(0);
		AppBean app = null;
		PackageInfo apk;
		ApplicationInfo appInfo;
		String apkName;
		Drawable apkIcon;
		String packageName;
		String apkVersion;
		File file;
		int allSize = apkslist.size();
		String selfPackageName = getContext().getPackageName();
		for(int i=0;i<allSize;i++){
			apk = apkslist.get(i);
			appInfo=apk.applicationInfo;
			// Masking with FLAG_SYSTEM gives either 0 or the flag's positive value, so the test
			// passes only for non-system packages, and it also skips this client's own package.
			if((appInfo.flags&ApplicationInfo.FLAG_SYSTEM)<=0 && !apk.packageName.equals(selfPackageName)){
				//获取安装程序的名字
				apkName=pm.getApplicationLabel(apk.applicationInfo).toString();
				//获取安装程序的图标
				apkIcon=pm.getApplicationIcon(apk.applicationInfo);
				packageName = apk.packageName;
				String dir = appInfo.publicSourceDir;
				file = new File(dir);
				// Milliseconds since the epoch, stored later as a decimal string;
				// File.lastModified gives 0 when the APK path does not exist.
				long mtime = file.lastModified();
				app=new AppBean(packageName, apkName);
				app.setFileCreateData(""+mtime);
				app.setApkIcon(apkIcon);
				app.setStatus(Status.FINISHED);
				apkVersion = getContext().getString(R.string.installed_app_version_str,apk.versionName);
				app.setCurVersion(apkVersion);
				
				// Updatable apps go into resultList, which keeps PackageManager order and ends up
				// ahead of the sorted OPEN apps.
				if(AppUpdateMgr.getInstance().isUpdate(packageName)){
					ApplicationRet.Application myapp = AppUpdateMgr.getInstance().getApp(packageName);
					app.setApkIconUrl(myapp.getIcon());
					app.setApkBytes(myapp.getApkBytes());
					// Replaces the plain installed-version text with the update format, which
					// combines the installed versionName with the record's getLastupdate value.
					apkVersion = getContext().getString(R.string.update_version_str,apk.versionName,myapp.getLastupdate());
					app.setCurVersion(apkVersion);
					app.setSaveLocation(myapp.getSaveLocation());
					if(myapp!=null){
						// The update record's action sets the row state. INSTALL means downloaded
						// and ready to install. DOWNLOADING is running, with a live percent from
						// DownloadTaskMgr. WAITING is queued. PAUSE is a stopped download, showing
						// the saved percent and bytes. Any other action marks the app as updatable
						// and adds the update corner badge.
						if(Action.INSTALL == myapp.getAction()){
							app.setStrStatus(getContext()
									.getString(R.string.download_success_str));
							app.setResult(Result.INSTALL);
						}else if(Action.DOWNLOADING == myapp.getAction()){
							app.setResult(Result.ADD_DOWNLOAD_ITEM);
							app.setStatus(Status.RUNNING);

							int dlPct = DownloadTaskMgr.getInstance().getAppDownloadPercent(packageName);
							app.setDownloadPercent(dlPct);
						}else if(Action.WAITING == myapp.getAction()){
							app.setResult(Result.ADD_DOWNLOAD_ITEM);
							app.setStatus(Status.WAITING);
						}else if(Action.PAUSE == myapp.getAction()){
							app.setResult(Result.PAUSE);
							app.setStatus(Status.FINISHED);
							app.setDownloadPercent(myapp.getDownloadPercent());
							app.setDownloadedBytes(myapp.getDownloadBytes());					
						}else{
							
							app.setApkCorner(R.drawable.update_corner);
							app.setUpdateVersion(apkVersion);
							app.setResult(Result.UPDATE);
						}
						resultList.add(app);
					}
				}else{
					app.setResult(Result.OPEN);
					arrayList.add(app);
				}
			}
		}
		// Only the OPEN apps are sorted; addAll then puts them after every updatable app.
		arrayList = StorageUtil.sorList(arrayList);
		resultList.addAll(arrayList);
		return resultList;
	}
	
	/**
	 * Tracks the last seen configuration and density so a caller can tell whether resources that
	 * affect labels or icons changed.
	 */
	public static class InterestingConfigChanges {
        final Configuration mLastConfiguration = new Configuration();
        int mLastDensity;
        
        /**
         * 检查屏幕密度或语言、UI模式、屏幕布局是否发生变化。
         */
        boolean applyNewConfig(Resources res) {
            // updateFrom copies the new values into mLastConfiguration and returns a bitmask of
            // the fields that differed. mLastDensity starts at 0, so the first call reports a
            // change whenever the real density is non-zero.
            int configChanges = mLastConfiguration.updateFrom(res.getConfiguration());
            boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
            if (densityChanged
                    || (configChanges&(ActivityInfo.CONFIG_LOCALE
                            |ActivityInfo.CONFIG_UI_MODE|ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
                mLastDensity = res.getDisplayMetrics().densityDpi;
                return true;
            }
            return false;
        }
    }
	
	/**
	 * Returns null if the package is not installed, because the exception is only logged. The
	 * version is the raw versionName without the resource format, and no update record is
	 * consulted, so the result is always OPEN.
	 */
	public static AppBean getCurApp(Context context,String pkgName) {
		AppBean app = null;
		String apkName;
		Drawable apkIcon;
		String packageName;
		final PackageManager pm = context.getPackageManager();
		try {
			PackageInfo apk = pm.getPackageInfo(pkgName, 0);

				apkName=pm.getApplicationLabel(apk.applicationInfo).toString();
				apkIcon=pm.getApplicationIcon(apk.applicationInfo);
				packageName = apk.packageName;
				String apkVersion = apk.versionName;

				app=new AppBean(packageName, apkName);
				app.setApkIcon(apkIcon);
				app.setCurVersion(apkVersion);
				app.setStatus(Status.FINISHED);
				app.setResult(Result.OPEN);
		} catch (NameNotFoundException e) {
			MLog.e("mylog","没有找到已安装的应用信息 error:"+e.toString());
		}
		return app;
	}
	
	
	
}
