/*
 * A lazily created shared resolver that returns a class from ClassCache when it is cached and
 * otherwise loads it through ClassLoaderUtil; instantiate always returns null.
 */
package LanneTro;

class DefaultClassResolver implements ClassResolver {
    private static ClassResolver instance = null;

    public static ClassResolver getInstance() {
        if (instance == null)
            instance = new DefaultClassResolver();

        return instance;
    }

    @Override
    public  Class findClass(String className) throws FunctionException {
        // Lookups are serialized on the shared instance.
        synchronized (instance) {
            if (ClassCache.cache.containsKey(className))
                return ClassCache.cache.get(className);
            else
                return ClassLoaderUtil.loadClass(className);
        }
    }

    @Override
    public Object instantiate(String className) throws FunctionException {
        return null;
    }
}
