/*
 * Holds a byte array together with a current offset into it, starting at zero.
 */
package LanneTro;

class ByteCursor4 {
    byte[] data;
    int offset = 0;
}
