/*
 * Feeds a fixed settings grid of setting_grid cells. imageId and result are parallel arrays:
 * position n pairs the nth icon with the nth label. getCount uses result.length, so both arrays
 * must keep the same length, nine each, and the same order. getItem and getItemId both return the
 * position itself, so callers identify a tapped entry by its index.
 */
package com.cyritor.nuvitv.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritor.nuvitv.R;
import com.cyritor.nuvitv.SettingActivity;

public class DataAdapter extends BaseAdapter {
	// Declare Variables
	@SuppressWarnings("unused")
	Context context;
	/**
	 * Each instance keeps its own inflater, so a closed screen is not held after it goes.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Static, so every instance and any other class share these arrays; imageId[n] is the icon for
	 * result[n].
	 */
	public static int[] imageId = { R.drawable.wifiicon,
			R.drawable.displayicon, R.drawable.checkforupdate,
			R.drawable.contactdealer,
			R.drawable.deletecache, R.drawable.autobootup, R.drawable.pass,R.drawable.playicon,R.drawable.allsettings };
	public static String[] result = {"Wifi", "Display", "Check Updates", "Contact Us", 
		    "Delete All Cache", "Auto Start On Boot", "Parental Control","Choose Vod Player","More Settings"};

	/**
	 * Takes a SettingActivity and keeps it as the Context that supplies the inflater.
	 */
	public DataAdapter(SettingActivity settingActivity) {

		this.context = settingActivity;
		 inflater = (LayoutInflater) context
		 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public class Holder {
		TextView tv;
		ImageView img;

	}

	@Override
	public int getCount() {
		return result.length;
	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row and holder are built on every call. The holder is not stored, so it only
		// groups the two lookups.
		Holder holder = new Holder();

		View rowView = inflater.inflate(R.layout.setting_grid, null);

		holder.tv = (TextView) rowView.findViewById(R.id.textViewsetting);

		holder.img = (ImageView) rowView.findViewById(R.id.imageViewsetting);

		holder.tv.setText(result[position]);

		// Example: position 6 shows "Parental Control" with the pass drawable, and position 8
		// shows "More Settings" with allsettings.
		holder.img.setImageResource(imageId[position]);

		return rowView;
	}

}
