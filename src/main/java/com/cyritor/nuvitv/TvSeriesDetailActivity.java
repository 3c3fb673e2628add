package com.cyritor.nuvitv;

import com.cyritor.nuvitv.Models.VodChannel;

/**
 * The series selected in TvSeriesBoxActivity: its seasons, then their episodes.
 */
public class TvSeriesDetailActivity extends MoviesVivaDramaDetailActivity {

    @Override
    protected VodChannel selected() {
        return ChannelManager.getSeriesChannel();
    }

    @Override
    protected String type() {
        // The portal item type, "series" rather than "vod".
        return "series";
    }
}
