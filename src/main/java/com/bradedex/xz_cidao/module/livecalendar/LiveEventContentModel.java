/*
 * Maps one live-event JSON object onto public fields and keeps that same object. Parcelling writes
 * only its JSON text, and the receiving side rebuilds every field by running fromJson again.
 * Values derived in code, such as type and isToday, are therefore recomputed on arrival instead of
 * copied.
 */
package com.bradedex.xz_cidao.module.livecalendar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.bradedex.xz_cidao.ui.ActivityLiveRoomInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One live event of the live calendar and of get_live_event_info: {id, hash, type (a LiveEventKey
 * name), type_name, title, content, teacher_name, notice, cover, aspect_ratio, qr_code_content,
 * date "yyyyMMdd", date_text, weekday, start_time/end_time "yyyyMMdd-HHmmss", start_time_text,
 * end_time_text, min_app_version, video_urls[], info_items[{title, sub_title, image_url,
 * aspect_ratio}]}. It travels between screens as a Parcelable of that JSON.
 */
public class LiveEventContentModel implements Parcelable {
    /**
     * fromJson matches "type" against these constant names exactly, so renaming a constant stops
     * events that use the old name from matching.
     */
    public enum LiveEventKey {
        VIDEO_PLAY, TENCENT_CLOUD_LIVE_V1, COMPANY_WECHAT_LIVE
    }

    /**
     * -1 marks a model that fromJson has not filled, or whose JSON has no id, since fromJson uses
     * the same default.
     */
    public int id = -1;
    public String hash = "";
    public LiveEventKey type;
    public String typeName = "";
    public String title = "";
    public String content = "";
    public String teacherName = "";
    public String notice = "";
    public String cover = "";
    public float aspectRatio;
    public String qrCodeContent = "";
    public String date = "";
    public String dateText = "";
    public String weekday = "";
    public String startTime = "";
    public String endTime = "";
    public String startTimeText = "";
    public String endTimeText = "";
    public int minAppVersion;
    public boolean isToday;
    public List<String> videoUrls = new ArrayList<String>();
    public List<ActivityLiveRoomInfo.InfoItem> infoItems = new ArrayList<ActivityLiveRoomInfo.InfoItem>();
    /**
     * The object fromJson last received. writeToParcel sends its text, so later changes to the
     * public fields are not parcelled.
     */
    private JSONObject json = new JSONObject();

    public LiveEventContentModel() {
    }

    /**
     * A type name that is no LiveEventKey leaves type null.
     */
    public void fromJson(JSONObject obj) {
        json = obj;
        id = obj.optInt("id", -1);
        hash = obj.optString("hash");
        // Case-sensitive match on names. Constant names are unique, so at most one matches; when
        // none does, type keeps its previous value.
        for (LiveEventKey key : LiveEventKey.values()) {
            if (key.name().equals(obj.optString("type"))) {
                type = key;
            }
        }
        typeName = obj.optString("type_name");
        title = obj.optString("title");
        content = obj.optString("content");
        teacherName = obj.optString("teacher_name");
        notice = obj.optString("notice");
        cover = obj.optString("cover");
        aspectRatio = (float) obj.optDouble("aspect_ratio", 0);
        qrCodeContent = obj.optString("qr_code_content");
        date = obj.optString("date");
        dateText = obj.optString("date_text");
        weekday = obj.optString("weekday");
        startTime = obj.optString("start_time");
        endTime = obj.optString("end_time");
        startTimeText = obj.optString("start_time_text");
        endTimeText = obj.optString("end_time_text");
        minAppVersion = obj.optInt("min_app_version");
        // Compares the "yyyyMMdd" date string with today's date formatted the same way in the
        // device's default time zone. A missing date is "" and never matches.
        isToday = date.equals(DateFormat.format("yyyyMMdd", new Date()).toString());
        // Lists are replaced, not appended to, so calling fromJson twice leaves only the second
        // object's entries.
        videoUrls = new ArrayList<String>();
        JSONArray urls = obj.optJSONArray("video_urls");
        // A missing or non-array "video_urls" leaves the list empty.
        for (int i = 0; urls != null && i < urls.length(); i++) {
            videoUrls.add(urls.optString(i));
        }
        infoItems = new ArrayList<ActivityLiveRoomInfo.InfoItem>();
        JSONArray items = obj.optJSONArray("info_items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject itemObj = items.optJSONObject(i);
            ActivityLiveRoomInfo.InfoItem item = new ActivityLiveRoomInfo.InfoItem();
            item.title = itemObj.optString("title");
            item.subTitle = itemObj.optString("sub_title");
            item.imageUrl = itemObj.optString("image_url");
            item.aspectRatio = (float) itemObj.optDouble("aspect_ratio", 0);
            infoItems.add(item);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }

    public static final Parcelable.Creator<LiveEventContentModel> CREATOR = new Parcelable.Creator<LiveEventContentModel>() {
        @Override
        public LiveEventContentModel createFromParcel(Parcel in) {
            LiveEventContentModel model = new LiveEventContentModel();
            try {
                // readString gives back the text written by writeToParcel. A string that is not a
                // JSON object raises IllegalStateException instead of yielding a half-filled
                // model.
                model.fromJson(new JSONObject(in.readString()));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return model;
        }

        @Override
        public LiveEventContentModel[] newArray(int size) {
            return new LiveEventContentModel[size];
        }
    };
}
