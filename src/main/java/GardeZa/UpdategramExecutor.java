/*
 * Runs an updategram. The parser, built from the execution context's name, splits it into sync
 * blocks, and each block's statements are run against the connection. A block with several
 * statements is split into batches: each batch runs its per-row statements, then a final
 * statement, then drops its temporary table. A single-statement block runs once. Failures are
 * collected per block instead of stopping the loop. After all blocks, one error lists them;
 * otherwise an empty cursor carries the summed count.
 */
package GardeZa;

import java.util.List;

class UpdategramExecutor extends AbstractDataStatement
{
    @Override
    protected void markStartTime() throws Exception {
    }
    
    @Override
    protected ResultCursor postProcess(final ResultCursor resultCursor) throws Exception {
        return resultCursor;
    }
    
    @Override
    protected ResultCursor runQuery() throws Exception {
        final ExecutionContext2 context = this.query2.getContext();
        final UpdategramParser updategramParser = new UpdategramParser(context.getName());
        final StringBuilder sb = new StringBuilder();
        // Numbers the blocks from 1 for the error messages, and advances whether or not the block
        // failed.
        int syncIndex = 1;
        final ItemList[] syncs = updategramParser.getSyncs();
        // Several blocks need the enablemultiplesyncs connection property to be on. It counts as
        // on when unset, so this check only fires when the property is set and parses to false.
        if (syncs.length > 1 && !this.getSource()) {
            throw ErrorFactory2.create("ExecutionException", "Multiple sync blocks were detected but EnableMultipleSyncs was set to false.", new Object[0]);
        }
        int total = 0;
        for (final ItemList list : syncs) {
            try {
                // Multi-statement blocks also need bulk mode support in the provider's
                // capabilities. This error is caught below and recorded against the block.
                if (list.count() > 1 && !CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.IsBulkModeSupport)) {
                    throw ErrorFactory2.create("ExecutionException", "Batch operations are not supported.", new Object[0]);
                }
                if (list.count() > 1) {
                    final List batches = SyncBatch.split(list);
                    for (int j = 0; j < batches.size(); ++j) {
                        final SyncBatch syncBatch = (SyncBatch)batches.get(j);
                        // Each batch works through a temporary table named after its target table,
                        // for example Orders#Temp, which executeThenDrop removes afterwards.
                        final String name = syncBatch.tableName + "#Temp";
                        for (int n3 = 0; n3 < syncBatch.parameterSets.size(); ++n3) {
                            final List pairs = syncBatch.parameterSets.get(n3);
                            // The shared parameter list is cleared and refilled for every
                            // statement, so values from one row never carry into the next.
                            this.parameters.clear();
                            for (final StringPair pair : (List<StringPair>)pairs) {
                                this.parameters.add(new ParameterDeclaration(pair.name, pair.value));
                            }
                            final String s = syncBatch.statements.get(n3);
                            String s2;
                            // With AllowNormalizeSQL on (it defaults to off), the statement is
                            // reparsed and normalized by the dialect before it runs.
                            if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.AllowNormalizeSQL, false)) {
                                s2 = this.getDialect().normalize(SqlText.parse(s).getBuffer());
                            }
                            else {
                                s2 = s;
                            }
                            this.executeQuery(s2, this.parameters);
                        }
                        // The final statement runs with no parameters.
                        this.parameters.clear();
                        final String finalSql = syncBatch.finalSql();
                        String s3;
                        if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.AllowNormalizeSQL, false)) {
                            s3 = this.getDialect().normalize(SqlText.parse(finalSql).getBuffer());
                        }
                        else {
                            s3 = finalSql;
                        }
                        // Only the final statement's count goes into the total; the per-row
                        // statements' results are discarded.
                        total += this.executeThenDrop(s3, this.parameters, name);
                    }
                }
                else if (list.count() == 1) {
                    final SqlStatementBuilder sqlStatementBuilder = list.itemAt(0);
                    final String build = sqlStatementBuilder.build(false);
                    final String s4 = CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.AllowNormalizeSQL, false) ? this.getDialect().normalize(SqlText.parse(build).getBuffer()) : build;
                    final List pairs = sqlStatementBuilder.parameters;
                    this.parameters.clear();
                    for (final StringPair pair : (List<StringPair>)pairs) {
                        this.parameters.add(new ParameterDeclaration(pair.name, pair.value));
                    }
                    final ResultCursor executeQuery = this.executeQuery(s4, this.parameters);
                    // A positive column count from the result is added to the total; zero or
                    // negative counts add nothing.
                    if (executeQuery.getColumnCount() > 0) {
                        total += executeQuery.getColumnCount();
                    }
                }
            }
            catch (Exception ex) {
                // Messages are joined with the platform line separator, each in the form Sync[n]:
                // message, so a failure in the second block reads Sync[2]: ….
                if (sb.length() > 0) {
                    sb.append(System.getProperty("line.separator"));
                }
                sb.append("Sync[" + syncIndex + "]: " + StringUtil.errorMessage(ex));
            }
            ++syncIndex;
        }
        if (sb.length() > 0) {
            // Thrown only after every block has been attempted.
            throw ErrorFactory2.create("ExecutionException", "Updategrams error: {0}", new Object[] { sb.toString() });
        }
        return new EmptyCursor(total);
    }
    
    private ResultCursor executeQuery(final String s, final ExecutionContext executionContext) throws Exception {
        final StatementFactory3 factory = new StatementFactory3();
        // Each call builds a fresh statement on the connection and runs it with the given context.
        return factory.createStatement(this.connection, 1, s).execute(executionContext);
    }
    
    private int executeThenDrop(final String s, final ExecutionContext executionContext, final String s2) throws Exception {
        try {
            final ResultCursor executeQuery = this.executeQuery(s, executionContext);
            // Returns the result's column count, or 0 when that count is not positive.
            if (executeQuery.getColumnCount() <= 0) {
                return 0;
            }
            return executeQuery.getColumnCount();
        }
        finally {
            // The temporary table is dropped even when the statement failed. Errors from the drop
            // are ignored, so the statement's own exception or return value is what the caller
            // sees.
            try {
                // An empty table name skips the drop.
                if (!StringUtil.isEmpty(s2)) {
                    this.executeQuery("DROP TABLE " + s2, executionContext);
                }
            }
            catch (Exception ex) {}
        }
    }
    
    private Boolean getSource() throws ApiException2 {
        // A missing or empty property means true; otherwise StringUtil.parseBoolean decides, with
        // false as its fallback argument.
        final String value = this.connection.getProperty("enablemultiplesyncs");
        boolean b = true;
        if (value != null && value.length() > 0) {
            b = StringUtil.parseBoolean(value, false);
        }
        return b;
    }
}
