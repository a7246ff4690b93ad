package GardeZa;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a table of the cache database as the database reports them: name, SQL type,
 * type name and size, in table order. They are read from the JDBC metadata of the session's
 * connection when the object is made.
 * It also binds rows for that table: each value of a row, in the row's column order, is converted
 * to the type of the table column of the same name, or to the row column's own type when the
 * table has no such column.
 */
class QueryRunner
{
	static class ColumnInfo
	{
		private final String name;
		private final int dataType;
		private final String typeName;
		private final int size;

		ColumnInfo(String name, int dataType, String typeName, int size)
		{
			this.name = name;
			this.dataType = dataType;
			this.typeName = typeName;
			this.size = size;
		}

		public String getName()
		{
			return name;
		}

		public int getDataType()
		{
			return dataType;
		}

		public String getTypeName()
		{
			return typeName;
		}

		public int getSize()
		{
			return size;
		}
	}

	private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

	/**
	 * The table name is given in the identifier case the cache database stores.
	 */
	public QueryRunner(Session session, TableRef table) throws SQLException
	{
		DbSession db = session.getDbSession();
		String tableName = table.getName();
		if (db.getAdapter().usesUpperCaseIdentifiers())
			tableName = tableName.toUpperCase();
		else if (db.getAdapter().usesLowerCaseIdentifiers())
			tableName = tableName.toLowerCase();

		ResultSet rs = db.getMetaData().getColumns(table.getCatalog(), table.getSchema(), tableName, null);
		try
		{
			while (rs.next())
			{
				columns.add(new ColumnInfo(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
						rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE")));
			}
		}
		finally
		{
			rs.close();
		}
	}

	/**
	 * Runs a query on a JDBC connection. The statement closes when the result is closed.
	 */
	public static ResultSet executeQuery(Connection connection, String sql) throws SQLException
	{
		Statement statement = connection.createStatement();
		statement.closeOnCompletion();
		return statement.executeQuery(sql);
	}

	public int getColumnCount()
	{
		return columns.size();
	}

	public ColumnInfo getColumn(int index)
	{
		return columns.get(index);
	}

	private final ArrayList<ColumnValue> rows = new ArrayList<ColumnValue>();

	/**
	 * The type of the table column with the given name, in any letter case, or the given type.
	 */
	private int typeOf(String name, int type)
	{
		for (ColumnInfo column : columns)
		{
			if (column.getName().equalsIgnoreCase(name))
			{
				return column.getDataType();
			}
		}
		return type;
	}

	/**
	 * Takes the values of the current row.
	 */
	public void load(ResultCursor row) throws Exception
	{
		rows.clear();
		Column[] rowColumns = row.getRows();
		for (int i = 0; i < rowColumns.length; i++)
		{
			String name = rowColumns[i].getName();
			rows.add(new ColumnValue(name, typeOf(name, rowColumns[i].getDataType()), row.getObject(i)));
		}
	}

	public void bind(ResultCursor row) throws Exception
	{
		load(row);
	}

	/**
	 * Takes the values of the current row of a JDBC result.
	 */
	public void bind(ResultSet row) throws SQLException
	{
		rows.clear();
		ResultSetMetaData meta = row.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++)
		{
			String name = meta.getColumnLabel(i);
			rows.add(new ColumnValue(name, typeOf(name, meta.getColumnType(i)), row.getObject(i)));
		}
	}

	public ArrayList<ColumnValue> getRows()
	{
		return rows;
	}

	/**
	 * The values of the row last taken, in the row's column order.
	 */
	public Object[] getParameters()
	{
		Object[] values = new Object[rows.size()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = rows.get(i).getValue();
		}
		return values;
	}

	/**
	 * The values of the row last taken as "name=value" pairs, for the log.
	 */
	public String describeParameters()
	{
		StringBuilder sb = new StringBuilder();
		for (ColumnValue value : rows)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(value.getName()).append('=').append(value.getValue());
		}
		return sb.toString();
	}
}
