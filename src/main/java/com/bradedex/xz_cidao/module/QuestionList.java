/*
 * Read-only view over a JSON array of question objects, each holding a question_type and a content
 * object with question, answer, choices and answer_array. The index-based getters pull one field
 * of one question and throw JSONException on a bad index or a missing key; getQuestionType returns
 * the empty string instead.
 */
package com.bradedex.xz_cidao.module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionList {
	JSONArray questionArray;
	
	public QuestionList(JSONArray array){
		questionArray = array;
	}
	
	public Set<Integer> getAnswerSet(int index) throws JSONException{
		JSONObject question = questionArray.getJSONObject(index);
		JSONObject contentInfo = question.getJSONObject("content");
		JSONArray jsonArray = contentInfo.getJSONArray("answer_array");
		// Duplicate entries in answer_array collapse, so [1, 1, 3] gives a set of two values.
		Set<Integer> answerSet = new HashSet<Integer>();
		for(int i = 0; i < jsonArray.length(); i++){
			answerSet.add(jsonArray.getInt(i));
		}
		return answerSet;
	}
	
	public ArrayList<String> getChoices(int index) throws JSONException{
		JSONObject question = questionArray.getJSONObject(index);
		JSONObject contentInfo = question.getJSONObject("content");
		JSONArray jsonArray = contentInfo.getJSONArray("choices");
		ArrayList<String> choices = new ArrayList<String>();
		for(int i = 0; i < jsonArray.length(); i++){
			String choiceString= jsonArray.getString(i);
			choices.add(choiceString);
		}
		return choices;
	}

	public int getChoiceCount(int index) throws JSONException{
		JSONObject question = questionArray.getJSONObject(index);
		JSONObject contentInfo = question.getJSONObject("content");
		JSONArray jsonArray = contentInfo.getJSONArray("choices");
		return jsonArray.length();
		
	}
	
	public String getAnswer(int index) throws JSONException{
		JSONObject question = questionArray.getJSONObject(index);
		JSONObject contentInfo = question.getJSONObject("content");
		return contentInfo.getString("answer");
	}
	
	public String getQuestion(int index) throws JSONException{
		JSONObject question = questionArray.getJSONObject(index);
		JSONObject contentInfo = question.getJSONObject("content");
		return contentInfo.getString("question");
	}
	
	/**
	 * Returns the held array itself, so changes made through it show up in every getter.
	 */
	public JSONArray getArray(){
		return questionArray;
	}
	
	public int size(){
		return questionArray.length();
	}
	
	public String getQuestionType(int index){
		try{
			// An index past the end returns the empty string directly; a negative index fails in
			// getJSONObject and reaches the catch.
			if(index >= questionArray.length()){
				return "";
			}
			JSONObject question = questionArray.getJSONObject(index);
			return question.getString("question_type");
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public void setArray(JSONArray array){
		questionArray = array;
	}
}
