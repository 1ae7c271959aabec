/*
 * Downloads, checks and unpacks an offline Vosk English model, then listens for an "OK SandPie"
 * wake phrase using a recognizer limited to a small grammar, and reports progress and wake events
 * to a listener on the main thread. start() queues prepare() on a single worker thread, which
 * fetches the model if needed, builds Model, Recognizer and SpeechService, and registers this
 * object for results. Matching results reach checkResult(), which fires once, releases the
 * recognizer on the worker and posts onWake(). The requested flag and a generation counter, both
 * guarded by the object's monitor, let pause, disable, destroy, errors and a wake cancel queued or
 * running work. Each task carries the generation it started under and stops once that no longer
 * matches.
 */
package com.norvalin.sandpie;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

final class WakeWordController implements RecognitionListener {
    /**
     * A progress of -1 means there is no percentage to show; states sent are downloading,
     * starting, listening, paused, idle, error and triggered.
     */
    interface Listener { void onState(String state, int progress, String message); void onWake(); }

    static final String MODEL_URL = "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip";
    /**
     * Compared with the lowercase hex string built by hex() from the downloaded bytes.
     */
    static final String MODEL_SHA256 = "30f26242c4eb449f948e42cb302dd7a686cb29a3423a8367f99ff41780942498";
    /**
     * The archive's top-level folder, which is renamed into modelDir after unpacking.
     */
    private static final String MODEL_ARCHIVE_DIR = "vosk-model-small-en-us-0.15";
    /**
     * Used only for the displayed percentage, which is capped at 99.
     */
    private static final long MODEL_ZIP_BYTES = 41_205_931L;
    /**
     * 52,428,800 bytes; the download aborts as soon as the running total passes this.
     */
    private static final long MAX_ZIP_BYTES = 50L * 1024L * 1024L;
    /**
     * 188,743,680 bytes summed over every entry, not per file.
     */
    private static final long MAX_UNPACKED_BYTES = 180L * 1024L * 1024L;
    /**
     * Limits recognition to these phrases, with any other speech mapped to [unk].
     */
    private static final String GRAMMAR = "[\"ok sand pie\",\"okay sand pie\",\"ok sandpie\",\"okay sandpie\",\"[unk]\"]";
    /**
     * Runs on text already reduced to lowercase letters and single spaces; \s* accepts both
     * "sandpie" and "sand pie".
     */
    private static final Pattern WAKE = Pattern.compile("\\b(?:ok|okay)\\s+sand\\s*pie\\b", Pattern.CASE_INSENSITIVE);

    private final Context context;
    private final File modelDir;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs prepare() and every release in queue order, so building and closing native
     * objects never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Listener listener;
    private Model model;
    private Recognizer recognizer;
    private SpeechService speech;
    private boolean requested;
    private boolean destroyed;
    /**
     * Bumped by every start, stop, destroy, error and wake so older tasks see a mismatch in
     * valid().
     */
    private int generation;

    WakeWordController(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        modelDir = new File(new File(this.context.getFilesDir(), "wake-word"), "model");
        LibVosk.setLogLevel(LogLevel.WARNINGS);
    }

    synchronized void start() {
        // A second start while a request is active, or any start after destroy, does nothing.
        if (destroyed || requested) return;
        requested = true;
        final int expected = ++generation;
        worker.execute(() -> prepare(expected));
    }

    void pause() { pause(null); }

    void pause(Runnable onReleased) {
        stopInternal("paused", "", onReleased);
    }

    void disable() { disable(null); }

    void disable(Runnable onReleased) {
        stopInternal("idle", "", onReleased);
    }

    private synchronized void stopInternal(String state, String message, Runnable onReleased) {
        requested = false;
        // Invalidates any prepare() in flight; it returns at its next valid() check or throws
        // "cancelled" inside the download or unpack loops.
        generation++;
        // Queued behind any running prepare(), so the release runs only after it ends, and
        // onReleased is posted to the main thread after that.
        worker.execute(() -> {
            releaseRecognizer();
            if (onReleased != null) main.post(onReleased);
        });
        // Posted at once, before the queued release has run.
        emit(state, -1, message);
    }

    synchronized void destroy() {
        if (destroyed) return;
        destroyed = true;
        requested = false;
        generation++;
        worker.execute(this::releaseRecognizer);
        worker.shutdown();
    }

    /**
     * Only checks that four expected files exist; their contents are not read.
     */
    synchronized boolean isModelReady() { return validModel(modelDir); }

    private synchronized boolean valid(int expected) {
        return requested && !destroyed && expected == generation;
    }

    private void prepare(int expected) {
        try {
            if (!valid(expected)) return;
            if (!validModel(modelDir)) {
                emit("downloading", 0, "Downloading the offline English model (40 MB)…");
                downloadModel(expected);
            }
            // Checked again because the download can take a long time, during which a stop may
            // have happened.
            if (!valid(expected)) return;
            emit("starting", -1, "Preparing offline wake-word detection…");
            // Clears any objects left from an earlier run before building new ones.
            releaseRecognizer();
            model = new Model(modelDir.getAbsolutePath());
            recognizer = new Recognizer(model, 16_000.0f, GRAMMAR);
            recognizer.setPartialWords(true);
            speech = new SpeechService(recognizer, 16_000.0f);
            // A stop that arrives during construction discards the new service before it starts
            // listening.
            if (!valid(expected)) { releaseRecognizer(); return; }
            speech.startListening(this);
            emit("listening", -1, "Listening for “OK SandPie”");
        } catch (Exception e) {
            // After a cancellation the error is dropped, because the stop has already sent its own
            // state.
            if (!valid(expected)) return;
            synchronized (this) {
                requested = false;
                generation++;
            }
            releaseRecognizer();
            emit("error", -1, safeMessage(e));
        }
    }

    private void downloadModel(int expected) throws Exception {
        File parent = modelDir.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) throw new IOException("Cannot create the model folder");
        File temp = new File(parent, "model.zip.part");
        File unpacked = new File(parent, "unpack");
        // Removes leftovers from an earlier interrupted attempt; unpackModel needs the unpack
        // folder absent.
        deleteRecursively(unpacked);
        deleteRecursively(temp);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpURLConnection connection = (HttpURLConnection) new URL(MODEL_URL).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("User-Agent", "SandPie-Android/1.5");
        try {
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Model server returned HTTP " + connection.getResponseCode());
            try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream()); FileOutputStream output = new FileOutputStream(temp)) {
                byte[] data = new byte[32 * 1024]; long total = 0; int read; long notifiedPercent = -1;
                while ((read = input.read(data)) != -1) {
                    // Checked on each chunk, so a stop ends the download within one read.
                    if (!valid(expected)) throw new IOException("Model download cancelled");
                    total += read;
                    if (total > MAX_ZIP_BYTES) throw new IOException("Model download exceeds its size limit");
                    digest.update(data, 0, read); output.write(data, 0, read);
                    // Updates are throttled to steps of 5% of the limit. For example, at
                    // 10,485,760 bytes this gives 20 / 5 = 4, while the shown value is
                    // 1,048,576,000 / 41,205,931 = 25.
                    long percent = total * 100 / MAX_ZIP_BYTES;
                    if (percent / 5 != notifiedPercent) {
                        notifiedPercent = percent / 5;
                        emit("downloading", (int) Math.min(99, (total * 100) / MODEL_ZIP_BYTES), "Downloading the offline English model…");
                    }
                }
            }
        } finally { connection.disconnect(); }
        // The digest covers exactly the bytes written to the temp file.
        if (!MODEL_SHA256.equals(hex(digest.digest()))) { deleteRecursively(temp); throw new IOException("The downloaded speech model failed its checksum"); }
        unpackModel(temp, unpacked, expected);
        File source = new File(unpacked, MODEL_ARCHIVE_DIR);
        if (!validModel(source)) throw new IOException("The speech model is incomplete");
        // The old model is removed before the rename, which moves a folder within the same parent.
        deleteRecursively(modelDir);
        if (!source.renameTo(modelDir)) throw new IOException("Cannot install the speech model");
        deleteRecursively(temp); deleteRecursively(unpacked);
    }

    private void unpackModel(File zipFile, File target, int expected) throws Exception {
        // mkdirs returns false if the folder already exists, which is why downloadModel deletes it
        // first.
        if (!target.mkdirs()) throw new IOException("Cannot unpack the speech model");
        String root = target.getCanonicalPath() + File.separator;
        long total = 0; byte[] buffer = new byte[32 * 1024];
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!valid(expected)) throw new IOException("Model installation cancelled");
                File out = new File(target, entry.getName());
                // The trailing separator in root stops a sibling such as "unpack2" from passing
                // the prefix test.
                if (!out.getCanonicalPath().startsWith(root)) throw new IOException("Unsafe path in speech model");
                if (entry.isDirectory()) { if (!out.exists() && !out.mkdirs()) throw new IOException("Cannot create a model folder"); continue; }
                File parent = out.getParentFile(); if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("Cannot create a model folder");
                try (FileOutputStream output = new FileOutputStream(out)) {
                    // total carries over between entries, so the limit applies to the whole
                    // archive.
                    int read; while ((read = zip.read(buffer)) != -1) { total += read; if (total > MAX_UNPACKED_BYTES) throw new IOException("Unpacked model exceeds its size limit"); output.write(buffer, 0, read); }
                }
                zip.closeEntry();
            }
        }
    }

    private static boolean validModel(File dir) {
        return new File(dir, "am/final.mdl").isFile() && new File(dir, "graph/HCLr.fst").isFile() && new File(dir, "graph/Gr.fst").isFile() && new File(dir, "conf/model.conf").isFile();
    }

    private void emit(String state, int percent, String message) {
        main.post(() -> {
            // destroyed is checked on the main thread when the post runs, so states queued before
            // destroy() are dropped.
            if (listener != null && !destroyed) listener.onState(state, percent, message);
        });
    }

    private void checkResult(String json) {
        if (!containsWakePhrase(json)) return;
        boolean shouldFire;
        synchronized (this) {
            // Only the first matching result fires; later ones find requested false.
            shouldFire = requested && !destroyed;
            if (shouldFire) { requested = false; generation++; }
        }
        if (!shouldFire) return;
        worker.execute(() -> {
            releaseRecognizer();
            main.post(() -> {
                if (listener != null && !destroyed) {
                    listener.onState("triggered", -1, "“OK SandPie” detected");
                    listener.onWake();
                }
            });
        });
    }

    /**
     * Final results carry "text" and partials carry "partial"; a result that fails to parse
     * returns false.
     */
    static boolean containsWakePhrase(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String text = object.optString("text", "");
            return matchesText(text.isEmpty() ? object.optString("partial", "") : text);
        } catch (Exception ignored) { return false; }
    }

    static boolean matchesText(String text) {
        if (text == null) return false;
        // For example, "OK, Sand-Pie!" becomes "ok sand pie", which matches WAKE.
        String normalized = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z]+", " ").trim();
        return WAKE.matcher(normalized).find();
    }

    @Override public void onPartialResult(String json) {}
    @Override public void onResult(String json) { checkResult(json); }
    @Override public void onFinalResult(String json) { checkResult(json); }
    /**
     * Treated like a stop: it cancels pending work, queues the release and reports the message.
     */
    @Override public void onError(Exception e) { synchronized (this) { requested = false; generation++; } worker.execute(this::releaseRecognizer); emit("error", -1, safeMessage(e)); }
    @Override public void onTimeout() {}

    private void releaseRecognizer() {
        SpeechService oldSpeech; Recognizer oldRecognizer; Model oldModel;
        synchronized (this) {
            // The fields are swapped out under the lock and closed outside it, in the order
            // service, recognizer, model.
            oldSpeech = speech; oldRecognizer = recognizer; oldModel = model;
            speech = null; recognizer = null; model = null;
        }
        if (oldSpeech != null) { try { oldSpeech.cancel(); oldSpeech.shutdown(); } catch (Exception ignored) {} }
        if (oldRecognizer != null) { try { oldRecognizer.close(); } catch (Exception ignored) {} }
        if (oldModel != null) { try { oldModel.close(); } catch (Exception ignored) {} }
    }

    /**
     * Falls back to toString() when the message is blank; a null exception gives fixed text.
     */
    private static String safeMessage(Exception e) { String m = e == null ? "Unknown wake-word error" : e.getMessage(); return m == null || m.trim().isEmpty() ? String.valueOf(e) : m; }

    /**
     * b & 0xff turns negative bytes into 0–255 so that each one prints as exactly two digits.
     */
    private static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(bytes.length * 2); for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return out.toString(); }

    private static void deleteRecursively(File f) {
        if (f == null || !f.exists()) return;
        File[] children = f.listFiles();
        // Children go first because deleting a folder fails while it still has entries.
        if (children != null) for (File child : children) deleteRecursively(child);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
