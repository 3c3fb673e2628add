/*
 * Fills each row of a catch-up list with a channel's name and its archive length followed by "
 * days", inflating a row only when none is recycled. ArrayAdapter works on the vector it is given,
 * so later changes the caller makes to it show after notifyDataSetChanged.
 */
package com.cyritor.nuvitv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyritor.nuvitv.Models.CatchUpChannel;

import java.util.Vector;

/** Catch-up channels with their archive length, over the caller's own vector. */
public class CatchUpAdapter extends ArrayAdapter<CatchUpChannel> {
    private final int layoutResourceId;
    private final LayoutInflater inflater;

    public CatchUpAdapter(Context context, int layoutResourceId, Vector<CatchUpChannel> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout has to contain the catchup_name and catchup_days text views.
        View row = convertView == null ? inflater.inflate(layoutResourceId, parent, false) : convertView;
        CatchUpChannel channel = getItem(position);
        ((TextView) row.findViewById(R.id.catchup_name)).setText(channel.getName());
        ((TextView) row.findViewById(R.id.catchup_days)).setText(channel.getArchiveDuration() + " days");
        return row;
    }
}
