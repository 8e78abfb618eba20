/*
 * Shows the account-deletion notice and lets the user request deletion. The button opens a dialog
 * that accepts the request only when the exact confirmation phrase is typed and the network is
 * available. DeleteAccountTask then posts a deletion request through the feedback API with a fixed
 * contact and tag. On success it clears the local account and alarms and restarts at the login
 * screen with the task cleared; on failure only a toast is shown. The task is static and holds the
 * activity weakly, so it can finish even after the screen is gone.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.NotificationUtils;
import com.bradedex.xz_cidao.tool.ServerApi;

import java.lang.ref.WeakReference;

import analytics.SyncManagerHolder;
import androidx.annotation.NonNull;

/**
 * 注销账号须知
 */
public class ActivityDeleteAccount extends AppCompatActivity implements View.OnClickListener {
    /**
     * Compared with equals on the raw text, not trimmed, so an extra space makes the check fail.
     */
    private static final String confirmText = "我愿意注销账号";
    private static final String verifyFailedMsg = "验证失败，请重新输入";
    private static final String accountEmail = "empty@app.example";
    private static final String deleteTag = "account:delete;";
    private static final String applySuccessMsg = "申请注销成功";
    private static final String applyFailMsg = "抱歉，申请注销失败，请稍后重试";

    /**
     * The request is sent as a feedback message whose contact is the fixed address and whose text
     * is the delete tag.
     */
    private void requestDeletion() {
        new DeleteAccountTask(this).execute(accountEmail, deleteTag);
    }

    private void showConfirmDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(String.format("请输入“%s”以确认申请", confirmText));

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        builder.customView(layout, false);
        AppCompatEditText editText = new AppCompatEditText(this);
        layout.addView(editText);
        // getLayoutParams is read after addView, which gives the child default LinearLayout
        // params, so the cast holds and the value is not null.
        ViewGroup.MarginLayoutParams params = (LinearLayout.LayoutParams) editText.getLayoutParams();
        // 16dp is converted to pixels for equal left and right margins.
        int margin = AppUtils.dpToPx(this, 16.0f);
        params.setMargins(margin, 0, margin, 0);
        editText.setLayoutParams(params);
        editText.setHint(confirmText);
        builder.negativeText("取消");
        builder.positiveText("申请注销");
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog,
                    @NonNull DialogAction which) {
                // On a mismatch the field is cleared and a toast is shown; nothing is sent.
                if (editText.getText().toString().equals(confirmText)) {
                    // The network check runs first, so offline users get a message instead of a
                    // failed request.
                    if(!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())){
                        DialogUtils.showMessage("您需要先联网", "", false, ActivityDeleteAccount.this);
                        return;
                    }
                    requestDeletion();
                } else {
                    AppUtils.showLongToast(verifyFailedMsg);
                    editText.setText("");
                }
            }
        });
        builder.build().show();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("注销账号须知");
        }
        findViewById(R.id.btn_delete_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_delete_account) {
            showConfirmDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        initToolbar();
    }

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

    /**
     * Static, with only a weak reference to the activity, so a long request does not keep a closed
     * screen in memory.
     */
    private static class DeleteAccountTask extends AsyncTask<String, String, Boolean> {
        private WeakReference<Activity> activityRef;
        private ProgressDialog progressDialog;
        int resultCode;

        DeleteAccountTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
            // The reference is read at once, so the task must be built with a live activity or
            // this fails.
            progressDialog = new ProgressDialog(activityRef.get());
            progressDialog.setMessage(activityRef.get().getString(R.string.s_comm_with_server));
            progressDialog.setCancelable(false);
            // A failing default, replaced by the server's code in doInBackground.
            resultCode = 20;
        }

        /**
         * Local data is cleared before navigation, so the login screen starts with no account and
         * no alarms.
         */
        private void onDeleteSuccess(){
            SyncManagerHolder.getInstance().clearLocalAccount();
            NotificationUtils.clearAlarms();
            goToLogin();
        }

        /**
         * An activity counts as usable only if it exists and is neither finishing nor destroyed.
         */
        private static boolean isAlive(Activity activity) {
            return activity != null && !activity.isFinishing() && !activity.isDestroyed();
        }

        private void goToLogin() {
            Activity activity = activityRef.get();
            // Falls back to the application context when the activity is gone; NEW_TASK lets that
            // context start an activity, and CLEAR_TASK removes the existing screens, this one
            // included.
            Context context = isAlive(activity) ? activity : CiDaoApplication.getAppContext();
            Intent intent = new Intent(context, ActivityLogin.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            // The custom transition is applied only when launched from the live activity, since
            // the application context has none.
            if (context == activity) {
                activity.overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            resultCode = ServerApi.sendFeedback(params[0],params[1]);
            // Success is a code of exactly 0.
            return resultCode == 0;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed only while the activity is alive, so a window that is
            // already gone is not touched.
            if (isAlive(activityRef.get()) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result) {
                AppUtils.showLongToast(applySuccessMsg);
                onDeleteSuccess();
            } else {
                // Failure leaves the account and the screen as they were, so the user can try
                // again.
                AppUtils.showLongToast(applyFailMsg);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String tText = values[0];
            progressDialog.setMessage(tText);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
    }
}
