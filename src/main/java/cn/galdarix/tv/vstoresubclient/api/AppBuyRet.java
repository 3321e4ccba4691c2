/*
 * Wraps a purchase-check response, keeping BaseRet's parsing and adding whether the app was
 * bought.
 */
package cn.galdarix.tv.vstoresubclient.api;

import cn.galdarix.tv.vstoresubclient.utils.MLog;

import org.json.JSONObject;

public class AppBuyRet extends BaseRet {

	private boolean isBought;

	public AppBuyRet(JSONObject responseJsonObject) {
		super(responseJsonObject);
		MLog.d("mylog", "AppBuyRet:" + responseJsonObject.toString());
		// optBoolean yields false when "isBuyApp" is missing or not a boolean.
		isBought = responseJsonObject.optBoolean("isBuyApp");
	}

	public boolean isBought() {
		return isBought;
	}

	public void setBought(boolean isBought) {
		this.isBought = isBought;
	}

}
