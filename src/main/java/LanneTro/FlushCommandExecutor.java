package LanneTro;

class FlushCommandExecutor extends QueryExecutor {

    /**
     * Creates an executor for the given connection and output columns.
     */
    public FlushCommandExecutor(RedisClient logger, ColumnSet2 outCols) {
        super(logger, outCols);
    }

    @Override
    QueryResult fetchResult()
            throws FunctionException {
        // Reads the chunked reply of the queued commands and gives it to the caller as a list
        // cursor.
        ChunkedReceiver chunks = session.execute();
        return new ListCursor(session.countItems(chunks));
    }

    @Override
    ColumnInfo2[] splitCommand(String sCmd, String sDelim, String sQuote)
            throws FunctionException {
        // Commands are not split into columns here, so an empty array is returned for any input.
        return new ColumnInfo2[0];
    }

    /**
     * Processes a query into server commands.  If the query isn't a flush command, this method will not begin an execution.
     * @param call    The statement derived from the parsed query text.
     * @param args    The arguments established for this query instance.
     * @param txnMode The transaction mode supported with this query.
     * @throws FunctionException Any trapped exception
     */
    @Override
    void execute(SqlStatement call, ParameterList args, int txnMode)
            throws FunctionException {

        String stmt = call.getCall().getName();

        // Statement names that do not start with "Flush", in any case, leave the session
        // untouched, so nothing new is queued.
        if (StringUtil.startsWithIgnoreCase(stmt, "Flush")) {
            int platformVersion = logger.getReader().logicalDatabase;
            session = new RedisCommandGroup(logger);
            // SELECT has to be queued before FLUSHDB so that only the configured database index is
            // cleared.
            session.append(CommandType.SELECT, new String[]{platformVersion +"" });
            session.append(CommandType.FLUSHDB, new String[0]);
        }
    }
}
