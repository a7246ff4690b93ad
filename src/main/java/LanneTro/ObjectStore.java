/*
 * Interface for a store opened from a path. It adds name/key/value entries, runs statements with
 * name and value arrays that return strings, and gets or puts SettingsStore2 values by key.
 */
package LanneTro;

import java.io.IOException;

public interface ObjectStore {
    void open(String path) throws IOException;

    void putEntry(String name, String key, String value) throws FunctionException;

    String query(String statement, String[] names, String[] values) throws FunctionException;

    String execute(String statement, SettingsStore2 settings, String[] names) throws FunctionException;

    String queryOne(String statement, String name, String[] values) throws FunctionException;

    SettingsStore2 get(String key) throws FunctionException;

    void put(String key, SettingsStore2 value) throws FunctionException;
}
