package GardeZa;

/**
 * Loads, saves and clears RemoteFileService entries by key.
 */
public interface ItemStore {

    RemoteFileService load(String key) throws Exception;

    void save(RemoteFileService agent) throws Exception;

    void clear() throws Exception;
}
