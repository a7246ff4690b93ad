package GardeZa;

import java.util.Arrays;

/**
 * The byte buffer that XML text and binary data are collected in before they are written or
 * decoded (ByteBuffer2 with the stream-like writes its callers use). write(int) writes one byte,
 * as an OutputStream does.
 */
public class XmlWriter extends ByteBuffer2 {

    public XmlWriter() {
    }

    public XmlWriter(byte[] initial) {
        append(initial);
    }

    public XmlWriter(byte[] initial, int offset, int len) {
        write(initial, offset, len);
    }

    public void appendByte(byte value) { append(value); }

    public void write(byte[] value) { append(value); }

    public void write(byte[] value, int offset, int len) {
        append(Arrays.copyOfRange(value, offset, offset + len));
    }

    public void write(byte value) { append(value); }

    public void write(int value) { append((byte) value); }

    /** The len bytes from offset on. */
    public byte[] getBytes(int offset, int len) {
        return Arrays.copyOfRange(bytes, offset, offset + len);
    }

    public byte[] slice(int offset, int len) { return getBytes(offset, len); }

    public static boolean regionEquals(byte[] a, int aOffset, byte[] b, int bOffset, int len) {
        if (aOffset < 0 || bOffset < 0 || aOffset + len > a.length || bOffset + len > b.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (a[aOffset + i] != b[bOffset + i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean startsWith(byte[] data, byte[] prefix) {
        return regionEquals(data, 0, prefix, 0, prefix.length);
    }

    /** Index of the first occurrence of pattern in data, or -1. */
    public static int indexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            if (regionEquals(data, i, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }
}
