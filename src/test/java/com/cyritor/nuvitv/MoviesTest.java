/*
 * Drives the movies screens end to end against the portal that Host starts for each test. setUp
 * opens the movies box from the home tile and waits until all seven grid cells of the first
 * listing have labels. Each test then clicks cells or categories and uses started to fetch and
 * build the detail or player activity that a click launched. It checks the link and name passed in
 * the intent, and showing finds dialogs such as the PIN prompt. TracksShadow replaces the media
 * player shadow in one test, reporting fixed tracks and recording which track index the player
 * selects.
 */
package com.cyritor.nuvitv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Movies: from the home tile to the grid, search, PIN, detail screens and the player, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-hdpi")
public class MoviesTest {
    /**
     * Account key under which the portal is registered for every test here.
     */
    static final String MAC = "00:1A:79:00:00:01";
    MoviesBoxActivity movies;
    GridView grid;

    @Before
    public void setUp() throws Exception {
        // ChannelManager keeps categories in static state; clearing it makes the first listing
        // come from the portal in every test.
        ChannelManager.clearAll();
        // Static flag on the movies activity, reset so an earlier test cannot change how the grid
        // behaves.
        MoviesBoxActivity.ifChildEpisode = false;
        // Every source lasts 6300000 ms (1 h 45 min), which the total-time label shows as
        // 01:45:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6300000, 0));
        Host.startPortal();
        Host.addPortal(MAC, "", "", false);
        HomeActivity home = Host.startHome();
        home.findViewById(R.id.movies_layout).performClick();
        movies = Robolectric.buildActivity(MoviesBoxActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        grid = (GridView) movies.findViewById(R.id.vod_chan_list);
        // Waits for the last cell's label as well as the count, because cells can exist before
        // their text is bound.
        Host.waitFor(() -> grid.getChildCount() == 7 && !text(grid.getChildAt(6), R.id.label).isEmpty());
    }

    @After
    public void tearDown() {
        Host.portal.stop();
    }

    @Test
    public void findAndPlayMovie() {
        assertEquals("Open Sea", text(grid.getChildAt(1), R.id.label));
        // Cell 1 opens the single-movie detail screen, whose play button starts the player with
        // that movie's link and name.
        PlayerActivity player = play(open(1, MoviesSingleActivity.class), R.id.detail_play,
                Host.base + "/movie/alice/a11ce/206.mp4", "Open Sea");
        // isPlaying is true only if the shadow prepared and started the source, which needs the
        // MediaInfo set in setUp.
        assertTrue(player.videoView.isPlaying());
    }

    @Test
    public void gridShowsLabelsDetailsCounterAndFurtherPages() {
        assertEquals("All", text(((ListView) movies.findViewById(R.id.cat_list)).getChildAt(0), R.id.label));
        String[] names = {"After Midnight", "Open Sea", "Night Chase", "The Long Letter", "Iron Harbor", "Quiet Summer", "Fast Road"};
        String[] labels = {"Today", "Yesterday", "Last Week", "May 2024"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(grid.getChildAt(i), R.id.label));
            if (i < labels.length)
                assertEquals(labels[i], text(grid.getChildAt(i), R.id.pub_date));
        }
        assertEquals("7.0", text(grid.getChildAt(3), R.id.movie_rating));
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.movie_rating).getVisibility());
        assertEquals("1 / 7", text(movies, R.id.channels_count));
        grid.setSelection(2);
        Host.idleFor(100);
        // The counter is 1-based: selecting position 2 shows 3 / 7.
        assertEquals("3 / 7", text(movies, R.id.channels_count));
        // Selecting a cell also fills the detail panel with its name and director.
        assertEquals("Night Chase", text(movies, R.id.movie_name_is));
        assertEquals("Director: C. Park", text(movies, R.id.director));
    }

    @Test
    public void searchShowsUncensoredMatchesAndEmptySearchIsRefused() {
        View search = movies.findViewById(R.id.movie_drama_search_button);
        search.performClick();
        // An empty search is refused with a toast before any request is made.
        assertEquals("no text found to search", ShadowToast.getTextOfLatestToast());
        ((EditText) movies.findViewById(R.id.search_et)).setText("night");
        search.performClick();
        Host.waitFor(() -> "Night Chase".equals(text(grid.getChildAt(0), R.id.label)) && !movies.isGettingMovieList());
        // Waits longer to be sure no later page adds cells to the one match.
        Host.idleFor(500);
        assertEquals(1, grid.getChildCount());
        assertFalse(movies.isGettingMovieList());
        assertEquals("1 / 1", text(movies, R.id.channels_count));
    }

    @Test
    public void categoryShowsItsGridAndCensoredOneAsksPin() {
        ListView cats = (ListView) movies.findViewById(R.id.cat_list);
        cats.setSelection(2);
        // Selecting category position 2, Drama, reloads the grid with its 3 movies.
        Host.waitFor(() -> grid.getChildCount() == 3);
        assertEquals("Drama", text(cats.getChildAt(2), R.id.label));
        assertEquals("Quiet Summer", text(grid.getChildAt(2), R.id.label));
        assertEquals("1 / 3", text(movies, R.id.channels_count));
        // Position 3 is the locked category, which asks for the PIN before loading.
        cats.setSelection(3);
        // Found by the OK button id alone, because the PIN dialog has no fixed text to match.
        Dialog lock = showing(R.id.lock_ok_button, null);
        View ok = lock.findViewById(R.id.lock_ok_button);
        ok.performClick();
        assertEquals("Field cannot be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) lock.findViewById(R.id.lock_et)).setText("1111");
        ok.performClick();
        assertEquals("Incorrect Pin", ShadowToast.getTextOfLatestToast());
        ((EditText) lock.findViewById(R.id.lock_et)).setText("0000");
        ok.performClick();
        // The correct PIN closes the dialog; only then does the grid load the category's single
        // movie.
        assertFalse(lock.isShowing());
        Host.waitFor(() -> grid.getChildCount() == 1 && "After Midnight".equals(text(grid.getChildAt(0), R.id.label)));
        assertEquals("After Midnight", text(grid.getChildAt(0), R.id.label));
        assertEquals(1, grid.getChildCount());
    }

    @Test
    public void episodeAndPartsPlayTheirOwnLinks() {
        // Cell 5 opens the episodes screen; cell 3 below opens the parts screen.
        MoviesDramaDetailActivity drama = open(5, MoviesDramaDetailActivity.class);
        GridView episodes = (GridView) drama.findViewById(R.id.detail_grid);
        // Gives the episode grid time to lay out its cells before they are read.
        Host.idleFor(100);
        assertEquals("Episode No 2", ((TextView) episodes.getChildAt(1)).getText().toString());
        // Each episode and part starts the player with its own link, not the movie's.
        episodes.performItemClick(episodes.getChildAt(1), 1, 1);
        assertEquals(Host.base + "/movie/alice/a11ce/204_2.mp4", started(drama, PlayerActivity.class).getStringExtra("url"));

        final MoviesVivaDramaDetailActivity viva = open(3, MoviesVivaDramaDetailActivity.class);
        final GridView parts = (GridView) viva.findViewById(R.id.detail_grid);
        Host.waitFor(() -> parts.getChildCount() == 2);
        assertEquals("Part 2", ((TextView) parts.getChildAt(1)).getText().toString());
        parts.performItemClick(parts.getChildAt(1), 1, 1);
        assertEquals(Host.base + "/movie/alice/a11ce/2052.mp4", started(viva, PlayerActivity.class).getStringExtra("url"));
    }

    @Test
    public void expiredTokenIsRenewedRefusedLinkAndNoNetwork() {
        MoviesSingleActivity single = open(2, MoviesSingleActivity.class);
        // Expiring tokens before the first play checks that the link request renews the token and
        // still plays.
        Host.portal.expireTokens();
        play(single, R.id.detail_play, Host.base + "/movie/alice/a11ce/203.mp4", "Night Chase");
        Host.portal.account(MAC).put("blocked", "1");
        single.findViewById(R.id.detail_play).performClick();
        // With the account blocked, the play button shows a dialog with this message instead of
        // starting the player.
        assertNotNull(showing(android.R.id.message, "Cannot Play at this time. please try later."));

        // Removing the active network makes a grid click show a toast instead of opening a detail
        // screen.
        shadowOf((ConnectivityManager) movies.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("Please make sure that device is properly connected to network.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedFirstListingShowsTheErrorAndCloses() {
        // The app starts again, with no categories yet, and the portal refuses the listing.
        ChannelManager.clearAll();
        Host.portal.account(MAC).put("blocked", "1");
        // A second instance built from the first one's intent starts with no categories because of
        // clearAll above.
        MoviesBoxActivity again = Robolectric.buildActivity(MoviesBoxActivity.class, movies.getIntent()).setup().get();
        Host.waitFor(() -> again.errorDialog != null);
        // After the refusal no load is flagged and no download is queued.
        assertTrue(!again.gettingMovieList && again.downloads.isEmpty());
        again.errorDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        assertTrue(again.isFinishing());
    }

    @Test
    @Config(shadows = TracksShadow.class)
    public void playerTotalTimeAndAudioTracks() {
        PlayerActivity player = play(open(1, MoviesSingleActivity.class), R.id.detail_play,
                Host.base + "/movie/alice/a11ce/206.mp4", "Open Sea");
        // 6300000 ms = 105 minutes = 01:45:00.
        assertEquals("01:45:00", text(player, R.id.songTotalDurationLabel));
        // One MENU press opens the audio track chooser.
        key(player, KeyEvent.KEYCODE_MENU, 1);
        Host.idleFor(100);
        ListView tracks = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 is the second audio track, the French one.
        assertEquals("Audio 2 (fra)", text(tracks.getChildAt(1), R.id.audio_name));
        tracks.performItemClick(tracks.getChildAt(1), 1, 1);
        // Row 1 maps to track index 2 because the video track takes index 0 in the array from
        // getTrackInfo.
        assertEquals(2, TracksShadow.selected);
    }

    /** ShadowMediaPlayer with a video and two audio tracks (English, French), recording the chosen one. */
    @Implements(MediaPlayer.class)
    public static class TracksShadow extends ShadowMediaPlayer {
        /**
         * Static so the test can read it without holding the shadow; -1 means no track was
         * selected.
         */
        static int selected = -1;

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            // Order matters: index 0 video, 1 English audio, 2 French audio.
            return new MediaPlayer.TrackInfo[]{track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und"),
                    track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "eng"), track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "fra")};
        }

        @Implementation
        protected void selectTrack(int index) {
            selected = index;
        }

        static MediaPlayer.TrackInfo track(int type, String language) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_LANGUAGE, language);
            // TrackInfo has no public constructor, so it is built through its (int, MediaFormat)
            // constructor by reflection.
            return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
        }
    }

    /**
     * Calls onKeyDown directly with no up event, times times in a row.
     */
    static void key(Activity a, int code, int times) {
        for (int i = 0; i < times; i++)
            a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** Clicks cell i of the grid and starts the detail screen it opened. */
    <T extends Activity> T open(int i, Class<T> c) {
        grid.performItemClick(grid.getChildAt(i), i, i);
        // started waits for the intent the click launched; setup then takes the new screen through
        // create, start and resume.
        return Robolectric.buildActivity(c, started(movies, c)).setup().get();
    }

    /** Clicks the view and checks that the player is opened with the link and name; starts it. */
    static PlayerActivity play(Activity from, int id, String url, String name) {
        from.findViewById(id).performClick();
        // Passing over other started activities makes this find the player even if a dialog or
        // another screen started first.
        Intent intent = started(from, PlayerActivity.class);
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(name, intent.getStringExtra("name"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Lets the player prepare and start before the caller checks it.
        Host.idleFor(100);
        return player;
    }

    /** The next started activity of class c (or any, for Intent.class), passing over those started before it. */
    static Intent started(final Activity from, final Class<?> c) {
        // A one-element array, because the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        Host.waitFor(() -> {
            // Each intent read is consumed, so intents that do not match are dropped and later
            // calls cannot see them. Intent.class as c matches only intents with no component.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (c == Intent.class ? i.getComponent() == null : i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The showing dialog that holds view id (with that text, when text is given). */
    static Dialog showing(int id, String text) {
        final Dialog[] found = new Dialog[1];
        Host.waitFor(() -> {
            // Scans every dialog shown so far and keeps the last one that still shows and matches,
            // so older closed dialogs are passed over.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d.findViewById(id) != null && (text == null || text.equals(text(d.findViewById(id), id))))
                    found[0] = d;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Looks the view up in the whole activity, for labels outside the grid and lists.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
