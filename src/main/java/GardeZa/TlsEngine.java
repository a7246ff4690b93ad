/*
 * Runs the TLS record layer and handshake for one connection, as client or server. Bytes given to
 * write are joined with any leftover partial record, split into records, decrypted once the active
 * context reads encrypted, and routed by content type to the alert, change-cipher-spec, handshake
 * or application-data handlers; writeWithFlags sends application data only after the handshake
 * ends. pendingContext gathers the parameters being negotiated while activeContext protects
 * records, and handshakeState decides which handshake message is accepted next. Each handshake
 * message is appended to handshakeMessages, the transcript that Finished, CertificateVerify and
 * the TLS 1.3 key schedule hash.
 */
package GardeZa;

import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements StreamChannel: start, write, read, writeWithFlags and close are the entry points, and
 * every private method below is reached from them. start clears both contexts and the negotiated
 * protocol, so calling it again begins a fresh handshake on the same object.
 */
public class TlsEngine implements StreamChannel
{
	/**
	 * Values of handshakeState. A client moves INIT, SERVER_HELLO, FINISHING, CONNECTED; a server
	 * starts at WAIT_CLIENT_HELLO and may pass CERT_REQUESTED and CERT_RECEIVED on its way to
	 * FINISHING. TLS 1.3 client paths add TLS13_SERVER_HELLO and EXTENSIONS_DONE. Only equality is
	 * ever tested, so the gaps between the numbers carry no meaning.
	 */
	public static final int STATE_INIT = 0;
	public static final int STATE_SERVER_HELLO = 1;
	public static final int STATE_WAIT_CLIENT_HELLO = 2;
	public static final int STATE_CERT_REQUESTED = 3;
	public static final int STATE_CERT_RECEIVED = 4;
	public static final int STATE_FINISHING = 8;
	public static final int STATE_CONNECTED = 10;
	public static final int STATE_CLOSED = 20;
	public static final int STATE_TLS13_SERVER_HELLO = 30;
	public static final int STATE_EXTENSIONS_DONE = 31;

	/**
	 * Largest plaintext per record, 2^14 bytes. writeFragments cuts application data into pieces
	 * of at most this size, startHandshakeBuffer sizes its buffer with it, and
	 * sendCertificateRequest stops adding authority names before a message would pass it.
	 */
	public static final int MAX_FRAGMENT_LENGTH = 16384;
	public static final int PROTOCOLS_DEFAULT = 19456;

	/**
	 * Codes passed to ErrorUtil for failures raised in this class; they are separate from the
	 * alert descriptions sent to the peer through sendAlert.
	 */
	public static final int ERR_UNRECOGNIZED_PACKET = 276;
	public static final int ERR_PROTOCOL = 278;
	public static final int ERR_CERT_CHAIN = 279;
	public static final int ERR_CERT_VERIFY = 280;
	public static final int ERR_BAD_RECORD = 286;

	/**
	 * Each protocol owns two bits of enabledProtocols and the is...Enabled methods test for either
	 * bit. E.g. enabledProtocols 3072 alone enables only TLS 1.2; the initial 65535 has every bit
	 * set, so every version tests as enabled.
	 */
	public static final int VERSION_MASK_SSL2 = 12;
	public static final int VERSION_MASK_SSL3 = 48;
	public static final int VERSION_MASK_TLS10 = 192;
	public static final int VERSION_MASK_TLS11 = 768;
	public static final int VERSION_MASK_TLS12 = 3072;
	public static final int VERSION_MASK_TLS13 = 12288;

	/**
	 * Entries of the form hash-signature, split on ',' and '-' by encodeSigAlgs (one hash byte and
	 * one signature byte per entry) and by matchSigAlg when a peer certificate's algorithm is
	 * checked.
	 */
	public static final String DEFAULT_SIG_ALGORITHMS = "sha1-rsa,sha1-dsa,sha224-rsa,sha224-dsa,sha256-rsa,sha256-dsa,sha384-rsa,sha384-dsa,sha512-rsa,sha512-dsa";
	/**
	 * TLS 1.3 scheme names, turned into 16-bit ids by TlsConstants.getSignatureSchemeId when
	 * schemes are offered or matched.
	 */
	public static final String TLS13_SIG_ALGORITHMS = "rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512";
	/**
	 * FFDHE_ALL_GROUPS fixes the order in which groups are offered and the set a HelloRetryRequest
	 * may select from; the other group lists only filter it.
	 */
	public static final String FFDHE_2048_GROUPS = "ffdhe_2048,ffdhe_3072";
	public static final String FFDHE_ALL_GROUPS = "ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";

	/**
	 * 1024 * 1024 * 1024 = 1073741824 bytes; it is the starting value of byteLimit.
	 */
	private static final long DEFAULT_BYTE_LIMIT = 1024L * 1024 * 1024;

	/**
	 * Fixed by the constructor. It decides whether start sends a hello or waits for one, which
	 * random createNewContext fills, and whether verifyPeerChain checks host name and signature
	 * algorithm.
	 */
	private boolean clientMode = true;

	/**
	 * appDataLock serialises writeWithFlags callers so records from two threads are not
	 * interleaved; bufferLock is held while write joins pendingInput with newly received bytes.
	 */
	private Object appDataLock = new Object();
	private Object bufferLock = new Object();
	/**
	 * Tail of earlier received bytes that did not yet form a whole record; write puts it in front
	 * of the next bytes and saveFragment replaces or clears it.
	 */
	private byte[] pendingInput = null;
	/**
	 * Context whose keys protect records now. While it is null sendRecord sends plain records, and
	 * processRecords reads them without decryption.
	 */
	private TlsContext activeContext = null;
	/**
	 * Context being negotiated. Handshake handlers fill it, and it becomes or is copied into
	 * activeContext when a direction switches to new keys.
	 */
	private TlsContext pendingContext = null;
	/**
	 * Read and written from both the receiving path (write) and the sending path (writeWithFlags);
	 * isHandshaking derives from it.
	 */
	private int handshakeState = STATE_INIT;

	/**
	 * All handshake messages of the current handshake
	 */
	private PacketBuffer handshakeMessages = null;

	/**
	 * Server side: when true, a CertificateRequest goes out for non-anonymous suites, and a client
	 * Certificate message without any certificate ends the handshake.
	 */
	private boolean needClientAuth = false;
	/**
	 * Sent in our Certificate message and used for signing. When null, an empty certificate list
	 * is sent and sendCertificateVerify returns without sending anything.
	 */
	private KeyContainer localCertificate = null;
	/**
	 * Client session saved by sendChangeCipherSpec. createNewContext reuses its id and master
	 * secret when it is valid, sessionReuse is on and it matches peerHost; handleServerHello
	 * resumes when the server echoes that id.
	 */
	private SessionEntry sessionCache = null;
	private boolean sessionReuse = true;
	/**
	 * When false, handleCertificate stops after the first certificate of the peer's list, so chain
	 * verification sees only that one.
	 */
	private boolean readFullChain = false;
	/**
	 * Set when an abbreviated handshake is taken. After the peer's Finished it decides whether
	 * this side still has to send ChangeCipherSpec and Finished.
	 */
	private boolean resumed = false;
	/**
	 * Server-side store: storeSession writes to it and lookupSession reads it, and both do nothing
	 * when it is null.
	 */
	private ResponseCache responseCache = null;

	/**
	 * Enabled protocols
	 */
	private int enabledProtocols = 65535;

	/**
	 * Server name of the peer. It is sent in the server name extension when isHostName accepts it,
	 * compared with the certificate's subject and alternative names, and stored on cached
	 * sessions.
	 */
	private String peerHost = null;
	/**
	 * While not null, sendOrBuffer appends outgoing bytes here instead of sending them, so several
	 * records leave in one sendData call from finishHandshakeBuffer.
	 */
	private PacketBuffer handshakeBuffer = null;
	/**
	 * Upper-cased filter handed to CipherSuite when listing suites for a ClientHello or choosing
	 * one from a client's list; setCipherFilter turns null or empty into "*".
	 */
	private String cipherFilter = "*";
	/**
	 * Decrypted application data the sink did not accept yet; hasPendingData reports it, read
	 * drains it, and bufferAppData offers it first when new data arrives.
	 */
	private byte[] pendingAppData = null;
	/**
	 * Start of a handshake message that ran past the end of its record; processRecords appends the
	 * next record's body to it.
	 */
	private byte[] pendingFragment = null;
	/**
	 * Used when coalescing on the server: sendHandshake adds messages here, and finishRecordBuffer
	 * sends them as a single handshake record.
	 */
	private PacketBuffer recordBuffer = null;

	private boolean coalesceRecords = false;

	/**
	 * Constructor flags; bit 0x80000000 turns off the host name comparison in verifyPeerChain.
	 */
	private int flags = 0;

	/**
	 * When false, a HelloRequest or a ClientHello on a connected session is answered with a
	 * warning alert 100 instead of a new handshake.
	 */
	private boolean allowRenegotiation = true;

	/**
	 * The signature/hash pairs offered for TLS 1.2, separated by ','
	 */
	private String signatureAlgorithms = DEFAULT_SIG_ALGORITHMS;
	/**
	 * ALPN names separated by ','. Names longer than 255 characters are left out when the
	 * extension is built, since each name carries a 1-byte length.
	 */
	private String protocolList = "";
	/**
	 * Filled from the server's ALPN extension by parseServerHelloExtensions and reset to empty by
	 * start.
	 */
	private String negotiatedProtocol = "";
	/**
	 * When false, a server DH modulus below 1024 bits ends the handshake; the value is also passed
	 * to CipherSuite when suites are listed or chosen.
	 */
	private boolean allowWeakDh = false;

	/**
	 * The default Diffie-Hellman ephemeral key size
	 */
	private int dhKeySize = 1024;

	/**
	 * Gates logTrace and logHexDump; while false those return before building any text.
	 */
	private boolean traceEnabled = false;
	/**
	 * Set from the negotiated version. It switches record framing to the TLS 1.3 form (outer type
	 * 23 and version 769, real type inside the encrypted payload) and selects the TLS 1.3 branches
	 * of the handshake handlers.
	 */
	private boolean tls13Mode = false;
	/**
	 * Versions offered in the last ClientHello, rebuilt by buildClientExtensions;
	 * handleServerHello rejects a TLS 1.3 version that is not in it.
	 */
	private Vector supportedVersions = new Vector();
	/**
	 * Suite ids offered in the last ClientHello; a TLS 1.3 ServerHello must pick one of them.
	 */
	private Vector cipherSuiteIds = new Vector();

	/**
	 * TLS 1.3 signature schemes, separated by ','
	 */
	private String signatureSchemes = TLS13_SIG_ALGORITHMS;
	/**
	 * Groups this engine uses. As server, client groups count only when named here; as client, a
	 * key share is generated for a group whose name this string contains, until a retry narrows it
	 * to one group.
	 */
	private String dhGroups = FFDHE_2048_GROUPS;

	/**
	 * The groups offered in the supported_groups extension, separated by ','; the engine
	 * offers the ffdhe groups among them, for TLS 1.3 and for TLS 1.2.
	 */
	private String tls13SupportedGroups = FFDHE_ALL_GROUPS;
	/**
	 * Groups offered in a ClientHello that enables TLS 1.2 but not TLS 1.3; when it names none of
	 * FFDHE_ALL_GROUPS, no supported_groups extension is sent.
	 */
	private String tls12SupportedGroups = "";
	/**
	 * One key pair per key share sent in the ClientHello; handleServerHello picks the entry whose
	 * getRequestedSize equals the group the server selected.
	 */
	private Vector dhGroupKeys = new Vector();
	/**
	 * Ids of every group listed in the last ClientHello's supported_groups extension, whether or
	 * not a key share was sent for it.
	 */
	private Vector dhGroupIds = new Vector();

	private long bytesSent = 0;
	private long byteLimit = DEFAULT_BYTE_LIMIT;
	/**
	 * Path handed to TrustStoreVerifier.verifyChainAgainstTrust when a peer chain is checked.
	 */
	private String trustFile = "";

	/**
	 * The last error received
	 */
	protected ErrorUtil lastError = null;

	/**
	 * Receives the data of this connection
	 */
	private ChunkSink2 sink = null;

	/**
	 * Optional callback: logDebug writes through it, notifyCertificate lets it accept or reject a
	 * peer certificate, and recordFailure stores errors on it when it is an ErrorTrackingHandler.
	 */
	private BlobHandler handler = null;

	public TlsEngine(boolean clientMode, int flags)
	{
		this.clientMode = clientMode;
		this.flags = flags;
	}

	public boolean isClientMode()
	{
		return clientMode;
	}

	@Override
	public void setCertificate(KeyContainer cert)
	{
		localCertificate = cert;
	}

	@Override
	public void setAuthenticateClients(boolean value)
	{
		needClientAuth = value;
	}

	@Override
	public Object getSessionCache()
	{
		return sessionCache;
	}

	@Override
	public void setSessionCache(Object store)
	{
		// Objects of any other type are ignored, leaving the previous cache in place.
		if (store instanceof SessionEntry)
			sessionCache = (SessionEntry) store;
	}

	@Override
	public void setResponseCache(ResponseCache cache)
	{
		responseCache = cache;
	}

	@Override
	public void setProtocols(int protocolOptions)
	{
		enabledProtocols = protocolOptions;
	}

	public String getSignatureAlgorithms()
	{
		return signatureAlgorithms;
	}

	public void setSignatureAlgorithms(String value)
	{
		signatureAlgorithms = value;
	}

	public String getSignatureSchemes()
	{
		return signatureSchemes;
	}

	public void setSignatureSchemes(String value)
	{
		signatureSchemes = value;
	}

	public String getDhGroups()
	{
		return dhGroups;
	}

	public void setDhGroups(String value)
	{
		dhGroups = value;
	}

	public String getTls13SupportedGroups()
	{
		return tls13SupportedGroups;
	}

	public void setTls13SupportedGroups(String value)
	{
		tls13SupportedGroups = value;
	}

	public String getTls12SupportedGroups()
	{
		return tls12SupportedGroups;
	}

	public void setTls12SupportedGroups(String value)
	{
		tls12SupportedGroups = value;
	}

	public String getProtocolList()
	{
		return protocolList;
	}

	public void setProtocolList(String value)
	{
		protocolList = value;
	}

	public String getNegotiatedProtocol()
	{
		return negotiatedProtocol;
	}

	public boolean isAllowWeakDh()
	{
		return allowWeakDh;
	}

	public void setAllowWeakDh(boolean value)
	{
		allowWeakDh = value;
	}

	public int getDhKeySize()
	{
		return dhKeySize;
	}

	public void setDhKeySize(int size)
	{
		dhKeySize = size;
	}

	public String getTrustFile()
	{
		return trustFile;
	}

	public void setTrustFile(String path)
	{
		trustFile = path;
	}

	/**
	 * Each of these tests is true when either bit of its mask is set; e.g. enabledProtocols 48
	 * makes this true and every TLS test false.
	 */
	public boolean isSsl3Enabled()
	{
		return (enabledProtocols & VERSION_MASK_SSL3) != 0;
	}

	public boolean isTls10Enabled()
	{
		return (enabledProtocols & VERSION_MASK_TLS10) != 0;
	}

	public boolean isTls11Enabled()
	{
		return (enabledProtocols & VERSION_MASK_TLS11) != 0;
	}

	public boolean isTls12Enabled()
	{
		return (enabledProtocols & VERSION_MASK_TLS12) != 0;
	}

	public boolean isTls13Enabled()
	{
		return (enabledProtocols & VERSION_MASK_TLS13) != 0;
	}

	@Override
	public void setPeerHost(String serverHost)
	{
		peerHost = serverHost;
	}

	public String getCipherFilter()
	{
		return cipherFilter;
	}

	@Override
	public void setCipherFilter(String value)
	{
		// E.g. "aes" is stored as "AES"; null and "" both become "*".
		if (value == null || value.length() == 0)
			value = "*";
		cipherFilter = value.toUpperCase();
	}

	public boolean isSessionReuse()
	{
		return sessionReuse;
	}

	@Override
	public void setSessionReuse(boolean value)
	{
		sessionReuse = value;
	}

	public boolean isReadFullChain()
	{
		return readFullChain;
	}

	@Override
	public void setReadFullChain(boolean value)
	{
		readFullChain = value;
	}

	@Override
	public void setAllowRenegotiation(boolean value)
	{
		allowRenegotiation = value;
	}

	public boolean isAllowRenegotiation()
	{
		return allowRenegotiation;
	}

	public boolean isResumed()
	{
		return resumed;
	}

	/**
	 * Every state except CONNECTED and CLOSED counts, including STATE_INIT, so writeWithFlags also
	 * waits before start has been called.
	 */
	public boolean isHandshaking()
	{
		return handshakeState != STATE_CONNECTED && handshakeState != STATE_CLOSED;
	}

	@Override
	public Object getNativeStream()
	{
		return null;
	}

	@Override
	public void start(ChunkSink2 sink) throws ErrorUtil
	{
		this.sink = sink;

		try
		{
			// Both contexts are dropped so no keys of an earlier connection protect the new
			// handshake.
			pendingContext = null;
			activeContext = null;
			negotiatedProtocol = "";

			// A client sends its hello at once; a server only records that it now expects a
			// ClientHello.
			if (clientMode)
				startClientHandshake();
			else
				handshakeState = STATE_WAIT_CLIENT_HELLO;
			return;
		}
		catch (Exception e)
		{
			// The error is reported to sink and handler first, then rethrown, so caller and sink
			// both see it.
			handleException(e);
			throw new ErrorUtil(e);
		}
	}

	/**
	 * The first call sends a warning-level alert with description 0, the close notification
	 * processAlert also answers with, and marks the connection closed. A send failure is swallowed
	 * so close never throws. Only a second call drops the sink.
	 */
	@Override
	public void close()
	{
		if (handshakeState != STATE_CLOSED)
		{
			try
			{
				sendAlert(1, 0);
			}
			catch (Exception e)
			{
			}
			handshakeState = STATE_CLOSED;
		}
		else
		{
			// Dropping the sink here makes later sends and deliveries do nothing.
			sink = null;
		}
	}

	@Override
	public boolean hasPendingData()
	{
		return pendingAppData != null;
	}

	/**
	 * Copies at most the smallest of length, the room left in buffer after offset, and the pending
	 * byte count, keeping the rest for the next call. E.g. 10 pending bytes and length 4: 4 are
	 * copied and 6 stay pending. Call only when hasPendingData is true.
	 */
	@Override
	public int read(byte[] buffer, int offset, int length)
	{
		int bytes2read = Math.min(buffer.length - offset, length);
		int bytes = Math.min(pendingAppData.length, bytes2read);

		System.arraycopy(pendingAppData, 0, buffer, offset, bytes);
		if (bytes < pendingAppData.length)
		{
			pendingAppData = ByteUtil.copyRange(pendingAppData, bytes,
					pendingAppData.length - bytes);
		}
		else
		{
			pendingAppData = null;
		}
		return bytes;
	}

	/**
	 * Entry point for bytes received from the transport. The joined buffer goes to
	 * processAllRecords, which handles every whole record and leaves a partial tail in
	 * pendingInput. A failure is reported through handleException and rethrown as ErrorUtil; if
	 * the bytes closed the connection, the sink hears of it afterwards.
	 */
	@Override
	public void write(byte[] data, int offset, int length) throws ErrorUtil
	{
		// Empty input returns early, so pendingInput is left for the next call.
		if (length == 0)
			return;

		Exception exception = null;
		PacketBuffer buffer;
		synchronized (bufferLock)
		{
			// E.g. 3 bytes left from last time and 10 new ones give a 13-byte buffer with the old
			// bytes first.
			int size = pendingInput != null ? pendingInput.length : 0;
			// merge pending data from the previous call with the new data
			buffer = new PacketBuffer(size + length);

			if (size > 0)
				buffer.writeBytes(pendingInput);
			buffer.writeRange(data, offset, length);
		}

		try
		{
			// process all records inside the buffer
			processAllRecords(buffer);
		}
		catch (Exception e)
		{
			exception = e;
		}

		if (exception != null)
		{
			handleException(exception);

			if (exception instanceof ErrorUtil)
				throw (ErrorUtil) exception;
			throw new ErrorUtil(exception);
		}

		// Connection closed
		if (handshakeState == STATE_CLOSED && sink != null)
		{
			// Reached only when processing ended without an exception; a close notification
			// received during processAllRecords set STATE_CLOSED.
			sink.onConnectionClosed(true);
		}
	}

	/**
	 * Sends application data. Callers are serialised on appDataLock, and while the handshake runs
	 * each pass asks the sink to pump incoming data, so this thread drives the handshake until
	 * another call moves the state to CONNECTED or CLOSED. Failures are reported and rethrown as
	 * ErrorUtil.
	 */
	@Override
	public void writeWithFlags(byte[] data, int offset, int length, int flags)
		throws ErrorUtil
	{
		synchronized (appDataLock)
		{
			// Once the connection is closed the data is passed on as it is
			if (handshakeState == STATE_CLOSED && sink != null)
			{
				// After close the bytes are forwarded through sendData with the caller's flags and
				// no record framing.
				sink.sendData(data, offset, length, flags, length);
				return;
			}

			// Wait until the handshake is over before writing data
			while (isHandshaking())
			{
				waitForData();
			}

			try
			{
				writeFragments(data, offset, length, flags);
				return;
			}
			catch (Exception e)
			{
				handleException(e);
				if (e instanceof ErrorUtil)
				{
					throw (ErrorUtil) e;
				}
				throw new ErrorUtil(e);
			}
		}
	}

	@Override
	public void setHandler(BlobHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * When true, the server's first flight is sent inside a single handshake record, and the
	 * ChangeCipherSpec plus Finished sent in answer to a peer's Finished leave in one sendData
	 * call.
	 */
	public void setCoalesceRecords(boolean value)
	{
		this.coalesceRecords = value;
	}

	/**
	 * Picks the hash object used when signing or checking key-exchange parameters. activeContext
	 * is tested first and pendingContext only when the first test fails; a context that passes
	 * isAtLeastTls11 while failing both isTls10 and isTls12 selects createKeyAgreement, otherwise
	 * createMac is used.
	 */
	private HashAlgorithm hashFor(String alias) throws CryptoException3
	{
		boolean tls12 = activeContext != null && activeContext.isAtLeastTls11() && !activeContext.isTls10() && !activeContext.isTls12();
		if (!tls12)
		{
			tls12 = pendingContext != null && pendingContext.isAtLeastTls11() && !pendingContext.isTls10()
					&& !pendingContext.isTls12();
		}
		if (tls12)
		{
			return CryptoUtils3.createKeyAgreement(alias);
		}
		return CryptoUtils3.createMac(alias);
	}

	/**
	 * Sends a non-fatal error to the sink's onError without throwing, so processing goes on; used
	 * where the engine falls back (a missing chain) or records a verification problem.
	 */
	private void reportError(int code, String mesg)
	{
		if (sink != null)
		{
			sink.onError(new ErrorUtil(code, mesg));
		}
		if (handler != null)
		{
		}
	}

	/**
	 * Wraps any exception as ErrorUtil and reports it to the sink. While the connection is not
	 * CONNECTED the error is also recorded as the handshake's failure, which signals the sink that
	 * the handshake is over.
	 */
	private void handleException(Exception e)
	{
		ErrorUtil error;
		if (e instanceof ErrorUtil)
		{
			error = (ErrorUtil) e;
		}
		else
		{
			error = new ErrorUtil(e);
		}
		if (sink != null)
		{
			sink.onError(error);
		}

		if (handler != null)
		{
		}

		if (handshakeState != STATE_CONNECTED)
		{
			recordFailure(error);
		}
	}

	private void logDebug(String message)
	{
		if (handler != null)
		{
			handler.log(message);
		}
	}

	/**
	 * Gives the handler the final say on a peer certificate. It receives a one-element array
	 * preset to whether code is 0 and may change it; for a non-zero code the message is prefixed
	 * with the code in hex in brackets. Without a handler, only code 0 is accepted.
	 */
	private boolean notifyCertificate(byte[] data, KeyContainer certificate, int code, String msg)
	{
		if (handler != null)
		{
			boolean[] accepted = new boolean[]
			{ code == 0 };
			if (code != 0)
			{
				msg = "[" + ByteUtil.toHex(code) + "] " + msg;
			}
			handler.handleBlob(data, certificate.getSubjectName(), certificate.getIssuerName(), msg, accepted);
			return accepted[0];
		}
		return code == 0;
	}

	/**
	 * lastError and the handler's copy are updated only when the handler is an
	 * ErrorTrackingHandler; onHandshakeDone fires in every case, both on failure and on success,
	 * where logNegotiatedParams passes null.
	 */
	private void recordFailure(ErrorUtil error)
	{
		if (this.handler != null && this.handler instanceof ErrorTrackingHandler)
		{
			ErrorTrackingHandler tracker = (ErrorTrackingHandler) this.handler;
			lastError = error;
			tracker.setLastError(error);
		}
		if (sink != null)
		{
			sink.onHandshakeDone();
		}
	}

	/**
	 * Asks the sink to push received bytes in; writeWithFlags and writeFragments loop on it until
	 * the handshake state leaves the handshaking set.
	 */
	private void waitForData()
	{
		if (sink != null)
		{
			sink.pumpIncoming();
		}
	}

	private void startHandshakeBuffer()
	{
		handshakeBuffer = new PacketBuffer(MAX_FRAGMENT_LENGTH);
	}

	private void finishHandshakeBuffer() throws Exception
	{
		PacketBuffer buffer = handshakeBuffer;
		// The field is cleared before sending so sendOrBuffer sees null and passes the collected
		// bytes to the sink instead of appending them to themselves.
		handshakeBuffer = null;
		sendOrBuffer(buffer);
	}

	private void startRecordBuffer()
	{
		recordBuffer = new PacketBuffer();
	}

	private void finishRecordBuffer() throws Exception
	{
		PacketBuffer buffer = recordBuffer;
		// Cleared first so that messages sent after this point go out directly; everything
		// collected is wrapped as one record of type 22 at the pending version.
		recordBuffer = null;

		sendRecord((byte) 22, pendingContext.protocolVersion, buffer);
	}

	/**
	 * Splits data into records of at most MAX_FRAGMENT_LENGTH bytes; e.g. 40000 bytes go out as
	 * 16384, 16384 and 7232. The handshake check runs before each record, so a renegotiation
	 * started between fragments holds back the rest until it ends.
	 */
	private void writeFragments(byte[] raw, int offset, int length, int flags)
		throws Exception
	{
		int blockSize;
		for (int bytesRemaining = length; bytesRemaining > 0; bytesRemaining -= blockSize)
		{
			blockSize = Math.min(MAX_FRAGMENT_LENGTH, bytesRemaining);

			while (isHandshaking())
			{
				waitForData();
			}

			// Application data always goes out at the active context's version, since
			// pendingContext may already hold a renegotiation in progress.
			sendRecord((byte) 23, activeContext.protocolVersion, raw, offset, blockSize);

			// flags 2 hands the sink a copy of each fragment after it is sent; flags 3 sends one
			// null notification per fragment; other values send none.
			if (flags == 2 && sink != null)
			{
				byte[] queueBuffer = ByteUtil.copyRange(raw, offset, blockSize);
				sink.onDataSent(queueBuffer);
			}
			else if (flags == 3 && sink != null)
			{
				sink.onDataSent(null);
			}

			offset += blockSize;
		}
	}

	private void sendRecord(byte type, short protocol, PacketBuffer buffer)
		throws Exception
	{
		sendRecord(type, protocol, buffer.getBuffer(), 0, buffer.size());
	}

	/**
	 * Builds the 5-byte record header (type, version, 2-byte length) followed by the body. E.g. a
	 * 2-byte alert becomes 7 bytes: 21, version, length 2, body.
	 */
	private void sendRecord(byte type, short protocol, byte[] buf, int offset, int len)
		throws Exception
	{
		// TLS 1.3 records always carry the TLS 1.0 version
		if (tls13Mode)
			protocol = 769;

		PacketBuffer record = newRecord(type, protocol);

		record.writeUInt16(len);
		record.writeRange(buf, offset, len);

		// With an encrypting active context the plain record is rewound so encryptRecord can read
		// its own header back and build the protected record; otherwise it goes straight out.
		if (activeContext != null && activeContext.isWriteEncrypted())
		{
			record.rewind();
			encryptRecord(record);
		}
		else
		{
			sendOrBuffer(record);
		}
	}

	/**
	 * Sets the message's length field, appends the message to the transcript, then either adds it
	 * to recordBuffer (when coalescing) or sends it as its own handshake record at the pending
	 * version. The transcript append happens before sending because later Finished and
	 * CertificateVerify hashes must include every sent message.
	 */
	private void sendHandshake(PacketBuffer message) throws Exception
	{
		setHandshakeLength(message);
		handshakeMessages.writeRange(message.getBuffer(), 0, message.size());
		if (coalesceRecords && recordBuffer != null)
		{
			recordBuffer.writeRange(message.getBuffer(), 0, message.size());
		}
		else
		{
			sendRecord((byte) 22, pendingContext.protocolVersion, message);
		}
	}

	/**
	 * The header is one type byte plus a 3-byte length, so the body length is size minus 4,
	 * written at offset 1; e.g. a 42-byte message gets length 38.
	 */
	private void setHandshakeLength(PacketBuffer message)
	{
		message.setUInt24At(1, message.size() - 4);
	}

	/**
	 * Sends a fatal alert (level 2) with the given description and then throws, so statements
	 * after a call never run.
	 */
	private void failWith(int alert, String message) throws Exception
	{
		sendAlert(2, alert);
		throw new ErrorUtil(message);
	}

	/**
	 * Turns the plain record that sendRecord built into a protected one. AEAD suites build a
	 * per-record nonce from the write IV and sequence number; TLS 1.3 XORs the number into the IV
	 * and carries the real type inside the payload, earlier versions send the 8-byte number in the
	 * clear and bind it with type, version and length as additional data. Other suites append a
	 * MAC and, for block ciphers, an explicit IV and padding.
	 */
	private void encryptRecord(PacketBuffer raw) throws Exception
	{
		byte contentType = raw.readByte();
		// Kept before the TLS 1.3 override below, because the real type travels inside the
		// encrypted payload.
		byte innerContentType = contentType;

		short version = raw.readShort();
		// In TLS 1.3 every protected record shows outer type 23 and version 769 whatever it
		// carries.
		if (tls13Mode)
		{
			version = 769;
			contentType = 23;
		}
		short len = raw.readShort();

		PacketBuffer result = new PacketBuffer();
		int blockSize = activeContext.writeState.cipher.getRecordIvLength();

		if (activeContext.writeState.cipher.isAead())
		{
			// AEAD
			PacketBuffer nonceBuffer = new PacketBuffer();
			PacketBuffer aad = new PacketBuffer();
			// Taken once per record; a second call for the same record would skip a sequence
			// number for every later nonce.
			long seqNum = activeContext.writeState.nextCounter();

			if (tls13Mode)
			{
				nonceBuffer.writeBytes(xorSequenceNumber(activeContext.writeState.getOutput(), seqNum));
			}
			else
			{
				nonceBuffer.writeBytes(activeContext.writeState.getOutput());
				nonceBuffer.writeLong(seqNum);

				aad.writeLong(seqNum);
				aad.writeByte(contentType);
				aad.writeShort(version);
				aad.writeUInt16(len);
			}

			// In TLS 1.3 the additional data buffer stays empty; no tag is passed because encrypt
			// produces it.
			activeContext.writeState.cipher.initAead(nonceBuffer.toByteArray(), aad.toByteArray(), null);

			logHexDump("AEAD encrypt Nonce", nonceBuffer.toByteArray());
			logHexDump("AEAD encrypt additional_data", aad.toByteArray());
			logHexDump("AEAD encrypt Key", activeContext.writeState.cipher.getKey());

			byte[] data = raw.readBytes(len);

			if (tls13Mode)
			{
				logHexDump("AEAD plainText", data);
				// TLSInnerPlaintext: content + real content type + zero padding
				int npadding = 0;
				// npadding is 0, so the inner plaintext is the data plus one type byte; e.g. 5
				// bytes of data become 6 with the real type last.
				byte[] padded = new byte[data.length + 1 + npadding];
				System.arraycopy(data, 0, padded, 0, data.length);
				padded[data.length] = innerContentType;
				for (int i = 0; i < npadding; i++)
				{
					padded[data.length + i + 1] = 0;
				}
				data = padded;
				logHexDump("AEAD plainTextWithPadding", padded);
			}

			byte[] encrypted = activeContext.writeState.cipher.encrypt(data);

			logHexDump("AEAD encrypted data+tag", encrypted);

			PacketBuffer record = newRecord(contentType, version);
			if (tls13Mode)
			{
				record.writeUInt16(encrypted.length);
				record.writeBytes(encrypted);
			}
			else
			{
				// The length counts the 8-byte explicit sequence number plus ciphertext and tag;
				// e.g. 32 bytes of encrypted output give length 40.
				record.writeUInt16(8 + encrypted.length);
				record.writeLong(seqNum);
				record.writeBytes(encrypted);
			}

			sendOrBuffer(record);
		}
		else
		{
			// CBC or stream
			if (!activeContext.writeState.cipher.isStreamCipher() && activeContext.isAtLeastTls12())
			{
				// random IV of length blocksize is prepended to the stream
				result.writeBytes(CryptoUtils3.randomBytes(blockSize));
			}

			byte[] data = raw.readBytes(len);
			result.writeBytes(data);
			// append mac
			appendRecordMac(data, result, activeContext.writeState.nextCounter(), contentType);

			// Padding brings data, MAC, pad bytes and the final length byte to a whole number of
			// blocks. E.g. block size 16 with 37 bytes so far: (37 + 1) % 16 = 6, pad = 10, then
			// ten bytes of 10 and a length byte of 10 make 48. When the sum already fits, pad is 0
			// and only the length byte is added.
			if (!activeContext.writeState.cipher.isStreamCipher())
			{
				// apply padding
				int pad = blockSize - (result.size() + 1) % blockSize;
				if (pad == blockSize)
					pad = 0;
				for (int i = 0; i < pad; i++)
					result.writeUInt8(pad);
				result.writeUInt8(pad);
			}

			// The whole IV, data, MAC and padding block is encrypted in one call, so the record
			// body is exactly the cipher output.
			byte[] enc = activeContext.writeState.cipher.encrypt(result.toByteArray());

			PacketBuffer record = newRecord(contentType, version);
			record.writeUInt16(enc.length);
			record.writeBytes(enc);

			sendOrBuffer(record);
		}
	}

	/**
	 * Every outgoing byte passes here: it goes to handshakeBuffer while one is open, otherwise to
	 * sink.sendData with flag 1; with no sink the bytes are dropped.
	 */
	private void sendOrBuffer(PacketBuffer record)
	{
		byte[] buffer = record.getBuffer();
		int length = record.size();
		if (handshakeBuffer == null)
		{
			if (sink != null)
			{
				sink.sendData(buffer, 0, length, 1, length);
			}
		}
		else
		{
			handshakeBuffer.writeRange(buffer, 0, length);
		}
	}

	/**
	 * Writes only type and version; callers write the 2-byte length and body next.
	 */
	private PacketBuffer newRecord(byte type, short protocol)
	{
		PacketBuffer msg = new PacketBuffer();
		msg.writeByte(type);
		msg.writeShort(protocol);
		return msg;
	}

	/**
	 * The zero length is patched by setHandshakeLength inside sendHandshake, so each message built
	 * here must leave through sendHandshake to carry its true length.
	 */
	private PacketBuffer newHandshakeMessage(byte type)
	{
		PacketBuffer msg = new PacketBuffer();
		msg.writeByte(type);
		// room for the 3 byte length
		msg.writeUInt24(0);
		return msg;
	}

	/**
	 * Reads a length prefix of sizeBytes bytes, then intSize-byte integers until that many bytes
	 * are used, adding each to values. The return counts the prefix too, so callers compare it
	 * with the extension length to detect surplus or missing bytes. E.g. prefix size 2 holding 4,
	 * intSize 2: two values are read and 6 is returned.
	 */
	private static int readSizedList(PacketBuffer ext, int sizeBytes, int intSize,
			Vector values)
	{
		int count = 0;
		int len;
		switch (sizeBytes)
		{
			case 1:
				len = ext.readByte();
				break;

			case 2:
				len = ext.readShort();
				break;

			case 3:
				len = ext.readUInt24();
				break;

			case 4:
				len = ext.readInt();
				break;

			default:
				throw new ErrorUtil("Invalid sizeBytes=" + sizeBytes);
		}

		// count advances by intSize per value, so the loop ends once len bytes of values are
		// consumed.
		while (count < len)
		{
			switch (intSize)
			{
				case 1:
					values.add(Integer.valueOf(ext.readByte()));
					count += intSize;
					continue;

				case 2:
					values.add(Integer.valueOf(ext.readShort()));
					count += intSize;
					continue;

				case 3:
					values.add(Integer.valueOf(ext.readUInt24()));
					count += intSize;
					continue;

				case 4:
					values.add(Integer.valueOf(ext.readInt()));
					count += intSize;
					continue;

				default:
					throw new ErrorUtil("Invalid intSize=" + intSize);
			}
		}

		return count + sizeBytes;
	}

	/**
	 * Reads a length-prefixed list of entries, each an optional k1Size-byte type (absent when
	 * k1Size is 0) followed by a k2Size-byte length and that many bytes; types go to k1 and bodies
	 * to k2. Returns bytes consumed including the prefix. E.g. sizes 2, 2, 2 and one entry of type
	 * 40 with a 3-byte body: prefix 7, and 2 + 2 + 2 + 3 = 9 is returned.
	 */
	private static int readSizedPairs(PacketBuffer ext, int sizeBytes,
			int k1Size, int k2Size, Vector k1, Vector k2)
	{
		int len;
		switch (sizeBytes)
		{
			case 1:
				len = ext.readByte();
				break;

			case 2:
				len = ext.readShort();
				break;

			case 3:
				len = ext.readUInt24();
				break;

			case 4:
				len = ext.readInt();
				break;

			default:
				throw new ErrorUtil("Invalid sizeBytes=" + sizeBytes);
		}

		// count starts at the prefix size, so the loop stops once len body bytes follow the
		// prefix.
		int count = sizeBytes;
		while (count < len + sizeBytes)
		{
			switch (k1Size)
			{
				case 0: // no type field
					break;

				case 1:
					k1.add(Integer.valueOf(ext.readByte()));
					break;

				case 2:
					k1.add(Integer.valueOf(ext.readShort()));
					break;

				case 3:
					k1.add(Integer.valueOf(ext.readUInt24()));
					break;

				case 4:
					k1.add(Integer.valueOf(ext.readInt()));
					break;

				default:
					throw new ErrorUtil("Invalid typeSize=" + k1Size);
			}
			count += k1Size;

			int itemLen;
			switch (k2Size)
			{
				case 1:
					itemLen = ext.readByte();
					break;

				case 2:
					itemLen = ext.readShort();
					break;

				case 3:
					itemLen = ext.readUInt24();
					break;

				case 4:
					itemLen = ext.readInt();
					break;

				default:
					throw new ErrorUtil("Invalid itemLenSize=" + k2Size);
			}
			count += k2Size;

			// The body is read as raw bytes; its interpretation is left to the caller, which looks
			// up the matching type in k1.
			byte[] item = ext.readBytes(itemLen);
			count += itemLen;

			k2.add(item);
		}
		return count;
	}

	/**
	 * Client side, TLS 1.3. Only server name and supported groups are tolerated; any other
	 * extension type ends the handshake through failWith. Returns bytes consumed so the caller can
	 * check it against the message length, and moves to EXTENSIONS_DONE, which handleCertificate
	 * and handleCertificateRequest require.
	 */
	private int parseEncryptedExtensions(PacketBuffer msg) throws Exception
	{
		Vector extTypes = new Vector();
		Vector extValues = new Vector();
		int extLen = readSizedPairs(msg, 2, 2, 2, extTypes, extValues);

		for (int i = 0; i < extTypes.size(); i++)
		{
			int ext = (Integer) extTypes.get(i);
			switch (ext)
			{
				case 0: // server name
				{
					// A non-empty server name body is read through field by field and its contents
					// are not kept.
					byte[] extData = (byte[]) extValues.get(i);
					if (extData.length > 0)
					{
						PacketBuffer extension = new PacketBuffer(extData);
						extension.readShort();
						extension.readByte();
						extension.readBytes(extension.readShort());
					}
					break;
				}

				case 1:
					failWith(47, "Not supported extension: EXT_MAX_FRAGMENT_LENGTH");
					break;

				case 10:
				{
					byte[] extData = (byte[]) extValues.get(i);
					// The body must be exactly one 2-byte-prefixed list of 2-byte group ids; any
					// leftover or short data fails.
					if (readSizedList(new PacketBuffer(extData), 2, 2, new Vector()) != extData.length)
						failWith(50, "Invalid EXT_SUPPORTED_GROUPS size.");
					break;
				}

				case 14:
					failWith(47, "Not supported extension: EXT_USE_SRTP");
					break;

				case 15:
					failWith(47, "Not supported extension: EXT_HEARTBEAT");
					break;

				case 16:
					failWith(47, "Not supported extension: EXT_ALPN");
					break;

				case 19:
					failWith(47, "Not supported extension: EXT_CLIENT_CERTIFICATE_TYPE");
					break;

				case 42:
					failWith(47, "Not supported extension: EXT_EARLY_DATA");
					break;

				default:
					failWith(47, "Not supported extension: " + ext);
					break;
			}
		}
		// Reached only when every extension was accepted, since failWith throws.
		handshakeState = STATE_EXTENSIONS_DONE;
		return extLen;
	}

	/**
	 * Counts the bytes of a ticket message without storing anything: lifetime (4), age add (4), a
	 * nonce only for protocol version 32533, the 2-byte-prefixed ticket, then the extension list.
	 * The caller compares the total with the message length.
	 */
	private int parseNewSessionTicket(PacketBuffer msg)
	{
		int count = 0;
		// ticket lifetime
		msg.readInt();
		count += 4;
		// ticket age add
		msg.readInt();
		count += 4;

		// E.g. a 1-byte nonce length of 8 adds 1 + 8 to count before the ticket is read.
		if (pendingContext.protocolVersion == 32533)
		{
			byte nonceLen = msg.readByte();
			count++;
			msg.readBytes(nonceLen);
			count += nonceLen;
		}
		short len = msg.readShort();
		count += 2;
		return count + msg.readBytes(len).length
				+ readSizedPairs(msg, 2, 2, 2, new Vector(), new Vector());
	}

	/**
	 * Handles one complete record. After close the bytes are passed to the sink unchanged.
	 * Otherwise the record is decrypted when the active context reads encrypted (in TLS 1.3 only
	 * outer type 23; other record types still arrive unprotected), then routed by content type.
	 * Unknown types are tried as an SSL 2 ClientHello only while a server awaits its first hello.
	 */
	private void processRecords(PacketBuffer record) throws Exception
	{
		PacketBuffer raw = record;
		if (handshakeState == STATE_CLOSED)
		{
			consumeBytes(raw.getBuffer(), 0, raw.size());
			return;
		}

		// The outer type is peeked without moving the read position, because decryptRecord reads
		// the header itself.
		byte firstByte = raw.getByteAt(0);
		if (activeContext != null && activeContext.isReadEncrypted()
				&& (!tls13Mode || firstByte == 23))
		{
			raw = decryptRecord(raw);
		}

		// fails when no protocol version is enabled
		short protocol = activeContext != null ? activeContext.protocolVersion
				: pendingContext != null ? pendingContext.protocolVersion
						: negotiateDefault();

		byte type;
		int msgLen;

		// Continuation of a stored handshake fragment: the body after the 5-byte header is
		// appended to the saved start, and the result is treated as handshake data whose length is
		// the whole joined buffer.
		if (pendingFragment != null)
		{
			byte[] tmpData = TlsConstants.concat(pendingFragment, raw.toByteArrayFrom(5));
			raw = new PacketBuffer(tmpData);
			type = 22;
			msgLen = tmpData.length;
			pendingFragment = null;
		}
		else
		{
			type = raw.readByte();
			// Protocol is not checked
			raw.readShort();
			msgLen = raw.readShort();
		}

		switch (type)
		{
		case 20:
			processChangeCipherSpec();
			break;

		case 21:
			processAlert(raw);
			break;

		case 22:
			processFragment(raw, msgLen);
			break;

		case 23:
			bufferAppData(raw, msgLen);
			break;

		default:
			if (handshakeState == STATE_WAIT_CLIENT_HELLO)
			{
				// The untouched record is passed, since SSL 2 framing starts at byte 0 with its
				// own 2-byte header.
				processSsl2Record(record);
				break;
			}
			throw new ErrorUtil(ERR_PROTOCOL,
					"SSL data packet with unknown Content Type");
		}
	}

	/**
	 * The SSL 2 header is a 2-byte length with the top bit set, so masking with 0x7FFF gives the
	 * body length; e.g. header bytes 0x80 0x2E give 46. Only message type 1 is accepted; it starts
	 * a fresh transcript holding the body from offset 2.
	 */
	private void processSsl2Record(PacketBuffer record) throws Exception
	{
		record.rewind();

		// Get the length and handshake type
		int msgLen = record.readShort() & 0x7FFF;

		byte type = record.readByte();

		switch (type)
		{
			case 1:
				handshakeMessages = new PacketBuffer();
				recordHandshakeMessage(type, record, 2, msgLen);
				handleSsl2ClientHello(record);
				return;

			default:
				throw new ErrorUtil(ERR_PROTOCOL, "SSL 2.0 not supported");
		}
	}

	/**
	 * Appends len bytes from the record's backing buffer starting at offset; callers pass the
	 * start and total size of the message so its header is included.
	 */
	private void recordHandshakeMessage(byte type, PacketBuffer record, int offset,
			int len)
	{
		// HelloRequest is not part of the handshake hash
		if (type == 0)
		{
			return;
		}
		handshakeMessages.writeRange(record.getBuffer(), offset, len);
	}

	/**
	 * XORs the 64-bit sequence number, big-endian, into the last 8 bytes of ByteUtil.copyOf(iv).
	 * E.g. n = 1 flips the lowest bit of the last byte; n = 256 flips the lowest bit of the
	 * second-to-last byte instead.
	 */
	byte[] xorSequenceNumber(byte[] iv, long n)
	{
		byte[] value = ByteUtil.copyOf(iv);
		for (int i = 0; i < 8; i++)
			value[value.length - i - 1] ^= (byte) ((n >> (8 * i)) & 0xFF);
		return value;
	}

	/**
	 * Returns a new record with a plain 5-byte header and the recovered body, rewound for reading.
	 * AEAD in TLS 1.3 strips zero padding and takes the real type from the inner plaintext; AEAD
	 * before that reads an 8-byte explicit nonce and authenticates sequence number, type, version
	 * and plaintext length. Other suites are decrypted and checked for padding and MAC. Every
	 * failure sends a fatal alert before throwing.
	 */
	private PacketBuffer decryptRecord(PacketBuffer raw) throws Exception
	{
		PacketBuffer record = new PacketBuffer();
		byte contentType = raw.readByte();
		short protocol = raw.readShort();
		short len = raw.readShort();

		if (activeContext.readState.cipher.isAead())
		{
			PacketBuffer nonceBuffer = new PacketBuffer();
			PacketBuffer aad = new PacketBuffer();
			byte[] data;
			byte[] tag;

			if (tls13Mode)
			{
				// The record must be longer than the tag, because at least the inner type byte is
				// encrypted.
				if (len <= activeContext.readState.cipher.getTagSize())
				{
					sendAlert(2, 50);
					throw new ErrorUtil(ERR_BAD_RECORD, "AEAD encrypted packet is too short.");
				}

				// The sequence number is taken here, once per record, matching the writer's count.
				nonceBuffer.writeBytes(xorSequenceNumber(activeContext.readState.getOutput(), activeContext.readState.nextCounter()));
				data = raw.readBytes(raw.remaining() - activeContext.readState.cipher.getTagSize());
				tag = raw.readBytes(activeContext.readState.cipher.getTagSize());
			}
			else
			{
				// At least the 8-byte explicit nonce plus the tag must be present; e.g. with a
				// 16-byte tag a record shorter than 24 bytes is rejected.
				if (len < 8 + activeContext.readState.cipher.getTagSize())
				{
					sendAlert(2, 50);
					throw new ErrorUtil(ERR_BAD_RECORD, "AEAD encrypted packet is too short.");
				}
				long seqNum = activeContext.readState.nextCounter();
				byte[] explicitNonce = raw.readBytes(8);
				// E.g. record length 40 with a 16-byte tag: 40 - 8 - 16 = 16 plaintext bytes, the
				// length written into the additional data.
				int dataLength = len - 8 - activeContext.readState.cipher.getTagSize();

				// The nonce is the suite's salt followed by the explicit 8 bytes sent in the
				// record.
				nonceBuffer.writeBytes(activeContext.readState.cipher.getSalt());
				nonceBuffer.writeBytes(explicitNonce);

				aad.writeLong(seqNum);
				aad.writeByte(contentType);
				aad.writeShort(protocol);
				aad.writeUInt16(dataLength);

				data = raw.readBytes(dataLength);
				tag = raw.readBytes(activeContext.readState.cipher.getTagSize());
			}

			try
			{
				activeContext.readState.cipher.initAead(nonceBuffer.toByteArray(), aad.toByteArray(), tag);
				logHexDump("AEAD decrypt Nonce", nonceBuffer.toByteArray());
				logHexDump("AEAD decrypt additional_data", aad.toByteArray());
				logHexDump("AEAD decrypt tag", tag);
				logHexDump("AEAD encrypt Key", activeContext.readState.cipher.getKey());
				logHexDump("AEAD encrypted data", data);

				byte[] plainText = activeContext.readState.cipher.decrypt(data);

				if (tls13Mode)
				{
					// plainText = content + realContentType + zero padding
					int npadding = 0;
					// Scans back over trailing zero bytes; the byte before them is the real
					// content type. E.g. plaintext 'A' 'B' 23 0 0 gives npadding 2, type 23 and
					// body 'AB'.
					for (int i = plainText.length - 1; i >= 0 && plainText[i] == 0; i--)
					{
						npadding++;
					}
					byte realContentType = plainText[plainText.length - npadding - 1];
					logTrace("Data realContentType:" + realContentType);
					plainText = ByteUtil.copyRange(plainText, 0, plainText.length - npadding - 1);
					record.writeByte(realContentType);
				}
				else
				{
					record.writeByte(contentType);
				}
				record.writeShort(protocol);

				logHexDump("AEAD decrypt plaintext", plainText);
				record.writeUInt16(plainText.length);
				record.writeBytes(plainText);
			}
			catch (Exception e)
			{
				// Any exception in this block, from initAead, decrypt or the padding scan, is
				// turned into alert 20 and ERR_BAD_RECORD, so every AEAD failure looks the same to
				// the peer.
				logTrace("AEAD decrypt failed. (" + ErrorUtil.describe(e) + ")");
				sendAlert(2, 20);
				throw new ErrorUtil(ERR_BAD_RECORD, "AEAD decrypt failed.");
			}
		}
		else
		{
			record.writeByte(contentType);
			record.writeShort(protocol);

			byte[] data = raw.readBytes(len);
			byte[] plainText = activeContext.readState.cipher.decrypt(data);

			int msgLen = plainText.length;
			byte padding = 0;
			int offset = 0;

			if (!activeContext.readState.cipher.isStreamCipher())
			{
				// The last plaintext byte is the padding length; a negative byte (value above 127)
				// or one not smaller than the plaintext is rejected before it is used in length
				// arithmetic.
				padding = plainText[msgLen - 1];
				if (padding < 0 || padding >= msgLen)
				{
					sendAlert(2, 20);
					throw new ErrorUtil(ERR_BAD_RECORD, "Invalid padding found in encrypted packet");
				}

				// From this version on, each block-cipher record starts with an explicit IV, which
				// offset skips when the MAC and output are taken.
				if (activeContext.isAtLeastTls12())
				{
					offset += activeContext.readState.cipher.getRecordIvLength();
				}
			}

			int macSize = activeContext.readState.cipher.getMacSize();
			// Index where the MAC starts: total minus MAC size, minus padding bytes and the length
			// byte for block ciphers. E.g. 64 bytes, 20-byte MAC, padding 3: 64 - 20 - 4 = 40, so
			// the MAC is bytes 40 to 59.
			int msgSize = msgLen - macSize - (activeContext.readState.cipher.isStreamCipher() ? 0 : padding + 1);

			// The read sequence number advances once per record, as the writer's does in
			// encryptRecord.
			long seqNum = activeContext.readState.nextCounter();

			byte[] mac = computeRecordMac(activeContext.readState, plainText, offset, msgSize - offset, seqNum, contentType);

			// check the padding bytes against padding attacks on CBC
			if (!activeContext.readState.cipher.isStreamCipher() && activeContext.isAtLeastTls11())
			{
				for (int i = msgLen - 2; i > msgLen - 1 - padding; i--)
				{
					if (plainText[i] != padding)
					{
						sendAlert(2, 20);
						throw new ErrorUtil(ERR_BAD_RECORD, "Invalid padding found in encrypted packet");
					}
				}
			}

			// The expected MAC, computed over the content after the IV, must equal the received
			// bytes starting at msgSize, one by one.
			for (int i = 0; i < macSize; i++)
			{
				if (plainText[msgSize + i] != mac[i])
				{
					sendAlert(2, 20);
					throw new ErrorUtil(ERR_BAD_RECORD, "Invalid MAC found in encrypted packet");
				}
			}
			// Only the content between the IV and the MAC becomes the new record body.
			record.writeUInt16(msgSize - offset);
			record.writeRange(plainText, offset, msgSize - offset);
		}

		// reset for reading
		record.rewind();
		return record;
	}

	/**
	 * Keeps the unread tail of raw for the next write, or clears pendingInput when nothing is
	 * left.
	 */
	private void saveFragment(PacketBuffer raw, int bytesRead)
	{
		if (raw.size() - bytesRead == 0)
		{
			pendingInput = null;
		}
		else
		{
			pendingInput = raw.toByteArrayFrom(bytesRead);
		}
	}

	/**
	 * Returns the next whole record starting at bytesRead, or null after saving the tail when it
	 * is incomplete. A TLS record needs its 5-byte header and then 5 plus the length at bytes 3
	 * and 4; e.g. length 300 needs 305 bytes. A first byte that is no record type is, on a server
	 * only, treated as SSL 2 framing with a 2-byte header.
	 */
	private PacketBuffer extractRecord(PacketBuffer raw, int bytesRead) throws ErrorUtil
	{
		int available = raw.size() - bytesRead;
		if (available < 5)
		{
			saveFragment(raw, bytesRead);
			return null;
		}

		// Only the first byte is checked here; version bytes are never validated on receipt.
		if (TlsConstants.isRecordContentType(raw.getByteAt(bytesRead)))
		{
			int packetLen = raw.getUInt16At(bytesRead + 3);

			// E.g. 200 bytes available and a length of 300: the 200 bytes are saved and the record
			// waits for more data.
			if (available < packetLen + 5)
			{
				saveFragment(raw, bytesRead);
				return null;
			}
			return new PacketBuffer(raw.getBuffer(), bytesRead, packetLen + 5);
		}

		// Could be an SSL2 Client Hello, which only a server accepts
		if (clientMode)
		{
			throw new ErrorUtil(ERR_UNRECOGNIZED_PACKET,
					"Unrecognized SSL packet data received.");
		}

		int packetLen = raw.getUInt16At(0) & 0x7FFF;

		// the SSL2 header is 2 bytes
		if (available < packetLen + 2)
		{
			saveFragment(raw, bytesRead);
			return null;
		}

		return new PacketBuffer(raw.getBuffer(), bytesRead, packetLen + 2);
	}

	/**
	 * Loops until extractRecord returns null, moving bytesRead by each record's size; e.g. 305 +
	 * 37 bytes arriving together mean two processRecords calls. When the buffer is used up, the
	 * last extractRecord sees 0 bytes and clears pendingInput.
	 */
	private void processAllRecords(PacketBuffer raw) throws Exception
	{
		// Read in as many records from the raw connection data as possible
		int bytesRead = 0;
		boolean contd = true;
		while (contd)
		{
			PacketBuffer record = extractRecord(raw, bytesRead);
			if (record != null && record.size() != 0)
			{
				// The returned record shares raw's backing array, so its size is exactly the bytes
				// to skip.
				bytesRead += record.size();
				processRecords(record);
				continue;
			}
			contd = false;
		}
	}

	/**
	 * Hands application data to the sink and keeps what it does not accept. Held-back bytes go
	 * first; if the sink still takes only part of them, the new bytes are queued behind the
	 * remainder and not offered, keeping the order. E.g. 10 held bytes of which 4 are taken, plus
	 * 20 new ones, leave 26 held. With no sink nothing happens.
	 */
	private void bufferAppData(PacketBuffer data, int len) throws ErrorUtil
	{
		if (sink != null)
		{
			int offset = data.position();
			byte[] value = data.getBuffer();

			// Data already held back is delivered first
			if (pendingAppData != null)
			{
				int bytes = consumeBytes(pendingAppData, 0, pendingAppData.length);

				// Append the new data to what could not be delivered
				if (bytes < pendingAppData.length)
				{
					PacketBuffer ms = new PacketBuffer(pendingAppData.length - bytes + len);
					ms.writeRange(pendingAppData, bytes, pendingAppData.length - bytes);
					ms.writeRange(value, offset, len);
					pendingAppData = ms.getBuffer();
					return;
				}
			}

			// Reached when the held bytes were all taken or none were held; only the part the sink
			// declines is kept.
			int nwrite = consumeBytes(value, offset, len);
			if (nwrite < len)
			{
				pendingAppData = ByteUtil.copyRange(value, offset + nwrite, len - nwrite);
			}
			else
			{
				pendingAppData = null;
			}
		}
	}

	/**
	 * Returns how many bytes the sink accepted; with no sink every byte counts as taken.
	 */
	private int consumeBytes(byte[] buffer, int offset, int length)
	{
		if (sink != null)
		{
			return sink.onDataReceived(buffer, offset, length);
		}
		return length;
	}

	/**
	 * One last offer before closing; pendingAppData is left as it was.
	 */
	private void flushPendingAppData()
	{
		if (sink != null && pendingAppData != null)
		{
			consumeBytes(pendingAppData, 0, pendingAppData.length);
		}
	}

	/**
	 * The whole alert record is added to the transcript; type 21 is not 0, so
	 * recordHandshakeMessage never skips it.
	 */
	private void bufferAlert(PacketBuffer record)
	{
		recordHandshakeMessage((byte) 21, record, 0, record.size());
	}

	/**
	 * The body is level then description. Description 0 closes: held data is offered to the sink,
	 * a close alert is sent back unless already closed, and the state becomes CLOSED. Otherwise a
	 * fatal level (2) is reported through handleException without throwing, and any other level is
	 * only logged.
	 */
	private void processAlert(PacketBuffer record) throws Exception
	{
		byte level = record.readByte();
		byte alert = record.readByte();
		String text = TlsConstants.getAlertDescription(alert, tls13Mode);

		// In TLS 1.3 mode an alert with description 1 is also appended to the transcript.
		if (tls13Mode && alert == 1)
		{
			bufferAlert(record);
		}

		if (alert == 0)
		{
			// Pass on any data queued before closing
			flushPendingAppData();

			logDebug("Received ALERT_CLOSE_NOTIFY, closing SSL connection");
			if (handshakeState != STATE_CLOSED)
			{
				try
				{
					// A failure to answer is swallowed so the state still becomes CLOSED below.
					sendAlert(1, 0);
				}
				catch (ErrorUtil e)
				{
				}
			}

			handshakeState = STATE_CLOSED;
			return;
		}

		if (level == 2)
		{
			handleException(new ErrorUtil(ERR_BAD_RECORD, "Received fatal alert: " + text));
		}
		else
		{
			logDebug("Warning Alert: " + text);
		}
	}

	/**
	 * The ChangeCipherSpec message from the peer switches the read side to the
	 * pending cipher suite.
	 */
	private void processChangeCipherSpec() throws Exception
	{
		// The pending read state is installed and finished before copyFrom, so every record after
		// this one is decrypted with the new read keys.
		activeContext.readState = pendingContext.readState;
		activeContext.readState.finish();

		logDebug("ChangeCipherSpec message received. Switching read context");

		// Transfer the pending parameters to be active
		activeContext.copyFrom(pendingContext);
		// Refreshes the transcript hash settings for the now active version and suite.
		activeContext.updateHashVersion();
	}

	/**
	 * Handshake messages may span several records; an incomplete message is
	 * kept until the rest arrives.
	 */
	private void processFragment(PacketBuffer raw, int readLen) throws Exception
	{
		while (readLen > 0)
		{
			int recordOffset = raw.position();
			// Message size is the 3-byte field after the type plus the 4 header bytes; e.g. a
			// field of 200 means 204 bytes.
			int fragLen = raw.getUInt24At(recordOffset + 1) + 4;

			// One message fills the rest of the data and is handled in place.
			if (fragLen == readLen)
			{
				processHandshakeMessage(raw);
				pendingFragment = null;
				readLen -= fragLen;
				continue;
			}
			// More data follows, so this message is read out first and the next pass starts right
			// after it.
			if (fragLen < readLen)
			{
				processHandshakeMessage(new PacketBuffer(raw.readBytes(fragLen)));
				pendingFragment = null;
				readLen -= fragLen;
				continue;
			}
			// Store fragment, return
			pendingFragment = raw.toByteArrayFrom(recordOffset);
			readLen = 0;
		}
	}

	/**
	 * Dispatches one complete handshake message by its type byte. Most messages enter the
	 * transcript before their handler runs, so replies the handler sends hash them too;
	 * CertificateVerify and Finished are appended after, because their checks hash the transcript
	 * without themselves. Unlisted types are logged and ignored.
	 */
	private void processHandshakeMessage(PacketBuffer handshake) throws Exception
	{
		int index = handshake.position();
		byte t = handshake.readByte();
		int len = handshake.readUInt24();
		int total = len + 4;
		switch (t)
		{
		// HelloRequest is handled without a transcript entry; recordHandshakeMessage would skip
		// type 0 anyway.
		case 0:
			handleHelloRequest(handshake, len);
			break;

		case 1:
			// TLS 1.3: after a HelloRetryRequest the second ClientHello is
			// hashed together with the first one
			if (!tls13Mode || pendingContext == null || !pendingContext.helloRetried)
				handshakeMessages = new PacketBuffer();
			logHexDump("ClientHello", handshake.slice(index, total));
			recordHandshakeMessage(t, handshake, index, total);
			handleClientHello(handshake, len);
			break;

		case 2:
			logHexDump("ServerHello", handshake.slice(index, total));
			recordHandshakeMessage(t, handshake, index, total);
			handleServerHello(handshake, len);
			break;

		// NewSessionTicket is checked for length only and never added to the transcript.
		case 4:
			logHexDump("NEW_SESSION_TICKET", handshake.slice(index, total));
			if (parseNewSessionTicket(handshake) != len)
			{
				failWith(50, "Invalid NEW_SESSION_TICKET length");
			}
			break;

		case 6:
			logHexDump("Tls_1_3_HELLO_RETRY_REQUEST", handshake.slice(index, total));
			recordHandshakeMessage(t, handshake, index, total);
			handleHelloRetryRequest(handshake, len);
			break;

		case 8:
			logHexDump("EncryptedExtensions", handshake.slice(index, total));
			recordHandshakeMessage(t, handshake, index, total);
			if (parseEncryptedExtensions(handshake) != len)
			{
				failWith(50, "Invalid EE length");
			}
			break;

		case 11:
			logHexDump("CERTIFICATE", handshake.slice(index, total));
			recordHandshakeMessage(t, handshake, index, total);
			handleCertificate(handshake, len);
			break;

		case 12:
			recordHandshakeMessage(t, handshake, index, total);
			handleServerKeyExchange(handshake, len);
			break;

		case 13:
			recordHandshakeMessage(t, handshake, index, total);
			if (tls13Mode)
			{
				handleCertificateRequest(handshake, len);
				break;
			}
			handleCertificateRequestLegacy(handshake, len);
			break;

		case 14:
			recordHandshakeMessage(t, handshake, index, total);
			handleServerHelloDone(len);
			break;

		// Checked first, then recorded: the peer signed the transcript as it stood before this
		// message.
		case 15:
			logHexDump("CERTIFICATE_VERIFY", handshake.slice(index, total));
			handleCertificateVerify(handshake, len);
			recordHandshakeMessage(t, handshake, index, total);
			break;

		// Server side: the key block is derived as soon as the premaster secret exists, before the
		// client's ChangeCipherSpec arrives.
		case 16:
			recordHandshakeMessage(t, handshake, index, total);
			handleClientKeyExchange(handshake, len);
			deriveKeyBlock(pendingContext);
			break;

		// After the peer's Finished checks out: in TLS 1.3, when pendingContext.isServer is set,
		// application keys are derived, a requested certificate with its verification and then our
		// Finished are sent, and both directions switch to application keys. Otherwise a resuming
		// client or a server in a full handshake still owes ChangeCipherSpec and Finished.
		// logNegotiatedParams then marks the connection established.
		case 20:
			logHexDump("FINISHED", handshake.slice(index, total));
			handleFinished(handshake, len);
			recordHandshakeMessage(t, handshake, index, total);
			if (tls13Mode)
			{
				if (pendingContext.isServer)
				{
					deriveTrafficKeys(false);
					if (pendingContext.certificateRequested)
					{
						sendCertificate();
						sendCertificateVerify();
					}
					sendFinished(pendingContext);
				}
				activateTrafficKeys(pendingContext);
			}
			else if (clientMode && resumed || !clientMode && !resumed)
			{
				if (coalesceRecords)
					startHandshakeBuffer();
				sendChangeCipherSpec();
				sendFinished(pendingContext);
				if (coalesceRecords)
					finishHandshakeBuffer();
			}
			logNegotiatedParams();
			break;

		default:
			logDebug("Unexpected Handshake message: " + t);
			break;
		}
	}

	/**
	 * TLS 1.3 application secrets. The transcript through the server Finished is hashed (h4);
	 * client and server application traffic secrets and the exporter secret are derived from the
	 * master secret, and each traffic secret expands into a key and an IV. Results go on
	 * activeContext for activateTrafficKeys; nothing is switched here.
	 */
	private void deriveTrafficKeys(boolean local) throws Exception
	{
		byte[] hsMessages = getHandshakeMessages();
		logHexDump("data for h4, hsMessages", hsMessages);

		byte[] h4 = activeContext.computeVerifyHash(hsMessages);
		logHexDump("h4", h4);
		// Version 32530 uses the other label set and prefix throughout this method.
		boolean isDraft = activeContext.protocolVersion == 32530;
		CipherSuite packet = activeContext.getCipherSpec(local);

		byte[] clientTrafficSecret = CipherSuite.deriveKeys(packet.getHashId(), activeContext.masterSecret
				, isDraft ? TlsConstants.LABEL_CLIENT_APP_TRAFFIC : TlsConstants.LABEL_C_AP_TRAFFIC
				, h4, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("context.Tls13_ClientTrafficSecret", clientTrafficSecret);

		byte[] serverTrafficSecret = CipherSuite.deriveKeys(packet.getHashId(), activeContext.masterSecret
				, isDraft ? TlsConstants.LABEL_SERVER_APP_TRAFFIC : TlsConstants.LABEL_S_AP_TRAFFIC
				, h4, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("context.Tls13_ServerTrafficSecret", serverTrafficSecret);
		activeContext.exporterSecret = CipherSuite.deriveKeys(packet.getHashId(), activeContext.masterSecret, TlsConstants.LABEL_EXPORTER_MASTER,
				h4, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);
		logHexDump("context.Tls13_ExportSecret", activeContext.exporterSecret);

		activeContext.clientTrafficKey = CipherSuite.prf(packet.getHashId(), clientTrafficSecret
				, ByteUtil.getBytes("key"), ByteDefaults.EMPTY_BYTES, packet.getKeyMaterialLength()
				, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("context.Tls13_ClientTrafficKey", activeContext.clientTrafficKey);

		activeContext.clientTrafficIv = CipherSuite.prf(packet.getHashId(), clientTrafficSecret
				, ByteUtil.getBytes("iv"), ByteDefaults.EMPTY_BYTES, packet.getRecordIvLength()
				, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("context.Tls13_ClientTrafficIV", activeContext.clientTrafficIv);

		activeContext.serverTrafficKey = CipherSuite.prf(packet.getHashId(), serverTrafficSecret
				, ByteUtil.getBytes("key"), ByteDefaults.EMPTY_BYTES, packet.getKeyMaterialLength()
				, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("context.Tls13_ServerTrafficKey", activeContext.serverTrafficKey);

		activeContext.serverTrafficIv = CipherSuite.prf(packet.getHashId(), serverTrafficSecret
				, ByteUtil.getBytes("iv"), ByteDefaults.EMPTY_BYTES, packet.getRecordIvLength()
				, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("context.Tls13_ServerTrafficIV", activeContext.serverTrafficIv);
	}

	private void handleHelloRequest(PacketBuffer data, int length) throws Exception
	{
		logDebug("HelloRequest message received; server wants to renegotiate connection");

		// Renegotiation only applies to an established connection
		if (handshakeState != STATE_CONNECTED)
			return;

		// Renegotiation only from CONNECTED; refusal is a warning alert 100, so the connection
		// stays up.
		if (!isAllowRenegotiation())
		{
			logDebug("Renegotiate is disabled. Send NO_RENEGOTIATION alert message.");
			sendAlert(1, 100);
			return;
		}

		sendClientHello();
	}

	/**
	 * Client side; only one retry is allowed. The body is a 2-byte version and then an extension
	 * list that must fill the message. The group named in extension 40 must appear in
	 * FFDHE_ALL_GROUPS; it becomes retryGroup, so buildClientExtensions sends a key share for that
	 * group only, and a second ClientHello follows on the kept transcript.
	 */
	private void handleHelloRetryRequest(PacketBuffer data, int length) throws Exception
	{
		if (pendingContext.helloRetried)
		{
			failWith(10, "HELLO_RETRY_REQUEST can only be sent once.");
		}
		pendingContext.helloRetried = true;

		// legacy version, not used
		data.readShort();
		int retLen = 2;

		Vector extTypes = new Vector();
		Vector extValues = new Vector();

		// 2 version bytes plus the extension list must account for the whole message.
		if (retLen + readSizedPairs(data, 2, 2, 2, extTypes, extValues) != length)
		{
			failWith(50, "Invalid length of HELLO_RETRY_REQUEST");
		}

		// The key share extension carries the group selected by the server
		int selectedGroup = 0;
		for (int i = 0; i < extTypes.size(); i++)
		{
			if (((Integer) extTypes.get(i)).intValue() == 40)
			{
				byte[] val = (byte[]) extValues.get(i);
				// The first two bytes are the group id, big-endian; e.g. bytes 0x01 0x00 give 256.
				selectedGroup = (val[0] & 0xFF) << 8 | val[1] & 0xFF;
				break;
			}
		}

		if (selectedGroup == 0)
		{
			failWith(50, "Can not find group id in HELLO_RETRY_REQUEST");
		}

		boolean bFound = false;
		// Checked against every group the engine knows, not only those offered in the first hello.
		String[] groups = ByteUtil.split(FFDHE_ALL_GROUPS, ",", true, false);

		for (int i = 0; i < groups.length; i++)
		{
			if (TlsConstants.getGroupId(groups[i]) == selectedGroup)
			{
				bFound = true;
				break;
			}
		}

		if (!bFound)
		{
			failWith(50, "Can not find a matched group id in HELLO_RETRY_REQUEST, the selected groupid is: " + selectedGroup);
		}
		// sendClientHello sees helloRetried and keeps the transcript and context, so the retry
		// request stays hashed.
		pendingContext.retryGroup = selectedGroup;

		sendClientHello();
	}

	/**
	 * Server side. Makes a pending context (kept after a HelloRetryRequest), negotiates the
	 * version, then reads random, session id, suites, compression and extensions: groups narrowed
	 * to dhGroups, a signature scheme, key shares, and supported versions, which can switch to TLS
	 * 1.3. It then picks a suite, marks downgrades in our random, in TLS 1.3 chooses a key share
	 * or asks for a retry, installs the suite and runs the server flight.
	 */
	private void handleClientHello(PacketBuffer record, int len) throws Exception
	{
		logDebug("ClientHello message received");

		// A ClientHello on a connected session is a renegotiation; refusal leaves the connection
		// as it is.
		if (handshakeState == STATE_CONNECTED && !isAllowRenegotiation())
		{
			logDebug("Renegotiate is disabled. Send NO_RENEGOTIATION alert message.");
			sendAlert(1, 100);
			return;
		}

		// Any state other than CONNECTED or WAIT_CLIENT_HELLO means a hello arrived mid-handshake.
		if (handshakeState != STATE_CONNECTED && handshakeState != STATE_WAIT_CLIENT_HELLO)
		{
			failUnexpectedMessage("ClientHello");
		}

		logDebug(describeEnabledVersions());

		// After a HelloRetryRequest the pending context is kept
		if (!tls13Mode || pendingContext == null || !pendingContext.helloRetried)
		{
			// After a HelloRetryRequest the context that holds the first hello's state is reused.
			pendingContext = createNewContext();
		}

		short protocol = record.readShort();
		pendingContext.clientVersion = protocol;

		// Negotiate the protocol for the connection
		protocol = negotiateVersion(protocol);
		pendingContext.protocolVersion = protocol;

		// Read the client random values
		pendingContext.clientRandom = record.readBytes(32);

		// Read the session id
		byte[] sessionId = record.readBytes(record.readByte());
		// A session found in responseCache keeps the client's id and makes runHandshake resume;
		// otherwise a new 32-byte id is created.
		SessionEntry session = lookupSession(sessionId);
		if (session == null)
		{
			sessionId = generateSessionId();
		}
		// Each suite id is 2 bytes, so the byte length halves; e.g. a length of 8 means 4 suites.
		int cipherSuiteCount = record.readShort() / 2;
		int[] ciphers = new int[cipherSuiteCount];

		for (int i = 0; i < cipherSuiteCount; i++)
		{
			ciphers[i] = record.readShort() & 0xFFFF;
		}

		logDebug(describeCipherSuites(ciphers));

		byte[] compMethods = record.readBytes(record.readByte());

		byte compressionMethod = -1;
		// Only method 0 is accepted; compressionMethod stays -1 if the client did not offer it,
		// which fails below.
		for (int i = 0; i < compMethods.length; i++)
		{
			if (compMethods[i] == 0)
			{
				compressionMethod = compMethods[i];
				break;
			}
		}

		if (compressionMethod != 0)
		{
			sendAlert(2, 40);
			throw new ErrorUtil(ERR_PROTOCOL, "Could not agree on a compression method");
		}

		Vector extTypes = new Vector();
		Vector extValues = new Vector();

		// Everything after compression methods is the extension block, whose 2-byte-prefixed list
		// must use exactly all remaining bytes.
		int extLen = record.remaining();
		if (extLen > 0 && readSizedPairs(record, 2, 2, 2, extTypes, extValues) != extLen)
		{
			failWith(50, "invalid Extensions");
		}

		Vector keyShareGroups = new Vector();
		Vector keyShareKeys = new Vector();
		Vector compatGroupIds = new Vector();

		for (int i = 0; i < extTypes.size(); i++)
		{
			int ext = (Integer) extTypes.get(i);
			byte[] extData = (byte[]) extValues.get(i);

			switch (ext)
			{
				// Only client groups that dhGroups also names are kept in compatGroupIds, in the
				// client's order.
				case 10: // supported groups
				{
					Vector groups = new Vector();
					if (readSizedList(new PacketBuffer(extData), 2, 2, groups) != extData.length)
						failWith(50, "invalid EXT_SUPPORTED_GROUPS");

					String[] allSupportedGroups = ByteUtil.split(dhGroups, ",", true, false);
					for (int j = 0; j < groups.size(); j++)
					{
						int group = (Integer) groups.get(j);

						for (int k = 0; k < allSupportedGroups.length; k++)
						{
							if (TlsConstants.getGroupId(allSupportedGroups[k]) == group)
							{
								compatGroupIds.add(Integer.valueOf(group));
								break;
							}
						}
					}
					break;
				}

				case 13: // signature algorithms
				{
					Vector algs = new Vector();
					if (readSizedList(new PacketBuffer(extData), 2, 2, algs) != extData.length)
						failWith(50, "invalid EXT_SIG_ALG");

					String[] allSupported = ByteUtil.split(signatureSchemes, ",", true, false);
					// The client's order decides: the first client entry that signatureSchemes
					// also lists is chosen and both loops stop.
					int bestSigHash = 0;
					for (int j = 0; j < algs.size(); j++)
					{
						int sigAndHash = (Integer) algs.get(j);
						for (int k = 0; k < allSupported.length; k++)
						{
							if (sigAndHash == TlsConstants.getSignatureSchemeId(allSupported[k]))
							{
								pendingContext.peerSignatureScheme = sigAndHash;
								bestSigHash = sigAndHash;
								break;
							}
						}
						if (bestSigHash != 0)
						{
							pendingContext.signatureScheme = bestSigHash;
							break;
						}
					}
					break;
				}

				// Pairs of 2-byte group and 2-byte-prefixed key; matched against compatGroupIds
				// once all extensions are read.
				case 40: // key share
					if (readSizedPairs(new PacketBuffer(extData), 2, 2, 2, keyShareGroups, keyShareKeys) != extData.length)
					{
						failWith(50, "invalid EXT_KEY_SHARE");
					}
					break;

				case 43: // supported versions
				{
					Vector versions = new Vector();
					// A 1-byte prefix then 2-byte versions. The first entry that is a TLS 1.3
					// version while TLS 1.3 is enabled, or that negotiateVersion accepts, sets
					// protocol and tls13Mode; entries that throw are skipped.
					readSizedList(new PacketBuffer(extData), 1, 2, versions);
					for (int j = 0; j < versions.size(); j++)
					{
						int version = (Integer) versions.get(j);
						try
						{
							if (TlsContext.isTls13Version((short) (version & 0xFFFF)) && isTls13Enabled())
							{
								protocol = (short) (version & 0xFFFF);
							}
							else
							{
								protocol = negotiateVersion((short) (version & 0xFFFF));
							}
							tls13Mode = TlsContext.isTls13Version(protocol);
							pendingContext.protocolVersion = protocol;
							break;
						}
						catch (Exception e)
						{
						}
					}
					break;
				}

				case 45: // psk key exchange modes
				{
					// A 1-byte count followed by one byte per mode; any byte left over fails.
					PacketBuffer mode = new PacketBuffer(extData);
					for (int modeLen = mode.readByte(); modeLen > 0; modeLen--)
					{
						mode.readByte();
					}
					if (mode.remaining() != 0)
						failWith(50, "invalid EXT_PSK_KEY_EXCHANGE_MODES");
					break;
				}

				default:
					break;
			}
		}

		// enabledProtocols equal to the TLS 1.3 mask alone allows no older version, so a client
		// without TLS 1.3 is refused.
		if (enabledProtocols == VERSION_MASK_TLS13 && !tls13Mode)
		{
			sendAlert(2, 40);
			throw new ErrorUtil(ERR_PROTOCOL, "Could not agree on tls version. Only tls 1.3 is accepted.");
		}

		// The suite comes from the client's list filtered by cipherFilter and what our certificate
		// and settings allow; null means no overlap.
		CipherSuite packet = CipherSuite.negotiate(ciphers, localCertificate
				, cipherFilter, needClientAuth, allowWeakDh, tls13Mode);

		if (packet == null)
		{
			sendAlert(2, 40);
			throw new ErrorUtil(ERR_PROTOCOL, "Could not agree on a cipher suite");
		}

		logDebug(describeVersion(protocol));
		logDebug("Selected Cipher Suite: " + packet);

		// Downgrade protection: mark the server random when TLS 1.3 is not negotiated
		if (isTls13Enabled() && !TlsContext.isTls13Version(protocol) && !tls13Mode)
		{
			byte[] serverRandomMarker = null;
			// The marker overwrites the last bytes of our random for versions 771 and 770; any
			// other version leaves the random as it is.
			if (protocol == 771)
				serverRandomMarker = TlsConstants.DOWNGRADE_TLS12;
			else if (protocol == 770)
				serverRandomMarker = TlsConstants.DOWNGRADE_TLS11;

			if (serverRandomMarker != null)
			{
				System.arraycopy(serverRandomMarker, 0, pendingContext.serverRandom,
						pendingContext.serverRandom.length - serverRandomMarker.length,
						serverRandomMarker.length);
			}
		}

		// TLS 1.3 needs a client key share in a group both sides accept; the client's key share
		// order decides which one.
		if (tls13Mode)
		{
			byte[] key = null;
			int selectedGroup = 0;
			for (int i = 0; i < keyShareKeys.size(); i++)
			{
				int keyShareGroup = (Integer) keyShareGroups.get(i);
				for (int j = 0; j < compatGroupIds.size(); j++)
				{
					if (((Integer) compatGroupIds.get(j)).intValue() == keyShareGroup)
					{
						key = (byte[]) keyShareKeys.get(i);
						selectedGroup = keyShareGroup;
						break;
					}
				}
				if (key != null)
					break;
			}

			logDebug("Selected Group: " + TlsConstants.getGroupName(selectedGroup));

			// With no usable share but a common group, and no retry yet, the server asks for the
			// first common group and returns; the next ClientHello comes back here with the same
			// pending context.
			if (key == null)
			{
				if (compatGroupIds.size() > 0 && !pendingContext.helloRetried)
				{
					sendHelloRetryRequest(pendingContext, packet.getId(), ((Integer) compatGroupIds.get(0)).intValue());
					return;
				}
				failWith(50, "invalid key share for dhe group");
			}

			// Our key pair for the chosen group; the client's share becomes its peer key so
			// deriveHandshakeKeys can compute the shared secret.
			DhKeyAgreement dh = DhKeyAgreement.createVariantB();
			dh.initialize(false, selectedGroup, true);
			pendingContext.keyExchange = dh;

			logHexDump("selectedKeyShare", key);
			pendingContext.keyExchange.setPeerKey(key);
		}

		// Either the client's id for a resumption or the fresh id made above.
		pendingContext.sessionId = sessionId;

		// Set the cipher suite to use on the new context
		pendingContext.readState.setCipher(packet);
		pendingContext.readState.setCompression(compressionMethod);
		pendingContext.writeState.setCipher(packet.copy());
		pendingContext.writeState.setCompression(compressionMethod);

		pendingContext.updateHashVersion();

		runHandshake(session);
	}

	private void sendHelloRetryRequest(TlsContext context, int serverCipherSuite, int serverGroup) throws Exception
	{
		PacketBuffer rec = newHandshakeMessage((byte) 6);
		rec.writeShort(context.protocolVersion);

		// key share extension with the selected group
		PacketBuffer ext = new PacketBuffer();
		// Extension 40 with a 2-byte body holding the group; the list length written next is 6.
		ext.writeUInt16(40);
		ext.writeUInt16(2);
		ext.writeUInt16(serverGroup);

		rec.writeUInt16(ext.size());
		rec.writeBytes(ext.toByteArray());
		sendHandshake(rec);
		logDebug("HelloRetryRequest message sent");
		context.helloRetried = true;
	}

	/**
	 * Converts an SSL 2 style ClientHello: version, three 2-byte lengths, 3-byte suite ids, a
	 * session id that is ignored, and the challenge. The challenge becomes the client random, then
	 * the normal server flight runs without resumption.
	 */
	private void handleSsl2ClientHello(PacketBuffer record) throws Exception
	{
		logDebug("ClientHello (SSL2) message received");

		short protocol = record.readShort();

		// Below 768 the client offers no SSL 3 or TLS version.
		if (protocol < 768)
			throw new ErrorUtil(ERR_PROTOCOL, "SSL2 not supported");

		pendingContext = createNewContext();
		pendingContext.clientVersion = protocol;

		protocol = negotiateVersion(protocol);
		pendingContext.protocolVersion = protocol;

		// Each SSL 2 suite id is 3 bytes; e.g. 9 bytes give 3 suites.
		int cipherLen = record.readShort() / 3;
		short sessionLen = record.readShort();
		short challengeLen = record.readShort();

		int[] ciphers = new int[cipherLen];

		for (int i = 0; i < cipherLen; i++)
		{
			ciphers[i] = record.readUInt24();
		}

		logDebug(describeCipherSuites(ciphers));

		CipherSuite packet = CipherSuite.negotiate(ciphers, localCertificate
				, cipherFilter, needClientAuth, allowWeakDh, false);

		if (packet == null)
		{
			sendAlert(2, 40);
			throw new ErrorUtil(ERR_PROTOCOL, "Could not agree on a cipher suite");
		}

		logDebug(describeVersion(protocol));
		logDebug("Selected Cipher Suite: " + packet);

		// the client session id is skipped
		record.readBytes(sessionLen);
		byte[] sessionId = generateSessionId();
		byte[] challenge = record.readBytes(challengeLen);

		// A challenge shorter than 16 bytes is refused outright.
		if (challengeLen < 16)
		{
			throw new ErrorUtil(ERR_PROTOCOL, "SSL2 ClientHello challenge too short");
		}
		// Shorter challenges are right-aligned in 32 bytes with leading zeros, e.g. 16 bytes fill
		// positions 16 to 31; longer ones keep their last 32 bytes.
		if (challengeLen >= 16 && challengeLen < 32)
		{
			byte[] tmpChallenge = new byte[32];
			System.arraycopy(challenge, 0, tmpChallenge,
					tmpChallenge.length - challengeLen, challengeLen);
			challenge = tmpChallenge;
		}
		else if (challengeLen > 32)
		{
			byte[] tmpChallenge = new byte[32];
			System.arraycopy(challenge, challenge.length - tmpChallenge.length,
					tmpChallenge, 0, tmpChallenge.length);
			challenge = tmpChallenge;
		}

		pendingContext.sessionId = sessionId;
		pendingContext.clientRandom = challenge;

		// Set the cipher suite to use on the new context
		pendingContext.readState.setCipher(packet);
		pendingContext.writeState.setCipher(packet);
		pendingContext.readState.setCompression(0);
		pendingContext.writeState.setCompression(0);

		pendingContext.updateHashVersion();
		runHandshake((SessionEntry) null);
	}

	/**
	 * Always an empty list, so the message body is just a 2-byte length of 0.
	 */
	private void sendEncryptedExtensions(TlsContext context) throws Exception
	{
		// empty extension list
		PacketBuffer record = newHandshakeMessage((byte) 8);
		PacketBuffer extData = new PacketBuffer();
		record.writeUInt16(extData.size());
		record.writeBytes(extData.toByteArray());

		sendHandshake(record);
		logDebug("Encrypted Extensions message sent");
	}

	/**
	 * Sends the server flight after a ClientHello. TLS 1.3: ServerHello, handshake keys,
	 * EncryptedExtensions, optional CertificateRequest, Certificate, CertificateVerify and
	 * Finished, then application secrets, staying FINISHING until the client's Finished. Earlier
	 * versions: a cached session gets ChangeCipherSpec and Finished at once; otherwise
	 * Certificate, ServerKeyExchange, optional CertificateRequest and ServerHelloDone are
	 * collected and sent together.
	 */
	private void runHandshake(SessionEntry session) throws Exception
	{
		if (coalesceRecords)
			startRecordBuffer();

		try
		{
			// ServerHello goes first and is still sent with the keys in use before this handshake.
			sendServerHello(pendingContext);
			if (tls13Mode)
			{
				// Runs right after ServerHello because it hashes the transcript through
				// ServerHello and installs the handshake keys on activeContext before the next
				// message is sent.
				deriveHandshakeKeys();
				sendEncryptedExtensions(pendingContext);
				if (pendingContext.certificateRequested)
					sendCertificateRequest();
				sendCertificate();
				sendCertificateVerify();
				sendFinished(pendingContext);

				// application traffic secrets
				deriveTrafficKeys(true);

				handshakeState = STATE_FINISHING;
				return;
			}

			// FINISHING is set before the flight so a CertificateRequest below can replace it with
			// CERT_REQUESTED.
			handshakeState = STATE_FINISHING;
			if (activeContext == null)
				activeContext = createNewContext();
			// Resumption: the cached master secret yields the key block directly, and our
			// ChangeCipherSpec and Finished follow ServerHello.
			if (session != null)
			{
				// resumed session
				pendingContext.masterSecret = session.getMasterSecret();
				resumed = true;
				deriveKeyBlock(pendingContext);
				sendChangeCipherSpec();
				sendFinished(pendingContext);
			}
			else
			{
				// When records are already coalesced, no byte buffer is opened; the finally block
				// tests the same condition so it only closes what was opened here.
				if (recordBuffer == null)
					startHandshakeBuffer();

				try
				{
					if (localCertificate != null && !pendingContext.readState.cipher.isAnonymous())
					{
						sendCertificate();
					}

					sendServerKeyExchange();

					if (needClientAuth && !pendingContext.readState.cipher.isAnonymous())
					{
						sendCertificateRequest();
					}

					sendServerHelloDone();
				}
				finally
				{
					if (recordBuffer == null)
					{
						finishHandshakeBuffer();
					}
				}
			}
		}
		finally
		{
			// Runs even on failure so the record buffer is sent and cleared.
			if (coalesceRecords)
				finishRecordBuffer();
		}
	}

	/**
	 * TLS 1.3 key schedule up to the handshake keys. The early secret is extracted without any PSK
	 * in play, passed through a "derived" step except for version 32530, and extracted with the DH
	 * shared secret into the handshake secret. The transcript hash h2 gives client and server
	 * handshake traffic secrets, which expand into keys, IVs and Finished keys; the master secret
	 * is extracted from the handshake secret's derived value.
	 */
	private void deriveHandshakeKeys() throws Exception
	{
		pendingContext.preSharedKey = null;
		// computePublicKey must run first; the value read next is used as the secret input of the
		// handshake-secret extract below.
		pendingContext.keyExchange.computePublicKey();
		byte[] dhSecret = pendingContext.keyExchange.getPublicKeyEncoded();
		logHexDump("dhSecret", dhSecret);

		pendingContext.updateHashVersion();

		CipherSuite packet = pendingContext.readState.cipher;

		// No PSK is used, so a zero key of hash length takes its place
		byte[] emptyPSK = new byte[packet.getMacSize()];
		if (pendingContext.preSharedKey == null)
			pendingContext.preSharedKey = emptyPSK;

		logHexDump("PSK", pendingContext.preSharedKey);

		// Extract step: the early secret comes from the hash-length input pair set up above.
		byte[] earlySecret = CipherSuite.cipherOnce(packet.getHashId(), pendingContext.preSharedKey, emptyPSK);

		logHexDump("Tls13_EarlySecret", earlySecret);

		// h0 = Hash("")
		byte[] h0 = CryptoUtils3.createMac(packet.getHashName()).digest(ByteDefaults.EMPTY_BYTES);

		logHexDump("h0", h0);

		byte[] preHandshakeSecret = earlySecret;
		// Version 32530 skips the "derived" step and extracts the master secret from the handshake
		// secret itself.
		boolean isDraft = pendingContext.protocolVersion == 32530;
		if (!isDraft)
		{
			// Derive-Secret(., "derived", "")
			preHandshakeSecret = CipherSuite.deriveKeys(packet.getHashId(), earlySecret, TlsConstants.LABEL_DERIVED
					, h0, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);
		}

		logHexDump("preHandshakeSecret", preHandshakeSecret);

		// The DH shared secret enters the schedule here and nowhere else.
		byte[] handshakeSecret = CipherSuite.cipherOnce(packet.getHashId(), preHandshakeSecret, dhSecret);
		logHexDump("Tls13_HandshakeSecret", handshakeSecret);

		logHexDump("h2 bytes:", handshakeMessages.toByteArray());

		// h2 covers ClientHello and ServerHello (plus a retry pair when one happened), since this
		// runs right after ServerHello.
		byte[] h2 = pendingContext.computeVerifyHash(handshakeMessages.toByteArray());

		logHexDump("h2", h2);

		byte[] clientHandshakeTrafficSecret = CipherSuite.deriveKeys(packet.getHashId(), handshakeSecret
				, isDraft ? TlsConstants.LABEL_CLIENT_HANDSHAKE_TRAFFIC : TlsConstants.LABEL_C_HS_TRAFFIC
				, h2, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("Tls13_ClientHandshakeTrafficSecret", clientHandshakeTrafficSecret);

		byte[] serverHandshakeTrafficSecret = CipherSuite.deriveKeys(packet.getHashId(), handshakeSecret
				, isDraft ? TlsConstants.LABEL_SERVER_HANDSHAKE_TRAFFIC : TlsConstants.LABEL_S_HS_TRAFFIC
				, h2, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("Tls13_ServerHandshakeTrafficSecret", serverHandshakeTrafficSecret);

		byte[] clientHandshakeKey = CipherSuite.prf(packet.getHashId(), clientHandshakeTrafficSecret
				, ByteUtil.getBytes("key"), ByteDefaults.EMPTY_BYTES, packet.getKeyMaterialLength()
				, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("Tls13_ClientHandshakeKey", clientHandshakeKey);

		byte[] clientHandshakeIV = CipherSuite.prf(packet.getHashId(), clientHandshakeTrafficSecret
				, ByteUtil.getBytes("iv"), ByteDefaults.EMPTY_BYTES, packet.getRecordIvLength()
				, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("Tls13_ClientHandshakeIV", clientHandshakeIV);

		byte[] serverHandshakeKey = CipherSuite.prf(packet.getHashId(), serverHandshakeTrafficSecret
				, ByteUtil.getBytes("key"), ByteDefaults.EMPTY_BYTES, packet.getKeyMaterialLength()
				, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("Tls13_ServerHandshakeKey", serverHandshakeKey);

		byte[] serverHandshakeIV = CipherSuite.prf(packet.getHashId(), serverHandshakeTrafficSecret
				, ByteUtil.getBytes("iv"), ByteDefaults.EMPTY_BYTES, packet.getRecordIvLength()
				, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("Tls13_ServerHandshakeIV", serverHandshakeIV);

		byte[] derived = CipherSuite.deriveKeys(packet.getHashId(), handshakeSecret, TlsConstants.LABEL_DERIVED
				, h0, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		// MasterSecret = HKDF-Extract(Derive-Secret(handshake secret, "derived", ""), 0)
		pendingContext.masterSecret = CipherSuite.cipherOnce(packet.getHashId(), isDraft ? handshakeSecret : derived, emptyPSK);
		logHexDump("MasterSecret", pendingContext.masterSecret);

		// Client handshake key and IV go to the read state and server ones to the write state.
		pendingContext.setReadKeys(clientHandshakeKey, clientHandshakeIV);
		pendingContext.setWriteKeys(serverHandshakeKey, serverHandshakeIV);

		byte[] clientFinishedKey = CipherSuite.prf(packet.getHashId(), clientHandshakeTrafficSecret
				, TlsConstants.LABEL_FINISHED, ByteDefaults.EMPTY_BYTES, packet.getMacSize()
				, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("client_finished_key", clientFinishedKey);

		byte[] serverFinishedKey = CipherSuite.prf(packet.getHashId(), serverHandshakeTrafficSecret
				, TlsConstants.LABEL_FINISHED, ByteDefaults.EMPTY_BYTES, packet.getMacSize()
				, isDraft ? TlsConstants.LABEL_TLS13_CONTEXT_PREFIX : TlsConstants.LABEL_TLS13_PREFIX);

		logHexDump("server_finished_key", serverFinishedKey);

		// The Finished keys are stored as key material; computeFinishedVerify later uses them
		// through getCipherSpec.
		pendingContext.setKeyMaterial(clientFinishedKey, serverFinishedKey);
		pendingContext.setInitVectors(clientHandshakeIV, serverHandshakeIV);

		pendingContext.readState.finish();
		pendingContext.writeState.finish();
		// Transfer the pending parameters to be active
		if (activeContext == null)
			activeContext = pendingContext;
		else
			activeContext.copyFrom(pendingContext);
	}

	/**
	 * Client side, valid only right after our ClientHello. length counts the unread body bytes so
	 * optional parts can be detected. In TLS 1.3 the version and suite must be ones we offered and
	 * the single key share must match a group we made a key for, after which handshake keys are
	 * derived. Otherwise downgrade markers are checked, session id, suite and compression read,
	 * ALPN parsed, and a session id equal to the cached one leads to resumption.
	 */
	private void handleServerHello(PacketBuffer record, int length) throws Exception
	{
		logDebug("ServerHello message received");

		// Only valid after a ClientHello was sent
		if (handshakeState != STATE_INIT)
		{
			failUnexpectedMessage("ServerHello");
		}

		short version = record.readShort();

		if (!isSupportedVersion(version))
		{
			throw new ErrorUtil(ERR_UNRECOGNIZED_PACKET,
					"Error during handshake: The client and server cannot communicate, because they do not possess a common algorithm.");
		}

		// 2 bytes of version consumed; the 32-byte random below is subtracted next.
		length -= 2;

		pendingContext.serverRandom = record.readBytes(32);
		logHexDump("ServerRandom", pendingContext.serverRandom);

		length -= 32;
		pendingContext.protocolVersion = version;
		// tls13Mode follows the server's choice from here on, for records as well as handshake
		// handling.
		tls13Mode = TlsContext.isTls13Version(version);
		if (tls13Mode)
		{
			boolean bFound = false;
			// A TLS 1.3 version is valid only if it was in our supported_versions extension.
			for (int i = 0; i < supportedVersions.size(); i++)
			{
				if (version == ((Integer) supportedVersions.get(i)).intValue())
				{
					bFound = true;
					break;
				}
			}
			if (!bFound)
			{
				failWith(70, "Invalid version.");
			}

			short cipherSuite = record.readShort();
			length -= 2;

			bFound = false;
			// A TLS 1.3 suite must be one of the ids the last ClientHello listed.
			for (int i = 0; i < cipherSuiteIds.size(); i++)
			{
				if (cipherSuite == ((Integer) cipherSuiteIds.get(i)).intValue())
				{
					bFound = true;
					break;
				}
			}
			if (!bFound)
			{
				failWith(47, "cipher suite invalid.");
			}

			pendingContext.readState.selectEngine(cipherSuite);
			pendingContext.writeState.selectEngine(cipherSuite);

			// Extensions follow only when body bytes remain after version, random and suite.
			if (length > 0)
			{
				int extLength = record.readShort();
				byte[] groupKey = null;
				short extLen;
				// Each extension is a 2-byte type, a 2-byte length and its body, so 4 plus its
				// length is subtracted per pass; e.g. a 260-byte key share entry lowers extLength
				// by 264.
				for (; extLength > 0; extLength -= 4 + extLen)
				{
					short extType = record.readShort();
					extLen = record.readShort();
					switch (extType)
					{
						case 40: // key share
						{
							if (pendingContext.keyExchange != null)
							{
								failWith(47, "The server sends more than one server_share entry.");
							}
							short selectedGroup = record.readShort();
							groupKey = record.readBytes(record.readShort());
							logHexDump("group_key", groupKey);
							// dhGroupKeys was filled by buildClientExtensions; getRequestedSize is
							// compared with the group id the server named.
							for (int i = 0; i < dhGroupKeys.size(); i++)
							{
								DhKeyAgreement dh = (DhKeyAgreement) dhGroupKeys.get(i);
								if (dh.getRequestedSize() == selectedGroup)
								{
									pendingContext.keyExchange = dh;
									break;
								}
							}
							if (pendingContext.keyExchange == null)
							{
								failWith(47, "No matched group found.");
							}
							break;
						}

						case 41: // pre-shared key
						{
							record.readShort();
							failWith(47, "Not supported EXT_PRE_SHARED_KEY.");
							break;
						}

						default:
							failWith(47, "Invalid server extension, only accept EXT_KEY_SHARE and EXT_PRE_SHARED_KEY");
							break;
					}
				}
				logHexDump("group_key", groupKey);
				// The server's share becomes the peer key, then the handshake keys are derived
				// from the transcript through ServerHello.
				pendingContext.keyExchange.setPeerKey(groupKey);
				deriveHandshakeKeys();
			}
			handshakeState = STATE_TLS13_SERVER_HELLO;
			return;
		}

		// Downgrade protection markers in the server random
		if (isTls13Enabled())
		{
			// Checked only when TLS 1.3 is enabled: version 771 is compared with DOWNGRADE_TLS12
			// and any other version with DOWNGRADE_TLS11.
			byte[] marker;
			String downgradeMessage;
			if (version == 771)
			{
				marker = TlsConstants.DOWNGRADE_TLS12;
				downgradeMessage = "tls 1.2 downgrade attack detected.";
			}
			else
			{
				marker = TlsConstants.DOWNGRADE_TLS11;
				downgradeMessage = "tls 1.1 downgrade attack detected.";
			}

			if (marker != null)
			{
				int startPos = pendingContext.serverRandom.length - marker.length;
				int i;
				// Compares from the last byte backwards; i ends at -1 only when the whole marker
				// equals the tail of the server random.
				for (i = marker.length - 1; i >= 0 && marker[i] == pendingContext.serverRandom[startPos + i]; i--)
				{
				}
				if (i < 0)
					failWith(47, downgradeMessage);
			}
		}

		// Read in the session id
		byte[] sessionId = record.readBytes(record.readByte());
		// Bytes left after the session id; e.g. 38 left after version and random, a 32-byte id and
		// its length byte leave 5, and suite plus compression leave 2, enough for an extension
		// length.
		int remaining = length - (sessionId.length + 1);

		short cipherSuite = record.readShort();
		byte compressionMethod = record.readByte();
		remaining -= 3;

		pendingContext.sessionId = sessionId;

		// Set the cipher suite to use on the new context
		pendingContext.readState.selectEngine(cipherSuite);
		pendingContext.readState.setCompression(compressionMethod);
		pendingContext.writeState.selectEngine(cipherSuite);
		pendingContext.writeState.setCompression(compressionMethod);

		pendingContext.updateHashVersion();

		// Handle extensions
		if (remaining > 0)
		{
			// The 2-byte value read here is the total size of the extension list.
			parseServerHelloExtensions(record, record.readShort());
		}

		logDebug(describeVersion(pendingContext.protocolVersion));
		logDebug("Selected " + pendingContext.readState.cipher + " cipher suite");

		handshakeState = STATE_SERVER_HELLO;
		// Cleared for a full handshake; the resumption branch below sets it again.
		resumed = false;

		// Check for a resumed session
		if (sessionCache != null && sessionId.length > 0 && sessionCache.matchesSessionId(sessionId))
		{
			// Session ids match: the key block comes from the master secret already in
			// pendingContext, and the state jumps to FINISHING, where the server's
			// ChangeCipherSpec and Finished are expected next.
			handshakeState = STATE_FINISHING;
			deriveKeyBlock(pendingContext);
			if (activeContext == null)
			{
				activeContext = pendingContext;
			}
			else
			{
				activeContext.copyFrom(pendingContext);
			}

			resumed = true;
			logDebug("Resuming previous SSL session.");
			return;
		}
	}

	/**
	 * Walks the extension block and skips everything except ALPN (16). The ALPN body is a 2-byte
	 * list length, then entries of a 1-byte length and a name; each name read is stored in
	 * negotiatedProtocol.
	 */
	private void parseServerHelloExtensions(PacketBuffer record, int extLen)
	{
		short len;
		for (; extLen > 0; extLen -= 4 + len)
		{
			short ext = record.readShort();
			len = record.readShort();
			switch (ext)
			{
			case 16: // ALPN
			{
				byte protLen;
				// Each entry uses its length byte plus the name, so protLen + 1 is subtracted per
				// pass.
				for (int listLen = record.readShort(); listLen > 0; listLen -= protLen + 1)
				{
					protLen = record.readByte();
					if (negotiatedProtocol.length() > 0)
					{
						negotiatedProtocol = negotiatedProtocol + ",";
					}
					negotiatedProtocol = ByteUtil.getString(record.readBytes(protLen));
				}
				break;
			}
			default:
			{
				record.readBytes(len);
				break;
			}
			}
		}
	}

	/**
	 * Accepted by a client right after ServerHello, by a server after it sent CertificateRequest,
	 * and in TLS 1.3 after EncryptedExtensions or CertificateRequest. Reads a 3-byte-prefixed list
	 * of 3-byte-prefixed DER certificates, the first of which becomes peerCertificate, and
	 * verifies the chain.
	 */
	private void handleCertificate(PacketBuffer record, int length) throws Exception
	{
		logDebug("Certificate message received");

		if (tls13Mode)
		{
			if (handshakeState != STATE_CERT_REQUESTED && handshakeState != STATE_EXTENSIONS_DONE)
			{
				failUnexpectedMessage("Certificate");
			}
		}
		else if (clientMode && handshakeState != STATE_SERVER_HELLO
				|| !clientMode && handshakeState != STATE_CERT_REQUESTED)
		{
			failUnexpectedMessage("Certificate");
		}

		int bytesRead = 0;
		// TLS 1.3 puts a 1-byte-prefixed request context in front of the list.
		if (tls13Mode)
		{
			// certificate request context
			byte contextLen = record.readByte();
			bytesRead++;
			record.readBytes(contextLen);
			bytesRead += contextLen;
		}

		Vector certificates = new Vector();

		int certLen = record.readUInt24();
		bytesRead += 3;

		int certBytesRead = 0;
		while (certBytesRead < certLen)
		{
			int certPartLen = record.readUInt24();
			certBytesRead += 3;
			// A zero-length entry only uses its 3 length bytes.
			if (certPartLen <= 0)
			{
				continue;
			}
			certificates.add(record.readBytes(certPartLen));
			certBytesRead += certPartLen;
			// In TLS 1.3 each certificate is followed by its own 2-byte-prefixed extension list,
			// whose read size must equal that prefix.
			if (tls13Mode)
			{
				short extensionsLength = record.readShort();
				certBytesRead += 2;
				if (extensionsLength > 0)
				{
					int extLen = readSizedPairs(record, 2, 2, 2, new Vector(), new Vector());
					certBytesRead += extLen;
					if (extensionsLength != extLen)
						failWith(50, "invalid contentLen");
				}
			}

			// With readFullChain off, only the first certificate is read and the rest of the
			// message is left unread.
			if (!isReadFullChain())
			{
				break;
			}
		}

		if (certificates.size() > 0)
			pendingContext.peerCertificate = new KeyContainer((byte[]) certificates.get(0));

		// A server requiring client certificates ends the handshake on an empty list.
		if (pendingContext.peerCertificate == null && !clientMode && needClientAuth)
		{
			throw new ErrorUtil(ERR_UNRECOGNIZED_PACKET,
					"Client did not send any certificates and SSLAuthenticateClients is true");
		}

		// Throws unless the checks pass or the handler accepts the certificate anyway.
		verifyPeerChain(pendingContext.peerCertificate, certificates);

		// A client before TLS 1.3 stays in SERVER_HELLO so ServerKeyExchange can follow; a server
		// or a TLS 1.3 client moves on to expect CertificateVerify.
		if (!clientMode || tls13Mode)
		{
			handshakeState = STATE_CERT_RECEIVED;
		}
	}

	/**
	 * Checks the peer's signature over the transcript, which at this point does not yet include
	 * this message. isTls10 uses computeSsl3Hash, TLS 1.3 uses computeFinishedHash with the hash
	 * of the signature scheme, others the combined verify hash for RSA keys or SHA-1 otherwise.
	 * Success moves to FINISHING, where Finished is expected.
	 */
	private void handleCertificateVerify(PacketBuffer record, int length)
		throws Exception
	{
		logDebug("CertificateVerify message received");

		if (handshakeState != STATE_CERT_RECEIVED)
		{
			failUnexpectedMessage("CertificateVerify");
		}

		// Only TLS 1.2 and TLS 1.3 carry a 2-byte scheme before the signature.
		if (pendingContext.isTls12() || pendingContext.usesTls13())
		{
			pendingContext.peerSignatureScheme = record.readShort();
		}

		byte[] signedHash = record.readBytes(record.readShort());
		logHexDump("signature", signedHash);

		byte[] hsMessages = getHandshakeMessages();

		logHexDump("data for h2 : hsMessages", hsMessages);

		boolean isRsa = pendingContext.peerCertificate.getKeyType() == 1;

		// MD5SHA1 for RSA keys and SHA1 otherwise; hashAlgorithm 1 and 2 raise RSA to SHA256 and
		// SHA384.
		String alias = isRsa ? "MD5SHA1" : "SHA1";

		if (isRsa && pendingContext.hashAlgorithm == 1)
		{
			alias = "SHA256";
		}
		if (isRsa && pendingContext.hashAlgorithm == 2)
		{
			alias = "SHA384";
		}

		byte[] toVerify;

		// isTls10 contexts sign the SSL 3 style hash of the transcript and master secret, with no
		// label.
		if (pendingContext.isTls10())
		{
			toVerify = computeSsl3Hash(null, pendingContext.masterSecret, hsMessages);
		}
		else
		{
			if (pendingContext.usesTls13())
			{
				alias = TlsConstants.getSignatureHashName(pendingContext.peerSignatureScheme);
				toVerify = pendingContext.computeFinishedHash(hsMessages, false);
			}
			else
			{
				// MD5 and SHA-1 hashes of all handshake messages for RSA
				toVerify = pendingContext.peerCertificate.getKeyType() == 1
						? pendingContext.computeVerifyHash(hsMessages)
						: CryptoUtils3.createKeyAgreement("SHA1").digest(hsMessages);
			}
			logHexDump("toVerify", toVerify);
		}

		// Verify using the client certificate
		if (!pendingContext.verifySignature(toVerify, signedHash, alias))
		{
			logDebug("Could not validate client certificate verify message");
			throw new ErrorUtil(ERR_UNRECOGNIZED_PACKET,
					"Could not verify certificate verify signature");
		}

		handshakeState = STATE_FINISHING;
	}

	/**
	 * Valid only in SERVER_HELLO, i.e. after the server's hello and certificate. getKeyExchange
	 * values 1 and 2 go to the RSA parameter parser, every other value to the DH parser.
	 */
	private void handleServerKeyExchange(PacketBuffer record, int length)
		throws Exception
	{
		logDebug("ServerKeyExchange message received");

		if (handshakeState != STATE_SERVER_HELLO)
		{
			failUnexpectedMessage("ServerKeyExchange");
		}

		switch (pendingContext.readState.cipher.getKeyExchange())
		{
		case 1:
		case 2:
			handleRsaServerKeyExchange(record, length);
			break;

		default:
			handleDhServerKeyExchange(record, length);
			break;
		}
	}

	/**
	 * TLS 1.3 form: a request context, a signature scheme list, then up to two optional lists.
	 * nlen counts down from the message length and must reach 0. Among the server's schemes that
	 * signatureSchemes also lists, the last one in the server's order is kept.
	 * certificateRequested makes our Certificate and CertificateVerify follow after the server's
	 * Finished.
	 */
	private void handleCertificateRequest(PacketBuffer record, int length)
		throws Exception
	{
		logDebug("CertificateRequest message received");

		if (handshakeState != STATE_EXTENSIONS_DONE)
		{
			failUnexpectedMessage("CertificateRequest");
		}

		int nlen = length;

		byte contextLen = record.readByte();
		nlen--;
		pendingContext.certificateRequestContext = record.readBytes(contextLen);
		nlen -= contextLen;

		Vector signatures = new Vector();
		// readSizedList returns the bytes it used, prefix included, so nlen stays exact.
		nlen -= readSizedList(record, 2, 2, signatures);

		int bestSigHash = 0;
		String[] allSupported = ByteUtil.split(signatureSchemes, ",", true, false);

		Vector allSigHash = new Vector();
		for (int i = 0; i < allSupported.length; i++)
		{
			allSigHash.add(Integer.valueOf(TlsConstants.getSignatureSchemeId(allSupported[i])));
		}

		// The outer loop is not left on a match, so later matches replace earlier ones.
		for (int i = 0; i < signatures.size(); i++)
		{
			int sigAndHash = (Integer) signatures.get(i);
			for (int j = 0; j < allSigHash.size(); j++)
			{
				if (sigAndHash == ((Integer) allSigHash.get(j)).intValue())
				{
					bestSigHash = sigAndHash;
					break;
				}
			}
		}

		if (bestSigHash == 0)
		{
			failWith(109, "No matched signature scheme.");
		}

		pendingContext.signatureScheme = bestSigHash;

		// Optional lists are skipped: this one has no type field (k1Size 0), only 2-byte-prefixed
		// bodies; the next one has typed entries.
		if (nlen > 0)
		{
			nlen -= readSizedPairs(record, 2, 0, 2, new Vector(), new Vector());
		}

		if (nlen > 0)
		{
			nlen -= readSizedPairs(record, 2, 2, 2, new Vector(), new Vector());
		}

		// Bytes left after every known part mean the message does not parse.
		if (nlen > 0)
			failWith(50, "Invalid ServerCertRequest size.");

		// Both are set so handleCertificate accepts the server's Certificate next and our
		// certificate flight is sent later.
		handshakeState = STATE_CERT_REQUESTED;
		pendingContext.certificateRequested = true;
	}

	/**
	 * Pre-TLS 1.3 form: reads the certificate type list and the 2-byte-prefixed authority list
	 * only to move past them. Setting certificateRequested makes handleServerHelloDone send
	 * Certificate and CertificateVerify.
	 */
	private void handleCertificateRequestLegacy(PacketBuffer record, int length)
		throws Exception
	{
		logDebug("CertificateRequest message received");

		if (handshakeState != STATE_SERVER_HELLO)
		{
			failUnexpectedMessage("CertificateRequest");
		}

		// Get the list of certificate types
		int len = record.readByte() & 0xFFFF;
		int[] certificateTypes = new int[len];
		for (int i = 0; i < len; i++)
		{
			certificateTypes[i] = record.readByte();
		}

		// certificate authorities, not used
		record.readBytes(record.readShort());

		pendingContext.certificateRequested = true;
	}

	/**
	 * Reads p, g and the server's public value, each with a 2-byte length, then checks the
	 * signature (unless anonymous) over both randoms and those parameter bytes. E.g. a 128-byte p
	 * is 1024 bits and passes; 96 bytes (768 bits) fails unless allowWeakDh.
	 */
	private void handleDhServerKeyExchange(PacketBuffer record, int length)
		throws Exception
	{
		DhKeyAgreement dh = DhKeyAgreement.createVariantA();

		int startIndex = record.position();
		dh.setModulus(record.readBytes(record.readShort()));
		dh.setGenerator(record.readBytes(record.readShort()));
		dh.setPeerKey(record.readBytes(record.readShort()));

		// The alert goes out before throwing so the peer sees why the handshake ended.
		if (!allowWeakDh && dh.getModulusBytes().length * 8 < 1024)
		{
			sendAlert(2, 47);
			throw new ErrorUtil(ERR_BAD_RECORD, "Received a weak ephemeral Diffie-Hellman key (less than 1024 bits) in Server Key Exchange handshake message.");
		}

		// Slices exactly the parameter bytes as received, which is what the server signed.
		byte[] signData = record.slice(startIndex, record.position() - startIndex);

		if (!pendingContext.readState.cipher.isAnonymous())
		{
			String alias = pendingContext.readState.cipher.isRsa() ? "MD5SHA1" : "SHA1";

			// TLS 1.2 inserts a 2-byte hash/signature pair before the signature; the hash alias
			// follows the suite and hashAlgorithm, with 513 forcing SHA1.
			if (pendingContext.isTls12())
			{
				short sigHashAlgorithm = record.readShort();

				if (pendingContext.readState.cipher.isRsa())
				{
					alias = "SHA256";
					if (pendingContext.hashAlgorithm == 2)
						alias = "SHA384";
				}

				// 0x0201 = sha1-rsa
				if (sigHashAlgorithm == 513)
					alias = "SHA1";
			}

			verifyKeyExchangeSignature(signData, record, alias);
		}

		pendingContext.keyExchange = dh;
	}

	/**
	 * Reads the temporary RSA modulus and exponent, checks the signature over both randoms and
	 * those bytes, then stores them for encrypting the premaster secret.
	 */
	private void handleRsaServerKeyExchange(PacketBuffer record, int length)
		throws Exception
	{
		EncryptedKeyParts rsaParams = new EncryptedKeyParts();

		int startIndex = record.position();

		rsaParams.modulus = record.readBytes(record.readShort());
		rsaParams.publicExponent = record.readBytes(record.readShort());

		// The slice covers modulus and exponent with their length fields, as signed by the server.
		byte[] signData = record.slice(startIndex, record.position() - startIndex);

		String alias = pendingContext.readState.cipher.isRsa() ? "MD5SHA1" : "SHA1";

		if (pendingContext.isTls12())
		{
			short sigHashAlgorithm = record.readShort();

			if (pendingContext.readState.cipher.isRsa())
			{
				alias = "SHA256";
				if (pendingContext.hashAlgorithm == 2)
					alias = "SHA384";
			}

			// 0x0201 = sha1-rsa
			if (sigHashAlgorithm == 513)
				alias = "SHA1";
		}

		verifyKeyExchangeSignature(signData, record, alias);

		pendingContext.setRsaParams(rsaParams);
	}

	/**
	 * The server has completed its negotiation and key exchange. The client
	 * sends the final messages of the handshake and switches the write cipher.
	 */
	private void handleServerHelloDone(int length) throws Exception
	{
		logDebug("ServerHelloDone message received");

		handshakeState = STATE_FINISHING;

		// The whole client flight is collected and sent in one sendData call by the finally block,
		// even when a step throws.
		startHandshakeBuffer();

		try
		{
			if (pendingContext.certificateRequested)
			{
				sendCertificate();
			}
			sendClientKeyExchange();

			// CertificateVerify follows ClientKeyExchange, so the transcript it signs includes the
			// key exchange.
			if (pendingContext.certificateRequested)
			{
				sendCertificateVerify();
			}

			// Switches the write direction to the new keys, so the Finished after it is encrypted.
			sendChangeCipherSpec();

			sendFinished(pendingContext);
		}
		finally
		{
			finishHandshakeBuffer();
		}
	}

	private void handleFinished(PacketBuffer record, int length) throws Exception
	{
		if (handshakeState != STATE_FINISHING)
		{
			failUnexpectedMessage("Finished");
		}

		// The whole body is the peer's verify data; its length is not checked before the
		// comparison.
		byte[] theirFinishedHash = record.readBytes(length);

		logHexDump("theirVerify", theirFinishedHash);

		// Get the verify label of the peer
		byte[] label = activeContext.getFinishedLabel(false);

		logHexDump("label", label);

		// The peer's label is used, and the transcript excludes this Finished because it is
		// appended only after this method returns.
		byte[] ourFinishedHash = computeFinishedVerify(activeContext, label, false);

		logHexDump("ourVerify", ourFinishedHash);

		if (!ByteUtil.areEqual(ourFinishedHash, theirFinishedHash))
		{
			sendAlert(2, 40);
			throw new ErrorUtil(ERR_BAD_RECORD,
					"Could not verify the Finished message received");
		}

		logDebug("Finished message received and verified successfully");
	}

	private void handleClientKeyExchange(PacketBuffer record, int length)
		throws Exception
	{
		// FINISHING when no client certificate was requested, CERT_RECEIVED when one arrived.
		if (handshakeState != STATE_FINISHING && handshakeState != STATE_CERT_RECEIVED)
		{
			failUnexpectedMessage("ClientKeyExchange");
		}

		switch (pendingContext.readState.cipher.getKeyExchange())
		{
		case 1:
		case 2:
			handleRsaClientKeyExchange(record, length);
			break;

		default:
			handleDhClientKeyExchange(record, length);
			break;
		}
	}

	/**
	 * From isAtLeastTls11 on the encrypted secret has its own 2-byte length; otherwise it fills
	 * the body. The decrypted secret's first two bytes must equal the ClientHello version; on
	 * mismatch a random 48-byte secret replaces it and the handshake goes on, so the difference
	 * only shows when the Finished messages do not match.
	 */
	private void handleRsaClientKeyExchange(PacketBuffer record, int length)
		throws Exception
	{
		logDebug("ClientKeyExchange message with rsa encrypted pre-master-secret received");

		int secretLength = length;
		if (pendingContext.isAtLeastTls11())
		{
			secretLength = record.readShort();
		}
		byte[] encryptedPreMasterSecret = record.readBytes(secretLength);

		byte[] pmSecret = pendingContext.decryptPremaster(encryptedPreMasterSecret);

		// Both sides compare as signed bytes; e.g. clientVersion 771 gives 3 and 3.
		short protocolToCheck0 = (short) (byte) (pendingContext.clientVersion >> 8);
		short protocolToCheck1 = (short) (byte) (pendingContext.clientVersion & 0xFF);

		// The first two bytes of the premaster secret hold the version offered
		// in the ClientHello; on mismatch a random secret is used instead
		if (pmSecret[0] != protocolToCheck0 || pmSecret[1] != protocolToCheck1)
		{
			pmSecret = CryptoUtils3.randomBytes(48);

			logDebug("Failed to decrypt Client RSA pre-master-secret, generating new random one");
		}

		// The master secret is derived before the premaster copy is zeroed.
		generateMasterSecret(pmSecret);
		clearBytes(pmSecret);
	}

	/**
	 * A non-empty public value becomes the peer key and the computed secret, with a leading zero
	 * removed, becomes the premaster secret. An empty value is refused either way, with a
	 * different message depending on whether the client sent a certificate.
	 */
	private void handleDhClientKeyExchange(PacketBuffer record, int length)
		throws Exception
	{
		logDebug("ClientKeyExchange with client's diffie-hellman public key received");
		byte[] pubkey = record.readBytes(record.readShort());
		// An empty value would mean DH keys taken from the client certificate.
		if (pubkey.length != 0)
		{
			pendingContext.keyExchange.setPeerKey(pubkey);

			byte[] pmSecret = pendingContext.keyExchange.getPublicKeyEncoded();

			generateMasterSecret(TlsContext.stripLeadingZero(pmSecret));
			clearBytes(pmSecret);
			return;
		}

		// Without a certificate there is no source of a client DH key at all.
		if (pendingContext.peerCertificate == null)
		{
			throw new ErrorUtil(ERR_UNRECOGNIZED_PACKET,
					"Client has no certificate and didn't provide DH keys");
		}

		throw new ErrorUtil(ERR_PROTOCOL,
				"Certificates with Fixed Diffie-Hellman keys not supported at this time");
	}

	/**
	 * Besides logging, this is where the handshake is declared done: the transcript is dropped,
	 * the state becomes CONNECTED, the retry flag is cleared and recordFailure(null) clears the
	 * stored error and tells the sink. Versions outside 768 to 771 leave the protocol name empty.
	 */
	private void logNegotiatedParams()
	{
		String m = "Negotiated SSL parameters:" + " Protocol: ";

		switch (activeContext.protocolVersion)
		{
			case 768:
				m += "SSL3";
				break;

			case 769:
				m += "TLS1";
				break;

			case 770:
				m += "TLS1.1";
				break;

			case 771:
				m += "TLS1.2";
				break;

			default:
				break;
		}

		CipherSuite selectedPacket = activeContext.readState.cipher;
		m += " Cipher: " + selectedPacket.getCipherName() + " Cipher strength: "
				+ selectedPacket.getKeyMaterialLength() * 8;

		if (!selectedPacket.isAead())
		{
			m += " Hash: " + selectedPacket.getHashName();
			m += " Hash Strength: " + ByteUtil.format((long) selectedPacket.getMacSize(), 4);
		}

		m += " Key exchange: " + selectedPacket.getKexName();
		logDebug(m + " Key exchange strength: " + activeContext.getRsaKeyBits());

		// Dropping the transcript means a renegotiation starts a new one in the next hello.
		handshakeMessages = null;
		handshakeState = STATE_CONNECTED;
		activeContext.helloRetried = false;

		// Clear the last error when the connection succeeds
		recordFailure((ErrorUtil) null);
	}

	/**
	 * Sends fatal alert 10, logs the message name and throws with it as the message.
	 */
	private void failUnexpectedMessage(String messageType) throws Exception
	{
		sendAlert(2, 10);
		logDebug("Unexpected " + messageType
				+ " message received from peer. Aborting.");
		throw new ErrorUtil(ERR_UNRECOGNIZED_PACKET, messageType);
	}

	//
	// Sending calls
	//
	private void startClientHandshake() throws Exception
	{
		// SSL 3 enabled without TLS 1.3 starts with the SSL 2 framed hello; every other setting
		// sends a normal ClientHello.
		if (isSsl3Enabled() && !isTls13Enabled())
		{
			sendSsl2ClientHello();
		}
		else
		{
			sendClientHello();
		}
	}

	/**
	 * SSL 2 framed ClientHello: 2-byte length with the top bit set, type 1, version, three
	 * lengths, 3-byte suite ids, session id and a 16-byte challenge. The first 16 bytes of the
	 * client random are zeroed so the random equals the challenge right-aligned in 32 bytes, as
	 * handleSsl2ClientHello expands it on the other side.
	 */
	private void sendSsl2ClientHello() throws Exception
	{
		handshakeState = STATE_INIT;
		pendingFragment = null;
		handshakeMessages = new PacketBuffer();

		// A new context also gives a new client random, whose last 16 bytes become the challenge.
		pendingContext = createNewContext();

		PacketBuffer rec = new PacketBuffer();

		// Leave room for length
		rec.writeUInt16(0);
		// message type: client hello
		rec.writeByte((byte) 1);

		pendingContext.clientVersion = negotiateDefault();

		rec.writeShort(pendingContext.clientVersion);

		logDebug(describeEnabledVersions());

		// The suite list is built for the version written in the hello.
		int[] suites = CipherSuite.supportedIds(cipherFilter,
				pendingContext.clientVersion, allowWeakDh, enabledProtocols);

		byte[] sessionIds = pendingContext.sessionId;

		if (sessionIds == null)
			sessionIds = ByteDefaults.EMPTY_BYTES;

		// Three length fields: suites in bytes (3 each), session id, and a fixed challenge length
		// of 16.
		rec.writeUInt16(suites.length * 3);
		rec.writeUInt16(sessionIds.length);
		rec.writeUInt16(16);

		for (int i = 0; i < suites.length; i++)
		{
			rec.writeUInt24(suites[i]);
		}

		logDebug(describeCipherSuites(suites));

		rec.writeBytes(sessionIds);

		// The challenge is the last 16 bytes of the client random
		for (int i = 0; i < 16; i++)
			pendingContext.clientRandom[i] = 0;
		rec.writeRange(pendingContext.clientRandom, 16, 16);

		// Set the length
		rec.setUInt16At(0, (long) (rec.size() - 2 & 0x7FFF | 0x8000));

		// The transcript starts after the 2-byte header, matching what processSsl2Record records
		// on the receiving side.
		handshakeMessages.writeRange(rec.getBuffer(), 2, rec.size() - 2);

		sendOrBuffer(rec);
		logDebug("ClientHello (SSL2) message sent");
	}

	/**
	 * Starts or restarts a client handshake. A fresh transcript and context are made unless TLS
	 * 1.3 is enabled and a HelloRetryRequest is being answered; then both are kept so the first
	 * hello and the retry stay in the transcript. The hello carries our default version, random,
	 * session id, offered suites, null compression and the extensions from buildClientExtensions.
	 */
	private void sendClientHello() throws Exception
	{
		handshakeState = STATE_INIT;
		pendingFragment = null;

		// TLS 1.3: after a HelloRetryRequest the handshake buffer and the
		// pending context are kept
		if (handshakeMessages == null || !isTls13Enabled() || pendingContext != null && !pendingContext.helloRetried)
		{
			handshakeMessages = new PacketBuffer();
			pendingContext = createNewContext();
		}

		PacketBuffer record = newHandshakeMessage((byte) 1);
		// protocolVersion starts equal to the offered version and is replaced when ServerHello
		// arrives.
		pendingContext.clientVersion = negotiateDefault();
		pendingContext.protocolVersion = pendingContext.clientVersion;

		record.writeShort(pendingContext.clientVersion);	//Protocol Version (2 bytes)
		record.writeBytes(pendingContext.clientRandom);	//Client Random (32 bytes)
		logDebug(describeEnabledVersions());

		//Session ID: Length(1 byte) + Session ID
		if (pendingContext.sessionId != null)
		{
			record.writeUInt8(pendingContext.sessionId.length);
			record.writeBytes(pendingContext.sessionId);
		}
		else
		{
			record.writeUInt8(0);
		}

		// With TLS 1.3 enabled the suite list is built for the fixed value 772 instead of the
		// hello's version.
		int[] ciphers = CipherSuite.supportedIds(
				cipherFilter, isTls13Enabled() ? 772 : (int) pendingContext.clientVersion,
				allowWeakDh, enabledProtocols);

		//Cipher suite's length: cipher count * 2 + Cipher suites list
		record.writeUInt16(ciphers.length * 2);
		// Cleared and refilled so only this hello's suites are accepted from the ServerHello.
		cipherSuiteIds.clear();
		for (int i = 0; i < ciphers.length; i++)
		{
			record.writeUInt16(ciphers[i]);
			cipherSuiteIds.add(Integer.valueOf(ciphers[i]));
		}
		logDebug(describeCipherSuites(ciphers));

		//Compression Methods: 1byte length + CompressMethods
		record.writeUInt8(1);
		record.writeUInt8(0);

		PacketBuffer extensions = buildClientExtensions();

		// When no extension applies, the extension block and its length are left out entirely.
		if (extensions.size() > 0)
		{
			record.writeUInt16(extensions.size());
			record.writeBytes(extensions.toByteArray());
		}

		logHexDump("ClientHello", record.toByteArray());

		sendHandshake(record);

		logDebug("ClientHello message sent");
	}

	/**
	 * True when the ','-separated list names the group.
	 */
	private static boolean isGroupListed(String groups, String name)
	{
		// Comparison ignores case and surrounding spaces; a null list counts as empty and matches
		// nothing.
		String[] names = ByteUtil.split(groups == null ? "" : groups, ",", true, false);
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].trim().equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/**
	 * Writes type, total length, an inner length of lengthSize bytes and the data; e.g. 6 bytes of
	 * data with lengthSize 2 give type, 8, 6, data.
	 */
	private void writeExtension(PacketBuffer record, int type, byte[] data, int lengthSize)
	{
		record.writeUInt16(type);
		record.writeUInt16(data.length + lengthSize);
		if (lengthSize == 1)
		{
			record.writeUInt8(data.length);
		}
		else
		{
			record.writeUInt16(data.length);
		}
		record.writeBytes(data);
	}

	/**
	 * With TLS 1.3 enabled: supported versions, supported groups from FFDHE_ALL_GROUPS filtered by
	 * tls13SupportedGroups, key shares with fresh key pairs, and PSK modes; otherwise with TLS 1.2
	 * enabled, groups filtered by tls12SupportedGroups. Then server name, signature schemes or
	 * algorithms, and ALPN.
	 */
	private PacketBuffer buildClientExtensions() throws CryptoException3
	{
		PacketBuffer extension = new PacketBuffer();

		if (isTls13Enabled())
		{
			PacketBuffer extData = new PacketBuffer();
			// Rebuilt on every hello so handleServerHello checks against the versions actually
			// offered.
			supportedVersions.clear();

			// TLS 1.3 draft versions
			extData.writeUInt16(32533);
			supportedVersions.add(Integer.valueOf(32533));

			extData.writeUInt16(32532);
			supportedVersions.add(Integer.valueOf(32532));

			extData.writeUInt16(32531);
			supportedVersions.add(Integer.valueOf(32531));

			extData.writeUInt16(32530);
			supportedVersions.add(Integer.valueOf(32530));

			// Older versions are listed only when enabled, highest first.
			if (isTls12Enabled())
			{
				extData.writeUInt16(771);
				supportedVersions.add(Integer.valueOf(771));
			}

			if (isTls11Enabled())
			{
				extData.writeUInt16(770);
				supportedVersions.add(Integer.valueOf(770));
			}

			if (isTls10Enabled())
			{
				extData.writeUInt16(769);
				supportedVersions.add(Integer.valueOf(769));
			}

			if (isSsl3Enabled())
			{
				extData.writeUInt16(768);
				supportedVersions.add(Integer.valueOf(768));
			}

			writeExtension(extension, 43, extData.toByteArray(), 1);

			PacketBuffer supportedGroups = new PacketBuffer();
			PacketBuffer keyShares = new PacketBuffer();

			// Groups are always considered in FFDHE_ALL_GROUPS order; the user lists only filter.
			String[] groupNames = ByteUtil.split(FFDHE_ALL_GROUPS, ",", true, false);
			dhGroupKeys.clear();
			dhGroupIds.clear();

			// Every listed group goes into supported_groups; a key share is generated only for
			// groups whose names dhGroups contains, or, after a retry, only for retryGroup, and
			// the loop stops after that one.
			for (int i = 0; i < groupNames.length; i++)
			{
				String dheName = groupNames[i];
				int groupId = TlsConstants.getGroupId(dheName);
				if (!isGroupListed(tls13SupportedGroups, dheName))
					continue;

				dhGroupIds.add(Integer.valueOf(groupId));

				supportedGroups.writeUInt16(groupId);

				boolean bFound = dhGroups.contains(dheName);
				if (pendingContext.helloRetried)
				{
					bFound = groupId == pendingContext.retryGroup;
				}

				if (bFound)
				{
					// generate a key pair for the group
					DhKeyAgreement dhKey = DhKeyAgreement.createVariantA();
					dhKey.initialize(false, groupId, true);
					dhGroupKeys.add(dhKey);

					keyShares.writeUInt16(groupId);

					byte[] key = dhKey.getPaddedExchangeBytes();
					keyShares.writeUInt16(key.length);
					keyShares.writeBytes(key);
					// After a HelloRetryRequest only the requested group is sent
					if (pendingContext.helloRetried)
						break;
				}
			}

			// Both extensions use a 2-byte inner length; the key share list may be empty when no
			// group qualifies.
			writeExtension(extension, 10, supportedGroups.toByteArray(), 2);
			writeExtension(extension, 40, keyShares.toByteArray(), 2);

			// psk key exchange modes
			PacketBuffer pskModes = new PacketBuffer();
			// One PSK mode, value 1, behind a 1-byte list length.
			pskModes.writeUInt8(1);
			writeExtension(extension, 45, pskModes.toByteArray(), 1);
		}
		else if (isTls12Enabled())
		{
			// TLS 1.2 offers the ffdhe groups of its own list; without any, no extension is sent.
			PacketBuffer supportedGroups = new PacketBuffer();
			// Only groups named in tls12SupportedGroups are offered here.
			String[] groupNames = ByteUtil.split(FFDHE_ALL_GROUPS, ",", true, false);
			for (int i = 0; i < groupNames.length; i++)
			{
				if (isGroupListed(tls12SupportedGroups, groupNames[i]))
					supportedGroups.writeUInt16(TlsConstants.getGroupId(groupNames[i]));
			}
			if (supportedGroups.size() > 0)
				writeExtension(extension, 10, supportedGroups.toByteArray(), 2);
		}

		// IP literals are never sent as a server name. Lengths: extension body = list length field
		// (2) + name type (1) + name length field (2) + name; e.g. an 11-byte name gives 16 and a
		// list length of 14.
		if (isHostName(peerHost))
		{
			byte[] hostArray = ByteUtil.getAsciiBytes(peerHost);

			// server name extension
			extension.writeUInt16(0);
			extension.writeUInt16(hostArray.length + 1 + 2 + 2);
			// server name list length
			extension.writeUInt16(hostArray.length + 1 + 2);
			// name type: host name
			extension.writeUInt8(0);
			extension.writeUInt16(hostArray.length);
			extension.writeBytes(hostArray);
		}

		// TLS 1.3 offers 2-byte scheme ids; otherwise hash/signature byte pairs from
		// signatureAlgorithms.
		if (isTls13Enabled())
		{
			PacketBuffer resource = new PacketBuffer();
			String[] schemes = ByteUtil.split(signatureSchemes, ",", true, false);
			for (int i = 0; i < schemes.length; i++)
			{
				resource.writeUInt16(TlsConstants.getSignatureSchemeId(schemes[i]));
			}

			writeExtension(extension, 13, resource.toByteArray(), 2);
		}
		else if (isTls12Enabled() && !ByteUtil.isEmpty(signatureAlgorithms))
		{
			// RFC 5246: (HashAlgorithm, SignatureAlgorithm) pairs
			byte[] data = encodeSigAlgs(signatureAlgorithms);
			// An algorithm string with no recognised pair produces no extension.
			if (data.length > 0)
			{
				extension.writeUInt16(13);
				extension.writeUInt16(data.length + 2);
				extension.writeUInt16(data.length);
				extension.writeBytes(data);
			}
		}

		// Each name is a 1-byte length and its bytes; e.g. "a,bc" becomes 1 'a' 2 'bc', 5 bytes,
		// so the extension length is 7.
		if (!ByteUtil.isEmpty(protocolList))
		{
			// ALPN protocol list
			String[] names = ByteUtil.splitOn(protocolList, ",");
			if (names.length > 0)
			{
				PacketBuffer resource = new PacketBuffer();
				for (int i = 0; i < names.length; i++)
				{
					if (names[i].length() <= 255)
					{
						resource.writeByte((byte) (names[i].length() & 0xFF));
						resource.writeBytes(ByteUtil.getBytes(names[i]));
					}
				}

				byte[] resdata = resource.toByteArray();
				extension.writeUInt16(16);
				extension.writeUInt16(resdata.length + 2);
				extension.writeUInt16(resdata.length);
				extension.writeBytes(resdata);
			}
		}

		return extension;
	}

	/**
	 * TLS 1.3: version, random, suite and a key share extension with our group and public value,
	 * without session id or compression. Earlier versions: version, random, session id, suite and
	 * compression.
	 */
	private void sendServerHello(TlsContext context) throws Exception
	{
		PacketBuffer record = newHandshakeMessage((byte) 2);

		record.writeShort(context.protocolVersion);

		// Random
		record.writeBytes(context.serverRandom);

		if (!tls13Mode)
		{
			record.writeUInt8(context.sessionId.length);
			record.writeBytes(context.sessionId);
		}

		// The read state's suite is the one negotiated; both states hold the same suite id.
		record.writeUInt16(context.readState.cipher.getId());
		if (tls13Mode)
		{
			// key share extension
			PacketBuffer resource = new PacketBuffer();
			resource.writeUInt16(40);

			PacketBuffer entry = new PacketBuffer();
			// getRequestedSize is written as the group id of our share.
			entry.writeUInt16(context.keyExchange.getRequestedSize());
			byte[] key = context.keyExchange.getPaddedExchangeBytes();
			entry.writeUInt16(key.length);
			entry.writeBytes(key);

			resource.writeUInt16(entry.size());
			resource.writeBytes(entry.toByteArray());

			record.writeUInt16(resource.size());
			record.writeBytes(resource.toByteArray());
		}
		else
		{
			// Set the compression type
			record.writeUInt8(context.readState.getCompression());
		}

		sendHandshake(record);
		logDebug("ServerHello message sent");
	}

	private void sendServerHelloDone() throws Exception
	{
		sendHandshake(newHandshakeMessage((byte) 14));
		logDebug("ServerHelloDone message sent");
	}

	/**
	 * Lists certificate types 1 and 2, the TLS 1.2 signature pairs for sha256-rsa and sha1-dsa,
	 * and the encoded names of trusted authorities. The name list stops before the message would
	 * pass MAX_FRAGMENT_LENGTH; its 2-byte total is patched at startpos once known.
	 */
	private void sendCertificateRequest() throws Exception
	{
		PacketBuffer msg = newHandshakeMessage((byte) 13);

		// two certificate types: rsa_sign, dss_sign
		msg.writeUInt8(2);
		msg.writeUInt8(1);
		msg.writeUInt8(2);

		if (pendingContext.isTls12())
		{
			byte[] data = encodeSigAlgs("sha256-rsa,sha1-dsa");
			msg.writeUInt16(data.length);
			msg.writeBytes(data);
		}

		// Each entry is a DER-encoded distinguished name from the trust store.
		Vector list = new TrustStoreVerifier().loadTrustedCertificates();

		int startpos = msg.position();
		// total length of the certificate authorities, written below
		msg.writeUInt16(0);

		int index = 0;
		for (int i = 0; i < list.size(); i++)
		{
			byte[] authorityName = (byte[]) list.get(i);
			// 2 more bytes for each name's own length prefix.
			if (msg.position() + authorityName.length + 2 > MAX_FRAGMENT_LENGTH)
			{
				logDebug("CA certificates list exceeds 16K. The list will be truncated.");
				break;
			}
			msg.writeUInt16(authorityName.length);
			msg.writeBytes(authorityName);
			index += authorityName.length + 2;
		}

		// index equals the bytes written after the placeholder, e.g. two names of 50 and 60 bytes
		// give 114.
		msg.setUInt16At(startpos, (long) index);

		sendHandshake(msg);
		// handleCertificate on the server accepts a client Certificate only in this state.
		handshakeState = STATE_CERT_REQUESTED;
		logDebug("CertificateRequest message sent");
	}

	/**
	 * Sends a ChangeCipherSpec message and switches the write side to the
	 * pending context.
	 */
	private void sendChangeCipherSpec() throws Exception
	{
		PacketBuffer record = new PacketBuffer();
		record.writeUInt8(1);

		sendRecord((byte) 20, pendingContext.protocolVersion, record);

		// Save the session
		if (clientMode)
		{
			// A client keeps its own session for resumption; a server stores it in responseCache.
			sessionCache = pendingContext.createSession();
			sessionCache.setHost(peerHost);
		}
		else
		{
			storeSession(pendingContext.createSession());
		}

		// A server always takes the pending context whole; a client with an active context only
		// swaps in the write state, and its read side switches later in processChangeCipherSpec.
		if (!clientMode || activeContext == null)
		{
			activeContext = pendingContext;
		}

		activeContext.writeState = pendingContext.writeState;
		activeContext.writeState.finish();

		logDebug("ChangeCipherSpec message sent. Switching write context");
	}

	/**
	 * Verify data is computed with our own label over the transcript so far, then sent through
	 * sendHandshake, which appends it to the transcript.
	 */
	private void sendFinished(TlsContext context) throws Exception
	{
		// Get our verify label
		byte[] label = context.getFinishedLabel(true);

		PacketBuffer msg = newHandshakeMessage((byte) 20);
		msg.writeBytes(computeFinishedVerify(context, label, true));

		sendHandshake(msg);
		logDebug("Finished message sent");
	}

	/**
	 * Installs the TLS 1.3 application keys from deriveTrafficKeys: engines are reselected for the
	 * same suite, client key and IV go to the read side, server key and IV to the write side, and
	 * both states are finished.
	 */
	private void activateTrafficKeys(TlsContext context) throws Exception
	{
		context.readState.selectEngine(context.readState.cipher.getId());
		context.writeState.selectEngine(context.writeState.cipher.getId());

		context.setReadKeys(context.clientTrafficKey, context.clientTrafficIv);
		context.setWriteKeys(context.serverTrafficKey, context.serverTrafficIv);

		context.setInitVectors(context.clientTrafficIv, context.serverTrafficIv);

		context.readState.finish();
		context.writeState.finish();
	}

	private void sendAlert(int level, int alertNumber) throws Exception
	{
		PacketBuffer msg = new PacketBuffer(2);
		msg.writeUInt8(level);
		msg.writeUInt8(alertNumber);

		// The record goes out encrypted whenever the active context writes encrypted.
		sendRecord((byte) 21, pendingContext != null ? pendingContext.protocolVersion
				: activeContext.protocolVersion, msg);
	}

	/**
	 * Returns all handshake messages captured so far.
	 */
	private byte[] getHandshakeMessages()
	{
		return handshakeMessages.toByteArray();
	}

	/**
	 * Sends our chain as 3-byte-prefixed DER entries under a 3-byte total. TLS 1.3 adds the
	 * request context before the list and an empty extension list after each entry. Without a
	 * certificate the list is empty. If the chain cannot be read, the certificate alone is sent
	 * after a non-fatal error report.
	 */
	private void sendCertificate() throws Exception
	{
		PacketBuffer record = newHandshakeMessage((byte) 11);

		if (tls13Mode)
		{
			// certificate request context
			record.writeUInt8(pendingContext.certificateRequestContext == null ? 0 : pendingContext.certificateRequestContext.length);
			if (pendingContext.certificateRequestContext != null)
				record.writeBytes(pendingContext.certificateRequestContext);
		}

		if (localCertificate == null)
		{
			record.writeUInt24(0);
		}
		else
		{
			PacketBuffer certFrags = new PacketBuffer();
			KeyContainer[] certificates;
			try
			{
				certificates = localCertificate.getChain();
			}
			catch (ErrorUtil e)
			{
				reportError(ERR_CERT_CHAIN,
						"Could not get certificate chain for our certificate");
				certificates = new KeyContainer[] { localCertificate };
			}

			// The root (last certificate of a longer chain) is not sent
			for (int i = 0; i < certificates.length && (i != certificates.length - 1 || i <= 0); i++)
			{
				// Loop condition example: a chain of 3 reaches indexes 0 and 1; a chain of 1 still
				// sends index 0 because i <= 0 holds there.
				byte[] der = certificates[i].getRawCertBytes();
				if (der != null && der.length > 0)
				{
					certFrags.writeUInt24(der.length);
					certFrags.writeBytes(der);
					if (tls13Mode)
					{
						// no certificate extensions
						certFrags.writeUInt16(0);
					}
				}
			}

			// The total covers every entry with its prefix and, in TLS 1.3, its extension length.
			record.writeUInt24(certFrags.size());
			record.writeRange(certFrags.getBuffer(), 0, certFrags.size());
		}

		sendHandshake(record);

		logDebug("Certificate sent to peer");
	}

	/**
	 * getKeyExchange 2 sends temporary RSA parameters only when needsLargeRsaKey is true; values 5
	 * to 10 send DH parameters; every other value sends no ServerKeyExchange.
	 */
	private void sendServerKeyExchange() throws Exception
	{
		switch (pendingContext.readState.cipher.getKeyExchange())
		{
		case 2:
			if (pendingContext.needsLargeRsaKey())
			{
				sendRsaServerKeyExchange();
			}
			break;

		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			sendDhServerKeyExchange();
			break;

		default:
			break;
		}
	}

	/**
	 * Sends modulus and exponent without a leading zero byte, each with a 2-byte length, then for
	 * TLS 1.2 the hash/signature pair, then the signature over both randoms and those parameter
	 * bytes.
	 */
	private void sendRsaServerKeyExchange() throws Exception
	{
		EncryptedKeyParts params = TlsContext.getExportRsaKey();

		byte[] modulus = TlsContext.stripLeadingZero(params.modulus);
		byte[] exponent = TlsContext.stripLeadingZero(params.publicExponent);

		// Save the temporary key parameters
		pendingContext.setRsaParams(params);

		PacketBuffer data = new PacketBuffer(modulus.length + exponent.length + 4);
		data.writeUInt16(modulus.length);
		data.writeBytes(modulus);
		data.writeUInt16(exponent.length);
		data.writeBytes(exponent);

		byte[] serverKeyExchange = data.toByteArray();

		PacketBuffer message = newHandshakeMessage((byte) 12);
		message.writeBytes(serverKeyExchange);

		boolean isRsa = pendingContext.readState.cipher.isRsa();
		String algo = isRsa ? "MD5SHA1" : "SHA1";

		if (pendingContext.isTls12())
		{
			String selectedHashAlgo = "sha1";
			if (isRsa && pendingContext.hashAlgorithm == 1)
			{
				selectedHashAlgo = "sha256";
				algo = "SHA256";
			}
			if (isRsa && pendingContext.hashAlgorithm == 2)
			{
				selectedHashAlgo = "sha384";
				algo = "SHA384";
			}
			message.writeBytes(encodeSigAlgs(selectedHashAlgo + (isRsa ? "-rsa" : "-dsa")));
		}

		// The signature covers client random, server random and the parameter bytes, not the pair
		// written above.
		byte[] signData = signKeyExchange(serverKeyExchange, algo);
		message.writeUInt16(signData.length);
		message.writeBytes(signData);

		sendHandshake(message);

		logDebug("ServerKeyExchange message with ephemeral RSA keys sent");
	}

	/**
	 * Generates a DH key of dhKeySize (passing the suite's export flag), writes p, g and our
	 * public value with 2-byte lengths, signs them unless the suite is anonymous, and keeps the
	 * key pair for the client's reply. E.g. a 1024-bit p is 128 bytes once a leading zero is
	 * stripped.
	 */
	private void sendDhServerKeyExchange() throws Exception
	{
		DhKeyAgreement dh = DhKeyAgreement.createVariantB();
		dh.initialize(pendingContext.readState.cipher.isExport(), dhKeySize, false);

		byte[] tmpP = TlsContext.stripLeadingZero(dh.getModulusBytes());
		byte[] tmpG = dh.getGeneratorBytes();
		byte[] tmpYs = TlsContext.stripLeadingZero(dh.getExchangeBytes());

		PacketBuffer data = new PacketBuffer(tmpP.length + tmpG.length + tmpYs.length + 6);

		data.writeUInt16(tmpP.length);
		data.writeBytes(tmpP);

		data.writeUInt16(tmpG.length);
		data.writeBytes(tmpG);

		data.writeUInt16(tmpYs.length);
		data.writeBytes(tmpYs);

		byte[] buff = data.toByteArray();

		PacketBuffer message = newHandshakeMessage((byte) 12);
		message.writeBytes(buff);

		if (!pendingContext.readState.cipher.isAnonymous())
		{
			boolean isRsa = pendingContext.readState.cipher.isRsa();
			String algo = isRsa ? "MD5SHA1" : "SHA1";

			if (pendingContext.isTls12())
			{
				String selectedHashAlgo = "sha1";
				if (isRsa && pendingContext.hashAlgorithm == 1)
				{
					selectedHashAlgo = "sha256";
					algo = "SHA256";
				}
				if (isRsa && pendingContext.hashAlgorithm == 2)
				{
					selectedHashAlgo = "sha384";
					algo = "SHA384";
				}
				message.writeBytes(encodeSigAlgs(selectedHashAlgo + (isRsa ? "-rsa" : "-dsa")));
			}

			byte[] signData = signKeyExchange(buff, algo);
			message.writeUInt16(signData.length);
			message.writeBytes(signData);
		}

		// Saved before sending so handleDhClientKeyExchange finds our key pair.
		pendingContext.keyExchange = dh;

		sendHandshake(message);

		logDebug("ServerKeyExchange message with Diffie-Hellman keys sent");
	}

	/**
	 * The key block is derived once the premaster secret exists, so sendChangeCipherSpec can
	 * switch to it next.
	 */
	private void sendClientKeyExchange() throws Exception
	{
		switch (pendingContext.writeState.cipher.getKeyExchange())
		{
		case 1:
		case 2:
			sendRsaClientKeyExchange();
			break;

		default:
			sendDhClientKeyExchange();
			break;
		}

		deriveKeyBlock(pendingContext);
	}

	/**
	 * 48-byte premaster whose first two bytes hold the ClientHello version, the value
	 * handleRsaClientKeyExchange checks; e.g. version 771 gives 3 and 3.
	 */
	private void sendRsaClientKeyExchange() throws Exception
	{
		byte[] preMasterSecret = CryptoUtils3.randomBytes(48);

		// The first two bytes hold the offered protocol version
		preMasterSecret[0] = (byte) (pendingContext.clientVersion >> 8);
		preMasterSecret[1] = (byte) (pendingContext.clientVersion & 0xFF);

		// The master secret is derived before the premaster is encrypted and sent, and the buffer
		// is zeroed at the end.
		generateMasterSecret(preMasterSecret);

		PacketBuffer msg = newHandshakeMessage((byte) 16);

		pendingContext.writeEncryptedPremaster(preMasterSecret, msg);

		sendHandshake(msg);
		logDebug("ClientKeyExchange message with encrypted pre-master-secret sent");

		clearBytes(preMasterSecret);
	}

	private void sendDhClientKeyExchange() throws Exception
	{
		pendingContext.keyExchange.generateDefaultKey();

		byte[] exchangeKeys = pendingContext.keyExchange.getExchangeBytes();

		PacketBuffer msg = newHandshakeMessage((byte) 16);

		// E.g. 129 bytes go out as 128 with length 128; an even 128 bytes go out unchanged.
		if ((exchangeKeys.length & 1) != 0)
		{
			// skip the leading sign byte
			msg.writeUInt16(exchangeKeys.length - 1);
			msg.writeRange(exchangeKeys, 1, exchangeKeys.length - 1);
		}
		else
		{
			msg.writeUInt16(exchangeKeys.length);
			msg.writeBytes(exchangeKeys);
		}

		sendHandshake(msg);
		logDebug("ClientKeyExchange message with Diffie-Hellman public key sent");

		// Computed after our public value is sent; its leading zero is stripped before it becomes
		// the premaster secret.
		byte[] sharedSecret = pendingContext.keyExchange.getPublicKeyEncoded();

		generateMasterSecret(TlsContext.stripLeadingZero(sharedSecret));

		clearBytes(sharedSecret);
	}

	/**
	 * Skipped without a local certificate. Signs the transcript so far, which does not yet include
	 * this message; the input is chosen as in handleCertificateVerify. TLS 1.2 puts the
	 * hash/signature pair before the signature, TLS 1.3 the 2-byte scheme from signatureScheme.
	 */
	private void sendCertificateVerify() throws Exception
	{
		if (localCertificate == null)
			return;

		PacketBuffer msg = newHandshakeMessage((byte) 15);

		byte[] text = getHandshakeMessages();

		logHexDump("Calc certificate verify, hsMessages:", text);

		byte[] toVerify;
		if (pendingContext.isTls10())
		{
			toVerify = computeSsl3Hash(null, pendingContext.masterSecret, text);
		}
		else if (pendingContext.usesTls13())
		{
			toVerify = pendingContext.computeFinishedHash(text, true);
		}
		else
		{
			toVerify = pendingContext.localCertificate.getKeyType() == 1
					? pendingContext.computeVerifyHash(text)
					: CryptoUtils3.createKeyAgreement("SHA1").digest(text);
		}

		logHexDump("Calc certificate verify, toVerify:", toVerify);

		byte[] signed = pendingContext.generateSignature(toVerify);

		logHexDump("Calc certificate verify, signature:", signed);

		if (pendingContext.isTls12())
		{
			boolean isRsa = pendingContext.localCertificate.getKeyType() == 1;
			String selectedHashAlgo = "sha1";

			if (isRsa && pendingContext.hashAlgorithm == 1)
				selectedHashAlgo = "sha256";

			if (isRsa && pendingContext.hashAlgorithm == 2)
				selectedHashAlgo = "sha384";

			msg.writeBytes(encodeSigAlgs(selectedHashAlgo + (isRsa ? "-rsa" : "-dsa")));
		}
		else if (pendingContext.usesTls13())
		{
			msg.writeUInt16(pendingContext.signatureScheme);
		}

		msg.writeUInt16(signed.length);
		msg.writeBytes(signed);

		sendHandshake(msg);
	}

	/**
	 * Verify data over the current transcript. isTls10 uses the SSL 3 construction with the label;
	 * TLS 1.3 HMACs the transcript hash with the key that getCipherSpec(local) holds; others run
	 * the labelled PRF over the transcript hash, sized by the write suite, or by the read suite
	 * when no write suite is set.
	 */
	private byte[] computeFinishedVerify(TlsContext context, byte[] label, boolean local) throws Exception
	{
		byte[] masterSecret = context.masterSecret;
		byte[] text = getHandshakeMessages();
		logHexDump("masterSecret", masterSecret);
		logHexDump("data for hsMessages", text);

		if (context.isTls10())
		{
			return computeSsl3Hash(label, masterSecret, text);
		}
		if (context.usesTls13())
		{
			// verify_data = HMAC(finished_key, Hash(handshake messages))
			byte[] hash = context.computeVerifyHash(text);
			logHexDump("hash", hash);
			CipherSuite packet = context.getCipherSpec(local);
			logHexDump("cipher hmac base key", packet.getEncryptKey());
			return packet.transformBlock(hash);
		}

		// verify_data = PRF(master_secret, finished_label, Hash(handshake_messages))
		byte[] hash = context.computeVerifyHash(text);
		CipherSuite algoPacket = context.writeState.cipher;
		if (algoPacket == null)
			algoPacket = context.readState.cipher;
		return activeContext.encryptWithLabel(masterSecret, label, hash, algoPacket.getVerifyDataLength());
	}

	/**
	 * MD5 and SHA-1 parts are built separately and joined, MD5 first; a null sender leaves the
	 * label out, which CertificateVerify uses.
	 */
	private byte[] computeSsl3Hash(byte[] sender, byte[] masterSecret, byte[] messages)
		throws Exception
	{
		HashAlgorithm md5 = HashAlgorithm.getInstance("MD5");
		HashAlgorithm sha1 = HashAlgorithm.getInstance("SHA1");

		PacketBuffer tempHash = new PacketBuffer();
		tempHash.writeBytes(messages);
		if (sender != null)
			tempHash.writeBytes(sender);
		tempHash.writeBytes(masterSecret);

		// hash(master_secret + pad2 + hash(messages + sender + master_secret + pad1))
		return TlsConstants.concat(
				digestPrefixedTwo(md5, masterSecret, CipherSuite.OPAD_MD5, digestPrefixed(md5, tempHash.toByteArray(), CipherSuite.IPAD_MD5)),
				digestPrefixedTwo(sha1, masterSecret, CipherSuite.OPAD_SHA1, digestPrefixed(sha1, tempHash.toByteArray(), CipherSuite.IPAD_SHA1)));
	}

	/**
	 * isAtLeastTls11 selects the labelled seed; otherwise the seed is the two randoms only. Both
	 * produce 48 bytes.
	 */
	private void generateMasterSecret(byte[] preMasterSecret) throws Exception
	{
		logHexDump("pre-master-secret", preMasterSecret);

		pendingContext.masterSecret = pendingContext.isAtLeastTls11()
				? deriveTlsMasterSecret(preMasterSecret)
				: deriveSsl3MasterSecret(preMasterSecret);
		logHexDump("master-secret", pendingContext.masterSecret);

		logDebug("Master Secret Key generated");
	}

	private byte[] deriveTlsMasterSecret(byte[] pms) throws Exception
	{
		// master_secret = PRF(pre_master_secret, "master secret", ClientHello.random + ServerHello.random)
		byte[] label = TlsConstants.MASTER_SECRET_LABEL;

		byte[] clientRandom = pendingContext.clientRandom;
		logHexDump("client-random", clientRandom);
		byte[] serverRandom = pendingContext.serverRandom;
		logHexDump("server-random", serverRandom);
		byte[] seed = TlsConstants.concatAll(label, clientRandom, serverRandom);

		return pendingContext.computePrf(pms, seed, 48);
	}

	/**
	 * Seed is client random then server random, without a label.
	 */
	private byte[] deriveSsl3MasterSecret(byte[] pms) throws Exception
	{
		byte[] clientRandom = pendingContext.clientRandom;
		logHexDump("client-random", clientRandom);
		byte[] serverRandom = pendingContext.serverRandom;
		logHexDump("server-random", serverRandom);

		byte[] seed = TlsConstants.concat(clientRandom, serverRandom);

		return pendingContext.computePrf(pms, seed, 48);
	}

	/**
	 * Hashes data and then pad, returning the result through CipherUtil.getKeyBytes; used for the
	 * inner hash of computeSsl3Hash.
	 */
	private byte[] digestPrefixed(HashAlgorithm hash, byte[] data,
		byte[] pad) throws CryptoException3
	{
		hash.reset();
		hash.update(data, 0, data.length, data, 0);
		hash.doFinal(pad, 0, pad.length);

		return CipherUtil.getKeyBytes(hash);
	}

	/**
	 * Hashes data, pad and then suffix; used for the outer hash of computeSsl3Hash.
	 */
	private byte[] digestPrefixedTwo(HashAlgorithm hash, byte[] data,
		byte[] pad, byte[] suffix) throws CryptoException3
	{
		hash.reset();
		hash.update(data, 0, data.length, data, 0);
		hash.update(pad, 0, pad.length, pad, 0);
		hash.doFinal(suffix, 0, suffix.length);

		return CipherUtil.getKeyBytes(hash);
	}

	/**
	 * New context at version 769 carrying our certificate. It inherits session id, peer
	 * certificate and master secret from the active context, then, when the cached session is
	 * valid, reusable and for the same host, that session's id and master secret. Our random is a
	 * 4-byte seconds timestamp plus 28 random bytes, 32 in all.
	 */
	private TlsContext createNewContext() throws Exception
	{
		TlsContext context = new TlsContext();

		context.isServer = clientMode;
		context.protocolVersion = 769;
		context.localCertificate = localCertificate;

		// Re-use the active context
		if (activeContext != null)
		{
			context.sessionId = activeContext.sessionId;
			context.peerCertificate = activeContext.peerCertificate;
			context.masterSecret = activeContext.masterSecret;
		}

		// Check the session cache for a prior connection to this host
		if (sessionCache != null && sessionCache.isValid() && sessionReuse
				&& sessionCache.matchesHost(peerHost))
		{
			context.sessionId = sessionCache.getSessionId();
			context.masterSecret = sessionCache.getMasterSecret();
		}

		// Random: gmt_unix_time followed by 28 random bytes
		PacketBuffer stream = new PacketBuffer();
		// Seconds, not milliseconds, fill the first 4 bytes of the random.
		stream.writeUInt32(System.currentTimeMillis() / 1000L);
		stream.writeRandom(28);

		if (clientMode)
		{
			context.clientRandom = stream.toByteArray();
		}
		else
		{
			context.serverRandom = stream.toByteArray();
		}

		return context;
	}

	// Derives keys and IVs from the master secret of the context
	private void deriveKeyBlock(TlsContext context) throws Exception
	{
		// The seed is server random then client random, the reverse of the master secret seed.
		// AEAD suites need two keys and two 4-byte salts; e.g. 16-byte keys take 2 * (16 + 4) = 40
		// bytes. Other suites take 256 bytes and slice two MAC keys, two keys and two IVs from the
		// front.
		byte[] masterSecret = context.masterSecret;

		CipherSuite packet = context.readState.cipher;

		// The label is KEY_EXPANSION_LABEL unless isTls10 holds.
		byte[] label = context.isTls10() ? ByteDefaults.EMPTY_BYTES : TlsConstants.KEY_EXPANSION_LABEL;
		byte[] seed = TlsConstants.concat(context.serverRandom, context.clientRandom);

		if (packet.isAead())
		{
			byte[] keyBundle = context.encryptWithLabel(masterSecret, label, seed, 2 * (packet.getKeyMaterialLength() + 4));
			logHexDump("Key Block", keyBundle);

			PacketBuffer buffer = new PacketBuffer(keyBundle);

			byte[] clientWriteKey = buffer.readBytes(packet.getKeyMaterialLength());
			byte[] serverWriteKey = buffer.readBytes(packet.getKeyMaterialLength());
			byte[] clientIv = buffer.readBytes(4);
			byte[] serverIv = buffer.readBytes(4);

			context.setReadKeys(clientWriteKey, ByteDefaults.EMPTY_BYTES);
			context.setWriteKeys(serverWriteKey, ByteDefaults.EMPTY_BYTES);
			context.setInitVectors(clientIv, serverIv);
		}
		else
		{
			byte[] keyBundle = context.encryptWithLabel(masterSecret, label, seed, 256);
			logHexDump("Key Block", keyBundle);

			PacketBuffer buffer = new PacketBuffer(keyBundle);

			byte[] clientWriteMacKey = buffer.readBytes(packet.getMacSize());
			logHexDump("Client MAC Key", clientWriteMacKey);
			byte[] serverWriteMacKey = buffer.readBytes(packet.getMacSize());
			logHexDump("Server MAC Key", serverWriteMacKey);

			byte[] clientWriteKey = buffer.readBytes(packet.getKeyMaterialLength());
			byte[] serverWriteKey = buffer.readBytes(packet.getKeyMaterialLength());

			// Export ciphers derive the final keys and IVs separately
			if (packet.isExport())
			{
				byte[] randoms = TlsConstants.concat(context.clientRandom, context.serverRandom);

				clientWriteKey = context.encryptWithLabel(clientWriteKey, TlsConstants.CLIENT_WRITE_KEY_LABEL, randoms, packet.getFixedIvLength());
				serverWriteKey = context.encryptWithLabel(serverWriteKey, TlsConstants.SERVER_WRITE_KEY_LABEL, randoms, packet.getFixedIvLength());
				buffer = new PacketBuffer(context.encryptWithLabel(ByteDefaults.EMPTY_BYTES, TlsConstants.IV_BLOCK_LABEL,
						randoms, 2 * packet.getRecordIvLength()));
			}

			// For export suites these IVs come from the separately derived IV block, otherwise
			// from the key block after the keys.
			byte[] clientWriteIv = buffer.readBytes(packet.getRecordIvLength());
			byte[] serverWriteIv = buffer.readBytes(packet.getRecordIvLength());

			logHexDump("Client Encryption Key", clientWriteKey);
			logHexDump("Server Encryption Key", serverWriteKey);
			logHexDump("Client IV", clientWriteIv);
			logHexDump("server IV", serverWriteIv);

			context.setKeyMaterial(clientWriteMacKey, serverWriteMacKey);
			context.setReadKeys(clientWriteKey, clientWriteIv);
			context.setWriteKeys(serverWriteKey, serverWriteIv);
		}
	}

	/**
	 * 768 to 771 each need their own enabled bits; any TLS 1.3 version needs the TLS 1.3 bits.
	 */
	private boolean isSupportedVersion(short version)
	{
		if (version == 768 && isSsl3Enabled())
			return true;
		if (version == 769 && isTls10Enabled())
			return true;
		if (version == 770 && isTls11Enabled())
			return true;
		if (version == 771 && isTls12Enabled())
			return true;
		if (isTls13Enabled() && TlsContext.isTls13Version(version))
			return true;
		return false;
	}

	/**
	 * Collects one status code and message: validity period, the chain against trustFile, and for
	 * clients the host name and the certificate's signature algorithm. Later checks overwrite
	 * earlier codes. A non-zero code is reported as a non-fatal error, then notifyCertificate
	 * decides; rejection sends fatal alert 46 and throws. An unknown or unlisted signature
	 * algorithm throws at once.
	 */
	private boolean verifyPeerChain(KeyContainer certificate, Vector certificates) throws Exception
	{
		int code = 0;
		String message = "OK";
		if (certificate.checkValidity() != 0)
		{
			message = "A required certificate is not within its validity period.";
			code = -2146762495;
		}

		// The PEM text joined by CRLF is also what the handler receives in notifyCertificate.
		String pemChain = "";
		for (int i = 0; i < certificates.size(); i++)
		{
			byte[] der = (byte[]) certificates.get(i);
			if (pemChain.length() > 0)
			{
				pemChain = pemChain + "\r\n";
			}
			pemChain = pemChain + ByteUtil.getString(ByteUtil.toPem(der, "CERTIFICATE"));
		}

		try
		{
			TrustStoreVerifier verifier = new TrustStoreVerifier();
			KeyContainer chain = certificate;
			// With more than one certificate the chain is passed as PEM text, so the verifier sees
			// every received certificate; a single one is checked alone.
			if (certificates.size() > 1 && pemChain.length() > 0)
			{
				chain = new KeyContainer(9, pemChain, "", certificate.getSubjectName());
			}
			if (verifier.verifyChainAgainstTrust(chain, trustFile) != 0)
			{
				code = -2146762487;
				message = "A certification chain processed correctly but terminated in a root certificate not trusted by the trust provider.";
			}
		}
		catch (Exception e)
		{
			code = -2146762487;
			message = "Error verifying certificate chain: " + e;
			reportError(ERR_CERT_VERIFY, message);
		}

		if (clientMode)
		{
			// Passes when the subject or any alternative name matches peerHost; flag bit
			// 0x80000000 skips this check.
			if ((flags & 0x80000000) == 0 && !TlsConstants.matchesHost(certificate.getSubjectName(), peerHost)
					&& !TlsConstants.matchesAnyHost(certificate.getSubjectAltNames(), peerHost))
			{
				code = 275;
				message = "Server name does not match server certificate";
			}

			if (!ByteUtil.isEmpty(signatureAlgorithms) && pendingContext.isTls12() && certificate != null
					&& certificate.getSignatureAlgorithm() != null)
			{
				// Maps the certificate's algorithm name to a hash/signature pair for matchSigAlg;
				// any name not in this list throws.
				String sigAlgorithm = certificate.getSignatureAlgorithm().trim();
				boolean supported;
				if (sigAlgorithm.equalsIgnoreCase("sha1RSA"))
				{
					supported = matchSigAlg(signatureAlgorithms, "sha1", "rsa");
				}
				else if (sigAlgorithm.equalsIgnoreCase("DATA_STRUCTURE"))
				{
					supported = matchSigAlg(signatureAlgorithms, "sha1", "dsa");
				}
				else if (sigAlgorithm.equalsIgnoreCase("dsa-with-sha256"))
				{
					supported = matchSigAlg(signatureAlgorithms, "sha256", "dsa");
				}
				else if (sigAlgorithm.equalsIgnoreCase("RSA_MD5"))
				{
					supported = matchSigAlg(signatureAlgorithms, "md5", "rsa");
				}
				else if (sigAlgorithm.equalsIgnoreCase("RSA_MD5RSA"))
				{
					supported = matchSigAlg(signatureAlgorithms, "md5", "rsa");
				}
				else if (sigAlgorithm.equalsIgnoreCase("RSA_SHA1RSA"))
				{
					supported = matchSigAlg(signatureAlgorithms, "sha1", "rsa");
				}
				else if (sigAlgorithm.equalsIgnoreCase("RSA_SHA256RSA"))
				{
					supported = matchSigAlg(signatureAlgorithms, "sha256", "rsa");
				}
				else if (sigAlgorithm.equalsIgnoreCase("RSA_SHA384RSA"))
				{
					supported = matchSigAlg(signatureAlgorithms, "sha384", "rsa");
				}
				else if (sigAlgorithm.equalsIgnoreCase("RSA_SHA512RSA"))
				{
					supported = matchSigAlg(signatureAlgorithms, "sha512", "rsa");
				}
				else
				{
					if (!sigAlgorithm.equalsIgnoreCase("RSA_SHA224RSA"))
					{
						String error = "Unrecognized server certificate signature algorithm (" + sigAlgorithm + ").";
						logDebug(error);
						throw new ErrorUtil(ERR_CERT_VERIFY, error);
					}
					supported = matchSigAlg(signatureAlgorithms, "sha224", "rsa");
				}
				if (!supported)
				{
					String error = "Unsupported certificate signature algorithm (" + sigAlgorithm
							+ "). Supported signature algorithms: " + signatureAlgorithms;
					logDebug(error);
					throw new ErrorUtil(ERR_CERT_VERIFY, error);
				}
			}
		}

		String side = clientMode ? "Server" : "Client";
		if (code != 0)
		{
			String error = "Error verifying " + side + " certificate: " + ByteUtil.toHexString(code, 4, true) + " " + message;
			logDebug(error);
			reportError(ERR_CERT_VERIFY, error);
		}

		// The handler sees the code and message even when every check passed.
		boolean accepted = notifyCertificate(ByteUtil.getBytes(pemChain), certificate, code, message);
		if (!accepted)
		{
			sendAlert(2, 46);
			logDebug(side + " certificate validation failed. Aborting connection...");
			throw new ErrorUtil(ERR_CERT_VERIFY, side + " certificate validation failed. Connection aborted.");
		}
		return accepted;
	}

	private void appendRecordMac(byte[] data, PacketBuffer result, long seqNum, byte contentType) throws CryptoException3
	{
		result.writeBytes(computeRecordMac(activeContext.writeState, data, 0, data.length, seqNum, contentType));
	}

	/**
	 * isAtLeastTls11 on the active context picks the HMAC form; otherwise the SSL 3 form.
	 */
	private byte[] computeRecordMac(EngineHolder state, byte[] data, int offset, int length, long seqNum, byte contentType) throws CryptoException3
	{
		if (activeContext.isAtLeastTls11())
		{
			return computeTlsMac(state, data, offset, length, seqNum, contentType);
		}
		return computeSsl3Mac(state, data, offset, length, seqNum, contentType);
	}

	/**
	 * MAC input is an 8-byte sequence number, type, version and a 2-byte length (13 header bytes)
	 * followed by the data; e.g. 100 data bytes make a 113-byte input.
	 */
	private byte[] computeTlsMac(EngineHolder state, byte[] data, int offset, int length, long seqNum, byte contentType) throws CryptoException3
	{
		PacketBuffer buffer = new PacketBuffer(13 + length);
		buffer.writeLong(seqNum);
		buffer.writeByte(contentType);
		buffer.writeShort(activeContext.protocolVersion);
		buffer.writeUInt16(length);
		buffer.writeRange(data, offset, length);
		return state.cipher.transformBlock(buffer.toByteArray());
	}

	/**
	 * Inner hash over MAC key, pad1, sequence number, type, length and data, with no version;
	 * outer hash over MAC key, pad2 and the inner hash.
	 */
	private byte[] computeSsl3Mac(EngineHolder state, byte[] data, int offset, int length, long seqNum, byte contentType) throws CryptoException3
	{
		CipherSuite cipher = state.cipher;
		byte[] macKey = cipher.getEncryptKey();
		byte[] pad1 = cipher.getIpad();
		PacketBuffer buffer = new PacketBuffer(macKey.length + 8 + 1 + 2 + length + pad1.length);
		buffer.writeBytes(macKey);
		buffer.writeBytes(pad1);
		buffer.writeLong(seqNum);
		buffer.writeByte(contentType);
		buffer.writeUInt16(length);
		buffer.writeRange(data, offset, length);
		String hashName = cipher.getHashName();
		byte[] innerHash = digest(hashName, buffer.toByteArray());
		return digest(hashName, TlsConstants.concatAll(macKey, cipher.getOpad(), innerHash));
	}

	private static byte[] digest(String hashName, byte[] data) throws CryptoException3
	{
		return HashAlgorithm.getInstance(hashName).digest(data);
	}

	/**
	 * Signed data is client random, server random and the parameters; the signature follows them
	 * with a 2-byte length. A failure sends a warning-level alert 40 before throwing.
	 */
	private void verifyKeyExchangeSignature(byte[] params, PacketBuffer record, String alias) throws Exception
	{
		byte[] signedData = TlsConstants.concatAll(pendingContext.clientRandom, pendingContext.serverRandom, params);
		byte[] hash = hashFor(alias).digest(signedData);
		byte[] signature = record.readBytes(record.readShort());
		if (!pendingContext.verifySignature(hash, signature, alias))
		{
			sendAlert(1, 40);
			throw new ErrorUtil(ERR_UNRECOGNIZED_PACKET, "Failed to verify key exchange signature");
		}
	}

	/**
	 * Signs the same client random, server random and parameter layout that
	 * verifyKeyExchangeSignature checks.
	 */
	private byte[] signKeyExchange(byte[] params, String alias) throws Exception
	{
		byte[] signedData = TlsConstants.concatAll(pendingContext.clientRandom, pendingContext.serverRandom, params);
		byte[] hash = hashFor(alias).digest(signedData);
		return pendingContext.generateSignature(hash);
	}

	/**
	 * 32 random bytes, the size handleClientHello also uses for new ids.
	 */
	private byte[] generateSessionId()
	{
		return CryptoUtils3.randomBytes(32);
	}

	/**
	 * Overwrites the passed byte array to wipe sensitive data from memory.
	 */
	private void clearBytes(byte[] buffer)
	{
		for (int i = 0; i < buffer.length; i++)
		{
			buffer[i] = 0;
		}
	}

	/**
	 * Does nothing when no responseCache is set, so a server then never resumes.
	 */
	private void storeSession(SessionEntry session)
	{
		if (responseCache != null)
		{
			responseCache.store(session);
		}
	}

	private SessionEntry lookupSession(byte[] sessionId)
	{
		if (responseCache != null)
		{
			return responseCache.lookup(sessionId);
		}
		return null;
	}

	/**
	 * 771 whenever TLS 1.2 or 1.3 is enabled; otherwise the highest enabled of 770, 769 and 768,
	 * and an error when none is.
	 */
	private short negotiateDefault()
	{
		if (!isTls12Enabled() && !isTls13Enabled())
		{
			if (isTls11Enabled())
				return 770;
			if (isTls10Enabled())
				return 769;
			if (isSsl3Enabled())
				return 768;
			throw new ErrorUtil(ERR_PROTOCOL, "No supported protocol versions enabled");
		}
		return 771;
	}

	/**
	 * Lowers the requested version to one the enabled bits allow, capped at 771. E.g. a request
	 * for 771 with only TLS 1.0 enabled: 771 becomes 770 (no 1.2 or 1.3), then 769 (no 1.1), and
	 * stays 769 because TLS 1.0 is enabled.
	 */
	private short negotiateVersion(short maxVersion) throws Exception
	{
		if (maxVersion < 768)
			throw new ErrorUtil(ERR_PROTOCOL, "SSL 2.0 not supported");

		// At most TLS 1.2 is negotiated here
		if (maxVersion > 771)
			maxVersion = 771;

		// Each step only lowers the version when no higher version bit is enabled.
		if (maxVersion > 770 && !isTls12Enabled() && !isTls13Enabled())
			maxVersion = 770;

		if (maxVersion > 769 && !isTls11Enabled() && !isTls12Enabled() && !isTls13Enabled())
			maxVersion = 769;

		if (maxVersion > 768 && !isTls10Enabled() && !isTls11Enabled() && !isTls12Enabled() && !isTls13Enabled())
			maxVersion = 768;

		// Ending at 768 with SSL 3 disabled sends a fatal alert and throws.
		if (maxVersion == 768 && !isSsl3Enabled())
		{
			sendAlert(2, 40);
			throw new ErrorUtil(ERR_UNRECOGNIZED_PACKET, "Client wants SSL3 protocol and it's disabled, or both SSL3 and TLS1 are disabled");
		}

		return maxVersion;
	}

	static boolean isHostName(String host)
	{
		if (host == null || host.length() == 0)
		{
			return false;
		}

		// Looks like an IPv4 address?
		String ip4Pattern = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
		// Looks like an IPv6 address?
		String ip6Pattern = "([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}";

		if (host.matches(ip4Pattern))
		{
			return false;
		}
		if (host.matches(ip6Pattern))
		{
			return false;
		}
		return true;
	}

	/**
	 * Turns "hash-sig" entries into two bytes each, hash code first; entries without exactly two
	 * parts or with an unknown name are skipped. E.g. "sha256-rsa,sha1-dsa" becomes 4 1 2 2.
	 */
	static byte[] encodeSigAlgs(String algs)
	{
		String[] suites = ByteUtil.split(algs, ",", true, true);

		ByteBuilder2 algsBuffer = new ByteBuilder2();

		for (int i = 0; i < suites.length; i++)
		{
			String[] cipher = ByteUtil.split(suites[i], "-", true, true);

			if (cipher.length != 2)
				continue;

			int hashAlgo = -1;
			int sigAlgo = -1;

			String hashName = cipher[0].trim().toLowerCase();
			String sigName = cipher[1].trim().toLowerCase();

			if (hashName.equals("none"))
			{
				hashAlgo = 0;
			}
			else if (hashName.equals("md5"))
			{
				hashAlgo = 1;
			}
			else if (hashName.equals("sha1"))
			{
				hashAlgo = 2;
			}
			else if (hashName.equals("sha224"))
			{
				hashAlgo = 3;
			}
			else if (hashName.equals("sha256"))
			{
				hashAlgo = 4;
			}
			else if (hashName.equals("sha384"))
			{
				hashAlgo = 5;
			}
			else if (hashName.equals("sha512"))
			{
				hashAlgo = 6;
			}
			else if (hashName.equals("all"))
			{
				hashAlgo = 255;
			}

			if (sigName.equals("anonymous"))
			{
				sigAlgo = 0;
			}
			else if (sigName.equals("rsa"))
			{
				sigAlgo = 1;
			}
			else if (sigName.equals("dsa"))
			{
				sigAlgo = 2;
			}
			else if (sigName.equals("ecdsa"))
			{
				sigAlgo = 3;
			}
			else if (sigName.equals("all"))
			{
				sigAlgo = 255;
			}

			// a known signature/hash pair
			if (hashAlgo >= 0 && sigAlgo >= 0)
			{
				algsBuffer.append(new byte[] { (byte) hashAlgo, (byte) sigAlgo });
			}
		}

		return algsBuffer.toByteArray();
	}

	/**
	 * Hash and signature are matched on their own across all entries, so they may come from
	 * different entries, and "all" matches anything. E.g. "sha256-dsa,sha1-rsa" matches sha256
	 * with rsa. The scan stops as soon as both are found.
	 */
	static boolean matchSigAlg(String algs, String expectedHashAlgo, String expectedSigAlgo)
	{
		String[] suites = ByteUtil.split(algs, ",", true, true);

		boolean hashAlgoMatched = false;
		boolean sigAlgoMatched = false;

		for (int i = 0; i < suites.length; i++)
		{
			String[] cipher = ByteUtil.split(suites[i], "-", true, true);

			if (cipher.length != 2)
				continue;

			String hashAlgo = cipher[0].trim().toLowerCase();
			String sigAlgo = cipher[1].trim().toLowerCase();

			if (!hashAlgoMatched)
			{
				if (hashAlgo.equals("none") && hashAlgo.equals(expectedHashAlgo))
				{
					hashAlgoMatched = true;
				}
				else if (hashAlgo.equals("md5") && hashAlgo.equals(expectedHashAlgo))
				{
					hashAlgoMatched = true;
				}
				else if (hashAlgo.equals("sha1") && hashAlgo.equals(expectedHashAlgo))
				{
					hashAlgoMatched = true;
				}
				else if (hashAlgo.equals("sha224") && hashAlgo.equals(expectedHashAlgo))
				{
					hashAlgoMatched = true;
				}
				else if (hashAlgo.equals("sha256") && hashAlgo.equals(expectedHashAlgo))
				{
					hashAlgoMatched = true;
				}
				else if (hashAlgo.equals("sha384") && hashAlgo.equals(expectedHashAlgo))
				{
					hashAlgoMatched = true;
				}
				else if (hashAlgo.equals("sha512") && hashAlgo.equals(expectedHashAlgo))
				{
					hashAlgoMatched = true;
				}
				else if (hashAlgo.equals("all"))
				{
					hashAlgoMatched = true;
				}
			}

			if (!sigAlgoMatched)
			{
				if (sigAlgo.equals("anonymous") && sigAlgo.equals(expectedSigAlgo))
				{
					sigAlgoMatched = true;
				}
				else if (sigAlgo.equals("rsa") && sigAlgo.equals(expectedSigAlgo))
				{
					sigAlgoMatched = true;
				}
				else if (sigAlgo.equals("dsa") && sigAlgo.equals(expectedSigAlgo))
				{
					sigAlgoMatched = true;
				}
				else if (sigAlgo.equals("ecdsa") && sigAlgo.equals(expectedSigAlgo))
				{
					sigAlgoMatched = true;
				}
				else if (sigAlgo.equals("all"))
				{
					sigAlgoMatched = true;
				}
			}

			if (hashAlgoMatched && sigAlgoMatched)
			{
				break;
			}
		}

		return hashAlgoMatched && sigAlgoMatched;
	}

	/**
	 * One suite name per line, joined by ";" and a line break, for the debug log.
	 */
	static String describeCipherSuites(int[] cipherSuiteIDs)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Cipher Suites:\r\n");
		sb.append("    ");
		for (int i = 0; i < cipherSuiteIDs.length; i++)
		{
			if (i > 0)
			{
				sb.append(";\r\n    ");
			}
			sb.append(CipherSuite.nameFor(cipherSuiteIDs[i]));
		}

		return sb.toString();
	}

	/**
	 * Maps 768 to 771 to names; any TLS 1.3 version prints TLS1.3 and others print the number.
	 */
	static String describeVersion(int version)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Selected TLS Version: ");

		switch (version)
		{
		case 768:
			sb.append("SSL3.0");
			break;
		case 769:
			sb.append("TLS1.0");
			break;
		case 770:
			sb.append("TLS1.1");
			break;
		case 771:
			sb.append("TLS1.2");
			break;
		default:
			if (TlsContext.isTls13Version((short) (version & 0xFFFF)))
			{
				sb.append("TLS1.3");
				break;
			}
			sb.append("Unknown (" + version + ")");
			break;
		}

		return sb.toString();
	}

	String describeEnabledVersions()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Enabling TLS versions: ");
		if (isTls13Enabled())
			sb.append("TLS1.3 ");
		if (isTls12Enabled())
			sb.append("TLS1.2 ");
		if (isTls11Enabled())
			sb.append("TLS1.1 ");
		if (isTls10Enabled())
			sb.append("TLS1.0 ");
		if (isSsl3Enabled())
			sb.append("SSL3.0");

		return sb.toString();
	}

	void logTrace(String message)
	{
		if (!traceEnabled)
			return;
		logDebug("==" + message);
	}

	/**
	 * Prints 16 bytes per line as hex followed by their printable ASCII, other bytes as '.'; a
	 * short last line is padded with three spaces per missing byte so the text column lines up.
	 */
	void logHexDump(String title, byte[] datas)
	{
		if (!traceEnabled)
			return;

		String mesg = "==" + title + "==(" + datas.length + " bytes)\r\n";
		String hex2char = "0123456789ABCDEF";
		String str = "";

		for (int i = 0; i < datas.length; i++)
		{
			mesg += "" + hex2char.charAt((datas[i] & 0xFF) >> 4) + hex2char.charAt(datas[i] & 0x0F) + " ";
			if (datas[i] >= 0x20 && datas[i] <= 0x7E)
			{
				str += (char) datas[i];
			}
			else
			{
				str += '.';
			}
			if ((i + 1) % 16 == 0)
			{
				mesg += "    " + str + "\r\n";
				str = "";
			}
		}
		if (str.length() > 0)
		{
			for (int i = 0; i < 16 - str.length(); i++)
			{
				mesg += "   ";
			}
			mesg += "    " + str;
		}

		logDebug(mesg);
	}

	/**
	 * Receives certificate callbacks from CertificateManager: one writeBlock keeps the result and
	 * names of the certificate being checked, the other gathers trusted certificates while
	 * loading. verifyChainAgainstTrust lists the chain, then follows issuer names through the
	 * trusted certificates up to a self-signed one.
	 */
	static class TrustStoreVerifier implements CertificateListener
	{
		/**
		 * Result of the last checked certificate, as reported through writeBlock; checkIssuerChain
		 * may overwrite it.
		 */
		private int lastResult = 0;

		/**
		 * Encoded subject names keyed by subject text, filled on first load and returned by
		 * loadTrustedCertificates.
		 */
		private Hashtable certificates = null;
		private Hashtable oidNames;
		public static final int ATTR_TAG_IA5 = 22;
		public static final String OID_COMMON_NAME = "2.5.4.3";
		public static final String OID_SERIAL_NUMBER = "2.5.4.5";
		public static final String OID_COUNTRY = "2.5.4.6";
		public static final String OID_LOCALITY = "2.5.4.7";
		public static final String OID_STATE = "2.5.4.8";
		public static final String OID_STREET = "2.5.4.9";
		public static final String OID_ORGANIZATION = "2.5.4.10";
		public static final String OID_ORG_UNIT = "2.5.4.11";
		public static final String OID_TITLE = "2.5.4.12";
		public static final String OID_POSTAL_CODE = "2.5.4.17";
		public static final String OID_UID = "0.9.2342.19200300.100.1.1";
		public static final String OID_MAIL = "0.9.2342.19200300.100.1.3";
		public static final String OID_EMAIL = "1.2.840.113549.1.9.1";
		public static final String OID_DOMAIN_COMPONENT = "0.9.2342.19200300.100.1.25";
		public static final String OID_UNSTRUCTURED_NAME = "1.2.840.113549.1.9.2";
		public static final String OID_UNSTRUCTURED_ADDRESS = "1.2.840.113549.1.9.8";

		/**
		 * Shared by every instance and filled once, during the first load that finds it null.
		 */
		private static Vector trustedCerts = null;
		/**
		 * True only during that first load, so writeBlock adds to trustedCerts only then.
		 */
		private boolean loadingTrusted = false;
		private String subjectName = "";
		private String issuerName = "";

		/**
		 * Checks against a fixed ';'-separated list of system bundle paths.
		 */
		public int verifyCertificate(KeyContainer certificate)
		{
			return verifyChainAgainstTrust(certificate,
					"/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem");
		}

		public int verifyChainAgainstTrust(KeyContainer certificate, String trustFilePath)
		{
			CertificateManager manager = new CertificateManager(this, this);
			this.subjectName = "";
			this.issuerName = "";

			// listCertificateChain reports through writeBlock, which sets lastResult and the names
			// read below.
			manager.setSelectedCertificate(new CertificateWrapper(certificate.getCertBytes()));
			manager.listCertificateChain();

			// A clean listing still needs a trusted issuer chain; the walk may set ERR_CERT_CHAIN
			// or throw when no issuer was reported.
			if (lastResult == 0)
			{
				checkIssuerChain(issuerName, (Vector) null);
			}

			return lastResult;
		}

		/**
		 * The first call builds the OID table and loads the Java trust store
		 * (javax.net.ssl.trustStore or the runtime's cacerts), filling certificates with encoded
		 * subject names through writeBlock. Any failure returns an empty list but leaves
		 * certificates set, so later calls return whatever was gathered.
		 */
		public Vector loadTrustedCertificates()
		{
			if (certificates == null)
			{
				loadCaAliasTable();

				CertificateManager manager = new CertificateManager(this, this);

				certificates = new Hashtable();

				// Only the first load in the process fills the shared list; later instances only
				// rebuild their name table.
				if (trustedCerts == null)
				{
					loadingTrusted = true;
					trustedCerts = new Vector();
				}
				try
				{
					// A set system property takes precedence over the runtime default path.
					String property = System.getProperty("javax.net.ssl.trustStore");
					String trustFile;
					if (!ByteUtil.isEmpty(property))
					{
						trustFile = property;
					}
					else
					{
						trustFile = FilePathUtil.joinPath(
								System.getProperty("java.home"), "lib\\security\\cacerts");
					}
					manager.setStoreHandle(ByteUtil.getBytes(trustFile));
					manager.setStoreType(4);

					manager.listCertificates();
				}
				catch (Exception cx)
				{
					return new Vector();
				}
				finally
				{
					loadingTrusted = false;
				}
			}

			// A new list of the encoded names on every call.
			Vector ret = new Vector();

			Source keys = ThreadUtil.keys(certificates);
			while (keys.hasNext())
			{
				ret.add(ThreadUtil.get(certificates, keys.next()));
			}

			return ret;
		}

		/**
		 * Chain callback: each call overwrites the fields, so after listing they hold the values
		 * of the last certificate reported.
		 */
		@Override
		public void writeBlock(byte[] certificate, String subject, String issuer, String fingerPrint, int result, int depth)
		{
			lastResult = result;
			this.issuerName = issuer;
			this.subjectName = subject;
		}

		/**
		 * A subject name already present is not added again, so duplicates are kept once.
		 */
		@Override
		public void writeBlock(byte[] bytes, String subjectDn, String issuerDn, String fingerPrint, boolean isPrivate)
		{
			if (!certificates.containsKey(subjectDn))
			{
				ThreadUtil.put(certificates, subjectDn, encodeDistinguishedName(subjectDn));

				if (loadingTrusted)
				{
					trustedCerts.add(CertUtil.certificateFromBytes(bytes));
				}
			}
		}

		@Override
		public void writeTag(int code, String message)
		{
		}

		@Override
		public void writeEntry(String name, int index, String value, int length)
		{
		}

		@Override
		public void writeText(String message)
		{
		}

		/**
		 * Parses "KEY=value, KEY=value" text into a DER Name: each pair becomes an attribute
		 * inside its own SET, all in a SEQUENCE. Spaces in keys are dropped, double quotes let a
		 * value hold commas, and the last character flushes the final pair. E.g. CN=a, O="b,c"
		 * gives two sets with values a and b,c.
		 */
		private byte[] encodeDistinguishedName(String dn)
		{
			BerBuffer dirName = new BerBuffer();

			StringBuffer ekey = new StringBuffer();
			StringBuffer evalue = new StringBuffer();

			// atkey is true while reading a key, quoted inside double quotes, and write marks a
			// finished pair.
			boolean atkey = true;
			boolean quoted = false;
			boolean write = false;

			for (int i = 0; i < dn.length(); i++)
			{
				char ch = dn.charAt(i);

				if (atkey)
				{
					if (ch == '=')
					{
						atkey = false;
					}
					else if (ch != ' ')
					{
						ekey.append(ch);
					}
				}
				else
				{
					// Inside quotes every character except the closing quote is kept, commas
					// included.
					if (quoted)
					{
						if (ch == '"')
						{
							quoted = false;
						}
						else
						{
							evalue.append(ch);
						}
					}
					else if (ch == '"')
					{
						quoted = true;
					}
					else if (ch == ',')
					{
						atkey = true;
						write = true;
					}
					else
					{
						evalue.append(ch);
					}

					// The last character ends the final pair, as no comma follows it.
					if (i == dn.length() - 1)
					{
						write = true;
					}

					// The value keeps any space after the '=', since only key characters drop
					// spaces.
					if (write)
					{
						dirName.appendBuffer(wrapInSet(buildAttribute(ekey.toString(), evalue.toString())));
						evalue.setLength(0);
						ekey.setLength(0);
						write = false;
					}
				}
			}
			// SEQUENCE
			dirName.setTag(48);
			return dirName.toBytes();
		}

		/**
		 * Wraps one attribute in a SET, the form each relative name takes inside the Name.
		 */
		private BerBuffer wrapInSet(BerBuffer attribute)
		{
			BerBuffer ret = new BerBuffer();
			// SET
			ret.setTag(49);
			ret.appendBuffer(attribute);
			return ret;
		}

		/**
		 * Writes the OID and then the value with the string tag that getStringTag picks for that
		 * OID.
		 */
		private BerBuffer buildAttribute(String key, String value)
		{
			BerBuffer ret = new BerBuffer();
			String oid = resolveOidName(key);
			// OBJECT IDENTIFIER
			ret.writeOidWithTag(oid, 6);
			ret.writeBytesWithTag(ByteUtil.getAsciiBytes(value), getStringTag(oid));
			ret.writeSequenceStart();
			return ret;
		}

		/**
		 * Keys not in oidNames pass through unchanged and are written as OID text as given.
		 */
		private String resolveOidName(String name)
		{
			String ret = (String) ThreadUtil.get(oidNames, name);
			if (ret == null)
			{
				ret = name;
			}
			return ret;
		}

		/**
		 * Every OID not listed below gets the UTF8String tag.
		 */
		private int getStringTag(String oid)
		{
			// PrintableString attributes
			if (oid.equals(OID_COUNTRY) || oid.equals(OID_SERIAL_NUMBER) || oid.equals(OID_UNSTRUCTURED_ADDRESS))
			{
				return 19;
			}

			// IA5String attributes
			if (oid.equals(OID_EMAIL) || oid.equals(OID_DOMAIN_COMPONENT)
					|| oid.equals(OID_MAIL) || oid.equals(OID_UNSTRUCTURED_NAME))
			{
				return 22;
			}

			// UTF8String
			return 12;
		}

		/**
		 * Short attribute names to OIDs for encodeDistinguishedName; both UNSTRUCTUREDNAME and
		 * UNSTRUCTUREDADDRESS map to OID_UNSTRUCTURED_NAME.
		 */
		private void loadCaAliasTable()
		{
			oidNames = new Hashtable();
			ThreadUtil.put(oidNames, "E", OID_EMAIL);
			ThreadUtil.put(oidNames, "DC", OID_DOMAIN_COMPONENT);
			ThreadUtil.put(oidNames, "CN", OID_COMMON_NAME);
			ThreadUtil.put(oidNames, "C", OID_COUNTRY);
			ThreadUtil.put(oidNames, "L", OID_LOCALITY);
			ThreadUtil.put(oidNames, "S", OID_STATE);
			ThreadUtil.put(oidNames, "STREET", OID_STREET);
			ThreadUtil.put(oidNames, "O", OID_ORGANIZATION);
			ThreadUtil.put(oidNames, "OU", OID_ORG_UNIT);
			ThreadUtil.put(oidNames, "T", OID_TITLE);
			ThreadUtil.put(oidNames, "PostalCode", OID_POSTAL_CODE);
			ThreadUtil.put(oidNames, "SERIALNUMBER", OID_SERIAL_NUMBER);
			ThreadUtil.put(oidNames, "UNSTRUCTUREDNAME", OID_UNSTRUCTURED_NAME);
			ThreadUtil.put(oidNames, "UNSTRUCTUREDADDRESS", OID_UNSTRUCTURED_NAME);
		}

		/**
		 * Finds a trusted certificate whose subject equals the issuer name, ignoring case; a
		 * self-signed match ends with success. Otherwise that certificate is removed from the
		 * working list and the walk continues with its issuer, so depth is bounded by the list
		 * size. No match sets ERR_CERT_CHAIN; an empty issuer name throws.
		 */
		private void checkIssuerChain(String issuer, Vector chain)
		{
			if (issuer.length() == 0)
			{
				throw new ErrorUtil(ERR_CERT_CHAIN, "Can not find certificate chain.");
			}

			// The first call starts from the shared trusted list, loading it if needed.
			if (chain == null)
			{
				if (trustedCerts == null)
				{
					try
					{
						loadTrustedCertificates();
					}
					catch (Exception ignore)
					{
					}
				}

				// Works on a new list so removals leave the shared trusted list intact.
				chain = new Vector();
				chain.addAll(trustedCerts);
			}

			// Each level scans the remaining candidates from the start.
			for (int i = 0; i < chain.size(); i++)
			{
				X509Certificate xc = (X509Certificate) chain.get(i);
				String subjectDN = xc.getSubjectDN().getName();

				if (subjectDN.equalsIgnoreCase(issuer))
				{
					String issuerDN = xc.getIssuerDN().getName();
					// self-signed root reached
					if (issuerDN.equalsIgnoreCase(subjectDN))
					{
						// Subject equals issuer: the chain ends at a self-signed trusted root.
						return;
					}
					// Removed before recursing so the same certificate cannot be matched again.
					chain.remove(i);
					checkIssuerChain(issuerDN, chain);
					return;
				}
			}

			// Reached when no remaining trusted certificate has the wanted subject name.
			lastResult = ERR_CERT_CHAIN;
		}
	}
}
