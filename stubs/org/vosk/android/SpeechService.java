// Stand-in for Vosk's microphone service (a device is not rebuilt here): it records no audio and
// sends no results; it only holds the listener between startListening and cancel or shutdown.
package org.vosk.android;

import org.vosk.Recognizer;

public class SpeechService {
    private RecognitionListener listener;

    /**
     * Ignores both arguments and never throws; Vosk's constructor opens an audio recorder at
     * sampleRate and throws IOException when it cannot.
     */
    public SpeechService(Recognizer recognizer, float sampleRate) {}

    /**
     * Only stores the listener, whereas Vosk starts a recognition thread that delivers results to
     * it.
     */
    public boolean startListening(RecognitionListener listener) {
        if (this.listener != null) return false;
        this.listener = listener;
        return true;
    }

    public boolean cancel() {
        boolean wasListening = listener != null;
        listener = null;
        return wasListening;
    }

    public void shutdown() {
        listener = null;
    }
}
