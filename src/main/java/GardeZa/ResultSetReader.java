package GardeZa;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/****************************************************************************
 * This class creates a dataset based on the rows in a database resultset.
 */
class ResultSetReader {
	/** The result set. */
	private ResultSet resultSet = null;
	/** The column labels. */
	private List<String> columnLabels = null;
	/** The row index. */
	private int rowIndex = -1;
	/**
	 * Optional and may be null; it is closed together with the result set.
	 */
	private Statement statement;

	/**
	 * Constructs a dataset based on a live result set.
	 *
	 * @param rs
	 *            The resultset.
	 * @throws Exception
	 *             A Exception.
	 **************************************************************************/
	public ResultSetReader(ResultSet rs) throws Exception {
		this(null, rs);
	}

	/**
	 * Constructs a dataset based on a live result set.
	 *
	 * @param stmt
	 *            The statement, or null.
	 * @param rs
	 *            The resultset.
	 * @throws Exception
	 *             A Exception.
	 **************************************************************************/
	public ResultSetReader(Statement stmt, ResultSet rs) throws Exception {
		this.resultSet = rs;
		this.statement = stmt;
		// Labels are read once here; later lookups rely on this list, not the live metadata.
		loadColumnLabels();
	}

	/**
	 * Loads the result set column labels.
	 *
	 * @throws Exception
	 *             A Exception.
	 **************************************************************************/
	private void loadColumnLabels() throws Exception {
		columnLabels = new ArrayList<String>();

		ResultSetMetaData md = resultSet.getMetaData();
		int count = md.getColumnCount();

		// JDBC column indexes are 1-based.
		for (int i = 1; i <= count; i++)
			columnLabels.add(md.getColumnLabel(i));
	}

	/**
	 * Advances the cursor to the next row in the result set.
	 *
	 * @return True if a row is returned.
	 * @throws Exception
	 *             A Exception.
	 **************************************************************************/
	public boolean next() throws Exception {
		// Counts attempts, so after the last row it is one past the final row.
		rowIndex++;
		return resultSet.next();
	}

	/**
	 * Closes the cursor to the result set and the statement.
	 *
	 * @throws Exception
	 *             A Exception.
	 **************************************************************************/
	public void close() throws Exception {
		// The result set is closed first, and errors from it propagate. Errors from closing the
		// statement are ignored.
		this.resultSet.close();
		if (statement != null) {
			try {
				statement.close();
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns the string representation of a column value.
	 *
	 * @param column
	 *            The column name.
	 * @return The column value.
	 * @throws Exception
	 *             A Exception.
	 **************************************************************************/
	public String getString(String column) throws Exception {
		return getString(column, null);
	}

	/**
	 * Returns the string representation of a column value.
	 *
	 * @param column
	 *            The column name.
	 * @param defaultValue
	 *            The default value.
	 * @return The column value.
	 * @throws Exception
	 *             A Exception.
	 **************************************************************************/
	public String getString(String column, String defaultValue) throws Exception {
		column = resolveColumn(column);

		// Unknown or empty column names return the default instead of letting JDBC throw.
		if (StringUtil.isEmpty(column))
			return defaultValue;

		// A null SQL value also yields the default.
		return StringUtil.valueOrDefault(resultSet.getString(column), defaultValue);
	}

	/**
	 * Returns the boolean representation of a column value.
	 *
	 * @param column
	 *            The column name.
	 * @return The column value.
	 * @throws Exception
	 *             A Exception.
	 **************************************************************************/
	public boolean getBoolean(String column) throws Exception {
		return getBoolean(column, false);
	}

	/**
	 * Returns the boolean representation of a column value.
	 *
	 * @param column
	 *            The column name.
	 * @param defaultValue
	 *            The default value.
	 * @return The column value.
	 * @throws Exception
	 *             A Exception.
	 **************************************************************************/
	public boolean getBoolean(String column, boolean defaultValue) throws Exception {
		column = resolveColumn(column);

		if (StringUtil.isEmpty(column))
			return defaultValue;

		// The default only applies to unknown columns. A SQL NULL reads as false here.
		return this.resultSet.getBoolean(column);
	}

	/**
	 * Returns the Integer representation of a column value.
	 *
	 * @param column
	 *            The column name.
	 * @return The column value.
	 * @throws Exception
	 *             A Exception.
	 **************************************************************************/
	public int getInt(String column) throws Exception {
		return getInt(column, -1);
	}

	/**
	 * Returns the Integer representation of a column value.
	 *
	 * @param column
	 *            The column name.
	 * @param defaultValue
	 *            The default value.
	 * @return The column value.
	 * @throws Exception
	 *             A Exception.
	 **************************************************************************/
	public int getInt(String column, int defaultValue) throws Exception {
		column = resolveColumn(column);

		if (StringUtil.isEmpty(column))
			return defaultValue;

		// A SQL NULL reads as 0, not the default.
		return this.resultSet.getInt(column);
	}

	/**
	 * Returns the column value as an Object.
	 *
	 * @param column
	 *            The column name.
	 * @return The column value, or null if the column is unknown.
	 * @throws Exception
	 *             A Exception.
	 **************************************************************************/
	public Object getObject(String column) throws Exception {
		column = resolveColumn(column);

		if (StringUtil.isEmpty(column))
			return null;

		// The value is returned as the driver's object for the column type.
		return this.resultSet.getObject(column);
	}

	/**
	 * Returns a valid column label.
	 *
	 * @param column
	 *            The column name.
	 * @return The column label, or null if none matches.
	 * @throws Exception
	 *             A Exception.
	 **************************************************************************/
	private String resolveColumn(String column) throws Exception {
		if (columnLabels == null || StringUtil.isEmpty(column))
			return null;

		// An exact match is tried first. Otherwise the first case-insensitive match wins when
		// labels differ only in case.
		if (columnLabels.contains(column))
			return column;

		for (int i = 0; i < columnLabels.size(); i++) {
			if (StringUtil.equalsIgnoreCase(columnLabels.get(i), column))
				return columnLabels.get(i);
		}

		return null;
	}
}
