package GardeZa;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class that wraps a native connection, sets up its logging and closes
 * sessions that have been idle for too long.
 */
public abstract class AbstractConnection {
	
	/** the verbosity setting for logging */
	public static String VERBOSITY_PROPERTY = "Verbosity";
    
	/** the name of the log file to create */
	public static String LOG_FILE_PROPERTY = "LogFile";
	
	/** the format for logging the messages */
	public static String LOG_FORMAT_PROPERTY = "LogFormat";
	
    /** the host name for this connection */
    protected String host = "";
    
    /** the user name for this connection */
    protected String userName = "";
    
    /** the closed flag */
    protected boolean closed = false;
    
    /** the native connection */
    private NativeConnection connection = null;
    
    /** the connection listener */
    private SoaRecord listener = new SoaRecord(this);
    
	/** the idle timeout in minutes */
	private int idleTimeout = -1;
    
    /** the verbosity level for logging */
    private int verbosity = 1;
    
    /** the full path to the log file */
    private String logFile = null;
    
    /** the format for the data logged */
    private int logFormat = 0;
    
    /** the logger instance */
    private Logger3 logger = null;
    
    /** the timer used to check for idle sessions */
    private IdleTimer timer = null;
    
    /** the time each session was last used */
	private Hashtable<String, Date> lastUsed = new Hashtable<String, Date>();
    
	
    /**
     * Initialize the properties for the connection.
     */
    protected AbstractConnection() {
    	
    	// no idle timeout by default
    	this.idleTimeout = -1;
    	
        // default verbosity
        this.verbosity = 1;
        
        // do not set a default log file
        this.logFile = null;
        
        // default log format
        this.logFormat = 0;
    }
    
    /**
     * Set the host or data source name for the connection.
     * @param host the host string
     */
    public void setHost(String host) {
    	// No check is made here; an empty or null host is passed as is to the factory lookup and
    	// to host-scoped options.
    	this.host = host;
    }
    
    /**
     * Set the user name for the connection.
     * @param userName the user name
     */
    public void setUserName(String userName) throws ApiException2 {
    	
    	// save the user name for the connection
    	this.userName = userName;    	
    }
    
    /**
     * Return the protocol name. This value is driver specific.
     * @return the protocol name
     */
    abstract public String getProtocolName();

	/**
	 * Open the native connection, pass the logger and connect to the remote site.
	 */
	public void openConnection() throws Exception {

    	// create and set the provider
    	doConnect();
    	
    	// set the writer for the log messages
    	connection.setLogger(logger);
    	
        // connect to the remote server if a connection was created
        if(connection != null) {
        	// doConnect must assign the native connection before this point; the setLogger call
        	// above runs before the null check, so a subclass that leaves it null fails there
        	// rather than here.
        	connection.connect();
        }
	}
    
    /**
     * Close the native connection and stop the idle timer.
     * @throws Exception if an error occurs
     */
    public void close() throws Exception {
    	// The field is cleared in finally so that a failing native close still leaves this object
    	// without a connection, and later option calls become no-ops.
    	try {
            // close the connection if it was created
            if(connection != null) {
            	connection.close();
            }
    	}
    	finally {
    		connection = null;
    	}
    	
    	// check if the timer was created
		try {
			
			// close and clear the timer
	        if(timer != null) {
	        	// The timer is shut down even if closing the connection threw, but the
	        	// connection's exception then propagates after the timer is cleared.
	        	timer.shutdown();
		    }
		}
		finally {
			timer = null;
		}
    }

    /**
     * Run a script. The name/value pairs of the script are set on a test
     * connection that is then opened and closed.
     * @param script the script to process
     * @throws Exception if an error occurs
     */
    public void executeScript(String script) throws Exception {
    
    	// create the class used to parse the script
    	ScriptParser parser = new ScriptParser(script);
    	
    	// create a connection that can be used to test the connection
    	AbstractCsvConnection conn = new EvalContext(getDriverName());
    	
    	// create the record used to store the name/values
    	MfRecord record;
    	// Each name/value pair from the script is applied in order, so a later duplicate name
    	// overrides an earlier one on the test connection.
    	while( (record = parser.next()) != null) {
    		conn.setProperty(record.name, record.value);
    	}
    	
    	// open and connect, an error with code 600 is ignored
    	try {
    		conn.open();
    		conn.connectProvider();
    	}
    	catch(ApiException2 e) {
    		// Only an ApiException2 whose source is exactly "600" is swallowed; any other source,
    		// or any other exception type, leaves the method after the test connection is closed.
    		if(!StringUtil.areEqual("600", e.getSource())) {
    			throw e;
    		}
    	}
    	finally {
    		// Errors from closing the test connection are discarded so they never hide the result
    		// of open or connect.
    		try {
    			conn.close();
    		}
    		catch(Exception ignore) {
    			// ignore any exceptions
    		}
    	}
    }

    /**
     * Add a user to the native connection, if one exists.
     * @param user the user name
     * @param password the password of the user
     * @throws Exception if an error occurs
     */
    public void addUser(String user, String password) throws Exception {

    	// check if there is a valid native connection
    	if(connection != null) {
			connection.addUser(user, password);
    	}
    }

	/**
	 * Add a database and its connection string to the native connection.
     * @param database the name of the database
     * @param connectionString the connection string of the database
	 * @throws Exception if an error occurs
	 */
	public void addDatabase(String database, String connectionString) throws Exception {
		
    	// check if there is a valid native connection
        if(connection != null) {
			connection.addDatabase(database, connectionString, host);
        }
	}
	
	/**
	 * Grant a user access to a database on the native connection.
     * @param database the name of the database
     * @param user the user granted access to the database
	 * @throws Exception if an error occurs
	 */
	public void addGrant(String database, String user) throws Exception {
		
    	// check if there is a valid native connection
        if(connection != null) {
        	// The scope value 31 is passed through unchanged to the native connection.
			connection.addGrant(database, user, 31);
        }
	}

	/**
	 * Set the TLS certificate of the native connection.
	 * @param storeType the certificate store type
	 * @param store the certificate store
	 * @param password the store password
	 * @param subject the certificate subject
	 * @throws Exception if an error occurs
	 */
	public void setSslCertificate(int storeType, String store, String password, String subject)
		throws Exception {
		
    	// check if there is a valid native connection
        if(connection != null) {
			connection.setSslCertificate(new KeyContainer(storeType, store, password, subject));
        }
	}
	
	/**
	 * Enable or disable TCP no-delay on the native connection.
	 * @param value true to enable no-delay, otherwise false
	 * @throws Exception if an error occurs
	 */
	public void setNoDelay(boolean value) throws Exception {
		
    	// check if there is a valid native connection
        if(connection != null) {
        	connection.setNoDelay(value);
        }
	}
	
	/**
	 * Set the maximum number of connections the native connection accepts.
	 * @param count the maximum number of connections
	 * @throws Exception if an error occurs
	 */
	public void setMaxConnections(int count) throws Exception {
		
    	// check if there is a valid native connection
        if(connection != null) {
        	connection.setMaxConnections(count);
        }	
	}
	
	/**
	 * Set the timeout in seconds.
	 * @param count the timeout in seconds
	 * @throws Exception if an error occurs
	 */
	public void setTimeoutSeconds(int count) throws Exception {
		
		// set the timeout for this connection
		int timeout = 1000 * count;
		
		// the default time between retries is 1 second
		int interval = 1000;
		
    	// check if there is a valid native connection
        if(connection != null) {
        	// Example: 30 seconds becomes a 30000 ms timeout with a fixed 1000 ms retry interval;
        	// large counts overflow int, since the multiplication is done in int.
        	connection.setKeepAliveTime(timeout);
        	connection.setKeepAliveInterval(interval);
        	connection.setKeepAlive(true);
        }
	}
	
	/**
	 * Set the port the native connection listens on.
	 * @param port the port
	 * @throws Exception if an error occurs
	 */
	public void setListeningPort(int port) throws Exception {
		
		// check if there is a valid native connection
        if(connection != null) {
			connection.setListeningPort(port);
        }
	}
	
    /**
     * Apply a property to this driver.
     * @param name the name of the property
     * @param value the value to set
     * @throws Exception if an error occurs
     */
    public void applyProperty(String name, Object value) throws Exception {

    	// Verbosity, log file and log format are kept locally and only take effect on the next
    	// initLogger call; every other name goes to the native connection as a string, and is
    	// dropped when no connection exists.
    	if(name.equalsIgnoreCase(VERBOSITY_PROPERTY)) {
    		// save the verbosity level
            	this.verbosity = ((Integer) value).intValue();
    	}
    	else if(name.equalsIgnoreCase(LOG_FILE_PROPERTY)) {

    		// save the log file
            this.logFile = (String) value;
    	}
    	else if(name.equalsIgnoreCase(LOG_FORMAT_PROPERTY)) {

    		// save the log format
            this.logFormat = ((Integer) value).intValue();
    	}
    	else if(connection != null) {
    		// set the property on the native connection
                connection.setProperty(name, (Object) value.toString());
    	}
    }
	
	/**
	 * Set the idle timeout value.
	 * @param timeout the idle timeout in minutes
	 */
	public void setIdleTimeout(int timeout) {
		
		// save the idle timeout value
		this.idleTimeout = timeout;
		
		// clear any existing timer and host list for the current timer
		if(timer != null) {
			// Replacing the timer also forgets every recorded session time, so sessions are only
			// tracked again after their next markUsed call.
			timer.shutdown();
			timer = null;
			lastUsed.clear();
		}
		
		// only create a timer if the timeout is defined
		if(this.idleTimeout > 0) {
			// create the task timer object
			timer = new IdleTimer();
			// Idle checks run every 5 seconds from the start, while the timeout is in minutes, so
			// a session expires up to about 5 seconds after it crosses the limit.
			timer.schedule(new FlushTask(this), 0, 5000);
		}
	}

	/**
	 * Initialize the logger if a log file was specified.
	 */
	public void initLogger() {
		
	    // create the logger instance if a log file exists
	    if(!StringUtil.isEmpty(logFile)) {
	        // The logger picks up the verbosity and format that applyProperty saved before this
	        // call; changes made afterwards need another initLogger call.
	        logger = new FileLogger(logFile, verbosity, logFormat);
	    }
	    else {
	        logger = null;
	    }
	}
	
	/**
	 * Log a message at level 2 without additional arguments.
	 * @param message the message to log
	 */
	public void logLine(String message) {
	    if(logger != null) {
	        // The message is always printed to standard output, whether or not a log file is
	        // configured.
	        logger.log(2, "", message);
	    }
	
	    // dump to standard output to be consistent
	    System.out.println(message);
	}
	
	/**
	 * Log a message at level 2 formatted with arguments.
	 * @param name the name associated with the message
	 * @param ignored unused placeholder
	 * @param message the message to log
	 * @param args the array of message arguments
	 */
	public void logFormattedInfo(String name, int ignored, String message, String[] args) {
	    
	    // start with the unformatted message
	    String msg = message;
	    if(args != null && args.length > 0) {
	        // Formatting is skipped when no arguments are given, so a message with placeholders
	        // but no args is logged literally.
	        msg = StringUtil.format(message, args);
	    }
	    
	    if(logger != null) {
	        logger.log(2, name, msg);
	    }
	
	    // dump to standard output to be consistent
	    System.out.println(msg);
	}
	/**
	 * Log a message at level 0 without additional arguments.
	 * @param message the message to log
	 */
	public void logMessage(String message) {
	    if(logger != null) {
	        logger.log(0, "", message);
	    }
	
	    // dump to standard output to be consistent
	    System.out.println(message);
	}
	
	/**
	 * Log a message at level 0 formatted with arguments.
	 * @param name the name associated with the message
	 * @param ignored the unused placeholder
	 * @param message the message to log
	 * @param args the array of message arguments
	 */
	public void logFormattedTrace(String name, int ignored, String message, String[] args) {
	    
	    // start with the unformatted message
	    String msg = message;
	    if(args != null && args.length > 0) {
	        msg = StringUtil.format(message, args);
	    }
	    
	    if(logger != null) {
	        logger.log(0, name, msg);
	    }
	
	    // dump to standard output to be consistent
	    System.out.println(msg);
	}
	
	/**
	 * Convert a byte array to a hex string representation.
	 * @param buffer the buffer to examine
	 * @return the string representation
	 */
	public static String toHexString(byte[] buffer) {
			
		// declare the builder
		StringBuilder builder = new StringBuilder();
		if(buffer == null) {
			// A null buffer yields " (N/A)"; an empty buffer yields a single space.
			builder.append(" (N/A)");
		}
		else {		
			// iterate over the buffer and convert each byte to a hex string
			StringBuilder bstr = new StringBuilder();
			for(int ctr=0; ctr<buffer.length; ctr++) {
							
				// get the next byte
				byte id = buffer[ctr];
				
				// add a comma followed by space after the first
				if(ctr > 0) {
					bstr.append(", ");
				}
				
				// append the value to the builder
				bstr.append(String.format("0x%x", id));
			}
			builder.append(" ").append(bstr.toString());
		}
		return builder.toString();
	}
    
	/**
	 * Each call to this method will result in examining the list of sessions and
	 * dropping any session that has been idle longer than the idle timeout.
	 */
	void expireIdleSessions() {
		
		// copy the keys from the hash table and add to the array
		String[] keys; 
		// Keys are copied under the lock so that dropping sessions, which calls into the native
		// connection, happens without holding the map lock.
		synchronized(this.lastUsed) {
			
			// copy the keys from the hash table and add to the array
			keys = new String[this.lastUsed.size()];
			
			int ctr = 0;
			Enumeration<String> e = this.lastUsed.keys();
			while(e.hasMoreElements()) {
				keys[ctr++] = e.nextElement();
			}
		}
		
		// iterate over the keys and look for expired sessions
		for(int ctr=0; ctr<keys.length; ctr++) {
			
			// Each key is handled on its own; a failure on one key does not stop the others, and
			// the key stays in the map to be checked again on the next tick.
			try {
				String key = keys[ctr];
						
				boolean expired = false;
				synchronized(this.lastUsed) {
					
					// only check if the key still exists
					if(this.lastUsed.containsKey(key)) {
						
						// get the last used date and check if expired
						Date last = this.lastUsed.get(key);
						// Integer division truncates: 119 seconds gives 1 minute, so with a
						// timeout of 1 a session expires only after 120 seconds.
						long secs = (new Date().getTime() - last.getTime()) / 1000;
						if(secs/60 > this.idleTimeout) {
							expired = true;
						}
					}
				}

				if(expired) {
					try {
						
						// expire this session
						dropEntry(key);						
					}
					finally {
						// remove the entry if it still exists
						try {
							// The entry is removed even when dropEntry throws, so a session that
							// fails to drop is not retried.
							synchronized(this.lastUsed) {
								
								// remove the entry if it still exists
								if(this.lastUsed.containsKey(key)) {
									this.lastUsed.remove(key);
								}
							}
						}
						catch(Exception e) {
							// skip any exception
						}
					}
				}
			}
			catch(Exception ignore) {
				// ignore any error, another attempt is made next time through
			}
		}
	}
	
	/**
	 * Mark a session as used.
	 * @param key the host/session key
	 * @param delete if true the host is removed
	 */
	public void markUsed(String key, boolean delete) {
		
		// Updates take the same lock as expireIdleSessions, so a session touched during a check is
		// seen either before or after the check, never half-updated.
		synchronized(this.lastUsed) {
			
			// only add a value if not removing
			if(delete) {
				if(this.lastUsed.containsKey(key)) {
					this.lastUsed.remove(key);
				}
			}
			else {
				// drop the entry if the session does not exist
				if(!hasOption(key)) {
					
					// remove the old host
					if(this.lastUsed.containsKey(key)) {
						this.lastUsed.remove(key);
					}
				}
				else {
					// add the current date as the last used
					this.lastUsed.put(key, new Date());
				}
			}
		}		
	}

    /**
     * Have the native connection check the licence of the feature.
     * @param command the command
     * @param payload the payload
     * @throws Exception if an error occurs
     */
    protected void sendCommand(String command, String payload) throws Exception {
    	if(connection != null) {
    		connection.checkLicense(command, payload);
    	}
    }
    
    /**
     * Connect to the native provider.
     * @throws Exception if an error occurs
     */
    abstract protected void doConnect() throws Exception;

	abstract protected String getDriverName();

	abstract protected ResourceFactory createFactory();
    
    /**
     * Create the native connection for the host and user name, closing any
     * existing one first.
     * @throws ApiException2 if an error occurs
     */
    public void initializeConnection() throws ApiException2 {
        
        // close any existing connection
        if(connection != null) {
        	// The old connection is closed before the lookup; if the lookup then fails, the field
        	// holds null.
        	connection.close();
        }
        
        // Lookup the connection based upon the user name
        connection = createFactory().lookup(this.host, this.userName, this.listener);
        if(connection == null) {
            // The message reports the user name in the protocol slot and the host in the product
            // slot.
            throw ErrorText.createException("", ErrorText.format("The {0} protocol is not supported in this version of {1}.", 
                    new Object[] { this.userName, this.host }), new Object[0]);
        }
        
        // register the listener with the native connection
        this.connection.setListener(listener);
    }
    
    /**
     * Determine if the session associated with the host has an option. If no
     * option exists, then the session does not exist.
     * @param host the host for the session
     * @return true if has option, otherwise false
     */
    private boolean hasOption(String host) {
    	
    	// only check if the connection exists
    	if(connection != null) {
    		// Without a native connection every session is reported as missing, so markUsed
    		// removes the key.
    		return connection.hasSession(host);
    	}
    	return false;
    }
    
    /**
     * Drop the entry associated with the specified host.
     * @param host the host to drop
     * @throws Exception if an error occurs
     */
    private void dropEntry(String host) throws Exception {
    	if(connection != null) {
    		connection.dropSession(host);
    	}    	    	
    }
}
