/*
 * Runs a named object: open picks an execution path and routes rows into a RowCollector, which
 * readRecords returns afterwards. A cached entity is executed directly. Otherwise a script file
 * built from the schema and object names runs if it exists, and if not, the object's SQL text from
 * the reader runs. An unknown name is reported through the connection.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Executes compiled pseudo objects and raw scripts.
 */
class ObjectScriptExecutor extends AbstractQueryExecutor {
  /**
   * Assigned only in open, so readRecords relies on open having run first.
   */
  private RowCollector resultCollector;
  public ObjectScriptExecutor(RedisDataProvider storage, RedisConnection2 connection, BaseStatement reader,
      ScriptCatalog session, PreparedHandle procedure, ParameterList parameters, int options, Object tableName,
      int rowLimit, Notifier funcMap, Hashtable performerManager, AbstractStatement3 resultSetBuilder) {
    super(storage, connection, reader, session, procedure, parameters, options, tableName, rowLimit, funcMap,
        performerManager, resultSetBuilder);
  }

  /** Starts execution. */
  @Override
  public void open() throws Exception {
    this.loadEntity();

    if (properties == null)
      properties = new Hashtable();
    resultCollector = new RowCollector();

    SqlStatement ddlQuery = callContext == null ? null : callContext.getStatement();
    // properties is non-null here, and the collector created just above receives the rows.
    prepareRequest(callContext, parameters, ddlQuery, behavior, properties, options, resultCollector);

    if (entityCache != null) {
      session.execute(entityCache);
    } else {
      String schemaName = connection.resolveName(connection.getQualifiedSchema(), false);
      String objectName = StringUtil.getObjectName(session.getHandle(), (String) queryId);
      String textName = StringUtil.getDisplayName(session.getHandle(), (String) queryId);
      String scriptName = StringUtil.getScriptPath(schemaName, objectName);

      // check for script first
      if (StringUtil.isScriptFile(scriptName)) {
        runScript(scriptName);
        return;
      }
      String sql = reader.getScript(objectName);

      if (StringUtil.isNullOrEmpty(sql)) {
        String schemaProp = connection.getSchemaProperty();
        if (schemaProp != null && schemaProp.length() > 0) {
          // The error names the object with the schema property in front when that property is
          // non-empty, as in "sales.Orders".
          textName = schemaProp + "." + textName;
        }
        connection.reportError(Messages.format("Invalid object name '{0}'.", new Object[]{textName}), 2);
      } else
        runStatement(sql, objectName, schemaName);
    }
  }

  /**
   * Returns the records as a list of meta data rows.
   * 
   */
  @Override
  public List<MetadataRow> readRecords() throws Exception {
    List list = resultCollector.getRows();

    // A null row list becomes an empty list, so callers never receive null.
    return list == null ? new ArrayList() : list;
  }

  /**
   * Runs the script with the given name.
   */
  private void runScript(String scriptName) throws FunctionException {
    ((ConnectionHandle) session.getHandle()).runScript(scriptName);
  }

  /**
   * Executes the object's statement text in a new request context.
   */
  private void runStatement(String sql, String objectName, String schemaName) throws FunctionException {
    // Create the context for this action, and set the source url.
    RequestContext fc = ((ConnectionHandle) session.getHandle()).createContext();
    FileExecution action = new FileExecution(null);
    // Source options are set on the new context before execute, so the request runs against the
    // connection's location.
    fc.getOptions().useSource = true;
    fc.getOptions().sourceUrl = connection.getLocation3();

    // make the request.
    action.setSource(schemaName, objectName, sql, null, null);
    action.execute(fc);
  }
}
