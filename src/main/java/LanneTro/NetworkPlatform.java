/*
 * Groups socket, datagram, multicast and file helpers behind one interface; it declares only the
 * signatures that implementations must provide. The socket side pairs setters and getters for
 * timeout and send-buffer size on TCP sockets, for timeout and buffer size on datagram sockets,
 * and for TTL on multicast sockets. The datagram and multicast factory methods each take an
 * address, a port and a reuse-address flag. The file side covers the temp directory, name lookup,
 * path canonicalisation and three-part joining, filesystem roots and random-access opening with a
 * length.
 */
package LanneTro;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

interface NetworkPlatform {
   boolean isBroadcast(DatagramSocket socket);

   void setSocketTimeout(Socket socket, int timeout) throws SocketException;

   int getSocketTimeout(Socket socket) throws SocketException;

   void setSendBufferSize(Socket socket, int size) throws SocketException;

   int getSendBufferSize(Socket socket) throws SocketException;

   DatagramSocket createDatagramSocket(InetAddress address, int port, boolean reuseAddress) throws IOException;

   void connectDatagram(DatagramSocket socket, InetAddress address, int port) throws IllegalArgumentException, SecurityException;

   void setDatagramTimeout(DatagramSocket socket, int timeout) throws SocketException;

   int getDatagramTimeout(DatagramSocket socket) throws SocketException;

   void setDatagramBufferSize(DatagramSocket socket, int size) throws SocketException;

   int getDatagramBufferSize(DatagramSocket socket) throws SocketException;

   MulticastSocket createMulticastSocket(InetAddress address, int port, boolean reuseAddress) throws IOException;

   void setMulticastTtl(MulticastSocket socket, int ttl) throws IOException;

   int getMulticastTtl(MulticastSocket socket) throws IOException;

   void fillPacket(DatagramPacket packet, byte[] data, int offset, int length);

   File getTempDirectory() throws ServiceException;

   File getFileFor(String name) throws ServiceException;

   String canonicalPath(String path) throws IOException;

   String joinPath(String first, String second, String third);

   File[] listRoots();

   RandomAccessFile openRandomAccess(String path, long length) throws IOException;
}
