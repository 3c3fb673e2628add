/*
 * Speaks the portal's HTTP API as a set-top box would. Each public method builds a type/action
 * query, and call() sends it through fetch() to the load.php loader and returns the "js" value.
 * obj() or array() then check its shape, and list() builds models from it. The static lastError,
 * ajaxLoader and parentPassword are shared by all callers. StalkerThread sets the loader and gets
 * the token from getBearer before the other calls, which pass that token as auth. Paged lists also
 * write their rows and totals into the category they load, while catch-up goes to player_api.php
 * with the account's username and password instead.
 */
package com.cyritor.nuvitv;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.cyritor.nuvitv.Config.Constants;
import com.cyritor.nuvitv.Models.CatchUpChannel;
import com.cyritor.nuvitv.Models.Category;
import com.cyritor.nuvitv.Models.Channel;
import com.cyritor.nuvitv.Models.ChannelEPG;
import com.cyritor.nuvitv.Models.ChannelEpgListings;
import com.cyritor.nuvitv.Models.SeriesCateogory;
import com.cyritor.nuvitv.Models.SeriesChannel;
import com.cyritor.nuvitv.Models.VodCategory;
import com.cyritor.nuvitv.Models.VodChannel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Client of the IPTV middleware portal (MAG load.php API) and of the player_api.php part that
 * catch-up uses. Every call sets lastError: 0 when it worked, the HTTP status when the portal
 * refused (403: token not valid), NO_ANSWER, BAD_ANSWER or ACCOUNT otherwise.
 */
public class StalkerProtocol {
    static final String TAG = "StalkerProtocol";
    /**
     * Negative so they cannot be mistaken for an HTTP status; a -1 from getResponseCode, which it
     * returns when no valid status line is read, reads the same as NO_ANSWER.
     */
    static final int NO_ANSWER = -1, BAD_ANSWER = -2, ACCOUNT = -3;
    /**
     * One value for the whole process, volatile because requests run on worker threads while other
     * threads read it; it holds the outcome of whichever request set it last.
     */
    static volatile int lastError = 0;
    /**
     * Empty makes call() fall back to host + /server/load.php; StalkerThread.setServer clears it
     * and StalkerThread.run fills it from the portal path.
     */
    private static String ajaxLoader = "";
    /**
     * Read from the profile by getProfiles and replaced by setParentPassword only after the portal
     * answers true.
     */
    private static String parentPassword = "";

    public static int getLastError() {
        return lastError;
    }

    public static String getAjaxLoader() {
        return ajaxLoader;
    }

    public static void setAjaxLoader(String loader) {
        ajaxLoader = loader;
    }

    public static String getParentPassword() {
        return parentPassword;
    }

    /**
     * Form encoding in UTF-8, so a space becomes + and each colon of a MAC becomes %3A; a null
     * argument throws inside and comes back as null.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** GET of url with the set-top box headers; the body, or null with lastError set. */
    private static String fetch(String url, String mac, String auth) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // A connect or read timeout throws and ends in the catch below as NO_ANSWER.
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            // Both agent headers present the request as the same box model that getProfiles sends
            // as stb_type.
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3");
            c.setRequestProperty("X-User-Agent", "Model: MAG250; Link: Ethernet");
            c.setRequestProperty("Cookie", "mac=" + enc(mac) + "; stb_lang=en; timezone=" + enc(TimeZone.getDefault().getID()));
            // auth is null for the handshake and for player_api requests, which then carry no
            // Authorization header.
            if (auth != null)
                c.setRequestProperty("Authorization", "Bearer " + auth);
            int code = c.getResponseCode();
            if (code != 200) {
                lastError = code;
                c.disconnect();
                return null;
            }
            // The \A delimiter makes the whole stream one token; an empty body becomes "" rather
            // than null, so it fails later as BAD_ANSWER instead of NO_ANSWER.
            Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            String body = s.hasNext() ? s.next() : "";
            s.close();
            c.disconnect();
            return body;
        } catch (Exception e) {
            Log.d(TAG, "fetch " + url + ": " + e);
            lastError = NO_ANSWER;
            return null;
        }
    }

    /** One portal request "type=..&action=..&..."; the value of its "js", or null. */
    private static Object call(String mac, String host, String auth, String query) {
        // An empty ajaxLoader falls back to the default loader path under host, so call() works
        // before StalkerThread has set one.
        String loader = ajaxLoader.isEmpty() ? host + "/server/load.php" : ajaxLoader;
        String body = fetch(loader + "?" + query + "&JsHttpRequest=1-xml", mac, auth);
        if (body == null)
            return null;
        try {
            // get throws when js is absent; a JSON null comes back as JSONObject.NULL, which obj()
            // and array() treat as a bad answer.
            Object js = new JSONObject(body).get("js");
            // Reset only here, so a good reply clears an error left by an earlier request; a later
            // shape check can still set BAD_ANSWER.
            lastError = 0;
            return js;
        } catch (Exception e) {
            lastError = BAD_ANSWER;
            return null;
        }
    }

    /**
     * A null js means the request already failed and set lastError, so only a value of the wrong
     * shape overwrites it with BAD_ANSWER.
     */
    private static JSONObject obj(Object js) {
        if (js instanceof JSONObject)
            return (JSONObject) js;
        if (js != null)
            lastError = BAD_ANSWER;
        return null;
    }

    /** Pages start+1..end of a list; tot receives the total and the page size. */
    private static JSONArray pages(String mac, String host, String auth, String query, int start, int end, int[] tot) {
        // Page numbers are 1-based: start 0 and end 2 request p=1 and p=2; start >= end sends
        // nothing, returns an empty array and leaves tot and lastError as they were.
        JSONArray all = new JSONArray();
        for (int p = start + 1; p <= end; p++) {
            JSONObject js = obj(call(mac, host, auth, query + "&p=" + p));
            // The first failed page ends the loop; rows of earlier pages are kept, and lastError
            // tells the caller it stopped early.
            if (js == null)
                break;
            // Each good page overwrites the totals, so the last one read wins; optInt gives 0 for
            // a missing field.
            tot[0] = js.optInt("total_items");
            tot[1] = js.optInt("max_page_items");
            JSONArray data = js.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++)
                all.put(data.opt(i));
        }
        return all;
    }

    /** Builds one model of class c from each object of a. */
    private static <T> Vector<T> list(JSONArray a, Class<T> c) {
        // getConstructor finds only public constructors, so each model needs a public one taking a
        // JSONObject; a row that is not an object or whose constructor throws is logged and
        // skipped, so the result can be shorter than a, and a null a gives an empty vector.
        Vector<T> v = new Vector<T>();
        for (int i = 0; a != null && i < a.length(); i++) {
            try {
                v.add(c.getConstructor(JSONObject.class).newInstance(a.getJSONObject(i)));
            } catch (Exception e) {
                Log.d(TAG, "bad " + c.getSimpleName() + ": " + e);
            }
        }
        return v;
    }

    /**
     * MD5 gives 16 bytes, that is 32 uppercase hex digits, of which the first 13 are kept; the
     * same MAC always gives the same serial, and a null MAC gives "".
     */
    public static String generateSerial(String mac) {
        try {
            StringBuilder b = new StringBuilder();
            // %02X prints a negative byte as its unsigned value, e.g. -85 as AB, so every byte
            // gives exactly two digits.
            for (byte x : MessageDigest.getInstance("MD5").digest(mac.getBytes("UTF-8")))
                b.append(String.format("%02X", x));
            return b.substring(0, 13);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBearer(String mac, String host) {
        // The handshake goes without a token; the null fallback of optString makes a reply without
        // token return null, as a failed request does.
        JSONObject js = obj(call(mac, host, null, "type=stb&action=handshake&token="));
        return js == null ? null : js.optString("token", null);
    }

    /** 0 active, 2 login needed, 1 expired; another value when the profile could not be read. */
    public static int getProfiles(String mac, String host, String auth, Context ctx) {
        // sn is derived from the MAC by generateSerial.
        JSONObject js = obj(call(mac, host, auth, "type=stb&action=get_profile&hd=1&sn=" + generateSerial(mac)
                + "&stb_type=MAG250&auth_second_step=1&not_valid_token=0"));
        if (js == null)
            return NO_ANSWER;
        int status = js.optInt("status");
        // Taken even when status is not 0; a missing field gives "".
        parentPassword = js.optString("parent_password");
        // Stores 1 for status 1, else 2 when blocked is "1", else 0: status 2 with blocked "0"
        // returns 2 but stores 0, and status 0 with blocked "1" stores 2.
        Constants.stalkerProtocolStatus = status == 1 ? 1 : "1".equals(js.optString("blocked")) ? 2 : 0;
        // call() had set lastError to 0, so any status but 0 becomes ACCOUNT for the caller.
        if (status != 0)
            lastError = ACCOUNT;
        return status;
    }

    public static boolean doAuth(String mac, String host, String auth, String user, String pass) {
        // Success only when js is the JSON literal true; a refusal after a good request becomes
        // ACCOUNT, while a failed request keeps its own code.
        boolean ok = Boolean.TRUE.equals(call(mac, host, auth, "type=stb&action=do_auth&login=" + enc(user) + "&password=" + enc(pass)));
        if (!ok && lastError == 0)
            lastError = ACCOUNT;
        return ok;
    }

    /**
     * Same shape rule as obj(), for replies that must be arrays.
     */
    private static JSONArray array(Object js) {
        if (js instanceof JSONArray)
            return (JSONArray) js;
        if (js != null)
            lastError = BAD_ANSWER;
        return null;
    }

    public static Vector<Category> getGenres(String mac, String host, String auth) {
        return list(array(call(mac, host, auth, "type=itv&action=get_genres")), Category.class);
    }

    public static Vector<Channel> getChannelsOfCat(String mac, String host, String auth, Category cat, int start, int end) {
        return addChannels(cat, start, end, "type=itv&action=get_ordered_list&genre=" + enc(cat.getId()) + "&fav=0&sortby=number", mac, host, auth);
    }

    public static Vector<Channel> getRadioOfCat(String mac, String host, String auth, Category cat, int start, int end) {
        // Radio asks for no genre; cat only receives the totals and the loaded channels.
        return addChannels(cat, start, end, "type=radio&action=get_ordered_list", mac, host, auth);
    }

    private static Vector<Channel> addChannels(Category cat, int start, int end, String query, String mac, String host, String auth) {
        // Seeded with the category's values, so a request that fails on its first page leaves them
        // unchanged.
        int[] tot = {cat.getTotalItems(), cat.getMaxPageItems()};
        Vector<Channel> v = list(pages(mac, host, auth, query, start, end, tot), Channel.class);
        cat.setTotalItems(tot[0]);
        cat.setMaxPageItems(tot[1]);
        // The offset is start times the page size: start 2 with 14 items per page places the rows
        // from index 28, the first row of page 3.
        ChannelManager.putAt(cat.getChannels(), start * tot[1], v);
        return v;
    }

    public static Vector<Channel> getAllFavChannels(String mac, String host, String auth) {
        // Favourites come in one reply under data, without paging; failure gives an empty vector.
        JSONObject js = obj(call(mac, host, auth, "type=itv&action=get_all_fav_channels&fav=1"));
        return list(js == null ? null : js.optJSONArray("data"), Channel.class);
    }

    public static void sendFavChannels(String mac, String host, String auth, String favIds) {
        // The reply is discarded; only lastError shows whether it was accepted.
        call(mac, host, auth, "type=itv&action=set_fav&fav_ch=" + enc(favIds));
    }

    private static String link(Object js) {
        JSONObject o = obj(js);
        String cmd = o == null ? "" : o.optString("cmd");
        // Drops everything up to the first space, so "a b c" gives "b c"; with no space indexOf is
        // -1 and the whole cmd is kept, and on failure cmd and the result are "".
        return cmd.substring(cmd.indexOf(' ') + 1);
    }

    public static String createTmpUrl(String mac, String host, String auth, String cmd) {
        return link(call(mac, host, auth, "type=itv&action=create_link&cmd=" + enc(cmd)
                + "&series=&forced_storage=undefined&disable_ad=0&download=0"));
    }

    public static String createVodTmpUrl(String mac, String host, String auth, String cmd, String series, String unused) {
        return link(call(mac, host, auth, "type=vod&action=create_link&cmd=" + enc(cmd) + "&series=" + enc(series)
                + "&forced_storage=undefined&disable_ad=0&download=0"));
    }

    public static ChannelEPG getShortEpg(String mac, String host, String auth, String channelId) {
        JSONArray a = array(call(mac, host, auth, "type=itv&action=get_short_epg&ch_id=" + enc(channelId) + "&size=10"));
        try {
            // If the reply is an array but ChannelEPG cannot be built from it, null is returned
            // while lastError stays 0.
            return a == null ? null : new ChannelEPG(a);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setTvPlayLog(String mac, String host, String auth, int chId, int linkId) {
        call(mac, host, auth, "type=stb&action=log&real_action=play&content_id=" + chId + "&link_id=" + linkId + "&tmp_type=1");
    }

    public static void setTvStopLog(String mac, String host, String auth) {
        call(mac, host, auth, "type=stb&action=log&real_action=stop&tmp_type=1");
    }

    public static boolean setParentPassword(String mac, String host, String auth, String oldPin, String newPin) {
        // The old PIN goes as parent_password and the new one twice; unlike doAuth, a refusal sets
        // no ACCOUNT error.
        boolean ok = Boolean.TRUE.equals(call(mac, host, auth, "type=stb&action=set_parent_password&parent_password="
                + enc(oldPin) + "&pass=" + enc(newPin) + "&repeat_pass=" + enc(newPin)));
        // Changed only on JSON true, so getParentPassword keeps the old PIN after a refusal.
        if (ok)
            parentPassword = newPin;
        return ok;
    }

    public static Vector<VodCategory> getVodCategory(String mac, String host, String auth) {
        return list(array(call(mac, host, auth, "type=vod&action=get_categories")), VodCategory.class);
    }

    public static Vector<SeriesCateogory> getTvSeriesCategory(String mac, String host, String auth) {
        return list(array(call(mac, host, auth, "type=series&action=get_categories")), SeriesCateogory.class);
    }

    public static void testTvSeriesCategory(String mac, String host, String auth) {
        // The list is discarded; the only effect is on lastError.
        getTvSeriesCategory(mac, host, auth);
    }

    private static String items(String type, String catId) {
        // items("vod", "12") gives type=vod&action=get_ordered_list&category=12&sortby=added, to
        // which a filter or page number is appended.
        return "type=" + type + "&action=get_ordered_list&category=" + enc(catId) + "&sortby=added";
    }

    /** Pages start+1..end of a category's items ("vod" or "series"): put at their place in it, with its totals. */
    private static <T extends VodChannel> Vector<T> addItems(String mac, String host, String auth, String type, VodCategory<T> cat,
                                                             int start, int end, Class<T> c) {
        // Same bookkeeping as addChannels, but the rows go into the category's VOD list.
        int[] tot = {cat.getTotalItems(), cat.getMaxPageItems()};
        Vector<T> v = list(pages(mac, host, auth, items(type, cat.getId()), start, end, tot), c);
        cat.setTotalItems(tot[0]);
        cat.setMaxPageItems(tot[1]);
        ChannelManager.putAt(cat.getVodChannels(), start * tot[1], v);
        return v;
    }

    public static Vector<VodChannel> getMoviesOfCat(String mac, String host, String auth, VodCategory cat, int start, int end) {
        return addItems(mac, host, auth, "vod", cat, start, end, VodChannel.class);
    }

    public static Vector<SeriesChannel> getSeriesOfCat(String mac, String host, String auth, SeriesCateogory cat, int start, int end) {
        return addItems(mac, host, auth, "series", cat, start, end, SeriesChannel.class);
    }

    /**
     * One page of a search or letter pick, null on failure: the callers ask for the first page with end 0
     * or 1 and for page n with end n. Only the totals go to the category, from the first page only, so
     * that the callers' count of the censored matches they leave out holds.
     */
    private static <T extends VodChannel> Vector<T> find(String mac, String host, String auth, String type, VodCategory<T> cat,
                                                         int end, String filter, Class<T> c) {
        // end 0 or 1 gives page 1; end 3 gives pages(start 2, end 3), which requests only p=3.
        int page = Math.max(end, 1);
        int[] tot = {cat.getTotalItems(), cat.getMaxPageItems()};
        JSONArray a = pages(mac, host, auth, items(type, cat.getId()) + filter, page - 1, page, tot);
        if (page == 1) {
            cat.setTotalItems(tot[0]);
            cat.setMaxPageItems(tot[1]);
        }
        // With a single page, lastError is that request's result; a page that loaded without rows
        // gives an empty vector, not null.
        return lastError == 0 ? list(a, c) : null;
    }

    /** The callers send spaces either as they are or as %20. */
    public static Vector<VodChannel> searchVod(String mac, String host, String auth, VodCategory cat, int end, String query) {
        // Turning %20 back into spaces first avoids double encoding: "a%20b" and "a b" both go out
        // as a+b.
        return find(mac, host, auth, "vod", cat, end, "&search=" + enc(query.replace("%20", " ")), VodChannel.class);
    }

    public static Vector<VodChannel> pickVod(String mac, String host, String auth, VodCategory cat, int end, String letter) {
        return find(mac, host, auth, "vod", cat, end, "&abc=" + enc(letter), VodChannel.class);
    }

    public static Vector<SeriesChannel> searchTvSeries(String mac, String host, String auth, SeriesCateogory cat, int end, String query) {
        return find(mac, host, auth, "series", cat, end, "&search=" + enc(query.replace("%20", " ")), SeriesChannel.class);
    }

    /** Seasons or parts of an item with files; type is "vod" or "series". */
    public static Vector<VodChannel> getVodFiles(String mac, String host, String auth, String type, String movieId) {
        JSONObject js = obj(call(mac, host, auth, "type=" + type + "&action=get_ordered_list&movie_id=" + enc(movieId) + "&p=1"));
        // Only the first page is read, and rows are built as VodChannel whatever type is.
        return list(js == null ? null : js.optJSONArray("data"), VodChannel.class);
    }

    public static void getWatchDogInfo(String mac, String host, String auth) {
        JSONObject js = obj(call(mac, host, auth, "type=watchdog&action=get_events&init=0&cur_play_type=0&event_active_id=0"));
        // On failure the stored message and event are left as they were.
        if (js == null)
            return;
        JSONObject data = js.optJSONObject("data");
        String msg = data == null ? "" : data.optString("msg");
        Constants.deviceMessage = msg;
        // msg is "" whenever data is null, so these guards also keep a null data from being read;
        // no message clears the id and sets the status to "0".
        Constants.deviceEventId = msg.isEmpty() ? "" : data.optString("id");
        Constants.deviceMessageStatus = msg.isEmpty() ? "0" : "1";
    }

    public static void sendWatchDogInfo(String mac, String host, String auth, String eventId) {
        call(mac, host, auth, "type=watchdog&action=confirm_event&event_active_id=" + enc(eventId));
    }

    /** The first channel link of a genre ("All" is "*"), without its prefix; "" on failure. */
    public static String getChannelsFirstChunk(String mac, String host, String auth, String genre) {
        String id = genre.equalsIgnoreCase("All") ? "*" : genre;
        JSONObject js = obj(call(mac, host, auth, "type=itv&action=get_ordered_list&genre=" + enc(id) + "&fav=0&sortby=number&p=1"));
        JSONArray data = js == null ? null : js.optJSONArray("data");
        // An empty or missing data array yields null, which link() turns into "" without touching
        // lastError.
        return link(data == null ? null : data.optJSONObject(0));
    }

    private static String playerApi(String host, String user, String pass, String action) {
        // Goes to the host root, not the loader, with an empty MAC cookie and no bearer; action is
        // appended as it is, so callers can add parameters after it.
        return fetch(host + "/player_api.php?username=" + enc(user) + "&password=" + enc(pass) + "&action=" + action, "", null);
    }

    public static Vector<CatchUpChannel> getCatchUpData(String mac, String host, String auth, String user, String pass) {
        Vector<CatchUpChannel> v = new Vector<CatchUpChannel>();
        try {
            // A null body from a failed fetch fails to parse, and the catch keeps the code fetch
            // set.
            JSONArray cats = new JSONArray(playerApi(host, user, pass, "get_live_categories"));
            HashMap<String, String> names = new HashMap<String, String>();
            for (int i = 0; i < cats.length(); i++)
                names.put(cats.getJSONObject(i).optString("category_id"), cats.getJSONObject(i).optString("category_name"));
            JSONArray streams = new JSONArray(playerApi(host, user, pass, "get_live_streams"));
            for (int i = 0; i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i);
                if (s.optInt("tv_archive") == 1)
                    v.add(new CatchUpChannel(s, names.get(s.optString("category_id"))));
            }
            lastError = 0;
        } catch (Exception e) {
            Log.d(TAG, "getCatchUpData: " + e);
            // Only a parse error after a good fetch becomes BAD_ANSWER; an exception partway
            // returns the channels gathered so far.
            if (lastError == 0)
                lastError = BAD_ANSWER;
        }
        return v;
    }

    private static String b64(String s) {
        // Invalid Base64 throws IllegalArgumentException, which getCatchUpListings catches; the
        // bytes are read in the platform's default charset.
        return new String(Base64.decode(s, Base64.DEFAULT));
    }

    /** Archived programmes of the last hours of a stream, each with its timeshift link. */
    public static Vector<ChannelEpgListings> getCatchUpListings(String user, String pass, String streamId, int hours) {
        Vector<ChannelEpgListings> v = new Vector<ChannelEpgListings>();
        String host = StalkerThread.getHost();
        // Unix seconds; 3600L keeps the product in long, e.g. 24 hours reach back 86400 seconds.
        long from = System.currentTimeMillis() / 1000 - hours * 3600L;
        try {
            JSONArray a = new JSONObject(playerApi(host, user, pass, "get_simple_data_table&stream_id=" + enc(streamId)))
                    .getJSONArray("epg_listings");
            for (int i = 0; i < a.length(); i++) {
                JSONObject p = a.getJSONObject(i);
                long start = p.optLong("start_timestamp");
                if (p.optInt("has_archive") != 1 || start < from)
                    continue;
                String s = p.optString("start");
                // start must read like YYYY-MM-DD HH:MM:SS: the link is
                // host/timeshift/user/pass/minutes/YYYY-MM-DD:HH-MM/streamId.ts, with minutes the
                // length in whole minutes, e.g. 5400 s gives 90; a shorter start throws and ends
                // the loop, keeping rows already built.
                String url = host + "/timeshift/" + user + "/" + pass + "/" + (p.optLong("stop_timestamp") - start) / 60 + "/"
                        + s.substring(0, 10) + ":" + s.substring(11, 13) + "-" + s.substring(14, 16) + "/" + streamId + ".ts";
                // Title and description arrive Base64-encoded; start and end are cut to YYYY-MM-DD
                // HH:MM.
                v.add(new ChannelEpgListings(b64(p.optString("title")), b64(p.optString("description")), s.substring(0, 16), p.optString("end").substring(0, 16), url));
            }
            lastError = 0;
        } catch (Exception e) {
            Log.d(TAG, "getCatchUpListings: " + e);
            if (lastError == 0)
                lastError = BAD_ANSWER;
        }
        return v;
    }
}
