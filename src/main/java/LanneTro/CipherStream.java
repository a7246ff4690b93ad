/*
 * Declares a cipher output stream with an auto-flush switch, range writes, finish and close.
 */
package LanneTro;

import java.io.IOException;

interface CipherStream {
    void setAutoFlush(boolean value);
    void write(byte[] input, int index, int length) throws IOException;
    void finish() throws IOException;
    void close() throws IOException;
}
