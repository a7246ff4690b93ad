/*
 * Serves a Redis driver's connection and metadata calls. Each connection's RedisClient is kept in
 * a static table keyed by the session's "_userconnection" property. getQueryContext creates the
 * client on first use from settings read off the session; open starts the client and creates the
 * batch executor; close removes it from the table and closes it. Metadata reports a fixed catalog
 * "CData" and schema "Redis". Transaction calls do nothing, and autocommit is always true.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class RedisDataSource implements ProtocolChannel,
                                        Connection3,
                                        QueryEvaluator
{

  public static final int EXECTYPE_REGULAR = 1;
  public static final int EXECTYPE_BULK = 2;

//----------------- INTERNAL VARIABLES -----------------
  private RedisBatchExecutor              batchExec   = null;
  private RedisSession                    session     = null;


  /**
   * Shared by all instances; two instances whose sessions carry the same "_userconnection" value
   * use the same client.
   */
  private static Hashtable<String,RedisClient> contextList = new Hashtable<>();

  public ConnectionHandle connection()
  {
    return null;
  }

  @Override
  public Fetcher analyze(CallContext context) throws Exception
  {
    // Each call creates a new evaluator and gives it this instance's session before delegating.
    QueryEvaluator m = (QueryEvaluator)ClassCache.instance.create(ConfigKey.QueryEvaluation);
    m.setSchema(session);
    return m.analyze(context);
  }
  
  @Override
  public RedisSession getSchema()
  {
    return session;
  }
  
  @Override
  public void setSchema(RedisSession session)
  {
    this.session = session;
  }

  /**
   * The owner is the Redis connection whose session this provider serves.
   */
  @Override
  public void setConnection(Connection6 connection)
  {
    // The cast requires the connection to also be a RedisSession, or a ClassCastException is
    // thrown.
    setSchema((RedisSession)connection);
  }

  @Override
  public void setSession(RedisSession session)
  {
    setSchema(session);
  }

  @Override
  public boolean getAutoCommit() throws Exception
  {
    return true;
  }


//----------------- CONNECTION METHODS -----------------
  @Override
  public void setAutoCommit(boolean disable) throws Exception
  {
  }

  @Override
  public void commit() throws Exception
  {
  }

  @Override
  public void rollback() throws Exception
  {
  }
  
  @Override
  public void beginTransaction() throws Exception
  {
  }

  @Override
  public int getTransactionIsolation() throws Exception
  {
    return 0;
  }

  @Override
  public void setTransactionIsolation(int level) throws Exception
  {
  }

  @Override
  public void clearWarnings() throws Exception
  {
  }

  @Override
  public String[] getCatalogs() throws Exception
  {
    String[] vals = new String[1];
    vals[0] = "CData";
    return vals;
  }

  @Override
  public TableInfo[] getSchemas(String schemaNamePattern) throws Exception
  {
    TableInfo[] vods = new TableInfo[1];
    vods[0] = new TableInfo("CData", "Redis", null);
    return vods;
  }

  @Override
  public TableInfo3[] getTables(String catalogName,
                       String schemaNamePattern,
                       String tableNamePattern)
    throws Exception
  {
    // Locks the client so the table list is built from one consistent set of settings and names.
    // Defined tables come first, then the fixed "Keys" table, then whatever the client reports.
    RedisClient context = getQueryContext(session.getProperty("_userconnection"));
    synchronized(context) {
      String catalog = "CData";
      String schema = "Redis";
      List<TableInfo3> tables = new ArrayList<>();
      // Hashtable enumeration order is not defined, so defined tables can appear in any order.
      if(context.getSettings().definedTables.size() > 0) {
        Enumeration<String> keys = context.getSettings().definedTables.keys();
        while(keys.hasMoreElements()) {
          String key = keys.nextElement();
          NameValuePair2 pattern = context.getSettings().definedTables.get(key);
          // Uses the name as the user wrote it; the map key is only its normalised upper-case
          // form.
          tables.add(new TableInfo3(catalog, schema, pattern.name, "TABLE", null, 
                  null, false, null));
        }
      }
      tables.add(new TableInfo3(catalog, schema, "Keys", "TABLE", null, null, false, null));
      String[] objects = context.getTableNames();
      for(int i = 0; i < objects.length; i ++) {
        tables.add(new TableInfo3(catalog, schema, objects[i], "TABLE", 
                null, null, false, null));
      }
      return tables.toArray(new TableInfo3[tables.size()]);
    }
  }

  @Override
  public TableInfo3[] getViews(String catalogName,
                            String schemaName,
                            String procedureName)
    throws Exception
  {
    return new TableInfo3[0];
  }

  @Override
  public ColumnInfo2[] getColumns(String catalogName,
                    String schemaName,
                    String tableName) throws Exception
  {
    RedisClient context = getQueryContext(session.getProperty("_userconnection"));
    return context.getColumns("CData", "Redis", tableName);
  }


  @Override
  public IndexInfo[] getIndexes(String catalogName, String schemaName, String tableNamePattern) throws Exception
  {
    // Index metadata is not offered; callers get NotSupportedException rather than an empty array.
    throw new NotSupportedException("Get_indexes is not supported.");
  }

  @Override
  public ProcedureInfo[] getProcedures(String catalogName, String schemaNamePattern, String procedureNamePattern) throws Exception
  {
    // Reports one procedure, "Flush", with no parameters.
    ProcedureInfo[] vfod = new ProcedureInfo[1];
    vfod[0] = new ProcedureInfo("CData", "Redis",
                                "Flush",
                                "PROCEDURE", "", null);
    return vfod;
  }

  @Override
  public ProcedureParamInfo[] getProcedureParameters(String catalogName,
                                String schemaNamePattern,
                                String procedureNamePattern)
    throws Exception
  {
    return new ProcedureParamInfo[0];
  }


  /**
   * Only the overload that takes parameters and a batch option runs queries; this one and prepare
   * return null.
   */
  @Override
  public QueryResult execute(CallContext context) throws Exception
  {
    return null;
  }


  @Override
  public QueryResult execute(CallContext context,
                               ParameterList functions, int batchop) throws Exception
  {
    RedisClient query = getQueryContext(session.getProperty("_userconnection"));
    return query.execute(context, functions, batchop);
  }


  @Override
  public QueryResult prepare(CallContext context) throws Exception
  {
    return null;
  }

  @Override
  public void open() throws Exception
  {
    // Creates the client if needed before opening it; the batch executor is bound to that client,
    // so the batch methods need open to have run first.
    RedisClient context = getQueryContext(session.getProperty("_userconnection"));
    context.open();
    initBatchExecutor(context);
  }

  @Override
  public void close() throws Exception
  {
    // Removed from the shared table before closing, so a later call with the same id builds a
    // fresh client with fresh settings.
    RedisClient context = removeQueryContext(session.getProperty("_userconnection"));
    if (context != null) {
        context.close();
    }
  }

  @Override
  public ConfigContext getConfigContext()
  {
    // Requires the session to be a RedisConnection2.
    return ((RedisConnection2)session).getDriverInfo();
  }

  /**
   * Each command is one round trip that has ended when the call returns, so there is nothing
   * running to cancel.
   */
  @Override
  public void cancel() throws Exception
  {
  }

  /**
   * Statements are sent when they run; only a batch is held, and it runs with readColumnTypes.
   */
  @Override
  public void flush() throws Exception
  {
  }

  /**
   * Drops the statements queued for the current use.
   */
  @Override
  public void release() throws Exception
  {
    // Before open there is no executor and nothing to drop.
    if (batchExec != null)
      batchExec.clearBatch();
  }

  @Override
  public Connection3 getDelegate()
  {
    return null;
  }

  @Override
  public void setParent(ConnectionProperties2 conProps)
  {
  }

  @Override
  public ConnectionProperties2 getParent()
  {
    return null;
  }

  @Override
  public void execute(SqlStatement fms) throws Exception
  {
    // Runs the statement with an empty parameter list.
    this.execute(fms, new ParameterList());
  }

  @Override
  public void execute(SqlStatement fms, ParameterList functions) throws Exception
  {
    // batchExec is null until open is called, so these delegating methods throw
    // NullPointerException before that.
    batchExec.execute(fms, functions);
  }

  @Override
  public void clearBatch() throws Exception
  {
    batchExec.clearBatch();
  }


  @Override
  public int[] readColumnTypes() throws Exception
  {
    return batchExec.readColumnTypes();
  }

  @Override
  public int getFieldLength(int idx)
  {
    return batchExec.getFieldLength(idx);
  }

  @Override
  public Exception errorFor(int idx)
  {
    return batchExec.errorFor(idx);
  }

  @Override
  public int getFieldCount()
  {
    return batchExec.getFieldCount();
  }



//----------------- HELPER FUNCTIONS -----------------

  private RedisClient removeQueryContext(String id) throws FunctionException
  {
    // Returns null when the id is unknown, which close treats as nothing to close.
    synchronized(contextList) {
      if (contextList.containsKey(id) == true) {
        return contextList.remove(id);
      }
      return null;
    }
  }

  private RedisClient getQueryContext(String id) throws FunctionException
  {
    // The lock makes lookup and insertion one step, so concurrent callers with one id share a
    // single client.
    synchronized(contextList) {
      RedisClient context = null;
      if (contextList.containsKey(id) == true) {
        context = contextList.get(id);
      } else {
        // Settings are read only here, when the client is first created; later property changes do
        // not reach a cached client.
        context = new RedisClient(id,
                                   session,
                                   buildSettings());
        contextList.put(id, context);
      }
      return context;
    }
  }

  /**
   * Copies session properties into a settings object, using defaults of port 6379, verbosity 3,
   * logical database 0 and a row scan depth of 50.
   */
  private Reader2 buildSettings() throws FunctionException {
      Reader2 settings = new Reader2();
      settings.server = session.getProperty("server");
      settings.port = StringUtil.parseInt(session.getProperty("port"), 6379);
      settings.password = session.getProperty("password");
      settings.authScheme = session.getProperty("authscheme");
      settings.logFile = session.getProperty("Logfile");
      settings.verbosity = StringUtil.parseInt(session.getProperty("Verbosity"), 
              3);
      settings.maxLogFileSize = session.getProperty("maxlogfilesize");
      settings.logicalDatabase = StringUtil.parseInt(session.getProperty("logicaldatabase"), 0);
      settings.rowScanDepth = StringUtil.parseInt(session.getProperty("RowScanDepth"), 50);
      String pattern = session.getProperty("tablepattern");
      settings.patternSeparator = session.getProperty("patternseparator");
      // An empty separator becomes ":", so the default table pattern is "*:*".
      if(StringUtil.isEmpty(settings.patternSeparator)) {
          settings.patternSeparator = ":";
      }
      if(StringUtil.isEmpty(pattern)) {
          settings.customTablePattern = false;
          settings.tablePatterns = new String[]{"*" + settings.patternSeparator + "*" };
      }
      else {
          // Set when the user supplied a pattern; otherwise only the single default pattern is
          // used.
          settings.customTablePattern = true;
          // the pattern may be a comma separated list
          settings.tablePatterns = StringUtil.split(pattern, ",");
      }
      // Parse the DefineTables
      String definetable = session.getProperty("DefineTables");
      // "Users=user:*,Orders=order:*" yields two entries keyed USERS and ORDERS; an item without
      // exactly one "=" is skipped.
      if(!StringUtil.isEmpty(definetable)) {
          String[] tmptable = StringUtil.split(definetable, ",");
          for(int i = 0; i < tmptable.length; i ++) {
              String[] table = StringUtil.split(tmptable[i], "=");
              if(table.length == 2) {
                  settings.definedTables.put(StringUtil.normalize(table[0]).toUpperCase(), new NameValuePair2(table[0], table[1]));
              }
          }
      }
      // Parse the IgnoreTypeErrors
      String types = session.getProperty("ignoretypeerrors");
      if(!StringUtil.isEmpty(types)) {
          // The array is sized to the token count, and each token becomes a SQL type code.
          String[] tmp = StringUtil.tokenize(types, ',');
          settings.ignoredTypeErrors = new int[tmp.length];
          for(int i = 0; i < tmp.length; i ++) {
              String typestr = tmp[i];
              // A "*" anywhere replaces the list with an empty array and stops parsing, so
              // "INTEGER,*" gives an empty array.
              if(typestr.equals("*")) {
                  settings.ignoredTypeErrors = new int[0];
                  break;
              }
              else {
                  settings.ignoredTypeErrors[i] = SchemaMetadata.getSqlTypeCode(typestr);
              }
          }
      }
      // Firewall and SSL values are copied as given; only the port, UseSSL and certificate store
      // type are parsed.
      settings.firewallType = session.getProperty("FirewallType");
      settings.firewallServer = session.getProperty("FirewallServer");
      settings.firewallPort = StringUtil.parseInt(session.getProperty("FirewallPort"), 0);
      settings.firewallUser = session.getProperty("FirewallUser");
      settings.firewallPassword = session.getProperty("FirewallPassword");
      settings.useSSL = StringUtil.parseBoolean(session.getProperty("UseSSL"),
                                                         false);
      settings.sslServerCert = session.getProperty("SSLServerCert");
      settings.sslClientCert = session.getProperty("SSLClientCert");
      settings.sslClientCertSubject = session.getProperty("SSLClientCertSubject");
      settings.sslClientCertPassword = session.getProperty("SSLClientCertPassword");
      settings.sslClientCertType = StringUtil.parseCertStoreType(session.getProperty("SSLClientCertType"));


      return settings;
  }

  /**
   * Logs only through a RedisConnection2 session, which takes the message first and the verbosity
   * second.
   */
  private void logMessage(int verbosity, String message) throws FunctionException {
        if(session != null && session instanceof RedisConnection2) {
          ((RedisConnection2)session).log(message, verbosity);
      }
  }

  private void initBatchExecutor(RedisClient context) throws Exception
  {
    // Replaces any earlier executor, so calling open again discards statements still queued.
    batchExec = new RedisBatchExecutor(context, session);
  }

}
