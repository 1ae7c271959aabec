// Stand-in for a Vosk recognizer: takes a model, sample rate and grammar; it recognises nothing.
package org.vosk;

public class Recognizer implements AutoCloseable {
    /**
     * All arguments are ignored and setPartialWords does nothing; Vosk builds a native recognizer
     * limited to the grammar.
     */
    public Recognizer(Model model, float sampleRate, String grammar) {}

    public void setPartialWords(boolean words) {}

    @Override
    public void close() {}
}
