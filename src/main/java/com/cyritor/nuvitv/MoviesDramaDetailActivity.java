/*
 * Shows the selected item's details with an episode grid in place of the Play button, filled from
 * the item's series list. Choosing an episode records it in MoviesBoxActivity's static fields and
 * on the item, then starts playback through the inherited play().
 */
package com.cyritor.nuvitv;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.cyritor.nuvitv.Adapters.DramaEpisodesAdapter;
import com.cyritor.nuvitv.Models.VodChannel;

import java.util.ArrayList;

/**
 * A movie with series episodes: the details and a grid of its episodes; a click plays that episode.
 */
public class MoviesDramaDetailActivity extends MoviesSingleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        play.setVisibility(View.GONE);
        grid.setVisibility(View.VISIBLE);
        // Subclasses override load() to fetch parts first. It runs after super.onCreate, so vod
        // and grid are already set.
        load();
    }

    void load() {
        showEpisodes(vod);
    }

    void showEpisodes(final VodChannel channel) {
        // A copy is taken so the positions the click handler reads match the list the adapter
        // shows.
        final ArrayList<String> episodes = new ArrayList<>(channel.getSeries());
        grid.setAdapter(new DramaEpisodesAdapter(this, episodes));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MoviesBoxActivity.ifChildEpisode = true;
                MoviesBoxActivity.childEpisodeNum = episodes.get(position);
                // The episode is stored on the channel before play(), which then passes it to
                // createVodTmpUrl.
                channel.setSelectedSerie(episodes.get(position));
                play(channel);
            }
        });
        grid.requestFocus();
    }
}
