/*
 * Robolectric tests drive the Radio screen from the home screen, against the portal that
 * SeriesTest.start launches in setUp and tearDown stops. setUp gives the media shadow a provider
 * that records every DataSource it is asked about, so a test can check which stream addresses were
 * opened and how many. open() clicks the home tile, waits for the intent it starts and builds a
 * resumed RadioPlayerActivity, returning the controller so a test can later pause, stop or destroy
 * it. Listings and links arrive asynchronously, so the tests advance the main looper with
 * Host.idleFor and poll with Host.waitFor.
 */
package com.cyritor.nuvitv;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import static com.cyritor.nuvitv.SeriesTest.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Radio: the tile, the paged station list, playing stations and the portal's refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-hdpi")
public class RadioTest {
    HomeActivity home;
    /**
     * Appended to by the media-info provider in the order streams are opened; Vector is
     * synchronized, so the provider and the test may touch it from different threads.
     * playsStations expects exactly two entries after the third station is abandoned.
     */
    final List<DataSource> played = new Vector<>();

    @Before
    public void setUp() throws Exception {
        // Every stream reports 600000 ms (ten minutes) with no preparation delay, so preparation
        // needs no waiting and no station finishes during a test.
        home = SeriesTest.start((DataSource ds) -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(600000, 0);
        });
    }

    @After
    public void tearDown() {
        Host.portal.stop();
    }

    /** Clicks the Radio tile and opens the screen it starts. */
    ActivityController<RadioPlayerActivity> open() {
        home.findViewById(R.id.radio_layout).performClick();
        Intent intent = SeriesTest.started(home, RadioPlayerActivity.class);
        // setup() runs create, start and resume; the controller rather than the activity is
        // returned so playsStations can pause, stop and destroy the screen itself.
        return Robolectric.buildActivity(RadioPlayerActivity.class, intent).setup();
    }

    static String text(RadioPlayerActivity radio, int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    @Test
    public void playsStations() throws InterruptedException {
        ActivityController<RadioPlayerActivity> controller = open();
        RadioPlayerActivity radio = controller.get();
        // Page 1 holds 5 stations; the sixth row ("Loading..." until then) queues page 2 when drawn.
        Host.waitFor(() -> label(radio.chanList, 5).equals("Radio Night"));
        assertEquals("Radio Night", label(radio.chanList, 5));
        assertEquals("Radio Jazz", label(radio.chanList, 0));
        SeriesTest.click(radio.chanList, 0);
        // The first station's toast, name and address are asserted without waiting, unlike the
        // temporary-link station below, whose name is awaited.
        assertEquals("Radio Jazz", ShadowToast.getTextOfLatestToast());
        assertEquals("Radio Jazz", text(radio, R.id.current_radio_channel));
        assertEquals(DataSource.toDataSource(Host.base + "/alice/a11ce/301"), played.get(0));
        Host.idleFor(2000);
        assertTrue(radio.ijkMediaPlayer.isPlaying());
        String elapsed = text(radio, R.id.duration);
        Host.idleFor(2000);
        // The shown position must grow across two seconds of looper time and be past the start;
        // the comparison is on strings, which holds while both have the same width, e.g. "0:02"
        // then "0:04".
        assertTrue(text(radio, R.id.duration).compareTo(elapsed) > 0 && elapsed.compareTo("0:00") > 0);
        IjkMediaPlayer first = radio.ijkMediaPlayer;
        // A temporary-link station: its link comes from create_link.
        SeriesTest.click(radio.chanList, 1);
        assertEquals("Radio Talk", ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> text(radio, R.id.current_radio_channel).equals("Radio Talk"));
        assertEquals(DataSource.toDataSource(Host.base + "/alice/a11ce/302"), played.get(1));
        Host.idleFor(1000);
        assertFalse(first.isPlaying());
        IjkMediaPlayer second = radio.ijkMediaPlayer;
        assertTrue(second.isPlaying());
        // Leaving while a temporary link is resolved: nothing plays once the screen has paused.
        radio.chanList.performItemClick(radio.chanList.getChildAt(5), 5, 5);
        controller.pause();
        // Busy-waits up to 5 s of wall time while the main looper has nothing queued, that is
        // until something such as the link's answer posts work to it; Host.idleFor then runs that
        // work on the paused screen.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        Host.idleFor(100);
        assertNull(radio.ijkMediaPlayer);
        assertEquals(2, played.size());
        SeriesTest.key(radio, KeyEvent.KEYCODE_BACK);
        assertTrue(radio.isFinishing());
        controller.stop().destroy();
        assertFalse(second.isPlaying());
        assertNull(radio.ijkMediaPlayer);
        // A new screen (as after a rotation) leaves the old one's position timer stopped.
        open();
        Host.idleFor(1500);
        // ReflectionHelpers reads the private handler of the old, destroyed screen; its duration
        // runnable must not be queued 1.5 s after the new screen opened.
        Handler handler = ReflectionHelpers.getField(radio, "mHandler");
        assertFalse(handler.hasCallbacks(radio.RadioDurationRunnable));
    }

    @Test
    public void refusals() {
        // No token yet (home's handshake failed) and the account has expired: the first listing gets no
        // category, the message shows, and OK closes the screen.
        StalkerThread.setAuth(null);
        // Status 1 is set before the screen opens, so the very first listing meets it.
        Host.portal.account(SeriesTest.MAC).put("status", 1);
        RadioPlayerActivity first = open().get();
        Host.waitFor(() -> first.errorDialog != null);
        assertEquals("Account Expired", ((TextView) first.errorDialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(!first.gettingMovieList && first.downloads.isEmpty());
        first.errorDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        assertTrue(first.isFinishing());
        Host.portal.account(SeriesTest.MAC).put("status", 0);
        RadioPlayerActivity radio = open().get();
        Host.waitFor(() -> label(radio.chanList, 5).equals("Radio Night"));
        // The provider blocks the account: the link is refused ...
        Dialog before = ShadowDialog.getLatestDialog();
        Host.portal.account(SeriesTest.MAC).put("blocked", "1");
        SeriesTest.click(radio.chanList, 5);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please try later", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The refused station never becomes current, and OK leaves this screen open, unlike the
        // expired case above.
        assertEquals("", text(radio, R.id.current_radio_channel));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(radio.isFinishing());
        // ... and the list, when the screen opens again.
        SeriesTest.assertErrorCloses(open().get(), d);
    }
}
