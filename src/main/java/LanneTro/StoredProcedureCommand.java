/*
 * Runs a stored-procedure query: onPrepare blocks non-internal connections on read-only sources,
 * refreshContext resolves positional parameters against the procedure's parameter list and
 * converts datetimes, and executeStatement passes the query, flags, parameters and timeout to the
 * underlying connection. The parameter list is fetched from the connection once and cached in
 * parameterSet.
 */
package LanneTro;

/**
 * Represents a stored procedure statement.
 */
class StoredProcedureCommand extends BaseStatement 
{
    protected ParameterSet parameterSet;
    protected ParameterSet resultSet;


    /**
     * Loaded lazily; the identifier's schema, table and column parts are passed as schema,
     * procedure and package. Any failure becomes a FunctionException and leaves the cache null, so
     * the next call tries again.
     */
    public ParameterSet getNormalizationOptions() throws FunctionException 
    {
        if (parameterSet == null) 
        {
            SqlIdentifier id = createParamSource();

            try 
            {
                String schema = id.getSchema();
                String proc = id.getTable();
                String pkg = id.getColumn();

                parameterSet = new ParameterSet(connection.getProcedureParameters(schema, proc, pkg));
            }
            catch (Exception ex) 
            {
                throw new FunctionException("StoredProcedureStatement", ServiceException.messageOf(ex));
            }
        }

        return parameterSet;
    }

    @Override
    protected QueryResult executeStatement() throws Exception 
    {
        Connection3 c = connection.getConnection();
        CallContext rq = new CallContext(query, getFlags());
        int timeoutSeconds = getTimeoutSeconds();
        return c.execute(rq, parameters, timeoutSeconds);
    }

    /**
     * Connections whose readonly flag is true and which are not internal are rejected before
     * execution.
     */
    @Override
    protected void onPrepare() throws Exception 
    {
        // on a read-only data source, only an internal
        // connection may call a procedure.
        if (connection.getBoolean("readonly", false)
            && ! connection.isInternal()) 
            throw Messages2.create(
                "ExecuteException", "The read-only data source supports only SELECT queries.");
    }

    // Refresh the context (used for args, etc) before calling a command.
    @Override
    protected void refreshContext() throws Exception 
    {
        // refresh the parameters
        ParameterSet argSet = null;
        // Names such as 2 or @2 are positions: @2 is stripped to 2, picks argSet entry 1, and that
        // entry becomes the param's value; names starting with 0 or a letter are skipped.
        if (parameters != null) 
        {
            for (ParamValue param : parameters) 
            {
                String name = param.getName();
                if (name != null && name.length() > 0) 
                {
                    if (name.startsWith("@")) 
                        name = name.substring(1);

                    int position =  -1;
                    char c;
                    if (name.length() > 0 && (((c = name.charAt(0)) >= '1' && c <= '9')))     
                    {
                        try 
                        {
                            position = Integer.parseInt(name);

                            // Loaded only at the first positional name, so calls without one never
                            // query the procedure parameters.
                            if (argSet == null) argSet = getNormalizationOptions(); 
                            // Positions past the list leave the param unchanged; parse or lookup
                            // errors are swallowed by the catch below.
                            if (position - 1 < argSet.size()) 
                            {
                                param.setValue(argSet.getParam(position - 1));
                            }
                        }
                        catch (Exception ex) 
                        {
                            // leave parameters that cannot be resolved unchanged
                        }
                    }
                }
            }
        }

        // make sure that datetimes are in source-datetime format.
        TypeResolver.convertDatetimes(query, parameters, ClassCache.config.getString(
            ConfigKey.SourceDatetimeStringFormat,
            "yyyy-MM-dd'T'HH:mm:ss.fffzzz"));
    }

    /**
     * Prefers the parsed call's identifier; otherwise the query name is parsed as the identifier.
     */
    protected SqlIdentifier createParamSource() 
    {
        if (query.getProcedureCall() != null) 
            return query.getCall().getIdentifier();
        else 
            return new SqlIdentifier(query.getName());
    }
}
