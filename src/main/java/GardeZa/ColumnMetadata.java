/*
 * Answers JDBC-style result-set metadata questions for a fixed array of Column descriptors, with
 * columns numbered from 1 as JDBC callers expect. Most answers are read straight from the matching
 * Column, and a few are constants. getColumnName consults the parsed query held in sqlResult to
 * choose between a column's name and its label. getPrecision may consult the session's data
 * connection properties.
 */
package GardeZa;

import java.sql.SQLException;

public class ColumnMetadata {
	public static final int columnNoNulls = 0;
	public static final int columnNullable = 1;
	public static final int columnNullableUnknown = 2;
	public static final int METADATA_CALL_INFO = 5;
	private Column[] columns;
	private BaseConnection session;
	private AbstractFieldNode sqlResult;

	public ColumnMetadata(BaseConnection newSession, Column[] newColumns,
			AbstractFieldNode newSql) {
		this.session = newSession;
		this.columns = newColumns;
		this.sqlResult = newSql;
	}

	/**
	 * A null column array reports zero columns rather than failing, while every per-column method
	 * indexes the array directly and would throw NullPointerException.
	 */
	public int getColumnCount() throws SQLException {
		return (this.columns != null) ? this.columns.length : 0;
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		// Columns are numbered from 1, so column 1 reads columns[0]. Passing 0, or a number past
		// getColumnCount, throws ArrayIndexOutOfBoundsException.
		return this.columns[(column - 1)].isAutoIncrement();
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		return true;
	}

	public boolean isSearchable(int column) throws SQLException {
		return false;
	}

	public boolean isCurrency(int column) throws SQLException {
		return false;
	}

	/**
	 * Maps the Column flag onto columnNullable (1) or columnNoNulls (0). columnNullableUnknown is
	 * never returned.
	 */
	public int isNullable(int column) throws SQLException {
		return this.columns[(column - 1)].isNullable() ? 1 : 0;
	}

	public boolean isSigned(int column) throws SQLException {
		return false;
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		return this.columns[(column - 1)].getDisplaySize();
	}

	public String getColumnLabel(int column) throws SQLException {
		String result = this.columns[(column - 1)].getLabel();
		// A null or empty label falls back to getColumnName, which may itself return the label or
		// the plain name.
		if ((result == null) || (result.length() <= 0))
			result = getColumnName(column);
		return result;
	}

	public String getColumnName(int column) throws SQLException {
		String result;
		// Without a parsed query, every column reports its plain name. With one, the query's
		// column list is read at the same index as the columns array.
		if (this.sqlResult != null) {
			NamedEntity elem = this.sqlResult.getColumns().get(
					column - 1);
			// Functions and aliased expressions report their label as the name
			if ((elem instanceof FunctionSymbol)
					|| (elem instanceof ColumnIdentifier)
					|| (elem instanceof NamedSymbolExpression)) {
				result = this.columns[(column - 1)].getLabel();
				return result;
			}
		}
		result = this.columns[(column - 1)].getName();
		return result;
	}

	public String getSchemaName(int column) throws SQLException {
		return this.columns[(column - 1)].getSchemaName();
	}

	public int getPrecision(int column) throws SQLException {
		int prec = this.columns[(column - 1)].getPrecision();
		// Type code 4 is java.sql.Types.INTEGER. For those columns, a connection property
		// integerprecision replaces the stored precision when it is set. Example: a property of 10
		// and a stored 11 give 10, while a missing property yields the default -1 and keeps 11.
		if (4 == getColumnType(column)) {
			int max = this.session.getDataConnection().getIntProperty(
					"integerprecision", -1);
			if (-1 != max)
				prec = max;
		}
		return prec;
	}

	public int getScale(int column) throws SQLException {
		return this.columns[(column - 1)].getScale();
	}

	public String getTableName(int column) throws SQLException {
		return this.columns[(column - 1)].getTableName();
	}

	public String getCatalogName(int column) throws SQLException {
		return this.columns[(column - 1)].getCatalogName();
	}

	public String getColumnClassName(int column) throws SQLException {
		return NameNormalizer.javaClassNameForType(getColumnType(column));
	}

	public int getColumnType(int column) throws SQLException {
		return this.columns[(column - 1)].getType();
	}

	public String getColumnTypeName(int column) throws SQLException {
		return this.columns[(column - 1)].getTypeName();
	}

	public boolean isReadOnly(int column) throws SQLException {
		return this.columns[(column - 1)].isReadOnly();
	}

	public boolean isWritable(int column) throws SQLException {
		// Delegates to isSearchable, so this returns false for every column.
		return isSearchable(column);
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}
}
