/*
 * Adds a configure call taking a file name, a content type and naming flags.
 */
package LanneTro;

public interface Configurable extends PartHandler {
    void configure(String fileName, String contentType, boolean noFileName, boolean nameSanitized, boolean nameMadeUnique);
}
