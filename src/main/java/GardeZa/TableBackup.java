package GardeZa;

/**
 * Backs up a table by renaming it and restores it by renaming it back. State 1 means ready to back
 * up and state 2 means backed up.
 */
class TableBackup
  extends BackupTableTask
{
  public TableBackup(AbstractJdbcConnection paramAbstractDataAccess, ValueSink paramValueSink)
  {
    super(paramAbstractDataAccess, paramValueSink);
  }
  
  // Renames the table to its backup name, dropping any older backup first
  @Override
  public void prepare(TableRef paramTableRef)
    throws Exception
  {
    if (!hasFlag(1)) {
      return;
    }
    TableRef localTableRef = toBackupTable(paramTableRef);
    try
    {
      // A failed drop is only logged, since the backup table may simply not exist. The rename that
      // follows still decides success.
      SqlUtil.dropTable(this.connection, localTableRef);
    }
    catch (Exception localException1)
    {
      if (this.logger != null) {
        this.logger.addList(5, "", "Unable to drop the table '{0}' for backup. Error: {1}", new String[] { paramTableRef.plainName(), StringUtil.errorText(localException1) });
      }
    }
    try
    {
      SqlUtil.renameTable(this.connection, paramTableRef, localTableRef);
      this.flags = 2;
    }
    catch (Exception localException2)
    {
      if (this.logger != null) {
        this.logger.addList(2, "", "Unable to rename the table '{0}' for backup. Error: {1}", new String[] { paramTableRef.plainName(), StringUtil.errorText(localException2) });
      }
      throw localException2;
    }
  }
  
  // Drops the table and renames the backup back to the original name
  @Override
  public void execute(TableRef paramTableRef)
    throws Exception
  {
    if (!hasFlag(2)) {
      return;
    }
    try
    {
      // Unlike the backup case, a failed drop here aborts the restore, so the backup stays
      // untouched.
      SqlUtil.dropTable(this.connection, paramTableRef);
    }
    catch (Exception localException1)
    {
      if (this.logger != null) {
        this.logger.addList(5, "", "Unable to drop the table '{0}' for restoration. Error: {1}", new String[] { paramTableRef.plainName(), StringUtil.errorText(localException1) });
      }
      throw localException1;
    }
    TableRef localTableRef = toBackupTable(paramTableRef);
    try
    {
      SqlUtil.renameTable(this.connection, localTableRef, paramTableRef);
      this.flags = 1;
    }
    catch (Exception localException2)
    {
      if (this.logger != null) {
        this.logger.addList(2, "", "Unable to rename the backup table back to the table '{0}' for restoration. Error: {1}", new String[] { paramTableRef.plainName(), StringUtil.errorText(localException2) });
      }
      throw localException2;
    }
  }
}
