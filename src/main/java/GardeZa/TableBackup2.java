package GardeZa;

/**
 * Backs a table up by copying its rows into a backup table and restores it by clearing the
 * original and copying the rows back. State 1 means ready to back up and state 2 means backed up.
 */
class TableBackup2
  extends BackupTableTask
{
  public TableBackup2(AbstractJdbcConnection paramAbstractDataAccess, ValueSink paramValueSink)
  {
    super(paramAbstractDataAccess, paramValueSink);
  }

  // Creates the backup table and copies the rows of the table into it
  @Override
  public void prepare(TableRef paramTableRef)
    throws Exception
  {
    if (!hasFlag(1)) {
      return;
    }
    TableRef localTableRef = toBackupTable(paramTableRef);
    TableRef tempTableRef = null;
    try
    {
      tempTableRef = this.connection.createTempTable(paramTableRef, localTableRef, true);
    }
    catch (Exception localException1)
    {
      if (this.logger != null) {
        this.logger.addList(2, "", "Unable to create the backup table of the '{0}' for backup. Error: {1}", new String[] { paramTableRef.plainName(), StringUtil.errorText(localException1) });
      }
      throw localException1;
    }
    try
    {
      SqlUtil.copyTable(this.connection, paramTableRef, tempTableRef);
      // The state moves to 2 only after the rows were copied, so a failed copy never enables a
      // restore.
      this.flags = 2;
    }
    catch (Exception localException2)
    {
      if (this.logger != null) {
        this.logger.addList(2, "", "Unable to merge the original table '{0}' to the backup table for backup. Error: {1}", new String[] { paramTableRef.plainName(), StringUtil.errorText(localException2) });
      }
      throw localException2;
    }
  }

  // Clears the table and copies the rows of the backup back into it
  @Override
  public void execute(TableRef paramTableRef)
    throws Exception
  {
    if (!hasFlag(2)) {
      return;
    }
    try
    {
      SqlUtil.deleteAllRows(this.connection, paramTableRef);
    }
    catch (Exception localException1)
    {
      if (this.logger != null) {
        this.logger.addList(2, "", "Unable to clear rows of the original table '{0}'. Error: {1}", new String[] { paramTableRef.plainName(), StringUtil.errorText(localException1) });
      }
      throw localException1;
    }
    TableRef localTableRef = toBackupTable(paramTableRef);
    try
    {
      SqlUtil.copyTable(this.connection, localTableRef, paramTableRef);
      // The backup is dropped only after a successful copy, so a failed restore keeps the backup
      // rows.
      dropBackupTable(paramTableRef);
      this.flags = 1;
    }
    catch (Exception localException2)
    {
      if (this.logger != null) {
        this.logger.addList(2, "", "Unable to merge the backup table back to the original table '{0}' for restoration. Error: {1}", new String[] { paramTableRef.plainName(), StringUtil.errorText(localException2) });
      }
      throw localException2;
    }
  }
}
