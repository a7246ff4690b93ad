package GardeZa;

/**
 * Synchronizer that drops, alters or creates the target table as the settings and options allow.
 */
class TableOperation extends SchemaSynchronizer
{
    public TableOperation(DriverMetaDataProvider database, ValueSink eventSink)
    {
        super(database, eventSink, 2);
    }

    /**
     * Modifies database table schema to match the specified schema.
     * 
     * @param state table creation state information.
     * @param name table reference
     * @param input input table schema
     * @param options operation options
     * @return table schema read from the target database, or the input schema if none is available.
     */
    @Override
    protected Column[] syncColumns(SchemaSynchronizer.TableState state, TableRef name, Column[] input, CacheSettings options) throws Exception
    {
        // Retrieve sql operation options from the given connection settings.
        String sql = StringUtil.upperOrNull(database.getSettings().sql);

        // Set create, drop, alter state.
        boolean createTable = sql == null || sql.contains("CREATE");
        boolean dropTable = sql == null || sql.contains("DROP");
        boolean alterTable = sql == null || sql.contains("ALTER");

        // Is the input an already present data table in the database.
        Column[] existing = null;

        // A lookup failure is treated the same as a missing table.
        try {
            // Get schema if target table exists.
            existing = database.getColumns2(name.getCatalog(), name.getSchema(), name.getName());
        }
        catch (Exception e) {
            // Unable to get table schema.
        }

        boolean exists = (existing != null && existing.length > 0);

        // Drop the table if possible.
        if (exists && options.hasSchemaOption(1))
        {
            if (dropTable) {
                dropTable(name);
                exists = false;
            }
            else if (logger != null) {
                logger.addText(2, "", "Skipped table dropping operation.");
            }
        }

        // Alter or create table if possible.
        boolean created = false;

        if (exists)
        {
            if (alterTable) {
                // Success from alterColumns marks the table for reloading its schema.
                if (alterColumns(name, input, existing, options)) {
                    created = true;
                }
            }
            else if (logger != null) {
                logger.addText(2, "", "Skipped table schema alteration operation.");
            }
        }
        else
        {
            if (createTable) {
                // createTable may return a different reference, which is used from here on.
                name = createTable(name, input);
                created = true;
                state.synced = true;
            }
            else if (logger != null) {
                logger.addText(2, "", "Skipped table creation operation.");
            }
        }

        // Get the created table schema.
        if (created) {
            // The schema is reloaded so callers get the columns as the database stores them.
            existing = database.getColumns2(name.getCatalog(), name.getSchema(), name.getName());
        }

        // Fall back to the input schema when no table schema is available and creation is not allowed.
        if ((existing == null || existing.length == 0) && !createTable) {
            existing = input;
        }

        return existing;
    }

    /**
     * Executes a cache operation for the given reader and the given table reference.
     * 
     * @param reader cached data provider
     * @param name table identifier
     * @param options operation options
     * @return operation result
     * @throws Exception if the operation fails.
     */
    @Override
    protected BulkResult executeCached(ResultCursor reader, TableRef name, CacheSettings options) throws Exception
    {
        BatchCacheWriter writer = new CachedBatchWriter(database, logger);

        // Truncate the table if needed.
        if (options.hasDataOption(1) && !state.synced) {
            truncateTable(state, name);
        }

        // Execute file operation.
        return writer.execute(reader, name, state.columns, options);
    }

    //#region Destructive operations
    private void truncateTable(SchemaSynchronizer.TableState state, TableRef name) throws Exception
    {
        try {
            // Delete all rows from the given table.
            SqlUtil.deleteAllRows(database, name);
            // Set only after the delete succeeds.
            state.truncated = true;

            if (logger != null) {
                logger.addList(5, "", "Truncated the table '{0}'.",
                               new String[]{name.delimitedName('[', ']')});
            }
        }
        catch (Exception e) {
            if (logger != null) {
                logger.addList(1, "", "Unable to truncate the table '{0}'. Error: {1}",
                               new String[]{name.delimitedName('[', ']'), StringUtil.describe(e)});
            }

            // The error is logged, then passed on to the caller.
            throw e;
        }
    }

    private void dropTable(TableRef name) throws Exception
    {
        try {
            // Drop the given table.
            SqlUtil.dropTable(database, name);

            if (logger != null) {
                logger.addList(5, "", "Dropped the table {0}.",
                               new String[]{name.delimitedName('[', ']')});
            }
        }
        catch (Exception e) {
            if (logger != null) {
                logger.addList(2, "", "Unable to drop the table: {0}. Error: {1}",
                               new String[]{name.delimitedName('[', ']'), StringUtil.describe(e)});
                throw e;
            }
        }
    }
    //#endregion
}
