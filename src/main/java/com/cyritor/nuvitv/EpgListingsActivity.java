/*
 * Shows the archived programmes of one catch-up stream. onCreate builds the list, then a
 * background thread asks StalkerProtocol for the listings using the stored username and password
 * and the intent's "chid" and "duration" extras, and posts the result back to the UI thread. A
 * click turns the programme's start and end times into a length in minutes and starts
 * CatchUpPlayerActivity with its url, title, description and that length.
 */
package com.cyritor.nuvitv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyritor.nuvitv.Adapters.EpgListingAdapter;
import com.cyritor.nuvitv.Config.Constants;
import com.cyritor.nuvitv.Models.ChannelEpgListings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * Archived programmes of one catch-up stream; a click plays the programme in CatchUpPlayerActivity.
 */
public class EpgListingsActivity extends Activity {

    static final String TAG = "EpgListingsActivity";
    TextView title;
    ListView list;
    /**
     * The adapter reads this vector, and it is changed only on the UI thread, in the posted
     * runnable.
     */
    Vector<ChannelEpgListings> listings = new Vector<>();
    EpgListingAdapter adapter;
    String emptyMessage = "No archive available for this channel.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_epg_listings);
        HomeActivity.hideActionBar(this);
        title = (TextView) findViewById(R.id.epg_title);
        list = (ListView) findViewById(R.id.epg_list);
        adapter = new EpgListingAdapter(listings, this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(listings.get(position));
            }
        });
        // The request goes over the network, which Android does not allow on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Vector<ChannelEpgListings> loaded = loadListings();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Adding on the UI thread means the list never changes under the adapter
                        // while it draws.
                        listings.addAll(loaded);
                        adapter.notifyDataSetChanged();
                        // The message shows only when the request brought back nothing.
                        if (listings.isEmpty())
                            Toast.makeText(EpgListingsActivity.this, emptyMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * A missing "duration" extra is passed as 0, and a missing "chid" as null.
     */
    protected Vector<ChannelEpgListings> loadListings() {
        return StalkerProtocol.getCatchUpListings(Constants.Username, Constants.Password,
                getIntent().getStringExtra("chid"), getIntent().getIntExtra("duration", 0));
    }

    void play(ChannelEpgListings programme) {
        // The pattern is parsed in the device's default time zone; both times must match it
        // exactly, as in "20:00" preceded by the date.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        int minutes = 0;
        try {
            // Example: a start of 20:00 and an end of 21:30 on the same day differ by 5,400,000
            // ms, which divided by 60000 gives 90 minutes.
            minutes = (int) ((format.parse(programme.getEndTime()).getTime()
                    - format.parse(programme.getStartTime()).getTime()) / 60000);
        } catch (ParseException e) {
            // If either time fails to parse, minutes stays 0 and the player is still started.
            Log.d(TAG, "play: " + e.getMessage());
        }
        Intent intent = new Intent(this, CatchUpPlayerActivity.class);
        intent.putExtra("url", programme.getUrl());
        intent.putExtra("name", programme.getTitle());
        intent.putExtra("description", programme.getDescription());
        intent.putExtra("duration", minutes);
        startActivity(intent);
    }
}
