package LanneTro;

/**
 * MX (Mail Exchanger) Lookup.
 */
public class MxLookup extends DatagramConnection {
	private String mxHost = "";
	private String queryName = "";
	/**
	 * requestId stays in 1..32767. pendingId 0 means nothing is awaited; otherwise it holds the ID
	 * query() is waiting for.
	 */
	protected int requestId = 1;
	private int pendingId = 0;
	private String errorText = "";
	
	private MessageSink3 listener15 = null;
	
	/**
	 * Constructor.
	 * 
	 * @param us the owner object; it receives the results if it is a ResultListener.
	 * @param ra the second argument passed on to the superclass.
	 */
	public MxLookup(Object us, Object ra) {
		super(us, ra);
		if (us instanceof MessageSink3) {
			listener15 = (MessageSink3)us;
		}
		clearState();
	}
	
	/**
	 * Reset to a clean state, no queries pending, all
	 * result properties blank or zero.
	 */
	@Override
	public void reset() {
		clearState();
	}
	
	private void clearState() {
		mxHost = "";
		queryName = "";
		requestId = 1;
		pendingId = 0;
		errorText = "";
		try {
			// default DNS port
			setTimeout(53);
		} catch (DriverException e) { }
	}
	
	/**
	 * Perform an MX lookup. This sends a DNS packet to the server asking
	 * it for the MX records of a host. When the server replies, the host
	 * and preference are filled out and an event is fired.
	 *
	 * @param name The query to lookup, i.e. a host to find the MX records for.
	 **/
	public void query(String name) throws DriverException {
		// If we're currently querying, throw an exception.
		synchronized(lock) {
			// A null name cancels as well. Cancelling sends nothing and deactivates the
			// connection.
			if (name == null || name.length() == 0) {
				// An empty name cancels the pending query.
				mxHost = "";
				errorText = "";
				pendingId = 0;
				try {
					setActive(false);
				} catch (DriverException e) { }
				return;
			} else if (pendingId != 0) {
				// Only one query at a time; a second call while one is pending fails with 530.
				throw new DriverException(530, "Busy performing current action.");
			}
			
			// Mark this query as pending.
			if (timeout > 0) {
				// With a timeout of zero or less nothing is marked pending, so the wait loop below
				// is skipped after sending.
				pendingId = requestId;
			}
		}
		
		// Build a packet to send to the specified server
		mxHost = "";
		errorText = "";
		queryName = name;
		byte n[] = ByteArrays4.toBytes(name);
		
		// skip anything up to an '@'
		int i = name.lastIndexOf('@') + 1;
		
		// The 12-byte header, one extra length byte for the first label, the name after the
		// prefix, a zero terminator and 4 bytes of type and class. For example, "example.com"
		// gives 13 + 11 + 5 = 29 bytes.
		byte packet[] = new byte[13 + name.length() - i + 5];
		int p = 0;
		// set ID
		packet[p++] = (byte)(requestId >> 8);
		packet[p++] = (byte)(requestId & 0xFF);

		// set QR, OpCode, AA and TC to 0, RD to 1
		packet[p++] = 1;
		// Set RA, Z and RCode to 0
		packet[p++] = 0;
		// Set QDCount (# of questions)
		packet[p++] = 0; // high byte is always 0.
		packet[p++] = 1; // 1 question
		// Set ANCount (# of answers), NSCount and ARCount to 0
		packet[p++] = 0;
		packet[p++] = 0;
		packet[p++] = 0;
		packet[p++] = 0;
		packet[p++] = 0;
		packet[p++] = 0;
		
		int index;
		// Each dot-separated label is written as a length byte followed by its bytes.
		do {
			index = name.indexOf('.', i);
			int l;
			if (index == -1) {
				l = name.length() - i;
			} else {
				l = index - i;
			}
			
			packet[p++] = (byte)l;
			System.arraycopy(n, i, packet, p, l);
			p += l;
			i = index + 1;
		} while (index != -1);

		// Done the name. Now set the stuff that relates to the question type
		packet[p++] = 0; // terminate the name
		packet[p++] = 0; // Set QTYPE to 15 (MX record)
		packet[p++] = 0x000F;
		packet[p++] = 0; // Set QCLASS to 1 (Internet)
		packet[p++] = 1;
		// increment the request ID and AND it with 0x7FFF so we always get
		// an ID between 1 and 32767.
		requestId++;
		requestId &= 0x7FFF;
		// 32767 wraps to 0, which is bumped to 1.
		if (requestId == 0) requestId++;
		
		// Send the packet to the DNS server and block until it responds.
		try {
			// The deadline counts from just before sending. Each wait passes the remaining
			// milliseconds to doEvents, and running past timeout * timeoutMultiplier raises error
			// 201.
			long n2 = System.currentTimeMillis();
			if (!isActive()) {
				this.setActive(true);
			}
			sendBytes(packet);
			// block until we get a result
			synchronized (lock) {
				// fireResult or onError clears pendingId, which ends this loop.
				while (isActive() && pendingId != 0) {
					int ev = (int)(n2 + timeout * timeoutMultiplier - System.currentTimeMillis());
					if (ev <= 0) {
						throw new DriverException(201, "Timeout.");
					}
					
					doEvents(ev);
				}
			}
		} finally {
			synchronized (lock) {
				// Cleared even after a timeout or send failure, so the next query is not rejected
				// as busy.
				pendingId = 0;
			}
		}
	}
	
	/**
	 * Cancels the pending query.
	 */
	@Override
	void shutdown() {
		query(null);
	}
	
	/**
	 * Returns the remote port.
	 */
	public int open() {
		return getRemotePort();
	}
	
	/**
	 * Sets the remote port.
	 */
	public void setTimeout(int tO) throws DriverException {
		setRemotePort(tO);
	}

	/**
	 * Returns the remote host.
	 */
	public String openSocket() {
		return getRemoteHost();
	}
	
	/**
	 * Sets the remote host.
	 */
	public void setHost(String value) throws DriverException {
		setRemoteHost(value);
	}
	
	/**
	 * Returns true if no query is pending.
	 */
	public boolean close() {
		return pendingId == 0;
	}
	
	/**
	 * The MX host with the lowest preference from the last reply.
	 */
	public String getMxHost() {
		return mxHost;
	}
	
	/**
	 * The next request ID the query will use. Normally updated automatically.
	 */
	public int getRequestId() {
		synchronized (lock) {
			return requestId;
		}
	}
	
	/**
	 * The next request ID the query will use. Normally updated automatically.
	 */
	public void setRequestId(int value) throws DriverException {
		synchronized (lock) {
			if (value < 1 || value > 32767) {
				throw new DriverException(202, "RequestId out of range.");
			}
			requestId = value;
		}
	}
	
	/**
	 * When a query completes, contains the text description of the result.
	 */
	public String getErrorText() {
		return errorText;
	}
	
	/** Read a name from startIndex into sb. Returns the start of data following the name. */
	private int readName(byte[] buffer, int startIndex, StringBuffer sb) {
		int n = startIndex;
	
		if (n >= buffer.length) return buffer.length;
		
		int pi = 0;
		// Start of the labels currently being read; a pointer must refer
		// to an earlier part of the packet than this.
		int runStart = n;
		
		while (n < buffer.length && buffer[n] != 0) {
			// Any length byte with either of the top two bits set is treated as a pointer.
			if ((buffer[n] & 0xC0) > 0) {
				// This label is actually a pointer to another part of the
				// packet. Don't construct the rest of the string from here.
				if (n + 1 >= buffer.length) {
					n = buffer.length;
					break;
				}
				if (pi == 0) pi = n + 2;

				// The next 14 bits are an offset from the start of the packet
				int ptr = ByteArrays4.readInt(buffer, n, 2) & 0x3FFF;
				// Each pointer must go strictly backward from the run it was found in, so reading
				// always ends.
				if (ptr >= runStart) {
					n = buffer.length;
					break;
				}
				n = ptr;
				runStart = ptr;
			} else {
				// len is 0..63 here because the top two bits are clear.
				int len = buffer[n];
				if (n + 1 + len > buffer.length) {
					n = buffer.length;
					break;
				}
				if (sb.length() > 0) sb.append('.');
				sb.append(ByteArrays4.toText(buffer, n + 1, len));
				
				// Point n to the next segment length
				n += len + 1;
			}
		}
		
		if (pi > 0) return(pi);
		return(Math.min(n + 1, buffer.length));
	}
	
	/**
	 * Handles a DNS reply datagram.
	 */
	@Override
	public void onPacket(byte[] buffer, String host, int port) {
		StringBuffer name = new StringBuffer();
		
		final int TypeMX = 15;
		final int ClassInternet = 1;
		
		if (buffer.length < 12) return; // too short for a DNS header

		int questionId      = ByteArrays4.readInt(buffer, 0, 2); // RequestID
		// RCODE is the low 4 bits of the fourth header byte.
		int errorCode       = buffer[3] & 0x0F;
		int pos             = 12;

		if (errorCode != 0) {
			// DNS server error
			switch (errorCode) {
				case 1: errorText = "Format error"; break;
				case 2: errorText = "Server failure"; break;
				case 3: errorText = "Name error"; break;
				case 4: errorText = "Not implemented"; break;
				case 5: errorText = "Refused"; break;
				default: errorText = "Unknown Error"; break;
			}

			// Report the name which couldn't be looked up
			readName(buffer, pos, name);
			fireResult(questionId, name.toString(), "", 0, 0, errorCode, errorText, false);
			return;
		} 
		
		// If we have no error, then keep going
		int questions      = ByteArrays4.readInt(buffer, 4, 2);
		int answers        = ByteArrays4.readInt(buffer, 6, 2);
		// we don't need the authorities or additional sections
		int authorities    = ByteArrays4.readInt(buffer, 8, 2);
		int additionals    = ByteArrays4.readInt(buffer, 10, 2);

		if (answers == 0) {
			// There were no mail servers found.
			errorText = "No mail servers were found.";
			// 100 is outside the 4-bit RCODE range, so it cannot match a server code. The name
			// buffer is still empty at this point.
			fireResult(questionId, name.toString(), "", 0, 0, 100, errorText, false);
			return;
		}
		
		// First of all, we must skip the Questions section to get to answers
		for (int i = 0; i < questions; i++) {
			// skip the name and 4 bytes for the type and class.
			pos = readName(buffer, pos, name) + 4;
		}

		int preference;            // the priority
		int mxDataLength;
		int type, cls, ttl;
		int n = pos; 

		// Fire an event for each MX answer and work out which one has
		// the lowest preference. This is what we set as the MX host.
		int lowestPreference = 65535;
		String lowestHost = "";
		
		for (int i = 0; i < answers; i++)	{
			n = readName(buffer, n, new StringBuffer());
			// Stops when fewer than the 10 fixed bytes (type, class, TTL, data length) remain.
			if (n + 10 > buffer.length) {
				break;
			}
			type = ByteArrays4.readInt(buffer, n, 2);
			n += 2;
			cls = ByteArrays4.readInt(buffer, n, 2);
			n += 2;
			ttl = ByteArrays4.readInt(buffer, n, 4);
			n += 4;
			mxDataLength = ByteArrays4.readInt(buffer, n, 2);
			n += 2;

			// Non-MX or non-Internet records, and MX records too short to hold a preference, are
			// skipped by their data length.
			if (type == TypeMX && cls == ClassInternet && n + 2 <= buffer.length) {
				// Get the priority from the first 2 bytes.
				preference = ByteArrays4.readInt(buffer, n, 2);

				// from the 3rd byte onwards is the hostname
				StringBuffer sb = new StringBuffer();
				readName(buffer, n + 2, sb);
				if (preference < lowestPreference) {
					lowestPreference = preference;
					lowestHost = sb.toString();
				}
				
				fireResult(questionId, name.toString(), sb.toString(), preference, ttl, errorCode, "OK", false);
			} 
			// other answers are skipped

			// skip to the next answer
			n += mxDataLength;
		}
		
		mxHost = lowestHost;
		errorText = "OK";
	}
	
	public int getPort() {
		return 0;
	}

	/**
	* Fires the result event.
	*/
	public void fireResult(int query, String host, String value, int preference, int ttl, int errorcode, String errorstring, boolean authoritative) {
		// Only the reply matching the awaited ID releases query(); every event still reaches the
		// listener.
		if( query == pendingId ) {
			pendingId = 0;
			NetworkUtils.notifyAll(lock);
		}
		
		if (listener15 != null) {
			listener15.recordDetailedEvent(query, host, value, preference, ttl, errorcode, errorstring, authoritative);
		}
	}
	
	/**
	 * Reports an error and clears the pending query.
	 */
	@Override
	public void onError(int errorCode, String description) {
		pendingId = 0;	
		if (listener15 != null) {
			listener15.recordEvent(errorCode, description);
		}
	}
}
