package GardeZa;

import java.sql.SQLException;
import java.util.List;

class ResultSetColumnUtil {
	/** Gets an object representing the value of the specified column in the result set. */
	public static Object getColumnObject(ResultCursor resultSet, int column) throws SQLException {
		try {
			Object value = resultSet.getObject(column);
			// CalendarDate values are turned into plain Dates for callers; other values pass
			// through unchanged.
			if (value instanceof CalendarDate)
				value = ((CalendarDate) value).toDate();
			return value;
		} catch (Exception ex) {
			// Any failure, including a bad column index, is rethrown as a SQLException with the
			// formatted cause.
			throw new GeneralSqlException(ErrorUtil.formatException(ex));
		}
	}

	/** Gets the column name from the result set. */
	public static String getColumnLabel(ResultCursor resultSet, int column) throws SQLException {
		try {
			// Column indexes are used directly as array indexes here, so they are zero-based.
			return resultSet.getRows()[column].getLabel();
		} catch (Exception ex) {
			throw new GeneralSqlException(ErrorUtil.formatException(ex));
		}
	}

	/** Gets the number of columns in the result set. */
	public static int getColumnCount(ResultCursor resultSet) throws SQLException {
		try {
			return resultSet.getRowCount();
		} catch (Exception ex) {
			throw new GeneralSqlException(ErrorUtil.formatException(ex));
		}
	}

	/** Returns true if the specified column in the result set is a primary key. */
	public static boolean isPrimaryKeyColumn(Session conn, ResultCursor resultSet, int column) throws SQLException {
		// Primary keys are looked up for the session's current table, not for the table of the
		// result set passed in.
		List primaryKeys = conn.getPrimaryKeys(conn.getTableName());
		if (primaryKeys == null)
			throw new GeneralSqlException(ErrorFactory2.createMessage("Internal Error: Primary keys were not available."));
		try {
			return TypeCodes.contains(resultSet.getRows()[column].getLabel(), primaryKeys);
		} catch (Exception ex) {
			throw new GeneralSqlException(ErrorUtil.formatException(ex));
		}
	}

	/** Gets the precision of the specified column in the result set. */
	public static int getColumnPrecision(ResultCursor resultSet, int column) throws SQLException {
		try {
			return resultSet.getRows()[column].getPrecision();
		} catch (Exception ex) {
			throw new GeneralSqlException(ErrorUtil.formatException(ex));
		}
	}

	/** Gets the data type of the specified column in the result set. */
	public static int getColumnType(ResultCursor resultSet, int column) throws SQLException {
		try {
			return resultSet.getRows()[column].getDataType();
		} catch (Exception ex) {
			throw new GeneralSqlException(ErrorUtil.formatException(ex));
		}
	}

	/** Gets the scale of the specified column in the result set. */
	public static int getColumnScale(ResultCursor resultSet, int column) throws SQLException {
		try {
			return resultSet.getRows()[column].getScale();
		} catch (Exception ex) {
			throw new GeneralSqlException(ErrorUtil.formatException(ex));
		}
	}

	/** Translates the given SQL through the session's adapter. */
	public static String translateSql(DbSession session, String sql) throws Exception {
		return session.getAdapter().translate(sql);
	}
}
