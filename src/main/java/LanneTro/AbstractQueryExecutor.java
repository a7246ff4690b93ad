/*
 * Holds the session, connection, statement and query settings given to its constructor so that
 * subclasses implementing open and readRecords can run a request through one shared session. A
 * subclass calls prepareRequest. That method pushes the query, parameters, behavior, connection
 * and a label into the session context and installs two binders. It then registers an optional row
 * collector and writes the method name chosen by a type code into the caller's option table before
 * handing the table to the session. loadEntity instantiates an entity class found by query id in a
 * shared static map, and cancel closes the session.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.List;

/**
 * <p>
 * Base class for record sources that run a query through a data provider
 * session.
 * </p>
 *
 */
public abstract class AbstractQueryExecutor implements RecordSource
{
    protected RedisDataProvider session;

    protected ScriptCatalog reader;

    protected RedisConnection2 connection;

    protected BaseStatement statement;

    protected AbstractStatement3 dataAccess;

    protected Object queryId;

    protected int behavior;

    protected CallContext callContext;

    protected ParameterList parameters;

    protected int options;

    protected Notifier context;

    protected Hashtable properties;

    /**
     * Null unless loadEntity found an entry for queryId; every loadEntity call first clears it.
     */
    ProcedureCall entityCache;

    public AbstractQueryExecutor( RedisDataProvider session, RedisConnection2 connection, BaseStatement statement,
            ScriptCatalog reader, CallContext callContext, ParameterList parameters, int behavior, Object queryId, int options,
            Notifier context, Hashtable properties, AbstractStatement3 dataAccess )
    {
        this.session = session;
        this.connection = connection;
        this.statement = statement;
        this.reader = reader;
        this.callContext = callContext;
        this.parameters = parameters;
        this.behavior = behavior;
        this.queryId = queryId;
        this.options = options;
        this.context = context;
        this.properties = properties;
        this.dataAccess = dataAccess;

    }

    @Override
    public abstract void open() throws Exception;

    @Override
    public abstract List<MetadataRow> readRecords() throws Exception;

    /**
     * Returns the connection associated with this executor.
     *
     * @return connection
     */
    public RedisConnection2 getConnection()
    {
        return connection;
    }

    // Cancels the running request: closing the session stops its transport.
    public void cancel()
    {
        session.close();
    }

    // Load our entity if one is defined.
    protected void loadEntity() throws Exception
    {

        entityCache = null;

        // Both the null test on the shared map and the key test must pass; otherwise entityCache
        // stays null.
        if( ClassCache.entityDefinitions != null && ClassCache.entityDefinitions.containsKey( queryId ) )
        {

            entityCache = (ProcedureCall) ThreadUtils.createInstance( ClassCache.entityDefinitions.get( (String) queryId ) );
        }

    }

    // Prepares the session for the request
    protected void prepareRequest( CallContext callContext, ParameterList parameters, SqlStatement query, int behavior,
            Hashtable customOptions, int type, RowCollector collector ) throws FunctionException
    {
        // Binding happens before the collector and options are set. The value stored as "queryid"
        // is the call context's label, or an empty string when no call context is given, not the
        // queryId field.
        bindRequestParams( connection, query, parameters, behavior, callContext == null ? "" : callContext.getLabel() );

        if( collector != null )
        {

            session.addCollector( collector );

        }

        // Type codes 0 to 4 map to GET, POST, MERGE, DELETE and GETDELETED; for example, type 2
        // puts "MERGE". Any other code leaves the table as the caller filled it.
        switch( type )
        {

            case 0:

                customOptions.put( "@x-http-method", "GET" );

                break;

            case 1:

                customOptions.put( "@x-http-method", "POST" );

                break;

            case 2:

                customOptions.put( "@x-http-method", "MERGE" );

                break;

            case 3:

                customOptions.put( "@x-http-method", "DELETE" );

                break;

            case 4:

                customOptions.put( "@x-http-method", "GETDELETED" );

                break;

            default:

                break;

        }

        // customOptions must be non-null whenever type is 0 to 4, because put is called on it. The
        // whole table goes to the session, including entries the caller added.
        session.setOptions( customOptions );

    }

    // Binds a request
    private void bindRequestParams( RedisConnection2 connection, SqlStatement query, ParameterList parameters, int behavior, String queryId ) throws FunctionException
    {
        ( (ConnectionHandle) session.getContext() ).getConfiguration().options.bindQuery = true;

        ( (ConnectionHandle) session.getContext() ).getConfiguration().options.bindParameters = true;

        // Put the service bindings into the context.
        session.getContext().setObject( "query", query );

        session.getContext().setObject( "parameters", parameters );

        session.getContext().setObject( "behavior", behavior );

        session.getContext().setObject( "connection", connection );

        session.getContext().setObject( "queryid", queryId );

        session.getContext().setObject( "dataaccess", dataAccess );

        // The "logger" entry holds the connection's type registry.
        session.getContext().setObject( "logger", connection.getTypeRegistry() );

        // The binder array is built anew on each call from the connection and query passed in.
        CipherSpecBase[] binders = {
                new ConnectionPropertyAccessor( connection ), new AdoQueryItem( query, parameters, behavior )
        };

        session.setBinders( binders );

        // No "statement" entry is set when this executor was built without a statement.
        if( statement != null )
        {

            session.getContext().setObject( "statement", statement );

        }

    }

}
