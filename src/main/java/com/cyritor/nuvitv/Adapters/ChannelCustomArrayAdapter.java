/*
 * Shows each string of the values vector as the cat_name text of a text_item2 row. Both
 * constructors give ArrayAdapter the same vector, so the row count and the indexes getView reads
 * stay in step. The three-argument form also stores a numbers vector.
 */
package com.cyritor.nuvitv.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyritor.nuvitv.R;

import java.util.Vector;

public class ChannelCustomArrayAdapter extends ArrayAdapter<String> {
	private Context context;
	private Vector<String> values;
	private Vector<String> numbers;

	public ChannelCustomArrayAdapter(Context context, Vector<String> values) {
		super(context, R.layout.text_item2, values);
		this.context = context;
		this.values = values;
	}

	public ChannelCustomArrayAdapter(Context context, Vector<String> values, Vector<String> numbers) {
		super(context, R.layout.text_item2, values);
		this.context = context;
		this.values = values;
		this.numbers = numbers;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater theInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a new row on every call and never reuses convertView.
		View theView = theInflater.inflate(R.layout.text_item2, parent, false);
		TextView mainTextView = (TextView) theView.findViewById(R.id.cat_name);
		// Position maps straight to the vector index. An empty vector gives a count of zero, so
		// getView is not asked for any row. Shrinking the vector without refreshing the adapter
		// would leave stale positions.
		mainTextView.setText(values.get(position));

		return theView;

	}
}
