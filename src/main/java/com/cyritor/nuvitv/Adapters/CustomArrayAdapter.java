package com.cyritor.nuvitv.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyritor.nuvitv.R;

import java.util.Vector;

/**
 * Shows plain strings in category_text_item_list rows; numbers is kept but never shown.
 */
public class CustomArrayAdapter extends ArrayAdapter<String> {
	private Context context;
	private Vector<String> values;
	private Vector<String> numbers;

	public CustomArrayAdapter(Context context, Vector<String> values) {
		super(context, R.layout.category_text_item_list, values);
		this.context = context;
		this.values = values;
	}
	
	public CustomArrayAdapter(Context context, Vector<String> values,Vector<String> numbers) {
		super(context, R.layout.category_text_item_list, values);
		this.context = context;
		this.values = values;
		this.numbers = numbers;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater theInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a new row on every call; the recycled convertView is ignored.
		View theView = theInflater.inflate(R.layout.category_text_item_list, parent, false);
		
		TextView mainTextView = (TextView) theView.findViewById(R.id.label);
		mainTextView.setText(values.get(position));

		return theView;

	}
}
