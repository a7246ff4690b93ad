package LanneTro;

import java.sql.SQLException;
import java.util.List;

/**
 * Each helper wraps any failure, including a bad column index, in a DataException carrying only
 * the original message.
 */
class ResultSetUtil {
    /**
     * Finds the value of the given column in the result.
     *
     * @param result The SQL structure.
     * @param column The column index.
     * @return The value, with date-time values converted to dates.
     */
    public static Object getValue(QueryResult result, int column)
        throws SQLException {
        try {
            Object o = result.getObject(column);
            // Date-time values are narrowed to a plain date so callers see one date type; all
            // other values, including null, pass through unchanged.
            if (o instanceof Context3) {
                return ((Context3)o).getDate();
            }
            else {
                return (o);
            }
        }
        catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    /**
     * Finds the name of the given column in the result.
     *
     * @param result The SQL structure.
     * @param column The column index.
     * @return The name of the column.
     */
    public static String getString(QueryResult result, int column)
        throws SQLException {
        try {
            // The column index is used directly as an array index, so an out-of-range value ends
            // as a DataException rather than an index error.
            return result.getColumns()[column].getName();
        }
        catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    /**
     * Finds the number of columns in the result set.
     *
     * @param result The SQL structure.
     * @return Number of columns in the result set.
     */
    public static int getColumnCount(QueryResult result)
        throws SQLException {
        try {
            return result.getColumnCount();
        }
        catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    /**
     * Identifies primary key columns in the result set.
     *
     * @param conn   The connection to the data source.
     * @param result The SQL structure.
     * @param column The column index.
     * @return <code>True</code> if the current result set column is a primary key.
     */
    public static boolean isPrimaryKey(CacheConnection conn, QueryResult result, int column)
        throws SQLException {
        List vec;
        // The key column list comes from the connection's change set, not from the result, so it
        // reflects whatever set is active on the connection.
        vec = conn.getColumns(conn.getChangeSet());
        // A missing list is reported as an internal error instead of being treated as "not a key".
        if (vec == null)
            throw new DataException(Messages2.translate("Internal Error: Primary keys were not available."));
        try {
            // Membership is tested by column name only, so two columns with the same name in
            // different tables both count as keys.
            return TypeResolver.contains(result.getColumns()[column].getName(), vec);
        }
        catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    /**
     * Finds the precision of the given column in the result.
     *
     * @param result The SQL structure.
     * @param column The column index.
     * @return The precision of the corresponding column.
     */
    public static int getPrecision(QueryResult result, int column)
        throws SQLException {
        try {
            return result.getColumns()[column].getPrecision();
        }
        catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    /**
     * Finds the scale of the given column in the result.
     *
     * @param result The SQL structure.
     * @param column The column index.
     * @return The scale of the corresponding column.
     */
    public static int getScale(QueryResult result, int column)
        throws SQLException {
        try {
            return result.getColumns()[column].getScale();
        }
        catch (Exception ex) {
            throw new DataException(ServiceException.messageOf(ex));
        }
    }

    /**
     * Quotes a value (e.g. column or table) using the table's dialect.
     *
     * @param table  The table reference.
     * @param column The name of the column.
     * @return A quoted value.
     * @throws Exception Any exception.
     */
    public static String lookupValue(JdbcCommand table, String column)
        throws Exception {
        // Quoting is delegated to the table's dialect, so the same column name may come back with
        // different quote characters per database.
        return table.getDialect().formatQuoted(column);
    }
}
