/*
 * Builds text_item22 rows that show a name and a lock icon. The icon is looked up by that name in
 * the static ChannelManager.censoredMap: a missing entry or zero hides it, and any other value
 * shows it. The lookup is wrapped so that an exception is printed and the icon keeps the
 * visibility set in the layout.
 */
package com.cyritor.nuvitv.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritor.nuvitv.ChannelManager;
import com.cyritor.nuvitv.R;

import java.util.Vector;

public class ChannelCustomArrayAdapter4 extends ArrayAdapter<String> {
	private Context context;
	private Vector<String> values;

	public ChannelCustomArrayAdapter4(Context context, Vector<String> values) {
		super(context, R.layout.text_item22, values);
		this.context = context;
		this.values = values;
	}

	private static final String TAG = "ChannelCustomArrayAdapt";

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater theInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View theView = theInflater.inflate(R.layout.text_item22, parent, false);
		TextView mainTextView = (TextView) theView.findViewById(R.id.cat_name);
		ImageView lockImage=(ImageView)theView.findViewById(R.id.movie_lock);
		mainTextView.setText(values.get(position));
		try {


			// The null check must come first, because the == 0 comparison unboxes the value and a
			// missing entry would throw NullPointerException.
			if (ChannelManager.censoredMap.get(values.get(position)) == null) {
				lockImage.setVisibility(View.GONE);
			} else {
				if (ChannelManager.censoredMap.get(values.get(position)) == 0) {
					// GONE also removes the icon's space, so unlocked names use the full row
					// width.
					lockImage.setVisibility(View.GONE);
				} else {
					lockImage.setVisibility(View.VISIBLE);
				}
			}

		}catch (Exception e){
			e.printStackTrace();
		}

		return theView;

	}
}
