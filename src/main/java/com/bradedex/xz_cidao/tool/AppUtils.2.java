package com.bradedex.xz_cidao.tool;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.o0_2;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.ui.ActivityMainU1;
import com.bradedex.xz_cidao.ui.adapter.ClassDetailAdapter;
import analytics.CacheHolder;
import analytics.ConfigHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import java.io.File;
import java.io.FilenameFilter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Static helpers: book cover images, dialogs, notifications, cache paths, text checks
// and notebook restoration.
public class AppUtils {
    /**
     * Base names that restoreNotebooks will check; files whose names are not in this set are
     * skipped there.
     */
    private static final Set<String> knownBookNames;

    /**
     * Names must match exactly. Every listed textbook gets the same 27 cover images, the kana book
     * gets its own 7, and any other name gets null, so callers must check for null. A new array is
     * built on each call.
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
     * Only IMPORTANCE_FOREGROUND counts as foreground, so a process that is merely visible is
     * reported as in the background. Returns false for a null context or when this package's
     * process is not in the list.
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

    public static void applyTextLocale(TextView textView, Locale locale) {
        if (AppUtils.isNotCoolpad()) {
            textView.setTextLocale(locale);
        }
    }

    /**
     * Any exception from dismiss is ignored, so a caller never fails on a dialog whose window is
     * already gone.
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
     * getCacheDir ends with a slash, so plain concatenation gives a path inside that directory.
     */
    public static String getLogFilePath() {
        return getCacheDir() + "logfile.txt";
    }

    /**
     * Only strings of exactly one character can match. The list holds only the basic hiragana and
     * katakana, so voiced marks, small kana and long-vowel marks return false.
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

    public static void showClassDetailDialog(final int classID, final Context context) {
        final Dialog dialog = new Dialog(context, R.style.dialog_full_screen);
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.sale_class_detail_info, null);
        // requestWindowFeature must be called before setContentView, or Android throws.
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
     * Stores are checked in a fixed order and the first one installed is used. If the first is
     * missing and the second is present, openAppStorePage handles it and the method returns early.
     * If none is installed, only a toast is shown.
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
            if (hasAppMarket && !TextUtils.isEmpty(marketPackageName)) {
                try {
                    Uri uri = Uri.parse("market://details?id=com.bradedex.zzhanzi");//前往应用市场指定APP的详情页面Uri
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage(marketPackageName);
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
     * The name is "<prefix>-<md5 of file>" inside the vcache directory. For example, prefix "img"
     * gives "img-" followed by the hash.
     */
    public static String getCacheFilePath(String file, final String prefix) {
        String vcacheDir = getVcacheDir();
        String filename = String.format("%s-%s", prefix, md5(file));
        return new File(vcacheDir, filename).getAbsolutePath();
    }

    public static boolean isLessonAvailable(final int questID) {
        return QuestManager.isRemoteQuest(questID) && !isServerErrorCode(questID);
    }

    /**
     * Does nothing while a sync is running. Every call passes the same id to notify, so a new
     * notification replaces the one still shown instead of stacking.
     */
    public static void showNotification(String msg, boolean showDetail, String msgGoal, Context context, NotificationManager notificationManager) {
        if (SyncManagerHolder.getInstance().isSyncing()) {
            return;
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        NotificationCompat.Builder mBuilder;
        String CHANNEL_ID = "zuizui_notification";
        // Android O and later drop notifications that have no channel. Creating a channel that
        // already exists has no effect, so this is safe to repeat on every call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_NAME = "ZuizuiNotification";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID).F("msg").t0(R.drawable.ic_launcher).O(msg).C(true);
        } else {
            mBuilder = new NotificationCompat.Builder(context).t0(R.drawable.ic_launcher).O(msg);
        }
        int requestCode = NotificationUtils.notificationId;

        if (showDetail) {
            mBuilder.N("点击查看");
            Intent resultIntent = new Intent(context, ActivityMainU1.class);
            resultIntent.putExtra("com.bradedex.xz_cidao.VAL_MSG_GOAL", msgGoal);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(ActivityMainU1.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.M(resultPendingIntent);
        } else {
            Intent resultIntent = new Intent();
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.M(resultPendingIntent);
        }
        mBuilder.C(true);
        Notification note = mBuilder.h();
        note.defaults = Notification.DEFAULT_SOUND;
        notificationManager.notify(requestCode, note);
    }

    /**
     * Each character of the local part is mapped through the table, for example "+12" becomes
     * "SGE". Any character outside the table, letters included, makes the method return "".
     * Addresses on another domain also return "". An empty local part returns the domain alone.
     */
    public static String mapPhoneAddress(String email) {
        String domain = "@phone.mailhost.example";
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

    public static String getCacheDir() {
        return getBaseDir() + "/cache/";
    }

    public static boolean isKanaBookSelected() {
        String bookName = getBookDirName();
        return bookName.equals("日语五十音");
    }

    /**
     * Does nothing when there is no current activity or it is finishing, because a dialog cannot
     * be attached to a finishing window. The listener fires on every dismissal, including the OK
     * button.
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
        // Set before show so that no dismissal can be missed.
        dialog.setOnDismissListener(listener);
        if (saveState) {
            ConfigHolder.getInstance().addPoints(5);
        }
        dialog.show();
    }

    /**
     * Each byte is written as two lowercase hex digits, for example 0x0A as "0a", so the result
     * has 32 characters. If MD5 is unavailable, the result is an empty string.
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
     * True as soon as any schedule slot has a positive turn count. An empty schedule gives false.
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

    public static void showImageDialog(FragmentActivity context, final int imageResId) {
        View customView = LayoutInflater.from(context).inflate(R.layout.dialog_item_image_view, null, false);
        SimpleDraweeView draweeView = (SimpleDraweeView) customView.findViewById(R.id.draweeView);
        //create generic hierarchy
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources()).setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY).build();
        draweeView.setHierarchy(hierarchy);
        // A ratio of 1 keeps the image square, and FIT_XY stretches it to fill that square.
        draweeView.setAspectRatio((float) 1);
        draweeView.setImageResource(imageResId);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.customView(customView, false).J0("我知道了")
                .R0(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@o0_2 MaterialDialog dialog, @o0_2 DialogAction which) {
                        // Only these two tip images record that the tip was seen. Any other image
                        // id leaves the preferences untouched.
                        switch (imageResId) {
                            case R.drawable.words_batch_select_tip_icon:
                                AppPreferences.setWordsBatchSelectTip(true);
                                break;
                            case R.drawable.challenge_submit_tip_icon:
                                AppPreferences.setChallengeFirstClickSubmitV2(false);
                                break;
                        }
                    }
                });
        builder.t(false);
        builder.m().show();
    }

    /**
     * Each name is checked first at getFilePath, then as a cached package file. Names missing from
     * both are returned once each, in input order. Null or empty input gives an empty list.
     */
    public static List<String> filterMissingFiles(List<String> urlNameList) {
        List<String> missingFiles = new ArrayList<>();
        if (urlNameList == null || urlNameList.isEmpty()) {
            return missingFiles;
        }
        for (String p : urlNameList) {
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
     * Unlisted class ids give "".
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
     * Compares strings, not dates, so the result follows date order only when format is
     * fixed-width with the largest unit first, such as "yyyyMMdd". An equal string, meaning the
     * expiry day itself, counts as not after. An empty date or format gives false.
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
     * Adding 0.5 before truncation rounds to the nearest pixel. For example, 13sp at scaledDensity
     * 1.5 gives 19.5 + 0.5 = 20.
     */
    public static int spToPx(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Returns 0 on success, 500 when the bundled archive cannot be extracted or read, and 501 when
     * a single notebook cannot be restored. The NoteBook is disposed on every exit path.
     */
    public static int restoreNotebooks() {
        NoteBook nb = new NoteBook();
        nb.Initial();
        // One notebook is extracted and read first as a check that the archive and reader both
        // work before anything is restored.
        String candidateFilePath = getCacheDir() + "N2考试基础词汇.cbk";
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
        // The trial copy is only needed for that check.
        DialogUtils.deleteFile(candidateFilePath);
        // collect known notebooks that fail to load
        nb.BookClear();
        File dataDir = new File(DialogUtils.getDataDir());
        File[] files = dataDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String s) {
                return s.toLowerCase().endsWith(".cbk");
            }
        });
        List<String> missingNBkList = new ArrayList<>();
        // Only .cbk files with a known base name are tried, and the suffix match ignores case. The
        // book is cleared before each read so no earlier content remains.
        for (int i = 0; files != null && i < files.length; ++i) {
            String nbName = files[i].getPath();
            String nbBaseName = DialogUtils.getBaseName(nbName);
            if (!isKnownBookName(nbBaseName)) {
                continue;
            }
            nb.BookClear();
            if (!nb.BinaryRead(nbName)) {
                missingNBkList.add(nbBaseName);
            }
        }
        if (missingNBkList.size() > 0) {
            // From 31 failures on, the whole archive is unpacked at once. Below that, files are
            // extracted one by one.
            if (missingNBkList.size() >= 31) {
                DialogUtils.unzipRawFile(R.raw.all_nbk, AppUtils.getNotebookDir());
                AppUtils.logDebug("restore all");
            } else {
                // restore one by one
                for (int i = 0; i < missingNBkList.size(); ++i) {
                    String nbName = missingNBkList.get(i);
                    // Both the .cbk and its .mt companion are needed. The first failure returns at
                    // once, and notebooks already restored stay in place.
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
     * Each user tag has its own notebook directory.
     */
    public static String getNotebookDir() {
        return getBaseDir() + "/notebooks/" + AppPreferences.getUserTag() + "/";
    }

    public static boolean isKnownBookName(String bookName) {
        return knownBookNames.contains(bookName);
    }

    /**
     * Any failure to open the link, such as no app handling the scheme, ends in a toast instead of
     * an exception.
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

}
