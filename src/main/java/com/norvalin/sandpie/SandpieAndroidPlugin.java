/*
 * Connects a Capacitor web app to native Android features: a keep-alive service while work is
 * busy, battery-optimization status and settings screens, an app updater, system bar coloring and
 * a local wake-word listener. load() builds the updater and the wake-word controller and seeds the
 * bar colors. Web calls then set plugin fields (bar colors, the wake-word enabled and web-paused
 * flags), and the lifecycle hooks re-apply them on resume, configuration change and pause. Native
 * events go back to the web side through notifyListeners as statusAction, updateStatus, wakeWord
 * and wakeWordState. Notification and microphone prompts run through Capacitor permission
 * callbacks before the guarded work continues.
 */
package com.norvalin.sandpie;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor plugin for sandpie: app updates, background keep-alive and reliability
 * settings, system bar colors, and the local "OK SandPie" wake word.
 */
@CapacitorPlugin(
        name = "SandpieAndroid",
        permissions = {
                @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}),
                @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})
        })
public class SandpieAndroidPlugin extends Plugin {

    // Set in load() so the static emitStatusAction can reach the live plugin; while it is null,
    // emitStatusAction drops the event.
    private static SandpieAndroidPlugin instance;

    // Null until load() runs, which is why handleOnResume checks it before use.
    private AppUpdater updater;
    // Bar colors; the baseline comes from the bridge's configured background color in load().
    private Integer barStatus = null;
    // Null means no usable color. applySystemBars does nothing while barStatus is null, and
    // setSystemBarColors copies the status color here when nav is missing.
    private Integer barNav = null;
    // Passed to the insets controller as the light-bar appearance, so true asks for dark icons on
    // both bars.
    private boolean barIconsDark = false;

    private WakeWordController wakeWord;
    // Set by startWakeWord and cleared by disableWakeWord or a refused microphone permission;
    // handleOnResume reads it to decide whether to restart listening.
    private boolean wakeWordEnabled;
    // Set when the web side pauses or a wake is detected, so a resume does not restart the
    // listener until startWakeWord clears it.
    private boolean wakeWordWebPaused;

    @Override
    public void load() {
        instance = this;
        updater = new AppUpdater(getContext());

        // Controller callbacks become web events; wakeStatus wraps each state, progress and detail
        // with the current flags and model readiness.
        wakeWord = new WakeWordController(getContext(), new WakeWordController.Listener() {
            @Override
            public void onState(String state, int progress, String detail) {
                notifyListeners("wakeWordState", wakeStatus(state, progress, detail));
            }

            @Override
            public void onWake() {
                // After a hit the listener counts as paused, so handleOnResume will not restart
                // it; the web app must call startWakeWord again.
                wakeWordWebPaused = true;
                JSObject detected = new JSObject();
                detected.put("phrase", "OK SandPie");
                notifyListeners("wakeWord", detected);
            }
        });

        // Queued on the WebView's handler with a 2.5 s delay, so the update check runs after
        // load() has returned rather than during plugin setup.
        getBridge().getWebView().postDelayed(updater::checkIfDue, 2500);

        try {
            // Both bars start from the configured background color. An empty or invalid value
            // leaves them null through parseColor, and any exception from the config lookup is
            // swallowed so load() continues.
            barStatus = barNav = parseColor(getBridge().getConfig().getBackgroundColor());
        } catch (Exception ignored) {}
        if (getActivity() != null) {
            // Queued on the decor view, so the colors are applied after the current message
            // finishes instead of inside load().
            getActivity().getWindow().getDecorView().post(this::applySystemBars);
        }
    }

    /** Forwards a notification action to the web app as a "statusAction" event. */
    static void emitStatusAction(String action) {
        // Read once into a local so the null check and the notify call use the same reference.
        SandpieAndroidPlugin p = instance;
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("action", action);
        p.notifyListeners("statusAction", data);
    }

    // ================= background keep-alive =================

    @PluginMethod
    public void updateStatus(PluginCall call) {
        // A missing convs becomes an empty array and a missing compactPct becomes 0.
        KeepAliveService.update(call.getArray("convs", new JSArray()),
                call.getInt("compactPct", 0));
        call.resolve();
    }

    @PluginMethod
    public void setBusy(PluginCall call) {
        // Boolean.TRUE.equals turns a null result into false.
        boolean busy = Boolean.TRUE.equals(call.getBoolean("busy", false));
        // Only the WebView flag is changed on the UI thread; the service is started or stopped on
        // the calling thread below.
        getActivity().runOnUiThread(() -> BusyWebView.setBusy(busy));
        if (!busy) {
            KeepAliveService.stop(getContext());
            call.resolve();
            return;
        }
        // On API 33+ ask for the notification permission while it is still undetermined,
        // then start the service either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") == PermissionState.PROMPT) {
            // Capacitor keeps the call and hands it to afterNotifPermission once the user answers.
            requestPermissionForAlias("notifications", call, "afterNotifPermission");
            return;
        }
        startBusy(call);
    }

    @PermissionCallback
    private void afterNotifPermission(PluginCall call) {
        startBusy(call); // proceed whether granted or denied
    }

    private void startBusy(PluginCall call) {
        try {
            // A missing label becomes an empty string; any exception from starting the service
            // rejects the call with code EFGS instead of escaping.
            KeepAliveService.start(getContext(), call.getString("label", ""));
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not keep sandpie running: " + e.getMessage(), "EFGS", e);
        }
    }

    // ================= background reliability =================

    /** {unrestricted, manufacturer, xiaomi} */
    @PluginMethod
    public void backgroundStatus(PluginCall call) {
        JSObject res = new JSObject();
        // True when the system already exempts this package from battery optimizations.
        res.put("unrestricted", isIgnoringBatteryOptimizations());
        res.put("manufacturer", Build.MANUFACTURER);
        res.put("xiaomi", isXiaomi());
        call.resolve(res);
    }

    /** Opens the first screen that starts: the MIUI hidden-apps settings (Xiaomi, already
     *  exempt), the battery-optimization exemption request, or the app details page. */
    @PluginMethod
    public void openBackgroundSettings(PluginCall call) {
        String pkg = getContext().getPackageName();
        boolean opened = false;
        // The vendor hidden-apps screen is tried only once the exemption is already granted;
        // otherwise the exemption request comes first.
        if (isXiaomi() && isIgnoringBatteryOptimizations()) {
            opened = tryStart(new Intent("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY")
                    .setClassName("com.miui.powerkeeper",
                            "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                    .putExtra("package_name", pkg)
                    .putExtra("package_label", "sandpie")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // Runs when no earlier screen opened, but only while the app is still not exempt, since
        // the request screen would have nothing to ask otherwise.
        if (!opened && !isIgnoringBatteryOptimizations()) opened = tryStart(
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Last resort, tried whenever nothing has opened so far.
        if (!opened) opened = tryStart(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        JSObject res = new JSObject();
        res.put("opened", opened);
        // opened reports whether an activity started, not whether the user changed any setting.
        call.resolve(res);
    }

    /** Requests the battery-optimization exemption unless it is already granted. */
    @PluginMethod
    public void requestBackground(PluginCall call) {
        boolean opened = false;
        // When the exemption is already granted nothing is launched and opened stays false.
        if (!isIgnoringBatteryOptimizations()) {
            opened = tryStart(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getContext().getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        JSObject res = new JSObject();
        res.put("opened", opened);
        call.resolve(res);
    }

    private boolean isIgnoringBatteryOptimizations() {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }

    private static boolean isXiaomi() {
        // A null manufacturer becomes empty, and Locale.ROOT keeps lowercasing the same in every
        // device language; for example, "Redmi" becomes "redmi" and matches.
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco");
    }

    private boolean tryStart(Intent i) {
        try {
            // Started from the plugin context rather than an activity, which is why each intent
            // carries FLAG_ACTIVITY_NEW_TASK.
            getContext().startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ================= updater =================

    private static JSObject toJSObject(JSONObject object) {
        try {
            // A JSONException is rethrown unchecked and surfaces inside the listener callback that
            // called this.
            return JSObject.fromJSONObject(object);
        } catch (JSONException error) {
            throw new IllegalStateException("Cannot serialize update status", error);
        }
    }

    private static JSArray stringArray(String[] values) {
        try {
            return new JSArray(values);
        } catch (JSONException error) {
            throw new IllegalStateException("Cannot serialize capabilities", error);
        }
    }

    // A fresh listener is made for each call. Progress goes to all web listeners as updateStatus
    // events, and the final result resolves this call.
    private AppUpdater.Listener updateListener(PluginCall call) {
        return new AppUpdater.Listener() {
            @Override
            public void onStatus(JSONObject state) {
                notifyListeners("updateStatus", toJSObject(state));
            }

            @Override
            public void onDone(JSONObject result) {
                call.resolve(toJSObject(result));
            }
        };
    }

    @PluginMethod
    public void checkForUpdate(PluginCall call) {
        // force defaults to false and download to true when the web app leaves them out.
        boolean force = Boolean.TRUE.equals(call.getBoolean("force", false));
        boolean download = Boolean.TRUE.equals(call.getBoolean("download", true));
        updater.check(force, download, updateListener(call));
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        // Resolves only when the updater reports done through the listener.
        updater.installFromWeb(updateListener(call));
    }

    // ================= system bars + edge-to-edge =================

    @PluginMethod
    public void setSystemBarColors(PluginCall call) {
        // An empty or invalid status yields null, and applySystemBars then does nothing. For
        // example, status "#112233" with no nav sets both fields to that color.
        barStatus = parseColor(call.getString("status", ""));
        barNav = parseColor(call.getString("nav", ""));
        if (barNav == null) barNav = barStatus;
        barIconsDark = Boolean.TRUE.equals(call.getBoolean("iconsDark", false));
        applySystemBars();
        call.resolve();
    }

    /**
     * Paints the status color behind the window, makes both bars transparent without
     * contrast scrims and sets the bar icon appearance.
     */
    private void applySystemBars() {
        Activity act = getActivity();
        // Without an activity or a status color there is nothing to paint.
        if (act == null || barStatus == null) return;
        act.runOnUiThread(() -> {
            try {
                Window w = act.getWindow();
                // The decor view color shows through both transparent bars, so the status color
                // also sits behind the navigation bar.
                w.getDecorView().setBackgroundColor(barStatus);
                // Before API 35 the bar colors are set explicitly; make them transparent so the
                // decor view color shows through.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    w.setStatusBarColor(Color.TRANSPARENT);
                    w.setNavigationBarColor(Color.TRANSPARENT);
                }
                // API 29+: turn off the system's contrast scrim on both bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    w.setNavigationBarContrastEnforced(false);
                    w.setStatusBarContrastEnforced(false);
                }
                // Same icon appearance on both bars.
                WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
                c.setAppearanceLightStatusBars(barIconsDark);
                c.setAppearanceLightNavigationBars(barIconsDark);
            } catch (Exception ignored) {}
        });
    }

    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        super.handleOnConfigurationChanged(newConfig);
        // Re-apply shortly after the configuration change has been laid out.
        Activity act = getActivity();
        // The 60 ms delay lets the new configuration be laid out before the colors are applied
        // again.
        if (act != null) act.getWindow().getDecorView().postDelayed(this::applySystemBars, 60);
    }

    @Override
    protected void handleOnResume() {
        // Each return to the foreground asks the updater whether a check is due.
        if (updater != null) updater.checkIfDue();
        super.handleOnResume();
        applySystemBars();   // re-assert the system bars on return to the foreground
        // Listening restarts only while enabled and not paused by the web side or by a detected
        // wake.
        if (wakeWord != null && wakeWordEnabled && !wakeWordWebPaused) wakeWord.start();
    }

    @Override
    protected void handleOnPause() {
        // Listening always pauses in the background, whatever the flags say; handleOnResume
        // decides whether to restart it.
        if (wakeWord != null) wakeWord.pause();
        super.handleOnPause();
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the controller when the host is destroyed.
        if (wakeWord != null) wakeWord.destroy();
        super.handleOnDestroy();
    }

    // ================= local wake word =================

    @PluginMethod
    public void startWakeWord(PluginCall call) {
        // Both flags are set before the permission check, so a refusal has to clear
        // wakeWordEnabled again.
        wakeWordEnabled = true;
        wakeWordWebPaused = false;
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "afterWakeWordPermission");
            return;
        }
        beginWakeWord(call);
    }

    @PermissionCallback
    private void afterWakeWordPermission(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            wakeWordEnabled = false;
            String error = "Microphone permission is required for “OK SandPie”";
            // The error goes both to event listeners and to the rejected call.
            emitWakeState("error", error);
            call.reject(error, "E_MIC_PERMISSION");
            return;
        }
        beginWakeWord(call);
    }

    private void beginWakeWord(PluginCall call) {
        // Checks again as a guard; this path rejects without sending a wakeWordState event.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            wakeWordEnabled = false;
            call.reject("Microphone permission is required for “OK SandPie”", "E_MIC_PERMISSION");
            return;
        }
        // startWakeWord has just cleared the paused flag, so this normally starts listening; the
        // reply reports "starting" with progress -1.
        if (!wakeWordWebPaused) wakeWord.start();
        call.resolve(wakeStatus("starting", -1, ""));
    }

    @PluginMethod
    public void pauseWakeWord(PluginCall call) {
        wakeWordWebPaused = true;
        // The call resolves only when the controller runs the completion callback.
        wakeWord.pause(() -> call.resolve(wakeStatus("paused", -1, "")));
    }

    @PluginMethod
    public void disableWakeWord(PluginCall call) {
        wakeWordEnabled = false;
        wakeWordWebPaused = false;
        // Both flags are cleared at once, so a later resume will not restart listening until
        // startWakeWord runs.
        wakeWord.disable(() -> call.resolve(wakeStatus("idle", -1, "")));
    }

    @PluginMethod
    public void wakeWordStatus(PluginCall call) {
        // The state is always reported as "idle" with progress -1, while enabled, paused and
        // modelReady still reflect the current fields.
        call.resolve(wakeStatus("idle", -1, ""));
    }

    private JSObject wakeStatus(String state, int progress, String detail) {
        JSObject status = new JSObject();
        status.put("available", true);
        status.put("enabled", wakeWordEnabled);
        status.put("paused", wakeWordWebPaused);
        status.put("modelReady", wakeWord != null && wakeWord.isModelReady());
        status.put("state", state);
        status.put("progress", progress);
        // A null detail is sent as an empty string.
        status.put("detail", detail == null ? "" : detail);
        return status;
    }

    private void emitWakeState(String state, String detail) {
        notifyListeners("wakeWordState", wakeStatus(state, -1, detail));
    }

    private static Integer parseColor(String value) {
        if (value == null || value.isEmpty()) return null;
        // Any input Color.parseColor rejects returns null instead of throwing; for example,
        // "#ff0000" gives 0xFFFF0000.
        try { return Color.parseColor(value); } catch (Exception e) { return null; }
    }

    @PluginMethod
    public void info(PluginCall call) {
        JSObject res = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            res.put("version", pi.versionName);
            // getLongVersionCode needs API 28; older devices fall back to the int versionCode.
            res.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception e) {
            // If the package lookup fails, the reply still carries an empty version and 0 so the
            // web app always gets both keys.
            res.put("version", "");
            res.put("versionCode", 0L);
        }
        // Feature advertisement for the web client.
        res.put("infoVersion", 3);
        // The capability list is fixed and does not depend on granted permissions or model
        // readiness.
        res.put("capabilities", stringArray(new String[] { "microphone", "updater", "wake-word" }));
        res.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(res);
    }
}
