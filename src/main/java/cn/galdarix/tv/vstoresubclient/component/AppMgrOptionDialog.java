/*
 * Shows an option dialog for one app entry of an app-management page and offers only the actions
 * that fit that entry's download or install state. The host page and the AppBean come in through
 * the two-argument constructor. If the dialog is rebuilt without a bean, onCreate closes it and
 * onCreateView returns no view. Otherwise onCreateView finds nine buttons, sends all their clicks
 * to onClick, and lets setBtnState show the ones that match the bean's Status and Result. Each
 * click either hands the work to the host page or starts a LoadAppDetailTask, and then dismisses
 * the dialog.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.galdarix.haier.tva800.vstoresubclient.AppMgrAbsFragment;
import cn.galdarix.haier.tva800.vstoresubclient.InstalledFragment;
import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.download.AppBean;
import cn.galdarix.tv.vstoresubclient.task.LoadAppDetailTask;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

/**
 * app管理的下载，下载中，安装项，卸载对话框功能实现
 */
@SuppressLint({ "NewApi", "ValidFragment" })
public class AppMgrOptionDialog extends DialogFragment implements View.OnClickListener{
    // Host page that carries out every action. Only the two-argument constructor sets it, so it
    // stays null after the framework rebuilds the dialog, and onCreate closes the dialog in that
    // case.
    private AppMgrAbsFragment appMgrPage;
    
	private Button btnUninstall;	// app的卸载按钮
	private Button btnPause;		// app的暂停按钮
	private Button btnDetail;		// app的详情按钮
	private Button btnCancel;		// app的取消下载按钮
	private Button btnContinue;		// app的继续下载按钮
	private Button btnUpate;		// app的更新按钮
	private Button btnInstall;		// app的安装按钮
	private Button btnDelete;		// app的删除安装包按钮
	private Button btnOpen;			// app的打开按钮
	public static boolean isDownOnly = false;
	
	private AppBean app;			// 传递信息
	
	// The host uses this constructor. Both references are kept as they are, and onClick and
	// setBtnState read them later.
	public AppMgrOptionDialog(AppMgrAbsFragment appMgrPage,AppBean app){
		this.appMgrPage = appMgrPage;
		this.app = app;
	}
	
	// The framework rebuilds fragments through a public no-argument constructor. In that case app
	// stays null and onCreate dismisses the dialog.
	public AppMgrOptionDialog(){
		// 空构造，避免异常
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle must run before the dialog is created, so it is set here in onCreate rather
        // than in onCreateView.
        setStyle(STYLE_NO_TITLE,R.style.auto_dialog);
        if(app==null){	// 系统经空构造重建时没有应用数据，直接关闭
            // setShowsDialog(false) stops a dialog window from being built for a bean-less
            // instance. The state-loss variant of dismiss avoids an exception if the state has
            // already been saved.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Repeats the onCreate check, so setBtnListener and setBtnState, which both read app,
		// never run without a bean.
		if(app==null) return null;
		View view = inflater.inflate(R.layout.appmgr_option_dialog, container, false);
		// This order is required. setBtnListener assigns the button fields that setBtnState then
		// changes, so running setBtnState first would dereference null buttons.
		setBtnListener(view);	// 设置按钮事件监听器
		setBtnState();			// 按钮状态
		return view;
	}
	
	/**
	 * 给对应选框设置事件监听器
	 * 说明：可暂停，可安装，可打开，可删除安装文件，可卸载
	 */
	private void setBtnListener(View view){
		// Every one of these ids must exist in appmgr_option_dialog. Otherwise findViewById
		// returns null and the setOnClickListener calls below throw.
		btnPause = (Button)view.findViewById(R.id.btn_pause);
		btnContinue = (Button)view.findViewById(R.id.btn_continue);
		btnOpen = (Button)view.findViewById(R.id.btn_open);
		btnUpate = (Button)view.findViewById(R.id.btn_update);
		btnInstall = (Button)view.findViewById(R.id.btn_install);
		btnCancel = (Button)view.findViewById(R.id.btn_cancel);
		btnDetail = (Button)view.findViewById(R.id.btn_detail);
		btnDelete = (Button)view.findViewById(R.id.btn_delete);
		btnUninstall = (Button)view.findViewById(R.id.btn_uninstall);
		
		btnUninstall.setOnClickListener(this);
		btnPause.setOnClickListener(this);
		btnContinue.setOnClickListener(this);
		btnOpen.setOnClickListener(this);
		btnUpate.setOnClickListener(this);
		btnInstall.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnDetail.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View view) {
	    int id = view.getId();
	    // The package name is read once and passed to whichever branch matches the clicked id.
	    String pkgName = app.getPkgName();
	    
	    if (id == R.id.btn_pause) {// 下载暂停
	        appMgrPage.pauseDownloadAction(pkgName);
	    }
	    else if (id == R.id.btn_update) {// 下载更新
	        // Update runs the same LoadAppDetailTask with the package name as the detail button
	        // does.
	        new LoadAppDetailTask(getActivity()).execute(pkgName);
	        
	       
	    }
	    else if (id == R.id.btn_continue) {// 继续下载
	        downloadOperate();
	    }
	    else if (id == R.id.btn_open) {// 打开app
	        appMgrPage.openApp(pkgName);
	        
	       
	    }
	    else if (id == R.id.btn_install) {// 安装app
	        // Installation needs the bean's saved save location as well as the package name.
	        appMgrPage.installApp(pkgName, app.getSaveLocation());
	       
	    }
	    else if (id == R.id.btn_cancel) { // 取消下载
	        // Cancel passes a new AppBean built from the current one with the flag true, instead
	        // of the bean itself.
	        appMgrPage.sendCancelAction(new AppBean(app, true));
	        
	        
	    }
	    else if (id == R.id.btn_detail) { // app详情(重新请求数据)
	        startAppDetailPage(pkgName);
	        // Besides requesting the details, a detail click is counted as a user-action event.
	        UserAction.getInstance().addClickEventToEventHash(UserAction.checkdetailClick);
			 
	    }
	    else if (id == R.id.btn_delete) {// 删除安装文件
	        deleteInstallFile(pkgName, app.getSaveLocation());
	    }	
	    else if (id == R.id.btn_uninstall) {// 卸载app
	        appMgrPage.uninstallApk(pkgName);
	        
	    }
	    
	    // Runs after every branch, including an id that matches none, so any click closes the
	    // dialog.
	    dismiss();
	}
	
	/**
	 * 继续下载操作
	 */
	private void downloadOperate(){
		// 1.构造精简的数据BEAN
        AppBean temp = new AppBean();
		// Only these six fields are copied, so status, result and save location are not passed to
		// download. The save location that download returns is written back onto the bean the page
		// passed in.
		temp.setPkgName(app.getPkgName());
		temp.setApkTitle(app.getApkTitle());
		temp.setDownloadedBytes(app.getDownloadedBytes());
		temp.setDownloadPercent(app.getDownloadedPercent());
		temp.setApkBytes(app.getApkBytes());
		temp.setApkIconUrl(app.getApkIconUrl());
		
		 // 2.调用下载方法操作
		app.setSaveLocation(appMgrPage.download(temp));
	}
	
	/**
	 * 删除Item对应的安装文件流程
	 */
	private void deleteInstallFile(String pkgName,int saveLoc){
		// delInstallFile reports whether the file was removed. The page's list changes only on
		// success.
		boolean isSuccess = appMgrPage.delInstallFile(pkgName, saveLoc);
		if(isSuccess){
		    // On the installed-apps page the row is reset to its default state instead of being
		    // removed. Every other page removes the row.
		    if (appMgrPage instanceof InstalledFragment) {
		        InstalledFragment page = (InstalledFragment)appMgrPage;
	            page.setItemDefaultState(pkgName);
            }
            else {
                appMgrPage.removeItem(pkgName);
            }
			MLog.d("执行删除item对应项操作");
		}
		else{
			// A failure is only logged. onClick still dismisses the dialog afterwards.
			MLog.e("mylog","执行删除文件操作时发生错误，没有找到对应的文件");
		}
	}
	
	
	/**
	 * 执行app补充信息(Detail)请求操作
	 */
	private void startAppDetailPage(String pkgName){
		// Logs the package and title, then runs LoadAppDetailTask with the hosting activity. What
		// is shown after that is up to the task.
		MLog.d("请求应用详情数据时,发送的信息=="
				+"pkgName:"+pkgName+" ,title:"+app.getApkTitle());
		
		// 请求应用详情数据
		new LoadAppDetailTask(getActivity()).execute(pkgName);
	}
	
	/**
	 * 对应前一个页面传递过来的Item信息设置相应对话框按钮状态
	 * 说明：isSelfApk表示是否为自身app，自身app不显示详情按钮
	 */
	private void setBtnState(){
	    // True when the bean describes this running app itself. In the download and install-file
	    // states this hides the Detail button.
	    boolean isSelfApk = getActivity().getPackageName().equals(app.getPkgName());
		AppBean.Status status = app.getStatus();
		AppBean.Result result = app.getResult();
		MLog.d("弹出框对应的当前状态 status:"+status+" ,result:"+result);
		
		// Each handled case sets all nine buttons, so none keeps a stale visibility. Any status or
		// result not listed leaves the layout's own defaults.
		switch(status){
		// Waiting for download: only Cancel is offered, plus Detail for other apps.
		case WAITING:
		    if (isSelfApk) {
                btnDetail.setVisibility(View.GONE);
            }
            else {
                btnDetail.setVisibility(View.VISIBLE);
            }
			btnCancel.setVisibility(View.VISIBLE);
			
			btnPause.setVisibility(View.GONE);
			btnUninstall.setVisibility(View.GONE);
			btnOpen.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
			btnInstall.setVisibility(View.GONE);
			btnUpate.setVisibility(View.GONE);
			btnContinue.setVisibility(View.GONE);
			break;
		// START and RUNNING share one branch: Pause and Cancel, plus Detail for other apps.
		case START:
		case RUNNING:
		    btnPause.setVisibility(View.VISIBLE);
		    if (isSelfApk) {
                btnDetail.setVisibility(View.GONE);
            }
            else {
                btnDetail.setVisibility(View.VISIBLE);
            }
			btnCancel.setVisibility(View.VISIBLE);
			
			btnUninstall.setVisibility(View.GONE);
			btnOpen.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
			btnInstall.setVisibility(View.GONE);
			btnUpate.setVisibility(View.GONE);
			btnContinue.setVisibility(View.GONE);
			break;
		// Gets the same buttons as the running states.
		case PENDING:
		    btnPause.setVisibility(View.VISIBLE);
		    if (isSelfApk) {
                btnDetail.setVisibility(View.GONE);
            }
            else {
                btnDetail.setVisibility(View.VISIBLE);
            }
			btnCancel.setVisibility(View.VISIBLE);
			
			btnUninstall.setVisibility(View.GONE);
			btnOpen.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
			btnInstall.setVisibility(View.GONE);
			btnUpate.setVisibility(View.GONE);
			btnContinue.setVisibility(View.GONE);
			break;
		case FINISHED:
			// A finished entry is split further by Result. For example, PAUSE and
			// FAIL_CONNECT_TO_SERVER both show Continue, which goes through downloadOperate.
			switch(result){
			// Install, Delete, and Detail for other apps.
			case INSTALL:
				btnInstall.setVisibility(View.VISIBLE);
				
			    if (isSelfApk) {
	                btnDetail.setVisibility(View.GONE);
	            }
	            else {
	                btnDetail.setVisibility(View.VISIBLE);
	            }
	            btnDelete.setVisibility(View.VISIBLE);
				
				btnUninstall.setVisibility(View.GONE);
				btnUpate.setVisibility(View.GONE);
				btnPause.setVisibility(View.GONE);
				btnOpen.setVisibility(View.GONE);
				btnContinue.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				break;
			case PAUSE: // 暂停下载的出现在这里
			case FAIL_CONNECT_TO_SERVER: // 连接服务器失败的显示状态也在这里
				btnContinue.setVisibility(View.VISIBLE);
				
				if (isSelfApk) {
                    btnDetail.setVisibility(View.GONE);
                }
                else {
                    btnDetail.setVisibility(View.VISIBLE);
                }
                btnCancel.setVisibility(View.VISIBLE);
				
				btnUninstall.setVisibility(View.GONE);
				btnPause.setVisibility(View.GONE);
				btnOpen.setVisibility(View.GONE);
				btnUpate.setVisibility(View.GONE);
				btnInstall.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				break;
			// Update, Open and Uninstall. Detail stays hidden whatever isSelfApk is.
			case UPDATE:
				btnUpate.setVisibility(View.VISIBLE);
				btnOpen.setVisibility(View.VISIBLE);
				btnUninstall.setVisibility(View.VISIBLE);
				
				btnPause.setVisibility(View.GONE);
				btnDetail.setVisibility(View.GONE);
				btnContinue.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnInstall.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				break;
			// Only Open and Uninstall are shown.
			case OPEN:
				btnOpen.setVisibility(View.VISIBLE);
				btnUninstall.setVisibility(View.VISIBLE);
				
				btnDetail.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				btnInstall.setVisibility(View.GONE);
				btnUpate.setVisibility(View.GONE);
				btnPause.setVisibility(View.GONE);
				btnContinue.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				break;
			default:
			    break;
			}
			break;
			default:
			    break;
		}
		
	}

}
