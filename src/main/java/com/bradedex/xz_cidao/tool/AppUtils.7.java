package com.bradedex.xz_cidao.tool;

import account.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.social.config.SocialConfig;
import com.bradedex.xz_cidao.ui.ActivityWebPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

public class AppUtils {

    public static final String appName = "Zuizui";

    private static Map<String, String> cachedValues;

    private static final Map<String, String> bookCodes;

    private static final Set<String> knownBookNames;

    private static final int[] bookIconIds;

    /**
     * The shown WeChat contact is the account nickname when it is non-empty, otherwise the
     * contact_wechat string. The copy button copies that same value.
     */
    public static void showContactDialog(final Activity activity, final String source) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sale_contact_phone);
        TextView faqButton = (TextView) dialog.findViewById(R.id.FAQButton);
        TextView callPhoneButton = (TextView) dialog.findViewById(R.id.callPhoneButton);
        TextView qqContactView = (TextView) dialog.findViewById(R.id.qqContactTextView);
        TextView copyWechatAccountView = (TextView) dialog.findViewById(R.id.copyWechatAccountTextView);
        TextView launchMiniProgramView = (TextView) dialog.findViewById(R.id.launchMiniProgramTextView);
        TextView wechatTextView = dialog.findViewById(R.id.wechatTextView);
        String contact = activity.getResources().getString(R.string.contact_wechat);
        String nickname = AccountManager.getInstance().getNickname();
        if (!TextUtils.isEmpty(nickname)) {
            contact = nickname;
        }
        wechatTextView.setText(String.format("微信：%s", contact));

        final IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, null);
        // With WeChat installed, the mini-program entry replaces the copy-account entry. Exactly
        // one of the two is visible.
        if (wxApi.isWXAppInstalled()) {
            copyWechatAccountView.setVisibility(View.GONE);
            launchMiniProgramView.setVisibility(View.VISIBLE);
        } else {
            copyWechatAccountView.setVisibility(View.VISIBLE);
            launchMiniProgramView.setVisibility(View.GONE);
        }
        final String wechatAccount = contact;
        copyWechatAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(wechatAccount);
                showToast("微信号已复制");
                logEvent(String.format("%s copy contact", source));
            }
        });
        launchMiniProgramView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A separate API instance registered with the app id is needed to send the
                // request. The one above, created with a null id, only checks installation.
                IWXAPI api = WXAPIFactory.createWXAPI(activity, SocialConfig.getWechatAppId(), false);
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "gh_000000000000"; // 填小程序原始id
                req.path = "/pages/scan/index";                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                api.sendReq(req);
            }
        });
        // INVISIBLE rather than GONE, so the phone button keeps its space in the layout.
        callPhoneButton.setVisibility(View.INVISIBLE);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ActivityWebPage.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "常见问题");
                intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", "http://help.example/qa.html");
                activity.startActivity(intent);
            }
        });
        qqContactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the QQ action closes the dialog. The copy, mini-program and FAQ actions
                // leave it open.
                openQqContact(activity);
                dialog.dismiss();
            }
        });
        logEvent(String.format("%s pop contact", source));
        dialog.show();
    }

    /**
     * Hashes the string's bytes in the platform default charset. Every Java platform must provide
     * MD5, so the catch branch only wraps the checked exception.
     */
    public static String md5(String str) {
        try {
            return toHexString(MessageDigest.getInstance("MD5").digest(str.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns "" when the normalized name has no code or the .ifo file is absent. The special code
     * "self-exp" is returned as-is, not as a path.
     */
    public static String getDictionaryPath(String bookName) {
        bookName = DialogUtils.normalizeName(bookName);
        String code = bookCodes.get(bookName);
        if (code == null) {
            return "";
        }
        if (code.equals("self-exp")) {
            return code;
        }
        String fileName = code + ".ifo";
        String fullPath = getNotebookLibDir() + fileName;
        if (!DialogUtils.fileExists(fullPath)) {
            fullPath = "";
        }
        return fullPath;
    }

    /**
     * With courseId 3, groupId 7 and round 2 this gives ".../group_voice/3/7/R2-<key>.mp3". The
     * key is hashed from "3-user-voice-7", the same key buildGroupVoiceUrl uses, so only the "R2-"
     * prefix differs.
     */
    public static String buildGroupVoiceUrlWithRound(int courseId, int groupId, int round) {
        String voiceName = hashKey(String.format("%d-user-voice-%d", courseId, groupId));
        return String.format("%sgroup_voice/%d/%d/R%d-%s.mp3", "http://storage.example/socialbase/", courseId, groupId, round, voiceName);
    }

    public static void uploadDebugLog(final String userId) {
        final File f = new File(getDebugLogPath());
        if (!f.exists()) {
            return;
        }
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            return;
        }

        String versionCode = String.format("%d", AppPreferences.getVersionCode());
        RequestParams rp = new RequestParams();
        try {
            rp.put("version_code", versionCode);
            rp.put("logfile", f);
            rp.put("user_id", userId);
        } catch (FileNotFoundException e) {
        }

        AsyncHttpClient client = new AsyncHttpClient();
        String url = "http://203.0.113.10/zzsync/getlog/";
        client.e0(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                // The log is deleted only when the body is exactly "succ". Any other reply keeps
                // the file so a later call resends it.
                if (response.equals("succ")) {
                    DialogUtils.deleteFile(getDebugLogPath());
                }
                logDebug(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showToast("发送错误报告失败！");
            }
        });
    }

    /**
     * Takes ownership of the input stream and closes it on success and on failure. Missing parent
     * directories are created first.
     */
    public static boolean copyStreamToFile(InputStream input, String destPath) {
        FileOutputStream fout = null;
        FileChannel foutC = null;
        try {
            File dest = new File(destPath);
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            fout = new FileOutputStream(dest);
            foutC = fout.getChannel();

            byte[] buf = new byte[8192];

            int len = 0;
            while ((len = input.read(buf)) != -1) {
                fout.write(buf, 0, len);
            }

            // Returns true only after the whole stream reached end of stream. The finally block
            // still closes everything before returning.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (foutC != null) {
                    foutC.close();
                }
                if (fout != null) {
                    fout.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException eE) {
                eE.printStackTrace();
            }
        }

        // Reached only after an IOException. Any bytes already written stay in the destination
        // file.
        return false;
    }

    public static String getEncodeSentenceNoteLibPath() {
        return getLibDir() + "encode_sentence_note_lib.ifo";
    }

    public static String buildGroupVoiceUrl(int courseId, int groupId) {
        String voiceName = hashKey(String.format("%d-user-voice-%d", courseId, groupId));
        return String.format("%sgroup_voice/%d/%d/%s.mp3", "http://storage.example/socialbase/", courseId, groupId, voiceName);
    }

    public static void uploadSaleLog(int userId) {
        File f = new File(getSaleLogPath());
        if (!f.exists()) {
            return;
        }
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            return;
        }

        RequestParams rp = new RequestParams();
        try {
            rp.put("logfile", f);
            rp.put("user_id", String.format("%d", userId));
        } catch (FileNotFoundException e) {
        }

        AsyncHttpClient client = new AsyncHttpClient();
        String url = "http://203.0.113.10/zzsync/public/stat_log.php";
        // Unlike the debug-log upload, this URL goes through signUrl before sending.
        String authorizedUrl = signUrl(url);
        client.e0(authorizedUrl, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                // Same rule as the debug log: only an exact "succ" removes the local sale log.
                if (response.equals("succ")) {
                    logDebug("send sale log succ.");
                    DialogUtils.deleteFile(getSaleLogPath());
                } else {
                    logDebug("send sale log fail");
                }
                logDebug(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                logDebug("send sale log fail");
            }
        });
    }

    public static void logInfo(String msg) {
    }

    public static int getFallbackValue(int i) {
        return 0;
    }

    /**
     * With user name "u1" and tag "t2" this gives "u1-t2".
     */
    public static String buildIdentifyMessage(int index) {
        String tag = AccountManager.getInstance().getTag(index);
        return String.format("%s-%s", AccountManager.getInstance().getUserName(), tag);
    }

    public static void reinitialize() {
        initialize();
    }

    public static boolean isJapaneseTextbook() {
        final String bookName = getCurrentBookName();
        if (TextUtils.isEmpty(bookName)) {
            return false;
        }

        // A switch on a null String throws NullPointerException, so the isEmpty check above must
        // stay in front of it. Names must match exactly.
        switch (bookName) {
            case "日语五十音":
            case "新版标准日本语初级上":
            case "新版标准日本语初级下":
            case "新版标准日本语中级上":
            case "新版标准日本语中级下":
                return true;
            default:
                return false;
        }
    }

    /**
     * Only null or "" map to 0. Any other non-numeric text still throws NumberFormatException.
     */
    public static int parseIntOrZero(String string) {
        return TextUtils.isEmpty(string) ? 0 : Integer.parseInt(string);
    }

    public static String getVcacheDir() {
        return getDataDir() + "/vcache/";
    }

    /**
     * Shown on the current activity. It does nothing when there is none or it is finishing, since
     * a dialog cannot attach to a dead window. onClickListener must be non-null.
     */
    public static void showJoinGroupDialog(final String hint, final String img,
                                           final String backupMsg, final View.OnClickListener onClickListener) {
        if (CiDaoApplication.getCurrentActivity() == null) {
            return;
        }
        if (CiDaoApplication.getCurrentActivity().isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_join_group);
        TextView shareTitle = (TextView) dialog.findViewById(R.id.shareTitle);
        TextView detailInfoTextView = (TextView) dialog.findViewById(R.id.detailInfoTextView);
        TextView copyWechatAccountView = (TextView) dialog.findViewById(R.id.copyWechatAccountTextView);
        TextView copyMessageTextView = (TextView) dialog.findViewById(R.id.copyMessageTextView);
        TextView identifyMessageTextView = (TextView) dialog.findViewById(R.id.identifyMessageTextView);

        shareTitle.setText(hint);
        detailInfoTextView.setText(img);

        // The verification text is "<user>-<tag>", with "-<backupMsg>" added when backupMsg is
        // non-empty.
        String contact = buildIdentifyMessage(0);
        if (!TextUtils.isEmpty(backupMsg)) {
            contact += "-" + backupMsg;
        }
        identifyMessageTextView.setText(contact);

        copyWechatAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This copies the fixed contact_wechat string, not the account nickname used in
                // showContactDialog.
                copyToClipboard(CiDaoApplication.getAppContext().getResources().getString(R.string.contact_wechat));
                showToast("微信号已复制");
            }
        });

        final String copyMsg = contact;
        copyMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(copyMsg);
                showToast("验证信息已复制");
            }
        });

        TextView okButton = dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the caller's listener runs.
                dialog.dismiss();
                onClickListener.onClick(v);
            }
        });

        // Back and outside taps cannot close it, so the OK button, and with it the listener, is
        // the only way out.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static String getTodayString() {
        return formatDate(new Date());
    }

    /**
     * Ids 9 to 20 have named teachers. Every other id, including negatives, gets the default name.
     */
    public static String getTeacherName(int id) {
        switch (id) {
            case 9:
                return "晴晴老师";
            case 10:
                return "月月老师";
            case 11:
                return "星星老师";
            case 12:
                return "云云老师";
            case 13:
                return "露露老师";
            case 14:
                return "雨雨老师";
            case 15:
                return "琳琳老师";
            case 16:
                return "安安老师";
            case 17:
                return "乐乐老师";
            case 18:
                return "悠悠老师";
            case 19:
                return "朵朵老师";
            case 20:
                return "可可老师";
            default:
                return "最最老师";
        }
    }

    public static String getVoiceDir() {
        return getResourceDir() + "/voice/";
    }

    public static int dpToPx2(Context c, float dp) {
        float scale = c.getResources().getDisplayMetrics().density;
        int px = (int) (dp / scale + 0.5f);
        return px;
    }

    public static String getCurrentTimeString() {
        return formatDateTime(new Date());
    }

    /**
     * Index 0 is the primary external storage. Entries of this array can be null when that storage
     * is not available.
     */
    public static File getPrimaryExternalDir() {
        return ContextCompat.getExternalFilesDirs(CiDaoApplication.getAppContext(), null)[0];
    }

    /**
     * Duration metadata is in milliseconds and is rounded up to whole seconds, so 2500 ms gives 3.
     * An empty path, an unreadable file or a missing duration (parseLong on null throws) all give
     * 0.
     */
    public static int getAudioDurationSeconds(String audioPath) {
        if (TextUtils.isEmpty(audioPath)) {
            return 0;
        }

        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            FileInputStream inputStream = new FileInputStream(audioPath);
            mediaMetadataRetriever.setDataSource(inputStream.getFD());
            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mediaMetadataRetriever.release();
            inputStream.close();

            return (int) (Math.ceil(Long.parseLong(durationStr) / 1000.0f));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Lines are joined with no separator and lowercased. Returns "" if the process cannot be
     * started or read.
     */
    public static String readCpuInfo() {
        String result = "";
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            Process process = new ProcessBuilder(args).start();
            StringBuffer buffer = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
            return buffer.toString().toLowerCase();
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Copies bundled raw resources into app storage on first run, or when an update is flagged. It
     * returns false only when storage is unavailable or a copy throws, and true when there was
     * nothing to copy.
     */
    public static boolean copyBundledResources() {
        if (!isStorageAvailable()) {
            return false;
        }

        // copy when not yet copied or when an update is required
        if (!AppPreferences.isResourcesCopied() || AppPreferences.isResourceUpdateNeeded()) {
            try {
                // copy voice hash list
                DialogUtils.extractRawResource(R.raw.jpn_voice_hash_list, getVoiceHashListDir());
                DialogUtils.extractRawResource(R.raw.basic_voc, getVoiceDir());
                // copy kanji
                DialogUtils.extractRawResource(R.raw.kanji_voc_lib, getLibDir());
                // copy sentence
                DialogUtils.extractRawResource(R.raw.sentence_lib, getLibDir());
                // copy encode sentence
                DialogUtils.extractRawResource(R.raw.encode_sentence_note_lib, getLibDir());
                DialogUtils.copyRawResource(R.raw.offline_jpn_nbklist, getDataDir() + "/offline_jpn_nbklist.dat");
                DialogUtils.extractRawResource(R.raw.sentence_combine_lib, getSentenceCombineDir());
                DialogUtils.extractRawResource(R.raw.orderlist, getOrderListPath());
                DialogUtils.extractRawResource(R.raw.encode_notebook_lib, getNotebookLibDir());
                // copy tone
                DialogUtils.extractRawResource(R.raw.tone_lib, getToneLibDir());
                // copy sounds
                DialogUtils.copyRawResource(R.raw.ans_right, getDataDir() + "/1.dat");
                DialogUtils.copyRawResource(R.raw.effect_tap_wrong, getDataDir() + "/2.dat");
                DialogUtils.copyRawResource(R.raw.stage_success3, getDataDir() + "/3.dat");
                DialogUtils.copyRawResource(R.raw.stage_fail, getDataDir() + "/4.dat");
                DialogUtils.copyRawResource(R.raw.point_get, getDataDir() + "/5.dat");
                DialogUtils.copyRawResource(R.raw.unlock, getDataDir() + "/6.dat");
                DialogUtils.copyRawResource(R.raw.unlocks, getDataDir() + "/9.dat");
                DialogUtils.copyRawResource(R.raw.quest_achieved_voice, getDataDir() + "/10.dat");
                DialogUtils.copyRawResource(R.raw.zz_model_v7, getDataDir() + "/zz_model_v7.dat");
                DialogUtils.copyRawResource(R.raw.shake_confirm, getDataDir() + "/201.dat");
                DialogUtils.copyRawResource(R.raw.learn_alert, getDataDir() + "/7.dat");
                DialogUtils.copyRawResource(R.raw.heart_increase, getDataDir() + "/8.dat");
                DialogUtils.copyRawResource(R.raw.jpn_8_0_498_nbkhash, getNotebookHashPath());

                DialogUtils.prepareDirectory(getVcacheDir());
                DialogUtils.prepareDirectory(getDataDir());

                // The flags are set only after every copy succeeded, so an interrupted run is
                // redone in full next time.
                AppPreferences.setResourcesCopied(true);
                AppPreferences.setResourceUpdateNeeded(false);
            } catch (Exception e) {
                // Any failure clears "copied" and sets "update needed", which forces a full retry
                // on the next call.
                AppPreferences.setResourcesCopied(false);
                AppPreferences.setResourceUpdateNeeded(true);
                return false;
            }
        }

        return true;
    }

    public static String getFileProviderAuthority() {
        return "com.bradedex.xz_cidao.fileprovider";
    }

    public static String getVoiceHashListDir() {
        return getResourceDir() + "/voice_hash_list/";
    }

    /**
     * Returns "" when the file does not exist. On a read error, whatever was read before the error
     * is returned.
     */
    public static String readFileToString(String path) {
        File file = new File(path);
        String content = "";
        if (file.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                while (inputStream.available() > 0) {
                    content = content + String.valueOf((char) inputStream.read());
                }
            } catch (Exception e) {
                logDebug(e.toString());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return content;
    }
}
