package GardeZa;

/**
 * Backs a table up by copying its rows into a backup table and restores it by clearing the
 * original and copying the rows back. State 1 means ready to back up and state 2 means backed up.
 */
class TableBackup2
  extends BackupTableTask
{
  public TableBackup2(AbstractJdbcConnection connection, ValueSink logger)
  {
    super(connection, logger);
  }

  // Creates the backup table and copies the rows of the table into it
  @Override
  public void prepare(TableRef table)
    throws Exception
  {
    if (!hasFlag(1)) {
      return;
    }
    TableRef backupTable = toBackupTable(table);
    TableRef tempTableRef = null;
    try
    {
      tempTableRef = this.connection.createTempTable(table, backupTable, true);
    }
    catch (Exception e)
    {
      if (this.logger != null) {
        this.logger.addList(2, "", "Unable to create the backup table of the '{0}' for backup. Error: {1}", new String[] { table.plainName(), StringUtil.errorText(e) });
      }
      throw e;
    }
    try
    {
      SqlUtil.copyTable(this.connection, table, tempTableRef);
      // The state moves to 2 only after the rows were copied, so a failed copy never enables a
      // restore.
      this.flags = 2;
    }
    catch (Exception e)
    {
      if (this.logger != null) {
        this.logger.addList(2, "", "Unable to merge the original table '{0}' to the backup table for backup. Error: {1}", new String[] { table.plainName(), StringUtil.errorText(e) });
      }
      throw e;
    }
  }

  // Clears the table and copies the rows of the backup back into it
  @Override
  public void execute(TableRef table)
    throws Exception
  {
    if (!hasFlag(2)) {
      return;
    }
    try
    {
      SqlUtil.deleteAllRows(this.connection, table);
    }
    catch (Exception e)
    {
      if (this.logger != null) {
        this.logger.addList(2, "", "Unable to clear rows of the original table '{0}'. Error: {1}", new String[] { table.plainName(), StringUtil.errorText(e) });
      }
      throw e;
    }
    TableRef backupTable = toBackupTable(table);
    try
    {
      SqlUtil.copyTable(this.connection, backupTable, table);
      // The backup is dropped only after a successful copy, so a failed restore keeps the backup
      // rows.
      dropBackupTable(table);
      this.flags = 1;
    }
    catch (Exception e)
    {
      if (this.logger != null) {
        this.logger.addList(2, "", "Unable to merge the backup table back to the original table '{0}' for restoration. Error: {1}", new String[] { table.plainName(), StringUtil.errorText(e) });
      }
      throw e;
    }
  }
}
