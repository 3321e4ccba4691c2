/*
 * Turns raw API response text into typed result beans. Every constant is a shared handler built on
 * the JSON base class, which parses the text into a JSONObject and passes it to an override that
 * only calls the matching bean constructor. Exceptions from either step are caught and come out as
 * a null result, which ApiInvoker reports as invalid data. A second base class instead feeds the
 * text to a stream-based parser as UTF-8 bytes.
 */
package cn.galdarix.tv.vstoresubclient.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 数据解析器，解析API返回数据
 */
public interface ApiDataParseHandler<T> {

	/**
	 * Interface fields are implicitly static and final, so each handler is one shared instance,
	 * and the overrides keep no state between calls.
	 */
	public static ApiDataParseHandler<LoginRet> LOGIN_RET_PARSE_HANDLER = new JSONApiDataParseHandler<LoginRet>() {

		@Override
		public LoginRet parseRet(JSONObject json) {
			return new LoginRet(json);
		}

	};
	
	public static ApiDataParseHandler<AccountCenterRet> ACCOUNT_CENTER_RET_PARSE_HANDLER = new JSONApiDataParseHandler<AccountCenterRet>() {

		@Override
		public AccountCenterRet parseRet(JSONObject json) {
			return new AccountCenterRet(json);
		}

	};
	
	public static ApiDataParseHandler<DownloadAppsRet> DOWNLOAD_APPS_RET_PARSE_HANDLER = new JSONApiDataParseHandler<DownloadAppsRet>() {
		@Override
		public DownloadAppsRet parseRet(JSONObject json) {
			return new DownloadAppsRet(json);
		}
	};
	
	public static ApiDataParseHandler<AppsRet> APPS_RET_PARSE_HANDLER = new JSONApiDataParseHandler<AppsRet>() {
		@Override
		public AppsRet parseRet(JSONObject json) {
			return new AppsRet(json);
		}
	};
	
	public static ApiDataParseHandler<FeatureAdsRet> FEATURE_ADS_RET_PARSE_HANDLER = new JSONApiDataParseHandler<FeatureAdsRet>() {
		@Override
		public FeatureAdsRet parseRet(JSONObject json) {
			return new FeatureAdsRet(json);
		}
	};
	
	public static ApiDataParseHandler<UpdateAppsRet> UPDATE_APPS_PACKAGE_VERSION = new JSONApiDataParseHandler<UpdateAppsRet>() {
		@Override
		public UpdateAppsRet parseRet(JSONObject json) {
			return new UpdateAppsRet(json);
		}
	};
	
	public static ApiDataParseHandler<CommentsAppsRet> COMMENTS_APPS_RET_PARSE_HANDLER = new JSONApiDataParseHandler<CommentsAppsRet>() {
		@Override
		public CommentsAppsRet parseRet(JSONObject json) {
			return new CommentsAppsRet(json);
		}
	};
	
	
	/// 获取应用分类列表
	public static ApiDataParseHandler<CategoryAppsRet> CATEGORY_APPS_RET_PARSE_HANDLER = new JSONApiDataParseHandler<CategoryAppsRet>() {

		@Override
		public CategoryAppsRet parseRet(JSONObject json) {
			return new CategoryAppsRet(json);
		}

	};
	
	/// 获取分类列表
	public static ApiDataParseHandler<CategoriesRet> CATEGORIES_PARSE_HANDLER = new JSONApiDataParseHandler<CategoriesRet>() {

		@Override
		public CategoriesRet parseRet(JSONObject json) {
			return new CategoriesRet(json);
		}

	};
	
	/// 获取APP列表
	public static ApiDataParseHandler<ApplicationRet> APPLICATION_PARSE_HANDLER = new JSONApiDataParseHandler<ApplicationRet>() {

		@Override
		public ApplicationRet parseRet(JSONObject json) {
			return new ApplicationRet(json);
		}

	};
	
	/// 心跳数据解释
	public static ApiDataParseHandler<BaseRet> HEART_PARSE_HANDLER = new JSONApiDataParseHandler<BaseRet>() {

		@Override
		public BaseRet parseRet(JSONObject json) {
			return new BaseRet(json);
		}

	};
	
	/**
	 * 新API基类
	 * */
	public static ApiDataParseHandler<NewApiBaseRet> NEW_API_BASE_PARSE_HANDLER = new JSONApiDataParseHandler<NewApiBaseRet>() {

		@Override
		public NewApiBaseRet parseRet(JSONObject json) {
			return new NewApiBaseRet(json);
		}

	};
	
	/**
	 * 用户注册 解析器
	 * */
	public static ApiDataParseHandler<RegisterRet> REGIST_RET_PARSE_HANDLER = new JSONApiDataParseHandler<RegisterRet>(){

		@Override
		public RegisterRet parseRet(JSONObject json) {
			return new RegisterRet(json);
		}
		
	};
	
	/**
	 * 评论
	 * */
	public static ApiDataParseHandler<CommentsRet> COMMENTS_RET_PARSE_HANDLER = new JSONApiDataParseHandler<CommentsRet>(){
		@Override
		public CommentsRet parseRet(JSONObject json) {
			return new CommentsRet(json);
		}
	};
	
	
	/**
	 * 绑定手机号码
	 * 发送短信验证码
	 * 密码修改
	 */
	public static ApiDataParseHandler<CommonRet> COMMON_RET_PARSE_HANDLER = new JSONApiDataParseHandler<CommonRet>(){

		@Override
		public CommonRet parseRet(JSONObject json) {
			return new CommonRet(json);
		}
		
	};
	
	/**
	 * 获取终端最新的客户端软件包
	 * */
	public static ApiDataParseHandler<CheckClientVersionRet> CHECK_CLIENT_VERSION_HANDLER = new JSONApiDataParseHandler<CheckClientVersionRet>(){

		@Override
		public CheckClientVersionRet parseRet(JSONObject json) {
			return new CheckClientVersionRet(json);
		}
		
	};
	
	/**
	 * 空间应用列表
	 */
	public static ApiDataParseHandler<SpaceAppsRet> SPACE_RET_PARSE_HANDLER = new JSONApiDataParseHandler<SpaceAppsRet>() {
		@Override
		public SpaceAppsRet parseRet(JSONObject json) {
			return new SpaceAppsRet(json);
		}
	};
	
	/**
	 * 空间应用详情
	 */
	public static ApiDataParseHandler<SpaceDetailRet> SPACE_DETAIL_RET_PARSE_HANDLER = new JSONApiDataParseHandler<SpaceDetailRet>() {
		@Override
		public SpaceDetailRet parseRet(JSONObject json) {
			return new SpaceDetailRet(json);
		}
	};
	
	/**
	 * 应用我的所有版本列表
	 */
	public static ApiDataParseHandler<AppVersionsRet> MY_APP_VERSIONS_PARSE_HANDLER = new JSONApiDataParseHandler<AppVersionsRet>(){
		@Override
		public AppVersionsRet parseRet(JSONObject json) {
			return new AppVersionsRet(json);
		}
	};
	
	/**
	 * 初始化
	 * 获取当前初始化终端请求到的启动界面
	 * */
	public static ApiDataParseHandler<LoadingImageRet> LOADING_IMAGE_RET_PARSE_HANDLER = new JSONApiDataParseHandler<LoadingImageRet>(){
		@Override
		public LoadingImageRet parseRet(JSONObject json) {
			return new LoadingImageRet(json);
		}
	};
	
	/**
	 * 用户在购买过程中的支持
	 * */
	public static ApiDataParseHandler<AppBuyRet> APPBUYRETHANDLER = new JSONApiDataParseHandler<AppBuyRet>(){
		// Declared without public, yet it still overrides, because the abstract method it
		// implements is package-private.
		@Override
		AppBuyRet parseRet(JSONObject json) {
			return new AppBuyRet(json);
		}
		
	};
	/**
	 * 获取公告信息
	 * */
	public static ApiDataParseHandler<NoticeRet> NOTICE_RET_PARSE_HANDLER = new JSONApiDataParseHandler<NoticeRet>(){
		@Override
		public NoticeRet parseRet(JSONObject json) {
			return new NoticeRet(json);
		}
	};
	
	/**
	 * 解析返回的结果数据，返回结果数据bean
	 */
	public T parseRet(String data);

	/**
	 * Nested classes of an interface are implicitly public and static. Subclasses implement only
	 * the JSONObject step, and the string overload here handles parsing and errors.
	 */
	abstract class JSONApiDataParseHandler<T> implements ApiDataParseHandler<T> {
		@Override
		public T parseRet(String data) {
			T ret = null;
			try {
				// Malformed or null text throws here, and that exception, like any thrown by the
				// bean constructor, is caught so that null is returned.
				JSONObject json = new JSONObject(data);
				ret = parseRet(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret; 
		}
		
		/**
		 * Package-private, so any handler overriding it must sit in this package.
		 */
		abstract T parseRet(JSONObject json);
	}
	
	abstract class SAXApiDataParseHandler<T> implements ApiDataParseHandler<T> {
		@Override
		public T parseRet(String data) {
			T ret = null;
			try {
				// Encodes with an explicit UTF-8 charset so that the bytes don't depend on the
				// platform default.
				ret = parseRet(new ByteArrayInputStream(data
						.getBytes("UTF-8")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}
		
		abstract T parseRet(InputStream input);
	}
	
	
}
