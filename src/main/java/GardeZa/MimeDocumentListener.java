package GardeZa;

/**
 * Receives the headers and the progress that a MimeDocument reports while it parses.
 */
interface MimeDocumentListener {

    /**
     * A header of part partIndex was parsed.
     */
    void onHeader(int partIndex, String name, byte[] value);

    /**
     * Progress of the parse, in percent.
     */
    void onProgress(int percentage);
}
