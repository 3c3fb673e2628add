/*
 * Turns a JSON array of programme objects into a list of Program entries. Each entry keeps the raw
 * fields and adds start and stop times formatted for display in 12-hour and 24-hour style. The
 * creation time is taken when the object is built, so a caller can tell how old the listing is.
 */
package com.cyritor.nuvitv.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class ChannelEPG {
    public Vector<Program> programs = new Vector<Program>();
    private final Date created = new Date();

    /**
     * Entries that are not JSON objects are skipped, so an array of ten items with two nulls
     * yields eight programs.
     */
    public ChannelEPG(JSONArray js) {
        for (int i = 0; i < js.length(); i++) {
            JSONObject p = js.optJSONObject(i);
            if (p != null)
                programs.add(new Program(p));
        }
    }

    public Vector<Program> getPrograms() {
        return programs;
    }

    public Date getCreated() {
        return created;
    }

    public static class Program {
        public String time, time_to, name, descr, t_time, t_time_to, t_time_24, t_time_to_24;
        public long duration;

        Program(JSONObject js) {
            time = js.optString("time");
            time_to = js.optString("time_to");
            name = js.optString("name");
            descr = js.optString("descr");
            duration = js.optLong("duration");
            // The timestamps are in seconds and Date wants milliseconds, so 90 becomes 90000. A
            // missing key reads as 0, which is the start of the epoch.
            Date start = new Date(js.optLong("start_timestamp") * 1000);
            Date stop = new Date(js.optLong("stop_timestamp") * 1000);
            // Both patterns use the default time zone and locale, so a start at 13:05 prints as
            // 01:05 with an AM/PM marker and as 13:05.
            SimpleDateFormat t12 = new SimpleDateFormat("hh:mm aa");
            SimpleDateFormat t24 = new SimpleDateFormat("HH:mm");
            t_time = t12.format(start);
            t_time_to = t12.format(stop);
            t_time_24 = t24.format(start);
            t_time_to_24 = t24.format(stop);
        }
    }
}
