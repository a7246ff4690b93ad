/*
 * Provides name matching and table statements. Each statement is built as text with
 * bracket-delimited names, parsed into a Query and run on the given connection. Any returned
 * cursor is closed in a finally block.
 */
package GardeZa;

class SqlUtil
{
  public static boolean equalsOptionalCase(String a, String b, boolean fCaseSensitive)
  { 
    if (fCaseSensitive)
      return (a==null ? b==null : a.equals(b));
    return StringUtil.equalsIgnoreCase(a,b);
  }
  
  public static int indexOfName(Column[] fields, String name, boolean fCaseSensitive)
  {
    int i=0;
    for (Column field : fields)
    {
      // Returns the position of the first matching column, or -1 when none matches or the array is
      // empty.
      if (equalsOptionalCase(name,field.getName(),fCaseSensitive))
        return i;
      ++i;
    }
    return -1;
  }

  public static void dropTable(AbstractJdbcConnection cn, TableRef dropTable) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("DROP TABLE ").append(dropTable.delimitedName('[', ']'));
    Query selectIdentity = new Query(ParsedStatement.parse(sb.toString()), 1);

    ResultCursor rc = null;

    try
    {
      rc = cn.executeQuery(selectIdentity, new ExecutionContext(), 0);
    }
    finally
    {
      // A failure while closing is ignored, so only the statement's own exception reaches the
      // caller.
      if (rc != null)
        try { rc.close(); } catch (Exception ex) { /* ignore */ }
    }
  }  
  
  public static void renameTable(AbstractJdbcConnection cn, TableRef oldName, TableRef newName) throws Exception
  {
    // Only the new name's bare getName goes inside the brackets, while the old name uses
    // delimitedName.
    String sql = "ALTER TABLE " + oldName.delimitedName('[', ']') + " RENAME TO [" + 
    newName.getName() + "]";
    Query cmd = new Query(ParsedStatement.parse(sql), 1);
    
    ResultCursor rc = null;
    
    try
    {
      rc = cn.executeQuery(cmd, new ExecutionContext(), 0);
    }
    finally
    {
      // Here an exception thrown by close propagates to the caller.
      if (rc != null)
        rc.close();
    }
  }
  
  public static void deleteAllRows(AbstractJdbcConnection cn, TableRef table) throws Exception
  {
    String sql = "DELETE FROM " + table.delimitedName('[',']');
    Query sel = new Query(ParsedStatement.parse(sql), 1);
    
    ResultCursor rc = null;
    
    try
    {
      rc = cn.executeQuery(sel, new ExecutionContext(), 0);
    }
    finally
    {
      if (rc != null)
        try { rc.close(); } catch (Exception e) {}
    }
    
  }
  
  public static void copyTable(AbstractJdbcConnection cn, TableRef fromTable, TableRef toTable) throws Exception
  {
    // SELECT * copies columns by position, so both tables need their columns in the same order and
    // of compatible types.
    String sql = "INSERT INTO " + toTable.delimitedName('[',']') + " SELECT * FROM " +
    fromTable.delimitedName('[',']');
    Query sel = new Query(ParsedStatement.parse(sql), 1);
    
    ResultCursor rc = null;
    
    try
    {
      rc = cn.executeQuery(sel, new ExecutionContext(), 0);
      
    }
    finally
    {
      if (rc != null)
        try { rc.close(); } catch (Exception e) {}
    }
    
  }
}
