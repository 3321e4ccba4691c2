/*
 * Reports a successful login back to the page that asked for it. Two overloaded senders broadcast
 * either a details-page action with a package name and flag, or an account-page action with only a
 * flag. onReceive routes them to appdetailPageLoginResult or accountLoginResult. The public int
 * constants are the flag values carried under START_LOGIN_PAGE_FLAG, and the receiver passes the
 * flag on without checking it.
 */
package cn.galdarix.tv.vstoresubclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class LoginSuccessReceiver extends BroadcastReceiver {
    /** 登陆来自详情页的广播action */
    public static final String APP_DETIAL_PAGE_LOGIN_SUCCESS_ACTION = "app_detal_page_login_success_action";
    /** 登陆来自账号页的广播action */
    public static final String ACCOUNT_PAGE_LOGIN_SUCCESS_ACTION = "account_page_login_success_action";
    /** 登陆页启动标记的key */
    public static final String START_LOGIN_PAGE_FLAG = "start_login_page_flag";
    /** 普通下载 */
    public static final int DOWNLOAD_FLAG = 1;
    /** 普通支付下载 */
    public static final int PAY_GENERAL_DL_FLAG = 2;
    /** 获得条码下载的Flag */
    public static final int PAY_BARCODE_DL_FLAG = 3;
    /** 点击了详情页，点击了收藏按钮，未登录，登录成功后收藏应用 */
    public static final int COLLECT_FLAG = 4;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (APP_DETIAL_PAGE_LOGIN_SUCCESS_ACTION.equals(action)) {
            // The -1 default lies outside the flag constants 1 to 4, so it signals that the flag
            // was missing.
            int flag = intent.getIntExtra(START_LOGIN_PAGE_FLAG, -1);
            String pkgName = intent.getStringExtra("pkg_name");
            appdetailPageLoginResult(pkgName, flag);
        }else if(ACCOUNT_PAGE_LOGIN_SUCCESS_ACTION.equals(action)){
            int flag = intent.getIntExtra(START_LOGIN_PAGE_FLAG, -1);
            accountLoginResult(flag);
        }
    }
    
    /**
     * 发送来自详情页的登陆广播
     * @param context
     * @param pkgName
     * @param flag
     */
    public static void sendLoginSuccessReceiver(Context context, String pkgName, int flag) {
        // The action is given to the Intent constructor here instead of through setAction, which
        // has the same effect.
        Intent intent = new Intent(APP_DETIAL_PAGE_LOGIN_SUCCESS_ACTION);
        intent.putExtra(START_LOGIN_PAGE_FLAG, flag);
        intent.putExtra("pkg_name", pkgName);
        context.sendBroadcast(intent);
    }
    
    /**
     * 发送来自账号页的登陆广播
     * @param context
     * @param flag
     */
    public static void sendLoginSuccessReceiver(Context context, int flag) {
        // There is no "pkg_name" extra on this path, matching accountLoginResult, which takes only
        // the flag.
        Intent intent = new Intent(ACCOUNT_PAGE_LOGIN_SUCCESS_ACTION);
        intent.putExtra(START_LOGIN_PAGE_FLAG, flag);
        context.sendBroadcast(intent);
    }
    
    /**
     * Each action that onReceive checks must be added here or it is never delivered to this
     * instance.
     */
    public void register(Context context){
        IntentFilter itf = new IntentFilter();
        itf.addAction(APP_DETIAL_PAGE_LOGIN_SUCCESS_ACTION);
        itf.addAction(ACCOUNT_PAGE_LOGIN_SUCCESS_ACTION);
        context.registerReceiver(this, itf);
    }
    
    /**
     * 从详情页登陆返回的结果
     * @param pkgName
     * @param flag
     */
    public abstract void appdetailPageLoginResult(String pkgName,int flag);
    
    /**
     * 从账号管理页登陆返回的结果
     * @param flag
     */
    public abstract void accountLoginResult(int flag);
}
