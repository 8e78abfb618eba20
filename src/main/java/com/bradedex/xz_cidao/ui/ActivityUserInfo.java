/*
 * Shows and edits the signed-in user's profile: a name, an account line, an ID, and a two-way
 * gender choice that also swaps the default avatar. On create, the views are bound and filled at
 * once from values SyncManagerHolder already holds. UserInfoLoadTask then fetches fresh info in
 * the background and refills the views when it succeeds. The save button checks the name and the
 * stored phoneNumber on the UI thread, then UserInfoSaveTask sends name, phone and gender through
 * SyncManagerHolder. Both tasks show a non-cancellable progress dialog, post a
 * UserInfoChangedEvent on success and show an error dialog otherwise.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analytics.AnalyticsReporterHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * Serves as the one click listener for the save button, both gender groups and the copy-ID text;
 * onClick dispatches by view id.
 */
public class ActivityUserInfo extends AppCompatActivity implements View.OnClickListener {
    /**
     * Gender codes, sent to the server as decimal strings; setGender reacts only to these two
     * values.
     */
    protected static final int GENDER_MALE = 1;
    protected static final int GENDER_FEMALE = 0;
    /**
     * Created in initData and executed once in onCreate; an AsyncTask instance cannot be executed
     * twice, so a reload needs a new instance.
     */
    protected UserInfoLoadTask userInfoTask;
    protected EditText nameEditText;
    protected EditText accountEditText;
    protected EditText idEditText;
    protected Button saveButton;
    protected ImageView maleImageView;
    protected ImageView femaleImageView;
    protected ImageView avatarImageView;
    protected ViewGroup maleGroup;
    protected ViewGroup femaleGroup;
    protected ImageView accountImageView;
    /**
     * Starts as GENDER_MALE, then is overwritten by refreshUserInfo from getLocalVersion and by
     * taps on the gender groups.
     */
    protected int gender;
    /**
     * Set only by refreshUserInfo from getLocalNickname; no field on this screen edits it, so
     * submitUserInfo sends back the value it was loaded with.
     */
    protected String phoneNumber;
    protected TextView copyIdTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_u2);
        // initData must run first because it builds the task executed below; refreshUserInfo must
        // follow bindViews because it writes into the views.
        initData();
        bindViews();
        // Fills the screen from locally held values so it is populated while the network fetch
        // runs.
        refreshUserInfo();
        userInfoTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onActivityPaused in onPause so the analytics reporter sees each visible
        // period.
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
        CiDaoApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    private void initData(){
        gender = GENDER_MALE;
        userInfoTask = new UserInfoLoadTask();
    }

    private void bindViews(){
        copyIdTextView = (TextView) findViewById(R.id.copyIdTextView);
        copyIdTextView.setOnClickListener(this);
        nameEditText = (EditText) findViewById(R.id.usernameEditText);
        accountImageView = (ImageView) findViewById(R.id.accountImageView);
        accountEditText = (EditText) findViewById(R.id.userEmailEditText);
        idEditText = (EditText) findViewById(R.id.userIDEditText);
        saveButton = (Button) findViewById(R.id.saveButton);
        maleImageView = (ImageView) findViewById(R.id.maleImageView);
        femaleImageView = (ImageView) findViewById(R.id.femaleImageView);
        maleGroup = (ViewGroup) findViewById(R.id.maleGroup);
        femaleGroup = (ViewGroup) findViewById(R.id.femaleGroup);
        avatarImageView = (ImageView) findViewById(R.id.userAvartarImageView);
        saveButton.setOnClickListener(this);
        maleGroup.setOnClickListener(this);
        femaleGroup.setOnClickListener(this);
        // The toolbar becomes the action bar; its up arrow arrives in onOptionsItemSelected as
        // android.R.id.home.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        // 显示自定义的ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("我的信息");
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
    }

    /**
     * Loads the profile off the UI thread; it is executed without params, and the new values are
     * read back by refreshUserInfo from SyncManagerHolder rather than from the task.
     */
    public class UserInfoLoadTask extends AsyncTask<String, String, Boolean>
    {
        private ProgressDialog progressDialog = null;

        String tagValue;
        String extraValue;
        String modeValue;

        public UserInfoLoadTask()
        {
            // Built in the constructor, so the task has to be created on the UI thread with the
            // activity as context; not cancellable, so the user waits for the outcome.
            progressDialog = new ProgressDialog(ActivityUserInfo.this);;
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
            tagValue = "";
            extraValue = "";
            modeValue = "1";
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Passed to fetchUserInfo, but nothing here reads it afterwards; the views are
            // refilled from SyncManagerHolder's getters.
            String[] info = new String[3];
            boolean result =  SyncManagerHolder.getInstance().fetchUserInfo(info);
            // retry once on error code 2
            if (result == false && NetworkUtils.getLastErrorCode() == 2){
                // The second attempt's result is returned as is; there is no further retry.
                return SyncManagerHolder.getInstance().fetchUserInfo(info);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            if (result)
            {
                // Redraws from the freshly stored values; the event lets other screens showing
                // user info reload too.
                refreshUserInfo();
                EventBus.getDefault().post(new AppEvents.UserInfoChangedEvent());
            }
            else
            {
                String errorMessage = NetworkUtils.getLastErrorMessage();
                // The last error code and message are combined by AppUtils into the text shown in
                // the dialog.
                errorMessage = AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), errorMessage);
                DialogUtils.showMessage("通信错误，请稍候重试", errorMessage, false, ActivityUserInfo.this);
            }
        }
    }

    /**
     * Reads every shown value from SyncManagerHolder, so it can run any time after bindViews;
     * getLocalTag feeds the name field and also the social-account line.
     */
    protected void refreshUserInfo(){
        idEditText.setText(SyncManagerHolder.getInstance().getDisplayName());
        String nickname = SyncManagerHolder.getInstance().getLocalTag();
        nameEditText.setText(nickname);
        phoneNumber = SyncManagerHolder.getInstance().getLocalNickname();
        // setGender also redraws the check marks and avatar; a value other than 0 or 1 is stored
        // but leaves the images as they were.
        setGender(SyncManagerHolder.getInstance().getLocalVersion());
        int registerId = SyncManagerHolder.getInstance().getSuffixIndex();
        String email = null;
        // Picks the account line by registration type: for example registerId 2 gives the WeChat
        // prefix plus the getLocalTag value, while 4 shows getEmail formatted as a phone number
        // and switches the icon; any other value shows getEmail unchanged.
        switch (registerId){
            case 1: // Weibo
                email = "微博: " + SyncManagerHolder.getInstance().getLocalTag();
                break;
            case 2: // WeChat
                email = "微信: " + SyncManagerHolder.getInstance().getLocalTag();
                break;
            case 3: // QQ
                email = "QQ: " + SyncManagerHolder.getInstance().getLocalTag();
                break;
            case 4: // phone
                email = SyncManagerHolder.getInstance().getEmail();
                email=AppUtils.formatPhoneNumber(email,false,true);
                accountImageView.setImageResource(R.drawable.ic_user_info_account_phone);
                break;
            default:
                email = SyncManagerHolder.getInstance().getEmail();
        }

        accountEditText.setText(email);
    }

    /**
     * Searches for any character outside 0-9: "1380" has none and gives true, "138-0" has '-' and
     * gives false. An empty string also gives true, so callers wanting a non-empty number must
     * check length themselves.
     */
    public boolean isNumeric(String str)
    {
        Pattern pattern = Pattern.compile("[^0-9]");
        Matcher isNum = pattern.matcher(str);
        if(isNum.find())
        {
            return false;
        }
        return true;
    }

    /**
     * Checks run in order and stop at the first failure with a toast: a line break in the name,
     * more than 70 characters, an empty name, then a phone with non-digits. Since trim strips
     * leading and trailing line breaks, only inner ones reach the first check.
     */
    protected void submitUserInfo()
    {
        String name = nameEditText.getText().toString().trim();
        String phone = phoneNumber;
        // For example GENDER_FEMALE gives "0".
        String genderStr = String.format("%d", gender);

        String ts_phone_length_err = "电话号码只能是数字";
        String ts_name_length_err = "您的名字过长";
        String ts_name_empty = "名字不能为空";
        String ts_name_has_n = "名字中不能换行";

        if(name.contains("\n")) {
            AppUtils.showLongToast(ts_name_has_n);
            return;
        }

        if (name.length() > 70) {
            AppUtils.showLongToast(ts_name_length_err);
            return;
        }

        if (TextUtils.isEmpty(name))
        {
            AppUtils.showLongToast(ts_name_empty);
            return;
        }

        if (phone.length() > 0 && !isNumeric(phone)) {
            AppUtils.showLongToast(ts_phone_length_err);
            return;
        }

        // Argument order matches the slots UserInfoSaveTask copies: name, phone, gender.
        new UserInfoSaveTask().execute(name, phone, genderStr);
    }

    public class UserInfoSaveTask extends AsyncTask<String, String, Boolean>
    {
        private ProgressDialog progressDialog = null;

        public UserInfoSaveTask()
        {
            progressDialog = new ProgressDialog(ActivityUserInfo.this);;
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute()
        {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Expects at least three params; fewer would throw when indexing.
            String[] inputs = new String[3];
            inputs[0] = params[0];
            inputs[1] = params[1];
            inputs[2] = params[2];
            boolean result = SyncManagerHolder.getInstance().setUserInfo(inputs);
            // retry once on error code 2
            if (result == false && NetworkUtils.getLastErrorCode() == 2){
                return SyncManagerHolder.getInstance().setUserInfo(inputs);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if ((progressDialog != null) && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            if (result)
            {
                // A success dialog plus the change event, so other screens pick up the saved
                // profile.
                DialogUtils.showMessage("信息已保存", "", false, ActivityUserInfo.this);
                EventBus.getDefault().post(new AppEvents.UserInfoChangedEvent());
            }
            else
            {
                String errorMessage = NetworkUtils.getLastErrorMessage();
                errorMessage = AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), errorMessage);
                DialogUtils.showMessage("通信错误", errorMessage, false, ActivityUserInfo.this);
            }
        }

    }

    /**
     * Stores the code first, then shows the matching check mark and default avatar.
     */
    protected void setGender(int gender)
    {
        this.gender = gender;

        switch (gender)
        {
            case GENDER_MALE:
                maleImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_user_info_check));
                femaleImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_user_info_check_empty));
                avatarImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_avatar_male));
                break;
            case GENDER_FEMALE:
                maleImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_user_info_check_empty));
                femaleImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_user_info_check));
                avatarImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_avatar_female));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.saveButton:
                submitUserInfo();
                break;
            case R.id.maleGroup:
                setGender(GENDER_MALE);
                break;
            case R.id.femaleGroup:
                setGender(GENDER_FEMALE);
                break;
            case R.id.copyIdTextView:
                copyId();
                break;
            case R.id.return_btn:
                finish();
                break;
        }
    }

    /**
     * Reads the ID again from SyncManagerHolder, the same source refreshUserInfo uses for
     * idEditText, rather than from the field's text.
     */
    private void copyId(){
        String id = SyncManagerHolder.getInstance().getDisplayName();
        AppUtils.copyToClipboard(id);
        AppUtils.showLongToast("ID已复制");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow closes this screen without saving.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
