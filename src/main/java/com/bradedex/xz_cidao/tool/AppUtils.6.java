package com.bradedex.xz_cidao.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import analytics.ModuleCHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import audio.AudioPlayer;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppUtils {

    /**
     * Unknown course names give 0.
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
     * Upgrades only when the course group for this name is newer than the group stored in the
     * file. The upgrade runs on a temp copy, and the result is copied back only when it returns 0,
     * so a failed upgrade leaves the original book as it was.
     */
    public static boolean openBookWithUpgrade(NoteBook book, String bookPath, String toneLibPath) {
        String bookName = DialogUtils.getBaseName(bookPath);
        int olderGroup = book.GetFileDataVersion(bookPath);
        int newerGroup = getCourseGroup(bookName);
        if (newerGroup > olderGroup) {
            String collectName = bookName + ".cbk";
            String collectPath = AppUtils.getCacheDir() + collectName;

            if (DialogUtils.copyRawToFile(R.raw.all_nbk, AppUtils.getCacheDir(), collectName)) {
                String oldBookPath = AppUtils.getCacheDir() + DialogUtils.toTempName(DialogUtils.newTempId());
                DialogUtils.copyFile(bookPath, oldBookPath);
                int upgradeResult;
                // This one book, moving from group 0 to group 2, takes a separate upgrade path.
                if (newerGroup == 2 && olderGroup == 0 && bookName.equals("新版标准日本语初级下")) {
                    upgradeResult = ToolKit.SpeicalUpgrade(oldBookPath, collectPath, 1);
                } else {
                    upgradeResult = ToolKit.Upgrade(oldBookPath, collectPath);
                }
                if (upgradeResult == 0) {
                    // The modified time is refreshed only after the upgraded copy has replaced the
                    // book file.
                    if (DialogUtils.copyFile(oldBookPath, bookPath)) {
                        ToolKit.updateModifiedTimeEx(bookPath);
                    }
                }
                // The temp copy is removed whether or not the upgrade succeeded.
                DialogUtils.deleteFile(oldBookPath);
            }
            // Runs even when the raw copy failed, so any partly written collection file is
            // removed.
            DialogUtils.deleteFile(collectPath);
        }
        // Set even when no upgrade ran and before the open is attempted, so it holds this name
        // even if the open fails.
        ModuleCHolder.getInstance().putString("ztk_set_global_bookname", bookName);
        return book.EncodeBookOpen(bookPath, toneLibPath);
    }

    private static Map<String, String> cachedNames = null;
    /**
     * Built once on first use and reused afterwards. Hiragana and katakana forms map to the same
     * romaji, and two-char keys cover the small ya/yu/yo combinations.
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
        // These share romaji with じ and ず, so the mapping cannot be reversed.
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

    public static String getDensityLabel(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts the density scale to dpi, truncating: 1.5 gives "DEN 240", 2.625 gives "DEN
        // 420".
        return String.format("DEN %d", (int) (160 * density));
    }

    /**
     * Cuts at the first "?", so "a?b?c" becomes "a". Null and empty input are returned as given.
     */
    public static String stripQuery(String url) {
        if (TextUtils.isEmpty(url) || !url.contains("?")) {
            return url;
        }
        return url.substring(0, url.indexOf("?"));
    }

    public static void launchApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            AppUtils.showLongToast("应用打开失败");
            return;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // Launches only when isSameSignature passes. Any exception during the launch is
            // reported with the same failure toast as a missing context or package name.
            if (AppUtils.isSameSignature(context, packageName)) {
                context.startActivity(packageManager.getLaunchIntentForPackage(packageName));
            } else {
                AppUtils.showLongToast("未安装");
            }
        } catch (Exception e) {
            AppUtils.showLongToast("应用打开失败");
        }
    }

    public static boolean openNotebookByName(String notebookName) {
        if (TextUtils.isEmpty(notebookName)) {
            return false;
        }

        // Posted before any check on the path, so listeners see a start even when the open fails
        // and no BookSwitchedEvent follows.
        EventBus.getDefault().post(new AppEvents.BookSwitchStartEvent());

        String bookPath = DialogUtils.getBookDir() + notebookName + ".cbk";
        String toneLibPath = AppUtils.getDictionaryPath(bookPath);
        // An empty dictionary path means the book is not opened and false is returned.
        if (toneLibPath.length() > 0) {
            //打开新课本
            if (AppUtils.openBookWithUpgrade(PracticeHolder.getNoteBook(), bookPath, toneLibPath)) {
                // The session must hold the new book before the tone library opens from it and
                // before sync is told of the change.
                PracticeHolder.session.setBook(PracticeHolder.getNoteBook());
                PracticeHolder.getToneManager().openToneLib(PracticeHolder.session.getBook());
                AppPreferences.setLastNotebookName(DialogUtils.getBaseName(notebookName));
                SyncManagerHolder.getInstance().onBookChanged(PracticeHolder.session.getBook());
                //更新界面
                EventBus.getDefault().post(new AppEvents.BookSwitchedEvent());
                EventBus.getDefault().post(new AppEvents.UiRefreshEvent());

                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty string for accounts outside the phone domain. Otherwise the decoded value
     * must hold "@" and a "-" before it. Masking keeps all but the last 8 chars, inserts "****",
     * then keeps the last 4: "13812345678" becomes "138****5678". With the area code the mask
     * applies to the whole "(code) number" string. A result shorter than 8 chars throws.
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
     * Type 1 selects the male avatar; every other value selects the female one.
     */
    private static int getDefaultAvatarRes(int id, int type) {
        if (type == 1) {
            return R.drawable.default_avatar_male;
        }
        return R.drawable.default_avatar_female;
    }

    /**
     * When no activity can open the store page, only these two packages get a hint toast; any
     * other package gets no feedback.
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
     * Only direct entries are deleted here. File.delete fails on a non-empty subdirectory, and
     * listFiles returns null when the directory is missing.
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
     * Returns 0, never a valid resource ID, for tones outside 0-9 or a colorType other than 0 or
     * 1.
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
     * Plays "kana|romaji", e.g. "きゃ|kya". Input with no entry in the map plays nothing.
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
     * Re-encodes as JPEG, then decodes at half width and height in RGB_565, dropping alpha. The
     * input bitmap is recycled before returning, so callers must not use it afterwards. If it was
     * already recycled, nothing is written and the decode of the empty stream returns null.
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The size in KB uses integer division before widening to float. For a 4000x3000 ARGB_8888
        // bitmap, 16000 row bytes * 3000 / 1024 = 46875 KB, so quality = (int)(1024 / 46875 * 100)
        // = 2.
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
     * The last path segment joins the round with a salt derived from uid and id: uid 7, id 3,
     * round 2 gives ".../group_voice/7/3/R2-<salt>.mp3".
     */
    public static String getGroupVoiceUrl(int uid, int id, int round) {
        String salt = md5Salted(String.format("%d-user-voice-%d", uid, id));
        return String.format("%sgroup_voice/%d/%d/R%d-%s.mp3",
                "http://storage.example/socialbase/", uid, id, round, salt);
    }
}
