/*
 * Keeps a foreground service holding one long-lived server-sent-events connection and turns each
 * received event into a heads-up notification. Settings come from the PREFS_NAME shared
 * preferences: onStartCommand checks the enabled switch and token, promotes the service to the
 * foreground, then startSseLoopIfNeeded starts or nudges a single worker thread running
 * runSseLoop. That loop re-reads the preferences on each reconnect, gathers data lines into event
 * blocks and hands each block to handleIncomingEventJson, which drops repeats and posts through
 * postHeadsUpNotification unless MainActivity is in the foreground. The running flag and
 * activeConn are shared between the main thread and the worker, and stopEverything clears one and
 * closes the other to end the loop.
 */
package com.valdaria.pocket;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public class PocketBackgroundService extends Service {

    // Channel IDs
    private static final String CHANNEL_STANDBY = "pocket_live_sync";
    /**
     * Every event whose category is not team_chat is posted on this channel.
     */
    private static final String CHANNEL_TASKS = "pocket_tasks_urgent";
    private static final String CHANNEL_CHAT = "pocket_team_chat";

    // Foreground Notification ID
    private static final int FG_NOTIFICATION_ID = 9901;
    /**
     * Keys read here are enabled, token, apiBase and heyDesaStandby; only enabled is written here,
     * cleared when the server rejects the token.
     */
    public static final String PREFS_NAME = "PocketRealtimePrefs";

    // State
    private volatile boolean running = false;
    /**
     * Published so another thread can disconnect the stream the worker is blocked on; the worker
     * sets it once the connection is configured and clears it in its finally block.
     */
    private volatile HttpURLConnection activeConn = null;
    /**
     * Only read and replaced inside the synchronized startSseLoopIfNeeded.
     */
    private Thread workerThread = null;

    // Track recently received events to avoid duplicate notifications
    private final Set<Long> recentEventIds = new LinkedHashSet<>();

    // Lifecycle & Declaration
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    /**
     * On Android O and later a startForegroundService call obliges the service to call
     * startForeground soon after, which onStartCommand does on both of its paths. If the start
     * throws, a plain startService is tried once and a second failure is dropped.
     */
    public static void startOrUpdate(Context context) {
        Intent intent = new Intent(context, PocketBackgroundService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable ignored) {
            try {
                context.startService(intent);
            } catch (Throwable ignored2) {}
        }
    }

    public static void stop(Context context) {
        try {
            Intent intent = new Intent(context, PocketBackgroundService.class);
            context.stopService(intent);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated on each start; creating a channel that already exists does not reset it, so
        // importance the user changed is kept.
        ensureChannels();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", false);
        String token = prefs.getString("token", "");
        boolean standbyMode = prefs.getBoolean("heyDesaStandby", false);

        // A whitespace-only token counts as missing here, while runSseLoop only checks for an
        // empty one.
        if (!enabled || token == null || token.trim().isEmpty()) {
            stopEverything();
            // A start through startForegroundService must still reach startForeground before it
            // stops, or the system ends the app.
            try {
                startForeground(FG_NOTIFICATION_ID, buildStandbyNotification(standbyMode));
            } catch (Throwable ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }

        // Build standby notification and promote to Foreground Service to prevent OS killing
        Notification notification = buildStandbyNotification(standbyMode);
        try {
            // On Android 14 and later the foreground service type is passed explicitly as data
            // sync.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(FG_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(FG_NOTIFICATION_ID, notification);
            }
        } catch (Throwable ignored) {}

        // Runs on every start, so a later start after a token change reconnects the stream without
        // creating a second worker.
        startSseLoopIfNeeded();
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // never reads its intent, so the null intent of such a restart does no harm.
        return START_STICKY;
    }

    private synchronized void startSseLoopIfNeeded() {
        // A worker that left its loop on its own, because the preferences were switched off,
        // leaves running true but is no longer alive, so this check starts a fresh one.
        if (running && workerThread != null && workerThread.isAlive()) {
            // Already running: close the active connection so the loop reconnects
            // with the current authentication token.
            HttpURLConnection localConn = activeConn;
            if (localConn != null) {
                // Disconnecting can block on the network, so it runs on a throwaway thread rather
                // than the caller, which for onStartCommand is the main thread.
                new Thread(() -> {
                    try {
                        localConn.disconnect();
                    } catch (Throwable ignored) {}
                }).start();
            }
            return;
        }

        running = true;
        workerThread = new Thread(this::runSseLoop, "PocketRealtimeSSE");
        // A daemon thread never keeps the process alive by itself.
        workerThread.setDaemon(true);
        workerThread.start();
    }

    private void runSseLoop() {
        // Delay before the next connect attempt; it is reset to 2500 ms after each 200 response.
        int backoffMs = 2500;
        while (running) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean enabled = prefs.getBoolean("enabled", false);
            String apiBase = prefs.getString("apiBase", "");
            String token = prefs.getString("token", "");

            // Leaving the loop here ends only the worker; the service and its ongoing notification
            // stay until the next start or stop.
            if (!enabled || apiBase == null || apiBase.isEmpty() || token == null || token.isEmpty()) {
                break;
            }

            HttpURLConnection conn = null;
            try {
                // Build SSE endpoint URL
                String base = apiBase;
                if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
                // A trailing slash is stripped first, so an apiBase ending in "/api/" yields a
                // path ending in "/api/events/stream"; the token goes in the query and also in the
                // Authorization header.
                String streamUrl = base + "/events/stream?access_token=" + URLEncoder.encode(token, "UTF-8");

                conn = (HttpURLConnection) new URL(streamUrl).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "text/event-stream");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(15000);
                // A stream silent for longer than this makes readLine throw a timeout, which the
                // catch treats like any drop, and the loop reconnects.
                conn.setReadTimeout(50000); // 50s read timeout
                activeConn = conn;

                // Blocks until response headers arrive; stopEverything or a restart can break this
                // wait by disconnecting activeConn.
                int code = conn.getResponseCode();
                // The worker and the service end here; onStartCommand starts them again.
                if (code == 401 || code == 403) {
                    // Unauthorized: turn off the switch in prefs and stop the loop
                    prefs.edit().putBoolean("enabled", false).apply();
                    stopSelf();
                    break;
                }

                // Any other non-200 status: disconnect, back off and retry
                if (code == 200) {
                    // Reset backoff on successful connection
                    backoffMs = 2500;

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder dataBuilder = new StringBuilder();
                    String line;
                    // Only data lines are collected, and event, id and comment lines are ignored.
                    // Several data lines in one block are joined with newlines and a blank line
                    // dispatches the block; a block still open when the stream ends is discarded.
                    while (running && (line = reader.readLine()) != null) {
                        if (line.startsWith("data:")) {
                            if (dataBuilder.length() > 0) dataBuilder.append('\n');
                            // substring(5) drops the "data:" prefix and trim removes the optional
                            // space, so the line data: {"id":7} yields {"id":7}.
                            dataBuilder.append(line.substring(5).trim());
                        } else if (line.isEmpty() && dataBuilder.length() > 0) {
                            // Complete event block received, parse JSON payload
                            String payload = dataBuilder.toString();
                            dataBuilder.setLength(0);
                            handleIncomingEventJson(payload);
                        }
                    }
                }
            } catch (Throwable t) {
                // Disruption or server timeout. Let loop run to reconnect
            } finally {
                // Cleared before the disconnect so later starts and stops no longer see this
                // connection as open.
                activeConn = null;
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Throwable ignored) {}
                }
            }

            // After stopEverything the retry wait is skipped and the worker ends at once.
            if (!running) break;

            // Linear backoff before retrying connection
            try {
                Thread.sleep(backoffMs);
            } catch (InterruptedException ignored) {
                // An interrupt ends the worker instead of retrying.
                break;
            }
            // Linear growth capped at 15 s: waits run 2500, 5000, 7500, 10000, 12500 and then
            // 15000 ms for every further failure. Because a 200 resets the value, a stream that
            // closes normally is followed by a 2500 ms wait.
            backoffMs = Math.min(15000, backoffMs + 2500);
        }
    }

    private void handleIncomingEventJson(String payload) {
        try {
            JSONObject obj = new JSONObject(payload);
            // An event without an id gets the current time in milliseconds, so such events are
            // almost never treated as duplicates.
            long id = obj.optLong("id", System.currentTimeMillis());

            // Dedup events
            synchronized (recentEventIds) {
                // The set keeps insertion order, so its first element is the oldest; with 60 ids
                // held, adding a 61st evicts the oldest. Ids are recorded before the foreground
                // check, so a repeat arriving after the app leaves the foreground still stays
                // silent.
                if (recentEventIds.contains(id)) return;
                recentEventIds.add(id);
                if (recentEventIds.size() > 60) {
                    Long first = recentEventIds.iterator().next();
                    recentEventIds.remove(first);
                }
            }

            // No notification while the app is in the foreground
            if (MainActivity.isAppInForeground) return;

            // Show Heads-up notification!
            String title = obj.optString("title", "ValdaRia Pocket");
            String body = obj.optString("body", "You have a new update");
            String category = obj.optString("category", "task");
            String route = obj.optString("route", "/tasks");
            String taskToken = obj.optString("taskToken", "");

            // Matched without regard to case; any other category, unknown ones included, uses the
            // task channel.
            String channelId = "team_chat".equalsIgnoreCase(category) ? CHANNEL_CHAT : CHANNEL_TASKS;
            
            // Tag notifications by category and task/route so repeated events replace each other
            String groupTag = category + "_" + (taskToken != null && !taskToken.isEmpty() ? taskToken : route != null ? route : "alert");

            // The hash remainder lies in -89999..89999, so ids fall in 10000..99999, clear of
            // foreground id 9901. E.g. a hash of -123456 leaves -33456, giving id 43456. The same
            // tag always yields the same id, so a repeated event replaces its earlier
            // notification.
            postHeadsUpNotification(10000 + Math.abs(groupTag.hashCode() % 90000), groupTag, title, body, channelId, route, taskToken);
        } catch (Throwable ignored) {}
    }

    private void postHeadsUpNotification(int notifId, String tag, String title, String body, String channelId, String route, String taskToken) {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setClass(this, MainActivity.class);
        
        // Embed deep-link URI
        Uri deepLink;
        if (taskToken != null && !taskToken.isEmpty()) {
            // A task token takes priority; otherwise a route starting with "/" is appended after
            // ":/", so "/chat" becomes the scheme followed by "://chat", and any other route opens
            // the tasks link.
            deepLink = Uri.parse("oshervestpocket://task/" + taskToken);
        } else if (route != null && route.startsWith("/")) {
            deepLink = Uri.parse("oshervestpocket:/" + route);
        } else {
            deepLink = Uri.parse("oshervestpocket://tasks");
        }
        launchIntent.setData(deepLink);
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing top MainActivity through
        // onNewIntent rather than creating a new instance.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The notification id doubles as the request code, so different notifications keep
        // separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes the deep link when the same
        // id is posted again.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifId, launchIntent, flags);

        // getIdentifier returns 0 when the drawable does not exist, in which case the app icon is
        // used.
        int smallIcon = getResources().getIdentifier("ic_stat_pocket", "drawable", getPackageName());
        if (smallIcon == 0) smallIcon = getApplicationInfo().icon;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(smallIcon)
                .setColor(Color.parseColor("#2c1a0c"))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(tag, notifId, builder.build());
        }
    }

    private Notification buildStandbyNotification(boolean standbyMode) {
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 1 lies outside the 10000..99999 range that alert notifications use.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, launchIntent, flags);

        int smallIcon = getResources().getIdentifier("ic_stat_pocket", "drawable", getPackageName());
        if (smallIcon == 0) smallIcon = getApplicationInfo().icon;

        // standbyMode changes only the wording; the channel and behaviour are the same.
        String title = standbyMode ? "Hey Desa Active" : "Pocket Live Active";
        String body = standbyMode ? "Listening for 'Hey Desa' wake-up" : "Connected for instant task & chat alerts";

        return new NotificationCompat.Builder(this, CHANNEL_STANDBY)
                .setSmallIcon(smallIcon)
                .setColor(Color.parseColor("#2c1a0c"))
                .setContentTitle(title)
                .setContentText(body)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(pendingIntent)
                .build();
    }

    private void ensureChannels() {
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel id passed to the builders.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Live Sync ongoing channel
        NotificationChannel standbyCh = new NotificationChannel(
                CHANNEL_STANDBY,
                "Pocket Real-Time Connection",
                NotificationManager.IMPORTANCE_LOW
        );
        standbyCh.setDescription("Keeps ValdaRia Pocket connected for instant closed-app alerts");
        standbyCh.setShowBadge(false);
        nm.createNotificationChannel(standbyCh);

        // Tasks / Urgency alert channel
        NotificationChannel tasksCh = new NotificationChannel(
                CHANNEL_TASKS,
                "Urgent Tasks & Reminders",
                NotificationManager.IMPORTANCE_HIGH
        );
        tasksCh.setDescription("Instant task assignments, updates & executive reminders");
        tasksCh.enableVibration(true);
        nm.createNotificationChannel(tasksCh);

        // Chat channel
        NotificationChannel chatCh = new NotificationChannel(
                CHANNEL_CHAT,
                "Team Chat & Direct Messages",
                NotificationManager.IMPORTANCE_HIGH
        );
        chatCh.setDescription("Real-time Team Channel & 1-to-1 teammate messages");
        chatCh.enableVibration(true);
        nm.createNotificationChannel(chatCh);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // User swiped app out of recents; schedule a watchdog alarm to revive the service in 2.5 seconds
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The restart alarm is set only while the enabled switch is on; FLAG_ONE_SHOT lets the
        // PendingIntent fire a single time, and ELAPSED_REALTIME_WAKEUP measures from boot time,
        // so wall-clock changes do not shift it.
        if (prefs.getBoolean("enabled", false)) {
            Intent restartIntent = new Intent(getApplicationContext(), PocketBootReceiver.class);
            restartIntent.setAction(PocketBootReceiver.ACTION_RESTART);
            
            int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 9902, restartIntent, flags);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2500L, pi);
            }
        }
        super.onTaskRemoved(rootIntent);
    }

    private void stopEverything() {
        // Clearing the flag first makes the worker quit once its current read fails instead of
        // reconnecting; the thread is not joined, so it can still be finishing after this returns.
        running = false;
        HttpURLConnection conn = activeConn;
        if (conn != null) {
            new Thread(() -> {
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {}
            }).start();
        }
    }

    @Override
    public void onDestroy() {
        // Ends the worker whenever the service is destroyed, including after stopSelf on a 401 or
        // 403 response.
        stopEverything();
        super.onDestroy();
    }
}
