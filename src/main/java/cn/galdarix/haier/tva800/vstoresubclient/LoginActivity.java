/*
 * A login screen that checks the typed account and password and only then allows a login, which it
 * sends to a remote API on a background task. Two text watchers keep msgAccount and msgPass
 * current and flip the focus and click states of the password field, login button and remember
 * layout. A valid account, by email or mobile rule depending on the configuration, unlocks the
 * password field, and a six-character password then unlocks the login button. On success the
 * result is stored in UserMgr, the history and auto-login choice are saved, and the screen either
 * returns result 2 or opens the account center before finishing.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galdarix.haier.tva800.vstoresubclient.db.LoginHistorySqliteHelper;
import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.LoginRet;
import cn.galdarix.tv.vstoresubclient.api.NewApiInvoker;
import cn.galdarix.tv.vstoresubclient.component.AutoCompleteTextViewExt;
import cn.galdarix.tv.vstoresubclient.component.CustomProgressDialog;
import cn.galdarix.tv.vstoresubclient.component.UserAction;
import cn.galdarix.tv.vstoresubclient.config.ConfigurationFactory;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.config.UserSharedPreferences;
import cn.galdarix.tv.vstoresubclient.receiver.MainPageUpdateReceiver;
import cn.galdarix.tv.vstoresubclient.utils.MD5;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.MethodUtils;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		View.OnFocusChangeListener {

	private Button mBtnRegist;
	private Button mBtnLogin;
	private TextView mBtnFindPas;
	private ImageView mCbRemberPass;
	private EditText mEtPass;
	private AutoCompleteTextViewExt mEtAcc;
	private TextView mTvCheckAcc;
	private TextView mTvCheckPass;

	private LinearLayout mCheckBoxLayout;
	
	private LoginHistorySqliteHelper mHistorySqliteHelper;

	/**
	 * Latest text of the two input fields, kept current by the watchers and read by onClick,
	 * RightAccount and the history record.
	 */
	String msgAccount;
	String msgPass;

	/**
	 * Gates for the login button: isPassFocus turns true only when the account passes validation,
	 * and the password watcher needs both flags set.
	 */
	private boolean isAccFocus = true;
	private boolean isPassFocus = false;
	
	// 从哪个页面跳转进到账号登录
	private String activityFlag = null;
	
	/**
	 * Saved to preferences only after a successful login; the remember layout toggles it together
	 * with mIsClickFlag, which always holds its opposite.
	 */
	private boolean isAutoLogin = true;
	private boolean mIsClickFlag = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_layout);
		// Kept only to pass on to the registration screen in onClick.
		activityFlag = getIntent().getStringExtra("intent_activity_flag");
		
		initViews();
	}

	private void initViews() {

		mBtnRegist = (Button) findViewById(R.id.btn_regist);
		mBtnRegist.setOnClickListener(this);

		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mBtnLogin.setOnClickListener(this);

		mBtnFindPas = (TextView) findViewById(R.id.btn_find_pas);
		mBtnFindPas.setOnClickListener(this);
		mBtnFindPas.setOnFocusChangeListener(this);

		mCheckBoxLayout = (LinearLayout) findViewById(R.id.layout_rember_pass);
		mCheckBoxLayout.setOnClickListener(this);
		mCheckBoxLayout.setOnFocusChangeListener(this);

		mTvCheckAcc = (TextView) findViewById(R.id.tv_warning_acc);
		mTvCheckPass = (TextView) findViewById(R.id.tv_warning_pass);

		mEtAcc = (AutoCompleteTextViewExt) findViewById(R.id.edit_acc);
		mEtAcc.addTextChangedListener(mTextWatcher);
		mEtAcc.setOnFocusChangeListener(this);

		mHistorySqliteHelper = new LoginHistorySqliteHelper(this);
		
		mEtPass = (EditText) findViewById(R.id.edit_pas);
		mEtPass.setOnFocusChangeListener(this);
		mEtPass.addTextChangedListener(mPassWatcher);
		
		// Mail mode takes any text checked as an email; otherwise both fields accept only digits
		// and the account is cut at 11 characters, the length of a mobile number.
		if(ConfigurationFactory.getConfig(getApplicationContext()).isMailRegister()){
			mEtAcc.setHint(getResources().getString(R.string.edit_acc));
			mTvCheckAcc.setText(getResources().getString(R.string.tv_warning_acc_str));
		}else{
			mEtAcc.setHint(getResources().getString(R.string.edit_acc_phone));
			mTvCheckAcc.setText(getResources().getString(R.string.tv_warning_acc_phone_str));
			String digits = "0123456789";
			mEtAcc.setKeyListener(DigitsKeyListener.getInstance(digits));
			mEtPass.setKeyListener(DigitsKeyListener.getInstance(digits));
			mEtAcc.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		}

		mCbRemberPass = (ImageView) findViewById(R.id.check_show_pas);

		// Start state: only the account field, register and find-password can take focus, and the
		// password field, login button and remember layout stay locked until the watchers unlock
		// them.
		mEtPass.setClickable(false);
		mBtnLogin.setClickable(false);
		mBtnLogin.setFocusable(false);
		mEtPass.setFocusable(false);

		mEtAcc.setFocusable(true);
		mEtAcc.setClickable(true);
		mBtnRegist.setFocusable(true);
		mBtnFindPas.setFocusable(true);
		mCbRemberPass.setFocusable(false);
		mCbRemberPass.setClickable(false);
		
		mCheckBoxLayout.setFocusable(false);
		mCheckBoxLayout.setClickable(false);

		// Seeds both values so RightAccount and onClick see strings even if nothing has been typed
		// yet.
		msgAccount = mEtAcc.getText().toString();
		msgPass = mEtPass.getText().toString();

	}
	TextWatcher mTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

		}

		public void beforeTextChanged(CharSequence s, int arg1, int arg2,
									  int arg3) {

		}

		public void afterTextChanged(Editable s) {
			// Each edit revalidates the whole account; an invalid one locks the password field,
			// login button and remember layout again and shows the account warning.
			String inputMail = mEtAcc.getText().toString();
			msgAccount = inputMail;
			if(ConfigurationFactory.getConfig(getApplicationContext()).isMailRegister()){
				//邮箱 matches  正则确认格式
				if (msgAccount != null && inputMail.length() >= 0 && MethodUtils.isEmailValid(inputMail)) {
				   // 邮箱帐号合法
				   RightAccount();
				} else {
					mEtPass.setClickable(false);
					mEtPass.setFocusable(false);
					mEtPass.setFocusableInTouchMode(false);

					mBtnLogin.setFocusable(false);
					mBtnLogin.setClickable(false);

					mCbRemberPass.setFocusable(false);
					mCheckBoxLayout.setFocusable(false);
					mCheckBoxLayout.setClickable(false);

					mTvCheckAcc.setVisibility(View.VISIBLE);
					isAccFocus = true;
					isPassFocus = false;
				}
			}else{
				//手机号 匹配
				boolean isMobile = MethodUtils.isMobile(msgAccount);
				// Example: "13800000000" passing MethodUtils.isMobile calls RightAccount; "1380"
				// fails and relocks the form.
				if (msgAccount != null && msgAccount.length() >= 0 && isMobile) {
					RightAccount();
				} else {
					mEtPass.setClickable(false);
					mEtPass.setFocusable(false);
					mEtPass.setFocusableInTouchMode(false);

					mBtnLogin.setFocusable(false);
					mBtnLogin.setClickable(false);

					mCbRemberPass.setFocusable(false);
					mCheckBoxLayout.setFocusable(false);
					mCheckBoxLayout.setClickable(false);

					mTvCheckAcc.setVisibility(View.VISIBLE);
					isAccFocus = true;
					isPassFocus = false;
				}
			}


		}
	};

	TextWatcher mPassWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		}


		public void beforeTextChanged(CharSequence s, int arg1, int arg2,
									  int arg3) {

		}

		// Unlocks login only for exactly six characters after a valid account. Example: a valid
		// account then "123456" enables the button; "12345" shows the password warning and keeps
		// it locked.
		public void afterTextChanged(Editable s) {
			String inputPass  = mEtPass.getText().toString();
			msgPass = inputPass;
			if (msgPass != null && msgPass.length() == 6 && isPassFocus&& isAccFocus) {
				mEtPass.setFocusable(true);
				mBtnLogin.setFocusable(true);
				mBtnLogin.setClickable(true);
				mCheckBoxLayout.setFocusable(true);
				mCheckBoxLayout.setClickable(true);
				mEtPass.setClickable(true);
				mBtnLogin.setClickable(true);
				isAccFocus = true;
				mTvCheckPass.setVisibility(View.INVISIBLE);
				MLog.e("11", "onTextChanged mEpass+++=");
			} else {
				mTvCheckPass.setVisibility(View.VISIBLE);

				// The fields stay focusable on a bad password so the user can keep editing either
				// one.
				mEtPass.setFocusable(true);
				mEtAcc.setFocusable(true);
				
				mBtnLogin.setClickable(false);
				mBtnLogin.setFocusable(false);
				
				mCheckBoxLayout.setFocusable(false);
				mCheckBoxLayout.setClickable(false);
			}

		}

	};

	private void RightAccount() {
		mTvCheckAcc.setVisibility(View.INVISIBLE);
		// Moves focus back to the account field and opens the password field for input.
		mEtAcc.requestFocusFromTouch();
		mEtAcc.setFocusable(true);
		mEtAcc.setClickable(true);
		mEtPass.setClickable(true);
		mEtPass.setFocusable(true);
		mEtPass.setFocusableInTouchMode(true);
		isPassFocus = true;
		// Covers a password typed before the account became valid, for example an account
		// corrected after "123456" was entered, so login unlocks without editing the password
		// again.
		if (msgPass != null && msgPass.length() == 6 && isPassFocus&& isAccFocus) {
			mEtPass.setFocusable(true);
			mBtnLogin.setFocusable(true);
			mBtnLogin.setClickable(true);
			mCheckBoxLayout.setFocusable(true);
			mCheckBoxLayout.setClickable(true);
			mEtPass.setClickable(true);
			mBtnLogin.setClickable(true);
			isAccFocus = true;
			mTvCheckPass.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_regist) {
			// Registration starts at the EULA screen and closes this one, carrying the original
			// entry flag.
			Intent intent = new Intent(this, EulaActivity.class);
			intent.putExtra("intent_activity_flag", activityFlag);
			startActivity(intent);
			finish();
		} else if (id == R.id.btn_login) {
			// Credentials go into UserMgr before the request, so the success path can read the
			// account back from it.
			UserAction.getInstance().addClickEventToEventHash(UserAction.loginClick);
			UserMgr.getInstance().setAccount(msgAccount);
			UserMgr.getInstance().setPassword(msgPass);
			requestLogin(msgAccount, msgPass);
		} else if (id == R.id.btn_find_pas) {
			// Mail mode and mobile mode open different password recovery screens, and this screen
			// closes either way.
			if(ConfigurationFactory.getConfig(getApplicationContext()).isMailRegister()){
				startActivity(new Intent(this, FindPasswordActivity.class));
				finish();
			}else{
				startActivity(new Intent(this, FindPasWordMobileFragment.class));
				finish();
			}
			UserAction.getInstance().addClickEventToEventHash(UserAction.findpwdClick);
		} else if (id == R.id.layout_rember_pass) {
			// Each click flips the drawable and the auto-login choice; the first click, from the
			// start state, turns auto-login off.
			if (mIsClickFlag) {
				mCbRemberPass
						.setBackgroundResource(R.drawable.mimakuang_sel_39);
				mIsClickFlag = false;
				isAutoLogin = true;
			} else {
				mCbRemberPass.setBackgroundResource(R.drawable.mimakuang_39);
				mIsClickFlag = true;
				isAutoLogin = false;
			}
			// Puts the password cursor at the end of its text.
			mEtPass.setSelection(mEtPass.getText().length());
		}
	}

	// 登录接口
	public void requestLogin(final String account, final String password) {
		// 判断网络
		if (!NetworkUtils.isNetworkOpen(LoginActivity.this)) {
			MLog.e("mylog", "中断网络时,发生异常,没有取到数据");
			showToast(R.string.network_error_str);
			return;
		}
		// Stops here if the activity is already closing, before a dialog or task is created.
		if (isFinishing()) {
			return;
		}
		// Dismissed later only if still showing, on whichever path ends the request.
		final Dialog progressDialog = CustomProgressDialog
				.createDialog(LoginActivity.this);
		AsyncTask<Void, Void, Void> loginTask = new AsyncTask<Void, Void, Void>() {
			NewApiInvoker<LoginRet> apiInvoker = null;

			@Override
			protected Void doInBackground(Void... params) {
				AndroidApiService apiService = AndroidApiService
						.getInstance(getApplicationContext());
				// The account is sent as typed and the password as an MD5 hash of the plain text.
				apiInvoker = apiService
						.login(account, MD5.md5String(password));
				// The network call runs on the worker thread; onPostExecute then reads apiInvoker
				// on the UI thread.
				apiInvoker.invoke();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Success needs the call itself to succeed, a non-null reply, and the reply's own
				// success flag.
				if (apiInvoker.isSuccess() && apiInvoker.getRet() != null
						&& apiInvoker.getRet().isSuccess()) {
					MLog.e("11", "UserMgr.getInstance().getAccount()+apiInvoker.getRet().isSuccess()++"+ UserMgr
							.getInstance().getAccount());
					MLog.e("11", "apiInvoker.getRet().getIsVerify()"+apiInvoker.getRet().getIsVerify());
					MLog.d("mylog", "mesg====" + apiInvoker.getRet().getRetMsg());

					UserSharedPreferences.getInstance().setAutoLogin(
							getApplicationContext(), isAutoLogin);
					// An isVerify of 0 shows a plain success toast, or the server message when
					// there is no nickname; other values greet by nickname, or by account when the
					// nickname is null or empty.
					if (apiInvoker.getRet().getIsVerify() == 0) {
						if (apiInvoker.getRet().getNickname() != null) {
							showToast(R.string.login_success);
						} else {
							showToast(apiInvoker.getRet().getRetMsg());
						}
					} else {
						if (apiInvoker.getRet().getNickname() != null
								&& !apiInvoker.getRet().getNickname()
								.equals("")) {
							showToast(String.format(
									getResources().getString(
											R.string.welcome_come_back_str),
									apiInvoker.getRet().getNickname()));
						} else {
							// Same account that onClick stored in UserMgr just before the request.
							msgAccount = UserMgr.getInstance().getAccount();
							showToast(String.format(
									getResources().getString(
											R.string.welcome_come_back_str),
									msgAccount));
						}
					}
					// UserMgr keeps the plain password, not the hash sent to the server, and the
					// history gets the typed account and password.
					UserMgr.getInstance().setLoginRet(apiInvoker.getRet());
					// 存入设置好的password
					UserMgr.getInstance().setPassword(password);
					// 设置历史记录
					mHistorySqliteHelper.recordHistory(msgAccount, msgPass);
					//登录之后 刷新 用户账号信息
					MainPageUpdateReceiver.sendUpdateUserName(getApplicationContext(),
                            UserMgr.getInstance()
                                    .getConvertNickName());
					// 登录成功
					if(AppDetailFragment.isDownOnly){
						// The flag is cleared so later logins open the account center; result 2
						// tells the calling screen the login succeeded.
						AppDetailFragment.isDownOnly = false;
						//在下载之前返回 登录成功给下载app
						setResult(2);
					}else{
						Intent intent = new Intent(LoginActivity.this,AccountCenterActivity.class);
						startActivity(intent);
					}


					// If the activity is already closing, the dialog and finish steps are skipped.
					if (isFinishing()) {
						return;
					}
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						finish();
				} else {
					// Failure shows the server message if a reply came back, otherwise the network
					// error text.
					if (apiInvoker.getRet() != null) {
						showToast(apiInvoker.getRet().getRetMsg());
					} else {
						showToast(R.string.network_error_str);
					}
				}
				// 销毁progressDialog
				if (!isFinishing()) {
						// Only the failure path reaches this with the activity still open, since
						// the success path has already called finish.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
				}
			}

		};
		loginTask.execute();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId() == R.id.edit_acc) {
			if (hasFocus) {
				v.setBackgroundResource(R.drawable.edit_acc_selected);
			} else {
				v.setBackgroundResource(R.drawable.edit_acc);
			}
		} else if (v.getId() == R.id.edit_pas) {
			if (hasFocus) {
				v.setBackgroundResource(R.drawable.edit_acc_selected);
			} else {
				v.setBackgroundResource(R.drawable.edit_acc);
			}

		} else if (v.getId() == R.id.btn_find_pas) {
			if (hasFocus) {
				v.setBackgroundResource(R.drawable.common_top_select);
			} else {
				v.setBackgroundResource(R.drawable.transparent_shape);
			}
		} else if (v.getId() == R.id.layout_rember_pass) {
			if (hasFocus) {
				v.setBackgroundResource(R.drawable.common_top_select);
			} else {
				v.setBackgroundResource(R.drawable.transparent_shape);
			}
		}
	}

}
