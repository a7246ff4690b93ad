package LanneTro;

import java.sql.SQLException;

/**
 * Renames a table to a backup name and back, and drops the backup.
 */
public class TableSwapper
{
  private final static String BACKUP_SUFFIX = "_BACKUP";
  /**
   * This is its own JdbcCommand built from the settings of the one passed in, so opening and
   * closing it does not touch the caller's connection.
   */
  private JdbcCommand table;
  private SqlIdentifier original;
  private SqlIdentifier backup;
  
  TableSwapper(JdbcCommand table, SqlIdentifier original)
  throws SQLException
  {
   // With no schema on the command, the table name of the identifier stands in for it.
   String schema = table.getSchema();
   if(schema == null)
    schema = original.getTable();

   this.table = new JdbcCommand(table.getDriverName(), 
    table.getUrl(), CacheDbType.Generic,
    table.getSettings(), table.getSchema());
   
   String column = original.getColumn();
   // The backup name is generated to fit columnNameMaxSize from the column name plus the suffix.
   String backupStr =
   ReplicateCommand.limitLength(this.table,
   this.table.getSettings().columnNameMaxSize, column, BACKUP_SUFFIX);

   this.original = new SqlIdentifier(original.getSchema(), schema, column);
   this.backup = new SqlIdentifier(null, null, backupStr, backupStr);
  }
  
  /**
   * Does nothing for a view table.
   */
  public void replaceTable()
  throws SQLException
  {
    // View dialects have no tables to rename, so every operation returns at once.
    if(table.getDialect() instanceof ViewTable)
     return;

    // The connection must be open for the existence checks and the rename.
    connect();

    // A backup left over from an earlier run is dropped first so that the rename does not collide
    // with it.
    if(CacheTableUtils.exists(table, backup))
    {
     dropBackup();
     connect();
    }
    
    table.prepare(buildRenameStatement(false), false);
    table.execute();
    
    disconnect();
  }
  
  /**
   * Does nothing for a view table.
   */
  public void restoreTable()
  throws SQLException
  {
    if(table.getDialect() instanceof ViewTable)
     return;
   
    connect();

    // With no backup there is nothing to restore, and the original is left as it is.
    if(CacheTableUtils.exists(table, backup))
    {
      // The current original is dropped so that the backup can take its name.
      if(CacheTableUtils.exists(table, original))
       CacheTableUtils.drop(table, original);
      
      table.prepare(buildRenameStatement(true), false);
      table.execute();
    }
    
    disconnect();
  }
  
  /**
   * Does nothing for a view table.
   */
  public void dropBackup()
  throws SQLException
  {
    if(table.getDialect() instanceof ViewTable)
     return;
    
    connect();
 
    if(CacheTableUtils.exists(table, backup))
      CacheTableUtils.drop(table, backup);
    
    disconnect();
  }
  
  /**
   * When reverse is false the rename goes from original to backup; when true it goes from backup
   * to original.
   */
  private String buildRenameStatement(boolean reverse)
  throws SQLException
  {
    String rc = null;
    try
    {
      if(!reverse)
      {
       rc = table.buildComparison(original, backup);
      }
      else
      {
       rc = table.buildComparison(backup, original);
      }
    }
    catch(Exception e)
    {
      throw new SQLException(StringUtil.getMessage(e));
    }

    return rc;
  }

  /**
   * Opens the connection when it is closed.
   */
  private void connect()
  throws SQLException
  {
    if(table.isClosed())
    {
      table.open();
    }
  }

  /**
   * Closes the connection when it is still open.
   */
  private void disconnect()
  throws SQLException
  {
    if(!table.isClosed())
    {
      table.close();
    }
  }

}
