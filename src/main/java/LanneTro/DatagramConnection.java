/*
 * Wraps one UDP socket as a component that is configured while inactive, opened with
 * setActive(true), and then sends datagrams on the caller's thread while a background
 * ReceiveThread receives them. Mutable state is guarded by the inherited lock, which both threads
 * take; the receiver also waits on that lock while receiving is disabled, and setReceiveEnabled
 * and stopReceiving call notifyAll on it to wake it. Incoming datagrams and socket errors go to
 * the MessageListener6 given to the constructor, if there is one. Several options can only change
 * while inactive, but buffer sizes can change while active, and so can the remote address of an
 * unconnected socket.
 */
package LanneTro;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class DatagramConnection extends ComponentBase {
	/**
	 * Holds either INACTIVE or ACTIVE; it becomes ACTIVE only after the socket is open and the
	 * receiver has started, and close() sets it back to INACTIVE before doing anything else.
	 */
	private int state;
	static final int INACTIVE = 1;
	static final int ACTIVE = 2;
	private MessageListener6 listener;
	private DatagramSocket socket;
	private DatagramPacket packet;
	private ReceiveThread receiver;
	private String remoteHost;
	private int remotePort;
	private String localHost;
	private int localPort;
	private int inBufferSize;
	private int outBufferSize;
	/**
	 * When false, the receiver still reads a datagram but holds it back until this turns true or
	 * the thread is stopped.
	 */
	private boolean receiveEnabled;
	private boolean useConnected;
	private boolean absoluteTimeout;
	private int maxPacketSize;
	private boolean shareLocalPort;
	/**
	 * When true, the receiver reopens the socket after a "socket closed" error instead of only
	 * reporting the error.
	 */
	private boolean keepSocketActive;
	/**
	 * Zero-length initial data for the shared send packet; EventSink.fillPacket fills that packet
	 * again for each send.
	 */
	private final byte[] packetBuffer = new byte[0];
	
	/**
	 * Only the first argument is inspected, and only to pick up a MessageListener6; any other
	 * object leaves the listener null, so received packets and errors are dropped. The second
	 * argument goes to ComponentBase.
	 */
	public DatagramConnection(Object o, Object x) {
		super(x);
		this.state = INACTIVE;
		this.socket = null;
		this.remoteHost = "";
		this.remotePort = 0;
		this.localHost = "";
		this.localPort = 0;
		this.inBufferSize = 2048;
		this.outBufferSize = 2048;
		this.receiveEnabled = true;
		this.useConnected = false;
		this.absoluteTimeout = false;
		this.maxPacketSize = 2048;
		this.shareLocalPort = false;
		this.keepSocketActive = false;
		if (o instanceof MessageListener6) this.listener = (MessageListener6)o;
	}
	
	/**
	 * Closes an open socket and stops the receiver before clearing fields.
	 */
	public void reset() {
		// close() runs under the lock so it cannot interleave with a send or with a delivery by
		// the receiver; the field resets that follow run outside the lock.
		synchronized (this.lock) {
			this.close();
		}
		this.state = INACTIVE;
		this.socket = null;
		this.packet = null;
		this.receiver = null;
		this.remoteHost = "";
		this.remotePort = 0;
		this.localHost = "";
		this.localPort = 0;
		this.inBufferSize = 2048;
		this.outBufferSize = 2048;
		this.receiveEnabled = true;
		this.useConnected = false;
		this.absoluteTimeout = false;
		this.maxPacketSize = 2048;
		this.shareLocalPort = false;
		this.keepSocketActive = false;
	}
	
	@Override
	protected String handleConfig(final ConfigOption property) throws ServiceException {
		if (property.matchesName("QOSFlags")) {
			if (!property.isValueless()) {
				this.setQosFlags(property.intValue());
				return "";
			}
			return "" + getQosFlags();
		} else if (property.matchesName("ShareLocalPort")) {
			if (!property.isValueless()) {
				this.setShareLocalPort(property.booleanValue());
				return "";
			}
			return "" + isShareLocalPort();
		} else if (property.matchesName("UseConnected")) {
			if (!property.isValueless()) {
				this.setUseConnected(property.booleanValue());
				return "";
			}
			return "" + isUseConnected();
		} else if (property.matchesName("MaxPacketSize")) {
			if (!property.isValueless()) {
				this.setMaxPacketSize(property.intValue());
				return "";
			}
			return "" + getMaxPacketSize();
		} else if (property.matchesName("InBufferSize")) {
			if (!property.isValueless()) {
				this.setInBufferSize(property.intValue());
				return "";
			}
			return "" + getInBufferSize();
		} else if (property.matchesName("OutBufferSize")) {
			if (!property.isValueless()) {
				this.setOutBufferSize(property.intValue());
				return "";
			}
			return "" + getOutBufferSize();
		} else if (property.matchesName("AbsoluteTimeout")) {
			return "";
		} else if (property.matchesName("SocketHandle")) {
			if (!property.isValueless()) {
				this.setSocket(property.stringValue());
				return "";
			}
			return "" + this.getSocket();
		} else if (property.matchesName("TimeToLive")) {
			if (property.isValueless()) return "" + this.getTimeToLive();
			// After setting, control falls through to the shared empty-string return at the end,
			// as the LocalHost and LocalPort branches also do.
			this.setTimeToLive(property.intValue());
		} else if (property.matchesName("KeepSocketActive")) {
			if (!property.isValueless()) {
				this.keepSocketActive = property.booleanValue();
				return "";
			}
			// Unlike the other booleans, which are reported through string concatenation as
			// true/false, this one is reported capitalized.
			return this.keepSocketActive ? "True" : "False";
		} else if (property.matchesName("LocalHost")) {
			if (property.isValueless()) return this.getLocalHost();
			this.setLocalHost(property.stringValue());
		} else {
			if (!property.matchesName("LocalPort")) return super.handleConfig(property);
			if (property.isValueless()) return "" + this.getLocalPort();
			this.setLocalPort(property.intValue());
		}
		return "";
	}
	
	public void setSocket(final Object o) throws PacketException {
		this.socket = (DatagramSocket)o;
	}
	
	public Object getSocket() {
		return this.socket;
	}
	
	public void send(final byte[] array) throws PacketException {
		this.sendBytes(array);
	}
	
	public int getTimeToLive() {
		return 0;
	}
	
	public void setTimeToLive(final int n) throws PacketException {
		throw new PacketException(702, "SetTimeToLive not yet implemented.");
	}
	
	public int getQosFlags() {
		return 0;
	}
	
	public void setQosFlags(final int n) throws PacketException {
		throw new PacketException(702, "SetQOSFlags not yet implemented.");
	}
	
	/**
	 * Activating twice is an error, but deactivating an inactive connection does nothing. Both
	 * paths run under the lock, so they cannot race with sends or with setters that check the
	 * state.
	 */
	public void setActive(final boolean b) throws PacketException {
		synchronized (this.lock) {
			if (b) {
				if (this.state == ACTIVE) throw new PacketException(104, "Control is already Active.");
				this.open();
			}
			else if (this.state == ACTIVE) this.close();
		}
	}
	
	public boolean isActive() {
		return this.state == ACTIVE;
	}
	
	/**
	 * Always called while setActive holds the lock, so the new receiver's run() blocks until
	 * setActive returns and then sees the fully opened socket. If openSocket throws an
	 * IOException, close() rolls everything back and the component stays INACTIVE with no socket
	 * or receiver.
	 */
	private void open() throws PacketException {
		try {
			this.openSocket();
			(this.receiver = new ReceiveThread(this.daemonThreads)).start();
			this.state = ACTIVE;
		}
		catch (IOException ex) {
			this.close();
			throw new PacketException(ex);
		}
	}
	
	/**
	 * Builds the socket from the current settings and closes any previous socket first; the
	 * receiver also calls this to reopen after a closed-socket error. An empty localHost passes
	 * null to createSocket instead of resolving a name. The remote host is resolved even for
	 * unconnected sockets because it becomes the default destination of the send packet.
	 */
	private void openSocket() throws IOException {
		if (this.socket != null) {
			this.socket.close();
			this.socket = null;
		}
		final InetAddress byName = (this.localHost.length() == 0) ? null : InetAddress.getByName(this.localHost);
		final InetAddress byName2 = InetAddress.getByName(this.remoteHost);
		this.socket = EventSink.createSocket(byName, this.localPort, this.shareLocalPort);
		// Records whether the created socket actually shares its port, which may differ from what
		// was requested.
		this.shareLocalPort = EventSink.isLocalPortShared(this.socket);
		// The 100 ms timeout makes receive() return periodically with a SocketTimeoutException, an
		// InterruptedIOException that the receiver treats as a retry; this lets it apply
		// inBufferSize changes between waits.
		this.socket.setSoTimeout(100);
		if (this.useConnected) {
			// A connected socket needs a nonzero remote port, and this check runs after the socket
			// has been created.
			if (this.remotePort == 0) throw new PacketException(116, "RemotePort can't be zero. Please specify a valid service port number.");
			EventSink.connectSocket(this.socket, byName2, this.remotePort);
		}
		EventSink.setSendBufferSize(this.socket, this.outBufferSize);
		EventSink.setReceiveBufferSize(this.socket, this.inBufferSize);
		// One packet is shared by every send and by live retargeting in setRemoteHost and
		// setRemotePort.
		this.packet = new DatagramPacket(this.packetBuffer, 0, byName2, this.remotePort);
	}
	
	/**
	 * State goes INACTIVE first so that later sends fail the state check. Stopping the receiver
	 * wakes it if it is waiting on the lock, and closing the socket then ends a pending receive()
	 * with an IOException, which a stopped receiver takes as its signal to exit.
	 */
	private void close() {
		this.state = INACTIVE;
		if (this.receiver != null) {
			this.receiver.stopReceiving();
			this.receiver = null;
		}
		if (this.socket != null) this.socket.close();
		this.socket = null;
		this.packet = null;
	}
	
	public void setUseConnected(final boolean useConnected) throws PacketException {
		synchronized (this.lock) {
			if (this.state == ACTIVE) throw new PacketException(117, "Cannot change UseConnection while control is Active.");
			this.useConnected = useConnected;
		}
	}
	
	public boolean isUseConnected() {
		return this.useConnected;
	}
	
	public void setReceiveEnabled(final boolean enabled) {
		synchronized (this.lock) {
			this.receiveEnabled = enabled;
			// Wakes a receiver that is holding a datagram, so it delivers now instead of at its
			// next 100 ms poll.
			NetworkUtils.notifyAll(this.lock);
		}
	}
	
	public boolean isReceiveEnabled() {
		return this.receiveEnabled;
	}
	
	public void setMaxPacketSize(final int maxPacketSize) throws PacketException {
		synchronized (this.lock) {
			if (this.state == ACTIVE) throw new PacketException(112, "Cannot change the MaxPacketSize while control is Active.");
			this.maxPacketSize = maxPacketSize;
		}
	}
	
	public int getMaxPacketSize() {
		return this.maxPacketSize;
	}
	
	/**
	 * n is the start offset in data and n2 the byte count. Null data or a zero count returns
	 * before the state check, so it is ignored even while inactive. Sending under the lock keeps
	 * the shared packet from being refilled or retargeted in the middle of a send, and bytes are
	 * counted only after send() succeeds.
	 */
	public void sendBytes(final byte[] data, final int n, final int n2) throws PacketException {
		if (data == null || n2 == 0) return;
		synchronized (this.lock) {
			if (this.state != ACTIVE) throw new PacketException(109, "Control must be Active for this operation.");
			try {
				EventSink.fillPacket(this.packet, data, n, n2);
				this.socket.send(this.packet);
				this.countBytes(n2);
			}
			catch (IOException ex) {
				throw new PacketException(ex);
			}
		}
	}
	
	public void sendBytes(final byte[] array) throws PacketException {
		// Whole-array form; a null or empty array does nothing.
		if (array == null || array.length == 0) return;
		this.sendBytes(array, 0, array.length);
	}
	
	public void setAbsoluteTimeout(final boolean absoluteTimeout) {
		synchronized (this.lock) {
			this.absoluteTimeout = absoluteTimeout;
		}
	}
	
	public boolean isAbsoluteTimeout() {
		return this.absoluteTimeout;
	}
	
	public boolean isShareLocalPort() {
		return this.shareLocalPort;
	}
	
	public void setShareLocalPort(final boolean shareLocalPort) throws PacketException {
		synchronized (this.lock) {
			if (this.state == ACTIVE) throw new PacketException(113, "Cannot change ShareLocalPort option while the control is Active.");
			this.shareLocalPort = shareLocalPort;
		}
	}
	
	/**
	 * While active, the new size is applied to the socket first, so if the socket rejects it the
	 * stored value stays unchanged. The receiver reads this field at the top of each loop: a
	 * smaller size only shortens the packet length, while a larger one allocates a new array. For
	 * example, going from 2048 to 1024 keeps the 2048-byte array with length 1024, and a later
	 * 4096 replaces the array.
	 */
	public void setInBufferSize(final int inBufferSize) throws PacketException {
		synchronized (this.lock) {
			if (this.state == ACTIVE) {
				try {
					EventSink.setReceiveBufferSize(this.socket, inBufferSize);
				}
				catch (SocketException ex) {
					throw new PacketException(ex);
				}
			}
			this.inBufferSize = inBufferSize;
		}
	}
	
	public int getInBufferSize() {
		return this.inBufferSize;
	}
	
	/**
	 * Same order as setInBufferSize: socket first, field afterwards, so a rejected size leaves the
	 * old value in place.
	 */
	public void setOutBufferSize(final int outBufferSize) throws PacketException {
		synchronized (this.lock) {
			if (this.state == ACTIVE) {
				try {
					EventSink.setSendBufferSize(this.socket, outBufferSize);
				}
				catch (SocketException ex) {
					throw new PacketException(ex);
				}
			}
			this.outBufferSize = outBufferSize;
		}
	}
	
	public int getOutBufferSize() {
		return this.outBufferSize;
	}
	
	public void setLocalHost(final String localHost) throws PacketException {
		synchronized (this.lock) {
			if (this.state == ACTIVE) throw new PacketException(107, "Cannot change the LocalHost while control is Active.");
			this.localHost = ((localHost != null) ? localHost : "");
		}
	}
	
	/**
	 * While active this reports the socket's actual bound address, which can differ from the
	 * configured localHost; while inactive it returns the configured string.
	 */
	public String getLocalHost() {
		synchronized (this.lock) {
			if (this.state == ACTIVE) return this.socket.getLocalAddress().getHostAddress();
			return this.localHost;
		}
	}
	
	public void setLocalPort(final int localPort) throws PacketException {
		synchronized (this.lock) {
			if (this.state == ACTIVE) throw new PacketException(106, "Cannot change the LocalPort while control is Active.");
			this.localPort = localPort;
		}
	}
	
	/**
	 * While active this reports the port the socket is actually bound to, which can differ from
	 * the configured value.
	 */
	public int getLocalPort() {
		synchronized (this.lock) {
			if (this.state == ACTIVE) return this.socket.getLocalPort();
			return this.localPort;
		}
	}
	
	/**
	 * Null becomes empty. While active, a connected socket cannot be retargeted; an unconnected
	 * one resolves the name and points the shared send packet at it immediately. A name that fails
	 * to resolve throws before remoteHost changes.
	 */
	public void setRemoteHost(String s) throws PacketException {
		synchronized (this.lock) {
			if (s == null) s = "";
			if (this.state == ACTIVE) {
				if (this.useConnected) throw new PacketException(114, "Cannot change the RemoteHost when control is Active.");
				try {
					this.packet.setAddress(InetAddress.getByName(s));
				}
				catch (UnknownHostException ex) {
					throw new PacketException(ex);
				}
			}
			this.remoteHost = s;
		}
	}
	
	public String getRemoteHost() {
		return this.remoteHost;
	}
	
	/**
	 * While active and unconnected, the next send goes to the new port; the value is not
	 * range-checked.
	 */
	public void setRemotePort(final int remotePort) throws PacketException {
		synchronized (this.lock) {
			if (this.state == ACTIVE) {
				if (this.useConnected) throw new PacketException(115, "You cannot change the RemotePort when control is Active.");
				this.packet.setPort(remotePort);
			}
			this.remotePort = remotePort;
		}
	}
	
	public int getRemotePort() {
		return this.remotePort;
	}
	
	/**
	 * The receiver calls this while holding the lock, so listener code runs under it and blocks
	 * sends and configuration until it returns.
	 */
	public void onPacket(final byte[] array, final String s, final int n) {
		if (this.listener != null) this.listener.onMessage(array, s, n);
	}
	
	@Override
	public void onError(final int n, final String s) {
		if (this.listener != null) this.listener.onError(n, s);
	}
	
	@Override
	void shutdown() {
		synchronized (this.lock) {
			super.shutdown();
			try {
				this.setActive(false);
			}
			catch (PacketException ignored) {}
		}
	}
	
	/**
	 * Owns its own receive packet and reads from a local copy of the socket reference, which it
	 * refreshes only when it reopens the socket itself.
	 */
	class ReceiveThread extends Thread {
		private boolean running;
		
		public ReceiveThread(final boolean daemon) {
			this.running = true;
			this.setDaemon(daemon);
		}
		
		/**
		 * close() also closes the socket, so a receive() blocked at the moment of the stop ends
		 * too.
		 */
		void stopReceiving() {
			this.running = false;
			NetworkUtils.notifyAll(DatagramConnection.this.lock);
		}
		
		@Override
		public void run() {
			DatagramSocket datagramSocket;
			int n;
			DatagramPacket datagramPacket;
			// Snapshots the buffer size and the socket under the lock; the running check covers a
			// stop that happened before the thread got the lock.
			synchronized (DatagramConnection.this.lock) {
				if (!this.running) return;
				n = DatagramConnection.this.inBufferSize;
				datagramPacket = new DatagramPacket(new byte[DatagramConnection.this.inBufferSize], DatagramConnection.this.inBufferSize);
				datagramSocket = DatagramConnection.this.socket;
			}
			while (true) {
				try {
					while (true) {
						synchronized (DatagramConnection.this.lock) {
							// n tracks the size of the allocated array: a smaller setting shrinks
							// only the usable length, while a larger one reallocates and n follows
							// it.
							if (DatagramConnection.this.inBufferSize < n) {
								datagramPacket.setLength(DatagramConnection.this.inBufferSize);
							}
							else if (DatagramConnection.this.inBufferSize > n) {
								datagramPacket.setData(new byte[DatagramConnection.this.inBufferSize]);
								n = DatagramConnection.this.inBufferSize;
							}
						}
						datagramSocket.receive(datagramPacket);
						// The packet's array is reused for the next receive, so the payload is
						// copied out at its received length before it goes to the listener.
						final byte[] array = new byte[datagramPacket.getLength()];
						System.arraycopy(datagramPacket.getData(), 0, array, 0, array.length);
						DatagramConnection.this.countBytes(array.length);
						// receive() shrinks the packet length to the size of the datagram;
						// restoring it to n keeps the next datagram from being cut to the size of
						// the last one.
						datagramPacket.setLength(n);
						synchronized (DatagramConnection.this.lock) {
							// hold delivery while receiving is disabled
							while (this.running && !DatagramConnection.this.receiveEnabled) {
								try {
									// wait() releases the lock so setters and close() can run, and
									// the 100 ms bound rechecks the condition even without a
									// notify.
									DatagramConnection.this.lock.wait(100L);
								}
								catch (InterruptedException ex) {}
							}
							// Reached when receiving is enabled or the thread has been stopped; in
							// the second case the held datagram is still delivered once before the
							// running check below ends the thread.
							DatagramConnection.this.onPacket(array, datagramPacket.getAddress().getHostAddress(), datagramPacket.getPort());
							if (!this.running) return;
						}
					}
				}
				catch (InterruptedIOException ex2) {
					// Receive timeouts land here after 100 ms without data and simply restart the
					// loop.
					continue;
				}
				catch (IOException ex3) {
					// Errors that occur while still running are reported to the listener; after
					// stopReceiving, the error from the closed socket is the normal exit and falls
					// through to return.
					synchronized (DatagramConnection.this.lock) {
						if (this.running) {
							final PacketException error = new PacketException(ex3);
							DatagramConnection.this.onError(error.getErrorCode(), error.getMessage());
							// With keepSocketActive on, a closed socket is reopened from the
							// current settings and the loop switches to it. If reopening fails,
							// the loop keeps the old reference and the next receive fails again.
							if (this.isSocketClosedError(error)) {
								try {
									DatagramConnection.this.openSocket();
									datagramSocket = DatagramConnection.this.socket;
								}
								catch (IOException ex4) {}
							}
							continue;
						}
					}
				}
				return;
			}
		}
		
		private boolean isSocketClosedError(final PacketException ex) {
			return DatagramConnection.this.keepSocketActive && ex.getErrorCode() == 700 && ex.getMessage().equalsIgnoreCase("System error: socket closed");
		}
	}
}
