package com.cyritor.nuvitv.Models;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SeriesCateogory {
    private static final Map<String, SeriesCateogory> categoryMap = Collections.synchronizedMap(new HashMap<String, SeriesCateogory>());
    private static final Map<String, SeriesCateogory> numberMap = Collections.synchronizedMap(new HashMap<String, SeriesCateogory>());

    private String id, title, alias;
    private boolean search;
    private int totalItems, maxPageItems;
    private final Vector<SeriesChannel> seriesChannels = new Vector<SeriesChannel>();

    public SeriesCateogory() {
    }

    public SeriesCateogory(JSONObject js) {
        setIds(js.optString("id"), js.optString("title"), js.optString("alias"));
        categoryMap.put(title, this);
        numberMap.put(id, this);
    }

    public static SeriesCateogory lookupCategory(String title) {
        return categoryMap.get(title);
    }

    public static SeriesCateogory lookupCategoryByNumber(String id) {
        return numberMap.get(id);
    }

    public static void clear() {
        categoryMap.clear();
        numberMap.clear();
    }

    public void setIds(String id, String title, String alias) {
        this.id = id;
        this.title = title;
        this.alias = alias;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public int getMaxPageItems() {
        return maxPageItems;
    }

    public void setMaxPageItems(int maxPageItems) {
        this.maxPageItems = maxPageItems;
    }

    public Vector<SeriesChannel> getVodChannels() {
        return seriesChannels;
    }

    public Vector<SeriesChannel> getChannels() {
        return seriesChannels;
    }

    public void clearVodChannels() {
        seriesChannels.clear();
    }

    public void addVodChannel(SeriesChannel channel) {
        seriesChannels.add(channel);
    }
}
