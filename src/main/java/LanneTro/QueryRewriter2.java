/*
 * Rewrites a parsed SQL query. Table references lose the suffix removed by
 * SchemaMetadata.stripTableSuffix, and constant values in the column list become named parameters.
 * Each new parameter is appended to the ParameterList given to the constructor. Its name avoids
 * every name already there or generated earlier. Its type comes from the value, or from the
 * column's SQL type on the connection.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

class QueryRewriter2 extends QueryRewriter
{
	private RedisConnection2 connection;

	private ParameterList bindings;

	/**
	 * Names already in use, seeded from the given parameters and grown with every generated name.
	 */
	private List<String> paramNames;

	public QueryRewriter2(RedisConnection2 connection,ParameterList parameters)
	{
		this.connection = connection;
		this.bindings = parameters;
		this.paramNames = new ArrayList<>();
		if (this.bindings != null)
		{
			for (int i = 0; i < parameters.size(); i++)
			{
				this.paramNames.add(parameters.get(i).getName());
			}
		}
	}

	@Override
	protected SqlIdentifier rewriteTableRef(SqlIdentifier tableRef) throws Exception
	{
		String tableName = tableRef.getColumn();
		if (!StringUtil.isNullOrEmpty(tableName))
		{
			String baseTableName = SchemaMetadata.stripTableSuffix(tableName);
			// Only a name that actually had a suffix is rebuilt; any other name goes to the base
			// rewrite.
			if (!StringUtil.equalsStrings(tableName, baseTableName))
			{
				String aliasName = tableRef.getAlias();
				// An alias equal to the full name follows the rename, so references to it keep
				// matching.
				if (StringUtil.equalsStrings(tableName, aliasName))
				{
					aliasName = baseTableName;
				}
				return new SqlIdentifier(tableRef.getSchema(), tableRef.getTable(), baseTableName, aliasName, tableRef.getFunction(), tableRef.getParent(), tableRef.getSubquery(), tableRef.getSource());
			}
		}
		return super.rewriteTableRef(tableRef);
	}

	// Replaces constant column values with generated "@paramN" parameters
	@Override
	protected QualifiedObject rewriteExpression(QualifiedObject t) throws Exception
	{
		ColumnSet2 sourceTable = null;
		// Only column-list items that are ColumnRef2 and not temporary become parameters;
		// everything else goes to the base rewrite.
		if ((this.clause == QueryRewriter.Clause.COLUMNS) && (t instanceof ColumnRef2) && (!t.isTemporary()))
		{
			ColumnValue value = t.getTypeInfo();
			DataType2 dataType = value.getType();
			// NULL constants stay literal and get no parameter.
			if (dataType == DataType2.NULL)
			{
				return t;
			}
			String paramName = uniqueName("param", this.paramNames, 0);
			ColumnRef2 newColumn;
			if (t.hasDistinctAlias())
			{
				newColumn = new ColumnRef2(t.getSchema(), t.getName(), t.getAlias(), new ResourceBinding("@" + paramName));
			}
			else
			{
				newColumn = new ColumnRef2(t.getSchema(), t.getName(), new ResourceBinding("@" + paramName));
			}
			this.paramNames.add(paramName);

			ColumnRef newParam;
			if (dataType == DataType2.BOOLEAN)
			{
				newParam = new ColumnRef(paramName, 16, Boolean.valueOf(value.getBoolean(false)));
			}
			else if (dataType == DataType2.NUMBER)
			{
				newParam = new ColumnRef(paramName, 8, Double.valueOf(value.getDouble(0.0D)));
			}
			else if (dataType == DataType2.STRING)
			{
				// 12 is kept when the column is not found. Codes 91 and 93 are bound as a
				// date-time, with Context3.now() passed as the default.
				int jdbcType = 12;

				// The column set is fetched from the connection by the query's base table name,
				// with null for the first two arguments.
				if (sourceTable == null)
				{
					String tableName = SchemaMetadata.stripTableSuffix(this.query.getTableName());
					sourceTable = this.connection.getColumnSet(null, null, tableName);
				}
				String columnName = t.getName();
				if (sourceTable.containsColumn(columnName))
				{
					jdbcType = sourceTable.getSqlType(columnName);
				}
				if ((jdbcType == 91) || (jdbcType == 93))
				{
					newParam = new ColumnRef(paramName, jdbcType, value.getDateTime(Context3.now()));
				}
				else
				{
					newParam = new ColumnRef(paramName, jdbcType, value.getString(""));
				}
			}
			else
			{
				// Any other type keeps the value's own type.
				newParam = new ColumnRef(paramName, value.getValue());
			}
			this.bindings.add(newParam);
			return newColumn;
		}
		return super.rewriteExpression(t);
	}

	private static String uniqueName(String proposed, List<String> existing, int number)
	{
		// Example: with param0 and param1 taken, a search starting at 0 returns param2.
		while (existing.contains(proposed + number))
		{
			number++;
		}
		return proposed + number;
	}
}
