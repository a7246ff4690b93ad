/*
 * Writes to a file and, when maxBytes is positive, rotates every time the current file reaches
 * maxBytes bytes. If the path holds a run of '?' after its first character, each rotation opens a
 * new file with that run replaced by a zero-padded counter. Otherwise only the byte count is reset
 * and writing continues in the same file. An existing file is refused unless overwrite is set.
 * Block writes are split at the limit, so no file receives more than maxBytes bytes.
 */
package LanneTro;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class RollingFileOutputStream3 extends OutputStream {

    private String path = "";
    private long maxBytes = 0;
    private long bytesWritten = 0;
    private boolean overwrite = false;
    private int fileIndex = 0;
    OutputStream out = null;

    public RollingFileOutputStream3(String path, long maxBytes, boolean overwrite) throws PgpException {
        super();
        this.maxBytes = maxBytes;
        this.path = path;
        this.overwrite = overwrite;
        openFile(path);
    }

    private void openFile(String path) throws PgpException {
        // Without a run of '?' the current file is kept open on rotation.
        if (out != null && !(maxBytes > 0 && path.indexOf("?") > 0)) {
            bytesWritten = 0;
            return;
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ex) {
            throw new PgpException(304, "Error closing file \"" + path + "\".");
        }

        bytesWritten = 0;
        // with a size limit, the run of '?' in the path is replaced by the zero-padded file index
        if (!(maxBytes <= 0) && path.indexOf("?") > 0) {
            int fileNum = 0;
            // Counts the '?' characters to get the pad width. Example: "log???.txt" with fileIndex
            // 7 becomes "log007.txt".
            int i = path.indexOf("?");
            while (i < path.length() && path.charAt(i) == 63) {
                fileNum++;
                i++;
            }

            String fileNumString;
            // Prepends zeros up to the run width. An index wider than the run is used in full, so
            // 1000 in "???" stays 1000.
            for (fileNumString = "" + fileIndex; fileNum > fileNumString.length(); fileNumString = "0" + fileNumString) {
            }

            // Only the parameter is rewritten; the field keeps the pattern, so each rotation
            // substitutes the next index.
            path = path.substring(0, path.indexOf("?")) + fileNumString + path.substring(path.indexOf("?") + fileNum);
            // Counts numbered files opened from 0, so getFileIndex returns how many have been
            // opened; it stays 0 without a '?' run.
            fileIndex++;
        }

        boolean exists = new File(path).exists();
        // Checked for every numbered file, so rotating onto an existing file fails in the middle
        // of a write.
        if (!overwrite && exists) {
            throw new PgpException(8, "File \"" + path + "\" exists and Overwrite is set to false.");
        }

        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
        } catch (IOException ex) {
            throw new PgpException(3, "Cannot create file \"" + path + "\".");
        }
    }

    @Override
    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    @Override
    public void write(byte[] buf, int offset, int count) throws IOException {
        int num;
        if (buf == null) {
            throw new NullPointerException();
        } else if ((offset < 0) || (offset > buf.length) || (count < 0) ||
                ((offset + count) > buf.length) || ((offset + count) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (count == 0) {
            return;
        }

        while (count > 0) {
            num = count;
            if (maxBytes > 0L) {
                // Each chunk is capped at the room left in the current file. Example: maxBytes 100
                // with 90 written and 25 to write puts 10 bytes here, rotates, and puts 15 in the
                // next file.
                num = (int) Math.min(count, maxBytes - bytesWritten);
            }

            out.write(buf, offset, num);
            count -= num;
            offset += num;
            bytesWritten += (long) num;
            // Block writes rotate right after the limit is reached.
            if (!(maxBytes <= 0L) && bytesWritten >= maxBytes) {
                openFile(path);
            }
        }

    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void write(int b) throws PgpException {
        // The single-byte write rotates lazily: it checks before writing whether earlier writes
        // filled the file.
        if (!(maxBytes <= 0L) && bytesWritten >= maxBytes) {
            openFile(path);
        }

        try {
            out.write(b);
        } catch (IOException ex) {
            throw new PgpException(3, "Cannot create file \"" + path + "\".");
        }

        bytesWritten++;
    }

    public int getFileIndex() {
        return fileIndex;
    }

}
