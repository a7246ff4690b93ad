/*
 * Backs up and restores one table through a second table, using state as a guard. createBackup
 * runs only in state 1 and moves to 2, and restoreBackup runs only in state 2 and returns to 1.
 * Each failing step is logged at level 2 when a logger exists and is then rethrown, which leaves
 * state unchanged.
 */
package LanneTro;

class TableBackupOperation extends BackupTableOperation
{
    public TableBackupOperation(ConnectionFactory2 _connection, ResultHandler reportsWriter)
    {
        super(_connection, reportsWriter);
    }

    @Override
    public void createBackup(SqlIdentifier tableName)
        throws Exception
    {
        if(!hasState(1))
            return;
        SqlIdentifier backup = backupTableOf(tableName);
        SqlIdentifier tempTable = null;
        try
        {
            // The copy is made into the table that createTempTable returns, built from the
            // original and the name backupTableOf gives.
            tempTable = connection.createTempTable(tableName, backup, true);
        }
        catch(Exception _ex)
        {
            if(logger != null)
                logger.log(2, "", "Unable to create the backup table of the '{0}' for backup. Error: {1}", new String[] {
                    tableName.getQualifiedName(), StringUtil.describeError(_ex)
                });
            throw _ex;
        }
        try
        {
            TableOps.mergeRows(connection, tableName, tempTable);
            // State becomes 2 only after the merge succeeds, so a failed merge leaves
            // restoreBackup inactive.
            state = 2;
        }
        catch(Exception _ex)
        {
            if(logger != null)
                logger.log(2, "", "Unable to merge the original table '{0}' to the backup table for backup. Error: {1}", new String[] {
                    tableName.getQualifiedName(), StringUtil.describeError(_ex)
                });
            throw _ex;
        }
    }

    @Override
    public void restoreBackup(SqlIdentifier tableName)
        throws Exception
    {
        if(!hasState(2))
            return;
        try
        {
            // The original is emptied before the rows are merged back. If the merge then fails,
            // state stays 2, so restoreBackup can run again.
            TableOps.clearRows(connection, tableName);
        }
        catch(Exception _ex)
        {
            if(logger != null)
                logger.log(2, "", "Unable to clear rows of the original table '{0}'. Error: {1}", new String[] {
                    tableName.getQualifiedName(), StringUtil.describeError(_ex)
                });
            throw _ex;
        }
        SqlIdentifier finalResultTable = backupTableOf(tableName);
        try
        {
            TableOps.mergeRows(connection, finalResultTable, tableName);
            // The backup is dropped before state returns to 1. If the drop throws, state stays 2
            // even though the rows were already merged.
            this.dropBackup(tableName);
            state = 1;
        }
        catch(Exception _ex)
        {
            if(logger != null)
                logger.log(2, "", "Unable to merge the backup table back to the original table '{0}' for restoration. Error: {1}", new String[] {
                    tableName.getQualifiedName(), StringUtil.describeError(_ex)
                });
            throw _ex;
        }
    }

}
