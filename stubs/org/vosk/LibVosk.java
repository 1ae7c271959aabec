// Stand-in for Vosk's native library binding (no registry serves Vosk for Android here): holds
// the log level the app sets and nothing else.
package org.vosk;

public class LibVosk {
    private static LogLevel level = LogLevel.WARNINGS;

    public static void setLogLevel(LogLevel loglevel) {
        level = loglevel;
    }
}
