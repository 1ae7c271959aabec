/*
 * Tests ReleaseManifest.parse on manifest JSON: a valid manifest has its relative url resolved
 * under the update location, a field out of range throws IllegalArgumentException, and a bad
 * digest or untrusted url throws SecurityException. valid() builds a fresh, passing manifest on
 * each call, so each case changes one field against a known-good base.
 */
package com.norvalin.sandpie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;

public class ReleaseManifestTest {
    /**
     * 64 lowercase hex characters ("ab" 32 times), the length of a SHA-256 digest in hex.
     */
    private static final String SHA = "ab".repeat(32);

    private static JSONObject valid() throws Exception {
        return new JSONObject().put("versionCode", 16).put("versionName", "1.6")
                .put("url", "sandpie-16.apk").put("sha256", SHA);
    }

    private static void rejected(Class<? extends Exception> type, JSONObject manifest) {
        // The manifest text is the assertion message, so a failure names the manifest that was let
        // through.
        assertThrows(manifest.toString(), type, () -> ReleaseManifest.parse(manifest.toString()));
    }

    @Test
    public void aValidManifestResolvesItsUrlAgainstTheUpdateUrl() throws Exception {
        // An uppercase digest comes back equal to the lowercase SHA, so parse lowers its case.
        ReleaseManifest manifest = ReleaseManifest.parse(valid().put("sha256", SHA.toUpperCase()).toString());
        assertEquals("https://webapp.example/mobile/sandpie-16.apk", manifest.url);
        assertEquals(SHA, manifest.sha256);
        assertEquals("https://webapp.example:443/a.apk?x=1", ReleaseManifest.parse(
                valid().put("url", "https://webapp.example:443/a.apk?x=1").toString()).url);
    }

    @Test
    public void invalidFieldsAreRejected() throws Exception {
        rejected(IllegalArgumentException.class, valid().put("versionCode", 0));
        rejected(IllegalArgumentException.class, valid().put("versionName", " "));
        rejected(IllegalArgumentException.class, valid().put("versionName", "1".repeat(61)));
        // A digest of 63 characters, or one with non-hex "zz", is a security fault, unlike the
        // other field faults.
        rejected(SecurityException.class, valid().put("sha256", SHA.substring(1)));
        rejected(SecurityException.class, valid().put("sha256", "zz" + SHA.substring(2)));
        rejected(IllegalArgumentException.class, valid().put("notes", "n".repeat(501)));
        rejected(IllegalArgumentException.class, valid().put("minimumMicrophoneVersionCode", -1));
        // 17 is one above this manifest's versionCode of 16.
        rejected(IllegalArgumentException.class, valid().put("minimumMicrophoneVersionCode", 17));
        // Text of 16385 characters, one past 16384, is refused as an argument error.
        assertThrows(IllegalArgumentException.class, () -> ReleaseManifest.parse(" ".repeat(16385)));
    }

    @Test
    public void onlyTheAppOriginOverHttpsIsTrusted() throws Exception {
        // Each url breaks the trusted origin in one way: host, scheme, user info, fragment or
        // port.
        for (String url : new String[] {"https://other.example/a.apk", "http://webapp.example/a.apk",
                "https://user@webapp.example/a.apk", "https://webapp.example/a.apk#x", "https://webapp.example:8443/a.apk"}) {
            rejected(SecurityException.class, valid().put("url", url));
        }
    }
}
