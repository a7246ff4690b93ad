package GardeZa;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the schema of a cache table in line with the incoming columns and writes the data into it.
 */
class SchemaSynchronizer 
              implements ValueFactory
{
  public static final int LEVEL_NONE    = 0;
  public static final int LEVEL_SOME    = 1;
  public static final int LEVEL_FULL    = 2;

  protected AbstractJdbcConnection database = null;
  protected ValueSink logger = null;
  protected TableState state = null;
  
  /**
   * Starting cache mode for executeCached; it is 0 with the two-argument constructor.
   */
  private int defaultMode = 0;
  
  public SchemaSynchronizer(AbstractJdbcConnection database, ValueSink logger)
  {
    this(database, logger, 0);
  } 
  
  public SchemaSynchronizer(AbstractJdbcConnection database, ValueSink logger, int defaultMode)
  {
    this.database = database;
    this.logger = logger;
    this.defaultMode = defaultMode;
    this.state = null;
  } 
  
  /**
   * Synchronize the table schema and cache the data of the stream.
   * @param cs A result stream data as INSERT.
   * @param table A table name.
   * @param options Synchronization options.
   * @return A BulkResult object.
   */
  @Override
  public BulkResult create(ResultCursor cs, TableRef table, CacheSettings options) throws Exception
  {
    // state persists across calls only while options.keepState is true; otherwise the finally
    // below discards it.
    if ( state == null ) this.state = new TableState();
    
	  BulkResult result = new BulkResult();
	  
	  // Synchronize the data structure.	
	  if ( options.hasAction(1) )
  	{
	    // Without action 1 the schema is left alone, and state.columns keeps its previous value,
	    // which is null for a new state.
	    this.state.columns = syncColumns(this.state, table, cs.getRows(), options);
  	}	
	  
	  // Synchronize the data to database.
    try
    {
      // With queryKind 1 or less, no data is written and an empty BulkResult is returned.
      if ( options.queryKind > 1 )
      {
        result = executeCached(cs, table, options);
      }
    }
    finally
    {
      // This runs on failure too, so the backup table is dropped only after executeCached has had
      // its chance to restore from it. A failure in syncColumns is outside this try, so state
      // survives it.
      if ( options.keepState == false )
      {
        if ( this.state.backup != null )
        {
          this.state.backup.dropBackupTable(table);
          this.state.backup = null;
        }
        this.state = null;
      }
    }
  
    return result;
  }

  /**
   * Write the data to the table, restoring the backup when it fails.
   * @param cs A result stream data as INSERT.
   * @param table A table name.
   * @param options Synchronization options.
   * @return A BulkResult object.
   */
  protected BulkResult executeCached(ResultCursor cs, TableRef table, CacheSettings options) throws Exception
  {
    int mode = this.defaultMode;
  
    // A table created in this run is already empty, so only an existing table is backed up and
    // truncated. This step runs before the try, so a failure here is not followed by a restore.
    if ( options.hasDataOption(1) && state.synced == false )
    {
      backupAndTruncate(state, table);
    }  
            
    try
    {  
      // The mode is optimized, and used by createAction, only when action 2 is set.
      if ( options.hasAction(2) ) mode = SchemaSynchronizer.optimizeAction(logger, table, state, mode);
      
      // Create action.
      BatchCacheWriter action = createAction(options, mode);
      
      // Execute.
      return action.execute(cs, table, state.columns, options);
    }
    catch (Exception ex)
    {	 
      // The table is restored from the backup before rethrowing; without a backup it keeps
      // whatever was written.
      if ( state.backup != null ) state.backup.execute(table);
    
      throw ex;
    }
  }

  /**
   * Verify whether the table exists or not. If not, create one otherwise use it.
   * @param state The table state.
   * @param table A table name.
   * @param columns The columns for creating the table.
   * @param options Synchronization options.
   * @return The columns of the table in database.
   */
  protected Column[] syncColumns(TableState state, TableRef table, Column[] columns, CacheSettings options) throws Exception
  {
    boolean synced = false;
	  
    // Verify whether the table exists or not.
	  Column [] tableColumns = null;
	  // Any error while reading the columns counts as a missing table, which leads to createTable.
	  try
	  {
	    tableColumns = this.database.getColumns2(
				              table.getCatalog(), table.getSchema(), table.getName());
	  }
	  catch(Exception ex)
	  {
	    tableColumns = null;
	  }
	  
	  boolean exists = (tableColumns != null && tableColumns.length > 0 ? true : false);
	   
	  // Schema option 1 rebuilds an existing table: it is backed up, then treated as missing so
	  // createTable runs.
	  if ( exists && options.hasSchemaOption(1) )
	  {
      if ( state.backup == null ) state.backup = new TableBackup(this.database, this.logger);
    
	    log(4, "", "Backup the table '{0}'", new String[] { table.plainName() });
	    
	    state.backup.prepare(table);
	    
      exists = false;
	  }  
	  
	  // If the table doesn't exist, create the table. Otherwise, verify the columns.
    if ( exists == true )
    {
      // A table altered here keeps state.synced false, so it is still treated as possibly holding
      // rows.
      if ( alterColumns(table, columns, tableColumns, options) ) synced = true;
    }
    else
    {
      table = createTable(table, columns);
    
      synced = true;
      // Marks the table as new and empty for executeCached and optimizeAction.
      state.synced = true;
    }
    
    // The columns were modified, read the columns again.
    if ( synced )
    {
      // The columns are read again so the returned columns carry the types the database reports,
      // not the incoming ones.
      tableColumns = this.database.getColumns2(
          table.getCatalog(), table.getSchema(), table.getName());
    }  
    
    // Return the columns of the table in database.
    return tableColumns;
  }
  
  /**
   * Back up the table then truncate all rows in that table.
   * @param state The table state.
   * @param table A table name.
   */
  protected void backupAndTruncate(TableState state, TableRef table) throws Exception
  {
    // A backup prepared by syncColumns is reused if there is one.
    if ( state.backup == null ) state.backup = new TableBackup2(this.database, this.logger);
    
    log(4, "", "Backup the table '{0}'", new String[] { table.plainName() });
    state.backup.prepare(table);
    
    log(4, "", "Truncate the table '{0}'.", new String[] { table.plainName() });
    try {
      SqlUtil.deleteAllRows(this.database, table);
      
      // Set only after the delete succeeded; optimizeAction relies on it meaning the table is
      // empty.
      state.truncated = true;
    }
    catch (Exception ex)
    {
      log(4, "", "Unable to truncate the table '{0}'.", new String[] { table.plainName() });
      throw ex;
    }      
  }
  
  /**
   * Create a table in database by the columns information.
   * @param table A table name.
   * @param columns The columns for creating the table.
   * @return The table reference object.
   */
  protected TableRef createTable(TableRef table, Column []columns) throws Exception
  {
    // Needs a table and at least one column.
    if ( table == null || columns == null || columns.length < 1 )
    {
      throw new Exception("Lack of table name or the column information for creating table.");
    }
    
    CloneableList nodes = new CloneableList();
    for ( int j = 0; j < columns.length; j ++ )
    {
      Column column = columns[j];
					
      QueryNode node = new QueryNode();
                
      // The label wins over the column name, so created columns carry the incoming labels. unique
      // is never set, and the SQL is always rendered in the Sqlite dialect.
      node.name = column.getLabel() == null ? column.getColumnName() : column.getLabel(); 
      node.dataType   = NameNormalizer.javaTypeNameFor(column.getSqlType());
      node.size = "" + column.getSize();
      node.scale = "" + column.getScale();
      node.nullable   = column.isNullable();
      node.primaryKey     = column.isPrimaryKey();
      node.unique     = false;
      node.extra   = ( column.isAutoIncrement() ? "AutoIncrement" : "");
      
      nodes.add(node);
    }
    
    CreateTableStatement statement = new CreateTableStatement(null);	
    statement.setTable(table);
    statement.setColumns(nodes);
    
    DialectFactory dialect = DialectFactory.forName("Sqlite");    
    String text = dialect.toSql(statement);
    
    // Prepare a query.
    ParsedStatement stmt = ParsedStatement.parse(text);
    Query query = new Query(stmt, 1);
    
    // Log the query.
    SchemaSynchronizer.logQuery(this.logger, 4, query.getStatement(), null);
    
    ResultCursor cs = null;
    try
    {        
      cs = this.database.executeQuery(query, new ExecutionContext(), 0);    
    }
    finally
    {
      // Errors from close are ignored; an error from executeQuery still propagates.
      if ( cs != null ) try { cs.close(); } catch(Exception ex) { }      
    }  
    
    return table;
  }

  /**
   * Apply the differences between the new columns and the table columns to the table.
   * @param table A table name.
   * @param newColumns The new column objects.
   * @param oldColumns The column objects of the table.
   * @param options Synchronization options.
   * @return true if the table was modified or false otherwise.
   */
  protected boolean alterColumns(TableRef table, Column [] newColumns, Column [] oldColumns, CacheSettings options) throws Exception
  {
    // If either list is null, nothing is changed and false is returned.
    if ( newColumns == null || oldColumns == null ) return false;  
  
    SchemaDiff diff = diffColumns(newColumns, oldColumns, options.flagDeferred);
  
    boolean modified = false;
    
    // Changes are applied in this order: adds, then renames and size changes, then drops. Without
    // schema option 2, any added column aborts caching with an error.
    for ( Column newCol : diff.added )
    {
      // Add column.
      if ( options.hasSchemaOption(2) )
      {
        try
        {
          addColumn(table, newCol);
          
          if ( this.logger != null )
          {
            this.logger.addList(5, "",
                                "The column [{0}] has been added to the schema.",
                                new String[] { newCol.getLabel() });
          }
          
          modified = true;
        }
        catch(Exception ex)
        {
          if ( this.logger != null )
          {
            this.logger.addList(1, "",
                                "Unable to add the column [{0}] to the schema. {1}",
                                new String[] { newCol.getLabel(), StringUtil.getMessage(ex) });
          }
          
          throw ex;
        }
      }  
      else
      {
        throw ErrorFactory2.create("", 
                "Unable to cache data. The table schema has been modified.", new Object[0]);
      }
    }

    for ( ColumnDiff cd : diff.modified )
    {
      // Change the column name.
      if ( cd.hasFlag(4) )
      {
        // This continue also skips the type and size handling below for the same column.
        if ( options.hasSchemaOption(8) == false ) continue;
        
        if ( this.logger != null )
        {
          this.logger.addList(2, "",
                              "Column name '{0}' does not match the name '{1}' found in the cache.",
                              new String[] { cd.newColumn.getLabel(), cd.oldColumn.getColumnName() });
        }
        
        try
        {
          renameColumn(table, cd.oldColumn, cd.newColumn);
          
          if ( this.logger != null )
          {
            this.logger.addList(5, "",
                                "The column [{0}] has been modify from the schema.",
                                new String[] { cd.newColumn.getLabel() });
          }
          
          modified = true;
        }
        catch (Exception ex)
        {
          if ( this.logger != null )
          {
            this.logger.addList(1, "",
                                "Unable to modify the column [{0}] from the schema. {1}",
                                new String[] { cd.newColumn.getLabel(), StringUtil.getMessage(ex) });
          }
          
          throw ex;
        }
      }
      
      // A data type difference is only reported.
      if ( cd.hasFlag(2) )
      {
        // A type difference is never applied. While flag 2 is set, a size difference on the same
        // column is not applied either.
        if ( options.hasSchemaOption(32) )
        {
          if ( this.logger != null )
          {
            this.logger.addList(2, "",
                                "Column {0} datatype '{1}' does not match the datatype found in the cache ({2}).",
                                new String[] { cd.newColumn.getLabel(), cd.newColumn.getTypeName(), cd.oldColumn.getTypeName() });
          }
        }
      }
      // Change the column size.
      else if ( cd.hasFlag(1) )
      {
        // Only widened VARCHAR columns reach here, as decided by compareSizes.
        if ( options.hasSchemaOption(16) == false ) continue;
    
        if ( this.logger != null )
        {
          this.logger.addList(2, "",
                              "Column {0} size ({1}) does not match the column size found in the cache ({2}).",
                              new String[] { cd.newColumn.getLabel(), cd.newColumn.getSize() + "", cd.oldColumn.getSize() + "" });
        }
        
        try
        {
          alterColumnType(table, cd.oldColumn, cd.newColumn);
          
          if ( this.logger != null )
          {
            this.logger.addList(5, "",
                                "The column [{0}] has been modify from the schema.",
                                new String[] { cd.newColumn.getLabel() });
          }
          
          modified = true;
        }
        catch (Exception ex)
        {
          if ( this.logger != null )
          {
            this.logger.addList(1, "",
                                "Unable to modify the column [{0}] from the schema. {1}",
                                new String[] { cd.newColumn.getLabel(), StringUtil.getMessage(ex) });
          }
          
          throw ex;
        }
      }
    }
    
    // Without schema option 4, table columns missing from the input are kept without any message.
    for ( Column cd : diff.removed )
    {
      // Drop column.
      if ( options.hasSchemaOption(4) )
      {
        try
        {
          dropColumn(table, cd);
          
          modified = true;
          
          if ( this.logger != null )
          {
            this.logger.addList(5, "",
                                "The column [{0}] has been drop from the schema.",
                                new String[] { cd.getLabel() });
          }
        }
        catch(Exception ex)
        {
          if ( this.logger != null )
          {
            this.logger.addList(1, "",
                                "Unable to drop the column [{0}] from the schema. {1}",
                                new String[] { cd.getLabel(), StringUtil.getMessage(ex) });
          }
          
          throw ex;
        }
      }
    }  
    
    return modified;
  }
  
  /**
   * Add the column to the table.
   * @param table A table name.
   * @param column The column object.
   */
  protected void addColumn(TableRef table, Column column) throws Exception
  {
    if ( table == null || column == null )
    {
      throw new Exception("Lack of table name or the column information for adding column.");
    }
    
    QueryNode node = new QueryNode();
              
    node.name = column.getLabel() == null ? column.getColumnName() : column.getLabel(); 
    node.dataType   = NameNormalizer.javaTypeNameFor(column.getSqlType());
    node.size = "" + column.getSize();
    node.scale = "" + column.getScale();
    node.nullable   = column.isNullable();
    node.primaryKey     = column.isPrimaryKey();
    node.unique     = false;
    node.extra   = ( column.isAutoIncrement() ? "AutoIncrement" : "");
    
    CloneableList nodes = new CloneableList();
    nodes.add(node);

    ColumnClause clause = new ColumnClause(nodes, false, false);
    ExpressionBlock block = new ExpressionBlock(false, clause);
    block.setTable(table);
    
    DialectFactory dialect = DialectFactory.forName("Sqlite");    
    String text = dialect.toSql(block);
    
    // Prepare a query.
    ParsedStatement stmt = ParsedStatement.parse(text);
    Query query = new Query(stmt, 1);
    
    // Log the query.
    SchemaSynchronizer.logQuery(this.logger, 4, query.getStatement(), null);
    
    ResultCursor cs = null;
    try
    {        
      cs = this.database.executeQuery(query, new ExecutionContext(), 0);    
    }
    finally
    {
      if ( cs != null ) try { cs.close(); } catch(Exception ex) { }      
    }  
  }
  
  /**
   * Change the data type, size and scale of the column.
   * @param table A table name.
   * @param oldColumn The old column object.
   * @param newColumn The new column object.
   */
  protected void alterColumnType(TableRef table, Column oldColumn, Column newColumn) throws Exception
  {
    if ( table == null || oldColumn == null || newColumn == null )
    {
      throw new Exception("Lack of the table name or the column information for changing column data type or column size or scale.");
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append("ALTER TABLE ").append(table.delimitedName('[', ']'));
    // The label comes first, falling back to the old column name. Size and scale are always
    // appended, so VARCHAR with size 50 and scale 0 gives "ALTER COLUMN [Name] VARCHAR(50, 0)".
    // This text does not go through the dialect used by addColumn and dropColumn.
    sb.append(" ALTER COLUMN [").append(newColumn.getLabel() == null ? oldColumn.getColumnName() : newColumn.getLabel()).append("] ");
    sb.append(newColumn.getTypeName());
    sb.append("(").append(newColumn.getSize() + "").append(", ").append(newColumn.getScale() + "").append(")");
                
    ParsedStatement stmt = ParsedStatement.parse(sb.toString());
    Query query = new Query(stmt, 1);
    
    // Log the query.
    SchemaSynchronizer.logQuery(this.logger, 4, query.getStatement(), null);
    
    ResultCursor cs = null;
    try
    {        
      cs = this.database.executeQuery(query, new ExecutionContext(), 0);    
    }
    finally
    {
      if ( cs != null ) try { cs.close(); } catch(Exception ex) { }      
    }  
  }
	
  /**
   * Change the name of the column.
   * @param table A table name.
   * @param oldColumn The old column object.
   * @param newColumn The new column object.
   */
  protected void renameColumn(TableRef table, Column oldColumn, Column newColumn) throws Exception
  {
    if ( table == null || oldColumn == null || newColumn == null )
    {
      throw new Exception("Lack of the table name or the column information for changing column name.");
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append("ALTER TABLE ").append(table.delimitedName('[', ']'));
    // Renames from the table's column name to the incoming label; unlike the other changes, this
    // query is not logged.
    sb.append(" RENAME COLUMN [").append(oldColumn.getColumnName()).append("] TO [");
    sb.append(newColumn.getLabel()).append("]");
                
    ParsedStatement stmt = ParsedStatement.parse(sb.toString());
    Query query = new Query(stmt, 1);
    
    ResultCursor cs = null;
    try
    {        
      cs = this.database.executeQuery(query, new ExecutionContext(), 0);    
    }
    finally
    {
      if ( cs != null ) try { cs.close(); } catch(Exception ex) { }      
    } 
  }
	
  /**
   * Drop the column of the table.
   * @param table A table name.
   * @param column The column object.
   */
  protected void dropColumn(TableRef table, Column column) throws Exception
  {
    if ( table == null || StringUtil.isEmpty(column.getColumnName()) )
    {
      throw new Exception("Lack of the table name or the column name for dropping column.");
    }
    
    QueryNode colNode = new QueryNode();    
    CloneableList items = new CloneableList();
    items.add(colNode);
    // Drops by column name, not by label.
    colNode.name = column.getColumnName();
    
    // Prepare a query.
    DropColumnFunction clause = new DropColumnFunction(items, false);
    
    ExpressionBlock block = new ExpressionBlock(false, clause);
    block.setTable(table);
    
    DialectFactory dialect = DialectFactory.forName("Sqlite");    
    String text = dialect.toSql(block);
    
    // Prepare a query.
    ParsedStatement stmt = ParsedStatement.parse(text);
    Query query = new Query(stmt, 1);
    
    // Log the query.
    SchemaSynchronizer.logQuery(this.logger, 4, query.getStatement(), null);
    
    ResultCursor cs = null;
    try
    {        
      cs = this.database.executeQuery(query, new ExecutionContext(), 0);    
    }
    finally
    {
      if ( cs != null ) try { cs.close(); } catch(Exception ex) { }      
    } 
  }

  /**
   * Return the difference type of the column between the new column and the old column.
   * @param newColumn The new column object.
   * @param oldColumn The old column object.
   * @return The bit field of the differences among the columns.
   */
  protected int compareTypes(Column newColumn, Column oldColumn)
  {
    // Flag 2 means the SQL type codes differ.
    if ( newColumn.getSqlType() != oldColumn.getSqlType() )
    {
      return 2;
    }
            
    return 0;
  }
	
  /**
   * Return the difference type of the column between the new column and the old column.
   * @param newColumn The new column object.
   * @param oldColumn The old column object.
   * @return The bit field of the differences among the columns.
   */
  protected int compareSizes(Column newColumn, Column oldColumn)
  {
    // Only a VARCHAR column that became wider counts as a size difference.
    if ( newColumn.getSqlType() == Types.VARCHAR && newColumn.getSize() > oldColumn.getSize() )
    {
      // For example, VARCHAR 50 to 100 gives 1, while 100 to 50 gives 0.
      return 1;
    }
            
    return 0;
  }

  /**
   * Compare the new column with the matching column of the table.
   * @param newColumn The new column object.
   * @param oldColumn The old column object.
   * @param ignoreCase Whether to ignore case differences in column names.
   * @return The differences between the columns.
   */
  protected ColumnDiff compareColumns(Column newColumn, Column oldColumn, boolean ignoreCase)
  {
    // Flags are 1 for size, 2 for type and 4 for name; several may be combined.
    int diffs = 0;
    
    String nn = newColumn.getColumnName();
    String ne = newColumn.getLabel();
    String on = oldColumn.getColumnName();
	  
    // The label differs but the column name matches.
    if( SqlUtil.equalsOptionalCase(ne, on, ignoreCase) == false
          && SqlUtil.equalsOptionalCase(nn, on, ignoreCase) )
    {
      // Set when the match came through the column name rather than the label, for example label
      // "Total", name "amt" and table column "amt".
      diffs |= 4;
    }
	  
    // Return the difference flag among the columns.
    diffs |= compareTypes(newColumn, oldColumn);
    diffs |= compareSizes(newColumn, oldColumn);
    
    return new ColumnDiff(newColumn, oldColumn, diffs);
  }

  protected void log(int level, String where, String pattern, String [] args)
  {
    if ( logger != null ) 
    {
      logger.addList(level, where, pattern, args);
    }  
  }

  /**
   * Get each pairs of key = value joins by comma from the named arguments.
   * @param args Execution context.
   * @return A string of named arguments.
   */
  protected static String formatArgs(ExecutionContext args)
  {
    StringBuffer sb = new StringBuffer();
  
    if ( args != null )
    {
      // index counts every parameter, so an unnamed second one is p2 even after a named first,
      // giving id='7',p2='NULL'.
      int index = 1;
    
      for ( ParameterDeclaration item : args )
      {
        if ( sb.length() > 0 ) sb.append(",");
      
        String param = item.getName() == null ? "p" + index : item.getName();
        String value = item.getValueText();
      
        // A null value prints as the quoted text NULL.
        if ( value == null ) value = "NULL";
      
        sb.append(param).append("=").append("'").append(value).append("'");
      
        index ++;
      }
    }
  
    return sb.toString();
  }
  
  /**
   * Log the query.
   */
  protected static void logQuery(ValueSink logger, int level, ParsedStatement text, ExecutionContext args)
  {
    if ( logger != null && text != null )
    {
      StringBuffer sb = new StringBuffer();
      sb.append(MessageCatalog.format("Executing cache query: [{0}]", 
                                      new Object[] { text.getText() }));
    
      String sargs = formatArgs(args);
    
      // The Args part is added only when at least one parameter exists; the callers here pass
      // null.
      if ( StringUtil.isEmpty(sargs) == false )
      {
        sb.append(" ").append(
        MessageCatalog.format("Args: [{0}].", new Object[] { sargs }));
      }  
      
      logger.addText(level, "", sb.toString());
    }
  }
  
  /**
   * Change the action for caching the data to the optimized one.
   * @param logger A destination to log.
   * @param table A table name.
   * @param state The current table state.
   * @param action An action.
   * @return The action to use.
   */
  private static int optimizeAction(ValueSink logger, TableRef table, TableState state, int action)
  {
    // Modes 0 and 1 become 2 (Insert Only) unless the table may hold rows and has a primary key;
    // other modes pass through unchanged.
    if ( action == 0 || 
          action == 1 )
    {
      // A created or truncated table is empty, so inserting is enough.
      if ( state.synced == false && state.truncated == false )
      {
        boolean keyFound = false;
        // Verify whether the primary key column or columns exist or not.
        Column [] columns = state.columns;
        // Needs state.columns from syncColumns, that is, action 1 in this call or in a kept state.
        for ( Column col : columns )
        {
          if ( col.isPrimaryKey() )
          {
            keyFound = true;
            break;
          }
        }
        
        if ( keyFound ) return action;
        
        if ( logger != null )
        {
          logger.addText(5, "Info",
                         "Optimize the action to Insert Only since there's no primary key found in the table '" +
                         ( table.delimitedName('[', ']') ) + "'");    
        }
        
        return 2;
      }  
      
      // A created or truncated table switches to mode 2 without logging.
      return 2;
    }
    
    return action;
  }
  
  /**
   * Find the added, removed and modified columns.
   * @param newColumns The new column objects.
   * @param oldColumns The old column objects.
   * @param ignorecase Whether to ignore case differences in column names.
   * @return The differences among the columns.
   */
  private SchemaDiff diffColumns(Column[] newColumns, Column[] oldColumns, boolean ignorecase) throws Exception
  {
    List<Column> nci = new ArrayList<Column>(); // New column info.
    List<ColumnDiff> cd = new ArrayList<ColumnDiff>(); // Common difference between table columns and new columns.

    ColumnMetaDataList cv = new ColumnMetaDataList(oldColumns);
    
    for ( Column column : newColumns ) 
    {
      // Find using the label.
      int oci = SqlUtil.indexOfName(oldColumns, column.getLabel(), ignorecase);
      // Matching tries the label first, then the column name.
      if ( oci == -1 )
      {
        // Find using the column name.
        oci = SqlUtil.indexOfName(oldColumns, column.getColumnName(), ignorecase);
      }  
      
      if ( oci > -1 )
      {
        ColumnDiff diff = compareColumns(column, oldColumns[oci], ignorecase);
        
        // Removing matched table columns leaves only the unmatched ones for diff.removed.
        cv.remove(oldColumns[oci]);
      
        // Columns that match without any difference are left out.
        if ( diff.flags > 0 )
        {
          cd.add(diff);
        }  
      }
      else
      {
        // Otherwise, added one.
        nci.add(column);
      }
    }
    
    SchemaDiff diff = new SchemaDiff();
    diff.added = nci.toArray(new Column[nci.size()]);
    diff.modified = cd.toArray(new ColumnDiff[cd.size()]);
    diff.removed = cv.toArray();
    
    return diff;
  }

  /**
   * Return the action for caching the data, such as using temporary table or 
   * composed statement or bulk insert etc.
   * @param options Synchronization options.
   * @param action An action code.
   * @return The action for caching the data.
   */
  private BatchCacheWriter createAction(CacheSettings options, int action)
  {
    BatchCacheWriter action2 = null;
    
    // Action 2 takes precedence over action 4, and unknown modes fall back to TempTableTransfer.
    if ( options.hasAction(2) )
    {
      switch (action)
      {
        case 0:
          action2 = new TempTableTransfer(this.database, this.logger);
          break;
        case 1:
          action2 = new UpsertExecutor(this.database, this.logger);
          break;
        case 2:
          action2 = new CachedBatchWriter(this.database, this.logger); 
          break;
        default:
          action2 = new TempTableTransfer(this.database, this.logger);
          break;
      }
    }
    else if ( options.hasAction(4) )
    {
      action2 = new PreparedQuery(this.database, this.logger);
    }
    else
    {
      action2 = new TempTableTransfer(this.database, this.logger);
    }
  
    return action2;
  }
  
  /**
   * Holds temporary cache state data.
   */
  class TableState
  {
    public BackupTableTask backup = null;
    /**
     * The columns as the database reports them after syncColumns.
     */
    public Column [] columns = null;
    /**
     * synced means the table was created in this run and truncated means its rows were deleted;
     * either tells optimizeAction the table is empty.
     */
    public boolean synced = false;
    public boolean truncated = false;

    public TableState()
    {
    }
  }
  
  /**
   * Holds the differences among the columns.
   */
  class SchemaDiff
  {
    /**
     * added holds incoming columns with no table match and removed holds table columns that
     * nothing matched; modified holds only diffs with flags set.
     */
    public Column [] added;
    public Column [] removed;
    public ColumnDiff [] modified;
  }  
}
