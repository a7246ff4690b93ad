package GardeZa;

/**
 * Backs up a table by renaming it and restores it by renaming it back. State 1 means ready to back
 * up and state 2 means backed up.
 */
class TableBackup
  extends TableBackupBase
{
  public TableBackup(AbstractDataAccess paramAbstractDataAccess, ValueSink paramValueSink)
  {
    super(paramAbstractDataAccess, paramValueSink);
  }
  
  // Renames the table to its backup name, dropping any older backup first
  @Override
  public void backup(TableRef paramTableRef)
    throws Exception
  {
    if (!checkState(1)) {
      return;
    }
    TableRef localTableRef = backupTableFor(paramTableRef);
    try
    {
      // A failed drop is only logged, since the backup table may simply not exist. The rename that
      // follows still decides success.
      SqlUtil.dropTable(this.dataAccess, localTableRef);
    }
    catch (Exception localException1)
    {
      if (this.log != null) {
        this.log.addList(5, "", "Unable to drop the table '{0}' for backup. Error: {1}", new String[] { paramTableRef.plainName(), StringUtil.errorText(localException1) });
      }
    }
    try
    {
      SqlUtil.renameTable(this.dataAccess, paramTableRef, localTableRef);
      this.state = 2;
    }
    catch (Exception localException2)
    {
      if (this.log != null) {
        this.log.addList(2, "", "Unable to rename the table '{0}' for backup. Error: {1}", new String[] { paramTableRef.plainName(), StringUtil.errorText(localException2) });
      }
      throw localException2;
    }
  }
  
  // Drops the table and renames the backup back to the original name
  @Override
  public void restore(TableRef paramTableRef)
    throws Exception
  {
    if (!checkState(2)) {
      return;
    }
    try
    {
      // Unlike the backup case, a failed drop here aborts the restore, so the backup stays
      // untouched.
      SqlUtil.dropTable(this.dataAccess, paramTableRef);
    }
    catch (Exception localException1)
    {
      if (this.log != null) {
        this.log.addList(5, "", "Unable to drop the table '{0}' for restoration. Error: {1}", new String[] { paramTableRef.plainName(), StringUtil.errorText(localException1) });
      }
      throw localException1;
    }
    TableRef localTableRef = backupTableFor(paramTableRef);
    try
    {
      SqlUtil.renameTable(this.dataAccess, localTableRef, paramTableRef);
      this.state = 1;
    }
    catch (Exception localException2)
    {
      if (this.log != null) {
        this.log.addList(2, "", "Unable to rename the backup table back to the table '{0}' for restoration. Error: {1}", new String[] { paramTableRef.plainName(), StringUtil.errorText(localException2) });
      }
      throw localException2;
    }
  }
}
