package com.bradedex.xz_cidao.module;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.tool.AppConstants;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.CustomCardHelper;

import analytics.SyncManagerHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server calls for quests, classes and group messages, plus local daily-mission state. Every
 * server method returns false when a login is needed and offline login fails, and also when the
 * server answers with anything but "succ" or sends JSON that cannot be parsed.
 */
public class Analytics extends UserSyncManager
{

    public final static String ASR_MODEL_VERSION = "asr201022";

    private int currentQuestDay;
    protected ArrayList<QuestRecord> allQuests;
    private int cachedState;
    private int userGroupLikeNum;
    private String cachedRoomId;
    protected ArrayList<QuestManager> pendingQuests = new ArrayList<>();

    public final static int CODE_0 = 0;
    public final static int CODE_54 = 54;
    public final static int CODE_93 = 93;
    public final static int CODE_104 = 104;
    public final static int CODE_113 = 113;


    public final static int CODE_2000 = 2000;
    public final static int CODE_2008 = 2008;
    public final static int CODE_2009 = 2009;
    public final static int CODE_2010 = 2010;
    public final static int CODE_2011 = 2011;
    public final static int CODE_2012 = 2012;

    public final static int CODE_3000 = 3000;
    public final static int CODE_5000 = 5000;
    public final static int CODE_5007 = 5007;
    public final static int CODE_5050 = 5050;
    public final static int CODE_5053 = 5053;
    public final static int CODE_5260 = 5260;
    public final static int CODE_5450 = 5450;
    public final static int CODE_6016 = 6016;

    public final static int CODE_4 = 4;
    public final static int CODE_84 = 84;


    public final static int CODE_10000 = 10000;

    protected ArrayList<Integer> achievedQuestIds;

    protected ArrayList<QuestManager> quests;

    private List<BatchApplyInfo> classEntries = null;
    private List<StudyPlan> evaluations = null;

    // Set when the class data asks for a newer app version than this one
    private boolean loaded = false;

    private ArrayList<Integer> activeIds = new ArrayList<Integer>();


    private Set<Integer> completedMissionIds = new HashSet<>();

    @Override
    protected void onCompletedMissionsLoaded(ArrayList<Integer> extra) {
        // Persisted first, then the in-memory set is replaced wholesale rather than merged.
        AppPreferences.setGameMissionList(extra);
        completedMissionIds = new HashSet<>();
        completedMissionIds.addAll(extra);
    }

    public int getFirstSelectedId() {
        // Returns 0 when nothing is selected, which is also the value stored when every gift id is
        // already recorded.
        if (activeIds.size() > 0) {
            return activeIds.get(0);
        } else return 0;
    }

    public boolean isCheckedInToday() {
        // Compared as a local yyyy-MM-dd string. An empty stored value never matches.
        String today = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String lastTime = AppPreferences.getDailyBranchMission();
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
                onLoginParsed(jsonAccount);
            } else {
                String error = jsonAccount.getString("msg");
                String code = jsonAccount.getString("code");
                // A non-numeric code makes parseInt throw NumberFormatException, which neither
                // catch below handles.
                throw new SyncManager.SyncException(error, Integer.parseInt(code));
            }
            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.reportError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    protected void loadUserQuests(JSONObject resp) throws JSONException {
        JSONArray activeQuests = resp.getJSONArray("user_active_quest_detail_list");

        // Distinct ids of the user's active quests
        ArrayList<Integer> a = new ArrayList<Integer>();
        if (activeQuests.length() > 0) {
            // A HashSet drops duplicate ids, so the ids reach updateAndNotifyIds in no particular
            // order, not in response order.
            Set<Integer> temp = new HashSet<>();
            for (int i = 0; i < activeQuests.length(); i++) {
                JSONObject q = activeQuests.getJSONObject(i);
                temp.add(q.getInt("quest_id"));
            }
            a.addAll(temp);
        }

        updateAndNotifyIds(a);

        // The list is cleared before it is rebuilt. A JSONException partway through leaves quests
        // holding only the entries parsed so far.
        quests.clear();
        if (activeQuests.length() > 0) {
            int i = 0;
            int j = 0;
            int qid;
            JSONObject obj;
            for (i = 0; i < activeQuests.length(); i++) {
                obj = activeQuests.getJSONObject(i);
                qid = obj.getInt("quest_id");

                // A linear scan on channel. Ids that have no matching QuestRecord in allQuests are
                // skipped without any error.
                for (j = 0; j < allQuests.size(); j++) {
                    if (qid == allQuests.get(j).channel) break;
                }

                if (j == allQuests.size()) continue;

                int step = obj.getInt("quest_day_steps");
                int point = obj.getInt("quest_gain_point");
                int cts = obj.getInt("int_quest_open_time");
                int dts = obj.getInt("int_quest_deadline_time");
                int stime = obj.getInt("int_quest_start_time");

                // optInt gives 0 when the field is absent.
                int qv = obj.optInt("quest_version_code");

                QuestManager temp = new QuestManager(qid);
                if (QuestManager.isRemoteQuest(qid)) {
                    String className = obj.optString("class_info");

                    // The class info is persisted only when the preset class loads.
                    if (temp.loadPresetClass(className))
                        AppPreferences.setClassInfo(qid, className);

                }
                // A quest that fails to load is left out of quests entirely.
                if (temp.loadQuest(qid, step)) {

                    temp.updateSchedule(step, point, dts, cts, stime);
                    temp.setCompletedCount(qv);

                    String tempReward = obj.optString("reward_record");

                    // optString gives "" when the field is absent, so a missing reward record is
                    // skipped here.
                    if (!tempReward.isEmpty()) {
                        JSONObject tempRecord = new JSONObject(tempReward);
                        if (tempRecord.has("record_step")) {
                            int recordStep = tempRecord.getInt("record_step");
                            // Saved step records apply only when they belong to the quest's
                            // current step. A record left from another step is ignored.
                            if (recordStep == step) {
                                JSONArray records = tempRecord.getJSONArray("step_record");
                                for (int t = 0; t < records.length(); t++) {
                                    int rs = records.getInt(t);
                                    // Only indices below 15 are saved, each with the value 3.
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

        // Rebuilt after quests is refreshed, so the list reflects the new entries.
        buildQuestList(AppPreferences.getLastNotebookName());
    }


    /**
     * Checks only the set most recently loaded in onCompletedMissionsLoaded.
     */
    public boolean isRecorded(int recordId) {
        return completedMissionIds.contains(recordId);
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
            NetworkUtils.reportError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }


    public ArrayList<QuestManager> getQuests() {
        // Recreated lazily, so callers never receive null.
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

            // A quest counts only when it has both non-empty time info and push data.
            if ((dates != null) && !dates.isEmpty() && (questPush != null)) {
                DateFormat df = new DateFormat();
                String today = df.format("yyyyMMdd", new Date()).toString();

                // Time info is "yyyyMMdd-yyyyMMdd"; the push data counts only within that range
                String[] timeRange = dates.split("-");

                if (timeRange.length >= 2) {
                    String startDate = timeRange[0].trim();
                    String endDate = timeRange[1].trim();

                    // Both dates must be exactly 8 characters and the range must not run
                    // backwards. As integers, yyyyMMdd values sort in calendar order, which is why
                    // plain int comparison works here.
                    if ((startDate.length() == 8) && (endDate.length() == 8)
                                    && (Integer.parseInt(endDate) >= Integer.parseInt(startDate))) {

                        int current = Integer.parseInt(today);
                        // Both ends of the range are inclusive.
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
        QuestRecord q = new QuestRecord(questId);
        q.channel = questId;
        int size = allQuests.size();
        if (size == 0) {
            return false;
        }
        // binarySearch requires allQuests to be sorted by QuestRecord's natural order. On an
        // unsorted list the result is undefined.
        return Collections.binarySearch(allQuests, q) >= 0;
    }

    public boolean containsQuestId(int questId) {
        int size = achievedQuestIds.size();
        if (size == 0) {
            return false;
        }
        // achievedQuestIds must be sorted ascending for binarySearch.
        return Collections.binarySearch(achievedQuestIds, questId) >= 0;
    }

    public List<BatchApplyInfo> getAvailableClasses() {
        List<BatchApplyInfo> cls = new ArrayList<>();
        if (isQuizListUnloaded()) {
            return cls;
        }
        for (BatchApplyInfo c : classEntries) {
            String question = c.bookRequest;
            // Keeps classes whose book request matches, but skips those whose quest is already
            // achieved or already present.
            if (CustomCardHelper.matchesBookCode(question) && !SyncManagerHolder.getInstance().containsQuestId(c.questId) && !SyncManagerHolder.getInstance().containsQuest(c.questId)) {
                cls.add(c);
            }

        }
        return cls;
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

        // Sorted ascending by firstValidTime.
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

        // SortedEntry carries the message id in sortOrder, the sender's user id in total and the
        // voice id in status.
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
            // A fixed price of 10 is sent. The server replies with the resulting balance and the
            // amount actually charged.
            int price = 10;
            params.put("price", String.format("%d", price));
            // targetUserId goes out as data_group_id. The target user id comes from entry.total.
            params.put("data_group_id", String.valueOf(targetUserId));

            String sret = RetryTalkToSyncServer(params);

            JSONObject jsonAccount = new JSONObject(sret);
            String stat = jsonAccount.getString("stat");
            if (stat.equals("succ")) {
                // Point values are overwritten only when the call succeeds.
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
            NetworkUtils.reportError("Error JSON", 33);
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
            // Here the line index is sent as target_line_idx, while the like call sends it as
            // "offset".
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
            NetworkUtils.reportError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }


    public String getTeacherWechat() {

        // Set from teacher_wechat in the class data, with the default used until that field is
        // non-empty.
        if (TextUtils.isEmpty(cachedRoomId)) {
            return AppConstants.DEFAULT_TEACHER_WECHAT;
        } else {
            return cachedRoomId;
        }
    }

    public boolean isSameDay(int gameValue) {

        // The stored value is in seconds. Both factors are widened to long first, because
        // 1,700,000,000 × 1000 = 1.7e12 is far beyond the int limit of 2,147,483,647.
        int timeStamp = AppPreferences.getGameElementValue(gameValue);

        Calendar calendar = Calendar.getInstance();//获得一个日历的实例
        calendar.setTimeInMillis((long) timeStamp * (long) 1000);

        // Only the day of the year is compared and the year is ignored, so the same calendar day
        // in a different year also counts as a match.
        int oldDays = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTimeInMillis(System.currentTimeMillis());

        int currentDays = calendar.get(Calendar.DAY_OF_YEAR);

        return (currentDays == oldDays);

    }

    public void parseClassData(String fname) {
        if (TextUtils.isEmpty(fname)) {
            return;
        }

        String json = AppUtils.readTextFile(fname);
        try {

            // Reset before parsing, so any failure leaves an empty class list rather than the
            // previous one.
            classEntries = new ArrayList<>();

            JSONObject all = new JSONObject(json);

            // A missing least_version_code defaults to the current version, so it never blocks on
            // its own.
            int least_v = all.optInt("least_version_code", AppPreferences.getAppVersionCode());
            loaded = (least_v > AppPreferences.getAppVersionCode());

            // On this early return the class list stays empty and evaluations keeps whatever it
            // held before.
            if (loaded) return;


            // getString throws when base_url is missing, which sends control to the catch below,
            // and that deletes the file.
            String baseUrl = pushDataBaseUrl + all.getString("base_url");

            cachedRoomId = all.optString("teacher_wechat");

            JSONArray courseList = all.optJSONArray("class_list");

            for (int i = 0; i < courseList.length(); i++) {
                BatchApplyInfo c = BatchApplyInfo.parseDictationCourseInfo(baseUrl, courseList.optJSONObject(i));
                if (c != null) {
                    classEntries.add(c);
                }
            }

            evaluations = new ArrayList<>();

            // Plans are added in this fixed key order. Keys that are missing or fail to parse are
            // skipped.
            JSONObject ipa = all.optJSONObject("plan_list");
            if (ipa != null) {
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
            // A file that fails to parse is deleted.
            AppUtils.deleteFileIfExists(new File(fname));
        }
    }

    public boolean isExpired() {
        // Only a negative count means expired; 0 does not.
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

            // optString gives "" when content is absent, so a missing field still returns true.
            result.put("content", callSubCommand(request.toString(), service).optString("content"));
            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.reportError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean likeGroupMessages(String groupTag, ArrayList<SortedEntry> messages) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        // The payload is built first. A failure here returns false without reporting an error,
        // unlike failures of the server call.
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
            NetworkUtils.reportError("Error JSON", 33);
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
            // The line number is sent under the key "offset".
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
            NetworkUtils.reportError("Error JSON", 33);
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

                // Cleared only after a successful reply, so on failure the caller's list is left
                // untouched. A field missing from one message still throws after the clear,
                // leaving the list partly filled.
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
            NetworkUtils.reportError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;

    }

    public void selectFirstUnlockedId() {

        // After today's check-in, activeIds is left unchanged.
        if (isCheckedInToday()) {
            return;
        }

        // Ids are tried in this order, and the first unrecorded one wins. 2000 is checked fourth,
        // not first.
        int[] gifts = new int[]{2001, 2002, 2003, 2000, 2004, 2005, 2006, 2007, 2008};

        // First id not yet recorded; 0 when all are recorded
        int selectedRecordId = 0;

        for (int ids : gifts) {
            if (!isRecorded(ids)) {
                selectedRecordId = ids;
                break;
            }
        }
        // After this call, activeIds always holds exactly one id.
        activeIds.clear();
        activeIds.add(selectedRecordId);
    }

    public boolean containsQuest(Integer questId) {

        int size = allQuests.size();
        if (size == 0) {
            return false;
        }

        // Same sorting precondition as in hasQuest. This probe only passes the id to the
        // constructor.
        int index = Collections.binarySearch(allQuests, new QuestRecord(questId));

        if (index < 0) {
            return false;
        }
        return true;
    }


}
