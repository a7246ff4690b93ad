/*
 * An OutputStream that writes to one file. When the split size is positive and the name holds a
 * run of '?' after its first character, it rolls over to a new numbered file each time the split
 * size is reached. The name is kept as a template. The constructor opens the first file through
 * openNextFile, which substitutes the zero-padded fileIndex for the '?' run, closes the previous
 * stream and opens the next one.
 */
package LanneTro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class RollingFileOutputStream2
    extends OutputStream {

  OutputStream stream = null;
  private boolean overwrite = false;
  private String fileName = "";
  private long splitSize = 0L;
  private long bytesWritten = 0L;
  private int fileIndex = 0;

  public RollingFileOutputStream2(String filename, long maxSize, boolean overwriteFile)
      throws ServiceException {

    splitSize = maxSize;
    fileName = filename;
    overwrite = overwriteFile;

    openNextFile(filename);
  }

  private void openNextFile(String filename)
      throws
      ServiceException {

    // Without a run of '?' the current file is kept open on rotation.
    if ( (stream != null) && !( (splitSize > 0L) && (filename.indexOf("?") > 0))) {
      bytesWritten = 0L;
      return;
    }
    try {
      if (stream != null) {
        stream.close();
      }
    }
    catch (IOException e) {
      throw new ServiceException(304, "Error closing file \"" + filename + "\".");
    }

    bytesWritten = 0L;

    // Replace the run of '?' placeholders with the zero-padded file index
    if ( (splitSize > 0L) && (filename.indexOf("?") > 0)) {
      int start = filename.indexOf("?");

      int count = 0;
      for (int pos = start; (pos < filename.length()) && (filename.charAt(pos) == '?'); pos++) {
        count++;
      }
      String number = "" + fileIndex;
      while (count > number.length()) {
        number = "0" + number;
      }
      filename = filename.substring(0, start) + number + filename.substring(start + count);
      fileIndex++;
    }

    String path = filename;

    boolean exists = (new File(path)).exists();

    // Existing files are refused when overwrite is false, both for the first file and for every
    // rolled file. Otherwise FileOutputStream truncates them.
    if ( (!overwrite) && (exists)) {
      throw new ServiceException(8, "File \"" + path + "\" exists and Overwrite is set to false.");
    }
    try {
      stream = new FileOutputStream(path);
    }
    catch (IOException e) {
      throw new ServiceException(3, "Cannot create file \"" + path + "\".");
    }
  }

  @Override
  public void write(byte[] data)
      throws
      IOException {

    write(data, 0, data.length);
  }

  @Override
  public void write(byte[] data, int offset, int length)
      throws IOException {

    if (data == null) {
      throw new NullPointerException();
    }
    if ( (offset < 0) || (offset > data.length) || (length < 0) ||
        (offset + length > data.length) || (offset + length < 0)) {
      throw new IndexOutOfBoundsException();
    }

    if (length == 0) {
      return;
    }
    // Each chunk is capped at the room left in the current file. With a split size of 100 and 90
    // bytes written, a 25-byte write puts 10 bytes in this file and 15 in the next.
    while (length > 0) {
      int chunk = length;
      if (splitSize > 0L) {
        chunk = (int) Math.min(length, splitSize - bytesWritten);
      }

      stream.write(data, offset, chunk);

      offset += chunk;
      length -= chunk;
      bytesWritten += chunk;
      if ( (splitSize > 0L) && (bytesWritten >= splitSize)) {
        openNextFile(fileName);
      }
    }
  }

  @Override
  public void flush()
      throws IOException {

    stream.flush();
  }

  @Override
  public void close()
      throws IOException {

    stream.close();
  }

  @Override
  public void write(int value)
      throws
      ServiceException {

    // Unlike the array write, this rolls over before writing, so a file that reaches exactly the
    // split size stays open until the next byte arrives.
    if ( (splitSize > 0L) && (bytesWritten >= splitSize)) {
      openNextFile(fileName);
    }
    try {
      stream.write(value);
    }
    catch (IOException e) {
      throw new ServiceException(3, "Cannot create file \"" + fileName + "\".");
    }

    bytesWritten += 1L;
  }

  /**
   * Returns the index the next rolled file will use: 1 after the constructor when rolling is
   * active, otherwise 0.
   */
  public int getFileIndex() {

    return fileIndex;
  }
}
