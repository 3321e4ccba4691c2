/*
 * Login reply. Fields are filled only when the base result reports success, and then only userid
 * (from "user_code"), nickname and isVerify. All other fields stay null or 0 unless a subclass
 * sets them; only userid and tel have setters.
 */
package cn.galdarix.tv.vstoresubclient.api;

import org.json.JSONObject;

/**
 * 登录返回：登录用户的信息
 *
 */
public class LoginRet extends BaseRet {

	protected String userid;
	protected String nickname;
	protected String name;
	protected int sex;
	protected String token;
	protected String tel;
	protected String email;
	protected String password;
	protected String serverTime;
	protected String birthday;
	protected int isVerify;

	/**
	 * Leaves every field empty; callers fill it through the setters or subclasses.
	 */
	public LoginRet() {
	}

	public LoginRet(JSONObject json) {
		super(json);
		if (isSuccess()) {
			userid = json.optString("user_code");
			nickname = json.optString("nickname");
			isVerify = json.optInt("isVerify");
		}
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getName() {
		return name;
	}

	public int getSex() {
		return sex;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getEmail() {
		return email;
	}

	public String getBirthday() {
		return birthday;
	}

	public int getIsVerify() {
		return isVerify;
	}

}
