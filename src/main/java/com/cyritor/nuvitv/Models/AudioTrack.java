/*
 * Holds one audio track's numeric id and display name, both fixed when it is constructed.
 */
package com.cyritor.nuvitv.Models;

public class AudioTrack {
    private final int audioId;
    private final String audioName;

    public AudioTrack(int audioId, String audioName) {
        this.audioId = audioId;
        this.audioName = audioName;
    }

    public int getAudioId() {
        return audioId;
    }

    public String getAudioName() {
        return audioName;
    }
}
