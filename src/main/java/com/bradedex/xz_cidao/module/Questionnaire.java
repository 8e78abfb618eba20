/*
 * Parses one questionnaire from JSON. Its shared text and media fields sit alongside a type string
 * that decides which Question2 subclass each entry in questions becomes, and the photo and record
 * counts are derived from that type. Relative media paths are prefixed with a base URL at
 * construction, and toJson writes the fields back out together with each question's own JSON.
 * Score, correct answers and choices are not read from the JSON; callers set them through setters
 * that replace the list contents.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questionnaire{
	public static final String SINGLE_CHOICE = "single_choice";
	public static final String INPUT = "input";
	public static final String SELECT_CHOICE = "select_choice";
	public static final String MULTI_CHOICE = "multi_choice";
	public static final String TAKE_PHOTO = "take_photo";
	public static final String PHOTO_REVIEW = "photo_review";
	public static final String RECORD = "record";
	public static final String RECORD_SPEAK = "record_speak";

	/**
	 * Photos allowed per question; when max_photo_count is absent, the constructor sets 3 for
	 * photo_review and 9 for every other type.
	 */
	public int maxPhotoCount = 9;
	private String singlePassRate;
	
	private String voiceUrl;
	private String voiceText;
	private String imageUrl;
	private String type;
	private double imageRatio;
	private String title;
	private String decipherText;
	private String decipherImage;

	private int score;
	private List<String> correctAnswers = new ArrayList<>();

	private boolean enabled = true;
	private ArrayList<Question2> questions = new ArrayList<Question2>();
	private String submitRequire = "";
	private List<String> choices = new ArrayList<>();
	
	public double getImageRatio() {
		return imageRatio;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public Question2 getQuestion(int index){
		if(questions == null || questions.isEmpty() || index < 0 || index >= questions.size())
			return null;
		
		return questions.get(index);
	}

	public int getQuestionCount(){
		return questions != null ? questions.size() : 0;
	}

	/**
	 * Returns the question's own type when it is set, and falls back to the questionnaire type for
	 * a missing question or an empty type.
	 */
	public String getQuestionImage(int index) {
		Question2 question = getQuestion(index);
		if (question == null || TextUtils.isEmpty(question.getQuestionType()))
			return type;
		else
			return question.getQuestionType();
	}

	public String getSinglePassRate() {
		return singlePassRate;
	}
	
	/**
	 * Only the two photo types count: question count times maxPhotoCount, e.g. 2 questions with
	 * the default of 9 give 18; other types give 0.
	 */
	public int getTotalPhotoCount() {
		return (TAKE_PHOTO.equals(type) || PHOTO_REVIEW.equals(type)) ? questions.size() * maxPhotoCount : 0;
	}

	public String getSubmitRequire() { return submitRequire; }

	public int getRecordCount() {
		return (RECORD.equals(type) || RECORD_SPEAK.equals(type)) ? questions.size() : 0;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}
	
	public List<String> getChoices() {
		return Collections.unmodifiableList(choices);
	}

	public String getVoiceText() {
		return voiceText;
	}
	
	public String getVoiceUrl() {
		return voiceUrl;
	}
	
	public boolean hasDecipherContent(){
		return !TextUtils.isEmpty(getVoiceText())
				|| !TextUtils.isEmpty(getDecipherText())
				|| !TextUtils.isEmpty(getDecipherImage());
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * True if the questionnaire itself, or any non-null question, has a non-empty voice URL.
	 */
	public boolean hasContent(){
		if(!TextUtils.isEmpty(this.getVoiceUrl()))
			return true;

		if(questions != null && questions.size() > 0) {
			for(Question2 question : questions) {
				if(question == null) {
					continue;
				}
				if(!TextUtils.isEmpty(question.getVoiceUrl())) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * A null object leaves every field at its default. A JSON error while reading questions stops
	 * parsing, and the questions read so far are kept.
	 */
	public Questionnaire(String url, JSONObject jsonObject) {
			if (jsonObject == null)
				return;
			try {
				title = jsonObject.optString("title");
				voiceUrl = jsonObject.optString("voice_url");
				voiceText = jsonObject.optString("voice_text");
				decipherText = jsonObject.optString("decipher_text");
				decipherImage = jsonObject.optString("decipher_image");
				imageUrl = jsonObject.optString("image_url");
				// -1 marks a missing ratio.
				imageRatio = jsonObject.optDouble("image_ratio", -1);
				// Only non-empty paths get the base url prepended; empty ones stay empty, so the
				// emptiness checks in hasContent and getResourceUrls still treat them as absent.
				if(!TextUtils.isEmpty(voiceUrl)){
					voiceUrl = url + voiceUrl;
				}
				if(!TextUtils.isEmpty(imageUrl)){
					imageUrl = url + imageUrl;
				}
				if(!TextUtils.isEmpty(decipherImage)){
					decipherImage = url + decipherImage;
				}
				type = jsonObject.optString("type");
				singlePassRate = jsonObject.optString("single_pass_rate");
				submitRequire = jsonObject.optString("submit_require", "");
				maxPhotoCount = jsonObject.optInt("max_photo_count",
						PHOTO_REVIEW.equals(type) ? 3 : 9);
				
				if (jsonObject.has("questions")) {
					questions.clear();
					// multi questions
					JSONArray questionArray = jsonObject.getJSONArray("questions");
					for (int i = 0; i < questionArray.length(); ++i) {
						Question2 question = createQuestion(i, url, questionArray.getJSONObject(i));
						if(question != null) {
							questions.add(question);
							// Record types, and any questionnaire with a submit requirement, keep
							// only the first question that was successfully created.
							if(RECORD.equals(type) || RECORD_SPEAK.equals(type) || !TextUtils.isEmpty(submitRequire)){
								break; // support only one question
							}
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	private Question2 createQuestion(int id, String baseUrl, JSONObject json) {
		if(json == null) { return null; }
		Question2 question;

		// type must already be set; the three choice types share ChoiceQuestion and get the
		// questionnaire type copied in, input becomes a BlankQuestion, and any other type a
		// BasicQuestion.
		switch (type) {
			case SINGLE_CHOICE:
			case SELECT_CHOICE:
			case MULTI_CHOICE:
				question = new Question2.ChoiceQuestion(id, baseUrl, json);
				question.setQuestionType(type);
				break;
			case INPUT:
				question = new Question2.BlankQuestion(id, baseUrl, json);
				break;
			default:
				question = new Question2.BasicQuestion(id, baseUrl, json);
				break;
		}

		return question;
	}

	public void setSinglePassRate(String singlePassRate) {
		this.singlePassRate = singlePassRate;
	}

	/**
	 * Copies into the owned list, so later changes to newChoices do not show here; null or an
	 * empty list just clears it.
	 */
	public void setChoices(List<String> newChoices) {
		choices.clear();
		if(newChoices != null && !newChoices.isEmpty()){
			choices.addAll(newChoices);
		}
	}
	
	/**
	 * Writes the URLs with the base url already prefixed. Score, pass rate, max photo count,
	 * choices and correct answers are left out, and null is returned on a JSON error.
	 */
	public JSONObject toJson(){
		try {
			JSONObject json = new JSONObject();
			json.put("title", title);
			json.put("voice_url", voiceUrl);
			json.put("voice_text", voiceText);
			json.put("decipher_text", decipherText);
			json.put("decipher_image", decipherImage);
			json.put("image_url", imageUrl);
			json.put("image_ratio", imageRatio);
			json.put("type", type);
			json.put("submit_require", submitRequire);

			if(questions != null && !questions.isEmpty()){
				JSONArray array = new JSONArray();
				for(Question2 question : questions){
					JSONObject jquestion = question.toJson();
					array.put(jquestion);
				}
				json.put("questions", array);
			}

			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Collects the questionnaire's non-empty voice and image URLs, then each question's non-empty
	 * image URL, in that order; the decipher image is not included.
	 */
	public List<String> getResourceUrls(){
		List<String> list = new ArrayList<String>();

		if(!TextUtils.isEmpty(getVoiceUrl())){
			list.add(getVoiceUrl());
		}

		if(!TextUtils.isEmpty(getImageUrl())){
			list.add(getImageUrl());
		}

		for(Question2 question : questions){
			if(!TextUtils.isEmpty(question.getImageUrl())){
				list.add(question.getImageUrl());
			}
		}
		
		return list;
	}

	public String getDecipherImage() {
		return decipherImage;
	}

	public String getDecipherText() {
		return decipherText;
	}

	public int getScore() {
		return score;
	}

	public List<String> getCorrectAnswers() {
		return Collections.unmodifiableList(correctAnswers);
	}
	
	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setCorrectAnswers(List<String> newCorrect) {
		correctAnswers.clear();
		if(newCorrect != null && !newCorrect.isEmpty()){
			correctAnswers.addAll(newCorrect);
		}
	}

}
