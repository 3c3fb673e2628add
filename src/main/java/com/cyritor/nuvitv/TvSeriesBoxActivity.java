/*
 * Runs a TV-series browser with a category list on the left and a paged grid of series on the
 * right, plus a details panel for the focused grid item. Every network fetch goes through one FIFO
 * queue, `downloads`, which `dequeueDownload` drains one `DownloadMovieList` task at a time.
 * `gettingMovieList` marks that a task is running. `onMovieListDownloaded` pops the finished head
 * and starts the next. The grid adapter reports the category's full total and queues the missing
 * page whenever it is asked for an unloaded position. Category changes are debounced through
 * `catInfoTimer`. Searches reuse one shared category object, `movieSearchList`, which the
 * background task fills.
 */
package com.cyritor.nuvitv;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyritor.nuvitv.Adapters.CustomBoxArrayAdapter;
import com.cyritor.nuvitv.Config.Constants;
import com.cyritor.nuvitv.Models.SeriesCateogory;
import com.cyritor.nuvitv.Models.SeriesChannel;
import com.cyritor.nuvitv.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Besides the lifecycle and key handling, the activity serves as the callback target for the
 * series and search listener interfaces; the grid adapter, download queue and background tasks are
 * inner classes so they can reach its fields directly.
 */
public class TvSeriesBoxActivity extends Activity implements SeriesListener, SearchMovieListener {

    /**
     * Used by `getPublishDay` to count days between two dates, and by `getView` to turn a raw
     * publish date into the `DATE_FORMAT` string that `getPublishDay` expects.
     */
    Utils checkUtils;
    final String TAG = "TvSeriesBoxActivity";
    TextView age, actors, description, genre, length, rating, director, year, movieName, channelsCountTv;
    ImageView poster, sampleImg;
    MovieAdapter adapter;
    /**
     * Day/month/year with no leading zeros; `getPublishDay` uses it both to format today and to
     * parse the item date, so both sides of the day count share this format.
     */
    public static final String DATE_FORMAT = "d/M/yyyy";
    /**
     * The task currently working on the head of `downloads`; `dequeueDownload` replaces it, and
     * Back or `onDestroy` cancels it.
     */
    DownloadMovieList currentDownloadTask;
    Thread currentDownloadThread;
    /**
     * Set in `onDestroy` so that a task finishing afterwards returns from `onMovieListDownloaded`
     * without touching views.
     */
    boolean destroying;
    /**
     * `execOncePlease` swallows the first category-selection event; `gettingMovieList` is true
     * while a queued download runs; `isFocusOnVOD` lets one Back press from the grid be consumed
     * instead of closing; `catsListEmpty` stays true until the category list has an adapter;
     * `dismissCatInfoLayout` stops `catInfoTimer` from re-posting itself.
     */
    boolean execOncePlease, gettingMovieList,  isFocusOnVOD, catsListEmpty = true, tabletSize, dismissCatInfoLayout;
    AsyncTuneRunnable asyncTuneThread;
    /**
     * `selChannelPos` is the 1-based grid position shown in the "n / total" counter; `indexIs` is
     * the category index awaiting the debounce; `totalCategoryItems` is the total shown after the
     * slash.
     */
    int selChannelPos = 0, indexIs, totalCategoryItems, lastIdx;
    /**
     * Uptime in milliseconds of the most recent category selection, compared against by
     * `catInfoTimer`.
     */
    long lastCatShowing;
    EditText searchET;
    ImageButton searchButton;
    LinearLayout searchDialog;
    SeriesCateogory lastCat;
    RelativeLayout mainBack;
    /**
     * these are lists
     */
    ListView catsList;
    GridView chanList;
    HorizontalScrollView horizontalScrollView;
    /**
     * Screen size in pixels, snapped to common values in `onCreate`.
     */
    static int displayWidth, displayHeight;
    SeriesChannel waitPinChannel;
    /**
     * Debounce for category browsing: it re-posts itself every 100 ms until more than 500 ms have
     * passed since the latest selection, then loads that category into the grid. For example, with
     * selections at 0 ms and 300 ms, the checks at 100 to 800 ms fail (800 − 300 = 500 is not >
     * 500), and at about 900 ms the category chosen at 300 ms is shown.
     */
    Runnable catInfoTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if(SystemClock.uptimeMillis() - lastCatShowing > 500) {
                    // Marks the debounce as finished so the else branch stops re-posting until the
                    // next selection resets the flag.
                    dismissCatInfoLayout = true;
                    // `sampleImg` being visible is how the selection listener knows a timer is
                    // already pending, so hiding it here re-arms that listener.
                    sampleImg.setVisibility(View.GONE);
                    // Picks the category by the list position last recorded in `indexIs`; list
                    // order and `getSeriesCategories()` order are assumed to match.
                    SeriesCateogory cat = ChannelManager.getSeriesCategories().get(indexIs);
                    if(adapter == null)
                        adapter = new MovieAdapter(TvSeriesBoxActivity.this);
                    adapter.setCategory(cat);
                    // The "*" category (when not a search) draws its rows from the shared
                    // `ChannelManager` series list instead of its own channel vector, so fullness
                    // is measured there; the first page is requested when fewer than one page is
                    // loaded.
                    if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                        if (ChannelManager.getSeriesList().size() < cat.getMaxPageItems())
                            downloadMovieList(cat, 0, 1);
                    } else if (cat.getTotalItems() == 0 || cat.getVodChannels().size() < cat.getMaxPageItems())
                        downloadMovieList(cat, 0, 1);
                    adapter.notifyDataSetChanged();
                    chanList.setAdapter(adapter);
                    // A fresh category resets the counter to "1 / total", matching the first grid
                    // cell.
                    if (channelsCountTv != null && cat != null) {
                        totalCategoryItems = cat.getTotalItems();
                        channelsCountTv.setText("1" + " / " + totalCategoryItems );
                    }
                } else if (!dismissCatInfoLayout) {
                    Handler handler = new Handler();
                    handler.postDelayed(catInfoTimer, 100);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    /**
     * Query text read by the background task when the category passed to it is a search;
     * `onMainSearch` encodes spaces first, `onSearch` stores the text unchanged.
     */
    String searchedMovie = null;
    /**
     * When non-null during a search, the background task returns without fetching anything.
     */
    String abcMovie = null;
    /**
     * One search category reused for every search; it is locked on itself because the background
     * task adds results while the UI thread reads them.
     */
    SeriesCateogory movieSearchList = new SeriesCateogory();
    /**
     * Kept so that a second error arriving while a dialog is still open does not stack another
     * dialog.
     */
    AlertDialog errorDialog;


    /**
     * Builds the views and listeners and decides whether categories must be downloaded. `init()`
     * runs early because the selection listeners write into the details views it binds.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_series_box);
        try {
            mainBack = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // Loads the screen background asynchronously; the settings colour is shown while
            // loading and if loading fails.
            Glide.with(TvSeriesBoxActivity.this)
                    .load(R.drawable.test2)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            mainBack.setBackground(resource);
                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            mainBack.setBackgroundColor(ContextCompat.getColor(TvSeriesBoxActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            mainBack.setBackgroundColor(ContextCompat.getColor(TvSeriesBoxActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        } catch (Exception e) {
            mainBack.setBackgroundColor(ContextCompat.getColor(TvSeriesBoxActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        // False so the selection event that fires when the category adapter is first attached is
        // ignored by the listener below.
        execOncePlease = false;
        init();
        checkUtils = new Utils();
        horizontalScrollView = (HorizontalScrollView)findViewById(R.id.hor_scroll_view);
        sampleImg = (ImageView)findViewById(R.id.sample_img);
        tabletSize = getResources().getBoolean(R.bool.isTablet);
        // Tablets get fullscreen with system UI and action bar hidden; phones get fullscreen and
        // keep the screen on.
        if(tabletSize){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar ab = getActionBar();
            if(ab != null)
                ab.hide();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                hideActionBar();
        }
        else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Shared static series and category state is emptied here, before the emptiness check near
        // the end of `onCreate` that decides whether to download the category list.
        ChannelManager.seriesList.clear();
        ChannelManager.seriesCategories.clear();
        SeriesCateogory.clear();
        SeriesChannel.clear();
        searchET = (EditText) findViewById(R.id.search_et);
        searchButton = (ImageButton) findViewById(R.id.movie_drama_search_button);
        searchDialog = (LinearLayout) findViewById(R.id.search_dialog);
        searchDialog.setVisibility(View.INVISIBLE);
        // An empty search box only shows a toast; otherwise the text goes to `onMainSearch`, which
        // queues a search download.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(searchET != null && searchET.getText().toString().isEmpty()) {
                    Toast.makeText(TvSeriesBoxActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                } else {
                    TvSeriesBoxActivity.this.onMainSearch(searchET.getText().toString(), null);
                }
            }
        });
        catsList = (ListView) findViewById(R.id.cat_list);
        chanList = (GridView) findViewById(R.id.vod_chan_list);
        channelsCountTv = (TextView) findViewById(R.id.channels_count);
        // Back in the grid scrolls to the category column and sets `isFocusOnVOD`. Returning false
        // lets the same press reach `onKeyDown`, which clears the flag and consumes it instead of
        // closing.
        chanList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
                    isFocusOnVOD = true;
                    horizontalScrollView.setSmoothScrollingEnabled(true);
                    horizontalScrollView.arrowScroll(View.FOCUS_LEFT);
                }
                return false;
            }
        });

        // Right on the category list moves focus to the first grid cell and scrolls the grid into
        // view. The search bar appears 700 ms later, after the scroll. Returning false keeps
        // default key handling.
        catsList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN){
                    try {
                        Log.d(TAG, "onKey: calls");
                        chanList.setSelection(0);
                        chanList.requestFocus();
                        horizontalScrollView.setSmoothScrollingEnabled(true);
                        horizontalScrollView.arrowScroll(View.FOCUS_RIGHT);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(searchDialog != null) {
                                    searchDialog.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 700);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        // Focus returning to the categories hides the search bar again.
        catsList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    searchDialog.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Focus routing: left, up and down from the search field, and up and down from its button,
        // all lead back to the grid.
        catsList.setNextFocusRightId(R.id.vod_chan_list);
        searchET.setNextFocusLeftId(R.id.vod_chan_list);
        searchET.setNextFocusDownId(R.id.vod_chan_list);
        searchET.setNextFocusUpId(R.id.vod_chan_list);
        searchButton.setNextFocusDownId(R.id.vod_chan_list);
        searchButton.setNextFocusUpId(R.id.vod_chan_list);

        // Five columns on tablets, four otherwise; a density of 560 dpi overrides this to five
        // below.
        if(tabletSize)
            chanList.setNumColumns(5);
        else
            chanList.setNumColumns(4);

        DisplayMetrics metrics1 = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics1);
        Log.d(TAG, "metrics density: " + metrics1.density);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Heights strictly between 1000 and 1400 snap to 1080 and those between 650 and 800 to
        // 720; for example 1200 becomes 1080, while 900 is left unchanged.
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " + displayHeight);
        if(displayHeight > 1000 && displayHeight < 1400){
            displayHeight = 1080;
        }else if(displayHeight > 650 && displayHeight < 800){
            displayHeight = 720;
        }
        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);
        // Widths strictly between 1850 and 2000 snap to 1920 and those between 1200 and 1350 to
        // 1280; for example 1440 stays as measured.
        if(displayWidth > 1850 && displayWidth < 2000){
            displayWidth = 1920;
        }else if(displayWidth > 1200 && displayWidth < 1350){
            displayWidth = 1280;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int densityDpi = metrics.densityDpi;
        if(densityDpi == 560){
            chanList.setNumColumns(5);
        }

        // Each later selection records the index and either extends a pending debounce (sample
        // image visible) or starts a new one by posting `catInfoTimer` and showing the image. The
        // first event is skipped through `execOncePlease`.
        catsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    try {
                            if (execOncePlease) {
                                indexIs = position;
                                if (sampleImg.getVisibility() == View.VISIBLE) {
                                    lastCatShowing = SystemClock.uptimeMillis();
                                }
                                else {
                                    dismissCatInfoLayout = false;
                                    Handler handler = new Handler();
                                    handler.postDelayed(catInfoTimer, 100);
                                    lastCatShowing = SystemClock.uptimeMillis();
                                    sampleImg.setVisibility(View.VISIBLE);

                                }
                        }
                        // Set after the check, so only the very first callback is ignored.
                        execOncePlease = true;
                           searchDialog.setVisibility(View.INVISIBLE);
                    }catch (Exception e){e.printStackTrace();}
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            // A click opens the detail screen for the clicked series if the network is up and the
            // item is loaded. For the "*" category the item comes from the shared series list,
            // otherwise from the category's own channels. An unloaded position leaves `ch` null
            // and nothing happens.
            chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id)
                {
                    try {
                        if (isNetworkAvailable()) {
                            SeriesCateogory cat = adapter.getCategory();
                            SeriesChannel ch = null;
                            if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                                if (ChannelManager.getSeriesList().size() > position)
                                    ch = ChannelManager.getSeriesList().get(position);

                            } else if (cat.getVodChannels().size() > position) { ch = cat.getVodChannels().get(position); }

                            if (ch != null) {
                                // The detail screen reads the channel and category from
                                // `ChannelManager`, so both are stored before it starts; series
                                // with no files are still stored but do not open it.
                                ChannelManager.setSeriesChannel(ch);
                                if(ch.getHasFiles() > 0){
                                    ChannelManager.setSeriesCat(cat);
                                    Log.d(TAG, "onItemClick: drama viva");
                                    Intent intent = new Intent(TvSeriesBoxActivity.this, TvSeriesDetailActivity.class);
                                    startActivity(intent);
                                }else {
                                    return;
                                }
                            }
                        } else {
                            Toast.makeText(TvSeriesBoxActivity.this, "Please make sure that device is properly connected to network.", Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(TvSeriesBoxActivity.this, "e: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                }
            });


        // On KitKat and later, moving the grid selection fills the details panel and the counter.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    try {
                        // `getItem` returns null for an unloaded position after queuing its page,
                        // so the panel keeps the previous series while the counter still advances.
                        SeriesChannel item = (SeriesChannel) TvSeriesBoxActivity.this.adapter.getItem(position);
                        if (item != null) {
                            try {
                                Picasso.with(TvSeriesBoxActivity.this).load(item.logoUrl()).placeholder(R.drawable.placeholderblue1).into(poster);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            movieName.setText(item.channelName());
                            rating.setText("Rating: " + item.getRatingImdb());
                            age.setText("PG - " + item.getAge());
                            genre.setText(item.channelCategory());
                            year.setText(item.getYear());
                            length.setText(item.getTime());
                            director.setText("Director: " + item.getDirector());
                            actors.setText("Actors: " + item.getActors());
                            description.setText(item.channelDescription());

                        }

                        // Stored 1-based for display: position 0 shows "1 / total".
                        selChannelPos = position + 1;

                        try {
                            if (channelsCountTv != null) {
                                channelsCountTv.setText(selChannelPos + " / " + totalCategoryItems);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // With no categories, a null-category download fetches the category list and the first
        // page of the first category. Otherwise the existing lists are attached, with the "*"
        // category in the grid, and `onMovieListDownloaded(null)` refreshes them.
        if (ChannelManager.getSeriesCategories().isEmpty()) {
            downloadMovieList(null, 0, 1);
        } else {
            catsList.setAdapter(new CustomBoxArrayAdapter(this, ChannelManager.getSeriesCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;

            SeriesCateogory cat = SeriesCateogory.lookupCategoryByNumber("*");
            if (cat != null) {
                this.adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            }
            onMovieListDownloaded(null);
        }
        destroying = false;

        // If the navigation or fullscreen flag is cleared, for example after a touch reveals the
        // bars, they are hidden again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                        || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideActionBar();
                }
            }
        });
    }

    /**
     * Binds the details panel views filled by the grid selection listener.
     */
    private void init () {
        movieName = (TextView)findViewById(R.id.movie_name_is);
        genre = (TextView)findViewById(R.id.genre);
        age = (TextView)findViewById(R.id.age);
        year = (TextView)findViewById(R.id.year);
        length = (TextView)findViewById(R.id.length);
        rating = (TextView)findViewById(R.id.rating);
        director = (TextView)findViewById(R.id.director);
        actors = (TextView)findViewById(R.id.actors);
        description = (TextView)findViewById(R.id.description);
        poster = (ImageView)findViewById(R.id.poster);
    }

    /**
     * Only tablets hide the action bar; the work is done by `HomeActivity.hideActionBar`.
     */
    public void hideActionBar() {
        if (tabletSize) {
            HomeActivity.hideActionBar(this);
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable () {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    void showProgress() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

        }
    }

    void hideProgress() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        }
    }

    /**
     * Search is swallowed. Back first clears `isFocusOnVOD` if the grid set it. Otherwise it flags
     * the tune runnable and the current download as canceled and finishes. Those flags are only
     * checked between retry rounds, so an in-flight request still completes.
     */
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(isFocusOnVOD) {
                isFocusOnVOD = false;
                return true;
            }
            hideProgress();
            if (asyncTuneThread != null) {
                asyncTuneThread.Cancel();
                asyncTuneThread = null;
            }
            if (currentDownloadTask != null) {
                currentDownloadTask.Cancel();
                currentDownloadTask = null;
            }
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Locks the shared search category, since the background task may be adding to it.
     */
    private void clearMovieSearchList() {
        synchronized(movieSearchList) {
            movieSearchList.clearVodChannels();
        }
    }

    /**
     * Copies a page of results into the search category, skipping censored entries and lowering
     * its total for each one so the grid count matches the rows. For example, 10 results with 2
     * censored give 8 rows and a total reduced by 2. A null list is ignored.
     */
    private void updateMovieSearchList(Vector<SeriesChannel> list) {
        if(list == null)
            return;

        synchronized(movieSearchList) {
            Iterator<SeriesChannel> it = list.iterator();
            while(it.hasNext()) {
                SeriesChannel ch = it.next();
                if(!ch.isCensored())
                    movieSearchList.addVodChannel(ch);
                else
                    movieSearchList.setTotalItems(movieSearchList.getTotalItems() - 1);
            }
        }
    }

    private SeriesChannel getMovieSearchList(int index) {
        synchronized(movieSearchList) {
            return movieSearchList.getVodChannels().get(index);
        }
    }

    private int sizeMovieSearchList() {
        synchronized(movieSearchList) {
            return movieSearchList.getVodChannels().size();
        }
    }

    /**
     * Request code 100 with still no categories triggers a fresh category download; the bars are
     * hidden again on every return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult req="+requestCode+", res="+resultCode);
        hideProgress();
        if(requestCode == 100 && ChannelManager.getSeriesCategories().isEmpty())
            downloadMovieList(null, 0, 1);

        hideActionBar();
    }

    /**
     * Queues a fetch of category `cat` for pages `start` to `end`, unless an equal `DownloadItem`
     * is already queued. The adapter calls this for every unloaded cell it draws, so the check
     * keeps one request per page. With 20 items per page, positions 20 to 39 all map to one item
     * (cat, 1, 2).
     */
    public void downloadMovieList (SeriesCateogory cat, int start, int end) {
        DownloadItem item = new DownloadItem(cat, start, end);
        boolean found = false;
        Iterator<DownloadItem> it = downloads.iterator();
        while(it.hasNext()) {
            DownloadItem queued = it.next();
            if(queued.equals(item)) {
                found = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }

        if(!found)
            downloads.add(item);
        // Called whether or not the item was added, so a queue left idle gets started again.
        dequeueDownload();
    }

    /**
     * Starts the head of the queue unless one is already running. The head stays in `downloads`
     * while it runs and is removed only in `onMovieListDownloaded`, which then calls this again
     * for the next item.
     */
    void dequeueDownload() {
        if(downloads.isEmpty() || gettingMovieList)
            return;
        DownloadItem item = downloads.get(0);
        gettingMovieList = true;
        // Flags any previous task as canceled before replacing the reference.
        if(currentDownloadTask != null)
            currentDownloadTask.Cancel();
        Log.d(TAG, "dequeueDownload: ");
        currentDownloadTask = new DownloadMovieList(TvSeriesBoxActivity.this, item.cat, item.start, item.end);
        currentDownloadTask.execute();
        showProgress();
    }

    /**
     * `destroying` is set first so a task that still finishes skips the UI work. `cancel(true)` on
     * an `AsyncTask` stops `onPostExecute` from being called.
     */
    public void onDestroy (){
        destroying = true;
        if(currentDownloadTask != null)
            currentDownloadTask.cancel(true);
        currentDownloadTask = null;
        if(currentDownloadThread != null && currentDownloadThread.isAlive()) {
            //noinspection deprecation
            currentDownloadThread.stop();
        }
        currentDownloadThread = null;

        super.onDestroy();
    }

    /**
     * Runs on the UI thread when a download finishes, and once from `onCreate`. It attaches or
     * refreshes the grid adapter, pops the finished queue head, starts the next download, and
     * reports a nonzero `StalkerProtocol` error with a dialog whose dismissal closes the activity.
     */
    public void onMovieListDownloaded (final SeriesCateogory cat) {
        if(destroying)
            return;
        try {

        if(channelsCountTv != null) {
            channelsCountTv.setText(selChannelPos + " / " + totalCategoryItems );
        }
        Log.d(TAG,"onMovieListDownloaded: movies");
        if(adapter == null) {
            Log.d(TAG,"onMovieListDownloaded: if movies");
            SeriesCateogory cat2 = cat;
            // With no category given, falls back to the first category found by its display name.
            if(cat2 == null && !ChannelManager.getSeriesCategories().isEmpty())
                cat2 = SeriesCateogory.lookupCategory(ChannelManager.getSeriesCategoriesString().get(0));
            if(cat2 != null) {
                Log.d(TAG,"onMovieListDownloaded: comes in else movies " + cat2.getChannels().size());
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat2);
                chanList.setAdapter(adapter);
            }
        } else {
            Log.d(TAG,"onMovieListDownloaded: else movies");
            if(cat != null) {
                // Search results take over the grid only when the adapter is not already showing a
                // search, so an ordinary page arriving afterwards does not replace the search.
                if(cat.isSearch() && !adapter.getCategory().isSearch()) {
                    adapter.setCategory(cat);
                }
            }
            adapter.notifyDataSetChanged();
            // Before KitKat the adapter is re-attached and the selection restored from the last
            // position the grid asked an id for; newer versions only redraw.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                int lastPosition = adapter.getLastId();
                chanList.setAdapter(adapter);
                chanList.setSelection(lastPosition);
            } else {
                chanList.invalidate();
            }

        }
        // The head must be removed and the flag cleared before `dequeueDownload`, otherwise the
        // same item would be started again or the call would return at once.
        downloads.remove(0);
        gettingMovieList = false;
        hideProgress();
        dequeueDownload();

        // Shown only when no error dialog from an earlier call is still open. The wording depends
        // on `Constants.stalkerProtocolStatus`; OK cancels the dialog, which dismisses it and
        // finishes the activity.
        if(StalkerProtocol.getLastError() != 0 &&
                (errorDialog == null || !errorDialog.isShowing())) {
            if(Constants.stalkerProtocolStatus == 1) {
                AlertDialog ad = new AlertDialog.Builder(this).create();
                errorDialog = ad;
                ad.setTitle("Account Expired");
                ad.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss (DialogInterface dialog) {
                        finish();
                    }
                });
                try {
                    ad.show();
                } catch(Exception e) {}
            } else {
                AlertDialog ad = new AlertDialog.Builder(this).create();
                errorDialog = ad;
                ad.setTitle("Error");
                ad.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss (DialogInterface dialog) {
                        finish();
                    }
                });
                try {
                    ad.show();
                } catch(Exception e) {}
            }
        }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Runs one queued download off the UI thread, re-authenticating on a 403 and repeating, and
     * hands the result back through `onProgressUpdate` and `onPostExecute`.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {
        SeriesCateogory cat;
        TvSeriesBoxActivity context;
        int start, end;
        boolean canceled;

        /**
         * Only sets a flag read by the retry loop's condition; it does not interrupt a request
         * already running and is separate from `AsyncTask.cancel`.
         */
        public void Cancel () {
            canceled = true;
        }

        public DownloadMovieList(TvSeriesBoxActivity context, SeriesCateogory cat, int start, int end) {
            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
        }

        /**
         * First obtains a bearer and loads profiles when no auth exists or a 403 asked for a
         * retry. A profile result of 2 with stored credentials triggers `doAuth` and a second
         * profile load; any remaining nonzero result ends the task. Every return still reaches
         * `onPostExecute`, which pops the queue.
         */
        @Override
        protected String doInBackground(String... args) { context.gettingMovieList = true;
            Log.d(TAG, "doInBackground: called movies");
            int retries = 0;
            boolean needsAuth = false;

            do {
                if (needsAuth || StalkerThread.getAuth() == null) {
                    String bearer = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(bearer);

                    int px = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), bearer, context);
                    if (px == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean ok = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), bearer, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if (!ok) {
                            return null;
                        }

                        px = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), bearer, context);
                        if (px != 0)
                            return null;
                    } else if (px != 0)
                        return null;

                }

                // Search path: one request using `end` as the page argument and the current query
                // text, with results merged into the shared search category. There is no retry
                // loop here.
                if (cat != null && cat.isSearch() && context.searchedMovie != null) {
                    Vector<SeriesChannel> result = StalkerProtocol.searchTvSeries(StalkerThread.getMac(),
                            StalkerThread.getHost(), StalkerThread.getAuth(), cat, end, context.searchedMovie);
                    context.updateMovieSearchList(result);
                    totalCategoryItems = cat.getTotalItems();
                    return null;
                }

                // A search carrying `abcMovie` ends here, fetching nothing.
                if (cat != null && cat.isSearch() && context.abcMovie != null) {
                    return null;
                }

                try {
                    // No category means the initial load: categories first, then the first page of
                    // the first category. `retries` allows a 403 to repeat the loop twice: the
                    // first two 403s give 1 and 2, which are below 3, and the third gives 3.
                    if (cat == null) {
                        Vector<SeriesCateogory> cats = StalkerProtocol.getTvSeriesCategory(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                        if (StalkerProtocol.getLastError() == 403 && (++retries) < 3)
                            needsAuth = true;
                        else
                            needsAuth = false;
                        if (cats.isEmpty()) {
                            // Jumps to the loop condition, so an empty category list repeats only
                            // when a 403 asked for re-authentication; otherwise the task ends.
                            continue;
                        }
                        ChannelManager.updateSeriesCategories(cats, context);

                        // Lets the UI thread fill the category list before the first page is
                        // fetched.
                        publishProgress(args);

                        // Page range `start`..`end` of the first category; its total is copied
                        // into the counter field afterwards.
                        Vector<SeriesChannel> vod = StalkerProtocol.getSeriesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), ChannelManager.getSeriesCategories().get(0), start, end);

                        ChannelManager.updateSeriesList(vod);
                        try {
                            totalCategoryItems = ChannelManager.getSeriesCategories().get(0).getTotalItems();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        // For a given category the page is merged through
                        // `ChannelManager.updateSeriesList`, and the counter total comes from that
                        // category.
                        Vector<SeriesChannel> vod = StalkerProtocol.getSeriesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);

                        ChannelManager.updateSeriesList(vod);
                        try {
                            totalCategoryItems = cat.getTotalItems();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            } while (needsAuth && !canceled);

            return null;
        }

        /**
         * Called on the UI thread after the category list has been stored.
         */
        @Override
        protected final void onProgressUpdate(String... args) {
            onMoviesListUpdate(cat);
        }

        /**
         * Always runs when the task ends without being canceled, including the early returns,
         * which is what keeps the queue moving.
         */
        @Override
        protected final void onPostExecute(String result) {
            context.onMovieListDownloaded(cat);
        }
    }

    /**
     * Labels a `d/M/yyyy` date relative to today: 0 days is "Today", 1 is "Yesterday", 2 to 7 are
     * "Last Week". Anything else, including a negative count, becomes the full month name and
     * year, for example a date 30 days back shows its month and year. An unparsable date gives
     * "month".
     */
    private String getPublishDay(String date){
        String dayName = null;

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String formattedDate = sdf.format(calendar.getTime());
        long days = checkUtils.getDaysBetweenDates(date, formattedDate);

        if(days == 0){
            dayName = "Today";
        }else if(days == 1){
            dayName = "Yesterday";
        }else if(days == 2 || days == 3 || days == 4 || days == 5 || days == 6 || days == 7) {
            dayName = "Last Week";
        }else {
            try{
                sdf = new SimpleDateFormat("MMMM yyyy");
                Date parsedDate = new SimpleDateFormat(DATE_FORMAT).parse(date);
                calendar = Calendar.getInstance();
                calendar.setTime(parsedDate);
                dayName = sdf.format(calendar.getTime());
            }catch (ParseException e){
                e.printStackTrace();
                dayName = "month";
            }
        }
        return dayName;
    }

    /**
     * Starts the player with the stream URL, description, logo and name as extras, returning
     * through `onActivityResult` with the given request code.
     */
    protected void openPlayer(String url, String desc, String logoUrl, String name, int requestCode) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("description", desc);
        intent.putExtra("logo", logoUrl);
        intent.putExtra("name", name);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCancelSerie() {
        // not used here
    }

    @Override
    public void onOpenSerie(String code) {
        // not used here
    }

    private void searchChannel (String tag) {
        //not used here
    }

    @Override
    public void onSearchDone () {
        // not used here
    }

    /**
     * Called on the UI thread by `AsyncTuneRunnable`. Any nonzero protocol error shows a dialog
     * whose OK closes this activity. Otherwise it plays `streamUrl`, or the channel's own URL when
     * that is null or empty, passing the actors text as the description.
     */
    public void asyncTune(SeriesChannel ch, String streamUrl) {
        if(StalkerProtocol.getLastError() != 0) {
            if(Constants.stalkerProtocolStatus == 1) {
                AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setTitle("Error");
                ad.setMessage("Cannot Play at this time. please try later.");
                ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss (DialogInterface dialog) {
                    }
                });
                try {
                    ad.show();
                } catch(Exception e) {}
            } else {
                AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setTitle("Error");
                ad.setMessage("Cannot Play at this time. please try later.");
                ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss (DialogInterface dialog) {
                    }
                });
                try {
                    ad.show();
                } catch(Exception e) {}
            }
            return;
        }

        String url;
        if(streamUrl == null || streamUrl.isEmpty())
            url = ch.streamUrl();
        else
            url = streamUrl;
        Log.d("Bala", "go to player...");

        openPlayer(url, ch.getActors(), ch.logoUrl(), ch.channelName(), 0);
    }

    /**
     * Searches inside the category currently in the grid, so `adapter` must already be set. Spaces
     * become "%20" ("star wars" becomes "star%20wars"). The shared search category takes that
     * category's ids and is queued with page range (0, 0).
     */
    public void onMainSearch(String searchedMovie, String abcMovie) {
        this.searchedMovie = searchedMovie.replaceAll(" ", "%20");
        this.abcMovie = abcMovie;
        SeriesCateogory searchCat = adapter.getCategory();
        clearMovieSearchList();
        movieSearchList.setIds(searchCat.getId(), searchCat.getTitle(), searchCat.getAlias());
        movieSearchList.setSearch(true);
        downloadMovieList(movieSearchList, 0, 0);
    }

    /**
     * Listener entry point: stores the text unencoded and queues the search with range (1, 1).
     */
    @Override
    public void onSearch(String searchedMovie, String abcMovie) {
        this.searchedMovie = searchedMovie;
        this.abcMovie = abcMovie;
        SeriesCateogory searchCat = adapter.getCategory();
        clearMovieSearchList();
        movieSearchList.setIds(searchCat.getId(), searchCat.getTitle(), searchCat.getAlias());
        movieSearchList.setSearch(true);
        downloadMovieList(movieSearchList, 1, 1);

    }

    /**
     * Progress callback from the download task. The first call attaches the category list. Later
     * calls create the grid adapter if needed, or refresh it only while a download is running,
     * with the same search takeover and pre-KitKat re-attach as `onMovieListDownloaded`.
     */
    public void onMoviesListUpdate(SeriesCateogory cat) {
        if(catsListEmpty){
            Log.d(TAG,"onMoviesListUpdate: called if");
            catsList.setAdapter(new CustomBoxArrayAdapter(this, ChannelManager.getSeriesCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;
        } else {
            Log.d(TAG,"onMoviesListUpdate: called else");
            SeriesCateogory cat2 = cat;
            if(cat2 == null)
                cat2 = SeriesCateogory.lookupCategory(ChannelManager.getSeriesCategoriesString().get(0));
            if(adapter == null && cat2 != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat2);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if(adapter != null && gettingMovieList) {
                if(cat2.isSearch() && !adapter.getCategory().isSearch()) {
                    adapter.setCategory(cat2);
                }
                adapter.notifyDataSetChanged();
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int lastPosition = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastPosition);
                } else {
                    chanList.invalidate();
                }
            }
        }
    }

    public boolean isGettingMovieList () {
        return gettingMovieList;
    }

    /**
     * Resolves a playable URL for one series on a worker thread, then calls `asyncTune` on the UI
     * thread unless canceled.
     */
    class AsyncTuneRunnable implements Runnable {
        String streamUrl;
        TvSeriesBoxActivity context;
        boolean canceled;
        SeriesChannel ch;
        String cmd;

        public AsyncTuneRunnable(TvSeriesBoxActivity activity, String cmd, SeriesChannel ch) {
            this.context = activity;
            this.cmd = cmd;
            this.ch = ch;
        }

        public void Cancel () {
            this.canceled = true;
        }

        // Runs inside a separate thread
        @Override
        public void run() {
            streamUrl = "";
            boolean needsAuth;
            int retries = 0;

            do {
                needsAuth = false;
                // `retries` above zero forces new auth on a retry; an auth or profile failure
                // breaks out and still posts `asyncTune`.
                if(StalkerThread.getAuth() == null || retries != 0) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);

                    int px = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if(px == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean ok = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if (!ok) {
                            break;
                        }

                        px = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                        if(px != 0)
                            break;
                    } else if(px != 0)
                        break;
                }
                // Defaults to a media path built from the channel number; a stream URL that is not
                // an absolute http, https, rtmp or rtsp address is sent as the command instead.
                String cmd = "/media/" + ch.channelNumber() + ".mpg";
                String selectedSerie = ch.getSelectedSerie();
                if(!ch.streamUrl().startsWith("http://") && !ch.streamUrl().startsWith("https://") && !ch.streamUrl().startsWith("rtmp://") && !ch.streamUrl().startsWith("rtsp://"))
                    cmd = ch.streamUrl();
                streamUrl = StalkerProtocol.createVodTmpUrl(StalkerThread.getMac(),
                        StalkerThread.getHost(), StalkerThread.getAuth(), cmd, selectedSerie, "");
                // A 403 triggers only one retry: `++retries` gives 1, which is below 2, and a
                // second 403 gives 2, which is not.
                if(StalkerProtocol.getLastError() == 403 && (++retries) < 2)
                    needsAuth = true;

            } while (needsAuth && !canceled);

            // A canceled run posts nothing, so Back stops the player from opening once the loop
            // exits.
            if (canceled)
                return;

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.asyncTune(ch, streamUrl);
                }
            });
        }
    }

    /**
     * Grid adapter over one category. The count is the category's full total, not the loaded
     * count, so unloaded cells exist and queue their page when asked for.
     */
    class MovieAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        /**
         * Last position passed to `getItemId`; used before KitKat to restore the selection after
         * re-attaching.
         */
        int lastId = -1;
        SeriesCateogory cat;


        public MovieAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setCategory(SeriesCateogory cat) {
            this.cat = cat;
        }

        public SeriesCateogory getCategory() {
            return cat;
        }

        public int getLastId() {
            return lastId;
        }

        /**
         * Returns the server-reported total, so the grid's length is known before all pages have
         * loaded.
         */
        public int getCount() {
            int nItems = cat.getTotalItems();
            Log.d(TAG, "getCount() movies " + nItems);
            return nItems;
        }

        /**
         * Returns null for a negative position. For a position within the total but not yet
         * loaded, it queues page `position / maxPageItems` as range (page, page + 1) and returns
         * null. For example, with 14 per page, position 30 gives page 2 and range (2, 3). Loaded
         * rows come from the shared list for "*" or from the category otherwise.
         */
        public Object getItem(int position) {
            if(position < 0)
                return null;

            if(cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                if (position >= ChannelManager.getSeriesList().size() && position < cat.getTotalItems()) {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    return null;
                }

                return ChannelManager.getSeriesList().get(position);
            }

            if(position >= cat.getVodChannels().size() && position < cat.getTotalItems()) {
                int page = position / cat.getMaxPageItems();
                downloadMovieList(cat, page, page+1);
                return null;
            }
            return cat.getVodChannels().get(position);
        }

        /**
         * Records the position for the pre-KitKat selection restore.
         */
        public long getItemId(int position) {
            lastId = position;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // requests the page holding this position if it is not loaded yet
                SeriesChannel ch = (SeriesChannel) getItem(lastId);
            }

            return position;
        }

        /**
         * Recycles `convertView`. An unloaded cell shows "Loading..." and queues its page; a
         * loaded one shows title, rating (only visible on tablets), publish label and logo. A pub
         * date equal to the text "null" shows a fixed label instead of going through
         * `getPublishDay`.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            if (convertView == null) {
                vi = inflater.inflate(R.layout.category_text_item3, parent, false);
            }

            TextView title = (TextView) vi.findViewById(R.id.label);
            TextView rating = (TextView)vi.findViewById(R.id.movie_rating);
            ImageView ratingStar = (ImageView) vi.findViewById(R.id.rating_start);
            TextView age = (TextView) vi.findViewById(R.id.pub_date);
            ImageView movieLogo = (ImageView) vi.findViewById(R.id.movie_logo);

            if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                if (position >= ChannelManager.getSeriesList().size() && position < cat.getTotalItems()) {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    title.setText("Loading...");
                    age.setText("");
                } else {
                    SeriesChannel ch = ChannelManager.getSeriesList().get(position);
                    title.setText(ch.channelName());
                    rating.setText(ch.getRatingImdb());
                    if (tabletSize) {
                        rating.setVisibility(View.VISIBLE);
                        ratingStar.setVisibility(View.VISIBLE);
                    } else {
                        rating.setVisibility(View.GONE);
                        ratingStar.setVisibility(View.GONE);
                    }
                    if(ch.getPubDate().equals("null")){
                        age.setText("January 1970");
                    }else {
                        age.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                    }

                    try {

                        // Picasso loads the logo sized to the view, with the same placeholder
                        // shown while loading and on error.
                        Picasso.with(TvSeriesBoxActivity.this).load(ch.logoUrl()).fit()
                                .placeholder(R.drawable.placeholderblue1)
                                .error(R.drawable.placeholderblue1).into(movieLogo);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (position >= cat.getVodChannels().size() && position < cat.getTotalItems()) {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    title.setText("Loading...");
                    age.setText("");
                } else {
                    SeriesChannel ch = cat.getVodChannels().get(position);
                    title.setText(ch.channelName());
                    rating.setText(ch.getRatingImdb());
                    if (tabletSize) {
                        rating.setVisibility(View.VISIBLE);
                        ratingStar.setVisibility(View.VISIBLE);
                    } else {
                        rating.setVisibility(View.GONE);
                        ratingStar.setVisibility(View.GONE);
                    }
                    if(ch.getPubDate().equals("null")){
                        age.setText("January 1970");
                    }else {
                        age.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                    }

                    try {

                        Picasso.with(TvSeriesBoxActivity.this).load(ch.logoUrl()).fit()
                                .placeholder(R.drawable.placeholderblue1)
                                .error(R.drawable.placeholderblue1).into(movieLogo);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

            return vi;
        }
    }

    /**
     * One queued fetch: a category (null for the initial category load) and a page range.
     */
    class DownloadItem {
        public SeriesCateogory cat;
        public int start;
        public int end;

        public DownloadItem(SeriesCateogory cat, int start, int end) {
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        /**
         * Two null categories match whatever their ranges. Otherwise items match when the search
         * flag agrees, the ids are equal ignoring case, and start and end are equal.
         * `downloadMovieList` uses this to drop duplicate page requests.
         */
        @Override
        public boolean equals(Object o) {
            if(!(o instanceof DownloadItem))
                return false;

            DownloadItem other = (DownloadItem)o;
            if(other.cat == null && cat == null)
                return true;
            if(other.cat == null || cat == null)
                return false;

            if(other.cat.isSearch() != cat.isSearch())
                return false;
            if(other.cat.getId().equalsIgnoreCase(cat.getId()) && other.start == start && other.end == end)
                return true;

            return false;
        }
    }

    /**
     * FIFO used by `downloadMovieList` and `dequeueDownload`; while `gettingMovieList` is true,
     * its head is the item being fetched.
     */
    List<DownloadItem> downloads = new ArrayList<DownloadItem>();
}
