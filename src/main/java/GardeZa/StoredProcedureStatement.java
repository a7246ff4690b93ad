package GardeZa;

/**
 * Represents a stored procedure statement.
 */
class StoredProcedureStatement extends AbstractDataStatement
{
    protected ProcedureColumnInfo[] procedureParameters;

    /**
     * Parameter metadata is fetched once and cached. Any failure is rewrapped as ApiException2.
     */
    public ProcedureColumnInfo[] getProcedureParameters() throws ApiException2
    {
        if (procedureParameters == null)
        {
            TableRef id = createParamSource();
            try
            {
                procedureParameters = connection.getProcedureParameters(id.getCatalog(), id.getSchema(), id.getName());
            }
            catch (Exception ex)
            {
                throw new ApiException2("StoredProcedureStatement", ErrorUtil.describe(ex));
            }
        }
        return procedureParameters;
    }

    @Override
    protected ResultCursor runQuery() throws Exception
    {
        Query query = new Query(query2, queryOptions);
        return connection.getProvider().execute(query, parameters, fetchSize);
    }

    /**
     * A read-only data source runs no stored procedure unless the connection is internal.
     */
    @Override
    protected void setUp() throws Exception
    {
        if (connection.getBoolean("readonly", false) && !connection.isInternal())
            throw ErrorFactory2.create("ExecuteException",
                "The read-only data source supports only SELECT queries.", new Object[] {});
    }

    /**
     * Only makes sure that datetimes are in source-datetime format; no filter rewrites a call.
     */
    @Override
    protected void refreshColumns() throws Exception
    {
        formatDatetimeParams();
    }

    /**
     * Uses the parsed call's procedure when present, else the statement text as the name.
     */
    protected TableRef createParamSource()
    {
        if (query2.getCall() != null)
            return query2.getCall().getTable();
        else
            return new TableRef(query2.getText());
    }
}
