package GardeZa;

/**
 * Cache of the sys catalog views
 */
final class SysViewCatalog extends ManagedResourceCache {
	private final RemoteFileService connection;

	/**
	 * Initializes a SysViewCatalog
	 *
	 * @param key        The key
	 * @param connection The source of the column definitions
	 * @param context    The context
	 */
	public SysViewCatalog(String key, RemoteFileService connection, DatabaseDriver context) {
		super(key, context);
		this.connection = connection;
	}

	/**
	 * Loads the sys view with the given name and keeps it in the cache
	 */
	@Override
	public IndexQueryBase load(String key) throws Exception {
		IndexQueryBase entry = null;
		if (entries.containsKey(key)) {
			entry = entries.get(key);
			return entry;
		}

		// Columns of the sys view named by the key
		Column[] rc = this.connection.queryIndexes(null, "sys", key);

		if (key.equalsIgnoreCase("databases"))
			entry = new ListDatabasesQuery(this.key, rc);
		else if (key.equalsIgnoreCase("schemas"))
			entry = new SchemasCall(context, rc);
		else if (key.equalsIgnoreCase("objects"))
			entry = new ObjectListTable(context, rc);
		else if (key.equalsIgnoreCase("extended_properties"))
			entry = new NormalizationOptions(context, rc);
		else if (key.equalsIgnoreCase("types"))
			entry = new TypesQuery(context, rc);
		else if (key.equalsIgnoreCase("columns")) {
			ObjectListTable objects = (ObjectListTable) this.load("objects");
			SchemasCall schemas = (SchemasCall) this.load("schemas");
			entry = new ColumnsQuery(context, rc, objects, schemas);
		} else if (key.equalsIgnoreCase("default_constraints")) {
			entry = new DefaultConstraintsCommand(context, rc);
		} else if (key.equalsIgnoreCase("computed_columns")) {
			entry = new ComputedColumnsQuery(context, rc);
		} else if (key.equalsIgnoreCase("indexes")) {
			ObjectListTable objects = (ObjectListTable) this.load("objects");
			entry = new PrimaryKeyIndexes(context, rc, objects);
		} else if (key.equalsIgnoreCase("index_columns")) {
			ColumnsQuery columns = (ColumnsQuery) this.load("columns");
			entry = new IndexColumnQuery(context, rc, columns);
		} else if (key.equalsIgnoreCase("foreign_keys"))
			entry = new ForeignKeysList(context, rc);
		else if (key.equalsIgnoreCase("foreign_key_columns"))
			entry = new ForeignKeysQuery(context, rc);
		if (entry != null)
			entries.put(key, entry);
		return entry;
	}
}
