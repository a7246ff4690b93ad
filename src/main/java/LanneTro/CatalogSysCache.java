/*
 * Builds and caches the table objects for the "sys" catalog schema on demand. load returns a
 * cached object when one exists. Otherwise it fetches the column metadata for that table and picks
 * a concrete class by matching the name without regard to case. Some tables load the tables they
 * depend on first, through the same method, so those end up cached and shared. A name that matches
 * nothing returns null and is not cached.
 */
package LanneTro;

final class CatalogSysCache extends ResourceCache {

  private final Connection6 catalog;

  public CatalogSysCache(String callingSchema, Connection6 catalog, StorageDriver connRef) {
    super(callingSchema, connRef);
    this.catalog = catalog;
  }

  @Override
  public BaseTable load(String name) throws Exception {
    BaseTable result = null;
    if (cache.containsKey(name)) {
      return cache.get(name);
    } else {
      // The column metadata is fetched before the name is matched, so even an unrecognized name
      // costs one fetch on every call.
      ColumnInfo2[] tableInfo = this.catalog.fetchColumns(null, "sys", name);
      if (name.equalsIgnoreCase("databases")) {
        // Unlike every other branch, this one passes the inherited name rather than the provider.
        result = new DatabaseListCommand(this.name, tableInfo);
      } else if (name.equalsIgnoreCase("schemas")) {
        result = new SchemasTable(this.provider, tableInfo);
      } else if (name.equalsIgnoreCase("objects")) {
        result = new SysObjectsEnumerator(this.provider, tableInfo);
      } else if (name.equalsIgnoreCase("extended_properties")) {
        result = new ExtendedPropertiesTable(this.provider, tableInfo);
      } else if (name.equalsIgnoreCase("types")) {
        result = new TypesView(this.provider, tableInfo);
      } else if (name.equalsIgnoreCase("columns")) {
        // Both dependencies go through load, so they are reused from the cache when present. The
        // casts assume nothing else has stored a different type under "objects" or "schemas".
        SysObjectsEnumerator objects = (SysObjectsEnumerator)load("objects");
        SchemasTable schemas = (SchemasTable)load("schemas");
        result = new ColumnsView(this.provider, tableInfo, objects, schemas);
      } else if (name.equalsIgnoreCase("default_constraints")) {
        result = new DefaultConstraintsSpec(this.provider, tableInfo);
      } else if (name.equalsIgnoreCase("computed_columns")) {
        result = new ComputedColumnsTable(this.provider, tableInfo);
      } else if (name.equalsIgnoreCase("indexes")) {
        SysObjectsEnumerator objects = (SysObjectsEnumerator)load("objects");
        result = new PrimaryKeyIndexLister(this.provider, tableInfo, objects);
      } else if (name.equalsIgnoreCase("index_columns")) {
        // Loading "columns" in turn loads "objects" and "schemas", so this single call can
        // populate three cache entries.
        ColumnsView views = (ColumnsView)load("columns");
        result = new IndexColumnsFetcher(this.provider, tableInfo, views);
      } else if (name.equalsIgnoreCase("foreign_keys")) {
        result = new ForeignKeysSchema(this.provider, tableInfo);
      } else if (name.equalsIgnoreCase("foreign_key_columns")) {
        result = new ForeignKeyQuery(this.provider, tableInfo);
      }
      // Only recognized names are stored, so the null result for an unknown name is recomputed on
      // every call.
      if (result != null) {
        cache.put(name, result);
      }
    }
    return result;
  }
}
