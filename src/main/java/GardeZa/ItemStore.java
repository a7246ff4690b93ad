package GardeZa;

/**
 * Loads, saves and clears RemoteFileService entries by key.
 */
public interface ItemStore {

    RemoteFileService load(String key) throws Exception;

    void save(ConfigSource agent) throws Exception;

    void clear() throws Exception;

    /**
     * Takes a connection that was closed out of the store.
     */
    void unregister(StateCommand connection) throws Exception;

    default void closeAll() throws Exception { clear(); }

    /**
     * Gives a connection back to the store; the connections of a store are the ones its load made.
     */
    default void release(AbstractCsvConnection connection) throws Exception { save((ConfigSource) connection); }
}
