/*
 * Checks the plugin commands that report and change the app's battery-optimisation standing, and
 * the command that paints the system bars, driving them through WebApp under Robolectric. exempt()
 * sets what PowerManager reports for this package, installScreens() decides which settings
 * activities resolve, and started() pops the next activity launch so that each assertion sees one
 * launch. The system-bar test also checks that the chosen colour is reapplied after resume and
 * after a configuration change.
 */
package com.norvalin.sandpie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;

import androidx.core.view.WindowCompat;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAndSystemBarsTest {
    private static final String PACKAGE = "com.norvalin.sandpie";
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Sets the shadow PowerManager's isIgnoringBatteryOptimizations answer for this package, which
     * backgroundStatus reports as unrestricted.
     */
    private void exempt(boolean value) {
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(PACKAGE, value);
    }

    /** Only the screens registered here can be started. */
    private void installScreens(String... actions) {
        // With activity checking on, starting an intent that no registered ResolveInfo matches
        // throws, and that is how a missing screen is simulated.
        shadowOf(context).checkActivities(true);
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        for (String action : actions) {
            // Actions starting with miui are registered as an explicit component in another
            // package, matching the explicit intent the app builds. The others must match with a
            // package: data URI.
            boolean miui = action.startsWith("miui");
            ResolveInfo screen = new ResolveInfo();
            screen.activityInfo = new ActivityInfo();
            screen.activityInfo.packageName = miui ? "com.miui.powerkeeper" : "com.android.settings";
            screen.activityInfo.name = miui ? "com.miui.powerkeeper.ui.HiddenAppsConfigActivity" : action;
            pm.addResolveInfoForIntent(miui
                    ? new Intent(action).setClassName(screen.activityInfo.packageName, screen.activityInfo.name)
                    : new Intent(action, Uri.parse("package:" + PACKAGE)), screen);
        }
    }

    private Intent started(WebApp app) {
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void backgroundStatusReportsExemptionAndManufacturer() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        exempt(true);
        WebApp app = WebApp.launch();
        JSONObject status = app.call("backgroundStatus").getJSONObject("data");
        assertTrue(status.getBoolean("unrestricted"));
        assertEquals("Xiaomi", status.getString("manufacturer"));
        assertTrue(status.getBoolean("xiaomi"));
        exempt(false);
        assertFalse(app.call("backgroundStatus").getJSONObject("data").getBoolean("unrestricted"));
        // The flag is checked against a fixed list: two further names count and the other two
        // don't. The comparison is made on the strings exactly as given.
        for (String maker : new String[] {"Redmi", "POCO", "samsung", "Google"}) {
            ShadowBuild.setManufacturer(maker);
            // The maker string is the assertion message, so a failure names the manufacturer that
            // was misclassified.
            assertEquals(maker, maker.equals("Redmi") || maker.equals("POCO"),
                    app.call("backgroundStatus").getJSONObject("data").getBoolean("xiaomi"));
        }
    }

    @Test
    public void openBackgroundSettingsOpensTheFirstScreenThatStarts() throws Exception {
        // Both screens resolve, and an app that is not yet exempt must pick the
        // battery-optimisation request.
        installScreens(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        WebApp app = WebApp.launch();
        assertTrue(app.call("openBackgroundSettings").getJSONObject("data").getBoolean("opened"));
        Intent request = started(app);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + PACKAGE, request.getDataString());

        // Exempt on a Xiaomi: the MIUI screen; it missing, the app's details page.
        ShadowBuild.setManufacturer("Xiaomi");
        exempt(true);
        assertTrue(app.call("openBackgroundSettings").getJSONObject("data").getBoolean("opened"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(app).getAction());
        // installScreens adds to the registered screens without clearing earlier ones, so the
        // vendor screen now wins over the app details page.
        installScreens("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY");
        assertTrue(app.call("openBackgroundSettings").getJSONObject("data").getBoolean("opened"));
        Intent miui = started(app);
        assertEquals("com.miui.powerkeeper", miui.getComponent().getPackageName());
        // The vendor screen receives the package through a package_name extra rather than a data
        // URI.
        assertEquals(PACKAGE, miui.getStringExtra("package_name"));
    }

    @Test
    public void backgroundScreensThatCannotStartAreReportedUnopened() throws Exception {
        // Activity checking is on with nothing registered, so every launch fails. Both commands
        // must report opened=false, and no start is recorded.
        installScreens();
        WebApp app = WebApp.launch();
        assertFalse(app.call("openBackgroundSettings").getJSONObject("data").getBoolean("opened"));
        assertFalse(app.call("requestBackground").getJSONObject("data").getBoolean("opened"));
        assertNull(started(app));
    }

    @Test
    public void requestBackgroundAsksOnlyWhileNotExempt() throws Exception {
        installScreens(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        WebApp app = WebApp.launch();
        assertTrue(app.call("requestBackground").getJSONObject("data").getBoolean("opened"));
        assertEquals("package:" + PACKAGE, started(app).getDataString());
        // Once exempt, requestBackground neither opens the request nor falls back to another
        // screen.
        exempt(true);
        assertFalse(app.call("requestBackground").getJSONObject("data").getBoolean("opened"));
        assertNull(started(app));
    }

    private static int decorColor(WebApp app) {
        // The app sets the decor background as a ColorDrawable; any other drawable type would
        // throw ClassCastException here.
        return ((ColorDrawable) app.activity.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void setSystemBarColorsPaintsTheDecorAndSetsIconAppearance() throws Exception {
        WebApp app = WebApp.launch();
        assertEquals(Color.parseColor("#12161C"), decorColor(app));
        Window window = app.activity.getWindow();
        // iconsDark=true maps to light-appearance bars, which in the platform's terms means dark
        // icons, on both the status bar and the navigation bar.
        app.call("setSystemBarColors", new JSONObject().put("status", "#FF0000").put("iconsDark", true));
        app.pump(answer -> false, 0);
        assertEquals(Color.RED, decorColor(app));
        assertFalse(window.isStatusBarContrastEnforced());
        assertFalse(window.isNavigationBarContrastEnforced());
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars());
        // Re-applied on return to the foreground and after a rotation.
        window.getDecorView().setBackgroundColor(Color.BLACK);
        app.controller.pause().resume();
        assertEquals(Color.RED, decorColor(app));
        window.getDecorView().setBackgroundColor(Color.BLACK);
        // A copy of the current configuration is enough to deliver the change, and the colour must
        // be back within 60 ms of main-looper time.
        app.controller.configurationChange(new Configuration(app.activity.getResources().getConfiguration()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(Color.RED, decorColor(app));

        // An unparseable colour is ignored, so the last good colour stays on the decor.
        app.call("setSystemBarColors", new JSONObject().put("status", "not a colour"));
        app.pump(answer -> false, 0);
        assertEquals(Color.RED, decorColor(app));
    }
}
