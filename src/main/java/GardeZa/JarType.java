package GardeZa;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * A loaded Java Archive: its classes are loaded by a class loader of their own that delegates to
 * the class loader of this class.
 */
class JarType implements PathResolver, ConnectorCatalog {

    private String jarPath;
    /**
     * Handed on to further archives loaded relative to this one.
     */
    private DataProviderLogger classPath;
    private ClassLoader classLoader;

    /**
     * Opens the archive; a missing or unreadable file gives an IOException.
     */
    public JarType(String jarPath, DataProviderLogger classPath) throws IOException {
        File file = new File(jarPath);
        if (!file.isFile()) {
            throw new FileNotFoundException(jarPath);
        }
        // Opening it checks that the file is a readable archive.
        new JarFile(file).close();
        this.jarPath = jarPath;
        this.classPath = classPath;
        this.classLoader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
    }

    /**
     * Opens a further archive; a relative path is resolved against the folder of this archive.
     */
    @Override
    public PathResolver resolve(String name) throws ApiException2 {
        if (!new File(name).isAbsolute()) {
            name = StringUtil3.join(new File(jarPath).getAbsoluteFile().getParent(), name);
        }
        try {
            return new JarType(name, classPath);
        } catch (IOException ioe) {
            throw new ApiException2("rsb:typefinder", "Could not load Jar file '" + name + "'. Reason: " + ioe.getMessage());
        }
    }

    /**
     * What the archive's manifest says of the connector, under the attribute names the connector
     * list reads; jar is the name the archive was asked for by. An archive without a manifest
     * describes nothing but its jar.
     */
    @Override
    public ConnectorInfo getConnectorInfo(String jarName) throws IOException {
        ConnectorInfo info = new ConnectorInfo();
        info.jar = jarName;
        JarFile jar = new JarFile(jarPath);
        try {
            if (jar.getManifest() != null) {
                Attributes attributes = jar.getManifest().getMainAttributes();
                info.company = attributes.getValue("Company");
                info.configuration = attributes.getValue("Configuration");
                info.copyright = attributes.getValue("Copyright");
                info.description = attributes.getValue("Description");
                info.product = attributes.getValue("Product");
                info.title = attributes.getValue("Specification-Title");
                info.version = attributes.getValue("Implementation-Version");
                info.keywords = attributes.getValue("Keywords");
            }
        } finally {
            jar.close();
        }
        return info;
    }

    /**
     * Loads the named class from the archive; paramCount is not used. A class that cannot be
     * loaded gives null.
     */
    @Override
    public ReflectiveMethodCache resolveIndexed(String name, int paramCount) throws ApiException2 {
        ReflectiveMethodCache resolver = new ReflectiveMethodCache();
        try {
            resolver.targetClass = Class.forName(name, true, classLoader);
            return resolver;
        } catch (ClassNotFoundException ce) {
            return null;
        } catch (NoClassDefFoundError ne) {
            return null;
        }
    }
}
