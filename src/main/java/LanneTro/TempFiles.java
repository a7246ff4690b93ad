package LanneTro;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files of the message parts.
 */
class TempFiles {

    /**
     * Creates a new empty temporary file in the folder given, or in the system's temporary folder
     * when the path is empty or the folder does not exist.
     */
    public static File create(String path) throws IOException {
        File dir = (path == null || path.length() == 0) ? null : new File(path);
        if (dir != null && !dir.exists())
            dir = null;
        return File.createTempFile("ipw", null, dir);
    }
}
