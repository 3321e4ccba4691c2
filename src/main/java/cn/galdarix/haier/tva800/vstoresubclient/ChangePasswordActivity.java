/*
 * Lets the user change the account password in three gated steps. The current-password field is
 * active first. The new-password field unlocks once the current entry has 6 characters and matches
 * the password held by UserMgr, and the confirmation field unlocks once the new entry has 6
 * characters. Three TextWatchers keep the cached strings msgOldPass, msgNewPass and msgInsurePass
 * in step and switch field focusability and the submit button. Submitting sends MD5 hashes of both
 * passwords from a background task; on success it updates UserMgr and the local login history,
 * then closes.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.galdarix.haier.tva800.vstoresubclient.db.LoginHistorySqliteHelper;
import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.NewApiBaseRet;
import cn.galdarix.tv.vstoresubclient.api.NewApiInvoker;
import cn.galdarix.tv.vstoresubclient.component.CustomProgressDialog;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.utils.MD5;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;

public class ChangePasswordActivity extends BaseActivity implements
        View.OnClickListener, View.OnFocusChangeListener {
	private Button mBtnRegistReturn;
	private Button mBtnSubmitModify;

	private EditText mOldPass;
	private EditText mNewPass;
	private EditText mNewInsurePass;
	private CheckBox mCbShowPas;
	private LoginHistorySqliteHelper mHistorySqliteHelper;
	private TextView mTvOldPass;
	private TextView mTvInsurePass;
	private TextView mTvNewPass;
    private Context context;
	

	/**
	 * Cached texts of the three fields, refreshed by the watchers; onClick and the validity checks
	 * read these rather than the EditTexts.
	 */
	String msgOldPass=null;
	String msgNewPass=null ;
	String msgInsurePass=null ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_password);
		mHistorySqliteHelper = new LoginHistorySqliteHelper(this);
		initView();
	}
	
	private void initView() {
		mOldPass = (EditText) findViewById(R.id.edit_pas_now);
		mOldPass.setOnFocusChangeListener(this);
		mOldPass.addTextChangedListener(mTextWatcher);
		
		mNewPass = (EditText) findViewById(R.id.edit_pas_new);
		mNewPass.setOnFocusChangeListener(this);
		
		mNewInsurePass = (EditText) findViewById(R.id.edit_pas_new_insure);
		mNewInsurePass.setOnFocusChangeListener(this);

		mBtnSubmitModify = (Button) findViewById(R.id.btn_regist_sure);
		mBtnSubmitModify.setOnClickListener(this);
		
		mBtnRegistReturn = (Button) findViewById(R.id.btn_regist_cancel);
		mBtnRegistReturn.setOnClickListener(this);
		
		mTvOldPass=(TextView) findViewById(R.id.tv_warning_pass_now);
		mTvInsurePass = (TextView) findViewById(R.id.tv_warning_pass_insure);
		mTvNewPass = (TextView) findViewById(R.id.tv_warning_pass_new);
		
		// Seeds the caches from the fields so the equals calls in the watchers and onClick start
		// from non-null strings.
		msgOldPass =mOldPass.getText().toString();
		msgNewPass =mNewPass.getText().toString();
		msgInsurePass=mNewInsurePass.getText().toString();
		
		// Start state: only the current-password field takes input, and submit stays off until the
		// watchers enable it.
		mOldPass.setFocusable(true);
		mOldPass.setClickable(true);
		mNewPass.setFocusable(false);
		mNewPass.setClickable(false);
		mNewInsurePass.setFocusable(false);
		mNewInsurePass.setClickable(false);
		
		mBtnSubmitModify.setClickable(false);
		mBtnSubmitModify.setFocusable(false);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_regist_cancel:
			finish();
			break;

		case R.id.btn_regist_sure:
            String account = UserMgr.getInstance().getAccount();
			// Using the current password as the new one is refused locally with a toast, and no
			// request is sent.
			if (msgOldPass.equals(msgNewPass)) {
				showToast(R.string.same_password);
			} else {
				requestChangePwd(account,msgOldPass, msgNewPass);
			}
			break;
		default:
			break;
		}
		
	}
	/**
	 * Without network only a toast is shown; otherwise, unless the activity is finishing, the
	 * update runs off the main thread and its outcome is handled in onPostExecute.
	 */
	public void requestChangePwd(final String account,final String oldPassword,final String newPassword) {
		if(!NetworkUtils.isNetworkOpen(getApplicationContext())){
			MLog.e("mylog", "中断网络时,发生异常,没有取到数据");
			showToast(R.string.network_error_str);
		}else if (!isFinishing()) {
			final Dialog progressDialog = CustomProgressDialog.createDialog(this);
			new AsyncTask<Void, Void, Void>() {
				NewApiInvoker<NewApiBaseRet> apiInvoker = null;

				@Override
				protected Void doInBackground(Void... params) {
					AndroidApiService apiService = AndroidApiService.getInstance(getApplicationContext());
					// Both passwords are sent as MD5 hashes; the plain new password stays in the
					// closure for local storage after success.
					apiInvoker = apiService.updatePwd(account,MD5.md5String(oldPassword),MD5.md5String(newPassword));
					apiInvoker.invoke();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Success needs the call itself, a non-null result and a successful result; a
					// non-null failed result shows the server's message, and a missing result is
					// reported as a network error.
					if (apiInvoker.isSuccess() && apiInvoker.getRet() != null && apiInvoker.getRet().isSuccess()) {
						UserMgr.getInstance().setPassword(newPassword);
						// Stores the plain new password in UserMgr, so the watchers' comparison
						// with the stored password uses the new value next time.
						mHistorySqliteHelper.recordHistory(account, newPassword);
						finish();
						showToast(R.string.changepwd_success_str);
					} else if(apiInvoker.getRet()!=null){
						showToast(apiInvoker.getRet().getRetMsg());
					}else{
						showToast(R.string.network_error_str);
					}
					// Dismisses the progress dialog only while the activity is still running and
					// the dialog is showing.
					if(!isFinishing()){
						if(null != progressDialog && progressDialog.isShowing()){
							progressDialog.dismiss();
						}
					}
				}


			}.execute();
		}
	}
	
	// 对输入框的监听。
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

			// Example: with "123456" stored in UserMgr, typing "12345" shows the warning and locks
			// the new field; adding "6" hides the warning, unlocks the new field and attaches
			// mNewWatcher. Nothing changes while UserMgr holds no password.
			msgOldPass =mOldPass.getText().toString();
			if (UserMgr.getInstance().getPassword() != null) {
				if (msgOldPass!= null && msgOldPass.length()==6&&UserMgr.getInstance().getPassword().equals(msgOldPass) ) {
					
					
					
					mNewPass.setFocusable(true);
					mNewPass.setClickable(true);
					mNewPass.setFocusableInTouchMode(true);
					mTvOldPass.setVisibility(View.INVISIBLE);

					mNewPass.addTextChangedListener(mNewWatcher);
					
					// Re-enables submit when the later fields were already valid before the
					// current password was edited back into a match.
					if (mNewInsurePass != null && mNewInsurePass.length()==6
							&& msgInsurePass.equals(msgNewPass)) {
						mBtnSubmitModify.setClickable(true);
						mBtnSubmitModify.setFocusable(true);
						mBtnSubmitModify.setEnabled(true);
					}

				} else {
					mTvOldPass.setVisibility(View.VISIBLE);
					mBtnSubmitModify.setClickable(false);
					mBtnSubmitModify.setFocusable(false);
					mNewPass.setFocusableInTouchMode(false);
					mNewPass.setFocusable(false);
					mNewPass.setClickable(false);
				}
			}
		}
	};
	// 新密码框监听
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

			// Example: a 6-character new entry with a 6-character current entry unlocks the
			// confirmation field; submit also needs the confirmation to equal the new entry and
			// the current entry to still match the stored password.
			if (mNewPass != null&& mNewPass.length()==6&&msgOldPass.length()==6) {
				
				mNewInsurePass.setFocusable(true);
				mNewInsurePass.setClickable(true);
				mNewInsurePass.setFocusableInTouchMode(true);
				mNewInsurePass.addTextChangedListener(mInsureWatcher);
				mTvNewPass.setVisibility(View.INVISIBLE);
				if (mNewInsurePass != null && mNewInsurePass.length()==6 && msgInsurePass.equals(msgNewPass)&&msgOldPass!=null&&msgOldPass.length()==6&&UserMgr.getInstance().getPassword().equals(msgOldPass)) {
					mBtnSubmitModify.setClickable(true);
					mBtnSubmitModify.setFocusable(true);
					mBtnSubmitModify.setEnabled(true);
					mTvInsurePass.setVisibility(View.INVISIBLE);
					
				} 
				
			} else {
				MLog.e("11", "ChangePasswordActivity++++++new wrong ");
				mTvNewPass.setVisibility(View.VISIBLE);
				
				// Any other length re-locks the confirmation field and submit and shows the
				// new-password warning.
				mNewInsurePass.setFocusable(false);
				mNewInsurePass.setClickable(false);
				mNewInsurePass.setFocusableInTouchMode(false);
				mBtnSubmitModify.setClickable(false);
				mBtnSubmitModify.setFocusable(false);
				
			}
		}

    };
    
    TextWatcher mInsureWatcher=new TextWatcher() {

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

			// Submit is enabled only for a 6-character confirmation equal to the new entry
			// together with a current entry equal to the stored password, checked again on every
			// edit of this field.
			if (mNewInsurePass != null && mNewInsurePass.length()==6 && msgInsurePass.equals(msgNewPass) && msgOldPass.equals(UserMgr.getInstance().getPassword())) {
				mBtnSubmitModify.setClickable(true);
				mBtnSubmitModify.setFocusable(true);
				mBtnSubmitModify.setEnabled(true);
				mTvInsurePass.setVisibility(View.INVISIBLE);
			} else {
				MLog.e("11", "ChangePasswordActivity++++++new wrong ");
				mTvInsurePass.setVisibility(View.VISIBLE);
				mBtnSubmitModify.setEnabled(false);
				mBtnSubmitModify.setClickable(false);
				mBtnSubmitModify.setFocusable(false);
				
			}

		}

	};
	
	
	
	/**
	 * Each of the three fields switches to the selected background while focused and back when
	 * focus leaves; all three use the same two drawables.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId() == R.id.edit_pas_now) {
			if (hasFocus) {
				v.setBackgroundResource(R.drawable.edit_acc_selected);
			} else {
				v.setBackgroundResource(R.drawable.edit_acc);
			}
		} else if (v.getId() == R.id.edit_pas_new) {
			if (hasFocus) {
				v.setBackgroundResource(R.drawable.edit_acc_selected);
			} else {
				v.setBackgroundResource(R.drawable.edit_acc);
			}
		} else if (v.getId() == R.id.edit_pas_new_insure) {
			if (hasFocus) {
				v.setBackgroundResource(R.drawable.edit_acc_selected);
			} else {
				v.setBackgroundResource(R.drawable.edit_acc);
			}
		} 
	}
}
