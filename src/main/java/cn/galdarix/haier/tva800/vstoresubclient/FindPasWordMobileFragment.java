/*
 * Runs a three-step password reset by mobile phone: the user enters a phone number and requests a
 * verification code, enters the code for the server to check, then enters and confirms a new
 * six-character password that is sent MD5-hashed. Three LinearLayout panels (sendVerify,
 * checkVerify, setPassword) are shown one at a time. onClick dispatches on the view id, and each
 * network step runs in an AsyncTask whose onPostExecute switches the visible panel only on
 * success. The number stored in mobileFindEdtStr by the first step is reused by the resend and
 * check steps. The two TextWatchers share msgNewPass and msgInsurePass to decide when the submit
 * button is enabled, while a TimerDown drives timerHandler to hold off resending until its
 * countdown ends.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.NewApiBaseRet;
import cn.galdarix.tv.vstoresubclient.api.NewApiInvoker;
import cn.galdarix.tv.vstoresubclient.component.CustomProgressDialog;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.utils.MD5;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.MethodUtils;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;
import cn.galdarix.tv.vstoresubclient.utils.TimerDown;
import cn.galdarix.tv.vstoresubclient.utils.ToastUtils;

/**
 * Every clickable view on all three panels registers this activity as its listener, so onClick
 * tells them apart only by view id.
 */
public class FindPasWordMobileFragment extends BaseActivity implements
		View.OnClickListener {
	private LinearLayout sendVerify, checkVerify;
	private Button sendCodeBtn, sendVerifyBtn, NextVeryCodeBtn;
	private TextView tVwarningStr;
	private TimerDown timer;
	private EditText EdveryfyCode;
	private LinearLayout setPassword;// 设置新密码
	private Button SetPasswordBtn;
	private EditText mobileFindEdt, mNewPass, mNewInsurePass;
	private TextView mNewPassInfo, mNewInsurePassInfo;
	private String verificationEtStr;// 输入的效验码
	/**
	 * Copied from the phone field each time the send-code button is pressed, even if validation
	 * then fails; resend and code check use this copy, not the live field, so later edits to the
	 * field do not affect them.
	 */
	private String mobileFindEdtStr;
	/**
	 * Both strings are written only by the watchers; the submit button is enabled only when both
	 * are exactly 6 characters and equal.
	 */
	String msgNewPass = null;// 新密码
	String msgInsurePass = null;// 确认密码

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password_mobile);
		 sendVerify = (LinearLayout)findViewById(R.id.layout_send_verify_code);
		 checkVerify = (LinearLayout)findViewById(R.id.layout_check_verify_code);
		 sendVerify.setOnClickListener(this);
		 checkVerify.setOnClickListener(this);
		 setPassword = (LinearLayout)findViewById(R.id.layout_submit_password_code);//设置新密码
		 //sendVerify
		sendVerifyBtn = (Button) findViewById(R.id.btn_send_verify_code);
		sendVerifyBtn.setOnClickListener(this);
		sendCodeBtn = (Button) findViewById(R.id.send_code_btn);
		sendCodeBtn.setOnClickListener(this);
		findViewById(R.id.btn_send_verify_code_cancel).setOnClickListener(this);
		//checkVerify
		findViewById(R.id.btn_check_cancel).setOnClickListener(this); // 取消
		tVwarningStr = (TextView) findViewById(R.id.mobile_find_pas_warning); // 提示语
		NextVeryCodeBtn = (Button) findViewById(R.id.btn_send_verify_code_next); // 下一步按钮
		NextVeryCodeBtn.setOnClickListener(this);
		//设置密码
		findViewById(R.id.btn_set_password_cancel).setOnClickListener(this); // 取消
		mobileFindEdt = (EditText) findViewById(R.id.mobile_find_edit_acc);// 手机号文本输入框
		// Focus starts on the phone field because the send-code panel is the first step.
		mobileFindEdt.requestFocus();
		mobileFindEdt.setHint(R.string.enter_phone_num);
		EdveryfyCode = (EditText) findViewById(R.id.verify_code);
		SetPasswordBtn = (Button) findViewById(R.id.btn_set_password);
		SetPasswordBtn.setOnClickListener(this);
		// 判断设置新密码是否符合要求
		mNewPass = (EditText) findViewById(R.id.edit_set_password_new);
		mNewPass.addTextChangedListener(mNewWatcher);

		mNewInsurePass = (EditText) findViewById(R.id.edit_set_password_seconde);
		mNewInsurePass.addTextChangedListener(mInsureWatcher);

		mNewPassInfo = (TextView) findViewById(R.id.text_set_password_new);
		mNewInsurePassInfo = (TextView) findViewById(R.id.text_set_password_seconde);
		TextView warningView = (TextView) findViewById(R.id.tv_verify_code_warning_acc);
		warningView.setText(getResources().getString(R.string.tv_warning_acc_phone_str));
		// The confirm field and the submit button start disabled; only mNewWatcher enables the
		// confirm field, once the new password reaches 6 characters.
		mNewInsurePass.setEnabled(false);
		SetPasswordBtn.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btn_send_verify_code) {
			// Captured before validation so that the stored number always reflects the last
			// attempt.
			mobileFindEdtStr = mobileFindEdt.getText().toString();
			MLog.e("11","mobileFindEdtStr:" + mobileFindEdtStr);
			// An empty field or a number rejected by MethodUtils.isMobile shows a warning and
			// stops before any network call.
			if ("".equals(mobileFindEdt.getText().toString())|| !MethodUtils.isMobile(mobileFindEdtStr)) {
				ToastUtils.show(getApplicationContext(),R.string.findpassword_waring_str);
				return;
			}
			requestVeryCodeForPwd(mobileFindEdtStr);
		}
		if (viewId == R.id.btn_send_verify_code_cancel) {
			Intent intent = new Intent(getApplicationContext(),
					LoginActivity.class);
			startActivity(intent);
			finish();
		}
		//重新发送验证码
		if(viewId == R.id.send_code_btn)
		{
			// Resend is only possible after the countdown finishes, because startTimerDown
			// disables this button until DOWN_OVER_MSG re-enables it.
			requestVeryCodeForPwd(mobileFindEdtStr);
		}
		if (viewId == R.id.btn_send_verify_code_next) {
			// Codes shorter than 6 characters are rejected locally, so "12345" never reaches the
			// server while "123456" does.
			if ("".equals(EdveryfyCode.getText().toString())|| EdveryfyCode.getText().length() < 6) {
				ToastUtils.show(getApplicationContext(),R.string.findpass_enter_correct_code);
				return;
			}
			 requestCheckVeryCodeForPwd(mobileFindEdtStr, EdveryfyCode.getText().toString());
		}
		if (viewId == R.id.btn_check_cancel) // 返回手机号
		{
			// Returns from the code panel to the phone panel; setPassword is not touched because
			// it is hidden during this step.
			sendVerify.setVisibility(View.VISIBLE);
			checkVerify.setVisibility(View.GONE);
		}
		if (viewId == R.id.btn_set_password_cancel) // 返回验证码
		{
			// Goes back from the new-password panel to the code panel without requesting a new
			// code.
			sendVerify.setVisibility(View.GONE);
			checkVerify.setVisibility(View.VISIBLE);
			setPassword.setVisibility(View.GONE);
		}
		// 手机找回密码
		if (viewId == R.id.btn_set_password) {
			// Passes a null user id and the raw password; requestUpUserInfo hashes it before
			// sending.
			requestUpUserInfo(mobileFindEdt.getText().toString(), null, msgNewPass);
		}
	}

	/**
	 * 
	 * 获取效验码
	 */

	private void requestVeryCodeForPwd(final String mobileStr) {
		// 获取网络是否连接
		if (!NetworkUtils.isNetworkOpen(this)) {
			MLog.e("mylog", "中断网络时,发生异常,没有取到数据");
			ToastUtils.show(getApplicationContext(), R.string.network_error_str);
		} else {
			// Created only after the network check passes and dismissed in onPostExecute whether
			// the request succeeded or not.
			final Dialog progressDialog = CustomProgressDialog
					.createDialog(this);
			new AsyncTask<Void, Void, Void>() {
				NewApiInvoker<NewApiBaseRet> apiInvoker = null;

				@Override
				protected Void doInBackground(Void... params) {
					AndroidApiService apiService = AndroidApiService
							.getInstance(getApplicationContext());
					// The request is built and invoked in doInBackground so the network call stays
					// off the UI thread; onPostExecute then reads its result on the UI thread.
					apiInvoker = apiService.getVeryCodeForPwd(mobileStr);
					apiInvoker.invoke();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// Success needs all three: the call itself succeeded, a response object came
					// back, and that response reports success.
					if (apiInvoker.isSuccess()
							&& apiInvoker.getRet() != null
							&& apiInvoker.getRet().isSuccess()) {
						// 获取找回密码验证成功
						ToastUtils.show(FindPasWordMobileFragment.this,
								apiInvoker.getRet().getRetMsg());
						MLog.e("11","找回密码：发送验证码成功" + apiInvoker.getRet().getRetMsg());
						// 倒计时
						tVwarningStr.setText(String.format(getResources().getString(
								R.string.verification_change_mobile_str), MethodUtils
								.convertPhoneHide(mobileStr)));
						// Starting the countdown disables resend, then the UI moves to the code
						// panel with focus on the code field.
						startTimerDown();
						EdveryfyCode.requestFocus();
						sendVerify.setVisibility(View.GONE);
						checkVerify.setVisibility(View.VISIBLE);
						setPassword.setVisibility(View.GONE);
					} else {
						MLog.e("11","请求失败或超时");
						// A non-empty server message is shown as is; otherwise the generic network
						// error string is used.
						if (apiInvoker.getRet() != null
								&& !"".equals(apiInvoker.getRet().getRetMsg())) {
							ToastUtils.show(
									FindPasWordMobileFragment.this,
									apiInvoker.getRet().getRetMsg());
						} else {
							ToastUtils.show(
									FindPasWordMobileFragment.this,
									R.string.network_error_str);
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * 
	 * 检查验证码是否正确
	 */

	private void requestCheckVeryCodeForPwd(final String account,
			final String verificationEtStr) {
		// 获取网络是否连接
		if (!NetworkUtils.isNetworkOpen(this)) {
			MLog.e("mylog", "中断网络时,发生异常,没有取到数据");
			ToastUtils.show(this, R.string.network_error_str);

		} else {

			final Dialog progressDialog = CustomProgressDialog
					.createDialog(this);

			new AsyncTask<Void, Void, Void>() {
				NewApiInvoker<NewApiBaseRet> apiInvoker = null;

				@Override
				protected Void doInBackground(Void... params) {
					AndroidApiService apiService = AndroidApiService
							.getInstance(getApplicationContext());
					// Sends the phone number from step one together with the code typed in step
					// two.
					apiInvoker = apiService
							.checkVeryCodeForPwd(account, verificationEtStr);
					apiInvoker.invoke();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (apiInvoker.isSuccess()
							&& apiInvoker.getRet() != null
							&& apiInvoker.getRet().isSuccess()) {
						// 获取找回密码验证成功
						ToastUtils.show(FindPasWordMobileFragment.this,
								apiInvoker.getRet().getRetMsg());
						// On a verified code, focus moves to the new-password field and only the
						// setPassword panel stays visible.
						mNewPass.requestFocus();
						sendVerify.setVisibility(View.GONE);
						checkVerify.setVisibility(View.GONE);
						setPassword.setVisibility(View.VISIBLE);
					} else if (apiInvoker.getRet() != null) {
						MLog.e("11","apiInvoker.getRet()meg:"
								+ "：:" + apiInvoker.getRet().getRetMsg());
						ToastUtils.show(
								FindPasWordMobileFragment.this,
								apiInvoker.getRet().getRetMsg());
					} else {
						ToastUtils.show(
								FindPasWordMobileFragment.this,
								R.string.network_error_str);
					}
				}
			}.execute();
		}
	}

	/**
	 * 修改用户信息
	 */
	private void requestUpUserInfo(final String accountStr,
			final String userid, final String newPass) {
		// 获取网络是否连接
		if (!NetworkUtils.isNetworkOpen(this)) {
			MLog.e("mylog", "中断网络时,发生异常,没有取到数据");
			ToastUtils.show(this, R.string.network_error_str);

		} else {
			final Dialog progressDialog = CustomProgressDialog
					.createDialog(this);
			new AsyncTask<Void, Void, Void>() {
				NewApiInvoker<NewApiBaseRet> apiInvoker = null;

				@Override
				protected Void doInBackground(Void... params) {
					AndroidApiService apiService = AndroidApiService
							.getInstance(getApplicationContext());
					MLog.e("11","忘记密码修改account:" + accountStr + "--userid::"
							+ userid);
					// Only the MD5 hash of the new password is sent, keyed by the phone number
					// used as account.
					apiInvoker = apiService.updateUserInfo(accountStr, userid,
							MD5.md5String(newPass));
					apiInvoker.invoke();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					if (apiInvoker.isSuccess()
							&& apiInvoker.getRet() != null
							&& apiInvoker.getRet().isSuccess()) {
						// After success the plain new password is stored in UserMgr, then the user
						// is sent back to the login screen.
						UserMgr.getInstance().setPassword(newPass);
						ToastUtils.show(
								FindPasWordMobileFragment.this,
								R.string.changepwd_success_str);
						Intent intent = new Intent(getApplicationContext(),
								LoginActivity.class);
						startActivity(intent);
						finish();
					} else {
						if (apiInvoker.getRet() != null) {
							ToastUtils.show(FindPasWordMobileFragment.this,
									apiInvoker.getRet().getRetMsg());
						} else {
							ToastUtils.show(FindPasWordMobileFragment.this,
									R.string.network_error_str);
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * 设置倒计时
	 */
	private Handler timerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Each progress message carries the remaining count in arg1, which is formatted into
			// the resend button's text.
			case TimerDown.DOWN_PROGRESS_MSG:
				sendCodeBtn.setText(getString(R.string.down_timer,
						msg.arg1));
				break;
			// When the countdown ends, the button gets its resend label back and is clickable
			// again.
			case TimerDown.DOWN_OVER_MSG:
				sendCodeBtn
						.setText(getString(R.string.send_verification_code_again));
				sendCodeBtn.setEnabled(true);
				break;
			}
		}

	};

	private void startTimerDown() {
		// Disabled before the timer starts so the code cannot be requested twice during the
		// countdown; each call replaces timer with a new instance.
		sendCodeBtn.setEnabled(false);
		timer = new TimerDown(timerHandler);

		timer.start();
	}

	@Override
	public void onPause() {
		// Cancels the running countdown when the activity leaves the foreground.
		if (timer != null) {
			timer.cancel();
		}
		super.onPause();
	}

	/**
	 * 新密码
	 */
	TextWatcher mNewWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			 msgNewPass = mNewPass.getText().toString();

			// The new password must be exactly 6 characters; anything else shows the hint and
			// disables both the confirm field and the submit button.
			if ("".equals(msgNewPass) || mNewPass == null
					|| mNewPass.getText().length() != 6) {
				MLog.e("11","ChangePasswordActivity++++++new wrong ");
				mNewPassInfo.setVisibility(View.VISIBLE);
				mNewPassInfo.setText(R.string.please_enter_password);
				SetPasswordBtn.setEnabled(false);
				mNewInsurePass.setEnabled(false);
			} else {
				mNewInsurePass.setEnabled(true);
				mNewPassInfo.setVisibility(View.INVISIBLE);

				// Re-checks the confirm field so that editing the first field after a match
				// updates the button; with both at "123456" submit is enabled, and changing the
				// first to "123457" disables it again.
				if (!"".equals(msgInsurePass)
						&& mNewInsurePass != null
						&& mNewInsurePass.getText().length() == 6
						&& msgInsurePass.equals(msgNewPass)) {
					SetPasswordBtn.setFocusable(true);
					SetPasswordBtn.setEnabled(true);
					mNewInsurePassInfo.setVisibility(View.INVISIBLE);
					SetPasswordBtn.setClickable(true);
				} else {
					SetPasswordBtn.setEnabled(false);
				}

			}
		};

	};

	/**
	 * 第二次确认密码
	 */
	TextWatcher mInsureWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			msgInsurePass = mNewInsurePass.getText().toString();

			// Submit is enabled only when the confirmation is 6 characters long and equals
			// msgNewPass, otherwise the mismatch hint is shown and the button is made unfocusable
			// and unclickable.
			if (!"".equals(msgInsurePass) && mNewInsurePass != null
					&& mNewInsurePass.getText().length() == 6
					&& msgInsurePass.equals(msgNewPass)) {
				SetPasswordBtn.setFocusable(true);
				SetPasswordBtn.setEnabled(true);
				mNewInsurePassInfo.setVisibility(View.INVISIBLE);
				SetPasswordBtn.setClickable(true);
			} else {
				MLog.e("11","ChangePasswordActivity++++++new wrong ");
				mNewInsurePassInfo.setVisibility(View.VISIBLE);
				mNewInsurePassInfo.setText(R.string.diff_enter_password);
				SetPasswordBtn.setEnabled(false);
				SetPasswordBtn.setClickable(false);
				SetPasswordBtn.setFocusable(false);
			}

		};

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key-down opens LoginActivity and finishes this screen, and the event is still
		// passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// 返回键回到登录页
			Intent intent = new Intent(getApplicationContext(),
					LoginActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
