/*
 * Runs a live TV screen backed by a portal reached through StalkerProtocol. The screen has a
 * category list, a paged channel list, a preview video window that can go fullscreen, and a short
 * EPG panel. Channel pages come from DownloadMovieList tasks that downloadMovieList queues and
 * runs one at a time; onMovieListDownloaded pops the finished request and starts the next, and
 * MovieAdapter queues missing pages as blank rows are drawn. playChannel either plays a channel's
 * URL at once or resolves a temporary link on a worker thread that returns through asyncTune on
 * the UI thread. Shared state lives in the static ChannelManager lists and the StalkerThread auth
 * token, and Handler runnables drive stall recovery, the progress bars and the overlay timeouts.
 */
package com.cyritor.nuvitv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyritor.nuvitv.Adapters.ChannelCustomArrayAdapter4;
import com.cyritor.nuvitv.Adapters.CustomeFavoriteAdapter;
import com.cyritor.nuvitv.Config.Constants;
import com.cyritor.nuvitv.Database.FavouriteDB;
import com.cyritor.nuvitv.Models.Category;
import com.cyritor.nuvitv.Models.Channel;
import com.cyritor.nuvitv.Models.ChannelEPG;
import com.cyritor.nuvitv.Utils.Utilities;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class ChannelsNewActivity3 extends Activity {

    final String TAG = "StalkerProtocol";
    static boolean isConnecting = false;
    static boolean isConnectRead = false;
    /**
     * Set by enterFullscreen and cleared by exitFullscreen. It decides whether D-pad up/down
     * switch channels, whether Back leaves fullscreen instead of finishing, and whether a list
     * click leaves fullscreen instead of playing.
     */
    protected boolean isFullscreen = false;
    IjkVideoView videoView;

    RelativeLayout mainBackLayout;
    ImageView sampleImg;
    ListView catsList;
    ListView chanList;
    ListView shortEPG;
    TextView currentChannelText;
    TextView currentChannelProgram;
    TextView currentChannelDesc;
    LinearLayout channelInfo;
    ImageView channelFullLogo;
    TextView channelFullText;
    TextView channelFullProgram;
    TextView channelFullNumber;
    ImageView timeShiftLogo;
    TextView channelResolutionTv;
    String videoResolutionIs;
    TextView channelsCountTv;
    int totalCategoryItems = 0;
    static ChannelsNewActivity3 currentInstance = null;
    static java.lang.Object padLock = new java.lang.Object();
    Channel selectedChannel;
    /**
     * Assigned only after the stream URI has been handed to the video view, so while a temporary
     * link is being resolved it still names the previous channel. replayRunnable, the guide return
     * and the EPG callbacks all act on this channel.
     */
    Channel playingChannel;
    /**
     * Position of the last clicked or stepped-to channel within the list now shown, either
     * favourites or the current category. playNextChannel and playPrevChannel step from it, and
     * exitFullscreen uses it to restore the list selection.
     */
    int playingChannelIndex = -1;
    int clickedChannelIndex = 0;
    /**
     * Used only to schedule replayRunnable. The replay is posted 20 s after buffering starts, 4 s
     * after an error, and 200 ms after an error-free completion. It is withdrawn when rendering
     * starts, when buffering ends, or when a new channel is tuned.
     */
    Handler reconnectHandler = new Handler();
    Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(playingChannel);
        }
    };
    /**
     * False until catsList reports its first selection. That first event only flips the flag, so
     * the initial row selection does not open a category through catInfoTimer.
     */
    boolean execOncePlease;
    boolean destroying = false;
    /**
     * Read by exitFullscreen: while false, leaving fullscreen moves the list selection back to the
     * playing channel. Every exit resets it to false.
     */
    private boolean goTofullScreenByKeyPad = false;
    String selectedChannelName = ""; //for adding and removing a channel to favorite.
    String selectedChannelNumber; //for adding and removing a channel to favorite.
    boolean onLongClick = false; //for adding or removing a channel to favorite.
    boolean favoriteClicked = false; // we want to know, if we are displaying favorite channels or a particular category.
    /**
     * Counters for the retry loops in AsyncTuneRunnable and DownloadMovieList. They are fields, so
     * each loop resets its counter to 1 before it starts.
     */
    int urlRetry = 1, channelsRetry = 1, channelsRetry1 = 1;
    private Handler mHandler = new Handler();
    /**
     * Static screen size. onCreate snaps it to 1920/1280 and 1080/720 where close, and
     * getScreenWidth/getScreenHeight return it; both stay 0 until an onCreate has run.
     */
    static int displayWidth = 0, displayHeight = 0;
    private Utilities utils;
    private SeekBar progressBar, progressBar2;
    SimpleDateFormat timeDateFormatHour;
    /**
     * Favourite channels shown while favoriteClicked is true. getAllFavChannelsTask replaces this
     * reference with the server's list instead of filling it, so the click, selection and stepping
     * code read whatever vector was stored last.
     */
    Vector<Channel> curFavChannels = new Vector<Channel>();
    CustomeFavoriteAdapter customeFavoriteAdapter;
    /**
     * Static, so one favourites store is shared by every instance and is created on the first
     * onCreate only. Its keys are Constants.connectedServerName followed by the channel id.
     */
    static FavouriteDB fav;
    /**
     * One-based position of the selected row, shown as the left side of the "n / total" counter.
     */
    int selChannelPos = 0;
    int lastIdx;
    Category lastCat;
    boolean sizeKnown;
    int videoHeight;
    int videoWidth;
    String searchedMovie = null;
    String abcMovie = null;
    Category movieSearchList = new Category();

    /**
     * Worker for channels that use temporary links. It re-authenticates when there is no token or
     * after a 403, asks the portal for a playable URL, and hands the result to asyncTune on the UI
     * thread. asyncTune ignores the result if the user has since picked another channel.
     */
    class AsyncTuneRunnable implements Runnable {
        ChannelsNewActivity3 context;
        String cmd;
        String streamUrl;
        Channel ch;

        public AsyncTuneRunnable(ChannelsNewActivity3 context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        public void run() {
            streamUrl = "";
            // A 403 gets exactly one more round. On the first pass forbiddenCounter becomes 1,
            // which is below 2, so retry is set; on the second pass it becomes 2 and the loop
            // ends.
            int retry = 0, forbiddenCounter = 0;
            do {
                // Re-authentication: fetch a bearer token, store it, then load the profile. A
                // result of 2 with stored credentials triggers doAuth and a second profile load.
                // Any failing step breaks out with streamUrl still empty, but asyncTune is still
                // posted and then checks the portal's last error.
                if (retry != 0 || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (res == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        if (StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(),
                                StalkerThread.getActiveServer().getPassword())) {
                            res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                            if (res != 0)
                                break;
                        } else
                            break;
                    } else {
                        if (res != 0)
                            break;
                    }
                }
                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);

                // While the URL is empty, createTmpUrl is called at most twice more. Trace:
                // urlRetry 1 makes the second call and becomes 2; the third call is followed by
                // the urlRetry > 1 check, which exits.
                urlRetry = 1;
                while (streamUrl.isEmpty()) {
                    streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                    if (urlRetry > 1)
                        break;
                    urlRetry++;
                }

                if (StalkerProtocol.getLastError() == 403 && ++forbiddenCounter < 2)
                    retry = 1;
                else
                    retry = 0;
            } while (retry != 0);
            // asyncTune touches the video view and text views, so it has to run on the UI thread
            // rather than on this worker.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    context.asyncTune(ch, streamUrl);
                }
            });
        }
    }

    /**
     * Fetches the short EPG for a channel the user is browsing and caches it on ch.epg, so
     * reselecting within five minutes needs no request. It then fills the EPG list through
     * updateShortEPG. A null result returns quietly and leaves the list showing whatever was there
     * before.
     */
    class FetchShortEpgRunnable implements Runnable {
        ChannelsNewActivity3 context;
        String cmd;
        Channel ch;
        ChannelEPG epg;

        public FetchShortEpgRunnable(ChannelsNewActivity3 context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        public void run() {
            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
            if (epg == null)
                return;
            ch.epg = epg;
            context.runOnUiThread(new Runnable() {
                public void run() {
                    String program = updateShortEPG(epg);
                    // The comparison is by reference, so the fullscreen banner changes only when
                    // this exact Channel object is still the one playing.
                    if (ch == playingChannel && program != null) {
                        channelFullProgram.setText(program);
                    }
                }
            });
        }
    }

    /**
     * Same fetch as FetchShortEpgRunnable but for the channel being played. updateShortEPG2 also
     * fills the preview program and description and refreshes the progress bars, and the block
     * below repeats the program text only while ch is still playing.
     */
    class FetchShortEpgRunnable2 implements Runnable {
        ChannelsNewActivity3 context;
        String cmd;
        Channel ch;
        ChannelEPG epg;

        public FetchShortEpgRunnable2(ChannelsNewActivity3 context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        public void run() {
            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
            if (epg == null)
                return;
            ch.epg = epg;
            context.runOnUiThread(new Runnable() {
                public void run() {
                    String program = updateShortEPG2(epg);
                    if (ch == playingChannel && program != null) {
                        currentChannelProgram.setText(program);
                        channelFullProgram.setText(program);
                    }
                }
            });
        }
    }

    /**
     * One queued page request for downloadMovieList. Equality compares category ids
     * case-insensitively plus start and end. Two items with a null category are equal, so the
     * initial genre load is queued once however often it is requested.
     */
    class DownloadItem {
        public int start;
        public int end;
        public Category cat;

        public DownloadItem(Category cat, int start, int end) {
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadItem) {
                DownloadItem i = (DownloadItem) o;
                if (i.cat == null && this.cat == null)
                    return true;
                if (i.cat == null || this.cat == null)
                    return false;
                if (i.cat.getId().equalsIgnoreCase(this.cat.getId()) && i.start == this.start && i.end == this.end)
                    return true;
                else
                    return false;
            }
            return false;
        }
    }

    /**
     * Request queue. The head stays in the list while its task runs and is removed by
     * onMovieListDownloaded, so a duplicate of the running request is also rejected.
     */
    List<DownloadItem> downloads = new ArrayList<DownloadItem>();
    /**
     * True while a DownloadMovieList task runs. dequeueDownload starts nothing while it is set;
     * onMovieListDownloaded clears it.
     */
    boolean gettingMovieList = false;
    DownloadMovieList currentDownloadTask = null;
    Thread currentDownloadThread = null;
    /**
     * Mirrors the adapter's category through MovieAdapter.setCategory. playNextChannel reads its
     * total and page size to decide when to prefetch.
     */
    Category currentCategory = null;
    MovieAdapter adapter;

    /**
     * Background page loader. With a category it fetches pages start to end of that category. With
     * a null category it loads the genres, publishes progress so the category list appears, and
     * then fetches the first page of the first category. onPostExecute passes control to
     * onMovieListDownloaded, which advances the queue.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {
        boolean canceled = false;
        ChannelsNewActivity3 context;
        int start;
        int end;
        Category cat;

        /**
         * Only sets a flag that the do-while condition checks, so a request already in flight is
         * not interrupted. This is separate from AsyncTask.cancel, which onDestroy uses.
         */
        public void Cancel() {
            canceled = true;
        }

        public DownloadMovieList(ChannelsNewActivity3 context, Category cat, int start, int end) {
            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
        }

        @Override
        protected String doInBackground(String... params) {
            context.gettingMovieList = true;
            int retry = 0, forbiddenCounter = 0;
            do {
                // Every auth failure returns null. onPostExecute still runs, so the queue advances
                // and onMovieListDownloaded can show the error dialog based on the portal's last
                // error.
                if (retry != 0 || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (res == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(),
                                StalkerThread.getActiveServer().getPassword()))
                            return null;
                        if (StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context) != 0)
                            return null;
                    } else if (res != 0) {
                        return null;
                    }
                }
                // In this branch retry stays 0, so the do-while makes one pass. An empty page is
                // retried up to four more times: channelsRetry1 goes 1, 2, 3, 4, and the check
                // after the fifth call exits.
                if (cat != null) {
                    Vector<Channel> channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(),
                            StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                    channelsRetry1 = 1;
                    while (channels.isEmpty()) {
                        channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(),
                                StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                        if (channelsRetry1 > 3)
                            break;
                        channelsRetry1++;
                    }
                    try {
                        // getTotalItems feeds the "n / total" counter and MovieAdapter.getCount.
                        // Any exception here is only logged.
                        totalCategoryItems = cat.getTotalItems();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only a category titled ALL writes into ChannelManager's global list. This is
                    // the list that MovieAdapter reads for id "*" and that the click handlers read
                    // for the ALL title. Other categories are read back through cat.getChannels().
                    if (cat.getTitle().equalsIgnoreCase("ALL")) {
                        ChannelManager.updateChannelList(channels);
                    }
                } else {
                    // no category yet: load the genres first, then the first page of the first category
                    Vector<Category> genres = StalkerProtocol.getGenres(StalkerThread.getMac(), StalkerThread.getHost(),
                            StalkerThread.getAuth());
                    // A 403 while loading genres allows up to three passes: forbiddenCounter 1 and
                    // 2 set retry, 3 does not. The loop repeats only when the genre list came back
                    // empty, because a non-empty list returns below.
                    if (StalkerProtocol.getLastError() == 403 && ++forbiddenCounter < 3)
                        retry = 1;
                    else
                        retry = 0;
                    if (!genres.isEmpty()) {
                        // The categories must be stored before publishProgress, because
                        // onProgressUpdate builds the category list from ChannelManager on the UI
                        // thread.
                        ChannelManager.updateCategories(genres, ChannelsNewActivity3.this);
                        publishProgress(params);
                        // The first page of the first category is loaded with the same
                        // five-attempt retry as the category branch. The result goes into the
                        // global list whatever that category's title is.
                        Vector<Channel> channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(),
                                StalkerThread.getHost(), StalkerThread.getAuth(),
                                ChannelManager.getCategories().get(0), start, end);
                        channelsRetry = 1;
                        while (channels.isEmpty()) {
                            channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(),
                                    StalkerThread.getHost(), StalkerThread.getAuth(),
                                    ChannelManager.getCategories().get(0), start, end);
                            if (channelsRetry > 3)
                                break;
                            channelsRetry++;
                        }
                        ChannelManager.updateChannelList(channels);
                        try {
                            totalCategoryItems = ChannelManager.getCategories().get(0).getTotalItems();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }
            } while (retry != 0 && !canceled);
            return null;
        }

        @Override
        protected final void onProgressUpdate(String... values) {
            // For the initial genre load cat is null, and onMoviesListUpdate falls back to the
            // first category.
            onMoviesListUpdate(cat);
        }

        @Override
        protected final void onPostExecute(String result) {
            context.onMovieListDownloaded(cat);
        }
    }

    /**
     * List adapter over one category. getCount returns the server-reported total rather than the
     * number loaded, so rows of pages not yet fetched are drawn blank and queue their page.
     * Category id "*" reads ChannelManager's global list; any other reads cat.getChannels().
     * Example: with 14 items per page, position 30 gives page 30 / 14 = 2 and
     * downloadMovieList(cat, 2, 3).
     */
    class MovieAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        Category cat;
        int lastId = -1;

        public MovieAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Also updates the activity's currentCategory, so playNextChannel pages the same category
         * the list shows.
         */
        public void setCategory(Category c) {
            cat = c;
            ChannelsNewActivity3.this.currentCategory = c;
        }

        public Category getCategory() {
            return cat;
        }

        /**
         * Last position asked for through getItemId. On versions before KitKat,
         * onMovieListDownloaded resets the adapter and restores this selection.
         */
        public int getLastId() {
            return lastId;
        }

        @Override
        public int getCount() {
            // The ListView is sized to the full total, including rows whose page has not arrived.
            return cat.getTotalItems();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for negative positions, and for unloaded rows after their page has been
            // queued.
            if (position < 0)
                return null;
            if (cat.getId().equalsIgnoreCase("*")) {
                if (position >= ChannelManager.getChannelList().size() && position < cat.getTotalItems()) {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    return null;
                }
                return ChannelManager.getChannelList().get(position);
            } else {
                if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    return null;
                }

                return cat.getChannels().get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Records the position. Before KitKat it also calls getItem, so asking for an id is
            // enough to queue a missing page.
            lastId = position;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getItem(lastId);
            }
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. The number view is hidden first and shown again only for a channel
            // that has a number, so a recycled row never keeps the previous channel's number.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.text_item5, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.chan_name);

            TextView chnumberView = (TextView) convertView.findViewById(R.id.chan_number);
            chnumberView.setVisibility(View.GONE);
            ImageView logoView = (ImageView) convertView.findViewById(R.id.chan_logo);
            ImageView clockView = (ImageView) convertView.findViewById(R.id.timeshift_clock);
            ImageView lockView = (ImageView) convertView.findViewById(R.id.movie_lock);
            // Id "*" rows come from the global list. An unloaded row gets an empty name while its
            // page is queued.
            if (cat.getId().equalsIgnoreCase("*")) {
                if (position >= ChannelManager.getChannelList().size() && position < cat.getTotalItems()) {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    textView.setText("");
                } else {
                    Channel ch = ChannelManager.getChannelList().get(position);
                    textView.setText(ch.channelName());
                    if (ch.channelNumber() != null && !(ch.channelNumber().isEmpty())) {

                        chnumberView.setVisibility(View.VISIBLE);
                        chnumberView.setText("" + ch.channelNumber());
                    }
                    // An archive value of "0" hides the timeshift clock; any other value shows it.
                    if (ch.getArchive().equals("0")) {
                        clockView.setVisibility(View.GONE);
                    } else {
                        clockView.setVisibility(View.VISIBLE);
                    }
                    // An empty logo URL loads the placeholder image. Picasso errors are logged and
                    // the row is still returned.
                    try {
                        if (ch.logoUrl().isEmpty()) {
                            Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2).into(logoView);
                        } else {
                            Picasso.with(ChannelsNewActivity3.this).load(ch.logoUrl()).
                                    placeholder(R.drawable.placefinal2).into(logoView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (ch.isCensored()) {
                        lockView.setVisibility(View.VISIBLE);
                    } else {
                        lockView.setVisibility(View.GONE);
                    }
                }
            } else {
                // Same as the "*" branch, but rows come from the category's own channel list.
                if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    textView.setText("");
                } else {

                    Channel ch = cat.getChannels().get(position);
                    textView.setText(ch.channelName());
                    if (ch.channelNumber() != null && !(ch.channelNumber().isEmpty())) {

                        chnumberView.setVisibility(View.VISIBLE);
                        chnumberView.setText("" + ch.channelNumber());
                    }
                    if (ch.getArchive().equals("0")) {
                        clockView.setVisibility(View.GONE);
                    } else {
                        clockView.setVisibility(View.VISIBLE);
                    }
                    try {
                        if (ch.logoUrl().isEmpty()) {
                            Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2).into(logoView);
                        } else {
                            Picasso.with(ChannelsNewActivity3.this).load(ch.logoUrl()).
                                    placeholder(R.drawable.placefinal2).into(logoView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (ch.isCensored()) {
                        lockView.setVisibility(View.VISIBLE);
                    } else {
                        lockView.setVisibility(View.GONE);
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Intent extra key under which selectedChannel is passed to TvGuideActivity.
     */
    static final String CURRENT_CHANNEL = "currentChannelObj";

    /**
     * True until the first onMoviesListUpdate builds the category list. After that, updates only
     * refresh the channel list.
     */
    boolean catsListEmpty = true;

    /**
     * Kept so a second error cannot stack another dialog while one is already showing.
     */
    AlertDialog errorDialog = null;
    /**
     * Shared by updateShortEPG and updateShortEPG2, so browsing and playing overwrite each other's
     * list contents.
     */
    ArrayAdapter<String> epgAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(com.cyritor.nuvitv.R.layout.activity_channels_new3);
        try {
            mainBackLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // Glide loads the background drawable asynchronously. A solid colour is shown while it
            // loads or if it fails.
            Glide.with(this).load(R.drawable.test1).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBackLayout.setBackground(resource);

                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    mainBackLayout.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity3.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    mainBackLayout.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity3.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } catch (Exception e) {
            // If setup throws, the solid colour is applied here instead.
            mainBackLayout.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity3.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        HomeActivity.hideActionBar(this);
        execOncePlease = false;
        goTofullScreenByKeyPad = false;

        clickedChannelIndex = 0;

        // Because fav is static, later instances reuse the first one's database helper.
        if (fav == null)
            fav = new FavouriteDB(this);

        favoriteClicked = false;

        // The density is only logged here. enterFullscreen and exitFullscreen read their own
        // metrics.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "metrics density: " + metrics.density);
        //Find screen resolution
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Reported heights are snapped, for example 1200 to 1080 and 700 to 720. Heights outside
        // both ranges are kept as reported.
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " + displayHeight);
        if (displayHeight > 1000 && displayHeight < 1400) {
            displayHeight = 1080;
        } else if (displayHeight > 650 && displayHeight < 800) {
            displayHeight = 720;
        }
        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);
        // Widths are snapped the same way, for example 1900 to 1920 and 1300 to 1280.
        if (displayWidth > 1850 && displayWidth < 2000) {
            displayWidth = 1920;
        } else if (displayWidth > 1200 && displayWidth < 1350) {
            displayWidth = 1280;
        }
        //Display resolution finally found
        new Handler().postDelayed(timerNumber, 1000);
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar2 = (SeekBar) findViewById(R.id.progressBar2);
        progressBar2.setProgress(0);
        progressBar2.setMax(100);
        utils = new Utilities();
        timeDateFormatHour = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
        videoView = (IjkVideoView) this.findViewById(R.id.video_window);
        sampleImg = (ImageView) findViewById(R.id.sample_img);
        catsList = (ListView) this.findViewById(R.id.cat_list);
        chanList = (ListView) this.findViewById(R.id.chan_list);
        shortEPG = (ListView) this.findViewById(R.id.short_epg);
        // D-pad right in the category list moves focus to the first channel row. Returning false
        // lets the list still handle the key.
        catsList.setOnKeyListener(new AdapterView.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        chanList.setSelection(0);
                        chanList.requestFocus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
        // D-pad right on a channel stops playback and opens the guide for the selected channel
        // with request code 7. onActivityResult replays playingChannel 2 s after the guide
        // returns.
        chanList.setOnKeyListener(new AdapterView.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        if (selectedChannel != null) {
                            videoView.stopPlayback();
                            Intent guideIntent = new Intent(ChannelsNewActivity3.this, TvGuideActivity.class);
                            guideIntent.putExtra(CURRENT_CHANNEL, selectedChannel);
                            startActivityForResult(guideIntent, 7);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
        //add epg adapter
        epgAdapter = new ArrayAdapter<String>(ChannelsNewActivity3.this, R.layout.text_item1);
        // The EPG list is not focusable, so D-pad navigation moves between the category and
        // channel lists only.
        shortEPG.setAdapter(epgAdapter);
        shortEPG.setFocusable(false);
        currentChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        currentChannelProgram = (TextView) findViewById(R.id.viewing_channel_program);
        currentChannelDesc = (TextView) findViewById(R.id.viewing_channel_desc);

        channelInfo = (LinearLayout) findViewById(R.id.channel_info_layout);
        channelFullLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullText = (TextView) findViewById(R.id.channel_full_name);
        channelFullProgram = (TextView) findViewById(R.id.channel_full_program);
        channelFullNumber = (TextView) findViewById(R.id.channel_full_number);
        timeShiftLogo = (ImageView) findViewById(R.id.timeshift_logo);
        channelResolutionTv = (TextView) findViewById(R.id.channel_resolution);
        channelsCountTv = (TextView) findViewById(R.id.channels_count);
        // In preview mode the video view must not take focus, or D-pad keys would leave the lists.
        // enterFullscreen makes it focusable.
        videoView.clearFocus();
        videoView.setFocusable(false);
        // When a stream is prepared, the resolution is shown as "width * height" and an info
        // listener is installed on that player.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            public void onPrepared(IMediaPlayer mp) {
                try {
                    if (channelResolutionTv != null) {
                        videoResolutionIs = mp.getVideoWidth() + " * " + mp.getVideoHeight();
                        channelResolutionTv.setText(videoResolutionIs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

                    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                        switch (what) {
                            // The start of video or audio rendering, and the buffering end, cancel any
                            // pending replay. The buffering start schedules one for 20 seconds later,
                            // so a stall longer than that restarts the channel.
                            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                                ChannelsNewActivity3.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ChannelsNewActivity3.this.reconnectHandler.removeCallbacks(replayRunnable);
                                    }
                                });
                                break;
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                                ChannelsNewActivity3.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ChannelsNewActivity3.this.reconnectHandler.postDelayed(replayRunnable, 20000);
                                    }
                                });
                                break;
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                                ChannelsNewActivity3.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ChannelsNewActivity3.this.reconnectHandler.removeCallbacks(replayRunnable);
                                    }
                                });
                                break;
                            default:
                                break;

                        }
                        Log.d("CHANNEL", "\n\n========= onInfo what=" + what + " extra=" + extra);
                        // Returning false leaves the info events unconsumed.
                        return false;
                    }
                });
            }
        });
        // Marks the error so the completion callback does not add its own 200 ms replay; this
        // handler schedules one 4 s later instead. A hidden channel banner is shown for 2 s, and
        // the system bars are hidden again after 3 s.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                isErrorOccured = true;
                reconnectHandler.postDelayed(replayRunnable, 4000);
                if (channelInfo.getVisibility() == View.GONE) {
                    channelInfo.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            channelInfo.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
                Log.d("CHANNEL", "\n\n========= onError what=" + what + " extra=" + extra);
                ChannelsNewActivity3.this.runOnUiThread(new Runnable() {
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HomeActivity.hideActionBar(ChannelsNewActivity3.this);
                            }
                        }, 3000);
                    }
                });

                return false;
            }
        });
        // A stream that ends without an error is replayed after 200 ms.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(IMediaPlayer mp) {

                Log.d("CHANNEL", "\n\n========= onCompletion " + isErrorOccured);
                if (isErrorOccured == false)
                    reconnectHandler.postDelayed(replayRunnable, 200);

            }
        });
        // Clears the static channel, category and censor state, so every run of this activity
        // starts from an empty load.
        ChannelManager.channelList.clear();
        ChannelManager.categories.clear();
        Category.clear();
        Channel.clear();
        ChannelManager.censoredMap.clear();
        // Category selection is debounced. Each move records the index and time, and starts
        // catInfoTimer if the preview image is hidden. The category opens only once the selection
        // has rested for 500 ms.
        catsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                try {
                    if (execOncePlease == true) {
                        indexIs = position;
                        if (sampleImg.getVisibility() == View.VISIBLE) {
                            lastCatShowing = SystemClock.uptimeMillis();
                        } else {
                            dismissCatInfoLayout = false;
                            new Handler().postDelayed(catInfoTimer, 100);
                            lastCatShowing = SystemClock.uptimeMillis();
                            sampleImg.setVisibility(View.VISIBLE);
                        }
                    }
                    execOncePlease = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // In fullscreen, any click just leaves fullscreen. The long-click listener returns false,
        // so a click follows every long press; onLongClick stays set while the favourites dialog
        // is open and blocks that click.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    if (isFullscreen) {
                        exitFullscreen();
                    } else {
                        if (onLongClick == true) {
                            return;
                        }
                        if (favoriteClicked) {
                            Channel ch = curFavChannels.get(position);
                            playingChannelIndex = position;
                            // A click on the channel already playing counts as a match when the
                            // numbers are equal and the playing name contains the clicked name, or
                            // when the names are equal ignoring case. A match goes fullscreen if
                            // playing, or resumes if not.
                            if (ch != null && playingChannel != null) {
                                //check if we re-click in viemode, then jump to fullscreen
                                if ((playingChannel.channelNumber() != null &&
                                        playingChannel.channelNumber().equalsIgnoreCase(ch.channelNumber()) &&
                                        playingChannel.channelName().toLowerCase().contains(ch.channelName().toLowerCase())) ||
                                        playingChannel.channelName().equalsIgnoreCase(ch.channelName())) {
                                    if (videoView.isPlaying())
                                        enterFullscreen();
                                    else
                                        videoView.start();
                                    return;
                                }
                            }
                            playChannel(ch);
                        } else {
                            // A category titled ALL reads the global list; other categories read
                            // their own channels.
                            Category curCat = adapter.getCategory();
                            Channel ch = null;
                            if (curCat.getTitle().equalsIgnoreCase("ALL")) {
                                ch = ChannelManager.getChannelList().get(position);
                            } else {
                                ch = curCat.getChannels().get(position);
                            }
                            // The index is stored before the lock check, so it also changes when
                            // the PIN dialog is then cancelled.
                            playingChannelIndex = position;
                            if (ch != null && playingChannel != null) {
                                //check if we re-click in viemode, then jump to fullscreen
                                if ((playingChannel.channelNumber() != null &&
                                        playingChannel.channelNumber().equalsIgnoreCase(ch.channelNumber()) &&
                                        playingChannel.channelName().toLowerCase().contains(ch.channelName().toLowerCase())) ||
                                        playingChannel.channelName().equalsIgnoreCase(ch.channelName())) {
                                    if (videoView.isPlaying())
                                        enterFullscreen();
                                    else
                                        videoView.start();
                                    return;
                                }
                            }
                            // A locked channel listed in an open category asks for the parental PIN.
                            if (ch != null && ch.isCensored() && curCat.getCensored() == 0) {
                                showLockDialog(ch);
                                return;
                            }
                            playChannel(ch);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFullscreen == false) {
                    enterFullscreen();
                } else
                    exitFullscreen();

            }
        });

        // A long press offers to add the channel to favourites, or to remove it when the
        // favourites list is shown. Returning false lets the click listener run too, which
        // onLongClick then blocks.
        chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onLongClick = true;
                Channel ch = null;
                if (favoriteClicked) {
                    ch = curFavChannels.get(position);
                } else {
                    Category curCat = adapter.getCategory();
                    // A blank row whose page is still loading has no channel yet.
                    if (curCat.getTitle().equalsIgnoreCase("ALL")) {
                        if (position < ChannelManager.getChannelList().size())
                            ch = ChannelManager.getChannelList().get(position);
                    } else if (position < curCat.getChannels().size()) {
                        ch = curCat.getChannels().get(position);
                    }
                }
                // No dialog will clear the flag when there is no channel.
                if (ch == null)
                    onLongClick = false;
                if (ch != null) {
                    // Locked channels cannot become favourites, and the flag is cleared at once
                    // because no dialog follows.
                    if (ch.isCensored()) {
                        onLongClick = false;
                        Toast.makeText(ChannelsNewActivity3.this, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    selectedChannelName = ch.channelName();
                    // The channel id, not the displayed number, is the part of the favourites key
                    // that follows the server name.
                    selectedChannelNumber = String.valueOf(ch.channelId());

                    AlertDialog alertDialog = new AlertDialog.Builder(ChannelsNewActivity3.this, R.style.AlertDialogTheme).create();
                    if (ChannelsNewActivity3.this.favoriteClicked) {
                        alertDialog.setTitle("Remove Channel");
                        alertDialog.setMessage("Do you want to remove channel " + selectedChannelName + " from Favorite?");
                        alertDialog.setCancelable(false);
                        // Removing rebuilds this server's ids as a comma list. Entries starting
                        // with the server name keep the text after it. Example: server "S" with
                        // entries "S12", "S7", "T3" gives "12,7,", which is trimmed to "12,7". An
                        // empty result is sent as "", and the list is then reloaded.
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Remove", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fav.removeChannel(Constants.connectedServerName + selectedChannelNumber);
                                List<String> entries = fav.allChannels();
                                String favString = "";
                                for (String s : entries) {
                                    if (s.length() >= Constants.connectedServerName.length()) {
                                        String prefix = s.substring(0, Constants.connectedServerName.length());
                                        if (Constants.connectedServerName.equals(prefix)) {
                                            favString = favString + s.substring(Constants.connectedServerName.length()) + ",";
                                        }
                                    }
                                }
                                if (favString.isEmpty()) {
                                    // AsyncTask.execute runs tasks one after another on a shared
                                    // background thread on current Android versions, so the send
                                    // finishes before the favourites are fetched again.
                                    new sendFavChannelsInfoTask().execute("");
                                    new getAllFavChannelsTask().execute();
                                } else {
                                    new sendFavChannelsInfoTask().execute(favString.substring(0, favString.length() - 1));
                                    new getAllFavChannelsTask().execute();
                                }

                                onLongClick = false;
                                HomeActivity.hideActionBar(ChannelsNewActivity3.this);
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onLongClick = false;
                                HomeActivity.hideActionBar(ChannelsNewActivity3.this);
                            }
                        });
                        alertDialog.show();
                    } else {
                        alertDialog.setTitle("Add Channel");
                        alertDialog.setMessage("Do you want to add channel " + selectedChannelName + " to Favourite?");
                        alertDialog.setCancelable(false);
                        // The add path stores the key locally only when it is not already there.
                        // The comma list is then rebuilt the same way as for removal.
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                List<String> entries = fav.allChannels();
                                Boolean found = entries.contains(Constants.connectedServerName + selectedChannelNumber);
                                if (found) {
                                    Toast.makeText(getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG).show();
                                } else {
                                    fav.addChannel(Constants.connectedServerName + selectedChannelNumber);
                                    List<String> updatedEntries = fav.allChannels();
                                    String favString = "";
                                    for (String s : updatedEntries) {
                                        if (s.length() >= Constants.connectedServerName.length()) {
                                            String prefix = s.substring(0, Constants.connectedServerName.length());
                                            if (Constants.connectedServerName.equals(prefix)) {
                                                favString = favString + s.substring(Constants.connectedServerName.length()) + ",";
                                            }
                                        }
                                    }
                                    // The key added just above starts with the server name, so
                                    // favString holds at least one id and cutting the last comma
                                    // leaves the list.
                                    new sendFavChannelsInfoTask().execute(favString.substring(0, favString.length() - 1));
                                }
                                onLongClick = false;
                                HomeActivity.hideActionBar(ChannelsNewActivity3.this);
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onLongClick = false;
                                HomeActivity.hideActionBar(ChannelsNewActivity3.this);
                            }
                        });
                        alertDialog.show();
                    }
                }
                return false;
            }
        });
        // Tracks the highlighted channel for the guide and the counter, and shows its EPG. An EPG
        // cached less than 5 × 60 × 1000 = 300000 ms ago is shown directly; otherwise it is
        // fetched on a new thread. A row whose page is not loaded makes get throw; the catch
        // swallows it and the previous selection stays.
        chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, final View v, int pos, long id) {

                try {
                    Channel ch = null;
                    if (favoriteClicked) {
                        ch = curFavChannels.get(pos);
                    } else {
                        Category curCat = adapter.getCategory();
                        if (curCat.getTitle().equalsIgnoreCase("ALL")) {
                            ch = ChannelManager.getChannelList().get(pos);
                        } else {
                            ch = curCat.getChannels().get(pos);
                        }
                    }

                    selectedChannel = ch;
                    // Stored one-based, so the first row reads "1 / total".
                    selChannelPos = pos + 1;
                    if (ch.epg != null) {
                        if (System.currentTimeMillis() - ch.epg.getCreated().getTime() <= 5 * 60 * 1000) {
                            updateShortEPG(ch.epg);
                        } else
                            new Thread(new FetchShortEpgRunnable(ChannelsNewActivity3.this, ch.channelId() + "", ch)).start();
                    } else
                        new Thread(new FetchShortEpgRunnable(ChannelsNewActivity3.this, ch.channelId() + "", ch)).start();

                    try {
                        if (null != channelsCountTv) {
                            channelsCountTv.setText(selChannelPos + " / " + totalCategoryItems);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A null category makes the first download load the genres, then the first page of the
        // first category.
        downloadMovieList(null, 0, 1);
        destroying = false;

        // Whenever the navigation or status bar becomes visible, it is hidden again 2 s later.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Detect when the navigation bar or the status bar is shown
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HomeActivity.hideActionBar(ChannelsNewActivity3.this);
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * PIN dialog for a locked category. A matching PIN opens the category the same way
     * catInfoTimer opens an unlocked one. A wrong PIN shows a toast and keeps the dialog open.
     */
    public void showLockDialog(Category cat) {
        try {
            Dialog lockDialog = new Dialog(this);
            View view = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            EditText reqET = (EditText) view.findViewById(R.id.lock_et);
            Button okButton = (Button) view.findViewById(R.id.lock_ok_button);
            Button cancelButton = (Button) view.findViewById(R.id.lock_cancel_button);
            lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            lockDialog.setContentView(view);
            try {
                lockDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both checks test the same condition, an empty field. Empty input is rejected
                    // before any comparison.
                    if (reqET.getText().toString().equals("") || reqET.getText().toString().isEmpty()) {
                        Toast.makeText(ChannelsNewActivity3.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    } else {
                        // The entered text is compared with the parental password held by
                        // StalkerProtocol.
                        if (StalkerProtocol.getParentPassword().equals(reqET.getText().toString())) {
                            if (adapter == null) {
                                adapter = new MovieAdapter(ChannelsNewActivity3.this);
                            }
                            adapter.setCategory(cat);
                            // The first page is queued when less than one page is loaded. For id
                            // "*" that is measured on the global list. For other categories it
                            // also happens when the total is still 0.
                            if (cat.getId().equalsIgnoreCase("*")) {
                                if (ChannelManager.getChannelList().size() < cat.getMaxPageItems()) {
                                    downloadMovieList(cat, 0, 1);
                                }
                            } else if (cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems()) {
                                downloadMovieList(cat, 0, 1);
                            }
                            adapter.notifyDataSetChanged();
                            chanList.setAdapter(adapter);
                            // The counter restarts at "1 / total" for the newly opened category.
                            if (null != channelsCountTv && null != cat) {
                                totalCategoryItems = cat.getTotalItems();
                                channelsCountTv.setText("1" + " / " + totalCategoryItems);
                            }
                            if (lockDialog.isShowing()) {
                                lockDialog.dismiss();
                            }
                        } else {
                            Toast.makeText(ChannelsNewActivity3.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (lockDialog.isShowing()) {
                        lockDialog.dismiss();
                    }
                }
            });
            lockDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the parental PIN before playing a locked channel of an open category.
     */
    public void showLockDialog(final Channel ch) {
        final Dialog lockDialog = new Dialog(this);
        View view = getLayoutInflater().inflate(R.layout.lock_dialog, null);
        final EditText reqET = (EditText) view.findViewById(R.id.lock_et);
        lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lockDialog.setContentView(view);
        view.findViewById(R.id.lock_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no separate empty check here: any text that does not match, including
                // empty text, gets the "Incorrect Pin" toast and the dialog stays open.
                if (StalkerProtocol.getParentPassword().equals(reqET.getText().toString())) {
                    lockDialog.dismiss();
                    playChannel(ch);
                } else {
                    Toast.makeText(ChannelsNewActivity3.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                }
            }
        });
        view.findViewById(R.id.lock_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockDialog.dismiss();
            }
        });
        lockDialog.show();
    }

    /**
     * Returns true only when the connectivity service reports an active network that is connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Makes the video fill its parent and take focus. The channel banner is then either shown with
     * a new channelInfoTimer chain, or has its 5 s hide timer extended by refreshing lastShowing.
     */
    void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.alignWithParent = true;
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;

        videoView.setLayoutParams(params);
        videoView.setFocusable(true);
        videoView.requestFocus();
        isFullscreen = true;

        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            channelInfo.setVisibility(View.VISIBLE);
        }

        HomeActivity.hideActionBar(this);
    }

    /**
     * Moves the list selection back to the playing channel when its index is loaded, then shrinks
     * the video to a fixed box scaled by density. Example: at density 1.5 the box is 750 × 421 px
     * at left 1095 and top 120. The banner is hidden and focus returns to the channel list.
     */
    void exitFullscreen() {
        if (goTofullScreenByKeyPad == false) {
            // The list is read through adapter.getCategory even when favourites are shown.
            Category curCat = adapter.getCategory();
            if (curCat.getTitle().equalsIgnoreCase("ALL")) {
                int loadedCount = ChannelManager.getChannelList().size();
                if (playingChannelIndex < loadedCount)
                    chanList.setSelection(playingChannelIndex);
            } else {
                if (playingChannelIndex < curCat.getChannels().size())
                    chanList.setSelection(playingChannelIndex);
            }
        }
        goTofullScreenByKeyPad = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        params.width = (int) (500 * metrics.density);
        params.height = (int) (281 * metrics.density);
        params.leftMargin = (int) (730 * metrics.density);
        params.topMargin = (int) (80 * metrics.density);
        channelInfo.setVisibility(View.GONE);

        videoView.setLayoutParams(params);
        videoView.clearFocus();
        videoView.setFocusable(false);
        isFullscreen = false;
        chanList.requestFocus();
        HomeActivity.hideActionBar(this);
    }

    /**
     * Set by the error listener and cleared by playChannel. It stops onCompletion from scheduling
     * its 200 ms replay after an error.
     */
    boolean isErrorOccured;
    /**
     * Latest channel asked for. asyncTune compares against it to drop links that arrive after the
     * user has moved on.
     */
    Channel tuningChannel;

    /**
     * Entry point for starting a channel. It resets the progress bars, the timeshift icon and any
     * pending replay, then either plays the stored URL or hands off to AsyncTuneRunnable. A null
     * channel only resets playInFullscreen.
     */
    void playChannel(final Channel ch) {
        if (ch != null) {
            tuningChannel = ch;
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
            if (progressBar2 != null) {
                progressBar2.setProgress(0);
            }
            if (timeShiftLogo != null) {
                if (!ch.getArchive().equals("0")) {
                    timeShiftLogo.setVisibility(View.VISIBLE);
                } else {
                    timeShiftLogo.setVisibility(View.GONE);
                }
            }
            // The pending replay is cancelled and the error flag cleared, so the new stream's own
            // completion can schedule a replay.
            reconnectHandler.removeCallbacks(replayRunnable);
            isErrorOccured = false;
            String streamUrl = ch.streamUrl();
            // Only the text after the first space is kept, when a space appears after the first
            // character. For example "A B" becomes "B".
            int spacePos = streamUrl.indexOf(" ");
            if (spacePos > 0) {
                streamUrl = streamUrl.substring(spacePos + 1);
            }
            // For channels with temporary links, the name, logo and number are shown now and the
            // link is resolved on a worker thread. The early return leaves playingChannel,
            // fullscreen and EPG handling to asyncTune.
            if (ch.useTmpLink()) {
                currentChannelText.setText(ch.channelName());
                channelFullText.setText(ch.channelName());
                try {
                    if (ch.logoUrl().isEmpty()) {
                        Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2).into(channelFullLogo);
                    } else {
                        Picasso.with(ChannelsNewActivity3.this).load(ch.logoUrl()).
                                placeholder(R.drawable.placefinal2).error(R.drawable.placefinal2).into(channelFullLogo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                channelFullNumber.setText("" + ch.channelNumber());
                new Thread(new AsyncTuneRunnable(this, streamUrl, ch)).start();
                return;
            }

            if (videoView.isPlaying())
                videoView.stopPlayback();
            // These headers go with the stream request so the server sees a set-top-box client.
            // asyncTune sends the same pair.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

            videoView.setVideoURI(Uri.parse(streamUrl), headers);
            videoView.start();
            // playingChannel changes only after playback has been started on the new URI.
            playingChannel = ch;
            currentChannelText.setText(ch.channelName());
            channelFullText.setText(ch.channelName());
            try {
                if (ch.logoUrl().isEmpty()) {
                    Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2).into(channelFullLogo);
                } else {
                    Picasso.with(ChannelsNewActivity3.this).load(ch.logoUrl()).
                            placeholder(R.drawable.placefinal2).error(R.drawable.placefinal2).into(channelFullLogo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            channelFullNumber.setText("" + ch.channelNumber());

            // playInFullscreen is a one-shot request: it is consumed here and reset at the end of
            // this method.
            if (playInFullscreen)
                enterFullscreen();

            // The same five-minute EPG cache as in channel selection, but through the variant that
            // also fills the preview text and progress.
            if (ch.epg != null) {
                if (System.currentTimeMillis() - ch.epg.getCreated().getTime() <= 5 * 60 * 1000) {
                    updateShortEPG2(ch.epg);
                } else {
                    new Thread(new FetchShortEpgRunnable2(this, ch.channelId() + "", ch)).start();
                }
            } else
                new Thread(new FetchShortEpgRunnable2(this, ch.channelId() + "", ch)).start();
            try {
                // Reports the channel id and link id to the portal's play log on a background
                // task. Failures are only logged.
                new setLogPlayTask().execute(ch.channelId(), ch.getChannelLinkId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        playInFullscreen = false;
    }

    boolean playInFullscreen;

    /**
     * D-pad up in fullscreen. It advances to the next loaded channel, or replays the current one
     * at the end of what is loaded. When the step lands on the last loaded row and more exist, the
     * next page is queued. Example: 14 per page, 14 loaded, 40 total: moving from 12 to 13 gives
     * 13 + 1 == 14, so page 14 / 14 = 1 and downloadMovieList(currentCategory, 1, 2).
     */
    void playNextChannel() {
        try {
            if (favoriteClicked) {
                if (playingChannelIndex + 1 < curFavChannels.size()) {
                    playingChannelIndex += 1;
                    videoView.stopPlayback();
                    playChannel(curFavChannels.get(playingChannelIndex));
                } else {
                    playChannel(playingChannel);
                }
            } else {
                Category curCat = adapter.getCategory();
                int loadedCount = 0;
                if (curCat.getTitle().equalsIgnoreCase("ALL")) {
                    loadedCount = ChannelManager.getChannelList().size();
                } else {
                    loadedCount = curCat.getChannels().size();
                }
                if (playingChannelIndex + 1 < loadedCount) {
                    playingChannelIndex += 1;
                    if (loadedCount < currentCategory.getTotalItems() && playingChannelIndex + 1 == loadedCount) {
                        int page = (playingChannelIndex + 1) / currentCategory.getMaxPageItems();
                        downloadMovieList(currentCategory, page, page + 1);
                    }
                    videoView.stopPlayback();
                    if (curCat.getTitle().equalsIgnoreCase("ALL")) {
                        playChannel(ChannelManager.getChannelList().get(playingChannelIndex));
                    } else {
                        playChannel(curCat.getChannels().get(playingChannelIndex));
                    }
                } else {
                    playChannel(playingChannel);
                }
            }

            // In fullscreen, the banner is shown for the new channel or has its timeout extended.
            if (isFullscreen) {
                if (channelInfo.getVisibility() == View.VISIBLE) {
                    lastShowing = SystemClock.uptimeMillis();
                } else {
                    dismissChannelInfoLayout = false;
                    new Handler().postDelayed(channelInfoTimer, 1000);
                    lastShowing = SystemClock.uptimeMillis();
                    channelInfo.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * D-pad down in fullscreen steps back one channel. At index 0 it replays the current channel
     * instead.
     */
    void playPrevChannel() {
        try {
            if (favoriteClicked) {
                if (playingChannelIndex - 1 >= 0) {
                    playingChannelIndex -= 1;
                    videoView.stopPlayback();
                    playChannel(curFavChannels.get(playingChannelIndex));
                } else {
                    playChannel(playingChannel);
                }
            } else {
                Category curCat = adapter.getCategory();
                if (playingChannelIndex - 1 >= 0) {
                    playingChannelIndex -= 1;
                    videoView.stopPlayback();
                    if (curCat.getTitle().equalsIgnoreCase("ALL")) {
                        playChannel(ChannelManager.getChannelList().get(playingChannelIndex));
                    } else {
                        playChannel(curCat.getChannels().get(playingChannelIndex));
                    }
                } else {
                    playChannel(playingChannel);
                }
            }

            if (isFullscreen) {
                if (channelInfo.getVisibility() == View.VISIBLE) {
                    lastShowing = SystemClock.uptimeMillis();
                } else {
                    dismissChannelInfoLayout = false;
                    new Handler().postDelayed(channelInfoTimer, 1000);
                    lastShowing = SystemClock.uptimeMillis();
                    channelInfo.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the short EPG list and returns the first program as "start - end     name", or null
     * when there are none. The full program label follows the playing channel's EPG only, and an
     * empty one blanks it.
     */
    String updateShortEPG(ChannelEPG epg) {
        String firstProgram = null;
        Vector<ChannelEPG.Program> programs = epg.getPrograms();
        // The list is cleared first, so an EPG with no programs leaves it empty.
        epgAdapter.clear();
        int index = 0;
        for (ChannelEPG.Program p : programs) {
            epgAdapter.add(p.t_time_24 + " - " + p.name);
            if (index == 0) {
                firstProgram = p.t_time_24 + " - " + p.t_time_to_24 + "     " + p.name;
            }
            index++;
        }
        epgAdapter.notifyDataSetChanged();
        shortEPG.invalidate();
        // Only the playing channel's EPG goes to its fullscreen banner.
        if (playingChannel == null || playingChannel.epg != epg)
            return firstProgram;
        if (channelFullProgram != null && firstProgram != null)
            channelFullProgram.setText(firstProgram);
        else
            channelFullProgram.setText("");
        return firstProgram;
    }

    /**
     * Variant of updateShortEPG for the playing channel. It fills the EPG list, the fullscreen
     * banner, the preview program line and the first program's description, then refreshes the
     * progress bars. With no programs, all three text views are blanked.
     */
    String updateShortEPG2(ChannelEPG epg) {
        String firstProgram = null, firstDesc = null;
        Vector<ChannelEPG.Program> programs = epg.getPrograms();
        epgAdapter.clear();
        int index = 0;
        for (ChannelEPG.Program p : programs) {
            epgAdapter.add(p.t_time_24 + " - " + p.name);
            if (index == 0) {
                firstProgram = p.t_time_24 + " - " + p.t_time_to_24 + "     " + p.name;
                firstDesc = p.descr;
            }
            index++;
        }
        epgAdapter.notifyDataSetChanged();
        shortEPG.invalidate();

        if (channelFullProgram != null && firstProgram != null) {
            channelFullProgram.setText(firstProgram);
        } else {
            channelFullProgram.setText("");
        }
        if (currentChannelProgram != null && firstProgram != null) {
            currentChannelProgram.setText(firstProgram);
        } else {
            currentChannelProgram.setText("");
        }

        if (currentChannelDesc != null && firstDesc != null) {
            currentChannelDesc.setText(firstDesc);
        } else {
            currentChannelDesc.setText("");
        }
        // Progress is computed from playingChannel.epg rather than the argument; the two are the
        // same object when the playing channel's EPG is shown.
        setProgressBarPlease();
        return firstProgram;
    }

    String timeStart, timeNow;
    /**
     * Twelve-hour format with an AM/PM marker. It formats the current time and parses program
     * start times, so parsed dates fall on the same base day and only time of day is compared.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa");

    /**
     * Computes how far into the first program the current time is and sets both bars. Elapsed and
     * total time in milliseconds go to utils.getProgressPercentage, and parse errors are only
     * logged. The hours, minutes and seconds split rebuilds the difference in whole seconds.
     */
    private void setProgressBarPlease() {
        try {
            if (playingChannel != null && playingChannel.epg != null && !playingChannel.epg.programs.isEmpty()) {
                Calendar calendar = Calendar.getInstance();

                timeStart = String.valueOf(playingChannel.epg.programs.get(0).t_time);
                timeNow = simpleDateFormat.format(calendar.getTime());
                Date startDate = simpleDateFormat.parse(timeStart);
                Date nowDate = simpleDateFormat.parse(timeNow);
                // A PM start with an AM now means the program started before midnight. Example:
                // start 11:30 PM, now 12:15 AM gives start − now = 83700 s, and 86400 − 83700 =
                // 2700 s, so 45 minutes have elapsed.
                if ((timeStart.contains("PM") || timeStart.contains("pm")) && (timeNow.contains("AM") || timeNow.contains("am"))) {
                    long difference = (startDate.getTime() - nowDate.getTime());

                    int hours = (int) (difference / (60 * 60 * 1000));
                    int minutes = (int) (difference / (60 * 1000) % 60);
                    int seconds = (int) (difference / 1000 % 60);

                    long totalDuration = (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds);

                    long duration = (86400) - totalDuration;

                    long programDurationMillis = (playingChannel.epg.programs.get(0).duration * 1000);
                    int progress = utils.getProgressPercentage(duration * 1000L, programDurationMillis);
                    progressBar.setProgress(progress);
                    progressBar2.setProgress(progress);
                } else {
                    // The normal case: now minus start. Example: start 08:00 PM, now 08:20 PM
                    // gives 1200 s elapsed of a program whose duration is stored in seconds and
                    // multiplied by 1000 below.
                    long difference = (nowDate.getTime() - startDate.getTime());

                    int hours = (int) (difference / (60 * 60 * 1000));
                    int minutes = (int) (difference / (60 * 1000) % 60);
                    int seconds = (int) (difference / 1000 % 60);

                    long totalDuration = (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds);

                    long programDurationMillis = (playingChannel.epg.programs.get(0).duration * 1000);
                    int progress = utils.getProgressPercentage(totalDuration * 1000L, programDurationMillis);
                    progressBar.setProgress(progress);
                    progressBar2.setProgress(progress);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    /**
     * Request 100 reloads the genres only when no categories are held. Request 7 is the guide:
     * playback was stopped before launching it, so playingChannel is replayed 2 s after returning.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("StalkerProtocol", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        if (requestCode == 100) {
            if (ChannelManager.getCategories().isEmpty())
                downloadMovieList(null, 0, 1);
        } else if (requestCode == 7) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playChannel(playingChannel);
                }
            }, 2000);
        }
    }

    /**
     * Sets the static connecting flag and clears the read flag alongside it.
     */
    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
        isConnectRead = false;
    }

    /**
     * Search is swallowed. Up and down in fullscreen change channel, and menu in fullscreen
     * toggles the aspect ratio. Back in fullscreen only leaves fullscreen; otherwise Back and Home
     * finish the activity. Left and right get no handling here, and every key except search and
     * fullscreen Back still reaches super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFullscreen) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isFullscreen) {
            playPrevChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            if (isFullscreen && keyCode == KeyEvent.KEYCODE_BACK) {
                exitFullscreen();
                return true;
            } else
                finish();
        } else if (keyCode == KeyEvent.KEYCODE_MENU && isFullscreen) {
            videoView.toggleAspectRatio();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds the request unless an equal one is already queued or running, then tries to start it.
     * Scrolling repeatedly over blank rows of one page therefore queues that page once while it is
     * pending.
     */
    public void downloadMovieList(Category cat, int start, int end) {
        DownloadItem d = new DownloadItem(cat, start, end);
        boolean found = false;
        for (DownloadItem di : downloads) {
            if (di.equals(d)) {
                found = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }
        if (!found)
            downloads.add(d);
        dequeueDownload();
    }

    /**
     * Starts the head request when the queue is idle. The head stays in the list until
     * onMovieListDownloaded removes it, which keeps the queue order and the duplicate check
     * consistent.
     */
    void dequeueDownload() {
        if (downloads.isEmpty() || gettingMovieList) {
            return;
        }
        DownloadItem d = downloads.get(0);
        gettingMovieList = true;
        if (currentDownloadTask != null)
            currentDownloadTask.Cancel();
        currentDownloadTask = new DownloadMovieList(this, d.cat, d.start, d.end);
        currentDownloadTask.execute();
    }

    /**
     * destroying stops timerNumber from reposting and makes onMovieListDownloaded return early.
     * AsyncTask.cancel(true) also keeps onPostExecute from running for the current task.
     */
    @Override
    public void onDestroy() {
        destroying = true;
        if (currentDownloadTask != null)
            currentDownloadTask.cancel(true);
        currentDownloadTask = null;
        if (currentDownloadThread != null && currentDownloadThread.isAlive())
            currentDownloadThread.stop();
        currentDownloadThread = null;
        if (videoView.isPlaying())
            videoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * Runs on the UI thread after each download. It refreshes the counter, creates the channel
     * adapter on first use (falling back to the first category) or else refreshes it, then removes
     * the finished head request and starts the next. Afterwards, a non-zero last portal error
     * shows one dialog whose dismissal finishes the activity.
     */
    public void onMovieListDownloaded(Category cat) {
        if (destroying)
            return;
        try {
            if (null != channelsCountTv)
                channelsCountTv.setText(selChannelPos + " / " + totalCategoryItems);
            if (adapter == null) {
                if (cat == null && !ChannelManager.getCategories().isEmpty())
                    cat = ChannelManager.getCategories().get(0);
                if (cat != null) {
                    adapter = new MovieAdapter(ChannelsNewActivity3.this);
                    adapter.setCategory(cat);
                    chanList.setAdapter(adapter);
                }

            } else {
                adapter.notifyDataSetChanged();
                // Before KitKat the adapter is set again and the last requested position
                // reselected, instead of only invalidating the list.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int sel = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(sel);
                } else
                    chanList.invalidate();
            }
            // The queue is advanced only after the adapter update, so an exception above skips it
            // and leaves gettingMovieList set.
            downloads.remove(0);
            gettingMovieList = false;
            dequeueDownload();
            if (StalkerProtocol.getLastError() != 0) {
                if (errorDialog != null && errorDialog.isShowing())
                    return;
                // Status 1 shows the account-expired text; any other status shows the connectivity
                // text. Both dialogs finish the activity when dismissed.
                if (Constants.stalkerProtocolStatus == 1) {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Account Expired");
                    errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");
                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                } else {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Error ");
                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");
                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
                try {
                    errorDialog.show();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call, made after genres load, builds the category list, focuses it and selects row
     * 0; execOncePlease ignores the first selection event of that list. Later calls create the
     * channel adapter if none exists, or refresh it only while a download is running.
     */
    public void onMoviesListUpdate(Category cat) {
        if (catsListEmpty) {
            catsList.setAdapter(new ChannelCustomArrayAdapter4(ChannelsNewActivity3.this, ChannelManager.getCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;
            catsList.requestFocus();
            catsList.setSelection(0);
        } else {
            if (cat == null)
                cat = ChannelManager.getCategories().get(0);
            if (adapter == null && cat != null) {
                adapter = new MovieAdapter(ChannelsNewActivity3.this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int sel = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(sel);
                } else
                    chanList.invalidate();
            }
        }

    }

    /**
     * Leaving the screen stops playback and reports a stop to the portal.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (videoView != null)
                videoView.stopPlayback();
            new setLogStopTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    /**
     * Finishes a temporary-link tune on the UI thread. If the portal reported an error, playback
     * is abandoned and the fullscreen request dropped. Otherwise it plays the resolved URL with
     * the set-top-box headers, makes ch the playing channel and loads its EPG; name and logo were
     * already shown by playChannel.
     */
    public void asyncTune(Channel ch, String streamUrl) {
        // A link resolved after another channel was chosen is dropped.
        if (ch != tuningChannel)
            return;
        if (videoView.isPlaying())
            videoView.stopPlayback();
        if (StalkerProtocol.getLastError() != 0) {
            playInFullscreen = false;
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
        videoView.setVideoURI(Uri.parse(streamUrl), headers);
        videoView.start();
        playingChannel = ch;
        if (playInFullscreen)
            enterFullscreen();

        if (ch.epg != null) {
            if (System.currentTimeMillis() - ch.epg.getCreated().getTime() <= 5 * 60 * 1000) {
                updateShortEPG2(ch.epg);
            } else {
                new Thread(new FetchShortEpgRunnable2(this, ch.channelId() + "", ch)).start();
            }
        } else
            new Thread(new FetchShortEpgRunnable2(this, ch.channelId() + "", ch)).start();
        try {
            new setLogPlayTask().execute(ch.channelId(), ch.getChannelLinkId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        playInFullscreen = false;
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * Sends this server's favourite ids, as the comma list built by the long-click dialog, to the
     * portal. Errors are only logged.
     */
    public class sendFavChannelsInfoTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                StalkerProtocol.sendFavChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Reloads favourites from the portal in the background and stores them in ChannelManager. On
     * the UI thread it then shows them with a new adapter and resets the counter to "1 / size".
     */
    public class getAllFavChannelsTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                ChannelManager.favoriteChannels.clear();
                curFavChannels.clear();
                // The vector is replaced, not refilled, so the adapter built in onPostExecute
                // wraps the portal's returned vector.
                curFavChannels = StalkerProtocol.getAllFavChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                ChannelManager.updateFavoriteChannels(curFavChannels);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            customeFavoriteAdapter = new CustomeFavoriteAdapter(ChannelsNewActivity3.this, R.layout.text_item5, curFavChannels);
            customeFavoriteAdapter.notifyDataSetChanged();
            chanList.setAdapter(customeFavoriteAdapter);
            if (null != channelsCountTv && curFavChannels != null) {
                totalCategoryItems = curFavChannels.size();
                channelsCountTv.setText("1" + " / " + totalCategoryItems);
            }
        }
    }

    /**
     * Time of the last category selection. catInfoTimer waits until 500 ms have passed since this
     * value.
     */
    long lastCatShowing;
    /**
     * Category list position to open: 0 is the first category, 1 is favourites, and any n ≥ 2 is
     * category n − 1.
     */
    int indexIs;
    /**
     * Ends the catInfoTimer polling chain once set. onItemSelected clears it when it starts a new
     * chain.
     */
    boolean dismissCatInfoLayout;
    /**
     * Polls every 100 ms until the category selection has rested for more than 500 ms, then hides
     * the preview image and opens the chosen entry. Example: selections 200 ms apart keep moving
     * lastCatShowing, so only the entry still selected 500 ms after the last move opens.
     */
    Runnable catInfoTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastCatShowing > 500) {
                    dismissCatInfoLayout = true;
                    sampleImg.setVisibility(View.GONE);

                    try {
                        if (indexIs == 0) {
                            favoriteClicked = false;
                            Category cat = ChannelManager.getCategories().get(0);
                            // Unlocked categories open directly; locked ones go through
                            // showLockDialog(Category).
                            if (cat.getCensored() == 0) {
                                if (adapter == null) {
                                    adapter = new MovieAdapter(ChannelsNewActivity3.this);
                                }
                                adapter.setCategory(cat);
                                if (cat.getId().equalsIgnoreCase("*")) {
                                    if (ChannelManager.getChannelList().size() < cat.getMaxPageItems())
                                        downloadMovieList(cat, 0, 1);
                                } else if (cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems()) {
                                    downloadMovieList(cat, 0, 1);
                                }
                                adapter.notifyDataSetChanged();
                                chanList.setAdapter(adapter);
                                if (null != channelsCountTv && null != cat) {
                                    totalCategoryItems = cat.getTotalItems();
                                    channelsCountTv.setText("1" + " / " + totalCategoryItems);
                                }
                            } else {
                                showLockDialog(cat);
                            }
                        } else if (indexIs == 1) {
                            try {
                                favoriteClicked = true;
                                // The list adapter is removed before favourites load, so the old
                                // category rows are not shown while the request runs.
                                chanList.setAdapter(null);
                                new getAllFavChannelsTask().execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            favoriteClicked = false;
                            // Positions from 2 upward map to category index minus one, because
                            // position 1 is favourites.
                            Category cat = ChannelManager.getCategories().get(indexIs - 1);
                            if (cat.getCensored() == 0) {
                                if (adapter == null) {
                                    adapter = new MovieAdapter(ChannelsNewActivity3.this);
                                }
                                adapter.setCategory(cat);
                                if (cat.getId().equalsIgnoreCase("*")) {
                                    if (ChannelManager.getChannelList().size() < cat.getMaxPageItems())
                                        downloadMovieList(cat, 0, 1);
                                } else if (cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems()) {
                                    downloadMovieList(cat, 0, 1);
                                }
                                adapter.notifyDataSetChanged();
                                chanList.setAdapter(adapter);
                                if (null != channelsCountTv && null != cat) {
                                    totalCategoryItems = cat.getTotalItems();
                                    channelsCountTv.setText("1" + " / " + totalCategoryItems);
                                }
                            } else {
                                showLockDialog(cat);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!dismissCatInfoLayout) {
                        new Handler().postDelayed(catInfoTimer, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Set when the banner hides, ending the channelInfoTimer polling chain. enterFullscreen and
     * the channel steppers clear it when they start a new chain.
     */
    boolean dismissChannelInfoLayout = false;
    long lastShowing;
    /**
     * Checks once a second and hides the banner more than 5 s after lastShowing. Example: shown at
     * t and extended at t + 3 s by a channel change, it hides at the t + 9 s check, the first one
     * where 9 − 3 > 5.
     */
    Runnable channelInfoTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastShowing > 5000) {
                    dismissChannelInfoLayout = true;
                    if (null != channelInfo)
                        channelInfo.setVisibility(View.GONE);
                } else {
                    if (!dismissChannelInfoLayout) {
                        new Handler().postDelayed(channelInfoTimer, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reports a stop to the portal's play log in the background. Errors are only logged.
     */
    public class setLogStopTask extends AsyncTask<Integer, String, String> {
        @Override
        protected String doInBackground(Integer... integers) {
            try {
                StalkerProtocol.setTvStopLog(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Expects two integers, the channel id and the link id, as playChannel and asyncTune pass
     * them.
     */
    public class setLogPlayTask extends AsyncTask<Integer, String, String> {
        @Override
        protected String doInBackground(Integer... integers) {
            try {
                StalkerProtocol.setTvPlayLog(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), integers[0], integers[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    //------------------PROGRESS BAR --------------------------//
    Runnable timerNumber = new Runnable() {
        // Runs every 5 s. When the current time, formatted as hours and minutes with AM/PM, equals
        // the first program's end time, the playing channel's EPG is fetched again. Because the
        // tick is 5 s, that fetch can start several times within the matching minute. Progress is
        // then computed exactly as in setProgressBarPlease.
        @Override
        public void run() {
            try {
                if (playingChannel != null) {
                    if (playingChannel.epg != null && !playingChannel.epg.programs.isEmpty()) {
                        Calendar calendar = Calendar.getInstance();

                        String programEndTime = playingChannel.epg.programs.get(0).t_time_to;
                        String currentTime = simpleDateFormat.format(calendar.getTime());
                        if (programEndTime.equalsIgnoreCase(currentTime)) {
                            new Thread(new FetchShortEpgRunnable2(ChannelsNewActivity3.this, playingChannel.channelId() + "", playingChannel)).start();
                        }
                        timeStart = String.valueOf(playingChannel.epg.programs.get(0).t_time);
                        timeNow = simpleDateFormat.format(calendar.getTime());
                        Date startDate = simpleDateFormat.parse(timeStart);
                        Date nowDate = simpleDateFormat.parse(timeNow);
                        if ((timeStart.contains("PM") || timeStart.contains("pm")) && (timeNow.contains("AM") || timeNow.contains("am"))) {
                            long difference = (startDate.getTime() - nowDate.getTime());

                            int hours = (int) (difference / (60 * 60 * 1000));
                            int minutes = (int) (difference / (60 * 1000) % 60);
                            int seconds = (int) (difference / 1000 % 60);

                            long totalDuration = (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds);

                            long duration = (86400) - totalDuration;

                            long programDurationMillis = (playingChannel.epg.programs.get(0).duration * 1000);
                            int progress = utils.getProgressPercentage(duration * 1000L, programDurationMillis);
                            progressBar.setProgress(progress);
                            progressBar2.setProgress(progress);
                        } else {
                            long difference = (nowDate.getTime() - startDate.getTime());

                            int hours = (int) (difference / (60 * 60 * 1000));
                            int minutes = (int) (difference / (60 * 1000) % 60);
                            int seconds = (int) (difference / 1000 % 60);

                            long totalDuration = (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds);

                            long programDurationMillis = (playingChannel.epg.programs.get(0).duration * 1000);
                            int progress = utils.getProgressPercentage(totalDuration * 1000L, programDurationMillis);
                            progressBar.setProgress(progress);
                            progressBar2.setProgress(progress);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The runnable reposts itself even after an exception. Only destroying stops the
            // chain.
            if (!destroying) {
                new Handler().postDelayed(timerNumber, 5000);
            }
        }
    };
}
