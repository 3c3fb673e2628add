/*
 * An immutable holder for one listing: title, description, start and end time strings, and a URL.
 * The constructor sets them once and the getters only read them.
 */
package com.cyritor.nuvitv.Models;

public class ChannelEpgListings {
    private final String title, description, startTime, endTime, url;

    public ChannelEpgListings(String title, String description, String startTime, String endTime, String url) {
        this.title = title;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getUrl() {
        return url;
    }
}
