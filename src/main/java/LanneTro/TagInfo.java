package LanneTro;

/**
 * Receives the content bytes of a constructed element as they are decoded, instead of the element
 * keeping them.
 */
interface TagInfo {

    /** Takes length bytes of data from offset. */
    void write(byte[] data, int offset, int length);
}
