/*
 * Keeps settings entries in one static table shared by every instance, so all stores see the same
 * data. Both methods lock that table; lookup returns RecordFactory.copy of the held entry or null,
 * and storing null removes the key.
 */
package LanneTro;

import java.util.Hashtable;

class MemoryCache implements NamedValueStore {
    private static Hashtable<String, SettingsStore2> entries = new Hashtable<String, SettingsStore2>();

    @Override
    public SettingsStore2 lookup(String key) throws FunctionException {
        synchronized (entries) {
            if (entries.containsKey(key)) {
                return RecordFactory.copy(entries
                        .get(key));
            } else
                return null;
        }
    }

    @Override
    public void store(String key, SettingsStore2 entry) throws FunctionException {
        synchronized (entries) {
            if (entry == null) {
                if (entries.containsKey(key))
                    entries.remove(key);
            } else {
                entries.put(key, entry);
            }
        }
    }
}
