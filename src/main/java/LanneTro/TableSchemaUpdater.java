/*
 * Brings a cache table's schema in line with the columns of a query result and then loads the
 * result's rows with a loader chosen from the configured mode and the options. sync may run the
 * column step, which creates the table or adds, renames, resizes and drops columns, and then the
 * load step, which may back up and truncate the table, switch to insert-only where it can, pick an
 * executor and restore the backup if loading throws. The steps share a TableState: the column step
 * stores refreshed metadata and the tableCreated flag, and backupAndTruncate sets truncated. Both
 * the loader choice and the optimization read that state. Unless the options are verbose, the
 * backup is dropped and the state discarded at the end of each sync.
 */
package LanneTro;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance holds a connection, an optional logger and a fixed default mode; sync is the entry
 * point, and the protected methods build and run one DDL statement each.
 */
class TableSchemaUpdater implements RecordLoader
{
    /**
     * When option 2 is set, selectStrategy maps these modes to TempTableLoader, UpsertExecutor and
     * RawQueryExecutor; optimizeAction may turn update or rebuild into insert-only.
     */
    public static final int MODE_UPDATE = 0;
    public static final int MODE_REBUILD = 1;
    public static final int MODE_INSERT_ONLY = 2;

    protected ConnectionFactory2 connection;
    protected ResultHandler logger;
    /**
     * Working state for one sync; created lazily in sync and set to null afterwards unless
     * options.verbose is set, in which case it and its backup carry over into the next call.
     */
    protected TableState state;
    
    /**
     * Default mode fixed at construction; syncWithMode works on a local copy, so optimization
     * never changes this field.
     */
    private int mode;
    
    public TableSchemaUpdater(ConnectionFactory2 connection, ResultHandler logger)
    {
        // Defaults to MODE_UPDATE.
        this(connection, logger, MODE_UPDATE);
    }

    public TableSchemaUpdater(ConnectionFactory2 connection, ResultHandler logger, int mode)
    {
        this.connection = connection;
        this.logger = logger;
        this.mode = mode;
        // Stays null until the first sync creates it.
        this.state = null;
    }

    @Override
    public RecordSet sync(QueryResult result, SqlIdentifier table, ExecutionOptions options) throws Exception
    {
        // A non-null state here can only be one kept from an earlier verbose call.
        if (state == null) state = new TableState();
        // This empty set is what gets returned when the load step does not run, for example when
        // optionMask is 0 or 1.
        RecordSet records = new RecordSet();
        
        //
        // Sync the database schema
        //
        
        if (options.hasOption(1))
        {
            // Sync the columns to the database metadata.
            state.columns = syncColumns(state, table, result.getColumns(), options);
        }
        
        // Only the load step is inside this try; the finally runs after it whether it returns or
        // throws.
        try
        {
            // A mask of exactly 1 (the schema option alone) skips loading; a value of 2 or 3 runs
            // it.
            if (options.optionMask > 1)
            {
                // Sync the query cache option and data.
                records = syncWithMode(result, table, options);
            }
        }
        finally
        {
            // When not verbose, the backup table is removed and the state dropped so the next sync
            // starts fresh; in verbose mode both survive.
            if (!options.verbose)
            {
                // Clear the state if not in verbose mode.
                
                if (state.backup != null)
                {
                    // This runs after a successful load as well; on failure the restore in
                    // syncWithMode's catch has already happened before this finally.
                    state.backup.dropBackup(table);
                    state.backup = null;
                }
                
                state = null;
            }
        }
        
        return records;
    }

    protected RecordSet syncWithMode(QueryResult result, SqlIdentifier table, ExecutionOptions options) throws Exception
    {
        // Local copy so optimizeAction can lower the mode for this call only.
        int effectiveMode = this.mode;
        
        //
        // Backup the data before the schema sync.
        //
        
        if (options.hasFlag(1) && !state.tableCreated)
        {
            // Query flag 1 on a table that was not just created backs it up and empties it; a
            // freshly created table is already empty. Setting truncated lets optimizeAction switch
            // to insert-only.
            backupAndTruncate(state, table);
        }

        // The try covers optimization and loading only; a failure in backupAndTruncate above does
        // not reach the restore in the catch.
        try
        {
            //
            // Optimize the rebuild mode.
            //
            if (options.hasOption(2))
            {
                // The mode matters only under option 2, which is also the only case in which
                // selectStrategy switches on it.
                effectiveMode = optimizeAction(logger, table, state, effectiveMode);
            }
            
            //
            // Cache data into the database using the configured mode.
            //
            
            JdbcStatementExecutor executor = selectStrategy(options, effectiveMode);
            // Loads with state.columns, the metadata that syncColumns read back from the database.
            RecordSet records = executor.loadCache(result, table, state.columns, options);
            
            return records;
        }
        catch(Exception e)
        {
            //
            // Restore the data from the backup.
            //
            
            if (state.backup != null) state.backup.restoreBackup(table);
            
            // The original exception is rethrown after the restore; sync's finally then drops the
            // backup unless verbose.
            throw e;
        }
    }

    /**
     * Returns the table's column metadata as read from the database after any changes, not the
     * columns passed in. A missing table is created; an existing one is altered column by column.
     */
    protected ColumnInfo2[] syncColumns(TableState state, SqlIdentifier table, ColumnInfo2[] columns, ExecutionOptions options) throws Exception
    {
        ColumnInfo2[] existingColumns;
        
        try
        {
            // The lookup is done by the identifier's schema, table and column parts.
            existingColumns = connection.getColumns3(table.getSchema(), table.getTable(), table.getColumn());
        }
        catch(Exception e)
        {
            // Any lookup error is treated as "table absent", so the code below goes on to create
            // it.
            existingColumns = null;
        }
        
        // An empty column array also counts as a missing table.
        boolean tableExists = (existingColumns != null && existingColumns.length > 0);
        
        if (tableExists && options.hasQueryFlag(1))
        {
            // An existing backup object in the state is reused rather than replaced.
            if (state.backup == null) state.backup = new TableBackup(connection, logger);
            
            logMessage(4, "", "Backup the table '{0}'", new String[]{
                table.getQualifiedName()
            });
            
            state.backup.createBackup(table);
            // Clearing tableExists sends the branch below to createTable after the backup.
            tableExists = false;
        }

        boolean modified = false;
        ColumnInfo2[] newColumns = columns;
        
        if (tableExists)
        {
            // modified is set only when updateColumns reports that at least one statement ran.
            if (updateColumns(table, newColumns, existingColumns, options)) modified = true;
        }
        else
        {
            table = createTable(table, newColumns);
            modified = true;
            // tableCreated makes syncWithMode skip backup and truncation and makes optimizeAction
            // choose insert-only.
            state.tableCreated = true;
        }
        
        // When nothing changed, the first lookup is returned as it is, saving a second metadata
        // query.
        if (modified)
        {
            //
            // Refresh the column metadata.
            //

            existingColumns = connection.getColumns3(table.getSchema(), table.getTable(), table.getColumn());
        }
        
        return existingColumns;
    }

    /**
     * Backs up the table into state.backup, so that a later load failure can be restored, and then
     * truncates it. A truncate failure is logged and rethrown, and truncated stays false.
     */
    protected void backupAndTruncate(TableState state, SqlIdentifier table) throws Exception
    {
        if (state.backup == null) state.backup = new TableBackupOperation(connection, logger);
        
        logMessage(4, "", "Backup the table '{0}'", new String[]{
            table.getQualifiedName()
        });
        
        state.backup.createBackup(table);

        logMessage(4, "", "Truncate the table '{0}'.", new String[]{
            table.getQualifiedName()
        });
        
        try
        {
            TableOps.truncateTable(connection, table);
            // Set only after the truncate succeeds, since optimizeAction relies on the table being
            // empty.
            state.truncated = true;
        }
        catch(Exception e)
        {
            logMessage(4, "", "Unable to truncate the table '{0}'.", new String[]{
                table.getQualifiedName()
            });

            // The backup made above stays in the state; sync's finally drops it when not verbose.
            throw e;
        }
    }

    /**
     * Builds a CREATE TABLE with one column spec per result column through the "Sqlite"
     * SqlBuilder, then runs it and returns the identifier it was given.
     */
    protected SqlIdentifier createTable(SqlIdentifier table, ColumnInfo2[] columns) throws Exception
    {
        // A null table, a null column array or an empty one is rejected before any SQL is built.
        if (table == null || columns == null || columns.length < 1) throw new Exception("Lack of table name or the column information for creating table.");
        
        ExpressionList<ColumnSpec> elements = new ExpressionList<ColumnSpec>();
        
        for(int i=0; i<columns.length; i++)
        {
            ColumnInfo2 column = columns[i];
            ColumnSpec spec = new ColumnSpec();
            
            // The label is preferred over the name, matching addColumn and the label-first lookup
            // in diffColumns.
            spec.name = column.getLabel() == null? column.getName(): column.getLabel();
            spec.typeName = SchemaMetadata.getTypeName(column.getType());
            // Size and scale are stored as strings; for example, size 50 and scale 2 give "50" and
            // "2".
            spec.size = "" + column.getSize();
            spec.scale = "" + column.getScale();
            spec.defaultValue = column.getDefaultValue();
            spec.primaryKey = column.isPrimaryKey();
            // Every created column is marked not nullable, whatever the source column allows.
            spec.nullable = false;
            spec.extra = column.isAutoIncrement()? "AutoIncrement": "";
            
            elements.add(spec);
        }
        
        CreateTableStatement2 stmt = new CreateTableStatement2(null);
        stmt.setTable(table);
        stmt.setColumnDefinitions(elements);

        SqlBuilder builder = SqlBuilder.forName("Sqlite");
        // The built SQL text is parsed back into a statement, which is what execute3 and logQuery
        // take.
        CallContext context = new CallContext(SqlStatement.parse(builder.build(stmt)), 1);
        
        // Logged before execution, so the statement appears in the log even if it then fails.
        logQuery(logger, 4, context.getNode(), null);

        QueryResult result = null;
        
        try
        {
            result = connection.execute3(context, new ParameterList(), 0);
        }
        finally
        {
            if (result != null)
            {
                // Close errors are swallowed so they cannot replace an exception from execute3.
                try { result.close(); } catch(Exception e) {}
            }
        }
        
        return table;
    }

    /**
     * Applies the diff in three passes: additions, then per-column renames, type reports and size
     * changes, and finally drops. Each failing statement is logged at level 1 and rethrown, which
     * stops later changes while leaving earlier ones in place. Returns true if any statement ran.
     */
    protected boolean updateColumns(SqlIdentifier table, ColumnInfo2[] columns, ColumnInfo2[] existingColumns, ExecutionOptions options) throws Exception
    {
        // If either array is null, nothing is compared and false is returned.
        if (columns == null || existingColumns == null) return false;
        
        // options.ignoreErrors is passed as the ignoreCase argument for matching column names.
        ColumnDiff diff = diffColumns(columns, existingColumns, options.ignoreErrors);
        boolean modified = false;
        
        // Columns missing from the cached table.
        
        for(ColumnInfo2 column: diff.added)
        {
            // Without query flag 2, the first new column aborts with an error before anything is
            // added, since the flag is the same for every column.
            if (!options.hasQueryFlag(2)) throw Messages2.createError("", "Unable to cache data. The table schema has been modified.", new Object[0]);

            try
            {
                addColumn(table, column);
                
                if (logger != null)
                {
                    logger.onMultiValue(5, "", "The column [{0}] has been added to the schema.", new String[]{
                        column.getLabel()
                    });
                }
                
                modified = true;
            }
            catch(Exception e)
            {
                if (logger != null)
                {
                    logger.onMultiValue(1, "", "Unable to add the column [{0}] to the schema. {1}", new String[]{
                        column.getLabel(),
                        StringUtil.describe(e)
                    });
                }
                
                throw e;
            }
        }
        
        // Each change carries compareColumn's flags: 4 for a name mismatch, 2 for the type and 1
        // for the size.
        for(ColumnChange change: diff.changes)
        {
            //
            // Column modified.
            //
            if (change.hasFlag(4))
            {
                //  Step 1: Try to resolve the problem by renaming the column.
                
                if (!options.hasQueryFlag(8)) continue;
                
                //
                // Alter the column.
                //
                
                if (logger != null)
                {
                    // Without query flag 8, the continue above skips the rest of this change, so
                    // its type and size differences are not checked either.
                    logger.onMultiValue(2, "", "Column name '{0}' does not match the name '{1}' found in the cache.", new String[]{
                        change.column.getLabel(),
                        change.cached.getName()
                    });
                }
                
                try
                {
                    // Renames the cached column's name to the result column's label.
                    renameColumn(table, change.cached, change.column);
                    
                    if (logger != null)
                    {
                        logger.onMultiValue(5, "", "The column [{0}] has been modify from the schema.", new String[]{
                            change.column.getLabel()
                        });
                    }

                    modified = true;
                }
                catch(Exception e)
                {
                    if (logger != null)
                    {
                        logger.onMultiValue(1, "", "Unable to modify the column [{0}] from the schema. {1}", new String[]{
                            change.column.getLabel(),
                            StringUtil.describe(e)
                        });
                    }
                    
                    throw e;
                }
            }            
            
            // The type check comes first, so a size difference (else-if) is handled only when the
            // types match. A type mismatch is only reported under query flag 32 and never altered.
            if (change.hasFlag(2))
            {
                //  Step 2: Report the data type mismatch.
                
                if (options.hasQueryFlag(32))
                {
                    if (logger != null)
                    {
                        logger.onMultiValue(2, "", "Column {0} datatype '{1}' does not match the datatype found in the cache ({2}).", new String[]{
                            change.column.getLabel(),
                            change.column.getTypeName(),
                            change.cached.getTypeName()
                        });
                    }
                }
            }
            else if (change.hasFlag(1))
            {
                //  Step 3: Try to resolve the problem by increasing the column size.
                
                if (options.hasQueryFlag(16))
                {
                    //
                    // Alter the column.
                    //
                    
                    if (logger != null)
                    {
                        logger.onMultiValue(2, "", "Column {0} size ({1}) does not match the column size found in the cache ({2}).", new String[]{
                            change.column.getLabel(),
                            change.column.getSize() + "",
                            change.cached.getSize() + ""
                        });
                    }
                    
                    try
                    {
                        // Widening the column requires query flag 16; otherwise the size
                        // difference is ignored silently.
                        alterColumnType(table, change.cached, change.column);
                        
                        if (logger != null)
                        {
                            logger.onMultiValue(5, "", "The column [{0}] has been modify from the schema.", new String[]{
                                change.column.getLabel()
                            });
                        }
                        
                        modified = true;
                    }
                    catch(Exception e)
                    {
                        if (logger != null)
                        {
                            logger.onMultiValue(1, "", "Unable to modify the column [{0}] from the schema. {1}", new String[]{
                                change.column.getLabel(),
                                StringUtil.describe(e)
                            });
                        }
                        
                        throw e;
                    }
                }            
            }
        }
        
        // Columns of the cached table that the result no longer has.
        
        for(ColumnInfo2 column: diff.removed)
        {
            // Columns that the result no longer has are dropped only under query flag 4; otherwise
            // they stay in the table.
            if (options.hasQueryFlag(4))
            {
                try
                {
                    dropColumn(table, column);

                    modified = true;

                    if (logger != null)
                    {
                        logger.onMultiValue(5, "", "The column [{0}] has been drop from the schema.", new String[]{
                            column.getLabel()
                        });
                    }
                }
                catch(Exception e)
                {
                    if (logger != null)
                    {
                        logger.onMultiValue(1, "", "Unable to drop the column [{0}] from the schema. {1}", new String[]{
                            column.getLabel(),
                            StringUtil.describe(e)
                        });
                    }
                    
                    throw e;
                }
            }
        }
        
        return modified;
    }

    /**
     * Builds an ALTER TABLE that adds one column, with the same column spec rules as createTable,
     * and runs it through the "Sqlite" builder.
     */
    protected void addColumn(SqlIdentifier table, ColumnInfo2 column) throws Exception
    {
        // A null table or column is rejected before any SQL is built.
        if (table == null || column == null) throw new Exception("Lack of table name or the column information for adding column.");
        
        ColumnSpec newColumn = new ColumnSpec();
        newColumn.name = column.getLabel() == null? column.getName(): column.getLabel();
        newColumn.typeName = SchemaMetadata.getTypeName(column.getType());
        newColumn.size = "" + column.getSize();
        newColumn.scale = "" + column.getScale();
        newColumn.defaultValue = column.getDefaultValue();
        newColumn.primaryKey = column.isPrimaryKey();
        newColumn.nullable = false;
        newColumn.extra = column.isAutoIncrement()? "AutoIncrement": "";
        
        ExpressionList columns = new ExpressionList();
        columns.add(newColumn);
        
        StatementHelper helper = new StatementHelper(columns, false, false);
        AlterTableSpec stmt = new AlterTableSpec(false, helper);
        stmt.setTable(table);

        SqlBuilder builder = SqlBuilder.forName("Sqlite");
        CallContext context = new CallContext(SqlStatement.parse(builder.build(stmt)), 1);

        logQuery(logger, 4, context.getNode(), null);

        QueryResult result = null;
        
        try
        {
            result = connection.execute3(context, new ParameterList(), 0);
        }
        finally
        {
            if (result != null)
            {
                try { result.close(); } catch(Exception e) {}
            }
        }
    }

    /**
     * Builds the ALTER COLUMN statement by hand, with bracket-quoted table and column names,
     * instead of using the SqlBuilder.
     */
    protected void alterColumnType(SqlIdentifier table, ColumnInfo2 oldColumn, ColumnInfo2 newColumn) throws Exception
    {
        if (table == null || oldColumn == null || newColumn == null) throw new Exception("Lack of the table name or the column information for changing column data type or column size or scale.");
        
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ").append(table.buildName('[', ']'));
        // The new label is used, with the old column's name when the label is null.
        sql.append(" ALTER COLUMN [").append(newColumn.getLabel() == null ? oldColumn.getName() : newColumn.getLabel()).append("] ");
        // Type name followed by size and scale; for example, size 100 and scale 0 give "(100, 0)".
        sql.append(newColumn.getTypeName()).append("(").append(newColumn.getSize() + "").append(", ").append(newColumn.getScale() + "").append(")");
        
        CallContext context = new CallContext(SqlStatement.parse(sql.toString()), 1);
        
        logQuery(logger, 4, context.getNode(), null);

        QueryResult result = null;
        
        try
        {
            result = connection.execute3(context, new ParameterList(), 0);
        }
        finally
        {
            if (result != null)
            {
                try { result.close(); } catch(Exception e) {}
            }
        }
    }

    /**
     * Hand-built RENAME COLUMN from the cached name to the new label; unlike the other statements
     * here, it is run without a logQuery call.
     */
    protected void renameColumn(SqlIdentifier table, ColumnInfo2 oldColumn, ColumnInfo2 newColumn) throws Exception
    {
        if (table == null || oldColumn == null || newColumn == null) throw new Exception("Lack of the table name or the column information for changing column name.");

        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ").append(table.buildName('[', ']'));
        sql.append(" RENAME COLUMN [").append(oldColumn.getName()).append("] TO [").append(newColumn.getLabel()).append("]");

        CallContext context = new CallContext(SqlStatement.parse(sql.toString()), 1);
        
        QueryResult result = null;
        
        try
        {
            result = connection.execute3(context, new ParameterList(), 0);
        }
        finally
        {
            if (result != null)
            {
                try { result.close(); } catch(Exception e) {}
            }
        }
    }

    /**
     * Builds ALTER TABLE ... DROP through a DropColumnOperation whose only spec carries the column
     * name.
     */
    protected void dropColumn(SqlIdentifier table, ColumnInfo2 column) throws Exception
    {
        // The name is read before the checks, so column itself must be non-null.
        String columnName = column.getName();
        
        // A blank name is rejected, as is a null table.
        if (table == null || StringUtil.isBlank(columnName)) throw new Exception("Lack of the table name or the column name for dropping column.");
        
        ColumnSpec delColumn = new ColumnSpec();
        ExpressionList columns = new ExpressionList();
        columns.add(delColumn);

        delColumn.name = columnName;
        
        DropColumnOperation op = new DropColumnOperation(columns, false);
        
        AlterTableSpec stmt = new AlterTableSpec(false, op);
        stmt.setTable(table);

        SqlBuilder builder = SqlBuilder.forName("Sqlite");
        CallContext context = new CallContext(SqlStatement.parse(builder.build(stmt)), 1);

        logQuery(logger, 4, context.getNode(), null);

        QueryResult result = null;
        
        try
        {
            result = connection.execute3(context, new ParameterList(), 0);
        }
        finally
        {
            if (result != null)
            {
                try { result.close(); } catch(Exception e) {}
            }
        }
    }

    /**
     * Compares only the JDBC type codes; any difference yields the type flag 2.
     */
    protected int compareDataType(ColumnInfo2 column, ColumnInfo2 existing)
    {
        if (column.getType() != existing.getType())
        {
            return 2;
        }

        return 0;
    }

    /**
     * Gives flag 1 only when the new column is VARCHAR and wider: 200 against an existing 100
     * gives 1, while 50 against 100, or any non-VARCHAR type, gives 0.
     */
    protected int compareSize(ColumnInfo2 column, ColumnInfo2 existing)
    {
        if (column.getType() == Types.VARCHAR && column.getSize() > existing.getSize())
        {
            return 1;
        }

        return 0;
    }

    /**
     * Combines the name, type and size checks into one flag word, so a column can need several
     * actions at once.
     */
    protected ColumnChange compareColumn(ColumnInfo2 column, ColumnInfo2 existing, boolean ignoreCase)
    {
        //
        // Compare the column names.
        //
        
        int flags = 0;
        
        String newName = column.getName();
        String newLabel = column.getLabel();
        String oldName = existing.getName();
        
        // The name flag 4 is set only when the label differs from the cached name but the raw name
        // equals it. For example, name "id", label "user_id" and cached "id" give 4, and a rename
        // to user_id follows.
        if (!TableOps.namesEqual(newLabel, oldName, ignoreCase))
        {
            // Column names flag.
            if (TableOps.namesEqual(newName, oldName, ignoreCase)) flags |= 4;
        }
        
        //
        // Compare the column types and sizes.
        //
        
        flags |= compareDataType(column, existing);
        flags |= compareSize(column, existing);

        // The change pairs the result column with its cached counterpart so updateColumns can use
        // both.
        return new ColumnChange(column, existing, flags);
    }

    protected void logMessage(int logLevel, String type, String message, String[] params)
    {
        // Null-safe wrapper, so callers need not check the logger themselves.
        if (logger != null) logger.onMultiValue(logLevel, type, message, params);
    }

    /**
     * Renders arguments as name='value' pairs separated by commas; unnamed ones are called p plus
     * their position, counting from 1.
     */
    protected static String formatArgs(ParameterList args)
    {
        StringBuffer s = new StringBuffer();
        int i = 1;
        
        if (args != null)
        {
            for(ParamValue arg: args)
            {
                if (s.length() > 0) s.append(",");
                
                // i counts every argument, named or not. A named x followed by an unnamed 5 gives
                // "x='…',p2='5'".
                String name = arg.getName() == null? "p" + i: arg.getName();
                String value = arg.getValueString();
                
                // A null value appears as 'NULL' inside the quotes.
                if (value == null) value = "NULL";
                
                s.append(name).append("=").append("'").append(value).append("'");
                
                i++;
            }
        }
        
        return s.toString();
    }

    /**
     * Does nothing without a logger or statement. The Args part is added only when formatArgs
     * returns non-blank text; every caller here passes null args, so only the query text is
     * logged.
     */
    protected static void logQuery(ResultHandler logger, int type, SqlStatement stmt, ParameterList args)
    {
        if (logger == null || stmt == null) return;
        StringBuffer s = new StringBuffer();
        
        s.append(MessageCatalog.format("Executing cache query: [{0}]", new Object[]{
            stmt.getSql()
        }));
        
        String argsString = formatArgs(args);
        
        if (!StringUtil.isBlank(argsString))
        {
            s.append(" ").append(MessageCatalog.format("Args: [{0}].", new Object[]{
                argsString
            }));
        }
        
        logger.onText(type, "", s.toString());
    }

    /**
     * Lowers update or rebuild to insert-only when the table is new or was truncated, or when no
     * column in state.columns is a primary key. Any other mode comes back unchanged.
     */
    private static int optimizeAction(ResultHandler logger, SqlIdentifier table, TableState state, int action)
    {
        if (action == MODE_UPDATE || action == MODE_REBUILD)
        {
            // A new or truncated table has no existing rows, so the first two modes can be
            // replaced by plain inserts.
            if (state.tableCreated || state.truncated) return MODE_INSERT_ONLY;

            //
            // Optimize the rebuild action.
            //
            
            boolean hasPrimaryKey = false;

            for(ColumnInfo2 column: state.columns)
            {
                if (column.isPrimaryKey())
                {
                    hasPrimaryKey = true;
                    break;
                }
            }
            
            // Without a primary key, the switch to insert-only is logged at level 5 as Info.
            if (!hasPrimaryKey)
            {
                if (logger != null)
                {
                    logger.onText(5, "Info", "Optimize the action to Insert Only since there's no primary key found in the table '" + table.buildName('[', ']') + "'");
                }

                return MODE_INSERT_ONLY;
            }

            return action;
        }

        return action;
    }
    
    /**
     * Matches each result column to a cached column, first by label and then by name, using a
     * case-insensitive comparison when ignoreCase is set. Matched pairs are compared, unmatched
     * result columns become additions, and cached columns never matched become removals.
     */
    private ColumnDiff diffColumns(ColumnInfo2[] columns, ColumnInfo2[] existingColumns, boolean ignoreCase) throws Exception
    {
        List<ColumnInfo2> added = new ArrayList<ColumnInfo2>();
        List<ColumnChange> changes = new ArrayList<ColumnChange>();
        ColumnSet2 removedSet = new ColumnSet2(existingColumns);

        for(ColumnInfo2 column: columns)
        {
            int index = TableOps.findColumnIndex(existingColumns, column.getLabel(), ignoreCase);
            
            // The fallback to the name lets a column whose label changed still match, which is
            // what produces the rename flag.
            if (index == -1) index = TableOps.findColumnIndex(existingColumns, column.getName(), ignoreCase);

            if (index > -1)
            {
                ColumnInfo2 existing = existingColumns[index];
                ColumnChange change = compareColumn(column, existing, ignoreCase);
                
                // Marked even when nothing differs, so that a matched column is never reported as
                // removed.
                removedSet.markUsed(existing);
                
                // Only pairs with at least one flag are kept as changes.
                if (change.flags > 0) changes.add(change);
            }
            else
            {
                // Not in the cached table yet.
                added.add(column);
            }
        }

        ColumnDiff diff = new ColumnDiff();
        diff.added = added.toArray(new ColumnInfo2[added.size()]);
        diff.changes = changes.toArray(new ColumnChange[changes.size()]);
        diff.removed = removedSet.getRemaining();
        
        return diff;
    }
    
    /**
     * Under option 2 the mode picks the executor; otherwise option 4 picks the parameterized
     * executor. Anything else, including a mode outside the three constants, ends at the
     * TempTableLoader default.
     */
    private JdbcStatementExecutor selectStrategy(ExecutionOptions options, int mode)
    {
        if (options.hasOption(2))
        {
            switch(mode) 
            { 
                case MODE_UPDATE:
                    return new TempTableLoader(connection, logger);
                    
                case MODE_REBUILD:
                    return new UpsertExecutor(connection, logger);
                    
                case MODE_INSERT_ONLY:
                    return new RawQueryExecutor(connection, logger);
            } 
        }
        else if (options.hasOption(4))
        {
            return new ParameterizedQueryExecutor(connection, logger);
        }
        
        return new TempTableLoader(connection, logger);
    }
    
    /**
     * State shared between the schema step, backupAndTruncate, optimizeAction and the loader
     * within one sync.
     */
    class TableState
    {
        /**
         * The backup of the table, if one was made.
         */
        public BackupTableOperation backup = null;
        
        /**
         * Metadata returned by syncColumns; it is read by optimizeAction and passed to the loader.
         */
        public ColumnInfo2[] columns = null;
        /**
         * Set when syncColumns created the table.
         */
        public boolean tableCreated = false;
        /**
         * Set only after a successful truncate in backupAndTruncate.
         */
        public boolean truncated = false;

        public TableState()
        {
        }
    }
    
    /**
     * Output of diffColumns, consumed by updateColumns in the order added, changes, removed.
     */
    class ColumnDiff
    {
        public ColumnInfo2[] added;
        public ColumnInfo2[] removed;
        public ColumnChange[] changes;
    }
}
