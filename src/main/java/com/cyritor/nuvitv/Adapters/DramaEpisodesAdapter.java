/*
 * Shows one episodes_grid_items cell per entry of the given list, each labelled "Episode No "
 * followed by that entry. The count comes from the list size. getItem and getItemId both return
 * the position rather than the entry, so callers read the list themselves by index.
 */
package com.cyritor.nuvitv.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyritor.nuvitv.R;

import java.util.ArrayList;

public class DramaEpisodesAdapter extends BaseAdapter {
	// Declare Variables
	ArrayList<String> EpNameList = new ArrayList<String>();
	Context context;
	/**
	 * Each instance keeps its own inflater, so a closed screen is not held after it goes.
	 */
	private LayoutInflater inflater = null;

	public DramaEpisodesAdapter(Context context, ArrayList<String> episodesList) {
		// Keeps the caller's list by reference, so later changes to it show once the adapter is
		// refreshed.
		EpNameList = episodesList;
		
		this.context = context;
		 inflater = (LayoutInflater) context
		 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public class Holder {
		TextView os_text;
		
	}
	
	@Override
	public int getCount() {
		return EpNameList.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = new Holder();
		View rowView;	
		// Each call inflates a fresh cell, and its holder is discarded after the single lookup.
		rowView = inflater.inflate(R.layout.episodes_grid_items, null);
		holder.os_text = (TextView) rowView.findViewById(R.id.episode_tv);
		
		// Example: an entry "3" gives "Episode No 3"; the entry is used as text, unchanged.
		holder.os_text.setText("Episode No "+EpNameList.get(position)); //episode number 
		
		return rowView;
	}

}
