/*
 * Resolves classes by name and loads jar archives by path. resolveIndexed loads a class through
 * this class's own loader, ignores paramCount, and returns null when the class or its definition
 * is missing. resolve joins a relative path onto baseDir and keeps one JarType per full path in
 * jarCache, so repeated names reuse the archive already loaded.
 */
package GardeZa;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Implements a type finder for Java Archive Files.
 */
class JarTypeFinder implements PathResolver {

    private String baseDir;
    private DataProviderLogger classPath;
    private Hashtable jarCache = new Hashtable();

    public JarTypeFinder(String baseDir, DataProviderLogger classPath){
        this.baseDir = baseDir;
        this.classPath = classPath;
    }

    @Override
    public ReflectiveMethodCache resolveIndexed(String name, int paramCount) throws ApiException2 {
        ReflectiveMethodCache resolver = new ReflectiveMethodCache();
        try {
            // Passing true initializes the class, which runs its static initializers.
            resolver.targetClass = Class.forName(name, true, this.getClass().getClassLoader());
            return resolver;
        } catch (ClassNotFoundException ce) {
            return null;
        } catch (NoClassDefFoundError ne) {
            return null;
        }
    }
    
    @Override
    public PathResolver resolve(String name) throws ApiException2 {

        // get path
        String jar = name;
        String fullJarName = null;
        if(isRelativePath(jar)){
            fullJarName = StringUtil3.join(baseDir, jar);
        } else {
            fullJarName = jar;
        }

        // load finder
        JarType finder = (JarType) jarCache.get(fullJarName);
        // On a cache miss the archive is loaded and then cached. An IOException becomes an
        // ApiException2 that names the path, and nothing is cached, so a later call tries again.
        if(finder == null){
            try {
                finder = new JarType(fullJarName, classPath);
                jarCache.put(fullJarName, finder);
            } catch (IOException ioe) {
                throw new ApiException2("rsb:typefinder", "Could not load Jar file '" + fullJarName + "'. Reason: " + ioe.getMessage());
            }
        } 

        return finder;

    }

    /**
     * The archive of that name, loaded as resolve loads it, to read its connector description.
     */
    public PathResolver findCatalog(String name) throws ApiException2 {
        return resolve(name);
    }

    private boolean isRelativePath(String name){
        boolean abs = new File(name).isAbsolute();
        return !abs;
    }

}
