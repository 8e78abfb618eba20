package com.bradedex.voltmemomobile.PackCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sentence quiz: MixRecite's fill-the-blank questions (type 1) over chosen words, with the
 * sentences given by PrepareSentenceData. Answers reach the book on ApplyChange.
 */
public class SentenceRecite extends MixReciteQuiz {
	/**
	 * Takes shuffleSize of the words at random (all when 0) that have a sentence of at most
	 * lengthLimit characters (any when 0).
	 */
	public boolean ArrangeData(long pnb, int[] arrayInts, int shuffuleSize, int lengthLimit) {
		int[] words = MixRecite.pick(NoteBook.fromHandle(pnb), arrayInts, shuffuleSize, 0);
		core.limitSentences(lengthLimit);
		return core.ArrangeDataWithMethodsV2(pnb, words, words, new int[]{1});
	}

	/**
	 * Reads the sentences: a JSON array of {"word", "sentence", "translation"}, the sentence
	 * marking the word's form in [brackets].
	 */
	public boolean PrepareSentenceData(String jsonString) {
		try {
			JSONArray list = new JSONArray(jsonString);
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				core.addSentence(o.getString("word"), o.getString("sentence"), o.getString("translation"), "");
			}
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public boolean PrepareQuestion() {
		return core.GenerageQuestionType() && core.PrepareQuestion();
	}

	public void RemoveOneChoice(int selectedChoice, boolean responsePadConfirmed) {
		core.RemoveOneChoice(selectedChoice, responsePadConfirmed);
	}

	public String GetQuestionSentence() {
		return core.GetQuestionSentence();
	}

	public String GetQuestionTranslation() {
		return core.GetQuestionTranslation();
	}

	public int[] GetSentenceChoices() {
		return core.GetSentenceChoices();
	}

	public int GetRightIdx() {
		return core.GetRightIdx();
	}
}
