// Stand-in for a Vosk recognizer: keeps its model, sample rate and grammar; it recognises nothing.
package org.vosk;

public class Recognizer implements AutoCloseable {
    private final Model model;
    private final float sampleRate;
    private final String grammar;
    private boolean partialWords;

    public Recognizer(Model model, float sampleRate, String grammar) {
        this.model = model;
        this.sampleRate = sampleRate;
        this.grammar = grammar;
    }

    public void setPartialWords(boolean words) {
        partialWords = words;
    }

    @Override
    public void close() {}
}
