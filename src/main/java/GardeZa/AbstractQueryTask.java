/*
 * Base for query tasks that keeps its constructor-supplied collaborators in protected fields and
 * leaves execute and fetchRows to subclasses. A subclass calls loadCallback to resolve the
 * ExpressionSource registered for queryId. It calls prepareRequest before issuing a request. That
 * method publishes the query, parameters, offset, connection, query id, data access and registry
 * into the CsvProvider's context, installs two function providers and optionally adds a hook. Only
 * then does it set the headers carrying the chosen method.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.List;

public abstract class AbstractQueryTask implements RequestOperation {

  protected CsvProvider context;
  protected CsvSystemScripts statementFactory;

  /**
   * Holds the AbstractDataStatement, which bindContext publishes as "statement" only when
   * non-null; connectionHolder is the object getConnection returns and bindContext uses.
   */
  protected AbstractDataStatement connection;
  protected AbstractCsvConnection connectionHolder;
  protected ChainedDataSource dataAccess;

  protected Object queryId;

  protected int behavior;

  protected Query logger;
  protected Hashtable options;

  protected ExecutionContext parameters;
  ExpressionSource callback;

  protected int queryMode;
  protected CallType queryOptions;

  public AbstractQueryTask(CsvProvider context,
                   AbstractCsvConnection connectionHolder,
                   AbstractDataStatement connection,
                   CsvSystemScripts statementFactory, Query logger,
                   ExecutionContext parameters, int behavior, Object queryId,
                   int queryMode,
                   CallType queryOptions, Hashtable options,
                   ChainedDataSource dataAccess) {

    this.context = context;
    this.connectionHolder = connectionHolder;
    this.connection = connection;
    this.statementFactory = statementFactory;
    this.logger = logger;
    this.parameters = parameters;
    this.behavior = behavior;
    this.queryId = queryId;
    this.queryMode = queryMode;
    this.queryOptions = queryOptions;
    this.options = options;
    this.dataAccess = dataAccess;
  }

  @Override
  public abstract void execute() throws Exception;

  @Override
  public abstract List<ConnectionSettings4> fetchRows() throws Exception;

  public AbstractCsvConnection getConnection() {
    return this.connectionHolder;
  }

  /**
   * Resets callback first, so it stays null when the registry is null or has no entry for queryId.
   * When an entry exists, queryId must be a String for the cast below to succeed.
   */
  protected void loadCallback() throws Exception {
    this.callback = null;
    if (CsvProviderRegistry.aliases != null) {
      if (CsvProviderRegistry.aliases.containsKey(queryId)) {
        this.callback = (ExpressionSource) ThreadUtil.createInstance(CsvProviderRegistry.aliases.get((String) queryId));
      }
    }
  }

  protected void prepareRequest(Query l, ExecutionContext parameters,
                                SqlText query, int offset, Hashtable headers,
                                int method, ContextHook ace) throws
      ApiException2 {

    // The offset argument fills bindContext's behavior parameter, so it is stored under "behavior"
    // and passed to QueryItem; a null query logger gives an empty query id.
    bindContext(this.connectionHolder, query, parameters,
                offset, l == null ? "" : l.getQueryId());

    if (ace != null) {
      this.context.addHook(ace);
    }

    // Codes 0 to 4 select GET, POST, MERGE, DELETE and GETDELETED; any other code leaves
    // "@x-http-method" as the caller's headers already had it.
    switch (method) {
      case 0:
        headers.put("@x-http-method", "GET");
        break;
      case 1:
        headers.put("@x-http-method", "POST");
        break;
      case 2:
        headers.put("@x-http-method", "MERGE");
        break;
      case 3:
        headers.put("@x-http-method", "DELETE");
        break;
      case 4:
        headers.put("@x-http-method", "GETDELETED");
        break;
    }

    this.context.setHeaders(headers);
  }

  /**
   * Requires getContext() to return an RsbContext, because both option writes cast it, and a
   * non-null conn, whose registry is stored under "logger".
   */
  private void bindContext(AbstractCsvConnection conn, SqlText query,
                           ExecutionContext parameters,
                           int behavior, String queryid) throws ApiException2 {
    // Only the input parameters are marked as sensitive.
    ( (RsbContext)this.context.getContext()).getRuntime().options.inputsOnly = true;

    // Only values without a password attribute are marked as sensitive.
    ( (RsbContext)this.context.getContext()).getRuntime().options.skipPasswords = true;

    this.context.getContext().setObject("query", query);
    this.context.getContext().setObject("parameters", parameters);
    this.context.getContext().setObject("behavior", Integer.valueOf(behavior));
    this.context.getContext().setObject("connection", conn);
    this.context.getContext().setObject("queryid", queryid);
    this.context.getContext().setObject("dataaccess", this.dataAccess);
    this.context.getContext().setObject("logger", conn.getRegistry());

    FunctionProvider[] resolvers = new FunctionProvider[2];
    resolvers[0] = new ConnectionFunctionProvider(conn);
    resolvers[1] = new QueryItem(query, parameters, behavior);

    this.context.setFunctionProviders(resolvers);

    if(connection != null)
      this.context.getContext().setObject("statement", connection);
  }

}
