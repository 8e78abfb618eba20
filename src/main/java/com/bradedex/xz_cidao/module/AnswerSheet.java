/*
 * Holds one page's answers keyed by question index, plus a list of flagged keys and a status
 * string, and converts them to and from JSON. Recording methods go through type-specific
 * get-or-create helpers. A write creates the answer on first use and replaces any stored answer of
 * another kind. The JSON constructor picks an answer kind from the keys each entry carries. toJson
 * writes the page only when at least one answer serializes to a non-empty object. Unchecking a
 * choice in a select_choice question can clear the whole answer and post a reset event on the
 * default EventBus.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import events.AppEvents;

public class AnswerSheet {
    /**
     * Status values are compared by exact string in isGraded and isSubmitted; setAnswerStat
     * accepts any string, including ones outside this set.
     */
    public static final String ANSWERING = "answering";
    public static final String ANSWERED = "answered";
    public static final String SUBMITTED = "submitted";
    public static final String GRADED = "graded";

    public int pageIndex;
    /**
     * Starts as ANSWERING in both constructors; the JSON constructor also falls back to it when
     * answer_stat is absent.
     */
    private String answerStat = ANSWERING;
    /**
     * Each question index holds at most one answer, so recording a different kind for the same
     * index discards the earlier one.
     */
    public Map<Integer, Question> answers = new HashMap<>();
    /**
     * Kept free of duplicates and empty keys by flagKey, in insertion order.
     */
    private List<String> flaggedKeys = new ArrayList<>();

    public AnswerSheet(int pageIdx) {
        this.pageIndex = pageIdx;
        answerStat = ANSWERING;
    }

    public AnswerSheet(JSONObject json) {
        // Any exception below is caught and printed, so a malformed entry leaves the sheet with
        // whatever was parsed before it.
        try {
            // optInt yields 0 when question_page_idx is missing or not numeric.
            pageIndex = json.optInt("question_page_idx");
            answerStat = json.optString("answer_stat", ANSWERING);
            if (json.has("question_page_answer_array")) {
                answers.clear();
                JSONArray jsonAnswers = json.getJSONArray("question_page_answer_array");
                for (int i = 0; i < jsonAnswers.length(); i++) {
                    Question quest = createAnswer(jsonAnswers.getJSONObject(i));
                    // Entries with none of the recognised keys are skipped, and a later entry with
                    // the same question index overwrites an earlier one.
                    if (quest != null)
                        answers.put(quest.getQuestionIdx(), quest);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Question createAnswer(JSONObject json) {
        if (json == null)
            return null;
        // The first matching key decides the kind, so an entry carrying both user_choices and
        // answer_array becomes a choice answer.
        if (json.has("user_choices"))
            return new Question.ChoiceQuestion(json);
        else if (json.has("answer_array"))
            return new Question.FillBlankQuestion(json);
        else if (json.has("voice_path"))
            return new Question.VoiceQuestion(json);
        else if (json.has("image_paths"))
            return new Question.PhotoQuestion(json);
        return null;
    }

    public void flagKey(String key) {
        if (TextUtils.isEmpty(key))
            return;
        if (!flaggedKeys.contains(key))
            flaggedKeys.add(key);
    }

    public void unflagKey(String key) {
        if (TextUtils.isEmpty(key))
            return;
        flaggedKeys.remove(key);
    }

    public void setAnswerStat(String stat) {
        answerStat = stat;
    }

    public void recordChoice(int questionId, int choiceId, boolean isChecked, String questionType) {
        // Only types containing "choice" are handled; any other type, or an empty one, leaves the
        // sheet unchanged.
        if (TextUtils.isEmpty(questionType) || !questionType.contains("choice"))
            return;
        // Every choice type other than exactly single_choice is treated as multi-select.
        boolean isMultiChoice = !"single_choice".equals(questionType);
        Question.ChoiceQuestion choicesAnswer = getOrCreateChoiceAnswer(questionId);
        if (isChecked) {
            if (isMultiChoice)
                choicesAnswer.addChoice(choiceId);
            else
                choicesAnswer.setChoice(choiceId);
        } else {
            // For select_choice, unchecking removes the choice only when it is the last one
            // recorded. With choices [2, 5, 7], unchecking 7 leaves [2, 5], while unchecking 5, or
            // a choice not in the list (lastIdx -1), clears all choices and posts
            // ChoiceResetEvent.
            if ("select_choice".equals(questionType)) {
                List<Integer> choices = choicesAnswer.getChoices();
                int lastIdx = choices.lastIndexOf(choiceId);
                if (lastIdx >= 0 && lastIdx == choices.size() - 1)
                    choicesAnswer.removeChoice(choiceId);
                else {
                    choicesAnswer.clearChoices();
                    EventBus.getDefault().post(new AppEvents.ChoiceResetEvent());
                }
            } else {
                choicesAnswer.removeChoice(choiceId);
            }
        }
    }

    public String getAnswerStat() {
        return answerStat;
    }

    public void recordBlankAnswer(int questionIdx, int blankIdx, String text) {
        Question.FillBlankQuestion blankAnswer = getOrCreateBlankAnswer(questionIdx);
        blankAnswer.setUserAnswer(blankIdx, text);
    }

    public int toggleImagePath(int questionIdx, String imagePath, boolean isAdding) {
        Question.PhotoQuestion imageAnswer = getOrCreateImageAnswer(questionIdx);
        return imageAnswer.addImagePath(imagePath, isAdding);
    }

    public void replaceImagePath(int questionIdx, String oldPath, String newPath, boolean saveToFile) {
        Question.PhotoQuestion imageAnswer = getOrCreateImageAnswer(questionIdx);
        // Matches the first equal path; if oldPath is absent nothing is replaced, though the
        // get-or-create call may already have stored an empty photo answer.
        int position = imageAnswer.getImagePaths().indexOf(oldPath);
        if (position >= 0)
            imageAnswer.setImage(position, newPath, saveToFile);
    }

    public void recordVoicePath(int questionIdx, String voicePath, boolean isAdding) {
        Question.VoiceQuestion audioAnswer = getOrCreateVoiceAnswer(questionIdx);
        audioAnswer.setVoice(voicePath, isAdding);
    }

    public void removeVoicePath(int questionIdx, int voiceIdx) {
        Question.VoiceQuestion audioAnswer = getOrCreateVoiceAnswer(questionIdx);
        audioAnswer.setVoiceLength(voiceIdx);
    }

    public List<String> getFlaggedKeys() {
        return flaggedKeys;
    }

    /**
     * Returns null when the index has no answer; the get-or-create helpers rely on this to decide
     * whether to create one.
     */
    public Question getAnswer(int questionId) {
        if (answers.size() > 0) {
            if (answers.containsKey(questionId))
                return answers.get(questionId);
        }
        return null;
    }

    public String getImagePathAt(int questionIdx, int pathIdx) {
        // Creates and stores an empty photo answer if none exists, so this read can still change
        // the map.
        Question.PhotoQuestion imageAnswer = getOrCreateImageAnswer(questionIdx);
        return imageAnswer.getImagePath(pathIdx);
    }

    public List<String> getAllImagePaths() {
        // Concatenates the paths of every photo answer in HashMap iteration order, which need not
        // follow question indexes.
        List<String> ret = new ArrayList<>();
        for (int key : answers.keySet()) {
            Question curr = answers.get(key);
            if (curr instanceof Question.PhotoQuestion)
                ret.addAll(((Question.PhotoQuestion)curr).getImagePaths());
        }
        return ret;
    }

    private Question.ChoiceQuestion getOrCreateChoiceAnswer(int questionId) {
        Question question = getAnswer(questionId);
        // A stored answer of another kind is replaced rather than converted, and its data is lost.
        if (question == null || !(question instanceof Question.ChoiceQuestion)) {
            question = new Question.ChoiceQuestion(questionId);
            answers.put(questionId, question);
        }
        return (Question.ChoiceQuestion)question;
    }

    private Question.PhotoQuestion getOrCreateImageAnswer(int questionId) {
        Question question = getAnswer(questionId);
        if (question == null || !(question instanceof Question.PhotoQuestion)) {
            question = new Question.PhotoQuestion(questionId);
            answers.put(questionId, question);
        }
        return (Question.PhotoQuestion)question;
    }

    private Question.FillBlankQuestion getOrCreateBlankAnswer(int questionId) {
        Question question = getAnswer(questionId);
        if (question == null || !(question instanceof Question.FillBlankQuestion)) {
            question = new Question.FillBlankQuestion(questionId);
            answers.put(questionId, question);
        }
        return (Question.FillBlankQuestion)question;
    }

    private Question.VoiceQuestion getOrCreateVoiceAnswer(int questionId) {
        Question question = getAnswer(questionId);
        if (question == null || !(question instanceof Question.VoiceQuestion)) {
            question = new Question.VoiceQuestion(questionId);
            answers.put(questionId, question);
        }
        return (Question.VoiceQuestion)question;
    }

    public boolean isGraded() {
        return GRADED.equals(answerStat);
    }

    public boolean isSubmitted() {
        return SUBMITTED.equals(answerStat);
    }

    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {
            if (answers != null && !answers.isEmpty()) {
                JSONArray questAnswerArray = new JSONArray();
                // Entries follow HashMap iteration order; answers whose JSON is null or empty are
                // left out.
                for (int qIdx : answers.keySet()) {
                    Question quest = answers.get(qIdx);
                    JSONObject json = quest.toJson();
                    if (json != null && json.length() > 0)
                        questAnswerArray.put(json);
                }

                // If nothing remains, an empty object is returned with no page index or status, so
                // a page without answers saves as {}.
                if (questAnswerArray.length() > 0) {
                    ret.put("question_page_idx", pageIndex);
                    ret.put("answer_stat", answerStat);
                    ret.put("question_page_answer_array", questAnswerArray);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
