/*
 * Records learning and usage analytics for the app in three ways: writes handwriting stroke logs
 * to two cache files and uploads them, sends user details as one blocking JSON POST, and keeps
 * per-instance and preference-backed counters and deduplicated "reach" events. Static helpers
 * handle the stroke files: buildStrokeData serialises a character, logStrokes and logWrongStroke
 * pass that text to writeStrokeLine, and the two upload methods post the file and delete it when
 * the server replies "succ". The instance methods share the started, reportingEnabled and
 * first-event flags, the start and end times, and the static channel. trackNewUserEvent does
 * nothing until markStarted is called, and trackFirstEvent does nothing until
 * setReportingEnabled(true). Call initChannel before reportUserInfo so the payload carries the
 * saved channel.
 */
package com.bradedex.xz_cidao.tool;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.xz_cidao.CiDaoApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import cz.msebera.android.httpclient.Header;
import org.json.JSONObject;

import analytics.CharacterRecognizerHolder;
import util.PrefsUtil;

public class AnalyticsReporter {
	/**
	 * Gates only trackFirstEvent; it starts false, so first-time events are ignored until
	 * setReportingEnabled(true) is called.
	 */
	private boolean reportingEnabled = false;
	/**
	 * Gates only trackNewUserEvent. markStarted sets it, and nothing in this class sets it back to
	 * false.
	 */
	protected boolean started = false;
	/**
	 * Static, so initChannel on any instance changes the value every caller sees; reportUserInfo
	 * sends it as the "channel" field, and it keeps this default until initChannel runs.
	 */
	public static String channel = "YingYongBao";

	/**
	 * Event-name strings that the switch statements below match by value. Within one switch, two
	 * constants with equal strings would be duplicate case labels and would not compile, and
	 * several of these strings also become preference hint keys.
	 */
	public static final String STAT_REACH = "stat_reach";
	public static final String ELEM_CHECK = "elem_check";
	public static final String LEARN = "learn";
	public static final String QUESTION_PAGE = "question_page";
	public static final String CHALLENGE = "challenge";
	public static final String CHALLENGE_LIST = "challenge_list";
	public static final String LESSON_REACH_CHECK = "lesson_reach_check";
	public static final String QUEST_LINK = "quest_link";
	public static final String KANA_READ = "kana_read";
	public static final String QUESTION_VIDEO_LEARN = "question_video_learn";
	public static final String QUESTION_GAIN_VIDEO = "question_gain_video";
	public static final String WORD_PLAY = "word_play";
	public static final String WEB_SURVEY = "web_survey";
	public static final String INFO_VIEW = "info_view";
	public static final String TALK_ROOM = "talk_room";
	public static final String MATCH_TALK_ROOM = "match_talk_room";
	public static final String QUEST_DAY_REACH = "quest_day_reach";
	public static final String LESSON_FOLLOW_WRITING = "lesson_follow_writing";
	public static final String LESSON_LISTEN_WRITING = "lesson_listen_writing";
	public static final String EARLY_FINISH_TODAY = "early_finish_today";
	public static final String NORMAL_FINISH_TODAY = "normal_finish_today";
	public static final String MOVE_TO_NEXT = "move_to_next";
	public static final String FREE_SPEED_UP = "free_speed_up";
	public static final String POSTPONE_DEADLINE = "postpone_deadline";
	public static final String REVIVE_QUEST = "revive_quest";
	public static final String VIDEO_VIEW = "video_view";
	public static final String VIDEO_LIST_LEARN = "video_list_learn";
	public static final String SALE_VIDEO_LIST_LEARN = "sale_video_list_learn";
	public static final String VIDEO_LIST_QUESTION_LEARN = "video_list_question_learn";
	public static final String DO_QUEST_ACTION = "do_quest_action";
	public static final String TRANSLATE_CHALLENGE = "translate_challenge";

	public static final String TAP = "tap";
	public static final String POP_SHARE = "pop_share";
	public static final String STAR_REACH = "star_reach";

	public static final String Z4_NEWUSER_REACH_LESSON = "z4_newuser_reach_lesson";
	public static final String Z4_NEWUSER_REACH_LEARN = "z4_newuser_reach_learn";
	public static final String Z4_NEWUSER_REACH_SCENE = "z4_newuser_reach_scene";
	public static final String Z4_NEWUSER_REGISTER_SUCC = "z4_newuser_register_succ";

	public static final String Z1_CLICK_LEARN = "z1_click_learn";
	public static final String Z1_LEARN_START = "z1_learn_start";
	public static final String Z1_LEARN_FINISH = "z1_learn_finish";
	public static final String Z1_LEARN_ABORT = "z1_learn_abort";
	public static final String Z1_CLICK_TEST = "z1_click_test";
	public static final String Z1_CHALLENGE_START = "z1_challenge_start";
	public static final String Z1_CHALLENGE_FINISH = "z1_challenge_finish";
	public static final String Z1_CHALLENGE_ABORT = "z1_challenge_abort";
	public static final String Z1_CHALLENGE_FAIL = "z1_challenge_fail";

	public static final String Z1_LEARN_FINISH_TIME_COST = "z1_learn_finish_time_cost";
	public static final String Z1_LEARN_ABORT_TIME_COST = "z1_learn_abort_time_cost";
	public static final String Z1_CHALLENGE_FINISH_TIME_COST = "z1_challenge_finish_time_cost";
	public static final String Z1_CHALLENGE_ABORT_TIME_COST = "z1_challenge_abort_time_cost";
	public static final String Z1_CHALLENGE_FAIL_TIME_COST = "z1_challenge_fail_time_cost";
	public static final String Z1_CHALLENGE_FINISH_HEART_NUMBER = "z1_challenge_finish_heart_number";
	public static final String Z1_CHALLENGE_ABORT_HEART_NUMBER = "z1_challenge_abort_heart_number";
	public static final String Z1_CHALLENGE_FAIL_HEART_NUMBER = "z1_challenge_fail_heart_number";
	public static final String Z1_CHALLENGE_ABORT_PASSED_PERCENTAGE = "z1_challenge_abort_passed_percentage";
	public static final String Z1_LEARN_ABORT_WORDS_PERCENTAGE = "z1_learn_abort_words_percentage";
	public static final String Z1_CHALLENGE_FAIL_PASSED_PERCENTAGE = "z1_challenge_fail_passed_percentage";

	public static final String ZTK_VIDEO_NEXT_FULLSCREEN = "ztk_video_next_fullscreen";
	public static final String ZTK_VIDEO_NEXT_VIDEOLEARN = "ztk_video_next_videolearn";
	public static final String ZTK_VIDEO_REPLAY_FULLSCREEN = "ztk_video_replay_fullscreen";
	public static final String ZTK_VIDEO_REPLAY_VIDEOLEARN = "ztk_video_replay_videolearn";
	public static final String ZTK_VIDEO_POPURCHASE_FULLSCREEN = "ztk_video_popurchase_fullscreen";
	public static final String ZTK_VIDEO_POPURCHASE_VIDEOLARN = "ztk_video_popurchase_videolarn";
	public static final String ZTK_SHOW_VIDEO_LIST_FULLSCREEN = "ztk_show_video_list_fullscreen";
	public static final String ZTK_VIDEO_LEARN_ASK = "ztk_video_learn_ask";
	public static final String ZTK_QUESTION_VIDEO_LEARN_DETAIL = "ztk_question_video_learn_detail";
	public static final String ZTK_KANA_WRITING = "ztk_kana_writing";
	public static final String ZTK_SALE_LOG = "ztk_sale_log";
	public static final String ZTK_CHALLENGE_FINISH = "ztk_challenge_finish";
	public static final String ZTK_LEARN_FINISH = "ztk_learn_finish";

	public static final String ZTK_SET_GLOBAL_BOOKNAME = "ztk_set_global_bookname";
	public static final String ZTK_MISSION_CENTER_DETAIL = "ztk_mission_center_detail";
	public static final String ZTK_MISSION_CENTER_CLICK = "ztk_mission_center_click";
	public static final String ZTK_MISSION_LIST = "ztk_mission_list";
	public static final String ZTK_MISSION_CENTER_SHARE = "ztk_mission_center_share";
	public static final String ZTK_USAGE_STATICS = "ztk_usage_statics";
	public static final String ZTK_BASEMENT_TOGGLE = "ztk_basement_toggle";
	public static final String ZTK_PICK_WORD_CHOICE = "ztk_pick_word_choice";
	public static final String ZTK_BASEMENT_CHALLENGE_SETTING = "ztk_basement_challenge_setting";
	public static final String ZTK_BASEMENT_CHALLENGE = "ztk_basement_challenge";
	public static final String ZTK_BASEMENT_LEARN = "ztk_basement_learn";
	public static final String ZTK_ALARM_CLICK = "ztk_alarm_click";
	public static final String ZTK_START_GUIDE = "ztk_start_guide";
	public static final String ZTK_MAIN_COUNT = "ztk_main_count";

	public static final String ZTK_FIFTY_FRESH_USER = "ztk_fifty_fresh_user";
	public static final String ZTK_FIFTY_FRESH_USER_APPLY = "ztk_fifty_fresh_user_apply";
	public static final String ZTK_FIFTY_ROUGH_USER = "ztk_fifty_rough_user";
	public static final String ZTK_PRIMARY_DJ1_USER = "ztk_primary_dj1_user";
	public static final String ZTK_FIFTY_ROUGH_USER_APPLY = "ztk_fifty_rough_user_apply";
	public static final String ZTK_PRIMARY_XB1_USER = "ztk_primary_xb1_user";
	public static final String ZTK_PRIMARY_BRZJ1_USER = "ztk_primary_brzj1_user";
	public static final String ZTK_PRIMARY_BRZJ2_USER = "ztk_primary_brzj2_user";
	public static final String ZTK_PRIMARY_BRCJ1_USER = "ztk_primary_brcj1_user";

	//z2
	public static final String Z2_CHALLENGE_START_LESSON_DISTRIBUTE = "z2_challenge_start_lesson_distribute";
	public static final String Z2_CHALLENGE_ABORT_NO_HEART = "z2_challenge_abort_no_heart";
	public static final String Z2_CHALLENGE_FINISH_LESSON_DISTRIBUTE = "z2_challenge_finish_lesson_distribute";
	public static final String Z2_CHALLENGE_ABORT_LESSON_DISTRIBUTE = "z2_challenge_abort_lesson_distribute";
	public static final String Z2_CHALLENGE_FAIL_LESSON_DISTRIBUTE = "z2_challenge_fail_lesson_distribute";
	public static final String Z2_CHALLENGE_FINISH_SHARE_LESSON_DISTRIBUTE = "z2_challenge_finish_share_lesson_distribute";
	public static final String Z2_CHALLENGE_FAIL_SHARE_LESSON_DISTRIBUTE = "z2_challenge_fail_share_lesson_distribute";
	public static final String Z2_CHALLENGE_ABORT_HAS_HEART_QTYPE = "z2_challenge_abort_has_heart_qtype";
	public static final String Z2_CHALLENGE_ABORT_NO_HEART_QTYPE = "z2_challenge_abort_no_heart_qtype";

	//z3
	public static final String Z3_USE_MAIN_OPEN_ALARM = "z3_use_main_open_alarm";
	public static final String Z3_USE_MAIN_CLOSE_ALARM = "z3_use_main_close_alarm";
	public static final String Z3_USE_GET_NOTIFICATION = "z3_use_get_notification";
	public static final String Z3_USE_POP_NOTIFICATION = "z3_use_pop_notification";
	public static final String Z3_USE_GET_HEART_INCREASE = "z3_use_get_heart_increase";
	public static final String Z3_USE_POP_HEART_QUEST = "z3_use_pop_heart_quest";

	//z5
	public static final String Z5_REACH_VIDEO_OVERVIEW = "z5_reach_video_overview";
	public static final String Z5_REACH_VIDEO_LEARN = "z5_reach_video_learn";
	public static final String Z5_REACH_VIDEO_FULLSCREEN = "z5_reach_video_fullscreen";
	public static final String Z5_REACH_VIDEO_POP_PURCHASE = "z5_reach_video_pop_purchase";
	public static final String Z5_REACH_VIDEO_START_PURCHASE = "z5_reach_video_start_purchase";
	public static final String Z5_REACH_VIDEO_SUCC_PURCHASE = "z5_reach_video_succ_purchase";
	public static final String Z5_REACH_PARTNER_LESSON_LIST = "z5_reach_partner_lesson_list";
	public static final String Z5_REACH_PARTNER_LESSON_VIEW = "z5_reach_partner_lesson_view";
	public static final String Z5_REACH_PARTNER_FULLSCREEN = "z5_reach_partner_fullscreen";
	public static final String Z5_REACH_PARTNER_POP_PURCHASE = "z5_reach_partner_pop_purchase";
	public static final String Z5_REACH_PARTNER_START_PURCHASE = "z5_reach_partner_start_purchase";
	public static final String Z5_REACH_PARTNER_SUCC_PURCHASE = "z5_reach_partner_succ_purchase";

	//z6
	public static final String Z6_REACH_PUSH_REGISTER_INTRO = "z6_reach_push_register_intro";
	public static final String Z6_REACH_PUSH_TRIGGER_BUTTON = "z6_reach_push_trigger_button";
	public static final String Z6_REACH_PUSH_OPENCARD = "z6_reach_push_opencard";
	public static final String Z6_REACH_QUEST_SHARE = "z6_reach_quest_share";
	public static final String Z6_REACH_QUEST_SHARE_SESSION = "z6_reach_quest_share_session";
	public static final String Z6_LOGIN_SYNC_SUCC_TIME_COST = "z6_login_sync_succ_time_cost";
	public static final String Z6_LOGIN_DIRECT_SUCC_TIME_COST = "z6_login_direct_succ_time_cost";

	//v1
	public static final String V1_FIFTY_QUEST = "v1_fifty_quest";
	public static final String V1_SELF_PICK = "v1_self_pick";
	public static final String V1_CHOICE_ROUTE = "v1_choice_route";
	public static final String V1_COLLECT_INFO = "v1_collect_info";
	public static final String V1_HELP_PICK_ = "v1_help_pick_";
	public static final String V1_BASE = "v1_base";
	public static final String V1_SKIP = "v1_skip";

	//z1_share
	public static final String Z1_SHARE_ENTER_SCENE = "z1_share_enter_scene";
	public static final String Z1_SHARE_POPUP_SHARE_DIALOG = "z1_share_popup_share_dialog";
	public static final String Z1_SHARE_SHARE_WEIBO = "z1_share_share_weibo";
	public static final String Z1_SHARE_SHARE_WECHAT = "z1_share_share_wechat";
	public static final String Z1_SHARE_SHARE_WEIBO_SUCC = "z1_share_share_weibo_succ";
	public static final String Z1_SHARE_SHARE_WECHAT_SUCC = "z1_share_share_wechat_succ";
	//z2_share
	public static final String Z2_FAIL_SHARE_ENTER_SCENE = "z2_fail_share_enter_scene";
	public static final String Z2_FAIL_SHARE_POPUP_SHARE_DIALOG = "z2_fail_share_popup_share_dialog";
	public static final String Z2_FAIL_SHARE_SHARE_WEIBO = "z2_fail_share_share_weibo";
	public static final String Z2_FAIL_SHARE_SHARE_WECHAT = "z2_fail_share_share_wechat";
	public static final String Z2_FAIL_SHARE_SHARE_WEIBO_SUCC = "z2_fail_share_share_weibo_succ";
	public static final String Z2_FAIL_SHARE_SHARE_WECHAT_SUCC = "z2_fail_share_share_wechat_succ";

	public static final String Z1_FIRST_OPEN = "z1_first_open";
	public static final String Z1_FIRST_LOGIN = "z1_first_login";
	public static final String Z1_FIRST_PICK_SCENE = "z1_first_pick_scene";
	public static final String Z1_FIRST_PICK_LESSON = "z1_first_pick_lesson";
	public static final String Z1_FIRST_LEARN = "z1_first_learn";
	public static final String Z3_REACH_OPEN = "z3_reach_open";
	public static final String Z3_REACH_LOGIN = "z3_reach_login";
	public static final String Z3_REACH_PICK_SCENE = "z3_reach_pick_scene";
	public static final String Z3_REACH_PICK_LESSON = "z3_reach_pick_lesson";
	public static final String Z3_REACH_LEARN = "z3_reach_learn";


	/**
	 * Both hold Unix time in whole seconds, as set by recordStartTime and recordEndTime, so
	 * getElapsedSeconds returns seconds.
	 */
	protected long startTime;
	protected long endTime;
	/**
	 * In-memory flags used by trackFirstEvent; they are not saved, so a new instance starts with
	 * every flag false again.
	 */
	protected boolean firstOpenDone = false;
	protected boolean firstLoginDone = false;
	protected boolean firstPickSceneDone = false;
	protected boolean firstPickLessonDone = false;
	protected boolean firstLearnDone = false;

	/**
	 * The file name is appended directly to AppUtils.getCacheDir() with no separator added here,
	 * so the result depends on that directory string's ending.
	 */
	public static String getStrokeFilePath() {
		return AppUtils.getCacheDir() + "stroke.txt";
	}
	public static String getWrongStrokeFilePath() {
		return AppUtils.getCacheDir() + "wrong-stroke.txt";
	}

	/**
	 * uploadRight picks the stroke file (true) or the wrong-stroke file (false). The method
	 * returns quietly when that file is missing or there is no network, so a later call can retry
	 * with the same file.
	 */
	public static void uploadStrokeLogs(String userId, boolean uploadRight) {
		String path;
		if (uploadRight) {
			path = getStrokeFilePath();
		} else {
			path = getWrongStrokeFilePath();
		}
		File strokeFile = new File(path);
		if (!strokeFile.exists()) {
			return;
		}
		if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
			return;
		}
		// The version code is sent as its decimal text, e.g. 42 becomes "42".
		String versionCode = String.format("%d", AppPreferences.getAppVersionCode());
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		try {
			params.put("version_code", versionCode);
			// The file is attached to the multipart request as the "logfile" part, next to the
			// version and user fields.
			params.put("logfile", strokeFile);
			params.put("user_id", userId);
		} catch (FileNotFoundException e) {
		}
		// Copied into a final local so the anonymous handler below can read it after this method
		// has returned.
		final String filePath = path;
		// The post is asynchronous, so this method returns before the server answers, and the
		// result only shows up in the handler.
		client.post(AppPreferences.toHostUrl("http://203.0.113.10/zzsync/getlog/stroke_upload.php"), params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Only a body exactly equal to "succ" deletes the local file and shows the toast.
				// Any other body, or a failure, keeps the file so its lines can be sent again.
				if (new String(responseBody).equals("succ")) {
					DialogUtils.deleteFile(filePath);
					AppUtils.showLongToast("数据已收到");
				}
			}

			// Failures are ignored, and the log file stays on disk.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
			                            Throwable error) {}
		});
	}

	/**
	 * Always uploads the wrong-stroke file and adds the target character as "target_kana"; the
	 * same early returns as uploadStrokeLogs apply when the file is missing or the network is
	 * down.
	 */
	public static void uploadWrongKanaStrokes(String userId, String kana) {
		final String filePath = getWrongStrokeFilePath();
		File strokeFile = new File(filePath);
		if (!strokeFile.exists()) {
			return;
		}
		if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
			return;
		}
		final String target_kana = kana;
		String versionCode = String.format("%d", AppPreferences.getAppVersionCode());
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		try {
			params.put("version_code", versionCode);
			params.put("target_kana", target_kana);
			params.put("logfile", strokeFile);
			params.put("user_id", userId);
		} catch (FileNotFoundException e) {
		}
		client.post(AppPreferences.toHostUrl("http://203.0.113.10/zzsync/getlog/stroke_upload.php"), params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (new String(responseBody).equals("succ")) {
					DialogUtils.deleteFile(filePath);
					// When kana is "X" the file is still deleted on success, but no toast is
					// shown.
					if (!target_kana.equals("X")) {
						AppUtils.showLongToast("数据已收到");
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
			                            Throwable error) {}
		});
	}

	/**
	 * Blocks the calling thread for the whole request and returns true only for HTTP 200 with a
	 * JSON body whose "stat" is "succ". Any exception is caught and turned into false: I/O errors,
	 * a body that is not JSON, or a missing "stat" key (getString throws).
	 */
	public static boolean reportUserInfo(String user_id,String user_name,String user_phone) {
		// Locale and time zone are read from the device defaults at call time, so they follow the
		// user's current settings.
		String ui_language = Locale.getDefault().getLanguage();
		String local_country = Locale.getDefault().getCountry();
		String local_time_zone = TimeZone.getDefault().getID();
		String mkey = AppPreferences.getIdentifyMkey();
		JSONObject jUser = new JSONObject();
		try {
			jUser.put("cmd", "collect_user");
			jUser.put("user_id", user_id);
			jUser.put("mkey", mkey);
			jUser.put("version", AppPreferences.getAppVersionName());
			jUser.put("version_code", AppPreferences.getAppVersionCode());
			jUser.put("channel", channel);
			jUser.put("local_country", local_country);
			jUser.put("local_time_zone", local_time_zone);
			jUser.put("ui_language", ui_language);
			// Name and phone are passed through FileDownloader.encode before they go into the
			// JSON; the raw values are not sent.
			jUser.put("user_name", FileDownloader.encode(user_name));
			jUser.put("user_phone", FileDownloader.encode(user_phone));

			HttpURLConnection con = (HttpURLConnection) new URL(AppPreferences.toHostUrl("http://203.0.113.10/zzsync/zuizui/hanzi_stat.php"))
					.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			// setDoOutput(true) must come before getOutputStream, or the connection cannot send a
			// request body.
			con.setDoOutput(true);

			try (OutputStream os = con.getOutputStream()) {
				// The JSON is encoded as UTF-8 to match the Content-Type header set above.
				byte[] input = jUser.toString().getBytes("utf-8");
				os.write(input, 0, input.length);
			}
			int responseCode = con.getResponseCode();
			// A non-200 status returns false without reading the body, after closing the
			// connection.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				System.out.println("Error: " + responseCode);
				con.disconnect();
				return false;
			} else {
				// 读取响应
				StringBuilder response = new StringBuilder();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"))) {
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						// Each line is trimmed and appended without a newline, so a body spread
						// over several lines is joined into one string before it is parsed as
						// JSON.
						response.append(inputLine.trim());
					}
				} finally {
					con.disconnect();
				}

				AppUtils.logDebug("Response: " + response.toString());

				String result = response.toString();

				// An empty body counts as failure. Example: {"stat":"succ"} gives true, and
				// {"stat":"fail"} gives false.
				if (result.isEmpty()) {
					return false;
				} else {
					String reportStat = new JSONObject(result).getString("stat");
					if (reportStat.equals("succ")) {
						return true;
					} else {
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** A word's result (AiDialogFragment's WordResultEvent), written to the debug log. */
	public static void report(String word, int result, int id) {
		AppUtils.logDebug(String.format("word_result %s %d %d", word, result, id));
	}

	/**
	 * Writes only failed attempts. When isRight is true the method returns at once, so
	 * writeStrokeLine always gets false here and overwrites the wrong-stroke file.
	 */
	public static void logWrongStroke(String value,
	                                  ArrayList<ArrayList<int[]>> pointsClicked, boolean isRight) {
		if (isRight) {
			return;
		}
		// Checked again inside buildStrokeData; returning here skips that call when there are no
		// strokes.
		if (pointsClicked == null || pointsClicked.size() == 0) {
			return;
		}
		String strokeData = buildStrokeData(value, pointsClicked);
		if (TextUtils.isEmpty(strokeData)) {
			return;
		}
		writeStrokeLine(strokeData, isRight);
	}

	/**
	 * Puts a two-letter prefix in front of the stroke text. With isPass true and isFirstTry false
	 * the prefix is "TF|". The line goes to the wrong-stroke file, because false is passed to
	 * writeStrokeLine.
	 */
	public static void logStrokes(String value,
	                              ArrayList<ArrayList<int[]>> pointsClicked,
	                              boolean isPass, boolean isFirstTry) {
		if (pointsClicked == null || pointsClicked.size() == 0) {
			return;
		}
		String strokeData = buildStrokeData(value, pointsClicked);
		if (TextUtils.isEmpty(strokeData)) {
			return;
		}
		String logPrefix = String.format("%s%s|", isPass ? "T" : "F",
				isFirstTry ? "T" : "F");
		writeStrokeLine(logPrefix + strokeData, false);
	}

	/**
	 * Returns false when opening or writing the file throws an IOException, and true otherwise;
	 * neither log caller checks the result.
	 */
	private static boolean writeStrokeLine(String strokeData, boolean isRight) {
		File strokeFile;
		try {
			if (isRight) {
				strokeFile = new File(getStrokeFilePath());
			} else {
				strokeFile = new File(getWrongStrokeFilePath());
			}
			// The stroke log is appended to, the wrong-stroke log is overwritten
			FileWriter logWriter = new FileWriter(strokeFile, isRight);
			// A new formatter is built on every call, so no SimpleDateFormat instance is shared
			// between threads.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			int app_version_code = AppPreferences.getAppVersionCode();
			// Line layout is timestamp, ": ", version code, a tab, then the stroke text. Example
			// with version 42: "<timestamp>: 42\tTF|(character ...)".
			String logLine = String.format("%s: %d\t%s\n",
					df.format(new Date()), app_version_code, strokeData);
			logWriter.write(logLine);
			logWriter.flush();
			// Closed only on the normal path; if write throws, the catch below runs without
			// closing the writer.
			logWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Describes the character and its strokes with the canvas size;
	 * null when the value is empty or any stroke has no points.
	 */
	public static String buildStrokeData(String value, ArrayList<ArrayList<int[]>> pointsClicked) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		if (pointsClicked == null || pointsClicked.size() == 0) {
			return null;
		}
		// One stroke with no points rejects the whole character, so no partial strokes are
		// written.
		for (int i = 0; i < pointsClicked.size(); i++) {
			if (pointsClicked.get(i).size() == 0) {
				return null;
			}
		}
		StringBuilder builder = new StringBuilder();
		// Canvas width and height come from CharacterRecognizerHolder at call time, so the stored
		// points can be read against the size they were drawn on.
		builder.append("(character (value " + value + ") (width " + CharacterRecognizerHolder.getWidth() + ") (height "
				+ CharacterRecognizerHolder.getHeight() + ") (strokes ");
		for (int i = 0; i < pointsClicked.size(); i++) {
			builder.append("{");
			for (int j = 0; j < pointsClicked.get(i).size(); j++) {
				int[] point = pointsClicked.get(i).get(j);
				// Example: value "a" with strokes [[(1,2),(3,4)],[(5,6)]] gives (character (value
				// a) (width W) (height H) (strokes {"1,2", "3,4", }{"5,6", })). Each point ends
				// with ", ", including the last one before "}".
				builder.append("\"" + point[0] + "," + point[1] + "\", ");
			}
			builder.append("}");
		}
		return builder.append("))").toString();
	}

	public void initChannel(Context context) {
		// Overwrites the static channel from preferences; if nothing is saved there, it falls back
		// to the same default the field starts with.
		channel = readChannel(context);
	}

	/**
	 * Example: ("z5_reach_video_learn", "3") gives "z5_reach_video_learn-3". A null or empty
	 * subKey returns key alone, so unlabeled events share one hint.
	 */
	private String joinKey(String key, String subKey) {
		return TextUtils.isEmpty(subKey) ? key : key + "-" + subKey;
	}

	public boolean isReportingEnabled() {
		return reportingEnabled;
	}

	public boolean isStarted() {
		return started;
	}

	public void setReportingEnabled(boolean enabled) {
		this.reportingEnabled = enabled;
	}

	public void markStarted() {
		started = true;
	}

	public String readChannel(Context context) {
		return PrefsUtil.getString(context, "zuizui-channel", "YingYongBao");
	}

	/**
	 * Sends a reach stat at most once for each event and label pair, because the preference hint
	 * for the joined key stays set. A new label for the same event sends again, and the stat
	 * always carries the bare event name, not the label.
	 */
	public void trackNewUserEvent(String eventName, String label) {
		if (!started) {
			return;
		}
		Context context = CiDaoApplication.getAppContext();
		switch (eventName) {
		case Z4_NEWUSER_REACH_LESSON:
		case Z4_NEWUSER_REACH_LEARN:
		case Z4_NEWUSER_REACH_SCENE:
		case Z4_NEWUSER_REGISTER_SUCC: {
			String key = joinKey(eventName, label);
			if (!AppPreferences.hasHint(key)) {
				AppPreferences.setHint(true, key);
				// The bare event name is also marked as seen, so other code can ask whether any
				// label of this event has happened.
				if (!AppPreferences.hasHint(eventName)) {
					AppPreferences.setHint(true, eventName);
				}
				AppUtils.sendReachStat(context, eventName);
			}
			break;
		}
		default:
			break;
		}
	}

	public void trackPageEvent(String pageName) {
		CiDaoApplication.getAppContext();
	}

	/**
	 * Only the listed pages write a debug line of the form q<type>-<large>-<small>-<page>; e.g.
	 * type 2, values 10 and 3, page "learn" give "q2-10-3-learn". Other page names are ignored.
	 */
	public void logQuestEvent(String page, int value_large, int value_small, int type) {
		CiDaoApplication.getAppContext();
		switch (page) {
		case QUEST_DAY_REACH:
		case VIDEO_LIST_QUESTION_LEARN:
		case QUESTION_GAIN_VIDEO:
		case SALE_VIDEO_LIST_LEARN:
		case TALK_ROOM:
		case VIDEO_VIEW:
		case MATCH_TALK_ROOM:
		case LESSON_LISTEN_WRITING:
		case QUESTION_VIDEO_LEARN:
		case POP_SHARE:
		case KANA_READ:
		case LESSON_FOLLOW_WRITING:
		case LESSON_REACH_CHECK:
		case STAT_REACH:
		case VIDEO_LIST_LEARN:
		case POSTPONE_DEADLINE:
		case REVIVE_QUEST:
		case TAP:
		case LEARN:
		case ELEM_CHECK:
		case FREE_SPEED_UP:
		case QUEST_LINK:
		case NORMAL_FINISH_TODAY:
		case MOVE_TO_NEXT:
		case WEB_SURVEY:
		case INFO_VIEW:
		case CHALLENGE:
		case EARLY_FINISH_TODAY:
		case STAR_REACH:
			AppUtils.logDebug(String.format("q%d-%d-%d-%s", type, value_large, value_small, page));
			break;
		default:
			break;
		}
	}

	/**
	 * 分享转发点击统计
	 */
	public void logShareEvent(int questType, int shareType) {
		// Example: questType 3 and shareType 1 log "Share: q3-1".
		AppUtils.logDebug("Share: " + String.format("q%d-%d", questType, shareType));
		CiDaoApplication.getAppContext();
	}

	public void logEventDetail(int questType, int buttonId, String param) {
		CiDaoApplication.getAppContext();
		// Example: questType 3, buttonId 5 and param "abc" give "3-5-abc". A null param is
		// formatted as "null".
		String key = String.format("%d-%d-%s", questType, buttonId, param);
		AppUtils.logDebug(key);
	}

	public void trackDetailedEvent(String page, String label) {
		CiDaoApplication.getAppContext();
	}

	public void recordStartTime() {
		// Unix seconds; recordEndTime must run after this for getElapsedSeconds to be positive.
		startTime = System.currentTimeMillis() / 1000L;
	}

	public void recordEndTime() {
		endTime = System.currentTimeMillis() / 1000L;
	}
	/**
	 * Example: start at 1000 and end at 1075 give 75. If recordEndTime has not run since the last
	 * start, the result uses an old end time or 0, and can be negative.
	 */
	public int getElapsedSeconds() {
		return (int) (endTime - startTime);
	}
	public void saveLaunchTime() {
		// Resets the counter under stat key (8, 0) and stores the current Unix time in seconds,
		// cast to int, under key (6, 0).
		String statLaunchCount = AppPreferences.getStatTypeKey(8, 0);
		AppPreferences.resetStatInteger(statLaunchCount);
		int curInMinutes = (int) (System.currentTimeMillis() / 1000L);
		AppPreferences.setStatInteger(AppPreferences.getStatTypeKey(6, 0), curInMinutes);
	}
	public void onActivityPaused(Activity context) {
	}
	public void onActivityResumed(Activity context) {
	}
	/**
	 * Each counterType maps to its own key through getStatTypeKey(1, counterType), so clearing one
	 * type leaves the others as they are.
	 */
	public void clearCounter(int counterType) {
		String key = AppPreferences.getStatTypeKey(1, counterType);
		AppPreferences.resetStatInteger(key);
	}

	public void clearDailyCounter() {
		String statDailyCount = AppPreferences.getStatTypeKey(2, 0);
		AppPreferences.resetStatInteger(statDailyCount);
	}

	public void resetStatSlot(int slot) {
		String key = AppPreferences.getStatTypeKey(0, slot);
		AppPreferences.resetStatInteger(key);
	}
	/**
	 * Stores nothing when currentDay is 0 or negative, or when the lesson key maps to course id 0.
	 * Otherwise the id, result and day are written together under keys (3, 0), (4, 0) and (5, 0),
	 * so the later values replace all three.
	 */
	public void saveChallengeResult(String lessonKey, int result, int currentDay) {
		if (currentDay <= 0) {
			return;
		}
		int id = AppUtils.getCourseId(lessonKey);
		if (id == 0) {
			return;
		}
		AppPreferences.setStatInteger(AppPreferences.getStatTypeKey(3, 0), id);
		AppPreferences.setStatInteger(AppPreferences.getStatTypeKey(4, 0), result);
		AppPreferences.setStatInteger(AppPreferences.getStatTypeKey(5, 0), currentDay);
	}

	// Each first-time event is noted only once per instance
	public void trackFirstEvent(String eventName) {
		if (!isReportingEnabled()) {
			return;
		}
		CiDaoApplication.getAppContext();
		// A name that matches no case sets no flag and does nothing.
		switch (eventName) {
		case Z1_FIRST_LEARN:
			if (firstLearnDone) {
				return;
			}
			firstLearnDone = true;
			break;
		case Z1_FIRST_LOGIN:
			if (firstLoginDone) {
				return;
			}
			firstLoginDone = true;
			break;
		case Z1_FIRST_PICK_LESSON:
			if (firstPickLessonDone) {
				return;
			}
			firstPickLessonDone = true;
			break;
		case Z1_FIRST_OPEN:
			if (firstOpenDone) {
				return;
			}
			firstOpenDone = true;
			break;
		case Z1_FIRST_PICK_SCENE:
			if (firstPickSceneDone) {
				return;
			}
			firstPickSceneDone = true;
			break;
		default:
			break;
		}
	}

	public void trackSessionEvent(String eventName, String param) {
		CiDaoApplication.getAppContext();
	}
	public void trackLabeledEvent(String what, String extraLabel) {
		CiDaoApplication.getAppContext();
	}
	public void trackWithParams(String eventName, String eventParams) {
		CiDaoApplication.getAppContext();
	}

	public void trackValuedEvent(String eventName, String label) {
		CiDaoApplication.getAppContext();
	}

	public void trackCustomEvent(String eventName, String label) {
	}

	/**
	 * The key joins version and param with no separator, e.g. "v1_skip" and "2" give "v1_skip2";
	 * only the listed V1 names are logged.
	 */
	public void logVersionEvent(String version, String param) {
		String key = version + param;
		CiDaoApplication.getAppContext();
		switch (version) {
			case V1_FIFTY_QUEST:
			case V1_SELF_PICK:
			case V1_CHOICE_ROUTE:
			case V1_COLLECT_INFO:
			case V1_HELP_PICK_:
			case V1_BASE:
			case V1_SKIP:
				AppUtils.logDebug(key);
				break;
			default:
		}
	}

	public void trackAbortPercentage(String eventName, int percentage) {
		CiDaoApplication.getAppContext();
		switch (eventName) {
		case Z1_CHALLENGE_ABORT_PASSED_PERCENTAGE:
		case Z1_CHALLENGE_FAIL_PASSED_PERCENTAGE:
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "passed_percentage");
		}
	}

	public void trackAbortWordsPercentage(int percentage) {
		CiDaoApplication.getAppContext();
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "abort_words_percentage");
	}

	public void trackChallengeTime(String eventName, int timeCost) {
		CiDaoApplication.getAppContext();
		switch (eventName) {
		case Z1_CHALLENGE_FINISH_TIME_COST:
		case Z1_CHALLENGE_ABORT_TIME_COST:
		case Z1_CHALLENGE_FAIL_TIME_COST:
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "challenge_time");
		}
	}

	public void trackLearnTime(String eventName, int timeCost) {
		CiDaoApplication.getAppContext();
		switch (eventName) {
		case Z1_LEARN_FINISH_TIME_COST:
		case Z1_LEARN_ABORT_TIME_COST:
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "learn_time");
		}
	}

	public void trackHeartNumber(String eventName, int heartNumber) {
		CiDaoApplication.getAppContext();
		switch (eventName) {
		case Z1_CHALLENGE_FINISH_HEART_NUMBER:
		case Z1_CHALLENGE_ABORT_HEART_NUMBER:
		case Z1_CHALLENGE_FAIL_HEART_NUMBER:
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "heart_number");
		}
	}

	public void trackLessonDistribute(String eventName, int lesson) {
		CiDaoApplication.getAppContext();
		switch (eventName) {
		case Z2_CHALLENGE_START_LESSON_DISTRIBUTE:
		case Z2_CHALLENGE_ABORT_LESSON_DISTRIBUTE:
		case Z2_CHALLENGE_FAIL_SHARE_LESSON_DISTRIBUTE:
		case Z2_CHALLENGE_FINISH_SHARE_LESSON_DISTRIBUTE:
		case Z2_CHALLENGE_FINISH_LESSON_DISTRIBUTE:
		case Z2_CHALLENGE_FAIL_LESSON_DISTRIBUTE:
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "lesson");
		}
	}

	public void trackHeartAbort(String eventName, int type) {
		CiDaoApplication.getAppContext();
		switch (eventName) {
		case Z2_CHALLENGE_ABORT_HAS_HEART_QTYPE:
		case Z2_CHALLENGE_ABORT_NO_HEART_QTYPE:
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "type");
		}
	}

	public void trackLoginTime(String eventName, int timeCost) {
		CiDaoApplication.getAppContext();
		switch (eventName) {
		case Z6_LOGIN_SYNC_SUCC_TIME_COST:
		case Z6_LOGIN_DIRECT_SUCC_TIME_COST:
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "cost_time");
		}
	}

	/**
	 * Writes the event name to the debug log only when it is one of the listed user-segment names;
	 * any other name is ignored.
	 */
	public void logUserSegment(String eventName) {
		CiDaoApplication.getAppContext();
		switch (eventName) {
		case ZTK_PRIMARY_XB1_USER:
		case ZTK_PRIMARY_BRZJ1_USER:
		case ZTK_PRIMARY_BRZJ2_USER:
		case ZTK_FIFTY_FRESH_USER_APPLY:
		case ZTK_FIFTY_ROUGH_USER:
		case ZTK_PRIMARY_DJ1_USER:
		case ZTK_FIFTY_ROUGH_USER_APPLY:
		case ZTK_FIFTY_FRESH_USER:
		case ZTK_PRIMARY_BRCJ1_USER:
			AppUtils.logDebug(eventName);
			break;
		default:
		}
	}

	/**
	 * Unlike trackNewUserEvent, this runs without the started check and sends the joined key, so
	 * each label arrives at the stat as its own event. The stat goes out only the first time that
	 * key's hint is unset.
	 */
	public void trackReachEvent(String eventName, String label) {
		Context context = CiDaoApplication.getAppContext();
		switch (eventName) {
		case Z5_REACH_VIDEO_OVERVIEW:
		case Z5_REACH_PARTNER_SUCC_PURCHASE:
		case Z5_REACH_VIDEO_SUCC_PURCHASE:
		case Z6_REACH_PUSH_OPENCARD:
		case Z6_REACH_QUEST_SHARE:
		case Z5_REACH_PARTNER_START_PURCHASE:
		case Z6_REACH_PUSH_REGISTER_INTRO:
		case Z6_REACH_PUSH_TRIGGER_BUTTON:
		case Z5_REACH_VIDEO_START_PURCHASE:
		case Z5_REACH_PARTNER_FULLSCREEN:
		case Z5_REACH_VIDEO_LEARN:
		case Z6_REACH_QUEST_SHARE_SESSION:
		case Z5_REACH_PARTNER_POP_PURCHASE:
		case Z5_REACH_PARTNER_LESSON_LIST:
		case Z5_REACH_PARTNER_LESSON_VIEW:
		case Z5_REACH_VIDEO_POP_PURCHASE:
		case Z5_REACH_VIDEO_FULLSCREEN: {
			String key = joinKey(eventName, label);
			if (!AppPreferences.hasHint(key)) {
				AppPreferences.setHint(true, key);
				if (!AppPreferences.hasHint(eventName)) {
					AppPreferences.setHint(true, eventName);
				}
				AppUtils.sendReachStat(context, key);
			}
			break;
		}
		// These events only set their preference hint, once; no stat is sent for them.
		case Z3_REACH_PICK_LESSON:
		case Z3_REACH_PICK_SCENE:
		case Z3_REACH_LEARN:
		case Z3_REACH_LOGIN:
		case Z3_REACH_OPEN:
			if (!AppPreferences.hasHint(eventName)) {
				AppPreferences.setHint(true, eventName);
			}
			break;
		default:
			break;
		}
	}

	public void trackNamedEvent(String eventName) {
		CiDaoApplication.getAppContext();
	}

	public void trackNamedStat(String eventName) {
		CiDaoApplication.getAppContext();
	}

	public void trackExtraEvent(String eventName) {
		CiDaoApplication.getAppContext();
	}

	public void trackSimpleLog(String eventName) {
		CiDaoApplication.getAppContext();
	}

	public void trackScreenEvent(String eventName) {
		CiDaoApplication.getAppContext();
	}
}
