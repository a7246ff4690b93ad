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
 * Socket, datagram and file calls that can be supplied per platform; {@link DefaultNetworkIo}
 * uses the standard Java classes.
 */
interface NetworkIo {
  boolean canReuse(DatagramSocket sock);

  void setSocketReceiveBuffer(Socket s, int size) throws SocketException;

  void setSocketSendBuffer(Socket s, int size) throws SocketException;

  DatagramSocket createDatagramSocket(InetAddress address, int port, boolean reused) throws IOException;

  void connectDatagram(DatagramSocket s, InetAddress address, int port) throws IllegalArgumentException, SecurityException;

  void setDatagramReceiveBuffer(DatagramSocket s, int size) throws SocketException;

  void setDatagramSendBuffer(DatagramSocket s, int size) throws SocketException;

  void setPacketData(DatagramPacket packet, byte[] buffer, int offset, int length);

  File createTempFile() throws DriverException;

  File createTempFileIn(String dirPath) throws DriverException;

  File[] listRoots();

  RandomAccessFile openPreallocatedFile(String name, long allocSize) throws IOException;
}
