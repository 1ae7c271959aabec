/*
 * Keeps the app process in the foreground while work runs and turns reported status rows into one
 * ongoing notification. Callers use start and stop to control the service, and the static update
 * hands it status frames. Each frame posts to the main looper and goes to whichever instance is
 * registered in running, so a frame that arrives after stop does nothing. render keeps a rolling
 * 30-sample rate history and a palette color for each reply id across frames. It then builds a
 * compact view and an expanded view, the expanded one with a stacked graph drawn from those
 * histories.
 */
package com.norvalin.sandpie;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background keep-alive + status. A foreground service keeps the app process alive while the
 * WebView streams a reply off-screen, and the persistent notification shows the reported status:
 * a compact header plus an expanded panel (stacked rate graph + per-reply rows). "Stop all" is an
 * explicit notification action.
 *
 * Everything here runs on the UI thread (posts + lifecycle), so the state fields are unsynchronized.
 */
public class KeepAliveService extends Service {
    static final String CHANNEL = "sandpie-work";
    static final int ID = 4711;
    static final String ACTION_STOP_ALL = "com.norvalin.sandpie.STOP_ALL";
    static final String EXTRA_LABEL = "label";

    /**
     * Number of rate samples kept per reply, which is also the number of bars drawn in the graph.
     */
    static final int SAMPLES = 30;
    static final int[] PALETTE = {
        0xFF3FB950, 0xFF58A6FF, 0xFFBC8CFF, 0xFFD29922, 0xFFF778BA, 0xFF39C5CF,
    };

    /**
     * Shared by every caller of update, so that rendering and the running field are only touched
     * on the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The instance that currently accepts status frames: onStartCommand sets it and onDestroy
     * clears it.
     */
    private static KeepAliveService running;

    // Rate history per reply (oldest → newest), palette color per reply (assigned once).
    private final LinkedHashMap<String, float[]> history = new LinkedHashMap<String, float[]>();
    /**
     * Colors are assigned in arrival order from nextColor and are not reassigned while a reply
     * stays in history, so a bar and its row dot keep the same color.
     */
    private final HashMap<String, Integer> colorOf = new HashMap<String, Integer>();
    private int nextColor = 0;
    private String label = "Working…";

    /**
     * From Android O on, startForegroundService is used, and onStartCommand must then call
     * startForeground promptly.
     */
    static void start(Context context, String stepLabel) {
        Intent intent = new Intent(context, KeepAliveService.class).putExtra(EXTRA_LABEL, stepLabel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, KeepAliveService.class));
    }

    /** Render a status frame (array of status rows). Hops to the main thread; no-op when stopped. */
    static void update(final JSONArray rows, final int limit) {
        // The frame is resolved against running when the runnable executes, not when it is posted.
        main.post(new Runnable() {
            @Override public void run() {
                KeepAliveService service = running;
                if (service != null) service.render(rows, limit);
            }
        });
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The Stop all action comes back through this same service intent and is only forwarded to
        // the plugin; it does not stop the service here.
        if (intent != null && ACTION_STOP_ALL.equals(intent.getAction())) {
            SandpieAndroidPlugin.emitStatusAction("stopAll");
            return START_NOT_STICKY;
        }
        // A start with an empty or missing label keeps the label from the previous start, or the
        // initial default.
        running = this;
        String requested = intent != null ? intent.getStringExtra(EXTRA_LABEL) : null;
        if (requested != null && !requested.isEmpty()) label = requested;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Work in progress", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Live status while sandpie generates in the background");
            // Runs on every start; creating a channel whose id already exists does not reset an
            // importance the user has changed.
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification placeholder = base()
            .setContentTitle("sandpie")
            .setContentText(label)
            .build();
        // Special-use foreground service type on Android 14+.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        // The placeholder shows only the label until the first frame arrives through update.
        ServiceCompat.startForeground(this, ID, placeholder, type);
        // If the system kills the process, the service is not recreated automatically.
        return START_NOT_STICKY;
    }

    private NotificationCompat.Builder base() {
        // The two PendingIntents use request codes 0 and 1 so the activity intent and the service
        // intent stay separate; immutability must be declared on Android 12 and later.
        PendingIntent content = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stopAll = PendingIntent.getService(this, 1,
            new Intent(this, KeepAliveService.class).setAction(ACTION_STOP_ALL),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_sandpie)
            .setContentIntent(content)
            .addAction(0, "Stop all", stopAll)
            .setOngoing(true)
            .setSilent(true) // per-update alerts off; channel delivers at its own (low) importance
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
    }

    /**
     * statusLimit is the percent at or above which a row's usage is tinted; a value of zero or
     * less falls back to 80.
     */
    private void render(JSONArray rows, int statusLimit) {
        LinkedHashMap<String, JSONObject> snapshot = new LinkedHashMap<String, JSONObject>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Rows without an id share the empty-string key, and a repeated id replaces the
            // earlier row while keeping its first position.
            if (row != null) snapshot.put(row.optString("id"), row);
        }

        // Update histories + colors for what's present.
        for (String id : snapshot.keySet()) {
            // New ids are registered before the advance loop so that their first sample is written
            // in this same frame.
            if (!history.containsKey(id)) history.put(id, new float[SAMPLES]);
            // The counter only grows, so the seventh reply seen gets PALETTE[0] again (6 % 6 = 0).
            if (!colorOf.containsKey(id)) colorOf.put(id, PALETTE[nextColor++ % PALETTE.length]);
        }
        // Advance rolling histories; a reply is dropped once it is missing from the snapshot and
        // its whole history is idle.
        Iterator<Map.Entry<String, float[]>> iterator = history.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, float[]> entry = iterator.next();
            float[] h = entry.getValue();
            // Shifts the window left by one; index 0 is dropped and index 29 is freed for the
            // newest sample.
            System.arraycopy(h, 1, h, 0, SAMPLES - 1);
            JSONObject row = snapshot.get(entry.getKey());
            // A reply absent from this frame records 0, and negative rates are clamped to 0.
            h[SAMPLES - 1] = row != null ? (float) Math.max(0, row.optDouble("rate", 0)) : 0;
            boolean active = false;
            for (float v : h) if (v > 0) { active = true; break; }
            // A present reply is kept even when every sample is zero. An absent one is dropped
            // once its last positive sample shifts out, which happens on the 30th frame after it
            // went missing.
            if (!active && row == null) {
                iterator.remove();
                colorOf.remove(entry.getKey());
            }
        }

        NumberFormat number = NumberFormat.getIntegerInstance();
        long totalTokens = 0;
        int totalRate = 0;
        for (JSONObject row : snapshot.values()) {
            totalTokens += row.optLong("tokens", 0);
            // Totals read rate as an int while the graph keeps the double, so a rate of 12.7 is
            // drawn as 12.7 but shown as 12 tok/s.
            totalRate += row.optInt("rate", 0);
        }
        int count = snapshot.size();
        // With exactly one reply its own title and step are shown; with none, the title and line
        // fall back to the app name and the current label.
        String title = count == 1 ? snapshot.values().iterator().next().optString("title", "sandpie") : (count + " replies generating");
        String compactLine = number.format(totalTokens) + " tok · " + totalRate + " tok/s"
            + (count == 1 ? " · " + snapshot.values().iterator().next().optString("step", "") : "");

        RemoteViews small = new RemoteViews(getPackageName(), R.layout.notif_status_small);
        small.setTextViewText(R.id.st_title, count == 0 ? "sandpie" : title);
        small.setTextViewText(R.id.st_line, count == 0 ? label : compactLine);

        RemoteViews big = new RemoteViews(getPackageName(), R.layout.notif_status_big);
        big.setTextViewText(R.id.st_total, number.format(totalTokens) + " tok");
        big.setTextViewText(R.id.st_sub, (count == 1 ? "in context · 1 reply" : "in context · " + count + " replies") + " · " + totalRate + " tok/s");
        big.setImageViewBitmap(R.id.st_graph, drawGraph());
        big.removeAllViews(R.id.st_rows);
        // Example with the default 80: 6000 of 8000 tokens shows 75% untinted, while 6400 of 8000
        // shows 80% and is tinted.
        int limit = statusLimit > 0 ? statusLimit : 80;
        for (JSONObject reportedRow : snapshot.values()) {
            RemoteViews row = new RemoteViews(getPackageName(), R.layout.notif_status_row);
            Integer color = colorOf.get(reportedRow.optString("id"));
            row.setTextColor(R.id.row_dot, color != null ? color : PALETTE[0]);
            row.setTextViewText(R.id.row_title, reportedRow.optString("title", "New chat"));
            row.setTextViewText(R.id.row_rate, reportedRow.optInt("rate", 0) + " tok/s");
            row.setTextViewText(R.id.row_tokens, number.format(reportedRow.optLong("tokens", 0)));
            long reportedLimit = reportedRow.optLong("limit", 0);
            if (reportedLimit > 0) {
                int percent = (int) Math.round(reportedRow.optLong("tokens", 0) * 100.0 / reportedLimit);
                row.setTextViewText(R.id.row_pct, percent + "%");
                if (percent >= limit) row.setTextColor(R.id.row_pct, 0xFFD29922);
            } else {
                row.setTextViewText(R.id.row_pct, "");
            }
            big.addView(R.id.st_rows, row);
        }

        Notification notification = base()
            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(small)
            .setCustomBigContentView(big)
            .setContentTitle(count == 0 ? "sandpie" : title)
            .setContentText(count == 0 ? label : compactLine)
            .build();
        // Without the notification permission on Android 13 and later, the frame is dropped after
        // the histories have already advanced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return;
        NotificationManagerCompat.from(this).notify(ID, notification);
    }

    /** Stacked rate bars: one bar per sample, segments in palette colors, scaled to the largest
     *  recent total. Idle samples render as empty space. */
    private Bitmap drawGraph() {
        // Example: (600 - 4 * 29) / 30 = 484 / 30, about 16.1 px per bar with 4 px gaps, filling
        // the 600 px width exactly.
        int width = 600;
        int height = 112;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // With the floor, a column total of 25 gets at most 25 / 50 * 110 = 55 px.
        float maxTotal = 50; // floor so tiny streams don't fill the canvas oddly
        for (int i = 0; i < SAMPLES; i++) {
            float sum = 0;
            for (float[] h : history.values()) sum += h[i];
            maxTotal = Math.max(maxTotal, sum);
        }
        int gap = 4;
        float barWidth = (float) (width - gap * (SAMPLES - 1)) / SAMPLES;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Segments are stacked bottom-up in history's insertion order, so older replies sit lower
        // in each bar.
        List<String> ids = new ArrayList<String>(history.keySet());
        for (int i = 0; i < SAMPLES; i++) {
            float x = i * (barWidth + gap);
            float bottom = height;
            for (String id : ids) {
                float value = history.get(id)[i];
                if (value <= 0) continue;
                float segment = (value / maxTotal) * (height - 2);
                Integer color = colorOf.get(id);
                paint.setColor(color != null ? color : PALETTE[0]);
                canvas.drawRoundRect(new RectF(x, bottom - segment, x + barWidth, bottom), 3, 3, paint);
                // Each segment leaves a 1 px gap above it before the next one starts.
                bottom -= segment + 1;
            }
        }
        return bitmap;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Swiping the task away ends all work.
        stopSelf();
    }

    @Override public void onDestroy() {
        // The check keeps a newer instance that has already registered from being cleared.
        if (running == this) running = null;
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
