package GardeZa;

import java.util.Hashtable;

/**
 * Runs a replicate statement against the connection. When the statement replicates all tables or
 * lists tables, it is split into one single-table statement per table. SQL for each is built
 * through the default dialect and run by a Replicator, and the update counts are summed. Otherwise
 * the whole query goes to a single Replicator. A connection id is registered for the run and
 * unregistered in finally, and the start-time and post-processing hooks do nothing.
 */
class ReplicateOperation extends Config2
{
    @Override
    protected void markStartTime() throws Exception {
    }
    
    @Override
    protected ResultCursor postProcess(final ResultCursor table) throws Exception {
        return table;
    }
    
    @Override
    protected ResultCursor runQuery() throws Exception {
        // Registered before any work, so the same id covers every per-table run, and released in
        // finally even when a table fails.
        final String connectionId = ConnectionRegistry.register(this, DateValue2.now());
        try {
            final ReplicateStatement stmt = this.query2.getReplicateStatement();
            // Without replicate-all and with an empty include list, control falls through to one
            // run of the original query.
            if (stmt.isReplicateAll() || stmt.getIncludeTables().size() > 0) {
                // Include columns are grouped by lower-cased table name so that each per-table
                // statement receives only its own columns. A column with no table name throws
                // here.
                final Hashtable replacementTables = this.groupByTable(stmt.getIncludeColumns());
                final CloneableList<TableRef> tables = this.collectReplicationItems(this.connection, stmt.isReplicateAll(), stmt.getIncludeTables(), stmt.getExcludeTables());
                int count = 0;
                for (int i = 0; i < tables.size(); ++i) {
                    final TableRef item = tables.get(i);
                    final String key = item.getName();
                    // Each copy keeps the destination, schema, catalog, options, filter, order and
                    // limit. It drops the table lists, the select and the replicate-all flag, so
                    // it names exactly one table.
                    final ReplicateStatement newStmt = new ReplicateStatement(null);
                    newStmt.setDestination(stmt.getDestination());
                    newStmt.setSchemaName(stmt.getSchemaName());
                    newStmt.setCatalogName(stmt.getCatalogName());
                    newStmt.setOptions(stmt.getOptions());
                    newStmt.setFilter(stmt.getFilter());
                    newStmt.setOrderBy(stmt.getOrderBy());
                    newStmt.setLimit(stmt.getLimit());
                    newStmt.setIncludeTables((CloneableList)null);
                    newStmt.setExcludeTables((CloneableList)null);
                    newStmt.setSelect((Statement2)null);
                    newStmt.setReplicateAll(false);
                    // Only the item's name is kept; its catalog and schema are not carried into
                    // the new table reference.
                    newStmt.setTable(new TableRef(item.getName()));
                    // The lookup uses the lower-cased name, like groupByTable, so a column written
                    // as Orders.Id applies to a table named ORDERS.
                    if (replacementTables.containsKey(key.toLowerCase())) {
                        newStmt.setIncludeColumns((CloneableList)replacementTables.get(key.toLowerCase()));
                    }
                    final DialectFactory dialect = DialectFactory.getDefault();
                    dialect.build((Statement2)newStmt);
                    final SqlText query = SqlText.parse(dialect.getSql());
                    final ResultCursor result = this.runQuery(connectionId, query);
                    // The result is the sum of the per-table update counts. For example, three
                    // tables updating 10, 0 and 5 rows give 15.
                    count += result.getUpdateCount();
                }
                return new EmptyCursor(count);
            }
            return this.runQuery(connectionId, this.query2);
        }
        finally {
            ConnectionRegistry.unregister(connectionId);
        }
    }
    
    private ResultCursor runQuery(final String connectionId, final SqlText query) throws Exception {
        return new Replicator(this.connection, query).replicate(connectionId);
    }
    
    private CloneableList<TableRef> collectReplicationItems(final AbstractCsvConnection dmDatabase, final boolean replicateAll, CloneableList<TableRef> includeTables, final CloneableList<TableRef> excludeTables) throws Exception {
        // With replicate-all, the include list is rebuilt from the queryRows and queryColumns
        // entries, and each entry is kept unless excluded. Exclusions apply only in this branch;
        // an explicit include list is used as given.
        if (replicateAll) {
            includeTables = new CloneableList<TableRef>();
            final RowSet[] rowEntries = dmDatabase.queryRows(null, null, null);
            final RowSet[] columnEntries = dmDatabase.queryColumns(null, null, null);
            for (int i = 0; i < rowEntries.length; ++i) {
                final TableRef item = new TableRef(rowEntries[i].getCatalog(), rowEntries[i].getSchema(), rowEntries[i].getName());
                if (!this.isExcluded(excludeTables, item)) {
                    includeTables.add(item);
                }
            }
            for (int i = 0; i < columnEntries.length; ++i) {
                final TableRef item = new TableRef(columnEntries[i].getCatalog(), columnEntries[i].getSchema(), columnEntries[i].getName());
                if (!this.isExcluded(excludeTables, item)) {
                    includeTables.add(item);
                }
            }
        }
        // The configured skip list then removes tables by name, ignoring case. In the explicit
        // case this edits the statement's own include list. Walking backward keeps the indices
        // valid while entries are removed.
        final String[] skipList = GlobalDefaults.instance.getStringArray(ConnectionProperty.ReplicationSkipTables, new String[0]);
        for (int j = includeTables.size() - 1; j >= 0; --j) {
            final TableRef item2 = includeTables.get(j);
            for (int k = 0; k < skipList.length; ++k) {
                if (StringUtil2.equalsIgnoreCase(item2.getName(), skipList[k])) {
                    includeTables.remove(j);
                    break;
                }
            }
        }
        return includeTables;
    }
    
    private boolean isExcluded(final CloneableList<TableRef> excludeTables, final TableRef item) {
        for (final TableRef et : excludeTables) {
            // An exclusion with a null catalog or schema matches any value there, but the name
            // must always match, ignoring case. An exclusion of only the name LOG drops both
            // a.b.log and c.d.Log.
            if ((et.getCatalog() == null || StringUtil2.equalsIgnoreCase(item.getCatalog(), et.getCatalog())) && (et.getSchema() == null || StringUtil2.equalsIgnoreCase(item.getSchema(), et.getSchema())) && StringUtil2.equalsIgnoreCase(item.getName(), et.getName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A null or empty parent id throws. Otherwise each column is added to its table's list in
     * include order, creating the list on first use.
     */
    private Hashtable<String, CloneableList<NamedEntity>> groupByTable(final CloneableList<NamedEntity> includeExprs) throws ApiException2 {
        final Hashtable replacementTables = new Hashtable();
        for (int i = 0; i < includeExprs.size(); ++i) {
            final NamedEntity col = includeExprs.get(i);
            if (StringUtil2.isNullOrEmpty(col.getParentId())) {
                throw new ApiException2("ReplicateStatement", ErrorFactory5.format("The column '{0}' in the include expression must contain a table name, such as Table1.Column1", new Object[] { col.getPrimaryName() }));
            }
            // Keys are lower-cased so that columns naming the same table in different cases land
            // in one group.
            final String tableName = col.getParentId().toLowerCase();
            CloneableList<NamedEntity> columns;
            if (replacementTables.containsKey(tableName)) {
                columns = (CloneableList<NamedEntity>)replacementTables.get(tableName);
            }
            else {
                columns = new CloneableList();
                replacementTables.put(tableName, columns);
            }
            columns.add(col);
        }
        return replacementTables;
    }
}
