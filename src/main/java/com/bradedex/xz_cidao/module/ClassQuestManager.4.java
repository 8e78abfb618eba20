package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import com.bradedex.voltmemomobile.PackCore.SyncManager.SyncException;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.SyncManagerHolder;

public class ClassQuestManager extends UserSyncManager {

	public static final int CODE_501 = 501;
	public static final int CODE_5004 = 5004;
	public static final int CODE_93 = 93;
	public static final int CODE_6016 = 6016;
	public static final int CODE_94 = 94;
	public static final int CODE_6020 = 6020;
	public static final int CODE_100 = 100;
	public static final int CODE_6023 = 6023;
	public static final int CATEGORY_101 = 101;
	public static final int CODE_6026 = 6026;
	public static final int CODE_GOOD_SIGN = 40003;
	public static final int CODE_2000 = 2000;
	public static final int CATEGORY_103 = 103;
	public static final int CODE_5210 = 5210;
	public static final int CODE_104 = 104;
	public static final int CODE_5220 = 5220;
	public static final int CODE_113 = 113;
	public static final int CODE_5260 = 5260;
	public static final int CODE_2008 = 2008;
	public static final int CODE_20 = 20;
	protected ArrayList<QuestManager> quests;
	protected ArrayList<QuestManager> pendingQuests = new ArrayList<QuestManager>();
	private int lastMsgId;
	private int nextUserVoiceId;
	private String nextUserVoiceUrl;
	private Map<Integer, CourseUnit> itemsById;
	protected ArrayList<CourseUnit> allQuests;
	// achievedQuestId 已完成
	protected ArrayList<Integer> achievedQuestIds;
	// abandonedQuestId 已经抛弃
	protected ArrayList<Integer> abandonedQuestIds;

	/**
	 * pushQuizFail is an out-parameter that is only ever set to true, so the caller must pass it
	 * in cleared. A "fail" post_result still returns true.
	 */
	public boolean postQuizQuestion(AnswerQuestionItem item, int costPoint, boolean[] pushQuizFail) {
		if (isNeedLogin() && !offlineLogin())
			return false;

		String strMsg = item.buildQuestionMsgData(item);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "post_quiz_question");
			params.put("question_msg_data", FileDownloader.encodeParam(strMsg));
			params.put("question_tag", String.valueOf(item.getQuestionTag()));
			// A zero cost leaves cost_point out of the request entirely.
			if (costPoint != 0)
				params.put("cost_point", String.format("%d", costPoint));
			String sendResult = RetryTalkToSyncServer(params);
			JSONObject json = new JSONObject(sendResult);
			if (!json.getString("stat").equals("succ")) {
				String message = json.getString("msg");
				String mCode = json.getString("code");

				// The server code must be numeric. A NumberFormatException from parseInt is not
				// caught by this method.
				throw new SyncException(message, Integer.parseInt(mCode));
			}
			if (json.has("post_result")) {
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
				item.setQuestionNextStep(questionNextStep);
				item.setQuestionUpdateTime(questionUpdateTime);
				item.getQuestionContent().setScore(messageScore);
				item.getQuestionContent().setAnswer(questionUpdateTime);
				item.setAppendedScore(0);

				// The first-check time is recorded only on the first successful post for this
				// question id, and later posts keep the earlier time.
				String checkTime = AppPreferences.getLastCheckTeacherUpdateTime(questionID);
				if (TextUtils.isEmpty(checkTime)) {
					String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
					AppPreferences.setLastCheckTeacherUpdateTime(questionID, now);
				}
			}
			if (json.has("user_point")) {
				// The cached balance changes only when the reply carries user_point.
				currentPoint = json.optInt("user_point");
			}
			return true;
		} catch (SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.showMessage("Error JSON", 33);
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
			content.put("user_lang", "中国語");
			content.put("lastAI_line", lastAI_line);

			JSONObject request = new JSONObject();
			request.put("sub_cmd", "ai_role_play");
			request.put("mode", "role_play_improve");
			request.put("user_line_idx", user_line_idx);
			request.put("use_cache", "not_use_cache");
			request.put("content", content);

			String user_tag = userLevel;
			JSONObject jsResp = postAiRequest(request.toString(), user_tag);

			ai_resp.put("ai_resp", jsResp.getString("ai_resp"));
			ai_resp.put("break_data", jsResp.getString("break_data"));
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.showMessage("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Tiers are not in ascending order of points: 0..19 gives 1, 20..1999 gives 3, and 2000 or
	 * more gives 2. For example, 19 gives 1, 20 gives 3 and 2000 gives 2.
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
		// The match data is built before the try block, so nothing it throws is handled by the
		// catches below.
		String matchDataResult = buildLikeDetailJson(match_end_time, names);
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "post_group_match_part_voice");
			params.put("group_tag", groupTag);
			params.put("user_voice_id", String.format("%d", user_voice_id));
			params.put("event_id", String.format("%d", groupEventId));
			params.put("json_match_data", FileDownloader.encodeParam(matchDataResult));
			// is_complete is sent as the literal text "true" or "false".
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
			NetworkUtils.showMessage("Error JSON", 33);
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
			// The count is String.length(), that is UTF-16 units, so characters outside the BMP
			// count as two.
			int tts_text_count = read_text.length();
			JSONObject request = new JSONObject();
			request.put("sub_cmd", "ai_text_tts");
			request.put("read_text", read_text);
			request.put("use_cache", cacheData);
			request.put("tts_text_count", tts_text_count);
			request.put("options", options);

			JSONObject jsResp = postAiRequest(request.toString(), user_tag);

			ai_resp.put("audio_url", jsResp.getString("audio_url"));
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.showMessage("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * beforeUpdateTime must not be null. An empty string omits the bound and asks for the newest
	 * page. Results are appended to myQuestions without clearing it.
	 */
	public boolean getMyQuizQuestions(String beforeUpdateTime, List<AnswerQuestionItem> myQuestions) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "get_my_quiz_questions");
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
			NetworkUtils.showMessage("Error JSON", 33);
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
			// These reads are required and assigned in order. If a later key is missing, the
			// earlier fields keep their new values and the method returns false.
			nextUserVoiceId = json.getInt("next_user_voice_id");
			nextUserVoiceUrl = json.getString("next_user_voice_url");
			lastMsgId = json.getInt("msg_id");
			lastMsgTime = json.getString("msg_time");
			clampUserGroupLikeNum();
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.showMessage("Error JSON", 33);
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
		loadUserQuests(j_login);
		Set<Integer> achievedQuestIdSet = new HashSet<Integer>();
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
			params.put("text", FileDownloader.encodeParam(text));
			params.put("trans", FileDownloader.encodeParam(translation));
			params.put("mode", mode);
			params.put("version_code", String.format("%d", AppPreferences.getAppVersionCode()));
			// This call uses the variant without a timeout, unlike the other commands here.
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
			// The v2 modes require an "ai_resp" object in the reply, and a missing one fails the
			// whole call. The mode name without its "v2_" prefix is written into it before it is
			// handed back.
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
			NetworkUtils.showMessage("Error JSON", 33);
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
			JSONArray msgs = json.getJSONArray("msgs");
			// entries is cleared only after a successful stat, so a failed call leaves it as it
			// was. extra_list is never cleared and only grows.
			entries.clear();
			if (msgs.length() > 0) {
				for (int i = 0; i < msgs.length(); ++i) {
					JSONObject j_msg = msgs.getJSONObject(i);
					int msg_id = j_msg.getInt("msg_id");
					int user_id = j_msg.getInt("user_id");
					int user_level = getLocalVersion();
					int id = j_msg.getInt("user_voice_id");
					String user_name = getLocalTag();
					String time = j_msg.getString("msg_time");
					int likeNumber = j_msg.getInt("voice_length");
					ClassRoom room = findVoiceTalkRoom(j_msg.getString("group_tag"), msg_id);
					if (room != null) {
						extra_list.add(room);
					}
					SortedEntry entry = new SortedEntry(user_name, user_level, msg_id, user_id, id, time, likeNumber);
					entries.add(entry);
					// msg_misc is a JSON object string keyed by evaluator id. Each evaluation with
					// eval_stat 1 is added right after its message entry, in the key order of the
					// JSON object.
					String eval_msgs = j_msg.getString("msg_misc");
					if (!AppUtils.isBlank(eval_msgs)) {
						JSONObject j_list = new JSONObject(eval_msgs);
						Iterator<?> iter = j_list.keys();
						while (iter.hasNext()) {
							String key = (String) iter.next();
							JSONObject j_eval_item = j_list.getJSONObject(key);
							int eval_stat = j_eval_item.getInt("eval_stat");
							if (eval_stat == 1) {
								// The key is the evaluator id. The name and rating are looked up
								// from it instead of being read from the reply.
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
			NetworkUtils.showMessage("Error JSON", 33);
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
			String user_name = SyncManagerHolder.getInstance().getUserName();
			params.put("user_name", FileDownloader.encodeParam(user_name));
			params.put("question_id", String.valueOf(item.getQuestionId()));
			params.put("question_next_step", String.valueOf(item.getQuestionNextStep()));
			params.put("comment_msg_data", FileDownloader.encodeParam(strMsgData));
			sendResult = RetryTalkToSyncServer(params);

			JSONObject json = new JSONObject(sendResult);
			if (!json.getString("stat").equals("succ")) {
				String message = json.getString("msg");
				String mCode = json.getString("code");
				throw new SyncException(message, Integer.parseInt(mCode));
			}
			// The comment is attached to the item and saved only when the reply has question_info.
			// Without it the call still returns true and the item is left unchanged.
			if (json.has("question_info")) {
				JSONObject question_info = json.getJSONObject("question_info");
				int questionNextStep = question_info.optInt("question_next_step");
				String questionUpdateTime = question_info.optString("question_update_time");

				item.setQuestionNextStep(questionNextStep);
				item.setQuestionUpdateTime(questionUpdateTime);
				item.getCommentInfo().setUpdateTime(questionUpdateTime);
				data.setScore(question_info.optInt("msg_data_step"));
				data.setAnswer(questionUpdateTime);
				item.getComments().add(data);
				item.saveQuestion(item);
			}
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.showMessage("Error JSON", 33);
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
			// push_data is optional, but every other key is required. A missing reward or
			// user_point after updateSchedule leaves the quest updated while the points stay
			// unchanged, and the method returns false.
			int daySteps = json.getInt("quest_day_steps");
			int gain_point = json.getInt("quest_gain_point");
			int openTime = json.getInt("int_quest_open_time");
			int deadlineTime = json.getInt("int_quest_deadline_time");
			int strartTime = json.getInt("int_quest_start_time");
			JSONObject push_data = json.optJSONObject("push_data");
			if (push_data != null) {
				pushData.add(push_data);
			}
			// updateSchedule takes the deadline before the open time, which is not the order the
			// values are read above.
			quest.updateSchedule(daySteps, gain_point, deadlineTime, openTime, strartTime);
			int reward = json.getInt("reward_point");
			int point = json.getInt("user_point");
			rewardPoint = reward;
			currentPoint = point;
		} catch (SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.showMessage("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	private boolean loaded = false;

	private String lastMsgTime;

	private int cachedState;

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
			// A refused postponement still returns true with postponeResult[0] false. The balance
			// and cost below are read in both cases.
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
			NetworkUtils.showMessage("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public int getNextUserVoiceId() {
		return nextUserVoiceId;
	}

	/**
	 * Multiplies before dividing so small ratios keep precision, and the result truncates toward
	 * zero: (7, 10, 100) gives 70, while (5, 3, 2) gives 10 / 3 = 3. A fromScale of 0 throws
	 * ArithmeticException.
	 */
	public int scaleValue(int inputVal, int fromScale, int toScale) {
		return inputVal * toScale / fromScale;
	}

	public String getNextUserVoiceUrl() {
		return nextUserVoiceUrl;
	}

	protected boolean loadLocalQuests() {
		// All collections are replaced first, so reloading never duplicates entries. itemsById is
		// filled from the raw list, while allQuests stays empty until loadQuestConfigs adds to it.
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
				tmpQuest.extraInfo = jsOneQuest.getJSONObject("config");
				itemsById.put(quest_course_id, tmpQuest);
			}
			loadQuestConfigs();
			// 创建QUESTMANAGER实例
			quests.clear();
			for (int i = 0; i < allQuests.size(); ++i) {
				int course_id = allQuests.get(i).lessonCode;
				QuestManager quest_manager = new QuestManager(course_id);
				int day = AppPreferences.getQuestValueQuestDay(course_id);
				// A quest whose saved state fails to load is left out of quests without any error.
				if (quest_manager.loadQuest(course_id, day)) {
					quests.add(quest_manager);
				}
			}
			String strNotebook = AppPreferences.getLastNotebookName();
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
		// Only 0 and 4 stars have their own type: 0 is sent as "gold", 4 as "good", and every
		// other count as "other".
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
			params.put("good_sign_info", FileDownloader.encodeParam(goodSignInfo));
			params.put("good_type", cmd_str);
			// The reply's stat field is not checked. Any reply that parses as JSON returns true,
			// and a missing "response" appends an empty string.
			sendResult = RetryTalkToSyncServer(params);
			JSONObject json = new JSONObject(sendResult);
			// This rebinds only the local parameter. It starts a fresh builder when the passed one
			// is null or already holds text, and the caller's builder is filled only when it was
			// empty.
			response = (response == null || response.length() > 0) ? new StringBuilder()
					 : response;
			response.append(json.optString("response"));
			return true;
		} catch (SyncException e) {
			handleError(e);
		} catch (JSONException e) {

			NetworkUtils
					.showMessage("Error JSON",
									33);
		}
		return false;
	}
}
