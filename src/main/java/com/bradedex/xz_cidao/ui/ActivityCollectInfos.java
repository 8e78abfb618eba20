/*
 * Collects a user's name and WeChat ID so a teacher can follow up, or, when WeChat is installed,
 * offers to launch a WeChat mini program instead. onCreate decides which of the two panels is
 * visible by probing for WeChat, and onClick routes taps to the mini-program launcher, the contact
 * dialog or submitInfo. submitInfo checks both fields and hands them to CollectInfosTask, which
 * reports them with the synced user id off the main thread. On success the task returns RESULT_OK
 * with a "result" extra of "succ" to the caller and closes the screen.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.software.shell.fab.ActionButton;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.social.config.SocialConfig;
import com.bradedex.xz_cidao.tool.AnalyticsReporter;
import com.bradedex.xz_cidao.tool.AppUtils;

import analytics.AnalyticsReporterHolder;
import analytics.SyncManagerHolder;

/**
 * 收集联系信息,请老师指导.
 */
public class ActivityCollectInfos extends AppCompatActivity implements
        View.OnClickListener {

    /**
     * Despite its name, this field holds the WeChat ID the user types; it is sent as the second
     * task parameter.
     */
    protected EditText contactPhoneEditText; // 微信号
    protected EditText contactNameEditText;// 姓名
    protected Button submitButton;
    protected TextView topHintTextView;
    private View toolbarShadow;
    private ActionButton conversationActionButton;
    /**
     * Shown only when WeChat is installed; its button starts the WeChat mini program, not any
     * other app.
     */
    private ViewGroup openWhatsAppGroup;
    private ViewGroup collectInfoViewGroup;
    private Button openWhatsAppButton;

    /**
     * Both values are trimmed first, so input made only of spaces counts as empty and just shows
     * the toast; the task runs only when both are non-empty.
     */
    private void submitInfo() {
        String tName = contactNameEditText.getText().toString()
                .trim();
        String tWorkEmail = contactPhoneEditText.getText().toString()
                .trim();
        if (!tName.isEmpty() && !tWorkEmail.isEmpty()) {
            // Order matters: doInBackground reads index 0 as the name and index 1 as the WeChat
            // ID.
            new CollectInfosTask()
                    .execute(tName, tWorkEmail);
        } else {
            AppUtils.showLongToast("请输入你的姓名和微信号。");
        }
    }

    public void openMiniProgram() {
        // 通过 WXAPIFactory 工厂来创建 IWXAPI 的实例
        IWXAPI msgApi = WXAPIFactory.createWXAPI(this, SocialConfig.getWechatAppId(), false);
        // Installation is checked again here, so a missing WeChat gives a toast instead of a
        // request.
        if (msgApi.isWXAppInstalled()) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "gh_placeholder"; // 填小程序原始id
            req.path = "/pages/scan/index"; //拉起小程序页面的可带参路径，不填默认拉起小程序首页
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            // The request is handed to WeChat; nothing in this activity waits for or handles a
            // response.
            msgApi.sendReq(req);
        } else {
            AppUtils.showLongToast("未找到微信");
        }
    }

    @Override
    public void onClick(View v) {

        // Views whose ids are not listed fall through with no action.
        switch (v.getId()) {
            case R.id.conversationActionButton:
                AppUtils.showContactDialog(this, "Collect");
                break;
            case R.id.openWhatsAppButton:
                openMiniProgram();
                break;
            case R.id.submitButton:
                submitInfo();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_infos);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        submitButton = findViewById(R.id.submitButton);
        contactNameEditText = findViewById(R.id.contactNameEditText);
        contactPhoneEditText = findViewById(R.id.contactPhoneEditText);
        topHintTextView = findViewById(R.id.topHintTextView);
        conversationActionButton = (ActionButton) findViewById(R.id.conversationActionButton);
        conversationActionButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        openWhatsAppButton = (Button) findViewById(R.id.openWhatsAppButton);
        openWhatsAppGroup = (ViewGroup) findViewById(R.id.openWhatsAppGroup);
        collectInfoViewGroup = (ViewGroup) findViewById(R.id.collectInfoViewGroup);
        openWhatsAppButton.setOnClickListener(this);
        // This handle, made with a null app id, serves only to probe for WeChat: if installed,
        // only the mini-program group shows; otherwise the name/ID form and the submit button show
        // instead.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
        if (msgApi.isWXAppInstalled()) {
            openWhatsAppGroup.setVisibility(View.VISIBLE);
            collectInfoViewGroup.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        } else {
            openWhatsAppGroup.setVisibility(View.GONE);
            collectInfoViewGroup.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("请老师指导");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbarShadow.setVisibility(View.GONE);// 隐藏阴影。

        toolbarShadow.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up just finishes; with no setResult call the caller receives RESULT_CANCELED.
            case android.R.id.home: {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onActivityResumed below so analytics sees each visible span of this screen.
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
        // Registered on every resume, so the application's current activity follows whichever
        // screen returns to the front.
        CiDaoApplication.setCurrentActivity(this);
    }

    /**
     * A non-static inner task, so it reaches the activity's dialogs, setResult and finish
     * directly.
     */
    private class CollectInfosTask extends AsyncTask<String, String, Boolean> {

        /**
         * Shown in the failure dialog; doInBackground never assigns it, so a failed report reads
         * "错误码 20".
         */
        int errorCode = 20;
        private ProgressDialog progressDialog;

        public CollectInfosTask() {
            // Built in the constructor, so the task must be created on the UI thread; not
            // cancelable, so the user cannot dismiss it while the report runs.
            progressDialog = new ProgressDialog(ActivityCollectInfos.this);
            progressDialog.setMessage(getString(R.string.s_comm_with_server));
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String tName = params[0];
            String tWorkEmail = params[1];

            // Formatting with "%s" turns the id into text, and a null id becomes the string
            // "null".
            String userId = String.format(
                    "%s",
                    SyncManagerHolder.getInstance()
                            .getUserId());
            // The result is true only when the reporter call returns true; any other outcome shows
            // the error dialog.
            if (AnalyticsReporter.reportUserInfo(
                    userId, tName, tWorkEmail)) {
                return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Checked before dismissing, so a dialog that is no longer showing is left alone.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result) {
                // The success dialog is not cancelable, so OK is the only way out, and it both
                // sets RESULT_OK and closes the activity.
                MaterialDialog.Builder tBuilder = new MaterialDialog.Builder(ActivityCollectInfos.this);
                tBuilder.content("我们已收到你的信息，会尽快联系你的。在这期间，您可以先探索下我们的软件。里面也有很多课程可以学习。");
                tBuilder.positiveText("OK").callback(
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                                Intent tResultData = new Intent();
                                tResultData.putExtra("result", "succ");
                                setResult(Activity.RESULT_OK, tResultData);
                                finish();
                            }
                        }
                );
                tBuilder.cancelable(false);
                tBuilder.build().show();
            } else {
                // On failure the activity stays open with the fields filled, so the user can
                // submit again.
                DialogUtils.showMessage(
                        "通信出错",
                        String.format("错误码 %s", errorCode), false,
                        ActivityCollectInfos.this);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String tText = values[0];
            // Replaces the progress text with the first published value.
            progressDialog.setMessage(tText);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the blocking dialog is up before the
            // network call starts.
            progressDialog.show();
        }

    }

}
