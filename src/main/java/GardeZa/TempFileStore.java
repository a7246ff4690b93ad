/*
 * Provides file helpers. One picks an unused temporary file name in a directory. The other reopens
 * a file, cut to a given length, for writing at that position. A static counter shared by all
 * instances gives unique names to the copies that truncation makes.
 */
package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketException;

public class TempFileStore implements PlatformSupport {

  /**
   * Every truncation in openFileAt takes the next value of this counter for its temporary name.
   */
  static int tempCounter = 0;

  public void setSocketOption(Socket socket, int interval) throws SocketException {
  }

  public void setSocketLinger(Socket socket, int size) throws SocketException {
  }

  /**
   * Names are ipw, then the current thread's hash code, then a counter: ipw<hash>0.tmp first, then
   * 1, 2 and so on. The file is only named, not created, and error 285 is thrown once every name
   * from 0 through 9999 already exists.
   */
  public File createTempFile(String path) throws ApiException {
    Thread currentThread = Thread.currentThread();
    int threadId = currentThread.hashCode();

    String queryTemp = deconstructTempFile(path);
    File file = new File(queryTemp + "ipw" + threadId + "0.tmp");
    int t = 1;
    while (file.exists()) {
      if (t == 10000)
        throw new ApiException(285, "Could not create temporary file.");
      file = new File(queryTemp + "ipw" + threadId + "" + t + ".tmp");
      t++;
    }
    return file;
  }

  /**
   * A null or empty path, or one that does not exist, yields an empty prefix, so the name is
   * relative to the working directory. Otherwise the path gets a trailing slash.
   */
  private String deconstructTempFile(String path) throws ApiException {
    if ((path == null) || (path.length() <= 0))
      return "";

    if (!path.endsWith("/"))
      path += "/";

    if (new File(path).exists())
      return path;

    return "";
  }

  // Keeps only the first offset bytes of an existing file and opens it positioned at offset.
  public RandomAccessFile openFileAt(String name, long offset) throws IOException {
    RandomAccessFile rda;
    File file = new File(name);
    // Offset 0 means starting over: any existing file is deleted and an empty one is opened.
    if (offset == 0) {
      if (file.exists())
        file.delete();
      rda = new RandomAccessFile(name, "rw");
    } else {
      if (file.exists()) {
        // The original is renamed aside, its first offset bytes are copied back under the original
        // name, and the renamed file is then deleted.
        File tempFile = new File(name + tempCounter++);
        file.renameTo(tempFile);

        InputStream in = new FileInputStream(tempFile);
        OutputStream out = new FileOutputStream(name);
        byte[] buffer = new byte[4096];
        int length;
        long totalBytes = 0;
        while ((length = in.read(buffer)) != -1) {
          boolean terminate = false;
          // The last chunk is cut so the copy ends exactly at offset. For example, offset 5000
          // with 4096-byte reads copies 4096 bytes and then 904. A file shorter than offset is
          // copied whole.
          if ((totalBytes + length) >= offset) {
            terminate = true;
            length = (int) (offset - totalBytes);
          }
          out.write(buffer, 0, length);
          totalBytes += length;
          if (terminate)
            break;
        }

        out.close();
        in.close();
        tempFile.delete();
      }
      // If the file is shorter than offset, or did not exist, the position ends up past the end of
      // the file.
      rda = new RandomAccessFile(name, "rw");
      rda.seek(offset);
    }
    return rda;
  }
}
