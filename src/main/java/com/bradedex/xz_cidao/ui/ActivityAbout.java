/*
 * Runs the about screen: it shows the app version, opens the user agreement and privacy policy in
 * ActivityWebPage, offers a dialog for the registration-record query page, and reports whether an
 * update exists. The update button starts out invisible. initViews may start an UpdateManager
 * check, and the answer comes back as an EventBus UpdateCheckEvent that onEvent uses to reveal and
 * label the button. EventBus registration in onCreate comes before initViews and is undone in
 * onDestroy. Analytics are told of each pause and resume.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.zzupdate.ApkInstallUtils;
import com.bradedex.xz_cidao.module.zzupdate.UpdateManager;
import com.bradedex.xz_cidao.tool.AppPreferences;

import analytics.AnalyticsReporterHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import androidx.annotation.NonNull;

/**
 * Implementing View.OnClickListener lets the three clickable text views share one onClick, which
 * dispatches on the view id.
 */
public class ActivityAbout extends AppCompatActivity implements View.OnClickListener {
    protected TextView versionTextView;
    protected TextView userAgreementText;
    protected TextView privacyPolicyText;
    protected TextView beianText;
    private Button updateButton;
    private View toolbarShadow;

    /**
     * The dialog title carries the query page address, and only the positive button opens that
     * page in an external viewer.
     */
    private void showBeianDialog() {
        String beianMsg = "备案查询\n链接：" + "http://beian.miit.gov.cn/";
        new MaterialDialog.Builder(this)
                .title(beianMsg)
                .cancelable(true)
                .negativeText(getString(android.R.string.cancel))
                .positiveText("查询")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                            @NonNull DialogAction which) {
                        String url = "http://beian.miit.gov.cn/";
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // startActivity throws ActivityNotFoundException when no activity can
                        // handle the intent, so the lookup first checks for at least one handler;
                        // with none, the tap does nothing.
                        if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                            startActivity(intent);
                        }
                    }
                })
                .show();
    }

    private void openDeleteAccount() {
        Intent intent = new Intent(this, ActivityDeleteAccount.class);
        startActivity(intent);
    }

    /**
     * ActivityWebPage reads its toolbar title and page address from these two extras;
     * openUserAgreement uses the same keys. The address passes through AppPreferences.toHostUrl
     * before it is sent.
     */
    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, ActivityWebPage.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "隐私政策");
        String url = (AppPreferences.toHostUrl("http://www.app.example/privacy.html"));
        intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", url);
        startActivity(intent);
    }

    private void openUserAgreement() {
        Intent intent = new Intent(this, ActivityWebPage.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "用户使用协议");
        String url = (AppPreferences.toHostUrl("http://www.app.example/agreement.html"));
        intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", url);
        startActivity(intent);
    }

    /**
     * Has to run after setContentView in onCreate, since every findViewById here looks in the
     * inflated layout.
     */
    private void initViews() {
        versionTextView = (TextView) findViewById(R.id.versionTextView);
        userAgreementText = (TextView) findViewById(R.id.user_agreement_text);
        privacyPolicyText = (TextView) findViewById(R.id.privacy_policy_text);
        beianText = (TextView) findViewById(R.id.app_beian_textView);
        userAgreementText.setOnClickListener(this);
        privacyPolicyText.setOnClickListener(this);
        beianText.setOnClickListener(this);
        versionTextView.setText("Ver: " + AppPreferences.getAppVersionName());
        updateButton = (Button) findViewById(R.id.update_button);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // The toolbar must be installed as the support action bar first, or getSupportActionBar
        // returns null; the null check still guards the title and up-arrow setup.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("关于");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toolbarShadow = findViewById(R.id.toolbar_shadow);
        // 隐藏阴影
        toolbarShadow.setVisibility(View.GONE);
        // 隐藏按钮
        updateButton.setVisibility(View.INVISIBLE);
        // The update button stays invisible unless a check runs and onEvent later receives its
        // result.
        if (ApkInstallUtils.shouldCheckUpdate(getApplicationContext())) {
            UpdateManager.create(this, true).checkUpdate();
        }
    }

    @Override
    public void onClick(View v) {
        // Ids other than the three registered text views fall to default and are ignored.
        switch (v.getId()) {
            case R.id.privacy_policy_text:
                openPrivacyPolicy();
                break;
            case R.id.user_agreement_text:
                openUserAgreement();
                break;
            case R.id.app_beian_textView:
                showBeianDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_u2);

        // Registering before initViews means this activity is already subscribed when initViews
        // starts the update check, so a result posted during it can reach onEvent.
        EventBus.getDefault().register(this);

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about_menu, menu);
        return true;
    }

    /**
     * EventBus calls this method by its onEvent name for each UpdateCheckEvent while the activity
     * is registered. It makes the button visible and picks its label from hasNewVersion.
     */
    public void onEvent(AppEvents.UpdateCheckEvent updateCheckEvent) {
        updateButton.setVisibility(View.VISIBLE);
        if (updateCheckEvent.hasNewVersion) {
            updateButton.setText("检测到新版");
            updateButton.setEnabled(true);
        } else {
            updateButton.setText("已是最新版");
            updateButton.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow arrives as android.R.id.home and simply finishes the activity; ids
        // not handled here go to the superclass.
        switch (id) {
            case R.id.action_DeleteAccount:
                openDeleteAccount();
                return true;
            case R.id.action_PrivacyPolicy:
                openPrivacyPolicy();
                return true;
            case R.id.action_UserAgreement:
                openUserAgreement();
                return true;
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

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps EventBus from delivering further events to
        // this activity, whose views are being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A fresh UpdateManager is created for each call to begin the update.
     */
    public void updateApp(View view) {
        UpdateManager.create(this, true).startUpdate();
    }
}
