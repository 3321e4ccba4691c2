/*
 * Shows the details of one app. It reads the application object from the starting intent and hands
 * it, under the same key, to a detail fragment placed in the activity's root content view.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.os.Bundle;

import cn.galdarix.tv.vstoresubclient.api.ApplicationRet;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

/**
 * 应用详情
 * 
 */
public class AppDetailActivity extends BaseActivity{
    private static final String TAG = "AppDetailActivity";
	private ApplicationRet.Application application;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		MLog.d("应用详情页onCreate");
		initData();
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MLog.d("应用详情页onDestroy");
	}
	
	private void initData() {
		// The starting intent must carry the Application under application_obj; without it the
		// activity is finished.
		application = (ApplicationRet.Application) getIntent().getSerializableExtra("application_obj");
		if(application == null) {
			MLog.e(TAG, "没有取到应用详情数据" + "application:" + application);
			finish();
		}
	}
	
	@SuppressLint("NewApi")
	private void initView() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("application_obj", application);
		FragmentTransaction ft = getFragmentManager().beginTransaction();  
        AppDetailFragment appDetailView = new AppDetailFragment();  
        appDetailView.setArguments(bundle);
        // android.R.id.content is the activity's own root, so no layout file is needed.
        ft.add(android.R.id.content, appDetailView);  
        ft.commit();
		
	}

}
