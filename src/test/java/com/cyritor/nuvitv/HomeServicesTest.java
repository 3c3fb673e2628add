/*
 * Checks the home screen's asynchronous services against the local portal server: ticker, weather,
 * update prompt, user info post and the launch-or-install tile. setUp empties the server database,
 * clears FileProvider's static root cache and starts the portal. start builds a home screen and
 * lets it run for 1.5 s. prompt finds the update dialog among shown dialogs, and
 * assertInstallerStarted checks the install intent and the saved file.
 */
package com.cyritor.nuvitv;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritor.nuvitv.Database.ServerDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's ticker, weather, update, user info and Netflix tile against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-hdpi")
public class HomeServicesTest {
    static final String PROMPT = "Update is available to download.";

    @Before
    public void setUp() throws Exception {
        // With every stored server deleted, no portal is active for the home screen.
        ServerDatabase.createInstance(RuntimeEnvironment.getApplication());
        for (Server s : ServerDatabase.getInstance().getServers())
            ServerDatabase.getInstance().deleteServer(s);
        // The cache is a private static map, so it is reached by reflection and read with a null
        // instance.
        Field roots = FileProvider.class.getDeclaredField("sCache"); // the last test's storage folder
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Host.startPortal();
    }

    @After
    public void tearDown() {
        Host.portal.stop();
    }

    @Test
    public void homeShowsTickerWeatherUpdateAndPostsUserInfo() {
        final HomeActivity home = start();
        // Weather, update prompt and user info arrive independently, so the test waits for all
        // three before asserting.
        Host.waitFor(() -> !text(home, R.id.city).isEmpty() && prompt() != null && !Host.portal.userInfo.isEmpty());
        assertEquals("Welcome to NuviTV. New films every week.", text(home, R.id.scrollText));
        assertTrue(home.findViewById(R.id.scrollText).isSelected());
        assertEquals("Lisbon", text(home, R.id.city));
        assertEquals("18\u00B0C", text(home, R.id.cur_temp));
        ImageView icon = home.findViewById(R.id.weather_icon);
        assertEquals(R.drawable.a04d, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(prompt().isShowing());
        Map<String, String> info = Host.portal.userInfo.get(0);
        assertEquals(text(home, R.id.fmacid), info.get("macid"));
        // Date is sent as "dd - dd - dddd" and time as "dd : dd", with spaces around the
        // separators.
        assertTrue(info.get("date").matches("\\d\\d - \\d\\d - \\d{4}") && info.get("time").matches("\\d\\d : \\d\\d"));
        // With SDK 28 and model M, this reads "1.0_28_nuvi_M".
        assertEquals("1.0_" + Build.VERSION.SDK_INT + "_nuvi_" + Build.MODEL, info.get("deviceinfo"));
    }

    @Test
    public void updateDownloadsAndInstallsOrIsCancelledOrNotOffered() throws Exception {
        // Granted before start, so the download is not held up by a permission request.
        grantStorage();
        HomeActivity home = start();
        Host.waitFor(() -> prompt() != null);
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(10);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading Application..", ((TextView) progress.findViewById(android.R.id.message)).getText().toString());
        assertInstallerStarted(home, "/apk/app.apk");
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());

        // Shown dialogs are cleared, so prompt() sees only the new home screen's dialog.
        ShadowDialog.reset();
        home = start();
        Host.waitFor(() -> prompt() != null);
        // Declining closes the prompt and starts nothing.
        prompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idleFor(500);
        assertFalse(prompt().isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        ShadowDialog.reset();
        // With the installed versionName set to "1.1", the prompt must not appear; ticker and city
        // plus 1 s more give the check time to run.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.cyritor.nuvitv").versionName = "1.1";
        final HomeActivity same = start();
        Host.waitFor(() -> !text(same, R.id.scrollText).isEmpty() && !text(same, R.id.city).isEmpty());
        Host.idleFor(1000);
        assertNull(prompt());
    }

    @Test
    public void netflixTileLaunchesAppOrAsksPermissionAndInstallsIt() throws Exception {
        HomeActivity home = start();
        home.findViewById(R.id.youtube_layout).performClick();
        // Without a launchable app, the tile first asks for storage write permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Pops whatever start the click recorded, so the installer intent is the next one read.
        shadowOf(home).getNextStartedActivity();
        grantStorage();
        // The grant is delivered by calling the result callback directly with the request's own
        // code.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertInstallerStarted(home, "/apk/netflix.apk");

        ComponentName netflix = new ComponentName("com.netflix.mediaclient", "com.netflix.mediaclient.UIWebViewActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Once an activity with a launcher filter exists for the package, the same tile starts it
        // instead of installing.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(netflix);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(netflix, launcher);
        home.findViewById(R.id.youtube_layout).performClick();
        assertEquals(netflix, shadowOf(home).getNextStartedActivity().getComponent());
    }

    static HomeActivity start() {
        // Runs the full lifecycle, then 1.5 s for the startup requests to come back.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idleFor(1500);
        return home;
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The APK of the stand-in is saved as download/app.apk in the app's own folder, not on shared storage, and handed to the installer through the FileProvider. */
    static void assertInstallerStarted(HomeActivity home, String apk) throws Exception {
        final ShadowActivity shadow = shadowOf(home);
        // A one-slot array lets the lambda store the intent it polled.
        final Intent[] started = new Intent[1];
        Host.waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        // Both downloads are saved under the same name, so the URI is the same whichever APK was
        // fetched.
        assertEquals("content://com.cyritor.nuvitv.provider/download/app.apk", started[0].getData().toString());
        File file = new File(home.getFilesDir(), "download/app.apk");
        // The file contents name the requested path, which shows which APK was downloaded.
        assertEquals("PK stand-in of " + apk, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/app.apk").exists());
        Host.idleFor(100);
    }

    /** The update prompt, if it was shown. */
    static AlertDialog prompt() {
        // Returns the first shown AlertDialog whose message starts with PROMPT, or null if none
        // does.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d instanceof AlertDialog && message != null && message.getText().toString().startsWith(PROMPT))
                return (AlertDialog) d;
        }
        return null;
    }

    static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
