/*
 * Keeps one learning quest's day-by-day plan and the learner's progress through it. A quest is
 * either local, parsed from a bundled raw JSON resource into a list of days with steps, or remote
 * (id 40000 and up), whose class header and per-day step JSON are read from AppPreferences one day
 * at a time. loadQuest must run first: it parses the plan, restores saved progress through
 * loadProgress (current day, points, times, per-step states, completed days, streak) and selects
 * the current day. The config getters then read fields of one step's config, getQuestState folds
 * version, deadline, open time and step states into one state code, and the save methods write
 * each change straight back to AppPreferences.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.handwriting.HandwritingWordList;
import com.bradedex.xz_cidao.tool.AnalyticsReporter;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import analytics.SyncManagerHolder;

/**
 * Instances are per quest id; the fields below are filled by loadQuest and loadProgress, and most
 * getters assume that has already happened.
 */
public class QuestManager {
    /**
     * Type codes are the values parseMainType returns for a step's main_type string; buildPlayList
     * treats 4, 10 and 12 as single-video steps.
     */
    public static final int TYPE_RES_VIDEO = 4;
    public static final int TYPE_STAT_REACH = 3;
    public static final int TYPE_TRANSLATE_CHALLENGE = 34;
    /**
     * Index of the extra slot in completedDays that records which day the fifteen per-step slots
     * before it belong to; step indices given to saveStep must stay below it.
     */
    public static final int STEP_SLOT_INDEX = 15;
    /**
     * Results of compareProgress, which compares the stored completed count with the plan's
     * version code.
     */
    public static final int PROGRESS_BEHIND = -1;
    public static final int PROGRESS_EQUAL = 0;
    public static final int PROGRESS_AHEAD = 1;
    /**
     * Quest state codes returned by getQuestState and turned into text by getProgressHint;
     * getQuestState never returns STATE_NONE.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_NOT_STARTED = 1;
    public static final int STATE_IN_PROGRESS = 2;
    public static final int STATE_STEP_PENDING = 3;
    public static final int STATE_ALL_DONE = 4;
    public static final int STATE_FINAL_PENDING = 5;
    public static final int STATE_LOCKED_BY_TIME = 6;
    public static final int STATE_REWARD_PENDING = 7;
    public static final int STATE_EXPIRED = 8;
    public static final int STATE_NEW_VERSION = 9;
    public static final int STATE_UPGRADE_NEEDED = 10;
    public static final int STATE_DAILY_PENDING = 11;
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;
    public static final int MODE_THIRD = 3;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TAP = 1;
    public static final int TYPE_TAP_PROGRESS = 2;
    public static final int TYPE_RES_VIDEO_LIST = 15;
    public static final int TYPE_QUESTION_GAIN_VIDEO = 12;
    public static final int TYPE_QUESTION_GAIN_VIDEO_LIST = 16;
    public static final int TYPE_LISTEN_WRITE = 14;
    public static final int TYPE_FOLLOW_WRITE = 13;
    public static final int TYPE_DIRECT_CHALLENGE = 6;
    public static final int TYPE_DIRECT_CHALLENGE_LIST = 27;
    public static final int TYPE_CUSTOM_DIRECT_CHALLENGE_LIST = 30;
    public static final int TYPE_CUSTOM_WORD_PLAY = 31;
    public static final int TYPE_WORD_PLAY = 29;
    public static final int TYPE_DIRECT_LEARN = 5;
    public static final int TYPE_DIRECT_LEARN_LIST = 33;
    public static final int TYPE_RES_VIDEO_PATH_LIST = 32;
    public static final int TYPE_SHARE_PENDING = 7;
    public static final int TYPE_ELEM_REACH = 8;
    public static final int TYPE_LESSON_REACH = 9;
    public static final int TYPE_QUESTION_VIDEO = 10;
    public static final int TYPE_INFO = 11;
    public static final int TYPE_LESSON_STAR_REACH = 17;
    public static final int TYPE_SALE_VIDEO_LIST = 18;
    public static final int TYPE_KANA_READ = 19;
    public static final int TYPE_VOICE_TALK_ROOM = 20;
    public static final int TYPE_VOICE_TALK_ROOM_DIALOG = 24;
    public static final int TYPE_QUESTION_PAGE = 25;
    public static final int TYPE_QUESTION_PAGE_DEBUG = 26;
    public static final int TYPE_QUEST_LINK = 21;
    public static final int TYPE_WEB_PAGE_SURVEY = 22;
    public static final int TYPE_QUEST_DAY_REACH = 23;
    public static final int TYPE_DO_QUEST_ACTION = 28;
    /**
     * Share hint texts keyed by day index since start, with key 999 holding the last-day text.
     * Remote quests get only that one entry, and a size of one is what several methods test to
     * treat tap steps as plain progress.
     */
    private Map<Integer, String> shareInfo = new HashMap<>();
    /**
     * Eight fixed hint texts from hints_info, each an empty string when its key is absent.
     */
    private Map<String, String> hintInfo = new HashMap<>();
    private int questId = 0;
    private String title = "";
    private int classId = 0;
    /**
     * Version of the remote preset class; it is part of the AppPreferences lookup key for each
     * stored day's JSON.
     */
    private int presetVersion = 0;
    /**
     * Number of days in the plan: counted while parsing daily_list for local quests, taken from
     * daily_list_size for remote ones.
     */
    private int dayCount = 0;
    private ArrayList<DayPlan> dayList = new ArrayList<>();
    /**
     * Steps of currentDay; null when no day is loaded or all days are past, which makes the
     * one-argument step getters get a null item.
     */
    private DayPlan currentDayItem = null;
    /**
     * Day indices (days since start) on which the learner completed the day; kept sorted and
     * persisted through saveCompletedDays.
     */
    ArrayList<Integer> completedDayList;
    /**
     * timeInfo and pushData come from the optional push_info object of a remote class header.
     */
    private String timeInfo = "";
    private JSONObject pushData = null;
    /**
     * Sixteen slots: the states of steps 0 to 14 for the day stored in slot 15 (STEP_SLOT_INDEX);
     * built by loadProgress and cleared by saveStep when the day changes.
     */
    ArrayList<Integer> completedDays;
    /**
     * Count stored under the quest's version-code preference; compared with versionCode to detect
     * a newer or older plan.
     */
    private int completedCount = 0;
    /**
     * version_code of the bundled plan, or 0 for remote quests.
     */
    private int versionCode = 0;
    /**
     * Zero-based index of the day the learner is on; equal to dayCount once every day is done.
     */
    private int currentDay = 0;
    /**
     * pendingQuestId and pendingDayItem hold a day staged by parseSteps; getDayItemLoaded reads
     * pendingDayItem right after, leaving currentDayItem untouched.
     */
    private int pendingQuestId = 0;
    private DayPlan pendingDayItem = null;
    /**
     * Points gained so far; grown by addStepProgress.
     */
    private int progressCount = 0;
    /**
     * Deadline in epoch seconds; once it has passed getQuestState reports STATE_EXPIRED.
     */
    private int endTime = 0;
    /**
     * Epoch seconds from which today's work opens; checked by hasTimeLeft with a ten-minute
     * margin.
     */
    private int startTime = 0;
    /**
     * Epoch seconds of the quest start; getDaysSinceStart counts calendar days from its local
     * midnight.
     */
    private int startTimestamp = 0;
    /**
     * Day index recorded when a day was last marked completed; computeStepState compares it with
     * currentDay to tell whether sharing already happened today.
     */
    private int lastDay = 0;
    /**
     * Either empty or two values, a counter and the epoch seconds it refers to; see updateStreak
     * and getRewardPoints.
     */
    ArrayList<Integer> streakData;
    /**
     * Only stores the id; loadQuest must be called before any getter that reads the plan or
     * progress.
     */
    public QuestManager(int questId) {
        this.questId = questId;
    }
    /**
     * Parses the bundled resource for the id and adopts it only if quest_info.quest_id matches.
     * Parsing comes first so a JSONException leaves title, versionCode and questId untouched,
     * though shareInfo, hintInfo and dayList may already be replaced. loadProgress must run after
     * questId is set because every preference read is keyed by it, and refreshCurrentDay after
     * that because it needs both dayList and the restored currentDay.
     */
    private boolean loadLocalQuest(int questId) {
        String content = AppUtils.readRawResource(QuestManager.getQuestResId(questId));
        try {
            JSONObject questObject = new JSONObject(content);
            JSONObject infoObject = questObject.getJSONObject("quest_info");
            if (infoObject.getInt("quest_id") != questId) {
                return false;
            }
            String title = infoObject.getString("title");
            // optInt yields 0 when version_code is absent.
            int versionCode = infoObject.optInt("version_code");

            parseShareInfo(questObject);
            parseHintsInfo(questObject.getJSONObject("hints_info"));
            parseDailyList(questObject);
            this.versionCode = versionCode;
            this.questId = questId;
            this.title = title;
            loadProgress();
            refreshCurrentDay();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Persists the five schedule values for a quest without touching any instance; updateSchedule
     * calls it and then mirrors the same values into its fields.
     */
    public static void saveProgress(int questId, int currentDay, int progressCount, int endTime, int startTime, int startTimestamp) {
        AppPreferences.setQuestValueQuestDay(questId, currentDay);
        AppPreferences.setQuestValueQuestGainPoint(questId, progressCount);
        AppPreferences.setQuestValueQuestDeadlineTime(questId, endTime);
        AppPreferences.setQuestValueQuestOpenTime(questId, startTime);
        AppPreferences.setQuestValueQuestStartTime(questId, startTimestamp);
    }
    /**
     * Replaces the in-memory list with the given one (same reference) and persists it.
     */
    private void saveCompletedDays(ArrayList<Integer> data) {
        this.completedDayList = data;
        AppPreferences.setLocalQuestShareStat(questId, this.completedDayList);
    }
    /**
     * Same pattern as saveCompletedDays, for the two-value streak list.
     */
    private void saveStreak(ArrayList<Integer> data) {
        this.streakData = data;
        AppPreferences.setQuestMoveDayCnt(questId, this.streakData);
    }
    private ArrayList<Integer> getStreakData() {
        return this.streakData;
    }
    // 保存最后打卡的日期
    private void saveLastDay(int lastTime) {
        // The field takes the argument while the stored value is this.currentDay; addCompletedDay,
        // the only caller shown, passes currentDay, so both hold the same day index.
        this.lastDay = lastTime;
        AppPreferences.setTodayShareQuest(questId, this.currentDay);
    }
    /**
     * Keys of share_info must be decimal integers (day indices or 999); a non-numeric key throws
     * NumberFormatException, which loadLocalQuest's JSONException catch does not cover.
     */
    private void parseShareInfo(JSONObject json) throws JSONException {
        Map<Integer, String> hintsInfo = new HashMap<>();
        JSONObject hintsInfoObject = json.getJSONObject("share_info");
        Iterator<String> hintsKeys = hintsInfoObject.keys();
        while (hintsKeys.hasNext()) {
            String key = hintsKeys.next();
            hintsInfo.put(Integer.parseInt(key), hintsInfoObject.getString(key));
        }
        this.shareInfo = hintsInfo;
    }
    /**
     * Single-entry map used for remote quests: only the last-day text under 999, so
     * shareInfo.size() is 1 and tap steps always resolve to TYPE_TAP_PROGRESS.
     */
    private void initDefaultShareInfo() {
        Map<Integer, String> hintsInfo = new HashMap<>();
        hintsInfo.put(999, "任务达成");
        shareInfo = hintsInfo;
    }
    /**
     * Reads version_code without loading the quest: 0 for remote ids, which have no bundled
     * resource, 0 when the key is absent, and -1 when the JSON fails to parse.
     */
    public static int getQuestVersion(int questId) {
        if (isRemoteQuest(questId)) {
            return 0;
        }
        String content = AppUtils.readRawResource(QuestManager.getQuestResId(questId));
        try {
            JSONObject questObject = new JSONObject(content);
            JSONObject infoObject = questObject.getJSONObject("quest_info");
            return infoObject.optInt("version_code");
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Maps a local quest id to its bundled JSON resource; ids not listed give 0.
     */
    public static int getQuestResId(int questId) {
        int resId = 0;
        switch (questId) {
            case 5000:
                resId = R.raw.v2_fifty_quest;
                break;
            case 5004:
                resId = R.raw.v1_fifty_handwriting_quest;
                break;
            case 5007:
                resId = R.raw.v1_fifty_pronunciation_quest;
                break;
            case 5010:
                resId = R.raw.v2_brcj1_part_a_quest;
                break;
            case 5013:
                resId = R.raw.v1_brcj1_part_b_quest;
                break;
            case 5016:
                resId = R.raw.v1_brcj1_part_c_quest;
                break;
            case 5020:
                resId = R.raw.v3_brcj2_part_a_quest;
                break;
            case 5023:
                resId = R.raw.v2_brcj2_part_b_quest;
                break;
            case 5026:
                resId = R.raw.v2_brcj2_part_c_quest;
                break;
            case 5030:
                resId = R.raw.v1_brzj1_part_a_quest;
                break;
            case 5050:
                resId = R.raw.v2_dajia1_part_a_quest;
                break;
            case 5053:
                resId = R.raw.v2_dajia1_part_b_quest;
                break;
            case 5056:
                resId = R.raw.v2_dajia1_part_c_quest;
                break;
            case 5060:
                resId = R.raw.v1_dajia2_part_a_quest;
                break;
            case 5210:
                resId = R.raw.v1_word_quest_brcj1;
                break;
            case 5220:
                resId = R.raw.v1_word_quest_brcj2;
                break;
            case 5230:
                resId = R.raw.v1_word_quest_brzj1;
                break;
            case 5240:
                resId = R.raw.v1_word_quest_brzj2;
                break;
            case 5250:
                resId = R.raw.v1_word_quest_dj1;
                break;
            case 5260:
                resId = R.raw.v1_word_quest_dj2;
                break;
            case 5270:
                resId = R.raw.v1_word_quest_gkry;
                break;
            case 5290:
                resId = R.raw.v1_word_quest_n4;
                break;
            case 5310:
                resId = R.raw.v1_word_quest_n2;
                break;
            case 5314:
                resId = R.raw.v1_word_quest_n2_core;
                break;
            case 5320:
                resId = R.raw.v1_word_quest_n1;
                break;
            case 5330:
                resId = R.raw.v1_word_quest_xb1;
                break;
            case 5340:
                resId = R.raw.v1_word_quest_xb2;
                break;
            case 5350:
                resId = R.raw.v1_word_quest_xb3;
                break;
            case 5360:
                resId = R.raw.v1_word_quest_xb4;
                break;
            case 5370:
                resId = R.raw.v1_word_quest_zhry1;
                break;
            case 5380:
                resId = R.raw.v1_word_quest_zhry2;
                break;
            case 5390:
                resId = R.raw.v1_word_quest_zhry3;
                break;
            case 5400:
                resId = R.raw.v1_word_quest_zhry4;
                break;
            case 5410:
                resId = R.raw.v1_word_quest_ddcj1;
                break;
            case 5420:
                resId = R.raw.v1_word_quest_ddcj2;
                break;
            case 5430:
                resId = R.raw.v1_word_quest_ddzj1;
                break;
            case 5440:
                resId = R.raw.v1_word_quest_ddzj2;
                break;
            case 5450:
                resId = R.raw.v1_word_quest_v2dj1;
                break;
            case 5460:
                resId = R.raw.v1_word_quest_v2dj2;
                break;
            case 6010:
                resId = R.raw.v1_brcj1_primary_talk_part_a_quest;
                break;
            case 6013:
                resId = R.raw.v1_brcj1_primary_talk_part_b_quest;
                break;
            case 6016:
                resId = R.raw.v1_brcj1_primary_talk_part_c_quest;
                break;
            case 6020:
                resId = R.raw.v2_brcj2_primary_talk_part_a_quest;
                break;
            case 6023:
                resId = R.raw.v2_brcj2_primary_talk_part_b_quest;
                break;
            case 6026:
                resId = R.raw.v2_brcj2_primary_talk_part_c_quest;
                break;
        }
        return resId;
    }
    /**
     * Ids from 40000 up are remote quests whose plan lives in AppPreferences rather than a
     * resource.
     */
    public static boolean isRemoteQuest(int questId) {
        return questId >= 40000;
    }
    /**
     * Ids in [90000, 110000), all of which also count as remote under isRemoteQuest.
     */
    public static boolean isSpecialQuest(int questId) {
        return questId >= 90000 && questId < 110000;
    }
    /**
     * True for exactly the 25 ids that getQuestResId maps to word_quest resources.
     */
    public static boolean isWordQuest(int questId) {
        switch (questId) {
            case 5210:
            case 5220:
            case 5230:
            case 5240:
            case 5250:
            case 5260:
            case 5270:
            case 5290:
            case 5310:
            case 5314:
            case 5320:
            case 5330:
            case 5340:
            case 5350:
            case 5360:
            case 5370:
            case 5380:
            case 5390:
            case 5400:
            case 5410:
            case 5420:
            case 5430:
            case 5440:
            case 5450:
            case 5460:
                return true;
        }
        return false;
    }
    /**
     * Loads the class header stored for the id, then the stored steps of defaultDay, which
     * loadDayFromJson makes the current day, overriding the day restored by loadPresetClass.
     * Returns true even when nothing is stored; on a fresh instance dayCount then stays 0 and
     * getQuestState reports STATE_DAILY_PENDING.
     */
    private boolean loadRemoteQuest(int questId, int defaultDay) {
        this.questId = questId;
        String classInfo = AppPreferences.getClassInfo(questId);
        if (!TextUtils.isEmpty(classInfo)) {
            loadPresetClass(classInfo);
            // Day JSON is keyed by quest id, day and preset version, so loadPresetClass must set
            // presetVersion first.
            String day = AppPreferences.getPresetClassStep(questId, defaultDay, this.presetVersion);
            if (!TextUtils.isEmpty(day)) {
                loadDayFromJson(defaultDay, day);
            }
        }
        return true;
    }
    /**
     * Always stores all eight keys, each as an empty string when missing, so lookups for them
     * never return null.
     */
    private void parseHintsInfo(JSONObject json) throws JSONException {
        Map<String, String> hintsInfo = new HashMap<>();
        hintsInfo.put("all_start", json.optString("all_start"));
        hintsInfo.put("day_start", json.optString("day_start"));
        hintsInfo.put("day_normal", json.optString("day_normal"));
        hintsInfo.put("reward_pick", json.optString("reward_pick"));
        hintsInfo.put("day_end_hint", json.optString("day_end_hint"));
        hintsInfo.put("day_end", json.optString("day_end"));
        hintsInfo.put("all_end", json.optString("all_end"));
        hintsInfo.put("all_fail", json.optString("all_fail"));
        this.hintInfo = hintsInfo;
    }
    public String getQuestKey(int step) {
        return getQuestKey(currentDay, step);
    }
    /**
     * Two-argument getters like this one resolve the day through getDayItem: for a remote quest
     * any day other than currentDay is reparsed from stored JSON on each call, and a day with
     * nothing stored yields a null item that is then dereferenced. A missing key falls back to an
     * empty string.
     */
    public String getQuestKey(int day, int step) {
        try {
            return getStepItem(day, step).config.getString("quest_key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Reads from the current day; 0 when star is missing or not a number.
     */
    public int getStar(int step) {
        try {
            return getStepItem(step).config.getInt("star");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * 0 when quest_id is missing, without logging.
     */
    public int getStepQuestId(int step) {
        try {
            return getStepItem(step).config.getInt("quest_id");
        } catch (JSONException e) {
            return 0;
        }
    }
    public int getLessonNo(int step) {
        return getLessonNo(currentDay, step);
    }
    /**
     * Reads from the nested talk_room object; a missing talk_room and a missing lesson_no both
     * land in the catch and give 0.
     */
    public int getLessonNo(int day, int step) {
        try {
            return getStepItem(day, step).config.getJSONObject("talk_room").getInt("lesson_no");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
    public String getTalkRoomType(int step) {
        return getTalkRoomType(currentDay, step);
    }
    /**
     * Each talk_room getter here falls back to an empty string or 0 when talk_room or the
     * requested field is missing.
     */
    public String getTalkRoomType(int day, int step) {
        try {
            return getStepItem(day, step).config.getJSONObject("talk_room").getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getThemeName(int step) {
        return getTheme(currentDay, step);
    }
    public String getTheme(int day, int step) {
        try {
            return getStepItem(day, step).config.getJSONObject("talk_room").getString("theme");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getTalkRoomImageUrl(int step) {
        return getTalkRoomImageUrl(currentDay, step);
    }
    public String getTalkRoomImageUrl(int day, int step) {
        try {
            return getStepItem(day, step).config.getJSONObject("talk_room").getString("image_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getMessageText(int step) {
        return getMessageText(currentDay, step);
    }
    public String getMessageText(int day, int step) {
        try {
            return getStepItem(day, step).config.getJSONObject("talk_room").getString("message_text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getTalkRoomTitle(int step) {
        return getTalkRoomTitle(currentDay, step);
    }
    public String getTalkRoomTitle(int day, int step) {
        try {
            return getStepItem(day, step).config.getJSONObject("talk_room").getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public int getRecordAverageLength(int step) {
        return getRecordAverageLength(currentDay, step);
    }
    public int getRecordAverageLength(int day, int step) {
        try {
            return getStepItem(day, step).config.getJSONObject("talk_room").getInt("record_average_length");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
    public String getTalkRoomImageName(int step) {
        return getTalkRoomImageName(currentDay, step);
    }
    public String getTalkRoomImageName(int day, int step) {
        try {
            return getStepItem(day, step).config.getJSONObject("talk_room").getString("image_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getTalkRoomDataPath(int step) {
        return getTalkRoomDataPath(currentDay, step);
    }
    public String getTalkRoomDataPath(int day, int step) {
        try {
            return getStepItem(day, step).config.getJSONObject("talk_room").getString("data_path");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getTalkRoomMessageType(int step) {
        return getTalkRoomMessageType(currentDay, step);
    }
    /**
     * Unlike its neighbours this falls back to voice, not an empty string, when the field or
     * talk_room is missing.
     */
    public String getTalkRoomMessageType(int day, int step) {
        try {
            return getStepItem(day, step).config.getJSONObject("talk_room").getString("message_type");
        } catch (JSONException e) {
            return "voice";
        }
    }
    public String getTalkGroupTag(int step) {
        return getTalkGroupTag(currentDay, step);
    }
    public String getTalkGroupTag(int day, int step) {
        try {
            return getStepItem(day, step).config.getJSONObject("talk_room").getString("talk_group_tag");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Builds a numeric group id from the quest id and talk_group_tag; only tags 1 to 999 count,
     * and anything else, including a missing or non-numeric tag read as 0, gives 0. For quest
     * 40012 and tag 7: 40012 * 1000 + 7 = 40012007. The step is looked up with isRemote true, so
     * the day's JSON must be stored in preferences.
     */
    public int getTalkGroupId(int day, int step) {
        JSONObject talkRoom = getStepItemLoaded(day, step, true).config.optJSONObject("talk_room");
        if (talkRoom == null) {
            return 0;
        }
        int tag = talkRoom.optInt("talk_group_tag");
        return tag > 0 && tag < 1000 ? getCurrentQuestId() * 1000 + tag : 0;
    }
    /**
     * Same tag range as getTalkGroupId but prefixed with G and based on classId + 40000 instead of
     * the quest id: classId 12 and tag "7" give "G" + (40012 * 1000 + 7) = "G40012007". A
     * non-integer tag returns an empty string before parseInt could throw.
     */
    public String getTalkGroupName(int step) {
        try {
            String tag = getStepItem(currentDay, step).config.getJSONObject("talk_room").getString("talk_group_tag");
            if (!AppUtils.isInteger(tag)) {
                return "";
            }
            int tagNo = Integer.parseInt(tag);
            if (tagNo > 0 && tagNo < 1000) {
                return "G" + ((classId + 40000) * 1000 + tagNo);
            }
            return "";
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Same rule as the one-argument form, for an explicit day.
     */
    public String getTalkGroupName(int day, int step) {
        try {
            String tag = getStepItem(day, step).config.getJSONObject("talk_room").getString("talk_group_tag");
            if (!AppUtils.isInteger(tag)) {
                return "";
            }
            int tagNo = Integer.parseInt(tag);
            if (tagNo > 0 && tagNo < 1000) {
                return "G" + ((classId + 40000) * 1000 + tagNo);
            }
            return "";
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
    public ArrayList<Integer> getVdataIds(int step) {
        return getVdataIds(currentDay, step);
    }
    /**
     * Returns null, not an empty list, when vdata_ids is missing or holds a non-integer;
     * buildVideoItems treats null as no videos.
     */
    public ArrayList<Integer> getVdataIds(int day, int step) {
        try {
            ArrayList<Integer> vdataIds = new ArrayList<>();
            JSONArray idArray = getStepItem(day, step).config.getJSONArray("vdata_ids");
            for (int i = 0; i < idArray.length(); i++) {
                vdataIds.add(idArray.getInt(i));
            }
            return vdataIds;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public String getVoiceUrl(int step) {
        return getVoiceUrl(currentDay, step);
    }
    public String getVoiceUrl(int day, int step) {
        try {
            return getStepItem(day, step).config.getString("voice_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public ArrayList<String> getVdataNames(int step) {
        return getVdataNames(currentDay, step);
    }
    public ArrayList<String> getVdataNames(int day, int step) {
        try {
            ArrayList<String> vdataIds = new ArrayList<>();
            JSONArray idArray = getStepItem(day, step).config.getJSONArray("vdata_names");
            for (int i = 0; i < idArray.length(); i++) {
                vdataIds.add(idArray.getString(i));
            }
            return vdataIds;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Prefixes each entry with vdata_base; when the base is missing the prefix is empty, so
     * entries pass through unchanged. Base "v/" with entries ["a.mp4"] gives ["v/a.mp4"]; a
     * missing vdata_paths gives null.
     */
    public ArrayList<String> getVdataPaths(int day, int step) {
        String base = getVdataBase(day, step);
        try {
            ArrayList<String> vdataPaths = new ArrayList<>();
            JSONArray idArray = getStepItem(day, step).config.getJSONArray("vdata_paths");
            for (int i = 0; i < idArray.length(); i++) {
                vdataPaths.add(base + idArray.getString(i));
            }
            return vdataPaths;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public String getVdataBase(int day, int step) {
        try {
            return getStepItem(day, step).config.getString("vdata_base");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public int getVdataId(int step) {
        return getVdataId(currentDay, step);
    }
    public int getVdataId(int day, int step) {
        try {
            return getStepItem(day, step).config.getInt("vdata_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Current-day lesson ids; null when lesson is missing or holds a non-integer.
     */
    public ArrayList<Integer> getLessonIds(int step) {
        try {
            ArrayList<Integer> lessonIds = new ArrayList<>();
            JSONArray idArray = getStepItem(step).config.getJSONArray("lesson");
            for (int i = 0; i < idArray.length(); i++) {
                lessonIds.add(idArray.getInt(i));
            }
            return lessonIds;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    public JSONObject getLessonList(int step) {
        try {
            return getStepItem(step).config.getJSONObject("lesson_list");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    public JSONObject getLessonList(int day, int step) {
        try {
            return getStepItem(day, step).config.getJSONObject("lesson_list");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    public String getNbkBaseUrl(int step) {
        try {
            return getStepItem(step).config.getString("nbk_base_url");
        } catch (JSONException e) {
            return "";
        }
    }
    public String getNbkBaseUrl(int day, int step) {
        try {
            return getStepItem(day, step).config.getString("nbk_base_url");
        } catch (JSONException e) {
            return "";
        }
    }
    /**
     * Unlike the list getters around it, returns an empty list rather than null when quiz_data is
     * missing; entries are read with optString, so non-string values come back as text.
     */
    public ArrayList<String> getQuizData(int step) {
        ArrayList<String> ret = new ArrayList<>();
        try {
            JSONArray jsonArray = getStepItem(step).config.getJSONArray("quiz_data");
            for (int i = 0; i < jsonArray.length(); i ++) {
                ret.add(jsonArray.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
    public String getListBase(int step) {
        try {
            return getStepItem(step).config.getString("list_base");
        } catch (JSONException e) {
            return "";
        }
    }
    public String getListBase(int day, int step) {
        try {
            return getStepItem(day, step).config.getString("list_base");
        } catch (JSONException e) {
            return "";
        }
    }
    public ArrayList<Integer> getListIds(int step) {
        try {
            ArrayList<Integer> listIds = new ArrayList<>();
            JSONArray idArray = getStepItem(step).config.getJSONArray("list");
            for (int i = 0; i < idArray.length(); i++) {
                listIds.add(idArray.getInt(i));
            }
            return listIds;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    public ArrayList<Integer> getListIds(int day, int step) {
        try {
            ArrayList<Integer> listIds = new ArrayList<>();
            JSONArray idArray = getStepItem(day, step).config.getJSONArray("list");
            for (int i = 0; i < idArray.length(); i++) {
                listIds.add(idArray.getInt(i));
            }
            return listIds;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    public ArrayList<Integer> getLessonIds(int day, int step) {
        try {
            ArrayList<Integer> lessonIds = new ArrayList<>();
            JSONArray idArray = getStepItem(day, step).config.getJSONArray("lesson");
            for (int i = 0; i < idArray.length(); i++) {
                lessonIds.add(idArray.getInt(i));
            }
            return lessonIds;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Reads the same lesson array as getLessonIds, with the same null result when it is missing.
     */
    public ArrayList<Integer> getLessonIdList(int step) {
        try {
            ArrayList<Integer> lids = new ArrayList<>();
            JSONArray idArray = getStepItem(step).config.getJSONArray("lesson");
            for (int i = 0; i < idArray.length(); i++) {
                lids.add(idArray.getInt(i));
            }
            return lids;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public ArrayList<Integer> getLessonIdList(int day, int step) {
        try {
            ArrayList<Integer> lids = new ArrayList<>();
            JSONArray idArray = getStepItem(day, step).config.getJSONArray("lesson");
            for (int i = 0; i < idArray.length(); i++) {
                lids.add(idArray.getInt(i));
            }
            return lids;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * optString makes a missing require an empty string with no exception; the step item itself
     * must still exist.
     */
    public String getRequire(int step) {
        return getStepItem(step).config.optString("require");
    }
    public String getRequire(int day, int step) {
        return getStepItem(day, step).config.optString("require");
    }
    public String getFailMsg(int step) {
        try {
            return getStepItem(step).config.getString("fail_msg");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
    public String getSurveyCode(int step) {
        try {
            return getStepItem(step).config.getString("survey_code");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
    public int getEvalSceneIdx(int step) {
        try {
            return getStepItem(step).config.getInt("eval_s_scene_idx");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }
    public ArrayList<Integer> getAuthScenes(int step) {
        try {
            ArrayList<Integer> lids = new ArrayList<>();
            JSONArray idArray = getStepItem(step).config.getJSONArray("auth_scenes");
            for (int i = 0; i < idArray.length(); i++) {
                lids.add(idArray.getInt(i));
            }
            return lids;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public ArrayList<Integer> getAuthScenes(int day, int step) {
        try {
            ArrayList<Integer> lids = new ArrayList<>();
            JSONArray idArray = getStepItem(day, step).config.getJSONArray("auth_scenes");
            for (int i = 0; i < idArray.length(); i++) {
                lids.add(idArray.getInt(i));
            }
            return lids;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public int getChallengeMode(int step) {
        try {
            return getStepItem(step).config.getInt("challenge_mode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
    public int getQuestDay(int step) {
        try {
            return getStepItem(step).config.getInt("quest_day");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }
    public int getElem(int step) {
        try {
            return getStepItem(step).config.getInt("elem");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }
    public int getChallengeMode(int day, int step) {
        try {
            return getStepItem(day, step).config.getInt("challenge_mode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
    public ArrayList<Integer> getChallengeMethods(int step) {
        try {
            ArrayList<Integer> lids = new ArrayList<>();
            JSONArray idArray = getStepItem(step).config.getJSONArray("challenge_methods");
            for (int i = 0; i < idArray.length(); i++) {
                lids.add(idArray.getInt(i));
            }
            return lids;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public ArrayList<Integer> getChallengeMethods(int day, int step) {
        try {
            ArrayList<Integer> lids = new ArrayList<>();
            JSONArray idArray = getStepItem(day, step).config.getJSONArray("challenge_methods");
            for (int i = 0; i < idArray.length(); i++) {
                lids.add(idArray.getInt(i));
            }
            return lids;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Step 0 is scored with fixed values rather than its reward_point: 20 when its type resolves
     * to TYPE_TAP_PROGRESS, else 5. Other steps use reward_point from the plan. Because tap and
     * share steps resolve through computeStepState, step 0's value depends on the day and share
     * state at call time.
     */
    public int getRewardPointOf(int step) {
        if (step == 0) {
            if (getMainTypeCode(step) == TYPE_TAP_PROGRESS) {
                return 20;
            } else {
                return 5;
            }
        } else {
            return getStepItem(step).rewardPoint;
        }
    }
    /**
     * 0 when good_id is missing; the exception is dropped without logging.
     */
    public int getGoodId(int step) {
        try {
            return getStepItem(step).config.getInt("good_id");
        } catch (JSONException ignored) {

        }
        return 0;
    }
    /**
     * Returns 0 for every step when slot 15 holds another day, so states saved for an earlier day
     * read as untouched. completedDays must have been built by loadProgress, and step must be
     * within 0 to 15.
     */
    protected int getStoredStep(int step) {
        if (completedDays.get(STEP_SLOT_INDEX) != currentDay) {
            return 0;
        }
        return completedDays.get(step);
    }
    // 未记录的步骤视为第一个可做的步骤
    public int getStepState(int step) {
        // Step 0 is the gate: until it has a saved state, only step 0 reports 1 and all others 0.
        // After that any step without a saved state reports 1, and saved states (for example 3
        // from markStepDone) pass through unchanged.
        if (getStoredStep(0) == 0) {
            if (step == 0) {
                return 1;
            }
            return 0;
        }
        int state = getStoredStep(step);
        if (state == 0) {
            return 1;
        }
        return state;
    }
    /**
     * Fixed at 5 whatever the step.
     */
    public int getStepLimit(int step) {
        return 5;
    }

    public int getGainPointLimit(int step) {
        return getGainPointLimit(currentDay, step);
    }

    /**
     * 0 when gain_point_limit is missing.
     */
    public int getGainPointLimit(int day, int step) {
        try {
            return getStepItem(day, step).config.getInt("gain_point_limit");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getPresetVersion() {
        return presetVersion;
    }
    /**
     * Takes the part after # when the name splits into exactly two parts, so "Unit 1#Video" gives
     * "Video". Names with no # or with two or more # come back whole.
     */
    public String getTitlePart(int day, int step) {
        String title = getStepItem(day, step).stepName;
        String[] titleSplit = title.split("#");
        if (titleSplit.length == 2) {
            title = titleSplit[1];
        }
        return title;
    }
    public String getTitlePart(int step) {
        return getTitlePart(currentDay, step);
    }
    /**
     * optString gives an empty string when input_pass_rate is absent.
     */
    public String getInputPassRate(int step) {
        return getStepItem(step).config.optString("input_pass_rate");
    }
    public String getInputPassRate(int day, int step) {
        return getStepItem(day, step).config.optString("input_pass_rate");
    }
    public String getSubmitRequire(int step) {
        return getStepItem(step).config.optString("submit_require");
    }
    public String getSubmitRequire(int day, int step) {
        return getStepItem(day, step).config.optString("submit_require");
    }
    /**
     * Tap and share steps resolve through computeStepState, which looks at the current day and
     * today's share state, so for them a match depends on the moment of the call, not on day.
     */
    public ArrayList<Integer> getIndexesByType(int day, int type) {
        ArrayList<Integer> stepIndexList = new ArrayList<>();
        for (int i = 0; i < getStepCountOf(day); i ++) {
            if (getMainTypeCode(day, i) == type) {
                stepIndexList.add(i);
            }
        }
        return stepIndexList;
    }
    /**
     * Returns an empty list for vid 0, else one item carrying vid (through setDuration) and the
     * title.
     */
    public ArrayList<VideoItem> buildVideoList( int vid, String title) {
        ArrayList<VideoItem> videoList = new ArrayList<>();
        if (vid == 0) {
            return videoList;
        }
        VideoItem videoItem = new VideoItem();
        videoItem.setDuration(vid);
        videoItem.setTitle(title);
        videoList.add(videoItem);
        return videoList;
    }
    /**
     * Pairs ids and names by index and stops at the shorter list; null for either gives an empty
     * list. Ids [7, 8, 9] with names ["a", "b"] give two items.
     */
    public ArrayList<VideoItem> buildVideoItems(ArrayList<Integer> vdataIds, ArrayList<String> vdataNames) {
        ArrayList<VideoItem> videoItems = new ArrayList<>();
        if (vdataIds != null && vdataNames != null) {
            for (int i = 0; i < vdataIds.size() && i < vdataNames.size(); i++) {
                VideoItem videoItem = new VideoItem();
                videoItem.setDuration(vdataIds.get(i));
                videoItem.setTitle(vdataNames.get(i));
                videoItems.add(videoItem);
            }
        }
        return videoItems;
    }
    /**
     * Same pairing as buildVideoItems, with each name passed to setThumbnail.
     */
    public ArrayList<VideoItem> buildVideoItemsByName(ArrayList<String> vdataNames, ArrayList<String> vdataTitle) {
        ArrayList<VideoItem> videoItems = new ArrayList<>();
        if (vdataNames != null && vdataTitle != null) {
            for (int i = 0; i < vdataNames.size() && i < vdataTitle.size(); i++) {
                VideoItem videoItem = new VideoItem();
                videoItem.setThumbnail(vdataNames.get(i));
                videoItem.setTitle(vdataTitle.get(i));
                videoItems.add(videoItem);
            }
        }
        return videoItems;
    }
    /**
     * For tap-type steps of a quest with more than one share entry (local quests) the label is the
     * day's finish hint; otherwise it is the part of the step name before #, e.g. "Unit 1" from
     * "Unit 1#Video".
     */
    public String getDisplayName(int step) {
        int rewardState = getMainTypeCode(step);
        if ((rewardState == TYPE_TAP_PROGRESS || rewardState == TYPE_TAP) && shareInfo.size() != 1) {
            return getFinishHint(step);
        }
        String title = getStepItem(step).stepName;
        String[] titleSplit = title.split("#");
        if (titleSplit.length == 2) {
            title = titleSplit[0];
        }
        return title;
    }
    /**
     * Unlike the one-argument form, tap types always take the finish hint, even with the single
     * remote share entry. getFinishHint does not use its argument, so the hint follows currentDay
     * and the days since start, not day. Remote or local lookup is chosen from questId rather than
     * from the loaded quest.
     */
    public String getDisplayName(int day, int step, int questId) {
        int rewardState = getMainTypeCode(day, step, isRemoteQuest(questId));
        if ((rewardState == TYPE_TAP_PROGRESS || rewardState == TYPE_TAP)) {
            return getFinishHint(day);
        }
        String title = getStepItemLoaded(day, step, isRemoteQuest(questId)).stepName;
        String[] titleSplit = title.split("#");
        if (titleSplit.length == 2) {
            title = titleSplit[0];
        }
        return title;
    }
    /**
     * Forces a lookup of one step and discards the result; for a remote quest this reparses the
     * day's stored JSON into pendingDayItem.
     */
    public void prepareStepItem(int day, int step) {
        getStepItemLoaded(day, step, isCurrentRemote());
    }

    /**
     * Null when a remote day has no stored JSON; otherwise the step by index, which throws when
     * out of range. For local quests getDayItemLoaded indexes dayList directly, so day must be in
     * range too.
     */
    @Deprecated
    protected StepItem getStepItemLoaded(int day, int step, boolean isRemote) {
        DayPlan dayPlan = getDayItemLoaded(day, isRemote);
        if (dayPlan == null) {
            return null;
        } else {
            return dayPlan.steps.get(step);
        }
    }
    /**
     * Decides what a tap or share step is right now. The last day and remote quests (single share
     * entry) always give TYPE_TAP_PROGRESS. Otherwise a share hint keyed by today's
     * days-since-start gives TYPE_SHARE_PENDING once that day is completed and not yet shared on
     * currentDay, else TYPE_TAP_PROGRESS; days without a hint give TYPE_TAP. Example: hint under
     * key 3, three days since start, 3 in completedDayList, lastDay 2 and currentDay 4 of ten give
     * TYPE_SHARE_PENDING.
     */
    protected int computeStepState() {
        if (currentDay == dayCount - 1) {
            return TYPE_TAP_PROGRESS;
        }
        if (shareInfo.size() == 1) {
            return TYPE_TAP_PROGRESS;
        }
        int days = (int) getDaysSinceStart();
        String s = shareInfo.get(days);
        if (s != null) {
            boolean isCompletedDay = isCompletedDay(days);
            boolean isSharedToday = this.lastDay == currentDay;
            if (isCompletedDay && !isSharedToday) {
                return TYPE_SHARE_PENDING;
            } else {
                return TYPE_TAP_PROGRESS;
            }
        }
        return TYPE_TAP;
    }
    public String getMainType(int step) {
        return getStepItem(step).mainType;
    }
    /**
     * Resolves the type of a step of the current day.
     */
    public int getMainTypeCode(int step) {
        return parseMainType(getMainType(step));
    }
    public int getMainTypeCode(int day, int step) {
        return parseMainType(getStepItem(day, step).mainType);
    }
    /**
     * Passes an empty string when the step cannot be loaded, so a missing day yields TYPE_UNKNOWN
     * instead of a dereference of null; a present day is loaded twice.
     */
    @Deprecated
    public int getMainTypeCode(int day, int step, boolean isRemote) {
        return parseMainType(getStepItemLoaded(day, step, isRemote) != null ? getStepItemLoaded(day, step, isRemote).mainType : "");
    }
    /**
     * Ignores step. On the last day returns the 999 entry, which is null if the map has none;
     * otherwise the share text for today's days-since-start, or 打卡 when none is set.
     */
    protected String getFinishHint(int step) {
        if (currentDay == dayCount - 1) {
            return shareInfo.get(999);
        }
        int day = (int) getDaysSinceStart();
        String hintText = shareInfo.get(day);
        if (hintText != null) {
            return hintText;
        } else {
            return "打卡";
        }
    }
    /**
     * Sorts the shared list in place before the binary search, since binarySearch needs ascending
     * order; only presence of day matters.
     */
    protected boolean isCompletedDay(int day) {
        ArrayList<Integer> completedDays = completedDayList;
        Collections.sort(completedDays);
        int result = Collections.binarySearch(completedDays, day);
        if (result < 0) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Adds a day at most once: a day already present returns early without saving or touching
     * lastDay. A new day is inserted, the list re-sorted and persisted, and currentDay is recorded
     * as the last completed day, which computeStepState then reads as already shared today.
     */
    protected void addCompletedDay(int day) {
        ArrayList<Integer> days = completedDayList;
        Collections.sort(days);
        if (Collections.binarySearch(days, day) >= 0) {
            return;
        }
        days.add(day);
        Collections.sort(days);
        saveCompletedDays(days);
        saveLastDay(this.currentDay);
    }
    /**
     * Keys the day by days since start, not currentDay, matching how computeStepState and
     * getFinishHint look days up; before the start day getDaysSinceStart returns -1 and that value
     * is stored as-is.
     */
    public void markTodayCompleted() {
        addCompletedDay((int) getDaysSinceStart());
    }
    /**
     * True while currentDay has not reached dayCount, the exact opposite of isAllDaysDone.
     */
    protected boolean isStepsRemaining() {
        return currentDay < dayCount;
    }
    public boolean isAllDaysDone() {
        return currentDay >= dayCount;
    }
    /**
     * True if any step of the current day reports state 2; getQuestState then gives
     * STATE_ALL_DONE.
     */
    protected boolean hasStepTypeTwoDone() {
        for (int i = 0; i < getStepCount(); i ++) {
            if (getStepState(i) == 2) {
                return true;
            }
        }
        return false;
    }
    /**
     * True when every step either resolves to TYPE_SHARE_PENDING or has state 3; an empty day
     * returns true.
     */
    protected boolean allStepsFinished() {
        for (int i = 0; i < getStepCount(); i ++) {
            if (getMainTypeCode(i) != TYPE_SHARE_PENDING && getStepState(i) != 3) {
                return false;
            }
        }
        return true;
    }
    /**
     * True when no step reports 0. getStepState gives 0 only to later steps while step 0 is
     * unsaved, so once step 0 has any state this is true, and an empty day is true as well.
     */
    protected boolean allStepsDone() {
        for (int i = 0; i < getStepCount(); i ++) {
            if (getStepState(i) == 0) {
                return false;
            }
        }
        return true;
    }
    /**
     * tap and share both resolve through computeStepState, so their code varies with the day and
     * share state; every other recognised string maps to a fixed TYPE_* constant and anything else
     * to TYPE_UNKNOWN. mainType must not be null.
     */
    public int parseMainType(String mainType) {
        if (mainType.equals("tap")) {
            return computeStepState();
        }
        if (mainType.equals("share")) {
            return computeStepState();
        }
        if (mainType.equals("stat_reach")) {
            return QuestManager.TYPE_STAT_REACH;
        }
        if (mainType.equals("elem_reach")) {
            return QuestManager.TYPE_ELEM_REACH;
        }
        if (mainType.equals("lesson_reach")) {
            return TYPE_LESSON_REACH;
        }
        if (mainType.equals("res_video")) {
            return QuestManager.TYPE_RES_VIDEO;
        }
        if (mainType.equals("question_video")) {
            return QuestManager.TYPE_QUESTION_VIDEO;
        }
        if (mainType.equals("question_gain_video")) {
            return QuestManager.TYPE_QUESTION_GAIN_VIDEO;
        }
        if (mainType.equals("translate_challenge")) {
            return QuestManager.TYPE_TRANSLATE_CHALLENGE;
        }
        if (mainType.equals("info")) {
            return QuestManager.TYPE_INFO;
        }
        if (mainType.equals("word_play")) {
            return QuestManager.TYPE_WORD_PLAY;
        }
        if (mainType.equals("custom_word_play")) {
            return QuestManager.TYPE_CUSTOM_WORD_PLAY;
        }
        if (mainType.equals("direct_learn")) {
            return QuestManager.TYPE_DIRECT_LEARN;
        }
        if (mainType.equals("direct_learn_list")) {
            return QuestManager.TYPE_DIRECT_LEARN_LIST;
        }
        if (mainType.equals("direct_challenge")) {
            return QuestManager.TYPE_DIRECT_CHALLENGE;
        }
        if (mainType.equals("direct_challenge_list")) {
            return QuestManager.TYPE_DIRECT_CHALLENGE_LIST;
        }
        if (mainType.equals("custom_direct_challenge_list")) {
            return QuestManager.TYPE_CUSTOM_DIRECT_CHALLENGE_LIST;
        }
        if (mainType.equals("follow_write")) {
            return QuestManager.TYPE_FOLLOW_WRITE;
        }
        if (mainType.equals("listen_write")) {
            return QuestManager.TYPE_LISTEN_WRITE;
        }
        if (mainType.equals("res_video_list")) {
            return QuestManager.TYPE_RES_VIDEO_LIST;
        }
        if (mainType.equals("question_gain_video_list")) {
            return QuestManager.TYPE_QUESTION_GAIN_VIDEO_LIST;
        }
        if (mainType.equals("res_video_path_list")) {
            return QuestManager.TYPE_RES_VIDEO_PATH_LIST;
        }
        if (mainType.equals("lesson_star_reach")) {
            return QuestManager.TYPE_LESSON_STAR_REACH;
        }
        if (mainType.equals("kana_read")) {
            return QuestManager.TYPE_KANA_READ;
        }
        if (mainType.equals("voice_talk_room")) {
            return QuestManager.TYPE_VOICE_TALK_ROOM;
        }
        if (mainType.equals("voice_talk_room_dialog")) {
            return QuestManager.TYPE_VOICE_TALK_ROOM_DIALOG;
        }
        if (mainType.equals("sale_video_list")) {
            return QuestManager.TYPE_SALE_VIDEO_LIST;
        }
        if (mainType.equals("quest_link")) {
            return QuestManager.TYPE_QUEST_LINK;
        }
        if (mainType.equals("web_page_survey")) {
            return QuestManager.TYPE_WEB_PAGE_SURVEY;
        }
        if (mainType.equals("quest_day_reach")) {
            return QuestManager.TYPE_QUEST_DAY_REACH;
        }
        if (mainType.equals("question_page")) {
            return QuestManager.TYPE_QUESTION_PAGE;
        }
        if (mainType.equals("question_page_debug")) {
            return QuestManager.TYPE_QUESTION_PAGE_DEBUG;
        }
        if (mainType.equals("do_quest_action")) {
            return QuestManager.TYPE_DO_QUEST_ACTION;
        }
        return TYPE_UNKNOWN;
    }
    /**
     * Same 40000 threshold as isRemoteQuest, applied to the loaded id.
     */
    public boolean isCurrentRemote() {
        return getCurrentQuestId() >= 40000;
    }
    /**
     * True only once all three schedule times are nonzero, as set by updateSchedule or restored by
     * loadProgress.
     */
    public boolean isConfigured() {
        return endTime != 0 && startTimestamp != 0 && startTime != 0;
    }
    /**
     * Types 4, 10 and 12 give one item from vdata_id and the title part; types 18, 20, 15 and 16
     * pair vdata_ids with vdata_names; any other type gives an empty list. The playlist title is
     * the step's display name.
     */
    public VideoPlayList buildPlayList(int step, int startIndex) {
        int mainType = getMainTypeCode(step);
        ArrayList<VideoItem> videoList = new ArrayList<>();
        if (mainType == QuestManager.TYPE_RES_VIDEO || mainType == QuestManager.TYPE_QUESTION_VIDEO || mainType == QuestManager.TYPE_QUESTION_GAIN_VIDEO) {
            videoList = buildVideoList(getVdataId(step), getTitlePart(step));
        } else if (mainType == QuestManager.TYPE_SALE_VIDEO_LIST || mainType == QuestManager.TYPE_VOICE_TALK_ROOM
                || mainType == QuestManager.TYPE_RES_VIDEO_LIST || mainType == QuestManager.TYPE_QUESTION_GAIN_VIDEO_LIST) {
            videoList = buildVideoItems(getVdataIds(step), getVdataNames(step));
        }

        String title = getDisplayName(step);
        return new VideoPlayList(title, startIndex, videoList);
    }
    /**
     * Same selection for an explicit day, but with a fixed playlist title.
     */
    public VideoPlayList buildPlayList(int day, int step, int startIndex) {
        int mainType = getMainTypeCode(day, step);
        ArrayList<VideoItem> videoList = new ArrayList<>();
        if (mainType == QuestManager.TYPE_RES_VIDEO || mainType == QuestManager.TYPE_QUESTION_VIDEO || mainType == QuestManager.TYPE_QUESTION_GAIN_VIDEO) {
            videoList = buildVideoList(getVdataId(day, step), getTitlePart(day, step));
        } else if (mainType == QuestManager.TYPE_SALE_VIDEO_LIST || mainType == QuestManager.TYPE_VOICE_TALK_ROOM
                || mainType == QuestManager.TYPE_RES_VIDEO_LIST || mainType == QuestManager.TYPE_QUESTION_GAIN_VIDEO_LIST) {
            videoList = buildVideoItems(getVdataIds(day, step), getVdataNames(day, step));
        }

        String title = "视频播放列表";
        VideoPlayList playList = new VideoPlayList(title, startIndex, videoList);
        return playList;
    }
    /**
     * Clears the first five step states of the current day and empties the completed-days list;
     * points, schedule and streak are left alone.
     */
    public void resetAll() {
        resetStoredSteps();
        initCompletedDays();
    }
    /**
     * Only slots 0 to 4 are zeroed; later step slots keep their values.
     */
    protected void resetStoredSteps() {
        saveStep(0, 0);
        saveStep(1, 0);
        saveStep(2, 0);
        saveStep(3, 0);
        saveStep(4, 0);
    }
    /**
     * Requires both a custom_share object and a share_tag naming an existing drawable; a tag that
     * resolves to id 0 counts as no custom share.
     */
    public boolean hasCustomShare(int step) {
        JSONObject shareObject = getStepItem(step).config;
        if (shareObject.has("custom_share")) {
            String tag = getCustomShareTag(step);
            int id = AppUtils.getDrawableId(tag);
            if (id != 0) {
                return true;
            }
        }
        return false;
    }
    public int getRepeat(int step) {
        return getStepItem(step).config.optInt("repeat");
    }
    public int getRepeat(int day, int step) {
        return getStepItem(day, step).config.optInt("repeat");
    }
    /**
     * Checks share_tag explicitly before reading it; getShareTag below gets the same empty string
     * from optString when the key is missing.
     */
    public String getCustomShareTag(int step) {
        JSONObject config = getStepItem(step).config.optJSONObject("custom_share");
        if (config != null && config.has("share_tag")) {
            return config.optString("share_tag");
        }
        return "";
    }
    public String getShareTag(int step) {
        JSONObject config = getStepItem(step).config.optJSONObject("custom_share");
        if (config != null) {
            return config.optString("share_tag");
        }
        return "";
    }
    /**
     * Fills the url_base template by plain text replacement of {share_tag}, {channel} and
     * {user_id}, replacing every occurrence; with iKnew the channel gets :session appended.
     * Missing custom_share, url_base or share_tag gives an empty string, and a template without
     * placeholders comes back unchanged.
     */
    public String getShareUrl(int step, boolean iKnew) {
        JSONObject config = getStepItem(step).config.optJSONObject("custom_share");
        if (config != null) {
            String url = config.optString("url_base");
            String shareTag = config.optString("share_tag");
            if (url.isEmpty() || shareTag.isEmpty()) return "";
            String channelKey;
            if (iKnew) {
                channelKey = AnalyticsReporter.channel + ":session";
            } else {
                channelKey = AnalyticsReporter.channel;
            }
            return url.replace("{share_tag}", shareTag).replace("{channel}", channelKey)
                    .replace("{user_id}", String.format("%s", SyncManagerHolder.getInstance().getUserId()));
        }
        return "";
    }
    /**
     * Steps of the current day; 0 when no day is loaded.
     */
    public int getStepCount() {
        if (getCurrentDayItem() != null) {
            return getCurrentDayItem().steps.size();
        }
        return 0;
    }
    /**
     * Size of dayList, which only local quests fill; getDailyListSize returns dayCount, which
     * remote quests also set.
     */
    public int getDayCount() {
        return dayList.size();
    }
    /** The steps of the day whose main type code is type, in order. */
    public ArrayList<Integer> getRoomIndices(int day, int type) {
        ArrayList<Integer> indices = new ArrayList<>();
        for (int i = 0; i < getStepCountOf(day); i++) {
            if (getMainTypeCode(day, i) == type) {
                indices.add(i);
            }
        }
        return indices;
    }
    /**
     * Step count of any day through getDayItem; 0 when the day cannot be found, which for remote
     * quests may reparse stored JSON twice.
     */
    protected int getStepCountOf(int day) {
        if (getDayItem(day) != null) {
            return getDayItem(day).steps.size();
        }
        return 0;
    }
    /**
     * optInt gives 0 when question_page_id is missing.
     */
    public int getQuestionPageId(int step) {
        return getStepItem(step).config.optInt("question_page_id");
    }
    public int getQuestionPageId(int day, int step) {
        return getStepItem(day, step).config.optInt("question_page_id");
    }
    public String getQuestionPageType(int step) {
        return getStepItem(step).config.optString("question_page_type");
    }
    public String getQuestionPageType(int day, int step) {
        return getStepItem(day, step).config.optString("question_page_type");
    }
    public String getQuestionPageDataUrl(int day, int step) {
        return getStepItem(day, step).config.optString("question_page_data_url");
    }
    public String getSaleMsg(int step) {
        try {
            return getStepItem(step).config.getString("sale_msg");
        } catch (JSONException e) {
            return "";
        }
    }
    public String getSaleMsg(int day, int step) {
        try {
            return getStepItem(day, step).config.getString("sale_msg");
        } catch (JSONException e) {
            return "";
        }
    }
    public String getLearnHint(int step) {
        try {
            return getStepItem(step).config.getString("learn_hint");
        } catch (JSONException e) {
            return "";
        }
    }
    public String getLearnHint(int day, int step) {
        try {
            return getStepItem(day, step).config.getString("learn_hint");
        } catch (JSONException e) {
            return "";
        }
    }
    public String getUrl(int step) {
        try {
            return getStepItem(step).config.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
    public int getGoodId(int day, int step) {
        try {
            return getStepItem(day, step).config.getInt("good_id");
        } catch (JSONException ignored) {

        }
        return 0;
    }
    /**
     * null when the question array is missing.
     */
    public QuestionList getQuestions(int day, int step) {
        try {
            return new QuestionList(getStepItem(day, step).config.getJSONArray("question"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public QuestionList getQuestions(int step) {
        try {
            return new QuestionList(getStepItem(step).config.getJSONArray("question"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * The argument is used as a day index. Local quests return null past the end of dayList.
     * Remote quests return the loaded current day, or reparse the stored JSON for any other day
     * and give null if none is stored.
     */
    public DayPlan getDayItem(int step) {
        if (!isRemoteQuest(this.questId)) {
            if (step >= dayList.size()) {
                return null;
            }
            return dayList.get(step);
        } else {
            if (step == currentDay) {
                return currentDayItem;
            } else {
                return getDayItemLoaded(step, true);
            }
        }
    }
    /**
     * Remote: clears pendingDayItem first so a parse failure returns null instead of a previously
     * staged day; currentDay and currentDayItem stay untouched. Local: indexes dayList and throws
     * when day is out of range.
     */
    @Deprecated
    public DayPlan getDayItemLoaded(int day, boolean isRemote) {
        if (isRemote) {
            String dayJson = AppPreferences.getPresetClassStep(this.questId, day, presetVersion);
            if (!TextUtils.isEmpty(dayJson)) {
                pendingDayItem = null;
                parseSteps(day, dayJson);
                return pendingDayItem;
            }
        } else {
            return dayList.get(day);
        }
        return null;
    }
    /**
     * Returns the current day index, not a step index.
     */
    public int getCurrentStep() {
        return currentDay;
    }
    /**
     * Saves state 3, then adds the step's reward points; calling it twice for the same step adds
     * the points twice.
     */
    public void markStepDone(int step) {
        saveStep(step, 3);
        addStepProgress(step);
    }
    /**
     * Updates the field and persists the new total at once.
     */
    public void setProgressCount(int progressCount) {
        this.progressCount = progressCount;
        AppPreferences.setQuestValueQuestGainPoint(this.questId, progressCount);
    }
    /**
     * Example: progress 40 and step 0 resolving to TYPE_TAP_PROGRESS give 40 + 20 = 60.
     */
    protected void addStepProgress(int step) {
        int rewardPoints = getRewardPointOf(step);
        setProgressCount(progressCount + rewardPoints);
    }

    public String getMsg(int step) {
        try {
          return getStepItem(step).config.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
    public String getMsg(int day, int step) {
        try {
            return getStepItem(day, step).config.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Reads description from the current day.
     */
    public String getDescription(int step) {
        return getDescription(this.currentDay, step);
    }
    public String getDescription(int day, int step) {
        try {
            return getStepItem(day, step).config.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * null when the words array is missing.
     */
    public HandwritingWordList getHandwritingWords(int step) {
        try {
            JSONObject config = getStepItem(step).config;
            return new HandwritingWordList(config.getJSONArray("words"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public HandwritingWordList getHandwritingWords(int day, int step) {
        try {
            JSONObject config = getStepItem(day, step).config;
            return new HandwritingWordList(config.getJSONArray("words"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Kana strings of a current-day step; null when kanas is missing.
     */
    public ArrayList<String> getKanas(int step) {
        try {
            ArrayList<String> kanas = new ArrayList<>();
            JSONArray idArray = getStepItem(step).config.getJSONArray("kanas");
            for (int i = 0; i < idArray.length(); i++) {
                kanas.add(idArray.getString(i));
            }
            return kanas;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public ArrayList<String> getKanas(int day, int step) {
        try {
            ArrayList<String> kanas = new ArrayList<>();
            JSONArray idArray = getStepItem(day, step).config.getJSONArray("kanas");
            for (int i = 0; i < idArray.length(); i++) {
                kanas.add(idArray.getString(i));
            }
            return kanas;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Null when no current day is loaded; the getters that read .config from it then fail, so a
     * day must be loaded first.
     */
    protected StepItem getStepItem(int step) {
        if (getCurrentDayItem() != null) {
            return getCurrentDayItem().steps.get(step);
        }
        return null;
    }
    protected StepItem getStepItem(int day, int step) {
        if (getDayItem(day) != null) {
            return getDayItem(day).steps.get(step);
        }
        return null;
    }
    /**
     * Starts a fresh, empty completed-days list and persists it.
     */
    protected void initCompletedDays() {
        saveCompletedDays(new ArrayList<Integer>());
    }
    /**
     * Picks the loader by id range. Remote loading uses defaultDay as the day to show; local
     * loading ignores it and resumes the saved day.
     */
    public boolean loadQuest(int questId, int defaultDay) {
        if (isRemoteQuest(questId)) {
            return loadRemoteQuest(questId, defaultDay);
        } else {
            return loadLocalQuest(questId);
        }
    }
    /**
     * Parses one day's step_list and makes it current: the first argument becomes both the day's
     * dayCount and currentDay. Each step needs step_name, main_type, config and reward_point; any
     * missing key returns false and leaves the current day as it was.
     */
    public boolean loadDayFromJson(int questId, String jsonData) {
        try {
            JSONObject daysObject = new JSONObject(jsonData);
            DayPlan item = new DayPlan();
            item.steps = new ArrayList<>();
            item.dayCount = questId;
            JSONArray stepsArray = daysObject.getJSONArray("step_list");
            for (int i = 0; i < stepsArray.length(); i++) {
                JSONObject questObject = stepsArray.getJSONObject(i);
                StepItem step = new StepItem();
                step.stepName = questObject.getString("step_name");
                step.mainType = questObject.getString("main_type");
                step.config = questObject.getJSONObject("config");
                step.rewardPoint = questObject.getInt("reward_point");
                item.steps.add(step);
            }
            currentDay = questId;
            currentDayItem = item;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Same parsing as loadDayFromJson, but the result goes to pendingQuestId and pendingDayItem,
     * so reading another day does not change the current one.
     */
    public boolean parseSteps(int questId, String jsonData) {
        try {
            JSONObject daysObject = new JSONObject(jsonData);
            DayPlan item = new DayPlan();
            item.steps = new ArrayList<>();
            item.dayCount = questId;
            JSONArray stepsArray = daysObject.getJSONArray("step_list");
            for (int i = 0; i < stepsArray.length(); i++) {
                JSONObject questObject = stepsArray.getJSONObject(i);
                StepItem step = new StepItem();
                step.stepName = questObject.getString("step_name");
                step.mainType = questObject.getString("main_type");
                step.config = questObject.getJSONObject("config");
                step.rewardPoint = questObject.getInt("reward_point");
                item.steps.add(step);
            }
            pendingQuestId = questId;
            pendingDayItem = item;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Rebuilds dayList and dayCount from daily_list. day_cnt is kept on each DayPlan, but the list
     * position is what getDayItem uses as the day index. On a JSONException the list keeps the
     * days parsed so far.
     */
    public void parseDailyList(JSONObject json) throws JSONException {
        dayList = new ArrayList<>();
        dayCount = 0;
        JSONArray daysArray = json.getJSONArray("daily_list");
        for (int i = 0; i < daysArray.length(); i++) {
            JSONObject dayObject = daysArray.getJSONObject(i);
            DayPlan item = new DayPlan();
            item.dayCount = dayObject.getInt("day_cnt");
            item.steps = new ArrayList<>();
            JSONArray stepsArray = dayObject.getJSONArray("step_list");
            for (int j = 0; j < stepsArray.length(); j++) {
                JSONObject questObject = stepsArray.getJSONObject(j);
                StepItem step = new StepItem();
                step.stepName = questObject.getString("step_name");
                step.mainType = questObject.getString("main_type");
                step.config = questObject.getJSONObject("config");
                step.rewardPoint = questObject.getInt("reward_point");
                item.steps.add(step);
            }
            dayList.add(item);
            dayCount++;
        }
    }
    /**
     * Returns the steps of a day through the same lookup as getDayItemLoaded, or null when the
     * remote day has nothing stored.
     */
    @Deprecated
    public List<StepItem> getStepsList(int step, boolean isRemote) {
        DayPlan dayPlan = getDayItemLoaded(step, isRemote);
        return dayPlan != null ? dayPlan.steps : null;
    }
    /**
     * Reads a remote class header: class_id and preset_class_info's title, daily_list_size and
     * preset_class_version_code are required, while push_info is optional and clears timeInfo and
     * pushData when absent. Remote quests get versionCode 0 and the single default share entry,
     * and then saved progress is restored. A missing required key returns false, possibly after
     * timeInfo and pushData were already changed.
     */
    public boolean loadPresetClass(String config) {
        if (TextUtils.isEmpty(config)) {
            return false;
        }
        try {
            JSONObject questObject = new JSONObject(config);

            int classId = questObject.getInt("class_id");
            JSONObject infoObject = questObject.getJSONObject("preset_class_info");
            JSONObject pushInfo = questObject.optJSONObject("push_info");
            if (pushInfo != null) {
                this.timeInfo = pushInfo.optString("time_info");
                this.pushData = pushInfo.optJSONObject("data");
            } else {
                this.timeInfo = "";
                this.pushData = null;
            }

            String title = infoObject.getString("title");
            int dailyListSize = infoObject.getInt("daily_list_size");
            int presetClassVersionCode = infoObject.getInt("preset_class_version_code");
            initDefaultShareInfo();
            versionCode = 0;
            this.title = title;
            this.dayCount = dailyListSize;
            this.classId = classId;
            this.presetVersion = presetClassVersionCode;
            loadProgress();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Restores everything saved for questId. completedDays gets the fifteen stored step states of
     * the restored currentDay plus currentDay itself in slot 15, so getStoredStep accepts them
     * until the day changes. Call it only after questId is final, since every key depends on it.
     */
    public void loadProgress() {
        this.currentDay = AppPreferences.getQuestValueQuestDay(this.questId);
        this.progressCount = AppPreferences.getQuestValueQuestGainPoint(this.questId);
        this.endTime = AppPreferences.getQuestValueQuestDeadlineTime(this.questId);
        this.startTime = AppPreferences.getQuestValueQuestOpenTime(this.questId);
        this.startTimestamp = AppPreferences.getQuestValueQuestStartTime(this.questId);
        this.completedCount = AppPreferences.getQuestValueQuestVersionCode(this.questId);
        this.lastDay = AppPreferences.getTodayShareQuest(this.questId);
        this.completedDayList = AppPreferences.getLocalQuestShareStat(this.questId);
        this.completedDays = new ArrayList<>();
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 0));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 1));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 2));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 3));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 4));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 5));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 6));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 7));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 8));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 9));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 10));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 11));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 12));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 13));
        this.completedDays.add(AppPreferences.getStepItem(this.questId, this.currentDay, 14));
        this.completedDays.add(this.currentDay);
        this.streakData = AppPreferences.getQuestMoveDayCnt(this.questId);
    }
    /**
     * Does nothing until loadProgress has built completedDays. When slot 15 names another day,
     * slot 15 is set to currentDay and all fifteen step slots are cleared before the new value
     * goes in. step must be 0 to 14, since 15 is the day slot and higher indices throw. Only this
     * one value is written to preferences.
     */
    public void saveStep(int step, int value) {
        if (completedDays == null) {
            return;
        }
        if (completedDays.get(STEP_SLOT_INDEX) != currentDay) {
            completedDays.set(STEP_SLOT_INDEX, currentDay);
            for (int i = 0; i < STEP_SLOT_INDEX; i++) {
                completedDays.set(i, 0);
            }
            completedDays.set(step, value);
        } else {
            completedDays.set(step, value);
        }
        AppPreferences.setStepItem(this.questId, currentDay, step, value, STEP_SLOT_INDEX);
    }
    /**
     * STATE_LOCKED_BY_TIME reads as a behind-schedule warning only for remote quests where
     * isTimeUp holds; states with no branch (STATE_NONE, STATE_STEP_PENDING, STATE_ALL_DONE) give
     * an empty string.
     */
    public String getProgressHint() {
        int rewardState = getQuestState();
        if (rewardState == STATE_NOT_STARTED) {
            return "开始我们的任务吧！";
        } else if (rewardState == STATE_IN_PROGRESS) {
            return "请完成今日任务";
        } else if (rewardState == STATE_FINAL_PENDING) {
            return "今日任务已全部完成";
        } else if (rewardState == STATE_LOCKED_BY_TIME) {
            if (isRemoteQuest(getCurrentQuestId()) && isTimeUp()) {
                return "慢于推荐进度，请加速";
            }
            return "今日任务已全部完成";
        } else if (rewardState == STATE_REWARD_PENDING) {
            return "领取终极奖励吧";
        } else if (rewardState == STATE_EXPIRED) {
            return "任务已过期，点击复活";
        } else if (rewardState == STATE_NEW_VERSION) {
            return "有新版任务，请升级";
        } else if (rewardState == STATE_UPGRADE_NEEDED) {
            return "请升级到最新版，开始任务";
        } else if (rewardState == STATE_DAILY_PENDING) {
            return "请领取今日的任务";
        }
        return "";
    }
    /**
     * Checks run in priority order and the first match wins: a remote quest with no class or no
     * loaded day, a version mismatch, a passed deadline, all days done, not yet open, then the
     * day's step states, and finally day 0 versus later days. Example: a local quest on day 2 with
     * matching versions and a future deadline, checked more than ten minutes before startTime,
     * returns STATE_LOCKED_BY_TIME.
     */
    public int getQuestState() {
        if (QuestManager.isRemoteQuest(this.questId)) {
            if (this.dayCount == 0) {
                return STATE_DAILY_PENDING;
            }
            // With all days done there is no current day, so that case falls through to the later
            // checks and ends as STATE_REWARD_PENDING.
            if (getCurrentDayItem() == null && !isAllDaysDone()) {
                return STATE_DAILY_PENDING;
            }
        }

        if (compareProgress() == -1) {
            return STATE_NEW_VERSION;
        }
        if (compareProgress() == PROGRESS_AHEAD) {
            return STATE_UPGRADE_NEEDED;
        }


        if (!hasTimeLeft2()) {
            return STATE_EXPIRED;
        }
        if (isAllDaysDone()) {
            return STATE_REWARD_PENDING;
        }
        if (!hasTimeLeft()) {
            return STATE_LOCKED_BY_TIME;
        }
        if (allStepsDone()) {
            if (hasStepTypeTwoDone()) {
                return STATE_ALL_DONE;
            }
            if (allStepsFinished()) {
                return STATE_FINAL_PENDING;
            }
            return STATE_STEP_PENDING;
        }
        if (currentDay == 0) {
            return STATE_NOT_STARTED;
        }
        return STATE_IN_PROGRESS;
    }
    public boolean hasTimeLeft() {
        // True once now is no more than 600 seconds before startTime; getQuestState reports
        // STATE_LOCKED_BY_TIME while it is false.
        int secondTime = (int) (System.currentTimeMillis() / 1000);
        return secondTime + 600 >= this.startTime; // 允许十分钟误差
    }
    /**
     * True when the calendar days elapsed have caught up with or passed currentDay, or when the
     * start is still ahead (-1). With currentDay 3, three elapsed days give true and two give
     * false.
     */
    public boolean isTimeUp() {
        long numDays = getDaysSinceStart();
        if (numDays < 0 || numDays >= this.currentDay) {
            return true;
        }
        return false;
    }
    /**
     * True while endTime is still in the future.
     */
    public boolean hasTimeLeft2() {
        return getRemainingSeconds() > 0;
    }
    /**
     * Local: the day from dayList, or null once currentDay reaches the end. Remote: clears the
     * day, then reloads currentDay's stored JSON, so a missing or unparsable entry leaves it null.
     */
    public void refreshCurrentDay() {
        if (!isRemoteQuest(this.questId)) {
            if (this.currentDay < this.dayList.size()) {
                this.currentDayItem = this.dayList.get(this.currentDay);
            } else {
                this.currentDayItem = null;
            }
        } else {
            String dayJson = AppPreferences.getPresetClassStep(this.questId, this.currentDay, this.presetVersion);
            this.currentDayItem = null;
            if (!TextUtils.isEmpty(dayJson)) {
                loadDayFromJson(this.currentDay, dayJson);
            }
        }
    }
    /**
     * Returns 30 plus 30 per streak count, where the count applies only when its timestamp falls
     * on today's day of the year. Example: [3, a stamp from today] gives 3 * 30 + 30 = 120; an
     * empty list or a stamp from another day gives 30.
     */
    public int getRewardPoints() {
        ArrayList<Integer> streakData = getStreakData();
        int rewardPoints = 0;
        int streak = streakData.size();
        if (streak == 2) {
            int longTime = streakData.get(0);
            int lastTime = streakData.get(1);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis((long)lastTime * 1000);
            int savedDay = calendar.get(Calendar.DAY_OF_YEAR);
            calendar.setTimeInMillis(System.currentTimeMillis());
            int day = calendar.get(Calendar.DAY_OF_YEAR);
            if (day == savedDay && longTime >= 0) {
                rewardPoints = longTime;
            } else {
                rewardPoints = 0;
            }
        } else {
            rewardPoints = 0;
        }
        return rewardPoints * 30 + 30;
    }
    /**
     * Keeps [count, stamp]: on a different day of the year the count restarts at 1 and the stamp
     * moves to now; on the same day the count grows by one and the stamp stays, so [2, today]
     * becomes [3, today]. Any list not of size two becomes [1, now]. The list is edited in place
     * and then saved.
     */
    public void updateStreak() {
        ArrayList<Integer> streakData = getStreakData();
        int streak = streakData.size();
        if (streak == 2) {
            int longTime = streakData.get(0);
            int lastTime = streakData.get(1);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis((long)lastTime * 1000);
            int savedDay = calendar.get(Calendar.DAY_OF_YEAR);
            calendar.setTimeInMillis(System.currentTimeMillis());
            int day = calendar.get(Calendar.DAY_OF_YEAR);
            int rewardPoints;

            if (day != savedDay) {
                rewardPoints = 1;
                lastTime = (int) (System.currentTimeMillis() / 1000);
            } else {
                rewardPoints = longTime + 1;
            }
            streakData.clear();
            streakData.add(rewardPoints);
            streakData.add(lastTime);
            saveStreak(streakData);
        } else {
            streakData.clear();
            int lastTime = (int) (System.currentTimeMillis() / 1000);
            streakData.add(1);
            streakData.add(lastTime);
            saveStreak(streakData);
        }

    }
    /**
     * Persists first, then mirrors into the fields, then refreshCurrentDay picks the new day's
     * steps. The per-step slots in completedDays are not rebuilt here; getStoredStep reads them as
     * 0 and saveStep clears them once it sees the new day.
     */
    public void updateSchedule(int day, int progressCount, int endTime, int startTime, int startTimeStamp) {
        saveProgress(this.questId, day, progressCount, endTime, startTime, startTimeStamp);
        this.currentDay = day;
        this.progressCount = progressCount;
        this.endTime = endTime;
        this.startTime = startTime;
        this.startTimestamp = startTimeStamp;
        refreshCurrentDay();
    }
    /**
     * Counts whole days between the local midnight of startTimestamp and the local midnight of now
     * shifted back three hours. Example: with a start at 10:00 on day D, 02:00 on D+1 gives 0 and
     * 04:00 on D+1 gives 1. A now before the start day gives -1.
     */
    public long getDaysSinceStart() {
        Calendar startDay = Calendar.getInstance();
        startDay.setTimeInMillis((long)this.startTimestamp * 1000);
        startDay.set(Calendar.HOUR_OF_DAY, 0);
        startDay.set(Calendar.MINUTE, 0);
        startDay.set(Calendar.SECOND, 0);
        long startSeconds = startDay.getTimeInMillis() / 1000;

        Calendar today = Calendar.getInstance();

        // 以凌晨三点作为一天的分界
        today.add(Calendar.HOUR, -3);

        // Clearing hour, minute and second after the shift truncates to the shifted day's
        // midnight; both sides are truncated alike, so leftover milliseconds vanish in the
        // division by 1000.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        long todaySeconds = today.getTimeInMillis() / 1000;
        long intervalSeconds = todaySeconds - startSeconds;
        // Integer division drops any partial day.
        long intervalDays = intervalSeconds / 3600 / 24;
        if (intervalDays >= 0) {
            return intervalDays;
        }
        return -1;
    }
    public int getStepProgress() {
        return this.progressCount;
    }
    /**
     * Compares the stored count with the plan's versionCode: stored 2 against version 3 gives -1
     * (STATE_NEW_VERSION in getQuestState), equal gives 0, and larger gives PROGRESS_AHEAD
     * (STATE_UPGRADE_NEEDED).
     */
    public int compareProgress() {
        if (this.completedCount < this.versionCode) {
            return -1;
        } else if (this.completedCount == this.versionCode) {
            return 0;
        } else {
            return PROGRESS_AHEAD;
        }
    }
    /**
     * Whole days left, truncated; 100000 seconds give 27 hours and so 1, and a passed deadline
     * gives 0 or less.
     */
    public int getRemainingDays() {
        int remainingSeconds = getRemainingSeconds();
        int remainingHours = remainingSeconds / 3600;
        int remainingDays = remainingHours / 24;
        return remainingDays;
    }

    public int getRemainingSeconds() {
        long nowTimestamp = System.currentTimeMillis();
        return this.endTime - (int) (nowTimestamp / 1000);
    }
    /**
     * Picks the largest whole unit: 90000 seconds are 25 hours and so 1天, 5000 seconds give 1小时,
     * 300 seconds give 5分钟, and under a minute or a passed deadline gives 无.
     */
    public String getRemainingTimeText() {
        int remainingSeconds = getRemainingSeconds();
        int remainingHours = remainingSeconds / 3600;
        int remainingDays = remainingHours / 24;
        if (remainingDays > 0) {
            return String.format("%d天", remainingDays);
        }
        int remainingMinutes = remainingSeconds / 60;
        if (remainingHours > 0) {
            return String.format("%d小时", remainingHours);
        } else if (remainingMinutes > 0) {
            return String.format("%d分钟", remainingMinutes);
        } else {
            return String.format("无");
        }
    }


    public int getClassId() {
        return this.classId;
    }
    public String getTitle() {
        return this.title;
    }
    public void setClassId(int classId) {
        this.classId = classId;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public JSONObject getPushData() {
        return this.pushData;
    }
    public String getTimeInfo() {
        return this.timeInfo;
    }
    public int getEndTime() {
        return this.endTime;
    }
    public int getStartTime() {
        return this.startTime;
    }
    public int getDailyListSize() {
        return this.dayCount;
    }
    /**
     * True unless the stored count equals versionCode.
     */
    public boolean isBehindOrAhead() {
        return compareProgress() == -1 || compareProgress() == 1;
    }
    public int getCompletedCount() {
        return this.completedCount;
    }
    /**
     * Writes to the version-code preference; setting it equal to versionCode clears
     * STATE_NEW_VERSION and STATE_UPGRADE_NEEDED in getQuestState.
     */
    public void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
        AppPreferences.setQuestValueQuestVersionCode(this.questId, completedCount);
    }
    public int getVersionCode() {
        return this.versionCode;
    }
    public int getCurrentQuestId() {
        return this.questId;
    }
    protected DayPlan getCurrentDayItem() {
        return this.currentDayItem;
    }
    /**
     * One step of a day as parsed from step_list: a name optionally split into two parts by #, the
     * main type string for parseMainType, the raw config object read by the getters, and reward
     * points. StepItem and DayPlan are non-static inner classes, so they can only be created
     * through a QuestManager instance.
     */
    public class StepItem {
        public String stepName;
        public String mainType;
        public JSONObject config;
        public int rewardPoint;
    }
    /**
     * dayCount holds day_cnt for local days and the day index for days loaded from preferences;
     * steps keep their order from step_list.
     */
    public class DayPlan {
        public int dayCount;
        public ArrayList<StepItem> steps;
    }
    /**
     * True on the final day, the same test computeStepState and getFinishHint use to pick the
     * last-day behaviour.
     */
    public boolean isLastDay() {
        return currentDay == dayCount - 1;
    }
}
