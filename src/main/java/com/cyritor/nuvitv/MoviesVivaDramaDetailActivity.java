/*
 * Fetches the item's files from the portal on a worker thread and lists them in the grid as parts,
 * named by channelName. Choosing a part that has a series list swaps the grid for its episodes,
 * while a part without one plays at once. The showingEpisodes flag, set on each switch, makes Back
 * return from the episodes to the parts instead of closing the screen.
 */
package com.cyritor.nuvitv;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.cyritor.nuvitv.Models.VodChannel;

import java.util.Vector;

/**
 * An item with files: its parts or seasons; a part with episodes opens them, any other part plays.
 */
public class MoviesVivaDramaDetailActivity extends MoviesDramaDetailActivity {

    /**
     * Filled only on the UI thread after the fetch, in the same order as the names shown, so a
     * click position indexes the right part.
     */
    Vector<VodChannel> parts = new Vector<>();
    boolean showingEpisodes;

    @Override
    void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Vector<VodChannel> files = StalkerProtocol.getVodFiles(StalkerThread.getMac(),
                        StalkerThread.getHost(), StalkerThread.getAuth(), type(), vod.channelNumber());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parts.addAll(files);
                        showParts();
                    }
                });
            }
        }).start();
    }

    /**
     * Overridable, so a subclass can request files of another kind.
     */
    protected String type() {
        return "vod";
    }

    void showParts() {
        showingEpisodes = false;
        Vector<String> names = new Vector<>();
        for (VodChannel part : parts)
            names.add(part.channelName());
        grid.setAdapter(new ArrayAdapter<>(this, R.layout.episodes_grid_items, R.id.episode_tv, names));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VodChannel part = parts.get(position);
                if (!part.getSeries().isEmpty()) {
                    showingEpisodes = true;
                    showEpisodes(part);
                } else {
                    // A part without episodes plays as a whole item, so the episode flag is
                    // cleared first.
                    MoviesBoxActivity.ifChildEpisode = false;
                    play(part);
                }
            }
        });
        grid.requestFocus();
    }

    @Override
    public void onBackPressed() {
        if (showingEpisodes)
            showParts();
        else
            super.onBackPressed();
    }
}
