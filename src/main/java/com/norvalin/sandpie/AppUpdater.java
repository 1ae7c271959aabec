/*
 * Checks a remote release manifest on one background thread, compares its version code with the
 * installed package, and can download the APK into the cache folder, checking its size, content
 * type and SHA-256 before handing it to the system installer. Callers pass Listener callbacks to
 * check: progress goes to onStatus, and one terminal result (ready, current, available or error)
 * goes to onDone, after which the listener list is cleared. A running flag and a last-check time
 * stored in shared preferences limit checks to one per six hours unless the user starts one.
 * installFromWeb chains a forced check with the install step.
 */
package com.norvalin.sandpie;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class AppUpdater {
  interface Listener {
    void onStatus(JSONObject status);
    void onDone(JSONObject result);
  }

  /**
   * Six hours: 6 * 60 * 60 * 1000 = 21,600,000 ms.
   */
  private static final long CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;
  private static final int MAX_MANIFEST_BYTES = 16 * 1024;
  private static final int MAX_APK_BYTES = 80 * 1024 * 1024;

  private final Context app;
  private final SharedPreferences prefs;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final List<Listener> listeners = new ArrayList<>();
  /**
   * Replayed to listeners when a throttled check returns without touching the network.
   */
  private JSONObject lastStatus;
  /**
   * Written on the worker thread and read later by installFromWeb to re-verify the file before
   * installing.
   */
  private ReleaseManifest release;
  private File pendingApk;
  /**
   * True from the moment a check is scheduled until finish runs; while it is true, further check
   * calls only add their listener.
   */
  private boolean running;

  AppUpdater(Context context) {
    app = context.getApplicationContext();
    prefs = app.getSharedPreferences("sandpie-updater", Context.MODE_PRIVATE);
    lastStatus = new JSONObject();
    putValue(lastStatus, "state", "current");
  }

  /**
   * Returns without notifying anyone when throttled, unlike check, which replays lastStatus to its
   * listeners.
   */
  void checkIfDue() {
    if (running) return;
    if (System.currentTimeMillis() - prefs.getLong("lastCheck", 0) < CHECK_INTERVAL_MS) return;
    check(false, true, null);
  }

  /**
   * userInitiated bypasses the six-hour throttle; automatic decides whether a newer release is
   * downloaded or only reported as available. The listener is added before the running test, so a
   * caller joining a check in progress still gets its onDone.
   */
  synchronized void check(boolean userInitiated, boolean automatic, Listener listener) {
    if (listener != null) listeners.add(listener);
    if (running) return;
    if (!userInitiated && System.currentTimeMillis() - prefs.getLong("lastCheck", 0) < CHECK_INTERVAL_MS) {
      finish(lastStatus);
      return;
    }
    running = true;
    // The time is stored before any network work, so a failed check also starts a new interval.
    prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply();

    worker.execute(() -> {
      try {
        ReleaseManifest found = ReleaseManifest.parse(fetchText(new URL(ReleaseManifest.UPDATE_URL)));
        release = found;
        if (!found.isNewerThan(installedVersion())) {
          // The installed version is current, so any earlier download is no longer offered for
          // install.
          pendingApk = null;
          publish(status("current", found, null));
          return;
        }
        if (!automatic) {
          publish(status("available", found, null));
          return;
        }
        publish(download(found));
      } catch (Exception e) {
        JSONObject failed = new JSONObject();
        putValue(failed, "state", "error");
        putValue(failed, "error", friendlyError(e));
        publish(failed);
      }
    });
  }

  /**
   * Forces a downloading check; on a ready result it either opens the unknown-sources settings or
   * verifies the APK and launches the installer.
   */
  void installFromWeb(Listener listener) {
    check(true, true, new Listener() {
      @Override public void onStatus(JSONObject status) { listener.onStatus(status); }
      @Override public void onDone(JSONObject result) {
        if (!"ready".equals(result.optString("state"))) {
          listener.onDone(result);
          return;
        }
        try {
          // Round-trips through a string so the added keys do not change the object already stored
          // as lastStatus and sent to other listeners.
          JSONObject prepared = new JSONObject(result.toString());
          // canRequestPackageInstalls only exists from Android O; earlier versions go straight to
          // install.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
              && !app.getPackageManager().canRequestPackageInstalls()) {
            Intent permission = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + app.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(permission);
            putValue(prepared, "state", "needs-install-permission");
            putValue(prepared, "permissionOpened", true);
          } else {
            // The cached file is checked again for hash, package name and version code, since it
            // may have changed after download.
            verifyPackage(pendingApk, release);
            Uri apkUri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", pendingApk);
            app.startActivity(createInstallIntent(apkUri));
            putValue(prepared, "state", "install-started");
          }
          listener.onDone(prepared);
        } catch (Exception e) {
          JSONObject failed = new JSONObject();
          putValue(failed, "state", "error");
          putValue(failed, "error", friendlyError(e));
          listener.onDone(failed);
        }
      }
    });
  }

  /**
   * For example, a message of "  timeout " becomes "timeout"; a null or blank message gives the
   * fallback text.
   */
  private static String friendlyError(Exception e) {
    String message = e.getMessage();
    return message != null && !message.trim().isEmpty() ? message.trim() : "Android update failed";
  }

  /**
   * The read grant lets the installer open the FileProvider content URI; NEW_TASK is needed
   * because the intent starts from the application context.
   */
  static Intent createInstallIntent(Uri apkUri) {
    return new Intent(Intent.ACTION_VIEW)
        .setDataAndType(apkUri, ReleaseManifest.APK_MIME)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  private long installedVersion() throws Exception {
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode()
        : info.versionCode;
  }

  private JSONObject status(String state, ReleaseManifest found, File apk) {
    JSONObject status = new JSONObject();
    putValue(status, "state", state);
    putValue(status, "versionCode", found.versionCode);
    putValue(status, "versionName", found.versionName);
    putValue(status, "minimumMicrophoneVersionCode", found.minimumMicrophoneVersionCode);
    putValue(status, "notes", found.notes);
    putValue(status, "url", found.url);
    if ("ready".equals(state)) putValue(status, "downloaded", true);
    return status;
  }

  /**
   * Versioned names keep downloads apart: version code 42 uses sandpie-42.part while streaming and
   * sandpie-42.apk once verified. A complete file whose hash already matches is reused without a
   * request.
   */
  private JSONObject download(ReleaseManifest found) throws Exception {
    File root = new File(app.getCacheDir(), "updates");
    if (!root.exists() && !root.mkdirs()) throw new Exception("Cannot create the update folder");
    File apk = new File(root, "sandpie-" + found.versionCode + ".apk");
    File partial = new File(root, "sandpie-" + found.versionCode + ".part");
    if (apk.isFile() && found.sha256.equals(digest(apk))) {
      pendingApk = apk;
      return status("ready", found, apk);
    }
    if (partial.exists() && !partial.delete()) throw new Exception("Cannot replace the previous download");

    HttpURLConnection connection = connect(new URL(found.url), 0);
    try {
      int size = connection.getContentLength();
      // getContentLength returns -1 when the length is unknown, so responses without a declared
      // length are rejected, as are those over 80 MiB.
      if (size < 1 || size > MAX_APK_BYTES) throw new Exception("Unexpected update size");
      String type = connection.getContentType();
      // startsWith accepts a content type with parameters after the MIME type.
      if (type == null || !type.startsWith(ReleaseManifest.APK_MIME)) {
        throw new Exception("The update download is not an APK");
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = new BufferedInputStream(connection.getInputStream());
           FileOutputStream output = new FileOutputStream(partial)) {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        int read;
        int lastReported = 0;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          if (total > MAX_APK_BYTES) throw new Exception("Update exceeds the download limit");
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          // Computed in long, so total * 100 cannot overflow. With size 50,000,000 and total
          // 5,000,000 this gives 10; a status goes out about every ten points.
          int progress = (int) (total * 100 / size);
          if (progress >= lastReported + 10) {
            lastReported = progress;
            JSONObject status = status("downloading", found, null);
            putValue(status, "progress", progress);
            // emit rather than publish, since downloading is not terminal and must not end the
            // check.
            emit(status);
          }
        }
      }
      // hex yields lowercase digits, so the manifest hash must be lowercase to match.
      if (!found.sha256.equals(hex(digest.digest()))) {
        throw new SecurityException("Update checksum mismatch");
      }
      // The old file is deleted first because renameTo can fail when the target exists.
      if (apk.exists() && !apk.delete()) throw new Exception("Cannot replace the previous update");
      if (!partial.renameTo(apk)) throw new Exception("Cannot finish the update download");
      pendingApk = apk;
      return status("ready", found, apk);
    } catch (Exception e) {
      // Any failure removes the partial file before rethrowing; the finally block still
      // disconnects.
      if (partial.exists()) partial.delete();
      throw e;
    } finally {
      connection.disconnect();
    }
  }

  private void verifyPackage(File apk, ReleaseManifest expected) throws Exception {
    // A null pendingApk, a missing file or a changed hash all fail here before the archive is
    // parsed.
    if (apk == null || !apk.isFile() || !expected.sha256.equals(digest(apk))) {
      throw new SecurityException("The downloaded update is missing or changed");
    }
    PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
    if (archive == null) throw new Exception("The downloaded update is not a readable APK");
    long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? archive.getLongVersionCode()
        : archive.versionCode;
    if (!app.getPackageName().equals(archive.packageName) || versionCode != expected.versionCode) {
      throw new SecurityException("The APK does not match the requested application update");
    }
  }

  private static String fetchText(URL url) throws Exception {
    HttpURLConnection connection = connect(url, 0);
    try (InputStream input = connection.getInputStream();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
        // The size is checked after each write, so a body over 16 KiB fails before it is decoded
        // as UTF-8.
        if (output.size() > MAX_MANIFEST_BYTES) throw new Exception("Update catalog is too large");
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Follows redirects by hand: depth runs from 0, and a call at depth 5 throws, so at most four
   * redirects are followed. Each redirect target goes through ReleaseManifest.requireTrustedUrl
   * before it is opened.
   */
  private static HttpURLConnection connect(URL url, int depth) throws Exception {
    if (depth > 4) throw new Exception("Too many update redirects");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(20000);
    connection.setUseCaches(false);
    // Without identity encoding the platform may decompress transparently, and the content length
    // would then not describe the bytes read and hashed.
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setRequestProperty("Cache-Control", "no-cache");
    int code = connection.getResponseCode();
    if (code >= 300 && code < 400) {
      String location = connection.getHeaderField("Location");
      connection.disconnect();
      // A relative Location is resolved against the current URL; next is null only when the header
      // is absent.
      URL next = location == null ? null : new URL(url, location);
      if (next == null) throw new SecurityException("The update redirected outside SandPie");
      ReleaseManifest.requireTrustedUrl(next);
      return connect(next, depth + 1);
    }
    // Any status other than 200, including other 2xx codes, is treated as a failure.
    if (code != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new Exception("Update service returned HTTP " + code);
    }
    return connection;
  }

  private static String digest(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
      byte[] buffer = new byte[16 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    return hex(digest.digest());
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    // The mask stops negative bytes from sign-extending: byte -1 becomes "ff".
    for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return out.toString();
  }

  /**
   * Turns the checked JSONException into an unchecked exception so status building needs no try
   * blocks.
   */
  private static void putValue(JSONObject object, String key, Object value) {
    try {
      object.put(key, value);
    } catch (JSONException e) {
      throw new IllegalStateException("Cannot build Android update status", e);
    }
  }

  /**
   * Synchronized on the same monitor as check and finish, so the listener list is not changed
   * during iteration.
   */
  private synchronized void emit(JSONObject status) {
    for (Listener listener : listeners) listener.onStatus(status);
  }

  /**
   * Clearing the list means each listener gets exactly one onDone per check it joined.
   */
  private synchronized void finish(JSONObject result) {
    lastStatus = result;
    running = false;
    for (Listener listener : listeners) listener.onDone(result);
    listeners.clear();
  }

  /**
   * States that end a check; downloading is not among them.
   */
  static boolean isTerminalState(String state) {
    return "ready".equals(state) || "current".equals(state)
        || "available".equals(state) || "error".equals(state);
  }

  private void publish(JSONObject status) {
    emit(status);
    if (isTerminalState(status.optString("state"))) {
      finish(status);
    }
  }
}
