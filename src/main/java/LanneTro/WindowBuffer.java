package LanneTro;

/**
 * The inflater's output window: a ring of the last bytes decoded, which back references copy
 * from. Bytes written and not yet read out are counted as available.
 */
public class WindowBuffer {

    private byte[] window;
    private int mask;
    /** Where the next byte goes. */
    private int end = 0;
    /** Bytes written and not yet read out. */
    private int filled = 0;

    /** size must be a power of two. */
    public WindowBuffer(int size) {
        this.window = new byte[size];
        this.mask = size - 1;
    }

    public int available() {
        return filled;
    }

    public int freeSpace() {
        return window.length - filled;
    }

    public void write(int b) {
        if (filled == window.length)
            throw new IllegalStateException("Window full");
        filled++;
        window[end] = (byte) b;
        end = (end + 1) & mask;
    }

    /** Copies length bytes from distance bytes back, one at a time, so a copy may overlap itself. */
    public void copyMatch(int length, int distance) {
        if ((filled += length) > window.length)
            throw new IllegalStateException("Window full");
        int from = (end - distance) & mask;
        for (int i = 0; i < length; i++) {
            window[end] = window[from];
            end = (end + 1) & mask;
            from = (from + 1) & mask;
        }
    }

    /** Copies up to length stored bytes from the input, as far as input and free space go. */
    public int fillFrom(BitReader input, int length) {
        length = Math.min(Math.min(length, freeSpace()), input.bytesAvailable());
        int tail = window.length - end;
        int copied;
        if (length > tail) {
            copied = input.copyAligned(window, end, tail);
            if (copied == tail)
                copied += input.copyAligned(window, 0, length - tail);
        } else {
            copied = input.copyAligned(window, end, length);
        }
        end = (end + copied) & mask;
        filled += copied;
        return copied;
    }

    /** Reads up to length of the available bytes, oldest first; gives the number read. */
    public int read(byte[] out, int offset, int length) {
        int start = end;
        if (length > filled)
            length = filled;
        else
            start = (end - filled + length) & mask;
        int count = length;
        int tail = length - start;
        if (tail > 0) {
            System.arraycopy(window, window.length - tail, out, offset, tail);
            offset += tail;
            length = start;
        }
        System.arraycopy(window, start - length, out, offset, length);
        filled -= count;
        return count;
    }
}
