/*
 * Shows catch-up channels as a category list beside a channel grid, and opens the EPG listing for
 * the channel picked. onCreate sets the background, clears the shared ChannelManager catch-up
 * lists, attaches click handlers and starts two chained background tasks. getUserInfoTask takes
 * the account credentials from the first channel link, and getCatchUpInfoTask then fetches the
 * catch-up channels with them, stores them in ChannelManager and builds both adapters. Category
 * clicks refill catchupVector in place, the object the grid adapter was built on, which the
 * channel click handler also reads by position.
 */
package com.cyritor.nuvitv;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyritor.nuvitv.Adapters.ChannelCustomArrayAdapter;
import com.cyritor.nuvitv.Config.Constants;
import com.cyritor.nuvitv.Models.CatchUpChannel;

import java.util.Vector;

public class CatchUpTvActivity extends AppCompatActivity {

    private static final String TAG = "CatchUpTvActivity";
    private static final int EPG_REQUEST_CODE_FROM_CATCH_UP = 12219;
    ListView catList;
    GridView chanList;
    /**
     * Replaced by the fetched vector in getCatchUpInfoTask before the grid adapter is built on it.
     * After that it is only cleared and refilled, so the adapter shows each change after
     * notifyDataSetChanged.
     */
    Vector<CatchUpChannel> catchupVector = new Vector<>();
    CatchUpAdapter catchUpAdapter;
    boolean tabletSize;
    RelativeLayout mainBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catch_up_tv);
        // Same window setup as the player screen, except that HomeActivity.hideActionBar is called
        // only from Lollipop on.
        tabletSize =getResources().getBoolean(R.bool.isTablet);
        if(tabletSize) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                HomeActivity.hideActionBar(CatchUpTvActivity.this);
            }
        }else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        try {
            mainBack = (RelativeLayout) findViewById(R.id.main_relative_layout);
            // The background drawable loads asynchronously. A solid color shows while it loads or
            // if it fails, and the image replaces it when ready; onLoadCleared leaves the current
            // background in place.
            Glide.with(this).load(R.drawable.test2).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBack.setBackground(resource);
                }
                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(CatchUpTvActivity.this, R.color.colorSettingBackground));
                }
                @Override
                public void onLoadFailed(@Nullable Drawable error) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(CatchUpTvActivity.this, R.color.colorSettingBackground));
                }
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {}
            });
        } catch (Exception ex) {
            mainBack.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            ex.printStackTrace();
        }

        // The shared lists are emptied so data from an earlier visit is not mixed with this fetch.
        ChannelManager.catchUpCategories.clear();
        ChannelManager.catchUpChannels.clear();
        catchupVector.clear();
        catList = (ListView) findViewById(R.id.cat_list);
        chanList = (GridView) findViewById(R.id.chan_list);
        // Tablets show 6 grid columns, other devices 5.
        if(tabletSize){
            chanList.setNumColumns(6);
        }
        else{
            chanList.setNumColumns(5);
        }
        catList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    catchupVector.clear();
                    // Entry 0 shows every channel. Any other entry's name is read at the same
                    // position of getCatchUpCategoriesString and matched against each channel's
                    // category name.
                    if (position == 0) {
                        catchupVector.addAll(ChannelManager.getCatchUpChannels());
                        catchUpAdapter.notifyDataSetChanged();
                        chanList.setAdapter(catchUpAdapter);
                    } else {
                        String catName = ChannelManager.getCatchUpCategoriesString().get(position);
                        for (CatchUpChannel catchUpChannel : ChannelManager.getCatchUpChannels()) {
                            if (catchUpChannel.getCatName().equals(catName)) {
                                catchupVector.add(catchUpChannel);
                            }
                        }
                        catchUpAdapter.notifyDataSetChanged();
                        chanList.setAdapter(catchUpAdapter);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    CatchUpChannel catchUpChannel = catchupVector.get(position);
                    // The archive duration string is parsed and multiplied by 24, so "7" gives
                    // 168. A non-numeric value throws, and the click then only prints the
                    // exception.
                    int duration = (Integer.parseInt(catchUpChannel.getArchiveDuration())) * 24;

                    Intent epgActivity = new Intent(CatchUpTvActivity.this, EpgListingsActivity.class);
                    epgActivity.putExtra("chid", catchUpChannel.getStreamId());
                    epgActivity.putExtra("duration", duration);
                    startActivityForResult(epgActivity, EPG_REQUEST_CODE_FROM_CATCH_UP);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // The loading card stays visible until getCatchUpInfoTask's onPostExecute hides it, on
        // success or failure.
        findViewById(R.id.card_view_load).setVisibility(View.VISIBLE);
        new getUserInfoTask().execute();
    }

    /**
     * Runs only after getUserInfoTask, because it sends the Constants.Username and
     * Constants.Password that task fills in. On failure the exception is printed and the adapters
     * are still built from whatever catchupVector holds.
     */
    public class getCatchUpInfoTask extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            try {
                catchupVector = StalkerProtocol.getCatchUpData(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), Constants.Username,Constants.Password);
                ChannelManager.updateAllCatchUpChannels(catchupVector);
            }catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try{
                findViewById(R.id.card_view_load).setVisibility(View.GONE);
                catList.setAdapter(new ChannelCustomArrayAdapter(CatchUpTvActivity.this, ChannelManager.getCatchUpCategoriesString()));
                catchUpAdapter = new CatchUpAdapter(CatchUpTvActivity.this, R.layout.text_catchup_item, catchupVector);
                chanList.setAdapter(catchUpAdapter);
            }catch (Exception e){
                findViewById(R.id.card_view_load).setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    }

    /**
     * First task of the chain: it fetches the first channel chunk for the "All" category and keeps
     * only the credentials found in its link.
     */
    public class getUserInfoTask extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            try {
                String userDataResult = StalkerProtocol.getChannelsFirstChunk(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), "All");
                // The first channel link carries the account's user name and password as path segments
                String[] split = userDataResult.split("/");
                Log.d(TAG, "doInBackground: " + split[3]);
                Constants.Username = split[3];
                Constants.Password = split[4];
            }catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Starts the catch-up fetch whether or not the credentials were found.
            try{
                new getCatchUpInfoTask().execute();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
