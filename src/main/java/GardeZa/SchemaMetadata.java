/*
 * Serves a fixed set of sys_* system tables (catalogs, schemas, tables, views, columns, keys,
 * indexes, procedures, connection properties, SQL info, query stats, sync status, identity and
 * options) as query results over an AbstractCsvConnection. getColumns describes each table's
 * columns from static caches that are built lazily under one shared lock. execute reads the
 * WHERE-clause arguments of a SELECT, fetches matching rows through the connection or from static
 * capability settings, and wraps them in a QueryResultSet whose column resolver is built from
 * getColumns. The filter text that execute reads is held in instance fields that the select and
 * list helpers later use, so those helpers depend on execute having set it first.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Acts as a context holder whose connection must be supplied through setContext before any execute
 * branch that queries the connection; the sys_sqlinfo and sys_options rows come from static
 * capability settings instead.
 */
public class SchemaMetadata extends DelegatingConnection implements ContextHolder {
	
	// Static caches shared by all instances
	static private Object lock = new Object();
	/**
	 * Row caches for sys_sqlinfo and sys_options, built once by buildSqlInfo and
	 * buildConnectionProps from the static capability settings, so later changes to those settings
	 * are not reflected in these rows.
	 */
	private static List<ConnectionSettings4> sqlInfoRows;
	private static List<ConnectionSettings4> connectionPropRows;
	/**
	 * Column-definition caches, one per system table, each filled on first request inside
	 * synchronized(lock) and then reused; every builder wraps a fresh array from toArray in a new
	 * ColumnMetaDataList, so callers do not share the array.
	 */
	private static List<Column> catalogColumns;
	private static List<Column> schemaColumns;
	private static List<Column> tablesViewsColumns;
	private static List<Column> tablesColumns;
	private static List<Column> viewsColumns;
	private static List<Column> tableColumnsCache;
	private static List<Column> viewColumnsCache;
	private static List<Column> proceduresColumns;
	private static List<Column> procedureParamColumns;
	private static List<Column> keyColumns;
	private static List<Column> connectionPropColumns;
	private static List<Column> sqlInfoColumns;
	private static List<Column> identityColumns;
	private static List<Column> indexColumns;
	private static List<Column> identityRowsCache;
	private static List<Column> indexRowsCache;
	private static List<Column> optionColumns;
	/**
	 * Extra label/source pairs appended to sys_tablecolumns and sys_viewcolumns, loaded once from
	 * the CustomizedSysTableColumns and CustomizedSysViewColumns settings and used both for the
	 * column definitions and to fill each row.
	 */
	private static List<ColumnMapping> customTableColumns;
	private static List<ColumnMapping> customViewColumns;
	
	/**
	 * Fetch modes for listColumns, ordered so that the test fetchType >= INDEXED_COLUMNS picks the
	 * key-column source for modes 2, 3 and 4 and the plain column list for mode 1.
	 */
	private final static int PLAIN_COLUMNS = 1;
	private final static int INDEXED_COLUMNS = 2;
	private final static int KEY_COLUMNS = 3;
	private final static int REFERENCE_COLUMNS = 4;
	
	private static String FOREIGN_KEY_FORMAT = "FK_{0}_{1}_REF_{2}_{3}";

	/**
	 * Per-query filter text set in execute and read by the select and list helpers. schemaFilter,
	 * tableFilter and columnFilter come from the LIKE-style lookup, while procedureFilter is set
	 * only in the procedure branches with the plain lookup.
	 */
	private String schemaFilter;
	private String tableFilter;
	private String columnFilter;
	private String procedureFilter;
	/**
	 * Set only when setContext receives an AbstractCsvConnection; catalog, schema, column, key,
	 * index, procedure and property lookups all go through it.
	 */
	private AbstractCsvConnection connection;

	/**
	 * Keeps a typed reference when the context is an AbstractCsvConnection and forwards every
	 * context to the superclass; a context of any other type leaves this.connection as it was, so
	 * getContext can still return null or an earlier connection.
	 */
	@Override
	public void setContext(RemoteFileService connection) {
		if (connection instanceof AbstractCsvConnection) {
			this.connection = (AbstractCsvConnection)connection;
		}
		super.setContext(connection);
	}

	/**
	 * Passes null to the superclass; the working context arrives later through setContext.
	 */
	public SchemaMetadata() {
		super(null);
	}
	
	@Override
	public SourceProvider evaluate(Query query) throws Exception {
		// Query filtering is done in execute(query, ec, fetch)
		return new ResultList();
	}

	/**
	 * Returns the typed connection field rather than what the superclass stored, so the result is
	 * null until an AbstractCsvConnection has been set.
	 */
	@Override
	public RemoteFileService getContext() {
		return connection;
	}
	
	/**
	* Returns the column metadata of the named system table.
	*/
	@Override
	public Column[] getColumns(String catalog, String schema, String name) throws Exception {
		// Dispatches on the table name ignoring case and passes the lowercased name to the
		// builders as the table recorded in the column metadata; because the builders cache on
		// first use, only the first call's catalog, schema and name end up in the cached columns.
		ColumnMetaDataList list;
		
		if (name.equalsIgnoreCase("sys_catalogs")) {
			list = catalogsTable();
		}
		else if (name.equalsIgnoreCase("sys_schemas")) {
			list = schemasTable(catalog);
		}
		else if (name.equalsIgnoreCase("sys_tables")) {
			list = tablesTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_views")) {
			list = viewsTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_tablesviews")) {
			list = tablesViewsTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_tablecolumns")) {
			list = tableColumnsTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_viewcolumns")) {
			list = viewColumnsTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_procedures")) {
			list = proceduresTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_procedureparameters")) {
			list = procedureParametersTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_keycolumns")) {
			list = keyColumnsTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_connection_props") || name.equalsIgnoreCase("sys_connection_properties")) {
			// Both spellings map to the same column definitions, matching the two names that
			// execute accepts for this table.
			list = connectionPropsTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_sqlinfo")) {
			list = sqlInfoTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_querystats")) {
			list = queryStatsTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_syncstatus")) {
			list = syncStatusTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_identity")) {
			list = identityTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_indexes")) {
			list = indexesTable(catalog, schema, name.toLowerCase());
		}
		else if (name.equalsIgnoreCase("sys_options")) {
			list = optionsTable(catalog, schema, name.toLowerCase());
		}
		else {
			// An unknown name yields an empty column array instead of an error.
			list = new ColumnMetaDataList(new Column[0]);
		}

		return list.toArray();
	}

	/**
	 * Reads CatalogName, SchemaName, TableName and ColumnName from the WHERE clause, picks the row
	 * builder by the FROM table's display name, attaches a column resolver built from getColumns,
	 * and returns a QueryResultSet over the rows; an unrecognized table name gives an empty row
	 * list, not an error.
	 */
	@Override
	public ResultCursor execute(Query query, ExecutionContext ec, int fetch) throws Exception {
		// Determine a list of filtered systems tables based on the query + other parameters
		ParsedStatement pq = query.getStatement();
		
		// Any statement without a SELECT part fails with status 400 before any argument is read.
		if (pq.getSelect() == null) {
			throw SqlErrors.createExceptionWithMessage(400, ErrorFactory2.formatMessage("Only SELECT queries can be executed on metadata tables."));
		}
		
		List<ConnectionSettings4> list = null;
		AbstractRowSource select = pq.getRowSource();
		
		String schema = null;
		String table = null;
		String column = null;
		// CatalogName uses the plain lookup, while the next three use the LIKE-style lookup and
		// keep the raw text in fields for the helpers' later filterBy calls.
		String catalog = getArgumentValue(select, "CatalogName", ec);
		schemaFilter = resolveArgument(select, "SchemaName", ec, true);
		tableFilter = resolveArgument(select, "TableName", ec, true);
		columnFilter = resolveArgument(select, "ColumnName", ec, true);
		
		StringBuilder output = new StringBuilder();
		// When parseQuoted reports true for a filter, the exact-name argument becomes null and the
		// helper applies the raw filter through filterBy instead; otherwise the text written into
		// output is used as the name. With no LIKE-style match, the plain lookup supplies the
		// name. One StringBuilder is reused for all three calls.
		schema = (schemaFilter == null ? getArgumentValue(select, "SchemaName", ec) : (StringUtil.parseQuoted(schemaFilter, output) ? null : output.toString()));
		table = (tableFilter == null ? getArgumentValue(select, "TableName", ec) : (StringUtil.parseQuoted(tableFilter, output) ? null : output.toString()));
		column = (columnFilter == null ? getArgumentValue(select, "ColumnName", ec) : (StringUtil.parseQuoted(columnFilter, output) ? null : output.toString()));
		
		// Rows are built only when there is no WHERE clause, or when the clause's value is
		// non-null and not equal to false; otherwise list stays null and the result is empty.
		TypedValue val = (select.getFilter() == null ? null : select.getFilter().getValue());

		if (select.getFilter() == null || (val != null && !val.equals(false))) {	
			if (StringUtil.equalsIgnoreCase("sys_catalogs", select.getDisplayName())) {
				list = selectCatalogs();
			}
			else if (StringUtil.equalsIgnoreCase("sys_schemas", select.getDisplayName())) {
				list = selectSchemas(catalog);
			}
			else if (StringUtil.equalsIgnoreCase("sys_tables", select.getDisplayName())) {
				list = selectTables(catalog, schema, table);
			}
			else if (StringUtil.equalsIgnoreCase("sys_views", select.getDisplayName())) {
				list = selectViews(catalog, schema, table);
			}
			else if (StringUtil.equalsIgnoreCase("sys_tablesviews", select.getDisplayName())) {
				list = listTablesAndViews(catalog, schema, table);
			}
			else if (StringUtil.equalsIgnoreCase("sys_tablecolumns", select.getDisplayName())) {
				// IsKey=true switches sys_tablecolumns to key-only mode; parseBoolean falls back
				// to false when the argument is absent.
				list = listColumns(catalog, schema, table, column, (StringUtil.parseBoolean(getArgumentValue(select, "IsKey", ec), false) ? KEY_COLUMNS : PLAIN_COLUMNS), customTableColumns);
			}
			else if (StringUtil.equalsIgnoreCase("sys_viewcolumns", select.getDisplayName())) {
				list = listColumns(catalog, schema, table, column, (StringUtil.parseBoolean(getArgumentValue(select, "IsKey", ec), false) ? KEY_COLUMNS : PLAIN_COLUMNS), customViewColumns);
			}
			else if (StringUtil.equalsIgnoreCase("sys_indexes", select.getDisplayName())) {
				list = selectIndexes(catalog, schema, table);
			}
			else if (StringUtil.equalsIgnoreCase("sys_procedures", select.getDisplayName())) {
				// The procedure branches re-read catalog and schema with the plain lookup,
				// replacing the values computed above, and store ProcedureName in procedureFilter
				// so the helper can also apply it through filterBy.
				catalog = getArgumentValue(select, "CatalogName", ec);
				schema = getArgumentValue(select, "SchemaName", ec);
				procedureFilter = getArgumentValue(select, "ProcedureName", ec);
					
				list = selectProcedures(catalog, schema, (StringUtil.parseQuoted(procedureFilter, output) ? null : output.toString()));
			}
			else if (StringUtil.equalsIgnoreCase("sys_procedureparameters", select.getDisplayName())) {
				catalog = getArgumentValue(select, "CatalogName", ec);
				schema = getArgumentValue(select, "SchemaName", ec);
				procedureFilter = getArgumentValue(select, "ProcedureName", ec);
				
				list = selectProcedureParameters(catalog, schema, (StringUtil.parseQuoted(procedureFilter, output) ? null : output.toString()));
			}
			else if (StringUtil.equalsIgnoreCase("sys_keycolumns", select.getDisplayName())) {
				// sys_keycolumns lists key and reference rows by default and reference rows only
				// when IsForeignKey=true; it appends no custom columns.
				list = listColumns(catalog, schema, table, column, (StringUtil.parseBoolean(getArgumentValue(select, "IsForeignKey", ec), false) ? REFERENCE_COLUMNS : INDEXED_COLUMNS), null);
			}
			else if (StringUtil.equalsIgnoreCase("sys_connection_props", select.getDisplayName()) || StringUtil.equalsIgnoreCase("sys_connection_properties", select.getDisplayName())) {
				// take the rows from the connection property metadata
				ParameterInfoList info = ConnectionPropertyCatalog.getPropertyMetadata();

				// Names of the properties set on this connection, used both to overwrite metadata
				// values and to find the _persist_ session entries.
				List<String> props = connection.listNames();

				// let's set the current value of these properties in case it's different then the default value
				for (int i = 0; i < info.size(); i++) {
					String propertyName = StringUtil.nonNull(info.get(i).getValue("PropertyName"));
					
					// credential properties keep their metadata values
					if (propertyName.equalsIgnoreCase("RTK") || propertyName.equalsIgnoreCase("OAuthClientId") || propertyName.equalsIgnoreCase("OAuthClientSecret")) {
						continue;
					}
					
					// The metadata Value is replaced only for properties present on the
					// connection; the others keep the value already in the metadata.
					if (props.contains(propertyName)) {
						info.get(i).putValue("Value", connection.getProperty(propertyName));
					}
				}

				// get current property values for all persisted properties (that is a property that starts with "_PERSIST_")
				for (int i = 0; i < props.size(); i++) {
					// Names are lowercased before the _persist_ and credential checks, so the
					// emitted name columns are lowercase and getProperty is called with the
					// lowercased name.
					String propName = props.get(i).toLowerCase();
					String value = "This is a session property, used to save information about this connection.";
					if (propName.startsWith ("_persist_") && (!propName.contains("rtk") && !propName.contains("oauthclientid") && !propName.contains("oauthclientsecret"))) {	 // no RTK, OAuthClientId or Secrets from a persists
						ArrayList<String> row = new ArrayList<String>();
						row.add(propName);
						row.add(value);
						row.add("string");
						row.add("");
						row.add("");
						row.add("Session");
						row.add("false");
						row.add(connection.getProperty(propName)); // value
						row.add("True"); // is session property
						row.add(propName); // PropertyName
						// The ten values follow ParameterInfoList.COLUMN_NAMES by position, so a
						// change to that column order must be matched here; the eighth is the
						// current value and the ninth marks the row as a session property.
						info.populateRows(row.toArray(new String[row.size()]), ParameterInfoList.COLUMN_NAMES);
					}
				}
				// Sorting runs after the session rows are appended, so they are ordered together
				// with the metadata rows.
				info.sort();
				list = info.getItems();
			}
			else if (StringUtil.equalsIgnoreCase("sys_sqlinfo", select.getDisplayName())) {
				// sys_sqlinfo and sys_options filter a cached static row list directly against the
				// WHERE expression instead of using the argument lookups.
				list = getFilteredSqlInfo(select.getFilter());
			}
			else if (StringUtil.equalsIgnoreCase("sys_querystats", select.getDisplayName())) {
				// Id and ConnectionId are read with the plain lookup and passed to
				// ConnectionRegistry.find as given, including null when absent.
				String id = getArgumentValue(select, "Id", ec);
				String connId = getArgumentValue(select, "ConnectionId", ec);
				list = listQueryStats(connId, id);
			}
			else if (StringUtil.equalsIgnoreCase("sys_syncstatus", select.getDisplayName())) {
				String q = getArgumentValue(select, "Query", ec);
				list = listSyncStatus(q);
			}
			else if (StringUtil.equalsIgnoreCase("sys_identity", select.getDisplayName())) {
				list = listIdentity();
				
			}
			else if (StringUtil.equalsIgnoreCase("sys_options", select.getDisplayName())) {
				list = getFilteredConnectionProps(select.getFilter());
			}
		}
		
		// Resolve column references against the column metadata of the queried system table
		Hashtable<String, ColumnMetaDataList> table_cache = new Hashtable();
		TableRef tr = select.getTableRef();
		
		// Column resolution is set up only when the FROM clause names a table; the cache is keyed
		// by the lowercased display name so the system table can be found under that name.
		if (tr != null && !StringUtil.isBlank(tr.getName())) {
			Column[] cols = getColumns(tr.getCatalog(), tr.getSchema(), tr.getName());

			if (!StringUtil.isBlank(select.getDisplayName())) {
				table_cache.put(select.getDisplayName().toLowerCase(), new ColumnMetaDataList(cols));
			}
			
			TableResolver2 resolver = new TableResolver2(connection);
			// The same cache goes to loadFromParse together with the parsed statement and then to
			// MetadataColumnResolver, which also gets the table reference's catalog, schema and
			// name.
			resolver.loadFromParse(pq, table_cache);

			select.setResolver(new MetadataColumnResolver(connection, resolver, tr.getCatalog(), tr.getSchema(), tr.getName(), table_cache));
		}

		// A null list, from a filter that is false or an unmatched table name, becomes an empty
		// list; findOwner supplies the enclosing statement or null.
		QueryResultSet reader = new QueryResultSet(list == null ? new ArrayList<ConnectionSettings4>() : list, select, connection, findOwner());
		// -1 is passed as the trial row limit, so it does not cap metadata rows.
		reader.setTrialRowLimit(-1);
		return reader;
	}
	
	/**
	* Returns a list of CatalogNames
	*/
	private List<ConnectionSettings4> selectCatalogs() throws ApiException2 {
		// Any failure from getCatalogs is rethrown as ApiException2 carrying the original message;
		// a null array yields an empty list, and each catalog becomes a one-column row.
		String[] catalogs = null;

		try {
			catalogs = connection.getCatalogs();
		}
		catch (Exception e) {
			ApiException2 ole = new ApiException2("GetSchemas", StringUtil.messageOf(e));
			throw ole;
		}
		
		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		
		if (catalogs != null) {
			for (String c : catalogs) { 
				ConnectionSettings4 row = MetadataRowFactory.newContext();
				row.put("CatalogName", c);
				list.add(row);
			}
		}
		
		return list;
	}
	
	/**
	* Gets a list of schemas.
	*/
	private List<ConnectionSettings4> selectSchemas(String catalog) throws ApiException2 {
		ParameterSet[] schemas = null;

		try {
			// Each ParameterSet carries the catalog in its name and the schema in its value; a
			// null result yields no rows.
			schemas = connection.getSchemas(catalog);
		}
		catch (Exception e) {
			ApiException2 ole = new ApiException2("GetCatalogs", StringUtil.messageOf(e));
			throw ole;
		}
		
		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		
		if (schemas != null) {
			for (ParameterSet s : schemas) { 
				ConnectionSettings4 row = MetadataRowFactory.newContext();
				row.put("CatalogName", s.getName());
				row.put("SchemaName", s.getValue());
				list.add(row);
			}
		}
		
		return list;
	}

	private List<ConnectionSettings4> selectTables(String catalog, String schema, String table) throws ApiException2 {
		// The connection receives exact names, or null where a filter was quoted or absent; the
		// filterBy calls below then narrow the list with the raw filter text whenever parseQuoted
		// accepts it.
		TableInfoList tables = connection.getTableList(catalog, schema, table);
		
		if (StringUtil.parseQuoted(schemaFilter, (StringBuilder)null) && schemaFilter != null) {
			tables.filterBy(5, schemaFilter, "SchemaName");
		}
		
		if (StringUtil.parseQuoted(tableFilter, (StringBuilder)null) && tableFilter != null) {
			tables.filterBy(5, tableFilter, "TableName");
		}

		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		
		// Each entry becomes one row with the five columns declared by tablesTable, and the
		// remarks fill Description.
		for (int i = 0; i < tables.size(); i++) {
			ConnectionSettings4 row = MetadataRowFactory.newContext();
			RowSet entry = tables.getColumn(i);
			row.put("CatalogName", entry.getCatalogName());
			row.put("SchemaName", entry.getSchemaName());
			row.put("TableName", entry.getTableName());
			row.put("TableType", entry.getTableType());
			row.put("Description", entry.getRemarks());
			list.add(row);
		}

		return list;
	}

	private List<ConnectionSettings4> listIdentity() throws ApiException2 {
		// Builds one row per result of the connection's current transaction, or none when there is
		// no transaction; the Id column is read from the parent table's key column when one is
		// found, otherwise from a field named Id.
		Transaction result = connection.getTransaction();
		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		
		if (result != null) {
			String key = getKeyName(result.getResult());
			
			if (result != null) {
				List<ConnectionSettings4> set = result.getResults();
				
				if (set != null) {
					for (ConnectionSettings4 r : set) {
						ConnectionSettings4 row = MetadataRowFactory.newContext();
						// Example: if the parent's first key column is OrderNo, Id comes from
						// r.get("OrderNo"); when getKeyName returns an empty string, r.get("Id")
						// is used.
						row.put("Id", r.get(StringUtil.isBlank(key) ? "Id" : key));
						row.put("Batch", r.get("Batch"));
						row.put("Operation", r.get("Operation"));
						row.put("Message", r.get("Message"));
						list.add(row);
					}
				}
			}
		}
		
		return list;
	}
	
	private List<ConnectionSettings4> selectIndexes(String catalog, String schema, String table) throws ApiException2 {
		// Index entries are narrowed by the same schema and table filter rules as selectTables,
		// and each index entry becomes one row.
		IndexInfoList ind = connection.getIndexList(catalog, schema, table);
		
		if (StringUtil.parseQuoted(schemaFilter, (StringBuilder)null) && schemaFilter != null) {
			ind.filterBy(5, schemaFilter, "SchemaName");
		}
		
		if (StringUtil.parseQuoted(tableFilter, (StringBuilder)null) && tableFilter != null) {
			ind.filterBy(5, tableFilter, "TableName");
		}
		
		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		
		for (int i = 0; i < ind.size(); i++) {
			ForeignKeyInfo info = ind.getIndexInfo(i);
			ConnectionSettings4 row = MetadataRowFactory.newContext();
			row.put("CatalogName", info.getCatalogName());
			row.put("SchemaName", info.getSchemaName());
			row.put("TableName", info.getTableName());
			row.put("IndexName", info.getIndexName());
			row.put("ColumnName", info.getColumnName());
			// Booleans and numbers are stored as strings by concatenation, matching the
			// string-valued rows used elsewhere; for example isUnique() true becomes "true".
			row.put("IsUnique", info.isUnique() + "");
			row.put("IsPrimary", info.isPrimary() + "");
			row.put("Type", info.getType() + "");
			row.put("SortOrder", info.getSortOrder());
			row.put("OrdinalPosition", info.getOrdinalPosition() + "");
			list.add(row);
		}

		return list;
	}
	
	private String getKeyName(TableRef parent) {
		// Returns the name of the first column marked as key among queryIndexes for the parent, or
		// an empty string when the parent is null, when no column is a key, or when the lookup
		// throws, because the exception is swallowed.
		String key = "";
		
		try {
			if (parent != null) {
				Column[] cols = connection.queryIndexes(parent.getCatalog(), parent.getSchema(), parent.getName());
		
				for (Column col : cols) {
					if (col.isKey()) {
						key = col.getColumnName();
						break;
					}
				}
			}
		}
		catch (Exception e) { }
		
		return key;
	}
	
	private List<ConnectionSettings4> selectViews(String catalog, String schema, String views) throws ApiException2 {
		// Follows the same flow as selectTables and adds IsUpdateable with the type forced to
		// VIEW, so a view is reported as not updateable unless its IsUpdateable property says
		// otherwise.
		TableInfoList view = connection.getViewList(catalog, schema, views);
		
		if (StringUtil.parseQuoted(schemaFilter, (StringBuilder)null) && schemaFilter != null) {
			view.filterBy(5, schemaFilter, "SchemaName");
		}
		
		if (StringUtil.parseQuoted(tableFilter, (StringBuilder)null) && tableFilter != null) {
			view.filterBy(5, tableFilter, "TableName");
		}
		
		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		
		for (int i = 0; i < view.size(); i++) {
			ConnectionSettings4 row = MetadataRowFactory.newContext();
			RowSet entry = view.getColumn(i);
			row.put("CatalogName", entry.getCatalogName());
			row.put("SchemaName", entry.getSchemaName());
			row.put("TableName", entry.getTableName());
			row.put("TableType", entry.getTableType());
			row.put("Description", entry.getRemarks());
			row.put("IsUpdateable", isUpdateable(entry, "VIEW"));
			list.add(row);
		}

		return list;
	}
	
	private List<ConnectionSettings4> listTablesAndViews(String catalog, String schema, String tables) throws ApiException2 {
		// Tables and views come from one connection call. They are narrowed by the schema and
		// table filters, sorted when SortTables is true (its default), and then emitted once per
		// distinct entry.
		TableInfoList tablesAndViews = connection.getTablesAndViews(catalog, schema, tables);
		
		if (StringUtil.parseQuoted(schemaFilter, (StringBuilder)null) && schemaFilter != null) {
			tablesAndViews.filterBy(5, schemaFilter, "SchemaName");
		}
		
		if (StringUtil.parseQuoted(tableFilter, (StringBuilder)null) && tableFilter != null) {
			tablesAndViews.filterBy(5, tableFilter, "TableName");
		}
		
		if (CsvProviderRegistry.capabilities.getBooleanOr(ConnectionProperty.SortTables, true)) {
			tablesAndViews.sort();
		}
		
		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		List<RowSet> entry2 = new ArrayList<RowSet>();
		
		for (int i = 0; i < tablesAndViews.size(); i++) {
			ConnectionSettings4 row = MetadataRowFactory.newContext();
			RowSet entry = tablesAndViews.getColumn(i);
			
			// entry2 holds the entries already emitted, so an entry equal to an earlier one is
			// skipped; the check uses RowSet.equals in a linear scan, so its cost grows with the
			// square of the list size.
			if (!entry2.contains(entry)) {
				row.put("CatalogName", entry.getCatalogName());
				row.put("SchemaName", entry.getSchemaName());
				row.put("TableName", entry.getTableName());
				row.put("TableType", entry.getTableType());
				row.put("Description", entry.getRemarks());
				// Passing a null type makes isUpdateable fall back to the entry's own table type.
				row.put("IsUpdateable", isUpdateable(entry, null));
	
				list.add(row);
				entry2.add(entry);
			}
		}

		return list;
	}

	private List<ConnectionSettings4> listColumns(String catalog, String schema, String table, String column, int fetchType, List<ColumnMapping> customColumns) throws ApiException2 {
		// Produces column rows for four fetch modes: plain lists every column; KEY_COLUMNS lists
		// the indexes the list marks as keys; INDEXED_COLUMNS lists key columns plus one row per
		// reference item; REFERENCE_COLUMNS lists reference rows only for the indexes marked as
		// excluded. The filters, pseudo-column rules and exact column name are applied to each
		// entry before any row is emitted.
		ColumnMetaDataList columnList = null;
		
		// Modes 2 to 4 read from getKeyColumns; the NegatedSelector casts below rely on that list
		// supporting the key and excluded index checks.
		if (fetchType >= INDEXED_COLUMNS) {
			columnList = connection.getKeyColumns(catalog, schema, table);
		}
		else {
			columnList = connection.getColumnList(catalog, schema, table);
		}

		if (StringUtil.parseQuoted(schemaFilter, (StringBuilder)null) && schemaFilter != null) {
			columnList.filterBy(5, schemaFilter, "SchemaName");
		}
		
		if (StringUtil.parseQuoted(tableFilter, (StringBuilder)null) && tableFilter != null) {
			columnList.filterBy(5, tableFilter, "TableName");
		}
		
		if (StringUtil.parseQuoted(columnFilter, (StringBuilder)null) && columnFilter != null) {
			columnList.filterBy(5, columnFilter, "ColumnName");
		}
		
		// The PseudoColumns property decides which pseudo columns of this table stay visible; a
		// pseudo column it does not include is dropped before the other checks run.
		List<NameAliasType> pcols = NameNormalizer.filterPseudoColumns(connection.getProperty("PseudoColumns"), table);
		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		
		for (int currColumn = 0; currColumn < columnList.size(); currColumn++) {
			ConnectionSettings4 row = MetadataRowFactory.newContext();
			Column entry = columnList.getColumn(currColumn);

			// skip pseudo columns that are not listed in PseudoColumns
			if (StringUtil.parseBoolean(entry.getProperty("IsPseudoColumn"), false) && !NameNormalizer.isColumnIncluded(pcols, entry.getColumnName())) {
				continue;	
			}

			// In key mode a column is kept only when the list reports its index as a key index;
			// reference mode keeps only the indexes the list reports as excluded.
			if (fetchType == KEY_COLUMNS && !((NegatedSelector)columnList).isKeyIndex(currColumn)) {
				continue;
			}
			
			if (fetchType == REFERENCE_COLUMNS && !((NegatedSelector)columnList).isExcludedIndex(currColumn)) {
				continue;
			}

			// When column is present it must equal the entry's name ignoring case; for example
			// ColumnName='id' keeps a column named Id.
			if (column != null && !StringUtil.equalsIgnoreCase(column, columnList.getColumnName(currColumn))) {
				continue;
			}
			
			row.put("CatalogName", entry.getCatalogName());
			row.put("SchemaName", entry.getSchemaName());
			row.put("TableName", entry.getTableName());
			row.put("ColumnName", entry.getColumnName());
			row.put("DataType", entry.getDataType() + "");
			row.put("DataTypeName", entry.getDataTypeName());
			
			// Length, NumericScale and NumericPrecision are left out of the row when the entry
			// reports a negative value.
			if (entry.getLength() > -1) {
				row.put("Length", entry.getLength() + "");
			}
			
			if (entry.getScale() > -1) {
				row.put("NumericScale", entry.getScale() + "");
			}
			
			row.put("IsNullable", entry.isNullable() + "");
			row.put("Description", entry.getDescription());
			row.put("Ordinal", entry.getOrdinal() + "");
			row.put("IsAutoIncrement", entry.isAutoIncrement() + "");
			row.put("IsGeneratedColumn", entry.isGeneratedColumn() + "");
			row.put("IsReadOnly", entry.isReadOnly() + "");
			row.put("IsKey", entry.isKey() + "");
			
			if (entry.getPrecision() > -1) {
				row.put("NumericPrecision", entry.getPrecision() + "");
			}
			
			// Each custom mapping copies the entry property named by source into the row under
			// label, matching the extra columns that addColumnDefinitions declares.
			if (customColumns != null) {
				for (ColumnMapping cm : customColumns) {
					row.put(cm.label, entry.getProperty(cm.source));
				}
			}
			
			row.put("IsHidden", entry.isHidden() + "");
			
			if (fetchType == KEY_COLUMNS) {
				row.put("IsKey", "true"); // rows fetched as key columns are always keys
				row.put("IsForeignKey", "false");
			}

			// In the two key-listing modes a row is emitted only for key columns or for columns
			// with references; plain and key modes take the else branch and emit every row that
			// passed the checks.
			if (fetchType == REFERENCE_COLUMNS || fetchType == INDEXED_COLUMNS) {
				// In INDEXED_COLUMNS a key column first gets its own row; if it also has a
				// reference value, its reference rows are added after it.
				if (fetchType == INDEXED_COLUMNS && entry.isKey()) {
					row.put("IsForeignKey", "false");
					list.add(row);
				}
			
				String ref = entry.getReferenceValue();
				
				if (!StringUtil.isBlank(ref)) {
					// The reference is parsed inside parentheses; a result that is not an
					// ArrayExpression is wrapped into a one-item array, so each item yields one
					// reference row, and a parse failure becomes a ParseReference error.
					ref = "(" + ref + ")";
					
					AbstractItem expr = null;
					ArrayExpression expr2 = null;
					
					try {
						expr = SourceUtil.parseExpression(new StatefulParser(ref), new SelectQuery(null));
					}
					catch (Exception e) {
						throw new ApiException2("ParseReference", ErrorFactory2.formatMessage("Reference value is invalid."));
					}
					
					if (expr instanceof ArrayExpression) {
						expr2 = (ArrayExpression)expr;
					}
					else {
						expr2 = new ArrayExpression(new AbstractItem[] { expr });
					}
					
					for (AbstractItem item : expr2.getItems()) {
						// Each reference item gets its own copy of the base row, so IsKey and the
						// reference columns set below do not leak into the key row added earlier.
						ConnectionSettings4 row2 = MetadataRowFactory.copyContext(row);
						 
						String foreignKeyName = "";
						String primaryKeyName = "";
						String primaryCatalog = "";
						String primarySchema = "";
						String primaryTable = "";
						String primaryColumn = "";
						
						// A comparison supplies an explicit foreign key name from its left side
						// and the referenced column from its right, while a bare function item
						// supplies only the referenced column; other item kinds leave every name
						// empty. A referenced item without a parent table ref is rejected as
						// invalid.
						if (item instanceof ComparisonExpression) {
							AbstractItem left = ((ComparisonExpression)item).getLeft();
							
							if (left instanceof TypedFunctionItem) {
								foreignKeyName = ((TypedFunctionItem)left).getPrimaryName();
							}
							
							AbstractItem right = ((ComparisonExpression)item).getRight();
							
							if (right instanceof TypedFunctionItem) {
								TypedFunctionItem fn = (TypedFunctionItem)right;
								TableRef tref = fn.getParent(); 
								
								if (tref == null) {
									throw new ApiException2("ParseReference", ErrorFactory2.formatMessage("Reference value is invalid."));
								}
								else {
									primaryCatalog = tref.getCatalog();
									primarySchema = tref.getSchema();
									primaryTable = fn.getParentId();
									primaryColumn = fn.getPrimaryName();
								}
							}
						}
						else if (item instanceof TypedFunctionItem) {
							TableRef tref = ((TypedFunctionItem)item).getParent();
							
							if (tref == null) {
								throw new ApiException2("ParseReference", ErrorFactory2.formatMessage("Reference value is invalid."));
							}
							else {
								primaryCatalog = tref.getCatalog();
								primarySchema = tref.getSchema();
								primaryTable = ((TypedFunctionItem)item).getParentId();
								primaryColumn = ((TypedFunctionItem)item).getPrimaryName();
							}
						}
						
						// A foreign key name is generated only when the reference gave none; the
						// primary key name is always generated.
						if (StringUtil.isBlank(foreignKeyName)) {
							foreignKeyName = buildForeignKeyName(entry, primaryCatalog, primarySchema, primaryTable, primaryColumn);
						}
						primaryKeyName = buildPrimaryKeyName(primaryCatalog, primarySchema, primaryTable, primaryColumn);
						
						row2.put("IsKey", "false");
						row2.put("IsForeignKey", "true");
						row2.put("PrimaryKeyName", primaryKeyName);
						row2.put("ForeignKeyName", foreignKeyName);
						// A null referenced catalog or schema falls back to the connection's host
						// or user; an empty string is kept as it is, since only null triggers the
						// fallback.
						row2.put("ReferencedCatalogName", primaryCatalog != null ? primaryCatalog : connection.getHost());
						row2.put("ReferencedSchemaName", primarySchema != null ? primarySchema : connection.getUser());
						row2.put("ReferencedTableName", primaryTable);
						row2.put("ReferencedColumnName", primaryColumn);
		
						list.add(row2);
					}
				}
			}
			else {
				list.add(row);
			}
		}

		return list;
	}

	private List<ConnectionSettings4> selectProcedures(String catalog, String schema, String procedure) throws ApiException2 {
		// Procedures are fetched by exact name, or with null when ProcedureName was quoted or
		// absent, then narrowed by the raw schema and procedure filters.
		ProcedureList procList = connection.getProcedureList(catalog, schema, procedure);
		
		if (StringUtil.parseQuoted(schemaFilter, (StringBuilder)null) && schemaFilter != null) {
			procList.filterBy(5, schemaFilter, "SchemaName");
		}
		
		if (StringUtil.parseQuoted(procedureFilter, (StringBuilder)null) && procedureFilter != null) {
			procList.filterBy(5, procedureFilter, "ProcedureName");
		}
		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		
		for (int i = 0; i < procList.size(); i++) {
			ConnectionSettings4 row = MetadataRowFactory.newContext();
			IndexInfo pinfo = procList.getProcedureInfo(i);
			row.put("CatalogName", pinfo.getCatalogName());
			row.put("SchemaName", pinfo.getSchemaName());
			row.put("ProcedureName", pinfo.getProcedureName());
			row.put("Description", pinfo.getDescription());
			row.put("ProcedureType", pinfo.getProcedureType());
			list.add(row);
		}

		return list;
	}

	private List<ConnectionSettings4> selectProcedureParameters(String catalog, String schema, String procedure) throws ApiException2 {
		// Works like selectProcedures, with columnFilter also narrowing by parameter name; each
		// parameter becomes one row with its numbers stored as strings.
		ProcedureColumnList pcolList = connection.getProcedureParameterList(catalog, schema, procedure);
		
		if (StringUtil.parseQuoted(schemaFilter, (StringBuilder)null) && schemaFilter != null) {
			pcolList.filterBy(5, schemaFilter, "SchemaName");
		}
		
		if (StringUtil.parseQuoted(procedureFilter, (StringBuilder)null) && procedureFilter != null) {
			pcolList.filterBy(5, procedureFilter, "ProcedureName");
		}
		
		if (StringUtil.parseQuoted(columnFilter, (StringBuilder)null) && columnFilter != null) {
			pcolList.filterBy(5, columnFilter, "ColumnName");
		}

		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		
		for (int i = 0; i < pcolList.size(); i++) {
			ConnectionSettings4 row = MetadataRowFactory.newContext();
			ProcedureColumnInfo pinfo = pcolList.getColumn(i);
			
			row.put("CatalogName", pinfo.getCatalogName());
			row.put("SchemaName", pinfo.getSchemaName());
			row.put("ProcedureName", pinfo.getProcedureName());
			row.put("ColumnName", pinfo.getColumnName());
			row.put("Direction", pinfo.getDirection() + "");
			row.put("DataType", pinfo.getDataType() + "");
			row.put("DataTypeName", pinfo.getDataTypeName());
			row.put("NumericPrecision", pinfo.getPrecision() + "");
			row.put("Length", pinfo.getLength() + "");
			// The key spelled NumbericScale matches the column declared in
			// procedureParametersTable, so a change to one spelling must be made in both places.
			row.put("NumbericScale", pinfo.getScale() + "");
			row.put("IsNullable", pinfo.isNullable() + "");
			row.put("Description", pinfo.getDescription());
			row.put("Ordinal", pinfo.getOrdinal() + "");
			list.add(row);
		}

		return list;
	}

	private List<ConnectionSettings4> listQueryStats(String connectionId, String id) throws ApiException2 {
		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		// Each entry that ConnectionRegistry.find returns is turned into a row by toRecord.
		ConnectionEntry[] stats = ConnectionRegistry.find(connectionId, id);

		for (ConnectionEntry stat : stats) {
			list.add(toRecord(stat));
		}
		
		return list;
	}

	private List<ConnectionSettings4> listSyncStatus(String q) throws Exception {
		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		// Opens a sync status store over this connection's provider settings, loads the entries
		// for the given Query argument, and reads them forward with next().
		SyncStatusStore status = SyncStatusStore.create(connection, connection.getProviderSettings());
		status.load(q);

		while (status.next()) {
			ConnectionSettings4 row = MetadataRowFactory.newContext();
			row.put("Query", status.getQuery());
			row.put("Source", status.getSource());
			row.put("Destination", status.getDestination());
			row.put("Other", status.getOther());
			
			// Timestamps use the pattern yyyy-MM-dd'T'HH:mm:ssZ; null times, Info and Status are
			// left out of the row.
			if (status.getLastModTime() != null) {
				row.put("LastModTime", status.getLastModTime().format("yyyy-MM-dd'T'HH:mm:ssZ"));
			}
			
			if (status.getLastRunTime() != null) {
				row.put("LastRunTime", status.getLastRunTime().format("yyyy-MM-dd'T'HH:mm:ssZ"));
			}
			
			row.put("AffectedRows", status.getAffectedRows() + "");
			
			if (status.getInfo() != null) {
				row.put("Info", status.getInfo());
			}
			
			if (status.getStatus() != null) {
				row.put("Status", status.getStatus());
			}
			
			list.add(row);
		}

		return list;
	}

	/**
	 * Converts one registry entry into a sys_querystats row; StartTime uses the space-separated
	 * pattern yyyy-MM-dd HH:mm:ss, unlike the sync status rows, and a null start time stays null.
	 */
	private static ConnectionSettings4 toRecord(ConnectionEntry stat) throws ApiException2 {
		ConnectionSettings4 row = MetadataRowFactory.newContext();
		row.put("Id", stat.id);
		row.put("ConnectionId", stat.connectionId);
		row.put("Sql", stat.sql);
		row.put("IsRunning", stat.running ? "true" : "false");
		row.put("StartTime", stat.startTime == null ? null : stat.startTime.format("yyyy-MM-dd HH:mm:ss"));
		row.put("AffectedRows", stat.affectedRows + "");
		return row;
	}

	/**
	* Returns the schema columns for the Sys_Catalogs table.
	*/
	private ColumnMetaDataList catalogsTable() throws ApiException2 {
		// The list is created and filled inside the same synchronized block, so no other caller
		// sees it half filled, and it is not rebuilt after the first call.
		synchronized (lock) {
			if (catalogColumns == null) {
				catalogColumns = new ArrayList<Column>();
				int ordinal = 0;
		
				// populate the catalog columns
				catalogColumns.add(NameNormalizer.createColumnMetadata(null, null, null, "CatalogName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(catalogColumns.toArray(new Column[catalogColumns.size()]));
	}

	/**
	* Returns the schema columns for the Sys_Schemas table.
	*/
	private ColumnMetaDataList schemasTable(String catalog) throws ApiException2 {
		// The catalog from the first call is stored in the cached columns; later calls reuse them
		// whatever catalog they pass.
		synchronized (lock) {
			if (schemaColumns == null) {
				schemaColumns = new ArrayList<Column>();
				int ordinal = 0;
		
				// populate the schema columns
				schemaColumns.add(NameNormalizer.createColumnMetadata(catalog, null, null, "CatalogName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				schemaColumns.add(NameNormalizer.createColumnMetadata(catalog, null, null, "SchemaName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(schemaColumns.toArray(new Column[schemaColumns.size()]));
	}

	/**
	* Returns the schema columns for the Sys_TablesViews table.
	*/
	private ColumnMetaDataList tablesViewsTable(String catalog, String schema, String table) throws ApiException2 {
		synchronized (lock) {
			if (tablesViewsColumns == null) {
				tablesViewsColumns = new ArrayList<Column>();
				int ordinal = 0;
		
				// populate the column meta data 
				tablesViewsColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "CatalogName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				tablesViewsColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "SchemaName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				tablesViewsColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "TableName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				tablesViewsColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "TableType", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				tablesViewsColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Description", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				tablesViewsColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsUpdateable", "3", ordinal++, "boolean", false, true, null, "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(tablesViewsColumns.toArray(new Column[tablesViewsColumns.size()]));
	}

	/**
	* Returns the schema columns for the Sys_Tables table.
	*/
	private ColumnMetaDataList tablesTable(String catalog, String schema, String table) throws ApiException2 {
		synchronized (lock) {
			if (tablesColumns == null) {
				tablesColumns = new ArrayList<Column>();
				int ordinal = 0;

				// populate the column info
				tablesColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "CatalogName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				tablesColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "SchemaName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				tablesColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "TableName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				tablesColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "TableType", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				tablesColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Description", "512", ordinal++, "string", false, true, "true", "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(tablesColumns.toArray(new Column[tablesColumns.size()]));
	}

	/**
	* Returns the schema columns for the Sys_Views table.
	*/
	private ColumnMetaDataList viewsTable(String catalog, String schema, String table) throws ApiException2 {
		synchronized (lock) {
			if (viewsColumns == null) {
				viewsColumns = new ArrayList<Column>();
				int ordinal = 0;
				
				// populate the column info
				viewsColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "CatalogName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				viewsColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "SchemaName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				viewsColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "TableName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				viewsColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "TableType", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				viewsColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Description", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				viewsColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsUpdateable", "3", ordinal++, "boolean", false, true, null, "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(viewsColumns.toArray(new Column[viewsColumns.size()]));
	}

	/**
	* Returns the schema columns for the Sys_TableColumns table.
	*/
	private ColumnMetaDataList tableColumnsTable(String catalog, String schema, String table) throws ApiException2 {
		synchronized (lock) {
			if (tableColumnsCache == null) {
				tableColumnsCache = new ArrayList<Column>();

				// Custom mappings are loaded once under the same lock; a load failure is rethrown
				// as ApiException2 with the original message.
				if (customTableColumns == null) {
					try {
						customTableColumns = loadCustomColumns(ConnectionProperty.CustomizedSysTableColumns);
					}
					catch (Exception e) {
						throw new ApiException2(null, StringUtil.messageOf(e));
					}
				}

				addColumnDefinitions(tableColumnsCache, catalog, schema, table, customTableColumns);
			}
		}
		
		return new ColumnMetaDataList(tableColumnsCache.toArray(new Column[tableColumnsCache.size()]));
	}

	/**
	* Returns the schema columns for the Sys_ViewColumns table.
	*/
	private ColumnMetaDataList viewColumnsTable(String catalog, String schema, String table) throws ApiException2  {
		synchronized (lock) {
			if (viewColumnsCache == null) {
				viewColumnsCache = new ArrayList<Column>();

				if (customViewColumns == null) {
					try {
						customViewColumns = loadCustomColumns(ConnectionProperty.CustomizedSysViewColumns);
					}
					catch (Exception e) {
						throw new ApiException2(null, StringUtil.messageOf(e));
					}
				}

				addColumnDefinitions(viewColumnsCache, catalog, schema, table, customViewColumns);
			}
		}
		
		return new ColumnMetaDataList(viewColumnsCache.toArray(new Column[viewColumnsCache.size()]));
	}
	
	/**
	 * Appends seventeen standard column definitions with ordinals 0 to 16, ending with IsHidden,
	 * then one 255-length string column per custom mapping from ordinal 17 on.
	 */
	private static void addColumnDefinitions(List<Column> cacheList, String catalog, String schema, String table, List<ColumnMapping> customColumns) throws ApiException2 {
		int ordinal = 0;
		
		// populate the column info
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "CatalogName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "SchemaName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "TableName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ColumnName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "DataType", "12", ordinal++, "int", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "DataTypeName", "32", ordinal++, "string", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Length", "12", ordinal++, "int", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "NumericScale", "5", ordinal++, "int", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsNullable", "3", ordinal++, "boolean", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Description", "1024", ordinal++, "string", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Ordinal", "12", ordinal++, "int", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsAutoIncrement", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsGeneratedColumn", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsReadOnly", "3", ordinal++, "boolean", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsKey", "3", ordinal++, "boolean", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "NumericPrecision", "12", ordinal++, "int", false, true, null, "", "", "", false, null, false));
		cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsHidden", "3", ordinal++, "boolean", false, true, null, "", "", "", false, null, false));
		
		if (customColumns != null) {
			for (ColumnMapping cm : customColumns) {
				cacheList.add(NameNormalizer.createColumnMetadata(catalog, schema, table, cm.label, "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
			}
		}
	}
	
	
	private ColumnMetaDataList identityTable(String catalog, String schema, String table) throws ApiException2 {
		synchronized (lock) {
			// Cached in identityRowsCache; the four columns match the fields that listIdentity
			// copies from each transaction result.
			if (identityRowsCache == null) {
				identityRowsCache = new ArrayList<Column>();
				int ordinal = 0;
		
				// populate the column info
				identityRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Id", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				identityRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Batch", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				identityRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Operation", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				identityRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Message", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
			}
		}

		return new ColumnMetaDataList(identityRowsCache.toArray(new Column[identityRowsCache.size()]));
	}

	private ColumnMetaDataList indexesTable(String catalog, String schema, String table) throws ApiException2  {
		synchronized (lock) {
			if (indexRowsCache == null) {
				indexRowsCache = new ArrayList<Column>();
				int ordinal = 0;
		
				// populate the column meta data
				indexRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "CatalogName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				indexRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "SchemaName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				indexRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "TableName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				indexRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IndexName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				indexRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ColumnName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				indexRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsUnique", "3", ordinal++, "boolean", false, true, null, "", "", "", false, null, false));
				indexRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsPrimary", "3", ordinal++, "boolean", false, true, null, "", "", "", false, null, false));
				indexRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Type", "12", ordinal++, "short", false, true, null, "", "", "", false, null, false));
				indexRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "SortOrder", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				indexRowsCache.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "OrdinalPosition", "12", ordinal++, "short", false, true, null, "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(indexRowsCache.toArray(new Column[indexRowsCache.size()]));
	}

	/**
	* Returns the schema columns for the Sys_Procedures table
	*/
	private ColumnMetaDataList proceduresTable(String catalog, String schema, String table) throws ApiException2 {
		synchronized (lock) {
			if (proceduresColumns == null) {
				proceduresColumns = new ArrayList<Column>();
				int ordinal = 0;

				// populate the column info
				proceduresColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "CatalogName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				proceduresColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "SchemaName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				proceduresColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ProcedureName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				proceduresColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Description", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				proceduresColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ProcedureType", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(proceduresColumns.toArray(new Column[proceduresColumns.size()]));
	}

	/**
	* Returns the schema columns for the Sys_ProcedureParameters table.
	*/
	private ColumnMetaDataList procedureParametersTable(String catalog, String schema, String table) throws ApiException2 {
		synchronized (lock) {
			if (procedureParamColumns == null) {
				procedureParamColumns = new ArrayList<Column>();
				int ordinal = 0;

				// populate the column info
				procedureParamColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "CatalogName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				procedureParamColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "SchemaName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				procedureParamColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ProcedureName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				procedureParamColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ColumnName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				procedureParamColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Direction", "12", ordinal++, "int", false, true, null, "", "", "", false, null, false));
				procedureParamColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "DataType", "12", ordinal++, "int", false, true, null, "", "", "", false, null, false));
				procedureParamColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "DataTypeName", "32", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				procedureParamColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "NumericPrecision", "12", ordinal++, "int", false, true, null, "", "", "", false, null, false));
				procedureParamColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Length", "12", ordinal++, "int", false, true, null, "", "", "", false, null, false));
				procedureParamColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "NumbericScale", "5", ordinal++, "int", false, true, null, "", "", "", false, null, false));
				procedureParamColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsNullable", "3", ordinal++, "boolean", false, true, null, "", "", "", false, null, false));
				procedureParamColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Description", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				procedureParamColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Ordinal", "12", ordinal++, "int", false, true, null, "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(procedureParamColumns.toArray(new Column[procedureParamColumns.size()]));
	}

	/**
	* Returns the schema columns for the Sys_KeyColumns table
	*/
	private ColumnMetaDataList keyColumnsTable(String catalog, String schema, String table) throws ApiException2 {
		synchronized (lock) {
			if (keyColumns == null) {
				keyColumns = new ArrayList<Column>();
				int ordinal = 0;

				// populate the column info
				keyColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "CatalogName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				keyColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "SchemaName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				keyColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "TableName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				keyColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ColumnName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				keyColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsKey", "3", ordinal++, "boolean", false, true, null, "", "", "", false, null, false));
				keyColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsForeignKey", "3", ordinal++, "boolean", false, true, null, "", "", "", false, null, false));
				keyColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "PrimaryKeyName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				keyColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ForeignKeyName", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				keyColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ReferencedCatalogName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				keyColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ReferencedSchemaName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				keyColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ReferencedTableName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				keyColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ReferencedColumnName", "512", ordinal++, "string", false, true, null, "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(keyColumns.toArray(new Column[keyColumns.size()]));
	}

	/**
	* Returns the schema columns for the Sys_ConnectionProps table
	*/
	private ColumnMetaDataList connectionPropsTable(String catalog, String schema, String table) throws ApiException2 {
		synchronized (lock) {
			if (connectionPropColumns == null) {
				connectionPropColumns = new ArrayList<Column>();
				int ordinal = 0;
		
				// populate the column meta data
				connectionPropColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Name", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				connectionPropColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ShortDescription", "2000", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				connectionPropColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Type", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				connectionPropColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Values", "2000", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				connectionPropColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Default", "2000", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				connectionPropColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Category", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				connectionPropColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Required", "3", ordinal++, "boolean", false, true, null, "", "", "", false, null, false));
				connectionPropColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Value", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				connectionPropColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsSessionProperty", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(connectionPropColumns.toArray(new Column[connectionPropColumns.size()]));
	}
	
	/**
	* Returns the schema columns for the Sys_SqlInfo table
	*/
	private ColumnMetaDataList sqlInfoTable(String catalog, String schema, String table) throws ApiException2 {
		synchronized (lock) {
			if (sqlInfoColumns == null) {
				sqlInfoColumns = new ArrayList<Column>();
				int ordinal = 0;
		
				// populate the column meta data for sys_sqlinfo
				sqlInfoColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "NAME", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				sqlInfoColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "VALUE", "2000", ordinal++, "string", false, true, null, "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(sqlInfoColumns.toArray(new Column[sqlInfoColumns.size()]));
	}

	/**
	* Returns the schema columns for the Sys_QueryStats table
	*/
	private ColumnMetaDataList queryStatsTable(String catalog, String schema, String table) throws ApiException2 {
		synchronized (lock) {
			// Stored in the field named identityColumns; the six columns match the fields that
			// toRecord writes.
			if (identityColumns == null) {
				identityColumns = new ArrayList<Column>();
				int ordinal = 0;
		
				// populate the column meta data
				identityColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Id", "255", ordinal++, "string", true, true, null, "", "", "", false, null, false));
				identityColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "ConnectionId", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				identityColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Sql", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				identityColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "StartTime", "255", ordinal++, "timestamp", false, true, null, "", "", "", false, null, false));
				identityColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "IsRunning", "3", ordinal++, "boolean", false, false, null, "", "", "", false, null, false));
				identityColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "AffectedRows", "255", ordinal++, "long", false, false, null, "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(identityColumns.toArray(new Column[identityColumns.size()]));
	}

	/**
	* Returns the schema columns for the sys_syncstatus table
	*/
	private ColumnMetaDataList syncStatusTable(String catalog, String schema, String table) throws ApiException2 {
		synchronized (lock) {
			// Stored in the field named indexColumns; the nine columns match the fields that
			// listSyncStatus writes.
			if (indexColumns == null) {
				indexColumns = new ArrayList<Column>();
				int ordinal = 0;
		
				// populate the column meta data
				indexColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Source", "4000", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				indexColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Destination", "4000", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				indexColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Query", "4000", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				indexColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "LastModTime", "255", ordinal++, "timestamp", false, true, null, "", "", "", false, null, false));
				indexColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "LastRunTime", "255", ordinal++, "timestamp", false, true, null, "", "", "", false, null, false));
				indexColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Status", "255", ordinal++, "string", false, false, null, "", "", "", false, null, false));
				indexColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Info", "255", ordinal++, "string", false, false, null, "", "", "", false, null, false));
				indexColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "AffectedRows", "255", ordinal++, "long", false, false, null, "", "", "", false, null, false));
				indexColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Other", "4000", ordinal++, "string", true, true, null, "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(indexColumns.toArray(new Column[indexColumns.size()]));
	}
	
	private ColumnMetaDataList optionsTable(String catalog, String schema, String table) throws ApiException2 {
		synchronized (lock) {
			if (optionColumns == null) {
				optionColumns = new ArrayList<Column>();
				int ordinal = 0;
		
				// populate the column meta data
				optionColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Name", "255", ordinal++, "string", false, true, null, "", "", "", false, null, false));
				optionColumns.add(NameNormalizer.createColumnMetadata(catalog, schema, table, "Value", "2000", ordinal++, "string", false, true, null, "", "", "", false, null, false));
			}
		}
		
		return new ColumnMetaDataList(optionColumns.toArray(new Column[optionColumns.size()]));
	}
	
	/**
	 * Parses each configured entry into a mapping: the first token is the label, the parser is
	 * then switched with setLocale("=") and the next token becomes the source. An entry after
	 * which the parser is not ready is rejected with an error, and entries with a blank label or
	 * source are dropped. A missing setting gives an empty list, which the callers cache.
	 */
	private List<ColumnMapping> loadCustomColumns(ConnectionProperty type) throws Exception {
		String[] values = CsvProviderRegistry.capabilities.getArray(type);
		List<ColumnMapping> list;

		if (values == null) {
			list = new ArrayList<ColumnMapping>();
		}
		else {
			list = new ArrayList<ColumnMapping>();
			
			for (String map : values) {
				StatefulParser parser = new StatefulParser(map);
				String label = parser.fetchPrevious().text; 
				parser.setLocale("=");
				
				String name = parser.fetchPrevious().text;
				
				if (!parser.isReady()) {
					throw new ApiException2("ParseReference", ErrorFactory2.formatMessage("CustomizedSysTableOrViewColumns value is invalid."));
				}
				
				if (!StringUtil.isBlank(label) && !StringUtil.isBlank(name)) {
					list.add(new ColumnMapping(label, name));
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Pairs a label, used as the extra column name, with source, the column property whose value
	 * fills that column.
	 */
	private class ColumnMapping {
		public String label;
		public String source;
		
		public ColumnMapping(String label, String source) {
			this.label = label;
			this.source = source;
		}
	}

	/**
	 * Returns a new list of the rows whose value in column matches under the operation, and drops
	 * rows that lack the column. LIKE turns value into a pattern with toLikePattern and matches
	 * ignoring case, while = keeps rows equal to value ignoring case.
	 */
	private static List<ConnectionSettings4> filterRows(String column, String operation, String value, List<ConnectionSettings4> rows) throws ApiException2 {
		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		String rowValue;
		
		for (ConnectionSettings4 row : rows) {
			boolean result = false;
			rowValue = row.get(column);
			
			if (rowValue == null) {
				continue;
			}
			
			if (operation.equalsIgnoreCase("LIKE")) {
				result = WildcardMatch.matchesIgnoreCase(rowValue, StringUtil.toLikePattern(value));
			}
			else if (operation.equals("=")) {
				result = rowValue.equalsIgnoreCase(value);
			}
            // any other operator matches no row
			
			if (result) {
				list.add(row);
			}
		}
		
		return list;
	}
	
	/**
	 * Applies the WHERE clause only when it is a single comparison with a function item on the
	 * left, an operator and a right side; any other shape, combined conditions included, returns
	 * the whole cached list. That unfiltered result is the shared static list itself, so callers
	 * must not modify it.
	 */
	private static List<ConnectionSettings4> getFilteredSqlInfo(BaseExpression expression) throws ApiException2 {
		List<ConnectionSettings4> list = buildSqlInfo();

		if (expression instanceof ComparisonExpression) {
			ComparisonExpression cond = (ComparisonExpression)expression;
			
			if (cond.getLeft() instanceof TypedFunctionItem && cond.getOperator() != null && cond.getRight() != null) {
				try {
					list = filterRows(cond.getColumnName(), cond.getOperatorName(), cond.getRight().getType().getString((String) null), list);
				}
				catch (Exception e) {
					throw new ApiException2("", ErrorUtil.formatException(e));
				}
			}
		}

		return list;
	}
	
	/**
	 * Looks up one sys_sqlinfo value by name, ignoring case, and returns the first match's Value
	 * or null when nothing matches.
	 */
	private static String getSqlInfoValue(String field) throws ApiException2 {
		List<ConnectionSettings4> list = filterRows("Name", "=", field, buildSqlInfo());
		
		return (list.size() > 0 ? list.get(0).get("Value") : null);
	}
	
	/**
	 * Applies the same single-comparison filtering as getFilteredSqlInfo to the cached option
	 * rows.
	 */
	private static List<ConnectionSettings4> getFilteredConnectionProps(BaseExpression expression) throws ApiException2 {
		List<ConnectionSettings4> list = buildConnectionProps();

		if (expression instanceof ComparisonExpression) {
			ComparisonExpression cond = (ComparisonExpression)expression;
			
			if (cond.getLeft() instanceof TypedFunctionItem && cond.getOperator() != null && cond.getRight() != null) {
				try {
					list = filterRows(cond.getColumnName(), cond.getOperatorName(), cond.getRight().getType().getString((String) null), list);
				}
				catch (Exception e) {
					throw new ApiException2("", ErrorUtil.formatException(e));
				}
			}
		}

		return list;
	}
	
	private static boolean sqlInfoEquals(String field, String value) throws ApiException2 {
		return matchesSqlInfo(field, value, false);
	}
	
	/**
	 * With split false the whole value must equal expectedValue ignoring case; with split true the
	 * value is split on commas and each trimmed part is compared, so "AVG, COUNT, MAX" matches
	 * count. A missing value gives false.
	 */
	private static boolean matchesSqlInfo(String field, String expectedValue, boolean split) throws ApiException2 {
		String val = getSqlInfoValue(field);
		
		if (val != null) {
			if (split) {
				String[] parts = StringUtil.split(val, ',');
				
				for (String part : parts) {
					part = part.trim();
					
					if (part.equalsIgnoreCase(expectedValue)) {
						return true;
					}
				}
			}
			else {
				return val.equalsIgnoreCase(expectedValue);
			}
		}
		
		return false;
	}
	
	/**
	 * Builds the sys_sqlinfo rows once under the shared lock from capability keywords and
	 * settings; later calls return the same list.
	 */
	private static List<ConnectionSettings4> buildSqlInfo() throws ApiException2 {
		synchronized (lock) {
			if (sqlInfoRows == null) {
				sqlInfoRows = new ArrayList<ConnectionSettings4>();
		
				// populate the column info
				String value = "";
				
				// AGGREGATE_FUNCTIONS is an empty string, not NO, when the aggs keyword is absent.
				if (hasCapability("aggs")) {
					value = "AVG, COUNT, MAX, MIN, SUM, DISTINCT";
				}
				sqlInfoRows.add(newSqlInfoRow("AGGREGATE_FUNCTIONS", value));
				sqlInfoRows.add(newSqlInfoRow("COUNT", hasCapability("count") ? "YES" : "NO"));
				
				// quote characters placed around identifiers
				sqlInfoRows.add(newSqlInfoRow("IDENTIFIER_QUOTE_OPEN_CHAR", CsvProviderRegistry.capabilities.getStringOr(ConnectionProperty.IdentifierOpenQuote, "[")));
				sqlInfoRows.add(newSqlInfoRow("IDENTIFIER_QUOTE_CLOSE_CHAR", CsvProviderRegistry.capabilities.getStringOr(ConnectionProperty.IdentifierCloseQuote, "]")));
				
				// Joins the operator names with comma-space; for example =, < and > give "=, <,
				// >", and a null array leaves the value empty.
				StringBuilder out = new StringBuilder();
				
				if (getSupportedOperators() != null) {
					for (String op : getSupportedOperators()) {
						if (out.length() > 0) {
							out.append(", ");
						}
						
						out.append(op);
					}
				}
				
				sqlInfoRows.add(newSqlInfoRow("SUPPORTED_OPERATORS", out.toString()));
				
				// GROUP_BY is NO without groupby. With it, groupbynorelation picks NO_RELATION
				// over EQUALS_SELECT and groupbycollate appends SQL_GB_COLLATE, so groupby plus
				// groupbycollate alone gives "EQUALS_SELECT, SQL_GB_COLLATE".
				String capabilities = "NO";
				if (hasCapability("groupby")) {
					capabilities = "";
					if (hasCapability("groupbynorelation")) {
						capabilities = "NO_RELATION";
					}
					else {
						capabilities = "EQUALS_SELECT";
					}
					if (hasCapability("groupbycollate")) {
						capabilities += ", SQL_GB_COLLATE";
					}
				}
				sqlInfoRows.add(newSqlInfoRow("GROUP_BY", capabilities));
				
				capabilities = "";
				
				// joins takes precedence over joinsfull when both are present; with neither,
				// OJ_CAPABILITIES and OUTER_JOINS both report NO.
				if (hasCapability("joins")) {
					capabilities = "LEFT, RIGHT, FULL, INNER";
				}
				else if (hasCapability("joinsfull")) {
					capabilities = "NESTED, LEFT, RIGHT, INNER, NOT_ORDERED, ALL_COMPARISON_OPS";	
				}
				
				sqlInfoRows.add(newSqlInfoRow("OJ_CAPABILITIES", (!hasCapability("joins") && !hasCapability("joinsfull") ? "NO" : capabilities)));
				
				capabilities = "";
				
				sqlInfoRows.add(newSqlInfoRow("OUTER_JOINS", (!hasCapability("joins") && !hasCapability("joinsfull") ? "NO" : "YES")));
				
				// subqueries takes precedence over subqueriesfull in the same way; SUBQUERIES is
				// NO when neither keyword is present.
				if (hasCapability("subqueries")) {
					capabilities = "COMPARISON, EXISTS, IN";
				}
				else if (hasCapability("subqueriesfull")) {
					capabilities = "COMPARISON, EXISTS, IN, CORRELATED_SUBQUERIES, QUANTIFIED";
				}
				
				sqlInfoRows.add(newSqlInfoRow("SUBQUERIES", (!hasCapability("subqueries") && !hasCapability("subqueriesfull") ? "NO" : capabilities)));
				sqlInfoRows.add(newSqlInfoRow("STRING_FUNCTIONS", getStringFunctions()));
				sqlInfoRows.add(newSqlInfoRow("NUMERIC_FUNCTIONS", getNumericFunctions()));
				sqlInfoRows.add(newSqlInfoRow("TIMEDATE_FUNCTIONS", getTimeDateFunctions()));
				
				// These settings default to null, so each row exists with a null VALUE when the
				// setting is unset.
				sqlInfoRows.add(newSqlInfoRow("REPLICATION_SKIP_TABLES", CsvProviderRegistry.capabilities.getStringOr(ConnectionProperty.ReplicationSkipTables, null)));
				sqlInfoRows.add(newSqlInfoRow("REPLICATION_TIMECHECK_COLUMNS", CsvProviderRegistry.capabilities.getStringOr(ConnectionProperty.ReplicationTimeCheckColumns, null)));
				sqlInfoRows.add(newSqlInfoRow("IDENTIFIER_PATTERN", CsvProviderRegistry.capabilities.getStringOr(ConnectionProperty.IdentifierPattern, null)));
				sqlInfoRows.add(newSqlInfoRow("DDL_CAPABILITIES", CsvProviderRegistry.capabilities.getStringOr(ConnectionProperty.DDLCapabilities, null)));
				sqlInfoRows.add(newSqlInfoRow("DML_CAPABILITIES", CsvProviderRegistry.capabilities.getStringOr(ConnectionProperty.DMLCapabilities, null)));

				// A null dialect reports Sqlite, a SqlTranslator instance adds no DIALECT row, and
				// any other value must be a String because it is cast to one.
				Object obj = CsvProviderRegistry.capabilities.getObject(ConnectionProperty.Dialect);
				
				// don't save a dialect instance into the metadata
				if (obj == null) {
					sqlInfoRows.add(newSqlInfoRow("DIALECT", "Sqlite"));
				}
				else if (!(obj instanceof SqlTranslator)) {
					sqlInfoRows.add(newSqlInfoRow("DIALECT", (String)obj));
				}
				
				sqlInfoRows.add(newSqlInfoRow("KEY_PROPERTIES", CsvProviderRegistry.capabilities.getStringOr(ConnectionProperty.KeyProperties, null)));
			}
		}
		
		return sqlInfoRows;
	} 
	
	/**
	 * Builds one Name/Value row, once and under the shared lock, for each ConnectionProperty whose
	 * capability setting is a String, Boolean, Integer or String[]; null and other types are
	 * skipped. Array values are joined with commas and no spaces, so {"a","b"} becomes a,b.
	 */
	private static List<ConnectionSettings4> buildConnectionProps() throws ApiException2 {
		synchronized (lock) {
			if (connectionPropRows == null) {
				connectionPropRows = new ArrayList<ConnectionSettings4>();
	
				ConnectionProperty[] pnames = ConnectionProperty.values();
				
				if (pnames != null) {
					for (int i = 0; i < pnames.length; i++) {
						ConnectionProperty propName = pnames[i];
						Object objProp = CsvProviderRegistry.capabilities.getObject(propName);
						if (objProp != null) {
							// add the property only if it has value...
							if (objProp instanceof String || objProp instanceof Boolean || objProp instanceof Integer) {
								connectionPropRows.add(newConnectionProp(propName.name(), objProp.toString()));
							}
							else if (objProp instanceof String[]) {
								StringBuffer sb = new StringBuffer();
								
								String[] propValues = (String[]) objProp;
								
								for (int k = 0 ; k < propValues.length ; k++ ) {
									if (k != 0) {
										sb.append(",");
									}
									
									sb.append(propValues[k]);
								}
								
								connectionPropRows.add(newConnectionProp(propName.name(), sb.toString()));
							}
						}
					}
				}
			}
		}
		
		return connectionPropRows;
	}
	
	/**
	 * Normalizes the configured comma list by trimming and uppercasing each part and rejoining
	 * them with bare commas, so " left , right" becomes LEFT,RIGHT; a blank setting falls back to
	 * the built-in list.
	 */
	private static String getStringFunctions() {
		String value = CsvProviderRegistry.capabilities.getString(ConnectionProperty.StringFunctions);
		
		if (!StringUtil.isBlank(value)) {
			StringBuilder converted = new StringBuilder();
			String[] parts = StringUtil.split(value, ',');
			
			for (String part : parts) {
				part = part.trim();
				
				if (converted.length() > 0) {
					converted.append(",");
				}
				
				converted.append(part.toUpperCase());
			}
			
			return converted.toString();
		}
		
		return "ASCII,CHAR,CONCAT,LEFT,LTRIM,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING";
	}
	
	/**
	 * Applies the same normalization as getStringFunctions to the NumericFunctions setting, with
	 * its own default list.
	 */
	private static String getNumericFunctions() {
		String value = CsvProviderRegistry.capabilities.getString(ConnectionProperty.NumericFunctions);
		
		if (!StringUtil.isBlank(value)) {
			StringBuilder converted = new StringBuilder();
			String[] parts = StringUtil.split(value, ',');
			
			for (String part : parts) {
				part = part.trim();
				
				if (converted.length() > 0) {
					converted.append(",");
				}
				
				converted.append(part.toUpperCase());
			}
			
			return converted.toString();
		}
		
		return "ABS,ACOS,ASIN,ATAN,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN";
	}
	
	/**
	 * Applies the same normalization to the TimeDateFunctions setting, defaulting to four date and
	 * time functions.
	 */
	private static String getTimeDateFunctions() {
		String value = CsvProviderRegistry.capabilities.getString(ConnectionProperty.TimeDateFunctions);
		
		if (!StringUtil.isBlank(value)) {
			StringBuilder converted = new StringBuilder();
			String[] parts = StringUtil.split(value, ',');
			
			for (String part : parts) {
				part = part.trim();
			
				if (converted.length() > 0) {
					converted.append(",");
				}
			
				converted.append(part.toUpperCase());
			}
			
			return converted.toString();
		}
		
		return "CURRENT_DATE,CURRENT_TIMESTAMP,MONTH,YEAR";
	}

	/**
	 * Rows use the upper-case NAME and VALUE keys to match the column names that sqlInfoTable
	 * declares.
	 */
	private static ConnectionSettings4 newSqlInfoRow(String name, String value) throws ApiException2 {
		ConnectionSettings4 row = MetadataRowFactory.newContext();
		row.put("NAME", name);
		row.put("VALUE", value);
		return row;
	}

	/**
	 * Rows use the Name and Value keys to match the two columns that optionsTable declares.
	 */
	private static ConnectionSettings4 newConnectionProp(String name, String value) throws ApiException2 {
		ConnectionSettings4 row = MetadataRowFactory.newContext();
		row.put("Name", name);
		row.put("Value", value);
		return row;
	}

	/**
	 * A capability counts as present when ConnectionPropertyCatalog recognizes the key as a
	 * keyword.
	 */
	private static boolean hasCapability(String key) {
		return ConnectionPropertyCatalog.isKeyword(key);
	}
	
	/**
	 * Starts from true unless the type, or the row's own table type when type is blank, equals
	 * VIEW ignoring case; an IsUpdateable property on the row then overrides that default through
	 * parseBoolean. Example: a TABLE row with IsUpdateable=false yields false, and a VIEW row with
	 * no property yields false.
	 */
	private static String isUpdateable(RowSet row, String type) throws ApiException2 {
		if (StringUtil.isBlank(type)) {
			type = row.getTableType();
		}
		
		boolean isUpdateable = true;
		
		if (StringUtil.equalsIgnoreCase("VIEW", type)) {
			isUpdateable = false;
		}

		return (StringUtil.parseBoolean(row.getProperty("IsUpdateable"), isUpdateable) ? "true" : "false");
	}
	
	/**
	 * Operator names come from ConnectionPropertyCatalog.getNames; buildSqlInfo allows for a null
	 * return.
	 */
	private static String[] getSupportedOperators() {
		return ConnectionPropertyCatalog.getNames();
	}

	/**
	 * Joins FK, the column's optional catalog and schema, its table and column, REF, then the
	 * optional referenced catalog and schema, and the referenced table and column, all with
	 * underscores. A catalog part appears only when SupportsMultipleCatalogs is true and the part
	 * is non-blank, and a schema part likewise with SupportsMultipleSchemas. With both flags
	 * false, column CustomerId of Orders referencing Customers.Id gives
	 * FK_Orders_CustomerId_REF_Customers_Id.
	 */
	private static String buildForeignKeyName(Column column, String primaryCatalog, String primarySchema, String primaryTable, String primaryColumn) {
		StringBuilder fk = new StringBuilder();
		fk.append("FK");
		if (CsvProviderRegistry.capabilities.getBooleanOr(ConnectionProperty.SupportsMultipleCatalogs, false) && !StringUtil.isBlank(column.getCatalogName())) {
			fk.append("_").append(column.getCatalogName());
		}
		if (CsvProviderRegistry.capabilities.getBooleanOr(ConnectionProperty.SupportsMultipleSchemas, false) && !StringUtil.isBlank(column.getSchemaName())) {
			fk.append("_").append(column.getSchemaName());
		}
		fk.append("_").append(column.getTableName());
		fk.append("_").append(column.getColumnName());
		fk.append("_REF");
		if (CsvProviderRegistry.capabilities.getBooleanOr(ConnectionProperty.SupportsMultipleCatalogs, false) && !StringUtil.isBlank(primaryCatalog)) {
			fk.append("_").append(primaryCatalog);
		}
		if (CsvProviderRegistry.capabilities.getBooleanOr(ConnectionProperty.SupportsMultipleSchemas, false) && !StringUtil.isBlank(primarySchema)) {
			fk.append("_").append(primarySchema);
		}
		fk.append("_").append(primaryTable);
		fk.append("_").append(primaryColumn);
		return fk.toString();
	}
	
	/**
	 * Follows the same rules for the referenced side only; with SupportsMultipleSchemas true and
	 * schema sales, Customers.Id gives PK_sales_Customers_Id.
	 */
	private static String buildPrimaryKeyName(String primaryCatalog, String primarySchema, String primaryTable, String primaryColumn) {
		StringBuilder pk = new StringBuilder();
		pk.append("PK");
		if (CsvProviderRegistry.capabilities.getBooleanOr(ConnectionProperty.SupportsMultipleCatalogs, false) && !StringUtil.isBlank(primaryCatalog)) {
			pk.append("_").append(primaryCatalog);
		}
		if (CsvProviderRegistry.capabilities.getBooleanOr(ConnectionProperty.SupportsMultipleSchemas, false) && !StringUtil.isBlank(primarySchema)) {
			pk.append("_").append(primarySchema);
		}
		pk.append("_").append(primaryTable);
		pk.append("_").append(primaryColumn);
		return pk.toString();
	}
	
	/**
	 * Exact-match form of resolveArgument, with the LIKE flag set to false.
	 */
	private String getArgumentValue(AbstractRowSource table, String columnName, ExecutionContext ec) throws Exception {
		return resolveArgument(table, columnName, ec, false);
	}
	
	/**
	 * Maps the requested column to the row source's alias pair when one matches either name, then
	 * tries the primary name first and the alternate name only when the first lookup found nothing
	 * and the names differ. Example: with an alias whose primary name is SchemaName and alternate
	 * name is Schema, a filter written on Schema is still found. like is passed to findNode
	 * unchanged.
	 */
	private String resolveArgument(AbstractRowSource table, String columnName, ExecutionContext ec, boolean like) throws Exception {
		String primary = columnName;
		String alternate = columnName;
		
		for (NamedEntity alias : table.getAliases()) {
			if (columnName.equalsIgnoreCase(alias.getAlternateName()) || columnName.equalsIgnoreCase(alias.getPrimaryName())) {
				primary = alias.getPrimaryName();
				alternate = alias.getAlternateName();
				break;
			}
		}

		String value = getParameterValue(table, primary, ec, like);
		
		if (value == null && !primary.equalsIgnoreCase(alternate)) {
			return getParameterValue(table, alternate, ec, like);
		}
		
		return value;
	}
	
	/**
	 * Finds the filter node for key. A parameter reference is resolved from the execution context,
	 * and a missing parameter fails with status 400. A NULL literal gives null, and any other
	 * node's value is returned as text.
	 */
	private String getParameterValue(AbstractRowSource tq, String key, ExecutionContext ec, boolean like) throws Exception {
		AbstractItem node = EnvironmentUtils.findNode(tq.getFilter(), key, like);
		
		if (node == null) {
			return null;
		}
		
		if (SourceUtil.isParameterRef(node)) {
			ParameterDeclaration param = EnvironmentUtils.findParameter(ec, ((CellReference)node).getName());
			
			if (param == null) {
				throw SqlErrors.createExceptionWithMessage(400, ErrorFactory2.formatMessage("Parameter {0} was not found in the parameter collection.", new Object[]{((CellReference)node).getName()}));
			}
		
			return param.getValueText();
		}
		
		TypedValue v = node.getType();
		
		if (v.getDataType() == DataType.NULL) {
			return null;
		}
		else {
			return v.getString((String) null);
		}
	}
	
	/**
	 * Walks up from this object's parent until it finds an AbstractDataStatement and returns null
	 * if the chain ends first; this object itself is not checked.
	 */
	private AbstractDataStatement findOwner() {
		EventSink2 parent = this;
		
		do {
			parent = parent.getParent();
		}
		while (parent != null && !(parent instanceof AbstractDataStatement));
		
		return (AbstractDataStatement)parent;
	}	
}
