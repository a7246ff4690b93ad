/*
 * Serves one client connection of a MySQL-compatible server: it greets the client, checks the
 * handshake response against stored password hashes, then decodes command packets and answers with
 * OK, EOF, error, column and row packets. Raw bytes arrive through onData into inputBuffer,
 * extractPacket cuts one framed packet at a time, and processPacket routes it to the handshake
 * path or to executeCommand depending on the authenticated flag. The reply waits in pendingOutput
 * until processInput or flushPending writes it. Queries are parsed, checked against the signed-in
 * user's per-database permission flags, and run on a DatabaseDriver from the server, or answered
 * locally for SHOW, SET and session-function selects. The sequence field carries the packet
 * numbering between these steps, and prepared statements live in a per-session cache keyed by
 * numeric id.
 */
package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Per-connection protocol state. The syncLock inherited from BaseSession guards inputBuffer and
 * pendingOutput across onData, close and extractPacket, which can run on different threads.
 */
class MysqlConnectionHandler extends BaseSession {
   /**
    * Guards seed, so that connection ids are handed out one at a time across every handler
    * instance.
    */
   private static Object lock = new Object();
   /**
    * Packet limit written to the session variables when the client's handshake gives a limit of
    * zero or less; 1073741824 is 2^30 bytes.
    */
   public static long maxPacketSize = 1073741824L;
   /**
    * sslState holds the literal values of these three constants: 0 before any TLS request, 1 once
    * processInput has called startTls, and 2 after onConnected reports the finished TLS handshake.
    */
   private static final int SSL_NONE = 0;
   private static final int SSL_HANDSHAKING = 1;
   private static final int SSL_DONE = 2;
   /**
    * Largest id nextThreadId returns, 2^24 - 1, so every id fits in three bytes.
    */
   private static final int MAX_CONNECTION_ID = 16777215;
   /**
    * Last connection id handed out, shared by all handlers and read and written only under lock.
    */
   private static int seed = 0;
   private MySqlRemotingServer db;
   private Logger3 logger;
   private ScopeSettings settings;
   private HandshakeInfo handshake;
   private SessionState sessionState;
   /**
    * Prepared statements of this connection, keyed by the id that goes back to the client in the
    * prepare reply.
    */
   private PreparedCache session;
   /**
    * Built on the first INFORMATION_SCHEMA query and reused for the rest of the session.
    */
   private MysqlInformationSchemaDriver systemDataSource;
   private int connectionId;
   /**
    * Packet sequence number: set from each incoming header in extractPacket, then advanced by
    * processPacket. It is a byte, so it wraps the same way as the one-byte wire field.
    */
   private byte sequence;
   /**
    * Null until the first extractPacket call, which sends the greeting and creates the buffer, so
    * null here means no greeting has gone out yet. Otherwise it holds received bytes not yet cut
    * into packets.
    */
   private ByteArrayOutputStream inputBuffer;
   /**
    * Reply built but not yet written. While it is non-null, processInput extracts no further
    * packet.
    */
   private byte[] pendingOutput;
   private DateValue connectedAt;
   private DateValue lastActivity;
   /**
    * False until a handshake response passes; it decides whether processPacket treats an incoming
    * packet as the handshake response or as a command.
    */
   private boolean authenticated;
   /**
    * Set from capability bit 2048 of the handshake response. Together with settings.enabled, it
    * makes processInput start TLS.
    */
   private boolean sslRequested;
   /**
    * The two random parts sent in the greeting, joined in order. verifyPassword mixes this with
    * the stored hash.
    */
   private byte[] authSeed;
   private int sslState;
   private boolean closed;
   private boolean hasSocket;
   /**
    * Limit passed to PacketCodec.readHeader. It is read from the session variables once, in
    * initSession.
    */
   private long maxAllowedPacket;

   /**
    * Takes a fresh connection id; all other state starts empty. initSession must run before the
    * first packet is handled, because processPacket, the charset getters and the handshake parser
    * read settings.
    */
   public MysqlConnectionHandler(MySqlRemotingServer server, Socket socket, String name, Logger3 logger) {
      super(server, socket, name, name);
      this.db = server;
      this.logger = logger;
      this.connectionId = nextThreadId();
      this.sequence = 0;
      this.inputBuffer = null;
      this.pendingOutput = null;
      this.lastActivity = null;
      this.connectedAt = null;
      this.authenticated = false;
      this.sslRequested = false;
      this.sslState = 0;
      this.authSeed = null;
      this.sessionState = new SessionState();
      this.handshake = new HandshakeInfo();
      this.session = new PreparedCache();
      this.closed = false;
      // Without a socket, processInput logs replies instead of writing them.
      this.hasSocket = socket != null;
      this.systemDataSource = null;
   }

   /**
    * Gives this connection its own variable store, filled from the global store by copyFrom; SET
    * statements and the handshake then write to localStore. It also stamps the connect and
    * activity times.
    */
   public void initSession(ScopeSettings settings) {
      this.connectedAt = this.lastActivity = DateValue.now();
      this.settings = settings;
      this.settings.localStore = new SessionVariables2(new NoopListener());
      this.settings.localStore.copyFrom(this.settings.globalStore);
      // Defaults to 0 when the variable is missing. Only this line assigns maxAllowedPacket, so a
      // value the handshake later stores under MAX_ALLOWED_PACKET does not reach readHeader.
      this.maxAllowedPacket = this.settings.localStore.getInt(SessionVariables2.MAX_ALLOWED_PACKET, 0);
   }

   /**
    * Lists the databases the signed-in user has any permission on, as clones sorted by name. With
    * no user the array is empty, so findDatabase, and every privilege check through it, fails with
    * an unknown-database error.
    */
   public PermissionTable[] getDatabases() {
      List list = new ArrayList();
      if(this.sessionState.user != null) {
         for(PermissionTable table : this.settings.entries) {
            // getFlags gives the user's permission bit mask for this database; zero means no
            // access at all, so the database stays invisible.
            if(table.getFlags(this.sessionState.user.user) > 0) {
               list.add(table.clone());
            }
         }
      }

      // Sorting makes getDatabasesInfo and the system data source see the databases in name order.
      Collections.sort(list, new DatabaseNameComparator());
      return (PermissionTable[])list.toArray(new PermissionTable[list.size()]);
   }

   /**
    * Writes raw bytes straight to the socket, bypassing pendingOutput; FlushingPacketBuffer uses
    * it to push large results out in chunks. Write errors are logged, not thrown, so result
    * encoding carries on.
    */
   public void receive(byte[] data) {
      if(!this.closed && data != null) {
         try {
            this.writeToSocket(data);
         } catch (Exception e) {
            if(this.logger != null) {
               this.logger.log(0, this.getName(), ErrorUtil.format(e));
            }
         }
      }

   }

   /**
    * Marks the session closed and drops buffered input and unsent output, all under syncLock.
    * writeResultSet checks closed between streamed rows and stops early once it is set.
    */
   public void close() {
      synchronized(this.syncLock) {
         this.closed = true;
         this.pendingOutput = null;
         if(this.inputBuffer != null) {
            try {
               this.inputBuffer.close();
            } catch (IOException e) {
               ;
            }

            this.inputBuffer = null;
         }

      }
   }

   @Override
   public void onConnected(int code, String message) {
      if(this.sslState == 1) {
         this.sslState = 2;
         message = "SSL Handshake OK";
      }

      if(this.logger != null) {
         this.logger.log(2, this.getName(), "Connected: " + message);
      }

      this.db.fireStatus(this.getName(), code, message);
   }

   @Override
   public void onDisconnected(int code, String message) {
      this.close();
      if(this.logger != null) {
         this.logger.log(2, this.getName(), "Disconnected: " + message);
      }

      this.db.onError(this.getName(), code, message);
   }

   @Override
   public void onReady() {
      this.flushPending();
   }

   @Override
   public void onData(byte[] data, boolean last) {
      synchronized(this.syncLock) {
         if(this.logger != null) {
            this.logger.log(3, this.getName(), "", data);
         }

         this.appendInput(data, false);
         this.processInput();

         // The loop pauses during a TLS handshake (sslState 1), because the remaining bytes belong
         // to the new layer. It also ends when a reply could not be written, the buffer is empty,
         // or a pass consumed nothing. Nothing is consumed when only part of a packet has arrived:
         // for example, 6 buffered bytes with a header announcing 10 payload bytes leave the size
         // unchanged.
         while(this.hasBufferedInput() && this.sslState != 1) {
            int before = this.inputBuffer.size();
            this.processInput();
            if(this.pendingOutput != null || !this.hasBufferedInput() || this.inputBuffer.size() == before) {
               break;
            }
         }

      }
   }

   /**
    * Clears the current user first, so a failed attempt leaves the session without a user. Looks
    * the account up by name, checks the scramble with verifyPassword, and on success keeps a clone
    * of the account. An unknown user, a wrong password and a verification error all throw the same
    * access-denied text, with the exception text appended in the last case.
    */
   public void authenticate(String userName, String pluginName, byte[] scramble, byte[] seedBytes) throws ApiException2 {
      this.sessionState.user = null;
      boolean accepted = false;
      String reason = null;

      StringTriple entry = this.db.findEndpoint(userName);
      if(entry != null) {
         try {
            if(verifyPassword(entry.passwordHash, scramble, seedBytes)) {
               this.sessionState.user = entry.clone();
               accepted = true;
               if(this.logger != null) {
                  this.logger.log(2, this.getName(), MessageBundle2.format("User {0} connected from {1}:{2}.", new Object[]{userName, this.getHost(), "" + this.getPort()}));
               }
            }
         } catch (Exception e) {
            reason = ErrorUtil.format(e);
         }
      }

      if(!accepted) {
         throw new ApiException2("Connection", MessageBundle2.format("Access denied for user '{0}'@'{1}'.{2}", new Object[]{userName, this.getHost(), reason}));
      }
   }

   /**
    * Returns null when the user's flag mask for the named database has any bit of privilege set;
    * otherwise it returns an access-denied message to send back. Example: flags 9 (bits 1 and 8)
    * with privilege 4 gives 9 & 4 = 0, so a delete is refused. An unknown or invisible database
    * throws from findDatabase instead.
    */
   public ExceptionMessage checkPrivilege(int privilege, String database, String object) throws ApiException2 {
      int flags = this.findDatabase(database).getFlags(this.sessionState.user.user);
      return (flags & privilege) == 0?ExceptionMessage.ACCESS_DENIED.withMessage(MessageBundle2.format("Access denied for user '{0}'@'{1}'.{2}", new Object[]{this.sessionState.user.user, this.sessionState.user.host, "The user does not have the permission."})):null;
   }

   /**
    * Ids run from 1 to 16777215 and then wrap. When seed has reached the maximum it is reset to 0,
    * so the next id returned is 1. The method is synchronized on the static lock because every
    * handler shares seed.
    */
   private static int nextThreadId() {
      synchronized(lock) {
         if(seed >= 16777215) {
            seed = 0;
         }

         return ++seed;
      }
   }

   /**
    * An empty scramble is accepted only when no stored hash bytes exist. Otherwise the method
    * digests the seed followed by the stored hash, XORs that byte by byte with the scramble,
    * digests the result again, and accepts only when this equals the stored hash byte for byte. A
    * null stored hash with a non-empty scramble is refused, and any exception becomes
    * ApiException2.
    */
   private static boolean verifyPassword(String passwordHash, byte[] scramble, byte[] seedBytes) throws ApiException2 {
      byte[] storedHash = StringTriple.hexToBytes(passwordHash);
      if(scramble.length == 0) {
         if(storedHash != null && storedHash.length > 0) {
            return false;
         } else {
            return true;
         }
      } else if(storedHash != null) {
         try {
            HashAlgorithm digest = Sha1Digest3.getDefault();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(seedBytes);
            stream.write(storedHash);
            byte[] mixed = digest.digest(stream.toByteArray());

            // The loop reads one scramble byte per digest byte, so a scramble shorter than the
            // digest throws here and surfaces as ApiException2 from the catch below.
            for(int i = 0; i < mixed.length; ++i) {
               mixed[i] = (byte)(scramble[i] ^ mixed[i]);
            }

            // If the password matches, XORing has undone the client's mixing, and digesting mixed
            // reproduces the stored hash.
            byte[] candidate = digest.digest(mixed);
            if(storedHash.length != candidate.length) {
               return false;
            } else {
               for(int i = 0; i < storedHash.length; ++i) {
                  if(storedHash[i] != candidate[i]) {
                     return false;
                  }
               }

               return true;
            }
         } catch (Exception e) {
            throw new ApiException2("Connection", ErrorUtil.format(e));
         }
      } else {
         return false;
      }
   }

   /**
    * Maps a statement to the permission bit that checkPrivilege tests: select 8, delete 4, insert
    * 1, update 2, and 16 for anything else. changeDatabase, showFields and the initial database
    * also use bit 16.
    */
   private static int requiredPrivilege(AbstractFieldNode node) {
      return node instanceof SelectQuery?8:(node instanceof DeleteStatement?4:(node instanceof InsertCommand?1:(node instanceof UpdateQuery?2:16)));
   }

   /**
    * Chooses the database a statement targets. It takes a SHOW statement's own database name;
    * otherwise the catalog of the statement's table, then its schema. When none is set, or the
    * node is null, it falls back to the session's current database, and it returns null if no
    * database has been selected either.
    */
   private String resolveDatabaseName(AbstractFieldNode node) {
      String name = null;
      if(node instanceof ShowStatement) {
         name = ((ShowStatement)node).getDatabaseName();
      } else if(node != null) {
         TableRef table = node.getFieldSpec();
         if(table != null) {
            String schema = table.getSchema();
            String catalog = table.getCatalog();
            if(!StringUtil.isNullOrEmpty(catalog)) {
               name = catalog;
            } else if(!StringUtil.isNullOrEmpty(schema)) {
               name = schema;
            }
         }
      }

      if(StringUtil.isNullOrEmpty(name) && this.sessionState.database != null) {
         name = this.sessionState.database.name;
      }

      return name;
   }

   /**
    * Runs one command and encodes every result it returns, starting at the reply's sequence id. A
    * result is one object or an array of them when a query held several statements. Each result
    * becomes one or more packets, with the more flag set on all but the last. If dispatch or
    * encoding throws, one error packet with the original sequence id is returned.
    */
   private byte[] executeCommand(byte sequenceId, CommandPacket command, Charset charset) {
      ExceptionMessage error = null;
      Object result = null;
      long elapsed = 0L;

      try {
         long start = System.currentTimeMillis();
         result = this.dispatchCommand(command, charset);
         elapsed = System.currentTimeMillis() - start;
         // Handlers return an ExceptionMessage instead of throwing for expected refusals; these go
         // straight to the error path below.
         if(result instanceof ExceptionMessage) {
            error = (ExceptionMessage)result;
         }
      } catch (Exception e) {
         error = ExceptionMessage.UNKNOWN_ERROR.withMessage(ErrorUtil.format(e));
      }

      if(error == null) {
         try {
            Object[] results;
            if(result instanceof Object[]) {
               results = (Object[])result;
            } else {
               results = new Object[]{result};
            }

            FlushingPacketBuffer buffer = new FlushingPacketBuffer(this);
            // A one-element array, so that writeResultSet can advance the shared sequence number
            // and this loop sees the new value.
            byte[] sequenceHolder = new byte[]{sequenceId};

            for(int i = 0; i < results.length; ++i) {
               // True for every result except the last, telling the client that another result
               // follows.
               boolean more = i + 1 < results.length;
               Object item = results[i];
               if(item instanceof OkPacket) {
                  OkPacket ok = (OkPacket)item;
                  buffer.writeBytes(PacketCodec.encodeOk(sequenceHolder[0], ok.getAffectedRows(), ok.getLastInsertId(), ok.getStatus(), ok.getWarnings(), more, charset));
                  if(this.logger != null) {
                     this.logger.log(2, this.getName(), MessageBundle2.format("The {0} successful: {1} results ({2} ms).", new Object[]{"OK Packet", Integer.valueOf(0), Long.valueOf(elapsed)}));
                  }
               } else if(item instanceof EofPacket) {
                  EofPacket eof = (EofPacket)item;
                  buffer.writeBytes(PacketCodec.encodeEof(sequenceHolder[0], eof.getWarnings(), eof.getStatus(), more));
                  if(this.logger != null) {
                     this.logger.log(2, this.getName(), MessageBundle2.format("The {0} successful: {1} results ({2} ms).", new Object[]{"EOF Packet", Integer.valueOf(0), Long.valueOf(elapsed)}));
                  }
               } else if(item instanceof RowData) {
                  RowData rows = (RowData)item;
                  // Row results use the session's current database in their column definitions,
                  // not the statement's own target.
                  String database = this.resolveDatabaseName((AbstractFieldNode)null);

                  try {
                     int count = this.writeResultSet(buffer, sequenceHolder, database, rows, more, charset);
                     if(this.logger != null) {
                        this.logger.log(2, this.getName(), MessageBundle2.format("The {0} successful: {1} results ({2} ms).", new Object[]{"Data Result Packet", Integer.valueOf(count), Long.valueOf(elapsed)}));
                     }
                  } finally {
                     // Each row source is closed once written, even if encoding failed, so its
                     // driver cursor is released.
                     rows.close();
                  }
               } else if(item instanceof ItemArray) {
                  ItemArray fields = (ItemArray)item;
                  buffer.writeBytes(PacketCodec.encodeColumns(sequenceHolder[0], fields, more, charset));
                  if(this.logger != null) {
                     this.logger.log(2, this.getName(), MessageBundle2.format("The {0} successful: {1} results ({2} ms).", new Object[]{"Field Result Packet", Integer.valueOf(0), Long.valueOf(elapsed)}));
                  }
               } else if(item instanceof ExceptionMessage) {
                  buffer.writeBytes(PacketCodec.encodeError(sequenceHolder[0], (ExceptionMessage)item, charset));
                  if(this.logger != null) {
                     this.logger.log(0, this.getName(), MessageBundle2.format("The {0} successful: {1} results ({2} ms).", new Object[]{"Error Packet", Integer.valueOf(0), Long.valueOf(elapsed)}));
                  }
               } else if(item instanceof ParamSet) {
                  buffer.writeBytes(PacketCodec.encodePrepareOk(sequenceHolder[0], (ParamSet)item, more, charset));
                  if(this.logger != null) {
                     this.logger.log(2, this.getName(), MessageBundle2.format("The {0} successful: {1} results ({2} ms).", new Object[]{"Prepared OK Packet", Integer.valueOf(0), Long.valueOf(elapsed)}));
                  }
               } else if(item instanceof ReservedTypeB) {
                  // no packet is written for this result
                  ;
               }

               // Advances after every result, including those that wrote no packet, so the next
               // result's first packet continues the numbering.
               ++sequenceHolder[0];
            }

            // Returns null when the buffer position is zero, for instance when the only result
            // writes no packet; processPacket then has no reply to queue.
            return buffer.getPosition() == 0?null:buffer.toByteArray();
         } catch (Exception e) {
            error = ExceptionMessage.QUERY_FAILED.withMessage(ErrorUtil.format(e));
         }
      }

      // On the error path a single row result still needs closing; result arrays are not walked
      // here.
      if(result instanceof RowData) {
         ((RowData)result).close();
      }

      // If no specific error was recorded, a generic unknown-error packet is sent.
      if(error == null) {
         error = ExceptionMessage.UNKNOWN_ERROR;
      }

      if(this.logger != null) {
         this.logger.log(0, this.getName(), error.getMessage());
      }

      return PacketCodec.encodeError(sequenceId, error, charset);
   }

   /**
    * Maps the command type to a handler. Types 0, 11, 14, 15, 16 and 20 get a plain OK and no
    * action. Any unlisted type, and any exception a handler throws, become a not-supported message
    * rather than propagating.
    */
   private Object dispatchCommand(CommandPacket command, Charset charset) {
      int type = command.getCommandType();

      try {
         switch(type) {
         case 0:
         case 11:
         case 15:
         case 16:
         case 20:
            return new OkPacket();
         case 1:
            return this.quit();
         case 2:
            return this.changeDatabase(command.getArgument());
         case 3:
            return this.handleQuery(command.getArgument(), (ExecutionContext)null);
         case 4:
            return this.showFields(command.getArgument());
         case 14:
            return new OkPacket();
         case 22:
            return this.prepareStatement(command.getArgument());
         // Execute, long data, close and reset address a prepared statement by the id carried in
         // the prepare reply.
         case 23:
            return this.executePrepared(command.getStatementId(), command.getData());
         case 24:
            return this.sendLongData(command.getStatementId(), command.getParamIndex(), command.getData());
         case 25:
            return this.closeStatement(command.getStatementId());
         case 26:
            return this.resetStatement(command.getStatementId());
         case 27:
            return this.eofResponse();
         }

         return ExceptionMessage.NOT_SUPPORTED.withMessage(MessageBundle2.format("The command '{0}' is not supported.", Integer.valueOf(type)));
      } catch (Exception e) {
         if(this.logger != null) {
            this.logger.log(0, this.getName(), ErrorUtil.format(e));
         }

         return ExceptionMessage.NOT_SUPPORTED.withMessage(ErrorUtil.format(e));
      }
   }

   /**
    * Parses the client's handshake response, stores its packet limit and character set in the
    * session variables, authenticates the user and selects the initial database. Returns null on
    * success, or an access-denied message when the credentials fail. Malformed or pre-4.1 packets
    * throw instead, and processPacket turns both outcomes into an error reply.
    */
   private ExceptionMessage handleHandshakeResponse(byte[] packet) throws ApiException2 {
      ByteArrayReader reader = new ByteArrayReader(packet);
      SessionVariables2 store = this.settings.localStore;

      try {
         // Skips the 3-byte length and 1-byte sequence header that extractPacket has already read.
         reader.readPacketLength();
         reader.readUnsignedByte();
         this.handshake.capabilities = reader.readInt();
         long packetLimit = reader.readInt();
         // A limit of zero or less from the client is replaced by maxPacketSize.
         if(packetLimit <= 0L) {
            packetLimit = maxPacketSize;
         }

         store.set(SessionVariables2.MAX_ALLOWED_PACKET, "" + packetLimit);
         CharsetInfo charsetInfo = CharsetInfo.fromId(reader.readUnsignedByte());
         // An unknown character set id is treated as a client too old for this protocol.
         if(charsetInfo == null) {
            throw new ApiException2("Connection", MessageBundle2.format("The protocol version must greater than 4.1."));
         }

         store.set(SessionVariables2.CHARACTER_SET_CLIENT, charsetInfo.getCharsetName());
         store.set(SessionVariables2.CHARACTER_SET_RESULTS, charsetInfo.getCharsetName());
         // Skips the 23 reserved filler bytes of the response.
         reader.readFixed(23);
         // A packet that ends here with capability bit 2048 set is the short TLS request sent
         // before the encrypted handshake. Throwing makes processPacket return no reply and lets
         // processInput start TLS.
         if(!reader.hasRemaining() && (this.handshake.capabilities & 2048) > 0) {
            throw new ApiException2("Connection", MessageBundle2.format("Invalid handshake authentication packet."));
         }

         this.handshake.user = PacketCodec.readString(reader, charsetInfo.getCharset(), charsetInfo.getEncodingLimit());
         // The scramble is length-prefixed, so it may be empty, which verifyPassword treats as a
         // login without a password.
         byte[] scramble = reader.readFixed((int)PacketCodec.readLengthEncoded(reader));
         String databaseName = null;
         if(reader.hasRemaining()) {
            databaseName = PacketCodec.readString(reader, charsetInfo.getCharset(), charsetInfo.getEncodingLimit());
         }

         // A value that PacketCodec.isDatabaseName accepts is kept in handshake.database and
         // cleared here, so it is not used as the initial database further down.
         if(PacketCodec.isDatabaseName(databaseName)) {
            this.handshake.database = databaseName;
            databaseName = null;
         }

         String pluginData = null;
         if(scramble != null && this.handshake.database != null && StringUtil.equalsIgnoreCase(PacketCodec.PLUGIN_NAME, this.handshake.database)) {
            pluginData = PacketCodec.readString(reader, charsetInfo.getCharset(), charsetInfo.getEncodingLimit());
         }

         try {
            // Authentication failure is returned as an access-denied message rather than thrown,
            // so the client receives that specific reason.
            this.authenticate(this.handshake.user, pluginData, scramble, this.authSeed);
         } catch (ApiException2 e) {
            return ExceptionMessage.ACCESS_DENIED.withMessage(ErrorUtil.format(e));
         }

         // The initial database comes from the field read above or from the remaining bytes. It
         // needs privilege bit 16 on that database, and a refusal aborts the handshake.
         if(databaseName != null || reader.hasRemaining()) {
            String initialDatabase;
            if(databaseName != null) {
               initialDatabase = databaseName;
            } else {
               initialDatabase = PacketCodec.readString(reader, charsetInfo.getCharset(), charsetInfo.getEncodingLimit());
            }

            if(initialDatabase != null && initialDatabase.length() > 0) {
               ExceptionMessage denied = this.checkPrivilege(16, initialDatabase, (String)null);
               if(denied != null) {
                  throw new ApiException2("Connection", denied.getMessage());
               }

               this.sessionState.database = this.findDatabase(initialDatabase);
            }
         }

         // Capability bit 512 must be set. Without it the client is refused even after a correct
         // password, and authenticated stays false.
         if((this.handshake.capabilities & 512) == 0) {
            throw new ApiException2("Connection", MessageBundle2.format("The protocol version must greater than 4.1."));
         } else {
            return null;
         }
      } catch (IOException e) {
         throw new ApiException2("Connection", MessageBundle2.format("Invalid handshake authentication packet."));
      }
   }

   /**
    * Charset for decoding incoming parameter text, taken from CHARACTER_SET_CLIENT; an unknown
    * name falls back to CharsetInfo.DEFAULT_CHARSET.
    */
   private Charset getCharset() {
      CharsetInfo info = CharsetInfo.fromName(this.settings.localStore.get(SessionVariables2.CHARACTER_SET_CLIENT));
      return info == null?CharsetInfo.DEFAULT_CHARSET:info.getCharset();
   }

   /**
    * Returns the CharsetInfo id of the client character set, or 8 when the name is unknown.
    * executePrepared passes it to CharsetInfo.decodeBytes.
    */
   private int getCharsetMaxLength() {
      CharsetInfo info = CharsetInfo.fromName(this.settings.localStore.get(SessionVariables2.CHARACTER_SET_CLIENT));
      return info == null?8:info.getId();
   }

   /**
    * Reply charset: CHARACTER_SET_RESULTS, or CHARACTER_SET_CONNECTION when that is empty, or the
    * default when the name is unknown.
    */
   private Charset getResultCharset() {
      String name = this.settings.localStore.get(SessionVariables2.CHARACTER_SET_RESULTS);
      if(StringUtil.isNullOrEmpty(name)) {
         name = this.settings.localStore.get(SessionVariables2.CHARACTER_SET_CONNECTION);
      }

      CharsetInfo info = CharsetInfo.fromName(name);
      return info != null?info.getCharset():CharsetInfo.DEFAULT_CHARSET;
   }

   /**
    * Same lookup as getResultCharset, but it returns the id, or 8; prepared statements and column
    * definitions use it as their charset id.
    */
   private int getResultMaxLength() {
      String name = this.settings.localStore.get(SessionVariables2.CHARACTER_SET_RESULTS);
      if(StringUtil.isNullOrEmpty(name)) {
         name = this.settings.localStore.get(SessionVariables2.CHARACTER_SET_CONNECTION);
      }

      CharsetInfo info = CharsetInfo.fromName(name);
      return info != null?info.getId():8;
   }

   /**
    * Same lookup again, returning the CharsetInfo max length, or 8 when unknown; listFields passes
    * it to SchemaDefinitions.fromRow.
    */
   private int getCollationLength() {
      String name = this.settings.localStore.get(SessionVariables2.CHARACTER_SET_RESULTS);
      if(StringUtil.isNullOrEmpty(name)) {
         name = this.settings.localStore.get(SessionVariables2.CHARACTER_SET_CONNECTION);
      }

      CharsetInfo info = CharsetInfo.fromName(name);
      return info != null?info.getMaxLength():8;
   }

   /**
    * Turns one framed packet into reply bytes, or null when nothing should be sent. A null packet
    * means the connection is new and produces the greeting. Before authentication a packet is the
    * handshake response; afterwards it is a command. The finally block always advances sequence
    * once more.
    */
   private byte[] processPacket(byte[] packet) {
      if(packet != null) {
         // Example: a command arriving with sequence 0 leaves sequence at 0 after extractPacket.
         // This line makes it 1, so the reply goes out as 1, and the finally block moves it to 2
         // until the next header resets it. The greeting goes out as 0, because a null packet
         // skips this increment.
         ++this.sequence;
      }

      try {
         Charset charset = this.getResultCharset();
         ExceptionMessage error;
         if(!this.authenticated) {
            if(packet == null) {
               try {
                  // The two random parts are joined into authSeed, which verifyPassword later
                  // mixes with the stored hash; both parts also go into the greeting.
                  byte[] seedPart = PacketCodec.generateSeed();
                  byte[] authPart = PacketCodec.generateAuthSeed();
                  ByteArrayOutputStream stream = new ByteArrayOutputStream();
                  stream.write(seedPart);
                  stream.write(authPart);
                  this.authSeed = stream.toByteArray();
                  return PacketCodec.encodeHandshake(this.sequence, this.connectionId, seedPart, authPart, this.settings.verbose, this.settings.enabled);
               } catch (Exception e) {
                  error = ExceptionMessage.HANDSHAKE_FAILED.withMessage(ErrorUtil.format(e));
               }
            } else {
               try {
                  error = this.handleHandshakeResponse(packet);
               } catch (ApiException2 e) {
                  error = ExceptionMessage.HANDSHAKE_FAILED.withMessage(ErrorUtil.format(e));
               }

               // Recorded even when the handshake failed, because the short TLS request is made to
               // fail parsing.
               this.sslRequested = (this.handshake.capabilities & 2048) == 2048;
               if(error == null) {
                  this.authenticated = true;
                  // The OK after a passed handshake uses the incremented sequence, so it follows
                  // the client's response number.
                  return PacketCodec.encodeOk(this.sequence, 0, 0, 0, "", false, charset);
               }

               if(!this.authenticated && this.sslRequested && this.sslState == 0) {
                  // No reply to the TLS request: processInput sees sslRequested and starts TLS,
                  // and the full handshake response then arrives over the new layer.
                  return null;
               }
            }
         } else {
            try {
               CommandPacket command = CommandPacket.parse(packet, charset);
               if(command != null) {
                  int type = command.getCommandType();
                  if(type == 3) {
                     if(this.logger != null) {
                        this.logger.log(2, this.getName(), CommandPacket.commandName(type) + ":" + command.getArgument());
                     }
                  } else if(type == 22) {
                     if(this.logger != null) {
                        this.logger.log(2, this.getName(), CommandPacket.commandName(type) + ":" + command.getArgument());
                     }
                  } else {
                     // A quit command disconnects at once and sends no reply.
                     if(type == 1) {
                        if(this.logger != null) {
                           this.logger.log(2, this.getName(), CommandPacket.commandName(type));
                        }

                        this.disconnect();
                        return null;
                     }

                     if(this.logger != null) {
                        this.logger.log(2, this.getName(), CommandPacket.commandName(type));
                     }
                  }
               }

               // A null command still reaches executeCommand, where reading its type fails and the
               // failure becomes an unknown-error reply.
               return this.executeCommand(this.sequence, command, charset);
            } catch (QueryException e) {
               if(this.logger != null) {
                  this.logger.log(0, this.getName(), MessageBundle2.format("The query failed: '{0}'.", new Object[]{ErrorUtil.format(e)}));
               }

               // Only a QueryException from parsing or dispatch reaches here; most handler errors
               // are already turned into replies inside executeCommand.
               error = ExceptionMessage.UNKNOWN_ERROR.withMessage(ErrorUtil.format(e));
            }
         }

         byte[] response;
         if(error == null) {
            response = PacketCodec.encodeError(this.sequence, ExceptionMessage.UNKNOWN_ERROR, charset);
            if(this.logger != null) {
               this.logger.log(0, this.getName(), MessageBundle2.format("Unknown command."));
            }

            return response;
         }

         response = PacketCodec.encodeError(this.sequence, error, charset);
         if(this.logger != null) {
            this.logger.log(0, this.getName(), error.getMessage());
         }

         return response;
      } finally {
         // Runs on every return path, including the greeting and the no-reply cases.
         ++this.sequence;
      }
   }

   /**
    * Adds received bytes to the input buffer, creating it on first use, and stamps lastActivity.
    * With reset true the old contents are discarded first; extractPacket uses this to keep only
    * the bytes after the packet it cut.
    */
   private void appendInput(byte[] data, boolean reset) {
      this.lastActivity = DateValue.now();
      if(this.inputBuffer == null) {
         this.inputBuffer = new ByteArrayOutputStream();
      }

      if(reset) {
         this.inputBuffer.reset();
      }

      try {
         this.inputBuffer.write(data);
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Sends the queued reply, or the next one extractPacket can build. pendingOutput is cleared
    * even when the session is closed, so a stale reply is never written later.
    */
   private void flushPending() {
      try {
         if(this.pendingOutput == null) {
            this.pendingOutput = this.extractPacket();
         }

         if(!this.closed && this.pendingOutput != null) {
            this.writeToSocket(this.pendingOutput);
         }

         this.pendingOutput = null;
      } catch (Exception e) {
         if(this.logger != null) {
            this.logger.log(0, this.getName(), ErrorUtil.format(e));
         }
      }

   }

   /**
    * Under syncLock, cuts at most one complete packet from the front of inputBuffer and hands it
    * to processPacket. Returns null when fewer bytes than the header announces have arrived,
    * leaving the buffer for the next onData.
    */
   private byte[] extractPacket() {
      synchronized(this.syncLock) {
         if(this.inputBuffer == null) {
            this.inputBuffer = new ByteArrayOutputStream();
            return this.processPacket((byte[])null);
         } else {
            if(this.inputBuffer.size() > 0) {
               byte[] buffered = this.inputBuffer.toByteArray();
               int[] header = new int[]{0, 0};

               try {
                  PacketCodec.readHeader(buffered, header, this.maxAllowedPacket);
               } catch (ApiException2 e) {
                  if(this.logger != null) {
                     this.logger.log(0, this.getName(), ErrorUtil.format(e));
                  }

                  // A header that PacketCodec.readHeader rejects is answered with an error
                  // carrying the next sequence number; its bytes stay in the buffer.
                  return PacketCodec.encodeError((byte)(this.sequence + 1), ExceptionMessage.UNKNOWN_ERROR.withMessage(ErrorUtil.format(e)), this.getResultCharset());
               }

               // payload length plus the 3-byte length and 1-byte sequence header
               int packetLength = header[0] + 3 + 1;
               // Takes the client's sequence number, so replies continue its numbering.
               this.sequence = (byte)header[1];
               // Example: 12 bytes buffered with a header announcing 5 payload bytes give a
               // packetLength of 9. The first 9 bytes form the packet and the remaining 3 become
               // the new buffer contents.
               if(packetLength <= buffered.length) {
                  byte[] packet = new byte[packetLength];
                  byte[] rest = new byte[buffered.length - packetLength];
                  System.arraycopy(buffered, 0, packet, 0, packetLength);
                  System.arraycopy(buffered, packetLength, rest, 0, buffered.length - packetLength);
                  this.appendInput(rest, true);
                  return this.processPacket(packet);
               }
            }

            return null;
         }
      }
   }

   /**
    * One step of the input loop: build a reply if none is queued, start TLS if the handshake just
    * asked for it, then write the reply.
    */
   private void processInput() {
      if(this.pendingOutput == null) {
         try {
            this.pendingOutput = this.extractPacket();
         } catch (Exception e) {
            if(this.logger != null) {
               this.logger.log(0, this.getName(), ErrorUtil.format(e));
            }
         }
      }

      // sslState leaves 0 only here, so startTls is called at most once per connection.
      if(this.settings.enabled && this.sslRequested && this.sslState == 0) {
         this.sslState = 1;

         try {
            this.startTls();
         } catch (Exception e) {
            if(this.logger != null) {
               this.logger.log(0, this.getName(), ErrorUtil.format(e));
            }
         }
      }

      if(!this.closed && this.pendingOutput != null) {
         try {
            // Without a socket, the reply is only logged and then dropped.
            if(this.hasSocket) {
               this.writeToSocket(this.pendingOutput);
            } else {
               if(this.logger != null) {
                  this.logger.log(3, this.getName(), "", this.pendingOutput);
               }

               if(this.logger != null) {
                  this.logger.log(3, this.getName(), "", this.pendingOutput);
               }
            }

            // Cleared only after a successful write. If writing throws, the reply stays queued and
            // the loop in onData stops.
            this.pendingOutput = null;
         } catch (Exception e) {
            if(this.logger != null) {
               this.logger.log(0, this.getName(), ErrorUtil.format(e));
            }
         }

      }
   }

   private boolean hasBufferedInput() {
      return this.inputBuffer != null && this.inputBuffer.size() > 0;
   }

   /**
    * Writes one result set as a column-count packet, one definition packet per column, an EOF, one
    * packet per row and a closing EOF, each with the next sequence number. Example starting at 1
    * with 2 columns and 3 rows: count 1, definitions 2 and 3, EOF 4, rows 5 to 7, closing EOF 8;
    * the caller's loop then moves to 9. Returns the number of rows written.
    */
   private int writeResultSet(PacketWriter writer, byte[] sequenceHolder, String database, RowData rows, boolean more, Charset charset) throws ApiException2 {
      int count = 0;
      if(rows == null) {
         throw new ApiException2("Protocol", MessageBundle2.format("The data packet cannot be null."));
      } else {
         try {
            writer.writeBytes(PacketCodec.encodeFieldCount(sequenceHolder[0]++, rows.getColumnCount(), null));

            for(int i = 0; i < rows.getColumnCount(); ++i) {
               DeleteHandler column = rows.getColumn(i);
               writer.writeBytes(PacketCodec.encodeFieldDef(sequenceHolder[0]++, column, database, false, charset));
            }

            writer.writeBytes(PacketCodec.encodeEof(sequenceHolder[0]++, 0, 0, more));
            // Streamed rows are read one at a time from the cursor and stop early if the session
            // closes. Buffered rows are written by index, and their count is the row count.
            if(rows.isStream()) {
               while(rows.hasNext()) {
                  if(this.closed) {
                     return count;
                  }

                  writer.writeBytes(PacketCodec.encodeRow(sequenceHolder[0]++, rows, -1, charset));
                  ++count;
               }
            } else {
               for(int i = 0; i < rows.getRowCount(); ++i) {
                  writer.writeBytes(PacketCodec.encodeRow(sequenceHolder[0]++, rows, i, charset));
               }

               count = rows.getRowCount();
            }

            // The closing EOF does not advance sequenceHolder itself; executeCommand advances it
            // after the result.
            writer.writeBytes(PacketCodec.encodeEof(sequenceHolder[0], 0, 0, more));
            return count;
         } catch (Exception e) {
            // Any failure while writing is reported with this same message, whatever its cause.
            throw new ApiException2("Protocol", MessageBundle2.format("Error creating EOF packet."));
         }
      }
   }

   /**
    * Looks the name up among the databases visible to the user, so an unknown name, or one without
    * any permission, fails here before the server is asked for a driver.
    */
   private DatabaseDriver openDriver(String database) throws ApiException2 {
      PermissionTable table = this.findDatabase(database);
      return this.db.createConnection(table);
   }

   /**
    * Builds, once per session, a driver that answers INFORMATION_SCHEMA queries. It registers a
    * driver for every database the user could see at that moment; the cached instance is reused
    * afterwards, so databases granted later are not added.
    */
   private DatabaseDriver acquireSystemDataSource() throws ApiException2 {
      if(this.systemDataSource == null) {
         this.systemDataSource = new MysqlInformationSchemaDriver();

         try {
            this.systemDataSource.disconnect();
         } catch (Exception e) {
            throw new ApiException2("acquireSystemDataSource", StringUtil.toMessage(e));
         }

         for(PermissionTable table : this.getDatabases()) {
            DatabaseDriver driver = this.openDriver(table.name);
            // A database whose driver comes back null is left out of the system data source.
            if(driver != null) {
               this.systemDataSource.register(table, driver);
            }
         }
      }

      return this.systemDataSource;
   }

   /**
    * Matches the name without regard to case among the user's visible databases; no match throws
    * an unknown-database error.
    */
   private PermissionTable findDatabase(String name) throws ApiException2 {
      for(PermissionTable table : this.getDatabases()) {
         if(StringUtil.equalsIgnoreCase(table.name, name)) {
            return table;
         }
      }

      throw new ApiException2("Connection", MessageBundle2.format("Unknown database '{0}'.", new Object[]{name}));
   }

   /**
    * closeSession is inherited from BaseSession; the OK result is still produced afterwards.
    */
   private Object quit() throws ApiException2 {
      this.closeSession();
      return new OkPacket();
   }

   /**
    * Needs bit 16 on the target database. On success it replaces the session's current database,
    * which resolveDatabaseName uses as its fallback.
    */
   private Object changeDatabase(String name) throws ApiException2 {
      ExceptionMessage denied = this.checkPrivilege(16, name, (String)null);
      if(denied != null) {
         return denied;
      } else {
         this.sessionState.database = this.findDatabase(name);
         return new OkPacket(0, 0, 0, MessageBundle2.format("Database Changed."));
      }
   }

   /**
    * Parses the text into statements and runs them in order, collecting one result per statement.
    * Inserts, updates and deletes are first checked against the bit from requiredPrivilege. A
    * refused or failing statement ends the batch: the results so far plus its error are returned,
    * and later statements do not run. One statement returns its result directly; several return an
    * array.
    */
   private Object handleQuery(String sql, ExecutionContext context) throws ApiException2 {
      ParsedStatement[] statements;
      try {
         statements = ParsedStatement.parseAllWith(sql, StatementParserFactory.getInstance());
      } catch (Exception e) {
         throw new ApiException2("Connection", ErrorUtil.format(e));
      }

      Object[] results = new Object[statements.length];

      for(int i = 0; i < statements.length; ++i) {
         ParsedStatement statement = statements[i];
         AbstractFieldNode node = statement.getBuffer();

         try {
            if(node instanceof InsertCommand || node instanceof UpdateQuery || node instanceof DeleteStatement) {
               ExceptionMessage denied = this.checkPrivilege(requiredPrivilege(node), this.resolveDatabaseName(node), node.getDisplayName());
               if(denied != null) {
                  results[i] = denied;
                  // Example: three statements where the second is refused give a two-element
                  // array: the first statement's result and the denial.
                  return partialResults(results, i + 1);
               }
            }

            if(node instanceof SelectQuery) {
               results[i] = this.executeQuery(statement, context);
               continue;
            }

            int affected;
            if(node instanceof InsertCommand) {
               affected = this.executeUpdate(statement, context);
               results[i] = new OkPacket(affected, 0, 0, "");
               continue;
            }

            if(node instanceof UpdateQuery) {
               affected = this.executeUpdate(statement, context);
               results[i] = new OkPacket(affected, 0, 0, "");
               continue;
            }

            if(node instanceof DeleteStatement) {
               affected = this.executeUpdate(statement, context);
               results[i] = new OkPacket(affected, 0, 0, "");
               continue;
            }

            if(node instanceof AccountStatement) {
               results[i] = this.handleNoop((AccountStatement)node);
               continue;
            }

            if(node instanceof ProcedureCall) {
               results[i] = this.executeStatementResult(statement);
               continue;
            }

            if(node instanceof SqlStatement) {
               results[i] = this.selectList((SqlStatement)node);
               continue;
            }

            if(node instanceof ShowStatement) {
               results[i] = this.showStatement(statement);
               continue;
            }

            if(node instanceof SetCommand) {
               results[i] = this.handleSet((SetCommand)node);
               continue;
            }

            if(node instanceof LimitClause) {
               LimitClause variable = (LimitClause)node;
               results[i] = this.showVariable(variable.getSchemaName(), variable.getTableName());
               continue;
            }

            if(node instanceof HelpCommand) {
               results[i] = this.handleSelectDual((HelpCommand)node);
               continue;
            }

            if(node instanceof NamedEntry) {
               results[i] = this.changeDatabase(((NamedEntry)node).getName());
               continue;
            }

            // Statement kinds not matched above are acknowledged with an empty OK.
            results[i] = new OkPacket();
         } catch (ApiException2 e) {
            if(this.logger != null) {
               StringBuilder builder = new StringBuilder();
               builder.append(MessageBundle2.format("Failure executing the SQL statement '{0}'.", new Object[]{statement.getSql()})).append("\r\n");
               builder.append(ErrorUtil.format(e));
               this.logger.log(2, this.getName(), builder.toString());
            }

            // Every failure inside a statement is reported as not supported, carrying the
            // exception text.
            results[i] = ExceptionMessage.NOT_SUPPORTED.withMessage(ErrorUtil.format(e));
            return partialResults(results, i + 1);
         }
      }

      return results.length == 1?results[0]:results;
   }

   /**
    * Copies the first count results. A count of 1 unwraps to the single object, giving the same
    * shape as a one-statement batch.
    */
   private static Object partialResults(Object[] results, int count) {
      Object[] partial = new Object[count];
      System.arraycopy(results, 0, partial, 0, count);
      return count == 1?partial[0]:partial;
   }

   /**
    * Field listing works on the current database only and needs bit 16 there.
    */
   private Object showFields(String table) throws ApiException2 {
      ExceptionMessage denied = this.checkPrivilege(16, this.resolveDatabaseName((AbstractFieldNode)null), (String)null);
      return denied != null?denied:this.listFields(table);
   }

   /**
    * Parses one statement, checks the privilege its kind needs, and caches it. The reply carries
    * the new id and the definitions built by PreparedCache.prepare. A parse failure returns a
    * syntax error instead of throwing.
    */
   private Object prepareStatement(String sql) throws ApiException2 {
      ParsedStatement statement;
      try {
         statement = ParsedStatement.parse(sql);
      } catch (Exception e) {
         return ExceptionMessage.SYNTAX_ERROR.withMessage(MessageBundle2.format("There is an error in the SQL syntax; check the manual that corresponds to your '{0}' for the right syntax for SQL '{1}'", new Object[]{ServerProduct.NAME, sql}));
      }

      AbstractFieldNode node = statement.getBuffer();
      ExceptionMessage denied = this.checkPrivilege(requiredPrivilege(node), this.resolveDatabaseName(statement.getBuffer()), node.getDisplayName());
      if(denied != null) {
         return denied;
      } else {
         int charsetId = this.getResultMaxLength();
         PreparedEntry entry = this.session.prepare(statement, charsetId);
         return new ParamSet((int)entry.id, entry.paramDefs, entry.columnDefs);
      }
   }

   /**
    * Unknown ids are ignored. The result type writes no packet, so the client receives no reply.
    */
   private Object closeStatement(long statementId) throws ApiException2 {
      this.session.remove(statementId);
      return new ReservedTypeB();
   }

   /**
    * Decodes an execute request for a cached statement and runs it with the values bound to
    * parameters named 1, 2, ... in order. The entry's bound values are cleared afterwards, so long
    * data sent before an execute applies to that execute only.
    */
   private Object executePrepared(long statementId, byte[] data) throws ApiException2 {
      PreparedEntry entry = this.session.find(statementId);
      if(entry == null) {
         throw new ApiException2("Connection", MessageBundle2.format("No prepared SQL statement."));
      } else {
         ByteArrayReader reader = new ByteArrayReader(data);
         int count = entry.columnDefs.length;
         Charset charset = this.getCharset();
         int charsetId = this.getCharsetMaxLength();
         int[] types = new int[count];
         Object[] values = new Object[count];

         try {
            // Skips the single byte and the int that come before the null bitmap.
            reader.readUnsignedByte();
            reader.readInt();
            if(count > 0) {
               // One null bit per parameter, rounded up to whole bytes: 10 parameters need (10 +
               // 7) / 8 = 2 bytes.
               byte[] nullBitmap = reader.readFixed((count + 7) / 8);
               // When this byte is 1 the client sends new parameter types, and they are remembered
               // on the entry; otherwise the types from an earlier execute are reused.
               if(reader.readUnsignedByte() == 1) {
                  for(int i = 0; i < count; ++i) {
                     // Masking with 32767 clears the top bit of the two-byte value, keeping the
                     // type code.
                     types[i] = reader.readUnsignedShort() & 32767;
                  }

                  entry.paramTypes = types;
               } else if(entry.paramTypes != null) {
                  types = entry.paramTypes;
               }

               for(int i = 0; i < count; ++i) {
                  // Example: parameter 10 is bit 10 % 8 = 2 of byte 10 / 8 = 1, so its mask is 4.
                  boolean isNull = (nullBitmap[i / 8] & 1 << i % 8) > 0;
                  // Parameters that received long data are not read from this packet; their value
                  // comes from boundValues below.
                  if(entry.boundValues[i] == null) {
                     values[i] = isNull?null:MysqlTypes.readValue(types[i], reader, charset);
                  }
               }
            }

            for(int i = 0; i < count; ++i) {
               byte[] longData = (byte[])entry.boundValues[i];
               if(longData != null) {
                  int type = types[i];
                  // Long data is joined to the value only for types 15, 253 and 254. Any other
                  // parameter that got long data stays null.
                  if(type == 15 || type == 253 || type == 254) {
                     Object value = values[i];
                     StringBuilder builder = new StringBuilder();
                     if(value != null) {
                        builder.append((String)value);
                     }

                     builder.append(CharsetInfo.decodeBytes(longData, charsetId));
                     values[i] = builder.toString();
                  }
               }
            }
         } catch (IOException e) {
            throw new ApiException2("Connection", ErrorUtil.format(e));
         }

         // Cleared before running, so a failing execute also discards the collected long data.
         entry.boundValues = new Object[count];
         ExecutionContext context = new ExecutionContext();

         for(int i = 0; i < count; ++i) {
            context.add(new ParameterDeclaration("" + (i + 1), values[i]));
         }

         // A statement without a select part runs as an update and returns OK with the affected
         // row count; otherwise rows are returned, with setPinned(true) called on them.
         if(entry.statement.getSelect() == null) {
            return new OkPacket(this.executeUpdate(entry.statement, context), 0, 0, "");
         } else {
            RowData rows = this.executeQuery(entry.statement, context);
            if(rows != null) {
               rows.setPinned(true);
            }

            return rows;
         }
      }
   }

   /**
    * Appends a chunk to the bytes stored for one parameter, so several calls build the value in
    * order. Indexes outside the parameter range and null data are ignored without error. The
    * result writes no packet, so the client gets no reply.
    */
   private Object sendLongData(long statementId, int paramIndex, byte[] data) throws ApiException2 {
      PreparedEntry entry = this.session.find(statementId);
      if(entry == null) {
         throw new ApiException2("Connection", MessageBundle2.format("No prepared SQL statement."));
      } else {
         if(paramIndex > -1 && paramIndex < entry.columnDefs.length && data != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            try {
               byte[] existing = (byte[])entry.boundValues[paramIndex];

               try {
                  if(existing != null) {
                     stream.write(existing);
                  }

                  stream.write(data);
               } catch (IOException e) {
                  throw new ApiException2("Connection", ErrorUtil.format(e));
               }

               entry.boundValues[paramIndex] = stream.toByteArray();
            } finally {
               try {
                  stream.close();
               } catch (IOException e) {
                  ;
               }
            }
         }

         return new ReservedTypeB();
      }
   }

   /**
    * Drops any long data collected for the statement; the cached statement and its remembered
    * parameter types stay.
    */
   private Object resetStatement(long statementId) throws ApiException2 {
      PreparedEntry entry = this.session.find(statementId);
      if(entry == null) {
         throw new ApiException2("Connection", MessageBundle2.format("No prepared SQL statement."));
      } else {
         entry.boundValues = new Object[entry.columnDefs.length];
         return new OkPacket();
      }
   }

   private Object eofResponse() throws ApiException2 {
      return new EofPacket(0, 0);
   }

   /**
    * Account statements are acknowledged without any action.
    */
   private Object handleNoop(AccountStatement statement) {
      return new OkPacket();
   }

   /**
    * Answers with the column list of the named table in the statement's database, in the short
    * column layout.
    */
   private Object selectList(SqlStatement statement) throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.columnDefinitions(false);
      String database = this.resolveDatabaseName(statement);
      Vector rows = this.showColumnsFor(database, statement.getDisplayName());
      return new RowData(database, columns, rows);
   }

   /**
    * Dispatches on the kind number that ShowStatement reports. Kind 31 is served only for SESSION
    * scope; any other scope, and any unlisted kind, is rejected as unsupported.
    */
   private RowData showStatement(ParsedStatement statement) throws ApiException2 {
      ShowStatement show = (ShowStatement)statement.getBuffer();
      String database = this.resolveDatabaseName(show);
      switch(show.getKind()) {
      case 2:
         return this.showCharsets(show.getFilter());
      case 3:
         return this.showCollations(show.getFilter());
      case 4:
         return this.showColumns(database, show.getType(), show.getDisplayName());
      case 8:
         return this.showCreateTable(show.getDisplayName());
      case 10:
         return this.getDatabasesInfo();
      case 15:
         return this.showProcessList(show.getFilter());
      case 17:
         return this.showIndexes(database, show.getDisplayName());
      case 25:
         return this.showStatus(database, show.getFilter());
      case 31:
         if(StringUtil.equalsIgnoreCase("SESSION", show.getType())) {
            return this.showSessionVariables(show.getFilter());
         }
         break;
      case 32:
         return this.showTablesAndViews(database, show.getType(), show.getFilter());
      case 33:
         return this.showTablesFull(database, show.getType(), show.getFilter());
      case 34:
         return this.showTriggers(show.getDisplayName(), show.getFilter());
      case 35:
         return this.showVariables(show.getType(), show.getFilter());
      case 36:
         return this.showWarnings();
      }

      throw new ApiException2("Connection", MessageBundle2.format("The SQL statement '{0}' is not supported.", new Object[]{statement.getSql()}));
   }

   /**
    * Builds one row for each known character set whose name passes the filter.
    */
   private RowData showCharsets(BaseExpression filter) throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.CHARACTER_SETS_COLUMNS;
      String[] names = new String[CharsetInfo.ALL.length];

      for(int i = 0; i < CharsetInfo.ALL.length; ++i) {
         names[i] = CharsetInfo.ALL[i].getCharsetName();
      }

      Vector matches = new Vector();
      ExpressionFilter.collectNames(names, filter, matches);
      Vector rows = new Vector();

      for(int i = 0; i < matches.size(); ++i) {
         // Each matched name is looked up again, so the row comes from the CharsetInfo entry
         // itself.
         CharsetInfo info = CharsetInfo.fromName((String)matches.get(i));
         if(info != null) {
            RecordRow row = new RecordRow();

            try {
               row.setField("CHARSET", info.getCharsetName());
               row.setField("DESCRIPTION", info.getDescription());
               row.setField("DEFAULT_COLLATION", "" + info.getCollation());
               row.setField("MAXLEN", "" + info.getMaxLength());
               rows.add(row);
            } catch (ApiException2 e) {
               throw new ApiException2("Connection", ErrorUtil.format(e));
            }
         }
      }

      return new RowData("INFORMATION_SCHEMA", columns, rows);
   }

   /**
    * Same approach as showCharsets, but matched by collation name and looked up with
    * CharsetInfo.fromCollation.
    */
   private RowData showCollations(BaseExpression filter) throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.COLLATIONS_COLUMNS;
      String[] names = new String[CharsetInfo.ALL.length];

      for(int i = 0; i < CharsetInfo.ALL.length; ++i) {
         names[i] = CharsetInfo.ALL[i].getCollation();
      }

      Vector matches = new Vector();
      ExpressionFilter.collectNames(names, filter, matches);
      Vector rows = new Vector();

      for(int i = 0; i < matches.size(); ++i) {
         CharsetInfo info = CharsetInfo.fromCollation((String)matches.get(i));
         if(info != null) {
            RecordRow row = new RecordRow();

            try {
               row.setField("COLLATION", info.getCollation());
               row.setField("CHARSET", info.getCharsetName());
               row.setField("ID", "" + info.getId());
               row.setField("DEFAULT", info.isDefault()?"Yes":"No");
               row.setField("COMPILED", info.isCompiled()?"Yes":"No");
               row.setField("SORTLEN", "" + info.getSortLength());
               rows.add(row);
            } catch (ApiException2 e) {
               throw new ApiException2("Connection", ErrorUtil.format(e));
            }
         }
      }

      return new RowData("INFORMATION_SCHEMA", columns, rows);
   }

   /**
    * The FULL modifier selects the wider column layout. The driver's column list becomes one row
    * per column; DEFAULT is always null, and every column reports the same fixed privilege list.
    */
   private RowData showColumns(String database, String modifier, String table) throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.columnDefinitions(modifier == null?false:modifier.equalsIgnoreCase("FULL"));
      DatabaseDriver driver = this.openDriver(database);

      Column[] tableColumns;
      try {
         synchronized(driver) {
            tableColumns = driver.listTables(database, (String)null, table);
         }
      } catch (Exception e) {
         throw new ApiException2("Connection", ErrorUtil.format(e));
      }

      Vector rows = new Vector();

      for(Column column : tableColumns) {
         RecordRow row = new RecordRow();
         row.setField("FIELD", column.getName());
         row.setField("TYPE", MysqlTypes.typeName(column.getType(), new int[2]));
         row.setField("NULL", column.isNullable()?"YES":"NO");
         row.setField("KEY", column.isKey()?"PRI":"");
         row.setField("DEFAULT", null);
         String extra = "";
         if(column.isAutoIncrement()) {
            extra = extra + "auto_increment";
         }

         row.setField("EXTRA", extra);
         row.setField("PRIVILEGES", "select,insert,update,references");
         row.setField("COMMENT", "");
         rows.add(row);
      }

      return new RowData(database, columns, rows);
   }

   /**
    * Builds a CREATE TABLE text from the driver's column list for the current database.
    */
   private RowData showCreateTable(String table) throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.TABLE_OUTPUT_COLUMNS;
      String database = this.resolveDatabaseName((AbstractFieldNode)null);
      DatabaseDriver driver = this.openDriver(database);

      Column[] tableColumns;
      try {
         synchronized(driver) {
            tableColumns = driver.listTables(database, (String)null, table);
         }
      } catch (Exception e) {
         throw new ApiException2("Connection", ErrorUtil.format(e));
      }

      StringBuilder builder = new StringBuilder();
      builder.append("CREATE TABLE `").append(table).append("` (");
      // headerLength marks where the first column starts, so a comma is added before every column
      // except the first.
      int headerLength = builder.length();
      StringBuilder keys = new StringBuilder();
      String newLine = "\n";
      String indent = "  ";

      for(Column column : tableColumns) {
         String name = column.getName();
         int type = column.getType();
         int size = column.getSize();
         boolean isKey = column.isKey();
         // Key columns are capped at size 255 in the generated text.
         if(isKey && size > 255) {
            size = 255;
         }

         String typeName = MysqlTypes.typeName(type, size, Boolean.valueOf(true));
         String nullability = column.isNullable()?"":"NOT NULL";
         String extra = "";
         if(builder.length() > headerLength) {
            builder.append(",");
         }

         builder.append(newLine).append(indent).append("`").append(name).append("`");
         builder.append(" ").append(typeName);
         if(nullability != "") {
            builder.append(" ").append(nullability);
         }

         if(extra != "") {
            builder.append(" ").append(extra);
         }

         if(isKey) {
            if(keys.length() > 0) {
               keys.append(", ");
            }

            keys.append("`").append(name).append("`");
         }
      }

      // Example: key columns id and code give PRIMARY KEY(`id`, `code`) as the last entry.
      if(keys.length() > 0) {
         builder.append(", ").append(newLine).append(indent).append("PRIMARY KEY(").append(keys.toString()).append(")");
      }

      builder.append(newLine).append(")  DEFAULT CHARSET=utf8");
      RecordRow row = new RecordRow();
      row.setField("CREATE_TABLE", builder.toString());
      Vector rows = new Vector();
      rows.add(row);
      return new RowData(database, columns, rows);
   }

   /**
    * One row per database the user can see, already sorted by getDatabases.
    */
   private RowData getDatabasesInfo() throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.schemataDefinitions("Database", "Database", "Database");
      Vector rows = new Vector();

      for(PermissionTable table : this.getDatabases()) {
         RecordRow row = new RecordRow();
         row.setField("Database", table.name);
         rows.add(row);
      }

      return new RowData("INFORMATION_SCHEMA", columns, rows);
   }

   /**
    * Reports each key column as its own unique BTREE index, named after the column plus _UNIQUE.
    * SEQ_IN_INDEX counts 1, 2, ... across the key columns.
    */
   private RowData showIndexes(String database, String table) throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.INDEX_RESULT_COLUMNS;
      DatabaseDriver driver = this.openDriver(database);
      Column[] tableColumns;
      synchronized(driver) {
         try {
            tableColumns = driver.listTables(database, (String)null, table);
         } catch (Exception e) {
            throw new ApiException2("Connection", this.getName(), ErrorUtil.format(e));
         }
      }

      int sequenceInIndex = 0;
      Vector rows = new Vector();

      for(Column column : tableColumns) {
         if(column.isKey()) {
            RecordRow row = new RecordRow();
            row.setField("TABLE", column.getTableName());
            row.setField("NON_UNIQUE", "0");
            row.setField("KEY_NAME", column.getName() + "_UNIQUE");
            row.setField("SEQ_IN_INDEX", ++sequenceInIndex + "");
            row.setField("COLUMN_NAME", column.getName());
            row.setField("NULL", "");
            row.setField("INDEX_TYPE", "BTREE");
            row.setField("COMMENT", "");
            row.setField("INDEX_COMMENT", "");
            rows.add(row);
         }
      }

      return new RowData(database, columns, rows);
   }

   /**
    * Returns an empty result in the status layout, so the filter has no rows to act on.
    */
   private RowData showStatus(String database, BaseExpression filter) throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.SESSION_VARIABLES_COLUMNS;
      Vector rows = new Vector();
      return new RowData(database, columns, rows);
   }

   /**
    * Empty result in the version layout, so a client reading it gets column headers and no rows.
    */
   private RowData showSessionVariables(BaseExpression filter) throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.VERSION_COLUMNS;
      Vector rows = new Vector();
      return new RowData("INFORMATION_SCHEMA", columns, rows);
   }

   /**
    * Empty process list, labelled with the current database.
    */
   private RowData showProcessList(BaseExpression filter) throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.PROCEDURE_RESULT_COLUMNS;
      Vector rows = new Vector();
      String database = this.resolveDatabaseName((AbstractFieldNode)null);
      return new RowData(database, columns, rows);
   }

   /**
    * Lists the entries from the driver's listProcedures and listProcedureColumns, filtered by NAME
    * and given a fixed engine value. Without a database name the current database is used.
    */
   private RowData showTablesAndViews(String database, String modifier, BaseExpression filter) throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.TABLES_RESULT_COLUMNS;
      Vector rows = new Vector();
      if(StringUtil.isNullOrEmpty(database)) {
         database = this.resolveDatabaseName((AbstractFieldNode)null);
      }

      DatabaseDriver driver = this.openDriver(database);

      try {
         RowSet[] tables;
         RowSet[] views;
         synchronized(driver) {
            tables = driver.listProcedures((String)null, (String)null);
            views = driver.listProcedureColumns((String)null, (String)null);
         }

         if(tables != null) {
            for(RowSet table : tables) {
               RecordRow row = new RecordRow();
               row.setField("NAME", table.getName());
               row.setField("ENGINE", "InnoDB");
               row.setField("COMMENT", "");
               if(ExpressionFilter.matchesField(filter, row, "NAME")) {
                  rows.add(row);
               }
            }
         }

         if(views != null) {
            for(RowSet view : views) {
               RecordRow row = new RecordRow();
               row.setField("NAME", view.getName());
               row.setField("ENGINE", "InnoDB");
               row.setField("COMMENT", "");
               if(ExpressionFilter.matchesField(filter, row, "NAME")) {
                  rows.add(row);
               }
            }
         }
      } catch (Exception e) {
         throw new ApiException2("Connection", this.getName(), ErrorUtil.format(e));
      }

      return new RowData("INFORMATION_SCHEMA", columns, rows);
   }

   /**
    * The name column is called Tables_in_ plus the database name, for example Tables_in_shop for
    * database shop. FULL selects the layout with the table-type column.
    */
   private RowData showTablesFull(String database, String modifier, BaseExpression filter) throws ApiException2 {
      String columnName = "Tables_in_" + database;
      DeleteHandler[] columns = SchemaDefinitions.tableNameDefinitions(modifier == null?false:modifier.equalsIgnoreCase("FULL"), "TableName", columnName, columnName);
      Vector tables = this.listTablesWithType(database);
      Vector rows = new Vector();

      for(ConnectionSettings4 row : (Vector<ConnectionSettings4>)tables) {
         if(ExpressionFilter.matchesField(filter, row, "TableName")) {
            rows.add(row);
         }
      }

      return new RowData("INFORMATION_SCHEMA", columns, rows);
   }

   /**
    * Empty result in the index layout, labelled with the current database.
    */
   private RowData showTriggers(String table, BaseExpression filter) throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.INDEX_RESULT_COLUMNS;
      Vector rows = new Vector();
      String database = this.resolveDatabaseName((AbstractFieldNode)null);
      return new RowData(database, columns, rows);
   }

   /**
    * Lists the variables of the scope's store whose names pass the filter; names whose value is
    * null are left out.
    */
   private RowData showVariables(String scope, BaseExpression filter) throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.VARIABLES_RESULT_COLUMNS;
      SessionVariables2 store = this.settings.getStore(scope);
      String[] names = store.names();
      Vector matches = new Vector();
      ExpressionFilter.collectNames(names, filter, matches);
      Vector rows = new Vector();

      for(int i = 0; i < matches.size(); ++i) {
         String name = (String)matches.get(i);
         String value = store.get(name);
         if(value != null) {
            RecordRow row = new RecordRow();

            try {
               row.setField("VARIABLE_NAME", name);
               row.setField("VALUE", value);
               rows.add(row);
            } catch (ApiException2 e) {
               throw new ApiException2("Connection", ErrorUtil.format(e));
            }
         }
      }

      return new RowData("INFORMATION_SCHEMA", columns, rows);
   }

   /**
    * Empty warnings list with an empty database label.
    */
   private RowData showWarnings() throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.WARNING_COLUMNS;
      Vector rows = new Vector();
      return new RowData("", columns, rows);
   }

   /**
    * Applies each assignment of a SET in order. A failing assignment throws, and the ones before
    * it stay applied.
    */
   private Object handleSet(SetCommand command) throws ApiException2 {
      for(int i = 0; i < command.size(); ++i) {
         String scope = command.getScope(i);
         String name = command.getName(i);
         String value = command.getValue(i);
         SessionVariables2 store = this.settings.getStore(scope);
         // The @ scope sets a user variable without checking that it already exists.
         if(scope == "@") {
            store.set(name, value);
         } else if(name.equalsIgnoreCase("NAMES")) {
            // The NAMES value is split on '.': one part gives the charset, two parts give charset
            // and collation, and the collation is not stored. Example: a.b sets all three charset
            // variables to a.
            String[] parts = StringUtil.split(value, '.');
            String charsetName = "";
            String collationName = "";
            if(parts.length == 1) {
               charsetName = parts[0];
            } else if(parts.length == 2) {
               charsetName = parts[0];
               collationName = parts[1];
            }

            store.set(SessionVariables2.CHARACTER_SET_CLIENT, charsetName);
            store.set(SessionVariables2.CHARACTER_SET_RESULTS, charsetName);
            store.set(SessionVariables2.CHARACTER_SET_CONNECTION, charsetName);
         } else if(name.equalsIgnoreCase("CHARACTER SET")) {
            String charsetName = value;
            store.set(SessionVariables2.CHARACTER_SET_CLIENT, charsetName);
            store.set(SessionVariables2.CHARACTER_SET_RESULTS, charsetName);
            store.set(SessionVariables2.CHARACTER_SET_CONNECTION, "utf8");
         } else if(!name.equalsIgnoreCase("TRANSACTION")) {
            if(!store.contains(name)) {
               throw new ApiException2("Connection", MessageBundle2.format("The variable '{0}' cannot be found.", new Object[]{name}));
            }

            store.set(name, value);
         }
      }

      return new OkPacket();
   }

   /**
    * Answers a session-function select from session state, without a driver. The row's single
    * field is named after the function. A function with no value here gives an empty result with
    * the same columns.
    */
   private RowData showFunction(String name) throws ApiException2 {
      if(name == null) {
         throw new ApiException2("Connection", MessageBundle2.format("The function name cannot be null."));
      } else {
         DeleteHandler[] columns;
         if(StringUtil.equalsIgnoreCase(IdentityFunctions.connectionIdName, name)) {
            columns = SchemaDefinitions.VERSION_COLUMNS;
         } else {
            columns = SchemaDefinitions.singleColumnDefinition(name);
         }

         String value = null;
         if(name.equalsIgnoreCase(IdentityFunctions.connectionIdName)) {
            value = this.getName();
         } else if(name.equalsIgnoreCase(IdentityFunctions.currentUserName)) {
            value = this.sessionState.user == null?"":this.sessionState.user.user;
         } else if(name.equalsIgnoreCase(IdentityFunctions.databaseName)) {
            // With no current database the text NULL is returned as the value.
            value = this.sessionState.database == null?"NULL":this.sessionState.database.name;
         } else if(name.equalsIgnoreCase(IdentityFunctions.timeDiffName)) {
            value = "00:00:00";
         } else if(name.equalsIgnoreCase(IdentityFunctions.versionName)) {
            value = this.settings.globalStore.get(SessionVariables2.VERSION);
         } else if(name.equalsIgnoreCase(IdentityFunctions.scopeIdentityName) || name.equalsIgnoreCase(IdentityFunctions.lastInsertIdName)) {
            value = this.settings.localStore.get("last_insert_id");
         } else if(name.equalsIgnoreCase(IdentityFunctions.userName)) {
            // Reads the signed-in account, so the session must be authenticated.
            value = this.sessionState.user.user + "@" + this.sessionState.user.host;
         }

         if(value != null) {
            RecordRow row = new RecordRow();

            try {
               row.setField(name, value);
            } catch (ApiException2 e) {
               throw new ApiException2("Connection", ErrorUtil.format(e));
            }

            return new RowData("", columns, row);
         } else {
            return new RowData("", columns);
         }
      }
   }

   /**
    * Reads a single variable from the store of the given scope; a missing variable gives an empty
    * result.
    */
   private RowData showVariable(String scope, String name) throws ApiException2 {
      DeleteHandler[] columns = SchemaDefinitions.showVariableDefinitions(name);
      String value = this.settings.getStore(scope).get(name);
      if(value != null) {
         RecordRow row = new RecordRow();
         row.setField(name, value);
         return new RowData("", columns, row);
      } else {
         return new RowData("", columns);
      }
   }

   /**
    * Answers with an empty result in the help layout.
    */
   private RowData handleSelectDual(HelpCommand command) throws ApiException2 {
      return new RowData("", SchemaDefinitions.HELP_COLUMNS);
   }

   /**
    * Converts the table's column rows for the current database into field definitions, using the
    * result charset id and max length.
    */
   public ItemArray listFields(String table) throws ApiException2 {
      Vector columnRows = this.showColumnsFor(this.resolveDatabaseName((AbstractFieldNode)null), table);
      ConnectionSettings4[] rows = new ConnectionSettings4[columnRows.size()];

      for(int i = 0; i < columnRows.size(); ++i) {
         rows[i] = (ConnectionSettings4)columnRows.get(i);
      }

      int charsetId = this.getResultMaxLength();
      int maxLength = this.getCollationLength();
      Vector matches = new Vector();
      ExpressionFilter.collectMatching(rows, "ColumnName", null, matches);
      DeleteHandler[] fields = new DeleteHandler[matches.size()];

      for(int i = 0; i < matches.size(); ++i) {
         fields[i] = SchemaDefinitions.fromRow((ConnectionSettings4)matches.get(i), charsetId, maxLength);
      }

      return new ItemArray(fields);
   }

   /**
    * An empty database name gives an empty list without asking any driver. Entries from
    * listProcedures are marked BASE TABLE and those from listProcedureColumns VIEW.
    */
   private Vector<ConnectionSettings4> listTablesWithType(String database) throws ApiException2 {
      Vector rows = new Vector();
      if(!StringUtil.isNullOrEmpty(database)) {
         DatabaseDriver driver = this.openDriver(database);

         try {
            RowSet[] tables;
            RowSet[] views;
            synchronized(driver) {
               tables = driver.listProcedures((String)null, (String)null);
               views = driver.listProcedureColumns((String)null, (String)null);
            }

            if(tables != null) {
               for(RowSet table : tables) {
                  RecordRow row = new RecordRow();
                  row.setField("SchemaName", table.getSchema());
                  row.setField("TableName", table.getName());
                  row.setField("TABLE_TYPE", "BASE TABLE");
                  rows.add(row);
               }
            }

            if(views != null) {
               for(RowSet view : views) {
                  RecordRow row = new RecordRow();
                  row.setField("SchemaName", view.getSchema());
                  row.setField("TableName", view.getName());
                  row.setField("TABLE_TYPE", "VIEW");
                  rows.add(row);
               }
            }
         } catch (Exception e) {
            throw new ApiException2("Connection", this.getName(), ErrorUtil.format(e));
         }
      }

      return rows;
   }

   /**
    * Each row carries the column twice: under descriptive names such as ColumnName and DataType,
    * which listFields reads, and under SHOW COLUMNS names such as FIELD and TYPE. EXTRA reports
    * auto_increment for both auto-increment and computed columns.
    */
   private Vector showColumnsFor(String database, String table) throws ApiException2 {
      if(StringUtil.isNullOrEmpty(database)) {
         database = this.resolveDatabaseName((AbstractFieldNode)null);
      }

      DatabaseDriver driver = this.openDriver(database);

      Column[] tableColumns;
      synchronized(driver) {
         try {
            tableColumns = driver.listTables(database, (String)null, table);
         } catch (Exception e) {
            throw new ApiException2("Connection", ErrorUtil.format(e));
         }
      }

      Vector rows = new Vector();

      for(Column column : tableColumns) {
         RecordRow row = new RecordRow();
         row.setField("TableName", column.getTableName());
         row.setField("ColumnName", column.getName());
         row.setField("IsNullable", column.isNullable() + "");
         row.setField("DataType", column.getType() + "");
         row.setField("ColumnSize", column.getSize() + "");
         row.setField("IsKey", column.isKey() + "");
         row.setField("MySqlDataType", MysqlTypes.typeName(column.getType(), column.getSize(), Boolean.valueOf(true)));
         row.setField("FIELD", column.getName());
         row.setField("TYPE", MysqlTypes.typeName(column.getType(), column.getSize(), Boolean.valueOf(true)));
         row.setField("NULL", column.isNullable()?"YES":"NO");
         row.setField("KEY", column.isKey()?"PRI":"NO");
         row.setField("DEFAULT", "NULL");
         row.setField("EXTRA", !column.isAutoIncrement() && !column.isComputed()?"":"auto_increment");
         row.setField("PRIVILEGES", "select,insert,update,references");
         row.setField("COMMENT", "");
         row.setField("COLUMNSIZE", column.getSize() + "");
         rows.add(row);
      }

      return rows;
   }

   /**
    * Runs a write statement on the driver of its target database and returns the affected row
    * count. Driver errors are logged and rethrown as ApiException2.
    */
   private int executeUpdate(ParsedStatement statement, ExecutionContext context) throws ApiException2 {
      if(statement.getBuffer() == null) {
         throw new ApiException2("Connection", MessageBundle2.format("The SQL text cannot be null."));
      }

      DatabaseDriver driver = this.openDriver(this.resolveDatabaseName(statement.getBuffer()));
      int affected;
      // Locks the driver object, so no other block synchronized on it runs at the same time.
      synchronized(driver) {
         try {
            affected = driver.executeUpdate(statement, context);
         } catch (Exception e) {
            if(this.logger != null) {
               this.logger.log(2, this.getName(), ErrorUtil.format(e));
            }

            throw new ApiException2("Connection", ErrorUtil.format(e));
         }
      }

      return affected;
   }

   /**
    * Runs a select and wraps the open cursor as streaming rows. A select naming a session function
    * is answered by showFunction, except a single-field scope-identity or last-insert-id select,
    * which goes to the driver. INFORMATION_SCHEMA is served by the per-session system driver.
    */
   private RowData executeQuery(ParsedStatement statement, ExecutionContext context) throws ApiException2 {
      String function = IdentityFunctions.findIdentityFunction(statement.getBuffer());
      if(function != null && !isSessionFunction(statement.getBuffer().getFieldList())) {
         return this.showFunction(function);
      }

      // the last insert id is answered through SCOPE_IDENTITY()
      if(isSessionFunction(statement.getBuffer().getFieldList()) && statement.getBuffer().getFieldList().get(0).getPrimaryName().equalsIgnoreCase(IdentityFunctions.lastInsertIdName)) {
         statement = ParsedStatement.parse("SELECT SCOPE_IDENTITY()");
      }

      String database = this.resolveDatabaseName(statement.getBuffer());
      DatabaseDriver driver;
      // Compared without regard to case, so any spelling of INFORMATION_SCHEMA uses the system
      // driver.
      if(StringUtil.equalsIgnoreCase(database, "INFORMATION_SCHEMA")) {
         driver = this.acquireSystemDataSource();
      } else {
         driver = this.openDriver(database);
      }

      int charsetId = this.getResultMaxLength();
      ResultCursor cursor;
      try {
         synchronized(driver) {
            cursor = driver.prepareCursor(statement, context, 0);
         }
      } catch (Exception e) {
         throw new ApiException2("Connection", ErrorUtil.format(e));
      }

      // Column definitions come from the cursor's own result columns. The cursor stays open until
      // executeCommand closes the rows after writing them.
      DeleteHandler[] columns = SchemaDefinitions.fromResultColumns(cursor, charsetId);
      return new RowData(database, columns, cursor);
   }

   /**
    * Calls a procedure: fetches its parameter list, keeps the inputs (direction 1), binds the
    * call's arguments to them by position, and runs the call on the driver. Example: with inputs a
    * and b and only one argument, the error names b. A result without columns is answered with OK.
    */
   private Object executeStatementResult(ParsedStatement statement) throws ApiException2 {
      String database = this.resolveDatabaseName(statement.getBuffer());
      DatabaseDriver driver = this.openDriver(database);
      int charsetId = this.getResultMaxLength();
      AbstractFieldNode node = statement.getBuffer();
      ResultCursor cursor;
      synchronized(driver) {
         try {
            ProcedureColumnInfo[] parameters = driver.listIndexes((String)null, (String)null, node.getDisplayName());
            List inputs = new ArrayList();

            for(ProcedureColumnInfo parameter : parameters) {
               if(parameter.getDirection() == 1) {
                  inputs.add(parameter);
               }
            }

            CloneableList arguments = node.getTypes();
            // The check runs only when the procedure has inputs; arguments beyond the number of
            // inputs are not bound.
            if(inputs.size() > 0 && (arguments == null || arguments.size() < inputs.size())) {
               String missing = ((ProcedureColumnInfo)inputs.get(arguments == null?0:arguments.size())).getName();
               throw new ApiException2("Connection", MessageBundle2.format("The parameter '{0}' could not be found.", new Object[]{missing}));
            }

            ExecutionContext context = new ExecutionContext();

            for(int i = 0; i < inputs.size(); ++i) {
               CellReference argument = (CellReference)arguments.get(i);
               ProcedureColumnInfo parameter = (ProcedureColumnInfo)inputs.get(i);
               context.add(new ParameterDeclaration(parameter.getName(), parameter.getDataType(), argument.getValue()));
            }

            cursor = driver.executeQuery(ParsedStatement.parse(node.getDisplayName()), context);
         } catch (Exception e) {
            throw new ApiException2("Connection", ErrorUtil.format(e));
         }
      }

      DeleteHandler[] columns = SchemaDefinitions.fromResultColumns(cursor, charsetId);
      if(columns.length == 0) {
         return new OkPacket();
      }

      return new RowData(database, columns, cursor);
   }

   /**
    * True only for a select list of exactly one field whose name matches scopeIdentityName or
    * lastInsertIdName, ignoring case.
    */
   private static boolean isSessionFunction(CloneableList<NamedEntity> fields) {
      if(fields.size() == 1) {
         String name = fields.get(0).getPrimaryName();
         if(name != null && (name.equalsIgnoreCase(IdentityFunctions.scopeIdentityName) || name.equalsIgnoreCase(IdentityFunctions.lastInsertIdName))) {
            return true;
         }
      }

      return false;
   }

   /**
    * One cached statement. columnDefs has one entry per parameter slot and fixes the parameter
    * count; paramDefs has one entry per select field. boundValues holds long data per parameter as
    * byte arrays and is cleared after each execute. paramTypes remembers the last types the client
    * sent.
    */
   private class PreparedEntry {
      public long id;
      public ParsedStatement statement;
      public DeleteHandler[] paramDefs;
      public DeleteHandler[] columnDefs;
      public Object[] boundValues;
      public int[] paramTypes;
   }

   /**
    * Per-connection store of prepared statements; every access to entries holds its lock.
    */
   private class PreparedCache {
      private int counter = 0;
      private Hashtable<Long, PreparedEntry> entries = new Hashtable<>();

      public PreparedCache() {
      }

      public PreparedEntry prepare(ParsedStatement statement, int charsetId) {
         PreparedEntry entry = new PreparedEntry();
         entry.id = this.nextId();
         entry.statement = statement;
         // The size of getTypes on the statement's node fixes how many parameter slots the entry
         // gets.
         int size = statement.getBuffer().getTypes().size();
         entry.columnDefs = new DeleteHandler[size];

         for(int i = 0; i < size; ++i) {
            // Every parameter slot gets the same fixed definition, named ? with type 253.
            entry.columnDefs[i] = new DeleteHandler("", "", "", "?", "", charsetId, 0, 253, 128, 0);
         }

         entry.boundValues = new Object[size];
         AbstractFieldNode node = statement.getBuffer();
         CloneableList fields = node.getFieldList();
         // Only selects get field definitions; other statements have none.
         int fieldCount = node instanceof SelectQuery?fields.size():0;
         entry.paramDefs = new DeleteHandler[fieldCount];

         for(int i = 0; i < fieldCount; ++i) {
            NamedEntity field = (NamedEntity)fields.get(i);
            entry.paramDefs[i] = new DeleteHandler("", field.getParentId(), field.getParentId(), field.getPrimaryName(), field.getAlternateName(), charsetId, 0, 253, 0, 0);
         }

         synchronized(this.entries) {
            this.entries.put(entry.id, entry);
         }

         return entry;
      }

      public void remove(long id) {
         synchronized(this.entries) {
            if(this.entries.containsKey(id)) {
               this.entries.remove(Long.valueOf(id));
            }
         }
      }

      public PreparedEntry find(long id) {
         synchronized(this.entries) {
            if(this.entries.containsKey(id)) {
               return this.entries.get(id);
            }

            return null;
         }
      }

      /**
       * Ids run from 1 to 999999, then 0 is returned once and counting restarts. At 999998 the
       * next id is 999999, the call after that gives 0, and the one after that gives 1.
       */
      private long nextId() {
         if(this.counter >= 999999) {
            this.counter = 0;
         } else {
            ++this.counter;
         }

         return this.counter;
      }
   }

   /**
    * The signed-in account and the current database; both are null until the handshake sets them.
    */
   private class SessionState {
      public PermissionTable database;
      public StringTriple user;
   }

   /**
    * Result buffer that passes its contents to the owning handler's receive whenever 4096 bytes or
    * more have gathered, so large results go out while still being encoded. Whatever remains at
    * the end is returned by executeCommand.
    */
   private class FlushingPacketBuffer extends PacketWriter {
      public static final int FLUSH_THRESHOLD = 4096;
      private MysqlConnectionHandler owner;

      public FlushingPacketBuffer(MysqlConnectionHandler owner) {
         this.owner = owner;
      }

      @Override
      public void write(byte[] data, int offset, int length) throws IOException {
         super.write(data, offset, length);
         // Checked after each write, so one chunk can exceed 4096 bytes by up to the size of the
         // last write.
         if(this.getPosition() >= 4096) {
            this.owner.receive(this.toByteArray());
            this.flush();
         }

      }
   }

   /**
    * Values read from the client's handshake response; processPacket reads capabilities again for
    * the TLS bit.
    */
   private class HandshakeInfo {
      public int capabilities;
      public String user;
      public String database;
   }

   /**
    * Orders by name with String.compareTo, so the order is case-sensitive. A null or
    * non-PermissionTable first argument sorts before the other.
    */
   private class DatabaseNameComparator implements Comparator {
      @Override
      public int compare(Object first, Object second) {
         if(first != null && first instanceof PermissionTable) {
            return second != null && first instanceof PermissionTable?((PermissionTable)first).name.compareTo(((PermissionTable)second).name):1;
         } else {
            return -1;
         }
      }
   }

   /**
    * Change listener for the session's local store; it ignores every notification.
    */
   private class NoopListener implements Iterator2 {
      @Override
      public void variableChanged(String name, String value) {
      }
   }
}
