/*
 * Converts a stored answer value for a question from an older questionnaire version to a newer
 * one, using a mapping table read once from a raw JSON resource. getInstance creates the single
 * instance and loads the table. upgradeAcross then applies one-step mappings version by version,
 * each looked up by question id and an exact pair of versions.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireUpgrader {
	public static QuestionnaireUpgrader instance;
	
	private String formJson;

	
	private QuestionnaireUpgrader() {
	}

	public static QuestionnaireUpgrader getInstance(){
		if(instance == null){
			instance = new QuestionnaireUpgrader();
			instance.loadFormJson();
		}
		return instance;
	}
	
	/**
	 * @param questId
	 * @param oldVersion
	 * @param newVersion
	 * @return list of new version answer
	 */
	private ArrayList<Integer> getUpgradeValues(int questId, int oldVersion, int newVersion) {
		// Copies the mapping array into a list; the list is empty when no form exists, and partial
		// if a non-integer entry is hit.
		ArrayList<Integer> answers = new ArrayList<Integer>();
		JSONArray formArray = findUpgradeForm(questId, oldVersion, newVersion);
		if(formArray == null){
			return answers;
		}
		try {
			for(int i=0; i<formArray.length(); i++){
				Integer answer = formArray.getInt(i);
				answers.add(answer);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return answers;
	}

	/**
	 * The mapping is indexed by the old value: with the form [2,0,1], value 1 becomes 0. Values
	 * outside the array, or a missing form, pass through unchanged.
	 */
	private int getUpgradedValue(int questId, int oldVersion, int newVersion, int value){
		ArrayList<Integer> values = getUpgradeValues(questId, oldVersion, newVersion);
		if(values == null || values.size() == 0){
			return value;
		}
		if(value >= 0 && value < values.size()){
			return values.get(value);
		}
		
		return value;
	}

	/**
	 * Reparses the whole table on every call; returns the upgrade_form of the first entry matching
	 * the question id and the exact old and new versions, or null if nothing matches or the JSON
	 * is malformed.
	 */
	private JSONArray findUpgradeForm(int questId, int oldVersion, int newVersion) {
		if(!TextUtils.isEmpty(formJson)){
			try {
				JSONObject root = new JSONObject(formJson);
				JSONArray list = root.getJSONArray("form_list");
				for(int i=0; i<list.length(); i++){
					JSONObject quest = list.getJSONObject(i);
					if(quest.getInt("quest_id") == questId){
						//find this question
						JSONArray upgradeForms = quest.getJSONArray("upgrade_form_list"); 
						for(int j=0; j<upgradeForms.length(); j++){
							JSONObject form = upgradeForms.getJSONObject(j);
							if(form.getInt("old_version_code") == oldVersion && form.getInt("new_version_code") == newVersion){
								return form.getJSONArray("upgrade_form");
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private void loadFormJson() {
		formJson = AppUtils.readRawResource(R.raw.quest_upgrade_form);
	}
	
	/**
	 * Chains single-step upgrades: going from version 1 to 3 maps via 1→2 and then 2→3, feeding
	 * each result into the next step. If oldVersion is not below newVersion, the value is returned
	 * as is.
	 */
	public int upgradeAcross(int questId, int oldVersion, int newVersion, int value){
		int newValue = value;
		for(int i=oldVersion; i<newVersion; i++){
			newValue = getUpgradedValue(questId, i, i+1, newValue);
		}
		return newValue;
	}

}
