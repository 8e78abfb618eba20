/*
 * Runs the app's entry screen: it takes a launch through the user agreement, runtime permissions,
 * SD card and free-space checks and local data preparation, then signs in automatically or lets
 * the user log in or register by e-mail/phone or through WeChat, Weibo or QQ. Startup is a chain
 * of callbacks (onCreate, checkPermissions, checkSdCard, checkStorageAndStart, startPreparation,
 * then checkAutoLogin or MigrateDataTask), and each step calls the next only when its check passes
 * or the user answers a dialog. Every login path ends in syncAndLogin, and the result comes back
 * as a SyncResultEvent that either leaves through navigateAfterLogin or opens an error dialog
 * whose buttons retry, continue or start a repair task.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.actionsheet.ActionSheet;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.UserSyncManager;
import com.bradedex.xz_cidao.module.social.ShareManager;
import com.bradedex.xz_cidao.module.social.Utils;
import com.bradedex.xz_cidao.module.social.config.Platform;
import com.bradedex.xz_cidao.tool.AnalyticsReporter;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.HttpUtils;
import com.bradedex.xz_cidao.tool.NotificationUtils;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.tool.ServerApi;
import com.bradedex.xz_cidao.tool.SyncController;

import analytics.AnalyticsReporterHolder;
import analytics.PracticeHolder;
import analytics.SettingsHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each of the four listener roles has one source: click handling for every view wired in
 * bindViews, the help ActionSheet from showHelpSheet, sync progress callbacks because syncAndLogin
 * passes this activity to startSync, and the two agreement checkboxes.
 */
public class ActivityLogin extends FragmentActivity implements View.OnClickListener,
        ActionSheet.ActionSheetListener, SyncController.SyncListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Registers a social-login account on the server. The caller has to set platform before
     * execute, and params must be [account, nickname, token, gender] as built by loginQQServer,
     * loginWechatServer and loginWeiboServer.
     */
    public class SocialLoginTask extends AsyncTask<String, String, Boolean> {
        /**
         * Platform index, set by the login*Server methods: 1 for Weibo, 2 for WeChat, 3 for QQ.
         * onPostExecute hands it to onRegisterSuccessWithCoins or onSocialRegisterSuccess, which
         * rebuild the account string from it and openId.
         */
        public int platform;
        private String accountArg;
        private String nicknameArg;
        private String tokenArg;
        private String genderArg;

        @Override
        protected Boolean doInBackground(String... params) {
            this.accountArg = params[0];
            this.nicknameArg = params[1];
            this.tokenArg = params[2];
            this.genderArg = params[3];
            // The server call takes token second and nickname third, which is not the order of the
            // params array, so swapping entries in the callers would send the nickname as the
            // token.
            return ServerApi.registerSocialAccount(this.accountArg, this.tokenArg, this.nicknameArg, this.genderArg);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // started is cleared in onStop, so a result that arrives while the activity is stopped
            // is dropped even on success, and the user has to start the social login again.
            if (!ActivityLogin.this.started) {
                AppUtils.showLongToast("最最日语已中止社交登录");
                ActivityLogin.this.hideProgress(true);
            } else if (success) {
                // Posted before the coin dialog so onEvent(LoginUserEvent) records this account in
                // lastUserId. When the later SyncResultEvent reports success with the same email,
                // navigateAfterLogin(true) treats it as a fresh login.
                EventBus.getDefault().post(new AppEvents.LoginUserEvent(this.accountArg));
                ActivityLogin.this.onRegisterSuccessWithCoins(this.platform);
            } else {
                ActivityLogin.this.hideProgress(true);
                int errorCode = NetworkUtils.getLastErrorCode();
                // Code 37 skips the error dialog and goes straight to onSocialRegisterSuccess.
                // That is the same account-and-token login the success branch reaches after its
                // coin dialog, but here neither the coin dialog nor the LoginUserEvent happens.
                if (errorCode == 37) {
                    ActivityLogin.this.onSocialRegisterSuccess(this.platform);
                } else if (errorCode == 116) {
                    String message = String.format(ActivityLogin.this.getString(R.string.s_register_user_close));
                    DialogUtils.showMessage(ActivityLogin.this.getString(R.string.s_register_fail), message, false, ActivityLogin.this);
                } else {
                    String message = AppUtils.formatErrorMessage(errorCode, "");
                    DialogUtils.showMessage(ActivityLogin.this.getString(R.string.s_register_fail), message, false, ActivityLogin.this);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the login views are
            // hidden behind the progress wheel before the network call starts.
            ActivityLogin.this.showProgress(ActivityLogin.this.getString(R.string.s_comm_with_server));
        }
    }

    /**
     * Prepares local data on a first start, or when AppPreferences reports that a repair is
     * needed. Only startPreparation launches it, and its result decides whether the auto-login
     * check runs.
     */
    public class MigrateDataTask extends AsyncTask<String, String, Boolean> {

        /**
         * The constructor runs on the thread that creates the task, which here is the UI thread in
         * startPreparation. The progress message is therefore chosen from isDataEnsured when the
         * task is built, and shown before execute is called.
         */
        public MigrateDataTask() {
            if (!AppPreferences.isDataEnsured()) {
                ActivityLogin.this.showProgress("正在解压数据...");
            } else {
                ActivityLogin.this.showProgress("正在修复数据...");
            }
        }

        // Moves cached voice files and notebooks from the old external storage location
        private boolean migrateFiles() {
            // Without READ_EXTERNAL_STORAGE the old location cannot be listed, so migration
            // reports false and touches nothing.
            if (ContextCompat.checkSelfPermission(ActivityLogin.this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                String storageTag = AppPreferences.getUserTag();
                // Migration needs a non-empty user tag that contains no '-'. Any other tag is
                // logged as needing no migration and returns false.
                if (!TextUtils.isEmpty(storageTag) && !storageTag.contains("-")) {
                    // Appending an empty string turns each File into its path, so the later subDir
                    // strings can be concatenated onto the root.
                    File oldRoot = new File(Environment.getExternalStorageDirectory() + "");
                    File newRoot = new File(AppUtils.getPrimaryExternalDir() + "");
                    if (!oldRoot.exists()) {
                        return false;
                    }
                    publishProgress(new String[]{""});
                    String notebookDir = "/notebooks/" + SyncManagerHolder.getInstance().getUserId();
                    // Without a user id only the two shared folders are walked. With one, a third
                    // entry for notebooks/<userId> is added, so step 3 exists only in that case.
                    String[] subDirs = SyncManagerHolder.getInstance().hasNoUserId() ? new String[]{"/cache/vcache", "/voice"} : new String[]{"/cache/vcache", "/voice", notebookDir};
                    // step counts the folders visited, 1 to 3, and only picks the progress text
                    // for each folder.
                    int step = 0;
                    for (String subDir : subDirs) {
                        step++;
                        File oldDir = new File(oldRoot + subDir);
                        File newDir = new File(newRoot + subDir);
                        if (oldDir.exists() && oldDir.isDirectory()) {
                            File[] oldFiles = oldDir.listFiles();
                            if (oldFiles != null) {
                                // Only step 3 publishes visible text. Steps 1 and 2 publish an
                                // empty string, which onProgressUpdate ignores, so the previous
                                // progress text stays on screen.
                                if (step != 1) {
                                    if (step != 2) {
                                        if (step == 3) {
                                            publishProgress(new String[]{"迁移用户词库……"});
                                        }
                                    } else {
                                        publishProgress(new String[]{""});
                                    }
                                } else {
                                    publishProgress(new String[]{""});
                                }
                                // Only plain files directly inside each folder are moved, and
                                // nested folders are left where they are. A failed move is only
                                // logged and the loop goes on.
                                for (File child : oldFiles) {
                                    if (child.isFile() && !moveFile(child, new File(newDir + File.separator + child.getName()))) {
                                        AppUtils.logDebug("Fail to move " + child.getName());
                                    }
                                }
                            }
                        }
                    }
                    AppUtils.logDebug("Migrate succ");
                    // True means the walk finished, not that every file moved, because failures
                    // inside the loop never change the return value.
                    return true;
                }
                AppUtils.logDebug("no need to migrate");
                return false;
            }
            return false;
        }

        @SuppressLint("")
        private boolean moveFile(File source, File target) {
            // An existing target counts as done and the source is left untouched. A second run
            // over a half-migrated folder therefore keeps files already moved and never overwrites
            // them.
            if (target.exists()) {
                return true;
            }
            // renameTo's result is confirmed by checking that the target now exists before it
            // counts as moved.
            boolean moved = source.renameTo(target) && target.exists();
            // java.nio.file is only available from API 26 (O), so older devices go from a failed
            // rename straight to the copy fallback.
            if (!moved && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    if (!target.exists()) {
                        moved = false;
                    } else {
                        moved = true;
                    }
                } catch (IOException e) {
                    // An IOException only prints its trace and leaves moved false, which sends the
                    // file to the copy fallback below.
                    e.printStackTrace();
                }
            }
            // When neither move worked, the copy result becomes the method's result, so a
            // successful copy also counts as a success.
            return !moved ? DialogUtils.copyFile(source.getPath(), target.getPath()) : moved;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The migration result is ignored, and bundled resources are copied whatever it
            // returns.
            migrateFiles();
            // The repair flag is read before the bundled copy and the notebook restore run.
            boolean upgradePending = AppPreferences.isNeedDataRepair();
            boolean copied = AppUtils.copyBundledResources();
            if (copied && upgradePending) {
                // Notebooks are restored only when the copy succeeded and a repair was pending.
                // Unlike RepairDataTask, the failure count returned here is not checked.
                AppUtils.restoreNotebooks();
            }
            // Only the bundled copy decides success, which picks between the auto-login path and
            // the exit dialog in onPostExecute.
            return copied;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The progress view is hidden and the current view state re-applied even when the
            // activity has stopped, so the screen is usable when the user returns.
            ActivityLogin.this.hideProgress(true);
            // When stopped, nothing else runs: neither auto-login nor the failure dialog happens
            // until the user acts on the login screen.
            if (ActivityLogin.this.started) {
                AppUtils.showLongToast("最最日语加载完毕");
                if (success) {
                    // On success this repeats what startPreparation does when data is already in
                    // place, cache check then auto-login, with a notebook load in between.
                    ActivityLogin.this.checkCacheValid();
                    PracticeHolder.getNoteBook();
                    SyncManagerHolder.getInstance();
                    ActivityLogin.this.checkAutoLogin();
                    return;
                }
                // The failure dialog cannot be cancelled and has only the exit button. Its dismiss
                // listener finishes the activity, so a failed copy always ends this screen.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityLogin.this);
                builder.title("");
                builder.content("");
                builder.positiveText(ActivityLogin.this.getString(R.string.exit)).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                    }
                });
                builder.cancelable(false);
                MaterialDialog failDialog = builder.build();
                failDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        ActivityLogin.this.finish();
                    }
                });
                failDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(String... params) {
            super.onProgressUpdate(params);
            String text = params[0];
            if (!TextUtils.isEmpty(text)) {
                ActivityLogin.this.setProgressText(text);
            }
        }
    }

    /**
     * Sends a help request made by helpFix to the server. Whatever the answer, it then leaves for
     * the main screen.
     */
    private class HelpFixTask extends AsyncTask<String, String, Boolean> {
        /**
         * Holds the code returned by ServerApi.sendFeedback once doInBackground has run. Before
         * that it keeps the initial 20.
         */
        int resultCode = 20;
        /**
         * The ProgressDialog is built when the task object is created, so the task must be
         * constructed on the UI thread while the activity is alive.
         */
        private ProgressDialog progress = new ProgressDialog(ActivityLogin.this);

        public HelpFixTask() {
            this.progress.setMessage(ActivityLogin.this.getString(R.string.s_comm_with_server));
            this.progress.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Only a returned code of 0 counts as success. Any other code maps to FALSE.
            int code = ServerApi.sendFeedback(params[0], params[1]);
            this.resultCode = code;
            if (code == 0) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (this.progress.isShowing()) {
                this.progress.dismiss();
            }
            if (success) {
                AppUtils.showLongToast("");
            } else {
                AppUtils.showLongToast("");
            }
            // Both outcomes leave the login screen through navigateAfterLogin(false), which goes
            // to ActivityMainU1 when the feature is enabled.
            ActivityLogin.this.navigateAfterLogin(false);
        }

        @Override
        protected void onPreExecute() {
            this.progress.show();
        }
    }

    /**
     * Asks the sync manager to repair the notebook sync problem named in params[0].
     * fixErrorMessage starts it with the text it cut from the server's error message.
     */
    private class FixErrorTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progress = new ProgressDialog(ActivityLogin.this);

        public FixErrorTask() {
            this.progress.setMessage(ActivityLogin.this.getString(R.string.s_comm_with_server));
            this.progress.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return SyncManagerHolder.getInstance().fixNbkSyncProblem(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (this.progress.isShowing()) {
                this.progress.dismiss();
            }
            // Success dialog: the negative callback retries the sync with syncAndLogin(true), and
            // the positive one continues to the main screen. autoDismiss(false) leaves closing to
            // the library user, so each callback dismisses its dialog itself.
            if (success) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityLogin.this);
                builder.title("");
                builder.content("修复成功，请尝试重新同步。");
                builder.positiveText("").negativeText("").callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                        ActivityLogin.this.syncAndLogin(true);
                    }

                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                        ActivityLogin.this.navigateAfterLogin(false);
                    }
                });
                builder.cancelable(false);
                builder.autoDismiss(false);
                builder.build().show();
                return;
            }
            // The error code is read right after the failed attempt and captured as final so the
            // neutral callback can pass it to helpFix.
            final int errorCode = NetworkUtils.getLastErrorCode();
            String message = AppUtils.formatErrorMessage(errorCode, "");
            MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityLogin.this);
            builder.title("");
            builder.content(String.format("", message));
            builder.positiveText("").negativeText("").callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    ActivityLogin.this.syncAndLogin(true);
                }

                @Override
                public void onNeutral(MaterialDialog materialDialog) {
                    ActivityLogin.this.helpFix(errorCode, 0);
                    materialDialog.dismiss();
                }

                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    ActivityLogin.this.navigateAfterLogin(false);
                }
            });
            // The neutral button is added only for codes 122 and 123. For any other code onNeutral
            // is registered but has no button that could trigger it.
            if (errorCode == 122 || errorCode == 123) {
                builder.neutralText("");
            }
            builder.cancelable(false);
            builder.autoDismiss(false);
            builder.build().show();
        }

        @Override
        protected void onPreExecute() {
            this.progress.show();
        }
    }

    /**
     * Restores notebooks in the background. The Integer result is the failure count reported by
     * AppUtils.restoreNotebooks, and zero means a clean restore.
     */
    private class RepairDataTask extends AsyncTask<String, String, Integer> {
        private ProgressDialog progress = new ProgressDialog(ActivityLogin.this);

        public RepairDataTask() {
            this.progress.setMessage("正在修复数据");
            this.progress.setCancelable(false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return AppUtils.restoreNotebooks();
        }

        @Override
        protected void onPostExecute(Integer failedCount) {
            super.onPostExecute(failedCount);
            if (this.progress.isShowing()) {
                this.progress.dismiss();
            }
            // A clean restore goes straight into another automatic sync, whose outcome comes back
            // as a new SyncResultEvent.
            if (failedCount.intValue() == 0) {
                ActivityLogin.this.syncAndLogin(true);
                return;
            }
            MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityLogin.this);
            builder.content(String.format("", failedCount));
            builder.title("");
            builder.positiveText("").callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    ActivityLogin.this.navigateAfterLogin(false);
                }
            });
            builder.cancelable(false);
            // The dialog is kept in the activity's dialog field because its positive callback does
            // not dismiss it. navigateAfterLogin closes it through dismissDialog before switching
            // screens.
            ActivityLogin.this.dialog = builder.build();
            ActivityLogin.this.dialog.show();
        }

        @Override
        protected void onPreExecute() {
            this.progress.show();
        }
    }

    /**
     * Registers an e-mail or phone account. params are [account, name, password], while
     * ServerApi.registerAccount receives (account, password, name).
     */
    public class EmailRegisterTask extends AsyncTask<String, String, Boolean> {
        private String accountArg;
        private String nameArg;
        private String passwordArg;

        @Override
        protected Boolean doInBackground(String... params) {
            this.accountArg = params[0];
            this.nameArg = params[1];
            this.passwordArg = params[2];
            return ServerApi.registerAccount(this.accountArg, this.passwordArg, this.nameArg);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Success chain: LoginUserEvent sets lastUserId, onRegisterSuccess shows the coin
            // dialog, and its dismissal posts RegisterSuccessEvent. That event calls loginByEmail,
            // which reads the account and password from the still-filled edit fields.
            if (success) {
                EventBus.getDefault().post(new AppEvents.LoginUserEvent(this.accountArg));
                ActivityLogin.this.onRegisterSuccess();
                return;
            }
            // On failure the progress wheel is replaced by the current view state again before the
            // error dialog opens, so the user can correct the form.
            ActivityLogin.this.hideProgress(true);
            int errorCode = NetworkUtils.getLastErrorCode();
            if (errorCode == 37) {
                String message = String.format(ActivityLogin.this.getString(R.string.s_register_user_exist));
                DialogUtils.showMessage(ActivityLogin.this.getString(R.string.s_register_fail), message, false, ActivityLogin.this);
            } else if (errorCode == 116) {
                String message = String.format(ActivityLogin.this.getString(R.string.s_register_user_close));
                DialogUtils.showMessage(ActivityLogin.this.getString(R.string.s_register_fail), message, false, ActivityLogin.this);
            } else {
                String message = AppUtils.formatErrorMessage(errorCode, "");
                DialogUtils.showMessage(ActivityLogin.this.getString(R.string.s_register_fail), message, false, ActivityLogin.this);
            }
        }

        @Override
        protected void onPreExecute() {
            ActivityLogin.this.showProgress(ActivityLogin.this.getString(R.string.s_comm_with_server));
        }
    }

    /**
     * The view-state constants name the three layouts: VIEW_STATE_MAIN shows the social buttons,
     * VIEW_STATE_LOGIN shows email and password, and VIEW_STATE_REGISTER also shows the name
     * field. Only setViewState writes viewState.
     */
    private static final int VIEW_STATE_LOGIN = 1;

    private static final int VIEW_STATE_MAIN = 0;

    private static final int VIEW_STATE_REGISTER = 2;
    protected Button actionNegativeButton;

    protected Button actionPositiveButton;
    private CheckBox cannotLoginUserAgreementCheckBox;
    protected TextView cannotLoginUserAgreementText;
    protected TextView cannotLoginTextView;
    protected TextView cannotLoginPrivacyPolicyText;
    protected ViewGroup cannotLoginPolicyGroup;
    protected ViewGroup editGroup;
    protected EditText emailEditText;

    /**
     * Message of the last social authorization error from shareListener. openComment appends it to
     * the report text so the comment screen shows what failed.
     */
    private String errorMessage;
    /**
     * The dialog that dismissDialog and onBackPressed keep track of. The back-press dialogs set it
     * back to null when they close.
     */
    protected MaterialDialog dialog = null;
    protected ViewGroup actionGroup;
    protected TextView introHintTextView;
    protected ViewGroup introPolicyGroup;
    private String gender;
    /**
     * Account of the last successful registration, set by onEvent(LoginUserEvent). A successful
     * sync for the same email counts as a fresh login in onEvent(SyncResultEvent).
     */
    private String lastUserId;
    protected TextView loginOrRegisterTextView;
    /**
     * Short tag naming the login method last tried, such as "login:wechat; ". openComment puts it
     * in front of errorMessage.
     */
    private String loginTag;
    protected TextView userAgreementText;
    protected TextView privacyPolicyText;
    protected TextView progressText;
    /**
     * True while startSync runs an automatic login. onClick ignores every click until
     * onEvent(SyncResultEvent) or startPreparation clears it.
     */
    private boolean busy;
    protected RelativeLayout mainLayout;
    protected ImageView qqPointerImageView;
    protected Button qqButton;
    private String nickname;
    protected ViewGroup progressGroup;
    protected ProgressWheel progressWheel;
    protected Button weiboButton;
    protected Button phoneButton;
    protected Button wechatButton;
    protected ImageView weiboPointerImageView;
    private String openId;

    protected ImageView wechatPointerImageView;
    protected EditText passwordEditText;
    protected EditText nameEditText;

    /**
     * Platform of the last social login, as bindViews read it: 1 Weibo, 2 WeChat, 3 QQ, 0 for
     * none. It picks which pointer image setViewState and switchViewState show, hide or animate.
     */
    private int loginType = 0;
    protected Utils.UMAdapt.PlatformHelper shareHelper = null;
    /**
     * True until showPermissionDialog has run once. After that, checkPermissions goes straight to
     * the system permission requests without the explanatory dialog.
     */
    private boolean showIntro = true;
    protected ImageView sloganImageView;
    protected ViewGroup socialLoginGroup;
    /**
     * Mirrors the activity's visible lifetime through onStart and onStop. The social and migration
     * tasks check it before acting on their results.
     */
    private boolean started = false;
    protected ViewGroup socialTextGroup;
    private boolean syncEnabled = true;
    /**
     * Queue of ungranted permission-group codes from PermissionUtils.getUngrantedCodes. The head
     * is the group being requested, and it is removed only when every permission in its result is
     * granted.
     */
    private List<Integer> pendingPermissions = new ArrayList<>();
    private int viewState = VIEW_STATE_MAIN;
    private CheckBox userAgreementCheckBox;

    /**
     * Single listener for both stages of a social login: action 1 reports a finished authorization
     * and action 2 the fetched user profile, which leads to the server login.
     */
    private Utils.UMAdapt.AuthListener shareListener = new Utils.UMAdapt.AuthListener() {
        @Override
        public void onMediaCancel(Utils.UMAdapt.SHARE_MEDIA media, int action) {
            ActivityLogin.this.hideProgress(true);
            AppUtils.showLongToast("");
        }

        @Override
        public void onMediaComplete(Utils.UMAdapt.SHARE_MEDIA media, int action, Map<String, String> map) {
            // After authorization the same listener is passed to fetchUserInfo, so the profile
            // comes back through this method as action 2.
            switch (action) {
                case 1:
                    ActivityLogin.this.setProgressText("正在获取授权信息");
                    ActivityLogin.this.getShareHelper().fetchUserInfo(ActivityLogin.this, media, ActivityLogin.this.shareListener);
                    return;
                case 2:
                    // gender stays at its initial value unless the platform's gender field equals
                    // the compared value, in which case it becomes "1". The result is stored in
                    // the activity before the server login reads it.
                    String gender = "";
                    switch (media) {
                        case SINA:
                            String sinaUid = map.get("");
                            String sinaName = map.get("screen_name");
                            String sinaGender = map.get("gender");
                            // Missing uid, name or gender stops the login with a toast and
                            // restores the current view state instead of calling the server.
                            if (TextUtils.isEmpty(sinaUid) || sinaName == null || sinaGender == null) {
                                ActivityLogin.this.hideProgress(true);
                                AppUtils.showLongToast("发生错误：获取微博用户信息失败");
                                return;
                            }
                            ActivityLogin.this.openId = sinaUid;
                            if (sinaGender.equals("")) {
                                gender = "1";
                            }
                            ActivityLogin.this.gender = gender;
                            ActivityLogin.this.nickname = sinaName;
                            ActivityLogin.this.loginWeiboServer();
                            return;
                        case QQ:
                            String qqOpenId = map.get("openid");
                            String qqName = map.get("screen_name");
                            String qqGender = map.get("gender");
                            if (TextUtils.isEmpty(qqOpenId) || qqName == null || qqGender == null) {
                                ActivityLogin.this.hideProgress(true);
                                AppUtils.showLongToast("发生错误：获取QQ用户信息失败");
                                return;
                            }
                            ActivityLogin.this.openId = qqOpenId;
                            if (qqGender.equals("")) {
                                gender = "1";
                            }
                            ActivityLogin.this.gender = gender;
                            ActivityLogin.this.nickname = qqName;
                            ActivityLogin.this.loginQQServer();
                            return;
                        case WEIXIN:
                            // Only the WeChat branch checks the map for null before reading it.
                            if (map == null) {
                                ActivityLogin.this.hideProgress(true);
                                AppUtils.showLongToast("发生错误：获取微信用户信息失败");
                                return;
                            }
                            String wechatOpenId = map.get("openid");
                            String wechatName = map.get("screen_name");
                            String wechatGender = map.get("gender");
                            if (TextUtils.isEmpty(wechatOpenId) || wechatName == null || wechatGender == null) {
                                ActivityLogin.this.hideProgress(true);
                                AppUtils.showLongToast("发生错误：获取微信用户信息失败");
                                return;
                            }
                            ActivityLogin.this.openId = wechatOpenId;
                            // WeChat's gender field is compared with "1" directly, so a WeChat
                            // value of "1" produces gender "1".
                            if (wechatGender.equals("1")) {
                                gender = "1";
                            }
                            ActivityLogin.this.gender = gender;
                            ActivityLogin.this.nickname = wechatName;
                            ActivityLogin.this.loginWechatServer();
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }

        @Override
        public void onMediaError(Utils.UMAdapt.SHARE_MEDIA media, int action, Throwable error) {
            // A SyncDoneEvent is posted so onEvent(SyncDoneEvent) hides the progress wheel and
            // restores the views, the same cleanup the cancel path does directly.
            EventBus.getDefault().post(new AppEvents.SyncDoneEvent());
            switch (action) {
                case 1:
                    switch (media) {
                        case SINA:
                            AppUtils.showLongToast("微博授权失败，请下载最新版微博APP后重试或使用其他方式\n" + error.getMessage());
                            break;
                        case QQ:
                            AppUtils.showLongToast("" + error.getMessage());
                            break;
                        case WEIXIN:
                            AppUtils.showLongToast("微信授权失败，请尝试其他方式\n" + error.getMessage());
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (media) {
                        case SINA:
                            AppUtils.showLongToast("微博获取用户信息失败，请尝试其他方式\n" + error.getMessage());
                            break;
                        case QQ:
                            AppUtils.showLongToast("" + error.getMessage());
                            break;
                        case WEIXIN:
                            AppUtils.showLongToast("微信获取用户信息失败，请尝试其他方式\n" + error.getMessage());
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Kept for the help sheet's comment option. For example, a failed WeChat authorization
            // with message "timeout" makes openComment send "login:wechat; timeout; ".
            ActivityLogin.this.errorMessage = error.getMessage();
        }

        @Override
        public void onMediaStart(Utils.UMAdapt.SHARE_MEDIA media) {
        }
    };

    /**
     * Clears the social profile fields and the error text, and sets the tag to "login:notset; " so
     * a report sent before any attempt still names the login method.
     */
    private void resetLoginState() {
        this.lastUserId = "";
        this.nickname = "";
        this.openId = "";
        this.gender = "";
        this.loginTag = "login:notset; ";
        this.errorMessage = "";
    }

    /**
     * The extra joins loginTag, errorMessage and "; ". Right after resetLoginState it is
     * "login:notset; ; ".
     */
    private void openComment() {
        Intent intent = new Intent(this, ActivityComment.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", this.loginTag + this.errorMessage + "; ");
        startActivity(intent);
    }

    /**
     * The tag is set before the checks, so a later comment report names WeChat even when the
     * attempt stopped because WeChat is missing or the network is down.
     */
    private void loginWithWechat() {
        this.loginTag = String.format("login:wechat; ");
        if (!WXAPIFactory.createWXAPI(this, null).isWXAppInstalled()) {
            DialogUtils.showMessage("您还未安装微信", "", false, this);
        } else if (!DialogUtils.isNetworkAvailable(this)) {
            DialogUtils.showMessage("您需要先联网", "", false, this);
        } else {
            showProgress("正在连接微信");
            getShareHelper().authorize(this, Utils.UMAdapt.SHARE_MEDIA.WEIXIN, this.shareListener);
        }
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, ActivityWebPage.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "");
        intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", "");
        startActivity(intent);
    }

    /**
     * Unlike the WeChat and QQ paths, Weibo is not checked for an installed client. Only the
     * network is checked before authorization starts.
     */
    private void loginWithWeibo() {
        this.loginTag = String.format("login:weibo; ");
        if (!DialogUtils.isNetworkAvailable(this)) {
            DialogUtils.showMessage("您需要先联网", "", false, this);
            return;
        }
        showProgress("正在连接微博");
        getShareHelper().authorize(this, Utils.UMAdapt.SHARE_MEDIA.SINA, this.shareListener);
    }

    /**
     * Takes the text after the first ':' as the problem name. For example, "nbk:abc:1" gives
     * "abc:1", and a message without ':' gives an empty name, which only toasts. Only error code
     * 404 goes on to FixErrorTask.
     */
    private void fixErrorMessage(int errorCode, int subErrorCode, String message) {
        String problem = message.contains(":") ? message.substring(message.indexOf(":") + 1) : "";
        if (errorCode != 404) {
            AppUtils.showLongToast(String.format("无法修复此错误:%s", Integer.valueOf(errorCode)));
            return;
        }
        if (TextUtils.isEmpty(problem)) {
            AppUtils.showLongToast("");
            return;
        }
        new FixErrorTask().execute(new String[]{problem, ""});
    }

    /**
     * Sends a help code built from both numbers. For example, helpFix(30, 7) sends "HelpFix 30 7"
     * as the second feedback field.
     */
    private void helpFix(int errorCode, int subErrorCode) {
        new HelpFixTask().execute(new String[]{"", String.format("HelpFix %d %d", Integer.valueOf(errorCode), Integer.valueOf(subErrorCode))});
    }

    private void openUserAgreement() {
        Intent intent = new Intent(this, ActivityWebPage.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "用户使用协议");
        intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", "");
        startActivity(intent);
    }

    /**
     * The sheet has two extra buttons. onOtherButtonClick maps index 0 to the forgot-password
     * screen and index 1 to the comment screen.
     */
    private void showHelpSheet() {
        ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("").setOtherButtonTitles("", "").setCancelableOnTouchOutside(true).setListener(this).show();
    }

    /**
     * Sets visibilities at once without animation. switchViewState calls it when its last
     * animation ends, and hideProgress calls it to re-apply the current state, so the branch
     * depends on both the previous and the new state.
     */
    private void setViewState(int state) {
        int previousState = this.viewState;
        if (state != VIEW_STATE_MAIN) {
            if (state != VIEW_STATE_LOGIN) {
                if (state == VIEW_STATE_REGISTER) {
                    // From LOGIN the email and password fields are already visible, so going to
                    // REGISTER only reveals the name field and hides the cannot-login link.
                    if (previousState == VIEW_STATE_LOGIN) {
                        this.nameEditText.setVisibility(View.VISIBLE);
                        this.cannotLoginTextView.setVisibility(View.INVISIBLE);
                        this.cannotLoginTextView.setAnimation(null);
                        this.editGroup.setVisibility(View.VISIBLE);
                        this.actionPositiveButton.setText("");
                    } else {
                        this.socialTextGroup.setVisibility(View.INVISIBLE);
                        switch (this.loginType) {
                            case 1:
                                this.weiboPointerImageView.setVisibility(View.INVISIBLE);
                                break;
                            case 2:
                                this.wechatPointerImageView.setVisibility(View.INVISIBLE);
                                break;
                            case 3:
                                this.qqPointerImageView.setVisibility(View.INVISIBLE);
                                break;
                            default:
                                break;
                        }
                        this.wechatButton.setVisibility(View.INVISIBLE);
                        this.phoneButton.setVisibility(View.INVISIBLE);
                        this.qqButton.setVisibility(View.INVISIBLE);
                        this.weiboButton.setVisibility(View.INVISIBLE);
                        this.emailEditText.setVisibility(View.VISIBLE);
                        this.passwordEditText.setVisibility(View.VISIBLE);
                        this.introHintTextView.setVisibility(View.INVISIBLE);
                        this.introPolicyGroup.setVisibility(View.INVISIBLE);
                        this.socialLoginGroup.setVisibility(View.GONE);
                        this.actionGroup.setVisibility(View.VISIBLE);
                        this.loginOrRegisterTextView.setVisibility(View.INVISIBLE);
                        this.nameEditText.setVisibility(View.VISIBLE);
                        this.cannotLoginTextView.setVisibility(View.INVISIBLE);
                        this.cannotLoginTextView.setAnimation(null);
                        this.editGroup.setVisibility(View.VISIBLE);
                        this.actionPositiveButton.setText("");
                    }
                    this.viewState = state;
                    return;
                }
                return;
            }
            // The login/register link is made visible only when coming from REGISTER. Coming from
            // MAIN its visibility is left as it was.
            this.loginOrRegisterTextView.setText("");
            if (previousState == VIEW_STATE_REGISTER) {
                this.loginOrRegisterTextView.setVisibility(View.VISIBLE);
            }
            this.socialTextGroup.setVisibility(View.INVISIBLE);
            switch (this.loginType) {
                case 1:
                    this.weiboPointerImageView.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    this.wechatPointerImageView.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    this.qqPointerImageView.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
            this.wechatButton.setVisibility(View.INVISIBLE);
            this.phoneButton.setVisibility(View.INVISIBLE);
            this.qqButton.setVisibility(View.INVISIBLE);
            this.weiboButton.setVisibility(View.INVISIBLE);
            this.emailEditText.setVisibility(View.VISIBLE);
            this.passwordEditText.setVisibility(View.VISIBLE);
            this.cannotLoginTextView.setVisibility(View.VISIBLE);
            this.cannotLoginPolicyGroup.setVisibility(View.VISIBLE);
            this.editGroup.setVisibility(View.VISIBLE);
            this.introHintTextView.setVisibility(View.INVISIBLE);
            this.introPolicyGroup.setVisibility(View.INVISIBLE);
            this.socialLoginGroup.setVisibility(View.GONE);
            this.actionGroup.setVisibility(View.VISIBLE);
            this.viewState = state;
            return;
        }
        // Back from LOGIN only the social layout needs restoring. The name field is not changed in
        // this branch.
        if (previousState == VIEW_STATE_LOGIN) {
            this.loginOrRegisterTextView.setText("");
            switch (this.loginType) {
                case 1:
                    this.weiboPointerImageView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    this.wechatPointerImageView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    this.qqPointerImageView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            this.socialTextGroup.setVisibility(View.VISIBLE);
            this.wechatButton.setVisibility(View.VISIBLE);
            this.phoneButton.setVisibility(View.VISIBLE);
            this.qqButton.setVisibility(View.VISIBLE);
            this.weiboButton.setVisibility(View.VISIBLE);
            this.emailEditText.setVisibility(View.INVISIBLE);
            this.passwordEditText.setVisibility(View.INVISIBLE);
            this.cannotLoginTextView.setVisibility(View.INVISIBLE);
            this.cannotLoginPolicyGroup.setVisibility(View.INVISIBLE);
            this.introHintTextView.setVisibility(View.VISIBLE);
            this.introPolicyGroup.setVisibility(View.VISIBLE);
            this.actionGroup.setVisibility(View.INVISIBLE);
            this.socialLoginGroup.setVisibility(View.VISIBLE);
            this.editGroup.setVisibility(View.INVISIBLE);
        } else {
            this.loginOrRegisterTextView.setText("");
            this.loginOrRegisterTextView.setVisibility(View.VISIBLE);
            this.actionPositiveButton.setText("");
            this.nameEditText.setVisibility(View.INVISIBLE);
            switch (this.loginType) {
                case 1:
                    this.weiboPointerImageView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    this.wechatPointerImageView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    this.qqPointerImageView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            this.socialTextGroup.setVisibility(View.VISIBLE);
            this.wechatButton.setVisibility(View.VISIBLE);
            this.phoneButton.setVisibility(View.VISIBLE);
            this.qqButton.setVisibility(View.VISIBLE);
            this.weiboButton.setVisibility(View.VISIBLE);
            this.emailEditText.setVisibility(View.INVISIBLE);
            this.passwordEditText.setVisibility(View.INVISIBLE);
            this.cannotLoginTextView.setVisibility(View.INVISIBLE);
            this.cannotLoginPolicyGroup.setVisibility(View.INVISIBLE);
            this.introHintTextView.setVisibility(View.VISIBLE);
            this.introPolicyGroup.setVisibility(View.VISIBLE);
            this.actionGroup.setVisibility(View.INVISIBLE);
            this.socialLoginGroup.setVisibility(View.VISIBLE);
            this.editGroup.setVisibility(View.INVISIBLE);
        }
        this.viewState = state;
    }

    /**
     * Clears cached files and runs the storage check again, so the low-space dialog reappears
     * while free space is still under 10 MB.
     */
    private void clearCacheAndRetry() {
        AppUtils.clearCacheFiles();
        AppUtils.showLongToast("");
        checkStorageAndStart();
    }

    /**
     * The first step that touches view fields, because bindViews runs here. Earlier startup steps
     * (agreement, permissions, SD card, storage) must not use the views.
     */
    private void startPreparation() {
        this.busy = false;
        AppUtils.logInfo(String.format("Prepared %s, SDCard %s", AppPreferences.isDataEnsured() ? "YES" : "", DialogUtils.hasSdCard() ? "YES" : ""));
        resetLoginState();
        bindViews();
        NotificationUtils.init();
        CiDaoApplication.setCurrentActivity(this);
        // When data is not yet in place or needs repair, MigrateDataTask runs. The intro guide
        // opens over this screen at most once, since the flag is stored before it starts.
        if (!AppPreferences.isDataEnsured() || AppPreferences.isNeedDataRepair()) {
            if (!AppPreferences.isSplashIntroShowed()) {
                AppPreferences.setSplashIntroShowed(true);
                startActivity(new Intent(this, ActivityIntroGuide.class));
            }
            new MigrateDataTask().execute(new String[0]);
        } else {
            // With data ready but the intro guide not yet shown, this start only opens the guide
            // and skips the cache check and auto-login.
            if (!AppPreferences.isSplashIntroShowed()) {
                AppPreferences.setSplashIntroShowed(true);
                startActivity(new Intent(this, ActivityIntroGuide.class));
            } else {
                checkCacheValid();
                checkAutoLogin();
            }
        }
        // The two analytics events are sent on every preparation, whichever branch ran.
        AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_first_login");
        AnalyticsReporterHolder.getInstance().trackCustomEvent("z3_reach_login", "");
    }

    /**
     * Auto-login needs all four stored credentials. With the startup sync turned off or no network
     * it goes straight on, otherwise it syncs first. Incomplete credentials leave the user on the
     * login screen.
     */
    private void checkAutoLogin() {
        if (checkLoginInfoComplete()) {
            if (AppPreferences.isCloseStartupSync() || !DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                goToNextPage();
            } else {
                startSync();
            }
        }
    }

    /**
     * Any exception from dismiss is swallowed, and the finally block always clears the field so a
     * stale dialog is never dismissed twice.
     */
    private void dismissDialog() {
        try {
            Dialog current = this.dialog;
            if (current != null && current.isShowing()) {
                this.dialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            this.dialog = null;
        }
    }

    /**
     * Fallback when the user declines permissions: it opens ActivityFiftyYin with the from-login
     * flag, clears activities above it and finishes this one.
     */
    private void openMainFiftyYin() {
        Intent intent = new Intent(this, ActivityFiftyYin.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_ENTER_FROM_LOGIN", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        finish();
    }

    /**
     * resetTokens runs before navigateAfterLogin(true), so the next screen starts with
     * reinitialized AppUtils state.
     */
    private void finishLogin() {
        resetTokens();
        navigateAfterLogin(true);
    }

    private void openForgetPassword() {
        startActivity(new Intent(this, ActivityForgetPassword.class));
    }

    /**
     * Created lazily: initShareSdk creates the helper and registers platform credentials. The
     * plain create fallback only runs if the field is still null afterwards.
     */
    private Utils.UMAdapt.PlatformHelper getShareHelper() {
        if (this.shareHelper == null) {
            initShareSdk();
            if (this.shareHelper == null) {
                this.shareHelper = Utils.UMAdapt.PlatformHelper.create(this);
            }
        }
        return this.shareHelper;
    }

    /**
     * The soft keyboard is closed through the focused view's window token. With no focused view
     * nothing is hidden.
     */
    private void hideKeyboard() {
        this.mainLayout.requestLayout();
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * restoreViews re-applies the current viewState and hides the slogan. With false only the
     * wheel is hidden, which onEvent(SyncResultEvent) uses when an error dialog opens.
     */
    private void hideProgress(boolean restoreViews) {
        AppUtils.logDebug("hideProgress");
        this.progressGroup.setVisibility(View.GONE);
        if (restoreViews) {
            setViewState(this.viewState);
            this.sloganImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Back from the email form: LOGIN and REGISTER animate to MAIN, and MAIN ignores the button.
     */
    private void onNegativeAction() {
        switch (this.viewState) {
            case VIEW_STATE_LOGIN:
            case VIEW_STATE_REGISTER:
                switchViewState(VIEW_STATE_MAIN);
                return;
            default:
                return;
        }
    }

    /**
     * Opens this app's system settings page with request code 0. onActivityResult answers that
     * code by running checkPermissions again.
     */
    private void openAppSettings() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 0);
    }

    /**
     * Ignored while a sync runs or the progress wheel shows. Item 0 animates to the login form,
     * and any other item to the register form.
     */
    private void showPhoneLoginDialog() {
        if (SettingsHolder.getInstance().isRunning()) {
            return;
        }
        if (this.progressGroup.getVisibility() != View.VISIBLE) {
            List<String> items = new ArrayList<>();
            items.add("用手机或邮箱登录");
            items.add("用手机或邮箱注册");
            new MaterialDialog.Builder(this).items(items).itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence text) {
                    if (position == 0) {
                        ActivityLogin.this.switchViewState(VIEW_STATE_LOGIN);
                    } else {
                        ActivityLogin.this.switchViewState(VIEW_STATE_REGISTER);
                    }
                }
            }).cancelable(true).show();
        }
    }

    /**
     * The positive button stores the exit request and exits the app. The dismiss listener finishes
     * this activity on any close, including the negative button.
     */
    private void showExitDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("");
        builder.negativeText("").positiveText("").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog) {
                materialDialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog materialDialog) {
                materialDialog.dismiss();
                AppUtils.showLongToast("");
                AppPreferences.setExitRequested(true);
                AppUtils.exitApp();
            }
        });
        builder.cancelable(false);
        MaterialDialog exitDialog = builder.build();
        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ActivityLogin.this.finish();
            }
        });
        exitDialog.show();
    }

    /**
     * The positive button logs in from LOGIN and registers from REGISTER, through
     * submitEmailLogin. In MAIN it does nothing.
     */
    private void onPositiveAction() {
        switch (this.viewState) {
            case VIEW_STATE_LOGIN:
                loginByEmail();
                return;
            case VIEW_STATE_REGISTER:
                submitEmailLogin();
                return;
            default:
                return;
        }
    }

    /**
     * Guarded like showPhoneLoginDialog. Both MAIN and LOGIN animate to REGISTER, and REGISTER
     * itself ignores the link.
     */
    private void onLoginOrRegister() {
        if (SettingsHolder.getInstance().isRunning()) {
            return;
        }
        if (this.progressGroup.getVisibility() != View.VISIBLE) {
            switch (this.viewState) {
                case VIEW_STATE_MAIN:
                    switchViewState(VIEW_STATE_REGISTER);
                    return;
                case VIEW_STATE_LOGIN:
                    switchViewState(VIEW_STATE_REGISTER);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The shake is always loaded, but it starts on the agreement group only when animate is true,
     * after a 3500 ms delay.
     */
    private void shakeAgreement(boolean animate) {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        if (animate) {
            shake.setStartOffset(3500);
            findViewById(R.id.agreementGroup).startAnimation(shake);
        }
    }

    /**
     * QQ must be installed according to ShareManager before the network is checked. Only then does
     * the progress view open and authorization start.
     */
    private void loginWithQQ() {
        this.loginTag = String.format("login:qq; ");
        if (!ShareManager.isInstalled(this, Platform.QQ)) {
            DialogUtils.showMessage("", "", false, this);
        } else if (DialogUtils.isNetworkAvailable(this)) {
            showProgress("");
            getShareHelper().authorize(this, Utils.UMAdapt.SHARE_MEDIA.QQ, this.shareListener);
        } else {
            DialogUtils.showMessage("您需要先联网", "", false, this);
        }
    }

    /**
     * Validates the register form in a fixed order and stops at the first failure, focusing the
     * offending field. For example, a 71-character name fails the 70 limit, and "abc12" passes the
     * letters-and-digits check but fails the 6-character minimum.
     */
    private void submitEmailLogin() {
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage("您需要先联网", "", false, this);
            return;
        }
        String account = this.emailEditText.getText().toString().trim();
        String password = this.passwordEditText.getText().toString().trim();
        String name = this.nameEditText.getText().toString().trim();
        if (account.length() == 0) {
            AppUtils.showLongToast("请输入您的邮箱或国内手机号");
            this.emailEditText.requestFocus();
        } else if (name.length() == 0) {
            AppUtils.showLongToast("请输入您的昵称");
            this.nameEditText.requestFocus();
        } else if (password.length() == 0) {
            AppUtils.showLongToast("请输入您的密码");
            this.passwordEditText.requestFocus();
        } else if (name.length() > 70) {
            AppUtils.showLongToast("您的名字过长");
            this.nameEditText.requestFocus();
        } else if (!DialogUtils.isValidEmail(account) && !AppUtils.isValidPhone(account)) {
            AppUtils.showLongToast("邮箱或国内手机号格式错误");
            this.emailEditText.requestFocus();
        } else if (!DialogUtils.isAlphanumeric(password)) {
            AppUtils.showLongToast("密码只能是字母和数字");
            this.passwordEditText.requestFocus();
        } else if (password.length() < 6) {
            AppUtils.showLongToast("");
            this.passwordEditText.requestFocus();
        } else {
            // Phone numbers are mapped through AppUtils.mapPhoneAddress before registration.
            // E-mail addresses are sent as typed, after trimming.
            if (AppUtils.isValidPhone(account)) {
                account = AppUtils.mapPhoneAddress(String.format("", account, ""));
            }
            registerAccount(account, name, password);
        }
    }

    /**
     * Requests the group at the head of the queue with request code 0. When the queue is empty,
     * startup moves on to the SD card check.
     */
    private void requestNextPermission() {
        if (this.pendingPermissions.size() > 0) {
            PermissionUtils.requestPermissionGroup(this, this.pendingPermissions.get(0).intValue(), 0);
        } else {
            checkSdCard();
        }
    }

    private void setProgressText(String text) {
        this.progressText.setText(text);
    }

    private void openIntroGuide() {
        startActivity(new Intent(this, ActivityIntroGuide.class));
    }

    /**
     * The rationale for group code 0 is rendered as HTML. The positive button starts the request
     * loop, and the negative goes to the fifty-yin screen. showIntro is cleared so later passes
     * skip this dialog.
     */
    private void showPermissionDialog() {
        new MaterialDialog.Builder(this).title("尊敬的用户，最最日语需要一些基本权限来保证正常运行：").content(Html.fromHtml(PermissionUtils.getRationale(0))).cancelable(false).positiveText("好的，开始授权").negativeText("仅使用五十音").negativeColor(getResources().getColor(R.color.negative_text_color)).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                ActivityLogin.this.requestNextPermission();
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                ActivityLogin.this.openMainFiftyYin();
            }
        }).show();
        this.showIntro = false;
    }

    /**
     * canAskAgain chooses the positive action: request the group again, or open app settings,
     * whose return runs checkPermissions. Declining again leads to the fifty-yin screen.
     */
    private void showPermissionRationale(final int permissionCode, final boolean canAskAgain) {
        String rationale = PermissionUtils.getRationale(permissionCode);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).content(rationale).cancelable(false).positiveText(canAskAgain ? "" : "").negativeText("仅使用五十音").negativeColor(getResources().getColor(R.color.negative_text_color)).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                if (canAskAgain) {
                    ActivityLogin.this.requestNextPermission();
                } else {
                    ActivityLogin.this.openAppSettings();
                }
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                ActivityLogin.this.openMainFiftyYin();
            }
        });
        builder.show();
    }

    /**
     * Hides the forms and social buttons and shows the slogan and wheel. An empty text keeps
     * whatever the progress label showed before.
     */
    private void showProgress(String text) {
        hideKeyboard();
        this.socialLoginGroup.setVisibility(View.GONE);
        this.loginOrRegisterTextView.clearAnimation();
        this.loginOrRegisterTextView.setVisibility(View.INVISIBLE);
        this.loginOrRegisterTextView.invalidate();
        this.editGroup.setVisibility(View.INVISIBLE);
        this.sloganImageView.setVisibility(View.VISIBLE);
        this.actionGroup.clearAnimation();
        this.actionGroup.setVisibility(View.GONE);
        this.progressGroup.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(text)) {
            this.progressText.setText(text);
        }
    }

    /**
     * viewState changes only when the final animation's listener calls setViewState. A second call
     * during the animation therefore sees the old state and starts the animations again.
     */
    private void switchViewState(int state) {
        if (state != this.viewState) {
            switch (this.viewState) {
                case VIEW_STATE_MAIN:
                    if (state == VIEW_STATE_LOGIN) {
                        this.editGroup.setVisibility(View.VISIBLE);
                        Animation socialTextAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation qqAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation wechatAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation weiboAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation emailAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation passwordAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation cannotLoginAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation cannotLoginPolicyAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation introHintAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation introPolicyAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation actionGroupAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_move_in);
                        // Staggered start offsets in milliseconds: social text leaves at 0, the
                        // three buttons at 100, the intro policy at 200 and the hint at 300.
                        // Email, password, policy and cannot-login then appear at 400, 500, 600
                        // and 700.
                        socialTextAnim.setStartOffset(0);
                        wechatAnim.setStartOffset(100);
                        qqAnim.setStartOffset(100);
                        weiboAnim.setStartOffset(100);
                        introPolicyAnim.setStartOffset(200);
                        introHintAnim.setStartOffset(300);
                        emailAnim.setStartOffset(400);
                        passwordAnim.setStartOffset(500);
                        cannotLoginPolicyAnim.setStartOffset(600);
                        cannotLoginAnim.setStartOffset(700);
                        actionGroupAnim.setStartOffset(0);
                        crossFadeText(this.loginOrRegisterTextView, "");
                        switch (this.loginType) {
                            case 1:
                                this.weiboPointerImageView.startAnimation(weiboAnim);
                                break;
                            case 2:
                                this.wechatPointerImageView.startAnimation(wechatAnim);
                                break;
                            case 3:
                                this.qqPointerImageView.startAnimation(qqAnim);
                                break;
                            default:
                                break;
                        }
                        this.socialTextGroup.startAnimation(socialTextAnim);
                        this.wechatButton.startAnimation(wechatAnim);
                        // The phone button reuses wechatAnim, so it disappears together with the
                        // WeChat button at 100 ms.
                        this.phoneButton.startAnimation(wechatAnim);
                        this.weiboButton.startAnimation(weiboAnim);
                        this.qqButton.startAnimation(qqAnim);
                        this.emailEditText.startAnimation(emailAnim);
                        this.passwordEditText.startAnimation(passwordAnim);
                        this.cannotLoginTextView.startAnimation(cannotLoginAnim);
                        this.cannotLoginPolicyGroup.startAnimation(cannotLoginPolicyAnim);
                        this.introHintTextView.startAnimation(introHintAnim);
                        this.introPolicyGroup.startAnimation(introPolicyAnim);
                        this.actionGroup.startAnimation(actionGroupAnim);
                        // The listener sits on the 700 ms cannot-login animation, the latest of
                        // the appear animations to start, so LOGIN is applied once the cascade has
                        // played.
                        cannotLoginAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ActivityLogin.this.setViewState(VIEW_STATE_LOGIN);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        return;
                    } else if (state == VIEW_STATE_REGISTER) {
                        // Register cascade: name, email, password and policy appear at 400, 500,
                        // 600 and 700 ms. The link text fades out instead of cross-fading.
                        this.actionPositiveButton.setText("");
                        this.editGroup.setVisibility(View.VISIBLE);
                        Animation socialTextAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation qqAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation wechatAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation weiboAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation nameAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation emailAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation passwordAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation cannotLoginPolicyAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation introHintAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation introPolicyAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation actionGroupAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_move_in);
                        socialTextAnim.setStartOffset(0);
                        wechatAnim.setStartOffset(100);
                        qqAnim.setStartOffset(100);
                        weiboAnim.setStartOffset(100);
                        introPolicyAnim.setStartOffset(200);
                        introHintAnim.setStartOffset(300);
                        nameAnim.setStartOffset(400);
                        emailAnim.setStartOffset(500);
                        passwordAnim.setStartOffset(600);
                        cannotLoginPolicyAnim.setStartOffset(700);
                        actionGroupAnim.setStartOffset(0);
                        fadeOutText(this.loginOrRegisterTextView);
                        switch (this.loginType) {
                            case 1:
                                this.weiboPointerImageView.startAnimation(weiboAnim);
                                break;
                            case 2:
                                this.wechatPointerImageView.startAnimation(wechatAnim);
                                break;
                            case 3:
                                this.qqPointerImageView.startAnimation(qqAnim);
                                break;
                            default:
                                break;
                        }
                        this.socialTextGroup.startAnimation(socialTextAnim);
                        this.wechatButton.startAnimation(wechatAnim);
                        this.phoneButton.startAnimation(wechatAnim);
                        this.weiboButton.startAnimation(weiboAnim);
                        this.qqButton.startAnimation(qqAnim);
                        this.nameEditText.startAnimation(nameAnim);
                        this.emailEditText.startAnimation(emailAnim);
                        this.passwordEditText.startAnimation(passwordAnim);
                        this.cannotLoginPolicyGroup.startAnimation(cannotLoginPolicyAnim);
                        this.introHintTextView.startAnimation(introHintAnim);
                        this.introPolicyGroup.startAnimation(introPolicyAnim);
                        this.actionGroup.startAnimation(actionGroupAnim);
                        // The policy animation starts last at 700 ms, so its end applies REGISTER.
                        cannotLoginPolicyAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ActivityLogin.this.setViewState(VIEW_STATE_REGISTER);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        return;
                    } else {
                        return;
                    }
                case VIEW_STATE_LOGIN:
                    // The reverse cascade plays in the opposite order: cannot-login leaves at 0
                    // and policy at 100, password at 200 and email at 300. The hint returns at
                    // 400, the intro policy at 500, the buttons at 600 and the social text last at
                    // 700.
                    if (state == VIEW_STATE_MAIN) {
                        hideKeyboard();
                        this.socialLoginGroup.setVisibility(View.VISIBLE);
                        Animation socialTextAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation qqAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation wechatAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation weiboAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation emailAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation passwordAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation cannotLoginAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation cannotLoginPolicyAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation introHintAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation introPolicyAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation actionGroupAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_move_out);
                        socialTextAnim.setStartOffset(700);
                        wechatAnim.setStartOffset(600);
                        qqAnim.setStartOffset(600);
                        weiboAnim.setStartOffset(600);
                        introPolicyAnim.setStartOffset(500);
                        introHintAnim.setStartOffset(400);
                        emailAnim.setStartOffset(300);
                        passwordAnim.setStartOffset(200);
                        cannotLoginPolicyAnim.setStartOffset(100);
                        cannotLoginAnim.setStartOffset(0);
                        actionGroupAnim.setStartOffset(0);
                        crossFadeText(this.loginOrRegisterTextView, "");
                        switch (this.loginType) {
                            case 1:
                                this.weiboPointerImageView.startAnimation(weiboAnim);
                                break;
                            case 2:
                                this.wechatPointerImageView.startAnimation(wechatAnim);
                                break;
                            case 3:
                                this.qqPointerImageView.startAnimation(qqAnim);
                                break;
                            default:
                                break;
                        }
                        this.socialTextGroup.startAnimation(socialTextAnim);
                        this.wechatButton.startAnimation(wechatAnim);
                        this.phoneButton.startAnimation(wechatAnim);
                        this.weiboButton.startAnimation(weiboAnim);
                        this.qqButton.startAnimation(qqAnim);
                        this.emailEditText.startAnimation(emailAnim);
                        this.passwordEditText.startAnimation(passwordAnim);
                        this.cannotLoginTextView.startAnimation(cannotLoginAnim);
                        this.cannotLoginPolicyGroup.startAnimation(cannotLoginPolicyAnim);
                        this.introHintTextView.startAnimation(introHintAnim);
                        this.introPolicyGroup.startAnimation(introPolicyAnim);
                        this.actionGroup.startAnimation(actionGroupAnim);
                        // The password and email fields are set invisible as their fades end, so
                        // they do not reappear before setViewState(MAIN) runs at the end of the
                        // 700 ms social-text animation.
                        passwordAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ActivityLogin.this.passwordEditText.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        emailAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ActivityLogin.this.emailEditText.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        socialTextAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ActivityLogin.this.setViewState(VIEW_STATE_MAIN);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        return;
                    } else if (state == VIEW_STATE_REGISTER) {
                        // LOGIN to REGISTER only swaps the cannot-login link (out at 0) for the
                        // name field (in at 200), since email and password are already visible.
                        hideKeyboard();
                        Animation nameAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation cannotLoginAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        nameAnim.setStartOffset(200);
                        cannotLoginAnim.setStartOffset(0);
                        fadeOutText(this.loginOrRegisterTextView);
                        this.cannotLoginTextView.startAnimation(cannotLoginAnim);
                        this.nameEditText.startAnimation(nameAnim);
                        nameAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ActivityLogin.this.setViewState(VIEW_STATE_REGISTER);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        return;
                    } else {
                        return;
                    }
                case VIEW_STATE_REGISTER:
                    // Same reverse cascade as from LOGIN, with the name field leaving at 300. The
                    // policy group is set invisible when its fade ends, and MAIN is applied after
                    // the 700 ms social-text animation.
                    if (state == VIEW_STATE_MAIN) {
                        hideKeyboard();
                        this.socialLoginGroup.setVisibility(View.VISIBLE);
                        Animation socialTextAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation qqAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation wechatAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation weiboAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation emailAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation passwordAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation nameAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation cannotLoginPolicyAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                        Animation introHintAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation introPolicyAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                        Animation actionGroupAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_move_out);
                        socialTextAnim.setStartOffset(700);
                        wechatAnim.setStartOffset(600);
                        qqAnim.setStartOffset(600);
                        weiboAnim.setStartOffset(600);
                        introPolicyAnim.setStartOffset(500);
                        introHintAnim.setStartOffset(400);
                        nameAnim.setStartOffset(300);
                        emailAnim.setStartOffset(200);
                        passwordAnim.setStartOffset(100);
                        cannotLoginPolicyAnim.setStartOffset(0);
                        actionGroupAnim.setStartOffset(0);
                        fadeInText(this.loginOrRegisterTextView, "");
                        switch (this.loginType) {
                            case 1:
                                this.weiboPointerImageView.startAnimation(weiboAnim);
                                break;
                            case 2:
                                this.wechatPointerImageView.startAnimation(wechatAnim);
                                break;
                            case 3:
                                this.qqPointerImageView.startAnimation(qqAnim);
                                break;
                            default:
                                break;
                        }
                        this.socialTextGroup.startAnimation(socialTextAnim);
                        this.wechatButton.startAnimation(wechatAnim);
                        this.phoneButton.startAnimation(wechatAnim);
                        this.weiboButton.startAnimation(weiboAnim);
                        this.qqButton.startAnimation(qqAnim);
                        this.emailEditText.startAnimation(emailAnim);
                        this.passwordEditText.startAnimation(passwordAnim);
                        this.nameEditText.startAnimation(nameAnim);
                        this.introHintTextView.startAnimation(introHintAnim);
                        this.introPolicyGroup.startAnimation(introPolicyAnim);
                        this.actionGroup.startAnimation(actionGroupAnim);
                        this.cannotLoginPolicyGroup.startAnimation(cannotLoginPolicyAnim);
                        cannotLoginPolicyAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ActivityLogin.this.cannotLoginPolicyGroup.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        passwordAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ActivityLogin.this.passwordEditText.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        emailAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ActivityLogin.this.emailEditText.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        socialTextAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ActivityLogin.this.setViewState(VIEW_STATE_MAIN);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The span ranges are character indexes into this text. '《' sits at 21 and '》' at 28, so [22,
     * 28) covers the six-character agreement title. The next '《' is at 29, so [30, 34) covers the
     * four-character policy title. Editing the text shifts both ranges.
     */
    private void showUserAgreement() {
        SpannableString agreementText = new SpannableString("您将使用最最日语提供的服务，需要阅读并同意《用户使用协议》《隐私政策》后才可继续使用。为方便您的理解，特向您说明如下：\n1. 为向您提供优质的服务，APP在使用过程中需要联网、存储文件；\n2. 在使用语音室、试题等功能时，APP会申请录音和拍照权限，您有权拒绝或取消授权；\n3. 未经您的同意，我们不会将您的信息对外披露或向第三方提供；");
        agreementText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                ActivityLogin.this.openUserAgreement();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint textPaint) {
                textPaint.setColor(ActivityLogin.this.getResources().getColor(R.color.zz_main_color));
                textPaint.setUnderlineText(true);
            }
        }, 22, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                ActivityLogin.this.openPrivacyPolicy();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint textPaint) {
                textPaint.setColor(ActivityLogin.this.getResources().getColor(R.color.zz_main_color));
                textPaint.setUnderlineText(true);
            }
        }, 30, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        new MaterialDialog.Builder(this).cancelable(false).title("").titleGravity(GravityEnum.CENTER).content(agreementText).positiveText("").negativeText("不同意并退出").negativeColor(getResources().getColor(R.color.negative_text_color)).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                // Agreeing stores the hint so later launches skip this dialog. It then runs the
                // post-agreement application init, sets up the platform SDK with agreed true, and
                // continues startup at checkPermissions. Disagreeing finishes the activity.
                AppPreferences.setGlobalHint(true, "hint_user_agreement");
                CiDaoApplication.initAfterAgreement();
                ActivityLogin.this.initUmengSdk(ActivityLogin.this, true);
                ActivityLogin.this.checkPermissions();
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                ActivityLogin.this.finish();
            }
        }).show();
    }

    /**
     * Fades over 270 ms. fillAfter keeps it transparent until the end, then the animation is
     * cleared and the view set invisible so it stays hidden without the held alpha.
     */
    private void fadeOutText(final TextView textView) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(270);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setAnimation(null);
                textView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        textView.startAnimation(alphaAnimation);
    }

    /**
     * Creates the helper and registers the credentials of the three platforms. getShareHelper
     * relies on it to set the field.
     */
    private void initShareSdk() {
        this.shareHelper = Utils.UMAdapt.PlatformHelper.create(this);
        Utils.UMAdapt.ConfigBridge.setWechatCredentials("", "");
        Utils.UMAdapt.ConfigBridge.setWeiboCredentials("", "", "http://sns.whalecloud.com/sina2/callback");
        Utils.UMAdapt.ConfigBridge.setQqCredentials("", "");
    }

    /**
     * The text is set first, so the new text is what fades in over 270 ms. The view is marked
     * visible when the fade ends.
     */
    private void fadeInText(final TextView textView, final String text) {
        textView.setText(text);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(270);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        textView.startAnimation(alphaAnimation);
    }

    /**
     * Fades out over 270 ms, swaps the text, then fades the new text in over another 270 ms, for a
     * 540 ms swap in all.
     */
    private void crossFadeText(final TextView textView, final String text) {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(270);
        fadeOut.setDuration(270);
        fadeIn.setFillAfter(true);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setText(text);
                textView.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        textView.startAnimation(fadeOut);
    }

    // Opens the survey for a fresh login without a stored survey result, otherwise the main page
    private void navigateAfterLogin(boolean freshLogin) {
        // With the feature disabled the exit dialog opens instead, and no screen change or dialog
        // cleanup happens.
        if (!AppPreferences.isFeatureEnabled()) {
            showExitDialog();
            return;
        }
        // Closes any tracked dialog, such as RepairDataTask's result dialog, before this activity
        // finishes.
        dismissDialog();
        // Only a fresh login with an empty last notebook name goes to ActivitySurvey. For example,
        // true with an empty name opens the survey, and true with a stored name or any false opens
        // ActivityMainU1 with the back stack above it cleared.
        if (!freshLogin || !TextUtils.isEmpty(AppPreferences.getLastNotebookName())) {
            Intent intent = new Intent(this, ActivityMainU1.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
            finish();
            return;
        }
        startActivity(new Intent(this, ActivitySurvey.class));
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        finish();
    }

    /**
     * The account and password are saved in the sync manager before the sync starts, so a retry
     * through syncAndLogin(true) reuses them without the form.
     */
    private void loginWithAccount(String account, String password) {
        if (!AppPreferences.isFeatureEnabled()) {
            showExitDialog();
            return;
        }
        this.syncEnabled = true;
        SyncManagerHolder.getInstance().saveEmail(account);
        SyncManagerHolder.getInstance().savePassword(password);
        syncAndLogin(false);
    }

    /**
     * The sync-fail flag is set before the sync starts and cleared only on a code 0 result, so a
     * sync that is interrupted or fails is still flagged at the next startSync.
     */
    private void syncAndLogin(boolean autoSync) {
        AnalyticsReporterHolder.getInstance().recordStartTime();
        AppPreferences.setSyncFail(true);
        SettingsHolder.getInstance().startSync(autoSync, this);
    }

    private void refreshViews() {
    }

    /**
     * Hands the values to EmailRegisterTask in its [account, name, password] parameter order.
     */
    private void registerAccount(String account, String name, String password) {
        new EmailRegisterTask().execute(new String[]{account, name, password});
    }

    /**
     * Finds every view, wires clicks and the agreement checkboxes, and picks the first layout from
     * the last login type. Both checkboxes start from the stored agreement flag.
     */
    private void bindViews() {
        this.emailEditText = (EditText) findViewById(R.id.emailEditText);
        this.passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        this.nameEditText = (EditText) findViewById(R.id.nameEditText);
        this.loginOrRegisterTextView = (TextView) findViewById(R.id.loginOrRegisterTextView);
        this.actionPositiveButton = (Button) findViewById(R.id.actionPostiveButton);
        this.actionNegativeButton = (Button) findViewById(R.id.actionNegativeButton);
        this.cannotLoginTextView = (TextView) findViewById(R.id.cannotLoginTextView);
        this.cannotLoginPolicyGroup = (ViewGroup) findViewById(R.id.cannotLoginPolicyGroup);
        this.introHintTextView = (TextView) findViewById(R.id.introHintTextView);
        this.introPolicyGroup = (ViewGroup) findViewById(R.id.introPolicyGroup);
        this.userAgreementText = (TextView) findViewById(R.id.user_agreement_text);
        this.privacyPolicyText = (TextView) findViewById(R.id.privacy_policy_text);
        this.cannotLoginUserAgreementText = (TextView) findViewById(R.id.cannot_login_user_agreement_text);
        this.cannotLoginPrivacyPolicyText = (TextView) findViewById(R.id.cannot_login_privacy_policy_text);

        this.qqButton = (Button) findViewById(R.id.qqButton);
        this.weiboButton = (Button) findViewById(R.id.weiboButton);
        this.wechatButton = (Button) findViewById(R.id.wechatButton);
        this.phoneButton = (Button) findViewById(R.id.phoneButton);
        this.socialTextGroup = (ViewGroup) findViewById(R.id.socialTextGroup);
        this.wechatPointerImageView = (ImageView) findViewById(R.id.wechatPointerImageView);
        this.weiboPointerImageView = (ImageView) findViewById(R.id.weiboPointerImageView);
        this.qqPointerImageView = (ImageView) findViewById(R.id.qqPointerImageView);
        this.editGroup = (ViewGroup) findViewById(R.id.editGroup);
        this.socialLoginGroup = (ViewGroup) findViewById(R.id.socialLoginGroup);
        this.actionGroup = (ViewGroup) findViewById(R.id.actionGroup);
        this.sloganImageView = (ImageView) findViewById(R.id.sloganImageView);
        this.mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        this.progressGroup = (ViewGroup) findViewById(R.id.progressGroup);
        this.progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        this.progressText = (TextView) findViewById(R.id.progress_text);
        this.userAgreementCheckBox = (CheckBox) findViewById(R.id.user_agreement_checkbox);
        this.cannotLoginUserAgreementCheckBox = (CheckBox) findViewById(R.id.cannot_login_user_agreement_checkbox);
        this.userAgreementCheckBox.setOnCheckedChangeListener(this);
        this.cannotLoginUserAgreementCheckBox.setOnCheckedChangeListener(this);
        boolean accepted = AppPreferences.isUserAgreement();
        this.userAgreementCheckBox.setChecked(accepted);
        this.cannotLoginUserAgreementCheckBox.setChecked(accepted);
        // Tapping the agreement prefix text toggles the checkbox through performClick, so
        // onCheckedChanged mirrors and stores the change.
        findViewById(R.id.agreementPrefix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLogin.this.userAgreementCheckBox.performClick();
            }
        });
        findViewById(R.id.cannotLoginAgreementPrefix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLogin.this.cannotLoginUserAgreementCheckBox.performClick();
            }
        });
        this.actionPositiveButton.setOnClickListener(this);
        this.actionNegativeButton.setOnClickListener(this);
        this.qqButton.setOnClickListener(this);
        this.weiboButton.setOnClickListener(this);
        this.wechatButton.setOnClickListener(this);
        this.phoneButton.setOnClickListener(this);
        this.loginOrRegisterTextView.setOnClickListener(this);
        this.cannotLoginTextView.setOnClickListener(this);
        this.introHintTextView.setOnClickListener(this);
        this.userAgreementText.setOnClickListener(this);
        this.privacyPolicyText.setOnClickListener(this);
        this.cannotLoginUserAgreementText.setOnClickListener(this);
        this.cannotLoginPrivacyPolicyText.setOnClickListener(this);
        // The keyboard's Go action triggers the positive button, which logs in or registers
        // depending on viewState.
        this.passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId != EditorInfo.IME_ACTION_GO) {
                    return false;
                }
                ActivityLogin.this.actionPositiveButton.performClick();
                return true;
            }
        });
        this.progressGroup.setVisibility(View.GONE);
        this.sloganImageView.setVisibility(View.GONE);
        int lastLoginType = SyncManagerHolder.getInstance().getSuffixIndex();
        // loginType is zeroed first so setViewState(MAIN) touches no pointer image. The matching
        // pointer is then shown and the type stored.
        this.loginType = 0;
        switch (lastLoginType) {
            case 1:
                setViewState(VIEW_STATE_MAIN);
                this.weiboPointerImageView.setVisibility(View.VISIBLE);
                this.loginType = lastLoginType;
                break;
            case 2:
                setViewState(VIEW_STATE_MAIN);
                this.wechatPointerImageView.setVisibility(View.VISIBLE);
                this.loginType = lastLoginType;
                break;
            case 3:
                setViewState(VIEW_STATE_MAIN);
                this.qqPointerImageView.setVisibility(View.VISIBLE);
                this.loginType = lastLoginType;
                break;
            default:
                String lastEmail = AppPreferences.getLastUserEmail();
                // Type 4 stores a phone account, which is reformatted for display before it
                // pre-fills the login form. An empty stored email leaves the main social layout.
                if (lastLoginType == 4) {
                    lastEmail = AppUtils.formatPhoneNumber(lastEmail, false, false);
                }
                if (TextUtils.isEmpty(lastEmail)) {
                    setViewState(VIEW_STATE_MAIN);
                } else {
                    setViewState(VIEW_STATE_LOGIN);
                    this.emailEditText.setText(lastEmail);
                }
                break;
        }
        // The agreement group inside the cannot-login area starts hidden whatever layout was
        // chosen.
        findViewById(R.id.cannotLoginAgreementGroup).setVisibility(View.INVISIBLE);
    }

    private void checkStorageAndStart() {
        // Sizes are integer megabytes, bytes divided by 1048576 (1024 × 1024) and truncated. For
        // example, 9.9 MB free gives 9, which is under 10 and opens the low-space dialog.
        int dataSize = (int) (AppUtils.getDirectorySize(new File(AppUtils.getDataDir())) / 1048576);
        int usableSpace = (int) (AppUtils.getPrimaryExternalDir().getUsableSpace() / 1048576);
        if (usableSpace < 10) {
            String message = String.format("", Integer.valueOf(dataSize), Integer.valueOf(usableSpace));
            // The positive button clears the cache and checks again, the negative finishes the
            // activity, and the neutral continues startup despite the low space.
            new MaterialDialog.Builder(this).title("").content(message).cancelable(false).positiveText("").negativeText("").neutralText("").onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    ActivityLogin.this.clearCacheAndRetry();
                }
            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    ActivityLogin.this.finish();
                }
            }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    ActivityLogin.this.startPreparation();
                }
            }).show();
            return;
        }
        startPreparation();
    }

    /**
     * resetTokens runs first. Both calls share navigateAfterLogin's rule, so an empty last
     * notebook name opens the survey and any other name opens the main screen.
     */
    private void goToNextPage() {
        resetTokens();
        if (AppPreferences.getLastNotebookName().length() == 0) {
            navigateAfterLogin(true);
        } else {
            navigateAfterLogin(false);
        }
    }

    /**
     * Without an SD card the dialog's only way out is its dismiss listener, which finishes the
     * activity. Otherwise startup moves to the storage check.
     */
    private void checkSdCard() {
        if (!DialogUtils.hasSdCard()) {
            new MaterialDialog.Builder(this).title(getString(R.string.s_sdcard_not_found)).content(getString(R.string.s_app_need_sdcard)).cancelable(true).positiveText(getString(R.string.exit)).callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                }
            }).dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ActivityLogin.this.finish();
                }
            }).build().show();
        } else {
            checkStorageAndStart();
        }
    }

    /**
     * When the last sync did not fail, the login field is pre-filled and busy set, then the sync
     * starts. Social types 1 to 3 show the local tag as a hint, and other types show the stored
     * email, formatted as a phone number for type 4.
     */
    private void startSync() {
        resetTokens();
        if (!AppPreferences.isSyncFail()) {
            int currentLoginType = SyncManagerHolder.getInstance().getSuffixIndex();
            switch (currentLoginType) {
                case 1:
                    this.emailEditText.setHint("" + SyncManagerHolder.getInstance().getLocalTag());
                    break;
                case 2:
                    this.emailEditText.setHint("" + SyncManagerHolder.getInstance().getLocalTag());
                    break;
                case 3:
                    this.emailEditText.setHint("" + SyncManagerHolder.getInstance().getLocalTag());
                    break;
                default:
                    String account = SyncManagerHolder.getInstance().getEmail();
                    String shown = currentLoginType == 4 ? AppUtils.formatPhoneNumber(account, false, false) : account;
                    this.emailEditText.setText(shown);
                    break;
            }
            this.busy = true;
            this.syncEnabled = true;
            syncAndLogin(true);
        } else if (checkLoginInfoComplete()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title("检测到同步失败");
            builder.content("您上次的同步失败了，这样学习数据面临丢失风险。建议再次同步。");
            builder.positiveText("").negativeText("").callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    ActivityLogin.this.syncAndLogin(true);
                }

                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    ActivityLogin.this.navigateAfterLogin(false);
                }
            });
            builder.cancelable(false);
            builder.build().show();
        } else {
            // With incomplete credentials the dialog's positive button retries the sync, and the
            // negative only closes it, leaving the login screen.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title("");
            builder.positiveText("").negativeText("").callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                }

                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    ActivityLogin.this.syncAndLogin(true);
                }
            });
            builder.cancelable(false);
            builder.build().show();
        }
    }

    /**
     * The queue is refilled on every call, so a return from app settings starts over with whatever
     * is still ungranted.
     */
    private void checkPermissions() {
        if ((this.pendingPermissions = PermissionUtils.getUngrantedCodes(this)).isEmpty()) {
            checkSdCard();
        } else if (this.showIntro) {
            showPermissionDialog();
        } else {
            requestNextPermission();
        }
    }

    private void startRepairData() {
        new RepairDataTask().execute(new String[0]);
    }

    /**
     * Clears the mp3 cache when ToolKit.ValidateVoice rejects the voice directory.
     */
    public void checkCacheValid() {
        if (!ToolKit.ValidateVoice(AppUtils.getVoiceDir())) {
            AppUtils.logDebug("cache not valid, clean cache");
            AppUtils.clearMp3Cache();
        }
    }

    @Override
    public void onSyncEnd() {
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    }

    /**
     * Sync progress callback from the controller that syncAndLogin registers this activity with.
     * It overwrites the progress label.
     */
    @Override
    public void onProgress(int percent, String text) {
        this.progressText.setText(text);
    }

    /**
     * Builds the account string from the platform number and the openId stored by shareListener,
     * so it must run after the profile is fetched.
     */
    public String getSocialLoginInfo(int platform) {
        return AppUtils.makeContactEmail(platform, this.openId);
    }

    /**
     * The social login password is derived from the account alone. onSocialRegisterSuccess
     * computes it the same way the registration task did.
     */
    public String encodeToken(String account) {
        return AppUtils.md5Salted(account);
    }

    /**
     * Debug configuration always runs. Platform credentials, file-provider keys and init run only
     * when the user has just agreed or the agreement hint is stored, and HttpUtils is initialised
     * only when the hint is already stored.
     */
    public void initUmengSdk(Activity activity, boolean agreed) {
        Utils.UMAdapt.DebugSettings.configure(activity, "", AnalyticsReporter.channel);
        if (agreed || AppPreferences.hasGlobalHint("hint_user_agreement")) {
            String authority = AppUtils.getFileProviderAuthority();
            Utils.UMAdapt.ConfigBridge.setWechatCredentials("", "");
            Utils.UMAdapt.ConfigBridge.setPrimaryKey(authority);
            Utils.UMAdapt.ConfigBridge.setQqCredentials("", "");
            Utils.UMAdapt.ConfigBridge.setSecondaryKey(authority);
            Utils.UMAdapt.ConfigBridge.setWeiboCredentials("", "", "http://sns.whalecloud.com/sina2/callback");
            Utils.UMAdapt.ConfigBridge.setTertiaryKey(authority);
            Utils.UMAdapt.DebugSettings.setDebug(false);
            Utils.UMAdapt.DebugSettings.init(activity, "", AnalyticsReporter.channel, 0, "");
        }
        if (AppPreferences.hasGlobalHint("hint_user_agreement")) {
            HttpUtils.init(this);
        }
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        switch (index) {
            case 0:
                openForgetPassword();
                return;
            case 1:
                openComment();
                return;
            default:
                return;
        }
    }

    /**
     * Picks a recovery dialog by error code. Each dialog cannot be cancelled and dismisses itself
     * in its callbacks. The negative button always retries the sync and the positive always
     * continues to the main screen. The neutral button, where present, starts helpFix,
     * RepairDataTask or FixErrorTask.
     */
    protected void handleSyncError(final int errorCode, final String message) {
        if (errorCode == 31 || errorCode == 30) {
            // Code 31 offers a help request with sub-code 0. Code 30 instead reads the last
            // sub-error code and branches on it below.
            if (errorCode != 30) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.title("");
                builder.content(String.format("可能是您上一次同步出现数据错误，所以您这次无法同步。建议您联系客服，将求助码发给我们。后台技术人员会修复您的问题。错误码：%d", Integer.valueOf(errorCode)));
                builder.positiveText("").negativeText("").neutralText("").callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                        ActivityLogin.this.syncAndLogin(true);
                    }

                    @Override
                    public void onNeutral(MaterialDialog materialDialog) {
                        ActivityLogin.this.helpFix(errorCode, 0);
                        materialDialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                        ActivityLogin.this.navigateAfterLogin(false);
                    }
                });
                builder.cancelable(false);
                builder.autoDismiss(false);
                builder.build().show();
            } else {
                final int subErrorCode = NetworkUtils.getLastSubErrorCode();
                switch (subErrorCode) {
                    // Sub-codes 7 and 21 offer a help request that carries both codes.
                    case 7:
                    case 21:
                        MaterialDialog.Builder helpFixBuilder = new MaterialDialog.Builder(this);
                        helpFixBuilder.title("");
                        helpFixBuilder.content(String.format("可能是您上一次同步出现数据错误，所以您这次无法同步。建议您联系客服，将求助码发给我们。后台技术人员会修复您的问题。错误码：%d-%d", Integer.valueOf(errorCode), Integer.valueOf(subErrorCode)));
                        helpFixBuilder.positiveText("").negativeText("").neutralText("").callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                                ActivityLogin.this.syncAndLogin(true);
                            }

                            @Override
                            public void onNeutral(MaterialDialog materialDialog) {
                                ActivityLogin.this.helpFix(errorCode, subErrorCode);
                                materialDialog.dismiss();
                            }

                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                                ActivityLogin.this.navigateAfterLogin(false);
                            }
                        });
                        helpFixBuilder.cancelable(false);
                        helpFixBuilder.autoDismiss(false);
                        helpFixBuilder.build().show();
                        return;
                    // Sub-codes 8 and 22 offer a local notebook repair through RepairDataTask
                    // instead of a help request.
                    case 8:
                    case 22:
                        MaterialDialog.Builder repairBuilder = new MaterialDialog.Builder(this);
                        repairBuilder.title("");
                        repairBuilder.content(String.format("", Integer.valueOf(errorCode), Integer.valueOf(subErrorCode)));
                        repairBuilder.positiveText("").negativeText("").neutralText("").callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                                ActivityLogin.this.syncAndLogin(true);
                            }

                            @Override
                            public void onNeutral(MaterialDialog materialDialog) {
                                ActivityLogin.this.startRepairData();
                                materialDialog.dismiss();
                            }

                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                                ActivityLogin.this.navigateAfterLogin(false);
                            }
                        });
                        repairBuilder.cancelable(false);
                        repairBuilder.autoDismiss(false);
                        repairBuilder.build().show();
                        return;
                    // Any other sub-code offers only retry and continue.
                    default:
                        MaterialDialog.Builder retryBuilder = new MaterialDialog.Builder(this);
                        retryBuilder.title("");
                        retryBuilder.content(String.format("", Integer.valueOf(errorCode), Integer.valueOf(subErrorCode)));
                        retryBuilder.positiveText("").negativeText("").callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                                ActivityLogin.this.syncAndLogin(true);
                            }

                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                                ActivityLogin.this.navigateAfterLogin(false);
                            }
                        });
                        retryBuilder.cancelable(false);
                        retryBuilder.autoDismiss(false);
                        retryBuilder.build().show();
                        return;
                }
            }
        } else if (errorCode != 404) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title("");
            // For codes other than 30, 31 and 404, code 84 gets a fixed resync warning. The rest
            // show AppUtils.formatErrorMessage for the code and server message.
            if (errorCode == 84) {
                builder.content("建议重新同步，未同步可能会丢失学习数据。");
            } else {
                builder.content(AppUtils.formatErrorMessage(errorCode, message));
            }
            builder.positiveText("").negativeText("").callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    ActivityLogin.this.syncAndLogin(true);
                }

                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    ActivityLogin.this.navigateAfterLogin(false);
                }
            });
            builder.cancelable(false);
            builder.autoDismiss(false);
            builder.build().show();
        } else {
            // Code 404 keeps the last server error message so the neutral button can pass it to
            // fixErrorMessage, which cuts out the problem name after the first colon.
            final String lastErrorMessage = NetworkUtils.getLastErrorMessage();
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title("");
            builder.content(String.format("很有可能是因为您交错使用新旧版，造成此次错误。目前，您可以尝试发起自动修复。建议您以后始终使用最新版，避免此类错误再次发生。\n错误信息：%s, %d", lastErrorMessage, Integer.valueOf(errorCode)));
            builder.positiveText("").negativeText("").neutralText("").callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    ActivityLogin.this.syncAndLogin(true);
                }

                @Override
                public void onNeutral(MaterialDialog materialDialog) {
                    ActivityLogin.this.fixErrorMessage(errorCode, 0, lastErrorMessage);
                    materialDialog.dismiss();
                }

                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    ActivityLogin.this.navigateAfterLogin(false);
                }
            });
            builder.cancelable(false);
            builder.autoDismiss(false);
            builder.build().show();
        }
    }

    /**
     * Called when a sync begins, so every login path shows the progress wheel while the server is
     * contacted.
     */
    @Override
    public void onSyncPrepare() {
        showProgress("服务器通信中...");
    }

    /**
     * Login form checks: fields not empty, then a valid email or phone, then a letters-and-digits
     * password. Unlike registration there is no name or minimum-length check.
     */
    protected void loginByEmail() {
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage("您需要先联网", "", false, this);
            return;
        }
        String account = this.emailEditText.getText().toString().trim();
        String password = this.passwordEditText.getText().toString().trim();
        if (account.length() == 0) {
            this.emailEditText.requestFocus();
            AppUtils.showLongToast("请输入您的邮箱或国内手机号");
        } else if (password.length() == 0) {
            this.passwordEditText.requestFocus();
            AppUtils.showLongToast("请输入您的密码");
        } else if (DialogUtils.isValidEmail(account) || AppUtils.isValidPhone(account)) {
            if (!DialogUtils.isAlphanumeric(password)) {
                AppUtils.showLongToast("密码只能是字母和数字");
                this.passwordEditText.requestFocus();
                return;
            }
            // Phone accounts go through the same mapPhoneAddress step as registration, so both
            // paths send the same account string.
            if (AppUtils.isValidPhone(account)) {
                account = AppUtils.mapPhoneAddress(String.format("", account, ""));
            }
            this.loginTag = String.format("login:email; ");
            loginWithAccount(account, password);
        } else {
            this.emailEditText.requestFocus();
            AppUtils.showLongToast("邮箱或国内手机号格式错误");
        }
    }

    /**
     * Shows the 200-coin welcome dialog. Its dismissal posts RegisterSuccessEvent, which logs in
     * with the filled form.
     */
    public void onRegisterSuccess() {
        AnalyticsReporterHolder.getInstance().markStarted();
        AnalyticsReporterHolder.getInstance().trackCustomEvent("z4_newuser_register_succ", "");
        AppUtils.showGetPointDialog(String.format("欢迎来到最最日语！您获得了一些启动资金：%d 金币。从今天开始，打怪升级，做任务赚金币，成为大富豪吧。", Integer.valueOf(200)), 200, true, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                EventBus.getDefault().post(new AppEvents.RegisterSuccessEvent());
            }
        });
    }

    /**
     * Same dialog for social registration. Its dismissal logs in directly with the account rebuilt
     * from the platform and openId.
     */
    public void onRegisterSuccessWithCoins(final int platform) {
        AnalyticsReporterHolder.getInstance().markStarted();
        AnalyticsReporterHolder.getInstance().trackCustomEvent("z4_newuser_register_succ", "");
        AppUtils.showGetPointDialog(String.format("欢迎来到最最日语！您获得了一些启动资金：%d 金币。从今天开始，打怪升级，做任务赚金币，成为大富豪吧。", Integer.valueOf(200)), 200, true, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ActivityLogin.this.onSocialRegisterSuccess(platform);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the social SDK so authorizations return to shareListener.
        // Request code 0, from openAppSettings, re-runs the permission check.
        Utils.UMAdapt.PlatformHelper.create(this).onActivityResult(this, requestCode, resultCode, data);
        if (requestCode == 0) {
            checkPermissions();
        }
    }

    @Override
    public void onBackPressed() {
        // progressGroup is null until bindViews runs, so during the agreement and permission
        // stages back behaves as usual. It also does when no progress is showing.
        if (this.progressGroup == null || this.progressGroup.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        } else if (SettingsHolder.getInstance().isRunning()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content("正在同步数据，是否退出最最日语？");
            builder.title("");
            builder.neutralText("").positiveText(getString(R.string.exit)).negativeText("").callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog materialDialog) {
                }

                // The neutral button aborts the running sync and updates the progress label. The
                // sync's own result event then ends the progress.
                @Override
                public void onNeutral(MaterialDialog materialDialog) {
                    ActivityLogin.this.setProgressText("正在中止同步...");
                    AppUtils.logDebug("Abort Sync");
                    SyncManagerHolder.getInstance().abortSync();
                    materialDialog.dismiss();
                }

                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    ActivityLogin.this.finish();
                }
            });
            builder.cancelable(true);
            this.dialog = builder.build();
            this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ActivityLogin.this.dialog = null;
                }
            });
            this.dialog.show();
        } else {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            // With no sync running, the question depends on whether data is already in place:
            // server communication or data unpacking.
            if (AppPreferences.isDataEnsured()) {
                builder.content("正在与服务器通信，是否退出最最日语？");
            } else {
                builder.content("正在解压数据，是否退出最最日语？");
            }
            builder.title("");
            builder.negativeText("").positiveText(getString(R.string.exit)).callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog materialDialog) {
                }

                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    materialDialog.dismiss();
                    ActivityLogin.this.finish();
                }
            });
            builder.cancelable(true);
            this.dialog = builder.build();
            this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ActivityLogin.this.dialog = null;
                }
            });
            this.dialog.show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Both checkboxes mirror each other and the stored flag. setChecked on the box already in
        // that state does not notify again, so the mirroring stops after one bounce.
        if (compoundButton == this.userAgreementCheckBox || compoundButton == this.cannotLoginUserAgreementCheckBox) {
            this.userAgreementCheckBox.setChecked(isChecked);
            this.cannotLoginUserAgreementCheckBox.setChecked(isChecked);
            AppPreferences.setUserAgreement(isChecked);
        }
    }

    @Override
    public void onClick(final View view) {
        // While startSync's automatic login runs, every click is ignored.
        if (this.busy) {
            return;
        }
        // Login actions require the user agreement to be accepted first
        switch (view.getId()) {
            case R.id.actionPostiveButton:
            case R.id.wechatButton:
            case R.id.phoneButton:
            case R.id.weiboButton:
            case R.id.qqButton:
            case R.id.loginOrRegisterTextView:
                if (!AppPreferences.isUserAgreement()) {
                    new MaterialDialog.Builder(this).cancelable(false).title("").titleGravity(GravityEnum.CENTER).content("您需要同意《用户使用协议》和《隐私政策》后才可继续").positiveText("").negativeText("").negativeColor(getResources().getColor(R.color.negative_text_color)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            ActivityLogin.this.userAgreementCheckBox.setChecked(true);
                            ActivityLogin.this.cannotLoginUserAgreementCheckBox.setChecked(true);
                            AppPreferences.setUserAgreement(true);
                            // After accepting, the same click is dispatched again, and it now
                            // passes the agreement check.
                            ActivityLogin.this.onClick(view);
                        }
                    }).show();
                    return;
                }
                break;
            default:
                break;
        }
        // Second dispatch by view id, reached only when the agreement check passed or did not
        // apply.
        switch (view.getId()) {
            case R.id.actionNegativeButton:
                onNegativeAction();
                return;
            case R.id.actionPostiveButton:
                onPositiveAction();
                return;
            case R.id.cannotLoginTextView:
            case R.id.introHintTextView:
                showHelpSheet();
                return;
            case R.id.cannot_login_user_agreement_text:
            case R.id.user_agreement_text:
                openUserAgreement();
                return;
            case R.id.cannot_login_privacy_policy_text:
            case R.id.privacy_policy_text:
                openPrivacyPolicy();
                return;
            case R.id.loginOrRegisterTextView:
                onLoginOrRegister();
                return;
            case R.id.qqButton:
                loginWithQQ();
                return;
            case R.id.weiboButton:
                loginWithWeibo();
                return;
            case R.id.wechatButton:
                loginWithWechat();
                return;
            case R.id.phoneButton:
                showPhoneLoginDialog();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_u2);
        // Unregistering first keeps a repeated onCreate from registering the same subscriber
        // twice, which EventBus rejects.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
        // First launch shows the agreement dialog, whose positive button continues to
        // checkPermissions. Later launches go straight to permissions.
        if (!AppPreferences.hasGlobalHint("hint_user_agreement")) {
            showUserAgreement();
        } else {
            checkPermissions();
        }
        // Runs with agreed false, so on a first launch the platform credentials wait until the
        // user agrees in showUserAgreement.
        initUmengSdk(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posted by shareListener on authorization errors. It brings back the login views.
     */
    public void onEvent(AppEvents.SyncDoneEvent syncDoneEvent) {
        hideProgress(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the results of request code 0 are handled. The first denied permission shows the
        // rationale for the queue's head group and stops, keeping that group queued.
        if (requestCode == 0 && permissions.length != 0 && grantResults.length != 0) {
            int length = grantResults.length;
            int index = 0;
            while (index < length) {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    boolean canAskAgain = PermissionUtils.canSkipRationale(this, permissions);
                    if (this.pendingPermissions.size() > 0) {
                        showPermissionRationale(this.pendingPermissions.get(0).intValue(), canAskAgain);
                    }
                    return;
                }
                index++;
            }
            // Every permission granted, so the head group is removed and the next one requested.
            // An empty queue moves on to the SD card check.
            if (this.pendingPermissions.size() > 0) {
                this.pendingPermissions.remove(0);
            }
            requestNextPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set here and cleared in onStop, bounding when background tasks may update the screen.
        this.started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.started = false;
    }

    /**
     * Shared by a fresh social registration and the server's code 37 answer. Both log in with the
     * platform account and its derived token.
     */
    public void onSocialRegisterSuccess(int platform) {
        String account = getSocialLoginInfo(platform);
        loginWithAccount(account, encodeToken(account));
    }

    public void loginQQServer() {
        String[] strArr = new String[4];
        // Fills params[0] with the QQ account while deriving the token from it. The nickname and
        // gender come from the stored profile.
        String token = encodeToken(strArr[0] = getSocialLoginInfo(3));
        SocialLoginTask socialLoginTask = new SocialLoginTask();
        socialLoginTask.platform = 3;
        strArr[1] = this.nickname;
        strArr[2] = token;
        strArr[3] = this.gender;
        socialLoginTask.execute(strArr);
    }

    public void loginWechatServer() {
        String[] strArr = new String[4];
        String token = encodeToken(strArr[0] = getSocialLoginInfo(2));
        SocialLoginTask socialLoginTask = new SocialLoginTask();
        socialLoginTask.platform = 2;
        strArr[1] = this.nickname;
        strArr[2] = token;
        strArr[3] = this.gender;
        socialLoginTask.execute(strArr);
    }

    protected void resetTokens() {
        AppUtils.reinitialize();
    }

    public void loginWeiboServer() {
        String[] strArr = new String[4];
        String token = encodeToken(strArr[0] = getSocialLoginInfo(1));
        SocialLoginTask socialLoginTask = new SocialLoginTask();
        socialLoginTask.platform = 1;
        strArr[1] = this.nickname;
        strArr[2] = token;
        strArr[3] = this.gender;
        socialLoginTask.execute(strArr);
    }

    /**
     * Credentials are complete when the stored email, user tag, local tag and offline password
     * each have at least one character. With the feature disabled it opens the exit dialog and
     * returns false.
     */
    protected boolean checkLoginInfoComplete() {
        if (!AppPreferences.isFeatureEnabled()) {
            showExitDialog();
            return false;
        }
        UserSyncManager manager = SyncManagerHolder.getInstance();
        String account = manager.getEmail();
        String userId = AppPreferences.getUserTag();
        String nickname = manager.getLocalTag();
        String token = AppPreferences.getOfflineUserPassword();
        if (account.length() <= 0 || userId.length() <= 0 || nickname.length() <= 0 || token.length() <= 0) {
            return false;
        }
        return true;
    }

    public void onEvent(AppEvents.FillAccountEvent event) {
        // Fills the login form and focuses the password field.
        emailEditText.setText(event.account);
        passwordEditText.setText(event.password);
        passwordEditText.requestFocus();
    }

    public void onEvent(AppEvents.LoginUserEvent event) {
        // Remembers the newly registered account for the fresh-login check in
        // onEvent(SyncResultEvent).
        lastUserId = event.account;
    }

    public void onEvent(AppEvents.RegisterSuccessEvent registerSuccessEvent) {
        // The final step of e-mail registration: it logs in using the account and password still
        // in the form.
        loginByEmail();
    }

    public void onEvent(AppEvents.SyncResultEvent event) {
        FileDownloader.clear();
        boolean restoreViews = false;
        // A sync result always unlocks clicks, whatever code it carries.
        this.busy = false;
        int code = event.code;
        String message = event.message;
        switch (code) {
            case 0:
                AppUtils.showLongToast("");
                AnalyticsReporterHolder.getInstance().recordEndTime();
                // Only a code 0 result clears the fail flag that syncAndLogin set. The "direct"
                // message selects which login-time metric is tracked.
                AppPreferences.setSyncFail(false);
                if (message.equals("direct")) {
                    AnalyticsReporterHolder.getInstance().trackLoginTime("z6_login_direct_succ_time_cost", AnalyticsReporterHolder.getInstance().getElapsedSeconds());
                } else {
                    AnalyticsReporterHolder.getInstance().trackLoginTime("z6_login_sync_succ_time_cost", AnalyticsReporterHolder.getInstance().getElapsedSeconds());
                }
                // The login is fresh only when the synced email matches the account registered on
                // this screen.
                if (!TextUtils.isEmpty(this.lastUserId) && this.lastUserId.equals(SyncManagerHolder.getInstance().getEmail())) {
                    navigateAfterLogin(true);
                } else {
                    navigateAfterLogin(false);
                }
                break;
            // Code 18 hides the name field and shows a message, then restores the views.
            case 18:
                this.nameEditText.setVisibility(View.INVISIBLE);
                this.nameEditText.invalidate();
                this.editGroup.invalidate();
                DialogUtils.showMessage("", "", false, this);
                restoreViews = true;
                break;
            default:
                // Complete credentials get handleSyncError's recovery dialogs. Otherwise a plain
                // error dialog offers a retry and restores the views.
                if (checkLoginInfoComplete()) {
                    handleSyncError(code, message);
                } else {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                    builder.title("");
                    builder.content(AppUtils.formatErrorMessage(code, message));
                    builder.positiveText("").negativeText("").callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog materialDialog) {
                            materialDialog.dismiss();
                        }

                        @Override
                        public void onPositive(MaterialDialog materialDialog) {
                            materialDialog.dismiss();
                            ActivityLogin.this.syncAndLogin(true);
                        }
                    });
                    builder.cancelable(false);
                    builder.build().show();
                    restoreViews = true;
                }
                break;
        }
        // The wheel always goes away. The current view state is re-applied only for code 18 and
        // the incomplete-credentials error.
        hideProgress(restoreViews);
    }
}
