/*
 * Reads one VOD item from JSON into read-only fields, along with its list of episode ids and a
 * selected episode that the detail screens set before playing. Every instance is entered in a
 * static synchronized map keyed by name; lookupChannel reads that map and clear() empties it.
 * Several getters return JSON fields under other names, such as genres_str for the category,
 * screenshot_uri for the logo and cmd for the stream.
 */
package com.cyritor.nuvitv.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class VodChannel {
    private static final Map<String, VodChannel> channelMap = Collections.synchronizedMap(new HashMap<String, VodChannel>());

    /**
     * Missing string keys come back from optString as empty strings, so no field is null after
     * construction.
     */
    private final String id, name, description, director, actors, year, time, rating, age, genres, logo, cmd, added;
    private final int hasFiles;
    private final boolean censored;
    private final Vector<String> series = new Vector<String>();
    /**
     * Starts empty. MoviesDramaDetailActivity sets it before play() passes it to createVodTmpUrl.
     */
    private String selectedSerie = "";

    public VodChannel(JSONObject js) {
        id = js.optString("id");
        name = js.optString("name");
        description = js.optString("description");
        director = js.optString("director");
        actors = js.optString("actors");
        year = js.optString("year");
        time = js.optString("time");
        rating = js.optString("rating_imdb");
        age = js.optString("age");
        genres = js.optString("genres_str");
        logo = js.optString("screenshot_uri");
        cmd = js.optString("cmd");
        added = js.optString("added");
        hasFiles = js.optInt("has_files");
        // Any nonzero value counts as censored, so 1 and 2 both give true, while 0 or a missing
        // key gives false.
        censored = js.optInt("censored") != 0;
        JSONArray s = js.optJSONArray("series");
        // A missing or non-array series key leaves the list empty, and the parts screen takes that
        // to mean an item without episodes.
        for (int i = 0; s != null && i < s.length(); i++)
            series.add(s.optString(i));
        // Items are keyed by name, so a later item with the same name replaces the earlier one in
        // lookups.
        channelMap.put(name, this);
    }

    public static VodChannel lookupChannel(String name) {
        return channelMap.get(name);
    }

    public static void clear() {
        channelMap.clear();
    }

    public String channelNumber() {
        return id;
    }

    public String channelName() {
        return name;
    }

    public String channelDescription() {
        return description;
    }

    public String channelCategory() {
        return genres;
    }

    public String getDirector() {
        return director;
    }

    public String getActors() {
        return actors;
    }

    public String getYear() {
        return year;
    }

    public String getTime() {
        return time;
    }

    public String getRatingImdb() {
        return rating;
    }

    public String getAge() {
        return age;
    }

    public String logoUrl() {
        return logo;
    }

    public String streamUrl() {
        return cmd;
    }

    public String getPubDate() {
        return added;
    }

    public int getHasFiles() {
        return hasFiles;
    }

    public boolean isCensored() {
        return censored;
    }

    /**
     * Returns the live vector rather than a copy.
     */
    public Vector<String> getSeries() {
        return series;
    }

    public String getSelectedSerie() {
        return selectedSerie;
    }

    public void setSelectedSerie(String selectedSerie) {
        this.selectedSerie = selectedSerie;
    }
}
