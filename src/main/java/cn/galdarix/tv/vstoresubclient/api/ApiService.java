/*
 * Holds the AppsType enum naming the app list kinds: all, hot, free and paid.
 */
package cn.galdarix.tv.vstoresubclient.api;

public interface ApiService {

	/**
	 * 应用列表类型
	 */
	public enum AppsType {
		ALL, HOTS, FREE, PAID
	}

}
