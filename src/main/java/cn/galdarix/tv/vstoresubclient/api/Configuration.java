/*
 * Holds the store's server settings in mutable fields filled through setters, and builds the API
 * base URLs from host, port and root path. The timeout is one constant shared by every instance,
 * and serverType has no setter, so it stays PRODUCTION.
 */
package cn.galdarix.tv.vstoresubclient.api;

/**
 * 服务器配置，由 assets/serverConfig.xml 解析得到
 *
 */
public class Configuration {

	public enum RUNTIME_SERVER_TYPE {
		PRODUCTION, STAGING
	}

	/**
	 * DownloadAppTask passes this to HttpConnectionParams and Thread.join, which take
	 * milliseconds, so it means 30 seconds.
	 */
	private static final int API_TIMEOUT = 30000;

	private String apiHostname;
	private int apiHttpPort;
	private String apiRootPath;
	private String snum;
	private String apiPrivkey;
	private String paymentChannel;
	private boolean mailRegister;
	private RUNTIME_SERVER_TYPE serverType = RUNTIME_SERVER_TYPE.PRODUCTION;

	public String getApiHttpURL() {
		return "http://" + apiHostname + ":" + apiHttpPort + apiRootPath;
	}

	/**
	 * apiHttpPort is left out, so HTTPS uses the scheme's default port.
	 */
	public String getApiHttpsURL() {
		return "https://" + apiHostname + apiRootPath;
	}

	public int getApiTimeout() {
		return API_TIMEOUT;
	}

	public RUNTIME_SERVER_TYPE getServerType() {
		return serverType;
	}

	public void setApiHostname(String apiHostname) {
		this.apiHostname = apiHostname;
	}

	public void setApiHttpPort(int apiHttpPort) {
		this.apiHttpPort = apiHttpPort;
	}

	public void setApiRootPath(String apiRootPath) {
		this.apiRootPath = apiRootPath;
	}

	public String getSnum() {
		return snum;
	}

	public void setSnum(String snum) {
		this.snum = snum;
	}

	public String getApiPrivkey() {
		return apiPrivkey;
	}

	public void setApiPrivkey(String apiPrivkey) {
		this.apiPrivkey = apiPrivkey;
	}

	public String getPaymentChannel() {
		return paymentChannel;
	}

	public void setPaymentChannel(String paymentChannel) {
		this.paymentChannel = paymentChannel;
	}

	public boolean isMailRegister() {
		return mailRegister;
	}

	public void setMailRegister(boolean mailRegister) {
		this.mailRegister = mailRegister;
	}

}
