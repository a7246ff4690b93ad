package LanneTro;

/**
 * Utility class for tracking position in a byte array.
 */
class ByteCursor3 {
    byte[] bytes;
    int offset = 0;
}
