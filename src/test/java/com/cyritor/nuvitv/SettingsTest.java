package com.cyritor.nuvitv;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritor.nuvitv.Database.ServerDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-hdpi")
public class SettingsTest {
    static final String MAC1 = "00:1A:79:00:00:01", MAC2 = "00:1A:79:00:00:02";
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        Host.startPortal();
        ServerDatabase.createInstance(org.robolectric.RuntimeEnvironment.getApplication());
        for (Server s : ServerDatabase.getInstance().getServers())
            ServerDatabase.getInstance().deleteServer(s);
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
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        Host.idleFor(100);
        return settings;
    }

    static View row(SettingActivity settings, int i) {
        ListView list = settings.findViewById(R.id.server_list);
        return list.getAdapter().getView(i, null, list);
    }

    static String name(SettingActivity settings, int i) {
        return ((TextView) row(settings, i).findViewById(R.id.server_text)).getText().toString();
    }

    static boolean ticked(SettingActivity settings, int i) {
        return shadowOf(row(settings, i).findViewById(R.id.portal_img).getBackground()).getCreatedFromResId() == R.drawable.tickcheck;
    }

    static void fill(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void choosingAnotherPortalConnectsHomeToIt() {
        SettingActivity settings = openSettings();
        assertEquals("Stand-in", name(settings, 0));
        assertTrue(ticked(settings, 0));

        settings.findViewById(R.id.add_portal).performClick();
        android.support.v7.app.AlertDialog form = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        fill(form, R.id.portal_url, Host.base + "/stalker_portal/c/");
        fill(form, R.id.portal_mac, MAC2);
        fill(form, R.id.portal_user, "bob");
        fill(form, R.id.portal_pass, "b0b");
        form.findViewById(R.id.portal_use_credentials).performClick();
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        assertEquals("Empty Portal", name(settings, 1));
        assertFalse(ticked(settings, 1));

        ListView list = settings.findViewById(R.id.server_list);
        list.performItemClick(row(settings, 1), 1, 1);
        assertTrue(settings.isFinishing());
        Host.browse(home, "/stalker_portal/server/load.php?type=stb&action=handshake");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return home.isConnectRead;
            }
        });
        assertEquals(0, StalkerProtocol.getLastError());
        assertEquals("1234", StalkerProtocol.getParentPassword());

        settings = openSettings();
        assertFalse(ticked(settings, 0));
        assertTrue(ticked(settings, 1));
    }

    static Dialog entry(SettingActivity settings, int position) {
        GridView grid = settings.findViewById(R.id.setting_gridview);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        Host.idleFor(100);
        return ShadowDialog.getLatestDialog();
    }

    static String changePin(SettingActivity settings, String old, String pin, String again) {
        ShadowToast.reset();
        LinearLayout form = (LinearLayout) ((ViewGroup) entry(settings, 6).findViewById(R.id.custom)).getChildAt(0);
        String[] values = {old, pin, again};
        for (int i = 0; i < 3; i++)
            ((EditText) form.getChildAt(i)).setText(values[i]);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void parentalControlChangesThePortalPin() {
        SettingActivity settings = openSettings();
        String refused = "Fields are empty or the new PINs do not match";
        assertEquals(refused, changePin(settings, "", "4321", "4321"));
        assertEquals(refused, changePin(settings, "0000", "4321", "4322"));
        assertEquals("PIN not changed: the portal refused it.", changePin(settings, "1111", "4321", "4321"));
        assertEquals("0000", Host.portal.account(MAC1).get("pin"));
        assertEquals("PIN changed.", changePin(settings, "0000", "4321", "4321"));
        assertEquals("4321", Host.portal.account(MAC1).get("pin"));

        home.findViewById(R.id.tv_layout).performClick();
        final ChannelsNewActivity3 tv = Robolectric.buildActivity(ChannelsNewActivity3.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tv.catsList.getAdapter() != null && tv.catsList.getAdapter().getCount() > 5 && !tv.gettingMovieList;
            }
        });
        tv.catsList.setSelection(5);
        Host.idleFor(1000);
        Dialog lock = ShadowDialog.getLatestDialog();
        ((EditText) lock.findViewById(R.id.lock_et)).setText("0000");
        lock.findViewById(R.id.lock_ok_button).performClick();
        assertEquals("Incorrect Pin", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isShowing());
        ((EditText) lock.findViewById(R.id.lock_et)).setText("4321");
        lock.findViewById(R.id.lock_ok_button).performClick();
        assertFalse(lock.isShowing());
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !tv.gettingMovieList && tv.chanList.getAdapter() != null && tv.chanList.getAdapter().getCount() > 0;
            }
        });
        assertEquals("Night Club", ((TextView) tv.chanList.getAdapter().getView(0, null, tv.chanList).findViewById(R.id.chan_name)).getText().toString());
    }
}
