package com.bradedex.xz_cidao.tool;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.TextCodec;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import launcher.ScreenLauncher;
import notebook.NotebookManager;

/**
 * 常用工具类
 */
public class AppUtils {

    private static final int[] bookColorIds;

    private static final int[] altColorIds;

    private static Map<String, String> cachedNames = null;
    private static final Map<String, String> bookCodes;

    private static final Set<String> knownBookNames;

    /**
     * 创建所有需要的目录
     * @return 创建结果
     */
    public static boolean createDataDirectories() {
    	// Nothing is created while storage is unavailable.
    	if(!DialogUtils.isStorageReady()) return false;
    	
        File baseDir;
        baseDir = new File(getBaseDir());
        boolean success = true;
        if(!baseDir.exists())
            success = baseDir.mkdirs();
        
        // Only the base directory's result decides the return value; the mkdirs results for the
        // subdirectories are ignored.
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

            // The encode library path is created as a directory here.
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
        int[] ids = getBookIconIds(notebookName);
        if(ids == null) return R.drawable.ic_ah0;
        // An unknown book or an index outside the array gets the default icon, never an exception.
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
            // The mask keeps only the screen-size bits of screenLayout. A null context or
            // configuration ends in the NullPointerException handler.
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
        try {
            File file = new File(path);
            stream = new FileInputStream(file);
            FileChannel fc = stream.getChannel();
            // The whole file is mapped read-only and decoded with the platform default charset,
            // not a fixed encoding.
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

        // Missing, unreadable and empty files all yield "", so callers cannot tell them apart.
        return "";
    }

    public static String getMiscCachePath() {
        // The file name includes the user key, so each user gets a separate cache file.
        return getVoiceDir() + "misc_" + AppPreferences.getUserKey() + "-mp3-voc.vfo.cache";
    }

    /**
     * 获取所有学习本的图标id
     * @param notebookName 学习本
     * @return 图标id数组
     */
    public static int[] getBookIconIds(String notebookName) {
        // Switching on a null name throws NullPointerException. Unknown names return null, which
        // the callers map to the default icon.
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
                // Entries are read by index through getBookIconRes; the last entry is the same
                // ic_ah0 icon used as the fallback.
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
        // The equals call is made on the literal, so a null id gives the generic service name.
        if("C".equals(courseID)) {
            return "五十音私房课";
        }

        return "私房课服务";
    }

    /* 获取正常颜色图标资源 */
    public static int getBookColorRes(String bookName, int index) {
        int[] ids = getColorArray(bookName);
        if (ids == null) return R.color.ic_ah0_color;
        // An unknown book or an index outside the color array falls back to the default color.
        if (index < 0 || index >= ids.length) return R.color.ic_ah0_color;
        return ids[index];
    }

    /* 获取2x屏幕图标资源 */
    public static int getBookIconRes2x(String bookName, int index) {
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
                // Entries line up one-to-one with getBookIconIds, in the same order and count,
                // each being the 2x form of that icon.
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

        // 1 is Weibo, 2 is WeChat and 3 is QQ; any other type gets the error domain. A null key
        // becomes the text "null" before the domain.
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
        // A resource id of 0 never names a resource, so it short-circuits to "".
        if (0 == rcdId) return "";

        InputStream eulaIn= CiDaoApplication.getInstance().getResources().openRawResource(rcdId);
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
			for(int ch = eulaIn.read(); ch != -1; ch = eulaIn.read())
			    s.write(ch);
            eulaIn.close();

            // Bytes are decoded with the platform default charset.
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

		// The list file is kept per user by embedding the user key in its name.
		String sFileName = "offline_" + AppPreferences.getUserKey() + "_nbklist.dat";
		
		return DialogUtils.getRootDir() + sFileName;
	}

    public static String getBookBaseName(String bookName) {
        if (TextUtils.isEmpty(bookName)) return "";
        // 去掉第一个数字及其后的所有内容
        String regexString = "\\d.*";
        return bookName.replaceAll(regexString,"");
    }

    public static String convertText(String text) {
        return TextCodec.convert(text);
    }

    /**
     * 复制包里的学习本
     */
	private static void copyDefaultNbkIfMissing() {
        String src = DialogUtils.getDownloadDir();
        File folder = new File(src);
        File[] listOfFiles = folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".cbk");
            }
        });

        // A missing or unreadable download directory counts as zero books, so the bundled set is
        // copied.
        int count = listOfFiles != null ? listOfFiles.length : 0;
        // Counts ".cbk" files in the download directory, ignoring case, but copies the bundled
        // archive into the notebook directory whenever fewer than 31 are found.
        if(count < 31) {
            DialogUtils.copyRawToFile(R.raw.all_nbk, getNotebookDir());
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
        // The low two bits give the level 0..3. Bits 4 and 8 matter only at level 3; for example
        // flags 15 gives SS and flags 7 gives S.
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

    public static void openPrimaryScreen(Context context) {
        ScreenLauncher.launch(context, 0);
    }

    public static void openSecondaryScreen(Context context) {
        ScreenLauncher.launch(context, 1);
    }

    public static String getCollectFilePath() {
        return AppUtils.getNotebookDir() + "/collect.cbk";
    }

    /**
     * 将毫秒数转换为时长文字，不足一分钟时显示秒，否则显示天、小时、分
     * @param millis 毫秒数
     * @return 时长文字
     */
    public static String formatDuration(long millis) {
        StringBuilder builder = new StringBuilder();
        // Zero or negative durations give an empty string, not "0秒".
        if (millis <= 0L) {
            return builder.toString();
        }
        // Below one minute the seconds alone are shown; 59999 ms gives "59秒" and 999 ms gives
        // "0秒".
        if (millis < 60000L) {
            return builder.append(String.format("%d秒", Long.valueOf(millis / 1000L))).toString();
        }

        // Whole seconds only. Example: 90061000 ms is 90061 s, which is 1 day (86400 s) plus 3661
        // s, giving 1 hour plus 61 s, giving 1 minute, so the result is "1天1小时1分". Seconds left
        // under a minute are dropped.
        int seconds = (int) (millis / 1000L);
        int days = seconds / 3600 / 24;
        if (days > 0) {
            seconds -= 86400 * days;
            builder.append(String.format("%d天", Integer.valueOf(days)));
            // Stops as soon as nothing remains, so 86400000 ms gives just "1天" with no empty hour
            // or minute parts.
            if (seconds <= 0) {
                return builder.toString();
            }
        }

        int hours = seconds / 3600;
        if (hours > 0) {
            seconds -= hours * 3600;
            builder.append(String.format("%d小时", Integer.valueOf(hours)));
            if (seconds <= 0) {
                return builder.toString();
            }
        }

        int minutes = seconds / 60;
        if (minutes > 0) {
            builder.append(String.format("%d分", Integer.valueOf(minutes)));
        }

        return builder.toString();
    }

    public static String getCurrentBookPath() {
        return DialogUtils.getBookPath(NotebookManager.getInstance().GetBookName());
    }

    public static Bitmap rotateBitmapByExif(Bitmap bitmap, String path) {
        ExifInterface exifInterface;
        Bitmap returnBm = bitmap;
        try {
            exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            // Only pure 90, 180 and 270 degree rotations are applied. Mirrored, normal and
            // undefined orientations return the input bitmap as is.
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

    public static String decodeBase64ToHex(String s) {
        // Null or empty input is returned unchanged; null comes back only when UTF-8 is not
        // supported.
        if(TextUtils.isEmpty(s)) return s;

        try {
            byte[] bytes = Base64.decode(s.getBytes("UTF-8"), Base64.NO_WRAP);
            String ret = "";
            for (int i = 0; i < bytes.length; ++i){
                // Adding 0x100 and dropping the first digit pads every byte to two hex digits;
                // byte 0x0A becomes "10a" and then "0a".
                ret += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
            }

            return ret.toLowerCase();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

}
