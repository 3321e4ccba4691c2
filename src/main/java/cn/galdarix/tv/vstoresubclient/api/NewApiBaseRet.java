/*
 * Base for responses that report status in "error" and text in "message", comparing the status
 * string against fixed codes.
 */
package cn.galdarix.tv.vstoresubclient.api;

import org.json.JSONObject;

/**
 * 公共返回封装类
 *
 */
public class NewApiBaseRet{

	private String result;
	private String retMsg;

	/**
	 * Leaves result null, so every status check except isFail returns false.
	 */
	public NewApiBaseRet(){
		
	}
	public NewApiBaseRet(JSONObject json) {
		result = json.optString("error");
		retMsg = json.optString("message");
	}

	public final boolean isSuccess() {
		return "0".equals(result);
	}
	
	public final boolean isRecommend() {
		return "0099".equals(result);
	}
	
	public final boolean isReLogin(){
		return "0010".equals(result);
	}
	
	/**
	 * Any result other than "0" or "0010" counts as a failure, so "0099" makes both isRecommend
	 * and isFail true.
	 */
	public final boolean isFail(){
		return !isSuccess() && !isReLogin();
	}
	
	public final String getResult() {
		return result;
	}

	public final String getRetMsg() {
		return retMsg;
	}
	
}
