/*
 * Drives a phone-number sign-up screen: three text watchers enable the code field, password field,
 * send-code button and submit button step by step as the account, code and password reach their
 * required lengths. Tapping send-code checks the network, requests a verification code on a
 * background AsyncTask, and on success starts a countdown whose Handler messages relabel and later
 * re-enable the button. Tapping submit runs a second background task that registers with the MD5
 * hash of the password. On success it saves auto-login, login history and the current user,
 * notifies the main page, opens the account center and finishes. Cancel or Back returns to the
 * login screen.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.TextView;

import cn.galdarix.haier.tva800.vstoresubclient.db.LoginHistorySqliteHelper;
import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.LoginRet;
import cn.galdarix.tv.vstoresubclient.api.NewApiBaseRet;
import cn.galdarix.tv.vstoresubclient.api.NewApiInvoker;
import cn.galdarix.tv.vstoresubclient.api.RegisterRet;
import cn.galdarix.tv.vstoresubclient.component.CustomProgressDialog;
import cn.galdarix.tv.vstoresubclient.component.UserAction;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.config.UserSharedPreferences;
import cn.galdarix.tv.vstoresubclient.receiver.MainPageUpdateReceiver;
import cn.galdarix.tv.vstoresubclient.utils.MD5;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.MethodUtils;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;
import cn.galdarix.tv.vstoresubclient.utils.TimerDown;
import cn.galdarix.tv.vstoresubclient.utils.ToastUtils;

/**
 * 这个类用来处理手机注册，
 */
public class RegistMobileFragment extends BaseActivity implements View.OnClickListener, FrameEventCallback.OnKeyDown {
    private Context context;
    private EditText accountEt;
    private EditText verificationEt;
    private EditText registPas;
    private Button sendVerBtn;
    private Button submitBtn;
    private Button cancelBtn;
    private LoginHistorySqliteHelper mHistorySqliteHelper;
    /**
     * Snapshot of the account text, taken in onClick when a button is tapped and passed on to the
     * request methods; the code and password strings below work the same way.
     */
    private String accountEtStr;
    private String tempaccountEtStr1;
    private String verificationEtStr;
    private String passwordStr;
    /**
     * Countdown started after a code is sent successfully; it is null until then, so each cancel
     * call checks for null first.
     */
    private TimerDown timer;
    /**
     * Always true in this class; it is written to the shared preferences after a successful
     * registration.
     */
    private boolean isAutoLogin = true;
    /**
     * Caller tag read from the intent extra intent_activity_flag; when it equals
     * AppDetailActivity, a register_success_action broadcast is sent after registration.
     */
    private String activityFlag = null;

    //添加监听
    TextWatcher accountWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {

            // For example, typing the eleventh digit of a valid mobile while code and password are
            // empty turns on the code field and send button, and leaves the password field and
            // submit off.
            if (accountEt.getText().length() >= 11 && MethodUtils.isMobile(accountEt.getText().toString())) {
                accountEt.requestFocus();
                verificationEt.setEnabled(true);
                registPas.setEnabled(false);
                sendVerBtn.setEnabled(true);
                submitBtn.setEnabled(false);
                if (verificationEt.getText().toString() != null && verificationEt.getText().length() == 6 && registPas.getText().toString() != null && registPas.getText().length() == 6) {
                    accountEt.setEnabled(true);
                    verificationEt.setEnabled(true);
                    registPas.setEnabled(true);
                    sendVerBtn.setEnabled(true);
                    submitBtn.setEnabled(true);
                }
            } else {
                accountEt.requestFocus();
                verificationEt.setEnabled(false);
                registPas.setEnabled(false);
                sendVerBtn.setEnabled(false);
                submitBtn.setEnabled(false);
            }
        }
    };

    /**
     * Unlocks the password field only when the account is exactly 11 characters and the code is
     * exactly 6; submit also needs a 6-character password. Otherwise the password field and submit
     * are turned off, while the account field, code field and send button stay enabled.
     */
    TextWatcher verificationWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
            if (accountEt.getText().length() == 11 && null != verificationEt.getText().toString() && verificationEt.getText().length() == 6) {
                accountEt.setEnabled(true);
                verificationEt.setEnabled(true);
                registPas.setEnabled(true);
                sendVerBtn.setEnabled(true);
                submitBtn.setEnabled(false);
                if (registPas.getText().toString() != null && registPas.getText().length() == 6) {
                    accountEt.setEnabled(true);
                    verificationEt.setEnabled(true);
                    registPas.setEnabled(true);
                    sendVerBtn.setEnabled(true);
                    submitBtn.setEnabled(true);
                }
            } else {
                accountEt.setEnabled(true);
                verificationEt.setEnabled(true);
                registPas.setEnabled(false);
                sendVerBtn.setEnabled(true);
                submitBtn.setEnabled(false);
            }
        }
    };

    /**
     * Only the password length decides submit here: exactly 6 characters enables it and any other
     * length disables it, while all other controls are left enabled. Account and code are not
     * rechecked in this watcher.
     */
    TextWatcher passWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
            if (registPas.getText().toString() != null && registPas.getText().length() == 6) {
                accountEt.setEnabled(true);
                verificationEt.setEnabled(true);
                registPas.setEnabled(true);
                sendVerBtn.setEnabled(true);
                submitBtn.setEnabled(true);
            } else {
                accountEt.setEnabled(true);
                verificationEt.setEnabled(true);
                registPas.setEnabled(true);
                sendVerBtn.setEnabled(true);
                submitBtn.setEnabled(false);
            }
        }
    };

    /**
     * Inflates the layout, wires the three buttons to onClick and the three fields to their
     * watchers, then sets a starting state in which only the account field is usable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_mobile_layout);

        Intent intent = getIntent();
        // May be null when the caller sets no extra; the later "AppDetailActivity".equals check
        // then simply skips the broadcast.
        activityFlag = intent.getStringExtra("intent_activity_flag");

        mHistorySqliteHelper = new LoginHistorySqliteHelper(this);
        //发送验证码
        sendVerBtn = (Button) findViewById(R.id.send_code_btn);
        accountEt = (EditText) findViewById(R.id.edit_acc);
        verificationEt = (EditText) findViewById(R.id.edit_regist_verfy);
        registPas = (EditText) findViewById(R.id.edit_pas);
        sendVerBtn.setOnClickListener(this);
        //注册
        submitBtn = (Button) findViewById(R.id.btn_regist_sure);
        submitBtn.setOnClickListener(this);
        //取消
        cancelBtn = (Button) findViewById(R.id.btn_regist_cancel);
        cancelBtn.setOnClickListener(this);
        // The watchers are attached before the setEnabled calls below; those calls change no text,
        // so no watcher fires during setup.
        accountEt.addTextChangedListener(accountWatcher);
        verificationEt.addTextChangedListener(verificationWatcher);
        registPas.addTextChangedListener(passWatcher);
        TextView warningView = (TextView) findViewById(R.id.tv_warning_acc);
        warningView.setText(getResources().getString(R.string.tv_warning_acc_phone_str));
        accountEt.requestFocus();
        // This is the same state the account watcher produces for an invalid number, so the form
        // starts out consistent with the watcher rules.
        verificationEt.setEnabled(false);
        registPas.setEnabled(false);
        sendVerBtn.setEnabled(false);
        submitBtn.setEnabled(false);
    }

    /**
     * Dispatches by view id. The three checks are separate ifs, but a view has one id, so at most
     * one branch runs.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.send_code_btn) {
            accountEtStr = accountEt.getText().toString();
            MLog.e("11", "send code btn  click!**************" + accountEtStr);

            // The number is checked again at tap time, so an empty or non-mobile value gets a
            // toast instead of a request.
            if (!"".equals(accountEtStr) && MethodUtils.isMobile(accountEtStr)) {
                MLog.e("11", "send code btn  click!****accountEtStr有内容**********");
                sendVerifyCode(accountEtStr);
            } else {
                //用户还没输入帐号，请先输入帐号
                ToastUtils.show(this, R.string.waring_mobile_str);
            }
        }
        if (id == R.id.btn_regist_sure) {
            accountEtStr = accountEt.getText().toString();
            verificationEtStr = verificationEt.getText().toString();
            passwordStr = registPas.getText().toString();
            MLog.e("11", "regist  click!**************" + accountEtStr + "****verificationEtStr:" + verificationEtStr);
            //用户没有输入帐号密码
            if ("".equals(accountEtStr) || accountEtStr == null || "".equals(verificationEtStr) || verificationEtStr == null
                    || "".equals(passwordStr) || passwordStr == null) {
                ToastUtils.show(this, R.string.enter_acc_or_pass);
            } else {
                requestRegister(accountEtStr, passwordStr, verificationEtStr);
            }
            // The click is recorded and the countdown is cancelled whether or not the request was
            // sent.
            UserAction.getInstance().addClickEventToEventHash(UserAction.registerClick);
            if (timer != null) {
                timer.cancel();
            }
        }
        // Returns to the login screen and finishes this one, also stopping any countdown.
        if (id == R.id.btn_regist_cancel) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * Asks the server for a verification code for the given number. The network check runs first
     * on the UI thread and returns early with a toast. The request itself runs in doInBackground,
     * and the result is read in onPostExecute back on the UI thread.
     */
    private void sendVerifyCode(final String accountEtStr) {
        if (!NetworkUtils.isNetworkOpen(RegistMobileFragment.this)) {
            MLog.e("mylog", "中断网络时,发生异常,没有取到数据");
            ToastUtils.show(this, R.string.network_error_str);
            return;
        }
        // The progress dialog is dismissed in onPostExecute on both outcomes, provided the
        // activity is not finishing.
        final Dialog progressDialog = CustomProgressDialog.createDialog(this);
        AsyncTask<Void, Void, Void> gettingCodeTask = new AsyncTask<Void, Void, Void>() {

            // Assigned in doInBackground and read in onPostExecute; AsyncTask runs the two in that
            // order, so the invoker is set before it is read.
            NewApiInvoker<NewApiBaseRet> apiInvoker = null;

            @Override
            protected Void doInBackground(Void... params) {
                AndroidApiService apiService = AndroidApiService.getInstance(getApplicationContext());
                MLog.e("11", "手机号码accountEtStr:::" + accountEtStr);
                apiInvoker = apiService.getVeryCode(accountEtStr);
                apiInvoker.invoke();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Skips all UI work once the activity is finishing, since the task can complete
                // after the user has left.
                if (RegistMobileFragment.this != null && !RegistMobileFragment.this.isFinishing()) {
                    MLog.e("11", "注册获取验证码---");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Success needs all three conditions: the call itself succeeded, a parsed
                    // result exists, and that result's own success flag is set. Only then is the
                    // server message shown and the countdown started.
                    if (apiInvoker.isSuccess() && apiInvoker.getRet() != null && apiInvoker.getRet().isSuccess()) {
                        MLog.e("11", "注册获取验证码---111");
                        ToastUtils.show(RegistMobileFragment.this, apiInvoker.getRet().getRetMsg());
                        startTimerDown();
                    } else {
                        MLog.e("11", "apiInvoker.getRet().getRetMsg() ==");

                        // A parsed result shows its server message; with no result, a generic
                        // failure string resource is shown.
                        if (apiInvoker.getRet() != null) {
                            ToastUtils.show(RegistMobileFragment.this, apiInvoker.getRet().getRetMsg());
                        } else {
                            ToastUtils.show(RegistMobileFragment.this, R.string.find_password_fail);
                        }
                    }
                }

            }
        };
        gettingCodeTask.execute();
    }


    /**
     * 开启定时线程
     */
    private void startTimerDown() {
        // Blocks the send button three ways (enabled, focusable, clickable) so it cannot be
        // focused or pressed by key or touch while counting down. The handler's finish message
        // restores all three.
        sendVerBtn.setEnabled(false);
        sendVerBtn.setFocusable(false);
        sendVerBtn.setClickable(false);
        // A new TimerDown replaces any earlier one held in the field, and it reports back through
        // timerHandler.
        timer = new TimerDown(timerHandler);
        timer.start();
    }

    /**
     * 定时
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (RegistMobileFragment.this != null && !isFinishing()) {
                switch (msg.what) {
                    case TimerDown.DOWN_PROGRESS_MSG:
                        sendVerBtn.setText(getString(R.string.down_timer, msg.arg1));
                        break;
                    case TimerDown.DOWN_OVER_MSG:
                        sendVerBtn.setText(getString(R.string.send_verification_code_again));
                        sendVerBtn.setEnabled(true);
                        sendVerBtn.setFocusable(true);
                        sendVerBtn.setClickable(true);
                        break;

                }
            }
        }
    };

    /**
     * 请求注册
     *
     * @param account
     * @param password
     * @param veryCode
     */
    public void requestRegister(final String account, final String password, final String veryCode) {
        // Follows the same pattern as sendVerifyCode: a network check, a progress dialog, the
        // background call, then UI handling in onPostExecute.
        if (!NetworkUtils.isNetworkOpen(RegistMobileFragment.this)) {
            MLog.e("mylog", "中断网络时,发生异常,没有取到数据");
            ToastUtils.show(this, R.string.network_error_str);
            return;
        }
        final Dialog progressDialog = CustomProgressDialog.createDialog(this);
        AsyncTask<Void, Void, Void> registTask = new AsyncTask<Void, Void, Void>() {

            NewApiInvoker<RegisterRet> apiInvoker = null;

            @Override
            protected Void doInBackground(Void... params) {
                AndroidApiService apiService = AndroidApiService.getInstance(getApplicationContext());

                // Only the MD5 hash from MD5.md5String goes to the server. The plain password is
                // kept for the history record and for UserMgr after success.
                apiInvoker = apiService.register(account, MD5.md5String(password), veryCode);
                apiInvoker.invoke();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (RegistMobileFragment.this != null && !RegistMobileFragment.this.isFinishing()) {

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Uses the same three-part success test as the verification-code task.
                    if (apiInvoker.isSuccess() && apiInvoker.getRet() != null && apiInvoker.getRet().isSuccess()) {
                        //注册成功就默认自动登录
                        UserSharedPreferences.getInstance().setAutoLogin(RegistMobileFragment.this, isAutoLogin);

                        // Stores the account with the plain password in the local login history.
                        mHistorySqliteHelper.recordHistory(account, password);
                        ToastUtils.show(RegistMobileFragment.this, R.string.regist_success_str);
                        UserMgr.getInstance().setAccount(account);

                        // A LoginRet is built locally with the phone number as tel and handed to
                        // UserMgr as the current login. The server's retMsg is then set as its
                        // user id.
                        LoginRet login = new LoginRet();
                        login.setTel(account);
                        UserMgr.getInstance().setLoginRet(login);

                        login.setUserid(apiInvoker.getRet().getRetMsg());
                        UserMgr.getInstance().setPassword(password);
                        MLog.e("11", "22" + apiInvoker.getRet().toString() + "apiInvoker.getRet().getUserid()::" + apiInvoker.getRet().getRetMsg());
                        // Tells the main page to refresh the shown user name, using UserMgr's
                        // converted nick name.
                        MainPageUpdateReceiver.sendUpdateUserName(RegistMobileFragment.this, UserMgr.getInstance().getConvertNickName());
                        Intent data = new Intent(RegistMobileFragment.this, AccountCenterActivity.class);
                        startActivity(data);
                        // Only a caller that passed AppDetailActivity as the flag gets the
                        // register_success_action broadcast; finish runs either way.
                        if ("AppDetailActivity".equals(activityFlag)) {
                            MLog.d("mylog", "发送下载广播");
                            Intent intent = new Intent("register_success_action");
                            sendBroadcast(intent);
                        }
                        finish();

                    } else {

                        // Without a parsed result, the failure is reported as a network error.
                        if (apiInvoker.getRet() != null) {
                            ToastUtils.show(RegistMobileFragment.this, apiInvoker.getRet().getRetMsg());
                        } else {
                            ToastUtils.show(RegistMobileFragment.this, R.string.network_error_str);
                        }
                    }
                }
            }
        };
        registTask.execute();
    }

    /**
     * Cancels any running countdown before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        MLog.e("11", "  register --onDestroy()=--------");
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Back opens the login screen and finishes this one, returning true to mark the key as
     * handled; every other key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isNeedAfter = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            isNeedAfter = true;
        }
        return isNeedAfter;
    }
}
