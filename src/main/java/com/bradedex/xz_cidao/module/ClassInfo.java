/*
 * Turns the apply_result text into fields, keeps it in preferences keyed by batch nickname, and
 * carries it between screens. Storage and parcelling both go out through toJson and come back
 * through the JSON constructor, so all three paths share the same twelve keys. A field added to
 * only one of toJson and the constructor is lost on the next save or parcel round trip. isApplied
 * reads the stored copy back for a batch.
 */
package com.bradedex.xz_cidao.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bradedex.xz_cidao.tool.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a class application (user_apply_class's apply_result, a JSON object text):
 * {success, error_message, class_id, name, student_number, image_url, qr_code_url,
 * deadline "yyyyMMdd-HHmmss", join_last_valid_time, extra_info, questionnaire_result,
 * batch_nickname}. It is kept per batch in preferences and travels between screens as a Parcelable.
 */
public class ClassInfo implements Parcelable {
    /**
     * The string fields start empty, so a result built from unreadable text still returns non-null
     * values from them.
     */
    public boolean success;
    public String errorMessage = "";
    public int classId;
    public String name = "";
    public int studentNumber;
    public String imageUrl = "";
    public String qrCodeUrl = "";
    public String deadline = "";
    public String joinLastValidTime = "";
    public String extraInfo = "";
    public String questionnaireResult = "";
    public String batchNickname = "";

    /**
     * Text that is not a JSON object gives an unsuccessful result whose error message is that text.
     */
    public ClassInfo(String json) {
        try {
            // Only this call can throw, because the opt getters return 0, false or "" for absent
            // keys. On failure no field is set and everything but errorMessage keeps its default.
            // For example, "timeout" gives success false, classId 0 and errorMessage "timeout".
            JSONObject obj = new JSONObject(json);
            success = obj.optBoolean("success");
            errorMessage = obj.optString("error_message");
            classId = obj.optInt("class_id");
            name = obj.optString("name");
            studentNumber = obj.optInt("student_number");
            imageUrl = obj.optString("image_url");
            qrCodeUrl = obj.optString("qr_code_url");
            deadline = obj.optString("deadline");
            joinLastValidTime = obj.optString("join_last_valid_time");
            extraInfo = obj.optString("extra_info");
            questionnaireResult = obj.optString("questionnaire_result");
            batchNickname = obj.optString("batch_nickname");
        } catch (JSONException e) {
            errorMessage = json;
        }
    }

    /**
     * Null for an empty text.
     */
    public static ClassInfo fromJson(String json) {
        return TextUtils.isEmpty(json) ? null : new ClassInfo(json);
    }

    public static boolean isApplied(String batchNickname) {
        // False both when nothing is stored for the batch (fromJson gives null) and when the
        // stored result was unsuccessful.
        ClassInfo info = fromJson(AppPreferences.getClassApplyResultData(batchNickname));
        return info != null && info.success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the batch and keeps the result under it.
     */
    public void setBatchNickname(String batchNickname) {
        this.batchNickname = batchNickname;
        // Storing at once means the preferences copy carries the new batch_nickname too.
        save(batchNickname);
    }

    public void save(String batchNickname) {
        AppPreferences.setClassApplyResultData(batchNickname, toJson());
    }

    private String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("success", success);
            obj.put("error_message", errorMessage);
            obj.put("class_id", classId);
            obj.put("name", name);
            obj.put("student_number", studentNumber);
            obj.put("image_url", imageUrl);
            obj.put("qr_code_url", qrCodeUrl);
            obj.put("deadline", deadline);
            obj.put("join_last_valid_time", joinLastValidTime);
            obj.put("extra_info", extraInfo);
            obj.put("questionnaire_result", questionnaireResult);
            obj.put("batch_nickname", batchNickname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each put uses a fixed key and a string, int or boolean value, so the catch is not
        // expected to run.
        return obj.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object travels as one JSON string, and createFromParcel hands it back to the
        // JSON constructor, so writing and reading stay in step.
        dest.writeString(toJson());
    }

    public static final Parcelable.Creator<ClassInfo> CREATOR = new Parcelable.Creator<ClassInfo>() {
        @Override
        public ClassInfo createFromParcel(Parcel in) {
            return new ClassInfo(in.readString());
        }

        @Override
        public ClassInfo[] newArray(int size) {
            return new ClassInfo[size];
        }
    };
}
