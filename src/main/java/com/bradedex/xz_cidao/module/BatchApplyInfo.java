/*
 * Holds one batch's application settings parsed from a server JSON object, and turns its date
 * strings into display text and time-window checks. parse2 reads the required keys, applies
 * defaults for the optional ones and puts the given domain in front of the URL for the batch's
 * channel. The text getters reformat applyStartTime and lastValidDay into month-and-day form with
 * SimpleDateFormat in the default time zone. isInValidPeriod and isExpired compare the current
 * clock against a window that closes at 23:59:59 on lastValidDay.
 */
package com.bradedex.xz_cidao.module;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BatchApplyInfo {
	
	// 申请的渠道
	public static final String CHANNEL_CLASS_INTRO = "class_intro";			// 介绍
	public static final String CHANNEL_APPLY_QUESTION = "apply_question";   // 申请+问卷
	
	// 申请方式
	public String channel;				// CHANNEL_CLASS_INTRO / CHANNEL_APPLY_QUESTION 
	public String title;				// 课程介绍主标题
	public String batchName;			// 批次名
	public int goodId;			// 需要购买的产品ID
	public String bookRequest;			// book request
	public int questId;					// 对照服务器上的quest_id
	public String applyStartTime;		// 申请起始时间，yyyyMMdd-HHmmss
	public String lastValidDay;			// 申请有效截止日,yyyyMMdd
	public String firstValidTime;		// 此课程可看见的时间
	public String cardTag;				// 
	/**
	 * parse2 fills only one of infoData and questionnaireUrl, chosen by channel; the other stays
	 * the empty string.
	 */
	public String infoData;             // class介绍的URL
	public String questionnaireUrl;     // 问卷的URL
	/**
	 * Time of day in HHmmss form; parse2 defaults it to 090000, and getDeadline passes it to
	 * AppUtils.shiftDateTime.
	 */
	public String joinDelayTime;		// 加入时间延迟 
	/**
	 * Defaults to 1 in parse2; getDelayedDateText uses it as the day shift applied to
	 * lastValidDay.
	 */
	public int delayValidDay;			// 申请延时天数
	
	// 根据JSON构建申请信息
	public static BatchApplyInfo parse2(String domain, JSONObject applyJson) {
		// Returns null for null input, for a missing required key and for an unknown channel,
		// because the JSONException thrown in those cases is caught below.
		if(applyJson == null) 
			return null;
		try {
            String channel = applyJson.getString("apply_channel");
            String infoData = "";
            String questionnaireUrl = "";
            // Example: channel class_intro with info_data "/intro/1" and domain "D" gives infoData
            // "D/intro/1" and leaves questionnaireUrl empty; any other channel value is rejected.
            if (CHANNEL_CLASS_INTRO.equals(channel)) {
                infoData = domain + applyJson.getString("info_data");
            } else if (CHANNEL_APPLY_QUESTION.equals(channel)) {
                questionnaireUrl = domain + applyJson.getString("questionnaire_url");
            } else{
                throw new JSONException("apply channel not correct");
            }
			// From here, getString marks the required keys (batch_nickname, first_valid_time,
			// apply_start_time, last_valid_day, card_tag), and the opt calls supply the defaults:
			// goodId 0, questId 0, bookRequest empty, joinDelayTime 090000, delayValidDay 1.
			String batchName = applyJson.getString("batch_nickname");
			int goodId = applyJson.optInt("require_purchase_good_id", 0);
			String bookRequest = applyJson.optString("book_request");
			int questId = applyJson.optInt("quest_id");
			String firstValidTime = applyJson.getString("first_valid_time");
			String applyStartTime = applyJson.getString("apply_start_time");
			String lastValidDay = applyJson.getString("last_valid_day");
			// The fallback title is computed from batchName on every call, even when the JSON has
			// a title, because Java evaluates the argument before optString runs.
			String title = applyJson.optString("title", AppUtils.getCourseTypeName(AppUtils.getBookBaseName(batchName)));
			String cardTag = applyJson.getString("card_tag");
			String joinDelayTime = applyJson.optString("join_delay_time", "090000");
			int delayValidDay = applyJson.optInt("delay_valid_day",1);
			
			BatchApplyInfo applyInfo = new BatchApplyInfo();
			applyInfo.channel = channel;
			applyInfo.title = title;
			applyInfo.batchName = batchName;
			applyInfo.goodId = goodId;
			applyInfo.bookRequest = bookRequest;
			applyInfo.questId = questId;
			applyInfo.firstValidTime = firstValidTime;
			applyInfo.applyStartTime = applyStartTime;
			applyInfo.lastValidDay = lastValidDay;
			applyInfo.cardTag = cardTag;
			applyInfo.infoData = infoData;
			applyInfo.questionnaireUrl = questionnaireUrl;
			applyInfo.joinDelayTime = joinDelayTime;
			applyInfo.delayValidDay = delayValidDay;
			
			return applyInfo;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getBatchTitle() {
		return AppUtils.getBookBaseName(batchName);
	}
	
	public String getEndDateText() {
		// lastValidDay is read as yyyyMMdd and shown without leading zeros, so a value ending in
		// 0305 becomes 3月5日; a value that fails to parse yields the empty string.
		try {
			Date endDate = new SimpleDateFormat("yyyyMMdd").parse(lastValidDay);
			return (new SimpleDateFormat("M月d日")).format(endDate);
		} catch(ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
	public String getValidRangeText() {
		String startDateText = getStartDateText();
		String endDateText = getEndDateText();
		// Equal texts collapse to one, and that includes two empty strings after parse failures;
		// otherwise the result looks like 3月1日 - 3月15日.
		if(startDateText.equals(endDateText))
			return startDateText;
		String rangeText = String.format("%s - %s", startDateText, endDateText);
		return rangeText;
	}	
	
	public String getStartDateText() {
		try {
			// The HHmmss suffix of applyStartTime must be present for parsing, but only the month
			// and day are shown.
			Date startDate = new SimpleDateFormat("yyyyMMdd-HHmmss").parse(applyStartTime);
			return (new SimpleDateFormat("M月d日")).format(startDate);
		} catch(ParseException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getDelayedDateText() {
		// Hands the yyyyMMdd pattern, lastValidDay and the delayValidDay count to
		// AppUtils.shiftDate and returns its string as is.
		String shiftedDateStr = AppUtils.shiftDate("yyyyMMdd", lastValidDay, delayValidDay);
		return shiftedDateStr;
	}
	
	
	public String getNextDayText() {
		try {
			Date endDate = new SimpleDateFormat("yyyyMMdd").parse(lastValidDay);
			Calendar c = Calendar.getInstance();
			c.setTime(endDate);
			// Calendar carries over month and year ends, so a last day ending in 0131 yields 2月1日.
			c.add(Calendar.DAY_OF_MONTH, 1);
			return (new SimpleDateFormat("M月d日")).format(c.getTime());
		} catch(ParseException e) {
			e.printStackTrace();
		}
		return "";
	}	
	
	public String getDeadline() {
		// Builds the last second of lastValidDay in yyyyMMdd-HHmmss form, so a day ending in 0315
		// becomes ...0315-235959. It then passes that value, a zero shift and joinDelayTime to
		// AppUtils.shiftDateTime.
		String deadline = AppUtils.shiftDateTime(String.format("%s-235959", lastValidDay), "yyyyMMdd-HHmmss", 0, joinDelayTime, "HHmmss");
		return deadline;
	}
	
	public boolean isInValidPeriod() {
		Date curDate = new Date();
		// Intro-channel batches open at firstValidTime; every other channel opens at
		// applyStartTime.
		String startTimeStr = CHANNEL_CLASS_INTRO.equals(channel) ? firstValidTime :  applyStartTime;
		Date startDate = AppUtils.parseDateTime(startTimeStr);
		Date endDate = AppUtils.parseDateTime(String.format("%s-235959", lastValidDay));
		if(startDate == null || endDate == null)
			return true;		// 日期无法解析时允许进入
		// Both bounds are exclusive: a current time equal to startDate or endDate to the
		// millisecond returns false.
		if(curDate.after(startDate) && curDate.before(endDate))
			return true;
		return false;
	}
	
	public boolean isExpired() {
		Date curDate = new Date();
		Date endDate = AppUtils.parseDateTime(String.format("%s-235959", lastValidDay));		// 有效期最后可用时间是 有效期末日的23:59:59
		if(endDate == null)
			return true;	// 日期异常时，认为已过期
		// Unlike isInValidPeriod, a date that cannot be read counts as closed here. Any moment
		// after 23:59:59.000 on the last day is expired.
		if(curDate.after(endDate))
			return true;
		return false;
	}
}
