package LanneTro;

import java.util.List;

/**
 * Runs an updategram: the command text is parsed into sync blocks, and each block runs as one
 * statement, or, when it holds several changes, through a temporary table per table that is merged
 * into the table and dropped. The errors of all blocks are reported together at the end.
 */
class UpdateGramStatement extends BaseStatement {

    @Override
    protected void recordStartTime() throws Exception {
    }

    @Override
    protected QueryResult postProcess(QueryResult result) throws Exception {
        return result;
    }

    @Override
    protected QueryResult executeStatement() throws Exception {
        SyncBlockParser parser = new SyncBlockParser(query.getSql());
        StringBuilder errors = new StringBuilder();
        int syncIndex = 1;
        ModList[] syncs = parser.getSections();
        if (syncs.length > 1 && !isMultipleSyncsEnabled()) {
            throw Messages2.createException("ExecutionException", "Multiple sync blocks were detected but EnableMultipleSyncs was set to false.", new Object[0]);
        }
        int total = 0;
        for (ModList list : syncs) {
            try {
                if (list.size() > 1 && !ClassCache.current.isSet(ConfigKey.IsBulkModeSupport)) {
                    throw Messages2.createException("ExecutionException", "Batch operations are not supported.", new Object[0]);
                }
                if (list.size() > 1) {
                    List<SqlMergeBuilder> batches = SqlMergeBuilder.group(list);
                    for (int j = 0; j < batches.size(); j++) {
                        SqlMergeBuilder batch = batches.get(j);
                        String tempTable = batch.table + "#Temp";
                        for (int n = 0; n < batch.paramLists.size(); n++) {
                            this.parameters.clear();
                            for (NameValuePair pair : batch.paramLists.get(n)) {
                                this.parameters.add(new ParamValue(pair.name, pair.value));
                            }
                            runQuery(normalize(batch.texts.get(n)), this.parameters);
                        }
                        this.parameters.clear();
                        total += runThenDrop(normalize(batch.toSql()), this.parameters, tempTable);
                    }
                } else if (list.size() == 1) {
                    StatementBuilder builder = list.getMod(0);
                    String sql = normalize(builder.buildStatement(false));
                    this.parameters.clear();
                    for (NameValuePair pair : builder.sqlParams) {
                        this.parameters.add(new ParamValue(pair.name, pair.value));
                    }
                    QueryResult result = runQuery(sql, this.parameters);
                    if (result.getUpdateCount() > 0) {
                        total += result.getUpdateCount();
                    }
                }
            } catch (Exception ex) {
                if (errors.length() > 0) {
                    errors.append(System.getProperty("line.separator"));
                }
                errors.append("Sync[" + syncIndex + "]: " + StringUtil.getMessage(ex));
            }
            syncIndex++;
        }
        if (errors.length() > 0) {
            throw Messages2.createException("ExecutionException", "Updategrams error: {0}", new Object[] { errors.toString() });
        }
        return new ListCursor(total);
    }

    /**
     * The statement text, normalized when the configuration asks for it.
     */
    private static String normalize(String sql) throws Exception {
        if (ClassCache.current.getBoolean(ConfigKey.AllowNormalizeSQL, false)) {
            return createDialect().normalize(SqlStatement.parse(sql).getParsed());
        }
        return sql;
    }

    private QueryResult runQuery(String sql, ParameterList params) throws Exception {
        StatementFactory factory = new StatementFactory();
        return factory.connect(this.connection, 1, sql).execute(params);
    }

    /**
     * Runs the statement and then drops the temporary table, even when the statement fails.
     */
    private int runThenDrop(String sql, ParameterList params, String tempTable) throws Exception {
        try {
            QueryResult result = runQuery(sql, params);
            if (result.getUpdateCount() <= 0) {
                return 0;
            }
            return result.getUpdateCount();
        } finally {
            try {
                if (!StringUtil.isEmpty(tempTable)) {
                    runQuery("DROP TABLE " + tempTable, params);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * EnableMultipleSyncs: true unless the connection sets it otherwise.
     */
    private boolean isMultipleSyncsEnabled() {
        String value = this.connection.getProperty("enablemultiplesyncs");
        boolean enabled = true;
        if (value != null && value.length() > 0) {
            enabled = StringUtil.parseBoolean(value, false);
        }
        return enabled;
    }
}
