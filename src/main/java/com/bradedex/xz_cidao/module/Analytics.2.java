package com.bradedex.xz_cidao.module;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every server call here follows one pattern. If a login is needed and the last login failed, it
 * returns false without sending anything. A reply whose stat is not "succ" becomes a SyncException
 * and goes to handleError. A JSON parse failure is logged, and the call returns false.
 */
public class Analytics extends UserSyncManager {

    public boolean loadGroupMatchMessages(String groupTag, int eventId, int roleCount,
                                          int lineCount, int offset, boolean updatingForRole, ArrayList<SortedEntry> messages,
                                          ArrayList<SortedEntry> myMsg, ArrayList<String> put_role_urls) {
        if (isNeedLogin()) {
            if (!lastLoginSucceeded())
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
            // is_put is sent as the literal text "true" or "false".
            paras.put("is_put", String.format("%s", updatingForRole ? "true" : "false"));

            String resp = RetryTalkToSyncServer(paras);
            JSONObject jsonobject = new JSONObject(resp);
            String status = jsonobject.getString("stat");
            if (status.equals("succ")) {
                // These fields are assigned before the messages are parsed. A parse error further
                // down still leaves them updated while the call returns false.
                nextUserVoiceId = jsonobject.getInt("next_user_voice_id");
                JSONArray put_role_arr = jsonobject.getJSONArray("put_role_urls");
                // put_role_urls is only appended to, so entries from earlier calls remain unless
                // the caller clears the list.
                for (int j = 0; j < put_role_arr.length(); j++) {
                    put_role_urls.add(put_role_arr.getString(j));
                }
                userGroupLikeNum = (jsonobject.getInt("user_group_like_num"));
                userTotalGroupLikeNum = (jsonobject.getInt("user_total_group_like_num"));
                savedCount = (jsonobject.getInt("user_group_reputation"));
                currentQuestDay = (jsonobject.getInt("group_eval_stat"));

                // myMsg is cleared first and holds at most one entry, the user's own message. Its
                // msg_type travels in extraIndex.
                myMsg.clear();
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
                    entry.extraIndex = msg_type;
                    myMsg.add(entry);
                }


                JSONArray jarray = jsonobject.getJSONArray("msgs");
                // messages is cleared only after the response parsed as a success reply. On
                // failure, the caller's previous list is left as it was.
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
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public static final int CODE_2007 = 2007;
    public static final String ASR_MODEL_VERSION = "asr201022";
    public static final int CODE_5056 = 5056;
    public static final int CODE_5060 = 5060;
    public static final int CODE_5010 = 5010;
    public static final int CODE_80 = 80;
    public static final int CODE_5013 = 5013;
    public static final int CATEGORY_81 = 81;
    public static final int CODE_5016 = 5016;
    public static final int CATEGORY_82 = 82;
    public static final int CODE_5020 = 5020;
    public static final int CATEGORY_83 = 83;
    public static final int CODE_5023 = 5023;
    public static final int CODE_84 = 84;
    public static final int CODE_5026 = 5026;
    public static final int CODE_93 = 93;
    public static final int CODE_6016 = 6016;
    public static final int CODE_2000 = 2000;
    public static final int CODE_104 = 104;
    public static final int CODE_113 = 113;
    public static final int CODE_5260 = 5260;
    public static final int CODE_2008 = 2008;
    public static final int CATEGORY_20 = 20;

    private Map<Integer, CourseUnit> itemsById;
    protected ArrayList<CourseUnit> allQuests;
    protected ArrayList<QuestManager> quests;
    private int nextUserVoiceId;
    private String nextUserVoiceUrl;
    private int cachedState;
    private String groupTag;
    private int userGroupLikeNum;
    private int userTotalGroupLikeNum;
    private int currentQuestDay;
    private int savedCount;
    protected ArrayList<QuestManager> pendingQuests = new ArrayList<>();
    private List<StudyPlan> evaluations = null;
    private ArrayList<Integer> pendingFlags = new ArrayList<>();
    private ArrayList<Integer> questIds = new ArrayList<>();
    private Set<Integer> unlockedIds = new HashSet<>();

    protected void loadQuestConfigs() {
        // allQuests is rebuilt from the quest ids saved in preferences.
        ArrayList<Integer> gameList = AppPreferences.getGameQuestList();
        buildItemList(gameList);
    }

    public boolean loadGroupMessages(String groupTag,
                                     int data_group_id, ArrayList<SortedEntry> messages, AtomicReference<ASRConfig> asrConfig) {
        if (isNeedLogin()) {
            if (!lastLoginSucceeded())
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

                // The ASR fields use optString, so absent keys become empty strings rather than
                // failing the call. asrConfig is only set on success.
                ASRConfig config = new ASRConfig();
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
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean loadTeacherMessages(String groupTag, ArrayList<SortedEntry> messages) {
        if (isNeedLogin()) {
            if (!lastLoginSucceeded())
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

                        // msg_misc holds a JSON object encoded as a string. Its keys are teacher
                        // ids, and each value carries an eval_stat.
                        String eval_stat_json = oj.getString("msg_misc");
                        JSONObject evalObject = new JSONObject(eval_stat_json);
                        Iterator<String> keys = evalObject.keys();

                        while (keys.hasNext()) {
                            String teacher_id = keys.next();
                            JSONObject statObj = evalObject.getJSONObject(teacher_id);
                            int stat = statObj.getInt("eval_stat");
                            // Only evaluations with eval_stat 1 are added. Each one directly
                            // follows the message it belongs to.
                            if (stat == 1) {
                                // A teacher key that is not a number becomes id 0.
                                int teacherId = AppUtils.parseIntOrZero(teacher_id);
                                String teacherName = AppUtils.getTeacherName(teacherId);
                                int user_gender2 = AppUtils.getFallbackValue(teacherId);
                                String evalPath = statObj.getString("eval_path");
                                int voice_len2 = statObj.getInt("voice_length");

                                // A teacher evaluation entry has msg_id 0, voice id 0 and an empty
                                // time. Its eval_path takes the text slot, and stat is passed as
                                // the final argument.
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
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    protected void buildItemList(ArrayList<Integer> itemIds) {
        // allQuests is replaced, not appended to, so a rebuild discards the previous list.
        allQuests = new ArrayList<>();
        for (int i = 0; i < itemIds.size(); i++) {
            // An id that is missing from itemsById is still listed when it is a remote quest. It
            // gets a fresh CourseUnit whose lesson code is that id. Other unknown ids are dropped.
            CourseUnit r = itemsById.get(itemIds.get(i));
            if (r != null) {
                allQuests.add(r);
            } else {
                if (QuestManager.isRemoteQuest(itemIds.get(i))) {
                    CourseUnit item = new CourseUnit(itemIds.get(i));
                    item.setLessonCode(itemIds.get(i));
                    allQuests.add(item);
                }
            }
        }
        // The sort uses CourseUnit's natural ordering, so allQuests order does not depend on the
        // order of the saved ids.
        Collections.sort(allQuests);
    }

    protected void filterMatchedItems(List<CourseUnit> items) {
        // The filter rebuilds pendingQuests from scratch on every call.
        pendingQuests.clear();
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < quests.size(); j++) {
                CourseUnit rc = items.get(i);
                QuestManager qm = quests.get(j);
                if (rc.lessonCode.intValue() == qm.getCurrentQuestId()) {
                    // The outer loops add one pending entry for every item/quest pair whose ids
                    // match. If two quests share the same current id, both are added.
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
                        // The x3 and x6 variants are only added when no quest of the lower step in
                        // the same chain is held. For example, 5016 needs neither 5010 nor 5013.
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
                            // Any other id is kept only if it is a remote quest.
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
            if (!lastLoginSucceeded())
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
                int current_point = jsonobject.getInt("current_point");
                int reward_point = jsonobject.getInt("reward_point");
                int reward_good_id = jsonobject.getInt("reward_good_id");
                int enabled_special_mission_id = jsonobject.getInt("special_mission_id");
                // level receives the reward of this call, while currentPoint receives the user's
                // new total.
                level = reward_point;
                currentPoint = current_point;
                // A reward_good_id of 0 means no item was granted.
                if (reward_good_id != 0)
                    addGoodId(reward_good_id);
                // A special_mission_id of 0 means no mission was unlocked. Any other value is
                // recorded and saved locally.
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
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public int categoryForId(int questId){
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
                    // Remote quest ids map to categories by blocks of 10000. For example, 45000
                    // gives 9 and 125000 gives 100. Ids from 140000 to 159999 and from 220000 up
                    // match no block, so they fall through to 0.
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
                        // 90021 is the only id in its block with its own category.
                        if (questId == 90021) return 240;
                        return 180;
                    } else if (questId >= 100000 && questId < 110000)
                        return 181;
                    else if (questId >= 110000 && questId < 120000) {
                        // 110015 returns its own id as the category, not a shared category number.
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
                break;
        }
        // 0 means the id has no category. It covers unknown fixed ids and non-remote ids.
        return 0;
    }

    protected void addItemToStore(Integer itemCode) {
        ArrayList<Integer> itemIds = AppPreferences.getGameQuestList();
        itemIds.add(itemCode);
        // The saved list is kept in ascending id order before it is written and the quest list is
        // rebuilt.
        Collections.sort(itemIds);
        AppPreferences.setGameQuestList(itemIds);
        buildItemList(itemIds);
    }

    public void chooseUnusedId(String unit) { // picks the first id that is not recorded yet, or 0
        int[] idList = getCourseLessonIds(unit);
        // currentId stays 0 when idList is empty or every id is already recorded.
        int currentId = 0;
        for (int i = 0; i < idList.length; i++) {
            if (!isRecorded(idList[i])) {
                currentId = idList[i];
                break;
            }
        }
        // After this call, questIds always holds exactly one id.
        questIds.clear();
        questIds.add(currentId);
    }

    protected void recordUnlockedId(int id) {
        // The set ignores an id that is already unlocked. The saved list follows HashSet iteration
        // order, not unlock order.
        unlockedIds.add(id);
        AppPreferences.setGameMissionList(new ArrayList<Integer>(unlockedIds));
    }

    public String getGroupTag() {
        return groupTag;
    }

    public void setPendingFlag(boolean isPending) {
        // Each true call appends another entry, and a false call empties the list. The size
        // therefore counts true calls since the last false.
        if (isPending) pendingFlags.add(1);
        else {
            pendingFlags.clear();
        }
    }

    public int getGroupRank() {
        return cachedState;
    }

    public boolean claimLikeGainPoints(int bookId, int score, String unit, ArrayList<Integer> gain_user_points) {
        if (isNeedLogin()) {
            if (!lastLoginSucceeded())
                return false;
        }

        try {
            Map<String, String> paras = new HashMap<String, String>();
            paras.put("cmd", "match_group_like_gain_point");
            paras.put("book_id", String.format("%d", bookId));
            // The score is sent under the key "level".
            paras.put("level", String.format("%d", score));
            paras.put("gain_type", unit);
            String resp = RetryTalkToSyncServer(paras);
            JSONObject jsonobject = new JSONObject(resp);
            String status = jsonobject.getString("stat");
            if (status.equals("succ")) {
                int reward_point = jsonobject.getInt("reward_point");
                int user_point = jsonobject.getInt("user_point");
                // gain_user_points is cleared and then holds exactly one value, the reward_point
                // of this claim.
                gain_user_points.clear();
                gain_user_points.add(reward_point);
                // As in achieveQuest, level takes the reward and currentPoint takes the user's
                // total.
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
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean requestAiDictPhrase(String word, int user_line_idx, String text, String messageMapping, String use_cache, Map<String, Object> evalProfileMap) {
        if (isNeedLogin()) {
            if (!lastLoginSucceeded())
                return false;
        }

        try {
            int hanziCount = word.length();
            StringBuffer hanziListBuffer = new StringBuffer();
            // Each character is joined with "、" and no separator follows the last one. For
            // example, "学生" gives "学、生" and hanzi_count 2, while an empty word gives an empty list
            // and 0. Length and charAt count UTF-16 units, so a character outside the BMP counts
            // as two.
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
            // The user language is always sent as this fixed value.
            String userLang = "中国語";
            ContentJson.put("user_lang", userLang);

            JSONObject requestJson = new JSONObject();
            requestJson.put("sub_cmd", "ai_role_play");
            requestJson.put("mode", "role_play_ai_dict_phrase");

            requestJson.put("user_line_idx", user_line_idx);
            requestJson.put("use_cache", "use_cache");
            requestJson.put("content", ContentJson);

            // No stat check happens here. postAiRequest is relied on to raise a SyncException for
            // a failed reply.
            JSONObject jsonobject = postAiRequest(requestJson.toString(), messageMapping);
            String aiResponse = jsonobject.getString("ai_resp");
            evalProfileMap.put("ai_resp", aiResponse);

            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }
        return false;

    }

    public List<StudyPlan> getEvaluations() {
        // This never returns null. When nothing is loaded, a new empty list is returned each time,
        // so additions to it are not kept.
        return evaluations ==null ? new ArrayList<StudyPlan>():evaluations;
    }

    public boolean requestCorrectVoice(String text, int user_line_idx, String messageMapping, String out, Map<String, Object> evalProfileMap) {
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

            // This call makes no login check before posting. The cache is always bypassed for
            // voice correction.
            JSONObject jsonobject = postAiRequest(requestJson.toString(), messageMapping);
            String aiResponse = jsonobject.getString("ai_resp");
            String break_data = jsonobject.getString("break_data");
            // ai_resp is itself a JSON string and must be parsed a second time. A missing
            // possible_user_asr_text yields an empty string, but a missing break_data throws, so
            // the call returns false.
            JSONObject respJson = new JSONObject(aiResponse);
            String possible_user_asr_text = respJson.optString("possible_user_asr_text");
            // The ASR text is rewritten when it begins with "は、い". substring(3) drops exactly
            // those three characters. For example, "は、いそうです" becomes "はい、そうです".
            if(possible_user_asr_text.startsWith("は、い"))
                possible_user_asr_text = "はい、" + possible_user_asr_text.substring(3);
            evalProfileMap.put("possible_user_asr_text", possible_user_asr_text);
            evalProfileMap.put("break_data", break_data);
            return true;
        } catch (SyncManager.SyncException e) {
            handleError(e);
        } catch (JSONException e) {
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    public boolean loadLiveEventInfo(int liveEventId, String liveEventUpdateTime, AtomicReference<Integer> live_event_stat, AtomicReference<JSONObject> liveEventInfo) {
        if (isNeedLogin()) {
            if (!lastLoginSucceeded())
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
                // A missing live_event_stat is read as 0.
                live_event_stat.set(jsonobject.optInt("live_event_stat"));
                // The whole response object is handed back, including its stat field and the stat
                // already extracted above.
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
            NetworkUtils.e("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }
}
