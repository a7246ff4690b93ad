package LanneTro;

/**
 * The schema updater of the SQLite cache: it rebuilds tables by default and never counts a size
 * difference as a change.
 */
class SqliteRecordLoader extends TableSchemaUpdater
{
    public SqliteRecordLoader(SqliteDataAccess connection, ResultHandler logger)
    {
        super(connection, logger, MODE_REBUILD);
    }

    @Override
    protected int compareSize(ColumnInfo2 column, ColumnInfo2 existing)
    {
        return 0; // no size comparison.
    }
}
