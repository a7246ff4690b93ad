/*
 * Keeps a table safe while it is rebuilt, by renaming it to a backup and later renaming the backup
 * back. A state of 1 allows createBackup and a state of 2 allows restoreBackup; each successful
 * step sets the state the other step needs, and calls in any other state return at once.
 */
package LanneTro;

class TableBackup extends BackupTableOperation
{
	public TableBackup(ConnectionFactory2 old, ResultHandler log)
	{
		super(old, log);
	}

	@Override
	public void createBackup(SqlIdentifier table) throws Exception
	{
		if (!hasState(1))
		{
			return;
		}

		// The backup name comes from the table, so create and restore use the same backup table.
		SqlIdentifier backupTable = backupTableOf(table);

		try
		{
			// A leftover backup from an earlier run is dropped first; failure is only logged,
			// since often no such table exists.
			TableOps.dropTable(connection, backupTable);
		}
		catch (Exception ex)
		{
			if (logger != null)
			{
				logger.log(5, "",
						"Unable to drop the table '{0}' for backup. Error: {1}",
						new String[] { table.getQualifiedName(),
								StringUtil.describe(ex) });
			}
		}

		try
		{
			TableOps.renameTable(connection, table, backupTable);
			// The state only changes after the rename succeeds; on failure it stays 1 and the
			// error is rethrown.
			state = 2;
		}
		catch (Exception ex)
		{
			if (logger != null)
			{
				logger
						.log(
								2,
								"",
								"Unable to rename the table '{0}' for backup. Error: {1}",
								new String[] { table.getQualifiedName(),
										StringUtil.describe(ex) });
			}

			throw ex;
		}
	}

	@Override
	public void restoreBackup(SqlIdentifier table) throws Exception
	{
		if (!hasState(2))
		{
			return;
		}

		try
		{
			// The current table must be dropped before the backup can take its name; failure
			// aborts the restore with state still 2.
			TableOps.dropTable(connection, table);
		}
		catch (Exception ex)
		{
			if (logger != null)
			{
				logger.log(5, "",
						"Unable to drop the table '{0}' for restoration. Error: {1}",
						new String[] { table.getQualifiedName(),
								StringUtil.describe(ex) });
			}

			throw ex;
		}

		SqlIdentifier backupTable = backupTableOf(table);

		try
		{
			TableOps.renameTable(connection, backupTable, table);
			// Back to state 1, so a new backup can be created.
			state = 1;
		}
		catch (Exception ex)
		{
			if (logger != null)
			{
				logger
						.log(
								2,
								"",
								"Unable to rename the backup table back to the table '{0}' for restoration. Error: {1}",
								new String[] { table.getQualifiedName(),
										StringUtil.describe(ex) });
			}

			throw ex;
		}
	}
}
