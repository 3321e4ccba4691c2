/*
 * Runs password recovery by email. A TextWatcher checks each edit of the account field against an
 * email pattern and makes the submit button clickable and focusable only when it matches. Submit
 * sends the captured address to the server's find-password call in an AsyncTask; on success a
 * message naming the address is shown and the user returns to LoginActivity. The cancel button and
 * the back key also return there, and a focus listener swaps the input's background drawable.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.NewApiBaseRet;
import cn.galdarix.tv.vstoresubclient.api.NewApiInvoker;
import cn.galdarix.tv.vstoresubclient.component.AutoCompleteTextViewExt;
import cn.galdarix.tv.vstoresubclient.component.CustomProgressDialog;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;

public class FindPasswordActivity extends BaseActivity implements
		View.OnClickListener, View.OnFocusChangeListener {

	private Button mBtnFind;

	private AutoCompleteTextViewExt mEtAcc;

	private TextView mTvCheckAcc;


	private ImageView mIvTip;
	/**
	 * Updated on every edit by mTextWatcher; it is the value sent on submit and inserted into the
	 * success message.
	 */
	String msgAccount;

	private Context context;
	TextWatcher mTextWatcher = new TextWatcher() {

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

			msgAccount = mEtAcc.getText().toString();
			if (msgAccount != null
					&& msgAccount.length() >= 0
					&& msgAccount
							.matches("[a-zA-Z0-9._-]+@[a-z0-9._-]+\\.+[a-z]+")) {
				mTvCheckAcc.setVisibility(View.INVISIBLE);
				mEtAcc.setFocusable(true);
				mBtnFind.setClickable(true);
				mBtnFind.setFocusable(true);

			} else {
				mTvCheckAcc.setVisibility(View.VISIBLE);
				mBtnFind.setClickable(false);
				mBtnFind.setFocusable(false);
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.find_password);
		initView();
	}

	private void initView() {
		findViewById(R.id.btn_regist_cancel).setOnClickListener(this); // 取消
		mBtnFind = (Button) findViewById(R.id.btn_regist_sure);
		mBtnFind.setOnClickListener(this);
		// The submit button starts unfocusable and unclickable until the watcher sees a matching
		// address.
		mBtnFind.setFocusable(false);
		mBtnFind.setClickable(false);
		mTvCheckAcc = (TextView) findViewById(R.id.tv_warning_acc);
		
		mEtAcc = (AutoCompleteTextViewExt) findViewById(R.id.edit_acc);
		// Sets the email input type for the account field's keyboard.
		mEtAcc.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		mEtAcc.setOnFocusChangeListener(this);
		mEtAcc.addTextChangedListener(mTextWatcher);
		mEtAcc.setFocusable(true);
		mEtAcc.setClickable(true);
		
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btn_regist_cancel) {
			startActivity(new Intent(FindPasswordActivity.this, LoginActivity.class));
			finish();
		} else if (viewId == R.id.btn_regist_sure) { // 重新设置密码
			MLog.e("11","findpassWord+msgAccount+++" + msgAccount);
			// Sends the last value the watcher stored, which the regex has accepted whenever the
			// button is clickable.
			requestFindPwd(msgAccount);
		}

	}

	public void requestFindPwd(final String account) {
		// 获取网络是否连接
		if (!NetworkUtils.isNetworkOpen(this)) {
			MLog.e("mylog", "中断网络时,发生异常,没有取到数据");
			showToast(R.string.network_error_str);
		} else {
			// Stops before creating a dialog or starting a request when the activity is already
			// finishing.
			if (isFinishing()) {
				return;
			}
			final Dialog progressDialog = CustomProgressDialog
					.createDialog(this);
			new AsyncTask<Void, Void, Void>() {
				NewApiInvoker<NewApiBaseRet> apiInvoker = null;

				@Override
				protected Void doInBackground(Void... params) {

					AndroidApiService apiService = AndroidApiService
							.getInstance(getApplicationContext());
					apiInvoker = apiService.findPwd(account);
					apiInvoker.invoke();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (apiInvoker.isSuccess() && apiInvoker.getRet() != null
							&& apiInvoker.getRet().isSuccess()) {
						// Reads msgAccount at completion time, so the message shows the field's
						// current contents.
						showToast(String.format(getResources().getString(
								R.string.find_psd_success_info_str), msgAccount));
						startActivity(new Intent(
								FindPasswordActivity.this,
								LoginActivity.class));
						finish();
					} else {
						if (apiInvoker.getRet() != null) {
							showToast(apiInvoker.getRet().getRetMsg());
						} else {
							showToast(R.string.request_fail_str);
						}
					}
					// The dialog is dismissed after the outcome is handled, and only while the
					// activity is not finishing and the dialog is still showing.
					if (!isFinishing() && progressDialog != null
							&& progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}.execute();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only the account field swaps between its selected and normal background drawables.
		if (v.getId() == R.id.edit_acc) {
			if (hasFocus) {
				v.setBackgroundResource(R.drawable.edit_acc_selected);
			} else {
				v.setBackgroundResource(R.drawable.edit_acc);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key-down opens LoginActivity and finishes this screen, and the key is still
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
