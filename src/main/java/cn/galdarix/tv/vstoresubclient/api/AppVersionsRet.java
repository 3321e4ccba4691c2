/*
 * App versions list reply; only the base result fields are parsed.
 */
package cn.galdarix.tv.vstoresubclient.api;

import org.json.JSONObject;

/**
 * 我的应用版本列表返回
 *
 */
public class AppVersionsRet extends BaseRet {

	public AppVersionsRet(JSONObject json) {
		super(json);
	}

}
