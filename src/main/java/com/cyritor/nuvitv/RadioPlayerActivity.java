/*
 * Lists radio stations fetched page by page from the server behind StalkerProtocol and
 * StalkerThread, and plays the chosen one with IjkMediaPlayer. onCreate clears the shared
 * ChannelManager, Category and Channel state and queues the first listing; downloads is a FIFO
 * queue that dequeueDownload drains one DownloadMovieList task at a time, guarded by
 * gettingMovieList, and each finished task calls onMovieListDownloaded, which builds or refreshes
 * MovieAdapter and starts the next item. The adapter reports the server's total row count, so
 * asking for a row whose page is not loaded yet queues that page. A click plays a stream directly
 * or, for temporary links, resolves the URL on a worker thread and returns to asyncTune on the UI
 * thread, where tuningChannel decides whether the result still applies.
 */
package com.cyritor.nuvitv;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyritor.nuvitv.Config.Constants;
import com.cyritor.nuvitv.Models.Category;
import com.cyritor.nuvitv.Models.Channel;
import com.cyritor.nuvitv.Utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class RadioPlayerActivity extends Activity
{
    final String TAG = "RadioPlayerActivity";
    /**
     * Filled by DownloadMovieList on a background thread and read by the click handler on the UI
     * thread; a row click indexes it by list position.
     */
    Vector<Channel> currentChannels = new Vector<Channel>();
    int clickedChannelIndex = 0;

    ListView chanList;
    IjkMediaPlayer ijkMediaPlayer;
    TextView currentRadioChannelTv;
    /**
     * Set by onDestroy; stops the position timer from reposting and makes onMovieListDownloaded
     * return without touching views.
     */
    boolean destroying;

    private Handler mHandler = new Handler();
    TextView durationTv;
    /**
     * Screen size, snapped to common sizes in onCreate; the values are static, so every instance
     * shares them.
     */
    static int displayWidth;
    static int displayHeight;

    /**
     * Only written by setConnecting, which also resets isConnectRead to false.
     */
    static boolean isConnecting;
    static boolean isConnectRead;
    private Utilities utils;
    boolean tabletSize;
    Category lastCat;
    int lastIdx;
    /**
     * Shows the player's current position through Utilities.milliSecondsToTimer and reposts itself
     * every 1000 ms on mHandler, so the label keeps updating while any player exists. If anything
     * in the try throws before postDelayed, the repost is skipped and the refresh stops for good.
     */
    Runnable RadioDurationRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (ijkMediaPlayer != null) {
                    long currentDuration = ijkMediaPlayer.getCurrentPosition();

                    // Displaying time completed playing
                    durationTv.setText("" + utils.milliSecondsToTimer(currentDuration));

                }
                if (!destroying)
                    mHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };
    Thread currentDownloadThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_radio_player);

        // Tablet mode decides whether system bars are hidden via HomeActivity.hideActionBar; only
        // the non-tablet branch keeps the screen on.
        tabletSize = getResources().getBoolean(R.bool.isTablet);

        if (tabletSize) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);

            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();

            hideActionBar();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        clickedChannelIndex = 0;


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "metrics density: " + metrics.density);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Readings close to common heights are snapped: 1032 becomes 1080 and 700 becomes 720;
        // anything outside both ranges is kept as reported.
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " + displayHeight);
        if (displayHeight > 1000 && displayHeight < 1400)//1080p
            displayHeight = 1080;
        else if (displayHeight > 650 && displayHeight < 800)
            displayHeight = 720;

        // Width is snapped the same way: 1900 becomes 1920 and 1270 becomes 1280.
        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);
        if (displayWidth > 1850 && displayWidth < 2000)//1080p
            displayWidth = 1920;
        else if (displayWidth > 1200 && displayWidth < 1350)
            displayWidth = 1280;


        chanList = (ListView) this.findViewById(R.id.chan_list);
        durationTv = (TextView) findViewById(R.id.duration);
        currentRadioChannelTv = (TextView) findViewById(R.id.current_radio_channel);

        utils = new Utilities();

        // Shared lists and maps are emptied before the first listing is queued, so pages fetched
        // by this screen are not appended after entries left by an earlier one.
        ChannelManager.channelList.clear();
        ChannelManager.categories.clear();
        Category.clear();
        Channel.clear();


        // The position label is refreshed every second until onDestroy sets destroying. destroying
        // belongs to this instance, so a new screen cannot restart an old one's timer.
        mHandler.postDelayed(RadioDurationRunnable, 500);

        // Plays the entry at the clicked position in currentChannels; a position beyond its size
        // throws and is only printed.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                try {
                    playRadio(currentChannels.get(position));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Selection changes are ignored; the adapter's getItemId records the last position
        // instead.
        chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A null category with pages 0..1 asks DownloadMovieList to build the synthetic "All"
        // category and fetch its first page.
        downloadMovieList(null, 0, 1);
        destroying = false;

        // Whenever the fullscreen or the hide-navigation flag is cleared, the bars are hidden
        // again after 2000 ms; hideActionBar does nothing unless tabletSize is set.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideActionBar();
                        }
                    }, 2000);
                }
            }
        });

    }

    private void hideActionBar() {
        if (tabletSize) {
            HomeActivity.hideActionBar(this);
        }
    }

    /**
     * Plays one station. The stream field is cut to what follows its first space, so "x y" becomes
     * "y"; with no space, or a space at index 0, it is used as it is. Temporary links are resolved
     * on a new thread by AsyncTuneRunnable; all others replace the current player at once.
     */
    private void playRadio(Channel ch) {
        if (ch != null) {
            try {
                Toast.makeText(this, "" + ch.channelName(), Toast.LENGTH_SHORT).show();

                // keep only the part after the first space
                String url = ch.streamUrl();
                int idx = url.indexOf(" ");
                if (idx > 0)
                    url = url.substring(idx + 1);

                // Recorded before either branch, so any later click, on a direct or a temporary
                // station, makes a still-running resolution for this one be ignored in asyncTune.
                tuningChannel = ch;
                if (ch.useTmpLink()) {
                    Log.d("Bala", "Use temp link ");
                    Thread t = new Thread(new AsyncTuneRunnable(this, url, ch));
                    t.start();
                } else {
                    // The previous player is stopped and released before a new one is made, so two
                    // streams never play at once.
                    if (ijkMediaPlayer != null) {
                        ijkMediaPlayer.stop();
                        ijkMediaPlayer.release();
                        ijkMediaPlayer = null;
                    }

                    Map<String, String> headerMap = new HashMap<String, String>();
                    headerMap.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
                    headerMap.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
                    ijkMediaPlayer = new IjkMediaPlayer();
                    ijkMediaPlayer.setDataSource(this, Uri.parse(url));

                    // prepareAsync returns before the stream is ready; start is called right after
                    // it, and the listeners below are attached after preparation has begun.
                    ijkMediaPlayer.prepareAsync();
                    ijkMediaPlayer.start();

                    currentRadioChannelTv.setText(ch.channelName());

                    ijkMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(IMediaPlayer iMediaPlayer) {
                            Log.d(TAG, "onPrepared: called");
                            iMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                                @Override
                                public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                                    // Audio-render start is only logged; returning true reports
                                    // every info event as handled.
                                    if (what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START) {
                                        Log.d(TAG, "onInfo: called  ");
                                    }
                                    return true;
                                }
                            });
                        }
                    });

                    ijkMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(IMediaPlayer mp) {
                        }
                    });

                    // Each playback error only shows a toast; the player is neither released nor
                    // retried here.
                    ijkMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(IMediaPlayer mp, int what, int extra) {
                            Toast.makeText(RadioPlayerActivity.this, "Error while playing....", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Leaving the screen drops any pending temporary-link result and releases the player; failures
     * while releasing are swallowed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // A link still being resolved is not played once the screen is left.
        tuningChannel = null;
        try {
            if (ijkMediaPlayer != null) {
                ijkMediaPlayer.stop();
                ijkMediaPlayer.release();
                ijkMediaPlayer = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Normally a no-op, because onPause has already set the player to null.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (ijkMediaPlayer != null) {
                ijkMediaPlayer.stop();
                ijkMediaPlayer.release();
                ijkMediaPlayer = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs on the UI thread, posted by AsyncTuneRunnable once a temporary URL was requested. It
     * plays only if the channel is still tuningChannel, shows a "Please try later" dialog if the
     * protocol reports an error, and otherwise replaces the player as in playRadio.
     */
    public void asyncTune(Channel ch, String url) {
        // Only the station chosen last plays, and none after the screen was left.
        if (ch != tuningChannel)
            return;
        // Checks StalkerProtocol's shared last-error value, which createTmpUrl on the worker set
        // just before this call was posted.
        if (StalkerProtocol.getLastError() != 0) {
            AlertDialog dialog = new AlertDialog.Builder(RadioPlayerActivity.this).create();
            dialog.setTitle("Error");
            dialog.setMessage("Please try later");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {


                }
            });

            dialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // On Lollipop and later, dismissing the dialog hides the system bars
                            // again.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                hideActionBar();
                            }

                        }
                    });

            try {
                // Showing a dialog can throw if the activity's window is gone; the failure is
                // ignored and nothing is played.
                dialog.show();
            } catch (Exception e) {

            }

            return;
        }

        // The old player is released before the resolved stream starts, the same order playRadio
        // keeps.
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.stop();
            ijkMediaPlayer.release();
            ijkMediaPlayer = null;
        }

        try {


            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            headerMap.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
            ijkMediaPlayer = new IjkMediaPlayer();
            ijkMediaPlayer.setDataSource(this, Uri.parse(url));

            ijkMediaPlayer.prepareAsync();
            ijkMediaPlayer.start();
            Log.d(TAG, "asyncTune: " + url);
            currentRadioChannelTv.setText(ch.channelName());

            ijkMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    iMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                            return true;
                        }
                    });
                }
            });

            ijkMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                }
            });

            ijkMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    Toast.makeText(RadioPlayerActivity.this, "Error while playing....", Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resolves a temporary stream URL off the UI thread and hands it to asyncTune through
     * runOnUiThread. The activity is held in context and the trimmed stream field in cmd.
     */
    class AsyncTuneRunnable implements Runnable {
        String streamUrl;
        RadioPlayerActivity context;
        String cmd;
        Channel ch;

        public AsyncTuneRunnable(RadioPlayerActivity c, String cmd, Channel ch) {
            this.context = c;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run() {
            // Stays empty if the handshake fails, and asyncTune is still posted in that case.
            streamUrl = "";
            boolean doRetry = false;
            int retry = 0;
            do {


                // A handshake runs when no token is stored or when the last createTmpUrl was
                // refused. It gets a bearer token, stores it globally with setAuth, and loads
                // profiles; error code 2 with stored credentials triggers doAuth and a second
                // profile load. Any other failure leaves the loop through break.
                if (doRetry || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);

                    int err = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, this.context);
                    if (err == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        //we need to do auth
                        if (StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())) {
                            err = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, this.context);
                            if (err == 0) {
                                //success
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }

                    } else if (err != 0) {
                        break;
                    }
                }
                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                // A 403 reply allows one more pass: retry becomes 1 after the first refusal (1 <
                // 2, retry) and 2 after the second, which ends the loop; any other result ends it
                // at once.
                if (StalkerProtocol.getLastError() == 403 && ++retry < 2) {
                    doRetry = true;
                } else
                    doRetry = false;
            } while (doRetry);

            // Player and view calls must happen on the UI thread, so the result is handed back
            // there.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.asyncTune(ch, streamUrl);
                }
            });

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the shared static connection flag and marks it unread.
     */
    public void setConnecting(boolean conn) {
        isConnecting = conn;
        isConnectRead = false;

    }

    /**
     * One queued page request: a category and a page range. Two items are equal when their
     * category ids match ignoring case and start and end match; two items with null categories
     * count as equal whatever their ranges are.
     */
    static class DownloadItem {
        public Category cat;
        public int start;
        public int end;

        public DownloadItem(Category c, int s, int e) {
            cat = c;
            start = s;
            end = e;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadItem) {
                DownloadItem other = (DownloadItem) o;

                if (other.cat == null && cat == null)
                    return true;
                else if (other.cat == null || cat == null)
                    return false;

                if (other.cat.getId().equalsIgnoreCase(cat.getId()))
                    if (other.start == start && other.end == end)
                        return true;
            }

            return false;
        }
    }

    /**
     * Pending page requests in order; the head stays here while its task runs and is removed in
     * onMovieListDownloaded.
     */
    List<DownloadItem> downloads = new ArrayList<DownloadItem>();
    DownloadMovieList currentDownloadTask;
    Category currentCategory;
    /**
     * Station whose temporary link is being resolved; asyncTune plays only when its channel is
     * this same object.
     */
    Channel tuningChannel;

    /**
     * Queues a page request unless an equal one is already queued, then tries to start it. Because
     * the running request is still at the head of the list, repeated adapter calls for a page
     * being fetched add nothing; getView at position 30 with 14 items per page queues (cat, 2, 3)
     * only once.
     */
    public void downloadMovieList(Category cat, int start, int end) {

        DownloadItem item = new DownloadItem(cat, start, end);
        boolean found = false;
        for (DownloadItem d : downloads) {
            if (d.equals(item)) {
                found = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }

        if (!found)
            downloads.add(item);

        Log.d(TAG, "downloadMovieList: called");
        dequeueDownload();
    }

    /**
     * Starts the head request unless the queue is empty or a task is running. gettingMovieList is
     * set here before execute and cleared only in onMovieListDownloaded, which keeps a single task
     * in flight.
     */
    void dequeueDownload() {
        if (downloads.isEmpty())
            return;

        if (gettingMovieList)
            return;

        DownloadItem item = downloads.get(0);

        gettingMovieList = true;
        if (currentDownloadTask != null) {
            // Cancel only sets a flag that stops a previous task's retry loop; it does not
            // interrupt it.
            currentDownloadTask.Cancel();
        }

        Log.d(TAG, "dequeueDownload: ");
        currentDownloadTask = new DownloadMovieList(this, item.cat, item.start, item.end);
        currentDownloadTask.execute();


    }

    boolean gettingMovieList;

    /**
     * cancel(true) interrupts the running task and, per AsyncTask, makes onPostExecute not run, so
     * no adapter update follows destruction.
     */
    @Override
    public void onDestroy() {
        destroying = true;
        if (currentDownloadTask != null) {
            currentDownloadTask.cancel(true);
        }
        currentDownloadTask = null;

        if (currentDownloadThread != null && currentDownloadThread.isAlive())
            currentDownloadThread.stop();

        currentDownloadThread = null;
        super.onDestroy();

    }


    /**
     * Fetches one page of stations in the background: the handshake if no token is stored, then
     * either the synthetic "All" category (cat null) or the given category. Every exit path
     * returns null, so onPostExecute runs unless the task was cancelled, and the queue moves on
     * even after a failure.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {
        RadioPlayerActivity context;
        int start;
        int end;
        Category cat;
        boolean canceled;

        /**
         * Only stops further retry passes; a network call already running finishes.
         */
        public void Cancel() {
            canceled = true;

        }


        public DownloadMovieList(RadioPlayerActivity c, Category cat, int s, int e) {
            this.context = c;
            this.start = s;
            this.end = e;
            this.cat = cat;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                context.gettingMovieList = true;
                Log.d(TAG, "doInBackground: called");

                boolean doRetry = false;
                int retry = 0;
                do {
                    // Same handshake as AsyncTuneRunnable, but a failure returns at once with no
                    // channels added.
                    if (doRetry || StalkerThread.getAuth() == null) {
                        Log.d(TAG, "doInBackground: inside ");
                        String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                        StalkerThread.setAuth(auth);

                        int err = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, this.context);
                        if (err == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                            //we need to do auth
                            if (StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())) {
                                err = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, this.context);
                                if (err == 0) {
                                    //success
                                } else {
                                    return null;
                                }
                            } else {
                                return null;
                            }

                        } else if (err != 0) {
                            return null;
                        }
                    }

                    // The first listing has no category: an "All" category with id "*" is
                    // registered in Category's title and id maps and passed to
                    // ChannelManager.updateCategories before its first page is fetched.
                    if (cat == null) {
                        Vector<Category> cats = new Vector<Category>();
                        Category allCats = new Category();
                        allCats.id = "*";
                        allCats.alias = "All";
                        allCats.title = "All";

                        Category.categoryMap.put(allCats.title, allCats);
                        Category.numberMap.put(allCats.id, allCats);
                        cats.add(allCats);

                        if (!cats.isEmpty()) {
                            ChannelManager.updateCategories(cats, context);
                            // onProgressUpdate has an empty body, so publishing has no visible
                            // effect.
                            publishProgress(args);

                            Vector<Channel> allChannels = StalkerProtocol.getRadioOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cats.get(0), start, end);
                            // A refused page (403, an expired token) takes a fresh handshake and
                            // another pass, at most twice.
                            if (StalkerProtocol.getLastError() == 403 && ++retry < 3) {
                                doRetry = true;
                                continue;
                            }
                            doRetry = false;
                            // Channels are kept only after a reply that is not retried, so a
                            // refused page adds nothing twice.
                            context.currentChannels.addAll(allChannels);
                            Log.d(TAG, "doInBackground: if " + context.currentChannels.size());
                            ChannelManager.updateChannelList(allChannels);
                            // Returning here skips the loop condition; a continue above goes to
                            // the check, so Cancel stops retries.
                            return null;
                        }
                    } else {

                        // A named category is fetched once with no 403 retry, so doRetry stays
                        // false and the loop ends after this pass.
                        Vector<Channel> allChannels = StalkerProtocol.getRadioOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                        context.currentChannels.addAll(allChannels);
                        Log.d(TAG, "doInBackground: else " + context.currentChannels.size() + " " + cat.getTitle());
                        // Only a category titled "ALL", in any case, also feeds the shared channel
                        // list the "*" adapter reads.
                        if (cat.getTitle().equalsIgnoreCase("ALL")) {
                            ChannelManager.updateChannelList(allChannels);
                        }

                    }
                } while (doRetry && !canceled);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected final void onProgressUpdate(String... progress) {

        }

        /**
         * Hands back the task's own category, null for the first listing, so onMovieListDownloaded
         * can fall back to the first known category.
         */
        @Override
        protected final void onPostExecute(final String result) {
            context.onMovieListDownloaded(cat);
        }

    }

    AlertDialog errorDialog;

    /**
     * On the first completed download the adapter is created. Later ones refresh it, and before
     * KitKat the list is re-attached and the selection restored. With no category yet (a failed
     * first listing) no adapter is made, and the queue still moves on and the error is shown.
     */
    public void onMovieListDownloaded(Category lastCat) {
        // After onDestroy no view is touched and the queue is not advanced.
        if (destroying)
            return;
        try {
            if (adapter == null) {
                Log.d(TAG, "onMovieListDownloaded: if");
                if (lastCat == null && !ChannelManager.getCategories().isEmpty())
                    lastCat = ChannelManager.getCategories().get(0);
                if (lastCat != null) {
                    Log.d(TAG, "onMovieListDownloaded: comes in else " + lastCat.getChannels().size());
                    adapter = new MovieAdapter(this);

                    adapter.setCategory(lastCat);
                    chanList.setAdapter(adapter);
                }
            } else {
                Log.d(TAG, "onMovieListDownloaded: else");
                adapter.notifyDataSetChanged();

                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    int lastId = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastId);
                } else {
                    chanList.invalidate();
                }


            }
            // Removes the request that just finished; this has to precede clearing
            // gettingMovieList and calling dequeueDownload, or the same page would be requested
            // again.
            downloads.remove(0);
            gettingMovieList = false;
            dequeueDownload();

            // At most one error dialog is shown at a time. A stalkerProtocolStatus of 1 chooses
            // the expired-account text, any other value the connection text; dismissing either one
            // finishes the activity.
            if (StalkerProtocol.getLastError() != 0 && (errorDialog == null || !errorDialog.isShowing())) {
                if (Constants.stalkerProtocolStatus == 1) {
                    errorDialog = new AlertDialog.Builder(RadioPlayerActivity.this).create();
                    errorDialog.setTitle("Account Expired");
                    errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {


                            dialog.cancel();

                        }
                    });
                    errorDialog.setOnDismissListener(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                    try {
                        errorDialog.show();
                    } catch (Exception e) {

                    }
                } else {
                    errorDialog = new AlertDialog.Builder(RadioPlayerActivity.this).create();
                    errorDialog.setTitle("Error ");
                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {


                            dialog.cancel();

                        }
                    });

                    errorDialog.setOnDismissListener(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                    try {
                        errorDialog.show();
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    boolean catsListEmpty = true;

    /**
     * The first call only records that it happened. Later calls pick the first category when none
     * is given, create the adapter if missing, or refresh an existing one only while a page
     * download is running, with the same pre-KitKat re-attach as onMovieListDownloaded.
     */
    public void onMoviesListUpdate(Category lastCat) {


        if (catsListEmpty) {
            catsListEmpty = false;
        } else {
            if (lastCat == null) {
                Log.d(TAG, ": cat is null");
                // Throws if ChannelManager has no categories; this method has no try around it.
                lastCat = ChannelManager.getCategories().get(0);
            }
            if (adapter == null && lastCat != null) {

                adapter = new MovieAdapter(this);
                adapter.setCategory(lastCat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {
                adapter.notifyDataSetChanged();
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    int lastId = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastId);
                } else {
                    chanList.invalidate();
                }
            }

        }
    }

    MovieAdapter adapter;

    /**
     * Shows one category's stations with pages loaded on demand. The "*" category reads
     * ChannelManager's channel list and any other reads its own channels; rows past the loaded
     * entries but below the server's total queue their page.
     */
    class MovieAdapter extends BaseAdapter {
        private Context ctx;
        private LayoutInflater inflater;
        Category cat;
        int lastId = -1;

        public MovieAdapter(Context c) {
            ctx = c;
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Also records the category on the activity as currentCategory.
         */
        public void setCategory(Category c) {
            cat = c;
            currentCategory = cat;
        }

        public Category getCategory() {
            return cat;
        }

        public int getLastId() {
            return lastId;
        }

        /**
         * The total reported for the category, not the loaded count, so unloaded rows exist and
         * trigger page requests.
         */
        @Override
        public int getCount() {
            return cat.getTotalItems();
        }

        /**
         * Returns null for negative positions and for rows whose page is not loaded, queueing that
         * page; with 14 items per page, position 30 asks for page 2 (start 2, end 3).
         */
        @Override
        public Object getItem(int position) {
            if (position < 0)
                return null;
            if (cat.getId().equalsIgnoreCase("*")) {
                if (position >= ChannelManager.getChannelList().size() && position < cat.getTotalItems()) {
                    int page = position / cat.getMaxPageItems();
                    Log.d(TAG, "getItem: if " + page);
                    downloadMovieList(cat, page, page + 1);
                    return null;
                } else
                    return ChannelManager.getChannelList().get(position);
            } else {
                if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                    int page = position / cat.getMaxPageItems();
                    Log.d(TAG, "getItem: another if " + page);
                    downloadMovieList(cat, page, page + 1);
                    return null;
                } else
                    return cat.getChannels().get(position);
            }
        }

        /**
         * Records the last asked position, which the refresh code restores as the selection before
         * KitKat; on those versions it also calls getItem so the row's page gets queued.
         */
        @Override
        public long getItemId(int position) {
            lastId = position;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                getItem(lastId);

            }
            return position;
        }

        /**
         * Reuses convertView when given. Rows not loaded yet show "Loading..." and queue their
         * page; when it arrives, notifyDataSetChanged rebinds them with the station name.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.text_item3, parent, false);
            }


            final TextView cn = (TextView) convertView.findViewById(R.id.chan_name);

            if (cat.getId().equalsIgnoreCase("*")) {
                if (position >= ChannelManager.getChannelList().size() && position < cat.getTotalItems()) {
                    int page = position / cat.getMaxPageItems();
                    Log.d(TAG, "getView: if " + position + " " + cat.getMaxPageItems());
                    downloadMovieList(cat, page, page + 1);
                    cn.setText("Loading...");
                } else
                    cn.setText(ChannelManager.getChannelList().get(position).channelName());
            } else {

                if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                    int page = position / cat.getMaxPageItems();
                    Log.d(TAG, "getView: else " + page);
                    downloadMovieList(cat, page, page + 1);
                    cn.setText("Loading...");
                } else
                    cn.setText(cat.getChannels().get(position).channelName());
            }

            return convertView;
        }


    }

}
