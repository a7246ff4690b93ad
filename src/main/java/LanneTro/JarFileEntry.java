package LanneTro;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

/**
 * Eine geladene JAR-Datei: die Klassen des Archivs werden über einen eigenen
 * ClassLoader geladen, der an den ClassLoader dieser Klasse delegiert.
 */
class JarFileEntry implements NameResolver {
    // Pfad der JAR-Datei
    private String jarPath;

    // Wird an weitere, relativ zu diesem Archiv geladene JAR-Dateien weitergereicht
    private ProviderLogger loader;

    // Lädt die Klassen des Archivs
    private ClassLoader classLoader;

    /**
     * Öffnet die JAR-Datei; eine fehlende oder unlesbare Datei gibt eine IOException.
     */
    public JarFileEntry(String jarPath, ProviderLogger loader) throws IOException {
        File file = new File(jarPath);
        if (!file.isFile()) {
            throw new FileNotFoundException(jarPath);
        }
        // Opening it checks that the file is a readable JAR archive.
        new JarFile(file).close();
        this.jarPath = jarPath;
        this.loader = loader;
        this.classLoader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
    }

    /**
     * Öffnet eine weitere JAR-Datei; relative Pfade werden zum Ordner dieses Archivs aufgelöst.
     */
    @Override
    public NameResolver resolve(String path) throws FunctionException {
        if (!new File(path).isAbsolute()) {
            path = PatternMatcher2.joinPath(new File(jarPath).getAbsoluteFile().getParent(), path);
        }
        try {
            return (new JarFileEntry(path, loader));
        } catch (IOException e) {
            throw new FunctionException("rsb:typefinder", "Could not load Jar file '" + path + "'. Reason: " +
                                        e.getMessage());
        }
    }

    /**
     * Lädt die angegebene Klasse aus dem Archiv.
     *
     * @param className Name der Klasse
     * @param position wird nicht ausgewertet
     *
     * @return Die gefundene Klasse oder null, wenn sie nicht geladen werden kann
     */
    @Override
    public MethodFinder resolveWithIndex(String className, int position) throws FunctionException {
        MethodFinder som = new MethodFinder();

        try {
            som.targetClass = Class.forName(className, true, classLoader);
        } catch (ClassNotFoundException e) {
            return (null);
        } catch (NoClassDefFoundError e) {
            return (null);
        }

        return (som);
    }
}
