/*
 * Collects an e-mail style account and a six-character password, and unlocks the password field,
 * register button and remember-password row only as the two text watchers accept the input. The
 * watchers share the flags isAccFocus and isPassFocus and the cached strings msgAccount and
 * msgPass, so a password only counts once the account has matched. Pressing register sends the
 * account and an MD5 digest of the password on a background task. On success, the result thread
 * saves the auto-login choice, the login history and the UserMgr session, opens the account center
 * and closes this screen. Cancel and the back key both return to LoginActivity.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galdarix.haier.tva800.vstoresubclient.db.LoginHistorySqliteHelper;
import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.LoginRet;
import cn.galdarix.tv.vstoresubclient.api.NewApiBaseRet;
import cn.galdarix.tv.vstoresubclient.api.NewApiInvoker;
import cn.galdarix.tv.vstoresubclient.component.CustomProgressDialog;
import cn.galdarix.tv.vstoresubclient.component.UserAction;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.config.UserSharedPreferences;
import cn.galdarix.tv.vstoresubclient.receiver.MainPageUpdateReceiver;
import cn.galdarix.tv.vstoresubclient.utils.MD5;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;
import cn.galdarix.tv.vstoresubclient.utils.ToastUtils;

public class RegisterActivity extends BaseActivity implements View.OnClickListener,
        View.OnFocusChangeListener {
    private Button mBtnRegist;
    private Button mBtnRegistCancel;
    private EditText mEditPas;
    private EditText mEtacc;
    private ImageView mCbRemberPass;
    private TextView mTvCheckAcc;
    private TextView mTvCheckPass;
    private LoginHistorySqliteHelper mHistorySqliteHelper;
    /**
     * Saved as the auto-login preference after a successful registration; starts true and is
     * flipped by the remember-password row in onClick.
     */
    private boolean isAutoLogin = true;
    /**
     * Both watchers require this to be true; the class only ever sets it to true, including
     * whenever the account fails validation.
     */
    private boolean isAccFocus = true;
    /**
     * Set true once the account matches the pattern and false when it stops matching; the password
     * watcher accepts a password only while it is true.
     */
    private boolean isPassFocus = false;
    private Context context;
    /**
     * Null unless the launching intent carried the flag extra.
     */
    private String activityFlag = null;
    // 用来储存Checkbox的状态
    private boolean mIsClickFlag = false;
    private LinearLayout mCheckBoxLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request above must come before this call, because Android does not accept
        // window feature requests once content has been set.
        setContentView(R.layout.regist_layout);
        initView();
        // 获取上一个activity标志（如果是从AppDetailActivity跳转过来注册的时候则会传入该标志）
        activityFlag = getIntent().getStringExtra("intent_activity_flag");
    }

    /**
     * 初始化
     */
    private void initView() {
        mHistorySqliteHelper = new LoginHistorySqliteHelper(this);
        mBtnRegist = (Button) findViewById(R.id.btn_regist_sure);
        mBtnRegist.setOnClickListener(this);
        mBtnRegistCancel = (Button) findViewById(R.id.btn_regist_cancel);
        mBtnRegistCancel.setOnClickListener(this);
        mEtacc = (EditText) findViewById(R.id.edit_acc);
        mEtacc.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEtacc.setOnFocusChangeListener(this);
        mEtacc.addTextChangedListener(mTextWatcher);
        mEditPas = (EditText) findViewById(R.id.edit_pas);
        mEditPas.setOnFocusChangeListener(this);
        mEditPas.addTextChangedListener(mPassWatcher);
        mCheckBoxLayout = (LinearLayout) findViewById(R.id.layout_rember_pass);
        mCheckBoxLayout.setOnClickListener(this);
        mCheckBoxLayout.setOnFocusChangeListener(this);
        mTvCheckAcc = (TextView) findViewById(R.id.tv_warning_acc);
        mTvCheckPass = (TextView) findViewById(R.id.tv_warning_pass);
        mCbRemberPass = (ImageView) findViewById(R.id.check_show_pas);
        // Seeds the cached copies; the watchers refresh them on each edit, and onClick and
        // onPostExecute read these copies rather than the fields.
        msgAccount = mEtacc.getText().toString();
        msgPass = mEditPas.getText().toString();
        // Starting state: only the account field and the cancel button take focus, while the
        // password field, register button and remember-password row stay locked until the watchers
        // accept the input.
        mEtacc.setFocusable(true);
        mEtacc.setClickable(true);
        mEditPas.setFocusable(false);
        mEditPas.setClickable(false);
        mBtnRegist.setFocusable(false);
        mBtnRegist.setClickable(false);
        mBtnRegistCancel.setClickable(true);
        mBtnRegistCancel.setFocusable(true);
        mEtacc.requestFocus();
        mEtacc.setEnabled(true);
        mEtacc.requestFocusFromTouch();
        mCheckBoxLayout.setFocusable(false);
        mCheckBoxLayout.setClickable(false);
    }

    /**
     * Latest text of the account and password fields, used for the request, the login history and
     * UserMgr.
     */
    String msgAccount;
    String msgPass;
    TextWatcher mTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        public void afterTextChanged(Editable s) {
            msgAccount = mEtacc.getText().toString();
            if (msgAccount != null && msgAccount.length() >= 0
                    && msgAccount.length() <= 50
                    && msgAccount.matches("[a-zA-Z0-9._-]+@[a-z0-9._-]+\\.+[a-z]+")
                    && isAccFocus) {
                mTvCheckAcc.setVisibility(View.INVISIBLE);
                // 如果输入正确，账号编辑框保持焦点
                mEtacc.requestFocus();
                mEtacc.setEnabled(true);
                mEtacc.requestFocusFromTouch();
                mEtacc.setClickable(true);
                mEtacc.setFocusable(true);
                // 让密码输入框设定点击、焦点
                mEditPas.setFocusable(true);
                mEditPas.setClickable(true);
                mEditPas.setFocusableInTouchMode(true);
                isPassFocus = true;
                // A valid six-character password may already be typed, and the password watcher
                // only reruns on password edits, so registration is unlocked here as well.
                if (mEditPas.length() == 6) {
                    mBtnRegist.setFocusable(true);
                    mBtnRegist.setClickable(true);
                    mCheckBoxLayout.setFocusable(true);
                    mCheckBoxLayout.setClickable(true);
                }
            } else {
                // The password text is kept, but isPassFocus is cleared, so later password edits
                // are rejected until the account matches again.
                mTvCheckAcc.setVisibility(View.VISIBLE);
                isAccFocus = true;
                isPassFocus = false;
                // 其余都不让点击、不让焦点
                mEditPas.setFocusableInTouchMode(false);
                mCheckBoxLayout.setFocusable(false);
                mCheckBoxLayout.setClickable(false);
                mBtnRegist.setFocusable(false);
                mBtnRegist.setClickable(false);
            }
        }
    };

    TextWatcher mPassWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        // Accepts exactly six characters; for example, five or seven characters show the warning
        // and lock the register button and the remember-password row. It also needs isPassFocus,
        // so a password typed while the account is invalid is rejected.
        public void afterTextChanged(Editable s) {
            msgPass = mEditPas.getText().toString();
            if (msgPass != null && msgPass.length() == 6 && isPassFocus
                    && isAccFocus) {
                mEditPas.setFocusable(true);
                mEditPas.setFocusableInTouchMode(true);
                mEditPas.setClickable(true);
                mBtnRegist.setFocusable(true);
                mBtnRegist.setClickable(true);
                mCheckBoxLayout.setFocusable(true);
                mCheckBoxLayout.setClickable(true);
                isAccFocus = true;
                mTvCheckPass.setVisibility(View.INVISIBLE);
            } else {
                mTvCheckPass.setVisibility(View.VISIBLE);
                // 其余都不让点击、不让焦点
                mEditPas.setFocusable(true);
                mEtacc.setFocusable(true);
                mBtnRegist.setFocusable(false);
                mBtnRegist.setClickable(false);
                mCheckBoxLayout.setClickable(false);
                mCheckBoxLayout.setFocusable(false);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_regist_cancel:
                // 返回登录界面并且取消Actitivy堆栈中置顶的RegistActitivty
                Intent intent = new Intent(getApplicationContext(),
                        LoginActivity.class);
                // Opens LoginActivity explicitly and then finishes, so this screen does not stay
                // in the back stack.
                startActivity(intent);
                finish();
                break;
            case R.id.btn_regist_sure:
                // Sends the cached strings; the register button only becomes clickable after both
                // watchers have accepted them.
                requestRegister(msgAccount, msgPass);
                // 添加统计
                UserAction.getInstance().addClickEventToEventHash(UserAction.registerClick);
                break;
            case R.id.layout_rember_pass:
                // 记住密码
                if (mIsClickFlag) {
                    MLog.d("11", "mIsClickFlag++" + "mCbRemberPass++++"
                            + mIsClickFlag);
                    mCbRemberPass
                            .setBackgroundResource(R.drawable.mimakuang_sel_39);
                    isAutoLogin = true;
                    mIsClickFlag = false;
                } else {
                    MLog.d("11", "mIsClickFlag++" + "mCbRemberPass++  else++"
                            + mIsClickFlag);
                    mCbRemberPass.setBackgroundResource(R.drawable.mimakuang_39);
                    mIsClickFlag = true;
                    isAutoLogin = false;
                }
                // Puts the password cursor back at the end of the text after the toggle.
                mEditPas.setSelection(mEditPas.getText().length());
                break;
            default:
                break;
        }
    }

    /**
     * 
     * @category 注册会员，更新界面数据
     * @param account
     * @param password
     */
    public void requestRegister(final String account, final String password) {
        // 检测无网络
        if (!NetworkUtils.isNetworkOpen(this)) {
            // Without a network nothing is sent, and the log line and toast are the only result.
            MLog.e("mylog", "\u4E2D\u65AD\u7F51\u7EDC\u65F6,"
                    + "\u53D1\u751F\u5F02\u5E38,"
                    + "\u6CA1\u6709\u53D6\u5230\u6570\u636E");
            showToast(R.string.network_error_str);
        } else if (!isFinishing()) {
            // Created before the task, so onPostExecute can close it on each outcome it handles.
            final Dialog progressDialog = CustomProgressDialog
                    .createDialog(this);
            new AsyncTask<Void, Void, Void>() {
                NewApiInvoker<NewApiBaseRet> apiInvoker = null;

                // Runs off the main thread; invoke performs the blocking call, and its outcome
                // stays in apiInvoker for onPostExecute to read.
                protected Void doInBackground(Void... params) {
                    AndroidApiService apiService = AndroidApiService
                            .getInstance(getApplicationContext());
                    apiInvoker = apiService.register(account,
                            MD5.md5String(password));
                    apiInvoker.invoke();
                    return null;
                }

                @SuppressLint("NewApi")
                @Override
                protected void onPostExecute(Void result) {
                    // Skipped when the activity is finishing or the task was cancelled, so no UI
                    // is touched after the user has left.
                    if (!isFinishing() && !isCancelled()) {
                        // Success needs both the call and the server result to report success. A
                        // failed result shows its server message, and no result at all shows the
                        // network error toast.
                        if (apiInvoker.isSuccess() && apiInvoker.getRet() != null
                                && apiInvoker.getRet().isSuccess()) {
                            // The order matters: the UserMgr account and LoginRet are set before
                            // sendUpdateUserName, which reads the converted nickname from UserMgr.
                            UserSharedPreferences
                                    .getInstance()
                                    .setAutoLogin(
                                            getApplicationContext(),
                                            isAutoLogin);
                            mHistorySqliteHelper.recordHistory(
                                    msgAccount, msgPass);
                            ToastUtils.show(RegisterActivity.this, getResources().getString(
                                    R.string.register_success_info_str,
                                    msgAccount));
                            // 把用户信息保存到UserMgr中
                            UserMgr.getInstance().setAccount(msgAccount);
                            // 邮箱注册的返回没有用户编号, 以账号为编号
                            LoginRet login = new LoginRet();
                            login.setUserid(msgAccount);
                            UserMgr.getInstance().setLoginRet(login);
                            UserMgr.getInstance().setLogin(true);
                            MainPageUpdateReceiver.sendUpdateUserName(getApplicationContext(),
                                    UserMgr.getInstance().getConvertNickName());
                            UserMgr.getInstance().setPassword(msgPass);
                            // 注册成功，跳转到我的账户界面
                            Intent intent = new Intent(
                                    RegisterActivity.this,
                                    AccountCenterActivity.class);
                            startActivity(intent);
                            // Only a registration opened from the app detail screen sends the
                            // register_success_action broadcast.
                            if ("AppDetailActivity"
                                    .equals(activityFlag)) {
                                // 给要下载注册的广播
                                MLog.d("mylog", "发送下载广播");
                                Intent regisBroadcastIntent = new Intent(
                                        "register_success_action");
                                sendBroadcast(regisBroadcastIntent);
                            }
                            MLog.d("mylog", "注册成功"
                                    + "acitivityFlag:" + activityFlag);
                            if (progressDialog != null
                                    && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Closing after AccountCenterActivity starts means back from there
                            // does not return to registration.
                            finish();
                        } else if (apiInvoker.getRet() != null) {
                            showToast(apiInvoker.getRet().getRetMsg());
                        } else {
                            showToast(R.string.network_error_str);
                        }
                        // Closes the dialog for the failure outcomes; after success it is already
                        // dismissed, and the isShowing check prevents a second dismiss.
                        if (progressDialog != null
                                && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }.execute();
        }
    }

    // 获取焦点改变背景
    public void onFocusChange(View v, boolean hasFocus) {
        // Both edit fields share one pair of backgrounds, while the remember-password row uses its
        // own highlight and a transparent shape when unfocused.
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
        } else if (v.getId() == R.id.layout_rember_pass) {
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.common_top_select);
            } else {
                v.setBackgroundResource(R.drawable.transparent_shape);
            }
        }
    }

    // 监听返回键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // 当按back返回按钮时，跳转到LoginActivity
            case KeyEvent.KEYCODE_BACK:
                // Acts only on ACTION_DOWN, opening LoginActivity and finishing; every key event
                // is still passed on to the superclass afterwards.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    break;
                Intent intent = new Intent(getApplicationContext(),
                        LoginActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
