/*
 * Reads one catch-up stream from a JSON object, keeping its stream id, name and archive length as
 * strings, with the category name supplied by the caller.
 */
package com.cyritor.nuvitv.Models;

import org.json.JSONObject;

public class CatchUpChannel {
    private final String streamId, name, catName, archiveDuration;

    public CatchUpChannel(JSONObject stream, String catName) {
        streamId = stream.optString("stream_id");
        name = stream.optString("name");
        // A missing tv_archive_duration becomes "0", so CatchUpAdapter shows "0 days"; the other
        // missing fields become empty strings.
        archiveDuration = stream.optString("tv_archive_duration", "0");
        this.catName = catName;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getName() {
        return name;
    }

    public String getCatName() {
        return catName;
    }

    public String getArchiveDuration() {
        return archiveDuration;
    }
}
