/*
 * Asks the package manager for every activity that answers the main launcher intent, drops the
 * ones from this app's own package, and shows the rest in a grid of icon and label cells. The
 * vector built in onCreate backs both the adapter and the click listener, so a grid position
 * indexes it directly. A click starts the launch intent of the chosen entry's package.
 */
package com.cyritor.nuvitv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

/**
 * Grid of the installed launcher apps (this one left out); a click launches the app.
 */
public class AppInstallListNewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_app_install_list);
        HomeActivity.hideActionBar(this);

        final PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN, null);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        final Vector<ResolveInfo> apps = new Vector<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            // The comparison is by package, so every launcher entry of this app is left out, not
            // only this activity.
            if (!info.activityInfo.packageName.equals(getPackageName()))
                apps.add(info);
        }

        GridView grid = findViewById(R.id.app_grid);
        grid.setAdapter(new ArrayAdapter<ResolveInfo>(this, R.layout.app_grid_item, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused as it is; the icon and label are set again below, so
                // nothing from its earlier item remains.
                View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.app_grid_item, parent, false);
                ResolveInfo info = apps.get(position);
                ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(info.loadIcon(pm));
                ((TextView) view.findViewById(R.id.app_label)).setText(info.loadLabel(pm));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The package's own launch intent is started rather than the resolved activity, so
                // a package with several launcher entries opens the same one whichever of its
                // cells is clicked.
                startActivity(pm.getLaunchIntentForPackage(apps.get(position).activityInfo.packageName));
            }
        });
    }
}
