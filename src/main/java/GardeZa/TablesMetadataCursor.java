/*
 * Produces a result cursor that lists the tables and views of every schema the connection reports,
 * one row each with catalog, schema, name and type.
 */
package GardeZa;

import java.util.ArrayList;

final class TablesMetadataCursor extends IndexQueryBase {
	public static final String TABLES_TYPE = "TABLES";

	private ArrayList<ConnectionSettings4> tables = new ArrayList<ConnectionSettings4>();

	public TablesMetadataCursor(DatabaseDriver driver, Column[] columns) {
		super(driver, columns);
	}

	@Override
	public ResultCursor execute() throws Exception {
		// Rows are cached after the first query that finds any, so later calls skip the connection
		// until reset clears them; if none were found, each call queries again.
		if (tables.size() > 0)
			return new ResultSet2(columns, tables, DataTypeConverter.defaultInstance);

		ParameterSet[] springParams = this.connection.getSchemas(null);
		for (ParameterSet springParam : springParams) {
			RowSet[] folders = this.connection.getTables(null, springParam.getValue());
			for (RowSet f : folders) {
				ConnectionSettings4 t = ContextFactory.newContext();
				addMetadata(t, f);
				this.tables.add(t);
			}
			// Views are appended after the tables of the same schema.
			folders = this.connection.getViews(null, springParam.getValue());
			for (RowSet f : folders) {
				ConnectionSettings4 t = ContextFactory.newContext();
				addMetadata(t, f);
				this.tables.add(t);
			}
		}
		return new ResultSet2(columns, tables, DataTypeConverter.defaultInstance);
	}

	private void addMetadata(ConnectionSettings4 r, RowSet schema) throws Exception {
		r.set("TABLE_CATALOG", schema.getCatalog());
		r.set("TABLE_SCHEMA", schema.getSchema());
		r.set("TABLE_NAME", schema.getName());
		r.set("TABLE_TYPE", schema.getType());
	}

	@Override
	public void reset() throws Exception {
		this.tables.clear();
	}
}
