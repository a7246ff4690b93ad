/*
 * Base for database backends: it keeps a name and a schema fixed at construction, and declares the
 * catalog, metadata, query, update, batch and statistics operations that a backend implements.
 */
package GardeZa;

public abstract class DatabaseDriver {
	protected final String name;
	
	protected final String schema;
	
	/**
	 * The second constructor argument is stored as schema.
	 */
	protected DatabaseDriver(String name, String space) {
		this.name=name;
		this.schema=space;
	}
	
	public String getName() {
		return name;
	}
	
	public String getSchema() {
		return schema;
	}
	
	public abstract void connect() throws Exception;
	
	public abstract void disconnect() throws Exception;
	
	public abstract void reset() throws Exception;
	
	public abstract String[] listCatalogs() throws Exception;
	
	/**
	 * The schemas of the catalog.
	 */
	public abstract ParameterSet[] listColumns(String cat) throws Exception;

	/**
	 * getSchemas and getSchemas2 both return listColumns(cat). Likewise getTables, getViews and
	 * getColumns forward to listProcedures, listProcedureColumns and listTables, so a subclass
	 * changes these results only by overriding the abstract methods.
	 */
	public ParameterSet[] getSchemas(String cat) throws Exception { return listColumns(cat); }

	public ParameterSet[] getSchemas2(String cat) throws Exception { return listColumns(cat); }
	
	public abstract RowSet[] listProcedures(String cat, String procedure) throws Exception;

	public RowSet[] getTables(String cat, String sch) throws Exception { return listProcedures(cat, sch); }
	
	public abstract RowSet[] listProcedureColumns(String cat, String procedure) throws Exception;

	public RowSet[] getViews(String cat, String sch) throws Exception { return listProcedureColumns(cat, sch); }
	
	public abstract Column[] listTables(String cat, String sch, String table) throws Exception;

	public Column[] getColumns(String cat, String sch, String table) throws Exception { return listTables(cat, sch, table); }
	
	public abstract ProcedureColumnInfo[] listIndexes(String cat, String sch, String tableName) throws Exception;
	
	public abstract IndexInfo[] listKeys(String cat, String table) throws Exception;
	
	/**
	 * ServerCursor calls this with a null context and 0 rows, then pulls rows from the returned
	 * cursor on demand.
	 */
	public abstract ResultCursor prepareCursor(ParsedStatement statement, ExecutionContext ctx, int rows) throws Exception;
	
	public abstract int executeUpdate(ParsedStatement statement, ExecutionContext ctx) throws Exception;
	
	public abstract ResultCursor executeQuery(ParsedStatement statement, ExecutionContext ctx) throws Exception;
	
	public abstract ParsedStatement executeBatch(ParsedStatement statements, ExecutionContext ctx) throws Exception;
	
	public abstract CsvSink getStatistics() throws Exception;
}
