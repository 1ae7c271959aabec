/*
 * Launches the app through WebApp and prints the activity class, its lifecycle state, the WebView
 * class, the last URL it loaded and the names of the registered Capacitor plugins.
 */
package com.norvalin.sandpie;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README: mvn test -Dtest=Start): launches MainActivity in its host, Robolectric, as
 * Android does (create, start, resume, visible) and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        WebApp app = WebApp.launch();
        // The bridge keeps its plugins in a private field named "plugins", read by reflection; the
        // cast below takes it to be a Map.
        Field plugins = com.getcapacitor.Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("sandpie started: " + app.activity.getClass().getName()
                + " " + app.controller.get().getLifecycle().getCurrentState());
        System.out.println("WebView: " + app.webView.getClass().getName());
        System.out.println("Loads: " + shadowOf(app.webView).getLastLoadedUrl());
        System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(app.activity.getBridge())).keySet());
    }
}
