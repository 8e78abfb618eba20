package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.tool.AppPreferences;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server calls for class quests, quiz questions, scene purchases and cards. Each returns false
 * after handling a sync or JSON error, and true once the response is consumed.
 */
public class ClassQuestManager extends UserSyncManager {
final static public int CODE_10000 = 10000;
final static public int CODE_93 = 93;
final static public int CODE_104 = 104;
final static public int CODE_113 = 113;
final static public int CODE_2000 = 2000;
final static public int CODE_5230 = 5230;
final static public int CODE_5240 = 5240;
final static public int CODE_5250 = 5250;
final static public int CODE_5260 = 5260;
final static public int CODE_5270 = 5270;
final static public int CODE_5290 = 5290;
final static public int CODE_6026 = 6026;
final static public String ASR_MODEL_VERSION = "asr201022";
	public static final int CATEGORY_103 = 103;
	public static final int CATEGORY_101 = 101;
	public static final int CATEGORY_81 = 81;
	public static final int CATEGORY_111 = 111;
	public static final int CATEGORY_112 = 112;
	public static final int CATEGORY_114 = 114;
	public static final int CATEGORY_121 = 121;
	protected ArrayList<QuestManager> pendingQuests = new ArrayList<>();
	protected ArrayList<QuestManager> completedQuests = new ArrayList<>();
		private Map<Integer, CourseUnit> itemsById;
	private int currentIndex;

	public boolean claimMissionReward(int mid, int[] increase_point) {
		// Without a login that can be restored offline, return false before any request is sent.
		// The other calls use the same gate.
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("cmd", "mission_reward");
			aMap.put("mission_id", String.format("%d", mid));
			String InXmlString = RetryTalkToSyncServer(aMap);

			HashMap<String, String> results = new HashMap<String, String>();
			parseAnswerXml(InXmlString, results);
			// The caller's array needs at least one slot. It is written only after a reply parses.
			increase_point[0] = Integer.parseInt(results.get("increase_point"));
			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
			return false;
		}
	}

	//在进行中和已完成的课程里按id查找
	public QuestManager findQuestById(int quest_id){
		// Searches quests before completedQuests and returns the first id match, skipping null
		// entries.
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
			// The auth key is sent only for exam pages and only when one is given.
			if("exam".equals(psType) && authorKey != null) {//考试相关：
				aMap.put("auth_key", authorKey);
			}
			if (!TextUtils.isEmpty(quizDetail))
				aMap.put("quiz_data", FileDownloader.encode(quizDetail));
			String InXmlString = RetryTalkToSyncServer(aMap);

			// A stat other than "succ" becomes a SyncException carrying the server's msg and
			// numeric code. That way it goes through handleError like a transport failure.
			JSONObject jsonObject = new JSONObject(InXmlString);
			String stat = jsonObject.getString("stat");
			if (! stat.equals("succ") ) {
				String msg = jsonObject.getString("msg");
				String code = jsonObject.getString("code");
				SyncManager.SyncException e = new SyncManager.SyncException(msg, Integer.parseInt(code));
				throw e;
			}

			// The quest progress, level and currentPoint are refreshed only for a positive grade
			// on a real quest id. A zero grade leaves them unchanged.
			if (answer_grade_point > 0 && q.getCurrentQuestId() > 0) {
				q.setProgressCount(jsonObject.getInt("quest_gain_point"));
				int total_point = jsonObject.getInt("reward_point");
				int user_point = jsonObject.getInt("user_point");
				level = total_point;
				currentPoint = user_point;
			}

			if (jsonObject.has("user_answer_stat"))
				feedback.add(jsonObject.getString("user_answer_stat"));

			// optJSONObject stores null when quiz_id_list is not an object.
			if (ocrResult != null && jsonObject.has("quiz_id_list"))
				ocrResult.set(jsonObject.optJSONObject("quiz_id_list"));

			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.showError("Error JSON", 33);
			e.printStackTrace();
		}

		return false;
	}
	public boolean isStepUnlocked(int step) {
		// A step already recorded never reports as unlocked again.
		if (isRecorded(step))
			return false;
		boolean unlocked = false;
		int total = PracticeHolder.session.items.size();
		int learnedCount = PracticeHolder.session.getLearnedCount();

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
				// Steps ending in 0 need one learned item. Steps ending in 1 to 4 need
				// scaleValue(k, 4, total) items, a threshold that rises with k.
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
				// Steps 500 and 501 depend on the point total, not on learned items.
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
				// && binds tighter than ||, so this reads as isSameDay(2006) && (isSameDay(2009)
				// || isSameDay(2010)). Steps 2007 and 2008 follow the same rule.
				unlocked = isSameDay(2006) && isSameDay(2009) || isSameDay(2006) && isSameDay(2010);
				break;
			case 2007:
				unlocked = isSameDay(2007) && isSameDay(2009) || isSameDay(2007) && isSameDay(2010);
				break;
			case 2008:
				unlocked = isSameDay(2008) && isSameDay(2009) || isSameDay(2008) && isSameDay(2010);
				break;
			// Any unlisted step stays locked.
			default:
				break;
		}

		return unlocked;
	}
	public CourseUnit getUnitById(Integer uid) {
		return itemsById.get(uid);
	}
	public boolean readClassInfoAndStep(int preset_class_id, int preset_class_step, QuestManager q) {
		//读取课程信息和小节内容
		if (isNeedLogin() && !offlineLogin())
			return false;
		// Loads the class info and the current step's schedule into q, then caches each one
		// locally only if q accepted it.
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
			String class_info = jsonObject.getString("class_info");
			String schedule = jsonObject.getString("preset_class_step_detail");
			//读到内存
			if (q.loadPresetClass(class_info)) {
				//然后更改本地
				AppPreferences.setClassInfo(q.getCurrentQuestId(), class_info);
			}
			// org.json turns a JSON null into the string "null", so this check skips steps without
			// content.
			if(!schedule.equals("null")) {//该小节有内容，才进行加载
				// Loads into q's current step, not into preset_class_step.
				if(q.loadDayFromJson(q.getCurrentStep(),schedule)) {
					AppPreferences.setPresetClassStep(q.getCurrentQuestId(), q.getCurrentStep(), q.getPresetVersion(), schedule);
				}
			}
			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.showError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}
	public boolean loadVoiceSupport(Map<String, Object> results) {
		try {
			JSONObject requestObj = new JSONObject();

			requestObj.put("sub_cmd", "service");

			// No login check here. The reply must contain double_voice_support, or a JSONException
			// is thrown.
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
			NetworkUtils.showError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}
	public CourseUnit findUnitById(Integer lessonCode) {
		if (allQuests == null || allQuests.isEmpty())
			return null;

		for (CourseUnit u : allQuests) {
			if (u == null)
				continue;

			// equals compares values, so boxed ids outside the small Integer cache still match. A
			// null lessonCode never matches.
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

			String schedule = jsonObject.getString("preset_class_step_detail");
			if(!schedule.equals("null")) {//该小节有内容，才进行加载
				// As in readClassInfoAndStep, the schedule goes into q's current step whatever
				// step was requested.
				if(q.loadDayFromJson(q.getCurrentStep(),schedule)) {
					AppPreferences.setPresetClassStep(q.getCurrentQuestId(), q.getCurrentStep(), q.getPresetVersion(), schedule);
				}
			}
			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.showError("Error JSON", 33);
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

			// The local item changes only if the server echoes question_info. A missing update
			// time becomes "".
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
			NetworkUtils.showError("Error JSON", 33);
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
			// Returns true with items unchanged when the question is absent or null.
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
			NetworkUtils.showError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Saves the step under preset_class_step without loading it into q. Other steps can be cached
	 * ahead this way.
	 */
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
			if(!schedule.equals("null")) {//该小节有内容，才进行保存
				AppPreferences.setPresetClassStep(q.getCurrentQuestId(), preset_class_step, q.getPresetVersion(), schedule);
			}
		} catch (SyncManager.SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.showError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public void handleQuestionResult(int id, String imgUrl) {//完成之后要做的事情
		// Recording happens before the tier handling, so a repeated result is ignored.
		if (isRecorded(id))//已经存过就忽略
			return;
		recordUnlockedId(id);
		int type = getPointTier(id);
		switch (type) {//不同类型不同处理操作
			case 2:
				// Integer.valueOf makes this remove(Object), deleting the id value instead of the
				// element at index id.
				activeIds.remove(Integer.valueOf(id));
				saveCurrentDate();
				break;
			case 3:
				chooseUnusedId(imgUrl);
				// Other tiers are only recorded.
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
			// Both URL arrays must be present, or the call fails as a JSON error. The lists are
			// appended to, not cleared.
			JSONArray jsonArray = jsonObject.getJSONArray("put_img_urls");
			for (int i = 0; i < jsonArray.length(); ++i) {
				puttingImgUrls.add(jsonArray.getString(i));
			}

			jsonArray = jsonObject.getJSONArray("put_mp3_urls");
			for (int i = 0; i < jsonArray.length(); ++i) {
				puttingMp3Urls.add(jsonArray.getString(i));
			}

			// The caller gets the whole response re-serialized, and only on success.
			inXmlData[0] = jsonObject.toString();
		} catch (SyncManager.SyncException e) {
			handleError(e);
			return false;
		} catch (JSONException e) {
			NetworkUtils.showError("Error JSON", 33);
			e.printStackTrace();
			return false;
		}
		return true;
	}
protected ArrayList<CourseUnit> allQuests;
	protected ArrayList<QuestManager> quests;
	public void buildQuestList(String group_name) {//group_name为空时默认到日语五十音
		// Cleared first, so a group with no units leaves pendingQuests empty.
		pendingQuests.clear();
		if (TextUtils.isEmpty(group_name)) {
			group_name = "日语五十音";
		}

		ArrayList<CourseUnit> sorted_quests = new ArrayList<>();//该分组的课程
		for (int i=0; i<allQuests.size(); ++i) {
			CourseUnit u = allQuests.get(i);
			// The group is matched against lessonName by exact string equality.
			if (u != null && u.lessonName.equals(group_name))
				sorted_quests.add(u);
		}
		if(sorted_quests.size() > 0)//有就进行过滤
			filterMatchedItems(sorted_quests);
		return;
	}
	public int firstQueuedId() {
		// 0 means nothing is queued.
		if (pendingFlags.size() > 0) {
			return pendingFlags.get(0);
		} else {
			return 0;
		}
	}
	private ArrayList<Integer> pendingFlags = new ArrayList<>();
	private ArrayList<Integer> activeIds = new ArrayList<>();
	public boolean reportScenePurchase(String sceneName, int goodType, int goodId, boolean isVolt, List<String> data) {
		if (isNeedLogin() && !offlineLogin())
			return false;
		try {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("cmd", "report_scene_purchase");
			aMap.put("scene_key", sceneName);
			// goodType is sent in the quest_id field.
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
			// data gets at most one entry and stays empty when scene_info is absent or null.
			if(jsonObject.has("scene_info") && !jsonObject.isNull("scene_info") ) {
				data.add(jsonObject.getString("scene_info"));
			}
			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.showError("Error JSON", 33);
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
			// Only keys present in the reply are put. Numeric values are stored as decimal
			// strings.
			if(jsonObject.has("card_alias")) {
				cardInfo.put("card_alias", jsonObject.getString("card_alias"));
			}
			if(jsonObject.has("card_data")) {
				cardInfo.put("card_data", jsonObject.getString("card_data"));
			}
			if(jsonObject.has("valid_days")) {
				cardInfo.put("valid_days", String.valueOf(jsonObject.getInt("valid_days")));
			}
			if(jsonObject.has("card_type")) {
				cardInfo.put("card_type", String.valueOf(jsonObject.getInt("card_type")));
			}
			return true;
		} catch (SyncManager.SyncException e) {
			handleError(e);
		} catch (JSONException e) {
			NetworkUtils.showError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}
	}
