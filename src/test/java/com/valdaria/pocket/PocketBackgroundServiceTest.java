/*
 * Runs PocketBackgroundService against an EventStreamServer stub. Events come from send, and
 * PocketHost builds and starts the service whenever the app starts it. Each test configures the
 * service through the bridge, then checks the resulting alerts, the foreground standby
 * notification, the stored "enabled" flag and the revive alarm. alerts polls the shadow
 * NotificationManager because events arrive on other threads.
 */
package com.valdaria.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import stubs.EventStreamServer;

@RunWith(RobolectricTestRunner.class)
public class PocketBackgroundServiceTest {

    /**
     * Replaced in theServiceReconnectsOnceTheBackendIsBack, so stopBackend always stops whichever
     * server is current.
     */
    private EventStreamServer backend;
    private PocketHost host;

    @Before
    public void startBackend() throws Exception {
        // The second argument is the only token the stub accepts, as
        // aRefusedTokenTurnsLiveAlertsOff shows by passing a different one.
        backend = new EventStreamServer(0, "secret");
        host = new PocketHost();
    }

    @After
    public void stopBackend() {
        // Tests that stop or disable the service leave host.service null.
        if (host.service != null) {
            host.service.destroy();
        }
        backend.stop();
    }

    private void configure(String token, boolean enabled) throws Exception {
        // The JSON is built by concatenation, so the token must not contain quotes. The base URL
        // is passed with a trailing slash.
        host.call("configureRealtimeService", "{\"apiBase\":\"" + backend.apiBase() + "/\",\"token\":\"" + token
                + "\",\"enabled\":" + enabled + "}");
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences(PocketBackgroundService.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The alerts posted so far, once there are `count` of them or five seconds have passed. */
    private List<Notification> alerts(int count) throws InterruptedException {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> alerts = null;
        // The standby notification on "pocket_live_sync" is filtered out, so only event alerts
        // count. If fewer than count arrive in time, whatever was posted is returned and the
        // caller's size check fails.
        for (int i = 0; i < 250 && (alerts == null || alerts.size() < count); i++) {
            Thread.sleep(20);
            alerts = shadowOf(nm).getAllNotifications().stream()
                    .filter(n -> !"pocket_live_sync".equals(n.getChannelId())).collect(Collectors.toList());
        }
        return alerts;
    }

    private static String describe(Notification n) {
        // Ends with the data URI of the content intent, so the deep link each alert opens is part
        // of the comparison.
        return n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
                + shadowOf(n.contentIntent).getSavedIntent().getData();
    }

    @Test
    public void liveAlertsTurnEachEventIntoOneNotificationInItsChannel() throws Exception {
        // The app is paused first because no alert is expected while it is in the foreground, as
        // noAlertWhileTheAppIsInTheForeground checks.
        host.controller.pause();
        configure("secret", true);
        assertTrue(prefs().getBoolean("enabled", false));
        Notification standby = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("pocket_live_sync", standby.getChannelId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, host.service.get().getForegroundServiceType());

        backend.send("{\"id\":1,\"category\":\"Team_Chat\",\"title\":\"Asha\",\"body\":\"Standup at 10\",\"route\":\"/chat/team\"}");
        backend.send("{\"id\":2,\"title\":\"New task\",\"body\":\"Review the budget\",\"taskToken\":\"t-42\"}");
        // A repeated id 2 must not post a second alert: the expected list keeps "Review the
        // budget" and drops "Sent twice".
        backend.send("{\"id\":2,\"title\":\"New task\",\"body\":\"Sent twice\",\"taskToken\":\"t-42\"}");
        backend.send("{\"id\":3,\"category\":\"reminder\",\"title\":\"Call\",\"body\":\"Ravi\",\"route\":\"tasks\"}");
        // The alerts are sorted because events may be posted in any order.
        List<String> alerts = alerts(3).stream().map(PocketBackgroundServiceTest::describe).sorted()
                .collect(Collectors.toList());
        assertEquals(List.of(
                "pocket_tasks_urgent | Call | Ravi | oshervestpocket://tasks",
                "pocket_tasks_urgent | New task | Review the budget | oshervestpocket://task/t-42",
                "pocket_team_chat | Asha | Standup at 10 | oshervestpocket://chat/team"), alerts);
    }

    @Test
    public void theServiceReconnectsOnceTheBackendIsBack() throws Exception {
        host.controller.pause();
        // The backend is stopped before configuring, so the service's first connection attempts
        // fail.
        backend.stop();
        configure("secret", true);
        Thread.sleep(500);
        // The new server reuses the old port, so the service's stored base URL reaches it again.
        backend = new EventStreamServer(URI.create(backend.apiBase()).getPort(), "secret");
        backend.send("{\"id\":1,\"title\":\"Back online\"}");
        assertEquals(1, alerts(1).size());
    }

    @Test
    public void noAlertWhileTheAppIsInTheForeground() throws Exception {
        // The app is still resumed here, so the first event must not produce an alert.
        configure("secret", true);
        backend.send("{\"id\":1,\"title\":\"Seen in the app\"}");
        // The wait gives the foreground event time to be handled before pause.
        Thread.sleep(1000);
        host.controller.pause();
        backend.send("{\"id\":2,\"title\":\"Missed\"}");
        List<Notification> alerts = alerts(1);
        assertEquals(1, alerts.size());
        assertEquals("Missed", alerts.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aRefusedTokenTurnsLiveAlertsOff() throws Exception {
        host.controller.pause();
        configure("wrong", true);
        assertNotNull(host.service);
        // Polls for up to five seconds while the service talks to the stub and turns the flag off
        // after the refusal.
        for (int i = 0; i < 250 && prefs().getBoolean("enabled", false); i++) {
            Thread.sleep(20);
        }
        assertFalse(prefs().getBoolean("enabled", true));

        // With "enabled" off, removing the task must schedule no revive alarm.
        host.service.get().onTaskRemoved(null);
        assertNull(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void anEmptyTokenStopsTheService() throws Exception {
        configure("secret", true);
        assertNotNull(host.service);
        // An empty token stops the service and clears the stored flag.
        configure("", true);
        assertNull(host.service);
        assertFalse(prefs().getBoolean("enabled", true));

        // A blank token still starts the service, which must reach the foreground before it stops.
        configure("   ", true);
        assertNull(host.service);
        // A separate service started with no intent stands in for the one the blank token started,
        // so its foreground and self-stop can be inspected.
        PocketBackgroundService blank = Robolectric.buildService(PocketBackgroundService.class).create()
                .startCommand(0, 1).get();
        assertNotNull(shadowOf(blank).getLastForegroundNotification());
        assertTrue(shadowOf(blank).isStoppedBySelf());
    }

    @Test
    public void theServiceIsRevivedAfterASwipeAndAfterBootWhileEnabled() throws Exception {
        configure("secret", true);
        host.service.get().onTaskRemoved(null);
        host.service.destroy();
        host.service = null;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm revive = alarms.peekNextScheduledAlarm();
        // The revive alarm uses elapsed time with wakeup. Firing it sends ACTION_RESTART to
        // PocketBootReceiver, and settle then builds the service that the receiver starts.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, revive.getType());
        alarms.fireAlarm(revive);
        host.settle();
        assertNotNull(host.service);

        host.service.destroy();
        host.service = null;
        // A boot broadcast takes the same receiver path and must start the service again.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertNotNull(host.service);
    }

    @Test
    public void nothingIsRevivedOnceLiveAlertsAreOff() throws Exception {
        configure("secret", true);
        host.service.get().onTaskRemoved(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm revive = alarms.peekNextScheduledAlarm();
        // Disabling clears "enabled", so the receiver ignores both the already scheduled alarm and
        // the boot broadcast.
        configure("secret", false);
        assertNull(host.service);
        alarms.fireAlarm(revive);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertNull(host.service);
    }
}
