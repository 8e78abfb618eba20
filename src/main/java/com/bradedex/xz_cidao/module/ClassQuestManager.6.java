package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.Log;
import com.bradedex.xz_cidao.tool.AppPreferences;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.PracticeHolder;

public class ClassQuestManager extends UserSyncManager {

    public final static int CODE_5314 = 5314;
    public final static int CODE_5340 = 5340;
    public static final int CODE_110 = 110;
    public final static int CODE_113 = 113;
    public static final int CODE_500 = 500;
    public static final int CODE_2003 = 2003;
    public static final int CODE_0 = 0;
    public static final int CODE_4 = 4;
    public static final int CODE_80 = 80;
    public static final int CODE_93 = 93;
    public static final int CODE_6016 = 6016;
    public static final int CODE_2000 = 2000;
    public static final int CODE_104 = 104;
    public static final int CODE_5260 = 5260;
    public static final int CODE_5310 = 5310;
    public static final int CODE_122 = 122;
    public static final int CODE_123 = 123;
    public static final int CODE_5320 = 5320;
    public static final int CODE_124 = 124;
    public static final int CODE_5330 = 5330;

    protected ArrayList<CourseUnit> allQuests;
    protected ArrayList<QuestManager> quests;
    private int state;
    protected ArrayList<QuestManager> pendingQuests = new ArrayList<>();

    public boolean loadClassGoodInfo(int good_id, ArrayList<ClassSchedule> classes, Map<String, String> extra_info) {

        // Without a usable login the method returns false at once, and the server is never
        // contacted.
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
                // Spaces and hyphens are stripped, so "A - B" becomes "AB".
                good_name = good_name.replace(" ", "");
                good_name = good_name.replace("-", "");
                // Outputs are cleared only after a success reply, so a failed request leaves the
                // caller's data as it was. A JSON error part-way through the loop can still leave
                // classes partly filled and extra_info not yet rewritten.
                classes.clear();
                JSONObject jsonClasses = jsonRoot.getJSONObject("class_info");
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
                    // Only classes whose stat is exactly "open" are returned. Every entry must
                    // still carry all seven fields, or the whole call fails.
                    if (stat.equals("open")) {
                        classes.add(new ClassSchedule(class_key, sub_name, price, num, limit, stat, open_time));
                    }
                }

                extra_info.clear();
                extra_info.put("good_price", good_price);
                extra_info.put("good_name", good_name);

                // The user's class fields are added only when the server sends them. Since
                // extra_info was cleared above, no stale class_key survives a reply without them.
                if (jsonRoot.has("user_class_info")) {
                    JSONObject jsonUserClass = jsonRoot.getJSONObject("user_class_info");
                    String class_key = jsonUserClass.getString("class_key");
                    String user_class_open_time = jsonUserClass.getString("user_class_open_time");
                    extra_info.put("class_key", class_key);
                    extra_info.put("user_class_open_time", user_class_open_time);
                }

            } else {
                // A reply whose stat is not "succ" is turned into a SyncException built from its
                // msg and numeric code. This sends it through the same handleError path as
                // transport errors.
                String stat_msg = jsonRoot.getString("msg");
                String error_code_str = jsonRoot.getString("code");
                throw new SyncManager.SyncException(stat_msg, Integer.parseInt(error_code_str));
            }
        } catch (SyncManager.SyncException e) {
            handleError(e);
            return false;
        } catch (JSONException e) {
            Log.e("Error JSON", 33);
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

                // The reward value from the server becomes the new quickCostPointValue, and the
                // user's point total is replaced, not added to.
                quickCostPointValue = reward_point;
               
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
            Log.e("Error JSON", 33);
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
            // The item's current next step is sent with the delete. When the reply carries
            // question_info, the server's step and update time overwrite the local item.
            parms.put("question_next_step", String.valueOf(questionItem.getNextStep()));
            String result = RetryTalkToSyncServer(parms);
            JSONObject jsonRoot = new JSONObject(result);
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
            Log.e("Error JSON", 33);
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
                // A missing or JSON-null scene_info still returns true but adds nothing. The
                // buffer is appended to and never cleared, so callers should pass an empty list.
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
            Log.e("Error JSON", 33);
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
                // updateSchedule takes the deadline before the open time, which is not the order
                // the fields are read above. Keep the arguments in this order when editing.
                predefinedQuest.updateSchedule(quest_day_steps, quest_gain_point, int_quest_deadline_time
                        , int_quest_open_time, int_quest_start_time);
                // The quest is reset only after the server's new schedule has been applied. On any
                // failure neither step runs, and the quest keeps its old state.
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
            Log.e("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Removes only the first entry matching quest_id from each of the four places: the lesson
     * list, the stored quest id list, the active quests and the pending quests. allQuests, quests
     * and the stored list must be non-null. An id that is absent leaves that place unchanged.
     */
    protected void removeLessonById(int quest_id) {

        for (int i = 0; i < allQuests.size(); ++i) {
            CourseUnit course = allQuests.get(i);
            // lessonCode is an Integer and unboxes here, so a null code throws.
            if (course.lessonCode == quest_id) {
                allQuests.remove(i);
                break;
            }
        }

        ArrayList<Integer> questIds = AppPreferences.getGameQuestList();
        for (int i = 0; i < questIds.size(); ++i) {
            Integer questId = questIds.get(i);
            if (questId == quest_id) {
                // i is an int, so this removes by position, not by value.
                questIds.remove(i);
                break;
            }
        }
        // The edited list is written back so the stored id list matches the lists in memory.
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
                String game_started_url = jsonRoot.getString("url");

                // The start-URL buffer ends up with at most one entry, and none when the URL is
                // empty. The "urls" array is required, so its absence fails the whole call after
                // the start buffer has already been rewritten.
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
            Log.e("Error JSON", 33);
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
                if (revive_result.equals("succ")) {
                    // The return value only says the request went through. result_flag[0] carries
                    // whether the revive itself succeeded, so the array needs at least one
                    // element.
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

                // Points are refreshed whether or not the revive succeeded, so a refused revive
                // still updates currentPoint and costPoint.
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
            Log.e("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean translateDialogText(String ai_server_host, String input_text, String tmt_src_lang, String tmt_tgt_lang, Map<String, Object> output) {

        if (isNeedLogin() && !offlineLogin()) {
            return false;
        }

        // length() counts UTF-16 code units, so a character outside the Basic Multilingual Plane
        // counts as 2.
        int char_count = input_text.length();
        try {
            JSONObject dialog_json = new JSONObject();
            dialog_json.put("sub_cmd", "dialog_text_translate");
            dialog_json.put("src_text", input_text);
            dialog_json.put("from_lang", tmt_src_lang);
            dialog_json.put("to_lang", tmt_tgt_lang);
            dialog_json.put("tmt_text_count", char_count);

            JSONObject jsonRoot = postAiRequest(dialog_json.toString(), ai_server_host);
            // If "break_data" is missing, "ai_resp" has already been put into output before the
            // call returns false.
            output.put("ai_resp", jsonRoot.getString("trans"));
            output.put("break_data", jsonRoot.getString("break_data"));

        } catch (SyncManager.SyncException e) {
            handleError(e);
            return false;
        } catch (JSONException e) {
            Log.e("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Lessons for the current notebook, minus those already pending, queued, held as quests or
     * failing checkSyncCondition. The rest keep the map's iteration order, apart from the lesson
     * moved to the front.
     */
    public List<CourseUnit> getAvailableLessons() {
        Map<Integer, CourseUnit> lessons = getItemsByType(DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName()));

        for (QuestManager pendingQuest : pendingQuests) {
            if (containsQuest(pendingQuest.getCurrentQuestId())) {
                // The lesson is dropped only when containsQuest reports the id. Map.remove takes a
                // key, so the id is looked up as an Integer key, not as a position.
                lessons.remove(pendingQuest.getCurrentQuestId());
            }
        }

        List<CourseUnit> result = new ArrayList<>();
        for (CourseUnit lesson : lessons.values()) {
            if (!containsQuestId(lesson.lessonCode) && checkSyncCondition(lesson.lessonCode) && !hasQuest(lesson.lessonCode)) {
                // Code 5000 is never offered, even when it passes every check above.
                if (lesson.lessonCode == 5000) {
                    continue;
                }
                if (lesson.lessonCode == 40003) {
                    result.add(0, lesson);   // this lesson always goes first
                } else {
                    result.add(lesson);
                }
            }
        }
        return result;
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
            // On success nothing further is read from the reply.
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
            Log.e("Error JSON", 33);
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
                if (cmd_result.equals("succ")) {
                    // Unlike reviveQuest, the point fields change only when the cost was accepted.
                    // A refusal leaves currentPoint and costPoint untouched.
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
            Log.e("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Builds a new list of the lessons that are not expired, keeping their order. The input list
     * is not modified.
     */
    public List<BatchApplyInfo> filterVisibleLessons(List<BatchApplyInfo> input_lessons) {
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

        // The message data is encoded before the request and sent in the encoded form.
        String msg = questionItem.encodeMsgData(questionItem);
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
                    // optInt yields 0 for a missing field, so an incomplete question_info resets
                    // the step counters to 0.
                    int question_next_step = jsonQuestion.optInt("question_next_step");
                    int msg_data_step = jsonQuestion.optInt("msg_data_step");
                    String question_update_time = jsonQuestion.optString("question_update_time");
                    questionItem.setNextStep(question_next_step);
                    questionItem.setUpdateTime(question_update_time);
                    questionItem.getMsgData().setStep(msg_data_step);
                    questionItem.getMsgData().setUpdateTime(question_update_time);
                    // The pending state is cleared only when the server returned question_info.
                    // Otherwise the item keeps its pending state even though the call returns
                    // true.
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
            Log.e("Error JSON", 33);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * With SOURCE retention the annotation is dropped at compile time and cannot be seen through
     * reflection.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RetentionMarker {
    }

    /**
     * This is an inner class, so each instance is tied to an enclosing ClassQuestManager.
     */
    public class CourseUnit implements Comparable<CourseUnit> {
        public String lessonName;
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
            // Null codes are not allowed, because each key unboxes lessonCode. Worked order: 50001
            // becomes -50001, 40003 becomes -40003 and 100 stays 100, so the sort gives 50001,
            // 40003, 100. Integer.compareTo is used rather than a subtraction, so keys at the ends
            // of the int range cannot overflow.
            Integer thisKey = lessonCode >= 40000 ? -lessonCode : lessonCode;
            Integer anotherKey = another.lessonCode >= 40000 ? -another.lessonCode : another.lessonCode;

            return thisKey.compareTo(anotherKey);
        }

        /**
         * Returns 0 when extraInfo is null or empty, or when pre_auth_scene is missing or not an
         * int.
         */
        public int getPreAuthScene() {
            int preAuthScene = 0;
            if (extraInfo == null || extraInfo.length() == 0)
                return preAuthScene;

            try {
                preAuthScene = extraInfo.getInt("pre_auth_scene");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return preAuthScene;
        }

        public void setLessonCode(int lessonCode) {
            this.lessonCode = lessonCode;
            // Each book owns a half-open block of 10000 codes, so 52010 names the second book.
            // Codes below 40000, from 140000 to 159999, and from 220000 up fall through to the
            // unknown name. The constructor does not call this method, so lessonName stays null
            // until it is called.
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
}
