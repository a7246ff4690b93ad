package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;

/**
 * Default implementation of {@link SocketOps}.
 */
public class SocketIoHelper implements SocketOps {

  /*
   * Socket Basic interfaces
   */
  
  @Override
  public boolean isClosedDatagram(DatagramSocket ds) {
    return false;
  }
  
  @Override
  public  void setSendBufferSize(Socket s, int size) throws SocketException {
    return;
  }
  
  @Override
  public  int getSendBufferSize(Socket s) throws SocketException {
    return 2048;
  }
  
  @Override
  public  void setReceiveBufferSize(Socket s, int size) throws SocketException {
    return;
  }
  
  @Override
  public  int getReceiveBufferSize(Socket s) throws SocketException {
    return 2048;
  }
  
  /*
   * Datagram Socket Related interfaces
   */
  
  @Override
  public DatagramSocket createDatagramSocket(InetAddress address, int iPort, boolean cleanup) throws IOException {
    return new DatagramSocket(iPort, address);
  }

  @Override
  public  void connectDatagram(DatagramSocket ds, InetAddress address, int iPort) throws IllegalArgumentException, SecurityException {
  }
  
  @Override
  public  void setDatagramTimeout(DatagramSocket ds, int timeoutMillis) throws SocketException {
  }
  
  @Override
  public  int getDatagramReceiveBuffer( DatagramSocket ds) throws SocketException {
    return 0;
  }

  @Override
  public  void setDatagramReceiveBuffer(DatagramSocket ds, int size) throws SocketException {
  }
  
  @Override
  public  int getDatagramSendBuffer(DatagramSocket ds) throws SocketException {
    return 0;
  }

 /*
  * Multicast Socket Related interfaces
  */
  
  @Override
  @SuppressWarnings("deprecation")
  public MulticastSocket createMulticastSocket(InetAddress address, int iPort, boolean cleanup) throws IOException {
    return new java.net.MulticastSocket(iPort);
  }
    
  @Override
  public  void setMulticastTtl(MulticastSocket ms, int iTtl) throws IOException {
    // The cast keeps only the low 8 bits, so 300 becomes 44.
    ms.setTTL((byte)iTtl);
  }
  
  @Override
  public  int getMulticastTtl(MulticastSocket ms) throws IOException {
    return ms.getTTL();
  }

  
  /*
   * Copies the given range of raw data into the packet
   */
  
  @Override
  public void fillPacket(DatagramPacket ipwNativePkt, byte[] rawData, int offset, int length) {
    byte[] temp = new byte[length];
    // Copying means later changes to rawData do not reach the packet; a range past the end of
    // rawData throws.
    System.arraycopy(rawData, offset, temp, 0, length);
    ipwNativePkt.setData(temp);
    ipwNativePkt.setLength(length);
  }
  
  /**
   * Picks a temporary file name in the current directory that does not exist yet.
   * @return The new file.
   * @throws ErrorUtil when no free name is found.
   */
  @Override
  public File createTempFile() throws ErrorUtil {
    File tmpfile;
    int threadHash = Thread.currentThread().hashCode();
    int num = 0;

    while (true) {
      // The name joins thread hash and counter, so hash 12 with num 3 gives "ipw123.tmp".
      // Different pairs can produce the same name, and the existence check absorbs that.
      tmpfile = new File("ipw" + threadHash + num + ".tmp");

      // The file is only chosen here, not created.
      if (!tmpfile.exists())
        return tmpfile;

      // Gives up after trying counters 0 to 9999.
      if (++num == 10000)
        throw new ErrorUtil(285, "Could not create temporary file.");
    }
  }

  /**
   * Picks a temporary file name that does not exist yet in the given directory.
   * @param path The directory in which to create the file.
   * @return The new file.
   * @throws ErrorUtil when no free name is found.
   */
  @Override
  public File createTempFileIn(String path) throws ErrorUtil {
    File tmpfile;
    int threadHash = Thread.currentThread().hashCode();
    int num = 0;

    String dirname = resolveDirectory(path);

    while (true) {
      tmpfile = new File(dirname + "ipw" + threadHash + num + ".tmp");

      if (!tmpfile.exists())
        return tmpfile;

      if (++num == 10000)
        throw new ErrorUtil(285, "Could not create temporary file.");
    }
  }

  /**
   * Returns the directory with a trailing "/", or an empty string when it is not given or does not exist.
   * @param pathName a directory path
   * @return the directory prefix to use.
   */
  private String resolveDirectory(String pathName) throws ErrorUtil {
    if (pathName == null || pathName.length() == 0)
      return "";

    // Make sure pathName ends with directory separator
    if (!pathName.endsWith("/"))
      pathName = pathName + "/";

    File file = new File(pathName);

    // A missing directory silently falls back to the current directory.
    if (!file.exists()) {
      return "";
    }

    return pathName;
  }
  
  @Override
  public  String readFileText(String strFilename) throws IOException {
    return URLEncoder.encode(strFilename);
  }
  
  @Override
  public  String transformString(String original, String search, String replace) {
    // Replaces non-overlapping matches left to right: replacing "aa" with "b" in "aaa" gives "ba".
    int iSearchl = search.length();
    StringBuffer result = new StringBuffer();
    int pos = 0, npos;
    while (pos < original.length()) {
      npos = original.indexOf(search, pos);
      if (npos == -1) {
        result.append(original.substring(pos));
        break;
      }
      result.append(original.substring(pos, npos));
      result.append(replace);

      pos = npos + iSearchl;
    }
    return result.toString();
  }

  @Override
  public File[] listRoots() {
    return new File[0];
  }
  
  static int tempFileCounter = 0;
  
  /**
   * Opens the file for reading and writing at the given offset, keeping only the
   * first offset bytes of an existing file.
   * @param pathName the file path
   * @param offset the start offset
   * @return the opened file, positioned at offset
   * @throws IOException
   */
  @Override
  public RandomAccessFile openRandomAccess(String pathName, long offset) throws IOException {
	  File written = new File(pathName);
	  // Offset 0 means starting over, so any existing file is removed first.
	  if (offset == 0) {
		  if (written.exists())
			  written.delete();
		  return new RandomAccessFile(pathName, "rw");
	  }
	  if (written.exists()) {
		  // The static counter gives the set-aside copy a different name on each call within this
		  // process.
		  File temporary = new File(pathName+tempFileCounter++);
		  written.renameTo(temporary);
		  // copy data from the temporary file to limited scope of offset
		  FileInputStream fis = new FileInputStream(temporary);
		  FileOutputStream fos = new FileOutputStream(pathName);
		  byte[] buffer = new byte[4096];
		  long done = 0;
		  int read;
		  // Copies exactly offset bytes. With offset 5000 and 4096-byte reads, the first read
		  // writes 4096 and the second only 904 before stopping. A file shorter than offset is
		  // copied whole.
		  while ((read = fis.read(buffer)) != -1) {
			  boolean full = done+read >= offset;  
			  int count = (int)(full ? offset - done : read);
			  fos.write(buffer, 0, count);
			  if (full)
				  break;
			  done += read;
		  }
		  fos.close();
		  fis.close();
		  temporary.delete();
	  }	  
	  RandomAccessFile resume = new RandomAccessFile(pathName, "rw");
	  // Seeking past the end of a shorter file is allowed; the next write extends it.
	  resume.seek(offset);
	  return resume;
  }

}
