/*
 * Client for the social server's single POST endpoint, covering message-board listing and posting,
 * comments, replies, votes, badges and reputation. Each public method first makes sure of a login
 * through the inherited isNeedLogin and offlineLogin, builds a form map whose cmd field names the
 * server command, sends it with requestSocial and parses the reply as JSON. A stat of succ makes
 * the method return true; any other stat becomes a SyncException built from the reply's msg and
 * code, which the same method catches and passes to handleError. JSON failures are reported
 * through NetworkUtils.setError instead.
 */
package com.bradedex.xz_cidao.module;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.voltmemomobile.tool.NetHashUtil;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.bradedex.xz_cidao.tool.AppPreferences;

/**
 * 
 * 提供和公共结点服务器的通讯方法。 公共结点服务器负责应用内的消息广播、用户评论、点赞等功能。
 * 
 */
public class SocialClient extends UserSyncManager {

	/**
	 * Filled only by fetchMessages, which clears it after login succeeds and before the request.
	 * After a failed request it is therefore empty or holds the messages parsed before the error.
	 */
	private ArrayList<MessageInfo> messages = new ArrayList<MessageInfo>();
	/**
	 * Filled the same way by fetchTopics.
	 */
	private ArrayList<TopicInfo> topics = new ArrayList<TopicInfo>();

	// 从公共结点服务器获取信息，并检查服务器的返回值是否合法
	protected String requestSocial(Map<String, String> postMap) throws SyncManager.SyncException {

		// 向公共结点服务器的POST接口发送请求
		String result = NetHashUtil.postFormToUrl(postMap, cookie, AppPreferences.toHostUrl("http://203.0.113.10/zzsync/social/"));

		// The cookie inherited from the parent class goes with every request. Only a missing reply
		// is rejected here, with code 23; each caller checks the stat field itself.
		if (result == null) {
			throw new SyncManager.SyncException("Fail to talk to social server", 23);
		}

		AppUtils.logDebug(result);
		return result;
	}

	protected void clearMessages() {
		this.messages.clear();
	}

	protected void clearTopics() {
		this.topics.clear();
	}

	/**
	 * 获取公共结点服务器留言板的留言信息 (cmd=get_messages)
	 * 
	 * @param topic_id
	 *            留言板话题在服务器上的ID
	 * @return 是否成功
	 */
	public boolean fetchMessages(int topic_id) {
		boolean result = false;

		// 如果当前用户没有登录则离线登录
		if (isNeedLogin()) {
			// When a login is needed and offlineLogin fails, the method returns false before it
			// clears any list or sends anything; the same guard opens every command below.
			if (!offlineLogin())
				return result;
		}

		clearMessages();

		try {
			// 设置POST方式获取数据的请求参数
			Map<String, String> postDict = new HashMap<String, String>();
			// Example: topic 12 sends the form cmd=get_messages, topic_id=12.
			postDict.put("cmd", "get_messages");
			postDict.put("topic_id", String.format("%d", topic_id));

			// 获取公共结点的返回信息
			String response = requestSocial(postDict);

			// 将返回信息转换为JSON对象
			JSONObject credit = new JSONObject(response);
			// A reply without stat, or with a non-succ stat that lacks msg or code, ends in the
			// JSONException branch rather than in handleError.
			if (credit.getString("stat").equals("succ")) {
				JSONArray msgInfos = credit.getJSONArray("msgs");

				for (int i = 0; i < msgInfos.length(); i++) {
					JSONObject tmpObject = msgInfos.getJSONObject(i);
					MessageInfo message = new MessageInfo();

					// Every message key is required. One missing or wrongly typed field stops the
					// loop, so the list keeps the earlier messages and the method returns false.
					message.msgId = tmpObject.getInt("msg_id");
					message.userId = tmpObject.getInt("user_id");
					message.msg = tmpObject.getString("msg");
					message.upNum = tmpObject.getInt("up_num");
					message.downNum = tmpObject.getInt("down_num");
					message.msgTime = tmpObject.getString("msg_time");
					message.commentNum = tmpObject.getInt("comment_num");
					message.userName = tmpObject.getString("user_name");

					message.goldBadgeNum = tmpObject.getInt("gold_badge_num");
					message.silverBadgeNum = tmpObject.getInt("silver_badge_num");
					message.bronzeBadgeNum = tmpObject.getInt("bronze_badge_num");

					message.userHeadImgUrl = tmpObject.getString("user_head_img_url");

					this.messages.add(message);
				}
				result = true;
			} else {
				String errorMessage = credit.getString("msg");
				String errorCode = credit.getString("code");
				// Thrown inside the try so that the catch below routes server-reported failures
				// through handleError; the code string has to be numeric for parseInt.
				throw new SyncManager.SyncException(errorMessage, Integer.parseInt(errorCode));
			}
		} catch (SyncManager.SyncException err) {
			// After handleError the method falls through and returns false.
			handleError(err);
		} catch (JSONException e) {
			// 33 is the code that every JSON and encoding failure in this class reports.
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取公共结点服务器的留言板话题列表 (cmd=get_topic_list)
	 * 
	 * @return 是否成功
	 */
	public boolean fetchTopics() {
		boolean result = false;

		// 如果当前用户没有登录则离线登录
		if (isNeedLogin()) {
			if (!offlineLogin())
				return result;
		}

		// Cleared only after login succeeds, so a failed login keeps the previous topic list.
		clearTopics();

		try {
			// 设置POST方式获取数据的请求参数
			Map<String, String> postDict = new HashMap<String, String>();
			// The topic list request carries only the cmd field.
			postDict.put("cmd", "get_topic_list");

			// 获取公共结点的返回信息
			String response = requestSocial(postDict);

			// 将返回信息转换为JSON对象
			JSONObject credit = new JSONObject(response);
			if (credit.getString("stat").equals("succ")) {
				JSONArray topicList = credit.getJSONArray("topic_list");

				for (int i = 0; i < topicList.length(); i++) {
					JSONObject tmpObject = topicList.getJSONObject(i);
					TopicInfo topic = new TopicInfo();

					// The same rule as for messages applies: a missing topic field aborts, keeping
					// the topics read so far. extraCount is not set here and keeps its default of
					// 0.
					topic.id = tmpObject.getInt("topic_id");
					topic.alias = tmpObject.getString("topic_alias");
					topic.name = tmpObject.getString("topic_name");
					topic.pointDescription = tmpObject.getString("topic_point_description");
					topic.privilegeRequire = tmpObject.getInt("topic_privilege_require");
					this.topics.add(topic);

				}
				result = true;
			} else {
				String errorMessage = credit.getString("msg");
				String errorCode = credit.getString("code");
				throw new SyncManager.SyncException(errorMessage, Integer.parseInt(errorCode));
			}
		} catch (SyncManager.SyncException err) {
			handleError(err);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取用户奖牌情况 (cmd=get_user_badges)
	 * 
	 * @return 是否成功
	 */
	public boolean fetchUserBadges() {
		boolean result = false;

		// 如果当前用户没有登录则离线登录
		if (isNeedLogin()) {
			if (!offlineLogin())
				return result;
		}

		// Unlike the two list fetches, this command clears and fills no local state.
		try {
			// 设置POST方式获取数据的请求参数
			Map<String, String> postDict = new HashMap<String, String>();
			postDict.put("cmd", "get_user_badges");

			// 获取公共结点的返回信息
			String response = requestSocial(postDict);

			// 将返回信息转换为JSON对象
			JSONObject credit = new JSONObject(response);
			if (credit.getString("stat").equals("succ")) {

				// Success also needs the three badge detail strings; if any is missing, the reply
				// counts as a JSON error and the method returns false.
				String goldBadgeDetail = credit.getString("gold_badge_detail");
				String silverBadgeDetail = credit.getString("silver_badge_detail");
				String bronzeBadgeDetail = credit.getString("bronze_badge_detail");

				result = true;
			} else {
				String errorMessage = credit.getString("msg");
				String errorCode = credit.getString("code");
				throw new SyncManager.SyncException(errorMessage, Integer.parseInt(errorCode));
			}
		} catch (SyncManager.SyncException err) {
			handleError(err);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取用户页信息 (cmd=get_user_page_infos)
	 * 
	 * @return 始终为 false
	 */
	public boolean fetchUserPageInfo(int userId) {
		boolean result = false;

		// 如果当前用户没有登录则离线登录
		if (isNeedLogin()) {
			if (!offlineLogin())
				return result;
		}

		try {
			// 设置POST方式获取数据的请求参数
			Map<String, String> postDict = new HashMap<String, String>();
			postDict.put("cmd", "get_user_page_infos");
			// The requested user's id goes out as quest_user_id in plain decimal.
			postDict.put("quest_user_id", String.format("%d", userId));

			// 获取公共结点的返回信息
			String response = requestSocial(postDict);

			// 将返回信息转换为JSON对象
			JSONObject credit = new JSONObject(response);
			// The nested user_social_infos and user_game_infos objects must both be present, or
			// the reply ends in the JSON error branch.
			if (credit.getString("stat").equals("succ")) {

				/************* 用户基础信息 *************/
				int tmpUserId = credit.getInt("user_id");
				String tmpUserName = credit.getString("user_name");

				/************* 用户社交信息 *************/
				JSONObject userSocialInfos = credit.getJSONObject("user_social_infos");
				String tmpGender = userSocialInfos.getString("user_social_infos");
				String tmpUserHeadUrl = userSocialInfos.getString("user_head_img_url");

				/************* 用户激励信息 *************/
				JSONObject userIncentiveInfos = credit.getJSONObject("user_game_infos");
				int tmpUserEnegery = userIncentiveInfos.getInt("user_reputation");
				int tmpGoldBadgeNum = userIncentiveInfos.getInt("gold_badge_num");
				int tmpSilverBadgeNum = userIncentiveInfos.getInt("silver_badge_num");
				int tmpBronzeBadgeNum = userIncentiveInfos.getInt("bronze_badge_num");

				String tmpGoldBadgeDetail = userIncentiveInfos.getString("gold_badge_detail");
				String tmpSilverBadgeDetail = userIncentiveInfos.getString("silver_badge_detail");
				String tmpBronzeBadgeDetail = userIncentiveInfos.getString("bronze_badge_detail");
			} else {
				String errorMessage = credit.getString("msg");
				String errorCode = credit.getString("code");
				throw new SyncManager.SyncException(errorMessage, Integer.parseInt(errorCode));
			}
		} catch (SyncManager.SyncException err) {
			handleError(err);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 增加用户的声望值
	 * 
	 * @param deltaReputation
	 *            声望的变动值
	 * @param reason
	 *            声望值变动的原因
	 * @return 是否操作成功
	 */
	public boolean increaseReputation(int deltaReputation, String reason) {
		boolean result = false;

		// 如果当前用户没有登录则离线登录
		if (isNeedLogin()) {
			if (!offlineLogin())
				return result;
		}

		try {
			// 设置POST方式获取数据的请求参数
			Map<String, String> postDict = new HashMap<String, String>();
			postDict.put("cmd", "increase_user_reputation_with_reason");
			// A negative delta is formatted with a leading minus, so -5 sends
			// reputation_change=-5. The reason string is sent as given, without the URL encoding
			// used for message text.
			postDict.put("reputation_change", String.format("%d", deltaReputation));
			postDict.put("reason", reason);

			/************* 进行数据传输 *************/
			String response = requestSocial(postDict);

			/************* 处理返回数据 *************/
			JSONObject credit = new JSONObject(response);
			if (credit.getString("stat").equals("succ")) {
				result = true;
			} else {
				String errorMessage = credit.getString("msg");
				String errorCode = credit.getString("code");
				throw new SyncManager.SyncException(errorMessage, Integer.parseInt(errorCode));
			}
		} catch (SyncManager.SyncException err) {
			handleError(err);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 向公共结点服务器留言板发表言
	 * 
	 * @param topic_id
	 *            留言板话题在服务器上的ID
	 * @param string
	 *            消息内容
	 * @param msg_id
	 *            返回数据：消息在留言板中的消息ID
	 * @return 是否成功
	 */
	public boolean postMessage(String string, int topic_id, String[] msg_id) {
		boolean result = false;

		// 如果当前用户没有登录则离线登录
		if (isNeedLogin()) {
			if (!offlineLogin())
				return result;
		}

		try {
			// 设置POST方式获取数据的请求参数
			Map<String, String> postDict = new HashMap<String, String>();
			postDict.put("cmd", "post_message");
			postDict.put("topic_id", String.format("%d", topic_id));
			// Message text is URL-encoded as UTF-8 before it goes into the form map, so a space
			// becomes + and each Chinese character becomes a run of %XX sequences.
			postDict.put("msg", URLEncoder.encode(string, "utf-8"));

			/************* 进行数据传输 *************/
			String response = requestSocial(postDict);

			/************* 处理返回数据 *************/
			JSONObject credit = new JSONObject(response);
			if (credit.getString("stat").equals("succ")) {
				// The caller must pass an array of length at least 1. Slot 0 receives the server's
				// msg_id string and is written only on success.
				msg_id[0] = credit.getString("msg_id");
				result = true;
			} else {
				String errorMessage = credit.getString("msg");
				String errorCode = credit.getString("code");
				throw new SyncManager.SyncException(errorMessage, Integer.parseInt(errorCode));
			}
		} catch (SyncManager.SyncException err) {
			handleError(err);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			NetworkUtils.setError("URL format error", 33);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 为留言板上的消息发表评论
	 * 
	 * @param string
	 *            评论的内容
	 * @param msg_id
	 *            消息在留言板中的ID
	 * @return 是否操作成功
	 */
	public boolean postComment(String string, int msg_id) {
		boolean result = false;

		// 如果当前用户没有登录则离线登录
		if (isNeedLogin()) {
			if (!offlineLogin())
				return result;
		}

		try {
			// 设置POST方式获取数据的请求参数
			Map<String, String> postDict = new HashMap<String, String>();
			postDict.put("cmd", "post_text_comment");
			// msg_id here is the numeric id of the message being commented on, sent in decimal;
			// the comment text is encoded the same way as in postMessage.
			postDict.put("msg_id", String.format("%d", msg_id));
			postDict.put("text_comment", URLEncoder.encode(string, "utf-8"));

			/************* 进行数据传输 *************/
			String response = requestSocial(postDict);

			/************* 处理返回数据 *************/
			JSONObject credit = new JSONObject(response);
			if (credit.getString("stat").equals("succ")) {
				// A succ reply must still carry an integer comment_id; otherwise the JSON branch
				// makes the method return false.
				@SuppressWarnings("unused")
				int commentId = credit.getInt("comment_id");
				result = true;
			} else {
				String errorMessage = credit.getString("msg");
				String errorCode = credit.getString("code");
				throw new SyncManager.SyncException(errorMessage, Integer.parseInt(errorCode));
			}
		} catch (SyncManager.SyncException err) {
			handleError(err);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			NetworkUtils.setError("Error Coding", 33);
		}
		return result;
	}

	/**
	 * 为留言板上的消息某一条评论发表回复
	 * 
	 * @param string
	 *            回复的内容
	 * @param msg_id
	 *            信息在留言板中的ID
	 * @param comment_id
	 *            被回复的评论在评论列表中的ID
	 * @return 是否操作成功
	 */
	public boolean postReply(String string, int msg_id, int comment_id) {
		boolean result = false;

		// 如果当前用户没有登录则离线登录
		if (isNeedLogin()) {
			if (!offlineLogin())
				return result;
		}

		try {
			// 设置POST方式获取数据的请求参数
			Map<String, String> postDict = new HashMap<String, String>();
			// Uses the same cmd as postComment and differs only by the extra reply_comment_id
			// field and by the text_reply key in place of text_comment.
			postDict.put("cmd", "post_text_comment");
			postDict.put("msg_id", String.format("%d", msg_id));
			postDict.put("reply_comment_id", String.format("%d", comment_id));
			postDict.put("text_reply", URLEncoder.encode(string, "utf-8"));

			/************* 进行数据传输 *************/
			String response = requestSocial(postDict);

			/************* 处理返回数据 *************/
			JSONObject credit = new JSONObject(response);
			if (credit.getString("stat").equals("succ")) {
				@SuppressWarnings("unused")
				int commentId = credit.getInt("comment_id");

				result = true;
			} else {
				String errorMessage = credit.getString("msg");
				String errorCode = credit.getString("code");
				throw new SyncManager.SyncException(errorMessage, Integer.parseInt(errorCode));
			}
		} catch (SyncManager.SyncException err) {
			handleError(err);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			NetworkUtils.setError("Error Coding", 33);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 请求特定的奖牌，符合条件时会奖励该用户 (cmd=quest_badge_for_user)
	 * 
	 * @param badgeAlias
	 *            奖牌别名(alias)
	 * @param additionYmlInfos
	 *            奖牌详细信息（未发送）
	 * @return 是否操作成功
	 */
	public boolean questBadge(String badgeAlias, String additionYmlInfos) {
		boolean result = false;

		// 如果当前用户没有登录则离线登录
		if (isNeedLogin()) {
			if (!offlineLogin())
				return result;
		}

		try {
			// 设置POST方式获取数据的请求参数
			Map<String, String> postDict = new HashMap<String, String>();
			postDict.put("cmd", "quest_badge_for_user");
			// badge_alias is sent as given, and only stat is read from the reply.
			postDict.put("badge_alias", badgeAlias);

			/************* 进行数据传输 *************/
			String response = requestSocial(postDict);

			/************* 处理返回数据 *************/
			JSONObject credit = new JSONObject(response);
			if (credit.getString("stat").equals("succ")) {
				result = true;
			} else {
				String errorMessage = credit.getString("msg");
				String errorCode = credit.getString("code");
				throw new SyncManager.SyncException(errorMessage, Integer.parseInt(errorCode));
			}
		} catch (SyncManager.SyncException err) {
			handleError(err);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 反对某一留言板消息 (cmd=vote_down)
	 * 
	 * @param msgId
	 *            消息在数据库中的ID
	 * @return 是否操作成功
	 */
	public boolean voteDown(int msgId) {
		boolean result = false;

		// 如果当前用户没有登录则离线登录
		if (isNeedLogin()) {
			if (!offlineLogin())
				return result;
		}

		try {
			// 设置POST方式获取数据的请求参数
			Map<String, String> postDict = new HashMap<String, String>();
			// voteDown and voteUp differ only in the cmd value; both send the id as msg_id in
			// decimal.
			postDict.put("cmd", "vote_down");
			postDict.put("msg_id", String.format("%d", msgId));

			/************* 进行数据传输 *************/
			String response = requestSocial(postDict);

			/************* 处理返回数据 *************/
			JSONObject credit = new JSONObject(response);
			if (credit.getString("stat").equals("succ")) {
				result = true;
			} else {
				String errorMessage = credit.getString("msg");
				String errorCode = credit.getString("code");
				throw new SyncManager.SyncException(errorMessage, Integer.parseInt(errorCode));
			}
		} catch (SyncManager.SyncException err) {
			handleError(err);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 赞某一留言板消息 (cmd=vote_up)
	 * 
	 * @param msgId
	 *            消息在数据库中的ID
	 * @return 是否操作成功
	 */
	public boolean voteUp(int msgId) {
		boolean result = false;

		// 如果当前用户没有登录则离线登录
		if (isNeedLogin()) {
			if (!offlineLogin())
				return result;
		}

		try {
			// 设置POST方式获取数据的请求参数
			Map<String, String> postDict = new HashMap<String, String>();
			postDict.put("cmd", "vote_up");
			postDict.put("msg_id", String.format("%d", msgId));

			/************* 进行数据传输 *************/
			String response = requestSocial(postDict);

			/************* 处理返回数据 *************/
			JSONObject credit = new JSONObject(response);
			if (credit.getString("stat").equals("succ")) {
				result = true;
			} else {
				String errorMessage = credit.getString("msg");
				String errorCode = credit.getString("code");
				throw new SyncManager.SyncException(errorMessage, Integer.parseInt(errorCode));
			}
		} catch (SyncManager.SyncException err) {
			handleError(err);
		} catch (JSONException e) {
			NetworkUtils.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return result;
	}
}
