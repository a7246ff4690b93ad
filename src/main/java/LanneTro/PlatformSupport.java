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
 * Groups the socket, datagram packet, temp file and root file operations that a platform supplies.
 */
interface PlatformSupport
{
	boolean canReuse(DatagramSocket socket);

	void configureSocket(Socket socket, int useOldParameterListCall) throws SocketException;

	void applySocketOption(Socket datagramSocket, int option) throws SocketException;

	DatagramSocket createDatagramSocket(InetAddress addr, int port, boolean useOldParameterListCall)
			throws IOException;

	void connectDatagramSocket(DatagramSocket socket, InetAddress addr, int port)
			throws IllegalArgumentException, SecurityException;

	void configureDatagramSocket(DatagramSocket socket, int useStorageOnlyCall) throws SocketException;

	void setDatagramOption(DatagramSocket socket, int option) throws SocketException;

	void setPacketData(DatagramPacket packet, byte[] data, int off, int len);

	File createTempFile() throws DriverException;

	File createTempFileIn(String dir) throws DriverException;

	File[] listFiles();

	RandomAccessFile openTruncatedFile(String name, long length) throws IOException;
}
