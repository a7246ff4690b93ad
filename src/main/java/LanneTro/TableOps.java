package LanneTro;

/**
 * Helpers for the cache tables: name comparison and column lookup, and the DROP, RENAME, DELETE
 * and INSERT ... SELECT statements on whole tables. Table names are written in square brackets.
 */
class TableOps
{
  public static boolean namesEqual(String a, String b, boolean ignoreCase)
  {
    if (!ignoreCase)
      return (a == null ? b == null : a.equals(b));
    return StringUtil.equalsIgnoreCase(a, b);
  }

  /**
   * The position of the first column with the name, or -1.
   */
  public static int findColumnIndex(ColumnInfo2[] columns, String name, boolean ignoreCase)
  {
    int i = 0;
    for (ColumnInfo2 column : columns)
    {
      if (namesEqual(name, column.getName(), ignoreCase))
        return i;
      ++i;
    }
    return -1;
  }

  public static int findColumn(ColumnInfo2[] columns, String name, boolean ignoreCase) { return findColumnIndex(columns, name, ignoreCase); }

  public static void dropTable(ConnectionFactory2 connection, SqlIdentifier table) throws Exception
  {
    run(connection, "DROP TABLE " + table.buildName('[', ']'));
  }

  /**
   * Only the old name is written with its schema; the new name is the bare table name.
   */
  public static void renameTable(ConnectionFactory2 connection, SqlIdentifier oldName, SqlIdentifier newName) throws Exception
  {
    run(connection, "ALTER TABLE " + oldName.buildName('[', ']') + " RENAME TO [" + newName.getTable() + "]");
  }

  public static void truncateTable(ConnectionFactory2 connection, SqlIdentifier table) throws Exception
  {
    run(connection, "DELETE FROM " + table.buildName('[', ']'));
  }

  public static void clearRows(ConnectionFactory2 connection, SqlIdentifier table) throws Exception { truncateTable(connection, table); }

  /**
   * Copies all rows of one table into another; SELECT * needs both tables to have the same
   * columns in the same order.
   */
  public static void mergeRows(ConnectionFactory2 connection, SqlIdentifier fromTable, SqlIdentifier toTable) throws Exception
  {
    run(connection, "INSERT INTO " + toTable.buildName('[', ']') + " SELECT * FROM " + fromTable.buildName('[', ']'));
  }

  private static void run(ConnectionFactory2 connection, String sql) throws Exception
  {
    CallContext context = new CallContext(SqlStatement.parse(sql), 1);
    QueryResult result = null;
    try
    {
      result = connection.execute3(context, new ParameterList(), 0);
    }
    finally
    {
      if (result != null)
        try { result.close(); } catch (Exception e) {}
    }
  }
}
