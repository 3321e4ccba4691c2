/*
 * Stores and reads one auto-login flag in the private SharedPreferences file user_preference,
 * reached through a lazily created single instance.
 */
package cn.galdarix.tv.vstoresubclient.config;

import android.content.Context;
import android.content.SharedPreferences;

import cn.galdarix.tv.vstoresubclient.utils.MLog;

/**
 * 用户设置表
 * 
 */
public class UserSharedPreferences {
	
    private static UserSharedPreferences instance;
    private final String USER_PREFERENCE = "user_preference";
    private final String AUTO_LOGIN_FLAG = "auto_login_flag";
    /**
     * getAutoLogin returns this when the flag was never stored, so auto-login is on by default.
     */
    private final boolean DEFAULT_AUTO_VALUE = true;
    private UserSharedPreferences(){

    }
    public void setAutoLogin(Context context, boolean flag) {
    	MLog.e("11", "setAcutoLogin++++"+flag);
        SharedPreferences userPreference = context.getSharedPreferences(USER_PREFERENCE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = userPreference.edit();
        edt.putBoolean(AUTO_LOGIN_FLAG, flag);
        // commit writes synchronously and blocks until the value is saved to disk.
        edt.commit();
    }
    public boolean getAutoLogin(Context context) {
        SharedPreferences userPreference = context.getSharedPreferences(USER_PREFERENCE,
                Context.MODE_PRIVATE);
        return userPreference.getBoolean(AUTO_LOGIN_FLAG, DEFAULT_AUTO_VALUE);
    }
    /**
     * 单例生成实例
     * 
     * @return 单例实例
     */
    public static UserSharedPreferences getInstance() {
        // The instance is created on the first call; every later call returns that same object.
        if (instance == null) {
            instance = new UserSharedPreferences();
        }
        return instance;
    }
    
    
}
