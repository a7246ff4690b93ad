package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One TDS client session of the TDS daemon: reads the client's packets (prelogin, TLS handshake,
 * login, SQL batches, RPC requests, transactions, attention) and answers them.
 */
class TdsSession extends TdsChannel {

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


    private TdsDaemon server;
    private int state;
    private ByteArrayOutputStream inputBuffer;
    private BufferedDataSink tlsHandler;
    private TableInfo2 loginContext;
    private MessageSender session;
    private ByteArrayOutputStream pendingBuffer;
    private short packetNumber;
    private StatementExecutor expectHandler;
    private boolean encrypted;
    private SmpState smpState;
    private short spid;
    private Logger3 logger;
    private SequenceCounter transaction;
    private PacketCollector fragments;
    private CursorRegistry cursors;
    private ByteArrayOutputStream responseBuffer;
    private Hashtable<String, StorageDriver> driverCache;
    private boolean hasSocket;

    public TdsSession(ChannelOwner connection, Socket socket,
                      String name, Logger3 logger) {
        super(connection, socket, name, name);
        // cast to derived class to access properties
        if (connection instanceof TdsDaemon) {
            this.server = (TdsDaemon) connection;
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

    public boolean open() {
        return init(STATE_PRELOGIN, false);
    }

    private boolean init(int state, boolean enc) {
        // Setup default values
        this.state = state;
        this.loginContext = new TableInfo2();
        loginContext.sizeBytes = 0x04000074L;
        loginContext.rowCount = 4096;
        if (this.server != null) {
            ConnectionInfo c = this.server.getConfig();
            loginContext.name = c.programName;
            loginContext.size = c.version;
            loginContext.flags = c.flags;
            loginContext.columns = this.server.getRules();
            loginContext.accessor = this.server.getServerVariables();
        }
        loginContext.createdAt = new Date();
        SetOptions cd = new SetOptions();
        this.loginContext.options = cd;

        // Setup initial packet helpers
        this.fragments = new PacketCollector();
        this.session = new StreamAdapter(this);
        this.encrypted = enc;
        this.cursors = new CursorRegistry();
        this.responseBuffer = new ByteArrayOutputStream();
        this.driverCache = new Hashtable<String, StorageDriver>();
        return true;
    }

    public void closeResources() {
        if (this.expectHandler != null) {
            this.expectHandler = null;
        }
        if (this.inputBuffer != null) {
            try {
                this.inputBuffer.close();
            } catch (IOException ex) {
                logger.log(LOG_NONE, this.getSessionKey(), ServiceException.describe(ex));
            }
            this.inputBuffer = null;
        }
        if (this.tlsHandler != null) {
            try {
                this.tlsHandler.finish();
            } catch (Exception ex) {
                logger.log(LOG_NONE, this.getSessionKey(), ServiceException.describe(ex));
            }
            this.tlsHandler = null;
        }
        if (this.cursors != null) {
            try {
                this.cursors.closeAll();
            } catch (Exception ex) {
                logger.log(LOG_NONE, this.getSessionKey(), ServiceException.describe(ex));
            }
            this.cursors = null;
        }

        // clean up driver cache
        Enumeration e = this.driverCache.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            try {
                StorageDriver driver = this.driverCache.get(key);
                driver.close();
            } catch (Exception ex) {
                logger.log(LOG_NONE, this.getSessionKey(), ServiceException.describe(ex));
            }
        }

    }

    public void setSpid(short spid) throws ProtocolException {
        this.spid = spid;
        this.loginContext.accessor.setVariable(SPID_VARIABLE, Short.valueOf(spid));
    }

    @Override
    public void onConnected(int level, String msg) { logMessage(level, msg); }

    public void logMessage(int level, String msg) {
        server.notifyInfo(this.getSessionKey(), level, msg);
    }

    @Override
    public void onReadyToSend() {
        // Used for cached requests: the session is ready
        this.server.notifyText(this.getSessionKey(), 0, Messages4.format("Connection ready."));
        byte[] responseData = responseBuffer.toByteArray();
        writeResponse(responseData, 0, responseData.length, true, true);
    }

    @Override
    public void onReceive(byte[] data, boolean flush) {
        // Process Packet
        TdsReadState state = null;
        Packet2 fragment = null;
        synchronized (sendLock) {
            // Report the request
            this.server.sendRaw(this.getSessionKey(), data);
            // Append input so chained packets are supported
            appendInput(data, false);

            // More packets or break cycle
            while (hasPendingInput()) {
                // During the TLS data exchange the raw packet goes to the TLS handler
                if (this.state == STATE_TLS_DATA) {
                    fragment = new Packet2();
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
                                MessageCatalog.format(MessageCatalog.PACKET_PARSING_ERROR),
                                null, null);
                        this.sendErrorToClient(16,
                                ErrorCodes4.INVALID_PACKET);
                        continue;
                }
            }
        }
    }

    @Override
    public void onDisconnected(int id, String msg) {
        // Log the error
        this.server.onDisconnected(this.getSessionKey(), id, msg);
        // close the client
        try {
            // Clean up tls
            if (this.tlsHandler != null) {
                this.tlsHandler.finish();
            }
        } catch (Exception ex) {
            logger.log(LOG_NONE, this.sessionKey, ServiceException.describe(ex));
        }
        try {
            // We can always close
            this.closeResources();
        } catch (Exception ex) {
            logger.log(LOG_NONE, this.sessionKey, ServiceException.describe(ex));
        }
    }

    public TableInfo2 getContext() {
        return loginContext;
    }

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
                    this.server.sendData(this.getSessionKey(), resp);
                }
            } catch (ServiceException mke) {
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
                    log(LOG_NONE, ERR_PARSE_CODE, ServiceException.messageOf(mke), null, null);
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
        int allocSize = (int) this.loginContext.rowCount - 8;
        try {
            if (data != null && data.length > 0) {
                this.pendingBuffer.write(data);
            }
        } catch (IOException ioe) {
            this.log(LOG_NONE, ERR_PARSE_CODE, ServiceException.messageOf(ioe), null, null);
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

    public StorageDriver findDatabase(String dbName) throws FunctionException {
        StorageDriver driver = null;

        int idx = -1;
        CaseInsensitiveList c = null;
        // Find the database entry by name
        for (int i = 0; i < this.loginContext.columns.length; i++) {
            c = this.loginContext.columns[i];
            if (FunctionUtil.sameText(c.value, dbName)) {
                idx = i;
                break;
            }
        }
        // Only known databases get a driver
        if (idx != -1) {
            driver = this.server.resolveRule(c);
            return driver;
        } else {
            return null;
        }
    }

    private StorageDriver getOrCreateDriver(String dbName) throws Exception {
        // Return a drive if previously set
        if (this.driverCache.containsKey(dbName)) {
            return this.driverCache.get(dbName);
        }

        // find it in a different way
        StorageDriver innerDb = this.findDatabase(dbName);

        // we failed bail
        if (null == innerDb) {
            return null;
        }

        // create driver
        StorageDriver driver = new SchemaConnection(dbName, innerDb);
        driver.open();

        // cache it
        this.driverCache.put(dbName, driver);

        return driver;
    }

    public String resolveDatabaseName(SqlStatement plan, boolean strict) throws ProtocolException {
        String dbName = null;
        //Plan can be null
        if (plan != null) {
            AbstractStatement buffer = plan.getParsed();
            //Buffer can be null
            if (buffer != null) {
                if (buffer.getTable() != null) {
                    try {
                        //Catalog can be null: the first part of the table's name
                        dbName = buffer.getTable().getSchema();
                    } catch (Exception ex) {
                        this.log(LOG_NONE, ERR_DB_CODE, ServiceException.messageOf(ex), null, null);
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
                throw new ProtocolException(16,
                        ErrorCodes4.NULL_DATABASE);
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
        byte[] data = TdsCodec.buildPacket(packetType, (short) tdsFlag,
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

    public SmpState getSmpState() {
        return this.smpState;
    }

    private void dispatchPacket(Packet2 fragment) {
        // Parse Packet
        if (fragment == null) {
            return;
        }
        if (fragment.header == null) {
            // Invalid packet
            sendErrorToClient(
                    16,
                    ErrorCodes4.INVALID_PACKET);
        }

        // Use the client packet number
        this.packetNumber = (short) fragment.header.sequence;

        // New variables for the batch
        this.loginContext.variables = new SessionResources();

        switch (this.state) {
            case STATE_PRELOGIN:
                // PreLogin Connection
                this.log(2, 0,
                        MessageCatalog.format("Connection: PreLogin"),
                        null, null);
                try {
                    // A login packet skips the encryption handshake
                    if (fragment.header.type == 16) {
                        this.handleLogin(fragment);
                        this.state = STATE_READY;
                    } else {
                        // Answer the prelogin and continue with TLS
                        this.handlePreLogin(fragment);
                        this.state = STATE_TLS_HELLO;
                    }
                } catch (ProtocolException mke) {
                    // Error with PreLogin, can't go further
                    sendErrorToClient(
                            mke.getErrorCode(),
                            ServiceException.messageOf(mke));
                }
                break;
            case STATE_TLS_HELLO:
                // PreLogin Encryption - ClientHello
                this.log(2, 0, MessageCatalog.format("Connection: TLS Negotiation Hello"), null, null);
                // Create TLS context using the cert
                KeyCertificate2 cert = this.server.getCertificate();
                if (cert == null) {
                    // no cert
                    sendErrorToClient(
                            19,
                            "The ssl-cert is required.");
                    break;
                }
                // Create stream wrapper
                this.tlsHandler = new BufferedDataSink(this, this.sessionKey, logger);
                this.tlsHandler.configure(cert);
                // Pass payload to TLS handler to decode
                try {
                    this.tlsHandler.write(fragment.data);
                    this.state = STATE_TLS_KEY;
                } catch (ServiceException mke) {
                    sendErrorToClient(mke.getCode(), ServiceException.messageOf(mke));
                }
                break;
            case STATE_TLS_KEY:
                // PreLogin Encryption - ClientKeyExchange
                this.log(2, 0, MessageCatalog.format("Connection: TLS Key Exchange"), null, null);
                if (this.tlsHandler == null) {
                    sendErrorToClient(
                            16,
                            ErrorCodes4.TLS_NOT_READY);
                    break;
                }
                try {
                    this.tlsHandler.write(fragment.data);
                    this.state = STATE_TLS_DATA;
                } catch (ServiceException mke) {
                    sendErrorToClient(mke.getCode(), ServiceException.messageOf(mke));
                }
                break;
            case STATE_TLS_DATA:
                // Handshake done; the login packet arrives encrypted.
                // We should have the tls handler handy.
                this.log(2, 0, MessageCatalog.format("Connection: Application Data"), null, null);
                if (this.tlsHandler == null) {
                    sendErrorToClient(
                            16,
                            ErrorCodes4.TLS_NOT_READY);
                    break;
                }
                try {
                    // read packet
                    this.tlsHandler.write(fragment.data);
                } catch (ServiceException mke) {
                    sendErrorToClient(mke.getCode(), ServiceException.messageOf(mke));
                }
                // Decrypt the packet
                byte[] cleanPacket = this.tlsHandler.getOutput();
                if (cleanPacket != null) {
                    // Encryption to packet processing
                    this.state = STATE_LOGIN;
                    this.onReceive(cleanPacket, true);
                } else {
                    sendErrorToClient(
                            16,
                            ErrorCodes4.TLS_DECRYPT_FAILED);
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
                } catch (ProtocolException mke) {
                    sendErrorToClient(mke.getErrorCode(), ServiceException.messageOf(mke));
                }
                break;
            case STATE_READY:
                // Collect multi-packet messages before processing them: status bit 0x1 marks the
                // packet that ends the message
                this.fragments.addPacket(fragment);
                if ((fragment.header.flags & 0x1) == 0) {
                    // Skip processing until all fragments are read
                    this.log(LOG_DEBUG, TIMEOUT_CODE, "Fragment: ", null, fragment.data);
                    return;
                }
                try {
                    // All packets read correctly
                    fragment = fragments.mergePackets();
                } catch (ProtocolException mke) {
                    sendErrorToClient(mke.getErrorCode(), ErrorCodes4.FRAGMENT_ERROR + ServiceException.messageOf(mke));
                    return;
                }
                try {
                    // - Sql Batch (Text)
                    // - Rpc Request (Sp, Text, etc)
                    if (fragment.header.type == 1) {
                        handleSqlBatch(fragment);
                        break;
                    }
                    if (fragment.header.type == 3) {
                        handleRpcBatch(fragment);
                        break;
                    }
                    if (fragment.header.type == 14) {
                        handleTransaction(fragment);
                        break;
                    }
                    if (fragment.header.type == 6) {
                        handleAttention();
                        break;
                    }
                    // Unhandled TDS Command type
                    sendErrorToClient(16,
                            ErrorCodes4.unsupportedCommand(fragment.header.type + ""));
                } catch (ProtocolException mke) {
                    // Gracefully error out
                    sendErrorToClient(mke.getErrorCode(), ServiceException.messageOf(mke));
                }
                break;
            default:
                // Invalid packet
                sendErrorToClient(
                        16,
                        ErrorCodes4.invalidPacketType((byte) fragment.header.type));
        }

    }

    private void handlePreLogin(Packet2 fragment) throws ProtocolException {
        // TDS Validate PreLogin packet
        if (fragment.header.type != 18) {
            throw new ProtocolException(
                    16,
                    ErrorCodes4.wrongPacketType(
                            (short) 18,
                            (byte) fragment.header.type));
        }
        // Parse the packet for version information
        ByteArrayReader stream = new ByteArrayReader(fragment.data);
        loginContext.index = TdsCodec.readMetaDataBlock(stream);
        encrypted = loginContext.index.kind == 1;
        // Write a response back to the client
        MessageBuffer output = new MessageBuffer();
        // Build the prelogin response packet
        TdsCodec.writeColumnPrelude(output,
                loginContext.size, // minor
                loginContext.flags, // major
                encrypted);
        // Send a response back to the client
        sendPacket(
                (short) 1, (short) 4,
                output.toByteArray());
    }

    private void handleLogin(Packet2 fragment) throws ProtocolException {
        if (fragment.header.type != 16) {
            throw new ProtocolException(
                    16,
                    ErrorCodes4.wrongPacketType(
                            (short) 16,
                            (byte) fragment.header.type));
        }
        ByteArrayReader stream = new ByteArrayReader(fragment.data);
        // Extract the Login Header
        LoginRecord loginDetails = TdsCodec.readLoginRecord(stream);
        // Log the Login
        this.server.notifyInfo(loginDetails.hostName, 2,
                Messages4.format("User {0} logged in from {1}.", loginDetails.userName, loginDetails.hostName));
        this.log(2, 0,
                ConnectionMessages.connectedMessage(loginDetails.userName, this.getHost(), this.getPort()),
                null, null);
        // Use the lower of both TDS versions
        if (loginDetails.tdsVersion < loginContext.sizeBytes) {
            loginContext.sizeBytes = loginDetails.tdsVersion;
        }

        // Send Login Ack with default database
        MessageBuffer output = new MessageBuffer();

        // Databases visible to this user
        this.loginContext.columns = this.server.getRulesFor(loginDetails.userName);
        // Previous database for the env change
        String serverDb = this.loginContext.comment;
        // Use the target database from login if available
        if (loginDetails.database != null) {
            this.setDatabase(loginDetails.database);
        } else if (FunctionUtil.isEmpty(serverDb)) {
            // Keep the current database when possible
            if (this.loginContext.columns != null && this.loginContext.columns.length > 0) {
                // Fall back to the first database
                this.setDatabase(this.loginContext.columns[0].value);
            }
        }
        TdsCodec.writeEnvChangeStrings(output,
                (byte) 1, // TokenType
                serverDb, // OldValue
                this.loginContext.comment); // NewValue
        // set language and format
        String oldLanguage = loginContext.schema;
        // Set collation to the session.
        loginContext.owner = Collations.fromId(38735446068L);
        try {
            this.loginContext.options.setOption("COLLATIONNAME",
                    loginContext.owner.getFileName());
        } catch (ProcException pe) {
            throw new ProtocolException(pe.getSeverity(), pe.getMessage());
        }
        loginContext.schema = "us_english";
        TdsCodec.writeEnvChangeBytes(output,
                (byte) 7, // TokenType
                (byte[]) null, // OldValue
                loginContext.owner.getRawBytes()); // NewValue
        TdsCodec.writeEnvChangeStrings(output,
                (byte) 2, // TokenType
                oldLanguage, // OldValue
                loginContext.schema); // NewValue
        // write language information
        TdsCodec.writeMessageToken(output, loginContext.sizeBytes, CHANGE_LANGUAGE_ID, (byte) 1, (byte) 0,
                CHANGE_LANGUAGE_PREFIX + loginContext.schema, loginContext.path, null, 1);
        TdsCodec.writeReturnValueToken(output, loginContext.sizeBytes, (byte) 1, loginContext.name,
                loginContext.size);
        // Report a changed packet size
        if (loginDetails.packetSize > 0) {
            // Make sure the size is correct
            long old = loginContext.rowCount;
            if (old != loginDetails.packetSize) {
                // Update the packet sized
                loginContext.rowCount = loginDetails.packetSize;
                TdsCodec.writeEnvChangeStrings(output,
                        (byte) 4, // TokenType
                        old + "", // OldValue
                        loginContext.rowCount + ""); // NewValue
            }
        }
        // Done token
        TdsCodec.writeDoneToken(output, loginContext.sizeBytes, (short) 0, (short) 0, 0L);
        // Encapsulate data within a packet
        this.sendPacket(
                (short) 1, (short) 4, output.toByteArray());

    }

    private void handleSqlBatch(Packet2 fragment) throws ProtocolException {
        SqlStatement[] plan = null;
        // Read the sql statement from the buffer
        ByteArrayReader stream = new ByteArrayReader(fragment.data);
        String commandText = TdsCodec.readSqlBatchText(stream, this.loginContext.sizeBytes);
        // Log the SQL
        this.log(2, 0,
                MessageCatalog.format("SQL Batch: {0}"),
                new String[]{commandText}, null);

        try {
            plan = SqlStatement.parseAllWith(commandText, TdsDaemon.sharedPool);
        } catch (Exception ex) {
            this.log(LOG_NONE, ERR_DB_CODE, ServiceException.messageOf(ex), null, null);
        }

        int count = 0;
        for (int i = 0; i < plan.length; i++) {
            SqlStatement p = plan[i];
            count += executeStatement(this.session, p);
        }
    }

    private void handleRpcBatch(Packet2 fragment) throws ProtocolException {
        ColumnDescriptor2 rpc = null;
        ByteArrayReader stream = new ByteArrayReader(fragment.data);
        try {
            rpc = TdsCodec.readRpcRequest(stream, this.loginContext.sizeBytes);
        } catch (Exception ex) {
            throw new ProtocolException(ERR_DB_CODE,
                    ServiceException.messageOf(ex));
        }
        // RPC command
        if (rpc.name != null) {
            this.log(2, 6,
                    MessageCatalog.format("RPCBatch: {0}"),
                    new String[]{rpc.name}, null);
        } else {
            this.log(2, 6,
                    MessageCatalog.format("RPCBatch: {0}"),
                    new String[]{rpc.length + ""}, null);
        }
        if (rpc.constraints != null) {
            for (RestrictionValue pd : rpc.constraints) {
                // Log
                this.log(2, 6,
                        MessageCatalog.format("Parameter: {0} - {1}"),
                        new String[]{pd.name,
                                (pd.value == null ? "<NULL>" : pd.value.toString())}, null);
            }
        }
        // Dispatch by procedure id
        switch (rpc.length) {
            // -------- ===========================
            // STORE PROCS
            // -------- ===========================
            case 1:
                runCursorOperation(session, rpc.constraints);
                break;
            case 2:
                openCursor(session, rpc.constraints);
                break;
            case 3:
                throw new ProtocolException(
                        16, ErrorCodes4
                        .notSupported("SP_CURSORPREPARE"));
            case 4:
                throw new ProtocolException(
                        16, ErrorCodes4
                        .notSupported("SP_CURSOREXECUTE"));
            case 5:
                throw new ProtocolException(
                        16, ErrorCodes4
                        .notSupported("SP_CURSORPREPEXEC"));
            case 6:
                throw new ProtocolException(
                        16, ErrorCodes4
                        .notSupported("SP_CURSORUNPREPARE"));
            case 7:
                // option bit 0x2 (no metadata)
                boolean noCount = rpc.isIdentity();
                executeCursor(session, rpc.constraints, noCount);
                break;
            case 8:
                fetchCursor(session, rpc.constraints);
                break;
            case 9:
                closeCursor(session, rpc.constraints);
                break;
            case 10:
                executeSpExecuteSql(this.session, rpc.constraints);
                break;
            case 11:
                String sql = null;
                String handle = null;
                try {
                    sql = (String) rpc.constraints[1].value;
                    handle = (String) rpc.constraints[2].value;
                } catch (Exception ex) {
                    throw new ProtocolException(
                            16, ServiceException.messageOf(ex));
                }
                prepareStatement(session, sql, handle);
                break;
            case 12:
                RestrictionValue[] hydratedParams = null;
                if (rpc.constraints != null && rpc.constraints.length > 1) {
                    hydratedParams = new RestrictionValue[rpc.constraints.length - 1];
                    for (int i = 0; i < hydratedParams.length; i++) {
                        hydratedParams[i] = rpc.constraints[i + 1];
                    }
                }
                executeExec(session, false, hydratedParams);
                break;
            case 13:
                // Setup Prepared query
                String table = null;
                String valStr = null;
                try {
                    table = (String) rpc.constraints[1].value;
                    valStr = (String) rpc.constraints[2].value;
                    String[] defColumns = splitColumns(table);
                    // Update the param values
                    hydratedParams = new RestrictionValue[rpc.constraints.length - 3];
                    for (int i = 0; i < hydratedParams.length; i++) {
                        hydratedParams[i] = new RestrictionValue();
                        hydratedParams[i].name = defColumns[i];
                        // Do not validate values
                        hydratedParams[i].value = rpc.constraints[i + 3].value;
                    }
                } catch (Exception ex) {
                    throw new ProtocolException(
                            16, ServiceException.messageOf(ex));
                }
                executePrepared(session, hydratedParams, valStr);
                break;
            case 15:
                try {
                    unprepareStatement(session);
                } catch (Exception ex) {
                    throw new ProtocolException(
                            16, ServiceException.messageOf(ex));
                }
                break;
            // -------- ===========================
            // SQL TEXT COMMAND
            // -------- ===========================
            default:
                SqlStatement pb = null;
                try {
                    pb = SqlStatement.parseWith(rpc.name, TdsDaemon.sharedPool);
                } catch (Exception ex) {
                    throw new ProtocolException(
                            16, ServiceException.messageOf(ex));
                }
                // Execute the named procedure with the supplied parameters
                BuiltinCallHandler ep = new BuiltinCallHandler(this.loginContext);
                ep.writeRow(session, pb, rpc.constraints);
        }
    }

    private void prepareStatement(TransportHandler session, String dbName, String command) throws ProtocolException {
        // drop the last statement
        this.expectHandler = null;

        // null statement is not permited
        if (command == null) {
            throw new ProtocolException(
                    16, ErrorCodes4
                    .invalidStatement("<NULL>"));
        }

        SqlStatement pb = null;
        StorageDriver dbDrv = null;
        try {
            // get statement
            pb = SqlStatement.parseWith(command, TdsDaemon.sharedPool);
            // Get the current database
            String db = this.resolveDatabaseName(pb, false);
            // get database connection
            dbDrv = this.findDatabase(db);
            if (dbDrv == null) {
                throw new ProtocolException(
                        20,
                        RemotingMessages.format(
                                "The database '{0}' doesn't exist.",
                                new Object[]{db}));
            }
        } catch (Exception ex) {
            throw new ProtocolException(
                    16, ServiceException.messageOf(ex));
        }
        // prepare statement
        try {
            // Prepare statement and create prepped cache
            // forward response
            this.expectHandler = new StatementExecutor(this.loginContext, dbDrv);
            this.expectHandler.writeBatch(session, pb, null);
        } catch (Exception ex) {
            throw new ProtocolException(
                    16, ServiceException.messageOf(ex));
        }
    }

    private void unprepareStatement(TransportHandler session) throws ProtocolException {
        if (this.expectHandler != null) {
            // execute by handle
            try {
                this.expectHandler.writeEmptyResult(session);
            } catch (Exception ex) {

            }
            this.expectHandler = null;
        } else {
            throw new ProtocolException(
                    16, ErrorCodes4
                    .noPreparedStatement("sp_unprepare"));
        }
    }

    private void executePrepared(TransportHandler session, RestrictionValue[] params, String command) throws ProtocolException {
        // null statement is not permited
        if (command == null) {
            throw new ProtocolException(
                    16, ErrorCodes4
                    .invalidStatement("<NULL>"));
        }

        SqlStatement pb = null;
        StorageDriver db = null;
        try {
            // Prepare statement and create prepped cache
            pb = SqlStatement.parseWith(command, TdsDaemon.sharedPool);
            if (pb.getParsed() instanceof AbstractSelectQuery) {
                AbstractSelectQuery pstmt = (AbstractSelectQuery) pb.getParsed();
                // Without a source and parameters the select is evaluated locally
                if (pstmt.getTable() == null && params.length == 0) {
                    LocalStatementHandler ec = new LocalStatementHandler(this.loginContext);
                    ec.writeRow(session, pb, new Object[0]);
                    return;
                }

                // Local sources get an empty answer
                if (SqlNames.isLocalSource(pstmt.getTable())) {
                    long clientTime = session.currentTime();
                    MessageBuffer response = new MessageBuffer();
                    int pCursor = 0;
                    TdsCodec.writeReturnStatus(response, pCursor);
                    TdsCodec.writeDoneProc(response, clientTime,
                            (short) 0, (short) 0x00e0, 0L);
                    AbstractRowWriter.writeBooleanFlag(session, (short) 4, response, true);
                    return;
                }
            }
            // Get the database
            db = this.findDatabase(this.resolveDatabaseName(pb, false));
        } catch (Exception ex) {
            throw new ProtocolException(
                    16, ServiceException.messageOf(ex));
        }
        try {
            // Prepare statement and create prepped cache
            // forward response
            this.expectHandler = new StatementExecutor(this.loginContext, db);
            this.expectHandler.writeRow(session, pb, params);
        } catch (Exception ex) {
            throw new ProtocolException(
                    16, ServiceException.messageOf(ex));
        }
    }

    private void executeSpExecuteSql(TransportHandler session, RestrictionValue[] vals) throws ProtocolException {
        String table = null;
        try {
            // 0=@stmt
            String command = (String) vals[0].value;
            // 1=@params
            table = (String) vals[1].value;
            String[] defColumns = splitColumns(table);
            // Update the param values
            RestrictionValue[] procParams = new RestrictionValue[vals.length - 2];
            for (int i = 0; i < procParams.length; i++) {
                procParams[i] = new RestrictionValue();
                procParams[i].name = defColumns[i];
                // Do not validate values
                procParams[i].value = vals[i + 2].value;
            }
            // null statement is not permited
            if (command == null) {
                throw new ProtocolException(
                        16, ErrorCodes4
                        .invalidStatement("<NULL>"));
            }
            SqlStatement pb = null;
            StorageDriver db = null;
            {
                // get statement
                pb = SqlStatement.parseWith(command, TdsDaemon.sharedPool);
                // Get the database
                String dbName = this.resolveDatabaseName(pb, false);
                db = this.findDatabase(dbName);
                // forward response
                this.expectHandler = new StatementExecutor(this.loginContext, db);
                this.expectHandler.writeRow(session, pb, procParams);
            }
        } catch (Exception ex) {
            throw new ProtocolException(
                    16, ServiceException.messageOf(ex));
        }
    }

    private void executeExec(TransportHandler session, boolean deprecated, RestrictionValue[] params) throws ProtocolException {
        // execute by handle
        if (this.expectHandler != null) {
            try {
                SqlStatement plan = this.expectHandler.getStatement();
                this.expectHandler.setSkipMetadata(deprecated);
                this.expectHandler.writeRow(session, plan, params);
            } catch (Exception ex) {
                throw new ProtocolException(
                        16, ServiceException.messageOf(ex));
            }
        } else {
            throw new ProtocolException(
                    16,
                    ErrorCodes4.noPreparedStatement("sp_exec"));
        }
    }

    private void openCursor(TransportHandler session, RestrictionValue[] params) throws ProtocolException {
        // Create the cursor
        Cursor2 cursor = new Cursor2(session, params);
        // Open the cursor
        cursor.open();
        // Add to cursor list
        this.cursors.addItem(cursor);
    }

    private void fetchCursor(TransportHandler session, RestrictionValue[] params) throws ProtocolException {
        // Get the cursor id
        int id = (Integer) params[0].value;
        Cursor2 cursor = this.cursors.findById(id);
        if (cursor != null) {
            cursor.setOption(params);
        } else {
            throw new ProtocolException(
                    16,
                    "Unable to find cursor.");
        }
    }

    private void executeCursor(TransportHandler session, RestrictionValue[] params, boolean delete) throws ProtocolException {
        // Get the cursor id
        int id = (Integer) params[0].value;
        Cursor2 cursor = this.cursors.findById(id);
        if (cursor == null) {
            throw new ProtocolException(
                    16,
                    "Unable to find cursor.");
        }
        try {
            cursor.fetch(params);
        } catch (Exception ex) {
            throw new ProtocolException(0,
                    ServiceException.describe(ex));
        }
    }

    private void closeCursor(TransportHandler session, RestrictionValue[] params) throws ProtocolException {
        // Required parameter
        if (params.length > 1 || params[0].value == null) {
            // Invalid cursor close request
            throw new ProtocolException(
                    16,
                    "CursorClose invalid");
        }
        // Get the cursor id
        int id = (Integer) params[0].value;
        Cursor2 cursor = this.cursors.findById(id);
        if (cursor != null) {
            cursor.close();
        } else {
            throw new ProtocolException(
                    16,
                    "Unable to find cursor.");
        }
    }

    private void runCursorOperation(TransportHandler session, RestrictionValue[] params) throws ProtocolException {
        // Required parameter
        if (params.length == 0 || params[0].value == null) {
            // Invalid cursor request
            throw new ProtocolException(
                    16,
                    "Cursor operation invalid");
        }
        // Get the cursor id
        int id = (Integer) params[0].value;
        Cursor2 cursor = this.cursors.findById(id);
        if (cursor == null) {
            throw new ProtocolException(
                    16,
                    "Unable to find cursor.");
        }
        try {
            cursor.update(params);
        } catch (Exception ex) {
            throw new ProtocolException(0,
                    ServiceException.describe(ex));
        }
    }

    /**
     * Processing transactions
     */
    private void handleTransaction(Packet2 fragment) throws ProtocolException {
        // - 5 begin
        // - 7 commit
        // - 8 rollback
        // Decode the transaction
        ByteArrayReader stream = new ByteArrayReader(fragment.data);
        TransactionManagerRequest trans = TdsCodec.readTransactionRequest(stream, this.loginContext.sizeBytes);
        switch (trans.requestType) {
            case 5: {
                // Begin the transaction
                if (this.transaction != null) {
                    // Nested transactions are not supported
                    throw new ProtocolException(
                            16,
                            ErrorCodes4.transactionActive());
                }
                this.transaction = new SequenceCounter(this.session);
                this.transaction.sendType8();
            }
            return;
            case 7: {
                // Commit the transaction
                if (this.transaction == null || this.transaction.getId() != trans.transactionDescriptor) {
                    // Something went wrong
                    throw new ProtocolException(
                            16,
                            ErrorCodes4.unknownTransaction(trans.transactionDescriptor));
                }
                this.transaction.sendType9();
                this.transaction = null;
            }
            return;
            case 8: {
                // Rollback the transaction
                if (this.transaction == null || this.transaction.getId() != trans.transactionDescriptor) {
                    // Something went wrong
                    throw new ProtocolException(
                            16,
                            ErrorCodes4.unknownTransaction(trans.transactionDescriptor));
                }
                this.transaction.sendType10();
                this.transaction = null;
            }
            return;
            default:
                // Invalid
                throw new ProtocolException(
                        16,
                        ErrorCodes4.INVALID_TRANSACTION);
        }
    }

    private void handleAttention() throws ProtocolException {
        // Drop the pending request and the queued SMP packets
        if (this.smpState != null) {
            if (this.session.getWriter() != null) {
                this.session.setWriter(null);
            }
            // Reset existing packets to be flushed
            if (this.smpState.children.size() != 0) {
                this.smpState.children = new Vector<>();
            }
        }
        this.pendingBuffer.reset();
        // Acknowledge the attention
        MessageBuffer output = new MessageBuffer();
        TdsCodec.writeDoneToken(output,
                loginContext.sizeBytes,
                (short) 32,
                (short) 253,
                0L);
        // encapsulate packet
        this.sendPacket(
                (short) 1,
                (short) 4,
                output.toByteArray());
        output.reset();
    }

    private SmpHeader parseSmpHeader(byte[] input) throws ProtocolException {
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
                                MessageCatalog.format(MessageCatalog.TDS_REQUEST_RAW_FRAGMENT), null,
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
                            1, ServiceException.messageOf(ex));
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
                    state.packet = TdsCodec.parsePacket(smpCommandBuffer);
                    if (state.packet != null) {
                        state.status = 2;
                        // Packet full size
                        this.log(LOG_DEBUG, 0, MessageCatalog.format("TDS Request Raw:"), null,
                                smpCommandBuffer);
                        this.log(2, 0, MessageCatalog.format("TDS Request: {0}"),
                                new String[]{state.packet.header.length + ""}, null);
                    } else {
                        // As a fragment without full header
                        this.log(LOG_DEBUG, 0,
                                MessageCatalog.format(MessageCatalog.TDS_REQUEST_RAW_FRAGMENT), null,
                                smpCommandBuffer);
                        state.status = 4;
                    }
                } else {
                    // As a fragment without full header
                    this.log(LOG_DEBUG, 0,
                            MessageCatalog.format(MessageCatalog.TDS_REQUEST_RAW_FRAGMENT), null,
                            smpCommandBuffer);
                    state.status = 4;
                }
            }
        } catch (ProtocolException mke) {
            sendErrorToClient(mke.getErrorCode(), ServiceException.messageOf(mke));
        }
        if (state.status == 2 && state.packet != null) {
            offset += state.packet.header.length;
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

    private void handleSmp(SmpHeader smpHeader) throws ProtocolException, ProtocolException {
        // Flags: 1 SYN, 2 ACK, 4 FIN, 8 DATA
        if ((smpHeader.flags & 1L) > 0L) {
            // Create a smp buffer
            this.smpState = new SmpState();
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
                    throw new ProtocolException(
                            2,
                            MessageCatalog.format(MessageCatalog.SYN_SMP_PACKET_MISSED));
                }
                // Register the smp state
                this.smpState = new SmpState();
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
            if (this.session.isConnected()) {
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
                CompactWriter otja = this.session.getWriter();
                try {
                    // Callback to packet processor
                    otja.decodeFrom(this.session);
                } catch (ProtocolException mke) {
                    // Cancel the request if an error occurs
                    this.session.setWriter(null);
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
            this.sendErrorToClient(16, ServiceException.messageOf(ex));
        }
    }

    private void sendErrorToClient(int level, String message) {
        // Without a log file the daemon has no logger, as the MySQL sessions allow.
        if (this.server != null && this.logger != null) {
            this.logger.log(LOG_NONE, this.getSessionKey(), message);
        }
        try {
            MessageBuffer output = new MessageBuffer();
            TdsCodec.writeErrorToken(output,
                    loginContext.sizeBytes,
                    0, // error code
                    (byte) 1,
                    (byte) level, // level
                    message,
                    loginContext.path, // servername
                    null,
                    1);
            // Done token with the error flag
            TdsCodec.writeDoneToken(output, loginContext.sizeBytes, (short) 2, (short) 0, 0L);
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
            msg = MessageCatalog.format(message, (Object[]) args);
        }
        // Log the message
        if (logger == null) {
            return;
        } else if (data != null) {
            logger.logData(level, this.sessionKey, msg, data);
        } else {
            logger.log(level, this.sessionKey, msg);
        }
    }

    private void setDatabase(String name) throws ProtocolException {
        // Validate the database
        StorageDriver db = null;
        try {
            db = this.findDatabase(name);
        } catch (Exception ex) {
            this.log(LOG_NONE, ERR_PARSE_CODE, ServiceException.messageOf(ex), null, null);
        }
        if (db != null) {
            this.loginContext.comment = name;
        } else {
            throw new ProtocolException(
                    0,
                    RemotingMessages.format(
                            "The database '{0}' doesn't exist.",
                            new Object[]{name}));
        }
    }

    private boolean isSystemTable(SqlIdentifier t) {
        // Null table
        if (t == null) {
            return false;
        }
        if (SqlNames.matches(t,
                null, null, "sysdatabases")) {
            return true;
        }
        // Detect MSSQL system tables
        if (FunctionUtil.sameText("sys", t.getTable())) {
            return true;
        }
        if (FunctionUtil.sameText("INFORMATION_SCHEMA", t.getTable())) {
            return true;
        }
        return false;
    }

    private boolean isUnqualifiedTable(SqlIdentifier t) {
        // True when there is no table or its name is empty
        if (t != null && !SqlNames.matches(t,
                null, null, "")) {
            return false;
        }
        return true;
    }

    private int executeStatement(TransportHandler session, SqlStatement plan) throws ProtocolException {
        // Get the current connection
        AbstractRowWriter handler = this.selectExecutor(plan);
        // Execute query
        handler.writeRow(session, plan, null);
        return 1;
    }

    private AbstractRowWriter selectExecutor(SqlStatement plan) throws ProtocolException {
        // Check the buffer
        AbstractStatement buffer = plan.getParsed();
        if (buffer instanceof AbstractSelectQuery) {
            AbstractSelectQuery pstmt = (AbstractSelectQuery) buffer;
            if (pstmt.getTable() == null) {
                // Without a table the statement is evaluated locally
                return new LocalStatementHandler(this.loginContext);
            } // Validate the database
            else {
                SqlIdentifier t = null;
                try {
                    t = pstmt.getTable();
                } catch (Exception ex) {
                    throw new ProtocolException(
                            16, ServiceException.messageOf(ex));
                }
                // System table
                if (isSystemTable(t)) {
                    // Handles the execution of system commands
                    try {
                        StorageDriver d = this.getOrCreateDriver(this.loginContext.comment);
                        return new SysDatabasesTable(this.loginContext, d);
                    } catch (Exception ex) {
                        throw new ProtocolException(0,
                                ServiceException.describe(ex));
                    }
                }
                // Select
                if (isUnqualifiedTable(t)) {
                    return new ColumnProcedure();
                }
                try {
                    return new DatabaseCommand();
                } catch (Exception ex) {
                    throw new ProtocolException(
                            16, ServiceException.messageOf(ex));
                }
            }
        } else if (buffer instanceof SetStatement) {
            // Local processing for set options
            return new LocalStatementHandler(this.loginContext);
        } else if (buffer instanceof DeclareStatement) {
            // Local processing for use statement
            return new LocalStatementHandler(this.loginContext);
        } else if (buffer instanceof StoredProcedureCall) {
            return new SpDatabaseHandler(this.loginContext);
        } else if (buffer == null) {
            // Forward to the database
            try {
                // Get the database
                String dbName = this.resolveDatabaseName(plan, false);
                StorageDriver db = this.findDatabase(dbName);
                return new StatementExecutor(this.loginContext, db);
            } catch (Exception ex) {
                throw new ProtocolException(
                        16, ServiceException.messageOf(ex));
            }
        } else {
            throw new ProtocolException(
                    16, ErrorCodes4
                    .invalidStatement(plan.getSql()));
        }
    }

    private static String[] splitColumns(String table) throws ProtocolException {
        if (table == null || table.length() == 0) {
            return null;
        }
        // Parameter definitions such as "@p1 int,@p2 varchar(10)"
        String[] ptr = StringUtil.split(table, ',');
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
