package LanneTro;

/**
 * Receives the headers and the progress that a MimeMessage reports while it parses.
 */
interface MimeListener2 {

    /**
     * A header of part partNumber (-1 for the main part) was parsed.
     */
    void onPartData(int partNumber, String name, byte[] value);

    /**
     * Progress of the parse, in percent.
     */
    void onProgress(int percent);
}
