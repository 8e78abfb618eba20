/*
 * Converts a teacher quiz question between the server's question_info JSON and this object, and
 * reuses that JSON to save the question to preferences and to parcel it between screens. fromJson
 * reads the outer object, then parses question_msg_data and each question_comments element through
 * contentFromJson, since these arrive as JSON text inside strings. toJson mirrors this with
 * contentToJson. writeToParcel writes only toJson() and createFromParcel runs fromJson on it, so a
 * field reaches another screen only if toJson writes it.
 */
package com.bradedex.xz_cidao.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradedex.xz_cidao.tool.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One quiz question asked to the teachers (post/list/update/close/delete_quiz_question): its id,
 * tag, next step and update time, the question's message data and the comments posted on it.
 * On the wire, question_info is {question_id, question_tag, question_next_step, question_update_time,
 * question_msg_data: "<content JSON>", question_comments: ["<content JSON>", ...], question_status,
 * question_reply_status, user_id, user_avatar, user_name, teacher_reply}; a content JSON
 * is {type, index, score, question, answer, options[], hints[]}. It travels between screens as a
 * Parcelable of that JSON.
 */
public class AnswerQuestionItem implements Parcelable {
    /**
     * Read with getInt, so a question_info without question_id fails the whole parse.
     */
    private int questionId;
    private int questionTag;
    private int nextStep;
    private String updateTime = "";
    private int appendedScore;
    private int pendingState;
    private QuestionContent questionContent = new QuestionContent();
    private List<QuestionContent> comments = new ArrayList<QuestionContent>();
    // A question being asked is open (1) until the server's question_status says otherwise.
    private int status = 1;
    private int replyStatus;
    private int userId;
    private int userAvatar;
    private String userName = "";
    private Reply answer = new Reply();

    /**
     * The teacher's latest reply, or a rejection when kind is "reject": teacher_reply
     * {content, kind, teacher_name, time} in question_info.
     */
    public static class Reply {
        /**
         * All four fields start as "" and are filled only by fromJson when teacher_reply is
         * present, so a question without a reply has an empty Reply rather than null.
         */
        private String content = "";
        private String kind = "";
        private String teacherName = "";
        private String time = "";

        public String getContent() {
            return content;
        }

        public String getKind() {
            return kind;
        }

        public String getTeacherName() {
            return teacherName;
        }

        public String getTime() {
            return time;
        }
    }

    public static List<AnswerQuestionItem> fromJsonArray(JSONArray array) throws JSONException {
        List<AnswerQuestionItem> items = new ArrayList<AnswerQuestionItem>();
        // A single malformed element throws and discards the items already read.
        for (int i = 0; i < array.length(); i++) {
            items.add(fromJson(array.getJSONObject(i)));
        }
        return items;
    }

    public static AnswerQuestionItem fromJson(JSONObject json) throws JSONException {
        AnswerQuestionItem item = new AnswerQuestionItem();
        // question_id and question_msg_data are required, because getInt and getString throw;
        // every other key falls back to 0 or "" through optInt or optString.
        item.questionId = json.getInt("question_id");
        item.questionTag = json.optInt("question_tag");
        item.nextStep = json.optInt("question_next_step");
        item.updateTime = json.optString("question_update_time");
        // question_msg_data holds JSON as text, e.g. "{\"type\":1,...}", so it is parsed a second
        // time into its own object.
        item.questionContent = contentFromJson(new JSONObject(json.getString("question_msg_data")));
        // optInt gives 0 when question_status is absent, replacing the field's default of 1.
        item.status = json.optInt("question_status");
        item.replyStatus = json.optInt("question_reply_status");
        item.userId = json.optInt("user_id");
        item.userAvatar = json.optInt("user_avatar");
        item.userName = json.optString("user_name");
        JSONObject reply = json.optJSONObject("teacher_reply");
        if (reply != null) {
            item.answer.content = reply.optString("content");
            item.answer.kind = reply.optString("kind");
            item.answer.teacherName = reply.optString("teacher_name");
            item.answer.time = reply.optString("time");
        }
        JSONArray comments = json.optJSONArray("question_comments");
        // A missing question_comments array leaves the list empty; each element is itself a JSON
        // string, parsed like question_msg_data.
        for (int i = 0; comments != null && i < comments.length(); i++) {
            item.comments.add(contentFromJson(new JSONObject(comments.getString(i))));
        }
        return item;
    }

    private static QuestionContent contentFromJson(JSONObject json) {
        QuestionContent content = new QuestionContent();
        // Missing keys default to 0 or "", and missing options or hints arrays become empty lists
        // through toList.
        content.setType(json.optInt("type"));
        content.setIndex(json.optInt("index"));
        content.setScore(json.optInt("score"));
        content.setQuestion(json.optString("question"));
        content.setAnswer(json.optString("answer"));
        content.setOptions(toList(json.optJSONArray("options")));
        content.setHints(toList(json.optJSONArray("hints")));
        return content;
    }

    private static ArrayList<String> toList(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // optString turns a non-string element into its text form, e.g. 3 becomes "3".
            list.add(array.optString(i));
        }
        return list;
    }

    private static JSONObject contentToJson(QuestionContent content) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", content.getType());
            json.put("index", content.getIndex());
            json.put("score", content.getScore());
            json.put("question", content.getQuestion());
            json.put("answer", content.getAnswer());
            // A null options or hints list is written as [], so the key is present rather than
            // omitted.
            json.put("options", new JSONArray(content.getOptions() == null ? new ArrayList<String>() : content.getOptions()));
            json.put("hints", new JSONArray(content.getHints() == null ? new ArrayList<String>() : content.getHints()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Serializes the given item's question content, which need not be this one's, into the text
     * form stored in question_msg_data.
     */
    public String buildQuestionMsgData(AnswerQuestionItem item) {
        return contentToJson(item.questionContent).toString();
    }

    public String buildCommentMsgData(QuestionContent comment) {
        return contentToJson(comment).toString();
    }

    /**
     * Keeps the item's question_info JSON in preferences under its question id.
     */
    public void saveQuestion(AnswerQuestionItem item) {
        // The key is the id with a fixed prefix, e.g. question 42 is stored under
        // "quiz_question-42".
        AppPreferences.setQuestionnaireUserData("quiz_question-" + item.questionId, item.toJson().toString());
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("question_id", questionId);
            json.put("question_tag", questionTag);
            json.put("question_next_step", nextStep);
            json.put("question_update_time", updateTime);
            // The content and each comment are stored as JSON strings, not nested objects,
            // matching what fromJson parses back.
            json.put("question_msg_data", buildQuestionMsgData(this));
            JSONArray array = new JSONArray();
            for (QuestionContent comment : comments) {
                array.put(buildCommentMsgData(comment));
            }
            json.put("question_comments", array);
            json.put("question_status", status);
            json.put("question_reply_status", replyStatus);
            json.put("user_id", userId);
            json.put("user_avatar", userAvatar);
            json.put("user_name", userName);
            // teacher_reply is written with empty strings when no reply was read, so fromJson
            // restores an equal, empty Reply.
            json.put("teacher_reply", new JSONObject().put("content", answer.content).put("kind", answer.kind)
                    .put("teacher_name", answer.teacherName).put("time", answer.time));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole question travels as one string; createFromParcel must read exactly this one
        // string back.
        dest.writeString(toJson().toString());
    }

    public static final Parcelable.Creator<AnswerQuestionItem> CREATOR = new Parcelable.Creator<AnswerQuestionItem>() {
        @Override
        public AnswerQuestionItem createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                // Bad JSON in the parcel becomes an unchecked exception, because the Creator
                // methods cannot throw JSONException.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AnswerQuestionItem[] newArray(int size) {
            return new AnswerQuestionItem[size];
        }
    };

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public int getQuestionTag() {
        return questionTag;
    }

    public int getNextStep() {
        return nextStep;
    }

    public void setNextStep(int nextStep) {
        this.nextStep = nextStep;
    }

    /**
     * Returns question_update_time, the same value that setUpdateTime sets.
     */
    public String getLastReplyTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setAppendedScore(int appendedScore) {
        this.appendedScore = appendedScore;
    }

    public void setPendingState(int pendingState) {
        this.pendingState = pendingState;
    }

    public QuestionContent getQuestionContent() {
        return questionContent;
    }

    /**
     * Returns the live list; changes made through it appear in the next toJson.
     */
    public List<QuestionContent> getComments() {
        return comments;
    }

    public int getStatus() {
        return status;
    }

    public int getReplyStatus() {
        return replyStatus;
    }

    public int getUserId() {
        return userId;
    }

    public int getUserAvatar() {
        return userAvatar;
    }

    public String getUserName() {
        return userName;
    }

    public Reply getAnswer() {
        return answer;
    }
}
