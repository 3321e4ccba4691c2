/*
 * Runs the main screen of a TV app store client: at start it shows the last downloaded splash
 * image, sets up three tabs that swap fragments in one content area, and, when the network is up,
 * starts a chain of background steps. The chain goes autoLogin, then sendLocalAppsToServer, then
 * requestLoadingImage, then requestNewClient, and each step starts the next from its
 * onPostExecute. The invoker fields are written on worker threads and read back on the UI thread
 * once that task is done, and startTime keeps the splash on screen for at least three seconds. If
 * the first-run guide page is shown, the update dialog and the package detail request wait until
 * that guide returns in onActivityResult.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galdarix.haier.tva800.vstoresubclient.db.LoginHistorySqliteHelper;
import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.ApiInvoker;
import cn.galdarix.tv.vstoresubclient.api.ApplicationRet;
import cn.galdarix.tv.vstoresubclient.api.CheckClientVersionRet;
import cn.galdarix.tv.vstoresubclient.api.LoadingImageRet;
import cn.galdarix.tv.vstoresubclient.api.LoginRet;
import cn.galdarix.tv.vstoresubclient.api.NewApiInvoker;
import cn.galdarix.tv.vstoresubclient.api.UpdateAppsRet;
import cn.galdarix.tv.vstoresubclient.component.MyAlertDialog;
import cn.galdarix.tv.vstoresubclient.component.TabView;
import cn.galdarix.tv.vstoresubclient.component.UserAction;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.config.UserSharedPreferences;
import cn.galdarix.tv.vstoresubclient.download.AppBean;
import cn.galdarix.tv.vstoresubclient.download.AppUpdateMgr;
import cn.galdarix.tv.vstoresubclient.download.DownloadService;
import cn.galdarix.tv.vstoresubclient.download.StorageUtil;
import cn.galdarix.tv.vstoresubclient.download.UpdateClientMgr;
import cn.galdarix.tv.vstoresubclient.receiver.MainPageUpdateReceiver;
import cn.galdarix.tv.vstoresubclient.receiver.ShutDownReceiver;
import cn.galdarix.tv.vstoresubclient.task.LoadAppDetailTask;
import cn.galdarix.tv.vstoresubclient.task.NoticeReqTask;
import cn.galdarix.tv.vstoresubclient.utils.DensityUtil;
import cn.galdarix.tv.vstoresubclient.utils.MD5;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;
import cn.galdarix.tv.vstoresubclient.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "MainActivity";
	// 最近一次被选中的tab
	public static TabView mLastFocusTabView;
	private TabView tabFeature, tabAppCategory, tabMyApp;
	private ImageView mIvSearch, mIvSet;
	private TextView mTvAccount;
	/**
	 * Assigned inside requestNewClient's doInBackground; responseNewClient reads it, so that
	 * method may only run after that task has finished, which both of its callers ensure.
	 */
	private ApiInvoker<CheckClientVersionRet> newClientApiInvoker;
	/**
	 * Written in sendLocalAppsToServer's background step and read by responseSendLocalApps; it
	 * stays null if that task never ran, which the null check there allows for.
	 */
	private ApiInvoker<UpdateAppsRet> updateAppsApiInvoker;
	private ApiInvoker<LoadingImageRet> loadingImageApiInvoker;
	private MainPageUpdateReceiver updateReceiver;
	private ShutDownReceiver shutDownReceiver;
	/**
	 * Set just before the login chain starts; requestNewClient measures the splash time from here,
	 * so it must be set before that task runs.
	 */
	private long startTime;
	/**
	 * The tab that is selected now; onClick compares the clicked view with it to decide between
	 * reselect and switch.
	 */
	private TabView preTabView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// UserAction must be initialised before initTabItem, because initTabItem records the
		// start-count event.
		UserAction.getInstance().init(this.getApplicationContext());
		initTabItem();
		// Needs the layout from setContentView, since it paints the cached image onto the
		// progressing view.
		getLoadingImageForLocal();
		initData();
	}

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity is reused here, so a package name passed by a later launch opens that app's
        // detail without restarting the splash chain; getIntent() still returns the first intent,
        // because setIntent is not called.
        String pkgName = intent.getStringExtra("pkgName");
        setMarketIntent(pkgName);
    }
	
	/**
	 * 网络判断,初始化相关数据
	 */
	private void initData() {
		
		MLog.d("应用启动,初始化相关数据");
		// With no network only the offline layer is shown: no receivers, no service and no chain,
		// so the invoker fields and receivers stay null.
		if (!NetworkUtils.isNetworkOpen(getApplicationContext())) {
			findViewById(R.id.state_layer).setVisibility(View.VISIBLE);
		} else {
			// Receivers are registered before autoLogin so the user-name broadcast sent by
			// requestLogin reaches updateUserName.
			addReceiver();
			Intent intent = new Intent(
					DownloadService.INIT_DOWNLOAD_DATA_ACTION);
			startService(intent.setClass(this, DownloadService.class));
			startTime = System.currentTimeMillis();
			autoLogin();
		}
	}

	// 下载最新的LoadingImage
	private void requestLoadingImage() {
		// Third step of the start chain. onPostExecute calls requestNewClient whatever the
		// outcome, so a failed or empty image response never stops the splash from closing.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				AndroidApiService apiService = AndroidApiService
						.getInstance(getApplicationContext());
				loadingImageApiInvoker = apiService.downloadLoadingImage();
				loadingImageApiInvoker.invoke();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				LoadingImageRet loadingImageRet = loadingImageApiInvoker.getRet();
				if (loadingImageRet != null && loadingImageApiInvoker.isSuccess()) {
					// A null or empty URL skips the download, and the cached image, if any, stays
					// in use.
					if (loadingImageRet.getLoadingImageUrl() != null
							&& !loadingImageRet.getLoadingImageUrl().equals("")) {
						downloadLoadingImageByUrl(loadingImageRet.getLoadingImageUrl(),
								loadingImageRet.getLoadingImageSize());
					}
				}
				requestNewClient();
			}

		}.execute();
	}

	private void reqNoticeInfo() {
		new NoticeReqTask(MainActivity.this).execute();
	}

	// 根据url下载loadingImage
	private void downloadLoadingImageByUrl(final String loadingUrl,
			final long imageSize) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Files live in a "load" folder under internal storage, named by the MD5 of the
				// URL, so each URL maps to one fixed file name.
				String path = StorageUtil.getInternalStoragePath(MainActivity.this) + "load" + File.separator + MD5.md5String(loadingUrl);
				File imageFile = new File(path);
				// A file counts as complete only if its length equals the size the server
				// reported: with size 204800, a 204800-byte file is kept, while a 100000-byte
				// partial file is deleted and downloaded again.
				if ((imageFile != null && imageFile.exists() && imageFile.length() == imageSize)) {
					// 已下载完, 无需重新下载
				} else {
					imageFile.delete();
					InputStream inStream = null;
					OutputStream outStream = null;
					MLog.d("loadingUrl", loadingUrl);
					try {
						URL url = new URL(loadingUrl);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						// Only a 30-second connect timeout is set; reads wait as long as the
						// connection's default allows.
						conn.setConnectTimeout(30 * 1000);
						conn.setRequestMethod("GET");
						// On any status other than 200 nothing is written, and the cleanup of
						// older images below is skipped too.
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							inStream = conn.getInputStream();
							try {
								File dir = imageFile.getParentFile(); 
								if (!dir.exists()) {  
									dir.mkdirs(); 
	                            }
	                            if (!imageFile.exists()) {
	                            	imageFile.createNewFile();
	                            }
							} catch (IOException e) {
								e.printStackTrace();
							}
							outStream = new FileOutputStream(imageFile);
	
							// Copies in 4 KB chunks; if the task is cancelled the loop stops and
							// leaves a short file, which the length check rejects on the next run.
							byte[] buffer = new byte[1024 * 4];
							int len = 0;
							while ((len = inStream.read(buffer)) != -1) {
								if (isCancelled()) {
									break;
								}
								outStream.write(buffer, 0, len);
							}
							// Every other file in the folder is removed so the folder keeps one
							// image, because getLoadingImageForLocal always takes the first entry
							// it lists.
							for (File old : imageFile.getParentFile().listFiles()) {
								if (!old.equals(imageFile)) {
									old.delete();
								}
							}
							
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Closing happens in finally, so streams are released on both the success
						// and the IOException paths.
						if (outStream != null) {
							try {
								outStream.flush();
								outStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (inStream != null) {
							try {
								inStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				return null;
			}
		}.execute();
	}

	/**
	 * 本地已经有loading页面, 直接显示上次下载好的图片
	 */
	private void getLoadingImageForLocal() {
		// Runs on the UI thread during onCreate and decodes the file there; it relies on the
		// folder holding at most one file.
		Bitmap loadBitmap = null;

		String path = StorageUtil.getInternalStoragePath(this) + "load" + File.separator;
		File dirfile = new File(path);
		if (dirfile.exists() && (dirfile.listFiles().length > 0)) {
			File imageFile = dirfile.listFiles()[0];
			if(imageFile!=null){
				MLog.d("本地loading页面路径", imageFile.getPath());
				loadBitmap = BitmapFactory.decodeFile(imageFile.getPath());
			}
			// A file that fails to decode or has zero width or height is deleted, so the next
			// download writes it again instead of skipping it.
			if (loadBitmap != null && loadBitmap.getWidth() > 0
					&& loadBitmap.getHeight() > 0) {
				BitmapDrawable localDrawable = new BitmapDrawable(loadBitmap);
				findViewById(R.id.progressing).setBackgroundDrawable(
						localDrawable);
			} else {
				imageFile.delete();
			}
		}
	}

	/**
	 * 自动登录
	 */
	private void autoLogin() {
		// First step of the start chain. Reading preferences and the history database and the
		// login call itself all run on the worker thread, because requestLogin is synchronous.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				boolean isAutoLogin = UserSharedPreferences.getInstance()
						.getAutoLogin(getApplicationContext());
				MLog.e("11", "isAutoLogin++++++++++"+isAutoLogin);
				if (isAutoLogin) {
					MLog.d("mylog", "用户上次开启了自动登录功能");
					String accountHistory = null;
					String pwdHistory = null;
					LoginHistorySqliteHelper loginSqliteHelper = new LoginHistorySqliteHelper(
							getApplicationContext());
					String[] loginHistoryArrs = loginSqliteHelper
							.getNearestLoginHistory();
					// The history array holds the account at index 0 and the password at index 1;
					// a null array leaves both null and skips the login.
					if (loginHistoryArrs != null) {
						accountHistory = loginHistoryArrs[0];
						pwdHistory = loginHistoryArrs[1];
					}
					if (accountHistory != null && pwdHistory != null) {
						requestLogin(accountHistory, pwdHistory);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs whether or not login happened or worked, so the app-update check always
				// follows.
				sendLocalAppsToServer();
			}
		}.execute();
	}

	/**
	 * 自动登录请求
	 */

	private void requestLogin(String account, String password) {
		AndroidApiService apiService = AndroidApiService
				.getInstance(getApplicationContext());
		NewApiInvoker<LoginRet> apiInvoker = apiService.login(account,
				MD5.md5String(password));
		apiInvoker.invoke();
		if (apiInvoker.isSuccess()) {
			LoginRet responseObject = apiInvoker.getRet();
			if (responseObject != null && responseObject.isSuccess()) {
				// 将LoginRet保存到内存中
				UserMgr.getInstance().setLoginRet(responseObject);
				// 保存用户的用户名和密码到内存中
				UserMgr.getInstance().setPassword(password);
				UserMgr.getInstance().setAccount(account);
				// Broadcasts the nickname, which updateReceiver writes into the account label.
				MainPageUpdateReceiver.sendUpdateUserName(
						getApplicationContext(), UserMgr.getInstance()
								.getConvertNickName());

			}
		}
	}

	// 判断第一次是否显示引导页
	public boolean showGuidePage() {
		// The flag is set before the guide starts, so the guide shows once even if the user leaves
		// it early; request code 1 must match the case in onActivityResult.
		SharedPreferences guideFlag = getSharedPreferences("GuideActivity",
				MODE_PRIVATE);
		Boolean isShowGuide = guideFlag.getBoolean("flag", false);// 获取值，默认值为false
		if (!isShowGuide) { // 如果值为假，说明是第一次,则addGuide,且将其值改为true
			guideFlag.edit().putBoolean("flag", true).commit();
			Intent intent = new Intent(MainActivity.this, GuideActivity.class);
			startActivityForResult(intent, 1);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * An interrupt just ends the wait early; the interrupt is logged and not passed on.
	 */
	private void sleep(int during) {
		try {
			Thread.sleep(during);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from the guide (request 1) runs the steps that requestNewClient
		// skipped when it launched the guide: the package detail and the client update dialog.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				String pkgName = getIntent().getStringExtra("pkgName");
				setMarketIntent(pkgName);
				responseNewClient();
				break;
			default:
				break;
			}

		}
	}

	@SuppressLint("NewApi")
	private void initTabItem() {
		tabFeature = (TabView) this.findViewById(R.id.tab_feature);
		tabAppCategory = (TabView) this.findViewById(R.id.tab_app_category);
		tabMyApp = (TabView) this.findViewById(R.id.tab_my_app);

		// The tags let each TabListener find a fragment the FragmentManager restored after the
		// activity was recreated.
		tabFeature.setTabListener(new TabListener<FeatureFragment>(this,
				"feature", FeatureFragment.class));
		tabAppCategory.setTabListener(new TabListener<CategoryFragment>(this,
				"category", CategoryFragment.class));
		tabMyApp.setTabListener(new TabListener<AppMgrFragment>(this, "myapp",
				AppMgrFragment.class));

		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// 第一次启动，将tabFeature选中
		tabFeature.notifyTabSelected(tabFeature, ft);
		ft.commit();

		preTabView = tabFeature;

		// 搜索，设置, 头像框
		mIvSearch = (ImageView) this.findViewById(R.id.main_search);
		mIvSearch.setOnClickListener(this);

		mIvSet = (ImageView) this.findViewById(R.id.main_set);
		mIvSet.setOnClickListener(this);

		mTvAccount = (TextView) this.findViewById(R.id.main_account);
		mTvAccount.setOnClickListener(this);

		tabFeature.setOnClickListener(this);
		tabAppCategory.setOnClickListener(this);
		tabMyApp.setOnClickListener(this);

		// Counts one client start each time the tabs are built, which is once per onCreate.
		UserAction.getInstance().addClickEventToEventHash(UserAction.clientStartTimes);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View arg0) {

		// Each tab click is logged with the current time in milliseconds; then the unselect and
		// the select share one transaction, so the old fragment's detach and the new one's attach
		// commit together.
		if (arg0 == tabFeature || arg0 == tabAppCategory || arg0 == tabMyApp) {
			if(arg0 == tabFeature){
				UserAction.getInstance().listenerMenuAction(
						UserAction.homeIndex,
						String.valueOf(System.currentTimeMillis()));
			}else if(arg0 == tabAppCategory){
				UserAction.getInstance().listenerMenuAction(
						UserAction.categoryIndex,
						String.valueOf(System.currentTimeMillis()));
			}else if(arg0 == tabMyApp){
				UserAction.getInstance().listenerMenuAction(
						UserAction.managerIndex,
						String.valueOf(System.currentTimeMillis()));
			}
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			
			// Clicking the tab that is already selected only reaches onTabReselected, which just
			// logs.
			if (preTabView == arg0) {
				preTabView.notifyTabReselected(preTabView, ft);
			} else {
				preTabView.notifyTabUnSelected(preTabView, ft);
				TabView tv = (TabView) arg0;

				tv.notifyTabSelected(tv, ft);

				preTabView = tv;
			}

			ft.commit();
		} else if (arg0 == mIvSearch) {
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
		} else if (arg0 == mIvSet) {
			UserAction.getInstance().addClickEventToEventHash(UserAction.settingClick);
			Intent intent = new Intent(this, SetActivity.class);
			startActivity(intent);
		} else if (arg0 == mTvAccount) {
			// The account label opens login when no user is logged in, and the account centre when
			// one is.
			if (!UserMgr.getInstance().isLogin()) { // 未登录
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else { // 已经登陆
				Intent intent = new Intent(this, AccountCenterActivity.class);
				startActivity(intent);
				UserAction.getInstance().addClickEventToEventHash(UserAction.usercenterClick);
			}
		}

	}

	@SuppressLint("NewApi")
	public static class TabListener<T extends Fragment> implements
			TabView.TabListener {
		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		private final Bundle mArgs;
		private Fragment mFragment;

		public TabListener(Activity activity, String tag, Class<T> clz) {
			this(activity, tag, clz, null);
		}

		public TabListener(Activity activity, String tag, Class<T> clz,
				Bundle args) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			mArgs = args;

			// 判断应该存在的fragment是否存在
			mFragment = mActivity.getFragmentManager().findFragmentByTag(mTag);

			if (mFragment != null && !mFragment.isDetached()) {
				FragmentTransaction ft = mActivity.getFragmentManager()
						.beginTransaction();
				ft.detach(mFragment);
				ft.commit();
			}
		}

		@Override
		public void onTabSelected(TabView tab, FragmentTransaction ft) {
			mLastFocusTabView = tab;
			MLog.d(TAG, tab.toString() + " ,onTabSelected");
			// First selection builds the fragment with mArgs (null when the three-argument
			// constructor was used) and adds it under mTag; later selections reattach the same
			// instance.
			if (mFragment == null) {
				// 之前没有创建，直接创建
				mFragment = Fragment.instantiate(mActivity, mClass.getName(),
						mArgs);

				ft.add(R.id.content_layer, mFragment, mTag);
			} else {
				ft.attach(mFragment);
			}

			// Selected tabs use the 42 px font and unselected ones the 32 px font.
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity
					.getResources().getDimension(R.dimen.font_size_42_px));
			// The app manager tab widens layer_update to 154 by 45 dp while it is selected;
			// unselecting sets it back to 144 by 45 dp.
			if (mFragment instanceof AppMgrFragment) {
				View v = mActivity.findViewById(R.id.layer_update);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						DensityUtil.dip2px(mActivity, 154),
						DensityUtil.dip2px(mActivity, 45));
				v.setLayoutParams(layoutParams);
			}
		}

		@Override
		public void onTabUnselected(TabView tab, FragmentTransaction ft) {
			MLog.d(TAG, tab.toString() + " ,onTabUnSelected");
			if (mFragment != null) {
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity
 						.getResources().getDimension(R.dimen.font_size_32_px));
				if (mFragment instanceof AppMgrFragment) {
					AppMgrFragment f = (AppMgrFragment) mFragment;
					// The app manager's child fragments are destroyed before the detach below.
					f.destroyChildFragment();
					View v = mActivity.findViewById(R.id.layer_update);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							DensityUtil.dip2px(mActivity, 144),
							DensityUtil.dip2px(mActivity, 45));
					v.setLayoutParams(layoutParams);
				}
				ft.detach(mFragment);
			}

		}

		@Override
		public void onTabReselected(TabView tab, FragmentTransaction ft) {
			MLog.d(TAG, tab.toString() + " ,onTabReselected");
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While the splash is showing and the offline layer is hidden, every key is swallowed by
		// the final return. Otherwise a back press (key down) opens the exit dialog and all other
		// events go to the normal dispatch.
		if (findViewById(R.id.progressing).getVisibility() != View.VISIBLE
				|| (findViewById(R.id.state_layer).getVisibility() == View.VISIBLE)) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				MyAlertDialog alertDialogExt = new MyAlertDialog(
						MainActivity.this,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirming tells DownloadService to exit and then finishes this
								// activity; cancelling leaves everything running.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									getApplicationContext().startService(
											new Intent(
													DownloadService.EXIT_APPLICATION).setClass(getApplicationContext(), DownloadService.class));
									finish();
								}
							}
						});
				alertDialogExt.setTitle(getResources().getString(
						R.string.self_alert_dialog_title));
				alertDialogExt.setMessage(getResources().getString(
						R.string.exit_message));
				alertDialogExt.show();
				return true;
			} else {
				return super.dispatchKeyEvent(event);
			}
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Both receivers stay null when the app started offline, so these checks avoid
		// unregistering something that was never registered.
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
		if (shutDownReceiver != null) {
			unregisterReceiver(shutDownReceiver);
		}
		UserAction.getInstance().clearData();
		super.onDestroy();

		MLog.d("主应用程序MainActivtiy销毁");
	}

	/**
	 * Last step of the start chain: checks for a newer client version using the line number
	 * reported by TelephonyManager.
	 */
	private void requestNewClient() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				AndroidApiService apiService = AndroidApiService
						.getInstance(getApplicationContext());
				String clientNum = ((TelephonyManager) MainActivity.this
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getLine1Number();
				newClientApiInvoker = apiService.checkClientVersion(clientNum);
				newClientApiInvoker.invoke();
				// 启动页至少显示3秒
				long during = System.currentTimeMillis() - startTime;
				if (during - 3000L < 0) {
					sleep((int)(3000L - during));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// When the guide is launched, everything below is left to onActivityResult.
				boolean isShowGuide = showGuidePage();
				if (!isShowGuide) {
					findViewById(R.id.progressing).setVisibility(View.GONE);
					findViewById(R.id.main_activity).setVisibility(
							View.VISIBLE);
					responseNewClient();
					reqNoticeInfo();
					String pkgName = getIntent()
							.getStringExtra("pkgName");
					setMarketIntent(pkgName);
				}
			}
		}.execute();
	}

	private void responseNewClient() {
		// getRet() is passed on as it is, including whatever it holds after a failed request.
		CheckClientVersionRet newClientVersion = newClientApiInvoker.getRet();
		UpdateClientMgr.getInstance(MainActivity.this).showUpdateClientDialog(
				newClientVersion);
	}

	/**
	 * 判断本地应用版本是否有更新
	 */
	private void sendLocalAppsToServer() {
		// Second step of the start chain: sends every installed non-system package with its
		// version code and collects the ones the server says can be updated.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				JSONArray jsonArray = getLocalAppsJson(getApplicationContext());
				AndroidApiService apiService = AndroidApiService
						.getInstance(getApplicationContext());
				updateAppsApiInvoker = apiService.sendAppsPkgAndVersion(
						jsonArray.toString(), 0);
				updateAppsApiInvoker.invoke();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				responseSendLocalApps();
				// The update list is processed before the splash-image request starts, keeping the
				// chain strictly in order.
				requestLoadingImage();
			}
		}.execute();
	}

	private void responseSendLocalApps() {
		// When the request failed or returned nothing, no apps are added and only the current
		// count is logged.
		if (updateAppsApiInvoker != null && updateAppsApiInvoker.isSuccess()
				&& updateAppsApiInvoker.getRet() != null) {
			UpdateAppsRet.UpdateApps[] updateApps = updateAppsApiInvoker.getRet()
					.getUpdateApps();
			int size = updateApps.length;
			for (int i = 0; i < size; i++) {
				String pkg = updateApps[i].getPkg();
				ApplicationRet.Application app = new ApplicationRet.Application();
				app.setPkg(pkg);
				app.setIcon(updateApps[i].getIconUrl());
				app.setTitle(updateApps[i].getTitle());
				app.setVersion(updateApps[i].getVersionCode());
				app.setVersionName(updateApps[i].getVersionName());
				app.setLastupdate(updateApps[i].getVersionName());
				app.setApkBytes(updateApps[i].getApkByte());
				// 检查是否下载过一部分
				AppBean appBean = StorageUtil.getAppInDevice(
						getApplicationContext(), pkg, app.getApkBytes());
				if (appBean != null) {

					app.setSaveLocation(appBean.getSaveLocation());

					if (appBean.getResult() == AppBean.Result.INSTALL) {
						app.setAction(ApplicationRet.Application.Action.INSTALL);
					} else if (appBean.getResult() == AppBean.Result.PAUSE) {
						app.setAction(ApplicationRet.Application.Action.PAUSE);
						app.setDownloadPercent(appBean.getDownloadedPercent());
					}
				} else {
					app.setAction(ApplicationRet.Application.Action.UPDATE);
				}
				AppUpdateMgr.getInstance().addApp(app);
			}
			// The badge count goes out only when the server returned at least one app.
			if (size > 0) {
				MainPageUpdateReceiver.sendUpdateAppCount(
						getApplicationContext(),
						size);
			}
		}
		MLog.d("当前可更新应用的数量:" + AppUpdateMgr.getInstance().getUpdateNum());
	}

	// 获取所有应用包名,以及对应的versionCode
	private JSONArray getLocalAppsJson(Context ctx) {
		// Builds entries such as {"pkg":"com.example.a","versionCode":12}; one JSON object is made
		// for each package that passes the filter.
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = null;
		List<PackageInfo> apkslist = ctx.getPackageManager()
				.getInstalledPackages(0);
		int allSize = apkslist.size();
		String selfPackageName = ctx.getPackageName();
		for (int i = 0; i < allSize; i++) {
			PackageInfo apk = apkslist.get(i);
			ApplicationInfo appInfo = apk.applicationInfo;
			// 过滤系统应用和自身
			if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0)
					&& !apk.packageName.equals(selfPackageName)) {// 非系统应用
				try {
					jsonObject = new JSONObject();
					jsonObject.put("pkg", apk.packageName);
					jsonObject.put("versionCode", apk.versionCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(jsonObject);
			}
		}
		return jsonArray;
	}

	private void addReceiver() {
		// Anonymous subclasses tie the broadcasts to this activity's views, so updates reach the
		// screen only while the receiver is registered.
		updateReceiver = new MainPageUpdateReceiver() {

			@Override
			protected void updateUserName(String userName) {
				MLog.e("11","userName+++++"+ userName);
				// A null name means logged out and shows the "not logged in" string.
				if (userName != null) {
					mTvAccount.setText(userName);

				} else {
					mTvAccount.setText(R.string.is_not_login);

				}

			}

			@Override
			protected void updateAppCount(int updateCount) {
				MLog.d("广播====可更新应用的数量:" + updateCount);
				TextView viewAppCount = (TextView) findViewById(R.id.txtview_update_num);
				if (updateCount > 0) {
					viewAppCount.setVisibility(View.VISIBLE);
					viewAppCount.setText(Integer.toString(updateCount));
				} else {
					viewAppCount.setVisibility(View.GONE);
				}
			}

			@Override
			protected void closeLoadingPage() {
				findViewById(R.id.progressing).setVisibility(View.GONE);
				findViewById(R.id.main_activity).setVisibility(View.VISIBLE);
			}
		};
		updateReceiver.register(this);
		shutDownReceiver = new ShutDownReceiver() {

			@Override
			protected void shutDown() {
				Intent intent = new Intent(getApplicationContext(),
						DownloadService.class);
				intent.setAction(DownloadService.EXIT_APPLICATION);
				startService(intent);
				MLog.d("接收到关机广播");
				finishAllActivity();
			}
		};
		shutDownReceiver.register(this);
	}
	
	private void setMarketIntent(String pkgName) {
		// A null or empty package name does nothing; otherwise LoadAppDetailTask loads and opens
		// that app's details.
		if(!StringUtils.isEmpty(pkgName)) {
			new LoadAppDetailTask(this).execute(pkgName);
		}
	}
	
}
