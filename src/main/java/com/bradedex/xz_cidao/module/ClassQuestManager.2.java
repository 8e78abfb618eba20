package com.bradedex.xz_cidao.module;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every server call here follows one pattern. It needs a login or a successful offlineLogin, and a
 * reply whose "stat" is not "succ" becomes a SyncException built from "msg" and "code" and goes to
 * handleError. A JSON error is logged, and every failure returns false rather than throwing.
 */
public class ClassQuestManager extends UserSyncManager {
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
    public static final int CODE_104 = 104;
    public static final int CODE_113 = 113;
    public static final int CODE_93 = 93;
    public static final int CODE_5450 = 5450;
    public static final int CODE_5460 = 5460;

    protected ArrayList<QuestManager> quests;
    /**
     * takeQuest adds each loaded quest to both quests and pendingQuests.
     */
    protected ArrayList<QuestManager> pendingQuests = new ArrayList<QuestManager>();
    private int cachedState;
    private int userGroupLikeNum;
    private Map<Integer, BatchApplyInfo> itemsById;
    private List<ClassEntry> classEntries = null;

    /**
     * classEntries stays null until the list has been loaded.
     */
    public boolean isQuizListUnloaded() {
        return classEntries==null;
    }

    public void bumpRevision() {
        userGroupLikeNum++;
    }

    /**
     * Filters itemsById by exact title and keys the result by channel. The TreeMap gives ascending
     * channel order, and a later entry with the same channel replaces an earlier one. Null entries
     * are skipped. itemsById must be set before this is called.
     */
    public Map<Integer, BatchApplyInfo> getItemsByType(String title) {
        Map<Integer, BatchApplyInfo> s = new TreeMap<>();
        for(BatchApplyInfo info : itemsById.values()){
            if (info!=null && info.title.equals(title))
                s.put(info.channel, info);
        }
        return s;
    }

    /**
     * Returns 0 until itemsById is set.
     */
    public int getItemCount() {
        int c = 0;
        if (itemsById !=null)//已初始化
            c = itemsById.size();
        return c;
    }

    private ArrayList<Integer> questIds = new ArrayList<>();

    /**
     * A known course gets its five lesson ids followed by 500 and 501. The N-level names and
     * unknown names get only {500, 501}. For example, "日语五十音" gives {20, 21, 22, 23, 24, 500,
     * 501}. courseName must not be null, since a switch on a null String throws
     * NullPointerException.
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

        // The result length is the course's lesson count plus 2, so it is 7 for a listed course
        // and 2 otherwise.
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
        // A null or empty name counts as available, as does any name not listed below.
        if (TextUtils.isEmpty(courseName))
            return true;

        switch (courseName) {
            case "日语五十音":
                // A course is available only when every listed quest id is held.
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

        // Unlisted course names are treated as available.
        return true;
    }

    public boolean takeQuest(int questId) {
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

            // The item is added to the store before the schedule fields are read. A JSONException
            // on any later getInt still leaves it added while the method returns false.
            addItemToStore(questId);
            int dailySteps = result.getInt("quest_day_steps");
            int timeStep = result.getInt("quest_gain_point");
            int ts_quest_open_time = result.getInt("int_quest_open_time");
            int ts_quest_deadline_time = result.getInt("int_quest_deadline_time");
            int ts_quest_start_time = result.getInt("int_quest_start_time");
            // optInt gives 0 when the version code is absent.
            int userQuestVersionCode = result.optInt("quest_version_code");

            QuestManager theQuest = new QuestManager(questId);
            // class_info is optional. It is saved to preferences only when loadPresetClass accepts
            // it.
            if (result.has("class_info") && !result.isNull("class_info")) {
                String classInfoString = result.optString("class_info");
                if(theQuest.loadPresetClass(classInfoString)){
                    AppPreferences.setClassInfo(questId, classInfoString);
                }
            }

            if(result.has("preset_class_step_detail")){
                String presetClassStepDetail = result.getString("preset_class_step_detail");
                // org.json returns the text "null" from getString when the field holds JSON null,
                // so this check skips a null detail. The preset step is stored only when
                // loadDayFromJson accepts the detail.
                if(!presetClassStepDetail.equals("null")
                        &&theQuest.loadDayFromJson(theQuest.getCurrentStep(),presetClassStepDetail)) {
                    AppPreferences.setPresetClassStep(theQuest.getCurrentQuestId(),theQuest.getCurrentStep(),theQuest.getPresetVersion(),presetClassStepDetail);
                }
            }

            // The quest joins quests and pendingQuests only when loadQuest succeeds. Once the
            // server has accepted, the method returns true either way.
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
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only the server is told. quests and pendingQuests are left unchanged.
     */
    public boolean giveUpQuest(int questId) {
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
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * oldStep is read before the request so the server sees the step being left. On success only
     * the schedule and completed count are refreshed; the quest's current step is not set to
     * newStep here.
     */
    public boolean upgradeQuestVersion(QuestManager theQuest, int newStep) {
        if (isNeedLogin() && !offlineLogin())
            return false;

        try {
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

            theQuest.updateSchedule(dailySteps, timeStep, ts_quest_deadline_time, ts_quest_open_time, ts_quest_start_time);
            theQuest.setCompletedCount(userQuestVersionCode);

            return true;

        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * urlHolder must have at least one slot. The URL is written to urlHolder[0] only on success.
     */
    public boolean fetchVideoUrl(QuestManager theQuest, int vdataId, String[] urlHolder) {
        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        try {
            // Local time is sent as whole seconds since the epoch.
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

            // The value is discarded, but getString throws JSONException when "is_user_visible" is
            // missing, so a reply without it makes the call return false.
            result.getString("is_user_visible");
            urlHolder[0] = result.getString("vdata_url");

            return true;

        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.e("Error JSON", 33);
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

            theQuest.setProgressCount(result.getInt("quest_gain_point"));
            int rewardPoint = result.getInt("reward_point");
            int userPoint = result.getInt("user_point");
            // The inherited level and currentPoint fields are overwritten from reward_point and
            // user_point. The quest's progress count is set from quest_gain_point.
            level = rewardPoint;
            currentPoint = userPoint;

            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stores today's local date in yyyy-MM-dd form.
     */
    public void saveCurrentDate() {
        AppPreferences.setDailyBranchMission((String) DateFormat.format("yyyy-MM-dd", new Date()));
    }

    /**
     * Returns only quests whose id is 40000 or more, so 40003 is included and 5004 is not. quests
     * must already be set.
     */
    public List<QuestManager> getHighIdQuests() {
        List<QuestManager> quests1 = new ArrayList<QuestManager>();
        if (quests.size() == 0) {
            return quests1;
        }

        for (QuestManager theQuest : quests) {
            if (theQuest.getCurrentQuestId() >= 40000) {
                quests1.add(theQuest);
            }
        }

        return quests1;
    }

    /**
     * start and end are sent as user_line_idx and asr_voice_seconds. Results go into strings under
     * "task_id" and "task_id2".
     */
    public boolean requestVoiceAsr(String userKey, int start, int end, String voiceId2, String voiceId1, Map<String, Object> strings) {
        if (isNeedLogin() && !offlineLogin())
            return false;

        try {
            JSONObject req = new JSONObject();
            req.put("sub_cmd", "talk_voice_asr");
            req.put("user_line_idx", start);
            req.put("asr_voice_seconds", end);
            req.put("iso_lang", voiceId2);
            req.put("iso_lang2", voiceId1);
            JSONObject result = postAiRequest(req.toString(), userKey);

            strings.put("task_id", result.optString("task_id"));
            String taskId2 = result.optString("task_id2");
            // optString yields "" for a missing task_id2, so callers always find a value: the
            // server's id, or "0" when it is blank.
            if (AppUtils.isBlank(taskId2))
                strings.put("task_id2", "0");
            else
                strings.put("task_id2", taskId2);

            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * "action" is required, and getString throws JSONException if it is missing. The other text
     * fields fall back to "" through optString.
     */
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
            String action = result.getString("action");

            // Only a leading "は、い" is rewritten. substring(3) drops those three characters, so
            // "は、いそうです" becomes "はい、そうです".
            if (text_0.startsWith("は、い")) {
                // 将识别结果开头的「は、い」改为「はい、」
                text_0 = "はい、" + text_0.substring(3);
            }

            strings.put("asr_text", text_0);
            strings.put("asr_text2", asr_text2_1);
            // break_data holding JSON null arrives as the text "null" and is passed on as an empty
            // string.
            strings.put("break_data", data.equals("null") ? "":data);
            strings.put("action", action);

            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Results are appended to the given lists, which are not cleared first. A missing or null
     * array leaves its list untouched. The question limit and cost default to 0 when absent and
     * are stored in preferences either way.
     */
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
                unclosedQuestions.addAll(AnswerQuestionItem.fromJsonArray(result.getJSONArray("my_unclosed_questions")));
            }

            if (result.has("my_closed_questions") && !result.isNull("my_closed_questions")) {
                closedQuestions.addAll(AnswerQuestionItem.fromJsonArray(result.getJSONArray("my_closed_questions")));
            }

            AppPreferences.setUnclosedQuestionLimit(result.optInt("unclosed_question_limit", 0));
            AppPreferences.setCostPoint(result.optInt("cost_point", 0));
            AppPreferences.setQuizAuth(result.optString("quiz_auth"));
            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * "put_urls" must be present. Its entries are appended to urls in server order.
     */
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
            for(int i = 0 ; i < authResultArray.length() ; i++)
                urls.add(authResultArray.getString(i));
            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.e("Error JSON", 33);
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
            // An existing question id is sent only when it is positive, so 0 or a negative value
            // requests auth for a new question.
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
            // The URL and key arrays are each optional, and their entries are appended in server
            // order.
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
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The return value reports whether the call succeeded. The sale state itself is written to
     * isSaleOpen[0], which must have at least one slot.
     */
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
            isSaleOpen[0] = result.getBoolean("is_sale_open");
            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }
}
