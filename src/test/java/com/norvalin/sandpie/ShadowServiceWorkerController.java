/*
 * Robolectric shadow whose getInstance returns a new controller on each call, with null worker
 * settings and a client setter that ignores its argument, so the activity can start without a
 * WebView provider.
 */
package com.norvalin.sandpie;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host piece: Robolectric has no WebView provider behind ServiceWorkerController. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            // Callers get null here and must not dereference it.
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
