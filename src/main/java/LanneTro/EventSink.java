package LanneTro;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Receives events identified by source, type and name, with either an integer or a boolean value.
 */
public interface EventSink {

	public void onIntEvent(byte[] bytes, String source, String type, String event, int eventId, int sessionId);

	public void onBoolEvent(byte[] bytes, String source, String type, String event, boolean eventId);

	// The datagram connection calls its socket operations through this type as well.

	/**
	 * A datagram socket bound to addr and port (a null addr is the wildcard address); share lets
	 * other sockets bind the same port, and is set before binding.
	 */
	public static DatagramSocket createSocket(InetAddress addr, int port, boolean share) throws IOException {
		DatagramSocket socket = new DatagramSocket((SocketAddress) null);
		try {
			socket.setReuseAddress(share);
			socket.bind(new InetSocketAddress(addr, port));
		} catch (IOException ex) {
			socket.close();
			throw ex;
		}
		return socket;
	}

	public static boolean isLocalPortShared(DatagramSocket socket) throws SocketException {
		return socket.getReuseAddress();
	}

	public static void connectSocket(DatagramSocket socket, InetAddress addr, int port) {
		socket.connect(addr, port);
	}

	/**
	 * Only a size above the 2048-byte default is given to the socket.
	 */
	public static void setSendBufferSize(DatagramSocket socket, int size) throws SocketException {
		if (size > 2048) {
			socket.setSendBufferSize(size);
		}
	}

	/**
	 * Only a size above the 2048-byte default is given to the socket.
	 */
	public static void setReceiveBufferSize(DatagramSocket socket, int size) throws SocketException {
		if (size > 2048) {
			socket.setReceiveBufferSize(size);
		}
	}

	/**
	 * Points the packet at data[offset, offset+length).
	 */
	public static void fillPacket(DatagramPacket packet, byte[] data, int offset, int length) {
		packet.setData(data, offset, length);
	}

}
