/*
 * Lists tables as rows with the columns TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME and TABLE_TYPE. It
 * adds one row for each table and then one for each view, in every catalog the metadata returns.
 * buildResult caches the rows in tables, and reset clears the cache so the next call queries
 * again.
 */
package LanneTro;

import java.util.ArrayList;

final class TablesInfoSource
extends BaseTable {
	public static final String TABLES_TYPE = "TABLES";
	private ArrayList<SettingsStore2> tables = new ArrayList<SettingsStore2>();

	public TablesInfoSource(StorageDriver driver, ColumnInfo2[] columns) {
		super(driver, columns);
	}

	@Override
	public QueryResult buildResult()
	throws Exception {
		// If the metadata yields no tables and no views, the list stays empty and every call
		// queries the metadata again.
		if (this.tables.size() > 0) {
			return new ResultSetImpl(this.columns, this.tables, TypeConverter.defaultInstance);
		}
		for (TableInfo catalogName : this.metadata.getCatalogs(null)) {
			for (TableInfo3 spc : this.metadata.getTables(null, catalogName.getName())) {
				SettingsStore2 settings = RecordFactory.create();
				fillRow(settings, spc);
				this.tables.add(settings);
			}
			for (TableInfo3 spc : this.metadata.getViews(null, catalogName.getName())) {
				SettingsStore2 settings = RecordFactory.create();
				fillRow(settings, spc);
				this.tables.add(settings);
			}
		}
		return new ResultSetImpl(this.columns, this.tables, TypeConverter.defaultInstance);
	}

	private void fillRow(SettingsStore2 settings, TableInfo3 spc)
	throws Exception {
		settings.set("TABLE_CATALOG", spc.getCatalog());
		settings.set("TABLE_SCHEMA", spc.getSchema());
		settings.set("TABLE_NAME", spc.getName());
		settings.set("TABLE_TYPE", spc.getType());
	}

	@Override
	public void reset()
	throws Exception {
		this.tables.clear();
	}
}
