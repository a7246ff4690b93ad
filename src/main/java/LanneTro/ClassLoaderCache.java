package LanneTro;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A singleton class that caches class loaders by name.
 */
class ClassLoaderCache {
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final ClassLoaderCache instance = new ClassLoaderCache();

    private Hashtable loaders = new Hashtable();
    private Object    lock    = new Object();

    /**
     * Retrieves the only instance of this class
     *
     * @return the class instance
     */
    public static ClassLoaderCache getInstance() {
        return instance;
    }

    /**
     * Convenience method for adding a custom class loader to the cache
     *
     * @param name   the name of the loader to add
     * @param loader the loader
     */
    public static void register(String name, ClassLoader loader) {
        getInstance().putLoader(name, loader);
    }

    /**
     * Convenience method for retrieving a loader from the cache, creating it if needed
     *
     * @param file the name of the loader to retrieve
     * @return the loader
     * @throws IOException Thrown if the executing process cannot read the loader
     */
    public static ClassLoader getLoader(String file) throws IOException {
        return getInstance().getOrCreateLoader(file);
    }


    private ClassLoaderCache() {
    }

    /**
     * Associates the loader with the given file name in the loader cache.
     *
     * @param file   the name of the loader
     * @param loader the loader to add
     */
    public void putLoader(String file, ClassLoader loader) {
        // All map access goes through the same lock so the check and the insert in
        // getOrCreateLoader happen together.
        synchronized (lock) {
            loaders.put(file, loader);
        }
    }

    /**
     * Fetches a class loader for the file with the given name. If no
     * loader exists for the given file a new loader is created and cached.
     *
     * @param file the name of the file
     * @return the loader for the file
     * @throws IOException Thrown if the executing process cannot read the file
     */
    public ClassLoader getOrCreateLoader(String file) throws IOException {
        // Holding the lock during creation means two callers asking for the same file get the same
        // loader, never two.
        synchronized (lock) {
            ClassLoader loader = (ClassLoader) loaders.get(file);
            if (loader == null) {
                // The new loader uses this class's loader as parent, so classes it cannot find are
                // looked up there first.
                loader = new JarClassLoader(file, getClass().getClassLoader());
                // This takes the lock again from inside the lock, which is allowed because Java
                // monitors are reentrant.
                putLoader(file, loader);
            }
            return loader;
        }
    }
}
