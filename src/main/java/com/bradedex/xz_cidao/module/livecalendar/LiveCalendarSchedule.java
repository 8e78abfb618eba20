/*
 * Reads the live calendar JSON into a flat event list and, in the same pass, a list of days. Each
 * event is filled by LiveEventContentModel.fromJson and then appended both to events and to the
 * current day.
 */
package com.bradedex.xz_cidao.module.livecalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The live calendar file: {min_version, title, events:[LiveEventContentModel JSON]}, its events
 * also grouped by date in file order.
 */
public class LiveCalendarSchedule {
    public int minVersion;
    public String title;
    public List<LiveEventContentModel> events = new ArrayList<LiveEventContentModel>();
    public List<LiveCalendarDay> days = new ArrayList<LiveCalendarDay>();

    public void parse(JSONObject root) throws JSONException {
        minVersion = root.optInt("min_version");
        title = root.optString("title");
        // getJSONArray throws JSONException when "events" is missing, unlike the opt reads above.
        JSONArray array = root.getJSONArray("events");
        for (int i = 0; i < array.length(); i++) {
            LiveEventContentModel event = new LiveEventContentModel();
            event.fromJson(array.getJSONObject(i));
            events.add(event);
            // Only consecutive events are merged: dates A, A, B, A give three days, the last A a
            // day of its own. The week label comes from the first event of each run.
            LiveCalendarDay day = days.isEmpty() ? null : days.get(days.size() - 1);
            if (day == null || !day.date.equals(event.date)) {
                day = new LiveCalendarDay();
                day.date = event.date;
                day.weekLabel = event.weekday;
                days.add(day);
            }
            day.events.add(event);
        }
    }
}
