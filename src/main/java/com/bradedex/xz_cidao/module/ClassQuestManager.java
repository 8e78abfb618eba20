/*
 * Holds the user's quest and course state and wraps the server commands that change it. The
 * constructor calls loadLocalQuests, which reads the bundled catalog into itemsById. It then
 * rebuilds the held-unit list allQuests from the saved id list, makes a QuestManager per held unit
 * in quests, and filters those into pendingQuests for the current notebook; onLoginParsed and
 * loadUserQuests run the same chain again from server data. Achieved and abandoned quest ids and
 * recorded mission ids are mirrored to AppPreferences, and allQuests and achievedQuestIds are kept
 * sorted because the lookups binary-search them. Most network methods share one shape: log in when
 * needed, send a cmd map through RetryTalkToSyncServer, and require stat "succ" or throw a
 * SyncException that the same method catches, hands to handleError and turns into false. AI
 * features instead send a JSON sub-command through postAiRequest.
 */
package com.bradedex.xz_cidao.module;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.tool.AppPreferences;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.text.TextUtils;
import android.text.format.DateFormat;
import com.bradedex.xz_cidao.tool.AppUtils;
import java.util.Date;
import java.util.TreeMap;
import com.bradedex.voltmemomobile.PackCore.SyncManager.SyncException;
import com.bradedex.xz_cidao.module.AiDialog.AiDialogDialogModel;
import com.bradedex.xz_cidao.module.AiDialog.DialogLine;
import analytics.SyncManagerHolder;
import com.bradedex.xz_cidao.R;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;
import analytics.PracticeHolder;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import com.bradedex.xz_cidao.tool.AppConstants;
import com.bradedex.xz_cidao.tool.CustomCardHelper;
import java.io.File;
import java.util.Calendar;

/**
 * Members used here but not declared in this file, such as level, currentPoint, costPoint,
 * pushDataBaseUrl, isNeedLogin, offlineLogin, RetryTalkToSyncServer and handleError, come from
 * UserSyncManager or its ancestors. The reward methods below overwrite level and currentPoint with
 * the server's numbers rather than adding to them.
 */
public class ClassQuestManager extends UserSyncManager {
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2000 = 2000;
    public static final int STATE_2001 = 2001;
    public static final int STATE_2002 = 2002;
    public static final int STATE_2003 = 2003;
    public static final int STATE_2004 = 2004;
    public static final int STATE_2005 = 2005;
    public static final int STATE_2006 = 2006;
    public static final int STATE_2007 = 2007;
    public static final int STATE_2008 = 2008;

    /**
     * The codes 20 to 124 come in blocks of five, one block per course. getCourseLessonIds returns
     * a block, and isStepUnlocked and getAchievementInfo treat the first to fifth member of every
     * block alike, so a new course needs its block added to all three switches.
     */
    public static final int CODE_20 = 20;
    public static final int CODE_21 = 21;
    public static final int CODE_22 = 22;
    public static final int CODE_23 = 23;
    public static final int CODE_24 = 24;

    public static final int CODE_30 = 30;
    public static final int CODE_31 = 31;
    public static final int CODE_32 = 32;
    public static final int CODE_33 = 33;
    public static final int CODE_34 = 34;

    public static final int CODE_40 = 40;
    public static final int CODE_41 = 41;
    public static final int CODE_42 = 42;
    public static final int CODE_43 = 43;
    public static final int CODE_44 = 44;

    public static final int CODE_50 = 50;
    public static final int CODE_51 = 51;
    public static final int CODE_52 = 52;
    public static final int CODE_53 = 53;
    public static final int CODE_54 = 54;

    public static final int CODE_60 = 60;
    public static final int CODE_61 = 61;
    public static final int CODE_62 = 62;
    public static final int CODE_63 = 63;
    public static final int CODE_64 = 64;

    public static final int CODE_70 = 70;
    public static final int CODE_71 = 71;
    public static final int CODE_72 = 72;
    public static final int CODE_73 = 73;
    public static final int CODE_74 = 74;

    public static final int CODE_80 = 80;
    public static final int CODE_81 = 81;
    public static final int CODE_82 = 82;
    public static final int CODE_83 = 83;
    public static final int CODE_84 = 84;

    public static final int CODE_90 = 90;
    public static final int CODE_91 = 91;
    public static final int CODE_92 = 92;
    public static final int CODE_93 = 93;
    public static final int CODE_94 = 94;

    public static final int CODE_100 = 100;
    public static final int CODE_101 = 101;
    public static final int CODE_102 = 102;
    public static final int CODE_103 = 103;
    public static final int CODE_104 = 104;

    public static final int CODE_110 = 110;
    public static final int CODE_111 = 111;
    public static final int CODE_112 = 112;
    public static final int CODE_113 = 113;
    public static final int CODE_114 = 114;

    public static final int CODE_120 = 120;
    public static final int CODE_121 = 121;
    public static final int CODE_122 = 122;
    public static final int CODE_123 = 123;
    public static final int CODE_124 = 124;

    /**
     * These match the ids 500 and 501 that getCourseLessonIds appends to every course's lesson ids
     * and that isStepUnlocked ties to point totals of 3000 and 10000.
     */
    public static final int CODE_500 = 500;
    public static final int CODE_501 = 501;

    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    /**
     * The values 2000 to 2010 coincide with the daily ids that selectFirstUnlockedId,
     * isStepUnlocked and getAchievementInfo switch on, and with the codes whose stored values
     * isSameDay reads back.
     */
    public static final int TYPE_2000 = 2000;
    public static final int TYPE_2001 = 2001;
    public static final int TYPE_2002 = 2002;
    public static final int TYPE_2003 = 2003;
    public static final int TYPE_2004 = 2004;
    public static final int TYPE_2005 = 2005;
    public static final int TYPE_2006 = 2006;
    public static final int TYPE_2007 = 2007;
    public static final int TYPE_2008 = 2008;
    public static final int TYPE_2009 = 2009;
    public static final int TYPE_2010 = 2010;
    public static final int TYPE_2011 = 2011;
    public static final int TYPE_2012 = 2012;

    /**
     * Quest ids checked by checkSyncCondition, isCourseAvailable, filterMatchedItems and
     * categoryForId. The triples 5010/5013/5016, 5020/5023/5026, 5050/5053/5056, 6010/6013/6016
     * and 6020/6023/6026 form ordered series, where each later id depends on the earlier ones.
     */
    public static final int QUEST_5000 = 5000;
    public static final int QUEST_5004 = 5004;
    public static final int QUEST_5007 = 5007;
    public static final int QUEST_5050 = 5050;
    public static final int QUEST_5053 = 5053;
    public static final int QUEST_5056 = 5056;
    public static final int QUEST_5060 = 5060;
    public static final int QUEST_5010 = 5010;
    public static final int QUEST_5013 = 5013;
    public static final int QUEST_5016 = 5016;
    public static final int QUEST_5020 = 5020;
    public static final int QUEST_5023 = 5023;
    public static final int QUEST_5026 = 5026;
    public static final int QUEST_5030 = 5030;
    public static final int QUEST_6010 = 6010;
    public static final int QUEST_6013 = 6013;
    public static final int QUEST_6016 = 6016;
    public static final int QUEST_6020 = 6020;
    public static final int QUEST_6023 = 6023;
    public static final int QUEST_6026 = 6026;
    /**
     * Same value as the lesson code that getAvailableLessons moves to the front of its result and
     * that isCourseAvailable requires for the first course case.
     */
    public static final int CODE_GOOD_SIGN = 40003;
    public static final int QUEST_5210 = 5210;
    public static final int QUEST_5220 = 5220;
    public static final int QUEST_5230 = 5230;
    public static final int QUEST_5240 = 5240;
    public static final int QUEST_5250 = 5250;
    public static final int QUEST_5260 = 5260;
    public static final int QUEST_5270 = 5270;
    public static final int QUEST_5290 = 5290;
    public static final int QUEST_5310 = 5310;
    public static final int QUEST_5314 = 5314;
    public static final int QUEST_5320 = 5320;
    public static final int QUEST_5330 = 5330;
    public static final int QUEST_5340 = 5340;
    public static final int QUEST_5350 = 5350;
    public static final int QUEST_5360 = 5360;
    public static final int QUEST_5370 = 5370;
    public static final int QUEST_5380 = 5380;
    public static final int QUEST_5390 = 5390;
    public static final int QUEST_5400 = 5400;
    public static final int QUEST_5410 = 5410;
    public static final int QUEST_5420 = 5420;
    public static final int QUEST_5430 = 5430;
    public static final int QUEST_5440 = 5440;
    public static final int QUEST_5450 = 5450;
    public static final int QUEST_5460 = 5460;
    /**
     * Same numbers as the point thresholds that isStepUnlocked writes as literals for ids 500 and
     * 501.
     */
    public static final int VALUE_3000 = 3000;
    public static final int VALUE_10000 = 10000;
    public static final String ASR_MODEL_VERSION = "asr201022";
    public static final int OPTION_0 = 0;
    public static final int OPTION_4 = 4;

    /**
     * Course units the user holds, replaced by buildItemList and kept sorted by
     * CourseUnit.compareTo. hasQuest, containsQuest and getQuestIndex binary-search it, so any
     * code that adds to it must sort it again.
     */
    protected ArrayList<CourseUnit> allQuests;
    /**
     * The bundled catalog keyed by quest id, filled once by loadLocalQuests from the
     * local_quest_list resource; buildItemList takes units from here, and ids missing from it
     * survive only as remote quests.
     */
    private Map<Integer, CourseUnit> itemsById;
    /**
     * The quests shown for the current notebook, refilled by filterMatchedItems; takeQuest appends
     * to it directly and removeLessonById drops from it. getQuests hands out this same list
     * object.
     */
    protected ArrayList<QuestManager> pendingQuests = new ArrayList<QuestManager>();
    /**
     * Quests finished through finishQuestAndGetReward. findQuestById looks here after quests, so a
     * finished quest can still be found after removeLessonById has dropped it from quests.
     */
    protected ArrayList<QuestManager> completedQuests = new ArrayList<QuestManager>();
    /**
     * Stays null until parseClassData runs; isQuizListUnloaded tests exactly this, and every loop
     * over it is guarded by that check.
     */
    private List<BatchApplyInfo> classEntries = null;
    /**
     * Study plans read by parseClassData; getEvaluations returns a fresh empty list while this is
     * null.
     */
    private List<StudyPlan> evaluations = null;
    private String groupTag;
    private String cachedRoomId;
    /**
     * One QuestManager per held unit whose loadQuest succeeded; rebuilt by loadLocalQuests and
     * loadUserQuests, appended by takeQuest.
     */
    protected ArrayList<QuestManager> quests;
    /**
     * Kept in ascending order by setAchievedQuestIds, because containsQuestId binary-searches it;
     * an unsorted list would give wrong answers there.
     */
    protected ArrayList<Integer> achievedQuestIds;
    /**
     * Abandoned quest ids, sorted and persisted by setAbandonedQuestIds when login data is parsed.
     */
    protected ArrayList<Integer> abandonedQuestIds;
    /**
     * Filled from user_group_reputation by loadGroupMatchMessages and loadGroupMessages.
     */
    private int savedCount;
    private int cachedState;
    /**
     * Filled from group_eval_stat by the two group message loaders, not from any quest schedule.
     */
    private int currentQuestDay;
    /**
     * Set by refreshCurrentVoiceUrl, postGroupVoice and loadGroupMessages; loadGroupMatchMessages
     * updates only this id and leaves nextUserVoiceUrl unchanged.
     */
    private int nextUserVoiceId;
    private String nextUserVoiceUrl;
    /**
     * Overwritten by the like-count and group message calls; bumpRevision adds one and
     * clampUserGroupLikeNum lifts a negative value to 0.
     */
    private int userGroupLikeNum;
    private int userTotalGroupLikeNum;
    /**
     * Set by parseClassData to true when the data file asks for a newer app version code than this
     * app's, in which case parsing stopped early.
     */
    private boolean loaded = false;
    private int currentBookId;
    /**
     * One 1 is appended per setPendingFlag(true) and the list is emptied by setPendingFlag(false);
     * firstQueuedId only ever reports its head or 0.
     */
    private ArrayList<Integer> pendingFlags = new ArrayList<Integer>();
    /**
     * Holds the single id picked by selectFirstUnlockedId; handleQuestionResult removes it once
     * that daily id is completed.
     */
    private ArrayList<Integer> activeIds = new ArrayList<Integer>();
    /**
     * Holds the single lesson id picked by chooseUnusedId; firstQuestId reads its head.
     */
    private ArrayList<Integer> questIds = new ArrayList<Integer>();
    /**
     * Mission ids already recorded, seeded from AppPreferences in the constructor, replaced by
     * onCompletedMissionsLoaded and extended by recordUnlockedId, which persists the whole set
     * each time.
     */
    private Set<Integer> localIds = new HashSet<Integer>();

    /**
     * Adds the id without a duplicate check, re-sorts so containsQuestId can binary-search,
     * persists through setAchievedQuestIds and then drops the quest from allQuests, the saved id
     * list, quests and pendingQuests.
     */
    private void recordAchievedQuest(int questId) {
        achievedQuestIds.add(questId);
        Collections.sort(achievedQuestIds);
        setAchievedQuestIds(achievedQuestIds);
        removeLessonById(questId);
    }

    /**
     * Stored by setIdentifyMessage and returned unchanged by getClassServiceVerifyInfo; starts as
     * an empty string, never null.
     */
    private String identifyMessage = "";
    private String batchType = "";

    public void setIdentifyMessage(String identifyMessage) {
        this.identifyMessage = identifyMessage;
    }

    public String getClassServiceVerifyInfo() {
        return identifyMessage;
    }

    public void setBatchType(String batchType) {
        this.batchType = batchType;
    }

    /**
     * Order matters: localIds must be filled before any isRecorded check. setPendingFlag(true)
     * makes firstQueuedId return 1 from the start, and loadLocalQuests then builds itemsById,
     * allQuests, quests and pendingQuests.
     */
    public ClassQuestManager() {
        ArrayList<Integer> ids = getLocalIdList();
        localIds.addAll(ids);
        setPendingFlag(true);
        loadLocalQuests();
    }

    // Looks up the voice talk room with the given group tag in the bundled quest plan.
    public static ClassRoom findClassRoom(String talkGroupTag, int id) throws JSONException {
        // The raw resource is read and parsed on every call; getGroupTeacherEvalMsgs calls this
        // once per message, so a long message list repeats the parse that many times.
        String content = AppUtils.readRawResource(com.bradedex.xz_cidao.R.raw.v1_fifty_pronunciation_quest);
        JSONArray dailyList = new JSONObject(content).getJSONArray("daily_list");
        ClassRoom result = null;
        // The outer loop has no break, so when several days hold a room with the same tag, the
        // match in the last such day wins; the inner break only ends the scan of the current day's
        // steps.
        for (int i = 0; i < dailyList.length(); i++) {
            JSONObject daily = dailyList.getJSONObject(i);
            JSONArray stepList = daily.getJSONArray("step_list");
            int dayCnt = daily.getInt("day_cnt");
            for (int j = 0; j < stepList.length(); j++) {
                JSONObject step = stepList.getJSONObject(j);
                // getString throws JSONException for a step without main_type, and getJSONObject
                // does the same for a voice_talk_room step without config or talk_room, so one
                // malformed step aborts the whole lookup.
                if (step.getString("main_type").equals("voice_talk_room")) {
                    JSONObject config = step.getJSONObject("config");
                    JSONObject talkRoom = config.getJSONObject("talk_room");
                    String voiceUrl = config.getString("voice_url");
                    String tag = "" + talkRoom.getString("talk_group_tag");
                    if (tag != null && tag.equals(talkGroupTag)) {
                        String imageUrl = talkRoom.getString("image_url");
                        String title = talkRoom.getString("title");
                        // dayCnt comes from the enclosing day entry, and the id passed in is
                        // stored as given, so callers such as getGroupTeacherEvalMsgs pass a
                        // message id here.
                        result = new ClassRoom(imageUrl, title, id, talkGroupTag, voiceUrl, dayCnt);
                        break;
                    }
                }
            }
        }
        // Null when no voice_talk_room step carries the tag; callers must check before using the
        // result.
        return result;
    }

    public static void reportCode(int code) {
        // isSameDay reads a per-code value back through getGameElementValue and treats it as a
        // seconds timestamp, so this is the write half of that daily check.
        AppPreferences.setGameElementValueTime(code);
    }

    private String buildLikeDetailJson(ArrayList<ArrayList<Number>> roleVoices, ArrayList<SortedEntry> msgData) {
        // Sorts the caller's list in place by each row's first number, with an empty row counting
        // as 0; for example rows starting 3, 1 and an empty row end up ordered empty, 1, 3.
        Collections.sort(roleVoices, new Comparator<ArrayList<Number>>() {
            @Override
            public int compare(ArrayList<Number> o1, ArrayList<Number> o2) {
                int first = o1.size() > 0 ? o1.get(0).intValue() : 0;
                int second = o2.size() > 0 ? o2.get(0).intValue() : 0;
                return first - second;
            }
        });

        // The result has the shape
        // {"role_data":{"voice_list":[[...],...]},"like_detail":{"msg_list":[...]}}.
        JSONObject likeDetail = null;
        try {
            likeDetail = new JSONObject();

            {
                JSONObject roleData = new JSONObject();
                {
                    JSONArray voiceList = new JSONArray();
                    for (int i = 0; i < roleVoices.size(); ++i) {
                        JSONArray oneRow = new JSONArray();
                        ArrayList<Number> row = roleVoices.get(i);
                        for (int j = 0; j < row.size(); ++j) {
                            oneRow.put(row.get(j));
                        }
                        voiceList.put(oneRow);
                    }
                    roleData.put("voice_list", voiceList);
                }
                likeDetail.put("role_data", roleData);
            }

            {
                JSONObject likeInfo = new JSONObject();
                {
                    JSONArray msgList = new JSONArray();
                    // SortedEntry fields map to the wire names as sortOrder to msg_id, total to
                    // user_id and status to user_voice_id; likeGroupMessages,
                    // likeMatchGroupMessages and the ban methods use the same mapping.
                    for (SortedEntry entry : msgData) {
                        JSONObject dailyMsg = new JSONObject();
                        dailyMsg.put("msg_id", entry.sortOrder);
                        dailyMsg.put("user_id", entry.total);
                        dailyMsg.put("user_voice_id", entry.status);
                        msgList.put(dailyMsg);
                    }
                    likeInfo.put("msg_list", msgList);
                }
                likeDetail.put("like_detail", likeInfo);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return likeDetail.toString();
    }

    /**
     * Every AI feature goes through here: the caller's JSON sub-command travels as text and the
     * second argument as scene_tag. The full response object comes back only when stat is "succ";
     * otherwise msg and code become a SyncException for the caller's catch.
     */
    private JSONObject postAiRequest(String inputText, String chatScene) throws SyncManager.SyncException, JSONException {
        String hashKey = getPassword();
        String transId = AppPreferences.getIdentifyMkey();
        // The version code is sent as a decimal string and is also part of the signed string
        // below, so both places must use the same formatting.
        String version_code = String.format("%s", AppPreferences.getAppVersionCode());

        Map<String, String> args = new HashMap<String, String>();
        args.put("cmd", "ai_dialog_logic");
        args.put("text", FileDownloader.encode(inputText));
        args.put("scene_tag", FileDownloader.encode(chatScene));
        args.put("hash_key", hashKey);
        args.put("mkey", FileDownloader.encode(transId));
        args.put("version_code", version_code);
        // without a hash key the request is signed instead
        if(hashKey.isEmpty()) {
            // The signature hashes the raw inputText, mkey, scene and version code in this exact
            // order, while args carries URL-encoded copies; changing the order or encoding the
            // parts would change the hash.
            String signKey = inputText + transId + chatScene + version_code + "<sign-salt>";
            String sign = AppUtils.md5(signKey);
            args.put("free_sign_auth", sign);
        }

        // Uses the variant without timeout, since AI replies can take longer than ordinary sync
        // commands.
        String responseString = RetryTalkToSyncServerWithoutTimeout(args);
        JSONObject obj = new JSONObject(responseString);
        String info = obj.getString("stat");
        if (info.equals("succ")) {
            return obj;
        }
        else {
            String err_msg = obj.getString("msg");
            String code = obj.getString("code");
            // code must be an integer string, since Integer.parseInt is applied to it; a
            // non-numeric code throws NumberFormatException instead of a SyncException.
            throw new SyncManager.SyncException(err_msg, Integer.parseInt(code));
        }
    }

    // A quest of a series is only allowed once the quests before it are done.
    private boolean checkSyncCondition(int questNum) {
        // Example: 5016 is allowed only when both 5010 and 5013 are in achievedQuestIds, 5013 only
        // when 5010 is; any id not listed, including the first of each series, returns true.
        switch (questNum) {
            case QUEST_5013:
                return containsQuestId(QUEST_5010);
            case QUEST_5016:
                return containsQuestId(QUEST_5010)
                        && containsQuestId(QUEST_5013);
            case QUEST_5023:
                return containsQuestId(QUEST_5020);
            case QUEST_5026:
                return containsQuestId(QUEST_5020)
                        && containsQuestId(QUEST_5023);
            case QUEST_5053:
                return containsQuestId(QUEST_5050);
            case QUEST_5056:
                return containsQuestId(QUEST_5050)
                        && containsQuestId(QUEST_5053);
            case QUEST_6013:
                return containsQuestId(QUEST_6010);
            case QUEST_6016:
                return containsQuestId(QUEST_6010)
                        && containsQuestId(QUEST_6013);
            case QUEST_6023:
                return containsQuestId(QUEST_6020);
            case QUEST_6026:
                return containsQuestId(QUEST_6020)
                        && containsQuestId(QUEST_6023);
        }
        return true;
    }

    /**
     * Appends to completedQuests, not pendingQuests; findQuestById searches that list after
     * quests.
     */
    private void addPendingQuest(QuestManager aQuest) {
        completedQuests.add(aQuest);
    }

    public void clampUserGroupLikeNum() {
        // Lifts a negative count to 0 and leaves zero or positive counts unchanged; postGroupVoice
        // calls it after each post.
        this.userGroupLikeNum = this.userGroupLikeNum >= 0 ? this.userGroupLikeNum : 0;
    }

    public ArrayList<Integer> getLocalIdList() {
        return  AppPreferences.getGameMissionList();
    }

    /**
     * Sorts the caller's list in place and keeps that same list object as the field, so later
     * changes by the caller show up in abandonedQuestIds.
     */
    protected void setAbandonedQuestIds(ArrayList<Integer> ids) {
        Collections.sort(ids);
        AppPreferences.setAbandonQuestList(ids);
        abandonedQuestIds = ids;
    }

    public boolean submitQuestKey(String quest_key, Map<String, String> detail) {
        // When a login is needed and offlineLogin fails, false comes back before any request,
        // without handleError being called.
        if(isNeedLogin()){
            boolean already = offlineLogin();
            if(!already)  return false;
        }

        try {
            Map<String, String> args = new HashMap<String, String>();
            args.put("cmd", "do_quest_key");
            args.put("quest_key", quest_key);
            String responseString = RetryTalkToSyncServer(args);

            JSONObject obj = new JSONObject(responseString);
            String info = obj.getString("stat");

            if (info.equals("succ")) {
                // Only keys present in the response are copied into detail; absent ones leave any
                // earlier values in the map untouched.
                if(obj.has("qr_code_url")){
                    String url = obj.getString("qr_code_url");
                    detail.put("qr_code_url", url);
                }
                if(obj.has("quest_key")){
                    String key = obj.getString("quest_key");
                    detail.put("quest_key", key);
                }
                if(obj.has("detail")){
                    String d = obj.getString("detail");
                    detail.put("detail", d);
                }
                return true;
            }
            else {
                String err_msg = obj.getString("msg");
                String code = obj.getString("code");
                // Thrown inside the try so the catch below handles it together with transport
                // errors: handleError gets the server's message and code, and the method returns
                // false.
                throw new SyncManager.SyncException(err_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            // 0x21 is 33, the same error code the other methods in this class pass in decimal.
            NetworkUtils.setError("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    public int getUserGroupLikeNum() {
        return userGroupLikeNum;
    }

    /**
     * Sorting here keeps the binary-search invariant of containsQuestId; the caller's list becomes
     * the field itself.
     */
    protected void setAchievedQuestIds(ArrayList<Integer> ids) {
        Collections.sort(ids);
        AppPreferences.setAchieveQuestList(ids);
        achievedQuestIds = ids;
    }

    public boolean finishQuestAndGetReward(QuestManager quest, int[] rewardQuestId, List<JSONObject> total_msg) {
        if(isNeedLogin()){
            boolean already = offlineLogin();
            if(!already)  return false;
        }

        try {
            // The quest's version code is looked up locally and sent along, so the server can
            // check it against its own.
            int questVersionCode = QuestManager.getQuestVersion(quest.getCurrentQuestId());

            Map<String, String> args = new HashMap<String, String>();
            args.put("cmd", "finish_quest_and_get_reward_v3");
            args.put("quest_id", String.format("%d", quest.getCurrentQuestId()));
            args.put("quest_version_code", String.format("%d", questVersionCode));
            String responseString = RetryTalkToSyncServer(args);

            JSONObject obj = new JSONObject(responseString);
            String info = obj.getString("stat");

            if (info.equals("succ")) {
                int reward_point = obj.getInt("reward_point");
                int user_point = obj.getInt("user_point");
                int specialMissionId = obj.getInt("special_mission_id");

                // push_data is optional; when present it is appended to total_msg for the caller
                // to show.
                JSONObject msg = obj.optJSONObject("push_data");
                if(msg != null)  total_msg.add(msg);
                {
                    // completedQuests gets the quest before recordAchievedQuest removes it from
                    // quests, so findQuestById can still find it afterwards.
                    addPendingQuest(quest);
                    recordAchievedQuest(quest.getCurrentQuestId());
                }

                this.level = reward_point;
                this.currentPoint = user_point;
                // rewardQuestId needs at least two slots: [0] gets reward_point through level, and
                // [1] gets special_mission_id.
                rewardQuestId[0] = level;
                rewardQuestId[1] = specialMissionId;
                // A special mission id of 0 means none was unlocked; any other id is recorded in
                // localIds and persisted.
                if (specialMissionId != 0){
                    recordUnlockedId(specialMissionId);
                }

                String path = AppPreferences.getLastNotebookName();
                // The lists were just changed by removeLessonById, so pendingQuests is rebuilt for
                // the last notebook to match.
                buildQuestList(path);

                return true;
            }
            else {
                String err_msg = obj.getString("msg");
                String code = obj.getString("code");
                throw new SyncManager.SyncException(err_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    public boolean fetchUserGroupLikeNum(String group_tag) {
        if(isNeedLogin()){
            boolean already = offlineLogin();
            if(!already)  return false;
        }

        try {
            Map<String, String> args = new HashMap<String, String>();
            args.put("cmd", "get_user_group_like_num");
            args.put("group_tag", group_tag);
            String responseString = RetryTalkToSyncServer(args);

            JSONObject obj = new JSONObject(responseString);
            String info = obj.getString("stat");
            if (info.equals("succ")) {
                // Both counts are replaced only on success; on any failure the previous values
                // stay.
                this.userGroupLikeNum = obj.getInt("user_group_like_num");
                this.userTotalGroupLikeNum = obj.getInt("user_total_group_like_num");
                return true;
            }
            else {
                String err_msg = obj.getString("msg");
                String code = obj.getString("code");
                throw new SyncManager.SyncException(err_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    protected void updateAndNotifyIds(ArrayList<Integer> ids) {
        // Sorts the caller's list in place, persists it as the saved quest id list and rebuilds
        // allQuests from it.
        Collections.sort(ids);
        AppPreferences.setGameQuestList(ids);
        buildItemList(ids);
    }

    public boolean finishTodayQuest(QuestManager quest, List<JSONObject> msg) {
        if(isNeedLogin()){
            boolean already = offlineLogin();
            if(!already)  return false;
        }

        try {
            Map<String, String> args = new HashMap<String, String>();
            args.put("cmd", "finish_today_quest");
            args.put("quest_id", String.format("%d", quest.getCurrentQuestId()));
            // The local day sent is the quest's current step, which lets the server compare it
            // with its own record.
            args.put("local_quest_day", String.format("%d", quest.getCurrentStep()));
            String responseString = RetryTalkToSyncServer(args);

            JSONObject obj = new JSONObject(responseString);
            String info = obj.getString("stat");

            if (info.equals("succ")) {
                int step = obj.getInt("quest_day_steps");
                int point = obj.getInt("quest_gain_point");
                int open_time = obj.getInt("int_quest_open_time");
                int deadline = obj.getInt("int_quest_deadline_time");
                int start_time = obj.getInt("int_quest_start_time");
                JSONObject m = obj.optJSONObject("push_data");
                if(m != null)  msg.add(m);
                // updateSchedule takes the deadline before the open time, the reverse of the order
                // the fields are read here.
                quest.updateSchedule(step, point, deadline, open_time, start_time);
                return true;
            }
            else {
                String err_msg = obj.getString("msg");
                String code = obj.getString("code");
                throw new SyncManager.SyncException(err_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    public int getSavedCount() {
        return savedCount;
    }

    /**
     * A true return only means the request succeeded; whether the class is full arrives in
     * is_other_class_full[0], and room_id travels as good_id.
     */
    public boolean checkClassPurchaseRequired(int room_id, String class_key, boolean[] is_other_class_full) {
        if(isNeedLogin()){
            boolean already = offlineLogin();
            if(!already)  return false;
        }

        try {
            Map<String, String> args = new HashMap<String, String>();
            args.put("cmd", "should_user_purchase_class");
            args.put("good_id", String.format("%d", room_id));
            args.put("class_key", class_key);
            String responseString = RetryTalkToSyncServer(args);

            JSONObject obj = new JSONObject(responseString);
            String info = obj.getString("stat");

            if (info.equals("succ")) {
                is_other_class_full[0] = obj.getBoolean("is_class_full");
                return true;
            }
            else {
                String err_msg = obj.getString("msg");
                String code = obj.getString("code");
                throw new SyncManager.SyncException(err_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    public boolean fixNbkSyncProblem(String cloud_name) {
        // Unlike most calls here it skips the login check, so it relies on a session already being
        // in place.
        try {
            Map<String, String> args = new HashMap<String, String>();
            args.put("cmd", "fix_sync_problem");
            args.put("problem_key", "nbk_sync_404_fix");
            args.put("cloud_name", cloud_name);
            String responseString = RetryTalkToSyncServer(args);

            JSONObject obj = new JSONObject(responseString);
            String info = obj.getString("stat");
            if (info.equals("succ")) {
                return true;
            }
            else {
                String err_msg = obj.getString("msg");
                String code = obj.getString("code");
                throw new SyncManager.SyncException(err_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The list is cleared only after a successful reply, so on failure the caller's old names stay
     * in it.
     */
    public boolean fetchUserLikeNames(ArrayList<String> user_names) {
        if(isNeedLogin()){
            boolean already = offlineLogin();
            if(!already)  return false;
        }

        try {
            Map<String, String> args = new HashMap<String, String>();
            args.put("cmd", "get_user_like_detail");
            String responseString = RetryTalkToSyncServer(args);

            JSONObject obj = new JSONObject(responseString);
            String info = obj.getString("stat");
            if (info.equals("succ")) {
                JSONArray user_list = obj.getJSONArray("user_like_detail");
                user_names.clear();
                if (user_list.length() > 0) {
                    for (int i = 0; i < user_list.length(); ++i) {
                        user_names.add(user_list.getJSONObject(i).getString("user_name"));
                    }
                }
                return true;
            }
            else {
                String err_msg = obj.getString("msg");
                String code = obj.getString("code");
                throw new SyncManager.SyncException(err_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    public boolean claimSmallCardReadingReward(int typeId, int[] rewardQuestId) {
        if(isNeedLogin()){
            boolean already = offlineLogin();
            if(!already)  return false;
        }

        String typeName = "";
        // Only type 12 maps to voice_download; every other id is sent as common, and card_id is
        // always 0.
        switch (typeId) {
            case 12:
                typeName = "voice_download";
                break;
            default:
                typeName = "common";
                break;
        }

        try {
            Map<String, String> args = new HashMap<String, String>();
            args.put("cmd", "small_card_message_reading_reward");
            args.put("card_id", String.format("%d", 0));
            args.put("card_type", typeName);
            String responseString = RetryTalkToSyncServer(args);

            JSONObject obj = new JSONObject(responseString);
            String info = obj.getString("stat");

            if (info.equals("succ")) {
                int reward_point = obj.getInt("reward_point");
                int user_point = obj.getInt("user_point");

                // rewardQuestId[0] gets the reward, and level is overwritten with the same value
                // while currentPoint takes the server total.
                rewardQuestId[0] = reward_point;

                this.level = reward_point;
                this.currentPoint = user_point;

                return true;
            }
            else {
                String err_msg = obj.getString("msg");
                String code = obj.getString("code");
                throw new SyncManager.SyncException(err_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    public boolean refreshCurrentVoiceUrl() {
        if(isNeedLogin()){
            boolean already = offlineLogin();
            if(!already)  return false;
        }

        try {
            Map<String, String> args = new HashMap<String, String>();
            args.put("cmd", "fresh_current_voice_url");
            String responseString = RetryTalkToSyncServer(args);

            JSONObject obj = new JSONObject(responseString);
            String info = obj.getString("stat");

            if (info.equals("succ")) {
                // Both next-voice fields are replaced together, and only on success.
                nextUserVoiceId = obj.getInt("next_user_voice_id");
                nextUserVoiceUrl = obj.getString("next_user_voice_url");
                return true;
            }
            else {
                String err_msg = obj.getString("msg");
                String code = obj.getString("code");
                throw new SyncManager.SyncException(err_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    public int getUserTotalGroupLikeNum() {
        return userTotalGroupLikeNum;
    }

    /**
     * Only reports success or failure; auth_key and page_time_limit are passed through unchanged.
     */
    public boolean startAnswerQuestionPage(int question_page_id, String auth_key, int page_time_limit) {
        if(isNeedLogin()){
            boolean already = offlineLogin();
            if(!already)  return false;
        }

        try {
            Map<String, String> args = new HashMap<String, String>();
            args.put("cmd", "start_answer_question_page");
            args.put("question_page_id", String.format("%d", question_page_id));
            args.put("auth_key", auth_key);
            args.put("page_time_limit", String.format("%d", page_time_limit));
            String responseString = RetryTalkToSyncServer(args);

            JSONObject obj = new JSONObject(responseString);
            String info = obj.getString("stat");

            if (info.equals("succ")) {
                return true;
            }
            else {
                String err_msg = obj.getString("msg");
                String code = obj.getString("code");
                throw new SyncManager.SyncException(err_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }
    public static final int CODE_2000 = 2000;
    public static final int CODE_2001 = 2001;
    public static final int CODE_2002 = 2002;
    public static final int CODE_2003 = 2003;
    public static final int CODE_2004 = 2004;
    public static final int CODE_2005 = 2005;
    public static final int CODE_2006 = 2006;
    public static final int CODE_2007 = 2007;
    public static final int CODE_6016 = 6016;
    public static final int CODE_5410 = 5410;//大地日语初级1
    public static final int CODE_5420 = 5420;//大地日语初级2
    public static final int CODE_5430 = 5430;//大地日语中级1
    public static final int CODE_5440 = 5440;//大地日语中级2
    public static final int CATEGORY_82 = 82;
    public static final int CODE_4 = 4;
    public static final int CODE_5450 = 5450;
    public static final int CODE_5460 = 5460;

    public boolean isQuizListUnloaded() {
        // True until parseClassData runs; after that the list exists even when the file led to no
        // entries.
        return classEntries==null;
    }

    public void bumpRevision() {
        // Adds one without clamping; clampUserGroupLikeNum lifts the count only when
        // postGroupVoice runs.
        userGroupLikeNum++;
    }

    /**
     * Filters itemsById by exact lesson name and keys the result by lesson code. The TreeMap gives
     * ascending code order. Null entries are skipped. itemsById must be set before this is called.
     */
    public Map<Integer, CourseUnit> getItemsByType(String title) {
        // itemsById must not be null here; its keys are the catalog quest ids, which
        // loadLocalQuests also stores as lessonCode, so no two units collide in the result.
        Map<Integer, CourseUnit> s = new TreeMap<>();
        for(CourseUnit info : itemsById.values()){
            if (info!=null && title.equals(info.lessonName))
                s.put(info.lessonCode, info);
        }
        return s;
    }

    public int getItemCount() {
        // Returns 0 before itemsById exists instead of throwing.
        int c = 0;
        if (itemsById !=null)//已初始化
            c = itemsById.size();
        return c;
    }

    /**
     * The result is the course's five lesson ids followed by 500 and 501. For example the first
     * course case gives {20,21,22,23,24,500,501}, while any name without a block, listed or not,
     * gives just {500,501}.
     */
    public int[] getCourseLessonIds(String courseName) {
        int[] lessons = new int[0];
        int[] end = new int[]{500, 501};

        switch (courseName) {
            case "日语五十音":
                lessons = new int[]{ 20, 21, 22, 23, 24};
                break;
            case "新版标准日本语初级上":
                lessons = new int[]{ 30, 31, 32, 33, 34};
                break;
            case "新版标准日本语初级下":
                lessons = new int[]{ 40, 41, 42, 43, 44};
                break;
            case "新版标准日本语中级上":
                lessons = new int[]{ 50, 51, 52, 53, 54};
                break;
            case "新版标准日本语中级下":
                lessons = new int[]{ 60, 61, 62, 63, 64};
                break;
            case "大家日本语1":
                lessons = new int[]{ 70, 71, 72, 73, 74};
                break;
            case "大家日本语2":
                lessons = new int[]{ 80,81,82, 83, 84};
                break;
            case "新编日语1修订本":
                lessons = new int[]{ 90, 91, 92, 93, 94};
                break;
            case "新编日语2修订本":
                lessons = new int[]{ 100, 101, 102, 103, 104};
                break;
            case "新编日语3修订本":
                lessons = new int[]{ 110, 111, 112, 113, 114};
                break;
            case "新编日语4修订本":
                lessons = new int[]{ 120, 121, 122, 123, 124};
                break;
            case "N1考试基础词汇":
            case "N1考试800核心词汇":
            case "N2考试基础词汇":
            case "N2考试800核心词汇":
            case "N3考试基础词汇":
            case "N3考试800核心词汇":
            case "N4考试基础词汇":
            case "N5考试基础词汇":
                break;

            default:
                break;
        }

        // The concatenation keeps the course block first, so chooseUnusedId tries course lessons
        // before the two point-based ids.
        int[] lessonsEnd = new int[lessons.length + end.length];

        System.arraycopy(lessons, 0, lessonsEnd, 0, lessons.length);
        System.arraycopy(end, 0, lessonsEnd, lessons.length, end.length);

        return lessonsEnd;

    }

    /**
     * 根据课本名字查询是否已拥有对应的 quest
     * @param courseName
     * @return
     */
    public boolean isCourseAvailable(String courseName) {
        // An empty or null name counts as available, as do names not listed below.
        if (TextUtils.isEmpty(courseName))
            return true;

        switch (courseName) {
            case "日语五十音":
                // Every id in a case must be in achievedQuestIds; for example the second case
                // needs all seven of 5010, 5013, 5016, 6010, 6013, 6016 and 5210.
                return containsQuestId(40003) && containsQuestId(5004) &&containsQuestId(5007);
            case "新版标准日本语初级上":
                return containsQuestId(5010) && containsQuestId(5013) &&
                        containsQuestId(5016) && containsQuestId(6010) &&
                        containsQuestId(6013) && containsQuestId(6016) &&
                        containsQuestId(5210);
            case "新版标准日本语初级下":
                return containsQuestId(5020) && containsQuestId(5023) &&
                        containsQuestId(5026) && containsQuestId(6020) &&
                        containsQuestId(6023) && containsQuestId(6026) &&
                        containsQuestId(5220);
            case "大家日本语1":
                return containsQuestId(5050) && containsQuestId(5053) &&
                        containsQuestId(5056) && containsQuestId(5250);
            case "大家日本语2":
                return containsQuestId(5060)&&containsQuestId(5260);
            case "新版标准日本语中级上":
                return containsQuestId(5030) && containsQuestId(5230);
            case "新版标准日本语中级下":
                return containsQuestId(5240);
            case "新编日语1修订本":
                return containsQuestId(5330);
            case "新编日语2修订本":
                return containsQuestId(5340);
            case "新编日语3修订本":
                return containsQuestId(5350);
            case "新编日语4修订本":
                return containsQuestId(5360);
            case "高考日语词汇":
                return containsQuestId(5270);
            case "N1考试基础词汇":
                return containsQuestId(5320);
            case "N2考试基础词汇":
                return containsQuestId(5310) && containsQuestId(5314);

            case "N4考试基础词汇":
                return containsQuestId(5290);
            case "大家的日语第二版1":
                return containsQuestId(5450);
            case "大家的日语第二版2":
                return containsQuestId(5460);
            case "大地日语初级1":
                return containsQuestId(5410);
            case "大地日语初级2":
                return containsQuestId(5420);
            case "大地日语中级1":
                return containsQuestId(5430);
            case "大地日语中级2":
                return containsQuestId(5440);
            case "综合日语1":
                return containsQuestId(5370);
            case "综合日语2":
                return containsQuestId(5380);
            case "综合日语3":
                return containsQuestId(5390);
            case "综合日语4":
                return containsQuestId(5400);

            default:
                break;
        }

        // Names with no case here, including several vocabulary lists that getCourseLessonIds
        // knows, are reported as available.
        return true;
    }

    public boolean takeQuest(int questId) {
        // The request goes out only when no login is needed or offlineLogin succeeds.
        if (isNeedLogin() && !offlineLogin())
            return false;

        try {
            int questVersionCode = QuestManager.getQuestVersion(questId);
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("cmd", "take_quest_v2");
            parameters.put("quest_id", String.format("%d", questId));
            parameters.put("quest_version_code", String.format("%d", questVersionCode));

            String resultsString = RetryTalkToSyncServer(parameters);
            JSONObject result = new JSONObject(resultsString);
            if (!result.getString("stat").equals("succ")) {
                String msgString = result.getString("msg");
                String msgCode = result.getString("code");
                SyncManager.SyncException ex = new SyncManager.SyncException(msgString, Integer.parseInt(msgCode));
                throw ex;
            }

            // The id is stored locally before the schedule fields are read, so a reply missing one
            // of them leaves the id saved and allQuests rebuilt while the method returns false.
            addItemToStore(questId);
            int dailySteps = result.getInt("quest_day_steps");
            int timeStep = result.getInt("quest_gain_point");
            int ts_quest_open_time = result.getInt("int_quest_open_time");
            int ts_quest_deadline_time = result.getInt("int_quest_deadline_time");
            int ts_quest_start_time = result.getInt("int_quest_start_time");
            // optInt yields 0 when the server omits quest_version_code.
            int userQuestVersionCode = result.optInt("quest_version_code");

            QuestManager theQuest = new QuestManager(questId);
            // Class info is saved to AppPreferences only when loadPresetClass accepts it, so a
            // rejected string never overwrites a stored one.
            if (result.has("class_info") && !result.isNull("class_info")) {
                String classInfoString = result.optString("class_info");
                if(theQuest.loadPresetClass(classInfoString)){
                    AppPreferences.setClassInfo(questId, classInfoString);
                }
            }

            if(result.has("preset_class_step_detail")){
                String presetClassStepDetail = result.getString("preset_class_step_detail");
                // org.json returns the text "null" for a JSON null, so comparing with that literal
                // is how an empty step detail is recognised.
                if(!presetClassStepDetail.equals("null")
                        &&theQuest.loadDayFromJson(theQuest.getCurrentStep(),presetClassStepDetail)) {
                    AppPreferences.setPresetClassStep(theQuest.getCurrentQuestId(),theQuest.getCurrentStep(),theQuest.getPresetVersion(),presetClassStepDetail);
                }
            }

            // When loadQuest fails the quest is not added to quests or pendingQuests, yet the
            // method still returns true because the server accepted it.
            if (theQuest.loadQuest(questId, dailySteps)) {
                theQuest.updateSchedule(dailySteps, timeStep, ts_quest_deadline_time, ts_quest_open_time, ts_quest_start_time);
                theQuest.setCompletedCount(userQuestVersionCode);
                theQuest.resetAll();
                this.quests.add(theQuest);
                pendingQuests.add(theQuest);
            }
            return true;

        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    public boolean giveUpQuest(int questId) {
        // Only the server is told; quests, allQuests and abandonedQuestIds stay as they are until
        // login data is parsed again.
        if (isNeedLogin() && !offlineLogin())
            return false;

        try {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("cmd", "give_up_quest");
            parameters.put("quest_id", String.format("%d", questId));

            String resultsString = RetryTalkToSyncServer(parameters);
            JSONObject result = new JSONObject(resultsString);
            if (!result.getString("stat").equals("succ")) {
                String msgString = result.getString("msg");
                String msgCode = result.getString("code");
                SyncManager.SyncException ex = new SyncManager.SyncException(msgString, Integer.parseInt(msgCode));
                throw ex;
            }

            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    public boolean upgradeQuestVersion(QuestManager theQuest, int newStep) {
        if (isNeedLogin() && !offlineLogin())
            return false;

        try {
            // The current local version code and the old and new step let the server move the
            // user's progress to the new quest version.
            int questVersionCode = QuestManager.getQuestVersion(theQuest.getCurrentQuestId());

            int oldStep = theQuest.getCurrentStep();

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("cmd", "upgrade_quest_version");
            parameters.put("quest_id", String.format("%d", theQuest.getCurrentQuestId()));
            parameters.put("old_step", String.format("%d", oldStep));
            parameters.put("new_step", String.format("%d", newStep));
            parameters.put("new_quest_version_code", String.format("%d", questVersionCode));

            String resultsString = RetryTalkToSyncServer(parameters);
            JSONObject result = new JSONObject(resultsString);
            if (!result.getString("stat").equals("succ")) {
                String msgString = result.getString("msg");
                String msgCode = result.getString("code");
                SyncManager.SyncException ex = new SyncManager.SyncException(msgString, Integer.parseInt(msgCode));
                throw ex;
            }

            int dailySteps = result.getInt("quest_day_steps");
            int timeStep = result.getInt("quest_gain_point");
            int ts_quest_open_time = result.getInt("int_quest_open_time");
            int ts_quest_deadline_time = result.getInt("int_quest_deadline_time");
            int ts_quest_start_time = result.getInt("int_quest_start_time");
            int userQuestVersionCode = result.optInt("quest_version_code");

            // The returned schedule replaces the old one and the completed count takes the user's
            // version code, 0 when absent.
            theQuest.updateSchedule(dailySteps, timeStep, ts_quest_deadline_time, ts_quest_open_time, ts_quest_start_time);
            theQuest.setCompletedCount(userQuestVersionCode);

            return true;

        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    public boolean fetchVideoUrl(QuestManager theQuest, int vdataId, String[] urlHolder) {
        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            // Seconds since the epoch, cast to int, sent with the user key from generateUserKey.
            int localTime = (int) (System.currentTimeMillis() / 1000);

            Map<String, String> parameters = new HashMap<>();
            parameters.put("cmd", "get_video_url_by_quest");
            parameters.put("vdata_id", String.format("%d", vdataId));
            parameters.put("quest_id", String.format("%d", theQuest.getCurrentQuestId()));
            parameters.put("quest_day", String.format("%d", theQuest.getCurrentStep()));
            parameters.put("key", generateUserKey());
            parameters.put("local_time", String.valueOf(localTime));

            String resultsString = RetryTalkToSyncServer(parameters);
            JSONObject result = new JSONObject(resultsString);
            if (!result.getString("stat").equals("succ")) {
                String msgString = result.getString("msg");
                String msgCode = result.getString("code");
                SyncManager.SyncException ex = new SyncManager.SyncException(msgString, Integer.parseInt(msgCode));
                throw ex;
            }

            result.getString("is_user_visible");
            // urlHolder needs at least one slot and is written only on success.
            urlHolder[0] = result.getString("vdata_url");

            return true;

        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }

        return false;

    }

    public boolean gainQuestStepReward(QuestManager theQuest, int questStep, String reward) {
        if (isNeedLogin() && !offlineLogin())
            return false;

        try {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("cmd", "gain_quest_step_reward_v2");
            parameters.put("quest_id", String.format("%d", theQuest.getCurrentQuestId()));
            parameters.put("step_idx", String.format("%d", questStep));
            parameters.put("gain_type", reward);
            String resultsString = RetryTalkToSyncServer(parameters);
            JSONObject result = new JSONObject(resultsString);
            if (!result.getString("stat").equals("succ")) {
                String msgString = result.getString("msg");
                String msgCode = result.getString("code");
                SyncManager.SyncException ex = new SyncManager.SyncException(msgString, Integer.parseInt(msgCode));
                throw ex;
            }

            // The quest's progress count is replaced by quest_gain_point, then level and
            // currentPoint by the reward and user totals.
            theQuest.setProgressCount(result.getInt("quest_gain_point"));
            int rewardPoint = result.getInt("reward_point");
            int userPoint = result.getInt("user_point");
            level = rewardPoint;
            currentPoint = userPoint;

            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    public void saveCurrentDate() {
        // Stores today as yyyy-MM-dd; isCheckedInToday compares this exact text with today's date.
        AppPreferences.setDailyBranchMission((String) DateFormat.format("yyyy-MM-dd", new Date()));
    }

    public List<QuestManager> getHighIdQuests() {
        List<QuestManager> quests1 = new ArrayList<QuestManager>();
        if (quests.size() == 0) {
            return quests1;
        }

        for (QuestManager theQuest : quests) {
            // 40000 is the same boundary at which CourseUnit.compareTo starts putting codes first.
            if (theQuest.getCurrentQuestId() >= 40000) {
                quests1.add(theQuest);
            }
        }

        return quests1;
    }

    public boolean requestVoiceAsr(String userKey, int start, int end, String voiceId2, String voiceId1, Map<String, Object> strings) {
        if (isNeedLogin() && !offlineLogin())
            return false;

        try {
            JSONObject req = new JSONObject();
            req.put("sub_cmd", "talk_voice_asr");
            // start travels as user_line_idx and end as asr_voice_seconds; voiceId2 is the first
            // language and voiceId1 the second.
            req.put("user_line_idx", start);
            req.put("asr_voice_seconds", end);
            req.put("iso_lang", voiceId2);
            req.put("iso_lang2", voiceId1);
            JSONObject result = postAiRequest(req.toString(), userKey);

            strings.put("task_id", result.optString("task_id"));
            String taskId2 = result.optString("task_id2");
            // A blank second task id becomes "0", so checkVoiceAsr always has a value to send
            // back.
            if (AppUtils.isBlank(taskId2))
                strings.put("task_id2", "0");
            else
                strings.put("task_id2", taskId2);

            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean checkVoiceAsr(String userKey, String task1, String task2, String voiceId2, String voiceId1, Map<String, Object> strings) {
        if (isNeedLogin() && !offlineLogin())
            return false;

        try {
            JSONObject req = new JSONObject();
            req.put("sub_cmd", "talk_voice_asr_check");
            req.put("task_id", task1);
            req.put("task_id2", task2);
            req.put("iso_lang", voiceId2);
            req.put("iso_lang2", voiceId1);
            JSONObject result = postAiRequest(req.toString(), userKey);

            String text_0 = result.optString("asr_text");
            String asr_text2_1 = result.optString("asr_text2");
            String data = result.optString("break_data");
            // getString makes action required, while the three text fields fall back to empty
            // strings through optString.
            String action = result.getString("action");

            // Example: "は、いそうです" becomes "はい、そうです"; substring(3) drops the three characters は、い
            // before the fixed prefix is added.
            if (text_0.startsWith("は、い")) {
                // 将识别结果开头的「は、い」改为「はい、」
                text_0 = "はい、" + text_0.substring(3);
            }

            strings.put("asr_text", text_0);
            strings.put("asr_text2", asr_text2_1);
            // A JSON null break_data arrives as the text "null" and is stored as an empty string.
            strings.put("break_data", data.equals("null") ? "":data);
            strings.put("action", action);

            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean fetchMyQuizQuestions(List<AnswerQuestionItem> unclosedQuestions, List<AnswerQuestionItem> closedQuestions) {
        if (isNeedLogin() && !offlineLogin())
            return false;

        try {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("cmd", "get_my_quiz_question_list");
            String resultsString = RetryTalkToSyncServer(parameters);
            JSONObject result = new JSONObject(resultsString);
            if (!result.getString("stat").equals("succ")) {
                String msgString = result.getString("msg");
                String msgCode = result.getString("code");
                SyncManager.SyncException ex = new SyncManager.SyncException(msgString, Integer.parseInt(msgCode));
                throw ex;
            }

            if (result.has("my_unclosed_questions") && !result.isNull("my_unclosed_questions")) {
                // Both lists are appended to, not cleared, so callers pass empty lists to avoid
                // duplicates.
                unclosedQuestions.addAll(AnswerQuestionItem.fromJsonArray(result.getJSONArray("my_unclosed_questions")));
            }

            if (result.has("my_closed_questions") && !result.isNull("my_closed_questions")) {
                closedQuestions.addAll(AnswerQuestionItem.fromJsonArray(result.getJSONArray("my_closed_questions")));
            }

            // The limit and cost fall back to 0 when absent, and those fallbacks overwrite any
            // stored values.
            AppPreferences.setUnclosedQuestionLimit(result.optInt("unclosed_question_limit", 0));
            AppPreferences.setCostPoint(result.optInt("cost_point", 0));
            AppPreferences.setQuizAuth(result.optString("quiz_auth"));
            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    public boolean requestVoiceUploadAuth(String userKey, int start, int end, List<String> urls) {
        if (isNeedLogin() && !offlineLogin())
            return false;

        try {
            JSONObject req = new JSONObject();
            req.put("sub_cmd", "talk_voice_upload_auth");
            req.put("line_start", start);
            req.put("line_end", end);
            JSONObject result = postAiRequest(req.toString(), userKey);
            JSONArray authResultArray = result.getJSONArray("put_urls");
            // URLs are appended in server order, which callers can use to match upload slots to
            // lines start through end.
            for(int i = 0 ; i < authResultArray.length() ; i++)
                urls.add(authResultArray.getString(i));
            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean getQuizQuestionPostAuth(int step, int imgCount, List<String> imgUrls, List<String> imgKeys, int oldQuestionId) {
        if (isNeedLogin() && !offlineLogin())
            return false;

        try {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("cmd", "get_quiz_question_post_auth");
            parameters.put("question_next_step",String.valueOf(step));
            parameters.put("img_cnt",String.valueOf(imgCount));
            // An id of 0 or below means a new question, so no question_id is sent.
            if(oldQuestionId>0){
                parameters.put("question_id",String.format("%d", oldQuestionId));
            }
            String resultsString = RetryTalkToSyncServer(parameters);
            JSONObject result = new JSONObject(resultsString);
            if (!result.getString("stat").equals("succ")) {
                String msgString = result.getString("msg");
                String msgCode = result.getString("code");
                SyncManager.SyncException ex = new SyncManager.SyncException(msgString, Integer.parseInt(msgCode));
                throw ex;
            }
            // The key lists are optional; when present their entries are appended in order, with
            // optString turning non-string entries into text.
            if (result.has("put_img_urls")) {
                JSONArray jsonArray = result.getJSONArray("put_img_urls");
                for(int i = 0 ; i < jsonArray.length() ; i++)
                    imgUrls.add(jsonArray.optString(i));
            }
            if (result.has("put_img_keys")) {
                JSONArray jsonArray = result.getJSONArray("put_img_keys");
                for(int i = 0 ; i < jsonArray.length() ; i++)
                    imgKeys.add(jsonArray.optString(i));
            }
            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean isClassSaleOpen(int goodId, boolean[] isSaleOpen) {
        if (isNeedLogin() && !offlineLogin())
            return false;

        try {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("cmd", "is_class_sale_open");
            parameters.put("good_id", String.format("%d", goodId));
            String resultsString = RetryTalkToSyncServer(parameters);
            JSONObject result = new JSONObject(resultsString);
            if (!result.getString("stat").equals("succ")) {
                String msgString = result.getString("msg");
                String msgCode = result.getString("code");
                SyncManager.SyncException ex = new SyncManager.SyncException(msgString, Integer.parseInt(msgCode));
                throw ex;
            }
            // isSaleOpen needs one slot and is written only on success.
            isSaleOpen[0] = result.getBoolean("is_sale_open");
            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public static final int CODE_5013 = 5013;
    public static final int EVALUATE_S_90 = 90;
    public static final int CODE_5030 = 5030;
    public static final int EVALUATE_S1_91 = 91;
    public static final int CODE_6010 = 6010;
    public static final int EVALUATE_S2_92 = 92;
    public static final int CODE_6013 = 6013;
    public static final int EVALUATE_S3_93 = 93;
    public static final int EVALUATE_S1_101 = 101;
    public static final int CODE_6026 = 6026;
    public static final int ENTER_QUEST = 2000;
    public static final int EVALUATE_S3_103 = 103;
    public static final int EVALUATE_S_ALL_104 = 104;
    public static final int EVALUATE_S3_113 = 113;

    private String statusText;
    private int statusCode;

    // cmd = 'move_to_next_day_quest'
    // 功 能 增加推进次数
    // 输 入:  quest_id, cost_point(需要消耗的金币数)
    public boolean moveQuestToNextDay(QuestManager quest_manager,
                                      int costPoint,
                                      boolean[] isMoveSucc) {

        // Same flow as takeQuest, except that a failed offlineLogin is tested with an explicit
        // comparison.
        if (isNeedLogin()) {
            boolean bRet = offlineLogin();
            if ( bRet == false ) {
                return false;
            }
        }

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "move_to_next_day_quest");
            params.put("quest_id",  String.format("%d", quest_manager.getCurrentQuestId()));
            params.put("cost_point",  String.format("%d", costPoint));

            String result = RetryTalkToSyncServer(params);

            JSONObject jRet = new JSONObject(result);
            if (!jRet.getString("stat").equals("succ")) {
                String code = jRet.getString("msg");
                String msgCode = jRet.getString("code");
                SyncException e = new SyncException(code, Integer.parseInt(msgCode));
                throw e;
            }
            // A failed move still returns true: isMoveSucc[0] carries the outcome, and the point
            // fields below are read either way.
            if ( jRet.getString("move_result").equals("succ") ) {

                isMoveSucc[0] = true;

                int questDaySteps = jRet.getInt("quest_day_steps");
                int questGainPoint = jRet.getInt("quest_gain_point");
                int open_time = jRet.getInt("int_quest_open_time");
                int dead_line = jRet.getInt("int_quest_deadline_time");
                int start_time = jRet.getInt("int_quest_start_time");

                quest_manager.updateSchedule(questDaySteps, questGainPoint, dead_line, open_time, start_time);

                // The streak is updated only when the move succeeded.
                quest_manager.updateStreak();
            } else {
                isMoveSucc[0] = false;
            }

            this.currentPoint = jRet.getInt("user_point");
            this.costPoint = jRet.getInt("cost_point");
            return true;

        } catch (SyncException e) {
            handleError(e);
        } catch (JSONException Je) {
            NetworkUtils.setError("Error JSON", 33);
            Je.printStackTrace();
        }
        return false;
    }

    // 角色扮演接口
    public boolean fetchRolePlayDialog(AiDialogDialogModel model,
                                       int lineStart,
                                       int lineEnd,
                                       Map<String, Object> outMap) {

        // Returns false without a request when a required login fails.
        if (isNeedLogin()) {
            boolean bRet = offlineLogin();
            if ( bRet == false ) {
                return false;
            }
        }

        try {
            String sceneName = model.getSceneTag();

            String roleAi = model.getRoleAi();
            String roleUser = model.getRoleUser();

            String targetsStr = model.getTargetsText();

            // 提交学生当前最新的用户回答句子序号
            int user_line_idx = model.getPendingCount();

            JSONArray dialogArr = new JSONArray();
            {
                // 对话头是AI打头的
                JSONObject openingObj = new JSONObject();
                openingObj.put("role", "ai");
                openingObj.put("text", model.getAiOpening());
                dialogArr.put(openingObj);
            }

            // Flagged lines and non-dialog lines are left out, so the server sees only the AI
            // opening plus the live dialog.
            for (DialogLine msg : model.messages) {
                if (msg.isDialog && msg.flagged != true) {
                    JSONObject aMsg = new JSONObject();
                    aMsg.put("role", msg.isAi ? "ai" : "user");
                    aMsg.put("text", msg.text);

                    dialogArr.put(aMsg);
                }
            }

            String useCache = "not_use_cache";
            // A length of 1 means no dialog line followed the opening, for example on the first
            // turn, so the server may answer from its cached reply to the opening.
            if (dialogArr.length() == 1) {
                // 使用预定缓存
                useCache = "ai_opening";
            }

            // 构造 content
            JSONObject content = new JSONObject();
            content.put("roleAI", roleAi);
            content.put("roleUser", roleUser);
            content.put("target", targetsStr);
            content.put("dialog", dialogArr);

            // 构造 req_data
            JSONObject req_data = new JSONObject();
            req_data.put("sub_cmd", "ai_role_play");
            req_data.put("mode", "role_play_dialog");
            req_data.put("user_line_idx", user_line_idx);
            req_data.put("use_cache", useCache);
            req_data.put("content", content);

            req_data.put("line_start", lineStart);
            req_data.put("line_end", lineEnd);

            // 发送请求
            JSONObject jResp = postAiRequest(req_data.toString(), sceneName);

            // 解析返回
            outMap.put("ai_resp", jResp.getString("ai_resp"));
            // ai_finish is stored as the text "true" or "false", not as a Boolean.
            outMap.put("ai_finish", String.valueOf(jResp.getBoolean("ai_finish")));
            outMap.put("break_data", jResp.getString("break_data"));

            // put_urls is required; a reply without it throws JSONException and the method returns
            // false.
            JSONArray putUrlsArr = jResp.getJSONArray("put_urls");
            List<String> putUrls = new ArrayList<String>();
            for (int i = 0; i < putUrlsArr.length(); i++) {
                putUrls.add(putUrlsArr.getString(i));
            }
            outMap.put("put_urls", putUrls);
            return true;

        } catch (SyncException e) {
            handleError(e);
        } catch (JSONException Je) {
            NetworkUtils.setError("Error JSON", 33);
            Je.printStackTrace();
        }
        return false;
    }

    // 直播间 获取推流/观看地址接口
    public boolean fetchLivePlayUrl(String inner_url, String roomId, String isPush, String key, Map<String, String> ret) {

        if (isNeedLogin()) {
            boolean bRet = offlineLogin();
            if ( bRet == false ) {
                return false;
            }
        }

        try {
            Map<String, String> params = new HashMap<String, String>();
            // Only "push" requests a push URL; any other value asks for a viewing signature with
            // this user's index.
            if ("push".equals(isPush)) {
                params.put("cmd", "get_live_play_url");
            } else {
                params.put("cmd", "getsig");
                params.put("userid", String.valueOf(SyncManagerHolder.getInstance().getUserIndex()));
            }
            params.put("roomid", roomId);
            params.put("key", key);

            // This call goes to inner_url, and the reply uses errorCode and errorInfo instead of
            // stat, msg and code.
            String result = RetryTalkToServer(params, inner_url);
            JSONObject jRet = new JSONObject(result);

            // A missing errorCode counts as 0 and therefore as success.
            if ( jRet.optInt("errorCode", 0) != 0 ) {
                String errMsg = jRet.optString("errorInfo");
                int retCode = jRet.getInt("errorCode");
                SyncException e = new SyncException(errMsg, retCode);
                throw e;
            }

            if ( ret == null ) {
                ret = new HashMap<String, String>();
            }

            // data must be an object; its text is passed back under "result".
            ret.put("result", jRet.getJSONObject("data").toString());
            return true;

        } catch (SyncException e) {
            handleError(e);
        } catch (JSONException Je) {
            NetworkUtils.setError("Error JSON", 33);
            Je.printStackTrace();
        }

        return false;
    }

    // 角色扮演接口
    public boolean evaluateRolePlayAll(AiDialogDialogModel model,
                                       String scene_name,
                                       Map<String, Object> outMap) {

        // Returns false without a request when a required login fails.
        if (isNeedLogin()) {
            boolean bRet = offlineLogin();
            if ( bRet == false ) {
                return false;
            }
        }

        try {
            String sceneTag = model.getSceneTag();

            // 提交学生当前最新的用户回答句子序号
            int user_line_idx = model.getPendingCount();

            boolean prevIsAi = false;
            for (DialogLine msg : model.messages) {
                prevIsAi = msg.isAi;
            }

            // targets must hold at least three entries; fewer makes get throw
            // IndexOutOfBoundsException, which neither catch below handles.
            List<String> targets = model.getTargets();
            String target1 = targets.get(0);
            String target2 = targets.get(1);
            String target3 = targets.get(2);

            // 构造 user_lines
            JSONArray dialogArr = new JSONArray();
            // Every user dialog line is sent, flagged or not, unlike the filter in
            // fetchRolePlayDialog.
            for (DialogLine msg : model.messages) {
                if ( msg.isAi == false && msg.isDialog == true ) {
                    dialogArr.put(msg.text);
                }
            }

            // 构造 content
            JSONObject content = new JSONObject();
            content.put("target1", target1);
            content.put("target2", target2);
            content.put("target3", target3);
            content.put("user_lines", dialogArr);

            // 构造 req_data
            JSONObject req_data = new JSONObject();
            req_data.put("sub_cmd", "ai_role_play");
            req_data.put("mode", "role_play_eval_all_v2");
            req_data.put("user_line_idx", user_line_idx);
            req_data.put("use_cache", "not_use_cache");
            req_data.put("content", content);

            // 发送请求
            JSONObject jResp = postAiRequest(req_data.toString(), sceneTag);

            // 解析返回
            outMap.put("ai_resp", jResp.getString("ai_resp"));
            return true;
        } catch (SyncException e) {
            handleError(e);
        } catch (JSONException Je) {
            NetworkUtils.setError("Error JSON", 33);
            Je.printStackTrace();
        }
        return false;
    }

    public int firstQuestId() {
        // Returns the single id picked by chooseUnusedId, or 0 before any pick.
        if (questIds.size() > 0) {
            return this.questIds.get(0);
        } else {
            return 0;
        }
    }

    public int getStarCount(int questid) {
        int ret = 5;
        return ret;
    }

    public static final int CODE_5260 = 5260;

    public boolean fetchRolePlayHint(AiDialogDialogModel model,
                                     Map<String, Object> outMap) {

        // Returns false without a request when a required login fails.
        if (isNeedLogin()) {
            boolean bRet = offlineLogin();
            if ( bRet == false ) {
                return false;
            }
        }

        try {
            String sceneName = model.getSceneTag();

            // 提交学生当前最新的用户回答句子序号
            int user_line_idx = model.getPendingCount();

            // 取得上一次AI的问题
            String lastAiMsg = "";
            // Scans backwards, so the newest AI dialog line is sent; with none, lastAI_line is an
            // empty string.
            for (int i = model.messages.size() - 1; i >= 0; i--) {
                DialogLine msg = model.messages.get(i);
                if ( msg.isAi == true && msg.isDialog == true ) {
                    lastAiMsg = msg.text;
                    break;
                }
            }

            String roleAi = model.getRoleAi();
            String roleUser = model.getRoleUser();
            String targetsStr = model.getTargetsText();

            // 构造 content
            JSONObject content = new JSONObject();
            content.put("roleAI", roleAi);
            content.put("roleUser", roleUser);
            content.put("target", targetsStr);
            content.put("lastAI_line", lastAiMsg);

            // 构造 req_data
            JSONObject req_data = new JSONObject();
            req_data.put("sub_cmd", "ai_role_play");
            req_data.put("mode", "role_play_hint_next");
            req_data.put("user_line_idx", user_line_idx);
            req_data.put("use_cache", "not_use_cache");
            req_data.put("content", content);

            // 发送请求
            JSONObject jResp = postAiRequest(req_data.toString(), sceneName);

            // 解析返回
            outMap.put("ai_resp", jResp.getString("ai_resp"));
            // break_data is required here, unlike the optional handling in checkVoiceAsr.
            outMap.put("break_data", jResp.getString("break_data"));
            return true;

        } catch (SyncException e) {
            handleError(e);
        } catch (JSONException Je) {
            NetworkUtils.setError("Error JSON", 33);
            Je.printStackTrace();
        }
        return false;
    }

    public boolean moveQuestToNextDayFree(QuestManager quest_manager,
                                          boolean[] isMoveSucc) {

        if (isNeedLogin()) {
            boolean bRet = offlineLogin();
            if ( bRet == false ) {
                return false;
            }
        }

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "move_to_next_day_quest_free");
            params.put("quest_id",  String.format("%d", quest_manager.getCurrentQuestId()));
            // good_id comes from categoryForId, which gives 0 for ids it does not map.
            int goodid = categoryForId(quest_manager.getCurrentQuestId());
            params.put("good_id",  String.format("%d", goodid));

            String result = RetryTalkToSyncServer(params);

            JSONObject jRet = new JSONObject(result);
            if (!jRet.getString("stat").equals("succ")) {
                String code = jRet.getString("msg");
                String msgCode = jRet.getString("code");
                SyncException e = new SyncException(code, Integer.parseInt(msgCode));
                throw e;
            }
            // Unlike moveQuestToNextDay, no points are read and no streak is updated, and a failed
            // move still returns true.
            if ( jRet.getString("move_result").equals("succ") ) {
                isMoveSucc[0] = true;

                int questDaySteps = jRet.getInt("quest_day_steps");
                int questGainPoint = jRet.getInt("quest_gain_point");
                int open_time = jRet.getInt("int_quest_open_time");
                int dead_line = jRet.getInt("int_quest_deadline_time");
                int start_time = jRet.getInt("int_quest_start_time");

                quest_manager.updateSchedule(questDaySteps, questGainPoint, dead_line, open_time, start_time);
            } else {
                isMoveSucc[0] = false;
            }
            return true;

        } catch (SyncException e) {
            handleError(e);
        } catch (JSONException Je) {
            NetworkUtils.setError("Error JSON", 33);
            Je.printStackTrace();
        }
        return false;
    }

    public Map<String, String> getAchievementInfo(int achieveType, int questId) {

        // The general S-rating detail and a reward of "20" are defaults that cases without their
        // own values, such as 500, 501 and 2000 to 2008, keep.
        String title;
        String detail = "获取更多S评级，扎实学习，获得阶段奖励。全部S评级有大奖。";
        String reward = "20";

        switch ( achieveType ) {
            case 1: {
                // The text changes after the daily check, but the reward stays "15" either way.
                boolean reviewDone = isPurchaseCheckedToday();
                reward = "15";
                if (!reviewDone) {
                    title = "今日复习";
                    detail = "精选少量单词高效复习，每日只能拿一次金币。";
                } else {
                    title = "加量复习";
                    detail = "精选少量单词高效复习，任务无限，直到无词复习。无金币奖励。";
                }
                break;
            }
            case 20:
            case 30:
            case 40:
            case 50:
            case 60:
            case 70:
            case 80:
            case 90:
            case 100:
            case 110:
            case 120:
                title = "获得S评级";
                detail = "每一关3星评价，即可获得S评级。并能获得自选复习的使用权限。";
                reward = "30";
                break;
            case 21:
            case 31:
            case 41:
            case 51:
            case 61:
            case 71:
            case 81:
            case 91:
            case 101:
            case 111:
            case 121:
                // questId serves as the total here: scaleValue(1, 4, questId) with questId 10
                // gives 1*10/4 = 2 through integer division.
                title = String.format("获得%d个S评级", scaleValue(1, 4, questId));
                reward = "60";
                break;
            case 22:
            case 32:
            case 42:
            case 52:
            case 62:
            case 72:
            case 82:
            case 92:
            case 102:
            case 112:
            case 122:
                // With questId 40 this shows 2*40/4 = 20 ratings.
                title = String.format("获得%d个S评级", scaleValue(2, 4, questId));
                reward = "90";
                break;
            case 23:
            case 33:
            case 43:
            case 53:
            case 63:
            case 73:
            case 83:
            case 93:
            case 103:
            case 113:
            case 123:
                title = String.format("获得%d个S评级", scaleValue(3, 4, questId));
                reward = "120";
                break;
            case 24:
            case 34:
            case 44:
            case 54:
            case 64:
            case 74:
            case 84:
            case 94:
            case 104:
            case 114:
            case 124:
                title = "全部S评级";
                detail = "获取全部S评级，扎实学习的同学，颁发大奖鼓励。";
                reward = "200";
                break;
            case 500:
                title = "小富豪";
                detail = "赚到3000金币，即可完成此任务。";
                break;
            case 501:
                title = "大富豪";
                detail = "拥有10000金币，即可完成此任务。";
                break;
            case 2000:
                title = "开启关卡";
                detail = "点击未解锁关卡，交出金币开启。";
                break;
            case 2001:
                title = "闯关达成";
                detail = "任一关卡，完成多种题型挑战，成功闯关。任务达成。";
                break;
            case 2002:
                title = "学习达成";
                detail = "任一关卡，学习单词与例句，全部学完。任务达成。";
                break;
            case 2003:
                title = "三星闯关";
                detail = "新关卡中，闯关获得三星评价。任务达成。";
                break;
            case 2004:
                title = "探索最最课堂";
                detail = "探索最最课堂，听老师讲课。任务达成。";
                break;
            case 2005:
                title = "收集生词";
                detail = "学习或闯关过程中，加入单词到生词本。任务达成。";
                break;
            case 2006:
                title = "复习错词";
                detail = "在自选复习中，挑选最近错误单词，自选学习或闯关。任务达成。";
                break;
            case 2007:
                title = "手选复习";
                detail = "在自选复习中，手选少量单词，自选学习或闯关。任务达成。";
                break;
            case 2008:
                title = "生词本复习";
                detail = "在自选复习中，挑选生词本中的单词，自选学习或闯关。任务达成。";
                break;
            default:
                title = "无任务名";
                detail = "无任务描述";
                break;
        }

        // Every branch assigns title, so the map always has title, description, point and
        // achievement.
        Map<String, String> ret = new HashMap<String, String>();
        ret.put("title", title);
        ret.put("description", detail);
        ret.put("point", reward);
        ret.put("achievement", "基础成就");

        return ret;
    }
	public static final int CODE_5004 = 5004;
	public static final int CODE_6020 = 6020;
	public static final int CODE_6023 = 6023;
	public static final int CATEGORY_101 = 101;
	public static final int CATEGORY_103 = 103;
	public static final int CODE_5210 = 5210;
	public static final int CODE_5220 = 5220;
	public static final int CODE_2008 = 2008;
	/**
	 * Set from msg_id by postGroupVoice and returned by getLastMessageId.
	 */
	private int lastMsgId;

	public boolean postQuizQuestion(AnswerQuestionItem item, int costPoint, boolean[] pushQuizFail) {
		if (isNeedLogin() && !offlineLogin())
			return false;

		// The message text is built before the login check's outcome matters and is sent
		// URL-encoded.
		String strMsg = item.buildQuestionMsgData(item);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "post_quiz_question");
			params.put("question_msg_data", FileDownloader.encode(strMsg));
			params.put("question_tag", String.valueOf(item.getQuestionTag()));
			// A zero cost sends no cost_point at all.
			if (costPoint != 0)
				params.put("cost_point", String.format("%d", costPoint));
			String sendResult = RetryTalkToSyncServer(params);
			JSONObject json = new JSONObject(sendResult);
			if (!json.getString("stat").equals("succ")) {
				String message = json.getString("msg");
				String mCode = json.getString("code");

				throw new SyncException(message, Integer.parseInt(mCode));
			}
			if (json.has("post_result")) {
				// pushQuizFail[0] is only ever set to true here, so the caller must start it at
				// false.
				if (json.optString("post_result").equals("fail")) {
					pushQuizFail[0] = true;
				}
			}
			if (json.has("question_info")) {
				JSONObject question_info = json.getJSONObject("question_info");
				int questionID = question_info.optInt("question_id");
				int questionNextStep = question_info.optInt("question_next_step");
				int messageScore = question_info.optInt("msg_data_step");
				String questionUpdateTime = question_info.optString("question_update_time");

				item.setQuestionId(questionID);
				item.setNextStep(questionNextStep);
				item.setUpdateTime(questionUpdateTime);
				item.getQuestionContent().setScore(messageScore);
				item.getQuestionContent().setAnswer(questionUpdateTime);
				item.setAppendedScore(0);

				// A check time is stored only when none exists for this question, so the first
				// successful post sets the baseline.
				String checkTime = AppPreferences.getLastCheckTeacherUpdateTime(questionID);
				if (TextUtils.isEmpty(checkTime)) {
					String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
					AppPreferences.setLastCheckTeacherUpdateTime(questionID, now);
				}
			}
			// currentPoint changes only when the reply carries user_point.
			if (json.has("user_point")) {
				currentPoint = json.optInt("user_point");
			}
			return true;
		} catch (SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}

	public boolean aiRolePlay(String user_sentence, int user_line_idx, String user_lang,
			String userLevel, String lastAI_line, Map<String, Object> ai_resp) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			JSONObject content = new JSONObject();
			content.put("user_sentence", user_sentence);
			// user_lang is a fixed string, whatever user_lang argument the caller passes.
			content.put("user_lang", "中国語");
			content.put("lastAI_line", lastAI_line);

			JSONObject request = new JSONObject();
			request.put("sub_cmd", "ai_role_play");
			request.put("mode", "role_play_improve");
			request.put("user_line_idx", user_line_idx);
			request.put("use_cache", "not_use_cache");
			request.put("content", content);

			String user_tag = userLevel;
			// userLevel is what postAiRequest sends as scene_tag.
			JSONObject jsResp = postAiRequest(request.toString(), user_tag);

			ai_resp.put("ai_resp", jsResp.getString("ai_resp"));
			ai_resp.put("break_data", jsResp.getString("break_data"));
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Example: 19 gives 1, any value from 20 to 1999 gives 3, and 2000 or more gives 2.
	 * handleQuestionResult passes ids, so course lesson ids 20 to 124 and 500/501 fall in tier 3
	 * and daily ids 2000 to 2008 in tier 2.
	 */
	public int getPointTier(int point) {

		if (point < 20)
			return 1;
		if (point >= 20 && point < 2000)
			return 3;
		if (point >= 2000)
			return 2;
		return 0;
	}

	public boolean postGroupMatchVoice(int groupEventId, int user_voice_id, boolean is_complete,
			ArrayList<ArrayList<Number>> match_end_time, ArrayList<SortedEntry> 
					 names, String groupTag) {
		if (isNeedLogin() && !offlineLogin())
			return false;

		String sendResult;
		// buildLikeDetailJson sorts match_end_time in place, so the caller's list comes back
		// reordered.
		String matchDataResult = buildLikeDetailJson(match_end_time, names);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "post_group_match_part_voice");
			params.put("group_tag", groupTag);
			params.put("user_voice_id", String.format("%d", user_voice_id));
			params.put("event_id", String.format("%d", groupEventId));
			params.put("json_match_data", FileDownloader.encode(matchDataResult));
			// The boolean travels as the text "true" or "false".
			params.put("is_complete", String.format("%s", is_complete ? "true" : "false"));
			sendResult = RetryTalkToSyncServer(params);

			JSONObject json = new JSONObject(sendResult);
			if (!json.getString("stat").equals("succ")) {
				String message = json.getString("msg");
				String mCode = json.getString("code");
				throw new SyncException(message, Integer.parseInt(mCode));
			}
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean aiTextTts(String user_tag, String read_text, String options, boolean use_cache,
			Map<String, Object> ai_resp) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			String cacheData = (use_cache ? "use_cache" : "not_use_cache");
			// The count is in UTF-16 units as String.length returns them, so characters outside
			// the Basic Multilingual Plane count as two.
			int tts_text_count = read_text.length();
			JSONObject request = new JSONObject();
			request.put("sub_cmd", "ai_text_tts");
			request.put("read_text", read_text);
			request.put("use_cache", cacheData);
			request.put("tts_text_count", tts_text_count);
			request.put("options", options);

			JSONObject jsResp = postAiRequest(request.toString(), user_tag);

			// audio_url is required; a reply without it returns false.
			ai_resp.put("audio_url", jsResp.getString("audio_url"));
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean getMyQuizQuestions(String beforeUpdateTime, List<AnswerQuestionItem> myQuestions) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "get_my_quiz_questions");
			// An empty time asks for the first page; beforeUpdateTime must not be null. Results
			// are appended to myQuestions.
			if (!beforeUpdateTime.isEmpty())
				params.put("before_question_update_time", beforeUpdateTime);
			String sendResult = RetryTalkToSyncServer(params);
			JSONObject json = new JSONObject(sendResult);
			if (!json.getString("stat").equals("succ")) {
				String message = json.getString("msg");
				String mCode = json.getString("code");

				throw new SyncException(message, Integer.parseInt(mCode));
			}

			if (json.has("my_questions") && !json.isNull("my_questions")) {
				JSONArray jsQuestions = json.getJSONArray("my_questions");
				myQuestions.addAll(AnswerQuestionItem.fromJsonArray(jsQuestions));
			}
			return true;
		} catch (SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;

	}

	public boolean postGroupVoice(int user_voice_id, int voice_length, String groupTag, int machine_group_id,
			String asr_local_version, float asr_rating) {
		if (isNeedLogin() && !offlineLogin())
			return false;

		String sendResult;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "post_group_voice");
			params.put("group_tag", groupTag);
			params.put("user_voice_id", String.format("%d", user_voice_id));
			params.put("voice_length", String.format("%d", voice_length));
			params.put("data_group_id", String.valueOf(machine_group_id));
			params.put("asr_local_version", asr_local_version);
			params.put("asr_rating", String.valueOf(asr_rating));
			sendResult = RetryTalkToSyncServer(params);

			JSONObject json = new JSONObject(sendResult);
			if (!json.getString("stat").equals("succ")) {
				String message = json.getString("msg");
				String mCode = json.getString("code");

				throw new SyncException(message, Integer.parseInt(mCode));
			}
			// All four fields are required; if one is missing, the earlier ones have already been
			// overwritten when false is returned.
			nextUserVoiceId = json.getInt("next_user_voice_id");
			nextUserVoiceUrl = json.getString("next_user_voice_url");
			lastMsgId = json.getInt("msg_id");
			lastMsgTime = json.getString("msg_time");
			clampUserGroupLikeNum();
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/*
	 * 登录返回数据时增加课程信息和quest信息的读取
	 */
	@Override
	protected void onLoginParsed(JSONObject j_login) throws JSONException {
		// Rebuilds allQuests, quests and pendingQuests first. The two id lists below are then
		// deduplicated through a HashSet and sorted by their setters; for example [5013, 5010,
		// 5013] becomes [5010, 5013].
		loadUserQuests(j_login);
		Set<Integer> achievedQuestIdSet = new HashSet<Integer>();
		// Both id arrays are required in the login reply; a missing one throws JSONException after
		// the quest lists were already rebuilt.
		JSONArray achievedLessonList = j_login.getJSONArray("user_achieve_quest_id_list");
		ArrayList<Integer> achievedQuestIdList = new ArrayList<Integer>();
		if (achievedLessonList.length() > 0) {
			for (int i = 0; i < achievedLessonList.length(); ++i) {
				achievedQuestIdSet.add(achievedLessonList.getInt(i));
			}
			achievedQuestIdList.addAll(achievedQuestIdSet);
		}
		setAchievedQuestIds(achievedQuestIdList);

		Set<Integer> abandonedQuestIdSet = new HashSet<Integer>();
		JSONArray abandonedLessonList = j_login.getJSONArray("user_abandon_quest_id_list");
		ArrayList<Integer> abandonedQuestIdList = new ArrayList<Integer>();
		if (abandonedLessonList.length() > 0) {
			for (int i = 0; i < abandonedLessonList.length(); ++i) {
				abandonedQuestIdSet.add(abandonedLessonList.getInt(i));
			}
			abandonedQuestIdList.addAll(abandonedQuestIdSet);
		}
		setAbandonedQuestIds(abandonedQuestIdList);
	}

	public boolean aiTranslateQuiz(String text, String translation, String mode, Map<String, Object> ai_resp) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "ai_translate_quiz");
			params.put("text", FileDownloader.encode(text));
			params.put("trans", FileDownloader.encode(translation));
			params.put("mode", mode);
			params.put("version_code", String.format("%d", AppPreferences.getAppVersionCode()));
			// Uses the variant without timeout, like postAiRequest.
			String sendResult = RetryTalkToSyncServerWithoutTimeout(params);
			JSONObject json = new JSONObject(sendResult);
			// status模式强制成功
			if (mode.equals("status") == false && !json.getString("stat").equals("succ")) {
				String message = json.getString("msg");
				String mCode = json.getString("code");

				throw new SyncException(message, Integer.parseInt(mCode));
			}
			if (json.has("stat")) {
				ai_resp.put("stat", json.getString("stat"));
			}
			if (json.has("content")) {
				ai_resp.put("content", json.getString("content"));
			}
			if (json.has("src")) {
				ai_resp.put("src", json.getString("src"));
			}
			if (json.has("service")) {
				ai_resp.put("service", json.optJSONObject("service"));
			}
			if (json.has("ai_dialog_outdate_time")) {
				ai_resp.put("ai_dialog_outdate_time", json.optJSONObject("ai_dialog_outdate_time"));
			}
			// The three v2 modes require an ai_resp object and tag it with a short mode name;
			// other modes leave j_resp unset.
			if (mode.equals("v2_eval")) {
				JSONObject j_resp = json.getJSONObject("ai_resp");
				j_resp.putOpt("mode", "eval");
				ai_resp.put("j_resp", j_resp);
			} else if (mode.equals("v2_guide")) {
				JSONObject j_resp = json.getJSONObject("ai_resp");
				j_resp.putOpt("mode", "guide");
				ai_resp.put("j_resp", j_resp);
			} else if (mode.equals("v2_hint")) {
				JSONObject j_resp = json.getJSONObject("ai_resp");
				j_resp.putOpt("mode", "hint");
				ai_resp.put("j_resp", j_resp);
			}
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean getGroupTeacherEvalMsgs(ArrayList<SortedEntry> entries, ArrayList<ClassRoom> extra_list) {
		if (isNeedLogin() && !offlineLogin())
			return false;

		String sendResult = "";
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "get_my_group_teacher_eval_msgs");
			sendResult = RetryTalkToSyncServer(params);
			JSONObject json = new JSONObject(sendResult);
			if (!json.getString("stat").equals("succ")) {
				String message = json.getString("msg");
				String mCode = json.getString("code");
				throw new SyncException(message, Integer.parseInt(mCode));
			}
			// entries is cleared only after a successful reply; extra_list is never cleared and
			// only grows.
			JSONArray msgs = json.getJSONArray("msgs");
			entries.clear();
			if (msgs.length() > 0) {
				for (int i = 0; i < msgs.length(); ++i) {
					JSONObject j_msg = msgs.getJSONObject(i);
					int msg_id = j_msg.getInt("msg_id");
					int user_id = j_msg.getInt("user_id");
					// Each message entry uses this user's local version and tag, since these are
					// the user's own messages.
					int user_level = getLocalVersion();
					int id = j_msg.getInt("user_voice_id");
					String user_name = getLocalTag();
					String time = j_msg.getString("msg_time");
					int likeNumber = j_msg.getInt("voice_length");
					// Messages whose tag matches no room add no room, so extra_list need not line
					// up with the message entries.
					ClassRoom room = findClassRoom(j_msg.getString("group_tag"), msg_id);
					if (room != null) {
						extra_list.add(room);
					}
					SortedEntry entry = new SortedEntry(user_name, user_level, msg_id, user_id, id, time, likeNumber);
					entries.add(entry);
					String eval_msgs = j_msg.getString("msg_misc");
					if (!AppUtils.isBlank(eval_msgs)) {
						JSONObject j_list = new JSONObject(eval_msgs);
						Iterator<?> iter = j_list.keys();
						while (iter.hasNext()) {
							String key = (String) iter.next();
							JSONObject j_eval_item = j_list.getJSONObject(key);
							int eval_stat = j_eval_item.getInt("eval_stat");
							// Only evaluations with eval_stat 1 become entries, each placed right
							// after its message with that message's id.
							if (eval_stat == 1) {
								int evalId = AppUtils.parseIntOrZero(key);
								String evalUserName = AppUtils.getTeacherName(evalId);
								int evalRating = AppUtils.getFallbackValue(evalId);
								String eval_path = j_eval_item.getString("eval_path");
								int eval_length = j_eval_item.getInt("voice_length");
								SortedEntry eval_entry = new SortedEntry(evalUserName, evalRating, msg_id, evalId, 0, "",
										eval_length, eval_path, eval_stat);
								entries.add(eval_entry);
							}
						}
					}
				}
			}
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean insertUserComment(AnswerQuestionItem item, QuestionContent data) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		String sendResult = null;
		String strMsgData = item.buildCommentMsgData(data);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "insert_user_comment");
			String user_name = SyncManagerHolder.getInstance().getLocalTag();
			params.put("user_name", FileDownloader.encode(user_name));
			params.put("question_id", String.valueOf(item.getQuestionId()));
			params.put("question_next_step", String.valueOf(item.getNextStep()));
			params.put("comment_msg_data", FileDownloader.encode(strMsgData));
			sendResult = RetryTalkToSyncServer(params);

			JSONObject json = new JSONObject(sendResult);
			if (!json.getString("stat").equals("succ")) {
				String message = json.getString("msg");
				String mCode = json.getString("code");
				throw new SyncException(message, Integer.parseInt(mCode));
			}
			// The comment is added to the item and the item saved only when the reply has
			// question_info; otherwise true is returned and the item is left unchanged.
			if (json.has("question_info")) {
				JSONObject question_info = json.getJSONObject("question_info");
				int questionNextStep = question_info.optInt("question_next_step");
				String questionUpdateTime = question_info.optString("question_update_time");

				item.setNextStep(questionNextStep);
				item.setUpdateTime(questionUpdateTime);
				item.getQuestionContent().setAnswer(questionUpdateTime);
				data.setScore(question_info.optInt("msg_data_step"));
				data.setAnswer(questionUpdateTime);
				item.getComments().add(data);
				item.saveQuestion(item);
			}
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean finishTodayQuest2(QuestManager quest, List<JSONObject> pushData) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		String sendResult = null;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "all_finish_today_quest");
			params.put("quest_id", String.format("%d", quest.getCurrentQuestId()));
			params.put("local_quest_day", String.format("%d", quest.getCurrentStep()));
			sendResult = RetryTalkToSyncServer(params);

			JSONObject json = new JSONObject(sendResult);
			if (!json.getString("stat").equals("succ")) {
				String message = json.getString("msg");
				String mCode = json.getString("code");
				throw new SyncException(message, Integer.parseInt(mCode));
			}
			// The five schedule fields and the two point fields are all required, unlike the
			// optional push_data.
			int daySteps = json.getInt("quest_day_steps");
			int gain_point = json.getInt("quest_gain_point");
			int openTime = json.getInt("int_quest_open_time");
			int deadlineTime = json.getInt("int_quest_deadline_time");
			int strartTime = json.getInt("int_quest_start_time");
			JSONObject push_data = json.optJSONObject("push_data");
			if (push_data != null) {
				pushData.add(push_data);
			}
			// updateSchedule takes the deadline before the open time.
			quest.updateSchedule(daySteps, gain_point, deadlineTime, openTime, strartTime);
			int reward = json.getInt("reward_point");
			int point = json.getInt("user_point");
			level = reward;
			currentPoint = point;
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean isLoaded() {
		// True means parseClassData stopped because the data needs a newer app version, so the
		// class lists stay empty.
		return loaded;
	}

	private String lastMsgTime;

	public int getLastMessageId() {
		return lastMsgId;
	}

	public String getLastMessageTime() {
		return lastMsgTime;
	}

	public boolean postponeQuestDeadline(QuestManager quest, int day, int cost, boolean[] postponeResult) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		String sendResult = null;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "postpone_quest_deadline");
			params.put("quest_id", String.format("%d", quest.getCurrentQuestId()));
			params.put("day", String.format("%d", day));
			params.put("cost_point", String.format("%d", cost));
			sendResult = RetryTalkToSyncServer(params);

			JSONObject json = new JSONObject(sendResult);
			if (!json.getString("stat").equals("succ")) {
				String message = json.getString("msg");
				String mCode = json.getString("code");
				throw new SyncException(message, Integer.parseInt(mCode));
			}
			// A refused postponement still returns true: postponeResult[0] carries the outcome,
			// and the point fields are read either way.
			if (json.getString("cmd_result").equals("succ")) {
				postponeResult[0] = true;
				int daySteps = json.getInt("quest_day_steps");
				int gain_point = json.getInt("quest_gain_point");
				int openTime = json.getInt("int_quest_open_time");
				int deadlineTime = json.getInt("int_quest_deadline_time");
				int startTime = json.getInt("int_quest_start_time");
				quest.updateSchedule(daySteps, gain_point, deadlineTime, openTime, startTime);
			} else {
				postponeResult[0] = false;
			}
			currentPoint = json.getInt("user_point");
			costPoint = json.getInt("cost_point");
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public int getNextUserVoiceId() {
		return nextUserVoiceId;
	}

	public int scaleValue(int inputVal, int fromScale, int toScale) {
		// Multiplies before dividing so the fraction is not lost: (3, 4, 10) gives 30/4 = 7. A
		// fromScale of 0 throws ArithmeticException; every caller here passes 4.
		return inputVal * toScale / fromScale;
	}

	public String getNextUserVoiceUrl() {
		return nextUserVoiceUrl;
	}

	protected boolean loadLocalQuests() {
		// Every list is replaced, so calling this again drops all quest state, including anything
		// onLoginParsed loaded.
		quests = new ArrayList<QuestManager>();
		pendingQuests = new ArrayList<QuestManager>();
		itemsById = new HashMap<Integer, CourseUnit>();
		allQuests = new ArrayList<CourseUnit>();
		achievedQuestIds = new ArrayList<Integer>();
		abandonedQuestIds = new ArrayList<Integer>();
		// 读取课程列表
		String list_str = AppUtils
				.readRawResource(R.raw.local_quest_list);
		try {
			JSONArray itemArray = (new JSONObject(list_str)).getJSONArray("quest_list");
			for (int i = 0; i < itemArray.length(); ++i) {
				JSONObject jsOneQuest = itemArray.getJSONObject(i);
				int quest_course_id = jsOneQuest.getInt("quest_id");
				CourseUnit tmpQuest = new CourseUnit(quest_course_id);
				tmpQuest.lessonCode = quest_course_id;
				tmpQuest.lessonName = jsOneQuest.getString("quest_category");
				tmpQuest.subtitle = jsOneQuest.getString("quest_title");
				tmpQuest.detail = jsOneQuest.getString("quest_alias");
				tmpQuest.category = jsOneQuest.getString("quest_introduction");
				// config must be an object on every catalog entry; one without it aborts the load.
				tmpQuest.extraInfo = jsOneQuest.getJSONObject("config");
				itemsById.put(quest_course_id, tmpQuest);
			}
			// Runs after itemsById is filled, because buildItemList looks units up there.
			loadQuestConfigs();
			// 创建QUESTMANAGER实例
			quests.clear();
			for (int i = 0; i < allQuests.size(); ++i) {
				int course_id = allQuests.get(i).lessonCode;
				QuestManager quest_manager = new QuestManager(course_id);
				// The step comes from AppPreferences, so a quest resumes at the step saved on this
				// device.
				int day = AppPreferences.getQuestValueQuestDay(course_id);
				if (quest_manager.loadQuest(course_id, day)) {
					quests.add(quest_manager);
				}
			}
			String strNotebook = AppPreferences.getLastNotebookName();
			// On JSONException, false is returned and this step is skipped, leaving whatever part
			// of the lists was already built.
			buildQuestList(strNotebook);

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public Boolean postGoodSign(Map<String, String> goodSignStat,
			int starCount, StringBuilder response) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		String cmd_str = "other";
		// 0 maps to gold, 4 to good, and anything else to other.
		switch (starCount) {
		case 0:
			cmd_str = "gold";
			break;
		case 4:
			cmd_str = "good";
			break;

		default:
			break;
		}
		String sendResult;
		try {
			String goodSignInfo = (new JSONObject(goodSignStat)).toString();
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "good_sign");
			params.put("good_sign_info", FileDownloader.encode(goodSignInfo));
			params.put("good_type", cmd_str);
			sendResult = RetryTalkToSyncServer(params);
			// The reply's stat is not checked; any parseable reply counts as success, with a
			// missing response field read as an empty string.
			JSONObject json = new JSONObject(sendResult);
			response = (response == null || response.length() > 0) ? new StringBuilder()
					 : response;
			response.append(json.optString("response"));
			return true;
		} catch (SyncException e) {
			handleError(e);
		} catch (JSONException e) {

			NetworkUtils
					.setError("Error JSON",
									33);
		}
		return false;
	}
final static public int CODE_10000 = 10000;
final static public int CODE_5230 = 5230;
final static public int CODE_5240 = 5240;
final static public int CODE_5250 = 5250;
final static public int CODE_5270 = 5270;
final static public int CODE_5290 = 5290;
	public static final int CATEGORY_81 = 81;
	public static final int CATEGORY_111 = 111;
	public static final int CATEGORY_112 = 112;
	public static final int CATEGORY_114 = 114;
	public static final int CATEGORY_121 = 121;
	private int currentIndex;

	public boolean claimMissionReward(int mid, int[] increase_point) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("cmd", "mission_reward");
			aMap.put("mission_id", String.format("%d", mid));
			String InXmlString = RetryTalkToSyncServer(aMap);

			HashMap<String, String> results = new HashMap<String, String>();
			// The reply goes through parseAnswerXml into key-value pairs rather than the JSON
			// parsing the other calls use.
			parseAnswerXml(InXmlString, results);
			// A missing increase_point hands null to Integer.parseInt, which throws
			// NumberFormatException to the caller, since only SyncException is caught here.
			increase_point[0] = Integer.parseInt(results.get("increase_point"));
			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
			return false;
		}
	}

	//在进行中和已完成的课程里按id查找
	public QuestManager findQuestById(int quest_id){
		// Active quests are searched first, then finished ones; null means the id is in neither
		// list.
		for(QuestManager q : quests) {
			if (q != null && q.getCurrentQuestId() == quest_id)
				return q;
		}
		for(QuestManager q : completedQuests) {
			if (q != null && q.getCurrentQuestId() == quest_id)
				return q;
		}
		return null;
	}

	public boolean submitAutoGradedAnswer(QuestManager q, int stepIdx, int qpid, String answer, int answer_grade_point, String psType, String authorKey, String quizDetail, List<String> feedback, AtomicReference<JSONObject> ocrResult) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("cmd", "quest_set_auto_grade_question_page_answer");
			aMap.put("question_page_id", String.format("%d", qpid));
			aMap.put("user_answer", FileDownloader.encode(answer));
			aMap.put("user_answer_grade_point", String.format("%d", answer_grade_point));
			aMap.put("quest_id", String.format("%d", q.getCurrentQuestId()));
			aMap.put("step_idx", String.format("%d", stepIdx));
			aMap.put("user_quest_day", String.format("%d", q.getCurrentStep()));
			aMap.put("question_page_type", psType);
			// The auth key is sent only for exam pages and only when non-null.
			if("exam".equals(psType) && authorKey != null) {//考试相关：
				aMap.put("auth_key", authorKey);
			}
			if (!TextUtils.isEmpty(quizDetail))
				aMap.put("quiz_data", FileDownloader.encode(quizDetail));
			String InXmlString = RetryTalkToSyncServer(aMap);

			JSONObject jsonObject = new JSONObject(InXmlString);
			String stat = jsonObject.getString("stat");
			if (! stat.equals("succ") ) {
				String msg = jsonObject.getString("msg");
				String code = jsonObject.getString("code");
				SyncManager.SyncException e = new SyncManager.SyncException(msg, Integer.parseInt(code));
				throw e;
			}

			// Progress and points are updated only when a positive grade was sent for a real quest
			// id above 0.
			if (answer_grade_point > 0 && q.getCurrentQuestId() > 0) {
				q.setProgressCount(jsonObject.getInt("quest_gain_point"));
				int total_point = jsonObject.getInt("reward_point");
				int user_point = jsonObject.getInt("user_point");
				level = total_point;
				currentPoint = user_point;
			}

			if (jsonObject.has("user_answer_stat"))
				feedback.add(jsonObject.getString("user_answer_stat"));

			// ocrResult may be null; the field is read only when present, and a non-object value
			// stores null.
			if (ocrResult != null && jsonObject.has("quiz_id_list"))
				ocrResult.set(jsonObject.optJSONObject("quiz_id_list"));

			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}

		return false;
	}
	public boolean isStepUnlocked(int step) {
		// An id already recorded is never reported as unlocked again.
		if (isRecorded(step))
			return false;
		boolean unlocked = false;
		int total = PracticeHolder.session.getCount();
		int learnedCount = PracticeHolder.session.countAdvanced();

		switch (step) {
			case 20:
			case 30:
			case 40:
			case 50:
			case 60:
			case 70:
			case 80:
			case 90:
			case 100:
			case 110:
			case 120:
				// The first lesson of a block needs one advanced item, whatever the total.
				unlocked = learnedCount >= 1;
				break;
			case 21:
			case 31:
			case 41:
			case 51:
			case 61:
			case 71:
			case 81:
			case 91:
			case 101:
			case 111:
			case 121:
				// Example: with 40 items and 10 advanced, scaleValue(1, 4, 40) is 10, so the
				// second lesson unlocks; the third needs 20 and the fourth 30.
				unlocked = learnedCount >= scaleValue(1, 4, total);
				break;
			case 22:
			case 32:
			case 42:
			case 52:
			case 62:
			case 72:
			case 82:
			case 92:
			case 102:
			case 112:
			case 122:
				unlocked = learnedCount >= scaleValue(2, 4, total);
				break;
			case 23:
			case 33:
			case 43:
			case 53:
			case 63:
			case 73:
			case 83:
			case 93:
			case 103:
			case 113:
			case 123:
				unlocked = learnedCount >= scaleValue(3, 4, total);
				break;
			case 24:
			case 34:
			case 44:
			case 54:
			case 64:
			case 74:
			case 84:
			case 94:
			case 104:
			case 114:
			case 124:
				unlocked = learnedCount >= scaleValue(4, 4, total);
				break;
			case 500:
				// The threshold applies to the point total from the SyncManagerHolder instance,
				// not to this object's currentPoint.
				unlocked = SyncManagerHolder.getInstance().getCurrentPoint() >= 3000;
				break;
			case 501:
				unlocked = SyncManagerHolder.getInstance().getCurrentPoint() >= 10000;
				break;
			case 2000:
				unlocked = isSameDay(2000);
				break;
			case 2001:
				unlocked = isSameDay(2001);
				break;
			case 2002:
				unlocked = isSameDay(2002);
				break;
			case 2003:
				unlocked = isSameDay(2003);
				break;
			case 2004:
				unlocked = isSameDay(2004);
				break;
			case 2005:
				unlocked = isSameDay(2005);
				break;
			case 2006:
				// && binds tighter than ||, so this reads as 2006 done today and either 2009 or
				// 2010 done today.
				unlocked = isSameDay(2006) && isSameDay(2009) || isSameDay(2006) && isSameDay(2010);
				break;
			case 2007:
				unlocked = isSameDay(2007) && isSameDay(2009) || isSameDay(2007) && isSameDay(2010);
				break;
			case 2008:
				unlocked = isSameDay(2008) && isSameDay(2009) || isSameDay(2008) && isSameDay(2010);
				break;
			default:
				break;
		}

		return unlocked;
	}
	public CourseUnit getUnitById(Integer uid) {
		// Returns null for ids not in the catalog, including remote quests that buildItemList made
		// itself.
		return itemsById.get(uid);
	}
	public boolean readClassInfoAndStep(int preset_class_id, int preset_class_step, QuestManager q) {
		//读取课程信息和小节内容
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("cmd", "read_class_info_and_step");
			aMap.put("preset_class_id", String.format("%d", preset_class_id));
			aMap.put("preset_class_step", String.format("%d", preset_class_step));
			String InXmlString = RetryTalkToSyncServer(aMap);
			JSONObject jsonObject = new JSONObject(InXmlString);
			String stat = jsonObject.getString("stat");
			if (! stat.equals("succ") ) {
				String msg = jsonObject.getString("msg");
				String code = jsonObject.getString("code");
				SyncManager.SyncException e = new SyncManager.SyncException(msg, Integer.parseInt(code));
				throw e;
			}
			// class_info is required here, while in takeQuest it is optional.
			String class_info = jsonObject.getString("class_info");
			String schedule = jsonObject.getString("preset_class_step_detail");
			//读到内存
			if (q.loadPresetClass(class_info)) {
				//然后更改本地
				AppPreferences.setClassInfo(q.getCurrentQuestId(), class_info);
			}
			// A step detail of JSON null, read as "null", leaves the stored step untouched.
			if(!schedule.equals("null")) {//该小节有内容，才进行加载
				// The detail is loaded and saved under q's current step, whatever
				// preset_class_step was requested.
				if(q.loadDayFromJson(q.getCurrentStep(),schedule)) {
					AppPreferences.setPresetClassStep(q.getCurrentQuestId(), q.getCurrentStep(), q.getPresetVersion(), schedule);
				}
			}
			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}
	public boolean loadVoiceSupport(Map<String, Object> results) {
		try {
			// No login check and an empty scene tag; the call only asks which languages the voice
			// service supports.
			JSONObject requestObj = new JSONObject();

			requestObj.put("sub_cmd", "service");

			JSONObject resultObject = postAiRequest(requestObj.toString(), "");

			List<String> langList = new ArrayList<>();
			JSONArray supportLang = resultObject.getJSONArray("double_voice_support");
			for (int i = 0; i < supportLang.length(); ++i)
				langList.add(supportLang.getString(i));
			results.put("lang_list", langList);
			// optInt gives 0 when the flag is absent.
			results.put("is_close_free_voice_chat", resultObject.optInt("is_close_free_voice_chat"));
			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}
	public CourseUnit findUnitById(Integer lessonCode) {
		// A linear scan with equals, so unlike hasQuest it works whether or not allQuests is
		// sorted.
		if (allQuests == null || allQuests.isEmpty())
			return null;

		for (CourseUnit u : allQuests) {
			if (u == null)
				continue;

			if (u.lessonCode.equals(lessonCode))
				return u;
		}
		return null;
	}
	public boolean readPresetClassStep(int preset_class_id, int preset_class_step, QuestManager q) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("cmd", "read_preset_class_step");
			aMap.put("preset_class_id", String.format("%d", preset_class_id));
			aMap.put("preset_class_step", String.format("%d", preset_class_step));
			String InXmlString = RetryTalkToSyncServer(aMap);
			//进行解析
			JSONObject jsonObject = new JSONObject(InXmlString);
			String stat = jsonObject.getString("stat");

			if (! stat.equals("succ") ) {
				String msg = jsonObject.getString("msg");
				String code = jsonObject.getString("code");
				SyncManager.SyncException e = new SyncManager.SyncException(msg, Integer.parseInt(code));
				throw e;
			}

			// Same step handling as readClassInfoAndStep, but the class info is not refreshed.
			String schedule = jsonObject.getString("preset_class_step_detail");
			if(!schedule.equals("null")) {//该小节有内容，才进行加载
				if(q.loadDayFromJson(q.getCurrentStep(),schedule)) {
					AppPreferences.setPresetClassStep(q.getCurrentQuestId(), q.getCurrentStep(), q.getPresetVersion(), schedule);
				}
			}
			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}
	public boolean closeQuizQuestion(AnswerQuestionItem q) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("cmd", "close_quiz_question");
			aMap.put("question_id", String.valueOf(q.getQuestionId()));
			aMap.put("question_next_step",
					String.valueOf(q.getNextStep()));
			String InXmlString = RetryTalkToSyncServer(aMap);

			JSONObject jsonObject = new JSONObject(InXmlString);
			String stat = jsonObject.getString("stat");
			if (! stat.equals("succ") ) {
				String msg = jsonObject.getString("msg");
				String code = jsonObject.getString("code");
				SyncManager.SyncException e = new SyncManager.SyncException(msg, Integer.parseInt(code));
				throw e;
			}

			// Only the step and update time change locally; the question is not removed from any
			// list.
			if (jsonObject.has("question_info")) {
				JSONObject question_info = jsonObject.getJSONObject("question_info");
				int question_next_step = question_info.getInt("question_next_step");
				String question_update_time = question_info.optString("question_update_time");
				q.setNextStep(question_next_step);
				q.setUpdateTime(question_update_time);
			}

		} catch (SyncManager.SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public boolean fetchQuizQuestion(int qestion_id, List<AnswerQuestionItem> items) { // 从服务器获取指定习题
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("cmd", "get_quiz_question_detail");
			aMap.put("question_id", String.format("%d", qestion_id));
			String InXmlString = RetryTalkToSyncServer(aMap);
			JSONObject jsonObject = new JSONObject(InXmlString);
			String stat = jsonObject.getString("stat");
			if (! stat.equals("succ") ) {
				String msg = jsonObject.getString("msg");
				String code = jsonObject.getString("code");
				SyncManager.SyncException e = new SyncManager.SyncException(msg, Integer.parseInt(code));
				throw e;
			}
			// A missing or null question_info adds nothing and still returns true.
			if(jsonObject.has("question_info") && jsonObject.isNull("question_info") == false) {
				JSONObject question_info = jsonObject.getJSONObject("question_info");
				AnswerQuestionItem questionItem = AnswerQuestionItem.fromJson(question_info);
				items.add(questionItem);
			}
			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
	}
	public boolean downloadPresetClassStep(int preset_class_id, int preset_class_step, QuestManager q, int reserved) {//更新某节的内容，变量是第几节
		if (isNeedLogin() && !offlineLogin())
			return false;

		try {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("cmd", "read_preset_class_step");
			aMap.put("preset_class_id", String.format("%d", preset_class_id));
			aMap.put("preset_class_step", String.format("%d", preset_class_step));
			String InXmlString = RetryTalkToSyncServer(aMap);
			//进行解析
			JSONObject jsonObject = new JSONObject(InXmlString);
			String stat = jsonObject.getString("stat");
			if (! stat.equals("succ") ) {
				String msg = jsonObject.getString("msg");
				String code = jsonObject.getString("code");
				SyncManager.SyncException e = new SyncManager.SyncException(msg, Integer.parseInt(code));
				throw e;
			}
			String schedule = jsonObject.getString("preset_class_step_detail");
			// Saves only and does not load into q; the detail is stored under the requested step
			// number, unlike readPresetClassStep.
			if(!schedule.equals("null")) {//该小节有内容，才进行保存
				AppPreferences.setPresetClassStep(q.getCurrentQuestId(), preset_class_step, q.getPresetVersion(), schedule);
			}
		} catch (SyncManager.SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public void handleQuestionResult(int id, String imgUrl) {//完成之后要做的事情
		// Recorded ids are ignored, so each id is handled once per set of recorded missions.
		if (isRecorded(id))//已经存过就忽略
			return;
		recordUnlockedId(id);
		int type = getPointTier(id);
		switch (type) {//不同类型不同处理操作
			case 2:
				// Integer.valueOf makes this remove(Object); passing the int would remove by index
				// instead.
				activeIds.remove(Integer.valueOf(id));
				saveCurrentDate();
				break;
			case 3:
				// imgUrl is handed to chooseUnusedId, which uses it as a course name to pick the
				// next unrecorded lesson id.
				chooseUnusedId(imgUrl);
				break;
		}
	}
	public boolean getQuestionPage(int qpid, String[] inXmlData, ArrayList<String> puttingImgUrls, ArrayList<String> puttingMp3Urls) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("cmd", "get_question_page");
			aMap.put("question_page_id", String.format("%d", qpid));

			String InXmlString = RetryTalkToSyncServer(aMap);
			JSONObject jsonObject = new JSONObject(InXmlString);
			String stat = jsonObject.getString("stat");
			if (! stat.equals("succ") ) {
				String msg = jsonObject.getString("msg");
				String code = jsonObject.getString("code");
				SyncManager.SyncException e = new SyncManager.SyncException(msg, Integer.parseInt(code));
				throw e;
			}
			// Both URL arrays are required; inXmlData[0] then receives the whole reply as text.
			JSONArray jsonArray = jsonObject.getJSONArray("put_img_urls");
			for (int i = 0; i < jsonArray.length(); ++i) {
				puttingImgUrls.add(jsonArray.getString(i));
			}

			jsonArray = jsonObject.getJSONArray("put_mp3_urls");
			for (int i = 0; i < jsonArray.length(); ++i) {
				puttingMp3Urls.add(jsonArray.getString(i));
			}

			inXmlData[0] = jsonObject.toString();
		} catch (SyncManager.SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public void buildQuestList(String group_name) {//group_name为空时默认到日语五十音
		pendingQuests.clear();
		if (TextUtils.isEmpty(group_name)) {
			// With no notebook saved, the first course name is used as the group.
			group_name = "日语五十音";
		}

		ArrayList<CourseUnit> sorted_quests = new ArrayList<>();//该分组的课程
		for (int i=0; i<allQuests.size(); ++i) {
			CourseUnit u = allQuests.get(i);
			if (u != null && u.lessonName.equals(group_name))
				sorted_quests.add(u);
		}
		// When no held unit belongs to the group, pendingQuests stays empty from the clear above.
		if(sorted_quests.size() > 0)//有就进行过滤
			filterMatchedItems(sorted_quests);
		return;
	}
	public int firstQueuedId() {
		// Returns 1 while any pending flag is set, otherwise 0.
		if (pendingFlags.size() > 0) {
			return pendingFlags.get(0);
		} else {
			return 0;
		}
	}
	public boolean reportScenePurchase(String sceneName, int goodType, int goodId, boolean isVolt, List<String> data) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("cmd", "report_scene_purchase");
			aMap.put("scene_key", sceneName);
			// goodType is sent as quest_id.
			aMap.put("quest_id", String.valueOf(goodType));
			aMap.put("good_id", String.valueOf(goodId));
			aMap.put("is_presale", String.format("%s", isVolt ? "true" : "false"));
			String InXmlString = RetryTalkToSyncServer(aMap);
			//进行解析后返回
			JSONObject jsonObject = new JSONObject(InXmlString);
			String stat = jsonObject.getString("stat");
			if (! stat.equals("succ") ) {
				String msg = jsonObject.getString("msg");
				String code = jsonObject.getString("code");
				SyncManager.SyncException e = new SyncManager.SyncException(msg, Integer.parseInt(code));
				throw e;
			}
			if(jsonObject.has("scene_info") && !jsonObject.isNull("scene_info") ) {
				data.add(jsonObject.getString("scene_info"));
			}
			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}
	public boolean resolveCardName(String cardName,Map<String, String> cardInfo) {//获取卡结构
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("cmd", "decipher_card_name");
			aMap.put("card_name", FileDownloader.encode(cardName));
			aMap.put("version_code", String.format("%d", AppPreferences.getAppVersionCode()));//版本号
			String InXmlString = RetryTalkToSyncServer(aMap);
			//进行解析后返回
			JSONObject jsonObject = new JSONObject(InXmlString);
			String stat = jsonObject.getString("stat");
			if (! stat.equals("succ") ) {
				String msg = jsonObject.getString("msg");
				String code = jsonObject.getString("code");
				SyncManager.SyncException e = new SyncManager.SyncException(msg, Integer.parseInt(code));
				throw e;
			}
			if(jsonObject.has("card_alias")) {
				cardInfo.put("card_alias", jsonObject.getString("card_alias"));
			}
			if(jsonObject.has("card_data")) {
				cardInfo.put("card_data", jsonObject.getString("card_data"));
			}
			if(jsonObject.has("valid_days")) {
				// valid_days and card_type are converted to text so the map holds only strings.
				cardInfo.put("valid_days", String.valueOf(jsonObject.getInt("valid_days")));
			}
			if(jsonObject.has("card_type")) {
				cardInfo.put("card_type", String.valueOf(jsonObject.getInt("card_type")));
			}
			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}

    public final static int CODE_5314 = 5314;
    public final static int CODE_5340 = 5340;
    public static final int CODE_0 = 0;
    public static final int CODE_5310 = 5310;
    public static final int CODE_5320 = 5320;
    public static final int CODE_5330 = 5330;
    private int state;

    public boolean loadClassGoodInfo(int good_id, ArrayList<ClassSchedule> classes, Map<String, String> extra_info) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("cmd", "get_class_good_info");
            parms.put("good_id", String.format("%d", good_id));
            String result = RetryTalkToSyncServer(parms);
            JSONObject jsonRoot = new JSONObject(result);
            if (jsonRoot.getString("stat").equals("succ")) {
                String good_price = jsonRoot.getString("good_price");
                String good_name = jsonRoot.getString("good_name");
                // Spaces and hyphens are stripped from the name, so "A - B" becomes "AB".
                good_name = good_name.replace(" ", "");
                good_name = good_name.replace("-", "");
                classes.clear();
                JSONObject jsonClasses = jsonRoot.getJSONObject("class_info");
                // Classes are added in the order JSONObject.keys gives, and only those whose stat
                // is "open".
                Iterator iter = jsonClasses.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    JSONObject obj = jsonClasses.getJSONObject(key);
                    String class_key = obj.getString("key");
                    String sub_name = obj.getString("sub_name");
                    String price = obj.getString("price");
                    int num = obj.getInt("num");
                    int limit = obj.getInt("limit");
                    String stat = obj.getString("stat");
                    String open_time = obj.getString("open_time");
                    if (stat.equals("open")) {
                        classes.add(new ClassSchedule(class_key, sub_name, price, num, limit, stat, open_time));
                    }
                }

                // extra_info is cleared only on success; the user's class fields are added only
                // when user_class_info is present.
                extra_info.clear();
                extra_info.put("good_price", good_price);
                extra_info.put("good_name", good_name);

                if (jsonRoot.has("user_class_info")) {
                    JSONObject jsonUserClass = jsonRoot.getJSONObject("user_class_info");
                    String class_key = jsonUserClass.getString("class_key");
                    String user_class_open_time = jsonUserClass.getString("user_class_open_time");
                    extra_info.put("class_key", class_key);
                    extra_info.put("user_class_open_time", user_class_open_time);
                }

            } else {
                String stat_msg = jsonRoot.getString("msg");
                String error_code_str = jsonRoot.getString("code");
                throw new SyncManager.SyncException(stat_msg, Integer.parseInt(error_code_str));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
            return false;
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean requestRewardAdvance(String reward_type) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("cmd", "request_reward_advance");
            parms.put("reward_type", reward_type);
            String result = RetryTalkToSyncServer(parms);
            JSONObject jsonRoot = new JSONObject(result);
            if (jsonRoot.getString("stat").equals("succ")) {

                int reward_point = jsonRoot.getInt("reward_point");
                int user_point = jsonRoot.getInt("user_point");

                // The reward value from the server is kept in level, and the user's point total is
                // replaced, not added to.
                level = reward_point;
               
                this.currentPoint = user_point;

            } else {
                String stat_msg = jsonRoot.getString("msg");
                String error_code_str = jsonRoot.getString("code");
                throw new SyncManager.SyncException(stat_msg, Integer.parseInt(error_code_str));
            }

        } catch (SyncManager.SyncException e) {
            handleError(e);
            return false;
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean deleteQuizQuestion(AnswerQuestionItem questionItem) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("cmd", "delete_quiz_question");
            parms.put("question_id", String.valueOf(questionItem.getQuestionId()));
            parms.put("question_next_step", String.valueOf(questionItem.getNextStep()));
            String result = RetryTalkToSyncServer(parms);
            JSONObject jsonRoot = new JSONObject(result);
            // Only the step and update time of the item change; the caller removes it from any
            // list.
            if (jsonRoot.getString("stat").equals("succ")) {
                if (jsonRoot.has("question_info")) {
                    JSONObject jsonQuestion = jsonRoot.getJSONObject("question_info");
                    int question_next_step = jsonQuestion.getInt("question_next_step");
                    String question_update_time = jsonQuestion.optString("question_update_time");
                    questionItem.setNextStep(question_next_step);
                    questionItem.setUpdateTime(question_update_time);

                }
            } else {
                String stat_msg = jsonRoot.getString("msg");
                String error_code_str = jsonRoot.getString("code");
                throw new SyncManager.SyncException(stat_msg, Integer.parseInt(error_code_str));
            }

        } catch (SyncManager.SyncException e) {
            handleError(e);
            return false;
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean loadSceneInfo(String scene_key, int quest_id, List<String> scene_info_buffer) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("cmd", "get_scene_info");
            parms.put("scene_key", scene_key);
            parms.put("quest_id", String.valueOf(quest_id));
            String result = RetryTalkToSyncServer(parms);
            JSONObject jsonRoot = new JSONObject(result);
            if (jsonRoot.getString("stat").equals("succ")) {
                // A missing or null scene_info adds nothing and still returns true.
                if (jsonRoot.has("scene_info") && !jsonRoot.isNull("scene_info")) {
                    String scene_info = jsonRoot.getString("scene_info");
                    scene_info_buffer.add(scene_info);
                }
            } else {
                String stat_msg = jsonRoot.getString("msg");
                String error_code_str = jsonRoot.getString("code");
                throw new SyncManager.SyncException(stat_msg, Integer.parseInt(error_code_str));
            }

        } catch (SyncManager.SyncException e) {
            handleError(e);
            return false;
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean resetQuest(QuestManager predefinedQuest) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("cmd", "reset_quest");
            parms.put("quest_id", String.format("%d", predefinedQuest.getCurrentQuestId()));
            String result = RetryTalkToSyncServer(parms);
            JSONObject jsonRoot = new JSONObject(result);
            if (jsonRoot.getString("stat").equals("succ")) {

                int quest_day_steps = jsonRoot.getInt("quest_day_steps");
                int quest_gain_point = jsonRoot.getInt("quest_gain_point");
                int int_quest_open_time = jsonRoot.getInt("int_quest_open_time");
                int int_quest_deadline_time = jsonRoot.getInt("int_quest_deadline_time");
                int int_quest_start_time = jsonRoot.getInt("int_quest_start_time");
                // updateSchedule takes the deadline before the open time, and resetAll then clears
                // the quest's local progress.
                predefinedQuest.updateSchedule(quest_day_steps, quest_gain_point, int_quest_deadline_time
                        , int_quest_open_time, int_quest_start_time);
                predefinedQuest.resetAll();
            } else {
                String stat_msg = jsonRoot.getString("msg");
                String error_code_str = jsonRoot.getString("code");
                throw new SyncManager.SyncException(stat_msg, Integer.parseInt(error_code_str));
            }

        } catch (SyncManager.SyncException e) {
            handleError(e);
            return false;
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    protected void removeLessonById(int quest_id) {

        // Removing an element keeps the sort order of allQuests, so binary search stays valid;
        // only the first match is removed from each list.
        for (int i = 0; i < allQuests.size(); ++i) {
            CourseUnit course = allQuests.get(i);
            if (course.lessonCode == quest_id) {
                allQuests.remove(i);
                break;
            }
        }

        ArrayList<Integer> questIds = AppPreferences.getGameQuestList();
        for (int i = 0; i < questIds.size(); ++i) {
            Integer questId = questIds.get(i);
            // The Integer is unboxed for this comparison, so values outside the small Integer
            // cache still match.
            if (questId == quest_id) {
                questIds.remove(i);
                break;
            }
        }
        // The saved list is written back even when the id was not in it.
        AppPreferences.setGameQuestList(questIds);

        for (int i = 0; i < quests.size(); ++i) {
            QuestManager quest = quests.get(i);
            if (quest.getCurrentQuestId() == quest_id) {
                quests.remove(i);
                break;
            }
        }

        for (int i = 0; i < pendingQuests.size(); ++i) {
            QuestManager quest = pendingQuests.get(i);
            if (quest.getCurrentQuestId() == quest_id) {
                pendingQuests.remove(i);
                break;
            }
        }
    }

    public boolean fetchTodayGroupMatchEvent(String game_code, ArrayList<String> game_started_url_buffer, ArrayList<String> game_end_urls_buffer) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("cmd", "get_today_group_match_event");
            parms.put("group_tag", game_code);
            String result = RetryTalkToSyncServer(parms);
            JSONObject jsonRoot = new JSONObject(result);
            if (jsonRoot.getString("stat").equals("succ")) {
                // url is required but added only when non-empty, so the start buffer holds zero or
                // one entry.
                String game_started_url = jsonRoot.getString("url");

                game_started_url_buffer.clear();
                if (!TextUtils.isEmpty(game_started_url)) {
                    game_started_url_buffer.add(game_started_url);
                }

                game_end_urls_buffer.clear();
                JSONArray game_end_urls = jsonRoot.getJSONArray("urls");
                for (int i = 0; i < game_end_urls.length(); ++i) {
                    game_end_urls_buffer.add(game_end_urls.get(i).toString());
                }

            } else {
                String stat_msg = jsonRoot.getString("msg");
                String error_code_str = jsonRoot.getString("code");
                throw new SyncManager.SyncException(stat_msg, Integer.parseInt(error_code_str));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
            return false;
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean reviveQuest(QuestManager predefinedQuest, Integer anticipatedPrice, boolean[] result_flag) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("cmd", "revive_quest");
            parms.put("quest_id", String.format("%d", predefinedQuest.getCurrentQuestId()));
            parms.put("revive_price", String.format("%d", anticipatedPrice));
            String result = RetryTalkToSyncServer(parms);
            JSONObject jsonRoot = new JSONObject(result);
            if (jsonRoot.getString("stat").equals("succ")) {

                String revive_result = jsonRoot.getString("revive_result");
                // A refused revive still returns true: result_flag[0] carries the outcome, and
                // points are read either way.
                if (revive_result.equals("succ")) {
                    result_flag[0] = true;
                    int quest_day_steps = jsonRoot.getInt("quest_day_steps");
                    int quest_gain_point = jsonRoot.getInt("quest_gain_point");
                    int int_quest_open_time = jsonRoot.getInt("int_quest_open_time");
                    int int_quest_deadline_time = jsonRoot.getInt("int_quest_deadline_time");
                    int int_quest_start_time = jsonRoot.getInt("int_quest_start_time");
                    predefinedQuest.updateSchedule(quest_day_steps, quest_gain_point, int_quest_deadline_time
                            , int_quest_open_time, int_quest_start_time);

                    predefinedQuest.updateStreak();
                } else {
                    result_flag[0] = false;
                }

                int user_point = jsonRoot.getInt("user_point");
                this.currentPoint = user_point;
                int cost_point = jsonRoot.getInt("cost_point");
               
                this.costPoint = cost_point;

            } else {
                String stat_msg = jsonRoot.getString("msg");
                String error_code_str = jsonRoot.getString("code");
                throw new SyncManager.SyncException(stat_msg, Integer.parseInt(error_code_str));
            }

        } catch (SyncManager.SyncException e) {
            handleError(e);
            return false;
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean translateDialogText(String ai_server_host, String input_text, String tmt_src_lang, String tmt_tgt_lang, Map<String, Object> output) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        // The count is in UTF-16 units, sent so the service can size the translation.
        int char_count = input_text.length();
        try {
            JSONObject dialog_json = new JSONObject();
            dialog_json.put("sub_cmd", "dialog_text_translate");
            dialog_json.put("src_text", input_text);
            dialog_json.put("from_lang", tmt_src_lang);
            dialog_json.put("to_lang", tmt_tgt_lang);
            dialog_json.put("tmt_text_count", char_count);

            // ai_server_host is what postAiRequest sends as scene_tag.
            JSONObject jsonRoot = postAiRequest(dialog_json.toString(), ai_server_host);
            output.put("ai_resp", jsonRoot.getString("trans"));
            output.put("break_data", jsonRoot.getString("break_data"));

        } catch (SyncManager.SyncException e) {
            handleError(e);
            return false;
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public List<CourseUnit> getAvailableLessons() {
        // The lesson map starts from the catalog units whose lessonName equals the normalized name
        // of the current notebook's book.
        Map<Integer, CourseUnit> lessons = getItemsByType(DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName()));

        for (QuestManager pendingQuest : pendingQuests) {
            // Held units that appear in pendingQuests are dropped first.
            if (containsQuest(pendingQuest.getCurrentQuestId())) {
                lessons.remove(pendingQuest.getCurrentQuestId());
            }
        }

        List<CourseUnit> result = new ArrayList<>();
        for (CourseUnit lesson : lessons.values()) {
            // containsQuest and hasQuest both binary-search allQuests, so this keeps units that
            // are neither achieved nor held and whose series prerequisites are achieved.
            if (!containsQuestId(lesson.lessonCode) && checkSyncCondition(lesson.lessonCode) && !hasQuest(lesson.lessonCode)) {
                if (lesson.lessonCode == 5000) {
                    continue;
                }
                // Other units keep the TreeMap's ascending code order behind it.
                if (lesson.lessonCode == 40003) {
                    result.add(0, lesson);   // this lesson always goes first
                } else {
                    result.add(lesson);
                }
            }
        }
        return result;
    }

    // Package data ships in raw files; a good needs a refresh when the server's price differs from the local one.
    public boolean refreshGood(int goodId, boolean[] needsRefresh) {
        String[] price = new String[1];
        // fetchGoodPrice fills price[0]; its failure is passed on as false with needsRefresh
        // untouched.
        if (!fetchGoodPrice(goodId, null, price)) {
            return false;
        }
        List<LessonGoodManager.VideoPackage> local = LessonGoodManager.getInstance().loadSingleGood(goodId);
        // An empty local record always asks for a refresh.
        needsRefresh[0] = local.isEmpty() || !price[0].equals(local.get(0).latestPrice);
        return true;
    }

    public boolean sendLiveRoomGroupMessage(String game_code, String msg) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("cmd", "send_live_room_group_message");
            parms.put("group_tag", game_code);
            parms.put("message", FileDownloader.encode(msg));

            String result = RetryTalkToSyncServer(parms);
            JSONObject jsonRoot = new JSONObject(result);
            // Success needs no local change; only failures do anything here.
            if (jsonRoot.getString("stat").equals("succ")) {
            } else {
                String stat_msg = jsonRoot.getString("msg");
                String error_code_str = jsonRoot.getString("code");
                throw new SyncManager.SyncException(stat_msg, Integer.parseInt(error_code_str));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
            return false;
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean directCostPoint(int anticipatedPrice, boolean[] result_flag) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("cmd", "direct_cost_point");
            parms.put("cost_point", String.format("%d", anticipatedPrice));
            String result = RetryTalkToSyncServer(parms);
            JSONObject jsonRoot = new JSONObject(result);
            if (jsonRoot.getString("stat").equals("succ")) {


                String cmd_result = jsonRoot.getString("cmd_result");
                // A refused charge still returns true with result_flag[0] false, and the point
                // fields stay unchanged.
                if (cmd_result.equals("succ")) {
                    result_flag[0] = true;

                    int user_point = jsonRoot.getInt("user_point");
                    this.currentPoint = user_point;
                    int cost_point = jsonRoot.getInt("cost_point");
                    this.costPoint = cost_point;
                } else {
                    result_flag[0] = false;
                }

            } else {
                String stat_msg = jsonRoot.getString("msg");
                String error_code_str = jsonRoot.getString("code");
                throw new SyncManager.SyncException(stat_msg, Integer.parseInt(error_code_str));
            }

        } catch (SyncManager.SyncException e) {
            handleError(e);
            return false;
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public List<BatchApplyInfo> filterVisibleLessons(List<BatchApplyInfo> input_lessons) {
        // Builds a new list and leaves the input unchanged.
        List<BatchApplyInfo> output_lessons = new ArrayList<>();
        for (BatchApplyInfo lesson : input_lessons) {
            if (!lesson.isExpired()) {
                output_lessons.add(lesson);
            }
        }
        return output_lessons;
    }

    public boolean updateQuizQuestion(AnswerQuestionItem questionItem) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        String msg = questionItem.buildQuestionMsgData(questionItem);
        try {
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("cmd", "update_quiz_question");
            parms.put("question_id", String.valueOf(questionItem.getQuestionId()));
            parms.put("question_next_step", String.valueOf(questionItem.getNextStep()));
            parms.put("question_msg_data", FileDownloader.encode(msg));
            parms.put("question_tag", String.valueOf(questionItem.getQuestionTag()));
            String result = RetryTalkToSyncServer(parms);
            JSONObject jsonRoot = new JSONObject(result);
            if (jsonRoot.getString("stat").equals("succ")) {
                if (jsonRoot.has("question_info")) {
                    JSONObject jsonQuestion = jsonRoot.getJSONObject("question_info");
                    int question_next_step = jsonQuestion.optInt("question_next_step");
                    int msg_data_step = jsonQuestion.optInt("msg_data_step");
                    String question_update_time = jsonQuestion.optString("question_update_time");
                    questionItem.setNextStep(question_next_step);
                    questionItem.setUpdateTime(question_update_time);
                    questionItem.getQuestionContent().setScore(msg_data_step);
                    questionItem.getQuestionContent().setAnswer(question_update_time);
                    // Pending state 0 marks the local edit as accepted by the server.
                    questionItem.setPendingState(0);
                }
            } else {
                String stat_msg = jsonRoot.getString("msg");
                String error_code_str = jsonRoot.getString("code");
                throw new SyncManager.SyncException(stat_msg, Integer.parseInt(error_code_str));
            }

        } catch (SyncManager.SyncException e) {
            handleError(e);
            return false;
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Kept only in source, so the annotation leaves nothing in the compiled classes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RetentionMarker {
    }

    /**
     * An inner class, so each unit holds a reference to the manager that made it; hasQuest and
     * friends build throwaway units only as search keys.
     */
    public class CourseUnit implements Comparable<CourseUnit> {
        public String lessonName;
        /**
         * Boxed, so compare with equals or intValue; == between two Integer objects compares
         * references outside the small cached range.
         */
        public Integer lessonCode;
        public String category;
        public String subtitle;
        public String detail;
        public JSONObject extraInfo;

        public CourseUnit(Integer lessonCode) {
            this.lessonCode = lessonCode;
        }

        // codes from 40000 up are negated so they sort ahead, larger codes first
        @Override
        public int compareTo(CourseUnit another) {
            // Example: codes 5010, 40003 and 50001 get keys 5010, -40003 and -50001, so they sort
            // as 50001, 40003, 5010.
            Integer thisKey = lessonCode >= 40000 ? -lessonCode : lessonCode;
            Integer anotherKey = another.lessonCode >= 40000 ? -another.lessonCode : another.lessonCode;

            return thisKey.compareTo(anotherKey);
        }

        public int getPreAuthScene() {
            int preAuthScene = 0;
            // A missing or empty config gives 0, and so does a config without pre_auth_scene,
            // since that JSONException is caught.
            if (extraInfo == null || extraInfo.length() == 0)
                return preAuthScene;

            try {
                preAuthScene = extraInfo.getInt("pre_auth_scene");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return preAuthScene;
        }

        /**
         * Only buildItemList calls this, for remote quests missing from the catalog; it picks a
         * course name from the code's ten-thousand range, and codes below 40000, from 140000 to
         * 159999, or from 220000 up get the unknown-course name.
         */
        public void setLessonCode(int lessonCode) {
            this.lessonCode = lessonCode;
            if (lessonCode >= 40000 && lessonCode < 50000) {
                lessonName = "日语五十音";
            } else if (lessonCode >= 50000 && lessonCode < 60000) {
                lessonName = "新版标准日本语初级上";
            } else if (lessonCode >= 60000 && lessonCode < 70000) {
                lessonName = "新版标准日本语初级下";
            } else if (lessonCode >= 70000 && lessonCode < 80000) {
                lessonName = "新版标准日本语中级上";
            } else if (lessonCode >= 80000 && lessonCode < 90000) {
                lessonName = "新版标准日本语中级下";
            } else if (lessonCode >= 90000 && lessonCode < 100000) {
                lessonName = "N2考试基础词汇";
            } else if (lessonCode >= 100000 && lessonCode < 110000) {
                lessonName = "N1考试基础词汇";
            } else if (lessonCode >= 110000 && lessonCode < 120000) {
                lessonName = "高考日语词汇";
            } else if (lessonCode >= 120000 && lessonCode < 130000) {
                lessonName = "大家的日语第二版1";
            } else if (lessonCode >= 130000 && lessonCode < 140000) {
                lessonName = "大家的日语第二版2";
            } else if (lessonCode >= 160000 && lessonCode < 170000) {
                lessonName = "综合日语1";
            } else if (lessonCode >= 170000 && lessonCode < 180000) {
                lessonName = "综合日语2";
            } else if (lessonCode >= 180000 && lessonCode < 190000) {
                lessonName = "综合日语3";
            } else if (lessonCode >= 190000 && lessonCode < 200000) {
                lessonName = "综合日语4";
            } else if (lessonCode >= 200000 && lessonCode < 210000) {
                lessonName = "大地日语初级1";
            } else if (lessonCode >= 210000 && lessonCode < 220000) {
                lessonName = "大地日语初级2";
            } else {
                lessonName = "未知教材";
            }
        }
    }
    public final static int CODE_2009 = 2009;
    public final static int CODE_2010 = 2010;
    public final static int CODE_2011 = 2011;
    public final static int CODE_2012 = 2012;

    public final static int CODE_3000 = 3000;
    public final static int CODE_5000 = 5000;
    public final static int CODE_5007 = 5007;
    public final static int CODE_5050 = 5050;
    public final static int CODE_5053 = 5053;



    @Override
    protected void onCompletedMissionsLoaded(ArrayList<Integer> extra) {
        // The server's list replaces both the saved list and localIds, so ids recorded only on
        // this device are dropped.
        AppPreferences.setGameMissionList(extra);
        localIds = new HashSet<>();
        localIds.addAll(extra);
    }

    public int getFirstSelectedId() {
        // Returns the id picked by selectFirstUnlockedId, or 0 when none was picked.
        if (activeIds.size() > 0) {
            return activeIds.get(0);
        } else return 0;
    }

    public boolean isCheckedInToday() {
        String today = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String lastTime = AppPreferences.getDailyBranchMission();
        // An empty saved date never matches, so the first run counts as not checked in.
        return ((lastTime.length() > 0) && lastTime.equals(today));
    }

    public int getCurrentQuestDay() {
        return currentQuestDay;
    }

    public boolean loadCurrentQuests(List<QuestManager> result) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "get_current_quest_list");

            String sret = RetryTalkToSyncServer(params);
            JSONObject jsonAccount = new JSONObject(sret);
            String stat = jsonAccount.getString("stat");
            if (stat.equals("succ")) {
                // The reply goes through the same parser as a login reply, so it must carry the
                // active, achieved and abandoned quest arrays.
                onLoginParsed(jsonAccount);
            } else {
                String error = jsonAccount.getString("msg");
                String code = jsonAccount.getString("code");
                throw new SyncManager.SyncException(error, Integer.parseInt(code));
            }
            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    protected void loadUserQuests(JSONObject resp) throws JSONException {
        // Each entry needs quest_id and the five schedule fields; one missing field aborts the
        // rebuild with JSONException.
        JSONArray activeQuests = resp.getJSONArray("user_active_quest_detail_list");

        // Distinct ids of the user's active quests
        ArrayList<Integer> a = new ArrayList<Integer>();
        if (activeQuests.length() > 0) {
            Set<Integer> temp = new HashSet<>();
            for (int i = 0; i < activeQuests.length(); i++) {
                JSONObject q = activeQuests.getJSONObject(i);
                temp.add(q.getInt("quest_id"));
            }
            // The HashSet removes duplicate ids before updateAndNotifyIds sorts, persists and
            // rebuilds allQuests.
            a.addAll(temp);
        }

        updateAndNotifyIds(a);

        quests.clear();
        if (activeQuests.length() > 0) {
            int i = 0;
            int j = 0;
            int qid;
            JSONObject obj;
            for (i = 0; i < activeQuests.length(); i++) {
                obj = activeQuests.getJSONObject(i);
                qid = obj.getInt("quest_id");

                // A linear scan on lessonCode. Ids that have no matching CourseUnit in allQuests are
                // skipped without any error.
                for (j = 0; j < allQuests.size(); j++) {
                    if (qid == allQuests.get(j).lessonCode) break;
                }

                // Ids that buildItemList dropped, being neither in the catalog nor remote, get no
                // QuestManager.
                if (j == allQuests.size()) continue;

                int step = obj.getInt("quest_day_steps");
                int point = obj.getInt("quest_gain_point");
                int cts = obj.getInt("int_quest_open_time");
                int dts = obj.getInt("int_quest_deadline_time");
                int stime = obj.getInt("int_quest_start_time");

                int qv = obj.optInt("quest_version_code");

                QuestManager temp = new QuestManager(qid);
                // Remote quests load their class info before loadQuest runs.
                if (QuestManager.isRemoteQuest(qid)) {
                    String className = obj.optString("class_info");

                    if (temp.loadPresetClass(className))
                        AppPreferences.setClassInfo(qid, className);

                }
                if (temp.loadQuest(qid, step)) {

                    temp.updateSchedule(step, point, dts, cts, stime);
                    temp.setCompletedCount(qv);

                    String tempReward = obj.optString("reward_record");

                    if (!tempReward.isEmpty()) {
                        JSONObject tempRecord = new JSONObject(tempReward);
                        if (tempRecord.has("record_step")) {
                            int recordStep = tempRecord.getInt("record_step");
                            // Saved step records apply only when they belong to the step the quest
                            // is on now.
                            if (recordStep == step) {
                                JSONArray records = tempRecord.getJSONArray("step_record");
                                for (int t = 0; t < records.length(); t++) {
                                    int rs = records.getInt(t);
                                    // Indices 15 and up are ignored; each kept index is saved with
                                    // the value 3.
                                    if (rs < 15) {
                                        temp.saveStep(rs, 3);
                                    }
                                }
                            }
                        }
                    }

                    quests.add(temp);
                }
            }
        }

        // Rebuilds pendingQuests for the last notebook from the new quests.
        buildQuestList(AppPreferences.getLastNotebookName());
    }


    public boolean isRecorded(int recordId) {
        // Backed by a HashSet, so the lookup does not depend on order.
        return localIds.contains(recordId);
    }

    public boolean applyForClass(String note, String leaderInfo, List<String> applyResult) {
        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {

            Map<String, String> params = new HashMap<String, String>();

            params.put("cmd", "user_apply_class");

            params.put("leader_apply_info", FileDownloader.encode(leaderInfo));

            params.put("batch_nickname", FileDownloader.encode(note));

            String sret = RetryTalkToSyncServer(params);

            JSONObject jsonAccount = new JSONObject(sret);
            String stat = jsonAccount.getString("stat");
            if (stat.equals("succ")) {
                // The server's text is appended to applyResult for the caller to read.
                applyResult.add(jsonAccount.getString("apply_result"));
                return true;
            } else {
                String error = jsonAccount.getString("msg");
                String code = jsonAccount.getString("code");
                throw new SyncManager.SyncException(error, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }


    public ArrayList<QuestManager> getQuests() {
        // Returns the live pendingQuests list, so callers that change it change the manager's
        // state.
        if (pendingQuests == null) {
            pendingQuests = new ArrayList<>();
        }
        return pendingQuests;
    }


    public JSONArray getActiveQuests() {

        JSONArray qrecs = new JSONArray();

        for (int i = 0; i < quests.size(); i++) {
            QuestManager qm = quests.get(i);
            String dates = qm.getTimeInfo();
            JSONObject questPush = qm.getPushData();

            // Only quests with time info and push data are considered.
            if ((dates != null) && !dates.isEmpty() && (questPush != null)) {
                DateFormat df = new DateFormat();
                String today = df.format("yyyyMMdd", new Date()).toString();

                // Time info is "yyyyMMdd-yyyyMMdd"; the push data counts only within that range
                String[] timeRange = dates.split("-");

                // Extra parts after the second hyphen are ignored.
                if (timeRange.length >= 2) {
                    String startDate = timeRange[0].trim();
                    String endDate = timeRange[1].trim();

                    // Both dates must have eight digits and the end must not come before the
                    // start; compared as integers, yyyyMMdd values order the same as the dates.
                    if ((startDate.length() == 8) && (endDate.length() == 8)
                                    && (Integer.parseInt(endDate) >= Integer.parseInt(startDate))) {

                        int current = Integer.parseInt(today);
                        if (current >= Integer.parseInt(startDate) && current <= Integer.parseInt(endDate)) {
                            qrecs.put(questPush);
                        }
                    }
                }
            }
        }
        return qrecs;
    }


    public boolean hasQuest(int questId) {
        // The new unit serves only as a search key; compareTo looks at nothing but lessonCode.
        CourseUnit q = new CourseUnit(questId);
        int size = allQuests.size();
        if (size == 0) {
            return false;
        }
        // binarySearch requires allQuests to be sorted by CourseUnit's natural order. On an
        // unsorted list the result is undefined.
        return Collections.binarySearch(allQuests, q) >= 0;
    }

    public int getQuestIndex(int questId) {
        // A negative result is -(insertion point) - 1 when the id is absent; for an empty list
        // that is -1.
        return Collections.binarySearch(allQuests, new CourseUnit(questId));
    }

    public boolean isQuestSynced(int index) {
        // Pairs with getQuestIndex: a non-negative index means the unit was found.
        return index >= 0;
    }

    public boolean containsQuestId(int questId) {
        // Relies on achievedQuestIds being sorted by setAchievedQuestIds.
        int size = achievedQuestIds.size();
        if (size == 0) {
            return false;
        }
        return Collections.binarySearch(achievedQuestIds, questId) >= 0;
    }

    public List<BatchApplyInfo> getAvailableClasses() {
        List<BatchApplyInfo> cls = new ArrayList<>();
        if (isQuizListUnloaded()) {
            return cls;
        }
        for (BatchApplyInfo c : classEntries) {
            String question = c.bookRequest;
            // The achieved and held checks use the instance from SyncManagerHolder rather than
            // this object's lists.
            if (CustomCardHelper.matchesBookCode(question) && !SyncManagerHolder.getInstance().containsQuestId(c.questId) && !SyncManagerHolder.getInstance().containsQuest(c.questId)) {
                cls.add(c);
            }

        }
        return cls;
    }

    public boolean isPrivateClassStudent() {
        if (isQuizListUnloaded()) {
            return false;
        }
        for (BatchApplyInfo c : classEntries) {
            // A class counts once its quest is achieved or held.
            if (containsQuestId(c.questId) || containsQuest(c.questId)) {
                return true;
            }
        }
        return false;
    }

    public List<BatchApplyInfo> getClassesByTag(String tag) {
        List<BatchApplyInfo> cls = new ArrayList<>();
        if (isQuizListUnloaded()) {
            return cls;
        }
        for (BatchApplyInfo c : classEntries) {
            if (c.getBatchTitle().equals(tag)) {
                cls.add(c);
            }
        }

        // Orders the matching classes by firstValidTime, earliest first.
        Collections.sort(cls, new Comparator<BatchApplyInfo>() {
            @Override
            public int compare(BatchApplyInfo c1, BatchApplyInfo c2) {
                return c1.firstValidTime.compareTo(c2.firstValidTime);
            }
        });

        return cls;
    }

    public boolean banGroupMessage(String room, int targetUserId, SortedEntry entry) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        // The message, user and voice ids come from the entry's sortOrder, total and status
        // fields.
        int msgId = entry.sortOrder;
        int userId = entry.total;
        int voiceId = entry.status;

        try {

            Map<String, String> params = new HashMap<String, String>();

            params.put("cmd", "user_ban_group_msg");
            params.put("group_tag", room);
            params.put("msg_id", String.format("%d", msgId));
            params.put("target_user_id", String.format("%d", userId));
            params.put("target_user_voice_id", String.format("%d", voiceId));
            int price = 10;
            params.put("price", String.format("%d", price));
            // targetUserId travels as data_group_id; the target user id itself comes from the
            // entry.
            params.put("data_group_id", String.valueOf(targetUserId));

            String sret = RetryTalkToSyncServer(params);

            JSONObject jsonAccount = new JSONObject(sret);
            String stat = jsonAccount.getString("stat");
            if (stat.equals("succ")) {
                currentPoint = jsonAccount.getInt("user_point");
                costPoint = jsonAccount.getInt("cost_point");

                return true;
            } else {
                String error = jsonAccount.getString("msg");
                String code = jsonAccount.getString("code");
                throw new SyncManager.SyncException(error, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean banMatchGroupMessage(String room, SortedEntry target, int lineIdx) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        int msgId = target.sortOrder;
        int userId = target.total;
        int voiceId = target.status;

        try {

            Map<String, String> params = new HashMap<String, String>();

            params.put("cmd", "user_ban_match_group_msg");
            params.put("group_tag", room);
            params.put("msg_id", String.format("%d", msgId));
            // Unlike banGroupMessage, this names a line index and sends no data_group_id.
            params.put("target_line_idx", String.format("%d", lineIdx));
            params.put("target_user_id", String.format("%d", userId));
            params.put("target_user_voice_id", String.format("%d", voiceId));
            int price = 10;
            params.put("price", String.format("%d", price));

            String sret = RetryTalkToSyncServer(params);

            JSONObject jsonAccount = new JSONObject(sret);
            String stat = jsonAccount.getString("stat");
            if (stat.equals("succ")) {
                currentPoint = jsonAccount.getInt("user_point");
                costPoint = jsonAccount.getInt("cost_point");

                return true;
            } else {
                String error = jsonAccount.getString("msg");
                String code = jsonAccount.getString("code");
                throw new SyncManager.SyncException(error, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }


    public String getTeacherWechat() {

        // Falls back to the default from AppConstants while parseClassData has stored no value.
        if (TextUtils.isEmpty(cachedRoomId)) {
            return AppConstants.DEFAULT_TEACHER_WECHAT;
        } else {
            return cachedRoomId;
        }
    }

    public boolean isSameDay(int gameValue) {

        int timeStamp = AppPreferences.getGameElementValue(gameValue);

        Calendar calendar = Calendar.getInstance();//获得一个日历的实例
        // The cast to long makes the multiplication happen in long arithmetic, since seconds times
        // 1000 overflows int for any value above about 2.1 million.
        calendar.setTimeInMillis((long) timeStamp * (long) 1000);

        int oldDays = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTimeInMillis(System.currentTimeMillis());

        int currentDays = calendar.get(Calendar.DAY_OF_YEAR);

        return (currentDays == oldDays);

    }

    public void parseClassData(String fname) {
        // An empty or null name leaves classEntries and evaluations as they were.
        if (TextUtils.isEmpty(fname)) {
            return;
        }

        String json = AppUtils.readTextFile(fname);
        try {

            // Set before parsing, so isQuizListUnloaded turns false even if parsing then fails.
            classEntries = new ArrayList<>();

            JSONObject all = new JSONObject(json);

            // Without least_version_code the app's own version is the default, so loaded stays
            // false.
            int least_v = all.optInt("least_version_code", AppPreferences.getAppVersionCode());
            loaded = (least_v > AppPreferences.getAppVersionCode());

            // Example: least_version_code 120 with app version 110 sets loaded and returns with
            // classEntries empty.
            if (loaded) return;


            // The base URL in the file is relative to pushDataBaseUrl; classes and plans get the
            // joined URL.
            String baseUrl = pushDataBaseUrl + all.getString("base_url");

            cachedRoomId = all.optString("teacher_wechat");

            JSONArray courseList = all.optJSONArray("class_list");

            for (int i = 0; i < courseList.length(); i++) {
                BatchApplyInfo c = BatchApplyInfo.parse2(baseUrl, courseList.optJSONObject(i));
                // Entries that parse2 rejects with null are skipped.
                if (c != null) {
                    classEntries.add(c);
                }
            }

            evaluations = new ArrayList<>();

            JSONObject ipa = all.optJSONObject("plan_list");
            if (ipa != null) {
                // Plans are added in this fixed key order, and missing or rejected ones are
                // skipped.
                StudyPlan tech = StudyPlan.fromJson(baseUrl, ipa.optJSONObject("biaori_plan"));
                if (tech != null) {
                    evaluations.add(tech);
                }

                tech = StudyPlan.fromJson(baseUrl, ipa.optJSONObject("gaokao_plan"));
                if (tech != null) {
                    evaluations.add(tech);
                }

                tech = StudyPlan.fromJson(baseUrl, ipa.optJSONObject("dajia_plan"));
                if (tech != null) {
                    evaluations.add(tech);
                }

                tech = StudyPlan.fromJson(baseUrl, ipa.optJSONObject("zhry_plan"));
                if (tech != null) {
                    evaluations.add(tech);
                }

                tech = StudyPlan.fromJson(baseUrl, ipa.optJSONObject("kaoyan_plan"));
                if (tech != null) {
                    evaluations.add(tech);
                }

                tech = StudyPlan.fromJson(baseUrl, ipa.optJSONObject("ddry_plan"));
                if (tech != null) {
                    evaluations.add(tech);
                }

                tech = StudyPlan.fromJson(baseUrl, ipa.optJSONObject("misc_plan"));
                if (tech != null) {
                    evaluations.add(tech);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A file that fails to parse is deleted, so the next call finds nothing to read.
            AppUtils.deleteFileIfExists(new File(fname));
        }
    }

    public boolean isExpired() {
        return userGroupLikeNum < 0;
    }

    public boolean queryDictionary(String service, String block, String tagText, Map<String, Object> result) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            JSONObject request = new JSONObject();
            request.put("sub_cmd", "dictV2");
            request.put("block", block);
            request.put("tag_text", tagText);

            // optString gives an empty string when content is absent.
            result.put("content", postAiRequest(request.toString(), service).optString("content"));
            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean likeGroupMessages(String groupTag, ArrayList<SortedEntry> messages) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        String content;
        // Building the payload has its own try, so a JSONException there returns false without
        // setting the network error.
        try {
            JSONObject box = new JSONObject();
            JSONArray msgList = new JSONArray();

            for (SortedEntry entry : messages) {
                JSONObject tmp = new JSONObject();
                tmp.put("msg_id", entry.sortOrder);
                tmp.put("user_id", entry.total);
                tmp.put("user_voice_id", entry.status);

                msgList.put(tmp);
            }

            box.put("msg_list", msgList);

            content = box.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        try {
            Map<String, String> params = new HashMap<String, String>();

            params.put("cmd", "user_like_group_msgs");
            params.put("group_tag", groupTag);
            params.put("like_detail", FileDownloader.encode(content));

            String sret = RetryTalkToSyncServer(params);

            JSONObject jsonAccount = new JSONObject(sret);
            String stat = jsonAccount.getString("stat");
            if (stat.equals("succ")) {
                return true;
            } else {
                String error = jsonAccount.getString("msg");
                String code = jsonAccount.getString("code");
                throw new SyncManager.SyncException(error, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean likeMatchGroupMessages(String groupTag, ArrayList<SortedEntry> messages, int lineNumber) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        String content;
        try {
            JSONObject box = new JSONObject();
            JSONArray msgList = new JSONArray();

            for (SortedEntry entry : messages) {
                JSONObject tmp = new JSONObject();
                tmp.put("msg_id", entry.sortOrder);
                tmp.put("user_id", entry.total);
                tmp.put("user_voice_id", entry.status);

                msgList.put(tmp);
            }

            box.put("msg_list", msgList);

            content = box.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        try {
            Map<String, String> params = new HashMap<String, String>();

            params.put("cmd", "user_like_match_group_msgs");
            params.put("group_tag", groupTag);
            // The line number travels as offset, the only difference from likeGroupMessages.
            params.put("offset", String.format("%d", lineNumber));
            params.put("like_detail", FileDownloader.encode(content));

            String sret = RetryTalkToSyncServer(params);

            JSONObject jsonAccount = new JSONObject(sret);
            String stat = jsonAccount.getString("stat");
            if (stat.equals("succ")) {
                return true;
            } else {
                String error = jsonAccount.getString("msg");
                String code = jsonAccount.getString("code");
                throw new SyncManager.SyncException(error, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean getGroupEvalMessages(String groupTag, ArrayList<SortedEntry> messages) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            Map<String, String> params = new HashMap<String, String>();

            params.put("cmd", "get_group_eval_msgs_v2");
            params.put("group_tag", groupTag);

            String sret = RetryTalkToSyncServer(params);

            JSONObject jsonAccount = new JSONObject(sret);
            String stat = jsonAccount.getString("stat");
            if (stat.equals("succ")) {
                JSONArray msgs = jsonAccount.getJSONArray("eval_msgs");

                // messages is cleared only after a successful reply.
                messages.clear();
                if (msgs.length() > 0) {
                    for (int i = 0; i < msgs.length(); i++) {

                        JSONObject m = msgs.getJSONObject(i);

                        int msgId = m.getInt("msg_id");
                        int userId = m.getInt("user_id");

                        int userGender = m.getInt("user_gender");
                        int voiceId = m.getInt("user_voice_id");

                        String userName = m.getString("user_name");

                        String msgTime = m.getString("msg_time");
                        int msgDuration = m.getInt("voice_length");
                        int msgLike = m.getInt("msg_like");

                        // This constructor takes the like count as the eighth argument, where
                        // other calls pass text or an evaluation path.
                        messages.add(new SortedEntry(
                                        userName,
                                        userGender,
                                        msgId,
                                        userId,
                                        voiceId,
                                        msgTime,
                                        msgDuration,
                                        msgLike)
                        );
                    }
                }

                return true;
            } else {
                String error = jsonAccount.getString("msg");
                String code = jsonAccount.getString("code");
                throw new SyncManager.SyncException(error, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;

    }

    public void selectFirstUnlockedId() {

        // Once checked in today, the earlier pick is kept.
        if (isCheckedInToday()) {
            return;
        }

        int[] gifts = new int[]{2001, 2002, 2003, 2000, 2004, 2005, 2006, 2007, 2008};

        // First id not yet recorded; 0 when all are recorded
        int selectedRecordId = 0;

        // Example: with 2001 and 2002 recorded, 2003 is picked; with all nine recorded, 0 is
        // stored.
        for (int ids : gifts) {
            if (!isRecorded(ids)) {
                selectedRecordId = ids;
                break;
            }
        }
        activeIds.clear();
        activeIds.add(selectedRecordId);
    }

    public boolean containsQuest(Integer questId) {

        int size = allQuests.size();
        if (size == 0) {
            return false;
        }

        // The same binary search as hasQuest, so allQuests must be sorted.
        int index = Collections.binarySearch(allQuests, new CourseUnit(questId));

        if (index < 0) {
            return false;
        }
        return true;
    }

    public boolean loadGroupMatchMessages(String groupTag, int eventId, int roleCount,
                                          int lineCount, int offset, boolean updatingForRole, ArrayList<SortedEntry> messages,
                                          ArrayList<SortedEntry> myMsg, ArrayList<String> put_role_urls) {
        if (isNeedLogin()) {
            if (!offlineLogin())
                return false;
        }

        try {
            Map<String, String> paras = new HashMap<String, String>();
            paras.put("cmd", "get_group_match_message_with_my_part");
            paras.put("group_tag", groupTag);
            paras.put("role_cnt", String.format("%d", roleCount));
            paras.put("line_cnt", String.format("%d", lineCount));
            paras.put("event_id", String.format("%d", eventId));
            paras.put("offset", String.format("%d", offset));
            paras.put("is_put", String.format("%s", updatingForRole ? "true" : "false"));

            String resp = RetryTalkToSyncServer(paras);
            JSONObject jsonobject = new JSONObject(resp);
            String status = jsonobject.getString("stat");
            if (status.equals("succ")) {
                nextUserVoiceId = jsonobject.getInt("next_user_voice_id");
                // put_role_urls is appended to, not cleared.
                JSONArray put_role_arr = jsonobject.getJSONArray("put_role_urls");
                for (int j = 0; j < put_role_arr.length(); j++) {
                    put_role_urls.add(put_role_arr.getString(j));
                }
                userGroupLikeNum = (jsonobject.getInt("user_group_like_num"));
                userTotalGroupLikeNum = (jsonobject.getInt("user_total_group_like_num"));
                savedCount = (jsonobject.getInt("user_group_reputation"));
                currentQuestDay = (jsonobject.getInt("group_eval_stat"));

                myMsg.clear();
                // isNull is also true when my_msg is absent, so a missing field just leaves myMsg
                // empty.
                if (!jsonobject.isNull("my_msg")) {
                    JSONObject json_msg = jsonobject.getJSONObject("my_msg");
                    int msg_id = json_msg.getInt("msg_id");
                    int user_id = json_msg.getInt("user_id");
                    int user_gender = json_msg.getInt("user_gender");
                    int user_voice_id = json_msg.getInt("user_voice_id");
                    String user_name = json_msg.getString("user_name");
                    String msg_time = json_msg.getString("msg_time");
                    String msg_text = json_msg.getString("msg_text");
                    int voice_len = json_msg.getInt("voice_length");
                    int msg_type = json_msg.getInt("msg_type");
                    SortedEntry entry = new SortedEntry(user_name, user_gender, msg_id,
                            user_id, user_voice_id, msg_time, voice_len, msg_text);
                    // msg_type goes into extraIndex, since the constructor has no slot for it.
                    entry.extraIndex = msg_type;
                    myMsg.add(entry);
                }


                JSONArray jarray = jsonobject.getJSONArray("msgs");
                messages.clear();
                if (jarray.length() > 0) {
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject oj = jarray.getJSONObject(i);
                        int msg_id = oj.getInt("msg_id");
                        int user_id = oj.getInt("user_id");
                        int user_gender = oj.getInt("user_gender");
                        int user_voice_id = oj.getInt("user_voice_id");
                        String user_name = oj.getString("user_name");
                        String msg_time = oj.getString("msg_time");
                        String msg_text = oj.getString("msg_text");
                        int voice_len = oj.getInt("voice_length");
                        // getUserId is compared against the sender, so the user's own message
                        // appears only in myMsg.
                        if (user_id != getUserId()) // the user's own message is returned in my_msg
                        {
                            SortedEntry entry = new SortedEntry(user_name, user_gender, msg_id,
                                    user_id, user_voice_id, msg_time, voice_len, msg_text);
                            messages.add(entry);
                        }
                    }
                }
                return true;
            } else {
                String msg = jsonobject.getString("msg");
                String err_code = jsonobject.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(err_code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }
    public static final int CODE_5056 = 5056;
    public static final int CODE_5060 = 5060;
    public static final int CODE_5010 = 5010;
    public static final int CODE_5016 = 5016;
    public static final int CODE_5020 = 5020;
    public static final int CATEGORY_83 = 83;
    public static final int CODE_5023 = 5023;
    public static final int CODE_5026 = 5026;
    public static final int CATEGORY_20 = 20;

    protected void loadQuestConfigs() {
        // Rebuilds allQuests from the saved id list; itemsById must already be filled.
        ArrayList<Integer> gameList = AppPreferences.getGameQuestList();
        buildItemList(gameList);
    }

    public boolean loadGroupMessages(String groupTag,
                                     int data_group_id, ArrayList<SortedEntry> messages, AtomicReference<AsrConfig> asrConfig) {
        if (isNeedLogin()) {
            if (!offlineLogin())
                return false;
        }

        try {
            Map<String, String> paras = new HashMap<String, String>();
            paras.put("cmd", "get_group_msgs");
            paras.put("group_tag", groupTag);
            paras.put("data_group_id", String.valueOf(data_group_id));
            String resp = RetryTalkToSyncServer(paras);
            JSONObject jsonobject = new JSONObject(resp);
            String status = jsonobject.getString("stat");
            if (status.equals("succ")) {
                nextUserVoiceId = jsonobject.getInt("next_user_voice_id");
                nextUserVoiceUrl = jsonobject.getString("next_user_voice_url");
                userGroupLikeNum = jsonobject.getInt("user_group_like_num");
                userTotalGroupLikeNum = jsonobject.getInt("user_total_group_like_num");
                savedCount = jsonobject.getInt("user_group_reputation");
                currentQuestDay = jsonobject.getInt("group_eval_stat");
                JSONArray jarray = jsonobject.getJSONArray("msgs");

                messages.clear();
                if (jarray.length() > 0) {
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject oj = jarray.getJSONObject(i);
                        int msg_id = oj.getInt("msg_id");
                        int user_id = oj.getInt("user_id");
                        int user_gender = oj.getInt("user_gender");
                        int user_voice_id = oj.getInt("user_voice_id");
                        String user_name = oj.getString("user_name");
                        String msg_time = oj.getString("msg_time");
                        int voice_len = oj.getInt("voice_length");
                        SortedEntry entry = new SortedEntry(user_name, user_gender, msg_id,
                                user_id, user_voice_id, msg_time, voice_len);
                        messages.add(entry);
                    }
                }

                // Each ASR field defaults to an empty string when absent, and asrConfig is set
                // only on success.
                AsrConfig config = new AsrConfig();
                config.tag = jsonobject.optString("asr_tag");
                config.text = jsonobject.optString("asr_text");
                config.level = jsonobject.optString("asr_level");
                asrConfig.set(config);

                return true;
            } else {
                String msg = jsonobject.getString("msg");
                String err_code = jsonobject.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(err_code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean loadTeacherMessages(String groupTag, ArrayList<SortedEntry> messages) {
        if (isNeedLogin()) {
            if (!offlineLogin())
                return false;
        }

        try {
            Map<String, String> paras = new HashMap<String, String>();
            paras.put("cmd", "get_group_msgs_from_teacher");
            paras.put("group_tag", groupTag);
            String resp = RetryTalkToSyncServer(paras);
            JSONObject jsonobject = new JSONObject(resp);
            String status = jsonobject.getString("stat");
            if (status.equals("succ")) {
                JSONArray jarray = jsonobject.getJSONArray("msgs");

                messages.clear();
                if (jarray.length() > 0) {
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject oj = jarray.getJSONObject(i);
                        int msg_id = oj.getInt("msg_id");
                        int user_id = oj.getInt("user_id");
                        int user_gender = oj.getInt("user_gender");
                        int user_voice_id = oj.getInt("user_voice_id");
                        String user_name = oj.getString("user_name");
                        String msg_time = oj.getString("msg_time");
                        int voice_len = oj.getInt("voice_length");
                        SortedEntry entry = new SortedEntry(user_name, user_gender, msg_id,
                                user_id, user_voice_id, msg_time, voice_len);
                        messages.add(entry);

                        String eval_stat_json = oj.getString("msg_misc");
                        // A blank msg_misc counts as no evaluations instead of failing the parse.
                        JSONObject evalObject = AppUtils.isBlank(eval_stat_json) ? new JSONObject() : new JSONObject(eval_stat_json);
                        Iterator<String> keys = evalObject.keys();

                        while (keys.hasNext()) {
                            String teacher_id = keys.next();
                            JSONObject statObj = evalObject.getJSONObject(teacher_id);
                            int stat = statObj.getInt("eval_stat");
                            if (stat == 1) {
                                int teacherId = AppUtils.parseIntOrZero(teacher_id);
                                String teacherName = AppUtils.getTeacherName(teacherId);
                                int user_gender2 = AppUtils.getFallbackValue(teacherId);
                                String evalPath = statObj.getString("eval_path");
                                int voice_len2 = statObj.getInt("voice_length");

                                // Teacher entries use msg_id 0 and voice id 0, unlike
                                // getGroupTeacherEvalMsgs, which keeps the message id.
                                messages.add(new SortedEntry(teacherName, user_gender2, 0,
                                        teacherId, 0, "", voice_len2, evalPath, stat));
                            }
                        }
                    }
                }
                return true;
            } else {
                String msg = jsonobject.getString("msg");
                String err_code = jsonobject.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(err_code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    protected void buildItemList(ArrayList<Integer> itemIds) {
        // A fresh list each time; units from the catalog are the same objects held in itemsById.
        allQuests = new ArrayList<>();
        for (int i = 0; i < itemIds.size(); i++) {
            CourseUnit r = itemsById.get(itemIds.get(i));
            if (r != null) {
                allQuests.add(r);
            } else {
                // Ids missing from the catalog are kept only when they are remote quests, with a
                // name taken from setLessonCode; all others are dropped.
                if (QuestManager.isRemoteQuest(itemIds.get(i))) {
                    CourseUnit item = new CourseUnit(itemIds.get(i));
                    item.setLessonCode(itemIds.get(i));
                    allQuests.add(item);
                }
            }
        }
        // The sort restores the order that the binary searches rely on.
        Collections.sort(allQuests);
    }

    protected void filterMatchedItems(List<CourseUnit> items) {
        pendingQuests.clear();
        // Items outer, quests inner, so pendingQuests follows the order of items.
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < quests.size(); j++) {
                CourseUnit rc = items.get(i);
                QuestManager qm = quests.get(j);
                if (rc.lessonCode.intValue() == qm.getCurrentQuestId()) {
                    switch ((int) items.get(i).lessonCode) {
                        case 5000:
                        case 5004:
                        case 5007:
                        case 5010:
                        case 5020:
                        case 5030:
                        case 5050:
                        case 5060:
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
                        case 6010:
                        case 6020:
                            pendingQuests.add(qm);
                            break;
                        // Later ids in a series show only while no earlier id is held; for example
                        // with 5010 and 5013 both held, 5010 appears and 5013 does not.
                        case 5013:
                            if (!hasQuest(5010)) pendingQuests.add(qm);
                            break;
                        case 5016:
                            if (!hasQuest(5010) && !hasQuest(5013)) pendingQuests.add(qm);
                            break;
                        case 5023:
                            if (!hasQuest(5020)) pendingQuests.add(qm);
                            break;
                        case 5026:
                            if (!hasQuest(5020) && !hasQuest(5023)) pendingQuests.add(qm);
                            break;
                        case 5053:
                            if (!hasQuest(5050)) pendingQuests.add(qm);
                            break;
                        case 5056:
                            if (!hasQuest(5050) && !hasQuest(5053)) pendingQuests.add(qm);
                            break;
                        case 6013:
                            if (!hasQuest(6010)) pendingQuests.add(qm);
                            break;
                        case 6016:
                            if (!hasQuest(6010) && !hasQuest(6013))
                                pendingQuests.add(qm);
                            break;
                        case 6023:
                            if (!hasQuest(6020)) pendingQuests.add(qm);
                            break;
                        case 6026:
                            if (!hasQuest(6020) && !hasQuest(6023)) pendingQuests.add(qm);
                            break;
                        default:
                            // Ids with no case appear only when they are remote quests.
                            if (QuestManager.isRemoteQuest(items.get(i).lessonCode))
                                pendingQuests.add(qm);
                            break;
                    }
                }
            }
        }
    }


    public boolean achieveQuest(int questId) {

        if (isNeedLogin()) {
            if (!offlineLogin())
                return false;
        }

        try {
            Map<String, String> paras = new HashMap<String, String>();
            paras.put("cmd", "achieve_quest");
            paras.put("quest_id", String.format("%d", questId));
            String resp = RetryTalkToSyncServer(paras);
            JSONObject jsonobject = new JSONObject(resp);
            String status = jsonobject.getString("stat");
            if (status.equals("succ")) {
                // This reply names the total current_point, not user_point like the other calls.
                int current_point = jsonobject.getInt("current_point");
                int reward_point = jsonobject.getInt("reward_point");
                int reward_good_id = jsonobject.getInt("reward_good_id");
                int enabled_special_mission_id = jsonobject.getInt("special_mission_id");
                level = reward_point;
                currentPoint = current_point;
                // A good id of 0 means none; any other is passed to addGoodId.
                if (reward_good_id != 0)
                    addGoodId(reward_good_id);
                if (enabled_special_mission_id != 0) {
                    recordUnlockedId(enabled_special_mission_id);
                }
                return true;
            } else {
                String msg = jsonobject.getString("msg");
                String err_code = jsonobject.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(err_code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public int categoryForId(int questId){
        // Example: 90021 gives 240 and any other id from 90000 to 99999 gives 180, while 110015
        // returns itself.
        switch (questId) {
            case 5000:
            case 5004:
            case 5007:
                return 9;
            case 5010:
            case 5013:
            case 5016:
            case 6010:
            case 6013:
            case 6016:
                return 69;
            case 5020:
            case 5023:
            case 5026:
            case 6020:
            case 6023:
            case 6026:
                return 168;
            case 5030:
                return 143;
            case 5050:
            case 5053:
            case 5056:
                return 100;
            case 5060:
                return 126;
            default:
                if (QuestManager.isRemoteQuest(questId)) {
                    if (questId >= 40000 && questId < 50000)
                        return 9;
                    else if (questId >= 50000 && questId < 60000)
                        return 69;
                    else if (questId >= 60000 && questId < 70000)
                        return 168;
                    else if (questId >= 70000 && questId < 80000)
                        return 143;
                    else if (questId >= 80000 && questId < 90000)
                        return 179;
                    else if (questId >= 90000 && questId < 100000) {
                        if (questId == 90021) return 240;
                        return 180;
                    } else if (questId >= 100000 && questId < 110000)
                        return 181;
                    else if (questId >= 110000 && questId < 120000) {
                        if (questId == 110001 || questId == 110003) return 226;
                        else if (questId == 110015) return 110015;
                        return 227;
                    } else if (questId >= 120000 && questId < 130000)
                        return 100;
                    else if (questId >= 130000 && questId < 140000)
                        return 126;
                    else if (questId >= 160000 && questId < 170000)
                        return 229;
                    else if (questId >= 170000 && questId < 180000)
                        return 230;
                    else if (questId >= 180000 && questId < 190000)
                        return 231;
                    else if (questId >= 190000 && questId < 200000)
                        return 232;
                    else if (questId >= 200000 && questId < 210000)
                        return 236;
                    else if (questId >= 210000 && questId < 220000)
                        return 237;
                }
                // Unlisted local ids, and remote ids in gaps such as 140000 to 159999, fall
                // through to 0.
                break;
        }
        return 0;
    }

    protected void addItemToStore(Integer itemCode) {
        ArrayList<Integer> itemIds = AppPreferences.getGameQuestList();
        // No duplicate check, so taking the same id twice stores it twice; the sort then puts it
        // in order, for example [5010] plus 5004 gives [5004, 5010].
        itemIds.add(itemCode);
        Collections.sort(itemIds);
        AppPreferences.setGameQuestList(itemIds);
        buildItemList(itemIds);
    }

    public void chooseUnusedId(String unit) { // picks the first id that is not recorded yet, or 0
        int[] idList = getCourseLessonIds(unit);
        int currentId = 0;
        for (int i = 0; i < idList.length; i++) {
            if (!isRecorded(idList[i])) {
                currentId = idList[i];
                break;
            }
        }
        // questIds always ends up with exactly one entry, 0 when every id is recorded.
        questIds.clear();
        questIds.add(currentId);
    }

    protected void recordUnlockedId(int id) {
        // The set drops duplicates, and the persisted list follows HashSet iteration order rather
        // than insertion order.
        localIds.add(id);
        AppPreferences.setGameMissionList(new ArrayList<Integer>(localIds));
    }

    public String getGroupTag() {
        return groupTag;
    }

    public void setPendingFlag(boolean isPending) {
        // Any true call adds another 1; false empties the list.
        if (isPending) pendingFlags.add(1);
        else {
            pendingFlags.clear();
        }
    }

    public int getGroupRank() {
        return cachedState;
    }

    /** The course id of the book the user learns now. */
    public void setCurrentBookId(int bookId) {
        currentBookId = bookId;
    }

    /** The offline dictionary is offered only until its prompt has been shown once. */
    public boolean skipOfflineDictCheck() {
        return AppPreferences.isOfflineDataPoped();
    }

    public boolean claimLikeGainPoints(int bookId, int score, String unit, ArrayList<Integer> gain_user_points) {
        if (isNeedLogin()) {
            if (!offlineLogin())
                return false;
        }

        try {
            Map<String, String> paras = new HashMap<String, String>();
            paras.put("cmd", "match_group_like_gain_point");
            paras.put("book_id", String.format("%d", bookId));
            // score travels as level.
            paras.put("level", String.format("%d", score));
            paras.put("gain_type", unit);
            String resp = RetryTalkToSyncServer(paras);
            JSONObject jsonobject = new JSONObject(resp);
            String status = jsonobject.getString("stat");
            if (status.equals("succ")) {
                int reward_point = jsonobject.getInt("reward_point");
                int user_point = jsonobject.getInt("user_point");
                // The list is cleared and ends with only the reward.
                gain_user_points.clear();
                gain_user_points.add(reward_point);
                level = (reward_point);
                currentPoint = user_point;
                return true;
            } else {
                String msg = jsonobject.getString("msg");
                String err_code = jsonobject.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(err_code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean requestAiDictPhrase(String word, int user_line_idx, String text, String messageMapping, String use_cache, Map<String, Object> evalProfileMap) {
        if (isNeedLogin()) {
            if (!offlineLogin())
                return false;
        }

        try {
            int hanziCount = word.length();
            StringBuffer hanziListBuffer = new StringBuffer();
            // Example: a three-character word "ABC" gives "A、B、C" with hanzi_count 3; characters
            // are UTF-16 units, so a surrogate pair is split.
            for (int i = 0; i < word.length(); i++) {
                hanziListBuffer.append(word.charAt(i));
                if (i < word.length() - 1) {
                    hanziListBuffer.append("、");
                }
            }
            String hanziList = hanziListBuffer.toString();

            JSONObject ContentJson = new JSONObject();
            ContentJson.put("word", word);
            ContentJson.put("hanzi_list", hanziList);
            ContentJson.put("hanzi_count", hanziCount);
            String userLang = "中国語";
            ContentJson.put("user_lang", userLang);

            JSONObject requestJson = new JSONObject();
            requestJson.put("sub_cmd", "ai_role_play");
            requestJson.put("mode", "role_play_ai_dict_phrase");

            requestJson.put("user_line_idx", user_line_idx);
            requestJson.put("use_cache", use_cache);
            requestJson.put("content", ContentJson);

            JSONObject jsonobject = postAiRequest(requestJson.toString(), messageMapping);
            String aiResponse = jsonobject.getString("ai_resp");
            evalProfileMap.put("ai_resp", aiResponse);

            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;

    }

    public List<StudyPlan> getEvaluations() {
        return evaluations ==null ? new ArrayList<StudyPlan>():evaluations;
    }

    public boolean requestCorrectVoice(String text, int user_line_idx, String messageMapping, String out, Map<String, Object> evalProfileMap) {
        // No login check; ai_resp must hold JSON text, since it is parsed again below.
        try {
            JSONObject ContentJson = new JSONObject();
            ContentJson.put("user_sentence", text);
            ContentJson.put("lastAI_line", out);

            JSONObject requestJson = new JSONObject();
            requestJson.put("sub_cmd", "ai_role_play");
            requestJson.put("mode", "role_play_correct_voice");

            requestJson.put("user_line_idx", user_line_idx);
            requestJson.put("use_cache", "not_use_cache");
            requestJson.put("content", ContentJson);

            JSONObject jsonobject = postAiRequest(requestJson.toString(), messageMapping);
            String aiResponse = jsonobject.getString("ai_resp");
            String break_data = jsonobject.getString("break_data");
            JSONObject respJson = new JSONObject(aiResponse);
            String possible_user_asr_text = respJson.optString("possible_user_asr_text");
            // Same fix as checkVoiceAsr: "は、いそうです" becomes "はい、そうです".
            if(possible_user_asr_text.startsWith("は、い"))
                possible_user_asr_text = "はい、" + possible_user_asr_text.substring(3);
            evalProfileMap.put("possible_user_asr_text", possible_user_asr_text);
            evalProfileMap.put("break_data", break_data);
            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean loadLiveEventInfo(int liveEventId, String liveEventUpdateTime, AtomicReference<Integer> live_event_stat, AtomicReference<JSONObject> liveEventInfo) {
        if (isNeedLogin()) {
            if (!offlineLogin())
                return false;
        }

        try {
            Map<String, String> paras = new HashMap<>();
            paras.put("cmd", "get_live_event_info");
            paras.put("live_event_id", String.valueOf(liveEventId));
            paras.put("live_event_update_time", liveEventUpdateTime);
            String resp = RetryTalkToSyncServer(paras);
            JSONObject jsonobject = new JSONObject(resp);
            String status = jsonobject.getString("stat");
            if (status.equals("succ")) {
                // optInt gives 0 when the stat is absent; the whole reply object is handed back as
                // the event info.
                live_event_stat.set(jsonobject.optInt("live_event_stat"));
                JSONObject liveEventInfoData = jsonobject;
                liveEventInfo.set(liveEventInfoData);

                return true;
            } else {
                String msg = jsonobject.getString("msg");
                String err_code = jsonobject.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(err_code));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }
}
