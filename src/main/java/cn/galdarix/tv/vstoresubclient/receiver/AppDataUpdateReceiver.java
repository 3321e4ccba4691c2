/*
 * Relays two app-data events as broadcasts. The static senders build intents that carry a package
 * name under "pkg_name", and the top-number event also carries a count. A registered subclass
 * instance receives them in onReceive and routes each action to one of the two abstract update
 * hooks. The sender and receiver only match because both use the action and extra keys defined
 * here, and nothing arrives until register has been called.
 */
package cn.galdarix.tv.vstoresubclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 更新应用的数据
 * 
 */
public abstract class AppDataUpdateReceiver extends BroadcastReceiver {
    /** 更新安装数的action */
    private static final String ACTION_UPDATE_APP_TOP_NUM = "cn.com.vtion.receiver.action.UPDATE_APP_TOP_NUM";
    /** 更新应用的状态：是否安装 等 */
    private static final String ACTION_UPDATE_APP_STATE = "cn.com.vtion.receiver.action.UPDATE_APP_STATE";
    /** 安装数的参数 */
    private static final String APP_TOP_FLAG = "app_top_flag";
    /** 应用状态的参数 */
    private static final String APP_STATE_FLAG = "app_state_flag";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than the two constants fall through without any hook being called.
        String action = intent.getAction();
        if(ACTION_UPDATE_APP_TOP_NUM.equals(action)){
            String pkgName = intent.getStringExtra("pkg_name");
            // A missing count extra arrives as -1, so updateAppTopCount implementations should
            // read -1 as "no value".
            int downloadCount = intent.getIntExtra(APP_TOP_FLAG, -1);
            updateAppTopCount(pkgName, downloadCount);
        }else if(ACTION_UPDATE_APP_STATE.equals(action)){
            // pkgName is null if the sender left out the extra, and it is passed on unchanged.
            String pkgName = intent.getStringExtra("pkg_name");
            updateAppState(pkgName);
        }
    }
    
    /**
     * 发送更新应用数的广播
     * @param context
     * @param pkgName
     * @param downloadCount
     */
    public static void sendUpdateAppTopNum(Context context,String pkgName,int downloadCount){
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_APP_TOP_NUM);
        intent.putExtra("pkg_name", pkgName);
        intent.putExtra(APP_TOP_FLAG, downloadCount);
        context.sendBroadcast(intent);
    }
    
    /**
     * 发送应用的状态发生改变的广播（即：删除、安装、更新）
     * @param context
     * @param pkgName
     */
    public static void sendUpdateAppState(Context context,String pkgName){
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_APP_STATE);
        intent.putExtra("pkg_name", pkgName);
        context.sendBroadcast(intent);
    }
    
    /**
     * 注册该广播接收器
     * @param context
     */
	public void register(Context context) {
		IntentFilter itf = new IntentFilter();
		itf.addAction(ACTION_UPDATE_APP_TOP_NUM);
		itf.addAction(ACTION_UPDATE_APP_STATE);
		// The filter must list every action that onReceive checks; an action left out here never
		// reaches onReceive.
		context.registerReceiver(this, itf);
	}
    
	/**
	 * 更新应用的详情状态
	 * @param pkgName
	 */
	protected abstract void updateAppState(String pkgName);
	
	/***
	 * 更新应用详情的下载数和更新数
	 * @param pkgName
	 * @param flag
	 */
	protected abstract void updateAppTopCount(String pkgName,int flag);
}
