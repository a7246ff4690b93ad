/*
 * For a schema-cache reset, clears the shared static schema caches and gives the connection a
 * fresh metadata cache, then returns an empty result.
 */
package GardeZa;

class CacheResetTask extends AbstractDataStatement {

	@Override
	protected ResultCursor runQuery() throws Exception {
		CacheStatement2 cs = this.query2.getReset();
		CacheManager cache = this.connection.getMetadataCache();
		if (cs.isSchemaCache()) {
			CacheManager.schemaCaches.clear();
			cache.schemaCache = new MetadataCache2(this.connection);
		}
		// The empty ResultSlice is returned whether or not a reset took place.
		return new ResultSlice(0);
	}

}
