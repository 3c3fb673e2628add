/*
 * Builds the detail screen from the VodChannel that selected() returns, fills the poster and text
 * fields, and starts playback when Play is pressed. play() gets a temporary stream link from the
 * portal on a worker thread, renewing the session first when needed. It then returns to the UI
 * thread to either show an error dialog or hand the link to openPlayer. openPlayer chooses between
 * the built-in PlayerActivity and an external video app, going by the "tvplayeris" preference that
 * SettingActivity writes. Subclasses reuse play() and the grid field to add episode lists.
 */
package com.cyritor.nuvitv;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyritor.nuvitv.Models.VodChannel;
import com.squareup.picasso.Picasso;

/**
 * Details of the movie selected in MoviesBoxActivity, with Play. The drama, viva-drama and series
 * detail screens extend it with the episode grid.
 */
public class MoviesSingleActivity extends Activity {

    static final String TAG = "MoviesSingleActivity";
    /**
     * Set once in onCreate from selected(). Subclasses read it after super.onCreate returns.
     */
    VodChannel vod;
    Button play;
    GridView grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_movie_detail);
        HomeActivity.hideActionBar(this);
        vod = selected();
        // A failed image load is only logged, so the text fields are still filled.
        try {
            Picasso.with(this).load(vod.logoUrl()).placeholder(R.drawable.placeholderblue1)
                    .into((ImageView) findViewById(R.id.detail_poster));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.detail_name)).setText(vod.channelName());
        ((TextView) findViewById(R.id.detail_year)).setText(vod.getYear());
        ((TextView) findViewById(R.id.detail_length)).setText(vod.getTime());
        ((TextView) findViewById(R.id.detail_rating)).setText("Rating: " + vod.getRatingImdb());
        ((TextView) findViewById(R.id.detail_director)).setText("Director: " + vod.getDirector());
        ((TextView) findViewById(R.id.detail_actors)).setText("Actors: " + vod.getActors());
        ((TextView) findViewById(R.id.detail_description)).setText(vod.channelDescription());
        // The grid keeps the visibility the layout gives it; the episode subclasses show it and
        // hide Play.
        grid = (GridView) findViewById(R.id.detail_grid);
        play = (Button) findViewById(R.id.detail_play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag tells MoviesBoxActivity that this playback is the whole item,
                // not an episode.
                MoviesBoxActivity.ifChildEpisode = false;
                play(vod);
            }
        });
        play.requestFocus();
    }

    /**
     * Overridable, so a subclass can take its item from elsewhere; here it is the one
     * ChannelManager holds.
     */
    protected VodChannel selected() {
        return ChannelManager.getVodChannel();
    }

    /**
     * Resolves the play link on a worker thread as MoviesBoxActivity's AsyncTuneRunnable does: a
     * handshake when there is no token, and one fresh token after a 403.
     */
    void play(final VodChannel channel) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays empty if the loop breaks before a link is requested. The UI step then
                // falls back to the item's own cmd.
                String streamUrl = "";
                int tries = 0;
                boolean retry = false;
                do {
                    // A new bearer token and profile fetch happen when no token exists yet or when
                    // the previous pass ended in a 403.
                    if (retry || StalkerThread.getAuth() == null) {
                        String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                        StalkerThread.setAuth(auth);
                        int loginResult = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, MoviesSingleActivity.this);
                        // A result of 2 with stored credentials leads to doAuth, and the second
                        // profile fetch must then return 0; otherwise the loop ends without a
                        // link. Any other nonzero result also ends the loop.
                        if (loginResult == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                            if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                    StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword()))
                                break;
                            if (StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, MoviesSingleActivity.this) != 0)
                                break;
                        } else if (loginResult != 0) {
                            break;
                        }
                    }
                    // When cmd is a full http, https, rtmp or rtsp address, the link is requested
                    // by a media path built from the id, so id 42 becomes /media/42.mpg. Any other
                    // cmd is passed as it stands.
                    String cmd = "/media/" + channel.channelNumber() + ".mpg";
                    if (!(channel.streamUrl().startsWith("http://") || channel.streamUrl().startsWith("https://")
                            || channel.streamUrl().startsWith("rtmp://") || channel.streamUrl().startsWith("rtsp://")))
                        cmd = channel.streamUrl();
                    streamUrl = StalkerProtocol.createVodTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(),
                            StalkerThread.getAuth(), cmd, channel.getSelectedSerie(), "");
                    // There are at most two passes. A 403 on the first sets tries to 1 and retries
                    // with a fresh token; a 403 on the second sets tries to 2 and stops.
                    retry = StalkerProtocol.getLastError() == 403 && ++tries < 2;
                } while (retry);
                final String url = streamUrl;
                // The error is read once here, on the worker thread, so the UI step sees the
                // result of the last protocol call made in the loop.
                final int error = StalkerProtocol.getLastError();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any nonzero error shows the dialog. Otherwise a null or empty link is
                        // replaced by the item's own cmd.
                        if (error != 0)
                            showPlayError();
                        else
                            openPlayer(channel, url == null || url.isEmpty() ? channel.streamUrl() : url);
                    }
                });
            }
        }).start();
    }

    void openPlayer(VodChannel channel, String url) {
        Log.d(TAG, "openPlayer: " + url);
        // The default "vlcp" keeps the built-in player. Any other stored value sends the link to
        // an external app through ACTION_VIEW, and a toast appears if no app accepts it.
        if (!getSharedPreferences("Preferences", MODE_PRIVATE).getString("tvplayeris", "vlcp").equals("vlcp")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/*");
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Cannot Play at this time. please try later.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The time field is read as whole minutes: " 95 " is trimmed and gives 95, while "1h 35m"
        // fails to parse and leaves 0.
        int minutes = 0;
        try {
            minutes = Integer.parseInt(channel.getTime().trim());
        } catch (Exception e) {
            Log.d(TAG, "openPlayer: no length in " + channel.getTime());
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("description", channel.getActors());
        intent.putExtra("logo", channel.logoUrl());
        intent.putExtra("name", channel.channelName());
        intent.putExtra("duration", minutes);
        startActivity(intent);
    }

    /**
     * Called on the UI thread from play(); OK only closes the dialog.
     */
    void showPlayError() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Cannot Play at this time. please try later.");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
}
