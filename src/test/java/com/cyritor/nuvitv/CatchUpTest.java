/*
 * Drives catch-up from the home tile to playback against the local portal server. setUp makes
 * every media source report a one-hour length and starts a portal. openCatchUp, next, rows and
 * text walk the screens in the order a user would and read their rows. Seeks records every seekTo
 * position, so the clamp at the start of a programme can be checked. tearDown stops the server and
 * clears the static credentials and catch-up lists.
 */
package com.cyritor.nuvitv;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyritor.nuvitv.Config.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Catch-up TV from the home tile: archived channels by category, their programmes, the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-hdpi")
public class CatchUpTest {

    @Before
    public void setUp() throws Exception {
        // Every data source reports 3,600,000 ms, so each programme lasts an hour and the total
        // label reads 01:00:00.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3600000, 0);
            }
        });
        Host.startPortal();
        Host.addPortal("00:1A:79:00:00:01", "", "", false);
    }

    /**
     * Credentials and the catch-up channel and category lists are static, so they are emptied here
     * to keep one test's data out of the next.
     */
    @After
    public void tearDown() {
        Host.portal.stop();
        Constants.Username = "";
        Constants.Password = "";
        ChannelManager.catchUpChannels.clear();
        ChannelManager.catchUpCategories.clear();
    }

    @Test
    public void playsAPastProgrammeFromTheHomeTile() {
        CatchUpTvActivity catchUp = openCatchUp();
        GridView grid = (GridView) catchUp.findViewById(R.id.chan_list);
        // "All" is at position 0, so category position 2 is Sports in the test below.
        assertEquals(Arrays.asList("All", "News", "Sports", "Movies"), rows((ListView) catchUp.findViewById(R.id.cat_list), R.id.cat_name));
        assertEquals(Arrays.asList("News One", "World Report", "Sport Arena", "Motor Mania", "Cinema Classic"), rows(grid, R.id.catchup_name));
        assertEquals("3 days", rows(grid, R.id.catchup_days).get(0));

        // Position 0 is News One, whose listings are checked next.
        grid.performItemClick(null, 0, 0);
        final ListView list = (ListView) next(catchUp, EpgListingsActivity.class).findViewById(R.id.epg_list);
        // Listings arrive asynchronously, so the list is polled until it has rows.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() > 0;
            }
        });
        List<String> times = rows(list, R.id.program_date);
        assertEquals(Arrays.asList("Early Edition", "Morning Magazine", "Headlines", "Documentary"), rows(list, R.id.program_name));
        // Each time reads "HH:00 - HH:00", and its first two characters are reused as the hour in
        // the stream URL below.
        assertTrue(times.toString(), times.get(0).matches("\\d\\d:00 - \\d\\d:00"));

        list.performItemClick(null, 0, 0);
        ActivityController<CatchUpPlayerActivity> c = Robolectric.buildActivity(CatchUpPlayerActivity.class,
                shadowOf((Activity) list.getContext()).getNextStartedActivity()).setup();
        CatchUpPlayerActivity player = c.get();
        String url = player.getIntent().getStringExtra("url");
        // Date and hour come from the first programme, so a start of "07:00 - 08:00" gives
        // "…:07-00/101.ts".
        assertTrue(url, url.matches(Host.base + "/timeshift/alice/a11ce/60/\\d{4}-\\d\\d-\\d\\d:" + times.get(0).substring(0, 2) + "-00/101\\.ts"));
        assertEquals("Early Edition", player.getIntent().getStringExtra("name"));
        assertEquals("01:00:00", text(player, R.id.songTotalDurationLabel));
        // Gives the player time to prepare and start before playback is checked.
        Host.idleFor(600);
        assertTrue(player.videoView.isPlaying());
        // Left for a moment (a dialog, the home key) and back: playback goes on where it was.
        int at = player.videoView.getCurrentPosition();
        // Pause and stop, then restart and resume, stand in for leaving the screen and coming
        // back.
        c.pause().stop();
        Host.idleFor(1000);
        c.restart().start().resume();
        Host.idleFor(100);
        assertTrue(player.videoView.isPlaying());
        assertTrue("at " + player.videoView.getCurrentPosition(), player.videoView.getCurrentPosition() >= at);
    }

    @Test
    public void categoryFilterAndEmptyArchive() {
        // the portal keeps no days of Motor Mania's archive
        Host.portal.channel("107").put("tv_archive_duration", 0);
        CatchUpTvActivity catchUp = openCatchUp();
        ListView cats = (ListView) catchUp.findViewById(R.id.cat_list);
        GridView grid = (GridView) catchUp.findViewById(R.id.chan_list);

        // Position 2 is Sports; it holds Sport Arena and Motor Mania, whose day count now reads "0
        // days".
        cats.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("Sport Arena", "Motor Mania"), rows(grid, R.id.catchup_name));
        assertEquals("0 days", rows(grid, R.id.catchup_days).get(1));
        // Returning to "All" shows all five channels again; Sports is then chosen again so that
        // grid position 1 is Motor Mania (chid 107).
        cats.performItemClick(null, 0, 0);
        assertEquals(5, grid.getCount());
        cats.performItemClick(null, 2, 2);

        grid.performItemClick(null, 1, 1);
        Activity listings = next(catchUp, EpgListingsActivity.class);
        assertEquals("107", listings.getIntent().getStringExtra("chid"));
        // The toast comes after an asynchronous load, so the test waits for its text before
        // checking that the list stayed empty.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "No archive available for this channel.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("No archive available for this channel.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) listings.findViewById(R.id.epg_list)).getCount());
    }

    /** ShadowMediaPlayer recording the positions asked for. */
    @Implements(MediaPlayer.class)
    public static class Seeks extends ShadowMediaPlayer {
        /**
         * Vector is synchronized; entries are kept in call order, so the last entry is the last
         * seek asked for.
         */
        static final List<Integer> asked = new Vector<Integer>();

        @Implementation
        protected void seekTo(int msec) {
            asked.add(msec);
            super.seekTo(msec);
        }
    }

    /**
     * Seeks replaces ShadowMediaPlayer only for this test.
     */
    @Test
    @Config(shadows = Seeks.class)
    public void playPauseSeekBarAndSkips() {
        CatchUpTvActivity catchUp = openCatchUp();
        ((GridView) catchUp.findViewById(R.id.chan_list)).performItemClick(null, 0, 0);
        final ListView list = (ListView) next(catchUp, EpgListingsActivity.class).findViewById(R.id.epg_list);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() > 0;
            }
        });
        list.performItemClick(null, 0, 0);
        CatchUpPlayerActivity player = (CatchUpPlayerActivity) next((Activity) list.getContext(), CatchUpPlayerActivity.class);
        Host.idleFor(600);
        ImageView button = (ImageView) player.findViewById(R.id.btnPly);
        // The first click pauses and shows startplay; the second resumes and shows pauseplay.
        button.performClick();
        assertEquals(false, player.videoView.isPlaying());
        assertEquals(R.drawable.startplay, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(true, player.videoView.isPlaying());
        assertEquals(R.drawable.pauseplay, shadowOf(button.getDrawable()).getCreatedFromResId());

        // a touch in the middle of the bar goes to half of the hour (and a step past it)
        SeekBar bar = (SeekBar) player.findViewById(R.id.progressBar);
        // Touching at half the width asks for about half of the 3,600,000 ms length.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
        Host.idleFor(600);
        int at = player.videoView.getCurrentPosition();
        assertTrue("at " + at, at >= 1836000 && at < 1838000);
        // 1,836,000 ms is 30 min 36 s, so the current label starts with "30:36".
        assertEquals("30:36", text(player, R.id.songCurrentDurationLabel).substring(0, 5));

        // two presses right: 20 s forward once the keys rest for 2 s; then one left: 10 s back
        TextView skip = (TextView) player.findViewById(R.id.sec_forward);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The label adds up the presses at once, before any seek happens.
        assertEquals("20 seconds forward", skip.getText().toString());
        at = player.videoView.getCurrentPosition();
        Host.idleFor(4000);
        assertEquals(View.GONE, skip.getVisibility());
        int after = player.videoView.getCurrentPosition();
        // The seek adds 20,000 ms, and up to about 4,100 ms more may be played during the 4 s
        // idle, hence the upper bound of 24,100.
        assertTrue(at + " -> " + after, after - at >= 20000 && after - at <= 24100);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("-10 seconds backward", skip.getText().toString());
        Host.idleFor(4000);
        int back = player.videoView.getCurrentPosition();
        // A 10 s step back less up to about 4.1 s of playback leaves the change between -10,000
        // and -5,900 ms.
        assertTrue(after + " -> " + back, back - after <= -10000 + 4100 && back - after >= -10000);

        // at 36 s, four presses left (40 s) go back to the start, not before it
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idleFor(600);
        at = player.videoView.getCurrentPosition();
        assertTrue("at " + at, at >= 36000 && at < 37000);
        // 4 × 10 s = 40 s back from about 36 s would go below zero; the last seek asked for must
        // be 0.
        for (int i = 0; i < 4; i++)
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        Host.idleFor(4000);
        assertEquals(0, (int) Seeks.asked.get(Seeks.asked.size() - 1));
    }

    /** Home, its catch-up tile, and the catch-up screen once its loading card went. */
    CatchUpTvActivity openCatchUp() {
        // Home starts catch-up for a result, so its intent is read from the for-result queue.
        HomeActivity home = Host.startHome();
        home.findViewById(R.id.catchup_layout).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        // Only create runs first, so the loading card can be seen before the rest of the lifecycle
        // lets the data load and hide it.
        ActivityController<CatchUpTvActivity> c = Robolectric.buildActivity(CatchUpTvActivity.class, intent).create();
        final CatchUpTvActivity catchUp = c.get();
        assertEquals(View.VISIBLE, catchUp.findViewById(R.id.card_view_load).getVisibility());
        c.start().postCreate(null).resume().visible();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return catchUp.findViewById(R.id.card_view_load).getVisibility() == View.GONE;
            }
        });
        return catchUp;
    }

    /** The screen that from started, as the user goes on to it. */
    static Activity next(Activity from, Class<? extends Activity> cls) {
        // Pops the next started intent, checks that it targets cls, and builds that activity
        // through setup.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Every row is inflated through the adapter with no recycled view, so rows the screen has not
     * laid out are read too.
     */
    static List<String> rows(AdapterView<?> view, int id) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < view.getCount(); i++)
            out.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(id)).getText().toString());
        return out;
    }
}
