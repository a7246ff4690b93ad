/*
 * Implements the network and file bridge with plain java.net and java.io calls. The buffer-size
 * setters pass a size on to the socket only when it is above 2048. The temp-file and random-access
 * helpers wrap File and RandomAccessFile.
 */
package GardeZa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

class DefaultSocketFactory implements NetworkBridge
{

  public boolean isConnected(DatagramSocket socket)
  {
    // Reports false for every datagram socket, whatever its actual state.
    return false;
  }

  public void setSendBufferSize(Socket socket, int size) throws SocketException
  {
    // Sizes of 2048 or less leave the socket default unchanged.
    if (size > 2048)
      socket.setSendBufferSize(size);
  }

  public void setReceiveBufferSize(Socket socket, int size) throws SocketException
  {
    // As above, sizes of 2048 or less are ignored.
    if (size > 2048)
      socket.setReceiveBufferSize(size);
  }

  public DatagramSocket createDatagramSocket(InetAddress inetAddress, int port, boolean reuseAddress) throws IOException
  {
    return new DatagramSocket(port, inetAddress);
  }

  public void connectSocket(DatagramSocket socket, InetAddress inetAddress, int port) throws IllegalArgumentException, SecurityException
  {
    socket.connect(inetAddress, port);
  }

  public void setDatagramSendBufferSize(DatagramSocket socket, int size) throws SocketException
  {
    if (size > 2048)
      socket.setSendBufferSize(size);
  }

  public void setDatagramReceiveBufferSize(DatagramSocket socket, int size) throws SocketException
  {
    if (size > 2048)
      socket.setReceiveBufferSize(size);
  }

  public void setPacketData(DatagramPacket datagram, byte[] data, int length1, int length2)
  {
    datagram.setData(data, length1, length2);
  }

  @Override
  public File getTempDir() throws ProtocolException {
    // With no directory name, getTempFile creates an empty file in the system default temporary
    // directory and returns it.
    return getTempFile(null);
  }
  @Override
  public File getTempFile(String dirName) throws ProtocolException
  {
    try
    {
      File tempDir = null;
      // A null, empty or nonexistent directory name falls back to the default temporary directory;
      // the null suffix gives a name with the ipw prefix and a .tmp suffix.
      if ((dirName != null) && dirName.length() > 0)
      {
        tempDir = new File(dirName);
        if (!tempDir.exists())
          tempDir = null;
      }
      return File.createTempFile("ipw", null, tempDir);
    } 
    catch (IOException e) {  
        // Any IOException is rethrown as a ProtocolException that carries the cause's description.
        String message= "Error creating temporary file: " + ProtocolException.describe(e);
        throw new ProtocolException(285, message);
    }

  }

  @Override
  public File[] getRootFiles() {
    return File.listRoots();
  }

  @Override
  public RandomAccessFile openRandomAccess(String name, long offset) throws IOException {
    // Opens the file for read and write, creating it if it is absent, then sets its length to
    // exactly offset bytes, so any content past offset is dropped and writes start there; for
    // example, offset 0 empties the file.
    RandomAccessFile raf = new RandomAccessFile(name, "rw");
    raf.seek(offset);
    raf.setLength(offset);
    return raf;
  }
  
}
