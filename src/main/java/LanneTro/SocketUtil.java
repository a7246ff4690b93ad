package LanneTro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * SocketHelper implementation which leaves most socket options unchanged.
 */

public class SocketUtil implements SocketHelper
{
  /**
   * Always reports the datagram socket as not open.
   */
  public boolean isOpen(DatagramSocket socket)
  {
	return false;
  }

  /**
   * Does nothing; SO_TIMEOUT of the socket is left unchanged.
   */
  public void setSoTimeout(Socket socket, int timeoutMillis) throws SocketException
  {
  }

  /**
   * Does nothing; SO_SNDBUF of the socket is left unchanged.
   * @throws SocketException
   */
  public void setSendBufferSize(Socket socket, int sizeBytes) throws SocketException
  {
  }

  /**
   * Creates datagram socket and binds to given port.
   * @throws BindException
   */
  public DatagramSocket createDatagramSocket(InetAddress interfaceAddress, int port, boolean provideFamily)
	  throws IOException
  {
	return new DatagramSocket(port, interfaceAddress);
  }

  /**
   * Does nothing; the datagram socket is not connected.
   * @throws IllegalArgumentException
   * @throws SecurityException
   */
  public void connectDatagramSocket(DatagramSocket socket, InetAddress host, int port) throws IllegalArgumentException, SecurityException
  {
  }

  /**
   * Does nothing; SO_TIMEOUT of the datagram socket is left unchanged.
   * @throws SocketException
   */
  public void setDatagramTimeout(DatagramSocket socket, int timeoutMillis) throws SocketException
  {
  }

  /**
   * Does nothing; SO_SNDBUF of the datagram socket is left unchanged.
   * @throws SocketException
   */
  public void setDatagramBufferSize(DatagramSocket socket, int sizeBytes) throws SocketException
  {
  }

  /**
   * Set buffer and size for datagram packet, using a copy of the given data.
   */
  public void setPacketData(DatagramPacket packet, byte[] buffer, int offset, int size)
  {
	byte[] buf = new byte[size];
	System.arraycopy(buffer, offset, buf, 0, size);

	packet.setData(buf);
	packet.setLength(size);
  }

  /**
   * Finds a temporary file name that is not in use yet.
   * @return File instance referencing to temporary file.
   */
  public File getCacheFile() throws ConfigException {
	// Names are ipw<thread hash><n>.tmp. After 10000 names already in use, it throws.
	int id = Thread.currentThread().hashCode();
	File cacheFile = new File("ipw" + id + "0.tmp");
	int i = 1;
	while (cacheFile.exists())
	{
	  if (i == 10000)
		throw new ConfigException(285,
			"Could not create temporary file.");

	  cacheFile = new File("ipw" + id + "" + i + ".tmp");
	  i++;
	}
	return cacheFile;
  }

  static int fileCounter = 0;

  /**
   * Open RandomAccessFile positioned at given offset; existing data after the offset is dropped.
   * @param fileName Name of the file.
   * @param offset Offset in bytes where to start.
   * @return Instance of RandomAccessFile for given file.
   */
  public RandomAccessFile openRandomAccessFile(String fileName, long offset) throws IOException {
	File file = new File(fileName);
	// Offset 0 means a fresh file: any existing one is removed first.
	if (offset == 0) {
	  if (file.exists())
		file.delete();

	  return new RandomAccessFile(fileName, "rw");
	}

	if (file.exists()) {
	  //if a file exists, and offset is set, we basically need to copy all file data up to offset
	  //from existing file
	  File tmpFile = new File(fileName + fileCounter++);
	  // The old data is moved aside, then only its first offset bytes are copied back into
	  // fileName.
	  file.renameTo(tmpFile);

	  FileInputStream fis = new FileInputStream(tmpFile);
	  FileOutputStream fos = new FileOutputStream(fileName);

	  byte[] buf = new byte[4096];
	  long read = 0;
	  int counter = 0;
	  while ((counter = fis.read(buf)) != -1) {
		boolean rest = (read + counter >= offset);

		// In the last chunk, only offset minus read bytes are written, so the copy ends exactly at
		// offset.
		fos.write(buf, 0, rest ? (int)(offset - read) : counter);

		if (rest) {
		  break;
		}

		read += counter;
	  }

	  fos.close();
	  fis.close();
	  tmpFile.delete();
	}

	RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
	// If the file is shorter than offset, the seek moves past its end.
	raf.seek(offset);
	return raf;
  }
}
