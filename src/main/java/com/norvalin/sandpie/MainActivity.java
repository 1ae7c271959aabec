package com.norvalin.sandpie;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.util.Collections;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Default profile gains cross-origin-isolated access for the app origin only (not *).
        // Failures are logged and the app keeps working without it.
        try {
            // The allowlist names only the app origin. Catching Throwable also covers WebView
            // libraries that lack these classes.
            if (WebViewFeature.isFeatureSupported("CROSS_ORIGIN_ISOLATED_ALLOWLIST")) {
                ProfileStore.getInstance().getOrCreateProfile("default")
                    .setCrossOriginIsolatedAllowlist(Collections.singleton("https://webapp.example"));
            }
        } catch (Throwable error) {
            Log.e("SandpieMainActivity", "crossOriginIsolatedAllowlist failed", error);
        }
        // Before super.onCreate (the bridge is created inside it).
        registerPlugin(SandpieAndroidPlugin.class);
        super.onCreate(savedInstanceState);
        // Edge-to-edge: content draws behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        final WebView wv = getBridge().getWebView();
        // Route camera/mic permission grants into the web app.
        wv.setWebChromeClient(new SandpieWebChromeClient(getBridge()));
        // Keep renderer priority high even while in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing false keeps the priority from being lowered when the WebView is not visible.
            wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
        // Let the web app handle back first; otherwise send the task to the background.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Returns true only when window.sandpieBack exists and returns a truthy value; an
                // exception yields false.
                wv.evaluateJavascript(
                    "(function(){try{return !!(window.sandpieBack&&window.sandpieBack())}catch(e){return false}})()",
                    value -> {
                        // The result arrives as a JSON string, so anything other than "true"
                        // backgrounds the task without finishing the activity.
                        if (!"true".equals(value)) moveTaskToBack(true);
                    });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Any destroy of this activity stops the keep-alive service.
        KeepAliveService.stop(this);
        super.onDestroy();
    }
}
