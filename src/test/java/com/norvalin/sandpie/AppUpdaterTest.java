/*
 * Drives the web app's update commands through WebApp against a LoopbackServer that serves a
 * release manifest and an APK, then checks the state each command reports. release() publishes a
 * manifest whose versionCode, sha256 and relative url describe the bytes served at APK, and
 * check() wraps the checkForUpdate call and returns its data object. Downloads land in the cache's
 * updates directory, which the tests read back to see what was kept. The last check time lives in
 * shared preferences, so lastCheckedAgo() rewrites it to make the automatic check due or not due
 * before the main looper is idled.
 */
package com.norvalin.sandpie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * Path of the manifest on the routed update host; APK is the file it names through the
     * relative url sandpie-16.apk.
     */
    private static final String MANIFEST = "/mobile/android-release.json";
    private static final String APK = "/mobile/sandpie-16.apk";
    private final Application context = RuntimeEnvironment.getApplication();

    /** The release manifest for the APK served at APK. */
    private static void release(LoopbackServer server, long versionCode, byte[] apk, String sha256) throws Exception {
        // The url is relative, and the first test expects the updater to resolve it against the
        // manifest's path to a url ending in /mobile/sandpie-16.apk, so APK must stay in
        // MANIFEST's directory. versionName is derived, for example 16 gives 1.16.
        String manifest = new JSONObject().put("versionCode", versionCode).put("versionName", "1." + versionCode)
                .put("url", "sandpie-16.apk").put("sha256", sha256).put("notes", "Faster replies").toString();
        // Calling release again replaces both map entries, so a test can publish a newer version
        // mid-test. The APK path stays the same whatever versionCode says.
        server.serve(MANIFEST, "application/json", manifest.getBytes())
                .serve(APK, ReleaseManifest.APK_MIME, apk);
    }

    /** A tiny real APK of this package, made by aapt. */
    private static byte[] realApk(long versionCode) throws Exception {
        // The APK is built in a fresh temporary directory from a one-line manifest, so package and
        // versionCode are the only things an install check can compare. The aapt binary and the
        // framework-res.apk path must exist on the machine running the tests.
        Path dir = Files.createTempDirectory("apk");
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.norvalin.sandpie\" android:versionCode=\"" + versionCode + "\" android:versionName=\"x\" />");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", dir.resolve("app.apk").toString())
                .inheritIO().start();
        // A non-zero aapt exit fails here rather than later, when reading a missing app.apk would
        // throw.
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(dir.resolve("app.apk"));
    }

    private static JSONObject check(WebApp app, boolean force, boolean download) throws Exception {
        // force and download are passed straight through: force=false lets a recent answer be
        // reused without a request, and download=false reports availability without writing a
        // file.
        return app.call("checkForUpdate", new JSONObject().put("force", force).put("download", download)).getJSONObject("data");
    }

    /**
     * The updater's download directory; the FileProvider URI in the install test uses the same
     * updates segment.
     */
    private File updates() {
        return new File(context.getCacheDir(), "updates");
    }

    @Test
    public void checkForUpdateComparesDownloadsAndVerifies() throws Exception {
        // Version 15 is published first, and MainActivityTest shows the installed versionCode is
        // also 15, so equal versions must report current.
        try (LoopbackServer server = new LoopbackServer()) {
            byte[] apk = new byte[40_000];
            Arrays.fill(apk, (byte) 7);
            release(server, 15, apk, LoopbackServer.sha256(apk));
            WebApp app = WebApp.launch();
            String statuses = app.listen("updateStatus");
            assertEquals("current", check(app, false, true).getString("state"));
            // Snapshot of the request count: the second, unforced check must answer current
            // without any new request.
            int requests = server.requests.get();
            assertEquals("current", check(app, false, true).getString("state"));
            assertEquals(requests, server.requests.get());

            // Publishing 16 only changes what the server returns; force=true makes the updater
            // fetch again, and download=false must leave no file behind.
            release(server, 16, apk, LoopbackServer.sha256(apk));
            JSONObject available = check(app, true, false);
            assertEquals("available", available.getString("state"));
            assertEquals("https://webapp.example/mobile/sandpie-16.apk", available.getString("url"));
            assertFalse(new File(updates(), "sandpie-16.apk").exists());

            JSONObject ready = check(app, true, true);
            assertEquals("ready", ready.getString("state"));
            assertTrue(ready.getBoolean("downloaded"));
            // The progress is read from an updateStatus event recorded since listen() was called,
            // and it must be a percentage in 1..100.
            int progress = app.awaitEvent(statuses, s -> "downloading".equals(s.optString("state"))).getInt("progress");
            assertTrue(progress > 0 && progress <= 100);
            // The kept file must match the served bytes exactly, showing that the download
            // completed and was not cut short.
            assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(updates(), "sandpie-16.apk").toPath())));
        }
    }

    @Test
    public void aChecksumMismatchIsAnErrorAndLeavesNoApk() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The served bytes {1,2,3} do not hash to the published digest of {3,2,1}, so a
            // completed download must be rejected.
            release(server, 16, new byte[] {1, 2, 3}, LoopbackServer.sha256(new byte[] {3, 2, 1}));
            JSONObject result = check(WebApp.launch(), true, true);
            assertEquals("error", result.getString("state"));
            assertEquals("Update checksum mismatch", result.getString("error"));
            // The updates directory must exist but be empty, because the mismatched file is
            // removed. list() on a missing directory would give null and fail this line.
            assertEquals(0, updates().list().length);
        }
    }

    /** Answers one request with the status line and headers given, then tells whether the app closed the connection. */
    private static CompletableFuture<Boolean> answerOnce(ServerSocket server, String response) {
        // supplyAsync runs on the common pool, so the accept can wait while the app's check runs
        // on the test thread.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket client = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                // Drains the request headers up to the blank line before answering.
                while (!request.readLine().isEmpty()) { }
                // The response carries a complete 4-byte body, so the app has nothing left to wait
                // for and the connection stays open only if the app keeps it.
                client.getOutputStream().write(("HTTP/1.1 " + response + "\r\nContent-Length: 4\r\n\r\nbusy").getBytes(StandardCharsets.ISO_8859_1));
                client.setSoTimeout(5000);
                // read() returns -1 only once the app closes its end. If the app keeps the socket,
                // the 5 s timeout throws an IOException and the future yields false.
                return request.read() == -1;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void anErrorStatusOrAnUntrustedRedirectReleasesTheConnection() throws Exception {
        try (LoopbackServer routes = new LoopbackServer();
             ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Overrides the port that the LoopbackServer constructor just set, so https requests
            // for the routed hosts reach the raw socket instead. routes still installs the handler
            // and is closed at the end.
            routes.routeTo(server.getLocalPort());
            // A check marked as just done keeps the automatic post-load check from taking one of
            // the accepted connections.
            lastCheckedAgo(Duration.ZERO);
            WebApp app = WebApp.launch();
            // A server error and a redirect to a host outside the routed set must both end in
            // error and leave no open connection. Each pass waits on a fresh accept.
            for (String response : new String[] {"503 Service Unavailable", "302 Found\r\nLocation: https://elsewhere.example/"}) {
                CompletableFuture<Boolean> closed = answerOnce(server, response);
                assertEquals("error", check(app, true, true).getString("state"));
                // The response text is the failure message, so a failure names the case that kept
                // the socket open.
                assertTrue(response, closed.get(10, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    public void installUpdateOpensUnknownSourcesSettingsWithoutThePermission() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The settings screen comes before any APK is read, so plain bytes do.
            release(server, 16, new byte[] {1}, LoopbackServer.sha256(new byte[] {1}));
            // Without install permission the updater must send the user to this package's
            // unknown-sources screen and report needs-install-permission instead of installing.
            shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
            JSONObject result = WebApp.launch().call("installUpdate").getJSONObject("data");
            assertEquals("needs-install-permission", result.getString("state"));
            Intent settings = shadowOf(context).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:com.norvalin.sandpie", settings.getDataString());
        }
    }

    @Test
    public void installUpdateVerifiesTheApkAndHandsItToTheInstaller() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // A real APK is needed here because the install path reads the package and versionCode
            // out of the file.
            byte[] apk = realApk(16);
            release(server, 16, apk, LoopbackServer.sha256(apk));
            shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
            WebApp app = WebApp.launch();
            // No checkForUpdate runs in this test, so installUpdate must fetch and check the
            // release on its own.
            assertEquals("install-started", app.call("installUpdate").getJSONObject("data").getString("state"));
            Intent install = shadowOf(context).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The file is offered through the app's FileProvider under the updates path with read
            // permission granted, because the installer cannot read the app's cache directory.
            assertEquals("content://com.norvalin.sandpie.fileprovider/updates/sandpie-16.apk", install.getDataString());
            assertEquals(ReleaseManifest.APK_MIME, install.getType());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

            // The manifest now says 18 and the hash matches, but the APK inside has versionCode
            // 17, so only reading the APK can catch the mismatch. The url still names
            // sandpie-16.apk.
            byte[] other = realApk(17);
            release(server, 18, other, LoopbackServer.sha256(other));
            JSONObject mismatch = app.call("installUpdate").getJSONObject("data");
            assertEquals("error", mismatch.getString("state"));
            assertEquals("The APK does not match the requested application update", mismatch.getString("error"));
        }
    }

    /** The updater keeps its last check in wall-clock time; the test moves it back instead. */
    private void lastCheckedAgo(Duration ago) {
        // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the value is in place before
        // the activity reads it.
        context.getSharedPreferences("sandpie-updater", 0).edit()
                .putLong("lastCheck", System.currentTimeMillis() - ago.toMillis()).commit();
    }

    @Test
    public void theAutomaticCheckRunsAfterLoadAndOnResumeOnceSixHoursHavePassed() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // Version 15 equals the installed one, so each automatic check only counts as a
            // request and downloads nothing.
            release(server, 15, new byte[] {1}, LoopbackServer.sha256(new byte[] {1}));
            // A fresh lastCheck at launch keeps the check off. Moving it seven hours back
            // afterwards makes it due when the post-load timer fires.
            lastCheckedAgo(Duration.ZERO);
            WebApp app = WebApp.launch();
            lastCheckedAgo(Duration.ofHours(7));
            // Nothing has been requested after 2 s of looper time, and one request has arrived
            // after 3 s, so the delay after load lies between 2 and 3 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            app.pump(answer -> false, 200);
            assertEquals(0, server.requests.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            app.waitFor(() -> server.requests.get() > 0);
            assertEquals(1, server.requests.get());

            // A resume right after a check must not start another one, because the last check was
            // moments ago.
            app.controller.pause().resume();
            app.pump(answer -> false, 200);
            assertEquals(1, server.requests.get());

            // Six hours plus one second is just past the threshold, so this resume must trigger
            // the second request.
            lastCheckedAgo(Duration.ofHours(6).plusSeconds(1));
            app.controller.pause().resume();
            app.waitFor(() -> server.requests.get() > 1);
            assertEquals(2, server.requests.get());
        }
    }
}
