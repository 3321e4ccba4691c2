/*
 * Pair of token and user id, fixed at construction with no setters.
 */
package cn.galdarix.tv.vstoresubclient.api;

/**
 * 用户凭证
 *
 */
public class Credential {

	private String token;
	private String userId;

	public Credential(String token, String userId) {
		this.token = token;
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

}
