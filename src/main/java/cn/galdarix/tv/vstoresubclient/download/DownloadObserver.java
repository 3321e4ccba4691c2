/*
 * Gives download listeners one final entry point that hands each updated AppBean to the subclass's
 * updateInBackground.
 */
package cn.galdarix.tv.vstoresubclient.download;

/**
 * App下载监听器，接收下载状态的更新并交由子类处理
 */
public abstract class DownloadObserver {
	
	public final void notifyUpdate(AppBean item) {
		updateInBackground(item);
	}

	abstract void updateInBackground(AppBean app);
}
