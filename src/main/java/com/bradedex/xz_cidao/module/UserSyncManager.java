/*
 * Manages a user's account against the sync server. It logs in through Login or loginWithPassword,
 * stores the returned account fields and purchased good ids in AppPreferences, and sends point,
 * scene, gift, reward, price and user-info commands. The command methods first call offlineLogin
 * whenever needLogin is set, which replays the stored email and password through
 * loginWithPassword. A SyncException from a command goes to handleError, which sets needLogin
 * again on error code 2. XML answers pass through parseAnswerXml, which may update currentPoint
 * and fills a caller's map, while JSON answers are read in place. Logout uploads the counters
 * gathered by buildStatJson and then zeroes them.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetHashUtil;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.voltmemomobile.tool.misc.HashUtil;
import com.bradedex.xz_cidao.tool.AppConstants;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UserSyncManager extends SyncManager
{
    /**
     * Upper bound for the stored offline points; addPoint clamps to it and reports reaching it.
     */
    public static final int MAX_POINT = 200;
    /**
     * Point amounts per stage or level, read by getRewardByLevel, calcPointDelta and
     * calcPointDeltaAlt.
     */
    public static final int STAGE_POINT_C = 15;
    public static final int STAGE_POINT_D = 0;
    public static final int STAGE_POINT_E = 5;
    public static final int STAGE_POINT_F = 15;
    public static final int STAGE_POINT_G = 5;
    public static final int STAGE_POINT_H = 15;
    public static final int STAGE_POINT_I = 35;
    public static final int STAGE_POINT_J = 30;
    public static final int STAGE_POINT_K = 10;
    public static final int STAGE_POINT_L = 2;
    public static final int STAGE_POINT_M = 10;
    public static final int STAGE_POINT_N = 60;

    /**
     * Counter kinds; AppPreferences.getStatTypeKey combines one with a good id to name a stored
     * stat counter, MODE_0 and MODE_1 being the per-video play and purchase-popup counts.
     */
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_5 = 5;
    public static final int MODE_6 = 6;
    public static final int MODE_7 = 7;
    public static final int MODE_8 = 8;
    /**
     * First video good id in the stats and label lists, where it plays the same role as the bare
     * ids 69, 100 and the rest.
     */
    public static final int VIDEO_GOOD_ID = 9;

    /**
     * Cost reported by the last openScene, openSceneList or increaseHeart answer, exposed through
     * getCostPoint.
     */
    protected int costPoint;
    /**
     * Starts as an empty list and is replaced by a new list on each successful Login, so hasGifts
     * can call size() before any login.
     */
    protected ArrayList<UserGift> gifts;
    /**
     * Null until first needed; hasGoodId and getStage load it from preferences lazily, and
     * saveGoodIds replaces it so later lookups see new purchases.
     */
    protected ArrayList<Integer> goodIds;
    protected String publicWechat;
    protected String purchasedWechat;
    /**
     * Set by parseServerConfig; getPushUrl expects it as two eight-character numbers joined by a
     * hyphen.
     */
    protected String pushOpenPeriod;
    /**
     * Prefix joined with liveCalendarData and classPlanData to form their URLs; it has a value
     * from the constructor on, so it is set before any login.
     */
    protected String pushDataBaseUrl;
    protected String classPlanData;
    protected String liveCalendarData;
    /**
     * Server-side point balance, overwritten by a login answer, by openGift and by several
     * parseAnswerXml branches.
     */
    protected int currentPoint;
    protected String lastMsg;
    /**
     * Starts true so the first command triggers offlineLogin; a successful login clears it and
     * handleError sets it again on error code 2.
     */
    protected boolean needLogin;
    /**
     * When empty, getDisplayName falls back to generateUserKey.
     */
    private String displayName;
    protected int level;
    /**
     * Taken from the positive_show_ad field of a Login answer; loginWithPassword leaves it as it
     * was.
     */
    public boolean positiveShowAd;
    /**
     * A non-empty customName makes getNotebookName return it and getNotebookPath return
     * customPath.
     */
    public String customName;
    public String customPath;



    /**
     * Reads the stored visitor counter and writes back the sum, so a negative count lowers it.
     */
    public void addCounter(int count)
    {
        int counter = AppPreferences.getX0VisitorPoint();
        AppPreferences.setX0VisitorPoint(counter+count);
    }

    public int getSuffixIndex()
    {
        String key = AppPreferences.getUserEmail();
        int index = 0;
        // TextUtils.isEmpty treats null and an empty string alike, so an unset email yields index
        // 0; if no later branch matches, index stays 0.
        if(TextUtils.isEmpty(key))
        {
            index = 0;
        }
        else if(key.endsWith(""))
        {
            index = 2;
        }
        else if(key.endsWith(""))
        {
            index = 1;
        }
        else if(key.endsWith(""))
        {
            index = 3;
        }
        else if(key.endsWith(""))
        {
            index = 4;
        }
        return index;
    }

    public int getThemeIndex()
    {
        String key = AppPreferences.getQuizAuth();
        int index = 0;
        // An unset or empty stored value yields index 0, and 0 also stays when no later branch
        // matches.
        if(TextUtils.isEmpty(key))
        {
            index = 0;
        }
        else if(key.endsWith(""))
        {
            index = 2;
        }
        else if(key.endsWith(""))
        {
            index = 1;
        }
        else if(key.endsWith(""))
        {
            index = 3;
        }
        else if(key.endsWith(""))
        {
            index = 4;
        }
        return index;
    }

    /**
     * Emptying both makes getNotebookName and getNotebookPath fall back to the stored email and
     * password values.
     */
    public void clearCustomNames()
    {
        this.setCustomName("");
        this.setCustomPath("");
    }

    /**
     * Reads the optional server_config object of a login answer; optString returns an empty string
     * for each missing key, except the push base URL, which falls back to the host-mapped push
     * address.
     */
    private void parseServerConfig(JSONObject jsonAns) throws JSONException
    {
        if(jsonAns.has("server_config")){
            JSONObject serverConfig = jsonAns.getJSONObject("server_config");
            pushOpenPeriod = serverConfig.optString("push_open_period");
            publicWechat = serverConfig.optString("public_wechat");
            purchasedWechat = serverConfig.optString("purchased_wechat");
            pushDataBaseUrl = serverConfig.optString("push_data_base_url", AppPreferences.toHostUrl("http://download.example/push/"));
            liveCalendarData = serverConfig.optString("live_calendar_data");
            classPlanData = serverConfig.optString("class_plan_data");
        }
        else
        {
            // Without server_config every field is reset, so values from an earlier login do not
            // carry over into this account.
            pushOpenPeriod = "";
            publicWechat = "";
            purchasedWechat = "";
            pushDataBaseUrl = AppPreferences.toHostUrl("http://download.example/push/");
            liveCalendarData = "";
            classPlanData = "";
        }
    }

    /**
     * Points the SyncManager notebook directory at the app's folder before resources are
     * initialised; Login calls it only after the answer has been fully read.
     */
    private void applyNotebookDir()
    {
        SetNotebookDir(AppUtils.getNotebookDir());
        AppUtils.initResources();
    }

    /**
     * Builds the usage report that Logout uploads: app version and platform, per-video play and
     * purchase-popup counts, and book, scene, lesson, learn and challenge counters. Every count is
     * written as a string. A JSONException leaves the result as the empty string it started with.
     */
    private String buildStatJson()
    {
        String extraInfoJson = "";
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("version", com.bradedex.xz_cidao.tool.AppPreferences.getAppVersionName());
            jsonObj.put("version_code", String.format("", com.bradedex.xz_cidao.tool.AppPreferences.getAppVersionCode()));
            jsonObj.put("platform", AppPreferences.getZeroText());

            // Each video good gets a pair of counters keyed by MODE_0 for plays and MODE_1 for
            // purchase popups, read here and later zeroed by flushStatsCounters.
            int videoPlayStat9 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_0, VIDEO_GOOD_ID));
            int videoPurchaseStat9 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_1, VIDEO_GOOD_ID));
            JSONObject videoStat9 = new JSONObject();
            videoStat9.put("total_good_id", String.format("", VIDEO_GOOD_ID));
            videoStat9.put("video_play_count", String.format("", videoPlayStat9));
            videoStat9.put("pop_video_purchase_count", String.format("", videoPurchaseStat9));

            int videoPlayStat69 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_0, 69));
            int videoPurchaseStat69 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_1, 69));
            JSONObject videoStat69 = new JSONObject();
            videoStat69.put("total_good_id", String.format("", 69));
            videoStat69.put("video_play_count", String.format("", videoPlayStat69));
            videoStat69.put("pop_video_purchase_count", String.format("", videoPurchaseStat69));


            int videoPlayStat100 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_0, 100));
            int videoPurchaseStat100 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_1, 100));
            JSONObject videoStat100 = new JSONObject();
            videoStat100.put("total_good_id", String.format("", 100));
            videoStat100.put("video_play_count", String.format("", videoPlayStat100));
            videoStat100.put("pop_video_purchase_count", String.format("", videoPurchaseStat100));


            int videoPlayStat126 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_0, 126));
            int videoPurchaseStat126 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_1, 126));
            JSONObject videoStat126 = new JSONObject();
            videoStat126.put("total_good_id", String.format("", 126));
            videoStat126.put("video_play_count", String.format("", videoPlayStat126));
            videoStat126.put("pop_video_purchase_count", String.format("", videoPurchaseStat126));


            int videoPlayStat143 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_0, 143));
            int videoPurchaseStat143 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_1, 143));
            JSONObject videoStat143 = new JSONObject();
            videoStat143.put("total_good_id", String.format("", 143));
            videoStat143.put("video_play_count", String.format("", videoPlayStat143));
            videoStat143.put("pop_video_purchase_count", String.format("", videoPurchaseStat143));

            int videoPlayStat179 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_0, 179));
            int videoPurchaseStat179 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_1, 179));
            JSONObject videoStat179 = new JSONObject();
            videoStat179.put("total_good_id", String.format("", 179));
            videoStat179.put("video_play_count", String.format("", videoPlayStat179));
            videoStat179.put("pop_video_purchase_count", String.format("", videoPurchaseStat179));

            int videoPlayStat168 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_0, 168));
            int videoPurchaseStat168 = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_1, 168));
            JSONObject videoStat168 = new JSONObject();
            videoStat168.put("total_good_id", String.format("", 168));
            videoStat168.put("video_play_count", String.format("", videoPlayStat168));
            videoStat168.put("pop_video_purchase_count", String.format("", videoPurchaseStat168));

            // The objects go into video_stat in this order, and the server receives the array
            // exactly as built here.
            JSONArray listStat = new JSONArray();
            listStat.put(videoStat9);
            listStat.put(videoStat69);
            listStat.put(videoStat100);
            listStat.put(videoStat126);
            listStat.put(videoStat143);
            listStat.put(videoStat168);
            jsonObj.put("video_stat", listStat);

            // Counters that do not belong to one good are keyed with good id 0.
            int statBook = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_3, 0));
            int statScene = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_4, 0));
            int statLesson = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_5, 0));
            jsonObj.put("stat_book_id", String.format("", statBook));
            jsonObj.put("stat_scene_idx", String.format("", statScene));
            jsonObj.put("stat_lesson", String.format("", statLesson));

            // MODE_2, MODE_8 and MODE_6 hold the learn-finish count, the challenge-finish count
            // and the challenge time respectively.
            int learnFinish = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_2, 0));
            int challengeFinish = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_8, 0));
            int challengeTime = AppPreferences.getStatInteger(AppPreferences.getStatTypeKey(MODE_6, 0));
            jsonObj.put("exact_counter_of_learn_finish", String.format("", learnFinish));
            jsonObj.put("exact_counter_of_challenge_finish", String.format("", challengeFinish));
            jsonObj.put("challenge_finish_time_int", String.format("", challengeTime));
        
            extraInfoJson = jsonObj.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return extraInfoJson;
    }

    /**
     * Zeroes every counter that buildStatJson reads. Logout calls it only after the server has
     * answered, so a failed upload keeps the counts for the next attempt.
     */
    private void flushStatsCounters()
    {
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_0, VIDEO_GOOD_ID));
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_1, VIDEO_GOOD_ID));
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_0, 69));
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_1, 69));
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_0, 100));
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_1, 100));
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_0, 126));
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_1, 126));
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_0, 143));
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_1, 143));
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_0, 179));
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_1, 179));
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_0, 168));
        AppPreferences.resetStatInteger(AppPreferences.getStatTypeKey(MODE_1, 168));

        // The counters keyed with good id 0 are written to 0 directly, while the per-video pairs
        // above go through resetStatInteger.
        AppPreferences.setStatInteger(AppPreferences.getStatTypeKey(MODE_3, 0), 0);
        AppPreferences.setStatInteger(AppPreferences.getStatTypeKey(MODE_4, 0), 0);
        AppPreferences.setStatInteger(AppPreferences.getStatTypeKey(MODE_5, 0), 0);

        AppPreferences.setStatInteger(AppPreferences.getStatTypeKey(MODE_2, 0), 0);

        AppPreferences.setStatInteger(AppPreferences.getStatTypeKey(MODE_8, 0), 0);
        AppPreferences.setStatInteger(AppPreferences.getStatTypeKey(MODE_6, 0), 0);
    }

    /**
     * Leaves goodIds null so it is loaded lazily, and sets needLogin so the first command logs in
     * using the stored credentials.
     */
    public UserSyncManager()
    {
        gifts = new ArrayList<UserGift>();
        goodIds = null;
        pushDataBaseUrl = AppPreferences.toHostUrl("http://download.example/push/");
        positiveShowAd = false;
        displayName = "";
        currentPoint = 0;
        level = 0;
        lastMsg = "";
        needLogin = true;
    }

	// The user tag is the numeric user id; callers compare it with the ids of messages and orders.
	public int getUserId()
	{
		// An empty tag gives 0 without parsing; a non-empty tag that is not a number makes
		// Integer.parseInt throw NumberFormatException.
		return hasNoUserId() ? 0 : Integer.parseInt(AppPreferences.getUserTag());
	}
	
	public String getEmail()
	{
		return AppPreferences.getUserEmail();
	}
	
	/**
	 * Returns the value saved by saveUserName.
	 */
	public String getLocalTag()
	{
		return AppPreferences.getUserName();
	}

	/**
	 * Returns the value saved by savePhone.
	 */
	public String getLocalNickname()
	{
		return AppPreferences.getUserPhone();
	}

	/**
	 * Returns the value saved by saveServiceOutdate, which only Login writes.
	 */
	public String getLocalPhone()
	{
		return AppPreferences.getUserServiceOutdate();
	}

	/**
	 * Returns the value saved by saveGender.
	 */
	public int getLocalVersion()
	{
		return AppPreferences.getUserGender();
	}

	/**
	 * Returns the value saved by saveAsrAuthKey, which only Login writes.
	 */
	public String getLocalPath()
	{
		return AppPreferences.getUserAsrAuthKey();
	}

    /**
     * Changes only the in-memory balance; the next server answer that carries current_point
     * overwrites it.
     */
    public void addCurrentPoint(int point)
    {
        currentPoint+=point;
    }

    public int getLevel()
    {
        return level;
    }

	public void saveUserTag(String userTag)
	{		
		AppPreferences.setUserTag(userTag);
	}
	
	public void saveEmail(String email)
	{
		AppPreferences.setUserEmail(email);
	}

	public void saveUserName(String userName)
	{
		AppPreferences.setUserName(userName);
	}

	public void savePhone(String phone)
	{
		AppPreferences.setUserPhone(phone);
	}

	protected void saveServiceOutdate(String serviceOutdate)
	{
		AppPreferences.setUserServiceOutdate(serviceOutdate);
	}

	/**
	 * Login and loginWithPassword pass only 0 or 1 here, but setUserInfo and fetchUserInfo store
	 * whatever number the caller or server gave.
	 */
	public void saveGender(int gender)
	{
		AppPreferences.setUserGender(gender);
	}

	protected void saveAsrAuthKey(String asrAuthKey)
	{
		AppPreferences.setUserAsrAuthKey(asrAuthKey);
	}

	/**
	 * offlineLogin sends this value back to the server, and getNotebookPath returns it when no
	 * custom name is set.
	 */
	public void savePassword(String password)
	{
		AppPreferences.setOfflineUserPassword(password);
	}
 
	public String getPassword()
	{
		return AppPreferences.getOfflineUserPassword();
	}	
	
	/**
	 * 恢复账号信息
     * @param email 邮箱
     * @param userName 用户名
     * @param password 密码
     * @param userTag 用户编号
	 */
	public void restoreSyncInfo(String email, String userName, String password, String userTag)
	{
		// An empty tag leaves every stored field unchanged; a null tag would throw
		// NullPointerException here.
		if(userTag.length()==0)
		{
			return;
		}
		saveUserTag(userTag);
		saveEmail(email);
		saveUserName(userName);
		savePassword(password);
		// The session state is cleared after the credentials are stored, so the next command's
		// offlineLogin starts a fresh session from them.
		ClearSyncInfo();
	}
	
	public void setNeedLogin(boolean needLogin)
	{
		this.needLogin = needLogin;
	}
	
	public boolean isNeedLogin()
	{
		return this.needLogin;
	}
	
	/**
	 * Replays the stored email and password through loginWithPassword and returns its result;
	 * command methods call it when needLogin is set.
	 */
	public boolean offlineLogin()
	{
		AppUtils.logDebug("offlineLogin");
        String email = this.getEmail();
		String password = this.getPassword();
        return loginWithPassword(email, password);
	}

    /**
     * Lighter login using the zz_point_login_u1 command. It stores the account, points, purchased
     * goods and completed missions, but unlike Login reads no gifts, signed URL maps, ASR key or
     * service date and does not set the notebook directory. Returns true only if the whole answer
     * parsed.
     */
    protected boolean loginWithPassword(String userEmail, String userPasswd)
    {
        String mkey = AppPreferences.getIdentifyMkey();
        String defaultNoteType = "";

        // Any earlier session state is dropped first, so a failure below leaves no half-filled
        // session.
        this.ClearSyncInfo();

        String extra_info_json = "";

        try
        {
            // Seconds since the epoch, cast to int, sent so the server can see the device clock.
            int local_time = (int)(System.currentTimeMillis()/1000);

            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "zz_point_login_u1");
            paramMap.put("user_email", userEmail);
            // Only the password and mkey go through FileDownloader.encode; the email is sent as
            // given.
            paramMap.put("user_passwd", FileDownloader.encode(userPasswd));
            paramMap.put("mkey", FileDownloader.encode(mkey));
            paramMap.put("default_note_type", defaultNoteType);
            paramMap.put("local_time", String.valueOf(local_time));
            paramMap.put("", extra_info_json);
            String jsonAns = NetHashUtil.postForm(paramMap, cookie);
            // A null answer means the request got no reply; the cookie is dropped so the next
            // request starts a new session, and the error code is 23.
            if(jsonAns==null)
            {
                NetworkUtils.setError("Fail to retry_talk_to_sync_server", 23);
                cookie[0] = null;
                return false;
            }
            JSONObject jsonObj = new JSONObject(jsonAns);
            String stat = jsonObj.getString("stat");
            // A stat other than succ becomes a SyncException carrying the server's msg and its
            // code parsed from a string; a code that is not numeric raises NumberFormatException
            // instead, which the general catch reports as code 22.
            if (!stat.equals("succ"))
            {
                String msg = jsonObj.getString("msg");
                String strCode = jsonObj.getString("code");
                int code = Integer.parseInt(strCode);
                throw new SyncException(msg, code);
            }

            String sync_home_lang_nbk_dir = jsonObj.getString("sync_home_lang_nbk_dir");
            String current_tag = jsonObj.getString("current_tag");
            String old_tag = jsonObj.getString("old_tag");
            user_home_lang_dir = sync_home_lang_nbk_dir;
            this.current_tag = current_tag;
            this.old_tag = old_tag;
            String user_tag = jsonObj.getString("user_tag");
            String user_name = jsonObj.getString("user_name");
            String user_phone = jsonObj.getString("user_phone");
            int user_gender = jsonObj.getInt("user_gender");
            int current_point = jsonObj.getInt("current_point");
            JSONArray good_list = jsonObj.getJSONArray("purchased_good_id_list");

            // The set removes duplicate ids, so [5, 3, 5] becomes {3, 5}; saveGoodIds then sorts
            // the list.
            Set<Integer> goodSet = new HashSet<Integer>();
            ArrayList<Integer> goodList = new ArrayList<Integer>();
            for(int i=0;i<good_list.length();i++)
            {
                goodSet.add(good_list.getInt(i));
            }
            goodList.addAll(goodSet);

            JSONArray mission_id_list = jsonObj.getJSONArray("user_completed_mission_id_list");

            Set<Integer> missionSet = new HashSet<Integer>();
            ArrayList<Integer> missionList = new ArrayList<Integer>();
            for(int i=0;i<mission_id_list.length();i++)
            {
                missionSet.add(mission_id_list.getInt(i));
            }
            missionList.addAll(missionSet);

            // Any gender value other than 1 is stored as 0, so 2 or -1 both become 0.
            if(user_gender!=1)
            {
                user_gender = 0;
            }

            user_home_lang_dir = sync_home_lang_nbk_dir;
            this.current_tag = current_tag;
            this.old_tag = old_tag;
            saveUserTag(user_tag);
            saveEmail(userEmail);
            saveUserName(user_name);
            savePassword(userPasswd);
            savePhone(user_phone);
            saveGender(user_gender);
            currentPoint = current_point;
            needLogin = false;
            saveGoodIds(goodList);
            // The subclass hook for missions runs after all account fields are saved, then
            // onLoginParsed, then server config.
            onCompletedMissionsLoaded(missionList);

            onLoginParsed(jsonObj);
            parseServerConfig(jsonObj);

            String.format("Current %s, Old %s", current_tag, old_tag);
            String.format("UserTag %s, UserName %s, Gender %d", user_tag, user_name, user_gender);

            return true;
        }
        catch (SyncException e)
        {
            handleError(e);
            ClearSyncInfo();
            return false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            error_msg = String.format("Exception: %s", e.getMessage());
            error_code = 22;
            NetworkUtils.setError(error_msg, error_code);
            ClearSyncInfo();
            return false;
        }
    }

    @Override
    public boolean Login(String userEmail, String userPasswd, String defaultNoteType, String mkey, String extraInfoJson)
	{
		this.ClearSyncInfo();
		
		try
		{
			// Reports 10 percent progress before the network call.
			reportProgress(10, "");
			
			String extra_info_json = extraInfoJson;
			
			int local_time = (int)(System.currentTimeMillis()/1000);
			
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("cmd", "sync_login_u1");
			paramMap.put("user_email", userEmail);
			paramMap.put("user_passwd", FileDownloader.encode(userPasswd));
			paramMap.put("mkey", FileDownloader.encode(mkey));
			paramMap.put("default_note_type", defaultNoteType);
			paramMap.put("local_time", String.valueOf(local_time));
            paramMap.put("nbk_version", "8.0-498");
			paramMap.put("", extra_info_json);
			String jsonAns = NetHashUtil.postForm(paramMap, cookie);
			// A null answer is reported as code 84 when FileDownloader reports a cancel and as
			// code 23 otherwise; either way the cookie is dropped.
			if(jsonAns==null)
      		{
      			if(FileDownloader.isCancelled())
      			{
      				NetworkUtils.setError("User Abort", 84);
      			}
      			else
      			{
					NetworkUtils.setError("Fail to retry_talk_to_sync_server", 23);
      			}
				cookie[0] = null;
        		return false;
      		}
			JSONObject jsonObj = new JSONObject(jsonAns);
			String stat = jsonObj.getString("stat");
			if(!stat.equals("succ"))
			{
				String msg = jsonObj.getString("msg");
				String strCode = jsonObj.getString("code");
				int code = Integer.parseInt(strCode);
				throw new SyncException(msg, code);
			}

            String sync_home_lang_nbk_dir = jsonObj.getString("sync_home_lang_nbk_dir");
            String current_tag = jsonObj.getString("current_tag");
            String old_tag = jsonObj.getString("old_tag");
            String default_hash_file_url_str = jsonObj.getString("default_hash_file_url");
            String public_redir_base_str = jsonObj.getString("public_redir_base");

            user_home_lang_dir = sync_home_lang_nbk_dir;
            this.current_tag = current_tag;
            this.old_tag = old_tag;
            default_hash_file_url = default_hash_file_url_str;
            public_redir_base = public_redir_base_str;
            String user_tag = jsonObj.getString("user_tag");
            String user_name = jsonObj.getString("user_name");
            String user_phone = jsonObj.getString("user_phone");
            int user_gender = jsonObj.getInt("user_gender");
            int current_point = jsonObj.getInt("current_point");
            // These two keys are optional and become empty strings when absent, while the keys
            // read with getString above must be present.
            String user_asr_auth_key = jsonObj.optString("user_asr_auth_key");
            String service_outdate = jsonObj.optString("service_outdate");
            positiveShowAd = jsonObj.getBoolean("positive_show_ad");
            JSONArray user_gift_list = jsonObj.getJSONArray("user_gift_list");

            ArrayList<UserGift> userGiftList = new ArrayList<UserGift>();
            // Each gift row needs user_gift_id, gift_name, gift_reason and user_gift_reason; one
            // incomplete row throws JSONException and fails the login with code 22.
            for(int i=0;i<user_gift_list.length();i++)
            {
                JSONObject rowObj = user_gift_list.getJSONObject(i);
                userGiftList.add(new UserGift(rowObj.getInt("user_gift_id"), rowObj.getString("gift_name"), rowObj.getString("gift_reason"),rowObj.getString("user_gift_reason")));
            }
            // gifts is replaced only after every row parsed, so a failure partway through leaves
            // the previous list in place.
            gifts = userGiftList;

			JSONArray good_list = jsonObj.getJSONArray("purchased_good_id_list");

			Set<Integer> goodSet = new HashSet<Integer>();			
			ArrayList<Integer> goodList = new ArrayList<Integer>();
			for(int i=0;i<good_list.length();i++)
			{
				goodSet.add(good_list.getInt(i));
			}
			goodList.addAll(goodSet);

			JSONArray mission_id_list = jsonObj.getJSONArray("user_completed_mission_id_list");

			Set<Integer> missionSet = new HashSet<Integer>();
			ArrayList<Integer> missionList = new ArrayList<Integer>();
			for(int i=0;i<mission_id_list.length();i++)
			{
				missionSet.add(mission_id_list.getInt(i));
			}
			missionList.addAll(missionSet);

			if(user_gender!=1)
			{
				user_gender = 0;
			}

			user_home_lang_dir = sync_home_lang_nbk_dir;
			this.current_tag = current_tag;
			this.old_tag = old_tag;
			saveUserTag(user_tag);
			saveEmail(userEmail);
			saveUserName(user_name);
			savePassword(userPasswd);
			savePhone(user_phone);
			saveGender(user_gender);
			saveAsrAuthKey(user_asr_auth_key);
			saveServiceOutdate(service_outdate);
			currentPoint = current_point;
			needLogin = false;
			saveGoodIds(goodList);
			onCompletedMissionsLoaded(missionList);

			onLoginParsed(jsonObj);
            
			// Download URLs are read only when old_tag and current_tag differ, so
			// get_files_signed_url_map may be absent when they are equal.
			if(!old_tag.equals(current_tag))
			{
				JSONObject getFilesSignedUrlMap = jsonObj.getJSONObject("get_files_signed_url_map");
				
				Iterator<String> fileKeys = getFilesSignedUrlMap.keys();
				while(fileKeys.hasNext())
				{
					String fileName = fileKeys.next();
					String fileUrl = getFilesSignedUrlMap.getString(fileName);
					insertGetUrlMap(fileName, fileUrl);
				}
			}

			// The put map is required on every login; without it the login fails after the account
			// fields have already been saved.
			JSONObject putFilesSignedUrlMap = jsonObj.getJSONObject("put_files_signed_url_map");
			
			Iterator<String> fileKeys = putFilesSignedUrlMap.keys();
			while(fileKeys.hasNext())
			{
				String fileName = fileKeys.next();
				String fileUrl = putFilesSignedUrlMap.getString(fileName);
				insertPutUrlMap(fileName, fileUrl);
			}

            // The notebook directory and server config are applied last, after every signed URL
            // has been inserted.
            applyNotebookDir();
            parseServerConfig(jsonObj);
			
			String.format("Current %s, Old %s", current_tag, old_tag);
			String.format("UserTag %s, UserName %s, Gender %s", user_tag, user_name, user_gender);

			return true;
		}
		catch (SyncException e)
		{
			handleError(e);
		}
		catch(Exception e)
		{
            e.printStackTrace();
			error_msg = String.format("Exception: %s", e.getMessage());
			error_code = 22;
			NetworkUtils.setError(error_msg, error_code);
		}
		ClearSyncInfo();
		return false;
	}

    /**
     * Hook for subclasses; both login paths call it with the de-duplicated mission ids.
     */
    protected void onCompletedMissionsLoaded(ArrayList<Integer> missionList)
    {
        // 供子类处理已完成的任务
    }

    /**
     * Hook for subclasses to read further login fields; a JSONException thrown here fails the
     * login with code 22.
     */
    protected void onLoginParsed(JSONObject jsonAns) throws JSONException
    {
        // 供子类读取登录返回的其他字段
    }

	@Override
	protected void Logout() throws SyncException
	{
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("cmd", "finish_nbk_sync_u1");
		// The files parameter is sent only when keep_many_files is set.
		if(keep_many_files!=null)
		{
			paramMap.put("files", keep_many_files);
		}

        String extra_info_json = buildStatJson();
        // The stats JSON is encoded with FileDownloader.encode before being sent.
        paramMap.put("json_stat", FileDownloader.encode(extra_info_json));

        String jsonAns = RetryTalkToSyncServer(paramMap);
        if(jsonAns==null)
        {
        	throw new SyncException("Fail to retry_talk_to_sync_server", 23);
        }        

        flushStatsCounters();
        InterpretJsonAns(jsonAns);
		UpdateRecentBookname();
		ClearSyncInfo();
	}

    /**
     * 累加离线点数，达到上限时按上限保存并将 shouldPurchase[0] 置为 true
     */
    public void addPoint(int increment, boolean[] shouldPurchase)
    {
        // The flag is cleared first so the caller sees false whenever the cap is not reached.
        shouldPurchase[0] = false;
        int offlinePoint = AppPreferences.getOfflinePoint();
        offlinePoint += increment;
        // Reaching the cap exactly also counts; for example, 190 stored plus 15 gives 205, so 200
        // is saved and the flag is set.
        if(offlinePoint >= MAX_POINT)
        {
            shouldPurchase[0] = true;
            offlinePoint = MAX_POINT;
        }
        AppPreferences.setOfflinePoint(offlinePoint);
    }

    public int getOfflinePoint()
    {
        return AppPreferences.getOfflinePoint();
    }

    /**
     * syncPoint calls this only after the server has accepted the offline points.
     */
    public void clearOfflinePoint()
    {
        AppPreferences.setOfflinePoint(0);
    }

    /**
     * Returns the list from preferences as is; addGoodId appends to it and then saves it back.
     */
    protected ArrayList<Integer> loadGoodIds()
    {
        ArrayList<Integer> ids = AppPreferences.getGoodArray();
        return ids;
    }

    // Kept sorted, as hasGoodId binary-searches it, and cached so that a new login's goods count.
    protected void saveGoodIds(ArrayList<Integer> ids)
    {
        // Sorts the caller's list in place, so the caller's reference is sorted too after this
        // call.
        Collections.sort(ids);
        AppPreferences.setGoodArray(ids);
        this.goodIds = ids;
    }

    /**
     * Derives the user's stage from owned goods: no goods gives 1, any special good gives 4, and
     * otherwise 10. For example, [9] gives 10 because 9 is not in hasSpecialGoods' list, while [9,
     * 69] gives 4.
     */
    protected int getStage()
    {
        if(this.goodIds==null)
        {
            this.goodIds = loadGoodIds();
        }
        int stage = 1;
        if(this.goodIds.size()==0)
        {
            stage = 1;
        }
        else if(hasSpecialGoods(this.goodIds))
        {
            stage = 4;
        }
        else
        {
            stage = 10;
        }
        return stage;
    }

    /**
     * Counts entries matching the listed video ids, counting duplicates each time; [9, 69, 300]
     * gives 2.
     */
    protected int countVideoGoods(ArrayList<Integer> goodIds)
    {
        int count = 0;
        for(int i=0;i<goodIds.size();i++)
        {
            int goodId = goodIds.get(i);
            if(goodId==9 || goodId==69 || goodId==100 || goodId==126 || goodId==143 || goodId==168
                    || goodId==179 || goodId==180 || goodId==181)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Stops at the first id found in the list; an empty list returns false.
     */
    protected boolean hasSpecialGoods(ArrayList<Integer> goodIds)
    {
        boolean rst = false;
        for(int i=0;i<goodIds.size();i++)
        {
            int goodId = goodIds.get(i);
            if(goodId==69 || goodId==100 || goodId==126 || goodId==143 || goodId==168
                                || goodId==179
                                || goodId==180
                                || goodId==181
                                || goodId==226
                                || goodId==227
                                || goodId==229
                                || goodId==230
                                || goodId==231
                                || goodId==232
                                || goodId==236
                                || goodId==237
                                || goodId==240
                                || goodId==241
                        )
            {
                rst = true;
                break;
            }
        }
        return rst;
    }

    /**
     * Owning the total good id is enough on its own; otherwise every listed id must be owned, and
     * an empty list returns true.
     */
    public boolean containsAllGoods(int totalGoodId, ArrayList<Integer> goodIds)
    {
        if(hasGoodId(totalGoodId))
        {
            return true;
        }
        boolean rst = true;
        for(int i=0;i<goodIds.size();i++)
        {
            int goodId = goodIds.get(i);
            if(!hasGoodId(goodId))
            {
                rst = false;
                break;
            }
        }
        return rst;
    }

    /**
     * Returns the live list, so a caller's changes affect later hasGifts calls.
     */
    public ArrayList<UserGift> getGifts()
    {
        return gifts;
    }

    public boolean hasGifts()
    {
        return gifts.size()!=0;
    }

    public boolean hasNoUserId()
    {
        return AppPreferences.getUserTag().equals("");
    }

    /**
     * Parses an XML command answer into params. A stat other than succ becomes a SyncException
     * with the server's code. On success cmd, cmd_result and msg are always put, and the cmd read
     * from the answer decides which other fields are copied and whether currentPoint changes.
     * Every parse or number failure becomes code 22.
     */
    protected void parseAnswerXml(String xmlAns, HashMap<String, String> params) throws SyncException
    {
        try
        {
  	  		InputSource inputSrc = new InputSource(new StringReader(xmlAns));
  	      	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
  	      	// Entity references are left unexpanded while the answer is parsed.
  	      	docFactory.setExpandEntityReferences(false);
  	      	DocumentBuilder builder = docFactory.newDocumentBuilder();
  	      	Document doc = builder.parse(inputSrc);
            XPath xpath = XPathFactory.newInstance().newXPath();
            String stat = xpath.evaluate("", doc);
            if(!stat.equals("succ"))
    		{
    			String msg = xpath.evaluate("", doc);
    			String strCode = xpath.evaluate("", doc);
    			int code = Integer.parseInt(strCode);
    			throw new SyncException(msg, code);
    		}  	      	

            String cmd = xpath.evaluate("", doc);
            String cmdResult = xpath.evaluate("/ans/cmd_result", doc);
            String msg = xpath.evaluate("", doc);
            params.put("cmd", cmd);
            params.put("cmd_result", cmdResult);
            params.put("msg", msg);

            // The switch uses the cmd echoed in the answer, not the one sent; a cmd matching no
            // case only puts increase_point as "0".
            switch(cmd)
            {
                case "increase_heart":
                    // XPath yields an empty string for a missing element, so a missing
                    // current_point makes parseInt throw and ends up as code 22.
                    currentPoint = Integer.parseInt(xpath.evaluate("/ans/current_point", doc));
                    params.put("cost_point", xpath.evaluate("/ans/cost_point", doc));
                    break;
                case "open_scene":
                    currentPoint = Integer.parseInt(xpath.evaluate("/ans/current_point", doc));
                    String sceneIdx = xpath.evaluate("/ans/sceneIdx", doc);
                    String bookname = xpath.evaluate("/ans/bookname", doc);
                    String cost_point = xpath.evaluate("/ans/cost_point", doc);
                    params.put("sceneIdx", sceneIdx);
                    params.put("bookname", bookname);
                    params.put("cost_point", cost_point);
                    break;
                case "open_scene_list":
                    currentPoint = Integer.parseInt(xpath.evaluate("/ans/current_point", doc));
                    String bookname_list = xpath.evaluate("/ans/bookname", doc);
                    String cost_point_list = xpath.evaluate("/ans/cost_point", doc);
                    params.put("bookname", bookname_list);
                    params.put("cost_point", cost_point_list);
                    break;
                case "get_user_info":
                    {
                    String user_name = xpath.evaluate("/ans/user_name", doc);
                    String user_phone = xpath.evaluate("/ans/user_phone", doc);
                    String user_gender = xpath.evaluate("/ans/user_gender", doc);
                    params.put("user_name", user_name);
                    params.put("user_phone", user_phone);
                    params.put("user_gender", user_gender);
                    }
                    break;
                case "set_user_info":
                    break;
                case "sync_point":
                    currentPoint = Integer.parseInt(xpath.evaluate("/ans/current_point", doc));
                    break;
                case "daily_check":
                case "daily_keep_promise":
                case "review_reward":
                case "star_reward":
                case "metal_reward":
                case "share_reward":
                case "mission_reward":
                case "star_and_metal_reward":
                    currentPoint = Integer.parseInt(xpath.evaluate("/ans/current_point", doc));
                    params.put("increase_point", xpath.evaluate("/ans/increase_point", doc));
                    break;
                case "change_password":
                    break;
                default:
                    params.put("increase_point", "0");
                    break;
            }
            // lastMsg changes only when the answer parsed completely.
            lastMsg = msg;
        }
        catch(SAXException e)
        {
            throw new SyncException("Fail to decipher xml", 22);
        }
        catch(NumberFormatException e)
        {
            throw new SyncException("Fail to decipher xml", 22);
        }
        catch(ParserConfigurationException e)
        {
            throw new SyncException("Fail to decipher xml", 22);
        }
        catch(XPathExpressionException e)
        {
            throw new SyncException("Fail to decipher xml", 22);
        }
        catch(IOException e)
        {
            throw new SyncException("Fail to decipher xml", 22);
        }
    }

    public void resetCounter()
    {
        AppPreferences.getX0VisitorPoint();
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Falls back to generateUserKey when no display name has been set.
     */
    public String getDisplayName()
    {
        String rst = "";
        if(!TextUtils.isEmpty(this.displayName)){
            rst = displayName;
        }
        else{
            rst = this.generateUserKey();
        }
        return rst;
    }

    /**
     * Offsets the user id by 1000, so id 1234 gives 234; with no stored tag it returns 0.
     */
    public int getUserIndex()
    {
      if(hasNoUserId())
      {
        return 0;
      }
      int userIndex = getUserId()-1000;
      return userIndex;
    }

    public String hashString(String content)
    {
        // The fallback "XXX" is returned when hashing fails, which keeps generateUserKey's
        // three-character substring within bounds.
        String rst = "XXX";
        try
        {
          rst = HashUtil.hash(content);
        }
        catch(NoSuchAlgorithmException e)
        {
          e.printStackTrace();
        }
        catch(UnsupportedEncodingException e)
        {
          e.printStackTrace();
        }
        return rst;
    }

    public String generateUserKey()
    {
        // Adding 1000 back restores the user id, and a user without an id gives 1000.
        String part1 = String.format("", getUserIndex()+1000);
        // Only the first three characters of the uppercased hash are used below, so the hash must
        // be at least three characters long.
        String hash = this.hashString(part1).toUpperCase();
        String userKey = String.format("", part1.substring(2), hash.substring(0,3), part1.substring(0,2));
        return userKey;
    }

    /**
     * Concatenates one piece for each owned good in the candidate list, in list order. A non-zero
     * totalGoodId then overrides the result: if it is owned, its own case decides the label; if
     * not, the label is replaced outright.
     */
    public String getVideoLabel(int totalGoodId)
    {
        String videoLabel = "";

        // The order of this list fixes the order in which the pieces are concatenated.
        ArrayList<Integer> goodIds = new ArrayList<Integer>();
        goodIds.add(this.VIDEO_GOOD_ID);
        goodIds.add(69);
        goodIds.add(100);
        goodIds.add(126);
        goodIds.add(143);
        goodIds.add(168);
        goodIds.add(179);
        goodIds.add(226);
        goodIds.add(180);
        goodIds.add(181);
        goodIds.add(227);
        goodIds.add(198);
        goodIds.add(229);
        goodIds.add(230);
        goodIds.add(231);
        goodIds.add(232);
        goodIds.add(236);
        goodIds.add(237);
        goodIds.add(240);
        goodIds.add(241);

        for(int i=0;i<goodIds.size();i++)
        {
            int goodId = goodIds.get(i);
            if(hasGoodId(goodId))
            {
                switch(goodId)
                {
                    case 9:
                        videoLabel+="";
                        break;
                    case 69:
                        videoLabel+="";
                        break;
                    case 100:
                        videoLabel+="";
                        break;
                    case 126:
                        videoLabel+="";
                        break;
                    case 143:
                        videoLabel+="";
                        break;
                    case 168:
                        videoLabel+="";
                        break;
                    case 179:
                        videoLabel+="";
                        break;
                    case 180:
                        videoLabel+="";
                        break;
                    case 181:
                        videoLabel+="";
                        break;
                    case 198:
                        videoLabel+="";
                        break;
                    case 226:
                        videoLabel+="";
                        break;
                    case 227:
                        videoLabel+="";
                        break;
                    case 229:
                        videoLabel+="";
                        break;
                    case 230:
                        videoLabel+="";
                        break;
                    case 231:
                        videoLabel+="";
                        break;
                    case 232:
                        videoLabel+="";
                        break;
                    case 236:
                        videoLabel+="";
                        break;
                    case 237:
                        videoLabel+="";
                        break;
                    case 240:
                        videoLabel+="";
                        break;
                    case 241:
                        videoLabel+="";
                        break;
                    default:
                        videoLabel+="";
                        break;
                }
            }

        }
        if(TextUtils.isEmpty(videoLabel))
        {
            videoLabel="";
        }
        // A totalGoodId of 0 keeps the label built from the individual goods.
        if(totalGoodId!=0)
        {
            if(hasGoodId(totalGoodId))
            {
                switch(totalGoodId)
                {
                    case 9:
                        videoLabel = "";
                        break;
                    case 69:
                        videoLabel = "";
                        break;
                    case 100:
                        videoLabel = "";
                        break;
                    case 126:
                        videoLabel = "";
                        break;
                    case 143:
                        videoLabel = "";
                        break;
                    case 168:
                        videoLabel = "";
                        break;
                    case 170:
                        videoLabel = "";
                        break;
                    case 171:
                        videoLabel = "";
                        break;
                    case 175:
                        videoLabel = "";
                        break;
                    case 177:
                        videoLabel = "";
                        break;
                    case 179:
                        videoLabel = "";
                        break;
                    case 184:
                        videoLabel = "";
                        break;
                    case 185:
                        videoLabel = "";
                        break;
                    case 199:
                        videoLabel = "";
                        break;
                    case 200:
                        videoLabel = "";
                        break;
                    case 202:
                        videoLabel = "";
                        break;
                    case 206:
                        videoLabel = "";
                        break;
                    case 208:
                        videoLabel = "";
                        break;
                    case 210:
                        videoLabel = "";
                        break;
                    case 212:
                        videoLabel = "";
                        break;
                    case 216:
                        videoLabel = "";
                        break;
                    case 217:
                        videoLabel = "";
                        break;
                    case 219:
                        videoLabel = "";
                        break;
                    case 220:
                        videoLabel = "";
                        break;
                    case 221:
                        videoLabel = "";
                        break;
                    case 222:
                        videoLabel = "";
                        break;
                    case 228:
                        videoLabel = "";
                        break;
                    case 233:
                        videoLabel = "";
                        break;
                    case 234:
                        videoLabel = "";
                        break;
                    case 235:
                        videoLabel = "";
                        break;
                    case 236:
                        videoLabel = "";
                        break;
                    case 237:
                        videoLabel = "";
                        break;
                    case 240:
                        videoLabel = "";
                        break;
                    case 241:
                        videoLabel = "";
                        break;
                    case 242:
                        videoLabel = "";
                        break;
                    case 243:
                        videoLabel = "";
                        break;
                    // An owned total id with no case here keeps the label built above.
                    default:
                        break;
                }
            }
            else
            {
                videoLabel = "";
            }
        }        
        return videoLabel;
    }

    /**
     * Opens a gift with user_open_gift and, on success, takes the new point balance and purchased
     * ids from the answer. A SyncException goes through handleError; a malformed answer gives code
     * 33.
     */
    public boolean openGift(int userGiftId)
    {
        boolean rst = false;
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "user_open_gift");
            paramMap.put("user_gift_id", String.format("", userGiftId));
            String jsonAns = RetryTalkToSyncServer(paramMap);
            JSONObject jsonObj = new JSONObject(jsonAns);
            String stat = jsonObj.getString("stat");
            if (!stat.equals("succ"))
            {
                String msg = jsonObj.getString("msg");
                String strCode = jsonObj.getString("code");
                int code = Integer.parseInt(strCode);
                throw new SyncException(msg, code);
            }
            currentPoint = jsonObj.getInt("current_point");
            JSONArray purchased_good_id_list = jsonObj.getJSONArray("purchased_good_id_list");
            // An empty id list leaves the cached and stored goods untouched, so it never clears
            // purchases.
            if(purchased_good_id_list.length()>0)
            {
                Set<Integer> goodSet = new HashSet<Integer>();
                ArrayList<Integer> goodList = new ArrayList<Integer>();
                for(int i=0; i<purchased_good_id_list.length(); i++)
                {
                    int goodId = purchased_good_id_list.getInt(i);
                    goodSet.add(goodId);
                }
                goodList.addAll(goodSet);
                saveGoodIds(goodList);
                this.goodIds = goodList;
            }
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        catch(JSONException e)
        {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return rst;
    }

	/**
	 * An id that is already owned returns without writing; otherwise it is appended to the stored
	 * list, which is sorted and saved.
	 */
	public void addGoodId(int goodId)
	{
	    if(hasGoodId(goodId))
	    {
            return;
        }
        ArrayList<Integer> goodList = loadGoodIds();
        goodList.add(goodId);
        Collections.sort(goodList);
        saveGoodIds(goodList);
        this.goodIds = goodList;
	}

    public boolean hasGoodId(int totalGoodId)
    {
        if(this.goodIds==null)
        {
            this.goodIds = loadGoodIds();
        }
        // Binary search needs the list sorted in ascending order, which saveGoodIds ensures for
        // every list it stores; a negative index means the id is absent.
        int idx = Collections.binarySearch(this.goodIds, totalGoodId);
        boolean rst = idx>=0;
        return rst;
    }

    /**
     * Merges the stored ids, the total id and the given ids through a set, so duplicates collapse;
     * stored [3, 9], total 20 and list [9, 11] give [3, 9, 11, 20].
     */
    public void addGoodIds(int totalGoodId, ArrayList<Integer> goodIds)
    {
        Set<Integer> goodSet = new HashSet<Integer>();
        goodSet.addAll(loadGoodIds());
        goodSet.add(totalGoodId);
        int i=0;
        for(i=0;i<goodIds.size();i++)
        {
            goodSet.add(goodIds.get(i));
        }
        ArrayList<Integer> goodList = new ArrayList<Integer>();
        goodList.addAll(goodSet);
        Collections.sort(goodList);
        saveGoodIds(goodList);
        this.goodIds = goodList;
    }

    /**
     * Asks the server to open one scene of a book and records the cost. The result is true when
     * the request completed, even if the scene was not opened; shouldPurchase[0] is what reports
     * the opening.
     */
    public boolean openScene(int sceneIdx, String bookname, boolean[] shouldPurchase)
    {
        boolean rst = false;
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            String strSceneIdx = String.format("", sceneIdx);

            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "open_scene");
            paramMap.put("sceneIdx", strSceneIdx);
            paramMap.put("bookname", FileDownloader.encode(bookname));
            String xmlAns = RetryTalkToSyncServer(paramMap);

            HashMap<String, String> params = new HashMap<>();
            parseAnswerXml(xmlAns, params);

            String msg = params.get("msg");
            String cmd_result = params.get("cmd_result");
            String ans_sceneIdx = params.get("sceneIdx");
            costPoint = Integer.parseInt(params.get("cost_point"));
            // Opening counts only when cmd_result is succ and the server echoes the same scene
            // index string that was sent.
            if(cmd_result.equals("succ") && ans_sceneIdx.equals(strSceneIdx))
            {
                shouldPurchase[0] = true;
            }
            else
            {
                shouldPurchase[0] = false;
            }
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        return rst;
    }

    /**
     * Opens several scenes in one request, sending the index list as {"scene_list": [...]} after
     * encoding. shouldPurchase[0] follows cmd_result; a JSON build failure gives code 33.
     */
    public boolean openSceneList(ArrayList<Integer> openSceneList, String bookname, boolean shouldPurchase[])
    {
        boolean rst = false;
		if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            JSONObject jsonObj = new JSONObject();
            JSONArray sceneListJson = new JSONArray(openSceneList);
            jsonObj.put("scene_list", sceneListJson);
            String extra_info_json = jsonObj.toString();

            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "open_scene_list");
            paramMap.put("scene_info", FileDownloader.encode(extra_info_json));
            paramMap.put("bookname", FileDownloader.encode(bookname));
            String xmlAns = RetryTalkToSyncServer(paramMap);

            HashMap<String, String> params = new HashMap<>();
            parseAnswerXml(xmlAns, params);

            String msg = params.get("msg");
            String cmd_result = params.get("cmd_result");
            costPoint = Integer.parseInt(params.get("cost_point"));
            if(cmd_result.equals("succ"))
            {
                shouldPurchase[0] = true;
            }
            else
            {
                shouldPurchase[0] = false;
            }
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        catch (JSONException e)
        {
            NetworkUtils.setError("Error format JSON", 33);
        }
        return rst;
    }

    public int getCostPoint()
    {
        return costPoint;
    }

    public int getCurrentPoint()
    {
        return currentPoint;
    }

    public String getLastMsg()
    {
        return this.lastMsg;
    }

    /**
     * Sends increase_heart and records the cost from the answer; shouldPurchase[0] is true only
     * when cmd_result is succ.
     */
    public boolean increaseHeart(boolean[] shouldPurchase)
    {
        boolean rst = false;
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "increase_heart");
            String xmlAns = RetryTalkToSyncServer(paramMap);

            HashMap<String, String> params = new HashMap<>();
            parseAnswerXml(xmlAns, params);
            String msg = params.get("msg");
            String cmd_result = params.get("cmd_result");
            costPoint = Integer.parseInt(params.get("cost_point"));
            if(cmd_result.equals("succ"))
            {
                shouldPurchase[0] = true;
            }
            else
            {
                shouldPurchase[0] = false;
            }
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        return rst;
    }

    /**
     * The new password is stored only after the server accepted it, so a later offlineLogin keeps
     * using the password that still works.
     */
    public boolean changePassword(String oldPassword, String newPassword)
    {
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "change_password");
            paramMap.put("old_password", FileDownloader.encode(oldPassword));
            paramMap.put("new_password", FileDownloader.encode(newPassword));
            parseAnswerXml(RetryTalkToSyncServer(paramMap), new HashMap<String, String>());
            savePassword(newPassword);
            return true;
        }
        catch(SyncException e)
        {
            handleError(e);
            return false;
        }
    }

    /**
     * Sends get_point; the answer goes through parseAnswerXml and nothing else is read from it.
     */
    public boolean fetchPoint()
    {
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "get_point");
            parseAnswerXml(RetryTalkToSyncServer(paramMap), new HashMap<String, String>());
            return true;
        }
        catch(SyncException e)
        {
            handleError(e);
            return false;
        }
    }

    /**
     * userInfo holds the name, phone and gender as strings at indexes 0 to 2. Only the name is
     * encoded. Local copies are saved only after the server accepted the change.
     */
    public boolean setUserInfo(String[] userInfo)
    {
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            String userName = userInfo[0];
            String userPhone = userInfo[1];
            String userGender = userInfo[2];
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "set_user_info");
            paramMap.put("user_name", FileDownloader.encode(userName));
            paramMap.put("user_phone", userPhone);
            paramMap.put("user_gender", userGender);
            parseAnswerXml(RetryTalkToSyncServer(paramMap), new HashMap<String, String>());
            saveUserName(userName);
            savePhone(userPhone);
            saveGender(Integer.parseInt(userGender));
            return true;
        }
        catch(SyncException e)
        {
            handleError(e);
            return false;
        }
    }

    /**
     * Fills userInfo with name, phone and gender in that order and stores them locally; a gender
     * that is not a number throws NumberFormatException here.
     */
    public boolean fetchUserInfo(String[] userInfo)
    {
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "get_user_info");
            String xmlAns = RetryTalkToSyncServer(paramMap);
            HashMap<String, String> params = new HashMap<>();
            parseAnswerXml(xmlAns, params);
            String userName = params.get("user_name");
            String userPhone = params.get("user_phone");
            String userGender = params.get("user_gender");
            userInfo[0] = userName;
            userInfo[1] = userPhone;
            userInfo[2] = userGender;
            saveUserName(userName);
            savePhone(userPhone);
            saveGender(Integer.parseInt(userGender));
            return true;
        }
        catch(SyncException e)
        {
            handleError(e);
            return false;
        }
    }

    /**
     * Uploads the stored offline points and clears them only after the server accepted them, so a
     * failed sync keeps them for the next try.
     */
    public boolean syncPoint()
    {
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            int offlinePoint = getOfflinePoint();
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "sync_point");
            paramMap.put("offline_point", String.format("", offlinePoint));
            parseAnswerXml(RetryTalkToSyncServer(paramMap), new HashMap<String, String>());
            clearOfflinePoint();
            return true;
        }
        catch(SyncException e)
        {
            handleError(e);
            return false;
        }
    }

    /**
     * Requests the URL for one video data id and writes it into videoUrl[0]; is_user_visible must
     * be present but its value is not used.
     */
    public boolean fetchVideoUrl(int vdataId, String[] videoUrl)
    {
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        boolean rst = false;
        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "get_video_url_of_vdata");
            paramMap.put("vdata_id", String.format("", vdataId));
            String jsonAns = RetryTalkToSyncServer(paramMap);
            JSONObject jsonObj = new JSONObject(jsonAns);
            String stat = jsonObj.getString("stat");
            if(!stat.equals("succ"))
            {
                String msg = jsonObj.getString("msg");
                String strCode = jsonObj.getString("code");
                int code = Integer.parseInt(strCode);
                throw new SyncException(msg, code);
            }
            // 缺少该字段时按 JSON 错误处理
            jsonObj.getString("is_user_visible");
            videoUrl[0] = jsonObj.getString("vdata_url");
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        catch(JSONException e)
        {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return rst;
    }

    /**
     * Asks the server whether the user should purchase a good. checkCode is sent as the price
     * parameter, such as the good_price string from fetchGoodPrice. The server's answer is written
     * into shouldPurchase[0].
     */
    public boolean shouldPurchase(int goodId, int totalGoodId, String checkCode, boolean[] shouldPurchase)
    {
		if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        boolean rst = false;
        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "confirm_user_should_purchase");
            paramMap.put("good_id", String.format("", goodId));
            paramMap.put("total_good_id", String.format("", totalGoodId));
            paramMap.put("version", FileDownloader.encode(com.bradedex.xz_cidao.tool.AppPreferences.getAppVersionName()));
            paramMap.put("price", checkCode);
            String jsonAns = RetryTalkToSyncServer(paramMap);
            JSONObject jsonObj = new JSONObject(jsonAns);
            String stat = jsonObj.getString("stat");
            if(!stat.equals("succ"))
            {
                String msg = jsonObj.getString("msg");
                String strCode = jsonObj.getString("code");
                int code = Integer.parseInt(strCode);
                throw new SyncException(msg, code);
            }
            shouldPurchase[0] = jsonObj.getBoolean("should_purchase");
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        catch(JSONException e)
        {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return rst;
    }

    /**
     * Fetches a good's purchase flag and price string. Either output array may be null, in which
     * case that value is dropped while the call still returns true.
     */
    public boolean fetchGoodPrice(int totalGoodId, boolean[] shouldPurchase, String[] checkCode)
    {
		if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        boolean rst = false;
        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "get_good_price");
            paramMap.put("good_id", String.format("", totalGoodId));
            paramMap.put("version", FileDownloader.encode(com.bradedex.xz_cidao.tool.AppPreferences.getAppVersionName()));
            String jsonAns = RetryTalkToSyncServer(paramMap);
            JSONObject jsonObj = new JSONObject(jsonAns);
            String stat = jsonObj.getString("stat");
            if(!stat.equals("succ"))
            {
                String msg = jsonObj.getString("msg");
                String strCode = jsonObj.getString("code");
                int code = Integer.parseInt(strCode);
                throw new SyncException(msg, code);
            }
            boolean localShouldPurchase = jsonObj.getBoolean("should_purchase");
            String localCheckCode = jsonObj.getString("good_price");
            if(checkCode!=null)
            {
                checkCode[0] = localCheckCode;
            }
            if(shouldPurchase!=null)
            {
                shouldPurchase[0] = localShouldPurchase;
            }
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        catch(JSONException e)
        {
            NetworkUtils.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return rst;
    }

    /**
     * Level 0 gives STAGE_POINT_C (15) and level 6 gives STAGE_POINT_M (10); every other level
     * gives 0.
     */
    public int getRewardByLevel(int level)
    {
        int increase_point = 0;
        switch(level)
        {
            case 0:
                increase_point = STAGE_POINT_C;
                break;
            case 6:
                increase_point = STAGE_POINT_M;
                break;
            default:
                break;
        }
        return increase_point;
    }

    /**
     * Each reward fetch below sends its command and writes the server's increase_point into the
     * first array slot; the balance itself is updated by parseAnswerXml.
     */
    public boolean fetchDailyCheck(int[] increace_point)
    {
        boolean rst = false;
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "daily_check");
            String xmlAns = RetryTalkToSyncServer(paramMap);
            HashMap<String, String> params = new HashMap<>();
            parseAnswerXml(xmlAns, params);
            increace_point[0] = Integer.parseInt(params.get("increase_point"));
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        return rst;
    }

    public boolean fetchDailyKeepPromise(int[] increace_point)
    {
        boolean rst = false;
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "daily_keep_promise");
            String xmlAns = RetryTalkToSyncServer(paramMap);
            HashMap<String, String> params = new HashMap<>();
            parseAnswerXml(xmlAns, params);
            increace_point[0] = Integer.parseInt(params.get("increase_point"));
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        return rst;
    }

    /**
     * Sends both star levels; the server decides the reward from the pair.
     */
    public boolean fetchStarReward(int old_star_level, int star_level, int[] increace_point)
    {
        boolean rst = false;
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "star_reward");
            paramMap.put("old_star_level", String.format("", old_star_level));
            paramMap.put("star_level", String.format("", star_level));
            String xmlAns = RetryTalkToSyncServer(paramMap);
            HashMap<String, String> params = new HashMap<>();
            parseAnswerXml(xmlAns, params);
            increace_point[0] = Integer.parseInt(params.get("increase_point"));
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        return rst;
    }

    public boolean fetchMetalReward(int old_metal_level, int metal_level, int[] increace_point)
    {
        boolean rst = false;
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "metal_reward");
            paramMap.put("old_metal_level", String.format("", old_metal_level));
            paramMap.put("metal_level", String.format("", metal_level));
            String xmlAns = RetryTalkToSyncServer(paramMap);
            HashMap<String, String> params = new HashMap<>();
            parseAnswerXml(xmlAns, params);
            increace_point[0] = Integer.parseInt(params.get("increase_point"));
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        return rst;
    }

    public boolean fetchStarAndMetalReward(int old_star_level, int star_level, int old_metal_level, int metal_level, int[] increace_point)
    {
        boolean rst = false;
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "star_and_metal_reward");
            paramMap.put("old_star_level", String.format("", old_star_level));
            paramMap.put("star_level", String.format("", star_level));
            paramMap.put("old_metal_level", String.format("", old_metal_level));
            paramMap.put("metal_level", String.format("", metal_level));
            String xmlAns = RetryTalkToSyncServer(paramMap);
            HashMap<String, String> params = new HashMap<>();
            parseAnswerXml(xmlAns, params);
            increace_point[0] = Integer.parseInt(params.get("increase_point"));
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        return rst;
    }

    public boolean fetchShareReward(int[] increace_point)
    {
        boolean rst = false;
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "share_reward");
            String xmlAns = RetryTalkToSyncServer(paramMap);
            HashMap<String, String> params = new HashMap<>();
            parseAnswerXml(xmlAns, params);
            increace_point[0] = Integer.parseInt(params.get("increase_point"));
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        return rst;
    }

    public boolean fetchReviewReward(int[] increace_point)
    {
        boolean rst = false;
        if(this.isNeedLogin() && !offlineLogin())
        {
            return false;
        }

        try
        {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("cmd", "review_reward");
            String xmlAns = RetryTalkToSyncServer(paramMap);
            HashMap<String, String> params = new HashMap<>();
            parseAnswerXml(xmlAns, params);
            increace_point[0] = Integer.parseInt(params.get("increase_point"));
            rst = true;
        }
        catch(SyncException e)
        {
            handleError(e);
        }
        return rst;
    }

    /**
     * Records the error for callers and NetworkUtils; error code 2 sets needLogin, so the next
     * command logs in again first.
     */
    protected void handleError(SyncException e)
    {
		error_msg = e.getMessage();
        error_code = e.getErrorCode();
        NetworkUtils.setError(error_msg, error_code);
        e.printStackTrace();
        if(error_code==2)
        {
            this.needLogin = true;
        }
    }

    /**
     * Remembers the current email as the last one before blanking the tag, email, user name and
     * password; phone, gender and goods remain stored.
     */
    public void clearLocalAccount()
    {
        AppPreferences.setLastUserEmail(getEmail());
        saveUserTag("");
        saveEmail("");
        saveUserName("");
        savePassword("");
        ClearSyncInfo();
    }

    public void setCustomName(String customName)
    {
        this.customName = customName;
    }

    public void setCustomPath(String customPath)
    {
        this.customPath = customPath;
    }

    public String getNotebookName()
    {
        String rst = "";
        if(!TextUtils.isEmpty(customName)){
            rst = customName;
        }
        else{
            rst = this.getEmail();
        }
        return rst;
    }

    /**
     * The check is on customName, not customPath, so a custom path without a custom name is
     * ignored and the stored password is returned.
     */
    public String getNotebookPath()
    {
        String rst = "";
        if(!TextUtils.isEmpty(customName)){
            rst = customPath;
        }
        else{
            rst = this.getPassword();
        }
        return rst;
    }

    /**
     * An empty or missing server value falls back to the app's default constant.
     */
    public String getPurchasedWechat()
    {
        if(TextUtils.isEmpty(purchasedWechat))
        {
            return AppConstants.DEFAULT_PURCHASED_WECHAT;
        }
        else
        {
            return purchasedWechat;
        }
    }

    public String getPublicWechat()
    {
        if(TextUtils.isEmpty(publicWechat))
        {
            return AppConstants.DEFAULT_PUBLIC_WECHAT;
        }
        else
        {
            return publicWechat;
        }
    }

    /**
     * Returns an empty string when the server gave no calendar data; otherwise the push base URL
     * with the data appended.
     */
    public String getLiveCalendarUrl()
    {
        String rst = "";
        if(!TextUtils.isEmpty(liveCalendarData))
        {
            rst = pushDataBaseUrl+liveCalendarData;
        }
        return rst;
    }

    public String getClassPlanUrl()
    {
        String rst = "";
        if(!TextUtils.isEmpty(classPlanData))
        {
            rst = pushDataBaseUrl+classPlanData;
        }
        return rst;
    }

    /**
     * Returns the push file URL only while today falls inside pushOpenPeriod, bounds included. The
     * period must split on a hyphen into two eight-character numbers with the end not before the
     * start; for example, "11111111-22222222" gives start 11111111 and end 22222222. Any other
     * shape returns an empty string.
     */
    public String getPushUrl()
    {
        String rst = "";
        if(TextUtils.isEmpty(pushOpenPeriod)){
            return rst;
        }
        DateFormat dateFormat = new DateFormat();
        String msgDate = (String) dateFormat.format("", new Date());
        // Parts after the second one are ignored, so only the first two hyphen-separated parts are
        // checked.
        String[] ss = pushOpenPeriod.split("-");
        if(ss.length<2){
            return rst;
        }
        String pushStart = ss[0].trim();
        String pushEnd = ss[1].trim();
        if(pushStart.length()!=8 || pushEnd.length()!=8){
            return rst;
        }
        int start = Integer.parseInt(pushStart);
        int end = Integer.parseInt(pushEnd);
        if(end<start){
            return rst;
        }
        int now = Integer.parseInt(msgDate);
        if(now>=start && now<=end){        
            String urlBase = AppPreferences.replaceLegacyHost(AppPreferences.toHostUrl("http://203.0.113.10/sync/public/"));
            rst = urlBase+"push-"+pushOpenPeriod+".txt";
        }
        return rst;
    }

    /**
     * Each mark method stores today's yyyy-MM-dd string under its own preference, and one of the
     * checked-today methods compares against it.
     */
    public void markKeepPromiseToday()
    {
        String msgDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        AppPreferences.setDailyKeepPromise(msgDate);
    }

    public void markReviewToday()
    {
        String msgDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        AppPreferences.setReview(msgDate);
    }

    public void markShareToday()
    {
        String msgDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        AppPreferences.setShare(msgDate);
    }

    public void markDailyTapToday()
    {
        String msgDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        AppPreferences.setDailyTap(msgDate);
    }

    public void markWritingShareToday()
    {
        String msgDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        AppPreferences.setWritingShare(msgDate);
    }

    /**
     * True only when the date last stored by markWritingShareToday equals today's.
     */
    public boolean isStatCheckedToday()
    {
        String msgDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String found = AppPreferences.getWritingShare();
        boolean rst = found.length()>0 && found.equals(msgDate);
        return rst;
    }

    /**
     * True only when the date last stored by markKeepPromiseToday equals today's.
     */
    public boolean isVideoCheckedToday()
    {
        String msgDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String found = AppPreferences.getDailyKeepPromise();
        boolean rst = found.length()>0 && found.equals(msgDate);
        return rst;
    }

    /**
     * True only when the date last stored by markReviewToday equals today's.
     */
    public boolean isPurchaseCheckedToday()
    {
        String msgDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String found = AppPreferences.getReview();
        boolean rst = found.length()>0 && found.equals(msgDate);
        return rst;
    }

    /**
     * True only when the date last stored by markShareToday equals today's.
     */
    public boolean isLessonCheckedToday()
    {
        String msgDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String found = AppPreferences.getShare();
        boolean rst = found.length()>0 && found.equals(msgDate);
        return rst;
    }

    /**
     * True only when the date last stored by markDailyTapToday equals today's.
     */
    public boolean isSceneCheckedToday()
    {
        String msgDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String found = AppPreferences.getDailyTap();
        boolean rst = found.length()>0 && found.equals(msgDate);
        return rst;
    }

    public boolean isStageFourReached()
    {
        return matchesStage(4);
    }

    /**
     * Stages 1 and 10 match only themselves, while stages 2 to 4 also match 10; since getStage
     * returns 1, 4 or 10, a user at stage 4 matches both 4 and 10.
     */
    public boolean matchesStage(int stage)
    {
        int userStage = getStage();
        boolean rst = false;
        switch(userStage)
        {
            case 1:
                rst = stage==userStage;
                break;
            case 2:
            case 3:
            case 4:
                rst = stage==10 || stage==userStage;
                break;
            case 10:
                rst = stage==userStage;
                break;
            default:
                break;
        }
        return rst;
    }

    /**
     * Returns the cost difference between two stages, using costs 0, 5, 15 and 35 for stages 0 to
     * 3; a stage outside that range costs 0. Moving from stage 1 to 3 gives 35 - 5 = 30, and a
     * move that is not upward gives 0.
     */
    public int calcPointDelta(int oldStage, int stage)
    {
        int delta = 0;
        if(stage<=oldStage)
        {
            return delta;
        }

        int oldCost = 0;
        switch(oldStage)
        {
            case 0:
                oldCost = STAGE_POINT_D;
                break;
            case 1:
                oldCost = STAGE_POINT_E;
                break;
            case 2:
                oldCost = STAGE_POINT_F;
                break;
            case 3:
                oldCost = STAGE_POINT_I;
                break;
        }

        switch(stage)
        {
            case 0:
                delta = STAGE_POINT_D;
                break;
            case 1:
                delta = STAGE_POINT_E;
                break;
            case 2:
                delta = STAGE_POINT_F;
                break;
            case 3:
                delta = STAGE_POINT_I;
                break;
        }
        delta -= oldCost;
        return delta;
    }

    /**
     * Same as calcPointDelta but with costs 0, 0, 5 and 15 for stages 0 to 3; from 0 to 3 gives
     * 15, and from 0 to 1 gives 0.
     */
    public int calcPointDeltaAlt(int oldStage, int stage)
    {
        int delta = 0;
        if(stage<=oldStage)
        {
            return delta;
        }

        int oldCost = 0;
        switch(oldStage)
        {
            case 0:
            case 1:
                oldCost = STAGE_POINT_D;
                break;
            case 2:
                oldCost = STAGE_POINT_G;
                break;
            case 3:
                oldCost = STAGE_POINT_H;
                break;
        }

        switch(stage)
        {
            case 0:
            case 1:
                delta = STAGE_POINT_D;
                break;
            case 2:
                delta = STAGE_POINT_G;
                break;
            case 3:
                delta = STAGE_POINT_H;
                break;
        }
        delta -= oldCost;
        return delta;
    }
}
