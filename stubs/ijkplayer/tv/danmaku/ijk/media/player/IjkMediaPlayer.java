// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (ijkplayer is not served by the
// package registry): plays through android.media.MediaPlayer and forwards its events to the
// IMediaPlayer listeners. Like ijkplayer, start() may come before the stream is prepared (playback then
// begins once it is), and position, duration and seeking are quiet until then.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    private final MediaPlayer mp = new MediaPlayer();
    private boolean prepared;
    private boolean startWhenPrepared;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnInfoListener onInfo;

    public IjkMediaPlayer() {
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer m) {
                prepared = true;
                if (startWhenPrepared)
                    mp.start();
                if (onPrepared != null)
                    onPrepared.onPrepared(IjkMediaPlayer.this);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer m) {
                if (onCompletion != null)
                    onCompletion.onCompletion(IjkMediaPlayer.this);
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer m, int what, int extra) {
                prepared = false;
                return onError != null && onError.onError(IjkMediaPlayer.this, what, extra);
            }
        });
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer m, int what, int extra) {
                return onInfo != null && onInfo.onInfo(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        mp.setDataSource(context, uri);
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        mp.setDataSource(context, uri, headers);
    }

    public void setDisplay(SurfaceHolder holder) {
        mp.setDisplay(holder);
    }

    /**
     * Takes android's MediaPlayer listener, whereas ijkplayer's takes
     * IMediaPlayer.OnVideoSizeChangedListener.
     */
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mp.setOnVideoSizeChangedListener(listener);
    }

    public void prepareAsync() {
        mp.prepareAsync();
    }

    public void start() {
        startWhenPrepared = true;
        if (prepared)
            mp.start();
    }

    public void pause() {
        startWhenPrepared = false;
        if (prepared)
            mp.pause();
    }

    public void stop() {
        startWhenPrepared = false;
        prepared = false;
        try {
            mp.stop();
        } catch (IllegalStateException e) {
            // ijkplayer's stop() never throws; MediaPlayer's does in the error and idle states.
        }
    }

    public void release() {
        prepared = false;
        mp.release();
    }

    public void seekTo(long msec) {
        // Casts to int, so positions past Integer.MAX_VALUE ms wrap around. ijkplayer takes the
        // long as it is.
        if (prepared)
            mp.seekTo((int) msec);
    }

    public boolean isPlaying() {
        return prepared && mp.isPlaying();
    }

    public long getCurrentPosition() {
        return prepared ? mp.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared ? mp.getDuration() : 0;
    }

    @Override
    public int getVideoWidth() {
        return mp.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mp.getVideoHeight();
    }

    /** Names of the stream's audio tracks; a list index is what selectAudioTrack takes. */
    public List<String> getAudioTracks() {
        List<String> names = new ArrayList<String>();
        for (MediaPlayer.TrackInfo t : trackInfo())
            if (t.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                names.add("Audio " + (names.size() + 1) + " (" + t.getLanguage() + ")");
        return names;
    }

    public void selectAudioTrack(int index) {
        MediaPlayer.TrackInfo[] info = trackInfo();
        for (int i = 0; i < info.length; i++)
            if (info[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO && index-- == 0) {
                mp.selectTrack(i);
                return;
            }
    }

    private MediaPlayer.TrackInfo[] trackInfo() {
        return prepared ? mp.getTrackInfo() : new MediaPlayer.TrackInfo[0];
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }
}
