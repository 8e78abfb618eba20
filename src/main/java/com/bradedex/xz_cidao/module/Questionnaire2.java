/*
 * load fetches and parses the questionnaire off the main thread and replaces the question list
 * under the object's lock. The screen reads that list through getQuestions and records answers
 * directly on the Question objects with checkOption, uncheckOption and setInputText. isCompleted
 * and getAnswers then walk the same shown list. That list holds every top-level question, each
 * followed by its sub-questions when its trigger option is checked.
 */
package com.bradedex.xz_cidao.module;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bradedex.xz_cidao.module.social.Utils;
import com.bradedex.xz_cidao.tool.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A class-application questionnaire downloaded from its URL:
 * {tutorial_video_url, questions:[{type: single_choice|multi_choice|input|none, title, content,
 * choices[], trigger_option_index, sub_questions[...]}]}. The sub-questions of a question show
 * while its trigger option is checked. The answers go to the server as a JSON array text.
 */
public class Questionnaire2 {
    /**
     * Sent back as batch_nickname in getAnswers; the no-argument constructor uses an empty one.
     */
    private final String batchNickname;
    private final List<Question> questions = new ArrayList<Question>();
    private String tutorialVideoUrl = "";

    public interface ApplyCallback {
        void onStart(String message);

        void onError(int errorCode, String errorMessage);

        void onSuccess();

        void onFinish();
    }

    public static class Question {
        public String type;
        public String title;
        public String content;
        public int triggerOptionIndex;
        private final List<String> choices = new ArrayList<String>();
        /**
         * Kept in the order the options were checked, and getAnswers writes the choice texts in
         * that order.
         */
        private final List<Integer> selectedIndexes = new ArrayList<Integer>();
        private final List<Question> subQuestions = new ArrayList<Question>();
        private String inputText = "";

        /**
         * type is required, so a question without it makes the whole load fail with code 22.
         * Sub-questions are parsed recursively by the same rules.
         */
        Question(JSONObject json) throws JSONException {
            type = json.getString("type");
            title = json.optString("title");
            content = json.optString("content");
            // -1 when absent, which matches no choice index, so the question's sub-questions stay
            // hidden.
            triggerOptionIndex = json.optInt("trigger_option_index", -1);
            JSONArray choiceArray = json.optJSONArray("choices");
            for (int i = 0; choiceArray != null && i < choiceArray.length(); i++) {
                choices.add(choiceArray.getString(i));
            }
            JSONArray subArray = json.optJSONArray("sub_questions");
            for (int i = 0; subArray != null && i < subArray.length(); i++) {
                subQuestions.add(new Question(subArray.getJSONObject(i)));
            }
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return content;
        }

        public List<String> getChoices() {
            return choices;
        }

        public List<Integer> getSelectedIndexes() {
            return selectedIndexes;
        }

        public String getInput() {
            return inputText;
        }

        public void setInputText(String inputText) {
            this.inputText = inputText;
        }

        public List<Question> getSubQuestions() {
            return subQuestions;
        }

        /**
         * A single choice keeps only the last checked option.
         */
        public void checkOption(int index) {
            // Checking 0 then 2 on a single choice leaves [2]; on a multi choice it leaves [0, 2],
            // and a repeated check adds no duplicate.
            if ("single_choice".equals(type)) {
                selectedIndexes.clear();
            }
            if (!selectedIndexes.contains(index)) {
                selectedIndexes.add(index);
            }
        }

        public void uncheckOption(int index) {
            // Integer.valueOf makes this remove the value, not the element at that position.
            selectedIndexes.remove(Integer.valueOf(index));
        }

        /**
         * Plain text ("none") needs no answer; an input needs non-blank text; a choice one option.
         */
        public boolean isAnswered() {
            if ("none".equals(type)) {
                return true;
            }
            if ("input".equals(type)) {
                // The trim means text of spaces only still counts as unanswered.
                return !TextUtils.isEmpty(inputText.trim());
            }
            // Any type other than none and input, including single and multi choice, needs at
            // least one checked option.
            return !selectedIndexes.isEmpty();
        }

        boolean showsSubQuestions() {
            return selectedIndexes.contains(triggerOptionIndex);
        }
    }

    public Questionnaire2() {
        this("");
    }

    public Questionnaire2(String batchNickname) {
        this.batchNickname = batchNickname;
    }

    /**
     * Reports onStart at once, then downloads and parses on a background thread and reports
     * onFinish followed by onSuccess or onError (23: download failed, 22: unreadable) on the main
     * thread.
     */
    public void load(final String url, final ApplyCallback callback) {
        // onStart runs on the caller's thread before the download starts. The handler is bound to
        // the main looper, so the other callbacks reach the main thread whatever thread called
        // load.
        callback.onStart("加载中...");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int errorCode = 0;
                String errorMessage = "";
                try {
                    parse(new JSONObject(download(url)));
                } catch (JSONException e) {
                    errorCode = 22;
                    errorMessage = e.getMessage();
                } catch (Exception e) {
                    errorCode = 23;
                    // String.valueOf guards against a null exception message.
                    errorMessage = String.valueOf(e.getMessage());
                }
                final int code = errorCode;
                final String message = errorMessage;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onFinish always comes before the outcome callback.
                        callback.onFinish();
                        if (code == 0) {
                            callback.onSuccess();
                        } else {
                            callback.onError(code, message);
                        }
                    }
                });
            }
        }).start();
    }

    private static String download(String url) throws Exception {
        HttpURLConnection conn = HttpUtils.openConnection(url);
        try {
            InputStream in = conn.getInputStream();
            // The whole body is read and decoded as UTF-8, and the finally block disconnects even
            // when reading throws.
            String text = new String(Utils.readAll(in), "UTF-8");
            in.close();
            return text;
        } finally {
            conn.disconnect();
        }
    }

    private synchronized void parse(JSONObject json) throws JSONException {
        // Questions are built into a local list first, so a failure part way through leaves the
        // previous questions in place.
        List<Question> loaded = new ArrayList<Question>();
        JSONArray array = json.getJSONArray("questions");
        for (int i = 0; i < array.length(); i++) {
            loaded.add(new Question(array.getJSONObject(i)));
        }
        questions.clear();
        questions.addAll(loaded);
        // optString gives an empty string when the key is absent.
        tutorialVideoUrl = json.optString("tutorial_video_url");
    }

    public synchronized List<Question> getQuestions() {
        // The list is a copy, but the Question objects are shared, so answers set on them are what
        // isCompleted and getAnswers read.
        return new ArrayList<Question>(questions);
    }

    public String getTutorialVideoUrl() {
        return tutorialVideoUrl;
    }

    /**
     * Every question, and every sub-question whose trigger option is checked, is answered.
     */
    public synchronized boolean isCompleted() {
        // Hidden sub-questions are not checked, so unchecking a trigger option drops their
        // requirement.
        for (Question q : shownQuestions()) {
            if (!q.isAnswered()) {
                return false;
            }
        }
        return true;
    }

    /**
     * {batch_nickname, answers:[{title, content, choices:[checked choice texts], input}]} over the
     * shown questions.
     */
    public synchronized String getAnswers() {
        JSONObject result = new JSONObject();
        try {
            result.put("batch_nickname", batchNickname);
            JSONArray answers = new JSONArray();
            // Questions of type none are written too, with an empty choices array and their input
            // text.
            for (Question q : shownQuestions()) {
                JSONObject answer = new JSONObject();
                answer.put("title", q.title);
                answer.put("content", q.content);
                JSONArray checked = new JSONArray();
                for (Integer index : q.selectedIndexes) {
                    checked.put(q.choices.get(index));
                }
                answer.put("choices", checked);
                answer.put("input", q.inputText);
                answers.put(answer);
            }
            result.put("answers", answers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    private List<Question> shownQuestions() {
        List<Question> shown = new ArrayList<Question>();
        for (Question q : questions) {
            shown.add(q);
            if (q.showsSubQuestions()) {
                // This goes only one level deep, so sub-questions of sub-questions are not added.
                // Each shown sub-question list follows its parent in order.
                shown.addAll(q.subQuestions);
            }
        }
        return shown;
    }
}
