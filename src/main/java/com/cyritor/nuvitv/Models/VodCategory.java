/*
 * Holds one category of VOD items built from JSON, along with paging counts, a search flag and the
 * items loaded into it. Each category built from JSON is also entered in two static synchronized
 * maps, one keyed by title and one by id, so other screens can find it either way; clear() empties
 * both. The no-argument constructor skips that registration and leaves the fields unset until
 * setIds and the setters are called.
 */
package com.cyritor.nuvitv.Models;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** A VOD category, and the base of SeriesCateogory; T is the type of its items. */
public class VodCategory<T extends VodChannel> {
    /**
     * These maps are shared by all categories, and a later category with the same title replaces
     * the earlier one.
     */
    private static final Map<String, VodCategory<?>> categoryMap = Collections.synchronizedMap(new HashMap<String, VodCategory<?>>());
    private static final Map<String, VodCategory<?>> numberMap = Collections.synchronizedMap(new HashMap<String, VodCategory<?>>());

    public int censored;
    private String id, title, alias;
    private boolean search;
    private int totalItems, maxPageItems;
    /**
     * This is the live list: getVodChannels and getChannels return the same object that
     * addVodChannel and clearVodChannels change.
     */
    private final Vector<T> vodChannels = new Vector<T>();

    public VodCategory() {
    }

    /**
     * Missing keys read as empty strings and a censored value of 0. A later category with the same
     * id replaces the earlier one in numberMap.
     */
    public VodCategory(JSONObject js) {
        setIds(js.optString("id"), js.optString("title"), js.optString("alias"));
        censored = js.optInt("censored");
        categoryMap.put(title, this);
        numberMap.put(id, this);
    }

    public static VodCategory<?> lookupCategory(String title) {
        return categoryMap.get(title);
    }

    public static VodCategory<?> lookupCategoryByNumber(String id) {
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

    public int getCensored() {
        return censored;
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

    public Vector<T> getVodChannels() {
        return vodChannels;
    }

    public Vector<T> getChannels() {
        return vodChannels;
    }

    public void clearVodChannels() {
        vodChannels.clear();
    }

    public void addVodChannel(T channel) {
        vodChannels.add(channel);
    }
}
