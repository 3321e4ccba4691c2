/*
 * Shows the settings screen, whose About button opens AboutActivity, closes this screen and
 * records the click with UserAction.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cn.galdarix.tv.vstoresubclient.component.UserAction;

public class SetActivity extends BaseActivity implements View.OnClickListener {
	Button mBtnAbout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	       // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title request above must come before this call, since features cannot be
		// requested once content is set.
		setContentView(R.layout.set_layout);
		mBtnAbout = (Button) findViewById(R.id.btn_about);
		mBtnAbout.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if (v == mBtnAbout) {
			//跳转到关于界面并关闭当前界面
			Intent intent = new Intent(this,AboutActivity.class);
			startActivity(intent);
			finish();
			//添加统计
			UserAction.getInstance().addClickEventToEventHash(UserAction.aboutClick);
		}
	}
}
