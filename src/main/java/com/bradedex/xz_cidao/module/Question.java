/*
 * Models a user's answer to one question. The abstract base holds the "question_idx", and four
 * nested kinds (voice, photo, fill-blank and choice) each decide when they count as answered and
 * how they serialize to JSON. Each kind has an int constructor for a fresh answer and a JSONObject
 * constructor that reads back the keys its toJson writes. Each toJson returns an empty object when
 * there is no answer, so the index is not stored in that case. Each JSON constructor accepts null
 * and then keeps its defaults.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Question {
	private int questionIdx;
	
	/**
	 * A voice answer counts as answered only when a recording path is set and its sent flag is
	 * true.
	 */
	public static class VoiceQuestion extends Question{
		private String voicePath;
		private int voiceLength;
		private boolean sent;
		
		@Override
		public boolean isAnswered() {
			return !TextUtils.isEmpty(voicePath) && sent;
		}
		
		@Override
		public JSONObject toJson() {
			JSONObject jsonObj = new JSONObject();
			try {
				// With no recording path this yields {}, so rebuilding from it gives question
				// index 0.
				if(!TextUtils.isEmpty(voicePath)) {
					jsonObj.put("question_idx", getQuestionIdx());
					jsonObj.put("voice_path", voicePath);
					jsonObj.put("voice_length", voiceLength);
					jsonObj.put("send_stat", sent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObj;
		}
		
		public int getVoiceLength() {
			return voiceLength;
		}
		
		public String getVoicePath() {
			return voicePath;
		}
		
		public void setVoiceLength(int length) {
			voiceLength = length;
		}
		
		public void setVoice(String voicePath, boolean sent) {
			this.voicePath = voicePath;
			this.sent = sent;
		}
		
		public VoiceQuestion(int questionIdx){
			super(questionIdx);
		}
		
		public VoiceQuestion(JSONObject jsonObj) {
			super(jsonObj);
			if(jsonObj == null) 
				return;
			
			// Missing keys give "", 0 and false, so a rebuilt question without "voice_path"
			// reports not answered.
			voicePath = jsonObj.optString("voice_path");
			voiceLength = jsonObj.optInt("voice_length", 0);
			sent = jsonObj.optBoolean("send_stat");
		}
	}
	
	public static class PhotoQuestion extends Question {
		/**
		 * imagePaths and sendStats are parallel lists, where index i of one describes index i of
		 * the other. addImagePath, setImage and removeImage update both lists together.
		 */
		private ArrayList<String> imagePaths = new ArrayList<String>();
		private List<Boolean> sendStats = new ArrayList<Boolean>();

		/**
		 * Checks only the flags that are present, so an empty flag list counts as all sent.
		 */
		private boolean allSent() {
			for(int idx = 0; idx < sendStats.size(); ++idx) {
				if(!sendStats.get(idx))
					return false;
			}
			return true;
		}
		
		@Override
		public boolean isAnswered() {
			// For example, two paths with flags [true,false] give false; after setImage(1, path,
			// true) the result is true.
			return imagePaths != null && imagePaths.size() > 0 && allSent();
		}
		
		@Override
		public JSONObject toJson() {
			JSONObject jsonObj = new JSONObject();
			try {
				if(imagePaths != null && imagePaths.size() > 0) {
					jsonObj.put("question_idx", getQuestionIdx());
					
					JSONArray pathArray = new JSONArray();
					for(int idx = 0; idx < imagePaths.size(); ++idx) { 
						pathArray.put(imagePaths.get(idx));
					}
					jsonObj.put("image_paths", pathArray);
					
					JSONArray statArray = new JSONArray();
					for(int idx = 0; idx < sendStats.size(); ++idx) {
						statArray.put(sendStats.get(idx));
					}
					jsonObj.put("send_stat", statArray);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObj;
		}
		
		/**
		 * A path already present is rejected with -1; otherwise the path and its flag are appended
		 * and the new index is returned (0 for the first image).
		 */
		public int addImagePath(String path, boolean sent) {
			if(!imagePaths.contains(path)) {
				imagePaths.add(path);
				sendStats.add(sent);
				return imagePaths.size() - 1;
			}
			return -1;
		}
		
		/**
		 * Appends paths only, with no send flags for them.
		 */
		public void addImagePaths(List<String> paths) {
			if(paths != null && paths.size() > 0)
				imagePaths.addAll(paths);
		}
		
		public void setImage(int idx, String path, boolean stat) {
			// An index outside either list is ignored without any error.
			if(idx >= 0 && idx < imagePaths.size() && idx < sendStats.size()) {
				imagePaths.set(idx, path);
				sendStats.set(idx, stat);
			}
		}
		
		/**
		 * The paths are cleared together with their send flags.
		 */
		public void clearImages() {
			imagePaths.clear();
			sendStats.clear();
		}
		
		public int getImageCount() {
			return imagePaths != null ? imagePaths.size() : 0;
		}
		
		/**
		 * Read-only views backed by the live lists, so they reflect later changes.
		 */
		public List<String> getImagePaths() {
			return Collections.unmodifiableList(imagePaths);
		}

		public List<Boolean> getSendStats() {
			return Collections.unmodifiableList(sendStats);
		}
		
		public boolean isSent(int idx) {
			if(idx >= 0 && idx < sendStats.size()) {
				return sendStats.get(idx).booleanValue();
			}
			return false;
		}
		
		public String getImagePath(int idx) {
			return idx >= 0 && idx < imagePaths.size() ? imagePaths.get(idx) : "";
		}

		/**
		 * Returns the removed path, or "" when the index is out of range. The flag at the same
		 * index is removed only if one exists.
		 */
		public String removeImage(int idx) {
			String path = "";
			if(idx >= 0 && idx < imagePaths.size()) {
				path = imagePaths.get(idx);
				imagePaths.remove(idx);
				
				if(idx < sendStats.size())
					sendStats.remove(idx);
			}
			
			return path;
		}
		
		public PhotoQuestion(int questionIdx) {
			super(questionIdx);
		}
		
		public PhotoQuestion(JSONObject jsonObj){
			super(jsonObj);
			if(jsonObj == null) 
				return;
			
			try {
				if (jsonObj.has("image_paths")) {
					// If a JSONException is raised, entries read before it are kept. A failure on
					// "image_paths" also means "send_stat" is never read.
					imagePaths.clear();
					
					JSONArray pathArray = jsonObj.getJSONArray("image_paths"); 
					for(int idx = 0; idx < pathArray.length(); ++idx) { 
						imagePaths.add(pathArray.getString(idx));
					}
				}
				
				if(jsonObj.has("send_stat")) {
					sendStats.clear();
					
					JSONArray sendStatArray = jsonObj.getJSONArray("send_stat");
					for(int idx = 0; idx < sendStatArray.length(); ++idx) {
						sendStats.add(Boolean.valueOf(sendStatArray.getBoolean(idx)));
					}
				}					
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static class FillBlankQuestion extends Question{
		/**
		 * One blank's answer, identified by blankIndex, with optional grade fields. A blank
		 * appears in JSON only if at least one of its strings is non-empty.
		 */
		public static class BlankAnswer {
			private String gradeStat;
			private String userAnswer;
			private String gradeText;
			private int blankIndex;
			
			public JSONObject toJson() {
				JSONObject jsonObject = new JSONObject();
					try {
						if(!TextUtils.isEmpty(userAnswer)) {
							jsonObject.put("user_answer", userAnswer);
						}
						
						if(!TextUtils.isEmpty(gradeStat)) {
							jsonObject.put("grade_stat", gradeStat);
						}
						
						if(!TextUtils.isEmpty(gradeText)) {
							jsonObject.put("grade_text", gradeText);
						}
						
						// The index is written only when some field was written, so an empty blank
						// serializes to {}.
						if(jsonObject.length() > 0) {
							jsonObject.put("question_block_idx", blankIndex);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				return jsonObject;
			}
			
			public BlankAnswer(int blankIndex) {
				this.blankIndex = blankIndex;
			}
			
			public BlankAnswer(JSONObject jsonObject) {
				// Missing keys default to 0 and "", so an entry without "question_block_idx" maps
				// to blank 0.
				blankIndex = jsonObject.optInt("question_block_idx");
				userAnswer = jsonObject.optString("user_answer");
				gradeStat = jsonObject.optString("grade_stat");
				gradeText = jsonObject.optString("grade_text");
			}
		}
		
		/**
		 * The expected number of blanks. It stays 0 until setBlankCount is called, and isAnswered
		 * compares the blank list against it.
		 */
		private int blankCount = 0;
		private ArrayList<BlankAnswer> blanks = new ArrayList<BlankAnswer>();
		
		/**
		 * Linear search by blankIndex. A blank that is not found is created and appended, so
		 * isRight and setRight also add entries to blanks.
		 */
		private BlankAnswer findOrCreateBlank(int blankIndex) {
			for(BlankAnswer blank:blanks) {
				if(blank.blankIndex == blankIndex)
					return blank;
			}
			
			BlankAnswer blank = new BlankAnswer(blankIndex);
			blanks.add(blank);
			return blank;
		}
		
		@Override
		public boolean isAnswered() {
			if(blanks == null || blanks.isEmpty())
				return false;
			
			// For example, with blankCount 3 and answers only for blanks 0 and 2, the size is 2,
			// which is less than 3, so the result is false. A blank created only by isRight has an
			// empty answer and also fails the loop below.
			if(blanks.size() < blankCount)
				return false;
			
			for(BlankAnswer blank:blanks) {
				if(blank == null || TextUtils.isEmpty(blank.userAnswer))
					return false;
			}
			return true;
		}
		
		@Override
		public JSONObject toJson() {
			JSONObject jsonObj = new JSONObject();
			try {
				if(blanks != null && blanks.size() > 0) {
					jsonObj.put("question_idx", getQuestionIdx());
					
					JSONArray answerArray = new JSONArray();
					for(int idx = 0; idx < blanks.size(); ++idx) { 
						BlankAnswer blank = blanks.get(idx);
						// Blanks whose fields are all empty are left out of the array.
						if(blank.toJson().length() > 0)
							answerArray.put(blanks.get(idx).toJson());
					}
					
					// If every blank is empty, the object holds only question_idx and no
					// answer_array.
					if(answerArray.length() > 0)
						jsonObj.put("answer_array", answerArray);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObj;
		}
		
		public FillBlankQuestion(int questionIdx) {
			super(questionIdx);
		}
		
		public FillBlankQuestion(JSONObject jsonObj){
			super(jsonObj);
			if(jsonObj == null) 
				return;
			
			try {
				if(jsonObj.has("answer_array")) {
					blanks.clear();
					JSONArray jsonArray = jsonObj.getJSONArray("answer_array");
					for(int idx = 0; idx < jsonArray.length(); ++idx) {
						JSONObject blankObj = jsonArray.getJSONObject(idx);
						BlankAnswer blank = new BlankAnswer(blankObj);
						blanks.add(blank);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public void setUserAnswer(int blankIndex, String answser) {
			BlankAnswer blank = findOrCreateBlank(blankIndex);
			blank.userAnswer = answser;
		}
		
		/**
		 * Keys are blank indexes. A blank touched only by setRight or isRight maps to a null
		 * answer.
		 */
		public Map<Integer, String> getUserAnswers() {
			Map<Integer, String> answers = new HashMap<Integer, String>();
			for(BlankAnswer blank:blanks) {
				answers.put(blank.blankIndex, blank.userAnswer);
			}
			return answers;
		}
		
		public boolean isRight(int blankIndex) {
			BlankAnswer blank = findOrCreateBlank(blankIndex);
			// True only when an answer exists and the grade is "right"; an unknown index creates
			// an empty blank and returns false.
			return !TextUtils.isEmpty(blank.userAnswer) && "right".equals(blank.gradeStat);
		}
		
		public void setRight(int blankIndex, boolean right) {
			BlankAnswer blank = findOrCreateBlank(blankIndex);
			if(right)
				blank.gradeStat = "right";
			else
				blank.gradeStat = "wrong";
		}
		
		public void setBlankCount(int count) {
			blankCount = count;
		}
	}
	
	public static class ChoiceQuestion extends Question{
		/**
		 * addChoice keeps the values distinct, while setChoice replaces them all with a single
		 * value.
		 */
		private List<Integer> choices = new ArrayList<>();
		private String gradeStat;
		private String gradeText;
		
		@Override
		public boolean isAnswered() {
			// Only whether a choice exists counts; the grade fields are ignored here.
			return choices != null && choices.size() > 0; 
		}
		
		@Override
		public JSONObject toJson() {
			JSONObject jsonObj = new JSONObject();
			try {
				if(choices != null && choices.size() > 0) {
					jsonObj.put("question_idx", getQuestionIdx());
					
					JSONArray choiceArray = new JSONArray();
					for(Integer choice : choices) {
						choiceArray.put(choice.intValue());
					}
					jsonObj.put("user_choices", choiceArray);
					
					if(!TextUtils.isEmpty(gradeStat)) {
						jsonObj.put("grade_stat", gradeStat);
					}
					
					if(!TextUtils.isEmpty(gradeText)) {
						jsonObj.put("grade_text", gradeText);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObj;
		}
		
		public void addChoice(Integer choice) {
			if(!choices.contains(choice)) {
				choices.add(choice);
			}
		}
		
		public void setChoice(Integer choice) {
			choices.clear();
			choices.add(choice);
		}
		
		public List<Integer> getChoices() {
			return Collections.unmodifiableList(choices);
		}
		
		public void clearChoices(){
			choices.clear();
		}
		
		public void removeChoice(Integer choice) {
			if(choices.contains(choice)) {
				// The argument is an Integer, so List.remove(Object) removes by value, not by
				// position. For example, removing 2 from [5,2] leaves [5].
				choices.remove(choice);
			}
		}
		
		public void setRight(boolean right) {
			if(right)
				this.gradeStat = "right";
			else
				this.gradeStat = "wrong";
		}
		
		public ChoiceQuestion(int questionIdx){
			super(questionIdx);
		}
		
		public ChoiceQuestion(JSONObject jsonObj) {
			super(jsonObj);
			if(jsonObj == null) 
				return;
			
			try {
				if(jsonObj.has("user_choices")) {
					choices.clear();
					
					JSONArray choiceArray = jsonObj.getJSONArray("user_choices");
					for(int idx = 0; idx < choiceArray.length(); ++idx) {
						// Elements that cannot be read as ints become -1. The grade fields are
						// read only when "user_choices" is present.
						choices.add(Integer.valueOf(choiceArray.optInt(idx, -1)));
					}
					
					gradeStat = jsonObj.optString("grade_stat");
					gradeText = jsonObj.optString("grade_text");
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public Question(int questionIdx){
		this.questionIdx = questionIdx;
	}
	
	public abstract boolean isAnswered();
	public abstract JSONObject toJson();
	
	public int getQuestionIdx() {
		return questionIdx;
	}
	
	public Question(JSONObject jsonObj){
		if(jsonObj == null)
			return;
		
		// A null object leaves the index at 0, and a missing key also gives 0.
		this.questionIdx = jsonObj.optInt("question_idx");
	}
	
}
