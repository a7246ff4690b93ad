package LanneTro;

import java.util.Hashtable;
import java.util.Iterator;

class ReplicateStatement extends BaseStatement {
    @Override
    protected void recordStartTime() throws Exception {
    }

    @Override
    protected QueryResult postProcess(QueryResult var1) throws Exception {
        return var1;
    }

    @Override
    protected QueryResult executeStatement() throws Exception {
        // The session id is registered before any work and removed in the finally block, so it is
        // released even when a per-table statement throws.
        String var1 = SessionRegistry.getOrRegister(this, Context3.now());

        QueryResult var4;
        try {
            ReplicateQuery var2 = this.query.getReplicate();
            // Expansion into per-table statements happens only for replicate-all or an explicit
            // table list; otherwise the original query runs once as given.
            if (var2.isReplicateAll() || var2.getTables().size() > 0) {
                int var7 = 0;
                // Pre-group explicit include column expressions by their owning table
                Hashtable var3 = this.groupByTable(var2.getIncludeColumns());
                ExpressionList var8 = this.collectTables(this.connection, var2.isReplicateAll(), var2.getTables(), var2.getExcludedTables());
                for(int var5 = 0; var5 < var8.size(); ++var5) {
                    SqlIdentifier var9 = (SqlIdentifier)var8.get(var5);
                    String var10 = var9.getColumn();
                    // Each table gets its own statement copied from the outer one, with the table
                    // lists, select and replicate-all cleared so the copy cannot expand again.
                    ReplicateQuery var6 = new ReplicateQuery(null);
                    var6.setSchema(var2.getSchema());
                    var6.setOptions(var2.getOptions());
                    var6.setTargetName(var2.getTargetName());
                    var6.setMode(var2.getMode());
                    var6.setCatalog(var2.getCatalog());
                    var6.setTablePrefix(var2.getTablePrefix());
                    var6.setColumns(var2.getColumns());
                    var6.setExcludedTables((ExpressionList)null);
                    var6.setTables((ExpressionList)null);
                    var6.setSelectStatement((AbstractStatement)null);
                    var6.setReplicateAll(false);
                    var6.setSourceTable(new SqlIdentifier(var9.getColumn()));
                    // A table with include columns replaces the outer column list; other tables
                    // keep the outer columns.
                    if (var3.containsKey(var10.toLowerCase()))
                        var6.setColumns((ExpressionList)var3.get(var10.toLowerCase()));
                    SqlBuilder var11 = SqlBuilder.create();
                    var11.append((AbstractStatement)var6);
                    // The per-table statement is rendered to SQL and parsed again before it runs.
                    SqlStatement var12 = SqlStatement.parse(var11.toSql());
                    QueryResult var13 = this.runOn(var1, var12);
                    // The combined result is the sum of update counts; for example tables
                    // reporting 3, 0 and 5 give 8.
                    var7 += var13.getUpdateCount();
                }

                var4 = new CacheInitResult(var7);
            } else
                var4 = this.runOn(var1, this.query);

        } finally {
            SessionRegistry.remove(var1);
        }

        return var4;
    }

    private QueryResult runOn(String var1, SqlStatement var2) throws Exception {
        ReplicateCommand var3 = new ReplicateCommand(this.connection, var2);
        QueryResult var4 = var3.replicate(var1);
        return var4;
    }

    /**
     * With replicate-all set, the passed table list is ignored and rebuilt from every table and
     * view on the connection, minus the excluded ones. Skip-table settings are then applied to
     * either list.
     */
    private ExpressionList<SqlIdentifier> collectTables(RedisConnection2 var1, boolean var2, ExpressionList<SqlIdentifier> var3, ExpressionList<SqlIdentifier> var4) throws Exception {
        SqlIdentifier var8;
        if (var2) {
            var3 = new ExpressionList();
            TableInfo3[] var6 = var1.getTables((String)null, (String)null, (String)null);
            TableInfo3[] var7 = var1.getViews((String)null, (String)null, (String)null);

            for(int var9 = 0; var9 < var6.length; ++var9) {
                var8 = new SqlIdentifier(var6[var9].getCatalog(), var6[var9].getSchema(), var6[var9].getTableName());
                if (!this.containsColumn(var4, var8)) {
                    var3.add(var8);
                }
            }

            for(int var10 = 0; var10 < var7.length; ++var10) {
                var8 = new SqlIdentifier(var7[var10].getCatalog(), var7[var10].getSchema(), var7[var10].getTableName());
                if (!this.containsColumn(var4, var8)) {
                    var3.add(var8);
                }
            }
        }

        // Remove configured skip tables from replication
        String[] var5 = ClassCache.settings.getValue(ConfigKey.ReplicationSkipTables, new String[0]);

        // Runs backwards so that removing an entry does not shift the indexes still to be visited.
        for(int var11 = var3.size() - 1; var11 >= 0; --var11) {
            SqlIdentifier var12 = var3.get(var11);

            for(int var13 = 0; var13 < var5.length; ++var13) {
                // Only the bare table name is compared with the skip list, without case; schema
                // and catalog are ignored.
                if (StringUtil.equalsIgnoreCase(var12.getColumn(), var5[var13])) {
                    var3.remove(var11);
                    break;
                }
            }
        }

        return var3;
    }

    /**
     * A null schema or table on an exclusion entry matches any value, so an unqualified name
     * excludes that name in every schema.
     */
    private boolean containsColumn(ExpressionList<SqlIdentifier> var1, SqlIdentifier var2) {
        Iterator var4 = var1.iterator();

        while(var4.hasNext()) {
            SqlIdentifier var3 = (SqlIdentifier)var4.next();
            if (var3.getSchema() == null || StringUtil.equalsIgnoreCase(var2.getSchema(), var3.getSchema())) {
                if (var3.getTable() == null || StringUtil.equalsIgnoreCase(var2.getTable(), var3.getTable())) {
                    if (StringUtil.equalsIgnoreCase(var2.getColumn(), var3.getColumn()))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Groups include columns by their qualifier. An unqualified column throws, because it cannot
     * be tied to a table.
     */
    private Hashtable<String, ExpressionList<QualifiedObject>> groupByTable(ExpressionList<QualifiedObject> var1) throws FunctionException {
        Hashtable var2 = new Hashtable();

        for(int var3 = 0; var3 < var1.size(); ++var3) {
            QualifiedObject var4 = var1.get(var3);
            if (StringUtil.isNullOrEmpty(var4.getSchemaName()))
                throw new FunctionException("ReplicateStatement", Messages2.format("The column '{0}' in the include expression must contain a table name, such as Table1.Column1", new Object[]{var4.getName()}));
            String var5 = var4.getSchemaName().toLowerCase();
            ExpressionList var6;
            if (var2.containsKey(var5)) {
                var6 = (ExpressionList)var2.get(var5);
            } else {
                var6 = new ExpressionList();
                var2.put(var5, var6);
            }

            var6.add(var4);
        }

        return var2;
    }
}
