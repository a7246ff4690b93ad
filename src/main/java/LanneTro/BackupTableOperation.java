package LanneTro;

/**
 * Class to create backup table.
 */
abstract class BackupTableOperation {
  /**
   * Flag indicates table is ready to create backup for.
   */
  public final static int FLAG_READY = 1;

  /**
   * Flag indicates backup table exists.
   */
  public final static int FLAG_DONE = 2;

  /**
   * Connection.
   */
  protected ConnectionFactory2 connection;

  /**
   * Logger used to persist various messages.
   */
  protected ResultHandler logger;

  /**
   * Current flags.
   */
  protected int state;

  /**
   * Initializes 'BackupTableOperation' instance.
   * @param connection Connection to create backup for.
   * @param logger Logger used to persist various messages.
   */
  public BackupTableOperation(ConnectionFactory2 connection, ResultHandler logger) {
    this.connection = connection;
    this.logger = logger;
    // A new operation starts ready, and no backup exists yet.
    this.state = FLAG_READY;
  }

  /**
   * Creates backup table.
   * @param table Table to create backup for.
   */
  public abstract void createBackup(SqlIdentifier table) throws Exception;

  /**
   * Restores changes in target table.
   * @param table Table to restore changes for.
   */
  public abstract void restoreBackup(SqlIdentifier table) throws Exception;

  /**
   * Drops backup table.
   * @param table Table to drop backup for.
   */
  public void dropBackup(SqlIdentifier table) {
    // Nothing is dropped unless a backup was marked as created.
    if (!hasState(FLAG_DONE)) return;
    SqlIdentifier tableBackup = backupTableOf(table);
    try {
      TableOps.dropTable(connection, tableBackup);
      // Back to ready only after a successful drop; on failure the state stays done, so a later
      // call tries again.
      state = FLAG_READY;
    } catch (Exception exception) {
      if (logger != null) logger.onMultiValue(2, "", 
    	"Unable to drop the backup table of '{0}'. Error: {1}", 
    	new String[] {table.getQualifiedName(), FunctionUtil.messageOf(exception)});
    }
  }

  /**
   * Tests whether current instance contains specified flags.
   * @param flags Flags to test for.
   * @return True if specified flags are contained.
   */
  public boolean hasState(int flags) {
    // True if any of the given flag bits is set, not only when all of them are.
    return ((flags & state) > 0);
  }

  /**
   * Returns the backup table for the given table.
   * @param table Table to get the backup table for.
   * @return Backup table.
   */
  protected static SqlIdentifier backupTableOf(SqlIdentifier table) {
    // The backup keeps the schema and table and adds a fixed suffix to the column part of the
    // name.
    return new SqlIdentifier(table.getSchema(), table.getTable(), table.getColumn() 
  + "(cdata_backup_table)" );
  }
}
