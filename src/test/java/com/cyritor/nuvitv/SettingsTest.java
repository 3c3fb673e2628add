/*
 * Robolectric tests drive the settings screen opened from home's servers tile: adding, choosing,
 * editing and deleting portals, changing the parental PIN, and the grid's other entries. setUp
 * starts the portal, empties the server database and adds one portal for MAC1, so every test
 * begins with that single server and no token. Helpers read list rows and grid entries through the
 * adapters' getView instead of on-screen children, and read dialogs, toasts and started intents
 * through Robolectric's shadows. Asynchronous answers are awaited with Host.waitFor, often on a
 * toast or dialog newer than one recorded before the action.
 */
package com.cyritor.nuvitv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-hdpi")
public class SettingsTest {
    /**
     * MAC1 is the account added in setUp and checked by the PIN and contact tests; MAC2 is typed
     * into the add-portal form.
     */
    static final String MAC1 = "00:1A:79:00:00:01", MAC2 = "00:1A:79:00:00:02";
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        Host.startPortal();
        // The database singleton is created before getInstance is used; deleting every saved
        // server then leaves only the portal Host.addPortal adds next, which the later
        // Server.count() of 1 relies on.
        ServerDatabase.createInstance(RuntimeEnvironment.getApplication());
        for (Server s : ServerDatabase.getInstance().getServers())
            ServerDatabase.getInstance().deleteServer(s);
        // Auth is cleared so home starts without a token held in the static.
        StalkerThread.setAuth(null);
        Host.addPortal(MAC1, "", "", false);
        home = Host.startHome();
    }

    @After
    public void tearDown() {
        Host.portal.stop();
    }

    SettingActivity openSettings() {
        home.findViewById(R.id.servers_layout).performClick();
        // The servers tile starts settings for a result, so the intent comes from the for-result
        // queue, and its class is checked before the screen is built.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Idles 100 ms so the server list is filled before a test reads it.
        Host.idleFor(100);
        return settings;
    }

    static View row(SettingActivity settings, int i) {
        ListView list = settings.findViewById(R.id.server_list);
        // getView with no convertView builds a fresh row for adapter position i, so rows can be
        // read whether or not they are laid out and they reflect the adapter's current data.
        return list.getAdapter().getView(i, null, list);
    }

    static String name(SettingActivity settings, int i) {
        return ((TextView) row(settings, i).findViewById(R.id.server_text)).getText().toString();
    }

    static boolean ticked(SettingActivity settings, int i) {
        // A row counts as ticked when its portal_img background was created from
        // R.drawable.tickcheck, as the drawable shadow records.
        return shadowOf(row(settings, i).findViewById(R.id.portal_img).getBackground()).getCreatedFromResId() == R.drawable.tickcheck;
    }

    static void fill(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void choosingAnotherPortalConnectsHomeToIt() {
        SettingActivity settings = openSettings();
        assertEquals("Stand-in", name(settings, 0));
        // Right after setUp the single portal is listed and active.
        assertTrue(ticked(settings, 0));

        settings.findViewById(R.id.add_portal).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        fill(form, R.id.portal_url, Host.base + "/stalker_portal/c/");
        fill(form, R.id.portal_mac, MAC2);
        fill(form, R.id.portal_user, "bob");
        fill(form, R.id.portal_pass, "b0b");
        form.findViewById(R.id.portal_use_credentials).performClick();
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        // The added portal is listed second and adding it does not make it active.
        assertEquals("Empty Portal", name(settings, 1));
        assertFalse(ticked(settings, 1));

        ListView list = settings.findViewById(R.id.server_list);
        // Choosing the row finishes settings; home is then browsed to the handshake path and must
        // end connected with no protocol error and parent password 1234.
        list.performItemClick(row(settings, 1), 1, 1);
        assertTrue(settings.isFinishing());
        Host.browse(home, "/stalker_portal/server/load.php?type=stb&action=handshake");
        Host.waitFor(() -> home.isConnectRead);
        assertEquals(0, StalkerProtocol.getLastError());
        assertEquals("1234", StalkerProtocol.getParentPassword());

        // Reopening shows the tick moved from row 0 to row 1.
        settings = openSettings();
        assertFalse(ticked(settings, 0));
        assertTrue(ticked(settings, 1));
    }

    static Dialog entry(SettingActivity settings, int position) {
        GridView grid = settings.findViewById(R.id.setting_gridview);
        // Clicks the entry with a freshly built view and idles 100 ms; the returned dialog is
        // simply the latest one shown, which is an earlier dialog when the entry opens none, as
        // with entries that start activities.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        Host.idleFor(100);
        return ShadowDialog.getLatestDialog();
    }

    static String changePin(SettingActivity settings, String old, String pin, String again) {
        // Toasts are reset so the wait below ends on this attempt's toast, not an earlier one.
        ShadowToast.reset();
        // Entry 6's dialog has a LinearLayout as the first child of its custom panel, holding
        // three EditTexts in order: old PIN, new PIN, new PIN again.
        LinearLayout form = (LinearLayout) ((ViewGroup) entry(settings, 6).findViewById(R.id.custom)).getChildAt(0);
        String[] values = {old, pin, again};
        for (int i = 0; i < 3; i++)
            ((EditText) form.getChildAt(i)).setText(values[i]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void parentalControlChangesThePortalPin() {
        SettingActivity settings = openSettings();
        String refused = "Fields are empty or the new PINs do not match";
        // An empty old PIN and mismatched new PINs get the same message; a wrong old PIN is
        // refused by the portal, whose stored pin stays 0000.
        assertEquals(refused, changePin(settings, "", "4321", "4321"));
        assertEquals(refused, changePin(settings, "0000", "4321", "4322"));
        assertEquals("PIN not changed: the portal refused it.", changePin(settings, "1111", "4321", "4321"));
        assertEquals("0000", Host.portal.account(MAC1).get("pin"));
        // The right old PIN changes the account's stored pin to 4321.
        assertEquals("PIN changed.", changePin(settings, "0000", "4321", "4321"));
        assertEquals("4321", Host.portal.account(MAC1).get("pin"));

        home.findViewById(R.id.tv_layout).performClick();
        ChannelsNewActivity3 tv = Robolectric.buildActivity(ChannelsNewActivity3.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        // Waits for more than five categories and no listing in flight, then selects category 4
        // and then 5, idling 200 ms before each.
        Host.waitFor(() -> tv.catsList.getAdapter() != null && tv.catsList.getAdapter().getCount() > 5 && !tv.gettingMovieList);
        for (int i = 4; i < 6; i++) {
            Host.idleFor(200);
            tv.catsList.setSelection(i);
        }
        // The selection brings a dialog with lock_et; the old PIN 0000 is now refused and leaves
        // it showing, while 4321 closes it and the category loads, its first channel being Night
        // Club.
        Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lock_et) != null);
        Dialog lock = ShadowDialog.getLatestDialog();
        ((EditText) lock.findViewById(R.id.lock_et)).setText("0000");
        lock.findViewById(R.id.lock_ok_button).performClick();
        assertEquals("Incorrect Pin", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isShowing());
        ((EditText) lock.findViewById(R.id.lock_et)).setText("4321");
        lock.findViewById(R.id.lock_ok_button).performClick();
        assertFalse(lock.isShowing());
        Host.waitFor(() -> !tv.gettingMovieList && tv.chanList.getAdapter() != null && tv.chanList.getAdapter().getCount() > 0);
        assertEquals("Night Club", ((TextView) tv.chanList.getAdapter().getView(0, null, tv.chanList).findViewById(R.id.chan_name)).getText().toString());
    }

    static void longClick(SettingActivity settings, int i, int button) {
        ListView list = settings.findViewById(R.id.server_list);
        // Calls the long-click listener directly with a freshly built row, then presses button on
        // the dialog it opens: in the test below positive edits the portal and negative deletes
        // it.
        list.getOnItemLongClickListener().onItemLongClick(list, row(settings, i), i, i);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idleFor(100);
    }

    @Test
    public void portalFormRefusesAnEmptyUrlEditsAndDeletes() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.add_portal).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        fill(form, R.id.portal_name, "No URL");
        // A named portal without a URL is refused with a toast and nothing is saved, so the count
        // stays 1.
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        assertEquals("Portal URL cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Server.count());

        longClick(settings, 0, Dialog.BUTTON_POSITIVE);
        form = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit form is prefilled from the saved portal, MAC included.
        assertEquals(MAC1, ((EditText) form.findViewById(R.id.portal_mac)).getText().toString());
        fill(form, R.id.portal_name, "Renamed");
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        assertEquals("Renamed", name(settings, 0));
        // Renaming keeps the portal active both in the list and in the database.
        assertTrue(ticked(settings, 0));
        assertTrue(ServerDatabase.getInstance().getServers().get(0).isActive());

        longClick(settings, 0, Dialog.BUTTON_NEGATIVE);
        // Deleting the only portal leaves the list empty.
        assertEquals(0, ((ListView) settings.findViewById(R.id.server_list)).getAdapter().getCount());
    }

    static String message(Dialog dialog) {
        // Reads the message TextView of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static Callable<Boolean> latest(Dialog before, String shows) {
        // True once the latest toast equals shows, or the latest dialog is not before and its
        // message starts with shows; && binds tighter than ||. With before null any shown dialog
        // can match.
        return () -> shows.equals(ShadowToast.getTextOfLatestToast())
                || ShadowDialog.getLatestDialog() != before && message(ShadowDialog.getLatestDialog()).startsWith(shows);
    }

    static void drain(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) ;
    }

    static Intent next(Activity a) {
        Intent[] started = new Intent[1];
        // Keeps the first intent polled and ends the wait once there is one.
        Host.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void settingsEntries() throws Exception {
        SettingActivity settings = openSettings();
        // Entries 0, 1 and 8 start the system Wi-Fi, display and main settings screens, in that
        // order.
        String[] screens = {Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_SETTINGS};
        int[] entries = {0, 1, 8};
        for (int i = 0; i < 3; i++) {
            entry(settings, entries[i]);
            assertEquals(screens[i], shadowOf(settings).getNextStartedActivity().getAction());
        }

        // The update message arrives without any entry being clicked; entry 2 then returns that
        // same dialog, so the second wait needs a newer one.
        Host.waitFor(latest(null, "Update is available"));
        Dialog dialog = entry(settings, 2);
        Host.waitFor(latest(dialog, "Update is available"));
        // Storage permission is granted and earlier intents drained, so the intent after OK is the
        // download's, typed as an Android package archive.
        shadowOf(settings.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        drain(settings);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("application/vnd.android.package-archive", next(settings).getType());
        // With softwareVersion set to 1.1 the same check reports no update, as a toast.
        Constants.softwareVersion = "1.1";
        entry(settings, 2);
        Host.waitFor(latest(null, "You have the latest version."));
        assertEquals("You have the latest version.", ShadowToast.getTextOfLatestToast());

        String contact = message(entry(settings, 3));
        // The contact message must contain the account's MAC and the portal address; passing it to
        // assertTrue shows the text on failure.
        assertTrue(contact, contact.contains("MAC: " + MAC1) && contact.contains("Portal: " + Host.base + "/stalker_portal/c/"));

        // A file in a subfolder of the cache directory; after entry 4 the cache directory must be
        // empty, so the subfolder is removed too.
        File cached = new File(settings.getCacheDir(), "images/poster.png");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        entry(settings, 4);
        assertEquals(0, settings.getCacheDir().list().length);

        drain(settings);
        // Entry 5 toggles starting on boot: the first click disables it and a BOOT_COMPLETED
        // broadcast starts nothing, the second enables it and the broadcast starts HomeActivity.
        // toast == toasts[1] compares the same array element, so reference equality suffices.
        String[] toasts = {"Auto start on boot disabled.", "Auto start on boot enabled."};
        for (String toast : toasts) {
            entry(settings, 5);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            settings.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            Host.idleFor(100);
            Intent started = shadowOf(settings).getNextStartedActivity();
            assertEquals(toast == toasts[1], started != null && HomeActivity.class.getName().equals(started.getComponent().getClassName()));
        }

        ((AlertDialog) entry(settings, 7)).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Host.idleFor(100);
        home.findViewById(R.id.movies_layout).performClick();
        MoviesBoxActivity box = Robolectric.buildActivity(MoviesBoxActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        // Waits for the movie list, drains the box's earlier intents and clicks row 0, then builds
        // the single-movie screen from the intent that click starts.
        Host.waitFor(() -> box.chanList.getAdapter() != null && box.chanList.getAdapter().getCount() > 0);
        drain(box);
        box.chanList.performItemClick(box.chanList.getAdapter().getView(0, null, box.chanList), 0, 0);
        MoviesSingleActivity movie = Robolectric.buildActivity(MoviesSingleActivity.class, next(box)).setup().get();
        movie.play.performClick();
        Intent view = next(movie);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
    }
}
