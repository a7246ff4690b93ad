package LanneTro;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Dieser Service-Provider lädt /Java-Archive/ mit Hilfe eines
 * {@link ProviderLogger}s und hält die geladenen JAR-Dateien zwischengespeichert.
 */
class JarTypeFinder implements NameResolver {
    // Basis-Pfad, zu dem einzelne JAR-Dateien relativ sind
    private String basePath;

    // Wird an die geladenen JAR-Dateien weitergereicht
    private ProviderLogger loader;

    // Ein Cache der geladenen JAR-Dateien
    private Hashtable jarCache = new Hashtable();

    /**
     * Konstruktor.
     */
    public JarTypeFinder(String basePath, ProviderLogger loader) {
        this.basePath = basePath;
        this.loader = loader;
    }

    /**
     * Dieser Aufruf öffnet ein /Java-Archiv/. Relative Pfade werden zum Basis-Pfad
     * aufgelöst. Wenn die JAR-Datei des angegebenen Namens noch nicht geladen ist,
     * wird sie geladen und zwischengespeichert.
     */
    @Override
    public NameResolver resolve(String jarPath) throws FunctionException {
        // Relative Pfade etc
        String basePath2 = basePath;

        // Relative paths are joined to basePath, so the same file given as relative or absolute
        // ends up under one cache key.
        if (isRelativePath(jarPath)) {
            jarPath = PatternMatcher2.joinPath(basePath2, jarPath);
        }

        JarFileEntry jar;

        // The cache has no bound and entries are never removed, so each loaded JAR stays for this
        // object's lifetime.
        jar = (JarFileEntry) jarCache.get(jarPath);

        if (jar == null) {
            try {
                // Erzeuge einen neuen File-Entry und speichere ihn zwischen
                jar = new JarFileEntry(jarPath, loader);
                jarCache.put(jarPath, jar);
            } catch (IOException e) {
                // The IOException text is put in the message; the exception itself is not passed
                // on.
                throw new FunctionException("rsb:typefinder", "Could not load Jar file '" + jarPath + "'. Reason: " +
                                            e.getMessage());
            }
        }

        return (jar);
    }

    /**
     * Lädt die angegebene Klasse über den ClassLoader dieser Klasse.
     *
     * @param className Name der Klasse
     * @param position wird nicht ausgewertet
     *
     * @return Die gefundene Klasse oder null, wenn sie nicht geladen werden kann
     *
     * @throws FunctionException bei Fehlern
     */
    @Override
    public MethodFinder resolveWithIndex(String className, int position) throws FunctionException {
        MethodFinder som = new MethodFinder();

        try {
            // position is ignored; the class is loaded and initialized with this class's loader,
            // not the JAR loader.
            som.targetClass = Class.forName(className, true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            // A missing class or missing dependency both give null instead of an exception.
            return (null);
        } catch (NoClassDefFoundError e) {
            return (null);
        }

        return (som);
    }

    /**
     * Diese Methode testet, ob es sich bei dem angegebenen Pfad um einen relativen
     * Pfad handelt, oder nicht.
     */
    private boolean isRelativePath(String path) {
        File file = new File(path);

        return (!file.isAbsolute());
    }
}
