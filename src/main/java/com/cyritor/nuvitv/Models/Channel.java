/*
 * A live channel read from a portal JSON object: id, name, number, stream command, logo, archive
 * flag and the censored and temporary-link flags, all fixed at construction. The link id comes
 * from the first entry of the "cmds" array. The class is Serializable, but epg is transient and
 * comes back null after deserialization.
 */
package com.cyritor.nuvitv.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;

public class Channel implements Serializable {
    public transient ChannelEPG epg;
    private final int id, linkId;
    private final String name, number, cmd, logo, archive;
    private final boolean censored, tmpLink;

    public Channel(JSONObject js) {
        id = js.optInt("id");
        name = js.optString("name");
        number = js.optString("number");
        cmd = js.optString("cmd");
        logo = js.optString("logo");
        // A missing "tv_archive" is kept as "0"; other missing strings become empty, and missing
        // numbers 0.
        archive = js.optString("tv_archive", "0");
        // Any non-zero value counts as true, so a missing field reads as false.
        censored = js.optInt("censored") != 0;
        tmpLink = js.optInt("use_http_tmp_link") != 0;
        JSONArray cmds = js.optJSONArray("cmds");
        // An absent or empty "cmds" array, or a first entry that is not an object, leaves linkId
        // at 0; for example "cmds": [] gives 0.
        JSONObject first = cmds == null ? null : cmds.optJSONObject(0);
        linkId = first == null ? 0 : first.optInt("id");
    }

    /** Channels keep no class-wide state; callers reset it with the other registries. */
    public static void clear() {
    }

    public String channelNumber() {
        return number;
    }

    public String channelName() {
        return name;
    }

    public String getArchive() {
        return archive;
    }

    public String logoUrl() {
        return logo;
    }

    public boolean isCensored() {
        return censored;
    }

    public int channelId() {
        return id;
    }

    public int getChannelLinkId() {
        return linkId;
    }

    public String streamUrl() {
        return cmd;
    }

    public boolean useTmpLink() {
        return tmpLink;
    }
}
