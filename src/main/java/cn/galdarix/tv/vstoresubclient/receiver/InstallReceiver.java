/*
 * Mirrors package install, removal and replacement as app-specific broadcasts. Static senders wrap
 * a package name under "pkg_name" in one of three private actions. onReceive on a registered
 * instance maps each action to the abstract install, remove or replace hook and passes the context
 * along. register requires PERMISSION from the broadcaster and unregister undoes it;
 * DownloadStateReceiver extends this class and reuses both its dispatch and its registration.
 */
package cn.galdarix.tv.vstoresubclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.galdarix.tv.vstoresubclient.utils.MLog;

/**
 * 安装和卸载的广播
 * 
 * 
 */
public abstract class InstallReceiver extends BroadcastReceiver {
    /** 卸载完成 action */
    private static final String ACTION_PACKAGE_REMOVED = "cn.com.vtion.download.receiver.action.PACKAGE_REMOVED";
    /** 安装完成 action */
    private static final String ACTION_PACKAGE_ADDED = "cn.com.vtion.download.receiver.action.PACKAGE_ADDED";
    /** 替换已经安装的应用 action */
    private static final String ACTION_PACKAGE_REPLACED = "cn.com.vtion.download.receiver.action.PACKAGE_REPLACED";
    /** 发送这些广播所需的权限（签名级，见AndroidManifest.xml），其他应用无法伪造 */
    static final String PERMISSION = "cn.galdarix.haier.tva800.vstoresubclient.permission.DOWNLOAD_STATE";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The name is read before the action is checked, and it is null if the sender left it out.
        String pkgName = intent.getStringExtra("pkg_name");
        if(ACTION_PACKAGE_ADDED.equals(action)){
            // The hook runs before the log line, so the logged timestamp comes after the hook's
            // work.
            install(context,pkgName);
            MLog.d("自定义安装广播，接收到到了已安装广播" + System.currentTimeMillis());
        }else if(ACTION_PACKAGE_REMOVED.equals(action)){
            remove(context,pkgName);
            MLog.d("自定义安装广播，接收到到了卸载广播" + System.currentTimeMillis());
        }else if(ACTION_PACKAGE_REPLACED.equals(action)){
            replace(context, pkgName);
        }
    }
    
    /**
     * 发送已经安装的Action的广播
     * @param context
     * @param pkgName
     */
    public static final void sendInstallPkg(Context context,String pkgName){
        Intent intent = new Intent();
        intent.setAction(ACTION_PACKAGE_ADDED);
        intent.putExtra("pkg_name", pkgName);
        context.sendBroadcast(intent);
    }
    
    /***
     * 发送替换已经安装的包的广播
     * @param context
     * @param pkgName
     */
    public static final void sendReplacePkg(Context context,String pkgName){
        Intent intent = new Intent();
        intent.setAction(ACTION_PACKAGE_REPLACED);
        intent.putExtra("pkg_name", pkgName);
        context.sendBroadcast(intent);
    }
    
    /**
     * 发送卸载完成的广播
     * @param context
     * @param pkgName
     */
    public static final void sendRemovePkg(Context context,String pkgName){
        Intent intent = new Intent();
        intent.setAction(ACTION_PACKAGE_REMOVED);
        intent.putExtra("pkg_name", pkgName);
        context.sendBroadcast(intent);
    }
    
    /**
     * 注册广播接收器
     * @param context
     */
    public void register(Context context){
        IntentFilter itf = new IntentFilter();
        itf.addAction(ACTION_PACKAGE_ADDED);
        itf.addAction(ACTION_PACKAGE_REMOVED);
        itf.addAction(ACTION_PACKAGE_REPLACED);
        // Only broadcasters holding PERMISSION reach this receiver, and that includes the app's
        // own sendInstallPkg, sendRemovePkg and sendReplacePkg calls.
        context.registerReceiver(this, itf, PERMISSION, null);
    }
    
    public void unregister(Context cxt){
    	// This removes every filter registered for this instance, including the one
    	// DownloadStateReceiver.register adds. It throws IllegalArgumentException if the receiver
    	// was never registered.
    	cxt.unregisterReceiver(this);
    }
    
    /**
     * 指定包名的应用被替换的通知
     * @param context
     * @param pkgName
     */
    protected abstract void replace(Context context,String pkgName);
    
    /**
     * 指定包名的应用安装完成的通知
     * @param context
     * @param pkgName
     */
    protected abstract void install(Context context,String pkgName);
    
    /**
     * 指定包名的应用卸载完成的通知
     * @param context
     * @param pkgName
     */
    protected abstract void remove(Context context,String pkgName);
}
