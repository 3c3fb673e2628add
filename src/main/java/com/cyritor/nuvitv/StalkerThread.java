/*
 * Connects to the active server on its own thread. run() turns the portal address into a base host
 * and a loader URL, gets a token, reads the profile, logs in when asked, then tells the listener.
 * The session sits in static volatile fields that other threads read, and setServer must come
 * before start.
 */
package com.cyritor.nuvitv;

import android.content.Context;
import android.util.Log;

import java.net.URL;

/**
 * Connects to the active portal and keeps the session (MAC, base host, token) that every
 * StalkerProtocol caller reads.
 */
public class StalkerThread extends Thread {
    static final String TAG = "StalkerThread";
    private static volatile String mac = "", host = "", auth;
    private static volatile Server activeServer;
    private Context context;
    private StalkerThreadListener listener;

    public StalkerThread(Context context, StalkerThreadListener listener) {
        this.context = context;
        this.listener = listener;
        // Only an empty MAC is replaced by the device's first one, so a MAC set by setServer is
        // kept.
        if (mac.isEmpty())
            mac = NetworkUtility.getMacAddresses(context)[0];
    }

    public static String getMac() {
        return mac;
    }

    public static String getHost() {
        return host;
    }

    public static String getAuth() {
        return auth;
    }

    public static void setAuth(String token) {
        auth = token;
    }

    public static Server getActiveServer() {
        return activeServer;
    }

    /** A new portal: its MAC (the device's when it has none, see the constructor), no token, no loader yet. */
    public static void setServer(Server server) {
        activeServer = server;
        mac = server.getMac() == null ? "" : server.getMac();
        auth = null;
        StalkerProtocol.setAjaxLoader("");
    }

    @Override
    public void run() {
        try {
            String portal = activeServer.getHost();
            if (!portal.startsWith("http://") && !portal.startsWith("https://"))
                portal = "http://" + portal;
            URL url = new URL(portal);
            host = url.getProtocol() + "://" + url.getAuthority();
            if (StalkerProtocol.getAjaxLoader().isEmpty()) {
                int c = (portal + "/").indexOf("/c/");
                // The appended / lets a portal ending in /c match; everything before /c/ is kept,
                // otherwise trailing slashes are dropped, then /server/load.php is added.
                String path = c >= 0 ? portal.substring(0, c) : portal.replaceAll("/+$", "");
                StalkerProtocol.setAjaxLoader(path + "/server/load.php");
            }
            auth = StalkerProtocol.getBearer(mac, host);
            int res = StalkerProtocol.getProfiles(mac, host, auth, context);
            // Status 2 asks for a login; after a successful do_auth the profile is read again so
            // status and lastError reflect it.
            if (res == 2 && activeServer.isCredetialUsed()
                    && StalkerProtocol.doAuth(mac, host, auth, activeServer.getUsername(), activeServer.getPassword()))
                StalkerProtocol.getProfiles(mac, host, auth, context);
        } catch (Exception e) {
            Log.d(TAG, "connect: " + e);
            StalkerProtocol.lastError = StalkerProtocol.NO_ANSWER;
        }
        // Reached after success or failure, on this thread; the listener reads getLastError for
        // the outcome.
        listener.setConnecting(false);
    }
}
