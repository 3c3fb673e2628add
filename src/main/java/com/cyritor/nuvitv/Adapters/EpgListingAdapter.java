/*
 * Binds ChannelEpgListings items to epg_listing_row_item rows that show the programme title and a
 * "start - end" range. Rows are recycled through a ViewHolder stored in the tag. Each side of the
 * range keeps only the text after the first space of its string, so a "day time" value shows just
 * the time.
 */
package com.cyritor.nuvitv.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyritor.nuvitv.Models.ChannelEpgListings;
import com.cyritor.nuvitv.R;

import java.util.Vector;

public class EpgListingAdapter extends ArrayAdapter<ChannelEpgListings> {
    private Vector<ChannelEpgListings> dataSet;
   /**
    * Scratch text rebuilt from empty on each getView call; it carries nothing from one row to the
    * next.
    */
   String programsTimeStr;
    Context mContext;

    private static class ViewHolder {

        TextView programDate;
        TextView programName;
    }

    /**
     * Starts with no items; rows appear only after items are added through the ArrayAdapter
     * methods.
     */
    public EpgListingAdapter(Context context) {
        super(context, R.layout.epg_listing_row_item);
        mContext = context;
    }

    public EpgListingAdapter(Vector<ChannelEpgListings> data, Context context) {
        super(context, R.layout.epg_listing_row_item, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChannelEpgListings dataModel = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.epg_listing_row_item, parent, false);
            viewHolder.programName = (TextView) convertView.findViewById(R.id.program_name);
            viewHolder.programDate = (TextView) convertView.findViewById(R.id.program_date);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        programsTimeStr = "";
        // indexOf gives -1 with no space and 0 when the string starts with one. In both cases the
        // start side is left empty rather than cut.
        int startDateIndex=dataModel.getStartTime().indexOf(" ");
        if (startDateIndex>0){
            programsTimeStr=dataModel.getStartTime().substring(startDateIndex + 1);
        }
        // The separator is always added. Example: start "day 18:00" and end "day 19:30" give
        // "18:00 - 19:30", an end without a space gives "18:00 - ", and two strings without spaces
        // give " - ".
        programsTimeStr+= " - ";
        int endDateIndex=dataModel.getEndTime().indexOf(" ");
        if (endDateIndex>0){
            programsTimeStr+=dataModel.getEndTime().substring(endDateIndex + 1);
        }

        viewHolder.programName.setText(dataModel.getTitle());
        viewHolder.programDate.setText(programsTimeStr);

        // Return the completed view to render on screen
        return convertView;
    }
}
