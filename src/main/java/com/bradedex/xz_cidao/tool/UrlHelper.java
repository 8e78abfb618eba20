package com.bradedex.xz_cidao.tool;

import analytics.SyncManagerHolder;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.bradedex.voltmemomobile.tool.AppSettings;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import de.greenrobot.event.EventBus;
import events.EventTypes;
import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlHelper {
    //应用名
    public static final String appName = "Zuizui";
    private static final Map<String, String> textMap;
    private static final Set<String> textSet;
    private static final int[] primaryTable;
    private static final int[] secondaryTable;

    // 调试日志，当前不输出任何内容
    public static void logDebug(String str) {
    }

    /**
     * Names must match exactly, and unknown names return 0.
     */
    public static int getCourseGroup(String course) {
        switch (course) {
            case "大家日本语1":
            case "大地日语初级1":
            case "综合日语1":
                return 5;
            case "大地日语初级2":
            case "综合日语2":
                return 5;
            case "新版标准日本语初级下":
            case "新编日语2修订本":
            case "新编日语3修订本":
            case "日语五十音":
                return 2;
            case "N5考试基础词汇":
            case "新版标准日本语初级上":
            case "新版标准日本语中级上":
            case "新版标准日本语中级下":
            case "大家日本语2":
            case "大家的日语第二版1":
            case "大家的日语第二版2":
            case "大地日语中级2":
            case "新编日语4修订本":
            case "高考日语词汇":
            case "N3考试基础词汇":
            case "N3考试800核心词汇":
            case "综合日语4":
                return 4;
            case "N1考试基础词汇":
            case "N2考试基础词汇":
            case "N4考试基础词汇":
            case "大地日语中级1":
            case "新编日语1修订本":
            case "综合日语3":
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Ids do not follow the order of the cases, e.g. N1 base is 8 and N1 800-core is 7. Unknown
     * names return 0.
     */
    public static int getCourseId(String course) {
        switch (course) {
            case "大家日本语1":
                return 1;
            case "大家日本语2":
                return 2;
            case "新版标准日本语中级上":
                return 3;
            case "新版标准日本语中级下":
                return 4;
            case "新版标准日本语初级上":
                return 5;
            case "新版标准日本语初级下":
                return 6;
            case "N1考试基础词汇":
                return 8;
            case "N1考试800核心词汇":
                return 7;
            case "N2考试基础词汇":
                return 10;
            case "N2考试800核心词汇":
                return 9;
            case "N3考试800核心词汇":
                return 11;
            case "N3考试基础词汇":
                return 12;
            case "N4考试基础词汇":
                return 13;
            case "N5考试基础词汇":
                return 14;
            case "日语五十音":
                return 15;
            case "新编日语1修订本":
                return 16;
            case "新编日语2修订本":
                return 17;
            case "新编日语3修订本":
                return 18;
            case "新编日语4修订本":
                return 19;
            case "综合日语1":
                return 20;
            case "综合日语2":
                return 21;
            case "综合日语3":
                return 22;
            case "综合日语4":
                return 23;
            case "大地日语初级1":
                return 24;
            case "大地日语初级2":
                return 25;
            case "大地日语中级1":
                return 26;
            case "大地日语中级2":
                return 27;
            case "大家的日语第二版1":
                return 28;
            case "大家的日语第二版2":
                return 29;
            case "高考日语词汇":
                return 30;
            default:
                return 0;
        }
    }

    /**
     * v2dj1 and v2dj2 share the values of dj1 and dj2. Unlisted codes return 0.
     */
    public static int getCategoryWeight(String bookCode) {
        switch (bookCode) {
            case "zhry1":
                return 4;
            case "zhry2":
                return 15;
            case "zhry3":
                return 0;
            case "zhry4":
                return 10;
            case "ddcj1":
                return 0;
            case "ddcj2":
                return 22;
            case "ddzj1":
                return 0;
            case "ddzj2":
                return 0;
            case "brcj1":
                return 0;
            case "brcj2":
                return 24;
            case "brzj1":
                return 0;
            case "brzj2":
                return 16;
            case "n1":
                return 0;
            case "n2":
                return 0;
            case "n3":
                return 0;
            case "n4":
                return 0;
            case "n5":
                return 0;
            case "xb1":
                return 0;
            case "xb2":
                return 0;
            case "xb3":
                return 0;
            case "xb4":
                return 0;
            case "gkry":
                return 0;
            case "n1w8":
                return 0;
            case "n2w8":
                return 0;
            case "n3w8":
                return 0;
            case "dj1":
            case "v2dj1":
                return 0;
            case "dj2":
            case "v2dj2":
                return 25;
            case "fifty":
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Expects "minutes:seconds", e.g. "2:30" gives 2*60000 + 30*1000 = 150000 ms. Input without a
     * colon throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
     * NumberFormatException.
     */
    public static long parseTimeToMillis(String strTime) {
        String[] timeStr = strTime.split("\\:");
        return (long) (Integer.valueOf(timeStr[0]) * 60 * 1000) +
                Integer.valueOf(timeStr[1]) * 1000;
    }

    /**
     * Each byte becomes two lowercase hex digits, and negative bytes print as their unsigned
     * value, e.g. {0x0a, (byte) 0xff} gives "0aff".
     */
    public static String toHexString(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (byte aData : data) {
            sb.append(String.format("%02x", aData));
        }
        return sb.toString();
    }

    /**
     * Only host type 2 rewrites the URL through toSecureUrl. Every other type returns it
     * unchanged.
     */
    public static String adjustUrlForMode(String url) {
        return AppPreferences.getSyncHostType() == 2 ?
                UrlHelper.toSecureUrl(url) : url;
    }

    private static int defaultTeacherResId(int courseId) {
        return R.drawable.ic_answer_question_default_teacher;
    }

    public static Uri getDefaultTeacherUri(int courseId) {
        return resIdToUri(defaultTeacherResId(courseId));
    }

    /**
     * Null or empty messages are ignored. The toast sits 20 px above the centre of the screen.
     */
    public static void showCenteredToast(String message) {
        if (TextUtils.isEmpty(message))
            return;

        Toast toast = Toast.makeText(CiDaoApplication.b(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, -20);
        toast.show();
    }

    /**
     * Reads little-endian byte pairs, e.g. {0x01, 0x02} gives 0x0201 = 513. An odd trailing byte
     * is dropped because the length is halved with integer division.
     */
    public static short[] bytesToShorts(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }

    /**
     * Keeps hue and saturation and scales brightness to 80%. HSVToColor always sets alpha to 0xFF,
     * so any transparency in the input is lost.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    /**
     * pinyinList must be at least as long as hiraganaList, or get(i) throws. An empty reading
     * leaves the word plain, a reading accepted by isAlphabetic becomes "{word;reading}", and any
     * other reading goes through formatRuby.
     */
    public static String buildFuriganaText(List<String> hiraganaList, List<String> pinyinList) {
        StringBuilder aozoraText = new StringBuilder();

        String tempStr;
        for (int i = 0; i < hiraganaList.size(); i++) {
            String hiragana = hiraganaList.get(i);
            String pinyin = pinyinList.get(i);
            tempStr = pinyin.isEmpty() ? hiragana : (isAlphabetic(pinyin) ?
                    String.format("{%s;%s}", hiragana, pinyin) :
                    FuriganaUtils.formatRuby(200, pinyin, hiragana));
            aozoraText.append(tempStr);
        }

        return aozoraText.toString();
    }

    /**
     * Skipped when offline. The post is asynchronous, and its result only reaches logDebug, which
     * prints nothing. JSON and encoding errors are caught here and do not reach the caller.
     */
    public static void sendReachStat(final Context context, final String tag) {
        if (!DialogUtils.isNetworkConnected(context)) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "reach_stat");
            json.put("tag", tag);
            json.put("user_tag", SyncManagerHolder.getInstance().getUserTag());
            json.put("mkey", AppSettings.getMkey());
            json.put("channel", AnalyticsReporter.channel);
            // Version is sent as "name-code", e.g. name "3.1" and code 52 give "3.1-52".
            json.put("version", String.format("%s-%d", AppPreferences.getAppVersionName(), AppPreferences.getAppVersionCode()));
            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            String url = UrlHelper.adjustUrlForMode("http://203.0.113.10/zzsync/mystat/");
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(context, url, se, "application/json",
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] body) {
                            String response = new String(body);
                            logDebug("Send succ: " + tag + "\n" + response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] body, Throwable error) {
                            logDebug("Send fail: " + tag);
                        }

                    });
        } catch (JSONException e) {
            e.printStackTrace();
            logDebug(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            logDebug(e.getMessage());
        }
    }

    public static void joinClass(int classIdentify) {
        showGroupDialog(classIdentify, "", "加入班级");
    }

    public static String getDataDir() {
        // Ends with a slash, so subdirectory names such as tone_lib/ are appended directly.
        return UrlHelper.getBaseDir() + "/data/";
    }

    /**
     * Any element that isInteger rejects makes the whole result empty rather than partial. Null or
     * empty input also gives an empty array.
     */
    public static int[] parseIntList(String intListStr, int styleId) {
        if (TextUtils.isEmpty(intListStr)) {
            return new int[0];
        }
        String[] numbers = intListStr.split(",");
        int[] intList = new int[numbers.length];
        int i = 0;
        for (String str : numbers) {
            if (isInteger(str)) {
                // Each number is stored as the icon from getToneNumberIcon for the given style,
                // not as the number itself.
                intList[i] = getToneNumberIcon(Integer.valueOf(str), styleId);
                i++;
            } else {
                return new int[0];
            }
        }
        return intList;
    }

    public static void showLongToast(String msg) {
        showToast(msg, Toast.LENGTH_LONG);
    }

    /**
     * Verification text is the identify message, followed by "-pageTag" when a tag is given. The
     * event is logged even when showContactDialog returns without showing anything.
     */
    public static void showGroupDialog(int identifyIndex, String pageTag, String title) {
        String message = buildIdentifyMessage(identifyIndex);
        if (!TextUtils.isEmpty(pageTag)) message += "-" + pageTag;
        showContactDialog(message, title);

        AppEvents.logVersionEvent(identifyIndex, pageTag, title);
    }

    // 按当月日期从 basement 颜色表中取色
    public static int getDailyColor() {
        int day = Calendar.getInstance().get(Calendar.DATE);
        int[] colors = UrlHelper.getColorArray("basement");
        int len = colors.length;
        int number = day % len;

        if (number < len) {
            return colors[number];
        }

        return R.color.review_color;
    }

    public static String getToneLibDir() {
        return UrlHelper.getDataDir() + "tone_lib/";
    }

    public static void showToast(String msg, int time){
        Toast toast = Toast.makeText(CiDaoApplication.b(), msg, time);
        toast.show();
    }

    /**
     * A Dialog needs a live activity window, so nothing is shown when there is no current activity
     * or it is finishing.
     */
    protected static void showContactDialog(String message, String title) {
        if (CiDaoApplication.c() == null) {
            return;
        }

        if (CiDaoApplication.c().isFinishing()) {
            return;
        }

        String alertViewTitle = "联系客服";
        String alertViewMessage = "请添加客服微信，发送验证信息后，获得相应服务。";
        // Only the exact title "联系客服" keeps the customer-service wording. Any other title switches
        // to the join-class wording.
        if (!title.equals(alertViewTitle)) {
            alertViewTitle = "加入班级";
            alertViewMessage = "添加客服微信，发送验证码，客服君就会将你拉入班级群。";
        }

        final String contactInfo = SyncManagerHolder.getInstance().getContactWechat();   //客服微信
        final String identifyInfo = message;                        //验证信息

        final Dialog dialog = new Dialog(CiDaoApplication.c());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_join_group);
        TextView tvContact = (TextView) dialog.findViewById(R.id.contact_wechat);
        TextView tvShareTitle = (TextView) dialog.findViewById(R.id.shareTitle);
        TextView tvDetailInfo = (TextView) dialog.findViewById(R.id.detailInfoTextView);
        TextView copyAccountView = (TextView)dialog.findViewById(R.id.copyWechatAccountTextView);
        TextView copyMessageView = (TextView)dialog.findViewById(R.id.copyMessageTextView);
        TextView tvIdentify = (TextView) dialog.findViewById(R.id.identifyMessageTextView);

        tvContact.setText(contactInfo);
        tvShareTitle.setText(alertViewTitle);
        tvDetailInfo.setText(alertViewMessage);
        tvIdentify.setText(identifyInfo);

        copyAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(CiDaoApplication.b().getResources().getString(R.string.contact_wechat));
                showLongToast("微信号已复制");
            }
        });

        copyMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(identifyInfo);
                showLongToast("验证信息已复制");
            }
        });

        TextView btnOk = (TextView) dialog.findViewById(R.id.okButton);

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                EventBus.getDefault().n(new EventTypes.CourseOpenedEvent());
            }
        });

        // The dialog cannot be cancelled, so the OK button is the only way to close it, and it
        // posts CourseOpenedEvent after dismissing.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Calendar is lenient by default, so a day past the month end rolls into the next month, and a
     * negative delta rolls back the same way. On a parse failure the input string is returned, or
     * today's formatted date when the input was empty.
     */
    public static String shiftDate(String parseFormat, String srcDate, int deltaDay) {
        try {
            String dateFormat = TextUtils.isEmpty(parseFormat) ? "yyyyMMdd" : parseFormat;
            DateFormat f = new SimpleDateFormat(dateFormat);
            if (TextUtils.isEmpty(srcDate)) {
                srcDate = f.format(new Date());
            }
            Date d = f.parse(srcDate);

            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            int day = cal.get(Calendar.DATE);
            cal.set(Calendar.DATE, day + deltaDay);
            String newDate = f.format(cal.getTime());
            return newDate;
        } catch (java.text.ParseException e) {
            e.printStackTrace();
            return srcDate;
        }
    }

    /**
     * Unknown courses get an empty string, not null, so callers should test isEmpty before opening
     * the file.
     */
    public static String getToneLibPath(String courseName) {
        switch(courseName) {
            case "新编日语1修订本":
            case "新编日语2修订本":
            case "新编日语3修订本":
            case "新编日语4修订本":
                return getToneLibDir() + "v3.11-51-xb-tonelib.vfo";

            case "新版标准日本语初级上":
            case "新版标准日本语初级下":
            case "新版标准日本语中级上":
            case "新版标准日本语中级下":
            case "N5考试基础词汇":
            case "N4考试基础词汇":
            case "N3考试基础词汇":
            case "N2考试基础词汇":
            case "N1考试基础词汇":
            case "N3考试800核心词汇":
            case "N2考试800核心词汇":
            case "N1考试800核心词汇":
            case "大家日本语1":
            case "大家日本语2":
            case "日语五十音":
                return getToneLibDir() + "v3.12-52-br-tonelib.vfo";

            default:
                return "";
        }
    }

    /**
     * Same as showCenteredToast but with the short duration.
     */
    public static void showShortCenteredToast(String message) {
        if (TextUtils.isEmpty(message))
            return;

        Toast toast = Toast.makeText(CiDaoApplication.b(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, -20);
        toast.show();
    }

    public static boolean isIntelOrAmdCpu() {
        String cpuInfo = readCpuInfo();
        // These checks are case-sensitive, so only lowercase "intel" or "amd" in the returned text
        // match.
        return (cpuInfo.contains("intel") || cpuInfo.contains("amd"));
    }

    /**
     * Adds the time of day parsed from originTime, plus deltaDay whole days, to originDate. For
     * example, time "013000" with deltaDay 1 adds (5400 + 86400) * 1000 = 91800000 ms. An empty
     * time adds nothing.
     */
    public static String shiftDateTime(String originDate, String originDatePattern, int deltaDay, String originTime, String originTimePattern) {
        try {
            String datePattern = TextUtils.isEmpty(originDatePattern) ? "yyyyMMdd-HHmmss" : originDatePattern;
            DateFormat f = new SimpleDateFormat(datePattern);
            if (TextUtils.isEmpty(originDate)) {
                originDate = f.format(new Date());
            }
            Date d = f.parse(originDate);

            String time = TextUtils.isEmpty(originTime) ? "000000" : originTime;
            String tPattern = TextUtils.isEmpty(originTimePattern) ? "HHmmss" : originTimePattern;
            DateFormat tFormat = new SimpleDateFormat(tPattern);

            Calendar cal = Calendar.getInstance();
            cal.setTime(tFormat.parse(time));
            long added = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
            added = (added + deltaDay * 24 * 3600) * 1000;
            added = d.getTime() + added;
            String newDate = f.format(new Date(added));
            return newDate;
        } catch (java.text.ParseException e) {
            e.printStackTrace();
            return originDate;
        }
    }

    /**
     * Copies every .cbk and .mt file (extension matched case-insensitively) from the X0 notebook
     * directory into the course directory. The raw notebooks are written into X0 only after that
     * copy, so they reach the course directory on a later call.
     */
    public static void importLibraryFiles(String courseId) {
        AppPreferences.setX0VisitorPoint(0);

        String defaultFileDir = getNotebookDir(courseId);
        File f = new File(defaultFileDir);
        if (!f.exists()) {
            f.mkdirs();
        }

        f = new File(getNotebookDir("X0"));
        // listFiles returns null when the directory is missing, and the loop guard then skips
        // copying.
        File[] files = f.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".cbk") || name.toLowerCase().endsWith(".mt");
                    }
                });
        int i = 0;
        //向本地创建文件
        while (files != null && i < files.length) {
            logDebug(files[i].getPath());
            String sourcePath = files[i].getPath();
            String targetPath = defaultFileDir + DialogUtils.getFileName(sourcePath);
            DialogUtils.copyFile(sourcePath, targetPath);
            i++;
        }

        AppPreferences.setUserDataInitialedWithPrefix(true, courseId);
        DialogUtils.copyRawToDir(R.raw.all_nbk, getNotebookDir("X0"));
        DialogUtils.copyRawToDir(R.raw.collect, getNotebookDir("X0"));
    }
}
