/*
 * Checks how the home screen connects to the active portal and reports the outcome. setUp empties
 * the server database, resets static message and error state, and starts the portal server. Each
 * test adds a portal with a given mac and credentials, then uses connect to answer each
 * WebViewActivity that home opens with a chosen path until a condition holds. titles and the toast
 * text are then checked for what the user was told.
 */
package com.cyritor.nuvitv;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.cyritor.nuvitv.Config.Constants;
import com.cyritor.nuvitv.Database.ServerDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen connects to the active portal and reports its state. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-hdpi")
public class HomeTest {
    /**
     * Includes a query string, which WebViewActivity removes before storing the loader.
     */
    static final String LOADER = "/stalker_portal/server/load.php?type=stb&action=handshake";

    @Before
    public void setUp() throws Exception {
        // Static message state and lastError carry over between tests, so they are reset before
        // each one.
        ServerDatabase.createInstance(RuntimeEnvironment.getApplication());
        for (Server s : ServerDatabase.getInstance().getServers())
            ServerDatabase.getInstance().deleteServer(s);
        Constants.deviceMessage = Constants.deviceEventId = "";
        Constants.deviceMessageStatus = "0";
        StalkerProtocol.lastError = 0;
        Host.startPortal();
    }

    @After
    public void tearDown() {
        Host.portal.stop();
    }

    @Test
    public void startShowsMacTickerAndReachesProfile() {
        Host.addPortal("00:1A:79:00:00:01", "", "", false);
        final HomeActivity home = Host.startHome();
        // Six pairs of uppercase hex digits joined by colons.
        assertTrue(text(home, R.id.fmacid).matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        Host.waitFor(() -> !text(home, R.id.scrollText).isEmpty());
        assertEquals("Welcome to NuviTV. New films every week.", text(home, R.id.scrollText));
        assertEquals("0000", StalkerProtocol.getParentPassword());
        assertEquals(0, StalkerProtocol.getLastError());
    }

    @Test
    public void activeAccountShowsAndConfirmsWatchdogMessage() {
        Host.addPortal("00:1A:79:00:00:01", "", "", false);
        final HomeActivity home = Host.startHome();
        final View wd = home.findViewById(R.id.wd_layout);
        // The watchdog message arrives asynchronously, and no dialog is shown with it.
        Host.waitFor(() -> wd.getVisibility() == View.VISIBLE);
        assertEquals("[]", titles());
        assertEquals("Maintenance tonight from 23:00 to 23:30.", text(home, R.id.wd_msg));
        home.findViewById(R.id.wd_bt).performClick();
        assertEquals(View.GONE, wd.getVisibility());
        // The portal records the confirmation as the mac and 7 separated by a space.
        Host.waitFor(() -> Host.portal.confirmations.contains("00:1A:79:00:00:01 7"));
        assertTrue(Host.portal.confirmations.contains("00:1A:79:00:00:01 7"));
        // A minute is run forward; the message status then returns to "0" and the layout stays
        // hidden.
        Host.idleFor(60000);
        Host.waitFor(() -> "0".equals(Constants.deviceMessageStatus));
        Host.idleFor(100);
        assertEquals(View.GONE, wd.getVisibility());
    }

    @Test
    public void loginAccountConnectsWithRightCredentialsOnly() {
        Host.addPortal("00:1A:79:00:00:02", "bob", "b0b", true);
        Host.startHome();
        assertEquals(0, StalkerProtocol.getLastError());
        assertEquals("[]", titles());

        // Same mac with a wrong password: a new home screen gets a "Please wait." toast and a
        // nonzero error.
        Host.addPortal("00:1A:79:00:00:02", "bob", "wrong", true);
        HomeActivity home = start();
        connect(home, LOADER, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please wait.", ShadowToast.getTextOfLatestToast());
        assertTrue(StalkerProtocol.getLastError() != 0);
    }

    @Test
    public void expiredAndBlockedAccountsSayWhy() {
        Host.addPortal("00:1A:79:00:00:03", "", "", false);
        // Each mac's account state is reported as a dialog title.
        connect(start(), LOADER, () -> !titles().equals("[]"));
        assertEquals("[Account Expired]", titles());

        ShadowDialog.reset();
        Host.addPortal("00:1A:79:00:00:04", "", "", false);
        connect(start(), LOADER, () -> !titles().equals("[]"));
        assertEquals("[You account is not active]", titles());
    }

    @Test
    public void unreachablePortalRetriesThenOffersConnectAgain() throws Exception {
        Host.addPortal("00:1A:79:00:00:01", "", "", false);
        // Stopped before home starts, so every connection attempt fails.
        Host.portal.stop();
        HomeActivity home = start();
        connect(home, "/stalker_portal/c/", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please wait.", ShadowToast.getTextOfLatestToast());
        connect(home, "/stalker_portal/c/", () -> !titles().equals("[]"));
        assertEquals("[Error]", titles());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // Three toasts are shown before the error dialog.
        assertEquals(3, ShadowToast.shownToastCount());

        Host.portal = new portal.PortalServer(Integer.parseInt(Host.base.replaceAll(".*:", "")), "stubs/portal/portal-data.json");
        Host.portal.start();
        // The negative button connects again, now to the restarted server.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        connect(home, LOADER, () -> home.isConnectRead && StalkerProtocol.getLastError() == 0);
        assertTrue(home.isConnectRead);
        assertEquals(0, StalkerProtocol.getLastError());
    }

    @Test
    public void backCancelsAndUnseenLoaderFallsBackToDefault() {
        Host.addPortal("00:1A:79:00:00:01", "", "", false);
        HomeActivity home = start();
        // Browsing with a null path returns 1122, the Back result, and home reports the cancel in
        // a toast.
        assertEquals(1122, Host.browse(home, null));
        assertEquals("Connection Cancelled.", ShadowToast.getTextOfLatestToast());

        home = start();
        // Four visits that never request a loader path lead to no further WebViewActivity start;
        // home falls back to load.php under base.
        for (int i = 0; i < 4; i++)
            Host.browse(home, "/stalker_portal/c/xpcom.common.js");
        assertNull(shadowOf(home).peekNextStartedActivityForResult());
        Host.waitFor(() -> HomeActivity.getInstance().isConnectRead);
        assertEquals(Host.base + "/stalker_portal/server/load.php", StalkerProtocol.getAjaxLoader());
        assertEquals(0, StalkerProtocol.getLastError());
    }

    @Test
    public void tilesWithoutActivePortalAskForAServer() {
        HomeActivity home = start();
        // With no active portal, each of these tiles only shows a toast and starts nothing.
        for (int tile : new int[]{R.id.tv_layout, R.id.movies_layout, R.id.series_layout}) {
            ShadowToast.reset();
            home.findViewById(tile).performClick();
            assertEquals("Go To Servers Option And Add A Server....", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(home).getNextStartedActivity());
        }
    }

    /** A new home screen, until it opens its WebViewActivity. */
    static HomeActivity start() {
        // Runs the full lifecycle and 1.5 s of work, long enough for home to start a
        // WebViewActivity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idleFor(1500);
        return home;
    }

    /** Plays the browser (it sees path) for each WebViewActivity that home opens, until done. */
    static void connect(final HomeActivity home, final String path, final Callable<Boolean> done) {
        // peek leaves the queued start in place, so the browse call consumes it; done is checked
        // on every poll, with or without a browse.
        Host.waitFor(() -> {
            if (shadowOf(home).peekNextStartedActivityForResult() != null)
                Host.browse(home, path);
            return done.call();
        });
    }

    /** The titles of the dialogs shown (the update prompt has none). */
    static String titles() {
        // Only non-empty alertTitle texts are kept, so "[]" means no titled dialog was shown.
        List<String> l = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.alertTitle);
            if (t != null && t.getText().length() > 0)
                l.add(t.getText().toString());
        }
        return l.toString();
    }

    static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
