/*
 * Builds the requests a client sends to a store server's HTTP API. One process-wide instance, made
 * by getInstance, collects device identity, build and screen data once at construction, and keeps
 * a login credential in private shared preferences. It drops that credential when the SIM's
 * subscriber id or serial number no longer match the saved ones. Each endpoint method takes a URL
 * from ApiUrl and calls createRequestParams, which merges the fixed device fields, a signature and
 * the caller's own fields into one ordered list. Most methods wrap that list with a parse handler
 * in an ApiInvoker or NewApiInvoker for the caller to run; downloadClient and downloadApp return a
 * form-encoded HttpPost instead.
 */
package cn.galdarix.tv.vstoresubclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import cn.galdarix.tv.vstoresubclient.config.ConfigurationFactory;
import cn.galdarix.tv.vstoresubclient.utils.LangUtils;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class AndroidApiService {

	/**
	 * Name of the private preferences file that holds the token, user id, the SIM ids saved with
	 * them and the app filter; the keys below are read and written only through this file.
	 */
	private static final String PREF_NAME = "cn.com.vapk.vstore.client.pref.API_SERVICE";
	private static final String PREF_KEY_TOKEN = "token";
	private static final String PREF_KEY_USER_ID = "user_id";
	private static final String PREF_KEY_SUBSCRIBER_ID = "subscriber_id";
	private static final String PREF_KEY_SIM_SERIAL_NUMBER = "sim_serial_number";
	private static final String PREF_KEY_APP_FILTER = "app_filter";
	
	/**
	 * Singleton created on the first getInstance call and kept for the life of the process;
	 * nothing in this class resets it.
	 */
	private static AndroidApiService service;
	private Configuration config;
	private ApiUrl apiUrl;
	
	/**
	 * App filter loaded from preferences at construction (default 0) and changed by saveAppFilter;
	 * createRequestParams sends it whenever the caller passes a null filter.
	 */
	private int appFilter;

	/**
	 * Current login credential. The constructor always sets it, and getCredential, saveCredential
	 * and cleanCredential replace it; createRequestParams reads its token for the signature and
	 * the token field.
	 */
	private Credential credential; 
	
	private String storeId;
	private String sdkVer;
	private String sdkRel;
	private String clientVer;
	private String deviceId;
	private String macAddress;
	private String subscriberId;
	private String simSerialNumber;
	/**
	 * Screen width and height as decimal strings, swapped where needed so they describe the
	 * display in its unrotated orientation.
	 */
	private String wpx;
	private String hpx;

	/**
	 * Reads configuration, build, package, telephony and display data into fields, then checks the
	 * saved credential against the current SIM. The order matters: subscriberId and
	 * simSerialNumber must be set before the comparison near the end.
	 */
	private AndroidApiService(Context context) {
		config = ConfigurationFactory.getConfig(context);
		apiUrl = new ApiUrl(config);

		sdkVer = Build.VERSION.SDK;
		sdkRel = Build.VERSION.RELEASE;

		try {
			// The package name becomes storeId and the versionCode becomes clientVer; if the
			// lookup fails, both stay null.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			storeId = pi.packageName;
			clientVer = pi.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null device id is replaced by "0" so that later string comparison and signing never
		// meet null; the same rule applies to the subscriber id and the SIM serial below.
		deviceId = tm.getDeviceId() == null ? "0" : tm.getDeviceId();

		macAddress = NetworkUtils.getMacAddress();

		subscriberId = tm.getSubscriberId() == null ? "0" : tm.getSubscriberId();

		simSerialNumber = tm.getSimSerialNumber() == null ? "0" : tm.getSimSerialNumber();

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		try {
			// Calls getRotation through reflection, so on a platform without that method the
			// exception sends control to the catch block below.
			Class c = Class.forName("android.view.Display");
			Method method = c.getMethod("getRotation");
			Object retobj = method.invoke(display);
			// invoke returns a boxed Integer, so the value is read back through its string form.
			int rotation = Integer.parseInt(retobj.toString());
			// At rotation 0 or 180 the reported size is used as is; at 90 or 270 it is swapped.
			// For example, if getWidth gives 1280 and getHeight gives 720 at ROTATION_90, then wpx
			// becomes "720" and hpx "1280".
			if (rotation == Surface.ROTATION_0 || Surface.ROTATION_180 == rotation) {
				wpx = display.getWidth() + "";
				hpx = display.getHeight() + "";
			} else {
				wpx = display.getHeight() + "";
				hpx = display.getWidth() + "";
			}
		} catch (Exception e) {
			// getRotation unavailable: fall back to the legacy orientation value
			if (display.getOrientation() == Surface.ROTATION_90) {
				wpx = display.getHeight() + "";
				hpx = display.getWidth() + "";
			} else {
				// Any orientation value other than ROTATION_90, including 0, keeps width and
				// height as reported.
				wpx = display.getWidth() + "";
				hpx = display.getHeight() + "";
			}
		}

		// The stored app filter defaults to 0 when it has never been saved.
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		appFilter = pref.getInt(PREF_KEY_APP_FILTER, 0);
		
		// Missing saved SIM ids default to "0", the same value the constructor uses for a missing
		// id. A device with no SIM and no saved login therefore matches and keeps its credential.
		String pref_subscriberId = pref.getString(PREF_KEY_SUBSCRIBER_ID, "0");
		String pref_simSerialNumber = pref.getString(PREF_KEY_SIM_SERIAL_NUMBER, "0");
		// If either saved SIM id differs from the current one, the token and saved SIM ids are
		// removed. For example, saved subscriber "0" but the device now reports a real subscriber
		// id means the token is wiped.
		if (!subscriberId.equals(pref_subscriberId) || !simSerialNumber.equals(pref_simSerialNumber)) {
			cleanCredential(context);
		}
		// Reloads the credential from preferences. After cleanCredential this gives an empty token
		// but whatever user id is still stored, because cleanCredential does not remove the user
		// id key.
		getCredential(context);
	}

	/**
	 * Synchronized on the class, so concurrent first calls build only one instance. The context is
	 * used only on that first call; later calls return the same instance whatever context they
	 * pass.
	 */
	public static synchronized AndroidApiService getInstance(Context context) {
		if (service != null) {
			return service;
		}
		service = new AndroidApiService(context);
		return service;
	}

	public int getAppFilter() {
		return appFilter;
	}
	
	/**
	 * Reads token and user id from preferences on every call, with missing keys read as "", and
	 * replaces the cached credential. From then on, signatures and token fields use the new
	 * values.
	 */
	public Credential getCredential(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String token = pref.getString(PREF_KEY_TOKEN, "");
		String userId = pref.getString(PREF_KEY_USER_ID, "");
		credential = new Credential(token,userId);
		return credential;
	}
	
	/**
	 * Updates the in-memory filter before persisting it; commit writes synchronously, and its
	 * result is not checked.
	 */
	public void saveAppFilter(Context context, int filter){
		appFilter = filter;
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(PREF_KEY_APP_FILTER, filter);
		edit.commit();
	}
	
	/**
	 * Saves the current SIM ids together with the token and user id. On the next process start,
	 * the constructor compares against these and keeps the login only while the same SIM is
	 * present.
	 */
	public void saveCredential(Context context, Credential credential){
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(PREF_KEY_TOKEN, credential.getToken());
		edit.putString(PREF_KEY_USER_ID, credential.getUserId());
		edit.putString(PREF_KEY_SUBSCRIBER_ID, subscriberId);
		edit.putString(PREF_KEY_SIM_SERIAL_NUMBER, simSerialNumber);
		edit.commit();
		this.credential = credential;
	}
	
	/**
	 * Removes the token and saved SIM ids but leaves the stored user id. The in-memory credential
	 * becomes empty strings, so requests built with withToken then carry no token and fall back to
	 * the device-id signature.
	 */
	public void cleanCredential(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove(PREF_KEY_TOKEN);
		edit.remove(PREF_KEY_SUBSCRIBER_ID);
		edit.remove(PREF_KEY_SIM_SERIAL_NUMBER);
		edit.commit();
		credential = new Credential("","");
	}
	
	/**
	 * Shorthand for no extra fields, token included when present, and the stored app filter.
	 */
	private List<NameValuePair> createRequestParams() {
		return createRequestParams(null, null, true);
	}

	public List<NameValuePair> createRequestParams(
			String[] paramNames, String[] paramValues, boolean withToken) {
		return createRequestParams(paramNames, paramValues, withToken, null);
	}
	
	public List<NameValuePair> createRequestParams( String[] paramNames, String[] paramValues,
			boolean withToken, Integer appfilter) {
		return createRequestParams(paramNames, paramValues, withToken, appfilter, null, null);
	}
	
	/**
	 * Builds the full parameter list in a fixed order: build and locale data, time zone,
	 * timestamp, vsign, device ids, screen size, app filter, optional snum, optional token, and
	 * finally the caller's fields. It is synchronized on the instance, so calls through the same
	 * service run one at a time while reading the shared credential.
	 */
	public synchronized List<NameValuePair> createRequestParams( String[] paramNames, String[] paramValues,
			boolean withToken, Integer appfilter, String userId, String pwd) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		nvps.add(new BasicNameValuePair("store", storeId));
		nvps.add(new BasicNameValuePair("aver", sdkVer));
		nvps.add(new BasicNameValuePair("arel", sdkRel));
		nvps.add(new BasicNameValuePair("model", Build.MODEL));
		nvps.add(new BasicNameValuePair("cpu", Build.CPU_ABI));
		nvps.add(new BasicNameValuePair("brand", Build.BRAND));
		nvps.add(new BasicNameValuePair("cver", clientVer));
		nvps.add(new BasicNameValuePair("lang", Locale.getDefault().toString()));

		TimeZone tz = TimeZone.getDefault();
		nvps.add(new BasicNameValuePair("tzid", tz.getID()));
		nvps.add(new BasicNameValuePair("tzrawoffset", tz.getRawOffset() + ""));

		// The same millisecond timestamp is sent as "time" and placed in the signed string, so
		// each request's signature depends on the moment it was built.
		String time = System.currentTimeMillis() + "";
		nvps.add(new BasicNameValuePair("time", time));

		// if user id exists, use user id (and password) to generate signature
		// else if a token is present and wanted, use token to generate signature
		// else use store, timestamp and device ids to generate signature
		String vstring = storeId + "|" + time;
		// A non-null userId takes priority over token and device ids; with userId "u", pwd null,
		// storeId "s" and time "1000", the signed string is "s|1000|u". Every method in this class
		// passes a null userId, so they all use the token branch or the device branch.
		if (userId != null) {
			if(pwd != null){
				vstring = storeId + "|" + time + "|" + userId + "|" + pwd;
			}else{
				vstring = storeId + "|" + time + "|" + userId;
			}
		} else if (withToken && credential.getToken() != null
				&& credential.getToken().length() > 0) {
			// Used only when withToken is true and the token is non-empty, for example
			// "s|1000|tok". The empty token left by cleanCredential skips this branch.
			vstring = storeId + "|" + time + "|" + credential.getToken();
		} else {
			// After construction the three ids are never null, because each was replaced by "0".
			// So this branch always yields, for example, "s|1000|0|0|0" on a device without a SIM.
			if (deviceId != null && subscriberId != null && simSerialNumber != null) {
				vstring = storeId + "|" + time + "|" + deviceId + "|" + subscriberId + "|" + simSerialNumber;
			}
		}

		String vsign = "";
		try {
			// Any exception from signing leaves vsign empty; the request list is still built and
			// returned with an empty vsign field.
			vsign = Dsa.sign(vstring, config.getApiPrivkey());
		} catch (Exception e) {
			vsign = "";
		}
		nvps.add(new BasicNameValuePair("vsign", vsign));

		nvps.add(new BasicNameValuePair("imei", deviceId));
		nvps.add(new BasicNameValuePair("mac", macAddress));
		nvps.add(new BasicNameValuePair("imsi", subscriberId));
		nvps.add(new BasicNameValuePair("iccid", simSerialNumber));
		nvps.add(new BasicNameValuePair("dvc", Build.MODEL));

		// screen resolution
		nvps.add(new BasicNameValuePair("wpx", wpx));
		nvps.add(new BasicNameValuePair("hpx", hpx));

		// A null argument means the stored app filter; any non-null value, including 0, overrides
		// it for this request only.
		if(appfilter == null){
			nvps.add(new BasicNameValuePair("appfilter", appFilter + ""));
		}else{
			nvps.add(new BasicNameValuePair("appfilter", appfilter + ""));
		}

		// snum is added only when the configuration gives a non-empty value.
		if (config.getSnum() != null && config.getSnum().length() > 0) {
			nvps.add(new BasicNameValuePair("snum", config.getSnum()));
		}

		// Same test as the token branch of the signature, so whenever the signature was made from
		// the token, the token itself is also sent.
		if (withToken && credential.getToken() != null
				&& credential.getToken().length() > 0) {
			nvps.add(new BasicNameValuePair("token", credential.getToken()));
		}

		// Both arrays must be non-null for any caller fields to be added. paramValues must be at
		// least as long as paramNames, or indexing throws ArrayIndexOutOfBoundsException. A caller
		// name that repeats a fixed name is added as a second pair, not a replacement.
		if (paramNames != null && paramValues != null) {
			for (int i = 0, count = paramNames.length; i < count; i++) {
				nvps.add(new BasicNameValuePair(paramNames[i], paramValues[i]));
			}
		}

		return nvps;
	}

	/**
	 * Sends the type as decimal "ctype" to a URL built from the package name, signed with the
	 * token when one is held.
	 */
	public ApiInvoker<CommonRet> supportORoppose(String pkg, int type) {
		String[] paramNames = { "ctype" };
		String[] paramValues = { type + "" };

		String url = apiUrl.getSupportORopposeUrl(pkg);
		ApiDataParseHandler<CommonRet> handler = ApiDataParseHandler.COMMON_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues,true);
		return new ApiInvoker<CommonRet>(config, handler, url, nvps);
	}
	
	/**
	 * @return ApiInvoker<LoadingImageRet> 
	 * 进入应用启动页面加载图片
	 */
	public ApiInvoker<LoadingImageRet> downloadLoadingImage() {

		String url = apiUrl.getDownloadLoadingImageUrl();
		ApiDataParseHandler<LoadingImageRet> handler = ApiDataParseHandler.LOADING_IMAGE_RET_PARSE_HANDLER;
		// Default parameters: token used for signing and sent when held, stored app filter.
		List<NameValuePair> nvps = createRequestParams();
		return new ApiInvoker<LoadingImageRet>(config, handler, url, nvps);
	}
	/**
	 * @param userId 
	 * @param password
	 * @return
	 * 登录
	 */
	public NewApiInvoker<LoginRet> login(String userId, String password) 
	{	
		
		// withToken is false, so the request is signed from device ids even when a token is held.
		// The account and password travel as ordinary form fields.
		String[] paramNames = { "account", "password" };
		String[] paramValues = { userId, password};

		String url = apiUrl.getLoginUrl();
		ApiDataParseHandler<LoginRet> handler = ApiDataParseHandler.LOGIN_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues,false);
		return new NewApiInvoker<LoginRet>(config, handler, url, nvps);
	}
	/**
	 * 注册
	 * @param userId
	 * @param password
	 * @return
	 */
	public NewApiInvoker<NewApiBaseRet> register(String userId, String password) {	
		// This two-argument form sends the user id under "email" and builds its URL from the
		// configured snum, unlike the three-argument overload below.
		String[] paramNames = { "email","password" };
		String[] paramValues = {userId, password};

		String url = apiUrl.getRegisterUrl(config.getSnum());
		ApiDataParseHandler<NewApiBaseRet> handler = ApiDataParseHandler.NEW_API_BASE_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues ,false);
		return new NewApiInvoker<NewApiBaseRet>(config, handler, url, nvps);
	}
		/**
		 * Registration with a verification code, sending the user id under "account" and the code
		 * under "veryCode".
		 */
		public NewApiInvoker<RegisterRet> register(String userId, String password, String verycode) 
	{	
		String[] paramNames = { "account", "password","veryCode" };
		String[] paramValues = {userId, password, verycode};

		String url = apiUrl.getRegisterUrl();
		ApiDataParseHandler<RegisterRet> handler = ApiDataParseHandler.REGIST_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues ,false);
		return new NewApiInvoker<RegisterRet>(config, handler, url, nvps);
	}
	
	public NewApiInvoker<NewApiBaseRet> getVeryCode(String userId) 
	{	
		// Requests a verification code for the given account, signed from device ids.
		String[] paramNames = { "account" };
		String[] paramValues = {userId};

		String url = apiUrl.getVeryCodeUrl();
		ApiDataParseHandler<NewApiBaseRet> handler = ApiDataParseHandler.NEW_API_BASE_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues ,false);
		return new NewApiInvoker<NewApiBaseRet>(config, handler, url, nvps);
	}
	
	/**
	 * 注销帐号
	 * @param account
	 * @return
	 */
	public NewApiInvoker<NewApiBaseRet> cancelAccount(String account)
	{
		// The account goes only into the URL; no extra form fields are added.
		String url = apiUrl.getCancelAccountUrl(account);
		ApiDataParseHandler<NewApiBaseRet> handler = ApiDataParseHandler.NEW_API_BASE_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(null, null, false);
		return new NewApiInvoker<NewApiBaseRet>(config, handler, url, nvps);
	}
	/**
	 *找回密码
	 * @param account userId
	 * @return
	 */
	public NewApiInvoker<NewApiBaseRet> findPwd(String account)
	{
		// The account is sent under "email" to the password-recovery URL.
		String[] paramNames = { "email" };
		String[] paramValues = {account};
		String url = apiUrl.getFindPwdUrl();
		ApiDataParseHandler<NewApiBaseRet> handler = ApiDataParseHandler.NEW_API_BASE_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, false);
		return new NewApiInvoker<NewApiBaseRet>(config, handler, url, nvps);
	}
	
	/**
	 * Requests a password-reset code for the account, signed from device ids.
	 */
	public NewApiInvoker<NewApiBaseRet> getVeryCodeForPwd(String userId) {
		String[] paramNames = { "account" };
		String[] paramValues = {userId};

		String url = apiUrl.getVeryCodeForPwd();
		ApiDataParseHandler<NewApiBaseRet> handler = ApiDataParseHandler.NEW_API_BASE_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues ,false);
		return new NewApiInvoker<NewApiBaseRet>(config, handler, url, nvps);
	}
	public NewApiInvoker<NewApiBaseRet> checkVeryCodeForPwd(String userId,String verycode) 
	{	
		// Sends account and code together so the server can check the reset code.
		String[] paramNames = { "account","veryCode" };
		String[] paramValues = {userId, verycode};

		String url = apiUrl.checkVeryCodeForPwd();
		ApiDataParseHandler<NewApiBaseRet> handler = ApiDataParseHandler.NEW_API_BASE_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues ,false);
		return new NewApiInvoker<NewApiBaseRet>(config, handler, url, nvps);
	}
	/**
	 * 修改密码
	 * @param account 
	 * @param userCode
	 * @param newPassword new password
	 * @return
	 */
	public NewApiInvoker<NewApiBaseRet> updateUserInfo(String account,String userCode, String newPassword) 
	{	
		// Sends account, user code and new password as form fields, signed from device ids.
		String[] paramNames = { "account",  "userCode", "password"};
		String[] paramValues = {account, userCode, newPassword};

		String url = apiUrl.getupUserPwdUrl();
		ApiDataParseHandler<NewApiBaseRet> handler = ApiDataParseHandler.NEW_API_BASE_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues ,false);
		return new NewApiInvoker<NewApiBaseRet>(config, handler, url, nvps);
	}
	
	/**
	 * 修改密码
	 * @param account
	 * @param oldPassword
	 * @param newPassword
	 * @return
	 */
	public NewApiInvoker<NewApiBaseRet> updatePwd(String account, String oldPassword, String newPassword) {
			
		// The account is placed only in the URL; the old and new passwords are sent as form
		// fields.
		String[] paramNames = { "oldPassword","newPassword" };
		String[] paramValues = {oldPassword, newPassword};

		String url = apiUrl.getChangePwdUrl(account);
		ApiDataParseHandler<NewApiBaseRet> handler = ApiDataParseHandler.NEW_API_BASE_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, false);
		return new NewApiInvoker<NewApiBaseRet>(config, handler, url, nvps);
	}
	
	
	
	public NewApiInvoker<NewApiBaseRet> modifyPersonalInfoCommit(String userCode, String email, String nickName, String name, long birthday, int sex, String tel) {
		String[] paramNames = { "userCode","email","nickName","name" ,"birthday","sex","tel"};
		// birthday and sex are converted to decimal strings; for example, birthday 0 and sex 1 are
		// sent as "0" and "1".
		String[] paramValues = {userCode,email,nickName,name,Long.toString(birthday),Integer.toString(sex),tel};

		String url = apiUrl.getChangeUserDataUrl();
		ApiDataParseHandler<NewApiBaseRet> handler = ApiDataParseHandler.NEW_API_BASE_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, false);
		return new NewApiInvoker<NewApiBaseRet>(config, handler, url, nvps);
	}
	
	public NewApiInvoker<AccountCenterRet> requestPersonalInfo(String userId) {
		// The user id is sent under "userCode" to fetch account details.
		String[] paramNames = { "userCode" };
		String[] paramValues = {userId};

		String url = apiUrl.getUserDataNewUrl();
		ApiDataParseHandler<AccountCenterRet> handler = ApiDataParseHandler.ACCOUNT_CENTER_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, false);
		return new NewApiInvoker<AccountCenterRet>(config, handler, url, nvps);
	}
	
	/**
	 * Same URL and fields as myApps, but wrapped in NewApiInvoker instead of ApiInvoker. The user
	 * id appears both in the URL and as "memId".
	 */
	public NewApiInvoker<DownloadAppsRet> myNewApiApps(String userId) {
		String url = apiUrl.getUserDownloadAppUrl(userId);
		String[] paramNames = { "memId"};
		String[] paramValues = {userId};
		ApiDataParseHandler<DownloadAppsRet> handler = ApiDataParseHandler.DOWNLOAD_APPS_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, false);
		return new NewApiInvoker<DownloadAppsRet>(config, handler, url, nvps);
	}
	
	/**
	 * 进入应用中心我的下载 
	 * @param userId
	 * @return
	 */
	public ApiInvoker<DownloadAppsRet> myApps(String userId) {
		// The user id is used both in the URL and as the "memId" field; the request is signed from
		// device ids.
		String url = apiUrl.getUserDownloadAppUrl(userId);
		String[] paramNames = { "memId"};
		String[] paramValues = {userId};
		ApiDataParseHandler<DownloadAppsRet> handler = ApiDataParseHandler.DOWNLOAD_APPS_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, false);
		return new ApiInvoker<DownloadAppsRet>(config, handler, url, nvps);
	}
	
	/**
	 * 重发认证邮件
	 * @param account
	 * @return
	 */
	public NewApiInvoker<NewApiBaseRet> sendVerifyEmail(String account) 
	{
		// The account goes only into the URL; the request has just the default device fields.
		String url = apiUrl.getAgainSendVerifyUrl(account);
		ApiDataParseHandler<NewApiBaseRet> handler = ApiDataParseHandler.NEW_API_BASE_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(null,null,false);
		return new NewApiInvoker<NewApiBaseRet>(config, handler, url, nvps);
	}
	
	/**
	 * Uses the default parameters, so the held token both signs the request and is sent. After
	 * cleanCredential there is no token, and it is signed from device ids.
	 */
	public ApiInvoker<LoginRet> autoLogin() {
		String url = apiUrl.getAutoLoginUrl();
		ApiDataParseHandler<LoginRet> handler = ApiDataParseHandler.LOGIN_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams();
		return new ApiInvoker<LoginRet>(config, handler, url, nvps);
	}

	public ApiInvoker<AppsRet> featureApps(Activity act,Integer appfilter) {
		// Passes the Activity to the ApiInvoker constructor; the appfilter argument overrides the
		// stored filter when non-null.
		String url = apiUrl.getFeatureAppsUrl();
		ApiDataParseHandler<AppsRet> handler = ApiDataParseHandler.APPS_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(null, null, true,appfilter);
		return new ApiInvoker<AppsRet>(act,config, handler, url, nvps);
	}

	public ApiInvoker<FeatureAdsRet> adsApps(Activity act,Integer appfilter) {
		// Same pattern as featureApps, with an ads URL and its own parse handler.
		String url = apiUrl.getAdsUrl();
		ApiDataParseHandler<FeatureAdsRet> handler = ApiDataParseHandler.FEATURE_ADS_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(null, null, true,appfilter);
		return new ApiInvoker<FeatureAdsRet>(act,config, handler, url, nvps);
	}
	
	public ApiInvoker<CommentsAppsRet> commentsApps(Integer appfilter,String userId) {
		String url = apiUrl.getCommentsAppsUrl();
		ApiDataParseHandler<CommentsAppsRet> handler = ApiDataParseHandler.COMMENTS_APPS_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(null, null, true,appfilter);
		// userId is appended after all standard fields, so it is not part of the signed string; a
		// null userId is added as is.
		nvps.add(new BasicNameValuePair("userId", userId));
		return new ApiInvoker<CommentsAppsRet>(config, handler, url, nvps);
	}
	
	public ApiInvoker<CommonRet> clientUserAction(String jsonArrayStr,String requestUrl,Integer appfilter) {
		String url = apiUrl.getClientUserActionUrl(requestUrl);
		ApiDataParseHandler<CommonRet> handler = ApiDataParseHandler.COMMON_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(null, null, true,appfilter);
		// The JSON text is appended after the standard fields; requestUrl selects the URL through
		// ApiUrl.
		nvps.add(new BasicNameValuePair("jsonArray", jsonArrayStr));
		return new ApiInvoker<CommonRet>(config, handler, url, nvps);
	}

	public ApiInvoker<UpdateAppsRet> sendAppsPkgAndVersion(String jsonArrayStr,Integer appfilter) {
		String url = apiUrl.getSendAppsPkgAndVersion();
		ApiDataParseHandler<UpdateAppsRet> handler = ApiDataParseHandler.UPDATE_APPS_PACKAGE_VERSION;
		List<NameValuePair> nvps = createRequestParams(null, null, true,appfilter);
		// The JSON text of installed packages and versions is appended after the standard fields.
		nvps.add(new BasicNameValuePair("jsonArray", jsonArrayStr));
		return new ApiInvoker<UpdateAppsRet>(config, handler, url, nvps);
	}
	
	public ApiInvoker<CategoriesRet> categories(Activity act, String categoryId) {
		String url = apiUrl.getCategoryUrl();
		ApiDataParseHandler<CategoriesRet> handler = ApiDataParseHandler.CATEGORIES_PARSE_HANDLER;
		// "pid" is sent only when a category id is given; with null, only the standard fields are
		// sent.
		String[] paramNames = null;
		String[] paramValues = null;
		if (categoryId != null) {
			paramNames = new String[] { "pid" };
			paramValues = new String[] { categoryId };
		}
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, true);
		return new ApiInvoker<CategoriesRet>(act, config, handler, url, nvps);
	}

	public ApiInvoker<CategoryAppsRet> categoryApps(Activity act,String categoryId, ApiService.AppsType appsType,Integer appfilter, int page, Integer pSize) {
		// Page number and type go into the URL; "psize" is added only when pSize is non-null.
		String url = apiUrl.getCategoryAppsUrl(categoryId, appsType, page);
		ApiDataParseHandler<CategoryAppsRet> handler = ApiDataParseHandler.CATEGORY_APPS_RET_PARSE_HANDLER;
		String[] paramNames = null;
		String[] paramValues = null;
		if (pSize != null) {
			paramNames = new String[] { "psize" };
			paramValues = new String[] { pSize.toString() };
		}
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, true,appfilter);
		return new ApiInvoker<CategoryAppsRet>(act, config, handler, url, nvps);
	}

	public ApiInvoker<ApplicationRet> application(String packageName,String userId) {
		String url = apiUrl.getApplicationDetailUrl(packageName);
		String[] paramNames = { "memId" };
		// A null user id is sent as an empty "memId" rather than omitted.
		String[] paramValues = { userId == null ? "" : userId};
		ApiDataParseHandler<ApplicationRet> handler = ApiDataParseHandler.APPLICATION_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, false);
		return new ApiInvoker<ApplicationRet>(config, handler, url, nvps);
	}

	public ApiInvoker<CommentsRet> appComments(String packageName, int page, Integer pSize) {
		// The page goes into the URL; "psize" is added only when pSize is non-null.
		String url = apiUrl.getApplicationCommentsUrl(packageName, page);
		ApiDataParseHandler<CommentsRet> handler = ApiDataParseHandler.COMMENTS_RET_PARSE_HANDLER;
		String[] paramNames = null;
		String[] paramValues = null;
		if (pSize != null) {
			paramNames = new String[] { "psize" };
			paramValues = new String[] { pSize.toString() };
		}
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, true);
		return new ApiInvoker<CommentsRet>(config, handler, url, nvps);
	}

	public ApiInvoker<CommonRet> rateApp(String packageName, Integer appVersion,int rating, String comment) {
		String[] paramNames;
		String[] paramValues;
		// "lappv" is included only when a version is given. comment + "" turns a null comment into
		// the text "null".
		if (appVersion != null) {
			paramNames = new String[] { "lappv", "rating", "comment" };
			paramValues = new String[] { String.valueOf(appVersion), String.valueOf(rating), comment + "" };
			
		} else {
			paramNames = new String[] { "rating", "comment" };
			paramValues = new String[] { String.valueOf(rating), comment + ""};
		}

		String url = apiUrl.getApplicationRateUrl(packageName);

		ApiDataParseHandler<CommonRet> handler = ApiDataParseHandler.COMMON_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues,true);
		return new ApiInvoker<CommonRet>(config, handler, url, nvps);
	}

	public ApiInvoker<CommonRet> clientFeedBack(String feedback, String contact) {
		ApiInvoker<CommonRet> apiInvoker = null;
		// Returns null, and builds no request, when feedback is null or empty; callers must check
		// for null before using the result.
		if (!"".equals(feedback) && feedback != null) {
			String[] paramNames = { "feedback", "contact" };
			String[] paramValues = { feedback, contact };

			String url = apiUrl.getClientFeedBackUrl();
			ApiDataParseHandler<CommonRet> handler = ApiDataParseHandler.COMMON_RET_PARSE_HANDLER;
			List<NameValuePair> nvps = createRequestParams(paramNames, paramValues,true);
			apiInvoker = new ApiInvoker<CommonRet>(config, handler, url, nvps);
		}
		return apiInvoker;
	}

	public ApiInvoker<AppsRet> searchApps(Context act, String query) {
		// The query is sent under "sword"; unlike most methods, this one accepts any Context for
		// the invoker.
		String[] paramNames = { "sword" };
		String[] paramValues = { query };

		String url = apiUrl.getSearchAppsUrl();
		ApiDataParseHandler<AppsRet> handler = ApiDataParseHandler.APPS_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, true);
		return new ApiInvoker<AppsRet>(act, config, handler, url, nvps);
	}

	public ApiInvoker<AppsRet> myDownloadApps(ApiService.AppsType appsType, int page) {
		// Type and page go into the URL; the request uses the default parameters.
		String url = apiUrl.getMyDownloadAppsUrl(appsType, page);
		ApiDataParseHandler<AppsRet> handler = ApiDataParseHandler.APPS_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams();
		return new ApiInvoker<AppsRet>(config, handler, url, nvps);
	}
	
	public ApiInvoker<CommonRet> clientUsage(String l_uid,String l_userId,String l_iccid,String l_imei,String l_cver,long l_time,String l_dvc,String l_imsi,String l_msisdn) {
		// The nine usage values are sent under their l_ names, with l_time as decimal
		// milliseconds, after the standard fields.
		String[] paramNames = { "l_uid", "l_userId", "l_iccid", "l_imei", "l_cver","l_time","l_dvc","l_imsi","l_msisdn" };
		String[] paramValues = { l_uid, l_userId, l_iccid, l_imei, l_cver, String.valueOf(l_time), l_dvc, l_imsi,l_msisdn };

		String url = apiUrl.getClientUsageUrl();
		ApiDataParseHandler<CommonRet> handler = ApiDataParseHandler.COMMON_RET_PARSE_HANDLER;
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, true);
		return new ApiInvoker<CommonRet>(config, handler, url, nvps);
	}
	
	public ApiInvoker<SpaceAppsRet> spaceApps(Integer appfilter) {

		// Fetches space apps with the given filter override, signed with the token when held.
		String url = apiUrl.getSpaceUrl();

		ApiDataParseHandler<SpaceAppsRet> handler = ApiDataParseHandler.SPACE_RET_PARSE_HANDLER;

		List<NameValuePair> nvps = createRequestParams(null, null, true,appfilter);

		return new ApiInvoker<SpaceAppsRet>(config, handler, url, nvps);
	}

	public ApiInvoker<CheckClientVersionRet> checkClientVersion(String msisdn) {
		String url = apiUrl.getCheckNewClientUrl();
		ApiDataParseHandler<CheckClientVersionRet> handler = ApiDataParseHandler.CHECK_CLIENT_VERSION_HANDLER;
		// A null msisdn is sent as an empty string.
		String[] paramNames = { "msisdn" };
		String[] paramValues = { msisdn == null ? "" : msisdn};

		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, true);
		return new ApiInvoker<CheckClientVersionRet>(config, handler, url, nvps);
	}

	/**
	 * Returns an unsent HttpPost with a UTF-8 form body; the caller executes it. "dltoken" is
	 * added only when non-null; otherwise the default parameters are used.
	 * UnsupportedEncodingException comes from the form entity constructor.
	 */
	public HttpRequestBase downloadClient(String dlToken) throws UnsupportedEncodingException {
		String url = apiUrl.getDownloadClientUrl();
		List<NameValuePair> nvps ;
		
		if (dlToken != null){
			String[] paramNames = { "dltoken" };
			String[] paramValues = { dlToken };
			nvps = createRequestParams(paramNames,paramValues, true);
		}else{
			nvps = createRequestParams();
		}
		
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		
		return post;
	}

	public ApiInvoker<SpaceDetailRet> getTopicTitleDetail(String spaceId,Integer appfilter) {
		
		// The space id is used only to build the URL.
		String url = apiUrl.getTopicTitleDetailUrl(spaceId);

		ApiDataParseHandler<SpaceDetailRet> handler = ApiDataParseHandler.SPACE_DETAIL_RET_PARSE_HANDLER;

		List<NameValuePair> nvps = createRequestParams(null,null,true,appfilter);

		return new ApiInvoker<SpaceDetailRet>(config, handler, url, nvps);
	}

	public ApiInvoker<AppsRet> getTopicApps(String spaceId,Integer appfilter) {
		
		// Same pattern as getTopicTitleDetail, returning an app list for the space.
		String url = apiUrl.getTopicAppsUrl(spaceId);

		ApiDataParseHandler<AppsRet> handler = ApiDataParseHandler.APPS_RET_PARSE_HANDLER;

		List<NameValuePair> nvps = createRequestParams(null,null,true,appfilter);

		return new ApiInvoker<AppsRet>(config, handler, url, nvps);
	}

	public ApiInvoker<AppVersionsRet> myAppVersions(String msisdn, int page) {
		// The page goes into the URL; a null msisdn is sent as an empty string.
		String url = apiUrl.getMyAppsVersionUrl(page);
		ApiDataParseHandler<AppVersionsRet> handler = ApiDataParseHandler.MY_APP_VERSIONS_PARSE_HANDLER;
		String[] paramNames = { "msisdn" };
		String[] paramValues = { msisdn == null ? "" : msisdn};
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, true);
		return new ApiInvoker<AppVersionsRet>(config, handler, url, nvps);
	}

	public HttpRequestBase downloadApp(String packageName, String categoryId,Integer lappv,String vlogId, String memId, String dOrderNo) throws UnsupportedEncodingException {
		// categoryId is required on staging
		if ((config.getServerType() == Configuration.RUNTIME_SERVER_TYPE.STAGING )
			&&(LangUtils.isBlank(categoryId)||"0".equals(categoryId))){
			// Raised before any request is built, only on a staging server, when categoryId is
			// null, blank or "0".
			throw new RuntimeException("categoryId invalid: "+ categoryId);
		}
		
		String url = apiUrl.getDownloadAppUrl(packageName);
		
		String[] paramNames;
		String[] paramValues;
		
		// Four field sets: "lappv" appears only when lappv is non-null, and "vlogId" only when it
		// is not blank. categoryId, memId and dOrderNo are always included, even when null.
		if (lappv != null){
			if (LangUtils.isBlank(vlogId)){
				paramNames = new String[] { "categoryId", "lappv", "memId", "dOrderNo" };
				paramValues = new String[] { categoryId, lappv.toString(), memId, dOrderNo };
			}else{
				paramNames = new String[] { "categoryId", "lappv", "vlogId", "memId", "dOrderNo" };
				paramValues = new String[] { categoryId, lappv.toString(), vlogId, memId, dOrderNo };
			}
		}else{
			if (LangUtils.isBlank(vlogId)){
				paramNames = new String[] { "categoryId", "memId", "dOrderNo" };
				paramValues = new String[] { categoryId, memId, dOrderNo };
			}else{
				paramNames = new String[] { "categoryId", "vlogId", "memId", "dOrderNo" };
				paramValues = new String[] { categoryId, vlogId, memId, dOrderNo };
			}
		}
		// A null filter here means the stored app filter is sent.
		List<NameValuePair> nvps = createRequestParams(paramNames,paramValues,true,null);
		
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		
		return post;
	}
	/**
	 * 判断是否购买应用
	 * @param userAccount
	 * @param packageName
	 * @return
	 */
	public ApiInvoker<AppBuyRet> getAppBuyRet(String userAccount,String packageName){
		
		// Null account or package name become empty strings, so both fields are always present.
		String memId = (userAccount == null ? "":userAccount);
		String pkg = (packageName == null ? "":packageName);
		
		
		String url = apiUrl.getIsAppBuyUrl();
		
		ApiDataParseHandler<AppBuyRet> handler = ApiDataParseHandler.APPBUYRETHANDLER;
		String[] paramNames = { "memId", "pkg" };
		String[] paramValues = { memId, pkg};
		// Signed from device ids, since withToken is false.
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, false);
		return new ApiInvoker<AppBuyRet>(config, handler, url, nvps);
	}
	
	
	/**
	 * 获取系统公告
	 * @return
	 */
	public ApiInvoker<NoticeRet> getNoticeInfo(){
		
		
		String url = apiUrl.getNoticeUrl();
		
		ApiDataParseHandler<NoticeRet> handler = ApiDataParseHandler.NOTICE_RET_PARSE_HANDLER;
		String[] paramNames = null;
		String[] paramValues = null;
		// The filter is fixed at 0 for notices, whatever filter is stored.
		List<NameValuePair> nvps = createRequestParams(paramNames, paramValues, true,0);
		return new ApiInvoker<NoticeRet>(config, handler, url, nvps);
	}
	
	
}
