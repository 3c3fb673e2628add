/*
 * Shows a list of AudioTrack items, one audio_track_layout row each, with the track's id and name
 * in two text views. getView inflates a row only when the list offers no recycled view. It keeps
 * the two TextViews in a ViewHolder set as the row's tag and reads them back on reuse, so every
 * row this adapter builds must carry that tag.
 */
package com.cyritor.nuvitv.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyritor.nuvitv.Models.AudioTrack;
import com.cyritor.nuvitv.R;

import java.util.Vector;

public class AudioTrackAdapter extends ArrayAdapter<AudioTrack> {
    private Vector<AudioTrack> dataSet;
    Context mContext;

    private static class ViewHolder {
        TextView audioId;
        TextView audioName;
    }

    /**
     * Starts with no items and leaves dataSet null, so rows appear only after items are added
     * through the ArrayAdapter methods.
     */
    public AudioTrackAdapter(Context context) {
        super(context, R.layout.audio_track_layout);
        mContext = context;
    }

    /**
     * Hands the vector to ArrayAdapter, which supplies getCount and getItem; dataSet refers to the
     * same vector.
     */
    public AudioTrackAdapter(Vector<AudioTrack> data, Context context) {
        super(context, R.layout.audio_track_layout, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item comes from the list the superclass holds, not from dataSet, so both
        // constructors bind rows the same way.
        AudioTrack dataModel = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.audio_track_layout, parent, false);
            viewHolder.audioId = (TextView) convertView.findViewById(R.id.audio_id);
            viewHolder.audioName = (TextView) convertView.findViewById(R.id.audio_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Concatenating with an empty string yields a String, so the text overload of setText is
        // used whatever type the id has.
        viewHolder.audioId.setText(dataModel.getAudioId()+"");
        viewHolder.audioName.setText(dataModel.getAudioName());

        // Return the completed view to render on screen
        return convertView;
    }
}
