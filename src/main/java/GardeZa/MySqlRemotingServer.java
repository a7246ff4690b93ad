package GardeZa;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Server component that holds databases, endpoints, session variables and settings, and hands them
 * to each client session it creates.
 */
public class MySqlRemotingServer 
	extends RowFetcher
	implements RemotingComponent
{
	public static final int defaultPort = 1000;
	
	private Logger3 authProvider;
	private DataSourceRegistry userStore;
	private Vector<PermissionTable> databases;
	private Vector<StringTriple> endpoints;
	/**
	 * Maps client id to session. Entries are added in createSession and removed in closeAll.
	 */
	private Hashtable activeSessions = new Hashtable();
	private boolean traceEnabled;
	private SessionVariables2 variables = new SessionVariables2(new NoOpListener());
	private boolean transactionsEnabled;
	private boolean grantEnabled;
	private static String protocolName = "MYSQL";
	/**
	 * Static, so every instance passes the same lock object to the base class.
	 */
	private static Object LOCK = new Object();
	private boolean started;

	private BlockCipher listener12;


	public MySqlRemotingServer(Object providerLock)
	{
		super(providerLock, LOCK);
		databases = new Vector<PermissionTable>();
		userStore = new DataSourceRegistry();
	}


	@Override
	public void setListener(BlockCipher listener)
	{
		listener12 = listener;
	}


	@Override
	public String getProtocolName()
	{
		return protocolName;
	}


	@Override
	public void start2()
	{
		startServer();
	}


	/**
	 * Opens the server once.
	 */
	@Override
	public void open()
		throws ErrorUtil
	{
		// Repeated calls do nothing until closeAll clears started.
		if(!started)
		{
			setListening(true);
			started = true;
		}
	}


	/**
	 * Closes all active sessions, releases the registered data sources
	 * and closes the server.
	 */
	@Override
	public void closeAll()
	{
		// Each session is taken out of the map before it is closed.
		Enumeration k = activeSessions.keys();

		while(k.hasMoreElements())
		{
			String id = (String)k.nextElement();
			MysqlConnectionHandler session = (MysqlConnectionHandler)activeSessions.remove(id);
			session.close();
		}

		// Data sources are released before the base class closes. started is cleared last, so open
		// can start listening again.
		userStore.releaseAll();
		super.closeAll();
		started = false;
	}


	@Override
	public void setUserCredentials(String driver, DriverFactory info)
	{
		userStore.registerDriver(driver, info);
	}


	@Override
	public void setKeepAliveTime(int time)
		throws ErrorUtil
	{
		super.setKeepAliveTime(time);
	}


	@Override
	public void setKeepAliveInterval(int interval)
		throws ErrorUtil
	{
		super.setKeepAliveInterval(interval);
	}


	@Override
	public void setKeepAlive(boolean keepAlive)
		throws ErrorUtil
	{
		super.setKeepAlive(keepAlive);
	}


	/**
	 * Sets the provider passed to the data source registry and to new sessions.
	 * 
	 * @param provider the provider object.
	 */
	@Override
	public void setAuthProvider(Logger3 provider)
		throws Exception
	{
		// The provider is also handed to every session created after this call. Sessions that
		// already exist keep the provider they were given.
		authProvider = provider;
		userStore.setListener(provider);
	}


	/**
	 * These are aliases for setAuthProvider, open, addEndpoint, createDatabase and
	 * addDatabaseItem.
	 */
	public void setLogger(Logger3 logger) throws Exception { setAuthProvider(logger); }

	/** Opens the server. */
	public void connect() throws ErrorUtil { open(); }

	/** Adds a user: its name and password. */
	public void addUser(String name, String value) { addEndpoint(name, value); }

	/** Adds a database: its name, resource and description. */
	public void addDatabase(String name, String value, String host) { createDatabase(name, value, host); }

	/** Adds an entry to the named database. */
	public void addGrant(String name, String value, int scope) { addDatabaseItem(name, value, scope); }


	/**
	 * Checks the specified variable is set in this class and enabled
	 * 
	 * @param name  Identifier of the variable
	 */
	@Override
	public boolean isVariableEnabled(String name){
		// An unknown name reports false rather than throwing.
		BaseSession var = (BaseSession)getSessions().get(name);
		return (var == null) ? false : var.isEnabled();
	}


	@Override
	public void initialize(String scriptName)
		throws Exception
	{
		super.configure(scriptName);
	}


	/**
	 * Adds an endpoint on localhost to the server.
	 * 
	 * @see StringTriple
	 */
	@Override
	public void addEndpoint(String name, String url)
	{
		if(endpoints == null)
			endpoints = new Vector<StringTriple>();

		// Every endpoint gets host "localhost", and the url is stored through toDigestString, not
		// as given. Duplicate names are not rejected; findEndpoint returns the first match,
		// ignoring case.
		StringTriple endpoint = new StringTriple("localhost", name, StringTriple.toDigestString(url));
		endpoints.add(endpoint);
	}


	/**
	 * Adds a database; the name must not be empty or already in use.
	 * 
	 * @param name the name of the database.
	 * @param resource the resource of the database.
	 * @param description the description of the database.
	 */
	@Override
	public void createDatabase(String name, String resource, String description)
	{
		// findDatabase ignores case, so "Sales" and "sales" count as the same database.
		if(name == null || name.length() == 0)
			throw new ErrorUtil(MessageBundle2.format("The database name cannot be empty."));
		PermissionTable table = findDatabase(name);
		if(table != null)
			throw new ErrorUtil(MessageBundle2.format("The database '{0}' already exists.", new Object[]{name}));

		table = new PermissionTable(name, description, resource);
		this.databases.add(table);
	}


	/**
	 * Adds an entry to the named database, if that database exists.
	 * 
	 * @param parentName the name of the database.
	 * @param child the entry to add.
	 * @param resourcssType the type of the entry.
	 */
	@Override
	public void addDatabaseItem(String parentName, String child, int resourcssType)
	{
		// A database name that is not found is ignored without an error.
		PermissionTable table = findDatabase(parentName);
		if(table != null)
			table.addEntry(child, resourcssType);
	}


	/**
	 * Sets the certificate to use for SSL.
	 * 
	 * @param cert the certificate.
	 */
	@Override
	public void setSslCert(Object cert)
		throws Exception
	{
		// A certificate that is not a KeyContainer throws ClassCastException.
		super.setSslCertificate((KeyContainer)cert);
	}


	/**
	 * Sets the TCP port that the server will listen on.
	 * 
	 * @param port the TCP port value.
	 */
	@Override
	public void setListeningPort(int port)
		throws Exception
	{
		setPort(port);
	}


	/**
	 * Returns the EnableTransactions setting and changes nothing.
	 */
	public boolean resetDefaults()
	{
		return transactionsEnabled;
	}


	public SessionVariables2 getVariables()
	{
		return variables;
	}


	/**
	 * Assigns the value of a property or variable.
	 * 
	 * @param name  Identifier of the property or variable
	 * @param value the new value.
	 */
	@Override
	public void setProperty(String name, Object value)
		throws Exception
	{
		// Known names require Integer or Boolean values, and a null or wrongly typed value throws.
		// Names found in variables need a String value. Any other name is turned into a
		// "name=value" entry and passed to getOrSetProperty.
		if(StringUtil.namesEqual("ListeningPort", name))
			setPort((Integer)value);
		else if(StringUtil.namesEqual("SSLCert", name))
			setSslCertificate((KeyContainer)value);
		else if(StringUtil.namesEqual("SSLAuthenticateClients", name))
			setSslAuthenticateClients(((Boolean)value).booleanValue());
		else if(StringUtil.namesEqual("KeepAlive", name))
			setKeepAlive(((Boolean)value).booleanValue());
		else if(StringUtil.namesEqual("KeepAliveTime", name))
			setKeepAliveTime(((Integer)value).intValue());
		else if(StringUtil.namesEqual("KeepAliveInterval", name))
			setKeepAliveInterval(((Integer)value).intValue());
		else if(StringUtil.namesEqual("MaxConnections", name))
			setMaxConnections(((Integer)value).intValue());
		else if(variables.contains(name))
			variables.set(name, (String)value);
		else
			getOrSetProperty(new ConfigEntry(name + "=" + value));
	}


	/**
	 * Checks the license type for this component.
	 * 
	 * @param license the license type code.
	 * @param edition the edition name used in the error message.
	 */
	@Override
	public void checkLicense(String license, String edition)
		throws Exception
	{
		// Only the four codes listed are accepted. Any other code, including null, throws.
		if(!"PRO".equals(license)
			&& !"ENT".equals(license)
			&& !"SRRF".equals(license)
			&& !"1SRV".equals(license))
			throw new ApiException2("checkLicense", MessageBundle2.format(
				"The MySQL Remoting feature is only available with a server license of the {0}.",
				new Object[]{edition}));
	}


	/**
	 * Gets or sets the value of a property.
	 * 
	 * @param param  the new parameter value.
	 * @returns the value (when property is retrieved) or an empty string (when property is changed).
	 */
	@Override
	protected String getOrSetProperty(ConfigEntry param)
	{
		// Each branch handles both read and write. Writes fall through to the final return "".
		if(param.matches("InternalDataTrace"))
		{
			if(param.isGet())
				return "" + traceEnabled;
			else
				traceEnabled = param.getBooleanValue();
		}
		else if(param.matches("EnableTransactions"))
		{
			if(param.isGet())
				return "" + transactionsEnabled;
			else
				transactionsEnabled = param.getBooleanValue();
		}
		else if(param.matches("RequireSSL"))
		{
			// Reading RequireSSL reports whether a certificate is set. Writing false clears the
			// certificate; writing true changes nothing.
			if(param.isGet())
				return "" + (super.getSslCertificate() != null);
			else if(!param.getBooleanValue())
				setSslCertificate((KeyContainer)null);
		}
		else if(param.matches("EnableGrant"))
		{
			if(param.isGet())
				return "" + grantEnabled;
			else
				grantEnabled = param.getBooleanValue();
		}
		else if(variables.contains(param.getName()))
			variables.set(param.getName(), param.getValue());
		else
			return super.getOrSetProperty(param);
		return "";
	}


	private void setVariable(String name, String value)
	{
		// A null or empty name is ignored.
		if(name != null && name.length() > 0)
			variables.set(name, value);
	}


	/**
	 * @param database        Identifies the database
	 * @return Record of database with specified parameters
	 */
	private PermissionTable findDatabase(String database)
	{
		if(this.databases != null)
		{
			for(int dbNum =0; dbNum < this.databases.size(); dbNum++)
			{
				PermissionTable database1 = this.databases.get(dbNum);
				// Matching ignores case, and null entries are skipped.
				if((database1 != null) && database.equalsIgnoreCase(database1.name))
					return database1; 
			}
		}
		return null;
	}


	/**
	 * @param name the name of the endpoint to search.
	 * @returns the endpont that was found, or null.
	 */
	public StringTriple findEndpoint(String name)
	{
		// The null and empty checks run before the lock is taken.
		if(endpoints == null || StringUtil.isEmpty(name))
			return null;
		synchronized(lock)
		{
			Iterator iter = endpoints.iterator();

			while(iter.hasNext())
			{
				StringTriple endpoint = (StringTriple)iter.next();

				if(name.equalsIgnoreCase(endpoint.user))
					return endpoint;
			}

			return null;
		}
	}


	/**
	 * Gets the data source registered for the given database.
	 * 
	 * @return a DatabaseDriver object
	 */
	DatabaseDriver createConnection(PermissionTable table)
		throws ApiException2
	{
		// The lookup uses the table's title and description, under protocol name "MYSQL".
		return userStore.getDataSource(table.title, table.description, protocolName);
	}


	/**
	 * Creates a session for a client connection, passing it copies of
	 * the current settings, databases and endpoints.
	 * 
	 * @param connection the socket of the client.
	 * @param clientId  The connection ID of the client
	 */
	@Override
	protected BaseSession createSession(Socket connection, String clientId)
	{
		MysqlConnectionHandler session = new MysqlConnectionHandler(this, connection, clientId, authProvider);
		ScopeSettings context = new ScopeSettings();
		// enabled is true whenever a certificate is set. readOnly, verbose and strict come from
		// InternalDataTrace, EnableTransactions and EnableGrant, in that order.
		context.enabled = super.getSslCertificate() != null;
		context.readOnly = traceEnabled;
		context.verbose = transactionsEnabled;
		context.strict = grantEnabled;
		context.globalStore = variables.clone();

		if(this.databases != null)
		{
			context.entries = new ArrayList<PermissionTable>();

			for(PermissionTable table : this.databases)
				context.entries.add(table.clone());
		}

		if(endpoints != null)
		{
			context.filters = new ArrayList<StringTriple>();

			for(StringTriple endpoint : endpoints)
				context.filters.add(endpoint.clone());
		}

		session.initSession(context);
		// A repeated clientId replaces the earlier session in the map.
		activeSessions.put(clientId, session);

		return session;
	}

	/**
	 * Variable change notifications are ignored.
	 */
	private class NoOpListener implements Iterator2
	{
		@Override
		public void variableChanged(String script, String text) {}
	}


	/**
	 * Forwards a status to the listener, if one is set.
	 * 
	 * @param event the name of the event.
	 * @param code the status code.
	 * @param message optional status message.
	 */
	@Override
	protected void fireStatus(String event, int code, String message)
	{
		// Without a listener, status events are dropped.
		if(listener12 != null)
			listener12.onStatus(event, code, message);
	}
	

	/**
	 * Forwards an accepted connection to the listener, if one is set.
	 * 
	 * @param host the host name of the remote client.
	 * @param port the port number the client is connected to.
	 * @param accept true, or false to reject.
	 */
	@Override
	protected void fireAccept(String host, int port, boolean[] accept)
	{
		// Without a listener, the accept array is left as the caller set it.
		if(listener12 != null)
			listener12.onAcceptConnection(host, port, accept);
	}
	

	/**
	 * Forwards a closed connection to the listener, if one is set.
	 * 
	 * @param event the name of the event.
	 * @param port the port number the client is connected to.
	 * @param host the host name of the remote client.
	 */
	@Override
	protected void fireClosed(String event, int port, String host)
	{
		if(listener12 != null)
			listener12.onConnectionClosed(event, port, host);
	}
	
	
	/**
	 * Forwards a received message to the listener, if one is set.
	 * 
	 * @param event the name of the event.
	 * @param port the port number the client is connected to.
	 * @param request the client's request.
	 */
	@Override
	protected void fireMessage(String event, int port, String request)
	{
		if(listener12 != null)
			listener12.onMessageReceived(event, port, request);
	}
	
}
