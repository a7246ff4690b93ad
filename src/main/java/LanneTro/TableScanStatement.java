package LanneTro;

/**
 * Loads the memory query tables: fills the meta tables (tables, views, columns and procedures of
 * the connection) on the cache manager's SQLite connection, as MetaQueryStatement does before a
 * meta query runs, and returns no rows.
 */
class TableScanStatement extends QueryCommand {

  @Override
  protected QueryResult executeQuery() throws Exception {
    CacheManager cache = connection.getCacheManager();
    cache.openSqliteConnection();
    MetaQueryStatement loader = new MetaQueryStatement();
    loader.connection = connection;
    loader.createMetaTables(cache.sqliteConnection);
    return new EmptyNode();
  }
}
