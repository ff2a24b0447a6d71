/*
 * Replays a session file against a PocketHost, one trimmed line per step, then settles and prints
 * the web view scripts that step produced. At the end it prints every posted notification and
 * drains the application's started activities. describe renders intents, including nested ones.
 */
package com.valdaria.pocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;

/**
 * The README's start: the app in Robolectric from its launch intent, playing a session file
 * (-Dsession=FILE). Each line is a message exactly as native-bridge.js posts it, or a host
 * action: "share text TEXT", "share image FILE", "pause", "resume", "wait MS"; "#" starts a
 * comment. -Dmic=grant or -Dmic=deny is the user's answer when the app asks for the microphone.
 * Prints each script that the bridge evaluates in the web view, then each notification posted
 * and each activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        PocketHost host = new PocketHost();
        String mic = System.getProperty("mic");
        // Without -Dmic, micAnswer stays null and permission questions are left open.
        host.micAnswer = mic == null ? null : "grant".equals(mic);
        // Index of the first recorded script not yet printed, so each script is printed once,
        // after the step that caused it.
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Lines starting with "{" are treated as bridge messages, and everything else must be
            // a host action.
            if (line.startsWith("{")) {
                host.post(line);
            } else if (line.startsWith("share text ")) {
                // 11 is the length of "share text ", so the rest of the line, untrimmed inside, is
                // the shared text.
                host.share("text/plain", line.substring(11), null);
            } else if (line.startsWith("share image ")) {
                // 12 is the length of "share image ". The path is made absolute so the file URI is
                // complete.
                File image = new File(line.substring(12)).getAbsoluteFile();
                // The MIME type is guessed from the file name, and can be null for an unknown
                // extension.
                host.share(URLConnection.guessContentTypeFromName(image.getName()), null, Uri.fromFile(image));
            } else if (line.equals("pause")) {
                host.controller.pause();
            } else if (line.equals("resume")) {
                host.controller.resume();
            } else if (line.startsWith("wait ")) {
                host.pass(Long.parseLong(line.substring(5)));
            } else {
                // An unknown line ends the run at once.
                throw new IllegalArgumentException("Not a message or a host action: " + line);
            }
            host.settle();
            for (; printed < RecordingWebView.SCRIPTS.size(); printed++) {
                System.out.println("web view: " + RecordingWebView.SCRIPTS.get(printed));
            }
        }
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: channel " + n.getChannelId()
                    + ", title " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", opens " + describe(shadowOf(n.contentIntent).getSavedIntent()));
        }
        // Drains the application's queue, so each started activity is printed once.
        for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + describe(started));
        }
    }

    private static String describe(Intent intent) {
        // Extras are walked one by one. A nested Intent, such as a chooser's target, is described
        // recursively in brackets, and String arrays are printed by content.
        StringBuilder out = new StringBuilder("action " + intent.getAction() + ", type " + intent.getType()
                + ", data " + intent.getData() + ", component " + intent.getComponent());
        Bundle extras = intent.getExtras();
        // An intent without extras gives an empty set, so only the header is printed.
        for (String key : extras == null ? Set.<String>of() : extras.keySet()) {
            Object value = extras.get(key);
            out.append(", ").append(key).append(" = ")
                    .append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                            : value instanceof String[] ? Arrays.toString((String[]) value) : value);
        }
        return out.toString();
    }
}
