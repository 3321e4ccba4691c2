/*
 * Keeps a process-wide map from package name to the ApplicationRet.Application entries that have
 * an update, through a lazily created singleton. Callers add entries, look them up, change their
 * Action or remove them. destory empties the map and drops the singleton.
 */
package cn.galdarix.tv.vstoresubclient.download;

import cn.galdarix.tv.vstoresubclient.api.ApplicationRet;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.util.HashMap;
import java.util.Map;

public class AppUpdateMgr {
	private Map<String, ApplicationRet.Application> appUpMgr;
	private static AppUpdateMgr instance;
	private AppUpdateMgr() {
		appUpMgr = new HashMap<String, ApplicationRet.Application>();
	}
	public boolean isUpdate(String pkgName){
		boolean isExit = false;
		// After destory an old instance has a null map, so these checks make it report false, 0 or
		// null instead of throwing.
		if(appUpMgr != null){
			isExit = appUpMgr.containsKey(pkgName);
		}
		return isExit;
	}
	public int getUpdateNum() {
		return appUpMgr != null ? appUpMgr.size() : 0;
	}
	public void addApp(ApplicationRet.Application app) {
		if (appUpMgr != null) {
			// Keyed by app.getPkg(); adding the same package again replaces the earlier entry.
			appUpMgr.put(app.getPkg(), app);
		}
	}
	public ApplicationRet.Application delApp(String pkgName) {
		ApplicationRet.Application app = null;
		if (appUpMgr != null) {
			// Returns the removed entry, or null when the package was not listed.
			app = appUpMgr.remove(pkgName);
			if (app == null) {
				MLog.d("要删除可更新应用不存在可更新集合中,不需发送更新数量广播");
			}
		}
		return app;
	}
	public ApplicationRet.Application getApp(String pkgName) {
		return appUpMgr != null ? appUpMgr.get(pkgName) : null;
	}
	public void updateAppState(String pkgName, ApplicationRet.Application.Action action) {
		if (appUpMgr != null) {
			ApplicationRet.Application app = appUpMgr.get(pkgName);
			if (app == null) {
				MLog.d("可更新应用中不存在对应的应用,不需修改对应状态");
			} else {
				// Changes the stored entry in place, so anyone holding it from getApp sees the new
				// action.
				app.setAction(action);
			}
		}
	}
	

	/**
	 * 单例方法
	 * */
	public static AppUpdateMgr getInstance() {
		if (instance == null) {
			instance = new AppUpdateMgr();
		}
		return instance;
	}
	/**
	 * 销毁方法
	 * 单例销毁
	 * */
	public void destory() {
		if(appUpMgr != null) {
			appUpMgr.clear();
			appUpMgr = null;
		}
		// The next getInstance call builds a new, empty manager.
		instance = null;
	}
}
