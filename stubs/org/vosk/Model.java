// Stand-in for a Vosk speech model: opens a model folder from disk and refuses any folder that
// holds no acoustic model. It loads nothing; no recognition happens in this stand-in.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    public Model(String path) throws IOException {
        if (!new File(path, "am/final.mdl").isFile()) {
            throw new IOException("Failed to create a model from " + path);
        }
    }

    @Override
    public void close() {}
}
