package LanneTro;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * The network client of one Redis connection: a connection of the engine's socket client to
 * Server/Port (through the firewall of FirewallType, with TLS when UseSSL is set) speaking RESP. It
 * sends the commands of a RedisCommandGroup and gathers their replies into a ChunkedReceiver.
 */
class RedisClient
{
	private String id;
	private RedisSession session;
	private Reader2 settings;

	private SslFirewallClient socket = null;
	private InputStream in = null;

	public RedisClient(String id, RedisSession session, Reader2 settings)
	{
		this.id = id;
		this.session = session;
		this.settings = settings;
	}

	public Reader2 getReader()
	{
		return this.settings;
	}

	public Reader2 getSettings() { return getReader(); }

	/**
	 * Connects and logs in: AUTH when a password is set (AuthScheme=NONE sends none), then SELECT
	 * of the logical database when it is not 0.
	 */
	public synchronized void open() throws FunctionException
	{
		if (this.socket != null)
			return;
		ReplyStream replies = new ReplyStream();
		this.socket = new SslFirewallClient(replies, new Object());
		try
		{
			this.socket.setRemoteHost(this.settings.server);
			this.socket.setRemotePort(this.settings.port);
			this.socket.setFirewall(new FirewallSettings(this.settings.firewallServer, this.settings.firewallPassword, this.settings.firewallPort,
					Math.max(0, Arrays.asList("NONE", "TUNNEL", "SOCKS4", "SOCKS5").indexOf(StringUtil.defaultIfNull(this.settings.firewallType, "").toUpperCase())),
					this.settings.firewallUser));
			// 1 starts TLS as soon as the server is reached, 3 uses none.
			this.socket.setFirewallType(this.settings.useSSL ? 1 : 3);
			// The client certificate: a file path or the store itself, as SSLClientCertType says.
			if (!StringUtil.isEmpty(this.settings.sslClientCert))
				this.socket.setSslCertificate(new CertificateInfo3(this.settings.sslClientCertType, this.settings.sslClientCert.getBytes(StandardCharsets.UTF_8),
						this.settings.sslClientCertPassword, this.settings.sslClientCertSubject));
			this.socket.setConnected(true);
			replies.waitConnected(this.socket);
			this.in = new BufferedInputStream(replies);
		}
		catch (IOException | RuntimeException e)
		{
			this.socket.shutdown(true);
			this.socket = null;
			throw new FunctionException("RedisConnection", MessageCatalog.format("Could not connect to {0}:{1}. {2}",
					new Object[] { this.settings.server, "" + this.settings.port, e.getMessage() }), e);
		}
		log(MessageCatalog.format("Connected to {0}:{1}.", new Object[] { this.settings.server, "" + this.settings.port }), "RedisConnection", 2);

		if (!StringUtil.isEmpty(this.settings.password) && !"NONE".equalsIgnoreCase(this.settings.authScheme))
			runCommand(CommandType.LOGIN, new String[] { this.settings.password });
		if (this.settings.logicalDatabase != 0)
			runCommand(CommandType.SELECT, new String[] { "" + this.settings.logicalDatabase });
	}

	// Runs one command whose reply is a status line; an error reply throws.
	private void runCommand(CommandType type, String[] args) throws FunctionException
	{
		RedisCommandGroup group = new RedisCommandGroup(this);
		group.append(type, args);
		ChunkedReceiver receiver = group.execute();
		try
		{
			group.getArgs(receiver);
		}
		catch (FunctionException e)
		{
			close();
			throw e;
		}
		finally
		{
			receiver.clearChunks();
		}
	}

	/**
	 * The tables the table patterns find: for each key matching one, the part before its last
	 * pattern separator ("user:1" gives "user"). They are kept, by upper-case name and with the
	 * pattern of their keys ("user:*"), in the settings' patternTables.
	 */
	public String[] getTableNames() throws FunctionException
	{
		Hashtable<String, NameValuePair2> found = new Hashtable<String, NameValuePair2>();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < this.settings.tablePatterns.length; i++)
		{
			String cursor = "0";
			ScanCommand scan = new ScanCommand(this.settings.tablePatterns[i], cursor);
			do
			{
				scan.reset();
				scan.setCursor(cursor);
				RedisCommandGroup group = new RedisCommandGroup(this);
				group.add(scan);
				ChunkedReceiver receiver = group.execute();
				while (group.processAll(receiver))
				{
					String key = group.getKeys(receiver)[0];
					int end = key.lastIndexOf(this.settings.patternSeparator);
					if (end <= 0)
						continue;
					String name = key.substring(0, end);
					String upper = name.toUpperCase();
					if (!found.containsKey(upper) && !this.settings.definedTables.containsKey(upper))
					{
						found.put(upper, new NameValuePair2(name, name + this.settings.patternSeparator + "*"));
						names.add(name);
					}
				}
				cursor = scan.getNextCursor();
				receiver.clearChunks();
			}
			while (!cursor.equals("0"));
		}
		this.settings.patternTables = found;
		return names.toArray(new String[names.size()]);
	}

	// A table of DefineTables or of the table patterns; any other name is read as a Redis key. The
	// pattern tables are looked up when none are known yet.
	private boolean isKeyTable(String table) throws FunctionException
	{
		String name = table.toUpperCase();
		if (this.settings.patternTables.isEmpty() && this.settings.tablePatterns != null)
			getTableNames();
		return this.settings.definedTables.containsKey(name) || this.settings.patternTables.containsKey(name);
	}

	/**
	 * The columns of a table: inferred from the values of its keys for a table of DefineTables or
	 * of the table patterns, else the five columns of a Redis key.
	 */
	public ColumnInfo2[] getColumns(String catalog, String schema, String table) throws FunctionException
	{
		Resolver resolver = isKeyTable(table) ? new RedisKeySchema(this) : new RedisColumnMetadata(this);
		return resolver.getColumns(catalog, schema, table);
	}

	/**
	 * Runs one statement that is not part of a batch: a call of the Flush procedure, or a statement
	 * the Redis statement handlers carry out. A SELECT gives its rows, any other statement the
	 * number of replies that changed something.
	 */
	public QueryResult execute(CallContext call, ParameterList params, int maxRows) throws FunctionException
	{
		SqlStatement statement = call.getStatement();
		try
		{
			// Parameters are substituted into the SQL text before it is parsed, as the batch
			// executor does.
			if (params != null && !params.isEmpty())
				statement = SqlStatement.parse(TypeResolver.inlineParameters(statement.getSql(), params));
		}
		catch (Exception e)
		{
			throw new FunctionException("RedisConnection", e.getMessage(), e);
		}
		QueryExecutor executor;
		if (statement.isProcedureCall())
		{
			executor = new FlushCommandExecutor(this, null);
		}
		else
		{
			String table = statement.getParsed().getTableName();
			ColumnSet2 columns;
			try
			{
				columns = new Column2(this.session.fetchColumns(null, null, table));
			}
			catch (Exception e)
			{
				throw new FunctionException("RedisConnection", e.getMessage(), e);
			}
			if (isKeyTable(table))
				executor = new RedisSelectCommand(this, columns);
			else
				executor = new StatementExecutor2(this, columns);
		}
		executor.execute(statement, params, maxRows);
		return executor.fetchResult();
	}

	public synchronized void close()
	{
		if (this.socket == null)
			return;
		this.socket.shutdown(true);
		this.socket = null;
		this.in = null;
	}

	public synchronized void send(byte[] data) throws FunctionException
	{
		if (this.socket == null)
			open();
		try
		{
			this.socket.send(data);
		}
		catch (ConfigException e)
		{
			close();
			throw new FunctionException("RedisConnection", e.getMessage(), e);
		}
	}

	/**
	 * Sends the commands of the group and reads one reply per argument set of each. The group writes
	 * more of its commands as replies come in (see RedisCommandGroup.flush); the receiver holds all
	 * the replies when this returns.
	 */
	public synchronized ChunkedReceiver execute(RedisCommandGroup group) throws FunctionException
	{
		if (this.socket == null)
			open();
		ChunkedReceiver receiver = new ChunkedReceiver(group);
		group.flush();
		try
		{
			while (!group.isDone())
			{
				// A failed send is only logged by the group, and closes the connection.
				if (this.socket == null)
					throw new FunctionException("RedisConnection", "The connection to the Redis server is closed.");
				readReply(receiver);
				group.addReply();
				receiver.flushStream();
			}
		}
		catch (IOException e)
		{
			close();
			throw new FunctionException("RedisConnection", e.getMessage(), e);
		}
		receiver.signalEnd();
		return receiver;
	}

	// Copies one whole RESP reply (nested arrays included) into the receiver, line by line.
	private void readReply(ChunkedReceiver receiver) throws IOException, FunctionException
	{
		byte[] line = readLine();
		receiver.appendData(line, 0, line.length);
		char kind = (char) line[0];
		int length = 0;
		if (kind == '$' || kind == '*')
			length = StringUtil.parseInt(new String(line, 1, line.length - 3, StandardCharsets.UTF_8), 0);
		if (kind == '$' && length >= 0)
		{
			byte[] data = new byte[length + 2];
			int read = 0;
			while (read < data.length)
			{
				int n = this.in.read(data, read, data.length - read);
				if (n < 0)
					throw new IOException("The Redis server closed the connection.");
				read += n;
			}
			receiver.appendData(data, 0, data.length);
		}
		else if (kind == '*')
		{
			for (int i = 0; i < length; i++)
				readReply(receiver);
		}
	}

	// One line with its CR LF.
	private byte[] readLine() throws IOException
	{
		ByteArrayBuilder line = new ByteArrayBuilder();
		int previous = -1;
		while (true)
		{
			int b = this.in.read();
			if (b < 0)
				throw new IOException("The Redis server closed the connection.");
			line.appendByte((byte) b);
			if (previous == 13 && b == 10)
				return line.toByteArray();
			previous = b;
		}
	}

	public void log(String message, String category, int level)
	{
		if (this.session != null)
			this.session.writeLog(category.trim() + " " + message, level);
	}

	public void reportError(String message, String category, int level) { log(message, category, level); }

	/**
	 * The replies of the server as a blocking stream over the events of the socket client: data
	 * comes in on the client's reader thread, and a read waits until there is some or the
	 * connection has closed. The server's certificate is checked against SSLServerCert.
	 */
	private class ReplyStream extends InputStream implements ConnectionEventSink, ControlListener
	{
		private final LinkedList<byte[]> chunks = new LinkedList<byte[]>();
		private byte[] chunk = new byte[0];
		private int pos = 0;
		private boolean closed = false;
		private String connectMessage = null;

		public synchronized int read(byte[] b, int off, int len) throws IOException
		{
			if (len == 0)
				return 0;
			while (pos == chunk.length)
			{
				if (!this.chunks.isEmpty())
				{
					this.chunk = this.chunks.removeFirst();
					this.pos = 0;
				}
				else if (this.closed)
					return -1;
				else
					pause();
			}
			int n = Math.min(len, this.chunk.length - this.pos);
			System.arraycopy(this.chunk, this.pos, b, off, n);
			this.pos += n;
			return n;
		}

		public int read() throws IOException
		{
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		private void pause() throws IOException
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				throw new InterruptedIOException(e.getMessage());
			}
		}

		// Waits for the end of the connection attempt (with the firewall and TLS handshake).
		synchronized void waitConnected(SslFirewallClient client) throws IOException
		{
			while (this.connectMessage == null)
				pause();
			if (!client.isConnected())
				throw new IOException(this.connectMessage);
		}

		public synchronized void connected(int code, String message)
		{
			this.connectMessage = StringUtil.defaultIfNull(message, "");
			notifyAll();
		}

		public synchronized void dataIn(byte[] record, boolean tracked)
		{
			this.chunks.add(record);
			notifyAll();
		}

		public synchronized void disconnected(int code, String message)
		{
			this.closed = true;
			notifyAll();
		}

		public void connectionStatus(String command, int code, String status)
		{
			log(command + " " + status, "RedisConnection", 3);
		}

		public void error(int code, String message)
		{
			log(message, "RedisConnection", 3);
		}

		public void readyToSend()
		{
			// Sends are written at once; nothing waits for this.
		}

		public void onLog(String message)
		{
			log(message, "RedisConnection", 3);
		}

		public void onCertificate(byte[] cert, String hostName, String aliasKeyStore, String kind, boolean[] accept)
		{
			try
			{
				accept[0] = SslAwareOperation.matchCert(settings.sslServerCert, settings.logFile, ByteUtils.decode(ByteUtils.FORMAT_BASE64, cert), accept[0]);
			}
			catch (FunctionException e)
			{
				accept[0] = false;
			}
		}
	}
}
