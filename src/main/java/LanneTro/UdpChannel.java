package LanneTro;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * UDP Channel implementation, handles the communication with remote hosts through the UDP protocol.
 */
public class UdpChannel extends BaseControl {

	/** The current state of the UDP channel */
	private int state = 1;

	/** The listener to which messages are delivered when received from the network */
	private StatusListener6 listener;

	/** The socket on which datagrams are exchanged. */
	private DatagramSocket socket = null;

	/** The pseudo-envelope of the message to exchange */
	private DatagramPacket packet;

	/** The thread handling the receptions */
	private ReceiveThread receiver;

	/** The advertised address of the opposite host */
	private String remoteHost = "";

	/** The advertised port of the opposite host */
	private int remotePort = 0;

	/** The address of the local host */
	private String localHost = "";

	/** The port of the local host */
	private int localPort = 0;

	/** The size of the reception buffer */
	private int inBufferSize = 2048;

	/** The size of the emission buffer */
	private int outBufferSize = 2048;

	/** A flag indicating whether or not messages can be received. */
	private boolean paused = true;

	/** A flag indicating whether the control operates as a connected socket. */
	private boolean useConnected = false;

	/** Unused flag. */
	private boolean unusedFlag = false;

	/** The maximum size of a UDP packet */
	private int maxPacketSize = 2048;

	/** A flag indicating whether or not the port is reused if already open */
	private boolean shareLocalPort = false;

	/** A flag to determine if the socket should remain active after a socket failure exception. */
	private boolean keepSocketActive = false;

	/**
	 * The tag receives data and errors only if it implements StatusListener6; otherwise both are
	 * dropped.
	 */
	public UdpChannel(final Object tag, final Object target) {
		super(target);

		if (tag instanceof StatusListener6)
			this.listener = (StatusListener6) tag;
	}

	/**
	 * Resets the socket with all default values
	 */
	public void reset() {
		// State 1 is inactive and 2 is active; this closes an existing socket and stops the
		// receiver before clearing fields.
		synchronized (lock) {
			close();
		}
		this.state = 1;
		this.socket = null;
		this.packet = null;
		this.receiver = null;
		this.remoteHost = "";
		this.remotePort = 0;
		this.localHost = "";
		this.localPort = 0;
		this.inBufferSize = 2048;
		this.outBufferSize = 2048;
		this.paused = true;
		this.useConnected = false;
		this.unusedFlag = false;
		this.maxPacketSize = 2048;
		this.shareLocalPort = false;
		this.keepSocketActive = false;
	}

	/**
	 * Gets or sets an option.
	 * 
	 * @param option The option to get or set.
	 */
	@Override
	protected String config(ParseOption option) throws ConfigException {

		// Every option returns its value when given key-only and an empty string after a set;
		// unmatched keys go to the base class.
		if (option.matchesKey("QOSFlags")) {
			if (!option.isKeyOnly())
				setQosFlags(option.getInt());
			else
				return "" + getQosFlags();
			return "";
		}

		if (option.matchesKey("ShareLocalPort")) {
			if (!option.isKeyOnly())
				setShareLocalPort(option.getBoolean());
			else
				return "" + isShareLocalPort();
			return "";
		}

		if (option.matchesKey("UseConnected")) {
			if (!option.isKeyOnly())
				setUseConnected(option.getBoolean());
			else
				return "" + isUseConnected();
			return "";
		}

		if (option.matchesKey("MaxPacketSize")) {
			if (!option.isKeyOnly())
				setMaxPacketSize(option.getInt());
			else
				return "" + getMaxPacketSize();
			return "";
		}

		if (option.matchesKey("InBufferSize")) {
			if (!option.isKeyOnly())
				setInBufferSize(option.getInt());
			else
				return "" + getInBufferSize();
			return "";
		}

		if (option.matchesKey("OutBufferSize")) {
			if (!option.isKeyOnly())
				setOutBufferSize(option.getInt());
			else
				return "" + getOutBufferSize();
			return "";
		}

		// AbsoluteTimeout is accepted but ignored
		if (option.matchesKey("AbsoluteTimeout")) {
			return "";
		}

		if (option.matchesKey("SocketHandle")) {
			if (!option.isKeyOnly())
				setSocket(option.getValue());
			else {
				return "" + getSocket();
			}
			return "";
		}

		if (option.matchesKey("TimeToLive")) {
			if (option.isKeyOnly())
				return "" + getTimeToLive();
			else
				setTimeToLive(option.getInt());
			return "";
		}

		if (option.matchesKey("KeepSocketActive")) {
			if (!option.isKeyOnly())
				this.keepSocketActive = option.getBoolean();
			else
				return keepSocketActive ? "True" : "False";
			return "";
		}

		if (option.matchesKey("LocalHost")) {
			if (option.isKeyOnly())
				return getLocalHost();
			else
				setLocalHost(option.getValue());
			return "";
		}

		if (option.matchesKey("LocalPort")) {
			if (option.isKeyOnly())
				return "" + getLocalPort();
			else
				setLocalPort(option.getInt());
			return "";
		}

		return super.config(option);
	}

	public void setSocket(Object value) throws ConfigException {
		// The value must be a DatagramSocket or the cast throws ClassCastException.
		socket = (DatagramSocket) value;
	}

	public Object getSocket() {
		return socket;
	}

	public void send(byte[] data) throws ConfigException {
		sendBytes(data);
	}

	public int getTimeToLive() {
		return 0;
	}

	public void setTimeToLive(int value) throws ConfigException {
		throw new ConfigException(702, "SetTimeToLive not yet implemented.");
	}

	public int getQosFlags() {
		return 0;
	}

	public void setQosFlags(int value) throws ConfigException {
		throw new ConfigException(702, "SetQOSFlags not yet implemented.");
	}

	public void setActive(boolean active) throws ConfigException {
		// Activating twice throws 104; deactivating an inactive control does nothing.
		synchronized (lock) {
			if (active) {
				if (state == 2) {
					throw new ConfigException(104, "Control is already Active.");
				}
				this.open();
			} else {
				if (state == 2) {
					this.close();
				}
			}
		}
	}

	/**
	 * State becomes 2 only after the socket exists and the receiver has started; any IOException
	 * tears down to state 1 first.
	 */
	private void open() throws ConfigException {
		try {
			createSocket();
			receiver = new ReceiveThread(daemonThreads);
			receiver.start();
			state = 2;
		} catch (IOException ex) {
			close();
			throw new ConfigException(ex);
		}
	}

	private void createSocket() throws IOException {
		// Close previous socket.
		if (socket != null) {
			socket.close();
			socket = null;
		}

		// An empty local host passes null so the socket binds to the wildcard address.
		final InetAddress localAddr = this.localHost.length() == 0 ? null : InetAddress.getByName(this.localHost);
		final InetAddress remoteAddr = InetAddress.getByName(this.remoteHost);

		// The reuse flag is read back from the socket, since the requested sharing may not take
		// effect.
		socket = socketHelper.openSocket(localAddr, this.localPort, shareLocalPort);
		shareLocalPort = socketHelper.isReuseAddress(socket);
		// The 100 ms receive timeout lets the receive loop wake to check its running flag; the
		// timeouts arrive as InterruptedIOException and are ignored.
		socket.setSoTimeout(100);
		if (useConnected) {
			// A connected socket needs a real remote port; the ConfigException thrown here also
			// goes through open()'s IOException handler.
			if (remotePort == 0)
				throw new ConfigException(116, "RemotePort can't be zero. Please specify a valid service port number.");
			socketHelper.connect(socket, remoteAddr, remotePort);
		}
		socketHelper.setSendBufferSize(socket, outBufferSize);
		socketHelper.setReceiveBufferSize(socket, inBufferSize);

		// Create the datagram that we will use for all send operations.
		packet = new DatagramPacket(emptyBuffer, 0, remoteAddr, remotePort);
	}

	private void close() {
		// Marked inactive first so the receive loop stops instead of reporting errors from the
		// closing socket.
		state = 1;
		if (receiver != null) {
			receiver.stopReceiving();
			receiver = null;
		}
		if (socket != null) {
			socket.close();
		}

		socket = null;
		packet = null;
	}

	/**
	 * Set a boolean value which indicates if the control will operate as a connected socket.
	 * 
	 * @param value True if the socket will only receive datagrams from the remote address
	 *              and port to which it is connected. 
	 */
	public void setUseConnected(boolean value) throws ConfigException {
		synchronized (lock) {
			if (state == 2) {
				throw new ConfigException(117, "Cannot change UseConnection while control is Active.");
			}
			this.useConnected = value;
		}
	}

	/**
	 * Returns whether the control operates as a connected socket.
	 */
	public boolean isUseConnected() {
		return this.useConnected;
	}

	/**
	 * Sets the max transmission unit for this control.
	 * 
	 * @param value The new value for the max pkt size.
	 */
	public void setMaxPacketSize(int value) throws ConfigException {
		synchronized (lock) {
			if (state == 2) {
				throw new ConfigException(112, "Cannot change the MaxPacketSize while control is Active.");
			}
			this.maxPacketSize = value;
		}
	}

	/**
	 * Return the value of the property.
	 */
	public int getMaxPacketSize() {
		return this.maxPacketSize;
	}

	/**
	 * Sends data to the host currently defined by the channel configuration
	 */
	public void sendData(byte[] data, int offset, int count) throws ConfigException {
		// A null array or zero count sends nothing and skips the active check.
		if (data == null || count == 0)
			return;

		synchronized (lock) {
			if (state != 2) {
				throw new ConfigException(109, "Control must be Active for this operation.");
			}
			// Send and byte counting occur under lock, so sends never interleave on the shared
			// packet.
			try {
				socketHelper.setPacketData(packet, data, offset, count);
				socket.send(packet);
				countBytes(count);
			} catch (IOException ex) {
				throw new ConfigException(ex);
			}
		}
	}

	/**
	 * Sends data to the host currently connected to the socket
	 * 
	 * @param data   Data to send.
	 */
	public void sendBytes(byte[] data) throws ConfigException {
		if (data == null || data.length == 0)
			return;

		this.sendData(data, 0, data.length);

	}

	/**
	 * Return a boolean flag which indicates if the control shares the local port number across multiple sockets.
	 */
	public boolean isShareLocalPort() {
		return this.shareLocalPort;
	}

	/**
	 * Sets a boolean flag which indicates if the control shares the local port number across multiple sockets.
	 * 
	 * @param flag True if the local port can be shared with another control.
	 */
	public void setShareLocalPort(boolean flag) throws ConfigException {
		synchronized (lock) {
			if (state == 2)
				throw new ConfigException(113, "Cannot change ShareLocalPort option while the control is Active.");
			shareLocalPort = flag;
		}
	}

	/**
	 * Sets the read buffer of this datagram socket.
	 * 
	 * @param value The value of the new buffer.
	 */
	public void setInBufferSize(int value) throws ConfigException {
		synchronized (lock) {
			if (state == 2) {
				try {
					// While active, the new size also goes to the open socket; if that fails, the
					// stored value is left unchanged.
					socketHelper.setReceiveBufferSize(socket, value);
				} catch (SocketException ex) {
					throw new ConfigException(ex);
				}
			}
			this.inBufferSize = value;
		}
	}

	/**
	 * Return the value of the property.
	 */
	public int getInBufferSize() {
		return this.inBufferSize;
	}

	/**
	 * Set the write buffer of this datagram socket.
	 * 
	 * @param value The value of the new buffer.
	 */
	public void setOutBufferSize(int value) throws ConfigException {
		synchronized (lock) {
			if (state == 2) {
				try {
					socketHelper.setSendBufferSize(socket, value);
				} catch (SocketException ex) {
					throw new ConfigException(ex);
				}
			}
			this.outBufferSize = value;
		}
	}

	/**
	 * Return the value of the property.
	 */
	public int getOutBufferSize() {
		return this.outBufferSize;
	}

	/**
	 * Set a property value.
	 */
	public void setLocalHost(String value) throws ConfigException {
		synchronized (lock) {
			if (state == 2)
				throw new ConfigException(107, "Cannot change the LocalHost while control is Active.");
			localHost = (value == null ? "" : value);
		}
	}

	/**
	 * Return a property value.
	 */
	public String getLocalHost() {
		synchronized (lock) {
			// While active, reports the address the socket is really bound to rather than the
			// configured name.
			if (state == 2)
				return socket.getLocalAddress().getHostAddress();
			else
				return this.localHost;
		}
	}

	/**
	 * Set the local port
	 * 
	 * @param value New local port..
	 */
	public void setLocalPort(int value) throws ConfigException {
		synchronized (lock) {
			if (state == 2)
				throw new ConfigException(106, "Cannot change the LocalPort while control is Active.");
			this.localPort = value;
		}
	}

	/**
	 * Return the value of a property.
	 */
	public int getLocalPort() {
		synchronized (lock) {
			// While active, report the port the socket is actually bound to.
			if (state == 2)
				return socket.getLocalPort();
			else
				return localPort;
		}
	}

	/**
	 * Set a property value.
	 */
	public void setRemoteHost(String value) throws ConfigException {
		synchronized (lock) {
			if (value == null)
				value = "";
			// While active, an unconnected channel retargets the shared packet at once; a
			// connected one cannot change.
			if (state == 2) {
				if (useConnected)
					throw new ConfigException(114, "Cannot change the RemoteHost when control is Active.");
				try {
					// An empty name is looked up as given by InetAddress.getByName.
					packet.setAddress(InetAddress.getByName(value));
				} catch (UnknownHostException ex2) {
					throw new ConfigException(ex2);
				}
			}

			this.remoteHost = value;
		}
	}

	/**
	 * Return the value of a property.
	 */
	public String getRemoteHost() {
		return this.remoteHost;
	}

	/**
	 * Set the remote port for sending or receiving datagram packets.
	 * 
	 * @param value  the new remote port.
	 */
	public void setRemotePort(int value) throws ConfigException {
		synchronized (lock) {
			if (state == 2) {
				if (useConnected)
					throw new ConfigException(115, "You cannot change the RemotePort when control is Active.");
				packet.setPort(value);
			}
			this.remotePort = value;
		}
	}

	/**
	 * Return a property value.
	 */
	public int getRemotePort() {
		return this.remotePort;
	}

	public void deliver(byte[] data, String address, int port) {
		if (listener != null)
			listener.onData(data, address, port);
	}

	@Override
	public void fireError(int code, String message) {
		if (listener != null)
			listener.onError(code, message);
	}

	/**
	 * Disposes of the control and deactivates it.
	 */
	@Override
	void dispose() {
		synchronized (lock) {
			// Deactivation errors are swallowed so dispose always finishes.
			super.dispose();
			try {
				this.setActive(false);
			} catch (ConfigException e) {
			}
		}
	}

	/** Where data is actually received */
	class ReceiveThread extends Thread {

		/** A flag indicating whether or not the thread is running. */
		private boolean running = true;

		/**
		 * 
		 * Creates a new instance of this class.
		 * 
		 * @param daemon true if this is a daemon thread, false otherwise.
		 */
		public ReceiveThread(boolean daemon) {
			this.setDaemon(daemon);
		}

		/**
		 * Stops the thread from receiving data.
		 */
		void stopReceiving() {
			running = false;

			// Wakes the receive loop if it is waiting on lock so it sees running is false.
			SyncUtil.wakeAll(lock);
		}

		/**
		 * Receives datagrams until the thread is stopped.
		 */
		@Override
		public void run() {
			byte[] buffer;
			DatagramPacket receiver = null;
			int currBufferSize = 0;
			DatagramSocket localSocket = null;

			// Reads the buffer size and socket under lock, then receives outside it so senders are
			// not blocked.
			synchronized (lock) {
				if (!running)
					return;
				currBufferSize = inBufferSize;
				buffer = new byte[inBufferSize];
				receiver = new DatagramPacket(buffer, inBufferSize);
				localSocket = socket;
			}

			while (true) {
				try {
					synchronized (lock) {
						// A smaller size only narrows the packet length; a larger one needs a new
						// array.
						if (inBufferSize < currBufferSize)

							receiver.setLength(inBufferSize);
						else if (inBufferSize > currBufferSize) {
							receiver.setData(new byte[inBufferSize]);
							currBufferSize = inBufferSize;
						}
					}
					localSocket.receive(receiver);
					// Copies out the received bytes because the buffer is reused on the next
					// receive.
					byte[] received = new byte[receiver.getLength()];
					System.arraycopy(receiver.getData(), 0, received, 0, received.length);
					countBytes(received.length);
					receiver.setLength(currBufferSize);
					synchronized (lock) {
						// Waits while running and not paused; delivery then runs under lock.
						while (running && !paused)
							try {
								lock.wait(100L);
							} catch (InterruptedException ex1) {
							}
						deliver(received, receiver.getAddress().getHostAddress(), receiver.getPort());
						if (!running)
							break;
					}
				} catch (InterruptedIOException ex2) {
				} catch (IOException ex) {
					synchronized (lock) {
						if (running) {
							ConfigException coex = new ConfigException(ex);
							fireError(coex.getCode(), coex.getMessage());
							// Only with keepSocketActive set, and only for this exact
							// closed-socket error, is a fresh socket created; a failure there is
							// ignored and the loop continues.
							if (isSocketClosedError(coex)) {
								try {
									createSocket();
									localSocket = socket;
								} catch (IOException ex22) {
								}
							}
						} else {
							// An IOException after stopReceiving ends the thread quietly.
							break;
						}
					}
				}
			}
		}

		private boolean isSocketClosedError(final ConfigException ex) {
			return keepSocketActive && ex.getCode() == 700 && ex.getMessage().equalsIgnoreCase("System error: socket closed");
		}
	}
}
