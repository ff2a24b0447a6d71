/*
 * Builds MainActivity from its launch intent and drives it as Android would, then plays the user,
 * the web page and the service manager. post and send push bridge messages, and answer finds the
 * reply among the scripts RecordingWebView recorded. settle repeatedly drains the bridge thread
 * and the main looper, answers the newest permission request, and creates, starts or destroys
 * PocketBackgroundService from the application's service queues. Every method that changes state
 * ends with settle, so callers read results straight afterwards.
 */
package com.valdaria.pocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host part of a run under Robolectric, for the tests and for StartApp: the WebView package
 * that a device has, the messages that native-bridge.js posts, the user's answer to the
 * microphone permission, and the services that the app starts, created and started as Android
 * would. Answers and events come back in RecordingWebView.SCRIPTS.
 */
public class PocketHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Non-null only while a started service is alive. runServices replaces or clears it, and tests
     * may also set it to null after destroying it.
     */
    public ServiceController<PocketBackgroundService> service;
    /** The user's answer when the app asks for the microphone; null leaves the question open. */
    public Boolean micAnswer;
    /**
     * The newest request already answered, so each request is answered once even though settle
     * checks on every round.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Pre-incremented, so the first id is "1" and ids never repeat within a host.
     */
    private int callbackId;
    /**
     * Each startCommand gets a larger start id, as the system would give.
     */
    private int startId;

    public PocketHost() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // The WebView package must be set before the activity is built, since the bridge's WebView
        // is created during setup.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // SCRIPTS and pendingShareData are static, so anything left by an earlier test is cleared
        // before this activity starts.
        RecordingWebView.SCRIPTS.clear();
        PocketDeviceGuardPlugin.pendingShareData = null;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume, so the activity is in the foreground afterwards.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        settle();
    }

    /** Posts a message to the bridge exactly as native-bridge.js posts it. */
    public void post(String message) {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(message);
        settle();
    }

    /** Another app shares text (stream null) or a file (text null) to the running app. */
    public void share(String type, String text, Uri stream) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type);
        if (text != null) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (stream != null) {
            send.putExtra(Intent.EXTRA_STREAM, stream);
        }
        // newIntent delivers the share to the already running activity instead of launching a new
        // one.
        controller.newIntent(send);
        settle();
    }

    /** Calls a PocketDeviceGuard method (or addListener) and returns its callbackId. */
    public String send(String method, String options) {
        String id = String.valueOf(++callbackId);
        // options is inserted as raw JSON text, so it must already be a valid JSON value.
        post("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"PocketDeviceGuard\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Calls a PocketDeviceGuard method and returns what came back to the web view for it. */
    public JSONObject call(String method, String options) throws JSONException {
        // Reads the answer right after settling. For a method that answers only later, such as
        // after an activity result, this is null or an older reply.
        return answer(send(method, options));
    }

    /** The newest answer or event that came back to the web view for callbackId, or null. */
    public JSONObject answer(String id) throws JSONException {
        String prefix = "window.Capacitor.fromNative(";
        // Scans from the end so the newest reply for an id wins over earlier ones.
        for (int i = RecordingWebView.SCRIPTS.size() - 1; i >= 0; i--) {
            String script = RecordingWebView.SCRIPTS.get(i);
            if (script.startsWith(prefix)) {
                // Cuts the prefix and the final character, so this relies on the script ending in
                // the closing parenthesis.
                JSONObject result = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                // optString yields an empty string when there is no callbackId, so such scripts
                // never match a numeric id.
                if (id.equals(result.optString("callbackId"))) {
                    return result;
                }
            }
        }
        return null;
    }

    /** Lets the plugin thread and the main looper run until both are idle. */
    public void settle() {
        // Three rounds because each step can queue work for the others: a permission answer posts
        // to the plugin, and a plugin call can start or stop the service.
        for (int round = 0; round < 3; round++) {
            if (!activity.isDestroyed()) {
                CountDownLatch done = new CountDownLatch(1);
                // Queues a marker behind the work already posted to the bridge's thread and waits
                // up to five seconds for it to run. On timeout the round simply carries on.
                activity.getBridge().execute(done::countDown);
                try {
                    done.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            answerPermission();
            runServices();
        }
    }

    /** Lets ms pass on the device's clock and in real time, so timers and worker threads run. */
    public void pass(long ms) throws InterruptedException {
        // Moves in 20 ms steps, so a value that is not a multiple of 20 rounds up: 50 gives three
        // steps, 60 ms. A value of 0 or less does nothing.
        for (long passed = 0; passed < ms; passed += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
        }
    }

    private void answerPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With micAnswer null the request stays open, so setting an answer later and settling
        // answers it then.
        if (request == null || request == answered || micAnswer == null) {
            return;
        }
        answered = request;
        // A fresh int array is all zeros, which is PERMISSION_GRANTED, so a grant needs no fill.
        // Every permission in the request gets the same answer, not only the microphone.
        int[] results = new int[request.requestedPermissions.length];
        if (micAnswer) {
            // The grant is also recorded on the application, so later permission checks see it
            // without asking again.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Delivered the way the system delivers the answer of its permission dialog.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runServices() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean stopped = false;
        // Drains the whole queue of stop requests, because only whether any occurred matters.
        while (shadowApp.getNextStoppedService() != null) {
            stopped = true;
        }
        // The service is destroyed either when something stopped it or when it stopped itself.
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        // The first start intent creates the service, and later ones go to that same instance, as
        // repeated startService calls do.
        for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(PocketBackgroundService.class, started).create();
            }
            service.withIntent(started).startCommand(0, ++startId);
        }
    }
}
