/*
 * Stores and looks up tables by name; release defaults to store, writing a released table back.
 */
package LanneTro;

/**
 * Extendable storage component for tables
 */
public interface TableStore {
    RedisSession lookup(String tableName) throws Exception;

    void store(RedisSession table) throws Exception;

    default void release(RedisSession table) throws Exception { store(table); }

    void clear() throws Exception;
}
