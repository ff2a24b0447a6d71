/*
 * Robolectric shadow that records every script evaluated in any WebView before ShadowWebView
 * handles it. PocketHost reads the record for bridge answers, and StartApp prints it.
 */
package com.valdaria.pocket;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Host part: the web view keeps every script that the bridge evaluates in it, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * Static and shared across hosts, so PocketHost clears it. The copy-on-write list lets other
     * threads add scripts while tests iterate.
     */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
