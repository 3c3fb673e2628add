package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * A stand-in, for runs and tests, for the IPTV middleware portal (the MAG set-top box load.php API and
 * the part of player_api.php that catch-up uses) and for the product's own web endpoints (ticker,
 * public IP, location, weather, update check, user info, APK files), answering from a JSON data file
 * (portal-data.json). Alone: java stubs/portal/portal/PortalServer.java <port> <data file>.
 * Choices not fixed by PORTAL.md:
 * - "{today-N}" in the data is the date N (0 to 31) days before the start, as "yyyy-MM-dd".
 * - "{base}" in the data is http://127.0.0.1:<bound port>; "{user}" and "{pass}" are the asking
 *   account's login and password, which are also its player_api.php and stream credentials.
 * - Content requests need an active account: status 0, or status 2 after do_auth on that token, and
 *   blocked "0"; any other gets 403. get_profile answers status 0 once a status-2 token has logged in.
 * - Genres and VOD/series categories start with {"id":"*","title":"All"}; lists are cut in pages of
 *   page_size; VOD and series are sorted by "added", newest first.
 * - Every channel has the same programmes; "start" counts minutes from the start of the current hour in the
 *   local zone.
 *   tv_archive_duration is in days, in the portal's and in player_api.php's answers.
 * - itv/create_link finds the channel or radio item by its cmd (prefix ignored) and answers the
 *   account's own link; vod/create_link finds the item, part or season by the id of /media/<id>.mpg
 *   or by its cmd and answers <base>/movie/<user>/<pass>/<id>[_<series>].mp4.
 * - The watchdog message goes to every account until that account confirms it.
 * - Streams (<base>/[movie/|series/|timeshift/]<user>/<pass>/...) are a few bytes, and player_api.php
 *   answers, for the login of an account that is neither expired nor blocked.
 * - /ip and /ip2 answer the caller's address; /location/<ip> and /weather use the city table (the
 *   nearest city; any APPID is accepted); /update/<v> offers /apk/app.apk unless v is latest_version;
 *   any /apk/<name>.apk is a few bytes.
 */
public class PortalServer {
    /** What clients sent: "<mac> play <ch> <link>" / "<mac> stop"; "<mac> <event id>"; user info forms. */
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> confirmations = Collections.synchronizedList(new ArrayList<String>());
    public final List<Map<String, String>> userInfo = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    final Map<String, Object> data;
    final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
    final HttpServer http;
    final String base;

    public PortalServer(int port, String dataFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        Calendar day = Calendar.getInstance();
        for (int n = 0; n <= 31; n++, day.add(Calendar.DAY_OF_MONTH, -1))
            text = text.replace("{today-" + n + "}", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
        data = m(new Json(text).value());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        base = "http://127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws IOException {
        PortalServer s = new PortalServer(Integer.parseInt(args[0]), args[1]);
        s.start();
        System.out.println("Portal stand-in on " + s.base);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Every token stops being valid: the next portal request gets 403. */
    public void expireTokens() {
        tokens.clear();
        loggedIn.clear();
    }

    /** The live data of an account (or null): a test may change "status", "blocked", "pin"; "fav" holds its favourites. */
    public Map<String, Object> account(String mac) {
        return first(where(list("accounts"), a -> str(a, "mac").equalsIgnoreCase(mac)));
    }

    /** The live data of a channel (or null): a test may change "tv_archive", "tv_archive_duration". */
    public Map<String, Object> channel(String id) {
        return first(where(list("channels"), c -> str(c, "id").equals(id)));
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            this.code = code;
        }
    }

    void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), out;
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        int code = 200;
        try {
            if (path.endsWith("/load.php") || path.endsWith("/portal.php"))
                out = portal(x, q);
            else if (path.equals("/player_api.php"))
                out = playerApi(q);
            else if (path.equals("/ticker"))
                out = json(map("info", data.get("ticker")));
            else if (path.equals("/ip") || path.equals("/ip2"))
                out = x.getRemoteAddress().getAddress().getHostAddress();
            else if (path.startsWith("/location/"))
                out = location(path.substring(10));
            else if (path.equals("/weather"))
                out = weather(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
            else if (path.startsWith("/update/"))
                out = path.substring(8).equals(data.get("latest_version")) ? "[]" : json(map("file", base + "/apk/app.apk"));
            else if (path.equals("/userinfo") && x.getRequestMethod().equals("POST")) {
                Scanner body = new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A");
                userInfo.add(form(body.hasNext() ? body.next() : ""));
                out = "OK";
            } else if (path.startsWith("/apk/") && path.endsWith(".apk"))
                out = "PK stand-in of " + path;
            else
                out = stream(path);
        } catch (RuntimeException e) {
            code = e instanceof Fail ? ((Fail) e).code : 400;
            out = "";
        }
        byte[] b = out.replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0)
            x.getResponseBody().write(b);
        x.close();
    }

    String portal(HttpExchange x, Map<String, String> q) {
        String mac = "", token = String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
        for (String c : String.valueOf(x.getRequestHeaders().getFirst("Cookie")).split(";"))
            if (c.trim().startsWith("mac="))
                mac = dec(c.trim().substring(4));
        Map<String, Object> acc = account(mac);
        if (acc == null)
            throw new Fail(403);
        String key = q.get("type") + "/" + q.get("action");
        Object js;
        if (key.equals("stb/handshake")) {
            token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            tokens.put(token, mac);
            return json(map("js", map("token", token)));
        }
        if (!mac.equals(tokens.get(token)))
            throw new Fail(403);
        int status = num(acc, "status");
        boolean active = status == 0 || status == 2 && loggedIn.contains(token);
        if (key.equals("stb/get_profile")) {
            js = map("status", active ? 0 : status, "blocked", str(acc, "blocked"), "parent_password", str(acc, "pin"));
        } else if (key.equals("stb/do_auth")) {
            js = str(acc, "login").equals(q.get("login")) && str(acc, "password").equals(q.get("password"));
            if ((Boolean) js)
                loggedIn.add(token);
        } else if (!active || str(acc, "blocked").equals("1"))
            throw new Fail(403);
        else
            js = content(key, q, mac, acc);
        return fill(json(map("js", js)), acc);
    }

    Object content(String key, Map<String, String> q, String mac, Map<String, Object> acc) {
        String fav = "," + (acc.containsKey("fav") ? acc.get("fav") : "") + ",";
        switch (key) {
            case "stb/log":
                logs.add(mac + " " + q.get("real_action") + (q.containsKey("content_id") ? " " + q.get("content_id") + " " + q.get("link_id") : ""));
                return 1;
            case "stb/set_parent_password":
                boolean ok = str(acc, "pin").equals(q.get("parent_password")) && q.get("pass").equals(q.get("repeat_pass"));
                if (ok)
                    acc.put("pin", q.get("pass"));
                return ok;
            case "itv/get_genres":
            case "vod/get_categories":
            case "series/get_categories":
                List<Object> cats = new ArrayList<Object>(Collections.singletonList(map("id", "*", "title", "All", "alias", "All", "censored", 0)));
                cats.addAll(list(key.startsWith("itv") ? "genres" : q.get("type") + "_categories"));
                return cats;
            case "itv/get_ordered_list":
            case "itv/get_all_fav_channels":
                String genre = q.containsKey("genre") ? q.get("genre") : "*";
                List<Object> l = where(list("channels"), c -> (genre.equals("*") || genre.equals(str(c, "tv_genre_id")))
                        && (!"1".equals(q.get("fav")) || fav.contains("," + str(c, "id") + ",")));
                l.sort((a, b) -> num(a, "number") - num(b, "number"));
                return key.endsWith("list") ? page(l, q) : map("total_items", l.size(), "data", l);
            case "itv/set_fav":
                acc.put("fav", q.get("fav_ch"));
                return true;
            case "radio/get_ordered_list":
                return page(list("radio"), q);
            case "itv/create_link": {
                List<Object> all = new ArrayList<Object>(list("channels"));
                all.addAll(list("radio"));
                Map<String, Object> c = first(where(all, i -> strip(str(i, "cmd")).equals(strip(q.get("cmd")))));
                return c == null ? map("cmd", "") : map("cmd", "ffmpeg {base}/{user}/{pass}/" + c.get("id"));
            }
            case "vod/create_link": {
                String cmd = q.get("cmd"), id = cmd.matches("/media/\\d+\\.mpg") ? cmd.replaceAll("\\D", "") : null;
                String series = q.containsKey("series") ? q.get("series") : "";
                List<Object> all = new ArrayList<Object>();
                for (Object i : concat(list("vod"), list("series"))) {
                    all.add(i);
                    if (m(i).get("files") != null)
                        all.addAll(concat(m(i).get("files")));
                }
                Map<String, Object> v = first(where(all, i -> str(i, "id").equals(id) || fill(str(i, "cmd"), acc).equals(cmd)));
                return v == null ? map("cmd", "")
                        : map("cmd", "ffmpeg {base}/movie/{user}/{pass}/" + v.get("id") + (series.isEmpty() ? "" : "_" + series) + ".mp4");
            }
            case "itv/get_short_epg": {
                long now = System.currentTimeMillis() / 1000;
                List<Object> epg = new ArrayList<Object>();
                if (!where(list("channels"), c -> str(c, "id").equals(q.get("ch_id"))).isEmpty())
                    for (Map<String, Object> p : programmes(q.get("ch_id")))
                        if ((Long) p.get("stop_timestamp") > now && epg.size() < Integer.parseInt(q.get("size")))
                            epg.add(p);
                return epg;
            }
            case "vod/get_ordered_list":
            case "series/get_ordered_list":
                return page(items(q), q);
            case "watchdog/get_events": {
                Map<String, Object> msg = m(data.get("message"));
                return map("data", msg != null && !confirmations.contains(mac + " " + msg.get("id")) ? msg : map("msgs", 0));
            }
            case "watchdog/confirm_event":
                confirmations.add(mac + " " + q.get("event_active_id"));
                return true;
        }
        throw new Fail(404);
    }

    List<Object> items(Map<String, String> q) {
        List<Object> l = list(q.get("type"));
        if (q.containsKey("movie_id")) {
            Map<String, Object> item = first(where(l, i -> str(i, "id").equals(q.get("movie_id"))));
            return item == null || item.get("files") == null ? new ArrayList<Object>() : concat(item.get("files"));
        }
        String cat = q.containsKey("category") ? q.get("category") : "*";
        String search = q.containsKey("search") ? q.get("search").toLowerCase() : "";
        String abc = q.containsKey("abc") ? q.get("abc").toUpperCase() : "*";
        l = where(l, i -> (cat.equals("*") || cat.equals(str(i, "category_id"))) && str(i, "name").toLowerCase().contains(search)
                && (abc.equals("*") || str(i, "name").toUpperCase().startsWith(abc)));
        l.sort((a, b) -> str(b, "added").compareTo(str(a, "added")));
        return l;
    }

    Map<String, Object> page(List<Object> l, Map<String, String> q) {
        int size = num(data, "page_size"), p = Integer.parseInt(q.get("p")), n = l.size();
        return map("total_items", n, "max_page_items", size, "data", l.subList(Math.min(n, (p - 1) * size), Math.min(n, p * size)));
    }

    /** The programmes of a channel, with times around now, as the short EPG sends them. */
    List<Map<String, Object>> programmes(String ch) {
        long hour = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).toEpochSecond();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Object p : list("programmes")) {
            long start = hour + num(p, "start") * 60L, stop = start + num(p, "duration") * 60L;
            l.add(map("id", ch + start, "ch_id", ch, "time", f.format(new Date(start * 1000)), "time_to", f.format(new Date(stop * 1000)),
                    "duration", stop - start, "name", str(p, "name"), "descr", str(p, "descr"), "start_timestamp", start, "stop_timestamp", stop));
        }
        return l;
    }

    String playerApi(Map<String, String> q) {
        Map<String, Object> acc = login(q.get("username"), q.get("password"));
        if (acc == null)
            throw new Fail(401);
        List<Object> out = new ArrayList<Object>();
        switch (String.valueOf(q.get("action"))) {
            case "get_live_categories":
                for (Object g : list("genres"))
                    out.add(map("category_id", str(g, "id"), "category_name", str(g, "title")));
                return json(out);
            case "get_live_streams":
                // Each stream carries only these five fields; the real player_api.php also sends
                // others, such as the stream number and icon.
                for (Object c : list("channels"))
                    out.add(map("name", str(c, "name"), "stream_id", str(c, "id"), "category_id", str(c, "tv_genre_id"),
                            "tv_archive", num(c, "tv_archive"), "tv_archive_duration", num(c, "tv_archive_duration")));
                return json(out);
            case "get_simple_data_table":
                Map<String, Object> ch = first(where(list("channels"), c -> str(c, "id").equals(q.get("stream_id"))));
                long now = System.currentTimeMillis() / 1000;
                for (Map<String, Object> p : ch == null ? new ArrayList<Map<String, Object>>() : programmes(str(ch, "id"))) {
                    long start = (Long) p.get("start_timestamp"), stop = (Long) p.get("stop_timestamp");
                    boolean archived = num(ch, "tv_archive") == 1 && stop <= now && start >= now - num(ch, "tv_archive_duration") * 86400L;
                    out.add(map("title", b64(str(p, "name")), "start", p.get("time"), "end", p.get("time_to"), "description", b64(str(p, "descr")),
                            "start_timestamp", start, "stop_timestamp", stop, "has_archive", archived ? 1 : 0));
                }
                return json(map("epg_listings", out));
        }
        // A request without an action also ends here with 400; the real player_api.php answers it
        // with the account's user_info and server_info.
        throw new Fail(400);
    }

    String location(String ip) {
        Map<String, Object> c = first(where(list("cities"), i -> str(i, "ip").equals(ip)));
        if (c == null)
            throw new Fail(404);
        return json(map("lat", c.get("lat"), "lon", c.get("lon")));
    }

    String weather(double lat, double lon) {
        Object best = null;
        double d = Double.MAX_VALUE;
        for (Object c : list("cities")) {
            double e = Math.pow(Double.parseDouble(str(c, "lat")) - lat, 2) + Math.pow(Double.parseDouble(str(c, "lon")) - lon, 2);
            if (e < d) {
                d = e;
                best = c;
            }
        }
        return json(map("weather", Collections.singletonList(map("main", str(best, "main"), "icon", str(best, "icon"))),
                "main", map("temp", m(best).get("temp")), "name", str(best, "city")));
    }

    String stream(String path) {
        String[] s = path.replaceFirst("^/(movie|series|timeshift)/", "/").split("/");
        if (s.length < 4 || login(s[1], s[2]) == null)
            throw new Fail(404);
        return "G stand-in stream " + path;
    }

    /** The account of these credentials, unless it is expired or blocked. */
    Map<String, Object> login(String user, String pass) {
        return first(where(list("accounts"), a -> str(a, "login").equals(user) && str(a, "password").equals(pass)
                && num(a, "status") != 1 && !str(a, "blocked").equals("1")));
    }

    String fill(String s, Map<String, Object> acc) {
        return s.replace("{base}", base).replace("{user}", str(acc, "login")).replace("{pass}", str(acc, "password"));
    }

    static String strip(String cmd) {
        return cmd.substring(cmd.indexOf(' ') + 1);
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> m(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> concat(Object... lists) {
        List<Object> r = new ArrayList<Object>();
        for (Object l : lists)
            r.addAll((List<Object>) l);
        return r;
    }

    List<Object> list(String key) {
        return concat(data.get(key));
    }

    static String str(Object o, String k) {
        return String.valueOf(m(o).get(k));
    }

    static int num(Object o, String k) {
        return (int) Double.parseDouble(str(o, k));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static List<Object> where(List<Object> l, Predicate<Object> p) {
        List<Object> r = new ArrayList<Object>();
        for (Object o : l)
            if (p.test(o))
                r.add(o);
        return r;
    }

    static Map<String, Object> first(List<Object> l) {
        return l.isEmpty() ? null : m(l.get(0));
    }

    static Map<String, String> form(String s) {
        Map<String, String> r = new HashMap<String, String>();
        for (String kv : s == null ? new String[0] : s.split("&"))
            if (kv.indexOf('=') > 0)
                r.put(dec(kv.substring(0, kv.indexOf('='))), dec(kv.substring(kv.indexOf('=') + 1)));
        return r;
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String json(Object o) {
        if (o instanceof Map || o instanceof List) {
            boolean isMap = o instanceof Map;
            StringBuilder b = new StringBuilder(isMap ? "{" : "[");
            for (Object e : isMap ? m(o).entrySet() : (Collection<?>) o) {
                if (b.length() > 1)
                    b.append(',');
                b.append(isMap ? json(((Map.Entry<?, ?>) e).getKey()) + ":" + json(((Map.Entry<?, ?>) e).getValue()) : json(e));
            }
            return b.append(isMap ? '}' : ']').toString();
        }
        if (o instanceof String)
            return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        return String.valueOf(o);
    }

    /** A small JSON reader: objects, arrays, strings (escapes \" \\ \/ \n \\uXXXX), numbers, true, false, null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> o = new LinkedHashMap<String, Object>();
                List<Object> a = new ArrayList<Object>();
                i++;
                skip();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (c == '{') {
                            String k = (String) value();
                            skip();
                            i++;
                            o.put(k, value());
                        } else {
                            a.add(value());
                        }
                        skip();
                    } while (s.charAt(i++) == ',');
                }
                return c == '{' ? o : a;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'n')
                            d = '\n';
                        else if (d == 'u') {
                            d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        }
                    }
                    b.append(d);
                }
                i++;
                return b.toString();
            }
            int j = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0)
                i++;
            String t = s.substring(j, i);
            return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null
                    : t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }
    }
}
