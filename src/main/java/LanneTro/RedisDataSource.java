package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class RedisDataSource implements ProtocolChannel,
                                        Connection3,
                                        MetadataProvider
{

  public static final int EXECTYPE_REGULAR = 1;
  public static final int EXECTYPE_BULK = 2;

//----------------- INTERNAL VARIABLES -----------------
  private RedisBatchExecutor              batchExec   = null;
  private RedisSession                    session     = null;


  private static Hashtable<String,QueryContext> contextList = new Hashtable<>();

  @Override
  public ConnectionHandle connection()
  {
    return null;
  }

  @Override
  public ResultSet2 getschemas(CallContext context) throws Exception
  {
    MetadataProvider m = (MetadataProvider)ClassCache.instance.create(ConfigKey.QueryEvaluation);
    m.setSession(session);
    return m.getschemas(context);
  }
  
  @Override
  public RedisSession getSession()
  {
    return session;
  }
  
  @Override
  public void setSession(RedisSession session)
  {
    this.session = session;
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
  public TableInfo[] listSchemas(String schemaNamePattern) throws Exception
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
    QueryContext context = getQueryContext(session.getProperty("_userconnection"));
    synchronized(context) {
      String catalog = "CData";
      String schema = "Redis";
      List<TableInfo3> tables = new ArrayList<>();
      if(context.getSettings().definedTables.size() > 0) {
        Enumeration<String> keys = context.getSettings().definedTables.keys();
        while(keys.hasMoreElements()) {
          String key = keys.nextElement();
          NameValuePair2 pattern = context.getSettings().definedTables.get(key);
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
  public Column[] getColumns(String catalogName,
                    String schemaName,
                    String tableName) throws Exception
  {
    QueryContext context = getQueryContext(session.getProperty("_userconnection"));
    return context.getColumns("CData", "Redis", tableName);
  }


  @Override
  public IndexInfo[] getIndexes(String catalogName, String schemaName, String tableNamePattern) throws Exception
  {
    throw new NotSupportedException("Get_indexes is not supported.");
  }

  @Override
  public ProcedureInfo[] getProcedures(String catalogName, String schemaNamePattern, String procedureNamePattern) throws Exception
  {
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


  @Override
  public QueryResult executeStatement(CallContext context) throws Exception
  {
    return null;
  }


  @Override
  public QueryResult execute(CallContext context,
                               FunctionCollection functions, int batchop) throws Exception
  {
    QueryContext query = getQueryContext(session.getProperty("_userconnection"));
    return query.execute(context, functions, batchop);
  }


  @Override
  public void prepare() throws Exception
  {
  }

  @Override
  public void connect() throws Exception
  {
    QueryContext context = getQueryContext(session.getProperty("_userconnection"));
    context.open();
    initBatchExecutor(context);
  }

  @Override
  public void disconnect() throws Exception
  {
    QueryContext context = removeQueryContext(session.getProperty("_userconnection"));
    if (context != null) {
        context.close();
    }
  }

  @Override
  public Connection3 getWrappedConnection() throws Exception
  {
    return null;
  }

  @Override
  public void setConnectionProperties(ConnectionProperties2 conProps)
  {
  }

  @Override
  public ConnectionProperties2 getConnectionProperties()
  {
    return null;
  }

  @Override
  public void addBatch(SqlStatement fms) throws Exception
  {
    this.addBatchWithParams(fms, new FunctionCollection());
  }

  @Override
  public void addBatchWithParams(SqlStatement fms, FunctionCollection functions) throws Exception
  {
    batchExec.add(fms, functions);
  }

  @Override
  public void clearBatch() throws Exception
  {
    batchExec.clear();
  }


  @Override
  public int[] executeBatch() throws Exception
  {
    return batchExec.executeAll();
  }

  @Override
  public int getBatchResult(int idx)
  {
    return batchExec.getUpdateCount(idx);
  }

  @Override
  public Exception getBatchError(int idx)
  {
    return batchExec.getException(idx);
  }

  @Override
  public int getBatchCount()
  {
    return batchExec.size();
  }



//----------------- HELPER FUNCTIONS -----------------

  private QueryContext removeQueryContext(String id) throws FunctionException
  {
    synchronized(contextList) {
      if (contextList.containsKey(id) == true) {
        return contextList.remove(id);
      }
      return null;
    }
  }

  private QueryContext getQueryContext(String id) throws FunctionException
  {
    synchronized(contextList) {
      QueryContext context = null;
      if (contextList.containsKey(id) == true) {
        context = contextList.get(id);
      } else {
        context = new QueryContext(session.getEnvironment(), id,
                                   session,
                                   buildSettings());
        contextList.put(id, context);
      }
      return context;
    }
  }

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
      if(StringUtil.isEmpty(settings.patternSeparator)) {
          settings.patternSeparator = ":";
      }
      if(StringUtil.isEmpty(pattern)) {
          settings.customTablePattern = false;
          settings.tablePatterns = new String[]{"*" + settings.patternSeparator + "*" };
      }
      else {
          settings.customTablePattern = true;
          // the pattern may be a comma separated list
          settings.tablePatterns = StringUtil.split(pattern, ",");
      }
      // Parse the DefineTables
      String definetable = session.getProperty("DefineTables");
      if(!StringUtil.isEmpty(definetable)) {
          String[] tmptable = StringUtil.split(definetable, ",");
          for(int i = 0; i < tmptable.length; i ++) {
              String[] table = StringUtil.split(tmptable[i], "=");
              if(table.length == 2) {
                  settings.definedTables.put(StringUtil.normalize(table[0]), new NameValuePair2(table[0], table[1]));
              }
          }
      }
      // Parse the IgnoreTypeErrors
      String types = session.getProperty("ignoretypeerrors");
      if(!StringUtil.isEmpty(types)) {
          String[] tmp = StringUtil.tokenize(types, ',');
          settings.ignoredTypeErrors = new int[tmp.length];
          for(int i = 0; i < tmp.length; i ++) {
              String typestr = tmp[i];
              if(typestr.equals("*")) {
                  settings.ignoredTypeErrors = new int[0];
                  break;
              }
              else {
                  settings.ignoredTypeErrors[i] = SchemaMetadata.typeFromName(typestr);
              }
          }
      }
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

  private void logMessage(int verbosity, String message) throws FunctionException {
        if(session != null && session instanceof RedisConnection2) {
          ((RedisConnection2)session).log(message, verbosity);
      }
  }

  private void initBatchExecutor(QueryContext context) throws Exception
  {
    batchExec = new RedisBatchExecutor(context, session);
  }

}
