/*
 * Binds Channel objects to rows of the layout id passed in. Each row shows "number  name", a
 * timeshift clock when the archive flag is not "0", and the logo loaded with Picasso. The first
 * inflation of a row stores a holder of its three views as the tag, and later calls reuse it.
 * Because rows are recycled, every call resets each view it touches. The inflater comes from the
 * context, which must be an Activity.
 */
package com.cyritor.nuvitv.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritor.nuvitv.Models.Channel;
import com.cyritor.nuvitv.R;
import com.squareup.picasso.Picasso;

import java.util.Vector;

public class CustomeFavoriteAdapter extends ArrayAdapter<Channel> {

	Context context;
	int layoutResourceId;
	Vector<Channel> data = new Vector<Channel>();

	public CustomeFavoriteAdapter(Context context, int layoutResourceId, Vector<Channel> channelList) {
		super(context, layoutResourceId, channelList);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = channelList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		channelListDialogHolder holder = null;

		if (row == null) {
			// The cast throws ClassCastException for any Context that is not an Activity, such as
			// an application context.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new channelListDialogHolder();
			holder.chLogo = (ImageView) row.findViewById(R.id.chan_logo);
			holder.chName = (TextView) row.findViewById(R.id.chan_name);
			holder.timeShiftClock = (ImageView) row.findViewById(R.id.timeshift_clock);

			row.setTag(holder);
		} else {
			holder = (channelListDialogHolder) row.getTag();
		}

		Channel channel = data.get(position);
		// Example: number 5 and name News give "5  News", with two spaces between them.
		holder.chName.setText(channel.channelNumber() + "  " + channel.channelName());

		// The archive flag is compared as text, so only exactly "0" hides the clock. Both branches
		// set visibility, so a reused row drops the previous channel's clock.
		if (!channel.getArchive().equals("0")) {
			holder.timeShiftClock.setVisibility(View.VISIBLE);
		} else {
			holder.timeShiftClock.setVisibility(View.GONE);
		}

		try {
			// An empty URL loads the placeholder drawable itself. Otherwise the placeholder shows
			// until the remote logo arrives. Any exception is printed and the row is still
			// returned with its text set.
			if (channel.logoUrl().isEmpty()) {
				Picasso.with(context).load(R.drawable.placefinal2)
						.into(holder.chLogo);
			} else {
				Picasso.with(context).load(channel.logoUrl())
						.placeholder(R.drawable.placefinal2)
						.into(holder.chLogo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (channel.getArchive().equals("0")) {
		}

		return row;

	}

	/**
	 * Views of one row, kept in its tag so findViewById runs only when the row is first inflated.
	 */
	static class channelListDialogHolder {
		TextView chName;
		ImageView chLogo;
		ImageView timeShiftClock;
	}
}
