/*
 * Plays a catch-up stream full screen in an IjkVideoView, with its own play/pause button, a seek
 * bar and D-pad skipping. onCreate reads the "url", "name" and "duration" extras, sizes the view,
 * attaches the listeners and sets the URI. onPrepared then starts playback and schedules the
 * controls to hide. A 500 ms Handler loop keeps the time label and the 0–100 seek bar in step with
 * the player until destroying is set. Left/right keys add up a skip in 10-second steps, and
 * channelInfoTimer applies it once no key has been pressed for two seconds, while the controls
 * layout hides 7 seconds after being shown unless user input restarts that countdown.
 */
package com.cyritor.nuvitv;

import android.app.ActionBar;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyritor.nuvitv.Models.VodChannel;
import com.cyritor.nuvitv.Utils.Utilities;
import com.cyritor.nuvitv.Utils.Utils;

import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class CatchUpPlayerActivity extends Activity
        implements
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "PlayerActivity";
    boolean paused;
    private MediaPlayer mp;
    boolean destroying;
    AlertDialog downDialog;
    private ImageView btnPly;
    private SeekBar progressBar;
    private TextView songTitleLabel;
    private TextView songCurrentDurationLabel;
    private TextView songTotalDurationLabel;
    private Utilities utils;

    // Handler to update UI timer, progress bar etc,.
    private Handler mHandler = new Handler();
    /**
     * Reads the player's duration and position, shows the position as a timer string and turns it
     * into a 0–100 percentage for the seek bar. It is first posted by updateProgressBar in
     * onCreate and then reposts itself on mHandler.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            Log.d(TAG, "run: called...");
            long totalDuration = videoView.getDuration();
            long currentDuration = videoView.getCurrentPosition();

            // Displaying time completed playing
            songCurrentDurationLabel.setText(""
                    + CatchUpPlayerActivity.this.utils.milliSecondsToTimer(currentDuration));

            // Updating progress bar
            int progress = CatchUpPlayerActivity.this.utils
                    .getProgressPercentage(currentDuration, totalDuration);
            progressBar.setProgress(progress);

            // Running this thread after 500 milliseconds
            if(!destroying){
                // Rescheduling stops once onDestroy sets destroying; a run already queued at that
                // moment still executes once.
                mHandler.postDelayed(this, 500);
            }

        }
    };
    /**
     * Taken from the "name" extra; onPrepared builds updatechannelName from it.
     */
    String channelName;
    MediaController mc;
    IjkVideoView videoView;
    /**
     * Set in onPrepared to channelName, or to channelName plus the child episode number when
     * MoviesBoxActivity flags a child episode.
     */
    String updatechannelName;
    TextView forwardTimeTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        Log.d(TAG, "onCreate: called catch up player.");
        // The skip label starts hidden and the skip state starts empty, so the first left or right
        // press opens a new skip.
        forwardTimeTV=(TextView)findViewById(R.id.sec_forward);
        forwardTimeTV.setVisibility(View.GONE);
        forwardTime=0;
        backwardTime=0;
        isForward=false;
        isBackward=false;
        // Tablets get full screen, fixed system UI flags and a hidden action bar; other devices
        // get full screen and keep-screen-on.
        if (getResources().getBoolean(R.bool.isTablet)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            hideActionBar();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        videoView = findViewById(R.id.movie);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams params
                = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        // The screen size from HomeActivity is scaled by display density, so a value of 640 at
        // density 1.5 gives 960 pixels; margins are zeroed so the view fills from the top-left
        // corner.
        params.width =  (int) (HomeActivity.getScreenWidth() * metrics.density);
        params.height = (int) (HomeActivity.getScreenHeight() * metrics.density);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        videoView.setLayoutParams(params);
        final String url = getIntent().getStringExtra("url");
        String description = getIntent().getStringExtra("description");
        channelName = getIntent().getStringExtra("name");

        playerControlsLayout = findViewById(R.id.player_controls_layout);

        btnPly = (ImageView) findViewById(R.id.btnPly);

        progressBar = (SeekBar) findViewById(R.id.progressBar);
        songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);

        //catch up duration
        int duration = (getIntent().getExtras().getInt("duration")) * 60;
        songTotalDurationLabel.setText(Utils.secondsToTimeConversion(duration));

        // Listeners
        progressBar.setOnSeekBarChangeListener(this);
        utils = new Utilities();
        VodChannel.lookupChannel(channelName);
        // These headers are sent with the stream request through setVideoURI below.
        Map<String,String> map=new HashMap<>();
        map.put("User-Agent",
                "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        map.put("X-User-Agent","Model: MAG254; Link: Ethernet");
        if(mc==null) {
            mc = new MediaController(this, true) {
                @Override
                public void show() {
                    super.hide();
                }
            };
            mc.hide();
        }
        // No media controller is attached; btnPly and progressBar in the layout act as the
        // controls.
        videoView.setMediaController(null);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.requestFocus();
        videoView.setOnPreparedListener(this);
        // The key, touch and system UI listeners only re-hide the system bars, and the key and
        // touch ones return false so the event still reaches normal handling such as onKeyDown.
        videoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                hideActionBar();
                return false;
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideActionBar();
                return false;
            }
        });

        videoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                hideActionBar();
            }
        });
        videoView.setAspectRatio(0);
        // Setting the URI starts preparation; playback begins in onPrepared, not here.
        videoView.setVideoURI(Uri.parse(url), map);

        btnPly.setImageResource(R.drawable.pauseplay);

        progressBar.setProgress(0);
        progressBar.setMax(100); // 100 maximum progress
        // Starts the 500 ms update loop before preparation completes.
        updateProgressBar();

        // Re-hides the bars whenever the fullscreen or hide-navigation flag is cleared, that is
        // when the system bars come back; on non-tablets hideActionBar does nothing.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN ) == 0  || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 ){
                    hideActionBar();
                }
            }
        });

        btnPly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playControl();
            }
        });
        // Keeps D-pad focus off the seek bar, which would otherwise handle left/right itself
        // instead of letting them reach onKeyDown as skip keys.
        progressBar.setFocusable(false);
    }
    /**
     * Update timer on seekbar
     */
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 500);
    }
    /**
     * Acts only on tablets, where it hands the activity to HomeActivity.hideActionBar.
     */
    void hideActionBar() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            HomeActivity.hideActionBar(this);
        }
    }
    /**
     * Menu is consumed. Up/down show the controls and schedule their hiding, center toggles play,
     * and left/right build up a skip. Every key but Menu also goes on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            hideActionBar();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            Log.d("Orin", "up/down button is pressed");
            showControls();
            startHandler();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            playControl();
        }else if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
            forwardTime=0;
            isForward=false;
            isBackward=true;
            if(forwardTimeTV.getVisibility()==View.VISIBLE){
                lastShowing = SystemClock.uptimeMillis();
                backwardTime=backwardTime-10;
                forwardTimeTV.setText(backwardTime+" seconds backward");
            }else{
                dismissChannelInfoLayout=false;
                new Handler().postDelayed(channelInfoTimer,1000);
                lastShowing = SystemClock.uptimeMillis();
                forwardTimeTV.setVisibility(View.VISIBLE);
                backwardTime=backwardTime-10;
                forwardTimeTV.setText(backwardTime+" seconds backward");
            }
        }else if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){
            // Mirror of the left key: the backward skip is cleared and forwardTime grows by 10 per
            // press.
            backwardTime=0;
            isForward=true;
            isBackward=false;
            if(forwardTimeTV.getVisibility()==View.VISIBLE){
                lastShowing = SystemClock.uptimeMillis();
                forwardTime=forwardTime+10;
                forwardTimeTV.setText(forwardTime+" seconds forward");
            }else{
                dismissChannelInfoLayout=false;
                new Handler().postDelayed(channelInfoTimer,1000);
                lastShowing = SystemClock.uptimeMillis();
                forwardTimeTV.setVisibility(View.VISIBLE);
                forwardTime=forwardTime+10;
                forwardTimeTV.setText(forwardTime+" seconds forward");
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Whether playback was running when the screen paused, so that it goes on when it resumes.
    boolean resumePlayback;

    /**
     * Records whether the video was playing before pausing it, so onResume restarts only a running
     * stream; an exception is only logged.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            resumePlayback = videoView.isPlaying();
            videoView.pause();
        } catch (Exception ex) {
            Log.d("Orin", "Exception of playeractivity bsmart");
        }

    }

    /**
     * resumePlayback starts false, so the first resume does not start the video; that happens in
     * onPrepared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (resumePlayback)
            videoView.start();
    }

    /**
     * Back stops playback and finishes, and it is consumed so the default back handling does not
     * also run. Center shows the controls on key up, while the play toggle happens on key down.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (videoView != null)
                videoView.stopPlayback();

            finish();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            Log.d("Orin", "center button is pressed");
            showControls();
            startHandler();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Uptime in milliseconds of the last skip key press; channelInfoTimer waits until it is more
     * than 2000 ms old.
     */
    long lastShowing;
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        hideActionBar();
        if (fromTouch) {
            long totalDuration = videoView.getDuration();
            Log.d(TAG, "onProgressChanged: "+progress);
            int resultDuration = CatchUpPlayerActivity.this.utils.progressToTimer(progress+1, (int)totalDuration);
            videoView.seekTo(resultDuration);
            long ctime = videoView.getCurrentPosition();
            songCurrentDurationLabel.setText("" +utils.milliSecondsToTimer(ctime));
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        hideActionBar();

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        hideActionBar();

    }

    /**
     * Called once the stream is prepared: fixes the title key, starts playback and schedules the
     * controls to hide after 7 seconds.
     */
    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        hideActionBar();
        updatechannelName = channelName;

        // The title key gets the episode number appended when MoviesBoxActivity flagged a child
        // episode.
        if(MoviesBoxActivity.ifChildEpisode)
            updatechannelName=channelName+MoviesBoxActivity.childEpisodeNum;
        else
            updatechannelName=channelName;

        Log.d("Orin", "comes in else");
        videoView.start();
        startHandler();
    }

    /**
     * Playback is stopped 4 seconds after the end, while the activity stays open.
     */
    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        hideActionBar();
        try {
            Log.d(TAG, "onCompletion: called...");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (videoView != null)
                        videoView.stopPlayback();
                }
            }, 4000);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        Toast.makeText(this,"Streamxxxx playback error...",Toast.LENGTH_SHORT).show();
        hideActionBar();
        return false;
    }

    /**
     * destroying is set first, so the update loop does not reschedule itself after playback stops.
     */
    @Override
    protected void onDestroy() {
        destroying=true;
        videoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * Pauses and shows the startplay icon when playing; otherwise starts and shows the pauseplay
     * icon.
     */
    public void playControl(){
        if(videoView.isPlaying()) {
            if (videoView != null) {
                videoView.pause();
                btnPly.setImageResource(R.drawable.startplay);
            }
        } else {
            if (videoView != null) {
                videoView.start();
                btnPly.setImageResource(R.drawable.pauseplay);
            }
        }
    }
    /**
     * Skip amounts in seconds: forwardTime counts up from 0 and backwardTime counts down from 0.
     * Each arrow key clears the other value, so at most one direction is pending, and the flags
     * tell channelInfoTimer which one to apply.
     */
    int forwardTime;
    int backwardTime;
    boolean isForward;
    boolean isBackward;
    private LinearLayout playerControlsLayout;

    public void showControls(){
        if (playerControlsLayout.getVisibility()==View.GONE)
            playerControlsLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Each call queues another hide 7000 ms later; stopHandler removes every queued one.
     */
    public void startHandler(){
        mHandler.postDelayed(mHideControls,7000);
    }

    public void stopHandler(){
        Log.d(TAG, "stopHandler: remove call backs...");
        mHandler.removeCallbacks(mHideControls);
    }
    /**
     * Runs on any key or touch sent to the activity, so any input pushes the hiding of the
     * controls 7 seconds further out.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        stopHandler();
        startHandler();
    }

    private Runnable mHideControls = new Runnable() {
        @Override
        public void run() {
            playerControlsLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Set to false when a skip polling chain starts and to true once the skip is applied; the
     * timer reposts itself only while it is false.
     */
    boolean dismissChannelInfoLayout=false;
    // Applies the accumulated seek once the skip keys have been idle for two seconds
    Runnable channelInfoTimer=new Runnable() {
        @Override
        public void run() {
            try {
                // Polls once a second. With one press at t=0, the checks at 1 s and 2 s see 1000
                // and 2000 ms, neither over 2000, so the seek happens at the 3 s check.
                if((SystemClock.uptimeMillis() - lastShowing) > 2000){
                    dismissChannelInfoLayout=true;
                    if(forwardTimeTV!=null){
                        if(isForward){
                            if(videoView!=null){
                                int position=videoView.getCurrentPosition();
                                // Seconds become milliseconds, and the target is clamped to the
                                // end: 30 at position 100000 of a 120000 ms stream gives 130000,
                                // so it seeks to 120000.
                                forwardTime=forwardTime*1000;
                                if(position + forwardTime <= videoView.getDuration()){
                                    videoView.seekTo(position+forwardTime);
                                }else{
                                    videoView.seekTo(videoView.getDuration());
                                }
                            }
                        }
                        if(isBackward){
                            if(videoView!=null){
                                int position=videoView.getCurrentPosition();
                                // The accumulated seconds become milliseconds, and the target is
                                // clamped to the start. For example, -20 at position 60000 seeks to
                                // 40000, and at position 5000 to 0.
                                backwardTime=backwardTime*1000;
                                if(position + backwardTime >= 0){
                                    videoView.seekTo(position + backwardTime);
                                }else{
                                    videoView.seekTo(0);
                                }
                            }
                        }
                        // Clears the skip state and hides the label so the next press starts
                        // fresh, then shows the controls with their 7-second hide.
                        forwardTime=0;
                        backwardTime=0;
                        isForward=false;
                        isBackward=false;
                        forwardTimeTV.setVisibility(View.GONE);
                        showControls();
                        startHandler();
                    }
                }else {
                    if(!dismissChannelInfoLayout){
                        new Handler().postDelayed(channelInfoTimer,1000);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

}
