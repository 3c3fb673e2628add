package com.cyritor.nuvitv;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-hdpi", shadows = LiveTvTest.Player.class)
public class LiveTvTest {
    static final String MAC = "00:1A:79:00:00:01";

    /** The media player as the shadow sees it, plus the headers the stream is opened with. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        static String uri;
        static Map<String, String> headers;

        @Implementation
        protected void setDataSource(Context context, Uri u, Map<String, String> h) throws IOException {
            uri = u.toString();
            headers = h;
            super.setDataSource(context, u, h);
        }
    }

    ActivityController<ChannelsNewActivity3> screen;
    ChannelsNewActivity3 tv;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(600000, 0);
            }
        });
        Player.uri = null;
        StalkerThread.setAuth(null);
        Host.startPortal();
        Host.addPortal(MAC, "", "", false);
        HomeActivity home = Host.startHome();
        home.findViewById(R.id.tv_layout).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ChannelsNewActivity3.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(ChannelsNewActivity3.class, intent).setup();
        tv = screen.get();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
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
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Host.idleFor(100);
    }

    void waitLog(final String line) {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.portal.logs.contains(line);
            }
        });
        assertTrue(line, Host.portal.logs.contains(line));
        Host.idleFor(200);
    }

    @Test
    public void watchingAChannel() {
        ListView cats = tv.catsList, chans = tv.chanList;
        assertEquals("All", row(cats, 0, R.id.cat_name));
        assertEquals("Favourites", row(cats, 1, R.id.cat_name));
        assertEquals("Adult", row(cats, 5, R.id.cat_name));
        assertEquals(View.VISIBLE, cats.getAdapter().getView(5, null, cats).findViewById(R.id.movie_lock).getVisibility());
        assertEquals(View.GONE, cats.getAdapter().getView(2, null, cats).findViewById(R.id.movie_lock).getVisibility());
        assertEquals(12, chans.getAdapter().getCount());
        View first = chans.getAdapter().getView(0, null, chans);
        assertEquals("News One", text(first, R.id.chan_name));
        assertEquals("1", text(first, R.id.chan_number));
        assertEquals(View.VISIBLE, first.findViewById(R.id.timeshift_clock).getVisibility());

        chans.performItemClick(chans.getChildAt(0), 0, 0);
        waitLog(MAC + " play 101 1101");
        assertEquals(Host.base + "/alice/a11ce/101", Player.uri);
        assertEquals("Model: MAG250; Link: Ethernet", Player.headers.get("X-User-Agent"));
        assertEquals("News One", text(tv.getWindow().getDecorView(), R.id.viewing_channel_text));

        chans.performItemClick(chans.getChildAt(0), 0, 0);
        assertTrue(tv.isFullscreen);
        assertEquals(View.VISIBLE, tv.channelInfo.getVisibility());
        assertEquals("News One", tv.channelFullText.getText().toString());
        key(KeyEvent.KEYCODE_DPAD_UP);
        waitLog(MAC + " play 102 1102");
        assertEquals("World Report", tv.channelFullText.getText().toString());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("News One", tv.channelFullText.getText().toString());
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(2, tv.videoView.toggleAspectRatio());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(!tv.isFullscreen && !tv.isFinishing());
        assertEquals(View.GONE, tv.channelInfo.getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(tv.isFinishing());
        screen.pause();
        waitLog(MAC + " stop");
    }
}
