/*
 * Extends the catch-up player so MENU opens a list of the stream's audio tracks, and choosing one
 * switches the video view to it. Every other key goes to the parent, and an empty track list shows
 * a toast instead of the dialog.
 */
package com.cyritor.nuvitv;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Toast;

import com.cyritor.nuvitv.Adapters.AudioTrackAdapter;
import com.cyritor.nuvitv.Models.AudioTrack;

import java.util.List;
import java.util.Vector;

/**
 * The VOD player: the catch-up player plus a choice of the stream's audio track on MENU.
 */
public class PlayerActivity extends CatchUpPlayerActivity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_MENU)
            return super.onKeyDown(keyCode, event);
        hideActionBar();
        List<String> names = videoView.getAudioTracks();
        if (names.isEmpty()) {
            Toast.makeText(this, "No audio tracks to choose from.", Toast.LENGTH_SHORT).show();
            return true;
        }
        final Vector<AudioTrack> tracks = new Vector<>();
        // Each AudioTrack is built with its position in the names list as its first argument. The
        // click passes the chosen track's getAudioId to selectAudioTrack.
        for (int i = 0; i < names.size(); i++)
            tracks.add(new AudioTrack(i, names.get(i)));
        new AlertDialog.Builder(this).setTitle("Audio Tracks")
                .setAdapter(new AudioTrackAdapter(tracks, this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        videoView.selectAudioTrack(tracks.get(which).getAudioId());
                    }
                }).create().show();
        // Returning true consumes MENU, so the parent never handles it.
        return true;
    }
}
