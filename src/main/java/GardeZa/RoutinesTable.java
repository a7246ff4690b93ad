/*
 * Serves a ROUTINES table. On first open it builds one row for each entry that connection.listKeys
 * returns for each schema from getSchemas. Each row's names come from that entry and the other
 * columns get fixed values. The rows are cached until reset clears them.
 */
package GardeZa;

import java.util.ArrayList;

final class RoutinesTable extends IndexQueryBase
{
	//==================================================================
	// MEMBERS
	//==================================================================
	public static final String TABLE_NAME = "ROUTINES";

	private ArrayList<ConnectionSettings4> routines = new ArrayList<ConnectionSettings4>();

	//==================================================================
	// CONSTRUCTOR
	//==================================================================
	public RoutinesTable(DatabaseDriver driver, Column[] columns)
	{
		super(driver, columns);
	}

	//==================================================================
	// FUNCTIONS
	//==================================================================
	@Override
	public ResultCursor openCursor() throws Exception
	{
	   // Later opens reuse the cached rows without querying the connection. An empty result is
	   // rebuilt on every open, because size 0 runs the loops again.
	   if (routines.size() > 0)
	   {
		   return new ResultSet2(columns, routines, DataTypeConverter.defaultInstance);
	   }

	   // The catalog and schema of each schema entry select the entries listed for it.
	   for (ParameterSet collection : connection.getSchemas(null))
	   {
		   for (IndexInfo entity : connection.listKeys(collection.getCatalog(), collection.getSchema()))
		   {
			  // The row joins the cache before its values are set, so an exception partway through
			  // leaves a partly filled row that later opens return from the cache.
			  ConnectionSettings4 row = ContextFactory.newContext();
			  routines.add(row);
			  row.setValue("SPECIFIC_CATALOG", entity.getCatalog());
			  row.setValue("SPECIFIC_SCHEMA", entity.getSchema());
			  row.setValue("SPECIFIC_NAME", entity.getName());

			  // The SPECIFIC_ and ROUTINE_ columns get the same catalog, schema and name.
			  row.setValue("ROUTINE_CATALOG", entity.getCatalog());
			  row.setValue("ROUTINE_SCHEMA", entity.getSchema());
			  row.setValue("ROUTINE_NAME", entity.getName());

			  row.setValue("ROUTINE_TYPE", entity.getType());
			  // These values are the same for every row, whatever the entry.
			  row.setValue("IS_DETERMINISTIC", "NO");
			  row.setValue("SQL_DATA_ACCESS", "MODIFIES");
			  row.setValue("SCHEMA_LEVEL_ROUTINE", "YES");
			  row.setValue("MAX_DYNAMIC_RESULT_SETS", "-1");
			  row.setValue("IS_USER_DEFINED_CAST", "NO");
			  row.setValue("IS_IMPLICITLY_INVOCABLE", "NO");
		   }
	   }

		return new ResultSet2(columns, routines, DataTypeConverter.defaultInstance);
	}

	@Override
	public void reset() throws Exception
	{
		// Clearing the cache makes the next openCursor query the connection again.
		routines.clear();
	}
}
