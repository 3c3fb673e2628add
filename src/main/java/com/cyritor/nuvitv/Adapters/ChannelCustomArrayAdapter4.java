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

/**
 * Shows names in text_item22 rows with a lock icon when ChannelManager.censoredMap marks the name
 * as censored.
 */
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
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		LayoutInflater theInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View theView = theInflater.inflate(R.layout.text_item22, arg2, false);
		TextView mainTextView = (TextView) theView.findViewById(R.id.cat_name);
		ImageView scrimedImage=(ImageView)theView.findViewById(R.id.movie_lock);
		mainTextView.setText(values.get(arg0));
		try {


			// A name missing from the map counts as not censored and hides the lock.
			if (ChannelManager.censoredMap.get(values.get(arg0)) == null) {
				scrimedImage.setVisibility(View.GONE);
			} else {
				// Any non-zero value shows the lock; only zero hides it.
				if (ChannelManager.censoredMap.get(values.get(arg0)) == 0) {
					scrimedImage.setVisibility(View.GONE);
				} else {
					scrimedImage.setVisibility(View.VISIBLE);
				}
			}

		}catch (Exception e){
			e.printStackTrace();
		}

		return theView;

	}
}
