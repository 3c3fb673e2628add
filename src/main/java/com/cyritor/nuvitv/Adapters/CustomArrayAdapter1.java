/*
 * Lists VodCategory objects in category_text_item21 rows, showing each title and a lock icon
 * whenever getCensored() is nonzero. Each call inflates a fresh row and sets both the text and the
 * icon's visibility from the item at that position, so no state carries over between rows.
 */
package com.cyritor.nuvitv.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritor.nuvitv.Models.VodCategory;
import com.cyritor.nuvitv.R;

import java.util.Vector;

public class CustomArrayAdapter1 extends ArrayAdapter<VodCategory> {
	private Context context;
	private Vector<VodCategory> values;

	public CustomArrayAdapter1(Context context, Vector<VodCategory> values) {
		super(context, R.layout.category_text_item21, values);
		this.context = context;
		this.values = values;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater theInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View theView = theInflater.inflate(R.layout.category_text_item21, parent, false);
		TextView mainTextView = (TextView) theView.findViewById(R.id.label);
		ImageView lockImage=(ImageView)theView.findViewById(R.id.movie_lock);
		mainTextView.setText(values.get(position).getTitle());
		// Example: censored 0 hides the lock with GONE so it takes no space; 1, or any other
		// nonzero value, makes it visible.
		if (values.get(position).getCensored() == 0) {
			lockImage.setVisibility(View.GONE);
		} else {
			lockImage.setVisibility(View.VISIBLE);
		}
		return theView;

	}
}
