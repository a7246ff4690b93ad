/*
 * Serves INFORMATION_SCHEMA tables by name. On the first request it builds a table object from the
 * connection's column metadata, then caches it so later calls reuse it.
 */
package LanneTro;

final class InformationSchemaProvider extends ResourceCache {

    private final Connection6 connection;
       
    public InformationSchemaProvider(String name, Connection6 connection, StorageDriver provider) {
        super(name, provider);
        this.connection = connection;
    }        
   
    @Override
    public BaseTable load(String tableName) throws Exception {
        BaseTable table = null;
        // Only ROUTINES and TABLES, in any case, produce a table. Other names return null and are
        // not cached, so every request for them fetches columns again. Cache keys keep the
        // caller's case, so "tables" and "TABLES" are cached separately.
        if (cache.containsKey(tableName)) {
            table = cache.get(tableName);
            
        } else {
            ColumnInfo2[] columns = connection.fetchColumns(null, "INFORMATION_SCHEMA", tableName);
        
            if (tableName.equalsIgnoreCase("ROUTINES"))
                table = new RoutinesInfoSource(provider, columns);
            else if (tableName.equalsIgnoreCase("TABLES"))
                table = new TablesInfoSource(provider, columns);        
            
            if(table != null)
                cache.put(tableName, table);
        }
               
        return table;           
    }
   
}
