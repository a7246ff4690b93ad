package GardeZa;

/**
 * Helpers on the names a statement addresses.
 */
class FunctionUtil2 {

	/**
	 * A name with the cache suffix ("orders#Cache") addresses the cached copy of a table, which
	 * the statement reads from the cache database.
	 */
	public static boolean isTempTable(String tableName) {
		return LeafUtil2.isCacheName(tableName);
	}

	/**
	 * A name with the temp suffix ("orders#Temp") addresses a table of the connection's in-memory
	 * temp store.
	 */
	public static boolean isTableVariable(String tableName) {
		return LeafUtil2.isTempName(tableName);
	}
}
