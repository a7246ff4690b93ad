/*
 * Runs a replicate statement under a session id that is registered at the start and removed in a
 * finally block. When the statement names tables or asks for all of them, it builds a single-table
 * replicate query per table, renders and reparses each one, runs it, and sums the update counts.
 * Otherwise it runs the statement as given. Include columns are grouped by lowercased table name
 * and replace a table's column list when its name matches.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.Iterator;

class ReplicateStatement extends BaseStatement {
    /**
     * Both hooks are no-ops: no start time is kept, and results pass through unchanged.
     */
    @Override
    protected void recordStartTime() throws Exception {
    }

    @Override
    protected QueryResult postProcess(QueryResult resultSet) throws Exception {
        return resultSet;
    }

    @Override
    protected QueryResult executeStatement() throws Exception {
        String sessionId = SessionRegistry.getOrRegister(this, Context3.now());

        QueryResult resultSet;
        try {
            ReplicateQuery replicate = this.query.getReplicate();
            if (replicate.isReplicateAll() || replicate.getTables().size() > 0) {
                int count = 0;
                // Pre-group explicit include column expressions by their owning table
                Hashtable columnsByTable = this.groupByTable(replicate.getIncludeColumns());
                ExpressionList tables = this.collectTables(this.connection, replicate.isReplicateAll(), replicate.getTables(), replicate.getExcludedTables());
                for(int i = 0; i < tables.size(); ++i) {
                    SqlIdentifier table = (SqlIdentifier)tables.get(i);
                    String tableName = table.getColumn();
                    // Each per-table query copies the shared settings but clears the table lists,
                    // exclusions, select and all-tables flag, so it replicates only its own source
                    // table.
                    ReplicateQuery tableQuery = new ReplicateQuery(null);
                    tableQuery.setSchema(replicate.getSchema());
                    tableQuery.setOptions(replicate.getOptions());
                    tableQuery.setTargetName(replicate.getTargetName());
                    tableQuery.setMode(replicate.getMode());
                    tableQuery.setCatalog(replicate.getCatalog());
                    tableQuery.setTablePrefix(replicate.getTablePrefix());
                    tableQuery.setColumns(replicate.getColumns());
                    tableQuery.setExcludedTables((ExpressionList)null);
                    tableQuery.setTables((ExpressionList)null);
                    tableQuery.setSelectStatement((AbstractStatement)null);
                    tableQuery.setReplicateAll(false);
                    tableQuery.setSourceTable(new SqlIdentifier(table.getColumn()));
                    // Keys are lowercased on both sides, so the lookup ignores case.
                    if (columnsByTable.containsKey(tableName.toLowerCase()))
                        tableQuery.setColumns((ExpressionList)columnsByTable.get(tableName.toLowerCase()));
                    SqlBuilder builder = SqlBuilder.create();
                    builder.append((AbstractStatement)tableQuery);
                    SqlStatement statement = SqlStatement.parse(builder.toSql());
                    QueryResult tableResult = this.runOn(sessionId, statement);
                    // The total is the sum of each table's update count; with no tables it stays
                    // 0.
                    count += tableResult.getUpdateCount();
                }

                resultSet = new CacheInitResult(count);
            } else
                resultSet = this.runOn(sessionId, this.query);

        } finally {
            // Runs whether the body returns or throws, so the session is unregistered either way.
            SessionRegistry.remove(sessionId);
        }

        return resultSet;
    }

    /**
     * Each call builds a new ReplicateCommand on the shared connection for the given session.
     */
    private QueryResult runOn(String sessionId, SqlStatement statement) throws Exception {
        ReplicateCommand command = new ReplicateCommand(this.connection, statement);
        QueryResult resultSet = command.replicate(sessionId);
        return resultSet;
    }

    /**
     * Without replicateAll, the list passed in is filtered and returned; skip names are removed
     * from that list itself.
     */
    private ExpressionList<SqlIdentifier> collectTables(RedisConnection2 conn, boolean replicateAll, ExpressionList<SqlIdentifier> tables, ExpressionList<SqlIdentifier> excludedTables) throws Exception {
        SqlIdentifier table;
        if (replicateAll) {
            tables = new ExpressionList();
            TableInfo3[] allTables = conn.getTables((String)null, (String)null, (String)null);
            TableInfo3[] allViews = conn.getViews((String)null, (String)null, (String)null);

            for(int i = 0; i < allTables.length; ++i) {
                table = new SqlIdentifier(allTables[i].getCatalog(), allTables[i].getSchema(), allTables[i].getTableName());
                // Views are added after tables, and both skip any entry matched by the exclusion
                // list.
                if (!this.containsColumn(excludedTables, table)) {
                    tables.add(table);
                }
            }

            for(int i = 0; i < allViews.length; ++i) {
                table = new SqlIdentifier(allViews[i].getCatalog(), allViews[i].getSchema(), allViews[i].getTableName());
                if (!this.containsColumn(excludedTables, table)) {
                    tables.add(table);
                }
            }
        }

        // Remove configured skip tables from replication
        String[] skipTables = ClassCache.settings.getValue(ConfigKey.ReplicationSkipTables, new String[0]);

        // Walks backward so that removing an entry does not shift entries not yet checked. Any
        // name matching a configured skip name, ignoring case, is dropped.
        for(int i = tables.size() - 1; i >= 0; --i) {
            SqlIdentifier entry = tables.get(i);

            for(int j = 0; j < skipTables.length; ++j) {
                if (StringUtil.equalsIgnoreCase(entry.getColumn(), skipTables[j])) {
                    tables.remove(i);
                    break;
                }
            }
        }

        return tables;
    }

    private boolean containsColumn(ExpressionList<SqlIdentifier> exclusions, SqlIdentifier table) {
        Iterator it = exclusions.iterator();

        while(it.hasNext()) {
            SqlIdentifier exclusion = (SqlIdentifier)it.next();
            // A null schema or table on the exclusion matches any value, and the getColumn names
            // must match ignoring case. For example, an exclusion with only that name set matches
            // it in every schema.
            if (exclusion.getSchema() == null || StringUtil.equalsIgnoreCase(table.getSchema(), exclusion.getSchema())) {
                if (exclusion.getTable() == null || StringUtil.equalsIgnoreCase(table.getTable(), exclusion.getTable())) {
                    if (StringUtil.equalsIgnoreCase(table.getColumn(), exclusion.getColumn()))
                        return true;
                }
            }
        }

        return false;
    }

    private Hashtable<String, ExpressionList<QualifiedObject>> groupByTable(ExpressionList<QualifiedObject> includeColumns) throws FunctionException {
        Hashtable columnsByTable = new Hashtable();

        for(int i = 0; i < includeColumns.size(); ++i) {
            QualifiedObject column = includeColumns.get(i);
            // Each include column must carry a schema name naming its table; otherwise the whole
            // statement fails.
            if (StringUtil.isNullOrEmpty(column.getSchemaName()))
                throw new FunctionException("ReplicateStatement", Messages2.format("The column '{0}' in the include expression must contain a table name, such as Table1.Column1", new Object[]{column.getName()}));
            String tableName = column.getSchemaName().toLowerCase();
            ExpressionList columns;
            if (columnsByTable.containsKey(tableName)) {
                columns = (ExpressionList)columnsByTable.get(tableName);
            } else {
                columns = new ExpressionList();
                columnsByTable.put(tableName, columns);
            }

            // Columns keep their input order within each table group.
            columns.add(column);
        }

        return columnsByTable;
    }
}
