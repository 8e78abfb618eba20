package com.bradedex.voltmemomobile.PackCore;

import org.json.JSONArray;
import org.json.JSONException;


/**
 * A spelling quiz: MixRecite's spell questions (type 0) over chosen words. Answers reach the book
 * on ApplyChange.
 */
public class SpellRecite extends MixReciteQuiz {
	/**
	 * Takes shuffleSize of the words at random (all when 0) whose reading has at most lengthLimit
	 * kana pieces (any when 0).
	 */
	public boolean ArrangeData(long pnb, int[] arrayInts,
			int shuffuleSize, int lengthLimit) {
		int[] words = MixRecite.pick(NoteBook.fromHandle(pnb), arrayInts, shuffuleSize, lengthLimit);
		return core.ArrangeDataWithMethodsV2(pnb, words, words, new int[]{0}) && core.GenerageQuestionType();
	}

	public boolean CheckChoiceMatch(String selectChoice) {
		return core.CheckChoiceMatch(selectChoice);
	}

	/** Adds kana for the wrong choices, given as a JSON array of strings. */
	public boolean PrepareSpellData(String jsonString) {
		try {
			JSONArray kana = new JSONArray(jsonString);
			for (int i = 0; i < kana.length(); i++) {
				core.addKana(kana.getString(i));
			}
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public String[] GetSpellChoices() {
		return core.GetSpellChoices();
	}

	public int GetRightNoteBookIdx() {
		return core.GetRightNoteBookIdx();
	}

	public String GetRightKanji() {
		return core.spellingOfCurrent();
	}

	public String GetRightExplain() {
		return core.GetRightExplain();
	}

	public String GetSpellAnswer() {
		return core.GetSpellAnswer();
	}

	public void MoveToNextQuestion(boolean isCorrect) {
		core.MoveToNextQuestion(isCorrect);
		core.GenerageQuestionType();
	}

	/** True when the chosen pieces, in order, spell the answer. */
	public boolean CheckChoices(String[] choicesStringArray) {
		StringBuilder sb = new StringBuilder();
		for (String c : choicesStringArray) {
			sb.append(c);
		}
		return core.CheckChoiceMatch(sb.toString());
	}
}
