/*
 * Reads a JDBC ResultSet by column name, checking names against the column labels captured once at
 * construction: an exact match first, then a case-insensitive one. The typed getters return the
 * caller's default when a name can't be resolved, and getString also returns it for SQL NULL.
 * close closes the result set and then the statement, if one was given, ignoring errors from the
 * statement.
 */
package LanneTro;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

class ResultSetReader
{
	private ResultSet resultSet = null;

	private List<String> columnNames = null;

	/**
	 * Starts at -1 so it is 0 after the first next call, and it is incremented even when next
	 * returns false.
	 */
	private int rowIndex = -1;

	private Statement statement;

	public ResultSetReader(ResultSet resultSet) throws Exception
	{
		this (null, resultSet);
	}

	public ResultSetReader(Statement _statement, ResultSet resultSet) throws Exception
	{
		this.resultSet = resultSet;
		statement = _statement;
		loadColumnNames();

	}

	private void loadColumnNames() throws Exception
	{
		columnNames = new ArrayList<String>();
		ResultSetMetaData metadata = resultSet.getMetaData();
		int count = metadata.getColumnCount();

		for (int i = 1; i <= count; i++)
		{
			String s = metadata.getColumnLabel(i);
			columnNames.add(s);
		}
	}

	public boolean next() throws Exception
	{
		rowIndex++;
		return resultSet.next();
	}

	public void close() throws Exception
	{
		this.resultSet.close();

		if (statement != null)
		{
			try
			{
				statement.close();
			}
			catch (Exception ex)
			{
			} // ignorar
		}
	}

	public String getString(String columnName) throws Exception
	{
		return getString(columnName, null);
	}

	public String getString(String columnName, String defaultValue) throws Exception
	{
		columnName = resolveColumn(columnName);

		if (FunctionUtil.isNullOrEmpty(columnName))
			return defaultValue;

		String value = resultSet.getString(columnName);

		return FunctionUtil.defaultIfNull(value, defaultValue);
	}

	public boolean getBoolean(String columnName) throws Exception
	{
		return getBoolean(columnName, false);
	}

	public boolean getBoolean(String columnName, boolean defaultValue) throws Exception
	{
		columnName = resolveColumn(columnName);

		if (FunctionUtil.isNullOrEmpty(columnName))
			return defaultValue;

		// A resolved column that holds SQL NULL yields JDBC's false, not defaultValue; only an
		// unknown name gets the default.
		return resultSet.getBoolean(columnName);
	}

	public int getInt(String columnName) throws Exception
	{
		// With no default given, an unresolved column gives -1, while a NULL value still gives 0
		// from JDBC.
		return getInt(columnName, -1);
	}

	public int getInt(String columnName, int defaultValue) throws Exception
	{
		columnName = resolveColumn(columnName);

		if (FunctionUtil.isNullOrEmpty(columnName))
			return defaultValue;

		return resultSet.getInt(columnName);
	}

	public Object getObject(String columnName) throws Exception
	{
		columnName = resolveColumn(columnName);

		if (FunctionUtil.isNullOrEmpty(columnName))
			return null;

		// The value is returned as the driver's object for the column type.
		return resultSet.getObject(columnName);
	}

	private String resolveColumn(String value) throws Exception
	{
		// Returns null for unknown names, which the getters turn into their defaults. If the
		// labels are "Id" and "id", then "id" matches exactly and "ID" resolves to "Id", the first
		// in list order.
		if (columnNames == null || FunctionUtil.isNullOrEmpty(value))
			return null;

		// Do exact match.
		if (columnNames.contains(value))
			return value;

		// Try ignore case.
		for (int i = 0; i < columnNames.size(); i++)
		{
			if (FunctionUtil.equalsIgnoreCase(columnNames.get(i), value))
				return columnNames.get(i);
		}

		return null;
	}
}
