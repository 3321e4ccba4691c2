/*
 * Client version check reply: a NewClient is built only when the reply carries a "newClient"
 * object, otherwise getNewClient returns null.
 */
package cn.galdarix.tv.vstoresubclient.api;

import org.json.JSONObject;

/**
 * 客户端版本检查返回：有新版本时带 newClient
 *
 */
public class CheckClientVersionRet extends BaseRet {

	private NewClient newClient;

	public CheckClientVersionRet(JSONObject json) {
		super(json);
		JSONObject clientData = json.optJSONObject("newClient");
		if (clientData != null) {
			newClient = new NewClient();
			newClient.apkBytes = clientData.optLong("apkBytes");
			newClient.desc = clientData.optString("desc");
			// force is kept as the raw int; a missing key gives 0.
			newClient.force = clientData.optInt("force");
		}
	}

	public NewClient getNewClient() {
		return newClient;
	}

	/**
	 * 最新客户端
	 *
	 */
	public static final class NewClient {
		private long apkBytes;
		private String desc;
		private int force;

		/**
		 * A private constructor, so only the enclosing reply creates NewClient.
		 */
		private NewClient() {
		}

		public long getApkBytes() {
			return apkBytes;
		}

		public String getDesc() {
			return desc;
		}

		public int getForce() {
			return force;
		}
	}
}
