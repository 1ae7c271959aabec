// Stand-in for Vosk's native library binding (no registry serves Vosk for Android here): there is
// no native log to set a level on.
package org.vosk;

public class LibVosk {
    /**
     * Does nothing here; Vosk's own passes the level to its native library.
     */
    public static void setLogLevel(LogLevel loglevel) {}
}
