/*
 * Forwards the integer "target" and "code" extras of each received broadcast to the callback given
 * at construction. No action is checked, so the filter it is registered with decides what it sees.
 */
package cn.galdarix.tv.vstoresubclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ApplicationReceiver extends BroadcastReceiver {

	public final static String TAG = ApplicationReceiver.class.getName();

	public static interface CallBack {
		public void onReceive(int target, int code);
	}

	private CallBack mCallBack;

	public ApplicationReceiver(CallBack callBack) {
		this.mCallBack = callBack;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Integer.MIN_VALUE marks a missing extra for either value.
		int target = intent.getIntExtra("target", Integer.MIN_VALUE);
		int code = intent.getIntExtra("code", Integer.MIN_VALUE);

		// With a null callback, the broadcast is dropped.
		if (mCallBack != null) {
			mCallBack.onReceive(target, code);
		}
	}
}
