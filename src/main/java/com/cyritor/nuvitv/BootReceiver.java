package com.cyritor.nuvitv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Opens the home screen after boot while the auto-start setting is on ("setyes", HomeActivity's first-run value). */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing preference reads as "", so nothing starts until the setting has been stored.
        if (context.getSharedPreferences("setautobootoption", 0).getString("currentbootornot", "").equals("setyes")) {
            Intent home = new Intent(context, HomeActivity.class);
            // NEW_TASK is required to start an activity from a receiver's context.
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(home);
        }
    }
}
