package com.bradedex.xz_cidao.module;

import com.bradedex.voltmemomobile.PackCore.SyncManager.SyncException;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.module.AiDialog.AiDialogDialogModel;
import com.bradedex.xz_cidao.module.AiDialog.AiDialogMsg;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.SyncManagerHolder;

/**
 * Each server call first logs in offline when needed and returns false if that fails. It also
 * returns false on a SyncException or JSONException. It returns true only once the response has
 * been read.
 */
public class ClassQuestManager extends UserSyncManager {

    /**
     * Several EVALUATE_* values (90, 91, 92, 93, 101, 103, 104, 113) and ENTER_QUEST (2000) match
     * achievement ids handled in getAchievementInfo, so changing one changes which text is shown.
     */
    public static final int CODE_5013 = 5013;
    public static final int EVALUATE_S_90 = 90;
    public static final int CODE_5030 = 5030;
    public static final int EVALUATE_S1_91 = 91;
    public static final int CODE_6010 = 6010;
    public static final int EVALUATE_S2_92 = 92;
    public static final int CODE_6013 = 6013;
    public static final int EVALUATE_S3_93 = 93;
    public static final int CODE_6016 = 6016;
    public static final int EVALUATE_S1_101 = 101;
    public static final int CODE_6026 = 6026;
    public static final int ENTER_QUEST = 2000;
    public static final int EVALUATE_S3_103 = 103;
    public static final int EVALUATE_S_ALL_104 = 104;
    public static final int EVALUATE_S3_113 = 113;

    private String statusText;
    private int statusCode;
    private ArrayList<Integer> questIds = new ArrayList<>();

    // cmd = 'move_to_next_day_quest'
    // 功 能 增加推进次数
    // 输 入:  quest_id, cost_point(需要消耗的金币数)
    public boolean moveQuestToNextDay(QuestManager quest_manager,
                                      int costPoint,
                                      boolean[] isMoveSucc) {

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
            // A stat other than "succ" becomes a SyncException from msg and code. The code must be
            // a decimal string, because Integer.parseInt throws NumberFormatException, which
            // neither catch below handles.
            if (!jRet.getString("stat").equals("succ")) {
                String code = jRet.getString("msg");
                String msgCode = jRet.getString("code");
                SyncException e = new SyncException(code, Integer.parseInt(msgCode));
                throw e;
            }
            // Returning true only means the request went through. Callers must read isMoveSucc[0],
            // so the array needs at least one slot.
            if ( jRet.getString("move_result").equals("succ") ) {

                isMoveSucc[0] = true;

                // All five fields must be present. A missing one throws JSONException after
                // isMoveSucc[0] is already true, so the method returns false with the flag still
                // set.
                int questDaySteps = jRet.getInt("quest_day_steps");
                int questGainPoint = jRet.getInt("quest_gain_point");
                int open_time = jRet.getInt("int_quest_open_time");
                int dead_line = jRet.getInt("int_quest_deadline_time");
                int start_time = jRet.getInt("int_quest_start_time");

                // The argument order is deadline, open, start, which differs from the order the
                // fields are read in.
                quest_manager.updateSchedule(questDaySteps, questGainPoint, dead_line, open_time, start_time);

                // Only the paid move updates the streak. The free move below does not.
                quest_manager.updateStreak();
            } else {
                isMoveSucc[0] = false;
            }

            // Points are refreshed whether the move was accepted or refused, so both keys must
            // come back in either case.
            this.currentPoint = jRet.getInt("user_point");
            lastCostPoint = jRet.getInt("cost_point");
            return true;

        } catch (SyncException e) {
            handleError(e);
        } catch (JSONException Je) {
            NetworkUtils.e("Error JSON", 33);
            Je.printStackTrace();
        }
        return false;
    }

    // 角色扮演接口
    public boolean fetchRolePlayDialog(AiDialogDialogModel model,
                                       int lineStart,
                                       int lineEnd,
                                       Map<String, Object> outMap) {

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

            // Non-dialog and flagged messages are left out, so the server only sees the visible
            // conversation after the AI opening.
            for (AiDialogMsg msg : model.messages) {
                if (msg.isDialog && msg.isFlagged != true) {
                    JSONObject aMsg = new JSONObject();
                    aMsg.put("role", msg.isAi ? "ai" : "user");
                    aMsg.put("text", msg.text);

                    dialogArr.put(aMsg);
                }
            }

            String useCache = "not_use_cache";
            // A length of 1 means only the opening is present, so the server may answer from its
            // "ai_opening" cache.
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
            // ai_finish is stored as the string "true" or "false", not as a Boolean.
            outMap.put("ai_finish", String.valueOf(jResp.getBoolean("ai_finish")));
            outMap.put("break_data", jResp.getString("break_data"));

            // put_urls is required. If it is missing, the method returns false, but ai_resp,
            // ai_finish and break_data are already in outMap.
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
            NetworkUtils.e("Error JSON", 33);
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
            // The match is exact and case-sensitive. Any other value, including null, takes the
            // "getsig" branch, which also sends the user index.
            if ("push".equals(isPush)) {
                params.put("cmd", "get_live_play_url");
            } else {
                params.put("cmd", "getsig");
                params.put("userid", String.valueOf(SyncManagerHolder.getInstance().getUserIndex()));
            }
            params.put("roomid", roomId);
            params.put("key", key);

            // This goes to the caller-given inner_url, not the sync server, and its errors use
            // errorCode and errorInfo instead of stat, msg and code.
            String result = RetryTalkToServer(params, inner_url);
            JSONObject jRet = new JSONObject(result);

            // A missing errorCode counts as 0, meaning success.
            if ( jRet.optInt("errorCode", 0) != 0 ) {
                String errMsg = jRet.optString("errorInfo");
                int retCode = jRet.getInt("errorCode");
                SyncException e = new SyncException(errMsg, retCode);
                throw e;
            }

            if ( ret == null ) {
                ret = new HashMap<String, String>();
            }

            // data must be a JSON object. It is passed on as its serialized text.
            ret.put("result", jRet.getJSONObject("data").toString());
            return true;

        } catch (SyncException e) {
            handleError(e);
        } catch (JSONException Je) {
            NetworkUtils.e("Error JSON", 33);
            Je.printStackTrace();
        }

        return false;
    }

    // 角色扮演接口
    public boolean evaluateRolePlayAll(AiDialogDialogModel model,
                                       String scene_name,
                                       Map<String, Object> outMap) {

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
            for (AiDialogMsg msg : model.messages) {
                prevIsAi = msg.isAi;
            }

            // targets must hold at least three entries. Fewer throws IndexOutOfBoundsException,
            // which is not caught here.
            List<String> targets = model.getTargets();
            String target1 = targets.get(0);
            String target2 = targets.get(1);
            String target3 = targets.get(2);

            // 构造 user_lines
            JSONArray dialogArr = new JSONArray();
            // Only user dialog lines are sent, in order. Unlike fetchRolePlayDialog, flagged lines
            // are not skipped here.
            for (AiDialogMsg msg : model.messages) {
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
            // The evaluation request never uses the server cache.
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
            NetworkUtils.e("Error JSON", 33);
            Je.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 when no quest ids are held.
     */
    public int firstQuestId() {
        if (questIds.size() > 0) {
            return this.questIds.get(0);
        } else {
            return 0;
        }
    }

    /**
     * Always returns 5. The questid argument is not read.
     */
    public int getStarCount(int questid) {
        int ret = 5;
        return ret;
    }

    public static final int CODE_5260 = 5260;

    public boolean fetchRolePlayHint(AiDialogDialogModel model,
                                     Map<String, Object> outMap) {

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
            // Scans from the newest message back to the latest AI dialog line. If there is none,
            // an empty string is sent as lastAI_line.
            for (int i = model.messages.size() - 1; i >= 0; i--) {
                AiDialogMsg msg = model.messages.get(i);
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
            outMap.put("break_data", jResp.getString("break_data"));
            return true;

        } catch (SyncException e) {
            handleError(e);
        } catch (JSONException Je) {
            NetworkUtils.e("Error JSON", 33);
            Je.printStackTrace();
        }
        return false;
    }

    /**
     * This is the free version of moveQuestToNextDay. It sends a good_id instead of cost_point,
     * and it does not refresh points or the streak.
     */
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
            // The good id is derived from the current quest id through categoryForId.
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
            // As in the paid version, true means the request went through, and isMoveSucc[0] holds
            // the move result.
            return true;

        } catch (SyncException e) {
            handleError(e);
        } catch (JSONException Je) {
            NetworkUtils.e("Error JSON", 33);
            Je.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the title, description and coin reward text for an achievement id. Ids 20 to 124 are
     * grouped by their last digit: 0 means one S rating, 1 to 3 mean a count of S ratings taken
     * from scaleValue, and 4 means all S ratings. For example, 52 and 112 both use scaleValue(2,
     * 4, questId) with reward "90".
     */
    public Map<String, String> getAchievementInfo(int achieveType, int questId) {

        String title;
        // This is the default description, kept for ids ending in 1, 2 or 3, which set only a
        // title.
        String detail = "获取更多S评级，扎实学习，获得阶段奖励。全部S评级有大奖。";
        // This is the default reward, kept for ids 500, 501, 2000 to 2008 and unknown ids.
        String reward = "20";

        switch ( achieveType ) {
            case 1: {
                boolean reviewDone = isTodayReviewDone();
                // The reward is 15 whether or not today's review is done, even though the text for
                // the extra review says there are no coins.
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
            // Unknown ids still return a full map with placeholder text and reward "20", never
            // null.
            default:
                title = "无任务名";
                detail = "无任务描述";
                break;
        }

        Map<String, String> ret = new HashMap<String, String>();
        ret.put("title", title);
        ret.put("description", detail);
        ret.put("point", reward);
        // The category is always the same fixed label, whatever the id.
        ret.put("achievement", "基础成就");

        return ret;
    }
}
