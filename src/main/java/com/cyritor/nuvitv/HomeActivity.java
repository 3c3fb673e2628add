/*
 * The home screen of a TV-box style app: it lays out the tiles, clock, weather and MAC label, then
 * starts two self-repeating main-thread runnables. changeMainScreen waits until a network is up
 * and then fires Volley requests for the notice text, public IP to coordinates to weather, the
 * update check and a device report. timer reconnects to the first active server through
 * onConnecting, WebViewActivity (request 111) and StalkerThread, reads the result once
 * setConnecting(false) arrives, and shows error dialogs or starts the 60-second watchdog poll.
 * Tiles open other activities only when an active server exists, and APKs are downloaded and
 * handed to the installer by frontInstallApplication.
 */
package com.cyritor.nuvitv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyritor.nuvitv.Config.Constants;
import com.cyritor.nuvitv.Database.ServerDatabase;
import com.cyritor.nuvitv.Models.Channel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for StalkerThread, the server-connect callbacks, WeatherTask
 * results and the tile clicks, so all of those calls land on this one instance and share its
 * fields. The suppressed warnings cover the locale-free SimpleDateFormat calls and the Toast usage
 * below.
 */
@SuppressLint({"SimpleDateFormat", "ShowToast"})
public class HomeActivity extends Activity implements StalkerThreadListener, ServerConnectListener, WeatherTask.WeatherTaskListener, View.OnClickListener {

    static final String TAG = "HomeActivity";
    // Set at the start of onCreate and handed out by getInstance, so other classes reach whichever
    // HomeActivity was created most recently.
    static HomeActivity currentInstance;
    // Static so getScreenHeight and getScreenWidth can return them without an instance; onCreate
    // first snaps them to standard sizes and later overwrites them with the raw display size.
    static int displayHeight;
    static int displayWidth;
    // These request codes tell onRequestPermissionsResult which pending download to resume after
    // the storage permission prompt; each requestXxxPerms method passes its own code.
    private static final int APPS_REQUEST_CODE = 1122;
    private static final int UPDATE_REQUEST_CODE = 4123;
    private static final int VODSTU_REQUEST_CODE = 4328;
    private static final int NETFLIX_REQUEST_CODE = 4174;
    private static final int IND_MAC_FORCE_UPDATE = 9113;
    // Filled in onCreate from the first MAC address returned by NetworkUtility; both stay empty if
    // that lookup throws.
    String macId = "", serialNumber = "";
    // Captured once in onCreate, in the "HH : mm" and "dd - MM - yyyy" patterns, and sent as the
    // time and date fields of the device report.
    String marketTime = "", marketDate = "";
    JSONParser jParser = new JSONParser();
    // Holds the most recently started download task; the Cancel button of its progress dialog
    // cancels through this field.
    private frontInstallApplication frontinstall = null;
    TextView showTime, showDate;
    RelativeLayout tvLayout, vodLayout, radioLayout, tvSeriesLayout, youtubeLayout, serversLayout;
    LinearLayout appsLinearLayout, serversLinearLayout;
    // Host of the server passed to onConnecting, copied into Constants.connectedServerName each
    // time timer handles a connection result.
    String connectedServerIs = "";
    Server newServerIs;
    String phoneInfo = "";
    // The server whose host and credentials go to WebViewActivity; loadChannels, loadMovies,
    // loadSeries and timer set it to the first active server.
    Server currentServer;
    // tabletSize comes from a resource bool and selects immersive mode and the on-screen clock;
    // isConnecting is written only through setConnecting and by timer's retry paths.
    boolean tabletSize, isConnecting;
    AppLocationService appLocationService;
    int playingChannelIndex = -1;

    // Retry state for failed connections: each failure adds one to retryCount one second later,
    // and when it reaches 3 retryAgain switches timer to the error dialog.
    boolean retryAgain = false;
    int retryCount = 0;
    // The APK URL from the last update response, kept so the download can start after a permission
    // grant under UPDATE_REQUEST_CODE.
    String updateApkUrl = "";
    // Built in onCreate as version, SDK level, "nuvi" and model joined by underscores, e.g.
    // version "1.0", SDK 28, model "Box" gives "1.0_28_nuvi_Box".
    String deviceInfo = "";

    // The watchdog panel: a message view, a confirm button and their container, shown by
    // getWatchDogInfoTask and hidden again by the button.
    TextView watchDogMsg;
    Button watchDogBt;
    LinearLayout watchDogLay;

    // The update dialog; its Update and Cancel handlers dismiss it through this field, so it is
    // assigned before show.
    AlertDialog alertDialog;
    AlertDialog dialog;
    String externalIpUrl1;
    String externalIpUrl2;
    // Measured size of the greenIV image, captured by a one-shot pre-draw listener in onCreate.
    int finalHeight;
    int finalWidth;
    TextView macIdTv;
    ImageView iconIV;
    TextView currentTempTV;
    TextView cityTV;
    // Set in onDestroy; setDateTime, changeMainScreen, getWatchDog and timer check it before
    // posting themselves again, so their chains end after one more run.
    boolean destroying = false;
    // One request queue for this screen, stopped when it is destroyed.
    RequestQueue requestQueue;

    private List<ResolveInfo> homeApps = new LinkedList<>();

    // Relaunches the home screen whenever the screen is switched back on
    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flags start a new task and clear the existing one, so the home screen comes back
            // as a fresh instance on top of an empty back stack. ACTION_SCREEN_ON reaches only
            // receivers registered at runtime, which is why onCreate registers this one.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d(TAG, "onReceive: screen off ho gai...");
                try {
                    Intent homeIntent = new Intent(HomeActivity.this, HomeActivity.class);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(homeIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    // Redraws the 12-hour clock, e.g. "03:07 PM", and the date, then posts itself again after 20
    // seconds. onCreate schedules it only on tablets, so phones never run it.
    Runnable setDateTime = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                SimpleDateFormat df1 = new SimpleDateFormat("EEE, MMM dd, yyyy");
                showTime.setText(df.format(c.getTime()));
                showDate.setText(df1.format(c.getTime()));
                // The Handler is created on the main thread and posts to the main looper; the
                // destroying check is the only thing that ends the chain.
                if (!destroying)
                    new Handler().postDelayed(setDateTime, 20000);
            } catch (Exception e) {
                Log.d("Dario", "Exception in setTime");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before anything else so getInstance returns this activity even to code reached
        // during the rest of onCreate.
        currentInstance = this;
        // The queue must exist before addAppsAndAdds adds requests; onDestroy stops it.
        requestQueue = Volley.newRequestQueue(this);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_newhome);

        // These metrics are used only to log the screen density; the sizes below come from the
        // default display.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Log.d(TAG, "metrics density: " + dm.density);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " + displayHeight);

        // Snaps near-standard heights: 1001 to 1399 becomes 1080 and 651 to 799 becomes 720, so
        // 1200 gives 1080, 736 gives 720 and 600 stays 600.
        if (displayHeight > 1000 && displayHeight < 1400) {
            displayHeight = 1080;
        } else if (displayHeight > 650 && displayHeight < 800) {
            displayHeight = 720;
        }

        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);

        // Snaps near-standard widths: 1851 to 1999 becomes 1920 and 1201 to 1349 becomes 1280, so
        // 1904 gives 1920 and 1280 stays 1280.
        if (displayWidth > 1850 && displayWidth < 2000) {
            displayWidth = 1920;
        } else if (displayWidth > 1200 && displayWidth < 1350) {
            displayWidth = 1280;
        }

        Log.d(TAG, "onCreate: " + displayWidth + " " + displayHeight);
        try {
            // mainBack must be found before the Glide call because every callback writes to it;
            // the image loads asynchronously, and the plain setting colour is shown while it loads
            // or if it fails.
            mainBack = findViewById(R.id.top_relative_layout);
            Glide.with(this).load(R.drawable.metalback).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBack.setBackground(resource);
                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.colorSettingBackground));
                }

                // Left empty, so whatever background was last set stays in place when Glide clears
                // the target.
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } catch (Exception e) {
            // The fallback colour is the same one the Glide callbacks use, so a failure at any
            // point gives the same plain background.
            mainBack.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        try {
            // The version name goes into Constants.softwareVersion and is used in deviceInfo and
            // in the update-check URL; if the lookup fails, the previous value stays.
            Constants.softwareVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            deviceInfo = Constants.softwareVersion + "_" + Build.VERSION.SDK_INT + "_nuvi_" + Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Fixed at creation time, e.g. a quarter past three in the afternoon gives "15 : 15";
            // these values are not refreshed later, so the report carries the launch time.
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("HH : mm");
            SimpleDateFormat df1 = new SimpleDateFormat("dd - MM - yyyy");
            marketTime = df.format(c.getTime());
            marketDate = df1.format(c.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        tabletSize = getResources().getBoolean(R.bool.isTablet);

        // Tablets get fullscreen, hidden navigation and no action bar, re-applied through
        // hideActionBar; other devices get fullscreen and keep the screen on instead.
        if (tabletSize) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();
            hideActionBar(HomeActivity.this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // First-run defaults: until "loadonce" reads "good", auto boot is set to "setyes" and the
        // TV player to "vlcp". The marker is written last, so if the process dies before that
        // commit, the defaults are written again on the next start.
        String checkLoadOnce = getSharedPreferences("Preferences", MODE_PRIVATE).getString("loadonce", "");
        if (!checkLoadOnce.equals("good")) {
            SharedPreferences settings = getSharedPreferences("setautobootoption", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("currentbootornot", "setyes");
            editor.commit();

            SharedPreferences defaultTvPlayerSettings = getSharedPreferences("Preferences", MODE_PRIVATE);
            SharedPreferences.Editor tvPlayerEditor = defaultTvPlayerSettings.edit();
            tvPlayerEditor.putString("tvplayeris", "vlcp");
            tvPlayerEditor.commit();

            SharedPreferences checkLoadOnceData = getSharedPreferences("Preferences", MODE_PRIVATE);
            SharedPreferences.Editor checkLoadOnceDataEditor = checkLoadOnceData.edit();
            checkLoadOnceDataEditor.putString("loadonce", "good");
            checkLoadOnceDataEditor.commit();
        }
        // These are reset for each new instance because Constants fields are static and outlive
        // the activity; -1 matches neither the 1 nor the 2 that timer checks for.
        retryCount = 0;
        retryAgain = false;
        Constants.stalkerProtocolStatus = -1;
        destroying = false;
        Constants.checkServerAdded = false;

        watchDogMsg = findViewById(R.id.wd_msg);
        watchDogBt = findViewById(R.id.wd_bt);
        watchDogLay = findViewById(R.id.wd_layout);
        // Sends the confirmation in the background and hides the panel at once, without waiting
        // for the send to finish.
        watchDogBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new sendConfirmationInfoTask().execute();
                    watchDogLay.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        macIdTv = findViewById(R.id.fmacid);

        iconIV = findViewById(R.id.weather_icon);
        currentTempTV = findViewById(R.id.cur_temp);
        cityTV = findViewById(R.id.city);

        // Reads the raw display size again and replaces the snapped values from above, so
        // getScreenWidth and getScreenHeight return these raw numbers.
        WindowManager wm1 = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        displayHeight = wm1.getDefaultDisplay().getHeight();
        displayWidth = wm1.getDefaultDisplay().getWidth();

        try {
            // Both branches use the first address: each ':' becomes "%3A" before generateSerial,
            // and the original form is shown. An empty array throws into the catch, which leaves
            // macId and serialNumber empty.
            String[] macIds = NetworkUtility.getMacAddresses(this);

            if (macIds.length > 1) {
                serialNumber = StalkerProtocol.generateSerial(macIds[0].replace(":", "%3A"));
                macId = macIds[0];
            } else {
                macId = macIds[0];
                serialNumber = StalkerProtocol.generateSerial(macIds[0].replace(":", "%3A"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        macIdTv.setText("" + macId);

        showTime = findViewById(R.id.showtime);
        showDate = findViewById(R.id.showdate);

        // All six tiles, plus catchup_layout below, share this activity's onClick, which switches
        // on the view id.
        tvLayout = findViewById(R.id.tv_layout);
        vodLayout = findViewById(R.id.movies_layout);
        radioLayout = findViewById(R.id.radio_layout);
        tvSeriesLayout = findViewById(R.id.series_layout);
        youtubeLayout = findViewById(R.id.youtube_layout);
        serversLayout = findViewById(R.id.servers_layout);

        tvLayout.setOnClickListener(this);
        vodLayout.setOnClickListener(this);
        radioLayout.setOnClickListener(this);
        tvSeriesLayout.setOnClickListener(this);
        youtubeLayout.setOnClickListener(this);
        serversLayout.setOnClickListener(this);
        findViewById(R.id.catchup_layout).setOnClickListener(this);

        // The apps row opens the installed-app list and the servers row opens SettingActivity
        // directly, outside the tile switch.
        appsLinearLayout = findViewById(R.id.apps_llayout);
        appsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(HomeActivity.this, AppInstallListNewActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        serversLinearLayout = findViewById(R.id.servers_llayout);
        serversLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent settingsIntent = new Intent(HomeActivity.this, SettingActivity.class);
                    startActivity(settingsIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The listener removes itself on its first call, so the size is measured once; returning
        // true lets that frame draw.
        final ImageView iv = findViewById(R.id.greenIV);
        ViewTreeObserver vto = iv.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                iv.getViewTreeObserver().removeOnPreDrawListener(this);
                finalHeight = iv.getMeasuredHeight();
                finalWidth = iv.getMeasuredWidth();

                Log.d(TAG, " Width: " + finalWidth + "Height: " + finalHeight);
                return true;
            }
        });

        // Unregistered in onDestroy; the receiver relaunches this activity when the screen turns
        // on.
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        // changeMainScreen starts after 1.5 seconds and begins the network fetches once online;
        // timer starts after 1 second and drives the server connection loop.
        new Handler().postDelayed(changeMainScreen, 1500);
        new Handler().postDelayed(timer, 1000);

        // Tablets fill in the clock at once and then hand the updates to setDateTime every 20
        // seconds; other devices hide both views.
        if (tabletSize) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
            SimpleDateFormat df1 = new SimpleDateFormat("EEE, MMM dd, yyyy");

            showTime.setText(df.format(c.getTime()));
            showDate.setText(df1.format(c.getTime()));

            new Handler().postDelayed(setDateTime, 20000);
        } else {
            showTime.setVisibility(View.GONE);
            showDate.setVisibility(View.GONE);
        }

        // Created during onCreate, so it exists before timer's first run (posted for one second
        // later) and before any tile click calls ServerDatabase.getInstance.
        ServerDatabase.createInstance(this);

        // When either the fullscreen or the hide-navigation flag drops, for example after a swipe
        // shows the bars, tablets hide them again two seconds later.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) || ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (tabletSize)
                                hideActionBar(HomeActivity.this);
                        }
                    }, 2000);
                }
            }
        });
    }

    // Sets hide-navigation and fullscreen on the decor view and hides the action bar if there is
    // one; static so any activity can be passed in, and called again after results and visibility
    // changes because the flags can be cleared.
    public static void hideActionBar(Activity launcherActivity) {

        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        View decorView = launcherActivity.getWindow().getDecorView();

        decorView.setSystemUiVisibility(uiOptions);
        final ActionBar actionBar = launcherActivity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        launcherActivity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);

    }

    // Called once by changeMainScreen when a network is up. The four requests are independent and
    // their responses arrive on the main thread in any order. paramHash is filled before
    // sendUserDataVolley because Volley reads it through getParams when it builds the body.
    public void addAppsAndAdds() {
        try {
            getMainScreenInfoVolley(Constants.notifyInfoUrl);
            fetchPublicIpFromSourceOneVolley(Constants.fetchPublicIpFromFirstSource);
            fetchUpdateInfo(Constants.singleUserUpdateUrl + Constants.softwareVersion, this);
            try {
                paramHash = new HashMap<>();
                paramHash.put("macid", macId);
                paramHash.put("date", marketDate);
                paramHash.put("time", marketTime);
                paramHash.put("deviceinfo", deviceInfo);

                sendUserDataVolley();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Read by getParams in sendUserDataVolley; rebuilt on each addAppsAndAdds call.
    HashMap<String, String> paramHash;

    // POSTs macid, date, time and deviceinfo as form fields to Constants.sendUserInfo; the reply
    // is only logged.
    private void sendUserDataVolley() {
        StringRequest sr = new StringRequest(Request.Method.POST, Constants.sendUserInfo, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Log.d("mylog", "Final Response: ");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("mylog", "Volley error : " + error.toString());
            }
        }) {
            // Volley calls this when it encodes the body; the entries are copied into a new map,
            // and a null paramHash gives a request with no form body.
            @Override
            protected Map<String, String> getParams() {
                if (paramHash == null)
                    return null;
                Map<String, String> params = new HashMap<String, String>();
                for (String key : paramHash.keySet()) {
                    params.put(key, paramHash.get(key));
                }
                return params;
            }
        };
        requestQueue.add(sr);
    }

    // A body of "[]" means no update; otherwise the JSON "file" value becomes updateApkUrl and a
    // dialog offers the download. where supplies the dialog and installer context, and the "latest
    // version" toast appears only when another screen passed itself in, so the home screen's own
    // check stays silent when up to date.
    void fetchUpdateInfo(String fetchUrl, final Context where) {
        StringRequest sr = null;
        sr = new StringRequest(Request.Method.GET, fetchUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.trim().equals("[]")) {
                    try {
                        JSONObject updateObject = new JSONObject(response);
                        updateApkUrl = updateObject.getString("file");
                        AlertDialog.Builder builder = null;
                        // From API 23 the dialog uses MyAlertDialogStyle; older versions take the
                        // default theme.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            builder = new AlertDialog.Builder(where, R.style.MyAlertDialogStyle);
                        } else {
                            builder = new AlertDialog.Builder(where);
                        }
                        builder.setMessage("Update is available to download. Download the latest version you will get the latest features, improvements and bug fixes.\n").setCancelable(true).setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // With the storage permission the download starts at once; without
                                // it the prompt uses UPDATE_REQUEST_CODE, and
                                // onRequestPermissionsResult resumes with the saved updateApkUrl.
                                if (hasPermissions()) {
                                    if (alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                    frontinstall = new frontInstallApplication(where);
                                    frontinstall.execute(updateApkUrl);
                                } else {
                                    requestUpdatePerms();
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                            }
                        });
                        // Stored in the field before show so both button handlers can dismiss it;
                        // show is guarded because it throws if the activity window is already
                        // gone.
                        alertDialog = builder.create();
                        try {
                            alertDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (where != HomeActivity.this) {
                    Toast.makeText(where, "You have the latest version.", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        requestQueue.add(sr);
    }

    // First of two IP sources: a success passes the trimmed reply, appended to fetchLogLatUrl, to
    // fetchLogLatVolley, and any error falls back to the second source.
    private void fetchPublicIpFromSourceOneVolley(String publicIpUrl){
        StringRequest sr = new StringRequest(Request.Method.GET, publicIpUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    String publicIp = result.trim();
                    fetchLogLatVolley(Constants.fetchLogLatUrl + publicIp);

                } catch (Exception e) {
                    Log.d("Dario", "Exception in onPublicIpPostConcluded " + e.getLocalizedMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchPublicIpFromSourceTwoVolley(Constants.fetchPublicIpFromSecondSource);
            }
        });
        requestQueue.add(sr);
    }

    // Second IP source, with the same success path as the first; an error here ends the chain, so
    // no coordinates or weather are fetched.
    private void fetchPublicIpFromSourceTwoVolley(String publicIpUrl) {
        StringRequest sr = new StringRequest(Request.Method.GET, publicIpUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    String publicIp = result.trim();
                    fetchLogLatVolley(Constants.fetchLogLatUrl + publicIp);

                } catch (Exception e) {
                    Log.d("Dario", "Exception in onPublicIpPostConcluded " + e.getLocalizedMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(sr);
    }

    // Stores the "lat" and "lon" strings in Constants and then starts a thread whose only job is
    // to post displayWeather back to the main thread. A missing key throws before the thread
    // starts, so no weather is shown.
    private void fetchLogLatVolley(String logLatUrl) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, logLatUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    Constants.latitude = response.getString("lat");
                    Constants.longitude = response.getString("lon");
                    CountDownRunner runner = new CountDownRunner();
                    myThread = new Thread(runner);
                    myThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Log.d(TAG, "onErrorResponse: fetchLogLatVolley");
            }
        });
        requestQueue.add(jsObjRequest);
    }

    // The helper thread started after the coordinates arrive; it ends as soon as it has posted
    // displayWeather.
    Thread myThread;

    // Runs doWork on the helper thread; doWork only posts to the UI thread, so the weather request
    // itself starts from the main thread.
    class CountDownRunner implements Runnable {
        @Override
        public void run() {
            try {
                doWork();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // displayWeather must run on the main thread because WeatherTask is an AsyncTask and its
    // results touch views.
    public void doWork() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    displayWeather(HomeActivity.this);
                } catch (Exception e) {
                    Log.d("Dario", "Exception in dowork" + e.getLocalizedMessage());
                }
            }
        });
    }

    // From API 23 the IP-derived coordinates in Constants are used directly. Below that, a fix
    // from AppLocationService is preferred when the GPS provider is enabled, and the IP
    // coordinates are the fallback. Each path builds weatherURL + "lat=10.5&lon=20.25&APPID=" +
    // key, and the reply comes back through onPostExecuteConcluded.
    public void displayWeather(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                String LATITUDE = Constants.latitude;
                String LONGITUDE = Constants.longitude;
                String urlFinal = Constants.weatherURL + "lat=" + LATITUDE + "&lon=" + LONGITUDE + "&APPID=" + Constants.APPID;
                Log.d(TAG, "displayWeather: ");
                WeatherTask weatherTask = new WeatherTask();
                weatherTask.setListener(this);
                weatherTask.execute(urlFinal);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (displayGpsStatus()) {
                Log.d("Dario", "in if of display weather");
                try {
                    appLocationService = new AppLocationService(context);
                    Location gpsLocation = appLocationService.getLocation();
                    if (gpsLocation != null) {
                        double latitude = gpsLocation.getLatitude();
                        double longitude = gpsLocation.getLongitude();
                        String urlFinal = Constants.weatherURL + "lat=" + latitude + "&lon=" + longitude + "&APPID=" + Constants.APPID;
                        WeatherTask weatherTask = new WeatherTask();
                        weatherTask.setListener(this);
                        weatherTask.execute(urlFinal);
                    } else {
                        Log.d("Dario", "in inner else of display weather");
                        try {
                            String LATITUDE = Constants.latitude;
                            String LONGITUDE = Constants.longitude;
                            String urlFinal = Constants.weatherURL + "lat=" + LATITUDE + "&lon=" + LONGITUDE + "&APPID=" + Constants.APPID;
                            WeatherTask weatherTask = new WeatherTask();
                            weatherTask.setListener(this);
                            weatherTask.execute(urlFinal);
                        } catch (Exception e) {

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Dario", "Exception in display weather in if");
                }

            } else {
                Log.d("Dario", "in else of display weather");
                try {
                    String LATITUDE = Constants.latitude;
                    String LONGITUDE = Constants.longitude;
                    String urlFinal = Constants.weatherURL + "lat=" + LATITUDE + "&lon=" + LONGITUDE + "&APPID=" + Constants.APPID;
                    WeatherTask weatherTask = new WeatherTask();
                    weatherTask.setListener(this);
                    weatherTask.execute(urlFinal);
                } catch (Exception e) {
                    Log.d("Dario", "Exception in display weather in else");
                }
            }
        }
    }

    // Expects a JSON object: when image_str is "iconNotFound", the icon comes from a drawable
    // named "a" plus image_code, e.g. "01d" gives "a01d". Otherwise image_str is Base64 image
    // bytes. Location and temperature are shown only when a non-null "weather" key is present.
    public void updateWeatherResult(String json) {
        try {
            Log.d(TAG, "Update weather: " + json);
            JSONObject jsonWeatherObject = new JSONObject(json);

            if (!jsonWeatherObject.isNull("image_str")) {
                String imgString = (String) jsonWeatherObject.get("image_str");

                if (imgString.equalsIgnoreCase("iconNotFound") && imgString.equals("iconNotFound")) {
                    String PACKAGE_NAME;
                    int imgId;
                    Resources res = getBaseContext().getResources();
                    PACKAGE_NAME = "com.cyritor.nuvitv";
                    imgId = getResources().getIdentifier("a" + (String) jsonWeatherObject.get("image_code"), "drawable", PACKAGE_NAME);
                    // getIdentifier returns 0 when no such drawable exists, and then the current
                    // icon stays.
                    if (imgId != 0) {
                        iconIV.setImageDrawable(res.getDrawable(imgId));
                    }
                } else {
                    // decodeByteArray returns null for bytes that are not an image, which leaves
                    // the view with no bitmap.
                    byte[] imageBytes = Base64.decode(imgString, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    iconIV.setImageBitmap(bitmap);
                }
            }
            if (!jsonWeatherObject.isNull("weather")) {
                cityTV.setText((String) jsonWeatherObject.get("location"));
                currentTempTV.setText((String) jsonWeatherObject.get("current_temp"));
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    // Puts the "info" string into the scrolling notice; setSelected(true) is what a marquee
    // TextView needs before it starts scrolling.
    private void getMainScreenInfoVolley(String notifyInfoUrl) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, notifyInfoUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    final TextView scrollText = findViewById(R.id.scrollText);
                    scrollText.setSelected(true);
                    scrollText.setText(response.getString("info"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }

        }

        );

        // Adding request to request queue
        requestQueue.add(jsObjRequest);
    }

    // Finds launcher activities whose package starts with packageName and launches the first
    // match; with no match it downloads file. If the permission is missing it asks under
    // APPS_REQUEST_CODE, whose grant branch starts nothing, so the user taps again to begin the
    // download.
    public void installExternalApp(String packageName, String file) {
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
        ResolveInfo myApp = findMyApp(infos, packageName);
        if (myApp != null) {
            Log.d("Dario", "app package name is: " + myApp.toString());
            String pinapp = myApp.activityInfo.packageName;
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pinapp);
            startActivity(launchIntent);
        } else {
            try {
                if (hasPermissions()) {
                    frontinstall = new frontInstallApplication(HomeActivity.this);
                    frontinstall.execute(file);
                } else {
                    requestAppsPerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Each case has its own try so a failure in one action is only logged; unknown ids
            // fall through the switch and do nothing.
            switch (v.getId()) {

                case R.id.tv_layout:
                    try {
                        loadChannels();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.movies_layout:
                    try {
                        loadMovies();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.radio_layout:
                    try {
                        Intent intent = new Intent(HomeActivity.this, RadioPlayerActivity.class);
                        startActivityForResult(intent, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.series_layout:
                    try {
                        loadSeries();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // This tile launches the installed app for the given package, or downloads its APK
                // from Constants when none is installed.
                case R.id.youtube_layout:
                    try {
                        installNetflixExternalApp("com.netflix.mediaclient", Constants.netflixApkUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Checks isActive on every server with OR; unlike loadChannels it does not set
                // currentServer before opening catch-up.
                case R.id.catchup_layout:
                    try {
                        boolean serverExists = false;
                        for (Server server : ServerDatabase.getInstance().getServers()) {
                            serverExists |= server.isActive();
                        }
                        if (serverExists) {
                            startActivityForResult(new Intent(HomeActivity.this, CatchUpTvActivity.class), 0);
                        } else {
                            Toast.makeText(this, "Go To Servers Option And Add A Server....", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.servers_layout:
                    try {
                        Intent intent = new Intent(HomeActivity.this, SettingActivity.class);
                        startActivityForResult(intent, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same launch-or-download flow as installExternalApp, but a missing permission is requested
    // with this tile's own code, and that code's grant branch restarts the download from the same
    // Constants URL.
    public void installNetflixExternalApp(String packageName, String file) {
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
        ResolveInfo myApp = findMyApp(infos, packageName);
        if (myApp != null) {
            Log.d("Dario", "app package name is: " + myApp.toString());
            String pinapp = myApp.activityInfo.packageName;
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pinapp);
            startActivity(launchIntent);
        } else {
            try {
                if (hasPermissions()) {
                    frontinstall = new frontInstallApplication(HomeActivity.this);
                    frontinstall.execute(file);
                } else {
                    requestNetflixPerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Uses findApp and startActivityForResult; the permission request uses VODSTU_REQUEST_CODE,
    // whose grant branch downloads Constants.vodStudioApkUrl.
    public void installVodStudioApp(String packageName, String file) {
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
        ResolveInfo myApp = findApp(infos, packageName);
        if (myApp != null) {
            String pinapp = myApp.activityInfo.packageName;
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pinapp);
            startActivityForResult(launchIntent, 0);
        } else {
            try {
                if (hasPermissions()) {
                    frontinstall = new frontInstallApplication(HomeActivity.this);
                    frontinstall.execute(file);
                } else {
                    requestVodStuPerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Launches the first app whose package starts with packageName using request code 9808, or
    // shows "Application Not Found"; nothing is downloaded here.
    public void openFileExolorerApp(String packageName) {
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
        ResolveInfo myApp = findMyApp(infos, packageName);
        if (myApp != null) {
            String pinapp = myApp.activityInfo.packageName;
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pinapp);
            startActivityForResult(launchIntent, 9808);
        } else {
            Toast.makeText(HomeActivity.this, "Application Not Found", Toast.LENGTH_SHORT).show();
        }
    }

    // Runtime requests exist only from API 23; below that nothing is asked and the calling path
    // simply does not start a download.
    private void requestNetflixPerms() {
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PERMISSIONS, NETFLIX_REQUEST_CODE);
        }
    }

    @TargetApi(23)
    private void requestVodStuPerms() {
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PERMISSIONS, VODSTU_REQUEST_CODE);
        }
    }

    private void requestIndForceUpdatePerms() {
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PERMISSIONS, IND_MAC_FORCE_UPDATE);
        }
    }

    @TargetApi(23)
    private void requestUpdatePerms() {
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PERMISSIONS, UPDATE_REQUEST_CODE);
        }
    }

    @TargetApi(23)
    private void requestAppsPerms() {
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PERMISSIONS, APPS_REQUEST_CODE);
        }
    }

    // Returns false at the first permission that is not granted; with the single entry this is
    // just the WRITE_EXTERNAL_STORAGE check.
    private boolean hasPermissions() {
        int res = 0;
        //string array of permissions,
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        for (String perms : permissions) {
            res = checkCallingOrSelfPermission(perms);
            if (!(res == PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        }
        return true;
    }

    // Each request code resumes its own download on a grant. On a denial, the toast appears only
    // when shouldShowRequestPermissionRationale is true, which is false after the user picks
    // "don't ask again", so that case is silent.
    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String perms[], int[] grantResults) {
        if (requestCode == APPS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        if (requestCode == UPDATE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                frontinstall = new frontInstallApplication(HomeActivity.this);
                frontinstall.execute(updateApkUrl);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        if (requestCode == VODSTU_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                frontinstall = new frontInstallApplication(HomeActivity.this);
                frontinstall.execute(Constants.vodStudioApkUrl);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        if (requestCode == NETFLIX_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                frontinstall = new frontInstallApplication(HomeActivity.this);
                frontinstall.execute(Constants.netflixApkUrl);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }

    // Returns the first launcher entry whose package starts with the prefix, so "com.example" also
    // matches "com.example.tv"; the order is whatever queryIntentActivities returned, and null
    // means none.
    private ResolveInfo findMyApp(List<ResolveInfo> infos, String myAppPackageName) {
        for (int i = 0; i < infos.size(); i++) {
            ResolveInfo info = infos.get(i);
            if (info.activityInfo.packageName.startsWith(myAppPackageName))
                return info;
        }
        return null;
    }

    public List<ResolveInfo> getAllApps() {
        return allApps;
    }

    private List<ResolveInfo> allApps;

    // Same prefix match as findMyApp; only installVodStudioApp calls this one.
    private ResolveInfo findApp(List<ResolveInfo> infos, String prefix) {
        for (int i = 0; i < infos.size(); i++) {
            ResolveInfo info = infos.get(i);
            if (info.activityInfo.packageName.startsWith(prefix))
                return info;
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Dario", "in onresume of home");
        checkDone = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Dario", "in onpause of home");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("Dario", "in onstop of home");
    }

    // Reads the secure setting for whether the GPS provider is enabled; displayWeather uses it on
    // pre-23 devices to decide whether to try a location fix.
    public Boolean displayGpsStatus() {
        ContentResolver contentResolver = getBaseContext()
                .getContentResolver();
        boolean gpsStatus = Settings.Secure
                .isLocationProviderEnabled(contentResolver,
                        LocationManager.GPS_PROVIDER);
        if (gpsStatus) {
            return true;

        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 is the WebViewActivity launched by onConnecting. A resultCode of 1122 means the user
        // cancelled: the indicator is hidden and timer is never told the connection ended.
        if (requestCode == 111) {
            Log.d(TAG, "onActivityResult: DONE " + requestCode + " " + resultCode);
            if (resultCode == 1122) {
                findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
                Toast.makeText(this, "Connection Cancelled.", Toast.LENGTH_SHORT).show();
            } else {
                // ajaxRetry++ compares first, so values 0, 1 and 2 reopen the web view and the
                // fourth empty result starts StalkerThread anyway. The counter resets only on that
                // path.
                if (StalkerProtocol.getAjaxLoader().isEmpty() && ajaxRetry++ < 3) {
                    Intent webViewIntent = new Intent(this, WebViewActivity.class);
                    String host = currentServer.getHost();
                    if (!host.startsWith("http://") && !host.startsWith("https://"))
                        host = "http://" + host;
                    webViewIntent.putExtra("portalUrl", host);
                    webViewIntent.putExtra("user", currentServer.getUsername());
                    webViewIntent.putExtra("mac", currentServer.getMac());

                    webViewIntent.putExtra("pass", currentServer.getPassword());
                    startActivityForResult(webViewIntent, 111);
                } else {
                    // The activity is passed both as the context and as the listener, so the
                    // thread's callbacks come back to this instance.
                    StalkerThread client = new StalkerThread(this, this);
                    client.start();
                    ajaxRetry = 0;
                }
            }
        }
        // Runs for every returning activity, not only 111, because the bars can reappear while
        // another screen is on top.
        if (tabletSize)
            hideActionBar(HomeActivity.this);
    }

    // Opens settings with request code 0, which onActivityResult handles only by re-hiding the
    // bars.
    private void showSettings() {
        Intent i = new Intent(this, SettingActivity.class);
        startActivityForResult(i, 0);
    }

    // true marks a connection in progress. Clearing isConnectRead tells timer to handle the next
    // outcome once, and false runs timer on the UI thread at once instead of waiting for its next
    // tick.
    @Override
    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
        isConnectRead = false;
        if (!isConnecting)
            runOnUiThread(timer);
    }

    public static int getScreenWidth() {
        return displayWidth;
    }

    // Caches the raw JSON in Constants.weatherObj for other screens and updates the views on the
    // main thread; a null result is ignored.
    @Override
    public void onPostExecuteConcluded(final String result) {
        if (result != null) {
            Constants.weatherObj = result;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateWeatherResult(result);
                }
            });
        }
    }

    @Override
    public void onPreExecuteConcluded() {
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    // The first active server becomes currentServer before the channel list opens, with an empty
    // "lastPlay". With no active server, the two extra toasts appear only after onConnecting has
    // set checkServerAdded.
    void loadChannels() {
        boolean serverExists = false;
        for (Server server : ServerDatabase.getInstance().getServers()) {
            if (server.isActive()) {
                serverExists = true;
                currentServer = server;
                break;
            }
        }
        if (serverExists) {
            Intent channelsIntent;
            if (tabletSize) {
                channelsIntent = new Intent(this, ChannelsNewActivity3.class);
                channelsIntent.putExtra("lastPlay", "");
                startActivityForResult(channelsIntent, 0);
            } else {
                channelsIntent = new Intent(this, ChannelsNewActivity3.class);
                channelsIntent.putExtra("lastPlay", "");
                startActivityForResult(channelsIntent, 0);
            }
        } else {
            if (Constants.checkServerAdded) {
                Toast.makeText(this, "Server is Not responding, Try again", Toast.LENGTH_LONG).show();
                Toast.makeText(this, "Or Restart Application.", Toast.LENGTH_LONG).show();
            }
            Log.d("Dario", "not found");
            Toast.makeText(this, "Go To Servers Option And Add A Server....", Toast.LENGTH_SHORT).show();
        }
    }

    // Same active-server check and toasts as loadChannels, opening MoviesBoxActivity; both
    // branches start the same screen.
    void loadMovies() {
        boolean serverExists = false;
        for (Server server : ServerDatabase.getInstance().getServers()) {
            if (server.isActive()) {
                serverExists = true;
                currentServer = server;
                break;
            }
        }
        if (serverExists) {
            if (tabletSize) {
                Intent settingsIntent = new Intent(this, MoviesBoxActivity.class);
                startActivityForResult(settingsIntent, 0);
            } else {
                Intent settingsIntent = new Intent(this, MoviesBoxActivity.class);
                startActivityForResult(settingsIntent, 0);
            }
        } else {
            if (Constants.checkServerAdded) {
                Toast.makeText(this, "Server is Not responding, Try again", Toast.LENGTH_LONG).show();
                Toast.makeText(this, "Or Restart Application.", Toast.LENGTH_LONG).show();
            }
            Log.d("Dario", "not found");
            Toast.makeText(this, "Go To Servers Option And Add A Server....", Toast.LENGTH_SHORT).show();
        }
    }

    // Same active-server check and toasts as loadChannels, opening TvSeriesBoxActivity.
    void loadSeries() {
        boolean serverExists = false;
        for (Server server : ServerDatabase.getInstance().getServers()) {
            if (server.isActive()) {
                serverExists = true;
                currentServer = server;
                break;
            }
        }
        if (serverExists) {
            if (tabletSize) {
                Intent settingsIntent = new Intent(this, TvSeriesBoxActivity.class);
                startActivityForResult(settingsIntent, 0);
            } else {
                Intent settingsIntent = new Intent(this, TvSeriesBoxActivity.class);
                startActivityForResult(settingsIntent, 0);
            }
        } else {
            if (Constants.checkServerAdded) {
                Toast.makeText(this, "Server is Not responding, Try again", Toast.LENGTH_LONG).show();
                Toast.makeText(this, "Or Restart Application.", Toast.LENGTH_LONG).show();
            }
            Log.d("Dario", "not found");
            Toast.makeText(this, "Go To Servers Option And Add A Server....", Toast.LENGTH_SHORT).show();
        }
    }

    public static void changeNetworkImage(String textIs) {

    }

    // Set by the first back press and cleared three seconds later, so only a second press inside
    // that window exits.
    private Boolean exit = false;

    @Override
    public void onBackPressed() {
        if (exit) {
            // The process is killed 1.5 seconds after finish, which stops any remaining handlers
            // and tasks along with it.
            new Handler().postDelayed(killAll, 1500);
            finish(); // finish activity
        } else {
            Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

    // Ends the whole process, not just this activity, so every other screen and background task
    // stops with it.
    Runnable killAll = new Runnable() {
        @Override
        public void run() {
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            } catch (Exception ex) {
            }
        }
    };

    @Override
    public void onDestroy() {
        // Setting destroying stops the repeating runnables on their next run; already posted
        // callbacks still fire once. Stopping the queue keeps pending Volley responses from
        // reaching this activity.
        super.onDestroy();
        destroying = true;
        requestQueue.stop();
        if (screenOnReceiver != null) {
            unregisterReceiver(screenOnReceiver);
        }
        Log.d("Dario", "in ondestory of home");
    }

    RelativeLayout mainBack;

    // Points StalkerThread at the server and clears the cached channels before the web view is
    // opened. The web view uses currentServer's credentials, so callers set it to the same server
    // first. The result comes back as request 111 in onActivityResult.
    @Override
    public void onConnecting(Server server) {
        StalkerThread.setServer(server);
        ChannelManager.clearAll();
        Channel.clear();
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        String host = currentServer.getHost();
        if (!host.startsWith("http://") && !host.startsWith("https://"))
            host = "http://" + host;
        webViewIntent.putExtra("portalUrl", host);
        webViewIntent.putExtra("user", currentServer.getUsername());
        webViewIntent.putExtra("mac", currentServer.getMac());
        webViewIntent.putExtra("pass", currentServer.getPassword());
        startActivityForResult(webViewIntent, 111);

        // Marks the connection as running before the indicator shows, so timer does not act on a
        // stale result meanwhile.
        setConnecting(true);
        findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
        connectedServerIs = server.host;
        Constants.checkServerAdded = true;
    }

    public static HomeActivity getInstance() {
        return currentInstance;
    }

    // True as soon as any network reports CONNECTED; a null service or list counts as offline.
    public boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }

    // An update check that appends macId to the URL instead of the version, with this activity as
    // the context, so the "latest version" toast is not shown.
    Runnable forceUpdateHandler = new Runnable() {
        @Override
        public void run() {
            try {
                try {
                    if (isConnectingToInternet(getApplication())) {
                        fetchUpdateInfo(Constants.singleUserUpdateUrl + macId, HomeActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Polls every 1.2 seconds while offline; once online it calls addAppsAndAdds one time and does
    // not post itself again.
    Runnable changeMainScreen = new Runnable() {
        @Override
        public void run() {
            boolean conn = isConnectingToInternet(getApplication());
            if (conn == false && !destroying) {
                new Handler().postDelayed(changeMainScreen, 1200);
            }
            if (conn) {
                addAppsAndAdds();
            }
        }
    };

    // One handler holds the watchdog poll, so a reconnect replaces it instead of adding another.
    Handler watchDogHandler = new Handler();
    // Fetches watchdog info in the background and posts itself again through watchDogHandler every
    // 60 seconds, so removeCallbacks on that handler cancels the pending run.
    Runnable getWatchDog = new Runnable() {
        @Override
        public void run() {
            try {
                new getWatchDogInfoTask().execute();
                if (!destroying)
                    watchDogHandler.postDelayed(getWatchDog, 60000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // ajaxRetry limits the web view retries. isConnectRead starts true so timer has no result to
    // handle before the first connection. neverConnected starts true so the first online tick
    // begins a connection.
    int ajaxRetry = 0;
    boolean isConnectRead = true;
    boolean neverConnected = true;
    // Runs every second on the main thread: it starts a connection on the first online tick, then
    // reacts once to each finished attempt.
    Runnable timer = new Runnable() {
        @Override
        public void run() {
            try {

                // neverConnected is cleared even when no server is active, so no connection is
                // tried until a retry path sets it back to true.
                if (isConnectingToInternet(getApplication()) && neverConnected) {
                    neverConnected = false;
                    for (Server server : ServerDatabase.getInstance().getServers()) {
                        if (server.isActive()) {
                            currentServer = server;
                            onConnecting(server);
                            break;
                        }
                    }
                }
                // This block runs once per finished attempt: setConnecting(false) clears
                // isConnectRead, and setting it true here keeps the next ticks from repeating it.
                if (!isConnecting && !isConnectRead) {
                    findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
                    isConnectRead = true;

                    // Status 1 shows the expired-account dialog. Other errors retry: each failure
                    // schedules a reset one second later that adds one to retryCount and re-arms
                    // neverConnected, so the next tick reconnects. The third reset sets
                    // retryAgain, and the fourth failure shows the error dialog.
                    if (StalkerProtocol.getLastError() != 0) {
                        if (Constants.stalkerProtocolStatus == 1) {           // 1 means account expire
                            AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
                            alertDialog.setTitle("Account Expired");
                            alertDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                            try {
                                alertDialog.show();
                            } catch (Exception e) {
                            }

                        } else {
                            if (!retryAgain) {
                                findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        retryCount++;

                                        if (retryCount == 3) {
                                            retryAgain = true;
                                        }
                                        isConnecting = false;
                                        isConnectRead = true;
                                        neverConnected = true;
                                    }
                                }, 1000);

                                Toast.makeText(HomeActivity.this, "Please wait.", Toast.LENGTH_SHORT).show();
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this)
                                        .create();
                                alertDialog.setTitle("Error");
                                alertDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");

                                // Re-arms a connection on the next tick; retryAgain stays true, so
                                // another failure goes straight back to this dialog.
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Connect Again",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                isConnecting = false;
                                                isConnectRead = true;
                                                neverConnected = true;
                                            }
                                        });
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Exit",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                });
                                try {
                                    alertDialog.show();
                                } catch (Exception e) {
                                }
                            }
                        }
                    } else {
                        // Status 2 shows the inactive-account dialog. Otherwise the connection
                        // counts as good: the series check runs, and the watchdog poll restarts
                        // two seconds later. removeCallbacks comes first so only one poll chain is
                        // pending.
                        if (Constants.stalkerProtocolStatus == 2) {
                            AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
                            alertDialog.setTitle("You account is not active");
                            alertDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                            try {
                                alertDialog.show();
                            } catch (Exception e) {
                            }

                        } else {
                            try{
                                new getTvSeriesInfo().execute();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            watchDogHandler.removeCallbacks(getWatchDog);
                            watchDogHandler.postDelayed(getWatchDog, 2000);
                        }
                    }
                    // Updated after every handled attempt, failed or not.
                    Constants.connectedServerName = connectedServerIs;
                    Log.d("Dario", "Connected Server in home is " + Constants.connectedServerName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The only place timer reschedules itself; setConnecting's direct call also reaches
            // this line.
            if (!destroying)
                new Handler().postDelayed(timer, 1000);
        }
    };

    // Calls testTvSeriesCategory with the current StalkerThread session on a worker thread; the
    // return value is not used.
    public class getTvSeriesInfo extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            try {
                StalkerProtocol.testTvSeriesCategory(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    // Fetches the watchdog state with the current StalkerThread session on a worker thread.
    // onPostExecute then reads the Constants message fields on the UI thread.
    public class getWatchDogInfoTask extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            try {
                StalkerProtocol.getWatchDogInfo(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The panel shows only when the status is not "0" and the message is not empty; a
                // null status throws into the catch and nothing is shown.
                if (!Constants.deviceMessageStatus.equals("0")) {
                    if (!Constants.deviceMessage.isEmpty()) {
                        if (watchDogLay != null) {
                            watchDogMsg.setText(Constants.deviceMessage);
                            if (watchDogLay.getVisibility() == View.GONE) {
                                watchDogLay.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Sends the confirmation for Constants.deviceEventId, then clears the message, event id and
    // status. An exception during the send skips the clearing, so the values stay.
    public class sendConfirmationInfoTask extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            try {
                StalkerProtocol.sendWatchDogInfo(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), Constants.deviceEventId);
                Constants.deviceMessage = "";
                Constants.deviceEventId = "";
                Constants.deviceMessageStatus = "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    // Only the first argument is sent, as the favourite-channel string for the current session.
    public class sendFavChannelsInfoTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... favChannels) {
            try {
                StalkerProtocol.sendFavChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), favChannels[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    boolean checkDone = false;

    // Downloads an APK with a progress dialog, saves it as app.apk and hands it to the system
    // installer; the constructor's context is used for the dialog and toasts.
    class frontInstallApplication extends AsyncTask<String, String, String> {
        Context context;

        public frontInstallApplication(Context context) {
            this.context = context;
        }

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Downloading Application..");
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setCancelable(false);
            // The dialog cannot be dismissed by back or touch, so this button is the only way to
            // cancel. It cancels through the frontinstall field, which is the last task started.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            frontinstall.cancel(true);
                        }
                    });
            try {
                dialog.show();
            } catch (Exception e) {
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                // -1 means the server sent no length, which the percentage below cannot handle, so
                // the download stops with "shut" and onPostExecute shows the failure toast.
                int fileLength = urlConnection.getContentLength();
                if (fileLength == -1) {
                    return "shut";
                }
                // From Android 7 the APK stays in the app's own folder, where no other app can
                // replace it before the installer reads it through the FileProvider.
                String PATH = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getFilesDir() : Environment.getExternalStorageDirectory())
                        + "/download/";
                Log.d("app Path", PATH);
                // A previous app.apk is deleted so each download starts from an empty file.
                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, "app.apk");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = urlConnection.getInputStream();

                byte[] buffer = new byte[1024];
                long total = 0;
                int bytesRead = 0;
                try {
                    // isCancelled is checked on each 1 KB chunk. The percentage uses the long
                    // total, e.g. 512000 of 2048000 bytes gives 25, and a long product avoids int
                    // overflow before the division.
                    while ((bytesRead = is.read(buffer)) != -1) {
                        if (isCancelled())
                            break;
                        total += bytesRead;
                        this.publishProgress("" + (int) ((total * 100) / fileLength));
                        fos.write(buffer, 0, bytesRead);
                    }
                } finally {
                    // Runs whether the loop ends normally, by cancel or by an exception, so the
                    // file and the connection are closed in each case.
                    fos.close();
                    is.close();
                    urlConnection.disconnect();
                }
                if (!isCancelled()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri contentUri = FileProvider.getUriForFile(HomeActivity.this, "com.cyritor.nuvitv.provider", new File(PATH + "app.apk"));

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        Uri fileuri = Uri.fromFile(new File(PATH, "app.apk"));
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(fileuri,
                                "application/vnd.android.package-archive");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                    // Both branches return PATH. When the task is cancelled, AsyncTask calls
                    // onCancelled instead of onPostExecute, so this value reaches onPostExecute
                    // only after a finished download.
                    return PATH;
                } else {
                    return PATH;
                }
            } catch (Exception e) {
                // Any failure, from a bad URL to a write error, returns null, which onPostExecute
                // turns into the failure toast.
                return null;
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.d("Dario", "exception in oncancelled of asynk " + e.getLocalizedMessage());
            }
        }

        /**
         * Values are the percentage strings published in doInBackground, from 0 to 100 against the
         * dialog maximum of 100.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            dialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.d("Dario", "Exception in on post execute . " + e.getLocalizedMessage());
            }
            // A non-empty path means the installer was started and nothing more is shown; "shut",
            // null or "null" each produce the same failure toast.
            if (result != null && !result.equalsIgnoreCase("null") && !result.isEmpty()) {
                if (result != null && result.equals("shut")) {
                    Toast.makeText(context, "Sorry, Application cannot be downloaded at the moment !!!", Toast.LENGTH_SHORT).show();
                }
                return;
            } else {
                Toast.makeText(context, "Sorry, Application cannot be downloaded at the moment !!!", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
