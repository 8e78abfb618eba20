package com.bradedex.xz_cidao.module.livecalendar;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of one date of the live calendar.
 */
public class LiveCalendarDay {
    public String date;
    public String weekLabel;
    public List<LiveEventContentModel> events = new ArrayList<LiveEventContentModel>();
}
