/*
 * Builds series categories from JSON and indexes each one by title and by id in two static
 * synchronized maps of its own, apart from VodCategory's maps. A lookup returns null for an
 * unknown key, and clear() empties both maps.
 */
package com.cyritor.nuvitv.Models;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A series category: a VodCategory of series, looked up in registries of its own. */
public class SeriesCateogory extends VodCategory<SeriesChannel> {
    private static final Map<String, SeriesCateogory> categoryMap = Collections.synchronizedMap(new HashMap<String, SeriesCateogory>());
    private static final Map<String, SeriesCateogory> numberMap = Collections.synchronizedMap(new HashMap<String, SeriesCateogory>());

    public SeriesCateogory() {
    }

    /**
     * Only id, title and alias are read. The superclass JSON constructor is not called, so
     * censored stays 0 and the category never enters VodCategory's maps. A later category with the
     * same title or id replaces the earlier one.
     */
    public SeriesCateogory(JSONObject js) {
        setIds(js.optString("id"), js.optString("title"), js.optString("alias"));
        categoryMap.put(getTitle(), this);
        numberMap.put(getId(), this);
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
}
