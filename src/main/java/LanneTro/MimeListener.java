package LanneTro;

/**
 * Receives the headers and the progress that a MimeMessage2 reports while it parses.
 */
interface MimeListener {

    /**
     * A header of part partNumber (-1 for the main part) was parsed.
     */
    void onPartData(int partNumber, String name, byte[] value);

    /**
     * Progress of the parse, in percent.
     */
    void onAction(int percent);
}
