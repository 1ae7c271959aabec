/*
 * Shadow that tests read back through Shadow.extract. The script list is synchronized so that
 * additions from any thread are kept safely.
 */
package com.norvalin.sandpie;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, also keeping every script evaluated in the page and the window
 * visibility that reaches WebView itself.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    int windowVisibility = View.VISIBLE;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The script is recorded and then delegated, which keeps ShadowWebView's own last-script
        // and callback tracking working.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void onWindowVisibilityChanged(int visibility) {
        // The value is only recorded and nothing is passed on, so it reflects what BusyWebView let
        // through to WebView.
        windowVisibility = visibility;
    }
}
