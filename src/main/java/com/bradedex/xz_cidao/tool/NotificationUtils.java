/*
 * Cancels the app's notification and builds alarm and user tag strings, using the application
 * context from CiDaoApplication and a fixed notification id.
 */
package com.bradedex.xz_cidao.tool;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.bradedex.xz_cidao.CiDaoApplication;

import java.util.LinkedHashSet;
import java.util.Set;
public class NotificationUtils {
    public static String alarmPrefix = "alarm_";
    public static int notificationId = 1001;

    /**
     * Cancels by id alone, so it removes the notification posted under id 1001 with no tag.
     */
    public static void cancelNotification() {
        ((NotificationManager) CiDaoApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    public static void init() {
    }

    public static void clearAlarms() {
    }

    /**
     * Midnight (hour 0, minute 0) is encoded as "alarm_silent"; any other time uses a two-digit
     * hour and minute, so 7:05 gives "alarm_0705".
     */
    public static void buildAlarmTag(int hour, int minute) {
        String tag;
        if(hour == 0 && minute == 0) {
            tag = String.format("%ssilent", alarmPrefix);
        } else {
            tag = String.format("%s%02d%02d", alarmPrefix, hour, minute);
        }
        Set<String> newTags = new LinkedHashSet<>();
        newTags.add(tag);
    }

    public static void cancelAlarm(String tag) {
    }

    public static void addTag(String tag) {
        Set<String> newTags = new LinkedHashSet<>();
        if(!TextUtils.isEmpty(tag))
            newTags.add(tag);
    }

    public static void addTags(String tag) {
        Set<String> newTags = new LinkedHashSet<>();
        if(!TextUtils.isEmpty(tag))
            newTags.add(tag);
        // The tag is Z followed by the user id number, so user 42 gives "Z42".
        newTags.add("" + String.format("Z%d", AppPreferences.getUserIdNumber()));
        newTags.add("small_card");
    }

    public static void addVisitorTag() {
        Set<String> newTags = new LinkedHashSet<>();
        newTags.add("visitor");
    }
}
