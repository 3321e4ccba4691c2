/*
 * Shows the details of one app, handed in through the fragment arguments, and drives a main
 * button, a cancel button and an update button from the app's current Action value. Download and
 * install events arrive through the overridden setDownloadState and setDownloadProgress hooks.
 * These change the action on the shared application object, and setViewState then redraws the
 * buttons and progress widgets. A paid app (price type 1) needs a network and a login first.
 * TradingRecordAppStatus then asks the server whether the app was bought, and either downloads it
 * or opens a payment dialog whose result comes back through dataHandler. The thumbs-up and
 * thumbs-down buttons send a single vote through supportORoppose and then lock themselves.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galdarix.tv.vstoresubclient.adapter.AppDetailImgAdapter;
import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.ApiInvoker;
import cn.galdarix.tv.vstoresubclient.api.AppBuyRet;
import cn.galdarix.tv.vstoresubclient.api.ApplicationRet.Application;
import cn.galdarix.tv.vstoresubclient.api.ApplicationRet.Application.Action;
import cn.galdarix.tv.vstoresubclient.api.CommonRet;
import cn.galdarix.tv.vstoresubclient.component.CustomProgressDialog;
import cn.galdarix.tv.vstoresubclient.component.HorizontalListView;
import cn.galdarix.tv.vstoresubclient.component.LazyScrollView;
import cn.galdarix.tv.vstoresubclient.component.MarqueeTextView;
import cn.galdarix.tv.vstoresubclient.component.PaymentDialog;
import cn.galdarix.tv.vstoresubclient.component.SelfProgressBar;
import cn.galdarix.tv.vstoresubclient.component.UserAction;
import cn.galdarix.tv.vstoresubclient.config.ConfigurationFactory;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.download.AppBean;
import cn.galdarix.tv.vstoresubclient.download.AppBean.Result;
import cn.galdarix.tv.vstoresubclient.download.AppBean.Status;
import cn.galdarix.tv.vstoresubclient.download.StorageUtil;
import cn.galdarix.tv.vstoresubclient.receiver.AppDataUpdateReceiver;
import cn.galdarix.tv.vstoresubclient.receiver.DownloadStateReceiver;
import cn.galdarix.tv.vstoresubclient.utils.AsyncImageLoader;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;
import cn.galdarix.tv.vstoresubclient.utils.StringUtils;
import cn.galdarix.tv.vstoresubclient.utils.ToastUtils;

import com.solmero.app.payment.api.Payment;
import com.solmero.app.payment.builder.PaymentBuilder;
import com.solmero.app.payment.builder.PaymentBuilderRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one app. Every button handler and view-state method reads and writes the same
 * application object, so its action, bought flag, save location and percent are the state this
 * screen shows.
 */
@SuppressLint("NewApi")
public class AppDetailFragment extends AbsDownloadFragment implements View.OnClickListener{

    private Button startDLBtn;
    private Button cancelBtn;
    private Button updateBtn;
    private TextView txtviewDlProgress;
    private SelfProgressBar progressBar;
    private LazyScrollView scrollviewContent;
    /**
     * Arrow hint beside the scroll view, switched by onScrollListener.
     */
    private View viewArrow;
    private Button btnDing;
    private Button btnCai;
    /**
     * Corner badge over the icon, chosen by setImgCorner from the current action.
     */
    private ImageView imgCorner;

    /**
     * 应用对象
     */
    private Application application;
    
    /**
     * 判断应用程序是否已经购买过
     */
    private boolean bought;

	/**
	 * Built in onCreate, so the runnables posted to it run on the main thread after the current
	 * work finishes.
	 */
	private Handler btnHandler;
	
	/**
	 * Static, so one value is shared by every instance and outlives any single fragment; it is set
	 * to true each time a paid download sends the user to log in first.
	 */
	public static boolean isDownOnly = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		btnHandler = new Handler();
		
		// The arguments must hold a Serializable Application under this key, or the log call below
		// fails with a NullPointerException.
		application = (Application)getArguments().getSerializable("application_obj");
		
		MLog.d("应用详情页 onCreate application= 当前文件大小:"+application.getApkBytes());
		
		//监听详情页
		UserAction.getInstance().listenerDetailAction(application.getPkg(),"pdate",String.valueOf(System.currentTimeMillis()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_app_detail, container,
				false);

		MLog.d("应用详情页 onCreateView方法");

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		MLog.d("应用详情页 onViewCreated 方法 ");

		// The order matters: initView must find the buttons before setViewState changes them, and
		// bindData finds imgCorner before its own setImgCorner call.
		initView(view);
		setViewState();
		bindData(view);
	}

	private void initView(View view) {
		txtviewDlProgress = (TextView) view.findViewById(R.id.txtview_dl_progress);
		progressBar = (SelfProgressBar) view.findViewById(R.id.progressbar_app);

		cancelBtn = (Button) view.findViewById(R.id.btn_cancel_dl_app);
		cancelBtn.setOnClickListener(this);

		startDLBtn = (Button) view.findViewById(R.id.btn_download_app);
		startDLBtn.setOnClickListener(this);
		
		updateBtn = (Button) view.findViewById(R.id.btn_update_app);
		updateBtn.setOnClickListener(this);

		scrollviewContent = (LazyScrollView) view
				.findViewById(R.id.scrollview_content);
		scrollviewContent.getView();
		scrollviewContent.setOnScrollListener(onScrollListener);

		viewArrow = view.findViewById(R.id.img_arrow);
		
		btnDing = (Button) view.findViewById(R.id.appdetail_btn_ding);
		btnCai = (Button) view.findViewById(R.id.appdetail_btn_cai);
		
		setTopStepViewState();
	}
	
    /**
     * While isTopPasso is true, both vote buttons get this fragment as click listener; otherwise
     * they lose clickability and focus. A successful vote clears the flag and runs this again,
     * which locks both buttons.
     */
    private void setTopStepViewState() {
    	boolean isTopPasso = application.isTopPasso();
    	if (isTopPasso) {
    		btnDing.setOnClickListener(this);
    		btnCai.setOnClickListener(this);
		} else {
			btnDing.setClickable(false);
			btnCai.setClickable(false);
			btnDing.setFocusable(false);
			btnCai.setFocusable(false);
		}
    	
    	// Labels show the current up and down counts, formatted by
    	// StringUtils.convertAppCommentValue.
    	btnDing.setText(StringUtils.convertAppCommentValue(application.getFalseTop()));
    	btnCai.setText(StringUtils.convertAppCommentValue(application.getFalsePasso()));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	void setDownloadProgress(String pkgName, int pct) {
		if (application.getPkg().equals(pkgName)) {
			setProgressValue(pct);
		}
	}

	@Override
	void setDownloadState(String pkgName, Result result, Status status) {
		MLog.d(application.getPkg() + " : 当前状态result=" + result + " ,status="
				+ status);

		if (application.getPkg().equals(pkgName)) {

			switch (result) {
			// 开始下载
			case ADD_DOWNLOAD_ITEM:
				setStartDlState(status);
				break;
			// 下载
			case DOWNLOAD:
				setDownloadState();
				break;
			// 下载成功
			case SUCCESS:
				setInstallState();
				break;
			// 下载取消
			case CANCEL:
				cancelDownload();
				break;
			// 暂停下载
			case PAUSE:
				MLog.d("在对应的界面中 接收到了pause状态");
				pauseDownload();
				break;
			// 打开状态
			case INSTALL:
				MLog.d("收到打开状态 " + result);
				setOpenState();
				break;
			// 静默安装
			case SILENCEINSTALL:
				startSilenceInstallState();
				break;
			case FAIL_SILENCE_INSTALL:
				setInstallState();
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		Action action = application.getAction();
		String pkgName = application.getPkg();
		if (viewId == R.id.btn_download_app) {
			switch (action) {
			case DOWNLOAD:
			case PAUSE:
				if (application != null) {
	            	switch (application.getPriceType()) {
	    			// Price type 0 and any unknown type download at once; only type 1 goes through
	    			// the network, login and purchase checks.
	    			case 0:
	    				download();
	    				break;
	    			case 1:
	    				if(!NetworkUtils.isNetworkOpen(getActivity())) {
	    					ToastUtils.show(getActivity(), R.string.please_check_network);
	    					return;
	    				}
	    				if(!UserMgr.getInstance().isLogin()) {
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							intent.putExtra("intent_activity_flag", "AppDetailActivity");
							// Request code 1 is checked in onActivityResult, which resumes the
							// purchase check or download after a login that returns result code 2.
							startActivityForResult(intent, 1);
							
							isDownOnly = true;
						   	return ;
	    				}
	    				
	    				// The task recomputes the bought flag from the server reply, so the value
	    				// passed here only sets its starting value.
	    				new TradingRecordAppStatus(application.getPkg(),bought).execute();
	    				break;
	    			default:
	    				download();
	    				break;
	    			}
				}
				break;
			case DOWNLOADING:
				// While downloading, the main button acts as pause.
				pauseDownloadAction(application.getPkg());
				break;
			case INSTALL:
				installApp(pkgName,application.getSaveLocation());
				break;
			case OPEN:
			// When an update is available the main button still opens the installed version;
			// updating goes through updateBtn.
			case UPDATE:
				openApp(pkgName);
				break;
			default:
				break;
			}
		} else if (viewId == R.id.btn_cancel_dl_app) {
			switch (action) {
			case DOWNLOADING:
			case WAITING:
				// The cancel request carries the same fields as a new download, plus the save
				// location chosen when the download started.
				AppBean app = new AppBean();
				app.setPkgName(pkgName);
				app.setApkTitle(application.getTitle());
				app.setApkBytes(application.getApkBytes());
				app.setApkIconUrl(application.getIcon());
				app.setSaveLocation(application.getSaveLocation());
				sendCancelAction(app);
				break;
			case PAUSE:
				AppBean appPause = new AppBean();
				appPause.setPkgName(pkgName);
				appPause.setApkTitle(application.getTitle());
				appPause.setApkBytes(application.getApkBytes());
				appPause.setApkIconUrl(application.getIcon());
				appPause.setSaveLocation(application.getSaveLocation());
				sendCancelAction(appPause);
				break;
			case INSTALL:
				// 删除已经下载完毕的文件
				deleteInstallFile(pkgName, application.getSaveLocation());
				break;
			case OPEN:
			case UPDATE:
				uninstallApk(pkgName);
				break;
			default:
				break;
			}

		} else if (viewId == R.id.btn_update_app) {
			// The update button runs the same price-type flow as the main button, whatever the
			// current action is.
			UserAction.getInstance().addClickEventToEventHash(UserAction.updateClick);
			
            if (application != null) {
            	switch (application.getPriceType()) {
    			case 0:
    				download();
    				break;
    			case 1:
    				if(!NetworkUtils.isNetworkOpen(getActivity())) {
    					ToastUtils.show(getActivity(), R.string.please_check_network);
    					return;
    				}
    				if(!UserMgr.getInstance().isLogin()) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						intent.putExtra("intent_activity_flag", "AppDetailActivity");
						startActivityForResult(intent, 1);
						
						isDownOnly = true;
					   	return ;
    				}
    				
    				new TradingRecordAppStatus(application.getPkg(),bought).execute();
    				break;
    			default:
    				download();
    				break;
    			}
			} 
		} else if(viewId == R.id.appdetail_btn_ding) {
			// Type 1 is an up vote and type 2 a down vote; supportORoppose uses the same codes to
			// decide which counter to raise.
			supportORoppose(application.getPkg(), 1);
			
			UserAction.getInstance().addClickEventToEventHash(UserAction.upClick);
		}else if(viewId == R.id.appdetail_btn_cai) {
			supportORoppose(application.getPkg(), 2);
			
			UserAction.getInstance().addClickEventToEventHash(UserAction.downClick);
		}
	}
	
	/**
	 * Written from the background thread of each vote task and replaced on every vote.
	 */
	private ApiInvoker<CommonRet> supportORopposeInvoker;
	/**
	 * Sends one vote on a background task with a progress dialog. On success the local counter
	 * goes up by one, the buttons lock and an animation plays; on failure a toast is shown.
	 */
	private void supportORoppose(final String pkg,final int type) {
		new AsyncTask<Void, Void, Boolean>() {
			Dialog progressDialog = null;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(!NetworkUtils.isNetworkOpen(getActivity())) {
					ToastUtils.show(getActivity(), R.string.please_check_network);
					// Cancelling before the background step starts means no request is sent and
					// onPostExecute does not run.
					this.cancel(true);
				}else {
					if(!isDetached()) {
						progressDialog = CustomProgressDialog.createDialog(getActivity());
						progressDialog.show();
					}
				}
			}
			@Override
			protected Boolean doInBackground(Void... params) {
			     AndroidApiService apiService = AndroidApiService.getInstance(getActivity());
			     supportORopposeInvoker = apiService.supportORoppose(pkg,type);
			     supportORopposeInvoker.invoke();
			     // Counts as success only when the call itself succeeded, a reply object came back
			     // and that reply reports success; every other outcome returns false.
			     if (supportORopposeInvoker.isSuccess() && supportORopposeInvoker.getRet() != null) {
					CommonRet ret = supportORopposeInvoker.getRet();
					if(ret.isSuccess()) {
					    return true;
					}else {
						return false;
					}
				}else {
					return false;
				}
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if(result) {
					if(type == 1) {
						// Raises the count shown locally, for example from 12 to 13, without
						// asking the server again; only up votes are broadcast to other screens.
						long temp = application.getFalseTop();
						application.setFalseTop(temp+1);
						
						//在顶后 发送广播,更新数据
						AppDataUpdateReceiver.sendUpdateAppTopNum(getActivity(),application.getPkg(),1);
					}else if(type == 2) {
						long temp = application.getFalsePasso();
						application.setFalsePasso(temp+1);
					}
					// Clearing the flag before setTopStepViewState locks both buttons, so one view
					// of the screen allows one vote.
					application.setTopPasso(false);
					setTopStepViewState();
					
					showAnim(type);
				}else{
					ToastUtils.show(getActivity(), "顶踩操作失败");
				}
				// The dialog is only touched while the fragment is still attached.
				if(!isDetached()) {
					 if (progressDialog != null && progressDialog.isShowing()) {
						 progressDialog.dismiss();
					 }
				}
			}
		}.execute();
	}
    
	/**
	 * Starts a download of the current app through the base class. The order number is set only
	 * after a payment, through dataHandler.
	 */
	private void download(){
		AppBean app = new AppBean();
		app.setPkgName(application.getPkg());
		app.setApkTitle(application.getTitle());
		app.setApkBytes(application.getApkBytes());
		app.setApkIconUrl(application.getIcon());
		app.setOrderNo(application.getOrderID());
		
		int isCanDl = download(app);
		// A positive return is kept as the save location, which is used later for install and
		// delete. Zero or less leaves the state unchanged and records nothing.
		if(isCanDl > 0) {
			application.setSaveLocation(isCanDl);
			// The redraw is posted rather than run directly, so it happens on a later pass of the
			// main thread's message loop.
			btnHandler.post(new Runnable() {
				public void run() {
					setViewState();
				}
			});
			//客户端埋点:用户行为  首次下载
			UserAction.getInstance().listenerDownloadAction(app.getPkgName(),"ddate",String.valueOf(System.currentTimeMillis()));
		}
	}
	
	private void pauseDownload() {
		application.setAction(Action.PAUSE);
		setViewState();
	}

	private void deleteInstallFile(String pkgName, int saveLocation) {
		// On success the action is reloaded from storage and a fail broadcast resets other screens
		// for this package; on failure only a log line is written and the state stays the same.
		boolean isSuccess = delInstallFile(pkgName, saveLocation);

		if (isSuccess) {
			// 设置应用在列表中的状态
			MLog.d("应用详情，删除文件成功 saveLocation=" + saveLocation);
			defaultAction();
			setViewState();
			DownloadStateReceiver.sendDownloadFail(getActivity(), pkgName);
		} else {
			MLog.e("mylog", "应用详情：删除已下载完毕的文件时发生错误，没有找到相应的文件 saveLocation="
					+ saveLocation);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 2 from the login screen means the user logged in; only price type 1 then
		// checks the purchase, and any other type downloads directly.
		if (requestCode == 1) {
	        if(resultCode == 2) {
	        	if(application.getPriceType() == 1){
    				new TradingRecordAppStatus(application.getPkg(),bought).execute();
	        	}else {
					download();
				}
	        }
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setStartDlState(Status status) {
		// Only a WAITING status keeps the app queued; any other status counts as downloading.
		if (Status.WAITING == status) {
			application.setAction(Action.WAITING);
		} else {
			application.setAction(Action.DOWNLOADING);
		}
		setViewState();
	}

	private void startSilenceInstallState() {
		application.setAction(Action.SILENCEINSTALL);
		setViewState();
	}

	private void setInstallState() {
		application.setAction(Action.INSTALL);
		setViewState();
	}

	private void setDownloadState() {
		defaultAction();
		setViewState();
		setImgCorner();
	}

	/**
	 * Sets the action to the state StorageUtil reports for the package, so the screen matches what
	 * is stored on the device.
	 */
	public void defaultAction() {
		String pkgName = application.getPkg();
		Action defAction = StorageUtil.getAppState(getActivity(), pkgName);
		application.setAction(defAction);
	}

	private void setOpenState() {
		application.setAction(Action.OPEN);
		setViewState();
		setImgCorner();
	}

	private void cancelDownload() {
		// Cancelling shows the same result as a DOWNLOAD event: the state is reloaded from
		// storage.
		setDownloadState();
	}

	/**
	 * Sets the visibility and labels of the five download widgets for each action. A case that
	 * leaves a widget alone keeps what the previous state set; for example, PAUSE keeps startDLBtn
	 * visible from DOWNLOADING.
	 */
	private void setViewState() {
		MLog.d("setViewState");

		Action action = application.getAction();
		MLog.d("当前应用下载状态 action=" + action);

		switch (action) {
		case DOWNLOAD:
			// Also resets the stored percent to 0, so a later download starts its bar from empty.
			setProgressValue(0);
			txtviewDlProgress.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.GONE);

			startDLBtn.setVisibility(View.VISIBLE);
			startDLBtn.requestFocus();

			startDLBtn.setText(R.string.download_str);
			if (application != null) {
				MLog.d("application.getPriceType():"
						+ application.getPriceType());

				switch (application.getPriceType()) {
				case 0:
					startDLBtn.setText(R.string.download_str);
					break;
				// A paid app shows the buy label until the bought flag is set by the purchase
				// check or by dataHandler.
				case 1:
					boolean isBought = application.isBought();
					MLog.d("isBought:" + isBought);
					if (isBought) {
						startDLBtn.setText(R.string.download_str);
					} else {
						startDLBtn.setText(R.string.buttonStatusBuy);
					}
					break;

				default:
					startDLBtn.setText(R.string.download_str);
					break;
				}
			} else {
				MLog.d("mylog", "初始化按钮状态失败");
			}

			cancelBtn.setText(R.string.cancel_download_str);

			updateBtn.setVisibility(View.GONE);

			break;
		case DOWNLOADING:
			updateBtn.setVisibility(View.GONE);

			txtviewDlProgress.setVisibility(View.VISIBLE);
			txtviewDlProgress.setTextColor(getResources().getColor(
					R.color.appdetail_download_txtcolor));
			progressBar.setVisibility(View.VISIBLE);

			startDLBtn.setVisibility(View.VISIBLE);
			startDLBtn.setText(R.string.pause_download_str);

			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setText(R.string.cancel_download_str);

			// Restores the text and bar from the last stored percent, so resuming from pause shows
			// the same number.
			setProgressValue(application.getDownloadPercent());
			break;
		case WAITING:
			txtviewDlProgress.setVisibility(View.VISIBLE);
			txtviewDlProgress.setText(R.string.waiting_str);
			txtviewDlProgress.setTextColor(getResources().getColor(
					R.color.appdetail_app_name_txtcolor));
			cancelBtn.setVisibility(View.VISIBLE);
			startDLBtn.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			updateBtn.setVisibility(View.GONE);
			break;
		case PAUSE:
			startDLBtn.setText(R.string.continue_download_str);
			cancelBtn.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);

			txtviewDlProgress.setVisibility(View.VISIBLE);
			txtviewDlProgress.setTextColor(getResources().getColor(
					R.color.appdetail_download_txtcolor));

			setProgressValue(application.getDownloadPercent());
			break;
		case INSTALL:
			updateBtn.setVisibility(View.GONE);
			txtviewDlProgress.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);

			startDLBtn.setVisibility(View.VISIBLE);
			startDLBtn.setText(R.string.install_app_str);

			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setText(R.string.del_app_file_str);
			break;
		case SILENCEINSTALL:
			startDLBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			txtviewDlProgress.setVisibility(View.VISIBLE);
			// During a silent install only a status text is shown, and the buttons are hidden so
			// no action can be started.
			txtviewDlProgress.setText(R.string.start_silence_install);
			txtviewDlProgress.setTextColor(getResources().getColor(
					R.color.appdetail_app_paystate_txtcolor));
			break;
		case OPEN:
			startDLBtn.setVisibility(View.VISIBLE);
			startDLBtn.setText(R.string.open_app_str);

			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setText(R.string.uninstall_str);

			txtviewDlProgress.setVisibility(View.GONE);
			break;
		case UPDATE:
			setProgressValue(0);
			txtviewDlProgress.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			
			// Only the UPDATE state shows the update button; every other case that sets it hides
			// it.
			updateBtn.setVisibility(View.VISIBLE);

			startDLBtn.setVisibility(View.VISIBLE);
			startDLBtn.setText(R.string.open_app_str);
			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setText(R.string.uninstall_str);
			
			break;
		default:
			break;
		}
	}

	private void setProgressValue(int pct) {
		// Fills the percent into the download_progress_str format, moves the bar and stores the
		// value on application; for example, 45 puts the bar at 45 and keeps 45 for later redraws.
		String info = String.format(getResources().getString(R.string.download_progress_str), pct);
		txtviewDlProgress.setText(info);
		progressBar.setProgress(pct);
		application.setDownloadPercent(pct);
	}

	/**
	 * Fills the static detail fields from application once, when the view is created. Only the
	 * corner badge is redrawn later, from the state handlers.
	 */
	private void bindData(View pv) {
		String resStr = "";
		// 绑定应用信息
		ImageView imgIcon = (ImageView) pv.findViewById(R.id.imgview_appicon);
		String iconUrl = application.getIcon();
		loadIcon(imgIcon, iconUrl);

		MarqueeTextView txtViewAppTile = (MarqueeTextView) pv
				.findViewById(R.id.txtview_app_title);
		txtViewAppTile.setText(application.getTitle());
		txtViewAppTile.setMarquee(true);
		
		imgCorner = (ImageView) pv.findViewById(R.id.imgview_corner);
		setImgCorner();

		// 绑定免费或者收费信息
		TextView txtViewPayState = (TextView) pv
				.findViewById(R.id.txtview_app_paystate);
		float price = application.getPrice();
		MLog.d("application.getPriceUnit():" + application.getPriceUnit());

		// In the update state the pay-state text shows the old and new version names instead of
		// the price.
		if (Action.UPDATE == application.getAction()) {
			String updateVer = getString(R.string.update_version_str,
					application.getLowVersionName(),
					application.getVersionName());
			txtViewPayState.setText(updateVer);
		} else {
			// A positive price shows the number with its unit, for example 3.5 followed by the
			// unit text; zero or less shows the free-price string.
			if (price > 0) {
				txtViewPayState.setText(String.valueOf(price)
						+ application.getPriceUnit());
			} else {
				txtViewPayState.setText(R.string.app_price_str);
			}
		}

		// 绑定应用的类型
		resStr = getResources().getString(R.string.category_str,
				application.getCatName());
		TextView txtViewCategory = (TextView) pv
				.findViewById(R.id.txtview_category);
		txtViewCategory.setText(resStr);

		// 绑定应用的版本
		resStr = getResources().getString(R.string.version_str,
				application.getVersionName());
		TextView txtViewVersion = (TextView) pv
				.findViewById(R.id.txtview_version);
		txtViewVersion.setText(resStr);

		// 绑定应用的大小
		resStr = getResources().getString(R.string.app_size_str,
				getApkSize(application.getApkBytes()));
		TextView txtViewAppSize = (TextView) pv
				.findViewById(R.id.txtview_app_size);
		txtViewAppSize.setText(resStr);
		
		// 绑定语言
		resStr = application.getLanguage(getActivity()).toString();
		MarqueeTextView txtViewLanguage = (MarqueeTextView) pv
				.findViewById(R.id.txtview_language);
		txtViewLanguage.setText(resStr);
		txtViewLanguage.setMarquee(true);

		// 绑定下载次数
		resStr = getResources().getString(R.string.moods_str,
				application.getDownloadTimes());
		TextView txtViewMoods = (TextView) pv.findViewById(R.id.txtview_moods);
		txtViewMoods.setText(resStr);

		// 应用简介
		TextView txtViewContent = (TextView) pv
				.findViewById(R.id.txtview_content);
		txtViewContent.setText(application.getIntroduction());

		// 应用截图
		HorizontalListView imgsView = (HorizontalListView) pv
				.findViewById(R.id.app_imgs_list_view);
		imgsView.setEvaluateDisplaySize(2.5f);
		initAppImgs(imgsView,application.getScreenShots());
	}

	private void initAppImgs(HorizontalListView imgsView,String[] screenShots) {
		// 生成动态数组，并且转入数据
		if(screenShots == null || screenShots.length <= 0) {
			MLog.e("mylog","加载图片截图时,数据集合为空");
			return;
		}
		
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		int size = screenShots.length;
		// Builds one map per screenshot URL under the key "icon", which the adapter binds to
		// R.id.topic_icon in each item.
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", 
					screenShots[i]	// 图片截图的url地址
				);
			data.add(map);
		}
		AppDetailImgAdapter adapterExt = new AppDetailImgAdapter(getActivity(), data, R.layout.appdetail_imgs_item,
				new String[] { "icon" }, new int[] { R.id.topic_icon },
				null, null);
		imgsView.setAdapter(adapterExt);
	}

	private void loadIcon(final ImageView imgIcon, String iconUrl) {
		// 加载缩略图
		AsyncImageLoader imageLoader = AsyncImageLoader
				.getInstance(getActivity());
		// A bitmap returned at once is shown directly; otherwise the callback sets the image
		// later, but only if the bitmap it gets is not null.
		Bitmap cachedImage = imageLoader.loadDrawable(iconUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap imageDrawable,
							String imageUrl) {
						if (imageDrawable != null) {
							imgIcon.setImageBitmap(imageDrawable);
						} 
					}
				});

		if (cachedImage != null) {
			imgIcon.setImageBitmap(cachedImage);
		}
	}
	
	private void setImgCorner() {
		// Update and installed states each have a badge; every other state uses a transparent
		// drawable to clear it.
		if(Action.UPDATE == application.getAction()) {
			imgCorner.setImageResource(R.drawable.update_corner);
		}else if(Action.OPEN == application.getAction()){
			imgCorner.setImageResource(R.drawable.installed_corner);
		}else {
			imgCorner.setImageResource(R.drawable.transparent_shape);
		}
	}

	private String getApkSize(long apkSize) {
		// Converts bytes to megabytes and keeps two decimals. For example, 5,500,000 bytes is
		// about 5.245 MB, shown as 5.25M. A size of 1 MB or less goes to the KB branch, so 512,000
		// bytes gives 500.0KB and exactly 1,048,576 bytes gives 1024.0KB.
		double realSize = apkSize * 1.0 / (1024 * 1024);
		String temp = "";
		if (realSize > 1) {
			realSize = Math.round(realSize * 100) / 100d;
			temp = realSize + "M";
		} else {
			realSize = Math.round(realSize * 100 * 1024) / 100d;
			temp = realSize + "KB";
		}
		return temp;
	}
	
	
	/**
	 * The arrow points down at the top and up at the bottom, and is hidden while scrolling in
	 * between.
	 */
	private LazyScrollView.OnScrollListener onScrollListener = new LazyScrollView.OnScrollListener() {
		@Override
		public void onTop() {
			viewArrow.setVisibility(View.VISIBLE);
			viewArrow.setBackgroundResource(R.drawable.appdetail_scroll_arrow_down);
			MLog.d("滑动到顶部");
		}

		@Override
		public void onScroll() {
			viewArrow.setVisibility(View.GONE);
		}

		@Override
		public void onBottom() {
			viewArrow.setVisibility(View.VISIBLE);
			viewArrow.setBackgroundResource(R.drawable.appdetail_scroll_arrow_up);
			MLog.d("滑动到底部");
		}
	};
	
	/**
	 * Holds the view being animated, so that MyAnimationListener can show it at the start and hide
	 * it at the end.
	 */
	private View animView;
	 
	private void showAnim(int type) {
		if(type == 1) {
			// Looks the label up in the activity's view hierarchy, not in this fragment's view.
			animView = getActivity().findViewById(R.id.txtview_top);
		}else {
			animView = getActivity().findViewById(R.id.txtview_down);
		}
	   
	   AnimationSet as = new AnimationSet(true);//构建动画集合
	   // The set's 4000 ms duration is applied to the loaded child animation, overriding the
	   // duration it was given in the resource.
	   as.setDuration(4000);
	   
	   Animation  scale = AnimationUtils.loadAnimation(getActivity(), R.anim.appdetail_topdown_push_out);
	   
	   // With fill turned off, the view is not held at the animation's end state; the listener
	   // hides it when the animation ends.
	   as.setFillEnabled(false);
	   as.setAnimationListener(new MyAnimationListener());
	   as.setFillBefore(false);
	   
	   as.addAnimation(scale);
	   
	   animView.startAnimation(as);//开始动画
	}
	
	private class MyAnimationListener implements Animation.AnimationListener{
		@Override
		public void onAnimationStart(Animation animation) {
			animView.setVisibility(View.VISIBLE);
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			animView.setVisibility(View.GONE);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
	}
	
	/**
	 * Receives the payment result as a PaymentBuilderRequest in msg.obj, through the handler given
	 * to the builder in showPaymentDialog. On success it marks the app as bought, keeps the
	 * payment ID as the order number and downloads; a failed payment is only logged.
	 */
	Handler dataHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			PaymentBuilderRequest builderRequest = ((PaymentBuilderRequest) msg.obj);
			String handlerMessage = "builderRequest.getPaymentResult():"+builderRequest.getPaymentResult()+"\n"
					+"builderRequest.getPaymentID():"+builderRequest.getPaymentID()+"\n"
					+"builderRequest.getPaymentError():"+builderRequest.getPaymentError()+"\n"
					+"builderRequest.getVersionCode():"+builderRequest.getVersionCode();
			MLog.d("handlerMessage:"+handlerMessage);
			if (builderRequest.getPaymentResult()) {
				application.setBought(true);
				
				//设置订单号
				if (application != null) {
					application.setOrderID(builderRequest.getPaymentID());
				}
				
				download();
			}
			
		}
	};
	
	/**
	 * Asks the user to confirm the purchase. Only the positive button builds a payment request and
	 * starts it through the payment library, which reports back to dataHandler.
	 */
	private void showPaymentDialog(final Context activity) {
		PaymentDialog alertDialogExt = new PaymentDialog(activity,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					PaymentBuilder paymentBuilder = new PaymentBuilder();
					paymentBuilder.setPluginType(1);
					paymentBuilder.setLoadPluginIndex(0);

					JSONObject json = new JSONObject();
					paymentBuilder.setChannelID(ConfigurationFactory.getConfig(activity).getPaymentChannel());
					paymentBuilder.setPayMoney(application.getPrice());
					try {
						// Extra data sent with the order: this app's package name and the
						// logged-in user's ID.
						json.put("devStorePKG", getActivity().getPackageName());
						json.put("chaserUserCode", UserMgr.getInstance().getLoginRet().getUserid());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					paymentBuilder.setOtherMessage(json);
					paymentBuilder.setOrderIcon(getResources().getDrawable(R.drawable.ic_launcher));
					paymentBuilder.setOrderTitle(application.getTitle());
					paymentBuilder.setOrderSource(getString(R.string.app_name));
					
					String desc = application.getIntroduction();
					// Long descriptions are cut to their first 150 characters plus "...", so a
					// 200-character text becomes 153 characters.
					if (desc.length() > 150) {
						desc = desc.substring(0, 150)+"...";
					}
					paymentBuilder.setOrderDesc(desc);
					paymentBuilder.setOrderIconUrl(application.getIcon());

					paymentBuilder.setUserID(UserMgr.getInstance().getAccount());
					paymentBuilder.setBuyID(0);
					paymentBuilder.setPackageName(application.getPkg());

					paymentBuilder.setHandler(dataHandler);
					Payment payment = new Payment(getActivity());
					payment.callStart(getActivity(), paymentBuilder);
				}
			}
		});
		
		// The message is HTML, with the price in bold red, followed by the unit and the app title.
		String htmlString = getString(R.string.paymentMess0)
				+"<b><font color=#ff0000>"
				+application.getPrice()
				+"</font></b>"
				+application.getPriceUnit()
				+getString(R.string.paymentMess1)
				+application.getTitle()
				+"?";
		alertDialogExt.setMessageHtml(htmlString);
		alertDialogExt.show();
	}
	
	/**
	 * Checks on a background thread whether the current account has bought the current app.
	 * Afterwards it updates the main button label and either downloads or opens the payment
	 * dialog.
	 */
	class TradingRecordAppStatus extends AsyncTask<Void, Void, Boolean>{
		private Dialog progressDialog = null;
		private boolean bought;
		private HttpPost httpPost = null;
		public String ERROR = "";
		
		public TradingRecordAppStatus(String packageName,boolean bought) {
			this.bought = bought;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.createDialog(getActivity());
		}
		@Override
		protected Boolean doInBackground(Void... arg0) {
			AndroidApiService apiService = AndroidApiService.getInstance(getActivity());
			ApiInvoker<AppBuyRet> apiInvoker = apiService.getAppBuyRet(UserMgr.getInstance().getAccount(), application.getPkg());
			apiInvoker.invoke();
			AppBuyRet appBuyRet = apiInvoker.getRet();
			// A missing reply counts as not bought, so an unreachable server leads to the payment
			// dialog rather than a download.
			if(appBuyRet != null && appBuyRet.isBought()) {
				bought = true;
			}else {
				bought = false;
			}
			return bought;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// If the fragment is detached, nothing is done: no label change, download or dialog.
			if(!isDetached()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				MLog.d("mylog", "result:" + result);
				application.setBought(result);

				// Posts the label change so that it runs after this callback returns, on the main
				// thread.
				btnHandler.post(new Runnable() {
					@Override
					public void run() {
						boolean bought = application.isBought();
						if (bought) {
							startDLBtn.setText(R.string.download_str);
						} else {
							startDLBtn.setText(R.string.buttonStatusBuy);
						}
					}
				});

				if (result) {
					// 已经购买过。直接下载
					download();
					MLog.d("mylog", "应用以前购买过直接下载");
				} else {
					// 提示购买对话框
					showPaymentDialog(getActivity());
				}
			}
		}
		
		
		protected boolean isBought() {
			return bought;
		}

		protected void setBought(boolean bought) {
			this.bought = bought;
		}
		
		/**
		 * Posts the pairs as a UTF-8 form and returns the response body only for status 200. Any
		 * failure returns an empty string, aborts the request and writes a message into ERROR. A
		 * non-200 status also returns an empty string, but does not set ERROR.
		 */
		public String sendMessagePOST(String urlAddress,
				List<NameValuePair> pairs) {
			
			String responMessage = "";
			httpPost = new HttpPost(urlAddress);

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				ERROR = "内部错误:编码格式错误";
				e1.printStackTrace();
				System.out.println("sendMessagePOST:UnsupportedEncodingException");
				return responMessage;
			}
			HttpResponse httpResponse = null;
			try {
				// Both timeouts are 50000 ms, or 50 seconds.
				HttpClient client = createHttpClient(50000, 50000);
				httpResponse = client.execute(httpPost);
			} catch (ClientProtocolException	 e) {
				ERROR = "内部错误:不支持的协议";
				if (httpPost!=null) {
					httpPost.abort();
					httpPost = null;
				}
				e.printStackTrace();
				System.out.println("sendMessagePOST:ClientProtocolException");
				return responMessage;
			} catch (IOException e) {
				ERROR = "内部错误:网络读写错误";
				if (httpPost!=null) {
					httpPost.abort();
					httpPost = null;
				}
				e.printStackTrace();
				System.out.println("sendMessagePOST:IOException");
				return responMessage;
			} catch (Exception e) {
				ERROR = "内部错误:其它错误";
				if (httpPost!=null) {
					httpPost.abort();
					httpPost = null;
				}
				e.printStackTrace();
				System.out.println("sendMessagePOST:Exception");
				return responMessage;
			}
			if (httpResponse == null) {
				ERROR = "内部错误:获取数据异常";
				if (httpPost!=null) {
					httpPost.abort();
					httpPost = null;
				}
				System.out.println("sendMessagePOST:NullPointException");
			} else if (httpResponse.getStatusLine().getStatusCode() == 200) {
				try {
					responMessage = EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e) {
					ERROR = "内部错误:数据解析错误";
					if (httpPost!=null) {
						httpPost.abort();
						httpPost = null;
					}
					e.printStackTrace();
					System.out.println("sendMessagePOST:ParseException");
				} catch (IOException e) {
					ERROR = "内部错误:网络读写错误";
					if (httpPost!=null) {
						httpPost.abort();
						httpPost = null;
					}
					e.printStackTrace();
					System.out.println("sendMessagePOST:IOException");
				}
			}
			return responMessage;
		}
		
		private HttpClient createHttpClient(int connTimeOut, int waitTimeOut) {
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			HttpParams httpParams = defaultHttpClient.getParams();
			// The connection timeout limits how long connecting may take; the socket timeout
			// limits each wait for data. Both are in milliseconds.
			HttpConnectionParams.setConnectionTimeout(httpParams, connTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, waitTimeOut);
			return defaultHttpClient;
		}
	}
	
}
