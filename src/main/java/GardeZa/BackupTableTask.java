/*
 * Base for tasks that work on a table alongside a backup copy of it: subclasses supply prepare and
 * execute, and dropBackupTable removes the copy only while FLAG_DROP_BACKUP is set in flags.
 */
package GardeZa;

abstract class BackupTableTask {
	
	public static final int FLAG_CREATE_BACKUP = 1;
	public static final int FLAG_DROP_BACKUP = 2;
	
	protected AbstractJdbcConnection connection;
	protected ValueSink logger;
	protected int flags;
	
	public BackupTableTask(AbstractJdbcConnection connection, ValueSink logger) {
		this.connection = connection;
		this.logger = logger;
		this.flags = FLAG_CREATE_BACKUP;
	}
	
	public abstract void prepare(TableRef table) throws Exception;
	
	public abstract void execute(TableRef table) throws Exception;
	
	public void dropBackupTable(TableRef table) {
		if (!hasFlag(FLAG_DROP_BACKUP)) {
			return;
		}
		
		TableRef backupTable = toBackupTable(table);
		
		try {
			SqlUtil.dropTable(connection, backupTable);
			// After a successful drop the flags return to FLAG_CREATE_BACKUP, so repeating the
			// call does nothing; a failed drop keeps the flags and is only logged.
			flags = FLAG_CREATE_BACKUP;
		} catch (Exception e) {
			if (logger != null) {
				logger.addList(
						2,
						"",
						"Unable to drop the backup table of '{0}'. Error: {1}",
						new String[] { table.plainName(), StringUtil2.describe(e) });
			}
		}
	}
	
	public boolean hasFlag(int flag) {
		return (flag & flags) > 0;
	}
	
	protected static TableRef toBackupTable(TableRef table) {
		// Catalog and schema are kept and only the name gains the suffix, so "orders" becomes
		// "orders(cdata_backup_table)".
		return new TableRef(table.getCatalog(), table.getSchema(), table.getName() + "(cdata_backup_table)");
	}
}
