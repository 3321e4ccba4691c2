/*
 * Calls the abstract shutDown hook when the system shutdown broadcast arrives, once register has
 * added a filter for that one action.
 */
package cn.galdarix.tv.vstoresubclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 关机广播
 * 
 * 
 */
public abstract class ShutDownReceiver extends BroadcastReceiver {
    /**
     * This is the same string as Intent.ACTION_SHUTDOWN, which the system broadcasts when the
     * device is powering off.
     */
    private final String ACTION_SHUT_DOWN = "android.intent.action.ACTION_SHUTDOWN"; 
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(ACTION_SHUT_DOWN.equals(action)){
            shutDown();
        }
    }
    
    public void register(Context context){
        IntentFilter itf = new IntentFilter();
        itf.addAction(ACTION_SHUT_DOWN);
        context.registerReceiver(this, itf);
    }
    
    protected abstract void shutDown();
}
