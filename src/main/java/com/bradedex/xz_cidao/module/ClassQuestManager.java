package com.bradedex.xz_cidao.module;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.voltmemomobile.tool.SignHelper;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.RawFileUtils;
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

    public static final int CODE_500 = 500;
    public static final int CODE_501 = 501;

    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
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
    public static final int VALUE_3000 = 3000;
    public static final int VALUE_10000 = 10000;
    public static final String ASR_MODEL_VERSION = "asr201022";
    public static final int OPTION_0 = 0;
    public static final int OPTION_4 = 4;

    protected ArrayList<CourseUnit> allQuests;
    private Map<Integer, CourseUnit> itemsById;
    protected ArrayList<QuestManager> pendingQuests = new ArrayList<QuestManager>();
    protected ArrayList<QuestManager> completedQuests = new ArrayList<QuestManager>();
    private List<BatchApplyInfo> classEntries = null;
    private List<StudyPlan> evaluations = null;
    private String groupTag;
    private String cachedRoomId;
    protected ArrayList<QuestManager> quests;
    protected ArrayList<Integer> achievedQuestIds;
    protected ArrayList<Integer> abandonedQuestIds;
    private int savedCount;
    private int cachedState;
    private int currentQuestDay;
    private int nextUserVoiceId;
    private String nextUserVoiceUrl;
    private int userGroupLikeNum;
    private int userTotalGroupLikeNum;
    private boolean loaded = false;
    private ArrayList<Integer> pendingFlags = new ArrayList<Integer>();
    private ArrayList<Integer> activeIds = new ArrayList<Integer>();
    private ArrayList<Integer> questIds = new ArrayList<Integer>();
    private Set<Integer> localIds = new HashSet<Integer>();

    private void recordAchievedQuest(int questId) {
        // The id is added without a duplicate check, so repeated calls store it more than once.
        // The list is sorted and persisted before the lesson is removed.
        achievedQuestIds.add(questId);
        Collections.sort(achievedQuestIds);
        setAchievedQuestIds(achievedQuestIds);
        removeLessonById(questId);
    }

    public ClassQuestManager() {
        // Local mission ids are seeded from stored preferences first, then the pending flag is
        // set, and only then are local quests loaded.
        ArrayList<Integer> ids = getLocalIdList();
        localIds.addAll(ids);
        setPendingFlag(true);
        loadLocalQuests();
    }

    // Looks up the voice talk room with the given group tag in the bundled quest plan.
    public static TalkRoomInfo findTalkRoomInfo(String talkGroupTag, int id) throws JSONException {
        // The plan is read from the bundled raw resource on every call; nothing is cached between
        // calls. A missing key such as "day_cnt" or "config" throws JSONException to the caller
        // instead of skipping the entry.
        String content = RawFileUtils.readRawResource(com.bradedex.xz_cidao.R.raw.v1_fifty_pronunciation_quest);
        JSONArray dailyList = new JSONObject(content).getJSONArray("daily_list");
        TalkRoomInfo result = null;
        for (int i = 0; i < dailyList.length(); i++) {
            JSONObject daily = dailyList.getJSONObject(i);
            JSONArray stepList = daily.getJSONArray("step_list");
            int dayCnt = daily.getInt("day_cnt");
            for (int j = 0; j < stepList.length(); j++) {
                JSONObject step = stepList.getJSONObject(j);
                // Only steps whose main_type is "voice_talk_room" are opened further, so other
                // steps may lack "config" without failing the lookup.
                if (step.getString("main_type").equals("voice_talk_room")) {
                    JSONObject config = step.getJSONObject("config");
                    JSONObject talkRoom = config.getJSONObject("talk_room");
                    String voiceUrl = config.getString("voice_url");
                    String tag = "" + talkRoom.getString("talk_group_tag");
                    if (tag != null && tag.equals(talkGroupTag)) {
                        String imageUrl = talkRoom.getString("image_url");
                        String title = talkRoom.getString("title");
                        result = new TalkRoomInfo(imageUrl, title, id, talkGroupTag, voiceUrl, dayCnt);
                        // This break leaves only the step loop. Later days are still scanned, so
                        // if two days carry the same tag, the last one found is returned.
                        break;
                    }
                }
            }
        }
        // Null when no talk room in the plan has the requested tag.
        return result;
    }

    public static void reportCode(int code) {
        AppPreferences.setGameElementValueTime(code);
    }

    private String buildLikeDetailJson(ArrayList<ArrayList<Number>> roleVoices, ArrayList<SortedEntry> msgData) {
        // Sorts the caller's list in place, ascending by each row's first value. An empty row
        // counts as 0, so [[3,1],[],[1,5]] becomes [[],[1,5],[3,1]].
        Collections.sort(roleVoices, new Comparator<ArrayList<Number>>() {
            @Override
            public int compare(ArrayList<Number> o1, ArrayList<Number> o2) {
                int first = o1.size() > 0 ? o1.get(0).intValue() : 0;
                int second = o2.size() > 0 ? o2.get(0).intValue() : 0;
                return first - second;
            }
        });

        JSONObject likeDetail = null;
        try {
            likeDetail = new JSONObject();

            {
                JSONObject roleData = new JSONObject();
                {
                    JSONArray voiceList = new JSONArray();
                    // Each row is copied value by value into its own JSON array, keeping the order
                    // within the row.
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
                    for (SortedEntry entry : msgData) {
                        JSONObject dailyMsg = new JSONObject();
                        // The JSON keys differ from the field names: sortOrder goes out as msg_id,
                        // total as user_id and status as user_voice_id.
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
            // On a JSON failure the result is the empty string, not partial JSON, so callers
            // cannot tell an error from content by parsing alone.
            e.printStackTrace();
            return "";
        }
        return likeDetail.toString();
    }

    private JSONObject postAiRequest(String inputText, String chatScene) throws SyncManager.SyncException, JSONException {
        String hashKey = getPassword();
        String transId = AppPreferences.getIdentifyMkey();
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
            // The signature covers the raw input text, mkey, scene tag and version code, in this
            // exact order with the salt last. The encoded copies put into args are not what gets
            // signed, and any change to the order or fields changes the sign.
            String signKey = inputText + transId + chatScene + version_code + "<sign-salt>";
            String sign = SignHelper.sign(signKey);
            args.put("free_sign_auth", sign);
        }

        // This uses the retry variant without a timeout, unlike the other requests in this class.
        String responseString = RetryTalkToSyncServerWithoutTimeout(args);
        JSONObject obj = new JSONObject(responseString);
        String info = obj.getString("stat");
        // Any stat other than "succ" is turned into a SyncException carrying the server's msg and
        // its code parsed as an int.
        if (info.equals("succ")) {
            return obj;
        }
        else {
            String err_msg = obj.getString("msg");
            String code = obj.getString("code");
            throw new SyncManager.SyncException(err_msg, Integer.parseInt(code));
        }
    }

    // A quest of a series is only allowed once the quests before it are done.
    private boolean checkSyncCondition(int questNum) {
        // Only the second and third quest of each three-quest series are gated. 5016, for example,
        // needs both 5010 and 5013. Every id not listed here, including the first of each series,
        // returns true.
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

    private void addPendingQuest(QuestManager aQuest) {
        // The quest is appended to completedQuests; pendingQuests is left unchanged.
        completedQuests.add(aQuest);
    }

    public void clampUserGroupLikeNum() {
        // A negative count becomes 0 (-3 gives 0); zero and positive values stay as they are.
        this.userGroupLikeNum = this.userGroupLikeNum >= 0 ? this.userGroupLikeNum : 0;
    }

    public ArrayList<Integer> getLocalIdList() {
        return  AppPreferences.getGameMissionList();
    }

    protected void setAbandonedQuestIds(ArrayList<Integer> ids) {
        // Sorts the caller's list in place and keeps that same list as the field. Later changes
        // the caller makes to it also change abandonedQuestIds.
        Collections.sort(ids);
        AppPreferences.setAbandonQuestList(ids);
        abandonedQuestIds = ids;
    }

    public boolean submitQuestKey(String quest_key, Map<String, String> detail) {
        // When a login is needed and offline login fails, this returns false without sending any
        // request. The same gate opens most requests below.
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
                // Only keys present in the response are copied. Entries already in detail for
                // missing keys are left as they were.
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
                throw new SyncManager.SyncException(err_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            // Server errors go to handleError and malformed JSON is logged; both end in a false
            // return below.
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.log("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    public int getUserGroupLikeNum() {
        return userGroupLikeNum;
    }

    protected void setAchievedQuestIds(ArrayList<Integer> ids) {
        // Sorts the caller's list in place, persists it, and then keeps that same list as the
        // field, so the stored copy and the field stay in the same order.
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
            // The version code is derived from the same quest id that is sent, so the two always
            // describe the same quest.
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

                JSONObject msg = obj.optJSONObject("push_data");
                if(msg != null)  total_msg.add(msg);
                {
                    // The quest is marked completed and its id recorded as achieved before the
                    // quest list is rebuilt below, so the rebuild sees it as done.
                    addPendingQuest(quest);
                    recordAchievedQuest(quest.getCurrentQuestId());
                }

                // rewardQuestId must have at least two slots. After this, [0] holds the reward
                // point (just stored in level) and [1] holds the special mission id.
                this.level = reward_point;
                this.currentPoint = user_point;
                rewardQuestId[0] = level;
                rewardQuestId[1] = specialMissionId;
                // A special mission id of 0 means there is nothing to unlock.
                if (specialMissionId != 0){
                    recordUnlockedId(specialMissionId);
                }

                String path = AppPreferences.getLastNotebookName();
                // The list is rebuilt for the last notebook name stored in preferences.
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
            NetworkUtils.log("Error JSON", 0x21);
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
                // Both counts are overwritten only on success. After a failure the previous values
                // remain.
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
            NetworkUtils.log("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    protected void updateAndNotifyIds(ArrayList<Integer> ids) {
        // Sorts the caller's list in place and persists it before building the item list from it.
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
            // The quest's current step is sent as the local quest day. The server replies with the
            // schedule that replaces it.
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
                // updateSchedule takes the deadline before the open time, which is not the order
                // the values are read in. Keep the argument order when editing.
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
            NetworkUtils.log("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    public int getSavedCount() {
        return savedCount;
    }

    /**
     * A true return means only that the request succeeded. The answer itself is written to
     * is_other_class_full[0], which must have at least one slot.
     */
    public boolean checkClassPurchaseRequired(int room_id, String class_key, boolean[] is_other_class_full) {
        if(isNeedLogin()){
            boolean already = offlineLogin();
            if(!already)  return false;
        }

        try {
            Map<String, String> args = new HashMap<String, String>();
            args.put("cmd", "should_user_purchase_class");
            // The room id is sent under the key good_id.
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
            NetworkUtils.log("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    public boolean fixNbkSyncProblem(String cloud_name) {
        // Unlike the other requests in this class, this one runs without the login check.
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
            NetworkUtils.log("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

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
                // The caller's list is cleared only on success, so an empty server array yields an
                // empty list. After a failure the list is left untouched.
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
            NetworkUtils.log("Error JSON", 0x21);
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
        // Type 12 maps to "voice_download"; every other type id maps to "common".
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
            // The card id sent is always 0, whatever typeId is.
            args.put("card_id", String.format("%d", 0));
            args.put("card_type", typeName);
            String responseString = RetryTalkToSyncServer(args);

            JSONObject obj = new JSONObject(responseString);
            String info = obj.getString("stat");

            if (info.equals("succ")) {
                int reward_point = obj.getInt("reward_point");
                int user_point = obj.getInt("user_point");

                // rewardQuestId must have at least one slot; only [0] is written, with the reward
                // point.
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
            NetworkUtils.log("Error JSON", 0x21);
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
                // The voice id and URL are replaced only on success. After a failure the previous
                // pair remains.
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
            NetworkUtils.log("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }

    public int getUserTotalGroupLikeNum() {
        return userTotalGroupLikeNum;
    }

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

            // Success stores no state here; only the return value reports the outcome.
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
            NetworkUtils.log("Error JSON", 0x21);
            e.printStackTrace();
        }

        return false;
    }
}
