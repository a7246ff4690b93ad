package LanneTro;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the TDS Daemon, basically the management for the daemon.
 */
public class TdsDaemon extends DelegatingWriter
  implements XmlWriterSink {
  /**
   * Upper bound on concurrent sessions; nothing shown here checks it, so the MaxConnections
   * setting is what reaches the parent.
   */
  public static final int MAX_SESSIONS = 1000;
  /**
   * Shared by every daemon in the process; stays within 1..0xfffe and is handed out as session ids
   * under stateLock.
   */
  static private int sequenceId = 1;
  private static String protocolName = "TDS";
  private static String daemonName = "Example TDS Daemon";
  private LogListener2 listener;
  private boolean started;
  private Vector<CaseInsensitiveList> rules = new Vector();
  private ConnectionInfo config = new ConnectionInfo();
  private Vector<UserGrant> grants = new Vector();
  private SessionResources serverVariables;
  private boolean enableGrant = true;
  /**
   * One static lock passed to every instance, so all daemons serialize on the same monitor.
   */
  static private Object lock = new Object();
  private DataSourceRegistry handler;
  private Logger3 logger;
  /**
   * Static and public, so a single instance is shared across all daemons.
   */
  public static EdPrivateKeyData sharedPool = new EdPrivateKeyData();

  /**
   *Create a new Tds daemon.
   */
  public TdsDaemon(Object owner) {
    super(owner, lock);
    this.started = false;
    this.setMode(2);
    this.handler = new DataSourceRegistry();
  }

  /**
   * Set the listener of the server.
   * @param listener the listener
   */
  @Override
  public void setListener(LogListener2 listener) {
    this.listener = listener;
  }

  /**
   * Get the current protocol name.
   *
   * @return a string value indicating the current protocol name.
   */
  @Override
  public String getCurrentName() {
    return protocolName;
  }

  /**
   * Connects: sets up the
   * server variables and starts the daemon once.
   *
   * @exception ServiceException when unable to start the daemon
   */
  @Override
  public void connect() throws ServiceException {
    // The started flag makes a repeated connect a no-op, so initialize runs once per daemon.
    if (!this.started) {
      this.initialize();
      try {
        // started is set only after setRunning succeeds, so a failed start can be retried by
        // calling connect again.
        this.setRunning(true);
        this.started = true;
      }
      catch (ServiceException e) {
        // Rewraps with only the message text, which drops the original stack trace.
        throw new ServiceException(ServiceException.messageOf(e));
      }
    }
  }

  /**
   * closes the sessions and the registered data sources.
   */
  @Override
  public void close() {
    //close the Tds sessions
    for (Enumeration e = this.sessions.keys();
         e.hasMoreElements(); ) {
      // Each session is removed while the keys are being enumerated, so no session can be closed
      // twice by a later close.
      String key = (String) e.nextElement();
      TdsSession s = (TdsSession)this.sessions.remove(key);
      s.closeResources();
    }
    // Data sources close after every session, so no session is left holding a driver that has
    // already been closed.
    this.handler.closeAll();

    super.close();
  }

  /**
   * Adds a rule.
   *
   * @param s rule value
   * @param desc description
   * @param base rule name
   * @exception ServiceException on empty or duplicate value
   */
  @Override
  public void addDatabase(String s, String desc, String base) 
  throws ServiceException {
    // A rule value must be non-empty and unique ignoring case; findRule compares with
    // equalsIgnoreCase.
    if (s == null || s.equals(""))
      throw new ServiceException(ErrorCodes4.missingRuleName);
    if (this.findRule(s) != null)
      throw new ServiceException(ErrorCodes4.duplicateRule(s));

    CaseInsensitiveList from = new CaseInsensitiveList();
    from.value = s;
    from.description = desc;
    from.name = base;
    this.rules.add(from);
  }

  /**
   * Add a user name/password grant.
   *
   * @param name the user name
   * @param val the password
   * @exception Exception on empty user name or password
   */
  @Override
  public void addUser(String name, String val) throws Exception {
    // Empty user names or passwords are rejected, but duplicate users are allowed; checkGrant
    // accepts the first pair that matches.
    if (name == null || name.equals(""))
      throw new ServiceException(ErrorCodes4.missingUserName);
    if (val == null || val.equals(""))
      throw new ServiceException(ErrorCodes4.missingPassword);

    UserGrant nameValue = new UserGrant();
    nameValue.user = name;
    nameValue.password = val;
    this.grants.add(nameValue);
  }

  /**
   * Passes the element on to the parent class.
   *
   * @param elementName a string value
   * @exception Exception when the parent class fails
   */
  @Override
  public void writeStartElement(String elementName)
    throws Exception {
    super.applySetting(elementName);
  }

  /**
   * Applies a named setting; unknown names are passed on as options.
   *
   * @param name the setting name
   * @param value the value to write.
   * @exception Exception when the setting can not be applied
   */
  @Override
  public void setProperty(String name,
                          Object value) throws Exception {

    // Names match through sameText; anything not listed here goes to the parent as a "name=value"
    // option.
    if (FunctionUtil.sameText(name, "ProgramName"))
      this.config.programName = (String) value;
    else if (FunctionUtil.sameText(name, "EnableGrant"))
      this.enableGrant = FunctionUtil.toBoolean( (String) value, false);
    else if (FunctionUtil.sameText(name, "ListeningPort"))
      this.setListeningPort( (Integer) value);
    else if (FunctionUtil.sameText(name, "KeepAliveTime"))
      this.setKeepAliveTime( ( (Integer) value).intValue());
    else if (FunctionUtil.sameText(name, "MaxConnections"))
      this.setMaxConnections( ( (Integer) value).intValue());
    else
      super.applyOption(new ConfigOption(name + "=" + value));
  }

  @Override
  public void startDocument() {
    this.startService();
  }

  /**
   * Sets the certificate to use for SSL.
   *
   * @param certificate the certificate
   * @exception Exception when the parent class fails
   */
  @Override
  public void setSslCertificate(Object certificate) throws Exception {
    super.setCertificate( (KeyCertificate2) certificate);
  }

  /**
   * Adds <strong>user</strong> to the rule whose value is <strong>database</strong>.
   *
   * @param database the rule value
   * @param user the user to add
   * @param flags the access flags of the grant.
   * @exception Exception on invalid usage
   */
  @Override
  public void addGrant(String database, String user, int flags) throws Exception {
    // Works on a snapshot, but the elements are the live rule objects, so add changes the stored
    // rule. Only the first rule whose value matches is changed; an unknown rule value is silently
    // ignored.
    CaseInsensitiveList[] ruleList = this.getRules();
    if (ruleList != null && ruleList.length > 0) {
      for( CaseInsensitiveList i : ruleList) {
        if(FunctionUtil.sameText(i.value, database)) {
          // put the grant in the list
          i.add(user);
          return;
        }
      }
    }
  }

  /**
   * Registers a data source factory.
   *
   * @param name the name to register under.
   * @param factory the factory.
   */
  @Override
  public void registerDriver(String name, DataSourceFactory factory) {
    this.handler.registerDriver(name, factory);
  }

  @Override
  public void setLevel(int port) {
    // The level value is used as the listening port.
    super.setListeningPort(port);
  }

  /**
   * set the most connections served at once
   * @param count the most connections served at once
   */
  @Override
  public void setMaxConnections(int count) {
    super.setMaxConnections(count);
  }

  @Override
  public void setKeepAliveTime(int millis) throws ServiceException {
    super.setKeepAliveTime(millis);
  }

  @Override
  public void setKeepAliveInterval(int millis) throws ServiceException {
    super.setKeepAliveInterval(millis);
  }

  @Override
  public void setKeepAlive(boolean value) throws ServiceException {
    super.setKeepAlive(value);
  }

  /**
   * set the logging system
   */
  @Override
  public void setLogger(Logger3 l) throws Exception {
    this.handler.setLogger(l);
    this.logger = l;
  }

  /**
   * Whether the channel with the given name exists and is active.
   */
  @Override
  public boolean hasSession(String name) {
    TdsChannel c = (TdsChannel) this.getChannels().get(name);
    // An unknown channel name counts as inactive.
    return (c == null) ? false : c.isActive();
  }

  /*
   * Checks that the license allows TDS remoting.
   */
  @Override
  public void writeXmlNamespace(String beLicense, String productName) throws Exception {
    // Only the exact, case-sensitive codes ENT, SRRF and 1SRV pass; a null license fails.
    if (!("ENT".equals(beLicense) || "SRRF".equals(beLicense) || "1SRV".equals(beLicense)))
      throw Messages4.createException("checkLicense", Messages4.format(
                                                    "The TDS Remoting feature is only available with the Enterprise server license of the {0}."), new Object[] {productName});
  }

  /**
   * Passes a message to the listener, if any.
   *
   * @param dsn the data source name
   * @param category the category
   * @param msg the message
   */
  @Override
  protected void notifyText(String dsn, int category , String msg) {
    if (this.listener != null)
      this.listener.logEvent(dsn, category, msg);
  }

  /**
   * Passes flags to the listener, if any.
   *
   * @param dsn the data source name
   * @param sFlags the flag value
   * @param oFlags the flags
   */
  @Override
  protected void notifyFlags(String dsn, int sFlags, boolean[] oFlags) {
    if (this.listener != null)
      this.listener.setFlags(dsn, sFlags, oFlags);
  }

  /**
   * Passes a warning to the listener, if any.
   *
   * @param dsn the data source name
   * @param category the category
   * @param msg the message
   */
  @Override
  protected void notifyWarning(String dsn, int category , String msg) {
    if (this.listener != null)
      this.listener.logWarning(dsn, category, msg);
  }

  /**
   * Passes a failure to the listener, if any.
   *
   * @param dsn the data source name
   * @param category the category
   * @param msg the message
   */
  @Override
  protected void notifyInfo(String dsn, int category , String msg) {
    // Despite the name, info notices go to the listener's logFailure.
    if (this.listener != null)
      this.listener.logFailure(dsn, category, msg);
  }

  public void sendData(String dsn, byte[] val) {
    if (this.listener != null)
      this.listener.writeData(dsn, val);
  }

  public void sendRaw(String dsn, byte[] val) {
    if (this.listener != null)
      this.listener.readData(dsn, val);
  }

  /**
   * Passes a record to the listener, if any.
   *
   * @param dsn the data source name
   * @param id the id
   * @param schema the schema name
   * @param entityString the entity
   * @param entityName the entity name
   * @param columnFlags the flags
   */
  protected void notifyRecord(String dsn, byte[] id, 
                               String schema, 
                               String entityString, String entityName, boolean[] columnFlags) {
    if (this.listener != null)
      this.listener.onNotify(dsn, id, schema, entityString, entityName, columnFlags);
  }

  /**
   * Get the data source of a rule.
   *
   * @param rule the rule
   */
  StorageDriver resolveRule(CaseInsensitiveList rule) throws
  FunctionException {
    // The rule's name and description select the data source, always under the "TDS" protocol.
    return this.handler.getDataSource(rule.name, rule.description, protocolName);
  }

  /**
   * Open a current connection.
   *
   * @return a new connection
   */
  @Override
  protected TdsChannel createConnection(Socket connection, String name) {
    TdsSession t = new TdsSession(this, connection, name, this.logger);
    // A session that fails to open is still returned and still gets an id, but it is never added
    // to sessions, so closing the daemon will not close it.
    if (t.open())
      this.sessions.put(name, t);
    // stateLock guards the static sequence counter so two connections never take the same id at
    // once.
    synchronized (stateLock) {
      try {
        t.setSpid(this.nextSequence());
      } catch (ProtocolException pe) {
        // A failed setSpid is only logged; the session goes on running without that id.
        this.logger.log(0, name, ServiceException.messageOf(pe));
      }
    }
    return t;
  }

  /**
   * findRule and return the rule.
   *
   * @return the associated rule, or null.
   */
  private CaseInsensitiveList findRule(String s) {
    for( CaseInsensitiveList i : this.rules) {
      if(s.equalsIgnoreCase(i.value))
        return i;
    }
    return null;
  }

  /**
   * Returns the rules available for the given grant.
   */
  public CaseInsensitiveList[] getRulesFor(String grant) {
    Vector v = new Vector();
    // A null rules list or an empty grant gives an empty array. When EnableGrant is false, every
    // rule is returned.
    if (this.rules != null && !FunctionUtil.isEmpty(grant)) {
      synchronized (stateLock) {
        //otherwise, search
        for( CaseInsensitiveList i : this.rules) {
          if (this.enableGrant == false || i.contains(grant))
            v.add(i);
        }
      }
    }
    return (CaseInsensitiveList[]) v.toArray(new CaseInsensitiveList[0]);
  }

  /**
   * Get a list of server variables.
   */
  public SessionResources getServerVariables() {
    return this.serverVariables;
  }

  /**
   * Returns a copy of the rules.
   */
  public CaseInsensitiveList[] getRules() {
    // Cloning first means callers can change the returned array without changing the stored rules.
    Vector v = (Vector) this.rules.clone();
    CaseInsensitiveList[]tbls = new CaseInsensitiveList[v.size()];
    for (int i = 0; i < tbls.length; i++)
      tbls[i] = (CaseInsensitiveList) v.get(i);
    return tbls;
  }

  /**
   * Checks that the user name and password match a grant.
   */
  public void checkGrant(String userName, String password) throws ProtocolException {
    for( UserGrant e : this.grants) {
      // A null user or password here throws NullPointerException; with no grants, every login
      // fails with code 14.
      if (e.user.equals(userName) && e.password.equals(password)) {
        return;
      }
    }
    throw new ProtocolException(14, ErrorCodes4.invalidGrant(userName));
  }


  /**
   * return the config info.
   */
  public ConnectionInfo getConfig() {
    return this.config;
  }

  /**
   * Sets up the server variables and the type registry.
   */
  private void initialize() {
    this.serverVariables = new SessionResources();
    try {
      // The second @@VERSION call sets the value after the first one declared its type. Declaring
      // the type must come first.
      this.serverVariables.setVariable("@@SPID", DataType.INT2);
      this.serverVariables.setVariable("@@VERSION", DataType.NVARCHAR);
      this.serverVariables.setVariable("@@VERSION", TdsDaemon.daemonName);
    }
    catch (ProtocolException pe) {
      // Failures here are only logged, so the daemon still starts even if the variables or types
      // are only partly set up.
      this.logger.log(0, null,
                    ServiceException.messageOf(pe));
    }
    try {
      TypeRegistry.initRegistry();
    }
    catch (Exception ex) {
      this.logger.log(0, null, ServiceException.messageOf(ex));
    }
  }


  private short nextSequence() {
    //wrap around
    if (TdsDaemon.sequenceId == 0xffff)
      TdsDaemon.sequenceId = 1;
    return (short) (TdsDaemon.sequenceId++ & 0xffff);
  }
}
