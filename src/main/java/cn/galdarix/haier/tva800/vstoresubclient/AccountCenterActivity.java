/*
 * Shows the logged-in account name and an editable profile, and lets the user save profile
 * changes, open password change or cancel the account. onCreate builds the view, then
 * requestPersonalInfo fetches the profile on an AsyncTask and showPersonalInfo fills the fields.
 * savePersonalInfo checks the input before posting it, and requestLogOff runs only after the
 * confirm dialog's positive button. All three requests end in isSuccess, which dismisses the
 * progress dialog and toasts on failure, and each onPostExecute skips UI work once the activity is
 * finishing. The profile calls name the user by getUserCode, while account cancellation uses the
 * account name.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.galdarix.tv.vstoresubclient.api.AccountCenterRet;
import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.LoginRet;
import cn.galdarix.tv.vstoresubclient.api.NewApiBaseRet;
import cn.galdarix.tv.vstoresubclient.api.NewApiInvoker;
import cn.galdarix.tv.vstoresubclient.component.CustomProgressDialog;
import cn.galdarix.tv.vstoresubclient.component.MyAlertDialog;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.config.UserSharedPreferences;
import cn.galdarix.tv.vstoresubclient.receiver.MainPageUpdateReceiver;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.MethodUtils;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;

import java.util.Calendar;

/**
 * 账户中心: 个人信息的查看与修改, 修改密码, 注销
 */
public class AccountCenterActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "AccountCenterActivity";
	/**
	 * Sex codes as sent to and read from the server; savePersonalInfo sends 0 when neither box is
	 * checked.
	 */
	private static final int SEX_MALE = 1;
	private static final int SEX_FEMALE = 2;

	private EditText mEtNickname;
	private EditText mEtRealname;
	private EditText mEtAge;
	private EditText mEtPhone;
	private CheckBox mCbMale;
	private CheckBox mCbFemale;
	/**
	 * Email from the last fetched profile, sent back unchanged on save because no field edits it;
	 * it stays null until a fetch has succeeded.
	 */
	private String mEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_mgr_activity);
		initView();
		// Must run after initView, because showPersonalInfo writes into the fields found there.
		requestPersonalInfo();
	}

	private void initView() {
		((TextView) findViewById(R.id.text_account_st)).setText(UserMgr.getInstance().getAccount());
		mEtNickname = (EditText) findViewById(R.id.edit_nickname);
		mEtRealname = (EditText) findViewById(R.id.edit_realname);
		mEtAge = (EditText) findViewById(R.id.edit_age);
		mEtPhone = (EditText) findViewById(R.id.edit_phonenumber);
		mCbMale = (CheckBox) findViewById(R.id.check_male);
		mCbMale.setOnClickListener(this);
		mCbFemale = (CheckBox) findViewById(R.id.check_female);
		mCbFemale.setOnClickListener(this);
		findViewById(R.id.btn_save_change).setOnClickListener(this);
		findViewById(R.id.btn_change_pass).setOnClickListener(this);
		findViewById(R.id.btn_exit_account).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The two boxes act as a radio pair: checking one clears the other. Clicking a checked box
		// toggles it off, leaving neither checked, which save sends as sex 0.
		case R.id.check_male:
			mCbFemale.setChecked(false);
			break;
		case R.id.check_female:
			mCbMale.setChecked(false);
			break;
		case R.id.btn_save_change:
			savePersonalInfo();
			break;
		case R.id.btn_change_pass:
			startActivity(new Intent(this, ChangePasswordActivity.class));
			break;
		case R.id.btn_exit_account:
			MyAlertDialog alertDialog = new MyAlertDialog(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button cancels the account; any other button just closes
					// the dialog.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						requestLogOff();
					}
				}
			});
			alertDialog.setTitle(getString(R.string.self_alert_dialog_title));
			alertDialog.setMessage(getString(R.string.is_sure_log_off));
			alertDialog.show();
			break;
		default:
			break;
		}
	}

	// 用户编号: 注册后尚未登录时没有LoginRet, 用账号
	private String getUserCode() {
		LoginRet loginRet = UserMgr.getInstance().getLoginRet();
		return loginRet != null ? loginRet.getUserid() : UserMgr.getInstance().getAccount();
	}

	private void showPersonalInfo(AccountCenterRet ret) {
		mEmail = ret.getEmail();
		mEtNickname.setText(ret.getNickname());
		mEtRealname.setText(ret.getName());
		mEtPhone.setText(ret.getTel());
		// A sex value other than 1 or 2 leaves both boxes unchecked.
		mCbMale.setChecked(ret.getSex() == SEX_MALE);
		mCbFemale.setChecked(ret.getSex() == SEX_FEMALE);
		// The birthday is a string of epoch milliseconds. Age is only the difference of calendar
		// years, so someone born late in a year counts as 1 early in the next year.
		try {
			Calendar birthday = Calendar.getInstance();
			birthday.setTimeInMillis(Long.parseLong(ret.getBirthday()));
			mEtAge.setText(Integer.toString(Calendar.getInstance().get(Calendar.YEAR) - birthday.get(Calendar.YEAR)));
		} catch (NumberFormatException e) {
			MLog.d(TAG, "没有生日: " + ret.getBirthday());
		}
	}

	private void requestPersonalInfo() {
		// Without a network no request starts and no progress dialog is created.
		if (!NetworkUtils.isNetworkOpen(getApplicationContext())) {
			showToast(R.string.network_error_str);
			return;
		}
		final Dialog progressDialog = CustomProgressDialog.createDialog(this);
		new AsyncTask<Void, Void, Void>() {
			// Set in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
			// thread after the background work.
			NewApiInvoker<AccountCenterRet> apiInvoker = null;

			@Override
			protected Void doInBackground(Void... params) {
				apiInvoker = AndroidApiService.getInstance(getApplicationContext()).requestPersonalInfo(getUserCode());
				apiInvoker.invoke();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The fields are filled only if the activity is still open and both the transport
				// and the reply report success.
				if (!isFinishing() && isSuccess(apiInvoker, progressDialog, R.string.network_error_str)) {
					showPersonalInfo(apiInvoker.getRet());
				}
			}
		}.execute();
	}

	private void savePersonalInfo() {
		final String nickname = mEtNickname.getText().toString();
		final String realname = mEtRealname.getText().toString();
		final String phone = mEtPhone.getText().toString();
		// Male is checked first, though onClick keeps both from being checked at once.
		final int sex = mCbMale.isChecked() ? SEX_MALE : (mCbFemale.isChecked() ? SEX_FEMALE : 0);
		// Starts at the current time. Subtracting the entered age gives the same instant that many
		// years back, e.g. age 30 gives now minus 30 years; only the year carries meaning.
		final Calendar birthday = Calendar.getInstance();
		// Checks run in this order: nickname, phone, age, network. The first failure toasts and
		// stops. An empty phone passes, but an empty age fails to parse and shows the age error.
		if (nickname.length() == 0) {
			showToast(R.string.nickname_should_not_empty);
			return;
		}
		if (phone.length() > 0 && !MethodUtils.isMobile(phone)) {
			showToast(R.string.phone_number_style_wrong);
			return;
		}
		try {
			birthday.add(Calendar.YEAR, -Integer.parseInt(mEtAge.getText().toString()));
		} catch (NumberFormatException e) {
			showToast(R.string.wrong_age_style);
			return;
		}
		if (!NetworkUtils.isNetworkOpen(getApplicationContext())) {
			showToast(R.string.network_error_str);
			return;
		}
		final Dialog progressDialog = CustomProgressDialog.createDialog(this);
		new AsyncTask<Void, Void, Void>() {
			NewApiInvoker<NewApiBaseRet> apiInvoker = null;

			@Override
			protected Void doInBackground(Void... params) {
				// All values except mEmail were captured as finals before the task, so edits made
				// while it runs do not change what is sent.
				apiInvoker = AndroidApiService.getInstance(getApplicationContext()).modifyPersonalInfoCommit(
						getUserCode(), mEmail, nickname, realname, birthday.getTimeInMillis(), sex, phone);
				apiInvoker.invoke();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (!isFinishing() && isSuccess(apiInvoker, progressDialog, R.string.modify_personal_info_failed_str)) {
					showToast(R.string.modify_personal_info_success_str);
					// 主页面显示新的昵称
					MainPageUpdateReceiver.sendUpdateUserName(getApplicationContext(), nickname);
				}
			}
		}.execute();
	}

	private void requestLogOff() {
		if (!NetworkUtils.isNetworkOpen(getApplicationContext())) {
			showToast(R.string.network_error_str);
			return;
		}
		final Dialog progressDialog = CustomProgressDialog.createDialog(this);
		new AsyncTask<Void, Void, Void>() {
			NewApiInvoker<NewApiBaseRet> apiInvoker = null;

			@Override
			protected Void doInBackground(Void... params) {
				apiInvoker = AndroidApiService.getInstance(getApplicationContext()).cancelAccount(
						UserMgr.getInstance().getAccount());
				apiInvoker.invoke();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (!isFinishing() && isSuccess(apiInvoker, progressDialog, R.string.network_error_str)) {
					// On success the session is cleared, auto login is turned off, the main page
					// is told there is no user name, and this screen closes.
					UserMgr.getInstance().destory();
					UserSharedPreferences.getInstance().setAutoLogin(getApplicationContext(), false);
					MainPageUpdateReceiver.sendUpdateUserName(getApplicationContext(), null);
					finish();
				}
			}
		}.execute();
	}

	/**
	 * 请求结束: 关闭进度框; 成功时返回true, 失败时提示服务器的消息, 没有回复时提示failStr
	 */
	private boolean isSuccess(NewApiInvoker<? extends NewApiBaseRet> apiInvoker, Dialog progressDialog, int failStr) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The invoker can succeed while the reply's own result code reports failure, so all three
		// conditions must hold.
		if (apiInvoker.isSuccess() && apiInvoker.getRet() != null && apiInvoker.getRet().isSuccess()) {
			return true;
		}
		// A failed reply that still parsed shows the server's retMsg; only a missing reply falls
		// back to failStr.
		if (apiInvoker.getRet() != null) {
			showToast(apiInvoker.getRet().getRetMsg());
		} else {
			showToast(failStr);
		}
		return false;
	}
}
