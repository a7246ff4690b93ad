package GardeZa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Groups the socket, datagram packet, temp file and root file operations that callers go through.
 */
interface NetworkBridge {

	boolean isConnected(DatagramSocket socket);

	void setSendBufferSize(Socket socket, int size) throws SocketException;

	void setReceiveBufferSize(Socket socket, int size) throws SocketException;

	DatagramSocket createDatagramSocket(InetAddress address, int port, boolean broadcast) throws IOException;

	void connectSocket(DatagramSocket socket, InetAddress address, int port) throws IllegalArgumentException,
			SecurityException;

	void setDatagramSendBufferSize(DatagramSocket socket, int size) throws SocketException;

	void setDatagramReceiveBufferSize(DatagramSocket socket, int size) throws SocketException;

	void setPacketData(DatagramPacket packet, byte[] data, int position, int length);

	File getTempDir() throws ProtocolException;

	File getTempFile(String prefix) throws ProtocolException;

	File[] getRootFiles();

	/**
	 * virtualSize is passed along with the file name; how it is applied depends on the
	 * implementation.
	 */
	RandomAccessFile openRandomAccess(String file, long virtualSize) throws IOException;

}
