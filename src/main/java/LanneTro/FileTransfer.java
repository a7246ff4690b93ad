/*
 * Copies bytes between an input and an output while counting them for progress. openInput and
 * openOutput each take either a caller's stream, which is borrowed, or a path, which makes this
 * object open and own a file stream. The owns flags record which case applied, so close leaves
 * borrowed streams open unless forced. openOutput names its file from the directory plus fileName,
 * so when no output stream is given, openInput (which sets fileName) must run first. read and
 * write add to byteCount, which getSize turns into a percentage of the total taken at openInput.
 */
package LanneTro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

class FileTransfer extends ProgressTracker {
    String source = "";
    String target = "";
    OutputStream out = null;
    boolean ownsOutput = false; // we own this output stream and should close
    InputStream inputStream = null;
    boolean ownsInput = false; // we own this input stream and should close
    long byteCount = 0;
    String fileName = "";
    String lastModified = "";
    int index = 0;
    int bufferSize = 0;
    boolean flag = false;

    FileTransfer(int bufferSize_) {
        bufferSize = bufferSize_;
    }

    /**
     * Prepares the output: either the given stream, or a file with the current
     * file name inside the given directory.
     */
    public void openOutput(String path, OutputStream outputStream, boolean overwrite)
            throws PacketException {
        if (outputStream != null) {
            ownsOutput = false;
            out = outputStream;
        } else if ((path != null) && (path.length() > 0) && (fileName != null) && (fileName.length() > 0)) {
            ownsOutput = true;
            // Adds the separator so that "out" and "a.txt" give "out/a.txt".
            if (!path.endsWith("/")) {
                path += "/";
            }

            if (!overwrite && (new File(path + fileName).exists())) {
                throw new PacketException(613,
                        "LocalFile exists and Overwrite is set to False.");
            }

            try {
                out = new BufferedOutputStream(new FileOutputStream(path + fileName));
            } catch (IOException ex) {
                throw new PacketException(ex);
            }
        }
    }

    /**
     * Gets the file name and last modified date from the specified file.
     */
    public void openInput(String path, InputStream inputStream_, String defaultFileName)
            throws IOException {
        if (inputStream_ != null) {
            ownsInput = false;
            inputStream = inputStream_;
            if ((defaultFileName != null) && (defaultFileName.length() > 0)) {
                fileName = defaultFileName;
            } else {
                fileName = "unnamedfile";
            }
        } else if ((path != null) && (path.length() > 0)) {
            ownsInput = true;
            inputStream = new BufferedInputStream(new FileInputStream(path));
            File file = new File(path);
            fileName = file.getName();
            lastModified = DateTime.formatDate(new Date(file.lastModified()),
                    "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
        }

        if (inputStream != null) {
            // The input's available() count at open time becomes the progress total.
            setTotal(inputStream.available());
        }
    }

    public void write(byte buf[]) throws IOException {
        if ((buf != null) && (buf.length > 0)) {
            // The count grows even when out is null, so progress still advances without an output.
            byteCount += buf.length;
            if (out != null) {
                out.write(buf);
            }
        }
    }

    public int read(byte[] buf) throws IOException {
        int nbytes = inputStream.read(buf);

        // The -1 returned at end of stream is passed back to the caller but never counted.
        if (nbytes > 0) {
            byteCount += nbytes;
        }

        return nbytes;
    }

    /**
     * Frees up any system resources used by the receiver.
     */
    public void close(boolean overwriteFlags) throws IOException {
        // overwriteFlags forces borrowed streams to be closed as well.
        if ((out != null) && (ownsOutput || overwriteFlags)) {
            out.close();
        }

        if ((inputStream != null) && (ownsInput || overwriteFlags)) {
            inputStream.close();
        }
    }

    public void closeQuietly(boolean overwriteFlags) {
        try {
            close(overwriteFlags);
        } catch (IOException useless) {
        }
    }

    public int getSize() {
        return computePercent(byteCount);
    }

}
