/*
 * A live channel category read from a portal JSON object. Each category built from JSON registers
 * itself in two shared maps, by title and by id, which lookupCategory and lookupCategoryByNumber
 * search and through which ChannelManager finds the "*" category. A later category with the same
 * title or id replaces the earlier one in that map, and clear empties both maps but not any
 * category's channel vector. The page counts and the channel vector are filled by other code.
 */
package com.cyritor.nuvitv.Models;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Category {
    /**
     * Keyed by id, so lookupCategoryByNumber("*") returns the category whose id is "*".
     */
    public static final Map<String, Category> categoryMap = Collections.synchronizedMap(new HashMap<String, Category>());
    public static final Map<String, Category> numberMap = Collections.synchronizedMap(new HashMap<String, Category>());

    public String id, alias, title;
    /**
     * censored comes from the JSON; totalItems and maxPageItems stay 0 until set.
     */
    private int censored, totalItems, maxPageItems;
    private final Vector<Channel> channels = new Vector<Channel>();

    /**
     * This constructor registers nothing, so a category built with it cannot be found by either
     * lookup.
     */
    public Category() {
    }

    public Category(JSONObject js) {
        id = js.optString("id");
        title = js.optString("title");
        alias = js.optString("alias");
        censored = js.optInt("censored");
        categoryMap.put(title, this);
        numberMap.put(id, this);
    }

    public static Category lookupCategory(String title) {
        return categoryMap.get(title);
    }

    public static Category lookupCategoryByNumber(String id) {
        return numberMap.get(id);
    }

    public static void clear() {
        categoryMap.clear();
        numberMap.clear();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getCensored() {
        return censored;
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

    public Vector<Channel> getChannels() {
        return channels;
    }
}
