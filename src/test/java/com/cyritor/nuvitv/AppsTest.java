/*
 * Checks that the apps screen lists the launchable packages and starts the chosen one. openApps
 * clicks the home apps tile and builds the screen from the intent it started. install registers a
 * package with a launcher activity. The test opens the grid once while it is empty and again after
 * two installs.
 */
package com.cyritor.nuvitv;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-hdpi")
public class AppsTest {

    /**
     * The portal started by the test is stopped after each test so the next one can start its own.
     */
    @After
    public void tearDown() {
        Host.portal.stop();
    }

    /**
     * Pops every activity start recorded so far, so the intent read after the click is the one the
     * apps tile started. It then builds that screen and gives it 100 ms to fill the grid.
     */
    static GridView openApps(HomeActivity home) {
        while (shadowOf(home).getNextStartedActivity() != null) ;
        home.findViewById(R.id.apps_llayout).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AppInstallListNewActivity.class.getName(), intent.getComponent().getClassName());
        AppInstallListNewActivity apps = Robolectric.buildActivity(AppInstallListNewActivity.class, intent).setup().get();
        Host.idleFor(100);
        return apps.findViewById(R.id.app_grid);
    }

    /**
     * The activity gets a MAIN/LAUNCHER filter so that queries for launchable apps find the
     * package; its label is the text the grid shows.
     */
    static void install(ShadowPackageManager pm, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void openingAnAppFromTheGrid() throws Exception {
        Host.startPortal();
        Host.addPortal("00:1A:79:00:00:01", "", "", false);
        HomeActivity home = Host.startHome();
        assertEquals(0, openApps(home).getAdapter().getCount());

        ShadowPackageManager pm = shadowOf(home.getPackageManager());
        install(pm, "org.example.player", "Player");
        install(pm, "org.example.news", "News Reader");
        GridView grid = openApps(home);
        assertEquals(2, grid.getAdapter().getCount());
        // Grid order is not fixed by the test, so the package expected at 154 is picked from the
        // label this second cell shows.
        View second = grid.getChildAt(1);
        String label = ((TextView) second.findViewById(R.id.app_label)).getText().toString();
        assertNotNull(((ImageView) second.findViewById(R.id.app_icon)).getDrawable());
        grid.performItemClick(second, 1, 1);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(label.equals("Player") ? "org.example.player" : "org.example.news", started.getComponent().getPackageName());
    }
}
