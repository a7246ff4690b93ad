/*
 * Pairs a byte array with a read position that starts at zero.
 */
package LanneTro;

class ByteCursor2 {
    byte[] data;
    int offset = 0;
}
