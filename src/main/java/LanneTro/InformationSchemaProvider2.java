/*
 * Answers SELECT queries on a fixed set of INFORMATION_SCHEMA tables in MySQL layout, using an
 * in-memory registry of data sources paired with storage drivers. addTableEntry fills the
 * registry. The three-argument execute reads the target table name and simple equality filters
 * from the parsed WHERE, then hands off to the matching builder. Each builder parses a SELECT over
 * the table's column definitions with buildSelect, collects property rows from tableRow, viewRow,
 * columnRow or statisticRow, and wraps them in a QueryResultSet. The remaining connection and
 * metadata methods do nothing or return fixed empty, zero, false or null values.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

class InformationSchemaProvider2 implements Connection3, QueryEvaluator
{
   /**
    * One entry per registered source: its source name becomes TABLE_SCHEMA, and its target driver
    * is asked for tables, views and columns.
    */
   private NamedEntryList schemaRegistry = new NamedEntryList();
   /**
    * Stored by both setSession and setSchema and returned by getSchema.
    */
   private RedisSession session;

   public InformationSchemaProvider2()
   {
   }

   public void addTableEntry(DataSource t, StorageDriver ds)
   {
      ValuePair2 e = new ValuePair2();
      // A clone of the caller's DataSource is stored, not the object itself.
      e.source = t.clone();
      e.target = ds;
      // There is no duplicate check: registering the same schema twice adds a second entry, and
      // SCHEMATA then lists it twice.
      schemaRegistry.entries.add(e);
   }

   @Override
   public ConfigContext getConfigContext() { return null; }

   @Override
   public Fetcher analyze(CallContext context) throws Exception
   {
      // A new SchemaMetadataCollector does the analysis on each call; this object's registry is
      // not passed to it.
      return  new SchemaMetadataCollector().analyze(context);
   }

   @Override
   public RedisSession getSchema() { return session; }

   @Override
   public void setSession(RedisSession session) { this.session = session; }

   @Override
   public void setSchema(RedisSession session) { setSession(session); }

   /**
    * Transaction calls change no state: auto-commit always reads false, and commit, rollback and
    * the isolation setters do nothing.
    */
   @Override
   public boolean getAutoCommit() throws Exception { return false; }

   @Override
   public void setAutoCommit(boolean autoCommit) throws Exception { }

   @Override
   public void commit() throws Exception { }

   @Override
   public void rollback() throws Exception { }

   @Override
   public void close() throws Exception { }

   @Override
   public int getTransactionIsolation() throws Exception { return 0; }

   @Override
   public void setTransactionIsolation(int timeout) throws Exception { }

   @Override
   public void flush() throws Exception { }

   /**
    * The listing methods return empty arrays without consulting the registry; schema contents are
    * reached only through execute.
    */
   @Override
   public String[] getCatalogs() throws Exception { return new String[0]; }

   @Override
   public TableInfo[] getSchemas(String name) throws Exception
   {
      return new TableInfo[0];
   }

   @Override
   public TableInfo3[] getTables(String catalog, String schemaPattern, String tableNamePattern) throws Exception
   {
      return new TableInfo3[0];
   }

   @Override
   public TableInfo3[] getViews(String catalog, String schemaPattern, String tableNamePattern) throws Exception
   {
      return new TableInfo3[0];
   }

   @Override
   public ColumnInfo2[] getColumns(String catalog, String schemaPattern, String columnNamePattern) throws Exception
   {
      return new ColumnInfo2[0];
   }

   @Override
   public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception
   {
      return new IndexInfo[0];
   }

   @Override
   public ProcedureInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception
   {
      return new ProcedureInfo[0];
   }

   @Override
   public ProcedureParamInfo[] getProcedureParameters(String catalog, String schemaPattern, String procedureNamePattern) throws Exception
   {
      return new ProcedureParamInfo[0];
   }

   @Override
   public QueryResult execute(CallContext context) throws Exception
   {
      // The single-argument form returns no result; only the three-argument form dispatches
      // queries.
      return null;
   }

   @Override
   public QueryResult execute(CallContext context, ParameterList settings, int scroll) throws Exception
   {
      // The statement must carry a SELECT; anything else, or an unknown table name, falls through
      // to the exception at the end.
      SqlStatement info = context.getNode();

      if (info != null && info.getSelect() != null)
      {
         String tableName = info.getSelect().getTableName();
         // The schema filter is looked up once and shared by the branches; it is null when the
         // WHERE has no TABLE_SCHEMA-versus-constant term.
         String schemaName = findColumnValue(info.getSelect().getWhere(), "TABLE_SCHEMA");

         // Table names match case-insensitively, so tables and TABLES are both answered.
         if (StringUtil.equalsIgnoreCase("SCHEMATA", tableName))
         {
            return buildSchemata();
         }
         else if (StringUtil.equalsIgnoreCase("TABLES", tableName))
         {
            return buildTables(schemaName);
         }
         else if (StringUtil.equalsIgnoreCase("VIEWS", tableName))
         {
            return buildViews(schemaName);
         }
         else if (StringUtil.equalsIgnoreCase("COLUMNS", tableName))
         {
            return buildColumns(schemaName, findColumnValue(info.getSelect().getWhere(), "TABLE_NAME"));
         }
         else if (StringUtil.equalsIgnoreCase("TRIGGERS", tableName))
         {
            return buildTriggers(schemaName, findColumnValue(info.getSelect().getWhere(), "TRIGGER_NAME"));
         }
         else if (StringUtil.equalsIgnoreCase("STATISTICS", tableName))
         {
            return buildStatistics(schemaName, findColumnValue(info.getSelect().getWhere(), "TABLE_NAME"));
         }
         else if (StringUtil.equalsIgnoreCase("ROUTINES", tableName))
         {
            // These last four tables are built by separate query classes that receive the parsed
            // SELECT and the whole registry.
            return (new ResultListQuery(info.getSelect(), schemaRegistry)).createResult();
         }
         else if (StringUtil.equalsIgnoreCase("REFERENTIAL_CONSTRAINTS", tableName))
         {
            return (new EmptyListOperation(info.getSelect(), schemaRegistry)).execute();
         }
         else if (StringUtil.equalsIgnoreCase("KEY_COLUMN_USAGE", tableName))
         {
            String referencedTableName = findColumnValue(info.getSelect().getWhere(), "TABLE_NAME");
            // KEY_COLUMN_USAGE and TABLE_CONSTRAINTS also receive the schema and TABLE_NAME
            // filters.
            return (new KeyColumnUsageQuery(info.getSelect(), schemaRegistry, schemaName, referencedTableName)).execute();
         }
         else if (StringUtil.equalsIgnoreCase("TABLE_CONSTRAINTS", tableName))
         {
            String referencedTableName = findColumnValue(info.getSelect().getWhere(), "TABLE_NAME");
            return (new PrimaryKeyConstraints(info.getSelect(), schemaRegistry, schemaName, referencedTableName)).getPrimaryKeys();
         }
      }

      // The message carries the original SQL text.
      throw new FunctionException("INFORMATION_SCHEMA", Messages.format("The SQL statement '{0}' is not supported.", new Object[]{info.getSql()}));
   }

   @Override
   public void beginTransaction() throws Exception { }

   @Override
   public void clearWarnings() throws Exception { }

   /**
    * The schema is held in memory: opening, cancelling and releasing have nothing to do, as
    * closing and flushing.
    */
   @Override
   public void open() throws Exception { }

   @Override
   public void cancel() throws Exception { }

   @Override
   public void release() throws Exception { }

   @Override
   public void setConnection(Connection6 connection) { }

   /**
    * A query on the schema is answered at once, so preparing runs it.
    */
   @Override
   public QueryResult prepare(CallContext context) throws Exception
   {
      return execute(context);
   }

   @Override
   public void reset() throws Exception { }

   @Override
   public Connection3 getDelegate() throws Exception { return null; }

   @Override
   public void setParent(ConnectionProperties2 handler) { }

   @Override
   public ConnectionProperties2 getParent() { return null; }

   private String findColumnValue(Expression expression, String columnName)
   {
      // Only a column on the left and a constant binding on the right is matched; the operator is
      // not read, and the reversed form 'x' = TABLE_SCHEMA is not found.
      if (expression instanceof BinaryExpression2)
      {
         BinaryExpression2 be = (BinaryExpression2)expression;

         if (be.getLeft() instanceof ColumnRef2 && be.getRight() instanceof ResourceBinding)
         {
            if (StringUtil.equalsIgnoreCase(((ColumnRef2)be.getLeft()).getName(), columnName))
            {
               return ((ResourceBinding)be.getRight()).getType().asString((String) null);
            }
         }
      }
      else if (expression instanceof LogicalExpression2)
      {
         LogicalExpression2 cond = (LogicalExpression2)expression;
         String s;

         // Logical nodes are searched left branch first: for TABLE_NAME in TABLE_SCHEMA = 'db' AND
         // TABLE_NAME = 't', the left branch gives null and the right gives 't'.
         if ((cond.getLeft() instanceof Expression))
         {
            s = findColumnValue((Expression)cond.getLeft(), columnName);

            if (s != null)
            {
               return s;
            }
         }

         if ((cond.getRight() instanceof Expression))
         {
            s = findColumnValue((Expression)cond.getRight(), columnName);

            if (s != null)
            {
               return s;
            }
         }
      }

      // Any other expression, including a null WHERE, gives null, which the builders treat as no
      // filter.
      return null;
   }

   private QueryResult buildSchemata() throws Exception
   {
      AbstractStatement select = buildSelect("SCHEMATA", SchemaColumnDefs.SCHEMATA_COLUMNS);
      List rows = new ArrayList();

      // One row per registry entry; catalog, character set and collation are fixed values.
      for (ValuePair2 e : schemaRegistry.entries)
      {
         SettingsStore2 row = RecordFactory.create();

         row.addProperty("CATALOG_NAME", "def");
         row.addProperty("SCHEMA_NAME", e.source.name);
         row.addProperty("DEFAULT_CHARACTER_SET_NAME", "utf8");
         row.addProperty("DEFAULT_COLLATION_NAME", "utf8_general_ci");
         row.addProperty("SQL_PATH", null);

         rows.add(row);
      }

      return new QueryResultSet(rows, select, null, null);
   }

   private QueryResult buildTables(String schemaName) throws Exception
   {
      AbstractStatement select = buildSelect("TABLES", SchemaColumnDefs.TABLES_COLUMNS);
      List rows = new ArrayList();
      List<ValuePair2> entries = new ArrayList<>();

      // A schema filter that names no registered entry leaves the list empty and yields an empty
      // result, not an error.
      if (!StringUtil.isNullOrEmpty(schemaName))
      {
         ValuePair2 e = schemaRegistry.findByName(schemaName);

         if (e != null)
         {
            entries.add(e);
         }
      }
      else
      {
         // Without a filter, the registry's own list is iterated directly.
         entries = schemaRegistry.entries;
      }

      // For each schema, base tables are added before views, so a schema's rows stay together,
      // tables first.
      for (ValuePair2 e : entries)
      {
         // Build a row for each base table.
         TableInfo3[] tables = e.target.getRecords(null, null);

         for (TableInfo3 table : tables)
         {
            rows.add(tableRow(e, "BASE TABLE", table));
         }

         // Build a row for each view.
         tables = e.target.getHistory(null, null);

         for (TableInfo3 view : tables)
         {
            rows.add(tableRow(e, "VIEW", view));
         }
      }

      return new QueryResultSet(rows, select, null, null);
   }

   private QueryResult buildViews(String schemaName) throws Exception
   {
      AbstractStatement select = buildSelect("VIEWS", SchemaColumnDefs.VIEWS_COLUMNS);
      List rows = new ArrayList();
      List<ValuePair2> entries = new ArrayList<>();

      if (!StringUtil.isNullOrEmpty(schemaName))
      {
         ValuePair2 e = schemaRegistry.findByName(schemaName);

         if (e != null)
         {
            entries.add(e);
         }
      }
      else
      {
         entries = schemaRegistry.entries;
      }

      for (ValuePair2 e : entries)
      {
         // Build a view row for each record that the view listing returns.
         TableInfo3[] views = e.target.getHistory(null, null);

         // VIEWS uses the same getHistory listing as the VIEW rows of TABLES, so both results name
         // the same views.
         for (TableInfo3 view : views)
         {
            rows.add(viewRow(e, view));
         }
      }

      return new QueryResultSet(rows, select, null, null);
   }

   private QueryResult buildColumns(String schemaName, String tableName) throws Exception
   {
      AbstractStatement select = buildSelect("COLUMNS", SchemaColumnDefs.COLUMNS_COLUMNS);
      List rows = new ArrayList();
      List<ValuePair2> entries = new ArrayList<>();

      if (!StringUtil.isNullOrEmpty(schemaName))
      {
         ValuePair2 e = schemaRegistry.findByName(schemaName);

         if (e != null)
         {
            entries.add(e);
         }
      }
      else
      {
         entries = schemaRegistry.entries;
      }

      for (ValuePair2 e : entries)
      {
         List<String> tableNames = new ArrayList<>();

         // A TABLE_NAME filter is applied to every selected schema without checking that the table
         // exists there; the driver's answer decides whether any rows result.
         if (!StringUtil.isNullOrEmpty(tableName))
         {
            tableNames.add(tableName);
         }
         else
         {
            // Build a list containing names of all base tables.
            TableInfo3[] tables = e.target.getRecords(null, null);

            for (TableInfo3 table : tables)
            {
               tableNames.add(table.getName());
            }
         }

         for (String name : tableNames)
         {
            // ORDINAL_POSITION restarts at 1 for each table and follows the order in which
            // getIndexes returns the columns.
            int i = 1;

            // Build a row for each column in a specified table.
            ColumnInfo2[] columns = e.target.getIndexes(null, null, name);

            for (ColumnInfo2 column : columns)
            {
               rows.add(columnRow(e, column, i++));
            }
         }
      }

      return new QueryResultSet(rows, select, null, null);
   }

   private QueryResult buildTriggers(String schemaName, String tableName) throws Exception
   {
      AbstractStatement select = buildSelect("TRIGGERS", SchemaColumnDefs.TRIGGERS_COLUMNS);
      // The column layout is still built, so the empty result carries the TRIGGERS columns.
      ArrayList rows = new ArrayList();

      // Triggers are not supported, so the result is empty.
      return new QueryResultSet(rows, select, null, null);
   }

   private QueryResult buildStatistics(String schemaName, String tableName) throws Exception
   {
      AbstractStatement select = buildSelect("STATISTICS", SchemaColumnDefs.STATISTICS_COLUMNS);
      List rows = new ArrayList();
      List<ValuePair2> entries = new ArrayList<>();

      if (!StringUtil.isNullOrEmpty(schemaName))
      {
         ValuePair2 e = schemaRegistry.findByName(schemaName);

         if (e != null)
         {
            entries.add(e);
         }
      }
      else
      {
         entries = schemaRegistry.entries;
      }

      for (ValuePair2 e : entries)
      {
         List<String> tableNames = new ArrayList<>();

         if (!StringUtil.isNullOrEmpty(tableName))
         {
            tableNames.add(tableName);
         }
         else
         {
            // Build a list containing names of all base tables.
            TableInfo3[] tables = e.target.getRecords(null, null);

            for (TableInfo3 table : tables)
            {
               tableNames.add(table.getName());
            }
         }

         for (String name : tableNames)
         {
            // The sequence starts at 1 and counts only primary key columns. As a
            // result, a primary key that is the third column gets SEQ_IN_INDEX 1.
            int i = 1;

            // Build a row for each column in a specified table.
            ColumnInfo2[] columns = e.target.getIndexes(null, null, name);

            for (ColumnInfo2 column : columns)
            {
               // Non-key columns receive the current count without advancing it; statisticRow
               // ignores seq for them.
               SettingsStore2 row = statisticRow(e, column, column.isPrimaryKey() ? i++ : i);
               // Columns that are neither primary keys nor carry an index reference give null and
               // are left out.
               if (row != null)
               {
                  rows.add(row);
               }
            }
         }
      }

      return new QueryResultSet(rows, select, null, null);
   }

   private SettingsStore2 tableRow(ValuePair2 e, String tableType, TableInfo3 table) throws FunctionException
   {
      SettingsStore2 row = RecordFactory.create();

      row.addProperty("TABLE_CATALOG", "def");
      row.addProperty("TABLE_SCHEMA", e.source.name);
      row.addProperty("TABLE_NAME", table.getName());
      row.addProperty("TABLE_TYPE", tableType);
      // Engine, version and storage figures are fixed text, not read from the driver, so every
      // table reports zero rows.
      row.addProperty("ENGINE", "InnoDB");
      row.addProperty("VERSION", "10");
      row.addProperty("ROW_FORMAT", "Fixed");
      row.addProperty("TABLE_ROWS", "0");
      row.addProperty("AVG_ROW_LENGTH", "4096");
      row.addProperty("DATA_LENGTH", "0");
      row.addProperty("MAX_DATA_LENGTH", "16384");
      row.addProperty("INDEX_LENGTH", "0");
      row.addProperty("DATA_FREE", "0");
      row.addProperty("AUTO_INCREMENT", null);
      row.addProperty("CREATE_TIME", null);
      row.addProperty("UPDATE_TIME", null);
      row.addProperty("CHECK_TIME", null);
      row.addProperty("TABLE_COLLATION", "utf8_general_ci");
      row.addProperty("CHECKSUM", null);
      row.addProperty("CREATE_OPTIONS", "");
      row.addProperty("TABLE_COMMENT", "");

      return row;
   }

   private SettingsStore2 viewRow(ValuePair2 e, TableInfo3 view) throws FunctionException
   {
      SettingsStore2 row = RecordFactory.create();

      row.addProperty("TABLE_CATALOG", "def");
      row.addProperty("TABLE_SCHEMA", e.source.name);
      row.addProperty("TABLE_NAME", view.getName());
      row.addProperty("TABLE_TYPE", "VIEW");
      // Definition, definer and security type are left empty, and every view is reported as not
      // updatable.
      row.addProperty("VIEW_DEFINITION", "");
      row.addProperty("CHECK_OPTION", "NONE");
      row.addProperty("IS_UPDATABLE", "NO");
      row.addProperty("DEFINER", "");
      row.addProperty("SECURITY_TYPE", "");
      row.addProperty("CHARACTER_SET_CLIENT", "utf8");
      row.addProperty("COLLATION_CONNECTION", "utf8_general_ci");

      return row;
   }

   private SettingsStore2 columnRow(ValuePair2 e, ColumnInfo2 column, int i) throws FunctionException
   {
      SettingsStore2 row = RecordFactory.create();

      row.addProperty("TABLE_CATALOG", "def");
      row.addProperty("TABLE_SCHEMA", e.source.name);
      row.addProperty("TABLE_NAME", column.getTableName());
      row.addProperty("COLUMN_NAME", column.getColumnName());
      // Numbers are stored as text, so position 3 becomes "3".
      row.addProperty("ORDINAL_POSITION", "" + i);

      if (column.isNullable())
      {
         row.addProperty("IS_NULLABLE", "YES");
      }
      else
      {
         row.addProperty("IS_NULLABLE", "NO");
      }

      int dataType = column.getDataType();
      // Passed to getTypeName, then read as precision in slot 0 and scale in slot 1; a slot
      // holding -1 leaves that property out of the row.
      int[] v = new int[2];

      row.addProperty("DATA_TYPE", TypeNode.getTypeName(dataType, v));

      int length = column.getLength();

      // The same column length fills both the character and octet length, for every data type.
      row.addProperty("CHARACTER_MAXIMUM_LENGTH", "" + length);
      row.addProperty("CHARACTER_OCTET_LENGTH", "" + length);

      if (v[0] != -1)
      {
         row.addProperty("NUMERIC_PRECISION", "" + v[0]);
      }

      if (v[1] != -1)
      {
         row.addProperty("NUMERIC_SCALE", "" + v[1]);
      }

      row.addProperty("CHARACTER_SET_NAME", "utf8");
      row.addProperty("COLLATION_NAME", "utf8_general_ci");
      row.addProperty("COLUMN_TYPE", TypeNode.getColumnType(dataType, length, false));

      if (column.isPrimaryKey())
      {
         // Only primary key columns are marked; indexed columns get an empty COLUMN_KEY.
         row.addProperty("COLUMN_KEY", "PRI");
      }
      else
      {
         row.addProperty("COLUMN_KEY", "");
      }

      row.addProperty("EXTRA", "");
      row.addProperty("PRIVILEGES", "");
      row.addProperty("COLUMN_COMMENT", "");

      return row;
   }

   private SettingsStore2 statisticRow(ValuePair2 e, ColumnInfo2 column, int seq) throws FunctionException
   {
      SettingsStore2 row = RecordFactory.create();

      row.addProperty("TABLE_CATALOG", "def");
      row.addProperty("TABLE_SCHEMA", e.source.name);
      row.addProperty("TABLE_NAME", column.getTableName());
      row.addProperty("COLUMN_NAME", column.getColumnName());

      row.addProperty("INDEX_SCHEMA", e.source.name);
      String idx = column.getReference();
      boolean isIdx = !StringUtil.isNullOrEmpty(idx);

      // A primary key row puts the same seq into SEQ_IN_INDEX, ORDINAL_POSITION and KEY_SEQ under
      // the index name PRIMARY.
      if (column.isPrimaryKey())
      {
         // primary key
         row.addProperty("SEQ_IN_INDEX", "" + seq);
         row.addProperty("ORDINAL_POSITION", "" + seq);
         row.addProperty("KEY_SEQ", "" + seq);
         row.addProperty("INDEX_NAME", "PRIMARY");
      }
      else if (isIdx)
      {
         // Only single-column indexes are described.
         String[] parts;
         try
         {
            // The reference is parsed into parts, and the third part names the index; column email
            // with parts[2] idx gives INDEX_NAME email_idx.
            parts = MetadataBinder.parse(new KeyedHasher(idx));
         }
         catch (Exception ex)
         {
            // A parse failure is rethrown as a FunctionException with the original message.
            throw new FunctionException("Daemon", ServiceException.messageOf(ex));
         }
         String indexName = parts[2];
         row.addProperty("INDEX_NAME", column.getColumnName() + "_" + indexName);
         // Index rows get no ORDINAL_POSITION or KEY_SEQ, and always have SEQ_IN_INDEX 1.
         row.addProperty("SEQ_IN_INDEX", "1");
      }
      else
      {
         return null;
      }

      return row;
   }

   /**
    * The parameter holds the table name. Column names are wrapped in backquotes,
    * so names with reserved words or spaces still parse. For example, columns A and B give: SELECT
    * `A`, `B` FROM `TABLES`.
    */
   private AbstractStatement buildSelect(String tableName, ChannelHandler[] metadata) throws FunctionException
   {
      // Builds a SELECT of all given columns from the named table and
      // binds the column metadata to it.

      StringBuilder sb = new StringBuilder();

      for (ChannelHandler colInfo : metadata)
      {
         if (sb.length() > 0)
         {
            sb.append(", ");
         }

         sb.append("`").append(colInfo.getName()).append("`");
      }

      // The generated SELECT lists its columns in the order of metadata, the same array the binder
      // below is built from.
      AbstractStatement select = SqlStatement.parse("SELECT " + sb.toString() + " FROM `" + tableName + "`").getSelect();
      FileEntryHandler binder = new FileEntryHandler(metadata);

      try
      {
         // Binding attaches the column metadata, so QueryResultSet can map row properties to these
         // columns. A binding failure is rethrown as a FunctionException.
         select.accept(binder);
      }
      catch (Exception ex)
      {
         throw new FunctionException("INFORMATION_SCHEMA", ServiceException.messageOf(ex));
      }

      return select;
   }
}
