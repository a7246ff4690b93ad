/*
 * Base for caches that map a location string to a BaseTable, tied to a name and a StorageDriver.
 * Subclasses supply load, and clearAll closes every cached table and then empties the map.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

abstract class ResourceCache {
    protected final Hashtable<String, BaseTable> cache = new Hashtable<>();
    protected final String name;
    protected final StorageDriver          provider;

    protected ResourceCache(final String name, final StorageDriver provider) {
        this.name = name;
        this.provider = provider;
    }
    
    public abstract BaseTable load(String location) throws Exception; 

    public void clearAll() throws Exception {
        Enumeration<String> en = cache.keys();
        while (en.hasMoreElements()) {
            // If a close throws, the loop stops and clear is skipped, so the remaining entries
            // stay cached.
            cache.get(en.nextElement()).close();
        }
        cache.clear();
    }
}
