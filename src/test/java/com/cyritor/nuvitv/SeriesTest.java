/*
 * Robolectric tests drive the Series screen from home through the category grid, paging, search,
 * season details and the player, and the class also holds static helpers that RadioTest reuses.
 * start() resets the static state these app classes keep (channel cache, auth token, protocol
 * status, media provider), then starts the portal, registers account MAC and launches home. Tests
 * find rows by visible child index with label(), click them with click(), follow navigation with
 * started(), and check portal refusals with assertErrorCloses.
 */
package com.cyritor.nuvitv;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyritor.nuvitv.Config.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Series: the tile, categories, paging, search, details, seasons, episodes and the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-hdpi")
public class SeriesTest {
    /**
     * Account that start() registers; tests change its entries through Host.portal.account(MAC).
     */
    static final String MAC = "00:1A:79:00:00:01";
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Streams report 60000 ms with no preparation delay.
        home = start((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Resets the static state, starts the stand-in and the home screen on account :01. */
    static HomeActivity start(ShadowMediaPlayer.MediaInfoProvider media) throws Exception {
        // Statics are reset before the portal and home start, so home begins with no token and
        // status 0, and the media provider is in place before any player is created.
        ChannelManager.clearAll();
        StalkerThread.setAuth(null);
        Constants.stalkerProtocolStatus = 0;
        ShadowMediaPlayer.setMediaInfoProvider(media);
        Host.startPortal();
        Host.addPortal(MAC, "", "", false);
        return Host.startHome();
    }

    @After
    public void tearDown() {
        Host.portal.stop();
    }

    /** Clicks the Series tile and opens the screen it starts. */
    TvSeriesBoxActivity open() {
        home.findViewById(R.id.series_layout).performClick();
        Intent intent = started(home, TvSeriesBoxActivity.class);
        // Discards intents left after the match so a later started(home, ...) cannot pick one up
        // from this click.
        shadowOf(home).clearNextStartedActivities();
        return Robolectric.buildActivity(TvSeriesBoxActivity.class, intent).setup().get();
    }

    /** The first category's grid with both its pages (5 a page). */
    TvSeriesBoxActivity openAll() {
        TvSeriesBoxActivity s = open();
        // Seven children are page 1's 5 rows plus page 2's 2 rows; the last label is checked too,
        // since label() gives "" until a row exists with text.
        Host.waitFor(() -> s.chanList.getChildCount() == 7 && label(s.chanList, 6).equals("Small Town"));
        assertEquals("Office Days", label(s.chanList, 0));
        assertEquals("Small Town", label(s.chanList, 6));
        return s;
    }

    static void key(android.app.Activity a, int code) {
        // Sends down and then up so handlers reacting to either see the key, then idles 100 ms for
        // work they post.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Host.idleFor(100);
    }

    /** A new "Error" dialog appears on a; its OK closes a. */
    static void assertErrorCloses(android.app.Activity a, Dialog before) {
        // Compared by identity with before: any newer dialog ends the wait, and its title must
        // then be Error.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString().trim());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        assertTrue(a.isFinishing());
    }

    static String label(AdapterView<?> grid, int i) {
        // i is a position among the views currently in the grid, not an adapter position; a
        // missing child or label gives "" so waitFor conditions can poll before rows exist.
        View v = grid.getChildAt(i);
        TextView t = v == null ? null : (TextView) (v instanceof TextView ? v : v.findViewById(R.id.label));
        return t == null ? "" : t.getText().toString();
    }

    static void click(AdapterView<?> grid, int i) {
        // Passes the child view and i as both position and id, then idles 10 ms for work the
        // listener posts.
        grid.performItemClick(grid.getChildAt(i), i, i);
        Host.idleFor(10);
    }

    /** The next activity of class c that a started (others skipped), waiting for it; null if none. */
    static Intent started(android.app.Activity a, Class<?> c) {
        // One-element array so the lambda can store its result.
        final Intent[] found = new Intent[1];
        Host.waitFor(() -> {
            // On every poll drains started intents, discarding those of other classes; once one
            // matches the loop stops, so any intents after it stay queued.
            for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (i.getComponent().getClassName().equals(c.getName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void playsAnEpisodeOfASeries() {
        TvSeriesBoxActivity series = openAll();
        series.catsList.requestFocus();
        // With focus on the categories, DPAD_DOWN selects the next category, whose grid holds 3
        // series; DPAD_RIGHT then moves into the grid, and the header shows the first series and
        // "1 / 3", its position of the total.
        key(series, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.waitFor(() -> series.chanList.getChildCount() == 3 && label(series.chanList, 0).equals("Harbor Police"));
        key(series, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Harbor Police", ((TextView) series.findViewById(R.id.movie_name_is)).getText().toString());
        assertEquals("1 / 3", ((TextView) series.findViewById(R.id.channels_count)).getText().toString());
        click(series.chanList, 0);
        Intent intent = started(series, TvSeriesDetailActivity.class);
        final TvSeriesDetailActivity detail = Robolectric.buildActivity(TvSeriesDetailActivity.class, intent).setup().get();
        // Two seasons; clicking season 0 replaces the grid with its episodes, whose fourth row
        // reads Episode No 4.
        Host.waitFor(() -> detail.grid.getChildCount() == 2);
        assertEquals("Season 2", label(detail.grid, 1));
        click(detail.grid, 0);
        Host.idleFor(100);
        assertEquals("Episode No 4", label(detail.grid, 3));
        // Clicking the second episode starts the player with the file url and the season's name as
        // extras.
        click(detail.grid, 1);
        Intent play = started(detail, PlayerActivity.class);
        assertEquals(Host.base + "/movie/alice/a11ce/4011_2.mp4", play.getStringExtra("url"));
        assertEquals("Season 1", play.getStringExtra("name"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        // One second of looper time lets the player prepare and start.
        Host.idleFor(1000);
        assertTrue(player.videoView.isPlaying());
    }

    @Test
    public void searchesSkipsSeriesWithoutFilesAndClosesOnError() {
        TvSeriesBoxActivity series = openAll();
        // The first series has no files, so clicking it starts no activity.
        click(series.chanList, 0);
        assertNull(shadowOf(series).getNextStartedActivity());
        series.searchButton.performClick();
        assertEquals("no text found to search", ShadowToast.getTextOfLatestToast());
        // "Night Harbor Police" matches too, but is censored.
        series.searchET.setText("harbor police");
        series.searchButton.performClick();
        // Waits for one row and no pending downloads, then idles another second and checks again,
        // so a late result could not have added a row.
        Host.waitFor(() -> series.chanList.getChildCount() == 1 && series.downloads.isEmpty());
        Host.idleFor(1000);
        assertEquals(1, series.chanList.getChildCount());
        assertEquals("Harbor Police", label(series.chanList, 0));
        assertEquals("1 / 1", ((TextView) series.findViewById(R.id.channels_count)).getText().toString());
        // The portal refuses: choosing another category, then opening the screen again.
        Dialog before = ShadowDialog.getLatestDialog();
        // With the account blocked, changing category brings an Error dialog that closes the
        // screen; a reopened screen's first listing fails the same way.
        Host.portal.account(MAC).put("blocked", "1");
        series.catsList.requestFocus();
        key(series, KeyEvent.KEYCODE_DPAD_DOWN);
        assertErrorCloses(series, before);
        before = ShadowDialog.getLatestDialog();
        assertErrorCloses(open(), before);
    }
}
