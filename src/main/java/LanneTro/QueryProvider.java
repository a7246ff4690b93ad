/*
 * Serves queries against one supported table name, DUAL, with a single string column named DUMMY.
 * refreshContext builds the column map and loads the schema cache from the query. When a column
 * setting exists and the query has a node, it expands stars and attaches a ColumnResolver.
 * executeStatement connects and then returns exactly one row, with DUMMY set to X.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class QueryProvider extends BaseStatement {
	protected SqlIdentifier settings;
	/**
	 * Static and built once under lock, so every instance reuses the same single-entry descriptor
	 * list.
	 */
	private static List<ColumnInfo2> columns;
	private SchemaCache reader;
	protected static Object lock = new Object();
	@Override
	protected void refreshContext() throws Exception {
		super.refreshContext();
		settings = buildContext();
		columnsByName = buildProviderMap("", "", settings.getColumn(), null);
		reader = new SchemaCache(this.connection);
		reader.loadFromCommand(this.query, columnsByName);
		// Expand stars in the query node.
		if (!FunctionUtil.isBlank(settings.getColumn()) && this.query
				.getQueryNode() != null) {
			setQuery(StarExpander.expandStars(this.query, this));
		}

		// Make the query node resolve its columns through this resolver.
		ColumnResolver resolver = new ColumnResolver(this.connection, reader, settings.getSchema(), settings.getTable(), settings.getColumn(), columnsByName);
		// Only set when a query node is present.
		if (this.query.getQueryNode() != null) {
			this.query.getQueryNode().setColumnResolver(resolver);
		}
	}
	@Override
	protected QueryResult executeStatement() throws Exception {

		AbstractSelectQuery queryNode = this.query.getQueryNode();
		this.connection.connect();
		// Always return a single "dummy" record.
		List list = new ArrayList();
		SettingsStore2 row = RecordFactory.create();
		row.addProperty("DUMMY", "X");
		list.add(row);

		return new QueryResultSet(list, queryNode, this.connection, this);
	}

	protected Hashtable<String, ColumnSet2> buildProviderMap(String catalog, String schema, String table, ArrayList<Constraint> constraints) throws Exception {
		Hashtable hashtable = new Hashtable();
		// Supported table.
		if (table.equalsIgnoreCase("DUAL")){
			hashtable.put(table.toLowerCase(),buildColumnSet(catalog, schema, table.toLowerCase()));
		}
		return hashtable;
	}

	private Column2 buildColumnSet(String catalog, String schema, String table) throws FunctionException {
		// The lock guards the one-time build; because columns is static, the catalog, schema and
		// table of the first call are the ones kept.
		synchronized (lock) {
			if (columns == null) {
				columns = new ArrayList<ColumnInfo2>();
				int index = 0;
				columns.add(SchemaMetadata.createColumnDescriptor(catalog, schema, table, "DUMMY", "255",
						index++, "string", false, true, null, "", "", "", false, null, false));

			}
		}

		return new Column2(columns.toArray(new ColumnInfo2[columns.size()]));
	}
}
