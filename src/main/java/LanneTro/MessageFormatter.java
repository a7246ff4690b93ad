/*
 * Serves one client connection of a database wire protocol: bytes from onReceive collect in
 * pendingInput, extractPacket cuts off each complete packet by its length header, and
 * processPacket produces the answer. Until the handshake completes, processPacket sends a greeting
 * holding a fresh scramble and then checks the client's login reply against it. After that, each
 * packet is parsed as a command; dispatchCommand routes it to a handler that returns result
 * objects, and handleCommand encodes those as response packets with PacketWriter. These steps
 * share sequenceId, the session user and database, the prepared statements and the variable scopes
 * from scopeInfo. initSession has to run before any packet is processed, because the charset
 * helpers and the handshake read scopeInfo.localScope.
 */
package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Builds on TdsChannel, which supplies send, startTls, disconnect, closeSocket and getSessionKey,
 * and whose onConnected, onDisconnected, onReadyToSend and onReceive callbacks this class
 * overrides.
 */
class MessageFormatter extends TdsChannel {

    /**
     * Monitor guarding connectionIdCounter, which every connection in the process shares.
     */
    private static Object idLock = new Object();
    /**
     * Used by handleHandshake when the client announces a maximum packet size of zero or less;
     * 1073741824 is 2^30 bytes.
     */
    public static long defaultMaxAllowedPacket = 1073741824;

    /**
     * States of the TLS upgrade kept in sslState: INITIAL before any upgrade, PENDING once
     * drainInput has called startTls, and ACTIVE after onConnected reports the secured link.
     */
    private static final int STATE_INITIAL = 0;
    private static final int STATE_PENDING = 1;
    private static final int STATE_ACTIVE = 2;

    /**
     * Largest id nextConnectionId hands out, 2^24 - 1; after it, ids restart at 1.
     */
    private static final int MAX_CONNECTION_ID = 16777215;
    private static int connectionIdCounter = 0;

    private MySqlServer server;
    private Logger3 logger;
    private ScopeInfo scopeInfo;

    private HandshakeInfo handshake;
    private SessionContext session;
    private PreparedStatements preparedStatements;
    private MySqlInformationSchemaProvider infoSchemaProvider;
    private int connectionId;
    /**
     * Sequence number of the current exchange. extractPacket copies it from each incoming packet
     * header, and processPacket raises it before replying, so every response carries the client's
     * number plus one.
     */
    private byte sequenceId;
    /**
     * Bytes received but not yet cut into packets. A null value also means the greeting has not
     * been produced yet (see extractPacket).
     */
    private ByteArrayOutputStream pendingInput;
    /**
     * Response built for the last packet but not yet sent. While it is set, drainInput and
     * processPending do not extract a new packet.
     */
    private byte[] pendingPacket;
    private DateTime currentRequest;
    private DateTime nextRequest;
    private boolean handshakeDone;
    private boolean sslPending;
    /**
     * Challenge sent in the greeting; verifyPassword checks the client's password reply against
     * it.
     */
    private byte[] scramble;
    /**
     * One of the STATE_ constants. While it is PENDING, onReceive stops draining packets.
     */
    private int sslState;
    private boolean closed;
    /**
     * True when the connection was built with a socket. Without one, drainInput only logs
     * responses instead of sending them.
     */
    private boolean socketBacked;
    /**
     * Packet size limit passed to readPacketHeader; initSession reads it from the session
     * variables.
     */
    private long maxAllowedPacket;

    /**
     * Takes the next process-wide connection id. scopeInfo stays unset until initSession, so no
     * input may be handled before that call.
     */
    public MessageFormatter(MySqlServer server, Socket socket, String address,
                            Logger3 logger) {
        super(server, socket, address, address);
        this.server = server;
        this.logger = logger;
        this.connectionId = nextConnectionId();
        this.sequenceId = 0;
        this.pendingInput = null;
        this.pendingPacket = null;
        this.nextRequest = null;
        this.currentRequest = null;
        this.handshakeDone = false;
        this.sslPending = false;
        this.sslState = STATE_INITIAL;
        this.scramble = null;
        this.session = new SessionContext();
        this.handshake = new HandshakeInfo();
        this.preparedStatements = new PreparedStatements();
        this.closed = false;
        this.socketBacked = (socket != null);
        this.infoSchemaProvider = null;
    }

    /**
     * Makes the per-connection variable scope a copy of the global one, so SET statements on this
     * connection change only localScope. The copy's max allowed packet value, or the default
     * argument 0, becomes the header size limit.
     */
    public void initSession(ScopeInfo scope) {
        this.currentRequest = this.nextRequest = DateTime.now();
        this.scopeInfo = scope;
        // The listener given here ignores change notifications (see NoopConnectionListener).
        this.scopeInfo.localScope = new SessionVariables(new NoopConnectionListener());
        this.scopeInfo.localScope.copyFrom(this.scopeInfo.globalScope);
        this.maxAllowedPacket = this.scopeInfo.localScope.getIntVariable(SessionVariables.maxAllowedPacket, 0);
    }

    /**
     * Lists the databases on which the logged-in user holds any privilege, as clones sorted by
     * name. With no user yet the list is empty, which also makes findDatabase and checkAccess fail
     * for every name.
     */
    public TableItem[] getDatabases() {
        List<TableItem> databases = new ArrayList<TableItem>();
        if (this.session.user != null) {
            for (TableItem dbi : this.scopeInfo.tables) {
                // privilegesFor returns a bit mask that checkAccess later tests bit by bit. Any
                // non-zero mask makes the database visible here.
                if (dbi.privilegesFor(this.session.user.second) > 0) {
                    databases.add(dbi.clone());
                }
            }
        }

        Collections.sort(databases, new DatabaseComparator());

        TableItem[] results = new TableItem[databases.size()];
        return databases.toArray(results);
    }

    /**
     * Sends bytes straight to the peer, bypassing the pendingPacket queue; ResultBuffer uses it to
     * flush large results. After close, or for null data, it does nothing, and send failures are
     * only logged.
     */
    public void writeRaw(byte[] data) {
        if (this.closed || data == null) {
            return;
        }

        try {
            send(data, 1);
        } catch (Exception e) {
            if (logger != null) {
                logger.log(0, getSessionKey(), ServiceException.messageOf(e));
            }
        }
    }

    /**
     * Marks the connection closed and drops queued output and unread input. It holds the
     * BufferedBlockCipher monitor, the same one onReceive and extractPacket hold, so no packet is
     * cut while the buffers are discarded. Once closed is set, the send paths in this class skip
     * sending and writeResultRows stops streaming rows.
     */
    public void close() {
        synchronized (BufferedBlockCipher) {
            this.closed = true;
            this.pendingPacket = null;
            if (this.pendingInput != null) {
                try {
                    // Any failure from closing the stream is ignored, because the buffer is
                    // discarded right after anyway.
                    this.pendingInput.close();
                } catch (IOException e) {
                }
                this.pendingInput = null;
            }
        }
    }

    /**
     * Reports the link coming up. A call that arrives while the TLS upgrade is PENDING marks the
     * upgrade ACTIVE and logs the handshake outcome in place of the address. The event then goes
     * on to the server under this connection's session key.
     */
    @Override
    public void onConnected(int id, String address) {
        if (this.sslState == STATE_PENDING) {
            this.sslState = STATE_ACTIVE;
            address = "SSL Handshake OK";
        }

        if (logger != null) {
            logger.log(2, getSessionKey(), "Connected: " + address);
        }
        this.server.onConnected((Object) getSessionKey(), id, address);
    }

    @Override
    public void onDisconnected(int id, String address) {
        close();

        if (logger != null) {
            logger.log(2, getSessionKey(), "Disconnected: " + address);
        }
        this.server.onDisconnected((Object) getSessionKey(), id, address);
    }

    @Override
    public void onReadyToSend() {
        processPending();
    }

    @Override
    public void onReceive(byte[] buffer, boolean drainAll) {
        synchronized (BufferedBlockCipher) {
            if (logger != null) {
                logger.logData(3, getSessionKey(), "", buffer);
            }

            // false keeps bytes left from earlier reads, so a packet split across several reads is
            // joined again here.
            bufferInput(buffer, false);
            drainInput();

            // The loop ends while a TLS upgrade is pending, when a response is still queued
            // because it could not be sent, when the buffer is empty, or when a pass consumed
            // nothing because only an incomplete packet remains.
            while (hasPendingInput() && this.sslState != STATE_PENDING) {
                // Recording the size before the pass lets the loop see that a partial packet left
                // the buffer unchanged and stop instead of spinning.
                int before = this.pendingInput.size();
                drainInput();
                if (this.pendingPacket != null || !hasPendingInput() || this.pendingInput.size() == before) {
                    break;
                }
            }
        }
    }

    /**
     * Clears any logged-in user, looks the name up, and checks pwHash against the stored password
     * using seed. Only on success does session.user become a copy of the user record. An unknown
     * user, a wrong hash and a failure inside verifyPassword all end in the same access-denied
     * exception, with the failure text appended when there was one.
     */
    public void authenticate(String username, String password, byte[] pwHash, byte[] seed) throws FunctionException {
        this.session.user = null;
        boolean success = false;

        String errorMessage = null;
        NamedValue3 user = this.server.findUserByName(username);
        if (user != null) {
            try {
                success = verifyPassword(user.third, pwHash, seed);
                if (success) {
                    this.session.user = user.clone();
                    if (logger != null) {
                        logger.log(2,
                                getSessionKey(),
                                Messages.format("User {0} connected from {1}:{2}.", new Object[]{username, getRemoteAddress(), getRemotePort() + ""}));
                    }
                }
            } catch (Exception e) {
                // The error text is kept for the exception message below, and success stays false.
                errorMessage = ServiceException.messageOf(e);
            }
        }

        if (!success) {
            throw new FunctionException("Connection", Messages.format("Access denied for user '{0}'@'{1}'.{2}", new Object[]{username, getRemoteAddress(), errorMessage}));
        }
    }

    /**
     * Returns an access-denied error value when the user's privilege mask for the named database
     * shares no bit with commandType, and null when access is allowed. For example, a mask of 8
     * checked against a delete (4) gives 8 & 4 = 0 and is denied. findDatabase throws for a
     * database the user cannot see at all, including when nobody is logged in, so callers must
     * handle both an error value and an exception.
     */
    public SqlErrorCode checkAccess(int commandType, String entity, String func) throws FunctionException {
        TableItem dbi = findDatabase(entity);
        int privileges = dbi.privilegesFor(this.session.user.second);

        if ((privileges & commandType) == 0) {
            return SqlErrorCode.ACCESS_DENIED.withMessage(Messages.format("Access denied for user '{0}'@'{1}'.{2}",
                    new Object[]{this.session.user.second,
                            this.session.user.first,
                            "The user does not have the permission."}));
        }
        return null;
    }

    /**
     * Hands out ids 1 through MAX_CONNECTION_ID in turn under idLock. When the counter has reached
     * 16777215 it is reset to 0 and then incremented, so the id after 16777215 is 1.
     */
    private static int nextConnectionId() {
        synchronized (idLock) {
            if (connectionIdCounter >= MAX_CONNECTION_ID) {
                connectionIdCounter = 0;
            }
            return ++connectionIdCounter;
        }
    }

    /**
     * Checks a challenge reply. The stored value is hex-decoded; hash1 is the digest of seed
     * followed by those bytes; the reply is XORed into hash1; and the reply is accepted when the
     * digest of that result equals the stored bytes. An empty reply is accepted only when nothing
     * is stored. A missing stored value, or a reply shorter than the digest, is refused. Digest
     * failures become a FunctionException.
     */
    private static boolean verifyPassword(String encodedPw, byte[] pwHash, byte[] seed) throws FunctionException {
        byte[] bytes = NamedValue3.hexToBytes(encodedPw);

        if (pwHash.length == 0) {
            if (bytes == null || bytes.length <= 0) {
                return true;
            }
            // A non-empty stored password with an empty reply is refused.
            return false;
        }

        if (bytes == null) {
            return false;
        }

        try {
            Digest3 digest = Sha1Digest.newDigest();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            buffer.write(seed);
            buffer.write(bytes);
            byte[] hash1 = digest.digest(buffer.toByteArray());

            // The XOR below reads pwHash up to the digest length, so a shorter reply is refused
            // here before it could be indexed past its end.
            if (pwHash.length < hash1.length) {
                return false;
            }

            for (int i = 0; i < hash1.length; i++) {
                // Only the first hash1.length bytes of the reply are used; any further bytes are
                // ignored.
                hash1[i] = (byte) (pwHash[i] ^ hash1[i]);
            }
            byte[] hash2 = digest.digest(hash1);

            // MessageDigest.isEqual compares both arrays in full, so a stored value of a different
            // length never matches.
            return MessageDigest.isEqual(bytes, hash2);
        } catch (Exception e) {
            throw new FunctionException("Connection", ServiceException.messageOf(e));
        }
    }

    /**
     * Maps a statement class to the privilege bit that checkAccess tests: GroupedQuery 8,
     * DeleteStatement 4, InsertStatement2 1, UpdateStatement 2, and 16 for anything else. 16 is
     * also the bit handleInitDb and the handshake require before a database can be selected.
     */
    private static int commandTypeOf(AbstractStatement command) {
        if (command instanceof GroupedQuery) {
            return 8;
        }
        if (command instanceof DeleteStatement) {
            return 4;
        }
        if (command instanceof InsertStatement2) {
            return 1;
        }
        if (command instanceof UpdateStatement) {
            return 2;
        }
        return 16;
    }

    /**
     * Resolves which database a statement targets. A ShowCommand names its own; other statements
     * use the schema name of their table identifier, then its catalog. When none is given, or the
     * query is null, the session's current database is used, and the result is null when no
     * database was selected either.
     */
    private String databaseOf(AbstractStatement query) {
        String name = null;
        if (query instanceof ShowCommand) {
            ShowCommand ss = (ShowCommand) query;
            name = ss.getDatabaseName();
        } else if (query != null) {
            SqlIdentifier id = query.getTable();
            if (id != null) {
                String objectName = id.getCatalog();
                String schemaName = id.getSchemaName();
                if (!StringUtil.isNullOrEmpty(schemaName)) {
                    name = schemaName;
                } else if (!StringUtil.isNullOrEmpty(objectName)) {
                    name = objectName;
                }
            }
        }

        if (StringUtil.isNullOrEmpty(name) &&
                this.session.database != null) {
            name = this.session.database.name;
        }
        return name;
    }

    /**
     * Runs one parsed command and encodes its results as response packets numbered from
     * sequenceId. Each result object is written in the packet form for its type. A failure while
     * running, or an error object returned as the whole outcome, produces a single error packet
     * instead. The return value holds only what ResultBuffer has not already flushed, and is null
     * when nothing is left, as for commands answered with EmptyResult.
     */
    private byte[] handleCommand(byte sequenceId, CommandPacket packet, Charset charset) {
        SqlErrorCode error = null;
        Object result = null;
        long elapsed = 0;

        try {
            long startTime = System.currentTimeMillis();
            result = dispatchCommand(packet, charset);
            elapsed = System.currentTimeMillis() - startTime;

            if (result instanceof SqlErrorCode) {
                error = (SqlErrorCode) result;
            }
        } catch (Exception e) {
            error = SqlErrorCode.UNKNOWN_ERROR.withMessage(ServiceException.messageOf(e));
        }
        if (error == null) {
            try {
                Object[] results;
                if (result instanceof Object[]) {
                    results = (Object[]) result;
                } else {
                    results = new Object[]{result};
                }
                ResultBuffer buffer = new ResultBuffer(this);
                // One-element array, so writeResultRows can move the sequence number forward and
                // this loop sees the new value.
                byte[] seqId = new byte[]{sequenceId};

                for (int i = 0; i < results.length; i++) {
                    int rowCount = 0;
                    // true for every result but the last; with three results it is true, true,
                    // false, telling the client that more follow.
                    boolean hasMore = (i + 1 < results.length);
                    Object item = results[i];

                    if (item instanceof OkPacket) {
                        OkPacket packetItem = (OkPacket) item;
                        buffer.write(PacketWriter.okPacket(seqId[0],
                                packetItem.getAffectedRows(),
                                packetItem.getInsertId(),
                                packetItem.getServerStatus(),
                                packetItem.getMessage(),
                                hasMore, charset));
                        if (logger != null) {
                            logger.log(2, getSessionKey(),
                                    Messages.format("The {0} successful: {1} results ({2} ms).",
                                            new Object[]{"OK Packet", rowCount, elapsed}));
                        }
                    } else if (item instanceof EofPacket) {
                        EofPacket packetItem = (EofPacket) item;
                        buffer.write(PacketWriter.eofPacket(seqId[0],
                                packetItem.getWarningCount(),
                                packetItem.getServerStatus(),
                                hasMore));
                        if (logger != null) {
                            logger.log(2, getSessionKey(),
                                    Messages.format("The {0} successful: {1} results ({2} ms).",
                                            new Object[]{"EOF Packet", rowCount, elapsed}));
                        }
                    } else if (item instanceof ColumnarResultSet) {
                        ColumnarResultSet drs = (ColumnarResultSet) item;
                        // With no statement passed, the column definitions are labelled with the
                        // session's current database.
                        String database = databaseOf((AbstractStatement) null);
                        try {
                            rowCount = writeResultRows(buffer, seqId, database, drs, hasMore, charset);
                            if (logger != null) {
                                logger.log(2, getSessionKey(),
                                        Messages.format("The {0} successful: {1} results ({2} ms).",
                                                new Object[]{"Data Result Packet", rowCount, elapsed}));
                            }
                        } finally {
                            // The result set is closed whether or not writing succeeds.
                            drs.close();
                        }
                    } else if (item instanceof IndexedList) {
                        IndexedList list = (IndexedList) item;
                        buffer.write(PacketWriter.columnsPacket(seqId[0], list, hasMore, charset));
                        if (logger != null) {
                            logger.log(2, getSessionKey(),
                                    Messages.format("The {0} successful: {1} results ({2} ms).",
                                            new Object[]{"Field Result Packet", rowCount, elapsed}));
                        }
                    } else if (item instanceof SqlErrorCode) {
                        buffer.write(PacketWriter.errorPacket(seqId[0], (SqlErrorCode) item, charset));
                        if (logger != null) {
                            logger.log(0, getSessionKey(),
                                    Messages.format("The {0} successful: {1} results ({2} ms).",
                                            new Object[]{"Error Packet", rowCount, elapsed}));
                        }
                    } else if (item instanceof TupleDescriptor) {
                        buffer.write(PacketWriter.preparedOkPacket(seqId[0], (TupleDescriptor) item, hasMore, charset));
                        if (logger != null) {
                            logger.log(2, getSessionKey(),
                                    Messages.format("The {0} successful: {1} results ({2} ms).",
                                            new Object[]{"Prepared OK Packet", rowCount, elapsed}));
                        }
                    } else if (item instanceof EmptyResult) {
                        // nothing is written for commands without a response
                    }

                    // Advances past the last packet of this result, so the next result continues
                    // the numbering. writeResultRows leaves its closing EOF unadvanced for this
                    // step.
                    seqId[0]++;
                }
                // Bytes beyond each FLUSH_THRESHOLD crossing were already sent by ResultBuffer, so
                // only the remainder is returned to be queued.
                return buffer.bytesWritten() == 0 ? null : buffer.toByteArray();
            } catch (Exception e) {
                // An encoding failure replaces the rest of the response with one error packet.
                // Chunks already flushed through writeRaw have gone out.
                error = SqlErrorCode.PACKET_ERROR.withMessage(ServiceException.messageOf(e));
            }
        }
        // Closes a top-level result set on every error path that reaches this point.
        if (result instanceof ColumnarResultSet) {
            ((ColumnarResultSet) result).close();
        }

        if (error == null) {
            error = SqlErrorCode.UNKNOWN_ERROR;
        }

        if (logger != null) {
            logger.log(0, getSessionKey(), error.getMessage());
        }
        // The error packet uses the incoming sequenceId, the number the first result packet would
        // have had.
        return PacketWriter.errorPacket(sequenceId, error, charset);
    }

    /**
     * Routes a command code to its handler and returns the handler's result object rather than
     * bytes. Codes 0, 11, 14, 15, 16 and 20 are acknowledged with a bare OK and no other action.
     * Unknown codes and any exception become a COMMAND_FAILED error object, so callers receive
     * errors as values.
     */
    private Object dispatchCommand(CommandPacket packet, Charset charset) {
        int cmdType = packet.getCommand();

        try {
            switch (cmdType) {
                case 0:
                case 11:
                case 15:
                case 16:
                case 20:
                    return new OkPacket();
                case 1:
                    return handleQuit();
                case 2:
                    return handleInitDb(packet.getArgument());
                case 3:
                    return handleQuery(packet.getArgument(), null);
                case 4:
                    return handleFieldList(packet.getArgument());
                case 14:
                    return new OkPacket();
                case 22:
                    return handlePrepare(packet.getArgument());
                case 23:
                    return executeStatement(packet.getStatementId(), packet.getPayload());
                case 24:
                    return sendLongData(packet.getStatementId(), packet.getParamIndex(), packet.getPayload());
                case 25:
                    return closeStatement(packet.getStatementId());
                case 26:
                    return resetStatement(packet.getStatementId());
                case 27:
                    return handlePing();
            }

            return SqlErrorCode.COMMAND_FAILED.withMessage(Messages.format("The command '{0}' is not supported.", cmdType));
        } catch (Exception e) {
            if (logger != null) {
                logger.log(0, getSessionKey(), ServiceException.messageOf(e));
            }
            return SqlErrorCode.COMMAND_FAILED.withMessage(ServiceException.messageOf(e));
        }
    }

    /**
     * Parses the client's login reply and sets up the session from it: capability flags, the
     * maximum packet size, the client charset (stored as both characterSetClient and
     * characterSetResults), the user name, and the password reply, which is authenticated against
     * the scramble. A requested database must grant bit 16 and becomes the session database. Bad
     * credentials return an access-denied error value. A malformed packet, an unknown charset id,
     * a database the user may not use, or a client without flag 0x200 cause a throw.
     */
    private SqlErrorCode handleHandshake(byte[] packet) throws FunctionException {
        ByteArrayStream buffer = new ByteArrayStream(packet);
        SessionVariables variables = this.scopeInfo.localScope;
        String scheme = null;

        try {
            // packet length and sequence id
            buffer.readInt24();
            buffer.readByte();
            // The flags are kept in handshake so processPacket can read the 0x800 bit after this
            // method returns.
            handshake.flags = buffer.readInt32();
            long maxPacket = buffer.readInt32();
            if (maxPacket <= 0) {
                maxPacket = defaultMaxAllowedPacket;
            }
            // Stored as text in the session scope; the maxAllowedPacket field read by
            // extractPacket is not changed here.
            variables.setVariable(SessionVariables.maxAllowedPacket, maxPacket + "");

            int charsetId = buffer.readByte();
            MysqlCharset mysqlCharset = MysqlCharset.findById(charsetId);
            if (mysqlCharset == null) {
                throw new FunctionException("Connection", Messages.format("The protocol version must greater than 4.1."));
            }
            // Results are sent in the client's charset until a later SET changes
            // characterSetResults.
            variables.setVariable(SessionVariables.characterSetClient, mysqlCharset.getMysqlName());
            variables.setVariable(SessionVariables.characterSetResults, mysqlCharset.getMysqlName());

            //reserved
            buffer.readBytes(23);

            // A reply that ends after the reserved bytes while flag 0x800 is set carries no
            // credentials. The exception makes processPacket see an error with sslPending set, and
            // it then sends no response, so drainInput can start TLS.
            if (!buffer.hasRemaining() && (handshake.flags & 0x800) > 0) {
                throw new FunctionException("Connection", Messages.format("Invalid handshake authentication packet."));
            }

            handshake.userName = PacketWriter.readLengthEncodedString(buffer, mysqlCharset.getCharset(), mysqlCharset.isMultibyte());
            //password
            byte[] pwData = buffer.readBytes((int) PacketWriter.readLengthEncodedInt(buffer));

            if (buffer.hasRemaining()) {
                scheme = PacketWriter.readLengthEncodedString(buffer, mysqlCharset.getCharset(), mysqlCharset.isMultibyte());
            }
            if (PacketWriter.isBlank(scheme)) {
                handshake.dbName = scheme;
                scheme = null;
            }

            String pluginName = null;
            if (pwData != null &&
                    handshake.dbName != null &&
                    StringUtil.equalsIgnoreCase(PacketWriter.AUTH_PLUGIN_NAME, handshake.dbName)) {
                pluginName = PacketWriter.readLengthEncodedString(buffer, mysqlCharset.getCharset(), mysqlCharset.isMultibyte());
            }

            try {
                // A failed login is returned as an ACCESS_DENIED value rather than thrown, so
                // processPacket answers with that error.
                authenticate(handshake.userName, pluginName, pwData, this.scramble);
            } catch (FunctionException e) {
                return SqlErrorCode.ACCESS_DENIED.withMessage(ServiceException.messageOf(e));
            }

            // The database is read only after the credentials have been accepted, because
            // checkAccess depends on session.user.
            if (scheme != null || buffer.hasRemaining()) {
                String database;
                if (scheme != null) {
                    database = scheme;
                } else {
                    database = PacketWriter.readLengthEncodedString(buffer, mysqlCharset.getCharset(), mysqlCharset.isMultibyte());
                }
                if (database != null && database.length() > 0) {

                    // Same bit handleInitDb requires when switching databases.
                    SqlErrorCode error = checkAccess(16, database, null);
                    if (error != null) {
                        throw new FunctionException("Connection", error.getMessage());
                    }

                    // Stores the clone from getDatabases as the session database; databaseOf falls
                    // back to it for statements that name no database.
                    this.session.database = findDatabase(database);
                }
            }

            // This check runs after authentication and database selection, so a client without
            // flag 0x200 is refused even with valid credentials.
            if ((handshake.flags & 0x200) == 0) {
                throw new FunctionException("Connection", Messages.format("The protocol version must greater than 4.1."));
            }

            return null;
        } catch (IOException e) {
        }
        throw new FunctionException("Connection", Messages.format("Invalid handshake authentication packet."));
    }

    /**
     * Charset used by executeStatement to decode inline parameter values. An unset or unknown
     * characterSetClient falls back to latin1.
     */
    private Charset currentClientCharset() {
        MysqlCharset charset = MysqlCharset.findByMysqlName(this.scopeInfo.localScope.getVariable(SessionVariables.characterSetClient));
        if (charset == null) {
            return MysqlCharset.latin1;
        }
        return charset.getCharset();
    }

    /**
     * Numeric id of characterSetClient, used to decode long parameter data. An unknown name gives
     * 8.
     */
    private int clientCharsetId() {
        MysqlCharset charset = MysqlCharset.findByMysqlName(this.scopeInfo.localScope.getVariable(SessionVariables.characterSetClient));
        if (charset == null) {
            return 8;
        }
        return charset.getId();
    }

    /**
     * Charset for outgoing text: characterSetResults, or characterSetConnection when that is
     * empty, with latin1 when neither names a known charset. connectionCharsetId and
     * connectionPriority repeat the same lookup to get the id and the maximum character length.
     */
    private Charset connectionCharset() {
        String charsetCode = this.scopeInfo.localScope.getVariable(SessionVariables.characterSetResults);
        if (StringUtil.isNullOrEmpty(charsetCode)) {
            charsetCode = this.scopeInfo.localScope.getVariable(SessionVariables.characterSetConnection);
        }
        MysqlCharset charset = MysqlCharset.findByMysqlName(charsetCode);
        if (charset != null) {
            return charset.getCharset();
        }
        return MysqlCharset.latin1;
    }

    /**
     * Id of the result charset, used to label prepared-statement and result column definitions.
     * Falls back to 8.
     */
    private int connectionCharsetId() {
        String charsetCode = this.scopeInfo.localScope.getVariable(SessionVariables.characterSetResults);
        if (StringUtil.isNullOrEmpty(charsetCode)) {
            charsetCode = this.scopeInfo.localScope.getVariable(SessionVariables.characterSetConnection);
        }
        MysqlCharset charset = MysqlCharset.findByMysqlName(charsetCode);
        if (charset != null) {
            return charset.getId();
        }
        return 8;
    }

    /**
     * Maximum bytes per character of the result charset, passed to fromColumnRow by
     * describeColumns. Falls back to 8.
     */
    private int connectionPriority() {
        String charsetCode = this.scopeInfo.localScope.getVariable(SessionVariables.characterSetResults);
        if (StringUtil.isNullOrEmpty(charsetCode)) {
            charsetCode = this.scopeInfo.localScope.getVariable(SessionVariables.characterSetConnection);
        }
        MysqlCharset charset = MysqlCharset.findByMysqlName(charsetCode);
        if (charset != null) {
            return charset.getMaxLength();
        }
        return 8;
    }

    /**
     * Produces the response bytes for one packet, or null when nothing should be sent. Before the
     * handshake completes, a null packet yields the greeting and a non-null one is treated as the
     * login reply; after it, every packet is a command. The sequence number is raised once before
     * replying to a received packet and once more in the finally block, so the greeting goes out
     * with the current number and leaves it one higher.
     */
    private byte[] processPacket(byte[] packet) {
        if (packet != null) {
            this.sequenceId++;
        }
        byte[] responsePacket = null;

        try {
            Charset charset = connectionCharset();
            SqlErrorCode error = null;

            if (!this.handshakeDone) {
                if (packet == null) {
                    // no client data yet: send the initial handshake with a fresh scramble
                    try {
                        // The two seed parts are joined into scramble for verifyPassword, while
                        // the greeting carries them as separate fields.
                        byte[] part1 = PacketWriter.seedPart1();
                        byte[] part2 = PacketWriter.seedPart2();

                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        buffer.write(part1);
                        buffer.write(part2);
                        this.scramble = buffer.toByteArray();

                        // The greeting is numbered with the current sequenceId, 0 on a new
                        // connection.
                        return PacketWriter.handshakePacket(this.sequenceId,
                                this.connectionId,
                                part1, part2,
                                this.scopeInfo.isOrdered,
                                this.scopeInfo.isDistinct);
                    } catch (Exception ex) {
                        error = SqlErrorCode.HANDSHAKE_FAILED.withMessage(ServiceException.messageOf(ex));
                    }
                } else {
                    try {
                        error = handleHandshake(packet);
                    } catch (FunctionException e) {
                        error = SqlErrorCode.HANDSHAKE_FAILED.withMessage(ServiceException.messageOf(e));
                    }

                    // sslPending follows the 0x800 flag of every login reply, whether or not the
                    // reply was accepted.
                    this.sslPending = (handshake.flags & 0x800) == 2048;

                    if (error == null) {
                        // From here on, packets are parsed as commands.
                        this.handshakeDone = true;

                        // The login is acknowledged with an OK packet numbered one above the
                        // client's reply.
                        return PacketWriter.okPacket(this.sequenceId, 0, 0, 0, "", false, charset);
                    }
                    // A rejected reply that asked for TLS gets no answer while the upgrade has not
                    // begun; drainInput then calls startTls.
                    if (!this.handshakeDone && this.sslPending) {
                        if (this.sslState == STATE_INITIAL) {
                            return null;
                        }
                    }
                }
            } else {
                try {
                    CommandPacket commandPacket = CommandPacket.parse(packet, charset);

                    if (commandPacket != null) {
                        int cmdType = commandPacket.getCommand();

                        // Query and prepare commands are logged with their text, other commands by
                        // name only.
                        if (cmdType == 3) {
                            if (logger != null) {
                                logger.log(2, getSessionKey(),
                                        CommandPacket.commandName(cmdType) + ":" + commandPacket.getArgument());
                            }
                        } else if (cmdType == 22) {
                            if (logger != null) {
                                logger.log(2, getSessionKey(),
                                        CommandPacket.commandName(cmdType) + ":" + commandPacket.getArgument());
                            }
                        } else if (cmdType == 1) {
                            if (logger != null) {
                                logger.log(2, getSessionKey(),
                                        CommandPacket.commandName(cmdType));
                            }
                            // Quit is handled here, before dispatch: the connection is
                            // disconnected and no reply is produced.
                            disconnect();
                            return null;
                        } else {
                            if (logger != null) {
                                logger.log(2, getSessionKey(),
                                        CommandPacket.commandName(cmdType));
                            }
                        }
                    }

                    // handleCommand receives the already raised sequence number, so the first
                    // response packet is numbered one above the command.
                    return handleCommand(this.sequenceId, commandPacket, charset);
                } catch (QueryException e) {
                    if (logger != null) {
                        logger.log(0, getSessionKey(), Messages.format("The query failed: '{0}'.", new Object[]{ServiceException.messageOf(e)}));
                    }
                    error = SqlErrorCode.UNKNOWN_ERROR.withMessage(ServiceException.messageOf(e));
                }
            }

            // Greeting failures, rejected logins and query exceptions end here in an error packet
            // numbered with the current sequence.
            if (error == null) {
                responsePacket = PacketWriter.errorPacket(this.sequenceId, SqlErrorCode.UNKNOWN_ERROR, charset);
                if (logger != null) {
                    logger.log(0, getSessionKey(), Messages.format("Unknown command."));
                }
            } else {
                responsePacket = PacketWriter.errorPacket(this.sequenceId, error, charset);
                if (logger != null) {
                    logger.log(0, getSessionKey(), error.getMessage());
                }
            }

            return responsePacket;
        } finally {
            // Runs on every path, including the greeting and returns of null.
            this.sequenceId++;
        }
    }

    /**
     * Appends received bytes to pendingInput, or replaces its contents when replace is true;
     * extractPacket uses replacement to keep only the bytes after a cut packet. Also records the
     * arrival time in nextRequest.
     */
    private void bufferInput(byte[] buffer, boolean replace) {
        this.nextRequest = DateTime.now();
        if (this.pendingInput == null) {
            this.pendingInput = new ByteArrayOutputStream();
        }
        if (replace) {
            this.pendingInput.reset();
        }
        try {
            this.pendingInput.write(buffer);
        } catch (IOException e) {
        }
    }

    /**
     * Sends the queued response, producing one first when none is queued. After close, the
     * response is dropped unsent. If sending throws, the response stays queued and the error is
     * logged.
     */
    private void processPending() {
        try {
            if (this.pendingPacket == null) {
                this.pendingPacket = extractPacket();
            }

            if (!this.closed && this.pendingPacket != null) {
                send(this.pendingPacket, 1);
            }
            this.pendingPacket = null;
        } catch (Exception e) {
            if (logger != null) {
                logger.log(0, getSessionKey(), ServiceException.messageOf(e));
            }
        }
    }

    /**
     * Cuts the first complete packet from pendingInput and returns its response, holding the
     * BufferedBlockCipher monitor so only one caller cuts from the buffer at a time. A null
     * pendingInput means nothing has happened on this connection yet, so the buffer is created and
     * the greeting returned. An incomplete packet returns null and leaves the bytes buffered. A
     * header that readPacketHeader rejects returns an error packet and leaves the buffer as it
     * was.
     */
    private byte[] extractPacket() {
        synchronized (BufferedBlockCipher) {
            if (this.pendingInput == null) {
                this.pendingInput = new ByteArrayOutputStream();
                return processPacket(null);
            } else if (this.pendingInput.size() > 0) {
                byte[] buffer = this.pendingInput.toByteArray();
                // receives the payload length and the sequence id
                int[] info = {0, 0};

                try {
                    // Fails for headers outside the maxAllowedPacket limit set in initSession.
                    PacketWriter.readPacketHeader(buffer, info, this.maxAllowedPacket);
                } catch (FunctionException ex) {
                    if (logger != null) {
                        logger.log(0, getSessionKey(), ServiceException.messageOf(ex));
                    }
                    // The error reply is numbered one above the current sequence here, because
                    // processPacket, which normally raises it, is not called.
                    return PacketWriter.errorPacket((byte) (this.sequenceId + 1), SqlErrorCode.UNKNOWN_ERROR.withMessage(ServiceException.messageOf(ex)), connectionCharset());
                }

                // Adds the 3-byte length and 1-byte sequence header to the payload length. For
                // example, a 5-byte payload needs 9 buffered bytes; with 12 buffered, the last 3
                // stay for the next call.
                int packetSize = info[0] + 3 + 1;
                // The client's sequence number is adopted before processPacket raises it for the
                // reply, even when the packet is not complete yet.
                this.sequenceId = (byte) info[1];

                if (packetSize <= buffer.length) {
                    byte[] packetBuffer = new byte[packetSize];
                    byte[] nextBuffer = new byte[buffer.length - packetSize];

                    System.arraycopy(buffer, 0, packetBuffer, 0, packetSize);
                    System.arraycopy(buffer, packetSize, nextBuffer, 0, buffer.length - packetSize);

                    // Replacing rather than appending keeps only the bytes after this packet,
                    // which may already hold the start of the next one.
                    bufferInput(nextBuffer, true);

                    return processPacket(packetBuffer);
                }
            }
            return null;
        }
    }

    /**
     * Produces a response if none is queued, starts the TLS upgrade when needed, and then sends
     * the response. Sending clears the queue; if send throws, the response stays queued and blocks
     * further extraction.
     */
    private void drainInput() {
        if (this.pendingPacket == null) {
            try {
                this.pendingPacket = extractPacket();
            } catch (Exception ex) {
                if (logger != null) {
                    logger.log(0, getSessionKey(), ServiceException.messageOf(ex));
                }
            }
        }

        // TLS starts only when scopeInfo.isDistinct is set, the login reply asked for it, and no
        // upgrade has begun. sslState becomes PENDING before startTls, so onReceive stops draining
        // and onConnected can later mark the upgrade ACTIVE.
        if (this.scopeInfo.isDistinct) {
            if (this.sslPending && this.sslState == STATE_INITIAL) {
                this.sslState = STATE_PENDING;
                try {
                    startTls();
                } catch (Exception ex) {
                    if (logger != null) {
                        logger.log(0, getSessionKey(), ServiceException.messageOf(ex));
                    }
                }
            }
        }
        if (!this.closed && this.pendingPacket != null) {
            try {
                // Without a socket, the response is only logged and then cleared as if it had been
                // sent.
                if (this.socketBacked) {
                    send(this.pendingPacket, 1);
                } else {
                    if (logger != null) {
                        logger.logData(3, getSessionKey(), "", this.pendingPacket);
                    }
                    if (logger != null) {
                        logger.logData(3, getSessionKey(), "", this.pendingPacket);
                    }
                }
                this.pendingPacket = null;
            } catch (Exception ex) {
                if (logger != null) {
                    logger.log(0, getSessionKey(), ServiceException.messageOf(ex));
                }
            }
        }
    }

    private boolean hasPendingInput() {
        return this.pendingInput != null && this.pendingInput.size() > 0;
    }

    /**
     * Writes a complete text result set: a column-count packet, one definition per column, an EOF,
     * the rows, and a closing EOF, each packet taking the next number from seqId[0]. Returns the
     * number of rows written. Any failure is reported as a FunctionException with a fixed message.
     */
    private int writeResultRows(AbstractDataWriter writer, byte[] seqId, String database, ColumnarResultSet data, boolean more, Charset charset) throws FunctionException {
        if (data == null)
            throw new FunctionException("Protocol", Messages.format("The data packet cannot be null."));

        int rowCount = 0;

        try {
            // With 2 columns and 3 rows starting at 1: count packet 1, definitions 2 and 3, EOF 4,
            // rows 5 to 7, closing EOF 8. handleCommand then moves on to 9.
            writer.write(PacketWriter.columnCountPacket(seqId[0]++, data.getColumnCount(), null));

            for (int i = 0; i < data.getColumnCount(); i++) {
                ChannelHandler column = data.getColumn(i);
                writer.write(PacketWriter.columnDefPacket(seqId[0]++, column, database, false, charset));
            }

            //write end of fields
            writer.write(PacketWriter.eofPacket(seqId[0]++, 0, 0, more));

            if (data.isStreaming()) {
                while (data.hasMore()) {
                    // A streaming set is read until hasMore is false and stops early once the
                    // connection closes, returning the rows sent so far.
                    if (this.closed) {
                        return rowCount;
                    }

                    writer.write(PacketWriter.rowPacket(seqId[0]++, data, -1, charset));
                    rowCount++;
                }
            } else {
                for (int i = 0; i < data.getRowCount(); i++) {
                    writer.write(PacketWriter.rowPacket(seqId[0]++, data, i, charset));
                }
                // A buffered set is written by row index, and the count is its full row count.
                rowCount = data.getRowCount();
            }

            //all results are loaded
            writer.write(PacketWriter.eofPacket(seqId[0], 0, 0, more));

            return rowCount;
        } catch (Exception ex) {
            throw new FunctionException("Protocol", Messages.format("Error creating EOF packet."));
        }
    }

    /**
     * Opens the server's storage for a database the user can see; findDatabase throws for any
     * other name.
     */
    private StorageDriver storageFor(String schemaName) throws FunctionException {
        TableItem dbi = findDatabase(schemaName);

        return this.server.openDatabase(dbi);
    }

    /**
     * Builds the INFORMATION_SCHEMA driver once per connection, registering the storage of every
     * database the user could see at that moment. Later calls reuse it, so databases that become
     * visible afterwards are not added.
     */
    private StorageDriver getInfoSchemaDriver() throws FunctionException {

        if (this.infoSchemaProvider == null) {
            this.infoSchemaProvider = new MySqlInformationSchemaProvider();

            try {
                this.infoSchemaProvider.close();
            } catch (Exception ex) {
                throw new FunctionException("acquireSystemDataSource", StringUtil.messageOf(ex));
            }

            // Databases for which openDatabase returns null are left out of the schema driver.
            for (TableItem dbi : getDatabases()) {
                StorageDriver db = storageFor(dbi.name);
                if (db != null) {
                    this.infoSchemaProvider.registerSource(dbi, db);
                }
            }
        }

        return this.infoSchemaProvider;
    }

    /**
     * Case-insensitive lookup among getDatabases, so it also enforces visibility: a database
     * without privileges, or any name before login, ends in an unknown-database exception. The
     * returned object is one of the clones getDatabases made.
     */
    private TableItem findDatabase(String name) throws FunctionException {
        for (TableItem dbi : getDatabases()) {
            if (StringUtil.equalsIgnoreCase(dbi.name, name)) {
                return dbi;
            }
        }

        throw new FunctionException("Connection", Messages.format("Unknown database '{0}'.", new Object[]{name}));
    }

    /**
     * Closes the socket and still returns an OK result for handleCommand to encode.
     */
    private Object handleQuit() throws FunctionException {
        closeSocket();

        return new OkPacket();
    }

    /**
     * Switches the session database after checking bit 16. A denied check is returned as an error
     * value, and an unknown name throws from checkAccess. Serves both the init-db command and USE
     * statements.
     */
    private Object handleInitDb(String name) throws FunctionException {
        SqlErrorCode error = checkAccess(16, name, null);
        if (error != null) {
            return error;
        }

        this.session.database = findDatabase(name);

        return new OkPacket(0, 0, 0, Messages.format("Database Changed."));
    }

    /**
     * Runs every statement of a query text in order, collecting one result per statement. A denial
     * or any FunctionException stops the run and returns the results so far with the error last,
     * so later statements never execute. For example, three statements with the second failing
     * give an array of two: the first result, then COMMAND_FAILED. A single result is returned
     * unwrapped, otherwise the array.
     */
    private Object handleQuery(String query, ParameterList args) throws FunctionException {
        SqlStatement[] cmds = null;
        try {
            // A parse failure rejects the whole text before any statement runs.
            cmds = SqlStatement.parseAllWith(query, CommandFactory.getInstance());
        } catch (Exception e) {
            throw new FunctionException("Connection", ServiceException.messageOf(e));
        }

        Object[] objects = new Object[cmds.length];

        for (int i = 0; i < cmds.length; i++) {
            SqlStatement stmt = cmds[i];
            AbstractStatement cmd = stmt.getCommand();

            try {
                // Inserts, updates and deletes are checked against the bit from commandTypeOf on
                // their database before running.
                if (cmd instanceof InsertStatement2 || cmd instanceof UpdateStatement || cmd instanceof DeleteStatement) {
                    SqlErrorCode error = checkAccess(commandTypeOf(cmd), databaseOf(cmd), cmd.getTableName());
                    if (error != null) {
                        objects[i] = error;
                        return firstResults(objects, i + 1);
                    }
                }
                if (cmd instanceof GroupedQuery) {
                    objects[i] = executeSelect(stmt, args);
                } else if (cmd instanceof InsertStatement2) {
                    int rowsAffected = executeUpdate(stmt, args);
                    objects[i] = new OkPacket(rowsAffected, 0, 0, "");
                } else if (cmd instanceof UpdateStatement) {
                    int rowsAffected = executeUpdate(stmt, args);
                    objects[i] = new OkPacket(rowsAffected, 0, 0, "");
                } else if (cmd instanceof DeleteStatement) {
                    int rowsAffected = executeUpdate(stmt, args);
                    objects[i] = new OkPacket(rowsAffected, 0, 0, "");
                } else if (cmd instanceof DefaultCommand) {
                    objects[i] = handleDefault((DefaultCommand) cmd);
                } else if (cmd instanceof StoredProcedureCall2) {
                    objects[i] = callProcedure(stmt);
                } else if (cmd instanceof DescribeCommand) {
                    objects[i] = handleDescribe((DescribeCommand) cmd);
                } else if (cmd instanceof ShowCommand) {
                    objects[i] = handleShow(stmt);
                } else if (cmd instanceof SetCommand) {
                    objects[i] = handleSet((SetCommand) cmd);
                } else if (cmd instanceof AtCommand) {
                    AtCommand ac = (AtCommand) cmd;
                    objects[i] = selectSystemVariable(ac.getName(), ac.getValue());
                } else if (cmd instanceof SkipFilter) {
                    objects[i] = handleHelp((SkipFilter) cmd);
                } else if (cmd instanceof UseCommand) {
                    objects[i] = handleInitDb(((UseCommand) cmd).getDatabase());
                } else {
                    // Statement kinds not handled above are acknowledged with OK without running
                    // anything.
                    objects[i] = new OkPacket();
                }
            } catch (FunctionException e) {
                if (logger != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(Messages.format("Failure executing the SQL statement '{0}'.", new Object[]{stmt.getSql()}));
                    sb.append("\r\n");
                    sb.append(ServiceException.messageOf(e));

                    logger.log(2, getSessionKey(), sb.toString());
                }
                objects[i] = SqlErrorCode.COMMAND_FAILED.withMessage(ServiceException.messageOf(e));
                return firstResults(objects, i + 1);
            }
        }

        // A single statement's result is unwrapped, so handleCommand writes it without hasMore.
        if (objects.length == 1) {
            return objects[0];
        }

        return objects;
    }

    /**
     * Returns the first count results, unwrapped when count is 1. For example, count 2 gives a
     * two-element array.
     */
    private static Object firstResults(Object[] objects, int count) {
        Object[] first = new Object[count];
        System.arraycopy(objects, 0, first, 0, count);
        return count == 1 ? first[0] : first;
    }

    /**
     * Answers a field-list request with the column definitions of a table in the session database,
     * after checking bit 16 on that database.
     */
    private Object handleFieldList(String tableName) throws FunctionException {
        SqlErrorCode error = checkAccess(16, databaseOf((AbstractStatement) null), null);
        if (error != null) {
            return error;
        }

        return describeColumns(tableName);
    }

    /**
     * Parses one statement, checks the privilege bit for its kind on its database, and registers
     * it. The reply describes the new statement id, its result columns and its parameter
     * placeholders. A parse failure returns a syntax-error value naming the product and the query
     * text rather than throwing.
     */
    private Object handlePrepare(String query) throws FunctionException {
        SqlStatement stmt = null;
        try {
            stmt = SqlStatement.parse(query);
        } catch (Exception e) {
            return SqlErrorCode.SYNTAX_ERROR.withMessage(Messages.format("There is an error in the SQL syntax; check the manual that corresponds to your '{0}' for the right syntax for SQL '{1}'", new Object[]{DriverConstants.productName, query}));
        }

        AbstractStatement command = stmt.getCommand();
        SqlErrorCode error = checkAccess(commandTypeOf(command),
                databaseOf(stmt.getCommand()),
                command.getTableName());
        if (error != null) {
            return error;
        }

        int charsetId = connectionCharsetId();

        PreparedStatementInfo psi = this.preparedStatements.prepare(stmt, charsetId);

        return new TupleDescriptor((int) psi.id, psi.columnDefs, psi.placeholders);
    }

    /**
     * Drops the statement. EmptyResult makes handleCommand write nothing, so the client gets no
     * reply.
     */
    private Object closeStatement(long statementId) throws FunctionException {
        this.preparedStatements.remove(statementId);

        return new EmptyResult();
    }

    /**
     * Decodes the binary parameters of an execute request and runs the prepared statement. After
     * the flags byte and the iteration count come a null bitmap, a byte saying whether types
     * follow, the types themselves, and the values of non-null parameters. Types that are sent are
     * stored in psi.paramTypes and reused by later executions that omit them. A parameter with
     * long data from sendLongData is not read from the packet; for types 15, 253 and 254, its
     * value is the decoded long data appended to any inline value.
     */
    private Object executeStatement(long statementId, byte[] buffer) throws FunctionException {
        PreparedStatementInfo psi = this.preparedStatements.get(statementId);
        if (psi == null) {
            throw new FunctionException("Connection", Messages.format("No prepared SQL statement."));
        }

        ByteArrayStream stream = new ByteArrayStream(buffer);
        // The parameter count comes from the placeholders made at prepare time, not from the
        // packet.
        int paramCount = psi.placeholders.length;
        Charset charset = currentClientCharset();
        int charsetId = clientCharsetId();

        int[] paramTypes = new int[paramCount];
        Object[] values = new Object[paramCount];

        try {
            // flags and iteration count
            stream.readByte();
            stream.readInt32();

            if (paramCount > 0) {
                // One bit per parameter, rounded up to whole bytes: 10 parameters need (10 + 7) /
                // 8 = 2 bytes.
                byte[] bitmap = stream.readBytes((paramCount + 7) / 8);

                // A value of 1 means the types follow.
                int newParams = stream.readByte();
                if (newParams == 1) {
                    for (int i = 0; i < paramCount; i++) {
                        // Two bytes per type; the mask keeps the low 15 bits and drops the top
                        // bit.
                        paramTypes[i] = stream.readInt16() & 32767;
                    }
                    psi.paramTypes = paramTypes;
                } else if (psi.paramTypes != null) {
                    // Without new types and without stored ones, every type stays 0.
                    paramTypes = psi.paramTypes;
                }

                for (int i = 0; i < paramCount; i++) {
                    // Parameter i uses bit i % 8 of byte i / 8; parameter 9, for example, is bit 1
                    // of the second byte.
                    boolean isNull = (bitmap[i / 8] & (1 << (i % 8))) > 0;

                    if (psi.paramValues[i] == null) {
                        // Only non-null parameters without long data are read from the stream, in
                        // parameter order.
                        values[i] = isNull ? null : TypeNode.readValue(paramTypes[i], stream, charset);
                    }
                }
            }

            // append data sent earlier as long data to string parameters
            for (int i = 0; i < paramCount; i++) {
                byte[] param = (byte[]) psi.paramValues[i];

                if (param != null) {
                    int paramType = paramTypes[i];

                    if (paramType == 15 ||
                            paramType == 253 ||
                            paramType == 254) {
                        Object value = values[i];
                        StringBuilder sb = new StringBuilder();
                        if (value != null) {
                            sb.append((String) value);
                        }
                        sb.append(MysqlCharset.decodeBytes(param, charsetId));

                        values[i] = sb.toString();
                    }

                }
            }
        } catch (IOException e) {
            throw new FunctionException("Connection", ServiceException.messageOf(e));
        }

        // Clears long data so the next execution starts without it; stored types are kept.
        psi.paramValues = new Object[psi.placeholders.length];

        ParameterList params = new ParameterList();
        for (int i = 0; i < paramCount; i++) {
            // Parameters are named by position, "1" for the first.
            params.add(new ParamValue((i + 1) + "", values[i]));
        }

        // A statement without a select part runs as an update and is answered with OK and the
        // affected-row count.
        if (psi.query.getSelect() == null) {
            return new OkPacket(executeUpdate(psi.query, params), 0, 0, "");
        }

        ColumnarResultSet resultSet = executeSelect(psi.query, params);

        if (resultSet != null) {
            resultSet.setCached(true);
        }

        return resultSet;
    }

    /**
     * Appends a chunk of long data to the buffer kept for one parameter, so repeated calls for the
     * same index concatenate; chunks of 3 and then 4 bytes leave 7 stored bytes. An index outside
     * the placeholders, or null data, is ignored. The result is EmptyResult, so no reply is sent.
     * An unknown statement id, however, throws, and dispatchCommand turns that into an error
     * reply.
     */
    private Object sendLongData(long statementId, int paramIndex, byte[] data) throws FunctionException {
        PreparedStatementInfo psi = this.preparedStatements.get(statementId);
        if (psi == null) {
            throw new FunctionException("Connection", Messages.format("No prepared SQL statement."));
        }

        if (paramIndex > -1 && paramIndex < psi.placeholders.length && data != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            try {

                byte[] param = (byte[]) psi.paramValues[paramIndex];
                try {
                    if (param != null) {
                        buffer.write(param);
                    }
                    buffer.write(data);
                } catch (IOException e) {
                    throw new FunctionException("Connection", ServiceException.messageOf(e));
                }

                psi.paramValues[paramIndex] = buffer.toByteArray();
            } finally {
                try {
                    buffer.close();
                } catch (IOException e) {
                }
            }
        }

        return new EmptyResult();
    }

    /**
     * Discards the long data collected for the statement and answers OK. Stored parameter types
     * are kept.
     */
    private Object resetStatement(long statementId) throws FunctionException {
        PreparedStatementInfo psi = this.preparedStatements.get(statementId);
        if (psi == null) {
            throw new FunctionException("Connection", Messages.format("No prepared SQL statement."));
        }

        psi.paramValues = new Object[psi.placeholders.length];

        return new OkPacket();
    }

    /**
     * Answers a ping with an EOF packet carrying zero warnings and zero status.
     */
    private Object handlePing() throws FunctionException {
        return new EofPacket(0, 0);
    }

    /**
     * Statements parsed as DefaultCommand are acknowledged without any action.
     */
    private Object handleDefault(DefaultCommand cmd) {
        return new OkPacket();
    }

    /**
     * Returns DESCRIBE rows for a table, using the show-fields columns without the FULL additions.
     * The rows come from the statement's database, or from the session database when none is
     * named.
     */
    private Object handleDescribe(DescribeCommand cmd) throws FunctionException {
        ChannelHandler[] columns = SchemaColumnDefs.getColumnsShowFields(false);

        String database = databaseOf(cmd);
        Vector rows = getColumnRows(database, cmd.getTableName());

        return new ColumnarResultSet(database, columns, rows);
    }

    /**
     * Dispatches a SHOW statement by its command type code after resolving the target database.
     * Unsupported codes, and code 31 without the SESSION modifier, end in an exception naming the
     * SQL text.
     */
    private ColumnarResultSet handleShow(SqlStatement statement) throws FunctionException {
        ShowCommand command = (ShowCommand) statement.getCommand();
        String db = databaseOf(command);

        switch (command.getCommandType()) {
            case 2:
                return showCharacterSets(command.getFilter());
            case 3:
                return showCollations(command.getFilter());
            case 4:
                return showColumns(db, command.getModifier(), command.getName());
            case 8:
                return showCreateTable(command.getName());
            case 10:
                return showDatabases();
            case 15:
                return showFunctions(command.getFilter());
            case 17:
                return showIndexes(db, command.getName());
            case 25:
                return showRoutines(db, command.getFilter());
            case 31:
                // Only SESSION is answered; other modifiers break out to the unsupported
                // exception.
                if (StringUtil.equalsIgnoreCase("SESSION", command.getModifier())) {
                    return showSessionVariables(command.getFilter());
                }
                break;
            case 32:
                return showTables(db, command.getModifier(), command.getFilter());
            case 33:
                return showTablesFrom(db, command.getModifier(), command.getFilter());
            case 34:
                return showProcessList(command.getName(), command.getFilter());
            case 35:
                return showVariables(command.getModifier(), command.getFilter());
            case 36:
                return showErrors();
            default:
                break;
        }
        throw new FunctionException("Connection", Messages.format("The SQL statement '{0}' is not supported.", new Object[]{statement.getSql()}));
    }

    /**
     * Lists the known charsets whose names pass the SHOW filter, one row each with name,
     * description, default collation and maximum length. Names are filtered first and then looked
     * up again, so a name the lookup cannot find is skipped.
     */
    private ColumnarResultSet showCharacterSets(Expression filter) throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.CHARACTER_SETS_COLUMNS;

        String[] all = new String[MysqlCharset.ALL_CHARSETS.length];
        for (int i = 0; i < MysqlCharset.ALL_CHARSETS.length; i++) {
            all[i] = MysqlCharset.ALL_CHARSETS[i].getMysqlName();
        }

        Vector<String> names = new Vector<String>();
        SqlFilterUtils.filterNames(all, filter, names);

        Vector<MetadataRow> rows = new Vector<MetadataRow>();
        for (int i = 0; i < names.size(); i++) {
            MysqlCharset cs = MysqlCharset.findByMysqlName(names.get(i));
            if (cs != null) {
                MetadataRow row = new InMemoryDataItem();

                try {
                    row.addProperty("CHARSET", cs.getMysqlName());
                    row.addProperty("DESCRIPTION", cs.getDescription());
                    row.addProperty("DEFAULT_COLLATION", cs.getCollation() + "");
                    row.addProperty("MAXLEN", cs.getMaxLength() + "");
                    rows.add(row);
                } catch (FunctionException e) {
                    throw new FunctionException("Connection", ServiceException.messageOf(e));
                }
            }
        }

        return new ColumnarResultSet("INFORMATION_SCHEMA", cols, rows);
    }

    /**
     * Same as showCharacterSets, but filters on collation names and looks each charset up by its
     * collation.
     */
    private ColumnarResultSet showCollations(Expression filter) throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.COLLATIONS_COLUMNS;

        String[] all = new String[MysqlCharset.ALL_CHARSETS.length];
        for (int i = 0; i < MysqlCharset.ALL_CHARSETS.length; i++) {
            all[i] = MysqlCharset.ALL_CHARSETS[i].getCollation();
        }

        Vector<String> names = new Vector<String>();
        SqlFilterUtils.filterNames(all, filter, names);

        Vector<MetadataRow> rows = new Vector<MetadataRow>();

        for (int i = 0; i < names.size(); i++) {
            MysqlCharset cs = MysqlCharset.findByCollation(names.get(i));
            if (cs != null) {
                MetadataRow row = new InMemoryDataItem();

                try {
                    row.addProperty("COLLATION", cs.getCollation());
                    row.addProperty("CHARSET", cs.getMysqlName());
                    row.addProperty("ID", cs.getId() + "");
                    row.addProperty("DEFAULT", cs.isDefault() ? "Yes" : "No");
                    row.addProperty("COMPILED", cs.isCompiled() ? "Yes" : "No");
                    row.addProperty("SORTLEN", cs.getSortLength() + "");
                    rows.add(row);
                } catch (FunctionException e) {
                    throw new FunctionException("Connection", ServiceException.messageOf(e));
                }
            }
        }

        return new ColumnarResultSet("INFORMATION_SCHEMA", cols, rows);
    }

    /**
     * Lists the columns matching pattern in the named database, with the FULL modifier choosing
     * the wider column set. DEFAULT is always null, KEY is PRI only for key columns, and EXTRA
     * holds auto_increment only for auto-increment columns.
     */
    private ColumnarResultSet showColumns(String database, String scope, String pattern) throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.getColumnsShowFields(scope == null ? false : scope.equalsIgnoreCase("FULL"));

        StorageDriver db = storageFor(database);
        ColumnInfo2[] columns = null;

        try {
            // The driver call is made inside the driver's monitor, as every driver call in this
            // class is.
            synchronized (db) {
                columns = db.getIndexes(database, null, pattern);
            }
        } catch (Exception ex) {
            throw new FunctionException("Connection", ServiceException.messageOf(ex));
        }

        Vector<MetadataRow> rows = new Vector<MetadataRow>();
        for (ColumnInfo2 column : columns) {
            InMemoryDataItem row = new InMemoryDataItem();
            row.addProperty("FIELD", column.getColumnName());
            row.addProperty("TYPE", TypeNode.typeNameOf(column.getDataType(), new int[2]));
            row.addProperty("NULL", column.isNullable() ? "YES" : "NO");
            row.addProperty("KEY", column.isKey() ? "PRI" : "");
            row.addProperty("DEFAULT", (String) null);

            String extra = "";
            if (column.isAutoIncrement()) {
                extra += "auto_increment";
            }
            row.addProperty("EXTRA", extra);
            row.addProperty("PRIVILEGES", "select,insert,update,references");
            row.addProperty("COMMENT", "");

            rows.add(row);
        }

        return new ColumnarResultSet(database, cols, rows);
    }

    /**
     * Rebuilds a CREATE TABLE text from the column metadata of a table in the session database.
     * For example, a table t with one key column id gives a header line, an indented column line,
     * an indented PRIMARY KEY(`id`) line, and a closing line with DEFAULT CHARSET=utf8. Key
     * columns wider than 255 are reported as 255 wide.
     */
    private ColumnarResultSet showCreateTable(String table) throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.SHOW_TABLE_COLUMNS;

        String db = databaseOf((AbstractStatement) null);
        StorageDriver data = storageFor(db);
        ColumnInfo2[] columns = null;

        try {
            synchronized (data) {
                columns = data.getIndexes(db, null, table);
            }
        } catch (Exception ex) {
            throw new FunctionException("Connection", ServiceException.messageOf(ex));
        }

        StringBuilder sbLine = new StringBuilder();
        sbLine.append("CREATE TABLE `").append(table).append("` (");
        int headerLength = sbLine.length();

        StringBuilder keySql = new StringBuilder();

        String newLine = "\n";
        String tab = "  ";

        for (ColumnInfo2 column : columns) {
            String name = column.getColumnName();
            int type = column.getDataType();
            int size = column.getColumnSize();
            boolean isKey = column.isKey();

            // The cap applies only to key columns; other columns keep their full size.
            if (isKey && size > 255) {
                size = 255;
            }
            String typeName = TypeNode.typeName(type, size, true);
            String nullable = column.isNullable() ? "" : "NOT NULL";
            String extra = "";

            // A comma goes before every column after the first; the first is recognised by the
            // text not yet having grown past the header.
            if (sbLine.length() > headerLength) {
                sbLine.append(",");
            }
            sbLine.append(newLine).append(tab).append("`").append(name).append("`");
            sbLine.append(" ").append(typeName);
            if (nullable != "") {
                sbLine.append(" ").append(nullable);
            }
            if (extra != "") {
                sbLine.append(" ").append(extra);
            }
            if (isKey) {
                if (keySql.length() > 0) {
                    keySql.append(", ");
                }
                keySql.append("`").append(name).append("`");
            }
        }

        // All key columns, in column order, join one PRIMARY KEY clause.
        if (keySql.length() > 0) {
            sbLine.append(", ").append(newLine).append(tab).append("PRIMARY KEY(").append(keySql.toString()).append(")");
        }

        // The charset in the text is always utf8, whatever the session uses.
        sbLine.append(newLine).append(")").append("  DEFAULT CHARSET=").append("utf8");

        MetadataRow row = new InMemoryDataItem();
        row.addProperty("CREATE_TABLE", sbLine.toString());

        Vector<MetadataRow> rows = new Vector<MetadataRow>();
        rows.add(row);

        return new ColumnarResultSet(db, cols, rows);
    }

    /**
     * One row per database visible to the user, in the name order of getDatabases.
     */
    private ColumnarResultSet showDatabases() throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.schemataColumns("Database", "Database", "Database");

        Vector<MetadataRow> rows = new Vector<MetadataRow>();

        TableItem[] databases = getDatabases();
        for (int i = 0; i < databases.length; i++) {
            MetadataRow row = new InMemoryDataItem();

            row.addProperty("Database", databases[i].name);

            rows.add(row);
        }

        return new ColumnarResultSet("INFORMATION_SCHEMA", cols, rows);
    }

    /**
     * Reports each key column as its own unique index row, named after the column with _UNIQUE
     * appended. SEQ_IN_INDEX counts 1, 2, ... across the key columns in order.
     */
    private ColumnarResultSet showIndexes(String database, String table) throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.SHOW_INDEX_COLUMNS;

        StorageDriver data = storageFor(database);
        ColumnInfo2[] columns = null;

        synchronized (data) {
            try {
                columns = data.getIndexes(database, null, table);
            } catch (Exception ex) {
                throw new FunctionException("Connection", getSessionKey(), ServiceException.messageOf(ex));
            }
        }

        int seq = 0;
        Vector<MetadataRow> rows = new Vector<MetadataRow>();
        for (ColumnInfo2 column : columns) {
            if (column.isKey()) {
                MetadataRow row = new InMemoryDataItem();

                row.addProperty("TABLE", column.getTableName());
                row.addProperty("NON_UNIQUE", "0");
                row.addProperty("KEY_NAME", column.getColumnName() + "_UNIQUE");
                row.addProperty("SEQ_IN_INDEX", (++seq) + "");
                row.addProperty("COLUMN_NAME", column.getColumnName());
                row.addProperty("NULL", "");
                row.addProperty("INDEX_TYPE", "BTREE");
                row.addProperty("COMMENT", "");
                row.addProperty("INDEX_COMMENT", "");

                rows.add(row);
            }
        }

        return new ColumnarResultSet(database, cols, rows);
    }

    /**
     * Answers with the routine column definitions and no rows, labelled with the given database
     * name.
     */
    private ColumnarResultSet showRoutines(String routine, Expression prop) throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.SHOW_ROUTINES_COLUMNS;

        Vector<MetadataRow> rows = new Vector<MetadataRow>();
        return new ColumnarResultSet(routine, cols, rows);
    }

    /**
     * Answers with the session-variable columns and no rows.
     */
    private ColumnarResultSet showSessionVariables(Expression variableName) throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.SHOW_SESSION_VARIABLES_COLUMNS;

        Vector<MetadataRow> rows = new Vector<MetadataRow>();
        return new ColumnarResultSet("INFORMATION_SCHEMA", cols, rows);
    }

    /**
     * Answers with the function columns and no rows, labelled with the session database.
     */
    private ColumnarResultSet showFunctions(Expression pattern) throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.SHOW_FUNCTIONS_COLUMNS;

        Vector<MetadataRow> rows = new Vector<MetadataRow>();

        String database = databaseOf((AbstractStatement) null);

        return new ColumnarResultSet(database, cols, rows);
    }

    /**
     * Lists base tables and then views of the given database, or of the session database when none
     * is given, keeping those whose NAME passes the filter. Every row reports InnoDB and an empty
     * comment.
     */
    private ColumnarResultSet showTables(String database, String modifier, Expression filter) throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.SHOW_TABLES_COLUMNS;

        Vector<MetadataRow> rows = new Vector<MetadataRow>();

        if (StringUtil.isNullOrEmpty(database)) database = databaseOf((AbstractStatement) null);

        StorageDriver data = storageFor(database);
        try {
            TableInfo3[] infos, views;
            synchronized (data) {
                infos = data.getRecords((String) null, (String) null);
                views = data.getHistory((String) null, (String) null);
            }

            if (infos != null) {
                for (TableInfo3 info : infos) {
                    MetadataRow row = new InMemoryDataItem();
                    row.addProperty("NAME", info.getName());
                    row.addProperty("ENGINE", "InnoDB");
                    row.addProperty("COMMENT", "");

                    if (SqlFilterUtils.matchesColumn(filter, row, "NAME")) {
                        rows.add(row);
                    }
                }
            }

            if (views != null) {
                for (TableInfo3 info : views) {
                    MetadataRow row = new InMemoryDataItem();
                    row.addProperty("NAME", info.getName());
                    row.addProperty("ENGINE", "InnoDB");
                    row.addProperty("COMMENT", "");

                    if (SqlFilterUtils.matchesColumn(filter, row, "NAME")) {
                        rows.add(row);
                    }
                }
            }
        } catch (Exception ex) {
            throw new FunctionException("Connection", getSessionKey(), ServiceException.messageOf(ex));
        }

        return new ColumnarResultSet("INFORMATION_SCHEMA", cols, rows);
    }

    /**
     * Lists the table and view names from listTables whose TableName passes the filter, under a
     * header made of Tables_in_ and the database name, such as Tables_in_shop. The FULL modifier
     * selects the wider column set.
     */
    private ColumnarResultSet showTablesFrom(String database, String modifier, Expression filter) throws FunctionException {
        String headerName = "Tables_in_" + database;
        ChannelHandler[] cols = SchemaColumnDefs.tableNamesColumns(modifier == null ? false : modifier.equalsIgnoreCase("FULL"), "TableName", headerName, headerName);

        Vector<MetadataRow> dt = listTables(database);

        Vector<MetadataRow> rows = new Vector<MetadataRow>();
        for (MetadataRow dr : dt) {
            if (SqlFilterUtils.matchesColumn(filter, dr, "TableName")) {
                rows.add(dr);
            }
        }

        return new ColumnarResultSet("INFORMATION_SCHEMA", cols, rows);
    }

    /**
     * Answers with column definitions and no rows, labelled with the session database.
     */
    private ColumnarResultSet showProcessList(String modifier, Expression filter) throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.SHOW_INDEX_COLUMNS;

        Vector<MetadataRow> rows = new Vector<MetadataRow>();

        String database = databaseOf((AbstractStatement) null);

        return new ColumnarResultSet(database, cols, rows);
    }

    /**
     * Lists the variables of the requested scope whose names pass the filter, skipping names that
     * have no value.
     */
    private ColumnarResultSet showVariables(String scope, Expression filter) throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.SHOW_VARIABLES_COLUMNS;

        SessionVariables variables = this.scopeInfo.getByScope(scope);
        String[] names = variables.getVariableNames();

        Vector<String> filteredNames = new Vector<String>();
        SqlFilterUtils.filterNames(names, filter, filteredNames);

        Vector<MetadataRow> rows = new Vector<MetadataRow>();
        for (int i = 0; i < filteredNames.size(); i++) {
            String name = filteredNames.get(i);
            String value = variables.getVariable(name);
            if (value != null) {
                MetadataRow row = new InMemoryDataItem();
                try {
                    row.addProperty("VARIABLE_NAME", name);
                    row.addProperty("VALUE", value);
                    rows.add(row);
                } catch (FunctionException e) {
                    throw new FunctionException("Connection", ServiceException.messageOf(e));
                }
            }
        }

        return new ColumnarResultSet("INFORMATION_SCHEMA", cols, rows);
    }

    /**
     * Answers with the error columns and no rows.
     */
    private ColumnarResultSet showErrors() throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.SHOW_ERROR_COLUMNS;

        Vector<MetadataRow> rows = new Vector<MetadataRow>();

        return new ColumnarResultSet("", cols, rows);
    }

    /**
     * Applies each assignment of a SET statement in order to the variables of its scope. NAMES
     * sets the client, results and connection charsets to the charset part of the value. CHARACTER
     * SET sets client and results to the value and the connection charset to utf8. TRANSACTION is
     * accepted without effect. Any other name must already exist; otherwise an exception stops the
     * statement, leaving earlier assignments in place.
     */
    private Object handleSet(SetCommand command) throws FunctionException {
        for (int i = 0; i < command.getCount(); i++) {
            String scope = command.getScope(i);
            String varName = command.getName(i);
            String varValue = command.getValue(i);
            SessionVariables variables = this.scopeInfo.getByScope(scope);

            if (scope == "@") {
                variables.setVariable(varName, varValue);
            } else if (varName.equalsIgnoreCase("NAMES")) {
                // The value is split on '.', so utf8.utf8_bin gives charset utf8, and a value with
                // more than two parts leaves the charset empty.
                String[] parts = StringUtil.split(varValue, '.');
                //First Part: default charset
                String charsetName = "";
                //Second Part: default collation
                String collationName = "";
                if (parts.length == 1) {
                    charsetName = parts[0];
                } else if (parts.length == 2) {
                    charsetName = parts[0];
                    collationName = parts[1];
                }
                variables.setVariable(SessionVariables.characterSetClient, charsetName);
                variables.setVariable(SessionVariables.characterSetResults, charsetName);
                variables.setVariable(SessionVariables.characterSetConnection, charsetName);
            } else if (varName.equalsIgnoreCase("CHARACTER SET")) {
                String charsetName = varValue;
                variables.setVariable(SessionVariables.characterSetClient, charsetName);
                variables.setVariable(SessionVariables.characterSetResults, charsetName);
                variables.setVariable(SessionVariables.characterSetConnection, "utf8");
            } else if (varName.equalsIgnoreCase("TRANSACTION")) {
                // transaction settings are accepted and ignored
            } else {
                // Only existing variables can be set, so a typo is reported instead of creating a
                // new variable.
                if (!variables.hasVariable(varName)) {
                    throw new FunctionException("Connection", Messages.format("The variable '{0}' cannot be found.", new Object[]{varName}));
                }

                variables.setVariable(varName, varValue);
            }
        }

        return new OkPacket();
    }

    /**
     * Answers a single-value select of a built-in name, such as the connection id, user, database,
     * version or last insert id, with one row whose property is named after it. With no database
     * selected, DATABASE gives the text NULL. A name matching none of the cases yields the columns
     * and no rows.
     */
    private ColumnarResultSet showIndexList(String name) throws FunctionException {
        if (name == null) {
            throw new FunctionException("Connection", Messages.format("The function name cannot be null."));
        }

        ChannelHandler[] cols = null;
        if (StringUtil.equalsIgnoreCase(NameConstants.CONNECTION_ID, name)) {
            cols = SchemaColumnDefs.SINGLE_NAME_COLUMNS;
        } else {
            cols = SchemaColumnDefs.getSingleColumn(name);
        }

        String value = null;

        if (name.equalsIgnoreCase(NameConstants.CONNECTION_ID)) {
            value = getSessionKey();
        } else if (name.equalsIgnoreCase(NameConstants.USER)) {
            value = this.session.user == null ? "" : this.session.user.second;
        } else if (name.equalsIgnoreCase(NameConstants.DATABASE)) {
            value = this.session.database == null ? "NULL" : this.session.database.name;
        } else if (name.equalsIgnoreCase(NameConstants.TIME_OFFSET)) {
            value = "00:00:00";
        } else if (name.equalsIgnoreCase(NameConstants.VERSION)) {
            value = this.scopeInfo.globalScope.getVariable(SessionVariables.version);
        } else if (name.equalsIgnoreCase(NameConstants.LAST_INSERT_ID) ||
                name.equalsIgnoreCase(NameConstants.IDENTITY)) {

            // IDENTITY and LAST_INSERT_ID both read the last_insert_id variable of this
            // connection's scope.
            value = this.scopeInfo.localScope.getVariable("last_insert_id");
        } else if (name.equalsIgnoreCase(NameConstants.CURRENT_USER)) {
            value = this.session.user.second + "@" + this.session.user.first;
        }

        if (value != null) {
            MetadataRow row = new InMemoryDataItem();
            try {
                row.addProperty(name, value);
            } catch (FunctionException e) {
                throw new FunctionException("Connection", ServiceException.messageOf(e));
            }

            return new ColumnarResultSet("", cols, row);
        }

        return new ColumnarResultSet("", cols);
    }

    /**
     * Returns one row holding the variable's value in the chosen scope, or only the column
     * definitions when it has no value.
     */
    private ColumnarResultSet selectSystemVariable(String scope, String name) throws FunctionException {
        ChannelHandler[] cols = SchemaColumnDefs.getSystemVariableColumns(name);

        String value = null;
        SessionVariables variables = this.scopeInfo.getByScope(scope);
        value = variables.getVariable(name);

        if (value != null) {
            MetadataRow row = new InMemoryDataItem();
            row.addProperty(name, value);

            return new ColumnarResultSet("", cols, row);
        }

        return new ColumnarResultSet("", cols);
    }


    /**
     * HELP is answered with its columns and no rows.
     */
    private ColumnarResultSet handleHelp(SkipFilter command) {
        return new ColumnarResultSet("", SchemaColumnDefs.HELP_COLUMNS);
    }

    /**
     * Builds field definitions for a table in the session database, for the field-list reply.
     * Column rows from getColumnRows pass through filterColumns on ColumnName with a null filter,
     * and each becomes a definition using the result charset id and that charset's maximum
     * character length.
     */
    public IndexedList describeColumns(String tableName) throws FunctionException {
        String database = databaseOf((AbstractStatement) null);
        Vector dt = getColumnRows(database, tableName);

        MetadataRow[] rows = new MetadataRow[dt.size()];
        for (int i = 0; i < dt.size(); i++) {
            rows[i] = (MetadataRow) dt.get(i);
        }

        int charsetId = connectionCharsetId();

        int maxLength = connectionPriority();
        Vector<MetadataRow> fRows = new Vector<MetadataRow>();
        SqlFilterUtils.filterColumns(rows, "ColumnName", null, fRows);

        ChannelHandler[] fields = new ChannelHandler[fRows.size()];
        for (int i = 0; i < fRows.size(); i++) {
            fields[i] = SchemaColumnDefs.fromColumnRow(fRows.get(i), charsetId, maxLength);
        }

        return new IndexedList(fields);
    }

    /**
     * Collects the base tables and then the views of a database as rows with SchemaName, TableName
     * and TABLE_TYPE. An empty or null name yields no rows without touching storage.
     */
    private Vector<MetadataRow> listTables(String database) throws FunctionException {
        Vector<MetadataRow> rows = new Vector<MetadataRow>();

        if (!StringUtil.isNullOrEmpty(database)) {
            StorageDriver data = storageFor(database);
            try {
                TableInfo3[] infos, views;
                synchronized (data) {
                    infos = data.getRecords((String) null, (String) null);
                    views = data.getHistory((String) null, (String) null);
                }

                if (infos != null) {
                    for (TableInfo3 info : infos) {
                        MetadataRow dr = new InMemoryDataItem();
                        dr.addProperty("SchemaName", info.getSchemaName());
                        dr.addProperty("TableName", info.getName());
                        dr.addProperty("TABLE_TYPE", "BASE TABLE");

                        rows.add(dr);
                    }
                }

                if (views != null) {
                    for (TableInfo3 info : views) {
                        MetadataRow dr = new InMemoryDataItem();
                        dr.addProperty("SchemaName", info.getSchemaName());
                        dr.addProperty("TableName", info.getName());
                        dr.addProperty("TABLE_TYPE", "VIEW");

                        rows.add(dr);
                    }
                }
            } catch (Exception ex) {
                throw new FunctionException("Connection", getSessionKey(), ServiceException.messageOf(ex));
            }
        }

        return rows;
    }

    /**
     * Reads column metadata for tables matching pattern and stores each column under several
     * property names, so the same rows serve describeColumns (TableName, ColumnName, DataType and
     * so on) and DESCRIBE (FIELD, TYPE, NULL, KEY and so on). Here serial columns also count as
     * auto_increment, unlike in showColumns.
     */
    private Vector getColumnRows(String database, String pattern) throws FunctionException {
        if (StringUtil.isNullOrEmpty(database)) database = databaseOf((AbstractStatement) null);

        StorageDriver data = storageFor(database);
        ColumnInfo2[] columns = null;

        synchronized (data) {
            try {
                columns = data.getIndexes(database, null, pattern);
            } catch (Exception ex) {
                throw new FunctionException("Connection", ServiceException.messageOf(ex));
            }
        }

        Vector rows = new Vector();
        for (ColumnInfo2 column : columns) {
            MetadataRow dr = new InMemoryDataItem();
            dr.addProperty("TableName", column.getTableName());
            dr.addProperty("ColumnName", column.getColumnName());
            dr.addProperty("IsNullable", column.isNullable() + "");
            dr.addProperty("DataType", column.getDataType() + "");
            dr.addProperty("ColumnSize", column.getColumnSize() + "");
            dr.addProperty("IsKey", column.isKey() + "");
            dr.addProperty("MySqlDataType", TypeNode.typeName(column.getDataType(), column.getColumnSize(), true));
            dr.addProperty("FIELD", column.getColumnName());
            dr.addProperty("TYPE", TypeNode.typeName(column.getDataType(), column.getColumnSize(), true));
            dr.addProperty("NULL", column.isNullable() ? "YES" : "NO");
            dr.addProperty("KEY", column.isKey() ? "PRI" : "NO");
            dr.addProperty("DEFAULT", "NULL");
            dr.addProperty("EXTRA", (column.isAutoIncrement() || column.isSerial()) ? "auto_increment" : "");
            dr.addProperty("PRIVILEGES", "select,insert,update,references");
            dr.addProperty("COMMENT", "");
            dr.addProperty("COLUMNSIZE", column.getColumnSize() + "");
            rows.add(dr);
        }

        return rows;
    }

    /**
     * Runs an insert, update or delete on the statement's database and returns the count the
     * driver reports, which callers send as affected rows. Failures are logged and rethrown.
     */
    private int executeUpdate(SqlStatement cmd, ParameterList args) throws FunctionException {
        if (cmd.getCommand() == null) {
            throw new FunctionException("Connection", Messages.format("The SQL text cannot be null."));
        }

        StorageDriver data = storageFor(databaseOf(cmd.getCommand()));

        synchronized (data) {
            try {
                return data.count(cmd, args);
            } catch (Exception e) {
                if (logger != null) {
                    logger.log(2, getSessionKey(), ServiceException.messageOf(e));
                }

                throw new FunctionException("Connection", ServiceException.messageOf(e));
            }
        }
    }

    /**
     * Runs a select and wraps the result with column definitions in the result charset. A select
     * recognised by findIdentityColumn that is not a single identity column is answered by
     * showIndexList. A single IDENTITY column is first rewritten to SELECT SCOPE_IDENTITY().
     */
    private ColumnarResultSet executeSelect(SqlStatement cmd, ParameterList args) throws FunctionException {
        String identityName = NameConstants.findIdentityColumn(cmd.getCommand());
        if ((identityName != null) &&
                (!isIdentityQuery(cmd.getCommand().getColumns()))) {
            return showIndexList(identityName);
        }
        if (isIdentityQuery(cmd.getCommand().getColumns())) {
            if (cmd.getCommand().getColumns().get(0).getName().equalsIgnoreCase(NameConstants.IDENTITY)) {
                cmd = SqlStatement.parse("SELECT SCOPE_IDENTITY()");
            }
        }

        String database = databaseOf(cmd.getCommand());
        StorageDriver driver;
        // INFORMATION_SCHEMA goes to this connection's schema driver; any other database goes
        // through storageFor.
        if (StringUtil.equalsIgnoreCase(database, "INFORMATION_SCHEMA")) {
            driver = getInfoSchemaDriver();
        } else {
            driver = storageFor(database);
        }

        int charsetType = connectionCharsetId();
        QueryResult data = null;
        try {
            synchronized (driver) {
                // The statement is resolved against the arguments and executed inside the driver's
                // monitor.
                data = driver.execute(driver.resolve(cmd, args), args, 0);
            }
        } catch (Exception ex) {
            throw new FunctionException("Connection", ServiceException.messageOf(ex));
        }

        ChannelHandler[] columns = SchemaColumnDefs.fromResultFields(data, charsetType);

        return new ColumnarResultSet(database, columns, data);
    }

    /**
     * Calls a stored procedure. The procedure's parameter list is read from its database, the
     * parameters whose column type is 1 are bound in order from the call's argument values, and
     * the procedure name is parsed as the statement to fetch. A result without columns is answered
     * with OK.
     */
    private Object callProcedure(SqlStatement cmd) throws FunctionException {
        String name = databaseOf(cmd.getCommand());
        StorageDriver data = storageFor(name);
        int charsetType = connectionCharsetId();
        AbstractStatement call = cmd.getCommand();

        QueryResult resultSet = null;
        synchronized (data) {
            try {
                ProcedureParamInfo[] parameters = data.getColumns((String) null, (String) null, call.getTableName());

                // only input parameters are bound from the call arguments
                ProcedureParamInfo[] columns = new ProcedureParamInfo[parameters.length];
                int columnCount = 0;
                for (int i = 0; i < parameters.length; i++) {
                    if (parameters[i].getColumnType() == 1) {
                        columns[columnCount++] = parameters[i];
                    }
                }

                ExpressionList exprList = call.getParameters();

                // Fewer arguments than bound parameters raises an error naming the first one
                // without a value; two such parameters and one argument name the second parameter.
                if (columnCount > 0 && (exprList == null || exprList.size() < columnCount)) {
                    String parameterName = columns[exprList.size()].getName();
                    throw new FunctionException("Connection", Messages.format("The parameter '{0}' could not be found.", new Object[]{parameterName}));
                }

                ParameterList params = new ParameterList();
                for (int i = 0; i < columnCount; i++) {
                    ResourceBinding expr = (ResourceBinding) exprList.get(i);
                    ProcedureParamInfo param = columns[i];
                    params.add(new ParamValue(param.getName(), param.getDataType(), expr.getValue().getValue()));
                }

                SqlStatement command = SqlStatement.parse(call.getTableName());
                resultSet = data.fetch(command, params);
            } catch (Exception ex) {
                throw new FunctionException("Connection", ServiceException.messageOf(ex));
            }
        }

        ChannelHandler[] columns = SchemaColumnDefs.fromResultFields(resultSet, charsetType);

        if (columns.length == 0) {
            return new OkPacket();
        } else {
            return new ColumnarResultSet(name, columns, resultSet);
        }
    }

    /**
     * true only for a select list of exactly one column whose name, ignoring case, is the
     * LAST_INSERT_ID or IDENTITY constant.
     */
    private static boolean isIdentityQuery(ExpressionList<ColumnRef3> expr) {
        if (expr.size() == 1) {
            String name = expr.get(0).getName();
            if ((name != null) &&
                    ((name.equalsIgnoreCase(NameConstants.LAST_INSERT_ID) ||
                            (name.equalsIgnoreCase(NameConstants.IDENTITY))))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Receives variable changes of a session scope and ignores them.
     */
    private class NoopConnectionListener implements Connection2 {

        @Override
        public void onKeyValue(String varName, String varValue) {
        }
    }

    /**
     * Login state: the session database, and the user record whose second field privilege checks
     * and USER use.
     */
    private class SessionContext {

        public TableItem database;
        public NamedValue3 user;
    }

    /**
     * Values from the client's login reply; flags stay readable after handleHandshake for the TLS
     * decision.
     */
    private class HandshakeInfo {

        public int flags;
        public String userName;
        public String dbName;
    }

    /**
     * State of one prepared statement. paramValues holds long data per parameter until the next
     * execution; paramTypes holds the types from the last execution that sent them.
     */
    private class PreparedStatementInfo {

        public long id;
        public SqlStatement query;
        public ChannelHandler[] columnDefs;
        public ChannelHandler[] placeholders;
        public Object[] paramValues;
        public int[] paramTypes;
    }

    /**
     * Per-connection registry of prepared statements keyed by id. Access to the table is also
     * synchronized on the table itself.
     */
    private class PreparedStatements {

        private int nextId;
        private Hashtable<Long, PreparedStatementInfo> statements;

        public PreparedStatements() {
            this.nextId = 0;
            this.statements = new Hashtable<Long, PreparedStatementInfo>();
        }

        /**
         * Registers a statement under a new id. Every placeholder is described with type code 253
         * and length 128. A GroupedQuery gets one type-253 result column per select item; other
         * statements get none.
         */
        public PreparedStatementInfo prepare(SqlStatement query, int charsetId) {
            PreparedStatementInfo info = new PreparedStatementInfo();
            info.id = nextId();
            info.query = query;

            int paramCount = query.getCommand().getParameters().size();
            info.placeholders = new ChannelHandler[paramCount];
            for (int i = 0; i < paramCount; i++) {
                info.placeholders[i] = new ChannelHandler("", "", "", "?", "", charsetId, 0, 253, 128, 0);
            }
            info.paramValues = new Object[paramCount];

            AbstractStatement command = query.getCommand();
            ExpressionList fields = command.getColumns();

            int fieldCount = 0;
            if (command instanceof GroupedQuery) {
                fieldCount = fields.size();
            }

            info.columnDefs = new ChannelHandler[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                ColumnRef3 ref = (ColumnRef3) fields.get(i);

                info.columnDefs[i] = new ChannelHandler("", ref.getTableName(), ref.getTableName(), ref.getName(), ref.getAlias(), charsetId, 0, 253, 0, 0);
            }

            synchronized (this.statements) {
                this.statements.put(info.id, info);
            }

            return info;
        }

        public void remove(long id) {
            synchronized (this.statements) {
                if (this.statements.containsKey(id)) {
                    this.statements.remove(id);
                }
            }
        }

        public PreparedStatementInfo get(long id) {
            synchronized (this.statements) {
                if (this.statements.containsKey(id)) {
                    return this.statements.get(id);
                }
            }
            return null;
        }

        /**
         * Counts 1 to 999999; the call after 999999 returns 0, and counting resumes from 1. An id
         * still in use after wrap-around is replaced in the table by put.
         */
        private long nextId() {
            if (this.nextId >= 999999) {
                this.nextId = 0;
            } else {
                this.nextId++;
            }

            return this.nextId;
        }
    }

    /**
     * Orders databases by name using String.compareTo, so the order is case-sensitive. A null or
     * non-TableItem first argument sorts before the other.
     */
    private class DatabaseComparator implements Comparator {

        @Override
        public int compare(Object x, Object y) {
            if (x == null || !(x instanceof TableItem))
                return -1;

            if (y == null || !(x instanceof TableItem))
                return 1;

            TableItem sx = (TableItem) x;
            TableItem sy = (TableItem) y;

            return sx.name.compareTo(sy.name);
        }
    }

    /**
     * Holds response packets for handleCommand and sends them through the owner's writeRaw once
     * 4096 or more bytes are held. What handleCommand finally returns is therefore only the part
     * written after the last flush.
     */
    private class ResultBuffer extends ByteChunkBuffer {

        public static final int FLUSH_THRESHOLD = 4096;
        private MessageFormatter owner;

        public ResultBuffer(MessageFormatter owner) {
            this.owner = owner;
        }

        @Override
        public void writeBytes(byte[] buffer, int offset, int length) {
            super.writeBytes(buffer, offset, length);

            // pass full chunks to the connection instead of holding the whole result
            if (bytesWritten() >= FLUSH_THRESHOLD) {
                this.owner.writeRaw(toByteArray());
                reset();
            }
        }
    }
}
