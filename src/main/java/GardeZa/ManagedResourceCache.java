package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The ManagedResourceCache class provides an abstract cache of loaded resources.
 */
abstract class ManagedResourceCache {
    // This entries table is a list of the current cache entries.
    protected final Hashtable<String, IndexQueryBase> entries = new Hashtable<>();

    // The key of this cache.
    protected final String key;

    // The driver that owns this cache.
    protected final DatabaseDriver context;

    /**
     * The constructor for the ManagedResourceCache class.
     * 
     * @param cacheKey
     *            The string key of this cache.
     * @param cacheContext
     *            The DatabaseDriver that owns this cache.
     */
    protected ManagedResourceCache(String cacheKey, DatabaseDriver cacheContext) {
        key = cacheKey;
        context = cacheContext;
    }

    /**
     * The load method loads the entry for a resource.
     * 
     * @param resourceName
     *            The name of the resource to load.
     * @return The loaded entry.
     * @throws Exception
     *             This is thrown if an error occurs while loading the resource.
     */
    public abstract IndexQueryBase load(String resourceName) throws Exception;

    /**
     * The releaseAll method releases every cached entry and clears the cache.
     * 
     * @throws Exception
     *             This is thrown if a error occurs releasing the resources.
     */
    public void releaseAll() throws Exception {
        // Every entry is released before the table is cleared; if a release throws, the remaining
        // entries are left in place and the table is not cleared.
        Enumeration e = entries.keys();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            entries.get((String) o).release();
        }
        entries.clear();
    }
}
