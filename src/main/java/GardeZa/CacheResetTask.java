package GardeZa;

class CacheResetTask extends AbstractDataStatement {

	@Override
	protected ResultCursor reset() throws Exception {
		CacheStatement2 cs = this.query2.getStatement();
		MetadataCache cache = this.connection.getMetadataCache();
		if (cs.isSchemaCache()) {
			// Clears the shared schema caches of all connections, then gives this one a fresh
			// cache; always returns an empty result.
			MetadataCache.schemaCaches.clear();
			cache.schemaCache = new MetadataCache2(this.connection);
		}
		return new ResultSlice(0);
	}

}
