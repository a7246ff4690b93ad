package LanneTro;

import java.util.ArrayList;

/**
 * INFORMATION_SCHEMA.ROUTINES: one row for each procedure of every schema.
 */
final class RoutinesInfoSource extends BaseTable
{
	public static final String TABLE_NAME = "ROUTINES";

	private ArrayList<SettingsStore2> routines = new ArrayList<SettingsStore2>();

	public RoutinesInfoSource(StorageDriver metadata, ColumnInfo2[] columns)
	{
		super(metadata, columns);
	}

	@Override
	public QueryResult query() throws Exception
	{
		// Rows are built once and cached; reset clears the cache so the next query rebuilds them.
		if (routines.size() > 0)
		{
			return new ResultSetImpl(columns, routines, TypeConverter.defaultInstance);
		}

		for (TableInfo schema : metadata.getCatalogs(null))
		{
			for (ProcedureInfo procedure : metadata.getGroups(schema.getCatalog(), schema.getSchema()))
			{
				SettingsStore2 row = RecordFactory.create();
				routines.add(row);
				row.addProperty("SPECIFIC_CATALOG", procedure.getCatalog());
				row.addProperty("SPECIFIC_SCHEMA", procedure.getSchema());
				row.addProperty("SPECIFIC_NAME", procedure.getName());

				row.addProperty("ROUTINE_CATALOG", procedure.getCatalog());
				row.addProperty("ROUTINE_SCHEMA", procedure.getSchema());
				row.addProperty("ROUTINE_NAME", procedure.getName());

				row.addProperty("ROUTINE_TYPE", procedure.getType());
				// These columns hold fixed values for every routine, whatever the metadata says.
				row.addProperty("IS_DETERMINISTIC", "NO");
				row.addProperty("SQL_DATA_ACCESS", "MODIFIES");
				row.addProperty("SCHEMA_LEVEL_ROUTINE", "YES");
				row.addProperty("MAX_DYNAMIC_RESULT_SETS", "-1");
				row.addProperty("IS_USER_DEFINED_CAST", "NO");
				row.addProperty("IS_IMPLICITLY_INVOCABLE", "NO");
			}
		}

		return new ResultSetImpl(columns, routines, TypeConverter.defaultInstance);
	}

	@Override
	public void reset() throws Exception
	{
		routines.clear();
	}
}
