/*
 * Loads rows into a database table through a temporary copy of it, then merges that copy into the
 * target. The constructor derives the temp table name. begin deals with a temp table left from an
 * earlier run, then openStatement connects, builds the SQL text, creates the temp table and
 * prepares an INSERT into it. addRow batches each cursor row into that INSERT and calls finish
 * once the cursor closes. mergeFromTemp moves the temp rows into the target, drops the temp table
 * and closes; all steps share the connection, statement and pendingCount fields.
 */
package GardeZa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BatchProcessor
{
  public static final String TEMP_SUFFIX = "_TEMP";
  public static final String MSG_NO_BATCH_SUPPORT = "Batch Processor: Cache server or cache driver does not support batch operations. Using single statements.";
  public static final String MSG_STARTED_TRANSACTION = "Batch Processor: Started transaction";
  public static final String MSG_ENDED_TRANSACTION = "Batch Processor: Ended transaction";
  public static final String MSG_EXECUTING_QUERY = "Batch Processor: Executing query: ";
  public static final String MSG_EXECUTING_MERGE = "Batch Processor: Executing merge from [{0}] to [{1}]";
  public static final String MSG_MERGE_QUERY = "Batch Processor: Merge query: ";
  public static final String MSG_EXECUTED_MERGE = "Batch Processor: Executed merge from [{0}] to [{1}]. Transaction ended.";
  public static final String MSG_MERGE_WITHOUT_UPSERT = "Batch processor: Executing merge without upsert";
  public static final String MSG_EXECUTED_DROP = "Batch Processor: Executed query: DROP TABLE [{0}].";
  public static final String MSG_FAILED_DROP = "Batch Processor: Failed to drop table [{0}]. Error message: [{1}].";
  /**
   * Cleared when begin finds a leftover temp table or when mergeFromTemp fails.
   */
  public boolean succeeded = true;
  /**
   * Result of isVersionSupported; when false, mergeFromTemp uses mergeWithoutUpsert instead of the
   * dialect's merge statement.
   */
  public boolean versionSupported = true;
  public boolean started = false;
  /**
   * Set only in begin, when a temp table from an earlier run already exists.
   */
  public boolean tempCreated = false;
  public String targetTable;
  public String tempTable;
  public TableRef sourceTable;
  public TableRef tempTableRef;
  /**
   * Positions in columns of the key columns, in column order; filled by buildSql and parallel to
   * keyColumns.
   */
  public int[] keyIndexes = null;
  public String[] keyColumns = null;
  public List<String> columnNames;
  private String setClause;
  private String valuesClause;
  private String insertSql;
  private String updateSql;
  private String selectColumns;
  private Connection connection = null;
  /**
   * Rows per executeBatch and commit; overwritten from the session options in openStatement.
   */
  private int batchSize = 100;
  private int pollInterval = 300;
  private String schemaName;
  private String connectionId;
  /**
   * Rows added through addRow since the last openStatement; it drives batch commits, the final
   * flush in finish and whether mergeFromTemp runs.
   */
  private long pendingCount = 0L;
  private DatabaseDialect dialect;
  private ProgressListener8 logger;
  private Column[] columns;
  private Session session;
  private AbstractFieldNode listener;
  private QueryRunner rowBinder;
  private PreparedStatement statement = null;

  /**
   * The temp name is the target's display name plus the suffix, passed with the configured
   * column-name size limit to Replicator.truncate; the temp reference reuses the source's catalog
   * and schema.
   */
  public BatchProcessor(Session sess, Column[] cols, AbstractFieldNode stmt)
  {
    session = sess;
    columns = cols;

    targetTable = stmt.getDisplayName();
    sourceTable = stmt.getFieldSpec();
    tempTable = Replicator.truncate(session.getDatabase(), session.getOptions().columnNameMaxSize, targetTable, "_TEMP");

    tempTableRef = new TableRef(sourceTable.getCatalog(), sourceTable.getSchema(), tempTable, tempTable);
  }

  public void begin(AbstractFieldNode stmt)
      throws Exception
  {
    //A leftover temp table is merged into the target or dropped.
    if (session.tableExists(tempTableRef))
    {
      // Connects and builds the SQL without creating a table, so mergeFromTemp has keyIndexes and
      // column names for the leftover rows.
      openStatement(false);
      succeeded = false;
      tempCreated = true;

      // With no target table the leftover is not touched here; createTempTable drops it when
      // openStatement(true) runs.
      if (session.tableExists(sourceTable))
      {
        // With dropExisting or withTruncate set, the old rows are discarded; otherwise they are
        // merged into the target before new rows are loaded.
        if ((session.getOptions().dropExisting) || (session.getOptions().withTruncate))
          dropTable(tempTableRef);
        else
          mergeFromTemp(true);
      }
    }

    // This call opens a fresh connection, since mergeFromTemp closes the one opened above.
    openStatement(true);

    listener = stmt;
  }

  /**
   * Reads connection settings and batch size from the session, connects, rebuilds the SQL pieces
   * and resets pendingCount; only with create does it make the temp table and prepare the INSERT
   * that addRow uses.
   */
  private void openStatement(boolean create)
      throws Exception
  {
    logger = session.logger;
    dialect = session.getDatabase().getAdapter();
    connectionId = session.getDatabase().getConnectionString();
    schemaName = session.getDatabase().getSchema();

    batchSize = session.getOptions().batchSize;
    pollInterval = session.getOptions().commandTimeout;

    connection = dialect.connect(connectionId);

    // Must run after connect, because it reads the server version from the connection metadata.
    versionSupported = isVersionSupported();

    buildSql();

    pendingCount = 0L;
    started = true;

    if (create)
    {
      createTempTable(session.getOptions().useTempTable);
      // Rows go into the temp table, not the target; the column list and placeholders come from
      // buildSql.
      insertSql = ("INSERT INTO " + session.getDatabase().renderQualified(tempTableRef) + valuesClause);
      statement = connection.prepareStatement(insertSql);
    }

    rowBinder = new QueryRunner(session, sourceTable);
  }

  /**
   * Compares the server's major.minor version with the minimum returned by the dialect. For
   * example, server 8.0 against 5.7 gives true at the major step, and 5.6 against 5.7 gives false
   * at the minor step. A null minimum, or any exception such as a version with no minor part,
   * yields false.
   */
  private boolean isVersionSupported() {
    try {
      String minVersion = dialect.getCreateSequenceSql();

      if (minVersion == null)
      {
        return false;
      }
      String serverVersion = null;
      // PlainAdapter builds major.minor from the metadata numbers; other dialects parse the
      // product version string.
      if ((dialect instanceof PlainAdapter)) {
        serverVersion = connection.getMetaData().getDatabaseMajorVersion() + "." + connection.getMetaData()
            .getDatabaseMinorVersion();
      } else {
        serverVersion = connection.getMetaData().getDatabaseProductVersion();
      }

      String[] serverParts = StringUtil.split(serverVersion, true, ".");
      String[] minParts = StringUtil.split(minVersion, true, ".");

      int serverMajor = StringUtil.toInt(serverParts[0]);
      int minMajor = StringUtil.toInt(minParts[0]);

      if (serverMajor > minMajor)
      {
        return true;
      }
      if (serverMajor != minMajor)
      {
        return false;
      }
      int serverMinor = StringUtil.toInt(serverParts[1]);
      int minMinor = StringUtil.toInt(minParts[1]);

      if (serverMinor < minMinor) {
        return false;
      }
      return true;
    }
    catch (Exception e) {
    }
    return false;
  }

  /**
   * Adds the cursor's current row to the batched INSERT into the temp table and returns whether
   * the cursor is still open. With batchSize 100, rows 100, 200 and so on execute and commit the
   * batch; a remainder such as the last 50 of 250 rows is flushed by finish.
   */
  public boolean addRow(ResultCursor rows, boolean isMerge)
      throws Exception
  {
    boolean commited = false;
    pendingCount += 1L;

    //Initial batch
    if (pendingCount == 1L)
    {
      // Auto-commit is turned off once, on the first row, so each batch commits as one
      // transaction.
      connection.setAutoCommit(false);
      logger.onProgress("Batch Processor: Started transaction", 1);
      logger.onProgress(MessageCatalog.format("Batch Processor: Preparing statement: [{0}].", new Object[] { insertSql }), 4);
    }

    //Prepare keys
    Object[] keys = new Object[keyIndexes.length];
    // Keys are passed to bindParams, but with insert set to true they are not bound.
    for (int i = 0; i < keyIndexes.length; i++)
    {
      keys[i] = rows.getObject(keyIndexes[i]);
    }

    //Prepare data
    rowBinder.bind(rows);
    logger.onProgress(MessageCatalog.format("Batch Processor: Prepared Parameters: {0}.", new Object[] { rowBinder.describeParameters() }), 4);
    Object[] params = rowBinder.getParameters();
    // With insert true, every column value is bound in column order to the INSERT placeholders.
    bindParams(statement, true, keys, params);
    statement.addBatch();

    //Commit transaction if batch is full
    if (pendingCount % batchSize == 0L)
    {
      statement.executeBatch();
      logger.onProgress("Batch Processor: Ended transaction", 1);
      connection.commit();
      statement.clearBatch();
      commited = true;
    }
    // Checked after adding, so the row just read is in the batch before finish runs.
    boolean more = rows.isOpen();

    //Log the start of a new transaction, if commited, and more rows to process
    if ((more) && (commited))
    {
      logger.onProgress("Batch Processor: Started transaction", 1);
    }

    //Wrap up at the end
    if (!more)
    {
      finish();
    }

    return more;
  }

  /**
   * Drops the table and rethrows any failure.
   */
  public void dropTable(TableRef table)
      throws Exception
  {
    dropTable(table, true);
  }

  /**
   * With rethrow false, a failed DROP is swallowed and the success message is still logged.
   */
  public void dropTable(TableRef table, boolean rethrow)
      throws Exception
  {
    try {
      execute2("DROP TABLE " + session.getDatabase().renderQualified(table));
    }
    catch (Exception e)
    {
      if (rethrow) {
        logger.onProgress(StringUtil.format("Batch Processor: Failed to drop table [{0}]. Error message: [{1}].", new String[] {
            table
                .getName(), 
            StringUtil.getErrorMessage(e) }), 1);
        throw e;
      }
    }
    logger.onProgress(StringUtil.format("Batch Processor: Executed query: DROP TABLE [{0}].", new String[] { table.getName() }), 1);
  }

  /**
   * Errors while closing are ignored and both fields are nulled, so calling close again does
   * nothing.
   */
  public void close()
  {
    if (statement != null)
    {
      try {
        statement.close();
      }
      catch (Exception e) {
      }
      statement = null;
    }

    if (connection != null)
    {
      try {
        if (!connection.isClosed())
          connection.close();
      }
      catch (Exception e) {
      }
      connection = null;
    }
  }

  /** Reports a message at the given level through the session's logger. */
  public void log(String message, int level) {
    logger.onProgress(message, level);
  }

  /**
   * Drops any existing temp table, then makes an empty one. For SQLite, read-only dialects or a
   * missing source table, it is created from the column definitions; otherwise the source's
   * structure is copied, and the WHERE 1=0 forms copy the columns but no rows.
   */
  private void createTempTable(boolean create)
      throws Exception
  {
    StringBuilder sql = new StringBuilder();
    String sourceTableName = session.getDatabase().renderQualified(sourceTable);
    String tempTableName = session.getDatabase().renderQualified(tempTableRef);

    if (session.tableExists(tempTableRef)) {
      dropTable(tempTableRef);
    }
    if (((dialect instanceof SqliteDialect)) || ((dialect instanceof ReadOnlyDialect)) || (!session.tableExists(sourceTable)))
    {
      session.createTable(tempTableRef, listener, columns, create);
    }
    else
    {
      if ((dialect instanceof MySqlDialect))
      {
        // For MySQL the source's own CREATE TABLE text is reused; if that fails, the error is
        // logged and a CREATE TABLE ... SELECT with no rows is used instead.
        try {
          sql.append(copyTableSql(connection, sourceTableName, tempTableName));
        }
        catch (Exception e) {
          logger.onProgress(MessageCatalog.format("Error: {0}", new Object[] { e.getMessage() }), 1);
          sql.append("CREATE TABLE ").append(tempTableName).append(" SELECT * FROM ").append(sourceTableName).append(" WHERE 1=0");
        }
      }
      else if (((dialect instanceof QuotedNameAdapter)) || ((dialect instanceof AccessDialect)))
      {
        sql.append("SELECT * INTO ").append(tempTableName).append(" FROM ").append(sourceTableName).append(" WHERE 1=0");
      }
      else if ((dialect instanceof HsqlDialect))
      {
        sql.append("CREATE TABLE ").append(tempTableName).append(" ( LIKE ").append(sourceTableName).append(")");
      }
      else
      {
        sql.append("CREATE TABLE ").append(tempTableName).append(" AS SELECT * FROM ").append(sourceTableName).append(" WHERE 1=0");
      }

      execute2(sql.toString());
      logger.onProgress(MessageCatalog.format("Executed query: [{0}].", new Object[] { sql.toString() }), 3);
    }
  }

  /**
   * Moves the temp rows into the target inside one transaction when force is set or rows were
   * added, then in every case drops the temp table and closes the connection. On failure the temp
   * table is left in place, so a later begin finds it and merges or drops it.
   */
  public void mergeFromTemp(boolean force)
      throws Exception
  {
    // Without key columns there is nothing to match on, so rows are only appended; the INSERT ...
    // SELECT * relies on both tables having the same column order.
    boolean insertOnly = keyIndexes.length == 0;
    String tempTableName = null;
    String targetTableName = null;

    if ((force) || (pendingCount > 0L))
    {
      connection.setAutoCommit(false);

      try
      {
        targetTableName = session.getDatabase().renderQualified(sourceTable);
        tempTableName = session.getDatabase().renderQualified(tempTableRef);

        if (insertOnly)
        {
          String sql = "INSERT INTO " + targetTableName + " SELECT * FROM " + tempTableName;
          logger.onProgress("Batch Processor: Executing query: " + sql, 1);
          execute2(sql);
        }
        else
        {
          logger.onProgress(StringUtil.format("Batch Processor: Executing merge from [{0}] to [{1}]", new String[] {
              tempTable, targetTable }), 1);

          String mergeSql = dialect.buildIndexStatement(targetTableName, tempTableName, columnNames, keyIndexes);

          // An empty dialect merge statement or an unsupported server version falls back to
          // row-by-row insert or update.
          if ((StringUtil.isNullOrEmpty(mergeSql)) || (!versionSupported))
          {
            mergeWithoutUpsert();
          }
          else
          {
            logger.onProgress("Batch Processor: Merge query: " + mergeSql, 1);
            execute2(mergeSql);
          }
        }
      }
      catch (Exception e)
      {
        succeeded = false;
        close();
        throw e;
      }

      connection.commit();
      connection.setAutoCommit(true);
      logger.onProgress(StringUtil.format("Batch Processor: Executed merge from [{0}] to [{1}]. Transaction ended.", new String[] {
          tempTable, targetTable }), 1);
    }

    dropTable(tempTableRef);
    close();
  }

  /**
   * Called by addRow when the cursor is exhausted. Any partial batch is executed and committed and
   * the INSERT statement is closed, while the connection and temp table stay for mergeFromTemp.
   * With no pending rows, the temp table is dropped and the session's batchProcessor reference is
   * cleared instead.
   */
  private void finish()
      throws Exception
  {
    if (pendingCount == 0L)
    {
      dropTable(tempTableRef);
      close();
      session.batchProcessor = null;
    }
    else
    {
      if (pendingCount % batchSize != 0L)
      {
        statement.executeBatch();
        connection.commit();
        logger.onProgress("Batch Processor: Ended transaction", 1);
        statement.clearBatch();
      }

      if (statement != null)
        statement.close();
    }
  }

  /**
   * values must be in column order. For an insert, every value is bound in order. For an update,
   * key columns are skipped and their values are bound last, matching setClause; for example,
   * columns id (key), name, age bind as name, age, id.
   */
  private void bindParams(PreparedStatement stmt, boolean insert, Object[] keys, Object[] values)
      throws Exception
  {
    int index = 0;

    for (int i = 0; i < columnNames.size(); i++)
    {
      boolean skip = false;

      //Key columns go into the WHERE clause of an update
      if (!insert)
      {
        for (int keyIndex : keyIndexes)
        {
          if (i == keyIndex)
          {
            skip = true;
          }
        }
      }
      if (!skip) {
        bindValue(stmt, index++, values[i]);
      }
    }
    if (!insert)
    {
      for (int i = 0; i < keyIndexes.length; i++)
        bindValue(stmt, index++, keys[i]);
    }
  }

  private void bindValue(PreparedStatement stmt, int index, Object value)
      throws SQLException
  {
    // JDBC parameters are numbered from 1, so the zero-based index is shifted by one.
    stmt.setObject(index + 1, value);
  }

  /**
   * Builds the quoted column list, the ? placeholders, the SET list of non-key columns and a WHERE
   * of ANDed key columns. With id as key and name as the other column, valuesClause is (id,name)
   * VALUES (?,?) and setClause is SET name=? WHERE id=?, with names quoted by the dialect. It also
   * fills columnNames, keyIndexes and keyColumns, which later methods read.
   */
  private void buildSql()
      throws Exception
  {
    columnNames = new ArrayList<>();
    StringBuilder columns = new StringBuilder();
    StringBuilder placeholders = new StringBuilder();
    StringBuilder updateColumns = new StringBuilder();
    int colCount = this.columns.length;
    List keyColumnIndexes = new ArrayList<>();
    List keyColumnNames = new ArrayList<>();

    for (int i = 0; i < colCount; i++)
    {
      String name = this.columns[i].getName();

      columnNames.add(name);

      if (columns.length() > 0) {
        columns.append(",");
      }
      columns.append(dialect.quote(name));

      if (placeholders.length() > 0) {
        placeholders.append(",");
      }
      placeholders.append("?");

      if (this.columns[i].isKey())
      {
        keyColumnNames.add(name);
        keyColumnIndexes.add(Integer.valueOf(i));
      }
      else
      {
        if (updateColumns.length() > 0) {
          updateColumns.append(",");
        }
        updateColumns.append(dialect.quote(name)).append("=").append("?");
      }
    }

    StringBuilder where = new StringBuilder();
    keyIndexes = new int[keyColumnIndexes.size()];
    keyColumns = new String[keyColumnNames.size()];

    for (int i = 0; i < keyColumnNames.size(); i++)
    {
      if (where.length() > 0) {
        where.append(" AND ");
      }
      where.append(dialect.quote((String)keyColumnNames.get(i))).append("=").append("?");
      keyIndexes[i] = ((Integer)keyColumnIndexes.get(i)).intValue();
      keyColumns[i] = ((String)keyColumnNames.get(i));
    }

    selectColumns = columns.toString();
    // With no non-key columns the SET list is empty, and mergeWithoutUpsert then skips updates;
    // with no keys the WHERE is empty, and mergeFromTemp only inserts.
    setClause = (" SET " + updateColumns.toString() + " WHERE " + where);
    valuesClause = ("(" + columns.toString() + ") VALUES (" + placeholders.toString() + ")");
  }

  /**
   * Runs parameterless SQL on the main connection, so it joins any open transaction.
   */
  private void execute2(String sql)
      throws SQLException
  {
    connection.prepareStatement(sql).execute();
  }

  /**
   * Failures are ignored; auto-commit is restored after the open transaction is undone.
   */
  public void rollback()
  {
    try {
      connection.rollback();
      connection.setAutoCommit(true);
    }
    catch (Exception e) {
    }
  }

  /**
   * Reads the target's existing keys, then streams the temp rows. A row whose key is absent is
   * batched into an INSERT into the target, and any other row into an UPDATE. When every column is
   * a key there is no UPDATE, and rows whose key already exists are skipped. Inserts and updates
   * are counted and flushed separately every batchSize rows.
   */
  private void mergeWithoutUpsert()
      throws Exception
  {
    Connection copyConnection = null;
    ResultSet rs = null;

    pendingCount = 0L;
    try
    {
      logger.onProgress(MSG_MERGE_WITHOUT_UPSERT, 1);
      insertSql = ("INSERT INTO " + session.getDatabase().renderQualified(sourceTable) + valuesClause);
      updateSql = (keyIndexes.length == columnNames.size() ? null : "UPDATE " + session.getDatabase().renderQualified(sourceTable) + setClause);

      Hashtable keys = loadExistingKeys();

      String selectSql = "SELECT " + selectColumns + " FROM " + session.getDatabase().renderQualified(tempTableRef);
      // The temp rows are read over a second connection, while the INSERT and UPDATE batches run
      // on the main connection inside mergeFromTemp's transaction.
      copyConnection = dialect.connect(connectionId);

      PreparedStatement selectStmt = copyConnection.prepareStatement(selectSql);

      rs = selectStmt.executeQuery();
      PreparedStatement insertStmt = connection.prepareStatement(insertSql);
      PreparedStatement updateStmt = updateSql == null ? null : connection.prepareStatement(updateSql);
      long updatesCount = 0L;
      long insertsCount = 0L;

      while (rs.next())
      {
        StringBuilder key = new StringBuilder();
        Object[] keyValues = new Object[keyIndexes.length];

        for (int i = 0; i < keyIndexes.length; i++)
        {
          // Each key part is prefixed with its length, so ("1","23") and ("12","3") produce
          // different strings. The format must match loadExistingKeys.
          String part = String.valueOf(rs.getString(keyIndexes[i] + 1));
          key.append(part.length()).append(':').append(part);
          // The select lists columns in columnNames order, so a key's position plus one is its
          // JDBC column number.
          keyValues[i] = rs.getObject(keyIndexes[i] + 1);
        }
        boolean insert = !keys.containsKey(key.toString());

        if ((insert) || (updateSql != null))
        {
          rowBinder.bind(rs);
          logger.onProgress(MessageCatalog.format("Batch Processor: Prepared Parameters: {0}.", new Object[] { rowBinder.describeParameters() }), 4);
          Object[] params = rowBinder.getParameters();
          PreparedStatement stmt = insert ? insertStmt : updateStmt;

          bindParams(stmt, insert, keyValues, params);
          stmt.addBatch();

          long count = insert ? ++insertsCount : ++updatesCount;

          if (count % batchSize == 0L)
          {
            stmt.executeBatch();
            stmt.clearBatch();
          }
        }
      }
      if (insertsCount % batchSize != 0L) {
        insertStmt.executeBatch();
      }
      // updatesCount stays zero when updateSql is null, so the null updateStmt is never executed
      // here.
      if (updatesCount % batchSize != 0L) {
        updateStmt.executeBatch();
      }
      insertStmt.close();

      if (updateStmt != null) {
        updateStmt.close();
      }
      selectStmt.close();
    }
    finally
    {
      if (rs != null)
        try {
          rs.close();
        }
        catch (Exception e) {
        }
      if (copyConnection != null) {
        copyConnection.close();
      }
    }
  }

  /**
   * Selects the key columns of the target table and returns their combined keys in the same
   * length-prefixed form that mergeWithoutUpsert builds; the Hashtable serves as a set, with an
   * empty string as every value.
   */
  private Hashtable<String, String> loadExistingKeys()
      throws SQLException
  {
    ResultSet rs = null;
    Hashtable keys = new Hashtable<>();
    PreparedStatement stmt = null;

    try
    {
      StringBuilder columnList = new StringBuilder();

      for (int i = 0; i < keyColumns.length; i++)
      {
        if (columnList.length() > 0) {
          columnList.append(",");
        }
        columnList.append(dialect.quote(keyColumns[i]));
      }

      String selectSql = "SELECT " + columnList + " FROM " + session.getDatabase().renderQualified(sourceTable);
      stmt = connection.prepareStatement(selectSql);
      rs = stmt.executeQuery();

      while (rs.next())
      {
        StringBuilder key = new StringBuilder();

        for (int i = 0; i < keyIndexes.length; i++)
        {
          // Key columns are selected in keyColumns order, which matches keyIndexes, so part i
          // lines up with the temp side.
          String part = rs.getObject(i + 1).toString();
          key.append(part.length()).append(':').append(part);
        }
        keys.put(key.toString(), "");
      }
    }
    finally
    {
      if (rs != null)
        try {
          rs.close();
        }
        catch (Exception e) {
        }
      try {
        stmt.close();
      }
      catch (Exception e) {
      }
    }
    return keys;
  }

  /**
   * Asks MySQL for the source's CREATE TABLE text, read from the second result column, and throws
   * if there is none. When the parser reads the text as starting with CREATE TABLE, the source
   * name is replaced by targetTable; otherwise the text comes back unchanged.
   */
  private static String copyTableSql(Connection connection, String sourceTable, String targetTable)
      throws Exception
  {
    ResultSet rs = null;
    PreparedStatement stmt = null;
    String sql = null;

    try
    {
      stmt = connection.prepareStatement("SHOW CREATE TABLE " + sourceTable);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        sql = rs.getString(2);
      }
      if (sql == null) {
        throw ErrorFactory2.create("BatchProcessor", "The CREATE TABLE '{0}' query is not found for MySQL cache Db.", new Object[] {sourceTable });
      }
    }
    finally
    {
      if (rs != null)
        try {
          rs.close();
        }
        catch (Exception e) {
        }
      try {
        stmt.close();
      }
      catch (Exception e) {
      }
    }
    if (sql != null)
    {
      StatefulParser parser = new StatefulParser(sql);

      //Replace the table name after CREATE TABLE with the target name
      if ((StringUtil.equalsIgnoreCase(parser.fetchPrevious().text, "CREATE")) && (StringUtil.equalsIgnoreCase(parser.fetchPrevious().text, "TABLE")))
      {
        parser.fetchPrevious();
        sql = "CREATE TABLE " + targetTable + " " + sql.substring(parser.getIndex());
      }

    }

    return sql;
  }
}
