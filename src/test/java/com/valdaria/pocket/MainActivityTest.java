/*
 * Robolectric tests that drive MainActivity through PocketHost. They check that launch loads the
 * web app, that the status answer has the expected fields, and how WebView microphone and camera
 * requests are handled. They also check that a shared text or image is handed to the page once,
 * and that the static foreground flag follows resume and pause.
 */
package com.valdaria.pocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsTheWebAppAndAnswersStatus() throws Exception {
        PocketHost host = new PocketHost();
        // PocketHost has already run the activity's setup, so the first URL the bridge's WebView
        // loaded is checked.
        assertEquals("https://localhost", shadowOf(host.activity.getBridge().getWebView()).getLastLoadedUrl());

        JSONObject status = host.call("status", "{}");
        assertTrue(status.getBoolean("success"));
        // The whole JSON text is compared, so the keys, their order and their values must all
        // match exactly.
        assertEquals("{\"firebaseReady\":false,\"ttsReady\":true,\"micPermission\":false,\"wakeStandbyEnabled\":false}",
                status.getJSONObject("data").toString());
    }

    @Test
    public void audioRequestsAreGrantedWhileTheMicIsHeldElseCapacitorAsks() {
        PocketHost host = new PocketHost();
        WebChromeClient chrome = shadowOf(host.activity.getBridge().getWebView()).getWebChromeClient();
        Request asked = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(asked);
        // micAnswer is still null, so the system question stays open and the WebView request is
        // neither granted nor denied yet.
        assertNull(asked.granted);
        assertTrue(String.join(",", shadowOf(host.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        // Setting the answer and settling delivers the pending permission result, which then
        // grants the WebView request that was waiting.
        host.micAnswer = true;
        host.settle();
        assertArrayEquals(asked.getResources(), asked.granted);

        // RECORD_AUDIO is now held, so a second audio request is granted on the spot without
        // asking again.
        Request held = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(held);
        assertArrayEquals(held.getResources(), held.granted);

        // Adding video capture means the request needs CAMERA as well, which is not held, so it is
        // not granted and the camera permission is requested instead.
        Request camera = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        assertNull(camera.granted);
        assertTrue(String.join(",", shadowOf(host.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
    }

    @Test
    public void sharedTextAndImagesAreHandedOutOnce() throws Exception {
        PocketHost host = new PocketHost();
        // The surrounding spaces are expected to be trimmed from the text the page receives.
        host.share("text/plain", "  Minutes of Friday  ", null);
        assertEquals("{\"hasShare\":true,\"type\":\"text\",\"text\":\"Minutes of Friday\",\"dataUri\":\"\"}",
                host.call("getPendingShare", "{}").getJSONObject("data").toString());
        // The first read consumed the share, so a second read reports nothing pending.
        assertFalse(host.call("getPendingShare", "{}").getJSONObject("data").getBoolean("hasShare"));

        File image = File.createTempFile("shared", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // A file share arrives as EXTRA_STREAM, and the page gets its bytes as a base64 data URI
        // with the shared MIME type.
        host.share("image/png", null, Uri.fromFile(image));
        JSONObject shared = host.call("getPendingShare", "{}").getJSONObject("data");
        assertEquals("image", shared.getString("type"));
        assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}),
                shared.getString("dataUri"));
    }

    @Test
    public void blankSharedTextLeavesNothingPending() throws Exception {
        PocketHost host = new PocketHost();
        // Text that trims to empty leaves no pending share at all.
        host.share("text/plain", "   ", null);
        assertFalse(host.call("getPendingShare", "{}").getJSONObject("data").getBoolean("hasShare"));
    }

    @Test
    public void foregroundFlagFollowsResumeAndPause() {
        PocketHost host = new PocketHost();
        // The flag is static, and PocketHost's setup leaves the activity resumed, so it starts out
        // true.
        assertTrue(MainActivity.isAppInForeground);
        host.controller.pause();
        assertFalse(MainActivity.isAppInForeground);
        host.controller.resume();
        assertTrue(MainActivity.isAppInForeground);
    }

    private static class Request extends PermissionRequest {
        final String[] resources;
        String[] granted;

        Request(String... resources) {
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://localhost");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
        }
    }
}
