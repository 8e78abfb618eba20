/*
 * Holds the state of one translate-quiz conversation: the service type, quiz phase, scores, the
 * list of texts with a cursor into it, and the chat messages. toJson flattens it to a JSON string,
 * and the JSONObject constructor rebuilds it. Both enums are stored as ordinals, and the
 * constructor maps them back with explicit switch cases, so the saved numbers depend on the
 * declared enum order.
 */
package com.bradedex.xz_cidao.module.TranslateQuiz;

import com.bradedex.xz_cidao.ui.ActivityTranslateQuiz;

import app.chat.ChatMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslateQuizDialogModel {

    /**
     * Saved as ordinal "type": 0 is the translate game and 1 is the dictionary; reordering these
     * constants changes what stored data decodes to.
     */
    public enum TranslateQuizServiceType {
        TranslateQuizServiceTypeTranslateGame,
        TranslateQuizServiceTypeDictionary,
    }

    public TranslateQuizServiceType serviceType;

    /**
     * Epoch milliseconds, set at construction and overwritten when restored from JSON.
     */
    public long time;

    public String title;

    public String script;

    public String choice;

    public ActivityTranslateQuiz.QuizPhase phase;

    public String level;

    public String levelQuiz;

    public int gainPoint;

    public int lossPoint;

    public int rightCount;

    /**
     * Cursor into texts that getCurrentText reads.
     */
    public int currentIndex;

    public List<String> texts;

    public String currentEvalAnswer;

    public List<ChatMessage> messages;


    /**
     * Both lists start empty, so toJson and getCurrentText work on a fresh model.
     */
    public TranslateQuizDialogModel() {
        this.time = new Date().getTime();
        this.messages = new ArrayList<>();
        this.texts = new ArrayList<>();
    }

    /**
     * Returns "" once the cursor reaches the end; for example, with 3 texts, index 3 gives "".
     */
    public String getCurrentText() {
        if (currentIndex < texts.size()) {
            return texts.get(currentIndex);
        } else {
            return "";
        }
    }

    /**
     * putOpt skips null values, so unset string fields and null enums are left out of the output
     * instead of being written as null.
     */
    public String toJson() {

        JSONObject dic = new JSONObject();
        try {


            if (serviceType != null) {
                dic.putOpt("type", serviceType.ordinal());
            }

            dic.putOpt("time", time);

            dic.putOpt("title", title);

            dic.putOpt("script", script);

            dic.putOpt("choice", choice);

            if (phase != null) {
                dic.putOpt("phase", phase.ordinal());
            }

            dic.putOpt("level", level);

            dic.putOpt("level_quiz", levelQuiz);

            dic.putOpt("gain_point", gainPoint);

            dic.putOpt("loss_point", lossPoint);

            dic.putOpt("right_count", rightCount);

            dic.putOpt("current_index", currentIndex);

            JSONArray textArray = new JSONArray();
            // A null texts list is written as an empty array, so the constructor always finds
            // "text_list".
            if (texts != null) {
                for (String text : texts) {
                    textArray.put(text);
                }
            }
            dic.putOpt("text_list", textArray);

            dic.putOpt("current_eval_answer", currentEvalAnswer);

            JSONArray jsonArray = new JSONArray();
            for (ChatMessage message : messages) {
                jsonArray.put(message.toJson());
            }
            dic.putOpt("message_list", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The string is returned even after a JSONException, holding whatever keys were added
        // before it.
        return dic.toString();
    }

    /**
     * Missing keys fall back to optInt 0 and optString "", so an absent type becomes the translate
     * game, an absent phase becomes PhaseService, and fields that were null before saving come
     * back as "".
     */
    public TranslateQuizDialogModel(JSONObject json) {
        try {

            int type = json.optInt("type");
            switch (type) {
                case 0:
                    serviceType = TranslateQuizServiceType.TranslateQuizServiceTypeTranslateGame;
                    break;
                case 1:
                    serviceType = TranslateQuizServiceType.TranslateQuizServiceTypeDictionary;
                    break;
                default:
                    break;
            }


            time = json.optLong("time");

            title = json.optString("title");

            script = json.optString("script");

            choice = json.optString("choice");

            // Reuses type for the phase ordinal; values outside 0–6 leave phase null.
            type = json.optInt("phase");
            switch (type) {
                case 0:
                    phase = ActivityTranslateQuiz.QuizPhase.PhaseService;
                    break;
                case 1:
                    phase = ActivityTranslateQuiz.QuizPhase.PhaseOpeningLevel;
                    break;
                case 2:
                    phase = ActivityTranslateQuiz.QuizPhase.PhaseOpeningLevelQuiz;
                    break;
                case 3:
                    phase = ActivityTranslateQuiz.QuizPhase.PhaseLoop;
                    break;
                case 4:
                    phase = ActivityTranslateQuiz.QuizPhase.PhaseEnd;
                    break;
                case 5:
                    phase = ActivityTranslateQuiz.QuizPhase.PhaseWaite;
                    break;
                case 6:
                    phase = ActivityTranslateQuiz.QuizPhase.PhaseDictionary;
                    break;
                default:
                    break;
            }


            level = json.optString("level");

            levelQuiz = json.optString("level_quiz");

            gainPoint = json.optInt("gain_point");

            lossPoint = json.optInt("loss_point");

            rightCount = json.optInt("right_count");

            currentIndex = json.optInt("current_index");

            texts = new ArrayList<>();
            JSONArray textArray = json.optJSONArray("text_list");
            // textArray.get can throw JSONException, which is why this runs inside the try;
            // String.valueOf also turns non-string entries into text.
            for (int i = 0; i < textArray.length(); i++) {
                texts.add(String.valueOf(textArray.get(i)));
            }

            currentEvalAnswer = json.optString("current_eval_answer");

            messages = new ArrayList<>();
            JSONArray messageArray = json.optJSONArray("message_list");
            for (int i = 0; i < messageArray.length(); i++) {
                ChatMessage message = new ChatMessage();
                // Each entry is decoded by ChatMessage.fromJson into a new instance before it is
                // added.
                message.fromJson(messageArray.optJSONObject(i));
                messages.add(message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
