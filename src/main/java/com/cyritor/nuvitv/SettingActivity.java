/*
 * Runs the settings screen. A grid of entries opens system settings, checks for updates, shows the
 * device MAC, clears the cache, toggles starting on boot, changes the parental PIN or chooses the
 * VOD player. Below it is the list of stored portals. Clicking a portal marks it active in
 * ServerDatabase, hands it to HomeActivity to connect and closes the screen; a long click offers
 * edit or delete, and the add button opens an empty form. Portal changes go through ServerDatabase
 * and then refresh the list adapter. The PIN change is the only network call here; it runs on a
 * worker thread and reports back with a toast on the UI thread.
 */
package com.cyritor.nuvitv;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cyritor.nuvitv.Adapters.DataAdapter;
import com.cyritor.nuvitv.Adapters.MDataAdapter;
import com.cyritor.nuvitv.Adapters.ServerListAdapter;
import com.cyritor.nuvitv.Config.Constants;
import com.cyritor.nuvitv.Database.ServerDatabase;

import java.io.File;

/**
 * The servers entry of the home screen: the settings grid and the portal list (add, edit, delete,
 * and a click to connect to one through HomeActivity).
 */
public class SettingActivity extends Activity {

    /**
     * Kept as a field so the dialog callbacks can refresh the list after a portal is added, edited
     * or deleted.
     */
    ServerListAdapter serverAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_setting);
        HomeActivity.hideActionBar(this);

        GridView grid = findViewById(R.id.setting_gridview);
        // The isTablet resource picks one of two grid adapters. onEntry acts on the position
        // alone, so the order of items in either adapter decides which action each item runs.
        grid.setAdapter(getResources().getBoolean(R.bool.isTablet) ? new DataAdapter(this) : new MDataAdapter(this));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntry(position);
            }
        });

        ListView servers = findViewById(R.id.server_list);
        serverAdapter = new ServerListAdapter(this);
        servers.setAdapter(serverAdapter);
        servers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's position is used directly as an index into Server.servers.
                Server server = Server.getServer(position);
                // The portal is stored as active before HomeActivity starts connecting, and
                // finish() then closes this screen.
                ServerDatabase.getInstance().setActive(server);
                HomeActivity home = HomeActivity.getInstance();
                home.currentServer = server;
                home.onConnecting(server);
                finish();
            }
        });
        servers.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Server server = Server.getServer(position);
                new AlertDialog.Builder(SettingActivity.this).setTitle(server.getServername())
                        .setPositiveButton("Edit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showPortalDialog(server);
                            }
                        }).setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion goes through ServerDatabase, and the adapter is told to
                                // redraw only afterwards.
                                ServerDatabase.getInstance().deleteServer(server);
                                serverAdapter.notifyDataSetChanged();
                            }
                        }).create().show();
                return true;
            }
        });
        findViewById(R.id.add_portal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPortalDialog(null);
            }
        });
    }

    /**
     * Positions 0 to 8 each run one action; any other position does nothing.
     */
    void onEntry(int position) {
        switch (position) {
            case 0:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case 1:
                startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
                break;
            case 2:
                // The update check is handed to HomeActivity, with the current software version
                // appended to the single-user URL.
                HomeActivity.getInstance().fetchUpdateInfo(Constants.singleUserUpdateUrl + Constants.softwareVersion, this);
                break;
            case 3:
                // With no active portal, the first local MAC is shown and the portal reads "none".
                // Otherwise the MAC that StalkerThread uses is shown with the active host.
                Server active = StalkerThread.getActiveServer();
                new AlertDialog.Builder(this).setTitle("Contact Us")
                        .setMessage("Give your provider these details.\nMAC: " + (active == null ? NetworkUtility.getMacAddresses(this)[0] : StalkerThread.getMac())
                                + "\nPortal: " + (active == null ? "none" : active.getHost()))
                        .setPositiveButton("OK", null).create().show();
                break;
            case 4:
                // Only the contents are removed; the cache directory itself stays.
                deleteContents(getCacheDir());
                Toast.makeText(this, "Cache deleted.", Toast.LENGTH_SHORT).show();
                break;
            case 5:
                SharedPreferences boot = getSharedPreferences("setautobootoption", MODE_PRIVATE);
                // A missing or other value counts as off, so the first press stores "setyes", and
                // each later press flips between "setyes" and "setno".
                boolean on = !boot.getString("currentbootornot", "").equals("setyes");
                boot.edit().putString("currentbootornot", on ? "setyes" : "setno").commit();
                Toast.makeText(this, on ? "Auto start on boot enabled." : "Auto start on boot disabled.", Toast.LENGTH_SHORT).show();
                break;
            case 6:
                showParentalDialog();
                break;
            case 7:
                final SharedPreferences prefs = getSharedPreferences("Preferences", MODE_PRIVATE);
                new AlertDialog.Builder(this).setTitle("Choose Vod Player")
                        .setPositiveButton("Built-in Player", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // MoviesSingleActivity.openPlayer reads this value: "vlcp" keeps
                                // the built-in player, and "devicep" hands links to an external
                                // app.
                                prefs.edit().putString("tvplayeris", "vlcp").commit();
                            }
                        }).setNegativeButton("Device Player", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putString("tvplayeris", "devicep").commit();
                            }
                        }).create().show();
                break;
            case 8:
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                break;
        }
    }

    /**
     * Works depth first: a subdirectory's files are deleted before the subdirectory, since
     * File.delete removes only empty directories. The result of each delete is ignored.
     */
    void deleteContents(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory())
                deleteContents(f);
            f.delete();
        }
    }

    void showPortalDialog(final Server old) {
        View form = getLayoutInflater().inflate(R.layout.dialog_portal, null);
        final EditText name = form.findViewById(R.id.portal_name);
        final EditText url = form.findViewById(R.id.portal_url);
        final EditText mac = form.findViewById(R.id.portal_mac);
        final EditText user = form.findViewById(R.id.portal_user);
        final EditText pass = form.findViewById(R.id.portal_pass);
        final CheckBox useCredentials = form.findViewById(R.id.portal_use_credentials);
        if (old == null) {
            // A new portal starts with the first address from getMacAddresses: Ethernet first, or
            // else the derived fallback.
            mac.setText(NetworkUtility.getMacAddresses(this)[0]);
        } else {
            name.setText(old.getServername());
            url.setText(old.getHost());
            mac.setText(old.getMac());
            user.setText(old.getUsername());
            pass.setText(old.getPassword());
            useCredentials.setChecked(old.isCredetialUsed());
        }
        new AlertDialog.Builder(this).setTitle(old == null ? "Add Portal" : "Edit Portal").setView(form)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A URL made only of spaces counts as empty; nothing is saved and a toast
                        // says why.
                        if (url.getText().toString().trim().isEmpty()) {
                            Toast.makeText(SettingActivity.this, "Portal URL cannot be empty", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A new portal gets id 0 and stays inactive, while an edited one keeps its
                        // id and active flag. Name, URL and MAC are trimmed; the username and
                        // password are kept exactly as typed.
                        Server server = new Server(old == null ? 0 : old.getId(), name.getText().toString().trim(),
                                url.getText().toString().trim(), mac.getText().toString().trim(), user.getText().toString(),
                                pass.getText().toString(), useCredentials.isChecked(), old != null && old.isActive());
                        // addServer for a new entry and updateServer for an edit, chosen by
                        // whether the dialog opened with an existing Server.
                        if (old == null)
                            ServerDatabase.getInstance().addServer(server);
                        else
                            ServerDatabase.getInstance().updateServer(server);
                        serverAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("Cancel", null).create().show();
    }

    /**
     * Builds the form in code: three number fields with hidden input, for the old PIN, the new PIN
     * and the repeated new PIN.
     */
    void showParentalDialog() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText[] pins = new EditText[3];
        String[] hints = {"Old PIN", "New PIN", "Repeat new PIN"};
        for (int i = 0; i < 3; i++) {
            pins[i] = new EditText(this);
            pins[i].setHint(hints[i]);
            pins[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            form.addView(pins[i]);
        }
        new AlertDialog.Builder(this).setTitle("Parental Control").setView(form)
                .setPositiveButton("Change", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String oldPin = pins[0].getText().toString();
                        final String newPin = pins[1].getText().toString();
                        // The PIN is sent only when the old and new PINs are both filled and the
                        // repeat matches; a new 1234 with a repeat of 1243 stops here.
                        if (oldPin.isEmpty() || newPin.isEmpty() || !newPin.equals(pins[2].getText().toString())) {
                            Toast.makeText(SettingActivity.this, "Fields are empty or the new PINs do not match", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The portal call runs off the UI thread, and its result comes
                                // back through runOnUiThread because the toast must be shown from
                                // the UI thread.
                                final boolean changed = StalkerProtocol.setParentPassword(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), oldPin, newPin);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SettingActivity.this, changed ? "PIN changed." : "PIN not changed: the portal refused it.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).start();
                    }
                }).setNegativeButton("Cancel", null).create().show();
    }
}
