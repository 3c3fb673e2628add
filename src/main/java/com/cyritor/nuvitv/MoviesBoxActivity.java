/*
 * Browses a server's video-on-demand catalogue on a two-pane TV-style screen, with a category list
 * on the left and a poster grid on the right, plus a details panel, a search bar and a PIN prompt
 * for censored categories. Every server request goes into a first-in, first-out queue of
 * DownloadItem entries, and one DownloadMovieList AsyncTask at a time serves them. The task logs
 * in through StalkerProtocol when needed and stores results in the shared ChannelManager lists or
 * in the search category. It reports back through onMoviesListUpdate and onMovieListDownloaded,
 * which refresh the grid and start the next queued request. MovieAdapter sizes the grid by the
 * server's reported total, so scrolling into cells that are not loaded yet queues the page that
 * holds them. Picking a cell opens one of three detail screens, and AsyncTuneRunnable plus
 * asyncTune resolve a stream URL and open the player.
 */
package com.cyritor.nuvitv;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.cyritor.nuvitv.Models.VodCategory;
import com.cyritor.nuvitv.Models.VodChannel;
import com.cyritor.nuvitv.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Most state sits in package-private fields. The non-static inner classes (the download task, the
 * tune runnable and the adapter) read and write these fields directly, so they share the
 * activity's flags, queue and counters rather than keeping copies.
 */
public  class MoviesBoxActivity extends Activity implements SeriesListener {



    final String TAG = "MoviesBoxActivity";

    RelativeLayout mainBack;
    MovieAdapter adapter;
    HorizontalScrollView horizontalScrollView;
    /**
     * Set when Back is pressed inside the grid. onKeyDown then consumes that same Back and clears
     * the flag, so the first Back only scrolls back to the categories and a second Back closes the
     * screen.
     */
    boolean isFocusOnVOD;
    int lastIdx;
    /**
     * Position of the category chosen last in catsList. catInfoTimer reads it when it finally
     * loads a category, which may be several selection events later.
     */
    int indexIs;

    Utils checkUtils;

    ListView catsList;
    GridView chanList;

    //imageview
    ImageView poster, sampleImg;


    //text views
    TextView movieName, genre, age, year, length, rating, director, actors, description, channelsCountTv;

    // search views
    EditText searchET;
    ImageButton searchButton;
    LinearLayout searchDialog;


    private int lastExpandedPosition = -1;
    public static boolean ifChildEpisode;
    public static String childEpisodeNum = "";
    /**
     * Screen size in pixels, taken in onCreate and snapped to common sizes when close to them, for
     * example a reported height of 1200 becomes 1080.
     */
    static int displayWidth, displayHeight;

    List<String> seriesListIs = new ArrayList<String>();

    public static final String DATE_FORMAT = "d/M/yyyy";

    /**
     * totalCategoryItems holds the reported item count of the shown category, and selChannelPos
     * holds the 1-based position of the selected cell. Together they make the "x / total" counter.
     * The download task also writes totalCategoryItems from its worker thread.
     */
    int totalCategoryItems, selChannelPos = 0;

    /**
     * Uptime in milliseconds of the latest category selection. catInfoTimer waits until 500 ms
     * have passed since this moment before it loads anything.
     */
    long lastCatShowing;
    Runnable catInfoTimer;
    /**
     * False while a wait for a category selection is in progress. catInfoTimer keeps reposting
     * itself every 100 ms until it sets this to true and acts.
     */
    boolean dismissCatInfoLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_box);

        try
        {

            mainBack =(RelativeLayout)findViewById(R.id.top_relative_layout);


            // The background image loads asynchronously. The settings background colour covers the
            // screen while the image loads, if it fails, and if Glide throws before the load
            // starts.
            Glide.with(this).load(R.drawable.test2).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBack.setBackground(resource);

                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(MoviesBoxActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {

                    mainBack.setBackgroundColor(ContextCompat.getColor(MoviesBoxActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });






        }
        catch(Exception e)
        {
            mainBack.setBackgroundColor(ContextCompat.getColor(MoviesBoxActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }





        // Starts false so that the first selection callback from catsList only arms the listener
        // and does not start loading a category.
        execOncePlease = false;
        init_Views();
        checkUtils = new Utils();
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.hor_scroll_view);

        sampleImg = (ImageView) findViewById(R.id.sample_img);

        // Comes from a resource boolean. It chooses the fullscreen handling below, the column
        // count of the grid, whether cells show the rating, and whether the system bars are hidden
        // again later.
        tabletSize = getResources().getBoolean(R.bool.isTablet);

        if (tabletSize) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                HomeActivity.hideActionBar(this);
            }
        } else {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Empties the shared movie and category stores before any lookup. This screen therefore
        // rebuilds its lists from server data and does not reuse lists left from an earlier visit.
        ChannelManager.movieList.clear();
        ChannelManager.vodCategories.clear();
        VodCategory.clear();
        VodChannel.clear();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        searchET = (EditText) findViewById(R.id.search_et);

        searchButton = (ImageButton) findViewById(R.id.movie_drama_search_button);

        searchDialog = (LinearLayout) findViewById(R.id.search_dialog);
        // The search bar stays hidden until focus moves right into the grid, and it is hidden
        // again whenever the category list regains focus.
        searchDialog.setVisibility(View.INVISIBLE);



        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // An empty search text only shows a toast, so a search request is never queued
                // without text.
                if (searchET != null && searchET.getText().toString().isEmpty()) {
                    Toast.makeText(MoviesBoxActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                } else {

                    // Passes a null name, so the download task takes the free-text branch that
                    // uses searchedMovie and not the one that uses abcMovie.
                    onMainSearch(searchET.getText().toString(), null);

                }

            }
        });

        catsList = (ListView) findViewById(R.id.cat_list);
        chanList = (GridView) findViewById(R.id.vod_chan_list);

        channelsCountTv = (TextView) findViewById(R.id.channels_count);


        chanList.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back inside the grid scrolls the two-pane layout back to the category list. The
                // listener returns false, so the Activity's onKeyDown still receives this Back and
                // sees isFocusOnVOD set.
                if (keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    isFocusOnVOD = true;
                    horizontalScrollView.setSmoothScrollingEnabled(true);
                    horizontalScrollView.arrowScroll(View.FOCUS_LEFT);

                }
                return false;
            }
        });

        catsList.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // D-pad right on a category moves focus to the first cell of the grid and scrolls
                // the layout right. The search bar appears 700 ms later, after the scroll has had
                // time to finish.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT  && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    try {
                        Log.d(TAG, "onKey: calls");

                        chanList.setSelection(0);
                        chanList.requestFocus();
                        horizontalScrollView.setSmoothScrollingEnabled(true);
                        horizontalScrollView.arrowScroll(View.FOCUS_RIGHT);

                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (searchDialog != null)
                                    searchDialog.setVisibility(View.VISIBLE);
                            }

                        }, 700);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        catsList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {



                // Any return of focus to the category list hides the search bar again. This keeps
                // the bar visible only while the user is in the grid.
                if (hasFocus) {
                    searchDialog.setVisibility(View.INVISIBLE);
                }
            }
        });



        // Routes d-pad focus between the category list, the grid and the search views. From the
        // search text box or button, up, down and left all lead back into the grid.
        catsList.setNextFocusRightId(R.id.vod_chan_list);

        chanList.setNextFocusLeftId(R.id.cat_list);

        searchET.setNextFocusLeftId(R.id.vod_chan_list);
        searchET.setNextFocusDownId(R.id.vod_chan_list);
        searchET.setNextFocusUpId(R.id.vod_chan_list);

        searchButton.setNextFocusDownId(R.id.vod_chan_list);
        searchButton.setNextFocusUpId(R.id.vod_chan_list);



        // Tablets get five columns and other devices get four. A display that reports 560 dpi is
        // forced to five columns further down.
        if (tabletSize) {
            chanList.setNumColumns(5);
        } else {
            chanList.setNumColumns(4);
        }


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "metrics density: " + metrics.density);


        WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Heights above 1000 and below 1400 become 1080, and heights above 650 and below 800
        // become 720. For example, 1000 itself stays 1000. Widths snap the same way to 1920 or
        // 1280.
        displayHeight = windowmanager.getDefaultDisplay().getHeight();

        Log.d(TAG, "Height: " + displayHeight);

        if (displayHeight > 1000 && displayHeight < 1400) {
            displayHeight = 1080;
        } else if (displayHeight > 650 && displayHeight < 800) {
            displayHeight = 720;
        }

        displayWidth = windowmanager.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);

        if (displayWidth > 1850 && displayWidth < 2000) {
            displayWidth = 1920;
        } else if (displayWidth > 1200 && displayWidth < 1350) {
            displayWidth = 1280;
        }

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (metrics.densityDpi == 560) {
            chanList.setNumColumns(5);
        }


        catsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                try {

                    // From the second event on, repeated selections only refresh lastCatShowing
                    // while sampleImg is visible. Only the first selection of a burst starts the
                    // 100 ms polling loop, so quick scrolling through categories loads just the
                    // one where the user stops.
                    if (execOncePlease) {

                        indexIs = position;

                        // sampleImg being visible marks a wait already in progress. For example,
                        // selections at 0 ms and 300 ms give one loop that loads the second
                        // category at the first poll after 800 ms.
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

                    searchDialog.setVisibility(View.INVISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // shows the selected category once the selection has settled for 500 ms
        catInfoTimer = new Runnable() {
            @Override
            public void run() {
                try {
                    // Acts only after 500 ms of quiet. It hides sampleImg and sets
                    // dismissCatInfoLayout, so the next selection starts a new wait. Before that
                    // it reposts itself for as long as no earlier run has acted.
                    if (( SystemClock.uptimeMillis() - lastCatShowing) > 500) {

                        dismissCatInfoLayout = true;
                        sampleImg.setVisibility(View.GONE);
                        VodCategory selected = ChannelManager.getVodCategories().get(indexIs);

                        // A category whose censored value is not zero is only opened through the
                        // PIN dialog, which repeats the same loading steps once the PIN matches.
                        if (selected.censored == 0) {

                            if (adapter == null) {

                                adapter = new MovieAdapter(MoviesBoxActivity.this);
                            }
                            adapter.setCategory(selected);

                            // The "*" category shows the shared ChannelManager movie list, and
                            // every other category or search shows its own loaded channels. In
                            // both cases the first page is fetched when fewer items than one page
                            // are held; a category that reports zero items is also fetched.
                            if (selected.getId().equalsIgnoreCase("*") && !selected.isSearch()) {
                                if ((ChannelManager.getMovieList().size() < selected.getMaxPageItems())) {
                                    downloadMovieList(selected, 0, 1);
                                }
                            } else {

                                if ((selected.getTotalItems() == 0) || (selected.getVodChannels().size() < selected.getMaxPageItems())) {
                                    downloadMovieList(selected, 0, 1);
                                }

                            }

                            adapter.notifyDataSetChanged();
                            // The adapter is set on the grid again each time, so the grid rebuilds
                            // its cells for the newly chosen category even when the adapter object
                            // is reused.
                            chanList.setAdapter(adapter);

                            //display items count
                            if (channelsCountTv != null && selected != null) {

                                // Resets the counter to the first cell of the new category, using
                                // the count already known. A later download can update
                                // totalCategoryItems.
                                totalCategoryItems = selected.getTotalItems();
                                channelsCountTv.setText("1 / " + totalCategoryItems);
                            }


                        } else {

                            showLockDialog(selected);
                        }
                    } else if (!dismissCatInfoLayout) {
                        new Handler().postDelayed(catInfoTimer, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                try {

                    // Without an active connected network, a click only shows a toast and opens no
                    // screen.
                    if (isNetworkAvailable()) {


                        VodCategory cat = adapter.getCategory();
                        VodChannel vod = null;
                        // Uses the same list as MovieAdapter for the current category. If the
                        // position has not been loaded yet, vod stays null and the click does
                        // nothing.
                        if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {

                            if (ChannelManager.getMovieList().size() > position) {
                                vod = ChannelManager.getMovieList().get(position);
                            }
                        } else {
                            if (cat.getVodChannels().size() > position) {

                                vod = (VodChannel) cat.getVodChannels().get(position);

                            }
                        }

                        if (vod != null) {

                            ChannelManager.setVodChannel(vod);
                            // Stores the chosen item in ChannelManager before the next screen
                            // starts. Items with files go to one detail screen, items with no
                            // series to the single-movie screen, and items with series to the
                            // drama detail screen.
                            if (vod.getHasFiles() > 0)
                            {
                                ChannelManager.setVodCat(cat);
                                Log.d(TAG, "onItemClick: drama viva");
                                Intent intent = new Intent(MoviesBoxActivity.this, MoviesVivaDramaDetailActivity.class);
                                startActivity(intent);

                            } else if (vod.getSeries() == null || vod.getSeries().size() <= 0) {

                                Intent intent = new Intent(MoviesBoxActivity.this, MoviesSingleActivity.class);
                                startActivity(intent);
                            } else {

                                Log.d(TAG, "onItemClick: drama detail");
                                Intent intent = new Intent(MoviesBoxActivity.this, MoviesDramaDetailActivity.class);
                                startActivity(intent);
                            }

                        }

                    } else {
                        Toast.makeText(MoviesBoxActivity.this, "Please make sure that device is properly connected to network.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MoviesBoxActivity.this, "e: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Fills the details panel as the grid selection moves. The listener is registered only
            // on KitKat and later.
            chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {



                    try {
                        // getItem can return null for a cell whose page is still loading, and it
                        // queues that page. The panel then keeps its previous text, but the
                        // counter still moves.
                        VodChannel vod = (VodChannel) adapter.getItem(position);

                        if (vod != null) {

                            try {

                                Picasso.with(MoviesBoxActivity.this).load(vod.logoUrl())
                                        .placeholder(R.drawable.placeholderblue1)
                                        .into(poster);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            movieName.setText(vod.channelName());
                            rating.setText("Rating: " + vod.getRatingImdb());
                            age.setText("PG - " + vod.getAge());
                            genre.setText(vod.channelCategory());
                            year.setText(vod.getYear());
                            length.setText(vod.getTime());
                            director.setText("Director: " + vod.getDirector());
                            actors.setText("Actors: " + vod.getActors());
                            description.setText(vod.channelDescription());


                        }


                        // The counter is 1-based. For example, the 10th cell (position = 9) shows "10 /
                        // total".
                        selChannelPos = position + 1;


                        try {
                            if (channelsCountTv != null) {
                                channelsCountTv.setText(selChannelPos + " / " + totalCategoryItems);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        // When no categories are held, the whole catalogue is queued with a null category. When
        // categories are held, the lists are filled at once and onMovieListDownloaded is called
        // directly to update the counter and the adapter.
        if (ChannelManager.getVodCategories().isEmpty()) {

            downloadMovieList(null, 0, 1);

        } else {

            catsList.setAdapter(new CustomBoxArrayAdapter(this, ChannelManager.getVodCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;

            // The "*" id selects the category whose items live in ChannelManager's shared movie
            // list, not in its own channel list.
            VodCategory cat = VodCategory.lookupCategoryByNumber("*");

            if (cat != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            }
            onMovieListDownloaded(null);
        }

        destroying = false;

        // hide the system bars again on tablets after they reappear
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When either the fullscreen flag or the hide-navigation flag clears, tablets hide
                // the bars again after two seconds.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (tabletSize) {
                                HomeActivity.hideActionBar(MoviesBoxActivity.this);
                            }
                        }
                    }, 2000);
                }
            }
        });

    }

    boolean execOncePlease;

    boolean tabletSize;

    /**
     * Binds the details-panel views that the grid selection listener fills in.
     */
    private void init_Views()
    {

        movieName = (TextView) findViewById(R.id.movie_name_is);

        genre = (TextView) findViewById(R.id.genre);
        age = (TextView) findViewById(R.id.age);
        year = (TextView) findViewById(R.id.year);
        length = (TextView) findViewById(R.id.length);
        rating = (TextView) findViewById(R.id.rating);
        director = (TextView) findViewById(R.id.director);
        actors = (TextView) findViewById(R.id.actors);
        description = (TextView) findViewById(R.id.description);
        poster = (ImageView) findViewById(R.id.poster);

    }




    /**
     * Asks for the parental PIN before a censored category opens. A matching PIN runs the same
     * adapter, download and counter steps as catInfoTimer and closes the dialog. A wrong or empty
     * PIN keeps the dialog open and shows a toast.
     */
    public void showLockDialog(final VodCategory cat) {
        try
        {
            final Dialog lockDialog = new Dialog(this);
            View promptView = getLayoutInflater().inflate(R.layout.lock_dialog, null);

            final EditText reqET = (EditText) promptView.findViewById(R.id.lock_et);

            Button okBTN = (Button) promptView.findViewById(R.id.lock_ok_button);
            Button cancelBTN = (Button) promptView.findViewById(R.id.lock_cancel_button);

            lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            lockDialog.setContentView(promptView);

            // replace background


            try {
                lockDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }


            okBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (reqET.getText().toString().equals("") || reqET.getText().toString().isEmpty()) {

                        Toast.makeText(MoviesBoxActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();

                    } else {

                        // Compares the typed text with StalkerProtocol.getParentPassword as an
                        // exact string match.
                        if (StalkerProtocol.getParentPassword().equals(reqET.getText().toString())) {

                            if (adapter == null) {

                                adapter = new MovieAdapter(MoviesBoxActivity.this);
                            }

                            adapter.setCategory(cat);

                            if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                                if ((ChannelManager.getMovieList().size() < cat.getMaxPageItems())) {
                                    downloadMovieList(cat, 0, 1);
                                }
                            } else {
                                if ((cat.getTotalItems() == 0) || (cat.getVodChannels().size() < cat.getMaxPageItems())) {
                                    downloadMovieList(cat, 0, 1);
                                }
                            }

                            adapter.notifyDataSetChanged();
                            chanList.setAdapter(adapter);

                            //display items count
                            if (channelsCountTv != null && cat != null) {

                                totalCategoryItems = cat.getTotalItems();
                                channelsCountTv.setText("1 / " + totalCategoryItems);

                            }

                                if (lockDialog.isShowing()) {
                                    lockDialog.dismiss();
                                }


                        } else {
                            Toast.makeText(MoviesBoxActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }

                    }
                }

            });

            cancelBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (lockDialog.isShowing()) {
                        lockDialog.dismiss();
                    }
                }
            });

            lockDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    /**
     * True from the moment a queued download starts until onMovieListDownloaded handles its
     * result. dequeueDownload starts nothing while it is set, and onMoviesListUpdate refreshes the
     * grid only while it is set.
     */
    boolean gettingMovieList;


    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected())
            return true;
        else
            return false;
    }



    void showProgress() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {



        }

    }

    void hideProgress() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {


        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed and does nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {

            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Consumes the Back that the grid's key listener has just used to scroll back to the
            // categories.
            if (isFocusOnVOD) {
                isFocusOnVOD = false;
                return true;
            }

            // Cancels any tune or download in flight before finishing. Their Cancel methods only
            // set flags, so work already running still ends by itself.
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
     * Tune runnable in progress, kept so that Back can flag it as canceled.
     */
    AsyncTuneRunnable asyncTuneThread;

    VodChannel waitPinChannel;
    VodChannel waitSeriesChannel;

    /**
     * Holds search results. onMainSearch gives it the id, title and alias of the current category,
     * and it is then downloaded and shown like any other category.
     */
    VodCategory movieSearchList = new VodCategory();

    /**
     * Empties the previous results under the same lock that the download task's writes use.
     */
    private void clearMovieSearchList() {
        synchronized (movieSearchList) {
            movieSearchList.clearVodChannels();

        }
    }

    /**
     * Adds only uncensored results; a censored match is taken off the total, so the grid keeps no
     * empty cell for it. A null list leaves the search results as they were. The access
     * methods below all lock movieSearchList because the download task writes to it off the UI
     * thread.
     */
    private void updateMovieSearchList(Vector<VodChannel> list) {



        if (list == null) {
            return;
        }

        synchronized (movieSearchList) {

            for (VodChannel c : list) {
                if (!c.isCensored()) {

                    movieSearchList.addVodChannel(c);
                } else {
                    // Example: with a reported total of 30 and 2 censored matches, the total
                    // becomes 28, and getCount then matches the 28 cells that can be shown.
                    movieSearchList.setTotalItems(movieSearchList.getTotalItems() - 1);
                }
            }
        }
    }

    private VodChannel getMovieSearchList(int index) {
        synchronized (movieSearchList) {

            return (VodChannel) movieSearchList.getVodChannels().get(index);
        }
    }

    private int sizeMovieSearchList() {
        synchronized (movieSearchList) {

            return movieSearchList.getVodChannels().size();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res=" + resultCode);

        hideProgress();
        // Request code 100 reloads the catalogue when the category list came back empty. Tablets
        // hide their system bars again on every return.
        if (requestCode == 100) {
            if (ChannelManager.getVodCategories().isEmpty()) {
                downloadMovieList(null, 0, 1);
            }
        }

        if (tabletSize) {
            HomeActivity.hideActionBar(this);
        }

    }


    /**
     * Pending download requests in arrival order. The head stays in the list while it runs and is
     * removed only in onMovieListDownloaded.
     */
    List<DownloadItem> downloads = new ArrayList<>();

    /**
     * Queues the request unless an equal one is already waiting, using DownloadItem.equals. This
     * stops the grid from queueing the same page again each time it redraws an unloaded cell.
     */
    public void downloadMovieList(VodCategory cat, int start, int end) {

        DownloadItem item = new DownloadItem(cat, start, end);
        boolean found = false;
        for (DownloadItem queued : downloads) {
            if (queued.equals(item)) {
                found = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }

        if (!found) {
            downloads.add(item);
        }
        dequeueDownload();
    }

    /**
     * Starts the request at the head of the queue unless the queue is empty or one is already
     * running. Each completed download calls this again, so requests run one after another.
     */
    void dequeueDownload() {
        if (downloads.isEmpty()) {
            return;
        }
        if (gettingMovieList) {
            return;
        }
        DownloadItem item = downloads.get(0);



        // Marked busy before the task starts, so calls made in between return early and do not
        // start a second task.
        gettingMovieList = true;
        if (currentDownloadTask != null) {
            currentDownloadTask.Cancel();
        }

        Log.d(TAG, "dequeueDownload: ");


        currentDownloadTask = new DownloadMovieList(this, item.cat, item.start, item.end);
        currentDownloadTask.execute();

        showProgress();
    }

    boolean destroying;

    /**
     * destroying belongs to this instance, so a new screen cannot clear it for one being torn down.
     */
    @Override
    public void onDestroy() {
        // Set first so that an AsyncTask callback arriving after this point returns at the top of
        // onMovieListDownloaded and does not touch views that are being torn down.
        destroying = true;
        if (currentDownloadTask != null) {
            currentDownloadTask.cancel(true);
        }
        currentDownloadTask = null;
        if (currentDownloadThread != null && currentDownloadThread.isAlive()) {
            currentDownloadThread.stop();
        }
        currentDownloadThread = null;
        super.onDestroy();

    }

    /**
     * Runs on the UI thread when a download ends, and also directly from onCreate. It refreshes
     * the counter and the grid, takes the finished request off the queue, starts the next one, and
     * then reports any protocol error.
     */
    public void onMovieListDownloaded(VodCategory cat) {

        if (destroying) {
            return;
        }
        try {

            if (channelsCountTv != null) {
                channelsCountTv.setText(selChannelPos + " / " + totalCategoryItems);

            }

            Log.d(TAG, "onMovieListDownloaded: movies");
            if (adapter == null) {
                Log.d(TAG, "onMovieListDownloaded: if movies");

                // With no adapter yet and no category given, the first category in the list is
                // shown.
                if (cat == null && !ChannelManager.getVodCategoriesString().isEmpty()) {

                    cat = VodCategory.lookupCategory(ChannelManager.getVodCategoriesString().get(0));
                }

                if (cat != null) {
                    Log.d(TAG, "onMovieListDownloaded: comes in else movies " + cat.getChannels().size());

                    adapter = new MovieAdapter(this);
                    adapter.setCategory(cat);
                    chanList.setAdapter(adapter);
                }
            } else {

                Log.d(TAG, "onMovieListDownloaded: else movies");

                // Switches the grid to search results only when a search download finishes while a
                // normal category is shown. A normal download never replaces the search results on
                // screen.
                if (cat != null && cat.isSearch() && !adapter.getCategory().isSearch())
                    adapter.setCategory(cat);
                adapter.notifyDataSetChanged();

                // Before KitKat, the grid gets its adapter again and its selection back from
                // lastId, which getItemId records. From KitKat on, invalidating the grid is
                // enough.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int lastId = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastId);
                } else {

                    chanList.invalidate();
                }
            }

            // Removes the request that has just finished. It has to happen before dequeueDownload,
            // which always starts the head of the queue.
            downloads.remove(0);

            gettingMovieList = false;
            hideProgress();
            dequeueDownload();
            // Only one error dialog is shown at a time, and closing it ends this screen. A
            // stalkerProtocolStatus of 1 selects the expired-account text; any other status gets
            // the connection text.
            if (StalkerProtocol.getLastError() != 0) {
                if (errorDialog != null && errorDialog.isShowing()) {
                    return;
                }
                if (Constants.stalkerProtocolStatus == 1) {
                    errorDialog = new AlertDialog.Builder(MoviesBoxActivity.this).create();
                    errorDialog.setTitle("Account Expired");
                    errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            MoviesBoxActivity.this.finish();

                        }
                    });

                    try {
                        errorDialog.show();
                    } catch (Exception e) {
                    }

                } else {
                    errorDialog = new AlertDialog.Builder(MoviesBoxActivity.this).create();
                    errorDialog.setTitle("Error");
                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            MoviesBoxActivity.this.finish();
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


    /**
     * Resolves a playable URL for one item off the UI thread, logging in first if needed. It then
     * calls asyncTune on the UI thread unless it was canceled.
     */
    class AsyncTuneRunnable implements Runnable {

        MoviesBoxActivity context;
        String cmd;
        boolean canceled;
        VodChannel channel;
        String streamUrl;

        public AsyncTuneRunnable(MoviesBoxActivity context, String cmd, VodChannel channel) {
            this.context = context;
            this.cmd = cmd;

            this.channel = channel;
        }

        public void Cancel() {
            canceled = true;

        }

        @Override
        public void run() {
            String auth = "";
            streamUrl = "";
            String selectedSerie = "";
            boolean retry = false;
            int tries = 0;

            do {
                // Logs in when no auth token is held or on a retry. A profile result of 2 with
                // stored credentials tries a username and password login and then reads the
                // profiles again. Any other failure leaves the loop.
                if (retry || StalkerThread.getAuth() == null) {

                    auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int loginResult = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);

                    if (loginResult == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {

                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())) {
                            break;
                        } else {
                            loginResult = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                            if (loginResult != 0) {
                                break;
                            }
                        }


                    } else if (loginResult != 0) {
                        break;
                    }

                }

                // The default path is /media/<number>.mpg. When the stream URL does not start with
                // http, https, rtmp or rtsp, that stream value is sent to createVodTmpUrl as it
                // is.
                String channelUrl = "/media/" + channel.channelNumber() + ".mpg";
                selectedSerie = channel.getSelectedSerie();
                if (!(channel.streamUrl().startsWith("http://") || channel.streamUrl().startsWith("https://")
                        || channel.streamUrl().startsWith("rtmp://")
                        || channel.streamUrl().startsWith("rtsp://"))) {
                    channelUrl = channel.streamUrl();
                }

                streamUrl = StalkerProtocol.createVodTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), channelUrl, selectedSerie,"");


                // A 403 forces a fresh login and one more attempt. With tries counting up, at most
                // two URL requests are made.
                if (StalkerProtocol.getLastError() == 403) {
                    tries++;
                    if (tries < 2) {
                        retry = true;
                    } else {
                        retry = false;
                    }
                } else {
                    retry = false;
                }
            } while (retry && !canceled);

            // After a cancel the result is dropped. Otherwise asyncTune decides from
            // StalkerProtocol.getLastError whether to show an error or start the player.
            if (canceled) {
                return;
            }
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.asyncTune(channel, streamUrl);
                }
            });


        }
    }


    /**
     * Runs one queued request on a worker thread. It logs in when needed, fetches categories, a
     * page of movies or search results, and hands control back to the UI through onProgressUpdate
     * and onPostExecute.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {
        MoviesBoxActivity context;
        int start, end;
        VodCategory cat;
        boolean canceled;

        public void Cancel() {
            canceled = true;
        }

        public DownloadMovieList(MoviesBoxActivity context, VodCategory cat, int start, int end) {

            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
        }

        @Override
        protected String doInBackground(String... strings) {
            boolean retry = false;
            int tries = 0;
            // Also set here on the worker thread. dequeueDownload has already set it on the UI
            // thread before calling execute.
            gettingMovieList = true;

            Log.d(TAG, "doInBackground: called movies");

            do {
                if (retry || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int loginResult = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);

                    if (loginResult == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {

                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())) {
                            // A failed login returns at once. onPostExecute still runs, so the
                            // request leaves the queue and onMovieListDownloaded can show the
                            // error dialog.
                            return null;
                        } else {
                            loginResult = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                            if (loginResult != 0) {
                                return null;
                            }
                        }


                    } else if (loginResult != 0) {
                        return null;
                    }

                }
                // Search requests use end as the page argument and always make one pass. A
                // free-text term takes precedence over abcMovie when both are set.
                if (cat != null && cat.isSearch() && searchedMovie != null) {
                    Vector<VodChannel> result = StalkerProtocol.searchVod(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, end, searchedMovie);
                    updateMovieSearchList(result);
                    totalCategoryItems = cat.getTotalItems();
                    break;
                } else if (cat != null && cat.isSearch() && abcMovie != null) {

                    Vector<VodChannel> result = StalkerProtocol.pickVod(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, end, abcMovie);
                    updateMovieSearchList(result);
                    totalCategoryItems = cat.getTotalItems();
                    break;
                }

                try {
                    // A null category means the whole catalogue: the category list and then the
                    // first category's movies.
                    if (cat == null) {

                        Vector<VodCategory> vodCats = StalkerProtocol.getVodCategory(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                        // A 403 on the category request logs in again and retries. At most three
                        // category requests are made.
                        if (StalkerProtocol.getLastError() == 403) {

                            tries++;
                            if (tries < 3) {
                                retry = true;
                            } else {
                                retry = false;
                            }

                        } else {
                            retry = false;
                        }
                        // With at least one category, the categories are stored and published.
                        // After that the first category's movies for the start to end range are
                        // fetched, and its total is taken for the counter.
                        if (!vodCats.isEmpty()) {
                            ChannelManager.updateVodCategories(vodCats, MoviesBoxActivity.this);


                            // onProgressUpdate runs on the UI thread, so the category list fills
                            // in while the first category's movies are still being fetched.
                            publishProgress(strings);

                            Vector<VodChannel> vods = StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), ChannelManager.getVodCategories().get(0), start, end);
                            ChannelManager.updateMovieList(vods);
                            // display items count
                            try {

                                totalCategoryItems = ChannelManager.getVodCategories().get(0).getTotalItems();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        // A normal category fetches the requested page range into the shared movie
                        // list through ChannelManager.updateMovieList.
                        Vector<VodChannel> vods = StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                        ChannelManager.updateMovieList(vods);
                        // display items count
                        try {

                            totalCategoryItems = cat.getTotalItems();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (retry && !canceled);

            return null;
        }

        @Override
        protected final void onProgressUpdate(String... result) {
            onMoviesListUpdate(cat);

        }

        /**
         * Always passes control back to the activity, on success and on failure, so the queue
         * moves on.
         */
        @Override
        protected final void onPostExecute(String result) {

            context.onMovieListDownloaded(cat);

        }
    }


    /**
     * On its first call it only fills the category list from ChannelManager and clears
     * catsListEmpty. Later calls create the adapter for the given category, or the first category,
     * or refresh the grid while a download is running.
     */
    public void onMoviesListUpdate(VodCategory cat) {


        if (catsListEmpty) {
            Log.d(TAG, "onMoviesListUpdate: called if");
            catsList.setAdapter(new CustomBoxArrayAdapter(this, ChannelManager.getVodCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;
        } else {
            Log.d(TAG, "onMoviesListUpdate: called else");
            if (cat == null) {

                cat = VodCategory.lookupCategory(ChannelManager.getVodCategoriesString().get(0));
            }

            if (adapter == null && cat != null) {

                adapter = new MovieAdapter(MoviesBoxActivity.this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {
                // Search results replace a normal category on screen, and a normal category never
                // replaces search results, as in onMovieListDownloaded.
                if (cat.isSearch() && !adapter.getCategory().isSearch())
                    adapter.setCategory(cat);
                adapter.notifyDataSetChanged();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int lastId = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastId);
                } else {
                    chanList.invalidate();
                }
            }
        }
    }




    @Override
    public void onCancelSerie() {

    }

    @Override
    public void onOpenSerie(String seasonNum) {

    }


    /**
     * Shows the items of one category. "*" reads the shared ChannelManager movie list, while other
     * categories and searches read their own channel list. Cells beyond what is loaded queue their
     * page.
     */
    class MovieAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        VodCategory cat;
        int lastId = -1;

        public MovieAdapter(Context context) {

            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setCategory(VodCategory cat) {
            this.cat = cat;
        }


        public VodCategory getCategory() {
            return cat;
        }

        public int getLastId() {
            return lastId;
        }

        @Override
        public int getCount() {

            // Uses the reported total, not the number loaded. The grid therefore has a cell for
            // every item on the server, and reaching an empty cell triggers the page fetch in
            // getItem or getView.
            int count = cat.getTotalItems();


            Log.d(TAG, "getCount() movies " + count);


            return count;
        }

        @Override
        public Object getItem(int position) {


            if (position < 0) {
                return null;
            }
            if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                // A position past what is loaded but inside the reported total asks for the page
                // holding it and returns null for now. For example, position = 45 with 20 items per page
                // gives page 2 and a request for pages 2 to 3. The grid redraws once
                // onMovieListDownloaded calls notifyDataSetChanged.
                if ((position >= ChannelManager.getMovieList().size()) && (position < cat.getTotalItems())) {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    return null;
                } else {
                    return ChannelManager.getMovieList().get(position);
                }
            } else {

                if ((position >= cat.getVodChannels().size()) && (position < cat.getTotalItems())) {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    return null;
                } else {
                    return cat.getVodChannels().get(position);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            // Records the position for the pre-KitKat selection restore in onMovieListDownloaded.
            // On those versions it also calls getItem, which queues the page of an unloaded
            // position.
            lastId = position;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                VodChannel ch = (VodChannel) getItem(lastId);

            }
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses the recycled cell view when there is one and inflates a new cell only for a
            // new one.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.category_text_item3, parent, false);
            TextView label = (TextView) convertView.findViewById(R.id.label);
            TextView rating = (TextView) convertView.findViewById(R.id.movie_rating);
            ImageView ratingStarImg = (ImageView) convertView.findViewById(R.id.rating_start);
            TextView movPubDate = (TextView) convertView.findViewById(R.id.pub_date);
            ImageView logoImg = (ImageView) convertView.findViewById(R.id.movie_logo);
            VodChannel vod;
            if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                // An unloaded cell gets an empty label and queues its page. The same page is
                // queued only once while it waits, because downloadMovieList drops equal requests.
                if ((position >= ChannelManager.getMovieList().size()) && (position < cat.getTotalItems())) {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    label.setText("");
                } else {
                    vod = ChannelManager.getMovieList().get(position);


                    label.setText(vod.channelName());
                    rating.setText(vod.getRatingImdb());

                    if (tabletSize) {
                        rating.setVisibility(View.VISIBLE);
                        ratingStarImg.setVisibility(View.VISIBLE);
                    } else {
                        rating.setVisibility(View.GONE);
                        ratingStarImg.setVisibility(View.GONE);
                    }

                    // An item whose publish date is the literal text "null" shows a fixed label
                    // and is not parsed. Other dates go through checkUtils.getPublishDate and then
                    // getPublishDay.
                    if (vod.getPubDate().equals("null")) {
                        movPubDate.setText("January 1970");

                    } else {
                        movPubDate.setText(getPublishDay(checkUtils.getPublishDate(vod.getPubDate())));
                    }

                    try {

                        Picasso.with(MoviesBoxActivity.this).load(vod.logoUrl()).fit()
                                .placeholder(R.drawable.placeholderblue1)
                                .error(R.drawable.placeholderblue1)
                                .into(logoImg);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                if ((position >= cat.getVodChannels().size()) && (position < cat.getTotalItems())) {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    label.setText("");
                } else {
                    vod = (VodChannel) cat.getVodChannels().get(position);

                    label.setText(vod.channelName());
                    rating.setText(vod.getRatingImdb());

                    if (tabletSize) {
                        rating.setVisibility(View.VISIBLE);
                        ratingStarImg.setVisibility(View.VISIBLE);
                    } else {
                        rating.setVisibility(View.GONE);
                        ratingStarImg.setVisibility(View.GONE);
                    }

                    if (vod.getPubDate().equals("null")) {
                        movPubDate.setText("January 1970");

                    } else {
                        movPubDate.setText(getPublishDay(checkUtils.getPublishDate(vod.getPubDate())));
                    }

                    try {

                        Picasso.with(MoviesBoxActivity.this).load(vod.logoUrl()).fit()
                                .placeholder(R.drawable.placeholderblue1)
                                .error(R.drawable.placeholderblue1)
                                .into(logoImg);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
            return convertView;
        }


    }







    /**
     * Turns a date in the d/M/yyyy pattern into a relative label by counting days to today with
     * checkUtils.getDaysBetweenDates.
     */
    private String getPublishDay(String publishedDate) {
        final Calendar c = Calendar.getInstance();

        SimpleDateFormat sf = new SimpleDateFormat(DATE_FORMAT);

        String currentDate = sf.format(c.getTime());
        long count = checkUtils.getDaysBetweenDates(publishedDate, currentDate);

        // A count of 0 gives Today and 1 gives Yesterday, and any count from 2 to 7 gives Last
        // Week; for example, a count of 5 gives Last Week. Larger or negative counts fall through
        // to the month-and-year label.
        if (count == 0) {
            return "Today";
        } else if (count == 1) {
            return "Yesterday";
        } else if (count == 2 || count == 3 || count == 4 || count == 5 || count == 6 || count == 7) {
            return "Last Week";
        } else {

            // Parses the date again with the d/M/yyyy pattern and formats it as full month name
            // and year. Text that cannot be parsed gives the fixed string "month".
            try {
                SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");
                Date parsed = sf.parse(publishedDate);
                Calendar cal = Calendar.getInstance();
                cal.setTime(parsed);
                return monthYearFormat.format(cal.getTime());

            } catch (ParseException e) {
                e.printStackTrace();
            }

            return "month";
        }
    }


    /**
     * Passes the resume position as the request code, so that value comes back as requestCode in
     * onActivityResult. asyncTune passes 0.
     */
    protected void openPlayer(String data, String desc, String logo, String name, int resumePosition) {
        Intent intent = new Intent(this, PlayerActivity.class);

        intent.putExtra("url", data);
        intent.putExtra("description", desc);
        intent.putExtra("logo", logo);
        intent.putExtra("name", name);

        startActivityForResult(intent, resumePosition);
    }

    /**
     * Runs on the UI thread after AsyncTuneRunnable. A protocol error shows a "cannot play" dialog
     * and stops; otherwise the player opens with the resolved URL.
     */
    public void asyncTune(VodChannel channel, String url) {
        if (StalkerProtocol.getLastError() != 0) {
            if (Constants.stalkerProtocolStatus == 1) {
                AlertDialog alertDialog = new AlertDialog.Builder(MoviesBoxActivity.this).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Cannot Play at this time. please try later.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });

                try {
                    alertDialog.show();
                } catch (Exception e) {
                }
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(MoviesBoxActivity.this).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Cannot Play at this time. please try later.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });

                try {
                    alertDialog.show();
                } catch (Exception e) {
                }
            }
            return;
        }


        // Falls back to the item's own stream URL when the server returned no temporary URL.
        if (url == null || url.isEmpty()) {
            url = channel.streamUrl();
        }

        Log.d("Bala", "go to player...");

        // The actors text of the item is sent as the player's description extra.
        openPlayer(url, channel.getActors(), channel.logoUrl(), channel.channelName(), 0);

    }

    AlertDialog errorDialog = null;
    /**
     * Search inputs read by the download task. searchedMovie holds the free-text term and abcMovie
     * holds the name; a non-null searchedMovie wins.
     */
    String searchedMovie = null, abcMovie = null;

    /**
     * Needs an adapter to exist, because the search takes the id, title and alias of the category
     * shown at the moment.
     */
    public void onMainSearch(String movie, String name) {
        // Spaces become %20 before the term reaches StalkerProtocol.searchVod; for example, "star
        // wars" becomes "star%20wars".
        searchedMovie = movie.replaceAll(" ", "%20");
        abcMovie = name;
        VodCategory cat = adapter.getCategory();

        clearMovieSearchList();
        movieSearchList.setIds(cat.getId(), cat.getTitle(), cat.getAlias());
        movieSearchList.setSearch(true);


        // Queues the first page with start 0 and end 0. The search branch of the task sends end as
        // the page.
        downloadMovieList(movieSearchList, 0, 0);


    }

    DownloadMovieList currentDownloadTask;
    Thread currentDownloadThread;
    boolean catsListEmpty = true;


    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    /**
     * One queued download request: a category, or null for the whole catalogue, together with its
     * start and end pages.
     */
    class DownloadItem {
        public VodCategory cat;
        public int start, end;

        public DownloadItem(VodCategory cat, int start, int end) {
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        /**
         * Two requests are equal when both categories are null, or when both have the same search
         * flag and the same id ignoring case, and in both cases the same start and end. For
         * example, two requests for "*" with pages 2 to 3 are equal, but a search and a normal
         * category with the same id are not.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadItem) {
                DownloadItem other = (DownloadItem) o;
                if (other.cat == null && cat == null) {
                    return true;
                } else if (other.cat == null || cat == null) {
                    return false;
                } else {
                    if (other.cat.isSearch() != cat.isSearch()) {
                        return false;
                    }
                    if (!other.cat.getId().equalsIgnoreCase(cat.getId())) {
                        return false;
                    }
                }
                if (other.start != start || other.end != end) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }




}
