package GardeZa;

import java.sql.SQLException;

/**
 * Helper class for safely swapping out a database table for another one
 */
public class SafeTableSwap {

    private static final String BACKUP_SUFFIX = "_BACKUP";

    /**
     * Our own connection
     */
    private DbSession connection;

    /**
     * The table we're replacing
     */
    private TableRef originalTable;

    /**
     * The backup table
     */
    private TableRef backupTable;

    /**
     * Instantiates a helper class for safely swapping out tables
     */
    SafeTableSwap(DbSession cx, TableRef table) throws SQLException {
        String schemaName = cx.getSchema();
        // The session schema wins; the table's schema is used only when the session has none.
        if (schemaName == null) schemaName = table.getSchema();
        // a separate session for the swap
        connection = new DbSession(cx.getDriverName(), cx.getConnectionString(), DatabaseType.Generic,
                cx.getOptions(), cx.getSchema());

        String tableName = table.getName();
        // The backup name is the table name plus the suffix, cut to the column name size.
        String backupTableName = Replicator.truncate(connection, connection.getOptions().columnNameMaxSize, tableName, BACKUP_SUFFIX);

        originalTable = new TableRef(table.getCatalog(), schemaName, tableName);
        backupTable = new TableRef(null, null, backupTableName, backupTableName);
    }

    /**
     * Renames the original table to the backup name
     */
    public void replaceTable() throws SQLException {
        // Swapping is not done for this dialect; all operations return without effect.
        if (connection.getAdapter() instanceof AccessDialect)
            return;
        connect();

        // delete any existing backup table before swapping
        if (SchemaLookup.tableExists(connection, backupTable)) {
            dropBackup();
            connect();
        }

        // now we can try to swap in
        connection.prepare(buildSwapSql(false), false);
        connection.execute();
        disconnect();
    }

    /**
     * Swap back in the actual table
     */
    public void restoreTable() throws SQLException {
        if (connection.getAdapter() instanceof AccessDialect)
            return;
        connect();
        if (SchemaLookup.tableExists(connection, backupTable)) {
            // if the original table still exists, drop it, so that the older one can be swapped in
            if (SchemaLookup.tableExists(connection, originalTable)) {
                SchemaLookup.dropTable(connection, originalTable);
            }
            connection.prepare(buildSwapSql(true), false);
            connection.execute();
        }
        disconnect();
    }

    /**
     * Safe to call any number of times
     */
    public void dropBackup() throws SQLException {
        if (connection.getAdapter() instanceof AccessDialect)
            return;

        connect();
        if (SchemaLookup.tableExists(connection, backupTable)) {
            SchemaLookup.dropTable(connection, backupTable);
        }
        disconnect();
    }

    /**
     * Helper method to build the SQL to swap the backup/real table into position
     */
    private String buildSwapSql(boolean restore) throws SQLException {
        try {
            // Renders a rename from the first table to the second.
            return ! restore ? connection.renderPair(originalTable, backupTable) :
                    connection.renderPair(backupTable, originalTable);
        }
        catch (Exception e) {
            throw new SQLException(StringUtil2.errorText(e));
        }
    }

    private void connect() throws SQLException {
        if (connection.isClosed()) connection.connect();
    }

    private void disconnect() throws SQLException {
        if (! connection.isClosed()) connection.close();
    }
}
