/*
 * Counts down once per second on a Timer thread and reports through the given Handler:
 * DOWN_PROGRESS_MSG carries the remaining count in arg1, from 59 down to 1, then DOWN_OVER_MSG
 * ends it; cancel also sends DOWN_OVER_MSG.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description:计时器,固定60秒
 */
public class TimerDown {
	private Timer timer;
	private int timerNum; // 计时器变量
	private Handler handler; //获取刷新计数器进度的handler
	
	public static final int DOWN_PROGRESS_MSG = 1; // 计时进度消息代码
    public static final int DOWN_OVER_MSG = 2; // 计时结束消息代码

	public TimerDown(Handler handler) {
		this.handler = handler;		
		initData();
	}

	private void initData() {
		timer = new Timer();
	}

	/**
	 * The single timer and task can be scheduled once; a second start throws
	 * IllegalStateException.
	 */
	public void start() {
		timerNum = 60;		
		timer.schedule(task, 0, 1000);
	}

	public void cancel() {
		timer.cancel();
		task.cancel();
		handler.sendEmptyMessage(DOWN_OVER_MSG);
	}

	final TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if (timerNum <= 1) { // 如果计时器等于1，则退出计时线程，不然计时器会显示到-1
				timer.cancel();
				handler.sendEmptyMessage(DOWN_OVER_MSG);
			} else {
				timerNum--;				
				Message msg = handler.obtainMessage();
				msg.what = DOWN_PROGRESS_MSG;
				msg.arg1 = timerNum;
				handler.sendMessage(msg);
			}
		}
	};
}
