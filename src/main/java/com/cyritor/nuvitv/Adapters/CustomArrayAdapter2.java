/*
 * Renders each string in values as the label text of a category_text_item22 row, inflating a new
 * row per call. ArrayAdapter gets the same vector, so its count matches the indexes getView reads.
 * The three-argument constructor also keeps a numbers vector.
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

public class CustomArrayAdapter2 extends ArrayAdapter<String> {
	private Context context;
	private Vector<String> values;
	private Vector<String> numbers;

	public CustomArrayAdapter2(Context context, Vector<String> values) {
		super(context, R.layout.category_text_item22, values);
		this.context = context;
		this.values = values;
	}

	public CustomArrayAdapter2(Context context, Vector<String> values,Vector<String> numbers) {
		super(context, R.layout.category_text_item22, values);
		this.context = context;
		this.values = values;
		this.numbers = numbers;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater theInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View theView = theInflater.inflate(R.layout.category_text_item22, parent, false);
		TextView mainTextView = (TextView) theView.findViewById(R.id.label);
		// An empty vector gives a count of zero, so getView is not called. Shrinking the vector
		// without a refresh leaves positions past its end.
		mainTextView.setText(values.get(position));

		return theView;

	}
}
