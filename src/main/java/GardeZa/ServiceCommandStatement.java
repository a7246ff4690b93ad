package GardeZa;

/**
 * Loads the memory query tables: copies the connection's tables, views, columns and procedures
 * into the system tables on the metadata cache's SQLite session (as CatalogMetaStatement does
 * before a meta query runs) and returns no rows.
 */
class ServiceCommandStatement extends QueryCommand {

  @Override
  protected ResultCursor execute() throws Exception {
    CacheManager cache = connection.getMetadataCache();
    cache.initSqliteConnection();
    CatalogMetaStatement loader = new CatalogMetaStatement();
    loader.connection = connection;
    loader.populateMetadata(cache.sqliteConnection);
    return new EmptyCursor(0);
  }
}
