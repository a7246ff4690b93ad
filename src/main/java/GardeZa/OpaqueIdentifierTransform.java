package GardeZa;

import java.util.List;

/**
 * Builds the PostgreSQL MERGE that folds a delta table into its base table.
 */
class OpaqueIdentifierTransform
{
	/**
	 * Key columns, given by their positions in fieldNames, join the two tables; matched rows get
	 * the other columns from the delta, and rows not matched are inserted. With only key columns
	 * there is nothing to update, so the WHEN MATCHED clause is left out.
	 */
	public static String buildMergeStatement(String target, String source, List fieldNames, int[] keyIndexes)
	{
		StringBuilder on = new StringBuilder();
		StringBuilder set = new StringBuilder();
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < fieldNames.size(); i++)
		{
			String name = quote((String) fieldNames.get(i));
			boolean key = false;
			for (int k : keyIndexes)
				key |= (k == i);
			if (key)
			{
				if (on.length() > 0)
					on.append(" AND ");
				on.append("A.").append(name).append("=B.").append(name);
			}
			else
			{
				if (set.length() > 0)
					set.append(",");
				// PostgreSQL does not allow the target alias on the columns of UPDATE SET.
				set.append(name).append("=B.").append(name);
			}
			if (columns.length() > 0)
			{
				columns.append(",");
				values.append(",");
			}
			columns.append(name);
			values.append("B.").append(name);
		}
		String sql = "MERGE INTO " + target + " A USING " + source + " B ON (" + on + ")";
		if (set.length() > 0)
			sql += " WHEN MATCHED THEN UPDATE SET " + set;
		return sql + " WHEN NOT MATCHED THEN INSERT (" + columns + ") VALUES (" + values + ")";
	}

	private static String quote(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
