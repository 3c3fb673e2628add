// Stand-in for the IjkVideoView widget that ships beside ijkplayer (ijkplayer is not served by the package
// registry): a FrameLayout holding a SurfaceView, playing a URI through an IjkMediaPlayer. The stream is
// opened as soon as the URI is set; the picture is attached whenever the surface exists. The surface is
// sized inside the view by the aspect mode: 0 fit the video, 1 fill the view, 2 16:9, 3 4:3.
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";
    private final SurfaceView surface;
    private SurfaceHolder holder;
    private IjkMediaPlayer player;
    private MediaController controller;
    private int aspect;
    private IMediaPlayer.OnPreparedListener onPrepared;
    private IMediaPlayer.OnErrorListener onError;
    private IMediaPlayer.OnCompletionListener onCompletion;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new SurfaceView(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder h) {
                holder = h;
                if (player != null)
                    player.setDisplay(h);
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder h) {
                holder = null;
                if (player != null)
                    player.setDisplay(null);
            }
        });
    }

    public void setVideoURI(Uri uri, Map<String, String> headers) {
        stopPlayback();
        player = new IjkMediaPlayer();
        player.setOnPreparedListener(onPrepared);
        player.setOnErrorListener(onError);
        player.setOnCompletionListener(onCompletion);
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                requestLayout();
            }
        });
        if (holder != null)
            player.setDisplay(holder);
        try {
            player.setDataSource(getContext(), uri, headers);
            player.prepareAsync();
        } catch (IOException e) {
            Log.d(TAG, "cannot open " + uri + ": " + e);
            if (onError != null)
                onError.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void start() {
        if (player != null)
            player.start();
    }

    public void pause() {
        if (player != null)
            player.pause();
    }

    public void stopPlayback() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public int getDuration() {
        return player != null ? (int) player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    public void seekTo(int msec) {
        if (player != null)
            player.seekTo(msec);
    }

    /** Names of the playing stream's audio tracks; a list index is what selectAudioTrack takes. */
    public List<String> getAudioTracks() {
        return player != null ? player.getAudioTracks() : new ArrayList<String>();
    }

    public void selectAudioTrack(int index) {
        if (player != null)
            player.selectAudioTrack(index);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPrepared = listener;
        if (player != null)
            player.setOnPreparedListener(listener);
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onError = listener;
        if (player != null)
            player.setOnErrorListener(listener);
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletion = listener;
        if (player != null)
            player.setOnCompletionListener(listener);
    }

    /** The view shows no controller of its own: one set before is hidden and replaced (the app passes null). */
    public void setMediaController(MediaController mc) {
        if (controller != null)
            controller.hide();
        controller = mc;
    }

    public void setAspectRatio(int mode) {
        aspect = mode;
        requestLayout();
    }

    /**
     * Steps through the four modes of onMeasure, with 3 wrapping back to 0. ijkplayer's own widget
     * cycles through six modes with other numbers: there 2 is wrap-content, and 16:9 and 4:3 are 4
     * and 5. Its fill mode also keeps the video's shape, while mode 1 here stretches the surface
     * over the whole view.
     */
    public int toggleAspectRatio() {
        setAspectRatio((aspect + 1) % 4);
        return aspect;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        float ratio = aspect == 2 ? 16f / 9 : aspect == 3 ? 4f / 3 : 0;
        if (aspect == 0 && player != null && player.getVideoWidth() > 0 && player.getVideoHeight() > 0)
            ratio = (float) player.getVideoWidth() / player.getVideoHeight();
        if (ratio > 0 && h > 0) {
            if (w > h * ratio)
                w = (int) (h * ratio);
            else
                h = (int) (w / ratio);
        }
        surface.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
}
