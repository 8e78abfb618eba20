/*
 * Static helpers used across the app. They build a directory tree under the primary external files
 * dir: getBaseDir, then cache, data, vcache, voice, and notebooks per user tag.
 * createDataDirectories creates these folders, while copyBundledResources, initResources and
 * restoreNotebooks fill them from raw resources. The file also holds lookup tables that map book
 * names, course codes and class ids to drawables, tags, raw packages and paths. Switching books
 * runs openNotebookByName → getDictionaryPath → openBookWithUpgrade, then posts events. Dialogs,
 * toasts and notifications hang off CiDaoApplication's current activity or app context, and the
 * only mutable static state is the lazily built cachedNames map.
 */
package com.bradedex.xz_cidao.tool;

import analytics.AnalyticsReporterHolder;
import analytics.CacheHolder;
import analytics.ConfigHolder;
import analytics.PracticeHolder;
import analytics.SettingsHolder;
import analytics.SyncManagerHolder;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import audio.AudioPlayer;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.voltmemomobile.tool.AppSettings;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.voltmemomobile.tool.misc.HashUtil;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.module.social.config.SocialConfig;
import com.bradedex.xz_cidao.ui.ActivityClassService;
import com.bradedex.xz_cidao.ui.ActivityLogin;
import com.bradedex.xz_cidao.ui.ActivityMainU1;
import com.bradedex.xz_cidao.ui.ActivityPackageDetail;
import com.bradedex.xz_cidao.ui.ActivityTrainingPlan;
import com.bradedex.xz_cidao.ui.ActivityWebPage;
import com.bradedex.xz_cidao.ui.adapter.ClassDetailAdapter;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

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
    /**
     * Marks a phone-based account name; decodePhoneAccount, mapPhoneAddress and formatPhoneNumber
     * all require it at the end of their input and keep it on their output.
     */
    private static final String accountSuffix = "@phone.account.example";
    /**
     * Book display name to the data code that getDictionaryPath turns into data/<code>.ifo; the
     * map is made unmodifiable once filled, and any other name looks up as null.
     */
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
        String[] knownBookNamesArr = {"大家日本语1", "大家日本语2", "新版标准日本语中级上", "新版标准日本语中级下", "新版标准日本语初级上", "新版标准日本语初级下",
                "N1考试800核心词汇", "N1考试基础词汇", "N2考试800核心词汇", "N2考试基础词汇", "N3考试800核心词汇", "N3考试基础词汇",
                "N4考试基础词汇", "N5考试基础词汇",
                "新编日语1修订本", "新编日语2修订本", "新编日语3修订本", "新编日语4修订本",
                "综合日语1", "综合日语2", "综合日语3", "综合日语4",
                "大地日语初级1", "大地日语初级2", "大地日语中级1", "大地日语中级2",
                "大家的日语第二版1", "大家的日语第二版2",
                "高考日语词汇",
                "日语五十音", "collect"};
        // A HashSet of 31 names, 30 books plus "collect"; restoreNotebooks ignores notebook files
        // whose base name is not here, and its threshold of 31 equals this set's size.
        knownBookNames = new HashSet<>(Arrays.asList(knownBookNamesArr));
    }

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
    /**
     * Kana to romaji table, null until initRomajiMap builds it on first use; getMappedName and
     * saveRomajiPair read it.
     */
    private static Map<String, String> cachedNames;

    /**
     * Picks the pattern from the input: a '-' means the full "yyyyMMdd-HHmmss" form written by
     * formatDateTime, otherwise date-only "yyyyMMdd". Both are read in the Asia/Shanghai zone, so
     * the Date matches what formatDateTime produced on any device. Empty input or a parse failure
     * gives null.
     */
    public static Date parseDateTime(String datetime) {
        if (TextUtils.isEmpty(datetime)) {
            return null;
        }
        String newFormat = datetime.contains("-") ? "yyyyMMdd-HHmmss" : "yyyyMMdd";
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(newFormat, Locale.US);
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

    /**
     * Resolves a video package for vipId and opens its detail or training-plan page, returning
     * false for a null activity or when no package is found. The trailing objects only matter when
     * launching from ActivityMainU1, where a first ShowPageEvent passes its key and item type on.
     */
    public static boolean openPackageActivity(Activity activity, int vipId, int index, Object... objects) {
        if (activity == null) {
            return false;
        }

        LessonGoodManager.VideoPackage videoPackage = null;
        // A package raw resource of 0 marks a single lesson loaded directly; the same flag later
        // decides how the package travels to the next screen.
        boolean isSingle = LessonGoodManager.getPackageRawRes(vipId) == 0;
        if (isSingle) {
            videoPackage = LessonGoodManager.getInstance().loadSingleLesson(vipId);
        } else {
            List<LessonGoodManager.VideoPackage> groupPackage = LessonGoodManager.getInstance().loadPackagesWithFallback(vipId);
            // An index at or past the end of the list leaves videoPackage null, so the method
            // returns false instead of throwing.
            if (groupPackage != null && groupPackage.size() > index)
                videoPackage = groupPackage.get(index);
        }
        if (videoPackage == null) {
            return false;
        }

        Intent intent;
        // A package with a training plan opens ActivityTrainingPlan; an empty or null plan opens
        // the plain detail page.
        if (TextUtils.isEmpty(videoPackage.trainingPlan)) {
            intent = new Intent(activity, ActivityPackageDetail.class);
        } else {
            intent = new Intent(activity, ActivityTrainingPlan.class);
        }
        // A single lesson is put into the intent whole, while a group package is passed as id and
        // index so the target screen reloads it from LessonGoodManager.
        if (isSingle) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_VIDEO_PACKAGE", videoPackage);
        } else {
            intent.putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", vipId);
            intent.putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_INDEX", index);
        }

        // The class-service and main pages launch with startActivityForResult and request codes 10
        // and 6, which their result handlers must match; any other activity starts the page
        // without waiting for a result.
        if (activity instanceof ActivityClassService) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_FROM_CLASS_SERVICE_PAGE", true);
            activity.startActivityForResult(intent, 10);
        } else if (activity instanceof ActivityMainU1) {
            if (objects != null && objects.length > 0) {
                Object obj = objects[0];
                if (obj instanceof AppEvents.ShowPageEvent) {
                    AppEvents.ShowPageEvent showPageEvent = (AppEvents.ShowPageEvent) obj;
                    intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", showPageEvent.key);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", showPageEvent.itemType);
                }
            }
            activity.startActivityForResult(intent, 6);
        } else {
            activity.startActivity(intent);
        }
        return true;
    }

    /**
     * Deletes every entry in vcache whose name starts with filePrefix; getCacheFilePath names
     * files "prefix-md5", so its prefix selects one family. A missing folder makes listFiles
     * return null and nothing happens.
     */
    public static void deleteFilesWithPrefix(String filePrefix) {
        File folder = new File(getVcacheDir());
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
        // Formats in the Asia/Shanghai zone and keeps the text before the first '-', that is the
        // eight yyyyMMdd digits.
        String dtTxt = formatDateTime(datetime);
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
        // String.split drops trailing empty strings, so "a|" yields one part and is returned
        // whole, as is text with no '|' or more than one; "たべる|食べる" gives "たべる".
        String[] stringArr = s.split("\\|");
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

    /**
     * Restarts by scheduling ActivityLogin through AlarmManager 100 ms ahead and then ending the
     * VM with System.exit, so the alarm brings the app back. The fixed request code with
     * FLAG_CANCEL_CURRENT makes a second call replace any pending restart rather than add one.
     * Nothing after this call runs.
     */
    public static void restartApp() {
        Context ctx = CiDaoApplication.getAppContext();
        Intent intent = new Intent(ctx, ActivityLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent restartIntent = PendingIntent.getActivity(ctx, 20150502, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
        System.exit(0);
    }

    /**
     * Writes "yyyyMMdd-HHmmss" in the Asia/Shanghai zone with US digits; parseDateTime,
     * getDateOnly and getCurrentTimeString assume this exact shape. A formatter is built per call
     * because SimpleDateFormat instances must not be shared between threads.
     */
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
        if (matcher.find()) {
            word = matcher.group(0);
            // A match of "[]" is two characters and holds no reading, so it does not switch to
            // bracket mode.
            if (word.length() > 2) {
                isTailor = true;
                targetWord = word.substring(1, word.length() - 1);
            }
        }
        String trimmedSrch = srch.replace("～", "");
        // A search made only of '～' would become empty and match everywhere, so the original srch
        // is kept in that case.
        if (0 != trimmedSrch.length())
            srch = trimmedSrch;
        kanji = kanji.replace("～", "");
        if (isTailor) {
            entryWord = entryWord.replace(word, "<strong><font color='#ff5722'>" + targetWord + "</font></strong>");
        } else {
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
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                src.getHeight(), rotate, true);
    }

    /**
     * Reverses mapPhoneAddress: the part before accountSuffix may use only the twelve code
     * letters, each turned back into '+', '-' or a digit, and the suffix is appended again.
     * "SXYQGE" plus the suffix decodes to "+67-12" plus the suffix. A missing suffix or any other
     * letter gives "".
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
        me = Normalizer.normalize(me, Normalizer.Form.NFKC);
        other = Normalizer.normalize(other, Normalizer.Form.NFKC);
        return me.toLowerCase().indexOf(other.toLowerCase());
    }

    /**
     * ContextCompat resolves the drawable against context's theme; a 0 id throws
     * Resources.NotFoundException.
     */
    public static void setBackgroundRes(Context context, View view, int id) {
        view.setBackground(ContextCompat.getDrawable(context, id));
    }

    /**
     * Removes the current user's three voice cache files, misc_<userTag>-mp3-voc with the
     * .vfo.cache, .vdx.cache and .vdict endings, from the voice folder; getMiscCachePath names the
     * first. Files already gone are skipped.
     */
    public static void clearMp3Cache() {
        String voiceDir = getVoiceDir();
        String userId = AppPreferences.getUserTag();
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

    /**
     * Builds a "res" scheme URI whose path is the decimal resource id; getDefaultAvatarUri and
     * getDefaultTeacherUri use it to hand local drawables to URI-based image loading.
     */
    public static Uri resIdToUri(int resId) {
        return new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(resId))
                .build();
    }

    /**
     * ASCII letters only and at least one, so "" and accented or full-width letters give false;
     * buildFuriganaText uses it to choose its brace form.
     */
    public static boolean isAlphabetic(String s) {
        return s.matches("[a-zA-Z]+");
    }

    /**
     * Saturation 0 turns every pixel to its grey level; the new filter replaces any color filter
     * already set on iv.
     */
    public static void setGrayscale(ImageView iv) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        iv.setColorFilter(filter);
    }

    /**
     * Deletes only regular files: null, a missing path or a directory give false without touching
     * anything, and otherwise File.delete's result is returned.
     */
    public static boolean deleteFileIfExists(File file) {
        if ((file != null) && file.isFile() && file.exists()) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * Index 0 always gives l0_00; index n of 1 or more gives entry n−1 of the book's cover list,
     * so for a textbook 1 gives l1_02 and 27 gives l4_07. An unknown book or an index past the
     * list also gives l0_00.
     */
    public static int getIndexedDrawable(String coverImageType, int index) {
        if (index == 0) {
            return R.drawable.l0_00;
        }
        index -= 1;

        // getCoverImageIds switches on the string, so a null coverImageType throws here.
        int[] coverImage = getCoverImageIds(coverImageType);

        if (coverImage == null) return R.drawable.l0_00;
        if (index < 0 || index >= coverImage.length) {
            return R.drawable.l0_00;
        } else {
            return coverImage[index];
        }
    }

    /**
     * On API 33 and up asks for the single package, where an absent one throws
     * NameNotFoundException into the catch; older versions scan the installed list for an exact
     * name. A null context, empty name or any exception gives false.
     */
    public static boolean isPackageInstalled(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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

    /**
     * Replaces the clipboard's primary clip with content as plain text labelled "Copied Text".
     */
    public static void copyToClipboard(String content) {
        ClipboardManager clipboard =
                (ClipboardManager) CiDaoApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", content);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.75 is 27.5 +
     * 0.5 = 28 px. This rounding holds for non-negative dp.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }


    /**
     * All textbook and exam books share one 27-entry list, the kana course has 7 entries, and any
     * other name, "collect" included, gets null. getIndexedDrawable shifts its index by one into
     * these lists.
     */
    public static int[] getCoverImageIds(String name) {
        switch (name) {
            case "新编日语1修订本":
            case "新编日语2修订本":
            case "新编日语3修订本":
            case "新编日语4修订本":
            case "新版标准日本语初级上":
            case "新版标准日本语初级下":
            case "新版标准日本语中级上":
            case "新版标准日本语中级下":
            case "大地日语初级1":
            case "大地日语初级2":
            case "大地日语中级1":
            case "大地日语中级2":
            case "大家日本语1":
            case "大家日本语2":
            case "大家的日语第二版1":
            case "大家的日语第二版2":
            case "N1考试基础词汇":
            case "N1考试800核心词汇":
            case "N2考试基础词汇":
            case "N2考试800核心词汇":
            case "N3考试基础词汇":
            case "N3考试800核心词汇":
            case "N4考试基础词汇":
            case "N5考试基础词汇":
            case "综合日语1":
            case "综合日语2":
            case "综合日语3":
            case "综合日语4":
            case "高考日语词汇":
                return new int[]{R.drawable.l1_02, R.drawable.l1_03,
                        R.drawable.l1_04, R.drawable.l1_05,
                        R.drawable.l1_06, R.drawable.l1_07,
                        R.drawable.l2_01, R.drawable.l2_02,
                        R.drawable.l2_03, R.drawable.l2_04,
                        R.drawable.l2_05, R.drawable.l2_06,
                        R.drawable.l2_07, R.drawable.l3_01,
                        R.drawable.l3_02, R.drawable.l3_03,
                        R.drawable.l3_04, R.drawable.l3_05,
                        R.drawable.l3_06, R.drawable.l3_07,
                        R.drawable.l4_01, R.drawable.l4_02,
                        R.drawable.l4_03, R.drawable.l4_04,
                        R.drawable.l4_05, R.drawable.l4_06,
                        R.drawable.l4_07
                };
            case "日语五十音":
                return new int[]{R.drawable.l_t1,
                        R.drawable.l_t2,
                        R.drawable.l_t3,
                        R.drawable.l_t4,
                        R.drawable.l_t5,
                        R.drawable.l_t6,
                        R.drawable.l_t7
                };
            default:
                return null;
        }
    }
    /**
     * Finds this app's process among the running ones and reports background whenever its
     * importance is anything but IMPORTANCE_FOREGROUND. A null context, or the process not being
     * listed, gives false.
     */
    public static boolean isAppInBackground(final Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo task : tasks) {
            if (task.processName.equals(context.getPackageName())) {
                return task.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Sets the text locale everywhere except on the manufacturer that isNotCoolpad excludes, where
     * the view keeps its default.
     */
    public static void applyTextLocale(TextView textView, Locale locale) {
        if (AppUtils.isNotCoolpad()) {
            textView.setTextLocale(locale);
        }
    }

    /**
     * Dismisses only a showing dialog and swallows any exception, such as dismissing after the
     * dialog's window has been torn down.
     */
    public static void dismissDialogSafely(ProgressDialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }
    /**
     * appendLog writes here and uploadDebugLog sends the file and deletes it after a "succ" reply.
     */
    public static String getLogFilePath() {
        return getCacheDir() + "logfile.txt";
    }

    /**
     * True only for one character from the plain gojūon table plus ん and ン; voiced, small and
     * long-vowel kana and any longer string give false.
     */
    public static boolean isSingleKana(String letter) {
        if (TextUtils.isEmpty(letter) || letter.length() > 1) {
            return false;
        }
        String letterList = "あいうえおかきくけこさしすせそた"
                + "ちつてとなにぬねのはひふへほまみ"
                + "むめもやゆよらりるれろわをんア"
                + "イウエオカキクケコサシスセソタチ"
                + "ツテトナニヌネノハヒフヘホマミムメ"
                + "モヤユヨラリルレロワヲン";
        return letterList.indexOf(letter.charAt(0)) >= 0;
    }

    /**
     * Shows a full-screen, title-less dialog listing LessonGoodManager's course details for
     * classID, with the class's valid days passed to the adapter; the exit icon dismisses it.
     */
    public static void showClassDetailDialog(final int classID, final Context context) {
        final Dialog dialog = new Dialog(context, R.style.dialog_full_screen);
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.sale_class_detail_info, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        ImageView exitView = (ImageView) view.findViewById(R.id.exit_ImageView);

        List<LessonGoodManager.ClassInfoDetail> classInfoDetailList = LessonGoodManager.loadCourseDetails(classID);
        ClassDetailAdapter adapter = new ClassDetailAdapter(context, classInfoDetailList, LessonGoodManager.getValidDays(classID));
        ListView listView = (ListView) view.findViewById(R.id.detail_listView);
        listView.setAdapter(adapter);
        listView.setClipToPadding(false);
        view.setVisibility(View.VISIBLE);

        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Picks a store app to show the companion app's page. The first market package is preferred;
     * if it is absent but the second checked store is present, the web page opens through
     * openAppStorePage. Otherwise the remaining packages are tried in order, and with none a toast
     * asks the user to search the store.
     */
    public static void openAppMarket(Activity context) {
        String marketPackageName = "com.huawei.appmarket";
        boolean hasAppMarket = true;
        if (!AppUtils.isPackageInstalled(context, "com.huawei.appmarket")) {
            if (AppUtils.isPackageInstalled(context, "com.xiaomi.market")) {
                openAppStorePage(context, "com.bradedex.zzhanzi");
                return;
            }
            marketPackageName = "com.bbk.appstore";
            if (!AppUtils.isPackageInstalled(context, "com.bbk.appstore")) {
                marketPackageName = "com.oppo.market";
                if (!AppUtils.isPackageInstalled(context, "com.oppo.market")) {
                    marketPackageName = "com.tencent.android.qqdownloader";
                    if (!AppUtils.isPackageInstalled(context, "com.tencent.android.qqdownloader")) {
                        hasAppMarket = false;
                        marketPackageName = "";
                    }
                }
            }
        }
            // hasAppMarket and a non-empty package name always agree here, since the one path that
            // clears one also clears the other.
            if (hasAppMarket && !TextUtils.isEmpty(marketPackageName)) {
                try {
                    Uri uri = Uri.parse("market://details?id=com.bradedex.zzhanzi");//前往应用市场指定APP的详情页面Uri
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage(marketPackageName);
                    // NEW_TASK lets the store open in its own task; an ActivityNotFoundException
                    // from a store that refuses the intent is logged and otherwise ignored.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                showToast("请到应用市场搜索「最最汉字」即可体验。", Toast.LENGTH_SHORT);
            }
    }

    /**
     * Names the file "prefix-" plus the 32 hex digits of md5(file) inside vcache, so one key
     * always maps to one path and deleteFilesWithPrefix can clear a whole prefix.
     */
    public static String getCacheFilePath(String file, final String prefix) {
        String vcacheDir = getVcacheDir();
        String filename = String.format("%s-%s", prefix, md5(file));
        return new File(vcacheDir, filename).getAbsolutePath();
    }

    /**
     * Requires a remote quest whose id lies outside the 40000–49999 range that isServerErrorCode
     * matches.
     */
    public static boolean isLessonAvailable(final int questID) {
        return QuestManager.isRemoteQuest(questID) && !isServerErrorCode(questID);
    }

    /**
     * Posts a low-importance notification titled msg unless SettingsHolder reports isRunning, in
     * which case nothing is shown. On Android O and up the channel is created on every call, which
     * has no effect once it exists. Each notification uses NotificationUtils.notificationId, so a
     * new one replaces the last.
     */
    public static void showNotification(String msg, boolean showDetail, String msgGoal, Context context, NotificationManager notificationManager) {
        if (SettingsHolder.getInstance().isRunning()) {
            return;
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        NotificationCompat.Builder mBuilder;
        String CHANNEL_ID = "zuizui_notification";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_NAME = "ZuizuiNotification";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID).setCategory("msg").setSmallIcon(R.drawable.ic_launcher).setContentTitle(msg).setAutoCancel(true);
        } else {
            mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle(msg);
        }
        int requestCode = NotificationUtils.notificationId;

        // With showDetail the tap opens ActivityMainU1 above its declared parent stack and carries
        // msgGoal; otherwise the content intent is an empty Intent. Both use request code 0 with
        // FLAG_UPDATE_CURRENT, so the latest extras win.
        if (showDetail) {
            mBuilder.setContentText("点击查看");
            Intent resultIntent = new Intent(context, ActivityMainU1.class);
            resultIntent.putExtra("com.bradedex.xz_cidao.VAL_MSG_GOAL", msgGoal);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(ActivityMainU1.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        } else {
            Intent resultIntent = new Intent();
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        }
        mBuilder.setAutoCancel(true);
        Notification note = mBuilder.build();
        // Setting defaults after build replaces whatever the builder chose with the default sound
        // alone.
        note.defaults = Notification.DEFAULT_SOUND;
        notificationManager.notify(requestCode, note);
    }

    /**
     * Encodes a phone account: each '+', '-' and digit before the suffix becomes a letter, so
     * "+67-12" becomes "SXYQGE", and the suffix is kept. Any other character or a missing suffix
     * gives ""; an empty prefix gives the suffix alone. decodePhoneAccount undoes it exactly.
     */
    public static String mapPhoneAddress(String email) {
        String domain = "@phone.account.example";
        if (!email.endsWith(domain)) {
            return "";
        }
        int lenServerName = email.length() - domain.length();
        String serverName = email.substring(0, lenServerName);
        Map<Character, Character> mapping = new HashMap<>();
        mapping.put('+', 'S');
        mapping.put('-', 'Q');
        mapping.put('0', 'L');
        mapping.put('1', 'G');
        mapping.put('2', 'E');
        mapping.put('3', 'W');
        mapping.put('4', 'I');
        mapping.put('5', 'A');
        mapping.put('6', 'X');
        mapping.put('7', 'Y');
        mapping.put('8', 'P');
        mapping.put('9', 'C');

        StringBuilder builder = new StringBuilder();
        for (char c : serverName.toCharArray()) {
            if (!mapping.containsKey(c)) {
                return "";
            }
            builder.append(mapping.get(c));
        }
        return builder.toString() + domain;
    }

    /**
     * Scratch space for extracted books in restoreNotebooks and openBookWithUpgrade, besides the
     * log files; createDataDirectories creates it.
     */
    public static String getCacheDir() {
        return getBaseDir() + "/cache/";
    }

    /**
     * Compares the normalised name of the book open in PracticeHolder's notebook with the kana
     * course name.
     */
    public static boolean isKanaBookSelected() {
        String bookName = getBookDirName();
        return bookName.equals("日语五十音");
    }

    /**
     * Shows a coin-gain dialog on the current activity, and nothing at all when there is none or
     * it is finishing. The point line reads "金币+N". listener runs however the dialog closes, and
     * saveState only decides whether sound 5 plays as it opens.
     */
    public static void showGetPointDialog(String message, final int pointGain, boolean saveState, final DialogInterface.OnDismissListener listener) {
        if (CiDaoApplication.getCurrentActivity() == null) {
            return;
        }
        if (CiDaoApplication.getCurrentActivity().isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_get_point_u2);
        String strPoint = String.format("金币+%d", pointGain);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.messageTextView);
        TextView txtPoint = (TextView) dialog.findViewById(R.id.pointTextView);
        txtMessage.setText(message);
        txtPoint.setText(strPoint);
        Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(listener);
        if (saveState) {
            ConfigHolder.getInstance().playSound(5);
        }
        dialog.show();
    }

    /**
     * Hex-encodes the MD5 of input with two lowercase digits per byte; masking with 0xFF first
     * maps negative bytes to 0–255, and single digits get a leading '0', so 0x0a gives "0a".
     * Without MD5 the result would be "".
     */
    private static String md5Hex(final byte[] input) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(input);
            byte[] digest = md.digest();
            for (int i = 0; i < digest.length; i++) {
                int d = (digest[i] & 0x000000FF);
                if (Integer.toHexString(d).length() == 1) {
                    sb.append("0");
                    sb.append(Integer.toHexString(d));
                } else {
                    sb.append(Integer.toHexString(d));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    public static String getMiscCacheDir() {
        return getBaseDir() + "/cache/misc_cache/";
    }

    /**
     * True as soon as any schedule slot of the shared notebook has a turn above zero; an empty
     * schedule gives false.
     */
    public static boolean hasScheduledTurns() {
        NoteBook nb = PracticeHolder.getNoteBook();
        for (int i = 0; i < nb.ScheduleSize(); ++i) {
            if (nb.ScheduleTurn(i) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a square image in a dialog that can only be closed with its "我知道了" button. For the two
     * tip images that button also updates the matching AppPreferences flag; other image ids change
     * nothing.
     */
    public static void showImageDialog(FragmentActivity context, final int imageResId) {
        View customView = LayoutInflater.from(context).inflate(R.layout.dialog_item_image_view, null, false);
        SimpleDraweeView draweeView = (SimpleDraweeView) customView.findViewById(R.id.draweeView);
        //create generic hierarchy
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources()).setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY).build();
        draweeView.setHierarchy(hierarchy);
        draweeView.setAspectRatio(1f);
        draweeView.setImageResource(imageResId);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.customView(customView, false).negativeText("我知道了")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        switch (imageResId) {
                            case R.drawable.words_batch_select_tip_icon:
                                AppPreferences.setWordsBatchSelectTip(true);
                                break;
                            case R.drawable.challenge_submit_tip_icon:
                                AppPreferences.setChallengeFirstClickSubmit(false);
                                break;
                        }
                    }
                });
        builder.cancelable(false);
        builder.build().show();
    }

    /**
     * Returns, in input order, the names whose file exists neither at getFilePath's vcache path
     * nor at CacheHolder's package path. Null or empty input gives an empty list, never null.
     */
    public static List<String> filterMissingFiles(List<String> urlNameList) {
        List<String> missingFiles = new ArrayList<>();
        if (urlNameList == null || urlNameList.isEmpty()) {
            return missingFiles;
        }
        for (String p : urlNameList) {
            // A name already recorded as missing is skipped, so repeats in the input do not repeat
            // in the result.
            if (missingFiles.contains(p)) {
                continue;
            }
            File packageFile = new File(getFilePath(p));
            if (!packageFile.exists()) {
                packageFile = CacheHolder.getPackageFile(p);
            }
            if (packageFile == null || !packageFile.exists()) {
                missingFiles.add(p);
            }
        }
        return missingFiles;
    }


    /**
     * Maps a class id to a short level code, "" for unlisted ids. This table differs from
     * getLevelCode2's, e.g. 179 is "NB" here and "BD" there, so callers must pick the one their
     * data uses.
     */
    public static String getLevelCode(int classID) {
        switch (classID) {
            case 179:
            case 208:
            case 220:
                return "NB";
            case 180:
                return "NA";
            case 9:
            case 177:
            case 184:
            case 185:
            case 228:
                return "B";
            case 69:
            case 172:
            case 202:
            case 217:
                return "BB";
            case 168:
            case 212:
            case 222:
                return "BC";
            case 143:
            case 206:
            case 219:
                return "BD";
            case 241:
                return "GW";
            case 240:
                return "GY";
            case 236:
                return "DA";
            case 237:
                return "DB";
            case 229:
                return "ZA";
            case 230:
                return "ZB";
            case 231:
                return "ZC";
            case 232:
                return "ZD";
            default:
                return "";
        }
    }

    /**
     * Formats now with the same pattern and compares the two texts char by char, true while now ≤
     * expireDateString. This orders dates only when the pattern puts larger fields first at fixed
     * width, such as "yyyyMMdd", where an expiry equal to today still counts.
     */
    public static boolean isDateNotAfter(String expireDateString, String format) {
        if (TextUtils.isEmpty(expireDateString) || TextUtils.isEmpty(format)) {
            return false;
        }
        android.text.format.DateFormat df = new android.text.format.DateFormat();
        String nowString = (String) df.format(format, new Date());
        return nowString.compareTo(expireDateString) <= 0;
    }

    /**
     * scaledDensity includes the user's font-size setting, so the same sp gives more pixels with
     * larger text chosen; rounding is as in dpToPx.
     */
    public static int spToPx(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Repairs notebook files and returns 0, 500 when the bundled archive cannot be used, or 501
     * when a single book fails to restore. It first proves the archive and reader by extracting
     * and reading one known book in the cache, then reads each known .cbk in the user folder, then
     * re-extracts the ones that failed. One NoteBook serves throughout and is disposed on every
     * return path.
     */
    public static int restoreNotebooks() {
        NoteBook nb = new NoteBook();
        nb.Initial();
        String candidateFilePath = getCacheDir() + "N2考试基础词汇.cbk";
        // Extracting one book to the cache and reading it tests the archive without touching the
        // user's copies; the temporary file is deleted right after.
        if (!DialogUtils.extractRawResource(R.raw.all_nbk, getCacheDir(), "N2考试基础词汇" + ".cbk")) {
            AppUtils.logDebug("Fail to unzip file");
            nb.Dispose();
            return 500;
        }
        if (!nb.BinaryRead(candidateFilePath)) {
            AppUtils.logDebug("Fail to unzip file");
            nb.Dispose();
            return 500;
        }
        DialogUtils.deleteFile(candidateFilePath);
        // collect known notebooks that fail to load
        nb.BookClear();
        File dataDir = new File(AppUtils.getNotebookDir());
        File[] files = dataDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String s) {
                return s.toLowerCase().endsWith(".cbk");
            }
        });
        List<String> missingNBkList = new ArrayList<>();
        for (int i = 0; files != null && i < files.length; ++i) {
            String nbName = files[i].getPath();
            String nbBaseName = DialogUtils.getBaseName(nbName);
            // Only names in knownBookNames are checked, so any other .cbk file in the folder is
            // left alone.
            if (!isKnownBookName(nbBaseName)) {
                continue;
            }
            // Clearing before each read makes every check start from an empty book.
            nb.BookClear();
            if (!nb.BinaryRead(nbName)) {
                missingNBkList.add(nbBaseName);
            }
        }
        if (missingNBkList.size() > 0) {
            // 31 failures equals the size of knownBookNames, so when every known book failed the
            // whole archive is extracted in one pass instead of file by file.
            if (missingNBkList.size() >= 31) {
                DialogUtils.extractRawResource(R.raw.all_nbk, AppUtils.getNotebookDir());
                AppUtils.logDebug("restore all");
            } else {
                // restore one by one
                for (int i = 0; i < missingNBkList.size(); ++i) {
                    String nbName = missingNBkList.get(i);
                    // Each book needs both its .cbk and the .cbk.mt beside it; failing either
                    // stops with 501 and leaves the remaining books as they were.
                    if (!DialogUtils.extractRawResource(R.raw.all_nbk, AppUtils.getNotebookDir(), nbName + ".cbk")) {
                        AppUtils.logDebug("fail restore " + nbName);
                        nb.Dispose();
                        return 501;
                    }
                    if (!DialogUtils.extractRawResource(R.raw.all_nbk, AppUtils.getNotebookDir(), nbName + ".cbk.mt")) {
                        AppUtils.logDebug("fail restore " + nbName);
                        nb.Dispose();
                        return 501;
                    }
                    AppUtils.logDebug("restore " + nbName);
                }
            }
        }
        nb.Dispose();
        return 0;
    }

    /**
     * Each user tag has its own notebook folder, so every path built from this changes when
     * AppPreferences switches user.
     */
    public static String getNotebookDir() {
        return getBaseDir() + "/notebooks/" + AppPreferences.getUserTag() + "/";
    }

    public static boolean isKnownBookName(String bookName) {
        return knownBookNames.contains(bookName);
    }

    /**
     * Opens a temporary chat through the mqqwpa URI scheme; if no app handles it, startActivity
     * throws and a toast asks the user to install the client and retry.
     */
    public static void openQqChat(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            Uri uri = Uri.parse(String.format("mqqwpa://im/chat?chat_type=wpa&uin=%s&version=1", "123456789"));
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            showLongToast("QQ临时会话开启失败，请确认已安装QQ后重试！");
        }
    }
    /**
     * Checks only the vcache path from md5(file_name); unlike filterMissingFiles it does not fall
     * back to CacheHolder's package path.
     */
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

    /**
     * Turns every UTF-16 char into a backslash-u escape with four lowercase hex digits, so "a"
     * gives backslash-u0061 and a supplementary character gives two escapes, one per surrogate.
     */
    public static String toUnicodeEscape(String text){
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < text.length(); i++){
            String hex = Integer.toHexString(text.charAt(i));
            // padHex adds leading zeros up to four digits; the hex of a char never has more than
            // four.
            hex = padHex(hex);
            sb.append("\\u" + hex);
        }

        return sb.toString();
    }

    /**
     * Splits on the literal backslash-u marker and parses each piece after the first as hex, so
     * markers with 0061 and 0062 give "ab" and text before the first marker is dropped. Input with
     * no marker comes back unchanged; a piece that is not pure hex throws NumberFormatException.
     */
    public static String unescapeUnicode(String unicode){
        StringBuilder sb = new StringBuilder();
        String[] parts = unicode.split("\\\\u");
        for(int i = 1; i < parts.length; i++){
            int c = Integer.parseInt(parts[i], 16);
            sb.append((char)c);
        }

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
                // Full-width forms from FF01 to FF5E sit exactly 65248 (0xFEE0) above ASCII
                // 0x21–0x7E, so full-width 'Ａ' at FF21 becomes 'A' at 0x41; FF00 and FF5F lie
                // outside the open range and stay.
                chars[i] = (char)(c - 65248);
            }
        }
        return String.valueOf(chars);
    }

    /**
     * Left-pads to four characters; longer input is returned as is.
     */
    private static String padHex(String s){
        int cnt = 4 - s.length();
        for(int i = 0; i< cnt; i++){
            s = "0" + s;
        }
        return s;
    }

    /**
     * Root of all app files: the primary external files folder, an app folder, then the analytics
     * channel name, so builds from different channels keep separate trees. The result has no
     * trailing slash.
     */
    public static String getBaseDir(){
        return getPrimaryExternalDir() + "/Zuizui/" + AnalyticsReporter.channel;
    }

    /**
     * copyBundledResources copies the bundled notebook hash file to this path.
     */
    public static String getNbkHashPath(){
        return getCacheDir() + "/jpn_8.0_498_nbkhash.dat";
    }

    public static String getOrderListDir(){
        return getDataDir() + "order_list/";
    }

    /**
     * Only the textbook and kana courses listed have an order list; exam books, "collect" and
     * unknown names get "". A null name throws from the switch.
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
     * Null, empty and whitespace-only text are blank; trim strips every char up to ' ', so control
     * characters count as blank too.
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
     * Same reflection lookup as getDrawableId but on R.raw; an unknown or empty name gives 0.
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
     * Reflection lookup on R.id for views addressed by name; an unknown or empty name gives 0.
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

    /**
     * Reads "h:m:s" or "m:s" with fractional seconds: "01:02:03.5" gives 3600000 + 120000 + 3500 =
     * 3723500, and "02:03.5" gives 123500. A single field, empty text or a non-numeric part gives
     * 0; fields past the third are ignored.
     */
    public static int parseDurationMillis(String realDur){
        if(TextUtils.isEmpty(realDur))
            return 0;

        String[] s = realDur.split(":");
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
                // The sum is taken in float, exact up to 2^24 ms (about 4.6 hours), and the int
                // hour term stays in range only up to 596 hours.
                return (int)(hour * 3600 * 1000 + min * 60 * 1000 + sec * 1000);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        }

        return 0;
    }

    /**
     * Builds user-facing text for an error code from NetworkUtils' last error. 23 reports the
     * server code and message, 84 returns a fixed text without detail, and 16 asks the user to fix
     * the clock, quoting an expected time when available. Any other code shows the last message
     * with the code, and a non-empty detail is added on a new line.
     */
    public static String formatErrorMessage(int error_code, String detail){
        String message;
        if(error_code == 23){
            message = String.format("网络错误, 请稍后重试. 服务器响应 %s.\n%s",
                    NetworkUtils.getLastErrorCode(), NetworkUtils.getLastErrorMessage());
        }else if(error_code == 84){
            return "手动放弃通信";
        }else if(error_code == 16){
            // The error text may carry the expected time before a '#'
            String errorText = NetworkUtils.getLastErrorMessage();
            String[] parts;
            String expectedTime;
            // The assignment in the condition runs only when '#' is present; "a#b#c" splits into
            // three parts and falls back to no expected time.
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
            message = String.format("%s, 错误码 %d", NetworkUtils.getLastErrorMessage(), error_code);
        }

        return !TextUtils.isEmpty(detail) ? message + "\n" + detail : message;
    }

    /**
     * Formats the time left until endUtcMillis at a coarseness set by its size. 90,061,000 ms (1 d
     * 1 h 1 min 1 s) gives " 1 天 1 小时"; two hours or more gives hours only and one hour gives
     * hours and minutes. Under an hour gives minutes and seconds and under a minute seconds; a
     * past or present end gives "". Every non-empty result starts with a space.
     */
    public static String formatRemainingTime(long endUtcMillis){
        try {
            long restMillis = Math.max(0, endUtcMillis - System.currentTimeMillis());
            if(restMillis <= 0){
                return "";
            }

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

    /**
     * Same tiers as formatRemainingTime but from a date parsed with format in the device zone and
     * default locale, and with no seconds tier. Anything under a minute, a past date or unparsable
     * text gives "".
     */
    public static String formatTimeUntil(String dateStr, String format){
        if(TextUtils.isEmpty(dateStr) || TextUtils.isEmpty(format)){
            return "";
        }

        try {
            Date date = new SimpleDateFormat(format).parse(dateStr);
            long endUtcMillis = date.getTime();
            long restMillis = Math.max(0, endUtcMillis - System.currentTimeMillis());
            if(restMillis <= 0){ return ""; }

            long restDays = restMillis/1000/60/60/24;
            long restHours = restMillis/1000/60/60%24;
            long restMinutes = restMillis/1000/60%60;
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

    /**
     * Truncates to whole seconds and shows hours only when non-zero: 3,725,000 ms gives "01:02:05"
     * and 65,000 ms gives "01:05". Hours are not capped at 24.
     */
    public static String formatDuration(long durationMillis){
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
     * Integer.parseInt throws NumberFormatException for null, empty text, decimals and values
     * outside int, so all give false; a leading '+' or '-' is accepted.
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

    /**
     * MD5 hex of this app's first signing certificate, 32 lowercase digits; "" if the package
     * lookup fails.
     */
    public static String getAppSignature(Context context) {
        String signature = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature sig = packageInfo.signatures[0];
            signature = md5Hex(sig.toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return signature;
    }

    /**
     * Half-open range: 40000 counts, 50000 does not.
     */
    public static boolean isServerErrorCode(int value){
        return 40000 <= value && value < 50000;
    }

    /**
     * vip grants everything; account types 1 and 2 reach only course 0, type 3 reaches courses 0
     * and 1, and any other type is refused. subject does not enter the decision.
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

    /**
     * Level tags for a book, in the same codes as getLevelCode and getLevelCode2; an empty or
     * unlisted name gives an empty array, never null.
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
     * U+3041 to U+3096 covers small and voiced hiragana but not the iteration marks or the
     * long-vowel mark.
     */
    public static boolean isHiragana(char c) {
        if(c >= '\u3041' && c <= '\u3096')
            return true;
        else
            return false;
    }

    /**
     * U+30A1 to U+30FA; the middle dot U+30FB and the long-vowel mark U+30FC fall outside, so
     * words containing ー are not kana-only for isKanaOnly.
     */
    public static boolean isKatakana(char c) {
        if(c >= '\u30a1' && c <= '\u30fa')
            return true;
        else
            return false;
    }

    /**
     * Three checks in order: two emulator model names, then the usual build-property markers of
     * SDK and virtualised images, then an Intel or AMD vendor in /proc/cpuinfo. Any hit returns
     * true. The cpuinfo step starts a process, so it runs only after the cheaper checks fail.
     */
    public static boolean isEmulator() {
        final String model = android.os.Build.MODEL;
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
     * Extracts the bundled notebooks and the collect book into the user's notebook folder on every
     * call, unlike initResources, which does so once per user flag. It then tops up through
     * copyDefaultNbkIfMissing.
     */
    public static void copyDefaultFiles(){
        String defaultNotebookDir = getNotebookDir();
        File folder = new File(defaultNotebookDir);
        if(!folder.exists()){
            folder.mkdirs();
        }

        DialogUtils.extractRawResource(R.raw.all_nbk, defaultNotebookDir);
        DialogUtils.extractRawResource(R.raw.collect, defaultNotebookDir);

        // The second collect extraction only runs if the first left no collect.cbk behind.
        if(!new File(getCollectFilePath()).exists()){
            DialogUtils.extractRawResource(R.raw.collect, defaultNotebookDir);
        }

        copyDefaultNbkIfMissing();
    }

    /**
     * Seeds the user's notebook folder once, guarded by the isUserDataInitialed flag. Then, on
     * every call, it restores collect.cbk if it has gone and re-extracts all notebooks when fewer
     * than 31 .cbk files are present.
     */
    public static void initResources(){
        if(!AppPreferences.isUserDataInitialed()){
            File folder = new File(getNotebookDir());
            if (!folder.exists()) {
                folder.mkdirs();
            }
            DialogUtils.extractRawResource(R.raw.all_nbk, getNotebookDir());
            DialogUtils.extractRawResource(R.raw.collect, getNotebookDir());
            AppPreferences.setUserDataInitialed(true);
        }

        String collect_file = getCollectFilePath();
        if(!new File(collect_file).exists()){
            DialogUtils.extractRawResource(R.raw.collect, getNotebookDir());
        }

        copyDefaultNbkIfMissing();
    }

    /**
     * Model-name check only, the first test that isEmulator makes.
     */
    public static boolean isMumuEmulator() {
        final String model = android.os.Build.MODEL;
        if(model.toLowerCase().contains("mumu")) {
            return true;
        }
        return false;
    }

    /**
     * Sums file lengths recursively; a null folder, or one whose listing fails, contributes 0.
     */
    public static long getDirectorySize(File dir) {
        long size = 0;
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

    /**
     * Like getNotebookDir with the given name in place of the user tag; importLibraryFiles uses it
     * for a course folder and for the "X0" folder.
     */
    public static String getBookNotebookDir(String bookName) {
        String dirName = getBaseDir() + "/notebooks/";
        return dirName + bookName + "/";
    }

    /**
     * Another class-id table with its own codes, "" for unlisted ids; several ids map differently
     * from getLevelCode, e.g. 179 gives "BD" here.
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
     * Book name for a class id, agreeing with getCourseLevel for 69, 168, 143, 179 and 9; unlisted
     * ids give "".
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

    private static boolean isNotCoolpad() {
        return !Build.MANUFACTURER.equalsIgnoreCase("Coolpad");
    }

    /**
     * Names a cached file by the MD5 of the key alone, no prefix, inside vcache; hasLocalFile and
     * filterMissingFiles look files up here.
     */
    public static String getFilePath(String fileName) {
        return new File(getVcacheDir(), AppUtils.md5(fileName)).getAbsolutePath();
    }

    // The flag decides whether the line is appended or replaces the file's content.
    public static boolean appendLog(String logStr, boolean append) {
        // Writes one line "timestamp: versionCode<TAB>logStr" in the device zone; append false
        // truncates the file first. try-with-resources closes the writer on failure too, and false
        // means an IOException.
        try (FileWriter fileWriter = new FileWriter(new File(getLogFilePath()), append)) {
            int versionCode = AppPreferences.getAppVersionCode();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeStr = simpleDateFormat.format(new Date());
            fileWriter.write(String.format("%s: %d\t%s\n", timeStr, versionCode, logStr));
            fileWriter.flush();
            fileWriter.close();
            return true;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
        return false;
    }

    public static String getStatLogFilePath(){ return getCacheDir() + "stat_logfile.dat"; }

    public static String getSentenceLibPath(){ return getDataDir() + "sentence_lib.ifo"; }
    public static String getSentenceCombineDir(){ return getDataDir() + "sentence_combine_lib/";}

    /**
     * Directories are created on every call; initDefaults runs only while isInitialed is false.
     * reinitialize simply calls this.
     */
    public static void ensureInit() {
        createDataDirectories();
        if (!AppPreferences.isInitialed()) {
            AppPreferences.initDefaults();
        }
    }

    /**
     * Ready means the per-user offline notebook list file exists.
     */
    public static boolean isDataReady(){
        if (!DialogUtils.fileExists(getOfflineListPath()))
            return false;

        return true;
    }

    /**
     * Replaces the file's content in the platform default charset; any IOException, including one
     * from a missing parent folder, gives false.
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
     * Case-sensitive match on the seven listed quest-file prefixes.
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
     * True only when the target package is installed and its first signature's MD5 equals this
     * app's. A missing package makes getPackageInfo throw NameNotFoundException, and that or any
     * other exception gives false.
     */
    public static boolean isSameSignature(Context context, String targetPackage) {
        if (context == null || TextUtils.isEmpty(targetPackage))
            return false;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo targetPackageInfo = packageManager.getPackageInfo(targetPackage, 0);
            if (targetPackageInfo == null)
                return false;
            PackageInfo thisPackageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature thisSignature = thisPackageInfo.signatures[0];
            thisPackageInfo = packageManager.getPackageInfo(targetPackage, PackageManager.GET_SIGNATURES);
            Signature targetSignature = thisPackageInfo.signatures[0];
            if (targetSignature == null || thisSignature == null)
                return false;

            return md5(thisSignature.toCharsString()).equals(md5(targetSignature.toCharsString()));
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Eleven digits, starting with 1 then a digit from 3 to 9; spaces, '+' or a country prefix
     * fail. A null number throws.
     */
    public static boolean isValidPhone(String phoneNumber){
        return phoneNumber.matches("^1[3-9][0-9]{9}$");
    }

    // Storage counts as low below 1 MB of usable space.
    public static boolean isStorageLow() {
        // Measured on the primary external files folder and converted to MiB.
        File path = AppUtils.getPrimaryExternalDir();
        double sdAvail = 1.0 * path.getUsableSpace() / (1024 * 1024);
        if (sdAvail < 1) {
            return true;
        }
        return false;
    }

    public static void showMessage(Context context, String title, String msg) {

    }

    /**
     * Ids up to and including 100 count as legacy.
     */
    public static boolean isLegacyId(int qid){
        if(qid <= 100)
            return true;
        return false;
    }

    /**
     * Full display width in pixels from the default display's metrics; a null activity gives 0.
     */
    public static int getScreenWidth(Activity activity){
        if(null == activity)
            return 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Height counterpart of getScreenWidth; a null activity gives 0.
     */
    public static int getScreenHeight(Activity activity){
        if(null == activity)
            return 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Builds the kana table on first call, then returns the romaji for one kana or yōon pair, e.g.
     * "きゃ" gives "kya"; anything else or an empty name gives "".
     */
    public static String getMappedName(String courseName){
        initRomajiMap();

        if(!TextUtils.isEmpty(courseName) && !TextUtils.isEmpty(cachedNames.get(courseName)))
            return cachedNames.get(courseName);
        return "";
    }

    /**
     * Course code to book name. For most books the codes are the prefixes of bookCodes' values,
     * but the 800-word books are written n1w8, n2w8 and n3w8. An unknown code gives "", and a null
     * code throws.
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
     * Raw course package by display name; several names share one package, and an unknown name
     * gives 0.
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
     * The same packages addressed by class id; ids not listed give 0.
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
        // The listed names fall through to default along with any unknown name, including the
        // "basement" key used by getDailyColor, so all get the 29-entry list; only the kana course
        // gets its 8 colors.
        switch (bookName){
            case "日语五十音":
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

    /**
     * 创建所有需要的目录
     * @return 创建结果
     */
    public static boolean createDataDirectories() {
    	// Returns false without touching anything when no SD card is reported; otherwise the
    	// result only says whether the base folder exists or was made, as sub-folder mkdirs
    	// results are not checked. The notebook folder follows the current user tag.
    	if(!DialogUtils.hasSdCard()) return false;
    	
        File baseDir;
        baseDir = new File(getBaseDir());
        boolean success = true;
        if(!baseDir.exists())
            success = baseDir.mkdirs();
        
        if(success) {
            baseDir = new File(getNotebookDir());
            if(!baseDir.exists()) baseDir.mkdirs();
            baseDir = new File(getVoiceDir());
            if(!baseDir.exists()) baseDir.mkdirs();
            baseDir = new File(getVoiceHashListDir());
            if(!baseDir.exists()) baseDir.mkdirs();
            baseDir = new File(getCacheDir());
            if(!baseDir.exists()) baseDir.mkdirs();
            baseDir = new File(getVcacheDir());
            if(!baseDir.exists()) baseDir.mkdirs();
            baseDir = new File(getMiscCacheDir());
            if(!baseDir.exists()) baseDir.mkdirs();

            baseDir = new File(getDataDir());
            if(!baseDir.exists()) baseDir.mkdirs();
            baseDir = new File(getSentenceCombineDir());
            if(!baseDir.exists()) baseDir.mkdirs();
            baseDir = new File(getOrderListDir());
            if(!baseDir.exists()) baseDir.mkdirs();

            baseDir = new File(getEncodeLibPath());
            if(!baseDir.exists()) baseDir.mkdirs();
            baseDir = new File(getToneLibDir());
            if(!baseDir.exists()) baseDir.mkdirs();
        } else {
            AppUtils.logDebug("Fail to create directory: " + baseDir.getAbsolutePath());
        }

        return success;
    }

    /**
     * 获取资源中指定图标id
     * @param notebookName 学习本
     * @param index 图标序号
     * @return 图标id
     */
    public static int getBookIconRes(String notebookName,int index) {
        // Falls back to ic_ah0, the last textbook icon, for an unknown book or an index out of
        // range; textbooks have 29 icons (0–28) and the kana course 8.
        int[] ids = getBookIconIds(notebookName);
        if(ids == null) return R.drawable.ic_ah0;
        if(index < 0 || index >= ids.length) return R.drawable.ic_ah0;

        return ids[index];
    }

    /**
     * 根据屏幕尺寸获取名字
     * @param context 当前的Context
     * @return 名字：small(小屏)、normal(正常)、large(大屏)、xlarge(超大屏)
     */
    public static String getScreenSizeName(Context context) {
        try {
            // Only the size bits of screenLayout are compared; "undefined" covers the undefined
            // value and any other size, and "failGet" a null in the call chain.
            switch(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return "small";
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    return "normal";
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return "large";
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    return "xlarge";
                default:
                    return "undefined";
            }
        } catch (NullPointerException e) {
            return "failGet";
        }
    }

    /**
     * 读取指定路径的文本
     * @param path 文本路径
     * @return 文本
     */
    public static String readTextFile(String path) {
        FileInputStream stream = null;
        // Memory-maps the whole file read-only and decodes it in the platform default charset; a
        // missing or unreadable file gives "". The stream is closed in finally either way.
        try {
            File file = new File(path);
            stream = new FileInputStream(file);
            FileChannel fc = stream.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            return Charset.defaultCharset().decode(bb).toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

    /**
     * The same per-user .vfo.cache file that clearMp3Cache deletes.
     */
    public static String getMiscCachePath() {
        return getVoiceDir() + "misc_" + AppPreferences.getUserTag() + "-mp3-voc.vfo.cache";
    }

    /**
     * 获取所有学习本的图标id
     * @param notebookName 学习本
     * @return 图标id数组
     */
    public static int[] getBookIconIds(String notebookName) {
        // The 29 textbook icons come in four groups of seven plus a final ic_ah0; an unlisted name
        // gives null, which getBookIconRes turns into the fallback.
        switch(notebookName) {
            case "大家日本语1":
            case "大家日本语2":
            case "大家的日语第二版1":
            case "大家的日语第二版2":
            case "新编日语1修订本":
            case "新编日语2修订本":
            case "新编日语3修订本":
            case "新编日语4修订本":
            case "新版标准日本语初级上":
            case "新版标准日本语初级下":
            case "新版标准日本语中级上":
            case "新版标准日本语中级下":
            case "大地日语初级1":
            case "大地日语初级2":
            case "大地日语中级1":
            case "大地日语中级2":
            case "综合日语1":
            case "综合日语2":
            case "综合日语3":
            case "综合日语4":
            case "N1考试基础词汇":
            case "N2考试基础词汇":
            case "N3考试基础词汇":
            case "N4考试基础词汇":
            case "N5考试基础词汇":
            case "N1考试800核心词汇":
            case "N2考试800核心词汇":
            case "N3考试800核心词汇":
            case "高考日语词汇":
                return new int[] {
                        R.drawable.ic_1h0,
                        R.drawable.ic_1g0,
                        R.drawable.ic_1g1,
                        R.drawable.ic_1g2,
                        R.drawable.ic_1g3,
                        R.drawable.ic_1g4,
                        R.drawable.ic_1b0,
                        R.drawable.ic_2h0,
                        R.drawable.ic_2g0,
                        R.drawable.ic_2g1,
                        R.drawable.ic_2g2,
                        R.drawable.ic_2g3,
                        R.drawable.ic_2g4,
                        R.drawable.ic_2b0,
                        R.drawable.ic_3h0,
                        R.drawable.ic_3g0,
                        R.drawable.ic_3g1,
                        R.drawable.ic_3g2,
                        R.drawable.ic_3g3,
                        R.drawable.ic_3g4,
                        R.drawable.ic_3b0,
                        R.drawable.ic_4h0,
                        R.drawable.ic_4g0,
                        R.drawable.ic_4g1,
                        R.drawable.ic_4g2,
                        R.drawable.ic_4g3,
                        R.drawable.ic_4g4,
                        R.drawable.ic_4b0,
                        R.drawable.ic_ah0,
                };
            case "日语五十音":
                return new int[] {
                        R.drawable.t1,
                        R.drawable.t2,
                        R.drawable.t3,
                        R.drawable.t4,
                        R.drawable.t5,
                        R.drawable.t6,
                        R.drawable.t7,
                        R.drawable.t8,
                };
        }

        return null;
    }

    /**
     * 获取私房课名称
     * @param courseID 私房课类型
     * @return 名称
     */
    public static String getCourseTypeName(String courseID) {
        // Only "C" has its own name; any other value, null included, gets the general service
        // name.
        if("C".equals(courseID)) {
            return "五十音私房课";
        }

        return "私房课服务";
    }

    /* 获取正常颜色图标资源 */
    public static int getBookColorRes(String bookName, int index) {
        // getColorArray always returns an array, so only an index outside 0 to length−1 reaches
        // the ic_ah0_color fallback.
        int[] ids = getColorArray(bookName);
        if (ids == null) return R.color.ic_ah0_color;
        if (index < 0 || index >= ids.length) return R.color.ic_ah0_color;
        return ids[index];
    }

    /* 获取2x屏幕图标资源 */
    public static int getBookIconRes2x(String bookName, int index) {
        // 2x counterpart of getBookIconRes, with ic_ah0_2x as the fallback.
        int[] ids = getBookIconIds2x(bookName);
        if (ids == null) return R.drawable.ic_ah0_2x;
        if (index < 0 || index >= ids.length) return R.drawable.ic_ah0_2x;
        return ids[index];
    }

    /**
     * 获取所有学习本的2x图标id
     * @param notebookName 学习本
     * @return 图标id数组
     */
    public static int[] getBookIconIds2x(String notebookName) {
        // Same book list and order as getBookIconIds, so index i means the same icon in both
        // sizes.
        switch(notebookName) {
            case "大家日本语1":
            case "大家日本语2":
            case "大家的日语第二版1":
            case "大家的日语第二版2":
            case "新编日语1修订本":
            case "新编日语2修订本":
            case "新编日语3修订本":
            case "新编日语4修订本":
            case "新版标准日本语初级上":
            case "新版标准日本语初级下":
            case "新版标准日本语中级上":
            case "新版标准日本语中级下":
            case "大地日语初级1":
            case "大地日语初级2":
            case "大地日语中级1":
            case "大地日语中级2":
            case "综合日语1":
            case "综合日语2":
            case "综合日语3":
            case "综合日语4":
            case "N1考试基础词汇":
            case "N2考试基础词汇":
            case "N3考试基础词汇":
            case "N4考试基础词汇":
            case "N5考试基础词汇":
            case "N1考试800核心词汇":
            case "N2考试800核心词汇":
            case "N3考试800核心词汇":
            case "高考日语词汇":
                return new int[] {
                        R.drawable.ic_1h0_2x,
                        R.drawable.ic_1g0_2x,
                        R.drawable.ic_1g1_2x,
                        R.drawable.ic_1g2_2x,
                        R.drawable.ic_1g3_2x,
                        R.drawable.ic_1g4_2x,
                        R.drawable.ic_1b0_2x,
                        R.drawable.ic_2h0_2x,
                        R.drawable.ic_2g0_2x,
                        R.drawable.ic_2g1_2x,
                        R.drawable.ic_2g2_2x,
                        R.drawable.ic_2g3_2x,
                        R.drawable.ic_2g4_2x,
                        R.drawable.ic_2b0_2x,
                        R.drawable.ic_3h0_2x,
                        R.drawable.ic_3g0_2x,
                        R.drawable.ic_3g1_2x,
                        R.drawable.ic_3g2_2x,
                        R.drawable.ic_3g3_2x,
                        R.drawable.ic_3g4_2x,
                        R.drawable.ic_3b0_2x,
                        R.drawable.ic_4h0_2x,
                        R.drawable.ic_4g0_2x,
                        R.drawable.ic_4g1_2x,
                        R.drawable.ic_4g2_2x,
                        R.drawable.ic_4g3_2x,
                        R.drawable.ic_4g4_2x,
                        R.drawable.ic_4b0_2x,
                        R.drawable.ic_ah0_2x,
                };
            case "日语五十音":
                return new int[] {
                        R.drawable.ic_t1_2x,
                        R.drawable.ic_t2_2x,
                        R.drawable.ic_t3_2x,
                        R.drawable.ic_t4_2x,
                        R.drawable.ic_t5_2x,
                        R.drawable.ic_t6_2x,
                        R.drawable.ic_t7_2x,
                        R.drawable.ic_t8_2x,
                };
        }

        return null;
    }

    /**
     * 生成注册的邮箱地址，微信、微博、QQ用户登录时可选择
     * @param type 类型
     * @param key 电子邮箱前缀
     * @return 邮箱地址
     */
    public static String makeContactEmail(int type, String key) {
        String emailAddr = key;

        // Types 1, 2 and 3 pick the three provider domains; any other type gets the error domain
        // rather than failing, so a bad type still yields an address.
        switch (type) {
            case 1:
                emailAddr += "@weibo.members.example";
                break;
            case 2:
                emailAddr += "@wechat.members.example";
                break;
            case 3:
                emailAddr += "@qq.members.example";
                break;
            default:
                emailAddr += "@error.members.example";
        }

        return emailAddr;
    }

    /**
     * 根据资源id读取资源中的文本文件
     * @param rcdId 资源id
     * @return 文本
     */
	public static String readRawResource(int rcdId) {
        // Resource id 0 is treated as no resource.
        if (0 == rcdId) return "";

        InputStream eulaIn= CiDaoApplication.getInstance().getResources().openRawResource(rcdId);
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
			// Reads one byte per call into memory; toString decodes the collected bytes in the
			// platform default charset.
			for(int ch = eulaIn.read(); ch != -1; ch = eulaIn.read())
			    s.write(ch);
            eulaIn.close();

            return  s.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
            try {
                eulaIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return "";
	}

    /**
     * 获取离线学习本列表文件的路径
     * @return 离线学习本列表文件路径
     */
	protected static String getOfflineListPath() {

		// The user tag in the name gives each user a separate list; isDataReady checks that it
		// exists.
		String sFileName = "offline_" + AppPreferences.getUserTag() + "_nbklist.dat";
		
		return AppUtils.getBaseDir() + sFileName;
	}

    public static String getBookBaseName(String bookName) {
        if (TextUtils.isEmpty(bookName)) return "";
        // 去掉第一个数字及其后的所有内容
        String regexString = "\\d.*";
        // "综合日语3" gives "综合日语" and "N1考试基础词汇" gives "N".
        return bookName.replaceAll(regexString,"");
    }

    /**
     * 复制包里的学习本
     */
	private static void copyDefaultNbkIfMissing() {
        String src = AppUtils.getNotebookDir();
        File folder = new File(src);
        File[] listOfFiles = folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".cbk");
            }
        });

        int count = listOfFiles != null ? listOfFiles.length : 0;
        // Fewer than 31 .cbk files, the size of knownBookNames, means a notebook is absent, so the
        // whole bundled archive is extracted again; a missing folder counts as zero files.
        if(count < 31) {
            DialogUtils.extractRawResource(R.raw.all_nbk, getNotebookDir());
        }
    }

    /**
     * 某一课是否被锁住
     * @param bookName 课名
     * @return 是否锁住
     */
    public static boolean isBookLocked(String bookName) {
        return false;
    }

    /**
     * 根据评级标志获取评级文字
     * @param flags 低两位为等级，第3、4位同时置位时为SS
     * @return 评级文字
     */
    public static String getRatingText(int flags) {
        // The low two bits give the level and bits 4 and 8 the bonuses: flags 15 gives SS, 7 or 11
        // give S, 6 gives A; bonuses matter only at level 3. level is always 0–3, so the default
        // branch is not reached.
        int level = flags & 3;
        boolean hasFirstBonus = (flags & 4) == 4;
        boolean hasSecondBonus = (flags & 8) == 8;

        switch (level) {
            case 0:
                return "未评级";
            case 1:
                return "评级：B";
            case 2:
                return "评级：A";
            case 3:
                if (hasFirstBonus && hasSecondBonus) {
                    return "评级：SS";
                }
                return "评级：S";
            default:
                return "出错啦";
        }
    }

    /**
     * collect.cbk sits beside the other books in the user's notebook folder; initResources and
     * copyDefaultFiles check this path to re-extract it.
     */
    public static String getCollectFilePath() {
        return AppUtils.getNotebookDir() + "/collect.cbk";
    }

    /**
     * The normalised name of the book open in PracticeHolder's notebook plus ".cbk", in the user's
     * notebook folder.
     */
    public static String getCurrentBookPath() {
        return getNotebookDir() + DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName()) + ".cbk";
    }

    /**
     * Reads the file's EXIF orientation and rotates for 90, 180 and 270; mirrored or undefined
     * orientations and an unreadable file return bitmap itself. After a rotation the original is
     * not recycled.
     */
    public static Bitmap rotateBitmapByExif(Bitmap bitmap, String path) {
        ExifInterface exifInterface;
        Bitmap returnBm = bitmap;
        try {
            exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            switch(orientation){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    returnBm = rotateBitmap(bitmap, 90f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    returnBm = rotateBitmap(bitmap, 180f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    returnBm = rotateBitmap(bitmap, 270f);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return returnBm;
    }

    /**
     * Base64 to lowercase hex: adding 0x100 makes three hex digits and substring(1) keeps the last
     * two, so byte 0x0a gives "0a" and "AQI=" gives "0102". Empty input is returned as is;
     * malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public static String decodeBase64ToHex(String s) {
        if(TextUtils.isEmpty(s)) return s;

        try {
            byte[] bytes = Base64.decode(s.getBytes("UTF-8"), Base64.NO_WRAP);
            String ret = "";
            for (int i = 0; i < bytes.length; ++i){
                ret += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
            }

            return ret.toLowerCase();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Class id of the current book, matching getCourseName(int) for these five; other books give
     * 0.
     */
    public static int getCourseLevel() {
        String courseName = getBookDirName();
        switch (courseName) {
            case "新版标准日本语初级上": return 69;
            case "新版标准日本语初级下": return 168;
            case "新版标准日本语中级上": return 143;
            case "新版标准日本语中级下": return 179;
            case "日语五十音": return 9;
            default: return 0;
        }
    }

    /**
     * Opens bookPath, first upgrading the user's file when getCourseGroup's group for the book is
     * newer than the file's data version. The upgrade runs on a timestamped cache copy against a
     * fresh bundled book, and only a result of 0 copies it back and refreshes the modified time.
     * Otherwise the original stays as it was. Temporary files are deleted and the return value is
     * EncodeBookOpen's.
     */
    public static boolean openBookWithUpgrade(NoteBook book, String bookPath, String toneLibPath) {
        String bookName = DialogUtils.getBaseName(bookPath);
        int olderGroup = book.GetFileDataVersion(bookPath);
        int newerGroup = getCourseGroup(bookName);
        // A file at version 0 of a group-4 book is upgraded, while an unknown name, group 0, is
        // never upgraded from a non-negative version.
        if (newerGroup > olderGroup) {
            String collectName = bookName + ".cbk";
            String collectPath = AppUtils.getCacheDir() + collectName;

            // If the bundled copy cannot be extracted the upgrade is skipped and the book opens as
            // it is.
            if (DialogUtils.extractRawResource(R.raw.all_nbk, AppUtils.getCacheDir(), collectName)) {
                String oldBookPath = AppUtils.getCacheDir() + DialogUtils.buildFileName(DialogUtils.getTimestamp());
                DialogUtils.copyFile(bookPath, oldBookPath);
                int upgradeResult;
                // The one book moving from version 0 to group 2 goes through SpeicalUpgrade with
                // mode 1 instead of the generic Upgrade.
                if (newerGroup == 2 && olderGroup == 0 && bookName.equals("新版标准日本语初级下")) {
                    upgradeResult = ToolKit.SpeicalUpgrade(oldBookPath, collectPath, 1);
                } else {
                    upgradeResult = ToolKit.Upgrade(oldBookPath, collectPath);
                }
                if (upgradeResult == 0) {
                    if (DialogUtils.copyFile(oldBookPath, bookPath)) {
                        ToolKit.updateModifiedTimeEx(bookPath);
                    }
                }
                DialogUtils.deleteFile(oldBookPath);
            }
            DialogUtils.deleteFile(collectPath);
        }
        AnalyticsReporterHolder.getInstance().trackSessionEvent("ztk_set_global_bookname", bookName);
        return book.EncodeBookOpen(bookPath, toneLibPath);
    }
    /**
     * Fills cachedNames once with each basic, voiced and semi-voiced kana and the yōon pairs,
     * hiragana and katakana alike, mapped to Hepburn-style romaji; later calls return at once.
     */
    private static void initRomajiMap() {
        if (cachedNames != null) {
            return;
        }

        cachedNames = new HashMap<>();

        cachedNames.put("あ", "a");
        cachedNames.put("ア", "a");
        cachedNames.put("い", "i");
        cachedNames.put("イ", "i");
        cachedNames.put("う", "u");
        cachedNames.put("ウ", "u");
        cachedNames.put("え", "e");
        cachedNames.put("エ", "e");
        cachedNames.put("お", "o");
        cachedNames.put("オ", "o");

        cachedNames.put("か", "ka");
        cachedNames.put("カ", "ka");
        cachedNames.put("き", "ki");
        cachedNames.put("キ", "ki");
        cachedNames.put("く", "ku");
        cachedNames.put("ク", "ku");
        cachedNames.put("け", "ke");
        cachedNames.put("ケ", "ke");
        cachedNames.put("こ", "ko");
        cachedNames.put("コ", "ko");

        cachedNames.put("さ", "sa");
        cachedNames.put("サ", "sa");
        cachedNames.put("し", "shi");
        cachedNames.put("シ", "shi");
        cachedNames.put("す", "su");
        cachedNames.put("ス", "su");
        cachedNames.put("せ", "se");
        cachedNames.put("セ", "se");
        cachedNames.put("そ", "so");
        cachedNames.put("ソ", "so");

        cachedNames.put("た", "ta");
        cachedNames.put("タ", "ta");
        cachedNames.put("ち", "chi");
        cachedNames.put("チ", "chi");
        cachedNames.put("つ", "tsu");
        cachedNames.put("ツ", "tsu");
        cachedNames.put("て", "te");
        cachedNames.put("テ", "te");
        cachedNames.put("と", "to");
        cachedNames.put("ト", "to");

        cachedNames.put("な", "na");
        cachedNames.put("ナ", "na");
        cachedNames.put("に", "ni");
        cachedNames.put("ニ", "ni");
        cachedNames.put("ぬ", "nu");
        cachedNames.put("ヌ", "nu");
        cachedNames.put("ね", "ne");
        cachedNames.put("ネ", "ne");
        cachedNames.put("の", "no");
        cachedNames.put("ノ", "no");

        cachedNames.put("は", "ha");
        cachedNames.put("ハ", "ha");
        cachedNames.put("ひ", "hi");
        cachedNames.put("ヒ", "hi");
        cachedNames.put("ふ", "fu");
        cachedNames.put("フ", "fu");
        cachedNames.put("へ", "he");
        cachedNames.put("ヘ", "he");
        cachedNames.put("ほ", "ho");
        cachedNames.put("ホ", "ho");

        cachedNames.put("ま", "ma");
        cachedNames.put("マ", "ma");
        cachedNames.put("み", "mi");
        cachedNames.put("ミ", "mi");
        cachedNames.put("む", "mu");
        cachedNames.put("ム", "mu");
        cachedNames.put("め", "me");
        cachedNames.put("メ", "me");
        cachedNames.put("も", "mo");
        cachedNames.put("モ", "mo");

        cachedNames.put("や", "ya");
        cachedNames.put("ヤ", "ya");
        cachedNames.put("ゆ", "yu");
        cachedNames.put("ユ", "yu");
        cachedNames.put("よ", "yo");
        cachedNames.put("ヨ", "yo");

        cachedNames.put("ら", "ra");
        cachedNames.put("ラ", "ra");
        cachedNames.put("り", "ri");
        cachedNames.put("リ", "ri");
        cachedNames.put("る", "ru");
        cachedNames.put("ル", "ru");
        cachedNames.put("れ", "re");
        cachedNames.put("レ", "re");
        cachedNames.put("ろ", "ro");
        cachedNames.put("ロ", "ro");

        cachedNames.put("わ", "wa");
        cachedNames.put("ワ", "wa");
        cachedNames.put("を", "wo");
        cachedNames.put("ヲ", "wo");
        cachedNames.put("ん", "n");
        cachedNames.put("ン", "n");

        cachedNames.put("が", "ga");
        cachedNames.put("ガ", "ga");
        cachedNames.put("ぎ", "gi");
        cachedNames.put("ギ", "gi");
        cachedNames.put("ぐ", "gu");
        cachedNames.put("グ", "gu");
        cachedNames.put("げ", "ge");
        cachedNames.put("ゲ", "ge");
        cachedNames.put("ご", "go");
        cachedNames.put("ゴ", "go");

        cachedNames.put("ざ", "za");
        cachedNames.put("ザ", "za");
        cachedNames.put("じ", "ji");
        cachedNames.put("ジ", "ji");
        cachedNames.put("ず", "zu");
        cachedNames.put("ズ", "zu");
        cachedNames.put("ぜ", "ze");
        cachedNames.put("ゼ", "ze");
        cachedNames.put("ぞ", "zo");
        cachedNames.put("ゾ", "zo");

        cachedNames.put("だ", "da");
        cachedNames.put("ダ", "da");
        cachedNames.put("ぢ", "ji");
        cachedNames.put("ヂ", "ji");
        cachedNames.put("づ", "zu");
        cachedNames.put("ヅ", "zu");
        cachedNames.put("で", "de");
        cachedNames.put("デ", "de");
        cachedNames.put("ど", "do");
        cachedNames.put("ド", "do");

        cachedNames.put("ば", "ba");
        cachedNames.put("バ", "ba");
        cachedNames.put("び", "bi");
        cachedNames.put("ビ", "bi");
        cachedNames.put("ぶ", "bu");
        cachedNames.put("ブ", "bu");
        cachedNames.put("べ", "be");
        cachedNames.put("ベ", "be");
        cachedNames.put("ぼ", "bo");
        cachedNames.put("ボ", "bo");

        cachedNames.put("ぱ", "pa");
        cachedNames.put("パ", "pa");
        cachedNames.put("ぴ", "pi");
        cachedNames.put("ピ", "pi");
        cachedNames.put("ぷ", "pu");
        cachedNames.put("プ", "pu");
        cachedNames.put("ぺ", "pe");
        cachedNames.put("ペ", "pe");
        cachedNames.put("ぽ", "po");
        cachedNames.put("ポ", "po");

        cachedNames.put("きゃ", "kya");
        cachedNames.put("キャ", "kya");
        cachedNames.put("きゅ", "kyu");
        cachedNames.put("キュ", "kyu");
        cachedNames.put("きょ", "kyo");
        cachedNames.put("キョ", "kyo");

        cachedNames.put("しゃ", "sha");
        cachedNames.put("シャ", "sha");
        cachedNames.put("しゅ", "shu");
        cachedNames.put("シュ", "shu");
        cachedNames.put("しょ", "sho");
        cachedNames.put("ショ", "sho");

        cachedNames.put("ちゃ", "cha");
        cachedNames.put("チャ", "cha");
        cachedNames.put("ちゅ", "chu");
        cachedNames.put("チュ", "chu");
        cachedNames.put("ちょ", "cho");
        cachedNames.put("チョ", "cho");

        cachedNames.put("にゃ", "nya");
        cachedNames.put("ニャ", "nya");
        cachedNames.put("にゅ", "nyu");
        cachedNames.put("ニュ", "nyu");
        cachedNames.put("にょ", "nyo");
        cachedNames.put("ニョ", "nyo");

        cachedNames.put("ひゃ", "hya");
        cachedNames.put("ヒャ", "hya");
        cachedNames.put("ひゅ", "hyu");
        cachedNames.put("ヒュ", "hyu");
        cachedNames.put("ひょ", "hyo");
        cachedNames.put("ヒョ", "hyo");

        cachedNames.put("みゃ", "mya");
        cachedNames.put("ミャ", "mya");
        cachedNames.put("みゅ", "myu");
        cachedNames.put("ミュ", "myu");
        cachedNames.put("みょ", "myo");
        cachedNames.put("ミョ", "myo");

        cachedNames.put("りゃ", "rya");
        cachedNames.put("リャ", "rya");
        cachedNames.put("りゅ", "ryu");
        cachedNames.put("リュ", "ryu");
        cachedNames.put("りょ", "ryo");
        cachedNames.put("リョ", "ryo");

        cachedNames.put("ぎゃ", "gya");
        cachedNames.put("ギャ", "gya");
        cachedNames.put("ぎゅ", "gyu");
        cachedNames.put("ギュ", "gyu");
        cachedNames.put("ぎょ", "gyo");
        cachedNames.put("ギョ", "gyo");

        cachedNames.put("じゃ", "ja");
        cachedNames.put("ジャ", "ja");
        cachedNames.put("じゅ", "ju");
        cachedNames.put("ジュ", "ju");
        cachedNames.put("じょ", "jo");
        cachedNames.put("ジョ", "jo");

        cachedNames.put("びゃ", "bya");
        cachedNames.put("ビャ", "bya");
        cachedNames.put("びゅ", "byu");
        cachedNames.put("ビュ", "byu");
        cachedNames.put("びょ", "byo");
        cachedNames.put("ビョ", "byo");

        cachedNames.put("ぴゃ", "pya");
        cachedNames.put("ピャ", "pya");
        cachedNames.put("ぴゅ", "pyu");
        cachedNames.put("ピュ", "pyu");
        cachedNames.put("ぴょ", "pyo");
        cachedNames.put("ピョ", "pyo");
    }

    /**
     * 160 times the density factor is dots per inch: density 3.0 gives "DEN 480".
     */
    public static String getDensityLabel(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return String.format("DEN %d", (int) (160 * density));
    }

    /**
     * Drops everything from the first '?', a following '#' fragment included; a URL without '?',
     * and null or empty input, come back unchanged.
     */
    public static String stripQuery(String url) {
        if (TextUtils.isEmpty(url) || !url.contains("?")) {
            return url;
        }
        return url.substring(0, url.indexOf("?"));
    }

    /**
     * Launches only when isSameSignature shows the package is installed and signed with this app's
     * key; otherwise a toast says it is missing, and any exception from the launch shows the
     * failure toast.
     */
    public static void launchApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            AppUtils.showLongToast("应用打开失败");
            return;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (AppUtils.isSameSignature(context, packageName)) {
                context.startActivity(packageManager.getLaunchIntentForPackage(packageName));
            } else {
                AppUtils.showLongToast("未安装");
            }
        } catch (Exception e) {
            AppUtils.showLongToast("应用打开失败");
        }
    }

    /**
     * Switches the practice session to another book. BookSwitchStartEvent is posted first, then
     * the book needs a non-empty dictionary path and a successful openBookWithUpgrade. Only then
     * are the session, tone library, last-book preference and quest list updated in that order,
     * and BookSwitchedEvent and UiRefreshEvent posted. On failure it returns false after posting
     * only the start event.
     */
    public static boolean openNotebookByName(String notebookName) {
        if (TextUtils.isEmpty(notebookName)) {
            return false;
        }

        EventBus.getDefault().post(new AppEvents.BookSwitchStartEvent());

        String bookPath = AppUtils.getNotebookDir() + notebookName + ".cbk";
        String toneLibPath = AppUtils.getDictionaryPath(bookPath);
        if (toneLibPath.length() > 0) {
            //打开新课本
            if (AppUtils.openBookWithUpgrade(PracticeHolder.getNoteBook(), bookPath, toneLibPath)) {
                PracticeHolder.session.loadFromBook(PracticeHolder.getNoteBook());
                PracticeHolder.getToneLib().openToneLib(PracticeHolder.getNoteBook());
                AppPreferences.setLastNotebookName(DialogUtils.getBaseName(notebookName));
                SyncManagerHolder.getInstance().buildQuestList(AppPreferences.getLastNotebookName());
                //更新界面
                EventBus.getDefault().post(new AppEvents.BookSwitchedEvent());
                EventBus.getDefault().post(new AppEvents.UiRefreshEvent());

                return true;
            }
        }

        return false;
    }

    /**
     * Decodes the account and splits the part before '@' at '-', so the decoded form must be
     * "code-number" and each character before the suffix a code letter. withAreaCode gives "(code)
     * number", otherwise the number alone. maskDigits keeps all but the last eight characters,
     * then four '*', then the last four: "34567890123" gives "345****0123". The text must be at
     * least eight characters long.
     */
    public static String formatPhoneNumber(String accountName, boolean withAreaCode, boolean maskDigits) {
        if (!accountName.endsWith("@phone.account.example")) {
            return "";
        }

        String phoneNumber = decodePhoneAccount(accountName);
        String[] parts = phoneNumber.substring(0, phoneNumber.indexOf("@")).split("-");
        String result;

        if (withAreaCode) {
            result = String.format("(%s) %s", parts[0], parts[1]);
        } else {
            result = parts[1];
        }

        if (maskDigits) {
            result = result.substring(0, result.length() - 8) + "****" + result.substring(result.length() - 4);
        }

        return result;
    }

    /**
     * type 1 selects the male default and any other value the female one; id does not affect the
     * choice.
     */
    private static int getDefaultAvatarRes(int id, int type) {
        if (type == 1) {
            return R.drawable.default_avatar_male;
        }
        return R.drawable.default_avatar_female;
    }

    /**
     * Opens the store web page when some app can handle the http intent. When none can, a search
     * hint toast appears only for the two known companion packages, and nothing happens for any
     * other package.
     */
    public static void openAppStorePage(Activity activity, String packageName) {
        Uri uri = Uri.parse("http://app.mi.com/details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            if (packageName.equals("com.bradedex.zzhanzi")) {
                showToast("请到应用市场搜索「最最汉字」即可体验。", 0);
            } else if (packageName.equals("com.bradedex.zzplay")) {
                showToast("请到应用市场搜索「最最剧场」即可体验。", 0);
            }
        }
    }

    /**
     * Deletes the files directly inside vcache, then the folder itself through
     * DialogUtils.deleteDir; later writes there need the folder recreated, as
     * createDataDirectories does.
     */
    public static void clearCacheFiles() {
        File file = new File(getVcacheDir());
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }

        DialogUtils.deleteDir(getVcacheDir());
    }

    /**
     * Maps a tone digit 0–9 to its dark-gray (colorType 0) or black (colorType 1) icon; any other
     * digit or style gives 0.
     */
    private static int getToneNumberIcon(int toneNumber, int colorType) {
        if (colorType == 0) {
            switch (toneNumber) {
                case 0: return R.drawable.ic_tone_number_0_drakgray;
                case 1: return R.drawable.ic_tone_number_1_darkgray;
                case 2: return R.drawable.ic_tone_number_2_darkgray;
                case 3: return R.drawable.ic_tone_number_3_darkgray;
                case 4: return R.drawable.ic_tone_number_4_darkgray;
                case 5: return R.drawable.ic_tone_number_5_darkgray;
                case 6: return R.drawable.ic_tone_number_6_darkgray;
                case 7: return R.drawable.ic_tone_number_7_darkgray;
                case 8: return R.drawable.ic_tone_number_8_darkgray;
                case 9: return R.drawable.ic_tone_number_9_darkgray;
            }
        } else if (colorType == 1) {
            switch (toneNumber) {
                case 0: return R.drawable.ic_tone_number_0_black;
                case 1: return R.drawable.ic_tone_number_1_black;
                case 2: return R.drawable.ic_tone_number_2_black;
                case 3: return R.drawable.ic_tone_number_3_black;
                case 4: return R.drawable.ic_tone_number_4_black;
                case 5: return R.drawable.ic_tone_number_5_black;
                case 6: return R.drawable.ic_tone_number_6_black;
                case 7: return R.drawable.ic_tone_number_7_black;
                case 8: return R.drawable.ic_tone_number_8_black;
                case 9: return R.drawable.ic_tone_number_9_black;
            }
        }

        return 0;
    }

    public static Uri getDefaultAvatarUri(int id, int type) {
        return resIdToUri(getDefaultAvatarRes(id, type));
    }

    /**
     * Plays the kana with its romaji as "kana|romaji" through AudioPlayer, e.g. "か" sends "か|ka";
     * text missing from the table is ignored.
     */
    public static void saveRomajiPair(String foreign) {
        initRomajiMap();

        if (TextUtils.isEmpty(foreign) || TextUtils.isEmpty(cachedNames.get(foreign))) {
            return;
        }

        String data = String.format("%s|%s", foreign, cachedNames.get(foreign));
        AudioPlayer.getInstance().play(data, false);
    }

    /**
     * Re-encodes as JPEG and decodes at half width and height in RGB_565, about an eighth of an
     * ARGB_8888 bitmap's memory. Quality stays 100 up to 1024 KB of pixel data and falls in
     * proportion above, so 4096 KB gives 25. The input is recycled and must not be used after; a
     * recycled input decodes to null.
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The division runs on ints before the float conversion, so byteSize is whole kilobytes.
        float byteSize = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        int quality = 100;
        if (byteSize > 1024) { //对1M以上的进行压缩
            quality = (int) (1024 / byteSize * 100);
        }

        if (!bitmap.isRecycled()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        newOpts.inSampleSize = 2;
        Bitmap resultMap = BitmapFactory.decodeStream(isBm,null,newOpts);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return resultMap;
    }

    private static String getEncodeLibPath() {
        return getDataDir() + "encode_lib/";
    }

    /**
     * Host-adjusted base, then group_voice/uid/id/R<round>-<hash>.mp3, where the hash is md5Salted
     * of "uid-user-voice-id", so the same ids always give the same name.
     * buildGroupVoiceUrlWithRound builds the same string.
     */
    public static String getGroupVoiceUrl(int uid, int id, int round) {
        String salt = md5Salted(String.format("%d-user-voice-%d", uid, id));
        return String.format("%sgroup_voice/%d/%d/R%d-%s.mp3",
                AppPreferences.toHostUrl("http://storage.example/socialbase/"), uid, id, round, salt);
    }

    private static Map<String, String> cachedValues;

    /**
     * Shows the support contact dialog, with the purchased contact from SyncManagerHolder when
     * set, else the string resource. Installed WeChat swaps the copy-account row for the
     * mini-program launcher. The phone row is hidden, FAQ opens the help page and QQ opens a chat
     * and closes the dialog. source tags the logInfo messages.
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
        String nickname = SyncManagerHolder.getInstance().getPurchasedWechat();
        if (!TextUtils.isEmpty(nickname)) {
            contact = nickname;
        }
        wechatTextView.setText(String.format("微信：%s", contact));

        // A null app id is enough for isWXAppInstalled; the launcher click creates a second API
        // object with the configured app id.
        final IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, null);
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
                showLongToast("微信号已复制");
                logInfo(String.format("%s copy contact", source));
            }
        });
        launchMiniProgramView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IWXAPI api = WXAPIFactory.createWXAPI(activity, SocialConfig.getWechatAppId(), false);
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "gh_000000000000"; // 填小程序原始id
                req.path = "/pages/scan/index";                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                api.sendReq(req);
            }
        });
        callPhoneButton.setVisibility(View.INVISIBLE);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ActivityWebPage.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "常见问题");
                intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", AppPreferences.toHostUrl("http://help.example/qa.html"));
                activity.startActivity(intent);
            }
        });
        qqContactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQqChat(activity);
                dialog.dismiss();
            }
        });
        logInfo(String.format("%s pop contact", source));
        dialog.show();
    }

    /**
     * 32 lowercase hex digits of the MD5 of str's default-charset bytes; MD5 is a required
     * algorithm in Java, so the IllegalStateException path is not expected. A null str throws.
     */
    public static String md5(String str) {
        try {
            return toHexString(MessageDigest.getInstance("MD5").digest(str.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Normalises the name, looks up its code in bookCodes and returns data/<code>.ifo only if that
     * file exists, so "日语五十音" leads to fifty-v6.15-158.ifo. An unknown book or a missing file
     * gives "", and openNotebookByName then stops.
     */
    public static String getDictionaryPath(String bookName) {
        bookName = DialogUtils.normalizeBookName(bookName);
        String code = bookCodes.get(bookName);
        if (code == null) {
            return "";
        }
        if (code.equals("self-exp")) {
            return code;
        }
        String fileName = code + ".ifo";
        String fullPath = getDataDir() + fileName;
        if (!DialogUtils.fileExists(fullPath)) {
            fullPath = "";
        }
        return fullPath;
    }

    /**
     * Same URL as getGroupVoiceUrl, taking course and group ids.
     */
    public static String buildGroupVoiceUrlWithRound(int courseId, int groupId, int round) {
        String voiceName = md5Salted(String.format("%d-user-voice-%d", courseId, groupId));
        return String.format("%sgroup_voice/%d/%d/R%d-%s.mp3", AppPreferences.toHostUrl("http://storage.example/socialbase/"), courseId, groupId, round, voiceName);
    }

    /**
     * Uploads the log with the version code and userId as a multipart POST, only when the file
     * exists and a network is available. A "succ" body deletes the log so it is not sent twice;
     * any other body only logs. A transport failure shows a toast and keeps the file.
     */
    public static void uploadDebugLog(final String userId) {
        final File f = new File(getLogFilePath());
        if (!f.exists()) {
            return;
        }
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            return;
        }

        String versionCode = String.format("%d", AppPreferences.getAppVersionCode());
        RequestParams rp = new RequestParams();
        try {
            rp.put("version_code", versionCode);
            rp.put("logfile", f);
            rp.put("user_id", userId);
        } catch (FileNotFoundException e) {
        }

        AsyncHttpClient client = new AsyncHttpClient();
        String url = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/getlog/");
        client.post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (response.equals("succ")) {
                    DialogUtils.deleteFile(getLogFilePath());
                }
                logDebug(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showLongToast("发送错误报告失败！");
            }
        });
    }

    /**
     * Copies input to destPath in 8 KiB chunks, creating missing parent folders, and closes input
     * and output in every case, so the caller hands the stream over. false means an IOException,
     * after which the target may hold a partial file.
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

        return false;
    }

    public static String getEncodeSentenceNoteLibPath() {
        return getDataDir() + "encode_sentence_note_lib.ifo";
    }

    /**
     * Round-less variant: the file sits directly under group_voice/course/group with the same
     * salted name.
     */
    public static String buildGroupVoiceUrl(int courseId, int groupId) {
        String voiceName = md5Salted(String.format("%d-user-voice-%d", courseId, groupId));
        return String.format("%sgroup_voice/%d/%d/%s.mp3", AppPreferences.toHostUrl("http://storage.example/socialbase/"), courseId, groupId, voiceName);
    }

    /**
     * Same pattern as uploadDebugLog for the stat log, but the URL carries a sign parameter from
     * signUrl and failures are only logged, with no toast. The file is deleted only after a "succ"
     * reply.
     */
    public static void uploadSaleLog(int userId) {
        File f = new File(getStatLogFilePath());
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
        String url = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/public/stat_log.php");
        String authorizedUrl = signUrl(url);
        client.post(authorizedUrl, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (response.equals("succ")) {
                    logDebug("send sale log succ.");
                    DialogUtils.deleteFile(getStatLogFilePath());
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
     * With user name "u1" and index 2 this gives "u1-2".
     */
    public static String buildIdentifyMessage(int index) {
        return String.format("%s-%d", AppPreferences.getUserName(), index);
    }

    public static void reinitialize() {
        ensureInit();
    }

    /**
     * True for the kana course and the four standard textbook volumes; an empty current name gives
     * false before the switch.
     */
    public static boolean isJapaneseTextbook() {
        final String bookName = getBookDirName();
        if (TextUtils.isEmpty(bookName)) {
            return false;
        }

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
     * Only null or empty map to 0; any other non-number throws NumberFormatException.
     */
    public static int parseIntOrZero(String string) {
        return TextUtils.isEmpty(string) ? 0 : Integer.parseInt(string);
    }

    /**
     * Cache folder for files named by MD5 keys; getFilePath, getCacheFilePath and clearCacheFiles
     * all use it.
     */
    public static String getVcacheDir() {
        return getDataDir() + "/vcache/";
    }

    /**
     * Shows a non-cancelable join dialog on the current activity, with hint as title and img as
     * detail text. The verification text is buildIdentifyMessage(0), plus "-backupMsg" when given,
     * e.g. "u1-0-abc". OK dismisses first, then calls onClickListener, which must not be null.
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

        String contact = buildIdentifyMessage(0);
        if (!TextUtils.isEmpty(backupMsg)) {
            contact += "-" + backupMsg;
        }
        identifyMessageTextView.setText(contact);

        copyWechatAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(CiDaoApplication.getAppContext().getResources().getString(R.string.contact_wechat));
                showLongToast("微信号已复制");
            }
        });

        final String copyMsg = contact;
        copyMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(copyMsg);
                showLongToast("验证信息已复制");
            }
        });

        TextView okButton = dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onClickListener.onClick(v);
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Today's yyyyMMdd in Asia/Shanghai time, whatever the device zone.
     */
    public static String getTodayString() {
        return getDateOnly(new Date());
    }

    /**
     * Ids 9 to 20 have names; every other id gets the generic name, which isTeacherId treats as
     * not a teacher.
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
        return getDataDir() + "/voice/";
    }

    /**
     * Same rounding as dpToPx.
     */
    public static int dpToPx2(Context c, float dp) {
        float scale = c.getResources().getDisplayMetrics().density;
        int px = (int) (dp * scale + 0.5f);
        return px;
    }

    /**
     * Now in formatDateTime's form, in Asia/Shanghai time.
     */
    public static String getCurrentTimeString() {
        return formatDateTime(new Date());
    }

    /**
     * Entry 0 of getExternalFilesDirs is the app folder on primary shared storage, the root under
     * every path here.
     */
    public static File getPrimaryExternalDir() {
        return ContextCompat.getExternalFilesDirs(CiDaoApplication.getAppContext(), null)[0];
    }

    /**
     * Duration metadata is in milliseconds and is rounded up to whole seconds, so 2500 ms gives 3.
     * An empty path, an unreadable file or a missing duration all give 0.
     */
    public static int getAudioDurationSeconds(String audioPath) {
        return (int) (Math.ceil(getAudioDurationMillis(audioPath) / 1000.0f));
    }

    /**
     * The duration metadata of a local audio file, in milliseconds. An empty path, an unreadable
     * file or a missing duration (parseLong on null throws) all give 0. The retriever and the file
     * are released either way.
     */
    public static long getAudioDurationMillis(String audioPath) {
        if (TextUtils.isEmpty(audioPath)) {
            return 0;
        }

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(audioPath);
            mediaMetadataRetriever.setDataSource(inputStream.getFD());
            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            return Long.parseLong(durationStr);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Runs cat on /proc/cpuinfo and returns the lines joined with no separator, lower-cased for
     * isIntelOrAmdCpu's matching; "" if the process cannot start or be read.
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
     * returns false only when storage is unavailable or a copy fails, and true when there was
     * nothing to copy.
     */
    public static boolean copyBundledResources() {
        if (!DialogUtils.hasSdCard()) {
            return false;
        }

        // copy when not yet copied or when an update is required
        if (!AppPreferences.isDataEnsured() || AppPreferences.isNeedDataRepair()) {
            try {
                // copy voice hash list
                boolean extracted = DialogUtils.extractRawResource(R.raw.jpn_voice_hash_list, getVoiceHashListDir());
                // Only extractRawResource results are folded into extracted; the copyRawResource
                // calls below do not affect success.
                extracted &= DialogUtils.extractRawResource(R.raw.basic_voc, getVoiceDir());
                // copy kanji
                extracted &= DialogUtils.extractRawResource(R.raw.kanji_voc_lib, getDataDir());
                // copy sentence
                extracted &= DialogUtils.extractRawResource(R.raw.sentence_lib, getDataDir());
                // copy encode sentence
                extracted &= DialogUtils.extractRawResource(R.raw.encode_sentence_note_lib, getDataDir());
                DialogUtils.copyRawResource(R.raw.offline_jpn_nbklist, getDataDir() + "/offline_jpn_nbklist.dat");
                extracted &= DialogUtils.extractRawResource(R.raw.sentence_combine_lib, getSentenceCombineDir());
                extracted &= DialogUtils.extractRawResource(R.raw.orderlist, getOrderListDir());
                extracted &= DialogUtils.extractRawResource(R.raw.encode_notebook_lib, getDataDir());
                // copy tone
                extracted &= DialogUtils.extractRawResource(R.raw.tone_lib, getToneLibDir());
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
                DialogUtils.copyRawResource(R.raw.jpn_8_0_498_nbkhash, getNbkHashPath());

                DialogUtils.prepareDirectory(getVcacheDir());
                DialogUtils.prepareDirectory(getDataDir());

                // Throwing here shares the catch with any exception from the copies, which sets
                // the repair flag so the next call tries again.
                if (!extracted) {
                    throw new IOException("resource extraction failed");
                }

                // Both flags are set only after every extraction succeeded.
                AppPreferences.setDataEnsured(true);
                AppPreferences.setNeedDataRepair(false);
            } catch (Exception e) {
                AppPreferences.setDataEnsured(false);
                AppPreferences.setNeedDataRepair(true);
                return false;
            }
        }

        return true;
    }

    public static String getFileProviderAuthority() {
        return "com.bradedex.xz_cidao.fileprovider";
    }

    public static String getVoiceHashListDir() {
        return getDataDir() + "/voice_hash_list/";
    }

    /**
     * Reads one byte at a time while available() reports more and turns each byte into one char
     * with no charset decoding; a missing file gives "".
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

    // 调试日志，当前不输出任何内容
    public static void logDebug(String str) {
    }

    /**
     * Target data version of a bundled book, compared in openBookWithUpgrade with the version
     * stored in the user's file; unknown names give 0.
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
     * Numeric id per book, with each level's 800-word book just before its base book (7/8, 9/10,
     * 11/12); unknown names give 0.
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
     * Only zhry1, zhry2, zhry4, ddcj2, brcj2, brzj2 and dj2/v2dj2 have non-zero weights; every
     * other code, known or not, gives 0.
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
     * Reads "minutes:seconds" as whole numbers: "2:05" gives 2 × 60000 + 5 × 1000 = 125000. Text
     * without ':' or with a non-integer part throws.
     */
    public static long parseTimeToMillis(String strTime) {
        String[] timeStr = strTime.split("\\:");
        return (long) (Integer.valueOf(timeStr[0]) * 60 * 1000) +
                Integer.valueOf(timeStr[1]) * 1000;
    }

    /**
     * Formatter treats a negative byte as unsigned for %x, so each byte gives exactly two
     * lowercase digits: -1 gives "ff".
     */
    public static String toHexString(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (byte aData : data) {
            sb.append(String.format("%02x", aData));
        }
        return sb.toString();
    }

    /**
     * Rewrites the host only when the sync host type is 2; any other type returns url unchanged.
     */
    public static String adjustUrlForMode(String url) {
        return AppPreferences.getSyncHostType() == 2 ?
                AppPreferences.replaceLegacyHost(url) : url;
    }

    private static int defaultTeacherResId(int courseId) {
        return R.drawable.ic_answer_question_default_teacher;
    }

    /**
     * Every course gets the same default teacher image; courseId does not change the result.
     */
    public static Uri getDefaultTeacherUri(int courseId) {
        return resIdToUri(defaultTeacherResId(courseId));
    }

    /**
     * Long toast centred 20 px above the middle, nothing for empty text; unlike showToast it does
     * not switch to the main thread itself.
     */
    public static void showCenteredToast(String message) {
        if (TextUtils.isEmpty(message))
            return;

        Toast toast = Toast.makeText(CiDaoApplication.getAppContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, -20);
        toast.show();
    }

    /**
     * Reads 16-bit little-endian samples: bytes 0x01, 0x02 give 0x0201 = 513. An odd trailing byte
     * is left out, as the array holds length / 2 values; null gives null.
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
     * Scales the HSV value by 0.8, keeping hue and saturation; HSVToColor without alpha gives a
     * fully opaque result.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Joins word pieces by index: an empty annotation leaves the kana bare, an ASCII-letter one
     * becomes "{kana;annotation}", and any other goes through FuriganaUtils.buildFurigana with
     * 200. pinyinList must hold at least as many items as hiraganaList.
     */
    public static String buildFuriganaText(List<String> hiraganaList, List<String> pinyinList) {
        StringBuilder aozoraText = new StringBuilder();

        String tempStr;
        for (int i = 0; i < hiraganaList.size(); i++) {
            String hiragana = hiraganaList.get(i);
            String pinyin = pinyinList.get(i);
            tempStr = pinyin.isEmpty() ? hiragana : (isAlphabetic(pinyin) ?
                    String.format("{%s;%s}", hiragana, pinyin) :
                    FuriganaUtils.buildFurigana(200, pinyin, hiragana));
            aozoraText.append(tempStr);
        }

        return aozoraText.toString();
    }

    /**
     * Posts a JSON "reach_stat" record with the tag, user id, mkey, channel and
     * "versionName-versionCode" to the stats URL after adjustUrlForMode; replies are only logged,
     * and nothing is sent offline.
     */
    public static void sendReachStat(final Context context, final String tag) {
        if (!DialogUtils.isNetworkAvailable(context)) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "reach_stat");
            json.put("tag", tag);
            json.put("user_tag", SyncManagerHolder.getInstance().getUserId());
            json.put("mkey", AppSettings.getMkey());
            json.put("channel", AnalyticsReporter.channel);
            json.put("version", String.format("%s-%d", AppPreferences.getAppVersionName(), AppPreferences.getAppVersionCode()));
            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            String url = AppUtils.adjustUrlForMode(AppPreferences.toHostUrl("http://203.0.113.10/zzsync/mystat/"));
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

    /**
     * Opens the join-class wording of the contact dialog with classIdentify as the verification
     * index and no page tag.
     */
    public static void joinClass(int classIdentify) {
        showGroupDialog(classIdentify, "", "加入班级");
    }

    public static String getDataDir() {
        return AppUtils.getBaseDir() + "/data/";
    }

    /**
     * Turns a comma list of tone digits into icon ids for the style: "1,3" with style 1 gives the
     * black 1 and 3 icons. Any piece that is not an int, one with spaces included, empties the
     * whole result; digits outside 0–9 give 0.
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
     * The verification text is the user name and identifyIndex plus "-pageTag" when given; title
     * picks the wording in showContactDialog(String, String), and page tag and title are logged as
     * a version event.
     */
    public static void showGroupDialog(int identifyIndex, String pageTag, String title) {
        String message = buildIdentifyMessage(identifyIndex);
        if (!TextUtils.isEmpty(pageTag)) message += "-" + pageTag;
        showContactDialog(message, title);

        AnalyticsReporterHolder.getInstance().logVersionEvent(pageTag, title);
    }

    // 按当月日期从 basement 颜色表中取色
    public static int getDailyColor() {
        int day = Calendar.getInstance().get(Calendar.DATE);
        int[] colors = AppUtils.getColorArray("basement");
        int len = colors.length;
        // Day of month modulo the 29-entry list, so day 1 takes entry 1 and day 29 wraps to entry
        // 0; number is always below len.
        int number = day % len;

        if (number < len) {
            return colors[number];
        }

        return R.color.review_color;
    }

    public static String getToneLibDir() {
        return AppUtils.getDataDir() + "tone_lib/";
    }

    public static void showToast(final String msg, final int time){
        // Fresco's callbacks call this off the UI thread too, where no Toast can be made: it is shown from the main one
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(msg, time);
                }
            });
            return;
        }
        Toast toast = Toast.makeText(CiDaoApplication.getAppContext(), msg, time);
        toast.show();
    }

    /**
     * An exact title of "联系客服" keeps the service wording, and any other non-null title switches to
     * the join-class wording. The dialog shows the purchased contact and message as the
     * verification text and cannot be cancelled. OK posts CourseOpenedEvent after closing, and the
     * copy-account button copies the contact_wechat string resource.
     */
    protected static void showContactDialog(String message, String title) {
        if (CiDaoApplication.getCurrentActivity() == null) {
            return;
        }

        if (CiDaoApplication.getCurrentActivity().isFinishing()) {
            return;
        }

        String alertViewTitle = "联系客服";
        String alertViewMessage = "请添加客服微信，发送验证信息后，获得相应服务。";
        if (!title.equals(alertViewTitle)) {
            alertViewTitle = "加入班级";
            alertViewMessage = "添加客服微信，发送验证码，客服君就会将你拉入班级群。";
        }

        final String contactInfo = SyncManagerHolder.getInstance().getPurchasedWechat();   //客服微信
        final String identifyInfo = message;                        //验证信息

        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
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
                copyToClipboard(CiDaoApplication.getAppContext().getResources().getString(R.string.contact_wechat));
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

                EventBus.getDefault().post(new AppEvents.CourseOpenedEvent());
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Parses srcDate, today if empty, with parseFormat (default "yyyyMMdd") and moves it deltaDay
     * days. The lenient Calendar carries overflow into month and year, so a month's last day plus
     * 1 gives the next month's first. A parse failure returns srcDate unchanged.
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
     * The four 新编 books use the xb tone library; the standard textbooks, every exam book and the
     * two 大家日本语 volumes share the br one, and other books get "".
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
     * Short-duration twin of showCenteredToast.
     */
    public static void showShortCenteredToast(String message) {
        if (TextUtils.isEmpty(message))
            return;

        Toast toast = Toast.makeText(CiDaoApplication.getAppContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, -20);
        toast.show();
    }

    /**
     * Substring match on the lower-cased cpuinfo text; an empty read gives false.
     */
    public static boolean isIntelOrAmdCpu() {
        String cpuInfo = readCpuInfo();
        return (cpuInfo.contains("intel") || cpuInfo.contains("amd"));
    }

    /**
     * Parses originDate, now if empty, with originDatePattern (default "yyyyMMdd-HHmmss"), then
     * adds the time of day in originTime (default "000000") plus deltaDay days. "013000" with
     * deltaDay 1 adds 5400 + 86400 = 91800 s. Days are fixed 24-hour spans, and the int product
     * limits deltaDay to at most 24855 in size. A parse failure returns originDate.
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
     * Resets the X0 visitor point and copies every .cbk and .mt file from the X0 folder into
     * courseId's folder, creating it. It then marks that course's user data as initialised and
     * refills X0 with the bundled notebooks and the collect book.
     */
    public static void importLibraryFiles(String courseId) {
        AppPreferences.setX0VisitorPoint(0);

        String defaultFileDir = getBookNotebookDir(courseId);
        File f = new File(defaultFileDir);
        if (!f.exists()) {
            f.mkdirs();
        }

        f = new File(getBookNotebookDir("X0"));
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
        DialogUtils.extractRawResource(R.raw.all_nbk, getBookNotebookDir("X0"));
        DialogUtils.extractRawResource(R.raw.collect, getBookNotebookDir("X0"));
    }

    /** The current book's name, e.g. "日语五十音". */
    public static String getBookDirName() {
        return DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName());
    }

    public static String getDictDir() {
        return getDataDir() + "dict";
    }

    /** Adds a "sign" parameter: the salted md5 of the URL. */
    public static String signUrl(String url) {
        // Uses '&' when the URL already has a query, '?' otherwise; the hash covers the URL before
        // the sign is added.
        return url + (url.contains("?") ? "&" : "?") + "sign=" + md5Salted(url);
    }

    /** Teachers are the ids that getTeacherName knows by name. */
    public static boolean isTeacherId(int id) {
        // So exactly ids 9 to 20 count as teachers.
        return !getTeacherName(id).equals("最最老师");
    }

    /** The gender code (1 male, else female) of a teacher: every named teacher is female. */
    public static int getTeacherGender(int id) {
        return 0;
    }

    /** The teacher review subscription is good 215. */
    public static boolean isTeacherReviewSku(String productId) {
        return "215".equals(productId);
    }

    /**
     * Any keyboard type other than KEYBOARD_NOKEYS counts, QWERTY and 12-key pads included.
     */
    public static boolean hasPhysicalKeyboard() {
        return CiDaoApplication.getAppContext().getResources().getConfiguration().keyboard
                != Configuration.KEYBOARD_NOKEYS;
    }

    /**
     * finishAffinity closes the current activity and those below it in the task with the same
     * affinity; unlike restartApp the process keeps running. With no current activity nothing
     * happens.
     */
    public static void exitApp() {
        Activity activity = CiDaoApplication.getCurrentActivity();
        if (activity != null) {
            activity.finishAffinity();
        }
    }

    /**
     * The literal text "null" counts as invalid, like an empty or null value.
     */
    public static boolean isValidValue(String value) {
        return !TextUtils.isEmpty(value) && !value.equals("null");
    }

    /** True when every character is hiragana or katakana. */
    public static boolean isKanaOnly(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (char c : text.toCharArray()) {
            if (!isHiragana(c) && !isKatakana(c)) {
                return false;
            }
        }
        return true;
    }

    /** The stroke-order check knows single kana. */
    public static boolean supportsStrokeOrderCheck(String kana) {
        // Length 1 in UTF-16 units, so exactly one kana char.
        return kana != null && kana.length() == 1 && isKanaOnly(kana);
    }

    /** The written form of a "reading|writing" word. */
    public static String stripWord(String word) {
        return getSecondPart(word);
    }

    /** "writing（reading）", or the word alone when both forms are the same. */
    public static String formatJapaneseWord(String word) {
        // "たべる|食べる" gives "食べる（たべる）"; a word without '|' has equal parts and comes back alone.
        String reading = getFirstPart(word);
        String writing = getSecondPart(word);
        return reading.equals(writing) ? writing : writing + "（" + reading + "）";
    }

    /** Now, in the "yyyyMMdd-HHmmss" form of the class countdown times. */
    public static String currentTimeText() {
        // Uses the device's own zone, while formatDateTime pins Asia/Shanghai; the two agree only
        // when the device is in that zone.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date());
    }
}
