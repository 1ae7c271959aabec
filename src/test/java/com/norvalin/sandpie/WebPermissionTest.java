package com.norvalin.sandpie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebPermissionTest {
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;

    /** A page's permission request that records the chrome client's answer. */
    private static final class Request extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * Stays "none" if the client neither grants nor denies, which fails every assertion below.
         */
        String answer = "none";

        Request(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        /**
         * Records only that a grant happened, not which resources were granted.
         */
        @Override public void grant(String[] granted) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    private static String answer(WebApp app, String origin, String... resources) {
        Request request = new Request(origin, resources);
        shadowOf(app.webView).getWebChromeClient().onPermissionRequest(request);
        // A zero-time pump runs the main looper once, so an answer the client posts there rather
        // than gives inline is still recorded.
        app.pump(answer -> false, 0);
        return request.answer;
    }

    @Test
    public void onlyAudioFromTheAppOriginGoesOnToTheBridge() {
        // Both Android permissions are granted first, so the denials below come from the origin
        // and resource rules.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        WebApp app = WebApp.launch();
        assertEquals("granted", answer(app, "https://webapp.example", AUDIO));
        assertEquals("granted", answer(app, "https://webapp.example:443", AUDIO));
        // Audio together with video is denied as a whole, as is a request naming no resources.
        assertEquals("denied", answer(app, "https://webapp.example", AUDIO, VIDEO));
        assertEquals("denied", answer(app, "https://webapp.example", VIDEO));
        assertEquals("denied", answer(app, "https://webapp.example"));
        assertEquals("denied", answer(app, "https://studio-host.example", AUDIO));
        assertEquals("denied", answer(app, "http://webapp.example", AUDIO));
        assertEquals("denied", answer(app, "https://user@webapp.example", AUDIO));
        assertEquals("denied", answer(app, "https://webapp.example:8443", AUDIO));
        // An origin string carrying a path with a space is denied too.
        assertEquals("denied", answer(app, "https://webapp.example/ bad", AUDIO));
    }
}
