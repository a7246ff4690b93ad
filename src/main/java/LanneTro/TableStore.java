package LanneTro;

/**
 * Extendable storage component for tables
 */
public interface TableStore {
    /**
     * Finds a stored table by name.
     */
    RedisSession lookup(String tableName) throws Exception;

    void store(RedisSession table) throws Exception;

    void clear() throws Exception;
}
