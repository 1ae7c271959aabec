// Stand-in for Vosk's log levels: only the level the app uses.
package org.vosk;

public enum LogLevel {
    /**
     * Only WARNINGS here; Vosk's enum also has INFO and DEBUG.
     */
    WARNINGS
}
