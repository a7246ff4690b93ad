package GardeZa;

/**
 * Cache of the INFORMATION_SCHEMA views; only ROUTINES and TABLES are supported.
 */
final class UserSchemaCache extends ManagedResourceCache {
	private final RemoteFileService connection;

	/**
	 * Initializes a UserSchemaCache
	 *
	 * @param key        The key
	 * @param connection The source of the column definitions
	 * @param context    The context
	 */
	public UserSchemaCache(String key, RemoteFileService connection, DatabaseDriver context) {
		super(key, context);
		this.connection = connection;
	}

	/**
	 * Loads the INFORMATION_SCHEMA view with the given name and keeps it in the cache. Unsupported
	 * names return null and are not cached.
	 */
	@Override
	public IndexQueryBase load(String key) throws Exception {
		IndexQueryBase entry = null;
		if (entries.containsKey(key)) {
			entry = entries.get(key);
			return entry;
		}

		// Columns of the view named by the key
		Column[] rc = this.connection.queryIndexes(null, "INFORMATION_SCHEMA", key);

		if (key.equalsIgnoreCase("ROUTINES"))
			entry = new RoutinesTable(context, rc);
		else if (key.equalsIgnoreCase("TABLES"))
			entry = new TablesMetadataCursor(context, rc);
		if (entry != null)
			entries.put(key, entry);
		return entry;
	}
}
