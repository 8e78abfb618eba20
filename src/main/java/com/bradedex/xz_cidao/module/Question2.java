/*
 * Models questions read from JSON. A base class holds shared text, media URLs and explanation
 * fields. Nested subclasses add choice lists with correct indexes, or labelled blanks with
 * expected answers. Constructors read fields with opt accessors, so missing keys give empty
 * strings or defaults, and prepend a caller-given prefix to non-empty media paths. Each subclass's
 * toJson starts from the base object and adds its own arrays only when there is data to write.
 * Score is neither read from nor written to JSON; it is set separately and feeds hasAnalysis.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Question2 {
    private int index;
    private String question;
    private String questionType;
    private String prompt;
    private String imageUrl;
    /**
     * Holds -1.0 when image_ratio is absent.
     */
    private double imageRatio;
    private String voiceUrl;
    private String decipherImage;
    private String decipherText;
    /**
     * Not loaded from JSON; stays 0 until setScore is called.
     */
    private int score;

    public Question2(int idx, String prefix, JSONObject json) {
        // The index is kept even for a null json, in which case every other field stays null.
        this.index = idx;
        if (json == null)
            return;
        // optString returns an empty string for missing keys, so these fields are non-null once
        // json is given.
        this.question = json.optString("question");
        this.questionType = json.optString("question_type");
        this.prompt = json.optString("prompt");
        imageUrl = json.optString("image_url");
        // The prefix goes only onto non-empty paths: prefix "media/" and image_url "a.png" give
        // "media/a.png", while a missing image_url stays empty instead of becoming the bare
        // prefix.
        if (!TextUtils.isEmpty(imageUrl))
            imageUrl = prefix + imageUrl;
        imageRatio = json.optDouble("image_ratio", -1.0);
        voiceUrl = json.optString("voice_url");
        if (!TextUtils.isEmpty(voiceUrl))
            voiceUrl = prefix + voiceUrl;
        decipherImage = json.optString("decipher_image");
        if (!TextUtils.isEmpty(decipherImage))
            decipherImage = prefix + decipherImage;
        decipherText = json.optString("decipher_text");
    }

    public int getScore() {
        return score;
    }

    public String getDecipherImage() {
        return decipherImage;
    }

    public String getDecipherText() {
        return decipherText;
    }

    public int getIndex() {
        return index;
    }

    public double getImageRatio() {
        return imageRatio;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getQuestion() {
        return question;
    }

    public String getQuestionType() {
        return questionType;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public boolean hasAnalysis() {
        // True when either explanation field is non-empty or a positive score has been set.
        return !TextUtils.isEmpty(getDecipherText()) || !TextUtils.isEmpty(getDecipherImage()) || getScore() > 0;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setQuestionType(String questionType) {
        // Fills the type only when JSON left it empty; a type already loaded cannot be overwritten
        // here.
        if (TextUtils.isEmpty(this.questionType))
            this.questionType = questionType;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // question is always written, while the remaining fields appear only when non-empty.
            json.put("question", question);
            if (!TextUtils.isEmpty(questionType))
                json.put("question_type", questionType);
            if (!TextUtils.isEmpty(prompt))
                json.put("prompt", prompt);
            if (!TextUtils.isEmpty(imageUrl)) {
                // image_ratio is written only alongside image_url, so a ratio without an image is
                // dropped.
                json.put("image_url", imageUrl);
                json.put("image_ratio", imageRatio);
            }
            if (!TextUtils.isEmpty(voiceUrl))
                json.put("voice_url", voiceUrl);
            if (!TextUtils.isEmpty(decipherImage))
                json.put("decipher_image", decipherImage);
            if (!TextUtils.isEmpty(decipherText))
                json.put("decipher_text", decipherText);

            return json;
        } catch (JSONException e) {
            // Returns null on a JSON error; both subclasses substitute an empty object in that
            // case.
            e.printStackTrace();
            return null;
        }
    }

    public static class ChoiceQuestion extends Question2 {
        private List<String> choices = new ArrayList<>();
        private List<Integer> correctIndexes = new ArrayList<>();

        public ChoiceQuestion(int idx, String prefix, JSONObject json) {
            super(idx, prefix, json);
            if (json == null)
                return;
            try {
                // correct_answer is read only when choices is present; a non-array value for
                // either throws and is caught, keeping whatever was read so far.
                if (json.has("choices")) {
                    choices.clear();
                    JSONArray choiceArray = json.getJSONArray("choices");
                    for (int i = 0; i < choiceArray.length(); i++)
                        choices.add(choiceArray.optString(i));
                    if (json.has("correct_answer")) {
                        correctIndexes.clear();
                        JSONArray answerArray = json.getJSONArray("correct_answer");
                        for (int i = 0; i < answerArray.length(); i++)
                            correctIndexes.add(answerArray.optInt(i, -1));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public JSONObject toJson() {
            JSONObject ret = super.toJson();
            try {
                if (ret == null)
                    ret = new JSONObject();
                if (choices != null && !choices.isEmpty()) {
                    JSONArray choicesArray = new JSONArray();
                    for (String c : choices)
                        choicesArray.put(c);
                    ret.put("choices", choicesArray);
                    if (correctIndexes != null && !correctIndexes.isEmpty()) {
                        JSONArray answerArray = new JSONArray();
                        for (Integer answer : correctIndexes)
                            answerArray.put(answer.intValue());
                        ret.put("correct_answer", answerArray);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }

        public List<String> getChoices() {
            // Read-only view; the lists can only be filled through the constructor's JSON.
            return Collections.unmodifiableList(choices);
        }

        public List<Integer> getCorrectIndexes() {
            return Collections.unmodifiableList(correctIndexes);
        }
    }

    /**
     * Adds nothing to the base fields or their serialization.
     */
    public static class BasicQuestion extends Question2 {
        public BasicQuestion(int idx, String prefix, JSONObject json) {
            super(idx, prefix, json);
        }
    }

    public static class BlankQuestion extends Question2 {
        /**
         * labels and correctAnswers are filled in lockstep, so index i of one pairs with index i
         * of the other.
         */
        private List<String> labels = new ArrayList<>();
        private List<String> correctAnswers = new ArrayList<>();
        /**
         * Defaults to 1 when row_input_num is missing or when parsing throws before it is read.
         */
        private int rowInputNum = 1;

        public BlankQuestion(int idx, String prefix, JSONObject json) {
            super(idx, prefix, json);
            if (json == null)
                return;
            try {
                if (json.has("correct_answer")) {
                    labels.clear();
                    correctAnswers.clear();
                    JSONArray answerArray = json.getJSONArray("correct_answer");
                    for (int i = 0; i < answerArray.length(); i++) {
                        String s = answerArray.optString(i);
                        if (!TextUtils.isEmpty(s)) {
                            // split drops trailing empty strings. "name=Tom" gives label name and
                            // answer Tom; "x=1=2" and "x=" are dropped, while "=Tom" is kept with
                            // an empty label.
                            String[] pair = s.split("="); // label1=answer1
                            if (pair.length == 2) {
                                labels.add(pair[0]);
                                correctAnswers.add(pair[1]);
                            }
                        }
                    }
                }
                // Read whether or not correct_answer exists, but skipped if getJSONArray throws
                // first.
                rowInputNum = json.optInt("row_input_num", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public JSONObject toJson() {
            JSONObject ret = super.toJson();
            try {
                if (ret == null)
                    ret = new JSONObject();
                // Without labels nothing subclass-specific is written, not even row_input_num.
                if (labels != null && !labels.isEmpty()) {
                    JSONArray labelsArray = new JSONArray();
                    for (String label : labels)
                        labelsArray.put(label);
                    ret.put("labels", labelsArray);
                    if (correctAnswers != null && !correctAnswers.isEmpty()) {
                        JSONArray answersArray = new JSONArray();
                        for (int i = 0; i < correctAnswers.size(); i++)
                            answersArray.put(labels.get(i) + "=" + correctAnswers.get(i));
                        ret.put("correct_answer", answersArray);
                    }
                    ret.put("row_input_num", rowInputNum);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }

        public List<String> getCorrectAnswers() {
            return Collections.unmodifiableList(correctAnswers);
        }

        public int getRowInputNum() {
            return rowInputNum;
        }

        public List<String> getLabels() {
            return Collections.unmodifiableList(labels);
        }
    }
}
