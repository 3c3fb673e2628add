/*
 * Lists the short programme guide of the channel in the intent, fetched with the StalkerThread
 * session through StalkerProtocol.getShortEpg, as rows for the base listing screen.
 */
package com.cyritor.nuvitv;

import android.os.Bundle;

import com.cyritor.nuvitv.Models.Channel;
import com.cyritor.nuvitv.Models.ChannelEPG;
import com.cyritor.nuvitv.Models.ChannelEpgListings;

import java.util.Vector;

/**
 * The programme guide of the channel ChannelsNewActivity3 hands over; Back returns there, which
 * replays the channel.
 */
public class TvGuideActivity extends EpgListingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        emptyMessage = "No programme guide for this channel.";
        super.onCreate(savedInstanceState);
        // Guide rows carry no link, so clicks are switched off.
        list.setOnItemClickListener(null);
        title.setText(channel().channelName());
    }

    Channel channel() {
        return (Channel) getIntent().getSerializableExtra(ChannelsNewActivity3.CURRENT_CHANNEL);
    }

    @Override
    protected Vector<ChannelEpgListings> loadListings() {
        Vector<ChannelEpgListings> rows = new Vector<>();
        ChannelEPG epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(),
                StalkerThread.getAuth(), channel().channelId() + "");
        if (epg != null) {
            for (ChannelEPG.Program p : epg.getPrograms()) {
                // The date part of time or time_to, before its first space, is joined with the
                // 24-hour time; a null guide leaves the list empty.
                rows.add(new ChannelEpgListings(p.name, p.descr, p.time.split(" ")[0] + " " + p.t_time_24,
                        p.time_to.split(" ")[0] + " " + p.t_time_to_24, ""));
            }
        }
        return rows;
    }
}
