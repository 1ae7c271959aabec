/*
 * Launches MainActivity through WebApp and checks how it hosts the web app: the WebView type and
 * id, the plugin and the chrome client, how the back gesture is handed to page script, and what
 * the info command reports.
 */
package com.norvalin.sandpie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchHostsTheWebAppOnBusyWebViewWithThePlugin() {
        WebApp app = WebApp.launch();
        assertTrue(app.webView instanceof BusyWebView);
        assertEquals(R.id.webview, app.webView.getId());
        assertNotNull(app.activity.getBridge().getPlugin("SandpieAndroid"));
        assertTrue(shadowOf(app.webView).getWebChromeClient() instanceof SandpieWebChromeClient);
    }

    @Test
    public void backAsksTheWebAppFirst() {
        // Only a JavaScript true from window.sandpieBack() keeps the task in front; false and null
        // both move it back. The activity never finishes in any of these cases.
        assertFalse(movesTaskToBackWhenWebAppAnswers("true"));
        assertTrue(movesTaskToBackWhenWebAppAnswers("false"));
        assertTrue(movesTaskToBackWhenWebAppAnswers("null"));
    }

    private static boolean movesTaskToBackWhenWebAppAnswers(String answer) {
        WebApp app = WebApp.launch();
        ShadowWebView web = shadowOf(app.webView);
        // Back is evaluated as script, and its answer arrives through the callback, which the test
        // calls by hand with each literal.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.sandpieBack()"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        assertFalse(app.activity.isFinishing());
        return shadowOf(app.activity).isTaskMovedToBack();
    }

    @Test
    public void infoReportsTheInstalledVersionAndCapabilities() throws Exception {
        JSONObject answer = WebApp.launch().call("info");
        assertTrue(answer.getBoolean("success"));
        JSONObject info = answer.getJSONObject("data");
        // The installed app is version 1.5 with code 15; AppUpdaterTest publishes 15 to mean
        // "current".
        assertEquals("1.5", info.getString("version"));
        assertEquals(15, info.getLong("versionCode"));
        assertEquals(3, info.getInt("infoVersion"));
        assertEquals("[\"microphone\",\"updater\",\"wake-word\"]", info.getJSONArray("capabilities").toString());
        // sdk is the running platform level, here the level Robolectric runs at.
        assertEquals(Build.VERSION_CODES.VANILLA_ICE_CREAM, info.getInt("sdk"));
    }
}
