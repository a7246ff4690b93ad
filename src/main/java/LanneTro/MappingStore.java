package LanneTro;

import java.util.TreeMap;

/**
 * A store of the mappings kept for tables.
 */
public interface MappingStore
{
    /**
     * Stores a mapping for the specified table.
     */
    public void putMapping(SqlIdentifier table, ConnectionHandle2 connection, ColumnType targetTable, boolean bidirectional);
    
    /**
     * Gets the mappings stored for the specified table.
     *
     * @throws Exception Any general errors.
     */
    public TreeMap<ConnectionHandle2, ColumnType> getMappings(SqlIdentifier table, int maxCount) throws Exception;
    
    /**
     * Clears any mappings stored in the store.
     */
    public void clear();
}
