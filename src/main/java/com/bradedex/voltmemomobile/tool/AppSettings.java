/*
 * Reads and writes the app's persistent settings through static methods over the default
 * SharedPreferences of the application context, and each setter writes with a synchronous commit
 * whose result is ignored. Several values are stored per notebook type: the key is a base key with
 * the current default note type appended. Changing the type through setDefaultNoteType therefore
 * switches which version numbers, last notebook and license the getters see. The prepared flag
 * also follows the type, through one fixed key per known type. The password is stored only as
 * StringCipher output and decrypted on read, and initDefaults writes the first-run values and the
 * flag that isInitialed reads.
 */
package com.bradedex.voltmemomobile.tool;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.voltmemomobile.tool.misc.StringCipher;

import java.util.Locale;
import java.util.UUID;

public class AppSettings {
    /**
     * Keys into the default preferences; those used with getDefaultNoteType appended form one
     * stored value per note type, so vocListVersion with type "fr" is stored under
     * "vocListVersionfr".
     */
    private static final String KEY_IS_INITIALED = "isInitialed";
    private static final String KEY_LAST_NOTEBOOK = "lastNotebook";
    private static final String KEY_VOC_LIST_VERSION = "vocListVersion";
    private static final String KEY_IMG_LIST_VERSION = "imgListVersion";
    private static final String KEY_EN_PREPARED = "en_PreparedTag";
    private static final String KEY_FR_PREPARED = "fr_PreparedTag";
    private static final String KEY_JPN_PREPARED = "jpn_PreparedTag";
    private static final String KEY_RUS_PREPARED = "rus_PreparedTag";
    private static final String KEY_DE_PREPARED = "de_PreparedTag";
    private static final String KEY_DEFAULT_NOTE_TYPE = "defaultNoteTypeTag";
    private static final String KEY_IDENTIFY_MKEY = "identifyMkeyTag";
    private static final String KEY_LICENSE = "licenseTag";
    private static final String KEY_LICENSE_EMAIL = "licenseEmailTag";
    private static final String KEY_RECITE_RECALL_TIME = "reciteRecallTimeTag";
    private static final String KEY_RECITE_READ_TIME = "reciteReadTimeTag";
    private static final String KEY_LOOP_INTERVAL = "loopIntervalTag";
    private static final String KEY_SHOW_IMAGE = "showImageTag";
    private static final String KEY_RECITE_TUTOR_SHOWED = "reciteTutorShowedTag";
    private static final String KEY_LIST_HINT_SHOWED = "listHintShowedTag";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_PASSWORD = "user_password";
    /**
     * Passed to StringCipher both when setCredentials encrypts and when getPassword decrypts, so
     * both must see the same value for a stored password to read back.
     */
    private static final String PASSWORD_SEED = "PASSWORD_SEED_PLACEHOLDER";

    /**
     * Returns the decrypted stored password, or an empty string when nothing is stored or
     * decryption throws; the exception is only printed.
     */
    public static String getPassword() {
        String encrypted = getPrefs().getString(KEY_USER_PASSWORD, "");
        if (encrypted.length() > 0) {
            try {
                return StringCipher.decrypt(PASSWORD_SEED, encrypted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static int getDefaultVersion() {
        return 0;
    }

    /**
     * Every preference access in this class goes through here, fetching the preferences again on
     * each call rather than keeping an instance.
     */
    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(CiDaoApplication.getAppContext());
    }

    /**
     * Blanks both values instead of removing the keys; since getPassword and readStoredEmail
     * default to an empty string, a cleared value reads the same as one never set.
     */
    public static void clearCredentials() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_USER_EMAIL, "");
        editor.putString(KEY_USER_PASSWORD, "");
        editor.commit();
    }

    public static void setDefaultNoteType(String type) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_DEFAULT_NOTE_TYPE, type);
        editor.commit();
    }

    public static void setShowImage(boolean show) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(KEY_SHOW_IMAGE, show);
        editor.commit();
    }

    public static void setImgListVersion(int version) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Stored per note type, so each type keeps its own image list version and reads 0 until
        // set.
        editor.putInt(KEY_IMG_LIST_VERSION + getDefaultNoteType(), version);
        editor.commit();
    }

    public static void setInitialed(boolean isInitialed) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(KEY_IS_INITIALED, isInitialed);
        editor.commit();
    }

    /**
     * Writes the flag under the fixed key of the current default note type; for a type other than
     * en, fr, jpn, rus or de no flag is put, though the commit still runs.
     */
    public static void setPrepared(boolean prepared) {
        String type = getDefaultNoteType();
        SharedPreferences.Editor editor = getPrefs().edit();
        if (type.equals("en")) {
            editor.putBoolean(KEY_EN_PREPARED, prepared);
        } else if (type.equals("fr")) {
            editor.putBoolean(KEY_FR_PREPARED, prepared);
        } else if (type.equals("jpn")) {
            editor.putBoolean(KEY_JPN_PREPARED, prepared);
        } else if (type.equals("rus")) {
            editor.putBoolean(KEY_RUS_PREPARED, prepared);
        } else if (type.equals("de")) {
            editor.putBoolean(KEY_DE_PREPARED, prepared);
        } else {
            new StringBuilder().append("Error getDefaultNoteType: ").append(type);
        }
        editor.commit();
    }

    public static void setLastNotebook(String name) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Per note type, so switching type gives back that type's own last notebook.
        editor.putString(KEY_LAST_NOTEBOOK + getDefaultNoteType(), name);
        editor.commit();
    }

    public static void setLicense(String license) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Keyed by the current note type; setLicenseFor writes the same keys with an explicit
        // type.
        editor.putString(KEY_LICENSE + getDefaultNoteType(), license);
        editor.commit();
    }

    public static void setListHintShowed(boolean showed) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(KEY_LIST_HINT_SHOWED, showed);
        editor.commit();
    }

    public static void setLoopInterval(int interval) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(KEY_LOOP_INTERVAL, interval);
        editor.commit();
    }

    /**
     * Same key scheme as setLicense with the type given, so setLicenseFor("de", x) writes what
     * getLicense returns while the default type is "de".
     */
    public static void setLicenseFor(String nbType, String license) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_LICENSE + nbType, license);
        editor.commit();
    }

    public static void setReciteReadTime(int readTime) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(KEY_RECITE_READ_TIME, readTime);
        editor.commit();
    }

    public static void setReciteRecallTime(int recallTime) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(KEY_RECITE_RECALL_TIME, recallTime);
        editor.commit();
    }

    public static void setReciteTutorShowed(boolean showed) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(KEY_RECITE_TUTOR_SHOWED, showed);
        editor.commit();
    }

    public static void setVocListVersion(int version) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(KEY_VOC_LIST_VERSION + getDefaultNoteType(), version);
        editor.commit();
    }

    /**
     * The password is encrypted before anything is put into the editor, so if encryption throws
     * neither the email nor the password is written and the earlier values stay.
     */
    public static void setCredentials(String email, String password) {
        try {
            SharedPreferences.Editor editor = getPrefs().edit();
            String encrypted = StringCipher.encrypt(PASSWORD_SEED, password);
            editor.putString(KEY_USER_EMAIL, email);
            editor.putString(KEY_USER_PASSWORD, encrypted);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads versionName of this package from the package manager; if the lookup throws
     * NameNotFoundException a fixed string is returned instead.
     */
    public static String getAppVersion() {
        try {
            return CiDaoApplication.getAppContext().getPackageManager().getPackageInfo(CiDaoApplication.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0.352";
        }
    }

    /**
     * Falls back to "jpn" when no type has been saved, while initDefaults saves "en"; every
     * per-type key, getLangCode, setPrepared and isPrepared depend on this value.
     */
    public static String getDefaultNoteType() {
        return getPrefs().getString(KEY_DEFAULT_NOTE_TYPE, "jpn");
    }

    /**
     * Maps the note type to a numeric code: en 1, fr 2, jpn 3, de 4, rus 5, and any other saved
     * type also gives 1.
     */
    public static int getLangCode() {
        String defaultNoteType = getDefaultNoteType();
        if (defaultNoteType.equals("en")) {
            return 1;
        }
        if (defaultNoteType.equals("fr")) {
            return 2;
        }
        if (defaultNoteType.equals("jpn")) {
            return 3;
        }
        if (defaultNoteType.equals("rus")) {
            return 5;
        }
        return defaultNoteType.equals("de") ? 4 : 1;
    }

    public static boolean isShowImage() {
        return getPrefs().getBoolean(KEY_SHOW_IMAGE, true);
    }

    public static int getImgListVersion() {
        return getPrefs().getInt(KEY_IMG_LIST_VERSION + getDefaultNoteType(), 0);
    }

    public static String getLastNotebook() {
        return getPrefs().getString(KEY_LAST_NOTEBOOK + getDefaultNoteType(), "");
    }

    public static String getLicense() {
        // Returns "invalid-license" when nothing has been stored for the current note type.
        return getPrefs().getString(KEY_LICENSE + getDefaultNoteType(), "invalid-license");
    }

    public static String getEmail() {
        return readStoredEmail();
    }

    public static int getLoopInterval() {
        // The defaults of 400 here, 30 for read time and 80 for recall time are the same values
        // initDefaults writes, so readings are unchanged before and after it runs.
        return getPrefs().getInt(KEY_LOOP_INTERVAL, 400);
    }

    public static String getLicenseFor(String nbType) {
        return getPrefs().getString(KEY_LICENSE + nbType, "invalid-license");
    }

    public static int getReciteReadTime() {
        return getPrefs().getInt(KEY_RECITE_READ_TIME, 30);
    }

    public static int getReciteRecallTime() {
        return getPrefs().getInt(KEY_RECITE_RECALL_TIME, 80);
    }

    public static int getVocListVersion() {
        return getPrefs().getInt(KEY_VOC_LIST_VERSION + getDefaultNoteType(), 0);
    }

    /**
     * Each call stores "Android-" plus a new random UUID, replacing any earlier key, so running
     * initDefaults again gives a different mkey.
     */
    private static void generateMkey() {
        String mkey = "Android-" + UUID.randomUUID();
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_IDENTIFY_MKEY, mkey);
        editor.commit();
    }

    /**
     * Saves "en" as note type, marks settings as initialised and creates the mkey; only the note
     * type changes what later per-type reads and writes use.
     */
    public static void initDefaults() {
        setDefaultNoteType("en");
        setInitialed(true);
        generateMkey();
        setReciteReadTime(30);
        setReciteRecallTime(80);
        setLoopInterval(400);
    }

    public static String getLocaleCode() {
        return "chs";
    }

    public static boolean isInitialed() {
        return getPrefs().getBoolean(KEY_IS_INITIALED, false);
    }

    public static boolean isListHintShowed() {
        return getPrefs().getBoolean(KEY_LIST_HINT_SHOWED, false);
    }

    /**
     * Mirrors setPrepared's key choice; a type outside the five known ones reads as not prepared.
     */
    public static boolean isPrepared() {
        String type = getDefaultNoteType();
        if (type.equals("en")) {
            return getPrefs().getBoolean(KEY_EN_PREPARED, false);
        }
        if (type.equals("fr")) {
            return getPrefs().getBoolean(KEY_FR_PREPARED, false);
        }
        if (type.equals("jpn")) {
            return getPrefs().getBoolean(KEY_JPN_PREPARED, false);
        }
        if (type.equals("rus")) {
            return getPrefs().getBoolean(KEY_RUS_PREPARED, false);
        }
        if (type.equals("de")) {
            return getPrefs().getBoolean(KEY_DE_PREPARED, false);
        }
        new StringBuilder().append("Error nbType: ").append(type);
        return false;
    }

    public static boolean isReciteTutorShowed() {
        return getPrefs().getBoolean(KEY_RECITE_TUTOR_SHOWED, false);
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Gives "Error-Mkey" until generateMkey has stored a key.
     */
    public static String getMkey() {
        return getPrefs().getString(KEY_IDENTIFY_MKEY, "Error-Mkey");
    }

    /**
     * Accepts exactly the five note types that setPrepared and isPrepared handle; a null argument
     * throws NullPointerException from the first equals call.
     */
    public static boolean isSupportedLanguage(String lang) {
        return lang.equals("en") || lang.equals("fr") || lang.equals("jpn") || lang.equals("rus") || lang.equals("de");
    }

    public static String getDeviceInfo() {
        // Fills the build codename first and the release string second.
        return String.format("Android %s, %s", Build.VERSION.CODENAME, Build.VERSION.RELEASE);
    }

    public static String getPlatform() {
        return "android";
    }

    /**
     * Empty string when no email is stored or after clearCredentials; getEmail returns this same
     * value.
     */
    public static String readStoredEmail() {
        return getPrefs().getString(KEY_USER_EMAIL, "");
    }
}
