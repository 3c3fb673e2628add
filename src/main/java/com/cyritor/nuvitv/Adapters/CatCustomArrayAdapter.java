/*
 * Builds category rows from text_item23, each a CheckBox labelled with one name from values. A box
 * is checked unless its name appears in hideCategories. The state is set only when a row is drawn,
 * and nothing in this class records later changes to a box.
 */
package com.cyritor.nuvitv.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.cyritor.nuvitv.R;

import java.util.Vector;

public class CatCustomArrayAdapter extends ArrayAdapter<String> {
    private Context context;
    private Vector<String> values;
    /**
     * Names whose boxes are drawn unchecked; Vector.contains matches them by equals, so the exact
     * string must match.
     */
    private Vector<String> hideCats;

    private static final String TAG = "CatCustomArrayAdapter";

    public CatCustomArrayAdapter(Context context, Vector<String> values,Vector<String> hideCategories) {
        super(context, R.layout.text_item23, values);
        this.context = context;
        this.values = values;
        this.hideCats=hideCategories;
        Log.d(TAG, "CatCustomArrayAdapter: constructor");
    }

    /**
     * Callback contract that receives the position of a row.
     */
    public interface onAddClickListener{
        void onAddItemClick(int pos);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater theInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View theView = theInflater.inflate(R.layout.text_item23, parent, false);
        
        // The row is inflated anew on every call, so the recycled convertView is ignored.
        CheckBox checkBox=theView.findViewById(R.id.cat_checkbox);

        checkBox.setText(this.values.get(position));
        // Both branches set the state explicitly. Example: with values [News, Sports] and hideCats
        // [Sports], row 0 is checked and row 1 unchecked.
        if (hideCats.contains(this.values.get(position))){
            checkBox.setChecked(false);
        }
        else{
            checkBox.setChecked(true);
        }

        return theView;

    }
}
