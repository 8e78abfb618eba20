/*
 * Sends a free-text comment and a contact address to the server through ServerApi.sendFeedback.
 * The launching Intent supplies a mode from 0 to 5 that picks the title, hint and success message,
 * plus an optional prefix and a minimum length. submitComment builds the final text and starts
 * SendCommentTask. The task skips a resend when contact plus text equal the last successful send,
 * which is held in lastComment. onCreate also shows a tappable WeChat contact line unless the sync
 * stage is 1, and it prefills the contact with the account email when the suffix index is 0.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.ServerApi;

import analytics.AnalyticsReporterHolder;
import analytics.SyncManagerHolder;

/**
 * 发送评论. 模式 :0 意见反馈 :1 视频提问 :2 购买疑问 :3 购买疑问 :4 反馈问题 :5 举报
 */
public class ActivityComment extends AppCompatActivity implements
        View.OnClickListener {

    protected EditText commentEditText;
    protected EditText contactEditText;
    protected Button submitButton;
    protected TextView bottomHintTextView;
    protected TextView bottomWechatTextView;
    private View toolbarShadow;

    // 一次性传入的数据
    private int commentMode = 0;
    /**
     * Replaced by getStringExtra in onCreate, which returns null when the extra is absent;
     * submitComment treats null as no prefix.
     */
    private String commentExtra = "";
    /**
     * onCreate sets this to "" before any send, which doInBackground relies on because it calls
     * equals on it.
     */
    protected String lastComment; // 最后一次提交的评论
    /**
     * For example, with 10 and the comment "too bad" (7 chars), "short;" is added to the prefix
     * and the comment is still sent.
     */
    private int minCommentLength = 0; // 要发送的最小长度。如果小于这个长度，会在发送的时候标记。
    private class SendCommentTask extends AsyncTask<String, String, Boolean> {
        /**
         * Stays 20 when the duplicate shortcut returns early; otherwise it holds the server's
         * code.
         */
        int resultCode = 20;
        private ProgressDialog progressDialog;

        public SendCommentTask() {
            progressDialog = new ProgressDialog(ActivityComment.this);
            progressDialog.setMessage(getString(R.string.s_comm_with_server));
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String tContact = params[0];
            String tCommentText = params[1];

            // Repeating the last successful contact plus text returns true without a server call,
            // so the user still sees the success dialog.
            if (lastComment
                    .equals(tContact + tCommentText)) {
                AppUtils.logDebug("Skip same comment");
                return true;
            }

            // 0 means success; any other returned code is shown in the failure dialog.
            resultCode = ServerApi.sendFeedback(
                    tContact, tCommentText);
            if (resultCode == 0) { // success
                // Updated only after a successful send, so a failed send can be retried with the
                // same text.
                lastComment = tContact + tCommentText;
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result) {
                // Modes 2 and 3 share one message, and 4 or unknown modes use the default; only
                // mode 0 passes true as the third argument.
                switch (commentMode) {
                    case 0:
                        DialogUtils
                                .showMessage(getString(R.string.s_thank_you_comment),
                                        "", true, ActivityComment.this);
                        break;
                    case 1:
                        DialogUtils.showMessage("提问已收到，我们会尽快处理。", "", false,
                                ActivityComment.this);
                        break;
                    case 3:
                    case 2:
                        DialogUtils.showMessage("您的疑问已收到，我们会尽快处理。", "", false,
                                ActivityComment.this);
                        break;
                    case 5:
                        DialogUtils.showMessage("您的举报已收到，我们会尽快处理。", "", false,
                                ActivityComment.this);
                        break;
                    default:
                        DialogUtils.showMessage("您的消息已收到", "", false,
                                ActivityComment.this);
                        break;
                }
            } else {
                // The code is put into the error string; e.g. a server reply of 3 is shown as that
                // number.
                DialogUtils.showMessage(
                        getString(R.string.s_send_comment_fail),
                        String.format(getString(R.string.s_error_code_simple),
                                resultCode), false, ActivityComment.this);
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

    /**
     * Example: extra null, minimum 5, comment "hi" and blank contact, so the contact becomes the
     * fixed address, the prefix becomes "short;" and the text sent is "short;hi".
     */
    private void submitComment() {
        String tContact = contactEditText.getText().toString().trim();
        String tCommentText = commentEditText.getText().toString().trim();
        if (tCommentText.length() > 0) {
            if (tContact
                    .trim().length() == 0) {
                // A fixed address is substituted so the server always gets a non-empty contact.
                tContact = "empty@app.example";
            }

            if (tCommentText.length() == 0) {
                AppUtils.showLongToast("请输入您的意见");
                return;
            }

            String tExtra = commentExtra;
            if (minCommentLength > 0
                    && tCommentText.length() < minCommentLength) {
                // A null prefix is turned into "" first so the marker is not appended to "null".
                tExtra = (tExtra == null ? "" : tExtra) + "short;";
            }

            // isEmpty covers both null and "", so nothing is prepended when there is no extra and
            // the text is long enough.
            if (!TextUtils.isEmpty(tExtra)) {
                tCommentText = tExtra + tCommentText;
            }

            // Contact first, then text, matching how doInBackground reads its parameters.
            new SendCommentTask().execute(tContact,
                    tCommentText);

        } else {
            if (tCommentText.length() == 0) {
                AppUtils.showLongToast("请输入您的意见");
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.submitButton:
                submitComment();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_u2);

        Intent tIntent = getIntent();
        // A missing mode gives 0 (feedback), and a missing minimum of 0 turns the short-text check
        // off.
        commentMode = tIntent.getIntExtra(
                "com.bradedex.xz_cidao.VAL_COMMENT_MODE",
                0);
        commentExtra = tIntent.getStringExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA");
        minCommentLength = tIntent.getIntExtra("com.bradedex.xz_cidao.VAL_COMMENT_MIN_LENGTH", 0);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        submitButton = findViewById(R.id.submitButton);
        contactEditText = findViewById(R.id.contactEditText);
        commentEditText = findViewById(R.id.commentEditText);
        bottomHintTextView = findViewById(R.id.bottomHintTextView);
        bottomWechatTextView = findViewById(R.id.bottomWechatTextView);

        String tIntro = "售后问题请联系：";
        // The contact line is built only when the sync manager does not match stage 1; otherwise
        // the line keeps its layout visibility.
        if (!SyncManagerHolder.getInstance()
                .matchesStage(1)) {
            bottomWechatTextView.setVisibility(View.VISIBLE);
            final String wechat = getString(R.string.contact_wechat);
            SpannableStringBuilder spannableString = new SpannableStringBuilder();
            String wechatIntro = "微信 " + wechat;
            spannableString.append(tIntro).append(wechatIntro);
            // Both spans cover only the "微信 " part and the ID: the intro is 8 characters, so they
            // run from 8 to 8 + 3 + the ID's length.
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // Copies just the ID, without the "微信 " prefix.
                    AppUtils.copyToClipboard(wechat);
                    AppUtils.showLongToast("微信号已复制");
                }
            }, tIntro.length(), tIntro.length() + wechatIntro.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5722")), tIntro.length(), tIntro.length() + wechatIntro.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is required for the ClickableSpan to receive taps.
            bottomWechatTextView.setMovementMethod(LinkMovementMethod.getInstance());
            bottomWechatTextView.setText(spannableString);
        }
        submitButton.setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Modes 2 and 3 share a title but use different hints; other modes keep the default
            // title and hint.
            switch (commentMode) {
                case 0:
                    actionBar.setTitle("意见反馈");
                    commentEditText.setHint("请在此输入您的意见与建议，我们会努力做的更好");
                    break;
                case 1:
                    actionBar.setTitle("视频提问");
                    commentEditText.setHint("请告诉我们您在学习过程中的疑问，我们会尽力为您解答。");
                    break;
                case 2:
                    actionBar.setTitle("购买疑问");
                    commentEditText.setHint("您对购买视频有什么疑问，请告诉我们吧。我们会一一解答。");
                    break;
                case 3:
                    actionBar.setTitle("购买疑问");
                    commentEditText.setHint("您对购买金币有什么疑问，请告诉我们吧。我们会一一解答。");
                    break;
                case 4:
                    actionBar.setTitle("反馈问题");
                    commentEditText.setHint("请告诉我们您在游戏中碰到的问题，或者有什么建议或者想法。我们都欢迎。您的意见是我们改进的动力。");
                    break;
                case 5:
                    actionBar.setTitle("举报");
                    commentEditText.setHint("请输入您的举报原因。");
                    break;
            }

            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 设置电子邮件
        if (SyncManagerHolder.getInstance()
                .getSuffixIndex() == 0) {
            contactEditText.setText(SyncManagerHolder.getInstance().getEmail());
        }

        // 最后一次发送的评论
        lastComment = "";
        toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbarShadow.setVisibility(View.GONE);
        toolbarShadow.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The menu send item takes the same path as the submit button.
            case R.id.action_send_comment:
                submitComment();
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
        CiDaoApplication.setCurrentActivity(this);
    }

}
