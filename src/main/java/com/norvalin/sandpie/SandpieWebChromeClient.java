package com.norvalin.sandpie;

import android.webkit.PermissionRequest;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.net.URI;

/**
 * Passes a web permission request on to the bridge only when it comes from the trusted
 * app origin and asks for audio capture alone; every other request is denied.
 */
class SandpieWebChromeClient extends BridgeWebChromeClient {

    SandpieWebChromeClient(Bridge bridge) {
        super(bridge);
    }

    // Only https on the app host, without userinfo and on the default port, is trusted.
    static boolean trustedOrigin(String origin) {
        // A null origin never matches.
        if (origin == null) return false;
        try {
            // A malformed origin throws URISyntaxException and is rejected by the catch below.
            URI u = new URI(origin);
            return "https".equals(u.getScheme())
                    && "webapp.example".equals(u.getHost())
                    && u.getUserInfo() == null
                    && (u.getPort() == -1 || u.getPort() == 443);
        } catch (Exception e) {
            return false;
        }
    }

    // True only for a request asking for microphone and NOTHING else — the sole shape
    // we ever grant. Anything else (audio+video, video, screen, MIDI, none) → deny.
    static boolean audioOnly(String[] resources) {
        // Exactly one resource; an empty or longer array is denied.
        return resources != null && resources.length == 1
                && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0]);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (trustedOrigin(request.getOrigin().toString()) && audioOnly(request.getResources())) {
            // Only matching requests go to the bridge's own permission handling.
            super.onPermissionRequest(request);
        } else {
            request.deny();
        }
    }
}
