/*
 * Test harness that plays the web page against MainActivity. post sends Capacitor-shaped messages
 * to the androidBridge JavaScript interface. pump idles the main looper and parses every evaluated
 * script starting with window.Capacitor.fromNative( into answers, an append-only log. call,
 * answer, events, awaitEvent and waitFor all build on pump; the seen index keeps parsing
 * incremental across calls. Everything runs on the test thread that owns Robolectric's main
 * looper.
 */
package com.norvalin.sandpie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity as Android does and plays the web app: it posts plugin calls to
 * Capacitor's androidBridge and reads every window.Capacitor.fromNative(...) answer.
 */
final class WebApp {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    /** Every answer the bridge sent to the page, in order. */
    final List<JSONObject> answers = new ArrayList<>();
    /**
     * Numbers callback ids c1, c2, and so on, unique within one WebApp.
     */
    private int nextId;
    /**
     * How many recorded scripts have been parsed already, so each script enters answers once.
     */
    private int seen;

    private WebApp() {
        // Host piece: Robolectric has no WebView package of its own.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0.7339.51";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup drives create, start, resume and visible in order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // A zero-time pump still runs its loop body once, collecting answers sent during startup.
        pump(answer -> false, 0);
    }

    static WebApp launch() {
        return new WebApp();
    }

    /** Posts a plugin call as the web app's bridge does; returns its callback id. */
    String post(String method, JSONObject options) throws Exception {
        String id = "c" + (++nextId);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "SandpieAndroid").put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** Calls a plugin method and waits for its answer ({success, data} or {success, error}). */
    JSONObject call(String method, JSONObject options) throws Exception {
        return answer(post(method, options));
    }

    JSONObject call(String method) throws Exception {
        return call(method, new JSONObject());
    }

    JSONObject answer(String callbackId) {
        // pump's checked index starts at 0, so an answer that arrived before this call is still
        // found; with none within 10 s, awaited fails the test.
        return awaited(pump(answer -> callbackId.equals(answer.optString("callbackId")), 10000));
    }

    /** Registers a listener for a plugin event; its answers carry the returned id. */
    String listen(String event) throws Exception {
        return post("addListener", new JSONObject().put("eventName", event));
    }

    /** The data of each answer sent to a listener so far. */
    List<JSONObject> events(String listenerId) {
        // A single zero-time pump picks up answers already sent, without waiting for more.
        pump(answer -> false, 0);
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject answer : answers) {
            if (listenerId.equals(answer.optString("callbackId"))) data.add(answer.optJSONObject("data"));
        }
        return data;
    }

    /** Waits for an event whose data matches. */
    JSONObject awaitEvent(String listenerId, Predicate<JSONObject> match) {
        return awaited(pump(a -> listenerId.equals(a.optString("callbackId"))
                && match.test(a.optJSONObject("data")), 10000)).optJSONObject("data");
    }

    /** Runs the main looper until a condition outside the page holds, for 10 s at most. */
    void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) pump(answer -> false, 5);
        assertTrue("not reached within 10 s", done.getAsBoolean());
    }

    private JSONObject awaited(JSONObject answer) {
        assertTrue("no matching answer within 10 s: " + answers, answer != null);
        return answer;
    }

    /**
     * Runs the main looper and collects the page's answers until one matches or the time is up;
     * background threads get real time meanwhile.
     */
    JSONObject pump(Predicate<JSONObject> match, long millis) {
        // The WebView's shadow is taken to be RecordingWebView, whose scripts list is read in
        // order.
        RecordingWebView web = Shadow.extract(webView);
        long deadline = System.currentTimeMillis() + millis;
        int checked = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (; seen < web.scripts.size(); seen++) {
                String script = web.scripts.get(seen);
                if (!script.startsWith("window.Capacitor.fromNative(")) continue;
                try {
                    // 28 is the length of "window.Capacitor.fromNative(", and the last character,
                    // the closing parenthesis, is dropped, leaving just the JSON argument.
                    answers.add(new JSONObject(script.substring(28, script.length() - 1)));
                } catch (JSONException e) {
                    // A fromNative payload that is not JSON fails the test, with the script as the
                    // message.
                    throw new AssertionError(script, e);
                }
            }
            for (; checked < answers.size(); checked++) {
                if (match.test(answers.get(checked))) return answers.get(checked);
            }
            // The sleep gives background threads real time; the do-while means even a zero
            // deadline runs one pass.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        } while (System.currentTimeMillis() < deadline);
        return null;
    }
}
