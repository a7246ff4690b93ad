/*
 * Runs the client side of an SSH-2 session on top of SshTransport2: it holds the connection and
 * authentication settings, drives the key exchange, checks the server host key and then
 * authenticates the user before channels are used. setConnected(true) calls resetConnection, which
 * clears per-connection state, calls the transport's resetConnection and then runs
 * authenticateUser, so a connect returns only once login has finished or failed. Incoming packets
 * reach handlePacket, which sends key-exchange messages to handleKexMessage until kexState is 4.
 * waitMillis and retryConnect add an optional reconnect loop governed by autoReconnect,
 * maxRetryCount and retryInterval. Channel, error and notice events go to the SshClientApi2, while
 * log lines and prompts go to the ResultListener2.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Hashtable;
import java.util.Vector;

public class SshClientSession2 extends SshTransport2 {
	private static final byte[] starByte = { 42 };

	/**
	 * When set, handleKexDhReply replaces the acceptAnyHostKey starting value with the result of
	 * comparing this key's public key with the server's, provided both public keys are available.
	 */
	private CertificateInfo trustedHostKey = null;

	/**
	 * Starting approval value for a new server host key; fingerprints, the trusted key, the CA
	 * check and the host-key prompt can all change it afterwards.
	 */
	private boolean acceptAnyHostKey = false;

	/**
	 * Comma-separated list; handleKexDhReply approves the server key if any entry equals its
	 * fingerprint, ignoring case.
	 */
	private String acceptedFingerprints = "";

	/**
	 * Record in the three-field form parsed by parseCertKey; its decoded key must equal the CA key
	 * inside a valid signed host key for that key to be approved.
	 */
	private String acceptedCaKey = "";

	/**
	 * Three-field record like acceptedCaKey; when non-empty, public key authentication sends its
	 * key and type instead of calling selectSigningAlgorithm.
	 */
	private String signedSshCert = "";

	private String username = "";

	private String password = "";

	/**
	 * First host key accepted on this connection; resetConnection sets it to null, and every later
	 * key exchange must present the same public key.
	 */
	private CertificateInfo serverHostKey = null;

	/**
	 * Wildcard pattern; a keyboard-interactive prompt that matches it, compared in lower case, is
	 * pre-filled with the stored password.
	 */
	private String passwordPrompt = "";

	private int authMode = 2;

	/**
	 * When true, the first authentication request uses the "none" method, so the server's failure
	 * reply supplies the method list that authenticateUser walks.
	 */
	private boolean useNone = true;

	/**
	 * When true, each method is marked used after one attempt, so the loop in authenticateUser
	 * moves on to the next method instead of retrying the same one.
	 */
	private boolean doNotRepeatAuthMethods = true;

	private String kerberosRealm = null;

	private boolean kerberosDelegation = true;

	/**
	 * When true, a failure reply to a signed public key request is replaced by a success packet,
	 * so authentication is treated as complete.
	 */
	private boolean allowRejectedSignature = false;

	private int gssapiMechanisms = 0;

	private String kerberosModuleOptions = null;

	private String kerberosKdc = null;

	private boolean autoSetKerberosProps = false;

	/**
	 * waitMillis reconnects only when this is above 0; connectTo also enables reconnecting after
	 * the first connect when it equals 2.
	 */
	private int autoReconnect = 0;

	/**
	 * Zero or less means no limit; otherwise retryConnect stops once retryCount reaches it.
	 */
	private int maxRetryCount = 0;

	/**
	 * Seconds between reconnect attempts; retryConnect multiplies it by 1000 to get nextRetryTime.
	 */
	private int retryInterval = 5;

	/**
	 * Empty means getFingerprintHashAlgorithm falls back to its default.
	 */
	private String fingerprintHashAlgorithm = "";

	/**
	 * Wall-clock time in milliseconds before which retryConnect does nothing.
	 */
	private long nextRetryTime = 0;

	private int retryCount = 0;

	/**
	 * Set when a connection succeeds and cleared on a deliberate disconnect, a cancelled attempt
	 * or when the retry limit is reached; waitMillis reconnects only while it is true.
	 */
	private boolean reconnectEnabled = false;

	/**
	 * Guards against retryConnect re-entering itself through waitMillis while an attempt is in
	 * progress.
	 */
	private boolean reconnecting = false;

	private boolean authenticated = false;

	/**
	 * Comma-separated list in order of preference; selectSigningAlgorithm returns the first entry
	 * that fits the client key type.
	 */
	private String pubKeyAuthSigAlgorithms = "ssh-rsa,ssh-dss,ssh-ed25519";

	private ResultListener2 sessionListener = null;

	private SshClientApi2 clientApi = null;

	@Override
	public void attachListeners(Object eventObject) {
		if (eventObject instanceof SshClientApi2) {
			clientApi = (SshClientApi2) eventObject;
		}
		if (eventObject instanceof ResultListener2) {
			sessionListener = (ResultListener2) eventObject;
		}
		super.attachListeners(eventObject);
	}

	/**
	 * Restores the settings listed here to their defaults, including the local version string and
	 * a 1024-bit preferred group size; the constructor and reset both call it, so a reset session
	 * starts with the same settings as a new one.
	 */
	private void sendKeepAlive() {
		trustedHostKey = null;
		acceptAnyHostKey = false;
		acceptedFingerprints = "";
		acceptedCaKey = "";
		signedSshCert = "";
		username = "";
		password = "";
		serverHostKey = null;
		passwordPrompt = "";
		authMode = 2;
		useNone = true;
		doNotRepeatAuthMethods = true;
		kerberosRealm = null;
		kerberosDelegation = true;
		allowRejectedSignature = false;
		gssapiMechanisms = 0;
		kerberosModuleOptions = null;
		kerberosKdc = null;
		autoSetKerberosProps = false;
		autoReconnect = 0;
		maxRetryCount = 0;
		retryInterval = 5;
		nextRetryTime = 0;
		retryCount = 0;
		reconnectEnabled = false;
		reconnecting = false;
		pubKeyAuthSigAlgorithms = "ssh-rsa,ssh-dss,ssh-ed25519";
		setLocalVersion("SSH-2.0-IP*Works! SSH Client 2016");
		preferredGroupSize = 1024;
		authenticated = false;
	}

	/**
	 * The first argument is kept as the event target when it implements SshClientApi2,
	 * ResultListener2 or both; the null passed to the transport fills its second parameter.
	 */
	public SshClientSession2(Object api1, Object hkp) {
		super(api1, null, hkp);
		if (api1 instanceof SshClientApi2)
			clientApi = (SshClientApi2) api1;
		if (api1 instanceof ResultListener2)
			sessionListener = (ResultListener2) api1;
		sendKeepAlive();
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public int getAutoReconnect() {
		return autoReconnect;
	}

	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public CertificateInfo getTrustedHostKey() {
		return trustedHostKey;
	}

	public boolean isHostKeyTrusted() {
		return acceptAnyHostKey;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public int getAuthMode() {
		return authMode;
	}

	public int getGssapiMechanisms() {
		return gssapiMechanisms;
	}

	public String getCaKey() {
		return acceptedCaKey;
	}

	public void setAutoReconnect(int autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	public void setTrustedHostKey(CertificateInfo trustedHostKey) {
		this.trustedHostKey = trustedHostKey;
	}

	public void setHostKeyTrusted(boolean acceptAnyHostKey) {
		this.acceptAnyHostKey = acceptAnyHostKey;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAuthMode(int authMode) {
		this.authMode = authMode;
	}

	public void setGssapiMechanisms(int gssapiMechanisms) {
		this.gssapiMechanisms = gssapiMechanisms;
	}

	/**
	 * Rebuilds the host key algorithm list: the filter drops any existing copy of the leading
	 * entry, so repeated calls never duplicate it, and clearing the CA key removes it from the
	 * list.
	 */
	public void setCaKey(String caKey) {
		this.acceptedCaKey = caKey;
		String[] algorithms = getHostKeyAlgorithmList();
		Vector<String> vector = new Vector<>();
		// the leading entry is only offered while a CA key is configured
		if (!ByteUtil.isNullOrEmpty(caKey)) {
			vector.add("");
		}
		for (int i = 0; i < algorithms.length; i++) {
			if (!algorithms[i].equalsIgnoreCase("")) {
				vector.add(algorithms[i]);
			}
		}
		String[] result = new String[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			result[i] = vector.get(i);
		}
		setHostKeyAlgorithmList(result);
	}

	public void setFingerprintHashAlgorithm(String algorithm) {
		this.fingerprintHashAlgorithm = algorithm;
	}

	public String getFingerprintHashAlgorithm() {
		// Example: with no algorithm set and defaultSha256Fingerprint true, fingerprints are
		// computed with SHA256.
		if (ByteUtil.isNullOrEmpty(fingerprintHashAlgorithm)) {
			return defaultSha256Fingerprint ? "SHA256" : "";
		}
		return fingerprintHashAlgorithm;
	}

	@Override
	public void reset() {
		super.reset();
		sendKeepAlive();
	}

	protected void resetState() {
	}

	protected void onConnectFailure(int errorCode, String message, int attemptNumber, int maxAttempts) {
	}
	
	/**
	 * One connection attempt used by retryConnect; it does nothing when already connected, and a
	 * subclass can cancel it through onHandshakeStep.
	 */
	protected void connectOnce() {
		if (isConnected()) {
			return;
		}
		boolean[] approved = new boolean[1];
		// Remaining attempts after this one, or -1 when there is no limit; for example
		// maxRetryCount 5 with retryCount 2 gives 5 - 2 - 1 = 2.
		int maxAttempts = getMaxRetryCount() <= 0 ? -1 : getMaxRetryCount() - retryCount - 1;
		onHandshakeStep(getHostName(), getSignatureAlgorithms(), retryCount + 1, maxAttempts, getMaxRetryCount(),
				getRetryInterval(), 0, 0, approved);
		// A hook that sets approved[0] cancels this attempt and turns reconnecting off, so
		// waitMillis will not try again.
		if (approved[0]) {
			reconnectEnabled = false;
			return;
		}
		synchronized (syncObject) {
			try {
				setConnected(true);
				if (isConnected()) {
					retryCount = 0;
					resetState();
				}
			} catch (Exception ex) {
				// Failure is only reported when the session is still down; the exception is
				// rethrown in both cases so retryConnect can count it.
				if (!isConnected()) {
					onNotice(SshException.errorCodeOf(ex), SshException.messageOf(ex));
					onConnectFailure(SshException.errorCodeOf(ex), SshException.messageOf(ex), retryCount + 1, maxAttempts);
				}
				throw new SshException(ex);
			}
		}
	}

	/**
	 * Runs at most one attempt per call and leaves immediately when an attempt is already running,
	 * the retry limit is reached or the interval has not yet passed.
	 */
	protected void retryConnect() {
		if (reconnecting)
			return;
		if (getMaxRetryCount() > 0 && retryCount >= getMaxRetryCount()) {
			return;
		}
		if (System.currentTimeMillis() < nextRetryTime)
			return;
		try {
			reconnecting = true;
			connectOnce();
			retryCount = 0;
		} catch (Exception ex) {
			retryCount++;
			// An SshException with code 301 turns reconnecting off and clears the count, so no
			// further attempts are made.
			if ((ex instanceof SshException) && ((SshException) ex).getErrorCode() == 301) {
				reconnectEnabled = false;
				retryCount = 0;
			}
		} finally {
			// The limit is checked again after counting the failure, so reaching it turns
			// reconnecting off and sends notice 1037 if the session is still down.
			if (reconnectEnabled) {
				if (getMaxRetryCount() > 0 && retryCount >= getMaxRetryCount()) {
					reconnectEnabled = false;
					if (!isConnected()) {
						onNotice(1037, "Reconnection attempts stopped. MaxRetryCount reached.");
					}
				}
			}
			// Set after every attempt, success or failure; with retryInterval 5 the next attempt
			// is allowed 5000 ms later.
			nextRetryTime = System.currentTimeMillis() + retryInterval * 1000;
			reconnecting = false;
		}
	}

	@Override
	void waitMillis(int timeout) throws SshException {
		Exception ex = null;
		try {
			super.waitMillis(timeout);
		} catch (Exception e1) {
			ex = e1;
		}
		// retryConnect runs after every wait while reconnecting is enabled; connectOnce returns at
		// once when the session is still connected.
		if (!reconnecting && reconnectEnabled && getAutoReconnect() > 0) {
			if (ex != null) {
				onNotice(SshException.errorCodeOf(ex), SshException.messageOf(ex));
				// Buffered data from the broken connection is dropped before the new attempt.
				clearBuffers();
			}
			synchronized (syncObject) {
				retryConnect();
			}
		} else {
			if (ex != null)
				throw new SshException(ex);
		}
	}

	@Override
	protected String handleConfig(ConfigOption op) {
		if (op.isNamed("UseNone")) {
			if (op.isRead())
				return useNone + "";
			else
				useNone = op.getBoolean();
		} else if (op.isNamed("AcceptAnyServerCert") || op.isNamed("SSHAcceptAnyServerHostKey")) {
			if (op.isRead())
				return isHostKeyTrusted() + "";
			else
				setHostKeyTrusted(op.getBoolean());
		} else if (op.isNamed("SSHAcceptServerHostKeyFingerPrint")) {
			if (op.isRead())
				return acceptedFingerprints;
			else
				acceptedFingerprints = op.getString();
		} else if (op.isNamed("SSHAcceptServerCAKey")) {
			if (op.isRead())
				return getCaKey();
			else
				setCaKey(op.getString());
		} else if (op.isNamed("DoNotRepeatAuthMethods")) {
			if (op.isRead())
				return doNotRepeatAuthMethods + "";
			else
				doNotRepeatAuthMethods = op.getBoolean();
		} else if (op.isNamed("ClientSSHVersion") || op.isNamed("ClientSSHVersionString")) {
			if (op.isRead())
				return getSshClientVersion();
			else
				setLocalVersion(op.getString());
		} else if (op.isNamed("KerberosRealm")) {
			if (op.isRead())
				return kerberosRealm;
			else
				kerberosRealm = op.getRawString();
		} else if (op.isNamed("KerberosModuleOptions")) {
			if (op.isRead())
				return kerberosModuleOptions;
			else
				kerberosModuleOptions = op.getString();
		} else if (op.isNamed("KerberosKDC")) {
			if (op.isRead())
				return kerberosKdc;
			else
				kerberosKdc = op.getString();
		} else if (op.isNamed("AutoSetKerberosProps")) {
			if (op.isRead())
				return autoSetKerberosProps + "";
			else
				autoSetKerberosProps = op.getBoolean();
		} else if (op.isNamed("KerberosDelegation")) {
			if (op.isRead())
				return kerberosDelegation + "";
			else
				kerberosDelegation = op.getBoolean();
		} else if (op.isNamed("GSSAPIMechanisms")) {
			if (op.isRead())
				return getGssapiMechanisms() + "";
			else
				setGssapiMechanisms(op.getInt());
		} else if (op.isNamed("PreferredDHGroupBits")) {
			if (op.isRead())
				return preferredGroupSize + "";
			else
				preferredGroupSize = SshAlgorithms.normalizeDhKeySize(op.getInt());
		} else if (op.isNamed("AllowRejectedSignature")) {
			if (op.isRead())
				return allowRejectedSignature + "";
			else
				allowRejectedSignature = op.getBoolean();
		} else if (op.isNamed("UpdateTerminalSize") && !op.isRead()) {
			String ops[] = ByteUtil.split(op.getString(), ",");
			if (ops.length == 4) {
				updateTerminalSize(getChannel(ops[0]), (int) ByteUtil.parseLong(ops[1]),
						(int) ByteUtil.parseLong(ops[2]), compareIgnoreCase(ops[3], "true") == 0);
			}
		} else if (op.isNamed("SignedSSHCert")) {
			if (op.isRead())
				return signedSshCert + "";
			else
				signedSshCert = op.getString();
		} else if (op.isNamed("SSHPubKeyAuthSigAlgorithms")) {
			if (op.isRead())
				return pubKeyAuthSigAlgorithms + "";
			else
				pubKeyAuthSigAlgorithms = op.getRawString();
		} else if (op.isNamed("PasswordPrompt")) {
			if (op.isRead())
				return passwordPrompt;
			else
				passwordPrompt = op.getString();
		} else if (op.isNamed("AutoReconnect")) {
			if (op.isRead())
				return autoReconnect + "";
			else
				autoReconnect = op.getInt();
		} else if (op.isNamed("MaxRetryCount")) {
			if (op.isRead())
				return maxRetryCount + "";
			else
				maxRetryCount = op.getInt();
		} else if (op.isNamed("RetryInterval")) {
			if (op.isRead())
				return retryInterval + "";
			else
				retryInterval = op.getInt();
		} else if (op.isNamed("SSHFingerprintHashAlgorithm")) {
			if (op.isRead())
				return getFingerprintHashAlgorithm();
			else
				setFingerprintHashAlgorithm(op.getString());
		} else {
			return super.handleConfig(op);
		}
		return "";
	}

	/**
	 * The finally block runs even when the connect throws, so autoReconnect 2 enables reconnecting
	 * after a failed first attempt and finishSession always runs.
	 */
	public void connectTo(String host, int port) {
		synchronized (syncObject) {
			try {
				setIdentity(host);
				setPort(port);
				setConnected(true);
			} finally {
				if (getAutoReconnect() == 2) {
					reconnectEnabled = true;
				}
				finishSession();
			}
		}
	}

	@Override
	public void setConnected(boolean value) {
		synchronized (syncObject) {
			if (value) {
				if (isConnected()) {
					throw new SshException(104,
							"Already connected. If you want to reconnect, close the current connection first.");
				}
				try {
					resetConnection();
					// Set only after resetConnection has finished, which includes authentication,
					// so waitMillis does not reconnect a session that never logged in.
					reconnectEnabled = true;
				} catch (Exception ex) {
					// The transport is marked disconnected before rethrowing; SshExceptions keep
					// their own code, while other failures are wrapped with code 1036.
					super.setConnected(false);
					if (ex instanceof SshException) {
						throw new SshException(ex);
					}
					String msg = "SSH connection failed: " + SshException.messageOf(ex);
					throw new SshException(ex, 1036, msg);
				}
			} else {
				if (isConnected()) {
					// Reconnecting is turned off first so a deliberate disconnect is not undone by
					// waitMillis.
					reconnectEnabled = false;
					identities.clear();
					super.setConnected(false);
				}
			}
		}
	}

	@Override
	protected void resetConnection() {
		authenticated = false;
		clearBuffers();
		serverHostKey = null;
		// Replaces any list built by setCaKey with defaultHostKeys for the new connection.
		setHostKeyAlgorithmList(defaultHostKeys);
		setConnectedFlag(true);
		super.resetFlags(true, true);
		super.resetConnection();
		authenticateUser("ssh-connection");
		finishSession();
	}

	public void disconnect() {
		this.setConnected(false);
	}

	public void restart() {
		this.startKeyExchange();
	}

	public String runCommand(String command) {
		// The caller gets the local channel number as text, which getChannel later uses to find
		// the channel.
		Channel chl = this.openChannelWithArgs(command, (Object[]) null);
		return "" + chl.getNumber();
	}

	public String runCommandWithPort(String host, int port, String originator, int originatorPort) {
		Channel chl = this.openChannel(host, port, originator, originatorPort);
		return "" + chl.getNumber();
	}

	public void openTerminalByName(String name, String type, int cols, int rows, boolean isPixel, String modes) {
		openTerminal(getChannel(name), type, cols, rows, isPixel, modes);
	}

	public void openServiceByName(String name, String service, String serviceParams) {
		startService(getChannel(name), service, serviceParams);
	}

	@Override
	protected void initialize() {
		// Port 22 is the default until setPort changes it.
		setRemotePort(22);
	}

	@Override
	protected String selectAlgorithm(String clientList[], String serverList[]) {
		return chooseAlgorithm(clientList, serverList);
	}

	@Override
	public void sendDhInit(BigInteger e) {
		exchangeE = e;
	}

	public void setExchangeF(BigInteger f1) {
		exchangeF = f1;
	}

	@Override
	public void computeSharedSecret() {
		// For ECDH, f holds the server's public point; (length - 1) / 2 drops one leading byte and
		// halves the rest, for example a 65-byte value gives 32 bytes per half.
		if (SshAlgorithms.isEcdh(kexAlgorithm)) {
			byte[] secret = null;
			KeyMaterial2 km = new KeyMaterial2();
			int len = (exchangeF.toByteArray().length - 1) / 2;
			byte[] x = new byte[len];
			byte[] y = new byte[len];
			ByteArrays.splitHalves(exchangeF.toByteArray(), x, y);
			km.publicKey = x;
			km.privateKey = y;
			km.keyLength = ecKey.keyLength;
			try {
				// Any exception from the agreement is swallowed here, leaving secret null.
				secret = ByteArrays.computeSecret(ecKey.privateKey, km, false);
			} catch (Exception e) {
			}
			sharedSecret = new BigInteger(1, secret);
		} else {
			// Classic Diffie-Hellman: the secret is f raised to the private exponent modulo the
			// group prime.
			sharedSecret = exchangeF.modPow(dhPrivateExponent, dhPrime);
		}
	}

	@Override
	public void setClientVersion(String version) {
		clientVersion = version;
	}

	@Override
	public void setServerVersion(String version) {
		serverVersion = version;
	}

	@Override
	public void setLocalKexInit(byte[] packet) {
		clientKexInit = packet;
	}

	@Override
	public void setRemoteKexInit(byte[] packet) {
		serverKexInit = packet;
	}

	@Override
	protected void processKexInit(PacketBuffer3 kip) {
		super.processKexInit(kip);
		if (SshAlgorithms.isGroupExchange(kexAlgorithm)) {
			sendDhGroupRequest();
		} else if (SshAlgorithms.isEcdh(kexAlgorithm)) {
			sendEcdhInit();
		} else {
			initDhParameters();
			logMessage("Sending Diffie-Hellman key exchange initialization request.");
			PacketBuffer3 kpr = newPacket((byte) 30);
			kpr.writeLengthPrefixed(getClientExchangeValue().toByteArray());
			writePacket(kpr, true);
		}
	}

	protected void sendDhGroupRequest() {
		logMessage("Sending Diffie-Hellman Group key exchange initialization request.");
		// The request carries minimum 1024, preferred and maximum 8192 bits, in that order, for
		// the server to choose a group from.
		PacketBuffer3 kpr = newPacket((byte) 34);
		kpr.writeInt(1024);
		kpr.writeInt(preferredGroupSize);
		kpr.writeInt(8192);
		writePacket(kpr, true);
	}

	protected void sendEcdhInit() {
		logMessage("Sending ECDH key exchange initialization request.");
		try {
			PacketBuffer3 kpr = newPacket((byte) 30);
			// The curve index and exchange-hash digest follow the algorithm name; an unlisted name
			// leaves both unchanged.
			ByteArrays ecdh = (ByteArrays) CryptoUtil.createKeyAgreement("");
			if (kexAlgorithm.equals("ecdh-sha2-nistp256")) {
				ecdh.setCurveId(0);
				hashAlgorithm = CryptoUtil.createDigest("SHA256");
			} else if (kexAlgorithm.equals("ecdh-sha2-nistp384")) {
				ecdh.setCurveId(1);
				hashAlgorithm = CryptoUtil.createDigest("SHA384");
			} else if (kexAlgorithm.equals("ecdh-sha2-nistp521")) {
				ecdh.setCurveId(2);
				hashAlgorithm = CryptoUtil.createDigest("SHA512");
			}
			ecKey = ecdh.generateKeyPair(true);
			// The local public point is X followed by Y, sent as e in the same message type as the
			// fixed-group init.
			exchangeE = new BigInteger(ByteArrays.toUnsignedBytes(false, ecKey.publicX, ecKey.publicY));
			kpr.writeLengthPrefixed(exchangeE.toByteArray());
			writePacket(kpr, true);
		} catch (CryptoException3 ex) {
			// Crypto failures during ECDH setup surface as SshException code 1038.
			throw new SshException(1038, SshException.messageOf(ex));
		}
	}

	/**
	 * Reads the server-chosen prime and generator, picks the digest from the algorithm name,
	 * creates a random private exponent and replies with e.
	 */
	protected void handleDhGroupReply(PacketBuffer3 kip) {
		dhPrime = new BigInteger(1, kip.readLengthPrefixedBytes());
		dhGenerator = new BigInteger(1, kip.readLengthPrefixedBytes());
		int bitLength = dhPrime.bitLength();
		try {
			if (kexAlgorithm.equals(SshAlgorithms.KEX_GROUP_EXCHANGE_SHA256)) {
				hashAlgorithm = CryptoUtil.createDigest("SHA256");
			} else {
				hashAlgorithm = CryptoUtil.createDigest("SHA1");
			}
		} catch (CryptoException3 ex) {
			String msg = "Cannot set diffie-hellman group: " + SshException.messageOf(ex);
			throw new SshException(1034, msg);
		}
		// The exponent size follows the prime; a 2048-bit prime gives 2048 / 8 = 256 random bytes.
		setDhPrivateExponent(new BigInteger(CryptoUtil.randomBytes(bitLength / 8)));
		logMessage("Sending Diffie-Hellman group exchange init message. Server selected safe prime with order of "
				+ bitLength + " bits.");
		PacketBuffer3 kpr = newPacket((byte) 32);
		kpr.writeLengthPrefixed(exchangeE.toByteArray());
		writePacket(kpr, true);
	}

	/**
	 * Handles the server's key exchange reply: parses the host key, decides whether to accept it,
	 * reads f and the signature, verifies the exchange hash and then derives the session keys.
	 */
	protected void handleKexDhReply(PacketBuffer3 kip) {
		logMessage("Verifying server's Diffie-Hellman key exchange response.");
		byte[] hostKeyBlob = kip.readLengthPrefixedBytes();
		setHostKeyBlob(hostKeyBlob);
		byte[] caKey = EMPTY_BYTES;
		boolean result = false;
		String subject = "";
		String issuer = "";
		CertificateInfo hostKey;
		// Three host key forms: a signed key parsed by parseSignedHostKey, an X.509 certificate
		// whose subject and issuer are passed to the prompt, or a plain key blob.
		if (hostKeyAlgorithm.equalsIgnoreCase("")) {
			Hashtable<?, ?> map = parseSignedHostKey(hostKeyBlob);
			hostKey = new CertificateInfo(10, (byte[]) SystemHelper.mapGet(map, "HostKey"), "", "");
			caKey = (byte[]) SystemHelper.mapGet(map, "CAKey");
			result = ByteUtil.equalsValue("true", (String) SystemHelper.mapGet(map, "Result"));
		} else if (isX509Algorithm(hostKeyAlgorithm)) {
			hostKey = new CertificateInfo(hostKeyBlob);
			subject = hostKey.getSubject();
			issuer = hostKey.getIssuer();
		} else {
			hostKey = new CertificateInfo(10, hostKeyBlob, "", "");
		}
		// Only the first exchange on a connection goes through approval; later exchanges must
		// match serverHostKey.
		if (serverHostKey == null) {
			serverHostKey = hostKey;
			// A one-element array so that the checks below and the listener in promptHostKey can
			// all change the same flag.
			boolean[] approved = { acceptAnyHostKey };
			if (trustedHostKey != null) {
				PublicKey k = trustedHostKey.getPublicKey();
				PublicKey h = serverHostKey.getPublicKey();
				if (k != null && h != null) {
					approved[0] = k.equals(h);
				}
			}
			String hostFingerprint = serverHostKey.getFingerprint(getFingerprintHashAlgorithm());
			if (acceptedFingerprints != null && acceptedFingerprints.length() > 0) {
				// Example: "aa:bb,cc:dd" yields two entries, and a match on either approves the
				// key regardless of case.
				String strs[] = ByteUtil.split(acceptedFingerprints, ",", true, false);
				for (int i = 0; strs != null && i < strs.length; i++) {
					String fingerprint = strs[i];
					approved[0] |= hostFingerprint.equalsIgnoreCase(fingerprint);
				}
			}
			// The CA check applies only to a signed key that passed parseSignedHostKey and only
			// when no earlier check approved it.
			if (!approved[0] && result && caKey.length > 0 && !ByteUtil.isNullOrEmpty(acceptedCaKey)) {
				byte[] accCa = parseCertKey(acceptedCaKey, null);
				if (ByteUtil.bytesEqual(caKey, accCa)) {
					approved[0] = true;
				}
			}
			// The listener sees the result so far and may change it; without a listener the
			// computed result stands.
			promptHostKey(hostKeyBlob, hostFingerprint, hostKeyAlgorithm, subject, issuer, "", approved);
			if (!approved[0]) {
				throw new SshException(1030, "Server's host key has been rejected by user.");
			}
		} else {
			logMessage("Verifying that server's host key matches original.");
			PublicKey k = hostKey.getPublicKey();
			PublicKey h = serverHostKey.getPublicKey();
			boolean matches = false;
			if (k != null && h != null) {
				matches = k.equals(h);
			}
			if (!matches) {
				throw new SshException(1030, "Server's host key was different during key renegotiation.");
			}
			logMessage("Verified server's host key matched original.");
		}
		// f, the signature and the exchange hash are handled only after the host key is accepted,
		// so a rejected key never reaches key derivation.
		setExchangeF(new BigInteger(1, kip.readLengthPrefixedBytes()));
		byte[] s = kip.readLengthPrefixedBytes();
		computeExchangeHash();
		String sigAlg = hostKeyAlgorithm;
		// The signed-key branch rebuilds an ssh-rsa key in parseSignedHostKey, so verification
		// uses ssh-rsa when the algorithm name matches that branch.
		if (sigAlg.equals("")) {
			sigAlg = "ssh-rsa";
		}
		if (!verifySignature(serverHostKey, sigAlg, s, getExchangeHash())) {
			throw new SshException(1031, "Cannot verify server host key.");
		} else {
			logMessage("Diffie-Hellman key exchange complete. Calculating key sets.");
			deriveKeys();
			// When the flag is set, local keys are activated later instead of right after
			// derivation.
			if (!sendLocalKeysAfterRemoteKeys) {
				activateLocalKeys();
			}
		}
	}

	@Override
	protected void activateLocalKeys() {
		logMessage("Sending new key packet to server. Setting client keys.");
		// The new-keys packet is written before encryption is switched, so it goes out under the
		// old keys as the peer expects.
		writePacket(newPacket((byte) 21), true);
		initEncryption(clientCipher, clientIv, clientEncKey, clientMac, clientMacKey, clientCompression);
	}

	@Override
	protected void activateRemoteKeys() throws SshException {
		logMessage("Received new key packet from server. Setting server keys.");
		super.initDecryption(serverCipher, serverIv, serverEncKey, serverMac, serverMacKey, serverCompression);
	}

	/**
	 * Walks the configured list in order and returns the first entry that fits the client key
	 * type; with an empty list the first branch matching the key type wins on the first pass.
	 */
	private String selectSigningAlgorithm() {
		// The trailing comma keeps the split producing at least one entry, so the loop runs even
		// when no list is configured.
		String s = ",";
		if (pubKeyAuthSigAlgorithms != null) {
			s = pubKeyAuthSigAlgorithms + s;
		}
		String ps[] = ByteUtil.split(s, ",", true, true);
		for (int i = 0; i < ps.length; i++) {
			String k = ps[i].trim();

			if ((ByteUtil.isNullOrEmpty(pubKeyAuthSigAlgorithms) || ByteUtil.equalsValue(k, "ssh-rsa")) && (getHostKeyType() == 1)) {
				return "ssh-rsa";
			} else if ((ByteUtil.isNullOrEmpty(pubKeyAuthSigAlgorithms) || ByteUtil.equalsValue(k, "")) && (getHostKeyType() == 2)) {
				return "";
			} else if ((ByteUtil.isNullOrEmpty(pubKeyAuthSigAlgorithms)
					|| ByteUtil.equalsValue(k, "ecdsa-sha2-nistp256") || ByteUtil.equalsValue(k, "ecdsa-sha2-nistp384")
					|| ByteUtil.equalsValue(k, "ecdsa-sha2-nistp521"))
					&& (getHostKeyType() == 3)) {
				// the ECDSA algorithm name is taken from the encoded key itself
				byte blob[] = encodeHostKey();
				return new PacketBuffer3(blob).readString();
			} else if ((ByteUtil.isNullOrEmpty(pubKeyAuthSigAlgorithms) || ByteUtil.equalsValue(k, "ssh-ed448")) && (getHostKeyType() == 4)) {
				return "ssh-ed448";
			} else if ((ByteUtil.isNullOrEmpty(pubKeyAuthSigAlgorithms) || ByteUtil.equalsValue(k, "ssh-ed25519")) && (getHostKeyType() == 4)) {
				return "ssh-ed25519";
			} else if (ByteUtil.equalsValue(k, "x509v3-sign-rsa") && (getHostKeyType() == 1) && !getHostKey().isCertificate()) {
				return "x509v3-sign-rsa";
			} else if (ByteUtil.equalsValue(k, "") && (getHostKeyType() == 2) && !getHostKey().isCertificate()) {
				return "";
			}
		}
		if (ByteUtil.isNullOrEmpty(pubKeyAuthSigAlgorithms)) {
			// The message includes the configured list when there is one; both cases use code
			// 1032.
			throw new SshException(1032, "Can not find a valid client signing algorithm.");
		} else {
			String msg = "The client signing algorithm is not available: " + pubKeyAuthSigAlgorithms;
			throw new SshException(1032, msg);
		}
	}

	/**
	 * Logs the user in for the named service: a first request gets the method list, then each pass
	 * tries the first eligible method in a fixed order until the server reports success.
	 */
	protected void authenticateUser(String serviceName) {
		requestService("ssh-userauth");
		logMessage("Authenticating user for service \"" + serviceName + "\".");
		PacketBuffer3 kpr = newPacket((byte) 50);
		kpr.writeStringWithCharset(username, "UTF8");
		kpr.writeStringWithCharset(serviceName, "US-ASCII");
		if (useNone) {
			kpr.writeStringWithCharset("none", "US-ASCII");
		} else {
			kpr.writeString("");
			kpr.writeBoolean(false);
		}
		logMessage("Requesting user's authentication mechanism list from SSH host.");
		PacketBuffer3 kir = sendAndAwaitAny(kpr, new byte[] {});
		String authMethodList = "";
		// Unless the first reply is already a success, it is a failure reply whose leading string
		// is the comma-separated list of allowed methods.
		if (peekMessageType(kir) != 52) {
			authMethodList = kir.readString();
		}
		// Tracks which methods were tried, at indexes 2 to 5; index 0 is set to true up front.
		boolean isUsed[] = new boolean[7];
		isUsed[0] = true;
		// Each method attempt that fails outright throws, so a new pass happens only after a
		// partial success, when the server asks for another method.
		while (peekMessageType(kir) != 52) {
			String messages[] = ByteUtil.split(authMethodList, ",");
			String auth = "Anonymous";
			kpr = newPacket((byte) 50);
			kpr.writeStringWithCharset(username, "UTF8");
			kpr.writeStringWithCharset(serviceName, "US-ASCII");
			// Custom mode passes each server reply to the listener as text and sends back whatever
			// it puts in prompts[0], until a success or failure arrives.
			if (getAuthMode() == 6) {
				logMessage("Attempting custom authentication.");
				do {
					String[] prompts = { bytesToText(kir.toByteArray()) };
					notifyAuthPrompts(prompts);
					kir = new PacketBuffer3();
					kir.writeInt(0);
					kir.putByte(0);
					kir.writeBytes(textToBytes(prompts[0]));
					kir = sendAndAwaitAny(kir, EMPTY_BYTES);
				} while (peekMessageType(kir) != 52
						&& peekMessageType(kir) != 51);
			} else if ((ByteUtil.containsItem(messages, "publickey")) && (getHostKeyType() != 0) && !isUsed[3]) {
				auth = "Public key";
				logMessage("Attempting public key authentication.");
				byte[] key = EMPTY_BYTES;
				String certType = "";
				if (!ByteUtil.isNullOrEmpty(signedSshCert)) {
					String arr[] = new String[1];
					key = parseCertKey(signedSshCert, arr);
					certType = arr[0];
					if (key.length == 0) {
						logMessage("Failed to parse 'SignedSSHCert': \"" + signedSshCert + "\".");
					}
				} else {
					// Without a signed certificate the key type comes from selectSigningAlgorithm
					// and the key blob is chosen to match it.
					certType = selectSigningAlgorithm();
					key = selectHostKeyBlob(certType);
				}
				kpr.writeStringWithCharset("publickey", "US-ASCII");
				kpr.writeBoolean(false);
				kpr.writeString(certType);
				kpr.writeLengthPrefixed(key);
				// The first request carries no signature and only asks whether the key would be
				// accepted; a reply of 60 means the signed request can follow.
				kir = sendAndAwaitAny(kpr, new byte[] {});
				if (peekMessageType(kir) == 60) {
					kpr = newPacket((byte) 50);
					kpr.writeStringWithCharset(username, "UTF8");
					kpr.writeStringWithCharset(serviceName, "US-ASCII");
					kpr.writeStringWithCharset("publickey", "US-ASCII");
					kpr.writeBoolean(true);
					kpr.writeString(certType);
					kpr.writeLengthPrefixed(key);
					PacketBuffer3 packet6x = new PacketBuffer3();
					// Signed data is the session id as a length-prefixed string followed by the
					// request bytes from offset 5 on.
					packet6x.writeLengthPrefixed(getSessionId());
					packet6x.writeBytes(kpr.getBytesFrom(5));
					writeSignature(kpr, packet6x.toByteArray(), certType);
					kir = sendAndAwaitAny(kpr, new byte[] {});
					if (peekMessageType(kir) == 51 && allowRejectedSignature) {
						kir = newPacket((byte) 52);
					}
				}
				if (doNotRepeatAuthMethods) {
					isUsed[3] = true;
				}
			} else if (gssapiEnabled && ByteUtil.containsItem(messages, "gssapi-with-mic") && getAuthMode() == 5
					&& !isUsed[5]) {
				auth = "";
				logMessage("Attempting GSS-API with MIC authentication.");
				kpr.writeStringWithCharset("gssapi-with-mic", "US-ASCII");
				// Each mechanism OID is DER-encoded and sent as a separate length-prefixed string
				// after the count.
				String oids[] = SshAlgorithms.getGssOids(1);
				kpr.writeInt(oids.length);
				for (int i = 0; i < oids.length; i++) {
					DerEncoder ber = new DerEncoder();
					ber.writeOid(oids[i]);
					kpr.writeLengthPrefixed(ber.toBytes());
				}
				kir = sendAndAwaitAny(kpr, new byte[] {});
				if (peekMessageType(kir) == 60) {
					boolean newKrb = true;
					String domain = this.kerberosRealm;
					String spn = getKerberosPrincipal();
					// With no principal configured, the service principal defaults to "host/" plus
					// the host name.
					if (newKrb && (spn == null || spn.length() == 0))
						spn = "host/" + getHostName();
					if (newKrb)
						logMessage("Acquiring client Kerberos credentials with service principal '" + spn + "'.");
					// MIC data: session id, the request message number 50, user, service and
					// method name; getInitialToken hands it to the Kerberos helper.
					final PacketBuffer3 mic = new PacketBuffer3();
					mic.writeLengthPrefixed(getSessionId());
					mic.writeByte((byte) 50);
					mic.writeStringWithCharset(username, "UTF8");
					mic.writeStringWithCharset(serviceName, "US-ASCII");
					mic.writeString("gssapi-with-mic");
					// Holds the latest server reply from the callbacks; it starts as a
					// failure-type packet and becomes kir after the token exchange.
					final PacketBuffer3 ret[] = new PacketBuffer3[1];
					ret[0] = newPacket((byte) 51);
					KerberosTokenSupport ktk = new KerberosTokenSupport() {
						@Override
						public void log(String msg) {
							logMessage(msg);
						}

						@Override
						public void setPrincipal(String clientPrinc) {
							logMessage("Authenticating with username '" + clientPrinc + "'.");
						}

						@Override
						public byte[] getInitialToken() {
							logMessage("Signing GSSAPI MIC packet.");
							return mic.toByteArray();
						}

						@Override
						public void sendMic(byte[] subsequentToken) {
							PacketBuffer3 req2 = newPacket((byte) 66);
							req2.writeLengthPrefixed(subsequentToken);
							ret[0] = sendAndAwaitAny(req2, new byte[] {});
						}

						@Override
						public byte[] handleToken(byte[] inToken) {
							// Returning null ends the token exchange; it also happens when the
							// server answers with anything other than a token message.
							if (inToken == null) {
								return null;
							}
							PacketBuffer3 req = newPacket((byte) 61);
							req.writeLengthPrefixed(inToken);
							ret[0] = sendAndAwaitAny(req, new byte[] {});
							if (peekMessageType(ret[0]) != 61) {
								logMessage("GSSAPI-WITH-MIC authentication failed - invalid server response");
								return null;
							}
							byte[] token = ret[0].readLengthPrefixedBytes();
							logMessage("Calling initSecContext."
									+ (token != null ? " Server Token has " + token.length + " bytes." : ""));
							return token;
						}
					};
					KerberosTokenSupport.getKerberosToken(ktk, getUsername(), null, getPassword(), spn,
							kerberosModuleOptions, domain, kerberosKdc, this.autoSetKerberosProps);
					kir = ret[0];
				}
				if (doNotRepeatAuthMethods) {
					isUsed[5] = true;
				}
			} else if ((ByteUtil.containsItem(messages, "password")) && password != null && password.length() > 0
					&& !isUsed[2]) {
				auth = "Password";
				logMessage("Attempting password authentication.");
				kpr.writeStringWithCharset("password", "US-ASCII");
				kpr.writeBoolean(false);
				kpr.writeStringWithCharset(password, "UTF8");
				kir = sendAndAwaitAny(kpr, new byte[] {});
				// A reply of 60 here is a password change request; the listener supplies the new
				// one, and an empty string is used if it returns null.
				if (peekMessageType(kir) == 60) {
					logMessage("SSHHost has requested that the user change their password.");
					String newPwd[] = { "" };
					promptInput("", "Please enter a new password.", "New password: ", newPwd, true);
					if (newPwd[0] == null)
						newPwd[0] = "";
					logMessage("Requesting new user password.");
					kpr = newPacket((byte) 50);
					kpr.writeStringWithCharset(username, "UTF8");
					kpr.writeStringWithCharset(serviceName, "US-ASCII");
					kpr.writeStringWithCharset("password", "US-ASCII");
					kpr.writeBoolean(true);
					kpr.writeStringWithCharset(password, "UTF8");
					kpr.writeStringWithCharset(newPwd[0], "UTF8");
					kir = sendAndAwaitAny(kpr, new byte[] {});
					// The stored password is replaced only when the server does not answer the
					// change with a failure.
					if (peekMessageType(kir) != 51) {
						password = newPwd[0];
					}
				}
				if (doNotRepeatAuthMethods) {
					isUsed[2] = true;
				}
			} else if ((ByteUtil.containsItem(messages, "keyboard-interactive")) && !isUsed[4]) {
				auth = "Keyboard-Interactive";
				logMessage("Attempting keyboard-interactive authentication.");
				kpr.writeStringWithCharset("keyboard-interactive", "US-ASCII");
				kpr.writeString("");
				kpr.writeString("");
				kir = sendAndAwaitAny(kpr, new byte[] {});

				// Each info request holds name, instruction, a skipped language string and a
				// prompt count; the response repeats the count followed by one answer per prompt.
				while (peekMessageType(kir) == 60) {
					String name = kir.readString();
					String instruction = kir.readString();
					kir.readString();
					int numPromptsToSend = kir.readInt();
					String outResp[] = { "" };
					kpr = newPacket((byte) 61);
					kpr.writeInt(numPromptsToSend);
					// A request with no prompts still calls the listener once so it can show the
					// name and instruction.
					if (numPromptsToSend == 0) {
						promptInput(name, instruction, "", outResp, false);
					} else {
						for (int i = 0; i < numPromptsToSend; i++) {
							String prompt = kir.readString();
							boolean echoPrompt = kir.readBoolean();
							String test = prompt.toLowerCase().trim();
							// A prompt matching passwordPrompt is pre-filled with the password
							// before the listener sees it; the listener may still replace the
							// answer.
							if (WildcardMatcher4.matches(test, passwordPrompt.toLowerCase())) {
								outResp[0] = password;
							}
							promptInput(name, instruction, prompt, outResp, echoPrompt);
							if (outResp[0] == null)
								outResp[0] = "";
							kpr.writeString(outResp[0]);
							// Cleared after each prompt so one answer does not carry over into the
							// next.
							outResp[0] = "";
						}
					}
					kir = sendAndAwaitAny(kpr, new byte[] {});
				}
				if (doNotRepeatAuthMethods) {
					isUsed[4] = true;
				}
			} else {
				// No remaining method fits the settings, so the loop ends with code 1032 and the
				// server's method list.
				String msg = "Cannot authenticate with provided credentials. The following authentication methods are available for this user: "
						+ authMethodList + ".";
				throw new SshException(1032, msg);
			}
			if (peekMessageType(kir) == 51) {
				authMethodList = kir.readString();
				// This is the partial-success flag: false means the method was rejected and
				// authentication stops; true means another method is needed and the loop
				// continues.
				boolean ok = kir.readBoolean();
				if (!ok) {
					String msg = auth
							+ " authentication failed. The following authentication methods are available for this user: "
							+ authMethodList + ".";
					throw new SshException(1032, msg);
				}
			}
			logMessage(auth + " authentication succeeded.");
		}
		if (serverCompression.equals(""))
			resetCompression();
		logMessage("Successfully authenticated user for service \"" + serviceName + "\".");
		authenticated = true;
	}

	/**
	 * Sends a channel request with want-reply set and throws code 1033 when the server answers
	 * with 100.
	 */
	protected void openTerminal(Channel channel, String terminalType, int terminalColumns, int terminalRows,
			boolean isPixelDimensions, String encodedModes) {
		int num = channel.getNumber();
		logMessage("Attempting to open " + terminalType + " terminal for channel [" + num + "].");
		PacketBuffer3 kpr = newPacket((byte) 98);
		kpr.writeInt(channel.getRemoteNumber());
		kpr.writeString("");
		kpr.writeBoolean(true);
		kpr.writeString(terminalType);
		// Only one pair of dimensions is filled; for example 80 columns and 24 rows in characters
		// give 80, 24, 0, 0, while the same values in pixels give 0, 0, 80, 24.
		kpr.writeInt(isPixelDimensions ? 0 : terminalColumns);
		kpr.writeInt(isPixelDimensions ? 0 : terminalRows);
		kpr.writeInt(isPixelDimensions ? terminalColumns : 0);
		kpr.writeInt(isPixelDimensions ? terminalRows : 0);
		kpr.writeString(encodedModes);
		PacketBuffer3 ns = sendAndAwaitAny(kpr, new byte[] {});
		if (peekMessageType(ns) == 100) {
			String msg = "Could not open " + terminalType + " terminal for channel [" + num + "].";
			throw new SshException(1033, msg);
		}
		logMessage("Successfully opened " + terminalType + " terminal for channel [" + num + "].");
	}

	protected void updateTerminalSize(Channel channel, int terminalColumns, int terminalRows,
			boolean isPixelDimensions) {
		int num = channel.getNumber();
		logMessage("Attempting to update terminal size for channel [" + num + "].");
		PacketBuffer3 kpr = newPacket((byte) 98);
		kpr.writeInt(channel.getRemoteNumber());
		kpr.writeString("window-change");
		kpr.writeBoolean(false);
		kpr.writeInt(isPixelDimensions ? 0 : terminalColumns);
		kpr.writeInt(isPixelDimensions ? 0 : terminalRows);
		kpr.writeInt(isPixelDimensions ? terminalColumns : 0);
		kpr.writeInt(isPixelDimensions ? terminalRows : 0);
		// window-change asks for no reply, so the packet is sent without waiting.
		sendPacket(kpr);
		logMessage("Successfully update terminal size for channel [" + num + "].");
	}

	protected void startService(Channel channel, String service, String serviceParams) throws SshException {
		String command = "";
		// Only for a subsystem do the parameters lead the logged command; for example service
		// "subsystem" with parameters "sftp" is logged as "sftp subsystem".
		if (service.equalsIgnoreCase("subsystem") && serviceParams != null && serviceParams.length() > 0) {
			command += serviceParams + " ";
		}
		command += service;
		int num = channel.getNumber();
		logMessage("Attempting to start service \"" + command + "\" on channel [" + num + "].");
		PacketBuffer3 kpr = newPacket((byte) 98);
		kpr.writeInt(channel.getRemoteNumber());
		kpr.writeString(service);
		kpr.writeBoolean(true);
		// The parameters are added to the packet, in the session charset, only when non-empty.
		if (serviceParams != null && serviceParams.length() > 0) {
			kpr.writeStringWithCharset(serviceParams, getCharset());
		}
		PacketBuffer3 ns = sendAndAwaitAny(kpr, new byte[] {});
		if (peekMessageType(ns) == 100) {
			String msg = "Channel request failed: could not start \"" + command + "\".";
			throw new SshException(1033, msg);
		}
		logMessage("Successfully started service \"" + command + "\" on channel [" + num + "].");
	}

	@Override
	protected boolean handlePacket(PacketBuffer3 packet) {
		// Until kexState reaches 4, every packet goes to the key exchange state machine.
		if (kexState != 4) {
			return handleKexMessage(packet);
		}
		int msgid = peekMessageType(packet);
		switch (msgid) {
		case 53:
			logMessage("Userauth banner: " + packet.readStringWithCharset("UTF8"));
			return true;
		case 64:
			// Reads two codes and a UTF-8 text and reports them as notice 1032, for example "(3.1)
			// text".
			int code = packet.readInt();
			int code2 = packet.readInt();
			String message = packet.readStringWithCharset("UTF8");
			onNotice(1032, "(" + code + "." + code2 + ") " + message);
			return true;
		}
		return super.handlePacket(packet);
	}

	/**
	 * Accepts only records of exactly three space-separated fields such as "type data comment":
	 * the first field goes to z[0] and the decoded second field is returned, while anything else
	 * or a decoding error gives an empty array.
	 */
	protected byte[] parseCertKey(String record, String z[]) {
		try {
			if (ByteUtil.isNullOrEmpty(record)) {
				return EMPTY_BYTES;
			}
			String data[] = ByteUtil.split(record, " ", true, false);
			if (data.length != 3) {
				return EMPTY_BYTES;
			}
			if (z != null && z.length > 0) {
				z[0] = data[0];
			}
			return ByteUtil.decodeBase64(data[1]);
		} catch (Exception ex) {
			return EMPTY_BYTES;
		}
	}

	private String formatTime(long time) {
		DateHelper2 date = new DateHelper2("");
		// The time is narrowed to int seconds before being added to the base date.
		String timeStr = date.addSeconds((int) time).format8("yyyy-MM-dd HH:mm:ss");
		return timeStr;
	}

	/**
	 * Returns a table with HostKey, CAKey and Result; the defaults set first mean a parse failure
	 * returns the original blob, an empty CA key and Result "False".
	 */
	protected Hashtable parseSignedHostKey(byte[] keyblob) {
		Hashtable tbk = new Hashtable();
		SystemHelper.mapPut(tbk, "HostKey", keyblob);
		SystemHelper.mapPut(tbk, "CAKey", EMPTY_BYTES);
		SystemHelper.mapPut(tbk, "Result", "True");

		try {
			PacketBuffer3 packet = new PacketBuffer3(keyblob);
			packet.readString();
			packet.readLengthPrefixedBytes();
			// The certificate fields are read in fixed order; only the two key parts, the validity
			// window and the signing key are kept, the rest are skipped.
			byte[] rsaKey = packet.readLengthPrefixedBytes();
			byte[] modulus = packet.readLengthPrefixedBytes();
			packet.readBytes(8);
			packet.readInt();
			packet.readString();
			packet.readLengthPrefixedBytes();
			long validAfter = packet.readLong();
			long validBefoer = packet.readLong();
			packet.readLengthPrefixedBytes();
			packet.readLengthPrefixedBytes();
			packet.readLengthPrefixedBytes();
			byte[] signingKey = packet.readLengthPrefixedBytes();
			PacketBuffer3 packet2 = new PacketBuffer3(signingKey);
			packet2.readString();
			byte[] exponent = packet2.readLengthPrefixedBytes();
			byte[] modulus2 = packet2.readLengthPrefixedBytes();

			long currenttime = ByteUtil.currentTime();
			// The validity window is inclusive at both ends; outside it the key is kept but Result
			// becomes "False".
			if (currenttime >= validAfter && currenttime <= validBefoer) {
				// The signature covers every byte read so far, so the position is taken before
				// rewinding to re-read those bytes as the signed data.
				int sigLen = packet.getPosition();
				packet.rewind();
				byte sigBlob[] = packet.readBytes(sigLen);
				byte sigContent[] = packet.readLengthPrefixedBytes();
				PacketBuffer3 sigPacket = new PacketBuffer3(sigContent);
				sigPacket.readString();
				byte[] s = sigPacket.readLengthPrefixedBytes();

				KeyParams params = new KeyParams();
				params.exponent = exponent;
				params.modulus = modulus2;

				// Checked with SHA1 against the exponent and modulus taken from the signing key.
				if (!CryptoUtil.verify(params, s, sigBlob, "SHA1")) {
					logMessage("Failed to verify signed host key.");
					SystemHelper.mapPut(tbk, "Result", "False");
				}
			} else {
				logMessage("The server host key is expired.(valid after: " + formatTime(validAfter) + "  valid before: "
						+ formatTime(validBefoer) + ").");
				SystemHelper.mapPut(tbk, "Result", "False");
			}
			// The host key is rebuilt as a plain ssh-rsa blob so later comparison and signature
			// checks treat it like an ordinary key.
			PacketBuffer3 packet3 = new PacketBuffer3();
			packet3.writeString("ssh-rsa");
			packet3.writeLengthPrefixed(rsaKey);
			packet3.writeLengthPrefixed(modulus);
			SystemHelper.mapPut(tbk, "HostKey", packet3.toByteArray());
			SystemHelper.mapPut(tbk, "CAKey", signingKey);
		} catch (Exception ex) {
			logMessage("Failed to parse signed host key: " + SshException.messageOf(ex));
			SystemHelper.mapPut(tbk, "Result", "False");
		}
		return tbk;
	}

	/**
	 * Enforces message order: for group exchange, 31 is accepted only in state 1 and moves to 2,
	 * and 33 only in state 2 and moves to 3; otherwise 31 is accepted only in state 1 and moves
	 * straight to 3.
	 */
	private boolean handleKexMessage(PacketBuffer3 packet) {
		if (SshAlgorithms.isGroupExchange(kexAlgorithm)) {
			switch (peekMessageType(packet)) {
			case 31:
				if (kexState != 1) {
					throw new SshException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_GROUP from server.");
				}
				handleDhGroupReply(packet);
				kexState = 2;
				return true;
			case 33:
				if (kexState != 2) {
					throw new SshException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REPLY from server.");
				}
				handleKexDhReply(packet);
				kexState = 3;
				return true;
			}
		} else {
			switch (peekMessageType(packet)) {
			case 31:
				if (kexState != 1) {
					throw new SshException(13003, "Received unexpected message SSH_MSG_KEXDH_REPLY from server.");
				}
				handleKexDhReply(packet);
				kexState = 3;
				return true;
			}
		}
		return super.handlePacket(packet);
	}

	/**
	 * Hook called by connectOnce before each attempt; setting approved[0] to true cancels the
	 * attempt.
	 */
	protected void onHandshakeStep(String caKey, int pubkyeyFingerprint, int reconnectAttempts, int maxAttempts,
			int maxCount, int retryInterval, int certVI, int warningLevel, boolean[] approved) {
	}

	@Override
	public void onError2(int errorCode, String errorText) {
		super.onError2(errorCode, errorText);
		if (clientApi != null) {
			clientApi.onError(errorCode, errorText);
		}
	}

	@Override
	public void onMessage(String severity, int code, String fileTime, String message) {
		if (clientApi != null) {
			clientApi.onMessage(severity, code, fileTime);
		}
	}

	@Override
	public void onDisconnect(int reasonCode, String description) {
		super.onDisconnect(reasonCode, description);
		if (clientApi != null) {
			clientApi.onDisconnect(reasonCode, description);
		}
		// Authentication is cleared and every channel is removed from the table, so a reconnect
		// starts without stale channels.
		this.authenticated = false;
		Hashtable<?, ?> table = getChannels();
		RESULT_HOLDER keys = SystemHelper.mapKeys(table);
		while (keys.isReady()) {
			table.remove((String) keys.getResult());
		}
	}

	@Override
	public void onNotice(int code, String description) {
		if (clientApi != null) {
			clientApi.onNotice(code, description);
		}
	}

	@Override
	protected void onChannelOpened(Channel channel) {
		if (clientApi != null) {
			clientApi.onOpen("" + channel.getNumber());
		}
	}

	@Override
	protected void onChannelClosed(Channel channel) {
		if (clientApi != null) {
			clientApi.onClose("" + channel.getNumber());
		}
	}

	@Override
	protected void onChannelEof(Channel channel) {
		if (clientApi != null) {
			clientApi.onEof("" + channel.getNumber());
		}
	}

	@Override
	protected void onChannelData(Channel channel, PacketBuffer3 packet) {
		if (clientApi != null) {
			clientApi.onData(channel.getId(), packet.readLengthPrefixedBytes());
		}
	}

	@Override
	protected void onChannelRequest(Channel channel, String requestType, PacketBuffer3 requestData, boolean[] permitted) {
		if (clientApi != null) {
			clientApi.onRequest(channel.getId(), requestType, requestData.toByteArray(), permitted);
		}
	}

	@Override
	protected void onChannelRequestReply(Channel channel, String requestType, PacketBuffer3 replyData) {
		if (clientApi != null) {
			clientApi.onRequestReply(channel.getId(), requestType, replyData.toByteArray());
		}
	}

	protected void notifyAuthPrompts(String[] prompts) {
		if (sessionListener != null) {
			sessionListener.onNames(prompts);
		}
	}

	protected void promptHostKey(byte[] hostKey, String serverFingerprint, String key_algorithm, String subject,
			String issuer, String save, boolean[] accept) {
		if (sessionListener != null) {
			sessionListener.onBlob(hostKey, serverFingerprint, key_algorithm, subject, issuer, save, accept);
		}
	}

	/**
	 * Log lines go only to the ResultListener2; without one they are dropped.
	 */
	@Override
	protected void logMessage(String message) {
		if (sessionListener != null) {
			sessionListener.onMessage(message);
		}
	}

	/**
	 * Without a listener outResp keeps whatever it held, such as a pre-filled password.
	 */
	protected void promptInput(String title, String instruction, String slot, String[] outResp, boolean echo) {
		if (sessionListener != null) {
			sessionListener.onRow(title, instruction, slot, outResp, echo);
		}
	}

	@Override
	protected void onChannelOpenRequest(String requestType, String servicerDetail, byte[] requestBytes,
			boolean[] b1) {
		if (clientApi != null) {
			clientApi.onOpenRequest(requestType, servicerDetail, requestBytes, b1);
		}
	}

}
