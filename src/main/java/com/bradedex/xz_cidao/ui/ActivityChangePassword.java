/*
 * Lets the user change their password. Three text fields share watchers that enable the confirm
 * button only while all three are non-empty. A click runs local checks, and input that passes
 * starts ChangePasswordTask. The task calls the sync manager's changePassword off the main thread
 * and reports the result in a toast or dialog. The pause and resume callbacks forward this
 * activity to the analytics reporter.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import analytics.AnalyticsReporterHolder;
import analytics.SyncManagerHolder;

public class ActivityChangePassword extends AppCompatActivity{

    /**
     * These are bound in initViews, which onCreate calls after setContentView, so they stay null
     * until then.
     */
    protected EditText originPassword;
    protected EditText newPassword;
    protected EditText repeatNewPassword;
    protected Button confirmButton;

    /**
     * The checks run in a fixed order and stop at the first failure with a toast. For example, old
     * "abc123", new "abc123" and repeat "abc124" reports only the same-as-old rule, not the
     * mismatch. An empty field never reaches here because the button stays disabled until all
     * three have text.
     */
    private void attemptChangePassword(){
        String originPsw = originPassword.getText().toString();
        String newPsw = newPassword.getText().toString();
        String repeatNewPsw = repeatNewPassword.getText().toString();

        if(originPsw.equals(newPsw)){
            AppUtils.showLongToast("新密码不能和旧密码相同");
            return;
        }

        if(!newPsw.equals(repeatNewPsw)){
            AppUtils.showLongToast("两次输入密码不一致");
            return;
        }

        if(!DialogUtils.isAlphanumeric(newPsw)){
            AppUtils.showLongToast("密码只能是字母和数字");
            return;
        }

        // Length is tested after the character check, so "ab_1" fails on its characters while
        // "ab12" fails on length.
        if(newPsw.length()<6){
            AppUtils.showLongToast("密码至少6位");
            return;
        }
        ActivityChangePassword.ChangePasswordTask task = new ActivityChangePassword.ChangePasswordTask();
        // Argument order is a contract with doInBackground, which reads psw[0] as the old password
        // and psw[1] as the new one.
        task.execute(originPsw, newPsw);

    }

    private void initViews(){
        originPassword = findViewById(R.id.originPasswordEditText);
        newPassword = findViewById(R.id.newPasswordEditText);
        repeatNewPassword = findViewById(R.id.repeatNewPasswordEditText);
        confirmButton = findViewById(R.id.confirmButton);

        // Each of the three watchers recomputes the button state from all three fields after any
        // edit, so clearing any one field disables the button again.
        originPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                confirmButton.setEnabled(isInputComplete());
            }
        });

        newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                confirmButton.setEnabled(isInputComplete());
            }
        });

        repeatNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                confirmButton.setEnabled(isInputComplete());
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptChangePassword();
            }
        });

        //setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        // Making the toolbar the support action bar is what lets the up arrow reach
        // onOptionsItemSelected as android.R.id.home.
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle("修改密码");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbarShadow.setVisibility(View.GONE);
        toolbarShadow.setVisibility(View.GONE);
    }

    /**
     * EditText.length counts characters, spaces included, so a field holding only spaces counts as
     * filled.
     */
    boolean isInputComplete(){
        return originPassword.length()!=0 && newPassword.length()!=0 && repeatNewPassword.length()!=0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        initViews();
        // The watchers fire only on edits, so the button has to be disabled explicitly here;
        // otherwise an untouched form could be submitted.
        confirmButton.setEnabled(false);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's up arrow closes this screen and returns to whatever activity started
            // it.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
    }

    /**
     * Takes String parameters (old then new password), uses no progress updates, and yields a
     * Boolean success flag.
     */
    public class ChangePasswordTask extends AsyncTask<String, String, Boolean> {

        protected ProgressDialog progressDialog;

        public ChangePasswordTask(){
            // The dialog uses the activity as its context and is not cancelable, so the user
            // cannot dismiss it while the request is running.
            progressDialog = new ProgressDialog(ActivityChangePassword.this);
            progressDialog.setMessage(getString(R.string.s_comm_with_server));
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... psw) {
            // This is a blocking call on the background thread; the reason for a failure is read
            // afterwards from NetworkUtils' last error code.
            boolean result = SyncManagerHolder.getInstance().changePassword(psw[0],psw[1]);
            // retry once on error code 2
            if(result==false&& NetworkUtils.getLastErrorCode()==2){
                result = SyncManagerHolder.getInstance().changePassword(psw[0],psw[1]);
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog is dismissed only if it is still showing.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            if (success) {
                DialogUtils.showMessage("修改成功", "", true, ActivityChangePassword.this);
            }
            else{
                // The last error code is read again on the main thread after the background work.
                // Code 18 gets a short toast; any other code gets a dialog whose text comes from
                // formatErrorMessage.
                int netWorkError = NetworkUtils.getLastErrorCode();
                if(netWorkError == 18) {
                    String errorMsg = String.format(getString(R.string.s_old_password_wrong));
                    AppUtils.showLongToast("修改失败: 原密码错误");
                }
                else{
                    DialogUtils.showMessage("修改失败",
                            AppUtils.formatErrorMessage(netWorkError, ""),
                            false, ActivityChangePassword.this);
                }
            }
        }
    }
}
