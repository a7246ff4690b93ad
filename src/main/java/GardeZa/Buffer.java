package GardeZa;

/**
 * The byte and text buffer of the ElGamal, signature and hashing code: a ByteBuffer2 with the
 * names those callers use.
 */
public class Buffer extends ByteBuffer2 {
    public void reset() { clear(); }

    public void consume(int count) { removeFirst(count); }

    /** Drops the first count bytes: the leading ones of a big-endian number too long for its block. */
    public void truncate(int count) { removeFirst(count); }

    /** Appends count copies of the character (its low byte). */
    public void fill(int count, char c) {
        for (int i = 0; i < count; i++) {
            append((byte) c);
        }
    }

    public int intValue() { return toInt(); }

    public void write(byte[] value) { append(value); }

    public void setValue(byte[] value) { setBytes(value); }

    public boolean isEqual(String value) { return equalsText(value); }

    public boolean contains(String value) {
        return indexOf(value) >= 0;
    }
}
