package com.bradedex.xz_cidao.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import java.io.File;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils {
    public static boolean hasLocalFile(String file_name){
        boolean retVal = false;
        if(TextUtils.isEmpty(file_name)){
            return retVal;
        }

        String file_path = getFilePath(file_name);
        if(!TextUtils.isEmpty(file_path)){
            File file = new File(file_path);
            if(file.exists()){
                retVal = true;
            }
        }

        return retVal;
    }

    public static String toUnicodeEscape(String text){
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < text.length(); i++){
            String hex = Integer.toHexString(text.charAt(i));
            hex = padHex(hex);
            sb.append("\\u" + hex);
        }

        return sb.toString();
    }

    public static String unescapeUnicode(String unicode){
        StringBuilder sb = new StringBuilder();
        String[] parts = unicode.split("\\\\u");
        for(int i = 1; i < parts.length; i++){
            int c = Integer.parseInt(parts[i], 16);
            sb.append((char)c);
        }

        // When the input holds no escape, it is returned unchanged rather than as an empty string.
        if(sb.length() > 0)
            return sb.toString();
        else
            return unicode;
    }

    // Converts full-width characters (and the ideographic space) to their half-width forms
    public static String toHalfWidth(String text){
        char[] chars = text.toCharArray();
        for(int i = 0; i < chars.length; i++){
            char c = chars[i];
            if(c == '\u3000'){
                chars[i] = ' ';
            }else if(c > '\uff00' && c < '\uff5f'){
                // 65248 is 0xFEE0, the distance between each full-width form U+FF01..U+FF5E and
                // ASCII U+0021..U+007E. For example, '！' (U+FF01) becomes '!' (U+0021). The strict
                // bounds leave U+FF00 and U+FF5F unchanged.
                chars[i] = (char)(c - 65248);
            }
        }
        return String.valueOf(chars);
    }

    private static String padHex(String s){
        int cnt = 4 - s.length();
        for(int i = 0; i< cnt; i++){
            s = "0" + s;
        }
        return s;
    }

    public static String getBaseDir(){
        // The channel name is part of the path, so each channel keeps its own base directory.
        return getPrimaryExternalDir() + "/Zuizui/" + AppPreferences.getChannelName();
    }

    public static String getNbkHashPath(){
        return getCacheDir() + "/jpn_8.0_498_nbkhash.dat";
    }

    public static String getOrderListDir(){
        return getDataDir() + "order_list/";
    }

    /**
     * Unknown names give an empty string, and a null name throws in the switch.
     */
    public static String getOrderListPath(String notebook_name){
        String retVal = "";
        switch (notebook_name){
            case "大地日语初级1": retVal = getOrderListDir() + "ddcj1_order_list.lst"; break;
            case "大地日语初级2": retVal = getOrderListDir() + "ddcj2_order_list.lst"; break;
            case "新版标准日本语初级上": retVal = getOrderListDir() + "brcj1_order_list.lst"; break;
            case "新版标准日本语初级下": retVal = getOrderListDir() + "brcj2_order_list.lst"; break;

            case "大地日语中级1": retVal = getOrderListDir() + "ddzj1_order_list.lst"; break;
            case "大地日语中级2": retVal = getOrderListDir() + "ddzj2_order_list.lst"; break;
            case "新版标准日本语中级上": retVal = getOrderListDir() + "brzj1_order_list.lst"; break;
            case "新版标准日本语中级下": retVal = getOrderListDir() + "brzj2_order_list.lst"; break;

            case "新编日语1修订本": retVal = getOrderListDir() + "xb1_order_list.lst"; break;
            case "新编日语2修订本": retVal = getOrderListDir() + "xb2_order_list.lst"; break;
            case "新编日语3修订本": retVal = getOrderListDir() + "xb3_order_list.lst"; break;
            case "新编日语4修订本": retVal = getOrderListDir() + "xb4_order_list.lst"; break;

            case "日语五十音": retVal = getOrderListDir() + "fifty_order_list.lst"; break;

            case "高考日语词汇": retVal = getOrderListDir() + "gkry_order_list.lst"; break;

            case "综合日语1": retVal = getOrderListDir() + "zhry1_order_list.lst"; break;
            case "综合日语2": retVal = getOrderListDir() + "zhry2_order_list.lst"; break;
            case "综合日语3": retVal = getOrderListDir() + "zhry3_order_list.lst"; break;
            case "综合日语4": retVal = getOrderListDir() + "zhry4_order_list.lst"; break;

            case "大家日本语1": retVal = getOrderListDir() + "dj1_order_list.lst"; break;
            case "大家日本语2": retVal = getOrderListDir() + "dj2_order_list.lst"; break;
            case "大家的日语第二版1": retVal = getOrderListDir() + "v2dj1_order_list.lst"; break;
            case "大家的日语第二版2": retVal = getOrderListDir() + "v2dj2_order_list.lst"; break;
        }

        return retVal;
    }

    /**
     * True for null, empty, or text made only of characters at or below U+0020, since trim removes
     * those.
     */
    public static boolean isBlank(String str){
        if (str == null) {
            return true;
        }
        if (str.length() == 0) {
            return true;
        }

        str = str.trim();
        return str.length() == 0;
    }

    /**
     * Looks the name up by reflection on R.raw. It returns 0 for an empty or unknown name, and 0
     * is never a valid Android resource id.
     */
    public static int getRawResourceId(String name) {
        if(TextUtils.isEmpty((name)))
            return 0;

        try {
            Class<?> R_raw = R.raw.class;
            Field field = R_raw.getField(name);
            String s_value = field.get(null).toString();
            return Integer.parseInt(s_value);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same lookup against R.id, with 0 meaning not found.
     */
    public static int getIdResourceId(String name) {
        if(TextUtils.isEmpty((name)))
            return 0;

        try {
            Class<?> R_id = R.id.class;
            Field field = R_id.getField(name);
            String s_value = field.get(null).toString();
            return Integer.parseInt(s_value);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int parseDurationMillis(String realDur){
        if(TextUtils.isEmpty(realDur))
            return 0;

        String[] s = realDur.split(":");
        // Fewer than two fields gives 0. With more than three fields, only the first three are
        // read.
        if(s.length >= 2){
            try {
                int hour = 0;
                int min = 0;
                float sec = 0;
                if(s.length >= 3){
                    hour = Integer.parseInt(s[0]);
                    min = Integer.parseInt(s[1]);
                    sec = Float.parseFloat(s[2]);
                }else{
                    min = Integer.parseInt(s[0]);
                    sec = Float.parseFloat(s[1]);
                }
                // For example, "01:02:03.5" gives 3723500 and "2:30" gives 150000. The sum is int
                // arithmetic, so more than 596 hours overflows.
                return (int)(hour * 3600 * 1000 + min * 60 * 1000 + sec * 1000);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        }

        return 0;
    }

    public static String formatErrorMessage(int error_code, String detail){
        String message;
        if(error_code == 23){
            message = String.format("网络错误, 请稍后重试. 服务器响应 %s.\n%s",
                    NetworkUtils.getLastResponse(), NetworkUtils.getLastError());
        }else if(error_code == 84){
            // Returns directly, so detail is never appended for this code.
            return "手动放弃通信";
        }else if(error_code == 16){
            // The error text may carry the expected time before a '#'
            String errorText = NetworkUtils.getLastError();
            String[] parts;
            String expectedTime;
            // Only an exact two-piece split counts. "abc#" splits to one piece, since split drops
            // trailing empties, so it shows the message without a time.
            if(errorText.contains("#") && (parts = errorText.split("#")).length == 2){
                expectedTime = parts[0];
            }else{
                expectedTime = "";
            }
            if(TextUtils.isEmpty(expectedTime)){
                message = String.format("本地时间错误！请调整系统时间为北京时间，即可解除此错误。");
            }else{
                message = String.format("本地时间错误！请调整系统时间为北京时间(%s)，即可解除此错误。", expectedTime);
            }
        }else{
            message = String.format("%s, 错误码 %d", NetworkUtils.getLastError(), error_code);
        }

        // detail goes on a new line, and only when it is non-empty.
        return !TextUtils.isEmpty(detail) ? message + "\n" + detail : message;
    }

    public static String formatRemainingTime(long endUtcMillis){
        try {
            // Past end times clamp to 0 and yield an empty string.
            long restMillis = Math.max(0, endUtcMillis - System.currentTimeMillis());
            if(restMillis <= 0){
                return "";
            }

            // For example, 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, and it shows as "
            // 1 天 1 小时". Coarser units hide finer ones once days or at least two hours remain.
            long restDays = restMillis/1000/60/60/24;
            long restHours = restMillis/1000/60/60%24;
            long restMinutes = restMillis/1000/60%60;
            long restSeconds = restMillis/1000%60;

            if(restDays > 0){
                return String.format(" %d 天 %d 小时", restDays, restHours);
            }else if(restHours >= 2){
                return String.format(" %d 小时", restHours);
            }else if(restHours > 0){
                return String.format(" %d 小时 %d 分钟", restHours, restMinutes);
            }else if(restMinutes > 0){
                return String.format(" %d 分钟 %d 秒", restMinutes, restSeconds);
            }else if(restSeconds > 0){
                return String.format(" %d 秒", restSeconds);
            }else{
                return "";
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String formatTimeUntil(String dateStr, String format){
        if(TextUtils.isEmpty(dateStr) || TextUtils.isEmpty(format)){
            return "";
        }

        try {
            // The date is parsed in the device's default time zone and locale.
            Date date = new SimpleDateFormat(format).parse(dateStr);
            long endUtcMillis = date.getTime();
            long restMillis = Math.max(0, endUtcMillis - System.currentTimeMillis());
            if(restMillis <= 0){ return ""; }

            long restDays = restMillis/1000/60/60/24;
            long restHours = restMillis/1000/60/60%24;
            long restMinutes = restMillis/1000/60%60;
            // No seconds are shown, so anything under one minute yields an empty string.
            if(restDays > 0){
                return String.format(" %d 天 %d 小时", restDays, restHours);
            }else if(restHours >= 2){
                return String.format(" %d 小时", restHours);
            }else if(restHours > 0){
                return String.format(" %d 小时 %d 分钟", restHours, restMinutes);
            }else if(restMinutes > 0){
                return String.format(" %d 分钟", restMinutes);
            }else{
                return "";
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String formatDuration(long durationMillis){
        // Truncates to whole seconds, and hours do not wrap into days. For example, 3725000 gives
        // "01:02:05", and anything under an hour gives "mm:ss".
        int seconds = (int) (durationMillis/1000);
        int sec = seconds % 60;
        int min = seconds/60%60;
        int hour = seconds/3600;

        if(hour > 0){
            return String.format("%02d:%02d:%02d", hour, min, sec);
        }else{
            return String.format("%02d:%02d", min, sec);
        }
    }

    /**
     * Null, non-numeric text and values outside the int range all give false.
     */
    public static boolean isInteger(String str){
        boolean retVal = true;

        try {
            Integer.parseInt(str);
        }catch (NumberFormatException e){
            retVal = false;
        }

        return retVal;
    }

    public static String getAppSignature(Context context) {
        String signature = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is hashed. On NameNotFoundException the result is
            // an empty string.
            Signature sig = packageInfo.signatures[0];
            signature = md5Hex(sig.toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return signature;
    }

    public static boolean isServerErrorCode(int value){
        // Half-open range, 40000 through 49999.
        return 40000 <= value && value < 50000;
    }

    /**
     * vip grants everything. Account types 1 and 2 reach only course 0, type 3 reaches courses 0
     * and 1, and any other type is denied.
     */
    public static boolean isAccessAllowed(int subject, int course, boolean vip, int account_type){
        if(vip){
            return true;
        }

        if(account_type == 1 || account_type == 2){
            if(course == 0){
                return true;
            }else{
                return false;
            }
        }

        if(account_type == 3){
            if(course == 0 || course == 1){
                return true;
            }else{
                return false;
            }
        }

        return false;
    }

    public static String replaceLegacyHost(String url) {
        // Every occurrence of the old host prefix is replaced, not just a leading one.
        return url.replace("http://203.0.113.10/", "http://server.example/");
    }

    /**
     * Each call returns a new array. Unknown or empty names give an empty array.
     */
    public static String[] getCourseTags(String course_name) {
        if(TextUtils.isEmpty(course_name))
            return new String[0];

        switch (course_name){
            case "日语五十音": return new String[]{"B"};
            case "大家日本语1":
            case "大家的日语第二版1": return new String[]{"JA", "JB"};
            case "大家日本语2":
            case "大家的日语第二版2": return new String[]{"JB"};
            case "N1考试基础词汇": return new String[]{"NA"};
            case "N2考试基础词汇": return new String[]{"NB", "NA"};
            case "新版标准日本语初级上": return new String[]{"B", "BB"};
            case "新版标准日本语中级上": return new String[]{"BC", "BD"};
            case "新版标准日本语初级下": return new String[]{"BB", "BC", "GT"};
            case "新版标准日本语中级下": return new String[]{"BD", "NB"};
            case "高考日语词汇": return new String[]{"GT", "GK"};
            default: return new String[0];
        }
    }

    /**
     * The iteration marks U+309D and U+309E fall outside this range.
     */
    public static boolean isHiragana(char c) {
        if(c >= '\u3041' && c <= '\u3096')
            return true;
        else
            return false;
    }

    /**
     * The middle dot U+30FB and the prolonged sound mark U+30FC fall outside this range.
     */
    public static boolean isKatakana(char c) {
        if(c >= '\u30a1' && c <= '\u30fa')
            return true;
        else
            return false;
    }

    public static boolean isEmulator() {
        final String model = android.os.Build.MODEL;
        // Model names are lowercased before these substring checks. A single match anywhere in
        // this method classifies the device as an emulator.
        if(model.toLowerCase().contains("droid4x") || model.toLowerCase().contains("mumu")) {
            return true;
        }

        final String fg = Build.FINGERPRINT;
        if (fg.startsWith("generic")
                || fg.toLowerCase().contains("vbox")
                || fg.toLowerCase().contains("test-keys")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.toLowerCase().contains("droid4x")
                || model.contains("Android SDK built for x86")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("vbox86")
                || Build.PRODUCT.equals("sdk")
                || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.equals("sdk_x86")
                || Build.PRODUCT.equals("vbox86p")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)) {
            return true;
        }

        if(isIntelOrAmdCpu())
            return true;

        return false;
    }

    /**
     * Unlike initResources, this copies both raw files on every call, not only the first time.
     */
    public static void copyDefaultFiles(){
        String defaultNotebookDir = getNotebookDir();
        File folder = new File(defaultNotebookDir);
        if(!folder.exists()){
            folder.mkdirs();
        }

        DialogUtils.copyRawResource(R.raw.all_nbk, defaultNotebookDir);
        DialogUtils.copyRawResource(R.raw.collect, defaultNotebookDir);

        // Runs after the copy just above, so it only acts if that copy left no file behind.
        if(!new File(getCollectFilePath()).exists()){
            DialogUtils.copyRawResource(R.raw.collect, defaultNotebookDir);
        }

        copyDefaultNbkIfMissing();
    }

    public static void initResources(){
        // The copies run only until the flag is set, and the flag is set only after both copies
        // are issued.
        if(!AppPreferences.isUserDataInitialed()){
            File folder = new File(getNotebookDir());
            if (!folder.exists()) {
                folder.mkdirs();
            }
            DialogUtils.copyRawResource(R.raw.all_nbk, getNotebookDir());
            DialogUtils.copyRawResource(R.raw.collect, getNotebookDir());
            AppPreferences.setUserDataInitialed(true);
        }

        // Checked on every call, so a deleted collect file is restored even after initialization.
        String collect_file = getCollectFilePath();
        if(!new File(collect_file).exists()){
            DialogUtils.copyRawResource(R.raw.collect, getNotebookDir());
        }

        copyDefaultNbkIfMissing();
    }

    public static boolean isMumuEmulator() {
        final String model = android.os.Build.MODEL;
        if(model.toLowerCase().contains("mumu")) {
            return true;
        }
        return false;
    }

    public static long getDirectorySize(File dir) {
        long size = 0;
        // A null dir, a plain file, or an unreadable directory contributes 0. Subdirectories are
        // summed recursively.
        if (dir != null && dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    // 直接加上文件大小
                    size += file.length();
                } else {
                    // 递归调用继续统计
                    size += getDirectorySize(file);
                }
            }
        }
        return size;
    }

    public static String getBookNotebookDir(String bookName) {
        String dirName = getBaseDir() + "/notebooks/";
        return dirName + bookName + "/";
    }

    /**
     * Indexes not listed here give an empty string. When adding an index, keep it in step with
     * getCourseName below.
     */
    public static String getLevelCode2(int course_index) {
        switch (course_index) {
            case 9:
            case 69:
            case 172:
            case 177:
            case 184:
            case 185:
            case 202:
            case 217:
            case 228:
                return "B";

            case 168:
            case 212:
            case 222:
                return "BB";

            case 143:
            case 206:
            case 219:
                return "BC";

            case 179:
            case 208:
            case 220:
                return "BD";

            case 227:
                return "GK";

            case 226:
                return "GT";

            case 241:
                return "GW";

            case 240:
                return "GY";

            case 181:
                return "NA";

            case 180:
                return "NB";

            case 230:
                return "ZB";

            case 232:
                return "ZD";

            case 231:
                return "ZC";

            case 229:
            case 233:
            case 234:
            case 235:
                return "ZA";

            case 236:
            case 242:
                return "DA";

            case 237:
                return "DB";
            case 100:
                return "JA";
            case 126:
                return "JB";

            default:
                return "";
        }
    }

    /**
     * Indexes not listed here give an empty string.
     */
    public static String getCourseName(int course_index) {
        switch (course_index) {
            case 9:
            case 177:
            case 184:
            case 185:
            case 228:
                return "日语五十音";

            case 69:
            case 172:
            case 202:
            case 217:
                return "新版标准日本语初级上";

            case 168:
            case 212:
            case 222:
                return "新版标准日本语初级下";

            case 143:
            case 206:
            case 219:
                return "新版标准日本语中级上";

            case 179:
            case 208:
            case 220:
                return "新版标准日本语中级下";

            case 229:
            case 233:
            case 234:
            case 235:
                return "综合日语1";

            case 230:
                return "综合日语2";

            case 232:
                return "综合日语4";

            case 231:
                return "综合日语3";

            case 181:
                return "N1考试基础词汇";

            case 180:
                return "N2考试基础词汇";

            default:
                return "";
        }
    }
}
