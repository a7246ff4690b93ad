package LanneTro;

/**
 * The SELECT for read/write Redis statement.
 *
 */
class RedisSelectCommand extends QueryExecutor {
    RedisSelectCommand(RedisClient connection, ColumnSet2 columns) {
        super(connection, columns);

        // Replaces whatever connection the superclass constructor stored with a RedisKeySchema
        // built on this logger.
        this.connection = new RedisKeySchema(this.logger);
    }

    /**
     * Get the result of executing the current command.
     *
     * @return a row reader for SELECT, otherwise the count of affected rows
     * @throws FunctionException
     *
     */
    @Override
    QueryResult fetchResult() throws FunctionException {
        startTime = System.currentTimeMillis();

        ChunkedReceiver reader = session.execute();
        reader.setListener(this);

        if (command.getType() == CommandType.SELECT) {
            RowReader sReader = new RowReader(
                    session, connection, reader, logger, options);

            sReader.setColumns(connection.getMetadata(options));
            sReader.setSuppressCodes(logger.getReader().ignoredTypeErrors);

            return sReader;
        }

        // Statements other than SELECT return their affected-row count.
        return new CacheInitResult(session.countItems(reader));
    }

    /**
     * Gets the list of ColumnInfo objects for the given table.
     */
    @Override
    ColumnInfo2[] splitCommand(String catalog, String schema, String table) throws FunctionException {
        return connection.getColumns(catalog, schema, table);
    }

    /**
     * Stores the command and creates the session that executes it.
     *
     * @param cmd        The statement to execute.
     * @param paramOrder the row to parameters
     * @param paramIndex the paramIndex of parameters used
     * @throws FunctionException
     *
     */
    @Override
    void execute(SqlStatement cmd, ParameterList paramOrder, int paramIndex) throws FunctionException {
        // Only stores the command and creates the session; the work happens in fetchResult. The
        // parameters are ignored.
        command = cmd;
        session = connection.createSession(cmd, options);
    }
}
