/*
 * Hosts the Capacitor web bridge and adds three things to it: a plugin registered before the
 * bridge is built, a WebView permission handler that grants microphone capture once the app
 * already holds RECORD_AUDIO, and intake of ACTION_SEND shares, which are packed into a JSObject
 * and left in PocketDeviceGuardPlugin.pendingShareData. Shares arrive through onCreate on a cold
 * start and through onNewIntent when the activity already exists. onResume and onPause keep a
 * static foreground flag that PocketBackgroundService reads to skip notifications.
 */
package com.valdaria.pocket;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MainActivity extends BridgeActivity {

	/**
	 * Written on the main thread by onResume and onPause and read from the service's worker
	 * thread, hence volatile.
	 */
	public static volatile boolean isAppInForeground = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate so the bridge that call builds already includes the
		// plugin.
		registerPlugin(PocketDeviceGuardPlugin.class);
		super.onCreate(savedInstanceState);
		handleIncomingSendIntent(getIntent());

		try {
			if (getBridge() != null && getBridge().getWebView() != null) {
				WebView webView = getBridge().getWebView();
				// Lets web audio and video start playing without a tap first.
				webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

				webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
					@Override
					public void onPermissionRequest(PermissionRequest request) {
						// Handled on the UI thread. Once RECORD_AUDIO is held, a request for audio
						// capture alone is granted. Any other request, or anything that throws, is
						// left to Capacitor's own handling.
						MainActivity.this.runOnUiThread(() -> {
							try {
								if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
										&& Arrays.equals(request.getResources(), new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE})) {
									request.grant(request.getResources());
								} else {
									super.onPermissionRequest(request);
								}
							} catch (Throwable ignored) {
								try {
									super.onPermissionRequest(request);
								} catch (Throwable ignored2) {}
							}
						});
					}
				});
			}
		} catch (Throwable ignored) {
			// Best-effort; fallback to default WebView behavior if anything fails
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so a later getIntent returns this share rather than the
		// intent that first launched the activity.
		setIntent(intent);
		handleIncomingSendIntent(intent);
	}

	/**
	 * Receives text or images shared from other apps (ACTION_SEND) and stores them
	 * in PocketDeviceGuardPlugin.pendingShareData.
	 */
	private void handleIncomingSendIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		String type = intent.getType();
		if (!Intent.ACTION_SEND.equals(action) || type == null) return;

		JSObject payload = new JSObject();
		// Text shares are trimmed, and blank text leaves any earlier pending share untouched; each
		// accepted share overwrites the previous pending one.
		if ("text/plain".equals(type) || type.startsWith("text/")) {
			String text = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (text == null || text.trim().isEmpty()) return;
			payload.put("type", "text");
			payload.put("text", text.trim());
			PocketDeviceGuardPlugin.pendingShareData = payload;
		} else if (type.startsWith("image/")) {
			Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (imageUri != null) {
				try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
					if (inputStream != null) {
						// The whole image is held in memory before base64 encoding, which makes
						// the string about a third larger than the file; any read or encode
						// failure drops the share silently.
						byte[] bytes = readAllBytes(inputStream);
						String base64Image = Base64.encodeToString(bytes, Base64.NO_WRAP);
						payload.put("type", "image");
						// The MIME type from the intent is used as is, e.g. image/png gives a
						// string starting "data:image/png;base64,".
						payload.put("dataUri", "data:" + type + ";base64," + base64Image);
						PocketDeviceGuardPlugin.pendingShareData = payload;
					}
				} catch (Throwable ignored) {}
			}
		}
	}

	private static byte[] readAllBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int read;
		while ((read = inputStream.read(chunk)) != -1) {
			buffer.write(chunk, 0, read);
		}
		return buffer.toByteArray();
	}

	@Override
	public void onResume() {
		super.onResume();
		isAppInForeground = true;
	}

	@Override
	public void onPause() {
		isAppInForeground = false;
		super.onPause();
	}

}
