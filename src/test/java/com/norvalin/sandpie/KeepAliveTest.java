/*
 * Tests how setBusy and updateStatus drive KeepAliveService, its foreground notification and
 * BusyWebView's visibility. The activity starts the service with an intent, and startRequested()
 * builds that same service under Robolectric and runs one start command so the notification can be
 * inspected. updateStatus then re-renders the notification from per-conversation rows, and its
 * actions reach the web app as statusAction events. POST_NOTIFICATIONS is granted up front
 * wherever the permission prompt is not the subject.
 */
package com.norvalin.sandpie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Starts KeepAliveService with the intent the app handed to Android. */
    private ServiceController<KeepAliveService> startRequested() {
        // Robolectric records the start rather than running it, so the service must be built here
        // from the recorded intent for its extras to reach onStartCommand.
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(KeepAliveService.class, intent).create().startCommand(0, 1);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text null, so an absent title fails the
        // comparison instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void setBusyStartsTheServiceInTheForegroundAndClearingStopsIt() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WebApp app = WebApp.launch();
        assertTrue(app.call("setBusy", new JSONObject().put("busy", true).put("label", "Thinking")).getBoolean("success"));
        KeepAliveService service = startRequested().get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Thinking", text(shown, Notification.EXTRA_TEXT));
        assertEquals(KeepAliveService.ID, shadowOf(service).getLastForegroundNotificationId());

        // Clearing busy asks Android to stop the service, which shows up as the next recorded
        // stop.
        assertTrue(app.call("setBusy", new JSONObject().put("busy", false)).getBoolean("success"));
        assertEquals(KeepAliveService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void setBusyWaitsForTheNotificationAnswerThenStartsEvenWhenDenied() throws Exception {
        WebApp app = WebApp.launch();
        // post is used instead of call because setBusy holds its answer until the permission
        // prompt is answered.
        String id = app.post("setBusy", new JSONObject().put("busy", true).put("label", "Thinking"));
        app.pump(answer -> false, 300);
        // No service has started while the POST_NOTIFICATIONS prompt is pending.
        assertNull(shadowOf(context).getNextStartedService());
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // The denial is delivered by hand; the app must still start the service and answer
        // success.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(app.answer(id).getBoolean("success"));
        Notification shown = shadowOf(startRequested().get()).getLastForegroundNotification();
        assertEquals("Thinking", text(shown, Notification.EXTRA_TEXT));
    }

    @Test
    public void busyWebViewReportsVisibleWhileBusyAndReplaysTheHiddenState() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WebApp app = WebApp.launch();
        // The shadow sees only the visibility that reaches WebView's own handler, after
        // BusyWebView has had its say.
        RecordingWebView web = Shadow.extract(app.webView);
        app.call("setBusy", new JSONObject().put("busy", true));
        // GONE is held back while busy, so WebView still sees VISIBLE. Clearing busy must replay
        // the withheld GONE.
        app.webView.dispatchWindowVisibilityChanged(View.GONE);
        assertEquals(View.VISIBLE, web.windowVisibility);
        app.call("setBusy", new JSONObject().put("busy", false));
        app.pump(answer -> false, 0);
        assertEquals(View.GONE, web.windowVisibility);
    }

    private static Notification status(WebApp app, JSONArray rows) throws Exception {
        // compactPct 0 goes with every update. The notification is read back from
        // NotificationManager under the service's ID.
        app.call("updateStatus", new JSONObject().put("convs", rows).put("compactPct", 0));
        app.pump(answer -> false, 0);
        NotificationManager manager = app.activity.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(KeepAliveService.ID);
    }

    @Test
    public void updateStatusRendersHeaderPanelAndRows() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WebApp app = WebApp.launch();
        app.call("setBusy", new JSONObject().put("busy", true).put("label", "Thinking"));
        startRequested();
        // Tokens sum to 6,400+6,000=12,400, shown with a grouping comma. The rates 12.7 and 20
        // show as 32 in total, and the row shows 12.7 as 12, so rates are cut down rather than
        // rounded.
        JSONArray two = new JSONArray()
                .put(new JSONObject().put("id", "a").put("title", "Essay").put("tokens", 6400).put("limit", 8000).put("rate", 12.7))
                .put(new JSONObject().put("id", "b").put("title", "Code").put("tokens", 6000).put("limit", 8000).put("rate", 20));
        Notification shown = status(app, two);
        assertEquals("2 replies generating", text(shown, Notification.EXTRA_TITLE));
        assertEquals("12,400 tok · 32 tok/s", text(shown, Notification.EXTRA_TEXT));
        ViewGroup panel = (ViewGroup) shown.bigContentView.apply(context, new FrameLayout(context));
        assertEquals("12,400 tok", ((TextView) panel.findViewById(R.id.st_total)).getText().toString());
        assertEquals("in context · 2 replies · 32 tok/s", ((TextView) panel.findViewById(R.id.st_sub)).getText().toString());
        ViewGroup rows = panel.findViewById(R.id.st_rows);
        assertEquals(2, rows.getChildCount());
        TextView over = rows.getChildAt(0).findViewById(R.id.row_pct);
        TextView under = rows.getChildAt(1).findViewById(R.id.row_pct);
        // The row percentage is tokens/limit: 6400/8000=80% gets the warning colour 0xFFD29922 and
        // 6000/8000=75% does not, so the threshold lies above 75 and at or below 80.
        assertEquals("80%", over.getText().toString());
        assertEquals(0xFFD29922, over.getCurrentTextColor());
        assertEquals("75%", under.getText().toString());
        assertTrue(under.getCurrentTextColor() != 0xFFD29922);
        assertEquals("Essay", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("12 tok/s", ((TextView) rows.getChildAt(0).findViewById(R.id.row_rate)).getText().toString());

        // With one row, the title becomes that row's title and its step is appended to the
        // summary. A row without a limit still renders.
        shown = status(app, new JSONArray().put(new JSONObject().put("id", "a").put("title", "Essay")
                .put("tokens", 10).put("rate", 3).put("step", "Searching")));
        assertEquals("Essay", text(shown, Notification.EXTRA_TITLE));
        assertEquals("10 tok · 3 tok/s · Searching", text(shown, Notification.EXTRA_TEXT));

        // With no rows, the notification falls back to the app name and the label given to
        // setBusy.
        shown = status(app, new JSONArray());
        assertEquals("sandpie", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Thinking", text(shown, Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationActionsReachTheWebAppAndTheServiceStopsWithTheTask() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WebApp app = WebApp.launch();
        // Listening starts before the action fires, so the statusAction event is recorded for
        // awaitEvent.
        String actions = app.listen("statusAction");
        app.call("setBusy", new JSONObject().put("busy", true));
        ServiceController<KeepAliveService> service = startRequested();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();

        assertEquals("Stop all", shown.actions[0].title.toString());
        // The Stop all PendingIntent targets the service itself. It is replayed as a new start
        // command with startId 2, and the service forwards it to the web app.
        Intent stopAll = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(KeepAliveService.class, stopAll).create().startCommand(0, 2);
        assertEquals("stopAll", app.awaitEvent(actions, data -> true).getString("action"));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(shadowOf(shown.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Removing the task makes the service stop itself. Destroying the activity afterwards also
        // requests a stop from outside.
        service.get().onTaskRemoved(tap);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        app.controller.pause().stop().destroy();
        assertEquals(KeepAliveService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }
}
