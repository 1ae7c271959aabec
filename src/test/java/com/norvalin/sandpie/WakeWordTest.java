/*
 * Drives the wake-word feature through the SandpieAndroid plugin as the page would: startWakeWord,
 * pauseWakeWord, disableWakeWord and wakeWordStatus calls, plus wakeWordState and wakeWord events.
 * The Vosk stubs record and recognise nothing, so the test plays the recogniser by calling the
 * plugin's WakeWordController callbacks directly. The microphone permission, a model on disk or a
 * loopback download server are set up before launch, because the plugin reads them when it starts.
 */
package com.norvalin.sandpie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WakeWordTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * modelOnDisk fills this folder with one-byte files; the stub Model only requires am/final.mdl
     * to be a file.
     */
    private final File model = new File(context.getFilesDir(), "wake-word/model");

    private void modelOnDisk() throws Exception {
        for (String name : new String[] {"am/final.mdl", "graph/HCLr.fst", "graph/Gr.fst", "conf/model.conf"}) {
            File file = new File(model, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] {1});
        }
    }

    /** The controller the plugin listens through, to play the recogniser's part. */
    private static WakeWordController recogniser(WebApp app) throws Exception {
        // Reads the plugin instance's private wakeWord field by reflection.
        Field field = SandpieAndroidPlugin.class.getDeclaredField("wakeWord");
        field.setAccessible(true);
        return (WakeWordController) field.get(app.activity.getBridge().getPlugin("SandpieAndroid").getInstance());
    }

    /**
     * state waits up to 10 s and fails the test if no event matches; it scans from the first
     * answer, so an earlier event with that state also satisfies it.
     */
    private static JSONObject state(WebApp app, String listener, String state) {
        return app.awaitEvent(listener, data -> state.equals(data.optString("state")));
    }

    private static int count(WebApp app, String listener, String state) {
        // count sees only events collected so far, so it is used where an older event would fool
        // state.
        return (int) app.events(listener).stream().filter(data -> state.equals(data.optString("state"))).count();
    }

    @Test
    public void theWakePhraseFiresOnceAndStartWakeWordListensAgain() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        modelOnDisk();
        WebApp app = WebApp.launch();
        String states = app.listen("wakeWordState");
        String wakes = app.listen("wakeWord");
        JSONObject started = app.call("startWakeWord").getJSONObject("data");
        assertEquals("starting", started.getString("state"));
        assertTrue(started.getBoolean("modelReady"));
        state(app, states, "listening");

        // Both callbacks carry the phrase, yet exactly one wakeWord event is expected below, so a
        // second hit after triggering is not reported.
        recogniser(app).onResult("{\"text\": \"ok sand pie\"}");
        recogniser(app).onFinalResult("{\"text\": \"ok sand pie\"}");
        // The phrase is reported as "OK SandPie" whatever the recognised wording was.
        assertEquals("OK SandPie", app.awaitEvent(wakes, data -> true).getString("phrase"));
        state(app, states, "triggered");
        assertEquals(1, app.events(wakes).size());

        // After a trigger, an activity pause and resume do not re-arm listening: after 200 ms
        // there is still one listening event.
        app.controller.pause().resume();
        app.pump(answer -> false, 200);
        assertEquals(1, count(app, states, "listening"));

        // Only an explicit startWakeWord re-arms it, giving a second listening event.
        app.call("startWakeWord");
        app.waitFor(() -> count(app, states, "listening") == 2);
    }

    @Test
    public void aDeniedMicrophoneRejectsAndReportsAnError() throws Exception {
        WebApp app = WebApp.launch();
        String states = app.listen("wakeWordState");
        // Posted without waiting, because the answer only comes after the permission result; the
        // 200 ms pump lets the permission request reach the activity.
        String id = app.post("startWakeWord", new JSONObject());
        app.pump(answer -> false, 200);
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // Feeds the denial back through the activity as Android would.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        JSONObject answer = app.answer(id);
        assertFalse(answer.getBoolean("success"));
        assertEquals("E_MIC_PERMISSION", answer.getJSONObject("error").getString("code"));
        assertFalse(state(app, states, "error").getBoolean("enabled"));
    }

    @Test
    public void pauseAndDisableReleaseTheMicrophoneAndTheActivityFollows() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        modelOnDisk();
        WebApp app = WebApp.launch();
        String states = app.listen("wakeWordState");
        String wakes = app.listen("wakeWord");
        app.call("startWakeWord");
        state(app, states, "listening");

        // The activity's pause releases the microphone; its resume listens again.
        app.controller.pause();
        state(app, states, "paused");
        // A result delivered while paused must produce no wakeWord event, as checked after the
        // resume.
        recogniser(app).onResult("{\"text\": \"ok sand pie\"}");
        app.controller.resume();
        // count, not state, because state would match the first listening event.
        app.waitFor(() -> count(app, states, "listening") == 2);
        assertTrue(app.events(wakes).isEmpty());

        JSONObject paused = app.call("pauseWakeWord").getJSONObject("data");
        assertEquals("paused", paused.getString("state"));
        assertTrue(paused.getBoolean("paused"));
        JSONObject idle = app.call("disableWakeWord").getJSONObject("data");
        assertEquals("idle", idle.getString("state"));
        assertFalse(idle.getBoolean("enabled"));
        // After disableWakeWord, an activity pause and resume no longer listen, so the count stays
        // at 2.
        app.controller.pause().resume();
        app.pump(answer -> false, 200);
        assertEquals(2, count(app, states, "listening"));
        assertEquals("idle", app.call("wakeWordStatus").getJSONObject("data").getString("state"));
    }

    @Test
    public void aModelThatFailsItsChecksumIsNotInstalled() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (LoopbackServer server = new LoopbackServer()) {
            // Serves only the four-byte ZIP signature in place of the model archive, so the
            // download cannot pass its checksum.
            server.serve("/vosk/models/vosk-model-small-en-us-0.15.zip", "application/zip", new byte[] {'P', 'K', 3, 4});
            WebApp app = WebApp.launch();
            String states = app.listen("wakeWordState");
            // With no model on disk, modelReady is false and the start goes on to download one.
            assertFalse(app.call("startWakeWord").getJSONObject("data").getBoolean("modelReady"));
            state(app, states, "downloading");
            assertEquals("The downloaded speech model failed its checksum", state(app, states, "error").getString("detail"));
            // The rejected download leaves no model folder behind.
            assertFalse(model.exists());
            assertFalse(app.call("wakeWordStatus").getJSONObject("data").getBoolean("modelReady"));
        }
    }

    @Test
    public void theWakePhraseRules() {
        // Case, commas, hyphens and "okay" for "ok" are tolerated, and the "partial" field counts
        // as well as "text".
        assertTrue(WakeWordController.containsWakePhrase("{\"text\": \"OK, Sand-Pie!\"}"));
        assertTrue(WakeWordController.containsWakePhrase("{\"partial\": \"okay sandpie\"}"));
        assertFalse(WakeWordController.containsWakePhrase("{\"text\": \"[unk]\"}"));
        // Truncated JSON gives false rather than throwing.
        assertFalse(WakeWordController.containsWakePhrase("{\"text\": \"ok sand"));
    }
}
