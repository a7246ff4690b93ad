/*
 * Implements the SSH binary packet layer and connection bookkeeping on top of SslFirewallClient.
 * initializeSession exchanges version lines, then renegotiateKeys sends KEXINIT and pumps doEvents
 * until kexState reaches 4, with subclasses supplying the Diffie-Hellman steps through the
 * abstract hooks. Outgoing packets are built with createPacket and go through sendPacketNow, which
 * compresses, pads, MACs and encrypts them. fireDataIn reassembles incoming bytes through a small
 * state machine, decrypts, verifies and inflates them, and dispatches each payload to
 * handlePacket; payloads it declines wait in pendingPackets for waitForPacketType,
 * takePendingPacket or processPendingPackets. Shared state is guarded by the inherited lock, and
 * every blocking wait is a loop that calls doEvents until a flag or state changes.
 */
package LanneTro;

import java.math.BigInteger;
import java.net.Socket;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract base that leaves algorithm choice (chooseAlgorithm), key activation (onNewKeys,
 * onKeysApplied) and all channel-level reactions to subclasses; the methods here work on fields
 * those subclasses also read and fill, such as dhRemotePublic, dhSecondValue, clientKexPayload and
 * kexState.
 */
abstract class SshTransport extends SslFirewallClient
{
    /**
     * Written in front of the deflated output of the first compressed outgoing payload only,
     * tracked by outCompressionStarted; the inbound side checks the corresponding two header bytes
     * of the first compressed incoming payload before inflating.
     */
    private static final byte[] ZLIB_HEADER = {0x78, (byte)0x9C};

    /**
     * Accepts protocol versions 1.99 and 2.0 followed by any software part; used both to validate
     * a configured local version and each remote line that starts with SSH-.
     */
    private static RegexMatcher2 VERSION_PATTERN =
        new RegexMatcher2("SSH-(1.99|2.0)-(.*)", 4);

    /**
     * FIFO of decrypted payloads that handlePacket returned false for; fireDataIn appends, and
     * takePendingPacket and processPendingPackets consume from index 0, all under lock.
     */
    private Vector pendingPackets = new Vector();
    /**
     * When false, exchangeVersions reports an unrecognised remote version line through reportError
     * and keeps reading lines instead of throwing.
     */
    protected boolean failOnBadVersion = true;

    // Local SSH version.
    protected String sshVersion = null;
    /**
     * Set by handleKexInit; initDhGroup picks the fixed prime from it, and computeExchangeHash
     * uses it to decide whether the group-exchange fields are hashed.
     */
    protected String kexAlgorithm = "";
    protected String hostKeyAlgorithm = "";
    /**
     * Open channels keyed by the decimal string of their local channel id; handleChannelOpen adds
     * entries and a received channel close removes them.
     */
    protected Hashtable channels = new Hashtable();
    /**
     * Starting point of the free-id search in handleChannelOpen; afterwards it holds the id just
     * assigned, which the channel-open case of handlePacket reads back to configure the new
     * channel.
     */
    protected int nextChannelId = 0;
    /**
     * Key-exchange progress: sendKexInit sets 0, a handled remote KEXINIT sets 1, NEWKEYS is
     * accepted only at 3, and 4 marks completed keys; isKexComplete, sendPacketNow and the rekey
     * byte counting all test for 4.
     */
    protected int kexState = 0;
    /**
     * When true, the NEWKEYS handler calls onKeysApplied immediately after onNewKeys.
     */
    protected boolean sendLocalKeysAfterRemoteKeys = false;
    /**
     * Set by handleKexInit when the remote end announced a guessed first kex packet and its first
     * listed kex or host key algorithm differs from the negotiated one.
     */
    protected boolean guessWrong = false;

    // Size of the largest window allowed.
    private int maxWindowSize = 1024 * 1024;
    /**
     * maxWindowSize above is the refill target of sendWindowAdjust and, with a floor of 1 MiB, the
     * cap on incoming packet length in fireDataIn; maxPacketSize is only stored and reported
     * through the MaxPacketSize option.
     */
    private int maxPacketSize = 32 * 1024;

    // Maximum amount of data that can be sent before key renegotiation must
    // be performed.
    private long rekeyThreshold = 1024 * 1024 * 1024;

    // Number of bytes transferred since keys were negotiated last.
    private long bytesSinceRekey = 0;

    /**
     * logPackets enables logPacket output, logPacketBytes adds hex rows to it, and logDebug
     * enables debugLog traces of the receive state machine.
     */
    private boolean logPackets = false;
    private boolean logPacketBytes = true;
    private boolean logDebug = false;

    /**
     * When true, a winadj channel request sets rekeyThreshold to 0, which turns off
     * threshold-based rekeying; openSshCompatible is only stored and reported through its option.
     */
    private boolean puttyCompatible = true;
    private boolean openSshCompatible = true;

    /* Supported algorithms. */
    private String[] kexAlgorithms = SshAlgorithms.KEX_ALGORITHMS;
    /**
     * Local preference lists offered in KEXINIT; order matters because findCommonAlgorithm returns
     * the first local entry the remote end also lists. The setters and initializeSession pass them
     * through the SshAlgorithms filters.
     */
    private String[] hostKeyAlgorithms = SshAlgorithms.PUBLIC_KEY_ALGORITHMS;
    private String[] cipherAlgorithms = SshAlgorithms.CIPHER_ALGORITHMS;
    private String[] macAlgorithms = SshAlgorithms.MAC_ALGORITHMS;
    private String[] compressionAlgorithms = SshAlgorithms.COMPRESSION_ALGORITHMS;
    /**
     * Local key used by signExchange and buildHostKeyBlob; setCertificate only accepts one that
     * carries a private key.
     */
    private CertificateInfo3 certificate = null;

    /* KEX parameters. */
    protected BigInteger dhPrime = null;
    /**
     * Prime and generator for the fixed groups come from initDhGroup; computeDhExchange needs both
     * set before it runs.
     */
    protected BigInteger dhGenerator = null;

    // X is the private key.
    protected BigInteger dhPrivateKey = null;

    /**
     * Hashed last in computeExchangeHash, and its bytes are the secret input of every deriveKey
     * call.
     */
    protected BigInteger dhPublicKey = null;

    /**
     * Hashed before dhSecondValue and dhPublicKey in computeExchangeHash; getDhRemotePublic
     * exposes it.
     */
    protected BigInteger dhRemotePublic = null;

    /**
     * Hashed between dhRemotePublic and dhPublicKey in the exchange hash.
     */
    protected BigInteger dhSecondValue = null;

    protected BigInteger dhSharedSecret = null;

    /* GEX parameters. */
    protected int gexPreferred = 0;
    /**
     * Minimum, preferred and maximum group sizes for group exchange; computeExchangeHash always
     * writes gexPreferred but writes gexMin and gexMax only when gexFixed is false.
     */
    protected int gexMin = 1024;
    protected int gexMax = 8192;
    protected boolean gexFixed = false;

    /* Hashing data. */
    protected HashAlgorithm kexHash = null;
    /**
     * Hash of the latest key exchange, computed lazily by getExchangeHash and reused by every
     * deriveKey call.
     */
    protected byte[] exchangeHash = null;
    /**
     * First exchange hash of the session; computeExchangeHash sets it only while null, so rekeys
     * keep it until initializeSession clears it.
     */
    protected byte[] sessionId = null;
    /**
     * Version texts pass through validateSignatureAlgorithms before hashing, so banner lines in
     * front of SSH- are dropped.
     */
    protected String clientVersion = "";
    protected String serverVersion = "";
    /**
     * KEXINIT payloads from the message type byte on; hashed as blobs in computeExchangeHash.
     */
    protected byte[] clientKexPayload = null;
    protected byte[] serverKexPayload = null;
    /**
     * Host key blob stored through onDhPublicKey and hashed after both KEXINIT payloads.
     */
    protected byte[] serverHostKey = null;

    /* Flags. */
    private boolean sendingPacket = false;
    /**
     * sendingPacket lets one sendPacketNow run at a time; waitingForPacket is true while
     * waitForPacketType loops; closeConnection waits for both to clear before closing.
     */
    private boolean waitingForPacket = false;
    /**
     * Set by the first closeConnection caller so that nested calls skip the wait.
     */
    protected boolean closing = false;

    /* Client cipher data. */
    protected String clientCipher = null;
    /**
     * Client-side IV, encryption key and MAC key, produced by deriveKeys with letters A, C and E.
     */
    protected byte[] clientEncKey = null;
    protected byte[] clientIv = null;
    protected String clientMac = null;
    protected byte[] clientMacKey = null;
    /**
     * Counter blocks for CTR ciphers or the nonce for GCM, copied from the IV by createCipher and
     * advanced in place; null means the cipher object keeps its own chaining state.
     */
    protected byte[] inNonce = null;
    protected byte[] outNonce = null;
    /**
     * Negotiated compression names; the cipher initialisers enable zlib only when the name passed
     * to them is exactly zlib.
     */
    public String clientCompression = null;

    /* Server cipher data. */
    protected String serverCipher = null;
    /**
     * Server-side IV, encryption key and MAC key, produced by deriveKeys with letters B, D and F.
     */
    protected byte[] serverEncKey = null;
    protected byte[] serverIv = null;
    protected String serverMac = null;
    protected byte[] serverMacKey = null;
    protected CryptoParams2 keyInfo = null;
    public String serverCompression = null;
    /**
     * True from a threshold-triggered KEXINIT until the remote KEXINIT arrives; meanwhile
     * non-async sends wait and channel messages are queued rather than handled.
     */
    protected boolean renegotiating = false;
    /**
     * Millisecond time after which doEvents sends the next keepalive; handlePacket pushes it
     * forward for every received packet.
     */
    protected long keepAliveDeadline = 0;
    /**
     * Keepalives sent since the last received packet; handlePacket resets it to 0.
     */
    protected int keepAliveCount = 0;

    /* Incoming/outgoing packet data. */
    private BlockTransform outCipher = null;
    /**
     * outBlockSize and inBlockSize are 8 during the unencrypted phase set by initializeSession and
     * otherwise the cipher's block size; padding and the first read in fireDataIn are sized by
     * them.
     */
    private int outBlockSize = 0;
    private BlockTransform inCipher = null;
    private int inBlockSize = 0;
    /**
     * Holds one packet from its length field to the end of its body or tag, decrypted in place;
     * replaced by a larger array when a packet does not fit.
     */
    private byte[] inBuffer = new byte[64 * 1024];
    /**
     * fireDataIn state: 0 clears counters, 1 reads the first block or GCM length field, 2 reads
     * the rest of the body, 3 waits for MAC bytes.
     */
    private int processState = 0;
    /**
     * Length of the current packet as stored in inBuffer, including the 4-byte length field and a
     * GCM tag but not a separate MAC.
     */
    private int inPacketLength = 0;
    /**
     * Bytes of the current packet copied into inBuffer so far.
     */
    private int inRead = 0;
    /**
     * Prefix of inBuffer already decrypted; never exceeds inRead, and the gap is ciphertext
     * waiting for a full block.
     */
    private int inDecrypted = 0;
    private AbstractBufferedMessage outMac = null;
    private AbstractBufferedMessage inMac = null;
    /**
     * MAC lengths in bytes; 0 when the MAC is none, which includes the AEAD ciphers.
     */
    private int outMacLength = 0;
    private int inMacLength = 0;
    /**
     * Collects the received MAC, which follows the body on the wire and is kept out of inBuffer;
     * inMacIndex counts bytes gathered.
     */
    private byte[] inMacBuffer = EMPTY_BYTES;
    private int inMacIndex = 0;
    /**
     * Per-direction packet counters fed into the MAC; reset only by initializeSession, so they
     * keep counting across rekeys.
     */
    private int outSequence = 0;
    private int inSequence = 0;
    /**
     * Compression state per direction; a null deflater or inflater means no compression, and the
     * Started flags make the two-byte header appear only once per direction.
     */
    private Deflater outDeflater = null;
    private byte[] outDeflateBuffer = EMPTY_BYTES;
    private boolean outCompressionStarted = false;
    private DeflateDecoder inInflater = null;
    private byte[] inInflateBuffer = EMPTY_BYTES;
    private boolean inCompressionStarted = false;
    /**
     * When true, verifySignature treats the whole signature as the raw signature blob instead of
     * parsing a type name and blob.
     */
    private boolean expectRawSignature = false;
    /**
     * Passed to CipherAlgorithms.macLength when deriveKeys sizes the MAC keys.
     */
    private boolean bugCompatibleHmac = false;

    /*
     * Whether to send SSH_MSG_CHANNEL_EOF before sending
     * SSH_MSG_CHANNEL_CLOSE.
     */
    private boolean sendEofBeforeClose = true;

    /*
     * Whether errors related to invalid packets we receive from the remote
     * host should be ignored or not.
     */
    private boolean ignoreInvalidPackets = false;

    /* Keep alive interval. */
    private int keepAliveInterval = 0;

    /* Number of keep-alive attempts to perform. */
    private int keepAliveCountMax = 5;

    /* Whether we are currently sending a keep alive request. */
    private boolean keepAliveSending = false;

    /* Maximum number of channels that can be opened. */
    private int maxChannelCount = 1024;

    /* The default channel idle time. */
    private int defaultChannelIdleTimeout = 0;

    /**
     * Matches the whole string against VERSION_PATTERN; exchangeVersions and setSshVersion both
     * rely on it.
     */
    public static boolean isValidVersionString(String s)
    {
        return VERSION_PATTERN.matches(s);
    }

    /**
     * Delegates with a null socket to the three-argument constructor.
     */
    public SshTransport(Object key, Object exchanger)
    {
        this(key, null, exchanger);
    }

    /**
     * Field initialisers run first, then resetFields reapplies the same defaults plus socket
     * settings; initialize is a hook called last, before any subclass constructor body has run.
     */
    public SshTransport(Object key, Socket client, Object exchanger)
    {
        super(key, client, exchanger);
        resetFields();
        initialize();
    }

    /**
     * Restores every option and session value to its default and reapplies socket settings: line
     * mode off, a 64 KiB input buffer, reading off, no-delay and a timeout of 60. Shared by the
     * constructor and reset so both start from the same state.
     */
    private void resetFields()
    {
        pendingPackets = new Vector();
        failOnBadVersion = true;
        sshVersion = null;
        kexAlgorithm = "";
        hostKeyAlgorithm = "";
        channels = new Hashtable();
        nextChannelId = 0;
        maxWindowSize = 1024 * 1024;
        maxPacketSize = 32 * 1024;
        kexState = 0;
        sendLocalKeysAfterRemoteKeys = false;
        guessWrong = false;
        rekeyThreshold = 1024 * 1024 * 1024;
        bytesSinceRekey = 0;
        logPackets = false;
        logPacketBytes = true;
        logDebug = false;
        puttyCompatible = true;
        openSshCompatible = true;
        kexAlgorithms = SshAlgorithms.KEX_ALGORITHMS;
        hostKeyAlgorithms = SshAlgorithms.PUBLIC_KEY_ALGORITHMS;
        cipherAlgorithms = SshAlgorithms.CIPHER_ALGORITHMS;
        macAlgorithms = SshAlgorithms.MAC_ALGORITHMS;
        compressionAlgorithms = SshAlgorithms.COMPRESSION_ALGORITHMS;
        certificate = null;
        dhPrime = null;
        dhGenerator = null;
        dhPrivateKey = null;
        dhPublicKey = null;
        dhRemotePublic = null;
        dhSecondValue = null;
        dhSharedSecret = null;
        gexPreferred = 0;
        gexMin = 1024;
        gexMax = 8192;
        gexFixed = false;
        kexHash = null;
        exchangeHash = null;
        sessionId = null;
        clientVersion = "";
        serverVersion = "";
        clientKexPayload = null;
        serverKexPayload = null;
        serverHostKey = null;
        sendingPacket = false;
        waitingForPacket = false;
        closing = false;
        clientCipher = null;
        clientEncKey = null;
        clientIv = null;
        clientMac = null;
        clientMacKey = null;
        inNonce = null;
        outNonce = null;
        clientCompression = null;
        serverCipher = null;
        serverEncKey = null;
        serverIv = null;
        serverMac = null;
        serverMacKey = null;
        serverCompression = null;
        outCipher = null;
        outBlockSize = 0;
        inCipher = null;
        inBlockSize = 0;
        inBuffer = new byte[64 * 1024];
        processState = 0;
        inPacketLength = 0;
        inRead = 0;
        inDecrypted = 0;
        outMac = null;
        inMac = null;
        outMacLength = 0;
        inMacLength = 0;
        inMacBuffer = EMPTY_BYTES;
        inMacIndex = 0;
        outSequence = 0;
        inSequence = 0;
        outDeflater = null;
        outDeflateBuffer = EMPTY_BYTES;
        inInflater = null;
        inInflateBuffer = EMPTY_BYTES;
        outCompressionStarted = false;
        inCompressionStarted = false;
        expectRawSignature = false;
        bugCompatibleHmac = false;
        renegotiating = false;
        sendEofBeforeClose = true;
        ignoreInvalidPackets = false;
        setSingleLineMode(false);
        setInBufferSize(65536);
        // Reading stays off through the version exchange, which reads lines itself;
        // renegotiateKeys switches it on.
        setReadEnabled(false);
        setTcpNoDelay(true);
        setTimeout(60);
        keepAliveDeadline = 0;
        keepAliveInterval = 0;
        keepAliveCountMax = 5;
        keepAliveCount = 0;
        keepAliveSending = false;
        maxChannelCount = 1024;
        defaultChannelIdleTimeout = 0;
    }

    /**
     * Returns the keep-alive interval in seconds; doEvents sends keepalives only when it is above
     * 0, and buildUserAgentHeader multiplies it by 1000 for the deadline.
     */
    public int getNoCredentials()
    {
        return keepAliveInterval;
    }

    /**
     * Returns keepAliveCountMax; buildUserAgentHeader gives up on the connection once more
     * keepalives than this go unanswered, and 0 or less disables that limit.
     */
    public int sendNtlmConnect()
    {
        return keepAliveCountMax;
    }

    /**
     * Returns the base client's remote host; sendSocks4Request below returns its remote port.
     */
    public String sendHttpConnectWithHost()
    {
        return getRemoteHost();
    }

    public int sendSocks4Request()
    {
        return getRemotePort();
    }

    /**
     * These five return the algorithm lists joined with commas, the form the SSH*Algorithms
     * options report on query.
     */
    public String sendSocks4aRequest()
    {
        return Util.joinWith(",", compressionAlgorithms);
    }

    public String sendSocks5Greeting()
    {
        return Util.joinWith(",", cipherAlgorithms);
    }

    public String sendSocks5Auth()
    {
        return Util.joinWith(",", kexAlgorithms);
    }

    public String sendSocksConnect()
    {
        return Util.joinWith(",", macAlgorithms);
    }

    public String sendSocks5ConnectAddress()
    {
        return Util.joinWith(",", hostKeyAlgorithms);
    }

    /**
     * Returns the host key array itself, so changes by the caller alter what the next KEXINIT
     * offers.
     */
    public String[] sendSocks5DomainRequest()
    {
        return hostKeyAlgorithms;
    }

    public CertificateInfo3 applySocketOptions()
    {
        return certificate;
    }

    public String finishFirewallConnect()
    {
        return sshVersion;
    }

    public Hashtable doConnectFinish()
    {
        return channels;
    }

    /**
     * Returns maxChannelCount, the modulus handleChannelOpen uses when searching for a free id.
     */
    public int setFireFromMaster()
    {
        return maxChannelCount;
    }

    public int getDefaultChannelIdleTimeout()
    {
        return defaultChannelIdleTimeout;
    }

    /**
     * Stores the argument as the remote host of the base client; setReadBufferSize likewise stores
     * its argument as the remote port.
     */
    public void setServerIdentity(String version)
    {
        setRemoteHost(version);
    }

    public void setReadBufferSize(int size)
    {
        setRemotePort(size);
    }

    /**
     * Each string setter splits on commas through Util.tokenize and passes the array to the
     * matching list setter, which keeps the SshAlgorithms-filtered result.
     */
    public void setCompressionAlgorithms(String s)
    {
        setCompressionAlgorithmList(Util.tokenize(s, ",", true));
    }

    public void setEncryptionAlgorithms(String s)
    {
        setEncryptionAlgorithmList(Util.tokenize(s, ",", true));
    }

    public void setKexAlgorithms(String s)
    {
        setKexAlgorithmList(Util.tokenize(s, ",", true));
    }

    public void setMacAlgorithms(String s)
    {
        setMacAlgorithmList(Util.tokenize(s, ",", true));
    }

    public void setHostKeyAlgorithms(String s)
    {
        setHostKeyAlgorithmList(Util.tokenize(s, ",", true));
    }

    public void setCompressionAlgorithmList(String[] algorithms)
    {
        compressionAlgorithms = SshAlgorithms.filterCompression(algorithms);
    }

    public void setEncryptionAlgorithmList(String[] algorithms)
    {
        cipherAlgorithms = SshAlgorithms.filterCiphers(algorithms);
    }

    public void setKexAlgorithmList(String[] algorithms)
    {
        kexAlgorithms = SshAlgorithms.filterKexAlgorithms(algorithms);
    }

    public void setMacAlgorithmList(String[] algorithms)
    {
        macAlgorithms = SshAlgorithms.filterMacs(algorithms);
    }

    public void setHostKeyAlgorithmList(String[] algorithms)
    {
        hostKeyAlgorithms = SshAlgorithms.filterPublicKeys(algorithms);
    }

    /**
     * null clears the key; a key without a private part fails with code 223 because signExchange
     * needs to sign with it.
     */
    public void setCertificate(CertificateInfo3 value)
    {
        if (value != null && !value.hasPrivateKey())
        {
            throw new ConfigException(223,
                "SSHCert must have a private key.");
        }

        certificate = value;
    }

    /**
     * Rejected strings raise code 1002 and leave the current sshVersion unchanged.
     */
    public void setSshVersion(String s)
    {
        if (!isValidVersionString(s))
        {
            String message = "Unrecognized remote SSH version " +
                "string format: " + s;
            throw new ConfigException(1002, message);
        }

        sshVersion = s;
    }

    /**
     * Resets the transport state.
     */
    @Override
    public void reset()
    {
        // Base state is reset first, then resetFields reapplies this class's defaults and socket
        // settings on top.
        super.reset();
        resetFields();
    }

    @Override
    void doEvents(int timeDiff) throws ConfigException
    {
        super.doEvents(timeDiff);

        if (isKexComplete() && isConnected())
        {
            if (getNoCredentials() > 0)
            {
                synchronized (lock)
                {
                    buildUserAgentHeader();
                }
            }

            // Check channel idle timeouts.
            synchronized (lock)
            {
                // Expired channels are collected first and closed in a second loop, so the
                // channels table is not walked while closes are in progress; a failure closing one
                // channel is reported and the rest are still closed.
                AsyncResult enumer = ArrayUtil.keys(channels);
                Vector removeChannels = new Vector();
                long time = System.currentTimeMillis();

                while (enumer.hasMore())
                {
                    SshChannel channel = (SshChannel)ArrayUtil.get(
                        channels, enumer.next());

                    // A channel expires only when both its idle timeout and deadline are positive;
                    // deadlines are milliseconds set by handlePacket when the channel opens or
                    // receives data.
                    if (channel != null &&
                        channel.getIdleTimeout() > 0 &&
                        channel.getIdleDeadline() > 0 &&
                        time > channel.getIdleDeadline())
                    {
                        removeChannels.add(channel);
                    }
                }

                for (int i = 0; i < removeChannels.size(); i++)
                {
                    try
                    {
                        closeChannel((SshChannel)removeChannels.get(i));
                    }
                    catch (ConfigException se)
                    {
                        reportError(se);
                    }
                }
            }
        }
    }

    /**
     * Sends an OpenSSH keepalive global request with want-reply set once the deadline has passed.
     * Example: interval 30 and count max 5 send one every 30 seconds of silence, and on the sixth
     * attempt with no packet received in between the connection is changed instead; any received
     * packet resets keepAliveCount in handlePacket.
     */
    private void buildUserAgentHeader()
    {
        if (!keepAliveSending &&
            System.currentTimeMillis() > keepAliveDeadline)
        {
            keepAliveDeadline = System.currentTimeMillis() +
                (getNoCredentials() * 1000);
            // Guards against reentry, since sendPacket waits by calling doEvents, which would
            // otherwise come back here; the finally block always clears it.
            keepAliveSending = true;
            ++keepAliveCount;

            try
            {
                if (sendNtlmConnect() > 0 &&
                    keepAliveCount > sendNtlmConnect())
                {
                    changeConnection(false, false);
                }
                else
                {
                    PacketBuffer3 request = createPacket((byte) 80);
                    request.writeString("keepalive@openssh.com");
                    request.writeBoolean(true);
                    sendPacket(request);
                }
            }
            catch (Exception exc)
            {
                // Failures are reported through fireFirewallError rather than thrown, so doEvents
                // keeps running.
                fireFirewallError(ConfigException.getErrorCode(exc),
                                  ConfigException.getErrorMessage(exc));
            }
            finally
            {
                keepAliveSending = false;
            }
        }
    }

    /**
     * Dispatches one named option: a query returns the current value as a string, a set stores the
     * value and returns the empty string, and unknown names go to the base class.
     * SSHKeyRenegotiate and SSHHostIP act only as queries; a set with those names falls through
     * the later branches to the base class.
     */
    @Override
    protected String handleConfig(ConfigOption option)
        throws ConfigException
    {
        if (option.hasName("X"))
        {
            if (option.isQuery())
            {
                return getDhPrivateKeyHex();
            }

            // Computes g^x mod p at once through computeDhExchange, so dhPrime and dhGenerator
            // must already be set.
            setDhPrivateKeyHex(option.getString());
        }
        else if (option.hasName("SendLocalKeysAfterRemoteKeys"))
        {
            if (option.isQuery())
            {
                return "" + getSendLocalKeysAfterRemoteKeys();
            }

            setSendLocalKeysAfterRemoteKeys(option.getBoolean());
        }
        else if (option.hasName("FailOnBadSSHVersion"))
        {
            if (option.isQuery())
            {
                return "" + failOnBadVersion;
            }

            failOnBadVersion = option.getBoolean();
        }
        else if (option.hasName("SSHVersion"))
        {
            if (option.isQuery())
            {
                return finishFirewallConnect();
            }

            setSshVersion(option.getString());
        }
        else if (option.hasName("KeyRenegotiationThreshold"))
        {
            if (option.isQuery())
            {
                return "" + getRekeyThreshold();
            }

            setRekeyThreshold(option.getLong());
        }
        else if (option.hasName("MaxWindowSize"))
        {
            if (option.isQuery())
            {
                return "" + maxWindowSize;
            }

            maxWindowSize = option.getInt();
        }
        else if (option.hasName("MaxPacketSize"))
        {
            if (option.isQuery())
            {
                return "" + maxPacketSize;
            }

            maxPacketSize = option.getInt();
        }
        else if (option.hasName("SSHKeyRenegotiate") && option.isQuery())
        {
            // A query runs a complete key exchange and then returns the empty string.
            renegotiateKeys();
        }
        else if (option.hasName("SSHEncryptionAlgorithms"))
        {
            if (option.isQuery())
            {
                return sendSocks5Greeting();
            }

            setEncryptionAlgorithms(option.getString());
        }
        else if (option.hasName("SSHMacAlgorithms"))
        {
            if (option.isQuery())
            {
                return sendSocksConnect();
            }

            setMacAlgorithms(option.getString());
        }
        else if (option.hasName("SSHCompressionAlgorithms"))
        {
            if (option.isQuery())
            {
                return sendSocks4aRequest();
            }

            setCompressionAlgorithms(option.getString());
        }
        else if (option.hasName("SSHKeyExchangeAlgorithms"))
        {
            if (option.isQuery())
            {
                return sendSocks5Auth();
            }

            setKexAlgorithms(option.getString());
        }
        else if (option.hasName("SSHPublicKeyAlgorithms"))
        {
            if (option.isQuery())
            {
                return sendSocks5ConnectAddress();
            }

            setHostKeyAlgorithms(option.getString());
        }
        else if (option.hasName("PuttyCompatible"))
        {
            if (option.isQuery())
            {
                return "" + puttyCompatible;
            }

            puttyCompatible = option.getBoolean();
        }
        else if (option.hasName("OpenSSHCompatible"))
        {
            if (option.isQuery())
            {
                return "" + openSshCompatible;
            }

            openSshCompatible = option.getBoolean();
        }
        else if (option.hasName("LogSSHPackets"))
        {
            if (option.isQuery())
            {
                return "" + logPackets;
            }

            logPackets = option.getBoolean();
        }
        else if (option.hasName("LogSSHPacketsBytes"))
        {
            if (option.isQuery())
            {
                return "" + logPacketBytes;
            }

            logPacketBytes = option.getBoolean();
        }
        else if (option.hasName("LogDebug"))
        {
            if (option.isQuery())
            {
                return "" + logDebug;
            }

            logDebug = option.getBoolean();
        }
        else if (option.hasName("ExpectRawSignature"))
        {
            if (option.isQuery())
            {
                return "" + expectRawSignature;
            }

            expectRawSignature = option.getBoolean();
        }
        else if (option.hasName("UseBugCompatibleHMAC"))
        {
            if (option.isQuery())
            {
                return "" + bugCompatibleHmac;
            }

            bugCompatibleHmac = option.getBoolean();
        }
        else if (option.hasName("SSHHostIP") && option.isQuery())
        {
            return getRemoteAddress();
        }
        else if (option.hasName("SendEOFBeforeCloseChannel"))
        {
            if (option.isQuery())
            {
                return "" + sendEofBeforeClose;
            }

            sendEofBeforeClose = option.getBoolean();
        }
        else if (option.hasName("IgnoreInvalidPackets"))
        {
            if (option.isQuery())
            {
                return "" + ignoreInvalidPackets;
            }

            ignoreInvalidPackets = option.getBoolean();
        }
        else if (option.hasName("RecordLength") &&
                 !Util.isEmpty(option.getIndex()))
        {
            if (option.isQuery())
            {
                // RecordLength needs an index naming an open channel; getChannel throws code 1021
                // for an unknown id.
                return "" + getChannel("" + option.getIndex()).getRecordLength();
            }

            getChannel("" + option.getIndex()).setRecordLength(option.getInt());
        }
        else if (option.hasName("SSHKeepAliveInterval"))
        {
            if (option.isQuery())
            {
                return "" + keepAliveInterval;
            }

            keepAliveInterval = option.getInt();
        }
        else if (option.hasName("SSHKeepAliveCountMax"))
        {
            if (option.isQuery())
            {
                return "" + keepAliveCountMax;
            }

            keepAliveCountMax = option.getInt();
        }
        else if (option.hasName("MaxChannelCount"))
        {
          if (option.isQuery())
          {
            return "" + maxChannelCount;
          }

          maxChannelCount = option.getInt();
        }
        else if (option.hasName("DefaultChannelIdleTimeout"))
        {
          if (option.isQuery())
          {
            return "" + defaultChannelIdleTimeout;
          }

          defaultChannelIdleTimeout = option.getInt();
        }
        else
        {
            return super.handleConfig(option);
        }

        return "";
    }

    public String processSocks5Address(byte[] address)
    {
        return ByteUtil.encode(address);
    }

    public byte[] decodeBytes(String input)
    {
        return ByteUtils.decode(input);
    }

    /**
     * Returns a PacketBuffer instance that is initialized
     * with the packet length and padding length placeholders.
     * The first index following the packet header
     * is initialized with the specified type value.
     *
     * @return A packet instance whose header is followed by a packet
     * type matching 'type'.
     */
    public static PacketBuffer3 createPacket(byte type)
    {
        // Reserves the 4-byte length and 1-byte padding-length fields that sendPacketNow fills, so
        // the message type sits at offset 5.
        PacketBuffer3 packet = new PacketBuffer3();
        packet.writeInt(0);
        packet.writeInt8(0);
        packet.writeByte(type);
        return packet;
    }

    /**
     * Hook run at the end of the constructors; does nothing here.
     */
    protected void initialize()
    {
    }

    /**
     * Sends a packet over the SSH layer, encrypting it according to the
     * active connection settings.
     *
     * @param packet The packet instance whose contents must be sent.
     */
    protected void sendPacket(PacketBuffer3 packet)
    {
        // Non-async send: blocks until key exchange is complete and no renegotiation is running.
        sendPacketNow(packet, false);
    }

    protected boolean isKexComplete()
    {
        return kexState == 4;
    }

    /**
     * Serialises senders on sendingPacket, builds the wire form outside the lock (optional
     * deflate, length and random padding, MAC over the plaintext, encryption), then sends under
     * the lock and advances outSequence. async skips the key-exchange wait so KEXINIT can go out
     * while keys are not ready.
     */
    protected void sendPacketNow(PacketBuffer3 packet, boolean async)
    {
        synchronized (lock)
        {
            while (sendingPacket)
            {
                doEvents();
            }

            // Unless forced, wait until key exchange has completed.
            if (!async)
            {
                while (!isKexComplete() || renegotiating)
                {
                    doEvents();
                }
            }

            sendingPacket = true;
        }

        // Logged before compression and encryption, so the log shows the plain payload.
        logPacket(packet, true);

        byte[] encrypted = null;
        int packetLength = packet.getLength();
        int paddedLength;
        int paddingSize = 0;

        try
        {
            // Run packet through deflater only if compression has been
            // initialized.
            if (outDeflater != null)
            {
                // offset counts bytes written to outDeflateBuffer; afterwards packetLength becomes
                // 5 plus that, and the copy steps read outDeflateBuffer from index 0 for
                // packetLength - 5 bytes.
                int offset = 0;
                // The zlib header precedes the first compressed packet.
                if (!outCompressionStarted)
                {
                    System.arraycopy(ZLIB_HEADER, 0, outDeflateBuffer, 0,
                        ZLIB_HEADER.length);
                    offset += ZLIB_HEADER.length;
                    outCompressionStarted = true;
                }

                // Use direct access to the buffer to avoid copying the
                // payload twice.
                byte[] packetBuffer = packet.getBuffer();
                // Skip the 5-byte header.
                outDeflater.setInput(packetBuffer, 5, packetLength - 5);
                // Deflates until the deflater asks for more input, then appends the flush output
                // to the same buffer.
                do
                {
                    outDeflater.startBlock();
                    offset += outDeflater.deflate(outDeflateBuffer,
                        offset, outDeflateBuffer.length - offset);
                } while (!outDeflater.needsInput());
                offset += outDeflater.flush(outDeflateBuffer,
                    offset, outDeflateBuffer.length - offset);
                packetLength = 5 + offset;
            }

            // AES-GCM packets carry an authentication tag instead of a MAC.
            if (isOutboundGcm())
            {
                // Get the max of the blocksize and 16, since the packet
                // data+length must be at least that large.
                paddedLength = 4 + Util.roundUp(Math.max(packetLength + 4, 16),
                    outBlockSize) + 16;
                // Example with a 16-byte block and packetLength 25 (5 header bytes plus 20 payload
                // bytes): max(29, 16) rounds to 32, paddedLength is 52, padding is 11, and the
                // length field holds 32, covering padding length, payload and padding but not the
                // 16-byte tag.
                paddingSize = paddedLength - packetLength - 16;
                encrypted = new byte[paddedLength];
                // Write the length, excluding itself and the tag.
                Util.writeUInt((long) (paddedLength - 4 - 16), encrypted, 0, 4);
                // Write the padding length.
                encrypted[4] = (byte) paddingSize;
                if (outDeflater != null)
                {
                    System.arraycopy(outDeflateBuffer, 0, encrypted, 5, packetLength - 5);
                }
                else
                {
                    packet.copyTo(5, packetLength - 5, encrypted, 5);
                }

                // Only randomize the padding, not the whole packet.
                CryptoUtils.fillRandom(encrypted, paddedLength - paddingSize - 16, paddingSize);
                ((AeadPacketCipher)outCipher).processChunk(outNonce, encrypted, 0, encrypted.length, encrypted, 0);
            }
            else
            {
                // Round length up.
                paddedLength = Util.roundUp(Math.max(packetLength + 4, 16),
                    outBlockSize);
                // Example with an 8-byte block and packetLength 25: 29 rounds up to 32, so
                // paddedLength is 32, padding is 7 and the length field is 28; because 4 is added
                // before rounding, padding is always at least 4 bytes.
                paddingSize = paddedLength - packetLength;
                encrypted = new byte[paddedLength + outMacLength];
                // Write the length, not counting itself.
                Util.writeUInt((long) (paddedLength - 4), encrypted, 0, 4);
                // Write the padding length and then copy the packet data.
                encrypted[4] = (byte) paddingSize;
                if (outDeflater != null)
                {
                    System.arraycopy(
                        outDeflateBuffer, 0, encrypted, 5, packetLength - 5);
                }
                else
                {
                    packet.copyTo(5, packetLength - 5, encrypted, 5);
                }
                // Only randomize the padding, not the whole packet.
                CryptoUtils.fillRandom(encrypted, paddedLength - paddingSize, paddingSize);
                // The MAC covers the sequence number and the unencrypted packet from its length
                // field through the padding, and is placed after paddedLength, where the
                // encryption below does not reach.
                if (outMac != null)
                {
                    // Write sequence number.
                    outMac.reset();
                    byte[] seqBytes = Util.intToBytes(outSequence);
                    outMac.transformBlock(seqBytes, 0, seqBytes.length, seqBytes, 0);
                    outMac.transformBlock(encrypted, 0, paddedLength, encrypted, 0);
                    outMac.transformFinalBlock(new byte[0], 0, 0);
                    System.arraycopy(CryptoUtils.getParamBytes(outMac), 0, encrypted, paddedLength, outMacLength);
                }

                // With outNonce set, as for CTR, cryptCtrMode builds the keystream itself;
                // otherwise it hands the range straight to the cipher.
                if (outCipher != null)
                {
                    cryptCtrMode(outCipher, outNonce, encrypted, 0,
                        paddedLength, encrypted, 0);
                }
            }
        }
        catch (Exception exc)
        {
            // On a build failure the connection is changed, sendingPacket is cleared and waiters
            // are woken before code 1014 is thrown, so other senders are not left waiting on the
            // flag.
            String message = "Error encrypting packet: " +
                ConfigException.getErrorMessage(exc);
            try
            {
                changeConnection(false, false);
            }
            finally
            {
                synchronized (lock)
                {
                    sendingPacket = false;
                    ArrayUtil.notifyWaiters(lock);
                }
            }

            throw new ConfigException(exc, 1014, message);
        }

        synchronized (lock)
        {
            try
            {
                // The sent length includes the MAC; for GCM outMacLength is 0 because the tag
                // already lies inside paddedLength.
                sendChunked(encrypted, 0, paddedLength + outMacLength, 1);
            }
            catch (Exception exc)
            {
                try
                {
                    changeConnection(false, false);
                }
                finally
                {
                    sendingPacket = false;
                }

                String message = "Error sending packet: " +
                    ConfigException.getErrorMessage(exc);
                throw new ConfigException(exc, 1000, message);
            }

            // outSequence advances only after a successful send, keeping it aligned with what the
            // peer has received.
            outSequence++;
            sendingPacket = false;

            // Bytes sent during the plain or negotiating phase do not count toward the rekey
            // threshold.
            if (kexState == 4)
            {
                bytesSinceRekey += paddedLength;
            }

            ArrayUtil.notifyWaiters(lock);
        }
    }

    /**
     * Does nothing when not connected; the first caller marks closing and pumps events until no
     * send and no packet wait is in progress, while nested calls during that wait go straight to
     * the base close.
     */
    @Override
    void closeConnection()
    {
        // Nothing to close while not connected.
        if (!isConnected())
        {
            return;
        }

        synchronized (lock)
        {
            if (!closing)
            {
                closing = true;

                while (sendingPacket || waitingForPacket)
                {
                    doEvents();
                }
            }

            super.closeConnection();
            closing = false;
            ArrayUtil.notifyWaiters(lock);
        }
    }

    /**
     * Blocks, calling doEvents, until a queued packet exists, and throws code 1001 if the
     * connection drops while waiting; the finally removes the returned head packet from the queue.
     */
    protected PacketBuffer3 takePendingPacket()
    {
        synchronized (lock)
        {
            while (pendingPackets.size() == 0)
            {
                doEvents();

                if (!isConnected())
                {
                    throw new ConfigException(1001,
                        "Encountered error while waiting for packet: " +
                        "remote end disconnected.");
                }
            }

            try
            {
                return (PacketBuffer3)pendingPackets.elementAt(0);
            }
            finally
            {
                pendingPackets.removeElementAt(0);
            }
        }
    }

    /**
     * Checks a signature over blob with the public part of verifyKey. Unless expectRawSignature is
     * set, the signature is parsed as a type string and blob, and a non-empty keyType must equal
     * that type or code 1010 is thrown.
     */
    protected boolean verifySignature(CertificateInfo3 verifyKey,
                                      String keyType,
                                      byte[] signature,
                                      byte[] blob)
    {
        PacketBuffer3 buffer = new PacketBuffer3(signature);
        byte[] sigBlob = null;

        if (expectRawSignature)
        {
            sigBlob = signature;
        }
        else
        {
            String signatureType = buffer.readString();

            if (keyType.length() > 0 &&
                !keyType.equals(signatureType))
            {
                String message = "Cannot verify signature: found public " +
                    "key algorithm \"" +
                    signatureType + "\" while parsing signature blob; " +
                    "expected \"" + keyType + "\".";
                throw new ConfigException(1010, message);
            }

            sigBlob = buffer.readBlob();
        }

        Object keyInfo = convertKey(verifyKey, true);
        String algorithm = "SHA1";

        // For CryptoParams2 keys the length field selects the digest: 0 SHA256, 1 SHA384, 2
        // SHA512, anything else keeps SHA1; EdDSA keys then switch to no digest.
        if (keyInfo instanceof CryptoParams2)
        {
            CryptoParams2 keyParams = (CryptoParams2)keyInfo;

            if (keyParams.length == 0)
            {
                algorithm = "SHA256";
            }
            else if (keyParams.length == 1)
            {
                algorithm = "SHA384";
            }
            else if (keyParams.length == 2)
            {
                algorithm = "SHA512";
            }

            // Does not use hashing algorithm.
            if (EcCryptoKey.isEdDsaParams(keyParams))
            {
                algorithm = null;
            }
            else
            {
                // Split the signature into two numeric values, and
                // create a new array to hold them.
                buffer = new PacketBuffer3(sigBlob);
                // The non-EdDSA signature blob holds two integers; each is left-padded to the
                // curve size for that length value and the two are concatenated, the layout passed
                // to CryptoUtils.verifyData.
                ByteArrayBuffer2 temp = new ByteArrayBuffer2();
                temp.writeBytes(EcCryptoKey.padToLength(buffer.readBlob(),
                    EcCryptoKey.curveSizeBits(keyParams.length)));
                temp.writeBytes(EcCryptoKey.padToLength(buffer.readBlob(),
                    EcCryptoKey.curveSizeBits(keyParams.length)));
                sigBlob = temp.toByteArray();
            }
        }

        return CryptoUtils.verifyData(keyInfo, sigBlob, blob, algorithm);
    }

    /**
     * Converts a non-negative BigInteger to big-endian bytes without the sign byte: 255 gives
     * {0x00, 0xFF} from toByteArray and {0xFF} here, 127 stays {0x7F}, zero yields an empty array,
     * and null stays null.
     */
    private static byte[] toUnsignedBytes(BigInteger value)
    {
        if (value == null)
        {
            return null;
        }

        byte[] bytes = value.toByteArray();

        // Drop the leading zero sign byte that BigInteger adds when the
        // high bit of the first byte is set.
        if (bytes[0] == 0)
        {
            bytes = Util.subArray(bytes, 1, bytes.length - 1);
        }

        return bytes;
    }

    /**
     * Turns a certificate's JCA keys into the key objects CryptoUtils works with, chosen by
     * getKeyTypeCode: 1 gives an RSA AttributeBag, 3 an EC key and 4 an EdDSA key from
     * CertificateKeyUtil, and any other code is treated as DSA. With publicKey true the private
     * key is never read; null is returned when neither part is present.
     */
    public static Object convertKey(CertificateInfo3 key, boolean publicKey)
    {
        if (key.getKeyTypeCode() == 1)
        {
            RSAPrivateKey privateKey = null;

            if (!publicKey)
            {
                privateKey = (RSAPrivateKey)key.getPrivateKey();
            }

            RSAPublicKey publicKey2 = (RSAPublicKey)key.getPublicKey();

            if (privateKey == null &&
                publicKey2 == null)
            {
                return null;
            }

            AttributeBag keyInfo = new AttributeBag();

            if (publicKey2 != null)
            {
                keyInfo.modulus = toUnsignedBytes(publicKey2.getModulus());
                keyInfo.publicExponent = toUnsignedBytes(publicKey2.getPublicExponent());
            }

            // Private-key values are applied after the public ones, so the modulus comes from the
            // private key when both exist; a CRT key also supplies the public exponent and CRT
            // parameters.
            if (privateKey != null)
            {
                keyInfo.modulus = toUnsignedBytes(privateKey.getModulus());
                keyInfo.privateExponent = toUnsignedBytes(privateKey.getPrivateExponent());

                if (privateKey instanceof RSAPrivateCrtKey)
                {
                    RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey)privateKey;
                    keyInfo.publicExponent = toUnsignedBytes(crtKey.getPublicExponent());
                    keyInfo.primeP = toUnsignedBytes(crtKey.getPrimeP());
                    keyInfo.primeQ = toUnsignedBytes(crtKey.getPrimeQ());
                    keyInfo.primeExponentP = toUnsignedBytes(crtKey.getPrimeExponentP());
                    keyInfo.primeExponentQ = toUnsignedBytes(crtKey.getPrimeExponentQ());
                    keyInfo.crtCoefficient = toUnsignedBytes(crtKey.getCrtCoefficient());
                }
            }

            return keyInfo;
        }
        else if (key.getKeyTypeCode() == 3)
        {
            ECPrivateKey privateKey = null;

            if (!publicKey)
            {
                privateKey = (ECPrivateKey)key.getPrivateKey();
            }

            ECPublicKey publicKey2 = (ECPublicKey)key.getPublicKey();

            if (privateKey == null &&
                publicKey2 == null)
            {
                return null;
            }

            return CertificateKeyUtil.buildEcKey(privateKey, publicKey2);
        }
        else if (key.getKeyTypeCode() == 4)
        {
            EdDsaPrivateKey privateKey = null;

            if (!publicKey)
            {
                privateKey = (EdDsaPrivateKey)key.getPrivateKey();
            }

            EdDsaPublicKey publicKey2 = (EdDsaPublicKey)key.getPublicKey();

            if (privateKey == null &&
                publicKey2 == null)
            {
                return null;
            }

            return CertificateKeyUtil.buildEdKey(privateKey, publicKey2);
        }

        DSAPrivateKey privateKey = null;

        if (!publicKey)
        {
            privateKey = (DSAPrivateKey)key.getPrivateKey();
        }

        DSAPublicKey publicKey2 = (DSAPublicKey)key.getPublicKey();

        if (privateKey == null &&
            publicKey2 == null)
        {
            return null;
        }

        DsaKeyData2 keyData = new DsaKeyData2();
        DSAParams dsaParam = null;

        if (publicKey2 != null)
        {
            keyData.y = toUnsignedBytes(publicKey2.getY());
            dsaParam = publicKey2.getParams();
        }

        // DSA domain parameters come from the public key when there is one, else from the private
        // key; y, x and the parameters are each left unset when their source is missing.
        if (privateKey != null)
        {
            keyData.x = toUnsignedBytes(privateKey.getX());

            if (publicKey2 == null)
            {
                dsaParam = privateKey.getParams();
            }
        }

        if (dsaParam != null)
        {
            keyData.p = toUnsignedBytes(dsaParam.getP());
            keyData.g = toUnsignedBytes(dsaParam.getG());
            keyData.q = toUnsignedBytes(dsaParam.getQ());
        }

        return keyData;
    }

    /**
     * Signs blob with the private key of certificate and appends to buffer a 4-byte length, the
     * signature type string and the signature bytes as a blob; the +8 in the length counts the two
     * inner 4-byte length prefixes. Signing failures raise code 1013.
     */
    protected void signExchange(PacketBuffer3 buffer,
                                byte[] blob,
                                String localKeyAlgorithm)
    {
        try
        {
            String algorithm = "SHA1";

            Object keyInfo = convertKey(certificate, false);

            // Digest choice follows verifySignature: length 0, 1 and 2 give SHA256, SHA384 and
            // SHA512, an EdDSA key with another length gives no digest, and everything else uses
            // SHA1.
            if (keyInfo instanceof CryptoParams2)
            {
                CryptoParams2 keyParams = (CryptoParams2)keyInfo;

                if (keyParams.length == 0)
                {
                    algorithm = "SHA256";
                }
                else if (keyParams.length == 1)
                {
                    algorithm = "SHA384";
                }
                else if (keyParams.length == 2)
                {
                    algorithm = "SHA512";
                }
                else if (EcCryptoKey.isEdDsaParams(keyParams))
                {
                    algorithm = null;
                }
            }

            byte[] signedData =
                CryptoUtils.signData(keyInfo, blob, algorithm);

            // For ECDSA the signer returns two equal halves; each half is normalised and written
            // as its own blob, so signedData becomes two SSH integers. Example: a 64-byte result
            // becomes two blobs built from bytes 0-31 and 32-63.
            if (keyInfo instanceof CryptoParams2 &&
                !EcCryptoKey.isEdDsaParams((CryptoParams2)keyInfo))
            {
                PacketBuffer3 buffer2 = new PacketBuffer3();
                int halfSize = signedData.length / 2;
                buffer2.writeBlob(CryptoUtils.normalizeInteger(
                    Util.subArray(signedData, 0, halfSize)));
                buffer2.writeBlob(CryptoUtils.normalizeInteger(
                    Util.subArray(signedData, halfSize, halfSize)));
                signedData = buffer2.toByteArray();
            }

            // RSA and DSA signatures take their type name from localKeyAlgorithm when it is given,
            // falling back to ssh-rsa or ssh-dss; EC and EdDSA names follow the length value 0 to
            // 4.
            String signatureId = "";

            if (keyInfo instanceof AttributeBag)
            {
                if (!Util.isEmpty(localKeyAlgorithm))
                {
                    signatureId = localKeyAlgorithm;
                }
                else
                {
                    signatureId = "ssh-rsa";
                }
            }
            else if (keyInfo instanceof CryptoParams2)
            {
                CryptoParams2 keyParams = (CryptoParams2)keyInfo;

                if (keyParams.length == 0)
                {
                    signatureId = "ecdsa-sha2-nistp256";
                }
                else if (keyParams.length == 1)
                {
                    signatureId = "ecdsa-sha2-nistp384";
                }
                else if (keyParams.length == 2)
                {
                    signatureId = "ecdsa-sha2-nistp521";
                }
                else if (keyParams.length == 3)
                {
                    signatureId = "ssh-ed25519";
                }
                else if (keyParams.length == 4)
                {
                    signatureId = "ssh-ed448";
                }
            }
            else
            {
                if (!Util.isEmpty(localKeyAlgorithm))
                {
                    signatureId = localKeyAlgorithm;
                }
                else
                {
                    signatureId = "ssh-dss";
                }
            }

            buffer.writeInt(signatureId.length() + signedData.length + 8);
            buffer.writeString(signatureId);
            buffer.writeBlob(signedData);
        }
        catch (ProcessingException exc)
        {
            String message = "Cannot sign data: " +
                ConfigException.getErrorMessage(exc);
            throw new ConfigException(1013, message);
        }
    }

    /**
     * Returns the first queued packet whose type is in packetType, or the first packet of any type
     * when the array is empty. Each non-matching packet goes to handlePacket and is not put back
     * on the queue. A disconnect surfaces as code 1001 from takePendingPacket, and the finally
     * clears waitingForPacket and wakes waiters in every case.
     */
    protected PacketBuffer3 waitForPacketType(byte[] packetType)
    {
        waitingForPacket = true;
        PacketBuffer3 packet = null;

        synchronized (lock)
        {
            try
            {
                while (waitingForPacket)
                {
                    packet = takePendingPacket();

                    if (packet != null)
                    {
                        // The loop stops at the first matching type; waitingForPacket stays true
                        // only when no entry matched.
                        for (int i = 0;
                             i < packetType.length && waitingForPacket;
                             i++)
                        {
                            waitingForPacket = getPacketType(packet) != packetType[i];
                        }

                        if (packetType.length == 0)
                        {
                            waitingForPacket = false;
                        }

                        if (waitingForPacket)
                        {
                            handlePacket(packet);
                        }
                    }
                }
            }
            finally
            {
                waitingForPacket = false;
                ArrayUtil.notifyWaiters(lock);
            }
        }

        return packet;
    }

    protected PacketBuffer3 sendAndWaitFor(PacketBuffer3 packet,
                                       byte expectedType)
    {
        return sendAndWaitForAny(packet, new byte[] {expectedType});
    }

    /**
     * The send and the wait happen under one hold of lock; sendPacket itself still waits for key
     * exchange to finish before sending.
     */
    protected PacketBuffer3 sendAndWaitForAny(PacketBuffer3 packet,
                                          byte[] expectedTypes)
    {
        synchronized (lock)
        {
            sendPacket(packet);
            // Wait for the server's response.
            PacketBuffer3 result = waitForPacketType(expectedTypes);
            return result;
        }
    }

    /**
     * Starts a session on a connected socket: refilters the algorithm lists, drops all per-session
     * crypto, compression and kex state back to the unencrypted 8-byte-block setting, clears
     * channels and the queue, then exchanges versions and runs the first key exchange.
     * renegotiateKeys throws code 1001 if the socket is not connected.
     */
    protected void initializeSession()
    {
        kexAlgorithms = SshAlgorithms.filterKexAlgorithms(kexAlgorithms);
        hostKeyAlgorithms = SshAlgorithms.filterPublicKeys(hostKeyAlgorithms);
        cipherAlgorithms = SshAlgorithms.filterCiphers(cipherAlgorithms);
        macAlgorithms = SshAlgorithms.filterMacs(macAlgorithms);
        compressionAlgorithms = SshAlgorithms.filterCompression(compressionAlgorithms);

        outSequence = 0;
        inSequence = 0;
        outCipher = null;
        inCipher = null;
        outMac = null;
        inMac = null;
        outMacLength = 0;
        inMacLength = 0;
        inMacIndex = 0;
        outDeflateBuffer = EMPTY_BYTES;
        inInflateBuffer = EMPTY_BYTES;
        inMacBuffer = EMPTY_BYTES;
        outDeflater = null;
        inInflater = null;
        outCompressionStarted = false;
        inCompressionStarted = false;
        processState = 0;
        inPacketLength = 0;
        inRead = 0;
        inDecrypted = 0;
        outBlockSize = 8;
        inBlockSize = 8;
        dhPrime = null;
        dhGenerator = null;
        dhPrivateKey = null;
        dhRemotePublic = null;
        dhSecondValue = null;
        dhPublicKey = null;
        kexHash = null;
        exchangeHash = null;
        sessionId = null;
        clientVersion = "";
        serverVersion = "";
        clientKexPayload = null;
        serverKexPayload = null;
        serverHostKey = null;
        nextChannelId = 0;

        channels.clear();
        pendingPackets.clear();

        resetTimer();
        exchangeVersions();

        renegotiateKeys();
    }

    /**
     * Sends sshVersion, then reads lines through readResponse(1024) until one starts with SSH-.
     * Earlier lines are kept with their CRLF, so onRemoteVersion receives any banner text followed
     * by the version line; once the collected text reaches 65536 characters, the current line is
     * validated even without the prefix.
     */
    protected void exchangeVersions()
    {
        onSendVersion(sshVersion);

        // Send local version string.
        logMessage("Sending local version: \"" + sshVersion + "\".");
        sendLine(sshVersion);
        // Line mode makes fireDataIn ignore incoming bytes while readResponse consumes lines; it
        // is switched off again only after a valid version line, before binary packets start.
        setLineDelimiter(CRLF_BYTES);
        setSingleLineMode(true);

        // Read remote version string.
        String versionString = null;
        String result = "";

        do
        {
            versionString = readResponse(1024);
            result += versionString;

            if (!versionString.startsWith("SSH-") &&
                result.length() < 65536)
            {
                result += "\r\n";
                continue;
            }

            if (isValidVersionString(versionString))
            {
                logMessage("Read remote version string: " + "\"" +
                    versionString + "\".");
                onRemoteVersion(result);
                // Clear line delimiters.
                setSingleLineMode(false);
                setLineDelimiter(EMPTY_BYTES);
                return;
            }

            String message =
                "Unrecognized remote SSH version string format: " +
                versionString;
            ConfigException exc = new ConfigException(
                1002, message);

            // With failOnBadVersion false the bad line is reported and reading continues, so the
            // loop ends only on a valid version line or an exception.
            if (failOnBadVersion)
            {
                throw exc;
            }

            reportError(exc);
        } while (true);
    }

    /**
     * Builds KEXINIT: 16 random bytes, then the kex, host key, cipher, MAC and compression lists
     * with the same local list for both directions, two empty language lists, a false guess flag
     * and an empty blob last. The payload from the type byte on goes to onExchangeBytes for the
     * exchange hash; kexState drops to 0 and the packet is sent async because keys are not ready.
     */
    protected void sendKexInit()
    {
        logMessage("Preparing algorithm negotiation.");

        PacketBuffer3 msgKexInit = createPacket((byte) 20);
        msgKexInit.writeRandom(16);
        msgKexInit.writeString(Util.join(kexAlgorithms, ","));
        msgKexInit.writeString(Util.join(hostKeyAlgorithms, ","));
        msgKexInit.writeString(Util.join(cipherAlgorithms, ","));
        msgKexInit.writeString(Util.join(cipherAlgorithms, ","));
        msgKexInit.writeString(Util.join(macAlgorithms, ","));
        msgKexInit.writeString(Util.join(macAlgorithms, ","));
        msgKexInit.writeString(Util.join(compressionAlgorithms, ","));
        msgKexInit.writeString(Util.join(compressionAlgorithms, ","));
        msgKexInit.writeString("");
        msgKexInit.writeString("");
        msgKexInit.writeBoolean(false);
        msgKexInit.writeBlob(EMPTY_BYTES);
        onExchangeBytes(msgKexInit.toByteArrayFrom(5));
        kexState = 0;

        logMessage("Sending local enabled algorithm list.");
        sendPacketNow(msgKexInit, true);
    }

    /**
     * Receives g^x mod p from computeDhExchange; the value is not stored in this class.
     */
    public abstract void onDhPublic(BigInteger dhPublic);

    /**
     * Called with sshVersion just before it is sent.
     */
    public abstract void onSendVersion(String version);

    /**
     * Receives the whole collected text, banner lines included, not just the version line.
     */
    public abstract void onRemoteVersion(String version);

    /**
     * Receives the local KEXINIT payload starting at its type byte.
     */
    public abstract void onExchangeBytes(byte[] payload);

    /**
     * Receives the remote KEXINIT payload before handleKexInit parses it.
     */
    public abstract void onRemoteKexPayload(byte[] kex);

    /**
     * Called first in computeExchangeHash, before any hash input is read.
     */
    public abstract void onKexStart();

    /**
     * Stores the host key blob that computeExchangeHash hashes.
     */
    public void onDhPublicKey(byte[] hostKey)
    {
        serverHostKey = hostKey;
    }

    public BigInteger getDhRemotePublic()
    {
        return dhRemotePublic;
    }

    /**
     * Parses the value as base-16 digits and recomputes the local DH value; invalid hex raises
     * NumberFormatException from BigInteger.
     */
    public void setDhPrivateKeyHex(String dhPrivateKeyHex)
    {
        computeDhExchange(new BigInteger(dhPrivateKeyHex, 16));
    }

    public String getDhPrivateKeyHex()
    {
        return dhPrivateKey != null ? dhPrivateKey.toString(16) : "";
    }

    /**
     * For the two fixed groups named by KEX_GROUP1_SHA1 and KEX_GROUP14_SHA1, sets the prime,
     * generator 2, bit size and a SHA1 digest, then draws a random private value of bits / 8 bytes
     * (128 or 256) and passes it to computeDhExchange. Only these two names are handled here.
     */
    public void initDhGroup()
    {
        int bits = 0;

        try
        {
            if (kexAlgorithm.equals(SshAlgorithms.KEX_GROUP1_SHA1))
            {
                dhPrime = new BigInteger(
                    "FFFFFFFFFFFFFFFF" +
                    "C90FDAA22168C234" +
                    "C4C6628B80DC1CD1" +
                    "29024E088A67CC74" +
                    "020BBEA63B139B22" +
                    "514A08798E3404DD" +
                    "EF9519B3CD3A431B" +
                    "302B0A6DF25F1437" +
                    "4FE1356D6D51C245" +
                    "E485B576625E7EC6" +
                    "F44C42E9A637ED6B" +
                    "0BFF5CB6F406B7ED" +
                    "EE386BFB5A899FA5" +
                    "AE9F24117C4B1FE6" +
                    "49286651ECE65381" +
                    "FFFFFFFFFFFFFFFF", 16);

                dhGenerator = new BigInteger("2", 10);
                bits = 1024;
                kexHash = CryptoUtils.getDigestEngine("SHA1");
            }
            else if (kexAlgorithm.equals(SshAlgorithms.KEX_GROUP14_SHA1))
            {
                dhPrime = new BigInteger(
                    "FFFFFFFFFFFFFFFF" +
                    "C90FDAA22168C234" +
                    "C4C6628B80DC1CD1" +
                    "29024E088A67CC74" +
                    "020BBEA63B139B22" +
                    "514A08798E3404DD" +
                    "EF9519B3CD3A431B" +
                    "302B0A6DF25F1437" +
                    "4FE1356D6D51C245" +
                    "E485B576625E7EC6" +
                    "F44C42E9A637ED6B" +
                    "0BFF5CB6F406B7ED" +
                    "EE386BFB5A899FA5" +
                    "AE9F24117C4B1FE6" +
                    "49286651ECE45B3D" +
                    "C2007CB8A163BF05" +
                    "98DA48361C55D39A" +
                    "69163FA8FD24CF5F" +
                    "83655D23DCA3AD96" +
                    "1C62F356208552BB" +
                    "9ED529077096966D" +
                    "670C354E4ABC9804" +
                    "F1746C08CA18217C" +
                    "32905E462E36CE3B" +
                    "E39E772C180E8603" +
                    "9B2783A2EC07A28F" +
                    "B5C55DF06F4C52C9" +
                    "DE2BCBF695581718" +
                    "3995497CEA956AE5" +
                    "15D2261898FA0510" +
                    "15728E5A8AACAA68" +
                    "FFFFFFFFFFFFFFFF", 16);

                dhGenerator = new BigInteger("2", 10);
                bits = 2048;
                kexHash = CryptoUtils.getDigestEngine("SHA1");
            }
        }
        catch (ProcessingException exc)
        {
            String message = "Cannot generate X: " + ConfigException.getErrorMessage(exc);
            throw new ConfigException(1006, message);
        }

        computeDhExchange(new
            BigInteger(CryptoUtils.generateRandomBytes(bits / 8)));
    }

    /**
     * Stores the private value and hands g^x mod p to onDhPublic; dhGenerator and dhPrime must be
     * set first, or modPow fails with a NullPointerException.
     */
    public void computeDhExchange(BigInteger dhPrivateKey)
    {
        this.dhPrivateKey = dhPrivateKey;
        onDhPublic(dhGenerator.modPow(this.dhPrivateKey, dhPrime));
    }

    /**
     * Parses a remote KEXINIT in wire order, so every field is read even when unused, and
     * negotiates each algorithm against the local lists; any failed negotiation throws code 1003.
     * The raw payload is handed on before parsing so the exchange hash sees it unchanged.
     */
    protected void handleKexInit(PacketBuffer3 packet)
    {
        logMessage("Reading remote enabled algorithm list.");

        // Store the payload for the exchange hash.
        onRemoteKexPayload(packet.toByteArray());

        // Skips the remote 16-byte cookie.
        packet.skip(16);

        String[] remoteKexAlgorithms = Util.split(packet.readString(), ",");
        String[] remoteHostKeyAlgorithms = Util.split(packet.readString(), ",");

        // Choose a key exchange and a public key algorithm.
        kexAlgorithm = negotiateAlgorithm(kexAlgorithms, remoteKexAlgorithms,
            "key exchange");
        hostKeyAlgorithm = negotiateAlgorithm(hostKeyAlgorithms, remoteHostKeyAlgorithms,
            "server host key");

        // Choose the encryption algorithms.
        clientCipher = negotiateAlgorithm(cipherAlgorithms,
            Util.split(packet.readString(), ","), "client encryption");
        serverCipher = negotiateAlgorithm(cipherAlgorithms,
            Util.split(packet.readString(), ","), "server encryption");

        // With an AEAD cipher the MAC is implicit, so the MAC list is
        // skipped.
        if (isAeadCipher(clientCipher))
        {
            packet.readString();
            clientMac = "none";
        }
        else
        {
            clientMac = negotiateAlgorithm(
                macAlgorithms, Util.split(packet.readString(), ","), "client MAC");
        }

        if (isAeadCipher(serverCipher))
        {
            packet.readString();
            serverMac = "none";
        }
        else
        {
            serverMac = negotiateAlgorithm(
                macAlgorithms, Util.split(packet.readString(), ","), "server MAC");
        }

        // Choose the compression algorithms.
        clientCompression = negotiateAlgorithm(compressionAlgorithms,
            Util.split(packet.readString(), ","), "client compression");
        serverCompression = negotiateAlgorithm(compressionAlgorithms,
            Util.split(packet.readString(), ","), "server compression");

        // Skip language tags.
        packet.readString();
        packet.readString();

        guessWrong = false;

        // The guess flag follows the language lists. An empty remote list cannot reach the [0]
        // reads, because negotiation throws first.
        if (packet.readBoolean() &&
             (!Util.sameText(kexAlgorithm, remoteKexAlgorithms[0]) ||
            !Util.sameText(hostKeyAlgorithm, remoteHostKeyAlgorithms[0])))
        {
            guessWrong = true;
        }

        logMessage("Algorithm negotiation complete.");
    }

    /**
     * Sets whether local keys will be transmitted after remote keys.
     *
     * @param useLocal Whether local keys will be transmitted after remote keys.
     */
    public void setSendLocalKeysAfterRemoteKeys(boolean useLocal)
    {
        sendLocalKeysAfterRemoteKeys = useLocal;
    }

    /**
     * Retrieves whether local keys will be transmitted after remote keys.
     *
     * @return Whether local keys will be transmitted after remote
     * keys.
     */
    public boolean getSendLocalKeysAfterRemoteKeys()
    {
        return sendLocalKeysAfterRemoteKeys;
    }

    /**
     * Sets the maximum amount of data which can be transmitted before
     * SSH keys must be renegotiated.
     *
     * @param bytes Amount of data to send before SSH key
     * renegotiation must be performed.
     */
    public void setRekeyThreshold(long bytes)
    {
        rekeyThreshold = bytes;
    }

    /**
     * Retrieves the maximum amount of data which can be transmitted before
     * SSH keys must be renegotiated.
     *
     * @return Amount of data to send before SSH key renegotiation
     * must be performed.
     */
    public long getRekeyThreshold()
    {
        return rekeyThreshold;
    }

    /**
     * Renegotiates encryption keys with the remote host.
     *
     * @throws ConfigException Thrown if no connection is
     * presently active; thrown if the remote end disconnects during
     * the negotiation.
     */
    protected void renegotiateKeys()
    {
        // Also runs the first exchange for initializeSession, so it needs a live connection in
        // both cases.
        if (!isConnected())
        {
            String message = "Action impossible while not " +
                "connected.";
            throw new ConfigException(1001, message);
        }

        synchronized (lock)
        {
            // Send the KEXINIT packet.
            logMessage("Beginning key exchange.");
            sendKexInit();
            // Reading is switched on only now, so binary packets reach fireDataIn after the
            // version exchange.
            setReadEnabled(true);

            // Wait until key exchange is complete.
            while (kexState != 4)
            {
                // The wait ends when the NEWKEYS handler sets kexState to 4, or with code 1001
                // when the peer disconnects first.
                if (!isConnected())
                {
                    String message = "Other end disconnected during key " +
                        "negotiation.";
                    throw new ConfigException(1001, message);
                }

                doEvents();
            }
        }
    }

    /**
     * Returns the text from the first SSH- (any case) when it is not already at the start; e.g.
     * "Welcome\r\nSSH-2.0-x" becomes "SSH-2.0-x", and a string starting with SSH- or lacking it is
     * returned unchanged.
     */
    private String validateSignatureAlgorithms(String s)
    {
        int index = s.toUpperCase().indexOf("SSH-");
        if (index > 0)
        {
            return s.substring(index);
        }
        return s;
    }

    /**
     * Calls onKexStart, then hashes both version strings without banner text, both KEXINIT
     * payloads, the host key and the DH values with kexHash. Group exchange adds the size fields,
     * prime and generator before the three DH values. Failure raises code 1011; the first
     * successful hash also becomes sessionId.
     */
    protected void computeExchangeHash()
    {
        // Calculate hash.
        onKexStart();

        PacketBuffer3 hashMaterial = new PacketBuffer3();
        hashMaterial.writeString(validateSignatureAlgorithms(clientVersion));
        hashMaterial.writeString(validateSignatureAlgorithms(serverVersion));
        hashMaterial.writeBlob(clientKexPayload);
        hashMaterial.writeBlob(serverKexPayload);
        hashMaterial.writeBlob(serverHostKey);

        if (SshAlgorithms.isGroupExchange(kexAlgorithm))
        {
            if (!gexFixed)
            {
                hashMaterial.writeInt(gexMin);
            }

            hashMaterial.writeInt(gexPreferred);

            if (!gexFixed)
            {
                hashMaterial.writeInt(gexMax);
            }

            // toByteArray keeps the sign byte, giving the two's-complement form an SSH mpint uses
            // for positive values.
            hashMaterial.writeBlob(dhPrime.toByteArray());
            hashMaterial.writeBlob(dhGenerator.toByteArray());
            hashMaterial.writeBlob(dhRemotePublic.toByteArray());
            hashMaterial.writeBlob(dhSecondValue.toByteArray());
            hashMaterial.writeBlob(dhPublicKey.toByteArray());
        }
        else
        {
            hashMaterial.writeBlob(dhRemotePublic.toByteArray());
            hashMaterial.writeBlob(dhSecondValue.toByteArray());
            hashMaterial.writeBlob(dhPublicKey.toByteArray());
        }

        try
        {
            exchangeHash = kexHash.digest(
                hashMaterial.toByteArray());
        }
        catch (ProcessingException exc)
        {
            String message = "Failed to generate exchange hash: " +
                ConfigException.getErrorMessage(exc);
            throw new ConfigException(1011, message);
        }

        if (sessionId == null)
        {
            sessionId = exchangeHash;
        }
    }

    /**
     * Both getters compute lazily, so the DH values, payloads, host key and kexHash must be in
     * place before either is first called.
     */
    public byte[] getExchangeHash()
    {
        if (exchangeHash == null)
        {
            computeExchangeHash();
        }

        return exchangeHash;
    }

    public byte[] getSessionId()
    {
        if (sessionId == null)
        {
            computeExchangeHash();
        }

        return sessionId;
    }

    /**
     * Derives client values with letters A, C, E and server values with B, D, F, sized by
     * CipherAlgorithms for the negotiated cipher and MAC; MAC keys are not derived for AEAD
     * ciphers and keep their earlier values.
     */
    protected void deriveKeys()
    {
        clientIv = deriveKey('A', CipherAlgorithms.blockSize(clientCipher));
        clientEncKey = deriveKey('C', CipherAlgorithms.keySize(clientCipher));
        if (!isAeadCipher(clientCipher))
        {
          clientMacKey = deriveKey('E', CipherAlgorithms.macLength(clientMac, bugCompatibleHmac));
        }
        serverIv = deriveKey('B', CipherAlgorithms.blockSize(serverCipher));
        serverEncKey = deriveKey('D', CipherAlgorithms.keySize(serverCipher));
        if (!isAeadCipher(serverCipher))
        {
          serverMacKey = deriveKey('F', CipherAlgorithms.macLength(serverMac, bugCompatibleHmac));
        }
    }

    /**
     * Hashes the dhPublicKey bytes as a blob, the exchange hash, the id letter and sessionId with
     * kexHash, then extends the result by hashing the blob, the exchange hash and the key so far
     * until length bytes exist. Example: a 32-byte key with SHA1 takes 20 bytes from the first
     * digest and 12 from a second, and copyLength reaching 40 ends the loop. Digest failures raise
     * code 1012.
     */
    public byte[] deriveKey(char id, int length)
        throws ConfigException
    {
        try
        {
            byte[] key = new byte[length];
            byte[] exchangeHash = getExchangeHash();
            byte[] sharedSecret = dhPublicKey.toByteArray();
            PacketBuffer3 hashInput = new PacketBuffer3();
            hashInput.writeBlob(sharedSecret);
            hashInput.writeRaw(exchangeHash);
            hashInput.writeByte((byte)id);
            hashInput.writeRaw(sessionId);
            byte[] currentKey = kexHash.digest(hashInput.toByteArray());

            int copyLength = Math.min(currentKey.length, length);
            System.arraycopy(currentKey, 0, key, 0, copyLength);

            while (copyLength < key.length)
            {
                hashInput = new PacketBuffer3();
                hashInput.writeBlob(sharedSecret);
                hashInput.writeRaw(exchangeHash);
                hashInput.writeRawRange(key, 0, copyLength);

                byte[] stage = kexHash.digest(hashInput.toByteArray());
                int stageLength = Math.min(length - copyLength, stage.length);
                System.arraycopy(stage, 0, key, copyLength, stageLength);
                copyLength += stage.length;
            }

            return key;
        }
        catch (ProcessingException exc)
        {
            String message = "Failed to calculate key '" + id + "': " +
                ConfigException.getErrorMessage(exc);
            throw new ConfigException(1012, message);
        }
    }

    /**
     * Called in the NEWKEYS handler right after onNewKeys when sendLocalKeysAfterRemoteKeys is
     * set.
     */
    protected abstract void onKeysApplied() throws ConfigException;

    /**
     * Initializes the outgoing cipher context using the negotiated
     * algorithm/keys.
     *
     * @param encryptionAlgorithm Cipher to use.
     * @param ivKey              Initialization vector.
     * @param key1              Encryption key.
     * @param macAlgorithm        MAC algorithm.
     * @param key2               MAC key.
     * @param compressionAlgorithm     Compression algorithm.
     */
    protected void initOutgoingCipher(String encryptionAlgorithm,
                                      byte[] ivKey,
                                      byte[] key1,
                                      String macAlgorithm,
                                      byte[] key2,
                                      String compressionAlgorithm)
        throws ConfigException
    {
        try
        {
            // Cleared first because createCipher sets outNonce only for CTR and GCM ciphers.
            outNonce = null;
            outCipher = createCipher(encryptionAlgorithm, 1, key1, ivKey);
            outBlockSize =
                CryptoUtils.getMaxValue(outCipher);

            // Discard the first 1536 bytes of the arcfour keystream.
            if (encryptionAlgorithm.equals("arcfour128") ||
                encryptionAlgorithm.equals("arcfour256"))
            {
                try
                {
                    outCipher.transformBlock(
                        new byte[1536], 0, 1536, new byte[1536], 0);
                }
                catch (Exception exc)
                {
                }
            }

            if (macAlgorithm.equals("none"))
            {
                outMac = null;
                outMacLength = 0;
            }
            else
            {
                // Builds the engine name from the first two dash-separated parts: hmac-sha1
                // becomes hmacsha1, hmac-sha2-512 becomes hmacsha2 and then hmacsha512, and
                // hmac-sha2 alone or with 256 becomes hmacsha256.
                String[] nameParts = Util.split(macAlgorithm, "-");
                String algo = Util.joinRange("", nameParts, 0, 2);

                if (algo.equals("hmacsha2"))
                {
                    if (nameParts.length < 3 ||
                        nameParts[2].equals("256"))
                    {
                        algo = "hmacsha256";
                    }
                    else
                    {
                        algo = "hmacsha" + nameParts[2];
                    }
                }

                outMac = null;

                // Try to generate via optimized method.
                if (SecurityProvider.current()
                    instanceof DefaultCryptoProvider)
                {
                    // A failure of the optimised lookup is ignored and the generic engine is used
                    // below.
                    try
                    {
                        outMac = CryptoUtils.getRandomEngine(algo, true);
                    }
                    catch (Exception exc)
                    {
                    }
                }

                if (outMac == null)
                {
                    outMac = CryptoUtils.getRandomEngine(algo);
                }

                CryptoUtils.setVerifyInput(outMac, key2);
                outMacLength = CryptoUtils.getMacBits(
                    outMac);

                // Names containing -96 keep only 96 bits of the MAC, then the bit count becomes
                // bytes: 96 gives 12, a 160-bit MAC gives 20.
                if (macAlgorithm.indexOf("-96") > -1)
                {
                    outMacLength = 96;
                }

                outMacLength /= 8;
            }

            // Only the exact name zlib starts compression here; other names leave it off until
            // initCompression turns it on for both directions.
            if (compressionAlgorithm.equals("zlib"))
            {
                outDeflater = new Deflater();
                outDeflateBuffer = new byte[65536];
            }
            else
            {
                outDeflater = null;
                outDeflateBuffer = null;
            }

            outCompressionStarted = false;
        }
        catch (ProcessingException exc)
        {
            String message = "Error calculating encryption keyset: " +
                ConfigException.getErrorMessage(exc);
            throw new ConfigException(1006, message);
        }
    }

    protected BlockTransform createCipher(String encryptionAlgorithm,
                                          int type,
                                          byte[] key,
                                          byte[] ivKey)
        throws ProcessingException
    {
        BlockCipherSpec3 cipherDetails = null;
        boolean sub = false;
        byte[] ivData = ivKey;

        if (encryptionAlgorithm.endsWith("-gcm@openssh.com") &&
            encryptionAlgorithm.startsWith("aes"))
        {
            if (useFipsCompliant)
            {
                throw new ConfigException(702,
                    "Could not create symmetric algorithm: " +
                    encryptionAlgorithm + ". Not supported in " +
                    "FIPS mode.");
            }

            if (type == 0)
            {
                inNonce = ivKey.clone();
            }
            else
            {
                outNonce = ivKey.clone();
            }

            return new AeadPacketCipher(key, ivData, 128, type != 0);
        }
        else if (encryptionAlgorithm.endsWith("-ctr"))
        {
            // Drops the 4-character -ctr suffix, e.g. aes128-ctr becomes aes128.
            String realType = encryptionAlgorithm.substring(0,
                encryptionAlgorithm.length() - 4);

            // Try to get/generate block cipher via optimized method.
            if (SecurityProvider.current() instanceof DefaultCryptoProvider)
            {
                try
                {
                    cipherDetails = CryptoUtils.getSymmetricCipher(realType, true);
                }
                catch (Exception exc)
                {
                }
            }

            if (cipherDetails == null)
            {
                cipherDetails = CryptoUtils.getSymmetricCipher(realType);
            }

            CryptoUtils.setCipherMode(cipherDetails, 2);
            ivData = null;
            sub = true;
        }
        else
        {
            // Try to get/generate block cipher via optimized method.
            if (SecurityProvider.current() instanceof DefaultCryptoProvider)
            {
                try
                {
                    cipherDetails = CryptoUtils.getSymmetricCipher(
                        encryptionAlgorithm, true);
                }
                catch (Exception exc)
                {
                }
            }

            if (cipherDetails == null)
            {
                cipherDetails = CryptoUtils.getSymmetricCipher(
                    encryptionAlgorithm);
            }

            CryptoUtils.setCipherMode(cipherDetails, 1);
        }

        CryptoUtils.setCipherFlag(cipherDetails, 1);

        if (type == 0)
        {
            // CTR decryption runs the cipher forward to produce the same keystream, hence an
            // encryptor on the incoming side too.
            if (sub)
            {
                inNonce = ivKey.clone();
                return cipherDetails.newEncryptor(key, ivData);
            }
            else
            {
                inNonce = null;
                return cipherDetails.newDecryptor(key, ivData);
            }
        }
        else
        {
            if (sub)
            {
                outNonce = ivKey.clone();
            }
            else
            {
                outNonce = null;
            }

            return cipherDetails.newEncryptor(key, ivData);
        }
    }

    /**
     * Called when NEWKEYS arrives at kexState 3, before kexState becomes 4, so senders waiting in
     * sendPacketNow stay blocked until it returns.
     */
    protected abstract void onNewKeys() throws ConfigException;

    /**
     * Mirror of initOutgoingCipher for received packets; it also sizes inMacBuffer to the MAC
     * length, giving an empty array when the MAC is none.
     */
    protected void initIncomingCipher(String encryptionAlgorithm,
                                      byte[] ivKey,
                                      byte[] key1,
                                      String macAlgorithm,
                                      byte[] key2,
                                      String compressionAlgorithm)
        throws ConfigException
    {
        try
        {
            inNonce = null;
            inCipher = createCipher(encryptionAlgorithm, 0, key1, ivKey);
            inBlockSize =
                CryptoUtils.getMaxValue(inCipher);

            // Discard the first 1536 bytes of the arcfour keystream.
            if (encryptionAlgorithm.equals("arcfour128") ||
                encryptionAlgorithm.equals("arcfour256"))
            {
                try
                {
                    inCipher.transformBlock(
                        new byte[1536], 0, 1536, new byte[1536], 0);
                }
                catch (Exception exc)
                {
                }
            }

            if (macAlgorithm.equals("none"))
            {
                inMac = null;
                inMacLength = 0;
            }
            else
            {
                String[] nameParts = Util.split(macAlgorithm, "-");
                String algo = Util.joinRange("", nameParts, 0, 2);

                if (algo.equals("hmacsha2"))
                {
                    if (nameParts.length < 3 ||
                        nameParts[2].equals("256"))
                    {
                        algo = "hmacsha256";
                    }
                    else
                    {
                        algo = "hmacsha" + nameParts[2];
                    }
                }

                inMac = null;

                // Try to generate via optimized method.
                if (SecurityProvider.current()
                    instanceof DefaultCryptoProvider)
                {
                    try
                    {
                        inMac = CryptoUtils.getRandomEngine(algo, true);
                    }
                    catch (Exception exc)
                    {
                    }
                }

                if (inMac == null)
                {
                    inMac = CryptoUtils.getRandomEngine(
                        algo);
                }

                CryptoUtils.setVerifyInput(inMac, key2);
                inMacLength = CryptoUtils.getMacBits(
                    inMac);

                if (macAlgorithm.indexOf("-96") > -1)
                {
                    inMacLength = 96;
                }

                inMacLength /= 8;
            }

            inMacBuffer = new byte[inMacLength];

            if (compressionAlgorithm.equals("zlib"))
            {
                inInflater = new DeflateDecoder();
                inInflateBuffer = new byte[65536];
            }
            else
            {
                inInflater = null;
                inInflateBuffer = null;
            }

            inCompressionStarted = false;
        }
        catch (ProcessingException exc)
        {
            String message = "Error calculating decryption keyset: " +
                ConfigException.getErrorMessage(exc);
            throw new ConfigException(1006, message);
        }
    }

    /**
     * With a counter, each step encrypts the counter block, XORs it into one counter-sized chunk
     * and increments the counter in place, so the keystream continues across calls. length must be
     * a multiple of the counter size: fireDataIn passes whole blocks and sendPacketNow a padded
     * length. Example: 32 bytes with a 16-byte counter take two steps and advance the counter by
     * 2.
     */
    protected int cryptCtrMode(BlockTransform transform,
                               byte[] ivKey,
                               byte[] plaintext,
                               int index,
                               int length,
                               byte[] ciphertext,
                               int outputStart)
        throws Exception
    {
        // No IV key means no need to initialize a CTR-like mode.
        if (ivKey != null)
        {
            int toEncrypt = length;
            byte[] counter = new byte[ivKey.length];
            while (toEncrypt > 0)
            {
                transform.transformBlock(
                    ivKey, 0, ivKey.length, counter, 0);

                for (int i = 0; i < ivKey.length; i++)
                {
                    ciphertext[outputStart + i] = (byte)
                        (counter[i] ^ plaintext[index + i]);
                }

                outputStart += ivKey.length;
                index += counter.length;
                toEncrypt -= counter.length;
                incrementCounter(ivKey);
            }

            return length;
        }
        else
        {
            return transform.transformBlock(
                plaintext, index, length, ciphertext, outputStart);
        }
    }

    /**
     * Increments the given CTR integer value.
     *
     * @param ivKey           Value to increment.
     */
    public static void incrementCounter(byte[] ivKey)
    {
        // Increment in big-endian 4-byte words, carrying into the
        // preceding word on overflow.
        for (int i = ivKey.length - 4; i > 0; i -= 4)
        {
            // Example with 16 bytes ending 00 00 00 01 FF FF FF FF: the last word overflows to
            // zero, the loop moves to the word before and writes 00 00 00 02, then stops.
            long chunk = Util.readUInt(ivKey, i, 4) + 1L;

            if (chunk <= 0xffffffffL)
            {
                Util.writeUInt(chunk, ivKey, i, 4);
                break;
            }
            else
            {
                Util.writeUInt(0L, ivKey, i, 4);
            }
        }
    }

    /**
     * Returns the certificate's key type code, or 0 when there is no certificate or it lacks a
     * private key.
     */
    protected int getCertificateKeyType()
    {
        if (certificate != null &&
            certificate.hasPrivateKey())
        {
            return certificate.getKeyTypeCode();
        }

        return 0;
    }

    /**
     * Encodes the public part of certificate as an SSH key blob: ssh-rsa with exponent then
     * modulus, ssh-dss with p, q, g and y, and EC or EdDSA keys through their helpers.
     * BigInteger(1, bytes) restores the sign byte that convertKey removed; certificate must not be
     * null.
     */
    protected byte[] buildHostKeyBlob()
    {
        PacketBuffer3 buffer = new PacketBuffer3();
        Object keyInfo = convertKey(certificate, true);

        if (keyInfo instanceof AttributeBag)
        {
            AttributeBag rsaParams = (AttributeBag)keyInfo;
            buffer.writeString("ssh-rsa");
            buffer.writeBlob(new BigInteger(1, rsaParams.publicExponent).toByteArray());
            buffer.writeBlob(new BigInteger(1, rsaParams.modulus).toByteArray());
        }
        else if (keyInfo instanceof CryptoParams2)
        {
            if (EcCryptoKey.isEdDsaParams((CryptoParams2)keyInfo))
            {
                SshEdKeyHandler.applySshAlgorithm((CryptoParams2)keyInfo, buffer);
            }
            else
            {
                EncryptedEcKey.writeEcdsaParams((CryptoParams2)keyInfo, buffer);
            }
        }
        else
        {
            DsaKeyData2 dsaParams = (DsaKeyData2)keyInfo;
            buffer.writeString("ssh-dss");
            buffer.writeBlob(new BigInteger(1, dsaParams.p).toByteArray());
            buffer.writeBlob(new BigInteger(1, dsaParams.q).toByteArray());
            buffer.writeBlob(new BigInteger(1, dsaParams.g).toByteArray());
            buffer.writeBlob(new BigInteger(1, dsaParams.y).toByteArray());
        }

        return buffer.toByteArray();
    }

    /**
     * Plain ssh-rsa or ssh-dss names and EC or EdDSA certificates get the bare key blob; every
     * other case gets the certificate's own encoded bytes.
     */
    protected byte[] getSignatureKeyBlob(String serverKeyAlgorithm)
    {
        if (Util.sameText("ssh-rsa", serverKeyAlgorithm) ||
            Util.sameText("ssh-dss", serverKeyAlgorithm) ||
            getCertificateKeyType() == 3 ||
            getCertificateKeyType() == 4)
        {
            return buildHostKeyBlob();
        }

        return applySocketOptions().getCertificateBytes();
    }

    /**
     * Handles a channel open from the peer: finds a free local id, lets onChannelOpenRequest
     * accept or refuse, and answers with a confirmation carrying a 1 MiB window and 16 KiB
     * packets, or a failure with reason 2.
     */
    protected void handleChannelOpen(PacketBuffer3 packet)
    {
        int nextChannel = nextChannelId;

        // Find a channel.
        while (ArrayUtil.get(channels, "" +
               nextChannel) != null)
        {
            // Ids wrap modulo maxChannelCount. Example: with 4 allowed, ids 2, 3 and 0 taken and
            // nextChannelId 2, the search tries 3, 0 and 1 and picks 1; returning to the start
            // means every id is busy and code 1020 is thrown.
            nextChannel = (nextChannel + 1) % setFireFromMaster();

            // Give up once every channel id has been tried.
            if (nextChannel == nextChannelId)
            {
                throw new ConfigException(1020,
                    "No channels available.");
            }
        }

        nextChannelId = nextChannel;
        // Fields are read in wire order: channel type, the peer's channel id, initial window,
        // maximum packet size; the remaining bytes go to the callback as payload.
        String type = packet.readString();
        int channelId = packet.readInt();
        long windowSize = packet.readInt();
        int packetSize = packet.readInt();
        byte[] payload = packet.getBytes(packet.getPosition(), packet.getLength() -
            packet.getPosition());

        // Ask whether the client wants this.
        boolean[] accepted = new boolean[] {false};
        onChannelOpenRequest("" + nextChannelId, type, payload, accepted);

        if (!accepted[0])
        {
            packet = createPacket((byte) 92);
            packet.writeInt(channelId);
            packet.writeInt(2);
            packet.writeString("Connection denied by software.");
            packet.writeString("");
        }
        else
        {
            SshChannel channel = createChannel(this, type, "" + nextChannelId);
            channel.setLocalParameters(nextChannelId, 1048576,
                16384);
            channel.setRemoteParameters(channelId, windowSize, packetSize);
            ArrayUtil.put(channels, "" + nextChannelId,
                      channel);

            packet = createPacket((byte) 91);
            packet.writeInt(channel.getRemoteChannelId());
            packet.writeInt(channel.getLocalChannelId());
            packet.writeInt(channel.getLocalWindow());
            packet.writeInt(channel.getMaxPacketSize());
            // The channel is already in the table when onChannelOpened runs, and the confirmation
            // is sent after it returns.
            onChannelOpened(channel);
        }

        sendPacket(packet);
    }

    /**
     * Factory that subclasses can override to supply their own channel type.
     */
    protected SshChannel createChannel(SshTransport ioTransport,
                                     String channelType,
                                     String channelId)
    {
        return new SshChannel(ioTransport, channelType, "" + channelId);
    }

    protected SshChannel getChannel(String idStr)
    {
        if (!channels.containsKey(idStr))
        {
            throw new ConfigException(1021,
                "Invalid channel id.");
        }

        return (SshChannel)ArrayUtil.get(
            channels, idStr);
    }

    /**
     * Reads the recipient id at the current position. Unknown ids return null with
     * ignoreInvalidPackets and otherwise throw code 1023. For data messages the whole packet
     * length is charged to the local window, and an exhausted window is refilled at once when keys
     * are complete and the channel adjusts automatically.
     */
    protected SshChannel getChannelFromPacket(PacketBuffer3 packet,
                                            boolean dataPacket)
    {
        String idStr = "" + packet.readInt();

        if (!channels.containsKey(idStr))
        {
            if (ignoreInvalidPackets)
            {
                // Ignore the packet.
                return null;
            }

            throw new ConfigException(
                1023,
                "Received channel message with an invalid channel id.");
        }

        SshChannel channel = (SshChannel)
            ArrayUtil.get(channels, idStr);

        // Adjust data window.
        if (dataPacket)
        {
            channel.consumeLocalWindow(packet.getLength());

            // Send window adjustment message.
            if (channel.getLocalWindow() <= 0 &&
                isKexComplete() &&
                channel.isAutoAdjustWindow())
            {
                sendWindowAdjust(channel);
            }
        }

        return channel;
    }

    /**
     * Refills the local window to maxWindowSize. Example: a window of -100 with the default 1 MiB
     * sends an increase of 1048676 and grows the local window by the same amount.
     */
    protected void sendWindowAdjust(SshChannel channel)
    {
        int size = maxWindowSize - channel.getLocalWindow();
        PacketBuffer3 adjustPacket = createPacket((byte) 93);
        adjustPacket.writeInt(channel.getRemoteChannelId());
        adjustPacket.writeInt(size);
        sendPacket(adjustPacket);
        channel.growLocalWindow(size);
    }

    /**
     * Sends EOF first when sendEofBeforeClose is set, then closes; the table entry is not removed
     * here.
     */
    public void closeChannel(SshChannel channel)
    {
        if (sendEofBeforeClose)
        {
            channel.sendEof();
        }

        channel.close();
    }

    /**
     * Sends a service request and blocks until a service accept arrives; other packets arriving
     * meanwhile go through handlePacket.
     */
    protected void requestService(String service)
    {
        logMessage("Requesting service: " + "\"" + service + "\".");

        PacketBuffer3 request = createPacket((byte) 5);
        request.writeString(service);
        sendAndWaitFor(request, (byte) 6);
        logMessage("Service request \"" +
            service + "\" accepted.");
    }

    /**
     * Wraps chooseAlgorithm, throwing code 1003 with the remote list when nothing matches and
     * logging the choice otherwise.
     */
    private String negotiateAlgorithm(String[] local,
                                      String[] remote,
                                      String type)
    {
        String algorithm = chooseAlgorithm(local, remote);

        if (algorithm == null)
        {
            String message = "Could not negotiate " + type +
                " algorithm. Remote host supports the following " +
                "algorithms: \"" + Util.join(remote, ",") + "\".";
            throw new ConfigException(1003, message);
        }

        logMessage("Selected " + type +
            " algorithm: " + "\"" + algorithm + "\".");
        return algorithm;
    }

    /**
     * Must return null when nothing matches, which negotiateAlgorithm turns into an error;
     * findCommonAlgorithm is one ready implementation.
     */
    protected abstract String
        chooseAlgorithm(String[] local, String[] remote);

    /**
     * Local order wins and comparison ignores case; the local spelling is returned. Example: local
     * {a, b} and remote {b, a} give a; no overlap, including an empty list, gives null.
     */
    protected static String findCommonAlgorithm(String[] local,
                                                String[] remote)
    {
        for (int i = 0; i < local.length; i++)
        {
            for (int j = 0; j < remote.length; j++)
            {
                if (Util.sameText(local[i], remote[j]))
                {
                    return local[i];
                }
            }
        }

        return null;
    }

    /**
     * Payload byte 0 is the message type; it is read by index, so the read position does not move.
     */
    public static int getPacketType(PacketBuffer3 pkt)
    {
        return pkt.getByteAt(0);
    }

    protected void adjustChannelWindow(SshChannel channel,
                                       int incrementSize)
    {
        channel.growRemoteWindow(incrementSize);
    }

    /**
     * Dispatches one payload by message type and returns false when it was not consumed, which
     * makes fireDataIn queue it for waitForPacketType or processPendingPackets. Every call
     * refreshes the keepalive deadline and count. During a renegotiation, channel messages return
     * false and wait in the queue until NEWKEYS replays it.
     */
    protected boolean handlePacket(PacketBuffer3 packet)
    {
        // Record receipt of data from remote end.
        keepAliveDeadline = System.currentTimeMillis() +
            (getNoCredentials() * 1000);
        keepAliveCount = 0;

        // Reset the state if we are doing a key renegotiation and receive
        // a KEXINIT packet.
        if (renegotiating &&
            getPacketType(packet) == 20)
        {
            // A remote KEXINIT while renegotiating resets kexState to 0, so the KEXINIT case
            // treats it as the answer to the one already sent.
            kexState = 0;
            renegotiating = false;
        }

        switch (getPacketType(packet))
        {
        case 1:
        {
            // Disconnect connection.
            int err = packet.readInt();
            // Reads reason code, description and language in order, logs them and changes the
            // connection.
            String description = packet.readString();
            packet.readString();
            logMessage("Disconnected: " + "[" + err +
                "] " + description);
            changeConnection(false, false);
            break;
        }
        case 2:
        {
            // Ignore.
            break;
        }
        case 20:
        {
            // Algorithm negotiation.
            if (kexState == 4)
            {
                // A KEXINIT after completed keys is a peer-initiated rekey, so the local KEXINIT
                // is sent first; state 0 means ours is already out, and any other state is
                // rejected with code 13003.
                logMessage("Server requested renegotiation of SSH " +
                    "session keys. Beginning key exchange.");
                sendKexInit();
            }
            else if (kexState != 0)
            {
                throw new ConfigException(13003,
                    "Received unexpected message SSH_MSG_KEXINIT " +
                    "during kex exchange.");
            }

            handleKexInit(packet);
            // State 1 records that both KEXINITs are known and the algorithms are chosen.
            kexState = 1;
            break;
        }
        case 21:
        {
            // Key negotiation complete.
            if (kexState != 3)
            {
                throw new ConfigException(13003,
                    "Received unexpected message SSH_MSG_NEWKEYS.");
            }

            // Receiving NEWKEYS in any state but 3 raises code 13003 above.
            onNewKeys();

            if (sendLocalKeysAfterRemoteKeys)
            {
                onKeysApplied();
            }

            logMessage("Key exchange complete.");

            kexState = 4;
            // The byte counter restarts, windows exhausted during the exchange are refilled, and
            // queued packets are replayed in order.
            bytesSinceRekey = 0;

            AsyncResult enumer = ArrayUtil.iterate(channels.values());

            while (enumer.hasMore())
            {
                SshChannel channel = (SshChannel)enumer.next();

                if (channel.getLocalWindow() <= 0)
                {
                    sendWindowAdjust(channel);
                }
            }

            processPendingPackets();
            break;
        }
        case 80:
        {
            // Only OpenSSH keepalive global requests are handled; any other request restores the
            // read position and returns false so a later reader parses it from the start. A wanted
            // reply is a bare type-82 message, which logPacket lists as SSH_MSG_REQUEST_FAILURE.
            int startPos = packet.getPosition();
            String requestType = packet.readString();
            boolean wantReply = packet.readBoolean();

            if (Util.sameText(requestType,
                         "keepalive@openssh.com"))
            {
                if (wantReply)
                {
                    PacketBuffer3 responsePacket = createPacket((byte) 82);
                    sendPacket(responsePacket);
                }
            }
            else
            {
                packet.setPosition(startPos);
                return false;
            }

            break;
        }
        case 90:
        {
            if (renegotiating)
            {
                return false;
            }

            handleChannelOpen(packet);

            // nextChannelId still holds the id handleChannelOpen chose, so that channel gets the
            // default idle timeout; the deadline uses the inherited timeoutMultiplier.
            if (getDefaultChannelIdleTimeout() > 0)
            {
                try
                {
                    SshChannel lastChannel =
                        getChannel(nextChannelId + "");
                    lastChannel.setIdleTimeout(getDefaultChannelIdleTimeout());
                    lastChannel.setIdleDeadline(
                        System.currentTimeMillis() + lastChannel.getIdleTimeout() *
                            timeoutMultiplier);
                }
                catch (ConfigException se)
                {
                    reportError(se);
                }
            }
            onChannelOpenSuccess("" + nextChannelId);
            break;
        }
        case 93:
        {
            if (renegotiating)
            {
                return false;
            }

            SshChannel channel = getChannelFromPacket(packet, false);
            if (channel != null)
            {
                adjustChannelWindow(channel, packet.readInt());
            }

            break;
        }
        case 94:
        {
            if (renegotiating)
            {
                return false;
            }

            SshChannel channel = getChannelFromPacket(packet, true);
            if (channel != null)
            {
                // Each data message pushes the idle deadline forward.
                if (channel.getIdleTimeout() > 0)
                {
                    channel.setIdleDeadline(
                        System.currentTimeMillis() + channel.getIdleTimeout() *
                            timeoutMultiplier);
                }

                // Channels with a record length collect the data blob for record assembly; others
                // get the packet, positioned after the channel id, through onChannelData.
                if (channel.getRecordLength() > 0)
                {
                    channel.appendRecordData(packet.readBlob());
                }
                else
                {
                    onChannelData(channel, packet);
                }
            }
            break;
        }
        case 95:
        {
            if (renegotiating)
            {
                return false;
            }

            SshChannel channel = getChannelFromPacket(packet, true);
            if (channel != null)
            {
                onChannelExtendedData(channel, packet);
            }
            break;
        }
        case 96:
        {
            if (renegotiating)
            {
                return false;
            }

            SshChannel channel = getChannelFromPacket(packet, false);

            if (channel == null)
            {
                break;
            }

            logMessage("Reached end of data channel [" +
                channel.getId() + "].");
            onChannelEndOfData(channel);
            break;
        }
        case 97:
        {
            if (renegotiating)
            {
                return false;
            }

            SshChannel channel = getChannelFromPacket(packet, false);

            if (channel == null)
            {
                break;
            }

            // Closes this side, drops the entry under the local id and then notifies the subclass.
            closeChannel(channel);
            channels.remove("" + channel.getLocalChannelId());
            logMessage("SSH channel [" +
                           channel.getId() + "] closed.");
            onChannelClosed(channel);
            break;
        }
        case 98:
        {
            if (renegotiating)
            {
                return false;
            }

            SshChannel channel = getChannelFromPacket(packet, false);

            if (channel == null)
            {
                break;
            }

            String request = packet.readString();
            boolean wantResponse = packet.readBoolean();
            boolean[] accepted = new boolean[] {false};

            // A PuTTY winadj request sets rekeyThreshold to 0, which stops threshold-based
            // rekeying, and is left unaccepted; an OpenSSH keepalive is accepted; anything else is
            // decided by onChannelRequest through accepted[0].
            if (puttyCompatible &&
                request.equalsIgnoreCase("winadj@putty.projects.tartarus.org"))
            {
                rekeyThreshold = 0L;
            }
            else if (request.
                equalsIgnoreCase("keepalive@openssh.com"))
            {
                accepted[0] = true;
            }
            else
            {
                onChannelRequest(channel, request, packet, accepted);
            }

            // A wanted reply is a success (99) or failure (100) message sent through the channel.
            if (wantResponse)
            {
                PacketBuffer3 reply = null;

                if (accepted[0])
                {
                    reply = createPacket((byte) 99);
                }
                else
                {
                    reply = createPacket((byte) 100);
                }
                reply.writeInt(channel.getRemoteChannelId());
                channel.sendPacket(reply);
            }

            // onChannelRequestReply runs only for accepted requests other than keepalives.
            if (accepted[0] &&
                !request.equalsIgnoreCase("keepalive@openssh.com"))
            {
                onChannelRequestReply(channel, request, packet);
            }
            break;
        }
        default:
        {
            // Unknown types return false and end up in the pending queue.
            return false;
        }
        }

        return true;
    }

    /**
     * Replays queued packets from the head while handlePacket consumes them and stops at the first
     * one it still declines, leaving that one at the head. handled starts true so that a packet
     * whose handling throws is removed before the exception propagates.
     */
    private void processPendingPackets()
    {
        synchronized (lock)
        {
            while (pendingPackets.size() > 0)
            {
                boolean handled = true;
                try
                {
                    handled = handlePacket((PacketBuffer3)
                        pendingPackets.elementAt(0));
                    if (handled)
                    {
                        continue;
                    }
                }
                finally
                {
                    if (handled)
                    {
                        pendingPackets.removeElementAt(0);
                    }
                }

                break;
            }
        }
    }

    /**
     * Switches both directions to zlib with fresh buffers and header flags, whatever names were
     * passed to the cipher initialisers.
     */
    protected void initCompression()
    {
        inInflater = new DeflateDecoder();
        inInflateBuffer = new byte[65536];
        inCompressionStarted = false;

        outDeflater = new Deflater();
        outDeflateBuffer = new byte[65536];
        outCompressionStarted = false;
    }

    /**
     * Copies received bytes after inRead, failing with code 1015 when inBuffer has no room, then
     * decrypts as much as possible in place: GCM processes all new bytes, other ciphers only whole
     * blocks. Example: block 16, inRead 40 and inDecrypted 16 decrypt 16 bytes and leave 8 for
     * later.
     */
    private void appendToInBuffer(byte[] response, int index, int length)
        throws Exception
    {
        try
        {
            // First copy the entire response into the buffer.
            System.arraycopy(response, index, inBuffer, inRead, length);
        }
        catch (Exception exc)
        {
            String message = "Packet processing failed: " +
                ConfigException.getErrorMessage(exc);
            throw new ConfigException(exc, 1015, message);
        }

        inRead += length;

        if (isInboundGcm())
        {
            inDecrypted += ((AeadPacketCipher)inCipher).processChunk(
                inNonce, inBuffer, inDecrypted, inRead - inDecrypted,
                inBuffer, inDecrypted);
        }
        else
        {
            if (inCipher != null)
            {
                int decryptLength =
                    ((inRead - inDecrypted) / inBlockSize) *
                    inBlockSize;

                if (decryptLength > 0)
                {
                    try
                    {
                        inDecrypted +=
                            cryptCtrMode(inCipher,
                                inNonce, inBuffer, inDecrypted,
                                decryptLength, inBuffer, inDecrypted);
                    }
                    catch (Exception exc)
                    {
                        String message = "Packet decryption failed: " +
                            ConfigException.getErrorMessage(exc);
                        throw new ConfigException(1015, message);
                    }
                }
            }
        }
    }

    /**
     * Reassembles packets from arbitrary chunks: a response may hold part of a packet or several
     * packets, and the loop runs until every byte is consumed, resuming in processState on the
     * next call. Each finished packet is MAC-checked, stripped of padding, inflated, dispatched
     * and may trigger a rekey. Errors go to reportError instead of being thrown.
     */
    @Override
    public void fireDataIn(byte[] response, boolean asynchronous)
    {
        try
        {
            if (logDebug)
            {
                debugLog("Received " + response.length + " bytes:\r\n" +
                         hexDump(response));
                debugLog("Parameters:\r\n" +
                         "  SingleLineMode:  " + isSingleLineMode() + "\r\n" +
                         "  ProcessState:    " +
                         processState + "\r\n" +
                         "  InRead:          " + inRead + "\r\n" +
                         "  InDecrypted:     " + inDecrypted + "\r\n" +
                         "  InPacketLength:  " + inPacketLength +
                         "\r\n" +
                         "  BlockSize:       " + inBlockSize + "\r\n" +
                         "  InMacLength:     " + inMacLength + "\r\n" +
                         "  InMacIndex:      " + inMacIndex + "\r\n");
            }

            // Line mode belongs to the version exchange, which reads its data through
            // readResponse.
            if (isSingleLineMode())
            {
                return;
            }

            // Logic for receiving the responses at each state.
            int index = 0;
            int responseLength = response.length;

            while (responseLength > 0)
            {
                int copyLength;

                switch (processState)
                {
                // Initialization state.
                case 0:
                {
                    // Falls through to state 1 with all counters cleared for a new packet.
                    inMacIndex = 0;
                    inDecrypted = 0;
                    inRead = 0;
                    inPacketLength = 0;
                    processState = 1;
                    // No break.
                }
                case 1:
                {
                    // Read up to the block length first, or if the stream
                    // mode is GCM then the length field first.
                    int dataLimit = isInboundGcm() ? 4 : inBlockSize;
                    // Takes only what is missing from the first chunk, so the next packet's bytes
                    // stay in response.
                    int bodyLength = Math.min(
                        responseLength, dataLimit - inRead);
                    appendToInBuffer(response, index, bodyLength);

                    index += bodyLength;
                    responseLength -= bodyLength;

                    if (inRead < dataLimit)
                    {
                        // When the first chunk is incomplete, responseLength is already 0 here, so
                        // the loop ends and the next call resumes in state 1.
                        continue;
                    }
                    // Determine total length of packet, including the
                    // length field and the GCM tag, if any.
                    inPacketLength = Util.readInt(inBuffer, 0) +
                        4 + (isInboundGcm() ? 16 : 0);

                    // A packet never exceeds the largest window offered
                    // to the remote end and always covers its header.
                    int maxPacketLength = Math.max(maxWindowSize, 1048576);

                    // Example: a length field of 28 without GCM gives inPacketLength 32. The
                    // length must cover what is already read and at least the 5-byte header (plus
                    // the tag for GCM), and may not exceed the cap, or code 1015 is thrown.
                    if (inPacketLength < inRead ||
                        inPacketLength < 5 + (isInboundGcm() ? 16 : 0) ||
                        inPacketLength > maxPacketLength)
                    {
                        String message = "SSH packet verification failed: " +
                            "invalid packet length (" + inPacketLength + ").";
                        throw new ConfigException(1015, message);
                    }

                    if (logDebug)
                    {
                        debugLog("Header Read(" + inRead + ") " +
                            "bytes, Decrypted(" +
                            inDecrypted + ") bytes:\r\n" +
                            hexDumpRange(inBuffer, 0, inRead) +
                            "\r\nPacket Length: " + inPacketLength);
                    }

                    // Grow the buffer for long packets.
                    if (inPacketLength > inBuffer.length)
                    {
                        // The new array is exactly one packet long and keeps the bytes already
                        // read and decrypted.
                        byte[] newBuffer = new byte[inPacketLength];
                        System.arraycopy(inBuffer, 0, newBuffer, 0, inRead);
                        inBuffer = newBuffer;
                    }

                    // Now start reading the body of the message.
                    processState = 2;
                    // No break.
                }
                case 2:
                {
                    // Copies at most the rest of this packet; extra bytes stay in response for the
                    // MAC and the next packet.
                    copyLength =
                        Math.min(responseLength, inPacketLength - inRead);
                    appendToInBuffer(response, index, copyLength);

                    index += copyLength;
                    responseLength -= copyLength;

                    if (logDebug)
                    {
                        debugLog("Body Read(" + inRead + ") bytes, " +
                                 "Decrypted(" + inDecrypted + ") bytes:\r\n" +
                                 hexDumpRange(inBuffer, 0, inRead));
                    }

                    // If we haven't read enough of the message to fill
                    // the body, gather the next answer.
                    if (inRead < inPacketLength)
                    {
                        continue;
                    }

                    // Now everything _but_ the MAC is in the read buffer.
                    processState = 3;
                    break;
                }
                // State 3 lands here when an earlier call stopped mid-MAC; the switch does nothing
                // and MAC collection below resumes.
                default:
                {
                    break;
                }
                }

                // Collect the MAC bytes that follow the packet body.
                if (inMacLength > 0)
                {
                    // MAC bytes follow the body directly and are copied into inMacBuffer, not
                    // inBuffer.
                    copyLength = Math.min(responseLength,
                        inMacLength - inMacIndex);

                    System.arraycopy(response, index, inMacBuffer,
                        inMacIndex, copyLength);
                    inMacIndex += copyLength;
                    index += copyLength;
                    responseLength -= copyLength;
                }

                if (inMacIndex < inMacLength)
                {
                    // With the MAC incomplete, responseLength is 0 here, so the next call
                    // continues in state 3.
                    continue;
                }

                // Verify the HMAC.
                if (inMac != null)
                {
                    // Recomputes the MAC over the sequence number and the decrypted packet and
                    // compares only the first inMacLength bytes, so truncated -96 MACs compare 12
                    // bytes; a mismatch throws code 1015.
                    inMac.reset();
                    byte[] seqBytes = Util.intToBytes(inSequence);
                    inMac.transformBlock(seqBytes, 0, seqBytes.length, seqBytes, 0);
                    inMac.transformBlock(inBuffer, 0, inPacketLength, inBuffer, 0);
                    inMac.transformFinalBlock(BufferConstants.EMPTY_BYTES, 0, 0);
                    byte[] macValue = CryptoUtils.getParamBytes(inMac);

                    // Compare these with the received MAC.
                    for (int i = 0; i < inMacLength; i++)
                    {
                        if (macValue[i] != inMacBuffer[i])
                        {
                            String message = "SSH packet verification failed: " +
                                "HMAC mismatch (sequence number " + inSequence +
                                ").";
                            throw new ConfigException(1015, message);
                        }
                    }
                }

                // Increase packet count and extract the payload.
                inSequence++;
                // The payload starts after the 5-byte header and excludes the padding, whose
                // length is inBuffer[4], and any GCM tag. Example: inPacketLength 32 with 7
                // padding bytes and no tag leaves 20 payload bytes.
                byte[] packetData = Util.subArray(inBuffer,
                    5, inPacketLength - 5 - inBuffer[4]
                    - (isInboundGcm() ? 16 : 0));
                int offset = 0;

                if (inInflater != null)
                {
                    // The first compressed payload must start with a two-byte zlib header: low
                    // nibble 8 in the first byte, that byte not above 127, the 0x20 bit of the
                    // second byte clear, and the pair read as a big-endian number divisible by 31;
                    // any violation raises code 1016.
                    if (!inCompressionStarted)
                    {
                        // Skip the zlib header.
                        String tempMessage = null;
                        int temp1 = packetData[offset++] & 0xFF;
                        int temp2 = packetData[offset++] & 0xFF;

                        if ((temp1 & 0x0F) != 0x08)
                        {
                            tempMessage = "Unsupported compression " +
                                "algorithm, or stream is not " +
                                "in zlib format.";
                        }
                        else if (temp1 > 127)
                        {
                            tempMessage = "Unsupported LZ77 window size.";
                        }
                        else if ((temp2 & 0x20) == 0x20)
                        {
                            tempMessage = "Dictionaries are not supported.";
                        }
                        else if (((temp1 << 8) + temp2) % 31 != 0)
                        {
                            tempMessage = "FCHECK value is incorrect.";
                        }

                        if (tempMessage != null)
                        {
                            throw new ConfigException(
                                1016, tempMessage);
                        }

                        inCompressionStarted = true;
                    }

                    // Compression has been started and header removed if
                    // needed.  Decompress the contents.
                    inInflater.setInput(
                        packetData, offset, packetData.length - offset);

                    int length = 0;

                    // Inflates into the 64 KiB buffer until the inflater has used all input,
                    // appending at length on each round.
                    do
                    {
                        length += inInflater.inflate(
                            inInflateBuffer, length, inInflateBuffer.length - length);
                    } while (inInflater.getAvailableInput() > 0);

                    packetData = Util.subArray(inInflateBuffer,
                        0, length);
                }

                // Reset the state for the next packet and handle the packet.
                processState = 0;
                // A fresh PacketBuffer per packet, because queued packets are kept after this call
                // returns.
                PacketBuffer3 result = new PacketBuffer3(packetData);
                // The handlers read what follows the message type, which getPacketType reads at
                // index 0.
                result.setPosition(1);
                logPacket(result, false);

                if (!handlePacket(result))
                {
                    // Queue packets that were not handled for later
                    // processing.
                    pendingPackets.addElement(result);
                }

                // Notify any waiting threads that the packet has been received
                // or the processing has been done, whatever the case may be.
                ArrayUtil.notifyWaiters(lock);

                // Threshold rekey: sendKexInit drops kexState to 0 and it is set straight back to
                // 4, so isKexComplete stays true while renegotiating holds back ordinary sends and
                // channel messages; the remote KEXINIT then resets the state in handlePacket.
                if (kexState == 4)
                {
                    bytesSinceRekey += inPacketLength;

                    if (bytesSinceRekey >= rekeyThreshold &&
                        rekeyThreshold > 0 &&
                        !renegotiating)
                    {
                        logMessage("Key renegotiation threshold exceeded. " +
                                "Beginning key renegotiation.");
                        sendKexInit();
                        renegotiating = true;
                        kexState = 4;
                    }
                }
            }
        }
        catch (Exception exc)
        {
            reportError(exc instanceof ConfigException
                       ? (ConfigException)exc
                       : new ConfigException(exc));
        }
    }

    /**
     * GCM is recognised by the transform's class, not by the negotiated name.
     */
    private boolean isOutboundGcm()
    {
        return outCipher instanceof AeadPacketCipher;
    }

    private boolean isInboundGcm()
    {
        return inCipher instanceof AeadPacketCipher;
    }

    /**
     * The two AEAD names for which handleKexInit skips MAC negotiation and deriveKeys skips MAC
     * keys.
     */
    private boolean isAeadCipher(String cipher)
    {
        return cipher.equals("aes128-gcm@openssh.com") ||
               cipher.equals("aes256-gcm@openssh.com");
    }

    /** Whether SSH packets are logged (LogSSHPackets). */
    protected boolean isDebugEnabled()
    {
        return logPackets;
    }

    /**
     * Logs type number, name and, with logPacketBytes, a hex and ASCII dump. Outgoing packets
     * start at index 5, after the header placeholders, and incoming payloads at 0. Rows run to the
     * next multiple of 16 above length and are blank-padded; e.g. 20 bytes give two rows, the
     * second with 4 bytes.
     */
    private void logPacket(PacketBuffer3 packet, boolean send)
    {
        if (!logPackets)
        {
            return;
        }

        StringBuffer message = new StringBuffer();
        StringBuffer charPart = new StringBuffer();
        message.append("[SSH] ");
        message.append(send ? "Outgoing" : "Incoming");
        message.append(" packet type ");
        int index = send ? 5 : 0;
        byte[] packetData = packet.getBuffer();
        int length = packet.getLength() - index;
        int decryptedLength = length + (16 - length % 16);

        message.append("(" + packetData[index] + ")");
        String packetType = "Unknown";

        switch(packetData[index])
        {
            case 97:
                packetType = "SSH_MSG_CHANNEL_CLOSE";
                break;
            case 94:
                packetType = "SSH_MSG_CHANNEL_DATA";
                break;
            case 96:
                packetType = "SSH_MSG_CHANNEL_EOF";
                break;
            case 95:
                packetType = "SSH_MSG_CHANNEL_EXTENDED_DATA";
                break;
            case 100:
                packetType = "SSH_MSG_CHANNEL_FAILURE";
                break;
            case 90:
                packetType = "SSH_MSG_CHANNEL_OPEN";
                break;
            case 91:
                packetType = "SSH_MSG_CHANNEL_OPEN_CONFIRMATION";
                break;
            case 92:
                packetType = "SSH_MSG_CHANNEL_OPEN_FAILURE";
                break;
            case 98:
                packetType = "SSH_MSG_CHANNEL_REQUEST";
                break;
            case 99:
                packetType = "SSH_MSG_CHANNEL_SUCCESS";
                break;
            case 93:
                packetType = "SSH_MSG_CHANNEL_WINDOW_ADJUST";
                break;
            case 4:
                packetType = "SSH_MSG_DEBUG";
                break;
            case 1:
                packetType = "SSH_MSG_DISCONNECT";
                break;
            case 2:
                packetType = "SSH_MSG_IGNORE";
                break;
            case 20:
                packetType = "SSH_MSG_KEXINIT";
                break;
            case 21:
                packetType = "SSH_MSG_NEWKEYS";
                break;
            case 6:
                packetType = "SSH_MSG_SERVICE_ACCEPT";
                break;
            case 5:
                packetType = "SSH_MSG_SERVICE_REQUEST";
                break;
            case 3:
                packetType = "SSH_MSG_UNIMPLEMENTED";
                break;
            case 80:
                packetType = "SSH_MSG_GLOBAL_REQUEST";
                break;
            case 52:
                packetType = "SSH_MSG_USERAUTH_SUCCESS";
                break;
            case 53:
                packetType = "SSH_MSG_USERAUTH_BANNER";
                break;
            case 51:
                packetType = "SSH_MSG_USERAUTH_FAILURE";
                break;
            case 50:
                packetType = "SSH_MSG_USERAUTH_REQUEST";
                break;
            case 65:
                packetType = "SSH_MSG_USERAUTH_GSSAPI_ERRTOK";
                break;
            case 64:
                packetType = "SSH_MSG_USERAUTH_GSSAPI_ERROR";
                break;
            case 66:
                packetType = "SSH_MSG_USERAUTH_GSSAPI_MIC";
                break;
            case 63:
                packetType = "SSH_MSG_USERAUTH_GSSAPI_EXCHANGE_COMPLETE";
                break;
            case 82:
                packetType = "SSH_MSG_REQUEST_FAILURE";
                break;
            case 81:
                packetType = "SSH_MSG_REQUEST_SUCCESS";
                break;
            case 30:
                packetType = "SSH_MSG_KEXDH_INIT";
                break;
            case 31:
                packetType = "SSH_MSG_KEXDH_REPLY";
                break;
            case 32:
                packetType = "SSH_MSG_KEX_DH_GEX_INIT";
                break;
            case 33:
                packetType = "SSH_MSG_KEX_DH_GEX_REPLY";
                break;
            case 34:
                packetType = "SSH_MSG_KEX_DH_GEX_REQUEST";
                break;
            case 60:
                packetType = "SSH_MSG_USERAUTH_PK_OK (or SSH_MSG_USERAUTH_INFO_REQUEST)";
                break;
            case 61:
                packetType = "SSH_MSG_USERAUTH_INFO_RESPONSE";
                break;
            default:
                break;
        }
        message.append(packetType);
        message.append(".");

        if (logPacketBytes)
        {
            for (int i = 0; i < decryptedLength; )
            {
                message.append("\r\n");
                message.append(Util.toHex(i, 4, true));
                message.append("  ");
                charPart.setLength(0);

                for (int j = 0; j < 16; j++, i++)
                {
                    char tempChar;

                    if (i < length)
                    {
                        message.append(Util.toHex(packetData[index + i],
                            1, true));
                        // Bytes from 0x20 to 0x7E print as themselves, all others as a dot.
                        tempChar = (packetData[index + i] >= 0x20 &&
                                    packetData[index + i] <= 0x7E ?
                                    (char)packetData[index + i] : '.');
                    }
                    else
                    {
                        message.append("  ");
                        tempChar = ' ';
                    }

                    message.append(' ');
                    charPart.append(tempChar);
                }

                message.append("  ").append(charPart.toString());
            }
        }

        logMessage(message.toString());
    }

    /**
     * Logs nothing unless logDebug is set; otherwise ensures the message ends in CRLF and prefixes
     * it with [Debug].
     */
    private void debugLog(String message)
    {
        if (logDebug)
        {
            if (!message.endsWith("\r\n"))
            {
                message += "\r\n";
            }

            logMessage("[Debug] " + message);
        }
    }

    private String hexDump(byte[] bytes)
    {
        return hexDumpRange(bytes, 0, bytes.length);
    }

    /**
     * Writes rows of up to 16 hex bytes, each row ending in CRLF, stopping at the end of the
     * array.
     */
    private String hexDumpRange(byte[] bytes, int start, int length)
    {
        StringBuffer buffer = new StringBuffer();

        int bytePos = start;
        int end = Math.min(bytes.length, start + length);

        while (bytePos < end)
        {
            int pos = 0;

            while (pos < 16 && bytePos < bytes.length)
            {
                buffer.append(Util.toHex(bytes[bytePos],
                    1, true)).append(" ");

                pos++;
                bytePos++;
            }

            buffer.append("\r\n");
        }

        return buffer.toString();
    }

    /**
     * Only the two x509v3 names count; null or empty gives false.
     */
    protected static boolean isX509Algorithm(String algorithm)
    {
        if (Util.isEmpty(algorithm))
        {
            return false;
        }

        return algorithm.equalsIgnoreCase("x509v3-sign-rsa") ||
               algorithm.equalsIgnoreCase("x509v3-sign-dss");
    }

    /**
     * kexState returns to 0, so isKexComplete is false and doEvents stops keepalives and idle
     * checks until a new exchange completes.
     */
    @Override
    public void fireDisconnected(int errorCode, String errorMessage)
    {
        super.fireDisconnected(errorCode, errorMessage);
        keepAliveCount = 0;
        kexState = 0;
    }

    /**
     * A new connection starts with no unanswered keepalives.
     */
    @Override
    public void fireConnected(int status, String errorMessage)
    {
        super.fireConnected(status, errorMessage);
        keepAliveCount = 0;
    }

    protected abstract void onChannelClosed(SshChannel channel);

    protected abstract void onChannelData(SshChannel channel, PacketBuffer3 data);

    /**
     * The subclass decides through accepted[0]; clientChannelId is the local id handleChannelOpen
     * chose.
     */
    protected abstract void onChannelOpenRequest(String clientChannelId, String type, byte[] payload, boolean[] accepted);

    protected abstract void onChannelOpened(SshChannel channel);

    /**
     * accepted[0] selects between a success and a failure reply when the peer wants one.
     */
    protected abstract void onChannelRequest(SshChannel channel, String request, PacketBuffer3 buffer, boolean[] accepted);

    protected abstract void onChannelRequestReply(SshChannel channel, String request, PacketBuffer3 buffer);

    /**
     * Sink for every log line, including logPacket and debugLog output.
     */
    protected abstract void logMessage(String message);

    /**
     * Empty default hooks; subclasses override those they need.
     */
    protected void onChannelEndOfData(SshChannel channel)
    {
    }

    protected void onChannelExtendedData(SshChannel channel, PacketBuffer3 packet)
    {
    }

    protected void onChannelOpenSuccess(String info)
    {
    }
}
