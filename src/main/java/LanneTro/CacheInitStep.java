/*
 * Executes a cache statement. A schema-scoped clause empties the static shared cache map and
 * installs a fresh metadata cache, and every call returns an empty cursor.
 */
package LanneTro;

class CacheInitStep extends BaseStatement {
    CacheInitStep() {
    }

    @Override
    protected QueryResult executeStatement() throws Exception {
        CacheClause clause = this.query.getCacheClause();
        CacheManager manager = this.connection.getCacheManager();
        if (clause.isSchemaScope()) {
            CacheManager.caches.clear();
            manager.metaCache = new MetadataCache(this.connection);
        }
        return new ListCursor(0);
    }
}
