/*
 * Lists the portals held by the static Server store, one server_item row each. Count and items are
 * read from Server on every call, not from a local copy. Each row shows the server's name, or
 * "Empty Portal" when the name is empty. It shows a tick when its id equals that of
 * StalkerThread's active server, and a transparent image otherwise. Recycled rows are reused, and
 * their views are looked up again on each call.
 */
package com.cyritor.nuvitv.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritor.nuvitv.R;
import com.cyritor.nuvitv.Server;
import com.cyritor.nuvitv.StalkerThread;

public class ServerListAdapter extends BaseAdapter{

    private static final String TAG = "ServerListAdapter";
    LayoutInflater inflater;
    Context context;


    public ServerListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Read live from Server, so the list reflects additions or removals once the adapter is
        // refreshed.
        return Server.count();
    }

    @Override
    public Object getItem(int position) {
        // Returns the Server object at that position, while getItemId returns only the position.
        return Server.getServer(position);
    }

    @Override
    public long getItemId(int position) {
        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.server_item, null);
        } else {
            view = convertView;
        }

        Server server = Server.getServer(position);
        final TextView textView = (TextView)view.findViewById(R.id.server_text);

        final ImageView portalImg=view.findViewById(R.id.portal_img);

        // Only an exactly empty name gets the fallback label; a name of spaces is shown as it is.
        if (server.getServername().isEmpty()){
            textView.setText("Empty Portal");
        }else {
            textView.setText(server.getServername());
        }

        // With no active server every row gets the transparent image. Every branch sets a
        // background, so a reused row never keeps the previous server's tick.
        if (StalkerThread.getActiveServer() != null) {
            if (StalkerThread.getActiveServer().getId() == server.getId()){
                portalImg.setBackgroundResource(R.drawable.tickcheck);
            }else{
                portalImg.setBackgroundResource(R.drawable.transparentsmall);
            }
        }
        else{
            portalImg.setBackgroundResource(R.drawable.transparentsmall);
        }

        return view;
    }
}
