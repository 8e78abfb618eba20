/*
 * Runs a three-step password reset (send code, verify code, set new password) on a single screen,
 * showing one of three view groups at a time. Each step's click handler validates its input on the
 * UI thread and stores the value in a shared field. It then starts a ForgetPasswordTask with the
 * step number. The task reads those fields in the background to call the ForgetPasswordManager.
 * The task's onPostExecute moves to the next group on success, or maps the last network error code
 * to a message on failure. The account set in step one is reused by the two later steps, so the
 * steps only work in order.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ForgetPasswordManager;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analytics.AnalyticsReporterHolder;

public class ActivityForgetPassword extends AppCompatActivity implements View.OnClickListener {

    // 修改密码流程中的步骤
    protected static final int SEND_CODE_STEP = 0;
    /**
     * These values are passed to ForgetPasswordTask.execute and switched on in both doInBackground
     * and onPostExecute. A value outside them makes the task return false.
     */
    protected static final int VERIFY_CODE_STEP = 1;
    protected static final int RESET_PASSWORD_STEP = 2;
    // 修改密码时的信息
    protected String account;
    protected String verifyCode;
    protected String newPassword;
    protected ForgetPasswordManager forgetPasswordManager;
    // 忘记密码功能需要使用的其它按钮
    protected Button nextStepButton;
    protected Button confirmButton;
    protected Button codeSubmitButton;
    protected ViewGroup firstStepGroup;
    protected ViewGroup secondStepGroup;
    protected ViewGroup thirdStepGroup;
    protected EditText emailInput;
    protected EditText passwordInput;
    protected EditText passwordConfirmInput;
    protected TextView sendInfoText;
    protected EditText checkCodeInput;

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void resetStepState() {
    }

    private void sendVerificationCode() {

        // The network check comes first, so no input message is shown while offline.
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage("您需要先联网", "", false, ActivityForgetPassword.this);
            return;
        }

        // 判断输入框有没有内容
        String input = emailInput.getText().toString().trim();
        if (input.length() == 0) {
            AppUtils.showLongToast("请输入您的邮箱或国内手机号");
            return;
        }
        // 邮箱不需要验证是否已经注册，在修改密码Task内由服务器判断
        if (!DialogUtils.isValidEmail(input)
                && !AppUtils.isValidPhone(input)) {
            AppUtils.showLongToast("邮箱或国内手机号格式错误");
            return;
        }
        String account = (AppUtils.isValidPhone(input)) ?
                AppUtils.mapPhoneAddress(String.format("+86-%s%s", input, "@phone.account.example")) : input;

        // Set before the task starts because doInBackground reads the field rather than taking the
        // account as a parameter.
        this.account = account;
        new ForgetPasswordTask().execute(SEND_CODE_STEP);
    }

    /**
     * The checks run in a fixed order and stop at the first failure: empty, confirm empty,
     * mismatch, non-alphanumeric, then shorter than 6. For example, abc12 typed twice passes the
     * first four checks and fails on length. Both values are trimmed first, so outer spaces are
     * never part of the password.
     */
    private void submitNewPassword() {
        String input = passwordInput.getText().toString().trim();
        String inputAgain = passwordConfirmInput.getText().toString().trim();

        // 判断新密码格式
        if (input.length() == 0) {
            AppUtils.showLongToast("请输入新密码");
            return;
        }
        if (inputAgain.length() == 0) {
            AppUtils.showLongToast("请再次确认密码");
            return;
        }
        if (!inputAgain.equals(input)) {
            AppUtils.showLongToast("新旧密码不一致");
            return;
        }
        if (!DialogUtils.isAlphanumeric(input)) {
            AppUtils.showLongToast("密码只能是字母和数字");
            return;
        }
        if (input.length() < 6) {
            AppUtils.showLongToast("密码至少6位");
            return;
        }

        newPassword = input;
        new ForgetPasswordTask().execute(RESET_PASSWORD_STEP);
    }

    private void submitVerificationCode() {

        //TextView输入框不为空，且为纯数字
        String code = checkCodeInput.getText().toString().trim();
        if (code.length() == 0) {
            AppUtils.showLongToast("请输入验证码");
            return;
        }
        // The code is also checked for being empty before this, so isDigitsOnly never decides the
        // empty case here.
        if (!isDigitsOnly(code)) {
            AppUtils.showLongToast("验证码为纯数字");
            return;
        }
        verifyCode = code;
        new ForgetPasswordTask().execute(VERIFY_CODE_STEP);
    }

    /**
     * Searches for any character outside 0-9, so 1234 gives true and 12a4 gives false. An empty
     * string also gives true, because nothing is found.
     */
    public boolean isDigitsOnly(String input) {
        Pattern p = Pattern.compile("[^0-9]");
        Matcher m = p.matcher(input);
        return !m.find();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.return_btn:
                finish();
                break;
            case R.id.nextStepButton:
                sendVerificationCode();
                break;
            case R.id.codeSubmitButton:
                submitVerificationCode();
                break;
            case R.id.confirmButton:
                submitNewPassword();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        // forget password 流程
        forgetPasswordManager = new ForgetPasswordManager();
        checkCodeInput = (EditText) findViewById(R.id.checkCodeEditText);
        nextStepButton = (Button) findViewById(R.id.nextStepButton);
        codeSubmitButton = (Button) findViewById(R.id.codeSubmitButton);
        sendInfoText = (TextView) findViewById(R.id.sendInfoTextView);
        emailInput = (EditText) findViewById(R.id.emailEditText);
        passwordInput = (EditText) findViewById(R.id.passwordEditText);
        passwordConfirmInput = (EditText) findViewById(R.id.passwordConfirmEditText);
        firstStepGroup = (ViewGroup) findViewById(R.id.firstStepGroup);
        secondStepGroup = (ViewGroup) findViewById(R.id.secondStepGroup);
        thirdStepGroup = (ViewGroup) findViewById(R.id.thirdStepGroup);
        confirmButton = (Button) findViewById(R.id.confirmButton);
        // All three action buttons start disabled, and the text watchers below enable them once
        // their fields have text. Format checks still happen on click.
        nextStepButton.setEnabled(false);
        confirmButton.setEnabled(false);
        codeSubmitButton.setEnabled(false);

        // 增加EditText监听, 当有输入时，status变为active
        emailInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only the length is checked here. Whether the text is an email or phone
                        // number is checked in sendVerificationCode.
                        nextStepButton.setEnabled((emailInput.length() > 0));
                    }
                }
        );
        // 增加EditText监听, 当有输入时，status变为active
        passwordInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The same rule is attached to both password fields, because typing in
                        // either one can complete the pair.
                        confirmButton.setEnabled((passwordInput.length() > 0 && passwordConfirmInput.length() > 0));
                    }
                }
        );
        // 增加EditText监听, 当有输入时，status变为active
        passwordConfirmInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        confirmButton.setEnabled((passwordInput.length() > 0 && passwordConfirmInput.length() > 0));
                    }
                }
        );
        // 增加EditText监听, 当有输入时，status变为active
        checkCodeInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        codeSubmitButton.setEnabled((checkCodeInput.length() > 0));
                    }
                }
        );
        
        // Only these three buttons get this activity as their click listener.
        nextStepButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        codeSubmitButton.setOnClickListener(this);

        // The screen always starts on the first step. Later groups become visible only from
        // onPostExecute after a successful step.
        firstStepGroup.setVisibility(View.VISIBLE);
        secondStepGroup.setVisibility(View.GONE);
        thirdStepGroup.setVisibility(View.GONE);

        // 设置Actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle("忘记密码");
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 隐藏阴影
        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Module C接口
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Module C接口
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
        CiDaoApplication.setCurrentActivity(this);
    }

    /**
     * Each click starts a new instance, since the task is created per execute. Its result decides
     * whether the screen advances or shows an error dialog.
     */
    protected class ForgetPasswordTask extends AsyncTask<Integer, String, Boolean> {

        protected ProgressDialog progressDialog;
        /**
         * Stays -1 until doInBackground stores the step. onPostExecute reads it to know which step
         * finished.
         */
        int requestType = -1;

        {
            // An instance initializer, so the dialog is built when the task is constructed, which
            // happens in the click handlers on the UI thread.
            progressDialog = new ProgressDialog(ActivityForgetPassword.this);
            progressDialog.setMessage(getString(R.string.s_comm_with_server));
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            // Stays false for an unknown step, which sends onPostExecute to the error branch.
            Boolean result = false;
            // Only the first parameter is used.
            requestType = params[0].intValue();
            switch (requestType)
            {
                case SEND_CODE_STEP:
                    result = forgetPasswordManager.requestPasswordReset(account);
                    break;
                case VERIFY_CODE_STEP:
                    result = forgetPasswordManager.verifyCheckCode(verifyCode,account);
                    break;
                case RESET_PASSWORD_STEP:
                    result = forgetPasswordManager.changePassword(newPassword, account);
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            if (result)
            {
                switch (requestType)
                {
                    case SEND_CODE_STEP:
                        // The account is shown as a formatted phone number only if it ends with
                        // the phone suffix added in sendVerificationCode. Otherwise it is shown as
                        // stored.
                        boolean isPhoneNumber = account.endsWith("@phone.account.example");
                        String info = (isPhoneNumber) ?
                                AppUtils.formatPhoneNumber(account, false, false) : account;

                        sendInfoText.setText(String.format("验证码已发送到：%s", info));

                        // Success of the send step moves the screen to the code-entry group.
                        firstStepGroup.setVisibility(View.GONE);
                        secondStepGroup.setVisibility(View.VISIBLE);
                        thirdStepGroup.setVisibility(View.GONE);

                        break;
                    case VERIFY_CODE_STEP:

                        // Success of the verify step moves the screen to the new-password group.
                        firstStepGroup.setVisibility(View.GONE);
                        secondStepGroup.setVisibility(View.GONE);
                        thirdStepGroup.setVisibility(View.VISIBLE);

                        break;
                    case RESET_PASSWORD_STEP:
                        DialogUtils.showMessage("修改密码成功, 请用新密码登陆", "", true, ActivityForgetPassword.this);

                        break;
                }
            }
            else
            {
                // The message comes from the error code NetworkUtils last recorded, not from the
                // task's own result. Four specific codes get fixed messages, and any other code is
                // formatted by AppUtils.formatErrorMessage.
                int error = NetworkUtils.getLastErrorCode();

                if (error == 38) {
                    DialogUtils.showMessage("该用户不存在", "", false, ActivityForgetPassword.this);
                } else if (error == 35) {
                    DialogUtils.showMessage("验证码已过期", "", false, ActivityForgetPassword.this);
                } else if (error == 41) {
                    DialogUtils.showMessage("验证码错误", "", false, ActivityForgetPassword.this);
                } else if (error == 39) {
                    DialogUtils.showMessage("请求过于频繁，请稍候再试", "", false, ActivityForgetPassword.this);
                } else {
                    DialogUtils.showMessage("请求失败", AppUtils.formatErrorMessage(error, ""), false, ActivityForgetPassword.this);
                }
            }
        }
    }

}
