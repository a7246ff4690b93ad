package LanneTro;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Default implementation of the {@link NetworkIo} interface. It uses the
 * standard Java networking and file classes.
 */
class DefaultNetworkIo implements NetworkIo {

  /**
   * Always returns false.
   */
  public boolean canReuse (DatagramSocket sock) {
    return false;
  }

  /**
   * Sets the receive buffer size for the socket.
   */
  public void setSocketReceiveBuffer (Socket s, int size)
    throws SocketException
  {
    // Sizes of 2048 or less leave the platform default unchanged; the same threshold applies to
    // every buffer setter here.
    if (size > 2048) {
      s.setReceiveBufferSize(size);
    }
  }

  /**
   * Sets the send buffer size for the specified socket.
   */
  public void setSocketSendBuffer (Socket s, int size)
    throws SocketException
  {
    if (size > 2048) {
      s.setSendBufferSize(size);
    }
  }

    /**
     * Creates a datagram socket bound to a specific local address and port.
     */
    public DatagramSocket createDatagramSocket (InetAddress address, int port, boolean reused)
      throws IOException
    {
      // The reused flag is ignored; a new socket is always bound.
      return new DatagramSocket(port, address);
    }

/*
     * Connects the datagram socket to the specified address
     * and port to restrict incoming and outgoing datagram
     * packets to that address and port.
     */
    public void connectDatagram (DatagramSocket s, InetAddress address, int port)
      throws IllegalArgumentException, SecurityException
    {
      s.connect(address, port);
    }

    /**
     * Sets the receive buffer size for the datagram socket.
     */
    public void setDatagramReceiveBuffer (DatagramSocket s, int size)
      throws SocketException
    {
      if (size > 2048) {
        s.setReceiveBufferSize(size);
      }
    }

    /**
     * Sets the send buffer size for the datagram socket.
     */
    public void setDatagramSendBuffer (DatagramSocket s, int size)
      throws SocketException
    {
      if (size > 2048) {
        s.setSendBufferSize(size);
      }
    }

    /**
     * Sets the data values in the specified DatagramPacket object.
     */
    public void setPacketData (DatagramPacket packet,byte[] buffer,int offset,
                               int length) {
      packet.setData(buffer, offset, length);
    }

  //--------------------------------------------------------------------------
  /**
   * Creates a temporary file.
   *
   * @return The created file reference.
   * @exception DriverException
   */
  public File createTempFile() throws DriverException {
    return createTempFileIn((String)null);
  } // createTempFile

  //--------------------------------------------------------------------------
    /**
     * Creates a temporary file in the specified directory.
     *
     * @param dirPath  The path to the directory in which to create the file.
     * If no such directory exists, creates the file in the default temp location.
     * @return The File reference associated with the created file.
     * @exception DriverException
     */
    public File createTempFileIn (String dirPath)
      throws DriverException
    {
      try {
        File dir = null;

        if (dirPath != null && dirPath.length() > 0) {
          dir = new File(dirPath);
          // Verify that the directory exists; otherwise, default to default
          // temp file location (dir == null).
          if (!dir.exists()) {
            // A missing directory falls back to the system temp directory instead of failing.
            dir = null;
          }
        }

        // A null suffix makes the JDK use ".tmp".
        return File.createTempFile("ipw", null, dir);
      }
      catch (IOException exception) {
        String emsg = "Error creating temporary file: " + DriverException.messageOf (exception);
        // IO failures are reported as DriverException code 285.
        throw new DriverException(285, emsg);
      }
    } // createTempFileIn

  //--------------------------------------------------------------------------
  /**
   * Returns a list of the root directories (names of the available mounted
   * file systems).
   *
   * @return A list of the root directories.
   */
  public File[] listRoots() {
    return File.listRoots();
  }

    /**
     * Opens a file for reading and writing, positioned at and sized to the
     * given length.
     * @param name The file path to open.
     * @param allocSize The length to set.
     */
    public RandomAccessFile openPreallocatedFile (
      String name,
      long allocSize)
      throws IOException
    {
      RandomAccessFile rcFile = new RandomAccessFile(name, "rw");
      // The file pointer is left at allocSize, so writes append past the preallocated region
      // unless the caller seeks.
      rcFile.seek(allocSize);
      // setLength extends or truncates the file to exactly allocSize bytes.
      rcFile.setLength(allocSize);

      return rcFile;
    }

  //--------------------------------------------------------------------------

} // DefaultNetworkIo
