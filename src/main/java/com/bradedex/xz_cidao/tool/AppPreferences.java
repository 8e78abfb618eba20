/*
 * Stores the app's settings and each user's progress as key/value entries in the default
 * SharedPreferences, using static getter/setter pairs that build a key, read it with a default, or
 * write it through an editor. Most keys begin with getUserTag(), which is "X0" until setUserTag is
 * called, so changing the tag points every such getter at another user's entries; keys without
 * that prefix are shared by everyone on the device. Some entries carry their own validity check:
 * cached paths and the data-ensured marker are tied to the app version, step and voice-eval
 * entries to a stored quest day, and free speed-up counts to today's date. Integer lists are saved
 * as comma-joined text, and server addresses are rebuilt on the single host setting by toHostUrl.
 * The key strings are the stored format, so renaming one leaves values already saved under the old
 * name unread.
 */
package com.bradedex.xz_cidao.tool;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.voltmemomobile.tool.misc.StringCipher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONArray;

public class AppPreferences {

	/**
	 * Both setOfflineUserPassword and getOfflineUserPassword pass this same constant as the first
	 * argument to StringCipher, so the writer and the reader must keep using the same value.
	 */
	private static final String passwordSeed = "OFFLINE_PASSWORD_SEED";

	private static final String offlineUserPasswordKey = "offline_user_password";

	/**
	 * Every accessor in this class goes through here, so each call looks up the default preference
	 * file from the application context. Android hands back the same cached instance per file, so
	 * repeated lookups are cheap and all accessors see one shared in-memory map.
	 */
	private static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(CiDaoApplication.getAppContext());
	}

	public static int getZeroInt() {
		return 0;
	}

	public static boolean isDisabledFlag() {
		return false;
	}

	public static boolean isDisabledFeature() {
		return false;
	}

	public static boolean isFeatureEnabled() {
		return true;
	}

	public static String getZeroText() {
		return String.format("%d", 0);
	}

	public static String getSystemLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getOsVersion() {
		// Builds the text from the platform build constants, for example "Android REL, 13" on a
		// release build whose version string is 13.
		return String.format("Android %s, %s", Build.VERSION.CODENAME, Build.VERSION.RELEASE);
	}

	private static final String userTag = "userTag";

	/**
	 * Changing the tag changes the prefix of every user-scoped key below, so it must be set before
	 * reading or writing another user's entries. It uses commit, so the new tag is on disk before
	 * any later getter builds a key from it.
	 */
	public static void setUserTag(String tag) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(userTag, tag);
		editor.commit();
	}

	public static String getUserTag() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		// "X0" is the prefix used until a tag is stored. It is not numeric, so getUserIdNumber
		// throws NumberFormatException while this default is in effect.
		return prefs.getString(userTag, "X0");
	}

	private static final String userIdKey = "userIDTag";

	private static final String userPhoneKey = "userPhoneTag";

	public static void setUserPhone(String userPhone) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(userPhoneKey, userPhone);
		editor.commit();
	}

	public static String getUserPhone() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(userPhoneKey, "");
	}

	private static final String userEmailKey = "userEmailTag";

	public static void setUserEmail(String userEmail) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(userEmailKey, userEmail);
		editor.commit();
	}

	public static String getUserEmail() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(userEmailKey, "");
	}

	private static final String userAgreementKey = "userAgreementTag";

	public static boolean isUserAgreement() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(userAgreementKey, false);
	}

	public static void setUserAgreement(boolean userAgreement) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(userAgreementKey, userAgreement);
		editor.commit();
	}


	private static final String validCachedVdataUrlKey = "validCachedVdataUrlTag";

	private static final String validCachedVersionVdataUrlKey = "validCachedVersionVdataUrlTag";

	/**
	 * Writes two entries under the same prefix, the path and the app version at save time. For
	 * example, tag "1500" and index 2 give the keys "15002validCachedVdataUrlTag" and
	 * "15002validCachedVersionVdataUrlTag". Both puts go into one commit, so they are written
	 * together.
	 */
	public static void setValidCachedVdataUrl(int cacheUrlIdx,
			String cacheUrlPath) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String cacheIdxText = String.format("%d", cacheUrlIdx);
		String currenAppVersion = getAppVersionName();
		editor.putString(
				AppPreferences.getUserTag() + cacheIdxText
						+ validCachedVdataUrlKey, cacheUrlPath);
		editor.putString(
				AppPreferences.getUserTag() + cacheIdxText
						+ validCachedVersionVdataUrlKey, currenAppVersion);
		editor.commit();
	}

	public static String getValidCachedVdataUrl(int cacheUrlIdx) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String cacheIdxText = String.format("%d", cacheUrlIdx);
		String cacheUrlPath = prefs.getString(
				AppPreferences.getUserTag() + cacheIdxText
						+ validCachedVdataUrlKey, "");
		String cacheUrlVersion = prefs.getString(
				AppPreferences.getUserTag() + cacheIdxText
						+ validCachedVersionVdataUrlKey, "");
		String currenAppVersion = getAppVersionName();
		// An entry saved under an older app version reads as "", as if nothing were cached. For
		// example, a path saved at "2.3.0" and read at "2.3.1" gives "". A missing version entry
		// also gives "", because the stored default "" will not equal any version name.
		if (!currenAppVersion.equals(cacheUrlVersion))
			return "";
		return cacheUrlPath;
	}


	private static final String userDataInitialedKey = "userDataInitialed";

	public static void setUserDataInitialed(boolean userDataInitialed) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getUserTag() + userDataInitialedKey, userDataInitialed);
		editor.commit();
	}

	/**
	 * Writes the flag under a prefix the caller chooses instead of the current tag, so a caller
	 * can set it for a user other than the one getUserTag names right now. isUserDataInitialed
	 * still reads only under the current tag.
	 */
	public static void setUserDataInitialedWithPrefix(boolean userDataInitialed,
			String prefix) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(prefix + userDataInitialedKey, userDataInitialed);
		editor.commit();
	}

	public static boolean isUserDataInitialed() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(getUserTag() + userDataInitialedKey, false);
	}


	private static final String userGenderKey = "userGenderTag";

	public static void setUserGender(int userGender) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + userGenderKey, userGender);
		editor.commit();
	}

	public static int getUserGender() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		// With no stored value the gender reads as 1, not 0. Callers that test for a missing value
		// cannot tell it apart from a stored 1.
		return prefs.getInt(getUserTag() + userGenderKey, 1);
	}


	private static final String lastUserEmailKey = "lastUserEmailTag";

	public static void setLastUserEmail(String lastUserEmail) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(lastUserEmailKey, lastUserEmail);
		editor.commit();
	}

	public static String getLastUserEmail() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(lastUserEmailKey, "");
	}

	/**
	 * 存储上次使用的笔记本名字
	 */
	private static final String lastNotebookNameKey = "lastNotebookNameTag";

	public static void setLastNotebookName(String lastNotebookName) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(getUserTag() + lastNotebookNameKey, lastNotebookName);
		editor.commit();
	}

	public static String getLastNotebookName() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(getUserTag() + lastNotebookNameKey, "");
	}

	/**
	 * Same entry as setLastNotebookName but under an explicit prefix. getLastNotebookName reads it
	 * only when that prefix equals the current tag.
	 */
	public static void setLastNotebookNameWithPrefix(String lastNotebookName,
			String prefix) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prefix + lastNotebookNameKey, lastNotebookName);
		editor.commit();
	}

	/**
	 * Runs three setters in order, each with its own commit. generateIdentifyMkey makes a fresh
	 * random key on every call, so calling initDefaults again replaces the identify key that was
	 * stored before.
	 */
	public static void initDefaults() {
		AppPreferences.setDefaultNoteType("jpn");
		AppPreferences.setInitialed(true);
		AppPreferences.generateIdentifyMkey();
	}

	private static final String defaultNoteTypeKey = "defaultNoteTypeTag";

	public static void setDefaultNoteType(String defaultNoteType) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(defaultNoteTypeKey, defaultNoteType);
		editor.commit();
	}

	public static String getDefaultNoteType() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		// The fallback "jpn" matches what initDefaults writes, so the result is the same before
		// and after initialisation unless another value was set.
		return prefs.getString(defaultNoteTypeKey, "jpn");
	}


	private static final String customItemsKey = "customItemsTag";

	public static void setCustomItems(String customItems) {
		String userTag = AppPreferences.getUserTag();
		String key = userTag + customItemsKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, customItems);
		editor.commit();
	}

	public static String getCustomItems() {
		String userTag = AppPreferences.getUserTag();
		String key = userTag + customItemsKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(key, "");
	}


	private static final String questValueKey = "questValueTag";

	/**
	 * Gives the per-quest tail that all the questValue keys share. For example, quest 7 gives
	 * "_quest_value_7", so tag "1500" and the day field form
	 * "1500questValueQuestDayTag_quest_value_7".
	 */
	public static String questValueSuffix(int questId) {
		return String.format("_quest_value_%d", questId);
	}

	private static final String questValueQuestDayKey = "questValueQuestDayTag";

	/**
	 * This setter and the other questValue setters use apply. The in-memory map changes at once,
	 * so the matching getter sees the value right away, while the disk write finishes in the
	 * background. Every getter in this group falls back to 0.
	 */
	public static void setQuestValueQuestDay(int questId, int questDay) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppPreferences.getUserTag() + questValueQuestDayKey
				+ questValueSuffix(questId), questDay);
		editor.apply();
	}

	public static int getQuestValueQuestDay(int questId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(AppPreferences.getUserTag() + questValueQuestDayKey
				+ questValueSuffix(questId), 0);
	}

	private static final String questValueQuestOpenTimeKey = "questValueQuestOpenTimeTag";

	public static void setQuestValueQuestOpenTime(int questId, int openTime) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppPreferences.getUserTag() + questValueQuestOpenTimeKey
				+ questValueSuffix(questId), openTime);
		editor.apply();
	}

	public static int getQuestValueQuestOpenTime(int questId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(AppPreferences.getUserTag() + questValueQuestOpenTimeKey
				+ questValueSuffix(questId), 0);
	}

	private static final String questValueQuestStartTimeKey = "questValueQuestStartTimeTag";

	public static void setQuestValueQuestStartTime(int questId, int questTime) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppPreferences.getUserTag()
				+ questValueQuestStartTimeKey + questValueSuffix(questId),
				questTime);
		editor.apply();
	}

	public static int getQuestValueQuestStartTime(int questId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(AppPreferences.getUserTag()
				+ questValueQuestStartTimeKey + questValueSuffix(questId), 0);
	}

	private static final String questValueQuestGainPointKey = "questValueQuestGainPointTag";

	public static void setQuestValueQuestGainPoint(int questId, int questTime) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppPreferences.getUserTag()
				+ questValueQuestGainPointKey + questValueSuffix(questId),
				questTime);
		editor.apply();
	}

	public static int getQuestValueQuestGainPoint(int questId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(AppPreferences.getUserTag()
				+ questValueQuestGainPointKey + questValueSuffix(questId), 0);
	}

	private static final String questValueQuestDeadlineTimeKey = "questValueQuestDeadlineTimeTag";

	public static void setQuestValueQuestDeadlineTime(int questId, int questTime) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppPreferences.getUserTag()
				+ questValueQuestDeadlineTimeKey + questValueSuffix(questId),
				questTime);
		editor.apply();
	}

	public static int getQuestValueQuestDeadlineTime(int questId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(AppPreferences.getUserTag()
				+ questValueQuestDeadlineTimeKey + questValueSuffix(questId), 0);
	}

	private static final String questValueQuestVersionCodeKey = "questValueQuestVersionCodeTag";

	public static void setQuestValueQuestVersionCode(int questId,
			int questTime) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppPreferences.getUserTag()
				+ questValueQuestVersionCodeKey + questValueSuffix(questId),
				questTime);
		editor.apply();
	}

	public static int getQuestValueQuestVersionCode(int questId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(AppPreferences.getUserTag()
				+ questValueQuestVersionCodeKey + questValueSuffix(questId), 0);
	}

	private static final String alarmHourKey = "alarmHourTag";

	private static final String alarmMinKey = "alarmMinTag";

	public static void setAlarmHour(int alarmHour) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppPreferences.getUserTag() + alarmHourKey, alarmHour);
		editor.commit();
	}

	/**
	 * Hour and minute are stored as two separate per-user keys and each defaults to 0. A user who
	 * never set an alarm therefore reads 0:00.
	 */
	public static int getAlarmHour() {
		String key = AppPreferences.getUserTag() + alarmHourKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(key, 0);
	}

	public static void setAlarmMin(int alarmMin) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppPreferences.getUserTag() + alarmMinKey, alarmMin);
		editor.commit();
	}

	public static int getAlarmMin() {
		String key = AppPreferences.getUserTag() + alarmMinKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(key, 0);
	}

	private static final String shareKey = "shareTag";

	private static final String smallCardPushedKey = "smallCardPushedTag";

	private static final String smallCardTriggeredKey = "smallCardTriggeredTag";

	public static void setShare(String share) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AppPreferences.getUserTag() + shareKey, share);
		editor.commit();
	}

	public static String getShare() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String userTag = AppPreferences.getUserTag();
		return prefs.getString(userTag + shareKey, "");
	}

	/**
	 * The summary id is appended to the per-user key with no separator, so each id gets its own
	 * flag. For example, tag "1500" and id "a9" give "1500smallCardPushedTaga9". Unknown ids read
	 * false.
	 */
	public static void setSmallCardPushed(boolean pushed,
			String classStepSummaryId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(AppPreferences.getUserTag() + smallCardPushedKey
				+ classStepSummaryId, pushed);
		editor.commit();
	}

	public static boolean isSmallCardPushed(String classStepSummaryId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String userTag = AppPreferences.getUserTag();
		return prefs.getBoolean(userTag + smallCardPushedKey
				+ classStepSummaryId, false);
	}

	public static void setSmallCardTriggered(boolean triggered,
									   String classStepSummaryId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(AppPreferences.getUserTag() + smallCardTriggeredKey
				+ classStepSummaryId, triggered);
		editor.commit();
	}

	public static boolean isSmallCardTriggered(String classStepSummaryId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String userTag = AppPreferences.getUserTag();
		return prefs.getBoolean(userTag + smallCardTriggeredKey
				+ classStepSummaryId, false);
	}



	private static final String reviewKey = "reviewTag";

	public static void setReview(String review) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AppPreferences.getUserTag() + reviewKey, review);
		editor.commit();
	}

	public static String getReview() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String userTag = AppPreferences.getUserTag();
		return prefs.getString(userTag + reviewKey, "");
	}

	private static final String writingShareKey = "writingShareTag";

	public static void setWritingShare(String writingShare) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AppPreferences.getUserTag() + writingShareKey,
				writingShare);
		editor.commit();
	}

	public static String getWritingShare() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String userTag = AppPreferences.getUserTag();
		return prefs.getString(userTag + writingShareKey, "");
	}

	private static final String dailyReviewKey = "dailyReviewTag";

	public static void setDailyReview(String dailyReview) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AppPreferences.getUserTag() + dailyReviewKey,
				dailyReview);
		editor.commit();
	}

	public static String getDailyReview() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String userTag = AppPreferences.getUserTag();
		return prefs.getString(userTag + dailyReviewKey, "");
	}

	private static final String dailyTapKey = "dailyTapTag";

	public static void setDailyTap(String dailyTap) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AppPreferences.getUserTag() + dailyTapKey, dailyTap);
		editor.commit();
	}

	public static String getDailyTap() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String userTag = AppPreferences.getUserTag();
		return prefs.getString(userTag + dailyTapKey, "");
	}

	private static final String dailyKeepPromiseKey = "dailyKeepPromiseTag";

	public static void setDailyKeepPromise(String dailyKeepPromise) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AppPreferences.getUserTag() + dailyKeepPromiseKey,
				dailyKeepPromise);
		editor.commit();
	}

	public static String getDailyKeepPromise() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String userTag = AppPreferences.getUserTag();
		return prefs.getString(userTag + dailyKeepPromiseKey, "");
	}

	private static final String dailyBranchMissionKey = "dailyBranchMissionTag";

	public static void setDailyBranchMission(String dailyBranchMission) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AppPreferences.getUserTag() + dailyBranchMissionKey,
				dailyBranchMission);
		editor.commit();
	}

	public static String getDailyBranchMission() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String userTag = AppPreferences.getUserTag();
		return prefs.getString(userTag + dailyBranchMissionKey, "");
	}

	private static final String keyboardEnableKey = "keyboardEnableTag";

	public static void setKeyboardEnable(boolean keyboardEnable) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(AppPreferences.getUserTag() + keyboardEnableKey,
				keyboardEnable);
		editor.commit();
	}

	public static boolean isKeyboardEnable() {
		return getPrefs().getBoolean(getUserTag() + keyboardEnableKey, false);
	}


	private static final String captureKeyboardEnableKey = "captureKeyboardEnableTag";

	private static final String lastKeyboardTypeKey = "lastKeyboardTypeTag";

	public static void setCaptureKeyboardEnable(boolean captureKeyboardEnable) {
		String key = getUserTag() + captureKeyboardEnableKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, captureKeyboardEnable);
		editor.commit();
	}

	public static boolean isCaptureKeyboardEnabled() {
		String key = getUserTag() + captureKeyboardEnableKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(key, false);
	}

	/**
	 * Stores the keyboard type as an int under the key "lastKeyboardType". The boolean pair
	 * further down uses "lastKeyboardTypeTag", so the two never overwrite each other. Reads
	 * default to 0.
	 */
	public static void setLastKeyboardType(int lastKeyboardType) {
		String key = getUserTag() + lastKeyboardTypeLegacyKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, lastKeyboardType);
		editor.apply();
	}

	public static int getLastKeyboardType() {
		String key = getUserTag() + lastKeyboardTypeLegacyKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(key, 0);
	}

	/**
	 * The field is declared below its first use. That compiles because it is a static final String
	 * with a constant value.
	 */
	private static final String lastKeyboardTypeLegacyKey = "lastKeyboardType";

	/**
	 * Boolean companion to setLastKeyboardType, written with apply under lastKeyboardTypeKey, a
	 * different key from the int type.
	 */
	public static void setLastKeyboardTypeFlag(boolean flag) {
		String key = getUserTag() + lastKeyboardTypeKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, flag);
		editor.apply();
	}

	public static boolean isLastKeyboardType() {
		String key = getUserTag() + lastKeyboardTypeKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(key, false);
	}


	public static final String questTalkGroupKey = "questTalkGroupTag";

	/**
	 * Stores the group and the current time in milliseconds in one string joined by ";", for
	 * example "g1;123456". Both getters below split that string again, so a group name that
	 * contains ";" will not read back.
	 */
	public static void addQuestTalkGroup(String questTalkGroup) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String questTalkGroupValue = String.format("%s;%s", questTalkGroup,
				System.currentTimeMillis());
		editor.putString(AppPreferences.getUserTag() + questTalkGroupKey,
				questTalkGroupValue);
		editor.commit();
	}

	public static String getQuestTalkGroup() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String userTag = AppPreferences.getUserTag();
		String questTalkGroupRawValue = prefs.getString(userTag
				+ questTalkGroupKey, "");
		if (TextUtils.isEmpty(questTalkGroupRawValue))
			return "";
		// Only a value with exactly two parts counts. A group with its own ";" gives three or more
		// parts and reads as "". An empty group, as in ";123456", splits into two parts and
		// returns "".
		String questTalkGroupSplit[] = questTalkGroupRawValue.split(";");
		if (questTalkGroupSplit.length != 2)
			return "";
		return questTalkGroupSplit[0];
	}

	public static long getQuestTalkGroupTime() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String userTag = AppPreferences.getUserTag();
		String questTalkGroupRawValue = prefs.getString(userTag
				+ questTalkGroupKey, "");
		if (TextUtils.isEmpty(questTalkGroupRawValue))
			return 0;
		String questTalkGroupSplit[] = questTalkGroupRawValue.split(";");
		if (questTalkGroupSplit.length != 2)
			return 0;
		// Applies the same two-part rule, then parses the second part. A part that does not parse
		// as a long yields 0 instead of throwing, so 0 stands for both "never set" and "corrupt".
		long questTalkGroupTime = 0;
		try {
			questTalkGroupTime = Long.valueOf(questTalkGroupSplit[1]);
		} catch (NumberFormatException e) {
			questTalkGroupTime = 0;
		}
		return questTalkGroupTime;
	}


	private static final String remindLearnKey = "remindLearnTag";

	public static void setRemindLearn(boolean remindLearn) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(remindLearnKey, remindLearn);
		editor.commit();
	}

	public static boolean isRemindLearn() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(remindLearnKey, false);
	}
	private static final String handWritingWordPositionKey = "handWritingWordPositionTag";

	/**
	 * The word is appended straight to the per-user key, so each word keeps its own position. A
	 * word never set reads 0. removeHandWritingWordPosition deletes the entry, after which it
	 * reads 0 again.
	 */
	public static void setHandWritingWordPosition(String userWord,
			int position) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + handWritingWordPositionKey + userWord,
				position);
		editor.commit();
	}

	public static int getHandWritingWordPosition(String userWord) {
		SharedPreferences prefs = getPrefs();
		return prefs.getInt(getUserTag() + handWritingWordPositionKey
				+ userWord, 0);
	}

	public static void removeHandWritingWordPosition(String userWord) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(getUserTag() + handWritingWordPositionKey + userWord);
		editor.commit();
	}


	private static final String needDataRepairKey = "needDataRepairTag";

	public static void setNeedDataRepair(boolean needDataRepair) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(needDataRepairKey, needDataRepair);
		editor.commit();
	}

	public static boolean isNeedDataRepair() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(needDataRepairKey, false);
	}

	private static final String versionDataEnsuredKey = "versionDataEnsuredTag";

	/**
	 * The marker is the version name and code joined by "-", for example "2.3.1-57". Passing false
	 * stores "" instead of removing the key, which isVersionDataEnsured then treats as not
	 * ensured.
	 */
	public static void setVersionDataEnsured(boolean versionDataEnsured) {
		String currentVersionText = getAppVersionName() + "-"
				+ String.format("%d", getAppVersionCode());
		if (versionDataEnsured) {
			SharedPreferences prefs = AppPreferences.getPrefs();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(versionDataEnsuredKey, currentVersionText);
			editor.commit();
		} else {
			SharedPreferences prefs = AppPreferences.getPrefs();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(versionDataEnsuredKey, "");
			editor.commit();
		}
	}

	public static boolean isVersionDataEnsured() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String currentVersionText = getAppVersionName() + "-"
				+ String.format("%d", getAppVersionCode());
		String savedVersionDataEnsured = prefs.getString(
				versionDataEnsuredKey, "");
		// True only when the stored marker equals the marker built for the running build. After an
		// update, for example from "2.3.1-57" to "2.3.2-58", this returns false until
		// setVersionDataEnsured(true) runs again.
		return savedVersionDataEnsured.equals(currentVersionText);
	}

	/**
	 * Returns the raw marker, which is "" when unset or cleared, without comparing it to the
	 * running version.
	 */
	public static String getVersionDataEnsured() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(versionDataEnsuredKey, "");
	}


	private static final String dataEnsuredKey = "dataEnsuredTag";

	public static void setDataEnsured(boolean dataEnsured) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(dataEnsuredKey, dataEnsured);
		editor.commit();
	}

	public static boolean isDataEnsured() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(dataEnsuredKey, false);
	}


	/**
	 * Device-wide flag with no user prefix. initDefaults sets it to true, and it defaults to false
	 * on a fresh install.
	 */
	private static final String initialedKey = "isInitialed";

	public static boolean isInitialed() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(initialedKey, false);
	}

	public static void setInitialed(boolean initialed) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(initialedKey, initialed);
		editor.commit();
	}

	private static final String enterChallengeKey = "enterChallengeTag";

	public static boolean isEnterChallenge() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String keyName = getUserTag() + enterChallengeKey;
		return prefs.getBoolean(keyName, false);
	}

	public static void setEnterChallenge(boolean enterChallenge) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String keyName = getUserTag() + enterChallengeKey;
		editor.putBoolean(keyName, enterChallenge);
		editor.commit();
	}


	private static final String questionnaireUserDataKey = "questionnaireUserDataTag";

	/**
	 * The caller's key is joined with "-", for example tag "1500" and key "q3" give
	 * "1500questionnaireUserDataTag-q3". It is written with apply, and missing entries read as "".
	 */
	public static void setQuestionnaireUserData(String key, String userData) {
		String settingsKey = getUserTag() + questionnaireUserDataKey + "-"
				+ key;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(settingsKey, userData);
		editor.apply();
	}

	public static String getQuestionnaireUserData(String key) {
		String settingsKey = getUserTag() + questionnaireUserDataKey + "-"
				+ key;
		SharedPreferences prefs = AppPreferences.getPrefs();
		String result = prefs.getString(settingsKey, "");
		return result;
	}


	private static final String classApplyResultDataKey = "classApplyResultDataTag";

	/**
	 * Same layout as the questionnaire entries, keyed by the class apply id after a "-". It uses
	 * apply, and a missing entry reads as "".
	 */
	public static void setClassApplyResultData(String classApplyId,
			String classApplyResultData) {
		String settingsKey = getUserTag() + classApplyResultDataKey + "-"
				+ classApplyId;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(settingsKey, classApplyResultData);
		editor.apply();
	}

	public static String getClassApplyResultData(String classApplyId) {
		String settingsKey = getUserTag() + classApplyResultDataKey + "-"
				+ classApplyId;
		SharedPreferences prefs = AppPreferences.getPrefs();
		String result = prefs.getString(settingsKey, "");
		return result;
	}


	private static final String quizAuthKey = "quizAuthTag";

	public static void setQuizAuth(String quizAuth) {
		String key = getUserTag() + quizAuthKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, quizAuth);
		editor.apply();
	}

	public static String getQuizAuth() {
		String key = getUserTag() + quizAuthKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		String result = prefs.getString(key, "");
		return result;
	}


	/**
	 * Prefix for the named counters below. The full key is tag + "statIntegerKeyTag" + name, so
	 * the names returned by getStatTypeKey each map to their own counter per user.
	 */
	private static final String statIntegerKeyTag = "statIntegerKeyTag";

	public static void resetStatInteger(String key) {
		setStatInteger(key, 0);
	}

	/**
	 * Reads then writes in two calls, each reading the stored value. A counter that was never set
	 * starts at 0, so the first increment stores 1.
	 */
	public static void incrementStatInteger(String key) {
		int originInt = getStatInteger(key);
		setStatInteger(key, originInt + 1);
	}

	public static int getStatInteger(String key) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String queryKey = getUserTag() + statIntegerKeyTag + key;
		int statInteger = prefs.getInt(queryKey, 0);
		return statInteger;
	}

	public static void setStatInteger(String key, int value) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String saveKey = getUserTag() + statIntegerKeyTag + key;
		editor.putInt(saveKey, value);
		editor.commit();
	}

	/**
	 * Turns a type and value into a counter name. Types 0 and 1 use the value, for example (0, 3)
	 * gives "video_play_3". Types 2 to 6 format the local zero instead, so (4, 9) gives
	 * "scene_idx_0". Any other type gives "error_type_" plus the value, for example (7, 5) gives
	 * "error_type_5".
	 */
	public static String getStatTypeKey(int statType, int value) {
		Integer zero = 0;
		switch (statType) {
		case 0:
			return String.format("video_play_%d", value);
		case 1:
			return String.format("pop_video_purchase_%d", value);
		case 2:
			return String.format("learn_finish_exact_counter_%d", zero);
		case 3:
			return String.format("book_id_%d", zero);
		case 4:
			return String.format("scene_idx_%d", zero);
		case 5:
			return String.format("lesson_%d", zero);
		case 6:
			return String.format("challenge_finish_time_%d", zero);
		default:
			return String.format("error_type_%d", value);
		}
	}

	/**
	 * Reads tag + name with no extra segment, the same key that getUserIntByName, setIntByName and
	 * addIntByName use. This is separate from the statIntegerKeyTag counters even for equal names.
	 */
	public static int getIntByName(String name) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String queryKey = getUserTag() + name;
		int statInteger = prefs.getInt(queryKey, 0);
		return statInteger;
	}

	public static int getUserIntByName(String name) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(getUserTag() + name, 0);
	}

	public static void setIntByName(String name, int value) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String saveKey = getUserTag() + name;
		editor.putInt(saveKey, value);
		editor.commit();
	}

	/**
	 * Adds seed to the current value, which is 0 when absent, and commits the sum. For example, a
	 * stored 4 and a seed of -1 leave 3. The int can wrap on overflow like any Java int.
	 */
	public static void addIntByName(int seed, String name) {
		int oi = getIntByName(name);
		int ni = oi + seed;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String saveKey = getUserTag() + name;
		editor.putInt(saveKey, ni);
		editor.commit();
	}

	private static final String stageBossSharedKey = "stageBossSharedTag";

	/**
	 * The key puts the fixed name first and joins four parts with "_", for example
	 * "stageBossSharedTag_1500_3_2" for tag 1500, book 3 and scene 2. The setter only ever writes
	 * true, so nothing here turns the flag back to false.
	 */
	public static boolean isStageBossShared(int bookId, int sceneIdx) {
		String key = String.format("%s_%s_%s_%s", stageBossSharedKey,
				getUserTag(), bookId, sceneIdx);
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(key, false);
	}

	public static void setStageBossShared(int bookId, int sceneIdx) {
		String key = String.format("%s_%s_%s_%s", stageBossSharedKey,
				getUserTag(), bookId, sceneIdx);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, true);
		editor.apply();
	}


	private static final String hintKey = "hintTag";

	public static boolean hasHint(String hint) {
		SharedPreferences prefs = getPrefs();
		String queryKey = getUserTag() + hintKey + hint;
		boolean hasHint = prefs.getBoolean(queryKey, false);
		return hasHint;
	}

	public static void setHint(boolean hasHint, String hint) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String saveKey = getUserTag() + hintKey + hint;
		editor.putBoolean(saveKey, hasHint);
		editor.commit();
	}

	/**
	 * The global hint pair uses hintKey + hint with no user tag, so it is shared by every user.
	 * hasHint and setHint add the tag in front, so the two forms never read each other's entries.
	 */
	public static boolean hasGlobalHint(String hint) {
		SharedPreferences prefs = getPrefs();
		String queryKey = hintKey + hint;
		boolean hasHint = prefs.getBoolean(queryKey, false);
		return hasHint;
	}

	public static void setGlobalHint(boolean hasHint, String hint) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String saveKey = hintKey + hint;
		editor.putBoolean(saveKey, hasHint);
		editor.commit();
	}

	/**
	 * Removes the entry only when it currently reads true. A stored false is left in place, and a
	 * missing entry costs no write.
	 */
	public static void removeReviewHistory(String word) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		if (hasReviewHistory(word)) {
			editor.remove(getUserTag() + reviewHistoryKey + word);
			editor.commit();
		}
	}

	/**
	 * Writes tag + reviewHistoryKey + word. reviewHistoryKey is declared near the end of the
	 * class, which works because it is a compile-time constant.
	 */
	public static void markReviewHistory(String word) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String saveKey = getUserTag() + reviewHistoryKey + word;
		editor.putBoolean(saveKey, true);
		editor.commit();
	}

	public static boolean hasReviewHistory(String word) {
		SharedPreferences prefs = getPrefs();
		String queryKey = getUserTag() + reviewHistoryKey + word;
		boolean hasHint = prefs.getBoolean(queryKey, false);
		return hasHint;
	}

	private static final String containReviewHistoryKey = "containReviewHistoryTag";

	/**
	 * One per-user flag with no word in its key, separate from the per-word review history entries
	 * above it.
	 */
	public static void setContainReviewHistory(
			boolean containReviewHistory) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String saveKey = getUserTag() + containReviewHistoryKey;
		editor.putBoolean(saveKey, containReviewHistory);
		editor.commit();
	}

	public static boolean isContainReviewHistory() {
		SharedPreferences prefs = getPrefs();
		String queryKey = getUserTag() + containReviewHistoryKey;
		boolean containReviewHistory = prefs.getBoolean(queryKey, false);
		return containReviewHistory;
	}

	private static final String presetClassStepKey = "presetClassStepTag";

	/**
	 * The key orders the parts as book, offset, scene, which differs from the parameter order. For
	 * example, (3, 2, 5) writes "...presetClassStepTag3-5-2". Reads must pass the same three
	 * values, or they get "".
	 */
	public static void setPresetClassStep(int bookId, int sceneIndex,
			int classStepOffset, String responseJson) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String saveKey = getUserTag() + presetClassStepKey + bookId + "-"
				+ classStepOffset + "-" + sceneIndex;
		editor.putString(saveKey, responseJson);
		editor.commit();
	}

	public static String getPresetClassStep(int bookId,
			int sceneIndex, int classStepOffset) {
		SharedPreferences prefs = getPrefs();
		String queryKey = getUserTag() + presetClassStepKey + bookId + "-"
				+ classStepOffset + "-" + sceneIndex;
		String stepContent = prefs.getString(queryKey, "");
		return stepContent;
	}

	private static final String doQuestDoneQRCodeUrlKey = "doQuestDoneQRCodeUrlTag";

	/**
	 * Every part is separated by "-", for example "1500doQuestDoneQRCodeUrlTag-7-2-1" for quest 7,
	 * day 2 and step 1, so the ids cannot run into one another.
	 */
	public static void setDoQuestDoneQRCodeUrl(int questId, int dayIndex,
			int stepIndex, String qrCodeUrl) {
		String key = getUserTag() + doQuestDoneQRCodeUrlKey + "-" + questId
				+ "-" + dayIndex + "-" + stepIndex;
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, qrCodeUrl);
		editor.commit();
	}

	public static String getDoQuestDoneQRCodeUrl(int questId, int dayIndex,
			int stepIndex) {
		String key = getUserTag() + doQuestDoneQRCodeUrlKey + "-" + questId
				+ "-" + dayIndex + "-" + stepIndex;
		SharedPreferences prefs = getPrefs();
		return prefs.getString(key, "");
	}

	private static final String offlineDataPopedKey = "offlineDataPopedTag";

	public static void setOfflineDataPoped(boolean offlineDataPoped) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getUserTag() + offlineDataPopedKey, offlineDataPoped);
		editor.commit();
	}

	public static boolean isOfflineDataPoped() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(getUserTag() + offlineDataPopedKey, false);
	}

	private static final String positionAfterPauseKey = "positionAfterPauseTag";

	public static int getPositionAfterPause() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(getUserTag() + positionAfterPauseKey, 0);
	}

	public static void setPositionAfterPause(int positionAfterPause) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + positionAfterPauseKey, positionAfterPause);
		editor.commit();
	}

	public static final String playWordsSettingsIntervalKey = "playWordsSettingsIntervalTag";

	public static void setPlayWordsSettingsInterval(int settingsInterval) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + playWordsSettingsIntervalKey,
				settingsInterval);
		editor.commit();
	}

	public static int getPlayWordsSettingsInterval() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		// -1 is the fallback for both the interval and the repeat count, so callers can tell
		// "never set" from a stored 0.
		return prefs.getInt(getUserTag() + playWordsSettingsIntervalKey,
				-1);
	}

	public static final String playWordsSettingsRepeatKey = "playWordsSettingsRepeatTag";

	public static void setPlayWordsSettingsRepeat(int settingsRepeat) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + playWordsSettingsRepeatKey,
				settingsRepeat);
		editor.commit();
	}

	public static int getPlayWordsSettingsRepeat() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(getUserTag() + playWordsSettingsRepeatKey, -1);
	}

	/**
	 * Writes both values in one editor and one commit, so a reader never sees a new interval with
	 * an old repeat count from this call.
	 */
	public static void setPlayWordsSettings(int settingsInterval,
			int settingsRepeat) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + playWordsSettingsIntervalKey,
				settingsInterval);
		editor.putInt(getUserTag() + playWordsSettingsRepeatKey,
				settingsRepeat);
		editor.commit();
	}


	private static final String localQuestShareStatKey = "localQuestShareStatTag";

	/**
	 * Sorts the caller's list in place with Collections.sort before joining it, so the list passed
	 * in is reordered. For example, [5, 2, 9] is stored as "2,5,9", and an empty list is stored as
	 * "".
	 */
	protected static void saveIntList(
			ArrayList<Integer> unsortedQuestIdList, String saveKey) {
		String preferenceValue = "";
		if (unsortedQuestIdList.size() == 0) {
			preferenceValue = "";
		} else {
			Collections.sort(unsortedQuestIdList);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < unsortedQuestIdList.size(); i++) {
				sb.append(unsortedQuestIdList.get(i));
				sb.append(",");
			}
			preferenceValue = sb.toString();
			// The loop adds a comma after every element, and this removes the last one. The empty
			// case is handled above because removing a character from "" would throw.
			preferenceValue = preferenceValue.substring(0,
					preferenceValue.length() - 1);
		}
		SharedPreferences prefs = AppPreferences.getPrefs();
		prefs.edit().putString(saveKey, preferenceValue).commit();
	}

	public static void setLocalQuestShareStat(int questId,
			ArrayList<Integer> localSummaryIdx) {

		// The key has the form tag-quest-name, for example "1500-7-localQuestShareStatTag". The
		// getter below builds the same format, so the two stay paired.
		String saveKey = String.format("%s-%d-%s", getUserTag(), questId,
				localQuestShareStatKey);
		saveIntList(localSummaryIdx, saveKey);
	}

	/**
	 * StringTokenizer skips empty tokens, so "" gives an empty list and ",3," gives [3]. The
	 * result is sorted again, so a value written by hand in another order still comes back
	 * ascending.
	 */
	protected static ArrayList<Integer> getIntList(String queryKey) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String stringIdList = prefs.getString(queryKey, "");
		StringTokenizer tokenizer = new StringTokenizer(stringIdList, ",");
		ArrayList<Integer> unsortedQuestIdList = new ArrayList<Integer>();
		while (tokenizer.hasMoreTokens()) {
			// A token that is not an integer makes Integer.parseInt throw NumberFormatException,
			// and nothing here catches it.
			unsortedQuestIdList.add((Integer.parseInt(tokenizer.nextToken())));
		}
		Collections.sort(unsortedQuestIdList);
		return unsortedQuestIdList;
	}

	public static ArrayList<Integer> getLocalQuestShareStat(int questId) {
		String queryKey = String.format("%s-%d-%s", getUserTag(), questId,
				localQuestShareStatKey);
		return getIntList(queryKey);
	}

	private static final String todayShareQuestKey = "todayShareQuestTag";

	/**
	 * The count is keyed with the store-quest-day suffix, for example
	 * "1500todayShareQuestTag_store_quest_day_7". Nothing in this pair compares it with a date, so
	 * the stored value stays until it is overwritten.
	 */
	public static int getTodayShareQuest(int questId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(getUserTag() + todayShareQuestKey
				+ getStoreQuestDaySuffix(questId), 0);
	}

	public static void setTodayShareQuest(int questId, int todayShareQuest) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + todayShareQuestKey
				+ getStoreQuestDaySuffix(questId), todayShareQuest);
		editor.commit();
	}

	private static final String basementReviewBaseCollectKey = "basementReviewBaseCollectTag";

	public static void setBasementReviewBaseCollect(boolean baseCollect) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getUserTag() + basementReviewBaseCollectKey,
				baseCollect);
		editor.apply();
	}

	public static boolean isBasementReviewBaseCollect() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String key = getUserTag() + basementReviewBaseCollectKey;
		// Both branches give false when the key is absent or holds false, so the contains check
		// does not change the result here. It only matters in isBasementReviewChallengeChoice,
		// where the default is true.
		if (prefs.contains(key))
			return prefs.getBoolean(key, false);
		else
			return false;
	}

	private static final String basementFiftyChallengeStatListKey = "basementFiftyChallengeStatListTag";

	public static void setBasementFiftyChallengeStatList(ArrayList<Integer> basementFiftyChallengeStatList) {
		saveIntList(basementFiftyChallengeStatList,
				getUserTag() + basementFiftyChallengeStatListKey);
	}

	/**
	 * An empty stored list, whether never saved or saved empty, comes back as [0, 1]. So saving an
	 * empty list here does not read back as empty.
	 */
	public static ArrayList<Integer> getBasementFiftyChallengeStatList() {
		ArrayList<Integer> statList = getIntList(getUserTag()
				+ basementFiftyChallengeStatListKey);
		if (statList.size() == 0) {
			statList.addAll(Arrays.asList(0, 1));
		}
		return statList;
	}

	private static final String basementReviewFiftyChallengeStatListKey = "basementReviewFiftyChallengeStatListTag";

	public static void setBasementReviewFiftyChallengeStatList(ArrayList<Integer> basementReviewFiftyChallengeStatList) {
		saveIntList(basementReviewFiftyChallengeStatList,
				getUserTag() + basementReviewFiftyChallengeStatListKey);
	}

	public static ArrayList<Integer> getBasementReviewFiftyChallengeStatList() {
		ArrayList<Integer> statList = getIntList(getUserTag()
				+ basementReviewFiftyChallengeStatListKey);
		if (statList.size() == 0) {
			statList.addAll(Arrays.asList(0, 1));
		}
		return statList;
	}

	private static final String basementChallengeStatListKey = "basementChallengeStatListTag";

	public static void setBasementChallengeStatList(
			ArrayList<Integer> basementChallengeStatList) {
		saveIntList(basementChallengeStatList,
				getUserTag() + basementChallengeStatListKey);
	}

	/**
	 * An empty stored list comes back as [8], and the review variant below does the same.
	 */
	public static ArrayList<Integer> getBasementChallengeStatList() {
		ArrayList<Integer> statList = getIntList(getUserTag()
				+ basementChallengeStatListKey);
		if (statList.size() == 0)
			statList.add(8);
		return statList;
	}

	private static final String basementReviewChallengeStatListKey = "basementReviewChallengeStatListTag";

	public static void setBasementReviewChallengeStatList(
			ArrayList<Integer> basementReviewChallengeStatList) {
		saveIntList(basementReviewChallengeStatList,
				getUserTag() + basementReviewChallengeStatListKey);
	}

	public static ArrayList<Integer> getBasementReviewChallengeStatList() {
		ArrayList<Integer> statList = getIntList(getUserTag()
				+ basementReviewChallengeStatListKey);
		if (statList.size() == 0)
			statList.add(8);
		return statList;
	}

	private static final String basementLearnStatListKey = "basementLearnStatListTag";

	public static void setBasementLearnStatList(int basementLearnStatList) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + basementLearnStatListKey, basementLearnStatList);
		editor.apply();
	}

	/**
	 * Despite the name, this stores a single int, written with apply, and defaults to 1 when
	 * unset.
	 */
	public static int getBasementLearnStatList() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		int basementLearnStatList = prefs.getInt(
				getUserTag() + basementLearnStatListKey, 1);
		return basementLearnStatList;
	}

	private static final String basementReviewLearnStatListKey = "basementReviewLearnStatListTag";

	public static void setBasementReviewLearnStatList(
			int basementReviewLearnStatList) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + basementReviewLearnStatListKey,
				basementReviewLearnStatList);
		editor.apply();
	}

	public static int getBasementReviewLearnStatList() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(getUserTag() + basementReviewLearnStatListKey, 1);
	}

	private static final String basementReviewChallengeChoiceKey = "basementReviewChallengeChoiceTag";

	public static void setBasementReviewChallengeChoice(
			boolean basementReviewChallengeChoice) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getUserTag() + basementReviewChallengeChoiceKey,
				basementReviewChallengeChoice);
		editor.apply();
	}

	public static boolean isBasementReviewChallengeChoice() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String key = getUserTag() + basementReviewChallengeChoiceKey;
		// Absent means true here, unlike most boolean getters in this class, so a user who never
		// chose reads true.
		if (prefs.contains(key))
			return prefs.getBoolean(key, true);
		else
			return true;
	}

	private static final String gameMissionListKey = "gameMissionListTag";

	public static void setGameMissionList(
			ArrayList<Integer> gameMissionList) {
		saveIntList(gameMissionList, getUserTag() + gameMissionListKey);
	}

	public static ArrayList<Integer> getGameMissionList() {
		return getIntList(getUserTag() + gameMissionListKey);
	}

	private static final String gameQuestListKey = "gameQuestListTag";

	public static ArrayList<Integer> getGameQuestList() {
		return getIntList(getUserTag() + gameQuestListKey);
	}

	public static void setGameQuestList(ArrayList<Integer> gameQuestList) {
		saveIntList(gameQuestList, getUserTag() + gameQuestListKey);
	}

	private static final String achieveQuestListKey = "achieveQuestListTag";

	public static ArrayList<Integer> getAchieveQuestList() {
		return getIntList(getUserTag() + achieveQuestListKey);
	}

	public static void setAchieveQuestList(
			ArrayList<Integer> achieveQuestList) {
		saveIntList(achieveQuestList, getUserTag() + achieveQuestListKey);
	}

	private static final String abandonQuestListKey = "abandonQuestListTag";

	public static ArrayList<Integer> getAbandonQuestList() {
		return getIntList(getUserTag() + abandonQuestListKey);
	}

	public static void setAbandonQuestList(
			ArrayList<Integer> abandonQuestList) {
		saveIntList(abandonQuestList, getUserTag() + abandonQuestListKey);
	}

	private static final String breakViewSetKey = "breakViewSetTag";

	public static void setBreakViewSet(String breakViewSet) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(breakViewSetKey, breakViewSet);
		editor.apply();
	}

	public static String getBreakViewSet() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(breakViewSetKey, "");
	}

	private static final String userServiceOutdateKey = "userServiceOutdateTag";

	public static void setUserServiceOutdate(String userServiceOutdate) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(userServiceOutdateKey, userServiceOutdate);
		editor.commit();
	}

	public static String getUserServiceOutdate() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(userServiceOutdateKey, "");
	}

	private static final String userNameKey = "userNameTag";

	public static void setUserName(String userName) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(userNameKey, userName);
		editor.commit();
	}

	public static String getUserName() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(userNameKey, "小明");
	}

	/**
	 * Parses the tag and subtracts 1000, for example "1500" gives 500. The default "X0" or any
	 * other non-numeric tag throws NumberFormatException, which this method does not catch.
	 */
	public static int getUserIdNumber() {
		String idString = getUserTag();
		int id = Integer.parseInt(idString) - 1000;
		return id;
	}

	private static final String questionPageKey = "questionPageTag";

	public static void setQuestionPage(String questionPageValue,
			int sceneIdx) {
		String settingsKey = getUserTag() + questionPageKey + "-" + sceneIdx;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(settingsKey, questionPageValue);
		editor.commit();
	}

	public static String getQuestionPage(int sceneIdx) {
		String settingsKey = getUserTag() + questionPageKey + "-" + sceneIdx;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(settingsKey, "");
	}

	private static final String questionPageUserAnswerKey = "questionPageUserAnswerTag";

	public static void setQuestionPageUserAnswer(
			String questionPageUserAnswerValue, int sceneIdx) {
		String settingsKey = getUserTag() + questionPageUserAnswerKey + "-"
				+ sceneIdx;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(settingsKey, questionPageUserAnswerValue);
		editor.commit();
	}

	public static String getQuestionPageUserAnswer(int sceneIdx) {
		String settingsKey = getUserTag() + questionPageUserAnswerKey + "-"
				+ sceneIdx;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(settingsKey, "");
	}

	/** The check-in target of a course (ActivityStage). */
	public static void setCheckinTarget(int courseId, String target) {
		getPrefs().edit().putString(getUserTag() + "checkinTarget" + courseId, target).commit();
	}

	private static final String classInfoKey = "classInfoTag";

	public static void setClassInfo(int sceneIdx, String classInfoValue) {
		String key = getUserTag() + classInfoKey + sceneIdx;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, classInfoValue);
		editor.commit();
	}

	public static String getClassInfo(int sceneIdx) {
		String key = getUserTag() + classInfoKey + sceneIdx;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(key, "");
	}


	private static final String isStatKey = "isStatTag";

	public static void setStat(boolean isStat, String sceneIdxData) {
		String key = isStatKey + sceneIdxData;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, isStat);
		editor.commit();
	}

	public static boolean isStat(String sceneIdxData) {
		String key = isStatKey + sceneIdxData;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(key, false);
	}


	private static final String costPointKey = "costPointTag";

	public static void setCostPoint(int costPoint) {
		String key = getUserTag() + costPointKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, costPoint);
		editor.apply();
	}

	public static int getCostPoint() {
		String key = getUserTag() + costPointKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(key, 0);
	}

	private static final String offlinePointKey = "offlinePointTag";

	public static void setOfflinePoint(int offlinePoint) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + offlinePointKey, offlinePoint);
		editor.commit();
	}

	public static int getOfflinePoint() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(getUserTag() + offlinePointKey, 0);
	}

	private static final String visitorPointKey = "visitorPointTag";

	/**
	 * The constant equals "X0" + visitorPointKey, the default user tag followed by the visitor
	 * key. It is used directly with no getUserTag prefix, so this value does not change when the
	 * tag is switched.
	 */
	private static final String X0VisitorPointKey = "X0visitorPointTag";

	public static void setX0VisitorPoint(int visitorPoint) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(X0VisitorPointKey, visitorPoint);
		editor.commit();
	}

	public static int getX0VisitorPoint() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(X0VisitorPointKey, 0);
	}

	private static final String foldMissionKey = "foldMissionTag";

	public static void setFoldMission(boolean foldMission) {
		String key = getUserTag() + foldMissionKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, foldMission);
		editor.commit();
	}

	public static boolean isFoldMission() {
		String key = getUserTag() + foldMissionKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(key, false);
	}

	private static final String translateQuizDialogSummaryListKey = "translateQuizDialogSummaryListTag";

	public static String getTranslateQuizDialogSummaryList() {
		String key = getUserTag() + translateQuizDialogSummaryListKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(key, "");
	}

	public static void setTranslateQuizDialogSummaryList(
			JSONArray result) {
		String key = getUserTag() + translateQuizDialogSummaryListKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		// Stores the array's JSON text, and the getter returns that text as is, "" when unset. The
		// caller parses it back into a JSONArray.
		editor.putString(key, result.toString());
		editor.commit();
	}

	private static final String goodArrayKey = "goodArrayTag";

	public static void setGoodArray(
			ArrayList<Integer> goodArray) {
		saveIntList(goodArray, getUserTag() + goodArrayKey);
	}

	public static ArrayList<Integer> getGoodArray() {
		return getIntList(getUserTag() + goodArrayKey);
	}

	private static final String gameElementValueKey = "gameElementValueTag";

	public static int getGameElementValue(int elementId) {
		SharedPreferences prefs = getPrefs();
		return prefs.getInt(getGameElementValueKey(elementId), 0);
	}

	/**
	 * The key joins tag, name, element id and "id" with "-", for example
	 * "1500-gameElementValueTag-4-id". The getter, the time setter and the remover all use this
	 * single builder.
	 */
	public static String getGameElementValueKey(int elementId) {
		return String.format("%s-%s-%d-id", getUserTag(), gameElementValueKey,
				elementId);
	}

	/**
	 * Writes the current time in whole seconds into the same entry that getGameElementValue reads,
	 * so after this call that getter returns a seconds count, not 0.
	 */
	public static void setGameElementValueTime(int elementId) {
		int intervalSeconds = (int) (System.currentTimeMillis() / 1000L);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getGameElementValueKey(elementId), intervalSeconds);
		editor.commit();
	}

	public static void removeGameElementValue(int elementId) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(getGameElementValueKey(elementId));
		editor.commit();
	}

	private static final String matchGroupOffsetKey = "matchGroupOffsetTag";

	public static int getMatchGroupOffset(String matchType) {
		SharedPreferences prefs = getPrefs();
		return prefs.getInt(getUserTag() + matchGroupOffsetKey + matchType, 0);
	}

	public static void setMatchGroupOffset(String matchType, int changeValue) {
		String saveKey = getUserTag() + matchGroupOffsetKey + matchType;
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(saveKey, changeValue);
		editor.commit();
	}

	/**
	 * Reads the current offset, which is 0 when absent, adds seed, and stores it through
	 * setMatchGroupOffset. A negative seed lowers it.
	 */
	public static void addMatchGroupOffset(String matchType, int seed) {
		int oi = getMatchGroupOffset(matchType);
		int ni = oi + seed;
		setMatchGroupOffset(matchType, ni);
	}

	public static int getMatchGroupOffsetWithIndex(String matchType, int matchIdx) {
		SharedPreferences prefs = getPrefs();
		// The index is appended with no separator, so ("A", 1) uses the same entry as
		// getMatchGroupOffset("A1"). Callers must keep matchType values that cannot clash in this
		// way.
		return prefs.getInt(getUserTag() + matchGroupOffsetKey + matchType
				+ matchIdx, 0);
	}

	public static void setMatchGroupOffsetWithIndex(String matchType, int matchIdx,
			int changeValue) {
		String saveKey = getUserTag() + matchGroupOffsetKey + matchType
				+ matchIdx;
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(saveKey, changeValue);
		editor.commit();
	}

	public static void addMatchGroupOffsetWithIndex(String matchType, int matchIdx,
			int seed) {
		int oi = getMatchGroupOffsetWithIndex(matchType, matchIdx);
		int ni = oi + seed;
		setMatchGroupOffsetWithIndex(matchType, matchIdx, ni);
	}

	public static int getIgnoreVersionCode() {
		// The key name is a local string, so the getter and the setter below each repeat
		// "ignoreVersionCodeTag" and must stay identical.
		String ignoreVersionCodeKey = "ignoreVersionCodeTag";
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs
				.getInt(getUserTag() + ignoreVersionCodeKey, 0);
	}

	public static void setIgnoreVersionCode(int ignoreVersionCode) {
		String ignoreVersionCodeKey = "ignoreVersionCodeTag";
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + ignoreVersionCodeKey, ignoreVersionCode);
		editor.commit();
	}


	private static final String questMoveDayCntKey = "questMoveDayCntTag";

	/**
	 * Uses the unsorted list helpers, so the day counts keep the order they were saved in. The key
	 * has the form tag-quest-name, like the local share list.
	 */
	public static ArrayList<Integer> getQuestMoveDayCnt(int questId) {
		return getIntListUnsorted(String.format("%s-%d-%s", getUserTag(),
				questId, questMoveDayCntKey));
	}

	public static void setQuestMoveDayCnt(int questId,
			ArrayList<Integer> moveQuestList) {
		String saveKey = String.format("%s-%d-%s", getUserTag(), questId,
				questMoveDayCntKey);
		saveIntListUnsorted(moveQuestList, saveKey);

	}

	/**
	 * Same parsing as getIntList, including a NumberFormatException on a bad token, but without
	 * the final sort, so positions in the list keep their meaning.
	 */
	protected static ArrayList<Integer> getIntListUnsorted(String queryKey) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		String stringIdList = prefs.getString(queryKey, "");
		StringTokenizer tokenizer = new StringTokenizer(stringIdList, ",");
		ArrayList<Integer> unsortedQuestIdList = new ArrayList<Integer>();
		while (tokenizer.hasMoreTokens()) {
			unsortedQuestIdList.add((Integer.parseInt(tokenizer.nextToken())));
		}
		return unsortedQuestIdList;
	}

	/**
	 * Joins in the list's own order and leaves the caller's list as it is. For example, [5, 2, 9]
	 * is stored as "5,2,9".
	 */
	protected static void saveIntListUnsorted(
			ArrayList<Integer> unsortedQuestIdList, String saveKey) {
		String preferenceValue = "";
		if (unsortedQuestIdList.size() == 0) {
			preferenceValue = "";
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < unsortedQuestIdList.size(); i++) {
				sb.append(unsortedQuestIdList.get(i));
				sb.append(",");
			}
			preferenceValue = sb.toString();
			preferenceValue = preferenceValue.substring(0,
					preferenceValue.length() - 1);
		}
		SharedPreferences prefs = AppPreferences.getPrefs();
		prefs.edit().putString(saveKey, preferenceValue).commit();
	}

	private static final String latestApplyClassQuestIdKey = "latestApplyClassQuestIdTag";

	public static void setLatestApplyClassQuestId(int latestApplyClassQuestId) {
		String key = getUserTag() + latestApplyClassQuestIdKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, latestApplyClassQuestId);
		editor.commit();
	}

	public static int getLatestApplyClassQuestId() {
		String key = getUserTag() + latestApplyClassQuestIdKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		// -1 means no quest id was stored, which keeps it apart from a real id of 0.
		return prefs.getInt(key, -1);
	}

	private static final String playGroupStrategyKey = "playGroupStrategyTag";

	public static void setPlayGroupStrategy(int playGroupStrategy) {
		String key = getUserTag() + playGroupStrategyKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, playGroupStrategy);
		editor.commit();
	}

	public static int getPlayGroupStrategy() {
		String key = getUserTag() + playGroupStrategyKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(key, 0);
	}

	private static final String forbidEnterLiveRoomKey = "forbidEnterLiveRoomTag";

	public static boolean isForbidEnterLiveRoom(int sceneId) {
		String key = getUserTag() + forbidEnterLiveRoomKey + "-" + sceneId;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(key, true);
	}

	public static void setForbidEnterLiveRoom(int sceneId,
			boolean forbidEnterLiveRoom) {
		String key = getUserTag() + forbidEnterLiveRoomKey + "-" + sceneId;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, forbidEnterLiveRoom);
		editor.apply();
	}

	private static final String forbidLiveRoomTalkKey = "forbidLiveRoomTalkTag";

	public static boolean isForbidLiveRoomTalk(int sceneId) {
		String key = getUserTag() + forbidLiveRoomTalkKey + "-" + sceneId;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(key, true);
	}

	public static void setForbidLiveRoomTalk(int sceneId,
			boolean forbidLiveRoomTalk) {
		String key = getUserTag() + forbidLiveRoomTalkKey + "-" + sceneId;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, forbidLiveRoomTalk);
		editor.apply();
	}

	private static final String aiDialogFirstInKey = "aiDialogFirstInTag";

	public static boolean isAiDialogFirstIn() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(aiDialogFirstInKey, true);
	}

	public static void clearAiDialogFirstIn() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(aiDialogFirstInKey, false);
		editor.apply();
	}

	private static final String aiDialogRecognizeButtonHighlightedKey = "aiDialogRecognizeButtonHighlightedTag";

	public static boolean isAiDialogRecognizeButtonHighlighted() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(aiDialogRecognizeButtonHighlightedKey, true);
	}

	public static void clearAiDialogRecognizeHighlighted() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(aiDialogRecognizeButtonHighlightedKey, false);
		editor.apply();
	}

	private static final String aiDialogInputTypeKey = "aiDialogInputTypeTag";

	public static void setAiDialogInputType(int aiDialogInputType) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + aiDialogInputTypeKey, aiDialogInputType);
		editor.apply();
	}

	public static int getAiDialogInputType() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(getUserTag() + aiDialogInputTypeKey, 1);
	}

	private static final String fontSizeModeKey = "fontSizeModeTag";

	public static void setFontSizeMode(int fontSizeMode) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + fontSizeModeKey, fontSizeMode);
		editor.apply();
	}

	public static int getFontSizeMode() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(getUserTag() + fontSizeModeKey, 0);
	}

	private static final String lastSyncHostTypeKey = "lastSyncHostTypeTag";

	/**
	 * Only type 2 records anything useful: it stores the running version code. Type 1 or any other
	 * value stores 0. The type itself is not kept; getSyncHostType works it out from this stored
	 * code.
	 */
	public static void setLastSyncHostType(int lastSyncHostType) {
		int lastSyncVersionCode = 0;
		switch (lastSyncHostType) {
		case 2:
			lastSyncVersionCode = getAppVersionCode();
			break;
		case 1:
		default:
			break;
		}
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(lastSyncHostTypeKey, lastSyncVersionCode);
		editor.apply();
	}

	/**
	 * Returns only 2 or 1. It gives 2 while the stored code equals the running version code, for
	 * example 57 saved and 57 running. After an update to 58, or when 0 was stored, it falls back
	 * to 1 until type 2 is set again.
	 */
	public static int getSyncHostType() {
		int currentVersionCode = getAppVersionCode();
		SharedPreferences prefs = AppPreferences.getPrefs();
		int lastSyncHostType = prefs.getInt(lastSyncHostTypeKey, 0);
		if (lastSyncHostType == currentVersionCode)
			return 2;
		else
			return 1;
	}

	private static final String lastQuestionStateKey = "lastQusetionStateTag";

	public static void setLastQuestionState(int questId, int lastQuestionState) {
		// This local has the same name as the static field, so the field must be reached as
		// AppPreferences.lastQuestionStateKey. Without that qualifier the local would refer to
		// itself. The getter below needs the same qualifier.
		String lastQuestionStateKey = getUserTag() + AppPreferences.lastQuestionStateKey
				+ "-" + questId;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(lastQuestionStateKey, lastQuestionState);
		editor.apply();
	}

	public static int getLastQuestionState(int questId) {
		String lastQuestionStateKey = getUserTag() + AppPreferences.lastQuestionStateKey
				+ "-" + questId;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(lastQuestionStateKey, -1);
	}

	private static final String mIdentifyMkeyTag = "identifyMkeyTag";

	/**
	 * "Error-Mkey" is returned until initDefaults has run generateIdentifyMkey.
	 */
	public static String getIdentifyMkey() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(mIdentifyMkeyTag, "Error-Mkey");
	}

	/**
	 * A new random UUID follows the "CDMKey-" prefix on each call, and commit makes it durable
	 * before initDefaults returns.
	 */
	private static void generateIdentifyMkey() {
		String identifyMkey = "CDMKey-" + UUID.randomUUID();
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(mIdentifyMkeyTag, identifyMkey);
		editor.commit();
	}

	private static final String unclosedQuestionLimitKey = "unclosedQuestionLimitTag";

	public static int getUnclosedQuestionLimit() {
		String key = getUserTag() + unclosedQuestionLimitKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(key, 0);
	}

	public static void setUnclosedQuestionLimit(int unclosedQuestionLimit) {
		String key = getUserTag() + unclosedQuestionLimitKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, unclosedQuestionLimit);
		editor.apply();
	}

	private static final String hostUrlKey = "hostUrlTag";

	/**
	 * The one host setting: every fixed host that the code names is read through it (toHostUrl).
	 * It points at the server stand-in on this machine; tests set it to the stand-in's port.
	 */
	public static String getHostUrl() {
		return getPrefs().getString(hostUrlKey, "http://127.0.0.1:8080");
	}

	/**
	 * Uses commit, so the toHostUrl calls that follow see the new host. The URL builders below
	 * read this setting on every call and cache nothing.
	 */
	public static void setHostUrl(String hostUrl) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(hostUrlKey, hostUrl);
		editor.commit();
	}

	/**
	 * The same path on the host setting: "http://203.0.113.10/zzsync/" gives getHostUrl() + "/zzsync/".
	 */
	public static String toHostUrl(String url) {
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return getHostUrl() + (path < 0 ? "/" : url.substring(path));
	}

	/**
	 * The sync host type and httpUrl only choose between two base strings. Both have the path
	 * "/zzsync/", so after toHostUrl the result is getHostUrl() + "/zzsync/" in every case.
	 */
	static public String getServerUrl(boolean httpUrl) {
		String cdServerBase = "http://203.0.113.11/zzsync/";
		if (getSyncHostType() == 1) {
			if (!httpUrl)
				cdServerBase = "http://sync2.service.example/zzsync/";
		} else {
			if (httpUrl)
				cdServerBase = "http://sync2.service.example/zzsync/";
		}
		return toHostUrl(cdServerBase);
	}

	/**
	 * Both the search text and the replacement pass through toHostUrl, so each is the configured
	 * host followed by "/".
	 */
	public static String replaceLegacyHost(String url) {
		return url.replace(toHostUrl("http://203.0.113.10/"), toHostUrl("http://server.example/"));
	}

	/**
	 * Both variables end as the host plus "/zzsync/zuizui/", because replaceLegacyHost works on
	 * the raw string and toHostUrl then keeps only its path. The branch picks one by sync type 1
	 * with httpUrl, or by the reverse for type 2.
	 */
	public static String getZuizuiServerUrl(boolean httpUrl) {
		String zuiServerBase = toHostUrl("http://203.0.113.10/zzsync/zuizui/");
		String convertedServerBase = toHostUrl(replaceLegacyHost("http://203.0.113.10/zzsync/zuizui/"));
		if (getSyncHostType() == 1) {
			return httpUrl ? zuiServerBase : convertedServerBase;
		} else {
			return httpUrl ? convertedServerBase : zuiServerBase;
		}
	}

	/**
	 * Example output: "zuizui/2.3.1-57;" followed by the system http.agent and "; Android; ". If
	 * that property is missing, %s writes "null".
	 */
	public static String getUserAgent() {
		return String.format("zuizui/%s-%d;%s; Android; ",
				getAppVersionName(), getAppVersionCode(),
				System.getProperty("http.agent"));
	}

	/**
	 * On NameNotFoundException, which is printed, the name falls back to "1.0". Version-bound
	 * entries such as cached URLs and the data-ensured marker then compare against "1.0".
	 */
	public static String getAppVersionName() {
		try {
			PackageManager pm = CiDaoApplication.getAppContext().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(CiDaoApplication.getAppContext().getPackageName(), 0);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "1.0";
	}

	/**
	 * Falls back to 1 on NameNotFoundException. setLastSyncHostType and getSyncHostType then
	 * compare against that 1.
	 */
	public static int getAppVersionCode() {
		try {
			PackageManager pm = CiDaoApplication.getAppContext().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(CiDaoApplication.getAppContext().getPackageName(), 0);
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 1;
	}


	private static final String videoHostIdKey = "videoHostIdTag";

	public static void setVideoHostId(int videoHostId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUserTag() + videoHostIdKey, videoHostId);
		editor.commit();
	}

	public static int getVideoHostId() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(getUserTag() + videoHostIdKey, 0);
	}

	private static final String lastBookLessonKey = "lastBookLessonTag";

	private static final String wordsBatchSelectTipKey = "wordsBatchSelectTipTag";

	public static boolean isWordsBatchSelectTip() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(wordsBatchSelectTipKey, false);
	}

	public static void setWordsBatchSelectTip(boolean open) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(wordsBatchSelectTipKey, open);
		editor.commit();
	}

	private static final String stepItemKey = "stepItemTag";

	private static final String storeQuestDayKey = "questStoreDayTag";

	/**
	 * The day recorded for a quest's step items, 0 when unset. getStepItem and setStepItem compare
	 * it with the caller's day to decide whether the stored items still belong to that day.
	 */
	protected static int getQuestStoreDay(int requestId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(AppPreferences.getUserTag() + storeQuestDayKey
				+ getStoreQuestDaySuffix(requestId), 0);
	}

	protected static void setQuestStoreDay(int requestId, int requestDay) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppPreferences.getUserTag() + storeQuestDayKey
				+ getStoreQuestDaySuffix(requestId), requestDay);
		editor.commit();
	}

	/**
	 * Returns 0 when the stored day differs from questStoreDay, so items from an earlier day read
	 * as cleared without any write. For example, with day 3 stored, a read for day 4 gives 0.
	 */
	public static int getStepItem(int questId, int questStoreDay, int requestOffset) {
		if (getQuestStoreDay(questId) != questStoreDay)
			return 0;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(
				AppPreferences.getUserTag() + stepItemKey
						+ getStepItemSuffix(questId, requestOffset),
				0);
	}

	/**
	 * On a new day it first commits the day, then in one separate commit zeroes offsets 0 to
	 * maxDailyJobSize-1 and writes the requested item. For example, with day 3 stored, (7, 4, 2,
	 * 1, 5) stores day 4, zeroes offsets 0 to 4, and sets offset 2 to 1.
	 */
	public static void setStepItem(int questId, int questStoreDay,
			int requestOffset, int requestValue, int maxDailyJobSize) {
		if (getQuestStoreDay(questId) != questStoreDay) {
			setQuestStoreDay(questId, questStoreDay);

			SharedPreferences pref = AppPreferences.getPrefs();
			SharedPreferences.Editor editor = pref.edit();
			for (int i = 0; i < maxDailyJobSize; i++) {
				editor.putInt(getUserTag() + stepItemKey
						+ getStepItemSuffix(questId, i), 0);
			}
			// This put follows the reset loop in the same editor, and the last put for a key wins,
			// so the requested value survives even when requestOffset is inside the reset range.
			// An offset at or above maxDailyJobSize is written but was never reset.
			editor.putInt(getUserTag() + stepItemKey
					+ getStepItemSuffix(questId, requestOffset), requestValue);
			editor.commit();
		} else {
			SharedPreferences pref = AppPreferences.getPrefs();
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(getUserTag() + stepItemKey
					+ getStepItemSuffix(questId, requestOffset), requestValue);
			editor.commit();
		}
	}

	public static String getStoreQuestDaySuffix(int requestId) {
		return String.format("_store_quest_day_%d", requestId);
	}

	public static String getStepItemSuffix(int questId, int requestOffset) {
		return String.format("_step_item_%d_%d", questId, requestOffset);
	}

	private static final String voiceEvalTag = "voiceEvalTag";

	private static final String voiceEvalQuestDayKey = "voiceEvalQuestDayTag";

	/**
	 * Voice-eval flags keep their own day, separate from the step-item day, so a rollover for one
	 * does not reset the other.
	 */
	private static int getVoiceEvalQuestDay(int questId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(AppPreferences.getUserTag() + voiceEvalQuestDayKey
				+ getStoreQuestDaySuffix(questId), 0);
	}

	private static void setVoiceEvalQuestDay(int questId, int requestDay) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppPreferences.getUserTag() + voiceEvalQuestDayKey
				+ getStoreQuestDaySuffix(questId), requestDay);
		editor.commit();
	}

	/**
	 * Returns false when the stored voice-eval day differs from the caller's, so flags from an
	 * earlier day read as unset.
	 */
	public static boolean isVoiceEval(int questId, int questStoreDay,
			int requestOffset) {
		if (getVoiceEvalQuestDay(questId) != questStoreDay)
			return false;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(
				AppPreferences.getUserTag() + voiceEvalTag
						+ getStepItemSuffix(questId, requestOffset),
						false);
	}

	public static void setVoiceEval(int questId, int questStoreDay,
			int requestOffset, boolean voiceEvaling) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		// On a new day it commits the day through its own editor, then queues false for offsets 0
		// to 14. An offset of 15 or more is not reset but is still written below, and the puts in
		// this editor become durable only at the final commit.
		if (getVoiceEvalQuestDay(questId) != questStoreDay) {
			setVoiceEvalQuestDay(questId, questStoreDay);
			for (int i = 0; i < 15; i++) {
				editor.putBoolean(
						AppPreferences.getUserTag() + voiceEvalTag
								+ getStepItemSuffix(questId, i), false);
			}
		}
		editor.putBoolean(AppPreferences.getUserTag() + voiceEvalTag
				+ getStepItemSuffix(questId, requestOffset), voiceEvaling);
		editor.commit();
	}

	/**
	 * The caller's name is joined with "-". An unset lesson reads -1, so scene index 0 is not
	 * mistaken for "none".
	 */
	public static void setLastBookLesson(String keyName, int sceneIndex) {
		String identity = getUserTag();
		String key = identity + lastBookLessonKey + "-" + keyName;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, sceneIndex);
		editor.commit();
	}

	public static int getLastBookLesson(String keyName) {
		String identity = getUserTag();
		String key = identity + lastBookLessonKey + "-" + keyName;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getInt(key, -1);
	}

	private static final String lastCheckTeacherUpdateTimeKey = "lastCheckTeacherUpdateTime";

	public static void setLastCheckTeacherUpdateTime(int questId, String time) {
		String identity = getUserTag();
		String key = identity + lastCheckTeacherUpdateTimeKey + "-" + questId;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, time);
		editor.apply();
	}

	public static String getLastCheckTeacherUpdateTime(int questId) {
		String identity = getUserTag();
		String key = identity + lastCheckTeacherUpdateTimeKey + "-" + questId;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(key, "");
	}

	private static final String stateBeforeExitProcessKey = "stateBeforeExitProcessTag";

	public static String getStateBeforeExitProcess() {
		String key = getUserTag() + stateBeforeExitProcessKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(key, "");
	}

	/**
	 * The value starts with groupViewSet, then book, scene, position and size, for example
	 * "2-3-5-10-40". The getter returns this raw text, so a parser must use that field order, not
	 * the parameter order.
	 */
	public static void setStateBeforeExitProcess(int bookId, int sceneId,
			int groupPosition, int groupViewSet, int groupSize) {
		String saveKey = getUserTag() + stateBeforeExitProcessKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String saveValue = String.format("%d-%d-%d-%d-%d", groupViewSet, bookId,
				sceneId, groupPosition, groupSize);
		editor.putString(saveKey, saveValue);
		editor.commit();
	}

	private static final String hideFiftyYinDialogKey = "hideFiftyYinDialogTag";

	public static void setHideFiftyYinDialog(boolean hideFiftyYinDialog) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(hideFiftyYinDialogKey, hideFiftyYinDialog);
		editor.commit();
	}

	public static boolean isHideFiftyYinDialog() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(hideFiftyYinDialogKey, false);
	}

	private static final String userAsrAuthKeyTag = "userAsrAuthKeyTag";

	public static void setUserAsrAuthKey(String key) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(userAsrAuthKeyTag, key);
		editor.commit();
	}

	public static String getUserAsrAuthKey() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(userAsrAuthKeyTag, "");
	}

	private static final String syncFailKey = "syncFailTag";

	public static void setSyncFail(boolean syncFail) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(syncFailKey, syncFail);
		editor.commit();
	}

	public static boolean isSyncFail() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(syncFailKey, false);
	}

	private static final String closeStartupSyncKey = "closeStartupSyncTag";

	public static void setCloseStartupSync(boolean closeStartupSync) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getUserTag() + closeStartupSyncKey, closeStartupSync);
		editor.commit();
	}

	public static boolean isCloseStartupSync() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(getUserTag() + closeStartupSyncKey, false);
	}

	private static final String isSplashIntroShowedKey = "isSplashIntroShowed";

	public static boolean isSplashIntroShowed() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(isSplashIntroShowedKey, false);
	}

	public static void setSplashIntroShowed(boolean isSplashIntroShowed) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(isSplashIntroShowedKey, isSplashIntroShowed);
		editor.commit();
	}

	private static final String challengeRecommendTipKey = "challengeRecommendTipTag";

	public static boolean isChallengeRecommendTip() {
		String key = getUserTag() + challengeRecommendTipKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(key, false);
	}

	public static void setChallengeRecommendTip(
			boolean isChallengeRecommendTip) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getUserTag() + challengeRecommendTipKey,
				isChallengeRecommendTip);
		editor.commit();
	}

	private static final String challengeFirstClickSubmitKey = "challengeFirstClickSubmitV2Tag";

	public static boolean isChallengeFirstClickSubmit() {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(getUserTag() + challengeFirstClickSubmitKey, true);
	}

	public static void setChallengeFirstClickSubmit(
			boolean challengeFirstClickSubmit) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getUserTag() + challengeFirstClickSubmitKey,
				challengeFirstClickSubmit);
		editor.apply();
	}

	private static final String hardChallengeModeKey = "hardChallengeModeTag";

	/**
	 * A stored choice always wins. Without one, the result comes from getUserIdNumber; a
	 * non-numeric tag gives false. Tag "4355216" gives id 4354216 and true; "4355217" gives
	 * false.
	 */
	public static boolean isHardChallengeMode() {
		String key = getUserTag() + hardChallengeModeKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		if (prefs.contains(key))
			return prefs.getBoolean(key, true);
		// users without a stored choice fall back by user id
		try {
			return getUserIdNumber() <= 4354216;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static void setHardChallengeMode(boolean hardChallengeMode) {
		String key = getUserTag() + hardChallengeModeKey;
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, hardChallengeMode);
		editor.apply();
	}

	private static final String hardLearningModeKey = "hardLearningModeTag";

	public static void setHardLearningMode(boolean hardLearningMode) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getUserTag() + hardLearningModeKey, hardLearningMode);
		editor.commit();
	}

	public static boolean isSpellChallengeTrainingModePlayOnce() {
		String SPELL_CHALLENGE_TRAINING_MODE_PLAY_ONCE_KEY = "spellChallengeTrainingModePlayOnceTag";
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getBoolean(
				SPELL_CHALLENGE_TRAINING_MODE_PLAY_ONCE_KEY, false);
	}

	public static void setSpellChallengeTrainingModePlayOnce(
			boolean isSpellChallengePlayOnce) {
		String SPELL_CHALLENGE_TRAINING_MODE_PLAY_ONCE_KEY = "spellChallengeTrainingModePlayOnceTag";
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SPELL_CHALLENGE_TRAINING_MODE_PLAY_ONCE_KEY,
				isSpellChallengePlayOnce);
		editor.commit();
	}

	private static final String freeSpeedUpQuestDayKey = "freeSpeedUpQuestDayTag";

	/**
	 * Records today's local date as "yyyy-MM-dd" from the device clock and default time zone, per
	 * user and quest.
	 */
	private static void setFreeSpeedUpQuestDay(int questId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String formatDate = (String) android.text.format.DateFormat.format(
				"yyyy-MM-dd", new Date());
		editor.putString(AppPreferences.getUserTag() + freeSpeedUpQuestDayKey
				+ getStoreQuestDaySuffix(questId), formatDate);
		editor.commit();
	}

	private static String getFreeSpeedUpQuestDay(int questId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		return prefs.getString(AppPreferences.getUserTag() + freeSpeedUpQuestDayKey
				+ getStoreQuestDaySuffix(questId), "");
	}

	private static final String questFreeSpeedUpCountKey = "questFreeSpeedUpCountTag";

	/**
	 * A stored day equal to today continues from today's count. Any other day, or an empty one,
	 * writes today's date first and counts from 0. Either way the count goes up by 1, so the first
	 * call on a new day stores 1 and a third call on the same day stores 3.
	 */
	public static void incrementFreeSpeedUpCount(int questId) {
		SharedPreferences prefs = AppPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		String formatDate = (String) android.text.format.DateFormat.format(
				"yyyy-MM-dd", new Date());
		int freeSpeedUpQuestCount = 0;
		String messageDay = getFreeSpeedUpQuestDay(questId);
		if (!TextUtils.isEmpty(messageDay) && messageDay.equals(formatDate))
			freeSpeedUpQuestCount = getTodayFreeSpeedUpCount(questId);
		else
			setFreeSpeedUpQuestDay(questId);
		freeSpeedUpQuestCount += 1;
		// The count key ends in the bare quest id, for example "1500questFreeSpeedUpCountTag7".
		// The day key uses the "_store_quest_day_" suffix, so the two are separate entries.
		editor.putInt(AppPreferences.getUserTag() + questFreeSpeedUpCountKey
				+ questId, freeSpeedUpQuestCount);
		editor.commit();
	}

	/**
	 * Returns the stored count only while the stored day is today. After midnight it reads 0, even
	 * though the old count is still stored until the next increment replaces it.
	 */
	public static int getTodayFreeSpeedUpCount(int questId) {
		String formatDate = (String) android.text.format.DateFormat.format(
				"yyyy-MM-dd", new Date());
		String messageDay = getFreeSpeedUpQuestDay(questId);
		if (!TextUtils.isEmpty(messageDay) && messageDay.equals(formatDate)) {
			SharedPreferences prefs = AppPreferences.getPrefs();
			return prefs.getInt(AppPreferences.getUserTag()
					+ questFreeSpeedUpCountKey + questId, 0);
		}
		return 0;
	}

	private static final String reviewHistoryKey = "reviewHistoryTag";

	// start playWordsTag

	private static final String playWordsPlaySentenceTag = "playWordsPlaySentenceTag";

	private static final String playbackRateTag = "playbackRateTag";

	public static void setPlayWordsPlaySentence(boolean playWordsPlaySentence) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getUserTag() + playWordsPlaySentenceTag,
				playWordsPlaySentence);
		editor.commit();
	}

	public static boolean isPlayWordsPlaySentence() {
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(getUserTag() + playWordsPlaySentenceTag, false);
	}

	public static float getPlaybackRate() {
		String key = getUserTag() + playbackRateTag;
		SharedPreferences prefs = getPrefs();
		return prefs.getFloat(key, 1.0F);
	}

	/**
	 * Stores only rates from 0.5 to 2.0, both ends included. For example, 2.0 is stored and 2.5 is
	 * dropped with no error, so the previous rate, or 1.0 if none, stays in effect.
	 */
	public static void setPlaybackRate(float playbackRate) {
		double rate = playbackRate;
		if (!(rate < 0.5) && !(rate > 2.0)) {
			String key = getUserTag() + playbackRateTag;
			SharedPreferences prefs = getPrefs();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(key, playbackRate);
			editor.commit();
		}
	}

	private static final String rightPlaySentenceModeKey = "rightPlaySentenceMode";

	/**
	 * Absent or stored false both give false, so the contains check does not change the result.
	 */
	public static boolean isRightPlaySentenceMode() {
		String key = getUserTag() + rightPlaySentenceModeKey;
		SharedPreferences prefs = getPrefs();
		if (prefs.contains(key))
			return prefs.getBoolean(key, false);
		else
			return false;
	}

	public static void setRightPlaySentenceMode(boolean rightPlaySentenceMode) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getUserTag() + rightPlaySentenceModeKey,
				rightPlaySentenceMode);
		editor.commit();
	}

	private static final String closeVoiceEffectTag = "closeVoiceEffectTag";

	public static void setCloseVoiceEffect(boolean closeVoiceEffect) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getUserTag() + closeVoiceEffectTag, closeVoiceEffect);
		editor.commit();
	}

	public static boolean isCloseVoiceEffect() {
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(getUserTag() + closeVoiceEffectTag, false);
	}

	private static final String playWordsBigAnnotationTag = "playWordsBigAnnotationTag";

	public static void setPlayWordsBigAnnotation(boolean playWordsBigAnnotation) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getUserTag() + playWordsBigAnnotationTag,
				playWordsBigAnnotation);
		editor.commit();
	}

	public static boolean isPlayWordsBigAnnotation() {
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(getUserTag() + playWordsBigAnnotationTag, false);
	}

	/**
	 * Stores the result of StringCipher.encrypt with the fixed seed under a device-wide key with
	 * no user prefix. If encrypt throws, the exception is printed and nothing is written, so any
	 * earlier value stays.
	 */
	public static void setOfflineUserPassword(String clocalUserPassword) {
		try {
			SharedPreferences prefs = getPrefs();
			SharedPreferences.Editor editor = prefs.edit();
			String desedPassword = StringCipher.encrypt(
					passwordSeed, clocalUserPassword);
			editor.putString(offlineUserPasswordKey, desedPassword);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty stored value gives "" without calling decrypt. If decrypt throws, the stack trace
	 * is printed and "" is returned, so callers cannot tell a decode failure from no password.
	 */
	public static String getOfflineUserPassword() {
		SharedPreferences prefs = getPrefs();
		String localUserPassword = prefs.getString(offlineUserPasswordKey, "");
		if (localUserPassword.length() > 0) {
			try {
				String clocalUserPassword = StringCipher
						.decrypt(passwordSeed, localUserPassword);
				return clocalUserPassword;
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		} else
			return "";
	}

	/**
	 * Writes "" instead of removing the key, which getOfflineUserPassword treats as no password.
	 */
	public static void clearOfflineUserPassword() {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(offlineUserPasswordKey, "");
		editor.commit();
	}

	private static final String randomSeedKey = "randomSeedTag";

	/** The seed for schedule shuffles: made once, then kept so the order stays the same. */
	public static int getRandomSeed() {
		SharedPreferences prefs = getPrefs();
		if (!prefs.contains(randomSeedKey)) {
			// Masking with 0x7fffffff keeps the low 31 bits of the clock, so the cast int is never
			// negative. commit finishes before the read below, so the fallback 0 is not reached
			// after this first write.
			prefs.edit().putInt(randomSeedKey, (int) (System.currentTimeMillis() & 0x7fffffff)).commit();
		}
		return prefs.getInt(randomSeedKey, 0);
	}

	public static boolean isHandwritingTestMode() {
		return getPrefs().getBoolean("handwritingTestModeTag", false);
	}

	public static boolean isWrongHintEnabled() {
		return getPrefs().getBoolean(getUserTag() + "wrongHintTag", false);
	}

	public static boolean isFuriganaHidden() {
		return getPrefs().getBoolean(getUserTag() + "furiganaHiddenTag", false);
	}

	public static boolean isReadingSpeechEnabled() {
		return getPrefs().getBoolean(getUserTag() + "readingSpeechTag", false);
	}

	/** Whether the classmates of a quest's day and step room were reviewed. */
	public static boolean isEvalDone(int questId, int day, int step) {
		// The key puts the tag before a formatted suffix, for example "1500evalDone_7_2_1" for
		// quest 7, day 2 and step 1. Unset combinations read false.
		return getPrefs().getBoolean(getUserTag() + String.format("evalDone_%d_%d_%d", questId, day, step), false);
	}

	public static void setEvalDone(int questId, int day, int step, boolean done) {
		getPrefs().edit().putBoolean(getUserTag() + String.format("evalDone_%d_%d_%d", questId, day, step), done).commit();
	}

	public static void setClassExtraInfo(String extraInfo) {
		getPrefs().edit().putString(getUserTag() + "classExtraInfoTag", extraInfo).commit();
	}

	public static void setExitRequested(boolean exitRequested) {
		// Device-wide flag with no user tag, written with commit so it is on disk when this call
		// returns.
		getPrefs().edit().putBoolean("exitRequestedTag", exitRequested).commit();
	}
}
