/*
 * Parses the release catalog JSON into a read-only description of one Android build, rejecting any
 * field that fails validation with an exception. parse checks the raw text and hands a JSONObject
 * to the constructor, which validates the version, download location, checksum, notes and
 * microphone threshold in turn. isNewerThan then compares the parsed versionCode with the
 * installed one.
 */
package com.norvalin.sandpie;

import java.net.URI;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

class ReleaseManifest {
    static final String UPDATE_URL = "https://webapp.example/mobile/android-release.json";
    static final String APK_MIME = "application/vnd.android.package-archive";

    final long versionCode;
    final long minimumMicrophoneVersionCode;
    final String versionName;
    final String url;
    final String sha256;
    final String notes;

    /**
     * Missing required keys throw from getLong or getString, so every instance that is created has
     * all fields set and checked.
     */
    private ReleaseManifest(JSONObject value) throws Exception {
        versionCode = value.getLong("versionCode");
        versionName = value.getString("versionName").trim();
        if (versionCode < 1 || versionName.isEmpty() || versionName.length() > 60) {
            throw new IllegalArgumentException("The update has invalid version information");
        }
        // A relative url, for example app.apk, is resolved against the catalog's own directory
        // before the origin check.
        URL download = new URL(new URL(UPDATE_URL), value.getString("url"));
        requireTrustedUrl(download);
        url = download.toString();
        sha256 = value.getString("sha256").trim().toLowerCase(Locale.ROOT);
        // The checksum is trimmed and lowercased first, so exactly 64 hex digits in either case
        // are accepted.
        if (!sha256.matches("[0-9a-f]{64}")) {
            throw new SecurityException("The update is missing a valid SHA-256 checksum");
        }
        notes = value.optString("notes", "").trim();
        if (notes.length() > 500) throw new IllegalArgumentException("Update notes are too long");
        minimumMicrophoneVersionCode = value.optLong("minimumMicrophoneVersionCode", 0);
        // The microphone threshold must lie between 0 and versionCode; 0 is used when the key is
        // absent.
        if (minimumMicrophoneVersionCode < 0 || minimumMicrophoneVersionCode > versionCode) {
            throw new IllegalArgumentException("The update has an invalid microphone requirement");
        }
    }

    /**
     * Port 443 is accepted and so is the default (-1); any user info, fragment, other host or
     * other scheme is rejected.
     */
    static void requireTrustedUrl(URL value) throws Exception {
        URI uri = value.toURI();
        if (!"https".equals(uri.getScheme())
            || !"webapp.example".equals(uri.getHost())
            || uri.getUserInfo() != null
            || uri.getFragment() != null
            || (uri.getPort() != -1 && uri.getPort() != 443)) {
            throw new SecurityException("The update download must use a SandPie HTTPS origin");
        }
    }

    boolean isNewerThan(long installedVersionCode) {
        return versionCode > installedVersionCode;
    }

    static ReleaseManifest parse(String json) throws Exception {
        // The response is capped at 16384 characters before any JSON parsing is done.
        if (json == null || json.isEmpty() || json.length() > 16384) {
            throw new IllegalArgumentException("The update catalog response is invalid");
        }
        return new ReleaseManifest(new JSONObject(json));
    }
}
