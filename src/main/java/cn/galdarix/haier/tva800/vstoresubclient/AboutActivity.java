/*
 * Shows an about screen whose version line and notice text are both filled from the app's own
 * version name, read through the package manager.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_layout);
		initData2View();
	}

	private void initData2View() {
		TextView versionView = (TextView) findViewById(R.id.txtview_version_name);
		TextView listInfoView = (TextView) findViewById(R.id.txtview_list_info);
		PackageManager pm = getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {}
		// When the lookup failed, pi is null and both views keep the text from the layout.
		if (pi != null) {
			String versionName = pi.versionName;
			// Both strings are format resources that take the version name as their argument.
			versionView.setText(getString(R.string.about_version_code, versionName));
			listInfoView.setText(getString(R.string.about_warning, versionName));
		}
	}
}
