/*
 * Backs up a table by renaming it to its backup name in prepare, and restores it in execute by
 * dropping the table and renaming the backup back. prepare runs only when flag 1 holds and sets
 * flags to 2 on success. execute runs only on flag 2 and sets flags to 1. Failures to rename, or
 * to drop during restore, are logged and rethrown.
 */
package GardeZa;

class TableBackup
  extends BackupTableTask
{
  public TableBackup(AbstractJdbcConnection connection, ValueSink logger)
  {
    super(connection, logger);
  }
  
  // Renames the table to its backup name, dropping any older backup first
  @Override
  public void prepare(TableRef table)
    throws Exception
  {
    if (!hasFlag(1)) {
      return;
    }
    TableRef backupTable = toBackupTable(table);
    try
    {
      // A failed drop is only logged with code 5, and the rename still runs.
      SqlUtil.dropTable(this.connection, backupTable);
    }
    catch (Exception ex)
    {
      if (this.logger != null) {
        this.logger.addList(5, "", "Unable to drop the table '{0}' for backup. Error: {1}", new String[] { table.plainName(), StringUtil.errorText(ex) });
      }
    }
    try
    {
      SqlUtil.renameTable(this.connection, table, backupTable);
      // flags is assigned rather than combined, so any other flag value is replaced.
      this.flags = 2;
    }
    catch (Exception ex)
    {
      if (this.logger != null) {
        this.logger.addList(2, "", "Unable to rename the table '{0}' for backup. Error: {1}", new String[] { table.plainName(), StringUtil.errorText(ex) });
      }
      throw ex;
    }
  }
  
  // Drops the table and renames the backup back to the original name
  @Override
  public void execute(TableRef table)
    throws Exception
  {
    if (!hasFlag(2)) {
      return;
    }
    try
    {
      // If this drop fails, the backup stays under its backup name and the error is rethrown
      // before any rename.
      SqlUtil.dropTable(this.connection, table);
    }
    catch (Exception ex)
    {
      if (this.logger != null) {
        this.logger.addList(5, "", "Unable to drop the table '{0}' for restoration. Error: {1}", new String[] { table.plainName(), StringUtil.errorText(ex) });
      }
      throw ex;
    }
    TableRef backupTable = toBackupTable(table);
    try
    {
      SqlUtil.renameTable(this.connection, backupTable, table);
      this.flags = 1;
    }
    catch (Exception ex)
    {
      if (this.logger != null) {
        this.logger.addList(2, "", "Unable to rename the backup table back to the table '{0}' for restoration. Error: {1}", new String[] { table.plainName(), StringUtil.errorText(ex) });
      }
      throw ex;
    }
  }
}
