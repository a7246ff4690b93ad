package LanneTro;

/**
 * The helpers of the SSH transport: StringUtil3's, and lists of algorithm names, numbers in
 * big-endian bytes and the rounding of packet lengths.
 */
class Util extends StringUtil3 {

    /** True for an index that was not given (-1). */
    public static boolean isEmpty(int index) {
        return index < 0;
    }

    public static String joinWith(String separator, String[] parts) { return join(parts, separator); }

    /** count parts from start, joined by the separator. */
    public static String joinRange(String separator, String[] parts, int start, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < start + count && i < parts.length; i++) {
            if (i > start)
                sb.append(separator);
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static String[] tokenize(String s, String separator, boolean trim) { return split(s, separator, trim); }

    /** Hex digits of the byte, at least digits of them. */
    public static String toHex(byte b, int digits, boolean upperCase) { return toHex(b & 0xff, digits, upperCase); }

    /** The value rounded up to a multiple of size. */
    public static int roundUp(int value, int size) {
        return (value + size - 1) / size * size;
    }

    public static void writeUInt(long value, byte[] b, int offset, int length) { writeLong(value, b, offset, length); }

    public static long readUInt(byte[] b, int offset, int length) { return readLong(b, offset, length); }

    /** Four bytes at offset as a big-endian number. */
    public static int readInt(byte[] b, int offset) { return readInt(b, offset, 4); }
}
