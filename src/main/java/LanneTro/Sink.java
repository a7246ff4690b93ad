/*
 * Output interface extending KeyCallback with calls for entries, records, raw bytes, headers,
 * trailers and a final flush.
 */
package LanneTro;

public interface Sink extends KeyCallback {

    void writeEntry(int level, String name);

    void writeRecord(String format, int level, String message);

    void writeBytes(byte[] arr, boolean flash);

    void writeHeader(int level, String header);

    void writeTrailer(int level, String trailer);

    void flushAll();
}
