/*
 * Reads one file, or a numbered series of files as one stream. When the path has a run of '?'
 * after its first character, the run is replaced by a zero-padded counter. Each time the current
 * file reports nothing available, the next number is opened, and the first file that cannot be
 * opened ends the series. The bulk read is built on single-byte reads, so a file switch can happen
 * between any two bytes.
 */
package LanneTro;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class SequentialFileInputStream extends InputStream {
    private InputStream stream;
    /**
     * Keeps its '?' characters; each openFile call substitutes the current counter.
     */
    private String path = "";
    private boolean hasWildcard = false;
    /**
     * Counter for the next file. It is stepped back after a failed open, so it ends up equal to
     * the number of files opened.
     */
    private int fileIndex = 0;

    public SequentialFileInputStream(String filePath) throws DriverException {
        this.path = filePath;
        openFile(this.path);
    }

    private void openFile(String filePath) throws DriverException {
        try {
            if (this.stream != null) {
                this.stream.close();
            }
        } catch (IOException e) {
            throw new DriverException(304, "Error closing file \"" + filePath + "\".");
        }
        // Only the first file must exist; later open failures end the stream quietly.
        boolean first = this.fileIndex == 0;
        // A '?' at position 0 is not a wildcard, because indexOf must be greater than 0.
        if (filePath.indexOf("?") > 0) {
            this.hasWildcard = true;
            int index = filePath.indexOf("?");
            int l = 0;
            for (int i = index; i < filePath.length() && filePath.charAt(i) == '?'; i++) {
                l++;
            }
            String toIndex = "" + this.fileIndex;
            // Pad the index with zeros to the number of '?' characters.
            while (l > toIndex.length()) {
                toIndex = "0" + toIndex;
            }
            // For example, "log??.txt" with counter 3 opens "log03.txt"; a counter wider than the
            // run, such as 123 for "??", is written in full.
            filePath = filePath.substring(0, index) + toIndex + filePath.substring(index + l);
            this.fileIndex++;
        }
        boolean fileExists = new File(filePath).exists();
        if (first && !fileExists) {
            throw new DriverException(4, "File \"" + filePath + "\" does not exist.");
        }
        try {
            this.stream = new BufferedInputStream(new FileInputStream(filePath));
        } catch (IOException e2) {
            if (first) {
                throw new DriverException(4, "Cannot open file \"" + filePath + "\" for reading.");
            }
            // A null stream and a cleared wildcard make read return -1 and available return 0 from
            // here on.
            this.stream = null;
            this.hasWildcard = false;
            this.fileIndex--;
        }
    }

    @Override
    public int read() throws IOException {
        // Checked before every byte, so the next file opens as soon as the current one reports
        // nothing available.
        if (this.hasWildcard && available() == 0) {
            openFile(this.path);
        }
        if (this.stream == null) {
            return -1;
        }
        return this.stream.read();
    }

    @Override
    public int read(byte[] a) throws IOException {
        return read(a, 0, a.length);
    }

    @Override
    public int read(byte[] a, int from, int to) throws IOException {
        if (a == null) {
            throw new NullPointerException();
        }
        // Here to is a length, so from plus to must stay within the array.
        if (from < 0 || from > a.length || to < 0 || from + to > a.length || from + to < 0) {
            throw new IndexOutOfBoundsException();
        } else if (to == 0) {
            return 0;
        } else {
            // Returns -1 only when not even the first byte could be read.
            int nextByte = read();
            if (nextByte == -1) {
                return -1;
            }
            a[from] = (byte) nextByte;
            int i = 1;
            // An IOException after the first byte is swallowed, and the count read so far is
            // returned.
            try {
                while (i < to) {
                    nextByte = read();
                    if (nextByte != -1) {
                        if (a != null) {
                            a[from + i] = (byte) nextByte;
                        }
                        i++;
                    } else {
                        return i;
                    }
                }
            } catch (IOException e) {
            }
            return i;
        }
    }

    @Override
    public long skip(long howMuch) throws IOException {
        // Delegates to the current file only; skipping never moves on to the next file.
        return this.stream.skip(howMuch);
    }

    @Override
    public int available() throws IOException {
        // Calling available can itself open the next file once the current one is drained.
        if (this.hasWildcard && this.stream.available() == 0) {
            openFile(this.path);
        }
        if (this.stream == null) {
            return 0;
        }
        return this.stream.available();
    }

    @Override
    public void close() throws IOException {
        if (this.stream != null) {
            this.stream.close();
        }
    }

    @Override
    public void mark(int readLimit) {
        // Mark, reset and markSupported act on the current file only.
        this.stream.mark(readLimit);
    }

    @Override
    public void reset() throws IOException {
        this.stream.reset();
    }

    @Override
    public boolean markSupported() {
        return this.stream.markSupported();
    }

    public int getFileIndex() {
        return this.fileIndex;
    }
}
