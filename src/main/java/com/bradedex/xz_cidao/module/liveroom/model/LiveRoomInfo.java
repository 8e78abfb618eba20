/*
 * Holds one room's fields and parcels them one by one, in an order that the Parcel constructor and
 * writeToParcel share. It derives two display strings from startTime and endTime, treating a time
 * of 0 or below as unknown.
 */
package com.bradedex.xz_cidao.module.liveroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A live room as the room screen receives it: ids, title, teacher, state ("0"/"1" before the class,
 * "2" live, "3" over), start and end time in epoch milliseconds, and who may speak or is banned.
 */
public class LiveRoomInfo implements Parcelable {
    public int id;
    public int roomId;
    public int courseId;
    public int lessonId;
    public String title = "";
    public String state = "";
    public String teacherId = "";
    public String imageUrl = "";
    public float aspectRatio;
    public long startTime;
    public long endTime;
    public List<String> voiceList = new ArrayList<>();
    public List<String> banList = new ArrayList<>();

    public LiveRoomInfo() {
    }

    /** "HH:mm-HH:mm" of the class, or "" while the times are unknown. */
    public String getTimeText() {
        if (startTime <= 0 || endTime <= 0) {
            return "";
        }
        // Formats in the device's default time zone: a class from 09:00 to 10:30 local time gives
        // "09:00-10:30".
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
        return format.format(new Date(startTime)) + "-" + format.format(new Date(endTime));
    }

    /** The time left until the class starts as "HH:mm", or "" once it has started. */
    public String getRemainTimeText() {
        // Integer division drops the partial minute: 125.5 minutes ahead gives 125, shown as
        // "02:05". Anything under a minute gives 0 and so "". Hours are not capped, so 100 hours
        // show as "100:00".
        long minutes = (startTime - System.currentTimeMillis()) / 60000;
        if (startTime <= 0 || minutes <= 0) {
            return "";
        }
        return String.format(Locale.CHINA, "%02d:%02d", minutes / 60, minutes % 60);
    }

    protected LiveRoomInfo(Parcel in) {
        // Reads must follow writeToParcel's order exactly. A new field has to go at the same
        // position in both.
        id = in.readInt();
        roomId = in.readInt();
        courseId = in.readInt();
        lessonId = in.readInt();
        title = in.readString();
        state = in.readString();
        teacherId = in.readString();
        imageUrl = in.readString();
        aspectRatio = in.readFloat();
        startTime = in.readLong();
        endTime = in.readLong();
        // readStringList fills the existing lists from the parcel.
        in.readStringList(voiceList);
        in.readStringList(banList);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(roomId);
        dest.writeInt(courseId);
        dest.writeInt(lessonId);
        dest.writeString(title);
        dest.writeString(state);
        dest.writeString(teacherId);
        dest.writeString(imageUrl);
        dest.writeFloat(aspectRatio);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeStringList(voiceList);
        dest.writeStringList(banList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LiveRoomInfo> CREATOR = new Creator<LiveRoomInfo>() {
        @Override
        public LiveRoomInfo createFromParcel(Parcel in) {
            return new LiveRoomInfo(in);
        }

        @Override
        public LiveRoomInfo[] newArray(int size) {
            return new LiveRoomInfo[size];
        }
    };
}
