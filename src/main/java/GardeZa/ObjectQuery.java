/*
 * Runs a query against a named object and gathers its rows in a RowCollector. execute either
 * applies a callback to the execution context or runs a script: a file in the connection's script
 * directory when that file exists, otherwise a script obtained from statementFactory. fetchRows
 * reads the collector that execute created, so execute must run first.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class ObjectQuery extends AbstractQueryTask {

  private RowCollector resultCollector;

  public ObjectQuery(CsvProvider connection, AbstractCsvConnection parent, AbstractDataStatement column, CsvSystemScripts schemaReader,
    Query query, ExecutionContext context, int queryType, Object parameters, int userSuppliedColumnCount,
    CallType queryColumns, Hashtable optionList, ChainedDataSource callback) {
    super(connection, parent, column, schemaReader, query, context, queryType, parameters, userSuppliedColumnCount,
        queryColumns, optionList, callback);
  }

  @Override
  public void execute() throws Exception {
    loadCallback();
    if (options == null)
      options = new Hashtable();

    resultCollector = new RowCollector();
    
    SqlText debugQuery = logger == null ? null : logger.getSqlText();
    // The new collector is handed to prepareRequest before any callback or script runs.
    prepareRequest(logger, parameters, debugQuery, behavior, options, queryMode, resultCollector);
    
    if (callback != null) {
      context.apply(callback);
    }
    else {
      String scriptPath = connectionHolder.resolvePath(connectionHolder.getScriptDirectory(), false);
      String scriptName = StringUtil2.getScriptName(context.getScriptContext(), (String) queryId);
      String execFile = StringUtil2.getObjectName(context.getScriptContext(), (String) queryId);
      String scriptFile = StringUtil2.combinePath(scriptPath, scriptName);
      
      if (StringUtil2.fileExists(scriptFile)) {
        executeFile(scriptFile);
      }
      else {
        String execFileName = statementFactory.getScript(scriptName);
        // With no script at all, the object is reported as invalid and qualified by schema when
        // one is set, so schema main and object orders give main.orders. The message is logged at
        // level 2 and execute returns without throwing.
        if (StringUtil2.isNullOrEmpty(execFileName)) {
          String filename = execFile;
          String databaseName = connectionHolder.getSchemaName();
          if (databaseName != null && databaseName.length() > 0)
            filename = databaseName + "." + filename;
          connectionHolder.log(MessageCatalog.format("Invalid object name '{0}'.", new Object[] { filename }), 2);
          return;
        }
        writeTable(execFileName, scriptName, scriptPath);
      }
    }
  }

  @Override
  public List<ConnectionSettings4> fetchRows() throws Exception {
    List<ConnectionSettings4> results = resultCollector.getRows();
    // A collector with no rows list yields an empty list rather than null.
    if (results == null)
      return new ArrayList<ConnectionSettings4>();
    return results;
  }

  ///// Helpers /////
  
  private void executeFile(String scriptFile) throws ApiException2 {
    ((RsbContext)context.getScriptContext()).runScript(scriptFile);
  }

  private void writeTable(String execFileName, String objName, String path) throws ApiException2 {
    RequestContext requestContext = ((RsbContext)context.getScriptContext()).createRequestContext();
    ExecCall query = new ExecCall(null);
    // The request context is activated and given the connection's execution options before the
    // script is prepared and run.
    requestContext.getSettings().active = true;
    requestContext.getSettings().executionOptions = connectionHolder.getExecutionOptions();
    query.prepare(path, objName, execFileName, null, null);
    query.run(requestContext);
  }
}
