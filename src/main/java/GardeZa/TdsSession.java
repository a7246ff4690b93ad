package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class TdsSession extends BaseSession {

    private static final int CHANGE_LANGUAGE_ID = 5703;
    private static final int SERVER_TIMEOUT = 20 * 1000;
    private static final String CHANGE_LANGUAGE_PREFIX = "Changed language setting to ";
    public static final String SPID_VARIABLE = "@@SPID";
    public static final String VERSION_VARIABLE = "@@VERSION";
    private static final int CODE_NONE = 0;
    private static final int ERR_PARSE_CODE = 10000;
    private static final int ERR_DB_CODE = 10001;
    private static final int ERR_DB_CODE_2 = 10002;
    private static final int TIMEOUT_CODE = 20000;
    private static final int STATE_NONE = 0;
    private static final int STATE_PRELOGIN = 1;
    private static final int STATE_TLS_HELLO = 2;
    private static final int STATE_TLS_KEY = 3;
    private static final int STATE_TLS_DATA = 4;
    private static final int STATE_LOGIN = 5;
    private static final int STATE_READY = 6;
    public static final int LOG_NONE = 0;
    private static final int MAX_RESPONSE_SIZE = 5 * 1024 * 1024;
    private static final int FLAG_ONE = 1;
    private static final int FLAG_TWO = 2;
    public static final int LOG_DEBUG = 3;
    private static Object sendLock = new Object();


    private Server server;
    private int state;
    private ByteArrayOutputStream inputBuffer;
    private StreamDecoder tlsHandler;
    private RecordInfo loginContext;
    private ClientSession session;
    private ByteArrayOutputStream pendingBuffer;
    private short packetNumber;
    private ExpectHandler expectHandler;
    private boolean encrypted;
    private BlockState smpState;
    private short spid;
    private Logger3 logger;
    private TdsTransaction transaction;
    private FragmentReassembler fragments;
    private CursorRegistry cursors;
    private ByteArrayOutputStream responseBuffer;
    private Hashtable<String, DatabaseDriver> driverCache;
    private boolean hasSocket;

    public TdsSession(RowFetcher connection, Socket socket,
                      String name, Logger3 logger) {
        super(connection, socket, name, name);
        // cast to derived class to access properties
        if (connection instanceof Server) {
            this.server = (Server) connection;
        }
        this.logger = logger;
        this.hasSocket = (socket != null);
        this.state = STATE_NONE;
        this.inputBuffer = new ByteArrayOutputStream();
        this.tlsHandler = null;
        this.pendingBuffer = new ByteArrayOutputStream();
        this.packetNumber = 1;
        this.expectHandler = null;
        this.encrypted = false;
        this.smpState = null;
    }

    public boolean start() {
        return init(STATE_PRELOGIN, false);
    }

    private boolean init(int state, boolean enc) {
        // Setup default values
        this.state = state;
        this.loginContext = new RecordInfo();
        loginContext.size = 0x04000074L;
        loginContext.id = 4096;
        if (this.server != null) {
            ServerInfo c = this.server.getSettings();
            loginContext.name = c.product;
            loginContext.length = c.version;
            loginContext.precision = c.flags;
            loginContext.columns = this.server.getGrantArray();
            loginContext.defaultValue = this.server.resetDefaults();
        }
        loginContext.createdAt = new Date();
        InformationProfile cd = new InformationProfile();
        this.loginContext.properties = cd;
        // The session's SET options, which the statement evaluator reads and sets.
        this.loginContext.options = new Environment();

        // Setup initial packet helpers
        this.fragments = new FragmentReassembler();
        this.session = new SourceAdapter(this);
        this.encrypted = enc;
        this.cursors = new CursorRegistry();
        this.responseBuffer = new ByteArrayOutputStream();
        this.driverCache = new Hashtable<String, DatabaseDriver>();
        return true;
    }

    public void close() {
        if (this.expectHandler != null) {
            try {
                this.expectHandler.close();
            } catch (Exception ex) {
                logger.log(LOG_NONE, this.getName(), StringUtil.describe(ex));
            }
            this.expectHandler = null;
        }
        if (this.inputBuffer != null) {
            try {
                this.inputBuffer.close();
            } catch (IOException ex) {
                logger.log(LOG_NONE, this.getName(), StringUtil.describe(ex));
            }
            this.inputBuffer = null;
        }
        if (this.tlsHandler != null) {
            try {
                this.tlsHandler.finish2();
            } catch (Exception ex) {
                logger.log(LOG_NONE, this.getName(), StringUtil.describe(ex));
            }
            this.tlsHandler = null;
        }
        if (this.cursors != null) {
            try {
                this.cursors.close();
            } catch (Exception ex) {
                logger.log(LOG_NONE, this.getName(), StringUtil.describe(ex));
            }
            this.cursors = null;
        }

        // clean up driver cache
        Enumeration e = this.driverCache.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            try {
                DatabaseDriver driver = this.driverCache.get(key);
                driver.disconnect();
            } catch (Exception ex) {
                logger.log(LOG_NONE, this.getName(), StringUtil.describe(ex));
            }
        }

    }

    public void setSpid(short spid) throws CodecException {
        this.spid = spid;
        this.loginContext.defaultValue.put(SPID_VARIABLE, spid);
    }

    public void setSessionId(short spid) throws CodecException { setSpid(spid); }

    public boolean isTracked() { return start(); }

    public void abort() { close(); }

    @Override
    public void onConnected(int level, String msg) { logMessage(level, msg); }

    public void logMessage(int level, String msg) {
        server.onLog(this.getName(), level, msg);
    }

    @Override
    public void onReady() {
        // Used for cached requests
        this.server.onFlush(this.getName());
        byte[] responseData = responseBuffer.toByteArray();
        writeResponse(responseData, 0, responseData.length, true, true);
    }

    @Override
    public void onData(byte[] data, boolean flush) {
        // Process Packet
        TdsReadState state = null;
        Fragment fragment = null;
        synchronized (sendLock) {
            // Report the request
            this.server.packetReceived(this.getName(), data);
            // Append input so chained packets are supported
            appendInput(data, false);

            // More packets or break cycle
            while (hasPendingInput()) {
                // During the TLS data exchange the raw packet goes to the TLS handler
                if (this.state == STATE_TLS_DATA) {
                    fragment = new Fragment();
                    fragment.data = data;
                    appendInput(null, true);
                    dispatchPacket(fragment);
                    continue;
                }

                // Read request
                state = readRequest();
                switch (state.status) {
                    case 1:
                        // SMP packet without TDS payload
                        continue;
                    case 2:
                        // Send ACK if SMP
                        sendAck();
                        // Process TDS Packet
                        this.dispatchPacket(state.packet);
                        continue;
                    case 4:
                        // Wait for more data
                        return;
                    default:
                        // Invalid packet
                        this.log(LOG_NONE, ERR_PARSE_CODE,
                                MessageCatalog.format("Packet parsing error"),
                                null, null);
                        this.sendErrorToClient(16,
                                MessageFormatter2.INVALID_PACKET);
                        continue;
                }
            }
        }
    }

    @Override
    public void onDisconnected(int id, String msg) {
        // Log the error
        this.server.onError(this.getName(), id, msg);
        // close the client
        try {
            // Clean up tls
            if (this.tlsHandler != null) {
                this.tlsHandler.finish2();
            }
        } catch (Exception ex) {
            logger.log(LOG_NONE, this.sessionName, StringUtil.describe(ex));
        }
        try {
            // We can always close
            this.close();
        } catch (Exception ex) {
            logger.log(LOG_NONE, this.sessionName, StringUtil.describe(ex));
        }
    }

    public RecordInfo getLoginContext() {
        return loginContext;
    }

    public RecordInfo getInfo() { return getLoginContext(); }

    public void writeResponse(byte[] data, int offset, int len, boolean force, boolean endMessage) {
        // Used for writing raw data to the Client
        log(LOG_DEBUG, 0, "TDS Response: ", null, data);

        // Collect data in the response buffer until the message ends
        if (data != null && len > 0) {
            synchronized (this.responseBuffer) {
                this.responseBuffer.write(data, offset, len);
            }
        }
        // Force packet flush
        if (this.responseBuffer.size() >= MAX_RESPONSE_SIZE) {
            endMessage = true;
        }
        if (endMessage) {
            // Send all the bytes at once
            byte[] resp = null;
            synchronized (this.responseBuffer) {
                // get the buffer
                resp = responseBuffer.toByteArray();
                // reset the buffer
                responseBuffer.reset();
            }
            try {
                // Send the data out the socket
                if (resp != null && resp.length > 0) {
                    // send to user
                    if (this.hasSocket) {
                        writeToSocket(resp);
                    }
                    // send to event emitter
                    this.server.packetSent(this.getName(), resp);
                }
            } catch (ErrorUtil mke) {
                int code = mke.getCode();
                // Connection errors
                if (code == 10035 || code == 135) {
                    // get the current offset
                    int keepAliveOffset = getBytesWritten();
                    // put the extra data back onto the queue for sending
                    synchronized (this.responseBuffer) {
                        responseBuffer.write(resp, keepAliveOffset, resp.length - keepAliveOffset);
                    }
                } else if (!force) {
                    // Log the error
                    log(LOG_NONE, ERR_PARSE_CODE, ErrorUtil.messageOf(mke), null, null);
                    try {
                        this.disconnect();
                    } catch (Exception ex) {
                        // At this point the view is done
                    }
                }
            }
        }
    }

    public void sendPacket(short packetNumber, short packetType, byte[] data) {
        // Send the data as one final packet
        sendSegment(packetNumber, packetType, data, -1, 3, false);
    }

    public boolean sendData(short packetType, byte[] data, int len, boolean force) {
        // Split packet into new packets
        int allocSize = (int) this.loginContext.id - 8;
        try {
            if (data != null && data.length > 0) {
                this.pendingBuffer.write(data);
            }
        } catch (IOException ioe) {
            this.log(LOG_NONE, ERR_PARSE_CODE, ErrorUtil.messageOf(ioe), null, null);
        }
        while (this.pendingBuffer.size() >= allocSize) {
            // receive the data
            byte[] bufferData = this.pendingBuffer.toByteArray();
            // send one full packet
            boolean sent = sendSegment(this.packetNumber++, packetType, bufferData,
                    allocSize, len, force);
            // Reset Packet Number
            if (this.packetNumber == 256) {
                this.packetNumber = 1;
            }
            this.pendingBuffer.reset();
            this.pendingBuffer.write(bufferData, allocSize, bufferData.length - allocSize);
            if (sent) {
                return true;
            } else {
                continue;
            }
        }
        // Send remaining bytes
        if (len == 3) {
            // receive the data
            byte[] bufferData = this.pendingBuffer.toByteArray();
            boolean sent = sendSegment(this.packetNumber++, packetType, bufferData,
                    bufferData.length, 3, force);
            // Reset Packet Number
            if (this.packetNumber == 256) {
                this.packetNumber = 1;
            }
            this.pendingBuffer.reset();

            if (sent) {
                return true;
            }
        }
        return false;
    }

    public boolean send(short packetType, byte[] data, int len, boolean force) { return sendData(packetType, data, len, force); }

    public DatabaseDriver createStatement(String dbName) throws ApiException2 { return findDriver(dbName); }

    public DatabaseDriver findDriver(String dbName) throws ApiException2 {
        DatabaseDriver driver = null;

        int idx = -1;
        CaseInsensitiveList c = null;
        // Find the database entry by name
        for (int i = 0; i < this.loginContext.columns.length; i++) {
            c = this.loginContext.columns[i];
            if (StringUtil.equalsIgnoreCase(c.prefix, dbName)) {
                idx = i;
                break;
            }
        }
        // Only known databases get a driver
        if (idx != -1) {
            driver = this.server.findGrantHandle(c);
            return driver;
        } else {
            return null;
        }
    }

    private DatabaseDriver getOrCreateDriver(String dbName) throws Exception {
        // Return a drive if previously set
        if (this.driverCache.containsKey(dbName)) {
            return this.driverCache.get(dbName);
        }

        // find it in a different way
        DatabaseDriver innerDb = this.findDriver(dbName);

        // we failed bail
        if (null == innerDb) {
            return null;
        }

        // create driver
        DatabaseDriver driver = new InformationSchemaConnection(dbName, innerDb);
        driver.connect();

        // cache it
        this.driverCache.put(dbName, driver);

        return driver;
    }

    public String formatValue(SqlText plan, boolean strict) throws CodecException { return resolveDatabase(plan, strict); }

    public String resolveDatabase(ParsedStatement plan, boolean strict) throws CodecException {
        String dbName = null;
        //Plan can be null
        if (plan != null) {
            AbstractFieldNode buffer = plan.getBuffer();
            //Buffer can be null
            if (buffer != null) {
                if (buffer.getFieldSpec() != null) {
                    try {
                        //Catalog can be null
                        dbName = buffer.getFieldSpec().getCatalog();
                    } catch (Exception ex) {
                        this.log(LOG_NONE, ERR_DB_CODE, ErrorUtil.messageOf(ex), null, null);
                    }
                } else {
                    // not qualified. ok
                    strict = true;
                }
            }
        }
        if (dbName != null && dbName.length() > 0) {
            return dbName;
        } else if (this.loginContext.comment != null) {
            return this.loginContext.comment;
        } else {
            if (strict) {
                return null;
            } else {
                throw new CodecException(16,
                        MessageFormatter2.NO_DATABASE);
            }
        }
    }

    private boolean sendSegment(
            short packetNumber, short packetType, byte[] msg,
            int segmentSize, int state, boolean force) {
        if (msg == null) {
            return false;
        }
        int tdsFlag = 0;
        if (state == 3) {
            tdsFlag = 1;
        }
        if (segmentSize == -1) {
            segmentSize = msg.length;
        }
        // Build a packet
        byte[] data = TdsProtocol.buildPacket(packetType, (short) tdsFlag,
                this.spid, packetNumber, msg, segmentSize);
        // do smp
        boolean flush = false;
        if (this.encrypted && this.smpState != null) {
            if (this.smpState.offset == this.smpState.size && !force) {
                // buffered
                this.smpState.children.add(data);
                data = new byte[0];
            } else if (
                    this.smpState.offset >= this.smpState.size && force) {
                // force flush
                flush = true;
                state = 2;
                this.smpState.payload = new byte[data.length];
                System.arraycopy(data, 0, this.smpState.payload, 0, data.length);
                data = new byte[0];
            } else {
                // flush
                int seq = (int) this.smpState.length;
                data = SmpCodec.encode(
                        (byte) 8, (short) this.smpState.version,
                        ((int) this.smpState.offset + 1), seq, data,
                        data.length);
                // increment the sequence at the time of the flush
                this.smpState.limit = seq;
                this.smpState.offset++;
            }
        }
        // Write the data to the client
        writeResponse(data, 0, data.length, false, (state & 2) > 0);
        return flush;
    }

    public BlockState getSmpState() {
        return this.smpState;
    }

    private void dispatchPacket(Fragment fragment) {
        // Parse Packet
        if (fragment == null) {
            return;
        }
        if (fragment.header == null) {
            // Invalid packet
            sendErrorToClient(
                    16,
                    MessageFormatter2.INVALID_PACKET);
        }

        // Use the client packet number
        this.packetNumber = fragment.header.count;

        // Create UD buffer
        this.loginContext.extra = new ParameterList();

        switch (this.state) {
            case STATE_PRELOGIN:
                // PreLogin Connection
                this.log(2, 0,
                        MessageCatalog.format("Connection: PreLogin"),
                        null, null);
                try {
                    // A login packet skips the encryption handshake
                    if (fragment.header.majorVersion == 16) {
                        this.handleLogin(fragment);
                        this.state = STATE_READY;
                    } else {
                        // Answer the prelogin and continue with TLS
                        this.handlePreLogin(fragment);
                        this.state = STATE_TLS_HELLO;
                    }
                } catch (CodecException mke) {
                    // Error with PreLogin, can't go further
                    sendErrorToClient(
                            mke.getCode(),
                            ErrorUtil.messageOf(mke));
                }
                break;
            case STATE_TLS_HELLO:
                // PreLogin Encryption - ClientHello
                this.log(2, 0, MessageCatalog.format("Connection: TLS Negotiation Hello"), null, null);
                // Create TLS context using the cert
                KeyContainer cert = this.server.getSslCertificate();
                if (cert == null) {
                    // no cert
                    sendErrorToClient(
                            19,
                            "The ssl-cert is required.");
                    break;
                }
                // Create stream wrapper
                this.tlsHandler = new StreamDecoder(this, this.sessionName, logger);
                this.tlsHandler.setCertificate(cert);
                // Pass payload to TLS handler to decode
                try {
                    this.tlsHandler.write(fragment.data);
                    this.state = STATE_TLS_KEY;
                } catch (ErrorUtil mke) {
                    sendErrorToClient(mke.getCode(), ErrorUtil.messageOf(mke));
                }
                break;
            case STATE_TLS_KEY:
                // PreLogin Encryption - ClientKeyExchange
                this.log(2, 0, MessageCatalog.format("Connection: TLS Key Exchange"), null, null);
                if (this.tlsHandler == null) {
                    sendErrorToClient(
                            16,
                            MessageFormatter2.TLS_NOT_READY);
                    break;
                }
                try {
                    this.tlsHandler.write(fragment.data);
                    this.state = STATE_TLS_DATA;
                } catch (ErrorUtil mke) {
                    sendErrorToClient(mke.getCode(), ErrorUtil.messageOf(mke));
                }
                break;
            case STATE_TLS_DATA:
                // Handshake done; the login packet arrives encrypted.
                // We should have the tls handler handy.
                this.log(2, 0, MessageCatalog.format("Connection: Application Data"), null, null);
                if (this.tlsHandler == null) {
                    sendErrorToClient(
                            16,
                            MessageFormatter2.TLS_NOT_READY);
                    break;
                }
                try {
                    // read packet
                    this.tlsHandler.write(fragment.data);
                } catch (ErrorUtil mke) {
                    sendErrorToClient(mke.getCode(), ErrorUtil.messageOf(mke));
                }
                // Decrypt the packet
                byte[] cleanPacket = this.tlsHandler.getData();
                if (cleanPacket != null) {
                    // Encryption to packet processing
                    this.state = STATE_LOGIN;
                    this.onData(cleanPacket, true);
                } else {
                    sendErrorToClient(
                            16,
                            MessageFormatter2.TLS_DECRYPT_FAILED);
                }
                break;
            case STATE_LOGIN:
                // Login the user
                this.log(2, 0, MessageCatalog.format("Connection: Login"), null, null);
                try {
                    // Handle Login
                    this.handleLogin(fragment);
                    // Mark client as READY
                    this.state = STATE_READY;
                } catch (CodecException mke) {
                    sendErrorToClient(mke.getCode(), ErrorUtil.messageOf(mke));
                }
                break;
            case STATE_READY:
                // Collect multi-packet messages before processing them
                if (!fragment.isLastPacket() || this.fragments.hasPending() && fragment.isLastPacket()) {
                    // Processing cross packets
                    this.fragments.add(fragment);
                    this.log(LOG_DEBUG, TIMEOUT_CODE, "Fragment: ", null, fragment.data);
                    boolean complete = false;
                    if (fragment.isLastPacket()) {
                        try {
                            // All packets read correctly
                            fragment = fragments.assemble();
                            complete = true;
                        } catch (CodecException mke) {
                            sendErrorToClient(mke.getCode(), MessageFormatter2.FRAGMENT_ERROR + ErrorUtil.messageOf(mke));
                        }
                    }
                    if (!complete) {
                        // Skip processing until all fragments are read
                        return;
                    }
                }
                try {
                    // - Sql Batch (Text)
                    // - Rpc Request (Sp, Text, etc)
                    if (fragment.header.majorVersion == 1) {
                        handleSqlBatch(fragment);
                        break;
                    }
                    if (fragment.header.majorVersion == 3) {
                        handleRpcBatch(fragment);
                        break;
                    }
                    if (fragment.header.majorVersion == 14) {
                        handleTransaction(fragment);
                        break;
                    }
                    if (fragment.header.majorVersion == 6) {
                        handleAttention();
                        break;
                    }
                    // Unhandled TDS Command type
                    sendErrorToClient(16,
                            MessageFormatter2.unsupportedCommand(fragment.header.majorVersion + ""));
                } catch (CodecException mke) {
                    // Gracefully error out
                    sendErrorToClient(mke.getCode(), ErrorUtil.messageOf(mke));
                }
                break;
            default:
                // Invalid packet
                sendErrorToClient(
                        16,
                        MessageFormatter2.invalidPacketType((byte) fragment.header.majorVersion));
        }

    }

    private void handlePreLogin(Fragment fragment) throws CodecException {
        // TDS Validate PreLogin packet
        if (fragment.header.majorVersion != 18) {
            throw new CodecException(
                    16,
                    MessageFormatter2.wrongPacketType(
                            (short) 18,
                            (byte) fragment.header.majorVersion));
        }
        // Parse the packet for version information
        ByteReader stream = new ByteReader(fragment.data);
        loginContext.preLogin = TdsProtocol.readMetaDataBlock(stream);
        encrypted = loginContext.preLogin.kind == 1;
        // Write a response back to the client
        ByteBuilder output = new ByteBuilder();
        // Build the prelogin response packet
        TdsProtocol.writeColumnPrelude(output,
                loginContext.length, // minor
                loginContext.precision, // major
                encrypted);
        // Send a response back to the client
        sendPacket(
                (short) 1, (short) 4,
                output.toByteArray());
    }

    private void handleLogin(Fragment fragment) throws CodecException {
        if (fragment.header.majorVersion != 16) {
            throw new CodecException(
                    16,
                    MessageFormatter2.wrongPacketType(
                            (short) 16,
                            (byte) fragment.header.majorVersion));
        }
        ByteReader stream = new ByteReader(fragment.data);
        // Extract the Login Header
        FilterableColumns loginDetails = TdsProtocol.readFilterableColumns(stream);
        // Log the Login
        this.server.onLogin(loginDetails.userName, loginDetails.hostName);
        this.log(2, 0,
                LoginMessages.formatConnectionMessage(loginDetails.userName, this.getHost(), this.getPort()),
                null, null);
        // Use the lower of both TDS versions
        if (loginDetails.tdsVersion < loginContext.size) {
            loginContext.size = loginDetails.tdsVersion;
        }

        // Send Login Ack with default database
        ByteBuilder output = new ByteBuilder();

        // Databases visible to this user
        this.loginContext.columns = this.server.getGrants(loginDetails.userName);
        // Previous database for the env change
        String serverDb = this.loginContext.comment;
        // Use the target database from login if available
        if (loginDetails.database != null) {
            this.setDatabase(loginDetails.database);
        } else if (StringUtil.isEmpty(serverDb)) {
            // Keep the current database when possible
            if (this.loginContext.columns != null && this.loginContext.columns.length > 0) {
                // Fall back to the first database
                this.setDatabase(this.loginContext.columns[0].prefix);
            }
        }
        TdsProtocol.writeEnvChangeStrings(output,
                (byte) 1, // TokenType
                serverDb, // OldValue
                this.loginContext.comment); // NewValue
        // set language and format
        String oldLanguage = loginContext.alias;
        // Set collation to the session.
        loginContext.type = Collation.fromCode(38735446068L);
        this.loginContext.properties.put("COLLATIONNAME",
                loginContext.type.getName());
        loginContext.alias = "us_english";
        TdsProtocol.writeEnvChangeBytes(output,
                (byte) 7, // TokenType
                (byte[]) null, // OldValue
                loginContext.type.toBytes()); // NewValue
        TdsProtocol.writeEnvChangeStrings(output,
                (byte) 2, // TokenType
                oldLanguage, // OldValue
                loginContext.alias); // NewValue
        // write language information
        TdsProtocol.writeMessageToken(output, loginContext.size, CHANGE_LANGUAGE_ID, (byte) 1, (byte) 0,
                CHANGE_LANGUAGE_PREFIX + loginContext.alias, loginContext.path, null, 1);
        TdsProtocol.writeReturnValueToken(output, loginContext.size, (byte) 1, loginContext.name,
                loginContext.length);
        // Report a changed packet size
        if (loginDetails.packetSize > 0) {
            // Make sure the size is correct
            long old = loginContext.id;
            if (old != loginDetails.packetSize) {
                // Update the packet sized
                loginContext.id = loginDetails.packetSize;
                TdsProtocol.writeEnvChangeStrings(output,
                        (byte) 4, // TokenType
                        old + "", // OldValue
                        loginContext.id + ""); // NewValue
            }
        }
        // Done token
        TdsProtocol.writeDoneToken(output, loginContext.size, (short) 0, (short) 0, 0L);
        // Encapsulate data within a packet
        this.sendPacket(
                (short) 1, (short) 4, output.toByteArray());

    }

    private void handleSqlBatch(Fragment fragment) throws CodecException {
        ParsedStatement[] plan = null;
        // Read the sql statement from the buffer
        ByteReader stream = new ByteReader(fragment.data);
        String commandText = TdsProtocol.readValueWithHeader(stream, this.loginContext.size).text;
        // Log the SQL
        this.log(2, 0,
                MessageCatalog.format("SQL Batch: {0}"),
                new String[]{commandText}, null);

        try {
            plan = ParsedStatement.parseAll(commandText, Server.log);
        } catch (Exception ex) {
            this.log(LOG_NONE, ERR_DB_CODE, ErrorUtil.messageOf(ex), null, null);
        }

        int count = 0;
        for (int i = 0; i < plan.length; i++) {
            ParsedStatement p = plan[i];
            count += executeStatement(this.session, p);
        }
    }

    private void handleRpcBatch(Fragment fragment) throws CodecException {
        FlaggedEntry rpc = null;
        TdsInput stream = new TdsInput(fragment.data);
        try {
            rpc = TdsProtocol.readFlaggedEntry(stream, this.loginContext.size);
        } catch (Exception ex) {
            throw new CodecException(ERR_DB_CODE,
                    ErrorUtil.messageOf(ex));
        }
        // RPC command
        if (rpc.procName != null) {
            this.log(2, 6,
                    MessageCatalog.format("RPCBatch: {0}"),
                    new String[]{rpc.procName}, null);
        } else {
            this.log(2, 6,
                    MessageCatalog.format("RPCBatch: {0}"),
                    new String[]{rpc.procId + ""}, null);
        }
        if (rpc.parameters != null) {
            for (FlaggedValue pd : rpc.parameters) {
                // Log
                this.log(2, 6,
                        MessageCatalog.format("Parameter: {0} - {1}"),
                        new String[]{pd.name,
                                (pd.value == null ? "<NULL>" : pd.value.toString())}, null);
            }
        }
        // Dispatch by procedure id
        switch (rpc.procId) {
            // -------- ===========================
            // STORE PROCS
            // -------- ===========================
            case 1:
                runCursorOperation(session, rpc.parameters);
                break;
            case 2:
                openCursor(session, rpc.parameters);
                break;
            case 3:
                throw new CodecException(
                        16, MessageFormatter2
                        .notSupported("SP_CURSORPREPARE"));
            case 4:
                throw new CodecException(
                        16, MessageFormatter2
                        .notSupported("SP_CURSOREXECUTE"));
            case 5:
                throw new CodecException(
                        16, MessageFormatter2
                        .notSupported("SP_CURSORPREPEXEC"));
            case 6:
                throw new CodecException(
                        16, MessageFormatter2
                        .notSupported("SP_CURSORUNPREPARE"));
            case 7:
                boolean noCount = rpc.isNoCount();
                executeCursor(session, rpc.parameters, noCount);
                break;
            case 8:
                fetchCursor(session, rpc.parameters);
                break;
            case 9:
                closeCursor(session, rpc.parameters);
                break;
            case 10:
                executeSpExecuteSql(this.session, rpc.parameters);
                break;
            case 11:
                String sql = null;
                String handle = null;
                try {
                    sql = (String) rpc.parameters[1].value;
                    handle = (String) rpc.parameters[2].value;
                } catch (Exception ex) {
                    throw new CodecException(
                            16, ErrorUtil.messageOf(ex));
                }
                prepareStatement(session, sql, handle);
                break;
            case 12:
                rpc.isNoCount();
                FlaggedValue[] hydratedParams = null;
                if (rpc.parameters != null && rpc.parameters.length > 1) {
                    hydratedParams = new FlaggedValue[rpc.parameters.length - 1];
                    for (int i = 0; i < hydratedParams.length; i++) {
                        hydratedParams[i] = rpc.parameters[i + 1];
                    }
                }
                executeExec(session, false, hydratedParams);
                break;
            case 13:
                // Setup Prepared query
                String table = null;
                String valStr = null;
                try {
                    table = (String) rpc.parameters[1].value;
                    valStr = (String) rpc.parameters[2].value;
                    String[] defColumns = splitColumns(table);
                    // Update the param values
                    hydratedParams = new FlaggedValue[rpc.parameters.length - 3];
                    for (int i = 0; i < hydratedParams.length; i++) {
                        hydratedParams[i] = new FlaggedValue();
                        hydratedParams[i].name = defColumns[i];
                        // Do not validate values
                        hydratedParams[i].value = rpc.parameters[i + 3].value;
                    }
                } catch (Exception ex) {
                    throw new CodecException(
                            16, ErrorUtil.messageOf(ex));
                }
                executePrepared(session, hydratedParams, valStr);
                break;
            case 15:
                try {
                    unprepareStatement(session);
                } catch (Exception ex) {
                    throw new CodecException(
                            16, ErrorUtil.messageOf(ex));
                }
                break;
            // -------- ===========================
            // SQL TEXT COMMAND
            // -------- ===========================
            default:
                SqlText pb = null;
                try {
                    pb = SqlText.parseWith(rpc.procName, Server.log);
                } catch (Exception ex) {
                    throw new CodecException(
                            16, ErrorUtil.messageOf(ex));
                }
                // Execute the named procedure with the supplied parameters
                ExecutionHandler ep = new ExecutionHandler(this.loginContext);
                ep.write(session, pb, rpc.parameters);
        }
    }

    private void prepareStatement(ClientSession session, String dbName, String command) throws CodecException {
        // close last statement
        if (this.expectHandler != null) {
            try {
                this.expectHandler.close();
            } catch (Exception ex) {

            }
            this.expectHandler = null;
        }

        // null statement is not permited
        if (command == null) {
            throw new CodecException(
                    16, MessageFormatter2
                    .invalidStatement("<NULL>"));
        }

        ParsedStatement pb = null;
        DatabaseDriver dbDrv = null;
        try {
            // get statement
            pb = ParsedStatement.parse(command, Server.log);
            // Get the current database
            String db = this.resolveDatabase(pb, false);
            // get database connection
            dbDrv = this.findDriver(db);
            if (dbDrv == null) {
                throw new CodecException(
                        20,
                        ErrorText.format(
                                "The database '{0}' doesn't exist.",
                                new Object[]{db}));
            }
        } catch (Exception ex) {
            throw new CodecException(
                    16, ErrorUtil.messageOf(ex));
        }
        // prepare statement
        try {
            // Prepare statement and create prepped cache
            // forward response
            this.expectHandler = new ExpectHandler(this.loginContext, dbDrv);
            this.expectHandler.prepare(session, pb, null);
        } catch (Exception ex) {
            throw new CodecException(
                    16, ErrorUtil.messageOf(ex));
        }
    }

    private void unprepareStatement(ClientSession session) throws CodecException {
        if (this.expectHandler != null) {
            // execute by handle
            try {
                this.expectHandler.unprepare(session);
                // Drop the handler when done
                this.expectHandler.close();
            } catch (Exception ex) {

            }
            this.expectHandler = null;
        } else {
            throw new CodecException(
                    16, MessageFormatter2
                    .noPreparedStatement("sp_unprepare"));
        }
    }

    private void executePrepared(ClientSession session, FlaggedValue[] params, String command) throws CodecException {
        if (this.expectHandler != null) {
            // Close the previous handler
            try {
                this.expectHandler.close();
            } catch (Exception ex) {

            }
        }
        // null statement is not permited
        if (command == null) {
            throw new CodecException(
                    16, MessageFormatter2
                    .invalidStatement("<NULL>"));
        }

        ParsedStatement pb = null;
        DatabaseDriver db = null;
        try {
            // Prepare statement and create prepped cache
            pb = ParsedStatement.parse(command, Server.log);
            if (pb.getRoot() instanceof SelectQuery) {
                SelectQuery pstmt = (SelectQuery) pb.getRoot();
                // Without a source and parameters the select is evaluated locally
                if (pstmt.getTable() == null && params.length == 0) {
                    ExpressionEvaluator ec = new ExpressionEvaluator(this.loginContext);
                    ec.write(session, pb, new Object[0]);
                    return;
                }

                // Local sources get an empty answer
                if (TableNames.isLocalSource(pstmt.getTable())) {
                    long clientTime = session.getTimestamp();
                    ByteBuilder response = new ByteBuilder();
                    int pCursor = 0;
                    TdsProtocol.writeReturnStatus(response, pCursor);
                    TdsProtocol.writeDoneInProc(response, clientTime,
                            (short) 0, (short) 0x00e0, 0L);
                    RowDataWriter.writeBoolFlag(session, (short) 4, response, true);
                    return;
                }
            }
            // Get the database
            db = this.findDriver(this.resolveDatabase(pb, false));
        } catch (Exception ex) {
            throw new CodecException(
                    16, ErrorUtil.messageOf(ex));
        }
        try {
            // Prepare statement and create prepped cache
            // forward response
            this.expectHandler = new ExpectHandler(this.loginContext, db);
            this.expectHandler.execute(session, pb, params);
        } catch (Exception ex) {
            throw new CodecException(
                    16, ErrorUtil.messageOf(ex));
        }
    }

    private void executeSpExecuteSql(ClientSession session, FlaggedValue[] vals) throws CodecException {
        String table = null;
        try {
            // 0=@stmt
            String command = (String) vals[0].value;
            // 1=@params
            table = (String) vals[1].value;
            String[] defColumns = splitColumns(table);
            // Update the param values
            FlaggedValue[] procParams = new FlaggedValue[vals.length - 2];
            for (int i = 0; i < procParams.length; i++) {
                procParams[i] = new FlaggedValue();
                procParams[i].name = defColumns[i];
                // Do not validate values
                procParams[i].value = vals[i + 2].value;
            }
            // null statement is not permited
            if (command == null) {
                throw new CodecException(
                        16, MessageFormatter2
                        .invalidStatement("<NULL>"));
            }
            ParsedStatement pb = null;
            DatabaseDriver db = null;
            {
                // get statement
                pb = ParsedStatement.parse(command, Server.log);
                // Get the database
                String dbName = this.resolveDatabase(pb, false);
                db = this.findDriver(dbName);
                // forward response
                this.expectHandler = new ExpectHandler(this.loginContext, db);
                this.expectHandler.execute(session, pb, procParams);
            }
        } catch (Exception ex) {
            throw new CodecException(
                    16, ErrorUtil.messageOf(ex));
        }
    }

    private void executeExec(ClientSession session, boolean deprecated, FlaggedValue[] params) throws CodecException {
        // execute by handle
        if (this.expectHandler != null) {
            try {
                ParsedStatement plan = this.expectHandler.getStatement();
                this.expectHandler.setNoCount(deprecated);
                this.expectHandler.execute(session, plan, params);
            } catch (Exception ex) {
                throw new CodecException(
                        16, ErrorUtil.messageOf(ex));
            }
        } else {
            throw new CodecException(
                    16,
                    MessageFormatter2.noPreparedStatement("sp_exec"));
        }
    }

    private void openCursor(ClientSession session, FlaggedValue[] params) throws CodecException {
        // Create the cursor
        ServerCursor cursor = new ServerCursor(session, params);
        // Open the cursor
        cursor.getBuffer();
        // Add to cursor list
        this.cursors.add(cursor);
    }

    private void fetchCursor(ClientSession session, FlaggedValue[] params) throws CodecException {
        // Get the cursor id
        int id = (Integer) params[0].value;
        ServerCursor cursor = this.cursors.get(id);
        if (cursor != null) {
            cursor.setOptions(params);
        } else {
            throw new CodecException(
                    16,
                    "Unable to find cursor.");
        }
    }

    private void executeCursor(ClientSession session, FlaggedValue[] params, boolean delete) throws CodecException {
        // Get the cursor id
        int id = (Integer) params[0].value;
        ServerCursor cursor = this.cursors.get(id);
        if (cursor == null) {
            throw new CodecException(
                    16,
                    "Unable to find cursor.");
        }
        try {
            cursor.fetch(params);
        } catch (Exception ex) {
            throw new CodecException(0,
                    StringUtil.describe(ex));
        }
    }

    private void closeCursor(ClientSession session, FlaggedValue[] params) throws CodecException {
        // Required parameter
        if (params.length > 1 || params[0].value == null) {
            // Invalid cursor close request
            throw new CodecException(
                    16,
                    "CursorClose invalid");
        }
        // Get the cursor id
        int id = (Integer) params[0].value;
        ServerCursor cursor = this.cursors.get(id);
        if (cursor != null) {
            cursor.getListener();
        } else {
            throw new CodecException(
                    16,
                    "Unable to find cursor.");
        }
    }

    private void runCursorOperation(ClientSession session, FlaggedValue[] params) throws CodecException {
        // Required parameter
        if (params.length == 0 || params[0].value == null) {
            // Invalid cursor request
            throw new CodecException(
                    16,
                    "Cursor operation invalid");
        }
        // Get the cursor id
        int id = (Integer) params[0].value;
        ServerCursor cursor = this.cursors.get(id);
        if (cursor == null) {
            throw new CodecException(
                    16,
                    "Unable to find cursor.");
        }
        try {
            cursor.execute(params);
        } catch (Exception ex) {
            throw new CodecException(0,
                    StringUtil.describe(ex));
        }
    }

    /**
     * Processing transactions
     */
    private void handleTransaction(Fragment fragment) throws CodecException {
        // - 5 begin
        // - 7 commit
        // - 8 rollback
        // Decode the transaction
        TdsInput stream = new TdsInput(fragment.data);
        SessionState2 trans = TdsProtocol.readSessionState(stream, this.loginContext.size);
        switch (trans.requestType) {
            case 5: {
                // Begin the transaction
                if (this.transaction != null) {
                    // Nested transactions are not supported
                    throw new CodecException(
                            16,
                            MessageFormatter2.transactionActive());
                }
                this.transaction = new TdsTransaction(this.session);
                this.transaction.begin();
            }
            return;
            case 7: {
                // Commit the transaction
                if (this.transaction == null || this.transaction.getDescriptor() != trans.header.transactionDescriptor) {
                    // Something went wrong
                    throw new CodecException(
                            16,
                            MessageFormatter2.unknownTransaction(trans.header
                                    .transactionDescriptor));
                }
                this.transaction.commit();
                this.transaction = null;
            }
            return;
            case 8: {
                // Rollback the transaction
                if (this.transaction == null || this.transaction.getDescriptor() != trans.header.transactionDescriptor) {
                    // Something went wrong
                    throw new CodecException(
                            16,
                            MessageFormatter2.unknownTransaction(trans.header
                                    .transactionDescriptor));
                }
                this.transaction.rollback();
                this.transaction = null;
            }
            return;
            default:
                // Invalid
                throw new CodecException(
                        16,
                        MessageFormatter2.INVALID_TRANSACTION);
        }
    }

    private void handleAttention() throws CodecException {
        // Drop the pending request and the queued SMP packets
        if (this.smpState != null) {
            if (this.session.getListener() != null) {
                this.session.setListener(null);
            }
            // Reset existing packets to be flushed
            if (this.smpState.children.size() != 0) {
                this.smpState.children = new Vector<>();
            }
        }
        this.pendingBuffer.reset();
        // Acknowledge the attention
        ByteBuilder output = new ByteBuilder();
        TdsProtocol.writeDoneToken(output,
                loginContext.size,
                (short) 32,
                (short) 253,
                0L);
        // encapsulate packet
        this.sendPacket(
                (short) 1,
                (short) 4,
                output.toByteArray());
        output.clear();
    }

    private SmpHeader parseSmpHeader(byte[] input) throws CodecException {
        // Header
        SmpHeader header = null;
        if (input.length >= 16) {
            // Create Header
            header = SmpCodec.parseHeader(input);
            if (header.hasPayload()) {
                if (input.length < header.length) {
                    // Need more data
                    return null;
                } else {
                    SmpCodec.readPayload(header, input);
                }
            }
        } else {
            // Broken packet
            return null;
        }
        return header;
    }

    private TdsReadState readRequest() {
        // status: 0 plain TDS, 1 SMP, 2 parsed, 4 need more data
        TdsReadState state = new TdsReadState();
        state.status = 0;
        byte[] copy = null;
        // Decrypt
        if (this.encrypted && this.state == STATE_READY) {
            // Prep new packet
            copy = inputBuffer.toByteArray();
            // Unroll the SMPHeader if present
            if (SmpCodec.isSmpPacket(copy)) {
                state.status = 1;
                try {
                    // Parse SMP packet
                    state.smpHeader = this.parseSmpHeader(copy);
                    if (state.smpHeader == null) {
                        // Invalid smp header or need more data
                        this.log(LOG_DEBUG, 0,
                                MessageCatalog.format("TDS Request Raw(Fragment):"), null,
                                copy);
                        state.status = 4;
                        return state;
                    } else {
                        // Extract smp context
                        this.log(LOG_DEBUG, 0, MessageCatalog.format("SMP Request Raw: "), null,
                                state.smpHeader.raw);
                        this.log(2, 0, MessageCatalog.format("SMP Request: {0}"),
                                new String[]{state.smpHeader.flags + ""},
                                null);
                        // Handle smp context
                        this.handleSmp(state.smpHeader);
                    }
                } catch (Exception ex) {
                    this.sendErrorToClient(
                            1, ErrorUtil.messageOf(ex));
                }
            }
        }
        // Packet
        byte[] smpCommandBuffer = null;
        int offset = 0;
        if (state.status == 1 && state.smpHeader != null) {
            // Remove SMP from index
            offset += 16;
            if ((state.smpHeader.flags & 8L) > 0L) {
                smpCommandBuffer = state.smpHeader.payload;
            }
        }
        if (copy == null) {
            copy = inputBuffer.toByteArray();
        }
        try {
            // Parse the packet
            if (state.status == 0 ||
                    (state.status == 1 && smpCommandBuffer != null)) {
                // Handle smp
                if (smpCommandBuffer == null) {
                    smpCommandBuffer = copy;
                }
                // Make sure we have a complete header before parsing
                if (smpCommandBuffer.length >= 8) {
                    // Handle the packet
                    state.packet = TdsProtocol.parsePacket(smpCommandBuffer);
                    if (state.packet != null) {
                        state.status = 2;
                        // Packet full size
                        this.log(LOG_DEBUG, 0, MessageCatalog.format("TDS Request Raw:"), null,
                                smpCommandBuffer);
                        this.log(2, 0, MessageCatalog.format("TDS Request: {0}"),
                                new String[]{state.packet.header.fileSize + ""}, null);
                    } else {
                        // As a fragment without full header
                        this.log(LOG_DEBUG, 0,
                                MessageCatalog.format("TDS Request Raw(Fragment):"), null,
                                smpCommandBuffer);
                        state.status = 4;
                    }
                } else {
                    // As a fragment without full header
                    this.log(LOG_DEBUG, 0,
                            MessageCatalog.format("TDS Request Raw(Fragment):"), null,
                            smpCommandBuffer);
                    state.status = 4;
                }
            }
        } catch (CodecException mke) {
            sendErrorToClient(mke.getCode(), ErrorUtil.messageOf(mke));
        }
        if (state.status == 2 && state.packet != null) {
            offset += state.packet.header.fileSize;
        }
        // Adjust the offset for smp flags
        if (offset > 0) {
            // Remove the offset
            byte[] segment = new byte[offset];
            byte[] newBuffer = new byte[copy.length - offset];
            System.arraycopy(copy, 0, segment, 0, offset);
            System.arraycopy(copy, offset, newBuffer, 0, copy.length - offset);
            // Reset the buffer
            this.appendInput(newBuffer, true);
        }
        return state;
    }

    private void handleSmp(SmpHeader smpHeader) throws CodecException, CodecException {
        // Flags: 1 SYN, 2 ACK, 4 FIN, 8 DATA
        if ((smpHeader.flags & 1L) > 0L) {
            // Create a smp buffer
            this.smpState = new BlockState();
            this.smpState.reset();
            // Reset the values
            this.smpState.version = smpHeader.sessionId;
        } else if ((smpHeader.flags & 8L) > 0L || (smpHeader.flags & 2L) > 0L) {
            // Update the values
            if (this.smpState == null) {
                if ((smpHeader.flags & 8L) <= 0L) {
                    // Oops, we missed the SYN
                    this.log(LOG_NONE, 0,
                            MessageCatalog.format("The SYN SMP packet is missed"), null, null);
                    throw new CodecException(
                            2,
                            MessageCatalog.format(MessageCatalog.SYN_SMP_PACKET_MISSED));
                }
                // Register the smp state
                this.smpState = new BlockState();
                this.smpState.reset();
                // Reset the values
                this.smpState.version = smpHeader.sessionId;
                this.smpState.offset = smpHeader.sequence - 1L;
                this.smpState.length = smpHeader.window;

            }
            // The client has sent data
            if ((smpHeader.flags & 8L) > 0L) {
                // re-sync counter
                this.smpState.length++;
                if (smpHeader.sequence == this.smpState.position + 1L) {
                    this.smpState.position = smpHeader.sequence;
                }
            }
            // The client has widened its receive window
            if (smpHeader.window > this.smpState.size) {
                this.smpState.size = smpHeader.window;
            }
            // Work out if we can forward the command to the query processor
            if (this.session.isClosed()) {
                if (this.smpState.payload != null) {
                    byte[] data = this.smpState.payload;
                    this.smpState.offset++;
                    int seq = (int) this.smpState.length;
                    data = SmpCodec.encode(
                            (byte) 8, (short) this.smpState.version,
                            ((int) this.smpState.offset), seq, data,
                            data.length);
                    // increment the sequence at the time of the flush
                    this.smpState.limit = seq;
                    // Send the data
                    writeResponse(data, 0, data.length, false, false);
                    // Clear the held packet
                    this.smpState.payload = null;
                }

                // Continue the pending request
                CounterWriter otja = this.session.getListener();
                try {
                    // Callback to packet processor
                    otja.writeFooter(this.session);
                } catch (CodecException mke) {
                    // Cancel the request if an error occurs
                    this.session.setListener(null);
                    throw mke;
                }
            } else {
                this.flushPending();
            }
        } else if ((smpHeader.flags & 4L) > 0L) {
            // Handle
            this.smpState = null;
        }

    }

    private void flushPending() {
        // Check if data pending
        int ackCount = 0, i = 0;
        if (this.smpState.children.size() > 0) {
            // Flush the buffer
            long size = this.smpState.children.size();
            while (i < size
                    && this.smpState.offset < this.smpState.size) {
                // get the data
                Object o = this.smpState.children.get(i);
                this.smpState.offset++;
                // Process Data
                byte[] data = (byte[]) o;
                int seq = (int) this.smpState.length;
                data = SmpCodec.encode(
                        (byte) 8, (short) this.smpState.version,
                        ((int) this.smpState.offset), seq, data,
                        data.length);
                // increment the sequence at the time of the flush
                this.smpState.limit = seq;
                // Send the data
                writeResponse(data, 0, data.length, false, false);
                i++;
                ackCount++;
            }
            // Flush the response buffer
            writeResponse(null, 0, 0, false, true);
            // remove sent packets
            for (i = 0; i < ackCount; i++) {
                this.smpState.children.removeElementAt(0);
            }
        }
    }

    private void sendAck() {
        // Check to see if we need to send an ack
        if (this.smpState != null) {
            if (this.smpState.length - this.smpState.limit >= 2L) {
                // Return an ack
                byte[] data = SmpCodec.encode(
                        (byte) 2, (short) this.smpState.version,
                        ((int) this.smpState.offset),
                        (int) this.smpState.length, new byte[0],
                        0);
                // Send the data
                writeResponse(data, 0, data.length, false, true);
            }
        }
    }

    private boolean hasPendingInput() {
        return this.inputBuffer != null && this.inputBuffer.size() > 0;
    }

    private void appendInput(byte[] buffer, boolean reset) {
        if (reset) {
            if (this.inputBuffer != null) {
                this.inputBuffer.reset();
            }
        }
        try {
            if (buffer != null && this.inputBuffer != null) {
                this.inputBuffer.write(buffer);
            }
        } catch (IOException ex) {
            this.sendErrorToClient(16, ErrorUtil.messageOf(ex));
        }
    }

    private void sendErrorToClient(int level, String message) {
        // Without a log file the daemon has no logger, as the MySQL sessions allow.
        if (this.server != null && this.logger != null) {
            this.logger.log(LOG_NONE, this.getName(), message);
        }
        try {
            ByteBuilder output = new ByteBuilder();
            TdsProtocol.writeErrorToken(output,
                    loginContext.size,
                    0, // error code
                    (byte) 1,
                    (byte) level, // level
                    message,
                    loginContext.path, // servername
                    null,
                    1);
            // Done token with the error flag
            TdsProtocol.writeDoneToken(output, loginContext.size, (short) 2, (short) 0, 0L);
            // Encapsulate data within a packet
            this.sendPacket(
                    (short) 1, (short) 4,
                    output.toByteArray());
        } catch (Exception ex) {
        }
        // Close the session
        try {
            this.disconnect();
        } catch (Exception ex) {
        }
    }

    private void log(int level, int code, String message, String[] args, byte[] data) {
        // format the string
        String msg = message;
        if (args != null) {
            // Format and return the template
            msg = StringUtil.format(message, args);
        }
        // Log the message
        if (logger == null) {
            return;
        } else if (data != null) {
            logger.log(level, this.sessionName, msg, data);
        } else {
            logger.log(level, this.sessionName, msg);
        }
    }

    private void setDatabase(String name) throws CodecException {
        // Validate the database
        DatabaseDriver db = null;
        try {
            db = this.findDriver(name);
        } catch (Exception ex) {
            this.log(LOG_NONE, ERR_PARSE_CODE, ErrorUtil.messageOf(ex), null, null);
        }
        if (db != null) {
            this.loginContext.comment = name;
        } else {
            throw new CodecException(
                    0,
                    ErrorText.format(
                            "The database '{0}' doesn't exist.",
                            new Object[]{name}));
        }
    }

    private boolean isSystemTable(TableRef t) {
        // Null table
        if (t == null) {
            return false;
        }
        if (TableNames.matches(t,
                null, null, "sysdatabases")) {
            return true;
        }
        // Detect MSSQL system tables
        if (StringUtil.equalsIgnoreCase("sys", t.getSchema())) {
            return true;
        }
        if (StringUtil.equalsIgnoreCase("INFORMATION_SCHEMA", t.getSchema())) {
            return true;
        }
        return false;
    }

    private boolean isUnqualifiedTable(TableRef t) {
        // True when there is no table or its name is empty
        if (t != null && !TableNames.matches(t,
                null, null, "")) {
            return false;
        }
        return true;
    }

    private int executeStatement(ClientSession session, ParsedStatement plan) throws CodecException {
        // Get the current connection
        RowDataWriter handler = this.selectExecutor(plan);
        // Execute query
        handler.write(session, plan, null);
        return 1;
    }

    private RowDataWriter selectExecutor(ParsedStatement plan) throws CodecException {
        // Check the buffer
        AbstractFieldNode buffer = plan.getBuffer();
        if (buffer instanceof AbstractRowSource) {
            AbstractRowSource pstmt = (AbstractRowSource) buffer;
            if (pstmt.getTable() == null) {
                // Without a table the statement is evaluated locally
                return new ExpressionEvaluator(this.loginContext);
            } // Validate the database
            else {
                TableRef t = null;
                try {
                    t = pstmt.getTable();
                } catch (Exception ex) {
                    throw new CodecException(
                            16, ErrorUtil.messageOf(ex));
                }
                // System table
                if (isSystemTable(t)) {
                    // Handles the execution of system commands
                    try {
                        DatabaseDriver d = this.getOrCreateDriver(this.loginContext.comment);
                        return new SysDatabasesHandler(this.loginContext, d);
                    } catch (Exception ex) {
                        throw new CodecException(0,
                                StringUtil.describe(ex));
                    }
                }
                // Select
                if (isUnqualifiedTable(t)) {
                    return new ResultSetBuilder();
                }
                try {
                    return new ExecFallback();
                } catch (Exception ex) {
                    throw new CodecException(
                            16, ErrorUtil.messageOf(ex));
                }
            }
        } else if (buffer instanceof SetStatement) {
            // Local processing for set options
            return new ExpressionEvaluator(this.loginContext);
        } else if (buffer instanceof DeclareStatement) {
            // Local processing for use statement
            return new ExpressionEvaluator(this.loginContext);
        } else if (buffer instanceof SqlProcedureStatement) {
            return new SpDatabaseHandler(this.loginContext);
        } else if (buffer == null) {
            // Forward to the database
            try {
                // Get the database
                String dbName = this.resolveDatabase(plan, false);
                DatabaseDriver db = this.findDriver(dbName);
                return new ExpectHandler(this.loginContext, db);
            } catch (Exception ex) {
                throw new CodecException(
                        16, ErrorUtil.messageOf(ex));
            }
        } else {
            throw new CodecException(
                    16, MessageFormatter2
                    .invalidStatement(plan.getText()));
        }
    }

    private static String[] splitColumns(String table) throws CodecException {
        if (table == null || table.length() == 0) {
            return null;
        }
        // Parameter definitions such as "@p1 int,@p2 varchar(10)"
        String[] ptr = StringUtil.split(table, ",");
        // Keep only the parameter names
        for (int i = 0; i < ptr.length; i++) {
            int spPtr = ptr[i].indexOf(" ");
            if (spPtr > 0) {
                // cut off the type
                ptr[i] = ptr[i].substring(0, spPtr);
                // Remove @ as prefix
                if (ptr[i].startsWith("@")) {
                    ptr[i] = ptr[i].substring(1);
                }
            }
        }
        return ptr;
    }
}
