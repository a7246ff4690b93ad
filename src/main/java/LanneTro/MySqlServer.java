package LanneTro;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The MySQL remoting server: keeps the databases it serves, the users that may log in and the
 * global variables, and gives each client connection a MessageFormatter with copies of them.
 */
public class MySqlServer
	extends ChannelOwner
	implements XmlWriterSink
{
	private Logger3 logger;
	private DataSourceRegistry handler;
	private Vector<TableItem> databases;
	private Vector<NamedValue3> users;
	private Hashtable activeSessions = new Hashtable();
	private boolean traceEnabled;
	private SessionVariables variables = new SessionVariables(new NoOpListener());
	private boolean transactionsEnabled;
	private boolean grantEnabled;
	private static String protocolName = "MYSQL";
	private static Object LOCK = new Object();
	private boolean started;

	private LogListener2 listener;

	public MySqlServer(Object owner)
	{
		super(owner, LOCK);
		databases = new Vector<TableItem>();
		handler = new DataSourceRegistry();
	}

	@Override
	public void setListener(LogListener2 listener)
	{
		this.listener = listener;
	}

	@Override
	public String getCurrentName()
	{
		return protocolName;
	}

	@Override
	public void startDocument()
	{
		startService();
	}

	/**
	 * Opens the server once.
	 */
	@Override
	public void connect()
		throws ServiceException
	{
		if(!started)
		{
			setRunning(true);
			started = true;
		}
	}

	/**
	 * Closes all active sessions, releases the registered data sources
	 * and closes the server.
	 */
	@Override
	public void close()
	{
		Enumeration k = activeSessions.keys();

		while(k.hasMoreElements())
		{
			String id = (String)k.nextElement();
			MessageFormatter session = (MessageFormatter)activeSessions.remove(id);
			session.close();
		}

		handler.closeAll();
		super.close();
		started = false;
	}

	@Override
	public void registerDriver(String driver, DataSourceFactory factory)
	{
		handler.registerDriver(driver, factory);
	}

	/**
	 * Sets the logger passed to the data source registry and to new sessions.
	 */
	@Override
	public void setLogger(Logger3 l)
		throws Exception
	{
		logger = l;
		handler.setLogger(l);
	}

	/**
	 * Whether the channel with the given name exists and is active.
	 */
	@Override
	public boolean hasSession(String name)
	{
		TdsChannel c = (TdsChannel)getChannels().get(name);
		return (c == null) ? false : c.isActive();
	}

	@Override
	public void writeStartElement(String settings)
		throws Exception
	{
		super.applySetting(settings);
	}

	/**
	 * Adds a user that may log in from localhost; the password is kept hashed as the MySQL
	 * native password check reads it.
	 */
	@Override
	public void addUser(String name, String password)
	{
		if(users == null)
			users = new Vector<NamedValue3>();

		NamedValue3 user = new NamedValue3("localhost", name, NamedValue3.toHashedString(password));
		users.add(user);
	}

	/**
	 * Adds a database; the name must not be empty or already in use.
	 *
	 * @param name the name of the database.
	 * @param description the description (connection string) of the database.
	 * @param driver the driver name its data source is registered under.
	 */
	@Override
	public void addDatabase(String name, String description, String driver)
	{
		if(name == null || name.length() == 0)
			throw new ServiceException(Messages4.format("The database name cannot be empty."));
		TableItem table = findDatabase(name);
		if(table != null)
			throw new ServiceException(Messages4.format("The database '{0}' already exists.", new Object[]{name}));

		table = new TableItem(name, driver, description);
		this.databases.add(table);
	}

	/**
	 * Grants a user rights on the named database, if that database exists.
	 */
	@Override
	public void addGrant(String parentName, String user, int flags)
	{
		TableItem table = findDatabase(parentName);
		if(table != null)
			table.addEntry(user, flags);
	}

	/**
	 * Sets the certificate to use for SSL.
	 */
	@Override
	public void setSslCertificate(Object cert)
		throws Exception
	{
		super.setCertificate((KeyCertificate2)cert);
	}

	/**
	 * Sets the TCP port that the server will listen on.
	 */
	@Override
	public void setLevel(int port)
	{
		setListeningPort(port);
	}

	public boolean isTransactionsEnabled()
	{
		return transactionsEnabled;
	}

	public SessionVariables getVariables()
	{
		return variables;
	}

	/**
	 * Assigns the value of a property or variable.
	 */
	@Override
	public void setProperty(String name, Object value)
		throws Exception
	{
		if(StringUtil.namesEqual("ListeningPort", name))
			setListeningPort((Integer)value);
		else if(StringUtil.namesEqual("SSLCert", name))
			setCertificate((KeyCertificate2)value);
		else if(StringUtil.namesEqual("KeepAlive", name))
			setKeepAlive(((Boolean)value).booleanValue());
		else if(StringUtil.namesEqual("KeepAliveTime", name))
			setKeepAliveTime(((Integer)value).intValue());
		else if(StringUtil.namesEqual("KeepAliveInterval", name))
			setKeepAliveInterval(((Integer)value).intValue());
		else if(StringUtil.namesEqual("MaxConnections", name))
			setMaxConnections(((Integer)value).intValue());
		else if(variables.hasVariable(name))
			variables.setVariable(name, (String)value);
		else
			applyOption(new ConfigOption(name + "=" + value));
	}

	/**
	 * Checks the license type for this component.
	 */
	@Override
	public void writeXmlNamespace(String license, String edition)
		throws Exception
	{
		if(!"PRO".equals(license)
			&& !"ENT".equals(license)
			&& !"SRRF".equals(license)
			&& !"1SRV".equals(license))
			throw Messages4.createException("checkLicense", Messages4.format(
				"The MySQL Remoting feature is only available with a server license of the {0}."),
				new Object[]{edition});
	}

	/**
	 * Gets or sets the value of a property.
	 */
	@Override
	protected String handleConfig(ConfigOption param) throws ServiceException
	{
		if(param.matchesName("InternalDataTrace"))
		{
			if(param.isValueless())
				return "" + traceEnabled;
			else
				traceEnabled = param.getBoolean();
		}
		else if(param.matchesName("EnableTransactions"))
		{
			if(param.isValueless())
				return "" + transactionsEnabled;
			else
				transactionsEnabled = param.getBoolean();
		}
		else if(param.matchesName("RequireSSL"))
		{
			if(param.isValueless())
				return "" + (super.getCertificate() != null);
			else if(!param.getBooleanValue())
				setCertificate((KeyCertificate2)null);
		}
		else if(param.matchesName("EnableGrant"))
		{
			if(param.isValueless())
				return "" + grantEnabled;
			else
				grantEnabled = param.getBoolean();
		}
		else if(variables.hasVariable(param.getName()))
			variables.setVariable(param.getName(), param.getValue());
		else
			return super.handleConfig(param);
		return "";
	}

	private TableItem findDatabase(String database)
	{
		if(this.databases != null)
		{
			for(int dbNum = 0; dbNum < this.databases.size(); dbNum++)
			{
				TableItem database1 = this.databases.get(dbNum);
				if((database1 != null) && database.equalsIgnoreCase(database1.name))
					return database1;
			}
		}
		return null;
	}

	/**
	 * @param name the name of the user to search.
	 * @return the user that was found, or null.
	 */
	public NamedValue3 findUserByName(String name)
	{
		if(users == null || StringUtil.isEmpty(name))
			return null;
		synchronized(lock)
		{
			Iterator<NamedValue3> iter = users.iterator();

			while(iter.hasNext())
			{
				NamedValue3 user = iter.next();

				if(name.equalsIgnoreCase(user.second))
					return user;
			}

			return null;
		}
	}

	/**
	 * Gets the data source registered for the given database.
	 */
	StorageDriver openDatabase(TableItem table)
		throws FunctionException
	{
		return handler.getDataSource(table.title, table.description, protocolName);
	}

	/**
	 * Creates a session for a client connection, passing it copies of
	 * the current settings, databases and users.
	 */
	@Override
	protected TdsChannel createConnection(Socket connection, String clientId)
	{
		MessageFormatter session = new MessageFormatter(this, connection, clientId, logger);
		ScopeInfo scope = new ScopeInfo();
		scope.isDistinct = super.getCertificate() != null;
		scope.isStar = traceEnabled;
		scope.isOrdered = transactionsEnabled;
		scope.isGrouped = grantEnabled;
		scope.globalScope = variables.clone();

		scope.tables = new ArrayList<TableItem>();
		if(this.databases != null)
		{
			for(TableItem table : this.databases)
				scope.tables.add(table.clone());
		}

		scope.joins = new ArrayList<NamedValue3>();
		if(users != null)
		{
			for(NamedValue3 user : users)
				scope.joins.add(user.clone());
		}

		session.initSession(scope);
		activeSessions.put(clientId, session);

		return session;
	}

	private class NoOpListener implements Connection2
	{
		@Override
		public void onKeyValue(String key, String value) {}
	}

	@Override
	protected void notifyText(String event, int code, String message)
	{
		if(listener != null)
			listener.logEvent(event, code, message);
	}

	@Override
	protected void notifyFlags(String host, int port, boolean[] accept)
	{
		if(listener != null)
			listener.setFlags(host, port, accept);
	}

	@Override
	protected void notifyWarning(String event, int code, String message)
	{
		if(listener != null)
			listener.logWarning(event, code, message);
	}

	@Override
	protected void notifyInfo(String event, int code, String message)
	{
		if(listener != null)
			listener.logFailure(event, code, message);
	}
}
