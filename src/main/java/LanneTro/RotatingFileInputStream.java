package LanneTro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a series of files as one stream when the path contains '?' characters, moving to the next
 * numbered file as each one runs dry.
 */
class RotatingFileInputStream extends java.io.InputStream {
  private InputStream s;

  private String path = "";
  private boolean rotate = false;
  private int normalFile = 0;

  /**
   * Instantiates a new rotating file input stream.
   * 
   * @param path the path
   * @throws PgpException the exception
   */
  public RotatingFileInputStream(String path) throws PgpException {
    super();
    this.path = path;
    openFile(path);
  }

  /**
   * Open file. A run of '?' in the path is replaced by the zero-padded file index.
   * 
   * @param path the path
   * @throws PgpException the exception
   */
  private void openFile(String path) throws PgpException {
    try {
      if (s != null){
        s.close();
      }
    }
    catch (java.io.IOException exc) {
      throw new PgpException(304, "Error closing file \"" + path + "\".");
    }

    boolean first = normalFile == 0;

    // A '?' at index 0 is not treated as a placeholder, since the test is greater than 0.
    if (path.indexOf("?") > 0) {
      rotate = true;

      int pq = path.indexOf("?");
      int ch = 0;
      int i = pq;
      // The run of '?' sets the minimum width; for "log???.txt" and index 7 the file opened is
      // "log007.txt".
      while (i < path.length() && path.charAt(i) == '?') {
        ch++;
        i++;
      }

      String id = "" + normalFile;
      while (ch > id.length()) {
        id = "0" + id;
      }

      path = path.substring(0, pq) + id + path.substring(pq + ch);
      // The index advances after every substitution, so the next open goes to the next file.
      normalFile++;
    }

    boolean exists = (new File(path)).exists();
    // A missing file is an error only for the first file, so a plain path without '?' must
    // exist.
    if (first && !exists) {
      throw new PgpException(4, "File \"" + path + "\" does not exist.");
    }

    try {
      s = new java.io.BufferedInputStream(new java.io.FileInputStream(path));
    }
    catch (java.io.IOException ioexc) {
      // Failing to open a later file ends the series: the stream becomes empty, reads return -1
      // and the index steps back to the last file opened.
      if (!first) {
        s = null;
        rotate = false;
        normalFile--;
      }
      else {
        throw new PgpException(4, "Cannot open file \"" + path + "\" for reading.");
      }
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read()
   */
  @Override
  public int read() throws IOException {
    // Switches to the next file when the current one has no bytes left, so the sequence reads as
    // one stream.
    if (rotate && available() == 0) {
      openFile(path);
    }

    if (s == null) {
      return -1;
    }
    else {
      return s.read();
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read(byte[])
   */
  @Override
  public int read(byte[] buf) throws IOException {
    return read(buf, 0, buf.length);
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read(byte[], int, int)
   */
  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    if (buf == null) {
      throw new NullPointerException();
    }
    else if (off < 0 || off > buf.length || len < 0 || off + len > buf.length || off + len < 0) {
      throw new IndexOutOfBoundsException();
    }

    if (len == 0) {
      return 0;
    }

    int l = 0;
    // The first byte is read outside the try so an error there reaches the caller; later errors
    // just end the read with the bytes already copied.
    int c = read();
    if (c == -1) {
      return -1;
    }
    buf[off] = (byte) c;
    l++;

    try {
      while (l < len) {
        c = read();
        if (c == -1) {
          break;
        }
        if (buf != null) {
          buf[off + l] = (byte) c;
        }
        l++;
      }
    }
    catch (IOException e) {
    }

    return l;
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#skip(long)
   */
  @Override
  public long skip(long n) throws IOException {
    // skip, mark, reset and markSupported act only on the current file and never move to the next.
    return s.skip(n);
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#available()
   */
  @Override
  public int available() throws IOException {
    // available() also moves to the next file, so checking it can open files.
    if (rotate && s.available() == 0) {
      openFile(path);
    }

    if (s == null) {
      return 0;
    }
    else {
      int a = s.available();

      return a;
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#close()
   */
  @Override
  public void close() throws IOException {
    if (s != null) {
      s.close();
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#mark(int)
   */
  @Override
  public void mark(int readlimit) {
    s.mark(readlimit);
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#reset()
   */
  @Override
  public void reset() throws IOException {
    s.reset();
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#markSupported()
   */
  @Override
  public boolean markSupported() {
    return s.markSupported();
  }

  /**
   * Gets the file index.
   */
  public int getFileIndex() {
    return normalFile;
  }
}
