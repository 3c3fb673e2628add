package com.cyritor.nuvitv;

import android.content.Context;

import com.cyritor.nuvitv.Models.CatchUpChannel;
import com.cyritor.nuvitv.Models.Category;
import com.cyritor.nuvitv.Models.Channel;
import com.cyritor.nuvitv.Models.SeriesCateogory;
import com.cyritor.nuvitv.Models.SeriesChannel;
import com.cyritor.nuvitv.Models.VodCategory;
import com.cyritor.nuvitv.Models.VodChannel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The loaded portal content. The global channel, movie and series lists hold the "*" (all) category,
 * page by page; other categories keep their items themselves.
 */
public class ChannelManager {
    /**
     * The lists are final and only changed in place, so adapters can hold on to them across
     * reloads.
     */
    public static final Vector<Channel> channelList = new Vector<Channel>();
    public static final Vector<Category> categories = new Vector<Category>();
    /** Live category title to its censored flag. */
    public static final Map<String, Integer> censoredMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    public static final Vector<Channel> favoriteChannels = new Vector<Channel>();
    public static final Vector<VodChannel> movieList = new Vector<VodChannel>();
    public static final Vector<VodCategory> vodCategories = new Vector<VodCategory>();
    public static final Vector<SeriesChannel> seriesList = new Vector<SeriesChannel>();
    public static final Vector<SeriesCateogory> seriesCategories = new Vector<SeriesCateogory>();
    public static final Vector<String> catchUpCategories = new Vector<String>();
    public static final Vector<CatchUpChannel> catchUpChannels = new Vector<CatchUpChannel>();

    private static VodChannel vodChannel;
    private static VodCategory vodCat;
    private static SeriesChannel seriesChannel;
    private static SeriesCateogory seriesCat;

    /**
     * This leaves the selected movie and series, and Category's lookup maps, as they are.
     */
    public static void clearAll() {
        channelList.clear();
        categories.clear();
        censoredMap.clear();
        favoriteChannels.clear();
        movieList.clear();
        vodCategories.clear();
        seriesList.clear();
        seriesCategories.clear();
        catchUpCategories.clear();
        catchUpChannels.clear();
    }

    public static Vector<Channel> getChannelList() {
        return channelList;
    }

    /** Keeps only the channels that the "*" category holds, as updateMovieList does. */
    public static void updateChannelList(Vector<Channel> channels) {
        // Without a registered "*" category nothing is stored. A page whose first item is not in
        // "*" gives index -1, and putAt skips it.
        Category all = Category.lookupCategoryByNumber("*");
        if (all != null && !channels.isEmpty())
            putAt(channelList, all.getChannels().indexOf(channels.get(0)), channels);
    }

    /**
     * Puts items into list from index at on (nothing when at is below 0): a page fetched again takes the
     * place of what it brought before, and the list never shrinks under an adapter that reads it.
     */
    static <T> void putAt(Vector<T> list, int at, Vector<T> items) {
        // Vector locks on itself, so this lock also holds off single Vector calls from other
        // threads during the copy.
        synchronized (list) {
            // Past the end, items are appended, not placed at at. With size 2 and at 5, the items
            // land from index 2 on.
            for (int i = 0; at >= 0 && i < items.size(); i++, at++) {
                if (at < list.size())
                    list.set(at, items.get(i));
                else
                    list.add(items.get(i));
            }
        }
    }

    public static void updateFavoriteChannels(Vector<Channel> channels) {
        // This appends without clearing, so calling it twice keeps both copies.
        favoriteChannels.addAll(channels);
    }

    public static Vector<Category> getCategories() {
        return categories;
    }

    public static void updateCategories(Vector<Category> cats, Context context) {
        // The list is replaced in place, and censoredMap is rebuilt from the same categories. For
        // a repeated title, the last one's flag wins.
        categories.clear();
        categories.addAll(cats);
        censoredMap.clear();
        for (Category cat : cats)
            censoredMap.put(cat.getTitle(), cat.getCensored());
    }

    /** The category titles with "Favourites" as row 1: row 0 is category 0, row n > 1 is category n - 1. */
    public static Vector<String> getCategoriesString() {
        Vector<String> names = new Vector<String>();
        for (Category cat : categories)
            names.add(cat.getTitle());
        // With no categories, "Favourites" goes in at row 0 instead of row 1.
        names.add(Math.min(1, names.size()), "Favourites");
        return names;
    }

    public static Vector<VodCategory> getVodCategories() {
        return vodCategories;
    }

    public static void updateVodCategories(Vector<VodCategory> cats, Context context) {
        vodCategories.clear();
        vodCategories.addAll(cats);
    }

    public static Vector<String> getVodCategoriesString() {
        Vector<String> names = new Vector<String>();
        for (VodCategory cat : vodCategories)
            names.add(cat.getTitle());
        return names;
    }

    public static Vector<VodChannel> getMovieList() {
        return movieList;
    }

    /**
     * Keeps only the movies that the "*" category holds, each at its place there: pages of other
     * categories pass through here too.
     */
    public static void updateMovieList(Vector<VodChannel> movies) {
        VodCategory all = VodCategory.lookupCategoryByNumber("*");
        // The movie's place is its index in the "*" category's own list, so a later page of "*"
        // overwrites nothing before it.
        if (all != null && !movies.isEmpty())
            putAt(movieList, all.getVodChannels().indexOf(movies.get(0)), movies);
    }

    public static VodChannel getVodChannel() {
        return vodChannel;
    }

    public static void setVodChannel(VodChannel channel) {
        vodChannel = channel;
    }

    public static void setVodCat(VodCategory cat) {
        vodCat = cat;
    }

    public static Vector<SeriesCateogory> getSeriesCategories() {
        return seriesCategories;
    }

    public static void updateSeriesCategories(Vector<SeriesCateogory> cats, Context context) {
        seriesCategories.clear();
        seriesCategories.addAll(cats);
    }

    public static Vector<String> getSeriesCategoriesString() {
        Vector<String> names = new Vector<String>();
        for (SeriesCateogory cat : seriesCategories)
            names.add(cat.getTitle());
        return names;
    }

    public static Vector<SeriesChannel> getSeriesList() {
        return seriesList;
    }

    /** Keeps only the series that the "*" category holds, as updateMovieList does. */
    public static void updateSeriesList(Vector<SeriesChannel> series) {
        SeriesCateogory all = SeriesCateogory.lookupCategoryByNumber("*");
        // Series are looked up in the series category's getVodChannels list.
        if (all != null && !series.isEmpty())
            putAt(seriesList, all.getVodChannels().indexOf(series.get(0)), series);
    }

    public static SeriesChannel getSeriesChannel() {
        return seriesChannel;
    }

    public static void setSeriesChannel(SeriesChannel channel) {
        seriesChannel = channel;
    }

    public static void setSeriesCat(SeriesCateogory cat) {
        seriesCat = cat;
    }

    public static Vector<CatchUpChannel> getCatchUpChannels() {
        return catchUpChannels;
    }

    public static Vector<String> getCatchUpCategoriesString() {
        return catchUpCategories;
    }

    /** Row 0 of the categories is "All", then each category name once. */
    public static void updateAllCatchUpChannels(Vector<CatchUpChannel> channels) {
        // The vectors are refilled in place, keeping the category names in order of first
        // appearance.
        catchUpChannels.clear();
        catchUpChannels.addAll(channels);
        catchUpCategories.clear();
        catchUpCategories.add("All");
        for (CatchUpChannel ch : channels)
            if (!catchUpCategories.contains(ch.getCatName()))
                catchUpCategories.add(ch.getCatName());
    }
}
