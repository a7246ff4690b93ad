/*
 * Declares platform operations for stream, datagram and multicast sockets, temporary and
 * random-access files, file reading, text transformation and file-system roots, so callers work
 * through one implementation of this interface.
 */
package GardeZa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

interface SocketOps {
	boolean isClosedDatagram(DatagramSocket socket);

	void setSendBufferSize(Socket socket, int size) throws SocketException;

	int getSendBufferSize(Socket socket) throws SocketException;

	void setReceiveBufferSize(Socket socket, int size) throws SocketException;

	int getReceiveBufferSize(Socket socket) throws SocketException;

	/**
	 * Takes an address and port plus a flag for address reuse.
	 */
	DatagramSocket createDatagramSocket(InetAddress ip, int port, boolean reuseAddress) throws IOException;

	/**
	 * Declares the unchecked IllegalArgumentException and SecurityException explicitly, the only
	 * method here that does.
	 */
	void connectDatagram(DatagramSocket socket, InetAddress address, int port)
			throws IllegalArgumentException, SecurityException;

	void setDatagramTimeout(DatagramSocket socket, int timeout) throws SocketException;

	int getDatagramReceiveBuffer(DatagramSocket socket) throws SocketException;

	void setDatagramReceiveBuffer(DatagramSocket socket, int size) throws SocketException;

	int getDatagramSendBuffer(DatagramSocket socket) throws SocketException;

	MulticastSocket createMulticastSocket(InetAddress group, int port, boolean reuseAddress) throws IOException;

	void setMulticastTtl(MulticastSocket socket, int ttl) throws IOException;

	int getMulticastTtl(MulticastSocket socket) throws IOException;

	/**
	 * Fills the packet from the range of data given by offset and length.
	 */
	void fillPacket(DatagramPacket packet, byte[] data, int offset, int length);

	/**
	 * Temporary file creation reports failure through ErrorUtil rather than IOException.
	 */
	File createTempFile() throws ErrorUtil;

	File createTempFileIn(String dir) throws ErrorUtil;

	String readFileText(String path) throws IOException;

	String transformString(String text, String format, String replace);

	File[] listRoots();

	RandomAccessFile openRandomAccess(String path, long size) throws IOException;
}
