/*
 * Accepts only the boot-completed and restart actions, so any other action, or a null intent,
 * returns at once. It then asks PocketBackgroundService to start or update only while the stored
 * "enabled" flag is set.
 */
package com.valdaria.pocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts PocketBackgroundService again after the device boots and when the alarm that
 * PocketBackgroundService.onTaskRemoved schedules fires, while "enabled" is set in PREFS_NAME.
 */
public class PocketBootReceiver extends BroadcastReceiver {

    public static final String ACTION_RESTART = "com.valdaria.pocket.RESTART_REALTIME";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !ACTION_RESTART.equals(action)) {
            return;
        }
        // The flag defaults to false, so a missing preference file or key never revives the
        // service.
        if (context.getSharedPreferences(PocketBackgroundService.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("enabled", false)) {
            PocketBackgroundService.startOrUpdate(context);
        }
    }
}
