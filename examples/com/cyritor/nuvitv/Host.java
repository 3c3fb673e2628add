package com.cyritor.nuvitv;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyritor.nuvitv.Config.Constants;
import com.cyritor.nuvitv.Database.ServerDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import portal.PortalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: the portal stand-in on a free port, the app's endpoints
 * pointed at it, one portal record, and the browser's part of WebViewActivity.
 */
public class Host {

    public static PortalServer portal;
    public static String base;

    /** Starts the stand-in and points Constants at it. */
    public static PortalServer startPortal() throws Exception {
        portal = new PortalServer(0, "stubs/portal/portal-data.json");
        portal.start();
        base = "http://127.0.0.1:" + portal.getPort();
        Constants.notifyInfoUrl = base + "/ticker";
        Constants.fetchPublicIpFromFirstSource = base + "/ip";
        Constants.fetchPublicIpFromSecondSource = base + "/ip2";
        Constants.singleUserUpdateUrl = base + "/update/";
        Constants.sendUserInfo = base + "/userinfo";
        Constants.fetchLogLatUrl = base + "/location/";
        Constants.weatherURL = base + "/weather?";
        Constants.netflixApkUrl = base + "/apk/netflix.apk";
        Constants.vodStudioApkUrl = base + "/apk/vodstudio.apk";
        return portal;
    }

    /** Stores an active portal record for the stand-in, as the settings screen does. */
    public static Server addPortal(String mac, String user, String pass, boolean credentials) {
        Context context = RuntimeEnvironment.getApplication();
        // createInstance builds the database only once; later calls return the same instance.
        ServerDatabase.createInstance(context);
        // Id 0 is a placeholder that addServer replaces with the new row id.
        Server server = new Server(0, "Stand-in", base + "/stalker_portal/c/", mac, user, pass, credentials, false);
        ServerDatabase.getInstance().addServer(server);
        // This must follow addServer, because setActive matches the row by the id that addServer
        // set.
        ServerDatabase.getInstance().setActive(server);
        return server;
    }

    /** Launches the home screen and plays the browser's part until the connection is read. */
    public static HomeActivity startHome() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // This gives the home screen time to start its WebViewActivity before browse reads the
        // started intent.
        idleFor(1500);
        browse(home, "/stalker_portal/server/load.php?type=stb&action=handshake");
        // This returns after 20 s even if isConnectRead was never set, so a later step has to
        // notice the failure.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HomeActivity.getInstance().isConnectRead;
            }
        });
        return home;
    }

    /** Answers the WebViewActivity that home started: it sees a request for path (none: Back). */
    public static int browse(HomeActivity home, String path) {
        ShadowActivity shadowHome = shadowOf(home);
        Intent intent = shadowHome.getNextStartedActivityForResult().intent;
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        if (path == null) {
            web.onBackPressed();
        } else {
            WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            // Only the request is shown to the page client; whatever it returns is dropped.
            shadowOf(view).getWebViewClient().shouldInterceptRequest(view, base + path);
        }
        idleFor(10);
        ShadowActivity shadowWeb = shadowOf(web);
        // This hands the web screen's result back to home, as the framework would on finish.
        shadowHome.receiveResult(intent, shadowWeb.getResultCode(), shadowWeb.getResultIntent());
        return shadowWeb.getResultCode();
    }

    /** Runs the main looper (and the real threads behind it) until done, or 20 s. */
    public static void waitFor(Callable<Boolean> done) {
        // The 20 s limit ends the wait quietly; the caller is not told whether done ever became
        // true.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!done.call() && System.currentTimeMillis() < end) {
                // This advances the main looper's clock by 100 ms and runs what falls due.
                idleFor(100);
                // The real sleep gives background threads time to post their results.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Checked exceptions, including an interrupted sleep, come out unchecked.
            throw new RuntimeException(e);
        }
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
