package LanneTro;

import java.util.Hashtable;
import java.util.List;

/**
 * Reads the rows of a query one page at a time on the calling thread: a page whose last row
 * carries a continuation key (rows@next) is followed by another request with that key, until a
 * page comes without one or repeats the last key.
 */
class SequentialQueryExecutor extends AbstractRowCursor {

    /** The key of the next page. */
    private String nextCursor;

    /** The key sent last. */
    private String lastCursor;

    private long startTime;

    public SequentialQueryExecutor(
        AbstractStatement3 query, RedisConnection2 connection, BaseStatement statement,
        CallContext handle, ParameterList params, int flags,
        Object mode, int resultType, Notifier callback, Hashtable headers)
    {
        super(query, connection, statement, handle, params, flags, mode, resultType, callback, headers);
    }

    @Override
    protected List<SettingsStore2> fetchRows()
        throws Exception
    {
        // A page stays until next() drops it, so repeated calls return the same list.
        if (rows != null)
            return rows;

        Hashtable vars;
        // The key goes into a copy, so the shared properties never carry a stale key.
        if (!StringUtil.isNullOrEmpty(nextCursor) && !nextCursor.equals(lastCursor)) {
            vars = copyProperties(properties);
            vars.put(ROWS_NEXT_KEY, nextCursor);
            // Marked as sent before the request runs, so a failed request does not send it again.
            lastCursor = nextCursor;
        } else {
            vars = properties;
        }

        startTime = System.currentTimeMillis();
        nextCursor = null;
        AbstractQueryExecutor executor = connection.createSession((PreparedHandle) requestInfo, parameters, maxRows, flags, resultSource, vars, callback);
        List<SettingsStore2> page = getRowsOrThrow(new RetryingRecordSource(dbInfo, executor));
        if (page.size() > 0)
            nextCursor = readNextCursor(page.get(page.size() - 1));
        logPage(page.size());
        return page;
    }

    @Override
    public boolean next()
        throws Exception
    {
        // Schema-only reads stop after the first page.
        if (DataTypeUtil.isSchemaOnly(flags))
            return false;
        if (!StringUtil.isNullOrEmpty(nextCursor) && !nextCursor.equals(lastCursor)) {
            // The page read is dropped, so the next fetchRows asks for the next page.
            rows = null;
            return true;
        }
        return false;
    }

    /**
     * The key of the row, when it has one that differs from the current key; the same key twice
     * ends the paging, so a source that repeats its key cannot loop.
     */
    private String readNextCursor(SettingsStore2 row) throws FunctionException {
        String cursor = row.getStringProperty(ROWS_NEXT_KEY);
        if (!StringUtil.isNullOrEmpty(cursor) && (nextCursor == null || !cursor.equals(nextCursor)))
            return cursor;
        return null;
    }

    /**
     * Logs the page; the last page also logs the query with the rows of all its pages.
     */
    private void logPage(int size) {
        long elapsed = System.currentTimeMillis() - startTime;
        StringBuilder buffer = new StringBuilder();
        buffer.append(Messages.format("Page successful: {0} results ({1} ms).", size, elapsed));
        if (nextCursor != null)
            buffer.append(" ").append(Messages.format("NextPage: [{0}].", (Object) nextCursor));
        dbInfo.log(buffer.toString(), 2);
        if (StringUtil.isNullOrEmpty(nextCursor)) {
            SqlStatement statement = requestInfo.getStatement();
            StringBuilder message = new StringBuilder();
            message.append(Messages.format("Executed query: [{0}].", statement.getSql()));
            if (DataTypeUtil.isSchemaOnly(flags))
                message.append(" ").append(Messages.format("Mode: [Schema Only]."));
            message.append(" ").append(Messages.format("Success: {0} results ({1} ms).", position + size, elapsed));
            dbInfo.log(message.toString(), 1);
        } else {
            // Position counts the rows of the earlier pages.
            position += size;
        }
    }
}
