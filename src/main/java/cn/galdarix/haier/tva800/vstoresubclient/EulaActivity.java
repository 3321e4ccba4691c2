/*
 * Shows the user agreement. Agreeing opens mail or mobile registration depending on the
 * configuration, and any other click returns to login. Either way the intent_activity_flag extra
 * is forwarded and this screen finishes.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.galdarix.tv.vstoresubclient.config.ConfigurationFactory;

/**
 * 用户协议, 同意后进入注册(邮箱或手机)
 */
public class EulaActivity extends BaseActivity implements View.OnClickListener {
	// 从哪个页面跳转进到注册
	private String activityFlag = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.eula);
		// Null when the caller set no flag; it is forwarded as-is.
		activityFlag = getIntent().getStringExtra("intent_activity_flag");
		((TextView) findViewById(R.id.eula_content)).setText(R.string.eula);
		findViewById(R.id.agreement).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (v.getId() == R.id.agreement) {
			if (ConfigurationFactory.getConfig(getApplicationContext()).isMailRegister()) {
				intent = new Intent(this, RegisterActivity.class);
			} else {
				intent = new Intent(this, RegistMobileFragment.class);
			}
		} else {
			intent = new Intent(this, LoginActivity.class);
		}
		intent.putExtra("intent_activity_flag", activityFlag);
		startActivity(intent);
		// Finishing here means Back from the next screen does not return to the agreement.
		finish();
	}
}
