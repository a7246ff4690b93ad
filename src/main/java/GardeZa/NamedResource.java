package GardeZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives access to a named resource: its paths, its entries and its content.
 */
public interface NamedResource {
    boolean isReadable();

    boolean exists(String name);

    String getName();

    String[] list();

    String resolve(String path);

    String getPath();

    String[] listEntries();

    String relativize(String resolved);

    String getParent();

    String getAbsolutePath();

    String getCanonicalPath();

    String child(String name);

    String[] listAll();

    int getLength();

    String getExtension();

    String getMimeType();

    String getEncoding();

    String readText() throws IOException;

    InputStream openStream() throws IOException;

    String getSetting(String name);

    String[] listFiles();

    String[] listFor(String name);

    String getProperty(String name);

    String getValue(String name);

    String[] getHeaders();

    String[] getNames();

    String getStatus();

    String getDescription();

    /**
     * Writes text to the resource and reports failures as ApiException2.
     */
    void write(String text) throws ApiException2;
}
