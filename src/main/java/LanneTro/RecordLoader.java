package LanneTro;

/**
 * Brings a cache table in line with a query result and loads the result's rows into it.
 */
interface RecordLoader
{
    RecordSet sync(QueryResult result, SqlIdentifier table, ExecutionOptions options) throws Exception;

    default RecordSet load(QueryResult result, SqlIdentifier table, ExecutionOptions options) throws Exception { return sync(result, table, options); }

    default RecordSet loadRecordSet(QueryResult result, SqlIdentifier table, ExecutionOptions options) throws Exception { return sync(result, table, options); }
}
