/*
 * Extends the install receiver with download lifecycle events. Static senders broadcast add-item,
 * progress, finish, fail, pause, start-silent-install and silent-install-fail intents keyed by
 * "pkg_name". onReceive first lets InstallReceiver handle the install, remove and replace actions,
 * then routes the seven download actions to abstract hooks, so a subclass implements ten hooks in
 * all. register is final and registers both the parent's filter and this class's filter, and each
 * requires PERMISSION from the broadcaster.
 */
package cn.galdarix.tv.vstoresubclient.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.galdarix.tv.vstoresubclient.download.AppBean;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

/**
 * 应用的下载状态的改变广播接收器、以及下载的应用安装完成的广播接收器
 * 
 */
public abstract class DownloadStateReceiver extends InstallReceiver {
    /** 下载完成 广播action */
    private static final String ACTION_DL_FINISH = "cn.com.vtion.download.receiver.action.AppDownloadFinish";
    /** 下载失败 广播action */
    private static final String ACTION_DL_FAIL = "cn.com.vtion.download.receiver.action.AppDownloadFail";
    /** 下载进度  更新广播action */
    private static final String ACTION_DL_PCT = "cn.com.vtion.download.receiver.action.AppDownloadPct";
    /** 添加下载项 广播action */
    private static final String ACTION_ADD_DL_ITEM = "cn.com.vtion.download.receiver.action.AddDownloadItem";
    /** 暂停下载 广播action */
    private static final String ACTION_DL_PAUSE = "cn.com.vtion.download.receiver.action.AppDownloadPause";
    /** 开始静默安装 广播action */
   	private static final String ACTION_START_SILENCE_INSTALL = "cn.com.vtion.download.receiver.action.StartSilenceInstall";
   	/** 静默安装失败 广播action */
    private static final String ACTION_SILENCE_INSTALL_FAIL = "cn.com.vtion.download.receiver.action.SilenceInstall";
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// super runs for every intent. The parent matches only its three package actions and the
    	// chain below matches only the seven download actions, so each intent triggers at most one
    	// hook.
    	super.onReceive(context, intent);
        String action = intent.getAction();
        // Read once for all branches; the add-item branch ignores it and passes only the AppBean.
        String pkgName = intent.getStringExtra("pkg_name");
        if(ACTION_ADD_DL_ITEM.equals(action)){
            // The cast expects the AppBean put in by sendAddDownloadItem; a missing extra gives
            // null, which reaches addDownloadItem unchanged.
            AppBean appBean = (AppBean) intent.getSerializableExtra("app_bean");
            addDownloadItem(appBean);
        }else if(ACTION_DL_PCT.equals(action)){
            // -1 is both the default for a missing extra and the skip value, so a sender passing
            // -1 produces no callback. For example, sendDownloadPct(ctx, pkg, 42) ends in
            // downloadPercent(pkg, 42).
            int downloadPercent = intent.getIntExtra("app_download_percent", -1);
            if(downloadPercent != -1){
                downloadPercent(pkgName, downloadPercent);
            }
        }else if(ACTION_DL_FINISH.equals(action)){
            downloadFinish(pkgName);
        }else if(ACTION_DL_FAIL.equals(action)){
            downloadFail(pkgName);
        }else if(ACTION_DL_PAUSE.equals(action)){
            pauseDownload(pkgName);
        }else if(ACTION_SILENCE_INSTALL_FAIL.equals(action)){
            silenceInstallFail(pkgName);
        }else if(ACTION_START_SILENCE_INSTALL.equals(action)) {
        	startSilenceInstall(pkgName);
        }
    }
    
    /**
     * 发送添加下载项的广播
     * @param context
     * @param appBean
     */
    public static final void sendAddDownloadItem(Context context,AppBean appBean){
    	MLog.d("添加下载项======" + appBean);
		// The intent carries a new AppBean filled by obj2Serializable from the argument, not the
		// argument itself. The receiving side gets only what that method copies over.
		AppBean clone = new AppBean();
		clone.obj2Serializable(appBean);
        Intent intent = new Intent();
        intent.setAction(ACTION_ADD_DL_ITEM);
        intent.putExtra("app_bean", clone);
        context.sendBroadcast(intent);
    }
    
    /***
     * 发送当前下载百分比的广播
     * @param cxt
     * @param pkgName
     * @param percent
     */
    public static final void sendDownloadPct(Context cxt,String pkgName,int percent){
        Intent intent = new Intent();
        intent.setAction(ACTION_DL_PCT);
        intent.putExtra("pkg_name", pkgName);
        intent.putExtra("app_download_percent", percent);
        cxt.sendBroadcast(intent);
    }
    
    /**
     * 发送下载失败的广播
     * @param cxt
     * @param pkgName
     */
    public static final void sendDownloadFail(Context cxt,String pkgName){
        Intent intent = new Intent();
        intent.setAction(ACTION_DL_FAIL);
        intent.putExtra("pkg_name", pkgName);
        cxt.sendBroadcast(intent);
    }
    /**
     * 发送开始静默安装的广播
     * @param cxt
     * @param pkgName
     */
    public static void sendStartSilenceInstall(Context cxt, String pkgName) {
    	Intent intent = new Intent();
        intent.setAction(ACTION_START_SILENCE_INSTALL);
        intent.putExtra("pkg_name", pkgName);
        cxt.sendBroadcast(intent);
	}
    
    /**
     * 发送静默安装失败
     */
    public static final void sendSilenceInstallFail(Context cxt,String pkg){
    	Intent intent = new Intent();
    	intent.setAction(ACTION_SILENCE_INSTALL_FAIL);
    	intent.putExtra("pkg_name", pkg);
    	cxt.sendBroadcast(intent);
    }
    
    /**
     * 发送下载完成的广播
     * @param cxt
     * @param pkgName
     */
    public static final void sendDownloadFinish(Context cxt,String pkgName){
        Intent intent = new Intent();
        intent.setAction(ACTION_DL_FINISH);
        intent.putExtra("pkg_name", pkgName);
        cxt.sendBroadcast(intent);
    }
    
    /**
     * 发送暂停下载发广播
     * @param cxt
     * @param pkgName
     */
    public static void sendDownloadPause(Context cxt,String pkgName){
        Intent intent = new Intent();
        intent.setAction(ACTION_DL_PAUSE);
        intent.putExtra("pkg_name", pkgName);
        cxt.sendBroadcast(intent);
    }
    
    /**
     * Being final, subclasses cannot drop either the parent's registration or this one.
     */
    @Override
    public final void register(Context context) {
    	super.register(context);
        // This is a separate filter from the parent's, so registering the same receiver object
        // again adds it alongside the one added in super.register.
        IntentFilter itf = new IntentFilter();
        itf.addAction(ACTION_DL_FINISH);
        itf.addAction(ACTION_DL_PCT);
        itf.addAction(ACTION_DL_FAIL);
        itf.addAction(ACTION_ADD_DL_ITEM);
        itf.addAction(ACTION_DL_PAUSE);
        itf.addAction(ACTION_SILENCE_INSTALL_FAIL);
        itf.addAction(ACTION_START_SILENCE_INSTALL);
        // The permission applies to the sender, so the app's own send helpers here only reach this
        // receiver if the app itself holds PERMISSION.
        context.registerReceiver(this, itf, PERMISSION, null);
    }
    
    /**
     * 添加下载项
     * @param appBean 添加的下载项
     */
    protected abstract void addDownloadItem(AppBean appBean);
    
    /***
     * 当前应用的下载进度
     * @param pkgName
     * @param percent
     */
    protected abstract void downloadPercent(String pkgName,int percent);
    
    /**
     * 下载失败的通知
     * @param pkgName
     */
    protected abstract void downloadFail(String pkgName);
    /**
     * 静默安装失败的通知
     * @param pkgName
     */
    protected abstract void silenceInstallFail(String pkgName);
    /**
     * 下载完成的通知
     * @param pkgName
     */
    protected abstract void downloadFinish(String pkgName);
    /**
     * 开始静默安装的通知
     * @param pkgName
     */
    protected abstract void startSilenceInstall(String pkgName);
    /**
     * 暂停下载
     * @param pkgName
     */
    protected abstract void pauseDownload(String pkgName);
}
