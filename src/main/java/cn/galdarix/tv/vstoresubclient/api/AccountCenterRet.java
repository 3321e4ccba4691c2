/*
 * Extends the login result with account profile fields read from the same JSON, and fills them
 * only when the base class reports success, with missing keys becoming empty strings or 0 through
 * optString and optInt.
 */
package cn.galdarix.tv.vstoresubclient.api;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 云账号信息的实体类
 */
public final class AccountCenterRet extends LoginRet implements Serializable {

	public AccountCenterRet(JSONObject json) {
		super(json);
		if(isSuccess()){
			userid = json.optString("user_code");
			nickname = json.optString("nickname");
			name = json.optString("name");
			sex = json.optInt("sex");
			token = json.optString("token");
			tel = json.optString("tel");
			email = json.optString("email");
			password = json.optString("password");
			serverTime = json.optString("currDateTime");
			birthday = json.optString("birthday");
			isVerify = json.optInt("isVerify");
		}
	}
	
}
