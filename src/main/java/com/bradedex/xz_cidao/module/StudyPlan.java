/*
 * Builds a study plan from JSON: a name, a description, a bundle good id and a list of plan
 * details. Each detail names a good, a quest id and a questionnaire URL formed by prefixing the
 * base url.
 */
package com.bradedex.xz_cidao.module;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyPlan {
	public static class PlanDetail {
		public String description;
		public int goodId;
		public String name;
		public int questId;
		public String questionnaireUrl;
	}
	public List<PlanDetail> planDetails = new ArrayList<PlanDetail>();
	public String name;
	public String description;
	public int totalGoodId;
	
	/**
	 * Returns null for a null object, or when plan_detail is missing or is not an array; missing
	 * scalar keys default to empty strings or 0.
	 */
	public static StudyPlan fromJson(String url, JSONObject jsonObject) {
		StudyPlan plan = new StudyPlan();
	
		if (jsonObject == null)
			return null;
		try {
			plan.name = jsonObject.optString("name");
			plan.description = jsonObject.optString("description");
			plan.totalGoodId = jsonObject.optInt("total_good_id");
			
			//plan detail
			JSONArray details = jsonObject.getJSONArray("plan_detail");			
			for(int i=0; i<details.length(); i++){
				PlanDetail det = new PlanDetail();
				// optJSONObject returns null for a non-object entry, so each element must be an
				// object. A detail without questionnaire_url gets just the base url as its URL.
				det.name = details.optJSONObject(i).optString("name");
				det.description = details.optJSONObject(i).optString("description");
				det.goodId = details.optJSONObject(i).optInt("good_id");
				det.questId = details.optJSONObject(i).optInt("quest_id");
				det.questionnaireUrl = url + details.optJSONObject(i).optString("questionnaire_url");
				plan.planDetails.add(det);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	
		return plan;
	}
	public String getDescription() {
		return description;
	}
	public int getTotalGoodId() {
		return totalGoodId;
	}
	public String getName() {
		return name;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @param totalGoodId the totalGoodId to set
	 */
	public void setTotalGoodId(int totalGoodId) {
		this.totalGoodId = totalGoodId;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	
	
}
