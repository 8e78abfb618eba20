package com.bradedex.xz_cidao.tool;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class AppUtils {
    public static final String appName = "Zuizui";

    private static boolean isNotCoolpad() {
        return !Build.MANUFACTURER.equalsIgnoreCase("Coolpad");
    }

    /**
     * The name is hashed with md5, so the same fileName always maps to the same file in the vcache
     * directory.
     */
    public static String getFilePath(String fileName) {
        return new File(getVcacheDir(), AppUtils.md5(fileName)).getAbsolutePath();
    }

    // The flag decides whether the line is appended or replaces the file's content.
    public static boolean appendLog(String logStr, boolean append) {
        try {
            FileWriter fileWriter = new FileWriter(new File(getLogFilePath()), append);
            int versionCode = AppPreferences.getAppVersionCode();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeStr = simpleDateFormat.format(new Date());
            // Each line reads "yyyy-MM-dd HH:mm:ss: <versionCode>\t<logStr>", in the device's
            // default time zone, for example "...: 42\tsync done".
            fileWriter.write(String.format("%s: %d\t%s\n", timeStr, versionCode, logStr));
            fileWriter.flush();
            fileWriter.close();
            return true;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
        return false;
    }

    /**
     * The file name is appended without a separator, so getCacheDir must return a path ending in
     * one; the data-dir getters below depend on the same.
     */
    public static String getStatLogFilePath(){ return getCacheDir() + "stat_logfile.dat"; }

    public static String getSentenceLibPath(){ return getDataDir() + "sentence_lib.ifo"; }
    /**
     * The result ends with "/" so callers can append file names directly.
     */
    public static String getSentenceCombineDir(){ return getDataDir() + "sentence_combine_lib/";}

    /**
     * Directories are created on every call, but defaults are written only while the preferences
     * are not yet marked as initialised, so existing settings are kept.
     */
    public static void ensureInit() {
        createDataDirectories();
        if (!AppPreferences.isInitialed()) {
            AppPreferences.initDefaults();
        }
    }

    /**
     * Readiness is judged only by whether the offline list file exists.
     */
    public static boolean isDataReady(){
        if (!DialogUtils.fileExists(getOfflineListPath()))
            return false;

        return true;
    }

    /**
     * Always replaces the file's content. Returns false if the file cannot be opened or written.
     */
    public static boolean writeToFile(String content, String filePath){
        try {
            FileWriter fileWriter = new FileWriter(new File(filePath), false);
            fileWriter.write(content);
            fileWriter.flush();
            fileWriter.close();
            return true;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
        return false;
    }

    /**
     * Matching is by prefix, so any name that starts with one of these group ids followed by
     * "_talk_group_v1" counts. A null or empty name gives false.
     */
    public static boolean isTalkGroupFile(String fileName){
        if(TextUtils.isEmpty(fileName))
            return false;

        if(fileName.startsWith("Q5007_talk_group_v1") ||
                fileName.startsWith("Q6010_talk_group_v1") ||
                fileName.startsWith("Q6013_talk_group_v1") ||
                fileName.startsWith("Q6016_talk_group_v1") ||
                fileName.startsWith("Q6020_talk_group_v1") ||
                fileName.startsWith("Q6023_talk_group_v1") ||
                fileName.startsWith("Q6026_talk_group_v1")) {
            return true;
        }
        return false;
    }

    /**
     * Both signatures must match for true; any lookup failure, including an uninstalled target
     * package, is caught and reported as false.
     */
    public static boolean isSameSignature(Context context, String targetPackage) {
        if (context == null || TextUtils.isEmpty(targetPackage))
            return false;

        try {
            PackageManager packageManager = context.getPackageManager();
            // This first lookup only checks that the target package exists; its signatures are
            // fetched separately below.
            PackageInfo targetPackageInfo = packageManager.getPackageInfo(targetPackage, 0);
            if (targetPackageInfo == null)
                return false;
            PackageInfo thisPackageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature of each package is compared, so packages signed with
            // several certificates are judged by their first one alone.
            Signature thisSignature = thisPackageInfo.signatures[0];
            thisPackageInfo = packageManager.getPackageInfo(targetPackage, PackageManager.GET_SIGNATURES);
            Signature targetSignature = thisPackageInfo.signatures[0];
            if (targetSignature == null || thisSignature == null)
                return false;

            // Compares the md5 of each signature's char string instead of the signatures
            // themselves.
            return md5(thisSignature.toCharsString()).equals(md5(targetSignature.toCharsString()));
        }
        catch (Exception ex) {
            return false;
        }
    }

    public static boolean isValidPhone(String phoneNumber){
        // Requires exactly 11 digits: a 1, then a digit from 3 to 9, then nine more. A null number
        // throws.
        return phoneNumber.matches("^1[3-9][0-9]{9}$");
    }

    // Storage counts as low below 1 MB of usable space.
    public static boolean isStorageLow() {
        File path = AppUtils.getPrimaryExternalDir();
        double sdAvail = 1.0 * path.getUsableSpace() / (1024 * 1024);
        if (sdAvail < 1) {
            return true;
        }
        return false;
    }

    public static void showMessage(Context context, String title, String msg) {

    }

    public static boolean isLegacyId(int qid){
        // Every id up to 100 counts as legacy, including zero and negative ids.
        if(qid <= 100)
            return true;
        return false;
    }

    public static int getScreenWidth(Activity activity){
        // A null activity gives 0, which callers cannot tell apart from a zero-sized display.
        if(null == activity)
            return 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity){
        if(null == activity)
            return 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static String getMappedName(String courseName){
        // cachedNames starts as null, so this call must come before the lookup below.
        initRomajiMap();

        // An unknown name, an empty name and a name mapped to an empty string all give "".
        if(!TextUtils.isEmpty(courseName) && !TextUtils.isEmpty(cachedNames.get(courseName)))
            return cachedNames.get(courseName);
        return "";
    }

    private static Map<String, String> cachedNames = null;

    private static final Map<String, String> bookCodes;

    /**
     * Codes are matched exactly and are case-sensitive. An unknown code gives "", and a null code
     * throws from the string switch.
     */
    public static String getCourseName(String courseCode){
        String result;
        switch (courseCode) {
            case "n1":
                result = "N1考试基础词汇";
                break;
            case "n2":
                result = "N2考试基础词汇";
                break;
            case "n3":
                result = "N3考试基础词汇";
                break;
            case "n4":
                result = "N4考试基础词汇";
                break;
            case "n5":
                result = "N5考试基础词汇";
                break;
            case "dj1":
                result = "大家日本语1";
                break;
            case "dj2":
                result = "大家日本语2";
                break;
            case "xb1":
                result = "新编日语1修订本";
                break;
            case "xb2":
                result = "新编日语2修订本";
                break;
            case "xb3":
                result = "新编日语3修订本";
                break;
            case "xb4":
                result = "新编日语4修订本";
                break;
            case "gkry":
                result = "高考日语词汇";
                break;
            case "n1w8":
                result = "N1考试800核心词汇";
                break;
            case "n2w8":
                result = "N2考试800核心词汇";
                break;
            case "n3w8":
                result = "N3考试800核心词汇";
                break;
            case "brcj1":
                result = "新版标准日本语初级上";
                break;
            case "brcj2":
                result = "新版标准日本语初级下";
                break;
            case "brzj1":
                result = "新版标准日本语中级上";
                break;
            case "brzj2":
                result = "新版标准日本语中级下";
                break;
            case "ddcj1":
                result = "大地日语初级1";
                break;
            case "ddcj2":
                result = "大地日语初级2";
                break;
            case "ddzj1":
                result = "大地日语中级1";
                break;
            case "ddzj2":
                result = "大地日语中级2";
                break;
            case "fifty":
                result = "日语五十音";
                break;
            case "v2dj1":
                result = "大家的日语第二版1";
                break;
            case "v2dj2":
                result = "大家的日语第二版2";
                break;
            case "zhry1":
                result = "综合日语1";
                break;
            case "zhry2":
                result = "综合日语2";
                break;
            case "zhry3":
                result = "综合日语3";
                break;
            case "zhry4":
                result = "综合日语4";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Returns 0 for an unknown name, which is never a valid resource id. Several names share one
     * resource. A null name throws from the string switch.
     */
    public static int getRawResIdByName(String name){
        int ret = 0;
        switch (name){
            case "高考日语备考辅导":
                ret = R.raw.release_high_school_exam_v1;
                break;
            case "N3培养计划":
                ret = R.raw.release_n3_exam_xwj_v1;
                break;
            case "大地日语初级1":
                ret = R.raw.release_ddcj1_v1;
                break;
            case "大地日语初级2":
                ret = R.raw.release_ddcj2_v1;
                break;
            case "N1考级辅导":
            case "N1考试基础词汇":
                ret = R.raw.release_n1_exam_xwj_v3;
                break;
            case "N2考级辅导":
            case "N2考试基础词汇":
                ret = R.raw.release_n2_exam_xwj_v3;
                break;
            case "日语五十音":
                ret = R.raw.release_v3_50yin;
                break;
            case "新版标准日本语中级上":
                ret = R.raw.release_brzj1_maki_v1;
                break;
            case "新版标准日本语中级下":
                ret = R.raw.release_brzj2_maki_v1;
                break;
            case "新版标准日本语初级上":
                ret = R.raw.release_brcj1_maki_v3;
                break;
            case "新版标准日本语初级下":
                ret = R.raw.release_brcj2_haru_v2;
                break;
            case "综合日语1":
                ret = R.raw.release_zhry1_v1;
                break;
            case "综合日语2":
                ret = R.raw.release_zhry2_v1;
                break;
            case "综合日语3":
                ret = R.raw.release_zhry3_v1;
                break;
            case "综合日语4":
                ret = R.raw.release_zhry4_v1;
                break;
            case "写作日语":
                ret = R.raw.release_misc_writing_v1;
                break;
            case "考研日语":
                ret = R.raw.release_kaoyan_exam_v1;
                break;
            case "大家日本语1":
            case "大家的日语第二版1":
                ret = R.raw.release_dajia1_haruka_v1;
                break;
            case "大家日本语2":
            case "大家的日语第二版2":
                ret = R.raw.release_dajia2_haruka_v1;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Returns 0 for an unmapped code. The codes are not in order, and some map to the same
     * resources as getRawResIdByName.
     */
    public static int getRawResIdByCode(int code){
        int resId = 0;
        switch (code){
            case 198:
                resId = R.raw.release_v1_50yin_class;
                break;
            case 199:
                resId = R.raw.release_v1_50yin_class_package;
                break;
            case 229:
                resId = R.raw.release_zhry1_v1;
                break;
            case 230:
                resId = R.raw.release_zhry2_v1;
                break;
            case 231:
                resId = R.raw.release_zhry3_v1;
                break;
            case 232:
                resId = R.raw.release_zhry4_v1;
                break;
            case 241:
                resId = R.raw.release_misc_writing_v1;
                break;
            case 236:
                resId = R.raw.release_ddcj1_v1;
                break;
            case 237:
                resId = R.raw.release_ddcj2_v1;
                break;
            case 180:
                resId = R.raw.release_n2_exam_xwj_v3;
                break;
            case 181:
                resId = R.raw.release_n1_exam_xwj_v3;
                break;
            case 226:
                resId = R.raw.release_n3_exam_xwj_v1;
                break;
            case 240:
                resId = R.raw.release_kaoyan_exam_v1;
                break;
            case 126:
                resId = R.raw.release_dajia1_haruka_v1;
                break;
            case 143:
                resId = R.raw.release_dajia2_haruka_v1;
                break;
            case 227:
                resId = R.raw.release_high_school_exam_v1;
                break;
            case 168:
                resId = R.raw.release_brzj1_maki_v1;
                break;
            case 9:
                resId = R.raw.release_v3_50yin;
                break;
            case 179:
                resId = R.raw.release_brzj2_maki_v1;
                break;
            case 69:
                resId = R.raw.release_brcj1_maki_v3;
                break;
            case 100:
                resId = R.raw.release_brcj2_haru_v2;
                break;
        }
        return resId;
    }

    // Only the kana course has its own palette; every other book shares the full icon palette.
    public static int[] getColorArray(String bookName){
        switch (bookName){
            case "日语五十音":
                // The kana palette has 8 entries and the shared palette has 29, so callers
                // indexing by position must handle both lengths.
                return new int[]{R.color.scolor_t1, R.color.scolor_t2, R.color.scolor_t3, R.color.scolor_t4, R.color.scolor_t5, R.color.scolor_t6, R.color.scolor_t7, R.color.scolor_t8};
            case "新编日语1修订本":
            case "新编日语2修订本":
            case "新编日语3修订本":
            case "新编日语4修订本":
            case "N4考试基础词汇":
            case "大地日语中级1":
            case "大地日语中级2":
            case "大地日语初级1":
            case "大地日语初级2":
            case "N3考试800核心词汇":
            case "N2考试800核心词汇":
            case "N1考试800核心词汇":
            case "N5考试基础词汇":
            case "新版标准日本语中级上":
            case "新版标准日本语中级下":
            case "新版标准日本语初级上":
            case "新版标准日本语初级下":
            case "N1考试基础词汇":
            case "综合日语1":
            case "综合日语2":
            case "综合日语3":
            case "综合日语4":
            case "N2考试基础词汇":
            case "大家日本语1":
            case "大家日本语2":
            case "高考日语词汇":
            case "大家的日语第二版1":
            case "大家的日语第二版2":
            case "N3考试基础词汇":
            default:
                return new int[]{R.color.ic_1h0_color, R.color.ic_1g0_color, R.color.ic_1g1_color, R.color.ic_1g2_color,
                        R.color.ic_1g3_color, R.color.ic_1g4_color, R.color.ic_1b0_color, R.color.ic_2h0_color,
                        R.color.ic_2g0_color, R.color.ic_2g1_color, R.color.ic_2g2_color, R.color.ic_2g3_color,
                        R.color.ic_2g4_color, R.color.ic_2b0_color, R.color.ic_3h0_color, R.color.ic_3g0_color,
                        R.color.ic_3g1_color, R.color.ic_3g2_color, R.color.ic_3g3_color, R.color.ic_3g4_color,
                        R.color.ic_3b0_color, R.color.ic_4h0_color, R.color.ic_4g0_color, R.color.ic_4g1_color,
                        R.color.ic_4g2_color, R.color.ic_4g3_color, R.color.ic_4g4_color, R.color.ic_4b0_color,
                        R.color.ic_ah0_color};
        }
    }

}
