package com.bradedex.xz_cidao.tool;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import androidx.core.content.ContextCompat;
import com.bradedex.voltmemomobile.tool.misc.HashUtil;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.ui.ActivityClassService;
import com.bradedex.xz_cidao.ui.ActivityLogin;
import com.bradedex.xz_cidao.ui.ActivityMainU1;
import com.bradedex.xz_cidao.ui.ActivityPackageDetail;
import com.bradedex.xz_cidao.ui.ActivityTrainingPlan;
import events.ResultEvents;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class with static function helpers, containing:
 * <ul>
 *     <li>Generic functions</li>
 *     <li>Functions with app's context</li>
 *     <li>GUI assisting functions</li>
 *     <li>File manipulation functions</li>
 *     <li>Application and platform related helper functions</li>
 * </ul>
 *
 * @see android.text.TextUtils
 * @see CiDaoApplication
 */
public class AppUtils {
    public static final String appName = "Zuizui";
    private static final String accountSuffix = "@phone.account.example";
    private static final Map<String, String> bookCodes;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("大家日本语1", "dj1-v7.63-376");
        map.put("大家日本语2", "dj2-v7.63-376");
        map.put("新版标准日本语中级上", "brzj1-v7.63-376");
        map.put("新版标准日本语中级下", "brzj2-v7.63-376");
        map.put("新版标准日本语初级上", "brcj1-v7.63-376");
        map.put("新版标准日本语初级下", "brcj2-v7.63-376");
        map.put("N1考试800核心词汇", "n1-8-v7.10-218");
        map.put("N1考试基础词汇", "n1-v7.63-376");
        map.put("N2考试800核心词汇", "n2-8-v7.10-218");
        map.put("N2考试基础词汇", "n2-v7.63-376");
        map.put("N3考试800核心词汇", "n3-8-v7.63-376");
        map.put("N3考试基础词汇", "n3-v7.63-376");
        map.put("N4考试基础词汇", "n4-v7.63-376");
        map.put("N5考试基础词汇", "n5-v7.63-376");
        map.put("新编日语1修订本", "xb1-v7.63-376");
        map.put("新编日语2修订本", "xb2-v7.63-376");
        map.put("新编日语3修订本", "xb3-v7.63-376");
        map.put("新编日语4修订本", "xb4-v7.63-376");
        map.put("综合日语1", "zhry1-v7.63-376");
        map.put("综合日语2", "zhry2-v7.63-376");
        map.put("综合日语3", "zhry3-v7.47-332");
        map.put("综合日语4", "zhry4-v7.63-376");
        map.put("大地日语初级1", "ddcj1-v7.63-376");
        map.put("大地日语初级2", "ddcj2-v7.63-376");
        map.put("大地日语中级1", "ddzj1-v7.63-376");
        map.put("大地日语中级2", "ddzj2-v7.63-376");
        map.put("大家的日语第二版1", "v2dj1-v7.63-376");
        map.put("大家的日语第二版2", "v2dj2-v7.63-376");
        map.put("高考日语词汇", "gkry-v7.63-376");
        map.put("日语五十音", "fifty-v6.15-158");
        bookCodes = Collections.unmodifiableMap(map);
    }

    /**
     * Names of the built-in word books, plus the collection book.
     */
    private static final Set<String> knownBookNames;

    static {
        // "collect" is included here but has no entry in bookCodes, so a code lookup for it finds
        // nothing.
        String[] knownBookNamesArr = {"大家日本语1", "大家日本语2", "新版标准日本语中级上", "新版标准日本语中级下", "新版标准日本语初级上", "新版标准日本语初级下",
                "N1考试800核心词汇", "N1考试基础词汇", "N2考试800核心词汇", "N2考试基础词汇", "N3考试800核心词汇", "N3考试基础词汇",
                "N4考试基础词汇", "N5考试基础词汇",
                "新编日语1修订本", "新编日语2修订本", "新编日语3修订本", "新编日语4修订本",
                "综合日语1", "综合日语2", "综合日语3", "综合日语4",
                "大地日语初级1", "大地日语初级2", "大地日语中级1", "大地日语中级2",
                "大家的日语第二版1", "大家的日语第二版2",
                "高考日语词汇",
                "日语五十音", "collect"};
        knownBookNames = new HashSet<>(Arrays.asList(knownBookNamesArr));
    }

    /**
     * Both icon arrays hold ten entries.
     */
    private static final int[] bookIconIds = new int[]{
            R.drawable.v1_user_avatar_female_1, R.drawable.v1_user_avatar_female_2,
            R.drawable.v1_user_avatar_female_3, R.drawable.v1_user_avatar_female_4,
            R.drawable.v1_user_avatar_female_5, R.drawable.v1_user_avatar_female_6,
            R.drawable.v1_user_avatar_female_7, R.drawable.v1_user_avatar_female_8,
            R.drawable.v1_user_avatar_female_9, R.drawable.v1_user_avatar_female_10};
    private static final int[] altPalette = new int[]{
            R.drawable.v1_user_avatar_male_1, R.drawable.v1_user_avatar_male_2,
            R.drawable.v1_user_avatar_male_3, R.drawable.v1_user_avatar_male_4,
            R.drawable.v1_user_avatar_male_5, R.drawable.v1_user_avatar_male_6,
            R.drawable.v1_user_avatar_male_7, R.drawable.v1_user_avatar_male_8,
            R.drawable.v1_user_avatar_male_9, R.drawable.v1_user_avatar_male_10};
    private static Map<String, String> cachedNames;

    /**
     * The pattern depends on whether the text has a '-': "yyyyMMdd-HHmmss" if it does, plain
     * "yyyyMMdd" if not. Returns null for null, empty or unparsable input, so callers must check.
     */
    public static Date parseDateTime(String datetime) {
        if (TextUtils.isEmpty(datetime)) {
            return null;
        }
        String newFormat = datetime.contains("-") ? "yyyyMMdd-HHmmss" : "yyyyMMdd";
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(newFormat, Locale.US);
        // The fixed time zone means a given string always parses to the same instant, whatever the
        // device zone is. It must match formatDateTime so values round-trip.
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            return dateTimeFormat.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Obtain the drawable ID from R.drawable according to the file name of the
     * drawable
     *
     * @param fileName the file name of the drawable
     * @return drawable associated with the given fileName
     */
    public static int getDrawableId(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return 0;
        }
        Class<R.drawable> drawIds = R.drawable.class;
        try {
            // The name must match an R.drawable field exactly. Resource ids are never 0, so a
            // return of 0 means not found or empty input.
            Field idField = drawIds.getField(fileName);
            Object obj = idField.get(null);
            return Integer.parseInt(obj.toString());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean openPackageActivity(Activity activity, int vipId, int index, Object... objects) {
        if (activity == null) {
            return false;
        }

        LessonGoodManager.VideoPackage videoPackage = null;
        // A raw resource of 0 marks a single lesson. Only group packages use index.
        boolean isSingle = LessonGoodManager.getPackageRawRes(vipId) == 0;
        if (isSingle) {
            videoPackage = LessonGoodManager.getInstance().loadSingleLesson(vipId);
        } else {
            List<LessonGoodManager.VideoPackage> groupPackage = LessonGoodManager.getInstance().loadPackagesWithFallback(vipId);
            // An index at or past the end of the list leaves videoPackage null, and the method
            // returns false.
            if (groupPackage != null && groupPackage.size() > index)
                videoPackage = groupPackage.get(index);
        }
        if (videoPackage == null) {
            return false;
        }

        Intent intent;
        if (TextUtils.isEmpty(videoPackage.trainingPlan)) {
            intent = new Intent(activity, ActivityPackageDetail.class);
        } else {
            intent = new Intent(activity, ActivityTrainingPlan.class);
        }
        // A single lesson is passed whole in the intent. For a group only the id and index are
        // sent, so the target screen loads the package again itself.
        if (isSingle) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_VIDEO_PACKAGE", videoPackage);
        } else {
            intent.putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", vipId);
            intent.putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_INDEX", index);
        }

        if (activity instanceof ActivityClassService) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_FROM_CLASS_SERVICE_PAGE", true);
            // The request codes 10 here and 6 below let each calling screen tell this result apart
            // in onActivityResult.
            activity.startActivityForResult(intent, 10);
        } else if (activity instanceof ActivityMainU1) {
            // Only the first extra argument is read, and only when it is a ShowPageEvent. Anything
            // else is ignored.
            if (objects != null && objects.length > 0) {
                Object obj = objects[0];
                if (obj instanceof ResultEvents.ShowPageEvent) {
                    ResultEvents.ShowPageEvent showPageEvent = (ResultEvents.ShowPageEvent) obj;
                    intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", showPageEvent.tag);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", showPageEvent.itemType);
                }
            }
            activity.startActivityForResult(intent, 6);
        } else {
            activity.startActivity(intent);
        }
        return true;
    }

    public static void deleteFilesWithPrefix(String filePrefix) {
        File folder = new File(getVcacheDir());
        // listFiles returns null when the folder is missing or unreadable. An empty prefix matches
        // every file in the folder.
        if (folder.listFiles() != null) {
            for (File file : folder.listFiles()) {
                if (file.getName().startsWith(filePrefix)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Truncate the time part of a formatted datetime and return only the date
     * part
     *
     * @param datetime a valid input formatted using
     *                 {@link #formatDateTime(Date)}
     * @return the date part of datetime
     */
    public static String getDateOnly(Date datetime) {
        String dtTxt = formatDateTime(datetime);
        // This relies on formatDateTime producing "yyyyMMdd-HHmmss", so the text before the '-' is
        // the date.
        return dtTxt.split("-")[0];
    }

    /**
     * Extract the first part of bilingual string
     *
     * @param s the bilingual string, segmented by the symbol '|'
     * @return The first part of {@code s}, {@code s} itself, if {@code s} is
     * not bilingual.
     * @see AppUtils#getSecondPart(String)
     */
    public static String getFirstPart(String s) {
        String[] stringArr = s.split("\\|");
        // Only a string with exactly two parts is split. "a|b|c" comes back whole. So does "a|",
        // because split drops trailing empty parts. "|b" gives "".
        if (stringArr.length == 2)
            return stringArr[0];
        return s;
    }

    /**
     * Generate a hash code of a given string appended with a string tail
     *
     * @param input the input string
     * @return the hash code, or an empty string on failure
     */
    public static String md5Salted(String input) {
        // The tail is part of every hash. Changing it changes all results, so values stored
        // earlier would no longer match.
        String dirModStamp = "zuizui social dir tail 16/10/05 21:41:15";
        try {
            return HashUtil.hash(input + dirModStamp);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void restartApp() {
        Context ctx = CiDaoApplication.getAppContext();
        Intent intent = new Intent(ctx, ActivityLogin.class);
        // The fixed request code with FLAG_CANCEL_CURRENT means a repeated call replaces the
        // earlier pending restart instead of adding another.
        PendingIntent restartIntent = PendingIntent.getActivity(ctx, 20150502, intent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The alarm must be registered before System.exit, because nothing runs after it. The new
        // login screen opens about 100 ms after the process dies.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
        System.exit(0);
    }

    protected static String formatDateTime(Date dateTime) {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return dateTimeFormat.format(dateTime);
    }

    /**
     * Extract the second part of a bilingual string
     *
     * @param s the bilingual string, segmented by {@code '|'}
     * @return The second part of {@code s} or {@code s} itself if {@code s} is
     * not bilingual
     * @see AppUtils#getFirstPart(String)
     */
    public static String getSecondPart(String s) {
        String[] stringArr = s.split("\\|");
        // The same two-part rule as getFirstPart: "a|b|c" and "a|" come back unchanged.
        if (stringArr.length == 2)
            return stringArr[1];
        return s;
    }

    /**
     * Highlight the part of kanji that matches the search keyword
     *
     * @param srch      the search keyword
     * @param kanji     the kanji to be searched through <b>not</b> necessarily the
     *                  word in entry
     * @param entryWord the entry word whose part of kanji should be highlighted
     * @return the HTML string for display
     */
    public static String highlightMatch(String srch, String kanji, String entryWord) {
        Pattern getKatakana = Pattern.compile("\\[.*?\\]");
        Matcher matcher = getKatakana.matcher(entryWord);
        String word = "";
        String targetWord = "";
        boolean isTailor = false;
        // Only the first bracketed group is used, and it needs at least one character inside. When
        // it is present, it is highlighted without its brackets and the search text is ignored.
        if (matcher.find()) {
            word = matcher.group(0);
            if (word.length() > 2) {
                isTailor = true;
                targetWord = word.substring(1, word.length() - 1);
            }
        }
        String trimmedSrch = srch.replace("～", "");
        // Stripping "～" from a search made only of "～" would leave nothing to match, so the
        // original search is kept in that case.
        if (0 != trimmedSrch.length())
            srch = trimmedSrch;
        kanji = kanji.replace("～", "");
        if (isTailor) {
            entryWord = entryWord.replace(word, "<strong><font color='#ff5722'>" + targetWord + "</font></strong>");
        } else {
            // An empty kanji falls back to the search text. Every occurrence is wrapped, not only
            // the first.
            if (0 == kanji.length())
                kanji = srch;
            if (entryWord.contains(kanji)) {
                entryWord = entryWord.replace(kanji,
                        "<strong><font color='#ff5722'>" + kanji +
                                "</font></strong>");
            } else if (entryWord.contains(srch)) {
                entryWord = entryWord.replace(srch, "<strong><font color='#ff5722'>" + srch + "</font></strong>");
            }
        }
        return entryWord;
    }

    /**
     * Rotate a bitmap instance clock-wise by the given degree
     *
     * @param src    the bitmap to be rotated
     * @param degree the degree by which the bitmap should be rotated, clock-wise
     * @return the rotated bitmap
     */
    public static Bitmap rotateBitmap(Bitmap src, float degree) {
        final Matrix rotate = new Matrix();
        rotate.postRotate(degree);
        // With filtering on, the result is smoothed. At 90 or 270 degrees the width and height of
        // the result are swapped.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                src.getHeight(), rotate, true);
    }

    /**
     * Each character before the suffix is mapped back to a digit or sign, for example "SGL" plus
     * the suffix gives "+10" plus the suffix. Input without the suffix, or with any character
     * outside the table, gives "". The suffix is kept in the result.
     */
    public static String decodePhoneAccount(String accStr) {
        if (!accStr.endsWith(accountSuffix)) {
            return "";
        }
        int end = accStr.length() - accountSuffix.length();
        String prefix = accStr.substring(0, end);

        Map<Character, Character> dicts = new HashMap<>();
        dicts.put('S', '+');
        dicts.put('Q', '-');
        dicts.put('L', '0');
        dicts.put('G', '1');
        dicts.put('E', '2');
        dicts.put('W', '3');
        dicts.put('I', '4');
        dicts.put('A', '5');
        dicts.put('X', '6');
        dicts.put('Y', '7');
        dicts.put('P', '8');
        dicts.put('C', '9');

        StringBuilder result = new StringBuilder();
        for (char c : prefix.toCharArray()) {
            if (!dicts.containsKey(c)) {
                return "";
            }
            result.append(dicts.get(c));
        }
        result.append(accountSuffix);

        return result.toString();
    }

    public static String getKanjiLibPath() {
        return getDataDir() + "kanji-voc-lib.ifo";
    }

    /**
     * Case-insensitive index of {@code other} in {@code me}, after NFKC
     * normalisation of both strings.
     */
    public static int indexOfIgnoreCase(String me, String other) {
        if (me == null || other == null) {
            return -1;
        }
        // NFKC can change string length, so the returned index is a position in the normalised
        // text and may not line up with the same character in the caller's original string.
        me = Normalizer.normalize(me, Normalizer.Form.NFKC);
        other = Normalizer.normalize(other, Normalizer.Form.NFKC);
        return me.toLowerCase().indexOf(other.toLowerCase());
    }

    public static void setBackgroundRes(Context context, View view, int id) {
        view.setBackground(ContextCompat.getDrawable(context, id));
    }

    public static void clearMp3Cache() {
        String voiceDir = getVoiceDir();
        String userId = AppPreferences.getUserId();
        // All three cache file names include the current user id, so only that user's voice cache
        // is removed.
        String fileVfoPath = voiceDir + "misc_" + userId + "-mp3-voc.vfo.cache";
        String fileVdxPath = voiceDir + "misc_" + userId + "-mp3-voc.vdx.cache";
        String fileVdictPath = voiceDir + "misc_" + userId + "-mp3-voc.vdict";
        File vfoFile = new File(fileVfoPath);
        File vdxFile = new File(fileVdxPath);
        File vdictFile = new File(fileVdictPath);
        deleteFileIfExists(vfoFile);
        deleteFileIfExists(vdxFile);
        deleteFileIfExists(vdictFile);
    }

    public static Uri resIdToUri(int resId) {
        return new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(resId))
                .build();
    }

    public static boolean isAlphabetic(String s) {
        // Only ASCII letters count. An empty string returns false because the pattern needs at
        // least one letter.
        return s.matches("[a-zA-Z]+");
    }

    public static void setGrayscale(ImageView iv) {
        ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0 removes all colour and leaves only brightness.
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        iv.setColorFilter(filter);
    }

    public static boolean deleteFileIfExists(File file) {
        // Returns false for null, directories and missing files. Otherwise it returns whatever
        // delete reports.
        if ((file != null) && file.isFile() && file.exists()) {
            return file.delete();
        } else {
            return false;
        }
    }

    public static int getIndexedDrawable(String coverImageType, int index) {
        // Index 0 and any out-of-range index fall back to l0_00. Other indexes are 1-based, so
        // index 3 gives coverImage[2].
        if (index == 0) {
            return R.drawable.l0_00;
        }
        index -= 1;

        int[] coverImage = getCoverImageIds(coverImageType);

        if (coverImage == null) return R.drawable.l0_00;
        if (index < 0 || index >= coverImage.length) {
            return R.drawable.l0_00;
        } else {
            return coverImage[index];
        }
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            // On API 33 and later a package is looked up directly. A missing package throws, the
            // catch turns that into false, and older versions scan the installed list instead.
            if (Build.VERSION.SDK_INT >= 33) {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        pkg,
                        0
                );
                return info != null;
            } else {
                List<PackageInfo> pkgInfos = context.getPackageManager().getInstalledPackages(
                        0
                );
                if (pkgInfos == null || pkgInfos.isEmpty()) {
                    return false;
                }
                for (int i = 0; i < pkgInfos.size(); i++) {
                    if (pkg.equals(pkgInfos.get(i).packageName)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static void copyToClipboard(String content) {
        ClipboardManager clipboard =
                (ClipboardManager) CiDaoApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", content);
        clipboard.setPrimaryClip(clip);
    }

    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 3 dp at density 1.5
        // gives 4.5 + 0.5, which is 5 px.
        return (int) (dp * scale + 0.5f);
    }
}
