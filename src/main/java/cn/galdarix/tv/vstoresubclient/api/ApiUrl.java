/*
 * Builds the absolute endpoint URLs of the store's HTTP API by appending fixed paths, and
 * sometimes caller-supplied identifiers or page numbers, to a base address taken from the
 * Configuration given at construction. Each getter reads the base on every call rather than
 * caching it, so a base changed inside the configuration shows up in the next URL built. All
 * endpoints use the plain base except client usage, which uses the HTTPS base. The list endpoints
 * share a private helper that turns an AppsType into its path segment.
 */
package cn.galdarix.tv.vstoresubclient.api;

import cn.galdarix.tv.vstoresubclient.api.ApiService.AppsType;

public class ApiUrl {
	/**
	 * Source of both base addresses; it is read on every call and never replaced after
	 * construction.
	 */
	private Configuration config;

	public ApiUrl(Configuration config) {
		this.config = config;
	}

	public String getFeatureAppsUrl() {
		return this.config.getApiHttpURL() + "/api/feature/apps";
	}

	public String getAdsUrl() {
		return this.config.getApiHttpURL() + "/api/home/advertisement";
	}

	/**
	 * requestUrl is appended unchanged, so it must carry its own leading slash; "/x" gives base +
	 * "/x".
	 */
	public String getClientUserActionUrl(String requestUrl) {
		return this.config.getApiHttpURL() + requestUrl;
	}

	public String getClientFeedBackUrl() {
		return this.config.getApiHttpURL() + "/api/client/feedback";
	}

	public String getSendAppsPkgAndVersion() {
		return this.config.getApiHttpURL() + "/api/checkappsup/all";
	}

	public String getSupportORopposeUrl(String pkgString) {
		// Identifiers are concatenated without URL encoding, and a null argument becomes the
		// literal text "null" in the path.
		return this.config.getApiHttpURL() + "/api/app/toppasso/" + pkgString ;
	}
	public String getDownloadLoadingImageUrl(){
		return this.config.getApiHttpURL() + "/api/load/pic" ;
	}
	public String getCommentsAppsUrl(){
		return this.config.getApiHttpURL() +  "/api/apps/commentsAppList" ;
	}
	public String getCategoryUrl() {
		return this.config.getApiHttpURL() + "/api/category";
	}

	public String getClientUsageUrl() {
		// Unlike the other getters, this one reads the HTTPS base address.
		return this.config.getApiHttpsURL() + "/api/client/usage";
	}

	public String getCheckNewClientUrl() {
		return this.config.getApiHttpURL() + "/api/client/version";
	}

	public String getSpaceUrl() {
		return this.config.getApiHttpURL() + "/api/space/newSpace";
	}

	public String getDownloadClientUrl() {
		return this.config.getApiHttpURL() + "/api/client/download";
	}

	/**
	 * Composes base + "/api/category/{id}/{type}/page/{n}"; for example ("12", FREE, 3) yields
	 * base + "/api/category/12/freeapps/page/3".
	 */
	public String getCategoryAppsUrl(String categoryId, AppsType appType,
			int pageNumber) {
		String categoryType = convertApplicationListTypeToUrl(appType);
		return this.config.getApiHttpURL() + "/api/category/" + categoryId
				+ "/" + categoryType + "/page/" + pageNumber;
	}

	public String getApplicationDetailUrl(String packageName) {
		return this.config.getApiHttpURL() + "/api/application/"
				+ packageName;
	}

	public String getApplicationCommentsUrl(String packageName, int pageNumber) {
		return this.config.getApiHttpURL() + "/api/application/"
				+ packageName + "/comments/page/" + pageNumber;
	}

	public String getApplicationRateUrl(String packageName) {
		return this.config.getApiHttpURL() + "/api/application/"
				+ packageName + "/rating";
	}

	public String getSearchAppsUrl() {
		return this.config.getApiHttpURL() + "/api/search/keyWords";
	}

	public String getMyDownloadAppsUrl(AppsType appType, int pageNumber) {
		String categoryType = convertApplicationListTypeToUrl(appType);
		return this.config.getApiHttpURL() + "/api/mydonwload/"
				+ categoryType + "/page/" + pageNumber;
	}

	public String getCheckPayStatusUrl(String orderId) {
		return this.config.getApiHttpURL() + "/api/payment/checkPayStatus/"
				+ orderId;
	}

	/**
	 * The page number is written as plain decimal with no range check, so zero or negative values
	 * pass straight into the path.
	 */
	public String getMyAppsVersionUrl(int pageNumber) {
		return this.config.getApiHttpURL() + "/api/my/appversions/page/"
				+ pageNumber;
	}

	public String getDownloadAppUrl(String appId) {
		return this.config.getApiHttpURL() + "/api/app/download/" + appId;
	}

	/**
	 * This overload puts the account code into an /api/uct path, while the no-argument form
	 * targets the /api/mem path with a trailing slash and no identifier.
	 */
	public String getRegisterUrl(String snum) {
		return this.config.getApiHttpURL() + "/api/uct/regist/" + snum;
	}

	public String getRegisterUrl() {
		return this.config.getApiHttpURL() + "/api/mem/regist/";
	}

	public String getVeryCodeUrl() {
		return this.config.getApiHttpURL() + "/api/mem/getVeryCode";
	}

	public String getLoginUrl() {
		return this.config.getApiHttpURL() + "/api/mem/login";
	}

	public String getAutoLoginUrl() {
		return this.config.getApiHttpURL() + "/api/autologin";
	}

	public String getCancelAccountUrl(String account) {
		return this.config.getApiHttpURL() + "/api/uct/logout/" + account;
	}

	public String getFindPwdUrl() {
		return this.config.getApiHttpURL() + "/api/uct/retrpwd";
	}
	
	public String getVeryCodeForPwd(){
		return this.config.getApiHttpURL() + "/api/mem/getVeryCodeForPwd";
	}
	
	public String getupUserPwdUrl(){
		return this.config.getApiHttpURL() + "/api/mem/upUserInfoPwd/";
	}
	public String checkVeryCodeForPwd(){
		return this.config.getApiHttpURL() + "/api/mem/checkVeryCodeForPwd";
	}

	public String getChangePwdUrl(String account) {
		return this.config.getApiHttpURL() + "/api/uct/modiypwd/"
				+ account;
	}

	public String getUserDataNewUrl() {
		return this.config.getApiHttpURL() + "/api/mem/userinfo";
	}

	public String getChangeUserDataUrl() {
		return this.config.getApiHttpURL() + "/api/mem/upUserInfo";
	}

	public String getUserDownloadAppUrl(String userId) {
		return this.config.getApiHttpURL() + "/api/memdownload/myapps";
	}

	public String getTopicAppsUrl(String spaceID) {
		return this.config.getApiHttpURL() + "/api/space/apps/"
				+ spaceID;
	}

	public String getTopicTitleDetailUrl(String spaceID) {
		return this.config.getApiHttpURL() + "/api/space/spaceDetail/"
				+ spaceID;
	}

	public String getAgainSendVerifyUrl(String account) {
		return this.config.getApiHttpURL() + "/api/uct/verify/" + account;
	}


	/**
	 * Maps a list type to the path segment shared by the category and my-download URLs, e.g. PAID
	 * to "paidapps".
	 */
	private static String convertApplicationListTypeToUrl(
			AppsType applicationListType) {

		String listType;
		switch (applicationListType) {
		// The default label falls through into ALL, so any constant not listed here yields "apps";
		// a null argument throws NullPointerException at the switch instead.
		default:
		case ALL:
			listType = "apps";
			break;
		case HOTS:
			listType = "hots";
			break;
		case FREE:
			listType = "freeapps";
			break;
		case PAID:
			listType = "paidapps";
			break;
		}

		return listType;
	}

	public String getIsAppBuyUrl() {
		return this.config.getApiHttpURL() + "/api/memdownload/isbuyapp";
	}

	public String getNoticeUrl() {
		return this.config.getApiHttpURL() + "/api/notice";
	}
}
