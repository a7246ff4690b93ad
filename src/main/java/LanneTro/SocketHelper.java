/*
 * Declares platform-dependent socket and file operations. It covers checking, creating and
 * connecting datagram sockets, setting timeouts and buffer sizes on stream and datagram sockets,
 * filling packet data, and finding and opening a cache file. Implementations supply the behaviour;
 * the interface fixes only the signatures and the checked exceptions each may throw.
 */
package LanneTro;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

interface SocketHelper{
	
  public boolean isOpen(DatagramSocket socket);
  
  public void setSoTimeout(Socket socket, int timeout)
    throws SocketException;
  
  public void setSendBufferSize(Socket socket, int size)
    throws SocketException;
  
  public DatagramSocket createDatagramSocket(InetAddress address, int port, boolean reuse)
    throws IOException;
  
  public void connectDatagramSocket(DatagramSocket socket, InetAddress address, int port)
    throws IllegalArgumentException, SecurityException;
  
  public void setDatagramTimeout(DatagramSocket socket, int timeout)
    throws SocketException;
  
  public void setDatagramBufferSize(DatagramSocket socket, int size)
    throws SocketException;
  
  public void setPacketData(DatagramPacket packet, byte[] data, int off, int length);
  
  public File getCacheFile()
    throws ConfigException;
  
  public RandomAccessFile openRandomAccessFile(String path, long fileIndex)
    throws IOException;

}
