/*
 * Drives the live TV screen end to end under Robolectric against the portal that Host starts for
 * each test. Every test opens the home screen, clicks its TV tile and builds the channel activity
 * from the intent that click started. The test then presses keys or clicks rows and waits for log
 * lines the portal records, such as a play entry with the account key. The Player shadow records
 * the URI and headers of the last opened stream in static fields, so tests can check which link
 * and user agent were used. Static state in the app (auth, favourites, player URI) is reset in
 * setUp because it outlives each activity.
 */
package com.cyritor.nuvitv;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyritor.nuvitv.Config.Constants;
import com.cyritor.nuvitv.Models.Category;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed landscape size keeps the list layouts consistent between runs. Registering Player
 * replaces the stock MediaPlayer shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-hdpi", shadows = LiveTvTest.Player.class)
public class LiveTvTest {
    /**
     * Account key under which the portal is registered and which prefixes each expected log line.
     */
    static final String MAC = "00:1A:79:00:00:01";

    /** The media player as the shadow sees it, plus the headers the stream is opened with. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        /**
         * Static because the test never holds the shadow instance; the last call to setDataSource
         * wins.
         */
        static String uri;
        static Map<String, String> headers;

        @Implementation
        protected void setDataSource(Context context, Uri u, Map<String, String> h) throws IOException {
            // Kept as a string so it compares directly against Host.base plus a path.
            uri = u.toString();
            headers = h;
            // Calling the parent keeps ShadowMediaPlayer's own state machine moving, so prepare
            // and playback still run on the shadow.
            super.setDataSource(context, u, h);
        }
    }

    HomeActivity home;
    ActivityController<ChannelsNewActivity3> screen;
    ChannelsNewActivity3 tv;

    @Before
    public void setUp() throws Exception {
        // Must be set before any player is created: without a MediaInfo for the source, the shadow
        // cannot prepare it. Here every source lasts 600000 ms (10 minutes) and prepares with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(600000, 0);
            }
        });
        // Cleared so a URI left by an earlier test cannot satisfy a later assertion.
        Player.uri = null;
        // Drops any auth that StalkerThread kept in static state from an earlier test.
        StalkerThread.setAuth(null);
        Host.startPortal();
        Host.addPortal(MAC, "", "", false);
        // The favourites holder is static on the activity, so it is nulled to stop earlier
        // additions from leaking into the favourites test.
        ChannelsNewActivity3.fav = null;
        home = Host.startHome();
    }

    /** Clicks the TV tile and opens the screen it starts, until its first page is shown. */
    void open() {
        home.findViewById(R.id.tv_layout).performClick();
        // Fails here if the tile did not start an activity for result.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ChannelsNewActivity3.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, which starts its first
        // load.
        screen = Robolectric.buildActivity(ChannelsNewActivity3.class, intent).setup();
        tv = screen.get();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // All three conditions are needed: an adapter can be set before its rows are laid
                // out, and rows can show while a page load is still running.
                return tv.chanList.getAdapter() != null && tv.chanList.getChildCount() > 0 && !tv.gettingMovieList;
            }
        });
    }

    @After
    public void tearDown() {
        Host.portal.stop();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String row(ListView list, int i, int id) {
        return text(list.getAdapter().getView(i, null, list), id);
    }

    void key(int code) {
        // Sends both halves of the press, because the screen may act on either the down or the up
        // event.
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Gives posted work, such as a started load or a focus change, time to run before the next
        // step.
        Host.idleFor(100);
    }

    void waitLog(final String line) {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.portal.logs.contains(line);
            }
        });
        // Asserting after the wait makes a timeout fail with the missing log line as the message.
        assertTrue(line, Host.portal.logs.contains(line));
        // Extra idle so the player set-up that follows the portal call finishes before the test
        // checks the UI.
        Host.idleFor(200);
    }

    @Test
    public void watchingAChannel() {
        open();
        ListView cats = tv.catsList, chans = tv.chanList;
        assertEquals("All", row(cats, 0, R.id.cat_name));
        assertEquals("Favourites", row(cats, 1, R.id.cat_name));
        assertEquals("Adult", row(cats, 5, R.id.cat_name));
        // Position 5 is the locked category, so only its row shows the lock icon.
        assertEquals(View.VISIBLE, cats.getAdapter().getView(5, null, cats).findViewById(R.id.movie_lock).getVisibility());
        assertEquals(View.GONE, cats.getAdapter().getView(2, null, cats).findViewById(R.id.movie_lock).getVisibility());
        assertEquals(12, chans.getAdapter().getCount());
        View first = chans.getAdapter().getView(0, null, chans);
        assertEquals("News One", text(first, R.id.chan_name));
        assertEquals("1", text(first, R.id.chan_number));
        assertEquals(View.VISIBLE, first.findViewById(R.id.timeshift_clock).getVisibility());

        // The first click on a row starts playback in the preview and does not go fullscreen.
        chans.performItemClick(chans.getChildAt(0), 0, 0);
        waitLog(MAC + " play 101 1101");
        assertEquals(Host.base + "/alice/a11ce/101", Player.uri);
        assertEquals("Model: MAG250; Link: Ethernet", Player.headers.get("X-User-Agent"));
        // The channel name label is looked up from the window's decor view because it sits outside
        // both lists.
        assertEquals("News One", text(tv.getWindow().getDecorView(), R.id.viewing_channel_text));

        // A second click on the channel that is already playing switches to fullscreen.
        chans.performItemClick(chans.getChildAt(0), 0, 0);
        assertTrue(tv.isFullscreen);
        assertEquals(View.VISIBLE, tv.channelInfo.getVisibility());
        assertEquals("News One", tv.channelFullText.getText().toString());
        // Up in fullscreen moves to the next channel and starts it, which the play log line for
        // 102 confirms.
        key(KeyEvent.KEYCODE_DPAD_UP);
        waitLog(MAC + " play 102 1102");
        assertEquals("World Report", tv.channelFullText.getText().toString());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("News One", tv.channelFullText.getText().toString());
        key(KeyEvent.KEYCODE_MENU);
        // The assertion calls toggleAspectRatio once more, so the expected 2 counts the MENU press
        // plus this call.
        assertEquals(2, tv.videoView.toggleAspectRatio());
        // The first BACK only leaves fullscreen; the second closes the screen.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(!tv.isFullscreen && !tv.isFinishing());
        assertEquals(View.GONE, tv.channelInfo.getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(tv.isFinishing());
        // Pausing the activity is what sends the stop request to the portal.
        screen.pause();
        waitLog(MAC + " stop");
    }

    @Test
    public void categoriesPagingAndPin() {
        open();
        final ListView chans = tv.chanList;
        // Right moves focus from the categories into the channel list.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Eleven downs reach row 12, past the first page, which makes the screen fetch the next
        // page.
        for (int i = 0; i < 11; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // ChannelManager holds the loaded channels, so a size of 12 means the second page
                // was appended.
                return ChannelManager.getChannelList().size() == 12 && !tv.gettingMovieList;
            }
        });
        for (int i = 0; i < 12; i++)
            assertEquals("" + (i + 1), row(chans, i, R.id.chan_number));
        assertEquals("Late Show", row(chans, 11, R.id.chan_name));
        assertEquals("12 / 12", text(tv.getWindow().getDecorView(), R.id.channels_count));
        // A locked channel in the open "All" plays only after the parental PIN.
        chans.performItemClick(null, 10, 10);
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        ((EditText) lock.findViewById(R.id.lock_et)).setText("1234");
        lock.findViewById(R.id.lock_ok_button).performClick();
        assertEquals("Incorrect Pin", ShadowToast.getTextOfLatestToast());
        // A wrong PIN must not start playback: the play line for 111 must still be missing.
        assertTrue(!Host.portal.logs.contains(MAC + " play 111 1111"));
        ((EditText) lock.findViewById(R.id.lock_et)).setText("0000");
        lock.findViewById(R.id.lock_ok_button).performClick();
        waitLog(MAC + " play 111 1111");

        focusCategories();
        // Three downs from the selected category land on Sports, the category with 4 channels that
        // is checked later.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chans.getAdapter().getCount() == 4 && !tv.gettingMovieList;
            }
        });
        assertEquals("Sport Arena", row(chans, 0, R.id.chan_name));
        // The counter reads current row / total, so a fresh category shows 1 / 4.
        assertEquals("1 / 4", text(tv.getWindow().getDecorView(), R.id.channels_count));

        // Two more downs reach the locked category at position 5, which asks for the PIN before
        // loading.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Gives the selection change time to open the PIN dialog.
        Host.idleFor(1000);
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        EditText field = (EditText) pin.findViewById(R.id.lock_et);
        // An empty field is refused with a toast and the dialog stays open.
        pin.findViewById(R.id.lock_ok_button).performClick();
        assertEquals("Field cannot be empty", ShadowToast.getTextOfLatestToast());
        field.setText("1234");
        pin.findViewById(R.id.lock_ok_button).performClick();
        assertEquals("Incorrect Pin", ShadowToast.getTextOfLatestToast());
        // After the wrong PIN the list still shows Sports, so nothing was loaded.
        assertEquals("Sport Arena", row(chans, 0, R.id.chan_name));
        field.setText("0000");
        pin.findViewById(R.id.lock_ok_button).performClick();
        // The correct PIN closes the dialog and loads the locked category's 2 channels.
        assertTrue(!pin.isShowing());
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chans.getAdapter().getCount() == 2 && !tv.gettingMovieList;
            }
        });
        assertEquals("Night Club", row(chans, 0, R.id.chan_name));
        // Row 1 is itself locked inside the unlocked category.
        assertEquals(View.VISIBLE, chans.getAdapter().getView(1, null, chans).findViewById(R.id.movie_lock).getVisibility());

        // Sports, smaller than a page, opened a second time: its first page is not held twice.
        focusCategories();
        // Two ups from the locked category return to Sports.
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_UP);
        // Gives the reopened category time to start its load before the wait below checks that it
        // has ended.
        Host.idleFor(1000);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !tv.gettingMovieList;
            }
        });
        assertEquals("Sport Arena", row(chans, 0, R.id.chan_name));
        assertEquals(4, Category.lookupCategory("Sports").getChannels().size());
        // Both counts stay 4 after the reopen: the category did not append its single page again.
        assertEquals(4, chans.getAdapter().getCount());
        chans.performItemClick(null, 3, 3);
        waitLog(MAC + " play 107 1107");
        // The second click on the playing row goes fullscreen, as in watchingAChannel.
        chans.performItemClick(null, 3, 3);
        assertTrue(tv.isFullscreen);
        key(KeyEvent.KEYCODE_DPAD_UP);
        // Up from the last Sports row gives Motor Mania, so fullscreen stepping stays inside the
        // open category.
        assertEquals("Motor Mania", tv.channelFullText.getText().toString());
    }

    @Test
    public void shortEpgTmpLinkAndGuide() {
        open();
        // Focusing the channel list makes the screen request the short program guide for the
        // selected channel.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tv.shortEPG.getAdapter().getCount() > 0;
            }
        });
        assertEquals(4, tv.shortEPG.getAdapter().getCount());
        assertTrue(tv.shortEPG.getAdapter().getItem(0).toString().endsWith(" - Live Desk"));

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Two downs then CENTER play the third row, channel 103.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitLog(MAC + " play 103 1103");
        assertEquals(Host.base + "/alice/a11ce/103", Player.uri);
        assertEquals("Model: MAG250; Link: Ethernet", Player.headers.get("X-User-Agent"));
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tv.currentChannelProgram.getText().toString().endsWith("Live Desk");
            }
        });
        assertEquals("News as it happens.", tv.currentChannelDesc.getText().toString());
        Calendar now = Calendar.getInstance();
        // Expected bar position as the share of the current hour that has passed, in percent. For
        // example, at 12:30:00, (30*60+0)*100/3600 = 50.
        int progress = (now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)) * 100 / 3600;
        int shown = ((SeekBar) tv.findViewById(R.id.progressBar)).getProgress();
        // within 2 points, also when the hour turns between the two readings
        assertTrue(shown + " ~ " + progress, Math.abs(shown - progress) % 98 <= 2);

        // Right on the playing channel opens the full guide as a separate activity for result.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        Intent intent = shadowOf(tv).getNextStartedActivityForResult().intent;
        TvGuideActivity guide = Robolectric.buildActivity(TvGuideActivity.class, intent).setup().get();
        final ListView rows = (ListView) guide.findViewById(R.id.epg_list);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter().getCount() > 0;
            }
        });
        assertEquals("City Live", text(guide.getWindow().getDecorView(), R.id.epg_title));
        assertEquals("Live Desk", row(rows, 0, R.id.program_name));
        assertEquals(4, rows.getAdapter().getCount());
        guide.onBackPressed();
        // Robolectric does not deliver results between activities it builds, so the guide's result
        // is handed back to the TV screen by hand.
        shadowOf(tv).receiveResult(intent, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        // Logs are cleared so that only a play request caused by the return can satisfy the wait
        // below.
        Host.portal.logs.clear();
        // Waits past a delay of about two seconds before the replay is expected.
        Host.idleFor(2100);
        // Returning from the guide plays channel 103 again.
        waitLog(MAC + " play 103 1103");
    }

    @Test
    public void favourites() {
        // A long press on a row whose page is not loaded yet does nothing, and clicks still play.
        home.findViewById(R.id.tv_layout).performClick();
        tv = Robolectric.buildActivity(ChannelsNewActivity3.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        // Waits only for the adapter and not for the full first page, so the long press below runs
        // while paging is incomplete.
        Host.waitFor(() -> tv.chanList.getAdapter() != null);
        // At most 10 channels are loaded at this point, so row 11 has no data yet.
        assertTrue(ChannelManager.getChannelList().size() <= 10);
        // A long press on that unloaded row must show no dialog; otherwise the Add click below
        // would hit the wrong dialog.
        longPress(11);
        ListView chans = tv.chanList;
        chans.performItemClick(null, 0, 0);
        waitLog(MAC + " play 101 1101");
        Host.waitFor(() -> ChannelManager.getChannelList().size() == 12 && !tv.gettingMovieList);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Long press on a loaded, unlocked channel offers to add it to favourites.
        longPress(0);
        dialogButton(AlertDialog.BUTTON_POSITIVE, "Add");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The portal stores favourites per account as a comma-separated string of channel
                // ids.
                return "101".equals(Host.portal.account(MAC).get("fav"));
            }
        });
        // The local favourites list holds channel links, not ids.
        assertEquals(Arrays.asList(Host.base + "/stalker_portal/c/101"), ChannelsNewActivity3.fav.allChannels());
        longPress(0);
        // Adding the same channel again is refused with a toast, and the stored list stays "101".
        dialogButton(AlertDialog.BUTTON_POSITIVE, "Add");
        assertEquals("Channel Already Added.", ShadowToast.getTextOfLatestToast());
        // Row 10 is locked and is refused before any dialog, so no button is pressed here.
        longPress(10);
        assertEquals("Cannot add lock channel to favorites.", ShadowToast.getTextOfLatestToast());
        longPress(1);
        dialogButton(AlertDialog.BUTTON_POSITIVE, "Add");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The new id is appended after the existing one, in the order added.
                return "101,102".equals(Host.portal.account(MAC).get("fav"));
            }
        });

        focusCategories();
        // One down from All selects Favourites, which shows the two added channels.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        waitCount(2);
        // In Favourites the row name carries the channel number in front of the name.
        assertEquals("2  World Report", row(chans, 1, R.id.chan_name));
        longPress(0);
        // In Favourites the negative button of the same dialog removes the channel.
        dialogButton(AlertDialog.BUTTON_NEGATIVE, "Remove");
        waitCount(1);
        assertEquals("102", Host.portal.account(MAC).get("fav"));
        // After removing 101, World Report moves up to row 0.
        assertEquals("2  World Report", row(chans, 0, R.id.chan_name));
    }

    @Test
    public void expiredTokenAndPortalError() {
        // The portal refuses the first load: the error is shown and closes the screen.
        Host.portal.account(MAC).put("blocked", "1");
        home.findViewById(R.id.tv_layout).performClick();
        final ChannelsNewActivity3 refused = Robolectric.buildActivity(ChannelsNewActivity3.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return refused.errorDialog != null;
            }
        });
        // The refusal leaves no load flagged and no download queued, so nothing else runs after
        // the error.
        assertTrue(!refused.gettingMovieList && refused.downloads.isEmpty());
        refused.errorDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        assertTrue(refused.isFinishing());
        Host.portal.account(MAC).put("blocked", "0");

        // Expiring tokens before opening checks that the first load gets a new token without
        // showing an error.
        Host.portal.expireTokens();
        open();
        assertEquals("News One", row(tv.chanList, 0, R.id.chan_name));
        // A second expiry just before playback checks that renewal also works on the link request.
        Host.portal.expireTokens();
        tv.chanList.performItemClick(null, 2, 2);
        waitLog(MAC + " play 103 1103");
        assertEquals(Host.base + "/alice/a11ce/103", Player.uri);

        Host.portal.account(MAC).put("blocked", "1");
        // With the account blocked, paging down through the list makes the screen ask the portal
        // again, and that refusal shows the error.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tv.errorDialog != null;
            }
        });
        // The title keeps its trailing space, so the comparison is exact.
        assertEquals("Error ", ((TextView) tv.errorDialog.findViewById(R.id.alertTitle)).getText().toString());
        tv.errorDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        assertTrue(tv.isFinishing());
    }

    /** What the window does on D-pad left from the channels: the categories get the focus and select their row. */
    void focusCategories() {
        // Requesting focus directly stands in for the D-pad press described above, which the test
        // does not send.
        tv.catsList.requestFocus();
        Host.idleFor(200);
    }

    void longPress(int position) {
        ListView chans = tv.chanList;
        // The listener is called directly with a null view and the position as id, which also
        // reaches rows that are not on screen.
        chans.getOnItemLongClickListener().onItemLongClick(chans, null, position, position);
        Host.idleFor(100);
    }

    void dialogButton(int which, String label) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the button label first, so a wrong or missing dialog fails here and not at a
        // later assertion.
        assertEquals(label, d.getButton(which).getText().toString());
        d.getButton(which).performClick();
        Host.idleFor(100);
    }

    void waitCount(final int n) {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tv.chanList.getAdapter() != null && tv.chanList.getAdapter().getCount() == n;
            }
        });
        // Asserting after the wait gives a clear message when the count never arrives.
        assertEquals(n, tv.chanList.getAdapter().getCount());
    }
}
